/*
 * Highlight variant that erases in XOR mode instead of painting over with the background colour,
 * and whose stop does not repaint.
 */
package com.dalteren.intermapper.graph.graph2d.drawable;

import com.dalteren.intermapper.graph.graph2d.Device;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class XORDeviceHighlight extends DeviceHighlight
{
	XORDeviceHighlight( Device d )
	{
		super( d );
	}
///////////////////////////////////////////////////////////
	public void erase( Graphics g, Color erase_color )
	{
		if( tick >= 0 && tick < MAX_TICKS ) {
			// Drawing black in XOR against erase_color turns black outline pixels into
			// erase_color, undoing the box painted earlier.
			g.setXORMode( erase_color );
			g.setColor( Color.black );
			Graphics2D g2 = (Graphics2D)g;
			g2.setStroke( DEFAULT_STROKE );
			drawHighlight( g2, x[ tick ], y[ tick ], w[ tick ], h[ tick ] );
			// Back to paint mode so later drawing on g is not XORed.
			g.setPaintMode();
		}
	}
///////////////////////////////////////////////////////////
	public void stop()
	{
		graph.changeAnimationPriority( priority(), -1, this );
	}
}
