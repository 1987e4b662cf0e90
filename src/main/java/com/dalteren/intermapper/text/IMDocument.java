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

public final class IMDocument extends DefaultStyledDocument implements BoundPropertyChanges {
    public static final String LINK = "link";
    public static final char URL_CHAR = '=';
    public static final char PAIR_DELIMITER = ':';
    public static final String BEGIN = "begin";
    public static final String END = "end";
    public static final String SHOW = "show";
    public static final String HIDE = "hide";
    /**
     * Group 1 is everything between '#' and the last ':'. Group 2 may contain neither ':' nor a
     * backslash. For example, "#a:b:show" gives "a:b" and "show".
     */
    public static final String ACTION_REGEX = "^#(.+):([^:\\\\]+)$";
    private static final StyleContext STYLE_CONTEXT = WeakStyleContext.getDefaultWeakStyleContext();
    /**
     * False only on a Mac with the 4.2 version numbers.
     */
    private static final boolean ALLOW_ITALIC = !CUtils.isMac || CUtils.JAVA_VERSION_MAJOR != 4
            || CUtils.JAVA_VERSION_MINOR != 2;
    private static final char CLOSE_TAG = '\\';
    private static final char ESCAPE_CHAR = '\\';
    private static final char VARIABLE_CHAR = '$';
    private static final char VARIABLE_START = '{';
    private static final char VARIABLE_END = '}';
    public static final int DEFAULT_SIZE = 12;
    public static final int DEFAULT_SIZE_MIN = 11;
    public static final int DEFAULT_SIZE_MAX = 20;
    private static final List<String> monospacedFontNames = new ArrayList<>();
    private static final List<Font> monospacedFonts = new ArrayList<>();
    private final Style paragraphStyle;
    private PropertyChangeSupport propertyChangeSupport;
    private Map<Object, Boolean> namedBlocks;
    // font families that are skipped when searching for monospaced fonts
    static final String[] badFontFamilies = {"Symbol", "Wingdings", "HoloLens MDL2 Assets", "MS Outlook",
            "MS Reference Specialty", "MT Extra", "Marlett", "Segoe MDL2 Assets", "Webdings", "Palace Script MT",
            "Goha-Tibeb Zemen", "Estrangelo Edessa", "Hershey", "KacstArt", "Dingbats", "STIXIntegralsD",
            "STIXIntegralsSm", "STIXIntegralsUp", "STIXIntegralsUpD", "Cursor", "SimSun-ExtB", "MS Gothic"};
    private static final int TEST_FONT_SIZE = 20;
    private static final int LOCAL_TEST_LEN = 10;
    private static final String LONG_SPACES = "                                                                                                            ";
    private static final String TEST_ENGLISH_TEXT = "Device Status";
    private static final String TEST_CHINESE_TEXT = "\u8bbe\u5907\u72b6\u6001";
    private static final String TEST_JAPANESE_TEXT = "\u30c7\u30d0\u30a4\u30b9 \u30b9\u30c6\u30fc\u30bf\u30b9";
    private static final String TEST_SPANISH_TEXT = "Estado de Dispositivo";

    static boolean isBadFontFamily(String family) {
        for (int k = 0; k < badFontFamilies.length; k++) {
            // Substring match, so any family whose name contains a listed entry is excluded.
            if (family.indexOf(badFontFamilies[k]) >= 0) return true;
        }
        return false;
    }

    private static final Map<String, Font> spaceNotEvenFontsMap = new HashMap<>();
    private static final List<String> absulteEvenFonts = new ArrayList<>();
    // pools of reusable objects, filled by reusePoint / reuseBuffer
    private static final List<Point> reusedPoints = new ArrayList<>();
    private static final List<StringBuilder> reusedBuilders = new ArrayList<>();
    private static final String MonospacedName = "font-family-Monospaced";
    private static final Style Monospaced;
    public static final String MONOSPACED = "Monospaced";
    private static final String SansSerifName = "font-family-SansSerif";
    private static final Style SansSerif;
    private static final String SANSSERIF = "SansSerif";
    private static final String LabelFontName = "font-family-Label";
    private static final Style LabelFontStyle;
    private static final String LABEL_FONT_FAMILY;
    private static final String boldName = "font-bold";
    private static final Style bold;
    private static final String italicName = "font-italic";
    private static final Style italic;
    private static final String plainName = "font-plain";
    private static final Style plain;
    private static final String underlineName = "font-underline";
    private static final Style underline;
    private static final String blackName = "color-black";
    private static final Style black;

    static final Point grabLocalPoint() {
        if (reusedPoints.size() > 0) {
            // Reused points always come back as (-1, -1), the same as new ones.
            Point pt = reusedPoints.remove(0);
            pt.x = -1;
            pt.y = -1;
            return pt;
        }
        return new Point(-1, -1);
    }

    static final StringBuilder grabLocalBuffer(int initSize) {
        if (reusedBuilders.size() > 0) {
            StringBuilder builder = reusedBuilders.remove(0);
            if (builder.capacity() < initSize) builder.ensureCapacity(initSize);
            // Clears old contents but keeps the capacity.
            builder.setLength(0);
            return builder;
        }
        return new StringBuilder(initSize);
    }

    static final StringBuilder grabLocalBuffer(String initStr) {
        // Capacity is at least 32. For example, "abc" gets 32 and a 40-character string gets 41.
        int initSize = initStr != null ? initStr.length() + 1 : 32;
        StringBuilder builder = grabLocalBuffer(Math.max(32, initSize));
        if (initStr != null && initStr.length() > 0) builder.append(initStr);
        return builder;
    }

    static final StringBuilder grabLocalBuffer() {
        return grabLocalBuffer(32);
    }

    static final void reusePoint(Point pt) {
        // Point.equals compares coordinates, so a different point with the same x and y as a
        // pooled one is not added. A pooled object must not be used by the caller after it is
        // handed back.
        if (pt != null && reusedPoints.indexOf(pt) < 0) reusedPoints.add(pt);
    }

    static final void reuseBuffer(StringBuilder builder) {
        if (builder != null && reusedBuilders.indexOf(builder) < 0) reusedBuilders.add(builder);
    }

    private static Font getFontInList(Font[] fontArray, String family) {
        for (Font font : fontArray) {
            // Needs an exact family match in plain style. Returns null when there is none.
            if (font.getStyle() == Font.PLAIN && family.equals(font.getFamily())) return font;
        }
        return null;
    }

    private static boolean isPlainFont(Font font) {
        if (font.getStyle() != Font.PLAIN) return false;
        // Also rejects faces whose name says bold or italic even though their style reports plain.
        String name = font.getName().toUpperCase();
        return name.indexOf("BOLD") < 0 && name.indexOf("ITALIC") < 0;
    }

    public static String getIMMLSamlpleStr() {
        // A non-English locale without its own sample falls back to the English text.
        if (!CUtils.isEnglishNative()) {
            if (CUtils.isJapaneseLocale()) return TEST_JAPANESE_TEXT;
            else if (CUtils.isSpanishLocale()) return TEST_SPANISH_TEXT;
            else if (CUtils.isChineseLocale()) return TEST_CHINESE_TEXT;
        }
        return TEST_ENGLISH_TEXT;
    }

    public static int searchForMonoFonts(List<String> fontNamesOut, List<Font> fontObjsOut) {
        final int TINY_NUMBER_FONTS = 4, ENOUGH_NUMBER_FONTS = 8;
        final String FONT_TEST_TEXT = getIMMLSamlpleStr();
        final boolean isCJKLocale = CUtils.isJapaneseLocale() || CUtils.isChineseLocale();
        // With a null list the names are gathered locally, and only the count reaches the caller.
        if (fontNamesOut == null)
            fontNamesOut = new ArrayList<>();
        if (CUtils.isGermanLocale()) { }
        Font[] fontArray = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
        final int MAX_WIDTH_GAP = isCJKLocale ? 10 : 2;   //pixels gap still treated as monospaced
        final int MAX_WIDTH_GAP_x10 = MAX_WIDTH_GAP * 10;
        final String TEST_SPACES_STR = LONG_SPACES.substring(0, LOCAL_TEST_LEN);
        List<Font> closestToMonoFonts = new ArrayList<>();
        int minDiff = -1;
        for (int k = 0; k < fontArray.length; k++) {
            Font font = fontArray[k];
            String family = font.getFamily();
            // Skips styled faces, fonts that cannot draw the English sample, families already
            // listed, including those the caller passed in, and excluded families. This keeps one
            // font per family.
            if (!isPlainFont(font) || font.canDisplayUpTo(TEST_ENGLISH_TEXT) >= 0
                    || fontNamesOut.indexOf(family) >= 0 || isBadFontFamily(family)) continue;
            Font derived = font.deriveFont(font.getStyle(), TEST_FONT_SIZE);
            float wWidth = GraphicsUtilities.getTextWidthF("WWWWWWWWWW", derived);
            float iWidth = GraphicsUtilities.getTextWidthF("IIIIIIIIII", derived);
            float spaceWidth = GraphicsUtilities.getTextWidthF(TEST_SPACES_STR, derived);
            // Ten W's and ten I's are measured at size 20. For example, 120.0 px against 119.0 px
            // gives a gap of 1, which is within 2 px.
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
                if (CUtils.isEnglishNative())
                    qualified = true;
                else if (font.canDisplayUpTo(FONT_TEST_TEXT) == -1) {
                    float spaceW = GraphicsUtilities.getTextWidthF(LONG_SPACES.substring(0, LOCAL_TEST_LEN), derived);
                    // Scales the sample width to LOCAL_TEST_LEN characters so it can be compared
                    // with ten spaces. For example, the 21-character Spanish sample measuring 210
                    // px becomes 100 px.
                    float tWidth = GraphicsUtilities.getTextWidthF(FONT_TEST_TEXT, derived) * LOCAL_TEST_LEN / FONT_TEST_TEXT.length();
                    widthDiff = (int) Math.abs(tWidth - spaceW);
                    if (widthDiff <= 2) qualified = true;
                    else if (widthDiff <= MAX_WIDTH_GAP_x10) qualified = true;
                    else {
                        int s = (int) (spaceW + 0.5F), t = (int) (tWidth + 0.5F);
                        if (t % s == 0)  //check it's a multiple
                            qualified = true;
                    }
                    candisplay = true;
                }
                if (qualified) {
                    if (wWidth == iWidth && iWidth == spaceWidth)
                        absulteEvenFonts.add(family);  //special kind
                    else spaceNotEvenFontsMap.put(family, font);

                    fontNamesOut.add(family);
                    if (fontObjsOut != null)
                        fontObjsOut.add(font);
                }
            }
            // Only fonts whose gap is no larger than the smallest gap seen so far are appended, so
            // later entries in closestToMonoFonts are the closer ones.
            if (!qualified && candisplay && fontNamesOut.size() < ENOUGH_NUMBER_FONTS)
                if (minDiff < 0 || minDiff >= widthDiff) {
                    minDiff = widthDiff;
                    closestToMonoFonts.add(font);
                }
        }
        if (fontNamesOut.size() < ENOUGH_NUMBER_FONTS) {
            int xCount;
            // Near-monospaced fallbacks are used only when fewer than TINY_NUMBER_FONTS fonts
            // qualified.
            if (fontNamesOut.size() < TINY_NUMBER_FONTS && (xCount = closestToMonoFonts.size()) > 0) {
                int count_diff = ENOUGH_NUMBER_FONTS - fontNamesOut.size();
                // Takes the last count_diff candidates, which are the closest. For example, with 3
                // names found and 9 candidates, count_diff is 5 and t starts at 4, so indices 4 to
                // 8 are added.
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
            // If the label family is not installed, a new Font of that name is tried. It is added
            // only if it can draw the locale sample.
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
            // Monospaced is not retried when the label family is Monospaced, since the step above
            // already handled that name.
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

    public IMDocument() {
        super(STYLE_CONTEXT);
        // "main" derives from the default style, and "paragraph" derives from "main". The first
        // paragraph gets "main" as its logical style.
        Style logicalStyle = addStyle("main", getStyle(StyleContext.DEFAULT_STYLE));
        paragraphStyle = addStyle("paragraph", logicalStyle);
        setLogicalStyle(0, logicalStyle);
    }

    @Override
    public void replace(int offset, int length, String newText, AttributeSet attr) throws BadLocationException {
        // One write lock spans both steps, so other threads never see the removed text before the
        // insert. An empty newText makes this a plain removal.
        writeLock();
        try {
            remove(offset, length);
            insertString(offset, newText, attr);
        } finally {
            writeUnlock();
        }
    }

    public void dispose() {
        // After this, every block reads as visible again.
        if (namedBlocks != null) {
            namedBlocks.clear();
            namedBlocks = null;
        }
    }

    public boolean isVisible(AttributeSet attr) {
        boolean visible = true;
        Object block;
        if (namedBlocks != null) {
            for (Iterator<Object> itr = getBlockNames(); itr.hasNext() && visible; ) {
                block = itr.next();
                // only blocks the attributes belong to can hide them
                Object inBlock = attr.getAttribute(block);
                // An attribute set is hidden only when it carries TRUE under a block name and that
                // block is hidden. The loop stops at the first hidden block.
                visible = inBlock == null || !Boolean.TRUE.equals(inBlock) || isVisible(block);
            }
        }
        return visible;
    }

    public boolean isVisible(Object block) {
        boolean visible = true;
        if (namedBlocks != null) {
            Boolean value = namedBlocks.get(block);
            // A null block and an unknown block are visible. Only an explicit FALSE hides a block.
            visible = block == null || !Boolean.FALSE.equals(value);
        }
        return visible;
    }

    public void setVisible(Object block, boolean visible) {
        if (namedBlocks == null) namedBlocks = new HashMap<>(4);
        Boolean newValue = visible;
        // The first call has a null old value, so an event always fires. Later calls with an
        // unchanged value fire nothing, because PropertyChangeSupport skips equal old and new
        // values.
        Boolean oldValue = namedBlocks.put(block, newValue);
        firePropertyChange(block != null ? block.toString() : null, oldValue, newValue);
    }

    public Iterator<Object> getBlockNames() {
        if (namedBlocks != null)
            return namedBlocks.keySet().iterator();
        else return EmptyIterator.getInstance();
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // The support object is created lazily. Until a listener is added, firePropertyChange does
        // nothing.
        if (propertyChangeSupport == null) propertyChangeSupport = new SwingPropertyChangeSupport(this);
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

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
                        // Extends the run while the following elements still contain the changed
                        // style.
                        if (attr != style && (attr == null || !attr.containsAttributes(style))) {
                            break;
                        }
                        lastElem = elem;
                    }

                    int len;
                    // Example: a run starting at 10, with the next non-matching element at 25,
                    // gives length 15. Otherwise the last element's end plus one is used, so an
                    // end of 40 gives 31.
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
        // Events are fired only after the element walk is complete, so listeners never run during
        // the iteration.
        events.forEach(this::fireChangedUpdate);
        events.clear();
    }

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        // Null or empty text inserts nothing and fires no event.
        if ((str == null) || (str.length() == 0)) {
            return;
        }
        Style attr = null;
        if (a instanceof Style) attr = (Style) a;
        else if (a != null) {
            // A non-Style attribute set is copied into a new unnamed style. A null set stays null.
            attr = addStyle(null, null);
            attr.addAttributes(a);
        }

        char[] chars = str.toCharArray();
        insertChars(offs, chars, 0, chars.length, attr);
    }

    public void insertChars(int offs, char[] text, int buffOffset, int buffLength) throws BadLocationException {
        // Inserts the characters with no attributes.
        insertChars(offs, text, buffOffset, buffLength, null);
    }

}
