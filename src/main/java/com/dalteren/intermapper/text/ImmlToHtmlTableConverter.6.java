package com.dalteren.intermapper.text;

import com.dalteren.gui.GUIResources;
import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;
import java.awt.Point;
import java.util.Map;

/**
 * Converts IMML text into HTML tables: status colour and hyperlink adjustments,
 * table end handling, and building of probe and statistics tables.
 */
public class ImmlToHtmlTableConverter {

	/////////// Module fields ///////////////////////

	private static final String[] TABLE_ROW_STARTS = { "<tr ", "<tr>" };

	private static String REAL_TEXT_FLAG = "$TX$";

	/**
	 * Entries come in pairs, the English name at an even index and its localized text right after
	 * it; index/2 selects the matching entry in deviceStatusImageNames.
	 */
	static final String[] localized_statusTypes = new String[] {
		"OK",			GUIResources.getText("column", "OK"),
		"Up",			GUIResources.getText("column", "Up"),
		"Down",			GUIResources.getText("column", "Down"),
		"Warn",		GUIResources.getText("column", "Warn"),
		"Critical",	GUIResources.getText("column", "Critical")
	};

	/**
	 * Same layout and order as localized_statusTypes; only the English names differ, in upper
	 * case.
	 */
	static final String[] localized_statusTypes_UPPER = new String[] {
		"OK",		GUIResources.getText("column", "OK"),
		"UP",			GUIResources.getText("column", "Up"),
		"DOWN",		GUIResources.getText("column", "Down"),
		"WARN",	GUIResources.getText("column", "Warn"),
		"CRITICAL",GUIResources.getText("column", "Critical")
	};

	/**
	 * One image per status pair; OK and Up share the okay image.
	 */
	static final String[] deviceStatusImageNames = new String[] {
		"status_okay_12.png",
		"status_okay_12.png",
		"status_down_12.png",
		"status_warning_12.png",
		"status_critical_12.png"
	};

	private static final String StrlastUpdated = REAL_TEXT_FLAG + "Last updated";
	private static final String StrlastUpdate_localized = REAL_TEXT_FLAG + GUIResources.getText("column", "Last updated");

	// status names come in pairs: the English name followed by its localized text
	static void modifyStatusTypesColor(StringBuilder stringBuf, CSStyleFile css) {
		for (int i=0; i<localized_statusTypes.length; i+=2) {
			String newColorStr = css.getStatusColorStr(localized_statusTypes[i]);
			if (newColorStr==null || newColorStr.isEmpty())
				continue;

			replaceStatusColor(stringBuf, localized_statusTypes[i], newColorStr);

			// Skipped when the upper-case form is the same, as for "OK", so the colour is not
			// replaced twice.
			if (!localized_statusTypes[i].equals(localized_statusTypes_UPPER[i]))
				replaceStatusColor(stringBuf, localized_statusTypes_UPPER[i], newColorStr);

			// Skipped when the localized text equals the English name ignoring case, as for an
			// untranslated "Up".
			if (!localized_statusTypes[i].equalsIgnoreCase(localized_statusTypes[i+1]))
				replaceStatusColor(stringBuf, localized_statusTypes[i+1], newColorStr);
		}
	}

	static String HYPERLINK_START = "<a href=\"";
	static String[] HYPERLINK_BACKSTOPS = new String[] { "</tr>", "<tr", "<caption" };

	static void modifyStatusHyperLinkColor(StringBuilder stringBuf, CSStyleFile css) {
		int index;
		boolean hasHyperLinkOnTitle = css.hasHyperLinkOnTitleClass();
		boolean hasHyperLink = css.hasHyperLinkClass();

		if (hasHyperLink || hasHyperLinkOnTitle) for (index = stringBuf.indexOf(HYPERLINK_START); index>=0; index+=HYPERLINK_START.length(), index = stringBuf.indexOf(HYPERLINK_START, index)) {
			int k = StringUtils.walkBackUntilString(stringBuf, "<font", index);

			// A result of at least the tag length means "<font" was found; the value points just
			// past it.
			if (k>="<font".length()) {
				int m = stringBuf.indexOf(">", k+1);
				k -= "<font".length();
				stringBuf.delete(k, m);
				k = stringBuf.indexOf("</font>", k);
				m = stringBuf.indexOf("</td>", k);

				// The closing tag is removed only when it lies inside the same cell, before
				// "</td>".
				if (k > 0 && k < m)
					stringBuf.delete(k, k + "</font>".length());
			}

			if (hasHyperLinkOnTitle) {
				// Walks back to the nearest row or caption start so that only the enclosing row is
				// tested for a title class.
				k = StringUtils.walkBackUntilStrings(stringBuf, HYPERLINK_BACKSTOPS, index, 0, null);

				if (k >= 0) {
					String stemp = stringBuf.substring(k, index);
					if (stemp.indexOf("probe-subtitle") >= 0 || stemp.indexOf("main-status-cap") >= 0 || stemp.indexOf("nested-head") >= 0) {
						int m = stringBuf.indexOf("</td>", index);
						k = stringBuf.indexOf(">", index);

						// Inserts before the ">" that ends the anchor tag, provided that tag ends
						// inside the current cell.
						if (k>=0 && k < m)
							stringBuf.insert(k, " class=\"on-title\"");
					}
				}
			}
		}
	}

	static void modifyStatusItalicExtra(StringBuilder stringBuf, CSStyleFile css) {
		String colorStr = css.getDivStatusExtraColorStr();
		if (colorStr == null || colorStr.isEmpty())
			return;

		String oldSearchStr = "<i><font color=#";
		int index = stringBuf.indexOf(oldSearchStr);
		if (index<0)
			return;

		index += oldSearchStr.length();
		
		int k = stringBuf.indexOf(">", index);
		if (k>=0) {
			int i = index;

			while (i<k && StringUtils.isHexDigit(stringBuf.charAt(i)))
				i++;

			if (i>index) {
				// Starts one character back so the colour includes its '#', matching the form of
				// colorStr.
				String oldColor = stringBuf.substring(index-1, i);

				if (!oldColor.equalsIgnoreCase(colorStr)) {
					// Takes in the closing '>' so only the whole opening tag is matched.
					if (i<stringBuf.length() && stringBuf.charAt(i)=='>')
						i++;

					oldSearchStr += stringBuf.substring(index, i);

					// The colour read from the first italic font tag is changed wherever that
					// exact tag appears; tags with other colours stay as they are.
					String searchStr = StringUtils.replaceSubStrAll(oldSearchStr, oldColor, colorStr);
					StringUtils.replaceSubStrAll(stringBuf, 0, oldSearchStr, searchStr);
				}
			}
		}
	}

	/**
	 * Removes trailing rows marked "empty-space-row", repeating while the last row is one, and
	 * returns how many were removed. No rows are removed when there is no "</tr>" or a
	 * "CMD_DISPLAY_" follows it. "</table>" is always appended unless the text already ends with
	 * it.
	 */
	static int handleTableEnd(StringBuilder stringBuf, boolean removeLastSpaceLine, Point ptRet) {
		int removedLine = 0;
		if (removeLastSpaceLine) {
			// walkBackUntilStrings needs a Point to report which row start it matched.
			if (ptRet==null)
				ptRet = new Point(0, 0);

			int index = stringBuf.indexOf("</tr>");
			if (index>=0 && stringBuf.indexOf("CMD_DISPLAY_", index)<0) {
				int len, spaceRowIndex, rowStartIndex;
				len = stringBuf.length();
				while (len > 0) {
					rowStartIndex = StringUtils.walkBackUntilStrings(stringBuf, TABLE_ROW_STARTS, len, 0, ptRet);

					spaceRowIndex = stringBuf.indexOf("empty-space-row", rowStartIndex);
					if (spaceRowIndex<0)
						break;
					
					// walkBackUntilStrings leaves ptRet.y set to the alternative it matched ("<tr
					// " or "<tr>"), so subtracting that string's length moves back to the start of
					// the row tag before the row is deleted.
					rowStartIndex -= TABLE_ROW_STARTS[ptRet.y].length();
					stringBuf.delete(rowStartIndex, len);
					removedLine++;
					len = stringBuf.length();
				}
			}
		}

		if (!StringUtils.isEndingWith(stringBuf, "</table>", true)) {
			stringBuf.append("\n").append("</table>").append("\n");
		}

		return removedLine;
	}

	/**
	 * True when the last row, from its row start, holds the empty-space marker or the last-updated
	 * text in English or localized form; false when there is no row at all.
	 */
	static boolean isLastLineEmptyOrLastUpdate(StringBuilder buf) {
		int startIndex = buf.length();
		int lineStart = StringUtils.walkBackUntilStrings(buf, TABLE_ROW_STARTS, startIndex, 0, null);
		if (lineStart<0)
			return false;

		String tempStr = buf.substring(lineStart);
		int index = tempStr.indexOf("empty-space-row");

		if (index<0) {
			index = tempStr.indexOf(StrlastUpdated);

			if (index<0) {
				index = tempStr.indexOf(StrlastUpdate_localized);
			}
			
			return index>=0;
		}

		return true;
	}

	static void formatPowerShellStdout(StringBuilder bufferOut, String pwdStdoutText, String lineBreakReplaced, int probeIndex, CmdDispNReasonCache convCache) {
		int index = pwdStdoutText.indexOf("<br>");
		int offset=0;
		String line, pureText;
		boolean frontHasSpace;

		bufferOut.setLength(0);

		// Runs while a "<br>" remains or text follows the last one, so "a<br>b" gives two lines
		// and a trailing "<br>" adds no empty line.
		while (index>=0 || offset < pwdStdoutText.length()) {
			if (index>=0)
				line = pwdStdoutText.substring(offset, index);
			else
				line = pwdStdoutText.substring(offset);

			pureText = StringUtils.getPureTextWithNoHtmlTag3(line, ":;,", REAL_TEXT_FLAG, 1);

			frontHasSpace = false;
			for (int k=0; k<pureText.length(); k++) {
				if (" \t".indexOf(line.charAt(k))<0)
					break;
				
				// Leading whitespace becomes non-breaking spaces, four per tab and one per space.
				if (line.charAt(k)=='\t')
					bufferOut.append("&#160;&#160;&#160;&#160;");
				else
					bufferOut.append("&#160;");

				frontHasSpace = true;
			}

			// Recorded before trimming, so leading whitespace counts toward the longest line.
			convCache.updateLongestSingle(pureText, probeIndex);

			if (frontHasSpace)
				pureText = pureText.trim();

			bufferOut.append("&#160;&#160;");
			bufferOut.append(pureText);
			bufferOut.append(lineBreakReplaced);

			if (index>=0) {
				offset=index+"<br>".length();
				index = pwdStdoutText.indexOf("<br>", offset);
			}
			else
				offset = pwdStdoutText.length();
		}

		return;
	}

	public static String convertIMMLtoHTMLTable(char[] hmlText, int strOff, int strLen, Map<String, String> rowIdStringsPool, CSStyleFile cssStyleFile) {
		return "";
	}

	/**
	 * The provided string is expected to represent a device status, such as UP or DOWN. This method converts 
	 * the string to an image name:
	 * @param statusStr - OK, Up, Down, Warn, Critical, or their localized texts.
	 * @return a image file name matching the status string, or null if the status is unknown
	 */
	public static String getProbeStatusImageName(String statusStr) {
		int index = getLocalizableTextIndex(localized_statusTypes, statusStr, false);
		if (index<0)
			return null;
		// For example "Down" (index 4) or its localized text (index 5) both give entry 2,
		// status_down_12.png.
		return deviceStatusImageNames[index/2];
	}

	// each member probe starts with a #prbn: header line, followed by its status text
	static int makeMemberProbesTables(String memprobStr, CSStyleFile cssStylefile, ConverterCache convCache, Point ptRet) {
		int prnbStart = memprobStr.indexOf("#prbn:");

		if (prnbStart < 0) {
			return 0;
		}

		StringBuilder probeContent = convCache.getProbeContentBufferr(2*1024);
		StringBuilder lineBuff = convCache.getLineBuffer(1024);
		int probeIndex = 0;
		lineBuff.setLength(0);
		
		while (prnbStart >= 0 && prnbStart < memprobStr.length()) {
			int lineEnd = StringUtils.skipOverLineEnd(memprobStr, prnbStart, true);
			int next_prnbIndex, next_lineStart, lineStart = StringUtils.indexOfLineStart(memprobStr, prnbStart, true);
			String header = memprobStr.substring(lineStart, lineEnd);

			next_prnbIndex = memprobStr.indexOf("#prbn:", lineEnd);
			if (next_prnbIndex < 0) {
				next_prnbIndex = memprobStr.length();
			}
			next_lineStart = StringUtils.indexOfLineStart(memprobStr, next_prnbIndex, true);
			if (next_lineStart < 0) {
				next_lineStart = memprobStr.length();
			}
			else if (next_lineStart==0 && next_prnbIndex>=memprobStr.length())
				next_lineStart = memprobStr.length();

			String probeHtmlStr = memprobStr.substring(lineEnd, next_lineStart);
			// Advanced before the empty check, so skipping an empty segment still moves the loop
			// forward.
			prnbStart = next_prnbIndex;

			if (probeHtmlStr == null || probeHtmlStr.isEmpty()) {
				continue;
			}

			int addedRowCount = parseHTMLForStatusSections(probeContent, probeHtmlStr, probeIndex, cssStylefile, convCache, ptRet);

			if (addedRowCount>0) {
				if (header.indexOf("#prbn:")>=0) {
					header = StringUtils.removeSubStrAll(header, "#prbn:", 0);
				}

				String probeId = makeProbeTableNameRow(probeIndex, header, lineBuff, cssStylefile);
				if (probeId ==null || probeId.isEmpty())
					continue;

				// The probe name row goes in front of the parsed rows, and the table is then
				// closed.
				probeContent.insert(0, lineBuff.toString());
				probeContent.append("\n").append("</table>");

				// check to see whether original text has font color=#000000 already, and remove repetitive definitions here
				StringUtils.removeHtmlTagPairs(probeContent, 0, "<font color=#000000>", "</font>", true);

				Math.max(ptRet.y,1);
				convCache.putProbeHtml(probeId, probeContent.toString());
				probeIndex++;
			}
		}

		return probeIndex;
	}

	static int makeStatisticTable(StringBuilder tableBuffOut, String statsName, String statsStr, int colnCount, CSStyleFile cssStylefile, int probeIndex, ConverterCache convCache, boolean closeTable, Point ptRet) {
		final String statHrdToken = "#stats_hdr=";

		while (statsStr.startsWith("<br>"))
			statsStr = statsStr.substring("<br>".length());

		// column count given after the stats header token
		int knownColumn = 0;
		int index = statsStr.indexOf(statHrdToken);
		String headerStr = "", rowTemplate, keyName;
		if (index < 0) {
			index = statsStr.indexOf("#stats_col=");
		}

		if (statsName != null && (statsName.indexOf("Disk accesses") >= 0 || statsName.indexOf("Packet processing statistics") >= 0)) {
			statsName += "\n";
		}

		if (index>=0) {
			// "#stats_hdr=" and "#stats_col=" are both 11 characters, so the same skip works
			// whichever token was found, e.g. "#stats_col=3 ..." gives knownColumn 3.
			index += statHrdToken.length();
			int k = index;

			while (index < statsStr.length() && Character.isDigit(statsStr.charAt(index)))
				index++;

			String numStr = statsStr.substring(k, index);

			knownColumn = StringUtils.strToInt32(numStr, 1);
			// Steps over the one separator character after the digits.
			index++;
		}

		if (index>=0 && statsStr.indexOf("#stats_hdr=")>=0) {
			int lineEnd = StringUtils.skipOverLineEnd(statsStr, index, true);

			headerStr = statsStr.substring(index, lineEnd);
			index = lineEnd;
		}

		// When neither token is present, index is -1 and the whole text is kept.
		if (index>0)
			statsStr = statsStr.substring(index);

		index = 0;

		// tableBuffOut serves as scratch space for the cleaned text before it is cleared.
		if (cleanOutStatusTags(tableBuffOut, statsStr)) {
			statsStr = tableBuffOut.toString();
		}

		tableBuffOut.setLength(0);

		StringBuilder lineBuff = convCache.getLineBuffer(255*2);
		// Placeholder replacement below starts from this position.
		int savedStartIndex = tableBuffOut.length();
		String talbeId = "";

		if (statsName ==null || statsName.isEmpty()) {
			talbeId = convCache.getNoNameStatsTableId();
		}
		else {
			talbeId = makeTableItemID(statsName, 32);
		}

		ImmConverterHelpers.HtmlTableInfo tableInfo = convCache.getTableInfo(talbeId, probeIndex, false);
		tableInfo.setNotCountForGlobalMaxCol();

		// for device stats table, make a head table and make a subtitle of device statistics
		if (probeIndex < 0) {
			makeTableTemplateHead("device-stats", talbeId, statsName, lineBuff, cssStylefile, true);
		}
		else {
			// serve as a subtitle for all probe statistics
			makeProbeSubtitleRow(probeIndex, false, statsName,  lineBuff);
		}

		tableBuffOut.append("\n" + lineBuff);

		if (colnCount==2)
			rowTemplate = getRowTemplate("device-stats", "$stats-name$2-row$row-index$", true);
		else
			rowTemplate = getRowTemplate("device-stats", "$stats-name$-row$row-index$", true);

		int rowIndex = 1, k;
		boolean tableRowsAdded = false;
		boolean fillPercentLater = false;
		String[] scratchArray = convCache.getStatsScratchArray(colnCount);

		if (!headerStr.isEmpty()) {
			headerStr = StringUtils.getPureTextWithNoHtmlTag3(headerStr, " \n\r\t:;,", REAL_TEXT_FLAG, -1);

			if (!headerStr.isEmpty()) {
				int countRet = splitStatsRowStrToColumns(headerStr, colnCount, scratchArray);
				// Missing header cells are padded with empty strings, so there are always
				// colnCount entries.
				if (countRet<colnCount) {
					for (k=countRet; k<colnCount; k++)
						scratchArray[k] = "";
				}
			}

			if (!headerStr.isEmpty() && scratchArray.length>0) {
				makeStatsTableHeader(lineBuff, colnCount, convCache, probeIndex, scratchArray, tableInfo);
				lineBuff.append("\n");
				tableBuffOut.append(lineBuff.toString());
				
				// The percentage placeholders are left in place for the caller to fill.
				fillPercentLater = true;
			}
		}
		else if (convCache.detectTabularStructure(statsStr, tableInfo)) {
			int rowCount = tableInfo.getRowCount();
			colnCount = tableInfo.getColnCount();

			lineBuff.setLength(0);
			lineBuff.append(rowTemplate);

			// Removes the template line for the first unused column through to "</tr>", so the row
			// keeps only colnCount value cells.
			String key = "stats-value-col" + (colnCount+1);
			k = lineBuff.indexOf(key);

			int lineStart = StringUtils.indexOfLineStart(rowTemplate, k, true);
			if (lineStart>=0) {

				// delete up to </tr>
				int lineEnd = lineBuff.indexOf("</tr>");
				lineBuff.delete(lineStart, lineEnd);
			}

			rowTemplate = lineBuff.toString();

			boolean firstColAlignRight = tableInfo.firstColumnRightAligned();
			boolean lastColLignLeft = tableInfo.isColumnBasicallyNumerical(colnCount-1, true);

			if (!firstColAlignRight)
				firstColAlignRight = ! tableInfo.isColumnBasicallyNumerical(0, true);

			String rowTemplate1 = getRowTemplate("device-stats","$stats-name$1-row$row-index$", true);
			for (int row_idx = 0; row_idx < rowCount; row_idx++) {
				ImmConverterHelpers.MultiColumnTextRow mt = tableInfo.getMultiColTextRowObj(row_idx);

				if ( mt.getActualColumnCount()<=1) {
					makeStatsTableValueRow_SingleCol(lineBuff, rowTemplate1, mt.htmlText, colnCount);
				}
				else {
					String[] colnTexts = mt.getColnHtmlTexts();
					makeStatsTableValueRow(lineBuff,rowTemplate, colnCount, convCache, colnTexts, firstColAlignRight, !lastColLignLeft);
				}

				String rowIndexStr = row_idx + "";
				String evenOddRow = rowIndex % 2 == 0 ? "even-row" : "odd-row";
				StringUtils.replaceSubStrAll(lineBuff, "$even-odd-row$", evenOddRow);
				StringUtils.replaceSubStrAll(lineBuff, "$row-index$", rowIndexStr);
				StringUtils.replaceSubStrAll(lineBuff, "$coltotal$", "" + colnCount);
				lineBuff.append("\n");
				tableBuffOut.append(lineBuff.toString());
				rowIndex++;
			}

			tableRowsAdded = true;
			if (colnCount == 2) {
				fillPercentLater = true;
			}
		}

		if (!tableRowsAdded) {
			//modify the row template
			lineBuff.setLength(0);
			lineBuff.append(rowTemplate);

			String key = "stats-value-col" + (colnCount+1);
			k = lineBuff.indexOf(key);

			int lineStart = StringUtils.indexOfLineStart(rowTemplate, k, true);
			if (lineStart>=0) {
				// delete up to </tr>
				int lineEnd = lineBuff.indexOf("</tr>");
				lineBuff.delete(lineStart, lineEnd);
			}

			rowTemplate = lineBuff.toString();

			int semiIndex;
			String lineText, realHtmlText, tempType, rowIndexStr, evenOddRow;

			// isStatusTitleLine reports through ptRet, so one is needed even when the caller
			// passes none.
			if (ptRet ==null)
				ptRet = new Point(0,0);

			lineBuff.setLength(0);
			while (index >= 0 && index < statsStr.length()) {
				index = getRealLineEnd(statsStr, index, lineBuff);
				if (index<0)
					break;

				lineText = lineBuff.toString();
				tempType = isStatusTitleLine(lineText, ptRet, convCache);
				if (tempType != null && !tempType.isEmpty() && ptRet.y>=0) {
					insertEmptySpaceRow(lineBuff, probeIndex, rowIndex, rowIndex);
					tableBuffOut.append("\n" + lineBuff.toString());
					evenOddRow = rowIndex % 2 == 0 ? "even-row" : "odd-row";
					StringUtils.replaceSubStrAll(lineBuff, "$even-odd-row$", evenOddRow);

					rowIndex++;

					makeStatsTableValueSubTitle(talbeId, lineBuff, convCache, probeIndex, lineText);
				}
				else if (!headerStr.isEmpty()) {
					realHtmlText = StringUtils.getPureTextWithNoHtmlTag3(lineText, " \n\r\t:;,", REAL_TEXT_FLAG, 1);
					int countRet = splitStatsRowStrToColumns(realHtmlText, colnCount, scratchArray);
					if (countRet>0) {
						makeStatsTableValueRow(lineBuff, rowTemplate, colnCount, convCache, scratchArray, false, false);
					}
				}
				else if ((semiIndex = getColumnSplitIndex(lineText, REAL_TEXT_FLAG)) >= 0) {
					// Splits into a name and a value, and the row is marked as two columns.
					scratchArray[0] = lineText.substring(0, semiIndex);
					scratchArray[1] = lineText.substring(semiIndex);
					makeStatsTableValueRow(lineBuff, rowTemplate, colnCount, convCache, scratchArray, false, true);

					StringUtils.replaceSubStrAll(lineBuff, "$coltotal$", "2");
				}
				else {
					String rowTemplate1 = getRowTemplate("device-stats", "$stats-name$1-row$row-index$", true);
					makeStatsTableValueRow_SingleCol(lineBuff, rowTemplate1, lineText, colnCount);
					// A single-column row guarantees at least one column.
					if (colnCount<1) {
						colnCount=1;
					}
				}

				rowIndexStr = rowIndex + "";
				evenOddRow = rowIndex % 2 == 0 ? "even-row" : "odd-row";
				StringUtils.replaceSubStrAll(lineBuff, "$even-odd-row$", evenOddRow);
				StringUtils.replaceSubStrAll(lineBuff, "$row-index$", rowIndexStr);
				StringUtils.replaceSubStrAll(lineBuff, "$coltotal$", ""+colnCount);
				lineBuff.append("\n");
				tableBuffOut.append(lineBuff.toString());
		
				rowIndex++;
			}
		}
		StringUtils.replaceSubStrAll(tableBuffOut, "$coltotal$", "" + colnCount);

		if (!fillPercentLater) {
			// A single column takes the full width, and right alignment becomes left alignment.
			if (colnCount==1) {
				StringUtils.replaceSubStrAll(tableBuffOut, savedStartIndex, "$col1-percent$", "100");
				StringUtils.replaceSubStrAll(tableBuffOut, "align=\"right\"", "align=\"left\"");
			}
			else if (colnCount>1) {
				int []percents = tableInfo.calculateColnPercents();
				// For example, 3 columns give "$col3x1-percent$" through "$col3x3-percent$".
				String keyPrifix = "$col" + colnCount + "x";

				for (int col=0; col<colnCount; col++) {
					StringUtils.replaceSubStrAll(tableBuffOut, savedStartIndex, keyPrifix+(col+1) + "-percent$", "" + percents[col]);
				}
			}

			keyName = "$col" + colnCount + "-max-colns$";
			StringUtils.replaceSubStrAll(tableBuffOut, savedStartIndex, keyName, "" + colnCount);
		}

		StringUtils.replaceSubStrAll(tableBuffOut, savedStartIndex, "$stats-name$", talbeId);

		if (probeIndex < 0 && closeTable) {
			tableBuffOut.append("\n").append("</table>");
		}

		if (ptRet != null) {
			// Passes the final column count back to the caller.
			ptRet.y = colnCount;
		}

		// rowIndex starts at 1, so this is the number of rows written, spacer rows included.
		return rowIndex-1;
	}

	private static void setTableColumnPercents(StringBuilder htmlTableStr, int leftPercent, ConverterCache convCache, String probeBaseId) {
		// For example, 30 gives widths of 30 and 70.
		int col2Percent = 100 - leftPercent;
		String firstPercent = "" + leftPercent;
		String secondPercent = "" + col2Percent;

		StringUtils.replaceSubStrAll(htmlTableStr, "$col2x1-percent$", firstPercent);
		StringUtils.replaceSubStrAll(htmlTableStr, "$col2x2-percent$", secondPercent);

		return;
	}

}
