package com.dalteren.gui.swing;

import com.dalteren.gui.GuiUtils;
import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuBarUI;

/**
 * Menu bar UI that paints a background lighter than the normal background.
 */
public class IMMenuBarUI extends BasicMenuBarUI
{
	
	/**
	 * Fallback when no private color is set; reloaded when the style file changes.
	 */
	private static  Color sharedBKColor = GuiUtils.getNormalBackground();
	private static  Color bkground_sample = StringUtils.strToAwtColor("#ffffff", Color.white);
   private Color privateBkColor = null;

	IMMenuBarUI (JMenuBar mb)
	{
		super ();
		menuBar = mb;
	} // IMMenuBarUI

	/**
		* The only public API create call is allowed OF THIS CLASS
		* 
		* @param x The component requesting this class
		*  
		* @return IMMenuBarUI The instance.
	 */
	public static ComponentUI createUI (JComponent x)
	{
		// x must be a JMenuBar, or the cast throws ClassCastException.
		return new IMMenuBarUI ( (JMenuBar) x);
	} // createUI

	protected Color getMainBkColor ()
	{
		Color bkColor = privateBkColor;

		if (bkColor == null && GuiUtils.isGlobalStyleFileChanged ())
		{
			sharedBKColor = GuiUtils.getButtonNScrollBarBaseColor ();
		} /* if (bkColor == null && GuiUtils.isGlobalStyleFileChanged ()) */

		if (bkColor == null)
			bkColor = sharedBKColor;

		return bkColor;
	} // getMainBkColor

	/**
	 * Stores the color and repaints the bar at once if it is known.
	 */
	public void updateMainBkColor (Color _mainBkColor)
	{
		privateBkColor = _mainBkColor;
		if (menuBar != null)
		{
			menuBar.repaint ();
		} /* if (menuBar != null) */
	} // updateMainBkColor

	@Override
	public void paint (Graphics g, JComponent c)
	{
		// The fill uses the normal background lightened by 12, not getMainBkColor. It is painted
		// before super.paint so the menu items draw over it.
		final Dimension dmSize = c.getSize ();
		Color bkColor = GuiUtils.getNormalBackground ();

		bkColor = CSStyleFile.getLighterColor (bkColor, 12);
		g.setColor (bkColor);
		g.fillRect (0, 0, dmSize.width, dmSize.height);

		super.paint (g, c);

	} // paint
}
