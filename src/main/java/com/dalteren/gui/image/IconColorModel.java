package com.dalteren.gui.image;

import java.awt.Color;
import java.awt.image.IndexColorModel;

/**
 * A three color {@link IndexColorModel IndexColorModel} for icons, made of a transparent
 * pixel, a background color and a foreground color.
 *
 */
public class IconColorModel extends IndexColorModel {
	
	//Image Pixel Numbers
	/** Number of colors in an icon image. */
	public static final int NUM_ICON_COLORS = 3;
	/** Image pixel representing the background color. */
	public static final int BACKGROUND = 1;
	/** Image pixel representing the foreground color. */
	public static final int FOREGROUND = 2;
	
	/** Uniquely represents the colors. */
	private final long hash;
	
	//Constructors
	/** Creates a <Code>ColorModel</Code> from the given colors. */
	public IconColorModel(Color fg, Color bg) {
		// 8-bit indices over a three-entry palette with alpha; entry 0 is all zero and is also the
		// transparent index, so pixel 0 is clear.
		super(8, NUM_ICON_COLORS, new int[]{0, bg.getRGB(), fg.getRGB()}, 0, true, 0, 0);
		hash = createHash(fg, bg);
	}
	
	//Getters
	public long getHash() {
		return hash;
	}
	
	//Static Methods
	/**
	 * Creates a hashing value based of the given colors.
	 * The hash consists of the foreground color in the high 32 bits and the
	 * background color in the low 32 bits.
	 * 
	 * @return a value that is the same for the same colors and different for different colors
	 */
	public static final long createHash(Color fg, Color bg) {
		// Multiplying by 2^32 moves fg into the high half; bg is masked so its sign does not spill
		// upward. Example: fg 0xFFFF0000 and bg 0xFF0000FF give 0xFFFF0000FF0000FF.
		return (fg.getRGB() * 0x100000000L) + (bg.getRGB() & 0xFFFFFFFFL);
	}
	
	//Overrides
	public int hashCode() {
		// Folds the two 32-bit halves together.
		return (int) (hash ^ (hash >> 32));
	}
	
	/**
	 * @return <Code>true</Code> iff <Code>o</Code> is an <Code>IconColorModel</Code>,
	 * and uses the same colors that this instance does
	 */
	public boolean equals(Object o) {
		boolean isEqual;
		// Exact class match only; subclasses fall back to the superclass comparison.
		if (o != null && o.getClass() == IconColorModel.class)
			isEqual = ((IconColorModel) o).getHash() == hash;
		else
			isEqual = super.equals(o);
		return isEqual;
	}
	
	/**
	 * @return a string describing this color model instance. The format is subject to change.
	 */
	public String toString() {
		return Long.toHexString(hash) + " " + super.toString();
	}
}
