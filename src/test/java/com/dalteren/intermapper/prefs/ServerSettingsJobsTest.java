/*
 * Runs the server settings jobs end to end. A local server is started from stubs/data.xml, and the
 * client logs in once as administrator. Each test sends property, attribute and command requests
 * over that one shared connection, or builds a settings pane and waits for the pane's own replies.
 * ask wraps any request in a one-shot listener and blocks for up to 10 seconds on its reply; get
 * and set are its property forms. Panes are built on the event thread through onEdt and searched
 * with the recursive child lookup, and tests poll with short sleeps because replies arrive on
 * other threads. Server state is shared, so a value set in one test stays set for the tests that
 * follow.
 */
package com.dalteren.intermapper.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dalteren.gui.swing.ColorButton;
import com.dalteren.intermapper.PollInterval;
import com.dalteren.intermapper.User;
import com.dalteren.intermapper.Chooser;
import com.dalteren.intermapper.action.ReportsWindowAction;
import com.dalteren.intermapper.action.ShowDeviceInLayer2Action;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.LogIMConnection;
import com.dalteren.intermapper.net.ReverseIMConnection;
import com.dalteren.intermapper.prefs.map.SwitchesPane;
import com.dalteren.intermapper.xml.CSRParser;
import com.dalteren.intermapper.xml.ClientTableParser;
import com.dalteren.intermapper.xml.NotificationListParser;
import com.dalteren.intermapper.xml.ServerSettingsParser;
import com.dalteren.intermapper.xml.UsersGroupsParser;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.Version;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.StandInServer;

/**
 * The server settings jobs as the settings panes run them: the client's own connection, parsers
 * and settings classes against the stand-in server, logged in as its administrator.
 */
@Timeout(60)
class ServerSettingsJobsTest {
	/**
	 * Created and started once in connect and stopped in stop; every test talks to this same
	 * instance.
	 */
	private static StandInServer server;
	/**
	 * The administrator connection that get, set and most ask calls go through.
	 */
	private static LogIMConnection admin;

	@BeforeAll
	static void connect() throws Exception {
		// Skips the whole class without a display, since creating the connection opens windows.
		assumeTrue(!GraphicsEnvironment.isHeadless(), "the connection opens windows (xvfb-run)");
		Preferences prefs = Preferences.userRoot().node("/com/dalteren");
		// Written to the user preference node before any connection is created.
		prefs.putBoolean("serverdiscovery", false);
		prefs.putBoolean("version_check_enabled", false);
		// Port 0 is passed to both calls, and login later reads the actual port back through
		// getPort.
		server = new StandInServer(0, new File("stubs/data.xml"));
		server.start(0);
		admin = login("admin", "secret");
	}

	@AfterAll
	static void stop() throws Exception {
		// server stays null when the assumption skipped connect, so nothing is disconnected or
		// stopped then.
		if (server != null) {
			admin.disconnect();
			server.stop();
		}
	}

	private static LogIMConnection login(String user, String password) throws Exception {
		LogIMConnection c = new LogIMConnection(user, "127.0.0.1", server.getPort());
		// A null result from login is taken as success; any returned value fails the assertion.
		assertNull(c.login(new User(user, password), false));
		return c;
	}

	/** Sends one request and waits for its reply. */
	private static KaliResponse ask(Consumer<KaliEventListener> request) throws Exception {
		// Completed by the first response only; later calls to complete are ignored, and updates
		// are dropped. get throws TimeoutException if no reply comes within 10 seconds.
		CompletableFuture<KaliResponse> reply = new CompletableFuture<>();
		request.accept(new KaliEventListener() {
			public void handleKaliResponse(KaliResponse evt) {
				reply.complete(evt);
			}

			public void handleKaliUpdate(KaliUpdate evt) {
			}
		});
		return reply.get(10, TimeUnit.SECONDS);
	}

	private static KaliResponse get(String key) throws Exception {
		return ask(l -> admin.getProperty(key, l, false));
	}

	private static KaliResponse set(String key, String xml) throws Exception {
		return ask(l -> admin.setProperty(key, xml, l));
	}

	@Test
	void settingsComeAsTheirPanesReadThemAndWhatIsSetStands() throws Exception {
		// The wildcard key returns a map from every matching pref key to its value.
		Map<?, ?> snmp = (Map<?, ?>) get("pref.snmp.*").getValue();
		assertEquals("public", snmp.get("pref.snmp.rocommunity"));
		assertEquals("SNMPv2c", snmp.get("pref.snmp.defaultsnmpver"));
		// The value contains angle brackets, so reading it back checks that createXML and the
		// server return the same text, markup characters included.
		assertTrue(set("pref.snmp.rocommunity", ServerSettingsPane.createXML("pref.snmp.rocommunity", "lab <ro>")).isOk());
		assertEquals("lab <ro>", ((Map<?, ?>) get("pref.snmp.rocommunity").getValue()).get("pref.snmp.rocommunity"));

		// Registers a parser for server tags so that the webserver reply is returned as a
		// ServerInfo object.
		admin.setTagParser("server", new ServerSettingsParser());
		ServerInfo web = (ServerInfo) get("webserver").getValue();
		assertFalse(web.isOpen());
		web.setOpen(true);
		web.setPort(8088);
		assertTrue(set("webserver", web.toXML()).isOk());
		web = (ServerInfo) get("webserver").getValue();
		assertTrue(web.isOpen());
		// The URL is derived from the host and the port just set, 8088.
		assertEquals("http://127.0.0.1:8088/", web.getURL());
	}

	@Test
	void anAddedUserLogsInAndARemovedOneNoLonger() throws Exception {
		// A null id makes this a new user; the third argument is the address pattern the guest
		// login below relies on.
		UserInfo carol = new UserInfo(null, "carol", "127.0.0.*");
		carol.setPassword("correct-horse-battery");
		KaliResponse added = set("usersgroups", "<usersgroups>" + carol.toXML(false, true) + "</usersgroups>");
		// The add reply's value is the new id with commas; removing them gives the id used later
		// to delete the same user.
		String id = added.getValue().toString().replace(",", "");
		LogIMConnection asCarol = login("carol", "correct-horse-battery");
		asCarol.disconnect();
		LogIMConnection guest = new LogIMConnection("guest", "127.0.0.1", server.getPort());
		// A guest login, with an empty User and the flag true, coming from the new user's
		// auto-login addresses is served as that user.
		assertNull(guest.login(new User(), true));
		assertEquals("carol", guest.getUsers().getUser().getName(), "a guest from carol's auto-login addresses is carol");
		guest.disconnect();

		// The parser is set again before each usersgroups read, here and after the delete.
		admin.setTagParser("usersgroups", new UsersGroupsParser());
		List<?> users = (List<?>) get("usersgroups").getValue();
		assertTrue(users.stream().anyMatch(u -> "carol".equals(((UserInfo) u).getName())), users.toString());

		// The delete is sent as this UserInfo's XML, carrying the id returned by the add.
		UserInfo gone = new UserInfo(id, "carol", null);
		gone.delete();
		assertTrue(set("usersgroups", "<usersgroups>" + gone.toXML(false, true) + "</usersgroups>").isOk());
		admin.setTagParser("usersgroups", new UsersGroupsParser());
		users = (List<?>) get("usersgroups").getValue();
		assertFalse(users.stream().anyMatch(u -> "carol".equals(((UserInfo) u).getName())), users.toString());
	}

	@Test
	void aMapsAccessRulesAreReadAndReplaced() throws Exception {
		admin.setTagParser("accesslist", new ServerSettingsParser());
		// Reads a map's webaccess list through getAttribute; the first rule of map g0001 has id
		// G1.
		List<?> rules = (List<?>) ask(l -> admin.getAttribute("g0001", null, "webaccess", l)).getValue();
		assertEquals("G1", ((Access) rules.get(0)).getID());
		Access bob = new Access(true, "127.0.0.*", "u1", true);
		// Only remoteaccess is set on g0002, so the last assertion checks that its webaccess list
		// is still empty.
		assertTrue(ask(l -> admin.setAttribute("g0002", "<accesslist>" + bob.toXML() + "</accesslist>", "remoteaccess", null, l)).isOk());
		rules = (List<?>) ask(l -> admin.getAttribute("g0002", null, "remoteaccess", l)).getValue();
		assertEquals("127.0.0.*", ((Access) rules.get(0)).getAddress());
		assertTrue(((List<?>) ask(l -> admin.getAttribute("g0002", null, "webaccess", l)).getValue()).isEmpty());
	}

	@Test
	void aNewNotifierIsListedTestedAndItsPagesAborted() throws Exception {
		NotificationInfo pager = new NotificationInfo(null, "Page ops", NotificationInfo.METHOD_SNPPPAGER);
		pager.setActive(true);
		// The reply value is the new id followed by a comma, which is why the listed id is
		// compared with a comma appended.
		String id = set("notificationlist", "<notificationlist>" + pager.toXML() + "</notificationlist>").getValue().toString();
		NotificationListParser parser = new NotificationListParser();
		// The parser is given the owning connection before it is installed.
		parser.setOwningConnection(admin);
		admin.setTagParser("notificationlist", parser);
		List<?> list = (List<?>) get("notificationlist").getValue();
		assertTrue(list.stream().anyMatch(n -> n instanceof NotificationInfo && ((NotificationInfo) n).getName().equals("Page ops")
				&& ((NotificationInfo) n).isActive() && (((NotificationInfo) n).getID() + ",").equals(id)), list.toString());

		KaliResponse test = ask(l -> admin.testNotification("<notificationlist>" + pager.toXML() + "</notificationlist>", l));
		// The test send is answered with 202, not 200, and the abort that follows expects exactly
		// one pending page.
		assertEquals(202, test.getResponseCode());
		assertEquals("1 pending pages aborted.", ask(l -> admin.abortActivePages(l)).getValue());

		// The pane's "suspend all notifications" box shows the server's setting and changes it.
		NotificationListPane pane = onEdt(() -> new NotificationListPane(admin));
		SwingUtilities.invokeAndWait(pane::refresh);
		JCheckBox suspend = (JCheckBox) child(pane, c -> c instanceof JCheckBox);
		// The box stays hidden until the server's setting arrives; this polls at most 50 × 100 ms,
		// or 5 seconds.
		for (int i = 0; i < 50 && !suspend.isVisible(); i++) {
			Thread.sleep(100);
		}
		assertTrue(suspend.isVisible() && !suspend.isSelected());
		SwingUtilities.invokeAndWait(suspend::doClick);
		// The click sends the change without waiting, so the server property is polled until it
		// reads "true".
		for (int i = 0; i < 50 && !"true".equals(get("notifierssuspended").getValue()); i++) {
			Thread.sleep(100);
		}
		assertEquals("true", get("notifierssuspended").getValue());
	}

	@Test
	void theLogFilesPaneLaysOutItsListWhenItFirstShows() throws Exception {
		LogFilePane pane = onEdt(() -> new LogFilePane(admin));
		SwingUtilities.invokeAndWait(() -> {
			pane.setSize(new Dimension(700, 560)); // as the settings window sizes it on showing, before the list comes
			pane.refresh();
		});
		// The only JTable in the pane is the log list; a selected row marks that the list has
		// arrived.
		JTable table = (JTable) child(pane, c -> c instanceof JTable);
		for (int i = 0; i < 50 && table.getSelectedRow() < 0; i++) {
			Thread.sleep(100);
		}
		// An empty invokeAndWait drains what was queued on the event thread before it, so the
		// layout done after the reply is complete before anything is measured.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(table.getRowCount() > 0);
		// More than four rows of height shows that the scroll pane was given room after the rows
		// came, not left at the size it had before them.
		assertTrue(SwingUtilities.getAncestorOfClass(JScrollPane.class, table).getHeight() > 4 * table.getRowHeight(),
				"the log list has its rows' room");
	}

	/**
	 * Runs the callable on the event dispatch thread and returns its result on the calling thread.
	 * A checked exception is carried back through the future, and get rethrows it wrapped in
	 * ExecutionException.
	 */
	private static <T> T onEdt(java.util.concurrent.Callable<T> make) throws Exception {
		CompletableFuture<T> made = new CompletableFuture<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				made.complete(make.call());
			} catch (Exception ex) {
				made.completeExceptionally(ex);
			}
		});
		return made.get();
	}

	private static Component child(Container in, java.util.function.Predicate<Component> which) {
		for (Component c : in.getComponents()) {
			// Depth first in component order: a child's descendants are searched before its later
			// siblings, the first match is returned, a matching container's own children are not
			// searched, and null means nothing matched.
			Component found = which.test(c) ? c : c instanceof Container ? child((Container) c, which) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	void connectedClientsAreListedAndOneIsDropped() throws Exception {
		UserInfo dave = new UserInfo(null, "dave", null);
		dave.setPassword("correct-horse-battery");
		set("usersgroups", "<usersgroups>" + dave.toXML(false, true) + "</usersgroups>");
		LogIMConnection asDave = login("dave", "correct-horse-battery");
		// The answer to this request shows that the new login is served before the client table is
		// read.
		ask(l -> asDave.getProperty("version", l, false)); // its login's own requests are answered
		// Half a second for the login's data connection to register and appear in the table.
		Thread.sleep(500);
		admin.setTagParser("client", new ClientTableParser());
		Map<?, ?> prefs = (Map<?, ?>) get("remoteserver.clienttable").getValue();
		ClientTableData table = (ClientTableData) prefs.get("remoteserver.clienttable");
		String[][] rows = table.getDataArray();
		// Each login shows two rows under its user name: its main connection and its data
		// connection.
		assertEquals(2, List.of(rows).stream().filter(r -> "dave".equals(r[0])).count(), "dave's data connection is listed as dave");
		int row = 0;
		// The count above guarantees that a matching row exists, so this scan stops within the
		// array.
		while (!"dave".equals(rows[row][0])) {
			row++;
		}
		// The id array runs parallel to the data rows, so the same index picks this row's client
		// id.
		Object id = table.getIDArray()[row];
		assertTrue(ask(l -> admin.killClient(id, l)).isOk());
		// The kill takes effect asynchronously; this polls up to 5 seconds for the connection to
		// drop.
		for (int i = 0; i < 50 && asDave.isConnected(); i++) {
			Thread.sleep(100);
		}
		assertFalse(asDave.isConnected());
		boolean listed = true;
		for (int i = 0; i < 50 && listed; i++) { // its data connection closes after it
			Thread.sleep(100);
			prefs = (Map<?, ?>) get("remoteserver.clienttable").getValue();
			listed = List.of(((ClientTableData) prefs.get("remoteserver.clienttable")).getDataArray()).stream().anyMatch(r -> "dave".equals(r[0]));
		}
		assertFalse(listed, "dave's connections are no longer listed");

		// A client that leaves by itself changes the table too: the others are told.
		LogIMConnection again = login("dave", "correct-horse-battery");
		ask(l -> again.getProperty("version", l, false));
		Thread.sleep(500); // its data connection's login is announced first
		CompletableFuture<Object> told = new CompletableFuture<>();
		// Registered only after the new login has settled, so the event it receives comes from the
		// disconnect below.
		admin.addPropertyChangeListener("remoteserver.clienttable", e -> told.complete(e));
		again.disconnect();
		told.get(10, TimeUnit.SECONDS);

		// An activation sent with an empty serial number element is answered with 408.
		assertEquals(408, ask(l -> admin.activateServerLicense(List.of("<serialnumber/>"), l)).getResponseCode());
	}

	@Test
	void debugLogsTurnOnAndOffAndRawCommandsAnswerFromTheServer() throws Exception {
		// Each details request toggles the requests log: after the first the debug command answers
		// "on: requests", after the second only "on:".
		assertTrue(ask(l -> admin.doServerDebug("details", Map.of("log", "requests"), l)).isOk());
		assertEquals("on: requests", ask(l -> admin.doServerCommand("debug", l)).getValue());
		assertTrue(ask(l -> admin.doServerDebug("details", Map.of("log", "requests"), l)).isOk());
		assertEquals("on:", ask(l -> admin.doServerCommand("debug", l)).getValue());

		// The raw maps command lists map ids with their names; a command the server does not know
		// gets 400.
		assertTrue(ask(l -> admin.doServerCommand("maps", l)).getValue().toString().contains("g0002 Branch A"));
		assertEquals(400, ask(l -> admin.doServerCommand("frobnicate", l)).getResponseCode());
	}

	@Test
	void remoteAccessConnectsBackToAWaitingClient() throws Exception {
		int port;
		// Opens and immediately closes a socket to obtain a free port for the reverse connection
		// to listen on.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		ReverseIMConnection waiting = new ReverseIMConnection(port);
		Thread listener = new Thread(() -> {
			// At most five login attempts; each failure is swallowed so the thread keeps listening
			// until the server connects back.
			for (int i = 0; i < 5 && !waiting.isConnected(); i++) {
				try {
					waiting.login(null);
				} catch (Exception ex) {
					// keep listening
				}
			}
		});
		listener.start();
		// Gives the listener time to start before the server is asked to connect.
		Thread.sleep(500);
		// The remote debug request makes the server connect to the given address and port as the
		// asking administrator.
		KaliResponse r = ask(l -> admin.doServerDebug("remote", Map.of("address", "127.0.0.1", "port", String.valueOf(port)), l));
		assertTrue(r.isOk(), String.valueOf(r.getValue()));
		// Waits at most 20 seconds; the assertion after it catches a listener that never
		// connected.
		listener.join(20000);
		assertTrue(waiting.isConnected());
		// The admin privilege arrives after the connection opens, so it is polled for up to 5
		// seconds.
		for (int i = 0; i < 50 && !waiting.getUsers().isAdmin(); i++) {
			Thread.sleep(100);
		}
		assertTrue(waiting.getUsers().isAdmin(), "served as the administrator who asked");
		waiting.disconnect();
	}

	@Test
	void chartDefaultsSaveOnceShownAndTheDnsIntervalShows() throws Exception {
		ChartDefaultsPane chart = onEdt(() -> new ChartDefaultsPane(admin));
		SwingUtilities.invokeAndWait(chart::refresh);
		// The pane enables itself once its values have arrived.
		for (int i = 0; i < 50 && !chart.isEnabled(); i++) {
			Thread.sleep(100);
		}
		Map<String, Object> changes = onEdt(() -> {
			chart.dotChoice.setSelectedItem("circle");
			return chart.getChanges(true); // as the settings window's OK asks each pane
		});
		for (Map.Entry<String, Object> e : changes.entrySet()) {
			// Each changed key is sent as a property set with the value's string form, as the
			// settings window does.
			assertTrue(set(e.getKey(), e.getValue().toString()).isOk());
		}
		assertEquals("circle", ((Map<?, ?>) get("pref.chart.dataset.default.dotstyle").getValue()).get("pref.chart.dataset.default.dotstyle"));

		DNSPane dns = onEdt(() -> new DNSPane(admin));
		SwingUtilities.invokeAndWait(dns::refresh);
		// The interval box gets a parent only once the pane has its value, so a null parent means
		// it is not ready yet.
		for (int i = 0; i < 50 && dns.pollInterval.getParent() == null; i++) {
			Thread.sleep(100);
		}
		Object stored = ((Map<?, ?>) get("pref.dns.mininterval").getValue()).get("pref.dns.mininterval");
		// The stored minimum interval is compared as a string with the interval of the selected
		// PollInterval.
		assertEquals(stored, String.valueOf(onEdt(() -> ((PollInterval) dns.pollInterval.getSelectedItem()).getInterval())));
	}

	@Test
	void okKeepsTheSettingsOfPanesOnlyLookedAt() throws Exception {
		DeviceThresholdDefaultsPane thresholds = onEdt(() -> new DeviceThresholdDefaultsPane(admin));
		Layer2MappingPane layer2 = onEdt(() -> new Layer2MappingPane(admin));
		VertexDefaultsPane device = onEdt(() -> new VertexDefaultsPane(admin, VertexDefaultsPane.Type.DEVICE, "Device Defaults"));
		SwingUtilities.invokeAndWait(() -> {
			thresholds.refresh();
			layer2.isAppropriateToConnection();
			layer2.refresh();
			device.refresh();
		});
		ask(l -> admin.getProperty("version", l, false)); // the panes' replies are in (and handed to the event thread) by now
		SwingUtilities.invokeAndWait(() -> { });
		// Both keys are read in one comma-joined request, and the whole reply value is compared
		// before and after.
		String keys = "pref.threshold.device.down,pref.layer2.pollinterval";
		Object before = get(keys).getValue();
		for (PreferencePane pane : List.<PreferencePane>of(thresholds, layer2)) {
			Map<String, Object> changes = onEdt(() -> pane.getChanges(true)); // as the settings window's OK asks each pane
			// A pane with nothing to save may return null, which is treated as an empty change
			// set.
			for (Map.Entry<String, Object> e : changes == null ? Map.<String, Object>of().entrySet() : changes.entrySet()) {
				assertTrue(set(e.getKey(), e.getValue().toString()).isOk());
			}
		}
		assertEquals(before, get(keys).getValue(), "values only looked at stay as they were");
		// A null result means the device pane found nothing changed right after reading the
		// server's values.
		assertNull(onEdt(() -> device.getChanges(true)), "the device defaults come in the forms the pane reads");
		for (String tip : List.of("Choose default color", "Choose default font")) {
			// Each combo box is found by its tooltip and must have a selection after the refresh.
			assertNotNull(((JComboBox<?>) child(device, c -> c instanceof JComboBox && tip.equals(((JComboBox<?>) c).getToolTipText()))).getSelectedItem(), tip);
		}
	}

	@Test
	void mapColorsPrimedWithATableComeFromTheServerAndCanBeEdited() throws Exception {
		// The primed table sets links to magenta, and the server's value, black, must replace it.
		ColorDefinitions primed = new ColorDefinitions();
		primed.setColor("links", Color.MAGENTA);
		MapColorsPane pane = onEdt(() -> new MapColorsPane(admin, primed));
		SwingUtilities.invokeAndWait(pane::refresh);
		for (int i = 0; i < 50 && !pane.isEnabled(); i++) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(pane.isEnabled(), "the colors can be edited");
		// The links button is found by its component name.
		ColorButton links = (ColorButton) child(pane, c -> c instanceof ColorButton && "links".equals(c.getName()));
		assertEquals(Color.BLACK, links.getColor(), "the server's color replaces the primed one");
	}

	@Test
	void theCertificatePaneShowsAServerWithoutCertificate() throws Exception {
		CertificatePane cert = onEdt(() -> new CertificatePane(admin));
		SwingUtilities.invokeAndWait(cert::refresh);
		// Both buttons are found by how their label text starts.
		JButton create = (JButton) child(cert, c -> c instanceof JButton && ((JButton) c).getText().startsWith("Create CSR"));
		JButton upload = (JButton) child(cert, c -> c instanceof JButton && ((JButton) c).getText().startsWith("Upload"));
		// Upload starts enabled and turns off once the server reports that it has no certificate,
		// so the loop waits while it stays enabled.
		for (int i = 0; i < 50 && upload.isEnabled(); i++) {
			Thread.sleep(100);
		}
		ask(l -> admin.getProperty("version", l, false)); // the CSR request that follows is answered by now
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse(upload.isEnabled(), "no certificate: nothing to replace yet");
		assertTrue(create.isEnabled(), "a signing request can be made");
	}

	@Test
	void createCsrGetsASigningRequestForTheSubjectSent() throws Exception {
		CSRInfo subject = new CSRInfo("lab.example.net", "Lab, Inc.", "", "DE", "", "Kiel", "RSA", "2048", null, "SHA2", "256");
		subject.create(); // the first request makes a key
		admin.setTagParser("csr", new CSRParser()); // as CSRDialog sends it
		// With CSRParser installed, the csrinfo set returns a CSRInfo whose value is the PEM
		// signing request.
		CSRInfo csr = (CSRInfo) set("csrinfo", subject.toXML()).getValue();
		String pem = csr.getValue().trim();
		assertTrue(pem.startsWith("-----BEGIN CERTIFICATE REQUEST-----") && pem.endsWith("-----END CERTIFICATE REQUEST-----"), pem);
		// Splitting "-----BEGIN X-----\nBODY\n-----END X-----" on five dashes gives "", "BEGIN X",
		// "\nBODY\n", "END X", so index 2 is the base64 body. The MIME decoder accepts its line
		// breaks, and ISO-8859-1 maps each byte to one char so the subject text can be searched.
		String der = new String(Base64.getMimeDecoder().decode(pem.split("-----")[2]), StandardCharsets.ISO_8859_1);
		assertTrue(der.contains("lab.example.net") && der.contains("Lab, Inc."), "the subject sent");
		assertEquals(2048, csr.getKeySize());
		assertTrue(csr.getKeyDate() != null, "the key's date, which the dialog shows next time");
		CertificatePane cert = onEdt(() -> new CertificatePane(admin)); // the pane opened again
		SwingUtilities.invokeAndWait(cert::refresh);
		JButton upload = (JButton) child(cert, c -> c instanceof JButton && ((JButton) c).getText().startsWith("Upload"));
		JTextComponent info = (JTextComponent) child(cert, c -> c instanceof JTextComponent);
		// The info text names the pending CSR once the reopened pane's refresh reply arrives.
		for (int i = 0; i < 50 && !info.getText().contains("(CSR) for lab.example.net"); i++) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(upload.isEnabled(), "the certificate signed for the CSR can be uploaded");
	}

	@Test
	void reportsOpenAtTheServersHostWithItsKey() throws Exception {
		CompletableFuture<String> opened = new CompletableFuture<>();
		// Completes the future with the first message logged; later messages are ignored.
		Handler seen = new Handler() {
			public void publish(LogRecord r) {
				opened.complete(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger log = Logger.getLogger("URLHandler"); // held: the opener logs the address it opens there
		log.addHandler(seen);
		// The IMID, the reports database state and the admin privilege are fetched after login, so
		// all three are waited for, up to 5 seconds.
		for (int i = 0; i < 50 && (admin.getIMID() == null || !admin.isDatabaseConfigured() || !admin.getUsers().isAdmin()); i++) {
			Thread.sleep(100); // asked for after login, as are the reports server's state and the privileges
		}
		try {
			SwingUtilities.invokeAndWait(() -> ReportsWindowAction.openReportsWindow(List.of(admin.getIMID()).iterator(), admin, null));
			String url = opened.get(10, TimeUnit.SECONDS);
			// The opened address must point at the reports path and carry both a report parameter
			// and an auth parameter.
			assertTrue(url.startsWith("https://127.0.0.1:8182/~imreports/?report=") && url.contains("&auth="), url);
		} finally {
			// Removed even when the assertion fails, so later tests' logging is not caught by this
			// handler.
			log.removeHandler(seen);
		}
		boolean closed = false; // no browser here: the error it gives is closed
		// Polls up to 3 seconds for the browser error dialog and disposes of it; the test passes
		// whether or not it appears.
		for (int i = 0; i < 30 && !closed; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && "Browser Error".equals(((Dialog) w).getTitle())) {
					w.dispose();
					closed = true;
				}
			}
		}
	}

	@Test
	void upgradeCheckAnswersFromTheServersOwnVersion() throws Exception {
		// The answer depends on how the given version compares with the server's own: one version
		// is answered with 200, the other with 420.
		assertEquals(200, ask(l -> admin.doCheckUpgrade(new Version("6.4"), l)).getResponseCode());
		assertEquals(420, ask(l -> admin.doCheckUpgrade(new Version("7.0"), l)).getResponseCode());
	}

	@Test
	void anEmptiedDownThresholdKeepsItsNumberAndItsSection() throws Exception {
		DeviceThresholdDefaultsPane pane = onEdt(() -> new DeviceThresholdDefaultsPane(admin));
		SwingUtilities.invokeAndWait(pane::refresh);
		ask(l -> admin.getProperty("version", l, false)); // the pane's values are in by now
		Map<String, Object> changes = onEdt(() -> {
			// Clearing the field produces a change that the server refuses, so every set below
			// must fail.
			down(pane).setText(""); // the down field cleared, then OK
			return pane.getChanges(true);
		});
		for (Map.Entry<String, Object> e : changes.entrySet()) {
			assertFalse(set(e.getKey(), e.getValue().toString()).isOk(), "refused: the settings window shows the error");
		}
		DeviceThresholdDefaultsPane reopened = onEdt(() -> new DeviceThresholdDefaultsPane(admin));
		SwingUtilities.invokeAndWait(reopened::refresh);
		ask(l -> admin.getProperty("version", l, false));
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(down(reopened).isVisible(), "the Down Thresholds section shows");
		// The reopened pane reads the value that was kept, 3, and shows its section.
		assertEquals("3", down(reopened).getText());
	}

	@Test
	void additionalSettingsOpenWithTheServersAlertFlagsAndKeepWhatIsSaved() throws Exception {
		InterfaceThresholdDefaultsPane pane = onEdt(() -> new InterfaceThresholdDefaultsPane(admin));
		// The box is read from the Additional Settings dialog, which linkDownBox leaves open.
		JCheckBox linkDown = linkDownBox(pane);
		assertFalse(linkDown.isSelected());
		SwingUtilities.invokeAndWait(linkDown::doClick);
		// The dialog's OK is pressed on the event thread, which closes it before the pane's
		// changes are collected.
		SwingUtilities.invokeAndWait(() -> ((JButton) child(SwingUtilities.getWindowAncestor(linkDown),
				c -> c instanceof JButton && "OK".equals(((JButton) c).getText()))).doClick());
		for (Map.Entry<String, Object> e : onEdt(() -> pane.getChanges(true)).entrySet()) { // the settings window's OK
			assertTrue(set(e.getKey(), e.getValue().toString()).isOk());
		}
		JCheckBox reopened = linkDownBox(onEdt(() -> new InterfaceThresholdDefaultsPane(admin)));
		// The reopened modal dialog is disposed first so it does not stay open; its selection is
		// then read from the box.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(reopened).dispose());
		assertTrue(reopened.isSelected(), "what was saved is read back");
	}

	/** Opens the pane's Additional Settings dialog once it may be, and gives its link down box. */
	private static JCheckBox linkDownBox(AbstractPreferencePane pane) throws Exception {
		SwingUtilities.invokeAndWait(pane::refresh);
		JButton more = (JButton) child(pane, c -> c instanceof JButton && "Additional Settings".equals(((JButton) c).getText()));
		// The button is enabled only once the server's alert flags have arrived; it is polled for
		// up to 5 seconds.
		for (int i = 0; i < 50 && !more.isEnabled(); i++) {
			Thread.sleep(100);
		}
		assertTrue(more.isEnabled(), "the server's alert flags came");
		// invokeLater, because doClick on a modal dialog blocks until the dialog closes;
		// invokeAndWait would block this test thread with it.
		SwingUtilities.invokeLater(more::doClick); // a modal dialog: it shows until closed
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				// Only showing windows are searched, so dialogs disposed by earlier tests are
				// skipped.
				Component box = w.isShowing() ? child(w, c -> c instanceof JCheckBox && "Set device status to alarm on link down".equals(((JCheckBox) c).getText())) : null;
				if (box != null) {
					SwingUtilities.invokeAndWait(() -> { }); // its boxes are set after it shows
					return (JCheckBox) box;
				}
			}
		}
		// Returns null after about 5 seconds without the dialog; the caller's first use of the box
		// then fails.
		return null;
	}

	private static JTextField down(DeviceThresholdDefaultsPane pane) {
		// The down threshold field is identified only by its tooltip text.
		return (JTextField) child(pane, c -> c instanceof JTextField && "Enter alert threshold for lost packets".equals(((JTextField) c).getToolTipText()));
	}

	@Test
	void aLogAddedWhileALayer2ViewIsOpenLeavesItsStreamWhole() throws Exception {
		SwingUtilities.invokeAndWait(Chooser::createChooser); // the program's server list, which its windows look for
		// Waits up to 10 seconds for the switches permission before asking for the Layer 2 view.
		for (int i = 0; i < 100 && !SwitchesPane.isSwitchesAllowed(admin); i++) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(() -> ShowDeviceInLayer2Action.showDeviceInLayer2("127.0.0.12", admin, null));
		for (int i = 0; i < 100 && shown("2 endpoints") == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(shown("2 endpoints"), "the Layer 2 view shows");
		assertTrue(set("logfilelist", "<logfilelist>" + new LogFile("Layer 2 notes").toXML() + "</logfilelist>").isOk()); // told to every client
		for (int i = 0; i < 20 && shown("corrupt packet header") == null; i++) {
			Thread.sleep(100); // the view reads its stream on its own thread
		}
		// The view is polled for 2 seconds for the error text, and its absence is what passes; the
		// wait only bounds how late such an error could show.
		assertNull(shown("corrupt packet header"), "nothing was pushed into the Layer 2 stream");
	}

	private static Component shown(String text) throws Exception {
		return onEdt(() -> {
			for (Window w : Window.getWindows()) {
				// String.valueOf turns a missing text into "null", so components other than text
				// components and labels match only if that string contains the searched text.
				Component c = child(w, x -> String.valueOf(x instanceof JTextComponent ? ((JTextComponent) x).getText()
						: x instanceof JLabel ? ((JLabel) x).getText() : null).contains(text));
				if (c != null) {
					return c;
				}
			}
			return null;
		});
	}
}
