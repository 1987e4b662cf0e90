/*
 * Opens a map window the way a saved shortcut file does, then adds a helper app to the shared
 * HelperAppList and reads the window's Helper Apps menu in a single event-thread task. The menu
 * must end with the new helper, a separator and the Customize item. The helper is removed again in
 * the same task, so the shared list is left as it was found. The finally block always stops the
 * StandInServer.
 */
package com.dalteren.intermapper;

import static com.dalteren.intermapper.ServerWindowsTest.onEdt;
import static com.dalteren.intermapper.ServerWindowsTest.waitFor;
import static com.dalteren.intermapper.ServerWindowsTest.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dalteren.intermapper.action.LoadShortcutAction;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Monitor > Helper Apps of an open map window follows the helper list and keeps its Customize item. */
class HelperAppMenuTest {

	@Test
	void anOpenMapWindowsHelperMenuKeepsCustomizeAfterTheListChanges() throws Exception {
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		Preferences.userRoot().node("/com/dalteren").putBoolean("serverdiscovery", false);
		StandInServer server = new StandInServer(0, new File("stubs/data.xml"));
		server.start(0);
		try {
			SwingUtilities.invokeAndWait(Chooser::createChooser);
			// The shortcut names the running server's port and map g0001; it is fully written, and
			// the writer closed, before openMapShortcut reads it.
			File file = Files.createTempFile("core", ".shortcut").toFile();
			file.deleteOnExit();
			try (Writer out = new FileWriter(file)) {
				new Shortcut("127.0.0.1", server.getPort(), "g0001", "Core Network").save(out);
			}
			LoadShortcutAction.openMapShortcut(file);
			CIMDocFrame frame = (CIMDocFrame) waitFor(() -> window(w -> w instanceof CIMDocFrame));
			assertNotNull(frame);
			HelperAppList.HelperApp added = new HelperAppList.HelperApp("Added Helper");
			List<String> items = onEdt(() -> {
				HelperAppList.getList().addHelperApp(added);
				// The menu is found by its component name, not by its displayed text, searching
				// through submenus.
				JMenu helpers = (JMenu) menuNamed(frame.getJMenuBar().getComponents(), "$helper_apps");
				List<String> names = new ArrayList<>();
				for (Component c : helpers.getMenuComponents())
					names.add(c instanceof JMenuItem ? ((JMenuItem) c).getText() : "-");
				HelperAppList.getList().removeHelperApp(added);
				return names;
			});
			// Only the last three entries are compared, so helpers that were already in the list
			// do not change the result.
			int count = items.size();
			assertEquals(List.of("Added Helper", "-", "Customize Helper Apps..."), items.subList(count - 3, count));
		} finally {
			server.stop();
		}
	}

	/**
	 * Returns the first component named name, depth first, looking inside each JMenu through
	 * getMenuComponents; null if there is none.
	 */
	private static Component menuNamed(Component[] in, String name) {
		for (Component c : in) {
			Component found = name.equals(c.getName()) ? c
					: c instanceof JMenu ? menuNamed(((JMenu) c).getMenuComponents(), name) : null;
			if (found != null) return found;
		}
		return null;
	}
}
