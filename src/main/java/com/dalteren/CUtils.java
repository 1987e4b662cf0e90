package com.dalteren;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Enumeration;

import javax.swing.ImageIcon;

/**
 * <tt>CUtils</tt> is the utilities class for the CSupport layer of dalteren.
 *
 */
public final class CUtils {

   public static final boolean is1_3 = System.getProperty("java.version").compareTo("1.3") >= 0;
   public static final boolean is1_4 = System.getProperty("java.version").compareTo("1.4") >= 0;

   /**
    * Detected by mrj.version alone. isWindows and isSolaris are false whenever isMac is true, so
    * at most one of the three holds.
    */
   public static final boolean isMac = (System.getProperty("mrj.version") != null);

   public static final boolean isWindows;
   static {
      String os_name = System.getProperty("os.name");
      isWindows = !isMac && os_name.startsWith("Win");
   }

   /**
    * Must stay after the static block that sets isWindows; a field initializer above it would read
    * isWindows as false.
    */
   public static final boolean isSolaris = !isMac && !isWindows && System.getProperty("os.name").indexOf("Solaris", 0) >= 0;


/**
 * Size of the shift table used by the quick search.
 */
   public static final int ASIZE = 1<<8;
   
/**
 * Hex digit characters.
 */   
   public static final char[] HEX = new char[]{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
   
// PUBLIC UTILITY INTERFACE
////////////////////////////////////////////////////////////////////////////

   /**
    * Wrapper for java.net.URLEncoder: escapes Strings so they
    * can be used in URLs.
    *
    * @param str The String that needs to be escaped.
    */
   public static final String escapeURL(String str) {
      // Uses the platform default charset; a space becomes '+'.
      return URLEncoder.encode(str);
   }

   /**
    * Wrapper for java.net.URLDecoder: unescapes Strings that
    * were escaped for URLs.
    *
    * @param str The String that needs to be unescaped (decoded).
    */
   public static final String unescapeURL(String str) {
      return URLDecoder.decode(str);
   }

   private static final String URL_specialChars = " <>\"#%{}|\\^~[]`';/?:@=&\r\t\n";
   private static final String XML_specialChars = "<>&'\"";

/**
 * Replaces the XML special characters and all characters above 0xFF with
 * numeric character references. A <tt>null</tt> String gives an empty String.
 *
 * @param  str  The String to translate into XML compatible encoding.
 */
   public static final String escapeXML(String str)
   {
      // A null String yields "".
      char[] chars = (str == null) ? new char[0] : str.toCharArray();
      StringBuffer outStr = new StringBuffer(chars.length + 32); // 32 leaves room for 1 or 2 entity substitutions

      for (int i = 0; i < chars.length; i++)
      {
         char chr = chars[i];

         if ((chr <= 0x00FF) && (XML_specialChars.indexOf(chr, 0) < 0))
         {
            outStr.append(chr); // just put in the character itself
         }
         else //default encoding
         {
            outStr.append("&#").append(Integer.toString(chr)).append(';');
         }
      }

      return new String(outStr);
   }

   /**
    * Converts the bytes to hex, separated into groups of four.
    */
   public static String toHexString(byte[] b) {
      return toHexString(b, 0, b.length);
   }

   /**
    * Converts the given range of bytes to hex, separated into groups of four.
    */
   public static String toHexString(byte[] b, int offset, int length) {
      StringBuffer sb = new StringBuffer(length*3 + (length>>>2));
      for (int i=offset, end=offset+length; i < end; i++) {
         sb.append(Integer.toHexString(b[i++]));
         if (i < b.length) {
            sb.append(' ').append(Integer.toHexString(b[i++]));
            if (i < b.length) {
               sb.append(' ').append(Integer.toHexString(b[i++]));
               if (i < b.length) {
                  sb.append(' ').append(Integer.toHexString(b[i])).append("  ");
               }
            }
         }
      }
      return new String(sb);
   }

   private static Class utilsClass;
   public static final ImageIcon getImageIcon(String loc) {
      if (utilsClass == null) {
         utilsClass = classForName("com.dalteren.CUtils");
      }
      URL icon_address = utilsClass.getResource(loc);
      // A missing resource is logged at ERROR and null is returned. getResource resolves loc
      // relative to this package unless it starts with '/'.
      if (CDebug.ASSERT(null, icon_address, "Illegal icon path: "+loc)) {
         return new ImageIcon(icon_address);
      } else {
         return null;
      }
   }

   /**
    * Adds all of the elements in the Enumeration to the Collection.
    *
    * @param  col  The Collection that receives the elements.
    * @param  en  The Enumeration that supplies the elements.
    */
   public static final void addToCollection(Collection col, Enumeration en) {
      while (en.hasMoreElements()) {
         col.add(en.nextElement());
      }
   }

/**
 * Preprocessing needed for quick search algorithm.
 * QuickSearch is a simplified version of Boyer-Moore.
 *
 * @param pat (Pattern)
 * @param patSize (Pattern Size)
 * @param table (Shift-table that will be populated.)
 * @param matchCase (Match Case)
 */
   public static final void preQsBc(char[] pat, final int patSize, int[] table, boolean matchCase) {
      int i;

      // Characters not in the pattern shift by patSize+1, past the character after the window.
      // Pattern characters get patSize - i, and the last occurrence wins. For "abca": 'a'=1,
      // 'b'=3, 'c'=2, all others 5.
      for (i = 0; i < table.length; i++)
         table[i] = patSize+1;

      if (matchCase)
      {
         for (i = 0; i < patSize; ++i)
            table[pat[i]] = patSize - i;
      }
      else
      {
         for (i = 0; i < patSize; ++i){
            // Both case forms get the same shift, so text characters of either case move alike.
            table[Character.toLowerCase(pat[i])] = patSize - i;
            table[Character.toUpperCase(pat[i])] = patSize - i;
         }
      }
   }
   
/**
 * QuickSearch implementation for a character array pattern.
 * QuickSearch is a simplified version of Boyer-Moore.
 *
 * @param pat (Pattern)
 * @param patSize (Pattern Size)
 * @param table (Shift-table populated in preQsBc(char[], int, int[], boolean))
 * @param txt (Text)
 * @param txtSize (Text Size)
 * @param txtStart (Text Start Position)
 * @param matchCase (Match Case)
 */
   public static final int quickSearch(char[] pat, int patSize, int[] table,
                                 char[] txt, int txtSize, int txtStart,
                                 boolean matchCase) {
      // limit is the last start that still fits the whole pattern. The loop looks one character
      // past the window, at txt[p+patSize], which exists only while p < limit. The final position
      // is therefore tested separately. Returns the start index or -1.
      int limit = txtSize-patSize;
      int p = txtStart;
      while (p < limit){
         if (regionMatches(txt, p, pat, 0, patSize, matchCase)){
            return p;
         }
         p += table[txt[p+patSize]];
      }
      if (p == limit && regionMatches(txt, p, pat, 0, patSize, matchCase)){
         return p;
      }
      return -1;
   }
   
/**
 * Builds the shift table and runs the QuickSearch.
 *
 * @param pat (Pattern)
 * @param patSize (Pattern Size)
 * @param txt (Text)
 * @param txtSize (Text Size)
 * @param txtStart (Text Start Position)
 * @param matchCase (Match Case)
 */
   public static final int quickSearch(char[] pat, int patSize,
                                 char[] txt, int txtSize, int txtStart,
                                 boolean matchCase) {
      int[] bctable = new int[256];
      preQsBc(pat, patSize, bctable, matchCase);
      return quickSearch(pat, patSize, bctable, txt, txtSize, txtStart, matchCase);
   }

   /**
    * Returns <CODE>true</CODE> if the regions of the char[]s are the same.
    * Without case sensitivity, only the characters of <CODE>a</CODE> are
    * converted to lower case before comparing.
    *
    * @param  a first char[]
    * @param  aa offset into a
    * @param  b second char[]
    * @param  ba offset into b.
    * @param  n number of characters to compare
    * @param  caseSensitivity boolean
    * @return  <CODE>true</CODE> if the regions of length <CODE>n</CODE> match at offsets <CODE>aa</CODE> and
    * <CODE>ba</CODE>.
    */
   public static final boolean regionMatches(char[] a, int aa, char[] b, int ba, int n, boolean caseSensitivity) {
       // diff means "still equal". Comparison stops at the first mismatch, and n == 0 returns
       // true. Case-insensitive matches need b already in lower case, which is the pattern when
       // called from quickSearch.
       boolean diff = true;

       if (caseSensitivity) { //case-sensitive
            for (int i=0; i < n && diff; diff = (a[aa+i] == b[ba+i]), i++); // compare
       } else { //defined case-insensitive
            for (int i=0; i < n && diff; diff = (Character.toLowerCase(a[aa+i]) == b[ba+i]), i++); // compare
       }

       return diff;
   }

   /**
    * Turns the checked ClassNotFoundException into an unchecked error, so callers in static and
    * field initializers need no try block.
    */
   static Class classForName(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
