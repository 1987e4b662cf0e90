/*
 * An HTML editor kit whose view factory renders IMG elements with ImmlImageView, handing it a
 * shared image cache, optional recolouring colours and an optional alternative path; every other
 * element goes through the standard HTMLFactory. Images go into the cache through putCachedImage.
 * The static helpers load a resource image with optional recolouring, or rebuild an image with its
 * width and height swapped.
 */
package com.dalteren.gui.swing;

import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A customized HTML editor kit that modifies the HTMLFactory to
 * create customized image views.
 */
public class ImmlHTMLEditorKit extends HTMLEditorKit
{
//---------------------- static public methods and classes ---------------------------
	public static Image loadImageWithColors(String filePath, Color newFgColor, Color oldFgColor, Color newBkColor, Color oldBkColor)
	{
		BufferedImage newImage = null;
		// Looked up relative to ImmlImageView; a missing resource leaves the result null.
		InputStream inStream = StringUtils.getFileResourceAsStream(filePath, ImmlImageView.class);

		if (inStream != null) {
			try {
				newImage = ImageIO.read(inStream);
				// Once either new colour is set, all four colours must be non-null, because
				// changeImageColors reads each of them.
				if (newFgColor != null || newBkColor != null) {
					newImage = changeImageColors(newImage, newFgColor, oldFgColor, newBkColor, oldBkColor);
				}
			} catch (IOException e) {
				//just return null if exception occurs
			}
		}

		return newImage;
	}

	private static BufferedImage changeImageColors(BufferedImage oldImage, Color newFgColor, Color oldFgColor, Color newBkColor,
				Color oldBkColor)
	{

		if (oldImage == null) {
			return null;
		}

		int width = oldImage.getWidth();
		int height = oldImage.getHeight();

		// Alpha is masked off so colours are matched on RGB alone.
		int oldFgColorRGB = oldFgColor.getRGB() & 0x00FFFFFF;
		int newFgColorRGB = newFgColor.getRGB() & 0x00FFFFFF;
		int oldBkColorRGB = oldBkColor.getRGB() & 0x00FFFFFF;
		int newBkColorRGB = newBkColor.getRGB() & 0x00FFFFFF;

		// Zero means unset, so black pixels and fully transparent pixels never count toward the
		// range.
		int rgbMin=0, rgbMax=0;		//min/max color values
		int lineOffset = 0;
		int[] pixels = new int[width * height];
		pixels = oldImage.getRGB(0, 0, width, height, pixels, 0, width);

		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				// The first pass finds the smallest and largest packed RGB values among visible,
				// non-black pixels, comparing whole ints, so red weighs most.
				int alpha = pixels[lineOffset + i] & 0xFF000000;		//we want to retain alpha
				if (alpha != 0) {
					int rgb = pixels[lineOffset + i] & 0x00FFFFFF;
					if (rgb != 0) {
						if (rgbMin == 0 || rgbMin > rgb) {
							rgbMin = rgb;
						}
						if (rgbMax < rgb) {
							rgbMax = rgb;
						}
					}
				}
			}
			lineOffset += width;
		}

		int valueSpan = rgbMax - rgbMin;
		lineOffset = 0;

		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int alpha = pixels[lineOffset + i] & 0xFF000000;		//we want to retain alpha
				if (alpha != 0) {
					int rgb = pixels[lineOffset + i] & 0x00FFFFFF;
					// Exact matches come first, and background is tested before foreground; each
					// branch keeps the pixel's own alpha.
					if (rgb == oldBkColorRGB) {
						pixels[lineOffset + i] = alpha | newBkColorRGB;
					} else if (rgb == oldFgColorRGB) {
						pixels[lineOffset + i] = alpha | newFgColorRGB;
					} else if (valueSpan == 0) {
						pixels[lineOffset + i] = alpha | newFgColorRGB;
					} else {
						int pixel = rgb;
						//change fg color gradually from newFgColor to newBgColor, based on min-max range stored above
						pixel = newFgColorRGB + (int) ((long) (newBkColorRGB - newFgColorRGB) * (pixel - rgbMin) / valueSpan);
						pixels[lineOffset + i] = alpha | (pixel & 0x00FFFFFF);
					}
				}
			}
			lineOffset += width;
		}

		// Keeps the source image type unless it is custom.
		int imageType = (oldImage.getType() == BufferedImage.TYPE_CUSTOM) ? BufferedImage.TYPE_INT_ARGB : oldImage.getType();
		BufferedImage pixelImage = new BufferedImage(width, height, imageType);
		pixelImage.setRGB(0, 0, width, height, pixels, 0, width);
		return pixelImage;
	}

	public static BufferedImage rotateImage90Degree(BufferedImage oldImage)
	{

		if (oldImage == null) {
			return null;
		}

		int width = oldImage.getWidth();
		int height = oldImage.getHeight();
		int[] pixels = new int[width * height];
		pixels = oldImage.getRGB(0, 0, width, height, pixels, 0, width);

		int[] roatedPixels = new int[width * height];
		int lineOffset = 0;

		// Output row j is source column j read top to bottom, so output pixel (i, j) comes from
		// source pixel (j, i) and width and height swap.
		for (int j = 0; j < width; j++) {
			int rowOffset = j;
			for (int i = 0; i < height; i++) {
				roatedPixels[lineOffset + i] = pixels[rowOffset];
				rowOffset += width;
			}
			lineOffset += height;
		}

		BufferedImage rotatedImage = new BufferedImage(height, width, oldImage.getType());
		rotatedImage.setRGB(0, 0, height, width, roatedPixels, 0, height);
		return rotatedImage;
	}

//------------ member variables -----------------------------------------------------
	private ViewFactory _immlViewFactory = new MyViewFactory();

//------------ underlying HTMLEditorKit overridden method(s) --------------------------
	@Override
	public ViewFactory getViewFactory()
	{
		return _immlViewFactory;
	}

//------------ nested MyViewFactory (based on HTMLFactory) ---------------------------
	public static class MyViewFactory extends HTMLEditorKit.HTMLFactory
	{
		/**
		 * Keyed by file name, and shared by reference with every ImmlImageView this factory
		 * creates.
		 */
		private Map<String, Image> cachesImageMap = new HashMap<>();
		/**
		 * An empty or null path means views get no alternative path.
		 */
		private String alterImagePath = "";
		private Color alterForgroundColor = null;
		private Color alterBackgroundColor = null;

		public void setAlterImagePath(String alterPath) {
			this.alterImagePath = alterPath;
		}

		public void setImageColors(Color fgcolor, Color bkColor) {
			this.alterForgroundColor = fgcolor;
			this.alterBackgroundColor = bkColor;
		}

		public boolean hasCashedImage(String fileName) {
			return this.cachesImageMap.containsKey(fileName);
		}

		/**
		 * Stores the image under several keys; e.g. "img/a.png" is stored under that name,
		 * "/img/a.png" and "a.png". A backslash counts as separator only when there is no slash,
		 * and a name with neither is stored once.
		 */
		public void putCachedImage(String fileName, Image image) {
			this.cachesImageMap.put(fileName, image);
			String sepStr = "/";
			int index = fileName.lastIndexOf('/');
			if (index < 0) {
				index = fileName.lastIndexOf('\\');
				sepStr = "\\";
			}

			if (index >= 0) {
				if (!fileName.startsWith(sepStr)) {
					this.cachesImageMap.put(sepStr + fileName, image);
				}

				String filePortion = fileName.substring(index + 1).trim();
				if (!filePortion.isEmpty()) {
					this.cachesImageMap.put(filePortion, image);
				}
			}
		}

		public View create(Element elem)
		{
			AttributeSet attrs = elem.getAttributes();
			Object elementName = attrs.getAttribute("$ename");
			// Any element carrying a "$ename" attribute skips the IMG check and falls through to
			// the standard factory.
			Object o = (elementName != null) ? null : attrs.getAttribute(StyleConstants.NameAttribute);
			if (o instanceof HTML.Tag) {
				HTML.Tag kind = (HTML.Tag) o;
				if (kind == HTML.Tag.IMG) {
					ImmlImageView newView = new ImmlImageView(elem, this.cachesImageMap);
					// The background colour is passed along even when null, as long as a
					// foreground colour is set.
					if (this.alterForgroundColor != null) {
						newView.setImageColors(this.alterForgroundColor, this.alterBackgroundColor);
					}
					if (this.alterImagePath != null && !this.alterImagePath.isEmpty()) {
						newView.setAlternativePath(this.alterImagePath);
					}
					return newView;
				}
			}
			return super.create(elem);
		}
	}
}
