package com.dalteren.gui.swing;

import java.awt.Component;

import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A generic scroll pane that supports the ability to add scroll areas at
 * the ends and corners of the scroll bars.
 * @see JComponent
 * @see JScrollPane
 */
public class CorneredScrollPane extends GenericScrollPane
{
    // class members
    public static final String SCROLL_AREA_LEFT   = "SCROLL_AREA_LEFT";
    public static final String SCROLL_AREA_RIGHT  = "SCROLL_AREA_RIGHT";
    public static final String SCROLL_AREA_TOP    = "SCROLL_AREA_TOP";
    public static final String SCROLL_AREA_BOTTOM = "SCROLL_AREA_BOTTOM";    
    
    // instance data
    private Component mScrollAreaLeft, mScrollAreaRight;
    private Component mScrollAreaTop, mScrollAreaBottom;

	private final boolean generateChangeEventsOnViewChanges;

    // constructors
    public CorneredScrollPane(Component view, boolean generateChangeEvents)
	{
		// Both scroll bars are always shown, because the layout hides the scroll areas whenever
		// their scroll bar is not showing.
		super(view, VERTICAL_SCROLLBAR_ALWAYS, HORIZONTAL_SCROLLBAR_ALWAYS);
		generateChangeEventsOnViewChanges = generateChangeEvents;

        // force a layout manager that knows about our special scroll bar
        // areas.
        CorneredScrollPaneLayout layout = new CorneredScrollPaneLayout();
        setLayout(layout);
        layout.syncWithScrollPane(this);
    }
    
    public CorneredScrollPane(Component view)
	{
		this(view, false);
    }
    
    public CorneredScrollPane()
	{
		this(null, false);
    }

    public CorneredScrollPane(boolean generateChangeEvents)
	{
		this(null, generateChangeEvents);
    }

    // Methods
    public Component getScrollArea(String key) {
        // key must be non-null. Unknown keys return null here, while setScrollArea throws for
        // them.
        if (key.equals(SCROLL_AREA_LEFT))
            return mScrollAreaLeft;
        if (key.equals(SCROLL_AREA_RIGHT))
            return mScrollAreaRight;
        if (key.equals(SCROLL_AREA_TOP))
            return mScrollAreaTop;
        if (key.equals(SCROLL_AREA_BOTTOM))
            return mScrollAreaBottom;
        return null;
    }
    
    public void setScrollArea(String key, Component component) {
        Component old;
        
        if (key.equals(SCROLL_AREA_LEFT)) {
            old = mScrollAreaLeft;
            mScrollAreaLeft = component;
        }
        else if (key.equals(SCROLL_AREA_RIGHT)) {
            old = mScrollAreaRight;
            mScrollAreaRight = component;
        }
        else if (key.equals(SCROLL_AREA_TOP)) {
            old = mScrollAreaTop;
            mScrollAreaTop = component;
        }
        else if (key.equals(SCROLL_AREA_BOTTOM)) {
            old = mScrollAreaBottom;
            mScrollAreaBottom = component;
        }
        else {
            throw new IllegalArgumentException("invalid area key: \"" + key + "\"");
        }
        
        // The key string becomes the layout constraint, so the layout replaces whatever component
        // held that slot before. A null component empties the slot.
        if (component != null)
            add(component, key);
        else if (old != null)
            remove(old);
        // The property name is the area key, and the old value is the previous component in that
        // slot.
        firePropertyChange(key, old, component);
    }

	@Override
	public final void setViewport (final JViewport viewport) {
		super.setViewport(viewport);
		/* Optionally notify the new viewport's change listeners. */
		if (generateChangeEventsOnViewChanges) {
			// One event is created only if there is a listener, and it is shared by all of them.
			// Listeners are called directly, on every viewport replacement.
			ChangeEvent e = null;
			for (ChangeListener l: viewport.getListeners(ChangeListener.class)) {
				if (e == null)
					e = new ChangeEvent(viewport);
				l.stateChanged(e);
			}
		}
	}
}
