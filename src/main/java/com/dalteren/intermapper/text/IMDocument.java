/*
 * Parses the backslash-delimited IMML markup (colors, size steps, bold, italic, underline, font
 * family, links, named blocks, disclosure triangles, \xNNNN escapes and ${key} expansion) in three
 * ways: into Swing element specs for a styled document, into an AttributedString with one char
 * array per line, and into HTML. Before parseIMML builds attributes for status-window text,
 * fixIMMLText realigns its "label:\0\ value" columns by measuring tag-free text in a chosen
 * near-monospaced font and inserting spaces. searchForMonoFonts must fill the shared font lists
 * before the default font name or user settings are resolved. CommentStr.initComments and
 * extractComments run before attribute parsing so that isAtComment can match comments in order.
 * All scratch buffers, pools, caches and user settings are static and shared by every call.
 */
package com.dalteren.intermapper.text;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.util.EmptyIterator;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.swing.event.DocumentEvent;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.Style;
import javax.swing.text.StyleContext;
import com.dalteren.gui.GUIResources;
import java.awt.Color;
import java.awt.font.TextAttribute;
import java.awt.geom.GeneralPath;
import java.text.AttributedCharacterIterator;
import java.util.LinkedList;
import java.util.prefs.Preferences;
import javax.swing.text.StyleConstants;
import com.dalteren.util.StringUtils;
import java.text.AttributedString;
import java.util.Enumeration;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.text.View;
import com.dalteren.gui.GuiUtils;
import com.dalteren.FontCache;
import com.dalteren.gui.swing.IMMLPane;
import java.awt.font.ShapeGraphicAttribute;
import java.text.MessageFormat;
import java.util.Collections;
import java.io.File;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.swing.TwistyTriangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

/**
 * Styled document whose inserted text is parsed as IMML, with named blocks whose visibility is
 * tracked and announced through bound property changes.
 */
public final class IMDocument extends DefaultStyledDocument implements BoundPropertyChanges {
    public static final String LINK = "link";
    public static final char URL_CHAR = '=';
    public static final char PAIR_DELIMITER = ':';
    public static final String BEGIN = "begin";
    public static final String END = "end";
    public static final String SHOW = "show";
    public static final String HIDE = "hide";
    /**
     * Matches "#key:value" where the value holds no colon or backslash; the greedy first group
     * takes everything up to the last colon.
     */
    public static final String ACTION_REGEX = "^#(.+):([^:\\\\]+)$";
    /**
     * Every IMDocument and every static style below shares this context, so the styles created
     * here are visible to all documents.
     */
    private static final StyleContext STYLE_CONTEXT = WeakStyleContext.getDefaultWeakStyleContext();
    /**
     * Italic is turned off only when running on Mac with CUtils reporting major version 4 and
     * minor version 2; both the document parser and parseIMML check this flag before applying 'i'.
     */
    private static final boolean ALLOW_ITALIC = !CUtils.isMac || CUtils.JAVA_VERSION_MAJOR != 4
            || CUtils.JAVA_VERSION_MINOR != 2;
    private static final char CLOSE_TAG = '\\';
    private static final char ESCAPE_CHAR = '\\';
    private static final char VARIABLE_CHAR = '$';
    private static final char VARIABLE_START = '{';
    private static final char VARIABLE_END = '}';
    /**
     * User font sizes are accepted only within DEFAULT_SIZE_MIN..DEFAULT_SIZE_MAX; parseIMML
     * replaces smaller sizes with DEFAULT_SIZE and larger ones with DEFAULT_SIZE_MAX.
     */
    public static final int DEFAULT_SIZE = 12;
    public static final int DEFAULT_SIZE_MIN = 11;
    public static final int DEFAULT_SIZE_MAX = 20;
    /**
     * Parallel lists filled by searchForMonoFonts: each family name added here gets its Font added
     * to monospacedFonts at the same moment.
     */
    private static final List<String> monospacedFontNames = new ArrayList<>();
    private static final List<Font> monospacedFonts = new ArrayList<>();
    private final Style paragraphStyle;
    /**
     * Created lazily by the first addPropertyChangeListener call, so firePropertyChange does
     * nothing until someone listens.
     */
    private PropertyChangeSupport propertyChangeSupport;
    /**
     * Block name to visibility; null until setVisible is first called, and a name missing from the
     * map counts as visible.
     */
    private Map<Object, Boolean> namedBlocks;
    // font families that are skipped when searching for monospaced fonts
    static final String[] badFontFamilies = {"Symbol", "Wingdings", "HoloLens MDL2 Assets", "MS Outlook",
            "MS Reference Specialty", "MT Extra", "Marlett", "Segoe MDL2 Assets", "Webdings", "Palace Script MT",
            "Goha-Tibeb Zemen", "Estrangelo Edessa", "Hershey", "KacstArt", "Dingbats", "STIXIntegralsD",
            "STIXIntegralsSm", "STIXIntegralsUp", "STIXIntegralsUpD", "Cursor", "SimSun-ExtB", "MS Gothic"};
    /**
     * Point size used to measure candidate fonts in searchForMonoFonts.
     */
    private static final int TEST_FONT_SIZE = 20;
    /**
     * Number of characters in the width test strings; the locale sample width is scaled to this
     * many characters before comparing.
     */
    private static final int LOCAL_TEST_LEN = 10;
    private static final String LONG_SPACES = "                                                                                                            ";
    private static final String TEST_ENGLISH_TEXT = "Device Status";
    private static final String TEST_CHINESE_TEXT = "\u8bbe\u5907\u72b6\u6001";
    private static final String TEST_JAPANESE_TEXT = "\u30c7\u30d0\u30a4\u30b9 \u30b9\u30c6\u30fc\u30bf\u30b9";
    private static final String TEST_SPANISH_TEXT = "Estado de Dispositivo";

    /**
     * Matches by substring, so a family such as "Wingdings 2" is also rejected because it contains
     * "Wingdings".
     */
    static boolean isBadFontFamily(String family) {
        for (int k = 0; k < badFontFamilies.length; k++) {
            if (family.indexOf(badFontFamilies[k]) >= 0) return true;
        }
        return false;
    }

    private static final Map<String, Font> spaceNotEvenFontsMap = new HashMap<>();
    private static final List<String> absulteEvenFonts = new ArrayList<>();
    // pools of reusable objects, filled by reusePoint / reuseBuffer
    private static final List<Point> reusedPoints = new ArrayList<>();
    /**
     * Point equality is by coordinates, so reusePoint skips a point equal to one already pooled;
     * StringBuilder equality is identity, so each distinct builder can be pooled once.
     */
    private static final List<StringBuilder> reusedBuilders = new ArrayList<>();
    private static final String MonospacedName = "font-family-Monospaced";
  
  /**
   * The attributes of these shared styles are set in the static blocks further down; the parsers
   * copy them into per-run styles with addAttributes, never modifying them per run.
   */
  private static final Style Monospaced = STYLE_CONTEXT.addStyle("font-family-"
        + Font.MONOSPACED, null);
    public static final String MONOSPACED = "Monospaced";
    private static final String SansSerifName = "font-family-SansSerif";

  private static final Style SansSerif = STYLE_CONTEXT.addStyle("font-family-"
        + Font.SANS_SERIF, null);
    private static final String SANSSERIF = "SansSerif";
    private static final String LabelFontName = "font-family-Label";
    private static final Style LabelFontStyle;
    private static final String LABEL_FONT_FAMILY;
    private static final String boldName = "font-bold";

  private static final Style bold = STYLE_CONTEXT.addStyle("font-bold", null);
    private static final String italicName = "font-italic";

  private static final Style italic = STYLE_CONTEXT.addStyle("font-italic", null);
    private static final String plainName = "font-plain";

  private static final Style plain = STYLE_CONTEXT.addStyle("font-plain", null);
    private static final String underlineName = "font-underline";

  private static final Style underline = STYLE_CONTEXT.addStyle("font-underline",
        null);
    private static final String blackName = "color-black";

  private static final Style black = STYLE_CONTEXT.addStyle("color-black", null);

    /**
     * Pooled points are reset to (-1, -1) so callers always start from the "not found" value,
     * whether the point is new or reused.
     */
    static final Point grabLocalPoint() {
        if (reusedPoints.size() > 0) {
            Point pt = reusedPoints.remove(0);
            pt.x = -1;
            pt.y = -1;
            return pt;
        }
        return new Point(-1, -1);
    }

    /**
     * A reused builder is grown to at least initSize and emptied before it is handed out.
     */
    static final StringBuilder grabLocalBuffer(int initSize) {
        if (reusedBuilders.size() > 0) {
            StringBuilder builder = reusedBuilders.remove(0);
            if (builder.capacity() < initSize) builder.ensureCapacity(initSize);
            builder.setLength(0);
            return builder;
        }
        return new StringBuilder(initSize);
    }

    static final StringBuilder grabLocalBuffer(String initStr) {
        // Capacity is at least 32: for "abc" initSize is 4 and the request becomes max(32, 4) =
        // 32, then "abc" is appended.
        int initSize = initStr != null ? initStr.length() + 1 : 32;
        StringBuilder builder = grabLocalBuffer(Math.max(32, initSize));
        if (initStr != null && initStr.length() > 0) builder.append(initStr);
        return builder;
    }

    static final StringBuilder grabLocalBuffer() {
        return grabLocalBuffer(32);
    }

    /**
     * Returns a point to the pool; the pool only grows and is consumed from the front by
     * grabLocalPoint.
     */
    static final void reusePoint(Point pt) {
        if (pt != null && reusedPoints.indexOf(pt) < 0) reusedPoints.add(pt);
    }

    /**
     * Returns a builder to the pool; callers must stop using it afterwards because the next
     * grabLocalBuffer clears it.
     */
    static final void reuseBuffer(StringBuilder builder) {
        if (builder != null && reusedBuilders.indexOf(builder) < 0) reusedBuilders.add(builder);
    }

    /**
     * Returns the first plain-style font of exactly this family, or null; callers then create a
     * size-1 font by name instead.
     */
    private static Font getFontInList(Font[] fontArray, String family) {
        for (Font font : fontArray) {
            if (font.getStyle() == Font.PLAIN && family.equals(font.getFamily())) return font;
        }
        return null;
    }

    /**
     * A font counts as plain only if its style is PLAIN and its name contains neither "BOLD" nor
     * "ITALIC" in any case.
     */
    private static boolean isPlainFont(Font font) {
        if (font.getStyle() != Font.PLAIN) return false;
        String name = font.getName().toUpperCase();
        return name.indexOf("BOLD") < 0 && name.indexOf("ITALIC") < 0;
    }

    /**
     * Picks the sample text used to test font coverage and width: the locale's sample for
     * Japanese, Spanish or Chinese when the install is not English native, otherwise the English
     * text.
     */
    public static String getIMMLSamlpleStr() {
        if (!CUtils.isEnglishNative()) {
            if (CUtils.isJapaneseLocale()) return TEST_JAPANESE_TEXT;
            else if (CUtils.isSpanishLocale()) return TEST_SPANISH_TEXT;
            else if (CUtils.isChineseLocale()) return TEST_CHINESE_TEXT;
        }
        return TEST_ENGLISH_TEXT;
    }

    /**
     * Scans every installed font and keeps those whose 10-W and 10-I strings at size 20 differ by
     * at most MAX_WIDTH_GAP pixels, appending family names to fontNamesOut and fonts to
     * fontObjsOut. Fonts already listed by family, bad families, non-plain fonts and fonts that
     * cannot show the English test text are skipped. If fewer than eight are found, the closest
     * near misses, the label font and the logical Monospaced font may be appended. Returns the
     * number of names in fontNamesOut.
     */
    public static int searchForMonoFonts(List<String> fontNamesOut, List<Font> fontObjsOut) {
        final int TINY_NUMBER_FONTS = 4, ENOUGH_NUMBER_FONTS = 8;
        final String FONT_TEST_TEXT = getIMMLSamlpleStr();
        final boolean isCJKLocale = CUtils.isJapaneseLocale() || CUtils.isChineseLocale();
        if (fontNamesOut == null)
            fontNamesOut = new ArrayList<>();
        if (CUtils.isGermanLocale()) { }
        Font[] fontArray = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
        // CJK locales allow a 10-pixel gap instead of 2, and the relaxed x10 limit below becomes
        // 100 instead of 20.
        final int MAX_WIDTH_GAP = isCJKLocale ? 10 : 2;   //pixels gap still treated as monospaced
        final int MAX_WIDTH_GAP_x10 = MAX_WIDTH_GAP * 10;
        final String TEST_SPACES_STR = LONG_SPACES.substring(0, LOCAL_TEST_LEN);
        List<Font> closestToMonoFonts = new ArrayList<>();
        int minDiff = -1;
        for (int k = 0; k < fontArray.length; k++) {
            Font font = fontArray[k];
            String family = font.getFamily();
            // canDisplayUpTo returns -1 only when every character can be shown, so any value of 0
            // or more means the font lacks a glyph of the English test text.
            if (!isPlainFont(font) || font.canDisplayUpTo(TEST_ENGLISH_TEXT) >= 0
                    || fontNamesOut.indexOf(family) >= 0 || isBadFontFamily(family)) continue;
            Font derived = font.deriveFont(font.getStyle(), TEST_FONT_SIZE);
            float wWidth = GraphicsUtilities.getTextWidthF("WWWWWWWWWW", derived);
            float iWidth = GraphicsUtilities.getTextWidthF("IIIIIIIIII", derived);
            float spaceWidth = GraphicsUtilities.getTextWidthF(TEST_SPACES_STR, derived);
            // Truncated pixel difference between ten wide and ten narrow glyphs; a strictly
            // monospaced font gives 0.
            int widthDiff = (int) Math.abs(wWidth - iWidth);
            boolean qualified = false, candisplay = false;
            if (family.indexOf("Lucida Console") >= 0) {
                for (int s = DEFAULT_SIZE_MIN; s <= DEFAULT_SIZE_MAX; s++) {
                    Font subFont = font.deriveFont(font.getStyle(), s);
                    GraphicsUtilities.getTextWidthF("WWWWWWWWWW", subFont);
                    GraphicsUtilities.getTextWidthF(TEST_SPACES_STR, subFont);
                }
            }
            if (widthDiff <= MAX_WIDTH_GAP) {
                // English-native installs accept the font on the W/I test alone; other locales
                // also require the locale sample to be displayable and compare it with spaces.
                if (CUtils.isEnglishNative())
                    qualified = true;
                else if (font.canDisplayUpTo(FONT_TEST_TEXT) == -1) {
                    float spaceW = GraphicsUtilities.getTextWidthF(LONG_SPACES.substring(0, LOCAL_TEST_LEN), derived);
                    // Scales the sample's width to LOCAL_TEST_LEN characters, so it can be
                    // compared with the width of ten spaces: a 4-character sample 80 px wide
                    // becomes 80 * 10 / 4 = 200.
                    float tWidth = GraphicsUtilities.getTextWidthF(FONT_TEST_TEXT, derived) * LOCAL_TEST_LEN / FONT_TEST_TEXT.length();
                    widthDiff = (int) Math.abs(tWidth - spaceW);
                    if (widthDiff <= 2) qualified = true;
                    else if (widthDiff <= MAX_WIDTH_GAP_x10) qualified = true;
                    else {
                        // Last chance: widths are rounded to whole pixels and accepted when the
                        // sample width is an exact multiple of the space width, e.g. spaces 61.3
                        // -> 61 and sample 122.4 -> 122, and 122 % 61 == 0.
                        int s = (int) (spaceW + 0.5F), t = (int) (tWidth + 0.5F);
                        if (t % s == 0)  //check it's a multiple
                            qualified = true;
                    }
                    candisplay = true;
                }
                if (qualified) {
                    // Exactly even fonts go only into absulteEvenFonts, so parseIMML, which looks
                    // fonts up in spaceNotEvenFontsMap, finds no Font object for them.
                    if (wWidth == iWidth && iWidth == spaceWidth)
                        absulteEvenFonts.add(family);  //special kind
                    else spaceNotEvenFontsMap.put(family, font);

                    fontNamesOut.add(family);
                    if (fontObjsOut != null)
                        fontObjsOut.add(font);
                }
            }
            // Fonts that failed but can display the sample are remembered when their difference is
            // at most the smallest seen so far, so later list entries are at least as close as
            // earlier ones.
            if (!qualified && candisplay && fontNamesOut.size() < ENOUGH_NUMBER_FONTS)
                if (minDiff < 0 || minDiff >= widthDiff) {
                    minDiff = widthDiff;
                    closestToMonoFonts.add(font);
                }
        }
        if (fontNamesOut.size() < ENOUGH_NUMBER_FONTS) {
            int xCount;
            // With fewer than four fonts, takes the tail of the closest list to reach eight: 2
            // found and 10 candidates gives count_diff 6, t = 4, and indices 4..9 are added.
            if (fontNamesOut.size() < TINY_NUMBER_FONTS && (xCount = closestToMonoFonts.size()) > 0) {
                int count_diff = ENOUGH_NUMBER_FONTS - fontNamesOut.size();
                int t = Math.max(xCount - count_diff, 0);
                int added = xCount - t;
                for (; t < xCount; t++) {
                    Font font = closestToMonoFonts.get(t);
                    String family = font.getFamily();
                    fontNamesOut.add(family);
                    if (fontObjsOut != null) fontObjsOut.add(font);
                    spaceNotEvenFontsMap.put(family, font);
                }
                CDebug.info("IMDocument", "Added non-monotone fonts: " + added);
            }
            // The label font is added when missing and it can display the sample; getFontInList
            // may fail, in which case a size-1 font of that family is created by name for the
            // test.
            if (!LABEL_FONT_FAMILY.isBlank() && fontNamesOut.indexOf(LABEL_FONT_FAMILY) < 0) {
                Font lbFont = getFontInList(fontArray, LABEL_FONT_FAMILY);
                if (lbFont == null)
                    lbFont = new Font(LABEL_FONT_FAMILY, Font.PLAIN, 1);
                if (lbFont.canDisplayUpTo(FONT_TEST_TEXT) == -1) {
                    fontNamesOut.add(LABEL_FONT_FAMILY);
                    if (fontObjsOut != null)
                        fontObjsOut.add(lbFont);
                    spaceNotEvenFontsMap.put(LABEL_FONT_FAMILY, lbFont);
                    CDebug.info("IMDocument", "Added label font into list: " + LABEL_FONT_FAMILY);
                }
            }
            // The logical Monospaced font is added unless already listed or it is the label family
            // itself.
            if (fontNamesOut.indexOf(MONOSPACED) < 0 && !LABEL_FONT_FAMILY.equalsIgnoreCase(MONOSPACED)) {
                Font monoFont = getFontInList(fontArray, MONOSPACED);
                if (monoFont == null)
                    monoFont = new Font(MONOSPACED, Font.PLAIN, 1);
                if (monoFont.canDisplayUpTo(FONT_TEST_TEXT) == -1) {
                    fontNamesOut.add(MONOSPACED);
                    if (fontObjsOut != null)
                        fontObjsOut.add(monoFont);
                    spaceNotEvenFontsMap.put(MONOSPACED, monoFont);
                    CDebug.info("IMDocument", "Added 'monospaced' font into list");
                }
            }
        }
        if (fontNamesOut.size() == 0)
            CDebug.error("IMDocument", "Found no font at all");
        return fontNamesOut.size();
    }

    /**
     * Sets up two named styles: "main" derives from the context default and is the logical style
     * at offset 0, and "paragraph" derives from main and is given to every paragraph start that
     * insertChars creates.
     */
    public IMDocument() {
        super(STYLE_CONTEXT);
        Style logicalStyle = addStyle("main", getStyle(StyleContext.DEFAULT_STYLE));
        paragraphStyle = addStyle("paragraph", logicalStyle);
        setLogicalStyle(0, logicalStyle);
    }

    @Override
    public void replace(int offset, int length, String newText, AttributeSet attr) throws BadLocationException {
        // Holds the write lock across both steps so no reader sees the text removed but not yet
        // reinserted; remove and insertString take the same lock again, which the owning thread
        // may do.
        writeLock();
        try {
            remove(offset, length);
            // insertString ignores null or empty text, so replacing with "" only removes.
            insertString(offset, newText, attr);
        } finally {
            writeUnlock();
        }
    }

    /**
     * After disposal the map is gone, so every block reports visible again until setVisible is
     * called.
     */
    public void dispose() {
        if (namedBlocks != null) {
            namedBlocks.clear();
            namedBlocks = null;
        }
    }

    /**
     * Attributes are hidden when they carry any block name mapped to TRUE, which insertChars sets
     * after "#begin:name", and that block is hidden; a FALSE value from "#end:name" leaves them
     * visible. The loop stops at the first hidden block.
     */
    public boolean isVisible(AttributeSet attr) {
        boolean visible = true;
        Object block;
        if (namedBlocks != null) {
            for (Iterator<Object> itr = getBlockNames(); itr.hasNext() && visible; ) {
                block = itr.next();
                // only blocks the attributes belong to can hide them
                Object inBlock = attr.getAttribute(block);
                visible = inBlock == null || !Boolean.TRUE.equals(inBlock) || isVisible(block);
            }
        }
        return visible;
    }

    /**
     * Only an explicit FALSE hides a block; a null block, an unknown name or a missing map all
     * count as visible.
     */
    public boolean isVisible(Object block) {
        boolean visible = true;
        if (namedBlocks != null) {
            Boolean value = namedBlocks.get(block);
            visible = block == null || !Boolean.FALSE.equals(value);
        }
        return visible;
    }

    /**
     * The change is fired under the block's toString name, which is the property each
     * DisclosureTriangle listens to; PropertyChangeSupport does not fire when the old and new
     * values are equal and non-null.
     */
    public void setVisible(Object block, boolean visible) {
        if (namedBlocks == null) namedBlocks = new HashMap<>(4);
        Boolean newValue = visible;
        Boolean oldValue = namedBlocks.put(block, newValue);
        firePropertyChange(block != null ? block.toString() : null, oldValue, newValue);
    }

    /**
     * Iterates the live key set, so the map must not change while the iterator is used; without
     * blocks an empty iterator is returned.
     */
    public Iterator<Object> getBlockNames() {
        if (namedBlocks != null)
            return namedBlocks.keySet().iterator();
        else return EmptyIterator.getInstance();
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (propertyChangeSupport == null) propertyChangeSupport = new SwingPropertyChangeSupport(this);
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Named listeners receive only changes fired for that block name by setVisible.
     */
    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        if (propertyChangeSupport == null) propertyChangeSupport = new SwingPropertyChangeSupport(this);
        propertyChangeSupport.addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        if (propertyChangeSupport != null)
            propertyChangeSupport.removePropertyChangeListener(property, listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (propertyChangeSupport != null)
            propertyChangeSupport.removePropertyChangeListener(listener);
    }

    protected void firePropertyChange(String property, Object oldValue, Object newValue) {
        if (propertyChangeSupport != null)
            propertyChangeSupport.firePropertyChange(property, oldValue, newValue);
    }

    /**
     * Walks every element and, for each run of consecutive elements whose attributes are the style
     * or contain it, fires one CHANGE event covering the run so its views redraw. Events are
     * collected first and fired after the walk.
     */
    @Override
    protected void styleChanged(Style style) {
        ArrayList<DefaultDocumentEvent> events = new ArrayList<>(10);
        ElementIterator itr = new ElementIterator(this);
        AttributeSet attr;
        // fire events to force redraw of paragraphs with replaced style
        for (Element elem = itr.next(); elem != null; elem = itr.next()) {
            attr = elem.getAttributes();
            if (attr != null)
                // force a change event if the style was replaced
                if (attr == style || attr.containsAttributes(style)) {
                    // find the range of the change
                    int start = elem.getStartOffset();
                    Element lastElem = elem;
                    for (elem = itr.next(); elem != null; elem = itr.next()) {
                        attr = elem.getAttributes();
                        if (attr != style && (attr == null || !attr.containsAttributes(style))) {
                            break;
                        }
                        lastElem = elem;
                    }

                    int len;
                    // If a later element ended the run its start bounds the length: matching
                    // elements 10..20 and 20..35 followed by one at 35 give 35 - 10 = 25;
                    // otherwise the last matching element's end is used plus one.
                    if (elem != null && elem.getStartOffset() > start) {
                        len = elem.getStartOffset() - start; // end was found
                    } else {
                        // end was attribute end or end of document with no attribute
                        len = lastElem.getEndOffset() - start + 1;
                    }

                    // fire event for this range
                    DefaultDocumentEvent e = new DefaultDocumentEvent(start, len, DocumentEvent.EventType.CHANGE);
                    e.end();
                    events.add(e);
                }
        }
        events.forEach(this::fireChangedUpdate);
        events.clear();
    }

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        // Null or empty text is ignored without touching the document.
        if ((str == null) || (str.length() == 0)) {
            return;
        }
        Style attr = null;
        // A Style is used as given and keeps accumulating markup changes; any other attribute set
        // is copied into a fresh unnamed style so the caller's set is never modified by the
        // parser.
        if (a instanceof Style) attr = (Style) a;
        else if (a != null) {
            attr = addStyle(null, null);
            attr.addAttributes(a);
        }

        char[] chars = str.toCharArray();
        insertChars(offs, chars, 0, chars.length, attr);
    }

    /**
     * Inserts markup with no starting attributes; a fresh unnamed style is created inside the
     * five-argument overload.
     */
    public void insertChars(int offs, char[] text, int buffOffset, int buffLength) throws BadLocationException {
        insertChars(offs, text, buffOffset, buffLength, null);
    }

	// ---- nested class from IMDocument.2.java

    public static final class LinkAttribute extends AttributedCharacterIterator.Attribute { protected LinkAttribute(String name) { super(name); }
}


	// ---- nested class from IMDocument.2.java

    public static final class NamedBlockAttribute extends AttributedCharacterIterator.Attribute { protected NamedBlockAttribute(String name) { super(name); }
}


	// ---- nested class from IMDocument.2.java

    public static final class ShapeAttribute extends AttributedCharacterIterator.Attribute {
        /**
         * Attribute key whose values are ShapeAttribute.Value records describing a disclosure
         * triangle.
         */
        protected ShapeAttribute(String name) { super(name); }

	// ---- nested class from IMDocument.2.java

        public static class Value {
            /**
             * name is the block the triangle controls, path the shape drawn in place of the
             * character, size the font size used for the path.
             */
            public final String name; public final GeneralPath path; public final float size;
            Value(String s, GeneralPath gp, float width) { name = s; path = gp; size = width; }
}

}


    /** Parses IMML markup in text and inserts the resulting elements at offs.
    */
    public int insertChars(int offs, char[] text, int buffOffset, int buffLength, Style attr) throws BadLocationException {
        // paraStyle holds the attributes of the text being flushed and attr accumulates the next
        // sequence's changes; at the end of each sequence attr becomes paraStyle and a new child
        // of it starts, so every sequence builds on the previous one. Text is edited in place and
        // buffLength shrinks as escapes are collapsed.
        Style paraStyle = null;
        if (attr == null) attr = addStyle(null, null);
        int start = 0;
        LinkedList<ElementSpec> elements = new LinkedList<ElementSpec>();
        ElementSpec elem;   //reused placeholder var
        // 6 and 4 are ElementSpec.OriginateDirection and JoinPreviousDirection: the first content
        // of a paragraph originates, later content joins the previous element.
        short direction = 6;

        // buffLength is used as the scan's end index, and it changes as escapes are removed or
        // ${key} values are spliced in.
        for (int i = buffOffset; i < buffLength; i++) {
            // very simple parser, which directly processes only single-char sequences
            char ch = text[i];
            if (ch == '\\') {
                // A backslash as the last character has nothing to escape and stays as text.
                if (i >= buffLength-1) continue;
                ch = text[++i];
                if (ch == '\\' || ch == '$') {
                    // escaped backslash or dollar sign: drop the escaping backslash
                    System.arraycopy(text, i, text, i-1, buffLength-i);
                    i--;
                    buffLength--;
                } else if (ch == 'n') {
                    // linefeed = newline character
                    text[i-1] = '\n';
                    // The 'n' is removed and the newline sits at i-1; stepping i back twice makes
                    // the next iteration see the newline and end the paragraph.
                    System.arraycopy(text, i+1, text, i, --buffLength-i);
                    i--;
                    i--;    // step back so the newline is handled as a paragraph break
                } else if (ch == 't') {
                    // tab character
                    text[i-1] = '\t';
                    System.arraycopy(text, i+1, text, i, --buffLength-i);
                    i--;
                } else if (ch == 'x') {
                    // four-digit hex character code
                    int num = 0;
                    // start is borrowed as the end of the four-digit window and restored from j
                    // afterwards.
                    int j = start;
                    i++;
                    // Reads at most four hex digits, stopping early at the first non-hex
                    // character; each digit shifts the code left by four bits.
                    for (start = i + 4; i < start; i++) {
                        if ((ch = Character.toUpperCase(text[i])) >= 'A' && ch <= 'F')
                            ch = (char) (0xa + (ch - 'A'));
                        else if (ch >= '0' && ch <= '9')
                            ch -= '0';
                        else
                            break;
                        num = (num << 4) | ch;
                    }
                    if (num <= 0) num = '?';    //never allow NULL to be inserted
                    // start was first digit + 4, so minus 6 is the backslash, which receives the
                    // decoded character; this holds even when fewer digits were read.
                    start -= 6;
                    text[start] = (char) num;
                    // Moves the text after the digits to just after the decoded character: for
                    // "\x0041Z" the backslash at 0 becomes 'A', "Z" moves from 6 to 1, and
                    // buffLength drops by 5.
                    System.arraycopy(text, i, text, start+1, buffLength-i);
                    buffLength -= i-start-1;
                    // Continuing with i at the decoded character means the loop resumes at the
                    // character after it.
                    i = start;
                    start = j;
                    continue;
                } else {
                    // Characters between the last flush point and the backslash; they are flushed
                    // with the attributes in force before this sequence.
                    int len = i-start-1;
                    if (len > 0) {
                        // text shown in the label font falls back to SansSerif if the font can't display it
                        if (LABEL_FONT_FAMILY.equals(attr.getAttribute(TextAttribute.FAMILY))) {
                            Font font = STYLE_CONTEXT.getFont(attr);
                            int numCharsCanDisplay = font.canDisplayUpTo(new String(text,start,len));
                            if (numCharsCanDisplay >= 0 && numCharsCanDisplay < len)
                                attr.addAttributes(SansSerif);
                        }
                        elem = new ElementSpec(paraStyle, ElementSpec.ContentType, text, start, len);
                        elem.setDirection(direction);
                        direction = 4; // join previous direction
                        elements.add(elem);
                    }

                    // handle formatting / hyperlink sequence
                    attr.addAttribute("link", "");
                    boolean clearState = false;
                    // Reads command characters until the closing backslash; the first pass rereads
                    // the character just after the opening backslash.
                    for (; i < buffLength && ch != '\\'; i++) {
                        ch = text[i];
                        if (ch == '!') {
                            // The continue skips the reset at the bottom, so '!' applies only to
                            // the next command character: "!b" unsets bold, "!bi" unsets bold but
                            // sets italic.
                            clearState = true;
                            continue;
                        }
                        switch (ch) {
                        case '0':
                            attr.addAttributes(black);
                            break;
                        case '1':
                            attr.addAttributes(red);
                            break;
                        case '2':
                            attr.addAttributes(blue);
                            break;
                        case '3':
                            attr.addAttributes(gray);
                            break;
                        case '4':
                            attr.addAttributes(lightblue);
                            break;
                        case '5':
                            attr.addAttributes(green);
                            break;
                        case '6':
                            attr.addAttributes(orange);
                            break;
                        case '7':
                            attr.addAttributes(yellow);
                            break;
                        case '+': {
                            Integer size = (Integer) attr.getAttribute(StyleConstants.FontSize);
                            // Without an explicit size in the style, the step starts from the
                            // label font's size.
                            if (size == null) size = labelFont.getSize();
                            StyleConstants.setFontSize(attr, size.intValue()+1);
                            }break;
                        case '-': {
                            Integer size = (Integer) attr.getAttribute(StyleConstants.FontSize);
                            if (size == null) size = labelFont.getSize();
                            StyleConstants.setFontSize(attr, size.intValue()-1);
                            }break;
                        case 'B':
                        case 'b': // bold
                            if (clearState) StyleConstants.setBold(attr, false);
                            else attr.addAttributes(bold);
                            break;
                        case 'I':
                        case 'i': // italic
                            if (clearState) StyleConstants.setItalic(attr, false);
                            else if (ALLOW_ITALIC) attr.addAttributes(italic);
                            break;
                        case 'M':
                        case 'm': // monospaced
                            attr.addAttributes(Monospaced);
                            break;
                        case 'G':
                        case 'g': // use label font
                            attr.addAttributes(LabelFontStyle);
                            break;
                        case 'P':
                        case 'p': // plain
                            attr.addAttributes(plain);
                            break;
                        case 'U':
                        case 'u': // underline
                            if (clearState) StyleConstants.setUnderline(attr, false);
                            else attr.addAttributes(underline);
                            break;
                        case '\\': // end sequence
                            break;
                        case '#':
                        case '=':
                        {
                            // hyperlink -OR- named block -OR- disclosure triangle
                            int lastColon = -1;
                            if (ch == '#') {
                                for (len = i+1; len < buffLength; len++) {
                                    char c = text[len];
                                    if (c == '\\') break;
                                    else if (c == ':') lastColon = len;
                                }
                            } else {
                                for (len = i+1; len < buffLength; len++) {
                                    if (text[len] == '\\') break;
                                }
                            }
                            String key = null;
                            if (lastColon > i) {
                                key = new String(text, i+1, lastColon-(i+1));
                                int valueLength = len-(lastColon+1);
                                String value = new String(text, lastColon+1, valueLength);
                                // The value is registered as visible only if not yet known, so an
                                // existing show or hide choice survives reinsertion; the embedded
                                // triangle element spans the tag's own characters.
                                if ("show".equalsIgnoreCase(key)) {
                                    // insert a new ElementSpec here for an embedded twisty component
                                    if (namedBlocks == null || !namedBlocks.containsKey(value)) setVisible(value, true);
                                    paraStyle = addStyle(null, attr);
                                    StyleConstants.setComponent(paraStyle, new DisclosureTriangle(value, this, true));
                                    elem = new ElementSpec(paraStyle, ElementSpec.ContentType, text, i, len-i);
                                    elem.setDirection(ElementSpec.JoinPreviousDirection);
                                    elements.add(elem);
                                } else if ("hide".equalsIgnoreCase(key)) {
                                    // insert a new ElementSpec here for an embedded twisty component
                                    if (namedBlocks == null || !namedBlocks.containsKey(value)) setVisible(value, false);
                                    paraStyle = addStyle(null, attr);
                                    StyleConstants.setComponent(paraStyle, new DisclosureTriangle(value, this, false));
                                    elem = new ElementSpec(paraStyle, ElementSpec.ContentType, text, i, len-i);
                                    elem.setDirection(ElementSpec.JoinPreviousDirection);
                                    elements.add(elem);
                                } else if ("begin".equalsIgnoreCase(key)) {
                                    // Later text carries the block name with TRUE, which
                                    // isVisible(AttributeSet) checks; "#end:name" writes FALSE so
                                    // text after it is not hidden by that block.
                                    attr.addAttribute(value, Boolean.TRUE);
                                } else if ("end".equalsIgnoreCase(key)) {
                                    attr.addAttribute(value, Boolean.FALSE);
                                }else key = null;
                            }
                            if (key == null) {
                                // The stored link keeps its leading '#' or '='.
                                String value = new String(text, i, len-i);
                                attr.addAttribute("link", value);
                                start = len;
                            }
                            // Jumps to the closing backslash and sets ch to end the command loop.
                            if (len < buffLength) i = len;
                            else i = buffLength-1;
                            ch = '\\';
                        }break;
                        default:
                            break;
                        }
                        clearState = false;
                    }
                    // The finished attributes apply to the text after this sequence; a new unnamed
                    // child style then collects the next sequence.
                    paraStyle = attr;
                    attr.removeAttribute(StyleConstants.NameAttribute);
                    attr = addStyle(null, paraStyle);
                    direction = 6;
                    // i now points just past the closing backslash; start marks where the
                    // following text begins and i-- lets the outer loop's i++ land there.
                    start = i--;
                }
            } else if (ch == '$') {
                // ${key} expands to a preference or system property
                if (i+2 < buffLength && text[i+1] == '{') {
                    int len;
                    for (len = i+2; len < buffLength; len++) {
                        if (text[len] == '}') break;
                    }
                    // An unterminated "${" or an empty "${}" is left as literal text.
                    if (len >= buffLength || len <= i+2) continue;
                    String key = new String(text, i+2, len-(i+2));
                    // Lookup order is user preferences, then system preferences, then a system
                    // property. System preferences are skipped when com.dalteren.useSystemPrefs is
                    // set to anything but "true". Any failure reading them is ignored, and an
                    // unknown key shows as "<ERR=key>".
                    String property = Preferences.userRoot().node("/com/dalteren").get(key, null);
                    if (property == null) {
                        try {
                            if ("true".equalsIgnoreCase(System.getProperty("com.dalteren.useSystemPrefs", "true")))
                                property = Preferences.systemRoot().node("/com/dalteren").get(key, null);
                        } catch (Throwable e) {
                        } finally {
                            if (property == null) {
                                property = System.getProperty(key);
                                if (property == null) property = "<ERR="+key+'>';
                            }
                        }
                    }
                    char[] prop = property.toCharArray();
                    // The token "${key}" spans len - i + 1 characters: "${ab}" at 0 has '}' at 4,
                    // so a value "xyz" gives delta 3 - 5 = -2.
                    int delta = prop.length - (len-i+1);
                    if (delta > 0 && text.length < buffLength+delta) {
                        // if not enough length in buffer to fit "prop" string, grow buffer (rare)
                        char[] tmp = new char[text.length + delta + 1024];
                        System.arraycopy(text, 0, tmp, 0, text.length);
                        text = tmp;
                        tmp = null;
                    }
                    System.arraycopy(text, len+1, text, i+prop.length, buffLength-len-1);
                    System.arraycopy(prop, 0, text, i, prop.length);
                    buffLength += delta;
                    // Leaves i on the value's last character, so the inserted value is not scanned
                    // for markup or further ${key} tokens.
                    i = i+prop.length-1;
                }
            } else if (ch == '\r' || ch == '\n') {
                // The content element includes the line-break character itself; then the paragraph
                // is closed and a new one is opened with the shared paragraph style. Each CR or LF
                // ends a paragraph.
                int len = i-start+1;
                elem = new ElementSpec(paraStyle, ElementSpec.ContentType, text, start, len);
                elem.setDirection(direction);
                direction = 4; // join previous direction
                elements.add(elem);
                start = i+1;
                elements.add(new ElementSpec(null, ElementSpec.EndTagType));
                elements.add(new ElementSpec(paragraphStyle, ElementSpec.StartTagType));
                continue;
            } else continue;
        } //end for-loop

        int len = buffLength-start;
        if (len > 0) {
            // add final ElementSpec
            if (LABEL_FONT_FAMILY.equals(attr.getAttribute(TextAttribute.FAMILY))) {
                Font font = STYLE_CONTEXT.getFont(attr);
                int numCharsCanDisplay = font.canDisplayUpTo(new String(text,start,len));
                if (numCharsCanDisplay >= 0 && numCharsCanDisplay < len)
                    // some characters can't be shown in the label font
                    attr.addAttributes(SansSerif);
            }
            elem = new ElementSpec(paraStyle, ElementSpec.ContentType, text, start, len);
            elem.setDirection(direction);
            elements.add(elem);
        } else if (elements.size() > 0) {
            // drop trailing tag elements so the last element is content
            for (elem = elements.getLast(); elem.getType() != ElementSpec.ContentType; elem = elements.getLast()) elements.removeLast();
        }
        ElementSpec[] elemarray = new ElementSpec[elements.size()];
        elements.toArray(elemarray);
        elements.clear();

        // toss in all the ElementSpecs in one quick call
        len = getLength();
        insert(offs, elemarray);
        // Returns how many characters the document grew by, which excludes markup, escapes and
        // tags removed from the input.
        return getLength() - len;
    }

    /**
     * Prefixes the text with a sequence that selects the label font plus italic, bold and
     * underline from f and one '+' or '-' per point away from 12: a bold 14-point font yields
     * "\Gb++\" before the text.
     */
    public static String applyFont(final String immlText, Font f) {
        String newIMML;
        if (immlText != null) {
            StringBuilder imml = grabLocalBuffer(10+immlText.length()); // room for the leading tags
            imml.append("\\G");
            if (f.isItalic()) imml.append('i');
            if (f.isBold()) imml.append('b');
            Object underlineAttribute = f.getAttributes().get(TextAttribute.UNDERLINE);
            // An underline attribute counts only when present and not -1.
            if (underlineAttribute != null && !Integer.valueOf(-1).equals(underlineAttribute)) imml.append('u');
            adjustFontSize(imml, imml.length(), f);
            imml.append('\\');
            imml.append(immlText);
            newIMML = imml.toString();
            // The builder returns to the pool only after toString has copied its contents.
            reuseBuffer(imml);
        } else newIMML = null;
        return newIMML;
    }

    /** Insert '-' or '+' symbols per font size delta
     * @param imml the buffer that will be adjusted if needed
     * @param pos where in imml to insert '-' or '+' (only if needed)
     * @param f the font with the size to be evaluated, if f is null do nothing
    */
    public static void adjustFontSize(StringBuilder imml, int pos, Font f) {
        // Size 12 is the baseline and gets no symbols; size 10 inserts "--" and size 15 "+++", all
        // at pos, so their order does not matter.
        if (f != null) {
            int fontSize = f.getSize();
            if (fontSize < 12)
                for (; fontSize < 12; ++fontSize)
                    imml.insert(pos, '-');
            else for (; fontSize > 12; --fontSize)
                imml.insert(pos, '+');
        }
    }

    /* default (black text, normal) sequence */
    private static final Color BLACK = Color.black;
    private static final String redName = "color-red";
  
  private static final Style red = STYLE_CONTEXT.addStyle("color-red", null);
    private static final Color RED = Color.red;
    private static final String blueName = "color-blue";

  private static final Style blue = STYLE_CONTEXT.addStyle("color-blue", null);
    private static final Color BLUE = Color.blue;
    private static final String grayName = "color-gray";

  private static final Style gray = STYLE_CONTEXT.addStyle("color-gray", null);
    private static final Color GRAY = Color.gray;
    private static final String lightblueName = "color-lightblue";

  private static final Style lightblue = STYLE_CONTEXT.addStyle("color-lightblue",
        null);
    /**
     * Colors for IMML digits 4 to 7; IMML_COLORS, getIMMLColor and getColorID all rely on the
     * digit order black, red, blue, gray, light blue, green, orange, yellow.
     */
    private static final Color LIGHT_BLUE = new Color(0x4040EE);
    private static final String greenName = "color-green";

  private static final Style green = STYLE_CONTEXT.addStyle("color-green", null);
    private static final Color GREEN = new Color(0x108010);
    private static final String orangeName = "color-orange";

  private static final Style orange = STYLE_CONTEXT.addStyle("color-orange", null);
    private static final Color ORANGE = new Color(0xFA7D00);
    private static final String yellowName = "color-yellow";

  private static final Style yellow = STYLE_CONTEXT.addStyle("color-yellow", null);
    private static final Color YELLOW = new Color(0xA4A400);

    /**
     * Set once by the static block below from the UI's "Label.font", or from a new JLabel's font
     * when that is missing.
     */
    private static Font labelFont;
    private static final Color[] IMML_COLORS = { BLACK, RED, BLUE, GRAY, LIGHT_BLUE, GREEN, ORANGE, YELLOW };
    /**
     * Markers, plain and localized, where the aligned part of a status text ends.
     */
    private static final String lastUpdate_localized = "\\\\I3G\\"+GUIResources.getText("column", "Last updated");
    private static final String REASON_localized = "\\"+GUIResources.getText("column", "Reason:");
    private static final String ACK_localized = GUIResources.getText("column", "Ack") +':';

  /**
   * Tags for colors 1 to 7 only; indexOfImmlColor adds one to a match's index to get the color
   * digit.
   */
  private static String[] IMML_COLOR_TAGS = {"\\1\\", "\\2\\", "\\3\\", "\\4\\", "\\5\\", "\\6\\", "\\7\\"};
  /**
   * Shared scratch for getRealCharsWidth; it is emptied after each measurement.
   */
  private static StringBuilder realCharsBuf = new StringBuilder();
    private static final String ZERO_SLASH = "\\0\\";
	private static final String COMMA_ZERO_SLASH = ":"+ZERO_SLASH;
    private static final String ZERO_SAPCE1 = "\\0\\ ";
  private static final char[] ZERO_SAPCE1_CHARS = {'\\', '0', '\\', ' '};

    /**
     * Slots of each row record: column start, absolute colon position, pixel width of the text
     * before the colon, spaces after the right pattern, left and right pattern indexes, and the
     * line's start; slot 7 holds the line end.
     */
    private static final int ZS_LEFT_INDEX = 0;
	private static final int ZS_RIGHT_INDEX = 1;
	private static final int ZS_REALCHAR_WIDTH = 2;
	private static final int ZS_SPACES_AFTER = 3;
	private static final int ZS_LEFT_PATTERN_INDEX = 4;
	private static final int ZS_RITE_PATTERN_INDEX = 5;
	private static final int ZS_CURLINE_START = 6;
	private static final int ZS_NEXTLINE_START = 7;
    /**
     * Row records are copied into scratchInts in groups of six, slots 0..5 above.
     */
    private static final int VCOUNT_PER_ROW = 6;
    private static final int ZS_VALS_RETURNED_X4 = VCOUNT_PER_ROW<<2;
  /**
   * Sizing state kept by getLongInts across calls: capacity in rows, three quarters of it, and the
   * smallest average row length seen (at least 16).
   */
  private static int MAX_ROWS_FIXING = 0;
  private static int MAX_ROWS_3OF4 = 0;
  private static int MIN_AVG_LINE_LEN = 0;
  /**
   * Eight-slot return array filled by scanZeroSlashLine for the row just scanned.
   */
  private static int[] tempRets = new int[8];
  private static int[] longIntsArray = null;
  /**
   * One (text length, row count) pair per text that getLongInts measured, used to decide whether
   * the shared array can be reused.
   */
  private static List<Point> knownRowInfos = new ArrayList<Point>();
  /**
   * Left patterns searched when scanning a row; their indexes also index leftPattens, whose extra
   * third entry is the "\1\" fallback.
   */
  private static String[] leftPattens1 = {"\\4\\", "\\M4\\"};
  /**
   * Right patterns searched after the left pattern; the match is mapped to its index in
   * rightPattens, which is what row records store.
   */
  private static String[] rightPattens1 = {"\\0\\", "\\Gb0\\", "\\3\\"};
  private static String[] leftPattens = {"\\4\\", "\\M4\\", "\\1\\"};
  private static String[] rightPattens = {"\\0\\", "\\P0\\", "\\Gb0\\", "\\3\\", ": "};
  /**
   * Shared out-parameters for StringUtils pattern searches; their values last only until the next
   * search.
   */
  private static Point posPtx = new Point();
  private static Point scanPtx = new Point(-1, -1);
  /**
   * Holds the status text while fixIMMLText and the comment and heading passes rewrite it.
   */
  private static StringBuilder immlBuilder = new StringBuilder();
  
  private static String COMMA_ZERO_SAPCE1 = ":\\0\\ ";
  private static String SPACE_ZERO_SAPCE1 = " \\0\\ ";

    private static final int KI3P_REALCHAR_POS = 0;
    private static final int KI3P_COLN_START = 1;//ints for knownRowInfos
    private static final int KI3P_INDEX = 2;

  /**
   * Cache of the rounded width of one space per font.
   */
  private static Map<Font, Integer> spaceCharWidthMap = new HashMap<Font, Integer>();
  /**
   * Padded column text to its pixel width, filled by fillSpaceCount and used for a final one-space
   * correction.
   */
  private static Map<String, Integer> filledWidthsMap = null;
  /**
   * Rows with a second aligned column ("text_##[row]rest") and saved tables ("[$TABLE$n]\n..."),
   * restored by handleExtraRows.
   */
  private static final List<String> extraColnRows = new ArrayList<String>();
  /**
   * Header text of a statistics table that is moved out of the way before alignment.
   */
  private static String SPECIAL_TABLE = "Count   (    Total)        Bytes  (      Total)       Time  (      Total)";
  private static String SAVED_TABLE_TAG = "[$TABLE$";
  private static String EXTRA_COLN_TAG = "_##[";
  /**
   * Candidate long lines kept in rough length order by recordLongLine; the last entry is the
   * longest.
   */
  private static final List<String> longestLines = new ArrayList<String>();
  private static final StringBuilder tempBuilder = new StringBuilder();
    private static final int LONG_LINE_MIN_RIGHT = 48;
    private static final int LONG_LINE_MAX_RIGHT = 128;
    private static final String stopChars = " .])>,;:-_?[(<\r\n";
    private static final String stopForwardChars = " .])>,;:-_?\r\n";
  /**
   * Break positions chosen by breakIntoShortLinesSimple; grown as needed and reset to -1 on each
   * use.
   */
  private static int[] shortLinesInts = new int[8];
  /**
   * Markers that start a new section; addSectionSeparators puts a line break before them and the
   * reason text ends at them.
   */
  private static String[] sectionIndicators = {
  		"\\#sttl:\\\\B5\\Comment:", "\\#sttl:\\\\B5\\", "\\#sttl:\\\\B5M\\", "\\B5\\",
  		"\\B5M\\", "\\MB5\\", "Reasons:"
  	};
  /**
   * Tags deleted outright by removeUnwantedTags before alignment.
   */
  private static String[] knownTagsRemoved = {
  		"\\#prbn:\\", "\\#stats_ttl:\\", "\\#pwstdout_start:\\", "\\#pwstdout_end:\\",
  		"\\#cmd_display_start:\\", "\\#cmd_display_end:\\"
		};
  /**
   * fixIMMLText searches back for the last of these and trims extra blank lines after its line.
   */
  private static final String[] IMML_END_TAGS = {
  		"\\I3G\\Last updated", 
  		"\\#sttl:\\\\B5\\Comment:",
  		"\\Reason:",
  		lastUpdate_localized,
  		REASON_localized
  };
  private static List<String> probeHeadLines = null;
  /**
   * Titles whose text never gets the status-window fix.
   */
  private static String[] noneStatusIMMLs = {"Vertex2D", "ClientImport"};
    private static final String DLG_BACKGROUND = "System Default";
    private static final String DLG_BACKGROUND_OLD = "Dialog Background";
    private static final String DLG_BACKGROUND_JPN = "\u30b7\u30b9\u30c6\u30e0\u306e\u30c7\u30d5\u30a9\u30eb\u30c8";
    private static final String DLG_BACKGROUND_CHN = "\u7cfb\u7edf\u9ed8\u8a8d\u80cc\u666f";
    private static final String DLG_BACKGROUND_SPA = "Sistema por defecto";
  /**
   * Pairs of background name and hex color; "System Default" is resolved to the panel background
   * at lookup time.
   */
  private static final String[] codedIMMLPaneColors = {
  	"White", "#FFFFFF", 
  	"System Default", "#FFFFFF", 
  	"Light Gray", "#F8F8F8", 
  	"Light Green", "#F2F4F3", 
  	"Light Blue", "#EFF3F5"
  };
  /**
   * Substrings tried in order against discovered families; some end with a space so that, for
   * example, "Sans " matches "Lucida Sans Typewriter" but not "SansSerif".
   */
  private static String[] preferred_fonts = {"Lucida Sans ", "Sans ", "Lucida ", "Serif ","Monospaced", "Mono " };
  private static String userSet_BACKGROUND_DEFAULT = "White";
  private static String userSet_FONT_NAME_DEFAULT = "Monospaced";
  private static String userSet_FONT_NAME = userSet_FONT_NAME_DEFAULT;
  /**
   * -1 until parseIMML reads the stored preference.
   */
  private static int userSet_FONT_SIZE = -1;
  private static String userSet_BACKGROUND = userSet_BACKGROUND_DEFAULT;

  /**
   * Pairs of tag and replacement applied in order by fixHeadingsNItalicFonts; "\8\" is turned back
   * into "\5\" here after the green-tag pass.
   */
  private static final String[] replacedTags = {
  		"\\I3G\\(", "\\3G\\(",
  		"\\I3G\\", "\\3G\\",
  		"\\PI\\", "\\P\\",
  		"\\3Gi\\", "\\3G\\",
  		"\\I1G\\", "\\1G\\",
  		"\\#sttl:\\\n", "\\#sttl:\\",
  		"\\8\\", "\\5\\"
  	};

  /**
   * Pairs of green tag and black replacement used by fixHeadingsNItalicFonts.
   */
  private static final String[] greenTextTags = {
   	"\\B5\\", 
   	"\\B0\\", 
   	"\\B5M\\", 
   	"\\B0M\\", 
   	"\\MB5\\", 
   	"\\MB0\\",
  	"\\5\\",
  	"\\0\\"
  };
  
  private static Font currMainFont = null;

  /**
   * Lowercase server tags that the HTML converters copy through verbatim.
   */
  private static String[] knownTags = {
  	"#sttl:",
  	"#prbn:",
  	"#stats_ttl:",
  	"#stats_end:",
  	"#mbpb_start:",
  	"#mbpb_end:",
  	"#pwstdout_start:",
  	"#pwstdout_end:",
  	"#cmd_display_start:",
  	"#cmd_display_end:",
  };
    final static String CMD_DISPLAY_START = "\\#cmd_display_start:\\";
    final static String CMD_DISPLAY_END = "\\#cmd_display_end:\\";
    /** colors, size up/down, monospaced, label font, bold, italic, plain, underline and clear */
    private static final String IMML_SIMPLECMD_CHARS = "01234567+-MmGgBbIiPpUu!";
    final static String hyperLinkeEndChars = "Uu\\";
    private static final String FORWARD_LOOKUP_CHARS = "#!x\r\n=";
  
  /**
   * Cached label font from getLabelFont; getNewFont overwrites it with each label font it derives.
   */
  private static Font currentLabelFont = null;
  
  /**
   * Keys under which parseIMML stores links, block-name lists and disclosure shapes in the
   * AttributedString.
   */
  public static final LinkAttribute LINK_ATTRIBUTE = new LinkAttribute("link");
  public static final NamedBlockAttribute NAMED_BLOCK_ATTRIBUTE = new NamedBlockAttribute("named_group");
  public static final ShapeAttribute DISCLOSURE_ATTRIBUTE = new ShapeAttribute("shape");
  static {
    // The "default" style is monospaced and explicitly plain: not bold, italic or underlined.
    StyleContext sc = STYLE_CONTEXT;
    Style defaultStyle = sc.addStyle("default", null);
    StyleConstants.setFontFamily(defaultStyle, Font.MONOSPACED);

    StyleConstants.setBold(defaultStyle, false);
    StyleConstants.setItalic(defaultStyle, false);
    StyleConstants.setUnderline(defaultStyle, false);

    StyleConstants.setFontFamily(Monospaced, Font.MONOSPACED);
  }
  static {
    StyleConstants.setFontFamily(SansSerif, Font.SANS_SERIF);

    // The second call replaces the first, so the "SansSerif" style ends up naming Lucida Console.
    StyleConstants.setFontFamily(SansSerif, "Lucida Console");
  }
  static {
  	 String fontFamily = "";
      // Falls back to a new JLabel's font, and to the name SansSerif when no font is available at
      // all.
      Font f = UIManager.getFont("Label.font", null);
      if (f == null) {
          f = (new JLabel()).getFont();
      }
      labelFont = f;
      if (labelFont != null) {
      	fontFamily = labelFont.getFamily();
      } else {
      	fontFamily = "SansSerif";
      }
      LABEL_FONT_FAMILY = fontFamily;
  	// Style selected by the 'G' command in the document parser.
  	LabelFontStyle = STYLE_CONTEXT.addStyle("font-family-Label", null);
  	StyleConstants.setFontFamily(LabelFontStyle, LABEL_FONT_FAMILY);
  }
  static {
    StyleConstants.setBold(bold, true);
  }
  static {
    StyleConstants.setItalic(italic, true);
  }
  static {
    StyleConstants.setUnderline(underline, true);
  }
  static {
    // Plain clears all three flags, so 'P' after 'B', 'I' or 'U' turns them off.
    StyleConstants.setBold(plain, false);
    StyleConstants.setItalic(plain, false);
    StyleConstants.setUnderline(plain, false);
  }
  static {
    StyleConstants.setForeground(black, BLACK);
  }
  static {
    StyleConstants.setForeground(red, RED);
  }
  static {
    StyleConstants.setForeground(blue, BLUE);
  }
  static {
    StyleConstants.setForeground(gray, GRAY);
  }
  static {
    StyleConstants.setForeground(lightblue, LIGHT_BLUE);
  }
  static {
    StyleConstants.setForeground(green, GREEN);
  }
  static {
    StyleConstants.setForeground(orange, ORANGE);
  }
  static {
    StyleConstants.setForeground(yellow, YELLOW);
  }

  /**
   * Tab indentation for the debug dumps below.
   */
  private static void indent(int level) {
    for (int i = 0; i < level; i++) {
      System.out.print('\t');
    }
  }

  /**
   * Indexes outside 0..7 fall back to black.
   */
  public static final Color getIMMLColor(int colorIndex){
  	if ( (colorIndex >= 0) && (colorIndex < IMML_COLORS.length) ){
  		return IMML_COLORS[colorIndex];
  	}
  	return BLACK;
  }
  
  /**
   * Only digits 0..7 pick a color; '8', '9' and non-digits give black.
   */
  public static final Color getIMMLColor(char cchColor){
  	if ( Character.isDigit(cchColor) ){
  		int color_index = 0;
  		try {
  			color_index = Integer.parseInt(cchColor + "");
  		}
  		catch (NumberFormatException ex) {
  			
  		}
  		if ( (color_index >= 0) && (color_index < IMML_COLORS.length) ){
  			return IMML_COLORS[color_index];
  		}
  	}
  	return BLACK;
  }

  // Finds the first color tag at or after offset; pRet.x gets the length of the colored
  // text up to the next "\0\" tag and pRet.y the 1-based color index.
  private static final int indexOfImmlColor(String line, int offset, Point pRet){
  	boolean fullWordMatch = false;
  	// The match start is returned even when pRet is null, in which case no lengths are computed.
  	int index = StringUtils.minPosOfSubStrs(line, offset, IMML_COLOR_TAGS, false, pRet);
  	if ( (index >= 0) && (pRet != null) ) {
  		// Colored text runs to the next "\0\" or to the end of the line; all color tags are three
  		// characters long.
  		int k = line.indexOf("\\0\\", index + "\\1\\".length());
  		if ( k < 0 ) {
  			k = line.length();
  		}
  		// "\2\abc\0\" at 0 gives k = 6, length 6 - 3 = 3, and the tag index 1 becomes color 2.
  		pRet.x = k - (index + IMML_COLOR_TAGS[pRet.y].length());
  		pRet.y++;
  	}
  	return index;
  }

  /**
   * Debug dump of a view tree with each view's attributes, one tab per level.
   */
  public static final void printView(View v, int level) {
    indent(level);
    System.out.print(v + "\t" + v.getElement());
    level++;
    if (v.getAttributes() != null) {
      printAttributeSet(v.getAttributes(), level);
    }

    for (int i = 0; i < v.getViewCount(); i++) {
      printView(v.getView(i), level);
    }
  }

  /**
   * Nested attribute sets are printed recursively one level deeper.
   */
  public static final void printAttributeSet(AttributeSet attributes, int level) {
    Enumeration<?> names = attributes.getAttributeNames();
    level++;

    while (names.hasMoreElements()) {
      Object name = names.nextElement();
      Object value = attributes.getAttribute(name);

      indent(level);
      CDebug.out(name + "=" + value);

      if (value instanceof AttributeSet) {
        printAttributeSet((AttributeSet) value, level);
      }
    }
  }
  
  public static AttributedString parseIMML(String text, List<char[]> linelist, String title, final Point ptForStWin){
  	char[] txt = text.toCharArray();
  	// Wraps the single array so parseIMML can hand back a replacement, and starts with an empty
  	// block map.
  	return parseIMML(new char[][]{txt}, 0, txt.length, linelist, new HashMap<String, Object>(4), title, ptForStWin);
  }

  /**
   * Counts consecutive spaces from start, stopping at end or the text's length; a negative or
   * too-large end means the text's length.
   */
  private static int spacesAfter(String text, int start, int end){
  	int spacesCount = 0;
  	end = (end < 0 || end > text.length()) ? text.length() : end;
  	while ( (start>=0) && (start<end) && (text.charAt(start) == ' ') ) {
  		spacesCount++;
  		start++;
  	}
  	return spacesCount;
  }
  
  // Skips backslash-delimited tags (and, if ignoreSpaces, blanks); ptx.x gets the skipped spaces.
  private static int firstRealCharIndex(StringBuilder text, int start, boolean ignoreSpaces, Point ptx){
  	if ( ptx != null ) {
  		ptx.x = 0;
  		ptx.y = 0;
  	}
  	int spaceCount = 0;
  	int k = start;
  	while ( k < text.length() ) {
  		// A tag is skipped by jumping to its closing backslash, which the k++ below steps over; an
  		// unpaired backslash is just stepped over.
  		if ( text.charAt(k) == '\\' ) {
  			int t = text.indexOf("\\", k + 1);
  			k = (t > k) ? t : k; 
  		}
  		else if ( (" \r\n".indexOf(text.charAt(k)) < 0) || !ignoreSpaces ) {
  			break;
  		}
  		else if ( text.charAt(k) == ' ' ){
  			spaceCount++;
  		}
  		k++;
  	}
  	if ( ptx != null) {
  		ptx.x = spaceCount;
  	}
  	return k;
  }
  
  private static int spacesAfter(StringBuilder text, int start, int end){
  	int spacesCount = 0;
  	end = (end < 0 || end > text.length()) ? text.length() : end;
  	while ( (start>=0) && (start<end) && (text.charAt(start) == ' ') ) {
  		spacesCount++;
  		start++;
  	}
  	return spacesCount;
  }
  
  /**
   * Counts spaces backwards from start down to stopIndex; an out-of-range stopIndex means 0.
   */
  private static int spacesBefore(StringBuilder text, int start, int stopIndex){
  	int spacesCount = 0;
  	stopIndex = (stopIndex < 0 || stopIndex > text.length()) ? 0 : stopIndex;
  	stopIndex = Math.max(0, stopIndex);
  	while ( (start>=stopIndex) && (text.charAt(start) == ' ') ) {
  		spacesCount++;
  		start--;
  	}
  	return spacesCount;
  }
  
  /**
   * Counts how many times cch repeats from start, e.g. three newlines in a row give 3.
   */
  private static int charsAfter(StringBuilder text, char cch, int start, int end){
  	end = (end < 0 || end > text.length()) ? text.length() : end;
  	int k = start;
  	while ( (k<end) && (text.charAt(k) == cch) ) {
  		k++;
  	}
  	return k-start;
  }
  
  // Text width with backslash-delimited tags left out; pRet gets (char count, width).
  private static int getRealCharsWidth(String buffer, Font font, Point pRet){

  	if ( pRet != null ){
  		pRet.x = 0;
  		pRet.y = 0;
  	}
  	if ( buffer == null || buffer.isEmpty() || font == null ) {
  		return 0;
  	}
  	int width = 0;
  	int count = 0;
  	int k =  buffer.indexOf('\\');
  	// With no pair of backslashes the whole string, a lone backslash included, is measured as it
  	// is.
  	if ( k < 0 || buffer.indexOf('\\', k + 1 ) < 0 ){
  		count = buffer.length();
  		width = GraphicsUtilities.getTextWidth(buffer, font);
  	}
  	else {
    	String initStr = ( k > 0 ) ? buffer.substring(0, k) : "";
    	realCharsBuf.setLength(0);
    	realCharsBuf.append(initStr);
    	// Copies characters while skipping each tag from backslash to closing backslash; once no
    	// further pair exists the rest after the last backslash is copied whole. "a\1\bc\0\d" is
    	// measured as "abcd".
    	while ( k < buffer.length() ){
    		if( buffer.charAt(k) == '\\' ) {
    			int t = buffer.indexOf("\\", k + 1);
    			k = (t >= 0) ? t : k;
    			if ( t < 0 || buffer.indexOf("\\", k+1) < 0 ) {
    				if ( k + 1 < buffer.length() ){
    					realCharsBuf.append(buffer.substring(k+1));
    				}
    				k = buffer.length();
    			}
    		}
      	else {
      		realCharsBuf.append(buffer.charAt(k));
      	}
      	k++;
    	}
    	count = realCharsBuf.length();
    	width = GraphicsUtilities.getTextWidth(realCharsBuf.toString(), font);
    	realCharsBuf.setLength(0);
  	}
  	// pRet is filled only for a positive width, so a string of tags alone leaves it at (0, 0).
  	if ( width > 0 ) {
  		if ( pRet != null ){
  			pRet.x = count;
  			pRet.y = width;
  		}
  	}
  	return width;
  }
  
  private static int getRealCharsWidth(String buffer, Font font) {
  	return getRealCharsWidth(buffer, font, null);
  }
  
  // Rounds the wanted size up to a multiple of 24 and reallocates when it does not fit.
  private static int[] ensureBufSize(int[] currentInts, int desizedSize){
  	// 10 becomes 24 and 30 becomes 48; when the array is not larger than that, a new zero-filled
  	// one 24 longer is made and old contents are not copied.
  	if ( desizedSize < 24 ) {
  		desizedSize = 24;
  	}
  	else if ( desizedSize % 24 != 0 ) {
  		desizedSize = (1 + desizedSize/24)*24;
  	}
  	if ( (currentInts ==null) || (currentInts.length==0) ){
  		currentInts = new int[desizedSize];
  	}
  	else if ( desizedSize >= currentInts.length ) {
  		currentInts = new int[desizedSize+24];
  	}
  	return currentInts;
  }

  /**
   * get longInts array.
   * <p>
   * if immlText == null, return longIntsArray, creating it if needed.
   */
  private static int[] getLongInts(StringBuilder immlText, int textLen) {
    // Every caller shares this single array, so its contents are valid only until the next caller
    // overwrites them.
    if (immlText == null) {
      if (longIntsArray == null) {
        longIntsArray = new int[64];
      }
      return longIntsArray;
    }
    if (textLen <= 0 || textLen > immlText.length()) {
      textLen = immlText.length();
    }

    // The array is reused when the rows estimated from the shortest average row length fit three
    // quarters of its capacity, or, below double capacity, when a previous text had a similar
    // length or row count, or both were larger.
    if (MIN_AVG_LINE_LEN > 0 && longIntsArray != null) {
      int estimatedRows = textLen / MIN_AVG_LINE_LEN;
      // Limit to MAX_ROWS_3OF4;
      if (estimatedRows <= MAX_ROWS_3OF4) {
        return longIntsArray;
      }
      else if (knownRowInfos.size() > 0 && estimatedRows <= MAX_ROWS_FIXING * 2) {
        int halfDiff = Math.max(5, 1 + (MAX_ROWS_FIXING - estimatedRows) / 2);
        int maxLen = 0;
        int maxRows = 0;
        for (int k = 0; k < knownRowInfos.size(); k++) {
          Point ptx = knownRowInfos.get(k);
          if (Math.abs(textLen - ptx.x) < MIN_AVG_LINE_LEN 
              || Math.abs(ptx.y - estimatedRows) <= halfDiff ) {
            // Reuse it.
            return longIntsArray;
          }
          else {
            if (maxLen < ptx.x) {
              maxLen = ptx.x;
            }
            if (maxRows < ptx.y) {
              maxRows = ptx.y;
            }
          }
        }
        if (maxLen - textLen >= MIN_AVG_LINE_LEN && maxRows - estimatedRows >= 1) {
          // Reuse it;
          return longIntsArray;
        }
      }
    }

    // Count the rows, and the rows holding a ':' followed by '\0\'.
    int lastIndex = 0;
    // Counts rows, and rows in which a ':' before the newline is followed by "\0\" before it; a
    // blank line after a newline is skipped, not counted.
    int index = immlText.indexOf("\n");
    int qualifiedRows = 1;
    int totalRows = 1;
    while (index >= 0 && index < textLen) {
      int t = immlText.indexOf(":", lastIndex);
      if (t >= 0 && t < index) {
        int j = immlText.indexOf("\\0\\", t);
        if (j >= 0 && j < index) {
          qualifiedRows++;
        }
      }
      if (index + 1 < immlText.length() && immlText.charAt(index + 1) == '\n') {
        // An empty row, skip it.
        index++;
      }
      totalRows++;
      lastIndex = index;
      if (index < textLen) {
        index = immlText.indexOf("\n", index + 1);
      }
    }

    int averLenPerRow = textLen / totalRows;
    // Keeps the smallest average row length seen, at least 16 characters.
    if (averLenPerRow > 0 && (MIN_AVG_LINE_LEN == 0 || MIN_AVG_LINE_LEN > averLenPerRow)) {
      MIN_AVG_LINE_LEN = Math.max(averLenPerRow, 16);
    }
    if (qualifiedRows > MAX_ROWS_FIXING) {
      // Six ints per qualified row, at least 256, rounded up past a multiple of 24: 256 becomes
      // 264, giving 44 rows and 33 for three quarters.
      int size = Math.max(256, qualifiedRows * 6);
      size = (1 + size / 24) * 24;
      if (longIntsArray == null || size > longIntsArray.length) {
        longIntsArray = new int[size];
        MAX_ROWS_FIXING = longIntsArray.length / 6;
        MAX_ROWS_3OF4 = 3 * MAX_ROWS_FIXING / 4;
      }
    }
    // Records this text's length and row count for later reuse decisions.
    Point ptx = new Point();
    ptx.x = textLen;
    ptx.y = totalRows;
    knownRowInfos.add(ptx);
    return longIntsArray;
  }

  /**
   * Return the first aligning position in localLine, found after a ':'
   * that is followed by a right pattern or by spaces.
   * <p> Return -1 if no aligning position is found.
   */
  static int getFirstAlignPos(String localLine) {
    if (localLine != null && localLine.length() > 0) {
      int i = localLine.indexOf(':');
      // The ':' can not be at localLine[0].
      if (i > 0) {
        // A left pattern must occur after position 0, otherwise the line is not aligned.
        int savedT = StringUtils.minPosOfSubStrs(localLine, 0, leftPattens, null);
        if (savedT > 0) {
          int t = StringUtils.minPosOfSubStrs(localLine, i, rightPattens, posPtx);
          // Quick case: the first right pattern after the colon sits right after a ':' and is one
          // of the first four patterns. "\4\Name:\0\ value" returns 11, the index just after
          // "\0\".
          if (t > 0 && localLine.charAt(t - 1) == ':' 
                && posPtx.y <= 3) {
            return t + rightPattens[posPtx.y].length();
          }
          // Otherwise each later colon is tried: a right pattern after optional spaces, or at
          // least one space reaching past the left pattern, marks the value start.
          while (i > 0 && i + 3 < localLine.length()) {
            char cAfter = localLine.charAt(i + 1);
            if (cAfter == ' ' || cAfter == '\\') {
              int spaceCunt = 0;
              t = i + 1;
              while (t < localLine.length() && localLine.charAt(t) == ' ') {
                spaceCunt++;
                t++;
              }
              if (t + 3 <= localLine.length() && localLine.charAt(t) == '\\') {
                int y = StringUtils.startsWithOneOf(localLine, t, rightPattens, true);
                if (y >= 0) {
                  return t + rightPattens[y].length();
                }
              }
              else if (spaceCunt > 0 && t > savedT) {
                // No patterns but at least one space after ':'.
                return t;
              }
            }
            i = localLine.indexOf(':', i + 2);
          }
        }
      }
    }
    return -1;
  }

  private static int scanZeroSlashLine(StringBuilder immlText, int kStart,
      Font font, int[] rets, List<String> extraLineColnRows, int rowIndex, StringBuilder lineBuffer) {
    // Resets rets, records the line's start and end, copies the line into lineBuffer, and rejects
    // lines holding a saved-table placeholder or having no align position. It then finds a left
    // pattern and a right pattern after it on this line and hands the pair to
    // scanLineForPattenPair, which normalizes the colon and fills the row record. Returns the
    // right pattern's index within the line, or -1.
    int lineStart = 1 + immlText.lastIndexOf("\n", kStart);
    int lineEnd = StringUtils.positiveMin(immlText.indexOf("\n", kStart + 1), immlText.length());
    initInts(rets, -1);
    if (rets != null && rets.length > 7) {
      rets[7] = lineEnd;
    }
    if (rets != null && rets.length > ZS_CURLINE_START) {
      rets[ZS_CURLINE_START] = lineStart;
    }
    String localLine = immlText.substring(lineStart,  lineEnd);
    if (lineBuffer != null) {
      lineBuffer.setLength(0);
      lineBuffer.append(localLine);
    }
    int tbStart = immlText.indexOf("[$TABLE$", kStart);
    if (tbStart >= 0 && tbStart < lineEnd) {
      // Table rows are not aligned here.
      return -1;
    }

    if (getFirstAlignPos(localLine) < 0) {
      return -1;
    }

    // The search runs over the whole text, so a match beyond lineEnd belongs to a later line and
    // is rejected below.
    int k = StringUtils.minPosOfSubStrs(immlText, lineStart, leftPattens1, scanPtx);
    String frontPattern = "";
    String rightPattern = "";
    if (k < 0 || k >= lineEnd) {
      // Fall back to a "\1\" followed by ": " before a "\0\".
      int t = localLine.indexOf("\\1\\");
      // Fallback pair "\1\" and ": ": the line needs a ":\0\" after "\1\", or a "\0\" with ": "
      // before it; either case sets left pattern index 2.
      if (t >= 0) {
        int j = localLine.indexOf(":\\0\\", t + 1);
        int s = 0;
        if (j < 0) {
          j = localLine.indexOf("\\0\\", t + 1);
          if (j >= 0) {
            s = localLine.indexOf(": ", t + 1);
          }
        }
        if (s >= 0 && s < j) {
          frontPattern = "\\1\\";
          rightPattern = ": ";
          scanPtx.y = 2;
        }
      }
      
      if (frontPattern.isEmpty()) {
        return -1;
      }
    }

    if (frontPattern.isEmpty()) {
      frontPattern = leftPattens1[scanPtx.y];
    }
    // Stored as an index into leftPattens, which handleExtraRows uses to find where to insert
    // padding.
    if (rets != null && rets.length > ZS_LEFT_PATTERN_INDEX) {
      rets[ZS_LEFT_PATTERN_INDEX] = scanPtx.y;
    }
    if (rightPattern.isEmpty()) {
      k = StringUtils.minPosOfSubStrs(immlText, k + frontPattern.length(), rightPattens1, scanPtx);
      if (k < 0 || k >= lineEnd) {
        return -1;
      }
      // The pattern found in rightPattens1 is mapped to its index in rightPattens.
      rightPattern = rightPattens1[scanPtx.y];
      scanPtx.y = StringUtils.findStringInArray(rightPattens, rightPattern, true);
    }
    else {
      scanPtx.y = StringUtils.findStringInArray(rightPattens, rightPattern, true);
    }
    if (rets != null && rets.length > ZS_RITE_PATTERN_INDEX) {
      rets[ZS_RITE_PATTERN_INDEX] = scanPtx.y;
    }

    return scanLineForPattenPair(immlText, lineStart, lineEnd, frontPattern,
        rightPattern, font, rets, extraLineColnRows, rowIndex);
  }

  /**
   * Finds the pattern pair in the line, normalizes the ':' before the right
   * pattern, and records the column position in rets.
   */
  private static int scanLineForPattenPair(StringBuilder immlText, int lineStart, int lineEnd, String fronPattern, 
      String ritePattern, Font font, int[] rets, List<String> extraLineColnRows, int rowIndex) {
    
    // Makes the line read "text:pattern" so every row has a colon just before its right pattern,
    // then fills the row record in rets and, if the line holds a second column, saves it for
    // handleExtraRows. Edits go straight into immlText, so later positions shift.
    int ptIndex = immlText.indexOf(fronPattern, lineStart);
    if (ptIndex < 0 || ptIndex >= lineEnd) {
      return -1;
    }
    String COMMA_RITEPATTERN = !ritePattern.startsWith(":") ? ":" + ritePattern : ritePattern;
    String RITEPATTERN_COMMA = ritePattern + ":";
    
    // Backs over spaces before the left pattern so the column start recorded is just after the
    // last non-space, or the line start when nothing precedes the pattern.
    int ptStart = ptIndex - 1;
    while (ptStart >= lineStart && immlText.charAt(ptStart) == ' ') {
      ptStart--;
    }
    lineStart = ptStart + 1;
    int insertIndex = lineStart;
    String line = lineStart <= 0 && lineEnd >= immlText.length() 
        ? immlText.toString() : immlText.substring(lineStart, lineEnd);
    // Always 0, so searches run from the start of this line.
    int ptEnd = insertIndex -lineStart;
    int index1 = line.indexOf(COMMA_RITEPATTERN, ptEnd);
    int index2 = line.indexOf(RITEPATTERN_COMMA, ptEnd);
    // Moves a trailing colon in front: with pattern "\0\", "Name\0\: x" becomes "Name:\0\ x".
    if (index2 >= 0 && index1 < 0) {
      // Move the ':' that follows the right pattern in front of it.
      immlText.replace(lineStart + index2, lineStart + index2 + RITEPATTERN_COMMA.length(), 
          COMMA_RITEPATTERN);
      line = immlText.substring(lineStart, lineEnd);
      index1 = index2;
    }
    int retIndex = StringUtils.positiveMin(index1, index2);
    // No colon next to the pattern: a colon after it, past spaces, is moved in front ("Name\0\  :
    // x" -> "Name:\0\ x"); otherwise spaces before the pattern are removed and a colon is inserted
    // when text precedes it ("Name  \0\x" -> "Name:\0\x").
    if (retIndex < 0) {
      retIndex = line.indexOf(ritePattern, ptEnd);
      if (retIndex < 0) {
        return -1;
      }
      
      boolean textChanged = false;
      int t = retIndex - 1; 
      while (t >= ptEnd && line.charAt(t) == ' ') {
        t--;
      }
      if (line.charAt(t) != ':') {
        // Use a ':' found after the right pattern, or insert one before it.
        int j = retIndex + ritePattern.length();
        while (j < line.length() && line.charAt(j) == ' ') {
          j++;
        }
        if (j < line.length() && line.charAt(j) == ':') {
          immlText.replace(lineStart + retIndex, lineStart + j + 1, COMMA_RITEPATTERN);
          textChanged = true;
        }
        else {
          t++;
          immlText.delete(lineStart + t, lineStart + retIndex);
          if (t > ptEnd) {
            immlText.insert(lineStart + t, ":");
          }
          textChanged = true;
        }
      }
      else if (line.charAt(t) == ':' && retIndex > t + 1) {
        t++;
        immlText.delete(lineStart + t, lineStart + retIndex);
        textChanged = true;
      }
      // After an edit the line end and line text are recomputed from the modified builder.
      if (textChanged && t >= 0) {
        lineEnd = StringUtils.positiveMin(immlText.indexOf("\n", lineStart + t), immlText.length());
        line = immlText.substring(lineStart, lineEnd);
      }
    }
    retIndex = line.indexOf(ritePattern, ptEnd);
    if (retIndex >= 0 && rets != null && rets.length > 7) {
      // The colon is at the pattern for patterns that begin with ':' and just before it otherwise;
      // the smaller non-negative candidate is kept.
      int firstIndex = ritePattern.indexOf(':') < 0 ? retIndex - 1 : retIndex;
      int commaIndex = StringUtils.positiveMin(firstIndex, line.lastIndexOf(':', retIndex + 1));
      int spaceStart = retIndex + ritePattern.length(); 
      String colnText = StringUtils.trimRight(line.substring(0, commaIndex), " ");
      // Records the column start, the absolute colon position, the pixel width of the tag-free
      // text before the colon, the spaces after the pattern and the line end.
      rets[ZS_LEFT_INDEX] = insertIndex;
      rets[ZS_RIGHT_INDEX] = lineStart + commaIndex;
      rets[ZS_REALCHAR_WIDTH] = getRealCharsWidth(colnText, font);
      rets[ZS_SPACES_AFTER] = spacesAfter(line, spaceStart, line.length());
      rets[7] = lineEnd;

      if (extraLineColnRows != null) {
        int k = line.indexOf(fronPattern, spaceStart);
        // The same pattern pair again after the value means a second column, saved as
        // "columnText_##[row]rest".
        if (k >= 0 && line.indexOf(ritePattern, k) > k) {
          // Create an extra row for the additional col.
          String savedLine = colnText + EXTRA_COLN_TAG + rowIndex + "]" + line.substring(k);
          extraLineColnRows.add(savedLine);
        }
      }
    }
    return retIndex;
  }

  /**
   * Fills every slot; callers use -1 to mean an unused slot.
   */
  private static void initInts(int [] scratchInts, int val) {
    for (int k = 0; k < scratchInts.length; k++) {
      scratchInts[k] = val;
    }
  }

  /**
   * Get the smallest non-negative value of indexOf(sub1, offset), indexOf(sub2, offset), and
   * indexOf(sub3, offset) if sub3 != null
   */
  private static int minIndexOf3(StringBuilder immlText, int offset, String sub1, String sub2, String sub3) {
    int index1 = immlText.indexOf(sub1, offset);
    // Equal substrings are searched only once.
    int index2 = sub2.equals(sub1) ? index1 : immlText.indexOf(sub2, offset);
    int index = StringUtils.positiveMin(index1, index2);
    if (sub3 != null && !sub3.equals(sub1) && !sub3.equals(sub2)) {
      int index3 = immlText.indexOf(sub3, offset);
      index = StringUtils.positiveMin(index, index3);
    }
    return index;
  }

  /**
   * Return the position just after the last sub (or else the later of alter1 and alter2)
   * found between lineStart and offset, or -1 if none is found.
   */
  private static int maxBackIndexOf(StringBuilder immlText, int lineStart, int offset, String sub, String alter1, String alter2) {
    int index = immlText.lastIndexOf(sub, offset);
    // A match of sub before lineStart belongs to an earlier line and falls through to the
    // alternatives.
    if (index >= 0 && index >= lineStart) {
      index += sub.length();
    }
    else {
      int index2 = immlText.lastIndexOf(alter1, offset);
      int index3 = immlText.lastIndexOf(alter2, offset);
      if (index2 >= 0 && index2 < lineStart) {
        index2 = -1;
      }
      if (index3  >= 0 && index3 < lineStart) {
        index3 = -1;
      }
      index = Math.max(index2, index3);
      if (index < lineStart) {
        index = -1;
      }
      else {
        // Adds the length of whichever alternative was found later.
        index += index == index2 ? alter1.length() : alter2.length();
      }
    }
    return index;
  }

  /**
   * Return the index of the first COMMA_ZERO_SAPCE1, or of a SPACE_ZERO_SAPCE1
   * preceded by ':' (ignoring spaces), after offset.<br>
   * Return the index of the first '\0\' if neither is found on its line,<br>
   * -1 otherwise.
   */
  private static int firstIndexOfZeroSpace1(StringBuilder immlText, int offset) {
    int sublen = "\\0\\ ".length();
    int k = immlText.indexOf("\\0\\", offset);
    // A "\0\" at position 0 is treated as not found.
    if (k > 0) {
      int lineEnd = immlText.indexOf("\n", k);

      int index1 = immlText.indexOf(COMMA_ZERO_SAPCE1, offset);
      int index2 = immlText.indexOf(SPACE_ZERO_SAPCE1, offset);
      int index = StringUtils.positiveMin(index1, index2);
      // When the first "\0\" is on the last line, no newline follows it and lineEnd is -1, so that
      // "\0\" is returned.
      if (index < 0 || index > lineEnd) {
        return k;
      }
      // A " \0\ " qualifies only when the nearest non-space before it, at or after offset, is a
      // colon; otherwise the scan moves on to later matches.
      while (index > 0) {
        if (index == index1) {
          return index1;
        }
        else if (index == index2) {
          int j = index2 - 1;
          while (j >= offset && immlText.charAt(j) == ' ') {
            j--;
          }
          if (j >= offset && immlText.charAt(j) == ':') {
            return index2;
          }
        }
        index1 = immlText.indexOf(COMMA_ZERO_SAPCE1, index + sublen);
        index2 = immlText.indexOf(SPACE_ZERO_SAPCE1, index + sublen);
        index = StringUtils.positiveMin(index1, index2);
     }
    }
    return -1;
  }

  private static void recordI3GPosition(StringBuilder builder, int lineStart,
      int spaceStart, int kI3P, int lineEnd, int[] rets, int pIndex, Font font) {
    String line = builder.substring(lineStart, kI3P);
    // Record layout: pixel width of the text before the marker, column start, marker position.
    rets[pIndex + 0] = getRealCharsWidth(line, font);
    rets[pIndex + 1] = spaceStart;
    rets[pIndex + 2] = kI3P;
  }

  private static int maxValueOf(int[] scratchInts, int count, int index0, int step, int[] rets) {
    int minV = -1;
    int maxV = -1;
    step = Math.max(1, step);
    // Visits every step-th slot from index0 and stops at the first negative one: values 30 and 45
    // at slots 0 and 3 followed by -1 return 45 and store 30 in rets[0].
    for (int k = index0; k < scratchInts.length && k < count && scratchInts[k] >= 0; k += step) {
      if (minV < 0 || minV > scratchInts[k]) {
        minV = scratchInts[k];
      }
      if (maxV < scratchInts[k]) {
        maxV = scratchInts[k];
      }
    }
    if (rets != null && rets.length >= 1) {
      rets[0] = minV;          // The min value. 
    }
    return maxV;
  }

  private static int getSpaceWidth(Font font) {
    // A null font gives 1, which callers treat as counting characters instead of pixels.
    int spaceWidth = 1;
    if (font != null) {
      if (spaceCharWidthMap.containsKey(font)) {
        spaceWidth = spaceCharWidthMap.get(font);
      }
      else {
        // Average width of ten spaces, rounded.
        float fv = GraphicsUtilities.getTextWidthF("                                                                                                            ".substring(0, 10), 
            font) / 10f;
        // Ten spaces measuring 72.4 px give 7.24, rounded to 7.
        spaceWidth = (int)(fv + 0.5f);
        spaceCharWidthMap.put(font, spaceWidth);
      }
    }
    return spaceWidth;
  }

  /**
   * Return the count of spaces to fill (may be negative when the space width is 1);
   * positive counts are inserted into str.
   */
  private static int fillSpaceCount(StringBuilder str, Font font, int currentLen, 
      int requiredMaxLen, Map<String, Integer> widthsMap) {
    int spaceWidth = getSpaceWidth(font); 
    int added = 0;
    if (spaceWidth <= 1) {
      // With a width of 1, requiredMaxLen is a character count, so the difference to the visible
      // character count is used.
      added = requiredMaxLen - getRealCharsCount(str, 0);
    }
    else if (requiredMaxLen > currentLen) {
      // Round the missing width to whole spaces.
      int smallHalf = (spaceWidth - 1) / 2;
      added = (requiredMaxLen - currentLen + smallHalf) / spaceWidth;
    }
    if (added > 0) {
      int k = str.indexOf("\\4\\");
      // Padding goes right after the first "\4\" so the pattern stays at the row's left edge, or
      // at the start when the row has none.
      int i = k >= 0 ? k + "\\4\\".length() : 0;
      str.insert(i, "                                                                                                            ".substring(0, added));
      if (widthsMap != null && spaceWidth > 1) {
        String text = str.toString();
        int width = getRealCharsWidth(text, font);
        widthsMap.put(text, width);
      }
    }
    return added;
  }

  /**
   * Insert spaces at scratchInts[t + 2] so that the width recorded at scratchInts[t]
   * reaches maxPostion.
   */
  private static void fillSpacesInI3GRow(StringBuilder immlText, Font font,
      int maxPostion, int[] scratchInts, int t
      ) {
    if (scratchInts[t + 0] < maxPostion) {
      int added = (maxPostion - scratchInts[t + 0]);
      int spaceWidth = getSpaceWidth(font);
      if (spaceWidth > 1) {
        // Width 7 gives smallHalf 2, so 10 px missing adds (10+2)/7 = 1 space.
        int smallHalf = spaceWidth / 2 - 1;
        added = (added + smallHalf) / spaceWidth;
      }
      String spaces = "                                                                                                            ".substring(0, added);
      immlText.insert(scratchInts[t + 2], spaces);
    }
  }

  /**
   * Align the "\I3G\(" markers of consecutive lines by inserting spaces before them.
   */
  private static void CheckI3GAlignments(StringBuilder immlText, int[] scratchInts, final Font font) {
    // scratchInts[] holds a record per row:
    // 1. the width of the text before "\I3G\(",
    // 2. the column start,
    // 3. the position of "\I3G\(".
    int kStart = immlText.indexOf("\\I3G\\(");
    // Handles one group of consecutive lines containing "\I3G\(" at a time; a line counts only if
    // it also has a column start after ":\0\", "\P0\" or "\0P\".
    if (kStart >= 0) {
      final int VALS_PER_ROW = 3; // The record size.
      int ptIndex = 0;
      int lineEnd = 0;

      initInts(scratchInts, -1);
      while (kStart >= 0 && lineEnd < immlText.length() && ptIndex + VALS_PER_ROW < scratchInts.length) {
        lineEnd = StringUtils
            .positiveMin(immlText.indexOf("\n", kStart), immlText.length());
        int lineStart = 1 + immlText.lastIndexOf("\n", kStart);
        int colStart = maxBackIndexOf(immlText, lineStart, kStart, ":\\0\\", "\\P0\\", "\\0P\\");
        if (colStart > lineStart && colStart < lineEnd) {
          recordI3GPosition(immlText, lineStart, colStart, kStart, lineEnd,
              scratchInts, ptIndex, font);
          ptIndex += VALS_PER_ROW;

          // Collect the following lines that also hold "\I3G\(".
          boolean stopSearch = false;
          while (lineEnd > 0 && !stopSearch) {
            stopSearch = true;
            lineStart = lineEnd + 1;
            lineEnd = StringUtils.positiveMin(immlText.indexOf("\n", lineStart),
                immlText.length());
            int j = immlText.indexOf("\\I3G\\(", lineStart);
            if (j >= 0 && j < lineEnd) {
              colStart = maxBackIndexOf(immlText, lineStart, j, ":\\0\\", "\\P0\\", "\\0P\\");
              if (colStart > lineStart && colStart < lineEnd) {
                recordI3GPosition(immlText, lineStart, colStart, j, lineEnd,
                    scratchInts, ptIndex, font);
                ptIndex += VALS_PER_ROW;
                stopSearch = false;
              }
            }
          }
        }

        // Only groups of at least two rows are padded, all to the widest width before the marker.
        if (ptIndex > VALS_PER_ROW) {
          int maxPostion = maxValueOf(scratchInts, ptIndex, 0, VALS_PER_ROW, null);
          int rows = ptIndex / VALS_PER_ROW;
          // fill spaces in each row from bottom to top.
          for (int i = rows - 1; i >= 0; i--) {
            fillSpacesInI3GRow(immlText, font, maxPostion, scratchInts, i * VALS_PER_ROW);
          }
        }
        ptIndex = 0;
        initInts(scratchInts, -1);
        // The next group is searched from the end of this one; the scratch record is cleared
        // first.
        kStart = immlText.indexOf("\\I3G\\(", lineEnd);
      }
    }
  }
                                                                                                       
  /**
   * Return currentMax raised by the offset (up to tryCount) that leaves the fewest
   * values whose difference to it is not close to a multiple of the space width.
   */
  private static int unifyColnWidths(int[] valuesArray, int count, int start0, int step, int currentMax, Font font) {

    int intSpaceW = getSpaceWidth(font);
    // A width of 1 means character mode, where any target works.
    if (intSpaceW <= 1) { 
      return currentMax;
    }
    // Tries raising the target by 0 up to min(2 * space width, font size) pixels.
    int tryCount = Math.min(2 * intSpaceW, font.getSize());
    int intSpaceW_1 = intSpaceW - 1;
    int GOAPWordsCount = count / step;
    int sAtMin = 0;
    for (int s = 0; s <= tryCount && GOAPWordsCount != 0; s++) {
      int tryMax = currentMax + s;
      int stopCount = GOAPWordsCount + 2;
      int notDivided = 0;
      for (int k = start0; k < count; k += step) {
        if (notDivided >= stopCount) {
          break;
        }
        // A remainder of 0, 1 or width - 1 counts as close enough to whole spaces; with width 7 a
        // gap of 14 is fine and a gap of 10 (remainder 3) is not.
        int diff = tryMax - valuesArray[k];
        int remain = diff % intSpaceW;
        if (remain > 1 && remain < intSpaceW_1) {
          notDivided++;
        }
      }
      // A target with no misfits ends the search; otherwise the first offset with the fewest
      // misfits is kept.
      if (notDivided == 0) {
        GOAPWordsCount = 0;
        sAtMin = s;
      }
      else if (GOAPWordsCount > notDivided) {
        GOAPWordsCount = notDivided;
        sAtMin = s;
      }
    }
    currentMax += sAtMin;
    return currentMax;
  }

	static int recordLongLine(List<String> lineLines, String line) {
		int longestLen = 0;
		// Null, empty and duplicate lines are ignored and return 0; the first line is always
		// stored.
		if (lineLines != null && line != null && line.length() > 0 && lineLines.indexOf(line) < 0) {
			if (lineLines.size() == 0) {
				lineLines.add(line);
			} else {
				// The reference length is the average of the two longest entries.
				longestLen = lineLines.get(lineLines.size() - 1).length();
				if (lineLines.size() > 1) {
					longestLen = (longestLen + lineLines.get(lineLines.size() - 2).length()) / 2;
				}				
				int cutOffLen = Math.max(16, longestLen / 4);
				// A line at least that long in a list above six entries is appended after short
				// lines below the new cut-off are dropped from the front while six or more remain.
				if (line.length() >= longestLen && lineLines.size() > 6) {
// a long line: drop the short lines at the front, then append it
					cutOffLen = Math.max(16, (line.length() + longestLen * 2) / 6);
					while (lineLines.size() >= 6 && lineLines.get(0).length() < cutOffLen) {
						lineLines.remove(0);
					}
					lineLines.add(line);
				} else if (line.length() >= cutOffLen) {
// keep the list sorted by line length
					boolean added = false;
					for (int k = 0; k < lineLines.size() && !added; k++) {
						String listedLine = lineLines.get(k);
						if (listedLine.length() >= line.length()) {
							lineLines.add(k, line);
							added = true;
						}
					}
					if (!added) {
						lineLines.add(line);
					} 
				}
			}
			longestLen = lineLines.get(lineLines.size() - 1).length();
		}
		return longestLen;
	}
	
	/**
	 * Moves one statistics table out of the text so alignment ignores it: the text is saved in
	 * extraLineColnRows behind a "[$TABLE$n]\n" tag and that tag replaces it. Acts only when
	 * TBStart is exactly at a "\#stats_hdr=" tag or the special header. Returns the end found,
	 * measured before the replacement, or -1.
	 */
	private static int skipTableLines(StringBuilder immlText, int TBStart, List<String> extraLineColnRows, List<String> longLines) {
		int lineEnd = immlText.indexOf("\n", TBStart);
		lineEnd = StringUtils.positiveMin(lineEnd, immlText.length());
		
		int HDr_line_pos = immlText.indexOf("\\#stats_hdr=");
		int Special_line_pos = immlText.indexOf(SPECIAL_TABLE);
		
		int tbEnd = -1;
		
		if (HDr_line_pos < lineEnd && Special_line_pos < lineEnd && (HDr_line_pos == TBStart || Special_line_pos == TBStart)) {
			String tableTag = SAVED_TABLE_TAG + extraLineColnRows.size() + "]\n";
			if (TBStart == HDr_line_pos) {
				tbEnd = immlText.indexOf("\\#stats_end:", TBStart);
				if (tbEnd >= TBStart) {
					tbEnd +="\\#stats_end:".length();
					// A header table runs through "\#stats_end:"; each of its lines after the
					// header tag is recorded, prefixed "[T]", as a long line so it sets width but
					// is never broken.
					String table = tableTag + immlText.substring(TBStart, tbEnd);
					extraLineColnRows.add(table);
					
					int lastPos = table.indexOf("\\#stats_hdr=") + "\\#stats_hdr=".length();
					lastPos = table.indexOf("\\", lastPos) + 1;	// skip the end
					int k = table.indexOf('\n', lastPos);
					while (k > lastPos) {
						recordLongLine(longLines, "[T]" + table.substring(lastPos, k).trim());
						lastPos = k + 1;
						k = table.indexOf('\n', lastPos);
					}
					if (lastPos > 0 && lastPos < table.length()) {
						recordLongLine(longLines, "[T]" + table.substring(lastPos).trim());
					}
				}
			} else if (TBStart == Special_line_pos) {
				// A special-header table ends at a blank line or a "\5\" tag, and starts at the
				// leading spaces of its header.
				tbEnd = StringUtils.minPosOfSubStrs2(immlText, TBStart, "\n\n", "\\5\\", null);
				if (tbEnd > TBStart) {
					int lineStart = TBStart - 1;
					while (lineStart >= 0 && immlText.charAt(lineStart) == ' ') {
						lineStart--;
					}
					lineStart++;
					String tableText = immlText.substring(lineStart, tbEnd);
					extraLineColnRows.add(tableTag + tableText);
					TBStart = lineStart;
				}
			}
			
			// Line breaks after the table are swallowed so the placeholder's own newline replaces
			// them.
			while (tbEnd >= 0 && tbEnd < immlText.length() && immlText.charAt(tbEnd) == '\n') {
				tbEnd++;
			}
			if (tbEnd > 0) {
				immlText.replace(TBStart, tbEnd, tableTag);
			}
		}
		
		return tbEnd;
	}
	
	private static int fixLeftSideAlignsAll(StringBuilder immlText, Font font, boolean withProbes) {

		// Aligns the "label:\0\ value" rows of a status text so values start at the same pixel
		// column, moving tables aside, then fixes acknowledgements, I3G markers, long lines, extra
		// columns, section breaks and the reason text. Returns the widest line in pixels, at least
		// 48 once any aligned rows were processed.
		int k;
		int maxLineWidth = 0;
		int firstEnd = 0;

		// When the text opens with a "\-\\#sttl:" heading, its first line is not aligned.
		if (immlText.indexOf("\\-\\\\#sttl:") == 0) {
			firstEnd = immlText.indexOf("\n", 0);
		}

		k = firstIndexOfZeroSpace1(immlText, firstEnd);
		if (k < 0) {
			CDebug.info("IMDocument 4", "fixLeftSideAlignsAll() exit 1");
			return maxLineWidth;
		}
		
		if (font == null) {
			font = getCurrentMainFont();
		}
		
		initInts(tempRets, -1);
		extraColnRows.clear();
		longestLines.clear();
		
		int TBStart0 = StringUtils.minPosOfSubStrs2(immlText, k, "\\#stats_hdr=", SPECIAL_TABLE, null);
		int TBStart = TBStart0;
		while (TBStart > 0) {
			TBStart0 = skipTableLines(immlText, TBStart, extraColnRows, longestLines);
			if (TBStart0 >= 0) {
				TBStart = StringUtils.minPosOfSubStrs2(immlText, TBStart0, "\\#stats_hdr=", SPECIAL_TABLE, null);
			} else {
				TBStart = -1;
			}
		}

		int rowIndex = 0;
		k = scanZeroSlashLine(immlText, k, font, tempRets, extraColnRows, rowIndex, tempBuilder);
		if (k < 0) {
			CDebug.info("IMDocument 5", "fixLeftSideAlignsAll() exit 2");
			return maxLineWidth;
		}

		// Alignment stops at the first "Last updated" marker or comment, else at the reason text,
		// else at the end.
		int cutOff = StringUtils.minPosOfSubStrs2(immlText, k, "\\I3G\\Last updated", lastUpdate_localized, null);
		
		int icomment = CommentStr.indexOfComment(immlText, k, null, null);
		
		cutOff = StringUtils.positiveMin(cutOff, icomment);
		
		if (cutOff < 0) {
			cutOff = StringUtils.minPosOfSubStrs2(immlText, k, "\\Reason:", REASON_localized, null);
			cutOff = StringUtils.positiveMin(cutOff, immlText.length());
		}
		// Distance from the end, so cutOff can be recomputed as edits change the text's length.
		int cutOff_diff = immlText.length() - cutOff;
		
		// find out the left starts and the maximum widths
		
		int ptIndex = 0;
		int maxSpace = 0;
		int minSpacesAfter = -1;
		int longestLineLen = -1;
		int[] scratchInts = getLongInts(immlText, cutOff);
		StringBuilder lineBuilder = grabLocalBuffer();
		int lastIndexZero;
		
		initInts(scratchInts, -1);
		// Floor for the returned width once rows exist.
		maxLineWidth = 48;		// minimum width
		// Each aligned row's record is copied into scratchInts six ints at a time; unaligned lines
		// are only offered as long lines and skipped.
		while (k >= 1 && k < cutOff && ptIndex + VCOUNT_PER_ROW < scratchInts.length) {
			scratchInts[ptIndex + ZS_LEFT_INDEX] = tempRets[ZS_LEFT_INDEX];
			scratchInts[ptIndex + ZS_RIGHT_INDEX] = tempRets[ZS_RIGHT_INDEX];
			scratchInts[ptIndex + ZS_REALCHAR_WIDTH] = tempRets[ZS_REALCHAR_WIDTH];
			scratchInts[ptIndex + ZS_SPACES_AFTER] = tempRets[ZS_SPACES_AFTER];
			scratchInts[ptIndex + ZS_LEFT_PATTERN_INDEX] = tempRets[ZS_LEFT_PATTERN_INDEX];
			scratchInts[ptIndex + ZS_RITE_PATTERN_INDEX] = tempRets[ZS_RITE_PATTERN_INDEX];
			
			ptIndex += VCOUNT_PER_ROW;
			
			if (maxSpace < tempRets[ZS_REALCHAR_WIDTH]) {
				maxSpace = tempRets[ZS_REALCHAR_WIDTH];
			}
			
			if (tempRets[ZS_SPACES_AFTER] > 0 && (minSpacesAfter < 0 || minSpacesAfter > tempRets[ZS_SPACES_AFTER])) {
				minSpacesAfter = tempRets[ZS_SPACES_AFTER];
			}
			
			if (cutOff + cutOff_diff > immlText.length()) {				// the text length has changed
				cutOff = immlText.length() - cutOff_diff;
			}
			
			int nextStart = tempRets[7] + 1;
			
			// Only lines longer than a quarter of the longest so far are recorded.
			if (nextStart - tempRets[ZS_CURLINE_START] > longestLineLen / 4) {			// do not record short lines
				longestLineLen = nextStart - tempRets[ZS_CURLINE_START];
				String longestLine = immlText.substring(tempRets[ZS_CURLINE_START], nextStart);
				longestLineLen = recordLongLine(longestLines, longestLine);
			}
			
			rowIndex ++;
			k = Math.max(tempRets[ZS_LEFT_INDEX], nextStart);
			if (k < 0 || k >= cutOff) {
				break;
			}
			
			k = scanZeroSlashLine(immlText, k, font, tempRets, extraColnRows, rowIndex, lineBuilder);
			while (k < 0 && tempRets[7] > 0 && nextStart < cutOff) {
				if (lineBuilder.length() >= longestLineLen / 4) {
					longestLineLen = recordLongLine(longestLines, lineBuilder.toString());
				}
				
				nextStart = tempRets[7] + 1;
				rowIndex ++;
				k = scanZeroSlashLine(immlText, nextStart, font, tempRets, extraColnRows, rowIndex, lineBuilder);
				if (k >= 0 && cutOff + cutOff_diff > immlText.length()) {			// the text length has changed
					cutOff = immlText.length() - cutOff_diff;
				}
			}
		}

		// Needs at least two rows: the block from the first row's line to the last row's line is
		// edited in tempBuilder, with positions converted relative to localStart.
		if (ptIndex > VCOUNT_PER_ROW) {
			int spaceWidth = getSpaceWidth(font);

			lastIndexZero = ptIndex - VCOUNT_PER_ROW;
			int localStart = 1 + immlText.lastIndexOf("\n", scratchInts[0]);
			int localEnd = StringUtils.positiveMin(immlText.indexOf("\n", scratchInts[lastIndexZero + ZS_RIGHT_INDEX]), immlText.length());

			if (spaceWidth > 1 && filledWidthsMap == null) {
				filledWidthsMap = new HashMap<String, Integer>();
			}
			if (filledWidthsMap != null) {
				filledWidthsMap.clear();
			}

			tempBuilder.setLength(0);
			if (localEnd < immlText.length()) {
				tempBuilder.append(immlText.substring(localStart, localEnd));
			} else {
				tempBuilder.append(immlText.substring(localStart));
			}

			// The target width may be raised a few pixels so most rows need whole spaces.
			maxSpace = unifyColnWidths(scratchInts, ptIndex, ZS_REALCHAR_WIDTH, VCOUNT_PER_ROW, maxSpace, font);

			// Rows are processed last to first so edits in later rows leave earlier positions
			// valid.
			for (ptIndex = lastIndexZero; ptIndex >= 0; ptIndex -= VCOUNT_PER_ROW) {
				int left = scratchInts[ptIndex + ZS_LEFT_INDEX] - localStart;
				int right = scratchInts[ptIndex + ZS_RIGHT_INDEX] - localStart;
				
				int realWidth = scratchInts[ptIndex + ZS_REALCHAR_WIDTH];
				// A row is padded when the larger of its column span and the target width exceeds
				// its measured width.
				boolean spanChanged = Math.max(right - left, maxSpace) > realWidth;

				int spacesAfter = scratchInts[ptIndex + ZS_SPACES_AFTER];
				if (spanChanged || spacesAfter == 0 && minSpacesAfter > 0 || spacesAfter > minSpacesAfter) {
					
					final int rihtIndex = scratchInts[ptIndex + ZS_RITE_PATTERN_INDEX];
					String rihtPattern = ":" + rightPattens[rihtIndex];

					String subtext = left < right ? tempBuilder.substring(left, right) : "";
					if (spanChanged) {
						lineBuilder.setLength(0);
						if (!subtext.isEmpty()) {
							lineBuilder.append(StringUtils.trimRight(subtext, " "));
						}
						// A row with an empty column gets extra width worth minSpacesAfter + 1
						// spaces.
						int addedWith = left < right ? 0 : (minSpacesAfter + 1) * spaceWidth;
						fillSpaceCount(lineBuilder, font, realWidth, maxSpace + addedWith, filledWidthsMap);
						subtext = lineBuilder.toString();
						
						if (left < right) {
							tempBuilder.replace(left, right, subtext);
						} else {
							tempBuilder.insert(left, subtext);
							spacesAfter = 0;
						}
					}

					// Rows with more spaces after the pattern than the minimum are trimmed to it,
					// and rows with none get the minimum; the ":pattern" must lie within 8
					// characters after the padded column.
					if (minSpacesAfter > 0 && spacesAfter > minSpacesAfter) {
						int newRight = left + subtext.length() - 1;
						int sacpeIndex = tempBuilder.indexOf(rihtPattern, newRight);
						if (sacpeIndex >= newRight && sacpeIndex < newRight + 8) {
							sacpeIndex += rihtPattern.length();
							tempBuilder.delete(sacpeIndex, sacpeIndex + (spacesAfter - minSpacesAfter));
						}
					} else if (spacesAfter == 0 && minSpacesAfter > 0) {								// make sure they're aligned
						int newRight = left + subtext.length() - 1;
						int sacpeIndex = tempBuilder.indexOf(rihtPattern, newRight);
						if (sacpeIndex >= newRight && sacpeIndex < newRight + 8) {
							sacpeIndex += rihtPattern.length();
							tempBuilder.insert(sacpeIndex,
									"                                                                                                            ".substring(0, minSpacesAfter));
						}
					}
				}
			}

			reuseBuffer(lineBuilder);
			
			// Rows still more than half a space short of the widest padded width get one more
			// space before their text: with width 7, widths 140 and 136 differ by 4 > 3.
			if (filledWidthsMap != null && filledWidthsMap.size() > 0 && spaceWidth > 1) {
				int maxWidth = 0;
				for (Iterator<Integer> iter = filledWidthsMap.values().iterator(); iter.hasNext();) {
					Integer value = iter.next();
					if (maxWidth < value) {
						maxWidth = value;
					}
				}

				int smallHalf = (spaceWidth - 1) / 2;
				for (Iterator<Map.Entry<String, Integer>> iter = filledWidthsMap.entrySet().iterator(); iter.hasNext();) {
					Map.Entry<String, Integer> pair = iter.next();

					if (maxWidth - pair.getValue() > smallHalf) {
						String key = pair.getKey();
						int t = tempBuilder.indexOf(key + ":");
						if (t >= 0) {
							tempBuilder.insert(t, " ");
						}
					}
				}
			}

			checkAckText(tempBuilder, font);
			
			CheckI3GAlignments(tempBuilder, scratchInts, font);
			
			// Two ints per long line: counts in the first half, align positions in the second
			// half.
			scratchInts = ensureBufSize(scratchInts, (longestLines.size() + 1) * 2);
			longestLineLen = checkLongAlignedLines(tempBuilder, longestLines, scratchInts, font, longestLineLen);	// scratchInts is used as temporary storage

			// replace the lines from original IMMLText
			immlText.replace(localStart, localEnd, tempBuilder.toString());
			
			if (extraColnRows.size() > 0) {
				handleExtraRows(immlText, extraColnRows, scratchInts, font);
			}
			
			Point ptLongest = grabLocalPoint();
			
			int commentIndex = addSectionSeparators(immlText, longestLineLen, scratchInts, ptLongest);
			
			longestLineLen = Math.max(ptLongest.x, longestLineLen);
			
			reusePoint(ptLongest);
			
			// handle the long "Reason:"
			int backIndex = cutOff_diff + 16;
			if (immlText.length() > backIndex) {
				final int backPosition = immlText.length() - backIndex;
				int reasonIndex = StringUtils.minPosOfSubStrs2(immlText, backPosition, "\\Reason:", REASON_localized, null);	// check two languages
				if (reasonIndex >= 0) {													// a real "Reason:" string found
					int lineStart = 1 + immlText.lastIndexOf("\n", reasonIndex);
					
					int lineEnd = StringUtils.minPosOfSubStrs(immlText, reasonIndex, sectionIndicators, null);
					// The reason runs to the next section marker, the comment or the end of the
					// text, minus trailing spaces and line breaks.
					lineEnd = StringUtils.positiveMin3(lineEnd, commentIndex, immlText.length());
					
					if (lineEnd < immlText.length()) {
						while (lineEnd > reasonIndex && " \r\n".indexOf(immlText.charAt(lineEnd)) >= 0) lineEnd--;		// find out the truely line ending
					}
					if (lineEnd - reasonIndex > longestLineLen) { // make sure it is a long line

						StringBuilder reasonBuffer = grabLocalBuffer(immlText.substring(lineStart, lineEnd));
						if (handleLongReasonStr(reasonBuffer, longestLineLen, scratchInts)) {
							immlText.replace(lineStart, lineEnd, reasonBuffer.toString());
						}
						reuseBuffer(reasonBuffer);
					}
				}
			}
		}
		
		// With no long lines recorded the value from the line handling is returned; otherwise the
		// widest of the longest recorded line in the main font and the 48 floor.
		if (longestLines.size() == 0) {
			maxLineWidth = longestLineLen;
		} else {
			final String longLine = longestLines.get(longestLines.size() - 1);
			int localW = getRealCharsWidth(longLine, getCurrentMainFont());
			maxLineWidth = Math.max(localW, maxLineWidth);
		}

		return maxLineWidth;
	}
	
	private static boolean sameFont(Font font1, Font font2) {
		// Same object, or same size and name ignoring case; style is not compared.
		return font1 == font2 || font1 != null && font2 != null && font1.getSize() == font2.getSize() && font1.getName().equalsIgnoreCase(font2.getName());
	}
	
	/**
	 * Rewraps the reason text in reasonBuffer to about reasonLongLen characters: breaks after '.'
	 * or ':' are kept, others become spaces, then long rows are broken with a four-space indent.
	 * Returns whether the buffer changed.
	 */
	private static boolean handleLongReasonStr(StringBuilder reasonBuffer, int reasonLongLen, int[] tempInts) {
		
		if (reasonBuffer != null && reasonBuffer.length() >= reasonLongLen) {
			
			boolean modified = false;

			int dotIndex = reasonBuffer.indexOf(".\n");
			if (dotIndex >= 0) {
				// Protects deliberate breaks with placeholders while the other line breaks are
				// joined into spaces.
				StringUtils.replaceSubStrAll(reasonBuffer, ".\n", "$.$");
			}
			
			int commaIndex = reasonBuffer.indexOf(":\n");
			if (commaIndex >= 0) {
				StringUtils.replaceSubStrAll(reasonBuffer, ":\n", "$:$");
			}

			StringUtils.replaceSubStrAll(reasonBuffer, "\n", " ");						// replace the remaining line breaks by spaces
			
			if (dotIndex >= 0) {
				StringUtils.replaceSubStrAll(reasonBuffer, dotIndex, "$.$", ".\n");
			}
			
			if (commaIndex >= 0) {
				StringUtils.replaceSubStrAll(reasonBuffer, commaIndex, "$:$", ":\n");
			}

			int firstIndex = reasonBuffer.indexOf("\n", 1);
			final String insertSpaces = "\n    ";
			int realLineLen = reasonLongLen;
			Font lableFont = getLabelFont();
			Font mainFont = getCurrentMainFont();
			if (reasonBuffer.length() > reasonLongLen && !sameFont(lableFont, mainFont)) {
				// let's guess what should be the proper length
				final String SampleLine = reasonBuffer.substring(0, reasonLongLen) + insertSpaces;
				float widthF1 = GraphicsUtilities.getTextWidthF(SampleLine, mainFont);
				float widthF2 = GraphicsUtilities.getTextWidthF(SampleLine, lableFont);
				realLineLen = Math.max((int)(reasonLongLen * widthF1 / widthF2) - insertSpaces.length() - 1, reasonLongLen);
			}
			String savedFirstLine = "";
			// A first line within 10% of the target sets the target; otherwise it is cut off and
			// handled separately at the end.
			if (Math.abs(realLineLen - firstIndex) < realLineLen / 10) {          // the first line is equal-ish to original length
				realLineLen = Math.max(firstIndex, realLineLen);
				firstIndex = -1;
			} else {
				savedFirstLine = reasonBuffer.substring(0, firstIndex + 1);
				reasonBuffer.delete(0, firstIndex + 1);
			}
			
			if (reasonBuffer.length() > realLineLen) {		// need more space
				
				boolean applyToFirst = firstIndex > 0;		// reasonBuffer has removed first line already
				StringBuilder localBuf = grabLocalBuffer(realLineLen + insertSpaces.length());
				Point ptLognest = grabLocalPoint();
				
				if (reasonBuffer.indexOf("\n") > 0) {
					String[] reasonLInes = reasonBuffer.toString().split("\n");
					if (reasonLInes != null && reasonLInes.length > 0 ) {
						Point ptRet = grabLocalPoint();

						String line;
						int pos;
						int len;
						// Rows are processed from last to first and each is located by text, so
						// replacements do not move rows still to be processed.
						for (int k = reasonLInes.length - 1; k >= 0; k--) {
							line = reasonLInes[k].trim();
							if (line.length() > realLineLen) {
								boolean localApplyFirst = applyToFirst & k > 0;
								boolean locallyChanged = false;
								pos = reasonBuffer.indexOf(line);	// assume all returned lines are found in reasonBuffer
								len = line.length();
								localBuf.setLength(0);
								localBuf.append(line);
								if (line.length() > realLineLen) {
									breakIntoShortLines(localBuf, realLineLen, insertSpaces, localApplyFirst, 0, ptLognest);
									locallyChanged = true;
								} else if (applyToFirst) {
									int t = firstRealCharIndex(localBuf, 0, localApplyFirst, ptRet);			// do not insert "\n" in front
									localBuf.insert(t, insertSpaces.substring(1));
									locallyChanged = true;
								}
								if (locallyChanged) {
									reasonBuffer.replace(pos, pos + len, localBuf.toString());
									modified = true;
								}
							}
						}
						
						reusePoint(ptRet);
						
					}
				} else {
					breakIntoShortLines(reasonBuffer, realLineLen, insertSpaces, true, 0, ptLognest);
					modified = true;
				}
				
				// The saved first line gets a longer limit and is wrapped without indentation
				// before it is put back in front.
				if (firstIndex > 0 && !savedFirstLine.isEmpty()) {
					realLineLen += "Reasons:\\".length() + insertSpaces.length();
					if (savedFirstLine.length() >= realLineLen) {
						localBuf.setLength(0);
						localBuf.append(savedFirstLine);
						breakIntoShortLines(localBuf, realLineLen, "", false, 0, ptLognest);
						reasonBuffer.insert(0, localBuf.toString() );
						modified = true;
					} else {
						reasonBuffer.insert(0, savedFirstLine);
					}
				}
				
				reuseBuffer(localBuf);
				reusePoint(ptLognest);

			}
			return modified;
		} else {
			return false;
		}
	}

	/**
	 * Averages the positive values, then again only those below 1 + max(minRequiredLen, average *
	 * 4 / 3), dropping outliers; ptx.x gets the largest kept value. [40,50,60,200] averages 87,
	 * the bound is 117, and 40, 50, 60 give 50 with 60 in ptx.x. Some value is always at or below
	 * the average, so the second division is never by zero.
	 */
	static int calcMajorityAverage(int[] values, int itemCount, int minRequiredLen,Point ptx)
	{
		int average=0;
		int actualCount=0;
		for(int i=0; i<itemCount; ++i){
			if(values[i]>0){
				average+=values[i];
				++actualCount;
			}
		}
		if(actualCount>0){
			average /= actualCount;
			int upperBound=1+Math.max(minRequiredLen, average*4/3);
			int midCount=0;
			int qualifiedMax=0;
			average=0;
			for(int i=0; i<itemCount; ++i){
				if(values[i]>0 && values[i]<upperBound){
					average+=values[i];
					++midCount;
					if(qualifiedMax<values[i])
						qualifiedMax =values[i];
				}
			}
			average /= midCount;
			if(ptx!=null)
				ptx.x =qualifiedMax;
			// Prints only when every entry was positive and kept.
			if(midCount>= itemCount)
				System.out.println("Uniformed lengths:" + average);
		}
		return Math.max(minRequiredLen,average);
	}

	/**
	 * Returns the text before textAfter on its line; when that is blank (a continuation line), the
	 * previous line up to its align position plus the following spaces is returned instead and
	 * ptRet.y is set to 1. ptRet.x receives textAfter's index or -1.
	 */
	static String getBeforeAlignText(StringBuilder tmpTxtBuilder,String textAfter,Point ptRet)
	{
		String textBefore = "";
		int startIndex=tmpTxtBuilder.indexOf(textAfter.trim());
		int foundInPrevLine=0;
		if(startIndex>=0){
			int lintStart=1+ tmpTxtBuilder.lastIndexOf("\n",startIndex);
			textBefore =tmpTxtBuilder.substring(lintStart,startIndex);
			if(textBefore.isBlank()){//nothing before it on its line: take the aligned head from the line before
				int preLineEnd = lintStart-1;
				lintStart=1+ tmpTxtBuilder.lastIndexOf("\n",preLineEnd -1);
				if(lintStart>=0) {
					textBefore = tmpTxtBuilder.substring(lintStart,preLineEnd );

					int pos = getFirstAlignPos(textBefore);
					if(pos > 0){
						pos += spacesAfter(textBefore,pos,textBefore.length());
						textBefore = textBefore.substring(0,pos);
						foundInPrevLine=1;
					}
				}
			}
			
		}
		if(ptRet!=null){
			ptRet.x =startIndex;
			ptRet.y =foundInPrevLine;
		}
		return textBefore;
	}
	
	static boolean isLineBreakable(String line)
	{
		// Lines holding an underlined link tag ("\2U#" or "\U2#") and table lines marked "[T]" are
		// never broken.
		return line.indexOf("\\2U#")<0 &&  line.indexOf("\\U2#")<0 && !line.startsWith("[T]");
	}

	/*
	* Breaks overly long aligned lines into shorter ones at suitable break characters.
	* Returns the resulting longest line length.
	 */
	static int checkLongAlignedLines(StringBuilder tmpTxtBuilder, List<String> longLines, int[] scratchInts, Font font, int longestLineLen )
	{
		// Picks a target length for the value part of long aligned lines and breaks longer values
		// at natural break points, indenting continuation lines to the value column. scratchInts
		// holds visible counts in its first half and align positions in its second. Lines neither
		// split nor longest are dropped from longLines. Returns the resulting longest line length.
		if(longLines!=null && longLines.size()>0){
			final int SAVED_LIST_SIZE =longLines.size();
			int totalLen=0;
			int qualifiedCount=0;
			int runningAvgLen =0;
			int maxLen=0;
			int alignedCount=-1;
			int maxNonbreakableLen=-1;
			int longestLineIndex=-1;

			initInts(scratchInts,-1);
			//check from last one.
			for(int t= SAVED_LIST_SIZE -1; t>=0; --t) {
				String line=longLines.get(t);
				
				// Table lines have align position 0; lines without one keep the whole text.
				int index=line.startsWith("[T]") ?  0 : getFirstAlignPos(line);
				String textAfter=  index>=0 ?  line.substring(index) : line;
				scratchInts[ SAVED_LIST_SIZE +t]=index>=0? index : 0;
				if(textAfter.length()> runningAvgLen /4){
					int charCount = getRealCharsCount(textAfter);
					// alignedCount is taken from the first aligned line met, searching from the
					// longest: the number of visible characters before its value.
					if(alignedCount<0 && index>0){
						int fullIndex=tmpTxtBuilder.indexOf(textAfter);
						if(fullIndex<0) fullIndex= tmpTxtBuilder.indexOf(textAfter.trim());//can't find aligned
						if(fullIndex>=0){
							int lintStart=1+ tmpTxtBuilder.lastIndexOf("\n",fullIndex);
							String textBefore=tmpTxtBuilder.substring(lintStart,fullIndex);
							alignedCount=getRealCharsCount(textBefore);
						}
					}
					else if(index<=0 && alignedCount>0){
						// Unaligned lines have their counts reduced by alignedCount.
						charCount=Math.max(charCount-alignedCount,0);
					}
					if(!isLineBreakable(line) && maxNonbreakableLen<charCount)
						maxNonbreakableLen =charCount;
					if(charCount>0){
						scratchInts[t]=charCount;
						totalLen +=charCount;
						++qualifiedCount;
						runningAvgLen =totalLen/qualifiedCount;
						longestLineIndex=t;
						if(maxLen<charCount)
							maxLen=charCount;
					}
				}
			}
			int calculatedLongLen =alignedCount+ maxLen;
			if(qualifiedCount>0) {
				Point ptRet=grabLocalPoint();
				StringBuilder lineBuilder=grabLocalBuffer();
				Point ptLognest=grabLocalPoint();

				int localAverage = calcMajorityAverage(scratchInts, SAVED_LIST_SIZE,maxNonbreakableLen,ptRet);
				// The target is 48 for at most two lines, otherwise the mean of the longest kept
				// and the majority average: 90 and 60 give 76.
				int bestAvgLen = qualifiedCount<=2 ? 48 : Math.max(48,1+(ptRet.x +localAverage)/2);
				
				// 90 - 76 = 14 is not below min(16, 12), so 76 stays; a longest line only slightly
				// past the target is left whole instead.
				if(bestAvgLen<ptRet.x && ptRet.x- bestAvgLen<Math.min(16,ptRet.x/7))// longest qualified line is only slightly longer than the target
					bestAvgLen=ptRet.x+1;// don't cut it, set to a higher value.
				
				bestAvgLen=Math.max(maxNonbreakableLen,bestAvgLen);// no shorter than the longest non-breakable line
				bestAvgLen=Math.min(128,bestAvgLen);//cap the target length

				int shortenedLongLen=alignedCount+bestAvgLen;

				for(int t= SAVED_LIST_SIZE -1; t>=0; --t) {
					boolean lineSplitted = false;
					// Lines without an align position compare their full count against
					// alignedCount plus the target.
					int initialReqLen= scratchInts[ SAVED_LIST_SIZE +t]<=0? alignedCount+bestAvgLen : bestAvgLen;
					if(scratchInts[t]>initialReqLen && scratchInts[ SAVED_LIST_SIZE +t]>=0){
						String line=longLines.get(t);
						int cutIndex = scratchInts[ SAVED_LIST_SIZE +t];
						String textAfter= cutIndex>0? line.substring(cutIndex) : line;

						if(isLineBreakable(textAfter)){
							int afterTextLen = getRealCharsCount(textAfter);
							if(afterTextLen>bestAvgLen){
								int frontSpaces = spacesAfter(textAfter,0,textAfter.length());
								if(frontSpaces>0)
									textAfter= textAfter.trim();
								String textBefore=getBeforeAlignText(tmpTxtBuilder,textAfter,ptRet);

								int startIndex =ptRet.x;
								if(startIndex>=0){
									boolean applyToFirst = ptRet.y >0;
									int headWidth = getRealCharsWidth(textBefore,font);
									// The continuation indent is the pixel width of the head
									// divided by the space width, so wrapped text starts under the
									// value.
									int spaceCount=headWidth / getSpaceWidth(font);
									String insertSpaces = spaceCount>0 ? "\n"+"                                                                                                            ".substring(0,spaceCount) : "\n";
									lineBuilder.setLength(0);
									lineBuilder.append(textAfter);
									int breakIndex1 = breakIntoShortLines(lineBuilder,bestAvgLen,insertSpaces,applyToFirst,frontSpaces,ptLognest);
									if(breakIndex1>0){
										int localLen=alignedCount+ptLognest.x;
										if(shortenedLongLen<localLen)
											shortenedLongLen=localLen;
										lineSplitted=true;
										tmpTxtBuilder.replace(startIndex,startIndex+textAfter.length(),lineBuilder.toString());
									}
								}
							}
						}
					}
					if(!lineSplitted && t !=longestLineIndex) {
						longLines.remove(t);
					}
				}
				// Returns the smaller of the length before breaking and the longest length after
				// it.
				longestLineLen =shortenedLongLen>0 ? Math.min(calculatedLongLen,shortenedLongLen) : calculatedLongLen;
				reusePoint(ptRet);
				reuseBuffer(lineBuilder);
				reusePoint(ptLognest);
			}
		}
		return longestLineLen;
	}

	private static boolean isQualifiedBreak(StringBuilder buffer,int k)
	{
		boolean qualified = false;
		if(k>=0 && k< buffer.length()){
			char cch=buffer.charAt(k);
			// Break characters: space and . ] ) > , ; : - _ ? [ ( < CR LF.
			if(" .])>,;:-_?[(<\r\n".indexOf(cch)>=0)
				qualified =true;
			if(qualified && k>0 && k+1<buffer.length() && "-:.,".indexOf(cch)>=0 ){
				char ch0=buffer.charAt(k-1);
				char ch1=buffer.charAt(k+1);
				
				if(Character.isDigit(ch0) && Character.isDigit(ch1))// 1.1.1.1
					qualified =false;
				else if(cch==':' && (ch1=='\\' || ch1=='/'))//url or path
					qualified =false;
				else if(cch=='.' && ch0=='*'&& ch1=='*')//masked text like **.**
					qualified =false;
			}
		}
		return qualified;
	}

	/*
	* Finds the next break position after lastBreakIndex, or -1.
	 */
	private static int findBreakPosition(StringBuilder buffer, int lastBreakIndex, int cutOffLineLen)
	{
		int foundIndex=-1;
		// Requires at least two characters after the tentative break point.
		if(buffer!=null && buffer.length()!=0 && lastBreakIndex +cutOffLineLen+1<buffer.length()){//at least 2 more chars behind the break position
			final int MAX_CHECK_COUNT=Math.max(10,cutOffLineLen /4);
			int targetIndex = lastBreakIndex +cutOffLineLen;
			int slashIndex =buffer.indexOf("\\",lastBreakIndex);
			int RIGHT_CHECK_MAX=MAX_CHECK_COUNT;

			boolean haNoSlash=slashIndex<0;
			// Without a tag before the target the break is simply lastBreakIndex + cutOffLineLen;
			// otherwise visible characters are counted, skipping each tag.
			if(slashIndex<0 || slashIndex>=targetIndex)// no \ before the target position
				foundIndex =targetIndex;
			else{
				int realCharCount=slashIndex-lastBreakIndex;
				for(int k= slashIndex; k<buffer.length() && foundIndex <0; ++k){
					if(buffer.charAt(k)=='\\'){
						int t=buffer.indexOf("\\",k+1);
						if(t>=0)
							k=t;
						if(t<0 || buffer.indexOf("\\",t+1)<0){//no more \
							foundIndex=k+ (cutOffLineLen - realCharCount);
							realCharCount= cutOffLineLen;//make loop end at next step.
						}
					}
					else if(++realCharCount>= cutOffLineLen){
						foundIndex=k;
						break;
					}
				}
			}

			if(foundIndex>0 && foundIndex+1<buffer.length()){//at least 1 char behind
				boolean leftQualified=false;
				int backCount=0;
				int bkIndex=foundIndex;
				// If the break point is not a break character, the search looks back up to
				// MAX_CHECK_COUNT and forward, never crossing a tag boundary in tagged text.
				// "hello world again" with length 8 lands on 'r', finds the space at 5 going back
				// and a space at 11 going forward, and picks 5.
				if(!isQualifiedBreak(buffer,foundIndex)){
					while(!leftQualified && bkIndex>lastBreakIndex && backCount<=MAX_CHECK_COUNT && (haNoSlash || buffer.charAt(bkIndex-1)!='\\')){
						--bkIndex;
						++backCount;
						leftQualified=isQualifiedBreak(buffer,bkIndex);
					}
					if(leftQualified)//found back. few check forward
						RIGHT_CHECK_MAX=backCount/2 +1;

					boolean riteQualified=false;
					int ftCount=0;
					int ftIndex=foundIndex;
					while(!riteQualified && ftIndex+1 <buffer.length() && ftCount<=RIGHT_CHECK_MAX && (haNoSlash || buffer.charAt(ftIndex+1)!='\\')){
						++ftIndex;
						++ftCount;
						riteQualified=isQualifiedBreak(buffer,ftIndex);
					}
					if(leftQualified && riteQualified)
						foundIndex=backCount/2<=ftCount?bkIndex:ftIndex;
					else if(leftQualified && !riteQualified)
						foundIndex=bkIndex;
					else if(!leftQualified && riteQualified)
						foundIndex=ftIndex;
				}
				// Break characters at the break point are kept on the current line, so the space
				// at 5 moves the break to 6, before "world".
				while(foundIndex<buffer.length() && " .])>,;:-_?\r\n".indexOf(buffer.charAt(foundIndex))>=0)
					++foundIndex;
			}
			// A break on the last character is dropped.
			if(foundIndex+1>=buffer.length()) foundIndex=-1;//at least 1 char after break char. make the break char not in end-char
		}
		return foundIndex;
	}
	
	//get visible char count taking escape sequences into account.
	private static int getRealCharsCount(String buffer)
	{
		int count=0;
		if(buffer!=null && buffer.length()>0){
			// "a\1\bc\0\d" counts 4: text before the first backslash, characters between tags, and
			// the tail after the last tag.
			int k=buffer.indexOf('\\');//quick check, most lines have no escape
			if(k<0)
				count = buffer.length();
			else {
				count=k;
				for (; k < buffer.length(); ++k) {
					if (buffer.charAt(k) == '\\') {
						int t = buffer.indexOf("\\", k + 1);
						if (t >= 0)
							k = t;
						if (t < 0 || buffer.indexOf("\\", t + 1) < 0) {//no more escape sequence, exit
							count += buffer.length() - k - 1;
							k = buffer.length();
						}
					} else {
						++count;
					}
				}
			}
		}
		return count;
	}
	//get visible char count taking escape sequences into account.
	private static int getRealCharsCount(StringBuilder buffer, int start)
	{
		int count=0;
		if(buffer!=null && buffer.length()>0){
			int k=buffer.indexOf("\\", start);
			if(k<0){//quick check, most lines have no escape
				count = buffer.length()-start;
			} else {
				// Tag parsing starts at the first backslash in the whole buffer so a tag
				// straddling start is skipped correctly; only characters at or after start are
				// counted.
				int j=buffer.indexOf("\\",0);
				if(j>=start)
					count=k-start;
				else
					k=j;

				for (; k < buffer.length(); ++k) {
					if (buffer.charAt(k) == '\\') {
						int t=buffer.indexOf("\\",k+1);
						if(t>=0)
							k=t;
						if(t<0 || buffer.indexOf("\\",t+1)<0) {//no more escape sequence, exit
							count += buffer.length()-Math.max(k+1,start);
							k=buffer.length();
						}
					}
					else if(k>=start){
						++count;
					}
				}
			}
		}
		return count;
	}


	private static void handleExtraRows(StringBuilder immlText, List<String> coln2Rows, int[] scratchInts, Font font)
	{
		String savedLine;
		// Aligns the second columns of consecutive rows saved as "text_##[row]rest" by padding
		// after the left pattern, then restores saved tables. Record layout per row: 0 second
		// column start, 1 line end, 2 width up to the right pattern, 4 left pattern index.
		final int LOCAL_VALS_PER_ROW=5;//a local 2D array, allocated from scratchInts

		int offset=0;
		int ptIndex =0;
		int maxSpace=0;
		int lastRowIndex =-1;
		StringBuilder lineBuilder =grabLocalBuffer();
		for(int kIndex =0; kIndex<coln2Rows.size(); ++kIndex){
			savedLine=coln2Rows.get(kIndex);
			int t2ndColn=savedLine.indexOf(EXTRA_COLN_TAG);
			boolean stopGroupOfRows=false;
			// Rows form a group while their row indexes increase by one to three; a larger jump, a
			// backward step or a row without the tag ends it.
			while(t2ndColn>=0 && savedLine.indexOf("\\#stats_hdr=")<0 && !stopGroupOfRows && kIndex < coln2Rows.size()){
				//read the row index from the tag
				int tagEnd=savedLine.indexOf("]",t2ndColn+ EXTRA_COLN_TAG.length());
				final String rowIndexStr=savedLine.substring(t2ndColn+ EXTRA_COLN_TAG.length(),tagEnd);
				int rowIndex=StringUtils.strToInt32(rowIndexStr,0);
				if(lastRowIndex !=-1 && (rowIndex<=lastRowIndex || rowIndex-lastRowIndex >3)){
					// row index went back or jumped too far: this group of rows ends here.
					stopGroupOfRows=true;
					continue;
				}

				String prefix=savedLine.substring(0,t2ndColn);
				String secondColn=savedLine.substring(tagEnd+1);
				// The second column's text must be found in the text after offset, and the saved
				// prefix must occur earlier on the same line.
				int index=immlText.indexOf(secondColn,offset);
				if(index>0){//valid.
					int lineStart=1+ immlText.lastIndexOf("\n",index);
					int firstColnLen=index-lineStart;
					int lineEnd= StringUtils.positiveMin(immlText.indexOf("\n",index),immlText.length());
					String fullLine=immlText.substring(lineStart,lineEnd);
					int matchInLineAt=fullLine.lastIndexOf(prefix,firstColnLen);
					if(matchInLineAt>=0){ // the row's prefix is in the matched line
						lineBuilder.setLength(0);
						lineBuilder.append(secondColn);
						// The joined text must again contain a pattern pair; its width up to the
						// right pattern is the row's width.
						if(scanZeroSlashLine(lineBuilder,0,font,tempRets,null,0,null)>0){
							String firstColn=fullLine.substring(0,firstColnLen);
							String rightPatt=":"+ rightPattens[tempRets[ZS_RITE_PATTERN_INDEX]];
							lineBuilder.insert(0,firstColn);
							int j=lineBuilder.indexOf(rightPatt, firstColnLen);
							String column12Text=lineBuilder.substring(0,j);
							scratchInts[ptIndex+0]=lineStart+ firstColnLen;//0. second column start
							scratchInts[ptIndex+1]=lineEnd;//1. line end
							scratchInts[ptIndex+2]=getRealCharsWidth(column12Text,font);//2. width without align-spaces
							scratchInts[ptIndex+4]=tempRets[ZS_LEFT_PATTERN_INDEX];//4. row alignment index
							if(maxSpace<scratchInts[ptIndex+2])
								maxSpace=scratchInts[ptIndex+2];

							ptIndex +=LOCAL_VALS_PER_ROW;
						}
					}
				}
				lastRowIndex =rowIndex;

				if(kIndex +1<coln2Rows.size()){
					savedLine=coln2Rows.get(kIndex+1);
					t2ndColn= savedLine.indexOf(EXTRA_COLN_TAG);
					stopGroupOfRows = t2ndColn == -1;
					++kIndex;
				}
			}

			// Groups of two or more rows are padded to the widest, last row first so earlier
			// positions stay valid.
			if(ptIndex > LOCAL_VALS_PER_ROW){
				int spaceWidth=getSpaceWidth(font);
				int smallHalfSpace=spaceWidth/2-1;//strictly less the 50%.
				for(ptIndex -=LOCAL_VALS_PER_ROW; ptIndex >=0; ptIndex -=LOCAL_VALS_PER_ROW){
					//pad each row's second column to the widest one
					if( scratchInts[ptIndex +2]<maxSpace){
						int left=scratchInts[ptIndex +0];
						int right=scratchInts[ptIndex +1];
						int diff=maxSpace-scratchInts[ptIndex +2];
						// Partial spaces round up only past half a space; with width 1 the pixel
						// difference is the count.
						int spaces= spaceWidth>1? ((diff+smallHalfSpace)/ spaceWidth) : diff;
						if(spaces>0){
							final String frontPatten=leftPattens[scratchInts[ptIndex +4]];//row left aligned, middle aligned ,right aligned. etc
							lineBuilder.setLength(0);
							lineBuilder.append(immlText.substring(left,right));
							int j=lineBuilder.indexOf(frontPatten);
							if(j>=0){
								lineBuilder.insert(j+ frontPatten.length(),"                                                                                                            ".substring(0,spaces));
								immlText.replace(left,right,lineBuilder.toString());
							}
						}
					}
				}
				lastRowIndex=-1;
				--kIndex;//re-examine the line that ended the group
			}

			ptIndex =0;
		}
		reuseBuffer(lineBuilder);

		// The bound reads the shared extraColnRows, which is the list fixLeftSideAlignsAll passes
		// in as coln2Rows.
		for(int k=0; k< extraColnRows.size(); ++k){
			savedLine=coln2Rows.get(k);
			if(savedLine.startsWith(SAVED_TABLE_TAG)){
				int tagEnd=savedLine.indexOf("]\n",SAVED_TABLE_TAG.length())+ ("]\n".length());
				String tableTag=savedLine.substring(0,tagEnd);
				int index=immlText.indexOf(tableTag);
				if(index>=0){
					// Each placeholder is replaced by the saved table text plus a newline.
					String tableText=savedLine.substring(tagEnd)+"\n";
					immlText.replace(index,index+ tableTag.length(),tableText);
				}
			}
		}
	}


	/*
	* Breaks the text into lines of about lineLen chars. Text that already holds line breaks
	* is handled row by row. Returns the first break index, or -1.
	 */
	private static int breakIntoShortLines(StringBuilder buffer, int lineLen, String insertSpaces, boolean apply1stLine, int frontSpaces, Point ptx)
	{
		if(ptx!=null){
			ptx.x =-1;
			ptx.y =-1;
		}
		int firstBreak =-1;
		// Text without line breaks is broken in one pass; otherwise each non-blank row longer than
		// lineLen is broken on its own and written back in place.
		if(buffer.indexOf("\n")<0 && buffer.indexOf("\r")<0){
			firstBreak = breakIntoShortLinesSimple(buffer, lineLen, insertSpaces, apply1stLine, frontSpaces,ptx);
		}
		else{// text already has line breaks: break each long row separately
			StringBuilder localBuffer=grabLocalBuffer();
			Point ptLocal=grabLocalPoint();
			int offset=0;
			int longestLen=-1;
			String[] subrows= buffer.toString().split("[\r\n]");
			for(int k=0; k<subrows.length; ++k){
				if(subrows[k]!=null && !subrows[k].isBlank()){
					if(subrows[k].length()>lineLen){
						localBuffer.setLength(0);
						localBuffer.append(subrows[k]);
						// Only the first row can get the first-line indent.
						boolean localApplyFirst=apply1stLine&& k ==0;
						int breakIndex=breakIntoShortLinesSimple(localBuffer, lineLen, insertSpaces,localApplyFirst,frontSpaces,ptLocal);
						if(breakIndex>=0){
							if(firstBreak <0)
								firstBreak = breakIndex;
							int index=buffer.indexOf(subrows[k],offset);
							if(index>=0){
								buffer.replace(index,index+ subrows[k].length(),localBuffer.toString());
							}
							longestLen = Math.max(lineLen,ptLocal.x);
						}
						offset+=localBuffer.length()+1;
					}
					else{
						longestLen = Math.max(lineLen,subrows[k].length());
						offset+=subrows[k].length()+1;
					}
				}
			}
			// ptx.x receives the longest line length seen, never less than lineLen.
			if(ptx!=null)
				ptx.x =longestLen;
			reuseBuffer(localBuffer);
			reusePoint(ptLocal);
		}
		return firstBreak;
	}

  /**
   * Chooses evenly spaced break positions for buffer, inserts insertSpaces (a newline plus indent)
   * at each, last first so earlier positions stay valid, and indents the first line too when
   * asked. Returns the first break position or -1, with the longest resulting line in ptx.x.
   */
  private static int breakIntoShortLinesSimple(final StringBuilder buffer, final int lineLen, final String insertSpaces, final boolean apply1stLine,
                                               final int frontSpaces, final Point ptx) {

    Point ptRet;
    int averageLen;
    int k;
    int spIndex;
    IMDocument.shortLinesInts[0] = -1;
    if (ptx != null) {
      ptx.y = (ptx.x = -1);
    }
    int longestLen = -1;
    if (insertSpaces != null && insertSpaces.length() > 0 && buffer.length() > lineLen) {
      final int totalLen = buffer.length();
      // 130 chars at 60 gives 2 rows and remainder 10; 10 is at least max(5, 6) so a third row is
      // added, and 2 breaks at 60 follow.
      int rows = totalLen / lineLen;
      averageLen = lineLen;
      int remain = totalLen % lineLen;
      // A tiny remainder shrinks the line length: 122 at 60 leaves 2, so 55 is used, giving 2 rows
      // and 12 left, which adds a third row.
      if (remain > 0 && remain < Math.max(5, lineLen / 10)) {
        final int shorterLen = lineLen - (Math.max(5, lineLen / 10) - remain) - 1;
        rows = totalLen / shorterLen;
        remain = totalLen % shorterLen;
        averageLen = shorterLen;
      }
      if (remain >= Math.max(5, averageLen / 10)) {
        ++rows;
        remain = 0;
      }
      // A remainder below the threshold is spread: each row gets remainder / rows more, and the
      // first remaining ones one extra character.
      if (remain > 0) {
        averageLen += remain / rows;
        remain %= rows;
      }
      --rows;
      // Grown to a multiple of 4 when too small.
      if (IMDocument.shortLinesInts.length < rows) {
        IMDocument.shortLinesInts = new int[(rows / 4 + 1) * 4];
      }
      initInts(IMDocument.shortLinesInts, -1);
      int r = 0;
      int breakPos = 0;
      // Stops early when findBreakPosition finds no more break points.
      while (r < rows && breakPos >= 0) {
        final int extra = (remain > 0) ? 1 : 0;
        breakPos = findBreakPosition(buffer, breakPos, averageLen + extra);
        IMDocument.shortLinesInts[r] = breakPos;
        --remain;
        ++r;
      }
      int lastIndex = buffer.length();
      for (int m = r - 1; m >= 0; --m) {
        if (IMDocument.shortLinesInts[m] >= 0) {
          buffer.insert(IMDocument.shortLinesInts[m], insertSpaces);
          longestLen = Math.max(longestLen, lastIndex - IMDocument.shortLinesInts[m]);
          lastIndex = IMDocument.shortLinesInts[m];
        }
      }
      // The first line gets the indent minus the newline, the spaces it already has and
      // frontSpaces.
      if (apply1stLine && insertSpaces.length() > 1) {
        ptRet = grabLocalPoint();
        k = firstRealCharIndex(buffer, 0, true, ptRet);
        spIndex = 1 + ptRet.x + frontSpaces;
        if (spIndex < insertSpaces.length()) {
          buffer.insert(k, insertSpaces.substring(spIndex));
        }
        reusePoint(ptRet);
      }
    }
    if (ptx != null) {
      ptx.x = longestLen;
      ptx.y = -1;
    }
    return IMDocument.shortLinesInts[0];
  }

  /**
   * Continuation lines keep the comment's leading indentation, and the width is reduced by it.
   */
  private static void reformatLongComment(final StringBuilder comment, final int logestLineLen, final Point ptLongest) {
    int spaceCount;
    for (spaceCount = 0; spaceCount < comment.length() && comment.charAt(spaceCount) == ' ';
         ++spaceCount) {
    }
    String insertSpaces = "\n";
    if (spaceCount > 0) {
      insertSpaces = insertSpaces + "                                                                                                            ".substring(0, spaceCount);
    }
    breakIntoShortLines(comment, logestLineLen - spaceCount, insertSpaces, true, 0, ptLongest);
  }

  /**
   * Wraps a comment longer than the longest line, puts a line break before each section marker
   * that touches text on both sides, and collapses runs of three or more line breaks. Returns the
   * comment's index or -1.
   */
  private static int addSectionSeparators(final StringBuilder immlText, final int logestLineLen, final int[] scratchInts, final Point ptLongest) {
    Point ptRet;
    int icomment = -1;
    int k = immlText.indexOf("\n", 0);
    if (k > 0) {
      ptRet = grabLocalPoint();
      final StringBuilder comment = grabLocalBuffer();
      // The search starts after the first line, so a comment on line one is ignored.
      icomment = CommentStr.indexOfComment(immlText, k, comment, ptRet);
      if (icomment > 0 && comment.length() > logestLineLen) {
        final String oldComent = comment.toString();
        reformatLongComment(comment, logestLineLen, ptLongest);
        if (oldComent.length() != comment.length()) {
          final int t = immlText.indexOf(oldComent);
          immlText.replace(t, t + oldComent.length(), comment.toString());
        }
      }
      reuseBuffer(comment);
      int cutOff = StringUtils.minPosOfSubStrs2(immlText, k, "\\I3G\\Last updated", IMDocument.lastUpdate_localized, null);
      cutOff = StringUtils.positiveMin(cutOff, icomment);
      if (cutOff < 0) {
        cutOff = immlText.length();
      }
      k = StringUtils.minPosOfSubStrs(immlText, k, IMDocument.sectionIndicators, ptRet);
      while (k > 0) {
        final int keyLen = IMDocument.sectionIndicators[ptRet.y].length();
        // A marker gets a newline only when neither spaces before it nor spaces after it (up to
        // the cut-off) exist.
        int breakCount = spacesBefore(immlText, k - 1, 0);
        breakCount += spacesAfter(immlText, k + keyLen, cutOff);
        if (breakCount == 0) {
          immlText.insert(k, "\n");
          ++k;
        }
        k = StringUtils.minPosOfSubStrs(immlText, k + keyLen, IMDocument.sectionIndicators, ptRet);
      }
      reusePoint(ptRet);
    }
    // collapse runs of three or more line breaks
    for (k = immlText.indexOf("\n\n\n"); k >= 0; k = immlText.indexOf("\n\n\n", k + 1)) {
      final int c = spacesAfter(immlText, k + 3, immlText.length());
      immlText.delete(k + 2, k + 3 + c);
    }
    return icomment;
  }

  private static void fillAckText(final StringBuilder ackTextBuf, final int filledWidth, final Font font) {
    int t;
    final int spaceWidth = getSpaceWidth(font);
    int spacesCount = filledWidth;
    if (spaceWidth > 1) {
      // Pixel width to spaces, rounding halves up: 50 px with width 7 is 7 remainder 1, so 7
      // spaces.
      spacesCount = filledWidth / spaceWidth;
      final int r = filledWidth % spaceWidth;
      if (r >= spaceWidth / 2) {
        ++spacesCount;
      }
    }
    final String speaces =
        "                                                                                                            ".substring(0, spacesCount);
    for (t = ackTextBuf.indexOf("\n"); t >= 0; t = ackTextBuf.indexOf("\n", t + 1)) {
      ackTextBuf.insert(t + 1, speaces);
    }
  }

  /**
   * Indents continuation lines of the acknowledgement text to the width of "Ack:" plus the spaces
   * after it, so they line up with the text on the first line.
   */
  private static void checkAckText(final StringBuilder tempText, final Font font) {
    final StringBuilder lineBuilder = grabLocalBuffer();
    int ackFixIndex = StringUtils.minPosOfSubStrs2(tempText, 0, "Ack:", IMDocument.ACK_localized, null);
    if (ackFixIndex >= 0) {
      ackFixIndex = StringUtils.minPosOfSubStrs2(tempText, ackFixIndex, " ", "\n", null);
      if (ackFixIndex >= 0 && tempText.charAt(ackFixIndex) == ' ') {
        ++ackFixIndex;
        while (ackFixIndex < tempText.length() && tempText.charAt(ackFixIndex) == ' ') {
          ++ackFixIndex;
        }
      }
      final int ackLineStart = tempText.lastIndexOf("\n", ackFixIndex);
      final String ackLineText = tempText.substring(ackLineStart + 1, ackFixIndex);
      final int filledWidth = getRealCharsWidth(ackLineText, font);
      // The acknowledgement ends at the line break before the next "\4\" or "\0\"; without either,
      // nothing changes.
      int ackTextEnd = StringUtils.minPosOfSubStrs2(tempText, ackFixIndex, "\\4\\", "\\0\\", null);
      if (ackTextEnd >= 0) {
        ackTextEnd = tempText.lastIndexOf("\n", ackTextEnd);
        final String ackText = tempText.substring(ackFixIndex, ackTextEnd);
        lineBuilder.setLength(0);
        lineBuilder.append(ackText);
        fillAckText(lineBuilder, filledWidth, font);
        tempText.replace(ackFixIndex, ackTextEnd, lineBuilder.toString());
      }
    }
    reuseBuffer(lineBuilder);
  }

  /**
   * Deletes each known tag and every "\#stats_col=...\" tag, including its closing backslash.
   */
  static void removeUnwantedTags(final StringBuilder immlText) {
    int k = immlText.indexOf("\\#");
    final Point ptRet = grabLocalPoint();
    int minIndex = 0;
    while (k >= 0 && minIndex >= 0) {
      minIndex = StringUtils.minPosOfSubStrs(immlText, k, IMDocument.knownTagsRemoved, ptRet);
      if (minIndex >= 0 && ptRet.x >= 0) {
        final int t = minIndex + IMDocument.knownTagsRemoved[ptRet.y].length();
        immlText.delete(minIndex, t);
        k = immlText.indexOf("\\#", minIndex);
      } else {
        minIndex = -1;
      }
    }
    reusePoint(ptRet);
    for (k = immlText.indexOf("\\#stats_col="); k >= 0; k = immlText.indexOf("\\#stats_col=", k + 1)) {
      int end = k + "\\#stats_col=".length();
      end = immlText.indexOf("\\", end);
      if (end >= 0) {
        immlText.delete(k, end + 1);
      }
    }
  }

  /**
   * Without probe groups the text is cleaned and aligned in one pass. Otherwise the part before
   * the first group and each "\#BEGIN:" ... "\#end:" block are aligned on their own, the widest
   * width is kept, and head lines wider than it are wrapped.
   */
  private static void fixIMMLText(final StringBuilder immlText, final String tempFontInfo, final Font font) {
    int probeGroupIndex = immlText.indexOf("\\#mbpb_start:\\");
    if (probeGroupIndex < 0) {
      removeUnwantedTags(immlText);
      fixLeftSideAlignsAll(immlText, font, false);
      return;
    }
    if (IMDocument.probeHeadLines == null) {
      IMDocument.probeHeadLines = new ArrayList<>();
    }
    IMDocument.probeHeadLines.clear();
    int maxLineWidth = 0;
    final StringBuilder probeBuilder = grabLocalBuffer(immlText.substring(0, probeGroupIndex));
    removeUnwantedTags(probeBuilder);
    maxLineWidth = fixLeftSideAlignsAll(probeBuilder, font, true);
    if (maxLineWidth > 0) {
      immlText.replace(0, probeGroupIndex, probeBuilder.toString());
      probeGroupIndex = immlText.indexOf("\\#mbpb_start:\\");
    }
    for (int headStart, lineEnd, probeEnd, index = immlText.indexOf("\\#BEGIN:", probeGroupIndex); index >= 0; index = immlText.indexOf("\\#BEGIN:", probeEnd)) {
      // The head line is the text from the previous line break, searched from five characters
      // before the tag, up to the tag.
      headStart = immlText.lastIndexOf("\n", index - 5);
      final String headLine = immlText.substring(headStart, index).trim();
      IMDocument.probeHeadLines.add(headLine);
      lineEnd = immlText.indexOf("\n", index);
      probeEnd = immlText.indexOf("\\#end:", lineEnd);
      probeBuilder.setLength(0);
      probeBuilder.append(immlText.substring(lineEnd + 1, probeEnd));
      removeUnwantedTags(probeBuilder);
      final int mxWidth = fixLeftSideAlignsAll(probeBuilder, font, true);
      if (mxWidth > 0 && maxLineWidth < mxWidth) {
        maxLineWidth = mxWidth;
      }
      immlText.replace(lineEnd + 1, probeEnd, probeBuilder.toString());
    }
    reuseBuffer(probeBuilder);
    if (IMDocument.probeHeadLines.size() > 0) {
      int start = 0;
      final Point ptRet = grabLocalPoint();
      final Font mainFont = (font == null) ? getCurrentMainFont() : font;
      for (int i = 0; i < IMDocument.probeHeadLines.size(); ++i) {
        int spaces;
        final String line = IMDocument.probeHeadLines.get(i);
        final int totalWidth = getRealCharsWidth(line + "    ", mainFont);
        if (totalWidth > maxLineWidth) {
          int t;
          final int k = line.indexOf("\\#prbn:\\") + "\\#prbn:\\".length();
          t = indexOfImmlColor(line, k, ptRet);
          // Wraps before the first color tag after "\#prbn:\" when its colored text is at least 5
          // characters, indenting by the head's width plus two spaces.
          if (t >= 0 && ptRet.x >= 5) {
            start = immlText.indexOf(line, start);
            if (start >= 0) {
              final String heading = line.substring(0, k);
              final int headWidth = getRealCharsWidth(heading, mainFont);
              final int spaceWidth = getSpaceWidth(mainFont);
              spaces = headWidth / spaceWidth + 2;
              t += start;
              if (ptRet.y != 5) {
                immlText.insert(t, "\n"
                    + "                                                                                                            ".substring(0, spaces));
              } else {
                // Green text gets "\8\" instead of "\5\", so fixHeadingsNItalicFonts leaves it
                // green and only then maps it back through replacedTags.
                final String replaced =
                    "\n" + "                                                                                                            ".substring(0, spaces)
                        + "\\8\\";
                immlText.replace(t, t + "\\5\\".length(), replaced);
              }
            }
          }
        }
        start += line.length();
      }
      reusePoint(ptRet);
    }
    // Extra blank lines after the line of the last end tag are reduced to a single newline.
    final int lastUpdate = StringUtils.maxPosOfSubStrsBack(immlText, immlText.length() - 1, IMDocument.IMML_END_TAGS, null);
    if (lastUpdate > 0) {
      final int end = immlText.indexOf("\n", lastUpdate);
      final int spaces = charsAfter(immlText, '\n', end, immlText.length());
      if (spaces >= 2) {
        immlText.delete(end, end + (spaces - 1));
      }
    }
  }

  private static boolean isForStatusWindow(final String title) {
    for (int k = 0; k < IMDocument.noneStatusIMMLs.length; ++k) {
      if (IMDocument.noneStatusIMMLs[k].equalsIgnoreCase(title)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks at most maxSearch start positions from offset; a match must end before the array's last
   * element.
   */
  private static int indexOfChars(final char[] immlChars, final int offset, final char[] substr, final int maxSearch) {
    final int t = Math.max(0, offset);
    int searched = 0;
    for (int k = t; k < immlChars.length && searched < maxSearch; ++searched, ++k) {
      if (immlChars[k] == substr[0] && k + substr.length < immlChars.length) {
        int j;
        for (j = 1; j < substr.length && immlChars[k + j] == substr[j]; ++j) {
        }
        if (j >= substr.length) {
          return k;
        }
      }
    }
    return -1;
  }

  /**
   * "System Default" yields the current panel background as hex; unknown names yield white.
   */
  public static String getColorHexCodeForIMMLPane(final String colorName) {
    for (int k = 0; k < IMDocument.codedIMMLPaneColors.length; k += 2) {
      if ("System Default".equals(IMDocument.codedIMMLPaneColors[k]) && IMDocument.codedIMMLPaneColors[k].equalsIgnoreCase(colorName)) {
        return StringUtils.awtColorToStr(GuiUtils.getPanelBackground(), true);
      }
      if (IMDocument.codedIMMLPaneColors[k].equalsIgnoreCase(colorName)) {
        return IMDocument.codedIMMLPaneColors[k + 1];
      }
    }
    return "#FFFFFF";
  }

  /**
   * English names are always recognised; a localized name only for its own locale.
   */
  public static boolean isDialogBackgroundStr(final String str) {
    if (str.equalsIgnoreCase("System Default") || str.equalsIgnoreCase("Dialog Background")) {
      return true;
    }
    if (CUtils.isJapaneseLocale()) {
      return str.equals("システムのデフォルト");
    }
    if (CUtils.isSpanishLocale()) {
      return str.equals("Sistema por defecto");
    }
    if (CUtils.isChineseLocale()) {
      return str.equals("系统默認背景");
    }
    return false;
  }

  public static String getDialogBackgroundStr() {
    if (!CUtils.isEnglishNative()) {
      if (CUtils.isJapaneseLocale()) {
        return "システムのデフォルト";
      }
      if (CUtils.isSpanishLocale()) {
        return "Sistema por defecto";
      }
      if (CUtils.isChineseLocale()) {
        return "系统默認背景";
      }
    }
    return "System Default";
  }

  /**
   * A font name is accepted only if it is among the discovered families, and a size only within
   * 11..20; a dialog background name is stored as the locale's name.
   */
  public static final void setUserFontNameNSize(final String fName, final int fSize, final String bkgColor) {
    if (fName != null && !fName.isBlank() && IMDocument.monospacedFontNames.indexOf(fName) >= 0) {
      IMDocument.userSet_FONT_NAME = fName;
    }
    if (fSize >= DEFAULT_SIZE_MIN && fSize <= DEFAULT_SIZE_MAX) {
      IMDocument.userSet_FONT_SIZE = fSize;
    }
    if (!IMDocument.userSet_BACKGROUND.equals(bkgColor)) {
      IMDocument.userSet_BACKGROUND = isDialogBackgroundStr(bkgColor) ? getDialogBackgroundStr() : bkgColor;
    }
  }

  public static final String getDefaultIMMLBkColor() {
    return IMDocument.userSet_BACKGROUND_DEFAULT;
  }

  /**
   * Case-sensitive search first, then case-insensitive.
   */
  private static int findFirstContainingSubs(final List<String> strs, final String sub) {
    int k = 0;
    for (k = 0; k < strs.size(); ++k) {
      final String s = strs.get(k);
      if (s.length() >= sub.length() && s.indexOf(sub) >= 0) {
        return k;
      }
    }
    final String upperSub = sub.toUpperCase();
    for (k = 0; k < strs.size(); ++k) {
      final String s = strs.get(k);
      if (s.length() >= upperSub.length() && s.toUpperCase().indexOf(upperSub) >= 0) {
        return k;
      }
    }
    return -1;
  }

  /**
   * Tries each preferred substring in order against the discovered families, falling back to the
   * first family, or to "Monospaced" when none were found.
   */
  public static final String getDefaultFontName() {
    IMDocument.userSet_FONT_NAME_DEFAULT = "";
    if (IMDocument.monospacedFontNames.size() > 0) {
      int j = 0;
      while (j < IMDocument.preferred_fonts.length && IMDocument.userSet_FONT_NAME_DEFAULT.isBlank()) {
        final int k = findFirstContainingSubs(IMDocument.monospacedFontNames, IMDocument.preferred_fonts[j]);
        if (k >= 0) {
          IMDocument.userSet_FONT_NAME_DEFAULT = IMDocument.monospacedFontNames.get(k);
        }
        ++j;
      }
      if (IMDocument.userSet_FONT_NAME_DEFAULT.isBlank() || IMDocument.monospacedFontNames.indexOf(IMDocument.userSet_FONT_NAME_DEFAULT) < 0) {
        IMDocument.userSet_FONT_NAME_DEFAULT = IMDocument.monospacedFontNames.get(0);
      }
    }
    if (IMDocument.monospacedFontNames.size() == 0 && IMDocument.userSet_FONT_NAME_DEFAULT.isBlank()) {
      IMDocument.userSet_FONT_NAME_DEFAULT = "Monospaced";
    }
    return IMDocument.userSet_FONT_NAME_DEFAULT;
  }

  public static String[] getCodedIMMLPaneColors() {
    return IMDocument.codedIMMLPaneColors;
  }

  /**
   * The font search runs once, on first demand.
   */
  public static List<Font> getMonoFontsForIMML() {
    if (IMDocument.monospacedFonts.size() == 0) {
      searchForMonoFonts(IMDocument.monospacedFontNames, IMDocument.monospacedFonts);
    }
    return IMDocument.monospacedFonts;
  }

  /**
   * Turns green heading tags black when the same line (or the start of the next) resets to "\P0\",
   * "\0P\" or "\0\", then blackens the sttl heading and applies replacedTags. A "\5\" is kept on a
   * line with "\#prbn:\" or with ":\0\" before it.
   */
  private static void fixHeadingsNItalicFonts(final StringBuilder immlText) {
    for (int k = 0; k < IMDocument.greenTextTags.length; k += 2) {
      int index;
      final int keyLen = IMDocument.greenTextTags[k].length();
      for (index = immlText.indexOf(IMDocument.greenTextTags[k]); index >= 0 && index + keyLen < immlText.length(); index = immlText.indexOf(IMDocument.greenTextTags[k], index + keyLen)) {
        final int lineEnd = StringUtils.positiveMin(immlText.indexOf("\n", index), immlText.length());
        boolean bRemove = true;
        if (IMDocument.greenTextTags[k].equals("\\5\\")) {
          final int lineStart = 1 + immlText.lastIndexOf("\n", index);
          final int v = immlText.indexOf("\\#prbn:\\", lineStart);
          final int j = immlText.indexOf(":\\0\\", lineStart);
          if ((v > lineStart && v < lineEnd) || (j > lineStart && j < index)) {
            bRemove = false;
          }
        }
        if (bRemove) {
          final int t = minIndexOf3(immlText, index, "\\P0\\", "\\0P\\", "\\0\\");
          if (t > index && (t < lineEnd || t == lineEnd + 1)) {
            immlText.replace(index, index + keyLen, IMDocument.greenTextTags[k + 1]);
            index += IMDocument.greenTextTags[k + 1].length();
          }
        }
        if (index + keyLen >= immlText.length()) {
          break;
        }
      }
    }
    StringUtils.replaceSubStrAll(immlText, "\\#sttl:\\\\B5\\", "\\#sttl:\\\\B0\\");
    for (int k = 0; k < IMDocument.replacedTags.length; k += 2) {
      if (immlText.indexOf(IMDocument.replacedTags[k]) >= 0) {
        StringUtils.replaceSubStrAll(immlText, IMDocument.replacedTags[k], IMDocument.replacedTags[k + 1]);
      }
    }
  }

  /**
   * Rebuilds the font when the chosen family changes and rederives it when only the size changes.
   */
  private static Font getCurrentMainFont() {
    final Font currMainFont = com.dalteren.intermapper.text.IMDocument.currMainFont;
    if (currMainFont == null || !currMainFont.getFamily().equals(IMDocument.userSet_FONT_NAME)) {
      com.dalteren.intermapper.text.IMDocument.currMainFont = new Font(IMDocument.userSet_FONT_NAME, Font.PLAIN, IMDocument.userSet_FONT_SIZE);
      return com.dalteren.intermapper.text.IMDocument.currMainFont;
    }
    if (com.dalteren.intermapper.text.IMDocument.currMainFont.getSize() != IMDocument.userSet_FONT_SIZE) {
      com.dalteren.intermapper.text.IMDocument.currMainFont = com.dalteren.intermapper.text.IMDocument.currMainFont.deriveFont(
              com.dalteren.intermapper.text.IMDocument.currMainFont.getStyle(),
              IMDocument.userSet_FONT_SIZE
      );
    }
    return com.dalteren.intermapper.text.IMDocument.currMainFont;
  }

	/**
	 * Parse text in IMML and return an AttributedString; the lines of the text are added to linelist.
	 */
	public static AttributedString parseIMML(char txt[][], int offset, int len, List<char[]> linelist, Map<String, Object> visibleBlocks, String title, Point ptForStWin) {
		// On entry ptForStWin (1, 1) disables the status-window fix; on exit it is (1, 0) if the
		// fix path was taken, else (-1, -1).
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
			// First call only: discovers fonts, reads font, background and size preferences,
			// replaces an unknown font with the default, and tells IMMLPane the background.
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
			// Below 11 falls back to 12; above 20 is clamped to 20.
			if(LOCAL_DEF_SIZE < DEFAULT_SIZE_MIN) {
				LOCAL_DEF_SIZE = DEFAULT_SIZE;
			} else if(LOCAL_DEF_SIZE > DEFAULT_SIZE_MAX) {
				LOCAL_DEF_SIZE = DEFAULT_SIZE_MAX;
			}
			LOCAL_DEF_MONO = IMDocument.userSet_FONT_NAME;
			if((LOCAL_DEF_MONO == null) || LOCAL_DEF_MONO.isBlank()) {
				LOCAL_DEF_MONO = IMDocument.userSet_FONT_NAME_DEFAULT;
			}
			// Fix the IMML now...
			IMDocument.immlBuilder.setLength(0);
			IMDocument.immlBuilder.append(txtArr, 0, len);
			// Realignment happens only when the text holds a "\0P\" tag.
			k = IMDocument.immlBuilder.indexOf("\\0P\\");
			if(k >= 0) {
				String fontInfo = "";
				CommentStr.initComments();
				title.trim();
				// Get Mono-spaced font if available
 				Font font = null;
 				// Only near-monospaced fonts are in this map; for others font stays null and
 				// fixLeftSideAlignsAll uses the current main font.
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
				// The fixed text replaces the array; the caller receives it through txt[0].
				txtArr = IMDocument.immlBuilder.toString().toCharArray();
			}
		}

		if(LOCAL_DEF_MONO == null) {
			LOCAL_DEF_MONO = "Monospaced";
			LOCAL_DEF_SIZE = DEFAULT_SIZE;
		}
		// Runs are collected while parsing and applied only after the final text exists; block
		// runs are kept apart because they merge into lists.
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
		// Current font attributes; a font run is emitted for the old attributes whenever they
		// change.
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
					// The backslash is removed and i is left on the literal, which the loop's i++
					// then passes.
					System.arraycopy(txtArr, i + 1, txtArr, i, len - (i + 1));
					len--;
				} else if(c == 'n') {
					txtArr[i] = '\n';
					len--;
					System.arraycopy(txtArr, i + 2, txtArr, i + 1, len - (i + 1));
					// The newline is revisited so it ends a line.
					i--;
				} else if(c == 't') {
					txtArr[i] = '\t';
					len--;
					System.arraycopy(txtArr, i + 2, txtArr, i + 1, len - (i + 1));
				} else if(c == 'x') {
					len = parseEntity(txtArr, i, len);
					// The decoded character is revisited, so a decoded newline also ends a line.
					i--;
				} else {
					// end is where the sequence starts and where the following text is moved once
					// the sequence is removed.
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
					for(; i < len && c != '\\'; i++) {
						c = txtArr[i];
						switch(c) {
							case '=':
							case '#':
								int lastColon = -1;
								if(c == '#') {
									// For '#' the last colon before the closing backslash splits
									// key from value.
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
									// The tag's place gets one character, '-' for show or '+' for
									// hide, drawn as a diagonal shape of the current size and
									// marked as a link and a disclosure; end moves past it so it
									// stays in the text.
									if("show".equalsIgnoreCase(key)) {
										link = new String(txtArr, i, t - i);
										GeneralPath path = new GeneralPath();
										path.reset();
										path.moveTo(0, 0);
										path.lineTo(newSize, newSize);
										path.closePath();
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
										// Hidden blocks are marked FALSE in visibleBlocks; a show
										// tag removes the name instead.
										visibleBlocks.put(value, Boolean.valueOf(false));
										link = null;
									} else if("begin".equalsIgnoreCase(key)) {
										// The block's start is stored under "\#:begin" plus its
										// name; the matching end tag turns it into a named-block
										// run.
										visibleBlocks.put("\\#:begin" + value, Integer.valueOf(end));
									} else if("end".equalsIgnoreCase(key)) {
										Object begin = visibleBlocks.remove("\\#:begin" + value);
										if(begin instanceof Number) {
											StyleRun run = new StyleRun(NAMED_BLOCK_ATTRIBUTE, value, ((Number) begin).intValue(), end);
											names.add(run);
										}
									} else {
										key = null;
									}
								}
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
								// At a comment 'G' restores the default monospaced font and clears
								// bold, italic and underline instead of switching to the label
								// font.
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

							case 'p':
							case 'P':
								newBold = false;
								newItalic = false;
								newUnderline = false;
								break;
						}
						clearState = false;
					}

					oldFamily = fontFamily;
					Font font = null;
					// The font for the text before this sequence is built from the attributes
					// still in force, then the new ones are applied.
					if(newSize != fontSize) {
						font = getNewFont(attributeMap, fontFamily);
						fontSize = newSize;
						attributeMap.put(TextAttribute.SIZE, (float) fontSize);
					}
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
						// Text in the label font is split at the first character that font cannot
						// show, and the rest uses a SansSerif variant.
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
					if(newUnderline != isUnderlined) {
						// Ending underlined text without an explicit link makes the underlined
						// text itself the link value.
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
						// Moves the text after the sequence to end, removing the sequence; i = end
						// - 1 makes the loop resume at the first moved character.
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
				// A lone CR becomes LF; a CR next to an LF is removed; either way the position is
				// revisited.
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
									// Unknown keys become a localized "not found" message
									// containing the key.
									property = GUIResources.getText("errors", "<NotFound:{0}>");
									property = MessageFormat.format(property, new Object[]{key,});
								}
							}
						}
					}
					final char[] prop = property.toCharArray();
					t++;
					// After t++ the token spans t - i characters, so n is the growth; the array
					// grows by n + 128 only when needed.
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
					// The inserted value is not rescanned for markup.
					i = i + prop.length - 1;
				}
			}
		}
		if(len > j) {
			final char line[] = new char[len - j];
			System.arraycopy(txtArr, j, line, 0, line.length);
			linelist.add(line);
		}
		// Without any run no AttributedString is built and null is returned.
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

			if(!names.isEmpty()) {
				AttributedCharacterIterator aci;
				StyleRun run;
				int end;
				@SuppressWarnings("unchecked")
				List<Object> tmpList;
				AttributedCharacterIterator.Attribute[] nameAttribute = new AttributedCharacterIterator.Attribute[]{NAMED_BLOCK_ATTRIBUTE};
				// Blocks are applied last to first; each sub-range gets its existing list copied
				// before the name is prepended, so lists shared with other ranges are never
				// changed.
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
			// Runs are applied last to first; addAttribute replaces values, so the earliest
			// recorded run wins where runs of the same key overlap.
			while(!runs.isEmpty()) {
				StyleRun run = runs.removeLast();
				if(run.end == run.start) {
					continue;
				}
				as.addAttribute(run.attribute, run.value, run.start, run.end);
			}
			runs.clear();
		}
		if(len < txtArr.length) {
			// A NUL marks the end, which getRealLength relies on.
			txtArr[len] = (char) 0;
		}
		txt[0] = txtArr;				// Because we may have replaced the array
		return as;
	}

    /**
     * Length up to the first NUL, or the whole array.
     */
    public static int getRealLength(char[] txt) {
        int txtLen = 0;
        if (txt != null && txt.length > 0) {
            while (txtLen < txt.length && txt[txtLen] != 0x00)
                txtLen++;
        }
        return txtLen;
    }
    
    /**
     * Really dumb pattern search (a.k.a not very efficient)
     */
    public static int indexOfSubPattern(char[] txt, int len, int offset, char[] subPattern) {
        // The search is bounded by the smaller of the array's length and len; the second character
        // is compared first.
        if (txt != null && subPattern != null && subPattern.length > 0 //
                && txt.length >= subPattern.length) {

            if (subPattern.length == 1)
                return indexOfChar(txt, len, offset, subPattern[0]);

            int maxLen = Math.min(txt.length, len);

            int maxSearch = maxLen - subPattern.length;
            for (int k = offset; k <= maxSearch; k++) {
                if (txt[k + 1] == subPattern[1] && txt[k] == subPattern[0]) {
                    int j = 2;
                    while (j < subPattern.length && txt[k + j] == subPattern[j])
                        j++;
                    if (j >= subPattern.length)
                        return k;
                }
            }
        }
        return -1;
    }

    public static int indexOfChar(char[] txt, int len, int offset, char cch) {
        if (txt != null && len > 0) {
            int maxLen = Math.min(txt.length, len);
            int k = offset;
            while (k < maxLen && txt[k] != cch)
                k++;
            if (k < maxLen)
                return k;
        }
        return -1;
    }

    /**
     * The fix is tried only when a "\0\ " sits next to a colon, directly or across spaces; the
     * search starts up to 20 characters before the first colon and checks at most three matches.
     */
    private static boolean canTryIMMLTextFix(char[] txt, int len) {
        int offset = indexOfChar(txt, len, 0, ':');
        if (offset < 0) return false;
        
        //start looking for the pattern a little before the first ':'
        offset = Math.max(offset - ZERO_SAPCE1_CHARS.length - 16, 0);
        
        int maxLen = Math.min(txt.length, len);
        int k = indexOfSubPattern(txt, maxLen, offset, ZERO_SAPCE1_CHARS); //look for it from the front
        int tryCount = 2;
        int kAfter = k + ZERO_SAPCE1_CHARS.length;
        while (k > 0 && tryCount >= 0 && kAfter < maxLen) {
            
            //':' directly before the pattern
            if (txt[k-1] == ':')
                return true;
            //':' directly after the pattern
            if (txt[kAfter] == ':')
                return true;
            
            //':' followed by spaces, then the pattern
            if (txt[k-1] == ' ') {
                int t = k-1;
                while (t >= 0 && txt[t] == ' ') t--;
                if (t>=0 && txt[t] == ':')
                    return true;
            }

            //the pattern followed by spaces, then ':'
            if (txt[kAfter] == ' ') {
                int t = kAfter;
                while (t < maxLen && txt[t] == ' ') t++;
                if (t<maxLen && txt[t] == ':')
                    return true;
                
                kAfter = t;
            }
            
            //try to look further away from the ':'...
            k = indexOfSubPattern(txt, maxLen, kAfter, ZERO_SAPCE1_CHARS);
            kAfter = k + ZERO_SAPCE1_CHARS.length;
            
            tryCount--;
        }
        
        return false;
    }

    /**
     * Unescapes \\, \n and \xNN sequences; any other escaped tag is removed.
     * @param imml
     * @return the unescaped IMML string
     */
    public static final String unescapeIMML(String imml) {
        // Alternatives: "\n", "\t" or "\\"; "\x" with hex digit pairs; or any other tag up to the
        // next backslash, which is removed.
        Pattern tagPattern = Pattern.compile("\\\\([nt\\\\]|(?:x(?:[a-fA-F0-9][a-fA-F0-9])+)|(?:[^\\\\]|(\\\\x(?:[a-fA-F0-9][a-fA-F0-9])+))+\\\\?)");
        Matcher m = tagPattern.matcher(imml);
        if (m.find()) {
            StringBuffer newIMML = new StringBuffer(imml.length());
            char [] entityBuf = null;
            do {
                String group = m.group(1);
                if (group != null) {
                    // The replacement "\\\\" yields one literal backslash, since appendReplacement
                    // treats a backslash as an escape.
                    if ("\\".equals(group)) {
                        m.appendReplacement(newIMML, "\\\\");
                    }
                    else if ("n".equals(group)) {
                        m.appendReplacement(newIMML, "\n");
                    }
                    else if (group.charAt(0)=='x') {
                        int groupLen = group.length()+1;
                        if (entityBuf == null || entityBuf.length < groupLen) entityBuf = new char[groupLen];
                        entityBuf[0] = '\\';
                        group.getChars(0, groupLen-1, entityBuf, 1);
                        parseEntity(entityBuf, 0, entityBuf.length);
                        m.appendReplacement(newIMML, String.valueOf(entityBuf[0]));
                    } else {
                        m.appendReplacement(newIMML, "");
                    }
                }
            } while (m.find());
            m.appendTail(newIMML);
            imml = newIMML.toString();
        }
        return imml;
    }
    

    /**
     * Doubles each backslash: "a\b" becomes "a\\b"; '$' and other characters are left as they are.
     */
    public static final String escapeIMML(String text)
    {
        char[] txt = text.toCharArray();
        int len = txt.length;
        StringBuilder str = new StringBuilder(len);
        int start = 0;
        for (int i = 0; i < len; i++) {
            char ch = txt[i];
            
            if (ch == '\\') {
                str.append(txt, start, i-start).append('\\');
                start = i;
            }
        }
        
        return str.append(txt, start, len-start).toString();
    }
    
    /**
     * Warning: Has to open & close a PrintWriter, so do not use in performance critical code
     * @param fileName
     * @param text
     */
    public static void saveTextToFile(String fileName, String text)
    {
        if (fileName != null && !fileName.isBlank()) {
            try {
                File file;
                File test = new File(fileName);
                // Relative names resolve in the debug directory; the text is written as UTF-8 and
                // failures are ignored.
                if (test.isAbsolute()) 
                    file = test;
                else
                    file = new File(CDebug.getDebugDirectory(), fileName);
                String path = file.getAbsolutePath();
                CDebug.info("IMDocument 3", "Saved status text "+path);
                try (PrintWriter writer = new PrintWriter(file, "UTF-8")) {
                    writer.write(text);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Warning: Has to open & close a PrintWriter, so do not use in performance critical code
     * @param fileName
     * @param txt
     * @param offset
     * @param length
     */
    public static void saveTextToFile(String fileName, char[] txt, int offset, int length)
    {
        if (fileName != null && !fileName.isBlank()) {
            saveTextToFile(fileName, new String(txt, offset, length));
        }
    }
    
    
    /**
     * Escapes the four HTML special characters; everything else is copied as it is.
     */
    private static void appendHtmlText(StringBuilder sb, char[] txt, int start, int len) {
        for (int k = start; k < start + len; k++) {
            char c = txt[k];
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c);
            }
        }
    }

    /**
     * Moves each section between the command-display start and end tags into cmdDisplayList,
     * leaving "$cmd_txtN$" between the tags, and writes the changed text back into txt from the
     * first section on. Up to ten characters after the new end are zeroed. Returns the new length.
     */
    static int searchForCmdDisplaySections(final char[] txt, final int offset, final int length, List<String> cmdDisplayList, StringBuilder tempBuf) {
        
        tempBuf.setLength(0);
        tempBuf.append(txt, offset, length);
        
        int startIndex = tempBuf.indexOf("\\#cmd_display_start:\\");
        int count = 0;
        int firstStartIndex = startIndex;
        while (startIndex >= 0) {
            int endIndex = tempBuf.indexOf("\\#cmd_display_end:\\", startIndex + "\\#cmd_display_start:\\".length());
            // A missing end tag makes the section run to the end.
            if (endIndex < 0) endIndex = length;
            String savedContent = tempBuf.substring(startIndex + "\\#cmd_display_start:\\".length(), endIndex);
            cmdDisplayList.add(savedContent);

            //put a marker in the IMML that is replaced in 2nd pass
            String substitute = "$cmd_txt"+count+"$";
            count++;
            tempBuf.delete(startIndex + "\\#cmd_display_start:\\".length(), endIndex);
            tempBuf.insert(startIndex + "\\#cmd_display_start:\\".length(), substitute);

            //keep on looking
            final int nextStart = startIndex + "\\#cmd_display_start:\\".length() + substitute.length() + "\\#cmd_display_end:\\".length();
            startIndex = tempBuf.indexOf("\\#cmd_display_start:\\", nextStart);
        }

        final int returnLen = tempBuf.length();

        if (count > 0) {
            //erase the existing text before the first section
            tempBuf.delete(0, firstStartIndex);
            //put back the modified text (with $cmd_txt0$, $cmd_txt1$,.. etc)
            System.arraycopy(tempBuf.toString().toCharArray(), 0, txt, firstStartIndex, tempBuf.length());
            //continue with processing in common code path
            int zeroOutLen = Math.min(10, length - returnLen);
            for (startIndex = 0; startIndex < zeroOutLen; startIndex++)
                txt[returnLen + startIndex] = 0;
        }
        
        return returnLen; //return new length
    }
    
    /**
     * Converts IMML text (alerts, status or popup text) into HTML, written to stringBuffer.
     * 
     * @return the length of the HTML in stringBuffer
     */
    public static int convertIMMLtoHTML_Intern(char[] txt, int offset, int length,
            String realTextFlag, StringBuilder stringBuffer,
            final int defaultFontSize, StringBuilder tempBuf, List<String> cmdDisplayList) {

        boolean isUnderlined = false;
        boolean isItalic = false;
        boolean isBold = false;
        boolean monospaced = false;

        int underlineStart = 0;
        int italicStart = 0;
        int boldStart = 0;
        int monoStart = 0;
        int colorStart = 0;
        int sizeStart = 0;

        // Sizes below 9 are raised to 9.
        int size = Math.max(defaultFontSize, 9);
        Color color = Color.black;

        boolean addedHyperLink = false;
        boolean addedUnderLineU = false;
        boolean useSansSerif = false;

        String link = null;

        stringBuffer.setLength(0);
        stringBuffer.append("<html><font face=sans-serif>"); 
        if (tempBuf == null) tempBuf = new StringBuilder(); 

        if (cmdDisplayList != null) {
            //try to keep \\#cmd_display_start\\\\  ...  \\#cmd_display_end\\ out of alerts text table
            cmdDisplayList.clear();
            length = searchForCmdDisplaySections(txt, offset, length, cmdDisplayList, tempBuf);
        }

        int start = 0;
        for (int i = offset; i < length; i++)
        {
            char ch = txt[i];
            if (ch == '\\') {
                ch = txt[i + 1];

                if (ch == '\\') { // remove 1 backslash
                    length--;
                    System.arraycopy(txt, i + 1, txt, i, length - i);
                } else if (ch == 'n') { //newline
                    txt[i] = '\n';
                    length--;
                    System.arraycopy(txt, i + 2, txt, i + 1, length - (i + 1));
                    i = i - 1;
                } else if (ch == 't') { //tab
                    txt[i] = '\t';
                    length--;
                    System.arraycopy(txt, i + 2, txt, i + 1, length - (i + 1));
                } else if (ch == 'x') {
                    length = parseEntity(txt, i, length);
                    i = i-1;
                } else {
                    int end = i;
                    // Text made only of spaces between sequences is dropped.
                    if (!StringUtils.allSpaces(txt, start, i - start)) {
                        if (realTextFlag != null && !realTextFlag.isEmpty()) {
                            stringBuffer.append(realTextFlag);
                            appendHtmlText(stringBuffer, txt, start, i - start);
                        } else {
                            appendHtmlText(stringBuffer, txt, start, i - start);
                        }
                    }

                    start = i;
                    // Any open underline or link is closed at every sequence, so newUnderline
                    // below starts false and a change always opens one.
                    if (isUnderlined) {
                        if (addedHyperLink) {
                            stringBuffer.append("</a>");
                        } else if (addedUnderLineU) {
                            stringBuffer.append("</u>");
                        }
                        isUnderlined = false;
                    }

                    int newSize = size;
                    boolean newMono = monospaced;
                    Color newColor = color;
                    boolean newBold = isBold;
                    boolean newItalic = isItalic;
                    boolean newUnderline = isUnderlined;
                    boolean clearState = false;

                    for (i = i + 1; (i < length) && (ch != '\\'); i++) {
                        ch = txt[i];
                        switch (ch) {
                        case '!': 
                            clearState = true;
                            break;
                        case '-': 
                            newSize--;
                            clearState = false;
                            break;
                        case '+': 
                            newSize++;
                            clearState = false;
                            break;
                        case 'u':
                        case 'U':
                            newUnderline = !clearState;
                            clearState = false;
                            break;
                        case 'b':
                        case 'B':
                            newBold = !clearState;
                            clearState = false;
                            break;
                        case 'p':
                        case 'P':
                            newBold = false;
                            newItalic = false;
                            newUnderline = false;
                            clearState = false;
                            break;
                        case 'm':
                        case 'M':
                            newMono = true;
                            useSansSerif = false;
                            clearState = false;
                            break;
                        case 'g':
                        case 'G':
                            newMono = false;
                            useSansSerif = true;
                            clearState = false;
                            break;
                        case 'i':
                        case 'I':
                            newItalic = !clearState;
                            clearState = false;
                            break;
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                            newColor = getIMMLColor(ch);

                            clearState = false;
                            break;
                        case '#':
                        case '=': {
                            //add a URL probably relative or possibly incorrectly specified
                            //#stats_(link:text)\\
                            int len = i + 1;
                            while (len < length && txt[len] != '\\') //look for next backslash
                                len++;

                            link = new String(txt, i, len - i);
                            i = len; //advance pointer, fast forward
                            ch = '\\'; //to break while loop

                            String tagStr = link.toLowerCase();
                            // Known server tags are written lowercased and clear the link, so a
                            // following underline is a plain <u>.
                            if (StringUtils.findStringInArray(knownTags, tagStr, true) >= 0 || tagStr.startsWith("\\#cmd_display_start:\\")) {
                                stringBuffer.append(tagStr);
                                link = "";
                            } else if (tagStr.startsWith("#stats_") && tagStr.indexOf(':') > 0) {
                                stringBuffer.append(tagStr);
                                link = "";
                            }

                            break;
                        }
                        default: 
                            clearState = false;
                        }

                    }

                    if (newSize != size) {
                        if (sizeStart != 0) { 
                            stringBuffer.append("</font>");
                        }
                        size = newSize;
                        stringBuffer.append("<font size=").append(size);
                        if (useSansSerif)
                            stringBuffer.append(" face=").append("\"").append("SansSerif").append("\"");
                        stringBuffer.append('>');
                        sizeStart = end;

                    }

                    if (newMono != monospaced) {
                        if (monospaced)  stringBuffer.append("</pre>");
                        else  stringBuffer.append("<pre>");

                        monoStart = end;
                        monospaced = newMono;
                    }
                    if (newBold != isBold) {
                        if (isBold)  stringBuffer.append("</b>");
                        else  stringBuffer.append("<b>");
                        boldStart = end;
                        isBold = newBold;
                    }
                    if (newItalic != isItalic) {
                        if (isItalic) stringBuffer.append("</i>");
                        else  stringBuffer.append("<i>");
                        italicStart = end;
                        isItalic = newItalic;
                    }

                    if (newColor != color) {
                        if (colorStart != 0) stringBuffer.append("</font>");

                        color = newColor;

                        // Black closes the previous color tag without opening a new one.
                        if (!color.equals(Color.black)) {
                            stringBuffer.append("<font color=#");
                            String colorStr = StringUtils.awtColorToStr(color, false);
                            stringBuffer.append(colorStr);
                            stringBuffer.append('>');
                        }
                        colorStart = end;
                    }

                    if (newUnderline != isUnderlined) {
                        addedHyperLink = false;
                        addedUnderLineU = false;
                        if (link == null) link = "";
                        // An empty link or one ending in ':' gives <u>; any other link gives an <a
                        // href>.
                        if (link.isEmpty() || link.endsWith(":")) {
                            stringBuffer.append("<u>");
                            addedUnderLineU = true;
                        } else {
                            stringBuffer.append("<a href=").append("\"");
                            appendHtmlText(stringBuffer, link.toCharArray(), 0, link.length());
                            stringBuffer.append("\">");
                            addedHyperLink = true;
                        }
                        link = null;
                        underlineStart = end;
                        isUnderlined = newUnderline;
                    }

                    //remove the tag from the text
                    int len = length - i;
                    System.arraycopy(txt, i, txt, end, len);
                    length -= i - end;
                    i = end - 1;
                }
            }
            else if (ch == '\n') {
                appendHtmlText(stringBuffer, txt, start, i - start);
                start = i + 1;
                stringBuffer.append("<br>");
            }
            else if (ch == '\r') {
                if (txt[i + 1] == '\n' || txt[i - 1] == '\n') {
                    length--;
                    System.arraycopy(txt, i + 1, txt, i, length - i);
                } else {
                    txt[i] = '\n';
                }
                i--;
            }
        }

        if (start < length) {
            appendHtmlText(stringBuffer, txt, start, length - start);
        }
        if (isUnderlined) {
            if (underlineStart < length) {
                if (addedHyperLink) stringBuffer.append("</a>");
                else if (addedUnderLineU) stringBuffer.append("</u>"); 
            }
        }

        if (sizeStart < length && sizeStart > 0) stringBuffer.append("</font>");
        if (monospaced) {if (monoStart < length) stringBuffer.append("</pre>");}
        if (isBold) {if (boldStart < length) stringBuffer.append("</b>");}
        if (isItalic) {if (italicStart < length) stringBuffer.append("</i>");}
        if (colorStart < length && colorStart > 0) stringBuffer.append("</font>");
        stringBuffer.append("</font></html>");
        
        if (cmdDisplayList != null && cmdDisplayList.size() > 0) {
            StringBuilder localBuf = new StringBuilder();

            //replace the markers with the converted command display sections
            for (int index = cmdDisplayList.size()-1; index >= 0 ; --index) {
                tempBuf.setLength(0);
                String content = cmdDisplayList.get(index);

                String key = "$cmd_txt"+index+"$";
                convertIMMLtoHTML_Intern2(content.toCharArray(), 0, content.length(), realTextFlag, tempBuf, defaultFontSize, localBuf);
                StringUtils.replaceSubStrAll(stringBuffer, key, tempBuf.toString()+(realTextFlag != null ? realTextFlag : ""));
            }
        }
        
        // Cleans up tag orders produced around the "$TX$" flag and line breaks.
        StringUtils.replaceSubStrAll(stringBuffer, "</font>$TX$:</font>", ":</font>");
        StringUtils.replaceSubStrAll(stringBuffer, "</font>$TX$: </font>", ":</font>");

        StringUtils.replaceSubStrAll(stringBuffer, "$TX$<b></font><font", "</font>$TX$<b><font");

        StringUtils.replaceSubStrAll(stringBuffer, "<br>$TX$</font>", "<br>");

        StringUtils.replaceSubStrAll(stringBuffer, "<br></pre></font>", "<br>");
        StringUtils.replaceSubStrAll(stringBuffer, "<br></font>", "<br>");
        
        return stringBuffer.length();

    }

	// ---- nested class from IMDocument.10.java


   // Tracks the HTML tags opened for the current line while converting IMML
   static class IMMLAttriInfo
   {
      /**
       * Counts of open tags per kind; lineStartedTags logs their names, such as "font-size",
       * "font-color", "b" or "pre", in open order.
       */
      String fontName;
      String fontColor;
      int fontSize;
      int fontSizeCount = 0;
      int fontColorCount = 0;
      int fontFaceCount = 0;
      int boldCount = 0;
      int italicCount = 0;
      int hyperLinkCount = 0;
      int underlineCount = 0;
      int preCount = 0;
      int lineStartPosInBuilder = 0;
      final IMMLAttriInfo docAttributes;
      List<String> lineStartedTags = new ArrayList<>();
      /**
       * Shared defaults set by the first instance ever created, with a non-empty name, and never
       * reset afterwards.
       */
      static String DEF_FONT_NAME = "";
      static String DEF_FONT_COLOR = "#000000";
      static int DEF_FONT_SIZE = -1;

      IMMLAttriInfo(IMMLAttriInfo _docAttr, String defaultName, int defaultSize)
      {
         docAttributes = _docAttr;
         fontName = defaultName;
         fontColor = "#000000";
         fontSize = defaultSize;
         // The first instance sets the shared defaults
         if (DEF_FONT_NAME.isEmpty())
         {
            DEF_FONT_NAME = defaultName;
            DEF_FONT_SIZE = defaultSize;
         }
      }

      /**
       * Marks where the line's HTML starts and forgets its open tags; closeLine must run first or
       * those tags stay open.
       */
      void onLineStart(StringBuilder builder)
      {
         lineStartPosInBuilder = builder.length();
         lineStartedTags.clear();
         clearLineState();
      }

      void clearLineState()
      {
         fontName = DEF_FONT_NAME;
         fontColor = "#000000";
         fontSize = DEF_FONT_SIZE;
         fontSizeCount = 0;
         fontColorCount = 0;
         fontFaceCount = 0;
         boldCount = 0;
         italicCount = 0;
         hyperLinkCount = 0;
         underlineCount = 0;
         preCount = 0;
      }

      void startTag(StringBuilder builder, String tag, String tagValue)
      {
         // Size steps close the previous size tag, then open a new one only when the size differs
         // from the default: at default 12, "+" opens size 13 and a later "-" returns to 12 with
         // no tag.
         if (tag.equals("fs+"))
         {
            if (fontSize != DEF_FONT_SIZE && fontSizeCount > 0)
            {
               closeTaglast(builder, "font", "font-size");
               fontSizeCount--;
            }
            fontSize++;
            if (fontSize != DEF_FONT_SIZE)
            {
               builder.append("<font size=").append(fontSize).append(">");
               lineStartedTags.add("font-size");
               fontSizeCount++;
            }
         }
         else if (tag.equals("fs-"))
         {
            if (fontSize != DEF_FONT_SIZE && fontSizeCount > 0)
            {
               closeTaglast(builder, "font", "font-size");
               fontSizeCount--;
            }
            fontSize--;
            if (fontSize != DEF_FONT_SIZE)
            {
               builder.append("<font size=").append(fontSize).append(">");
               lineStartedTags.add("font-size");
               fontSizeCount++;
            }
         }
         else if (tag.equals("fc"))
         {
            // A color closes the previous color tag and opens one unless the new color is the
            // default black.
            if (!fontColor.equals(DEF_FONT_COLOR) && fontColorCount > 0)
            {
               closeTaglast(builder, "font", "font-color");
               fontColorCount--;
            }
            if (tagValue != null && !tagValue.isEmpty())
            {
               fontColor = tagValue;
               if (!fontColor.equals(DEF_FONT_COLOR))
               {
                  builder.append("<font color=").append(fontColor).append(">");
                  lineStartedTags.add("font-color");
                  fontColorCount++;
               }
            }
         }
         else if (tag.equals("b"))
         {
            // b, i, a, u and pre close their previous tag before opening a new one, so repeated
            // commands never nest.
            if (boldCount > 0)
            {
               closeTaglast(builder, "b", "b");
               boldCount--;
            }
            builder.append("<b>");
            lineStartedTags.add("b");
            boldCount++;
         }
         else if (tag.equals("i"))
         {
            if (italicCount > 0)
            {
               closeTaglast(builder, "i", "i");
               italicCount--;
            }
            builder.append("<i>");
            lineStartedTags.add("i");
            italicCount++;
         }
         else if (tag.equals("a"))
         {
            if (hyperLinkCount > 0)
            {
               closeTaglast(builder, "a", "a");
               hyperLinkCount--;
            }
            builder.append("<a href=\"").append(tagValue).append("\">");
            lineStartedTags.add("a");
            hyperLinkCount++;
         }
         else if (tag.equals("u"))
         {
            if (underlineCount > 0)
            {
               closeTaglast(builder, "u", "u");
               underlineCount--;
            }
            builder.append("<u>");
            lineStartedTags.add("u");
            underlineCount++;
         }
         else if (tag.equals("m"))
         {
            if (preCount > 0)
            {
               closeTaglast(builder, "pre", "pre");
               preCount--;
            }
            builder.append("<pre>");
            lineStartedTags.add("pre");
            preCount++;
         }

         if (tag.equals("g"))
         {
            if (preCount > 0)
            {
               closeTaglast(builder, "pre", "pre");
               preCount--;
            }
            if (!fontName.equals(DEF_FONT_NAME) && fontFaceCount > 0)
            {
               closeTaglast(builder, "font", "font-face");
               fontFaceCount--;
            }
         }
      }

      // Closes every open tag of this line whose logged name ends with the tag
      void closeTagInstances(StringBuilder builder, String tag)
      {
         int size = lineStartedTags.size();
         for (int index = size - 1; index >= 0; index--)
         {
            if (lineStartedTags.get(index).endsWith(tag))
            {
               String endTag = "</" + tag + ">";
               builder.append(endTag);
               lineStartedTags.remove(index);
            }
         }
      }

      // Closes only the most recently opened matching tag
      void closeTaglast(StringBuilder builder, String realEndTag, String loggedTag)
      {
         int size = lineStartedTags.size();
         if (loggedTag == null || loggedTag.isEmpty())
            loggedTag = realEndTag;
         for (int index = size - 1; index >= 0; index--)
         {
            if (lineStartedTags.get(index).endsWith(loggedTag))
            {
               String endTag = "</" + realEndTag + ">";
               builder.append(endTag);
               lineStartedTags.remove(index);
               break;
            }
         }
      }

      /**
       * Closes every open tag whose name before the dash equals tag, ignoring case; "b", "i" and
       * "u" match, while "m" or a digit match no logged name.
       */
      void negateTag(StringBuilder builder, String tag)
      {
         int size = lineStartedTags.size();
         for (int index = size - 1; index >= 0; index--)
         {
            String realTag = lineStartedTags.get(index);
            int dashPos = realTag.indexOf('-');
            if (dashPos > 0)
               realTag = realTag.substring(0, dashPos);
            if (realTag.equalsIgnoreCase(tag))
            {
               String endTag = "</" + realTag + ">";
               builder.append(endTag);
               lineStartedTags.remove(index);
            }
         }
      }

      void endTag(StringBuilder builder, String tag)
      {
         // "!" closes every open tag, "p" closes bold, italic and underline.
         if (tag.equals("!"))
         {
            int size = lineStartedTags.size();
            for (int index = size - 1; index >= 0; index--)
            {
               String realTag = lineStartedTags.get(index);
               int dashPos = realTag.indexOf('-');
               if (dashPos > 0)
                  realTag = realTag.substring(0, dashPos);
               String endTag = "</" + realTag + ">";
               builder.append(endTag);
            }
            lineStartedTags.clear();
         }
         else if (tag.equals("p"))
         {
            closeTagInstances(builder, "b");
            closeTagInstances(builder, "i");
            closeTagInstances(builder, "u");
         }
         else if (tag.equals("a"))
            closeTagInstances(builder, "a");
         else if (tag.equals("u"))
            closeTagInstances(builder, "u");
         else if (tag.equals("m"))
            closeTagInstances(builder, "pre");

         if (tag.equals("g"))
         {
            closeTagInstances(builder, "pre");
            startTag(builder, "g", "");
         }
      }

      void closeLine(StringBuilder builder)
      {
         int size = lineStartedTags.size();
         for (int index = size - 1; index >= 0; index--)
         {
            String realTag = lineStartedTags.get(index);
            int dashPos = realTag.indexOf('-');
            if (dashPos > 0)
               realTag = realTag.substring(0, dashPos);
            String endTag = "</" + realTag + ">";
            builder.append(endTag);
         }
         lineStartedTags.clear();
      }

      static void doCloseTag(StringBuilder builder, String endTag, int tagCount)
      {
         for (; tagCount > 0; tagCount--)
            builder.append(endTag);
      }
}


   public static int convertIMMLtoHTML_Intern2(char[] text, int offset, int length,
                                               String realTextFlag, StringBuilder wholeText, int defFontSize,
                                               StringBuilder tempBuf)
   {
      // Sizes below 9 are raised to 9.
      defFontSize = Math.max(defFontSize, 9);

      // Creating docAttriInfo first lets it set the shared defaults when none exist yet.
      IMMLAttriInfo docAttriInfo = new IMMLAttriInfo(null, "SansSerif", defFontSize);
      IMMLAttriInfo lineAttriInfo = new IMMLAttriInfo(docAttriInfo, "SansSerif", defFontSize);

      if (tempBuf == null)
         tempBuf = new StringBuilder();

      wholeText.setLength(0);

      int ofs = 0;
      int numlines = 0;
      char ch;

      while (ofs < length)
      {
         ch = text[ofs];

         if (ch == '\\' && (ofs+1 < length))
         {
            int fileChOfs = ofs;
            ch = text[++ofs];
            // A doubled backslash before an escape or command char:
            // step over the second backslash.
            if (ch == '\\' && ofs + 1 < length &&
                  (("#!x\r\n=".indexOf(text[ofs+1]) >= 0) || isInCommandChars(text, length, ofs+1)))
            {
               ch = text[++ofs];
            }
            // An escaped line break is handled like a literal one: the line's tags are closed and
            // each break becomes <br>.
            if (ch == '\n' || ch == '\r')
            {
               if (numlines > 0)
                  lineAttriInfo.closeLine(wholeText);
               lineAttriInfo.onLineStart(wholeText);
               wholeText.append("<br>");
               numlines++;
   
               ofs++;
               while (ofs < length && "\r\n".indexOf(text[ofs]) >= 0)
               {
                  wholeText.append("<br>");
                  numlines++;
                  ofs++;
               }
               continue;
            }
   
            else if (ch == 'x')
            {
               length = parseEntity(text, ofs, length);
               continue;
            }
   
            else if (ch == '#' || ch == '=')
            {
               ofs = getServerTag(wholeText, text, length, ofs, realTextFlag, tempBuf);
               continue;
            }
   
            else if (ch == '!' && ofs+1 < length && "01234567+-MmGgBbIiPpUu!".indexOf(text[ofs+1]) >= 0)
            { // Treat as negation command tags
               do
               {
                  lineAttriInfo.negateTag(wholeText, "" + text[ofs+1]);
                  ofs += 2;
               } while (text[ofs] == '!' && ofs+1 < length && "01234567+-MmGgBbIiPpUu!".indexOf(text[ofs+1]) >= 0);
               if (ofs < length && text[ofs] == '\\')
                  ofs++;
               continue;
            }
   
            else if (isInCommandChars(text, length, ofs))
            { // the command tag parsing
               // A command run containing 'U' followed by a "#...:" or "=...:" target becomes a
               // link.
               if (isHyperLinkUTag(text, length, ofs))
                  ofs = getHyperLinkTagContent(text, length, ofs, wholeText, lineAttriInfo, tempBuf);
               else
               {
                  while (ofs < length && "01234567+-MmGgBbIiPpUu!".indexOf(ch) >= 0)
                  {
                     if (ch != '!')
                        parseIMMLCmdTagSimple(wholeText, lineAttriInfo, ch);
                     else if (++ofs < length && "01234567+-MmGgBbIiPpUu!".indexOf(text[ofs]) >= 0)
                        lineAttriInfo.negateTag(wholeText, "" + text[ofs]);
                     ofs++;
                     if (ofs < length)
                        ch = text[ofs];
                  }
                  ofs++;
               }
   
               if (ofs < length && text[ofs] == '\\')
                  ofs++;
               continue;
            }
   
            else if (ofs < length && text[ofs] == '#')
            {
               ofs = getServerTag(wholeText, text, length, ofs, realTextFlag, tempBuf);
               continue;
            }
   
            else
            {
               ofs = getRealText(wholeText, text, length, fileChOfs, realTextFlag);
               continue;
            }
         }

         else if (ch == '\n' || ch == '\r')
         {
            if (numlines > 0)
               lineAttriInfo.closeLine(wholeText);
            lineAttriInfo.onLineStart(wholeText);
            wholeText.append("<br>");
            numlines++;

            ofs++;
            while (ofs < length && "\r\n".indexOf(text[ofs]) >= 0)
            {
               wholeText.append("<br>");
               numlines++;
               ofs++;
            }
            continue;
         }

         else if (ofs < length && isRealTextChar(text, length, ofs))
         {
            ofs = getRealText(wholeText, text, length, ofs, realTextFlag);
            continue;
         }
      }

      // Removes empty <pre> pairs and moves the colon in front of the closing font tag after
      // "$TX$".
      StringUtils.removeSubStrAll(wholeText, "<pre></pre>", 0);

      StringUtils.replaceSubStrAll(wholeText, "</font>$TX$:", ":</font>");

      return wholeText.length();
   } // === END convertIMMLtoHTML_Intern2() ===


   /**
    * True when ofs starts a run of command characters that ends at the end, a backslash, '#' or
    * '=': "b2\" is a command, "bold" is text because 'o' ends the run.
    */
   private static boolean isInCommandChars(final char[] txt, final int len, final int ofs)
   {
      if (ofs < 0 || ofs >= len)
         return false;
      if ("01234567+-MmGgBbIiPpUu!".indexOf(txt[ofs]) < 0)
         return false;
      int j = ofs;
      while (j < len && "01234567+-MmGgBbIiPpUu!".indexOf(txt[j]) >= 0)
         j++;
      return j >= len || txt[j] == '\\' || txt[j] == '#' || txt[j] == '=';
   }

   /**
    * Looks for a 'U' or 'u' before the next backslash, then a '#' or '=' followed by ':' at least
    * four characters later: "U2#link:x\" qualifies.
    */
   static boolean isHyperLinkUTag(final char[] txt, final int len, int offsetOrig)
   {
      int j = offsetOrig;
      boolean aTagOpen = false;
      while (j < len && "Uu\\".indexOf(txt[j]) < 0)
         j++;
      if (j < len && txt[j] != '\\')
      {
         boolean found = false;
         int iStart = -1;
         int iEnd = -1;
         j++;
         while (j < len && !found && txt[j] != '\\')
         {
            if (iStart < 0)
               if (txt[j] == '#' || txt[j] == '=')
                  iStart = j;
            if (iStart >= 0 && iEnd < 0)
               if (txt[j] == ':')
                  iEnd = j;

            found = iStart >= 0 && iEnd > iStart && (iEnd - iStart) >= 4;
            j++;
         }
         aTagOpen = found;
      }
      return aTagOpen;
   }
   
   /**
    * Applies command characters other than 'u', opens <u><a href> for the "#..." or "=..." target,
    * writes the text up to "\P", "\p" or "\0", closes the link, and applies the closing sequence's
    * commands. Returns the index at the next backslash.
    */
   static int getHyperLinkTagContent(final char[] txt, final int len, final int offsetOrig, final StringBuilder bufOut, final IMMLAttriInfo lineAttriInfo, StringBuilder tempBuf)
   {
      int j = offsetOrig;
      while (j < len && txt[j] != '\\' && txt[j] != '#' && txt[j] != '=' && "01234567+-MmGgBbIiPpUu!".indexOf(txt[j]) >= 0)
      {
         if (txt[j] != 'u' && txt[j] != 'U')
            parseIMMLCmdTagSimple(bufOut, lineAttriInfo, txt[j]);
         else if (txt[j] == '!' && ++j < len && "01234567+-MmGgBbIiPpUu!".indexOf(txt[j]) >= 0)
            lineAttriInfo.negateTag(bufOut, "" + txt[j]);
         j++;
      }
      
      tempBuf.setLength(0);
      
      if (j < len && (txt[j] == '#' || txt[j] == '='))
      {
         tempBuf.append(txt[j]);
         j++;
         while (j < len && txt[j] != '\\')
            tempBuf.append(txt[j++]);
         bufOut.append("<u><a href=\"");
         final char[] href = tempBuf.toString().toCharArray();
         appendHtmlEscaped(bufOut, href, 0, href.length);
         bufOut.append("\">");
      }

      if (j < len && txt[j] == '\\')
         j++;
      
      int iStart = j;
      while (j + 1 < len && !(txt[j] == '\\' && "Pp0".indexOf(txt[j+1]) >= 0))
         j++;
   
      appendHtmlEscaped(bufOut, txt, iStart, j - iStart);
      
      if (j < len && txt[j] == '\\')
         j++;

      bufOut.append("</a></u>");

      while (j < len && txt[j] != '\\')
         parseIMMLCmdTagSimple(bufOut, lineAttriInfo, txt[j++]);

      return j;
   }

   /**
    * Maps one command character to a tag: digits to colors, '+' and '-' to size steps, M to pre, G
    * to the label font, B, I, U to tags, P to closing them; other characters, '!' included, do
    * nothing.
    */
   static void parseIMMLCmdTagSimple(final StringBuilder bufOut, final IMMLAttriInfo lineAttriInfo, final char cmdChar)
   {
      if (Character.isDigit(cmdChar))
      {
         final Color newColor = getIMMLColor(cmdChar);
         final String colorStr = StringUtils.awtColorToStr(newColor, true);
         lineAttriInfo.startTag(bufOut, "fc", colorStr);
      }
      else if (cmdChar == '+')
         lineAttriInfo.startTag(bufOut, "fs+", "");
      else if (cmdChar == '-')
         lineAttriInfo.startTag(bufOut, "fs-", "");
   
      else if (cmdChar == 'M' || cmdChar == 'm')
         lineAttriInfo.startTag(bufOut, "m", "");
   
      else if (cmdChar == 'G' || cmdChar == 'g')
         lineAttriInfo.startTag(bufOut, "g", "");
   
      else if (cmdChar == 'B' || cmdChar == 'b')
         lineAttriInfo.startTag(bufOut, "b", "");
   
      else if (cmdChar == 'I' || cmdChar == 'i')
         lineAttriInfo.startTag(bufOut, "i", "");
   
      else if (cmdChar == 'U' || cmdChar == 'u')
         lineAttriInfo.startTag(bufOut, "u", "");
   
      else if (cmdChar == 'P' || cmdChar == 'p')
         lineAttriInfo.endTag(bufOut, "p");
   }

   /**
    * Line breaks and backslashes starting a command or escape are not text.
    */
   static boolean isRealTextChar(final char[] txt, final int len, final int ofs)
   {
      if (txt == null || ofs >= len || ofs >= txt.length)
         return false;
      if ("\r\n".indexOf(txt[ofs]) >= 0)
         return false;
      if (ofs+1 < len && (txt[ofs] == '\\' && (("01234567+-MmGgBbIiPpUu!".indexOf(txt[ofs+1]) >= 0)
                                               || ("#!x\r\n=".indexOf(txt[ofs+1]) >= 0))))
         return false;
      return true;
   }

   static int getRealText(final StringBuilder wholeText, final char[] text, final int len,
                          final int fileChOfs, final String realTextFlag)
   {
      // Read-in & copy real string
      int ofs = fileChOfs;   // real text beg offset
      int endi = ofs + 1;
   
      while (endi < len && isRealTextChar(text, len, endi))
         endi++;
   
      int txtLen = endi - ofs;
   
      // The first backslash of a "\\" pair that ends the text is not copied.
      if (endi > 0 && endi < len && text[endi] == '\\' && text[endi-1] == '\\')
         txtLen--;
   
      String link = new String(text, ofs, txtLen);
      if (link.contains("ABCD1234 is not underlined"))
         link += "\n";
   
      link = "";
      
      if (txtLen > 0)
      {
         wholeText.append(realTextFlag);
         appendHtmlEscaped(wholeText, text, ofs, txtLen);
      }
   
      return endi;
   }

   private static void appendHtmlEscaped(final StringBuilder out, final char[] src, final int start, final int count)
   {
      for (int i = start; i < start + count; i++)
      {
         final char c = src[i];
         switch (c)
         {
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '&': out.append("&amp;"); break;
            case '"': out.append("&quot;"); break;
            default: out.append(c); break;
         }
      }
   }
   
   /**
    * Copies a server tag up to its closing backslash; known tags and "#stats_...:" tags are
    * written lowercased after realTextFlag, others are dropped. Returns the index after the
    * closing backslash.
    */
   static int getServerTag(final StringBuilder wholeText, final char[] text, final int len,
                           final int fileChOfs, final String realTextFlag, final StringBuilder tempBuf)
   {
      tempBuf.setLength(0);
   
      // Read-in & copy server tag
      int endi;
      // Only '#' is kept; a leading '=' is not part of tagStr.
      if (text[fileChOfs] == '#')
         tempBuf.append(text[fileChOfs]);
      endi = fileChOfs + 1;
   
      while (endi < len && (text[endi] != '\\'))
         tempBuf.append(text[endi++]);
   
      String tagStr = tempBuf.toString().toLowerCase();
   
      if (StringUtils.findStringInArray(knownTags, tagStr, true) >= 0)
         wholeText.append(realTextFlag).append(tagStr);
      else if (tagStr.startsWith("#stats_"))
         if (tagStr.indexOf(':') > 0)
            wholeText.append(realTextFlag).append(tagStr);
   
      if (endi < len && text[endi] == '\\')	// Skip ending '\'
         endi++;
   
      return endi;
   
   }
    
    //
    // Converts IMML String to html.
    //
    public static String convertIMMLtoHTML(char[] txt, int offset, int length)
    {
        boolean isUnderlined = false;
        boolean isItalic = false;
        boolean isBold = false;
        boolean monospaced = false;
        int underlineStart = 0;
        int italicStart = 0;
        int boldStart = 0;
        int monoStart = 0;
        int colorStart = 0;
        int sizeStart = 0;
        int size = 12;
        Color color = Color.black;
        String link = null;
        // Converts IMML to HTML with a fixed starting size of 12; every underline becomes an <a
        // href>, empty when no link was given.
        StringBuilder stringBuffer = new StringBuilder(length + length);
        
        stringBuffer.append("<html><font face=sans-serif>");
        
        int start = 0;
        for (int i = offset; i < length; ++i)
        {
            char ch = txt[i];
            
            switch (ch)
            {
            case '\\':
                ch = txt[i + 1];
                if (ch == '\\')
                {
                    //
                    // Double slash translates to slash
                    //
                    System.arraycopy(txt, i + 1, txt, i, --length - i);
                }
                else if (ch == 'n')
                {
                    //
                    // Escaped new line
                    //
                    txt[i] = '\n';
                    System.arraycopy(txt, i + 2, txt, i + 1, --length - (i + 1));
                    --i;
                }
                else if (ch == 't')
                {
                    //
                    // Escaped tab
                    //
                    txt[i] = '\t';
                    System.arraycopy(txt, i + 2, txt, i + 1, --length - (i + 1));
                }
                else if (ch == 'x')
                {
                    length = parseEntity(txt, i, length);
                    --i;
                }
                else
                {
                    int end = i;
                    
                    stringBuffer.append(txt, start, i - start);
                    start = i;
                    
                    // The open link is closed at every sequence, so an underline change below
                    // always opens a new one.
                    if (isUnderlined)
                    {
                        //
                        // Close the open link before the next format code
                        //
                        stringBuffer.append("</a>");
                        isUnderlined = false;
                    }
                    
                    //
                    // Process format code
                    //
                    int newSize = size;
                    boolean newMono = monospaced;
                    Color newColor = color;
                    boolean newBold = isBold;
                    boolean newItalic = isItalic;
                    boolean newUnderline = isUnderlined;
                    boolean clearState = false;
                    
                    //
                    // Parse format tags
                    //
                    for(++i; i < length && ch != '\\'; ++i)
                    {
                        switch (ch = txt[i])
                        {
                        case '!':
                            //
                            // Boolean clear
                            //
                            clearState = true;
                            continue;
                            
                        case '=':
                        case '#':
                            int len;
                            for (len = i + 1;
                                     (len < length) && (txt[len] != '\\');
                                     ++len);
                            link = new String(txt, i, len - i);
                            i = len;
                            ch = '\\';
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
                            
                        case 'P':
                        case 'p':
                            //
                            // Reset all formats
                            //
                            newBold = false;
                            newItalic = false;
                            newUnderline = false;
                            break;
                            
                        case 'G':
                        case 'g':
                            newMono = false;
                            break;
                            
                        case 'M':
                        case 'm':
                            newMono = true;
                            break;
                            
                        case '+':
                            ++newSize;
                            break;
                            
                        case '-':
                            --newSize;
                            break;
                            
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                            newColor = getIMMLColor(ch);
                            break;
                            
                        }//End - switch
                        
                        clearState = false;
                    }//End - for - Parse tags.
                    
                    //
                    // Update text formats in resulting html text
                    //
                    if (newSize != size)
                    {
                        if (sizeStart != 0)
                        {
                            stringBuffer.append( "</font>" );
                        }
                        size = newSize;
                        stringBuffer.append("<font size=").append(size).append('>');
                        sizeStart = end;
                    }
                    
                    if (newMono != monospaced)
                    {
                        if (monospaced)
                        {
                            stringBuffer.append("</pre>");
                        }
                        else
                        {
                            stringBuffer.append("<pre>");
                        }
                        
                        monoStart = end;
                        monospaced = newMono;
                    }
                    
                    if (newBold != isBold)
                    {
                        if (isBold)
                        {
                            stringBuffer.append("</b>");
                        }
                        else
                        {
                            stringBuffer.append("<b>");
                        }
                        
                        boldStart = end;
                        isBold = newBold;
                    }
                    
                    if (newItalic != isItalic)
                    {
                        if (isItalic)
                        {
                            stringBuffer.append("</i>");
                        }
                        else
                        {
                            stringBuffer.append("<i>");
                        }
                        
                        italicStart = end;
                        isItalic = newItalic;
                    }
                    
                    if (newColor != color)
                    {
                        if (colorStart != 0)
                        {
                            stringBuffer.append("</font>");
                        }
                        color = newColor;
                        // Each component is written as two hex digits: red (255, 0, 0) becomes
                        // "ff0000".
                        stringBuffer.append("<font color=#");
                        int v = color.getRed();
                        if (v < 16)
                        {
                            stringBuffer.append('0');
                        }
                        stringBuffer.append(Integer.toHexString(v));
                        v = color.getGreen();
                        if (v < 16)
                        {
                            stringBuffer.append('0');
                        }
                        stringBuffer.append(Integer.toHexString(v));
                        v = color.getBlue();
                        if (v < 16)
                        {
                            stringBuffer.append('0');
                        }
                        stringBuffer.append(Integer.toHexString(v));
                        //
                        // Write closure
                        //
                        stringBuffer.append('>');
                        colorStart = end;
                    }
                    
                    if (newUnderline != isUnderlined)
                    {
                        stringBuffer.append("<a href=\"");
                        if (link != null) appendHtmlText(stringBuffer, link.toCharArray(), 0, link.length());
                        stringBuffer.append("\">");
                        link = null;
                        underlineStart = end;
                        isUnderlined = newUnderline;
                    }
                    
                    //
                    // Remove IMML code
                    //
                    int len = length - i;
                    System.arraycopy(txt, i, txt, end, len);
                    length -= i - end;
                    i = end - 1;
                }
                break; // Backslash
            
            case '\r':
                //
                // Carriage return
                //
                if (txt[i + 1] == '\n' || txt[i - 1] == '\n')
                {
                    System.arraycopy(txt, i + 1, txt, i, --length - i);
                }
                else
                {
                    txt[i] = '\n';
                }
                --i;
                continue;
                
            case '\n':
                //
                // Newline becomes <br>
                //
                stringBuffer.append(txt, start, i - start);
                stringBuffer.append("<br>");
                start = i + 1;
                continue;
                
            }//End - switch
            
        }//End - for - Parse text for tags
        
        //
        // Copy tail
        //
        if (start < length)
        {
            stringBuffer.append( txt, start, length - start );
        }
        
        //
        // Close unbalanced tags
        //
        if (isUnderlined && underlineStart < length)
        {
            stringBuffer.append("</a>");
        }
        if ((sizeStart < length) && (sizeStart > 0))
        {
            stringBuffer.append("</font>");
        }
        if (monospaced && monoStart < length)
        {
            stringBuffer.append("</pre>");
        }
        if (isBold && boldStart < length)
        {
            stringBuffer.append("</b>");
        }
        if (isItalic && italicStart < length)
        {
            stringBuffer.append("</i>");
        }
        if ((colorStart < length) && (colorStart > 0))
        {
            stringBuffer.append("</font>");
        }
        stringBuffer.append("</font></html>");
        
        return stringBuffer.toString();
    }
    
    /**
     * Converts entity reference to character. Numeric entity
     * references are of the form:
     * <pre>
     *
     *     '\' + 'x' + pairs of hex digits
     *
     * </pre>
     * 
     * A reference that yields no positive number becomes '?'.
     *
     * @param text Text containing entity reference.
     * @param offset Offset of slash introducing entity reference
     * @param length Text length
     * @return Length of text without entity reference.
     */
    protected static final int parseEntity(char[] text, int offset, int length)
    {
        // Reads hex digit pairs from offset + 2, shifting eight bits per pair, and replaces the
        // whole reference with one character: "\x41" becomes 'A' and the length drops by 3. "\x4Z"
        // has no complete pair, so it becomes '?' followed by "4Z".
        int num = 0;
        int i;
        
        for (i = offset + 2; i < length; ++i)
        {
            // Read high hex digit
            char ch1;
            ch1 = Character.toUpperCase(text[i++]);
            if (ch1 >= 'A' && ch1 <= 'F')
            {
                ch1 -= 'A';
                ch1 += 10;
            }
            else if (ch1 >= '0' && ch1 <= '9')
            {
                ch1 -= '0';
            }
            else
            {
                // This appears to be the end of the entity reference
                break;
            }
            
            // Read low hex digit
            if (i < length)
            {
                char ch2;
                ch2 = Character.toUpperCase(text[i]);
                if (ch2 >= 'A' && ch2 <= 'F')
                {
                    ch2 -= 'A';
                    ch2 += 10;
                }
                else if (ch2 >= '0' && ch2 <= '9')
                {
                    ch2 -= '0';
                }
                else
                {
                    // This appears to be the end of the entity reference
                    --i;
                    break;
                }
                
                //
                // Append this character to reference number
                //
                num = num << 4 | ch1;
                num = num << 4 | ch2;
            }
            else
            {
                // End of string
                --i;
            }
        } // for
        
        if (num <= 0)
        {
            // Unknown entity becomes '?'
            num = 63;
        }
        
        // The text after the digits moves to offset + 1, and the return value is the new length.
        text[offset] = (char) num;
        System.arraycopy(text, i, text, offset + 1, length - i);
        return length - (i - offset - 1);
    }
    
    /**
     * Returns the IMML color index of the given color, 0 if none matches.
     */
    private static int getColorID( Color c )
    {
        // Reverse of IMML_COLORS for digits 1 to 7; black and any other color give 0.
        int id = 0;
        if ( c != null ) {
            if (c.equals( IMDocument.RED ))
                id = 1;
            else if (c.equals( IMDocument.BLUE ))
                id = 2;
            else if (c.equals( IMDocument.GRAY ))
                id = 3;
            else if (c.equals(IMDocument.LIGHT_BLUE ))
                id = 4;
            else if (c.equals(IMDocument.GREEN ))
                id = 5;
            else if (c.equals(IMDocument.ORANGE ))
                id = 6;
            else if (c.equals(IMDocument.YELLOW ))
                id = 7;
        }
        return id;
    } 
    
    /**
     * Lazily creates the label font, sized from the user's font size.
     */
    private static Font getLabelFont()
    {
        if (currentLabelFont == null)
        {
            final int smaller = 1;
            final int oldSize = userSet_FONT_SIZE;
            
            // Created once from the user size: 18 gives max(11, 18 - 1 - 2) = 15, 12 gives 11, and
            // the unset size -1 gives 11.
            int newSize = Math.max(11, oldSize - smaller - ((oldSize - 12) / 3));
            currentLabelFont = new Font(LABEL_FONT_FAMILY, Font.PLAIN, newSize);
        }
        return currentLabelFont;
    }
    
    private static Font getNewFont(HashMap<TextAttribute, Object> attributes, String family)
    {
        Font font = null;
        // The label family is derived from labelFont with the other attributes and also becomes
        // currentLabelFont.
        if (LABEL_FONT_FAMILY == family || family.equalsIgnoreCase(LABEL_FONT_FAMILY))
        {
            attributes.remove(TextAttribute.FAMILY);
            font = labelFont.deriveFont(attributes);
            attributes.put(TextAttribute.FAMILY, family);
            currentLabelFont = font;
        }
        else
        {
            font = FontCache.getFont(attributes, null);
            if (null == font && !family.isBlank())
            {	
                // When FontCache has no font, a near-monospaced font found earlier is used,
                // rederived for the requested size and bold or italic when they differ.
                if ( spaceNotEvenFontsMap.containsKey(family))
                {
                    font=spaceNotEvenFontsMap.get(family);
		    
		    // The backup font may not have the requested size, so derive one.
                    Object obj;
                    obj = attributes.get(TextAttribute.SIZE);
                    if (obj != null && obj instanceof Number)
                    {
                        int size = ((Number) obj).intValue();
                        if (size > 0 && font.getSize() != size)
                        {
                            int style = 0;
                            obj = attributes.get(TextAttribute.WEIGHT);
                            if (obj != null && obj instanceof Float)
                                if (((Float) obj).equals(TextAttribute.WEIGHT_BOLD))
                                style = Font.BOLD;
                            obj = attributes.get(TextAttribute.POSTURE);
                            if (obj != null && obj instanceof Float)
                                if (((Float) obj).equals(TextAttribute.POSTURE_OBLIQUE))
                                style |= Font.ITALIC;
                            font = font.deriveFont(style, (float) size);
                        }
                    }
                    
                    CDebug.info("IMDocument","getNewFont() using alternative font '" + family + "', size " + font.getSize()+", style "+font.getStyle() );
                }
            }
            
        }
        
        if (null == font)
            CDebug.info("IMDocument","getNewFont() returned null with '"+family+"'");
        return font;
    }

	// ---- nested class from IMDocument.11.java

    
    
    /**
     * Twisty triangle that shows or hides a named block of the document.
     */
    private static final class DisclosureTriangle
    	extends TwistyTriangle
    	implements ActionListener, PropertyChangeListener
    {
        private final IMDocument document;
        
        /**
         * Takes its initial state from the document, listens to its block's property through a
         * weak delegate, and toggles the block when clicked.
         */
        DisclosureTriangle(String s, IMDocument d, boolean open)
        {
            super(open);
            setActionCommand(s);
            document = d;
            document.addPropertyChangeListener(s, new WeakPropertyChangeDelegate(this));
            setSelected(document.isVisible(s));
            setCursor(GraphicsUtilities.LINK_CURSOR);
            addActionListener(this);
        }
        
        public float getAlignmentY()
        {
            // Alignment 1.0 makes the bottom edge the point aligned with the line.
            return 1.0f;
        }
        
        public void actionPerformed(ActionEvent e)
        {
            String target = e.getActionCommand();
            if (target != null)
            {
                // Sets visibility and fires a whole-document CHANGE event under the write lock, so
                // every view re-evaluates hidden runs.
                document.writeLock();
                DefaultDocumentEvent dde = document.new DefaultDocumentEvent(
                                                                             0, document.getLength(), DocumentEvent.EventType.CHANGE );
                document.setVisible(target, isSelected());
                dde.end();
                document.fireChangedUpdate(dde);
                document.writeUnlock();
            }
        }
        
        public void propertyChange(PropertyChangeEvent e)
        {
            // Keeps the triangle in step when another party changes the block's visibility.
            setSelected(document.isVisible(getActionCommand()));
        }
}


	// ---- nested class from IMDocument.11.java
//End - inner class - DisclosureTriangle
    
    
    //
    // Comment texts found in IMML, matched again while the text is laid out.
    //
    static class CommentStr
    {
        /**
         * Found comment texts, used by fixLeftSideAlignsAll to find the comment and by parseIMML
         * to recognise comment text while parsing 'G'.
         */
        private static char[] COMMENT_CHARS_ENG = { 'C','o','m','m','e','n','t',':' };
        private static String COMMENT_INDICATOR_ENG = "\\#sttl:\\\\B5\\Comment:";
        private static char[] COMMENT_CHARS_OTRHER = null;
        private static String COMMENT_INDICATOR_OTHER = null;
        /**
         * Length of the shorter indicator, English or localized; isAtComment needs at least this
         * many characters before the position.
         */
        private static int COMMENT_CHARS_MINLEN = COMMENT_CHARS_ENG.length;
        private static Point cmtRet = new Point(-1,-1);
        
        private boolean foundAndUsed = false;
        private char[] comment = null;
        
        private static CommentStr[] comments = new CommentStr[4];
        private static int commentCount = 0;
        
        // Localized comment indicator for non-English installs
        static
        {
            // Non-English installs use the resource text with a colon; Japanese, Chinese and
            // Spanish locales replace it with a fixed literal, and text still starting with
            // "Comment" gets no alternate indicator.
            if ( !CUtils.isEnglishNative() )
            {
                String tcomment = GUIResources.getText("column", "Comment");
                if ( tcomment != null && !tcomment.isBlank() )
                {
                    if ( !tcomment.endsWith(":") )
                        tcomment = tcomment+":";
                } else
                {
                    tcomment = "Comment:";             
                }
                
                if ( !tcomment.isEmpty() && StringUtils.startsWithSubstr(tcomment, "Comment", false) )
                {
                    tcomment = null;
                } else if (CUtils.isJapaneseLocale() )
                {
                    // Japanese
                    tcomment = "\u303b\u30e1\u30f3\u30c8:";
                } else if (CUtils.isChineseLocale() )
                {
                    // Chinese (Simplified)
                    tcomment = "\u8bc4\u8bba:";
                } else if (CUtils.isSpanishLocale() )
                {
                    tcomment = "comentario:";
                }
                
                if (null != tcomment && !tcomment.isBlank())
                {
                    COMMENT_INDICATOR_OTHER = "\\#sttl:\\\\B5\\" + tcomment;
                    if ( null != COMMENT_INDICATOR_OTHER && !COMMENT_INDICATOR_OTHER.isBlank())
                    {
                        COMMENT_CHARS_OTRHER = tcomment.toCharArray();

                        if ( COMMENT_CHARS_OTRHER.length < COMMENT_CHARS_MINLEN )
                            COMMENT_CHARS_MINLEN = COMMENT_CHARS_OTRHER.length;
                    }
                }
            }
        }
        
        /**
         * Resets records up to commentCount and clears the slots after them, so extractComments
         * starts fresh.
         */
        private static void initComments()
        {
            int k = 0;
            for ( k = 0; k< commentCount; k++ )
                if ( comments[k] != null )
                {
                    comments[k].foundAndUsed = false;
                    comments[k].comment = null;
                }
            for ( ; k< comments.length; k++ )
                comments[k] = null;
            
            commentCount = 0;
        }
        
        /**
         * Grows to the next multiple of four above count (5 becomes 8), keeping existing records,
         * and clears every used mark.
         */
        private static void checkCommentsArray(int count)
        {
            int k=0;
            if ( count >= comments.length )
            {
                int newSize = (1+count/4) * 4;
                CommentStr[] tempNew = new CommentStr[newSize];
                
                for (k = 0; k< comments.length; k++ )
                    if ( comments[k] != null )
                    {
                        tempNew[k] = comments[k];
                    } else
                    {
                        tempNew[k] = null;
                    }
                comments = tempNew;
            }
            
            for (k = 0; k< comments.length; k++ )
                if ( comments[k] != null )
                {
                    comments[k].foundAndUsed = false;
                }
        } // grows the array if needed and clears the used marks
        
        static int indexOfComment(StringBuilder sbMulti, int startAtPos, StringBuilder useCmt, Point usePointRet)
        {
            // English is searched first, then the localized indicator; usePointRet.x gets the
            // indicator's length and useCmt the trimmed rest of the text.
            int indicatorLength = COMMENT_INDICATOR_ENG.length();
            int k = sbMulti.indexOf(COMMENT_INDICATOR_ENG, startAtPos);
            if ( k >= 0 && usePointRet != null)
                usePointRet.x = COMMENT_INDICATOR_ENG.length();
            
            if ( k < 0 && null != COMMENT_INDICATOR_OTHER )
            {
                k = sbMulti.indexOf(COMMENT_INDICATOR_OTHER, startAtPos);
                indicatorLength = COMMENT_INDICATOR_OTHER.length();
                if ( k >= 0 && usePointRet != null)
                    usePointRet.x = COMMENT_INDICATOR_OTHER.length();
            }
            
            if ( k >= 0 && useCmt != null)
            {
                useCmt.setLength(0);
                useCmt.append( sbMulti.substring(k+indicatorLength, sbMulti.length()).trim() );
            }
            return k;
        }
        
        /**
         * Looks only within a few characters before currentI, at most 8 start positions, English
         * first.
         */
        private static int indexOfCommentStartChars(char[] txt, int length, int currentI, Point usePointRet)
        {
            // Search only a few characters back from currentI for the comment start
            int start = IMDocument.indexOfChars(txt, currentI-COMMENT_CHARS_ENG.length-4,
                                                COMMENT_CHARS_ENG, 8);
            if ( start >= 0 && usePointRet != null)
                usePointRet.x = COMMENT_CHARS_ENG.length;
            
            if ( start < 0 && COMMENT_CHARS_OTRHER != null )
            {
                start = IMDocument.indexOfChars(txt, currentI-COMMENT_CHARS_OTRHER.length-4,
                                                COMMENT_CHARS_OTRHER, 8);
                
                if ( start >= 0 && usePointRet != null )
                    usePointRet.x = COMMENT_CHARS_OTRHER.length;
            }
            
            return start;
        }
        
        static int extractComments(StringBuilder multiTxt)
        {
            // First counts indicators to size the array, then stores each non-blank comment, from
            // after the indicator to the next "\#" or "\B5\", without trailing line breaks.
            int k = indexOfComment(multiTxt, 0, null, cmtRet);
            int count = 0;
            
            while ( k >= 0 )
            {
                count ++;
                k += cmtRet.x; //length to offset over IndicatorComment
                k = indexOfComment(multiTxt, k+1, null, cmtRet);
            }
            
            if ( count >= comments.length )
                checkCommentsArray(count);
            
            //Now retrieve them
            int index = 0;
            String comment = null;
            k = indexOfComment(multiTxt, 0, null, cmtRet);
            
            while ( k >= 0 && k < multiTxt.length() && index < count )
            {
                if ( comments[index] == null )
                    comments[index] = new CommentStr();
                comments[index].foundAndUsed = false;
                k+=cmtRet.x+1;
                
                int kEnd = StringUtils.minPosOfSubStrs2(multiTxt, k+2, "\\#", "\\B5\\", null);
                while ( kEnd > 0 && multiTxt.charAt(kEnd-1) == '\n' )
                    kEnd --;
                    
                if ( kEnd >= k )
                    comment = multiTxt.substring(k, kEnd);
                else
                    comment = multiTxt.substring(k);
                    
                if ( !comment.trim().isBlank() )
                {
                    comments[index].comment = comment.toCharArray();
                    index++;
                }
                
                // A comment ending at an "\#end:" tag continues past that tag, and a newline is
                // inserted there if none is at or just after it.
                if ( kEnd >= 0 && kEnd < multiTxt.length() )
                {
                    int t = kEnd+"\\#end:".length();
                    if ( t < multiTxt.length() )
                    {
                        String sAfter = multiTxt.substring(kEnd, t+1);
                        if ( sAfter.indexOf("\\#end:") >= 0 )
                        {
                            t = multiTxt.indexOf("\\", t);
                            
                            if ( t >= 0 )
                                kEnd = t+1;
                        }
                    }
                    
                    if ( multiTxt.charAt(kEnd) != '\n' && multiTxt.charAt(kEnd+1) != '\n' )
                        multiTxt.insert(kEnd, '\n');
                    
                    k = indexOfComment(multiTxt, kEnd, null, cmtRet);
                } else
                {
                    k = -1; //failsafe
                }
            }
            
            commentCount = index;
            return index;
        }
        
        /**
         * Matches only the first comment not yet used: its label must begin shortly before
         * currentI and its text within two characters of it. A match marks the comment used, so
         * comments match once each and in order.
         */
        static boolean isAtComment(char[] txt, int length, int currentI)
        {
            if ( commentCount <= 0 || comments[0] == null )
                return false;
            
            if ( currentI > COMMENT_CHARS_MINLEN )
            {
                int k = 0;
                for ( ; k< commentCount; k++ )
                {
                    if ( !comments[k].foundAndUsed )
                        break;
                }
                
                if ( k < commentCount && !comments[k].foundAndUsed )
                {
                    int comStart = indexOfCommentStartChars(txt, length, currentI, cmtRet); //limit amount to look back
                    
                    if ( comStart >= 0 && ((comStart+cmtRet.x) <= currentI) )
                    {
                        int t = IMDocument.indexOfChars(txt, currentI-2, comments[k].comment, 4);
                        if ( t >= 0 && Math.abs(t - currentI) <= 2 )
                        {
                            comments[k].foundAndUsed = true;
                            return true;
                        }
                    }
                }
            }
	    
	    return false;
	}
}

}

