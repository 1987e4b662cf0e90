package com.dalteren.util;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;

import java.awt.Color;
import java.awt.Point;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

public class StringUtils {
	// NON GUI String constants
	public static final String[] table_start_tags = {"<table ","<table>" }, row_start_tags = {"<tr ","<tr>"}, cell_start_tags = {"<td ","<td>"}, caption_start_tags = {"<caption ","<caption>" };
	
	/**
	 * HTML_SPACE_CHAR4 is four non-breaking space entities, 24 chars in total.
	 */
	public static final String HTML_SPACE_CHAR ="&#160;", HTML_SPACE_CHAR2 = HTML_SPACE_CHAR+HTML_SPACE_CHAR, HTML_SPACE_CHAR4 = HTML_SPACE_CHAR2+HTML_SPACE_CHAR2;
	public static final String STD_SPACE_CHARS =" \n\r\t", STD_DECIMAL_DIGITS = "0123456789", STD_HEX_DIGITS = "0123456789ABCDEFabcdef", EMPTY_STR = "", SINGLE_SPACE = " ", ASCII_SYMBOLS = "~`!@#$%^&*()_-+={[}]|\\:;'\"<,>.?/";
	
	// like CR LF
	public static final String[] HTML_LINE_ENDS = { "<br>", "<Br>", "<BR>" , "<bR>" , "\n\r", "\r\n", "\n", "\r"};
	public static final String[] STRICT_HTML_LINE_ENDS = { "<br>", "<Br>", "<BR>" , "<bR>" };
	/**
	 * Two-char endings come before "\n" and "\r", so a scan in array order matches them whole.
	 */
	public static final String[] STD_LINE_ENDS = { "\n\r", "\r\n", "\n", "\r" };
	private static final Map<String, Color> awtNamedColorMap = new HashMap<String, Color>();
	private static String[] awtColorNames = null;
	
	private static final String SPACES_AS_HTML_TAB = "    ";
	
	static final String DATETIME_SEPERATORS=" ,\r\n";
	/**
	 * This is 6, the length of the shortest date string accepted.
	 */
	static final int DATETIME_MIN_LEN = ("1/1/00").length();
	/* package */ static DateFormat[] allDateFormats = { DateFormat.getDateInstance(DateFormat.FULL),DateFormat.getDateInstance(DateFormat.LONG),
		DateFormat.getDateInstance(DateFormat.DEFAULT),DateFormat.getDateInstance(DateFormat.SHORT),DateFormat.getDateInstance()
	};
	
	private static final String REMOVED_FILENAME_CHARS = "\b\t\n\r", INVALID_FILENAME_CHARS_WIN = "/\\:*?\"<>|", INVALID_FILENAME_CHARS_MAC = "/[]:", INVALID_FILENAME_CHARS_LINUX = "/[]*?";
	private static String INVALID_FILENAME_CHARS = "", INVALID_FILENAME_ENDINGS = ".- ";
	
	/* private store constants */
	private static final String START_BRAKETS = "[{<", END_BRAKETS = "]}>";
	
	static final String IGNORED_CHARS_BEFORE_COLOR = " \n\r\t\"=";
	private static String pureDoubleSpaces = "  ";
	private static String LINEBREAK_BADENDING = "([{<";
	private static String LINEBREAK_BADSATRTS = " \n\r\t)]}>,.:_";
	public static String FORWARD_LINEBREAKS = " \n\r\t([{<-:/\\";
	private static String BACKWORD_LINEBREAKS = " \n\r\t)]}>-:/\\";
	private static final String SPACES_N_ASCII_SYMBOLS = STD_SPACE_CHARS + ASCII_SYMBOLS;
	
	static {
		awtNamedColorMap.put( "red", Color.red ) ;
		awtNamedColorMap.put( "green", Color.green ) ;
		awtNamedColorMap.put( "blue", Color.blue ) ;
		awtNamedColorMap.put( "black", Color.black ) ;
		awtNamedColorMap.put( "white", Color.white ) ;
		awtNamedColorMap.put( "cyan", Color.cyan ) ;
		awtNamedColorMap.put( "magenta", Color.magenta ) ;
		awtNamedColorMap.put( "darkGray", Color.darkGray ) ;
		awtNamedColorMap.put( "gray", Color.gray ) ;
		awtNamedColorMap.put( "lightGray", Color.lightGray ) ;
		awtNamedColorMap.put( "orange", Color.orange ) ;
		awtNamedColorMap.put( "pink", Color.pink ) ;
		awtNamedColorMap.put( "yellow", Color.yellow ) ;
		awtColorNames = new String[awtNamedColorMap.size()];
		int nxColor = 0;
		// The order of the names follows HashMap iteration, not the order of the puts above.
		for (String key : awtNamedColorMap.keySet()) { awtColorNames[nxColor++] = key; }
	}
	
	public static boolean isAsciiChar(char cch) { return STD_SPACE_CHARS.indexOf(cch)>=0 || STD_DECIMAL_DIGITS.indexOf(cch)>=0 || "ABCDEFGGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".indexOf(cch)>=0 || ASCII_SYMBOLS.indexOf(cch)>=0 ; }
	
	/**
	 * A negative value (not found) loses to any non-negative one. (5,-1) gives 5, (3,7) gives 3,
	 * and (-1,-2) gives -1.
	 */
	public static int positiveMin(int x1, int x2) { return (x1>=0 && x2>=0) ? Math.min(x1,x2) : Math.max(x1,x2); }
	public static int positiveMin3(int x1, int x2, int x3) {
		int x4 = positiveMin(x1,x2); return (x3>=0 && x4>=0) ? Math.min(x3,x4) : Math.max(x3,x4);
	}
	
	// any invalid char is set to '-'
	// line control chars will be removed
	// result will be trimmed at both ends after removing '-'
	public static String fixInvalidCharsInFilename(String originalName) {
		// Filled once from the platform flags; after that the string is never empty, so later
		// calls reuse it.
		if (INVALID_FILENAME_CHARS.isEmpty()) {
			if (CUtils.isWindows) INVALID_FILENAME_CHARS = INVALID_FILENAME_CHARS_WIN + REMOVED_FILENAME_CHARS;
			else if (CUtils.isMac)  INVALID_FILENAME_CHARS = INVALID_FILENAME_CHARS_MAC + REMOVED_FILENAME_CHARS;
			else INVALID_FILENAME_CHARS = INVALID_FILENAME_CHARS_LINUX + REMOVED_FILENAME_CHARS;
		}
		int nx = minPosOfChars(originalName,0,INVALID_FILENAME_CHARS,null);
		if (nx<0) return originalName;
		StringBuilder sb = new StringBuilder(originalName);
		while(nx>=0) {
			// Line control chars are deleted outright rather than turned into '-'.
			if(REMOVED_FILENAME_CHARS.indexOf(sb.charAt(nx))>=0) {
				sb.delete(nx,nx+1);
				// Deleting shifts the next char into position nx, so stepping back one makes the
				// search at nx+1 resume exactly there.
				nx--; // as compensation on removal
			} else if(nx<=0 || sb.charAt(nx-1)=='-') {
				// if char before is '-' or this char is first char -> remove
				sb.delete(nx,nx+1);
				nx--; // as compensation on removal
			} else {
				sb.setCharAt(nx,'-');
			}
			nx = minPosOfChars(sb,nx+1,INVALID_FILENAME_CHARS,null);
		}
		// The longest pattern goes first, so " - " collapses to one dash. For example, on Windows
		// "a: b" becomes "a- b" and then "a-b".
		if(sb.indexOf(" - ")>=0) replaceSubStrAll(sb," - ","-");
		if(sb.indexOf(" -")>=0) replaceSubStrAll(sb," -","-");
		if(sb.indexOf("- ")>=0) replaceSubStrAll(sb,"- ","-");
		if(sb.indexOf("--")>=0) replaceSubStrAll(sb,"--","-");
		trimEnds(sb,INVALID_FILENAME_ENDINGS,false);
		return sb.toString();
	}
	// like String.equals but two strings might be identical but with context resource translations
	public static boolean strEqualsResStr(String str1, String str2, String str2ResContext,
			boolean bCaseSensitive) {
		if (str1 == null && str2 == null) return true;
		if (str1 == null || str2 == null) return false;
		if (str1.equals(str2)) return true;
		if (!bCaseSensitive && str1.equalsIgnoreCase(str2)) return true;
		if (str2ResContext != null && !str2ResContext.isEmpty()) {
			String str2Translation = GUIResources.getText(str2ResContext,str2);
			// Only str2 is translated, and its translation counts only when it is non-empty and
			// differs from str2.
			if (str2Translation != null && !str2Translation.isEmpty() && !str2Translation.equals(str2)) {
				if (str1.equals(str2Translation)) return true;
				if (!bCaseSensitive && str1.equalsIgnoreCase(str2Translation)) return true;
			}
		}
		return false;
	}
	
	// if both strings are non-empty ==> compare
	// else true only if both are null or ""
	public static boolean equalString(String str1, String str2, boolean bIgnoreEndSpaces) {
		String ignoredStr = null;
		return strsEqualIfIgnore(str1, str2, ignoredStr, bIgnoreEndSpaces);
	}
	
	// can equalize strings like: " some string" ~~~ "some string" ... when ignoredStr == " "
	public static boolean strsEqualIfIgnore(String str1, String str2, String ignoredStr, boolean bIgnoreEndSpaces) {
		if ((str1==null || str1.isEmpty()) && (str2==null || str2.isEmpty())) return true;
		if (str1==null || str1.isEmpty()) return (str2==null || str2.isEmpty());
		if (str2==null || str2.isEmpty()) return false;
		// Trimming is triggered only by a space, '\n' or '\r', so a string whose only whitespace
		// is tabs keeps them.
		if (bIgnoreEndSpaces && (str1.indexOf(' ')>=0 || str1.indexOf('\n')>=0 || str1.indexOf('\r')>=0) ) str1 = str1.trim();
		if (bIgnoreEndSpaces && (str2.indexOf(' ')>=0 || str2.indexOf('\n')>=0 || str2.indexOf('\r')>=0) ) str2 = str2.trim();
		if (ignoredStr != null && ignoredStr.length()>0) {
			if (str1.indexOf(ignoredStr)>=0) str1 = removeSubStrAll(str1,ignoredStr,0);
			if (str2.indexOf(ignoredStr)>=0) str2 = removeSubStrAll(str2,ignoredStr,0);
		}
		if (str1.length() != str2.length()) return false;
		return str1.equals(str2);
	}
	
	// str1 may be one of two 2nd strings
	public static boolean strEqualsOneOf(String str1, String str2A, String str2B, boolean bCaseSensitive) {
		if (str1==null && str2A == null) return true;
		if (str1==null || str2A == null) return false;
		if (str1.equals(str2A)) return true;
		if (!bCaseSensitive && str1.equalsIgnoreCase(str2A)) return true;
		// A null or empty str2B, or one equal to str2A, is never tried as a second match.
		if (str2B == null || str2B.isEmpty() || str2B.equals(str2A)) return false;
		if (str1.equals(str2B)) return true;
		if (!bCaseSensitive && str1.equalsIgnoreCase(str2B)) return true;
		return false;
	}
	
	// if str is null or empty returns true
	public static boolean hasNothingBut(String str, final String butChars) {
		return str==null||str.isEmpty() ? true :  hasNothingBut(str,0,str.length()-1,butChars);
	}
	// returns true if the rest of str from nx is any combination of butSubStr and butChars
	public static boolean hasNothingBut(String str, int nx, final String butChars, final String butSubStr) {
		// At each position butSubStr is tried before butChars. For example, "&#160; " with
		// butSubStr "&#160;" and butChars " " gives true.
		if (butSubStr!=null && !butSubStr.isEmpty()) {
			int butLen = butSubStr.length();
			while(nx<str.length()) {
				if (str.startsWith(butSubStr, nx)) {
					nx += butLen;
					continue;
				} else if ( butChars==null || butChars.isEmpty() || butChars.indexOf(str.charAt(nx)) < 0 ) {
					return false;
				} else {
					nx++; // next char after what is in butChars
					continue;
				}
			}
		} else if (butChars!=null && !butChars.isEmpty()) {
			while(nx< str.length() && butChars.indexOf(str.charAt(nx))>=0) {
				 nx++; // next char after what is in butChars
				 continue;
			}
		}
		// With neither butChars nor butSubStr given, this is true only when nx is already at or
		// past the end.
		return nx >= str.length();
	}
	
	public static boolean hasNothingBut(String str, int nxStart, int nxEnd, String butChars) {
		// if str is null or empty returns true
		if (butChars==null || butChars.isEmpty()) return false;
		// This is checked after butChars, so a null or empty butChars gives false even for an
		// empty str.
		if(str==null||str.isEmpty()) return true;
		if(nxStart<0) nxStart = 0;
		if(nxStart>=str.length()) return true;
		// Quick reject on the first char. A start past the end has already returned true.
		if (butChars.indexOf(str.charAt(nxStart))<0) return false;
		// An end that is negative or past the end means the last char.
		if (nxEnd<0 || nxEnd>=str.length()) nxEnd = str.length()-1;
		while(nxStart<=nxEnd && butChars.indexOf(str.charAt(nxStart))>=0) nxStart++;
		return nxStart > nxEnd;
	}
	
	public static int charOccurance(String str, char oneChar, int nx, boolean bCaseSensitive) {
		int nOccs = 0;
		char oneCharToUpper = Character.toUpperCase(oneChar), oneCharToLower = Character.toLowerCase(oneChar);
		// When upper and lower case are the same char, one pass is enough; two passes would count
		// each hit twice.
		if (bCaseSensitive || oneCharToUpper == oneCharToLower) {
			for (int nxOcc = str.indexOf(oneChar,nx); nxOcc >= 0; nxOcc = str.indexOf(oneChar,nxOcc+1)) nOccs++;
		} else {
			for (int nxOcc = str.indexOf(oneCharToLower,nx); nxOcc >= 0; nxOcc = str.indexOf(oneCharToLower,nxOcc+1)) nOccs++;
			for (int nxOcc = str.indexOf(oneCharToUpper,nx); nxOcc >= 0; nxOcc = str.indexOf(oneCharToUpper,nxOcc+1)) nOccs++;
		}
		return nOccs;
	}
	
	public static int stringOccurance(String str, String oneStr, int nx, boolean bCaseSensitive) {
		int nOccs = 0, nStrLen = oneStr.length();
		if (!bCaseSensitive) {
			str = str.toUpperCase();
			oneStr = oneStr.toUpperCase();
		}
		// Counts do not overlap, because the next search starts after the whole match: "aaaa"
		// holds "aa" twice, and "aaa" holds it once.
		for (nx = str.indexOf(oneStr,nx); nx >= 0; nx = str.indexOf(oneStr,nx+nStrLen)) nOccs++;
		return nOccs;
	}

	/**
	 * True is returned only after a hit, so nMinOcurance <= 0 behaves like 1, and an absent char
	 * gives false.
	 */
	public static boolean charOccuranceHasMin(String str, char oneChar, boolean bCaseSensitive, int nMinOcurance) {
		int nOccs = 0;
		char oneCharToUpper = Character.toUpperCase(oneChar), oneCharToLower = Character.toLowerCase(oneChar);
		if (bCaseSensitive || oneCharToUpper == oneCharToLower) {
			for (int nx = str.indexOf(oneChar); nx >= 0; nx = str.indexOf(oneChar,nx+1)) 
				if (++nOccs >= nMinOcurance) return true;
		} else {
			for (int nx = str.indexOf(oneCharToLower); nx >= 0; nx = str.indexOf(oneCharToLower,nx+1)) 
				if (++nOccs >= nMinOcurance) return true;
			for (int nx = str.indexOf(oneCharToUpper); nx >= 0; nx = str.indexOf(oneCharToUpper,nx+1)) 
				if (++nOccs >= nMinOcurance) return true;
		}
		return false;
	}
	
	// count gaps of at least minSpaceLen spaces in the line, ignoring leading spaces
	public static int estimateSpaceGapCount(String strLine, int minSpaceLen) {
		if (strLine==null || strLine.isEmpty()) return 0;
		if (minSpaceLen <= 0) minSpaceLen = 1;
		String sSpaceStr = "  ";
		// Builds a run of minSpaceLen spaces and leaves minSpaceLen at 2. For example, 4 becomes "
		// " with minSpaceLen 2.
		while (minSpaceLen>2) {
			minSpaceLen--;
			sSpaceStr += " ";
		}
		// With a length of 1, any of space, newline, CR or tab starts a gap; longer gaps match
		// only runs of ' '.
		int nx = minSpaceLen <= 1 ? minPosOfChars(strLine,0,STD_SPACE_CHARS,null) : strLine.indexOf(sSpaceStr);
		if (nx < 0) return 0;
		int nSpaceGroups = 0;
		// if line starts with spaces
		// skip them and look for the next group of spaces
		if (nx == 0) {
			nx = skipSpacesForward(strLine,0);
			nx = minSpaceLen <= 1 ? minPosOfChars(strLine,nx,STD_SPACE_CHARS,null) : strLine.indexOf(sSpaceStr,nx);
		} 
		while (nx>=0 && nx<strLine.length()) {
			nx = skipSpacesForward(strLine,nx);
			nSpaceGroups++;
			nx = minSpaceLen <= 1 ? minPosOfChars(strLine,nx+minSpaceLen,STD_SPACE_CHARS,null) : strLine.indexOf(sSpaceStr,nx+minSpaceLen);
		}
		return nSpaceGroups;
	}
	
	// count gaps of at least minSpaceLen spaces, ignoring spaces inside brakets; gapEnds gets the index after each gap
	public static int getSpaceGapCount(String strLine, int minSpaceLen, final int[] gapEnds, int maxGaps, Point posMinPrevStart) {
		// Reset first, so the caller sees (-1,-1) even on the early returns.
		if (posMinPrevStart!=null) { posMinPrevStart.x = -1; posMinPrevStart.y = -1; }
		if (strLine==null || strLine.isEmpty()) return 0;
		if (minSpaceLen < 1) minSpaceLen = 1;
		String sSpaceStr = "  ";
		while (minSpaceLen>2) {
			minSpaceLen--;
			sSpaceStr += " ";
		}
		int nx = minSpaceLen <= 1 ? minPosOfChars(strLine,0,STD_SPACE_CHARS,null) : strLine.indexOf(sSpaceStr);
		if (nx < 0) return 0;
		// isCharInCharPairs writes into this Point, so a local one is used when the caller passes
		// none.
		if (posMinPrevStart==null) posMinPrevStart = new Point(-1,-1);
		// A maxGaps of zero or less means the length of gapEnds, or no limit when gapEnds is null.
		if (maxGaps<=0) maxGaps = gapEnds!=null ? gapEnds.length : Integer.MAX_VALUE;
		int nSpaceGroups = 0;
		// if line starts with spaces
		// skip them and look for the next group of spaces
		if (nx == 0) {
			nx = skipSpacesForward(strLine,0);
			nx = minSpaceLen <= 1 ? minPosOfChars(strLine,nx,STD_SPACE_CHARS,null) : strLine.indexOf(sSpaceStr,nx);
		} 
		while (nx>=0 && nx<strLine.length() && nSpaceGroups < maxGaps) {
			if (isCharInCharPairs(strLine, nx, START_BRAKETS, END_BRAKETS, posMinPrevStart)) {
				// A space inside a bracket pair is not a gap; resume at the y written by
				// isCharInCharPairs.
				nx = posMinPrevStart.y;
			} else {
				nx = skipSpacesForward(strLine,nx+minSpaceLen);
				if (gapEnds!=null) gapEnds[nSpaceGroups] = nx;
				nSpaceGroups++;
				// skip any brakets even if no chars inside them
				if (nx+1 < strLine.length() && START_BRAKETS.indexOf(strLine.charAt(nx))>=0) {
					// Brackets pair by index: '[' with ']', '{' with '}', '<' with '>'.
					int nxStartBraket = START_BRAKETS.indexOf(strLine.charAt(nx)), nxEndBraket = strLine.indexOf(END_BRAKETS.charAt(nxStartBraket),nx+1);
					if (nxEndBraket>=0) {
						int nxCharInBrakets = minPosOfChars(strLine,nx+1,START_BRAKETS,null);
						// Jump to the closing bracket only when no other opening bracket comes
						// before it.
						if (nxCharInBrakets<0 || nxEndBraket < nxCharInBrakets) nx = nxEndBraket;
					}
				}
			}
			nx = minSpaceLen <= 1 ? minPosOfChars(strLine,nx+minSpaceLen,STD_SPACE_CHARS,null) : strLine.indexOf(sSpaceStr,nx+minSpaceLen);
		}
		// Slots left unused are set to -1, but only when at least one gap was found; otherwise
		// gapEnds is left untouched.
		if (nSpaceGroups>0 && gapEnds!=null && nSpaceGroups < gapEnds.length)
			for (nx = nSpaceGroups; nx < gapEnds.length; nx++) gapEnds[nx] = -1;
		
		return nSpaceGroups;
	}
	
	// counts the leading spaces, skipping occurrences of ignore; posSpaceStartEnd gets the count and the end index
	public static int getFrontSpaceCount(String strIn, String ignore, Point posSpaceStartEnd) {
		
		int nSpacesEnd = 0;
		if (posSpaceStartEnd!=null) { posSpaceStartEnd.x = -1;posSpaceStartEnd.y = -1; }
		
		int nx = 0;
		if (ignore!=null && !ignore.isEmpty()) {
			while (nx<strIn.length()) {
				if (strIn.startsWith(ignore,nx)) {
					nx += ignore.length();
				} else if (STD_SPACE_CHARS.indexOf(strIn.charAt(nx))>=0) {
					nx++;
					nSpacesEnd++;
				} else {
					break;
				}
			}
		} else {
			while (nx<strIn.length() && STD_SPACE_CHARS.indexOf(strIn.charAt(nx))>=0) nx++;
			nSpacesEnd = nx;
		}
		
		// x gets the space count and y the index of the first char that is neither space nor
		// ignore. For example, "&#160; x" with ignore "&#160;" returns 1 with (1,7).
		if (posSpaceStartEnd!=null) { posSpaceStartEnd.x = nSpacesEnd;posSpaceStartEnd.y = nx; }
		
		return nSpacesEnd;
	}
	
	public static int skipSpacesForward(String strIn,int nx, int nPostLastChar) {
		if(nPostLastChar<0) nPostLastChar = strIn.length()-1;
		while (nx<=nPostLastChar && STD_SPACE_CHARS.indexOf(strIn.charAt(nx))>=0) nx++;
		return nx;
	}
	
	public static int skipSpacesForward(String strIn,int nx) { return skipSpacesForward(strIn,nx,strIn.length()-1);}
	
	public static int skipSpacesForward(final StringBuilder strIn, int nx, int nPostLastChar) {
		if(nPostLastChar < 0 || nPostLastChar>=strIn.length()) nPostLastChar = strIn.length()-1;
		while (nx<=nPostLastChar && STD_SPACE_CHARS.indexOf(strIn.charAt(nx))>=0) nx++;
		return nx;
	}
	
	public static int skipSpacesForward(StringBuilder strIn, int nx) { return skipSpacesForward(strIn,nx,strIn.length()-1);}
	
	// nEnd is the index to stop at
	public static int skipSpacesBackward(String strIn, int nx, int nEnd) {
		if (nEnd < 0) nEnd = 0;
		// An nx outside [nEnd, length) comes back unchanged. Otherwise the result is the last
		// non-space at or after nEnd, or nEnd-1 if all are spaces. For example, "ab  " from 3
		// gives 1.
		if(nx < nEnd || nx >= strIn.length()) return nx;
		while (nx>=nEnd && STD_SPACE_CHARS.indexOf(strIn.charAt(nx))>=0) nx--;
		return nx;
	}
	
	public static int skipSpacesBackward(String strIn, int nx ) {return skipSpacesBackward(strIn,nx,0);}
	
	// nEnd is the index to stop at
	public static int skipSpacesBackward(StringBuilder sb, int nx, int nEnd) {
		if (nEnd < 0) nEnd = 0;
		if(nx < nEnd || nx >= sb.length()) return nx;
		while (nx>=nEnd && STD_SPACE_CHARS.indexOf(sb.charAt(nx))>=0) nx--;
		return nx;
	}
	
	public static int skipSpacesBackward(StringBuilder sb, int nx ) {return skipSpacesBackward(sb,nx,0);}
	
	public static boolean allSpaces(char[] chars, int nMinX, int nMaxX) {
		if (nMinX > chars.length) return true;
		nMinX = nMinX < 0 ? 0 : nMinX ;
		// nMaxX is a count, not an end index, and <= 0 means up to the end. For example, (2,3)
		// checks indexes 2 to 4.
		nMaxX = nMaxX <= 0 ? chars.length : Math.min(nMinX+nMaxX, chars.length);
		for ( ; nMinX < nMaxX; nMinX++) if (STD_SPACE_CHARS.indexOf(chars[nMinX])<0) return false;
		return true;
	}
	
	public static boolean allSpaces(String str) {
		return hasNothingBut(str,0, str.length()-1, STD_SPACE_CHARS);
	}
	
	public static boolean allSpaces(String str, int nMinX, int nMaxX) {
		// The count nMaxX is turned into the inclusive end index nMinX+nMaxX-1.
		return hasNothingBut(str,nMinX, nMinX+nMaxX-1, STD_SPACE_CHARS);
	}
	
	public static boolean allDecimalDigits(String str, int nMinX, int nMaxX) {
		return hasNothingBut(str,nMinX, nMinX+nMaxX-1, STD_DECIMAL_DIGITS);
	}
	
	public static String getDigitsAt(String str, int nMinX, boolean bIsHex) {
		int nMaxX = nMinX;
		// Character.isDigit also accepts non-ASCII digits. If no digit is at nMinX, the result is
		// "".
		if (!bIsHex) while (nMaxX < str.length() && Character.isDigit(str.charAt(nMaxX))) nMaxX++;
		else while (nMaxX < str.length() && isHexDigit(str.charAt(nMaxX))) nMaxX++;
		return str.substring(nMinX,nMaxX);
	}
}
