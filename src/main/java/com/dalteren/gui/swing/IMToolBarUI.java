/*
 * Paints a tool bar with a two-band gradient over its whole area, then lets the base class draw.
 * The base color is either a per-instance color or the shared static one, and getMainBkColor
 * refreshes the shared color from GuiUtils whenever the global style file is reported as changed.
 */
package com.dalteren.gui.swing;

import com.dalteren.gui.GradientFactory;
import com.dalteren.gui.GuiUtils;
import com.dalteren.util.CSStyleFile;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolBarUI;

//
//  tool bar painting and handling
// 'sharedBKColor ' updating the color based on the global setting
public class IMToolBarUI extends BasicToolBarUI
{
	private static  Color       sharedBKColor = GuiUtils.getNormalBackground();	
	/**
	 * When this is null, getMainBkColor falls back to the shared color.
	 */
	private Color               privateBkColor = null;
	
    public static ComponentUI createUI(JComponent c)
    {
        return new IMToolBarUI();
    }
	
    
    protected Color getMainBkColor()
    {
    	Color bkColor = privateBkColor;
    	if (bkColor == null && GuiUtils.isGlobalStyleFileChanged())
    	{
    		sharedBKColor = GuiUtils.getNormalBackground();
    	}
    	if (bkColor == null) bkColor = sharedBKColor;
    	return bkColor;
    }
    
	@Override
	public void paint(Graphics g, JComponent c) 
	{
		final Dimension dmSize        = c.getSize();
		final Color     backColor     = getMainBkColor();
		final Color     topColor      = CSStyleFile.getLighterColor(backColor, 15);
		// For example, a height of 30 gives 14, so the lighter band covers rows 0 to 13 and the
		// base-color band starts at row 14.
		final int       halfHeight    = dmSize.height/2 - 1;
		
		Graphics2D g2d = (Graphics2D)(g.create());
	    GradientPaint gradientTop = GradientFactory.getGradient("menubar",topColor,dmSize.height,true);
	    GradientPaint gradientBot = GradientFactory.getGradient("menubar",backColor,dmSize.height,false);
	    
	    g2d.setPaint(gradientTop);
		g2d.fillRect(0,0,dmSize.width,halfHeight);
		
		g2d.setPaint(gradientBot);
		g2d.fillRect(0,halfHeight,dmSize.width,dmSize.height);
		
		super.paint(g,c);
	}




	
}
