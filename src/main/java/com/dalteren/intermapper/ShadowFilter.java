/*
 * Darkens or lightens an image toward a background colour: each channel becomes 35% of the pixel
 * plus 65% of the background, after an optional inner filter, with alpha kept. A black pixel over
 * white gives 0 + 255 × 0.65 = 165 per channel.
 */
package com.dalteren.intermapper;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

class ShadowFilter
	extends RGBImageFilter
{
	private static final float BG_TINT = 0.65f;
	private static final float SHADOW_TINT = 0.35f;

	final RGBImageFilter filter;
	final float red;
	final float blue;
	final float green;

	ShadowFilter(final RGBImageFilter rgbFilter, final Color bg)
	{
		// Colour depends only on the pixel value, not its position, so the filter may be applied
		// to a palette.
		canFilterIndexColorModel = true;
		this.filter = rgbFilter;

		final int rgb = bg.getRGB();
		red = ((rgb & 0x00ff0000) >>> 16) * BG_TINT;
		green = ((rgb & 0x0000ff00) >>> 8) * BG_TINT;
		blue = (rgb & 0x000000ff) * BG_TINT;
	}

	ShadowFilter(final Color bg) {
		this(null, bg);
	}

	public int filterRGB(int x, int y, int rgba)
	{
		if (filter!=null) {	rgba = filter.filterRGB(x, y, rgba); }
		float r = ((rgba & 0x00ff0000) >>> 16) * SHADOW_TINT + red;
		float g = ((rgba & 0x0000ff00) >>> 8) * SHADOW_TINT + green;
		float b = (rgba & 0x000000ff) * SHADOW_TINT + blue;

		return (rgba & 0xff000000) | (((int) (r > 0 ? r : 0)) << 16) |
											(((int) (g > 0 ? g : 0)) << 8) | ((int) (b > 0 ? b : 0));
	}
}
