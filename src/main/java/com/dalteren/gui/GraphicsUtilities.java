/*
 * Measures and lays out text and does small geometry tasks for Swing/AWT drawing code, all through
 * static methods and shared static state. A static initializer builds the rendering hints from the
 * desktop font hints and user preferences. getDefaultFontRenderContext derives a cached
 * FontRenderContext from those hints, and setRenderingHints replaces the hints and drops that
 * cache so the next measurement rebuilds it. The width and height helpers measure strings with
 * Font.getStringBounds in that context, pad widths through adjustWidth and split multi-line text
 * into lines, while getTextHeight sends wrapped text to a word-break or a character-break
 * estimator. The rest covers component width estimates, padding, cached line bounds and
 * Cohen-Sutherland line/rectangle tests.
 */
package com.dalteren.gui;

import com.dalteren.CUtils;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

/**
 * Holds only static members; isDoubleByteLocale, HINTS and DEFAULT_FRC are shared by all callers,
 * so changing them affects every later measurement made through this class.
 */
@SuppressWarnings("deprecation")
public abstract class GraphicsUtilities {
	/**
	 * Leading-aligned flow layout with zero horizontal and vertical gaps; everyone who uses this
	 * constant gets the same layout object.
	 */
	public static final FlowLayout		DEFAULT_LEFT_FLOWLAYOUT = new FlowLayout(FlowLayout.LEADING, 0, 0);
	public static final Insets			EMPTY_INSETS = new Insets(0, 0, 0, 0);
    /**
     * Mid gray with alpha 128, so it is half transparent over whatever it is painted on.
     */
    public static final Color			DISABLED_COLOR = new Color(128, 128, 128, 128);


    // Outcodes for Cohen/Sutherland line clipping algo
    private static final int OC_TOP    = 0x1000;
    /**
     * Each outcode is a distinct bit, so the codes for one point can be OR-ed together, and the
     * codes of two points can be AND-ed to find an outside region they share.
     */
    private static final int OC_LEFT   = 0x0001;
    private static final int OC_BOTTOM = 0x0100;
    private static final int OC_RIGHT  = 0x0010;

    /**
     * Stays null unless the static initializer collected at least one hint or setRenderingHints
     * stored a value; readers such as getDefaultFontRenderContext check for null.
     */
    private static RenderingHints HINTS;
	/**
	 * Built lazily by getDefaultFontRenderContext and reset to null by setRenderingHints, so it
	 * follows the current hints.
	 */
	private static FontRenderContext	DEFAULT_FRC = null;

	/**
	 * Whitespace that separates words when trimming line ends and when skipping forward between
	 * wrapped lines.
	 */
	private static final String SIMPLE_WORD_BREAKS=" \r\n\t";
	/**
	 * Characters a wrapped line should not end on: whitespace plus opening brackets, so that a
	 * break never leaves "(" or "[" at a line end; the word scanners also treat them as word
	 * separators.
	 */
	private static final String BAD_LINEEND_CHARS=" \r\n[(<{";
	/**
	 * Ten wide glyphs used to estimate the widest character width of a font, which gives a lower
	 * bound on how many characters fit per line.
	 */
	private static final String SAMPLE_WIDE_CHARS = "WWWWWWWWWW";
	/**
	 * When true, adjustWidth pads each measured width by 0.15 pixel per character instead of 0.05.
	 */
	private static boolean	isDoubleByteLocale = false;

	public static void setDoubleByteLocale(boolean b) {
		isDoubleByteLocale = b;
	}

	/**
	 * Returns the cached context and builds it on first use. It takes the screen's default
	 * transform and text antialiasing from HINTS, or else from the desktop "awt.font.desktophints"
	 * map, or else the default value, together with default fractional metrics.
	 */
	public static FontRenderContext getDefaultFontRenderContext() {
		if(DEFAULT_FRC == null) {
			AffineTransform tx = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().
										getDefaultConfiguration().getDefaultTransform();
			RenderingHints hints = GraphicsUtilities.getRenderingHints();
			Object		antialias = hints != null ? hints.get(RenderingHints.KEY_TEXT_ANTIALIASING) : null;
			if(antialias == null || antialias == RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT) {
				Map<?, ?> map = (Map<?, ?>)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
				if (map != null)
					antialias = map.get(RenderingHints.KEY_TEXT_ANTIALIASING);
			}
			if(antialias == null)
				antialias = RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT;

			DEFAULT_FRC = new FontRenderContext(tx, antialias, RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT);
			if(DEFAULT_FRC == null) // Seldom if ever happens, use older FontRCtx generator
			{
				boolean aa = antialias != RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;
				DEFAULT_FRC = new FontRenderContext(tx, aa, false);
			}
		}
		return DEFAULT_FRC;
	}

    public static RenderingHints getRenderingHints() {
        return HINTS;
    }

	/**
	 * Builds a run of spaces about width pixels wide: first whole four-space groups, then single
	 * spaces at a quarter of the group width. Example: if "    " measures 16 px and width is 50,
	 * three groups (12 spaces) cover 48 px and leave 2 px, which is less than one 4 px space, so
	 * 12 spaces are returned.
	 */
	public static String getSpaceString(int width, Font font) {
		String spaces = "    ";
		int spaceWidth = getTextWidth(spaces, font);
		int multi = width / spaceWidth;
		StringBuilder strRet = new StringBuilder();
		int index = 0;
		for(index = 0; index < multi; ++index) {
			strRet.append(spaces);
			width -= spaceWidth;
		}
		// The per-space width is floored at 1 so that the division for the remainder below cannot
		// divide by zero.
		spaceWidth /= spaces.length();
		if(spaceWidth == 0)
			spaceWidth = 1;
		width /= spaceWidth;
		for(index = 0; index < width; ++index)
			strRet.append(' ');
		return strRet.toString();
	}

    static {
        // Everything here sits inside a catch-all. If any step throws, the later steps are skipped
        // and HINTS stays null, because it is only assigned near the end.
        try {
            // Set up a list of rendering hints that emulates how the system
            // renders text, so that non-Java text matches Java text fonts
            RenderingHints hints = new RenderingHints(null);
            Map<?, ?> map = (Map<?, ?>)Toolkit.getDefaultToolkit().
                    getDesktopProperty("awt.font.desktophints");
            if (map != null) {
                hints.putAll(map);
            }
            // Antialiasing is forced on for Mac and Windows 7 only when the desktop hints do not
            // already set it.
            if (map == null || !map.containsKey(RenderingHints.KEY_ANTIALIASING)) {
                // Our special case, do it for Mac OS X and Windows 7.
                if (CUtils.isMac || CUtils.isWin7) {
                    hints.put(
                        RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                }
            }

            // User preferences under "/com/dalteren" override the desktop values. A stored "true"
            // in any case turns the setting on and any other stored value turns it off. An absent
            // key leaves the hint alone and, on Mac, clears the matching system property.
            Preferences prefs = Preferences.userRoot().node("/com/dalteren");
            String value = prefs.get("antialias", null);
            if (value != null) {
                boolean b = value.equalsIgnoreCase(String.valueOf(true));
                hints.put(
                    RenderingHints.KEY_ANTIALIASING,
                    b ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
                if (CUtils.isMac) {
                    System.setProperty("apple.awt.antialiasing", b ? "on" : "off");
                }
            }
            else if (CUtils.isMac) {
                System.clearProperty("apple.awt.antialiasing");
            }

            value = prefs.get("text_antialias", null);
            if (value != null) {
                boolean b = value.equalsIgnoreCase(String.valueOf(true));
                hints.put(
                    RenderingHints.KEY_TEXT_ANTIALIASING,
                    b ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                if (CUtils.isMac) {
                    System.setProperty("apple.awt.textantialiasing", b ? "on" : "off");
                }
            }
            else if (CUtils.isMac) {
                System.clearProperty("apple.awt.textantialiasing");
            }

            // The scaling preference applies off Mac, and on Mac only when CUtils.isMac_10_5 is
            // set; "bicubic" and "bilinear" select those interpolations and any other stored value
            // means nearest neighbor.
            if (!CUtils.isMac || CUtils.isMac_10_5) {
                value = prefs.get("image_scaling_algorithm", null);
                if (value != null) {
                    Object interpolation;
                    if ("bicubic".equalsIgnoreCase(value)) {
                        interpolation = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
                    }
                    else if ("bilinear".equalsIgnoreCase(value)) {
                        interpolation = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
                    }
                    else {
                        interpolation = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
                    }
                    hints.put(RenderingHints.KEY_INTERPOLATION, interpolation);
                    System.setProperty("apple.awt.interpolation", value);
                }
            }

            // An empty hint set is not published, which leaves HINTS null.
            if (!hints.isEmpty()) {
                HINTS = hints;
            }
            // Also copies the "color_label_text" preference, which defaults to false, into
            // Vertex2DShape.NEWER_STYLE.
            boolean color_label_text = prefs.getBoolean("color_label_text", false);
            Vertex2DShape.NEWER_STYLE = color_label_text;
        }
        catch (Throwable ignore) {
        }
    }

    public static final Cursor LINK_CURSOR =
        Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    /**
     * Replaces the shared hints and invalidates the cached FontRenderContext so the next
     * measurement rebuilds it from the new hints; contexts already returned to callers are not
     * changed.
     */
    public static void setRenderingHints(RenderingHints hints) {
        HINTS = hints;
		DEFAULT_FRC = null;
    }

    /**
     * Writes the low 24 bits of the ARGB value as six characters, filling from the rightmost
     * position leftward with CUtils.HEX looked up by each 4-bit nibble, so the alpha byte is
     * dropped.
     */
    public static String colorToHexString(Color c) {
        int rgb = c.getRGB();
        char[] cdata = new char[6];
        for (int i = 0; i < 6; ++i) {
            cdata[5 - i] = CUtils.HEX[rgb & 0xF];
            rgb >>= 4;
        }
        return new String(cdata);
    }

	/**
	 * Pads a measured width by a small amount per character, then rounds up unless the fraction is
	 * below 0.1. Example: 100.0 px for 10 characters in a single-byte locale gives 100.5, plus 0.9
	 * is 101.4, which is returned as 101.
	 */
	private static int adjustWidth(double boundWidth, int len) {
		if(isDoubleByteLocale) // +0.15f
			boundWidth += len * 0.15f;
		else	// +0.05f
			boundWidth += len * 0.05f;
		return (int)(boundWidth+0.9f);
	}

	/**
	 * Returns the padded integer width as a float, so results from this helper never have a
	 * fraction.
	 */
	private static float calTextWidth(String text, Font font, FontRenderContext frc) {
		Rectangle2D rcBounds = font.getStringBounds(text, frc);
		float fwidth = (float)rcBounds.getWidth();
		return (float)adjustWidth(fwidth, text.length());
	}

	/**
	 * Single-line text is measured directly. Text with CR or LF is split on runs of line breaks,
	 * which drops blank lines, and the widest line is returned. Null or empty text gives 0.
	 */
	public static int getTextWidth(String text, Font font) {
		int maxWidth = 0;

		if (text != null && ! text.isEmpty()) {
			FontRenderContext frc = getDefaultFontRenderContext();
			if(text.indexOf('\n') < 0 && text.indexOf('\r') < 0) { // Single line, measure it directly
				maxWidth = (int)(calTextWidth(text, font, frc)+0.5f);
			}
			else {
				String[] lines = text.split("[\r\n]+");
				if (lines != null && lines.length > 0) {
					maxWidth = getMaxTextWidth(lines, font, 0, null);
				}
			}
		}
		return maxWidth;
	}

	/**
	 * Returns the widest line width and, through ptx, the estimated wrapped row count in x and
	 * that width in y. A single line needs ceil(width / maxWidth) rows; for example 250 px at
	 * maxWidth 100 gives 2 plus 1 for the remainder, so 3 rows. A maxWidth of zero or less means
	 * one row.
	 */
	public static int getEstimaredRows(String text, Font font, int maxWidth, Point ptx) {
		int localMaxWidth = 0;
		if(ptx != null) {
			ptx.x = 0;
			ptx.y = 0;
		}
		int estmatedRows = 0;

		if (text != null && ! text.isEmpty()) {
			int rows = 0;
			FontRenderContext frc = getDefaultFontRenderContext();
			if(text.indexOf('\n') < 0 && text.indexOf('\r') < 0) {
				localMaxWidth = (int)(calTextWidth(text, font, frc)+0.5f);
				if(maxWidth > 0) {
					rows = localMaxWidth/maxWidth;
					if(localMaxWidth%maxWidth != 0) ++rows;
				}
				else
					rows = 1;
				estmatedRows += rows;
			}
			else {
				// For multi-line text the row count comes from getMaxTextWidth through ptx;
				// without a ptx there is nowhere to report rows, so only the width is used.
				String[] lines = text.split("[\r\n]+");
				// Text made only of line-break characters splits into an empty array, which is
				// counted as one row.
				if (lines != null && lines.length > 0) {
					localMaxWidth = getMaxTextWidth(lines, font, maxWidth, ptx);
					if(ptx != null) {
						estmatedRows += ptx.x;
					}
				}
				else
					estmatedRows += 1;
			}
		}
		if(ptx != null) {
			ptx.x = estmatedRows; // Row count
			ptx.y = localMaxWidth;
		}

		return localMaxWidth;
	}

	/**
	 * Returns the width and fills ptx with the width in x and the height in y. Single-line height
	 * is the string bounds height, rounded. Multi-line height is the "ABCD" sample height times
	 * the number of split lines plus 5 px; because the split uses runs of CR/LF, blank lines do
	 * not add height.
	 */
	public static int getTextWidthHeight(String text, Font font, Point ptx) {
		int maxWidth = 0;
		int maxHeight = 0;
		if(ptx != null) {
			ptx.x = 0;
			ptx.y = 0;
		}

		if (text != null && ! text.isEmpty()) {
			FontRenderContext frc = getDefaultFontRenderContext();
			if(text.indexOf('\n') < 0 && text.indexOf('\r') < 0) { // Single line, measure it directly
				Rectangle2D rcBounds = font.getStringBounds(text, frc);
				maxWidth = adjustWidth(rcBounds.getWidth(), text.length());
				maxHeight = (int)(Math.abs(rcBounds.getHeight())+0.5);
			}
			else {
				String[] lines = text.split("[\r\n]+");
				if (lines != null && lines.length > 0) {
					maxWidth = getMaxTextWidth(lines, font, 0, null);
					Rectangle2D rcBounds = font.getStringBounds("ABCD", frc);
					float totalHeight = (float)Math.abs(rcBounds.getHeight())*lines.length;
					maxHeight = (int)(totalHeight+5);
				}
			}
		}
		if(ptx != null) {
			ptx.x = maxWidth; // Width
			ptx.y = maxHeight;
		}

		return maxWidth;
	}

	/**
	 * Float version of getTextWidth: the single-line result is calTextWidth without the +0.5
	 * rounding, and the multi-line result is the integer from getMaxTextWidth.
	 */
	public static float getTextWidthF(String text, Font font) {
		float maxWidth = 0.0f;
		if (text != null && ! text.isEmpty()) {
			FontRenderContext frc = getDefaultFontRenderContext();
			if(text.indexOf('\n') < 0 && text.indexOf('\r') < 0) { // Single line, measure it directly
				maxWidth = calTextWidth(text, font, frc);
			}
			else {
				String[] lines = text.split("[\r\n]+");
				if (lines != null && lines.length > 0) {
					maxWidth = getMaxTextWidth(lines, font, 0, null);
				}
			}
		}
		return maxWidth;
	}

	/**
	 * Returns the widest padded line width. With a ptx it also reports the row count in x: each
	 * array element counts one row, and a line wider than a positive maxWidth counts ceil(width /
	 * maxWidth) rows in total. Example: widths 80 and 250 with maxWidth 100 give 1 + 3 = 4 rows.
	 */
	public static int getMaxTextWidth(String[] texts, Font font, int maxWidth, Point ptx) {
		int localMaxWidth = 0;
		if(ptx != null) {
			ptx.x = 0;
			ptx.y = 0;
		}
		int	rows = 0;

		if (texts != null && texts.length > 0) {
			FontRenderContext frc = getDefaultFontRenderContext();
			int one5thMaxLen = 1;
			for (int index = 0; index < texts.length; ++index) {
				++rows;
				// Lines shorter than one fifth of the length of the widest line found so far are
				// not measured; they still count as one row but are never treated as wrapped. Null
				// entries also count as one row.
				if(texts[index] != null && texts[index].length() >= one5thMaxLen)
				{
					float fwidth = calTextWidth(texts[index], font, frc);
					int intWidth = (int)(fwidth+0.9f);
					if (localMaxWidth < intWidth) {
						localMaxWidth = intWidth;
						one5thMaxLen = texts[index].length()/5; // Improve performance, skip lines much shorter than the widest so far
					}
					if(maxWidth > 0 && intWidth > maxWidth) {
						rows += intWidth/maxWidth - 1;
						if(intWidth%maxWidth != 0) ++rows;
					}
				}
			}
		}
		if(ptx != null) {
			ptx.x = rows; // Row count
			ptx.y = localMaxWidth;
		}
		return localMaxWidth;
	}

	public static int getMaxTextWidth(String[] texts, Font font) {
		return getMaxTextWidth(texts, font, 0, null);
	}

	/**
	 * Unwrapped height. Multi-line text first has CRLF and LFCR pairs collapsed to LF, then is
	 * split on each single break so that blank lines count, while String.split drops trailing
	 * blank lines. The height of the first non-empty line, or of "ABCD" if there is none, is
	 * multiplied by the line count. Example: "a\n\nb" with a 15.2 px line gives 3 lines and 46 px.
	 */
	public static int getTextHeight(String text, Font font) {
		if (text != null && !text.isEmpty()) {
			FontRenderContext frc = getDefaultFontRenderContext();

			if(text.indexOf('\n') < 0 && text.indexOf('\r') < 0) { // Single line, measure it directly
				Rectangle2D rcBounds = font.getStringBounds(text, frc);
				return (int)(Math.abs(rcBounds.getHeight())+0.5);
			}
			else {
				if(text.indexOf("\r\n") >= 0) // Java text can have \r\n as line break !!
					text = StringUtils.replaceSubStrAll(text, "\r\n", "\n"); // But we need to convert to \n line break
				if(text.indexOf("\n\r") >= 0) // Java text can have \n\r as line break !!
					text = StringUtils.replaceSubStrAll(text, "\n\r", "\n"); // But we need to convert to \n line break
				int totalHeight = 0;
				String[] lines = text.split("[\r\n]");
				if (lines != null && lines.length > 0) {
					int index = 0;
					for (index = 0; index < lines.length; ++index) {
						if(lines[index] != null && !lines[index].isEmpty())
							break;
					}
					float lineHeight = 0.0f;
					if(index >= lines.length) {
						Rectangle2D rcBounds = font.getStringBounds("ABCD", frc);
						lineHeight = (float)Math.abs(rcBounds.getHeight());
					}
					else {
						Rectangle2D rcBounds = font.getStringBounds(lines[index], frc);
						lineHeight = (float)Math.abs(rcBounds.getHeight());
					}
					totalHeight = (int)(lineHeight*lines.length+0.5f);
				}
				return totalHeight;
			}
		}
		return 0;
	}

	/**
	 * Word-break wrapper; ptxSize receives the wrapped line count in x and the line height in y.
	 */
	public static int getTextHeight(String text, Font font, int lineWidth, Point ptxSize) {
		boolean bWordBreak = true;
		return getTextHeight(text, font, lineWidth, bWordBreak, null, ptxSize);
	}


	public static int getTextHeight(String text, Font font, int lineWidth, boolean bWordBreak) {
		return getTextHeight(text, font, lineWidth, bWordBreak, null, null);
	}
	public static int getTextHeight(String text, Font font, int lineWidth, StringBuilder bufFormatted) {
		boolean bWordBreak = true;
		return getTextHeight(text, font, lineWidth, bWordBreak, bufFormatted, null);
	}

	/**
	 * ptxSize starts as (-1, -1) and only the word-break path fills it; bufFormatted is cleared
	 * and only the word-break path writes wrapped text into it. A lineWidth of 2 or less means no
	 * wrapping at all.
	 */
	public static int getTextHeight(String text, Font font, int lineWidth,
							boolean		bWordBreak,
							StringBuilder bufFormatted, // Return word wrapped string
							Point		ptxSize // Total virtual lines
							) {
		if(bufFormatted != null) bufFormatted.setLength(0);
		if(ptxSize != null) { // Needs to initialize for unexpected exit
			ptxSize.x = -1; // Total lines
			ptxSize.y = -1; // Line height
		}
		int result;
		if(lineWidth <= 2)
			result = getTextHeight(text, font); // Calculate unwrapped text length
		else if(bWordBreak)
			result = getTextHeightWordBreak(text, font, lineWidth, bufFormatted, ptxSize);
		else
			result = getTextHeightCharBreak(text, font, lineWidth, BAD_LINEEND_CHARS);
		return result;
	}

	/**
	 * When the character at startIndex is in the bad set, steps back over the whole run of such
	 * characters and returns the index of the first one in the run, just after the previous word;
	 * otherwise startIndex is returned. Example: "ab  (c" from 3 returns 2. Indexes out of range
	 * are returned unchanged.
	 */
	private static int skipCharsBackward(String str, int startIndex, String badLineEndChars) {
		if(startIndex < 0 || startIndex >= str.length())
			return startIndex;
		if(badLineEndChars.indexOf(str.charAt(startIndex)) >= 0) { // Start-char is not part of word
			--startIndex; // Move to the leading word
			while(startIndex >= 0 && badLineEndChars.indexOf(str.charAt(startIndex)) >= 0)
				--startIndex;
			++startIndex; // Move to the first non-word char
		}
		return startIndex;
	}

	/**
	 * Skips any separator characters, then the following word, and returns the index just past
	 * that word. Example: "ab cd" from 2 returns 5.
	 */
	private static int getNextFullWordEnd(String str, int startIndex) {
		if(startIndex < 0 || startIndex >= str.length())
			return startIndex;
		while(startIndex < str.length() && BAD_LINEEND_CHARS.indexOf(str.charAt(startIndex)) >= 0) // Scan over some unwanted characters
			++startIndex;
		while(startIndex < str.length() && BAD_LINEEND_CHARS.indexOf(str.charAt(startIndex)) < 0)
			++startIndex;
		return startIndex;
	}

	/**
	 * Moves back over the word containing startIndex and the separators before it, then returns
	 * the index just past the previous word, with ptx left at (-1, -1). Example: "hello world"
	 * from 8 returns 5. If there is no earlier word (result 0), it scans forward to the end of the
	 * current word instead and sets ptx to (1, 1).
	 */
	private static int getPrevFullWordEnd(String str, int startIndex, Point ptx) {
		if(ptx != null) { // Needs to initialize for unexpected exit
			ptx.x = -1; // Failed
			ptx.y = -1;
		}
		if(startIndex < 0 || startIndex >= str.length())
			return startIndex;
		int savedIndex = startIndex;
		while(startIndex >= 0 && BAD_LINEEND_CHARS.indexOf(str.charAt(startIndex)) < 0) // Scan back over a word
			--startIndex;
		while(startIndex >= 0 && BAD_LINEEND_CHARS.indexOf(str.charAt(startIndex)) >= 0)
			--startIndex;
		++startIndex;
		if(startIndex <= 0) { // Not found or too big a word
			for(startIndex = savedIndex; startIndex < str.length() && BAD_LINEEND_CHARS.indexOf(str.charAt(startIndex)) < 0; ++startIndex);
			if(ptx != null) {
				ptx.x = 1; // Cut moved forward to the end of the word at the start offset
				ptx.y = 1;
			}
		}
		return startIndex;
	}
	/**
	 * Moves forward past characters from the given set; a negative index or an empty string is
	 * returned unchanged.
	 */
	private static int skipCharsForward(String str, int startIndex, String badLineEndChars) {
		if(startIndex >= 0 && str.length() > 0) {
			while(startIndex < str.length() && badLineEndChars.indexOf(str.charAt(startIndex)) >= 0)
				++startIndex;
		}
		return startIndex;
	}
	// Return true if front-chars are trimmed
	private static boolean trimCharsAtStart(StringBuilder buffer, String badLineEndChars) {
		int index = 0;
		while(index < buffer.length() && badLineEndChars.indexOf(buffer.charAt(index)) >= 0)
			++index;
		// The deletion changes the caller's builder in place, so the caller sees the leading
		// separators removed.
		if(index > 0)
			buffer = buffer.delete(0, index);
		return index > 0;
	}

	/**
	 * Shared out-parameter for the getPrevFullWordEnd calls in findFirstFitOffset: x is -1 after a
	 * normal backward cut and 1 after the cut moved forward.
	 */
	static final Point ptxTemp = new Point(-1, -1);
	/**
	 * Finds a cut offset whose prefix fits. It starts at the word end at or before initCut; then,
	 * while the prefix plus an 8 px margin is wider than lineWidth, it steps back two characters
	 * and to the previous word end. It stops when a search had to move forward or the offset drops
	 * below 2. If the first search already moved forward, the end of the first word is returned
	 * even when it is too wide.
	 */
	private static int findFirstFitOffset(String textLine, int initCut, int lineWidth, Font font, FontRenderContext frc) {
		int offset = getPrevFullWordEnd(textLine, Math.max(0, initCut), ptxTemp); // Cut at full word end
		if(ptxTemp.x < 0) { // Found a word end before the cut
			String line = textLine.substring(0, offset);
			int textWidth = getRenderedWidth(line, font, frc);
			while(textWidth+8 > lineWidth && offset >= 2 && ptxTemp.x < 0) {
				offset -= 2;
				offset = getPrevFullWordEnd(line, offset, ptxTemp);
				if(ptxTemp.x < 0 && offset > 0) {
					line = line.substring(0, offset);
					textWidth = getRenderedWidth(line, font, frc);
				}
			}
		}
		return offset;
	}
	/**
	 * Counts how many wrapped lines one physical line needs and, when buffOut is given, appends
	 * each wrapped line followed by "\n". A line that is short by character count, or whose width
	 * is within lineWidth minus 3 px, takes one line. Otherwise findFirstFitOffset gives the first
	 * cut. Each pass then adds words while the line stays one average character width short of
	 * lineWidth, emits the line, skips whitespace and estimates the next cut on the rest. The
	 * result is at least 1.
	 */
	private static int getVirtualLineCountOfTextWordBreak(String textLine, // Assume without \n or \r
										Font font,
										int lineWidth,
										int minCharsPerLine,
										StringBuilder	buffOut, // Fill-in with break \n at each line,
										StringBuilder 	scratchBuffer // To avoid allocating 
									)  {
		if(textLine == null || textLine.isEmpty()) {
			if(buffOut != null) buffOut.append(textLine).append("\n");
			return 1;
		}
		if(textLine.indexOf('\n') >= 0 || textLine.indexOf('\r') >= 0)
		{
			throw new IllegalArgumentException("Input line may not contain line breaks");
		}

		if(textLine.length() <= minCharsPerLine) {
			if(buffOut != null) buffOut.append(textLine).append("\n");
			return 1;
		}
		FontRenderContext frc = getDefaultFontRenderContext();
		int textWidth = getRenderedWidth(textLine, font, frc);
		if(textWidth+3 <= lineWidth) {
			if(buffOut != null) buffOut.append(textLine).append("\n");
			return 1;
		}
		// A buffer passed in by the caller is cleared and reused, so no new buffer is allocated
		// for each physical line.
		if(scratchBuffer != null)
			scratchBuffer.setLength(0);
		else {
			int maxBufLen = Math.min(minCharsPerLine*3, textLine.length()); // Don't know, but use measured short line estimated
			scratchBuffer = new StringBuilder(maxBufLen);
		}

		// Start line cut calculation
		int textLen = textLine.length();
		// Margin used while adding words: half the font size plus the rounded average character
		// width. Example: size 12 and 500 px over 100 characters give 6 + 550/100 = 11.
		int avgCharWidth = font.getSize()/2 + (textWidth+(textLen/2))/textLen;
		// Proportional guess of how many characters fit: 100 characters measuring 500 px, cut for
		// a 200 px line, give 100*200/500 - 1 = 39.
		int initCut = textLen*lineWidth/textWidth-1; // Initial cut entire line
		int lineCount = 0;
		int offset = findFirstFitOffset(textLine, initCut, lineWidth, font, frc);
		String line = textLine;
		boolean bDoneWithCalc = false;

		scratchBuffer.append(textLine.substring(0, offset));
		while(offset < textLine.length() && !bDoneWithCalc)
		{
			// Separators left over from the previous cut are removed before measuring, so they do
			// not count toward the width.
			trimCharsAtStart(scratchBuffer, SIMPLE_WORD_BREAKS); // Remove break, space, and tab chars before validating
			int lastOffset = 0;
			textWidth = getRenderedWidth(scratchBuffer.toString(), font, frc);

			while(textWidth + avgCharWidth < lineWidth && lastOffset < offset && offset < line.length()) {
				lastOffset = offset;
				offset = getNextFullWordEnd(line, offset); // Add another word
				// Check on width
				if(lastOffset < offset) { // Has moved ahead
					scratchBuffer.append(line.substring(lastOffset, offset));
					textWidth = getRenderedWidth(scratchBuffer.toString(), font, frc);
				}
			}
			// When no word could be added, the current offset ends the line by itself.
			if(lastOffset == 0) // Has not added any word so far
				lastOffset = offset; // Take last cut-word off
			++lineCount;
			if(buffOut != null && lastOffset > 0) // Completed one line
				buffOut.append(line.substring(0, lastOffset)).append("\n");
			// The whole remainder fitted on this line, so no further line is counted.
			if(textWidth <= lineWidth && lastOffset+1 >= line.length()) { // All completed
				bDoneWithCalc = true;
				break; // get out of loop
			}
			lastOffset = skipCharsForward(line, lastOffset, SIMPLE_WORD_BREAKS);
			// Get next line
			if(lastOffset >= line.length()) {
				break;
			}
			// From here on, line holds only the part not yet placed, and all offsets are relative
			// to it.
			line = line.substring(lastOffset); // Finish a line
			// A remainder that is short by character count or by width is counted as the last
			// line, and with buffOut it is appended whole below.
			if(line.length() <= minCharsPerLine) {
				++lineCount;
				bDoneWithCalc = true;
			}
			else {
				// Check on line exact length
				textWidth = getRenderedWidth(line, font, frc);
				if(textWidth <= lineWidth) {
					++lineCount;
					bDoneWithCalc = true;
				}
				else { // Estimate next starting cut line
					scratchBuffer.setLength(0);
					initCut = line.length()*lineWidth/textWidth-1; // Initial cut entire line
					offset = findFirstFitOffset(line, initCut, lineWidth, font, frc);
					scratchBuffer.append(line.substring(0, offset));
				}
			}
			if(bDoneWithCalc && buffOut != null) { // Done
				if(!line.isEmpty())
					buffOut.append(line).append("\n");
			}
		}
		return Math.max(1, lineCount);
	}

	/**
	 * Strips trailing spaces, tabs, CR and LF; null and empty input are returned as they are.
	 */
	private static String trimEnd(String text) {
		if(text == null || text.isEmpty())
			return text;
		int len = text.length()-1;
		while(len >= 0 && SIMPLE_WORD_BREAKS.indexOf(text.charAt(len)) >= 0) --len;
		++len;
		return len >= text.length() ? text : text.substring(0, len);
	}

	/**
	 * Estimates how many of the widest glyphs fit in lineWidth, minus one, but at least 1.
	 * Example: "WWWWWWWWWW" at 120 px with lineWidth 200 gives 16.67, truncated to 16, minus 1, so
	 * 15.
	 */
	private static int calcMinCharsPerLine(Font font, FontRenderContext frc, int lineWidth) {
		Rectangle2D rcBounds = font.getStringBounds(SAMPLE_WIDE_CHARS, frc);
		float fminCharsPerline = (float)(lineWidth*SAMPLE_WIDE_CHARS.length())/(float)rcBounds.getWidth();
		int minCharsPerLine = Math.max(1,  (int)fminCharsPerline - 1);
		return minCharsPerLine;
	}

	/**
	 * Word-wrapped height: the line height fHeight (bounds height of the whole text plus 0.1)
	 * times the number of wrapped lines. A single line that fits returns at once. Otherwise line
	 * breaks are normalized, the text is split into lines, and each line is either counted as one
	 * or passed to getVirtualLineCountOfTextWordBreak, which also writes into bufFormatted.
	 * ptxSize gets the line count in x and fHeight plus 0.9, truncated, in y.
	 */
	private static int getTextHeightWordBreak(String text, Font font, int lineWidth,
										StringBuilder bufFormatted,
										Point		ptxSize
										) {
		int totalLines = 1;
		float totalHeight = 0.0f;

		if (text != null && ! text.isEmpty()) {
			FontRenderContext frc = getDefaultFontRenderContext();
			Rectangle2D rcBounds = font.getStringBounds(text, frc);
			float fwidth = adjustWidth(rcBounds.getWidth(), text.length());
			float fHeight = 0.1f + (float)Math.abs(rcBounds.getHeight()); // Add 0.1f to compensate for round error in bounding rectangle
			totalHeight = fHeight;
			if(ptxSize != null) ptxSize.y = (int)(fHeight+0.9f);

			if((int)(fwidth+0.9f) <= lineWidth && text.indexOf('\r') < 0 && text.indexOf('\n') < 0) {
				if(ptxSize != null) ptxSize.x = 1;
				return (int)(0.05f+totalHeight);
			}

			if(text.endsWith(" ")) // Remove trailing space
				text = text.trim(); // this helps

			if(text.indexOf("\r\n") >= 0) // Java text can have \r\n as line break !!
				text = StringUtils.replaceSubStrAll(text, "\r\n", "\n"); // But we need to convert to \n line break
			if(text.indexOf("\n\r") >= 0) // Java text can have \n\r as line break !!
				text = StringUtils.replaceSubStrAll(text, "\n\r", "\n"); // But we need to convert to \n line break

			// Splitting on single breaks keeps blank lines as lines of their own.
			String[] lines = text.split("[\r\n]");
			if(lines == null || lines.length <= 0)
			{
				lines = new String[1];
				lines[0] = text;
			}
			int index = 0;
			// Trailing empty lines are ignored; text with no non-empty line returns height 0 and
			// leaves ptxSize.x at -1.
			for (index = lines.length-1; index >= 0; --index) {
				if(lines[index] != null && !lines[index].isEmpty())
					break;
			}
			if(index < 0) return 0;
			int validLineTotal = index+1;

			int minCharsPerLine = calcMinCharsPerLine(font, frc, lineWidth); // Minimum characters per line

			boolean stillShortLine = true;
			int shortlLines = 0;
			int maxLineLen = 0;
			int[] shotLineFlags = new int[validLineTotal+1];
			// The first pass marks lines that need no wrapping, being short by character count or
			// measured within lineWidth minus 3 px. It stops at the first line that does not fit;
			// lines after that one keep the zero flag from array creation and are checked in the
			// second pass.
			for (index = 0; index < validLineTotal && stillShortLine; ++index) { // Make sure we can lay the line without word-wrap
				shotLineFlags[index] = 0;
				if(lines[index] != null && !lines[index].isEmpty()) {
					String line = trimEnd(lines[index]);
					if(line.length() <= minCharsPerLine) {
						shotLineFlags[index] = 1;
						++shortlLines; // Very likely this line is a short line
					}
					else {
						float fwidth2 = calTextWidth(line, font, frc);
						stillShortLine = (int)(fwidth2+3f) <= lineWidth;
						if(stillShortLine) {
							shotLineFlags[index] = 1;
							++shortlLines; // Very likely this line is a short line
						}
						else if(line.length() > maxLineLen)
							maxLineLen = line.length();
					}
				}
				else {
					shotLineFlags[index] = 1;
					++shortlLines; // Very likely this line is a short line
				}
			}

			// Only when every line was marked does the text go into bufFormatted unchanged.
			if(shortlLines >= validLineTotal) { // All lines are short line
				totalHeight = fHeight*shortlLines;
				if(bufFormatted != null) bufFormatted.append(text);
				if(ptxSize != null) ptxSize.x = shortlLines;
				return (int)(0.05f+totalHeight);
			}

			totalLines = 0;

			// Should have longer lines, check each line
			if(maxLineLen > minCharsPerLine) {
				int maxBufLen = Math.min(minCharsPerLine*3, maxLineLen); // Don't know, but use measured short line estimated
				StringBuilder scratchBuffer = new StringBuilder(maxBufLen);
				for(index = 0; index < validLineTotal; ++index) {
					if(lines[index] != null && !lines[index].isEmpty()) {
						if(shotLineFlags[index] == 1 || lines[index].length() <= minCharsPerLine) {
							++totalLines;
							if(bufFormatted != null) bufFormatted.append(lines[index]).append('\n');
						}
						else if(shotLineFlags[index] == 0 || lines[index].length() > minCharsPerLine) {
							int lineCount = getVirtualLineCountOfTextWordBreak(lines[index], font, lineWidth, minCharsPerLine, bufFormatted, scratchBuffer);
							totalLines += lineCount;
						}
					}
					else { // Handles real blank line
						++totalLines;
						if(bufFormatted != null) bufFormatted.append('\n');
					}
				}
			}

			totalHeight = fHeight*totalLines; // Total height of HV-lines
			// The newline after the last wrapped line is removed so that the formatted text does
			// not end with an empty line.
			if(bufFormatted != null && bufFormatted.length() > 0) {
				int k = bufFormatted.length()-1;
				if(bufFormatted.charAt(k) == '\n')
					bufFormatted.deleteCharAt(k);
			}
		}
		if(ptxSize != null) ptxSize.x = totalLines;
		return (int)(0.05f+totalHeight);
	}

	/**
	 * Character-break height estimate used when word breaking is off: it packs characters into
	 * lines by measured width and adds one line height per filled line. Text that fits in
	 * lineWidth, or that is shorter than the estimated characters per line, returns the
	 * single-line height (bounds height plus 1.5, truncated).
	 */
	private static int getTextHeightCharBreak(String text, Font font, int lineWidth, String badLineEndChars) {
		int height = 0;
		float width;

		if (text != null && ! text.isEmpty()) {
			FontRenderContext frc = getDefaultFontRenderContext();
			Rectangle2D rcBounds = font.getStringBounds(text, frc);
			width = adjustWidth(rcBounds.getWidth(), text.length());
			height = (int)(Math.abs(rcBounds.getHeight())+1.5);
			if((int)(width+0.5f) < lineWidth) return height; // Save the hard labor

			if(text.endsWith(" ")) // Remove trailing space
				text = text.trim(); // this helps

			rcBounds = font.getStringBounds("WWWWWWWWWW", frc);
			float localWidth = calTextWidth("WWWWWWWWWW", font, frc);
			// The sample glyph's average width, at least 1 px, sets both the per-line estimate and
			// each jump below. Example: 120 px for ten glyphs gives 12 px; lineWidth 200 then
			// gives 16.67, truncated to 16, minus 5 makes 11 characters per line.
			float minCharWidth = Math.max(1.0f, localWidth/"WWWWWWWWWW".length()); // Make sure minimum is acquired
			float char_perline = (float)lineWidth/minCharWidth;
			int estimatedCharCountPerLine = Math.max(1, (int)char_perline-5); // assume at least has five chars

			if (text.length() < estimatedCharCountPerLine) return height;

			estimatedCharCountPerLine = skipCharsBackward(text, estimatedCharCountPerLine, badLineEndChars);

			StringBuilder builder = new StringBuilder(text.substring(0, estimatedCharCountPerLine));
			height = 0;
			int offset = estimatedCharCountPerLine;
			while(offset < text.length()) {
				int minJump;
				rcBounds = font.getStringBounds(builder.toString(), frc);
				width = adjustWidth(rcBounds.getWidth(), builder.length());
				// Appends chunks sized by the remaining width divided by that glyph width, at
				// least one character each, until the line reaches lineWidth or the text ends.
				while ((int)width < lineWidth && offset < text.length())
				{
					float fminJump = (lineWidth-width)/minCharWidth;
					minJump = Math.max(1, (int)fminJump);
					if(offset+minJump >= text.length()) { // Remaining the rest
						builder.append(text.substring(offset));
						offset = text.length();
					}
					else {
						builder.append(text.substring(offset, offset+minJump));
						offset += minJump;
					}
					rcBounds = font.getStringBounds(builder.toString(), frc);
					width = (float)rcBounds.getWidth();
				}
				// A full line: its height is counted, the offset backs up one character and over
				// any bad line-end characters, spaces and breaks are skipped, and the next line is
				// seeded with about estimatedCharCountPerLine characters that end on an allowed
				// character.
				if(width >= lineWidth)
				{
					height += (int)(Math.abs(rcBounds.getHeight())+0.5f);
					builder.setLength(0);
					--offset;
					offset = skipCharsBackward(text, offset, badLineEndChars);
					offset = skipCharsForward(text, offset, " \r\n"); // Go forward only through space and line break chars
					int lastOffset = offset;
					offset = Math.min(offset+estimatedCharCountPerLine, text.length()-1);
					offset = skipCharsBackward(text, offset, badLineEndChars);
					builder.append(text.substring(lastOffset, offset+1));
				}
				else if(width > 0)
					height += (int)(Math.abs(rcBounds.getHeight())+0.5f);
			}
		}
		return height;
	}

		// Return width in pixels
	private static int getRenderedWidth(String s, Font font, FontRenderContext context) {
			if (s != null && !s.isEmpty()) {
					Rectangle2D bounds = font.getStringBounds(s,
							(context != null) ? context : getDefaultFontRenderContext());
					return (int)(bounds.getWidth()+0.5);
			}
			return 0;
	}

	private static int getRenderedWidth(String s, Font font) {
			return getRenderedWidth(s, font, null);
	}

	/**
	 * Pads with padChar to about requiredWidth. Text already that wide, a width of zero or less,
	 * or no side to pad returns strIn unchanged. The pad width is averaged over five copies, the
	 * count is diff divided by that width and rounded, at least 1, and when both sides are padded
	 * the end side gets the odd one. Example: diff 25 with 4 px characters gives 6, split 3 and 3.
	 */
	public static String padTextToWidth(String strIn, int requiredWidth, Font font, char padChar, boolean padFront, boolean padEnd) {
			if(requiredWidth > 0 && (padFront || padEnd)) {
					FontRenderContext frc = getDefaultFontRenderContext();
					int width = getRenderedWidth(strIn, font, frc);
					if(width >= requiredWidth)
							return strIn;
					int diff = requiredWidth-width;
					StringBuilder builder = new StringBuilder((strIn != null ? strIn.length() : 0)+1 + diff/2);
					for(int k = 0; k < 5; ++k) // Start with 5 chars
							builder.append(padChar);
					Rectangle2D rcBounds = font.getStringBounds(builder.toString(), frc);
					float fchar1Width = (float)rcBounds.getWidth()/(float)builder.length();
					int totalChars = (int)((float)diff/fchar1Width+0.5f);
					if(totalChars <= 0)
							totalChars = 1;
					int frontCount = 0;
					int endCount = 0;
					if(padFront && padEnd) {
							frontCount = totalChars/2;
							endCount = totalChars-frontCount;
					}
					else if(padFront)
							frontCount = totalChars;
					else
							endCount = totalChars;
					builder.setLength(0);
					for(int k = 0; k < frontCount; ++k) // Start with a char
							builder.append(padChar);
					if(strIn != null && !strIn.isEmpty())
							builder.append(strIn);
					for(int k = 0; k < endCount; ++k) // End with a char
							builder.append(padChar);
					return builder.toString();
			}
			return strIn;
	}

	/**
	 * Estimates the width a component needs for its content, plus its left and right insets.
	 * Labels, text fields, text areas, buttons and check boxes contribute their text and icon
	 * (icon width plus 5 px). A LabelPane reports its current maximum width, a GenericComboBox its
	 * content minimum width, and a JSpinner with a number model the width of its maximum value
	 * plus "AB". If none of this gives a positive width, the component's minimum size width is
	 * used.
	 */
	public static int getComponentTextWidth(Component comp, Font font, StringBuilder textOut) {
		if(textOut != null)
			textOut.setLength(0);
		int width = 0;
		if (comp != null) {
			String text = null;
			Icon icon = null;
			String clazz = comp.getClass().getName();
			int insetsWidth = 0;
			if(comp instanceof JComponent) {
				JComponent jcomp = (JComponent)comp;
				Insets isets = jcomp.getInsets();
				if(isets != null)
					insetsWidth = isets.left+isets.right;
			}
			if (comp instanceof javax.swing.JLabel) {
				javax.swing.JLabel label = (javax.swing.JLabel) comp;
				text = label.getText();
				icon = label.getIcon();
			}
			else if (comp instanceof java.awt.Label) {
				java.awt.Label label = (java.awt.Label)comp;
				text = label.getText();
			}
			else if (comp instanceof javax.swing.JTextField) {
				javax.swing.JTextField field = (javax.swing.JTextField) comp;
				text = field.getText();
			}
			else if (comp instanceof java.awt.TextField) {
				java.awt.TextField field = (java.awt.TextField) comp;
				text = field.getText();
			}
			else if (comp instanceof javax.swing.JTextArea) {
				// LabelPane is reached only inside the JTextArea branch; when it reports zero or
				// less, the area's text is measured instead.
				if(comp instanceof LabelPane) { // Special case with near perfect width calculation result
					com.dalteren.gui.swing.LabelPane lbPane = (com.dalteren.gui.swing.LabelPane)comp;
					width = lbPane.getCurrentMaxWidth();
				}
				if(width <= 0) {
					javax.swing.JTextArea area = (javax.swing.JTextArea) comp;
					text = area.getText();
				}
			}
			else if (comp instanceof java.awt.TextArea) {
				java.awt.TextArea area = (java.awt.TextArea) comp;
				text = area.getText();
			}
			else if (comp instanceof javax.swing.JButton) {
				javax.swing.JButton btn = (javax.swing.JButton) comp;
				text = btn.getText();
				icon = btn.getIcon();
			}
			else if (comp instanceof java.awt.Button) {
				java.awt.Button btn = (java.awt.Button) comp;
				text = btn.getLabel();
			}
			else if (comp instanceof javax.swing.JCheckBox) {
				javax.swing.JCheckBox btn = (javax.swing.JCheckBox) comp;
				text = btn.getText();
				icon = btn.getIcon();
				if(icon == null)
					text += "ABC"; // Give a little to compensate for the un-drawable checkbox-size
			}
			else if (comp instanceof java.awt.Checkbox) {
				java.awt.Checkbox btn = (java.awt.Checkbox) comp;
				text = btn.getLabel()+"ABC"; // Give a little to compensate for the un-drawable checkbox-size
			}
			else if(comp instanceof GenericComboBox) {
				GenericComboBox comboBox = (GenericComboBox)comp;
				width = comboBox.getContentMinimumWidth(3);
			}
			else if(comp instanceof JSpinner) {
				JSpinner spiner = (JSpinner)comp;
				SpinnerModel spinModel = spiner.getModel();
				if(spinModel != null && spinModel instanceof SpinnerNumberModel) {
					SpinnerNumberModel numModel = (SpinnerNumberModel)spinModel;
					Comparable<?> maxVal = numModel.getMaximum();
					if(maxVal instanceof Number) {
						Number numMax = (Number)maxVal;
						text = numMax.toString()+"AB";
					}
					else if(maxVal != null)
						text = maxVal.toString()+"AB";
					else
						text = "1234567890AB";
				}
				// A spinner whose model is not a SpinnerNumberModel leaves text null, which
				// measures 0 and leads to the minimum-size fallback below.
				width = getTextWidth(text, font != null ? font : comp.getFont());
			}

			if (width <= 0) {
				if (icon != null)
					width = icon.getIconWidth() + 5; // Leave a 5 pixel margin
				if (text != null && ! text.isEmpty())
					width += getTextWidth(text, font != null ? font : comp.getFont());
				if (width <= 0) {
					// Give up and return min width
					java.awt.Dimension dmSize = comp.getMinimumSize();
					if(dmSize != null)
						width = dmSize.width;
				}
			}
			// The insets are added in every case, including the minimum-size fallback.
			width += insetsWidth;
		}
		return width;
	}

    /**
     * Measures the given lines with the given FontMetrics, caching each
     * line's size in lineRects.
     *
     * @param lines lines of characters to be measured
     * @param lineRects Dimension array to cache each line's measurements
     * @param dim Dimension object to receive total width and height
     * @param metrics font metrics used for measuring
     * @param useFullHeight true to use full line height, false to use the ascent only
     * @param includeLeadingOnFirstLine true to include leading in the first line's height
     * @param update true to re-measure every line
     * 
     * @return true if the lines were measured rather than taken from the cache
     */
	public static final boolean getTextBounds(char[][] lines,
							Dimension[]		lineRects,
                            Dimension		dim,
							FontMetrics metrics,
							boolean			useFullHeight,
							boolean			includeLeadingOnFirstLine,
							boolean			update
					) {
        int fontHeight;
        char[] line = lines[0];
        Dimension lineBounds = lineRects[0];
        // A missing cached entry turns update on, and it stays on for every later line, so all
        // lines after the first gap are measured again and true is returned. lines needs at least
        // one element, and lineRects must be at least as long as lines.
        if(lineBounds == null)
            update = true;;
        int lineWidth;
        // First-line height: full height with leading, ascent plus descent without leading, or
        // ascent only.
        if(useFullHeight) {
            if(includeLeadingOnFirstLine)
                fontHeight = metrics.getHeight();
            else
                fontHeight = metrics.getAscent()+metrics.getDescent();
        }
        else
            fontHeight = metrics.getAscent();
        if (update || lineBounds == null) {
            line = lines[0];
            if (line != null && line.length > 0)
                lineWidth = metrics.charsWidth(line, 0, line.length);
            else
                lineWidth = 0;
            // An existing Dimension is resized rather than replaced, so callers holding it see the
            // new values.
            if(lineBounds == null)
                lineBounds = new Dimension(lineWidth, fontHeight);
            else
                lineBounds.setSize(lineWidth, fontHeight);
            lineRects[0] = lineBounds;
        }
        double maxlength = lineBounds.getWidth();
        int textHeight = (int)lineBounds.getHeight();
        if (lines.length > 1) {
            // Later lines use the full height with leading whenever useFullHeight is set; in
            // ascent-only mode they keep the ascent.
            if(useFullHeight && !includeLeadingOnFirstLine)
                fontHeight = metrics.getHeight();
            for (int i = 1; i < lines.length; i++) {
                line = lines[i];
                lineBounds = lineRects[i];
                if(lineBounds == null)
                    update = true;;
                if (update || lineBounds == null) {
                    if (line != null && line.length > 0)
                        lineWidth = metrics.charsWidth(line, 0, line.length);
                    else
                        lineWidth = 0;
                    if(lineBounds == null)
                        lineBounds = new Dimension(lineWidth, fontHeight);
                    else
                        lineBounds.setSize(lineWidth, fontHeight);
                    lineRects[i] = lineBounds;
                }
                double width = lineBounds.getWidth();
                if (width > maxlength)
                    maxlength = width;
                textHeight += (int)lineBounds.getHeight();
            }
        }
        dim.setSize((int)maxlength, textHeight);
        return update;
    }

	/**
	 * Only endpoint 0 is moved: each pass clips it onto the rectangle edge its outcode points
	 * past, until either end is inside (true) or both ends share an outside region (false).
	 * Example with rect (0,0,10,10): (-5,-5) to (15,-5) both have OC_TOP, so false; (-5,5) to
	 * (5,5) has endpoint 1 inside, so true.
	 */
	public static final boolean lineIntersectsRectangle(int x0,
										int y0, int x1, int y1, Rectangle rect) {
		// Test line on rectangle
		int outcode1 = computeOutCode(x1,y1, rect);
		int outcode0;

		for(;;) {
			outcode0 = computeOutCode(x0,y0, rect);
			if (outcode0 == 0 || outcode1 == 0)
				return true; // One end is inside Rectangle
			if ((outcode0 & outcode1) != 0)
				return false; // Both ends are outside rectangle

			if ((outcode0& (OC_TOP | OC_BOTTOM)) != 0) {
				int y;

				if ((outcode0 & OC_TOP) != 0)
					y = rect.y;
				else
					y = rect.y + rect.height;
				// Integer division truncates the clipped point. A horizontal line cannot reach
				// this branch with a zero divisor, because then both ends share the top or bottom
				// region and the test above already returned; the same holds for vertical lines
				// below.
				x0 += (x1-x0)*(y-y0)/(y1-y0);
				y0 = y;
			}
			else if ((outcode0 & (OC_LEFT | OC_RIGHT)) != 0) {
				int x;

				if ((outcode0 & OC_LEFT) != 0)
					x = rect.x;
				else
					x = rect.x + rect.width;
				y0 += (y1-y0)*(x-x0)/(x1-x0);
				x0 = x;
			}
		}
	}

	/**
	 * Shifts both points sideways by offset pixels, at right angles to the direction from sp to
	 * ep. Example: (0,0) to (10,0) with offset 3 become (0,3) and (10,3). The length and offset
	 * components are truncated to integers, and a zero-length line is left unchanged.
	 */
	public static final void parallelLine(Point sp, Point ep, int offset) {
			int dx = ep.x - sp.x;
			int dy = ep.y - sp.y;
			int len = (int)Math.sqrt(dx*dx+dy*dy);
			if (len == 0)
					return; // Zero-length line
			int ox = (dx*(offset))/len;
			int oy = (dy*offset)/len;
			sp.x -= oy;
			sp.y += ox;
			ep.x -= oy;
			ep.y += ox;
	}

	/**
	* Cohen-Sutherland computation of Out Code used in
	* line/rectangle intersection algo.
	*/
	private static final int computeOutCode(int x, int y, Rectangle rect) {
			// Points on the rectangle border get code 0 because the tests are strict, so border
			// points count as inside.
			int code = 0;

			if (y < rect.y)
					code = OC_TOP;
			else if (y > rect.y+rect.height)
					code = OC_BOTTOM;

			if (x < rect.x)
					code |= OC_LEFT;
			else if (x > rect.x+rect.width)
					code |= OC_RIGHT;

			return code;
	}
}
