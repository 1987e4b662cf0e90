/*
 * Drives IMMLPane directly: it sets plain text, marked-up text, empty text and escaped control
 * characters, paints into an offscreen image and checks getTextLength or the plainText field.
 * Tests that paint are skipped without a display.
 */
package com.dalteren.gui.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;

import org.junit.jupiter.api.Test;

/** The notice and status panes: plain text (no style runs) is laid out and painted like styled text. */
class IMMLPaneTest {
	@Test
	void plainAndStyledTextAreLaidOutAndPainted() {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the pane needs a display (xvfb-run)");
		IMMLPane pane = new IMMLPane(true);
		// The pane gets a size before painting, so the layout has a width to wrap to.
		pane.setSize(200, 100);
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
		pane.setText("The demo session ends in 59 minutes.");
		pane.paint(image.getGraphics());
		// For unstyled text the expected length is the sentence plus one more character.
		assertEquals("The demo session ends in 59 minutes.".length() + 1, pane.getTextLength());
		pane.setText("No valid key. \\U2#Rgtr\\Register\\P0\\.");
		pane.paint(image.getGraphics());
		// The escape sequences add no characters, so the expected length counts only the visible
		// words.
		assertEquals("No valid key. Register.".length(), pane.getTextLength());
	}

	@Test
	void aPaneNarrowerThanItsPaddingIsPainted() {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the pane needs a display (xvfb-run)");
		IMMLPane pane = new IMMLPane(true);
		// A 20-pixel border on each side leaves a 10-pixel-wide pane no room for text.
		pane.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20)); // the padding of the licence notice
		pane.setText("This client has no valid licence key. Register a licence key or request a trial licence.");
		pane.setSize(10, 100); // a notice window before it gets its size
		// Painting at a width smaller than the padding passes when it throws nothing.
		pane.paint(new BufferedImage(10, 100, BufferedImage.TYPE_INT_ARGB).getGraphics());
	}

	@Test
	void emptyTextIsSet() {
		// This test sets no size and paints nothing, so it also runs without a display.
		IMMLPane pane = new IMMLPane(true);
		pane.setText("");
		assertEquals(0, pane.getTextLength());
	}

	@Test
	void escapedNewlineAndTabBecomeALineBreakAndATab() {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the pane needs a display (xvfb-run)");
		IMMLPane pane = new IMMLPane(true);
		pane.setText("ab\\ncd");
		// The two-character escape \n becomes a real line end, and plainText ends with one more
		// line end. The same happens below for \t and a tab.
		assertEquals("ab\ncd\n", pane.plainText);
		pane.setText("ab\\tcd");
		assertEquals("ab\tcd\n", pane.plainText);
	}
}
