/*
 * Declares a setter and getter pair for a java.awt.print PageFormat.
 */
package com.dalteren.print;

import java.awt.print.PageFormat;

public interface PrintPageSetup {
    public void setPageFormat(PageFormat format);
    public PageFormat getPageFormat();
}
