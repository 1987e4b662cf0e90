/*
 * Drives a CGenericLogPane's find on the Swing event thread over two lines of text, with starts
 * given as offsets or as line/column positions, case-sensitive and not. The other tests check the
 * scroll panes' side slots when they are emptied with null. They also check that DoubleDocument
 * reads back a set value, that the shared ValidatingDocument verifier reads each field's own
 * document, and that a MatchingDocument lets a replace pass through text that would be invalid on
 * its own.
 */
package com.dalteren.gui.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * Find in a log window: a hit in a later line, after the start column, and ignoring case. Also the
 * scroll areas and fields such windows are built from.
 */
class CGenericLogPaneTest {

	@Test
	void findsTextInAnyLineFromTheStartPosition() throws Exception {
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		// A one-slot array lets the lambda run on the event thread hand the pane back to the test.
		CGenericLogPane[] pane = new CGenericLogPane[1];
		EventQueue.invokeAndWait(() -> {
			pane[0] = new CGenericLogPane();
			pane[0].append("router-1 UP\nswitch-1 DOWN up\n", null);
		});
		// An empty task run after the append lets any work the append queued on the event thread
		// finish before find is called.
		EventQueue.invokeAndWait(() -> { });
		EventQueue.invokeAndWait(() -> {
			CGenericLogPane log = pane[0];
			assertEquals(log.getPosition(1, 9), log.find("DOWN", 0, true));
			assertEquals(log.getPosition(1, 14), log.find("up", log.getPosition(1, 0), true));
			assertEquals(log.getPosition(1, 0), log.find("SWITCH", 1, false));
			// Starting at column 10, one past the D of DOWN, no later DOWN exists, so find returns
			// -1.
			assertEquals(-1, log.find("DOWN", log.getPosition(1, 10), true));
		});
	}

	@Test
	void aNullScrollAreaEmptiesTheSlot() {
		JLabel label = new JLabel("rows");
		CorneredScrollPane cornered = new CorneredScrollPane();
		cornered.setScrollArea(CorneredScrollPane.SCROLL_AREA_LEFT, label);
		// Setting the slot to null must both empty it and take the old label out of its parent.
		cornered.setScrollArea(CorneredScrollPane.SCROLL_AREA_LEFT, null);
		assertNull(cornered.getScrollArea(CorneredScrollPane.SCROLL_AREA_LEFT));
		assertNull(label.getParent());
		CGenericScrollPane generic = new CGenericScrollPane();
		// The same label is reused; the null in the CorneredScrollPane detached it, and the next
		// null must detach it again.
		generic.setScrollArea(CGenericScrollPane.SCROLL_AREA_TOP, label);
		generic.setScrollArea(CGenericScrollPane.SCROLL_AREA_TOP, null);
		assertNull(label.getParent());
	}

	@Test
	void aDoubledValueReadsBackUnderTheMaximum() {
		DoubleDocument doc = new DoubleDocument(0, 100);
		// 60 lies inside the document's range of 0 to 100 and must read back unchanged as 60.0.
		doc.setValue(60, true);
		assertEquals(60.0, doc.getValue());
	}

	@Test
	void theSharedVerifierChecksEachFieldsOwnDocument() {
		IntegerDocument smallRange = new IntegerDocument(0, 200);
		JTextField small = new JTextField(smallRange, "150", 5);
		// The maximum is lowered after the field was built with "150", so that text is now out of
		// range for this field only.
		smallRange.setMaximum(100);
		JTextField large = new JTextField(new IntegerDocument(0, 200), "150", 5);
		// One shared verifier judges both fields; it fails small and passes large only if it
		// checks the document of the field it is given.
		assertFalse(ValidatingDocument.DEFAULT_VERIFIER.verify(small));
		assertTrue(ValidatingDocument.DEFAULT_VERIFIER.verify(large));
	}

	@Test
	void typingOverAllTheTextReplacesItWhereEmptyTextIsInvalid() throws Exception {
		MatchingDocument digits = new MatchingDocument("\\d+");
		digits.insertString(0, "12", null);
		// Replacing all of "12" with "5" is one edit; taken as a removal and then an insert, it
		// would pass through empty text, which "\\d+" rejects.
		digits.replace(0, 2, "5", null);
		assertEquals("5", digits.getText(0, digits.getLength()));
		// "x" does not match the pattern, so the replace is refused and "5" stays.
		digits.replace(0, 1, "x", null);
		assertEquals("5", digits.getText(0, digits.getLength()));
	}
}
