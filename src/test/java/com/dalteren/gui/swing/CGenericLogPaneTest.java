package com.dalteren.gui.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Test;

/** Find in a log window: a hit in a later line, after the start column, and ignoring case. */
class CGenericLogPaneTest {

	@Test
	void findsTextInAnyLineFromTheStartPosition() throws Exception {
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		// A one-element array lets the lambda hand the pane out, since a lambda can only capture
		// effectively final locals.
		CGenericLogPane[] pane = new CGenericLogPane[1];
		EventQueue.invokeAndWait(() -> {
			pane[0] = new CGenericLogPane();
			pane[0].append("router-1 UP\nswitch-1 DOWN up\n", null);
		});
		// An empty task: invokeAndWait returns only after every event queued before it has run, so
		// any work the append posted is done before the searches.
		EventQueue.invokeAndWait(() -> { });
		EventQueue.invokeAndWait(() -> {
			CGenericLogPane log = pane[0];
			assertEquals(log.getPosition(1, 9), log.find("DOWN", 0, true));
			assertEquals(log.getPosition(1, 14), log.find("up", log.getPosition(1, 0), true));
			assertEquals(log.getPosition(1, 0), log.find("SWITCH", 1, false));
			// Column 10 is already inside DOWN, so no later match exists and find returns -1.
			assertEquals(-1, log.find("DOWN", log.getPosition(1, 10), true));
		});
	}
}
