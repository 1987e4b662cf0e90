/*
 * Exercises server windows and actions of the client against a StandInServer loaded from
 * stubs/data.xml, logged in once as admin and shared by every test. Swing work goes through onEdt,
 * which runs a block on the event thread and rethrows its checked exception, and waitFor, which
 * repeats onEdt until it gets a non-null result or runs out of tries. find walks a component tree,
 * window picks a showing top-level window, and tip matches a button by tooltip and text. reply
 * turns a request that takes one listener into the value of its first response. Attributes and
 * properties set by one test stay on the shared server for the others.
 */
package com.dalteren.intermapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.TableSorter;
import com.dalteren.intermapper.action.ServerCommandAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.intermapper.prefs.IMCreditsPane;
import com.dalteren.intermapper.prefs.IMInfoPane;
import com.dalteren.intermapper.prefs.Layer2MappingPane;
import com.dalteren.intermapper.prefs.ReportsServerPane;
import com.dalteren.intermapper.vertexlist.map.MapDeviceList;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** The server settings window and the Server Command action, run for the stand-in's admin. */
class ServerWindowsTest {
	private static StandInServer server;
	private static IMConnection connection;

	@BeforeAll
	static void logIn() throws Exception {
		// Every test here opens windows, so without a display the whole class is skipped; server
		// then stays null, which stop relies on.
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		// Port 0 is passed here, and the port actually used is read back through getPort for the
		// connection URL.
		server = new StandInServer(0, new File("stubs/data.xml"));
		server.start(0);
		connection = IMConnectionFactory.createConnection(new KaliURL("standin", "127.0.0.1", server.getPort(), false, false));
		// The whole class fails here unless login returns null for the admin user.
		assertNull(connection.login(new User("admin", "secret"), false));
	}

	@AfterAll
	static void stop() throws Exception {
		// Skips cleanup when the headless assumption aborted logIn before the server was made.
		if (server != null) {
			connection.disconnect();
			server.stop();
		}
	}

	@Test
	void settingsWindowShowsTheInformationAndCreditsPanes() throws Exception {
		ServerPrefsWindow w = onEdt(() -> {
			ServerPrefsWindow win = ServerPrefsWindow.getServerSettingsWindow(connection, false, null);
			win.setVisible(true);
			return win;
		});
		for (Class<?> pane : new Class<?>[] {IMInfoPane.class, IMCreditsPane.class}) {
			// Each pane class is paired with the tree label that w.select takes, and select must
			// return true for it.
			String name = pane == IMInfoPane.class ? "Server Information" : "Credits";
			assertTrue(onEdt(() -> w.select(name, null)), name);
			// Polls until an instance of the pane class is in the window and showing, so a pane
			// that is present but hidden does not count.
			assertNotNull(waitFor(() -> find(w, c -> pane.isInstance(c) && c.isShowing())), name);
		}
		onEdt(() -> { w.dispose(); return null; });
	}

	@Test
	void reportsServerAndLayer2PanesTakeTheServersSettings() throws Exception {
		List<Throwable> thrown = new CopyOnWriteArrayList<>();
		// The handler is installed on the event thread itself, so exceptions thrown there, such as
		// from the panes' reply handling, land in thrown.
		SwingUtilities.invokeAndWait(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown.add(e)));
		ServerPrefsWindow w = onEdt(() -> {
			ServerPrefsWindow win = ServerPrefsWindow.getServerSettingsWindow(connection, false, null);
			win.setVisible(true);
			return win;
		});
		for (Class<?> pane : new Class<?>[] {ReportsServerPane.class, Layer2MappingPane.class}) {
			String name = pane == ReportsServerPane.class ? "Reports Server" : "Layer 2";
			assertTrue(onEdt(() -> w.select(name, null)), name);
			assertNotNull(waitFor(() -> find(w, c -> pane.isInstance(c) && c.isShowing())), name);
		}
		// the panes' replies are in (and handed to the event thread) once a later request is answered
		CompletableFuture<Object> later = new CompletableFuture<>();
		connection.doServerCommand("version", new KaliEventListener() {
			public void handleKaliResponse(KaliResponse evt) { later.complete(evt.getValue()); }
			public void handleKaliUpdate(KaliUpdate evt) { }
		});
		later.get(10, TimeUnit.SECONDS);
		// An empty round trip lets any work those replies queued on the event thread run before
		// dispose and before thrown is checked.
		onEdt(() -> null);
		onEdt(() -> { w.dispose(); return null; });
		// Any exception caught by the handler fails the test, with the list shown in the message.
		assertEquals(List.of(), thrown);
	}

	@Test
	void serverCommandShowsTheServersReply() throws Exception {
		CompletableFuture<Object> direct = new CompletableFuture<>();
		// The reply is fetched directly first, so the dialog's text can be compared with exactly
		// what the server sends, trimmed of surrounding whitespace.
		connection.doServerCommand("version", new KaliEventListener() {
			public void handleKaliResponse(KaliResponse evt) { direct.complete(evt.getValue()); }
			public void handleKaliUpdate(KaliUpdate evt) { }
		});
		String expected = String.valueOf(direct.get(10, TimeUnit.SECONDS)).trim();

		// invokeLater leaves this thread free to poll for the action's dialog while it is open.
		SwingUtilities.invokeLater(() -> new ServerCommandAction(null).actionPerformed(null));
		// The dialog is matched by the end of its class name, as the test holds no reference to
		// that class.
		Window dialog = waitFor(() -> window(w -> w.getClass().getName().endsWith("ServerCommandDialog")));
		onEdt(() -> {
			((JTextComponent) find(dialog, c -> c instanceof JTextComponent)).setText("version");
			((AbstractButton) find(dialog, c -> c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText()))).doClick();
			return null;
		});
		// The reply counts only as a showing JDialog titled Server Command that contains a
		// JOptionPane.
		Window reply = waitFor(() -> window(w -> w instanceof JDialog && find(w, c -> c instanceof JOptionPane) != null
				&& "Server Command".equals(((JDialog) w).getTitle())));
		assertNotNull(reply, "a reply dialog");
		// The half-second wait makes a reply window that closed on its own soon after appearing
		// fail the check below.
		Thread.sleep(500);
		assertTrue(reply.isShowing(), "the reply stays until it is dismissed");
		// The expected text may sit in any IMMLPane within the dialog; it is named in the message
		// when none holds it.
		assertNotNull(onEdt(() -> find(reply, c -> c instanceof IMMLPane && ((IMMLPane) c).getText().contains(expected))), expected);
		onEdt(() -> { reply.dispose(); return null; });
	}

	@Test
	void deviceListCountersFollowAnAcknowledge() throws Exception {
		// The returned window is the root for every tip lookup below.
		Window w = onEdt(() -> com.dalteren.intermapper.action.OpenDeviceListAction.openDeviceList(connection));
		// The down button is polled for, since its count arrives from the server. By then the
		// counts are in, so the acknowledged button is looked up just once.
		AbstractButton down = waitFor(() -> tip(w, "List DOWN devices", "1")), acked = tip(w, "List Acknowledged devices", "0");
		assertNotNull(down, "switch-1 is down");
		assertNotNull(acked);
		SwingUtilities.invokeAndWait(() -> { // a map's List View sorted by Name hands that sort to the connection's list
			MapDeviceList byName = new MapDeviceList(connection);
			byName.open("g0002", connection);
			TableSorter sorter = byName.getSorter();
			for (int c = 0; c < sorter.getColumnCount(); c++)
				if ("Name".equals(sorter.getColumnName(c)))
					sorter.sortByColumn(c);
			// Hands the Name sort of this map list to the connection's device list before any
			// acknowledge is sent.
			byName.attachSorterToDeviceList();
		});
		// The first five characters give the map id: "g0001-r2".substring(0, 5) is "g0001".
		for (String device : new String[] {"g0001-r2", "g0002-r2"}) {
			CompletableFuture<Object> done = new CompletableFuture<>();
			connection.acknowledge(device.substring(0, 5), "<valuelist><value target=\"" + device + "\"/></valuelist>", "on it", -1, false, new KaliEventListener() {
				public void handleKaliResponse(KaliResponse evt) { done.complete(evt.getValue()); }
				public void handleKaliUpdate(KaliUpdate evt) { }
			});
			// Each acknowledge is awaited before the next is sent, so the two are never in flight
			// together.
			done.get(10, TimeUnit.SECONDS);
		}
		assertNotNull(waitFor(() -> tip(w, "List Acknowledged devices", "2")), "two acknowledged");
		// The down counter goes from 1 to 0 once switch-1's map has its acknowledgements.
		assertEquals("0", onEdt(down::getText), "an acknowledged device is not counted as down");
		File file = File.createTempFile("import", ".tab");
		// One tab-separated header and one row that marks router-1 on map g0001 as down.
		java.nio.file.Files.writeString(file.toPath(), "MapName\tName\tAddress\tStatus\ng0001\trouter-1\t127.0.0.11\tdown\n");
		// importFile's checked exceptions are wrapped so the call fits the Consumer that reply
		// takes.
		reply(l -> { try { connection.importFile("import.tab", file, "direct", l); } catch (Exception e) { throw new RuntimeException(e); } });
		// The down counter must climb back to 1 after the import.
		assertNotNull(waitFor(() -> tip(w, "List DOWN devices", "1")), "router-1 down");
	}

	@Test
	void aMapWindowShowsStoredTrafficThresholdsAndOffersNoLayer2View() throws Exception {
		// Both attributes are stored before the map opens, so the window and dialog read them as
		// stored values.
		reply(l -> connection.setAttribute("g0001", null, "traffic.threshold.medium", "480", l));
		reply(l -> connection.setAttribute("g0001", null, "traffic.threshold.rate", "bytes", l));
		CIMDocFrame w = openMap("Core Network", "g0001");
		Map map = waitFor(w::getMap);
		// The View menu is found by component name. The check passes for each item that is not
		// view_switches, and for view_switches only when it is enabled.
		JMenu view = (JMenu) find(w.getJMenuBar(), c -> "imdoc_view".equals(c.getName()));
		for (Component item : onEdt(view::getMenuComponents))
			assertTrue(!"view_switches".equals(item.getName()) || item.isEnabled(), "View > Layer 2 is offered only where it works");
		// invokeLater leaves this thread free to wait for the Traffic Thresholds dialog.
		SwingUtilities.invokeLater(() -> com.dalteren.intermapper.action.TrafficThresholdsSetAction.setTrafficThresholds(map, null));
		Window d = waitFor(() -> window(x -> x instanceof JDialog && "Traffic Thresholds".equals(((JDialog) x).getTitle())));
		assertNotNull(waitFor(() -> find(d, c -> c instanceof JTextField && "480".equals(((JTextField) c).getText()))), "the stored value");
		onEdt(() -> { d.dispose(); return null; }); // the last listed window, once closed, quits the program

		// Map Settings, one Device Threshold changed, OK: the Traffic Thresholds pane, never shown, sends no rate
		mapSettings(w, map, "device_threshold", "250", "300", "OK");
		// The rate stored as bytes above must be unchanged after the OK on Device Thresholds.
		List<?> rate = (List<?>) reply(l -> connection.getAttribute("g0001", null, "traffic.threshold.rate", l));
		assertEquals("bytes", ((AttributeValue) rate.get(0)).getValue());
	}

	@Test
	void mapSettingsOkKeepsTheTimeoutOfDeviceThresholdsNeverShown() throws Exception {
		// Timeout 7 is stored first, and the dialog opens on Traffic Thresholds only, so the pane
		// that holds the timeout is never shown before OK.
		reply(l -> connection.setAttribute("g0002", null, "timeout", "7", l));
		reply(l -> connection.setAttribute("g0002", null, "traffic.threshold.medium", "480", l));
		CIMDocFrame w = openMap("Branch A", "g0002");
		Map map = waitFor(w::getMap);
		mapSettings(w, map, "traffic_threshold", "480", "500", "OK"); // Traffic Thresholds only
		List<?> timeout = (List<?>) reply(l -> connection.getAttribute("g0002", null, "timeout", l));
		assertEquals("7", ((AttributeValue) timeout.get(0)).getValue());
	}

	@Test
	void mapSettingsCancelKeepsTheLayer2SettingsOfAPaneNeverShown() throws Exception {
		// layer2.enabled is set to true, so the check below sees whether Cancel left it unchanged.
		reply(l -> connection.setAttribute("g0002", null, "layer2.enabled", "true", l));
		CIMDocFrame w = openMap("Branch A", "g0002");
		Map map = waitFor(w::getMap);
		mapSettings(w, map, "device_threshold", "1000", "2000", "Cancel"); // Device Thresholds only
		List<?> enabled = (List<?>) reply(l -> connection.getAttribute("g0002", null, "layer2.enabled", l));
		assertEquals("true", ((AttributeValue) enabled.get(0)).getValue());
	}

	@Test
	void serverSettingsOkKeepsTheEmptyFoldersOfEnabledMapsNeverShown() throws Exception {
		// The property holds one line, Untitled plus a newline, and must come back identical after
		// OK.
		reply(l -> connection.setProperty("emptyfolders", "Untitled\n", l));
		ServerPrefsWindow w = onEdt(() -> {
			ServerPrefsWindow win = ServerPrefsWindow.getServerSettingsWindow(connection, false, null);
			win.setVisible(true);
			return win;
		});
		// DNS Monitor is selected so that OK is pressed without the pane holding this property
		// ever being shown.
		assertTrue(onEdt(() -> w.select("DNS Monitor", null)));
		onEdt(() -> {
			((AbstractButton) find(w, c -> c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText()))).doClick();
			return null;
		});
		assertEquals("Untitled\n", reply(l -> connection.getProperty("emptyfolders", l, false)));
	}

	/**
	 * Builds the map frame on the event thread and returns it without calling setVisible; callers
	 * then wait for getMap.
	 */
	private static CIMDocFrame openMap(String name, String id) throws Exception {
		return onEdt(() -> {
			CIMDocFrame f = new CIMDocFrame(connection, name, id, false);
			f.pack(); // as the server list opens a map: the window shows once its map is in
			return f;
		});
	}

	/** Edit mode on, Map Settings opened on the given pane (it opens on the one it last showed), one field changed, OK or Cancel. */
	private static void mapSettings(CIMDocFrame w, Map map, String pane, String was, String now, String button) throws Exception {
		// Map Settings needs edit mode, so the edit lock is requested and isEditing is polled
		// until it is true.
		onEdt(() -> { map.acquireEditLock(); return null; });
		assertNotNull(waitFor(() -> map.isEditing() ? map : null), "edit mode");
		java.util.prefs.Preferences.userRoot().node("/com/dalteren/remote/windows/mapsettings").put("selection", pane);
		// The dialog is built with invokeLater so this thread can poll for it; the test relies on
		// the constructor alone to show it.
		SwingUtilities.invokeLater(() -> new MapSettingsDialog(w, map));
		MapSettingsDialog s = (MapSettingsDialog) waitFor(() -> window(x -> x instanceof MapSettingsDialog));
		// Only a showing field that holds the old value is picked, so a field with the same text
		// on a hidden pane is skipped.
		JTextField field = (JTextField) waitFor(() -> find(s, c -> c instanceof JTextField && c.isShowing() && was.equals(((JTextField) c).getText())));
		onEdt(() -> {
			field.setText(now);
			((AbstractButton) find(s, c -> c instanceof AbstractButton && button.equals(((AbstractButton) c).getText()))).doClick();
			return null;
		});
	}

	/**
	 * Completes with the value of the first response and ignores updates; after 10 seconds get
	 * throws TimeoutException.
	 */
	static Object reply(java.util.function.Consumer<KaliEventListener> request) throws Exception {
		CompletableFuture<Object> done = new CompletableFuture<>();
		request.accept(new KaliEventListener() {
			public void handleKaliResponse(KaliResponse evt) { done.complete(evt.getValue()); }
			public void handleKaliUpdate(KaliUpdate evt) { }
		});
		return done.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Both the tooltip and the text must match, so a waitFor on this lasts until the counter shows
	 * the wanted number.
	 */
	static AbstractButton tip(Window w, String tip, String text) {
		return (AbstractButton) find(w, c -> c instanceof AbstractButton && tip.equals(((AbstractButton) c).getToolTipText())
				&& text.equals(((AbstractButton) c).getText()));
	}

	/**
	 * Lets the blocks given to onEdt and waitFor throw checked exceptions, which Supplier does not
	 * allow.
	 */
	interface Get<T> { T get() throws Exception; }

	/**
	 * The result and any checked exception travel back through one-element arrays, since a lambda
	 * cannot assign a local. An unchecked exception is not caught here and comes out of
	 * invokeAndWait instead.
	 */
	static <T> T onEdt(Get<T> g) throws Exception {
		Object[] r = new Object[1];
		Exception[] e = new Exception[1];
		SwingUtilities.invokeAndWait(() -> { try { r[0] = g.get(); } catch (Exception x) { e[0] = x; } });
		if (e[0] != null) throw e[0];
		@SuppressWarnings("unchecked") T t = (T) r[0];
		return t;
	}

	/**
	 * At most 100 tries with 100 ms sleeps, so about 10 seconds plus the time of each call.
	 * Returns null after the last try, and callers assert on that.
	 */
	static <T> T waitFor(Get<T> g) throws Exception {
		for (int i = 0; i < 100; i++) {
			T t = onEdt(g);
			if (t != null) return t;
			Thread.sleep(100);
		}
		return null;
	}

	/**
	 * Returns the first showing window that matches, in Window.getWindows order, or null.
	 */
	static Window window(Predicate<Window> p) {
		for (Window w : Window.getWindows()) if (w.isShowing() && p.test(w)) return w;
		return null;
	}

	/**
	 * Tests the component itself before its children, depth first, so among several matches the
	 * earliest in tree order wins; null when none matches.
	 */
	static Component find(Component c, Predicate<Component> p) {
		if (p.test(c)) return c;
		if (c instanceof Container) for (Component k : ((Container) c).getComponents()) {
			Component f = find(k, p);
			if (f != null) return f;
		}
		return null;
	}
}
