/*
 * Prints an AWT component across as many pages as it needs by splitting it into a grid of
 * page-sized tiles. The constructor and formatPages compute the tile origins from the shared page
 * setup's format. print repaginates when it is given a different format, then shifts the graphics
 * so the chosen tile lands in the page's imageable area.
 */
package com.dalteren.print;

import com.dalteren.gui.IJFXStatusPaneBase;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.LinkedList;

public class ComponentPrintable implements Printable
{
	protected final Component component;
	protected final PrintPageSetup pageSetup;
	/**
	 * Top-left corner of each page's tile in component coordinates, listed row by row; the array
	 * length is the page count.
	 */
	protected Point2D[] origins = new Point2D[ 0 ];

	public ComponentPrintable(
		Component component,
		PrintPageSetup pageSetup
	)
	{
		this.component = component;
		this.pageSetup = pageSetup;
		origins = paginate( pageSetup.getPageFormat() );
	} // ComponentPrintable()

	public int formatPages(
		PageFormat pageFormat
	)
	{
		PageFormat curPageFormat = pageSetup.getPageFormat();
		if (pageFormat != null)
		{
			// Repaginates only when the format differs, and stores the new format in the page
			// setup so later calls and other users of that setup see it; a null format keeps the
			// current pagination.
			if (!curPageFormat.equals( pageFormat ))
			{
				pageSetup.setPageFormat( pageFormat );
				origins = paginate( pageFormat );
			}
		}

		return ( origins.length );
	} // formatPages()

	public int print(
		Graphics graphics,
		PageFormat pageFormat,
		int pageIndex
	)
	{

		// Aligns the tiles with the printer's format before the index check, so the page count
		// matches the format actually in use.
		formatPages( pageFormat );
		if ((pageIndex < 0) || (pageIndex >= origins.length))
		{
			return ( Printable.NO_SUCH_PAGE );
		}

		Graphics2D g2 = (Graphics2D) graphics;
		Point2D origin = origins[ pageIndex ];
		// Moves the tile's origin onto the imageable corner; for example, tile (500, 700) with
		// imageable origin (72, 72) gives a translation of (-428, -628), so only that tile falls
		// on the page.
		g2.translate( (pageFormat.getImageableX() - origin.getX()), (pageFormat.getImageableY() - origin.getY()) );

		component.print( g2 );

		return ( Printable.PAGE_EXISTS );
	} // print()

	protected Point2D[] paginate(
		PageFormat pf
	)
	{
		double width = pf.getImageableWidth();
		double height = pf.getImageableHeight();

		Dimension d = getComponentImageableSize();
		int compWidth = d.width;
		int compHeight = d.height;

		LinkedList<Point2D> list = new LinkedList<Point2D>();
		// Rows go top to bottom and each row left to right: a 1000x1500 component on 500x700
		// imageable pages gives rows at 0, 700 and 1400 and columns at 0 and 500, so six pages,
		// with page 3 at (500, 700); a zero-size component yields no pages.
		for (double h = 0; h < compHeight; h += height)
		{
			for (double w = 0; w < compWidth; w += width)
			{
				list.add( new Point2D.Double( w, h ) );
			}
		}

		return ( list.toArray( new Point2D[ list.size() ] ) );
	} // paginate()

	/**
	 * Returns the imageable size if <code>component</code> is an <code>IJFXStatusPaneBase</code>
	 * (<code>IJFXStatusPaneBase.getImageableSize()</code> is invoked directly), otherwise the
	 * current size of <code>component</code>.
	 */
	protected Dimension getComponentImageableSize()
	{
		Dimension d;
		if (component instanceof IJFXStatusPaneBase)
		{
			IJFXStatusPaneBase jfxPane = (IJFXStatusPaneBase) component;
			d = jfxPane.getImageableSize();
		}
		else
		{
			d = component.getSize();
		}

		return ( d );
	} // getComponentImageableSize()

} // class ComponentPrintable
