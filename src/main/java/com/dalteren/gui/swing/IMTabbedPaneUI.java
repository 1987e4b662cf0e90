/*
 * Paints each tab's background as two stacked gradient bands built by GradientFactory from
 * look-and-feel colors in UIManager. createUI marks a JTabbedPane opaque before returning a fresh
 * UI. Each paintTabBackground call rebuilds both gradients and reuses the two rectangle fields, so
 * those fields hold only the values of the last tab painted.
 */
package com.dalteren.gui.swing;

import com.dalteren.gui.GradientFactory;
import com.dalteren.util.CSStyleFile;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class IMTabbedPaneUI extends BasicTabbedPaneUI
{
	/**
	 * Overwritten on every tab paint; a null gradient from GradientFactory skips that band.
	 */
	GradientPaint	    gradient_top			= null;
	GradientPaint       gradient_bottom			= null;
	/**
	 * Reused for every tab instead of allocating new rectangles on each paint.
	 */
	Rectangle           topRect                 = new Rectangle(0,0,1,1);
	Rectangle           botRect                 = new Rectangle(0,0,1,1);
	
    public static ComponentUI createUI(JComponent c)
    {
    	if (c instanceof JTabbedPane)
    	{
    		JTabbedPane tabPane = (JTabbedPane)c;
    		tabPane.setOpaque(true);
    	}
        return new IMTabbedPaneUI();
    }
    
	protected void paintTabBackground(Graphics g,int tabPlacement,int tabIndex,
                                      int x, int y, int w, int h, boolean isSelected)
	{
		Graphics2D  g2d = (Graphics2D)g;
		if (isSelected)
		{
			Color backColor = UIManager.getColor("TabbedPane.selected");
			if (backColor == null)
			{
				backColor = UIManager.getColor("List.selectionBackground");
			}
			// Selected tabs are lightened by 8, while the else branch darkens unselected tabs by
			// 10.
			backColor  = CSStyleFile.getLighterColor(backColor, 8);
			gradient_top    = GradientFactory.getGradient("pressed", backColor, h, true);
			gradient_bottom = GradientFactory.getGradient("pressed", backColor, h, false);
			
		}
		else
		{
			Color backColor = UIManager.getColor("TabbedPane.background");
			backColor = CSStyleFile.getDarkerColor(backColor, 10);
			gradient_top = GradientFactory.getGradient("normal", backColor, h, true);
			gradient_bottom = GradientFactory.getGradient("normal", backColor, h, false);
		}

		// Odd heights give the extra pixel to the lower band, e.g. h 25 gives 12 above and 13
		// below.
		int halfHeight = h/2;
		int otherHalf  = h - halfHeight;
		
		topRect.setBounds(x, y, w, halfHeight);
		botRect.setBounds(x, y+halfHeight, w, otherHalf);
		
		if (gradient_top != null)
		{
			g2d.setPaint(gradient_top);
			g2d.fill(topRect);
		}
		if (gradient_bottom != null)
		{
			g2d.setPaint(gradient_bottom);
			g2d.fill(botRect);
		}
			
	}
}
