/*
 * Process-wide shared page setup that holds one PageFormat, which defaults on first read to the
 * printer job's default page.
 */
package com.dalteren.print;

import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;

public class DefaultPrintPageSetup implements PrintPageSetup
{
	private static final DefaultPrintPageSetup INSTANCE = new DefaultPrintPageSetup();
	private PageFormat pageFormat;

	public static final DefaultPrintPageSetup getDefaultPrintPageSetup()
	{
		return ( INSTANCE );
	} // getDefaultPrintPageSetup()

	public void setPageFormat(
		PageFormat pageFormat
	)
	{
		this.pageFormat = pageFormat;
	} // setPageFormat()

	public PageFormat getPageFormat()
	{
		// The format is looked up lazily; if no printer job exists or the lookup throws, null is
		// returned and the lookup runs again on the next call.
		if (pageFormat == null)
		{
			try
			{
				PrinterJob printJob = PrinterJob.getPrinterJob();
				if (printJob != null)
				{
					pageFormat = printJob.defaultPage();
				}
			}
			catch (Throwable e)
			{

			}
		}

		return ( pageFormat );
	} // getPageFormat()
	
} // class DefaultPrintPageSetup
