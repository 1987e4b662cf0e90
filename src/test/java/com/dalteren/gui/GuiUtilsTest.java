/*
 * Checks GuiUtils against UIManager while the system default style is active. One test compares
 * the style's colours, and the other registers a text field and flips its enabled and editable
 * state.
 */
package com.dalteren.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

/**
 * The colors the windows take: the classic (system default) style file hands out the look and
 * feel's own colors, and fields follow their enabled and editable state (prefs panes, log panes).
 */
class GuiUtilsTest {

	@Test
	void classicStyleHandsOutTheLookAndFeelColors() {
		// The colour comparisons below hold only while the classic style is active.
		assertTrue(GuiUtils.isIMClassicStyle());
		assertEquals(UIManager.getColor("Panel.background"), GuiUtils.getNormalBackground());
		assertEquals(UIManager.getColor("List.selectionBackground"), GuiUtils.getListSelectedBackground());
		assertEquals(UIManager.getColor("Table.background"), GuiUtils.getTableListBackground(false));
		assertFalse(GuiUtils.listUsingStripes(), "the system default style never stripes lists");
		assertFalse(GuiUtils.isGlobalStyleFileChanged());
	}

	@Test
	void toggleControlsFollowTheirState() {
		JTextField field = new JTextField("x");
		// After registration, the field's background follows later setEnabled and setEditable
		// calls without any further call to GuiUtils.
		GuiUtils.registerToggleControl(field);
		assertEquals(GuiUtils.getEditableBackground(), field.getBackground());
		field.setEnabled(false);
		assertEquals(GuiUtils.getDisabledBackground(), field.getBackground());
		// This guards the test's meaning: the disabled background must actually differ from the
		// editable one.
		assertNotEquals(GuiUtils.getEditableBackground(), field.getBackground());
		field.setEnabled(true);
		field.setEditable(false);
		// The field is re-enabled first, so the non-editable colour is checked on its own.
		assertEquals(GuiUtils.getNonEditableBackground(), field.getBackground());
	}
}
