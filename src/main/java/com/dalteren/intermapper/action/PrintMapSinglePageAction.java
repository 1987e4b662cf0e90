/*
 * Variant of the map print action that fits the whole map on one page. Its printable paginates to
 * a single origin at (0,0). Its print method shrinks the component by one uniform factor so both
 * sides fit the imageable area, and it never enlarges the component. Around the paint call it
 * turns off RepaintManager double buffering and the component's opacity, then restores both.
 */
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

import javax.swing.JComponent;
import javax.swing.RepaintManager;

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
	protected Pageable createPageable( Component c, PrintPageSetup ps )
	{
		// Builds the book the same way as the parent, but with the single-page printable.
		return book( new ComponentSinglePagePrintable( c, ps ), ps.getPageFormat() );
	}
///////////////////////////////////////////////////////////
	private static class ComponentSinglePagePrintable extends ComponentPrintable
	{
		public ComponentSinglePagePrintable( Component c, PrintPageSetup ps )
		{
			super( c, ps );
		}
///////////////////////////////////////////////////////////
		public int print( Graphics g, PageFormat pf, int pageIndex )
		{
			int result;
			// Indices outside origins get NO_SUCH_PAGE, as the Printable contract expects.
			if( pageIndex < 0 || pageIndex >= origins.length ) {
				result = NO_SUCH_PAGE;
			} else {
				Graphics2D g2 = (Graphics2D)g;
				Point2D origin = origins[ pageIndex ];
				g2.translate( pf.getImageableX() - origin.getX(), pf.getImageableY() - origin.getY() );
				//
				boolean dbDisabled = disableDoubleBuffering( component );
				boolean opacityDisabled = disableOpacity( component );
				//
				int compWidth = component.getWidth(),
				    compHeight = component.getHeight();
				double pageWidth = pf.getImageableWidth(),
				       pageHeight = pf.getImageableHeight();
				//
				double scale = 0.0;
				if( compWidth > pageWidth ) {
					scale = pageWidth / compWidth;
				}
				//
				if( compHeight > pageHeight ) {
					// The smaller factor wins so both sides fit: an 800x1400 component on a
					// 500x700 area gives 0.625 wide and 0.5 tall, so 0.5 is used.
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
				component.paint( g2 );
				//
				if( scaling ) {
					// Undoes the scale on g2, so later drawing on this Graphics is unscaled again.
					double inverseScale = 1.0 / scale;
					g2.scale( inverseScale, inverseScale );
				}
				//
				restoreOpacity( component, opacityDisabled );
				// dbDisabled is true only when buffering was on, so buffering is switched back on
				// only in that case.
				if( dbDisabled ) restoreDoubleBuffering( component, dbDisabled );
				//
				result = PAGE_EXISTS;
			}
			return result;
		}
///////////////////////////////////////////////////////////
		protected Point2D[] paginate( PageFormat pf )
		{
			// One origin at the component's top-left: the whole map is a single page.
			return new Point2D[] { new Point2D.Double( 0.0, 0.0 ) };
		}
///////////////////////////////////////////////////////////
		/** Turns off double buffering for c; true when it was on. */
		private static boolean disableDoubleBuffering( Component c )
		{
			RepaintManager manager = RepaintManager.currentManager( c );
			boolean enabled = manager.isDoubleBufferingEnabled();
			manager.setDoubleBufferingEnabled( false );
			return enabled;
		}
///////////////////////////////////////////////////////////
		private static void restoreDoubleBuffering( Component c, boolean enabled )
		{
			RepaintManager.currentManager( c ).setDoubleBufferingEnabled( enabled );
		}
///////////////////////////////////////////////////////////
		/** Makes an opaque Swing component transparent, so its background is not printed; true when it was opaque. */
		private static boolean disableOpacity( Component c )
		{
			boolean opaque = c instanceof JComponent && ( (JComponent)c ).isOpaque();
			if( opaque ) ( (JComponent)c ).setOpaque( false );
			return opaque;
		}
///////////////////////////////////////////////////////////
		private static void restoreOpacity( Component c, boolean opaque )
		{
			if( opaque ) ( (JComponent)c ).setOpaque( true );
		}
	}
}
