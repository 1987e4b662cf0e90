package com.dalteren.gui.swing;

import com.dalteren.CUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.GeneralPath;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Each subclass builds one kind of icon. The static getters share icons through a cache keyed by
 * name.
 */
public abstract class IconFactory
{
	private static String	ADD_ICON			= "add"				;
	private static String	REMOVE_ICON			= "remove"			;
	private static String	FOLDER_ADD_ICON		= "folder-add"		;
	private static String	FOLDER_REMOVE_ICON	= "folder-remove"	;
	private static String	ACTION_ICON			= "action"			;
	private static String	REFRESH_ICON		= "refresh"			;
	private static String	INFO_ICON			= "info"			;
	private static String	DELETE_ICON			= "delete"			;
	private static String	EDIT_ICON			= "edit"			;
	private static String	TRIANGLE_ICON		= "triangle"		;
	private static String	CHECK_ICON			= "check"			;
	private static String	CHECK_CANCEL		= "cancel"			;

	/**
	 * Weak references let an unused icon be collected; the next request rebuilds it.
	 */
	private static Map<String, Reference<Icon>> iconCache = new HashMap<>();

	private IconFactory()
	{
	}

	public abstract Icon createIcon();

	public static Icon getAddIcon()
	{
		//w/ special treatment for Macs...
		return getIcon(ADD_ICON, new NativeMacIconFactory("NSImage://NSAddTemplate", "/com/dalteren/resource/plus_16.png"));
	}

	public static Icon getRemoveIcon()
	{
		//w/ special treatment for Macs...
		return getIcon(REMOVE_ICON, new NativeMacIconFactory("NSImage://NSRemoveTemplate", "/com/dalteren/resource/minus_16.png"));
	}

	public static Icon getFolderAddIcon()
	{
		//w/ special treatment for Macs...
		return getIcon(FOLDER_ADD_ICON, new MacIconFactory("/com/dalteren/resource/folder_add_MAC_16.png", "/com/dalteren/resource/folder_add_16.png"));
	}

	public static Icon getFolderRemoveIcon()
	{
		//w/ special treatment for Macs...
		return getIcon(FOLDER_REMOVE_ICON, new MacIconFactory("/com/dalteren/resource/folder_remove_MAC_16.png", "/com/dalteren/resource/folder_remove_16.png"));
	}

	public static Icon getActionIcon(int size) {

		Icon icon;
		// Below 18 on non-Mac platforms, a 10-pixel cog is loaded directly, bypassing the cache.
		if (size < 18 && !CUtils.isMac) {
			//for small sizes, use the 10 pixel icon
			icon = CUtils.getImageIcon("/com/dalteren/resource/cog_10.png");
		} else {
			icon = getActionIcon();
		}

		return(icon);
	}

	public static Icon getActionIcon()
	{
		//w/ special treatment for Macs...
		return getIcon(ACTION_ICON, new ScaledNativeMacIconFactory("NSImage://NSActionTemplate", "/com/dalteren/resource/cog_16.png"));
	}

	public static Icon getRefreshIcon()
	{
		//w/ special treatment for Macs...
		return getIcon(REFRESH_ICON, new ScaledNativeMacIconFactory("NSImage://NSRefreshTemplate", "/com/dalteren/resource/reprobe.png"));
	}

	public static Icon getInfoIcon()
	{
		return getIcon(INFO_ICON, new ImageIconFactory("/com/dalteren/resource/info.png"));
	}

	public static Icon getDeleteIcon()
	{
		//w/ special treatment for Macs...
		return getIcon(DELETE_ICON, new MacIconFactory("/com/dalteren/resource/trash_MAC_16.png", "/com/dalteren/resource/trash_16.png"));
	}

	public static Icon getEditIcon()
	{
		//w/ special treatment for Macs...
		return getIcon(EDIT_ICON, new MacIconFactory("/com/dalteren/resource/edit_MAC_16.png", "/com/dalteren/resource/edit_16.png"));
	}

	public static Icon getCancelIcon()
	{
		return getIcon(CHECK_CANCEL, new MacIconFactory("/com/dalteren/resource/cancel_Mac_16.png", "/com/dalteren/resource/SNumExpired.gif"));
	}

	public static Icon getTriangleIcon()
	{
		return getIcon(TRIANGLE_ICON, new TriangleIconFactory());
	}

	public static Icon getCheckIcon()
	{
		return getIcon(CHECK_ICON, new ImageIconFactory("/com/dalteren/resource/check.png"));
	}

	private static Icon getIcon(String key, IconFactory iconCreator)
	{
		Reference<Icon> iconRef = iconCache.get(key);
		Icon icon;
		if (iconRef != null) {
			icon = iconRef.get();
		} else {
			icon = null;
		}

		// Covers both a missing key and a collected icon. A null result from createIcon is also
		// stored, so the next call tries again.
		if (icon == null) {
			icon = iconCreator.createIcon();
			iconCache.put(key, new WeakReference<>(icon));
		}
		return icon;
	}

	/**
	 * Creates ImageIcon from the image contained by the specified url.
	 **/
	private static class ImageIconFactory extends IconFactory
	{
		protected final String imageURL;

		ImageIconFactory(String imgURL) {
			super();
			this.imageURL = imgURL;
		}

		public Icon createIcon() {
			return CUtils.getImageIcon(getImageURL());
		}

		protected String getImageURL() {
			return this.imageURL;
		}
	}

	/**
	 * MacIconFactory extends ImageIconFactory, taking a url to a Mac image
	 * and a url to any other platform's image.
	 * On MacOSX, the Mac-specific one will be used, on other platforms, the other one will be used.
	 **/
	private static class MacIconFactory extends ImageIconFactory
	{
		protected final String macImageURL;

		protected MacIconFactory(String macURL, String imgURL) {
			super(imgURL);
			this.macImageURL = macURL;
		}

		protected String getImageURL() {
			String imgURL;

			if (CUtils.isMac) {
				imgURL = this.macImageURL;
			} else {
				imgURL = super.getImageURL();
			}

			return imgURL;
		}
	}

	/**
	 * Very similar to MacIconFactory, NativeMacIconFactory is capable of loading a native icon
	 * from the Macintosh API.
	 **/
	private static class NativeMacIconFactory extends MacIconFactory
	{
		protected NativeMacIconFactory(String macURL, String imgURL) {
			super(macURL, imgURL);
		}

		public Icon createIcon() {
			Icon icon;

			if (CUtils.isMac) {
				// GrayFilter(true, 27) brightens the image and grays it by 27 percent.
				GrayFilter grayFilter = new GrayFilter(true, 27);
				// Here the Mac string is given to the Toolkit as an image name, not loaded as a
				// class-path resource the way ImageIconFactory does.
				Image img = Toolkit.getDefaultToolkit().getImage(this.macImageURL);
				ImageProducer prod = img.getSource();

				ImageFilter preFilter = getPreFilter();
				if (preFilter != null) {
					prod = new FilteredImageSource(prod, preFilter);
				}

				// The gray filter is chained last, so any pre-filter such as scaling runs on the
				// original pixels first.
				prod = new FilteredImageSource(prod, grayFilter);
				icon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(prod));
			} else {
				icon = super.createIcon();
			}

			return icon;
		}

		protected ImageFilter getPreFilter() {
			return null;
		}
	}

	/**
	 * ScaledNativeMacIconFactory facilitates resizing of native mac icons to 10x10.
	 **/
	private static class ScaledNativeMacIconFactory extends NativeMacIconFactory
	{
		ScaledNativeMacIconFactory(String macURL, String imgURL) {
			super(macURL, imgURL);
		}

		protected ImageFilter getPreFilter() {
			// Always 10x10, whatever the source size or aspect ratio.
			return new AreaAveragingScaleFilter(10, 10);
		}
	}

	/**
	 * Generates a small downward-pointing triangle Icon of fixed width and height, filled
	 * with semi-transparent black.  This can be used to signify popup menus.
	 **/
	private static class TriangleIconFactory extends IconFactory
	{
		public Icon createIcon() {
			return new TriangleIcon();
		}

		private static class TriangleIcon implements Icon
		{
			/**
			 * The triangle is 5 wide on Mac and 8 elsewhere, so HALF_WIDTH is 2.5 or 4. The drawn
			 * height is always 4.
			 */
			private static final int	WIDTH		= CUtils.isMac ? 5 : 8	;
			private static final float	HALF_WIDTH	= (float) WIDTH / 2		;
			private static final int	HEIGHT		= 4						;

			public void paintIcon(Component c, Graphics g, int x, int y) {
				((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				// The half-pixel offset puts vertices on pixel centers for antialiasing. The top
				// edge sits 2 pixels below y.
				float fx = x + 0.5f;
				float fy = y + 0.5f + 2;
				// For example, with y = 0 and a component 5 high, fy = 2.5 would put the tip at
				// 6.5. It is moved to 1.5, so the tip lands at 5.5.
				if (fy + HEIGHT > c.getHeight()) { //keep the triangle inside the component
					fy = c.getHeight() - HEIGHT + 0.5f;
				}

				// Black at alpha 192 of 255, about 75 percent opaque.
				g.setColor(new Color(0, 0, 0, 192));
				GeneralPath triangle = new GeneralPath();
				triangle.moveTo(fx, fy);
				triangle.lineTo(fx + HALF_WIDTH, fy + HEIGHT);
				triangle.lineTo(fx + WIDTH, fy);
				triangle.lineTo(fx, fy);
				((Graphics2D) g).fill(triangle);
			}

			public int getIconWidth() {
				return WIDTH;
			}

			public int getIconHeight() {
				return HEIGHT;
			}
		}
	}
}
