package com.dalteren.intermapper;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.dalteren.intermapper.net.IMConnection;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An unlicensed client's server sessions are demo sessions, closed when the demo time runs out;
 * the licence notice still shows.
 */
class SNUtilitiesTest {

	@BeforeAll
	static void isolatePreferences() throws Exception {
		File root = Files.createTempDirectory("snprefs").toFile();
		new File(root, "system/.systemPrefs").mkdirs();
		System.setProperty("java.util.prefs.systemRoot", new File(root, "system").getPath());
		System.setProperty("java.util.prefs.userRoot", new File(root, "user").getPath());
	}

	@Test
	void endOfDemoTimeDisconnectsTheDemoConnections() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the demo notice is a window");
		DemoConnection conn = new DemoConnection();
		SNUtilities.addDemoConnection(conn);
		Method getInstance = SNUtilities.class.getDeclaredMethod("getInstance");
		getInstance.setAccessible(true);
		// what the demo countdown calls when it runs out
		((Runnable) getInstance.invoke(null)).run();
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(conn.disconnected);
	}

	@Test
	void licenceCheckAtTheEndOfAStartThatReopenedAServerShowsTheNotice() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the notice is a window");
		Field instance = SNUtilities.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, null); // as at a new start
		// the saved server, reopened at start-up, is in a demo session
		SNUtilities.addDemoConnection(new DemoConnection());
		// the start-up's closing licence check (no valid key here)
		SNUtilities.checkCurrentSerialNumber(true);
		Window[] shown = new Window[1];
		for (int i = 0; i < 50 && shown[0] == null; i++) {
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && w.getClass().getName().endsWith("NoticeWindow$NoticeDialog")) {
						shown[0] = w;
					}
				}
			});
			Thread.sleep(100);
		}
		assertNotNull(shown[0], "the modal licence notice");
		SwingUtilities.invokeAndWait(() -> shown[0].setVisible(false));
	}

	private static class DemoConnection extends IMConnection {
		volatile boolean disconnected, started;

		DemoConnection() {
			super("demo", "127.0.0.1", IMConnection.DEFAULT_PORT);
			started = true; // not connected while the base class is being built
		}

		@Override
		protected boolean isLogoutActionsEnabled() {
			return false;
		}

		@Override
		public boolean isConnected() {
			return started && !disconnected;
		}

		@Override
		public synchronized void disconnect(String err, boolean sound) {
			disconnected = true;
		}
	}
}
