/*
 * Runs device requests through one shared LogIMConnection logged in once to a StandInServer for
 * the whole class. Each reply is read by the client's own parsers. ask turns a listener-based
 * request into a blocking call that waits for its first response. Later tests share server state,
 * such as set attributes and acknowledgements, and map-window tests share one lazily opened
 * CIMDocPanel. Updates pushed by the server arrive asynchronously, so waitFor and short polling
 * loops wait for them, and empty invokeAndWait calls let pending event-thread work finish.
 */
package com.dalteren.intermapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.action.Edge2DAttachNotificationAction;
import com.dalteren.intermapper.graph.graph2d.edit.SubnetScanEdit;
import com.dalteren.intermapper.net.FindResults;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.LogIMConnection;
import com.dalteren.intermapper.sound.SoundSet;
import com.dalteren.intermapper.vertexlist.DeviceList;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.xml.AddressDataParser;
import com.dalteren.intermapper.xml.DeviceListParser;
import com.dalteren.intermapper.xml.InterfaceListParser;
import com.dalteren.intermapper.xml.TableInfo;
import com.dalteren.intermapper.xml.TableInfoParser;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliEventDispatchThread;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The device jobs' requests, sent by the client's own connection and read by its own parsers, against the stand-in. */
class DeviceRequestsTest {
	private static StandInServer server;
	private static IMConnection conn;

	@TempDir
	Path dir;

	@BeforeAll
	static void connect() throws Exception {
		// Server discovery is turned off and flushed to the user preferences before the connection
		// is made.
		Preferences prefs = Preferences.userRoot().node("/com/dalteren");
		prefs.putBoolean("serverdiscovery", false);
		prefs.flush();
		server = new StandInServer(0, new File("stubs/data.xml"));
		server.start(0);
		conn = new LogIMConnection("test", "127.0.0.1", server.getPort());
		// A null result from login is taken as success.
		assertEquals(null, conn.login(new User("admin", "secret"), true));
	}

	@AfterAll
	static void stop() throws Exception {
		conn.disconnect();
		server.stop();
	}

	/**
	 * One request, sent with the listener that should get its reply; the tests write it as a
	 * lambda.
	 */
	private interface Request {
		void send(KaliEventListener l) throws Exception;
	}

	/**
	 * Completes on the first response and ignores updates. After 10 seconds get throws
	 * TimeoutException, which fails the test.
	 */
	private static KaliResponse ask(Request request) throws Exception {
		CompletableFuture<KaliResponse> reply = new CompletableFuture<>();
		request.send(new KaliEventListener() {
			public void handleKaliResponse(KaliResponse evt) { reply.complete(evt); }
			public void handleKaliUpdate(KaliUpdate evt) { }
		});
		return reply.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Requires code 200 and returns the value of the first AttributeValue in the reply's list.
	 */
	private static Object value(KaliResponse r) {
		assertEquals(200, r.getResponseCode(), String.valueOf(r.getValue()));
		return ((AttributeValue) ((List<?>) r.getValue()).get(0)).getValue();
	}

	/**
	 * The device list must be open for the map before its extra columns are changed; the reply
	 * lists every device, searched by ID. Returns null when none matches.
	 */
	private static DeviceListEntry device(String columns, String id) throws Exception {
		conn.openMapDeviceList("g0001", null);
		List<?> devices = (List<?>) ask(l -> conn.changeDeviceListExtraColumns("g0001", columns, l)).getValue();
		for (Object d : devices)
			if (((DeviceListEntry) d).getID().equals(id))
				return (DeviceListEntry) d;
		return null;
	}

	@Test
	void addressIsReadAsAddressDataAndSetFromIt() throws Exception {
		// Registered only for this test so that address replies are read as AddressData; it is
		// removed at the end.
		conn.setTagParser("addressdata", new AddressDataParser());
		List<?> before = (List<?>) ask(l -> conn.getAttribute("g0002", List.of("g0002-r1"), "address", l)).getValue();
		assertEquals("127.0.0.21", ((AddressData) before.get(0)).address);
		assertEquals("branch-gw", ((AddressData) before.get(0)).name);
		// The vertex list ends with a comma; the addressdata element carries the new address and
		// resolve='address'.
		assertEquals(200, ask(l -> conn.setAttribute("g0002", "<vertices>g0002-r1,</vertices><addressdata resolve='address' address='127.0.0.29'/>",
				"address", null, l)).getResponseCode());
		AddressData after = (AddressData) ((List<?>) ask(l -> conn.getAttribute("g0002", List.of("g0002-r1"), "address", l)).getValue()).get(0);
		assertEquals("127.0.0.29", after.address);
		// resolve='address' reads back as ResolveWhen.ADDRESS.
		assertEquals(AddressData.ResolveWhen.ADDRESS, after.resolve);
		conn.removeTagParser("addressdata");
	}

	@Test
	void thresholdsComeFromTheirDefaultsUntilSetPerDevice() throws Exception {
		// No per-device value is set yet, so the default, 3, comes back.
		assertEquals("3", value(ask(l -> conn.getAttribute("g0001", List.of("g0001-r2"), "device.threshold.down", l))));
		assertEquals(200, ask(l -> conn.setAttribute("g0001", "<vertices>g0001-r2,</vertices>", "device.threshold.down", "5", l)).getResponseCode());
		assertEquals("5", value(ask(l -> conn.getAttribute("g0001", List.of("g0001-r2"), "device.threshold.down", l))));
		// g0002-r1 still reads 3: the set applied only to g0001-r2.
		assertEquals("3", value(ask(l -> conn.getAttribute("g0001", List.of("g0002-r1"), "device.threshold.down", l))));
		// a key ending in .* asks for every key under it, each value targeted at its key
		AttributeValue first = (AttributeValue) ((List<?>) ask(l -> conn.getAttribute("g0001", List.of("g0001-r1"),
				"interface.threshold.device.traffic.*", l)).getValue()).get(1);
		// Index 1 of the reply is checked, and its target names its full key.
		assertEquals(List.of("interface.threshold.device.traffic.recv.warning"), first.getTargets());
		assertEquals("50", first.getValue());
	}

	@Test
	void deviceKindsAreListedWhenTheServerKeepsReports() throws Exception {
		// Waits up to 5 seconds (50 × 100 ms) for the database flag, then goes on either way; the
		// sleep sits in the loop's update part.
		for (int i = 0; i < 50 && !conn.isDatabaseConfigured(); i++, Thread.sleep(100));
		com.dalteren.intermapper.reports.DeviceKindList kinds = new com.dalteren.intermapper.reports.DeviceKindList(
				ask(l -> com.dalteren.intermapper.action.DeviceKindSetAction.getDeviceKindList(conn, l)));
		assertEquals("Router", kinds.findID("router").toString());
	}

	@Test
	void aLinkHasAStatusWindow() throws Exception {
		// A popup asked for link e1 is titled with its two devices' names.
		Object popup = ask(l -> conn.openPopup((Object) "g0001", "e1", l)).getValue();
		assertEquals("router-1 - switch-1", ((com.dalteren.intermapper.xml.PopupInfo) popup).getTitle());
	}

	@Test
	void interfacesAreEnumeratedByDeviceAndQueriedByLink() throws Exception {
		InterfaceListParser parser = new InterfaceListParser("g0001");
		conn.setTagParser("interfacelist", parser);
		conn.setTagParser("interface", parser);
		// Device g0001-r1 has two interfaces.
		assertEquals(2, ((List<?>) ask(l -> conn.enumInterfaces("g0001", "g0001-r1", l, (byte) 5, false)).getValue()).size());
		// Queried by link e2, only the interface on that link comes back.
		List<?> one = (List<?>) ask(l -> conn.queryInterface("g0001", "g0001-r1", "e2", l)).getValue();
		assertEquals(1, one.size());
		assertEquals("g0001-L2", ((Interface) one.get(0)).getID().toString());
	}

	@Test
	void notifiersAreListedAndAttached() throws Exception {
		NotificationList list = conn.getNotificationList();
		// The notification list fills asynchronously; this waits up to 5 seconds for it.
		for (int i = 0; i < 50 && list.getSize() == 0; i++, Thread.sleep(100));
		assertEquals("Mail the admin", list.findID("1").toString());
		// Attaches notifier 1 to g0001-r2 for down but not up.
		assertEquals(200, ask(l -> conn.setAttribute("g0001", "<vertices>g0001-r2,</vertices><notifylist><notify id='1' down='true' up='false'/></notifylist>",
				"notifylist", null, l)).getResponseCode());
		// Asks for the extra column _notifier_1 so the device's entry carries its NotifyInfo.
		NotifyInfo info = (NotifyInfo) device("_notifier_1,", "g0001-r2").getValue("_notifier_1");
		assertTrue(info.getDown());
		assertTrue(!info.getUp());
	}

	@Test
	void aNotifiersColumnTextReadsBackWithItsRepeatAndCount() {
		// the column text is down..trap:delay:repeat:count, as the server sends it
		NotifyInfo info = NotifyInfo.parseNotifyInfo("g0009", 7L, "g0009-r1", "1100000:30:5:2", "device");
		assertEquals(5, info.getRepeat());
		assertEquals(2, info.getCount());
		assertEquals("1100000:30:5:2", info.formatAsExtraColumns());
		// Parsing its own formatted text again must leave repeat and count unchanged.
		info.parseNotifierPattern(info.formatAsExtraColumns());
		assertEquals(5, info.getRepeat());
		assertEquals(2, info.getCount());
		// The two texts differ only in the last field, so count is reported changed and repeat is
		// not.
		assertTrue(NotifyInfo.fieldChangedInExtraColumnns("1100000:30:5:2", "1100000:30:5:3", "count"));
		assertFalse(NotifyInfo.fieldChangedInExtraColumnns("1100000:30:5:2", "1100000:30:5:3", "repeat"));
	}

	/**
	 * The notification list is filled first, waiting up to 5 seconds, before the table is built
	 * for the map.
	 */
	private static com.dalteren.intermapper.vertexlist.DetectionMapNotifierTable detectionTable(String map) throws Exception {
		NotificationList list = conn.getNotificationList();
		for (int i = 0; i < 50 && list.getSize() == 0; i++, Thread.sleep(100));
		return new com.dalteren.intermapper.vertexlist.DetectionMapNotifierTable(map, conn);
	}

	/**
	 * The table's model is cast to the nested model type to reach its own methods.
	 */
	private static com.dalteren.intermapper.vertexlist.DetectionMapNotifierTable.NDDNotifierTableModel model(JTable table) {
		return (com.dalteren.intermapper.vertexlist.DetectionMapNotifierTable.NDDNotifierTableModel) table.getModel();
	}

	/** The table in a frame whose list has room for its header but not for a row; true when its rows lie inside it. */
	private static boolean rowsFit(JTable table, Runnable addRows) {
		javax.swing.JScrollPane pane = new javax.swing.JScrollPane(table);
		pane.setPreferredSize(new java.awt.Dimension(300, 24));
		javax.swing.JFrame frame = new javax.swing.JFrame();
		frame.add(pane);
		frame.pack();
		addRows.run();
		pane.validate();
		frame.dispose();
		return table.getRowCount() > 0 && table.getHeight() >= table.getRowCount() * table.getRowHeight();
	}

	@Test
	void aNotifierChosenForADetectionMapShowsAsANewRow() throws Exception {
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		com.dalteren.intermapper.vertexlist.DetectionMapNotifierTable table = detectionTable("g0009");
		// Built, laid out and checked on the event thread.
		SwingUtilities.invokeAndWait(() -> assertTrue(rowsFit(table, () -> model(table).setNotifierID(conn.getNotificationList().findID("1")))));
		table.dispose();
	}

	@Test
	void aDetectionMapNotifierEditTheServerRefusesStaysToBeSent() throws Exception {
		com.dalteren.intermapper.vertexlist.DetectionMapNotifierTable table = detectionTable("g0009");
		SwingUtilities.invokeAndWait(() -> {
			// Notifier 1 gives the table its first row, row 0.
			model(table).setNotifierID(conn.getNotificationList().findID("1"));
			// a ticked box on a map the server doesn't have is refused with 404
			table.setValueAt(Boolean.TRUE, 0, com.dalteren.intermapper.vertexlist.DetectionMapNotifierTable.NDDFLOWS_COLUMN);
			// Leaving the view is what sends the row's change to the server.
			table.onHidingView();
		});
		value(ask(l -> conn.getAttribute("g0001", List.of("g0001-r2"), "device.threshold.down", l))); // the refusal has come by now
		// The refused row is still listed as modified.
		assertNotNull(model(table).getModifiedRows());
		table.dispose();
	}

	@Test
	void aDetectionMapsNotifierListTheServerRefusesIsPassedOver() throws Exception {
		// The default handler is swapped to collect exceptions thrown on any thread, and restored
		// in finally.
		List<Throwable> thrown = new ArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		try {
			com.dalteren.intermapper.vertexlist.DetectionMapNotifierTable table = detectionTable("g0009");
			SwingUtilities.invokeAndWait(() -> table.setNotifierID("1")); // asks for the map's notifiers, refused with 404
			// Lets work queued on the event thread by setNotifierID run.
			SwingUtilities.invokeAndWait(() -> { });
			// The answer to a later request means the earlier 404 has come in too.
			value(ask(l -> conn.getAttribute("g0001", List.of("g0001-r2"), "device.threshold.down", l)));
			// Lets the refusal's handling on the event thread finish before thrown is checked.
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals(List.of(), thrown);
			table.dispose();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	void aDetectionMapsNotifiersFromTheServerShowAsNewRows() throws Exception {
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		// Stores notifier 1 with ndflows on map g0002, so the table built below gets a row from
		// the server.
		assertEquals(200, ask(l -> conn.setAttribute("g0002", "<notifylist><notify id='1' ndflows='true'/></notifylist>",
				"notifylist_detectionmap", null, l)).getResponseCode());
		com.dalteren.intermapper.vertexlist.DetectionMapNotifierTable table = detectionTable("g0002");
		javax.swing.JScrollPane pane = new javax.swing.JScrollPane(table);
		javax.swing.JFrame frame = new javax.swing.JFrame();
		SwingUtilities.invokeAndWait(() -> {
			pane.setPreferredSize(new java.awt.Dimension(300, 24)); // room for the header, not for a row
			frame.add(pane);
			frame.pack();
		});
		SwingUtilities.invokeAndWait(() -> {
			pane.validate(); // once more, as the pack leaves it
			table.setNotifierID("2"); // no such notifier: no row of its own, only the map's list asked for
		});
		SwingUtilities.invokeAndWait(() -> { });
		value(ask(l -> conn.getAttribute("g0001", List.of("g0001-r2"), "device.threshold.down", l)));
		SwingUtilities.invokeAndWait(() -> {
			pane.validate();
			frame.dispose();
			// One row, and the table at least one row high after the last layout.
			assertTrue(table.getRowCount() == 1 && table.getHeight() >= table.getRowHeight(), "the server's row lies outside the table");
		});
		table.dispose();
	}

	@Test
	void tickingANotifierStateBoxReadsAsTicked() {
		// the notifier tables' Boolean editor: a click on an unticked (or mixed) box ticks it
		javax.swing.table.TableCellEditor editor = com.dalteren.gui.swing.GenericBooleanTableCellRenderer.getEditor();
		((javax.swing.AbstractButton) editor.getTableCellEditorComponent(new javax.swing.JTable(1, 1), null, true, 0, 0)).doClick();
		assertEquals(Boolean.TRUE, editor.getCellEditorValue());
	}

	@Test
	void acknowledgementIsKeptOnTheDevice() throws Exception {
		// -1 gives a plain acknowledgement and 0 puts the device in maintenance, as the checks
		// below read back.
		assertEquals(200, ask(l -> conn.acknowledge("g0001", "<valuelist><value target=\"g0001-r2\"/></valuelist>", "on it", -1, false, l)).getResponseCode());
		assertTrue(device(null, "g0001-r2").isAcked());
		assertEquals(200, ask(l -> conn.acknowledge("g0001", "<valuelist><value target=\"g0001-r2\"/></valuelist>", "window", 0, false, l)).getResponseCode());
		assertTrue(device(null, "g0001-r2").inMaintenanceMode());
		// One unacknowledge clears both the acknowledgement and maintenance.
		assertEquals(200, ask(l -> conn.unacknowledge("g0001", "g0001-r2,", l)).getResponseCode());
		assertTrue(!device(null, "g0001-r2").isAcked());
		assertTrue(!device(null, "g0001-r2").inMaintenanceMode());
	}

	@Test
	void anAcknowledgementsMessageMayHoldAnAmpersand() throws Exception {
		// The ampersand goes into the message as typed; the 200 and the acknowledged device show
		// that the request was read.
		assertEquals(200, ask(l -> conn.acknowledge("g0001", "<valuelist><value target=\"g0001-r2\"/></valuelist>", "R&D is on it", -1, false, l)).getResponseCode());
		assertTrue(device(null, "g0001-r2").isAcked());
		// Cleared again so that later tests find the device unacknowledged.
		assertEquals(200, ask(l -> conn.unacknowledge("g0001", "g0001-r2,", l)).getResponseCode());
	}

	/** A device's acknowledgement that the server sends right behind its status change, with another event queued after both, shows in the device list. */
	@Test
	void anAcknowledgementRightAfterAStatusChangeReachesTheDeviceList() throws Exception {
		DeviceList devices = conn.getDeviceList();
		// Opened on the event thread.
		SwingUtilities.invokeAndWait(() -> conn.openDeviceList(devices)); // as Server > Device List opens it
		// Its reply comes after the list's, so the list request has been handled by the time ask
		// returns.
		ask(l -> conn.getAttribute("g0001", List.of("g0001-r1"), "device.threshold.down", l)); // answered after the list
		// A pipe gives a second event thread of the same connection a stream the test writes to.
		PipedOutputStream wire = new PipedOutputStream();
		KaliEventDispatchThread events = new KaliEventDispatchThread(conn, new PipedInputStream(wire));
		events.start();
		DeviceListParser devicesRead = new DeviceListParser(); // its own, as openDeviceList makes one: a handler reads from one stream
		devicesRead.setOwningConnection(conn);
		// Adding is retried until the handler sticks, because the thread can take it only once its
		// parser exists.
		waitFor(() -> { // once its parser is made
			events.addContentHandler("device", devicesRead);
			return events.getContentHandler("device") != null;
		});
		CountDownLatch queued = new CountDownLatch(1);
		// Blocks the event thread until countDown, so all three events the dispatch thread posts
		// wait in the queue together.
		SwingUtilities.invokeLater(() -> { try { queued.await(); } catch (InterruptedException e) { } }); // the three wait in the queue together
		String change = "<KU_devicechange><device id=\"g0001-r1\" name=\"router-1\" vertexid=\"g0001-r1\" mapid=\"g0001\" status=\"down\" ack=\"%s\"/></KU_devicechange>";
		// router-1 goes down unacknowledged, then the same change with ack true, then an unrelated
		// log event.
		wire.write((change.formatted(false) + change.formatted(true) + "<KU_log name=\"L1\">x</KU_log>").getBytes(StandardCharsets.US_ASCII));
		wire.flush();
		// Leaves a second for the dispatch thread to read and post all three events before the
		// event thread is released.
		Thread.sleep(1000);
		queued.countDown();
		// The list must end on the later, acknowledged state.
		waitFor(() -> devices.findID("g0001-r1").isAcked());
	}

	/**
	 * Polls up to 100 times every 100 ms, about 10 seconds, then asserts the condition.
	 */
	private static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++, Thread.sleep(100));
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Shared by the map-window tests; set once by mapWindow.
	 */
	private static CIMDocPanel panel;

	/** The Core Network map window, as the server list opens it, once its map is in (kept open: the last window closed ends the program). */
	private static synchronized CIMDocPanel mapWindow() throws Exception {
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		if (panel == null) {
			SwingUtilities.invokeAndWait(() -> panel = (CIMDocPanel) new CIMDocFrame(conn, "Core Network", "g0001", false).getContentPane());
			waitFor(() -> panel.getMap() != null && panel.getMap().getEdge2D("e1") != null);
		}
		return panel;
	}

	/**
	 * Wraps one ID in the valuelist form that acknowledge and unacknowledge take.
	 */
	private static String targets(String id) {
		return "<valuelist><value target=\"" + id + "\"/></valuelist>";
	}

	/** The link as the map draws it when opened afresh (by another session). */
	private static Edge2D reopened() throws Exception {
		IMConnection other = new LogIMConnection("other", "127.0.0.1", server.getPort());
		assertEquals(null, other.login(new User()));
		Edge2D link = ((Map) ask(l -> other.openMap("g0001", l, null)).getValue()).getEdge2D("e1");
		other.disconnect();
		return link;
	}

	@Test
	void acknowledgementsShowInTheMapWindowAndCanBeUndoneThere() throws Exception {
		Map map = mapWindow().getMap();
		// Selects switch-1 (g0001-r2) on the event thread; the unacknowledge action follows the
		// selection.
		SwingUtilities.invokeAndWait(() -> map.selectVertex(map.getVertex2D("g0001-r2"), true));
		Action unack = panel.getActionMap().get("unacknowledge-device");
		assertFalse(unack.isEnabled());
		assertEquals(200, ask(l -> conn.acknowledge("g0001", targets("g0001-r2"), "", -1, false, l)).getResponseCode());
		waitFor(unack::isEnabled); // Monitor > Unacknowledge follows the selected device's acknowledgement
		// Then maintenance and an unacknowledge; the action turns off again afterwards.
		assertEquals(200, ask(l -> conn.acknowledge("g0001", targets("g0001-r2"), "", 0, false, l)).getResponseCode());
		assertEquals(200, ask(l -> conn.unacknowledge("g0001", targets("g0001-r2"), l)).getResponseCode());
		waitFor(() -> !unack.isEnabled());
		// a link's popup offers Unacknowledge while the link is drawn acknowledged or in maintenance
		Edge2D link = map.getEdge2D("e1");
		assertEquals(200, ask(l -> conn.acknowledge("g0001", targets("e1"), "", -1, false, l)).getResponseCode());
		waitFor(link::isAcknowledged);
		// The other session sees the link acknowledged, so the state is kept on the server.
		assertTrue(reopened().isAcknowledged());
		assertEquals(200, ask(l -> conn.unacknowledge("g0001", targets("e1"), l)).getResponseCode());
		waitFor(() -> !link.isAcknowledged());
		assertEquals(200, ask(l -> conn.acknowledge("g0001", targets("e1"), "", 0, false, l)).getResponseCode());
		// A maintenance acknowledgement (0) leaves the link both in maintenance and acknowledged.
		waitFor(() -> link.isMaintenanced() && link.isAcknowledged());
		assertTrue(reopened().isMaintenanced());
		InterfaceListParser parser = new InterfaceListParser("g0001"); // Monitor > Interface List reads the link in maintenance
		conn.setTagParser("interfacelist", parser);
		conn.setTagParser("interface", parser);
		Interface eth0 = (Interface) ((List<?>) ask(l -> conn.openInterfaceList("g0001", List.of("g0001-r1"), l)).getValue()).get(0);
		// The first interface of router-1, on link e1, reads as ACK_MAINTINDEF.
		assertEquals(Interface.Status.ACK_MAINTINDEF, eth0.getStatus());
		assertEquals(200, ask(l -> conn.unacknowledge("g0001", targets("e1"), l)).getResponseCode());
		// Clears the link so later tests see it plain.
		waitFor(() -> !link.isMaintenanced() && !link.isAcknowledged());
	}

	@Test
	void linkNotifiersListALinksNotifierBetweenItsDevicesNames() throws Exception {
		// mapWindow() runs on the test thread when the method reference is made, before
		// invokeAndWait; it does its own invokeAndWait, which cannot be called from the event
		// thread.
		SwingUtilities.invokeAndWait(mapWindow()::showNotifiersView_Link);
		JTable table = panel.getNotifiersView_Link();
		// columns: status, name, start, end, down, up, ...
		waitFor(() -> table.getRowCount() == 2 && Boolean.TRUE.equals(table.getModel().getValueAt(0, 4)));
		// Row 0 is eth0's link: interface name, its two devices, then down and up ticked.
		assertEquals(List.of("eth0", "router-1", "switch-1", true, true), List.of(table.getModel().getValueAt(0, 1),
				table.getModel().getValueAt(0, 2), table.getModel().getValueAt(0, 3), table.getModel().getValueAt(0, 4), table.getModel().getValueAt(0, 5)));
		// the open list shows a later change of the link's notifiers at once, as the map's link menu makes it (warn is column 8)
		assertEquals(200, ask(l -> conn.setAttribute("g0001", "<vertices>e1,</vertices><notifylist><notify id='1' down='true' up='true' warn='true'/></notifylist>",
				"notifylist_link", null, l)).getResponseCode());
		// The notifier list applied through setAttribute shows up in the already open table.
		waitFor(() -> Boolean.TRUE.equals(table.getModel().getValueAt(0, 8)));
	}

	@Test
	void aLinksNotifiersFromTheMapShowWhatIsStoredAndKeepItWhenAStateIsTicked() throws Exception {
		Map map = mapWindow().getMap(); // the link menu's Notifiers... on eth0's link
		// Opens the dialog for link e1 and waits until it has its one row.
		JTable table = notifiersDialog(() -> Edge2DAttachNotificationAction.attachNotification_Link(panel, map, List.<Object>of("e1")));
		// Column 1 turns true once the stored notifier has loaded.
		waitFor(() -> Boolean.TRUE.equals(table.getModel().getValueAt(0, 1)));
		javax.swing.table.TableModel rows = table.getModel(); // columns: name, down, up, critical, alarm, ...
		assertEquals(List.of(true, true), List.of(rows.getValueAt(0, 1), rows.getValueAt(0, 2)));
		// Ticks column 4, alarm, on the event thread; the model sends the change.
		SwingUtilities.invokeAndWait(() -> rows.setValueAt(true, 0, 4));
		// The stored entry keeps down and up and adds alarm.
		NotifyInfo kept = (NotifyInfo) ((List<?>) ask(l -> conn.getAttribute("g0001", List.of("e1"), "notifylist_link", l)).getValue()).get(0);
		assertEquals(List.of(true, true, true), List.of(kept.getDown(), kept.getUp(), kept.getAlarm()));
		SwingUtilities.invokeAndWait(SwingUtilities.getWindowAncestor(table)::dispose);
	}

	@Test
	void aLinksFirstNotifiersFromTheMapShowInTheOpenListAndTheReopenedDialogAndSurviveATick() throws Exception {
		SwingUtilities.invokeAndWait(mapWindow()::showNotifiersView_Link);
		JTable list = panel.getNotifiersView_Link(); // eth1's link (e2, row 1) has no notifiers stored
		Runnable open = () -> Edge2DAttachNotificationAction.attachNotification_Link(panel, panel.getMap(), List.<Object>of("e2"));
		JTable first = notifiersDialog(open);
		// Down and Warn are ticked in that order in the dialog for e2, whose row starts empty.
		SwingUtilities.invokeAndWait(() -> { first.getModel().setValueAt(true, 0, 1); first.getModel().setValueAt(true, 0, 5); }); // Down, then Warn
		// The open list's row 1 shows down (column 4) and warn (column 8).
		waitFor(() -> list.getRowCount() == 2 && Boolean.TRUE.equals(list.getModel().getValueAt(1, 4)) && Boolean.TRUE.equals(list.getModel().getValueAt(1, 8)));
		SwingUtilities.invokeAndWait(SwingUtilities.getWindowAncestor(first)::dispose);
		JTable again = notifiersDialog(open);
		// The dialog reopened for e2 shows the stored Down and Warn.
		assertEquals(List.of(true, true), List.of(again.getModel().getValueAt(0, 1), again.getModel().getValueAt(0, 5)));
		// Ticking Up must keep the earlier two, as the stored entry below shows.
		SwingUtilities.invokeAndWait(() -> again.getModel().setValueAt(true, 0, 2)); // Up
		NotifyInfo kept = (NotifyInfo) ((List<?>) ask(l -> conn.getAttribute("g0001", List.of("e2"), "notifylist_link", l)).getValue()).get(0);
		assertEquals(List.of(true, true, true), List.of(kept.getDown(), kept.getWarning(), kept.getUp()));
		SwingUtilities.invokeAndWait(SwingUtilities.getWindowAncestor(again)::dispose);
	}

	@Test
	void aDeviceNotifierTickLeavesTheLinkNotifiersListAsTheServerHoldsIt() throws Exception {
		SwingUtilities.invokeAndWait(mapWindow()::showNotifiersView_Link);
		JTable list = panel.getNotifiersView_Link(); // eth0's link keeps down and up (columns 4, 5)
		waitFor(() -> list.getRowCount() == 2 && Boolean.TRUE.equals(list.getModel().getValueAt(0, 4)));
		JTable table = notifiersDialog(() -> com.dalteren.intermapper.action.AttachNotificationAction.attachNotification_Device(panel, panel.getMap(),
				List.<Object>of("g0001-r2"), null)); // switch-1's Notifiers...
		// Ticks Up (column 2) in switch-1's device notifier dialog.
		SwingUtilities.invokeAndWait(() -> table.getModel().setValueAt(true, 0, 2)); // Up
		for (int i = 0; i < 2; i++) { // the change's update, then the answer to what the list asks on it, are handled
			// A request whose answer comes after the earlier replies; defaultnotifylist_link is
			// asked with a null target list.
			ask(l -> conn.getAttribute("g0001", null, "defaultnotifylist_link", l));
			SwingUtilities.invokeAndWait(() -> { });
		}
		// eth0's link row still shows down and up, as stored.
		assertEquals(List.of(true, true), List.of(list.getModel().getValueAt(0, 4), list.getModel().getValueAt(0, 5)));
		SwingUtilities.invokeAndWait(SwingUtilities.getWindowAncestor(table)::dispose);
	}

	/** The table of the notifiers dialog open shows, once it has its one row. */
	private static JTable notifiersDialog(Runnable open) throws Exception {
		// Opens the dialog on the event thread, then keeps the table of the first showing
		// AttachNotificationDialog and waits until it has one row.
		SwingUtilities.invokeAndWait(open);
		List<JTable> tables = new ArrayList<>();
		waitFor(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof AttachNotificationDialog && w.isShowing() && tables.isEmpty() && table((java.awt.Container) w) != null)
					tables.add(table((java.awt.Container) w));
			return !tables.isEmpty() && tables.get(0).getRowCount() == 1;
		});
		return tables.get(0);
	}

	/**
	 * Depth-first: returns the first JTable found, searching each child's own children before its
	 * later siblings.
	 */
	private static JTable table(java.awt.Container c) {
		for (java.awt.Component child : c.getComponents()) {
			JTable t = child instanceof JTable ? (JTable) child : child instanceof java.awt.Container ? table((java.awt.Container) child) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	@Test
	void findLooksThroughAllMaps() throws Exception {
		CompletableFuture<FindResults> done = new CompletableFuture<>();
		// The constructor starts the search; the callback completes the future with the results.
		new FindResults(null, "PRINT", false, conn, done::complete);
		// Only the first hit is checked: map g0002, device g0002-r2.
		FindResults.Result hit = done.get(10, TimeUnit.SECONDS).next();
		assertEquals("g0002", hit.graphID);
		assertEquals("g0002-r2", hit.vertexID);
	}

	@Test
	void snmpWalkListsTheRowsUnderTheOid() throws Exception {
		// The table parser is registered so that the walk's reply is read as TableInfo.
		conn.setTagParser("table", TableInfoParser.getInstance(conn));
		TableInfo table = (TableInfo) ask(l -> conn.openTable("g0001", "g0001-r1", "snmpwalk", "ifTable", -1, l)).getValue();
		List<String> cells = new ArrayList<>();
		// Null rows are skipped; each row holds OID, type and value, flattened into one list.
		for (Object row : table.getData())
			if (row != null)
				cells.addAll((List<String>) row);
		// Two rows, for interfaces eth0 and eth1.
		assertEquals(List.of("1.3.6.1.2.1.2.2.1.2.1", "OCTET STRING", "eth0", "1.3.6.1.2.1.2.2.1.2.2", "OCTET STRING", "eth1"), cells);
	}

	@Test
	void subnetScanAddsTheDevicesInItsRange() throws Exception {
		// Scans a range holding the address 127.0.0.13.
		assertEquals(200, ask(l -> conn.sendEdit(new SubnetScanEdit("g0001", "", null, "127.0.0.13"), l)).getResponseCode());
		DeviceListEntry found = null;
		// The full device list is searched for a device at the scanned address.
		for (Object d : (List<?>) ask(l -> conn.changeDeviceListExtraColumns("g0001", null, l)).getValue())
			if ("127.0.0.13".equals(((DeviceListEntry) d).getAddress()))
				found = (DeviceListEntry) d;
		assertNotNull(found);
		assertEquals("ap-1", found.getName());
	}

	@Test
	void soundSetsAndTheirSoundsComeFromTheServer() throws Exception {
		SoundSet set = null;
		// Polls up to 5 seconds for the sound set named "standin".
		for (int i = 0; i < 50 && set == null; i++, Thread.sleep(100))
			set = conn.getSoundSetList().getSoundSet("standin");
		assertEquals(SoundSet.TYPE_DOWN, set.getFirstNonEmptySoundType(false));
		File file = dir.resolve("chime.au").toFile();
		// Downloads the sound into the test's temporary directory.
		assertEquals(200, ask(l -> conn.getSound("chime.au", l, file)).getResponseCode());
		// The first four bytes ".snd" are the header of the .au audio format.
		assertEquals(".snd", new String(Files.readAllBytes(file.toPath()), 0, 4, "ISO-8859-1"));
	}

	@Test
	void mibFilesAreImportedAsSuchAndProbesReload() throws Exception {
		// A minimal MIB module is accepted as a MIB.
		Path mib = Files.writeString(dir.resolve("lab.mib"), "LAB-MIB DEFINITIONS ::= BEGIN\nEND\n");
		assertEquals(200, ask(l -> conn.importFile("lab.mib", mib.toFile(), "mib", l)).getResponseCode());
		Path other = Files.writeString(dir.resolve("notes.txt"), "MapName\tName\n");
		// Plain text sent as a MIB is refused with 409.
		assertEquals(409, ask(l -> conn.importFile("notes.txt", other.toFile(), "mib", l)).getResponseCode());
		// The first item is a summary line and the second a Probe.
		List<?> probes = (List<?>) ask(conn::reloadProbes).getValue();
		assertTrue(probes.get(0).toString().startsWith("2 probes loaded."), probes.get(0).toString());
		assertEquals("SNMP/Generic", ((Probe) probes.get(1)).ID);
	}

	@Test
	void exportDataGetsTheSchema() throws Exception {
		List<?> rows = (List<?>) ask(l -> com.dalteren.intermapper.action.ExportDataAction.getSchema(conn, l)).getValue();
		// Four rows; row 1 is the devices table with a Name column.
		assertEquals(4, rows.size());
		assertEquals("devices", ((Object[]) rows.get(1))[0]);
		assertEquals("Name", ((Object[]) rows.get(1))[1]);
	}
}
