package com.dalteren.intermapper.text;

import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;
import java.awt.Point;
import java.util.List;
import java.util.Map;

public class ImmlToHtmlTableConverter
{
	private static String REAL_TEXT_FLAG = "$TX$";
	
	/**
	 * Index-aligned with statusTitleServerTagStarts. A start tag ending in "_start:" is closed by
	 * the entry here at the same index, so keep both arrays in the same order.
	 */
	private static final String statusTitleServerTagEnds[] =
	{
		REAL_TEXT_FLAG + "#cmd_display_end:",
		REAL_TEXT_FLAG + "#stats_end:",
		REAL_TEXT_FLAG + "#end:",

	};


	private static String parseNonTableText(String oldHMLText, Map<String, String> parsingInfo,
			CSStyleFile cssStyleFile, int maxCharsPerline)
	{
		// Marks and font tags are removed before measuring, leaving only the html body.
		oldHMLText = StringUtils.removeSubStrAll(oldHMLText, REAL_TEXT_FLAG, 0);
		oldHMLText = StringUtils.getContentOfHtmlTag(oldHMLText, 0, "html");
		oldHMLText = StringUtils.removeHtmlTag(oldHMLText, 0, "font", false);

	//+++++Get line information
		String longestPureText = "";
		int totalPureTextLen = 0;
		int shortestLen = 0;
		int maxWidth = 0;
		int secondMaxWidth = 0;
		int maxHeight = 0;
		int noEmptyLineCount = 0;
		int longestLineStart = 0;
		int longestLineEnd = 0;
		boolean bUsingBold = false;
		boolean longestLineBold = false;

		Point ptRet = new Point(0, 0);
		int index;
		String strLine;
		String strText;
		
		//.Skip a line end at the very start.
		index = StringUtils.minPosOfSubStrs(oldHMLText, 0, StringUtils.HTML_LINE_ENDS, true, ptRet);
		// A leading line end would give an empty first line, so drop it and search again from the
		// new start.
		if (index == 0)
		{
			index = StringUtils.HTML_LINE_ENDS[ptRet.y].length();
			oldHMLText = oldHMLText.substring(index);

			index = StringUtils.minPosOfSubStrs(oldHMLText, 0, StringUtils.HTML_LINE_ENDS, true, ptRet);
		}

		int lineCount = 0;
		int i = 0;
		List<CSStyleFile.FontInfo> rowFontList = cssStyleFile.getOptionPaneFonts();
		// Runs only while ptRet.y indexes a found line end.
		while (i < oldHMLText.length() && ptRet.y >= 0)
		{
			strLine = oldHMLText.substring(i, index);
			strText = StringUtils.getPureTextWithNoHtmlTag(strLine);
			// Take the line-end length now, because the width call below writes the text height
			// into ptRet.y. After that call ptRet.y no longer indexes HTML_LINE_ENDS.
			i = index + StringUtils.HTML_LINE_ENDS[ptRet.y].length();
			if (!strText.isEmpty())
			{
				boolean bIsBold = isLineUsingBold(strLine);

				int width = (int) CSStyleFile.getMaxTextWidthHeightOfText(rowFontList, strText,
						bIsBold, ptRet);
				if (maxWidth < width)
				{
					secondMaxWidth = maxWidth;

					maxWidth = width;
				}
				if (maxHeight < ptRet.y)
				{
					maxHeight = ptRet.y;
				}
				if ((!bUsingBold) && bIsBold)
				{
					bUsingBold = bIsBold;
				}
				
				// A shortestLen of 0 means not yet set, since a counted line always has at least
				// one char.
				if ((shortestLen == 0) || (shortestLen > strText.length()))
				{
					shortestLen = strText.length();
				}

				noEmptyLineCount++;
				totalPureTextLen += strText.length();
				if (longestPureText.length() < strText.length())
				{
					longestPureText = strText;
					longestLineBold = bIsBold;
					if (index < oldHMLText.length())
					{
						longestLineStart = index;
						longestLineEnd = index + strLine.length();
					}
					else
					{
						longestLineStart = oldHMLText.indexOf(strLine, longestLineStart);
						longestLineEnd = oldHMLText.length();
					}
				}
			}

			lineCount++;
			
			if (i < oldHMLText.length())
			{
				index = StringUtils.minPosOfSubStrs(oldHMLText, i, StringUtils.HTML_LINE_ENDS, true, ptRet);
				if (index < 0)
				{
					// The last line has no line end. Setting ptRet.y to 0 keeps the length lookup
					// valid and pushes i past the text end, which ends the loop.
					ptRet.y = 0;
					index = oldHMLText.length();
				}
			}
		}

		//.Split the longest line in two when the average line is beyond the allowed length and the longest one
		//  overflows the line end and is much longer than the shortest.
		int averageLen = (totalPureTextLen + noEmptyLineCount/2) / noEmptyLineCount;
		int longestLen = longestPureText.length();
		// The average above rounds half up: 95 chars over 3 lines gives (95+1)/3 = 32. It needs at
		// least one non-empty line, otherwise that division throws ArithmeticException. With
		// maxCharsPerline 30 the margin is 10, so a 45-char longest line beside a 20-char shortest
		// qualifies (45-30=15, 45-20=25).
		if ((averageLen > maxCharsPerline) && (noEmptyLineCount >= 2)
				&& ((longestLen - maxCharsPerline) >= maxCharsPerline/3)
				&& ((longestLen - shortestLen) >= maxCharsPerline/3))
		{
			totalPureTextLen -= longestLen;	//.Expect to split text into two lines.
			// noEmptyLineCount is at least 2 here. For example, 120 chars over 3 lines with a
			// 45-char longest line gives 75/2 = 37 as the break target.
			int otherAverage = totalPureTextLen / (noEmptyLineCount-1);
			int realPos = StringUtils.getWordBreakPoint(longestPureText, 0, otherAverage, true);
			// Accept only a break at or after the target that leaves at least one char for the
			// second part.
			if ((realPos >= otherAverage) && (realPos+1 < longestPureText.length()))
			{
				String first = longestPureText.substring(0, realPos).trim();
				String second = longestPureText.substring(realPos).trim();

				if (!(first.isEmpty() || second.isEmpty()))
				{
					StringBuilder newText = new StringBuilder(oldHMLText.substring(0, longestLineStart));
					String remainingStr = "";
					if (longestLineEnd < oldHMLText.length())
					{
						remainingStr = oldHMLText.substring(longestLineEnd);
					}

					int width1 = (int) CSStyleFile.getMaxTextWidthHeightOfText(rowFontList, first,
							longestLineBold, ptRet);
					int width2 = (int) CSStyleFile.getMaxTextWidthHeightOfText(rowFontList, second,
							longestLineBold, ptRet);
					
					// The longest line is replaced by its two halves, so the width is rebuilt from
					// the earlier maximum and the two new widths.
					maxWidth = secondMaxWidth;
					if (maxWidth < width1)
					{
						maxWidth = width1;
					}
					if (maxWidth < width2)
					{
						maxWidth = width2;
					}
					
					// The halves are pure text with their tags stripped. Only bold is restored;
					// any other markup of that line is dropped.
					if (longestLineBold)
					{
						first = "<b>" + first + "</b>";
						second = "<b>" + second + "</b>";
					}

					newText.append(first);
					newText.append("<br>");
					
					newText.append(second);
					
					// Both counts grow by one for the added line, and lineCount feeds the height
					// below.
					noEmptyLineCount++;
					lineCount++;

					if (!remainingStr.isEmpty())
					{
						newText.append("<br>");

						newText.append(remainingStr);
					}

					oldHMLText = newText.toString();
				}
			}
		}
		
		// One extra line height is included: 5 lines at 14 px give 14*6 = 84.
		int totalHeight = (maxHeight * (lineCount + 1));

		// All values are stored as strings. longestLine holds the text as it was before any split.
		parsingInfo.put("minWidth", "" + maxWidth);
		parsingInfo.put("minHeight", "" + totalHeight);
		parsingInfo.put("lineHeight", "" + maxHeight);
		parsingInfo.put("longestLine", longestPureText);
		parsingInfo.put("lineCount", "" + lineCount);
		parsingInfo.put("usingBold", "" + bUsingBold);

		return oldHMLText;
	}

	public static String convertIMMLtoHTMLPlain(char[] txt, int length, Map<String, String> parsingInfo,
			CSStyleFile cssStyleFile, int maxCharsPerline)
	{
	//+++++PARSING ALL IMML
		StringBuilder builder = new StringBuilder(length);

		List<CSStyleFile.FontInfo> rowFontList = cssStyleFile.getOptionPaneFonts();
		// Used when the style file gives no option pane fonts; otherwise the first font's size
		// applies.
		int defaultFontSize = 11;
		if ((rowFontList != null) && (rowFontList.size() >= 1))
		{
			defaultFontSize = rowFontList.get(0).font.getSize();
		}

		// Text is marked with REAL_TEXT_FLAG here, and parseNonTableText removes the marks again.
		IMDocument.convertIMMLtoHTML_Intern(txt, 0, length, REAL_TEXT_FLAG, builder, defaultFontSize, null, null);

		String oldHtmlText = builder.toString();

		return parseNonTableText(oldHtmlText, parsingInfo, cssStyleFile, maxCharsPerline);
	}

	/**
	 * Returns the text from the first "<b>" through the end of the next "<font ...>" tag. For
	 * example, a title line yields "<b><font color=#108010>". Returns empty when there is no
	 * "<b>", or when no "<font " is followed by more text. An unclosed font tag runs to the end.
	 */
	static String getStatusTitlePattern(String lineText)
	{
		int i;

		i = lineText.indexOf("<b>");
		if (i >= 0)
		{
			int i2 = i;
			{
				final int colorIndent = "<font ".length();
				while ((i+colorIndent < lineText.length()) && (!lineText.startsWith("<font ", i)))
				{
					i++;
				}
				if ((i+colorIndent < lineText.length()) && lineText.startsWith("<font ", i))
				{
					i += colorIndent;//.skip "<font "
					while ((i < lineText.length()) && (lineText.charAt(i) != '>'))
					{
						i++;
					}
					if ((i < lineText.length()) && (lineText.charAt(i) == '>'))
					{
						i++;//.skip the ending of "<font" tag
					}
					
					return lineText.substring(i2, i);
				}
			}
		}

		return "";
	}

	
	/**
	 * Returns the index of the first char past spaces and whole tags. An unclosed '<' gives
	 * strIn.length().
	 */
	static int skipSpacesAndHtmlTags(String strIn, int index)
	{
		int i, j;

		//.Skip spaces and HTML tags forward.
		i = StringUtils.skipSpacesForward(strIn, index);
		while ((i < strIn.length()) && (strIn.charAt(i)=='<'))
		{
			//.Skip the <tag>
			j = strIn.indexOf('>', i + 1);
			if (j >= 0)
			{
				i = StringUtils.skipSpacesForward(strIn, j + 1);
			}
			else
			{
				i = strIn.length();
				break;
			}
		}

		return i;
	}
	
	
	/**
	 * Returns the smaller start of str1 and str2 when they touch or are separated only by spaces
	 * and tags, else -1. An endIndex <= 0 means the whole string. For str1 "<font color=x>" and
	 * str2 "<b>" in "<b> <i><font color=x>", the space and "<i>" are skipped and 0 is returned.
	 */
	static int getIndexOfSubStrsTogether(String strIn, int index, int endIndex, String str1, String str2)
	{
		int i = strIn.indexOf(str1, index);
		if (i < 0)
		{
			return -1;
		}
		
		int j = strIn.indexOf(str2, index);
		if (j < 0)
		{
			return -1;
		}
		
		if (endIndex <= 0)
		{
			endIndex = strIn.length();
		}
		
		int L1 = str1.length();
		int L2 = str2.length();
		int L = Math.min(L1, L2);
		while ((i >= 0) && (j >= 0)
				&& (Math.min(i, j) <= endIndex))
		{
			int i2 = i;
			int j2 = j;
			if (((i + L1) == j) || ((j + L2) == i))
			{
				return Math.min(i, j);
			}
			else if (i < j)
			{
				//.Skip spaces and tags forward until str2.
				i = StringUtils.skipSpacesForward(strIn, i + L1);
				while ((i < j) && (strIn.charAt(i)=='<') && (!strIn.startsWith(str2, i)))
				{
					//.Skip the <tag>
					int k = strIn.indexOf('>', i + 1);
					if (k >= 0)
					{
						i = StringUtils.skipSpacesForward(strIn, k + 1);
					}
					else
					{
						i = strIn.length();
					}
				}

				if ((i >= 0) && ((i + L2) <= strIn.length()))
				{
					if (strIn.startsWith(str2, i))
					{
						return i2;
					}
				}
				i2 = i;
			}
			else if (j < i)
			{
				//.Skip spaces and tags forward until str1.
				j = StringUtils.skipSpacesForward(strIn, j + L2);
				while ((j < i) && (strIn.charAt(j)=='<') && (!strIn.startsWith(str1, j)))
				{
					//.Skip the <tag>
					int k = strIn.indexOf('>', j + 1);
					if (k >= 0)
					{
						j = StringUtils.skipSpacesForward(strIn, k + 1);
					}
					else
					{
						j = strIn.length();
					}
				}

				if ((j >= 0) && ((j + L1) <= strIn.length()))
				{
					if (strIn.startsWith(str1, j))
					{
						return j2;
					}
				}
				j2 = j;
			}

			// Resume past the earlier match by the shorter length, so the same pair is not tried
			// again.
			i2 = Math.min(i2, j2) + L;
			i = strIn.indexOf(str1, i2);
			j = strIn.indexOf(str2, i2);
		}
		
		return -1;
	}
	
	/**
	 * Gives the smaller value when both are non-negative, otherwise the larger: (3,7) gives 3,
	 * (5,-1) gives 5, (-1,-1) gives -1.
	 */
	static int smallestPositive(int v1, int v2)
	{
		if ((v1 >= 0) && (v2 >= 0))
		{
			return Math.min(v1, v2);
		}
		else
		{
			return Math.max(v1, v2);
		}
	}
	
	
	//.Finds the next status title by the title pattern, its colour with bold, or a known title line.
	static int getIndexOfTitlePatternNKnownTitles(String wholeHtmlStr, int index, int endIndex, Point ptRet,
			ConverterCache convCache)
	{
		// An endIndex that is negative or past the text means up to the last char.
		if (endIndex < 0)
		{
			endIndex = wholeHtmlStr.length()-1;
		}
		if (endIndex >= wholeHtmlStr.length())
		{
			endIndex = wholeHtmlStr.length()-1;
		}

		// A full pattern match does not return at once. It only skips the colour-with-bold search
		// and falls through to the line checks.
		int index2 = wholeHtmlStr.indexOf(convCache.STATUS_TITLE_PATTERN, index);
		if (index2 < 0)
		{
			int index3 = getIndexOfSubStrsTogether(wholeHtmlStr, index, endIndex,
					convCache.STATUS_TITLE_PATTERN_COLOR, "<b>");
			if ((index3 >= 0) && (index3 <= endIndex))
			{
				return index3;
			}
		}
		
		//.Check the lines at each title colour or bold position.
		index2 = StringUtils.minPosOfSubStrs2(wholeHtmlStr, index, convCache.STATUS_TITLE_PATTERN_COLOR,
				"<b>", ptRet);
		if ((index2 >= 0) && (index2 < endIndex))
		{
			while ((index2 >= 0) && (index2 <= endIndex))
			{
				int startIndex = StringUtils.indexOfLineStart(wholeHtmlStr, index2, true);
				int endIndex2 = StringUtils.indexOfLineEnd(wholeHtmlStr, index2, true);
				if (endIndex2 < 0)
				{
					endIndex2 = wholeHtmlStr.length();
				}
				String strLine = wholeHtmlStr.substring(startIndex, endIndex2);
				strLine = isStatusTitleLine(strLine, ptRet, convCache);
				if (strLine != null)
				{
					if (!strLine.isEmpty())
					{
						return index2;
					}
				}
				
				index2 = StringUtils.minPosOfSubStrs2(wholeHtmlStr, index, convCache.STATUS_TITLE_PATTERN_COLOR,
						"<b>", ptRet);
				if (index2 >= 0)
				{
					// Read ptRet.y straight after the search above, since isStatusTitleLine resets
					// ptRet. A value of 0 means the title colour matched, otherwise "<b>" matched.
					int size = (ptRet.y == 0) ? convCache.STATUS_TITLE_PATTERN_COLOR.length() : "<b>".length();
					index = index2 + size;
				}
			}
		}

		return -1;
	}
	
	static String removedStrsOnTitleFront[] =
	{
		REAL_TEXT_FLAG,
		"</font>",
		"</b>",
	};

	static String removedStrsOnTitleEnd[] =
	{
		REAL_TEXT_FLAG,
		"</b>",
	};
	
	static String removedStrsFront_HtmlContent[] =
	{
		"</font>",
		"<br>",
	};

	//RETURN = -1: empty input or no title found, otherwise the index where the next search goes on.
	static int getTableHtmlConttent(String wholeHtmlStr, int index, StringBuilder titleBuf, StringBuilder tableContent,
			Point ptRet, ConverterCache convCache)
	{
		// Both buffers are cleared first, so they never keep text from an earlier call, even on a
		// -1 return.
		if (titleBuf != null)
		{
			titleBuf.setLength(0);
		}
		if (tableContent != null)
		{
			tableContent.setLength(0);
		}

		if ((wholeHtmlStr == null) || (wholeHtmlStr.length() == 0))
		{
			return -1;
		}
		
		int index2 = -1;
		int index3 = -1;
		int index4 = -1;
		
		String str7 = wholeHtmlStr.substring(index);
		int str7Len = str7.length();

		int tagKnownId = -1;
		int index1 = -1;
		index2 = StringUtils.minPosOfSubStrs(wholeHtmlStr, index, statusTitleServerTagStarts, true, ptRet);
		if (index2 >= 0)
		{
			// Keep the tag index before the title search, which overwrites ptRet.
			tagKnownId = ptRet.y;
			index1 = getIndexOfTitlePatternNKnownTitles(wholeHtmlStr, index, index2, ptRet, convCache);
			// A title before the server tag takes precedence, and the tag is dropped.
			if ((index1 >= 0) && (index1 < index2))
			{
				index2 = -1;
			}
		}
		else
		{
			index1 = getIndexOfTitlePatternNKnownTitles(wholeHtmlStr, index, -1, ptRet, convCache);
		}
		
		if ((index1 < 0) && (index2 < 0))
		{
			//.No title found: the current line is the title, the rest is the content.
			int index5 = StringUtils.indexOfLineStart(wholeHtmlStr, index, true);
			index3 = StringUtils.indexOfLineEnd(wholeHtmlStr, index, true);
			if (titleBuf != null)
			{
				titleBuf.append(wholeHtmlStr.substring(index5, index3));
			}
			// A plain line used as title may be followed by a title line. That line is joined to
			// the title and left out of the content; index3+1 steps over the line end.
			if ((titleBuf != null) && (titleBuf.indexOf("<b>") < 0) && (titleBuf.indexOf("<font ") < 0))
			{
				index4 = StringUtils.indexOfLineEnd(wholeHtmlStr, index3+1, true);
				String str23 = wholeHtmlStr.substring(index3, index4);
				String str77 = isStatusTitleLine(str23, ptRet, convCache);
				if ((str77 != null) && (!str77.isEmpty()))
				{
					titleBuf.append(str23);
					index3 = index4;
				}
			}
			if (tableContent != null)
			{
				tableContent.append(wholeHtmlStr.substring(index3));
			}
			
			// This -1 still comes with the title and content filled, and the content runs to the
			// end of the text.
			return -1;
		}
		
		if ((index2 >= 0)
				&& (tagKnownId >= 0) && statusTitleServerTagStarts[tagKnownId].endsWith("_start:"))
		{
			// Content runs through the matching end tag, or to the end of the text when the end
			// tag is absent. Since index is left unchanged, the title comes from the line at the
			// search start.
			index4 = wholeHtmlStr.indexOf(statusTitleServerTagEnds[tagKnownId], index2);
			if (index4 >= 0)
			{
				index4 += statusTitleServerTagEnds[tagKnownId].length();
			}
			else
			{
				index4 = wholeHtmlStr.length();
			}
		}
		else if ((index1 >= 0) && (index2 >= 0))
		{
			index = Math.min(index1, index2);
		}
		else
		{
			index = Math.max(index1, index2);
		}
		
		if (index < 0)
		{
			index3 = wholeHtmlStr.length();
		}
		else
		{
			int index5 = StringUtils.indexOfLineStart(wholeHtmlStr, index, true);
			if (index5 < 0)
			{
				index5 = 0;
			}
			index3 = StringUtils.indexOfLineEnd(wholeHtmlStr, index, true);
			if (titleBuf != null)
			{
				titleBuf.append(wholeHtmlStr.substring(index5, index3));

				if ((titleBuf.indexOf("<b>") < 0) && (titleBuf.indexOf("<font ") < 0))
				{
					index4 = StringUtils.indexOfLineEnd(wholeHtmlStr, index3+1, true);
					String str23 = wholeHtmlStr.substring(index3, index4);
					String str77 = isStatusTitleLine(str23, ptRet, convCache);
					if ((str77 != null) && (!str77.isEmpty()))
					{
						titleBuf.append(str23);
						index3 = index4;
					}
				}
			}
		}

		if (index3 < 0)
		{
			return wholeHtmlStr.length();
		}
		// A range already fixed above is returned as is.
		if (index4 >= index3)
		{
			if (tableContent != null)
			{
				tableContent.append(wholeHtmlStr.substring(index3, index4));
			}
			
			return index4;
		}

		//.The content ends at the next title or server tag.
		index1 = -1;
		index2 = StringUtils.minPosOfSubStrs(wholeHtmlStr, index3, statusTitleServerTagStarts, true, ptRet);
		if (index2 >= 0)
		{
			index1 = getIndexOfTitlePatternNKnownTitles(wholeHtmlStr, index3, index2, ptRet, convCache);
			if ((index1 >= 0) && (index1 < index2))
			{
				index2 = -1;
			}
		}
		else
		{
			index1 = getIndexOfTitlePatternNKnownTitles(wholeHtmlStr, index3, -1, ptRet, convCache);
		}
		
		if ((index1 < 0) && (index2 < 0))
		{
			index4 = wholeHtmlStr.length();
		}
		else if ((index1 >= 0) && (index2 >= 0))
		{
			index4 = Math.min(index1, index2);
		}
		else
		{
			index4 = Math.max(index1, index2);
		}
		
		// Content stops at the start of the line holding the next title, so the next call begins
		// at that line.
		if ((index4 >= 0) && (index4 < wholeHtmlStr.length()))
		{
			int index5 = StringUtils.indexOfLineStart(wholeHtmlStr, index4, true);
			index4 = index5;
		}
		if (tableContent != null)
		{
			tableContent.append(wholeHtmlStr.substring(index3, index4));
		}
		return index4;
	}//.getTableHtmlConttent()


	/**
	 * Returns the title text found in the row, or "" when the row is empty or not a title line.
	 * ptRet starts at (-1,-1). As a side effect, the first title found sets the patterns in
	 * convCache.
	 */
	static String isStatusTitleLine(String rowText, Point ptRet, ConverterCache convCache)
	{
		if (ptRet != null)
		{
			ptRet.x = -1;
			ptRet.y = -1;
		}
		if ((rowText == null) || (rowText.length() == 0))
		{
			return "";
		}
		
		String rowTableType = "";
		//.ptRet.x becomes 0 for a known title word and 2 for a title found by its colour or bold.
		int index1 = StringUtils.minPosOfSubStrs(rowText, 0, statusTitleServerTagStarts, true, ptRet);
		int index2 = -1;
		if (index1 >= 0)
		{
			StringUtils.removeSubStrAll(rowText, statusTitleServerTagStarts[ptRet.y], index1);
			index2 = StringUtils.minPosOfSubStrs(rowText, index1, sure_statusTitleTags, true, ptRet);
		}
		else
		{
			index2 = StringUtils.minPosOfSubStrs(rowText, 0, sure_statusTitleTags, true, ptRet);
		}
		if (index2 >= 0)
		{
			rowTableType = sure_statusTitleTags[ptRet.y];
		}
		else
		{
			index2 = StringUtils.minPosOfSubStrs(rowText, 0, maybe_statusTitleTags, true, ptRet);
			if (index2 >= 0)
			{
				String maybe = maybe_statusTitleTags[ptRet.y];
				int maybeStart = rowText.indexOf(maybe);
				if ((maybeStart >= 0) && (maybeStart+maybe.length() < rowText.length())
						&& (rowText.charAt(maybeStart+maybe.length()) == ':'))
				{
					//.Names followed by ':' like "Packet:" are not titles.
					index2 = -1;
				}
				else if (convCache.STATUS_TITLE_PATTERN_COLOR.isEmpty())
				{
					// With no colour pattern learned yet, a maybe-title counts only if a "<b>"
					// ends at or before it.
					int backIndex = rowText.lastIndexOf("<b>", maybeStart);
					if ((backIndex >= 0) && (backIndex+"<b>".length() <= maybeStart))
					{
						rowTableType = maybe;
					}
					else
					{
						index2 = -1;
					}
				}
				else if (maybeStart >= 0)
				{
					// Otherwise the colour pattern, or failing that a "<b>", must end at or before
					// the word.
					int backIndex = rowText.lastIndexOf(convCache.STATUS_TITLE_PATTERN_COLOR, maybeStart);
					if ((backIndex >= 0) && (backIndex+convCache.STATUS_TITLE_PATTERN_COLOR.length() <= maybeStart))
					{
						rowTableType = maybe;
					}
					else
					{
						backIndex = rowText.lastIndexOf("<b>", maybeStart);
						if ((backIndex >= 0) && (backIndex+"<b>".length() <= maybeStart))
						{
							rowTableType = maybe;
						}
						else
						{
							index2 = -1;
						}
					}
				}
			}
		}

		if (ptRet != null)
		{
			if (!rowTableType.isEmpty())
			{
				if (index2 >= 0)
				{
					ptRet.x = 0;
					ptRet.y = 0;
				}
			}
		}

		//.Learn the title pattern(STATUS_TITLE_PATTERN) from the first known title line.
		if ((!rowTableType.isEmpty()) && (convCache.STATUS_TITLE_PATTERN.isEmpty()))
		{
			String tempPattern = getStatusTitlePattern(rowText);
			if ((tempPattern != null) && (!tempPattern.isEmpty()))
			{
				convCache.STATUS_TITLE_PATTERN = tempPattern;
			}
			else
			{
				//.Default title pattern.
				convCache.STATUS_TITLE_PATTERN = "<b><font color=#108010>";
			}

			//.Make this simple color pattern like "<font color=#108010>" followed by REAL_TEXT_FLAG.
			int colorStart = convCache.STATUS_TITLE_PATTERN.lastIndexOf("<font ");
			if (colorStart >= 0)
			{
				int colorForward = convCache.STATUS_TITLE_PATTERN.indexOf('>', colorStart);
				if (colorForward < 0)
				{
					// A font tag without '>' is taken up to the end of the pattern.
					colorForward = convCache.STATUS_TITLE_PATTERN.length() - 1;
				}

				convCache.STATUS_TITLE_PATTERN_COLOR = convCache.STATUS_TITLE_PATTERN.substring(colorStart, colorForward+1)
						+ REAL_TEXT_FLAG;
			}
		}

		//.No known title: decide by the title colour and bold.
		if ((index2 < 0) && (index1 < 0) && (!convCache.STATUS_TITLE_PATTERN.isEmpty()))
		{
			int index11 = rowText.indexOf(convCache.STATUS_TITLE_PATTERN_COLOR);
			int index22 = rowText.indexOf("<b>");
			// Colour and bold together mark a title. With only one of them, the row counts only
			// when getColumnSplitIndex returns a negative index.
			if ((index11 >= 0) && (index22 >= 0))
			{
				rowTableType = StringUtils.getPureTextWithNoHtmlTag3(rowText, " \t\r\n;,", REAL_TEXT_FLAG, 1);
				ptRet.x = 2;
			}
			else if ((index11 >= 0) || (index22 >= 0))
			{
				index2 = getColumnSplitIndex(rowText, REAL_TEXT_FLAG);
				if (index2 < 0)
				{
					rowTableType = StringUtils.getPureTextWithNoHtmlTag3(rowText, " \t\r\n;,", REAL_TEXT_FLAG, 1);
					ptRet.x = 2;
				}
			}
		}

		return rowTableType;
	}//.isStatusTitleLine()
}
