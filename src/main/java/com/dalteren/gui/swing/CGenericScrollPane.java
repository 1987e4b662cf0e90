package com.dalteren.gui.swing;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * This class extends the standard JScrollPane with
 * additional scroll areas on each edge.
 * By default, these areas are empty, but applications
 * can add components using setScrollArea(); the component
 * is added with the area key as its layout constraint.
 */
public class CGenericScrollPane extends JScrollPane
{
	// *** public interface ***

	// scroll area keys and constraints
	public static final String		SCROLL_AREA_LEFT 		=	"SCROLL_AREA_LEFT";
	public static final String		SCROLL_AREA_RIGHT 		=	"SCROLL_AREA_RIGHT";
	public static final String		SCROLL_AREA_TOP 		=	"SCROLL_AREA_TOP";
	public static final String		SCROLL_AREA_BOTTOM 		=	"SCROLL_AREA_BOTTOM";

	public CGenericScrollPane(Component view)
	{
		super(view, 
			VERTICAL_SCROLLBAR_ALWAYS,
			HORIZONTAL_SCROLLBAR_ALWAYS);

		CGenericScrollPaneLayout cspLayout = new CGenericScrollPaneLayout();
		// The layout is swapped after super() has created the viewport and scrollbars, so it must
		// be synced to adopt them.
		setLayout(cspLayout);
		cspLayout.syncWithScrollPane(this);
	}

	public CGenericScrollPane()
	{
		this(null);
	}

	public Component getScrollArea(String key)
	{
		// The literals match the SCROLL_AREA_* constants, and any other key yields null.
		if (key.equals("SCROLL_AREA_LEFT"))
		{
			return(mScrollAreaLeft);
		}
		if (key.equals("SCROLL_AREA_RIGHT"))
		{
			return(mScrollAreaRight);
		}
		if (key.equals("SCROLL_AREA_TOP"))
		{
			return(mScrollAreaTop);
		}
		if (key.equals("SCROLL_AREA_BOTTOM"))
		{
			return(mScrollAreaBottom);
		}
		return(null);
	}

	public void setScrollArea(String key, Component area)
	{
		Component old;
		if (key.equals("SCROLL_AREA_LEFT"))
		{
			old=mScrollAreaLeft;
			mScrollAreaLeft=area;
		}
		else if (key.equals("SCROLL_AREA_RIGHT"))
		{
			old=mScrollAreaRight;
			mScrollAreaRight=area;
		}
		else if (key.equals("SCROLL_AREA_TOP"))
		{
			old=mScrollAreaTop;
			mScrollAreaTop=area;
		}
		else if (key.equals("SCROLL_AREA_BOTTOM"))
		{
			old=mScrollAreaBottom;
			mScrollAreaBottom=area;
		}
		else
		{
			// An unknown key throws before any field is changed or any component is added.
			throw new IllegalArgumentException("invalid area key");
		}
		// A null area empties the slot.
		if (area != null)
			add(area, key);
		else if (old != null)
			remove(old);
		// The area key doubles as the property name, so listeners subscribe per edge.
		firePropertyChange(key, old, area);
	}

	// *** private data ***

	private Component mScrollAreaLeft;
	private Component mScrollAreaRight;
	private Component mScrollAreaTop;
	private Component mScrollAreaBottom;
}
