package com.dalteren.util;

import java.awt.Point;
import java.util.List;

public class StringUtils {
	public static final String [] HTML_LINE_ENDS   = new String [] { "<br>", "<Br>", "<BR>", "<bR>" , "\n\r" , "\r\n", "\n", "\r" };
	public static final String [] STD_LINE_ENDS    = new String [] { "\n\r" , "\r\n", "\n", "\r" };
	
	
	private static String pureDoubleSpaces;
	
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
			posChar0 = skipSpacesBackward(strBuilder, posFrom);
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
	
	
	
	
}
