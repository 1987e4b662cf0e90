package com.dalteren.intermapper.text;

import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;
import java.awt.Point;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImmlToHtmlTableConverter {
	private	static String REAL_TEXT_FLAG = "$TX$";
	
    static int makeCommandDisplayRows(StringBuilder tableBuffOut, int startRow, String titleLine, String stdOutText, int probeIndex, CSStyleFile cssStyleFile, ConverterCache convCache, Point ptColCount) {
    	if (cleanOutStatusTags(tableBuffOut, titleLine)) {
    		titleLine = tableBuffOut.toString();
    	}
    	
    	if (cleanOutStatusTags(tableBuffOut, stdOutText)) {
    		stdOutText = tableBuffOut.toString();
    	}
    	
    	int colCount = 1;

    	int rowIndex = startRow;
    	
    	StringBuilder lineBuff = convCache.getLineBuffer(510);
        String tableId = makeTableItemID(titleLine, 32);
        
        ImmConverterHelpers.HtmlTableInfo tableInfo = convCache.getTableInfo(tableId, probeIndex, true);

        tableInfo.setNotCountForGlobalMaxCol();
    	tableInfo.preserveEmptyLines = true;
    	
    	CmdDispNReasonCache cmdCache = convCache.getCmdNReasonCache();
		cmdCache.detectTabularStructure(titleLine, stdOutText, tableInfo, true);
		
		int realRowCount = 0;
		int rowCount = tableInfo.getRowCount();
		
    	String rowTemplate1 = getRowTemplate("cmd-display", "cmd1-$table-id$-row$row-index$", false);
    	String rowTemplateN = getRowTemplate("cmd-display", "cmd-display-value-$even-odd-row$", true);
		int	titleIndex = 0;
		
    	// Before this point tableBuffOut serves as scratch for cleanOutStatusTags. Clearing it
    	// drops that text before the table markup starts.
    	tableBuffOut.setLength(0);
    	tableBuffOut.append("<table style=\"width: 100%;\" cellpadding=\"0\" cellspacing=\"0\">\n");
    	
    	if (!titleLine.isEmpty()) {
    		titleLine = cmdCache.converTextToSpanHtml(titleLine);
    		makeCmdDisplayTitle_SingleCol(lineBuff, titleLine, tableInfo, titleIndex);
    		tableBuffOut.append(lineBuff + "\n");
    		titleIndex++;
    		
    		realRowCount++;
    		rowIndex++;
    	}
    	
    	ImmConverterHelpers.MultiColumnTextRow headerMt = tableInfo.getHeaderRow();
    	if (headerMt != null) {
    		lineBuff.setLength(0);
    		cmdCache.convertRowToSpanHtml(headerMt);
    		makeCmdDisplayHeader(lineBuff, headerMt, colCount);
    		tableBuffOut.append("\n" + lineBuff.toString());
    		
    		realRowCount++;
    		rowIndex++;
    	}

		// A single-column table goes out as one row holding all of stdOutText. The counters still
		// advance by the table's row count, so later indices line up.
		if (tableInfo.getColnCount() == 1) {
			if (cmdCache.preCalculateTableWidthHeight(tableInfo, probeIndex, lineBuff))
				stdOutText = lineBuff.toString();
			
			lineBuff.setLength(0);
			lineBuff.append(rowTemplate1);
    		// Removing nowrap lets the one big cell wrap.
    		StringUtils.removeSubStrAll(lineBuff, "nowrap", 0);
        	StringUtils.replaceSubStrAll(lineBuff, 0, "$row-text$", stdOutText);
        	StringUtils.replaceSubStrAll(lineBuff, 0, "$table-id$", tableId);
        	StringUtils.replaceSubStrAll(lineBuff, 0, "$row-index$", "" + rowIndex);
        	tableBuffOut.append(lineBuff + "\n");
        	
        	realRowCount += tableInfo.getRowCount();
        	rowIndex += tableInfo.getRowCount();
		}
		else {
			cmdCache.preCalculateTableWidthHeight(tableInfo, probeIndex, lineBuff);
			String[] colAligns = tableInfo.getColumnAlignments();
			List<String> titleAttri = cmdCache.getCmdLineHeaderAttriList(titleLine, false);
			for (int row = 0; row < rowCount; row++) {
				ImmConverterHelpers.MultiColumnTextRow mt = tableInfo.getMultiColTextRowObj(row);
				if (mt != null && mt.isEmptyLine()) {
	    			insertEmptySpaceRow(lineBuff, probeIndex, rowIndex, rowIndex);
	    			tableBuffOut.append(lineBuff + "\n");
	    			
	    			realRowCount++;
	    			rowIndex++;
	    			continue;
				}
				else if (mt != null && mt.getActualColumnCount() == 1) {
	    			if (CmdDispNReasonCache.isCmdLineTitleLine(titleAttri, mt.getOriginalHtmlStr())) {
	            		makeCmdDisplayTitle_SingleCol(lineBuff, mt.getDisplayHtml(), tableInfo, titleIndex);
	            		tableBuffOut.append(lineBuff + "\n");
	            		titleIndex++;
	            		
	            		realRowCount++;
	            		rowIndex++;
	            		continue;
	    			}
		    		
	            	String pureText = mt.getpureText();
	            	appendCmdDisplayLine(lineBuff, rowTemplate1, mt.getDisplayHtml(), pureText, tableId, realRowCount);
	            	tableBuffOut.append(lineBuff + "\n");
	            	
	            	realRowCount++;
	            	rowIndex++;
				}
				else if (mt != null && mt.getActualColumnCount() > 1) {
	    			makeCmdDisplayValues(lineBuff, rowTemplateN, mt, colAligns);
	    			String rowIndexStr = "" + rowIndex;
					// Striping follows rowIndex, which also counts title, header and empty rows,
					// so the even/odd pattern runs on across them.
					String evenOddRow = rowIndex % 2 == 0 ? "even-row" : "odd-row";
		    		StringUtils.replaceSubStrAll(lineBuff, "$even-odd-row$", evenOddRow);
					StringUtils.replaceSubStrAll(lineBuff, "$row-index$", rowIndexStr);
	    			lineBuff.append("\n");
	    			tableBuffOut.append(lineBuff.toString());
	    			
	    			rowIndex++;
				}
			}
		}
		
    	// x receives the real row count and y the column count.
    	if (ptColCount != null) {
    		ptColCount.x = realRowCount;
    		ptColCount.y = tableInfo.getColnCount();
    	}
    	
        // These placeholders occur in every row, so they are filled once over the whole table
        // after all rows are built.
        StringUtils.replaceSubStrAll(tableBuffOut, "$cmd-display-name$", tableId);
        
        tableBuffOut.append("</table>");
        StringUtils.replaceSubStrAll(tableBuffOut, "$coltotal$", "" + tableInfo.getColnCount());
        
        return realRowCount;
    }

	
	static void appendReasonLine(StringBuilder bufOut, String rowTemplate, String lineText, String tableId, int rowIndex) {
    	// Placeholders are replaced only from where this row starts, so rows already in bufOut
    	// keep their text.
    	int index = bufOut.length();
    	bufOut.append(rowTemplate);
		StringUtils.removeSubStrAll(bufOut, "nowrap", index);
    	StringUtils.replaceSubStrAll(bufOut, index, "$row-text$", lineText);
    	StringUtils.replaceSubStrAll(bufOut, index, "$table-id$", tableId);
    	StringUtils.replaceSubStrAll(bufOut, index, "$row-index$", "" + rowIndex);
    	
    	return;
	}
	
	static int splitReasonLine(StringBuilder bufOut, String rowTemplate, String pureText, String tableId, int rowIndex, CmdDispNReasonCache cmdCache, int maxRowLen) {
		int	lineCount;
		int	subRow = 0;
		int realPos;
		int	lastStart;
    	StringBuilder scratchBf;
    	
		// Caps the loop at the expected number of pieces. For example, 250 characters with
		// maxRowLen 100 gives 3. A maxRowLen of 0 throws ArithmeticException.
		lineCount = 1 + pureText.length() / maxRowLen;
	
		scratchBf = cmdCache.getSplitScratchBuf();
		lastStart = 0;
		realPos = cmdCache.getRealWordBreakPoint(pureText, 0, maxRowLen);
		bufOut.setLength(0);
		while (realPos >= 0 && realPos < pureText.length() && subRow < lineCount) {
			String localPureText = pureText.substring(lastStart, realPos).trim();
			appendReasonLine(bufOut, rowTemplate, localPureText, tableId, rowIndex + subRow);
			bufOut.append("\n" + scratchBf);
			lastStart = realPos;
			
			subRow++;
			realPos = cmdCache.getRealWordBreakPoint(pureText, realPos, maxRowLen);
		}
		
		// Emits the untrimmed tail after the last break point, when one remains.
		if (realPos >= pureText.length() && lastStart < pureText.length()) {
			String localPureText = pureText.substring(lastStart);
			appendReasonLine(bufOut, rowTemplate, localPureText, tableId, rowIndex + subRow);
			bufOut.append("\n" + scratchBf);
			subRow++;			
		}
		
		return subRow;
	}
	
    static int splitCmdDisplayLine(StringBuilder bufOut, String rowTemplate, String rawLongText, String pureText, String tableId, int rowIndex, CmdDispNReasonCache cmdCache, int probeIndex, int maxRowLen) {
		int	lineCount;
		int	subRow = 0;
		int realPos;
		int	lastStart;
    	StringBuilder scratchBf;
    	
		lineCount = 1 + pureText.length() / maxRowLen;
	
		scratchBf = cmdCache.getSplitScratchBuf();
		bufOut.setLength(0);
		
		if (StringUtils.strsEqualIfIgnore(pureText, rawLongText, REAL_TEXT_FLAG, false)) {
			lastStart = 0;
			realPos = cmdCache.getRealWordBreakPoint(pureText, 0, maxRowLen);
			while (realPos >= 0 && realPos < pureText.length() && subRow < lineCount) {
				String localPureText = pureText.substring(lastStart, realPos);
				// Only the first piece keeps its leading whitespace, so the line's indentation
				// survives on the first sub-row alone.
				if (subRow > 0)
					localPureText = localPureText.trim();
				
				appendCmdDisplayLine(scratchBf, rowTemplate, localPureText, localPureText, tableId, rowIndex + subRow);
				cmdCache.updateLongestSingle(localPureText, probeIndex);
				bufOut.append("\n" + scratchBf);
				lastStart = realPos;
				
				subRow++;
				realPos = cmdCache.getRealWordBreakPoint(pureText, realPos, maxRowLen);
			}
			
			if (realPos >= pureText.length() && lastStart < pureText.length()) {
				String localPureText = pureText.substring(lastStart);
				appendCmdDisplayLine(scratchBf, rowTemplate, localPureText, localPureText, tableId, rowIndex + subRow);
				bufOut.append("\n" + scratchBf);
				subRow++;			
			}
			
		}
		else {
			String[] splitterBufs = cmdCache.getSplitterLinesBuf(lineCount);
			// The estimate only sizes the buffers. The count actually produced replaces it and is
			// what gets returned.
			lineCount = cmdCache.breakIntoMultipleLines(splitterBufs, rawLongText, pureText, maxRowLen);
			for (subRow = 0; subRow < lineCount; subRow++) {
				String localPureText = "";
				// Only the first sub-row gets pure text. The others pass "", so
				// appendCmdDisplayLine leaves their whitespace untouched and they add nothing to
				// the longest-line measure.
				if (subRow == 0)
					localPureText = StringUtils.getPureTextWithNoHtmlTag3(splitterBufs[0], "", REAL_TEXT_FLAG, -1);
				
				appendCmdDisplayLine(scratchBf, rowTemplate, splitterBufs[subRow], localPureText, tableId, rowIndex + subRow);
				cmdCache.updateLongestSingle(localPureText, probeIndex);
				bufOut.append("\n" + scratchBf);
			}
		
		}
		return lineCount;
	}
    
    
    // Finds the pure text in the html; if absent, retries with ever shorter leading halves, then the first character.
    static int getLongestFirstMatch(String lineHtmlText, int startIndex, String linePureText) {
    	int index = lineHtmlText.indexOf(linePureText, startIndex);
    	if (index >= 0)
    		return index;
    	
    	String halfStr;
    	
    	int	len = linePureText.length();
    	index = -1;
		// Halves the prefix each pass. For "abcdef", "abc" is tried and then "a". An empty pure
		// text already matched at startIndex above, so charAt(0) is never reached with it.
		while (len >= 2 && index == -1) {
			halfStr = linePureText.substring(0, len / 2);
			index = lineHtmlText.indexOf(halfStr, startIndex);
			
			len = halfStr.length();
		}
    	
		if (index == -1)
			index = lineHtmlText.indexOf(linePureText.charAt(0), startIndex);
		
		return index;
    }
    
	
	static void appendCmdDisplayLine(StringBuilder lineBufOut, String rowTemplate, String lineHtmlText, String linePureText, String tableId, int rowIndex) {
    	String 	localHtmlStr;
    	int		pureTextIndex;
    	
    	// Balances the pre tags. A lone "<pre>" gets "</pre>" appended. A lone "</pre>" gets
    	// "<pre>" inserted after the last '>' before it when text lies between them, is dropped
    	// when it directly follows a '>', and gets "<pre>" prefixed when no '>' precedes it. A
    	// "</pre>" at position 0 is left alone. lineBufOut is only scratch here and is overwritten
    	// at the end.
    	int index = lineHtmlText.indexOf("<pre>");
		if (index >= 0 && lineHtmlText.indexOf("</pre>") < 0)
    		lineHtmlText = lineHtmlText + "</pre>";
		else if (index < 0) { 
    		index = lineHtmlText.indexOf("</pre>");
    		if (index > 0 && lineHtmlText.lastIndexOf("<pre>", index) < 0) {
    			int	k = lineHtmlText.lastIndexOf('>', index);
    			if (k >= 0) {
    				lineBufOut.setLength(0);
    				lineBufOut.append(lineHtmlText);
    				if (k+1 < index) {
    					lineBufOut.insert(k+1, "<pre>");
    				}
    				else
    					lineBufOut.delete(index, index+"</pre>".length());

    				lineHtmlText = lineBufOut.toString();
    			}
    			else
    				lineHtmlText = "<pre>" + lineHtmlText;
    		}
    	}
    	
    	
    	pureTextIndex = getLongestFirstMatch(lineHtmlText, 0, linePureText);
		if (pureTextIndex >= 0 && !linePureText.isEmpty()) {
			lineBufOut.setLength(0);
			lineBufOut.append(lineHtmlText);
			
			int	startMoveToIndex = pureTextIndex - 1;
			while (startMoveToIndex >= 0 && " \n\r\t".indexOf(lineHtmlText.charAt(startMoveToIndex)) >= 0) {
				startMoveToIndex--;
			}
			
			startMoveToIndex++;
			// Whitespace next to the matched text becomes non-breaking entities placed just before
			// that text, and the original run is deleted. For example, with "<pre>  \tfoo" and
			// pure text "foo", the run at 5..8 is replaced by four &#160; (the tab counts for
			// two). All inserts land at or after pureTextIndex, so the delete range stays valid.
			while (pureTextIndex < lineHtmlText.length() && " \n\r\t".indexOf(lineHtmlText.charAt(pureTextIndex)) >= 0) {
				pureTextIndex++;
			}
			
			int	k = startMoveToIndex;
			while (k < pureTextIndex && " \n\r\t".indexOf(lineHtmlText.charAt(k)) >= 0) {
				if (lineHtmlText.charAt(k) == '\t') {
					lineBufOut.insert(pureTextIndex, "&#160;&#160;");
				}
				else
					lineBufOut.insert(pureTextIndex, "&#160;");
				
				k++;
			} 
			
			if (startMoveToIndex < pureTextIndex) {
				lineBufOut.delete(startMoveToIndex, pureTextIndex);
    		
				localHtmlStr = lineBufOut.toString();
			}
			else
				localHtmlStr = lineHtmlText;
		}
		else
			localHtmlStr = lineHtmlText;

		
		lineBufOut.setLength(0);
		lineBufOut.append(rowTemplate);
		StringUtils.replaceSubStrAll(lineBufOut, 0, "$row-text$", localHtmlStr);
    	StringUtils.replaceSubStrAll(lineBufOut, 0, "$table-id$", tableId);
    	StringUtils.replaceSubStrAll(lineBufOut, 0, "$row-index$", "" + rowIndex);
    	
        return;
    }
    

	/**
	 * Cuts out the row whose id matches rowType: from the enclosing <tr>, or <caption> when there
	 * is none, through its closing tag. The exact match at both ends is tried first, then the
	 * looser one. Hits are cached under "tableType#rowType". A null result is not cached, so a
	 * missing row is searched for again on every call.
	 */
	private static String getRowTemplate(String tableType, String rowType, boolean bMatchBothEdnds) {
		tableType = ImmlToHtmlTableConverter.makeTableItemID(tableType, 32);
    	rowType = ImmlToHtmlTableConverter.makeTableItemID(rowType, 32);
    	
		String	combinedKey = tableType + "#" + rowType;
		
		if (templateMap.size() > 0 && templateMap.containsKey(combinedKey)) {
			return templateMap.get(combinedKey);
		}
		
		String	tableTemplate = getTableTemplate(tableType);
		if (tableTemplate == null || tableTemplate.isEmpty())
			return null;
		
		int index = StringUtils.indexOfSubstrWithEnds(tableTemplate, rowType, "$\"", bMatchBothEdnds);
		if (index < 0 && bMatchBothEdnds) {
			index = StringUtils.indexOfSubstrWithEnds(tableTemplate, rowType, "$\"", false);
		}
		
		if (index >= 0) {
			String endTag = "</tr>";
			int startIndex = StringUtils.lastPosOfHtmlTagBack(tableTemplate, index, "tr");
			if (startIndex < 0) {
				startIndex = StringUtils.lastPosOfHtmlTagBack(tableTemplate, index, "caption");
				endTag = "</caption>";
			}
			
			if (startIndex >= 0) {
				int endIndex = tableTemplate.indexOf(endTag, index);
				if (endIndex > index) {
					endIndex += endTag.length();
					String rowTemplate = tableTemplate.substring(startIndex, endIndex);
					
					templateMap.put(combinedKey, rowTemplate);
					return rowTemplate;
				}
			}
		}
		
		return null;
	}
	

	
	/**
	 * Caches everything before the first table tag under "html_start". That key holds no '#', so
	 * it cannot collide with a row key.
	 */
	private static String	getHtmlStartBeforeTable() {
		if (templateMap.size() > 0 && templateMap.containsKey("html_start")) {
			return templateMap.get("html_start");
		}
		
		String	tableTemplate = getWholeTemplate();
		if (tableTemplate == null || tableTemplate.isEmpty())
			return null;

		int	k = StringUtils.firstPosOfHtmlTag(tableTemplate, 0, "table");
		if (k >= 0) {
			String rowTemplate = tableTemplate.substring(0, k);
			templateMap.put("html_start", rowTemplate);
			return rowTemplate;
		}
		else
			return null;

	}
	
	
	/**
	 * For each occurrence of rowKey, removes the first opening tag of attrKey inside the same
	 * cell, plus its closing tag when that also lies inside the cell. Search then resumes after
	 * the cell's "</td>". With no "</td>", index2 becomes the buffer length, which ends the loop.
	 */
	public static void removeRowAttributeOfElement(StringBuilder builder, String rowKey, String attrKey) {
		int index;
		int index2;
		
		index = builder.indexOf(rowKey);
		String modifiedAttrKey = "<" + attrKey;
		String attrEndTag = "</" + attrKey + ">";
		
		while (index >= 0) {
			index2 = builder.indexOf("</td>", index);
			if (index2 < 0)
				index2 = builder.length();
			
			int index3 = builder.indexOf(modifiedAttrKey, index);
			if (index3 >= 0 && index3 < index2) {
				int index4 = builder.indexOf(">", index3);
				if (index4 < 0)
					index4 = builder.length() - 1;
				
				builder = builder.delete(index3, index4+1);
				
				index2 = builder.indexOf("</td>", index3);
				int index5 = builder.indexOf(attrEndTag, index3);
				if (index5 >= 0 && index5 <= index2) {
					builder = builder.delete(index5, index5+attrEndTag.length());
					index2 = builder.indexOf("</td>", index3);
				}
			}
			
			index = builder.indexOf(rowKey, index2 + "</td>".length());
		}
		
		return;
	}
    
	/**
	 * Returns the number of header columns filled, or 0 when the template is missing or there are
	 * no headers.
	 */
	private static int	makeStatsTableHeader(StringBuilder builder, int statsCount, ConverterCache convCache, int probeIndex, String[] headStrs, ImmConverterHelpers.HtmlTableInfo tableInfo) {
		builder.setLength(0);
		String rowTemplate = getRowTemplate("device-stats", "stats-header", true);
		if (rowTemplate == null || rowTemplate.isEmpty())
			return 0;

		int		subStrCount = 0;
		int 	localMaxCount = Math.min(statsCount, headStrs.length);
		while (subStrCount < localMaxCount && subStrCount < headStrs.length && subStrCount < headStrs.length) {
			subStrCount++;
		}
		if (subStrCount == 0)
			return 0;

		builder.append(rowTemplate);
		
		// drop the header columns beyond the ones in use
		String	key = "stats-header-col" + (subStrCount + 1);
		int index = builder.indexOf(key);
		int lineStart = StringUtils.indexOfLineStart(rowTemplate, index, false);
		if (lineStart >= 0) {
			int endIndex = builder.indexOf("</tr>");
			builder.delete(lineStart, endIndex);
		}
		
		String itemStr;
		int colIndex = 0;
		String longestHeader = "";
		for (colIndex = 0; colIndex < subStrCount; colIndex++) {
			key = "$col" + (colIndex+1) + "-header$";
			StringUtils.replaceSubStrAll(builder, key, headStrs[colIndex]);
			
			tableInfo.updateColnLongestText(-1, colIndex, headStrs[colIndex]);
			
			itemStr = StringUtils.getPureTextWithNoHtmlTag3(headStrs[colIndex], " \n\r\t:;,", REAL_TEXT_FLAG, 1);
			
			// Pure header texts joined with two spaces each give the width of the whole header
			// line.
			longestHeader += itemStr + "  ";
			
		}

		if (convCache != null) {
			convCache.updateLongestSingle(longestHeader, probeIndex);
		}
		
		return subStrCount;
		
	}
		
	private static void	makeStatsTableValueRow(StringBuilder builder, String rowTemplate, int colCount, ConverterCache convCache, String[] colnTexts, boolean firstColAlignRight, boolean lastColLignLeft) {
		builder.setLength(0);
		if (colnTexts == null || colnTexts.length == 0)
			return;

		builder.append(rowTemplate);
		
		// The first $rlc-align$ becomes right and the last becomes left; any still left over
		// become center below.
		if (firstColAlignRight) {
			int firstAlign = builder.indexOf("$rlc-align$");
			if (firstAlign >= 0)
				builder.replace(firstAlign, firstAlign + "$rlc-align$".length(), "right");
		}

		if (lastColLignLeft) {
			int lastAlign = builder.lastIndexOf("$rlc-align$");
			if (lastAlign >= 0)
				builder.replace(lastAlign, lastAlign + "$rlc-align$".length(), "left");
		}
		
		// Only as many columns as there are texts are filled; extra $colN-value$ placeholders stay
		// in the row.
		if (colCount > colnTexts.length)
			colCount = colnTexts.length;
		
		String	key;
		int colIndex = 0;
		for (colIndex = 0; colIndex < colCount; colIndex++) {
			key = "$col" + (colIndex+1) + "-value$";
			
			StringUtils.replaceSubStrAll(builder, key, colnTexts[colIndex]);
		}
		
		StringUtils.replaceSubStrAll(builder, "$rlc-align$", "center");
		
		return;
	}

	private static void	makeStatsTableValueRow_SingleCol(StringBuilder builder, String rowTemplate, String htmlText, int maxColCount) {
		builder.setLength(0);


		builder.append(rowTemplate);
		
		StringUtils.replaceSubStrAll(builder, "$row-text$", htmlText);
		StringUtils.replaceSubStrAll(builder, "$col$coltotal$-max-colns$", "" + maxColCount);
		
		return;
	}
	

	private static void	makeStatsTableValueSubTitle(String statsTableId, StringBuilder builder, ConverterCache convCache, int probeIndex, String lineText) {
		builder.setLength(0);
		String rowTemplate = getRowTemplate("device-stats", "stats-value-subtitle", true);
		if (rowTemplate == null || rowTemplate.isEmpty())
			return;
		
		builder.append(rowTemplate);
		String second = "";
		
		int semiIndex = getColumnSplitIndex(lineText, REAL_TEXT_FLAG);
		// The text from the split index on, including the character at that index, goes to the
		// second column. Each part is padded with four spaces before it is measured.
		if (semiIndex >= 0) {
			String first = lineText.substring(0, semiIndex); 
			second = lineText.substring(semiIndex);
			
			StringUtils.replaceSubStrAll(builder, "$subtitle-value$", first);
			
			String pureText = StringUtils.getPureTextWithNoHtmlTag3(first, " \n\r\t:;,", REAL_TEXT_FLAG, -1) + "    ";
			convCache.updateLongestLeft(pureText, probeIndex);
		}
		else {
			StringUtils.replaceSubStrAll(builder, "$subtitle-value$", lineText);
			
			String pureText = StringUtils.getPureTextWithNoHtmlTag3(lineText, " \n\r\t:;,", REAL_TEXT_FLAG, -1) + "    ";
			convCache.updateLongestLeft(pureText, probeIndex);
		}
		
		if (second != null && !second.isEmpty()) {
			StringUtils.replaceSubStrAll(builder, "$col2-value$", second);
			
			String pureText = StringUtils.getPureTextWithNoHtmlTag3(second, " \n\r\t:;,", REAL_TEXT_FLAG, -1) + "    ";
			convCache.updateLongestLeft(pureText, probeIndex);
		}
		
		// With no second part, the unused placeholder is removed so it does not reach the output.
		if (builder.indexOf("$col2-value$") >= 0) {
			StringUtils.removeSubStrAll(builder, "$col2-value$", 0);
		}
		
		
		return;
	}

	private static boolean	isLineUsingBold(String line) {
		boolean bUsingBold = false; 
		int boldStart = line.indexOf("<b>");
		if (boldStart >= 0) {
			int boldEnd = line.indexOf("</b>", boldStart);
			
			// True only when a "</b>" follows the "<b>".
			bUsingBold = boldEnd > boldStart; 
		}
		
		return bUsingBold;
	}
    
	/**
	 * Shared by all calls. The shown code adds entries but never removes them.
	 */
	private static Map<String, String> templateMap = new HashMap<>();
}
