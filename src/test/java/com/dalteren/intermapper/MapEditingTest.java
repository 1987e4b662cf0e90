/*
 * Exercises map editing, the map lifecycle and icon sets against a fresh StandInServer per test,
 * started from stubs/data.xml, with a connection logged in as admin. Most requests go through
 * reply, which blocks for the first response, fails unless its code is 200 and hands back its
 * value. Effects that reach the client later as updates are polled by waitFor on the Swing event
 * thread. openForEditing opens a map, gives it an undo manager and the connection, and takes the
 * edit lock; tests then post edits through the map on the event thread as its UI would. Dialogs
 * are found and driven with helpers from ServerWindowsTest.
 */
package com.dalteren.intermapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dalteren.intermapper.action.ImportMapAction;
import com.dalteren.intermapper.action.RestoreMapAction;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.DeviceAddEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Edge2DAddEdit;
import com.dalteren.intermapper.graph.graph2d.edit.GroupDevicesEdit;
import com.dalteren.intermapper.graph.graph2d.edit.NetworkAddEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DColorEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DCopyEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DLabelEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DLayoutEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DPasteEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DShapeEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTextFontEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DTranslateEdit;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.intermapper.net.LogIMConnection;
import com.dalteren.intermapper.prefs.map.ColorsPane;
import com.dalteren.intermapper.vertexlist.DeviceList;
import com.dalteren.intermapper.vertexlist.map.MapDeviceList;
import com.dalteren.intermapper.xml.FlavorParser;
import com.dalteren.intermapper.xml.IconSetParser;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.gui.swing.GenericUndoManager;
import com.dalteren.gui.swing.IMMLPane;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Map editing, map files and icon sets through the client's own connection, map and edit classes
 * against the stand-in server: edits go out as the map posts them and come back as the updates
 * the map applies.
 */
class MapEditingTest {
	/**
	 * Instance fields, because every test starts its own server and connection, so changes made in
	 * one test never reach another.
	 */
	private StandInServer server;
	private IMConnection conn;

	@BeforeEach
	void connect() throws Exception {
		assumeTrue(!GraphicsEnvironment.isHeadless(), "maps are Swing components that need a display (xvfb-run)");
		Preferences prefs = Preferences.userRoot().node("/com/dalteren");
		prefs.putBoolean("serverdiscovery", false);
		prefs.flush();
		// Each test reloads the server from the same data file, so counts such as the three
		// vertices of g0001 hold at the start of every test.
		server = new StandInServer(0, new File("stubs/data.xml"));
		server.start(0);
		conn = login("admin", "secret");
	}

	@AfterEach
	void disconnect() throws Exception {
		if (server != null) {
			conn.disconnect("done", false);
			server.stop();
		}
	}

	/**
	 * First logs in with an empty User, which must return null. When user is null the connection
	 * stays at that first login; otherwise it logs in again as the named user.
	 */
	private IMConnection login(String user, String password) throws Exception {
		IMConnection c = new LogIMConnection("test", "127.0.0.1", server.getPort());
		assertNull(c.login(new User()));
		if (user != null) {
			assertNull(c.login(new User(user, password), false));
		}
		return c;
	}

	/** The value of the reply to the request the action sends. */
	private static Object reply(java.util.function.Consumer<KaliEventListener> request) throws Exception {
		CompletableFuture<KaliResponse> reply = new CompletableFuture<>();
		request.accept(new KaliEventListener() {
			public void handleKaliResponse(KaliResponse r) { reply.complete(r); }
			public void handleKaliUpdate(KaliUpdate u) { }
		});
		KaliResponse r = reply.get(10, TimeUnit.SECONDS);
		// The failure message carries the response value, so a refused request shows the server's
		// reason.
		assertEquals(200, r.getResponseCode(), String.valueOf(r.getValue()));
		return r.getValue();
	}

	/**
	 * Runs the condition on the event thread up to 100 times, 50 ms apart, which is about five
	 * seconds, then fails naming what it waited for.
	 */
	private static void waitFor(BooleanSupplier condition, String what) throws Exception {
		for (int i = 0; i < 100; i++) {
			boolean[] met = new boolean[1];
			SwingUtilities.invokeAndWait(() -> met[0] = condition.getAsBoolean()); // the map changes on the event thread
			if (met[0]) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Opens the map as its window does, and switches edit mode on as Edit Map does. */
	private EditableMap openForEditing(IMConnection c, String id) throws Exception {
		// The map comes back as the reply value of openMap and has no undo manager or connection
		// yet.
		EditableMap map = (EditableMap) reply(l -> c.openMap(id, l, null));
		SwingUtilities.invokeAndWait(() -> {
			// The undo manager and the connection are set on the event thread before the lock is
			// requested, so edits posted afterwards can be sent.
			map.setUndoManager(new GenericUndoManager());
			map.setServer(c);
		});
		assertTrue(map.isEditable(), "an admin's map comes editable");
		// The lock is requested on the event thread but granted through a later reply, hence the
		// wait for isEditing.
		SwingUtilities.invokeAndWait(map::acquireEditLock);
		waitFor(map::isEditing, "edit mode");
		return map;
	}

	/**
	 * Returns the first vertex whose text equals the given text exactly, or null if there is none,
	 * so a removed label reads as null.
	 */
	private static Vertex2D labelled(Map map, String text) {
		for (java.util.Iterator<Vertex2D> i = map.getVertices(); i.hasNext(); ) {
			Vertex2D v = i.next();
			if (text.equals(v.getText())) {
				return v;
			}
		}
		return null;
	}

	/**
	 * invokeAndWait keeps posting on the event thread and returns only after postEdit has run
	 * there, though the server's update may still be on its way.
	 */
	private static void post(Map map, javax.swing.undo.UndoableEdit edit) throws Exception {
		SwingUtilities.invokeAndWait(() -> map.postEdit(edit));
	}

	@Test
	void editModeIsForUsersWhoMayEditAndAddedItemsAppear() throws Exception {
		// A second connection, made through the factory as a guest without the admin login that
		// conn has.
		IMConnection guest = IMConnectionFactory.createConnection(new KaliURL("guest", "127.0.0.1", server.getPort(), false, false));
		assertNull(guest.login(new User()));
		EditableMap guestMap = (EditableMap) reply(l -> guest.openMap("g0001", l, null));
		assertFalse(guestMap.isEditable(), "the guest may not edit");
		guest.openMapStatusAll(null); // as the server list follows its maps
		assertNull(guest.login(new User("admin", "secret"), false)); // Login... with the map open
		// The open map turns editable only when an update arrives after the login, so it is
		// polled.
		waitFor(guestMap::isEditable, "the open map editable for the admin");
		guest.disconnect();

		EditableMap map = openForEditing(conn, "g0001");
		// New devices are placed at 400, 300 with Ping/Echo probe data.
		DeviceAddEdit devices = new DeviceAddEdit(map, "<probedata id=\"Ping/Echo\"></probedata>", 400, 300, false);
		devices.addDevice("127.0.0.50");
		devices.addDevice("127.0.0.11"); // on the map already: one device per address
		post(map, devices);
		post(map, new NetworkAddEdit(map, "10.9.8.0/24", 500, 300));
		waitFor(() -> labelled(map, "127.0.0.50") != null && labelled(map, "10.9.8.0/24") != null, "the new device and network");
		// Three starting vertices plus the one new device and the network make 5; the duplicate
		// address added nothing.
		assertEquals(5, map.getVertexCount());
		post(map, new Edge2DAddEdit(map, labelled(map, "127.0.0.50"), labelled(map, "10.9.8.0/24")));
		// Edges in either direction count, since only the link's existence is checked.
		waitFor(() -> labelled(map, "127.0.0.50").getEdgesEnteringCount() + labelled(map, "127.0.0.50").getEdgesLeavingCount() > 0, "the new link");
	}

	@Test
	void layoutsMoveTheItemsAndMovesReachTheOtherClients() throws Exception {
		EditableMap map = openForEditing(conn, "g0001");
		IMConnection second = login("admin", "secret");
		// The second client opens the map without the edit lock; it only receives the updates that
		// the first client's edits cause.
		EditableMap other = (EditableMap) reply(l -> second.openMap("g0001", l, null));
		SwingUtilities.invokeAndWait(() -> {
			other.setUndoManager(new GenericUndoManager());
			other.setServer(second);
		});
		Vertex2D r1 = map.getVertex2D("g0001-r1"), r2 = map.getVertex2D("g0001-r2"), r3 = map.getVertex2D("g0001-r3");
		// All three devices go into one bus layout edit, and the wait below expects them to share
		// the y coordinate 150.
		Vertex2DLayoutEdit bus = new Vertex2DLayoutEdit(map, "bus", null);
		bus.add(r1);
		bus.add(r2);
		bus.add(r3);
		post(map, bus);
		waitFor(() -> r1.getOrigin(null).y == r3.getOrigin(null).y && r3.getOrigin(null).y == 150, "the items on one line");

		// Moves r3 by 7 in x; the list is copied into an ArrayList before it is passed.
		post(map, new Vertex2DTranslateEdit(map, new java.util.ArrayList<>(List.of(r3)), 7, 0));
		// The second client learns of the move only through the server's update, so its copy of r3
		// is polled.
		waitFor(() -> other.getVertex2D("g0001-r3").getOrigin(null).x == r3.getOrigin(null).x + 7, "the move on the other client");
		assertEquals(r3.getOrigin(null).x, map.getVertex2D("g0001-r3").getOrigin(null).x, "the sender does not move twice");
	}

	@Test
	void colourFontShapeAndLabelChangesShow() throws Exception {
		EditableMap map = openForEditing(conn, "g0001");
		Vertex2D r1 = map.getVertex2D("g0001-r1");
		// Each edit collects its vertex and is closed with end before posting, and the four are
		// posted in the order color, font, shape, label.
		Vertex2DColorEdit color = new Vertex2DColorEdit(map, "critical");
		color.add(r1, r1.getForegroundString());
		color.end();
		Vertex2DTextFontEdit font = new Vertex2DTextFontEdit(map, null, "bold", "18", r1);
		font.end();
		Vertex2DShapeEdit shape = new Vertex2DShapeEdit(map, Vertex2DShape.Shape.cloud, (String) null);
		shape.add(r1, r1.getUI(), r1.getIcon());
		shape.end();
		Vertex2DLabelEdit label = new Vertex2DLabelEdit(map, "${name} at ${address}"); // as the label dialog sends <Name> at <Address>
		label.add(r1, "");
		label.end();
		for (javax.swing.undo.UndoableEdit e : List.of(color, font, shape, label)) {
			post(map, e);
		}
		waitFor(() -> "router-1 at 127.0.0.11".equals(r1.getText()), "the new label");
		assertEquals("critical", r1.getForegroundString());
		// The font edit was given the size as the string "18", which reads back as the int 18.
		assertEquals(18, r1.getFont().getSize());
		assertTrue(r1.getFont().isBold());
		assertEquals(Vertex2DShape.Shape.cloud, ((Vertex2DShape) r1.getUI()).getType());
	}

	@Test
	void groupAndUngroup() throws Exception {
		EditableMap map = openForEditing(conn, "g0001");
		SwingUtilities.invokeAndWait(() -> {
			new MapDeviceList(conn).open("g0001", conn); // as List View opens it
			MapDeviceList other = new MapDeviceList(conn);
			other.open("g0002", conn); // another map's List View, closed before the group is made:
			other.close("g0002", conn);
			other.close("g0002", conn); // a second close closes at once, not after the delay
		});
		// true builds a group edit; the same class with false ungroups.
		GroupDevicesEdit group = new GroupDevicesEdit(map, true);
		group.addDevice("g0001-r1");
		group.addDevice("g0001-r2");
		post(map, group);
		// The two members become one collection labelled Group of 2, and its members are hidden.
		waitFor(() -> labelled(map, "Group of 2") != null && !map.getVertex2D("g0001-r1").isVisible(), "the collection");
		Vertex2D collection = labelled(map, "Group of 2");
		assertTrue(collection.isCollection());
		waitFor(() -> conn.getDeviceList().findID(collection.getID()) != null, "the collection in the device list, where Ungroup finds it");

		GroupDevicesEdit ungroup = new GroupDevicesEdit(map, false);
		// Ungrouping names the collection by the ID that the server gave it.
		ungroup.addVertex(collection.getID());
		post(map, ungroup);
		waitFor(() -> labelled(map, "Group of 2") == null && map.getVertex2D("g0001-r1").isVisible(), "the members back");
	}

	@Test
	void copyCutAndPaste() throws Exception {
		EditableMap map = openForEditing(conn, "g0001");
		SwingUtilities.invokeAndWait(() -> new MapDeviceList(conn).open("g0001", conn)); // as List View opens it
		Vertex2DCopyEdit copy = new Vertex2DCopyEdit(map);
		copy.addVertex(map.getVertex2D("g0001-r1"));
		copy.addVertex(map.getVertex2D("g0001-r2"));
		// The parser is registered before the copy is sent, so its reply is parsed into a
		// Transferable.
		conn.setTagParser(FlavorParser.FLAVOR, new FlavorParser());
		// fireEdit is used instead of post because the copied items come back as the reply value.
		Transferable clip = (Transferable) reply(l -> map.fireEdit(copy, l));
		assertTrue(clip.isDataFlavorSupported(MapSelection.MapFlavor));

		// The copied data is pasted at 600, 400.
		post(map, new Vertex2DPasteEdit(map, clip.getTransferData(MapSelection.MapFlavor), 600, 400));
		// The three starting vertices plus the two pasted ones make 5.
		waitFor(() -> map.getVertexCount() == 5, "the pasted items");
		// The test expects the copy of r1 to take the next free ID, g0001-r4.
		Vertex2D pasted = map.getVertex2D("g0001-r4");
		assertEquals("router-1", pasted.getText());
		assertTrue(pasted.getEdgesEnteringCount() + pasted.getEdgesLeavingCount() > 0, "the link between the copied items comes along");
		waitFor(() -> conn.getDeviceList().findID("g0001-r4") != null, "the pasted device in the open device list");
	}

	@Test
	void mapsAreMadeSavedCopiedDisabledAndRestored() throws Exception {
		DeviceList devices = conn.getDeviceList();
		// The device list and the map list are opened before anything changes, so both receive the
		// updates that the waits below poll for.
		SwingUtilities.invokeAndWait(() -> conn.openDeviceList(devices)); // as Server > Device List opens it
		MapList maps = new MapList(conn.getHashString());
		conn.openMapList(new User("admin", "secret"), maps);
		Map created = (Map) reply(l -> conn.createMap("Lab", "/", l));
		waitFor(() -> maps.findID(created.getID()) != null, "the new map in the map list");
		assertEquals("Lab", maps.findID(created.getID()).getName());

		reply(l -> conn.saveMap("g0001", null, l));
		// Only the named save and the clone return the ID of a new map; the first save's value is
		// not used.
		String copyID = (String) reply(l -> conn.saveMap("g0001", "Core Copy", l));
		String cloneID = (String) reply(l -> conn.cloneMap("g0002", "Branch B", true, l));
		waitFor(() -> maps.findID(copyID) != null && maps.findID(cloneID) != null, "the saved and the cloned map");
		waitFor(() -> devices.findID(copyID + "-r1") != null && devices.findID(cloneID + "-r2") != null, "their devices in the device list");

		// The cloned map is disabled with killMap and re-enabled with loadMap, and both its list
		// entry and its devices must follow.
		reply(l -> conn.killMap(cloneID, l, true));
		waitFor(() -> maps.findID(cloneID) == null && devices.findID(cloneID + "-r2") == null, "the disabled map and its devices gone from the lists");
		reply(l -> conn.loadMap(cloneID, l));
		waitFor(() -> maps.findID(cloneID) != null && devices.findID(cloneID + "-r2") != null, "the enabled map and its devices back");

		EditableMap map = openForEditing(conn, "g0001");
		// The network is labelled extra so that the later restore of the backup can be recognised
		// by it.
		post(map, new NetworkAddEdit(map, "extra", 10, 10));
		DeviceAddEdit added = new DeviceAddEdit(map, "<probedata id=\"Ping/Echo\"></probedata>", 400, 300, false);
		added.addDevice("127.0.0.74");
		post(map, added);
		SwingUtilities.invokeAndWait(() -> map.changePollInterval(300)); // as the map's Poll Interval sets it
		// The three starting vertices plus the network and the device make 5.
		waitFor(() -> map.getVertexCount() == 5, "the added network and device");
		String device = labelled(map, "127.0.0.74").getID().toString();
		waitFor(() -> devices.findID(device) != null, "the added device in the device list");
		Vertex2DLabelEdit label = new Vertex2DLabelEdit(map, "B2 ${name}"); // a device that the save kept, relabelled
		label.add(map.getVertex2D("g0001-r1"), "");
		label.end();
		post(map, label);
		waitFor(() -> "B2 router-1".equals(devices.findID("g0001-r1").getName()), "the new label in the device list");
		// The backup is named before, and the map's snapshots attribute is expected to list it
		// after a comma.
		reply(l -> conn.backupMap("g0001", "before", l));
		assertTrue(reply(l -> conn.getAttribute("g0001", null, "snapshots", l)).toString().contains(",before"));
		// A restore with no name and the argument auto returns to the saved map: 3 vertices, the
		// added device gone from the list and router-1 named as saved.
		reply(l -> conn.restoreMap("g0001", null, "auto", l));
		waitFor(() -> map.getVertexCount() == 3 && devices.findID(device) == null && "router-1".equals(devices.findID("g0001-r1").getName()),
				"the map as saved, without the added device and with the saved name in the device list");
		// The map is opened again so the poll interval is read from the server; it is expected as
		// 30 there, not the 300 set before.
		assertEquals(30, ((Map) reply(l -> conn.openMap("g0001", l, null))).getPollInterval(), "the poll interval as saved, as the map window reloads it");
		// Restoring the named backup brings back the network extra, the added device and the poll
		// interval of 300.
		reply(l -> conn.restoreMap("g0001", "before", null, l));
		waitFor(() -> labelled(map, "extra") != null && devices.findID(device) != null, "the map as backed up, its device listed again");
		assertEquals(300, ((Map) reply(l -> conn.openMap("g0001", l, null))).getPollInterval(), "the poll interval as backed up");
	}

	/** Restore Map... puts back the backup of the row chosen, though an earlier backup had the same name. */
	@Test
	void restoreMapPutsBackTheBackupChosen() throws Exception {
		EditableMap map = openForEditing(conn, "g0001");
		// The two backups share one name and differ only in poll interval, 900 and then 120, so
		// the restored interval shows which one was restored.
		SwingUtilities.invokeAndWait(() -> map.changePollInterval(900));
		reply(l -> conn.backupMap("g0001", "Nightly", l));
		// More than a second passes between the backups, so their times in seconds differ and
		// later falls between them.
		Thread.sleep(1100);
		long later = System.currentTimeMillis() / 1000; // the second backup's time and after
		SwingUtilities.invokeAndWait(() -> map.changePollInterval(120));
		reply(l -> conn.backupMap("g0001", "Nightly", l));
		RestoreMapAction.restoreMap(null, "g0001", conn, null); // as File > Restore Map... does
		JDialog d = (JDialog) ServerWindowsTest.waitFor(() -> ServerWindowsTest.window(w -> w instanceof JDialog && "Restore from Backup".equals(((JDialog) w).getTitle())));
		JTable rows = (JTable) ServerWindowsTest.find(d, c -> c instanceof JTable);
		// Rows are compared by the date column and columns are mapped to view indexes, so sorting
		// or moving columns does not change the row picked.
		long chosen = ServerWindowsTest.onEdt(() -> { // the oldest Nightly row listed, restored
			int oldest = -1, tag = rows.convertColumnIndexToView(0), date = rows.convertColumnIndexToView(1);
			for (int r = 0; r < rows.getRowCount(); r++) {
				if ("Nightly".equals(rows.getValueAt(r, tag)) && (oldest < 0 || (Long) rows.getValueAt(r, date) < (Long) rows.getValueAt(oldest, date))) {
					oldest = r;
				}
			}
			long time = (Long) rows.getValueAt(oldest, date);
			rows.setRowSelectionInterval(oldest, oldest);
			d.getRootPane().getDefaultButton().doClick();
			return time;
		});
		// If the chosen row is older than later it is the first backup and the interval must be
		// 900; otherwise it must be 120.
		assertEquals(chosen < later ? 900 : 120, ((Map) reply(l -> conn.openMap("g0001", l, null))).getPollInterval(), "the chosen backup's poll interval");
	}

	@Test
	void revertGoesBackToTheMapAsEditingBeganNotAsLastSaved() throws Exception {
		// The map is saved first, then another admin adds kept before this client starts editing,
		// so a revert can be told apart from a restore of the saved map.
		reply(l -> conn.saveMap("g0001", null, l));
		EditableMap other = openForEditing(login("admin", "secret"), "g0001");
		post(other, new NetworkAddEdit(other, "kept", 10, 10));
		waitFor(() -> labelled(other, "kept") != null, "the other admin's network");
		EditableMap map = openForEditing(conn, "g0001");
		post(map, new NetworkAddEdit(map, "undone", 20, 20));
		waitFor(() -> labelled(map, "undone") != null, "the added network");
		reply(l -> conn.restoreMap("g0001", null, "auto", l)); // as Revert sends it
		waitFor(() -> labelled(map, "undone") == null && labelled(map, "kept") != null, "the map as editing began");
		// A second restore with the same arguments is expected to bring back undone, the state
		// before the first revert.
		reply(l -> conn.restoreMap("g0001", null, "auto", l)); // Revert again: back to the state before the revert
		waitFor(() -> labelled(map, "undone") != null, "the map as before the revert");
	}

	/** A map imported into the server list that follows every map's status shows its devices there. */
	@Test
	void anImportedMapFileBecomesAMapInItsFolder(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("Imported.xml");
		// A minimal map file with one device, so the server list should show a device count of 1.
		Files.writeString(file, "<graph id=\"g0009\" title=\"Imported\"><vertex id=\"g0009-r1\" kind=\"device\"><rect x=\"5\" y=\"6\"/>"
				+ "<label>probe-1</label></vertex></graph>");
		MapList maps = followedMapList();
		String id = (String) reply(l -> {
			try {
				conn.importMap("Imported", file.toFile(), l, true);
			} catch (java.io.IOException ex) {
				throw new java.io.UncheckedIOException(ex);
			}
		});
		waitFor(() -> maps.findID(id) != null && maps.findID(id).getDeviceCount() == 1, "the imported map's device in the server list");
		// Moving the map changes only the path of its list entry, which the wait below polls.
		reply(l -> conn.moveMap(id, "/Lab", l));
		waitFor(() -> "/Lab".equals(maps.findID(id).getPath()), "the imported map in its folder");
		assertNotNull(labelled((Map) reply(l -> conn.openMap(id, l, null)), "probe-1").getBackground(), "the file has no status: the device's colour, to draw it in");
	}

	/** A map enabled in the server list that follows every map's status shows its devices there at once. */
	@Test
	void anEnabledMapShowsItsDevicesInTheServerList() throws Exception {
		MapList maps = followedMapList();
		// Disables g0002 with false as the last argument; after it is enabled again both of its
		// devices must be counted.
		reply(l -> conn.killMap("g0002", l, false));
		waitFor(() -> maps.findID("g0002") == null, "the disabled map gone");
		reply(l -> conn.loadMap("g0002", l));
		waitFor(() -> maps.findID("g0002") != null && maps.findID("g0002").getDeviceCount() == 2, "the enabled map's devices in the server list");
	}

	/** The admin's map list, each row following its map's status, as the server list's MapNodes do. */
	private MapList followedMapList() {
		// The listener is added before openMapList, so the entries of the initial fill are
		// subscribed too, and openMapStatusAll then starts the status updates they follow.
		MapList maps = new MapList(conn.getHashString());
		maps.addListDataListener(new javax.swing.event.ListDataListener() { // each row follows its map's status while listed, as its MapNode does
			public void intervalAdded(javax.swing.event.ListDataEvent e) {
				for (Object entry : ((com.dalteren.gui.swing.DetailedListEvent<?>) e).getEntries()) {
					// Each added entry subscribes to its own map's status updates by ID and is
					// dropped again when removed.
					conn.addKaliUpdateListener(((MapListEntry) entry).getID(), null, (MapListEntry) entry, MapList.STATUS_UPDATES);
				}
			}
			public void intervalRemoved(javax.swing.event.ListDataEvent e) {
				for (Object entry : ((com.dalteren.gui.swing.DetailedListEvent<?>) e).getEntries()) {
					conn.removeKaliUpdateListener(((MapListEntry) entry).getID(), null, (MapListEntry) entry, MapList.STATUS_UPDATES);
				}
			}
			public void contentsChanged(javax.swing.event.ListDataEvent e) { }
		});
		conn.openMapList(new User("admin", "secret"), maps);
		conn.openMapStatusAll(null);
		return maps;
	}

	/** Import Map... of a file whose map name is taken says why it cannot import it. */
	@Test
	void importingAMapUnderATakenNameSaysWhy(@TempDir Path dir) throws Exception {
		// Both the file name and the graph title match the existing map Core Network.
		File file = Files.writeString(dir.resolve("Core Network.xml"), "<graph title=\"Core Network\"/>").toFile();
		ImportMapAction.importMap("Core Network", file, conn, false); // the file chosen, as Import Map... imports it
		// Waits for any window that holds a pane with the server's reason for the refusal.
		Window error = ServerWindowsTest.waitFor(() -> ServerWindowsTest.window(w -> ServerWindowsTest.find(w, c -> c instanceof IMMLPane
				&& ((IMMLPane) c).getText().contains("A map named Core Network already exists.")) != null));
		assertNotNull(error, "Unable to import map., with the reason");
		SwingUtilities.invokeAndWait(error::dispose);
	}

	/** The map's own colors chosen in Map Settings, but the server fails to switch to them: the user is told. */
	@Test
	void aFailedSwitchToTheMapsOwnColorsIsReported() throws Exception {
		// Answers the mapspecificcolors attribute at once with an UNIMPLEMENTED response and
		// passes every other attribute to the real connection.
		IMConnection failing = new LogIMConnection("test", "127.0.0.1", server.getPort()) {
			@Override
			public synchronized void setAttribute(Graph2D graph, Object objName, String attr, String value, KaliEventListener l) {
				if ("mapspecificcolors".equals(attr)) {
					l.handleKaliResponse(new KaliResponse(0, KaliResponse.UNIMPLEMENTED, "Internal error.")); // the server's answer
				} else {
					super.setAttribute(graph, objName, attr, value, l);
				}
			}
		};
		// The same two-step login that login performs, done here because the subclass is built
		// directly.
		assertNull(failing.login(new User()));
		assertNull(failing.login(new User("admin", "secret"), false));
		try {
			EditableMap map = openForEditing(failing, "g0001");
			ColorsPane pane = ServerWindowsTest.onEdt(() -> new ColorsPane(map));
			// The pane's first checkbox is the one that switches to the map's own colors.
			JCheckBox useDefaults = (JCheckBox) ServerWindowsTest.find(pane, c -> c instanceof JCheckBox);
			waitFor(useDefaults::isEnabled, "the map's colors setting");
			SwingUtilities.invokeAndWait(() -> {
				// The click and applyChanges run in one event-thread task, so the change is
				// applied right after the toggle.
				useDefaults.doClick();
				pane.applyChanges(); // as the settings window's OK does
			});
			Window error = ServerWindowsTest.waitFor(() -> ServerWindowsTest.window(w -> ServerWindowsTest.find(w, c -> c instanceof IMMLPane
					&& ((IMMLPane) c).getText().contains("Unable to change colors for Core Network.")) != null));
			assertNotNull(error, "Unable to change colors, with the server's reason");
			SwingUtilities.invokeAndWait(error::dispose);
		} finally {
			// The failing connection is closed even when an assertion above fails.
			failing.disconnect("done", false);
		}
	}

	@Test
	void mapFilesListTheMapsAndTheirActionsChangeThem() throws Exception {
		FileList files = new FileList();
		conn.openFileList(files);
		// The data file defines two maps, so the file list fills to two entries.
		waitFor(() -> files.getSize() == 2, "the map files");
		reply(l -> conn.renameMap("g0002", "Branch North", l));
		reply(l -> conn.killMap("g0001", l, false));
		// The rename and the disable reach the file list as updates and are polled together.
		waitFor(() -> "Branch North".equals(files.findID("g0002").getName()) && !files.findID("g0001").isRunning(), "the renamed and disabled files");
		reply(l -> conn.deleteMap("g0002", l));
		waitFor(() -> files.findID("g0002") == null, "the removed file");
		// The property reads null while no empty folder exists; after it is set, the same string,
		// newline included, reads back.
		assertNull(reply(l -> conn.getProperty("emptyfolders", l, false)), "no empty folders yet, but folders are supported");
		reply(l -> conn.setProperty("emptyfolders", "/Lab\n", l));
		assertEquals("/Lab\n", reply(l -> conn.getProperty("emptyfolders", l, false)));
	}

	@Test
	void iconSetsOfferTheirIcons() throws Exception {
		// The property lists the set names, each followed by a comma.
		assertEquals("Stand-in Icons,Backgrounds,", reply(l -> conn.getProperty("iconsets", l, false)));
		// The parser is registered before getIconSet, so the reply is parsed into an IconSet whose
		// icons then arrive and are counted.
		conn.setTagParser(IconSetParser.TAG, IconSetParser.getParser(conn, conn.getMediaManager()));
		IconSet set = (IconSet) reply(l -> conn.getIconSet("Stand-in Icons", l));
		waitFor(() -> set.getSize() == 3, "the set's icons");
		// Creating a set under a name that already exists still returns 200 and gives back that
		// name.
		assertEquals("Stand-in Icons", reply(l -> conn.createIconSet("Stand-in Icons", l)));
		assertNotNull(reply(l -> conn.refreshIconSets(l)));
	}
}
