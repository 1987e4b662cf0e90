package com.dalteren.intermapper.text;

import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;
import java.awt.Point;

// Static helpers that clean up, validate, split and pack HTML table text.
public class ImmlToHtmlTableConverter {
	private static String REAL_TEXT_FLAG = "$TX$";

	// Cleans up the <font color=...> spans; optionally strips the remaining font tags inside table cells.
	static void correctAndSetTextSpans(StringBuilder builder, CSStyleFile cssStyleFile, boolean removeFontAtttribute)
	{
		StringUtils.removeSubStrAll(builder, REAL_TEXT_FLAG, 0); // Remove REAL_TEXT_FLAG, not neccessary.
		// Rewriting these turns the black span into an empty pair that the next removal drops,
		// leaving the <i> or <b> in place. This must run before that removal.
		if (builder.indexOf("<font color=#000000><i></font>") >= 0)
			StringUtils.replaceSubStrAll(builder, "<font color=#000000><i></font>",
					"<font color=#000000></font><i>");
		if (builder.indexOf("<font color=#000000><b></font>") >= 0)
			StringUtils.replaceSubStrAll(builder, "<font color=#000000><b></font>",
					"<font color=#000000></font><b>");

		StringUtils.removeSubStrAll(builder, "<font color=#000000></font>", 0);
		// Black spans that still hold text are handled here, after the empty ones are gone.
		StringUtils.removeHtmlTagPairs(builder, 0, "<font color=#000000>", "</font>", true);
		int index = builder.indexOf("<font color=#");
		if (removeFontAtttribute)
			while (index >= 0) {
				int tagEndIndex = builder.indexOf(">", index);
				// When no </td> follows, tdIndex is -1 and the test below fails, so font tags
				// after the last cell are left untouched.
				int tdIndex = builder.indexOf("</td>", index);
				if (tagEndIndex >= 0 && tagEndIndex <= tdIndex) { // Normal case
					tagEndIndex++;
					int fontEndIndex = builder.indexOf("</font>", tagEndIndex);
					// The closing tag lies after the opening one, so deleting it first leaves
					// index and tagEndIndex pointing at the same text.
					if (fontEndIndex >= 0 && fontEndIndex > tagEndIndex && fontEndIndex < tdIndex) {
						// value is between two tags, which may or may not become empty.
						builder = builder.delete(fontEndIndex, fontEndIndex + "</font>".length());
						builder = builder.delete(index, tagEndIndex);
					} else if (fontEndIndex == tagEndIndex) // an empty tag. Just delete that tag
						builder = builder.delete(index, fontEndIndex + "</font>".length());
					else if (fontEndIndex < 0 || fontEndIndex >= tdIndex) {
						// This font should be deleted.
						builder = builder.delete(index, tagEndIndex);
					}
				}
				index = builder.indexOf("<font color=#", index + 1);
			} // End of while
	} // End of correctAndSetTextSpans

	/**
	 * True only when the first <table ...> start tag is followed by at least one character before
	 * the next </table>. "<table></table>" gives false and "<table>x</table>" gives true.
	 */
	static boolean roughValidateTableHtml(String htmlStr) {
		if (htmlStr == null || htmlStr.length() == 0)
			return false;
		int index = htmlStr.indexOf("<table");
		if (index < 0)
			return false;
		index += "<table".length();
		index = htmlStr.indexOf('>', index);
		if (index < 0)
			return false;
		int index2 = index + 1;
		index = htmlStr.indexOf("</table>", index2);
		if (index < 0)
			return false;
		return (index - index2 > 0);
	}

	static void doFinalReplacements(StringBuilder stringBuffer, CSStyleFile cssStyleFile, int maxColn,
			int probeIndex, boolean bForHtmtlTable, boolean removeFontAtttribute) {
		// The placeholders are keyed by the column count. For maxColn 3 they are
		// "$col3-max-colns$" and "$col3-max-colns-minus1$".
		String keyPrefix = "$col" + maxColn;
		String maxColStr = "" + maxColn;

		StringUtils.removeSubStrAll(stringBuffer, REAL_TEXT_FLAG, 0);

		StringUtils.replaceSubStrAll(stringBuffer, keyPrefix + "-max-colns$", maxColStr);

		maxColn--;
		String maxColMinus1 = "" + maxColn;

		// maxColn now holds the count minus one. For 2 columns that is 1, so the whole colspan
		// attribute is dropped, since 1 is the HTML default. For 3 columns the placeholder becomes
		// "2".
		if (maxColn <= 1)
			StringUtils.removeSubStrAll(stringBuffer, "colspan=\"" + keyPrefix + "-max-colns-minus1$\"", 0);
		else
			StringUtils.replaceSubStrAll(stringBuffer, keyPrefix + "-max-colns-minus1$", maxColMinus1);

		if (bForHtmtlTable) {
			StringUtils.replaceSubStrAll(stringBuffer, "$col2x1-percent$", "40");
			StringUtils.replaceSubStrAll(stringBuffer, "$col2x2-percent$", "60");
		}

		if (probeIndex >= 0)
			StringUtils.replaceSubStrAll(stringBuffer, "$probe-index$", "" + probeIndex);
		// The font spans must be cleaned before italics are moved out of them.
		correctAndSetTextSpans(stringBuffer, cssStyleFile, removeFontAtttribute);
		// Move italics outside the font>
		if (stringBuffer.indexOf("<i></font>") >= 0)
			StringUtils.replaceSubStrAll(stringBuffer, "<i></font>", "</font><i>");

		modifyStatusItalicExtra(stringBuffer, cssStyleFile);

		modifyStatusTypesColor(stringBuffer, cssStyleFile);

		modifyStatusHyperLinkColor(stringBuffer, cssStyleFile);
	} // End of doFinalReplacements

	/**
	 * localBuf is cleared even when false is returned. Negative rowCount or evenOddRowIndex leave
	 * their placeholders as they are.
	 */
	static boolean insertEmptySpaceRow(StringBuilder localBuf, int probeIndex, int rowCount,
			int evenOddRowIndex) {
		localBuf.setLength(0);
		String tableTempl = (probeIndex >= 0) ? "member-probe" : "main-status";
		String searchKey = (probeIndex >= 0) ? "probe-empty-space-row" : "empty-space-row";
		String rowTemplate = getRowTemplate(tableTempl, searchKey, true);
		if (rowTemplate == null || rowTemplate.isEmpty())
			return false;
		localBuf.append(rowTemplate);
		if (evenOddRowIndex >= 0) {
			// Index 0 counts as an even row.
			String rowTag = (evenOddRowIndex % 2) == 0 ? "even-row" : "odd-row";
			StringUtils.replaceSubStrAll(localBuf, 0, "$even-odd-row$", rowTag);
		}
		if (rowCount >= 0)
			StringUtils.replaceSubStrAll(localBuf, 0, "$row-index$", "" + rowCount);
		if (probeIndex < 0) {
			StringUtils.replaceSubStrAll(localBuf, 0, "$main-status$", "main-status");
		} else {
			StringUtils.replaceSubStrAll(localBuf, 0, "$probe-index$", "" + probeIndex);
		}
		return true;
	} // End of insertEmptySpaceRow

	/**
	 * Trims leading spaces from the first text run between tags that is not empty. A leading
	 * ignoredFlag is skipped only when it fills the run or a space character follows it.
	 */
	static String trimRealTextEnds(String htmlText, String ignoredFlag) {
		int IGNORED_LEN = ignoredFlag.length();
		String middleText, tempStr;
		int index = htmlText.indexOf('>');
		int leftTrimmedIndex = 0;
		boolean bStopTrimming = false;
		while (index >= 0 && !bStopTrimming) {
			int endIndex = htmlText.indexOf('<', index + 1);
			if (endIndex > index + 1) {
				middleText = htmlText.substring(index + 1, endIndex);
				int k;
				int midLen = middleText.length();
				if (midLen == IGNORED_LEN
						|| (midLen > IGNORED_LEN && Character.isSpaceChar(middleText.charAt(IGNORED_LEN))))
					do {
						tempStr = middleText.substring(0, IGNORED_LEN);
						if (!tempStr.equalsIgnoreCase(ignoredFlag))
							break;
						middleText = middleText.substring(IGNORED_LEN);
						midLen = middleText.length();
						// Sliding index past the flag keeps the flag inside first below, so the
						// flag itself stays in the text and only the spaces after it are cut. For
						// example ">$TX$   abc<" becomes ">$TX$abc<".
						index += ignoredFlag.length(); // Slide the index.
					} while (false);
				k = StringUtils.skipSpacesForward(middleText, 0);
				if (k > 0) {
					String first = htmlText.substring(0, index + 1);
					String second = htmlText.substring(endIndex);
					if (k == middleText.length()) {
						middleText = "";
						htmlText = first + second;
					} else {
						middleText = middleText.substring(k); // Trimmed middle text.
						htmlText = first + middleText + second;
					}

				}
				if (!middleText.isEmpty()) {
					bStopTrimming = true;
					leftTrimmedIndex = index;
				}
			}
			if (!bStopTrimming)
				index = htmlText.indexOf('>', index + 1);
		} // End of while

		index = htmlText.lastIndexOf('<');
		bStopTrimming = false;
		while (index >= leftTrimmedIndex && !bStopTrimming) {
			int startIndex = htmlText.lastIndexOf('>', index);
			if (startIndex > index - 1 && startIndex >= leftTrimmedIndex) {
				middleText = htmlText.substring(startIndex + 1, index);
				int k = StringUtils.skipSpacesBackward(middleText, middleText.length());
				if (k > 0) { // -- meaning, it has spaces not skipped.
					middleText = middleText.substring(0, k);
					String first = htmlText.substring(0, startIndex);
					String second = htmlText.substring(index);
					htmlText = first + middleText + second;
					bStopTrimming = true; // Trimmed.
				}
			}
			if (!bStopTrimming)
				index = htmlText.lastIndexOf('<', index - 1);
		} // End of while for rear.
		return htmlText;
	} // End of trimRealTextEnds

	static String badCharsInTableID = " \r\n\\/()[];,.=<>";
	static int genericTableID = 1;

	/**
	 * Null or empty input gives "generic-tableId-N" from a shared counter, and this form is not
	 * lowercased. Otherwise each run of bad characters becomes one '-', with none leading. The
	 * result is capped at maxLen, trailing '-' and whitespace are trimmed, and it is lowercased.
	 * For example, "CPU Load (5 min)" becomes "cpu-load-5-min".
	 */
	static String makeTableItemID(String oldString, int maxLen) {
		if (oldString == null || oldString.isEmpty()) {
			oldString = "generic-tableId-" + genericTableID;
			genericTableID++;
			return oldString;
		}
		if (oldString.indexOf(REAL_TEXT_FLAG) >= 0 || badCharsInTableID.indexOf(oldString.charAt(0)) >= 0
				|| oldString.indexOf('>') >= 0) // Remnants of html tags exist.
			oldString = StringUtils.getPureTextWithNoHtmlTag3(oldString, badCharsInTableID, REAL_TEXT_FLAG, -1);
		int len = oldString.length();
		StringBuilder builder = new StringBuilder(len + 1);
		for (int index = 0; index < len; index++) {
			if (builder.length() >= maxLen) {
				break;
			}
			if (badCharsInTableID.indexOf(oldString.charAt(index)) >= 0) {
				if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '-') {
					builder.append('-');
				}
				// Skip all such sequential characters.
				++index; // index moves after index = index + 1;
				while (index < len && badCharsInTableID.indexOf(oldString.charAt(index)) >= 0) {
					index++;
				}
				// This steps back one because the for loop increments again.
				index--;
			} else {// if is not a badCharsInTableID, keep.
				builder.append(oldString.charAt(index));
			}
		}
		StringUtils.trimRight(builder, " \r\n-");
		return builder.toString().toLowerCase();
	} // End of makeTableItemID

	static int getColumnSplitIndex(String strLine, String realTextFlag) {
		return getColumnSplitIndex(strLine, 0, realTextFlag, null);
	}

	/**
	 * Scans each ':' from startIndex. If a closing tag follows and ">"+realTextFlag lies before
	 * the colon, it returns the index just past that tag. A "(NOT FOUND:" colon returns the index
	 * past one ')' per '(' in front of it. Otherwise it moves on. The result is -1 when there is
	 * no colon or at most one character after it. ptRet receives the start and end of the matched
	 * span.
	 */
	static int getColumnSplitIndex(String strLine, int startIndex, String realTextFlag, Point ptRet) {
		// nBackIndex will be used to check for the tags at the leaf level. Because
		// there may be a bracket in the middle of a real result.
		// Such as "Outbound ge-1/1/2.0 result was (NOT FOUND: 1115). after some other
		// text.
		int dotIndex = strLine.indexOf(':', startIndex);
		if (dotIndex < 0) {
			return -1;
		}
		String backStopper = ">" + realTextFlag;
		int forward, backBraceCount, nRightParenthesis;
		int savedStartIndex = startIndex; // This will control going back beyond.
		while (dotIndex >= 0) {
			forward = StringUtils.skipSpacesForward(strLine, dotIndex + 1); // After column separator, skip spaces.
			// At most one character is left after the colon.
			if (forward + 1 >= strLine.length()) { // Only backward spaces without other text.
				return -1;
			}
			if (strLine.startsWith("</", forward)) { // This is a closing tag.
				int backIndex = StringUtils.walkBackUntilString(strLine, backStopper, dotIndex, savedStartIndex);
				if (backIndex >= savedStartIndex) { // Found such a substring. It is most likely
																			// the last column end </td>. But, this is not
																			// failproof.
																			// Note that the real text or subtitle seq is skipped.
					forward = strLine.indexOf('>', forward); // The rest can be ignored.
					if (forward >= 0) {
						forward++;
					} else {
						forward = strLine.length();
					}
					if (ptRet != null) {
						// How far back? Skip the real text section components.
						backIndex -= backStopper.length(); // This is necessary to make the backwards work.
						while (backIndex >= savedStartIndex && strLine.charAt(backIndex) != '<')
							backIndex--;
						while (backIndex >= savedStartIndex && " \r\n<".indexOf(strLine.charAt(backIndex)) >= 0)
							backIndex--;
						backIndex++; // To reset it to the right place.
						ptRet.x = backIndex;
						ptRet.y = forward;
					}
					return forward;
				} // End of found a </td>
			} else { // Not a column separator. Check for (NOT FOUND:...).
				// Look back. If NOT FOUND, that is not supposed to be considered either.
				int backIndex = dotIndex - "(NOT FOUND:".length(); // Check if it is in front of (NOT FOUND:
				if (backIndex >= savedStartIndex && strLine.startsWith("(NOT FOUND:", backIndex)) { // This is for the (NOT
																																														// FOUND:
																																														// ...). case.
					backBraceCount = 1;
					// Count the opening parentheses in front of it.
					backIndex--;
					while (backIndex >= startIndex && " \r\n(".indexOf(strLine.charAt(backIndex)) >= 0) { // includes parentheses
						if (strLine.charAt(backIndex) == '(')
							backBraceCount++;
						backIndex--;
					} // End of while to find when left parentheses start.
					backIndex++;
					nRightParenthesis = strLine.indexOf(')', dotIndex); // Will mistake to additional right
																															// parentheses.
					if (nRightParenthesis >= 0) {
						// Skip one closing parenthesis for each opening one.
						while (backBraceCount > 0 & nRightParenthesis >= 0) {
							forward = nRightParenthesis + 1;
							nRightParenthesis = strLine.indexOf(')', forward);
							backBraceCount--;
						} // End of while to skip the right parentheses.
					} else {
						forward = strLine.length();
					}
					if (ptRet != null) {
						ptRet.x = backIndex; // In front of this.
						ptRet.y = forward;
					}
					return forward;
				} // End of backIndex >= savedStartIndex
			} // End of looking for other issues

			// Continue after the spaces that follow this colon.
			startIndex = forward;
			dotIndex = strLine.indexOf(':', startIndex);
		} // End of while
		return -1;
	} // end of getColumnSplitIndex

	/**
	 * Columns are split on runs of three or more spaces. values must hold colnCount entries. For
	 * example, "a   b c   d" with 3 columns gives "a", "b c", "d" and returns 3. The return value
	 * counts only filled columns.
	 */
	static int splitStatsRowStrToColumns(String txtLine, int colnCount, String[] values) {
		// Columns are separated by runs of three or more spaces.
		String spaces = "   ";
		int firstIndex = 0;
		int secondIndex = txtLine.indexOf(spaces);
		int order = 0;
		while (secondIndex >= 0 && order < colnCount) {
			values[order] = txtLine.substring(firstIndex, secondIndex).trim();
			order++;
			firstIndex = StringUtils.skipSpacesForward(txtLine, secondIndex);
			secondIndex = txtLine.indexOf(spaces, firstIndex);
		}
		// Add the tail column stuff.
		if (secondIndex < 0 && order < colnCount && firstIndex < txtLine.length()) {
			values[order] = txtLine.substring(firstIndex).trim();
			order++;
		} else if (order < colnCount) {
			values[order] = "";
		}
		return order;
	}

	/**
	 * Looks only at the text after REAL_TEXT_FLAG up to the next '<'. A single word gives 0. The
	 * result is the word count, or, when digits are checked and the count reaches minCount, the
	 * number of leading words that allDecimalDigits accepts.
	 */
	static int getSubStrCountOfFirstCol(String lineText, int minCount, boolean bCheckIfDigits) {
		int index = lineText.indexOf(REAL_TEXT_FLAG);
		if (index >= 0)
			index += REAL_TEXT_FLAG.length();
		else
			index = 0;
		int endIndex = lineText.indexOf('<', index);
		if (endIndex < 0)
			endIndex = lineText.length();
		if (index > 0 || endIndex < lineText.length())
			lineText = lineText.substring(index, endIndex);
		lineText = lineText.trim();
		if (lineText.indexOf(' ') < 0)
			return 0;
		String[] subStrings = lineText.split("\\s+");
		if (subStrings == null)
			return 0;
		if (subStrings.length < minCount || !bCheckIfDigits)
			return subStrings.length;
		for (index = 0; index < subStrings.length; index++)
			if (!StringUtils.allDecimalDigits(subStrings[index], 0, -1))
				return index;
		return subStrings.length;
	}

	// Deletes the end tags that come before the first start tag of the given tag.
	static void deleteUnbalancedHTMLEndTag(StringBuilder buff, String tag) {
		if (buff.indexOf("<" + tag) < 0)
			return;

		String startTag1 = "<" + tag + ">";
		// The two forms match "<b>" and "<b ...", but not tags that merely start with the same
		// letters, such as "<br>".
		String startTag2 = "<" + tag + " ";
		int index1 = buff.indexOf(startTag1);
		int index2 = buff.indexOf(startTag2);
		if (index1 < 0 && index2 < 0)
			return;
		int minIndex = (index1 < 0) ? index2 : Math.min(index1, index2);
		String endTag = "</" + tag + ">";
		index1 = buff.lastIndexOf(endTag, minIndex);
		while (index1 >= 0) {
			buff.delete(index1, index1 + endTag.length());
			// Each deletion shifts the first start tag left by the end tag length.
			minIndex -= endTag.length();
			index1 = buff.lastIndexOf(endTag, minIndex);
		}
		return;
	} // End of deleteUnbalancedHTMLEndTag

	/**
	 * Copies the rest of the line into buff, skips the line break, appends text up to the tag end,
	 * and drops end tags that have no earlier start tag. It returns the index to continue from.
	 */
	static int getRealLineEnd(String oldHMLText, int startIndex, StringBuilder buff) {
		buff.setLength(0);
		String temp1;
		int lineEnd = StringUtils.indexOfLineEnd(oldHMLText, startIndex, true);
		if (lineEnd > startIndex)
			buff.append(oldHMLText, startIndex, lineEnd);
		startIndex = lineEnd;
		if (startIndex >= 0)
			startIndex = StringUtils.skipOverLineEnd(oldHMLText, startIndex, true);
		if (startIndex > lineEnd) {
			temp1 = oldHMLText.substring(lineEnd, startIndex);
			int len = temp1.length();
			lineEnd += len;
		}
		int tagEnd = ImmConverterHelpers.skipToTagEnd(oldHMLText, startIndex);
		if (tagEnd > startIndex) {
			buff.append(oldHMLText, startIndex, tagEnd);
			startIndex = tagEnd;
		}
		// Have to verify that there is no imbalanced tagging.
		// for example, one cell has <font>, but never was closed for that line.
		deleteUnbalancedHTMLEndTag(buff, "font");
		deleteUnbalancedHTMLEndTag(buff, "b");
		deleteUnbalancedHTMLEndTag(buff, "i");
		return startIndex;
	}

	/**
	 * charCount must not be negative. Longer counts repeat the pool and add the remainder.
	 */
	public static String getPaddedSpaces(int charCount) {
		String spacesPool = "                                                 ";
		if (charCount < spacesPool.length()) {
			return spacesPool.substring(0, charCount);
		}
		int multi = charCount / spacesPool.length();
		String strRet = spacesPool;
		for (int index = 1; index < multi; index++) {
			strRet = strRet + spacesPool;
		}
		int remain = charCount % spacesPool.length();
		if (remain > 0) {
			strRet = strRet + spacesPool.substring(0, remain);
		}
		return strRet;
	}

	public static boolean packHmtlTablelAsPlainText(StringBuilder builderOut, String tableContent,
			String colnSeparator, String lineSeprator, int maxLenLeft, Point ptMaxLeftTextLens) {
		boolean bTreatAsSingleCol = false;
		int rowEnd = -1;
		if (ptMaxLeftTextLens != null) {
			ptMaxLeftTextLens.x = 0;
			ptMaxLeftTextLens.y = 0;
		}
		int rowStart = StringUtils.firstPosOfHtmlTag(tableContent, 0, "caption");
		if (rowStart >= 0) {
			rowEnd = tableContent.indexOf("</caption>", rowStart);
			bTreatAsSingleCol = true;
		}
		if (rowStart < 0) {
			rowStart = StringUtils.firstPosOfHtmlTag(tableContent, 0, "tr");
			if (rowStart >= 0) {
				rowEnd = tableContent.indexOf("</tr>", rowStart);
			}
		}
		String partialColSep = "";
		if (colnSeparator.length() > 1) {
			partialColSep = colnSeparator.substring(1);
		}

		builderOut.setLength(0);
		String rowStr;
		String firstStr, secondColStr;
		while (rowStart >= 0 && rowEnd >= rowStart) {
			rowStr = tableContent.substring(rowStart, rowEnd);
			// Title, subtitle and last-update rows are flattened into one line of plain text, like
			// a caption.
			if (!bTreatAsSingleCol && (rowStr.indexOf("-title\"") >= 0 || rowStr.indexOf("-subtitle\"") >= 0
					|| rowStr.indexOf("last-update-row\"") >= 0))
				bTreatAsSingleCol = true;
			if (bTreatAsSingleCol) {
				rowStr = StringUtils.getPureTextWithNoHtmlTag2(rowStr, " \n\r\t:;,");
				rowStr = StringUtils.removeExtraSpaces(rowStr, "  ", "([", ")];:,%");
				builderOut.append(rowStr);
			} else {
				int tdStart = StringUtils.firstPosOfHtmlTag(rowStr, 0, "td");
				int tdEnd = tdStart + StringUtils.cell_start_tags[0].length();
				firstStr = "";
				int firstColStartIndex = builderOut.length();
				if (tdStart >= 0) {
					tdEnd = rowStr.indexOf("</td>", tdEnd);
					tdEnd += "</td>".length();
					// One first td found, only the first column is needed if that td is the left
					// most column.
					firstStr = rowStr.substring(tdStart, tdEnd);
					firstStr = StringUtils.getPureTextWithNoHtmlTag2(firstStr, " \n\r\t:;,");
					firstStr = StringUtils.removeExtraSpaces(firstStr, "  ", "([", ")];:,%");
					builderOut.append(firstStr);
				}
				if (tdEnd < rowStr.length() + StringUtils.cell_start_tags[0].length()) {
					tdStart = StringUtils.firstPosOfHtmlTag(rowStr, tdEnd, "td");
					if (tdStart >= 0) {
						// The spaces go before the first column text, so it is right-aligned to
						// maxLenLeft. For example, maxLenLeft 10 and "CPU" give 7 spaces then
						// "CPU". The x field keeps the longest such text.
						if (firstStr.length() < maxLenLeft) {
							if (ptMaxLeftTextLens != null && ptMaxLeftTextLens.x < firstStr.length())
								ptMaxLeftTextLens.x = firstStr.length();
							String spaces = getPaddedSpaces(maxLenLeft - firstStr.length());
							builderOut.insert(firstColStartIndex, spaces);
						}
						// Bring this tr to one line.
						secondColStr = "";
						while (tdStart >= 0) {
							tdEnd = rowStr.indexOf("</td>",
									tdStart + StringUtils.cell_start_tags[0].length());
							tdEnd += "</td>".length();
							String tdStr = rowStr.substring(tdStart, tdEnd);
							String localText = StringUtils.getPureTextWithNoHtmlTag2(tdStr, " \n\r\t:;,");
							if (secondColStr.isEmpty())
								secondColStr = localText;
							else
								secondColStr = secondColStr + "  " + localText;
							tdStart = StringUtils.firstPosOfHtmlTag(rowStr, tdEnd, "td");
						}
						secondColStr = StringUtils.removeExtraSpaces(secondColStr, "  ", "([", ")];:,%");
						if (!secondColStr.isEmpty()) {
							// When the first column already ends with the separator's first
							// character, as in "Load:" with ": ", only the rest is appended,
							// giving "Load: value".
							if (firstStr.length() > 0
									&& colnSeparator.charAt(0) == firstStr.charAt(firstStr.length() - 1)) {
								builderOut.append(partialColSep + secondColStr);
							} else {
								builderOut.append(colnSeparator + secondColStr);
							}
						}
					}
				}
			}
			builderOut.append(lineSeprator);
			// The single-column mode lasts for one row only.
			bTreatAsSingleCol = false;
			rowEnd += "</tr>".length();
			rowStart = StringUtils.firstPosOfHtmlTag(tableContent, rowEnd, "tr");
			if (rowStart >= 0) {
				rowEnd = tableContent.indexOf("</tr>", rowStart);
			}
		} // End of rowStart >= 0
		return builderOut.length() > 0;
	} // End of packHmtlTablelAsPlainText

	public static boolean packHtmlAsPlainText(StringBuilder builderOut, String htmlStr, String colnSeparator,
			String lineSeprator, int leftTextLen, Point maxLeftTextLens) {
		int tableStart = StringUtils.firstPosOfHtmlTag(htmlStr, 0, "table");
		String contentAsText = "";
		int maxLeftTextLen = 0;
		int tableCount = 0;
		builderOut.setLength(0);
		if (maxLeftTextLens != null)
			maxLeftTextLens.x = maxLeftTextLens.y = 0;
		while (tableStart >= 0) {
			int tableEnd = htmlStr.indexOf("</table>", tableStart) + "</table>".length();
			// The first table is also the last thing in the string, so the whole input is packed
			// at once.
			if (tableCount == 0 && tableEnd >= htmlStr.length()) { // the only table
				packHmtlTablelAsPlainText(builderOut, htmlStr, colnSeparator, lineSeprator, leftTextLen,
						maxLeftTextLens);
				return builderOut.length() >= 0;
			}
			String tableContent = htmlStr.substring(tableStart, tableEnd);
			tableCount++;
			if (packHmtlTablelAsPlainText(builderOut, tableContent, colnSeparator, lineSeprator, leftTextLen,
					maxLeftTextLens))
			{
				// The inner call resets maxLeftTextLens.x, so the largest value across all tables
				// is kept here.
				if (maxLeftTextLens != null && maxLeftTextLens.x > maxLeftTextLen) {
					maxLeftTextLen = maxLeftTextLens.x;
				}
				if (!contentAsText.isEmpty())
					contentAsText += ("\n\n");
				// Every call clears builderOut, so each table's text is collected here and tables
				// are joined by a blank line.
				contentAsText += builderOut.toString();
			}
			tableStart = StringUtils.firstPosOfHtmlTag(htmlStr, tableEnd, "table"); // It seems ok if tableEnd is the end.
		}
		if (builderOut.length() != contentAsText.length()) {
			builderOut.replace(0, builderOut.length(), contentAsText);
		}
		if (maxLeftTextLens != null)
			maxLeftTextLens.x = maxLeftTextLen;
		return builderOut.length() > 0;
	} // End of packHtmlAsPlainText

} // End of ImmlToHtmlTableConverter
