package com.dalteren.intermapper;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

/**
 * Enhances the color picture with the introduction of a "glass"
 * color.
 */
class GlassFilter extends RGBImageFilter {

	private final float red;
	private final float blue;
	private final float green;
	private static final float ALPHA = 0.4f;
	private static final float FRACTION_DESTINATION = 1 - ALPHA;
	
	GlassFilter(Color color) {
		this(color.getRGB());
	}
	
	GlassFilter(int rgba) {
		// Stores the glass color's 40% share of each channel. A pixel channel becomes 0.4 times
		// the glass value plus 0.6 times the pixel value, truncated. For example, glass red 255
		// over pixel red 0 gives 102. The largest possible result is 255, so nothing spills into
		// the next channel.
		red = ALPHA * ((rgba & 0x00ff0000) >>> 16);
		green = ALPHA * ((rgba & 0x0000ff00) >>> 8);
		blue = ALPHA * ((rgba & 0x000000ff));
		
		// The result does not depend on x or y, so filtering palette entries gives the same
		// result.
		canFilterIndexColorModel = true;
	}
	
	@Override
	public int filterRGB(int x, int y, int rgba) {
		//Blends a portion of the image color with
		//the "glass" color
		int newColor = 
			 (rgba & 0xff000000) | //Alpha remains the same
 		 			//red
			 (((int) (red + (FRACTION_DESTINATION * ((rgba & 0x00ff0000) >>> 16)))) << 16) |
			 		 //green
			 (((int) (green + (FRACTION_DESTINATION * ((rgba & 0x0000ff00) >>> 8)))) << 8) |
			 		 //blue
			 ((int) (blue + (FRACTION_DESTINATION * ((rgba & 0x000000ff))))); 
		
		return newColor;
	}

}
