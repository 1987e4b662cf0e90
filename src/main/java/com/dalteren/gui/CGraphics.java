/*
 * Shared drawing helpers for the GUI layer, built around static rendering state. A static
 * initializer reads the antialiasing preferences into a RenderingHints set, and
 * getDefaultFontRenderContext builds a FontRenderContext from those hints and caches it until
 * setRenderingHints replaces them. The class also has text measurement over rows of characters, a
 * color-to-hex conversion, and an outcode clipping test that decides whether a line segment
 * touches a rectangle.
 */
package com.dalteren.gui;

import com.dalteren.CUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.prefs.Preferences;

public abstract class CGraphics
{
	public static final FlowLayout DEFAULT_LEFT_FLOWLAYOUT = new FlowLayout(FlowLayout.LEFT, 0, 0);

	public static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);

	/**
	 * Outcode bits for computeOutCode; each side has its own bit, so ANDing two outcodes is
	 * nonzero only when both points lie beyond the same side.
	 */
	private final static int OC_TOP = 1 << 12;
	private final static int OC_LEFT = 1 << 0;
	private final static int OC_BOTTOM = 1 << 8;
	private final static int OC_RIGHT = 1 << 4;

	/**
	 * Stays null unless at least one antialias preference is stored and the initializer finishes
	 * without throwing.
	 */
	private static RenderingHints HINTS;
	private static FontRenderContext DEFAULT_FRC;

	public static final Cursor LINK_CURSOR;

	static
	{
		// Any failure, such as blocked preferences access, is swallowed, and HINTS is then left
		// null.
		try
		{
			RenderingHints hints = new RenderingHints(null);

			Preferences prefs = Preferences.userRoot().node("/com/dalteren");
			String str = prefs.get("antialias", null);
			if(str != null)
			{
				// Any stored value other than "true", ignoring case, counts as off.
				boolean on = str.equalsIgnoreCase(String.valueOf(true));
				hints.put(RenderingHints.KEY_ANTIALIASING, on ? RenderingHints.VALUE_ANTIALIAS_ON
					: RenderingHints.VALUE_ANTIALIAS_OFF);

				if(CUtils.isMac)
					System.setProperty(CUtils.is1_4 ? "apple.awt.antialiasing" : "com.apple.macosx.AntiAliasedGraphicsOn",
						CUtils.is1_4 ? (on ? "on" : "off") : String.valueOf(on));
			}
			str = prefs.get("text_antialias", null);
			if(str != null)
			{
				boolean on = str.equalsIgnoreCase(String.valueOf(true));
				hints.put(RenderingHints.KEY_TEXT_ANTIALIASING, on ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON
					: RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
				System.setProperty(CUtils.is1_4 ? "apple.awt.textantialiasing" : "com.apple.macosx.AntiAliasedTextOn",
					CUtils.is1_4 ? (on ? "on" : "off") : String.valueOf(on));
			}

			// An empty hint set is not kept, so callers can test getRenderingHints for null to
			// mean that no preference is stored.
			if(!hints.isEmpty())
				HINTS = hints;
		}
		catch(Throwable t)
		{
		}

		LINK_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	}

	public static FontRenderContext getDefaultFontRenderContext()
	{
		// Built once and cached; setRenderingHints clears the cache so the next call picks up the
		// new hints.
		if(DEFAULT_FRC == null)
		{
			AffineTransform txfrm = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getDefaultTransform();

			String aaHintStr = null;
			RenderingHints hints = getRenderingHints();
			Object aaHint = (hints != null) ? hints.get(RenderingHints.KEY_ANTIALIASING) : null;
			if(aaHint == null)
				aaHintStr = CUtils.isMac ? "default" : "off";
			else if(aaHint == RenderingHints.VALUE_ANTIALIAS_DEFAULT)
				aaHintStr = "default";
			else if(aaHint == RenderingHints.VALUE_ANTIALIAS_ON)
				aaHintStr = "on";
			else
				aaHintStr = "off";

			// For example, with no antialias hint on a non-Mac system the string is "off" and
			// antialiasing is false, while on a Mac it is "default" and true.
			boolean aaEnabled = ("on".equalsIgnoreCase(aaHintStr) || ("default".equalsIgnoreCase(aaHintStr) && CUtils.isMac));

			DEFAULT_FRC = new FontRenderContext(txfrm, aaEnabled, false);
		}

		return DEFAULT_FRC;
	}

	public static RenderingHints getRenderingHints()
	{
		return HINTS;
	}

	public static void setRenderingHints(RenderingHints hints)
	{
		HINTS = hints;

		// Clearing the cached context makes getDefaultFontRenderContext rebuild it from the new
		// hints.
		DEFAULT_FRC = null;
	}

	public static String colorToHexString(Color c)
	{
		// Six nibbles are taken from the low end, each looked up in CUtils.HEX and written from
		// the right, so the alpha byte is dropped.
		int RGB = c.getRGB();
		char[] hex = new char[6];

		for(int i = 0; i < 6; i++)
		{
			hex[5 - i] = CUtils.HEX[RGB & 0xF];
			RGB >>= 4;
		}

		return new String(hex);
	}

	/**
	 * Returns the widest row and the summed row heights in tmpDim, and reuses the cached sizes in
	 * dim unless remeasure is set. A null slot forces measuring for that row and every row after
	 * it, and the returned flag reports this. For example, rows 30 and 50 pixels wide with height
	 * 12 give 50 by 24.
	 */
	public static final boolean getTextBounds(char[][] text, Dimension[] dim, Dimension tmpDim, FontMetrics fm, boolean height, boolean remeasure)
	{
		int o;
		char[] chars = text[0];

				// Row height is the full font height when height is set, otherwise only the
				// ascent.
				o = height ? fm.getHeight() : fm.getAscent();

				double w = 0.0, d;
				int h = 0;

				Dimension charDim = dim[0];
				if(charDim == null)
					remeasure = true;
				if(remeasure)
				{
					if(charDim == null)
						dim[0] = charDim = new Dimension(fm.charsWidth(chars, 0, chars.length), o);
					else
						charDim.setSize(fm.charsWidth(chars, 0, chars.length), o);
				}

				w = charDim.getWidth();
				h = (int)charDim.getHeight();

				if(text.length > 1)
					for(int i = 1; i < text.length; i++)
				{
					chars = text[i];
					charDim = dim[i];
					if(charDim == null)
						remeasure = true;
					if(remeasure)
					{
						if(charDim == null)
							dim[i] = charDim = new Dimension(fm.charsWidth(chars, 0, chars.length), o);
						else
							charDim.setSize(fm.charsWidth(chars, 0, chars.length), o);
					}

					if((d = charDim.getWidth()) > w)
						w = d;

					h += (int)charDim.getHeight();
				}

		tmpDim.setSize((int)w, h);
		return remeasure;
	}

	/**
	 * Cohen–Sutherland style test: only the first endpoint moves, onto the rectangle edge it lies
	 * beyond. For example, with r at 0,0 of size 10 by 10, the segment from -5,-5 to 15,5 has its
	 * first point moved to 5,0, which is inside, so the result is true.
	 */
	public static final boolean lineIntersectsRectangle(int x1, int y1, int x2, int y2, Rectangle r)
	{
		int oc2, oc1;

		oc2 = computeOutCode(x2, y2, r);

		for(;;)
		{
			oc1 = computeOutCode(x1, y1, r);

			// An endpoint inside the rectangle means the segment touches it.
			if((oc1 == 0) || (oc2 == 0))
				return true;

			// Both endpoints beyond the same side, so the segment misses the rectangle.
			if((oc1 & oc2) != 0)
				return false;

			if((oc1 & (OC_TOP | OC_BOTTOM)) != 0)
			{
				int y = (oc1 & OC_TOP) != 0 ? r.y : (r.y + r.height);
				x1 = x1 + (((x2 - x1) * (y - y1)) / (y2 - y1));
				y1 = y;
			}
			else if((oc1 & (OC_LEFT | OC_RIGHT)) != 0)
			{
				int x = (oc1 & OC_LEFT) != 0 ? r.x : (r.x + r.width);
				y1 = y1 + (((y2 - y1) * (x - x1)) / (x2 - x1));
				x1 = x;
			}
		}
	}

	/**
	 * Points exactly on an edge count as inside, because only strict comparisons set a bit.
	 */
	private final static int computeOutCode(int x, int y, Rectangle r)
	{
		int oc = 0;

		if(y < r.y)
			oc = OC_TOP;
		else if(y > (r.y + r.height))
			oc = OC_BOTTOM;

		if(x < r.x)
			oc |= OC_LEFT;
		else if(x > (r.x + r.width))
			oc |= OC_RIGHT;

		return oc;
	}
}
