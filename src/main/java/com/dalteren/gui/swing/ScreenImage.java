/*
 * Paints Swing components and icons into off-screen BufferedImages, compares two icons pixel by
 * pixel, and writes debug PNG files. Every public method gets its image from createImage or from
 * the private paintIcon, so callers never need a Graphics of their own. The class keeps no state.
 * The debug writers read the system property again on every call, so debug output can be switched
 * on or off while the program runs.
 */
package com.dalteren.gui.swing;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Images of components and icons, for the UI delegates that recolor captured icons. Debug images
 * are written only when the system property "com.dalteren.debugImageDir" names a folder.
 */
public final class ScreenImage {

	private ScreenImage() {
	}

	/** The component painted into an image of its size; null while it has no size. */
	public static BufferedImage createImage(JComponent comp) {
		// The region is the whole component measured from its own origin. A component that has not
		// been laid out yet is 0 by 0, so it falls into the null case of the other overload.
		return createImage(comp, new Rectangle(0, 0, comp.getWidth(), comp.getHeight()));
	}

	/** The given region of the component, painted into an image; null for an empty region. */
	public static BufferedImage createImage(JComponent comp, Rectangle region) {
		if (region.width <= 0 || region.height <= 0)
			return null;
		// TYPE_INT_RGB has no alpha channel. Pixels that the component leaves unpainted keep the
		// image's initial value, which is black.
		final BufferedImage image = new BufferedImage(region.width, region.height, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = image.createGraphics();
		// Shifting by minus the region's origin puts the region's top-left corner at pixel 0,0.
		// For a region at 10,20, the component's point 10,20 lands on pixel 0,0, and anything left
		// of or above it falls outside the image.
		g.translate(-region.x, -region.y);
		// paint draws the component as it appears on screen, with its border and children. The
		// region only decides which part of that drawing lands in the image.
		comp.paint(g);
		g.dispose();
		return image;
	}

	/** The icon painted into a new image icon of its size. */
	public static Icon cloneIcon(JComponent comp, Icon icon) {
		// Every call paints a new snapshot of the icon. Later changes in what a dynamic icon
		// paints do not show in the clone.
		return new ImageIcon(paintIcon(comp, icon));
	}

	private static BufferedImage paintIcon(JComponent comp, Icon icon) {
		// Math.max keeps the image at least 1 by 1, because BufferedImage rejects sizes of zero or
		// less. An icon 0 wide therefore gives a 1-pixel-wide image. ARGB keeps transparency, so
		// unpainted pixels stay fully transparent.
		final BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = image.createGraphics();
		icon.paintIcon(comp, g, 0, 0);
		g.dispose();
		return image;
	}

	/** Whether both icons paint the same pixels. */
	public static boolean sameImage(JComponent comp, Icon icon1, Icon icon2) {
		// Two nulls count as the same image. A single null counts as different, and neither icon
		// is painted.
		if (icon1 == null || icon2 == null)
			return icon1 == icon2;
		final BufferedImage image1 = paintIcon(comp, icon1);
		final BufferedImage image2 = paintIcon(comp, icon2);
		// Sizes are compared after the 1-pixel minimum has been applied. An icon of 0 by 0 and a 1
		// by 1 icon that paints nothing therefore both produce one transparent pixel.
		if (image1.getWidth() != image2.getWidth() || image1.getHeight() != image2.getHeight())
			return false;
		for (int y = 0; y < image1.getHeight(); y++) {
			for (int x = 0; x < image1.getWidth(); x++) {
				// getRGB returns packed ARGB, so a difference in alpha alone also counts as a
				// difference.
				if (image1.getRGB(x, y) != image2.getRGB(x, y))
					return false;
			}
		}
		return true;
	}

	public static void writeDebugImage(JComponent comp, Icon icon, String fileName) {
		// The property is checked first, so the icon is painted only when a debug folder is set.
		if (icon != null && System.getProperty("com.dalteren.debugImageDir") != null)
			writeDebugImage(paintIcon(comp, icon), fileName);
	}

	public static void writeDebugImage(BufferedImage image, String fileName) {
		final String dir = System.getProperty("com.dalteren.debugImageDir");
		if (dir == null || image == null)
			return;
		try {
			ImageIO.write(image, "png", new File(dir, fileName));
		} catch (final IOException e) {
			// Write failures are only printed. The caller goes on as if nothing had been written.
			e.printStackTrace();
		}
	}
}
