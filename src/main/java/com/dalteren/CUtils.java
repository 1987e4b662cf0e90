package com.dalteren;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.DosFileAttributeView;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.ImageIcon;
import javax.swing.filechooser.FileSystemView;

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

   /** The lower-cased os.name. */
   public static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

   public static final boolean isLinux = !isMac && OS_NAME.startsWith("linux");

   /** Debian and its derivatives, known by /etc/debian_version. */
   public static final boolean isDebian = isLinux && new File("/etc/debian_version").exists();

   /** SUSE, known by /etc/SuSE-release or a "suse" id in /etc/os-release. */
   public static final boolean isSUSE = isLinux && (new File("/etc/SuSE-release").exists() || osReleaseMentions("suse"));

   /** Windows XP is NT 5.1 (5.2 for the 64-bit edition), Vista and Server 2008 are 6.0, 7 and 2008 R2 are 6.1. */
   public static final boolean isXP = isWindows && System.getProperty("os.version", "").matches("5\\.[12].*");
   public static final boolean isVista = isWindows && System.getProperty("os.version", "").startsWith("6.0");
   public static final boolean isWin7 = isWindows && System.getProperty("os.version", "").startsWith("6.1");

   /** Mac OS X 10.5 or later, and 10.7 or later, from os.version. */
   public static final boolean isMac_10_5 = isMac && versionAtLeast(System.getProperty("os.version", ""), 10, 5);
   public static final boolean isMac_10_7 = isMac && versionAtLeast(System.getProperty("os.version", ""), 10, 7);

   /**
    * The numbers of java.version: "1.6.0_24" gives 6, 0, 24 and "17.0.9" gives 17, 0, 9. A fourth
    * number, such as the build of "1.6.0_24-b07", is the patch; missing numbers are 0.
    */
   public static final int JAVA_VERSION_MAJOR;
   public static final int JAVA_VERSION_MINOR;
   public static final int JAVA_VERSION_UPDATE;
   public static final int JAVA_VERSION_PATCH;
   static {
      int[] v = parseJavaVersion(System.getProperty("java.version", ""));
      JAVA_VERSION_MAJOR = v[0];
      JAVA_VERSION_MINOR = v[1];
      JAVA_VERSION_UPDATE = v[2];
      JAVA_VERSION_PATCH = v[3];
   }

   public static final boolean is1_5 = JAVA_VERSION_MAJOR >= 5;
   public static final boolean is1_6 = JAVA_VERSION_MAJOR >= 6;
   public static final boolean is1_7 = JAVA_VERSION_MAJOR >= 7;
   public static final boolean is1_8 = JAVA_VERSION_MAJOR >= 8;

   public static final boolean is64bit = "64".equals(System.getProperty("sun.arch.data.model"))
      || System.getProperty("os.arch", "").contains("64");

   /** The leading number of mrj.version, 0 when it isn't set (every platform but the old Mac JVMs). */
   public static final int MRJ_MAJOR_VERSION = leadingInt(System.getProperty("mrj.version", ""));
   public static final boolean is_not_MRJ_4_x = MRJ_MAJOR_VERSION != 4;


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
         if (i < end) {
            sb.append(' ').append(Integer.toHexString(b[i++]));
            if (i < end) {
               sb.append(' ').append(Integer.toHexString(b[i++]));
               if (i < end) {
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
 * @return table, populated
 */
   public static final int[] preQsBc(char[] pat, final int patSize, int[] table, boolean matchCase) {
      int i;

      // Characters not in the pattern shift by patSize+1, past the character after the window.
      // Pattern characters get patSize - i, and the last occurrence wins. For "abca": 'a'=1,
      // 'b'=3, 'c'=2, all others 5.
      for (i = 0; i < table.length; i++)
         table[i] = patSize+1;

      if (matchCase)
      {
         for (i = 0; i < patSize; ++i)
            if (pat[i] < table.length) table[pat[i]] = patSize - i;
      }
      else
      {
         for (i = 0; i < patSize; ++i){
            // Both case forms get the same shift, so text characters of either case move alike.
            if (Character.toLowerCase(pat[i]) < table.length) table[Character.toLowerCase(pat[i])] = patSize - i;
            if (Character.toUpperCase(pat[i]) < table.length) table[Character.toUpperCase(pat[i])] = patSize - i;
         }
      }
      return table;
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
      // is therefore tested separately. txtSize counts from txtStart, and so does the returned
      // index; -1 if none.
      int limit = txtStart+txtSize-patSize;
      int p = txtStart;
      while (p < limit){
         if (regionMatches(txt, p, pat, 0, patSize, matchCase)){
            return p-txtStart;
         }
         p += (txt[p+patSize] < table.length) ? table[txt[p+patSize]] : 1;
      }
      if (p == limit && regionMatches(txt, p, pat, 0, patSize, matchCase)){
         return p-txtStart;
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

   // VERSION AND PLATFORM
////////////////////////////////////////////////////////////////////////////

   private static int[] parseJavaVersion(String version) {
      int[] v = new int[4];
      String[] parts = version.split("[^0-9]+");
      int i = 0;
      // "1.x" versions keep their major number in the second place
      if (parts.length > 1 && "1".equals(parts[0])) {
         i = 1;
      }
      for (int k = 0; k < v.length && i < parts.length; i++) {
         if (!parts[i].isEmpty()) {
            v[k++] = leadingInt(parts[i]);
         }
      }
      return v;
   }

   private static int leadingInt(String s) {
      int n = 0;
      for (int i = 0; i < s.length() && Character.isDigit(s.charAt(i)) && n < 100000000; i++) {
         n = n * 10 + (s.charAt(i) - '0');
      }
      return n;
   }

   private static boolean versionAtLeast(String version, int major, int minor) {
      String[] parts = version.split("\\.");
      int ma = (parts.length > 0) ? leadingInt(parts[0]) : 0;
      int mi = (parts.length > 1) ? leadingInt(parts[1]) : 0;
      return ma > major || (ma == major && mi >= minor);
   }

   private static boolean osReleaseMentions(String word) {
      try {
         return new String(Files.readAllBytes(Paths.get("/etc/os-release")), "UTF-8").toLowerCase(Locale.ENGLISH).contains(word);
      } catch (IOException | RuntimeException e) {
         return false;
      }
   }

   /**
    * Whether a version string as prepared by the caller ("11.0.2", "1.8.0.151") is at least
    * major.minor.update.
    */
   public static boolean isJavaVersionNewEnough(String version, int major, int minor, int update) {
      int[] v = parseJavaVersion(version);
      if (v[0] != major) return v[0] > major;
      if (v[1] != minor) return v[1] > minor;
      return v[2] >= update;
   }

   /**
    * The name of this machine's OS: a short one ("Windows", "Mac", "Linux", "Solaris") or os.name
    * with its version.
    */
   public static String getDisplayableOSName(boolean shortName) {
      String name = System.getProperty("os.name", "");
      if (!shortName) {
         return name + " " + System.getProperty("os.version", "");
      }
      if (OS_NAME.startsWith("win")) return "Windows";
      if (OS_NAME.startsWith("mac") || OS_NAME.contains("darwin")) return "Mac";
      if (isLinux) return "Linux";
      if (isSolaris || OS_NAME.startsWith("sunos")) return "Solaris";
      return name;
   }

   /** The Windows version as this client's JVM reports it. */
   public static String resolveWindowsVersion() {
      return System.getProperty("os.name", "") + " (" + System.getProperty("os.version", "") + ")";
   }

   /**
    * The hardware ID prefix, a letter of "wmulx" for the OS and a dash: Windows, Mac, Unix, Linux
    * or other. An empty OS name means this machine's own.
    */
   public static String getHardwareIdPrefix(String osName) {
      String os = (osName == null || osName.trim().isEmpty()) ? OS_NAME : osName.toLowerCase(Locale.ENGLISH);
      char c;
      if (os.startsWith("win") || os.contains("windows")) c = 'w';
      else if (os.startsWith("mac") || os.contains("os x") || os.contains("darwin")) c = 'm';
      else if (os.contains("linux")) c = 'l';
      else if (os.contains("sunos") || os.contains("solaris") || os.contains("unix") || os.contains("bsd")
               || os.contains("aix") || os.contains("hp-ux")) c = 'u';
      else c = 'x';
      return c + "-";
   }

   private static String language() {
      return Locale.getDefault().getLanguage();
   }

   public static boolean isEnglishNative() { return "en".equals(language()); }
   public static boolean isJapaneseLocale() { return "ja".equals(language()); }
   public static boolean isChineseLocale() { return "zh".equals(language()); }
   public static boolean isSpanishLocale() { return "es".equals(language()); }
   public static boolean isGermanLocale() { return "de".equals(language()); }

   // STRINGS
////////////////////////////////////////////////////////////////////////////

   /**
    * Makes a String usable as a single preference node name: '/' becomes '\' and the name is cut
    * to Preferences.MAX_NAME_LENGTH. Escaping an escaped name changes nothing.
    */
   public static String escapePreferenceNode(String name) {
      String escaped = name.replace('/', '\\');
      if (escaped.length() > Preferences.MAX_NAME_LENGTH) {
         escaped = escaped.substring(0, Preferences.MAX_NAME_LENGTH);
      }
      return escaped;
   }

   /** Characters that make a spreadsheet read a CSV cell as a formula when they lead it. */
   private static final String CSV_FORMULA_CHARS = "=+-@\t\r";

   /**
    * Drops the leading characters that would make Excel run the value as a formula when the
    * server exports it to CSV. Sanitizing a sanitized String changes nothing; null stays null.
    */
   public static String sanitizeCSVString(String str) {
      if (str == null) return null;
      int i = 0;
      while (i < str.length() && CSV_FORMULA_CHARS.indexOf(str.charAt(i)) >= 0) {
         i++;
      }
      return str.substring(i);
   }

   /**
    * Sanitizes an SNMPv3 user name for CSV; without allowAtSign, an appended "@context" is cut.
    */
   public static String sanitizeSNMPv3User(String name, boolean allowAtSign) {
      String user = sanitizeCSVString(name);
      if (user != null && !allowAtSign) {
         int at = user.indexOf('@');
         if (at >= 0) {
            user = user.substring(0, at);
         }
      }
      return user;
   }

   /**
    * Rates an SNMPv3 user name: 1 for up to 32 alphanumeric characters, -1 for such a name with an
    * appended "@context" (only when allowAtSign), 0 for anything else.
    */
   public static int classifySNMPv3User(String name, boolean allowAtSign) {
      if (name == null) return 0;
      int at = allowAtSign ? name.indexOf('@') : -1;
      if (!isAlphanumeric(at >= 0 ? name.substring(0, at) : name, 32)) return 0;
      if (at < 0) return 1;
      return isAlphanumeric(name.substring(at + 1), Integer.MAX_VALUE) ? -1 : 0;
   }

   private static boolean isAlphanumeric(String s, int maxLength) {
      if (s.isEmpty() || s.length() > maxLength) return false;
      for (int i = 0; i < s.length(); i++) {
         if (!Character.isLetterOrDigit(s.charAt(i))) return false;
      }
      return true;
   }

   /**
    * Reverses escapeXML: numeric character references and the five named entities. A null String
    * gives an empty String.
    */
   public static final String unescapeXML(String str) {
      if (str == null) return "";
      StringBuilder out = new StringBuilder(str.length());
      int i = 0;
      while (i < str.length()) {
         char c = str.charAt(i);
         int semi = (c == '&') ? str.indexOf(';', i) : -1;
         String decoded = (semi > i) ? decodeEntity(str.substring(i + 1, semi)) : null;
         if (decoded != null) {
            out.append(decoded);
            i = semi + 1;
         } else {
            out.append(c);
            i++;
         }
      }
      return out.toString();
   }

   private static String decodeEntity(String entity) {
      switch (entity) {
         case "lt": return "<";
         case "gt": return ">";
         case "amp": return "&";
         case "apos": return "'";
         case "quot": return "\"";
         default:
            if (entity.length() > 1 && entity.charAt(0) == '#') {
               try {
                  int code = (entity.charAt(1) == 'x' || entity.charAt(1) == 'X')
                     ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
                  return new String(Character.toChars(code));
               } catch (IllegalArgumentException e) {
                  return null;
               }
            }
            return null;
      }
   }

   /**
    * Decodes one part of an IMID: a big-endian number in the URL-safe base 64 digits
    * A-Z, a-z, 0-9, '-', '_'.
    */
   public static int decodeIMID(String part) {
      int value = 0;
      for (int i = 0; i < part.length(); i++) {
         char c = part.charAt(i);
         int digit;
         if (c >= 'A' && c <= 'Z') digit = c - 'A';
         else if (c >= 'a' && c <= 'z') digit = c - 'a' + 26;
         else if (c >= '0' && c <= '9') digit = c - '0' + 52;
         else if (c == '-') digit = 62;
         else if (c == '_') digit = 63;
         else throw new IllegalArgumentException("Invalid IMID character: " + c);
         value = (value << 6) | digit;
      }
      return value;
   }

   // ADDRESSES
////////////////////////////////////////////////////////////////////////////

   /** Whether the text is an IPv4 or IPv6 address literal (no name lookup). */
   public static boolean isValidAddress(String address) {
      return address != null && (isValidIPv4Address(address.trim()) || isValidIPv6Address(address));
   }

   private static boolean isValidIPv4Address(String address) {
      String[] parts = address.split("\\.", -1);
      if (parts.length != 4) return false;
      for (String part : parts) {
         if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(Character::isDigit)
             || Integer.parseInt(part) > 255) {
            return false;
         }
      }
      return true;
   }

   /**
    * Whether the text is an IPv6 address literal, optionally in brackets, with an optional
    * "%zone" and an IPv4 tail ("::ffff:10.0.0.1").
    */
   public static boolean isValidIPv6Address(String address) {
      if (address == null) return false;
      String a = address.trim();
      if (a.startsWith("[") && a.endsWith("]")) {
         a = a.substring(1, a.length() - 1);
      }
      int zone = a.indexOf('%');
      if (zone >= 0) {
         if (zone == a.length() - 1) return false;
         a = a.substring(0, zone);
      }
      int gap = a.indexOf("::");
      if (gap >= 0 && a.indexOf("::", gap + 1) >= 0) return false;
      int groups = 0;
      String[] halves = (gap >= 0) ? new String[] { a.substring(0, gap), a.substring(gap + 2) } : new String[] { a };
      for (int h = 0; h < halves.length; h++) {
         if (halves[h].isEmpty()) continue;
         String[] parts = halves[h].split(":", -1);
         for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            boolean last = (h == halves.length - 1) && (i == parts.length - 1);
            if (last && part.indexOf('.') >= 0) {
               if (!isValidIPv4Address(part)) return false;
               groups += 2;
            } else if (part.isEmpty() || part.length() > 4 || !part.chars().allMatch(c -> Character.digit(c, 16) >= 0)) {
               return false;
            } else {
               groups++;
            }
         }
      }
      return (gap >= 0) ? groups < 8 : groups == 8;
   }

   /**
    * Opens the URL in the desktop's browser (xdg-open where AWT has no desktop support).
    */
   public static void openURL(String url) throws IOException, URISyntaxException {
      URI uri = new URI(url);
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
         Desktop.getDesktop().browse(uri);
      } else if (isLinux) {
         new ProcessBuilder("xdg-open", uri.toString()).start();
      } else {
         throw new IOException("No browser available to open " + url);
      }
   }

   // ICONS, ENUMERATIONS
////////////////////////////////////////////////////////////////////////////

   /**
    * Like getImageIcon(String); with quiet, a missing resource gives null without an error.
    */
   public static final ImageIcon getImageIcon(String loc, boolean quiet) {
      if (!quiet) {
         return getImageIcon(loc);
      }
      URL icon_address = CUtils.class.getResource(loc);
      return (icon_address != null) ? new ImageIcon(icon_address) : null;
   }

   /** The icon of a button, from a resource path. */
   public static final ImageIcon getButtonIcon(String loc) {
      return getImageIcon(loc);
   }

   public static <T> Enumeration<T> emptyEnumeration() {
      return Collections.emptyEnumeration();
   }

   /** An Enumeration over an Iterable; null gives an empty one. */
   public static <T> Enumeration<T> enumerationOfIterable(Iterable<T> iterable) {
      if (iterable == null) {
         return Collections.emptyEnumeration();
      }
      final Iterator<T> it = iterable.iterator();
      return new Enumeration<T>() {
         public boolean hasMoreElements() { return it.hasNext(); }
         public T nextElement() { return it.next(); }
      };
   }

   // TIMES AND DATES
////////////////////////////////////////////////////////////////////////////

   /** A duration given in seconds, as getTimeLeftMillis words it. */
   public static String getTimeLeft(long seconds) {
      return getTimeLeftMillis(seconds * 1000L);
   }

   /**
    * Words a duration: "2 days, 3 hours, 1 minute", or "N seconds" under a minute (always ending
    * in "seconds").
    */
   public static String getTimeLeftMillis(long millis) {
      long secs = Math.max(0L, millis / 1000L);
      long days = secs / 86400L, hours = (secs % 86400L) / 3600L, mins = (secs % 3600L) / 60L;
      if (days == 0 && hours == 0 && mins == 0) {
         return secs + " seconds";
      }
      StringBuilder sb = new StringBuilder(32);
      appendUnit(sb, days, "day");
      appendUnit(sb, hours, "hour");
      appendUnit(sb, mins, "minute");
      return sb.toString();
   }

   private static void appendUnit(StringBuilder sb, long n, String unit) {
      if (n > 0) {
         if (sb.length() > 0) sb.append(", ");
         sb.append(n).append(' ').append(unit);
         if (n != 1) sb.append('s');
      }
   }

   /** Whether the value is a time in epoch seconds after 1970. */
   public static boolean isNonZeroTime(Object value) {
      Instant t = toInstant(value);
      return t != null && t.getEpochSecond() > 0L;
   }

   /** A time given as epoch seconds (a Number or its text), or an Instant. */
   public static Instant toInstant(Object value) {
      if (value == null) return null;
      if (value instanceof Instant) return (Instant) value;
      if (value instanceof Number) return Instant.ofEpochSecond(((Number) value).longValue());
      return toInstant(value.toString());
   }

   /** Epoch seconds, or an ISO-8601 instant; anything else gives null. */
   public static Instant toInstant(String value) {
      if (value == null) return null;
      String s = value.trim();
      try {
         return Instant.ofEpochSecond(Long.parseLong(s));
      } catch (NumberFormatException e) {
         try {
            return Instant.parse(s);
         } catch (DateTimeParseException e2) {
            return null;
         }
      }
   }

   private static final String[] DATE_TIME_PATTERNS = {
      "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "dd.MM.yyyy HH:mm:ss", "MM/dd/yyyy hh:mm:ss a",
      "yyyy-MM-dd", "yyyy/MM/dd", "dd.MM.yyyy", "MMMM d, yyyy", "d MMMM yyyy"
   };

   /**
    * Parses a date (and time) in the default locale's styles, then in the US ones and some fixed
    * patterns; the whole text must be used. A parsed text is appended to buf.
    */
   public static Date parseDateTimeStr(String str, StringBuilder buf) {
      if (str == null) return null;
      String s = str.trim();
      List<DateFormat> formats = new ArrayList<DateFormat>();
      for (Locale locale : new Locale[] { Locale.getDefault(), Locale.US }) {
         for (int style : new int[] { DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL }) {
            formats.add(DateFormat.getDateTimeInstance(style, DateFormat.MEDIUM, locale));
            formats.add(DateFormat.getDateTimeInstance(style, DateFormat.SHORT, locale));
            formats.add(DateFormat.getDateInstance(style, locale));
         }
      }
      for (String pattern : DATE_TIME_PATTERNS) {
         formats.add(new SimpleDateFormat(pattern, Locale.US));
      }
      for (DateFormat format : formats) {
         format.setLenient(false);
         ParsePosition pos = new ParsePosition(0);
         Date date = format.parse(s, pos);
         if (date != null && pos.getIndex() == s.length()) {
            if (buf != null) buf.append(str);
            return date;
         }
      }
      return null;
   }

   /**
    * Reads a date from three numbers split by any non-digits: year first (y m d), or year last
    * (m d y, or d m y when the first number can't be a month or the separator is '.'). A two-digit
    * year is in 2000-2099. Null when the numbers make no date.
    */
   public static Date desperateParseForDate(String str, char sep) {
      String[] parts = str.trim().split("[^0-9]+");
      List<Integer> nums = new ArrayList<Integer>(3);
      List<Integer> lens = new ArrayList<Integer>(3);
      for (String p : parts) {
         if (!p.isEmpty()) {
            nums.add(leadingInt(p));
            lens.add(p.length());
         }
      }
      if (nums.size() != 3) return null;
      int y, m, d;
      if (lens.get(0) == 4 || nums.get(0) > 31) {
         y = nums.get(0); m = nums.get(1); d = nums.get(2);
      } else if (nums.get(0) > 12 || sep == '.') {
         d = nums.get(0); m = nums.get(1); y = nums.get(2);
      } else {
         m = nums.get(0); d = nums.get(1); y = nums.get(2);
      }
      if (y < 100) y += 2000;
      return makeDate(y, m, d, 0, 0, 0);
   }

   /**
    * Reads a CJK date, in any order, from the numbers before the year, month and day marks
    * (Chinese/Japanese or Korean), with an optional time "H:mm[:ss]".
    */
   public static Date desperateParseForDate_CJK(String str) {
      int y = numberBefore(str, "\u5e74\ub144"), m = numberBefore(str, "\u6708\uc6d4"), d = numberBefore(str, "\u65e5\uc77c");
      if (y < 0 || m < 0 || d < 0) return null;
      int[] hms = new int[3];
      java.util.regex.Matcher t = java.util.regex.Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?").matcher(str);
      if (t.find()) {
         hms[0] = Integer.parseInt(t.group(1));
         hms[1] = Integer.parseInt(t.group(2));
         hms[2] = (t.group(3) != null) ? Integer.parseInt(t.group(3)) : 0;
      }
      return makeDate(y, m, d, hms[0], hms[1], hms[2]);
   }

   private static int numberBefore(String str, String marks) {
      for (int i = 1; i < str.length(); i++) {
         if (marks.indexOf(str.charAt(i)) >= 0 && Character.isDigit(str.charAt(i - 1))) {
            int start = i;
            while (start > 0 && Character.isDigit(str.charAt(start - 1))) start--;
            return Integer.parseInt(str.substring(start, i));
         }
      }
      return -1;
   }

   private static Date makeDate(int y, int m, int d, int h, int min, int s) {
      Calendar cal = Calendar.getInstance();
      cal.setLenient(false);
      cal.clear();
      cal.set(y, m - 1, d, h, min, s);
      try {
         return cal.getTime();
      } catch (IllegalArgumentException e) {
         return null;
      }
   }

   // PLURAL FORMULAS
////////////////////////////////////////////////////////////////////////////

   private static int precedence(String op) {
      switch (op) {
         case "?": case "?:": return 1;
         case "||": return 2;
         case "&&": return 3;
         case "==": case "!=": return 4;
         case "<": case ">": case "<=": case ">=": return 5;
         case "+": case "-": return 6;
         case "*": case "/": case "%": return 7;
         case "!": return 8;
         default: return 0;
      }
   }

   /**
    * Converts a C-style plural formula ("(n != 1)", "n==1 ? 0 : n%10>=2 ? 1 : 2") to space
    * separated postfix ("n 1 !="), the ternary written as "c a b ?:".
    */
   public static String convertToPostfix(String formula) {
      java.util.regex.Matcher m = java.util.regex.Pattern
         .compile("\\s*(\\d+|[A-Za-z_]\\w*|\\|\\||&&|==|!=|<=|>=|[-+*/%<>!?:()])").matcher(formula);
      StringBuilder out = new StringBuilder();
      Deque<String> ops = new ArrayDeque<String>();
      int pos = 0;
      while (pos < formula.length() && !formula.substring(pos).trim().isEmpty()) {
         if (!m.find(pos) || m.start() != pos) {
            throw new IllegalArgumentException("Bad plural formula at " + pos + ": " + formula);
         }
         pos = m.end();
         String tok = m.group(1);
         char c = tok.charAt(0);
         if (Character.isLetterOrDigit(c) || c == '_') {
            out.append(tok).append(' ');
         } else if (tok.equals("(") || tok.equals("!")) {
            ops.push(tok);
         } else if (tok.equals(")")) {
            while (!ops.isEmpty() && !ops.peek().equals("(")) out.append(ops.pop()).append(' ');
            if (ops.isEmpty()) throw new IllegalArgumentException("Unbalanced ')' in " + formula);
            ops.pop();
         } else if (tok.equals(":")) {
            while (!ops.isEmpty() && !ops.peek().equals("?")) {
               if (ops.peek().equals("(")) throw new IllegalArgumentException("':' without '?' in " + formula);
               out.append(ops.pop()).append(' ');
            }
            if (ops.isEmpty()) throw new IllegalArgumentException("':' without '?' in " + formula);
            ops.pop();
            ops.push("?:");
         } else {
            // '?' and '!' are right-associative, the binary operators left-associative
            int p = precedence(tok);
            while (!ops.isEmpty() && !ops.peek().equals("(")
                   && (tok.equals("?") ? precedence(ops.peek()) > p : precedence(ops.peek()) >= p)) {
               out.append(ops.pop()).append(' ');
            }
            ops.push(tok);
         }
      }
      while (!ops.isEmpty()) {
         String op = ops.pop();
         if (op.equals("(") || op.equals("?")) throw new IllegalArgumentException("Unbalanced formula: " + formula);
         out.append(op).append(' ');
      }
      return out.toString().trim();
   }

   /**
    * Evaluates a postfix formula from convertToPostfix with the given variables; true is 1 and
    * false 0.
    */
   public static int evaluatePostfix(String postfix, Map<String, Integer> vars) {
      Deque<Integer> stack = new ArrayDeque<Integer>();
      for (String tok : postfix.trim().split("\\s+")) {
         char c = tok.charAt(0);
         if (Character.isDigit(c)) {
            stack.push(Integer.valueOf(tok));
         } else if (Character.isLetter(c) || c == '_') {
            Integer v = vars.get(tok);
            if (v == null) throw new IllegalArgumentException("No value for " + tok);
            stack.push(v);
         } else if (tok.equals("!")) {
            stack.push(stack.pop() == 0 ? 1 : 0);
         } else if (tok.equals("?:")) {
            int b = stack.pop(), a = stack.pop(), cond = stack.pop();
            stack.push(cond != 0 ? a : b);
         } else {
            int b = stack.pop(), a = stack.pop();
            int r;
            switch (tok) {
               case "||": r = (a != 0 || b != 0) ? 1 : 0; break;
               case "&&": r = (a != 0 && b != 0) ? 1 : 0; break;
               case "==": r = (a == b) ? 1 : 0; break;
               case "!=": r = (a != b) ? 1 : 0; break;
               case "<": r = (a < b) ? 1 : 0; break;
               case ">": r = (a > b) ? 1 : 0; break;
               case "<=": r = (a <= b) ? 1 : 0; break;
               case ">=": r = (a >= b) ? 1 : 0; break;
               case "+": r = a + b; break;
               case "-": r = a - b; break;
               case "*": r = a * b; break;
               case "/": r = a / b; break;
               case "%": r = a % b; break;
               default: throw new IllegalArgumentException("Unknown operator " + tok);
            }
            stack.push(r);
         }
      }
      if (stack.size() != 1) throw new IllegalArgumentException("Bad postfix formula: " + postfix);
      return stack.pop();
   }

   // FILES
////////////////////////////////////////////////////////////////////////////

   /** Whether a typed file name or path can name a file on this OS. */
   public static boolean isValidFileForHostOS(String name) {
      try {
         Paths.get(name);
         return name.indexOf('\0') < 0;
      } catch (InvalidPathException e) {
         return false;
      }
   }

   /** 1 for a writable directory, 0 for one that isn't writable, -1 for no directory. */
   public static int isWritableDirectory(File dir) {
      if (dir == null || !dir.isDirectory()) return -1;
      return Files.isWritable(dir.toPath()) ? 1 : 0;
   }

   /** Whether the file is a folder of the desktop's shell (one can browse) but no directory. */
   public static boolean isNonDirectoryFolder(File f) {
      return f != null && !f.isDirectory() && Boolean.TRUE.equals(FileSystemView.getFileSystemView().isTraversable(f));
   }

   /** Zips the directory into a temporary file, with only the files that the filter accepts. */
   public static File zipDirectory(File dir, FilenameFilter filter) throws IOException {
      File zip = File.createTempFile((dir.getName() + "___").substring(0, Math.max(3, dir.getName().length())), ".zip");
      writeZip(dir, zip, filter);
      return zip;
   }

   /** Zips the directory into "NAME.zip" in the given directory. */
   public static File zipDirectory(File dir, String destDir) throws IOException {
      File zip = new File(destDir, dir.getName() + ".zip");
      writeZip(dir, zip, null);
      return zip;
   }

   private static void writeZip(File dir, File zip, FilenameFilter filter) throws IOException {
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
         addToZip(out, dir, dir.getName() + "/", filter);
      }
   }

   private static void addToZip(ZipOutputStream out, File dir, String prefix, FilenameFilter filter) throws IOException {
      File[] files = dir.listFiles();
      if (files == null) throw new IOException("Cannot read " + dir);
      out.putNextEntry(new ZipEntry(prefix));
      out.closeEntry();
      byte[] buf = new byte[8192];
      for (File f : files) {
         if (f.isDirectory()) {
            addToZip(out, f, prefix + f.getName() + "/", filter);
         } else if (filter == null || filter.accept(dir, f.getName())) {
            out.putNextEntry(new ZipEntry(prefix + f.getName()));
            try (InputStream in = new FileInputStream(f)) {
               for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            out.closeEntry();
         }
      }
   }

   /** Event thread helpers. */
   public static final class SwingUtilities {
      private SwingUtilities() {}

      /** Runs the task later on the event dispatch thread. */
      public static void invokeLater(Runnable task) {
         javax.swing.SwingUtilities.invokeLater(task);
      }
   }

   /** DOS file attributes, which only Windows file systems have. */
   public static final class DosFileAttribute {
      private DosFileAttribute() {}

      /** Clears the hidden attribute; a file system without DOS attributes is left alone. */
      public static void unhide(Path path) throws IOException {
         DosFileAttributeView view = Files.getFileAttributeView(path, DosFileAttributeView.class);
         if (view != null) {
            view.setHidden(false);
         }
      }
   }
}
