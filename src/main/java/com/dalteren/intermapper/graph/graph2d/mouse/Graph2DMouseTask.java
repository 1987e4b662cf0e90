package com.dalteren.intermapper.graph.graph2d.mouse;

import com.dalteren.gui.Paintable;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**	Manages a model of the task which the user might perform with 
 * a tracking mouse.
 * Callback methods are defined here to respond to Graph2D's incoming
 * MouseEvents and MouseMotionEvents.
 * Also implements Paintable to provide update() functionality. 
 * 
 */
public abstract class Graph2DMouseTask implements Paintable
{
	/** Defined in Paintable -- this is an override.
	 * This has to be totally on top, so it must have the highest possible priority.
	 */
	public int priority()
	{
		return Integer.MAX_VALUE;
	}

	/** Defined in Paintable -- this is an override.
	 * This MouseTask is the same as that returned by priority().
	 * This has to be totally on top, so it must have the highest maxPriority as well.
	 */
	public int maxPriority()
	{
		// Tied to priority(), so overriding priority() changes both.
		return priority();
	}


	public abstract void keepTracking(MouseEvent evt);

	public abstract void stopTracking(MouseEvent evt);

	/** Pass me off an opportunity to clean up if the tracking is cancelled
	 * (for example if the order of managed Paintables changes).
	 */
	public abstract void cancel();

	/* (non-Javadoc)
	 * @see com.dalteren.gui.Paintable#update(java.awt.Graphics, java.awt.Color)
	 */
	public void update(Graphics g, Color bg)
	{
		// Erasing first clears the previous frame before the new one is drawn. Subclasses override
		// erase and paint rather than update.
		erase(g, bg);
		paint(g);
	}

	/* (non-Javadoc)
	 * @see com.dalteren.gui.Paintable#erase(java.awt.Graphics, java.awt.Color)
	 */
	public void erase(Graphics g, Color bg)
	{
	}

	/* (non-Javadoc)
	 * @see com.dalteren.gui.Paintable#paint(java.awt.Graphics)
	 */
	public void paint(Graphics g)
	{
	}

	/* (non-Javadoc)
	 * Default implementation -- don't re-paint() unless explicitly requested.
	 * @see com.dalteren.gui.Paintable#getBounds()
	 */
	public Rectangle getBounds()
	{
		return null;
	}

	/* (non-Javadoc)
	 * Default implementation -- never intersects.
	 * @see com.dalteren.gui.Paintable#intersects(java.awt.Rectangle)
	 */
	public boolean intersects(Rectangle rect)
	{
		return false;
	}
}
