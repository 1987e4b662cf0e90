package com.dalteren.gui.swing;

import java.awt.Graphics;

import javax.swing.JViewport;

/** <p>A viewport that does not paint an opaque background when it is not opaque.</p> */
public class NonOpaqueViewport extends JViewport {

	@Override
	protected void paintComponent(Graphics g) {

		if(!isOpaque() && getUI() != null) {

			// Let the UI paint without filling an opaque background
			Graphics scratchGraphics = (g == null ? null : g.create());

			try {
				ui.paint(scratchGraphics, this);
			}
			finally {
				if(scratchGraphics != null) {
					scratchGraphics.dispose();
				}
			}
		}
		else {
			super.paintComponent(g);
		}
	}
}
