/*
 * Opens the About window through AboutAction and reads its visible GenericTextPane, using find and
 * onEdt from ServerWindowsTest. The text must contain no <ERR= marker, must include the
 * imremote.description and imremote.email system properties, and must show the year of
 * AppInfo.getBuildInstant in the default time zone. Next, it activates the Credits and Stats links
 * by firing a hyperlink event on each link pane, checks that the matching view is showing, and
 * disposes the window.
 */
package com.dalteren.intermapper;

import static com.dalteren.intermapper.ServerWindowsTest.find;
import static com.dalteren.intermapper.ServerWindowsTest.onEdt;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dalteren.AppInfo;
import com.dalteren.gui.swing.GenericTextPane;
import com.dalteren.intermapper.action.AboutAction;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.time.Instant;
import java.time.ZoneId;

import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.Test;

/** Help > About: the client's identity and build date, then its Credits and Stats tabs. */
class AboutWinTest {

	@Test
	void aboutShowsTheIdentityAndBuildDateThenEachTab() throws Exception {
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		// The window is reached through AboutWin.getInstance after the action has run on the event
		// thread.
		AboutWin w = onEdt(() -> { new AboutAction().actionPerformed(null); return AboutWin.getInstance(); });
		String about = onEdt(() -> ((JTextPane) find(w, c -> c instanceof GenericTextPane && c.isShowing())).getText());
		assertFalse(about.contains("<ERR="), about);
		// The run must set these properties; if one is missing, getProperty returns null and
		// contains(null) throws NullPointerException.
		assertTrue(about.contains(System.getProperty("imremote.description")), about);
		assertTrue(about.contains(System.getProperty("imremote.email")), about);
		Instant built = AppInfo.getBuildInstant();
		assertTrue(built.isAfter(Instant.EPOCH));
		// Only the year is compared, which ties the test to no particular date format.
		assertTrue(about.contains(String.valueOf(built.atZone(ZoneId.systemDefault()).getYear())), about);

		for (String tab : new String[] {"Credits", "Stats"}) {
			Component shown = onEdt(() -> {
				// Link panes are plain JTextPanes, not GenericTextPanes, whose trimmed text equals
				// the tab name.
				JTextPane link = (JTextPane) find(w, c -> c instanceof JTextPane && !(c instanceof GenericTextPane)
						&& tab.equals(((JTextPane) c).getText().trim()));
				// The event has no URL and uses the tab name as its description, and it goes
				// straight to the pane's hyperlink listeners as a click would.
				link.fireHyperlinkUpdate(new HyperlinkEvent(link, HyperlinkEvent.EventType.ACTIVATED, null, tab));
				return find(w, c -> c.isShowing() && (tab.equals("Credits") ? c instanceof GenericTextPane
						&& ((JTextPane) c).getText().contains(AppInfo.COPYRIGHT) : c.getClass().getSimpleName().equals("StatsPanel")));
			});
			assertNotNull(shown, tab);
		}
		onEdt(() -> { w.dispose(); return null; });
	}
}
