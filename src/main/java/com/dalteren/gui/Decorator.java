/*
 * Callback that paints extra graphics onto a component inside the rectangle at (x0, y0) of the
 * given width and height.
 */
package com.dalteren.gui;

import java.awt.Component;
import java.awt.Graphics;

public interface Decorator {

	//////////////////////////////////////////////////////////////////////

	void paint (final Component comp,
		final Graphics g, final int x0, final int y0, final int width,
		final int height);

	//////////////////////////////////////////////////////////////////////

}
