package com.dalteren.gui.image;

import com.dalteren.CDebug;

import java.awt.image.ColorModel;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.RGBImageFilter;
import java.util.Hashtable;

/**
 * An icon image.
 *
 */
public class IconSource {
	
	private final ImageProducer producer;
	private final int width;
	private final int height;
	private final byte[] pixels;
	private final int offset;
	private final int scansize;
	private final Hashtable<?,?> properties;
	private final boolean color;
	
	//Constructors
	public IconSource(int w, int h, byte[] pix, ColorModel cm, int off, int scan, Hashtable<?,?> props, boolean clr) {
		color = clr;
		width = w;
		height = h;
		
		// Color icons keep one producer bound to cm; mono icons keep the raw pixels so each call
		// can paint them with a different color model.
		if (color) {
			scansize = 0;
			offset = 0;
			pixels = null;
			properties = null;
			producer = new MemoryImageSource(w, h, cm, pix, off, scan, props);
		}
		else {
			pixels = pix;
			offset = off;
			scansize = scan;
			properties = props;
			producer = null;
		}
	}
	
	//Methods
	public ImageProducer getImageProducer(ColorModel cm) {
		ImageProducer imgProducer;
		if (color)
			imgProducer = producer;
		else
			imgProducer = new MemoryImageSource(width, height, cm, pixels, offset, scansize, properties);
		return imgProducer;
	}
	
	// Overrides
	/**
	 * Describes this source. The format is subject to change.
	 */
	public String toString() {
		String s;
		if (isColor())
			s = "Color: ";
		else
			s = "Mono: ";
		s += getWidth() + "x" + getHeight() + ", ";
		// producer is null for mono icons.
		return s + producer;
	}
	
	//Getters
	public boolean isColor() {
		return color;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public ImageFilter getFilter(int rgba) {
		return new GlassFilter(rgba);
	}
	
	/**
	 * A semi-transparent {@link javax.swing.Icon Icon} filter that can be overlayed on top
	 * of another Icon.
	 *
	 */
	private static class GlassFilter extends RGBImageFilter {
		/**
		 * Weight of the tint; fd is the weight kept from the source pixel.
		 */
		private static final float alpha = 0.4f;
		private static final float fd = 1f - alpha;
		private final float red;
		private final float green;
		private final float blue;
		
		GlassFilter(int rgba) {
			// green holds bits 8-15 and blue the low byte; each is added back into the byte it was
			// read from. The debug line below prints them under each other's labels.
			red = alpha * ( (rgba & 0x00FF0000) >>> 16 );
			green = alpha * ( (rgba & 0x0000FF00) >>> 8 );
			blue = alpha * ( (rgba & 0x000000FF) );
			canFilterIndexColorModel = true;
			CDebug.out(
				Integer.toHexString(rgba) +
				"	alpha:" + alpha +
				"	red:" + red +
				"	blue:" + green +
				"	green:" + blue +
				"	fd:" + fd,
				System.err
			);
		}
		
		public int filterRGB(int x, int y, int rgb) {
			// Output keeps the source pixel's alpha: 40% tint plus 60% pixel per channel. Example: tint
			// 0xFF0000 over opaque 0x0000FF gives 0xFF660099.
			int newColor =
				(rgb & 0xff000000) |
				(int) (red + (fd * ( (rgb & 0x00FF0000) >>> 16 ))) << 16 |
				(int) (green + (fd * ( (rgb & 0x0000FF00) >>> 8))) << 8 |
				(int) (blue + (fd * (rgb & 0x000000FF)));
			CDebug.out(Integer.toHexString(rgb) + "	" + Integer.toHexString(newColor), System.err);
			return newColor;
		}
	}
}
