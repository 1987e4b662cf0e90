package com.dalteren.util;

import java.awt.Color;
import java.awt.Point;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Static string helpers. StringBuilder variants change the buffer in place; String variants return
 * a new string or the input itself.
 */
public class StringUtils {

	
	/**
	 * Keys are matched against the lowercased input; the map is consulted only when it holds
	 * entries.
	 */
	private static final Map<String, Color> awtNamedColorMap = new HashMap<>();

	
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
	
	final static int DATETIME_MIN_LEN;
	static DateFormat[] allDateFormats;
	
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
	
}
