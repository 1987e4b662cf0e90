/*
 * Builds an opacity mask from an icon or image by drawing it into an ARGB pixel array. One
 * row-major pass over the pixels run-length encodes opacity and checks whether every opaque pixel
 * is near-gray. init then stores the mask behind one lookup interface, picking the cheapest form:
 * a shared solid instance when all pixels agree, a row-wise or column-wise run list, or a BitSet.
 * isOpaque forwards to that lookup with pixel coordinates.
 */
package com.dalteren.gui.image;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.util.BitSet;

import javax.swing.Icon;

/**
 * Creates a bit mask of an image or icon.  Can be used to check
 * what parts of an image or icon are transparent.
 *
 */
public class BitMask {
	
	/** Fraction of the color range within which a pixel is considered gray. */
	private static final float GRAY_PERCENT_THRESHOLD = 0.02f;
	/** The gray threshold scaled to the range 0 - 255. */
	private static final int GRAY_255_THRESHOLD = (int) Math.floor(255 * GRAY_PERCENT_THRESHOLD);
	
	/**
	 * Every constructor path assigns this, so isOpaque can call it without a null check.
	 */
	private BitGetter bits;
	/**
	 * Stays false whenever init is skipped, as for an empty size or an undrawable image.
	 */
	private boolean isGrayScale;
	
	/**
	 * Creates a bit mask for the given icon
	 * @param c Component the icon gets painted on
	 * @param icon Icon to get bits from
	 */
	public BitMask(Component c, Icon icon) {
		int width = icon.getIconWidth();
		int height = icon.getIconHeight();
		if (width > 0 && height > 0) {
			BufferedImage bimage = createBufferedImage(width, height);
			Graphics g = bimage.createGraphics();
			icon.paintIcon(c, g, 0, 0);
			g.dispose();
			
			// A scansize of width gives a row-major array of width * height default-model ARGB
			// values.
			init(bimage.getRGB(0, 0, width, height, null, 0, width), width, height);
			bimage.flush();
		}
		else
			bits = SolidBitMask.getBitMask(false);
	}
	
	/**
	 * Creates a bit mask for the given image
	 * @param img Image to get bits of
	 * @param width Width of the image
	 * @param height Height of the image
	 */
	public BitMask(Image img, int width, int height) {
		if (width > 0 && height > 0) {
			boolean dispose = false;
			BufferedImage bimage;
			if (img instanceof BufferedImage) {
				bimage = (BufferedImage) img;
			}
			else {
				bimage = createBufferedImage(width, height);
				Graphics g = bimage.createGraphics();
				// drawImage returns false while the image is not fully available; the mask is then
				// treated as fully opaque, and the bits check below skips init.
				if (! g.drawImage(img, 0, 0, null)) {
					bits = SolidBitMask.getBitMask(true);
				}
				g.dispose();
				dispose = true;
			}
			
			if (bits == null)
				init(bimage.getRGB(0, 0, width, height, null, 0, width), width, height);
			
			if (dispose)
				bimage.flush();
		}
		else
			bits = SolidBitMask.getBitMask(false);
	}
	
	/** @return <code>true</code> if the specified location contains some opaqueness */
	public boolean isOpaque(int x, int y) {
		return bits.get(x, y);
	}
	
	public boolean isGrayScale() {
		return isGrayScale;
	}
	
	/**
	 * Runs alternate starting with transparent, so the first run is 0 when the first pixel is
	 * opaque. A run of Byte.MAX_VALUE means the same state continues into the next byte. Example:
	 * 3 transparent then 200 opaque pixels encode as [3, 127, 73].
	 */
	private void init(int[] argb, int width, int height) {
		int len = argb.length;
		int grayThreshold = 0;
		int arrayLen = len / 8 + 1;
		byte[] rleTemp = new byte[arrayLen];
		int nonGrays = 0;
		int opaquePixels = 0;
		boolean state = false;
		byte numBitsInState = 0;
		int j = 0;
		for (int i = 0; i < len; i++) {
			int color = argb[i];
			// Any nonzero alpha counts as opaque.
			boolean opaque = (color & 0xFF000000) != 0;
			if (opaque) {
				opaquePixels++;
				// grayThreshold is 0, so color testing stops after the first non-gray pixel.
				if (nonGrays <= grayThreshold) {
					int red = (color & 0x00FF0000) >>> 16;
					int green = (color & 0x0000FF00) >>> 8;
					int blue = color & 0x000000FF;
					int cmax, cmin;
					if (red > green) {
						cmax = red;
						cmin = green;
					}
					else {
						cmax = green;
						cmin = red;
					}
					// After this, cmax and cmin are the largest and smallest channel. With
					// GRAY_255_THRESHOLD = floor(5.1) = 5, the pixel (100, 104, 102) spreads 4 and
					// stays gray, while (100, 106, 100) spreads 6 and is non-gray.
					if (blue > cmax)
						cmax = blue;
					else if (blue < cmin)
						cmin = blue;
					if (cmax > cmin + GRAY_255_THRESHOLD)
						nonGrays++;
				}
			}
			if (opaque == state) {
				numBitsInState++;
				if (numBitsInState == Byte.MAX_VALUE) {
					rleTemp[j++] = numBitsInState;
					numBitsInState = 0;
					
					// The buffer grows by an eighth of the pixel count, or by 4 when that eighth
					// is 0, so the write index always has room.
					if (j >= arrayLen) {
						int newLen = arrayLen + len / 8;
						if (newLen == arrayLen)
							newLen += 4;
						byte[] tmp = new byte[newLen];
						System.arraycopy(rleTemp, 0, tmp, 0, arrayLen);
						rleTemp = tmp;
						arrayLen = newLen;
					}
				}
			}
			else {
				rleTemp[j++] = numBitsInState;
				state = ! state;
				numBitsInState = 1;
				
				if (j >= arrayLen) {
					int newLen = arrayLen + len / 8;
					if (newLen == arrayLen)
						newLen += 4;
					byte[] tmp = new byte[newLen];
					System.arraycopy(rleTemp, 0, tmp, 0, arrayLen);
					rleTemp = tmp;
					arrayLen = newLen;
				}
			}
		}
		rleTemp[j++] = numBitsInState;
		isGrayScale = nonGrays <= grayThreshold;
		
		if (opaquePixels == len) {
			bits = SolidBitMask.getBitMask(true);
		}
		else if (opaquePixels == 0) {
			bits = SolidBitMask.getBitMask(false);
		}
		else {
			bits = null;
			// The cost of a BitSet in bits, which is the pixel count rounded up to whole 64-bit
			// words; 100 pixels cost 128.
			int bitSetLength = (int) (Math.ceil(len / 64f) * 64d);
			// Mixed masks of 512 pixels or fewer always use the BitSet form.
			if (len > 0x200) {
				// j * 8 is the row encoding's size in bits. When it exceeds the BitSet, a column
				// encoding is tried and kept only if it is smaller. Otherwise the row runs are
				// trimmed and kept.
				if (j * 8 > bitSetLength) {
					VRLE_BitGetter vrle = new VRLE_BitGetter(argb, len, width, height);
					if (vrle.getSize() < bitSetLength)
						bits = vrle;
				}
				else {
					byte[] rle = new byte[j];
					System.arraycopy(rleTemp, 0, rle, 0, j);
					bits = new HRLE_BitGetter(rle, width);
				}
			}
			if (bits == null)
				bits = new BitSet_BitGetter(rleTemp, j, width);
		}
	}
	
	private interface BitGetter {
		public boolean get(int x, int y);
	}
	
	/**
	 * BITMASK transparency keeps each drawn pixel either fully opaque or fully transparent.
	 */
	private static BufferedImage createBufferedImage(int width, int height) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice gs = ge.getDefaultScreenDevice();
		GraphicsConfiguration gc = gs.getDefaultConfiguration();
		return gc.createCompatibleImage(width, height, Transparency.BITMASK);
	}
	
	private static class HRLE_BitGetter implements BitGetter {
		private final byte[] rle;
		private final int width;
		
		HRLE_BitGetter(byte[] rleArray, int w) {
			rle = rleArray;
			width = w;
		}
		
		/**
		 * Encodes bits only up to the highest set bit, in the same run format as init.
		 */
		HRLE_BitGetter(BitSet bits, int w) {
			width = w;
			int lastOne = bits.length();
			int len = bits.size();
			byte[] rleTemp = new byte[len];
			boolean state = false;
			byte numBitsInState = 0;
			int j = 0;
			for (int i = 0; i < lastOne; i++) {
				if (bits.get(i) == state) {
					numBitsInState++;
					if (numBitsInState == Byte.MAX_VALUE) {
						rleTemp[j++] = numBitsInState;
						numBitsInState = 0;
					}
				}
				else {
					rleTemp[j++] = numBitsInState;
					state = ! state;
					numBitsInState = 1;
				}
			}
			rleTemp[j++] = numBitsInState;
			rle = new byte[j];
			System.arraycopy(rleTemp, 0, rle, 0, j);
		}
		
		/**
		 * j is the index of the last pixel covered by runs read so far. The state flips at each
		 * run boundary except after a Byte.MAX_VALUE continuation. With [3, 127, 73], index 2
		 * stops before the loop and returns false, and index 150 passes 2 and 129 and returns
		 * true.
		 */
		public boolean get(int x, int y) {
			int index = x + y * width;
			boolean state = false;
			byte run = rle[0];
			for (int i = 1, j = run - 1; j < index && i < rle.length; i++) {
				if (run < Byte.MAX_VALUE)
					state = ! state;
				run = rle[i];
				j += run;
			}
			return state;
		}
		
		public int getSize() {
			return rle.length * 8;
		}
	}
	
	/**
	 * Holds the same run format as the row encoding, but over pixels taken column by column, so
	 * get indexes y + x * height.
	 */
	private static class VRLE_BitGetter implements BitGetter {
		private final byte[] rle;
		private final int height;
		
		VRLE_BitGetter(int[] argb, int len, int width, int h) {
			height = h;
			
			int arrayLen = len / 8;
			byte[] rleTemp = new byte[arrayLen];
			int j = 0;
			
			byte numBitsInState = 0;
			boolean state = false;
			
			int x = 0;
			int i = 0;
			
			// i walks down a column in steps of width, then wraps to the top of the next column.
			// For width 3 and height 2, it visits 0, 3, 1, 4, 2, 5.
			while (x < width) {
				int color = argb[i];
				boolean opaque = (color & 0xFF000000) != 0;
				if (opaque == state) {
					numBitsInState++;
					if (numBitsInState == Byte.MAX_VALUE) {
						rleTemp[j++] = numBitsInState;
						numBitsInState = 0;
						
						if (j >= arrayLen) {
							int newLen = arrayLen + len / 8;
							if (newLen == arrayLen)
								newLen += 4;
							byte[] tmp = new byte[newLen];
							System.arraycopy(rleTemp, 0, tmp, 0, arrayLen);
							rleTemp = tmp;
							arrayLen = newLen;
						}
					}
				}
				else {
					rleTemp[j++] = numBitsInState;
					state = ! state;
					numBitsInState = 1;
					
					if (j >= arrayLen) {
						int newLen = arrayLen + len / 8;
						if (newLen == arrayLen)
							newLen += 4;
						byte[] tmp = new byte[newLen];
						System.arraycopy(rleTemp, 0, tmp, 0, arrayLen);
						rleTemp = tmp;
						arrayLen = newLen;
					}
				}
				
				i += width;
				if (i >= len) {
					x++;
					i = x;
				}
			}
			
			rleTemp[j++] = numBitsInState;
			rle = new byte[j];
			System.arraycopy(rleTemp, 0, rle, 0, j);
		}
		
		public boolean get(int x, int y) {
			int index = y + x * height;
			boolean state = false;
			byte run = rle[0];
			for (int i = 1, j = run - 1; j < index && i < rle.length; i++) {
				if (run < Byte.MAX_VALUE)
					state = ! state;
				run = rle[i];
				j += run;
			}
			return state;
		}
		
		public int getSize() {
			return rle.length * 8;
		}
	}
	
	/**
	 * Expands the run list into one bit per opaque pixel, with j as the running pixel index.
	 */
	private static class BitSet_BitGetter implements BitGetter {
		private final BitSet bits;
		private final int width;
		
		BitSet_BitGetter(byte[] rle, int len, int w) {
			width = w;
			// The run count is only an initial size hint; the BitSet grows as bits are set.
			bits = new BitSet(len);
			
			boolean state = false;
			for (int i = 0, j = 0; i < len; i++) {
				byte run = rle[i];
				if (state) {
					for (int k = 0; k < run; k++)
						bits.set(j++);
				}
				else
					j += run;
				
				// A Byte.MAX_VALUE run continues the current state instead of ending it.
				if (run < Byte.MAX_VALUE)
					state = ! state;
			}
		}
		
		public boolean get(int x, int y) {
			int index = x + y * width;
			// Negative indexes return false here, because BitSet.get throws for them; indexes past
			// the stored bits read as false.
			return index >= 0 && bits.get(index);
		}
	}
	
	/**
	 * There is at most one opaque and one transparent instance, each created on first request and
	 * reused for every mask of that kind.
	 */
	private static class SolidBitMask implements BitGetter {
		private static SolidBitMask OPAQUE;
		private static SolidBitMask TRANSPARENT;
		
		private final boolean isOpaque;
		
		private SolidBitMask(boolean opaque) {
			isOpaque = opaque;
		}
		
		public boolean get(int x, int y) {
			return isOpaque;
		}
		
		public static SolidBitMask getBitMask(boolean opaque) {
			SolidBitMask getter;
			if (opaque) {
				if (OPAQUE == null)
					OPAQUE = new SolidBitMask(true);
				getter = OPAQUE;
			}
			else {
				if (TRANSPARENT == null)
					TRANSPARENT = new SolidBitMask(false);
				getter = TRANSPARENT;
			}
			return getter;
		}
	}
}
