/*
 * Drives one shared Chooser window against a StandInServer loaded from stubs/data.xml, checking
 * shortcut and recent-map opening, login and logout, probe reloading and data import. The Chooser
 * is built once on the event thread after the server starts. Every Swing read or write goes
 * through invokeAndWait. The helpers poll instead of blocking: window and devices retry every 100
 * ms for up to 200 rounds. The tests share the server and the Chooser, so a login or imported
 * devices carry over into later tests; the login, logout and reload-probes actions are fired only
 * after selectServer has selected the server's row.
 */
package com.dalteren.intermapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.intermapper.action.ImportDataAction;
import com.dalteren.intermapper.action.LoadShortcutAction;
import com.dalteren.intermapper.net.LogIMConnection;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * The server list against the stand-in server on a free loopback port: maps open off the event
 * thread (shortcut files, recent maps), Server > Login... logs in and Logout goes back to the guest, Server > Reload Probes shows the
 * server's answer, a map's row counts the devices Import Data adds.
 */
class ChooserTest {
	private static StandInServer server;

	@BeforeAll
	static void start() throws Exception {
		// In @BeforeAll this skips the whole class before the server is created, which is why stop
		// checks server for null.
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		// Server discovery is switched off and flushed to the user preferences before the chooser
		// is built.
		Preferences prefs = Preferences.userRoot().node("/com/dalteren");
		prefs.putBoolean("serverdiscovery", false);
		prefs.flush();
		// The port is never fixed here; every later use reads it back through server.getPort().
		server = new StandInServer(0, new File("stubs/data.xml"));
		server.start(0);
		// invokeAndWait makes Chooser.chooser exist before any test or helper reaches for it.
		SwingUtilities.invokeAndWait(Chooser::createChooser);
	}

	@AfterAll
	static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	/** Waits up to 20 s for a showing window of the given kind that passes the test. */
	/** Waits up to 20 s for the map's row in the server list to count that many devices. */
	private static int devices(AbstractIMNode server, String mapId, int count) throws Exception {
		// Looks the map up afresh each round, since findMap can return null until the server list
		// knows it. It returns -1 if the map never appears, otherwise the last count even when it
		// differs, so the caller's assertEquals reports the real figure; e.g. expecting 4 but
		// still seeing 2 after 20 s returns 2.
		MapNode map = null;
		for (int i = 0; i < 200 && (map == null || map.getDeviceCount() != count); i++) {
			Thread.sleep(100);
			map = (MapNode) server.findMap(null, mapId);
		}
		return map == null ? -1 : map.getDeviceCount();
	}

	/**
	 * Each round scans all windows on the event thread; found is a one-slot array because the
	 * lambda cannot assign a local. If several windows match, the last one scanned wins. After
	 * about 20 s it returns null, so the callers' assertNotNull fails.
	 */
	private static <T extends Window> T window(Class<T> kind, Predicate<T> test) throws Exception {
		for (int i = 0; i < 200; i++) {
			Object[] found = new Object[1];
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (kind.isInstance(w) && w.isShowing() && test.test(kind.cast(w))) {
						found[0] = w;
					}
				}
			});
			if (found[0] != null) {
				return kind.cast(found[0]);
			}
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * Returns "" for components that are neither text components nor buttons, so callers can call
	 * equals or contains on the result.
	 */
	private static String text(Component c) {
		return (c instanceof JTextComponent ? ((JTextComponent) c).getText()
				: c instanceof AbstractButton ? ((AbstractButton) c).getText() : "");
	}

	/**
	 * Depth-first, in component order: a component is tested before its children, and the first
	 * match is returned, or null when none matches.
	 */
	private static Component find(Container c, Predicate<Component> test) {
		for (Component k : c.getComponents()) {
			Component found = test.test(k) ? k
					: k instanceof Container ? find((Container) k, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Fills in the login dialog and presses Log In, as a person would. */
	private static void logIn(LoginDialog dialog, String user, String password) throws Exception {
		// The user field is the first showing text component that is not a password field. The
		// click is posted with invokeLater, so this method returns before whatever the click
		// starts; callers then poll for the outcome.
		SwingUtilities.invokeAndWait(() -> {
			((JTextComponent) find(dialog, k -> k instanceof JTextComponent
					&& !(k instanceof JPasswordField) && k.isShowing())).setText(user);
			((JPasswordField) find(dialog, k -> k instanceof JPasswordField)).setText(password);
			SwingUtilities.invokeLater(((AbstractButton) find(dialog, k -> "Log In".equals(text(k))))::doClick);
		});
	}

	/** Opens the stand-in as guest and selects its row in the server list. */
	private static AbstractIMNode selectServer() throws Exception {
		// Opens the server by loopback address and the server's actual port, then selects its row
		// by identity against column 0's value.
		AbstractIMNode node = Chooser.openServer("127.0.0.1", server.getPort());
		SwingUtilities.invokeAndWait(() -> {
			JTable table = Chooser.chooser.multilist;
			for (int row = 0; row < table.getRowCount(); row++) {
				if (table.getValueAt(row, 0) == node) {
					table.setRowSelectionInterval(row, row);
				}
			}
		});
		return node;
	}

	@Test
	void shortcutAndRecentMapOpenTheirMapWindows() throws Exception {
		// The shortcut is written to a temporary file that is removed when the JVM exits.
		File file = Files.createTempFile("core", ".shortcut").toFile();
		file.deleteOnExit();
		try (Writer out = new FileWriter(file)) {
			new Shortcut("127.0.0.1", server.getPort(), "g0001", "Core Network").save(out);
		}
		// as -f and File > Open Saved Map do, off the event thread
		LoadShortcutAction.openMapShortcut(file);
		// Only the end of the title is compared with the map name.
		assertNotNull(window(CIMDocFrame.class, f -> f.getTitle().endsWith("Core Network")));

		// File > Open Recent's command for a map: its name, and its id as MAPID
		CIMDocFrame.RECENT_MAPS_ACTION.actionPerformed(new ActionEvent(this, 0, KaliURL.KALI_PROTOCOL
				+ "://127.0.0.1:" + server.getPort() + "/Branch+A?MAPID=g0002"));
		assertNotNull(window(CIMDocFrame.class, f -> f.getTitle().endsWith("Branch A")));
	}

	@Test
	void serverLoginRefusesAWrongPasswordThenLogsIn() throws Exception {
		// The ServerNode behind the selected row, whose user and connection are checked below.
		ServerNode node = MapTableModel.getServerNode(selectServer());
		SwingUtilities.invokeAndWait(() -> Chooser.chooser.getActionMap().get("login")
				.actionPerformed(new ActionEvent(Chooser.chooser, 0, "login")));
		// The first attempt uses a wrong password; the refusal is recognised by any component in a
		// showing LoginDialog whose text contains "Incorrect password".
		logIn(window(LoginDialog.class, d -> true), "admin", "wrong");
		LoginDialog refused = window(LoginDialog.class,
				d -> find(d, k -> text(k).contains("Incorrect password")) != null);
		assertNotNull(refused, "the program's own refusal");

		logIn(refused, "admin", "secret");
		// Polls for up to 10 s until the node's user is admin.
		for (int i = 0; i < 100 && (node.getUser() == null || !"admin".equals(node.getUser().getName())); i++) {
			Thread.sleep(100);
		}
		assertEquals("admin", node.getUser().getName());
		assertEquals("DIGEST-MD5", node.getUser().getAuthType());

		// A restart logs in with the name and the DIGEST-MD5 secret saved for it, not the password.
		User saved = new User("admin", null);
		saved.setSASLDigestMD5_SS(node.getUser().getSASLDigestMD5_SS());
		LogIMConnection again = new LogIMConnection("again", "127.0.0.1", server.getPort());
		assertEquals(null, again.login(saved, false));
		assertEquals("admin", again.getUsers().getUser().getName());
		again.disconnect();

		// Server > Logout goes back to the guest, whose session stays live after the client asks for its one-time password.
		SwingUtilities.invokeAndWait(() -> Chooser.chooser.getActionMap().get("logout")
				.actionPerformed(new ActionEvent(Chooser.chooser, 0, "logout")));
		// Waits up to 10 s for the user to change away from admin.
		for (int i = 0; i < 100 && "admin".equals(node.getUser().getName()); i++) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(() -> { }); // the data connection that the user change asks for
		CompletableFuture<KaliResponse> privs = new CompletableFuture<>();
		// A privs request on the node's connection must be answered with 200 within 10 s, proving
		// the guest's connection still works.
		node.getConnection().getProperty("privs", new KaliEventListener() {
			public void handleKaliResponse(KaliResponse r) { privs.complete(r); }
			public void handleKaliUpdate(KaliUpdate u) { }
		});
		assertEquals(200, privs.get(10, TimeUnit.SECONDS).getResponseCode());
		assertTrue(node.isConnected(), "the guest's session is still connected");
	}

	@Test
	void serverMenuReloadProbesActsOnTheSelectedServer() throws Exception {
		selectServer();
		Action[] reload = new Action[1];
		SwingUtilities.invokeAndWait(() -> reload[0] = Chooser.chooser.getActionMap().get("reload-probes"));
		assertNotNull(reload[0]);
		assertTrue(reload[0].isEnabled());
		SwingUtilities.invokeAndWait(() -> reload[0].actionPerformed(new ActionEvent(Chooser.chooser, 0, "reload-probes")));
		// The answer is a dialog titled Reload Probes that holds an IMMLPane whose text mentions
		// the probes loaded; it is disposed so later window searches do not find it.
		JDialog answer = window(JDialog.class, d -> "Reload Probes".equals(d.getTitle()) && find(d,
				k -> k instanceof IMMLPane && ((IMMLPane) k).getText().contains("probes loaded")) != null);
		assertNotNull(answer, "the server's answer");
		SwingUtilities.invokeAndWait(answer::dispose);
	}

	@Test
	void importDataCountsTheAddedDevicesInTheMapsRowAtOnce() throws Exception {
		AbstractIMNode node = selectServer();
		// Precondition: Branch A (g0002) starts with two devices.
		assertEquals(2, devices(node, "g0002", 2));
		File file = Files.createTempFile("branch", ".tab").toFile();
		file.deleteOnExit();
		// A tab-separated header and two device rows, both for g0002, which should take the map
		// from 2 to 4 devices.
		Files.writeString(file.toPath(), "MapName\tName\tAddress\tStatus\ng0002\tbranch-sw\t127.0.0.23\tup\ng0002\tbranch-ap\t127.0.0.24\tdown\n");
		assertTrue(ImportDataAction.importData(file, node.getConnection()));
		assertEquals(4, devices(node, "g0002", 4), "Branch A's row, with no change of status since");
	}
}
