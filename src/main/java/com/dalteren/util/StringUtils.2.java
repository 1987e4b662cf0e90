package com.dalteren.util;

import java.awt.Color;
import java.awt.Point;
import java.util.List;

/**
 *  Manipulation of text strings
 */
public class StringUtils
{
	//////////////////////////////////////////////////////////////////////////
	//// Static Class Members
	public static final String[] HTML_LINE_ENDS = {"<br>", "<Br>", "<BR>", "<bR>", "\n\r", "\r\n", "\n", "\r"};//< EOL constants - note that longer strings go first
	/**
	 * Pairs come before single chars because the String[] search keeps the first-listed key on a
	 * tie, so "\r\n" is reported as one break rather than "\r" alone.
	 */
	public static final String[] STD_LINE_ENDS  = {"\n\r", "\r\n", "\n", "\r"};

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
	}

	private static String[] awtColorNames = null;//known color names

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
		// from startIndex.
		index = txt.indexOf('#', startIndex);
		if (index < 0)
			index = startIndex - 1;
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
			return (index >= 0 && allSpaces(strIn, index + subStr.length(), -1));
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
		return (index >= 0 && allSpaces(combinedStr, index + subStr.length(), -1));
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
			startIndex = skipSpacesBackward(strIn, startIndex);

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
}
