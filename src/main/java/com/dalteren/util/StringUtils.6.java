package com.dalteren.util;
import java.awt.Point;

public class StringUtils {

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
}
