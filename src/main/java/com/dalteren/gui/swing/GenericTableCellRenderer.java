package com.dalteren.gui.swing;

import com.dalteren.CUtils;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Workaround for Mac-OS specific problems:
 * - Always opaque
 */
public class GenericTableCellRenderer extends DefaultTableCellRenderer {

    /**
     * One shared instance for all tables.
     */
    private static final GenericTableCellRenderer INSTANCE =
	new GenericTableCellRenderer();

    public static GenericTableCellRenderer getInstance() {
	return INSTANCE;
    }
    
    /** 
     * Always true on Macintosh
     */
    public boolean isOpaque() {
	// On Mac the cell always reports opaque, so its background is painted.
	return CUtils.isMac || super.isOpaque();
    }
    
}
