package com.dalteren.intermapper.text;

import com.dalteren.gui.GUIResources;
import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;

public class ImmlToHtmlTableConverter {

	private static final String[] showHideImages = { "tree_collapsed.png", "tree_expanded.png"};
	
	/**
	 * Marks the boundaries of real text in converted lines; it is stripped before the output is
	 * used.
	 */
	private static String REAL_TEXT_FLAG = "$TX$";
	private static String REAL_TEXT_FLAG_DOUBLE = REAL_TEXT_FLAG + REAL_TEXT_FLAG;
	
	/** 
	 * Builds the probe name row into buffOut, with REAL_TEXT_FLAG removed.
	 * 
	 * @param probeIndex
	 * @param lineText
	 * @param buffOut
	 * @param cssStyleFile
	 * @return the probe ID made from the probe name
	 */
	static String makeProbeTableNameRow(int probeIndex, String lineText, StringBuilder buffOut, CSStyleFile cssStyleFile) {
		String probeHeaderStr = getTableTemplateHead("member-probe", false);
		String rowTemplate = getRowTemplate("member-probe", "probe$probe-index$-name", true);
		String probeId = "";
		// With no row template, the buffer stays empty and "" is returned as the probe ID.
		buffOut.setLength(0);
		if(rowTemplate != null && !rowTemplate.isEmpty()) {
			// Doubled flags are collapsed to one first, so the split search and the trimming below
			// see one flag per boundary.
			if(lineText.indexOf(REAL_TEXT_FLAG_DOUBLE) >= 0) 
				lineText = StringUtils.replaceSubStrAll(lineText, REAL_TEXT_FLAG_DOUBLE, REAL_TEXT_FLAG);
			buffOut.append(probeHeaderStr+"\n");
			buffOut.append(rowTemplate);
			StringUtils.replaceSubStrAll(buffOut, "$probe-index$", "" + probeIndex);
			int semiIndex = getColumnSplitIndex(lineText,REAL_TEXT_FLAG);
			// The split index must be inside the text, so the second part is never empty;
			// otherwise the whole line becomes the title.
			if(semiIndex >= 0 && semiIndex < lineText.length()) {
				String first = lineText.substring(0,semiIndex);
				String second = lineText.substring(semiIndex);
				first = trimRealTextEnds(first, REAL_TEXT_FLAG);
				second = trimRealTextEnds(second, REAL_TEXT_FLAG);
				if(second.indexOf(REAL_TEXT_FLAG_DOUBLE) >= 0)
					second = StringUtils.replaceSubStrAll(second, REAL_TEXT_FLAG_DOUBLE, REAL_TEXT_FLAG);
				// With at least two flags left, the probe name is the pure text before the last
				// flag; if that is empty, the text from the last flag on is used.
				if(StringUtils.stringOccurance(second, REAL_TEXT_FLAG, 0, true) >= 2) {
					int k = second.lastIndexOf(REAL_TEXT_FLAG);
					if(k > 0) {
						String second1 = StringUtils.getPureTextWithNoHtmlTag3(second.substring(0, k), " \n\r\t:;,", REAL_TEXT_FLAG,1);
						if(!second1.isEmpty())
							second = second1;
						else
							second = StringUtils.getPureTextWithNoHtmlTag3(second.substring(k), " \n\r\t:;,", REAL_TEXT_FLAG,1);
					}
				}
				second = formatProbeName(second);
				probeId = makeTableItemID(second,32);
				StringUtils.replaceSubStrAll(buffOut, "$probe-status$", first);
				StringUtils.replaceSubStrAll(buffOut, "$probe-name$", second);
				StringUtils.replaceSubStrAll(buffOut, "$probe-id$", probeId);

			} else {
				lineText = trimRealTextEnds(lineText, REAL_TEXT_FLAG);
				probeId = formatProbeName(lineText);
				probeId = makeTableItemID(probeId,32);
				StringUtils.replaceSubStrAll(buffOut, "$probe-title-1$", lineText);
				StringUtils.removeSubStrAll(buffOut, "$probe-title-2$", 0);
			}
		} 
		// This runs even when no template was found, and it strips every remaining flag and
		// "#prbn:" marker from the whole buffer, including the header.
		StringUtils.removeSubStrAll(buffOut, REAL_TEXT_FLAG, 0);		
		StringUtils.removeSubStrAll(buffOut, "#prbn:", 0);
		// for the table row keysuffix
		return probeId;	
	}
	
	// return -1 if not found
	public static int getRowShowingHidingIndex(String rowStrHeader) {
		for(int k=0; k<showHideImages.length; k++) {
			if(rowStrHeader.indexOf(showHideImages[k]) >= 0)
				return k;
		}
		return -1;
	}	
	
	public static String getRowShowingHidingImage(int showHideIndex) {
		if(showHideIndex < 0)
			showHideIndex = 0;
		// Negative indexes count as 0 and any other value wraps by parity; for example, 3 gives
		// "tree_expanded.png".
		return showHideImages[showHideIndex % 2];
	}
	 
	/**
	 * 
	 * @param bufferOut
	 * @param tableId (for creating the button IDs)
	 * @param rowIndex  index of the row in tableInfo; also decides even/odd row type
	 * @param convCache
	 * @param tableInfo
	 * @return the actual column count of the row
	 */
	static int makeMainRegularRow(StringBuilder bufferOut, String tableId, int rowIndex, ConverterCache convCache, ImmConverterHelpers.HtmlTableInfo tableInfo) {
		ImmConverterHelpers.MultiColumnTextRow mt = tableInfo.getMultiColTextRowObj(rowIndex);
		// A missing row returns 0 without clearing the buffer.
		if(mt == null)
			return 0;
		int colCount = mt.getActualColumnCount();
		String[] colnTexts = mt.getColnHtmlTexts(); 
		bufferOut.setLength(0);
		if(colCount == 2 && colnTexts != null && colnTexts.length >= 2) {
			String rowTemplate = getRowTemplate("main-status", "two-coln-", false);
			if (rowTemplate != null && !rowTemplate.isEmpty()) {
				bufferOut.append(rowTemplate);
				StringUtils.replaceSubStrAll(bufferOut, "$two-coln-1$", colnTexts[0]);
				if(colnTexts.length > 1)
					StringUtils.replaceSubStrAll(bufferOut, "$two-coln-2$", colnTexts[1]);
				else
					StringUtils.replaceSubStrAll(bufferOut, "$two-coln-2$", "");
			}
		} else if(colCount > 2 && (colnTexts != null) && (colnTexts.length >= colCount) ) {  // Table multi-col rows
			String rowTemplate = getRowTemplate("main-status", "multicol-text", false); 
			// The template's first <td>...</td> becomes the cell template, and everything from
			// that cell on is deleted. Only the row opening stays, cells are appended one by one,
			// and "</tr>" closes the row.
			bufferOut.append("\n"+rowTemplate);
			int k = bufferOut.indexOf("<td");
			int tagEnd = bufferOut.indexOf("</td>", k) + "</td>".length();
			String cellTemplate = bufferOut.substring(k, tagEnd) + "\n"; 
			bufferOut.delete(k, bufferOut.length());
			String evenOddCol = "";
			String leftRight = "";
			int col = 0;
			for(col=0; (col<colCount && col<colnTexts.length); col++) {
				bufferOut.append(cellTemplate);
				// Earlier cells' placeholders are already filled, so a buffer-wide replace only
				// touches the cell just appended.
				StringUtils.replaceSubStrAll(bufferOut, "$multicol-text$", colnTexts[col]);
				evenOddCol = col%2 == 0 ?"even-coln":"odd-coln";
				leftRight = col% 2 == 0? "right":"left";
				StringUtils.replaceSubStrAll(bufferOut, "$even-odd-col$", evenOddCol);
				StringUtils.replaceSubStrAll(bufferOut, "$right-left$", leftRight);
				StringUtils.replaceSubStrAll(bufferOut, "$col-index$", ""+(col+1));
			}
			for( ; col<colCount; col++) {
				bufferOut.append(cellTemplate);
				StringUtils.replaceSubStrAll(bufferOut, "$multicol-text$", "");
				StringUtils.replaceSubStrAll(bufferOut, "$even-odd-col$", evenOddCol);
				StringUtils.replaceSubStrAll(bufferOut, "$right-left$", "center");
				StringUtils.replaceSubStrAll(bufferOut, "$col-index$", ""+(col+1));
			}
			StringUtils.replaceSubStrAll(bufferOut, "$coltotal$", ""+colCount);
			bufferOut.append("</tr>");

		} else {  // single-column text row
			String rowTemplate = getRowTemplate("main-status", "cmd-stdout-row", true);
			if (rowTemplate != null && !rowTemplate.isEmpty()) {
				if(mt.getOriginalHtmlStr().indexOf(" Note: ") >= 0 ||
						mt.getOriginalHtmlStr().indexOf(StrNOTE_localized) >= 0) {
					// Adding one blank line to separate a "Note:" with previous lines
					// NOTE: rowIndex in insertEmptySpaceRow() determines even/odd types of row
					insertEmptySpaceRow(bufferOut, -1, rowIndex, rowIndex);
					String rowTag = rowIndex%2 == 0? "even-row":"odd-row";	
					StringUtils.replaceSubStrAll(bufferOut, "$even-odd-row$", rowTag);
					rowIndex++;
				}
				bufferOut.append(rowTemplate);
				StringUtils.replaceSubStrAll(bufferOut, "$cmd-stdout-row$", mt.getOriginalHtmlStr());
			}
		}
		// Every branch shares this, and only placeholders still unfilled get the row tag.
		String rowTag = rowIndex%2 == 0? "even-row":"odd-row";	
		StringUtils.replaceSubStrAll(bufferOut, "$even-odd-row$", rowTag);
		return colCount;
	}		

	// Builds an empty single-cell row spanning lastMaxColumn columns
	private static void makeEmptyCellWrapper(StringBuilder bufferOut, 
			int rowIndex, 
			int lastMaxColumn)  {
		String rowTemplate = getRowTemplate("main-status", "cmd-stdout-row", true);
		bufferOut.setLength(0);
		if(rowTemplate != null && !rowTemplate.isEmpty()) {
			bufferOut.append(rowTemplate);
			StringUtils.replaceSubStrAll(bufferOut, "$cmd-stdout-row$", "");
		}
		String rowTag = rowIndex%2 == 0? "even-row":"odd-row";	
		StringUtils.replaceSubStrAll(bufferOut, "$even-odd-row$", rowTag);
		StringUtils.replaceSubStrAll(bufferOut, "$coltotal$", ""+lastMaxColumn);
	}
	

	private static void makeLastUpdateLine(StringBuilder bufferOut, 
			String lineText, 
			int evenOddRowIndex,
			int probeIndex,
			ConverterCache convCache) {
		String rowTemplate = getRowTemplate("main-status", "last-update-row", true);
		bufferOut.setLength(0);
		if(rowTemplate != null && !rowTemplate.isEmpty()) {
			bufferOut.append(rowTemplate);
			lineText = trimRealTextEnds(lineText, REAL_TEXT_FLAG).trim();
			StringUtils.replaceSubStrAll(bufferOut, "$last-update-row$", lineText);
		}
		String rowTag = evenOddRowIndex%2 == 0? "even-row":"odd-row";		
		StringUtils.replaceSubStrAll(bufferOut, "$even-odd-row$", rowTag);
		// The longest single-line text is recorded per probe even when no template was found.
		convCache.updateLongestSingle(lineText, probeIndex);
	}

	private static final String CMD_DISPLAY_TABLE_START = "<table style=\"width: 100%;\" cellpadding=\"0\" cellspacing=\"0\">\n";
	static final  String DEAFULR_TITLE_PATTERN ="<b><font color=#108010>";
	
	
	private static int makeCmdDisplayHeader(StringBuilder builder, ImmConverterHelpers.MultiColumnTextRow headerMt, int colCount) {
		builder.setLength(0);
		String headerTemplate = getRowTemplate("cmd-display", "cmd-display-header", true);
		if(headerTemplate != null && !headerTemplate.isEmpty()) {
			builder.append(headerTemplate);
			int startIndex = builder.indexOf("<td ");
			int endIndex = builder.indexOf("</td>");
			String cellTemplate = headerTemplate.substring(startIndex, endIndex+"</td>".length());
			int lastStrLen = 0;
			int rowEndIndex = builder.indexOf("</tr>");
			String[] headerStrs = headerMt.getColnHtmlTexts();
			int maxCol = Math.min(colCount, headerStrs.length);
			// Removes "</tr>" and everything after it, so cells can be appended and the row closed
			// again.
			builder.delete(rowEndIndex, headerTemplate.length());
			for(int colIndex=0; colIndex<maxCol; colIndex++) {
				// Replacing from lastStrLen fills only the newest cell. Cells already filled
				// before it are left alone even if their text contains a placeholder.
				StringUtils.replaceSubStrAll(builder, lastStrLen, "$col1-header$", headerStrs[colIndex]);
				StringUtils.replaceSubStrAll(builder, lastStrLen, "$col-index$", ""+(colIndex+1));
				lastStrLen = builder.length();
				if(colIndex+1 < colCount)
					builder.append(cellTemplate + "\n");
			}
			builder.append("</tr>");
			// colCount is returned even when fewer header texts exist.
			return colCount;
		}
		return 0;
	}
	
	private static int makeCmdDisplayTitle_SingleCol(StringBuilder builder, 
			String headerStr, 
			ImmConverterHelpers.HtmlTableInfo tableInfo,
			int titleCount) {
		String headerTemplate = getRowTemplate("cmd-display", "cmd-display-header", true);
		builder.setLength(0);
		if(headerTemplate != null && !headerTemplate.isEmpty()) {
			builder.append(headerTemplate);
			int lastStrLen = 0;
			int rowEndIndex = builder.indexOf("</tr>");
			builder.delete(rowEndIndex, headerTemplate.length());
			tableInfo.updateColnLongestText(-1, 0, headerStr);
			StringUtils.replaceSubStrAll(builder, lastStrLen, "$col1-header$", headerStr);
			StringUtils.replaceSubStrAll(builder, lastStrLen, "$col-index$", ""+(1));
			if(titleCount > 0)
				StringUtils.replaceSubStrAll(builder, lastStrLen, "$header-count$", ""+(titleCount));
			else
				StringUtils.removeSubStrAll(builder, "$header-count$", lastStrLen);
			lastStrLen = builder.length();
			builder.append("</tr>");
			return 1;
		}
		return 0;
	}
	
	
	private static int makeCmdDisplayValues (StringBuilder builder, 	
			String valueLine, 
			int[] spaceGapEnds,
			int colCount,
			String[] columnLogests ) {
		String rowTemplate = getRowTemplate("cmd-display", "cmd-display-value-$even-odd-row$", true);
		if(rowTemplate != null && !rowTemplate.isEmpty()) {
			builder.setLength(0);
			builder.append(rowTemplate);
			int startIndex = builder.indexOf("<td ");
			int endIndex = builder.indexOf("</td>");
			String cellTemplate = rowTemplate.substring(startIndex, endIndex+"</td>".length());
			int lastStrLen = 0;
			int rowEndIndex = builder.indexOf("</tr>");
			int lineLen = valueLine.length();
			builder.delete(rowEndIndex, rowTemplate.length());
			builder.append("\n");
			for(int colIndex=0; colIndex<colCount; colIndex++) {
				// spaceGapEnds needs colCount+1 entries, and column i spans [ends[i], ends[i+1])
				// clipped to the line. For example, ends {0,5,12} on a 10-char line gives 0..5 and
				// 5..10. A start past the line end throws.
				String subStr 
					= valueLine.substring(
							spaceGapEnds[colIndex], 
							Math.min(spaceGapEnds[colIndex+1],lineLen ));	
				subStr = StringUtils.getPureTextWithNoHtmlTag3(subStr, " \n\r\t:;,", REAL_TEXT_FLAG,1);
				// The caller's array collects the longest pure text per column; it needs at least
				// colCount slots.
				if(columnLogests[colIndex] == null || columnLogests[colIndex].length() < subStr.length())
					columnLogests[colIndex] = subStr;
				StringUtils.replaceSubStrAll(builder, lastStrLen, "$col1-value$", subStr);
				StringUtils.replaceSubStrAll(builder, lastStrLen, "$col-index$", ""+(colIndex+1));
				lastStrLen = builder.length();
				if(colIndex+1 < colCount)
					builder.append(cellTemplate + "\n");
			}
			builder.append("\n</tr>");
			return colCount;
		}
		return 0;
	}
	
	private static int makeCmdDisplayValues (StringBuilder builder, 	
			String rowTemplate,
			ImmConverterHelpers.MultiColumnTextRow mt,
			String[] colAligns) {
		
		builder.setLength(0);
		builder.append(rowTemplate);
		int startIndex = builder.indexOf("<td ");
		int endIndex = builder.indexOf("</td>");
		String cellTemplate = rowTemplate.substring(startIndex, endIndex+"</td>".length());
		int lastStrLen = 0;
		int rowEndIndex = builder.indexOf("</tr>");
		builder.delete(rowEndIndex, rowTemplate.length());
		builder.append("\n");
		int colCount = mt.getActualColumnCount();
		String[] colTexts = mt.getColnHtmlTexts();
		for(int colIndex=0; colIndex<colCount; colIndex++) {
			// Columns without a given alignment are centered.
			String align =  (colAligns != null && colIndex < colAligns.length)? colAligns[colIndex]:"center";
			// colTexts must have at least getActualColumnCount() entries.
			StringUtils.replaceSubStrAll(builder, lastStrLen, "$col1-value$", colTexts[colIndex]);
			StringUtils.replaceSubStrAll(builder, lastStrLen, "$col-index$", ""+(colIndex+1));
			StringUtils.replaceSubStrAll(builder, lastStrLen, "$rlc-align$", align);
			lastStrLen = builder.length();
			if(colIndex+1 < colCount)
				builder.append(cellTemplate + "\n");
		}
		builder.append("\n</tr>");
		return colCount;
	}

	/**
	 * These constants are built when the class loads, so GUIResources must be usable by then.
	 */
	private static final String StrREASON = REAL_TEXT_FLAG+"Reason:";
	private static final String StrREASON_localized = REAL_TEXT_FLAG + GUIResources.getText("column", "Reason:");
	private static final String StrNOTE_localized = " " + GUIResources.getText("column", " Note: ") + " ";

	/**
	 * Builds a reason table from the text after "Reason"; returns 0 if no reason is found, else 1.
	 * probeIndex : if < 0, a standalone table is created; otherwise a probe subtitle row is used.
	 */
	static int createReasonTable(StringBuilder tableBuffOut, 
			 					int startRow,
			 					String reasonText,
			 					int probeIndex, 
			 					CSStyleFile cssStyleFile,
			 					ConverterCache convCache) {
		tableBuffOut.setLength(0);
		CmdDispNReasonCache cmdCache = convCache.getCmdNReasonCache();
		StringBuilder lineBuff = convCache.getLineBuffer(510);
		
		// Search order: flagged "Reason:", then the flagged localized form, then a bare "Reason".
		int index = reasonText.indexOf(StrREASON);
		int reasonTextLen = StrREASON.length();

		if(index < 0) {
			index = reasonText.indexOf(StrREASON_localized);
			reasonTextLen = StrREASON_localized.length();
		}
		if(index < 0) {
			index = reasonText.indexOf("Reason");
			if(index >= 0 && index + "Reason".length() < reasonText.length()) {
				char cch = reasonText.charAt(index+"Reason".length());
				// "Reason" must be followed by punctuation or white space
				if("~`!@#$%^&*()_-+={[}]|\\:;'\"<,>.?/".indexOf(cch)<0 && " \n\r\t".indexOf(cch) < 0) {
					return 0;
				}
			}
			reasonTextLen = "Reason".length();
		}
		// A marker at position 0 also gives no table, since there is no caption text before it.
		if (index <= 0) {
			return 0;
		}
		index += reasonTextLen;
		// pure text, maybe with REAL_TEXT_FLAG 
		String pureText = StringUtils.getPureTextWithNoHtmlTag3(reasonText.substring(0,index), " \n\r\t:;,", REAL_TEXT_FLAG,-1);
		String tableId = makeTableItemID(pureText,32);
		
		String rowTemplate = getRowTemplate("reason-table", "reason-table-row", false);
		if(probeIndex < 0) {
			String tableHeadTemplate = getTableTemplateHead("reason-table", false);
			tableBuffOut.append(tableHeadTemplate);
			StringUtils.replaceSubStrAll(tableBuffOut, "$reason-table$", tableId);
			StringUtils.replaceSubStrAll(tableBuffOut, "$reason-table-cap$", pureText);
		} else {
			makeProbeSubtitleRow(probeIndex, false, pureText, lineBuff );
			tableBuffOut.append("\n"+lineBuff.toString());
		}

		// Only the text after the marker becomes table rows.
		String realReasonLines = reasonText.substring(index);
		ImmConverterHelpers.HtmlTableInfo tableInfo = convCache.getTableInfo(tableId, probeIndex, false);
		cmdCache.loadContentToReasonTable(realReasonLines,tableInfo, probeIndex); 
		int actualRowCount = tableInfo.getRowCount();
		// The table width is fixed at 44, and wrap estimates never use a row length below 44.
		tableInfo.preCalculatedWidth = 44;
		// Long lines get a comment tag with the estimated number of wrapped lines
		int rowMaxLen = Math.max(convCache.getRowMaxLen(), 44);
		for(index = 0; index<actualRowCount; index++) {
			ImmConverterHelpers.MultiColumnTextRow mt = tableInfo.getMultiColTextRowObj(index);
			if(mt == null) 
				continue;
			pureText = mt.getpureText().trim(); 
			if(pureText.length() >= rowMaxLen) {
				// For example, 100 chars with rowMaxLen 44 gives 1 + 100/44 = 3, so
				// "<!--ESTLINES:3-->" is prepended.
				int estimatedLines = 1 + (pureText.length()/rowMaxLen);
				String commentTag = "<!--ESTLINES:"+estimatedLines + "-->";
				pureText = commentTag + pureText;
			}
			appendReasonLine(tableBuffOut,rowTemplate,pureText,tableId,index);
		}
		// Only a standalone table is closed here; in probe mode the rows belong to the caller's
		// table.
		if(probeIndex < 0) 
			tableBuffOut.append("\n</table>");
		return 1;
		
	}

	private static final String[] fontTrimmedStrs = { 
		REAL_TEXT_FLAG,
		"</font>" 
		}; 
		
	private static String[] statusAllTags_extended = null;


	static boolean cleanOutStatusTags(StringBuilder buffOut, String strIn) {
		// Lazy initial: add the REAL_TEXT_FLAG to the same status patterns (for table cells)
		if(statusAllTags_extended == null) {
			// Each tag is stored twice: the flagged form at 2k and the plain form at 2k+1.
			statusAllTags_extended = new String[ImmConverterHelpers.statusAllTags.length*2];
			for(int k = 0; k < ImmConverterHelpers.statusAllTags.length; k++) {
				statusAllTags_extended[2*k] = REAL_TEXT_FLAG+ImmConverterHelpers.statusAllTags[k];
				statusAllTags_extended[2*k+1] = ImmConverterHelpers.statusAllTags[k];
			}
		}
		boolean bModified = false;
		
		buffOut.setLength(0);
		if(strIn.indexOf("#begin:") >= 0) {
			int index = strIn.indexOf("#begin:");
			buffOut.append(strIn);
			while( index >= 0) {
				int endIndex = index + "#begin:".length();
				while(endIndex < buffOut.length() ) {
					if(" \r\n$#<".indexOf(buffOut.charAt(endIndex)) <= 0)
						endIndex++;
					else
						break;
				}
				// A flag directly before "#begin:" is removed together with the marker.
				if(index >= REAL_TEXT_FLAG.length() && 
						StringUtils.startsWithSubstr(buffOut, index-REAL_TEXT_FLAG.length(), REAL_TEXT_FLAG)) {
					index -= REAL_TEXT_FLAG.length();	
				}
				buffOut.delete(index, endIndex);
				// The search restarts at the same index because the deletion shifted the following
				// text left.
				index = buffOut.indexOf("#begin:", index);
			}
			bModified = true;
			strIn = buffOut.toString();
			buffOut.setLength(0);	
		} 
		
		// A cheap check for any tag prefix before the list removal runs.
		if(strIn.indexOf("#c")>= 0 || strIn.indexOf("#s")>= 0 ||
				strIn.indexOf("#m")>= 0 || strIn.indexOf("#p")>= 0 || 
				strIn.indexOf("#e")>= 0 || strIn.indexOf("#h")>= 0) {
			buffOut.append(strIn);
			bModified = StringUtils.removeSubStrs(buffOut, statusAllTags_extended, 0);
			bModified |= StringUtils.trimLeft(buffOut, fontTrimmedStrs, false);
			// Return empty string if nothing else to return
			if(StringUtils.hasNothingBut(buffOut.toString(), 0, " \n\r\t", REAL_TEXT_FLAG)) {
				buffOut.setLength(0);
				bModified = true;
			}
		} else {
			// Here buffOut stays empty; the text is only reported as modified when it holds
			// nothing but whitespace and flags.
			if(StringUtils.hasNothingBut(strIn, 0, " \n\r\t", REAL_TEXT_FLAG))
				bModified = true;
		}
		return bModified;
		
	}
	
}
