package com.dalteren.intermapper.text;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.font.TextAttribute;
import java.awt.geom.GeneralPath;
import java.text.AttributedCharacterIterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * A styled document whose insertChars parses IMML: backslash escapes and formatting sequences,
 * ${key} expansion, and newlines as paragraph breaks. All elements are inserted in one batch.
 */
public final class IMDocument extends DefaultStyledDocument implements BoundPropertyChanges {
    private static final StyleContext STYLE_CONTEXT = WeakStyleContext.getDefaultWeakStyleContext();
    /**
     * Italic is disabled only on Mac when the Java version fields are major 4 and minor 2.
     */
    private static final boolean ALLOW_ITALIC = !CUtils.isMac || CUtils.JAVA_VERSION_MAJOR != 4
            || CUtils.JAVA_VERSION_MINOR != 2;
    private final Style paragraphStyle;
    private Map<Object, Boolean> namedBlocks;
    private static final Style Monospaced;
    private static final Style SansSerif;
    private static final Style LabelFontStyle;
    private static final String LABEL_FONT_FAMILY;
    private static final Style bold;
    private static final Style italic;
    private static final Style plain;
    private static final Style underline;
    private static final Style black;
    public static final class LinkAttribute extends AttributedCharacterIterator.Attribute { protected LinkAttribute(String name) { super(name); } }
    public static final class NamedBlockAttribute extends AttributedCharacterIterator.Attribute { protected NamedBlockAttribute(String name) { super(name); } }
    public static final class ShapeAttribute extends AttributedCharacterIterator.Attribute {
        protected ShapeAttribute(String name) { super(name); }
        public static class Value {
            public final String name; public final GeneralPath path; public final float size;
            Value(String s, GeneralPath gp, float width) { name = s; path = gp; size = width; }
        }
    }

    /** Parses IMML markup in text and inserts the resulting elements at offs.
    */
    public int insertChars(int offs, char[] text, int buffOffset, int buffLength, Style attr) throws BadLocationException {
        Style paraStyle = null;
        // With no style given, start from a new unnamed one, since the parser adds attributes to
        // attr in place.
        if (attr == null) attr = addStyle(null, null);
        int start = 0;
        LinkedList<ElementSpec> elements = new LinkedList<ElementSpec>();
        ElementSpec elem;   //reused placeholder var
        // 6 is Swing's OriginateDirection, which starts a new run. 4 is JoinPreviousDirection,
        // used for the content that follows within the same run.
        short direction = 6;

        for (int i = buffOffset; i < buffLength; i++) {
            // very simple parser, which directly processes only single-char sequences
            char ch = text[i];
            if (ch == '\\') {
                // A lone backslash at the very end stays in the text as plain content.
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
                    System.arraycopy(text, i+1, text, i, --buffLength-i);
                    i--;
                    i--;    // step back so the newline is handled as a paragraph break
                } else if (ch == 't') {
                    // tab character
                    text[i-1] = '\t';
                    System.arraycopy(text, i+1, text, i, --buffLength-i);
                    // A tab is plain content; i-- makes scanning resume right after it.
                    i--;
                } else if (ch == 'x') {
                    // four-digit hex character code
                    int num = 0;
                    // Hex escape: the backslash is at i-1 and the 'x' is at i, so after i++ the
                    // digits start at i. start is borrowed as the end bound i+4, and the caller's
                    // start is kept in j. Up to four hex digits are read, and reading stops early
                    // at any other char, so "\x41z" gives 'A' followed by 'z'.
                    int j = start;
                    i++;
                    for (start = i + 4; i < start; i++) {
                        if ((ch = Character.toUpperCase(text[i])) >= 'A' && ch <= 'F')
                            ch = (char) (0xa + (ch - 'A'));
                        else if (ch >= '0' && ch <= '9')
                            ch -= '0';
                        else
                            break;
                        num = (num << 4) | ch;
                    }
                    // Four digits keep num within 0..0xFFFF. With no digits at all, as in "\xzz",
                    // num is 0 and the result is "?zz".
                    if (num <= 0) num = '?';    //never allow NULL to be inserted
                    // Stepping back six from the bound lands on the backslash, where the decoded
                    // char is written. The rest, from the first unread char, is shifted down
                    // behind it, and i is left on the decoded char so it is not parsed again.
                    start -= 6;
                    text[start] = (char) num;
                    System.arraycopy(text, i, text, start+1, buffLength-i);
                    buffLength -= i-start-1;
                    i = start;
                    start = j;
                    continue;
                } else {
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
                    // i starts on the first command char. Because ch is tested only after the
                    // increment, the loop ends one past the closing backslash, or at buffLength
                    // when there is none.
                    for (; i < buffLength && ch != '\\'; i++) {
                        ch = text[i];
                        // '!' affects only the command right after it, because clearState is reset
                        // after every other char. So "\!bi\" turns bold off and turns italic on.
                        if (ch == '!') {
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
                            // '+' and '-' step one point from the style's size, or from
                            // labelFont's size when the style has none.
                            Integer size = (Integer) attr.getAttribute(StyleConstants.FontSize);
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
                            // key is everything before the last colon, so a block name cannot
                            // contain a colon: "\#show:a:b\" becomes a link. '=' never records a
                            // colon, so it always makes a link.
                            if (lastColon > i) {
                                key = new String(text, i+1, lastColon-(i+1));
                                int valueLength = len-(lastColon+1);
                                String value = new String(text, lastColon+1, valueLength);
                                if ("show".equalsIgnoreCase(key)) {
                                    // insert a new ElementSpec here for an embedded twisty component
                                    if (namedBlocks == null || !namedBlocks.containsKey(value)) setVisible(value, true);
                                    paraStyle = addStyle(null, attr);
                                    StyleConstants.setComponent(paraStyle, new DisclosureTriangle(value, this, true));
                                    // The component element spans the sequence text itself, from
                                    // the '#' up to the closing backslash.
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
                                    // The text that follows is marked with an attribute named
                                    // after the block: TRUE inside it and FALSE after it.
                                    attr.addAttribute(value, Boolean.TRUE);
                                } else if ("end".equalsIgnoreCase(key)) {
                                    attr.addAttribute(value, Boolean.FALSE);
                                }else key = null;
                            }
                            if (key == null) {
                                String value = new String(text, i, len-i);
                                attr.addAttribute("link", value);
                                start = len;
                            }
                            // Jump to the closing backslash, or to the last char when there is
                            // none. Forcing ch makes the loop exit after this pass.
                            if (len < buffLength) i = len;
                            else i = buffLength-1;
                            ch = '\\';
                        }break;
                        default:
                            break;
                        }
                        clearState = false;
                    }
                    // The finished style becomes the attributes of the text after the sequence. A
                    // new child style that resolves through it gathers the next sequence, so
                    // settings accumulate from one sequence to the next.
                    paraStyle = attr;
                    attr.removeAttribute(StyleConstants.NameAttribute);
                    attr = addStyle(null, paraStyle);
                    direction = 6;
                    // Content restarts after the closing backslash. The i-- lets the loop
                    // increment land on that first char, which may itself be a backslash or a
                    // newline.
                    start = i--;
                }
            } else if (ch == '$') {
                // ${key} expands to a preference or system property
                if (i+2 < buffLength && text[i+1] == '{') {
                    int len;
                    for (len = i+2; len < buffLength; len++) {
                        if (text[len] == '}') break;
                    }
                    // An unclosed "${" or an empty "${}" stays as literal text.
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
                    // len-i+1 is the length of the whole "${key}" token. For example, "${ab}" is 5
                    // chars, so a 7-char value gives delta 2 and a 3-char value gives -2.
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
                    // i ends on the last substituted char, so the value is never scanned for
                    // markup or expansion.
                    i = i+prop.length-1;
                }
            } else if (ch == '\r' || ch == '\n') {
                // The newline stays in the content, then the paragraph is closed and a new one
                // opened with paragraphStyle. So "\r\n" makes two paragraph breaks.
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
        return getLength() - len;
    }

    public static String applyFont(final String immlText, Font f) {
        String newIMML;
        if (immlText != null) {
            StringBuilder imml = grabLocalBuffer(10+immlText.length()); // room for the leading tags
            // Builds "\G" followed by i, b, u and the size steps, then a closing backslash. For
            // example, bold 14 pt gives "\Gb++\" before the text. Null text yields null.
            imml.append("\\G");
            if (f.isItalic()) imml.append('i');
            if (f.isBold()) imml.append('b');
            Object underlineAttribute = f.getAttributes().get(TextAttribute.UNDERLINE);
            // Any underline value other than null and -1 counts as underlined.
            if (underlineAttribute != null && !Integer.valueOf(-1).equals(underlineAttribute)) imml.append('u');
            adjustFontSize(imml, imml.length(), f);
            imml.append('\\');
            imml.append(immlText);
            newIMML = imml.toString();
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
        if (f != null) {
            int fontSize = f.getSize();
            // 12 pt is the base: each point below adds a '-' and each point above adds a '+'. For
            // example, 10 gives "--" and 15 gives "+++". Inserting the same char at pos keeps the
            // run together.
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
    private static final Style red;
    private static final Color RED = Color.red;
    private static final String blueName = "color-blue";
    private static final Style blue;
    private static final Color BLUE = Color.blue;
    private static final String grayName = "color-gray";
    private static final Style gray;
    private static final Color GRAY = Color.gray;
    private static final String lightblueName = "color-lightblue";
    private static final Style lightblue;
    private static final Color LIGHT_BLUE = new Color(0x4040EE);
    private static final String greenName = "color-green";
    private static final Style green;
    private static final Color GREEN = new Color(0x108010);
    private static final String orangeName = "color-orange";
    private static final Style orange;
    private static final Color ORANGE = new Color(0xFA7D00);
    private static final String yellowName = "color-yellow";
    private static final Style yellow;
    private static final Color YELLOW = new Color(0xA4A400);

    private static Font labelFont;
    /**
     * The order matches the digit commands in insertChars: 0 black, 1 red, 2 blue, 3 gray, 4
     * lightblue, 5 green, 6 orange, 7 yellow.
     */
    private static final Color[] IMML_COLORS = { BLACK, RED, BLUE, GRAY, LIGHT_BLUE, GREEN, ORANGE, YELLOW };
    private static final String lastUpdate_localized = "\\\\I3G\\"+GUIResources.getText("column", "Last updated");
    private static final String REASON_localized = "\\"+GUIResources.getText("column", "Reason:");
    private static final String ACK_localized = GUIResources.getText("column", "Ack") +':';
    private static String[] IMML_COLOR_TAGS;
    private static StringBuilder realCharsBuf;
    private static final String ZERO_SLASH = "\\0\\", COMMA_ZERO_SLASH = ":"+ZERO_SLASH;
    private static final String ZERO_SAPCE1 = "\\0\\ ";
    private static final char[] ZERO_SAPCE1_CHARS;

    private static final int
        ZS_LEFT_INDEX = 0
    ,   ZS_RIGHT_INDEX = 1
    ,   ZS_REALCHAR_WIDTH = 2
    ,   ZS_SPACES_AFTER = 3
    ,   ZS_LEFT_PATTERN_INDEX = 4
    ,   ZS_RITE_PATTERN_INDEX = 5
    ,   ZS_CURLINE_START = 6
    ,   ZS_NEXTLINE_START = 7
    ;
    private static final int VCOUNT_PER_ROW = 6;
    private static final int ZS_VALS_RETURNED_X4 = VCOUNT_PER_ROW<<2;
    /** how many (maximum) rows to find and fix */
    private static int MAX_ROWS_FIXING;
    private static int MAX_ROWS_3OF4;
    private static int MIN_AVG_LINE_LEN;
    private static int[]  tempRets, longIntsArray;
    private static List<Point> knownRowInfos;

    private static String[] leftPattens1, rightPattens1;
    private static String[] leftPattens, rightPattens;
    private static Point posPtx, scanPtx;
    private static StringBuilder immlBuilder;
    private static String COMMA_ZERO_SAPCE1, SPACE_ZERO_SAPCE1;

    private static final int KI3P_REALCHAR_POS = 0;
    private static final int KI3P_COLN_START = 1;//ints for knownRowInfos
    private static final int KI3P_INDEX = 2;
    private static Map<Font, Integer> spaceCharWidthMap;

    private static Map<String, Integer> filledWidthsMap;
    private static final List<String> extraColnRows;
    private static String SPECIAL_TABLE;
    private static String SAVED_TABLE_TAG, EXTRA_COLN_TAG;
    private static final List<String> longestLines;
    private static final StringBuilder tempBuilder;
    private static final int LONG_LINE_MIN_RIGHT = 48;
    private static final int LONG_LINE_MAX_RIGHT = 128;
    private static final String stopChars = " .])>,;:-_?[(<\r\n";
    /**
     * This is stopChars without the opening brackets "[(<".
     */
    private static final String stopForwardChars = " .])>,;:-_?\r\n";
    private static int[] shortLinesInts;

    private static String[] sectionIndicators;
    private static String[] knownTagsRemoved;
    private static final String[] IMML_END_TAGS;
    private static List<String> probeHeadLines;
    private static String[] noneStatusIMMLs;
    private static final String DLG_BACKGROUND = "System Default";
    private static final String DLG_BACKGROUND_OLD = "Dialog Background";
    private static final String DLG_BACKGROUND_JPN = "\u30b7\u30b9\u30c6\u30e0\u306e\u30c7\u30d5\u30a9\u30eb\u30c8";
    private static final String DLG_BACKGROUND_CHN = "\u7cfb\u7edf\u9ed8\u8a8d\u80cc\u666f";
    private static final String DLG_BACKGROUND_SPA = "Sistema por defecto";
    private static final String[] codedIMMLPaneColors;
    private static String[] preferred_fonts;
    private static String userSet_BACKGROUND_DEFAULT, userSet_FONT_NAME_DEFAULT, userSet_FONT_NAME;
    private static int userSet_FONT_SIZE;
    private static String userSet_BACKGROUND;
    private static final String[] replacedTags;
    private static final String[] greenTextTags;
    private static Font currMainFont;
    private static String[] knownTags;
    final static String CMD_DISPLAY_START = "\\#cmd_display_start:\\";
    final static String CMD_DISPLAY_END = "\\#cmd_display_end:\\";
    /** colors, size up/down, monospaced, label font, bold, italic, plain, underline and clear */
    private static final String IMML_SIMPLECMD_CHARS = "01234567+-MmGgBbIiPpUu!";
    final static String hyperLinkeEndChars = "Uu\\";
    private static final String FORWARD_LOOKUP_CHARS = "#!x\r\n=";
    private static Font currentLabelFont;

    public static final LinkAttribute LINK_ATTRIBUTE;
    public static final NamedBlockAttribute NAMED_BLOCK_ATTRIBUTE;
    public static final ShapeAttribute DISCLOSURE_ATTRIBUTE;
}
