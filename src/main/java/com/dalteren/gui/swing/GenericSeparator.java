package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GuiUtils;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JSeparator;
import javax.swing.plaf.SeparatorUI;
import javax.swing.plaf.basic.BasicSeparatorUI;

/**
 * A version of <code>JSeparator</code> class which uses Generic UI.
 *
 */
public class GenericSeparator extends JSeparator {

    /**
     * Creates a horizontal separator.
     */
    public GenericSeparator() {
	this(HORIZONTAL);
        setForeground(GuiUtils.getNormalBackground().darker());
        setBackground(GuiUtils.getNormalBackground().brighter());
    }

    /**
     * Creates a separator.
     * @param orientation an integer giving the orientation,
     *  one of <code>JSeparator.HORIZONTAL</code> or <code>JSeparator.VERTICAL</code>
     */
    public GenericSeparator(int orientation) {
	super(orientation);
        setForeground(GuiUtils.getNormalBackground().darker());
        setBackground(GuiUtils.getNormalBackground().brighter());
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.swing.JComponent#updateUI()
     */
    public void updateUI() {
	if (CUtils.isMac) {
	    // The JSeparator constructor calls updateUI before the colors are set, so on Mac the gray
	    // applies only after a later look-and-feel change.
	    setUI((SeparatorUI) BasicSeparatorUI.createUI(this));
	    setForeground(Color.gray);
	}
	else {
	    super.updateUI();
	}
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Component#getMaximumSize()
     */
    public Dimension getMaximumSize() {
	// Caps the maximum height of a horizontal separator at the preferred height, so layouts never
	// stretch it vertically.
	Dimension size = getPreferredSize();
	Dimension mSize = super.getMaximumSize();
	if (getOrientation() == HORIZONTAL) {
	    mSize.height = Math.min(mSize.height, size.height);
	}
	return mSize;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Component#getMinimumSize()
     */
    public Dimension getMinimumSize() {
	Dimension size = getPreferredSize();
	Dimension mSize = super.getMinimumSize();
	// A minimum taller than the preferred height is logged, then clamped.
	if (mSize.height > size.height) {
	    CDebug.error("GenericSeparator", "GenericSeparator minimum height > preferred height: " + mSize + " > " + size);
	    CDebug.out("GenericSeparator minimum height > preferred height: " + mSize + " > " + size);
	}
	mSize.height = Math.min(mSize.height, size.height);
	return mSize;
    }
}
