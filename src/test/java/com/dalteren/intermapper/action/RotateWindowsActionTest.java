/*
 * Tests the shared RotateWindowsAction singleton. A stored at_startup flag and a 10 second period
 * are written, and the start-up job that reads them is built by reflection and run on the event
 * thread. The private static rotationTimer is then read to check its delay. Running the action
 * once stops rotation; running it again opens the Map Slideshow dialog, which is cancelled. ACTION
 * and the preferences are shared, so the state left here carries into later tests.
 */
package com.dalteren.intermapper.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

/** The map slideshow: started at start-up at its stored period; its dialog cancelled. */
class RotateWindowsActionTest {
	private static final RotateWindowsAction ACTION = RotateWindowsAction.ROTATE_WINDOWS_ACTION;

	@Test
	void storedSlideshowStartsAtItsPeriodAndACancelledDialogLeavesItOff() throws Exception {
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		Preferences prefs = Preferences.userRoot().node("/com/dalteren/remote/slideshow");
		prefs.putBoolean("at_startup", true);
		prefs.putInt("period", 10);
		// the start-up job that reads these (queued when the start-up ends)
		Constructor<?> starter = Class.forName(
				"com.dalteren.intermapper.CInterMapperClientApp$AutoOpener$SlideshowStarter").getDeclaredConstructor();
		// The job is a private nested class, so its no-argument constructor must be made
		// accessible before newInstance.
		starter.setAccessible(true);
		SwingUtilities.invokeAndWait((Runnable) starter.newInstance());
		Field timer = RotateWindowsAction.class.getDeclaredField("rotationTimer");
		timer.setAccessible(true);
		assertTrue(ACTION.getState());
		// The period is stored in seconds and the timer delay is in milliseconds, so 10 becomes
		// 10000.
		assertEquals(10000, ((Timer) timer.get(null)).getDelay());
		assertEquals("Stop Window Rotation", ACTION.getValue(Action.NAME));

		// Window > Stop Window Rotation, then Start Window Rotation... and Cancel
		SwingUtilities.invokeAndWait(() -> ACTION.actionPerformed(new ActionEvent(this, 0, null)));
		assertFalse(ACTION.getState());
		// invokeLater leaves this thread free to search for the dialog while the action has it
		// open.
		SwingUtilities.invokeLater(() -> ACTION.actionPerformed(new ActionEvent(this, 0, null)));
		AbstractButton cancel = null;
		for (int i = 0; i < 100 && cancel == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog && "Map Slideshow".equals(((Dialog) w).getTitle())) {
					cancel = find(w);
				}
			}
		}
		SwingUtilities.invokeAndWait(cancel::doClick);
		// The empty invokeAndWait lets events queued by the Cancel click run before the state is
		// read.
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse(ACTION.getState());
		assertEquals("Start Window Rotation", ACTION.getValue(Action.NAME));
	}

	/**
	 * Depth-first search for the first button labelled Cancel; each child is tested before its own
	 * children are searched.
	 */
	private static AbstractButton find(java.awt.Container c) {
		for (java.awt.Component k : c.getComponents()) {
			if (k instanceof AbstractButton && "Cancel".equals(((AbstractButton) k).getText())) {
				return (AbstractButton) k;
			}
			AbstractButton inner = k instanceof java.awt.Container ? find((java.awt.Container) k) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}
}
