package com.dalteren.gui.swing.action;

import com.dalteren.print.ComponentPrintable;
import com.dalteren.print.PrintPageSetup;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.JComponent;

/**
 * Prints one component, either paginated across pages or scaled onto a single page. The job name
 * comes from the title, or else from the component's client property.
 */
public class PrintComponentAction
extends PrintAction
{
    /** Client property key of the component that holds the print job name. It is checked when
     * no job title was given to this print action.
     */
	public static final String PRINTJOB_NAME_KEY = "print-job.name";

    /** If true, then the print is scaled to fit on one page.  */
	protected final boolean scaleToFitPage;

	/** The assigned job name for this print action. */
	protected String jobTitle;

    /** The component being printed. */
	protected Component component;

    /** Prints the specified component, paginated over as many pages as needed.
     * @param c the component to print.
     * @param title the name to use for the print job.
     * @param pps the PrintPageSetup that specifies the user's controls and results of print parameter selection
     */
    public PrintComponentAction(Component c, String title, PrintPageSetup pps)
    {
        this(c, title, pps, false);
    }

    /** Prints the specified component.
     * @param c the component to print.
     * @param title the name to use for the print job.
     * @param pps the PrintPageSetup that specifies the user's controls and results of print parameter selection
     * @param printSinglePage if true, then the whole component is scaled to fit on one page
     */
    public PrintComponentAction(Component c, String title, PrintPageSetup pps, boolean printSinglePage)
    {
        super(pps);
        component = c;
        jobTitle = title;
        scaleToFitPage = printSinglePage;
        // The single-page variant gets its own NAME key, so it can sit in a menu next to the
        // paginated one.
        if (scaleToFitPage)
        	putValue(NAME, "print_single_page");
    }

    /** Handles the "print" menu selection. */
    public void actionPerformed(ActionEvent e)
    {
    	// Runs on every invocation before the superclass prints, so the Book matches the
    	// component's current size and the current page format.
    	initPrinting();
        super.actionPerformed(e);
    }

    /** Sets the printable and pageable instance variables. */
    protected void initPrinting()
    {
		ComponentPrintable compPrinter = createPrintable(component, setup);
        printable = compPrinter;
        Book book = new Book();
        final PageFormat format = setup.getPageFormat();
        // formatPages supplies the page count, and every page in the Book shares this one
        // PageFormat.
        book.append(compPrinter, format, compPrinter.formatPages(format));
        pageable = book;
        
        jobName = jobTitle;
        // An explicit title always wins. The client property is read only when no title was given
        // and the component is a JComponent.
        if (jobName == null && component instanceof JComponent)
        {
	        Object name = ((JComponent)component).getClientProperty(PRINTJOB_NAME_KEY);
	        if (name != null)
	        	jobName = name.toString();
        }
    }
    
    /** Creates the single page or multiple page component printable. */
    protected ComponentPrintable createPrintable(Component c, PrintPageSetup pps)
    {
    	ComponentPrintable compPrintable;
    	if (scaleToFitPage)
    	{
    		compPrintable = new ComponentSinglePagePrintable(c, pps);
    	}
    	else
    	{
    		compPrintable = new ComponentPrintable(c, pps);
    	}
    	return compPrintable;
    }

    /** Custom ComponentPrintable that does not paginate the component; the whole component is rendered,
     * and scaled, if necessary, to fit on one page.
     */
    private static class ComponentSinglePagePrintable
    extends ComponentPrintable
    {
        public ComponentSinglePagePrintable(Component c, PrintPageSetup pps)
        {
			super(c, pps);
        }

        public int print(Graphics g, PageFormat pageFormat, int pageIndex)
        {
            // format may not have been called
            formatPages(pageFormat);

            // paginate yields a single origin, so only page 0 exists here.
            if (pageIndex < 0 || pageIndex >= origins.length)
                    return Printable.NO_SUCH_PAGE;

			Graphics2D g2 = (Graphics2D)g;

			final Point2D origin = origins[pageIndex];
            // This translation happens before any scaling, so it is in page units.
            g2.translate(pageFormat.getImageableX()-origin.getX(), pageFormat.getImageableY()-origin.getY());

			final int width = component.getWidth();
			final int height = component.getHeight();

			// A scale of 0 means no scaling. A component smaller than the imageable area is never
			// enlarged. Example: width 1000 on a 500-wide area gives 0.5; height 800 on a 700-high
			// area gives 0.875; the smaller value, 0.5, is kept so both dimensions fit.
			double scale = 0;
			double dimension = pageFormat.getImageableWidth();
			if (width > dimension)
			{
				scale = dimension / width;
			}

			dimension = pageFormat.getImageableHeight();
			if (height > dimension)
			{
				final double sy = dimension / height;
				if (scale == 0 || sy < scale)
					scale = sy;
			}
			
			final boolean scaledToFit = (scale != 0);
			if (scaledToFit)
				g2.scale(scale, scale);

			component.print(g2);

			// Restore the original scaling factor if one was applied above.
			if (scaledToFit)
			{
				// Undoes the scaling with the reciprocal, for example 0.5 followed by 2.
				scale = 1 / scale;
				g2.scale(scale, scale);
			}

			return Printable.PAGE_EXISTS;
		}

		/** Overridden to return only one page, no matter what the page size, since the entire component is rendered on one page. */
		protected Point2D[] paginate(PageFormat format)
		{
			// With the origin at (0,0), the translation in print only moves to the imageable
			// corner.
			return new Point2D[] { new Point2D.Double(0, 0) };
		}
	}
}
