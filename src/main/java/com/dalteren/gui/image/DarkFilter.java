package com.dalteren.gui.image;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;

/**
 * An image filter that darkens images.
 *
 */
public class DarkFilter extends RGBImageFilter {
	
	/**
	 * The only image filter instance that can be used for
	 * {@link FilteredImageSource FilteredImageSource}s.
	 */
	public static final DarkFilter INSTANCE = new DarkFilter();
	/** The factor in which the colors of a pixel is darkened. */
	public static final double FACTOR = 0.7d;
	
	//Constructors
	private DarkFilter() {
		// The result ignores x and y, so the filter can be applied to palette entries instead of
		// every pixel.
		canFilterIndexColorModel = true;
	}
	
	/**
	 * Darkens a pixel's color.
	 */
	public int filterRGB(int x, int y, int rgba) {
		// Alpha is kept; each channel is scaled by 0.7 and truncated, e.g. 255 becomes 178 and 200
		// becomes 140.
		int newColor =
			rgba &  0xFF000000 |										//Transparency
			(int) (FACTOR * ((rgba & 0x00FF0000) >>> 16)) << 16 |		//Red
			(int) (FACTOR * ((rgba & 0x0000FF00) >>> 8)) << 8 |			//Green
			(int) (FACTOR * (rgba & 0x000000FF)) ;							//Blue
		return newColor;
	}
	
	/**
	 * Static method that creates a new darkened image from the given one.
	 * It's easier to use.
	 * 
	 * @param img the source image to produce a darkened version of
	 * @return a darkened version of the given image
	 */
	public static Image createDarkenedImage(Image img) {
		ImageProducer prod = new FilteredImageSource(img.getSource(), INSTANCE);
		return Toolkit.getDefaultToolkit().createImage(prod);
	}
}
