/*
 * Checks window handling through two tests. One shows the debug frame and clicks every
 * action-backed item in its Window menu, except the rotation item. The other uses two Swing timers
 * firing inside a showing modal dialog to check that WindowManager, after its queue is cleared,
 * holds a newly queued dialog task back until the showing dialog is closed.
 */
package com.dalteren.gui.swing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

/** The Window menu of a client window offers only items whose actions run on this platform; queued modal dialogs show one at a time. */
class WindowMenuTest {

	@Test
	void everyWindowMenuItemRunsHere() throws Exception {
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		List<String> clicked = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			// The frame is shown so that the menu actions have a visible window to act on.
			CDebugFrame frame = CDebugFrame.getDebugFrame();
			frame.setVisible(true);
			JMenuBar bar = frame.getJMenuBar();
			for (int i = 0; i < bar.getMenuCount(); i++) {
				JMenu menu = bar.getMenu(i);
				if (menu != null && "Window".equals(menu.getText())) {
					for (int j = 0; j < menu.getItemCount(); j++) {
						JMenuItem item = menu.getItem(j);
						// window rotation first asks for its period in a dialog of its own
						if (item != null && item.getAction() != null && !"rotate_windows".equals(item.getName())) {
							// doClick(0) fires the action at once with no pressed-button delay; an
							// exception here fails the test.
							item.doClick(0);
							clicked.add(item.getText());
						}
					}
				}
			}
			frame.setVisible(false);
		});
		// The list shows which items were clicked; "Send to Back" must be among them.
		assertTrue(clicked.contains("Send to Back"), clicked.toString());
	}

	@Test
	void aDialogQueuedAfterClearingWaitsForTheOneShowing() throws Exception {
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		// A modal dialog with no owner; setVisible(true) on it blocks the caller until it is
		// disposed.
		JDialog first = new JDialog((Frame) null, "first", true);
		CompletableFuture<Boolean> firstShowingWhenSecondRuns = new CompletableFuture<>();
		// Fires once, about 500 ms after it starts, and disposes the first dialog.
		Timer close = new Timer(500, e -> first.dispose());
		close.setRepeats(false);
		// Fires once, about 200 ms in, while the first dialog is showing: it clears the queue,
		// queues a second task and starts the close timer.
		Timer clearAndQueue = new Timer(200, e -> {
			WindowManager.clearModalDialogs();
			// The queued task records whether the first dialog is still showing when it runs; it
			// should run only after the dispose, so false is expected.
			WindowManager.showModalDialogLater(() -> firstShowingWhenSecondRuns.complete(first.isShowing()));
			close.start();
		});
		clearAndQueue.setRepeats(false);
		// The first task starts the timer before showing the dialog, because setVisible blocks
		// here until the dialog closes.
		WindowManager.showModalDialogLater(() -> {
			clearAndQueue.start();
			first.setVisible(true);
		});
		assertFalse(firstShowingWhenSecondRuns.get(10, TimeUnit.SECONDS), "the second dialog runs once the first is closed");
	}
}
