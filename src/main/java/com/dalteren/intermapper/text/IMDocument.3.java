package com.dalteren.intermapper.text;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.View;


public final class IMDocument extends DefaultStyledDocument implements BoundPropertyChanges
{
  private static final StyleContext STYLE_CONTEXT = WeakStyleContext
        .getDefaultWeakStyleContext();

  private static final Color BLACK = Color.black;

  private static final Color RED = Color.red;

  private static final Color BLUE = Color.blue;

  private static final Color GRAY = Color.gray;

  private static final Color LIGHT_BLUE = new Color(64, 64, 238);

  private static final Color GREEN = new Color(16, 128, 16);
  
  private static final Color ORANGE = new Color(250, 125, 0);

  private static final Color YELLOW = new Color(164, 164, 0);

  /**
   * The array position is the digit used in IMML color tags, from 0 black through 7 yellow.
   * Reordering changes the color of every tag.
   */
  private static final Color[] IMML_COLORS = {BLACK, RED, BLUE, GRAY, LIGHT_BLUE, GREEN, ORANGE, YELLOW};

  private static final String lastUpdate_localized = "\\\\I3G\\" + GUIResources.getText("column", "Last updated");
  private static final String REASON_localized = "\\" + GUIResources.getText("column", "Reason:");
  
  /**
   * Each style is declared above the static block that fills it, because static blocks run in
   * textual order. The block below also builds the "default" style.
   */
  private static final Style Monospaced = STYLE_CONTEXT.addStyle("font-family-"
        + Font.MONOSPACED, null);
  static {
    StyleContext sc = STYLE_CONTEXT;
    Style defaultStyle = sc.addStyle("default", null);
    StyleConstants.setFontFamily(defaultStyle, Font.MONOSPACED);

    // The default style sets plain explicitly rather than relying on absent attributes.
    StyleConstants.setBold(defaultStyle, false);
    StyleConstants.setItalic(defaultStyle, false);
    StyleConstants.setUnderline(defaultStyle, false);

    StyleConstants.setFontFamily(Monospaced, Font.MONOSPACED);
  }

  private static final Style SansSerif = STYLE_CONTEXT.addStyle("font-family-"
        + Font.SANS_SERIF, null);
  static {
    StyleConstants.setFontFamily(SansSerif, Font.SANS_SERIF);

    // The second call replaces the first, so this style ends up with "Lucida Console", not the
    // logical SansSerif family.
    StyleConstants.setFontFamily(SansSerif, "Lucida Console");
  }

  private static Font labelFont;
  private static final String LABEL_FONT_FAMILY;
  private static final Style LabelFontStyle;
  static {
  	 // Falls back from the look-and-feel label font to a fresh JLabel's font, and to the name
  	 // "SansSerif" if both are null.
  	 String fontFamily = "";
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
  	LabelFontStyle = STYLE_CONTEXT.addStyle("font-family-Label", null);
  	StyleConstants.setFontFamily(LabelFontStyle, LABEL_FONT_FAMILY);
  }

  private static final Style bold = STYLE_CONTEXT.addStyle("font-bold", null);
  static {
    StyleConstants.setBold(bold, true);
  }

  private static final Style italic = STYLE_CONTEXT.addStyle("font-italic", null);
  static {
    StyleConstants.setItalic(italic, true);
  }

  private static final Style underline = STYLE_CONTEXT.addStyle("font-underline",
        null);
  static {
    StyleConstants.setUnderline(underline, true);
  }

  private static final Style plain = STYLE_CONTEXT.addStyle("font-plain", null);
  static {
    StyleConstants.setBold(plain, false);
    StyleConstants.setItalic(plain, false);
    StyleConstants.setUnderline(plain, false);
  }

  private static final Style black = STYLE_CONTEXT.addStyle("color-black", null);
  static {
    StyleConstants.setForeground(black, BLACK);
  }
  
  private static final Style red = STYLE_CONTEXT.addStyle("color-red", null);
  static {
    StyleConstants.setForeground(red, RED);
  }

  private static final Style blue = STYLE_CONTEXT.addStyle("color-blue", null);
  static {
    StyleConstants.setForeground(blue, BLUE);
  }

  private static final Style gray = STYLE_CONTEXT.addStyle("color-gray", null);
  static {
    StyleConstants.setForeground(gray, GRAY);
  }

  private static final Style lightblue = STYLE_CONTEXT.addStyle("color-lightblue",
        null);
  static {
    StyleConstants.setForeground(lightblue, LIGHT_BLUE);
  }

  private static final Style green = STYLE_CONTEXT.addStyle("color-green", null);
  static {
    StyleConstants.setForeground(green, GREEN);
  }

  private static final Style orange = STYLE_CONTEXT.addStyle("color-orange", null);
  static {
    StyleConstants.setForeground(orange, ORANGE);
  }

  private static final Style yellow = STYLE_CONTEXT.addStyle("color-yellow", null);
  static {
    StyleConstants.setForeground(yellow, YELLOW);
  }

  private static void indent(int level) {
    for (int i = 0; i < level; i++) {
      System.out.print('\t');
    }
  }

  public static final Color getIMMLColor(int colorIndex){
  	// Out-of-range indexes, including negative ones, give black rather than throwing.
  	if ( (colorIndex >= 0) && (colorIndex < IMML_COLORS.length) ){
  		return IMML_COLORS[colorIndex];
  	}
  	return BLACK;
  }
  
  /**
   * Only single digits are accepted; 8, 9 and any non-digit give black. Character.isDigit also
   * passes non-ASCII digits, which parseInt reads by their numeric value.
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
  	int index = StringUtils.minPosOfSubStrs(line, offset, IMML_COLOR_TAGS, false, pRet);
  	if ( (index >= 0) && (pRet != null) ) {
  		// Every color tag is three characters long, so the search starts just past whichever tag
  		// matched. With no closing "\0\", the colored run lasts to the end of the line.
  		int k = line.indexOf("\\0\\", index + "\\1\\".length());
  		if ( k < 0 ) {
  			k = line.length();
  		}
  		// Example: in "ab\2\xyz\0\" the tag is at 2 and the closing "\0\" at 8, so x = 8 - (2 + 3)
  		// = 3, the length of "xyz".
  		pRet.x = k - (index + IMML_COLOR_TAGS[pRet.y].length());
  		// The tag at array position i is "\(i+1)\", so adding one turns the position into the
  		// digit in the tag. For "\2\" this gives 2, which IMML_COLORS maps to blue.
  		pRet.y++;
  	}
  	return index;
  }

  /**
   * Debug dump of a view tree with each child one tab deeper. View lines go to System.out and
   * attribute lines go through CDebug.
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

  public static final void printAttributeSet(AttributeSet attributes, int level) {
    Enumeration<?> names = attributes.getAttributeNames();
    level++;

    while (names.hasMoreElements()) {
      Object name = names.nextElement();
      Object value = attributes.getAttribute(name);

      indent(level);
      CDebug.out(name + "=" + value);

      // Nested attribute sets are printed one level deeper.
      if (value instanceof AttributeSet) {
        printAttributeSet((AttributeSet) value, level);
      }
    }
  }
  
  public static final class LinkAttribute extends AttributedCharacterIterator.Attribute
  {
  	protected LinkAttribute(String name)
  	{
  		super(name);
  	}
  }
  
  public static final class NamedBlockAttribute extends AttributedCharacterIterator.Attribute
  {
  	protected NamedBlockAttribute(String name)
  	{
  		super(name);
  	}
  }
  
  public static final class ShapeAttribute extends AttributedCharacterIterator.Attribute
  {
		protected ShapeAttribute(String name) {
			super(name);
		}
		
		/**
		 * Immutable holder; only code in this package can construct one.
		 */
		public static class Value {
			
			Value(String name, GeneralPath path, float size) {
				this.name = name;
				this.path = path;
				this.size = size;
			}
			
			public final String name;
			public final GeneralPath path;
			public final float size;
		}
  }
  
  /**
   * Attribute.equals is final and compares identity, so these single instances must be the keys
   * used in attributed strings. A fresh LinkAttribute("link") would not match.
   */
  public static final LinkAttribute LINK_ATTRIBUTE = new LinkAttribute("link");
  public static final NamedBlockAttribute NAMED_BLOCK_ATTRIBUTE = new NamedBlockAttribute("named_group");
  public static final ShapeAttribute DISCLOSURE_ATTRIBUTE = new ShapeAttribute("shape");
  
  /**
   * Wraps the string as a single char array spanning its full length, and starts with an empty
   * attribute map.
   */
  public static AttributedString parseIMML(String text, List<char[]> linelist, String title, final Point ptForStWin){
  	char[] txt = text.toCharArray();
  	return parseIMML(new char[][]{txt}, 0, txt.length, linelist, new HashMap<String, Object>(4), title, ptForStWin);
  }

  private static int spacesAfter(String text, int start, int end){
  	int spacesCount = 0;
  	// A negative end, or one past the text, means the end of the text; a negative start counts
  	// nothing.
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
  	// With ignoreSpaces, "\B5\  x" from 0 returns 6 with ptx.x = 2. CR and LF are skipped but not
  	// counted.
  	while ( k < text.length() ) {
  		if ( text.charAt(k) == '\\' ) {
  			// Without a closing backslash, t is -1 and k stays put, so only the lone backslash is
  			// skipped. Otherwise k jumps to the closing backslash and the increment below steps
  			// past it.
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
  
  private static int spacesBefore(StringBuilder text, int start, int stopIndex){
  	int spacesCount = 0;
  	// A stopIndex out of range means scanning down to index 0. start must be below text.length(),
  	// since charAt is read with no upper bound check.
  	stopIndex = (stopIndex < 0 || stopIndex > text.length()) ? 0 : stopIndex;
  	stopIndex = Math.max(0, stopIndex);
  	while ( (start>=stopIndex) && (text.charAt(start) == ' ') ) {
  		spacesCount++;
  		start--;
  	}
  	return spacesCount;
  }
  
  private static int charsAfter(StringBuilder text, char cch, int start, int end){
  	end = (end < 0 || end > text.length()) ? text.length() : end;
  	int k = start;
  	// Counts the run of cch beginning at start, with end clamped as in spacesAfter.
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
  	// With fewer than two backslashes there is no complete tag, so the whole string is measured as
  	// it is.
  	if ( k < 0 || buffer.indexOf('\\', k + 1 ) < 0 ){
  		count = buffer.length();
  		width = GraphicsUtilities.getTextWidth(buffer, font);
  	}
  	else {
    	String initStr = ( k > 0 ) ? buffer.substring(0, k) : "";
    	// This works in the shared static realCharsBuf, which is cleared before and after use. Two
    	// calls on different threads at once would mix their text.
    	realCharsBuf.setLength(0);
    	realCharsBuf.append(initStr);
    	while ( k < buffer.length() ){
    		if( buffer.charAt(k) == '\\' ) {
    			int t = buffer.indexOf("\\", k + 1);
    			k = (t >= 0) ? t : k;
    			// At a backslash with no partner, or a closing one with no later backslash, the
    			// rest of the string is taken as plain text and the loop ends. Example: "ab\B5\cd"
    			// counts 4 characters, "abcd".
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
  	// pRet is filled only for a positive width; otherwise it stays at (0, 0).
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
  	if ( desizedSize < 24 ) {
  		desizedSize = 24;
  	}
  	else if ( desizedSize % 24 != 0 ) {
  		// Rounds up to the next multiple of 24, so 30 becomes 48; anything under 24 becomes 24.
  		desizedSize = (1 + desizedSize/24)*24;
  	}
  	if ( (currentInts ==null) || (currentInts.length==0) ){
  		currentInts = new int[desizedSize];
  	}
  	else if ( desizedSize >= currentInts.length ) {
  		// Reallocation also happens when the sizes are equal and adds 24 more: a length-48 array
  		// asked for 48 comes back as a new int[72]. The new array is zeroed and old values are not
  		// copied.
  		currentInts = new int[desizedSize+24];
  	}
  	return currentInts;
  }

  /**
   * The order must follow the digits 1 to 7, because a match's array position becomes a color
   * index by adding one.
   */
  private static String[] IMML_COLOR_TAGS = {"\\1\\", "\\2\\", "\\3\\", "\\4\\", "\\5\\", "\\6\\", "\\7\\"};
  private static StringBuilder realCharsBuf = new StringBuilder();
  private static final char[] ZERO_SAPCE1_CHARS = {'\\', '0', '\\', ' '};
  private static int[] longIntsArray = null;
  private static int MAX_ROWS_FIXING = 0;
  private static int MAX_ROWS_3OF4 = 0;
  private static int MIN_AVG_LINE_LEN = 0;
  private static int[] tempRets = new int[8];
  private static List<Point> knownRowInfos = new ArrayList<Point>();
  private static String[] leftPattens1 = {"\\4\\", "\\M4\\"};
  private static String[] rightPattens1 = {"\\0\\", "\\Gb0\\", "\\3\\"};
  private static String[] leftPattens = {"\\4\\", "\\M4\\", "\\1\\"};
  private static String[] rightPattens = {"\\0\\", "\\P0\\", "\\Gb0\\", "\\3\\", ": "};
  private static Point posPtx = new Point();
  private static Point scanPtx = new Point(-1, -1);
  private static StringBuilder immlBuilder = new StringBuilder();

  private static Map<Font, Integer> spaceCharWidthMap = new HashMap<Font, Integer>();
  private static Map<String, Integer> filledWidthsMap = null;
  private static final List<String> extraColnRows = new ArrayList<String>();
  private static String SPECIAL_TABLE = "Count   (    Total)        Bytes  (      Total)       Time  (      Total)";
  private static String SAVED_TABLE_TAG = "[$TABLE$";
  private static String EXTRA_COLN_TAG = "_##[";
  private static final List<String> longestLines = new ArrayList<String>();
  private static final StringBuilder tempBuilder = new StringBuilder();
  private static int[] shortLinesInts = new int[8];
  private static String[] sectionIndicators = {
  		"\\#sttl:\\\\B5\\Comment:", "\\#sttl:\\\\B5\\", "\\#sttl:\\\\B5M\\", "\\B5\\",
  		"\\B5M\\", "\\MB5\\", "Reasons:"
  	};
  private static String[] knownTagsRemoved = {
  		"\\#prbn:\\", "\\#stats_ttl:\\", "\\#pwstdout_start:\\", "\\#pwstdout_end:\\",
  		"\\#cmd_display_start:\\", "\\#cmd_display_end:\\"
		};
  /**
   * Static fields initialize in textual order, and the two localized strings are declared further
   * up, so they are already set here. If they were moved below this array, they would enter it as
   * null.
   */
  private static final String[] IMML_END_TAGS = {
  		"\\I3G\\Last updated", 
  		"\\#sttl:\\\\B5\\Comment:",
  		"\\Reason:",
  		lastUpdate_localized,
  		REASON_localized
  };
  private static List<String> probeHeadLines = null;
  private static String[] noneStatusIMMLs = {"Vertex2D", "ClientImport"};
  /**
   * Laid out as pairs, a background name followed by its hex color.
   */
  private static final String[] codedIMMLPaneColors = {
  	"White", "#FFFFFF", 
  	"System Default", "#FFFFFF", 
  	"Light Gray", "#F8F8F8", 
  	"Light Green", "#F2F4F3", 
  	"Light Blue", "#EFF3F5"
  };
  private static String[] preferred_fonts = {"Lucida Sans ", "Sans ", "Lucida ", "Serif ","Monospaced", "Mono " };
  private static String userSet_BACKGROUND_DEFAULT = "White";
  private static String userSet_FONT_NAME_DEFAULT = "Monospaced";
  private static String userSet_FONT_NAME = userSet_FONT_NAME_DEFAULT;
  private static int userSet_FONT_SIZE = -1;
  private static String userSet_BACKGROUND = userSet_BACKGROUND_DEFAULT;

  private static final String[] replacedTags = {
  		"\\I3G\\(", "\\3G\\(",
  		"\\I3G\\", "\\3G\\",
  		"\\PI\\", "\\P\\",
  		"\\3Gi\\", "\\3G\\",
  		"\\I1G\\", "\\1G\\",
  		"\\#sttl:\\\n", "\\#sttl:\\",
  		"\\8\\", "\\5\\"
  	};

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
  
  private static Font currentLabelFont = null;
  
  private static String COMMA_ZERO_SAPCE1 = ":\\0\\ ";
  private static String SPACE_ZERO_SAPCE1 = " \\0\\ ";

}
