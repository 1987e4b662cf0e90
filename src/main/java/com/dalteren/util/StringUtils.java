package com.dalteren.util;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import java.awt.Color;
import java.awt.Point;
import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.text.ParseException;
import java.util.Date;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringUtils {
	// NON GUI String constants
	public static final String[] table_start_tags = {"<table ","<table>" };
	public static final String[] row_start_tags = {"<tr ","<tr>"};
	public static final String[] cell_start_tags = {"<td ","<td>"};
	public static final String[] caption_start_tags = {"<caption ","<caption>" };
	
	/**
	 * HTML_SPACE_CHAR4 is four non-breaking space entities, 24 chars in total.
	 */
	public static final String HTML_SPACE_CHAR = "&#160;";
	public static final String HTML_SPACE_CHAR2 = HTML_SPACE_CHAR+HTML_SPACE_CHAR;
	public static final String HTML_SPACE_CHAR4 = HTML_SPACE_CHAR2+HTML_SPACE_CHAR2;
	public static final String STD_SPACE_CHARS = " \n\r\t";
	public static final String STD_DECIMAL_DIGITS = "0123456789";
	public static final String STD_HEX_DIGITS = "0123456789ABCDEFabcdef";
	public static final String EMPTY_STR = "";
	public static final String SINGLE_SPACE = " ";
	public static final String ASCII_SYMBOLS = "~`!@#$%^&*()_-+={[}]|\\:;'\"<,>.?/";
	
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
	
	private static final String REMOVED_FILENAME_CHARS = "\b\t\n\r";
	private static final String INVALID_FILENAME_CHARS_WIN = "/\\:*?\"<>|";
	private static final String INVALID_FILENAME_CHARS_MAC = "/[]:";
	private static final String INVALID_FILENAME_CHARS_LINUX = "/[]*?";
	private static String INVALID_FILENAME_CHARS = "";
	private static String INVALID_FILENAME_ENDINGS = ".- ";
	
	/* private store constants */
	private static final String START_BRAKETS = "[{<";
	private static final String END_BRAKETS = "]}>";
	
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

	/**
	 *
	 * @param txt
	 * @param startIndex - start char location
	 * @param stopChars - chars that delimit the number
	 * @param defaultVal - default return val if no number found
	 * @return
	 */
	public static int searchForNumber(String txt, int startIndex, String stopChars, boolean bAcceptHex, int defaultVal, Point pt)
	{
		int i, digitStart;
		char cch;
		String val;

		if (startIndex < 0)
			startIndex = 0;
		// pt keeps (-1,-1) on every default return.
		if (pt != null)
			pt.x = pt.y = -1;

		if (txt == null || startIndex >= txt.length())
			return defaultVal;

		//skip leading stop-chars
		if (stopChars != null && stopChars.length() > 0)
		{
			// A delimiter at startIndex would otherwise end the scan before any digit; a text of
			// only stop chars gives defaultVal.
			while (startIndex < txt.length() && (stopChars.indexOf(txt.charAt(startIndex)) >= 0))
				startIndex++;

			if (startIndex >= txt.length())
				return defaultVal;
		}

		i = startIndex;
		digitStart = -1;
		// The scan runs to the next stop char, not to the last digit, so everything from the first
		// digit up to that stop char is parsed. "w=12,3" with stop chars "," from 0 parses "12"
		// and sets pt to (2,4).
		while (i < txt.length() && stopChars.indexOf(txt.charAt(i)) < 0)
		{
			cch = txt.charAt(i);
			if (Character.isDigit(cch) || (bAcceptHex && "ABCDEFabcdef".indexOf(cch) >= 0))
				if (digitStart < 0)
					digitStart = i;
			i++;
		}
		if (digitStart < 0)
			return defaultVal;

		if (pt != null)
		{
			pt.x = digitStart;
			pt.y = i;
		}
		val = txt.substring(digitStart, i);

		return strToInt32(val, defaultVal);
	}

	/** Skips non-digit chars up to the first digit, reads digits until the stop char or a non-digit */
	public static int readNumberFrom(String strIn, int startIndex, char stopChar, int defaultValue, Point ptRet)
	{
		int idx, idx2;
		String val;

		if (ptRet != null)
		{
			ptRet.x = -1;
			ptRet.y = -1;
		}
		idx = startIndex;
		// A stop char met before any digit gives defaultValue. "size: 42px;" with stop ';' from 0
		// gives 42 and ptRet (6,8), y being exclusive.
		while (idx < strIn.length() && strIn.charAt(idx) != stopChar && (!Character.isDigit(strIn.charAt(idx))))
			idx++;
		if (idx >= strIn.length() || strIn.charAt(idx) == stopChar)
			return defaultValue;

		idx2 = idx;
		while (idx2 < strIn.length() && strIn.charAt(idx2) != stopChar && Character.isDigit(strIn.charAt(idx2)))
			idx2++;
		if (idx2 == idx)
			return defaultValue;

		if (ptRet != null)
		{
			ptRet.x = idx;
			ptRet.y = idx2;
		}
		val = strIn.substring(idx, idx2);
		return strToInt32(val, defaultValue);
	}
	
	public static boolean isHexDigit(char cch)
	{
		return ("0123456789ABCDEFabcdef".indexOf(cch) >= 0);
	}
	
	/** Returns true if includes len chars only and they are all within hex range (0-9, A-F, a-f) */
	public static boolean allHexDigits(String txt, int startIndex, int length)
	{
		// The end index is inclusive: startIndex 2 and length 4 give 5. A length of zero or less
		// passes -1, the same end value the whole-text checks pass.
		int endIndex = (length <= 0 ? -1 : (startIndex + length - 1));
		
		return hasNothingBut(txt, startIndex, endIndex, "0123456789ABCDEFabcdef");
	}

	/** Single integer number (no decimal points) */
	public static boolean isDecimalNumber(String txt)
	{
		if (txt == null || txt.isEmpty())
			return false;

		int index = 0;
		// Any leading run of spaces, tabs, line breaks and '-' is skipped, so "-12" and " 7" pass.
		// Text made only of those chars is false.
		while (index < txt.length() && " -\t\r\n".indexOf(txt.charAt(index)) >= 0)
			index++;
		if (index >= txt.length())
			return false;

		return hasNothingBut(txt, index, -1, "0123456789");
	}

	public static boolean isHexNumber(String txt)
	{
		return allHexDigits(txt, 0, -1);
	}

	/** All values must not be empties */
	public static boolean isDecimerNumberArray(String[] strArray)
	{
		// An empty array is false, and one null or empty element makes the whole array false.
		if (strArray == null || strArray.length <= 0)
			return false;

		for (int i = 0; i < strArray.length; i++)
		{
			if (strArray[i] == null || strArray[i].isEmpty())
				return false;

			if (!isDecimalNumber(strArray[i]))
				return false;
		}

		return true;
	}

	/** Handled pix and em-based font-sizes */
	public static float parseFontSizeToPix(String fontStr, int startIndex, float defaultValue)
	{
		int pxStart, backIndex;
		float ftSize;
		String pxSize;

		// The unit must be followed by a space, so "12px" at the very end of the text is not
		// found. "em " is tried only when no "px " appears from startIndex. "font: 12px Arial"
		// gives 12.
		pxStart = fontStr.indexOf("px ", startIndex);
		if (pxStart < 0)
			pxStart = fontStr.indexOf("em ", startIndex);//same logic for ".75em" sized text
		ftSize = defaultValue;
		if (pxStart >= 0 && Character.isDigit(fontStr.charAt(pxStart - 1)))
		{
			backIndex = pxStart - 1;
			while (Character.isDigit(fontStr.charAt(backIndex)))
				backIndex--;
			backIndex++;

			if (backIndex < pxStart)
			{
				pxSize = fontStr.substring(backIndex, pxStart);
				ftSize = strToFloat(pxSize, defaultValue);
				if (fontStr.startsWith("em", pxStart))
					ftSize *= 16.0f;//basic convertion
			}
		}
		return ftSize;
	}//known color names

	/** Extracted string may be in #AaBbCc format, or some of the known HTML or AWT color names */
	public static String extractColorStr(String txt, int startIndex)
	{
		Point pt;
		String colorStr, local;
		int index, digitCount;

		if (txt == null || txt.isEmpty())
			return txt;

		if (startIndex < 0)
			startIndex = 0;

		// Only a whole text of exactly seven chars starting with '#' takes this path. It is
		// returned unchanged if Color.decode accepts it, else null, and startIndex is ignored.
		if (txt.charAt(0) == '#' && txt.length() == 7)
		{
			try
			{
				Color.decode(txt);
				return txt;
			}
			catch (NumberFormatException ex)
			{
				return null;
			}
		}

		while (startIndex < txt.length() && " \n\r\t\"=".indexOf(txt.charAt(startIndex)) >= 0)
			startIndex++;
		if (startIndex >= txt.length())
			return "";

		colorStr = "";
		// With no '#', index is set one before startIndex so the check below reads bare hex digits
		// from startIndex, unless a color name starts there.
		index = txt.indexOf('#', startIndex);
		if (index < 0)
			index = (startsWithOneOf(txt, startIndex, awtColorNames, false) >= 0 ? txt.length() : startIndex - 1);
		if (index+1 < txt.length() && isHexDigit(txt.charAt(index+1)))
		{
			digitCount = 1;
			index++;
			while (index+digitCount < txt.length() && digitCount <= 6 && isHexDigit(txt.charAt(index+digitCount)))
				digitCount++;
			colorStr = txt.substring(index, index+digitCount);
			// Short values are left-padded with zeros: "abc" becomes "#000abc".
			if (digitCount < 6)
				colorStr = "000000".substring(0, 6 - digitCount) + colorStr;
			colorStr = "#" + colorStr;
		}
		if (colorStr.isEmpty())
		{
			if (awtColorNames != null && awtColorNames.length > 0)
			{
				// Names are searched in the lowercased text, so only lowercase entries of
				// awtColorNames can match.
				local = txt.toLowerCase();
				pt = new Point();
				if (StringUtils.minPosOfSubStrs(local, startIndex, awtColorNames, true, pt) >= 0)
					colorStr = awtColorNames[pt.y];
			}
		}
		return colorStr;
	}

	public static int findStringInArray(String[] strArray, String str, boolean bCaseSensitive)
	{
		int index, sublen;

		if (strArray == null || str == null)
			return -1;

		sublen = str.length();
		if (sublen == 0)
		{
			// An empty key matches only an empty element; null elements are skipped.
			for (index = 0; index < strArray.length; index++)
			{
				if (strArray[index] != null && strArray[index].isEmpty())
					return index;
			}
		}
		else if (bCaseSensitive)
		{
			for (index = 0; index < strArray.length; index++)
			{
				if (strArray[index] != null && strArray[index].length() == sublen && strArray[index].equals(str))
					return index;
			}
		}
		else//ignore case
		{
			for (index = 0; index < strArray.length; index++)
			{
				if (strArray[index] != null && strArray[index].length() == sublen && strArray[index].equalsIgnoreCase(str))
					return index;
			}
		}

		return -1;
	}

	public static int findStringInList(List<String> strList, String str, boolean bCaseSensitive)
	{
		int sublen, index;

		if (strList == null || strList.size() <= 0 || str == null)
			return -1;

		sublen = str.length();
		index = 0;
		if (bCaseSensitive)
		{
			for (String cmp: strList)
			{
				if (cmp.length() == sublen && cmp.equals(str))
					return index;
				index++;
			}
		}
		else//ignore case
		{
			for (String cmp: strList)
			{
				if (cmp.length() == sublen && cmp.equalsIgnoreCase(str))
					return index;
				index++;
			}
		}

		return -1;
	}

	/**
	 *
	 * @param strIn
	 * @param requiredLen
	 * @param padChar
	 * @param padFront
	 * @param padEnd
	 * @return
	 */
	public static String padTextToLen(String strIn, int requiredLen, char padChar, boolean padFront, boolean padEnd)
	{
		int diff, frontSpace, endSpace, index;
		StringBuilder builder;

		// The input is returned as is when it already reaches requiredLen or no side is chosen.
		if (requiredLen <= 0 || requiredLen <= strIn.length() || (!padFront && !padEnd))
			return strIn;

		index = 0;
		diff = requiredLen - strIn.length();
		frontSpace = endSpace = 0;
		if (padFront && padEnd)
		{
			// On an odd difference the extra pad char goes to the end: "ab" padded to 5 on both
			// sides with '-' gives "-ab--".
			frontSpace = diff / 2;
			endSpace = diff - frontSpace;
		}
		else if (padFront)
			frontSpace = diff;
		else
			endSpace = diff;

		builder = new StringBuilder(requiredLen);

		for (index = 0; index < frontSpace; index++)
			builder.append(padChar);

		builder.append(strIn);

		for (index = 0; index < endSpace; index++)
			builder.append(padChar);

		return builder.toString();
	}

	public static int indexOfSubstr(String str, int startIndex, String subStr, boolean caseSensitive)
	{
		if (startIndex < 0)
			startIndex = 0;
		else if (startIndex > str.length())
			return -1;

		if (!caseSensitive)
		{
			str = str.toLowerCase();
			subStr = subStr.toLowerCase();
		}

		return str.indexOf(subStr, startIndex);
	}

	/**
	 * Performs case sensitive search. Requires that subStr appears at least once
	 * with either end character in endingChars
	 * @param strIn
	 * @param subStr
	 * @param endingChars
	 * @param matchBothEnds
	 * @return
	 */
	public static int indexOfSubstrWithEnds(String strIn, String subStr, String endingChars, boolean matchBothEnds)
	{
		int index, subLen, maxReguired, matchedCount, lastGoodIndex;
		int selfMatched;
		char chFirst, chlast;
		boolean selfLeftMatched, selfRightMatched;

		index = strIn.indexOf(subStr);
		if (index < 0 || endingChars.isEmpty())
			return -1;

		subLen = subStr.length();
		chFirst = subStr.charAt(0);
		chlast = subStr.charAt(subLen - 1);

		maxReguired = (matchBothEnds ? 2 : 1);

		matchedCount = 0;
		selfLeftMatched = selfRightMatched = false;
		if (endingChars.indexOf(chFirst) >= 0)
		{
			matchedCount++;
			selfLeftMatched = true;
		}
		if (endingChars.indexOf(chlast) >= 0)
		{
			matchedCount++;
			selfRightMatched = true;
		}

		if (matchedCount >= maxReguired)
			return index;

		lastGoodIndex = index;
		selfMatched = matchedCount;//these ends are possibly already matched by the substring itself
		// Each pass checks only the ends the sub-string did not supply itself. The next search
		// starts after the current occurrence, so overlapping occurrences are never tested. With
		// "ab,ab", "ab" and ",", when both ends are required, the hit at 0 gets only its right end
		// and the hit at 3 only its left, so the result is -1.
		while (index >= 0 && matchedCount < maxReguired)
		{
			if (!selfLeftMatched && index > 0 && endingChars.indexOf(strIn.charAt(index-1)) >= 0)
				matchedCount++;
			if (!selfRightMatched && index + subLen < strIn.length() && endingChars.indexOf(strIn.charAt(index + subLen)) >= 0)
				matchedCount++;

			lastGoodIndex = index;
			if (matchedCount < maxReguired)
			{
				index = strIn.indexOf(subStr, index + subLen);
				// Reset to the self-matched count so ends counted at one occurrence never carry
				// over to the next.
				matchedCount = selfMatched;//reset
			}
		}
		return (matchedCount >= maxReguired ? lastGoodIndex : -1);
	}

	public static int indexOfFirstContainedSubtr(String str, int startIndex, String[] subStrs, boolean caseSensitive)
	{
		int len, index;
		String value;
		if (startIndex < 0)
			startIndex = 0;
		else if (startIndex > str.length())
			return -1;

		if (subStrs == null || subStrs.length == 0 || str == null)
			return -1;

		len = str.length();
		if (!caseSensitive)
			str = str.toLowerCase();

		// Returns the index in subStrs of the first listed key found after startIndex, not of the
		// one occurring earliest in the text.
		for (index = 0; index < subStrs.length; index++)
		{
			value = subStrs[index];
			if (value == null || value.length() > len)
				continue;

			if (caseSensitive)
			{
				if (str.indexOf(value, startIndex) >= 0)
					return index;
			}
			else
			{
				if (str.indexOf(value.toLowerCase(), startIndex) >= 0)
					return index;
			}
		}

		return -1;
	}

	/** if text is empty returns false; spaces are not ignored */
	public static boolean endsWithSubstr(String strIn, String subStr, boolean caseSensitive)
	{
		return endsWithSubstr(strIn, subStr, caseSensitive, false);
	}

	/** if text is empty returns false
	 * if ignoreSpaces, matches only the last non-space chars
	 */
	public static boolean endsWithSubstr(String strIn, String subStr, boolean caseSensitive, boolean ignoreSpaces)
	{
		int index;
		String combinedStr, lowerCase, endStr;

		if (strIn == null || strIn.length() == 0 || subStr == null)
			return false;

		// Keeps the substring below from getting a negative start when subStr is longer.
		if (strIn.length() < subStr.length())
			return false;

		if (!ignoreSpaces)
		{
			if (strIn.endsWith(subStr))
				return true;
			if (!caseSensitive)
			{
				endStr = strIn.substring(strIn.length() - subStr.length());
				return endStr.equalsIgnoreCase(subStr);
			}
			else
				return false;
		}

		index = strIn.lastIndexOf(subStr);
		if (caseSensitive)
		{
			return (index >= 0 && hasNothingBut(strIn, index + subStr.length(), -1, STD_SPACE_CHARS));
		}

		lowerCase = subStr.toLowerCase();
		combinedStr = lowerCase + " " + subStr.toUpperCase();

		//skip back over spaces and chars of the sub-string
		index = strIn.length() - 1;
		// Steps back over spaces and any char of subStr in either case, so the lowercased tail
		// holds the last candidate plus trailing spaces. "Total  OK  " with "ok" leaves "  ok  ".
		while (index >= 0 && (Character.isSpaceChar(strIn.charAt(index)) || combinedStr.indexOf(strIn.charAt(index)) >= 0))
			index--;
		index++;//restore back
		combinedStr = strIn.substring(index).toLowerCase();
		index = combinedStr.lastIndexOf(lowerCase);
		return (index >= 0 && hasNothingBut(combinedStr, index + subStr.length(), -1, STD_SPACE_CHARS));
	}

	/** if either text is empty returns false */
	public static boolean startsWithSubstr(String strIn, String subStr, boolean caseSenstive)
	{
		String startStr;

		if (strIn == null || strIn.length() == 0 || subStr == null)
			return false;

		if (strIn.length() < subStr.length())
			return false;

		if (strIn.startsWith(subStr))
			return true;
		if (!caseSenstive)
		{
			startStr = strIn.substring(0, subStr.length());
			return startStr.equalsIgnoreCase(subStr);
		}

		return false;
	}

	/** Starts-match at the specified text region */
	public static boolean startsWithSubstr(String strIn, int atIndex, String subStr, boolean caseSenstive)
	{
		String startStr;

		if (strIn == null || strIn.length() == 0 || subStr == null)
			return false;

		if (strIn.length() < atIndex + subStr.length())
			return false;

		if (strIn.startsWith(subStr, atIndex))
			return true;
		if (!caseSenstive)
		{
			startStr = strIn.substring(atIndex, atIndex + subStr.length());
			return startStr.equalsIgnoreCase(subStr);
		}
		return false;
	}

	/** Starts-match at the specified text buffer region
	 * @param atIndex text location
	 * @param subStr is case-sensitive!  */
	public static boolean startsWithSubstr(StringBuilder buffer, int atIndex, String subStr)
	{
		int index;

		if (buffer == null || buffer.length() == 0 || subStr == null || subStr.isEmpty())
			return false;
		if (atIndex + subStr.length() > buffer.length())
			return false;

		// indexOf searches forward from atIndex, so only a hit exactly at atIndex counts.
		index = buffer.indexOf(subStr, atIndex);

		return (index == atIndex);
	}

	/** if either text is empty returns false */
	public static boolean startsWithOneOfChars(String strIn, String charList, boolean ignoreSpaces)
	{
		int startIndex;

		if (strIn == null || strIn.length() == 0 || charList == null || charList.length() == 0)
			return false;

		startIndex = 0;
		if (ignoreSpaces)
			startIndex = skipSpacesForward(strIn, startIndex);
		if (startIndex >= strIn.length())
			return true;

		return (charList.indexOf(strIn.charAt(startIndex)) >= 0);
	}

	public static boolean endsWithOneOfChars(String strIn, String charList, boolean ignoreSpaces)
	{
		int endIndex;

		if (strIn == null || strIn.length() == 0 || charList == null || charList.length() == 0)
			return false;

		endIndex = strIn.length() - 1;
		if (ignoreSpaces)
			endIndex = skipSpacesBackward(strIn, endIndex);
		// When the backward skip leaves no index, the text is treated as matching.
		if (endIndex < 0)
			return true;

		return (charList.indexOf(strIn.charAt(endIndex)) >= 0);
	}

	/** Min Pos Of Subtrs Strs
	 * @param str - string to be checked
	 * @param startIndex - start fo search index
	 * @param strings - sub-strings list
	 * @param ptRet - optional return parameters: ptRet.x = min subtstr position in str; ptRet.y = index of sub-string in 'strings'
	 * @return
	 */
	public static int minPosOfSubStrs(String str, int startIndex, String[] strings, Point ptRet)
	{
		boolean fullWordMatch = false;
		return minPosOfSubStrs(str, startIndex, strings, fullWordMatch, ptRet);
	}

	/** minPosOfSubStrs // finds for each sub-string of 'subStrs' earliest position in 'str' and
	 * then of all the sub-strings finds absolute minimum
	 * @param str - string to be checked
	 * @param startIndex - start of search index
	 * @param strings - sub-strings list
	 * @param fullWordMatch - true if requires more then just string-contained
	 * @param ptRet - optional return parameters: ptRet.x = min subtstr position in str; ptRet.y = index of sub-string in 'strings'
	 * @return
	 */
	public static int minPosOfSubStrs(String str, int startIndex, String[] strings, boolean fullWordMatch, Point ptRet)
	{
		boolean bFullMatch;
		char lastChar, cch;
		int k, minIndex, len, which;

		if (ptRet != null)
		{
			ptRet.x = -1;
			ptRet.y = -1;
		}
		if (str == null || str.isEmpty() || strings == null || strings.length == 0)
			return -1;

		minIndex = -1;
		which = -1;
		for (int i = 0; i < strings.length; i++)
		{
			if (strings[i] == null || strings[i].isEmpty())
				continue;

			k = str.indexOf(strings[i], startIndex);
			// Only the first occurrence of each key after startIndex is tested. If it fails the
			// word-end check, that key drops out even when a later occurrence would pass. On a tie
			// the key listed first wins, since a position must be strictly smaller to replace the
			// current one.
			if (k >= 0 && (minIndex < 0 || k < minIndex))
			{
				bFullMatch = true;
				if (fullWordMatch)
				{
					len = strings[i].length();
					lastChar = strings[i].charAt(len-1);
					// Only the end of a match is checked. A key ending in punctuation or
					// whitespace always counts. Otherwise the next text char must be one of those,
					// or the match must reach the text end: "red" in "reddish" fails, "red" in
					// "red," passes.
					if (("~`!@#$%^&*()_-+={[}]|\\:;'\"<,>.?/".indexOf(lastChar) >= 0)
							|| (" \n\r\t".indexOf(lastChar) >= 0))
						bFullMatch = true;
					else
					{
						bFullMatch = false;
						if (len == str.length())// Alwys matched
							bFullMatch = true;
						else if ((k + len) < str.length())
						{
							cch = str.charAt(k + len);
							if (("~`!@#$%^&*()_-+={[}]|\\:;'\"<,>.?/".indexOf(cch) >= 0)
									|| (" \n\r\t".indexOf(cch) >= 0))
								bFullMatch = true;
						}
						else
							bFullMatch = true;
					}
				}
				if (bFullMatch && (minIndex < 0 || minIndex > k))
				{
					minIndex = k;
					which = i;
				}
			}
		}
		if (ptRet != null)
		{
			ptRet.x = minIndex;
			ptRet.y = which;
		}
		return minIndex;
	}

	/** minPosOfSubStrs (for StringBuilder) // finds for each sub-string of 'subStrs' earliest position in 'str' and
	 * then of all these strings finds absolute minimum. When several 'subStrs' starts with the same text start 'index',
	 * then the longest 'subStr' string always get the prevailence.
	 * @param subStrs - sub-strings list. Null or empty sub-strings are skipped. */
	public static int minPosOfSubStrs(StringBuilder builder, int startIndex, String[] subStrs, Point ptRet)
	{
		int minPos, minK, k, pos, minKeyLen;

		if (builder == null || builder.length() == 0 || startIndex >= builder.length() || subStrs == null || subStrs.length == 0)
		{
			if (ptRet != null)
				ptRet.x = ptRet.y = -1;
			return -1;
		}

		minPos = -1;
		minKeyLen = 0;
		minK = -1;
		for (k = 0; k < subStrs.length; k++)
		{
			if (subStrs[k] == null || subStrs[k].isEmpty())
				continue;

			pos = builder.indexOf(subStrs[k], startIndex);
			// Ties on position are let through so the branch below can prefer the longer key. With
			// "<" and "<br>" at one position, "<br>" is reported whatever their order.
			if (pos >= 0 && (minPos < 0 || minPos >= pos))
			{
				if (minPos >= 0 && minPos <= pos)
				{
					if (subStrs[k].length() > minKeyLen)// wins 'longer my priority' rule
					{
						minK = k;
						minKeyLen = subStrs[k].length();
					}
				}
				else//winner
				{
					minPos = pos;
					minK = k;
					minKeyLen = subStrs[k].length();
				}
			}
		}

		if (ptRet != null)
		{
			ptRet.x = minPos;
			ptRet.y = minK;
		}

		return minPos;
	}

	public static int minPosOfSubStrs(String str, int startIndex, List<String> subStrs, boolean fullWordMatch, Point ptRet)
	{
		boolean bFullMatch;
		char lastChar, cch;
		int k, minIndex, len, which;

		if (ptRet != null)
		{
			ptRet.x = -1;
			ptRet.y = -1;
		}
		if (str == null || str.isEmpty() || subStrs == null || subStrs.size() == 0)
			return -1;

		minIndex = -1;
		which = -1;
		for (int i = 0; i < subStrs.size(); i++)
		{
			String subStr = subStrs.get(i);
			if (subStr == null || subStr.isEmpty())
				continue;

			k = str.indexOf(subStr, startIndex);
			if (k >= 0 && (minIndex < 0 || k < minIndex))
			{
				bFullMatch = true;
				if (fullWordMatch)
				{
					len = subStr.length();
					lastChar = subStr.charAt(len-1);
					if (("~`!@#$%^&*()_-+={[}]|\\:;'\"<,>.?/".indexOf(lastChar) >= 0)
							|| (" \n\r\t".indexOf(lastChar) >= 0))
						bFullMatch = true;
					else
					{
						bFullMatch = false;
						if (len == str.length())// Alwys matched
							bFullMatch = true;
						else if ((k + len) >= str.length())
							bFullMatch = true;
						else
						{
							cch = str.charAt(k + len);
							if (("~`!@#$%^&*()_-+={[}]|\\:;'\"<,>.?/".indexOf(cch) >= 0)
									|| (" \n\r\t".indexOf(cch) >= 0))
								bFullMatch = true;
						}
					}
				}
				if (bFullMatch && (minIndex < 0 || minIndex > k))
				{
					minIndex = k;
					which = i;
				}
			}
		}
		if (ptRet != null)
		{
			ptRet.x = minIndex;
			ptRet.y = which;
		}
		return minIndex;
	}

	/** Against two sub-strings returns the position of the sub-string appearing first in the 'builder' */
	public static int minPosOfSubStrs2(StringBuilder builder, int startIndex, String subStr1, String subStr2, Point ptRet)
	{
		int index1, index2, index;

		index1 = builder.indexOf(subStr1, startIndex);
		index2 = builder.indexOf(subStr2, startIndex);
		// When only one sub-string is found, max picks its index over the other's -1; when neither
		// is found the result is -1.
		index = (index1 >= 0 && index2 >= 0 ? Math.min(index1, index2) : Math.max(index1, index2));
		if (ptRet != null)
		{
			ptRet.x = index;
			// y is 0 on a tie and also when neither is found, because index then equals index1.
			ptRet.y = (index == index1 ? 0 : 1);
		}

		return index;
	}

	/** 'strIn' as a string */
	public static int minPosOfSubStrs2(String strIn, int startIndex, String subStr1, String subStr2, Point ptRet)
	{
		int index1, index2, index;

		index1 = strIn.indexOf(subStr1, startIndex);
		index2 = strIn.indexOf(subStr2, startIndex);
		index = (index1 >= 0 && index2 >= 0 ? Math.min(index1, index2) : Math.max(index1, index2));
		if (ptRet != null)
		{
			ptRet.x = index;
			ptRet.y = (index == index1 ? 0 : 1);
		}

		return index;
	}

	/** minPosOfSubStrs2 of 'strIn', by the name of the other minPosOfSubStrs forms */
	public static int minPosOfSubStrs(String strIn, int startIndex, String subStr1, String subStr2, Point ptRet)
	{
		return minPosOfSubStrs2(strIn, startIndex, subStr1, subStr2, ptRet);
	}

	/** Finds the line start that is also <= 'startIndex' location. if 'includeHTMLLineBreak' include <br> as a line-start
	 * @return -1 if 'startIndex' is negative */
	public static int indexOfLineStart(String strIn, int startIndex, boolean includeHTMLLineBreak)
	{
		int endIndex;
		if (startIndex < 0)
			return -1;

		endIndex = 0;
		// A startIndex past the end is pulled back to the last char before walking back toward
		// index 0.
		if (startIndex >= strIn.length())
			startIndex = strIn.length() - 1;

		return walkBackUntilStrings(strIn, (includeHTMLLineBreak ? HTML_LINE_ENDS : STD_LINE_ENDS), startIndex, endIndex, null);
	}

	/** Finds the line end location that is also >= 'startIndex' location, if 'includeHTMLLineBreak' include <br> as a line-end
	 * @return -1 if 'startIndex' >= txt.len, or the text length if no line-end was found */
	public static int indexOfLineEnd(String strIn, int startIndex, boolean includeHTMLLineBreak)
	{
		if (startIndex < 0)
			startIndex = 0;
		if (startIndex >= strIn.length())
			return -1;

		// The result is where the break starts, not after it. With no break the text length is
		// returned, so substring(start, result) works either way.
		int lineEnd = minPosOfSubStrs(strIn, startIndex, (includeHTMLLineBreak ? HTML_LINE_ENDS : STD_LINE_ENDS), true, null);
		if (lineEnd >= 0)
		{
			return lineEnd;
		}
		else
			return strIn.length();
	}
	
	/**
	 * Returns the position after the next line end found at or after startIndex, also skipping any directly following
	 * spaces and line ends, and for html also any following closing tags. Returns strIn length if no line end is found,
	 * or -1 if startIndex is out of range.
	 * 
	 * This is still subject to false positives if the indenting hierarchy of an html doc is such that when the doc
	 * is formatted, it may have a line like "   </div>" then another line which is not really the end of a line.
	 * 
	 * @param strIn
	 * @param startIndex
	 * @param includeHTMLLineBreak true if html breaks count as line ends, else false
	 * @return
	 */
	public static int skipOverLineEnd(String strIn, int startIndex, boolean includeHTMLLineBreak) {
		if (startIndex < 0 || startIndex >= strIn.length()) {
			return -1;
		}
		
		Point		ptRet = new Point(0,0);
		String[]	endArray = includeHTMLLineBreak? HTML_LINE_ENDS : STD_LINE_ENDS;
		
		

        int endIndex = minPosOfSubStrs(strIn, startIndex, endArray, true, ptRet);
        
        if (endIndex < 0) {
        	// no more line ends
            return strIn.length();
        }
        endIndex += endArray[ptRet.y].length();
        
        
        int foundCount = 1;
        while (foundCount > 0) {
            endIndex = skipSpacesForward(strIn, endIndex);
            foundCount = 0;
            if (endIndex < strIn.length()) {
            	for (int k=0; k<endArray.length; k++) {
            		if (strIn.startsWith(endArray[k], endIndex)) {
            			endIndex += endArray[k].length();
            			foundCount += 1;
            		}
            	}
            }
        }
        
        
        if (includeHTMLLineBreak && endIndex < strIn.length() && strIn.startsWith("</", endIndex)) {
          	int k=0;
    		while (endIndex < strIn.length() && strIn.startsWith("</", endIndex)) {
    			k = strIn.indexOf(">", endIndex);
    			if (k >= 0) {
    				endIndex = k+1;
    			} else {
    				// unterminated closing tag
    				break;
    			}
    	        endIndex = skipSpacesForward(strIn, endIndex);
    		}
        }
		return endIndex;
	}
	
	/**
	 * If chars found, returns index of earliest, and if ptRet not null, ptRet.x set to index and ptRet.y set to chars pos
	 * for minimum index of chars
	 * @param str
	 * @param startIndex
	 * @param chars
	 * @param ptRet
	 * @return
	 */
	public static int minPosOfChars(String str, int startIndex, final String chars, Point ptRet) {
		if (ptRet != null) {
			ptRet.x = ptRet.y = -1;
		}
		if (str == null || str.isEmpty() || chars == null || chars.isEmpty() || startIndex >= str.length()) {
			return -1;
		}
		int minIndex = -1;
		int which = 0;
		int k;
		for (int index=0; index<chars.length(); index++) {
			if ((k = str.indexOf(chars.charAt(index), startIndex)) >= 0 && (minIndex < 0 || minIndex > k)) {
				minIndex = k; 
				which = index;	
			}
		}
		if (ptRet != null) {
			ptRet.x = minIndex;
			ptRet.y = which;
		}
		return minIndex;
	}
	public static boolean containsOneOfChars(String str, int startIndex, final String chars) {
		return indexOfAnyChars(str, startIndex, chars, null) >= 0;
	}
	// Returns the index of the first char of chars (tried in chars order) found at or after startIndex, not the earliest one.
	public static int indexOfAnyChars(String str, int startIndex, final String chars, Point ptRet) {
		if (ptRet != null) {
			ptRet.x = ptRet.y = -1;
		}
		if (str == null || str.isEmpty() || startIndex >= str.length() || chars == null || chars.isEmpty()) {
			return -1;
		}
		int k;
		for (int index=0; index<chars.length(); index++) {
			if ((k = str.indexOf(chars.charAt(index), startIndex)) >= 0) {
				if (ptRet != null) {
					ptRet.x = k;
					ptRet.y = index;
				}
				return k;	
			}
		}
		return -1;
	}
	/**
	 * If chars found at or before startIndex, returns index of latest, and if ptRet not null, ptRet.x set to index and
	 * ptRet.y set to chars pos for maximum index of chars
	 * @param str
	 * @param startIndex
	 * @param chars
	 * @param ptRet
	 * @return
	 */
	public static int maxPosOfChars(String str, int startIndex, final String chars, Point ptRet) {
		if (ptRet != null) {
			ptRet.x = ptRet.y = -1;
		}
		if (str == null || str.isEmpty() || chars == null || chars.isEmpty()) {
			return -1;
		}
		int maxIndex = -1;
		int which = 0;
		int k;
		for (int index=0; index<chars.length(); index++) {
			if ((k = str.lastIndexOf(chars.charAt(index), startIndex)) >= 0 && (maxIndex < 0 || maxIndex < k)) {
				maxIndex = k; 
				which = index;	
			}
		}
		if (ptRet != null) {
			ptRet.x = maxIndex;
			ptRet.y = which;
		}
		return maxIndex;
	}

	/**
	 * StringBuilder version of minPosOfChars. If chars found, returns index of earliest, and if ptRet not null, ptRet.x set 
	 * to index and ptRet.y set to chars pos for minimum index of chars
	 * @param strBuilder
	 * @param startIndex
	 * @param chars
	 * @param ptRet
	 * @return
	 */
	public static int minPosOfChars(StringBuilder strBuilder, int startIndex, final String chars, Point ptRet) {
		if (ptRet != null) {
			ptRet.x = ptRet.y = -1;
		}
		if (strBuilder == null || strBuilder.length() == 0 || chars == null || chars.isEmpty()) {
			return -1;
		}
		int minIndex = -1;
		int which = 0;
		int k;
		for (int index=0; index<chars.length(); index++) {
			if ((k = strBuilder.indexOf(chars.charAt(index)+"", startIndex)) >= 0 && (minIndex < 0 || minIndex > k)) {
				minIndex = k; 
				which = index;	
			}
		}
		if (ptRet != null) {
			ptRet.x = minIndex;
			ptRet.y = which;
		}
		return minIndex;
	}
	/**
	 * If one of strings found, returns the greatest index found, and if ptRet not null, ptRet.x set 
	 * to index and ptRet.y set to strings pos for maximum index of strings
	 * @param str long string to search
	 * @param startFrom the subString must start at or before this point, set negative if no limit
	 * @param strings Array of strings to search for
	 * @param ptRet
	 * @return
	 */
	public static int maxPosOfSubStrsBack(String str, int startFrom, String [] strings, Point ptRet) {
		if (ptRet != null) {
			ptRet.x = ptRet.y = -1;
		}
		if (str == null || str.isEmpty() || strings == null || strings.length == 0) {
			return -1;
		}
		if (startFrom < 0) {
			startFrom = str.length()-1;
		}
		
		int maxIndex = str.lastIndexOf(strings[0], startFrom);
		int which = 0;
		int k;
		for (int index=1; index<strings.length; index++) {
			if ((k = str.lastIndexOf(strings[index], startFrom)) >= 0 && maxIndex < k) {
				maxIndex = k; 
				which = index;	
			}
		}
		if (ptRet != null) {
			ptRet.x = maxIndex;
			ptRet.y = which;
		}
		return maxIndex;
	}
	/**
	 * StringBuilder version
	 * @param strBuffer long string to search
	 * @param startFrom the subString must start at or before this point, set negative if no limit
	 * @param strings Array of strings to search for
	 * @param ptRet
	 * @return
	 */
	public static int maxPosOfSubStrsBack(StringBuilder strBuffer, int startFrom, String [] strings, Point ptRet) {
		if (ptRet != null) {
			ptRet.x = ptRet.y = -1;
		}
		if (strBuffer == null || strBuffer.length() == 0 || strings == null || strings.length == 0) {
			return -1;
		}
		if (startFrom < 0) {
			startFrom = strBuffer.length()-1;
		}
		
		int maxIndex = strBuffer.lastIndexOf(strings[0], startFrom);
		int which = 0;
		int k;
		for (int index=1; index<strings.length; index++) {
			if ((k = strBuffer.lastIndexOf(strings[index], startFrom)) >= 0 && maxIndex < k) {
				maxIndex = k; 
				which = index;	
			}
		}
		if (ptRet != null) {
			ptRet.x = maxIndex;
			ptRet.y = which;
		}
		return maxIndex;
	}
	/**
	 * List version
	 * @param str long string to search
	 * @param startFrom the subString must start at or before this point
	 * @param strings List of strings to search for
	 * @param ptRet
	 * @return
	 */
	public static int maxPosOfSubStrsBack(String str, int startFrom, List<String> strings, Point ptRet) {
		if (ptRet != null) {
			ptRet.x = ptRet.y = -1;
		}
		if (str == null || str.isEmpty() || strings == null || strings.size() == 0) {
			return -1;
		}
		
		int maxIndex = str.lastIndexOf(strings.get(0), startFrom);
		int which = 0;
		int k;
		for (int index=1; index<strings.size(); index++) {
			if ((k = str.lastIndexOf(strings.get(index), startFrom)) >= 0 && maxIndex < k) {
				maxIndex = k; 
				which = index;	
			}
		}
		if (ptRet != null) {
			ptRet.x = maxIndex;
			ptRet.y = which;
		}
		return maxIndex;
	}
	/**
	 * Note if neither found, returns -1 which in some cases could be incorrect but otherwise would
	 * have to return AFTER end-of-string offset value instead of -1. This should not be a significant 
	 * problem to most callers.
	 * If one of strings found, returns the greatest index found, and if ptRet is not null, ptRet.x set 
	 * to index and ptRet.y set to 0 or 1 depending which of the two strings returned a max offset
	 * @param strIn long string to search
	 * @param startFrom the subString must start at or before this point
	 * @param string1  
	 * @param string2
	 * @param ptRet
	 * @return
	 */
	public static int maxPosOfSubStrsBack(String strIn, int startFrom, String string1, String string2, Point ptRet) {
		if (ptRet != null) {
			ptRet.x = ptRet.y = -1;
		}
		if (strIn == null || strIn.isEmpty()) {
			return -1;
		}
		int maxIndex1 = strIn.lastIndexOf(string1, startFrom);
		int maxIndex2 = strIn.lastIndexOf(string2, startFrom);
		int maxIndex  = Math.max(maxIndex1, maxIndex2);
		if (ptRet != null && maxIndex >= 0) {
			ptRet.x = maxIndex;
			ptRet.y = maxIndex1 >= maxIndex2? 0 : 1;
		}
		return maxIndex;
	}
	/**
	 * If one of subStrs found, returns index of the first one found, subStrs being tried in array order, and if
	 * ptRet not null, ptRet.x set to index and ptRet.y set to its pos in subStrs. 
	 * @param str
	 * @param startIndex
	 * @param subStrs
	 * @param ptRet
	 * @return
	 */
	public static int firstPosOfSubStrs(String str, int startIndex, final String [] subStrs, Point ptRet) {
		if (ptRet != null) {
			ptRet.x = ptRet.y = -1;
		}
		if (str == null || str.isEmpty() || subStrs == null || subStrs.length == 0) {
			return -1;
		}
		
		int strLen = str.length();
		int k;
		for (int index=0; index<subStrs.length; index++) {
			if (subStrs[index] == null || subStrs[index].isEmpty() || subStrs[index].length() > strLen) {
				continue;
			}
			if ((k = str.indexOf(subStrs[index], startIndex)) >= 0) {
				if (ptRet != null) {
					ptRet.x = k;
					ptRet.y = index;
				}
				return k;	
			}
		}
		return -1;
	}
	/**
	 * 	StringBuilder version of firstPosOfSubStrs
	 * @param str
	 * @param startIndex
	 * @param subStrs
	 * @param ptRet
	 * @return
	 */
	public static int firstPosOfSubStrs(StringBuilder str, int startIndex, final String [] subStrs, Point ptRet) {
		if (ptRet != null) {
			ptRet.x = ptRet.y = -1;
		}
		if (str == null || str.length() == 0 || subStrs == null || subStrs.length == 0) {
			return -1;
		}
		
		int strLen = str.length();
		int k;
		for (int index=0; index<subStrs.length; index++) {
			if (subStrs[index] == null || subStrs[index].isEmpty() || subStrs[index].length() > strLen) {
				continue;
			}
			if ((k = str.indexOf(subStrs[index], startIndex)) >= 0) {
				if (ptRet != null) {
					ptRet.x = k;
					ptRet.y = index;
				}
				return k;	
			}
		}
		return -1;
	}
	/**
	 * 	StringBuilder version of firstPosOfSubStrs for two subStrs, subStr1 being tried first
	 * @param strBuilder
	 * @param startIndex
	 * @param subStr1
	 * @param subStr2
	 * @param ptRet
	 * @return
	 */
	public static int firstPosOfSubStrs(StringBuilder strBuilder, int startIndex, String subStr1, String subStr2, Point ptRet) {
		if (ptRet != null) {
			ptRet.x = ptRet.y = -1;
		}
		int k;
		if ((k = strBuilder.indexOf(subStr1, startIndex)) >= 0) {
			if (ptRet != null) {
				ptRet.x = k;
				ptRet.y = 0;
			}
			return k;
		}
		if ((k = strBuilder.indexOf(subStr2, startIndex)) >= 0) {
			if (ptRet != null) {
				ptRet.x = k;
				ptRet.y = 1;
			}
			return k;
		}
		return -1;
	}
	public static int firstPosOfSubStrs(String strIn, int startIndex, String subStr1, String subStr2, Point ptRet) {
		if (ptRet != null) {
			ptRet.x = ptRet.y = -1;
		}
		int k;
		if ((k = strIn.indexOf(subStr1, startIndex)) >= 0) {
			if (ptRet != null) {
				ptRet.x = k;
				ptRet.y = 0;
			}
			return k;
		}
		if ((k = strIn.indexOf(subStr2, startIndex)) >= 0) {
			if (ptRet != null) {
				ptRet.x = k;
				ptRet.y = 1;
			}
			return k;
		}
		return -1;
	}

	/**
	 * If one of chars found, returns index of the first char of chars (tried in chars order) found at or after
	 * startIndex, and if ptRet not null, ptRet.x set to index and ptRet.y set to its pos in chars
	 * @param str
	 * @param startIndex
	 * @param chars
	 * @param ptRet
	 * @return
	 */
	public static int firstPosOfChars(String str, int startIndex, final String chars, Point ptRet) {
		if (ptRet != null) {
			ptRet.x = ptRet.y = -1;
		}
		if (str == null || str.isEmpty() || chars == null || chars.isEmpty()) {
			return -1;
		}
		int k;
		for (int index=0; index<chars.length(); index++) {
			if ((k = str.indexOf(chars.charAt(index), startIndex)) >= 0) {
				if (ptRet != null) {
					ptRet.x = k;
					ptRet.y = index;
				}
				return k;	
			}
		}
		return -1;
	}
	/**
	 * StringBuilder version of firstPosOfChars. If one of chars found, returns index of the first char of chars
	 * (tried in chars order) found at or after startIndex, and if ptRet not null, ptRet.x set to index and ptRet.y
	 * set to its pos in chars
	 * 
	 * @param strBuilder
	 * @param startIndex
	 * @param chars
	 * @param ptRet
	 * @return
	 */
	public static int firstPosOfChars(StringBuilder strBuilder, int startIndex, final String chars, Point ptRet) {
		if (ptRet != null) {
			ptRet.x = ptRet.y = -1;
		}
		if (strBuilder == null || strBuilder.length() == 0 || chars == null || chars.isEmpty()) {
			return -1;
		}
		
		int k;
		for (int index=0; index<chars.length(); index++) {
			if ((k = strBuilder.indexOf(chars.charAt(index)+"", startIndex)) >= 0) {
				if (ptRet != null) {
					ptRet.x = k;
					ptRet.y = index;
				}
				return k;	
			}
		}
		return -1;
	}	
	/**
	 * For each run of separatorChars, removes the spaces directly before the run, and the trimChars that follow
	 * the first character after the run.
	 *  
	 * @param strBuilder
	 * @param separatorChars
	 * @param trimChars
	 */
	public static void removeCharsAroundSeparators(StringBuilder strBuilder, final String separatorChars, final String trimChars) {
		int posChar0;
		int posChar1;
		int posSkip;
		int posFrom = minPosOfChars(strBuilder, 0, separatorChars, null);
		while (posFrom >= 0) {
			posSkip = posFrom+1;
			posChar1 = 1;
			while (posSkip < strBuilder.length() && separatorChars.indexOf(strBuilder.charAt(posSkip)) >= 0) {
				posSkip += 1;
				posChar1 += 1;
			}
			posChar0 = posSkip+1;
			while (posChar0 < strBuilder.length() && trimChars.indexOf(strBuilder.charAt(posChar0)) >= 0) {
				posChar0 += 1;
			}
			if (posChar0 > posSkip+1) {
				strBuilder = strBuilder.delete(posSkip+1, posChar0);
			}
			posChar0 = skipSpacesBackward(strBuilder, posFrom - 1) + 1;
			if (posChar0 < posFrom) {
				strBuilder = strBuilder.delete(posChar0, posFrom);
			}
			posFrom = minPosOfChars(strBuilder, posChar0+posChar1, separatorChars, null);
		}
	}
	/**
	 * Removes short words, words being sequences of chars separated by separatorChars, keeping only the stretches
	 * ending in words of at least minWordLen.
	 * 
	 * @param buffer Assumed not null
	 * @param minWordLen
	 * @param separatorChars
	 */
	private static void reduceShortWords(StringBuilder buffer, int minWordLen, final String separatorChars) {
		
		int wordPos0     = 0;
		int wordPos1     = 0;
		int lastDelStart = 0;
		
		int wordLen;
		int delegeteLen;
		// Go through all words, a word being a sequence of chars after possibly several separatorChars.
		int k = minWordLen - 1;
		
		while ((wordPos1=wordPos0+k) < buffer.length()) {
			if (separatorChars.indexOf(buffer.charAt(wordPos1)) >= 0) {
				// Short word found, skip it and the following separatorChars
				for (wordPos1++ ; wordPos1<buffer.length() && separatorChars.indexOf(buffer.charAt(wordPos1)) >= 0; wordPos1++);
				wordPos0 = wordPos1;
				continue;
			}
			int prevSepCharPos = walkBackUntilChars(buffer, separatorChars, wordPos1);
			if (prevSepCharPos > wordPos0) {
				wordPos0 = prevSepCharPos;
				continue;
			}
			// Here we have possible short words, where wordPos0 can be sitting on separatorChars or first chars of word.

			// Skip over possible arbitrarily long word, if longer than minWordLen.
			wordPos1 = minPosOfChars(buffer, wordPos1, separatorChars, null);
			if (wordPos1 < 0) {
				// the last word runs to the end of buffer
				wordPos1 = buffer.length();
			}

			wordLen = wordPos1 - wordPos0;			
			
			// Now skip over possible multiple separatorChars
			for (; wordPos1 < buffer.length() && separatorChars.indexOf(buffer.charAt(wordPos1)) >= 0; wordPos1++);
		
			delegeteLen = 0;
			if (wordLen >= minWordLen && lastDelStart < wordPos0) {
				delegeteLen = wordPos0-1 - lastDelStart;
				buffer = buffer.delete(lastDelStart, wordPos0-1);
				wordPos1 -= delegeteLen;
			}
			wordPos0 = wordPos1;
			
			if (delegeteLen > 0) {
				// must be done after potential delete above!
				lastDelStart = wordPos0;
			}
			
		}
		if (lastDelStart < buffer.length()) {
			buffer = buffer.delete(lastDelStart, buffer.length());
		}
	}
	
	public static String getLongestContinuousSubString(String strIn, String separatorChars, String trimEndChars, 
			int minLineLen, int maxLines, int minTotalLen, int maxTotalLen) {
		
		if (strIn == null || strIn.isEmpty() || minLineLen <= 0) {
			return strIn;
		}

		
		
		int strLen = strIn.length();
		if (strLen < minLineLen) {
			return "";
		}
		
		// sensible defaults
		if (separatorChars.indexOf(' ') < 0) {
			separatorChars = separatorChars + " ";
		}
		if (separatorChars.indexOf('\t') < 0) {
			separatorChars = separatorChars + '\t';
		}
		
		if (separatorChars.indexOf('\n') >= 0) {
			separatorChars = removeCharAll(separatorChars, '\n', 0);
		}
		if (separatorChars.indexOf('\r') >= 0) {
			separatorChars = removeCharAll(separatorChars, '\r', 0);
		}
		
		if (trimEndChars == null) {
			trimEndChars = separatorChars+" \n\r\t";
		} else {
			trimEndChars += separatorChars+" \n\r\t";
		}
		
		
		if (trimEndChars.indexOf(strIn.charAt(0)) >= 0 || trimEndChars.indexOf(strIn.charAt(strIn.length()-1)) >= 0) {
			strIn = trimEnds(strIn, trimEndChars, false);
		}
		
		// No splitting into sections is needed for this string
		
		if (!containsOneOfChars(strIn, 0, separatorChars))	{
			return strLen >= minTotalLen && strLen <= maxTotalLen? strIn : "";
		}

		StringBuilder stringBuffer = null;
		String longestSubstring = "";
				
		String [] lines = null;
		
		if (!containsOneOfChars(strIn, 0, " \t")) {
			stringBuffer = new StringBuilder(maxTotalLen);				
			lines = strIn.toString().split("[\r\n]");
			
			
		} else {
			stringBuffer = new StringBuilder(strIn);

			// Reduce runs of newlines, spaces and tabs
			if (strIn.indexOf("\n\n\n") >= 0) {
				reduceCharOccurance(stringBuffer, 0, '\n', 2);		// at most two newlines in a row
			}
			if (strIn.indexOf("  ") >= 0) {
				reduceCharOccurance(stringBuffer, 0, ' ', 1);		// join words with a single space
			}
			if (strIn.indexOf("\t\t") >= 0) {
				reduceCharOccurance(stringBuffer, 0, '\t', 1);
			}
			// Second priority separators:
			// 0) ALL occurrences of  "\n"
			// 1) "\r" if present in the buffer
			// 2) each char of separatorChars that is not white space and occurs in strIn
			String secondPriSeparatorChars = "\n";
			if (stringBuffer.indexOf("\r") >= 0) {
				secondPriSeparatorChars += "\r";		
			}
	
			for (int k=0; k<separatorChars.length(); k++) {
				char cch = separatorChars.charAt(k);
				if (" \n\r\t".indexOf(cch) < 0) {
					if (strIn.indexOf(cch) >= 0) {
						secondPriSeparatorChars += cch;
					}
				}
			}
			// Remove spaces and tabs around the second priority separators
			removeCharsAroundSeparators(stringBuffer, secondPriSeparatorChars, " \t");
			
			// STRING ENDS and minTotal/maxTotal issues are addressed at END after getting some potentially long string of the right size.
			
			if (charOccuranceHasMin(stringBuffer.toString(), ' ', true, 10)) {
				// Many words, so drop the short ones
				reduceShortWords(stringBuffer, minLineLen, separatorChars);
				
				if (stringBuffer.length() == 0) {
					return "";				// In case we edit out all words of strIn into nothing to avoid returning nulls
				}
				if (trimEndChars.indexOf(stringBuffer.charAt(0)) >= 0 || trimEndChars.indexOf(stringBuffer.charAt(stringBuffer.length()-1)) >= 0) {
					trimEnds(stringBuffer, trimEndChars, false);	
				}
			}
			
			lines = stringBuffer.toString().split("[" + separatorChars + "\r\n]");
		}
		
		// Join consecutive long lines and keep the longest result within minTotalLen and maxTotalLen.
		if (lines != null && lines.length > 0) {
			
			int halfMaxLines = Math.max(2, maxLines/2);
			int quarterLineLen = Math.max(2, minLineLen/8);
			
			int index =0;
			
			while (index < lines.length) {
				if (lines[index].length() < minLineLen) {
					index++;
					continue;
				}
			
				int lineCount = 1;
				int totalLen  = 0;
				stringBuffer.setLength(0);
				stringBuffer.append(lines[index]);
				
				index++;
				
				while ( index < lines.length && lines[index].length() >= minLineLen) {
					stringBuffer.append(lines[index]);
					totalLen +=  lines[index].length();
					index+=1;
					lineCount+=1;
				}
				if (index < lines.length && lines[index].length() >= quarterLineLen && totalLen < maxTotalLen && 
					lineCount < maxLines && (lineCount >= halfMaxLines || lines[index].endsWith("="))) {
					// Not beyond the max total length or max lines, so include the following shorter line if it is at
					// least minLineLen/8 long and enough lines were joined or it ends with '='.
					stringBuffer.append(lines[index]);
					index++;
				}
				if (stringBuffer.length() > minTotalLen && stringBuffer.length() < maxTotalLen && stringBuffer.length() > longestSubstring.length()) {
					longestSubstring = stringBuffer.toString();
				}
			}
		}
		return longestSubstring;
	}
	/**
	 * Replaces all found occurances of oldSubStr in strBuffer from startIndex on with newSubStr if newSubStr not empty.
	 * If newSubStr is empty, all occurances of oldSubStr from startIndex on will be removed from strBuffer.
	 * If oldSubStr is null or empty or equals newSubStr, method returns with no changes. 
	 * The search continues after each inserted newSubStr.
	 *
	 * @param strBuffer
	 * @param startIndex
	 * @param oldSubStr
	 * @param newSubStr
	 */
	public static void replaceSubStrAll(StringBuilder strBuffer, int startIndex, String oldSubStr, String newSubStr) {
		if (newSubStr == null || newSubStr.isEmpty()) {
			removeSubStrAll(strBuffer, oldSubStr, startIndex);
			return;
		}
		if (oldSubStr == null || oldSubStr.isEmpty() || oldSubStr.equals(newSubStr)) {
			return;
		}
		
		int index = strBuffer.indexOf(oldSubStr, startIndex);
		if (index >= 0) {
			int oldLen = oldSubStr.length();
			int newLen = newSubStr.length();
			do {
				strBuffer = strBuffer.replace(index, index + oldLen, newSubStr);
				index = strBuffer.indexOf(oldSubStr, index+newLen);
			} while (index >= 0);
		}
		
	}
	/**
	 * Reduces any sequence of char cch in strBuffer starting at startIndex to at most maxOcc occurences of the char.
	 * If maxOcc < 1, no work is performed.
	 * Example:
	 *     if maxOcc set to 1 then char cch is never repeated in a row
	 * @param strBuffer
	 * @param startIndex
	 * @param cch
	 * @param maxOcc
	 */
	public static void reduceCharOccurance(StringBuilder strBuffer, int startIndex, char cch, int maxOcc) {
		if (maxOcc <= 0) {
			return;
		}
		
		String charAsStr = ""+cch;
		int nextIndex;
		
		for (int k=1; ++k<=maxOcc+1; charAsStr+=cch);
		
		int index = strBuffer.indexOf(charAsStr, startIndex);
		if (index < 0) {
			return;
		}
		while (index >= 0) {

			nextIndex = index+maxOcc;
			
			while (++nextIndex < strBuffer.length() && strBuffer.charAt(nextIndex) == cch);
			
			strBuffer = strBuffer.delete(index+maxOcc, nextIndex);
								
			index = strBuffer.indexOf(charAsStr, index+maxOcc);
		} 
	}

	/**
	 * Trims strIn and collapses runs of inner white space (spaces, tabs, line ends) to single spaces.
	 * @param strIn, could be null
	 * @return strIn if null or "", "" if all white space, else the trimmed and consolidated string
	 */
	public static String combineWhiteSpaces(String strIn) {
		if (strIn == null || strIn.length() <= 0) {
			return strIn;
		}

		if (strIn.isBlank()) {
			return "";
		}
		
		

		int index = StringUtils.minPosOfChars(strIn, 0, " \n\r\t", null);
		if ( index < 0) {
			return strIn;
		}
			
		char char0 = strIn.charAt(0);
		char charX = strIn.charAt(strIn.length()-1);

		if (" \n\r\t".indexOf(char0) >= 0 || " \n\r\t".indexOf(charX) >= 0) {
			strIn = strIn.trim();
			index = StringUtils.minPosOfChars(strIn, 0, " \n\r\t", null);
			if ( index < 0) {
				return strIn;
			}
		}

		if (StringUtils.indexOfAnyChars(strIn, index+1, " \n\r\t", null) < 0) {
			// Only one white space, which is fine.
			return strIn;
		}


		StringBuilder stringBuffer = null;
		// Flatten white spaces to blanks;
		if (StringUtils.indexOfAnyChars(strIn, index, "\r\n\t", null) >= 0) {
			stringBuffer = new StringBuilder(strIn);

			if (strIn.indexOf('\r') >= 0) {
				StringUtils.replaceSubStrAll(stringBuffer, "\r", " ");
			}
			if (strIn.indexOf('\n') >= 0) {
				StringUtils.replaceSubStrAll(stringBuffer, "\n", " ");
			}
			if (strIn.indexOf('\t') >= 0) {
				StringUtils.replaceSubStrAll(stringBuffer, "\t", " ");
			}

			strIn = stringBuffer.toString();
			stringBuffer.setLength(0);
		}

		// Now reduce any consecutive space sequence to a single space;
		index = strIn.indexOf(pureDoubleSpaces, index);					// The first space of two is at index

		if (index < 0) {
			return strIn;
		}
		
		if (stringBuffer == null) {
			stringBuffer = new StringBuilder(strIn.substring(0, index));
		} else {
			stringBuffer.append(strIn.substring(0, index));
		}
		int k;
		int oldLen = strIn.length();
		while (index >= 0 && index < oldLen) {
			stringBuffer.append(' ');
			for (index+=1; index<oldLen && strIn.charAt(index) == ' '; index++);
			k = strIn.indexOf(pureDoubleSpaces, index);
			if (k < 0) {
				k = oldLen;
			}
			stringBuffer.append(strIn.substring(index, k));
			index = k;
		} 
		strIn = stringBuffer.toString();

		return strIn;
	}

	
	/**
	 * Reduces the occurrence of the string by replacing it with a maximum number of occur occurrences.
	 * If maxOcc is 0 or the is no occurrence of str, the original string is returned.
	 * Also, If startIdx is greater than 0 the substring before startIdx is copied
	 * unchanged to the output string.
	 * @param strIn - the input string which get reduced if a reduction is applied
	 * @param startIdx - the start index of the input string where the replacement begins
	 * @param maxOcc - the maximum number of occurrences to allow in the return string
	 * @param cch - the character to look for in the replacement operation.
	 * @return The reduced version of strIn
	 */
	public static String reduceCharOccurance(String strIn, int startIdx, char cch, int maxOcc) {
		String replStr;
		int nIndex;
		int nNewIndex;
		StringBuilder stringBuffer;
		
		// This test looks at the whole string, not only from startIdx.
		if(maxOcc <= 0 || strIn.indexOf(cch) < 0) {
			return strIn;
		}
		
		replStr = "" + cch;
		// maxOcc is bumped so replStr gets maxOcc + 1 copies of cch and only runs longer than the
		// limit match. With maxOcc 2 and '-', replStr is "---".
		maxOcc++;
		for(int k = 1; k < (maxOcc); k++) {
			replStr += cch;
		}
		
		nIndex = strIn.indexOf(replStr, startIdx);
		if(nIndex < 0) {
			return strIn;
		}
		
		stringBuffer = new StringBuilder(strIn);
		while(true) {
			// nIndex moves past the matched run and nNewIndex marks its last char, the first one
			// over the limit. For "a-----b" with maxOcc 2, nIndex is 4 and nNewIndex is 3.
			nIndex += maxOcc;
			nNewIndex = nIndex - 1;
			while(nIndex < stringBuffer.length()) {
				if(stringBuffer.charAt(nIndex) != cch) {
					break;
				}
				nIndex++;
			}
			// Deletes from the first excess cch to the end of the run in one call, so "a-----b"
			// becomes "a--b".
			stringBuffer = stringBuffer.delete(nNewIndex, nIndex);
			
			// The search resumes at the cut point, since everything before it is already within
			// the limit.
			nNewIndex = stringBuffer.indexOf(replStr, nNewIndex);
			if(nNewIndex < 0) {
				break;
			}
			nIndex = nNewIndex;
		}
		
		strIn = stringBuffer.toString();
		return strIn;
	}
	
	
	/**
	 * Finds sections of a string buffer that start with the first non-empty pattern, end with
	 * the last non-empty pattern and hold the other non-empty patterns in between.
	 * A section holding nothing but the patterns and whitespace is replaced with newStr,
	 * or removed when newStr is null or empty.
	 * When only one non-empty pattern is given, all its occurrences are removed.

	 * @param strBuff  source string to be searched. Required.
	 * @param startIdx the search start postion within the source string.
	 * @param patterns String array of constant strings which produel the search pattern. Required.
	 * @param newStr   the string to use in the replace operation of the actual pattern.
	 * @param scratchBuf optional. If supplied, then this buffer is used during the replacement
	 * 					 to grab the sub string pattern and make modifications to it.
	 * 					 On exit the content of this buffer will be invalided and must be reset by
	 * 					 the caller.
	 */
	public static void replaceSubStrPattern(final StringBuilder strBuff, int startIdx, final String[] patterns,
		  final String newStr, StringBuilder scratchBuf) {

		if(strBuff == null || strBuff.length() == 0 || patterns == null || patterns.length == 0) {
			return;
		}
		if(startIdx < 0) {
			startIdx = 0;
		} else if(startIdx > strBuff.length()) {
			return;
		}

		
		int firstNonNullIndex = 0;
		while(firstNonNullIndex < patterns.length) {
			if(patterns[firstNonNullIndex] != null && patterns[firstNonNullIndex].isEmpty() == false) {
				break;
			}
			firstNonNullIndex++;
		}
		if(firstNonNullIndex >= patterns.length) {
			return;
		}
		
		int lastNonNullIndex = patterns.length - 1;
		while(lastNonNullIndex >= firstNonNullIndex) {
			if(patterns[lastNonNullIndex] != null && patterns[lastNonNullIndex].isEmpty() == false) {
				break;
			}
			lastNonNullIndex--;
		}
		
		// With one non-empty pattern there is no section to bound, so every occurrence from
		// startIdx on is removed.
		if(lastNonNullIndex == firstNonNullIndex) {
			removeSubStrAll(strBuff, patterns[firstNonNullIndex], startIdx);
			return;
		}

		String pattern;
		int firstStartIndex = 0;
		int lastEndIndex = 0;
		// nonNullCount spans every slot from the first to the last non-empty pattern, including
		// null or empty slots in between, and cnt must reach it for a section to count.
		int nonNullCount = (lastNonNullIndex - firstNonNullIndex) + 1;
		int cnt = nonNullCount;
		
		// cnt starts at nonNullCount so the first pass runs. A later pass runs only if the
		// previous candidate matched every pattern, so the first section that lacks a middle
		// pattern ends the scan.
		while(firstStartIndex >= 0 && lastEndIndex >= 0 && cnt >= nonNullCount) {
			cnt = 0;
			lastEndIndex = -1;
			
			firstStartIndex = strBuff.indexOf(patterns[firstNonNullIndex], startIdx);
			if(firstStartIndex < 0) {
				break;
			}
			
			lastEndIndex = strBuff.indexOf(patterns[lastNonNullIndex],  firstStartIndex);
			if(lastEndIndex < 0) {
				break;
			}
			
			int sindex;
			boolean missingStr = false;
			// The first and last patterns count as two matches before the middle ones are checked.
			cnt = 2;
			for(int k = firstNonNullIndex + 1; k < lastNonNullIndex; k++) {
				if(patterns[k] == null || patterns[k].isEmpty()) {
					continue;
				}
				
				sindex = strBuff.indexOf(patterns[k], firstStartIndex);
				// A middle pattern must start at or after the first pattern and end before the
				// last one starts. Only its first occurrence after firstStartIndex is tried.
				if(sindex < firstStartIndex || sindex + patterns[k].length() >= lastEndIndex) {
					missingStr = true;
					break;
				}
				cnt++;
			}
			// The next search starts after the end of the last pattern, whether or not this
			// section is replaced.
			startIdx = lastEndIndex + patterns[lastNonNullIndex].length();
			if(missingStr || cnt < nonNullCount) {
				continue;
			}
			
			
			pattern = strBuff.substring(firstStartIndex, startIdx);			

			// Without a caller buffer a local builder is made. scratchBuf is reassigned only
			// locally, so the caller's reference stays null.
			if(scratchBuf == null) {
				scratchBuf = new StringBuilder(pattern);
			} else {
				scratchBuf.setLength(0);
				scratchBuf.append(pattern);
			}
			
			// remove constant patterns
			removeSubStrs(scratchBuf, patterns, 0);
			// After trimming, a section holding only the patterns and whitespace counts as empty.
			// Any other text leaves the section as it is.
			pattern = scratchBuf.toString().trim();
			if(pattern.isEmpty()) {
				if(newStr == null || newStr.isEmpty()) {
					strBuff.delete(firstStartIndex, startIdx);
				} else {
					strBuff.replace(firstStartIndex, startIdx, newStr);
				}
				// After a change the scan resumes where the section began, since the text after it
				// has shifted.
				startIdx = firstStartIndex;
			}			
		};
	}
	
	/**
	 * Replaces occurrences of a substring inside a place holding string.
	 * @param stringIn 	the source string in which the substring to match is located.
	 * @param startIndex 	the index in stringIn where the search begins.
	 * @param oldSubStr	string to match.
	 * @param newSubStr	string to replace old SubStr with. If null or empty, the oldSubstring is
	 * 					removed from stringIn.
	 * @return The resulting string after replacement is completed.
	 */
	public static String replaceSubStrAll(String stringIn, int startIndex, String oldSubStr, String newSubStr) {
		int firstIndex;
		int lastIndex;
		String firstPortion;
		String lastPortion;
		String middle;
		StringBuilder strBuilder;

		// A null or empty replacement turns this into removal, checked before oldSubStr is looked
		// at.
		if (newSubStr == null || newSubStr.isEmpty()) {
			return removeSubStrAll(stringIn, oldSubStr, startIndex);
		}
		if (oldSubStr == null || oldSubStr.isEmpty() || oldSubStr.equals(newSubStr)) {
			return stringIn;
		}
		firstIndex = stringIn.indexOf(oldSubStr, startIndex);
		if (firstIndex < 0) {
			return stringIn;
		}
		// lastIndexOf scans the whole string, but firstIndex was found at or after startIndex, so
		// the last occurrence is never before it.
		lastIndex = stringIn.lastIndexOf(oldSubStr);
		if (lastIndex == firstIndex) {
			stringIn = replaceSubString(stringIn, firstIndex, firstIndex + oldSubStr.length(), newSubStr);
		} else if (lastIndex > firstIndex) {
			// Only the span from the first match to the end of the last one goes into the builder;
			// the text around it is copied as is. "xxAyAzz" with "A" gives prefix "xx", middle
			// "AyA" and suffix "zz".
			lastIndex += oldSubStr.length();
			
			firstPortion = (firstIndex == 0 ? null : stringIn.substring(0, firstIndex));
			lastPortion = (lastIndex >= stringIn.length() ? null : stringIn.substring(lastIndex));
			middle = stringIn.substring(firstIndex, lastIndex);
			strBuilder = new StringBuilder(middle);
			replaceSubStrAll(strBuilder, 0, oldSubStr, newSubStr);
			stringIn = (firstPortion != null ? firstPortion : "");
			stringIn += strBuilder.toString();
			if (lastPortion != null) {
				stringIn += lastPortion;
			}
		}
		return stringIn;
	}


	/**
	 * Replaces oldSubStr with the corresponding newSubStr throughout a StringBuilder, making the
	 * replacements in place in stringBuffer.
	 * @param stringBuffer the string buffer to search.
	 * @param oldSubStr	string to replace
	 * @param newSubStr	string to replace with.
	 */
	public static void replaceSubStrAll(StringBuilder stringBuffer, String oldSubStr, String newSubStr) {
		replaceSubStrAll(stringBuffer, 0, oldSubStr, newSubStr);
	}
	
	/**
	 * Replaces occurrences of oldSubStr inside stringIn with newSubStr.
	 * @param stringIn 	The string that is being searched.
	 * @param oldSubStr	string to replace
	 * @param newSubStr	string to replace with.
	 * @return The resulting string after replacement is completed.
	 */
	public static String replaceSubStrAll(String stringIn, String oldSubStr, String newSubStr) {
		return replaceSubStrAll(stringIn, 0, oldSubStr, newSubStr);
	}
	
	/**
	 * Takes in a string, removes the substring specified by the start and end positions and replaces
	 * it with the new substring.
	 * @param stringIn 	The string that is being searched.
	 * @param startIndex	starting position of a substring to remove.
	 * @param endIndex	ending position of a substring to remove.
	 * @param newSubStr	string to replace with.
	 * @return The resulting string after replacement is completed.
	 */
	public static String replaceSubString(String stringIn, int startIndex, int endIndex, String newSubStr) {
		String first;
		String second;
		if(startIndex >= endIndex) {
			return "";
		}
		if(startIndex <= 0 && endIndex >= stringIn.length()  ) {
			return newSubStr;
		}
		if(startIndex <= 0) {
			second = stringIn.substring(endIndex);
			return newSubStr + second;
		}
		if(endIndex >= stringIn.length()) {
			first = stringIn.substring(0, startIndex);
			return first + newSubStr;
		}
		
		first = stringIn.substring(0, startIndex);
		second = stringIn.substring(endIndex);
		return first + newSubStr + second;
	}

	


	
	/**
	 * Removes all occurrences of the string from a StringBuilder, making the removals
	 * in place in buffRet.
	 * @param buffRet		buffer holding the string to be changed.
	 * @param subStr		string to remove.
	 * @param startIndex	index in buffRet to start the search and replace
	 * @return	true if the replacement occurred; false otherwise.
	 */
	public static boolean removeSubStrAll(StringBuilder buffRet, String subStr, int startIndex) {
		int index;
		int subLen;

		index= buffRet.indexOf(subStr, startIndex);
		if(index < 0) {
			return false;
		}
		subLen = subStr.length();
	
		while(index >= 0) {
			buffRet = buffRet.delete(index, index + subLen);
			// The search resumes at the cut point and never looks back, so removing "ab" from
			// "aabb" yields "ab".
			index = buffRet.indexOf(subStr, index);
		}
		return true;
	}
	
	/**
	 * Removes occurrences of the strings from a StringBuilder, making the removals
	 * in place in buffRet.
	 * @param buffRet		buffer holding the string to be changed.
	 * @param subStrs		strings to remove.
	 * @param startIndex	index in buffRet to start the search and replace
	 * @return	true if the replacement occurred; false otherwise.
	 */
	public static boolean removeSubStrs(StringBuilder buffRet, String[] subStrs, int startIndex) {
		boolean bChanged = false;
		
		if(subStrs == null || subStrs.length <= 0) {
			return bChanged;
		}
		
		for(int k = 0; k < subStrs.length; k++) {
			// null and empty entries are skipped
			if(subStrs[k] == null || subStrs[k].isEmpty() || buffRet.indexOf(subStrs[k]) < 0) {
				continue;
			}
			// Patterns are removed in array order, so an earlier removal can create or break a
			// match for a later one.
			bChanged |= removeSubStrAll(buffRet, subStrs[k], startIndex);
		}
		return bChanged;
	}

	
	/**
	 * Removes all occurrences of the substring when found at the start of a line,
	 * keeping the line breaks.
	 * @param stringBuffer	A complete string buffer to parse. It is not a line fragment.
	 * @param subStr		The complete string to be removed.
	 */
	public static void removeSubStrsAtLineStart(StringBuilder stringBuffer, String subStr) {
		int subLen = subStr.length();
		// Text at position 0 has no line break before it, so it is removed on its own first.
		if(stringBuffer.indexOf(subStr) == 0) {
			stringBuffer = stringBuffer.delete(0, subLen);
		}
		
		// Prefixing "\n" limits matches to line starts, and replacing with "\n" puts the break
		// back.
		if(!subStr.startsWith("\n")) {
			subStr = "\n" + subStr;
		}
		
		replaceSubStrAll(stringBuffer, subStr, "\n");
	}
	
	/**
	 * Removes all occurrences of a specified character found from a start position.
	 * @param stringBuffer	A complete string buffer to parse. cch is removed from the buffer.
	 * @param cch			The character to be removed.
	 * @param startIndex	The position to start the search.
	 */
	public static void removeCharAll(StringBuilder stringBuffer, char cch, int startIndex) {
		int fromIndex;
		int countToRemove;
		
		// A NUL character is never removed.
		if(cch == 0) {
			return;
		}
	
		String cchAsStr= "" + cch;
		int index = stringBuffer.indexOf(cchAsStr, startIndex);
	
		
		while(index >= 0) {
			fromIndex = index + 1;
			countToRemove = 1;
			
			// A whole run of cch goes in one delete, so "a---b" loses all three dashes at once.
			for(int k = fromIndex; k < stringBuffer.length(); k++) {
				if(stringBuffer.charAt(k) != cch) {
					break;
				}
				countToRemove++;
			}
			stringBuffer = stringBuffer.delete(index, index + countToRemove);
			index = stringBuffer.indexOf(cchAsStr, index);
		}
	}
	
	/**
	 * Removes all occurrences of each character in chars found from a start position.
	 * @param stringBuffer	stringBuffer A complete string buffer to parse. Occurrences are removed from the buffer.
	 * @param chars The characters to be removed.
	 * @param startIndex The position to start the search.
	 */
	public static void removeCharsAll(StringBuilder stringBuffer, String chars, int startIndex) {
		int index;
		int fromIndex;
		int countToRemove;
	
		// Each character gets a full pass of its own, in the order given in chars.
		for(int k = 0; k < chars.length(); k++) {
			char cch = chars.charAt(k);
			
			String cchAsStr= "" + cch;
			index = stringBuffer.indexOf(cchAsStr, startIndex);
			while(index >= 0) {
				fromIndex = index + 1;
				countToRemove = 1;
				
				for(int i = fromIndex; i < stringBuffer.length(); i++) {
					if(stringBuffer.charAt(i) != cch) {
						break;
					}
					countToRemove++;
				}
				stringBuffer = stringBuffer.delete(index, index + countToRemove);
				index = stringBuffer.indexOf(cchAsStr, index);
			}
			
		}
	}
	
	
	/**
	 * Removes all occurrences of a specified character found from a start position.
	 * @param stringIn	A input string to maybe change. cch is removed from stringIn.
	 * @param cch		The character to be removed.
	 * @param startIndex	The position to start the search.
	 * @return stringIn with the character removed.
	 */
	public static String removeCharAll(String stringIn, char cch, int startIndex) {
		int fromIndex;
		int countToRemove;
	
		if(cch == 0) {
			return stringIn;
		}
	
		int index = stringIn.indexOf(cch, startIndex);
		
		while(index >= 0) {
			fromIndex = index + 1;
			countToRemove = 1;
			
			for(int k = fromIndex; k < stringIn.length(); k++) {
				if(stringIn.charAt(k) != cch) {
					break;
				}
				countToRemove++;
			}
			stringIn = removeSubString(stringIn, index, index + countToRemove);
			index = stringIn.indexOf(cch, index);
		}
		return stringIn;
	}
	
	/**
	 * Gets the number of parts of a string split by separators.
	 * Each character of partsSeparators is a separator, unless partsSeparators holds '<', '>', '[' or ']',
	 * in which case the whole of partsSeparators is the separator.
	 * @param strIn	The string to parse.
	 * @param partsSeparators the separators.
	 * @return The number of parts in strIn.
	 */
	public static int getSubStrCount(String strIn, String partsSeparators) {
		int count = 0;
		int offset = 0;
		
		if(strIn == null || strIn.isEmpty()) {
			return 0;
		}
		if(partsSeparators == null || partsSeparators.isEmpty()) {
			return 1;
		}
		
		// The separators form a regex character class, which bracket characters would break, so
		// those switch to whole-string matching.
		if(partsSeparators.indexOf('<') < 0 && partsSeparators.indexOf('>') < 0
			&& partsSeparators.indexOf('[') < 0 && partsSeparators.indexOf(']') < 0) {
			// A run of separators counts as one break, so "a,,b" with "," gives 2. A leading
			// separator adds an empty first part.
			String[] lines = strIn.split("[" + partsSeparators + "]+");
			return ((lines != null ? lines.length : 1));
		}
		
		int index = strIn.indexOf(partsSeparators);
		while(index >= 0) {
			count++;
			offset = index + partsSeparators.length();
			index = strIn.indexOf(partsSeparators, offset);
		}

		// Text after the last separator is one more part: "a<>b<>c" with "<>" gives 3, "a<>b<>"
		// gives 2, and a string without it gives 1.
		if(index < 0 && offset < strIn.length()) {
			count++;
		}
		return count;
	}

	
		
	/**
	 * Removes all occurrences of the string from a stringIn, and return the changed result.
	 * @param strIn		string to be changed.
	 * @param subStr		string to remove.
	 * @param startIndex	index in strIn to start the search and replace
	 * @return	strIn if no changes; a new string otherwise.
	 */
	public static String removeSubStrAll(String strIn, String subStr, int startIndex) {
		int index;
		int subLen;
	
		if(subStr == null || subStr.isEmpty()) {
			return strIn;
		}
		
		// Single characters go through removeCharAll, which never removes a NUL character.
		if(subStr.length() == 1) {
			return removeCharAll(strIn, subStr.charAt(0), startIndex);
		}
		index= strIn.indexOf(subStr, startIndex);
		subLen = subStr.length();
	
		while(index >= 0) {
			strIn = removeSubString(strIn, index, index + subLen);
			index = strIn.indexOf(subStr, index);
		}
		return strIn;
	}

	/**
	 * Removes the substring between the start index and the end index.
	 * @param strIn		The string with the substring to remove.
	 * @param startIndex	The starting position of the substring to remove.
	 * @param endIndex	The end position of the substring to remove.
	 * @return		A string with substring removed.
	 */
	public static String removeSubString(String strIn, int startIndex, int endIndex) {
		String first;
		String second;
		
		// A range covering the whole string yields "". An end past the length is treated as the
		// end.
		if(startIndex <= 0 && endIndex >= strIn.length() ) {
			return "";
		}
		// A start past the end, or an end before the start, leaves strIn unchanged.
		if(startIndex >= strIn.length() || endIndex < startIndex) {
			return strIn;
		}
	
		
		if(startIndex == 0) {
			return strIn.substring(endIndex);
		}
		if(endIndex >= strIn.length() ) {
			return strIn.substring(0, startIndex);
		}
		
		first = strIn.substring(0, startIndex);
		second = strIn.substring(endIndex);
		return first + second;
	}

	/**
	 * Converts a string to a 32 bit integer of a default value as the atoi function.
	 * @param val		A string representation of a 32 bit value.
	 * @param defaultVal	the value to use if the conversion from string is not possible
	 * @return The value of val or defaultVal.
	 */
	public static int strToInt32(String val, int defaultVal) {
		int iRet = defaultVal;
		int i;
		int j;
		
		if(val == null || val.isEmpty()) {
			return iRet;
		}
		
		boolean isNegative = false;
		// Leading non-digits are skipped, and a '-' anywhere among them makes the result negative,
		// e.g. "x-12px" gives -12.
		for(i = 0; i < val.length(); i++) {
			if(Character.isDigit(val.charAt(i))) {
				break;
			}
			if(!isNegative && val.charAt(i) == '-') {
				isNegative = true;
			}
		}
		if(i >= val.length()) {
			return defaultVal;
		}
		
		// Trailing non-digits are dropped, but a non-digit between digits still makes parsing
		// fail, so "1.5" gives defaultVal.
		for(j = val.length(); j > i; j--) {
			if(Character.isDigit(val.charAt(j - 1))) {
				break;
			}
		}
		if(i > 0 || j < val.length()) {
			val = val.substring(i, j);
		}
		
		try {
			
			// Only the digits are parsed, so the magnitude must fit a positive int; "-2147483648"
			// gives defaultVal.
			iRet = Integer.parseInt(val);
			if(isNegative && iRet != 0) {
				iRet = -iRet;
			}
		} catch (NumberFormatException ex) { }
		
		return iRet;
	}
	
	/**
	 * Splits a version string into a major and a minor part.
	 * Note: Do not call this method for hex values like 0xffff.0xcc., use hexStrToInt32 instead.
	 * @param version the version string.
	 * @param verOut receives the major part in x and the minor part in y.
	 * @param separator the character between the parts.
	 * @return the number of parts found.
	 */
	public static int versionStrToParts(String version, Point verOut, char separator) {
		int index;
		String subStr;
		int foundCount = 0;
		
		index = version.indexOf(separator);
		if(index >= 0) {
			subStr = version.substring(0, index);
			verOut.x = strToInt32(subStr, 0);
			foundCount++;
			// A missing part leaves its field of verOut as it was. "3." sets only x and returns 1.
			if(index + 1 < version.length()) {
				subStr = version.substring(index + 1);
				// The minor part is parsed whole by strToInt32, so "3.4.5" gives a minor of 0,
				// since "4.5" does not parse.
				verOut.y = strToInt32(subStr, 0);
				foundCount++;
			}
		}
		else {
			verOut.x = strToInt32(version, 0);
			foundCount++;
		}
		return foundCount;
	}
	
	/**
	 * Converts a hex string of up to 8 digits, without prefix, to an int.
	 * @param val		string to convert.
	 * @param defaultVal	value to use when val is empty, too long or invalid
	 * @return		the value of val or defaultVal
	 */
	public static int hexStrToInt32(String val, int defaultVal) {
		int iRet = defaultVal;
		
		if(val == null || val.isEmpty()) {
			return iRet;
		}
		if(val.length() > 8) {
			return iRet;
		}
		
		try {
			
			// Only values up to 7fffffff parse, so an eight-digit value with the top bit set, such
			// as "ffffffff", gives defaultVal. A leading sign is accepted.
			iRet = Integer.parseInt(val, 16);
		} catch (NumberFormatException ex) { }
		
		return iRet;
	}
	
	/**
	 * Converts a hex string of up to 16 digits, without prefix, to a long.
	 * @param val		string to convert.
	 * @param defaultVal	value to use when val is empty, too long or invalid
	 * @return		the value of val or defaultVal
	 */
	public static long hexStrToLong(String val, long defaultVal) {
		long iRet = defaultVal;
		
		if(val == null || val.isEmpty()) {
			return iRet;
		}
		if(val.length() > 16) {
			return iRet;
		}
		
		try {
			
			// Only values up to 7fffffffffffffff parse, so sixteen digits with the top bit set
			// give defaultVal.
			iRet = Long.parseLong(val, 16);
		} catch (NumberFormatException ex) { }
		
		return iRet;
	}

	
	/**
	 * Takes in a string of separated integer numbers and parses them into an array.
	 * The separator is the first character after a digit that is neither a digit, a space nor a minus;
	 * if there is none, the space separator is used.
	 * @param outValues	Array of integer values to receive the parsed string. Required.
	 * @param maxCount	Maximum token/string section to parse.
	 * @param values	The string to parse the values from. Required.
	 * @return the actual number of values parsed into the array.
	 * 
	 */
	public static int strToInt32s(int[] outValues, int maxCount, String values) {
		char cch;
		boolean foundDigit = false;
		
		if(values == null || outValues == null || outValues.length == 0) {
			return 0;
		}
		
		char separator = ' ';
		
		// The scan stops at the first separator found. Spaces and minus signs are skipped, so "-1,
		// -2" picks ',' and "1 2 3" keeps ' '.
		for(int k = 0; k < values.length() && separator == ' '; k++) {
			cch = values.charAt(k);
			if(foundDigit == false && Character.isDigit(cch)) {
				foundDigit = true;
			} else if(foundDigit == true && cch != ' ' && cch != '-' && !Character.isDigit(cch)) {
				separator = cch;
			}
		}
		
		return strToInt32s(outValues, maxCount, values, separator, 0);
	}

	/**
	 * Takes in a string of separated integer numbers and parse them into an array.
	 * The separator character needs to be repeated consecutively only when a default value is to be added to the result array.
	 * Parses only as many tokens as in the result array.
	 * @param outValues	int array of values
	 * @param values	the string to parse the values from.
	 * @param separator	the value separator in values. If 0 or \x0000 then the space separator is used.
	 * @return		the actual number of values parsed into the array.
	 */
	public static int strToInt32s(int[] outValues, String values, char separator) {
		
		if(outValues == null || outValues.length == 0) {
			return 0;
		}
		
		return strToInt32s(outValues, outValues.length, values, separator, 0);
	}

	/**
	 * Takes in a string of separated integer numbers and parse them into an array.
	 * The separator character needs to be repeated consecutively only when a default value is to be added to the result array.
	 * Parses only as many tokens as in the result array.
	 * @param outValues	array of integer values.
	 * @param maxCount	maximum token/string section to parse. It is limited to the length of outValues.
	 * @param values	the string to parse the values from.
	 * @param separator	the token separator in values. If 0 or \x0000 then the space separator is used.
	 * @param defaultVal	the value to use to fill tokens that are missing for the proper parsing of the values.
	 * @return		the actual number of values parsed into the array.
	 */
	
	public static int strToInt32s(int[] outValues, int maxCount, String values, char separator, int defaultVal) {
		String val;
		int k = 0;
		int lastIndex = 0;
		int i = 0;
		int actualCount;
		
		if(values == null || outValues == null || outValues.length == 0) {
			return 0;
		}
		if(separator == 0) {
			separator = ' ';
		}
		
		// maxCount never exceeds the array length.
		maxCount = Math.min(maxCount, outValues.length);
		
		for(i = 0; i < maxCount; i++) {
			if(k < 0) {
				break;
			}
			// An empty token between two separators parses as defaultVal. "1,,3" gives 1,
			// defaultVal, 3 and returns 3. A trailing separator adds one more defaultVal token, so
			// "1,2," returns 3.
			k = values.indexOf(separator, lastIndex);
			outValues[i] = defaultVal;
			
			if(k > 0) {
				val = values.substring(lastIndex, k);
				outValues[i] = strToInt32(val, defaultVal);
			}
			else if(lastIndex < values.length()) {
				val = values.substring(lastIndex);
				outValues[i] = strToInt32(val, defaultVal);
			}
			// When no separator is left, lastIndex stays put. The next pass then stops at the k <
			// 0 test, after the rest of the string was parsed as the final token.
			if(k >= 0) {
				lastIndex = k + 1;
			}
		}
		actualCount = i;
		if(i < maxCount) {
			if(lastIndex < values.length()) {
				val = values.substring(lastIndex);
				outValues[i] = strToInt32(val, defaultVal);				
			}
		}
		// Slots from actualCount to the end of the array are always set to defaultVal, even past
		// maxCount.
		for(; i < outValues.length; i++) {
			outValues[i] = defaultVal;
		}
		
		return actualCount;
	}

	/**
	 * Converts a number string to a long of a default value.
	 * @param val	The string to convert.
	 * @param defaultVal	The value to use if val fails to produce a valid value.
	 * @return		The value of val or defaultVal
	 */
	public static long strToLong(String val, long defaultVal) {
		long iRet = defaultVal;
		
		if(val == null || val.isEmpty()) {
			return iRet;
		}
		
		try {
			
			// Long.parseLong accepts no surrounding spaces or other text, unlike strToInt32, so "
			// 5" gives defaultVal.
			iRet = Long.parseLong(val);
		} catch (NumberFormatException ex) { }
		
		return iRet;
	}
	
	
	/**
	 * Converts a number string to a float of a default value.
	 * @param val	The string to convert.
	 * @param defaultVal	The value to use if val fails to produce a valid value.
	 * @return The value of val or defaultVal
	 */
	public static float strToFloat(String val, float defaultVal) {
		float iRet = defaultVal;
		
		if(val == null || val.isEmpty()) {
			return iRet;
		}
		
		try {
			
			// Float.parseFloat ignores leading and trailing whitespace.
			iRet = Float.parseFloat(val);
		} catch (NumberFormatException ex) { }
		
		return iRet;
	}
	
	
	/**
	 * Converts a string to a boolean value of a default value.
	 * @param val		The string to convert.
	 * @param defaultVal	The value to use if val fails to produce a valid value.
	 * @return The value of val or defaultVal
	 */
	public static boolean strToBool(String val, boolean defaultVal) {
		boolean iRet = defaultVal;

		if(val == null || val.isEmpty()) {
			return iRet;
		}
		if(val.equalsIgnoreCase("true")) {
			return true;
		}
		if(val.equalsIgnoreCase("false")) {
			return false;
		}
		
	
		int inVal = 0;
		// A leading digit decides by the digit run alone: "0" is false and "45.6" is true. A run
		// too large for an int parses as 0 and so gives false.
		if(Character.isDigit(val.charAt(0))) {
			int k;
			// keep only the leading digits, e.g. '45.6' -> 45
			
			k = 1;
			while(k < val.length()) {
				if(!Character.isDigit(val.charAt(k))) {
					break;
				}
				k++;
			}
			
			if(k < val.length()) {
				val = val.substring(0, k);
			}

			inVal = strToInt32(val, 0);
			return (inVal != 0);
			
		}
		
		try {
			// Boolean.parseBoolean returns false for any text other than "true". So defaultVal
			// applies only to null or empty input, and "yes" gives false.
			iRet = Boolean.parseBoolean(val);
		} catch (NumberFormatException ex) { }
		
		return iRet;
	}
	
	/**
	 * Tries to parse a string with optional date & time info as date, using each known date format in turn.
	 * @param val the string to be parsed.
	 * @return a date if one was successfully parsed, or null if no date was found.
	 */
	public static Date strToDate(String val) {
		if(val == null || val.length() < DATETIME_MIN_LEN) {
			return null;
		}
		
		Date dateRet;
		
		// Formats are tried in array order and the first that parses wins, so an earlier, looser
		// format hides a later, stricter one.
		for(int k = 0; k < allDateFormats.length; k++) {
			dateRet = strToDate(val, allDateFormats[k]);
			if(dateRet != null) {
				return dateRet;
			}
		}
		return null;
	}
	
	/**
	 * Tries to parse a string with optional date & time or time only info as a date object.
	 * @param val	The string to be parsed.
	 * @param dateFormat The date format to use in parsing.
	 * @return A valid date if one was successfully parsed, or null if no date was found.
	 */
	public static Date strToDate(String val, DateFormat dateFormat) {
		if(val == null || val.length() < DATETIME_MIN_LEN || dateFormat == null) {
			return null;
		}

		try {
			// DateFormat.parse starts at the beginning and need not use the whole text, so
			// characters after a valid date are ignored.
			Date date = dateFormat.parse(val);
			return date;
			
		} catch (ParseException ex) {
		}
		
		return null;
	}
	
	/**
	 * Gets the awtColor composite as a hex string value.
	 * @param color	The color to convert.
	 * @param withPrefix	true to add a # prefix to the color value; false otherwise.
	 * @return the value rgb in the color or the value of black if color is null
	 */
	public static String awtColorToStr(Color color, boolean withPrefix) {
		String strRet = "000000";
		
		if(color != null) {
			// Alpha is dropped and the digits are lowercase, e.g. Color(255, 128, 0) gives
			// "ff8000".
			strRet = String.format("%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
		}
		
		if(withPrefix) {
			strRet = "#" + strRet;
		}
		return strRet;
	}
	
	
	/**
	 * Gets a awtColor composite from 3 integer values, each clamped to 0..255.
	 * @param r the red value.
	 * @param g the green value.
	 * @param b The blue value.
	 * @param withPrefix	true to add a # prefix to the color value; false otherwise.
	 * @return the value of rgb as a hex string
	 */
	public static String awtColorToStr(int r, int g, int b, boolean withPrefix) {
		String strRet;
		
		// Each value is clamped to 0..255, so (300, -5, 16) gives "ff0010".
		r = Math.max(0, r);
		g = Math.max(0, g);
		b = Math.max(0, b);
		
		r = Math.min(255, r);
		g = Math.min(255, g);
		b = Math.min(255, b);
		
		strRet = String.format("%02x%02x%02x", r, g, b);
		
		if(withPrefix) {
			strRet = "#" + strRet;
		}
		return strRet;
	}
	
	
	/**
	 * Creates a awtColor from a string such as the element content in a xml.
	 * @param colorStr		String to parse for the hex value with or without the prefix, or a color name.
	 * @param defaultVal	the value to use when the string is not a value color string.
	 * @return The awtColor if one can be parsed otherwise defaultVal.
	 */
	public static Color strToAwtColor(String colorStr, Color defaultVal) {
		if(colorStr == null || colorStr.isEmpty()) {
			return defaultVal;
		}
		
		// Only one trailing semicolon is stripped.
		if(colorStr.endsWith(";")) {
			colorStr = colorStr.substring(0, colorStr.length() - 1);
		}
		// Trimming happens only when a space is present.
		if(colorStr.contains(" ")) {
			colorStr = colorStr.trim();
		}
		
			// Only the full "#rrggbb" form goes straight to Color.decode. Other "#" forms fall
			// through to the name and hex checks.
			if(colorStr.startsWith("#") && colorStr.length() == 7)
			{
				try {
					return Color.decode(colorStr);
				} catch (NumberFormatException ex) {
					return defaultVal;
				}
			}	
		
		colorStr = colorStr.toLowerCase();
		if(awtNamedColorMap != null && awtNamedColorMap.size() > 0 && awtNamedColorMap.containsKey(colorStr)) {
			return awtNamedColorMap.get(colorStr);
		}

		if(isHexNumber(colorStr) && colorStr.length() <= 6) {
			// Short hex is left-padded with zeros, so "fff" becomes #000fff, not white.
			if(colorStr.length() < 6) {
				colorStr = "000000".substring(0, 6 - colorStr.length()) + colorStr;
			}

			return Color.decode("#" + colorStr);	
		}
		
		return defaultVal;
	}
	
	/**
	 * Checks a for the basic color string patterns which is sufficient to say that it follows a awtColor format or structure.
	 * Hash or prefix colors are checked for valid hex values up to the awtColor length.
	 * @param colorStr a hex color value or prefixed hex value up to 6 hex digits long, or a color name.
	 * @return true if a color can be created from colorStr otherwise false.
	 */
	public static boolean isAwtColor(String colorStr) {
		if(colorStr == null || colorStr.isEmpty()) {
			return false;
		}
		
		if(colorStr.endsWith(";")) {
			colorStr = colorStr.substring(0, colorStr.length() - 1);
		}
		if(colorStr.contains(" ")) {
			colorStr = colorStr.trim();
		}
		
		// The checks run in the same order as in strToAwtColor.
		if(colorStr.startsWith("#") && colorStr.length() == 7)
		{
			return allHexDigits(colorStr, 1, -1);
		}

		colorStr = colorStr.toLowerCase();
		if(awtNamedColorMap != null && awtNamedColorMap.size() > 0 && awtNamedColorMap.containsKey(colorStr)) {
			return true;
		}

		if(isHexNumber(colorStr) && colorStr.length() <= 6) {
			if(colorStr.length() < 6) {
				colorStr = "000000".substring(0, 6 - colorStr.length()) + colorStr;
			}
			return true;
		}
		return false;
		
	}
	
	/**
	 * Locate a position before or at the start position by number of words back and word separator,
	 * but doesn't jump beyond 0.
	 * @param strIn the string being examined.
	 * @param startIndex the position to begin the search.
	 * @param maxWordsBack the maximum number of backward words.
	 * @param wordSeparators The group of possible word separators.
	 * @return the previous string position moved by maxWordsBack and wordSeparators or 0
	 * 		if maxWordsBack exceeds the words from startIndex to 0,
	 * 		or -1 if there is no word before startIndex.
	 */
	public static int backPositionByWords(String strIn, int startIndex, int maxWordsBack, String wordSeparators) {
		int backIndex;
		int wordCount = 0;
		
		backIndex = startIndex;
		while(backIndex >= 0) {
			// Separators at and before startIndex are skipped first. startIndex must be a valid
			// index, since its char is read.
			if(wordSeparators.indexOf(strIn.charAt(backIndex)) < 0) {
				break;
			}
			backIndex--;
		}
		// Stopping at index 0 or before returns -1.
		if(backIndex <= 0) {
			// done
			return -1;
		}
		backIndex--;
		
		while(backIndex >= 0) {
			if(wordCount >= maxWordsBack) {
				break;
			}
			if(wordSeparators.indexOf(strIn.charAt(backIndex)) < 0) {
				backIndex--;
				continue;
			}
			// Each separator run passed counts one word. The scan stops on the separator that
			// completes maxWordsBack.
			wordCount++;
			if(wordCount >= maxWordsBack) {
				break;
			}
			backIndex--;
			while(backIndex >= 0) {
				if(wordSeparators.indexOf(strIn.charAt(backIndex)) < 0) {
					break;
				}
				backIndex--;
			}

		}
		// Steps off that separator onto the word start. In "one two three" with startIndex 12 and
		// separator " ", one word back gives 8 and two give 4. Running past index 0 gives 0.
		backIndex++;
		return backIndex;
		
	}
	
	
	/**
	 * Attempts to locate a future string position by number of words forward and word separator,
	 * but doesn't jump beyond the length of the string.
	 * @param strIn the string to search.
	 * @param startIndex the position to begin the search.
	 * @param maxWordsForward the maximum number of forward words.
	 * @param wordSeparators the characters used to separate a word from a word.
	 * @return the forward string position moved by maxWordsForward and wordSeparators, the last index
	 * 			if maxWordsForward exceeds the length, or the length if only separators follow startIndex.
	 */
	public static int forwardPostionByWords(String strIn, int startIndex, int maxWordsForward, String wordSeparators)
	{
		int forwardIndex;
		int wordCount = 0;
	
		forwardIndex = startIndex;
		while(forwardIndex < strIn.length()) {
			if(wordSeparators.indexOf(strIn.charAt(forwardIndex)) < 0) {
				break;
			}
			forwardIndex++;
		}
		// If only separators follow startIndex, the length is returned.
		if(forwardIndex >= strIn.length()) {
			return forwardIndex;
		}
		forwardIndex++; // step ahead
		
		while(forwardIndex < strIn.length()) {
			if(wordCount >= maxWordsForward) {
				break;
			}
			if(wordSeparators.indexOf(strIn.charAt(forwardIndex)) >= 0) {
				// Each separator counts one word. Until the count is reached, the whole separator
				// run is skipped.
				wordCount++;
				if(wordCount < maxWordsForward) {
					forwardIndex++;
					while(forwardIndex < strIn.length()) {
						if(wordSeparators.indexOf(strIn.charAt(forwardIndex)) < 0) {
							break;
						}
						forwardIndex++;
					}
				}
			}
			forwardIndex++;
		}
		// Running off the end gives the last index. In "one two three" from 0 with " ", one word
		// forward gives 4, two give 8 and five give 12.
		if(forwardIndex >= strIn.length()) {
			forwardIndex--;
		}
		return forwardIndex;
	}

    //-----------------------------------------------------------------------------------
    //	checkBadBreakEnding
    //	
    //	check if breakIndex is within a bad-break place and return a new break place
    //	
    //----------------------------------------------------------------------
    public static int checkBadBreakEnding(String wholeStr, int breakIndex, boolean bForward) {
        // At or past the last index the result is clamped to length - 1, e.g. length 10 and
        // breakIndex 12 give 9.
        if (breakIndex >= wholeStr.length() - 1) {
            return wholeStr.length() - 1;
        }
        // Moves past chars that may not end a line; the result can be the length if they run to
        // the end.
        while (breakIndex < wholeStr.length()) {
            if (LINEBREAK_BADENDING.indexOf(wholeStr.charAt(breakIndex)) >= 0) {
                breakIndex++;
            } else {
                break;
            }
        }
        return breakIndex;
    }

    /**
     * Here breakIndex is an exclusive end, so the char before it is the one tested.
     */
    public static int checkBadBreakEnding(StringBuilder wholeStr, int breakIndex, boolean bForward) {
        // Nothing precedes index 0; this also keeps charAt(-1) from being called.
        if (breakIndex == 0) {
            return breakIndex;
        }
        while (breakIndex < wholeStr.length()) {
            if (LINEBREAK_BADENDING.indexOf(wholeStr.charAt(breakIndex - 1)) >= 0) {
                breakIndex++;
            } else {
                break;
            }
        }
        return breakIndex;
    }

    //------------------------------------------------------------------
    // returns position of the point that the string can break
    // in the middle of the string.  Offset indicates steps from each end
    //
    public static int getWordBreakablePoint(String wholeText, int offsetToEnds) {
        int index;
        int totalLen = wholeText.length();
        // Text shorter than both margins has no middle to break in, e.g. length 9 with offset 5.
        if (totalLen < 2 * offsetToEnds) {
            return -1;
        }
        int startIndex = offsetToEnds;
        int endIndex = totalLen - offsetToEnds;
        index = firstPosOfChars(wholeText, startIndex, ".-:;", null); //$NON-NLS-1$
        // Only punctuation in [startIndex, endIndex) counts; any other result ends the loop. For
        // "ab. cd" with offset 1, the '.' is at 2 and the space at 3 is returned.
        while (index >= startIndex && index < endIndex) {
            if (Character.isSpaceChar(wholeText.charAt(index + 1))) {
                return index + 1; // return the space char
            }
            startIndex = index + 1;
            index = firstPosOfChars(wholeText, startIndex, ".-:;", null); //$NON-NLS-1$
        }
        return -1;
    }

    // skips the current break chars, the following word and any chars that can't start a line
    public static int getNextWordBreakPoint(String wholeText, int startIndex) {
        while (startIndex < wholeText.length() && FORWARD_LINEBREAKS.indexOf(wholeText.charAt(startIndex)) >= 0) {
            startIndex++;
        }
        while (startIndex < wholeText.length() && FORWARD_LINEBREAKS.indexOf(wholeText.charAt(startIndex)) < 0) {
            startIndex++;
        }
        while (startIndex < wholeText.length() && LINEBREAK_BADSATRTS.indexOf(wholeText.charAt(startIndex)) >= 0) {
            startIndex++;
        }
        // The result is at most the text length.
        return startIndex;
    }

    //
    // getWordBreakPoint() is for line breaking only
    //
    // moveForward means the point is requested to be forward the destination len, otherwise not
    // if moveForward is true, it will break at a point forwarder than "offset", otherwire not...
    //
    public static int getWordBreakPoint(String wholeText, int startIndex, int requestedLen, boolean moveForward) {
        // A negative length returns 0, not startIndex.
        if (requestedLen < 0) {
            return 0;
        }
        // When the rest of the text fits, the break point is its end.
        if ((startIndex + requestedLen) >= wholeText.length()) {
            return wholeText.length();
        }
        int offset = startIndex + requestedLen;

        char curChar = wholeText.charAt(offset);
        int savedPos = offset;
        if (moveForward) {
            // Stops on the first forward break char at or after offset, or at the text length.
            while (offset < wholeText.length()) {
                if (FORWARD_LINEBREAKS.indexOf(wholeText.charAt(offset)) >= 0) {
                    break;
                }
                offset++;
            }
        } else if (!moveForward && BACKWORD_LINEBREAKS.indexOf(curChar) < 0) {
            offset--;
            while (offset >= startIndex) {
                if (BACKWORD_LINEBREAKS.indexOf(wholeText.charAt(offset)) >= 0) {
                    break;
                }
                offset--;
            }
            // No break char in [startIndex, offset): fall back to a hard break at the requested
            // length.
            if (offset < startIndex) {
                offset = savedPos;
            } else {
                // Point just past the break char, so it ends the current piece.
                offset += 1;
            }
        }

        // if there are the "< ... >" between startIndex and offset, we will break the whole swctence into two sentences
        //
        int gtIndex = wholeText.indexOf('>', startIndex);
        if (gtIndex >= 0) {
            int ltIndex = wholeText.indexOf('<', startIndex);
            if (ltIndex < 0 || gtIndex < ltIndex) {
                int left;
                // This search runs back to the start of the text, not just to startIndex.
                for (left = offset - 1; left >= 0; left--) {
                    if (wholeText.charAt(left) == '<' || wholeText.charAt(left) == '<') {
                        break;
                    }
                }

                // the startIndex and the offset (original one) are both in a "< ..." section 
                // we move the start-point to the guessed place.
                //
                if (left >= 0 && wholeText.charAt(left) == '<') {
                    if (moveForward) {
                        offset = Math.min(gtIndex + 1, wholeText.length());
                    } else {
                        // A backward request breaks just before the '<', so the section starts the
                        // next piece.
                        offset = left;
                    }
                }
            }
        }

        // check the char of the guessed breaking point
        while (offset < wholeText.length() && LINEBREAK_BADSATRTS.indexOf(wholeText.charAt(offset)) >= 0) {
            offset++;
        }

        return offset;
    }

    /**
     * Unlike the String overload, offset here is relative to startIndex, a backward search that
     * finds no break char yields startIndex itself, and chars that can't start a line are not
     * skipped at the end.
     */
    public static int getWordBreakPoint(StringBuilder wholeText, int startIndex, int offset, boolean moveForward) {
        if (offset < 0) {
            return 0;
        }
        if ((startIndex + offset) >= wholeText.length()) {
            return wholeText.length();
        }
        offset += startIndex;

        char curChar = wholeText.charAt(offset);

        if (moveForward) {
            while (offset < wholeText.length()) {
                if (FORWARD_LINEBREAKS.indexOf(wholeText.charAt(offset)) >= 0) {
                    break;
                }
                offset++;
            }
        } else if (!moveForward && BACKWORD_LINEBREAKS.indexOf(curChar) < 0) {
            offset--;
            while (offset >= startIndex) {
                if (BACKWORD_LINEBREAKS.indexOf(wholeText.charAt(offset)) >= 0) {
                    break;
                }
                offset--;
            }
            // With no break char in [startIndex, offset) the loop leaves offset at startIndex - 1,
            // so this returns startIndex.
            offset += 1;
        }

        // if there are the "< ... >" between startIndex and offset, we will break the whole swctence into two sentences
        //
        int gtIndex = wholeText.indexOf(">", startIndex);
        if (gtIndex >= 0) {
            int ltIndex = wholeText.indexOf("<", startIndex);
            if (ltIndex < 0 || gtIndex < ltIndex) {
                int left;
                for (left = offset - 1; left >= 0; left--) {
                    if (wholeText.charAt(left) == '<' || wholeText.charAt(left) == '<') {
                        break;
                    }
                }

                // the startIndex and the offset (original one) are both in a "< ..." section 
                // we move the start-point to the guessed place.
                //
                if (left >= 0 && wholeText.charAt(left) == '<') {
                    if (moveForward) {
                        offset = Math.max(gtIndex + 1, wholeText.length());
                    } else {
                        offset = left;
                    }
                }
            }
        }

        return offset;
    }

    //---------------------------------------------------------
    //
    //	reverse the string array order
    public static void reverseArrayOrder(String[] strArray, int itemCount) {
        // Counts beyond the array are clamped; 0, 1 or a negative count leave it unchanged.
        if (itemCount > strArray.length) {
            itemCount = strArray.length;
        }
        if (itemCount <= 1) {
            return;
        }

        // For itemCount 5, elements 0 and 4 swap, then 1 and 3, and 2 stays; entries past
        // itemCount are untouched.
        int halfCount = itemCount / 2;

        for (int iIndex = 0; iIndex < halfCount; iIndex++) {
            String temp = strArray[itemCount - iIndex - 1];
            strArray[itemCount - iIndex - 1] = strArray[iIndex];
            strArray[iIndex] = temp;
        }
    }

    //---------------------------------------------------------
    //
    //	NOTE: foundDateStr is used for output. please pass an appropriate value.
    //
    public static Date firstDateInString(String strIn, StringBuilder foundDateStr) {
        // Cleared up front, so a null return leaves foundDateStr empty.
        if (foundDateStr != null) {
            foundDateStr.setLength(0);
        }
        Date dateRet = null;

        int firstDigit;
        for (firstDigit = 0; firstDigit < strIn.length(); firstDigit++) {
            if (Character.isDigit(strIn.charAt(firstDigit))) {
                break;
            }
        }
        if (firstDigit >= strIn.length()) {
            return null;
        }

        int lastDigit;
        // With a single digit this loop stops at firstDigit.
        for (lastDigit = strIn.length() - 1; lastDigit > firstDigit; lastDigit--) {
            if (Character.isDigit(strIn.charAt(lastDigit))) {
                break;
            }
        }

        firstDigit = backPositionByWords(strIn, firstDigit, 5, " ,\r\n"); //$NON-NLS-1$
        lastDigit = forwardPostionByWords(strIn, lastDigit, 5, " ,\r\n"); //$NON-NLS-1$
        // substring needs firstDigit <= lastDigit <= length after the two helper calls, or it
        // throws.
        String possibleDateStr = strIn.substring(firstDigit, lastDigit);

        // insert a comma before each 4-digit number that isn't already preceded by one
        String regex = "[ ,\r\n.!]+"; //$NON-NLS-1$
        String[] subStrings = possibleDateStr.split(regex);
        // The words come from the text before any comma is inserted; estimatedPos assumes one
        // delimiter per gap so that indexOf lands on the right occurrence of each word.
        int estimatedPos = subStrings[0].length() + 1; // +1 is for a delimiter
        for (int k = 1; k < subStrings.length; k++) {
            if (subStrings[k].length() == 4
                    && isDecimalNumber(subStrings[k])) {
                int pos = possibleDateStr.indexOf(subStrings[k], estimatedPos);
                String left = possibleDateStr.substring(0, pos).trim();
                String right = possibleDateStr.substring(pos).trim();
                // For example "A 12 3456" becomes "A 12, 3456"; a comma already before the number
                // is left as it is.
                if (!left.endsWith(",")) {
                    possibleDateStr = left + ", " + right;
                    // ", " replaces a single delimiter and is one char longer, so every later
                    // position shifts by one.
                    estimatedPos++;
                }
            }
            estimatedPos += subStrings[k].length() + 1; // +1 is for a delimiter
        }

        // try date strings of up to 5 words, starting at each word in turn
        int stringPos = 0;
        // Windows start at each word in turn and grow one word at a time up to five, shortest
        // first; the first non-null result of strToDate wins and its trimmed text goes to
        // foundDateStr.
        for (int index = 0; index < subStrings.length; index++) {
            stringPos = possibleDateStr.indexOf(subStrings[index], stringPos);

            int endIndex = Math.min(index + 5, subStrings.length);
            int localPos = stringPos;
            for (int k = index; k < endIndex; k++) {
                localPos = possibleDateStr.indexOf(subStrings[k], localPos);
                localPos += subStrings[k].length();
                String dateStr = possibleDateStr.substring(stringPos, localPos).trim();
                dateRet = strToDate(dateStr);
                if (dateRet != null) {
                    if (foundDateStr != null) {
                        foundDateStr.append(dateStr);
                    }
                    return dateRet;
                }
            }
            // Moving past the current word makes a repeated word match its next occurrence instead
            // of the same one again.
            stringPos += subStrings[index].length();
        }
        return null;
    }

    //-----------------------------------------------------------------------------------
    //	startsWithOneOf
    //	
    //	check if the string "strLine" starts at atIndex with one of the sub-strings; returns the index of
    //	the longest matching sub-string, or -1 if none matches
    //-----------------------------------------------------------------------------------
    public static int startsWithOneOf(String strLine, int atIndex, String[] subStrings, boolean caseSenstive) {
        // Strict < means the longest match wins, a tie keeps the earlier index, and an empty
        // sub-string never wins.
        int matchedIndex = -1;
        int matchedLen = 0;
        for (int index = 0; index < subStrings.length; index++) {
            if (startsWithSubstr(strLine, atIndex, subStrings[index], caseSenstive)) {
                if (matchedLen < subStrings[index].length()) {
                    matchedLen = subStrings[index].length();
                    matchedIndex = index;
                }
            }
        }
        return matchedIndex;
    }

    //---------------------------------------------------------
    //  walkBackIgnoringChars
    //
    //  go left until a char not in ignoredChars is encountered
    //
    public static int walkBackIgnoringChars(StringBuilder builder, String ignoredChars, int startIndex) {
        // Returns the start of the run of ignored chars just before startIndex; for "ab  " with "
        // " and startIndex 4 the result is 2. It is startIndex when the previous char isn't
        // ignored, and 0 when all are.
        startIndex--;
        while (startIndex >= 0 && ignoredChars.indexOf(builder.charAt(startIndex)) >= 0) {
            startIndex--;
        }
        startIndex++; // point to the first char that is not an ignored char
        return startIndex;
    }

    //---------------------------------------------------------
    //  walkBackUntilChars(StringBuilder stringBuffer, String stopChars, int startIndex) 
    public static int walkBackUntilChars(StringBuilder stringBuffer, String stopChars, int startIndex) {
        // Returns the position just after the last stop char lying strictly before startIndex, or
        // -1. For "a,b,c" with startIndex 3 and ",": lastIndexOf finds 3, which is not before
        // startIndex, so the search restarts at 2, finds 1, and 2 is returned.
        int posRet = -1;
        for (int index = 0; index < stopChars.length(); index++) {
            String localStr = "" + stopChars.charAt(index); //$NON-NLS-1$
            // lastIndexOf(str, from) can return a match at startIndex itself; the retry below
            // pushes the search before it.
            int k = stringBuffer.lastIndexOf(localStr, startIndex);
            if (k >= 0) {
                if (k + 1 > startIndex) {
                    if (k > 0) { // we use "k...+1 > startIndex" rather than "k+1 > startIndex" for we want to move backward one char at least
                        k = stringBuffer.lastIndexOf(localStr, k - 1);
                    }
                }

                if ((k >= 0 && k + 1 <= startIndex && posRet == -1) || posRet < k) {
                    posRet = k + 1;
                }
            }
        }
        return posRet;
    }

    //---------------------------------------------------------
    //  walkBackUntilString(StringBuilder stringBuffer, String stopStr, int startIndex) 
    public static int walkBackUntilString(StringBuilder stringBuffer, String stopStr, int startIndex) {
        int posRet = -1;
        int k = stringBuffer.lastIndexOf(stopStr, startIndex);
        if (k >= 0) {
            if (k + stopStr.length() > startIndex) {
                if (k > 0) { // we use "k...+1 > startIndex" rather than "k+1 > startIndex" for we want to move backward one char at least
                    k = stringBuffer.lastIndexOf(stopStr, k - 1);
                }
            }

            if (k >= 0 && k + stopStr.length() <= startIndex) {
                posRet = k + stopStr.length();
            }
        }
        return posRet;
    }

    //---------------------------------------------------------
    //  walkBackUntilString(String strIn, String stopStr, int startIndex) 
    public static int walkBackUntilString(String strIn, String stopStr, int startIndex) {
        return walkBackUntilString(strIn, stopStr, startIndex, 0);
    }

    /**
     * startIndex is an exclusive end and lowerStopIndex an inclusive start; both are clamped to
     * the string and swapped if reversed, and the whole match must lie between them.
     */
    public static int walkBackUntilString(String strIn, String stopStr, int startIndex, int lowerStopIndex) {
        if (lowerStopIndex < 0) {
            lowerStopIndex = 0;
        }
        if (startIndex < 0) {
            startIndex = 0;
        }

        if (startIndex > strIn.length()) {
            startIndex = strIn.length();
        }
        if (startIndex < lowerStopIndex) {
            int temp = Math.max(startIndex, lowerStopIndex);
            lowerStopIndex = startIndex;
            startIndex = temp;
        }

        // can't matched, for the range is not large engouth
        if (startIndex < stopStr.length()) {
            return -1;
        }

        int pos = strIn.lastIndexOf(stopStr, startIndex);
        if (pos >= 0 && pos >= lowerStopIndex && pos + stopStr.length() <= startIndex) {
            // return the position just after the matched string
            //
            pos += stopStr.length();
        } else {
            pos = -1;
        }
        return pos;
    }

    //---------------------------------------------------------
    //  walkBackUntilStrings(StringBuilder strBuffer, String[] stopStrs, int startIndex, int lowerStopIndex, Point ptRet) 
    //
    //	return: 0 : no stop string can be found.
    // 			Or: the largest position just after a matched stop string. if "ptRet" is given, it returns this position and the index of the matched string in the string array at ptRet.x, ptRet.y
    //
    public static int walkBackUntilStrings(StringBuilder strBuffer, String[] stopStrs, int startIndex, int lowerStopIndex, Point ptRet) {
        return walkBackUntilStrings(strBuffer.toString(), stopStrs, startIndex, lowerStopIndex, ptRet);
    }

    //---------------------------------------------------------
    //  walkBackUntilStrings(String stringIn, String[] stopStrs, int startIndex, int lowerStopIndex, Point ptRet) 
    //
    //	grammar: ptRet.x : position just after the string matched
    //			 ptRet.y : string-index of stopStrs[]
    //
    public static int walkBackUntilStrings(String stringIn, String[] stopStrs, int startIndex, int lowerStopIndex, Point ptRet) {
        // ptRet stays (-1, -1) when nothing matches.
        if (ptRet != null) {
            ptRet.x = -1;
            ptRet.y = -1;
        }

        if (lowerStopIndex < 0) {
            lowerStopIndex = 0;
        }
        if (startIndex < 0) {
            startIndex = 0;
        }
        if (startIndex > stringIn.length()) {
            startIndex = stringIn.length();
        }
        if (startIndex < lowerStopIndex) {
            int temp = Math.max(startIndex, lowerStopIndex);
            lowerStopIndex = startIndex;
            startIndex = temp;
        }

        // 0 means nothing matched: a real match returns the position after a nonempty stop string,
        // so it is at least 1.
        int maxPos = 0;
        // Null and empty stop strings are skipped; the largest end position wins, and a tie keeps
        // the earlier array index in ptRet.y.
        for (int index = 0; index < stopStrs.length; index++) {
            if (stopStrs[index] == null || stopStrs[index].isEmpty()) {
                continue;
            }

            if (stopStrs[index] == null || stopStrs[index].isEmpty()) {
                continue;
            }

            int k = walkBackUntilString(stringIn, stopStrs[index], startIndex, lowerStopIndex);
            if (k >= 0) {
                if (maxPos < k) { // we need the max(most backword) position rather than the nimimum position
                    maxPos = k;
                    if (ptRet != null) {
                        ptRet.x = maxPos;
                        ptRet.y = index;
                    }
                }
            }
        }
        return maxPos;
    }

    //---------------------------------------------------------
    //  walkBackUntilChars(String strIn, String stopChars, int startIndex) 
    public static int walkBackUntilChars(String strIn, String stopChars, int startIndex) {
        int len = strIn.length();
        // A startIndex at or past the end returns -1 instead of being clamped.
        if (startIndex >= len) {
            return -1;
        }
        int posRet = -1;
        for (int index = 0; index < stopChars.length(); index++) {
            int k = strIn.lastIndexOf(stopChars.charAt(index), startIndex);
            if (k >= 0) {
                if (k + 1 > startIndex) {
                    if (k > 0) { // we use "k...+1 > startIndex" rather than "k+1 > startIndex" for we want to move backward one char at least
                        k = strIn.lastIndexOf(stopChars.charAt(index), k - 1);
                    }
                }

                if (k >= 0 && k <= startIndex) {
                    if (posRet == -1 || posRet < k) {
                        posRet = k + 1;
                    }
                }
            }
        }
        return posRet;
    }

    public static void trimLeft(StringBuilder builder, String removedChars) {
        if (builder == null || builder.length() == 0 || removedChars == null || removedChars.isEmpty()) {
            return;
        }
        int index = 0;
        while (index < builder.length() && removedChars.indexOf(builder.charAt(index)) >= 0) {
            index++;
        }
        if (index > 0) {
            builder.delete(0, index);
        }
    }

    //---------------------------------------------------------
    //
    //	removedStrArray is an array of string that we want to trims from the left of this string. it can be null for no string (enclosed char) involved.
    // removeSpaces means if we need to remove all the blank chars. e.g. "  12345  " will turn to "12345  " 
    //
    public static boolean trimLeft(StringBuilder strBuffer, String[] removedStrs, boolean removeSpaces) {
        if (strBuffer == null || strBuffer.length() == 0) {
            return false;
        }

        // A null array with removeSpaces false leaves the text as is; an empty array goes on
        // below, where only spaces can be removed.
        if (removedStrs == null && removeSpaces == false) {
            return false;
        }

        boolean modified = false;
        if (removedStrs == null || removedStrs.length <= 0) {
            // Character.isSpaceChar covers Unicode space separators only, so tabs and line breaks
            // are kept.
            if (removeSpaces && Character.isSpaceChar(strBuffer.charAt(0))) {
                int k = skipSpacesForward(strBuffer, 1);
                strBuffer.delete(0, k);
                modified = true;
            }
        } else {
            // remove the given strings and the blank chars until nothing more changes
            int modifiedCount = 1;
            // Repeats until a whole pass removes nothing, so prefixes and spaces that alternate
            // are all removed; within a pass, an entry whose string doesn't match lets leading
            // spaces go instead.
            while (modifiedCount > 0 && strBuffer.length() > 0) {
                modifiedCount = 0;
                for (int index = 0; index < removedStrs.length; index++) {
                    if (strBuffer.length() <= 0) {
                        break;
                    }
                    if (removedStrs[index] != null && removedStrs[index].length() > 0 && strBuffer.toString().startsWith(removedStrs[index])) {
                        strBuffer.delete(0, removedStrs[index].length());
                        modified = true;
                        modifiedCount++;
                        continue;
                    } else if (removeSpaces && strBuffer.length() > 0 && Character.isSpaceChar(strBuffer.charAt(0))) {
                        int k = skipSpacesForward(strBuffer, 1);
                        modifiedCount++;
                        strBuffer.delete(0, k);
                        modified = true;
                    }
                }
            }
        }
        return modified;

    }

    //---------------------------------------------------------
    //
    //	removedStrArray is an array of string that we want to trims from the left of this string. it can be null for no string (enclosed char) involved.
    //	removeSpaces means if we need to remove all the blank chars. e.g. "  12345  " will turn to "12345  "
    //
    public static String trimLeft(String strIn, String[] removedStrs, boolean removeSpaces) {
        // Null or empty input returns "".
        if (strIn == null || strIn.length() == 0) {
            return ""; //$NON-NLS-1$
        }

        if (removedStrs == null || removedStrs.length == 0) {
            if (!removeSpaces) {
                return ""; //$NON-NLS-1$
            }
        }
        StringBuilder strBuilder = new StringBuilder(strIn);
        trimLeft(strBuilder, removedStrs, removeSpaces);
        return strBuilder.toString();

    }

    //-------------------------------------------------------------------------------------
    //
    //	check if strBuffer ends with "endStr"
    //
    public static boolean isEndingWith(StringBuilder strBuffer, String endStr, boolean ignoreSpaces) {
        if (strBuffer == null || endStr == null) {
            return false;
        }
        if (strBuffer.length() < endStr.length()) {
            return false;
        }

        // Only the last occurrence of endStr is checked; with ignoreSpaces, spaces after it are
        // allowed, so "abc  " ends with "c".
        int index = strBuffer.lastIndexOf(endStr);
        if (index < 0) {
            return false;
        }
        index += endStr.length();
        if (ignoreSpaces) {
            index = skipSpacesForward(strBuffer, index);
        }
        if (index >= strBuffer.length()) {
            return true;
        }
        return false;
    }

    //
    //	removes the given chars from the end of this string.
    //
    public static void trimRight(StringBuilder strBuffer, String removedChars) {
        if (strBuffer == null || strBuffer.length() == 0 || removedChars == null || removedChars.isEmpty()) {
            return;
        }
        int index;
        for (index = strBuffer.length() - 1; index >= 0; index--) {
            if (removedChars.indexOf(strBuffer.charAt(index)) < 0) {
                break;
            }
        }
        // index becomes the exclusive end of the kept text, 0 when every char is removable.
        index++;
        if (index < strBuffer.length()) {
            strBuffer.delete(index, strBuffer.length());
        }
    }

    public static String trimRight(String str, String removedChars) {
        if (str == null || str.length() == 0 || removedChars == null || removedChars.isEmpty()) {
            // Null input, or nothing to remove, returns the same reference.
            return str;
        }
        int index;
        for (index = str.length() - 1; index >= 0; index--) {
            if (removedChars.indexOf(str.charAt(index)) < 0) {
                break;
            }
        }
        index++;
        if (index < str.length()) {
            str = str.substring(0, index);
        }
        return str;
    }

    //---------------------------------------------------------
    //
    //	removedStrArray is an array of string that we want to trims from the right of this string. it can be null for no string (enclosed char) involved.
    // removeSpaces means if we need to remove all the blank chars. e.g. "  12345  " will turn to "  12345" 
    //
    public static void trimRight(StringBuilder strBuffer, String[] removedStrs, boolean removeSpaces) {
        if (strBuffer == null || strBuffer.length() == 0) {
            return;
        }

        if ((removedStrs == null || removedStrs.length <= 0) && removeSpaces == false) {
            return;
        }

        if (removedStrs == null || removedStrs.length <= 0) {
            if (removeSpaces && Character.isSpaceChar(strBuffer.charAt(strBuffer.length() - 1))) {
                int k = skipSpacesBackward(strBuffer, strBuffer.length() - 1) + 1;
                strBuffer.delete(k, strBuffer.length());
            }
            return;
        }

        // remove the given strings and the blank chars until nothing more changes
        int modifiedCount = 1;
        // Same repeat-until-unchanged loop as trimLeft, working on the end.
        while (modifiedCount > 0 && strBuffer.length() > 0) {
            modifiedCount = 0;
            for (int index = 0; index < removedStrs.length; index++) {
                if (strBuffer.length() <= 0) {
                    break;
                }
                if (removedStrs[index] != null && removedStrs[index].length() > 0 && strBuffer.toString().endsWith(removedStrs[index])) {
                    strBuffer.delete(strBuffer.length() - removedStrs[index].length(), strBuffer.length());
                    modifiedCount++;
                    continue;
                } else if (removeSpaces && strBuffer.length() > 0 && Character.isSpaceChar(strBuffer.charAt(strBuffer.length() - 1))) {
                    int k = skipSpacesBackward(strBuffer, strBuffer.length() - 1) + 1;
                    modifiedCount++;
                    strBuffer.delete(k, strBuffer.length());
                }
            }
        }
    }

    //
    //-------------------------------------------------------------------------------------
    public static String trimEnds(String str) {
        return trimEnds(str, " \n\r\t", false); //$NON-NLS-1$
    }

    // &#160;
    public static String trimEnds(String str, String trimmedChars, boolean bRemoveHtmlSpaceToo) {
        // A null or empty set trims spaces only.
        if (trimmedChars == null || trimmedChars.isEmpty()) {
            trimmedChars = " "; //$NON-NLS-1$
        }
        int start = 0;
        for (start = 0; start < str.length() && trimmedChars.indexOf(str.charAt(start)) >= 0; start++) {
        }

        // remove the "&#160;" and the following spaces at the left side
        if (bRemoveHtmlSpaceToo && str.indexOf("&#160;") >= 0) { //$NON-NLS-1$
            // Each leading "&#160;" and the trimmed chars after it are removed in turn, so "&#160;
            // &#160;x" starts at x.
            while (str.startsWith("&#160;", start)) { //$NON-NLS-1$
                start += "&#160;".length(); //$NON-NLS-1$
                for (; start < str.length() && trimmedChars.indexOf(str.charAt(start)) >= 0; start++) {
                }
            }
        }

        if (start >= str.length()) {
            str = ""; //$NON-NLS-1$
        } else {
            int end;
            // end > start keeps the scan from crossing start.
            for (end = str.length() - 1; end > start && trimmedChars.indexOf(str.charAt(end)) >= 0; end--) {
            }
            end += 1;

            // remove the "&#160;" and the following spaces at the right side
            if (bRemoveHtmlSpaceToo && str.indexOf("&#160;", start) >= 0) { //$NON-NLS-1$
                // The length guard keeps the look-behind from starting before index 0.
                while (end >= "&#160;".length() && str.startsWith("&#160;", end - "&#160;".length())) { //$NON-NLS-1$ //$NON-NLS-2$
                    end -= "&#160;".length(); //$NON-NLS-1$
                    for (; end > start && trimmedChars.indexOf(str.charAt(end)) >= 0; end--) {
                    }
                }
            }

            // The same String is returned when nothing was trimmed.
            if (start > 0 || end < str.length()) {
                str = str.substring(start, end);
            }
        }

        return str;
    }

    // &#160;
    public static void trimEnds(StringBuilder builder, String trimmedChars, boolean bRemoveHtmlSpaceToo) {
        // Edits builder in place; trimmedChars gets no default here.
        int start = 0;
        for (start = 0; start < builder.length() && trimmedChars.indexOf(builder.charAt(start)) >= 0; start++) {
        }

        // remove the "&#160;" and the following spaces at the left side
        if (bRemoveHtmlSpaceToo && builder.indexOf("&#160;") >= 0) { //$NON-NLS-1$
            String str = builder.toString();
            while (str.startsWith("&#160;", start)) { //$NON-NLS-1$
                start += "&#160;".length(); //$NON-NLS-1$
                for (; start < builder.length() && trimmedChars.indexOf(str.charAt(start)) >= 0; start++) {
                }
            }
        }

        if (start < builder.length()) {
            int end;
            for (end = builder.length() - 1; end > start && trimmedChars.indexOf(builder.charAt(end)) >= 0; end--) {
            }
            end += 1;

            // remove the "&#160;" and the following spaces at the right side
            if (bRemoveHtmlSpaceToo && builder.indexOf("&#160;", start) >= 0) //$NON-NLS-1$
            {
                String str = builder.toString();
                while (end >= "&#160;".length() && str.startsWith("&#160;", end - "&#160;".length())) { //$NON-NLS-1$
                    end -= "&#160;".length(); //$NON-NLS-1$
                    for (; end > start && trimmedChars.indexOf(builder.charAt(end)) >= 0; end--) {
                    }
                }
            }

            // The tail is cut before the head so that start still indexes the same char.
            if (end < builder.length()) {
                builder = builder.delete(end, builder.length());
            }
            if (start > 0) {
                builder = builder.delete(0, start);
            }
        }
    }

    //----------------------------------------------------------------------------------
    //
    //----------------------------------------------------------------------------------
    public static int calculateSplitLineCount(String strIn, String[] splitterStrs, boolean ignoreStartSplitter)  // the count of the return value is determined by the number of splitter
    {
        // ptRet.y receives the index of the splitter found, used to step past it.
        Point ptRet = new Point(0, 0);
        int index = minPosOfSubStrs(strIn, 0, splitterStrs, true, ptRet);

        int count = 0;
        // With ignoreStartSplitter, a splitter at position 0 is dropped and not counted.
        if (index == 0 && ignoreStartSplitter) {
            index = splitterStrs[ptRet.y].length();
            strIn = strIn.substring(index);
            index = minPosOfSubStrs(strIn, 0, splitterStrs, true, ptRet);
        }
        int lastIndex = 0;
        // Each splitter counts one piece, plus one for text after the last; "a;b" and "a;b;" both
        // give 2.
        while (index >= 0) {
            count++;
            lastIndex = index + splitterStrs[ptRet.y].length();
            index = minPosOfSubStrs(strIn, lastIndex, splitterStrs, true, ptRet);
        }
        if (lastIndex < strIn.length()) {
            count++;
        }
        return count;
    }

    //----------------------------------------------------------------------------------
    //
    //	check if it has space at either end
    //  used in line-breaking algorithm
    //----------------------------------------------------------------------------------
    public static boolean hasSpaceAtEnd(String str) {
        // isSpaceChar is false for tab and newline, so only Unicode space separators count.
        return (str != null
                && !str.isEmpty()
                && (Character.isSpaceChar(str.charAt(0))
                || Character.isSpaceChar(str.charAt(str.length() - 1))));
    }

	/**
	 * Split a string into string array
	 * @param outArray out a preallocated string array, give null if you sure line count
	 * @param strIn input string
	 * @param splitterStrs the strings that split the lines
	 * @param ignoreStartSplitter if set to true, will trim away all start splitter strings
	 * @param ignoredStarts the strings that would be ignored if start with
	 * @param ignoredEnds the strings that would be ignored if at ends
	 * @param trimSpaces whether trim start and end spaces of each line
	 * @param preserveEmptyLines, true will preserve empty line, but ignoreStartSplitter should be set to false
	 * @return line count
	 */
	public static int splitString(String[] outArray, String strIn, String[] splitterStrs,
			boolean ignoreStartSplitter, String[] ignoredStarts, String[] ignoredEnds,
			boolean trimSpaces, boolean preserveEmptyLines) {

		int index;
		int lastIndex;
		int count;
		Point ptRet = new Point(0, 0);
		String[] retStrs;
		count = (outArray != null) ? outArray.length : 0;
		retStrs = outArray;
		lastIndex = 0;
		if (retStrs == null) {
			count = calculateSplitLineCount(strIn, splitterStrs, ignoreStartSplitter);
			retStrs = new String[count + 1];
		}

		// ptRet.y receives the index of the splitter that matched, which is used later to step
		// past it.
		index = minPosOfSubStrs(strIn, lastIndex, splitterStrs, true, ptRet);
		// With no splitter at all, the whole input becomes line 1 untouched. It is not trimmed and
		// no ignored starts or ends are applied.
		if (index < 0) {
			retStrs[0] = strIn;
			return 1;
		}

		// now will split the whole string
		int k = 0;
		// Leading splitters are always skipped here, whatever ignoreStartSplitter says.
		if (index == 0) { // line starts with a splitter
			k = startsWithOneOf(strIn, lastIndex, splitterStrs, true);
			while (k >= 0) {
				lastIndex += splitterStrs[k].length();
				k = startsWithOneOf(strIn, lastIndex, splitterStrs, true);
			}
			index = minPosOfSubStrs(strIn, lastIndex, splitterStrs, true, ptRet);
		}

		count = 0;
		// Writing stops when the array is full, so a caller-supplied array caps the line count.
		while (index >= 0 && count < retStrs.length) {
			retStrs[count] = strIn.substring(lastIndex, index);

			if (trimSpaces) {
				if (hasSpaceAtEnd(retStrs[count])) {
					retStrs[count] = retStrs[count].trim();
				}
			}
			count++;

			lastIndex = index + splitterStrs[ptRet.y].length();

			// Runs of splitters collapse unless empty lines are kept. For "a,,b" split on "," this
			// gives "a","b"; with preserveEmptyLines it gives "a","","b".
			if (!preserveEmptyLines) {
				k = startsWithOneOf(strIn, lastIndex, splitterStrs, true);
				while (k >= 0) {
					lastIndex += splitterStrs[k].length();
					k = startsWithOneOf(strIn, lastIndex, splitterStrs, true);
				}
			}
			index = minPosOfSubStrs(strIn, lastIndex, splitterStrs, true, ptRet);
		}

		// The text after the last splitter is always trimmed, even when trimSpaces is false.
		if (index < 0 && (lastIndex < strIn.length() && count < retStrs.length)) {
			retStrs[count] = strIn.substring(lastIndex).trim();
			count++;
		}

		if ((ignoredStarts != null && ignoredStarts.length > 0)
				|| ((ignoredEnds != null && ignoredEnds.length > 0))) {
			StringBuilder builder = new StringBuilder();
			for (index = 0; index < count; index++) {

				if (ignoredStarts != null && ignoredStarts.length > 0
						&& retStrs[index].length() > 0) {
					if (startsWithOneOf(retStrs[index], 0, ignoredStarts, true) >= 0) {
						builder.replace(0, builder.length(), retStrs[index]);
						trimLeft(builder, ignoredStarts, trimSpaces);
						retStrs[index] = builder.toString();
					}
				}

				if (ignoredEnds != null && ignoredEnds.length > 0 && retStrs[index].length() > 0) {
					builder.replace(0, builder.length(), retStrs[index]);
					trimRight(builder, ignoredEnds, trimSpaces);
					retStrs[index] = builder.toString();
				}
			}
		}
		return count;
	}

	/**
	 * Get the pure text from a html line
	 * @param strLine html line
	 * @return pure text
	 */
	public static String getPureTextWithNoHtmlTag(String strLine) {
		return getPureTextWithNoHtmlTag3(strLine, " \n\r\t", null, 0);
	}

	/**
	 * Get the pure text from a html line
	 * @param strLine html line
	 * @param trimmedChars trim the string first, the trimmed char of string
	 * @return html text
	 */
	public static String getPureTextWithNoHtmlTag2(String strLine, String trimmedChars) {
		return getPureTextWithNoHtmlTag3(strLine, trimmedChars, null, 0);
	}

	/**
	 * Get the pure text from a html line, we will remove the real text flag if configured
	 * @param strLine html line
	 * @param trimmedChars trim the string first, the trimmed char of string
	 * @param realTextFlag the real text flag, becasue some url's text may begin with a flag
	 * @param maxCount max search count in case the html may have some trouble for long time consuming
	 * @return html text
	 */
	public static String getPureTextWithNoHtmlTag3(String strLine, String trimmedChars,
			String realTextFlag, int maxCount) {

		if (strLine == null || strLine.isEmpty()) {
			return "";
		}

		String strRet = "";
		int tagStart = strLine.indexOf('<');
		int tagEnd;
		int k;

		int tagStart2 = strLine.indexOf('>');
		// A '>' before the first '<' is read as the tail of a tag opened on an earlier line, so
		// everything up to it is dropped.
		if (tagStart2 >= 0 && tagStart2 < tagStart) { // not the first line
			strLine = strLine.substring(tagStart2 + 1);
			tagStart = strLine.indexOf('<');
		}

		if (tagStart >= 0) {
			int foundCount = 0;
			// maxCount of zero or less means no limit.
			if (maxCount <= 0) {
				maxCount = Integer.MAX_VALUE - 1;
			}

			if (tagStart > 0) {
				strRet = strLine.substring(0, tagStart);
				if (realTextFlag != null && !realTextFlag.isEmpty() && strRet.indexOf(realTextFlag) >= 0) {
					strRet = removeSubStrAll(strRet, realTextFlag, 0);
				}
			}

			tagEnd = 0;
			while (tagStart >= 0 && (tagEnd >= 0 && foundCount < maxCount)) {
				tagEnd = strLine.indexOf('>', tagStart);
				if (tagEnd >= 0) {
					String strLocal;
					char lastEndChar;
					tagStart2 = tagEnd + 1;
					tagEnd = skipSpacesForward(strLine, tagStart2);
					// skip the end of the line, or a new html tag
					if (tagEnd < strLine.length() && strLine.charAt(tagEnd) != '<') {
						k = strLine.indexOf('<', tagEnd);
						if (k < 0) {
							k = strLine.length();
						}

						strLocal = strLine.substring(tagStart2, k);
						if (trimmedChars != null && !trimmedChars.isEmpty()) {
							strLocal = trimEnds(strLocal, trimmedChars, true);
						}

						if (realTextFlag != null && !realTextFlag.isEmpty()
								&& strLocal.indexOf(realTextFlag) >= 0) {
							strLocal = removeSubStrAll(strLocal, realTextFlag, 0);
						}

						// With trimmedChars set, a space is placed between every piece. Without
						// it, a space goes in only when neither the last output char nor the new
						// piece's first char is whitespace or punctuation. "<b>foo</b><i>bar</i>"
						// gives "foo bar", but "foo" followed by "." gives "foo.".
						lastEndChar = (strRet.length() == 0) ? ' ' : strRet.charAt(strRet.length() - 1);
						if (!strRet.isEmpty() && (trimmedChars != null && !trimmedChars.isEmpty())) {
							strRet = strRet + " ";
						} else if (!strLocal.isEmpty() && " \n\r\t~`!@#$%^&*()_-+={[}]|\\:;'\"<,>.?/"
								.indexOf(strLocal.charAt(0)) < 0
								&& " \n\r\t~`!@#$%^&*()_-+={[}]|\\:;'\"<,>.?/".indexOf(lastEndChar) < 0) {
							strRet = strRet + " ";
						}

						if (strLocal.length() > 0) {
							strRet = strRet + strLocal;
							// Only non-empty pieces count toward maxCount. Once it is reached, the
							// loop stops and the rest of the line is ignored.
							foundCount++;
						}
					}
				}

				// An unclosed '<' leaves tagEnd at -1, which ends the loop. The text after that
				// '<' is not added.
				if (tagEnd >= 0 && foundCount < maxCount) {
					tagStart = strLine.indexOf('<', tagEnd);
				}
			}
		} else {
			strRet = strLine;
		}

		if (strRet.length() > 0 && trimmedChars != null && !trimmedChars.isEmpty()) {
			strRet = trimEnds(strRet, trimmedChars, true);
		}
		if (realTextFlag != null && !realTextFlag.isEmpty() && strRet.indexOf(realTextFlag) >= 0) {
			// Each leading flag is stripped, together with any trimmed chars that follow it, until
			// the text no longer starts with the flag.
			while (strRet.startsWith(realTextFlag)) {
				strRet = strRet.substring(realTextFlag.length());

				if (trimmedChars != null && !trimmedChars.isEmpty()) {
					for (k = 0; k < strRet.length(); k++) {
						if (trimmedChars.indexOf(strRet.charAt(k)) < 0) {
							break;
						}
					}
					if (k > 0) {
						strRet = strRet.substring(k);
					}
				}
			}
		}
		return strRet;
	}

	/**
	 * Get the pure text from a html line, different from getPureTextWithNoHtmlTag, we don't trim spaces. The input
	 * buff will be modified as well
	 * @param buff html text, modified in place
	 * @param realTextFlag the real text flag, becasue some url's text may begin with a flag
	 * @return Pure html text line
	 */
	public static String getPureTextWithNoHtmlTag4_PreserveSpaces(StringBuilder buff, String realTextFlag) {
		if (buff == null || buff.length() == 0) {
			return "";
		}
		int tagStart = buff.indexOf("<");
		int tagEnd = 0;

		while (tagStart >= 0 && tagEnd >= 0) {
			tagEnd = buff.indexOf(">", tagStart);
			if (tagEnd >= 0) {
				tagEnd++;
				// The '<' through its '>' are deleted, so the next '<' is searched for from the
				// same index. An unclosed '<' and the text after it stay.
				buff.delete(tagStart, tagEnd);
				tagStart = buff.indexOf("<", tagStart);
			}
		}
		if (realTextFlag != null && buff.indexOf(realTextFlag) >= 0) {
			removeSubStrAll(buff, realTextFlag, 0);
		}
		return buff.toString();
	}

	/**
	 * Get all char positions of two given chars
	 * @param strIn string to search
	 * @param char1 first char to look for
	 * @param char2 second char to look for
	 * @param positions offset out array
	 * @param jumpOverChar2 whether jump over char2
	 * @param ptRet out x = char1 count, y = char2 count
	 * @return offset count
	 */
	public static int getCharPositions(String strIn, char char1, char char2, int[] positions, boolean jumpOverChar2, Point ptRet) {
		if (strIn == null || positions.length == 0) {
			return 0;
		}
		if (ptRet != null) {
			ptRet.x = 0;
			ptRet.y = 0;
		}
		if (ptRet == null) {
			// A null ptRet gets a local point, so the counts are then not returned to the caller.
			ptRet = new Point(0, 0);
		}
		int count = 0;
		int firstCount = 0;
		int secoundCount = 0;
		int index;
		String checkedChars = "" +char1 + char2;
		index = minPosOfChars(strIn, 0, checkedChars, ptRet);
		while (index >= 0 && count < positions.length) {
			// minPosOfChars reports which of the two chars matched in ptRet.y, with 1 meaning
			// char2. ptRet is only scratch until the counts are written at the end.
			if (ptRet.y == 1) {
				secoundCount++;
			} else {
				firstCount++;
			}
			positions[count] = index;
			if (jumpOverChar2 && ptRet.y == 1) { // next index jump over the 2nd char
				// With jumpOverChar2, a char2 position is recorded one past the char itself.
				positions[count]++;
			}
			count++;
			index = minPosOfChars(strIn, index + 1, checkedChars, ptRet);
		}
		if (ptRet != null) {
			ptRet.x = firstCount;
			ptRet.y = secoundCount;
		}
		return count;
	}

	/**
	 * Check if chIndex is within a char pair, e.g chStart = '"', chEnd = '"'
	 * @param strIn string to check
	 * @param chIndex char index of strIn
	 * @param chStart opening char of the pair
	 * @param chEnd closing char of the pair
	 * @param ptRet for receiving left and right char index if chIndex in a pair
	 * @return true if chIndex within a char pair
	 */
	public static boolean isCharInCharPair(String strIn, int chIndex, char chStart, char chEnd, Point ptRet) {
		if (ptRet != null) {
			ptRet.x = -1;
			ptRet.y = -1;
		}
		// The first and last chars can never be inside a pair.
		if (chIndex <= 0 || (chIndex + 1) >= strIn.length()) {
			return false;
		}
		// The opening char may sit at chIndex itself. When chStart equals chEnd, e.g. '"' in
		// a"bc"d with chIndex 2, the result is start2 1 and end2 4, so the method returns true.
		int start2 = strIn.lastIndexOf((int)chStart, chIndex);
		if (start2 < 0) { // chStart not in front of it
			return false;
		}
		int end2 = strIn.indexOf((int)chEnd, chIndex);
		if (end2 < 0) { // chEnd not found behand it
			return false;
		}
		int end1 = strIn.lastIndexOf((int)chEnd, chIndex);
		if (end1 >= 0 && end1 > start2) { // chIndex may not in a chStart chEnd pair
			return false;
		}

		int start1 = strIn.indexOf((int)chStart, chIndex);
		if (start1 >= 0 && start1 < end2) { // chIndex may not in a chStart chEnd pair
			return false;
		}
		if (ptRet != null) {
			ptRet.x = start2;
			ptRet.y = end2;
		}
		return true;
	}

	/**
	 * If chIndex in a one pair of chars
	 * @param strIn string to check
	 * @param chIndex char index of strIn
	 * @param charStarts multiple char for chStart, e.g '"\'' etc
	 * @param charEnds the matching closing chars, one per char of charStarts
	 * @param ptRet for receiving left and right char index of the found pair
	 * @return true if chIndex is within one of the char pairs
	 */
	public static boolean isCharInCharPairs(String strIn, int chIndex, String charStarts, String charEnds, Point ptRet) {
		if (ptRet != null) {
			ptRet.x = -1;
			ptRet.y = -1;
		}
		if (chIndex <= 0 || (chIndex + 1) >= strIn.length() || charStarts == null || charEnds == null) {
			return false;
		}
		int maxLen = Math.min(charStarts.length(), charEnds.length());
		// Pairs are tried in the order of charStarts and the first hit wins. Extra chars in the
		// longer of the two strings are ignored.
		for (int k = 0; k < maxLen; k++) {
			if (isCharInCharPair(strIn, chIndex, charStarts.charAt(k), charEnds.charAt(k), ptRet)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Remove html tag pair e.g <a class="baidu_w">  </a>
	 * @param lineBuffer input line and out line
	 * @param startIndex begin to remove index
	 * @param tagPartialStart part of the first tag (if last = '>', will consider than there is no attribute)
	 * @param endTag usually the end tag
	 * @param pairedOnly if true, will remove the end tag that balances the start tag, skipping nested pairs
	 *          , if false, the first end tag after the start tag will be removed
	 */
	public static void removeHtmlTagPairs(StringBuilder lineBuffer, int startIndex, String tagPartialStart,
			String endTag, boolean pairedOnly) {

		if (!tagPartialStart.startsWith("<")) {
			tagPartialStart = "<" + tagPartialStart;
		}

		// The '>' check runs before the form-feed trim, so it sees the pattern as passed in.
		boolean tagHasEnding = tagPartialStart.endsWith(">");

		if (tagPartialStart.indexOf('\f') >= 0) {
			tagPartialStart = tagPartialStart.trim();
		}

		int endLen = endTag.length();

		int index = lineBuffer.indexOf(tagPartialStart, startIndex);
		int startLen = tagPartialStart.length();
		while (index >= 0) {
			// When the pattern already ends with '>', its last character closes the start tag.
			// Otherwise the next '>' after the match closes it, so any attributes are deleted with
			// the tag.
			int startTagEnd = (tagHasEnding) ? (index + startLen - 1) : lineBuffer.indexOf(">", index + 1);
			if (startTagEnd >= 0) {
				startTagEnd++;
				// remove the first tag
				lineBuffer = lineBuffer.delete(index, startTagEnd);
			} else {
				break; // the start tag is never closed
			}

			int endIndex = lineBuffer.indexOf(endTag, index);
			if (endIndex >= 0) {

				// Example: after the outer start tag is deleted, the buffer holds
				// "<div>x</div></div>". The first candidate end tag has one start and no end tags
				// before it, so the balance is 1 and the next end tag is tried. There the count is
				// one start and one end, so the balance is 0 and only that second end tag is
				// deleted. If no balancing end tag exists, endIndex becomes -1 and the end tags
				// are left in place.
				if (pairedOnly) { // we may have tag pair like: <div id="jiathis_style_h24"> <a ...> <span
									// id=
					// jiathis_style_32x32_mshare></span></a></div>, two pair tags

					int offset = index;
					boolean bBalanced = false;
					while (endIndex >= 0 && !bBalanced && offset >= 0) {
						int localBalanced = 0;
						int localStart = lineBuffer.indexOf(tagPartialStart, offset);
						int localEnd;
						while (localStart >= 0 && localStart < endIndex) {
							localBalanced++;
							localStart = lineBuffer.indexOf(tagPartialStart, localStart + startLen);
						}
						localEnd = lineBuffer.indexOf(endTag, offset);
						while (localEnd >= 0 && localEnd < endIndex) {
							localBalanced--;
							localEnd = lineBuffer.indexOf(endTag, localEnd + endLen);
						}

						if (localBalanced == 0) {
							// balanced, means that for the <coin> , we have zero <coin> in the pair
							lineBuffer.delete(endIndex, endIndex + endLen);
							bBalanced = true;
						} else { // within the pair, we may have tag paired <coin> </coin> skip them
							endIndex = lineBuffer.indexOf(endTag, endIndex + endLen);
							// Counting always restarts from the deleted start tag's position, so
							// every candidate end tag is checked against all nested tags opened
							// since then.
							offset = index;
						}
					}
				} else {
					lineBuffer.delete(endIndex, endIndex + endLen);
				}
			}
			// The deleted start tag shifted the text left, so searching again from the same index
			// finds a nested start tag that followed it.
			index = lineBuffer.indexOf(tagPartialStart, index);
		}
	}

	/**
	 * Remove html tag pair e.g <a class="baidu_w">  </a>
	 * @param strIn
	 * @param startIndex begin to remove
	 * @param tagPartialStart part of the first tag (if last = '>', will consider than there is no attribute)
	 * @param endTag usually the end tag
	 * @return the modified string
	 */
	public static String removeHtmlTagPairs(String strIn, int startIndex, String tagPartialStart,
			String endTag) {

		String realTag;
		int startTagEnd;
		int endIndex;
		int nextIndex;
		int k;

		if (!tagPartialStart.startsWith("<")) {
			tagPartialStart = "<" + tagPartialStart;
		}

		int endLen = endTag.length();

		int index = strIn.indexOf(tagPartialStart, startIndex);
		realTag = "";
		k = minPosOfChars(tagPartialStart, 0, " >", null);
		if (k > 0) {
			realTag = tagPartialStart.substring(0, k);
		} else {
			realTag = tagPartialStart;
		}

		while (index >= 0) {
			startTagEnd = strIn.indexOf(">", index + 1);
			if (startTagEnd >= 0) {
				// remove the first tag
				strIn = removeSubString(strIn, index, startTagEnd + 1);
			} else {
				break; // the start tag is never closed
			}

			endIndex = strIn.indexOf(endTag, index);
			if (endIndex >= 0) {
				nextIndex = strIn.indexOf(tagPartialStart, index);
				// The range runs from the deleted start tag through the end tag, so the enclosed
				// text goes too. This is skipped when another start tag comes before the end tag,
				// and that end tag stays.
				if (nextIndex < 0 || (endIndex < nextIndex)) {
					strIn = removeSubString(strIn, index, endIndex + endLen);
				}
			}
			index = strIn.indexOf(tagPartialStart, index);
		}
		return strIn;
	}

	/**
	 * Remove html tags with given name, e.g remove tag "font"
	 * @param lineBuffer input line and out line
	 * @param startIndex begin to remove index
	 * @param tag should be the tag name without the < > sign
	 * @param pairedOnly if set to true, will only remove paired tags
	 */
	public static void removeHtmlTag(StringBuilder lineBuffer, int startIndex, String tag, boolean pairedOnly) {
		if (tag.indexOf('<') >= 0 || tag.indexOf('>') >= 0) {
			tag = trimEnds(tag, " \r\n<>", false);
		}

		// "<b" also matches "<br" and "<body", so those are affected too.
		String startTag = "<" + tag; // this may cause some miss hit, but for right now, we accept it
		String endTag = "</" + tag + ">";

		removeHtmlTagPairs(lineBuffer, startIndex, startTag, endTag, pairedOnly);

		// for missing closing tag or no paired cases, remove what is left of the tags
		if (lineBuffer.indexOf(startTag) >= 0) {
			removeSubStrAll(lineBuffer, startTag, 0);
		}

		if (lineBuffer.indexOf(endTag) >= 0) {
			removeSubStrAll(lineBuffer, endTag, 0);
		}
	}

	/**
	 * Remove html tags with given name, e.g remove tag "font"
	 * @param htmlStr html text
	 * @param startIndex begin to remove index
	 * @param tag should be the tag name without the < > sign
	 * @param pairedOnly if set to true, will only remove paired tags
	 * @return the modified string
	 */
	public static String removeHtmlTag(String htmlStr, int startIndex, String tag, boolean pairedOnly) {
		if (tag.indexOf('<') >= 0 || tag.indexOf('>') >= 0) {
			tag = trimEnds(tag, " \r\n<>", false);
		}

		String startTag = "<" + tag; // this may cause some miss hit, but for right now, we accept it
		String endTag = "</" + tag + ">";

		StringBuilder lineBuffer = new StringBuilder(htmlStr);
		removeHtmlTagPairs(lineBuffer, startIndex, startTag, endTag, pairedOnly);

		// for missing closing tag or no paired cases, remove what is left of the tags
		if (lineBuffer.indexOf(startTag) >= 0) {
			removeSubStrAll(lineBuffer, startTag, 0);
		}

		if (lineBuffer.indexOf(endTag) >= 0) {
			removeSubStrAll(lineBuffer, endTag, 0);
		}
		return lineBuffer.toString();
	}

	/**
	 * Remove extra spaces more than "minimumSpacesToRemove"
	 * @param strBuffer text to change in place
	 * @param minSpacesToRemove, e.g more than "  " (2 spaces) will be removed
	 * @param charsNoSpaceAfter char not to have a space after it
	 * @param charsNoSpaceBefore char not to have a space before it
	 */
	public static void removeExtraSpaces(StringBuilder strBuffer, String minSpacesToRemove,
			String charsNoSpaceAfter, String charsNoSpaceBefore) {
		int index;
		int endIndex;
		int leftIndex;
		if (strBuffer == null || strBuffer.length() == 0 || minSpacesToRemove == null
				|| minSpacesToRemove.length() == 0) {
			return;
		}
		int maxSpaceCount = minSpacesToRemove.length() - 1;
		index = strBuffer.indexOf(minSpacesToRemove);

		if (strBuffer.indexOf("&#160;") >= 0) {
			replaceSubStrAll(strBuffer, "&#160;", " ");
		}
		while (index >= 0) {
			// The first length-1 chars of the run are kept and the rest of the run is deleted.
			// With "  " and four spaces at 10, chars 11 to 13 are deleted and one space is left.
			index += maxSpaceCount;

			endIndex = index;
			while (endIndex < strBuffer.length()) {
				// Character.isSpaceChar also matches Unicode space separators such as the no-break
				// space. Chars of the pattern itself also count, so a pattern containing tabs
				// removes tab runs.
				if (Character.isSpaceChar(strBuffer.charAt(endIndex))
						|| minSpacesToRemove.indexOf(strBuffer.charAt(endIndex)) >= 0) {
					endIndex++;
				} else {
					break;
				}
			}
			if (endIndex > index) {
				strBuffer = strBuffer.delete(index, endIndex);
			}
			index = strBuffer.indexOf(minSpacesToRemove, index);
		}

		if (charsNoSpaceAfter != null && !charsNoSpaceAfter.isEmpty()) { // no space after char like (
			index = minPosOfChars(strBuffer.toString(), 0, charsNoSpaceAfter, null);
			while (index >= 0) {
				// Spaces are removed right after each such char, e.g. "( a" becomes "(a".
				index++;
				endIndex = skipSpacesForward(strBuffer, index);
				if (endIndex > index) {
					strBuffer = strBuffer.delete(index, endIndex);
				}
				index = minPosOfChars(strBuffer.toString(), index, charsNoSpaceAfter, null);
			}
		}

		if (charsNoSpaceBefore != null && !charsNoSpaceBefore.isEmpty()) { // no space before char like )
			index = minPosOfChars(strBuffer.toString(), 0, charsNoSpaceBefore, null);
			while (index >= 0) {
				leftIndex = skipSpacesBackward(strBuffer, index) + 1;
				if (leftIndex < index) {
					strBuffer = strBuffer.delete(leftIndex, index);
				}
				index = minPosOfChars(strBuffer.toString(), leftIndex + 1, charsNoSpaceBefore, null);
			}
		}
	}

	/**
	 * Remove extra spaces more than "minimumSpacesToRemove"
	 * @param strIn input text
	 * @param minSpacesToRemove, e.g more than "  " (2 spaces) will be removed
	 * @param charsNoSpaceAfter char not to have a space after it
	 * @param charsNoSpaceBefore char not to have a space before it
	 * @return Modified string
	 */
	public static String removeExtraSpaces(String strIn, String minSpacesToRemove,
			String charsNoSpaceAfter, String charsNoSpaceBefore) {
		int index;
		int endIndex;
		int leftIndex;
		if (strIn == null || strIn.isEmpty() || minSpacesToRemove == null
				|| minSpacesToRemove.isEmpty()) {
			return strIn;
		}
		if (strIn.indexOf("&#160;") >= 0) {
			strIn = replaceSubStrAll(strIn, "&#160;", " ");
		}

		// Spaces, line breaks and ';' are trimmed from both ends before collapsing.
		strIn = trimEnds(strIn, " \r\n;", false);

		int maxSpaceCount = minSpacesToRemove.length() - 1;
		index = strIn.indexOf(minSpacesToRemove);
		while (index >= 0) {
			index += maxSpaceCount;

			endIndex = skipSpacesForward(strIn, index);
			if (endIndex > index) {
				strIn = removeSubString(strIn, index, endIndex);
			}
			index = strIn.indexOf(minSpacesToRemove, index);
		}

		if (charsNoSpaceAfter != null && !charsNoSpaceAfter.isEmpty()) { // no space after char like (
			index = minPosOfChars(strIn, 0, charsNoSpaceAfter, null);
			while (index >= 0) {
				index++;
				endIndex = skipSpacesForward(strIn, index);
				if (endIndex > index) {
					strIn = removeSubString(strIn, index, endIndex);
				}
				index = minPosOfChars(strIn, index, charsNoSpaceAfter, null);
			}
		}

		if (charsNoSpaceBefore != null && !charsNoSpaceBefore.isEmpty()) { // no space before char like )
			index = minPosOfChars(strIn, 0, charsNoSpaceBefore, null);
			while (index >= 0) {
				leftIndex = skipSpacesBackward(strIn, index);
				if (leftIndex < index) {
					strIn = removeSubString(strIn, leftIndex, index);
				}
				index = minPosOfChars(strIn, leftIndex + 1, charsNoSpaceBefore, null);
			}
		}
		return strIn;
	}

	/**
	 * Get the first position of html tag e.g 'color' and '<color ' or '<color>'
	 * @param strIn string to search
	 * @param startIndex index to start searching from
	 * @param htmlTag
	 * @return index of '<'
	 */
	public static int firstPosOfHtmlTag(String strIn, int startIndex, String htmlTag) {
		String tag1, tag2; // "<html "  and "<html>"
		tag1 = "<" + htmlTag + " ";
		tag2 = "<" + htmlTag + ">";
		// Only "<tag " and "<tag>" match, so "<b" does not hit "<br>". A tag name followed by a
		// tab or line break is not found.
		return minPosOfSubStrs2(strIn, startIndex, tag1, tag2, null);
	}
	
	/**
	 * Get the last position of html tag e.g 'color' and '<color ' or '<color>' from backward
	 * @param strIn string to search
	 * @param startFrom index to start searching backward from
	 * @param htmlTag
	 * @return index of '<'
	 */
	public static int lastPosOfHtmlTagBack(String strIn, int startFrom, String htmlTag) {
		String tag1, tag2; // "<html "  and "<html>"
		tag1 = "<" + htmlTag + " ";
		tag2 = "<" + htmlTag + ">";
		return maxPosOfSubStrsBack(strIn, startFrom, tag1, tag2, null);
	}

	private static void replaceFirstAttrbuteValue(StringBuilder builder, int startIndex, int maxIndex, String attrValue) {
		int valueStart = builder.indexOf("=", startIndex);
		if (valueStart >= 0 && valueStart < maxIndex) {
			valueStart++;
		}
		valueStart = skipSpacesForward(builder, valueStart, maxIndex);
		int endIndex = -1;
		// For a quoted value the quotes stay and only the text between them is replaced. An
		// unquoted value ends at the next space. The end is never past maxIndex, e.g. width="10"
		// with "20" becomes width="20".
		if (valueStart <= maxIndex && builder.charAt(valueStart) == '\"') {
			valueStart++;
			endIndex = builder.indexOf("\"", valueStart);
		} else {
			endIndex = builder.indexOf(" ", valueStart);
		}

		if (endIndex < 0 || endIndex > maxIndex) {
			endIndex = maxIndex;
		}

		builder.replace(valueStart, endIndex, attrValue);
	}

	public static boolean setHtmlAttribute(StringBuilder builder, int startIndex, String htmlTag, String attrName, String extraSubStr, int newValue) {
		// The number is passed on as its decimal text, e.g. 42 becomes "42".
		return setHtmlAttribute(builder, startIndex, htmlTag, attrName, extraSubStr, "" + newValue);
	}

    /**
     * Sets attrValue on the first attrName found inside an htmlTag tag from startIndex on, editing
     * builder in place, and returns false when no tag holds it. With extraSubStr, only tags found
     * by searching back from an occurrence of extraSubStr are tried.
     */
    public static boolean setHtmlAttribute(StringBuilder builder, int startIndex, String htmlTag, String attrName, String extraSubStr, String attrValue)
    {
        String startTag1 = "<" + htmlTag + " ";
        String startTag2 = "<" + htmlTag + ">";
        String endTag1 = "</" + htmlTag + ">";
        String endTag2 = "/>";

        if (extraSubStr != null && !extraSubStr.isEmpty())
        {  // 如果有extraSubStr字串, 必須和startTag在同一個Tag裏
            for (int strIndex = builder.indexOf(extraSubStr, startIndex); strIndex >= 0; strIndex = builder.indexOf(extraSubStr, strIndex + extraSubStr.length())) 
            {
                int tagStart = maxPosOfSubStrsBack(builder.toString(), strIndex, startTag1, startTag2, null);
                if (tagStart >= 0)
                {  // 找到包括extraSubStr的起始tag
                    // Both opener forms are "<" + tag plus one character, so advancing by
                    // startTag1.length() is correct whichever form matched.
                    tagStart += startTag1.length();
                    // 再往後找Tag的結尾(可能為</tag>或"/>")
                    int tagEnd = minPosOfSubStrs2(builder, tagStart, endTag1, endTag2, null);
                    // With no "</tag>" or "/>" ahead, the next '>' bounds the tag.
                    if (tagEnd < 0)
                        tagEnd = builder.indexOf(">", tagStart);
                    if (tagEnd > tagStart)
                    {
                        int attrStart = builder.indexOf(attrName, tagStart);
                        // A match past tagEnd belongs to a later tag and is ignored.
                        if ((attrStart >= 0) && (attrStart < tagEnd))
                        {
                            replaceFirstAttrbuteValue(builder, attrStart, tagEnd, attrValue);
                            return true;
                        }
                    }
                    // 找到包括extraSubStr的起始tag, 但卻找不到attrName, 繼續找其它起始Tag
                }
            }
        }
        else
        {
            // The next search starts from tagStart after the body has moved it past the opener, so
            // each pass finds a later tag and the loop ends.
            for (int tagStart = minPosOfSubStrs2(builder, startIndex, startTag1, startTag2, null); tagStart >= 0; tagStart = minPosOfSubStrs2(builder, tagStart, startTag1, startTag2, null)) 
            {  // 找到起始tag
                tagStart += startTag1.length();
                // 再往後找Tag的結尾(可能為</tag>或"/>")
                int tagEnd = minPosOfSubStrs2(builder, tagStart, endTag1, endTag2, null);
                if (tagEnd < 0)
                    tagEnd = builder.indexOf(">", tagStart);
                if (tagEnd > tagStart)
                {
                    int attrStart = builder.indexOf(attrName, tagStart);
                    if ((attrStart >= 0) && (attrStart < tagEnd))
                    {
                        replaceFirstAttrbuteValue(builder, attrStart, tagEnd, attrValue);
                        return true;
                    }
                }
                // 此tag中找不到attrName, 繼續找下一個起始Tag
            }
        }
        return false;
    }

    public static String getContentOfHtmlTag(String htmlStr, int startIndex, String tag)
    {
        // Lets "<td>" and "td" be passed alike.
        if (tag.indexOf('<') >= 0 || tag.indexOf('>') >= 0)
            tag = trimEnds(tag, " \r\n<>", false);
        String startTag = "<" + tag;
        int index = htmlStr.indexOf(startTag, startIndex);
        if (index < 0)
            return "";
        int tagStartEnd = minPosOfSubStrs2(htmlStr, index, ">", "/>", null);
        // Self-closing or unterminated opening tags have no content.
        if (tagStartEnd < 0 || htmlStr.charAt(tagStartEnd) == '/')
            return "";
        if (htmlStr.charAt(tagStartEnd) == '>')
            tagStartEnd++;
        else
            tagStartEnd += 2;
        String endTag = "</" + tag + ">";
        int endIndex = htmlStr.indexOf(endTag, tagStartEnd);
        if (endIndex < 0)
        {
            // Without a closing tag the content ends at the next '<' or at the end of the text;
            // "<b>bold" gives "bold".
            endIndex = htmlStr.indexOf('<', tagStartEnd);
            if (endIndex < 0)
                endIndex = htmlStr.length();
        }
        return htmlStr.substring(tagStartEnd, endIndex).trim();
    }

    public static String getPureTextOfHtmlTag(String htmlStr, int startIndex, String tag)
    {
        String strContent = getContentOfHtmlTag(htmlStr, startIndex, tag);
        return getPureTextWithNoHtmlTag2(strContent, " \r\n");
    }

    /**
     * Returns the value of attribute, quoted or not, from the first matching tag after startIndex;
     * any tag matches when tag is empty. Returns "" when none is found. Example: attribute "href"
     * in <a href="x.html"> gives "x.html".
     */
    public static String getValueOfHtmlAttribute(String htmlStr, int startIndex, String tag, String attribute)
    {
        if (attribute == null || attribute.isEmpty())
            return "";
        int attrStartIndex = htmlStr.indexOf(attribute, startIndex);
        if (attrStartIndex < 0)
            return "";

        String startTag = "";
        if (tag != null && !tag.isEmpty())
        {
            if (!tag.startsWith("<"))
                startTag = "<" + tag;
            else
                startTag = tag;
            if (startTag.endsWith(">"))
                startTag = startTag.substring(0, startTag.length() - 1);
            startTag += " ";
            // The opener is "<tag " and must be followed by a space; with no later occurrence
            // nothing can match.
            if (htmlStr.indexOf(startTag, startIndex) < 0)
                return "";
        }
        boolean foundTagNAttri = false;
        int forward = 0;
        while (!foundTagNAttri && attrStartIndex >= 0)
        {
            forward = skipSpacesForward(htmlStr, attrStartIndex + attribute.length());
            // Occurrences of the name not followed by '=' after spaces are skipped, such as the
            // name appearing in plain text.
            while ((attrStartIndex >= 0) && (forward < htmlStr.length()) && (htmlStr.charAt(forward) != '='))
            {
                attrStartIndex = htmlStr.indexOf(attribute, attrStartIndex + attribute.length());
                if (attrStartIndex >= 0)
                    forward = skipSpacesForward(htmlStr, attrStartIndex + attribute.length());
            }
            if (attrStartIndex >= 0 && forward < htmlStr.length() && htmlStr.charAt(forward) == '=')
            {
                if (!startTag.isEmpty())
                {
                    // The nearest '<' before the attribute must open the requested tag and lie at
                    // or after startIndex.
                    int backIndex = htmlStr.lastIndexOf('<', attrStartIndex);
                    if (backIndex >= startIndex && htmlStr.startsWith(startTag, backIndex))
                        foundTagNAttri = true;
                }
                else
                    foundTagNAttri = true;
                if (!foundTagNAttri)
                    attrStartIndex = htmlStr.indexOf(attribute, attrStartIndex + attribute.length());
                else
                    attrStartIndex = forward + 1;
            }
        }
        
        if (attrStartIndex >= 0 && foundTagNAttri)
        {
            char quoteChar = ' ';
            // Skips spaces and quotes after '='. A double quote anywhere in that run takes
            // precedence over a single quote.
            while (attrStartIndex < htmlStr.length() && (" '\"".indexOf(htmlStr.charAt(attrStartIndex)) >= 0))
            {
                if (htmlStr.charAt(attrStartIndex) == '"')
                    quoteChar = '"';
                else if (htmlStr.charAt(attrStartIndex) == '\'' && quoteChar == ' ')
                    quoteChar = '\'';
                attrStartIndex++;
            }
            if (attrStartIndex < htmlStr.length() && htmlStr.charAt(attrStartIndex) != '>')
            {
                // A quoted value ends at its quote, and an unquoted one, with quoteChar still a
                // space, ends at the next space. '<' and '>' always end it.
                String stoppers = "<>" + quoteChar;
                int attrStart = attrStartIndex;
                while ((attrStartIndex < htmlStr.length()) && (stoppers.indexOf(htmlStr.charAt(attrStartIndex)) < 0))
                    attrStartIndex++;
                return htmlStr.substring(attrStart, attrStartIndex).trim();
            }
            else
                return "";
        }
        else
            return "";
    }
    
    public static String getTableStringByClass(String wholeHtmlStr, int startPos, String classID)
    {
        // "foo" becomes class="foo"; input already starting with "class=" only gets the closing
        // quote added.
        if (!classID.startsWith("class="))
            classID = "class=\"" + classID;
        if (!classID.endsWith("\""))
            classID = classID + "\"";
        int index = wholeHtmlStr.indexOf(classID, startPos);
        if (index >= 0)
        {
            int startIndex = lastPosOfHtmlTagBack(wholeHtmlStr, index, "table");
            if (startIndex >= 0)
            {
                // The result runs from the opening "<table" up to, but not including, "</table>".
                int endIndex = wholeHtmlStr.indexOf("</table>", index);
                if (endIndex < 0)
                    endIndex = wholeHtmlStr.length();
                return wholeHtmlStr.substring(startIndex, endIndex).trim();
            }
        }
        return "";
    }
    
    public static String getTableStringByClasses(String wholeHtmlStr, int startPos, String[] classIDs)
    {
        // Null or empty classIDs return null, while no match returns "".
        if (classIDs == null || (classIDs.length == 0))
            return null;
        // A single class goes through getTableStringByClass, which wraps it as class="...". With
        // several, each entry is searched exactly as given.
        if (classIDs.length == 1)
            return getTableStringByClass(wholeHtmlStr, startPos, classIDs[0]);
        int index = minPosOfSubStrs(wholeHtmlStr, startPos, classIDs, true, null);
        if (index >= 0)
        {
            int startIndex = lastPosOfHtmlTagBack(wholeHtmlStr, index, "table");
            if (startIndex >= 0)
            {
                int endIndex = wholeHtmlStr.indexOf("</table>", index);
                if (endIndex < 0)
                    endIndex = wholeHtmlStr.indexOf("</", index);
                else
                    endIndex += "</table>".length();
                if (endIndex < 0)
                    endIndex = wholeHtmlStr.length();
                return wholeHtmlStr.substring(startIndex, endIndex).trim();
            }
        }
        return "";
    }
    
    public static String getTableStringById(String wholeHtmlStr, int startPos, String tableId)
    {
        // Matches only the double-quoted form id="...".
        String modifiedTableId = "id=\"" + tableId + "\"";
        int index = wholeHtmlStr.indexOf(modifiedTableId, startPos);
        if (index >= 0)
        {
            int startIndex = lastPosOfHtmlTagBack(wholeHtmlStr, index, "table");
            if (startIndex >= 0)
            {
                int endIndex = wholeHtmlStr.indexOf("</table>", index);
                if (endIndex < 0)
                    endIndex = wholeHtmlStr.indexOf("</", index);
                else
                    endIndex += "</table>".length();
                if (endIndex < 0)
                    endIndex = wholeHtmlStr.length();
                return wholeHtmlStr.substring(startIndex, endIndex).trim();
            }
        }
        return "";
    }
    
    /**
     * Returns the trimmed text between strStart and strEnd found after startIndex, or null when
     * strStart is absent. When strEnd is missing, the text stops at the next strStart or at the
     * end of the string. ptRet starts at (-1,-1); x is where strStart begins and y is just past
     * strEnd. Example: "a[b]c" with "[" and "]" returns "b" and sets ptRet to (1,4).
     */
    public static String getStringBetweenPair(String wholeStr, int startIndex, String strStart, String strEnd, boolean bIncludePair, Point ptRet)
    {
        if (ptRet != null)
        {
            ptRet.x = -1;
            ptRet.y = -1;
        }
        int index = wholeStr.indexOf(strStart, startIndex);
        if (index < 0)
            return null;
        if (ptRet != null)
            ptRet.x = index;
        if (!bIncludePair)
        {  // 如果定字串不包括於Pair內
            index += strStart.length();
        }
        
        int endIndex = wholeStr.indexOf(strEnd, index);
        int addedLen = 0;
        
        if (endIndex < 0)
            endIndex = wholeStr.indexOf(strStart, index);  // 找尋下一個Pair
        else if (ptRet != null) 
            addedLen = strEnd.length();
        
        if ((endIndex >= 0) && (!bIncludePair))
        {  
            if (ptRet != null)
                ptRet.y = endIndex + addedLen;
        }
        else
        {  // 找不到下個pair的起點或end的內容已明定要包括, 只好直接結束來
            if (endIndex < 0)
                endIndex = wholeStr.length();
            else if (bIncludePair)
                endIndex += addedLen;
            if (ptRet != null)
            {
                ptRet.y = endIndex;
            }
        }
        // Because of trimming, the returned length can differ from ptRet.y - ptRet.x.
        return wholeStr.substring(index, endIndex).trim();
    }
    
    public static InputStream getFileResourceAsStream(String filePath, Class classLoaderFrom)
    {
        if (classLoaderFrom == null)
            classLoaderFrom = StringUtils.class;
        // Class.getResourceAsStream resolves a name without a leading '/' against the class's
        // package, so the system class loader and a separator-prefixed name are tried next.
        // Returns null when nothing is found.
        InputStream inStream = classLoaderFrom.getResourceAsStream(filePath);
        if (inStream == null)
            inStream = ClassLoader.getSystemResourceAsStream(filePath);
        if ((inStream == null) && (!filePath.startsWith(File.separator)))
        {
            String modifiedName = File.separator + filePath;
            inStream = classLoaderFrom.getResourceAsStream(modifiedName);
            if (inStream == null)
                inStream = ClassLoader.getSystemResourceAsStream(modifiedName);
        }
        return inStream;
    }
    
    public static void removeSpacesBeforeNAfter(StringBuilder buffer, String subStr, boolean removeBefore, boolean removeAfter)
    {
        if (subStr == null || (buffer.indexOf(subStr) < 0))
            return;
        int index = buffer.indexOf(subStr);
        int subLen = subStr.length();
        while (index >= 0)
        {
            // Spaces after subStr are removed before those in front, so index still points at
            // subStr when the front run is deleted. Character.isSpaceChar matches Unicode space
            // separators but not '\t' or '\n'.
            if (removeAfter && ((index + subLen) < buffer.length()) && (Character.isSpaceChar(buffer.charAt(index+subLen))))
            {
                // The character at index+subLen is already known to be a space, so skipping starts
                // one past it.
                int forward = skipSpacesForward(buffer, index + subLen + 1);
                buffer.delete(index + subLen, forward);
            }
            if (removeBefore && ((index == 0) || Character.isSpaceChar(buffer.charAt(index-1))))
            {
                int backIndex = skipSpacesBackward(buffer, index - 1) + 1;
                if (backIndex >= 0 && backIndex < index)
                {
                    buffer.delete(backIndex, index);
                    // Deleting the front run shifts subStr left to backIndex.
                    index = backIndex;
                }
            }
            // 找下一個substr
            index = buffer.indexOf(subStr, index + subLen);
        }
    }
    
    public static String getContentOfTextFile(String textFilePath, String lineSeparator)
    {
        return getContentOfTextFile(textFilePath, StringUtils.class, true, false, null, lineSeparator);
    }
    
    public static String getContentOfTextFile(String textFilePath, Class classLoaderFrom, boolean bKeepLine, boolean removeExtraSpaces)
    {
        return getContentOfTextFile(textFilePath, classLoaderFrom, bKeepLine, removeExtraSpaces, null);
    }
    
    public static String getContentOfTextFile(String textFilePath, Class classLoaderFrom, boolean bKeepLine, boolean removeExtraSpaces, String[] excludedTags)
    {
        return getContentOfTextFile(textFilePath, classLoaderFrom, bKeepLine, removeExtraSpaces, excludedTags, "\n");
    }
    
    public static String getContentOfTextFile(String textFilePath, Class classLoaderFrom, boolean bKeepLine, boolean removeExtraSpaces, String[] excludedTags, String lineSeparator)
    {
        try
        {
            // A null or empty separator falls back to "\n".
            if (lineSeparator == null || lineSeparator.isEmpty())
                lineSeparator = "\n";
            if (classLoaderFrom == null)
                classLoaderFrom = StringUtils.class;
            // Lookup order is: relative to classLoaderFrom, then the system class loader, then
            // both again with a leading File.separator, and finally the plain file system path.
            InputStream inStream = classLoaderFrom.getResourceAsStream(textFilePath);
            if (inStream == null)
                inStream = ClassLoader.getSystemResourceAsStream(textFilePath);
            if ((inStream == null) && (!textFilePath.startsWith(File.separator)))
            {
                String modifiedName = File.separator + textFilePath;
                inStream = classLoaderFrom.getResourceAsStream(modifiedName);
                if (inStream == null)
                    inStream = ClassLoader.getSystemResourceAsStream(modifiedName);
            }
            
            InputStreamReader inputReader = null;
            if (inStream != null)
                inputReader = new InputStreamReader(inStream);
            else
                inputReader = new FileReader(textFilePath);
            if (inputReader == null)
                return null;
            BufferedReader bi_reader = new BufferedReader(inputReader);
            
            String line = bi_reader.readLine();       // 讀入一行字串
            StringBuilder builder = new StringBuilder(2048);        // buffer of all strings
            int commentIndex, endIndex;
            String remain;
            boolean bInComment = false;
            String bracketEnd = "}" + lineSeparator;
            while (line != null) 
            {  // 若讀到EOF會自動傳回null
                if (!bInComment)
                {  // 不在註解中
                    commentIndex = line.indexOf("//");  // java註解
                    if (commentIndex < 0)
                    {  // 沒有 java註解
                        commentIndex = line.indexOf("/*");  // 區塊註解
                        if (commentIndex >= 0)
                        {  // 有區塊註解
                            endIndex = line.indexOf("*/", commentIndex + 2);
                            if (endIndex < 0)
                            {  // 有區塊註解, 但卻沒有註解結尾, 則為多行註解開始
                                bInComment = true;
                                line = line.substring(0, commentIndex);
                            }
                            else
                            {  // 有註解結尾, 去除註解
                                remain = line.substring(endIndex + 2);
                                if (!remain.isEmpty())
                                    line = line.substring(0, commentIndex) + " " + remain;
                                else
                                    line = line.substring(0, commentIndex);
                            }
                        }  // else 當作一般字串
                    }  // end if (commentIndex < 0) // 沒有 java註解
                    else if (commentIndex > 0)
                        line = line.substring(0, commentIndex);
                    else  // 一整行就是註解
                        line = "";
                }
                else
                {  // 已經在註解中, 找尋可能的結尾, 註解中的所有內容一律被刪除
                    endIndex = line.indexOf("*/");
                    if (endIndex >= 0)
                    {  // 找到註解結尾
                        line = line.substring(endIndex + 2);  // 去掉註解結尾
                        bInComment = false;
                    }
                    else  // 整行都是註解內容
                        line = "";
                }

                if (!line.isEmpty())
                {
                    line = line.trim();
                    if (!line.isEmpty())
                        builder.append(line);
                }
                // Lines emptied by comment stripping still add a separator when bKeepLine is set,
                // so the line count matches the source.
                if (bKeepLine)
                {
                    builder.append(lineSeparator); // 必需再加回換行字元    
                }
                line = bi_reader.readLine();  // 再讀入一行字串
            } //end while (line != null) 
            
            if (!bKeepLine)
            {
                // Without kept lines the text is one run, so each '}' is followed by lineSeparator
                // to keep blocks apart.
                if (builder.indexOf("}") >= 0)  // 每個 } 後換行
                    replaceSubStrAll(builder, "}", bracketEnd);
            }
            
            if (removeExtraSpaces)
                removeExtraSpaces(builder, "  ", null, ":;"); //  去除連續的 2個以上空白
            
            // 刪除指定的屬性及其值 (tag: value;)
            if (excludedTags != null && excludedTags.length > 0 && indexOfFirstContainedSubtr(builder.toString(), 0, excludedTags, true) >= 0)
            {
                for (int k = 0; k < excludedTags.length; k++)
                {
                    // Only the first occurrence of each excluded name is removed.
                    int start = builder.indexOf(excludedTags[k]);
                    if (start >= 0)
                    {
                        boolean hasSemi = false;
                        int end;
                        // 略過空白, 檢查後面是否接著 ':'
                        for (end = start + excludedTags[k].length(); end < builder.length() && (" :".indexOf(builder.charAt(end)) >= 0); end++)
                        {
                            if (builder.charAt(end) == ':')
                                hasSemi = true;
                        }
                        if (end < builder.length() && hasSemi)
                        {
                            // Deletion runs to the first ';', '}' or newline. A ';' is removed
                            // with the property, but a '}' is kept so the enclosing block stays
                            // closed. Example: excludedTags {"color"} turns "a{color: red;b:1}"
                            // into "a{b:1}".
                            end = firstPosOfChars(builder.toString(), end, ";}\n", null);
                            if (end >= 0 && builder.charAt(end) != '}')
                                end++;
                            builder.delete(start, end);
                        }
                    }
                }
            }

            return builder.toString();
        }
        catch (IOException ioerr)
        {
            System.out.println("Cannot read application and build properties: " + ioerr);
            return null;
        }
    }

    /**
     * Returns the index of className directly followed by '{'. The match counts only when it
     * starts the text or the character before it is a space, CR, LF or '}'. For example, className
     * "b" is not matched inside "tab{". Returns -1 when absent.
     */
    public static int findCSStyleClass(String wholeCSStr, String className)
    {
        if (!className.endsWith("{")) 
            className += "{";
        int index = wholeCSStr.indexOf(className);
        while (index >= 0)
        {
            if ((index == 0) || (" \r\n}".indexOf(wholeCSStr.charAt(index-1)) >= 0))
                return index;
            index = wholeCSStr.indexOf(className, index + 1);
        }
        return -1;
    }
    
    /**
     * Trims the input and returns it unchanged when it is a single line. Otherwise the result
     * starts with newLineStr plus the indent, and every later line gets the same indent. A
     * negative indent counts as zero.
     */
    public static String setUniformLineIndent(String strIn, int indent, String newLineStr, char indentChar)
    {
        strIn = trimEnds(strIn, " \n\r\t", true);  // 去除前後的空白字元
        if (strIn.indexOf('\n') < 0 && strIn.indexOf('\r') < 0)
            return strIn;  // 本身只有一行
        if (indent < 0)
            indent = 0;
        int maxLen = Math.max(strIn.length(), indent+1);
        StringBuilder builder = new StringBuilder(maxLen);
        int backIndex, index = 0;
        
        builder.append(newLineStr);
        // 初始行前加上縮格
        for (index=0; index < indent; index++) 
            builder.append(indentChar);
        String indentStr = builder.toString();
        builder.append(strIn);

        int forwordIndex, offset = indentStr.length();
        // 對後面每行都加上相同的縮格
        for (index = minPosOfChars(builder, offset, "\r\n", null); index >= 0; index = minPosOfChars(builder, offset, "\r\n", null))
        {  
            // The whitespace run on both sides of each line break is replaced by one indentStr.
            // This includes blank lines and trailing spaces.
            backIndex = index - 1;
            while (backIndex >= 0 && (" \n\r\t".indexOf(builder.charAt(backIndex)) >= 0))
                backIndex--;  // 回溯至第一個非空白字元
            backIndex++;
            forwordIndex = index + 1;
            while ((forwordIndex < builder.length()) && (" \n\r\t".indexOf(builder.charAt(forwordIndex)) >= 0))
                forwordIndex++;
            builder = builder.replace(backIndex, forwordIndex, indentStr);
            // Searching resumes after the inserted indentStr so its own line break is not matched
            // again. Example: "a\n\n  b" with indent 2, "\n" and ' ' gives "\n  a\n  b".
            offset = backIndex + indentStr.length();
        }
        return builder.toString();
    }

    /**
     * Puts every tableElement start tag on a new line, indented four spaces per tagStartIndent
     * level, replacing the whitespace before it. End tags either follow the content directly or go
     * on their own indented line.
     */
    static void formatTableElement(StringBuilder builder, String tableElement, int tagStartIndent, boolean bTagEndOnSameLine)
    {
        String startTag1 = "<" + tableElement + " ";
        String startTag2 = "<" + tableElement + ">";
        String endTag = "</" + tableElement + ">";
        String indentStr = "\n";
        for (; tagStartIndent > 0; tagStartIndent--)
            indentStr += "    ";
        int startIndex, endIndex, backkIndex;
        endIndex = 0;
        startIndex = minPosOfSubStrs2(builder, 0, startTag1, startTag2, null);
        while (startIndex >= 0)
        {  // 起始tag放在新的一行並加上縮格
            backkIndex = walkBackIgnoringChars(builder, " \n\r\t", startIndex);  // start tag的位置前應該會有很多重複空格或換行
            if (backkIndex > 0 && backkIndex < startIndex)
                builder = builder.replace(backkIndex, startIndex, indentStr);
            else
                builder = builder.insert(startIndex, indentStr);
            // find end tag
            endIndex = builder.indexOf(endTag, startIndex);  // 假設每個table element都有結束tag
            backkIndex = walkBackIgnoringChars(builder, " \n\r\t", endIndex);
            if (bTagEndOnSameLine)
            {  // 結束tag和內容在同一行
                if (backkIndex >= 0 && backkIndex < endIndex)
                    builder = builder.delete(backkIndex, endIndex);  // 讓結束tag緊接在內容後
            }
            else
            {  // 結束tag放在新的一行
                if (backkIndex >= 0 && backkIndex < endIndex)
                    builder = builder.replace(backkIndex, endIndex, indentStr);  // 讓結束tag在獨立一行 
                else
                    builder = builder.insert(endIndex, indentStr);
            }
            // find next table element
            startIndex = minPosOfSubStrs2(builder, endIndex, startTag1, startTag2, null);
        }
    }
    
    /**
     * Outer elements go first: table at level 0, tr and caption at 1, td at 2. Caption and td end
     * tags stay on the content line.
     */
    public static void formatHtmlTables(StringBuilder builder)
    {
        formatTableElement(builder, "table", 0, false);
        formatTableElement(builder, "tr", 1, false);
        formatTableElement(builder, "caption", 1, true);
        formatTableElement(builder, "td", 2, true);
    }
    
    /**
     * Runs the helpers on sample text; the results are discarded.
     */
    public static void main(String[] args)
    {
        String testStr1 = "----- INTERMAPPER LICENSE CERTIFICATE -----\nInterMapper licensed to  :XYZ\nNumber of devices: unlimited\nMSPP software expires:Wed, Jul 22, 2015\n\nTo register:    MApIUFAKSW50ZXJNYXBwZXItTVNQUC1MMDAwLVlFVFItS0FBQS1VWFlWLU Paste the lines below into the License Certificate field\n\n+++++ BEGIN ACMESOFT SOFTWARE CERTIFICATE ,,,,,\nMApIUFAKSW50ZXJNYXBwZXItTVNQUC1MMDAwLVlFVFItS0FBQS1VWFlWLUVLUkMK\nMQpwTUNBZWU3Z2tmZ2ZZeXo3UEVqYW9Qb040SE9VQnJTUmRYc3dyRDFlMFBQWUJV\neTMxaStLZGt3SnVCWnI5WmJkK01WeU9PbGxZYUNSNVVXdEgwbEVPdHpkSUU2MTRo\ndk0rUjg3NVdUZHIzaVArYkFZR08zNjhDUWl5TW41UEpac2RmK0x1L2gzamYwdlk4\nYVBpcWpJbE5wNkk2STFQZFB2L3o2TnFmSlM4Q009\n***** END ACMESOFT SOFTWARE CERTIFICATE .....";
        getLongestContinuousSubString(testStr1, " \t:", "+,*.-", 34, 1, 34, 640);
        String testStr = "32-bit:\n\n\n\n06/09/2014: 13:54:58.26\n\n\n\n\n26 minutes\n\n";
        reduceCharOccurance(testStr, 0, '\n', 2);
        replaceSubStrAll("dialog = new ServeabcrRegisterDialog2( (java.awt.Dialogabcded) win, conabcnection, null, expectabcedLicenses);", "abc", "fabcdd");
        replaceSubStrAll("dialog = new abcddddddddefgh ServeabcrRegisterDialog2( (java.awt.Dialogabcded) win, abcdefgh conabcnection, null, abcdddddefghaa expectabcedLicenses);", "abcd", "abc");
        replaceSubStrAll("dialog = new ServerRegisterDialog2( (java.awt.Dialog) win, connection, null, expectedLicenses);", "log", "window");
    }
}

