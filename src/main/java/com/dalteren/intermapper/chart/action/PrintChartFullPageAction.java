/*
 * Prints a chart component scaled separately in x and y so that it fills the printable area of one
 * page. The action supplies FullPagePrintable as its printable. That printable reports a single
 * page origin. For a valid page it shifts the graphics origin to the imageable area, scales,
 * prints the component, and then reverses the scale.
 */
package com.dalteren.intermapper.chart.action;

import com.dalteren.gui.swing.action.PrintComponentAction;
import com.dalteren.print.ComponentPrintable;
import com.dalteren.print.PrintPageSetup;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

/**
    Print a chart, stretched to fill the full page.
**/
public class PrintChartFullPageAction
    extends PrintComponentAction
{
    public PrintChartFullPageAction(Component c, String title,
                                    PrintPageSetup pps)
    {  super(c, title, pps, true);  }


    protected ComponentPrintable createPrintable(Component c,
                                                 PrintPageSetup pps)
    {  return new FullPagePrintable(c, pps);  }


    //  Private Classes  --------------------------------------------------------

    private static class FullPagePrintable
        extends ComponentPrintable
    {
        public FullPagePrintable(Component c, PrintPageSetup pps)
        {  super(c, pps);  }

        /**
         * Pages are recomputed from the page format on every call before pageIndex is checked
         * against origins, so an index outside that array yields NO_SUCH_PAGE.
         */
        public int print(Graphics g, PageFormat pageFormat, int pageIndex)
        {
            formatPages(pageFormat);
            
            if ((pageIndex < 0) || (pageIndex >= origins.length))
                return Printable.NO_SUCH_PAGE;

            Graphics2D g2 = (Graphics2D)g;
            Point2D origin = origins[pageIndex];

            //move paint origin
            g2.translate((pageFormat.getImageableX() - origin.getX()),
                         (pageFormat.getImageableY() - origin.getY()));
            //now (0,0) is at the imageable top left for this page

            //stretch to fill pageFormat
            int width = component.getWidth();
            int height = component.getHeight();

            // The x and y factors are computed independently, so the aspect ratio is not kept: a
            // 600x300 component on a 468x648 imageable area is scaled by 0.78 and 2.16.
            double dimension = pageFormat.getImageableWidth();
            double sx = dimension/((double)width);
            dimension = pageFormat.getImageableHeight();
            double sy = dimension/((double)height);
            g2.scale(sx, sy);
            component.print(g2);
            // The inverse factors restore the scale that was in place before the component was
            // printed.
            g2.scale(1/sx, 1/sy);
            
            return Printable.PAGE_EXISTS;  
        }


        /**
         * A single origin at (0,0) describes the one page onto which the whole component is
         * stretched.
         */
        protected Point2D[] paginate(PageFormat pageFormat)
        {  return new Point2D[] { new Point2D.Double(0, 0) };  }
    }
}
