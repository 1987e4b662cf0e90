/*
 * Turns PNG bytes into color models and into one-byte-per-pixel IconSource data. Both public
 * methods call read, which scans the chunk list for the PLTE length and then decodes the bytes
 * with ImageIO. isIconImage combines that length with the decoded color model to pick the
 * icon-image path. Each public method reads its stream to the end, so each needs its own copy of
 * the PNG.
 */
package com.dalteren.gui.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Reads PNG icons (javax.imageio does the decoding). A palette PNG of at most three entries whose
 * entry 0 is transparent is an icon image: entry 1 is its background, entry 2 its foreground, and
 * it is drawn in any colors through an IconColorModel. Every other PNG is a color icon.
 */
public final class PNGDecoder {

	private PNGDecoder() {
	}

	/** An IconColorModel holding the icon image's own colors, or the color model of a color PNG. */
	public static ColorModel decodeColorModel(InputStream in) throws IOException {
		// A one-element array lets read return the palette size alongside the image.
		final int[] paletteSize = new int[1];
		final BufferedImage image = read(in, paletteSize);
		final ColorModel cm = image.getColorModel();
		if (!isIconImage(cm, paletteSize[0]))
			return cm;
		final IndexColorModel icm = (IndexColorModel) cm;
		// The colors keep their alpha, because of the true flag, and are taken from the palette
		// entries at FOREGROUND and BACKGROUND.
		return new IconColorModel(new Color(icm.getRGB(IconColorModel.FOREGROUND), true), new Color(icm.getRGB(IconColorModel.BACKGROUND), true));
	}

	/**
	 * The icon as one byte a pixel: an icon image keeps its palette indices for the color model it
	 * is drawn with (cm), a color PNG gets a palette of its own colors.
	 */
	public static IconSource decodeIconSource(InputStream in, ColorModel cm) throws IOException {
		final int[] paletteSize = new int[1];
		BufferedImage image = read(in, paletteSize);
		final int w = image.getWidth(), h = image.getHeight();
		if (isIconImage(image.getColorModel(), paletteSize[0]))
			return new IconSource(w, h, indices(image.getRaster()), cm, 0, w, null, false);
		// An indexed PNG that is not an icon image skips to the final return and keeps its own
		// palette.
		if (!(image.getColorModel() instanceof IndexColorModel)) {
			final Map<Integer, Integer> palette = new LinkedHashMap<Integer, Integer>();
			// Distinct ARGB values are collected in first-seen order, each mapped to its index;
			// scanning stops as soon as a 257th color appears.
			for (int y = 0; y < h && palette.size() <= 256; y++)
				for (int x = 0; x < w && palette.size() <= 256; x++) {
					final int argb = image.getRGB(x, y);
					if (!palette.containsKey(argb)) palette.put(argb, palette.size());
				}
			if (palette.size() <= 256) {
				// At least two entries, so a single-color image still gets a two-entry palette;
				// unused slots stay 0.
				final int[] colors = new int[Math.max(2, palette.size())];
				for (Map.Entry<Integer, Integer> entry : palette.entrySet()) colors[entry.getValue()] = entry.getKey();
				// Eight bits per index, alpha taken from each ARGB value, and no transparent index
				// (-1).
				final IndexColorModel icm = new IndexColorModel(8, colors.length, colors, 0, true, -1, DataBuffer.TYPE_BYTE);
				final byte[] pixels = new byte[w * h];
				for (int y = 0; y < h; y++)
					for (int x = 0; x < w; x++) pixels[y * w + x] = (byte) (int) palette.get(image.getRGB(x, y));
				return new IconSource(w, h, pixels, icm, 0, w, null, true);
			}
			// With more than 256 colors, the image is drawn into a TYPE_BYTE_INDEXED image, whose
			// default palette approximates the colors.
			final BufferedImage indexed = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED);
			final Graphics2D g = indexed.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
			image = indexed;
		}
		return new IconSource(w, h, indices(image.getRaster()), image.getColorModel(), 0, w, null, true);
	}

	/** Reads the image; paletteSize[0] gets the number of entries of its PLTE chunk, or 0. */
	private static BufferedImage read(InputStream in, int[] paletteSize) throws IOException {
		final byte[] bytes = in.readAllBytes();
		// The reader pads a palette, so its length is taken from the chunk: after the 8-byte
		// signature each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC.
		final ByteBuffer chunks = ByteBuffer.wrap(bytes);
		// Starts after the signature and advances by the data length plus 12 for the length, type
		// and CRC fields; the scan ends when fewer than 8 bytes remain for a chunk header.
		for (int pos = 8; pos + 8 <= bytes.length; pos += 12 + chunks.getInt(pos)) {
			if (bytes[pos + 4] == 'P' && bytes[pos + 5] == 'L' && bytes[pos + 6] == 'T' && bytes[pos + 7] == 'E')
				paletteSize[0] = chunks.getInt(pos) / 3;
			// A length read as negative ends the scan before the position could move backwards.
			if (chunks.getInt(pos) < 0) break;
		}
		final BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
		if (image == null)
			throw new IOException("not a readable PNG image");
		return image;
	}

	private static boolean isIconImage(ColorModel cm, int paletteSize) {
		// Requires an index color model, a palette of 1 to NUM_ICON_COLORS entries read from the
		// chunk, and a fully transparent entry 0.
		return cm instanceof IndexColorModel && paletteSize > 0 && paletteSize <= IconColorModel.NUM_ICON_COLORS
			&& ((IndexColorModel) cm).getAlpha(0) == 0;
	}

	/** The palette index of each pixel, row by row. */
	private static byte[] indices(Raster raster) {
		final int w = raster.getWidth(), h = raster.getHeight();
		final byte[] pixels = new byte[w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) pixels[y * w + x] = (byte) raster.getSample(x, y, 0);
		return pixels;
	}
}
