/*
 * Checks AlarmPointTableModel over three alarm points: column 0 holds the check state and column 1
 * the AlarmPointInfo itself. The open, enabled point starts checked and is editable. The
 * acknowledged point starts unchecked, cannot be edited, and ignores a set. The disabled point
 * cannot be edited.
 */
package com.dalteren.intermapper.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalteren.intermapper.action.AckMsgDialog.AlarmPointInfo;
import com.dalteren.intermapper.action.AckMsgDialog.AlarmPointTableModel;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Only enabled points not yet acknowledged or in maintenance can be checked; they start checked. */
class AckMsgDialogTest {

	@Test
	void onlyOpenEnabledPointsCanBeChecked() {
		// acked differs from open only in the second boolean, and off only in the last.
		AlarmPointInfo open = new AlarmPointInfo("p1", "d1", "CPU", 3, false, false, false, true);
		AlarmPointInfo acked = new AlarmPointInfo("p2", "d1", "Disk", 2, false, true, false, true);
		AlarmPointInfo off = new AlarmPointInfo("p3", "d1", "Fan", 1, false, false, false, false);
		AlarmPointTableModel model = new AlarmPointTableModel(Arrays.asList(open, acked, off));

		assertEquals(Boolean.TRUE, model.getValueAt(0, 0));
		assertTrue(model.isCellEditable(0, 0));
		assertFalse(model.isCellEditable(0, 1));
		assertEquals(Boolean.FALSE, model.getValueAt(1, 0));
		assertFalse(model.isCellEditable(1, 0));
		assertFalse(model.isCellEditable(2, 0));

		// Setting a value on a row that cannot be edited is ignored, so row 1 stays unchecked.
		model.setValueAt(Boolean.TRUE, 1, 0);
		assertEquals(Boolean.FALSE, model.getValueAt(1, 0));
		model.setValueAt(Boolean.FALSE, 0, 0);
		assertEquals(Boolean.FALSE, model.getValueAt(0, 0));
		assertSame(acked, model.getValueAt(1, 1));
	}
}
