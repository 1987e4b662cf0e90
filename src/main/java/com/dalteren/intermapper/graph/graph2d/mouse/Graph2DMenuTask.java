package com.dalteren.intermapper.graph.graph2d.mouse;

import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.intermapper.Map;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.ActionMap;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Base for tasks that only show a popup menu; the tracking and cancel calls do nothing.
 */
public abstract class Graph2DMenuTask extends Graph2DMouseTask {
	
	/** Show the popup menu at the event coordinates,
	 * on the event's component.
	 */
	public void show(MouseEvent evt){
		// Subclasses call this from their constructor, so getActionMap, getMenu and getPrefix must
		// not depend on state set after that call.
		showPopupMenu(this.getActionMap(), this.getMenu(), this.getPrefix(), evt.getComponent(), evt.getX(), evt.getY());
	}

	protected abstract ActionMap getActionMap();
	
	/* (non-Javadoc)
	 * @see com.dalteren.intermapper.graph.graph2d.mouse.Graph2DMouseTask#keepTracking(java.awt.event.MouseEvent)
	 */
	public void keepTracking(MouseEvent evt){
		// Not implemented
	}

	/* (non-Javadoc)
	 * @see com.dalteren.intermapper.graph.graph2d.mouse.Graph2DMouseTask#stopTracking(java.awt.event.MouseEvent)
	 */
	public void stopTracking(MouseEvent evt){
		// Not implemented
	}

	/* (non-Javadoc)
	 * @see com.dalteren.intermapper.graph.graph2d.mouse.Graph2DMouseTask#cancel()
	 */
	public void cancel(){
		// Not implemented
	}
	
	/* (non-Javadoc)
	 * @see com.dalteren.intermapper.graph.graph2d.mouse.Graph2DMouseTask#update(java.awt.Graphics, java.awt.Color)
	 */
	public void update(Graphics g, Color bg){
		// Not implemented
	}

	protected abstract String getMenu();
	protected abstract String getPrefix();
	
	/**	Show the popup menu at the given coordinates of the component,
	 *	and set the context point of the enclosing Map, if any.
	 */
	public static void showPopupMenu(ActionMap actions, String menu, String prefix, Component c, int x, int y){
		// Get the Map out of the Graph2D so we can set the contextPoint.
		Component gComp = c;
		// Walks up the ancestors to the enclosing Map. If there is none, no context point is set,
		// but the menu is still shown.
		while (gComp != null  &&  !(gComp instanceof Map))
		{
			gComp = gComp.getParent();
		}
		if (gComp != null)
		{
			int cx;
			int cy;
			if (gComp != c)
			{
				// The point is converted only when c is a descendant of the Map rather than the
				// Map itself.
				Point gPoint = SwingUtilities.convertPoint(c, x, y, gComp);
				cx = gPoint.x;
				cy = gPoint.y;
			}
			else
			{
				cx = x;
				cy = y;
			}
			Map map = (Map)gComp;
			float scale = map.getScale();
			if (scale != 1.0f)
			{
				// The context point is stored unscaled. Map x 300 at scale 1.5 becomes 200.
				cx = (int)(cx / scale);
				cy = (int)(cy / scale);
			}
					
			map.setContextPoint(cx, cy);
		}
	
		// The menu is built from the named resource under com/dalteren/resource/, along with the
		// shared menu and menu_default resources.
		JPopupMenu popupMenu = new MenuBuilder(actions, prefix, "com/dalteren/resource/" + menu, "com/dalteren/resource/menu", "com/dalteren/resource/menu_default").getJPopupMenu();
		// A heavyweight popup can appear over heavyweight components.
		popupMenu.setLightWeightPopupEnabled(false);
		
		// An empty menu is never shown; it is only emptied.
		if (popupMenu.getComponentCount() > 0)
		{
			popupMenu.addPopupMenuListener(new MenuListener());
			popupMenu.show(c, x, y);
		}
		else
		{
			disposePopupMenu(popupMenu);
		}
	}
	
	private static void disposePopupMenu(JPopupMenu popup)
	{
		if (!popup.isVisible())
		{
			popup.removeAll();
		}
	}
	
	private static class MenuListener implements PopupMenuListener
	{
		public void popupMenuWillBecomeVisible(PopupMenuEvent e)
		{
		}
	
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
		{
			final JPopupMenu popup = (JPopupMenu)e.getSource();
			
			// Disposal is deferred until the hide has finished. dispose() rechecks visibility, so
			// a menu shown again in the meantime is kept.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					dispose(popup);
				}
			});
		}
	
		public void popupMenuCanceled(PopupMenuEvent e)
		{
			dispose((JPopupMenu)e.getSource());
		}
		
		private void dispose(JPopupMenu popup)
		{
			if (!popup.isVisible())
			{
				// The listener is removed before the menu is emptied, so it does not fire for this
				// popup again.
				popup.removePopupMenuListener(this);
				Graph2DMenuTask.disposePopupMenu(popup);
			}
		}
	}
}
