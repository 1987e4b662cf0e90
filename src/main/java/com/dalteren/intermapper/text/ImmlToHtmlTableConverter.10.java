package com.dalteren.intermapper.text;
import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

public class ImmlToHtmlTableConverter {
	private static String REAL_TEXT_FLAG = "$TX$";

	/**
	 * Holds scratch buffers and arrays that are reused from call to call, so one instance must not
	 * serve two conversions at the same time.
	 */
	static class CmdDispNReasonCache extends ConverterCacheBase {
		// The size is normally small, no needs for a math method for posn finding
		protected List<String> cmdDisplayKeys = new ArrayList<String>();

		// cached data for further reducing temporary memory object
		private String[] spliterLines = null;
		private int[] spaceGapEnds = null;
		private StringBuilder splitScratchBuf = new StringBuilder();

		static String defaultMonoFontName = "SansSerif";
		int[] preCalculatedWidths = null;
		final static String[] oldHTMLStartTags = new String[] { "<font ", "<font>", "<pre>", "<b>", "<u>", "<i>" };

		boolean convertRowToSpanHtml(ImmConverterHelpers.MultiColumnTextRow mt) {
			// Rows without any old-style tag are left untouched, and the method reports no change.
			if (mt == null || mt.htmlText == null || mt.htmlText.isEmpty()
					|| StringUtils.firstPosOfSubStrs(mt.htmlText, 0, oldHTMLStartTags, null) < 0) {
				return false;
			}
			boolean modified = false;
			int colCount = mt.getActualColumnCount();

			// With one column, the converted text goes to formattedText and htmlText is left as it
			// is. With more columns, the cells are rewritten in the array returned by
			// getColnHtmlTexts.
			if (colCount <= 1) {
				if (changeOldHTMLTagsToSpans(splitScratchBuf, mt.htmlText, cmdDisplayListBuf)) {
					mt.formattedText = splitScratchBuf.toString();
					modified = true;
				}
			} else {
				if (colCount >= 2) {
					String[] htmlTexts = mt.getColnHtmlTexts();
					final int htmlColCount = htmlTexts.length;
					// Bounded by both counts, because the row may hold fewer HTML cells than the
					// table has columns.
					for (int col = 0; col < colCount && col < htmlColCount; col++) {
						if (htmlTexts[col] == null || htmlTexts[col].isEmpty() ||
								StringUtils.firstPosOfSubStrs(htmlTexts[col], 0, oldHTMLStartTags, null) < 0)
							continue;
						if (changeOldHTMLTagsToSpans(splitScratchBuf, htmlTexts[col], cmdDisplayListBuf)) {
							// The scratch buffer is overwritten on the next cell, so its content
							// is copied out right away.
							htmlTexts[col] = splitScratchBuf.toString();
							modified = true;
						}
					}
				}
			}
			return modified;
		}

		// Measures the table with the single- or multi-column variant, depending on the column count.
		boolean preCalculateTableWidthHeight(ImmConverterHelpers.HtmlTableInfo tableInfo, int probeIndex,
				StringBuilder lineBuf) {
			if (tableInfo.getColnCount() <= 1) {
				return preCalculateTableWidthHeight_singleCol(tableInfo, probeIndex, lineBuf);
			} else {
				return preCalculateTableWidthHeight_MultiCol(tableInfo, probeIndex, lineBuf);
			}
		}

		boolean preCalculateTableWidthHeight_singleCol(ImmConverterHelpers.HtmlTableInfo tableInfo, int probeIndex,
				StringBuilder lineBuf) {
			String lastUsedFontName = "";

			List<CSStyleFile.FontInfo> rowFontList = cssStyleFile.getTableStdRowFonts();
			if (rowFontList != null && rowFontList.size() > 0) {
				CSStyleFile.FontInfo fontInfo = rowFontList.get(0);
				lastUsedFontName = fontInfo.font.getName();
			}

			lineBuf.setLength(0);
			tableInfo.preCalculatedWidth = 0;
			tableInfo.preCalculatedHeight = 0;
			if (splitScratchBuf == null)
				splitScratchBuf = new StringBuilder();
			boolean modified = false;

			int lastRowHeight = 0;
			String stdLineLongest = "";
			boolean stdLineUseBold = false;
			int stdLineLineCount = 0;

			List<ImmConverterHelpers.MultiColumnTextRow> rowList = tableInfo.getRowList();
			for (int row = 0; row < rowList.size(); row++) {
				ImmConverterHelpers.MultiColumnTextRow mt = rowList.get(row);
				if (mt.htmlText == null || mt.htmlText.isEmpty() || mt.pureText.isEmpty()) {
					// A blank row takes the height of the row above it. Leading blank rows add 0.
					tableInfo.preCalculatedHeight += lastRowHeight;
					lineBuf.append("<br>");
					continue;
				}

				// may have old fonts, bold, underline and italic
				Font lineFont = null;

				boolean localModified = false;
				// call function 2 replace the font
				if (StringUtils.firstPosOfSubStrs(mt.htmlText, 0, oldHTMLStartTags, null) >= 0) {
					lineFont = CSStyleFile.createFontFromFontHtmlLine(mt.htmlText, defaultMonoFontName,
							lastUsedFontName);
					if (lineFont != null) {
						lastUsedFontName = lineFont.getName();
						CSStyleFile.getMaxTextWidthHeightOfText(lineFont, mt.pureText, tableInfo.ptRet);
						lastRowHeight = tableInfo.ptRet.y;
					}

					if (changeOldHTMLTagsToSpans(splitScratchBuf, mt.htmlText, cmdDisplayListBuf)) {
						lineBuf.append(splitScratchBuf.toString() + "<br>");
						localModified = true;
						modified = true;
					}
				}

				if (!localModified) {
					lineBuf.append(mt.htmlText + "<br>");
				}

				if (lineFont == null) {
					stdLineLineCount++;
					if (!stdLineUseBold)
						stdLineUseBold = mt.htmlText.indexOf("<b>") >= 0;
					if (stdLineLongest.length() < mt.pureText.length()) {
						stdLineLongest = mt.pureText;
					}

					// The standard row height is measured once, from the first plain row, and then
					// kept for later rows.
					if (lastRowHeight <= 0) {
						CSStyleFile.getMaxTextWidthHeightOfText(rowFontList, mt.pureText, stdLineUseBold,
								tableInfo.ptRet);
						lastRowHeight = tableInfo.ptRet.y;
					}
				} else {
					// Only rows with their own font tag add to the width here.
					if (tableInfo.preCalculatedWidth < tableInfo.ptRet.x)
						tableInfo.preCalculatedWidth = tableInfo.ptRet.x;
					tableInfo.preCalculatedHeight += lastRowHeight;
				}
			}

			// replace the leading spaces of each line with non-breaking spaces
			int lastOffset = 0;
			int index = lineBuf.indexOf("<br>");
			while (index >= 0) {
				String line = lineBuf.substring(lastOffset, index);
				int spaceCount = StringUtils.getFrontSpaceCount(line, ImmlToHtmlTableConverter.REAL_TEXT_FLAG,
						tableInfo.ptRet);
				if (spaceCount > 0) {
					// ptRet.y, as filled by getFrontSpaceCount, is the length of the leading
					// prefix to drop. spaceCount "&#160;" entities replace it, so "   abc<br>"
					// becomes 18 characters of entities plus "abc<br>".
					lineBuf.delete(lastOffset, lastOffset + tableInfo.ptRet.y);
					for (int k = 0; k < spaceCount; k++) {
						lineBuf.insert(lastOffset, "&#160;");
					}

					// The inserts moved the "<br>" that ended this line, so it is looked up again
					// from the line start before lastOffset moves past it.
					index = lineBuf.indexOf("<br>", lastOffset);
					modified = true;
				}

				lastOffset = index + "<br>".length();
				index = lineBuf.indexOf("<br>", lastOffset);
			}

			return modified;
		}

		boolean preCalculateTableWidthHeight_MultiCol(ImmConverterHelpers.HtmlTableInfo tableInfo, int probeIndex,
				StringBuilder lineBuf) {
			String lastUsedFontName = "";

			List<CSStyleFile.FontInfo> rowFontList = cssStyleFile.getTableStdRowFonts();
			if (rowFontList != null && rowFontList.size() > 0) {
				CSStyleFile.FontInfo fontInfo = rowFontList.get(0);
				lastUsedFontName = fontInfo.font.getName();
			}

			lineBuf.setLength(0);
			tableInfo.preCalculatedWidth = 0;

			tableInfo.preCalculatedHeight = 0;
			if (splitScratchBuf == null)
				splitScratchBuf = new StringBuilder();
			boolean modified = false;

			String stdLineLongest = "";
			boolean stdLineUseBold = false;
			int stdLineLineCount = 0;

			List<ImmConverterHelpers.MultiColumnTextRow> rowList = tableInfo.getRowList();
			int colCount = tableInfo.getColnCount();
			// The array outlives one table, so it only grows. It is then reset, because a longer
			// array from an earlier table still holds old widths.
			if (preCalculatedWidths == null || preCalculatedWidths.length < colCount)
				preCalculatedWidths = new int[colCount + 1];
			ImmConverterHelpers.initializeInts(preCalculatedWidths, 0);

			tableInfo.preCalculatedHeight = 0;
			for (int row = 0; row < rowList.size(); row++) {
				ImmConverterHelpers.MultiColumnTextRow mt = rowList.get(row);
				final String[] pureTexts = mt.getColnPureTexts();
				int rowMaxHeight = 0;
				boolean isSpecialFontRow = false;

				// call function 2 replace the font
				if (StringUtils.firstPosOfSubStrs(mt.htmlText, 0, oldHTMLStartTags, null) >= 0) {
					String[] htmlTexts = mt.getColnHtmlTexts();
					final int htmlColCount = htmlTexts.length;

					int col = 0;
					for (; col < colCount && col < htmlColCount; col++) {
						if (htmlTexts[col] != null) {
							// The added space stays in the cell text, not just in the measurement.
							if (htmlTexts[col].indexOf("Input") >= 0 || htmlTexts[col].indexOf("Randomize") >= 0
									|| htmlTexts[col].indexOf("Variables") >= 0 || htmlTexts[col].indexOf("Status") >= 0)
								htmlTexts[col] = htmlTexts[col] + " "; // expand the size a little
						}

						Font cellFont = null;
						if (htmlTexts[col] != null && !htmlTexts[col].isEmpty()
								&& StringUtils.firstPosOfSubStrs(htmlTexts[col], 0, oldHTMLStartTags, null) >= 0) {
							cellFont = CSStyleFile.createFontFromFontHtmlLine(mt.htmlText, defaultMonoFontName,
									lastUsedFontName);
							if (cellFont != null) {
								isSpecialFontRow = true;
								lastUsedFontName = cellFont.getName();
								CSStyleFile.getMaxTextWidthHeightOfText(cellFont, pureTexts[col], tableInfo.ptRet);

								if (preCalculatedWidths[col] < tableInfo.ptRet.x)
									preCalculatedWidths[col] = tableInfo.ptRet.x;
								if (rowMaxHeight < tableInfo.ptRet.y)
									rowMaxHeight = tableInfo.ptRet.y;
							}

							if (changeOldHTMLTagsToSpans(splitScratchBuf, htmlTexts[col], cmdDisplayListBuf)) {
								htmlTexts[col] = splitScratchBuf.toString();
								modified = true;
								// A row with at most one actual column also gets the converted
								// cell as its formattedText.
								if (mt.getActualColumnCount() <= 1)
									mt.formattedText = htmlTexts[col];
							}

							if (cellFont == null) {
								CSStyleFile.getMaxTextWidthHeightOfText(rowFontList, pureTexts[col], stdLineUseBold,
										tableInfo.ptRet);
								if (preCalculatedWidths[col] < tableInfo.ptRet.x)
									preCalculatedWidths[col] = tableInfo.ptRet.x;
								if (rowMaxHeight < tableInfo.ptRet.y)
									rowMaxHeight = tableInfo.ptRet.y;
							}
						}
					}
				}
				// Rows without an old font tag are measured with the standard row fonts. Their
				// widths count, but they add no height to the table.
				if (!isSpecialFontRow) {
					for (int col = 0; col < colCount && col < pureTexts.length; col++) {
						CSStyleFile.getMaxTextWidthHeightOfText(rowFontList, pureTexts[col], stdLineUseBold,
								tableInfo.ptRet);
						if (preCalculatedWidths[col] < tableInfo.ptRet.x)
							preCalculatedWidths[col] = tableInfo.ptRet.x;
					}
				}

				tableInfo.preCalculatedHeight += rowMaxHeight;
			}

			// calculate preCalculatedWidth
			tableInfo.preCalculatedWidth = 0;
			// Only the first colCount entries belong to this table. A reused array may be longer.
			for (int col = 0; col < colCount; col++)
				tableInfo.preCalculatedWidth += preCalculatedWidths[col];

			CSStyleFile.getMaxTextWidthHeightOfText(rowFontList, stdLineLongest, stdLineUseBold, tableInfo.ptRet);
			if (tableInfo.preCalculatedWidth < tableInfo.ptRet.x)
				tableInfo.preCalculatedWidth = tableInfo.ptRet.x;
			tableInfo.preCalculatedHeight += tableInfo.ptRet.y * stdLineLineCount;
			return modified;
		}

		StringBuilder getSplitScratchBuf() {
			if (splitScratchBuf == null)
				splitScratchBuf = new StringBuilder();
			splitScratchBuf.setLength(0);
			return splitScratchBuf;
		}

		String[] getSplitterLinesBuf(int count) {
			// use at least eight
			count = Math.max(((count + 1) / 4) * 4, 8);
			if (spliterLines == null || spliterLines.length < count)
				spliterLines = new String[count];
			ImmConverterHelpers.initializeStrs(spliterLines);
			return spliterLines;
		}

		int[] getSpaceGapEnds(int count) {
			// use at least eight
			count = Math.max(count + 1, 8);
			if (spaceGapEnds == null || spaceGapEnds.length < count)
				spaceGapEnds = new int[count];
			ImmConverterHelpers.initializeInts(spaceGapEnds, -1);
			return spaceGapEnds;
		}

		void restoreCmdDisplayStrs(StringBuilder in_lineBuffer, int probeIndex, int maxColn) {
			if (cmdDisplayKeys.size() <= 0)
				return;

			final String maxColStr = "" + maxColn;
			// Only keys for this probe are restored. Each key replaces only its first occurrence
			// in the buffer.
			final String keyStarts = "CMD_DISPLAY_" + probeIndex + "x";
			for (int index = 0; index < cmdDisplayKeys.size(); index++) {
				String key = cmdDisplayKeys.get(index);
				if (!key.startsWith(keyStarts))
					continue;
				int start = in_lineBuffer.indexOf(key);
				if (start < 0)
					continue;
				int end = start + key.length();
				String value = parseResultMap.get(key);
				in_lineBuffer.replace(start, end, value);

				if (maxColn != 1 && probeIndex >= 0) {
					StringUtils.replaceSubStrAll(in_lineBuffer, "colspan=\"1\"", maxColStr);
				}

				conditionallyRemoveTEXT_FLAGS(in_lineBuffer, start);
			}
		}

		// remove htmlBuf's words by subwordsLine
		static void removeWordsInSubStr(StringBuilder htmlBuf, int offset, String subwordsLine) {
			// The whole line is removed when it appears as one piece. Otherwise each
			// whitespace-separated word is removed at its first match at or after offset.
			int index = htmlBuf.indexOf(subwordsLine, offset);
			if (index >= 0) {
				htmlBuf.delete(index, index + subwordsLine.length());
			} else {
				// split subWordsLine and use two pointers
				index = StringUtils.skipSpacesBackward(subwordsLine, 0);
				while (index >= 0 && index < subwordsLine.length()) {
					int start = index;
					while (index < subwordsLine.length() && " \n\r\t".indexOf(subwordsLine.charAt(index)) < 0)
						index++;
					if (start < index) {
						String word = subwordsLine.substring(start, index);
						int k = htmlBuf.indexOf(word, offset);
						if (k >= 0)
							htmlBuf.delete(k, k + word.length());
					}

					index = StringUtils.skipSpacesBackward(subwordsLine, index);
				}
			}
		}

		/**
		 * Splits htmlStr into lines of about lineMaxLen visible characters and keeps the markup
		 * around each piece. The return value is the number of lines written by the loop. A final
		 * remainder line, if any, is stored at that index.
		 */
		int breakIntoMultipleLines(String[] breakenLinesOut, String htmlStr, String pureText, int lineMaxLen) {
			StringBuilder htmlBuf = getSplitScratchBuf();

			int rowIndex = 0;
			int subIndex = htmlStr.indexOf(pureText);
			// The plain text appears unbroken in the HTML, so each piece is cut out by position.
			// For "<b>hello world</b>" with a break at 6, the first line is "<b>hello </b>".
			if (subIndex >= 0) {
				int lastStart = 0;
				int subEndIndex = subIndex + pureText.length();
				int realPos = getRealWordBreakPoint(pureText, 0, lineMaxLen);

				// Stops when the break point reaches the end of the text, when none is found, or
				// when the output array is full.
				while (realPos >= 0 && realPos < pureText.length() && rowIndex < breakenLinesOut.length) {
					htmlBuf.setLength(0);
					htmlBuf.append(htmlStr);

					// the [0,lastStart) is already output
					if (lastStart > 0)
						htmlBuf.delete(subIndex, subIndex + lastStart);

					// extract the sub position
					if (realPos < pureText.length())
						htmlBuf.delete(subIndex + realPos, subEndIndex);

					breakenLinesOut[rowIndex] = htmlBuf.toString();
					rowIndex++;

					lastStart = realPos;
					realPos = getRealWordBreakPoint(pureText, realPos, lineMaxLen);
				}

				// Whatever is left after the last break becomes one more line.
				if (realPos >= pureText.length() && lastStart < pureText.length()) {
					htmlBuf.setLength(0);
					htmlBuf.append(htmlStr);
					htmlBuf.delete(subIndex, subIndex + lastStart);
					if (rowIndex < breakenLinesOut.length)
						breakenLinesOut[rowIndex] = htmlBuf.toString();
				}
			} else {
				// Tags split the plain text inside the HTML, so text outside the current piece is
				// removed word by word instead of by position.
				int lastStart = 0;
				int realPos = getRealWordBreakPoint(pureText, 0, lineMaxLen);
				while (realPos >= 0 && realPos < pureText.length() && rowIndex < breakenLinesOut.length) {
					htmlBuf.setLength(0);
					htmlBuf.append(htmlStr);

					// the [0,lastStart) is already output
					if (lastStart > 0) {
						String subFront = pureText.substring(0, lastStart);
						removeWordsInSubStr(htmlBuf, 0, subFront);
					}

					// extract the sub position
					if (realPos < pureText.length()) {
						String subFront = pureText.substring(realPos);
						removeWordsInSubStr(htmlBuf, realPos, subFront);
					}

					breakenLinesOut[rowIndex] = htmlBuf.toString();
					rowIndex++;

					lastStart = realPos;
					realPos = getRealWordBreakPoint(pureText, realPos, lineMaxLen);
				}

				if (realPos >= pureText.length() && lastStart < pureText.length()) {
					htmlBuf.setLength(0);
					htmlBuf.append(htmlStr);
					String subFront = pureText.substring(0, lastStart);
					removeWordsInSubStr(htmlBuf, lastStart, subFront);
					breakenLinesOut[rowIndex] = htmlBuf.toString();
				}
			}

			return rowIndex;
		}
	} // class CmdDispNReasonCache
}
