/*
 * Starts its own StandInServer, logs in as admin, and writes a multi-line comment and a device
 * kind to one device of map g0001. It then reads them back through
 * DeviceInfoWindow.openDeviceInfo. ask blocks on the first response, for up to 10 seconds. The
 * finally block disconnects and stops the server even when an assertion fails.
 */
package com.dalteren.intermapper.prefs.vertex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalteren.intermapper.User;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.LogIMConnection;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Get Info reads what Device Settings stored: the info the client's own parser takes from the stand-in. */
class DeviceInfoTest {
	private static KaliResponse ask(java.util.function.Consumer<KaliEventListener> request) throws Exception {
		CompletableFuture<KaliResponse> reply = new CompletableFuture<>();
		request.accept(new KaliEventListener() {
			public void handleKaliResponse(KaliResponse evt) { reply.complete(evt); }
			public void handleKaliUpdate(KaliUpdate evt) { }
		});
		return reply.get(10, TimeUnit.SECONDS);
	}

	@Test
	void getInfoShowsTheStoredCommentAndKind() throws Exception {
		Preferences prefs = Preferences.userRoot().node("/com/dalteren");
		prefs.putBoolean("serverdiscovery", false);
		// Flushed so the preference is written out before the connection is created.
		prefs.flush();
		StandInServer server = new StandInServer(0, new File("stubs/data.xml"));
		server.start(0);
		IMConnection conn = new LogIMConnection("test", "127.0.0.1", server.getPort());
		try {
			assertEquals(null, conn.login(new User("admin", "secret"), true));
			// The target device is given as a comma-terminated vertices list, and the comment goes
			// in a value element; its newline must come back unchanged.
			assertEquals(200, ask(l -> conn.setAttribute("g0001", "<vertices>g0001-r2,</vertices><value>Rack 4\ntop shelf</value>", "comment", null, l)).getResponseCode());
			// Stored under the key reports.devicekind but read back below as devicekind, without
			// the prefix.
			assertEquals(200, ask(l -> conn.setAttribute("g0001", "<vertices>g0001-r2,</vertices>", "reports.devicekind", "switch", l)).getResponseCode());
			List<?> info = (List<?>) ask(l -> DeviceInfoWindow.openDeviceInfo("g0001", "g0001-r2", conn, l)).getValue();
			VertexInfo device = (VertexInfo) info.get(0);
			assertEquals("Rack 4\ntop shelf", device.getInfo("comment"));
			assertEquals("switch", device.getInfo("devicekind"));
		} finally {
			conn.disconnect();
			server.stop();
		}
	}
}
