package com.dalteren.intermapper.text;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.CUtils;
import com.dalteren.FontCache;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.font.ShapeGraphicAttribute;
import java.awt.font.TextAttribute;
import java.awt.geom.GeneralPath;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;
import javax.swing.text.DefaultStyledDocument;

public final class IMDocument extends DefaultStyledDocument implements BoundPropertyChanges {
	/**
	 * Italic is turned off only on Mac when the Java version is 4.2. Italic requests are then
	 * ignored entirely.
	 */
	private static final boolean ALLOW_ITALIC = !CUtils.isMac || CUtils.JAVA_VERSION_MAJOR != 4
			|| CUtils.JAVA_VERSION_MINOR != 2;
	private static final List<String> monospacedFontNames = new ArrayList<>();
	private static final List<Font> monospacedFonts = new ArrayList<>();

	private static final Map<String, Font> spaceNotEvenFontsMap = new HashMap<>();
	private static final String LABEL_FONT_FAMILY;
	private static StringBuilder immlBuilder;
	private static String userSet_BACKGROUND_DEFAULT;
	private static String userSet_FONT_NAME_DEFAULT;
	private static String userSet_FONT_NAME;
	private static int userSet_FONT_SIZE;
	private static String userSet_BACKGROUND;
	public static final LinkAttribute LINK_ATTRIBUTE;
	public static final NamedBlockAttribute NAMED_BLOCK_ATTRIBUTE;
	public static final ShapeAttribute DISCLOSURE_ATTRIBUTE;

	/**
	 * A ShapeAttribute is a text attribute that allows an actual shape to exist inline with text. The shape is determined by a string key, as provided by the IMDocument.
	 */
	public static final class ShapeAttribute extends AttributedCharacterIterator.Attribute {
		protected ShapeAttribute(String name) {
			super(name);
		}

		/**
		 * A ShapeAttribute.Value holds a key, the shape it is replaced with, and the size of that shape.
		 */
		public static class Value {
			public final String name;
			public final GeneralPath path;
			public final float size;

			Value(String s, GeneralPath gp, float width) {
				this.name = s;
				this.path = gp;
				this.size = width;
			}
		}
	}

	/**
	 * Parse text in IMML and return an AttributedString; the lines of the text are added to linelist.
	 */
	public static AttributedString parseIMML(char txt[][], int offset, int len, List<char[]> linelist, Map<String, Object> visibleBlocks, String title, Point ptForStWin) {
		// ptForStWin is read and written. On entry, (1,1) marks an older server and turns the
		// status-window rewrite off. It is then reset to (-1,-1), and it becomes (1,0) only when
		// that rewrite path is taken. txt is a one-element holder because the array may be
		// replaced.
		final boolean serverOldThan61 = ptForStWin != null && ptForStWin.x == 1 && ptForStWin.y == 1;
		if(ptForStWin != null) {
			ptForStWin.x = -1;
			ptForStWin.y = -1;
		}
		char[] txtArr = txt[0];

		AttributedString as = null;
		String LOCAL_DEF_MONO = null;
		int LOCAL_DEF_SIZE = -1;
		if(!serverOldThan61 && (title != null) && IMDocument.isForStatusWindow(title) && canTryIMMLTextFix(txtArr, len)) {
			if(ptForStWin != null) {
				ptForStWin.x = 1;
				ptForStWin.y = 0;
			}
			int k = -1;
			// User preferences...
			Color bkColor = null;
			// Preferences load only while no monospaced font has been found, so they are read once
			// unless the search finds none.
			if(monospacedFontNames.size() == 0) {
				IMDocument.searchForMonoFonts(monospacedFontNames, monospacedFonts);
				Preferences prefs = Preferences.userRoot().node("/com/dalteren");
				final String defFontName = IMDocument.getDefaultFontName();
				IMDocument.userSet_FONT_NAME = prefs.get("status_win.fontname", defFontName);
				IMDocument.userSet_BACKGROUND = prefs.get("status_win.bkcolor", IMDocument.userSet_BACKGROUND_DEFAULT);
				IMDocument.userSet_FONT_SIZE = prefs.getInt("status_win.fontsize", 12);
				// Confirm user preference
				if((IMDocument.userSet_FONT_NAME != null) && (IMDocument.userSet_FONT_NAME.isBlank() == false) && (monospacedFontNames.size() > 0) && (monospacedFontNames.indexOf(IMDocument.userSet_FONT_NAME) < 0)) {
					IMDocument.userSet_FONT_NAME_DEFAULT = IMDocument.getDefaultFontName();
					IMDocument.userSet_FONT_NAME = IMDocument.userSet_FONT_NAME_DEFAULT;
				}
				if(IMDocument.isDialogBackgroundStr(IMDocument.userSet_BACKGROUND)) {
					IMDocument.userSet_BACKGROUND = IMDocument.getDialogBackgroundStr();
					bkColor = GuiUtils.getPanelBackground();
				} else {
				 	final String bkColorCode = IMDocument.getColorHexCodeForIMMLPane(IMDocument.userSet_BACKGROUND);
				 	bkColor = StringUtils.strToAwtColor(bkColorCode, Color.white);
				}
				IMMLPane.onStatusWinUIChanged(bkColor, false);
			}
			// fontSize check
			LOCAL_DEF_SIZE = IMDocument.userSet_FONT_SIZE;
			// Sizes below 11 become 12, not 11, and sizes above 20 become 20. So 10 gives 12, 11
			// stays 11, and 25 gives 20.
			if(LOCAL_DEF_SIZE < 11) {
				LOCAL_DEF_SIZE = 12;
			} else if(LOCAL_DEF_SIZE > 20) {
				LOCAL_DEF_SIZE = 20;
			}
			LOCAL_DEF_MONO = IMDocument.userSet_FONT_NAME;
			if((LOCAL_DEF_MONO == null) || LOCAL_DEF_MONO.isBlank()) {
				LOCAL_DEF_MONO = IMDocument.userSet_FONT_NAME_DEFAULT;
			}
			// Fix the IMML now...
			IMDocument.immlBuilder.setLength(0);
			IMDocument.immlBuilder.append(txtArr, 0, len);
			k = IMDocument.immlBuilder.indexOf("\\0P\\");
			if(k >= 0) {
				String fontInfo = "";
				CommentStr.initComments();
				title.trim();
				// Get Mono-spaced font if available
 				Font font = null;
 				if(IMDocument.spaceNotEvenFontsMap.containsKey(LOCAL_DEF_MONO)) {
 					font = IMDocument.spaceNotEvenFontsMap.get(LOCAL_DEF_MONO);
 				}
				// Check for a size adjustment
				if(font != null && font.getSize() != LOCAL_DEF_SIZE) {
					font = font.deriveFont(font.getStyle(), LOCAL_DEF_SIZE);
				}
 				IMDocument.fixIMMLText(IMDocument.immlBuilder, fontInfo, font);
 				CommentStr.extractComments(IMDocument.immlBuilder);
 				IMDocument.fixHeadingsNItalicFonts(IMDocument.immlBuilder);
 				len = IMDocument.immlBuilder.length();
				txtArr = IMDocument.immlBuilder.toString().toCharArray();
			}
		}

		if(LOCAL_DEF_MONO == null) {
			LOCAL_DEF_MONO = "Monospaced";
			LOCAL_DEF_SIZE = 12;
		}
		final LinkedList<StyleRun> runs = new LinkedList<>();
		final LinkedList<StyleRun> names = new LinkedList<>();
		int underlineStart = 0;
		boolean isUnderlined = false;
		boolean isItalic = false;
		boolean isBold = false;
		int colorStart = 0;
		int fontStart = 0;
		int fontSize = LOCAL_DEF_SIZE;
		Color color = Color.black;
		String oldFamily = LOCAL_DEF_MONO;
		String fontFamily = LOCAL_DEF_MONO;
		String link = null;
		int linkStart = 0;
		final HashMap<TextAttribute, Object> attributeMap = new HashMap<>(10);
		attributeMap.put(TextAttribute.FAMILY, fontFamily);
		attributeMap.put(TextAttribute.SIZE, (float) fontSize);
		int t, n, start;
		char c;
		int i = offset;
		// Start of the current line
		int j = 0;
		for(; i < len; i++) {
			c = txtArr[i];
			if(c == '\\' && i < len - 1) {
				c = txtArr[i + 1];
				if(c == '\\' || c == '$') {
					// Drops the escaping backslash. The loop then steps past the kept character,
					// so "\$" is never expanded and "\\" never starts a sequence.
					System.arraycopy(txtArr, i + 1, txtArr, i, len - (i + 1));
					len--;
				} else if(c == 'n') {
					// Backs up so the new '\n' is seen again and ends the current line.
					txtArr[i] = '\n';
					len--;
					System.arraycopy(txtArr, i + 1, txtArr, i, len - i);
					i--;
				} else if(c == 't') {
					txtArr[i] = '\t';
					len--;
					System.arraycopy(txtArr, i + 1, txtArr, i, len - i);
				} else if(c == 'x') {
					len = parseEntity(txtArr, i, len);
					i--;
				} else {
					// end is the opening backslash. Every run closed here ends there, and the text
					// after the sequence is shifted back to it.
					int end = i;
					final boolean isLink = link != null;
					if(isLink) {
						StyleRun run = new StyleRun(LINK_ATTRIBUTE, link, linkStart, end);
						runs.add(run);
						link = null;
					}
					int newSize = fontSize;
					String newFamily = fontFamily;
					Color newColor = color;
					boolean newBold = isBold;
					boolean newItalic = isItalic;
					boolean newUnderline = isUnderlined;

					boolean clearState = false;
					i++;
					// The loop stops after reading the closing backslash, leaving i one past it.
					// The copy at the end then removes the whole sequence, both backslashes
					// included.
					for(; i < len && c != '\\'; i++) {
						c = txtArr[i];
						switch(c) {
							case '=':
							case '#':
								// For '#', the key runs up to the last colon before the closing
								// backslash. "\#show:net1\" gives key "show" and value "net1".
								int lastColon = -1;
								if(c == '#') {
									for(t = i + 1; t < len && (n = txtArr[t]) != '\\'; t++) {
										if(n == ':') {
											lastColon = t;
										}
									}
								} else {
									for(t = i + 1; t < len && txtArr[t] != '\\'; t++)
										;
								}
								String key = null;
								if(lastColon > i) {
									key = new String(txtArr, i + 1, lastColon - (i + 1));
									String value = new String(txtArr, ++lastColon, t - lastColon);
									if("show".equalsIgnoreCase(key)) {
										link = new String(txtArr, i, t - i);
										GeneralPath path = new GeneralPath();
										path.reset();
										path.moveTo(0, 0);
										path.lineTo(newSize, newSize);
										path.closePath();
										// show and hide overwrite the opening backslash with a
										// one-character marker ('-' shown, '+' hidden). It carries
										// the shape, the disclosure value and the link. end++
										// keeps the marker when the sequence is cut out.
										runs.add(new StyleRun(TextAttribute.CHAR_REPLACEMENT, new ShapeGraphicAttribute(path, ShapeGraphicAttribute.TOP_ALIGNMENT, false), end, end + 1));
										runs.add(new StyleRun(DISCLOSURE_ATTRIBUTE, new ShapeAttribute.Value(value, path, newSize), end, end + 1));
										runs.add(new StyleRun(LINK_ATTRIBUTE, link, end, end + 1));
										txtArr[end++] = '-';
										visibleBlocks.remove(value);
										link = null;
									} else if("hide".equalsIgnoreCase(key)) {
										link = new String(txtArr, i, t - i);
										GeneralPath path = new GeneralPath();
										path.reset();
										path.moveTo(0, 0);
										path.lineTo(newSize, newSize);
										path.closePath();
										runs.add(new StyleRun(TextAttribute.CHAR_REPLACEMENT, new ShapeGraphicAttribute(path, ShapeGraphicAttribute.TOP_ALIGNMENT, false), end, end + 1));
										runs.add(new StyleRun(DISCLOSURE_ATTRIBUTE, new ShapeAttribute.Value(value, path, newSize), end, end + 1));
										runs.add(new StyleRun(LINK_ATTRIBUTE, link, end, end + 1));
										txtArr[end++] = '+';
										visibleBlocks.put(value, Boolean.valueOf(false));
										link = null;
									} else if("begin".equalsIgnoreCase(key)) {
										// A begin is remembered by its text offset under a
										// prefixed key. An end without a matching begin adds
										// nothing, and a second begin with the same name replaces
										// the first.
										visibleBlocks.put("\\#:begin" + value, Integer.valueOf(end));
									} else if("end".equalsIgnoreCase(key)) {
										Object tmp = visibleBlocks.remove("\\#:begin" + value);
										if(tmp instanceof Number) {
											StyleRun run = new StyleRun(NAMED_BLOCK_ATTRIBUTE, value, ((Number) tmp).intValue(), end);
											names.add(run);
										}
									} else {
										key = null;
									}
								}
								// '=', '#' without a colon, and unknown keys open a link at end.
								// It closes at the next style sequence or at the end of the text.
								if(key == null) {
									link = new String(txtArr, i, t - i);
									linkStart = end;
								}
								if(t < len) {
									i = t;
								} else {
									i = len - 1;
								}
								c = '\\';
								break;

							case '0':
							case '1':
							case '2':
							case '3':
							case '4':
							case '5':
							case '6':
							case '7':
								newColor = getIMMLColor(c);
								break;

							case '+':
								newSize++;
								break;

							case '-':
								newSize--;
								break;

							case 'M':
							case 'm':
								newFamily = LOCAL_DEF_MONO;
								break;

							case 'G':
							case 'g':
								if(CommentStr.isAtComment(txtArr, len, i)) {
									newFamily = LOCAL_DEF_MONO;
									newBold = false;
									newItalic = false;
									newUnderline = false;
								} else {
									newFamily = LABEL_FONT_FAMILY;
								}
								break;

							case '!':
								// Keep the clear state for the next style character
								clearState = true;
								continue;

							case 'B':
							case 'b':
								newBold = !clearState;
								break;

							case 'I':
							case 'i':
								newItalic = !clearState;
								break;

							case 'U':
							case 'u':
								newUnderline = !clearState;
								break;

							// Plain clears bold, italic and underline but keeps color, size and
							// family.
							case 'p':
							case 'P':
								newBold = false;
								newItalic = false;
								newUnderline = false;
								break;
						}
						clearState = false;
					}

					// The font is built from attributeMap before any change below, so it describes
					// the text before this sequence. Changing attributeMap first would style that
					// run with the new settings.
					oldFamily = fontFamily;
					Font font = null;
					if(newSize != fontSize) {
						font = getNewFont(attributeMap, fontFamily);
						fontSize = newSize;
						attributeMap.put(TextAttribute.SIZE, (float) fontSize);
					}
					// Identity comparison works because newFamily is only ever assigned
					// LOCAL_DEF_MONO or LABEL_FONT_FAMILY, the same references fontFamily starts
					// from.
					if(newFamily != fontFamily) {
						if(font == null) {
							font = getNewFont(attributeMap, fontFamily);
						}
						fontFamily = newFamily;
						attributeMap.put(TextAttribute.FAMILY, fontFamily);
					}
					if(newBold != isBold) {
						if(font == null) {
							font = getNewFont(attributeMap, fontFamily);
						}
						if(isBold) {
							attributeMap.remove(TextAttribute.WEIGHT);
						} else {
							attributeMap.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
						}
						isBold = newBold;
					}
					if(ALLOW_ITALIC && newItalic != isItalic) {
						if(font == null) {
							font = getNewFont(attributeMap, fontFamily);
						}
						if(isItalic) {
							attributeMap.remove(TextAttribute.POSTURE);
						} else {
							attributeMap.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
						}
						isItalic = newItalic;
					}
					if(font != null) {
						// A label-font run that the font cannot fully show is split at the first
						// character it cannot display. The rest falls back to SansSerif. If 3 of 5
						// characters display, 0..3 keep the label font and 3..5 use SansSerif.
						if(oldFamily == LABEL_FONT_FAMILY) {
							String runText = new String(txtArr, fontStart, end-fontStart);
							int numCharsCanDisplay = font.canDisplayUpTo(runText);
							if(numCharsCanDisplay >= 0 && numCharsCanDisplay < runText.length()) {
								if(numCharsCanDisplay > 0) {
									StyleRun run = new StyleRun(TextAttribute.FONT, font, fontStart, fontStart + numCharsCanDisplay);
									runs.add(run);
									fontStart += numCharsCanDisplay;
								}
								font = (font.deriveFont(Collections.singletonMap(TextAttribute.FAMILY, "SansSerif")));
							}
						}
						StyleRun run = new StyleRun(TextAttribute.FONT, font, fontStart, end);
						runs.add(run);
						fontStart = end;
					}
					if(newColor != color) {
						StyleRun run = new StyleRun(TextAttribute.FOREGROUND, color, colorStart, end);
						runs.add(run);
						color = newColor;
						colorStart = end;
					}
					// When underlining ends, the underlined text also becomes a link to its own
					// text, unless a link was already open at this sequence.
					if(newUnderline != isUnderlined) {
						if(isUnderlined) {
							StyleRun run = new StyleRun(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL, underlineStart, end);
							runs.add(run);
							if(!isLink) {
								run = new StyleRun(LINK_ATTRIBUTE, new String(txtArr, underlineStart, end - underlineStart), underlineStart, end);
								runs.add(run);
								link = null;
							}
						}
						underlineStart = end;
						isUnderlined = newUnderline;
					}
					n = len - i;
					if(i != end) {
						System.arraycopy(txtArr, i, txtArr, end, n);
					}
					len -= i - end;
					i = end - 1;
				}
			} else if(c == '\n') {
				n = i;
				final char line[] = new char[n - j];
				System.arraycopy(txtArr, j, line, 0, line.length);
				linelist.add(line);
				j = n + 1;
			} else if(c == '\r') {
				// A lone CR becomes LF, and a CR next to an LF is removed. Either way the position
				// is read again.
				if((i + 1 >= txtArr.length || txtArr[i + 1] != '\n') && (i == 0 || txtArr[i - 1] != '\n')) {
					txtArr[i] = '\n';
				} else {
					len--;
					System.arraycopy(txtArr, i + 1, txtArr, i, len - i);
				}
				i--;
			} else if(c == '$' && i + 2 < len && txtArr[i + 1] == '{') {
				for(t = i + 2; t < len && txtArr[t] != '}'; t++)
					;
				// An empty "${}" or one with no closing brace is left as plain text.
				if(t < len && t > i + 2) {
					String key = new String(txtArr, i + 2, t - (i + 2));
					String property = Preferences.userRoot().node("/com/dalteren").get(key, null);
					if(property == null) {
						try {
							boolean useSystem = "true".equalsIgnoreCase(System.getProperty("com.dalteren.useSystemPrefs", "true"));
							if(useSystem) {
								property = Preferences.systemRoot().node("/com/dalteren").get(key, null);
							}
						} catch(Throwable e) {
						} finally {
							if(property == null) {
								property = System.getProperty(key);
								if(property == null) {
									property = GUIResources.getText("errors", "<NotFound:{0}>");
									property = MessageFormat.format(property, new Object[]{key,});
								}
							}
						}
					}
					final char[] prop = property.toCharArray();
					t++;
					// n is the growth: value length minus placeholder length. "${ab}" (5 chars)
					// replaced by "hi" gives n = -3. The array grows with 128 spare chars only
					// when n is positive.
					n = prop.length - (t - i);
					if(n > 0 && txtArr.length < len + n) {
						char[] tmpArray = new char[txtArr.length + n + 128];
						System.arraycopy(txtArr, 0, tmpArray, 0, txtArr.length);
						txtArr = tmpArray;
						tmpArray = null;
					}
					System.arraycopy(txtArr, t, txtArr, i + prop.length, len - t);
					System.arraycopy(prop, 0, txtArr, i, prop.length);
					len += n;
					// Continues after the inserted value, so escapes or placeholders inside a
					// value stay literal.
					i = i + prop.length - 1;
				}
			}
		}
		if(len > j) {
			final char line[] = new char[len - j];
			System.arraycopy(txtArr, j, line, 0, line.length);
			linelist.add(line);
		}
		// Without any style run no AttributedString is built and null is returned. Only linelist
		// then holds the text.
		if(!runs.isEmpty()) {
			as = new AttributedString(new String(txtArr, 0, len));
			if(fontStart < len) {
				Font font = FontCache.getFont(attributeMap, null);
				if(fontFamily.equalsIgnoreCase(LABEL_FONT_FAMILY)) {
					String runText = new String(txtArr, fontStart, len-fontStart);
					int numCharsCanDisplay = font.canDisplayUpTo(runText);
					if(numCharsCanDisplay >= 0 && numCharsCanDisplay < runText.length()) {
						if(numCharsCanDisplay > 0) {
							as.addAttribute(TextAttribute.FONT, font, fontStart, fontStart + numCharsCanDisplay);
							fontStart += numCharsCanDisplay;
						}
						font = (font.deriveFont(Collections.singletonMap(TextAttribute.FAMILY, "SansSerif")));
					}
				}
				as.addAttribute(TextAttribute.FONT, font, fontStart, len);
			}
			if(colorStart < len) {
				as.addAttribute(TextAttribute.FOREGROUND, color, colorStart, len);
			}
			if(isUnderlined && underlineStart < len) {
				as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL, underlineStart, len);
			}
			if(link != null) {
				if(linkStart >= 0 && linkStart < len) {
					as.addAttribute(LINK_ATTRIBUTE, link, linkStart, len);
				}
				link = null;
			}

			// Each block's range is walked run by run. Its name is prepended to a copied list, so
			// lists already set on other ranges stay unchanged.
			if(!names.isEmpty()) {
				AttributedCharacterIterator aci;
				StyleRun run;
				int end;
				@SuppressWarnings("unchecked")
				List<Object> tmpList;
				AttributedCharacterIterator.Attribute[] nameAttribute = new AttributedCharacterIterator.Attribute[]{NAMED_BLOCK_ATTRIBUTE};
				while(!names.isEmpty()) {
					run = names.removeLast();
					if(run.end == run.start) {
						continue;
					}
					aci = as.getIterator(nameAttribute, run.start, run.end);
					start = aci.getRunStart(NAMED_BLOCK_ATTRIBUTE);
					do {
						if(start < run.start) {
							start = run.start;
						}
						aci.setIndex(start);
						end = aci.getRunLimit(NAMED_BLOCK_ATTRIBUTE);
						if(end > run.end) {
							end = run.end;
						}
						tmpList = (List<Object>) aci.getAttribute(NAMED_BLOCK_ATTRIBUTE);
						List<Object> blockNames = tmpList;
						if(blockNames != null && blockNames.size() > 0) {
							if(!blockNames.contains(run.value)) {
								blockNames = new LinkedList<Object>(blockNames);
								blockNames.add(0, run.value);
								as.addAttribute(run.attribute, blockNames, start, end);
							}
						} else {
							blockNames = new LinkedList<Object>();
							blockNames.add(run.value);
							as.addAttribute(run.attribute, blockNames, start, end);
						}
						start = end;
					} while(start < run.end);
				}
				names.clear();
			}
			// Runs are applied newest first, so for the same attribute over the same range the
			// earliest-added run is applied last and wins. Empty ranges are skipped because
			// AttributedString rejects them.
			while(!runs.isEmpty()) {
				StyleRun run = runs.removeLast();
				if(run.end == run.start) {
					continue;
				}
				as.addAttribute(run.attribute, run.value, run.start, run.end);
			}
			runs.clear();
		}
		// Marks the end of the text with a NUL when the array has room.
		if(len < txtArr.length) {
			txtArr[len] = (char) 0;
		}
		txt[0] = txtArr;				// Because we may have replaced the array
		return as;
	}

}
