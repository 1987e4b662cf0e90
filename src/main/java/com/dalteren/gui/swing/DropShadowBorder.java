package com.dalteren.gui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * <p>A Simple drop shadow border that can be attached to a component.</p>
 * <p>Use this border like any other.</p>
 * <ul>
 * <li><pre>
 *        DropShadowBorder shadowBorder = new DropShadowBorder(3);
 *        JPanel panel = new JPanel();
 *        panel.setBorder(shadowBorder);
 * 
 * </pre>
 * </li>
 * </ul>
 */
public class DropShadowBorder extends AbstractBorder
{

	/**
	 * One colour per layer, drawn top to bottom. Layers are capped at length - 1, so the last
	 * colour is never drawn.
	 */
	protected Color[] dropShadeColors =
			{Color.white, Color.white, Color.white, Color.white};
	protected int shadeLayer = 0;
	protected Insets insets = new Insets(0, 0, 0, 0);

	/**
	 * Constructs a drop shadow with the specified number of layers.
	 * <p>The color shade can be controlled by modifying the dropShadeColors
	 * array. Initally the shadow is drawn in solid white to blend with any
	 * theme background.</p>
	 * 
	 * @param _shadeLayer
	 *            Constructs a drop shadow with the specified number of layers.
	 */
	public DropShadowBorder(int _shadeLayer)
	{
		shadeLayer = _shadeLayer;
		if (shadeLayer < 0)
			shadeLayer = 0;
		// With four colours the layer count is capped at 3.
		if (shadeLayer >= dropShadeColors.length)
			shadeLayer = dropShadeColors.length - 1;
		// The bottom inset equals the layer count, so the component reserves one row per shadow
		// line.
		insets = new Insets(0, 0, shadeLayer, 0);
	}

	/**
	 * Draw the specified number of layers relative to the bottom of the
	 * component.
	 * 
	 * @param c
	 *            The component for which this border is being painted
	 * @param g
	 *            the paint graphics
	 * @param x
	 *            the x position of the painted border
	 * @param y
	 *            the y position of the painted border
	 * @param width
	 *            the width of the painted border
	 * @param height
	 *            the height of the painted border
	 */
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width,
			int height)
	{
		// Measured from the component's height, not from y and height. E.g. a height of 40 with 3
		// layers draws rows 37, 38 and 39.
		int ystart = y + c.getHeight() - shadeLayer;
		int actualWidth = Math.max(c.getWidth(), width);
		for (int index = 0; index < shadeLayer; index++) {
			g.setColor(dropShadeColors[index]);
			// Lines start at x = 0, not the x argument, and span the wider of the component and
			// border widths.
			g.drawLine(0, ystart, actualWidth, ystart);
			ystart++;
		}
	}

	/**
	 * Returns the <code>Insets</code> of this border and the specified
	 * component.
	 * 
	 * @param c
	 *            The component for which this border insets value applies
	 */
	@Override
	public Insets getBorderInsets(Component c)
	{
		// Returns the stored instance itself, not a copy.
		return insets;
	}

	/**
	 * Fills the supplied <code>Insets</code> with the insets of this border.
	 * 
	 * @param c
	 *            The component for which this border insets value applies
	 * @param insets
	 *            The object to be filled and returned
	 */
	@Override
	public Insets getBorderInsets(Component c, Insets insets)
	{
		insets.set(this.insets.top, this.insets.left, this.insets.bottom,
				this.insets.right);
		return insets;
	}

	/**
	 * Set the number of shadow layers drawn on this component.
	 * 
	 * @param layer
	 *            The number of shadow layers on the drop shadow
	 */
	public void setShadeLayler(int layer)
	{
		// Clamped the same way as in the constructor, and the insets are replaced with a new
		// instance.
		shadeLayer = layer;
		if (shadeLayer < 0)
			shadeLayer = 0;
		if (shadeLayer >= dropShadeColors.length)
			shadeLayer = dropShadeColors.length - 1;
		insets = new Insets(0, 0, shadeLayer, 0);
	}

	/**
	 * Changes the color of the shadow layer specified by the layer index.
	 * The dropShadeColors array contains the shadow colors for this border.
	 * Each color equates to a single layer and should be ordered to produce
	 * the shadow effect desired. Out-of-range indexes are ignored.
	 * 
	 * @param layerIndex The layer of the shadow being adjusted.
	 * @param color The shadow color at the requested layer.
	 */
	public void setLayerColor(int layerIndex, Color color)
	{
		if (layerIndex < 0)
			return;
		
		if (layerIndex >= dropShadeColors.length)
			return;
		dropShadeColors[layerIndex] = color;
	}
}
