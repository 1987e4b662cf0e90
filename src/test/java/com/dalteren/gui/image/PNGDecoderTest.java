/*
 * Writes a palette PNG and an ARGB PNG to a temporary folder. It checks that only the palette file
 * counts as an icon image, decodes it into an IconSource, and paints it with red and blue to check
 * that the two colour slots and the transparent entry come out as drawn.
 */
package com.dalteren.gui.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalteren.intermapper.PNGIcon;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Device icons: a three-entry palette PNG is an icon image drawn in the map's colors. */
class PNGDecoderTest {

	@Test
	void iconImagesTakeTheColorsTheyAreDrawnWith(@TempDir Path dir) throws Exception {
		// Three palette entries, with entry 0 as the transparent index. Every pixel not set below
		// keeps index 0.
		IndexColorModel palette = new IndexColorModel(8, 3, new int[] { 0, 0xFFFFFFFF, 0xFF000000 }, 0, true, 0, DataBuffer.TYPE_BYTE);
		BufferedImage mono = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_INDEXED, palette);
		// Only the pixel at (1,1) takes the foreground slot and only (2,2) the background slot, so
		// each colour can be checked at one spot.
		mono.getRaster().setSample(1, 1, 0, IconColorModel.FOREGROUND);
		mono.getRaster().setSample(2, 2, 0, IconColorModel.BACKGROUND);
		File monoFile = dir.resolve("mono.png").toFile();
		File colorFile = dir.resolve("color.png").toFile();
		ImageIO.write(mono, "png", monoFile);
		// A plain ARGB image, which isIMIcon must reject.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", colorFile);

		assertTrue(PNGIcon.isIMIcon(monoFile));
		assertFalse(PNGIcon.isIMIcon(colorFile));

		IconSource source;
		try (FileInputStream in = new FileInputStream(monoFile)) {
			source = PNGDecoder.decodeIconSource(in, null);
		}
		assertFalse(source.isColor());
		BufferedImage drawn = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		// The ImageIcon constructor waits for the image to load, so painting right after it draws
		// the whole image.
		new ImageIcon(Toolkit.getDefaultToolkit().createImage(source.getImageProducer(new IconColorModel(Color.red, Color.blue))))
			.paintIcon(null, drawn.getGraphics(), 0, 0);
		// The foreground pixel takes the first IconColorModel colour, red, and the background
		// pixel takes the second, blue.
		assertEquals(Color.red.getRGB(), drawn.getRGB(1, 1));
		assertEquals(Color.blue.getRGB(), drawn.getRGB(2, 2));
		assertEquals(0, drawn.getRGB(0, 0) >>> 24, "entry 0 stays transparent");
	}
}
