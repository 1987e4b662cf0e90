/*
 * Drives two CIMVersionUpdater dialogs with helpers from ServerWindowsTest: waitFor polls, window
 * picks an open window by predicate, find searches its components, and onEdt runs work on the
 * event thread. The trial question runs on its own thread so the test can answer it while it
 * waits. The test reads its IMMLPane text, checks there is no checkbox, clicks No and requires the
 * thread to end. The update dialog is opened by calling newVersionFound directly. Its hyperlink
 * listeners are swapped for a recorder, and clicks across the text must reach the download link.
 */
package com.dalteren.intermapper;

import static com.dalteren.intermapper.ServerWindowsTest.find;
import static com.dalteren.intermapper.ServerWindowsTest.onEdt;
import static com.dalteren.intermapper.ServerWindowsTest.waitFor;
import static com.dalteren.intermapper.ServerWindowsTest.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.util.CGenericResourceBundle;
import com.dalteren.util.Version;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.junit.jupiter.api.Test;

/** The start-up question of an unlicensed client (whether to request a trial licence) and the update dialog. */
class CIMVersionUpdaterTest {

	@Test
	void trialQuestionAsksAboutATrialLicence() throws Exception {
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		// The question is started off the test thread, because the test has to find and answer the
		// dialog while it is open.
		Thread asking = new Thread(CIMVersionUpdater::askUserWantsTrialLicense);
		asking.start();
		Window q = waitFor(() -> window(w -> w instanceof JDialog && "Trial license".equals(((JDialog) w).getTitle())));
		assertNotNull(q);
		String text = onEdt(() -> ((IMMLPane) find(q, c -> c instanceof IMMLPane)).getText());
		assertTrue(text.contains("trial license"), text);
		// The trial question must not mix in the update check's wording.
		assertFalse(text.contains("check for updates"), text);
		// A null result means the dialog has no checkbox at all.
		assertNull(onEdt(() -> find(q, c -> c instanceof JCheckBox)));
		onEdt(() -> { ((AbstractButton) find(q, c -> c instanceof AbstractButton && "No".equals(((AbstractButton) c).getText()))).doClick(); return null; });
		// join waits up to ten seconds; if the thread is still alive, clicking No did not end the
		// question.
		asking.join(10000);
		assertFalse(asking.isAlive());
	}

	@Test
	void theUpdateDialogsDownloadLinkAnswersAClick() throws Exception {
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		Preferences.userRoot().node("/com/dalteren").putBoolean("version_check_enabled", false);
		// what the version check calls when the version file names a newer version
		new CIMVersionUpdater().newVersionFound(new Version("6.6.0", "-1"), null);
		Window d = waitFor(() -> window(w -> w instanceof JDialog && "Update Available".equals(((JDialog) w).getTitle())));
		assertNotNull(d);
		IMMLPane text = onEdt(() -> (IMMLPane) find(d, c -> c instanceof IMMLPane));
		HyperlinkEvent[] activated = new HyperlinkEvent[1];
		onEdt(() -> {
			// The dialog's listeners are taken before the recorder is added, so the loop below
			// removes only theirs.
			HyperlinkListener[] dialogs = text.getListeners(HyperlinkListener.class);
			text.addHyperlinkListener(e -> { if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) activated[0] = e; });
			// the dialog's own listener would start a browser; here only the link's event is looked at
			for (HyperlinkListener l : dialogs) text.removeHyperlinkListener(l);
			// clicks along the line of text until one lands on the link
			for (int x = 0; x < text.getWidth() && activated[0] == null; x += 3)
				text.dispatchEvent(new MouseEvent(text, MouseEvent.MOUSE_CLICKED, 0, 0, x, text.getHeight() / 2, 1, false));
			return null;
		});
		assertNotNull(activated[0], "the download link");
		// The link description is "=" followed by the download.full value from the downloads
		// bundle.
		assertEquals("=" + CGenericResourceBundle.getBundle("com/dalteren/resource/downloads").getString("download.full"),
				activated[0].getDescription());
		// OK closes the dialog, so no window stays open after the test.
		onEdt(() -> { ((AbstractButton) find(d, c -> c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText()))).doClick(); return null; });
	}
}
