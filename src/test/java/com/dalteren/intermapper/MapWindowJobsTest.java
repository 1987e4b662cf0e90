/*
 * Runs the map window's jobs end to end against a StandInServer loaded from stubs/data.xml. The
 * server is started once, and one shared IMConnection logs in and opens map g0001. The tests then
 * drive the client's dialogs, parsers, edits, exports and imports, waiting either on
 * CompletableFuture replies or by polling every 100 ms up to a 20-second deadline. The server,
 * connection and map are shared by all tests, so a test must not rely on what another has or has
 * not imported. Two tests start their own server and connection and close both in finally blocks.
 */
package com.dalteren.intermapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.ListTableModel;
import com.dalteren.intermapper.action.AckMsgDialog;
import com.dalteren.intermapper.action.ExportMapAction;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Edge2DShowEdit;
import com.dalteren.intermapper.net.FindResults;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.intermapper.vertexlist.AlertableListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.xml.InterfaceListParser;
import com.dalteren.intermapper.xml.PopupInfo;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * The map window's jobs through the client's own connection, parsers and actions against the
 * stand-in server: the 3D colours of a flashing device, the acknowledge dialog, a device's
 * interface list and the Link Notifiers view after it, hiding a link, the map and data exports and imports, the server-wide find and
 * a status window left open.
 */
class MapWindowJobsTest {
	/**
	 * Started on port 0, and every connection reads the real port back through getPort.
	 */
	private static StandInServer server;
	private static IMConnection conn;
	/**
	 * The map that the openMap reply carried; once setServer is called it follows the server's
	 * updates, which several tests poll for.
	 */
	private static Map map;

	/**
	 * A fresh directory for each test, holding the import and export files and the edited
	 * data.xml.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void connect() throws Exception {
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		// Server discovery and the version check are turned off before any client code reads these
		// preferences, and flush writes the change out at once.
		Preferences prefs = Preferences.userRoot().node("/com/dalteren");
		prefs.putBoolean("serverdiscovery", false);
		prefs.putBoolean("version_check_enabled", false);
		prefs.flush();
		server = new StandInServer(0, new File("stubs/data.xml"));
		server.start(0);
		// as the server window does, so the map's status windows find the connection
		conn = IMConnectionFactory.createConnection(new KaliURL("standin", "127.0.0.1", server.getPort(), false, false));
		// A null result from login is taken as a successful login.
		assertEquals(null, conn.login(new User("admin", "secret"), false));
		// openMap answers through the listener, the response's value is the Map, and get gives up
		// after 20 s instead of hanging.
		CompletableFuture<KaliResponse> opened = new CompletableFuture<>();
		conn.openMap("g0001", listener(opened), null);
		map = (Map) opened.get(20, TimeUnit.SECONDS).getValue();
		map.setServer(conn); // as the map window does: the map takes the server's updates
	}

	@AfterAll
	static void disconnect() throws Exception {
		// If the headless assumption skipped connect, server and conn are still null and nothing
		// is closed.
		if (server != null) {
			conn.disconnect();
			server.stop();
		}
	}

	/**
	 * Completes the future with the first response, since complete ignores later ones, and drops
	 * every update.
	 */
	private static KaliEventListener listener(CompletableFuture<KaliResponse> reply) {
		return new KaliEventListener() {
			@Override
			public void handleKaliResponse(KaliResponse evt) {
				reply.complete(evt);
			}

			@Override
			public void handleKaliUpdate(KaliUpdate evt) {
			}
		};
	}

	@Test
	void aFlashingDownDeviceIsPaintedInThe3DStyle() throws Exception {
		Device down = (Device) map.getVertex2D("g0001-r2");
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
		// Painting runs on the event thread, and two toggles cover both flash phases, each of
		// which must leave a background colour.
		EventQueue.invokeAndWait(() -> {
			for (int i = 0; i < 2; i++) {
				Vertex2D.toggleFlash();
				assertNotNull(down.getBackground());
				down.paint(image.createGraphics());
			}
		});
	}

	/**
	 * Builds a one-entry alertable list for the vertex and opens the dialog on the event thread.
	 * The dialog shows only after the server answers, so the loop polls for up to 20 s, and the
	 * assertion fails if it never appeared.
	 */
	private static AckMsgDialog ackDialog(String vertex, String imid, String name) throws Exception {
		DeviceListEntry entry = new DeviceListEntry(vertex, imid, name, null);
		entry.setVertexID(vertex);
		// A one-slot array lets the lambda hand the dialog back to this thread.
		AckMsgDialog[] dialog = new AckMsgDialog[1];
		EventQueue.invokeLater(() -> dialog[0] = new AckMsgDialog(null, null, conn, List.<AlertableListEntry>of(entry)));
		long end = System.currentTimeMillis() + 20000;
		while ((dialog[0] == null || !dialog[0].isShowing()) && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertTrue(dialog[0].isShowing(), "shown once the server has answered for the alarm points");
		return dialog[0];
	}

	/** A tab-separated file sent as Import Data sends it. */
	private void importData(String rows) throws Exception {
		// The header names the columns that each row of rows must fill, tab-separated and ending
		// in a newline.
		File file = dir.resolve("import.tab").toFile();
		Files.writeString(file.toPath(), "MapName\tName\tAddress\tStatus\n" + rows);
		CompletableFuture<KaliResponse> reply = new CompletableFuture<>();
		// A 200 response code is taken as the import being accepted.
		conn.importFile("import.tab", file, "direct", listener(reply));
		assertEquals(200, reply.get(20, TimeUnit.SECONDS).getResponseCode());
	}

	@Test
	void theAcknowledgeDialogShowsAndPutsTheDeviceInMaintenance() throws Exception {
		AckMsgDialog dialog = ackDialog("g0001-r2", "2002", "switch-1");
		// Fills the first text area, then clicks Maintenance and OK, all on the event thread.
		EventQueue.invokeAndWait(() -> {
			find(dialog, JTextArea.class, null).setText("swapping the switch");
			find(dialog, AbstractButton.class, "Maintenance").doClick();
			find(dialog, AbstractButton.class, "OK").doClick();
		});
		assertFalse(dialog.isShowing());
		// Checked at once, with no wait for a server update.
		assertTrue(((Device) map.getVertex2D("g0001-r2")).inMaintenanceMode());
	}

	@Test
	void aDeviceAcknowledgedCanBeAcknowledgedAgainAfterItsStatusChanged() throws Exception {
		// Acknowledges g0002-r1 once, then the import marks it down through the same connection
		// before a second dialog opens for it.
		AckMsgDialog first = ackDialog("g0002-r1", "2101", "branch-gw");
		EventQueue.invokeAndWait(() -> find(first, AbstractButton.class, "OK").doClick());
		importData("g0002\tbranch-gw\t127.0.0.21\tdown\n"); // after the acknowledgement on the same connection
		AckMsgDialog again = ackDialog("g0002-r1", "2101", "branch-gw");
		// An enabled OK in the new dialog is what shows the device counts as unacknowledged again.
		assertTrue(find(again, AbstractButton.class, "OK").isEnabled(), "the new problem is not acknowledged yet");
		EventQueue.invokeAndWait(again::dispose);
	}

	@Test
	void aStatusWindowLeftOpenFollowsTheDevicesStatus() throws Exception {
		BlockingQueue<String> shown = new LinkedBlockingQueue<>();
		// Queues every text the window is given, so the test can wait for each status in turn.
		PopupInfoListener window = new PopupInfoListener() {
			@Override
			public void updatePopupInfo(PopupInfo info) {
				shown.add(new String(info.getText()));
			}

			@Override
			public void closePopupInfo() {
			}
		};
		// The factory instance is chosen by the connection's hash string and the map id, and
		// closing uses the same pair.
		StatusPaneFactory.getInstance(conn.getHashString(), "g0001").openPopupInfo("g0001-r1", window);
		// poll returns null after 20 s, so a missing update fails with a NullPointerException
		// instead of a hang.
		assertTrue(shown.poll(20, TimeUnit.SECONDS).contains("UP"));
		importData("g0001\trouter-1\t127.0.0.11\tdown\n");
		assertTrue(shown.poll(20, TimeUnit.SECONDS).contains("DOWN"));
		// Imports router-1 as up again, undoing the down import above.
		importData("g0001\trouter-1\t127.0.0.11\tup\n");
		assertTrue(shown.poll(20, TimeUnit.SECONDS).contains("UP"));
		StatusPaneFactory.getInstance(conn.getHashString(), "g0001").closePopupInfo("g0001-r1", window);
	}

	@Test
	void importedDataShowsInTheOpenMap() throws Exception {
		// switch-2 is new to g0001 and is expected to show up as vertex g0001-r4 through the map's
		// updates.
		importData("g0001\tswitch-2\t127.0.0.13\tup\n");
		long end = System.currentTimeMillis() + 20000;
		while (map.getVertex2D("g0001-r4") == null && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertNotNull(map.getVertex2D("g0001-r4"));
	}

	/** The interfaces of a device (the interface window's), or of the map (null: the Link Notifiers view's). */
	private static List<?> interfaces(String device, byte mode) throws Exception {
		// as the interface window does before it asks
		InterfaceListParser parser = new InterfaceListParser("g0001");
		// Both tags are registered with the parser before the request goes out, as the interface
		// window does. The mode byte picks the view as the calls below use it: 1 for the map's
		// links, 2 for a device's list, 4 for its Statistics tab.
		conn.setTagParser("interfacelist", parser);
		conn.setTagParser("interface", parser);
		CompletableFuture<KaliResponse> reply = new CompletableFuture<>();
		// Looks up the list object for this map and device, then asks it to open with the given
		// mode.
		Interface.InterfaceList.getInfListOfDevice("g0001", device).openInterfaceList(conn, device, listener(reply), mode);
		return (List<?>) reply.get(20, TimeUnit.SECONDS).getValue();
	}

	@Test
	void aDeviceInterfaceListHoldsItsNumberedInterfaces() throws Exception {
		// Mode 2 on router-1 must give exactly two interfaces, each passing the qualifier that
		// leaves unnumbered links out.
		List<?> interfaces = interfaces("g0001-r1", (byte) 2);
		assertEquals(2, interfaces.size());
		for (Object i : interfaces)
			assertTrue(new InterfaceListPane.InterfaceTableModel.ExcludeUnnumberedLinksQualifier().isQualified((Interface) i), i + " is listed");
	}

	/** Logs in to a second stand-in, opens its Core Network map and router-1's interface window. */
	private static InterfaceListWindow routerInterfaceWindow(IMConnection conn) throws Exception {
		// Logs in on the connection it is given, so the frame and the window belong to that second
		// server.
		assertEquals(null, conn.login(new User("admin", "secret"), false));
		CIMDocPanel[] panel = new CIMDocPanel[1];
		// The frame is built on the event thread, and its content pane is the panel whose getMap
		// stays null until the map arrives, which the loop waits for.
		EventQueue.invokeAndWait(() -> panel[0] = (CIMDocPanel) new CIMDocFrame(conn, "Core Network", "g0001", false).getContentPane());
		long end = System.currentTimeMillis() + 20000;
		while (panel[0].getMap() == null && System.currentTimeMillis() < end)
			Thread.sleep(100);
		InterfaceListWindow[] window = new InterfaceListWindow[1];
		EventQueue.invokeAndWait(() -> window[0] = new InterfaceListWindow(panel[0], panel[0], "router-1", "g0001-r1"));
		return window[0];
	}

	@Test
	void theInterfaceWindowOpensWithoutTheIgnoreColumnsForAServerBefore6() throws Exception {
		Path data = dir.resolve("data.xml");
		// Copies the data file with only the server's version property changed, from 6.5 to 5.5.
		Files.writeString(data, Files.readString(Path.of("stubs/data.xml")).replace("<property name=\"version\">6.5<", "<property name=\"version\">5.5<"));
		StandInServer older = new StandInServer(0, data.toFile());
		older.start(0);
		IMConnection old = IMConnectionFactory.createConnection(new KaliURL("older", "127.0.0.1", older.getPort(), false, false));
		try {
			InterfaceListWindow[] window = {routerInterfaceWindow(old)};
			// The column count the window is expected to have once the six ignore columns are
			// dropped.
			assertEquals(10, window[0].interfaceTable.getColumnCount(), "the six per-interface ignore columns are left out");
			EventQueue.invokeAndWait(window[0]::dispose);
		} finally {
			old.disconnect();
			older.stop();
		}
	}

	@Test
	void theSortedInterfaceWindowDimsTheIgnoredInterfaceAndTakesAnotherListWhole() throws Exception {
		StandInServer second = new StandInServer(0, new File("stubs/data.xml"));
		second.start(0);
		IMConnection other = IMConnectionFactory.createConnection(new KaliURL("second", "127.0.0.1", second.getPort(), false, false));
		try {
			InterfaceListWindow[] window = {routerInterfaceWindow(other)};
			// One deadline serves every wait in this test.
			long end = System.currentTimeMillis() + 20000;
			GenericTableList table = window[0].interfaceTable;
			ListTableModel<?> model = (ListTableModel<?>) table.getModel();
			// The model fills after the window opens, so this waits until both interfaces are in
			// it.
			while (model.getRowCount() < 2 && System.currentTimeMillis() < end)
				Thread.sleep(100);
			// rows[0] starts at the two rows already present and applies each event's range; for
			// example, an INSERT over rows 0 to 1 adds 2 and a DELETE of one row subtracts 1.
			// rows[1] counts INSERT events, showing that the second list arrived.
			int[] rows = {2, 0}; // the rows as the table learns them from the model's events, and the inserts
			model.addTableModelListener(e -> {
				rows[0] += (e.getType() == TableModelEvent.INSERT ? 1 : e.getType() == TableModelEvent.DELETE ? -1 : 0) * (e.getLastRow() - e.getFirstRow() + 1);
				rows[1] += e.getType() == TableModelEvent.INSERT ? 1 : 0;
			});
			EventQueue.invokeAndWait(() -> {
				// Sorting column 2 descending puts eth1 in view row 0 while it stays at model
				// index 1. The renderer is then asked by view row, so view row 0 must be dimmed
				// and view row 1 must not.
				table.getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(2, SortOrder.DESCENDING))); // Name: eth1 first
				((Interface) model.getValueAt(1)).setIgnoreAll(); // eth1
				TableCellRenderer renderer = table.getDefaultRenderer(String.class);
				assertEquals(Interface.IGNORED_INTERFACE_COLOR, renderer.getTableCellRendererComponent(table, "eth1", false, false, 0, 2).getForeground());
				assertNotEquals(Interface.IGNORED_INTERFACE_COLOR, renderer.getTableCellRendererComponent(table, "eth0", false, false, 1, 2).getForeground());
			});
			// the list asked again, as after the map window reopens its map
			other.openInterfaceList("g0001", List.of("g0001-r1"), (KaliEventListener) (Object) window[0].interfaceList);
			// Waits for at least one insert from the list sent again.
			while (rows[1] == 0 && System.currentTimeMillis() < end)
				Thread.sleep(100);
			// Runs on the event thread so queued model events are delivered first. The row count
			// built from the events must then match the model's, showing the whole new list was
			// announced.
			EventQueue.invokeAndWait(() -> assertEquals(model.getRowCount(), rows[0]));
			// Column 0 must still be true for both rows, so setting ignore on eth1 did not hide
			// it.
			assertEquals(List.of(true, true), List.of(model.getValueAt(0, 0), model.getValueAt(1, 0)), "both still shown");
			EventQueue.invokeAndWait(window[0]::dispose);
		} finally {
			other.disconnect();
			second.stop();
		}
	}

	@Test
	void theLinkNotifiersViewNamesTheLinksEndsAfterAnInterfaceList() throws Exception {
		// Asks for the map's links, then for router-1's interface list. The links fetched first
		// must still name their ends by device name, with the other end of the second link shown
		// as lab net.
		List<?> links = interfaces(null, (byte) 1);
		interfaces("g0001-r1", (byte) 4); // Monitor > Interface List, on its Statistics tab
		Set<String> ends = new HashSet<>();
		for (Object i : links)
			ends.add(((Interface) i).getStartVertex() + " / " + ((Interface) i).getEndVertex());
		assertEquals(Set.of("router-1 / switch-1", "router-1 / lab net"), ends);
	}

	@Test
	void hidingAnInterfaceHidesItsLinkOnTheMap() throws Exception {
		// false builds a hide edit, and link g0001-L1 is expected to be edge e1 on the map while
		// e2 stays visible.
		Edge2DShowEdit hide = new Edge2DShowEdit(map, false);
		hide.addLink("g0001-L1");
		conn.sendEdit(hide, null);
		long end = System.currentTimeMillis() + 20000;
		// Only the edit is sent, and the map learns the change from the server's update, hence the
		// wait.
		while (map.getEdge2D("e1").isVisible() && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertFalse(map.getEdge2D("e1").isVisible(), "the server names the interface's link to the sender too");
		assertTrue(map.getEdge2D("e2").isVisible());
		Edge2DShowEdit show = new Edge2DShowEdit(map, true);
		show.addLink("g0001-L1");
		conn.sendEdit(show, null);
		// Reuses the first deadline, so both waits share the same 20 s.
		while (!map.getEdge2D("e1").isVisible() && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertTrue(map.getEdge2D("e1").isVisible());
	}

	@Test
	void exportMapWritesTheChosenFile() throws Exception {
		File chosen = dir.resolve("core.map").toFile();
		// exportMap returns before the file is written, so the test waits for the file to exist.
		ExportMapAction.exportMap(chosen, "g0001", conn);
		long end = System.currentTimeMillis() + 20000;
		while (!chosen.exists() && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertTrue(Files.readString(chosen.toPath()).startsWith("<graph id=\"g0001\""));
	}

	@Test
	void exportDataWritesTheAskedFieldsOfTheAskedMap() throws Exception {
		File chosen = dir.resolve("branch.tab").toFile();
		CompletableFuture<KaliResponse> reply = new CompletableFuture<>();
		// the query as the Export Data dialog builds it for one map
		conn.export("branch.tab", "direct", null, null, "#export format=tab table=devices fields=Name,Address, match=MapId\ng0002",
				listener(reply), "branch.tab", chosen, null);
		// The reply arrives before the file is read, so the contents are checked without further
		// waiting.
		assertEquals(200, reply.get(20, TimeUnit.SECONDS).getResponseCode());
		// Only the two g0002 devices are written, under a header naming the asked fields in the
		// order asked.
		assertEquals("Name\tAddress\nbranch-gw\t127.0.0.21\nprinter\t127.0.0.22\n", Files.readString(chosen.toPath()));
	}

	@Test
	void findDevicesOnServerFindsTheDeviceInAnotherMap() throws Exception {
		CompletableFuture<FindResults> done = new CompletableFuture<>();
		// The constructor starts the server-wide search and passes the finished results to the
		// callback, which completes the future.
		new FindResults(null, "printer", false, conn, done::complete);
		FindResults results = done.get(20, TimeUnit.SECONDS);
		// The first result must be printer in g0002, a map other than the open g0001.
		FindResults.Result result = results.next();
		assertEquals("g0002", result.graphID);
		assertEquals("g0002-r2", result.vertexID);
	}

	/**
	 * Depth-first search for the first component of the given type. When text is given it also
	 * requires a button whose text equals or starts with it, so text must only be passed with a
	 * button type.
	 */
	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())
					|| ((AbstractButton) child).getText().startsWith(text)))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null)
					return found;
			}
		}
		// Returns null when nothing matches, and the caller then fails on its next call.
		return null;
	}
}
