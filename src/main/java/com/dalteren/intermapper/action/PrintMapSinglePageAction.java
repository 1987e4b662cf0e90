package com.dalteren.intermapper.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.print.ComponentPrintable;
import com.dalteren.print.PrintPageSetup;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;

/**
 * It prints the entire map onto a single page.
 **/
public class PrintMapSinglePageAction extends PrintMapAction
{
	public PrintMapSinglePageAction( CIMDocPanel panel, PrintPageSetup setup )
	{
		super( panel, setup );
		putValue( NAME, "print_single_page" );
	}
///////////////////////////////////////////////////////////
	protected Pageable createPageable( Component c, PageFormat pf )
	{
		// Prints the whole map onto a single page.
		return new ComponentSinglePagePrintable( c, pf );
	}
///////////////////////////////////////////////////////////
	private static class ComponentSinglePagePrintable extends ComponentPrintable
	{
		public ComponentSinglePagePrintable( Component c, PageFormat pf )
		{
			super( c, pf );
		}
///////////////////////////////////////////////////////////
		public int print( Graphics g, PageFormat pf, int pageIndex )
		{
			int result;
			// paginate yields one origin, so index 0 is the only page.
			if( pageIndex < 0 || pageIndex >= origins.length ) {
				result = NO_SUCH_PAGE;
			} else {
				Graphics2D g2 = (Graphics2D)g;
				Point2D origin = origins[ pageIndex ];
				g2.translate( pf.getImageableX() - origin.getX(), pf.getImageableY() - origin.getY() );
				//
				boolean dbDisabled = disableDoubleBuffering( mComponent );
				boolean opacityDisabled = disableOpacity( mComponent );
				//
				int compWidth = mComponent.getWidth(),
				    compHeight = mComponent.getHeight();
				double pageWidth = pf.getImageableWidth(),
				       pageHeight = pf.getImageableHeight();
				//
				double scale = 0.0;
				// Zero means no scaling. The map is only shrunk, never enlarged. For example, a
				// 1000x500 map on a 500x700 area scales by 0.5 and becomes 500x250.
				if( compWidth > pageWidth ) {
					scale = pageWidth / compWidth;
				}
				//
				if( compHeight > pageHeight ) {
					// The smaller ratio wins, so both dimensions fit.
					double vScale = pageHeight / compHeight;
					if( scale == 0.0 || vScale < scale ) {
						scale = vScale;
					}
				}
				//
				boolean scaling = scale != 0.0;
				if( scaling ) {
					g2.scale( scale, scale );
				}
				//
				mComponent.paint( g2 );
				//
				if( scaling ) {
					// Undoes the scale so later drawing on g2 uses the old scale. The translation
					// is left in place.
					double inverseScale = 1.0 / scale;
					g2.scale( inverseScale, inverseScale );
				}
				//
				restoreOpacity( mComponent, opacityDisabled );
				if( dbDisabled ) restoreDoubleBuffering( mComponent, dbDisabled );
				//
				result = PAGE_EXISTS;
			}
			return result;
		}
///////////////////////////////////////////////////////////
		protected Point2D[] paginate( Component c, PageFormat pf )
		{
			return new Point2D[] { new Point2D.Double( 0.0, 0.0 ) };
		}
	}
}
