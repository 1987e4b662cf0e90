/*
 * Checks that GuiUtils, in the classic style, returns the colors the UIManager holds for panels,
 * list selections and tables. It also checks that a text field registered as a toggle control
 * changes its background whenever its enabled or editable flag changes. The last test needs a
 * display and is skipped without one: it inserts two AWT menu items out of order into a list menu.
 * Disabling an item then takes it out of the menu, and enabling it again puts it back at its
 * sorted place.
 */
package com.dalteren.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;

import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

/**
 * The colors the windows take: the classic (system default) style file hands out the look and
 * feel's own colors, and fields follow their enabled and editable state (prefs panes, log panes).
 * Also the AWT menus the menu bar is built from.
 */
class GuiUtilsTest {

	@Test
	void classicStyleHandsOutTheLookAndFeelColors() {
		// The colors below are compared with the UIManager's only because the classic style is
		// active, so that check comes first.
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
		// Registering the field makes its background follow its state right away; the field starts
		// enabled and editable.
		GuiUtils.registerToggleControl(field);
		assertEquals(GuiUtils.getEditableBackground(), field.getBackground());
		field.setEnabled(false);
		assertEquals(GuiUtils.getDisabledBackground(), field.getBackground());
		// The editable and disabled colors are also compared with each other, so the check above
		// cannot pass with an unchanged background.
		assertNotEquals(GuiUtils.getEditableBackground(), field.getBackground());
		field.setEnabled(true);
		// An enabled but read-only field is a third state, with a color of its own.
		field.setEditable(false);
		assertEquals(GuiUtils.getNonEditableBackground(), field.getBackground());
	}

	@Test
	void aSortedListItemDisabledAndEnabledAgainComesBackInPlace() {
		assumeTrue(!GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		AWTGenericListMenu menu = new AWTGenericListMenu("Charts");
		AWTGenericMenuItem a = new AWTGenericMenuItem("a", null), b = new AWTGenericMenuItem("b", null);
		// b goes in before a, so the menu must order the items itself: the last asserts expect a
		// at index 0 and b at index 1.
		menu.insert(b);
		menu.insert(a);
		// Disabling removes the item from the menu, so the count falls from 2 to 1; enabling
		// brings it back.
		a.setEnabled(false);
		assertEquals(1, menu.getMenuItemCount());
		a.setEnabled(true);
		assertEquals(2, menu.getMenuItemCount());
		assertEquals(a, menu.getMenuItem(0));
		assertEquals(b, menu.getMenuItem(1));
	}
}
