/*
 * Tests how SNUtilities handles demo sessions and the licence notice. Preferences are redirected
 * to a new temporary directory so that no stored key is found. Reflection reaches the private
 * getInstance method and INSTANCE field, first to run the demo-time countdown's task and then to
 * reset the singleton as at a new start. DemoConnection is an IMConnection that only records a
 * disconnect, so no network is used. The trial test opens the trial dialog from the notice's link
 * and checks that closing it lets the link handler return without throwing.
 */
package com.dalteren.intermapper;

import static com.dalteren.intermapper.ServerWindowsTest.find;
import static com.dalteren.intermapper.ServerWindowsTest.onEdt;
import static com.dalteren.intermapper.ServerWindowsTest.waitFor;
import static com.dalteren.intermapper.ServerWindowsTest.window;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.NoticeWindow;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.trialkey.WebTrialLicenseDialog;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An unlicensed client's server sessions are demo sessions, closed when the demo time runs out;
 * the licence notice still shows.
 */
class SNUtilitiesTest {

	@BeforeAll
	static void isolatePreferences() throws Exception {
		// A new temporary directory for each run keeps any earlier licence state out.
		File root = Files.createTempDirectory("snprefs").toFile();
		// The system root is created up front with the .systemPrefs directory that the file-based
		// preferences store expects.
		new File(root, "system/.systemPrefs").mkdirs();
		System.setProperty("java.util.prefs.systemRoot", new File(root, "system").getPath());
		System.setProperty("java.util.prefs.userRoot", new File(root, "user").getPath());
	}

	@Test
	void endOfDemoTimeDisconnectsTheDemoConnections() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the demo notice is a window");
		DemoConnection conn = new DemoConnection();
		SNUtilities.addDemoConnection(conn);
		// getInstance is private and static, hence setAccessible and invoke with a null target;
		// its result is run as the countdown's task.
		Method getInstance = SNUtilities.class.getDeclaredMethod("getInstance");
		getInstance.setAccessible(true);
		// what the demo countdown calls when it runs out
		((Runnable) getInstance.invoke(null)).run();
		// An empty invokeAndWait returns only after event-thread work queued by run has been done,
		// so the flag check below sees its effect.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(conn.disconnected);
	}

	@Test
	void licenceCheckAtTheEndOfAStartThatReopenedAServerShowsTheNotice() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the notice is a window");
		// Clearing the static field makes the next call build a new instance, so state left by the
		// previous test does not carry over.
		Field instance = SNUtilities.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, null); // as at a new start
		// the saved server, reopened at start-up, is in a demo session
		SNUtilities.addDemoConnection(new DemoConnection());
		// the start-up's closing licence check (no valid key here)
		SNUtilities.checkCurrentSerialNumber(true);
		Window[] shown = new Window[1];
		// This polls up to 50 times with 100 ms pauses, about 5 s. The windows are scanned on the
		// event thread, and the nested dialog class is matched by name because it is not reachable
		// from this package.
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
		// The notice is modal, so it is hidden to keep it from blocking the later tests.
		SwingUtilities.invokeAndWait(() -> shown[0].setVisible(false));
	}

	@Test
	void theTrialDialogOpenedFromTheNoticeClosesWithoutAnError() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the notice is a window");
		NoticeWindow notice = onEdt(NoticeWindow::new);
		IMMLPane text = (IMMLPane) onEdt(() -> find(notice, c -> c instanceof IMMLPane));
		Throwable[] thrown = new Throwable[1];
		CountDownLatch returned = new CountDownLatch(1);
		// the notice's "request a trial licence" link (the modal trial dialog opens inside this call)
		SwingUtilities.invokeLater(() -> {
			// Anything thrown is caught so that the test can assert on it, and the latch counts
			// down either way so the wait below never hangs on an exception.
			try {
				text.fireHyperlinkUpdate(new HyperlinkEvent(text, HyperlinkEvent.EventType.ACTIVATED, null, "#Eval"));
			} catch (Throwable t) {
				thrown[0] = t;
			}
			returned.countDown();
		});
		// The trial dialog opens inside the hyperlink call, so it is looked up among all windows
		// while that call is still blocked.
		Window trial = waitFor(() -> window(w -> w instanceof WebTrialLicenseDialog));
		assertNotNull(trial, "the trial dialog");
		// The button text is trimmed before comparing, so padding in its label does not matter.
		onEdt(() -> { ((AbstractButton) find(trial, c -> c instanceof AbstractButton
				&& "Close".equals(((AbstractButton) c).getText().trim()))).doClick(); return null; });
		// The latch reaching zero shows the hyperlink call returned once the modal trial dialog
		// closed.
		assertTrue(returned.await(10, TimeUnit.SECONDS));
		assertNull(thrown[0]);
		onEdt(() -> { notice.dispose(); return null; });
	}

	private static class DemoConnection extends IMConnection {
		/**
		 * volatile because disconnect may be called on another thread than the one that reads
		 * these flags.
		 */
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
