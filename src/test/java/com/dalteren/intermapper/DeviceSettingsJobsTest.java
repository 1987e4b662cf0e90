/*
 * Runs device-level scenarios against a local StandInServer started once for the whole class from
 * stubs/data.xml, and all tests share one admin connection. Each request goes out through that
 * connection. ask wraps the request in a listener that completes a future on the first response,
 * so a test can block for the reply and check its code, which is expected to be 200. Effects that
 * reach the client later as updates, such as a drawn vertex, a changed device list entry or filled
 * thresholds, are polled with within. connect must succeed before any test runs, and disconnect
 * tears down only when a server was created.
 */
package com.dalteren.intermapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dalteren.intermapper.action.BuiltinDefaultAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.AutoDiscoverEdit;
import com.dalteren.intermapper.graph.graph2d.layout.CompoundOrganicLayout;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.LogIMConnection;
import com.dalteren.intermapper.prefs.map.DeviceThresholdPane;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** A device's settings and discovery through the client's own connection, map window and parsers, against the stand-in. */
class DeviceSettingsJobsTest {
	private static StandInServer server;
	private static IMConnection conn;

	@BeforeAll
	static void connect() throws Exception {
		// On a headless machine this aborts setup before the server exists, so server stays null
		// and disconnect skips its teardown.
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		// Server discovery and the version check are switched off, and flush persists them, before
		// any window that could read these preferences is built.
		Preferences prefs = Preferences.userRoot().node("/com/dalteren");
		prefs.putBoolean("serverdiscovery", false);
		prefs.putBoolean("version_check_enabled", false);
		prefs.flush();
		server = new StandInServer(0, new File("stubs/data.xml"));
		server.start(0);
		// getPort supplies the port the started server listens on, so the connection does not
		// depend on the number passed to the constructor.
		conn = new LogIMConnection("127.0.0.1", "127.0.0.1", server.getPort());
		// Setup requires login to return null; any other result fails every test before it runs.
		assertEquals(null, conn.login(new User("admin", "secret"), false));
	}

	@AfterAll
	static void disconnect() throws Exception {
		// Guards the case where the headless assumption ended connect early and neither server nor
		// conn was set.
		if (server != null) {
			conn.disconnect();
			server.stop();
		}
	}

	/**
	 * Only the first response completes the future, and later ones are ignored by complete.
	 * Updates are dropped, so get fails with a TimeoutException if no response arrives within ten
	 * seconds.
	 */
	private static KaliResponse ask(java.util.function.Consumer<KaliEventListener> request) throws Exception {
		CompletableFuture<KaliResponse> reply = new CompletableFuture<>();
		request.accept(new KaliEventListener() {
			public void handleKaliResponse(KaliResponse evt) { reply.complete(evt); }
			public void handleKaliUpdate(KaliUpdate evt) { }
		});
		return reply.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Checks the condition up to 100 times, and the loop's update clause sleeps 100 ms after each
	 * failed check, so it waits about ten seconds. The result is one last evaluation, so a
	 * condition first met on the third check returns true after about 200 ms.
	 */
	private static boolean within(BooleanSupplier test) throws Exception {
		for (int i = 0; i < 100 && !test.getAsBoolean(); i++, Thread.sleep(100));
		return test.getAsBoolean();
	}

	@Test
	void discoveredDevicesAppearInTheOpenMap() throws Exception {
		// A one-element array lets the lambda run on the event thread and hand the frame back,
		// since a lambda cannot assign a local variable.
		CIMDocFrame[] frame = new CIMDocFrame[1];
		SwingUtilities.invokeAndWait(() -> frame[0] = new CIMDocFrame(conn, "Core Network", "g0001", false));
		CIMDocPanel panel = (CIMDocPanel) frame[0].getDeviceListPane();
		// The panel gets its map asynchronously, so getMap is polled before use.
		assertTrue(within(() -> panel.getMap() != null));
		Map map = panel.getMap();
		// as the discovery dialog does with automatic layout
		SwingUtilities.invokeAndWait(((EditableMap) map)::acquireEditLock);
		// The lock is requested on the event thread but granted later, so editing is polled rather
		// than assumed.
		assertTrue(within(map::isEditing));
		SwingUtilities.invokeAndWait(() -> panel.setAutoLayout(new CompoundOrganicLayout(), false));
		// The discovery request is sent straight through the connection, and only its response
		// code is checked here; the discovered devices arrive afterwards as updates.
		assertEquals(200, ask(l -> conn.sendEdit(new AutoDiscoverEdit(map, "127.0.0.1", "public", 0, null, "127.0.0.0/24"), l)).getResponseCode());
		// Returns false until a vertex labelled ap-2 exists, then reports whether that vertex is
		// visible.
		assertTrue(within(() -> {
			for (Iterator<Vertex2D> i = map.getVertices(); i.hasNext();) {
				Vertex2D v = i.next();
				if ("ap-2".equals(v.getText()))
					return v.isVisible();
			}
			return false;
		}), "the discovered device is drawn");
	}

	@Test
	void probePortAndPollIntervalReadBack() throws Exception {
		// The port is given as the string "1161" and is read back from the parsed ProbeData as the
		// int 1161.
		ProbeData probe = new ProbeData("SNMP/Generic", "1161", "core-ro", "SNMPv2c", null, null, null, null, null);
		// The vertex list is written as IDs each followed by a comma, and the probe XML is
		// appended directly after the closing tag.
		assertEquals(200, ask(l -> conn.setAttribute("g0001", "<vertices>g0001-r1,</vertices>" + probe.toXML(), "probedata", null, l)).getResponseCode());
		List<?> back = (List<?>) ask(l -> conn.getAttribute("g0001", List.of("g0001-r1"), "probedata", l)).getValue();
		assertEquals(1161, ((ProbeData) back.get(0)).port);

		// The map's device list is opened before the interval changes, so the entry for g0001-r1
		// receives the update that the wait below looks for.
		conn.openMapDeviceList("g0001", null);
		assertEquals(200, ask(l -> conn.setAttribute("g0001", "<vertices>g0001-r1,</vertices>", "pollinterval", "900", l)).getResponseCode());
		assertTrue(within(() -> {
			DeviceListEntry entry = conn.getDeviceList().findID("g0001-r1");
			return entry != null && entry.getPollInterval() == 900;
		}), "the device list shows the new interval");
	}

	@Test
	void aDeviceThatDoesNotIgnoreOutagesReadsAsOff() throws Exception {
		DeviceThresholdPane[] pane = new DeviceThresholdPane[1];
		// The pane is built and refreshed on the event thread, and its thresholds map fills in
		// later from the server's reply.
		SwingUtilities.invokeAndWait(() -> (pane[0] = new DeviceThresholdPane(conn, "g0001", List.of("g0001-r1"))).refresh());
		assertTrue(within(() -> pane[0].thresholds.containsKey(AbstractDeviceThresholdPane.IGNORE_OUTAGES)));
		assertEquals(0, pane[0].thresholds.get(AbstractDeviceThresholdPane.IGNORE_OUTAGES), "false is off, not conflicting");
	}

	@Test
	void aDevicesOwnDoubleClickActionComesWithItsVertex() throws Exception {
		// The URL is only stored and compared as text, never opened.
		String url = "http://127.0.0.1:9/switch-1";
		CompletableFuture<KaliResponse> opened = new CompletableFuture<>();
		conn.openMap("g0002", new KaliEventListener() {
			public void handleKaliResponse(KaliResponse evt) { opened.complete(evt); }
			public void handleKaliUpdate(KaliUpdate evt) { }
		}, null);
		Map map = (Map) opened.get(20, TimeUnit.SECONDS).getValue();
		// The map returned by openMap is given the connection before the default action is set on
		// it.
		map.setServer(conn);
		assertEquals(200, ask(l -> BuiltinDefaultAction.setDefaultAction(null, url, map, List.of("g0002-r2"), l)).getResponseCode());
		// The map is opened a second time so the URL is read from a fresh copy sent by the server,
		// not from the map the action was set on.
		CompletableFuture<KaliResponse> again = new CompletableFuture<>();
		conn.openMap("g0002", new KaliEventListener() {
			public void handleKaliResponse(KaliResponse evt) { again.complete(evt); }
			public void handleKaliUpdate(KaliUpdate evt) { }
		}, null);
		assertEquals(url, ((Map) again.get(20, TimeUnit.SECONDS).getValue()).getVertex2D("g0002-r2").getURL());
	}
}
