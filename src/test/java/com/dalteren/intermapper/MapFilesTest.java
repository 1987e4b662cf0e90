/*
 * Drives the Server Settings window and the Restore from Backup dialog against a StandInServer
 * with a real client connection. Each test starts its own server and connection and closes both in
 * finally, so the two tests share no state. The first test opens a guest map list and then logs in
 * again on the same connection as a named user. It unticks, selects and reticks a map in the
 * Enabled Maps table, then removes the map through the actions menu. It checks that both the table
 * and the guest list lose the map. The second test makes a backup and checks that the dialog draws
 * its time as a formatted date, with Swing access going through the onEdt, waitFor, find and
 * window helpers of ServerWindowsTest.
 */
package com.dalteren.intermapper;

import static com.dalteren.intermapper.ServerWindowsTest.find;
import static com.dalteren.intermapper.ServerWindowsTest.onEdt;
import static com.dalteren.intermapper.ServerWindowsTest.waitFor;
import static com.dalteren.intermapper.ServerWindowsTest.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dalteren.gui.swing.MenuButton;
import com.dalteren.intermapper.action.RestoreMapAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;

import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Server Settings > Map Files on a stand-in of its own, as its maps are removed; a map's backups as Restore Map... lists them. */
class MapFilesTest {
	@Test
	void aTopLevelMapIsDisabledEnabledAndRemovedFromTheActionsMenu() throws Exception {
		// The test builds real windows, so it is skipped rather than failed when there is no
		// display.
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		StandInServer server = new StandInServer(0, new File("stubs/data.xml"));
		server.start(0);
		// The URL takes its port from server.getPort(), so the connection reaches whatever port
		// the server bound.
		IMConnection connection = IMConnectionFactory.createConnection(new KaliURL("mapfiles", "127.0.0.1", server.getPort(), false, false));
		try {
			// login returns null on success, as every assertion on it here assumes.
			assertNull(connection.login(new User(), true)); // the guest's map list first, as the server list opens a server
			MapList guests = new MapList(connection.getHashString());
			connection.openMapList(guests);
			// waitFor polls until the lambda returns non-null, so this waits for the server to
			// fill the list with both maps of the data file.
			assertNotNull(waitFor(() -> guests.getSize() == 2 ? guests : null));
			// The second login reuses the connection that already holds the guest list, which the
			// last check of this test relies on.
			assertNull(connection.login(new User("admin", "secret"), false));
			// The window is created and shown on the event thread, and onEdt hands back the
			// lambda's result to this thread.
			ServerPrefsWindow w = onEdt(() -> {
				ServerPrefsWindow win = ServerPrefsWindow.getServerSettingsWindow(connection, false, null);
				win.setVisible(true);
				return win;
			});
			assertTrue(onEdt(() -> w.select("Enabled Maps", null)));
			// The table's rows come from the server, so the test waits for a showing table with
			// both rows instead of taking the first table found.
			JTable files = (JTable) waitFor(() -> find(w, c -> c instanceof JTable && c.isShowing() && ((JTable) c).getRowCount() == 2));
			// Column 1 holds the map's name and column 0 its check box, so row 0 is the top-level
			// map.
			assertEquals("Core Network", onEdt(() -> String.valueOf(files.getValueAt(0, 1))));
			onEdt(() -> { // a top-level map, as its check box does: unticked, selected, ticked again
				// Each setValueAt on column 0 is one of the two changes whose answers the check
				// below waits for, and the row selected between them is the one that Remove acts
				// on.
				files.setValueAt(false, 0, 0);
				files.setRowSelectionInterval(0, 0);
				files.setValueAt(true, 0, 0);
				return null;
			});
			MenuButton actions = (MenuButton) find(w, c -> c instanceof MenuButton && c.isShowing());
			onEdt(() -> {
				// A synthetic left-button press at (2, 2) inside the button opens its popup menu,
				// with click count 1 and no popup trigger.
				actions.dispatchEvent(new MouseEvent(actions, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON1));
				return null;
			});
			// Menu items are looked up by component name rather than label, so relabelling them
			// does not break the test.
			AbstractButton remove = (AbstractButton) waitFor(() -> find(actions.getPopupMenu(), c -> "remove_map".equals(c.getName())));
			assertTrue(onEdt(remove::isEnabled), "Remove... with a map selected");
			// the server's answers to the two changes come in meanwhile
			assertNotNull(waitFor(() -> find(actions.getPopupMenu(), c -> "enable_map".equals(c.getName()) && !c.isEnabled())), "Enable off for a ticked map");
			assertTrue(onEdt(() -> find(actions.getPopupMenu(), c -> "disable_map_file".equals(c.getName())).isEnabled()), "Disable on for a ticked map");
			// invokeLater rather than onEdt, because the click opens a modal confirmation and
			// would block a waiting call until the dialog closed.
			SwingUtilities.invokeLater(remove::doClick);
			JDialog confirm = (JDialog) waitFor(() -> window(x -> x instanceof JDialog && find(x, c -> c instanceof AbstractButton
					&& "Remove Map".equals(((AbstractButton) c).getText())) != null));
			// Clicking Remove Map in the confirmation sends the removal; the two waits below see
			// its effect on the server's answer.
			onEdt(() -> { ((AbstractButton) find(confirm, c -> c instanceof AbstractButton && "Remove Map".equals(((AbstractButton) c).getText()))).doClick(); return null; });
			// One row left means the server's removal reached the settings table.
			assertNotNull(waitFor(() -> files.getRowCount() == 1 ? files : null), "the map is gone");
			assertNotNull(waitFor(() -> guests.getSize() == 1 ? guests : null), "also from the list opened before the login");
			onEdt(() -> { w.dispose(); return null; });
		} finally {
			// The finally block runs after failed assertions too, so the connection and server
			// threads never outlive the test.
			connection.disconnect();
			server.stop();
		}
	}

	@Test
	void restoreMapListsEachBackupWithItsDateAndTime() throws Exception {
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		StandInServer server = new StandInServer(0, new File("stubs/data.xml"));
		server.start(0);
		IMConnection connection = IMConnectionFactory.createConnection(new KaliURL("backups", "127.0.0.1", server.getPort(), false, false));
		try {
			assertNull(connection.login(new User("admin", "secret"), false));
			// The backup guarantees that row 0 of the restore list exists.
			connection.backupMap("g0001", "Nightly", null);
			RestoreMapAction.restoreMap(null, "g0001", connection, null); // as File > Restore Map... does
			// The dialog is found among all windows by its title, since restoreMap shows it
			// without returning it.
			JDialog d = (JDialog) waitFor(() -> window(w -> w instanceof JDialog && "Restore from Backup".equals(((JDialog) w).getTitle())));
			JTable backups = (JTable) find(d, c -> c instanceof JTable);
			String[] dates = onEdt(() -> {
				// getValueAt and the renderer take view indices, and the user may reorder columns,
				// so model column 1 is converted first.
				int col = backups.convertColumnIndexToView(1); // the Date column
				// The model holds seconds as a Long; Date wants milliseconds, so 1000 seconds
				// becomes new Date(1000000).
				long time = (Long) backups.getValueAt(0, col);
				// The expected text is the default locale's date-time format, and prepareRenderer
				// yields the label exactly as the table would paint it.
				return new String[] {DateFormat.getDateTimeInstance().format(new Date(time * 1000)),
						((JLabel) backups.prepareRenderer(backups.getCellRenderer(0, col), 0, col)).getText()};
			});
			assertEquals(dates[0], dates[1], "the backup's date and time as drawn, not its seconds");
			onEdt(() -> { d.dispose(); return null; });
		} finally {
			connection.disconnect();
			server.stop();
		}
	}
}
