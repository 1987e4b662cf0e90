/*
 * Shows the debug frame on the event thread and clicks every item in its Window menu that has an
 * action, except rotate_windows, recording the label of each clicked item. Everything runs in one
 * invokeAndWait task, so an exception from a click surfaces there and fails the test. The final
 * assertion requires Send to Back among the clicked items, which shows the menu was found and
 * walked.
 */
package com.dalteren.gui.swing;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The Window menu of a client window offers only items whose actions run on this platform. */
class WindowMenuTest {

	@Test
	void everyWindowMenuItemRunsHere() throws Exception {
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		List<String> clicked = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			CDebugFrame frame = CDebugFrame.getDebugFrame();
			frame.setVisible(true);
			JMenuBar bar = frame.getJMenuBar();
			// Menus are matched by their visible text, Window, not by their position in the bar.
			for (int i = 0; i < bar.getMenuCount(); i++) {
				JMenu menu = bar.getMenu(i);
				if (menu != null && "Window".equals(menu.getText())) {
					for (int j = 0; j < menu.getItemCount(); j++) {
						JMenuItem item = menu.getItem(j);
						// window rotation first asks for its period in a dialog of its own
						if (item != null && item.getAction() != null && !"rotate_windows".equals(item.getName())) {
							// doClick(0) presses and releases with no delay and fires the action
							// within this same task.
							item.doClick(0);
							clicked.add(item.getText());
						}
					}
				}
			}
			frame.setVisible(false);
		});
		assertTrue(clicked.contains("Send to Back"), clicked.toString());
	}
}
