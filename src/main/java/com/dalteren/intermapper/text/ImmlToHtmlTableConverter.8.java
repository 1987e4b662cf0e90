package com.dalteren.intermapper.text;

import com.dalteren.gui.GUIResources;
import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

//*****************************************************************************
//ImmlToHtmlTableConverter: converts IMML results into (X)HTML-format stuff
//				with table contents.
public class ImmlToHtmlTableConverter {
	private static String REAL_TEXT_FLAG = "$TX$";
	private static final String StrNOTE_localized = " " + GUIResources.getText("column", " Note: ") + " ";

	// strings removed from the front and the end of title lines when splitting table content
	static String[] removedStrsOnTitleFront = { REAL_TEXT_FLAG, "</font>", "</b>" };
	static String[] removedStrsOnTitleEnd = { REAL_TEXT_FLAG, "</b>" };

	// Puts the css style content into the top html (replacing an existing <style> block, or adding
	// 		one into <head>, or adding a <head> before the first table), appends each probe's table
	// 		html and closes the document. Also for safety it is a synchronized method.
	public static synchronized String packWholeContentAsHtml(String topDisplayingHtml, ConverterCache convCache, CSStyleFile cssStyleFile) {
		String styleContent = cssStyleFile.getOriginalContent(true, true).trim();
		StringBuilder builderOut = new StringBuilder(topDisplayingHtml);
		// The style is added only when its content is not already in the html. The indexes below
		// are taken from topDisplayingHtml, which still matches builderOut because nothing has
		// been changed yet.
		if (styleContent != null && !styleContent.isEmpty() && topDisplayingHtml.indexOf(styleContent) < 0) {
			int index = topDisplayingHtml.indexOf("<style type=\"text/css\">");
			if (index >= 0) {
				index += "<style type=\"text/css\">".length();
				int endIndex = topDisplayingHtml.indexOf("</style>", index);
				if (endIndex >= 0) {
					builderOut.replace(index, endIndex, "\n" + styleContent);
				}
			} else {
				index = topDisplayingHtml.indexOf("<head>");
				if (index >= 0) {
					index += "<head>".length();
					int endIndex = topDisplayingHtml.indexOf("</head>", index);
					// For a <head> with no </head>, the style goes right after <head>.
					if (endIndex < 0)
						endIndex = index;
					builderOut.insert(endIndex, "<style type=\"text/css\">\n" + styleContent + "\n</style>\n");
				} else {
					// With no <style>, no <head> and no table, the style is not added at all.
					index = StringUtils.minPosOfSubStrs2(topDisplayingHtml, 0, "<table ", "<table>", null);
					if (index >= 0)
						builderOut.insert(index, "\n<head>\n<style type=\"text/css\">\n" + styleContent + "\n</style>\n</head>\n");
				}
			}
		}

		// append each probe's table html
		int probeCount = convCache.getProbeCount();
		for (int i=0; i<probeCount; i++) {
			String tableID = convCache.getProbeID(i);
			String tableStr = convCache.getProbeHtml(tableID);
			if (tableStr != null && !tableStr.isEmpty())
				builderOut.append("\n\n" + tableStr);
		}

		builderOut.append("\n</body>\n</html>");

		// eliminate all now-generated '&#160;' strings
		if (builderOut.indexOf("&#160;") >= 0)
			StringUtils.removeSubStrAll(builderOut, "&#160;", 0);

		StringUtils.formatHtmlTables(builderOut);

		return builderOut.toString();
	}

	// the base Class in place for common functions two sub-converters can share.
	static class ConverterCacheBase {
		protected CSStyleFile cssStyleFile = null;
		protected Map<String, String> parseResultMap = new HashMap<>(); // first elem: label name, 2nd: value replacing; command_display only has one element
		protected StringBuilder longestSingleColn = new StringBuilder(); // for estimating only
		protected ImmConverterHelpers.ColonAlignedDetector colonAlignedDetector = null; // safe to be re-used
		protected ImmConverterHelpers.SpaceAlignedDetector spaceAlignedDetector = null; // safe to be re-used
		protected ImmConverterHelpers.BracketAlignedDetector bracketAlignedDetector = null;
		protected ImmConverterHelpers.SymbolAlignedDetector hyphenAlignedDetector = null;
		protected StringBuilder detectBuffer = new StringBuilder();
		protected Point ptRet = new Point(0, 0); // to return 2 nums: 1st index (column separated/split), column count (non-empty)
		protected Map<String, ImmConverterHelpers.HtmlTableInfo> tableInfoMap = new HashMap<>(); // mapped to the HtmlTableInfo corresponding to each table_content
		List<String> cmdDisplayListBuf = new ArrayList<>(); // to iterate and initialie each element's content;

		public final Map<String, String> getResultMap() { return parseResultMap; }

		protected void clear() {
			parseResultMap.clear();
		}

		protected final void updateLongestSingle(String newStr, int probeIndex) {
			if (newStr.indexOf("WORKGROUP-BASED COMPUTER' and following sections") >= 0) {
				// this known long text gets an extra space
				newStr += " ";
			}
			updateLogestStr(longestSingleColn, newStr, probeIndex);
		}

		protected final void putResultString(String key, String value) { parseResultMap.put(key, value);
		}

		static void updateLogestStr(StringBuilder buff, String newStr, int probeIndex) {
			// The raw length is checked first as a cheap filter. The check is repeated after
			// conversion and the 2-space probe padding, because the result can still fail to beat
			// the current longest.
			if (newStr != null && newStr.length() > buff.length()) {
				if (newStr.indexOf('<') >= 0 || newStr.indexOf('>') >= 0 || newStr.indexOf(REAL_TEXT_FLAG) >= 0)
					newStr = StringUtils.getPureTextWithNoHtmlTag3(newStr, " \n\r\t", REAL_TEXT_FLAG, -1);
				if (probeIndex >= 0)
					newStr += "  ";
				if (newStr.length() > buff.length())
					buff.replace(0, buff.length(), newStr); // new max reached; clear old string and use new one
			}
		}

		// find out the 'real' (under-bound) parts that end with nonempty-string line, for hierarchy tree or table content
		static int getActualRowCount(String[] valueLines) {
			int actualRow = 0;
			if (valueLines != null && valueLines.length > 0) {
				// skip (and null out) the trailing empty lines
				for (actualRow = valueLines.length - 1; actualRow >= 0; actualRow--) {
					if (valueLines[actualRow] == null || valueLines[actualRow].isEmpty())
						valueLines[actualRow] = null;
					else
						break;
				}
				actualRow++; // count of lines up to and including the last non-empty one
			}
			return actualRow;
		}

		private String[] rawTextLines = null;
		protected String[] getRowTextLinesBuf(int count) {
			// For example, count 3 gives 8 and count 20 gives 21. The array is shared and reused,
			// so each call wipes what the last call returned, and it may be longer than asked.
			count = Math.max(count + 1, 8); // +1: safety
			if (rawTextLines == null || rawTextLines.length < count) {
				rawTextLines = new String[count];
			}
			ImmConverterHelpers.initializeStrs(rawTextLines);

			return rawTextLines;
		}

		// a simple function to load a table_content into its Map value HtmlTableInfo; table_content
		// has to be not-null, and the HtmlTableInfo object should have been constructed or cleared
		protected boolean loadIntoTableInfo(String tableContent, ImmConverterHelpers.HtmlTableInfo tableInfo) {
			if (tableContent != null && !tableContent.isEmpty()) {
				// lines are split by html line ends (including "<br>"); a 'Note' line is moved
				// to the end of the content if any
				int rowCount, index;
				rowCount = StringUtils.calculateSplitLineCount(tableContent, StringUtils.STRICT_HTML_LINE_ENDS, true);
				index = tableContent.indexOf(" Note: ");
				if (index < 0) {
					// still not found: search the localized ' Note: '
					if (!" Note: ".equalsIgnoreCase(StrNOTE_localized))
						index = tableContent.indexOf(StrNOTE_localized);
				}
				// The note is moved only when it is not already on the last line. A "<br>" is
				// added first so that the moved note starts on its own line.
				if (index >= 0) {
					int sepLneEnd = StringUtils.indexOfLineEnd(tableContent, index, true);
					if (sepLneEnd < tableContent.length()) {
						detectBuffer.setLength(0);
						detectBuffer.append(tableContent);
						// first handle the identified 'Note' line or lines, starting at index' line start
						int sepLineStart = StringUtils.indexOfLineStart(tableContent, index, true);
						String noteLine = tableContent.substring(sepLineStart, sepLneEnd);
						if (!tableContent.endsWith("<br>")) {
							detectBuffer.append("<br>");
						}
						detectBuffer.delete(sepLineStart, sepLneEnd);
						detectBuffer.append(noteLine);
						tableContent = detectBuffer.toString();
						detectBuffer.setLength(0);
					}
				}
				String[] rawLines = getRowTextLinesBuf(rowCount + 1); // rawLines.length could be larger; only the first actualRowCount lines are used
				StringUtils.splitString(rawLines, tableContent, StringUtils.STRICT_HTML_LINE_ENDS, true, removedStrsOnTitleFront, removedStrsOnTitleEnd, false, tableInfo.preserveEmptyLines);
				int modifiedCount = 0, actualRowCount, maxColCount = 0;
				actualRowCount = getActualRowCount(rawLines);
				final String symbolLinesChars = " \n\r\t" + ImmConverterHelpers.SymbolAlignedDetector.symbolChars;
				for (index=0; index<actualRowCount && (rawLines[index] == null || rawLines[index].isEmpty()); index++); // skip all leading empty lines
				// rowIndex moves on only for kept rows, so the next line takes the slot of a
				// removed symbol-only line. index always moves on through rawLines.
				for (int rowIndex=0; index < actualRowCount; index++) {
					ImmConverterHelpers.MultiColumnTextRow mt = tableInfo.getMultiColTextRowObj(rowIndex, rawLines[index], true);
					if (!mt.getpureText().isEmpty() && StringUtils.hasNothingBut(mt.getpureText(), 0, symbolLinesChars, REAL_TEXT_FLAG)) {
						tableInfo.getRowList().remove(mt); // symbol-only line: must use List.remove(Object), not List.remove(int)
					} else {
						if (maxColCount < mt.getMaxColumnCount())
							maxColCount = mt.getMaxColumnCount();
						if (mt.isModified())
							modifiedCount++;
						rowIndex++;
					}
				}
				// The column count is raised only if it was already set, a wider row was seen, and
				// not every row was modified.
				if (tableInfo.getColnCount() > 0 && maxColCount > tableInfo.getColnCount() && modifiedCount < actualRowCount)
					tableInfo.setColumnCount(maxColCount);
				tableInfo.setActualRowCount(actualRowCount); // there could be empty or splitter-symbol-filled lines between table/tree data lines!
				return modifiedCount > 0;
			}
			return false;
		}

		// run through all avaialble detectTabular() method in order and return the first one that returns true
		protected ImmConverterHelpers.TabularDetector detectTabularStructure(String tableContent, String lastWorkedDector, ImmConverterHelpers.HtmlTableInfo tableInfo, List<ImmConverterHelpers.MultiColumnTextRow> excludedLines) {
			ImmConverterHelpers.TabularDetector detector = null;
			int rowIndex = tableInfo.getRowCount();
			// failedOnAllDetectors is sticky. Once it is set, every later call skips all detectors
			// and again returns null with a column count of 1.
			if (!tableInfo.failedOnAllDetectors) {
				// Detectors are tried in this order: bracket, symbol, colon, space. Bracket and
				// symbol need at least 2 rows, space needs 3, and colon has no row minimum. A
				// non-empty lastWorkedDector limits the search to that one detector. It must not
				// be null.
				if (rowIndex >= 2 && (lastWorkedDector.isEmpty() || lastWorkedDector.equals("BracketAligned")) && ImmConverterHelpers.BracketAlignedDetector.maybeBracketAligned(tableContent, rowIndex)) {
					if (bracketAlignedDetector == null)
						bracketAlignedDetector = new ImmConverterHelpers.BracketAlignedDetector();
					else
						bracketAlignedDetector.initialize();
					if (bracketAlignedDetector.detectTabular(tableContent, rowIndex, detectBuffer, tableInfo, excludedLines)) {
						tableInfo.setColumnCount(bracketAlignedDetector.getcalculatedMaxColnCount()); // also syncing colnsCount
						tableInfo.setLastWorkedDetector("BracketAligned");
						detector = bracketAlignedDetector;
					}
				}
				if (rowIndex >= 2 && detector == null && (lastWorkedDector.isEmpty() || lastWorkedDector.equals("SymbolAligned")) && ImmConverterHelpers.SymbolAlignedDetector.maybeSymbolAligned(tableContent, rowIndex)) {
					if (hyphenAlignedDetector == null)
						hyphenAlignedDetector = new ImmConverterHelpers.SymbolAlignedDetector();
					else
						hyphenAlignedDetector.initialize();
					if (hyphenAlignedDetector.detectTabular(tableContent, rowIndex, detectBuffer, tableInfo, excludedLines)) {
						tableInfo.setColumnCount(hyphenAlignedDetector.getcalculatedMaxColnCount()); // also syncing colnsCount
						tableInfo.setLastWorkedDetector("SymbolAligned");
						detector = hyphenAlignedDetector;
					}
				}
				if (detector == null && (lastWorkedDector.isEmpty() || lastWorkedDector.equals("ColonAligned")) && ImmConverterHelpers.ColonAlignedDetector.maybeColonAligned(tableContent, rowIndex)) {
					if (colonAlignedDetector == null)
						colonAlignedDetector = new ImmConverterHelpers.ColonAlignedDetector();
					else
						colonAlignedDetector.initialize();
					if (colonAlignedDetector.detectTabular(tableContent, rowIndex, detectBuffer, tableInfo, excludedLines)) {
						tableInfo.setLastWorkedDetector("ColonAligned");
						detector = colonAlignedDetector;
					}
				}
				if (rowIndex >= 3 && detector == null && (lastWorkedDector.isEmpty() || lastWorkedDector.equals("SpaceAligned"))) {
					if (spaceAlignedDetector == null)
						spaceAlignedDetector = new ImmConverterHelpers.SpaceAlignedDetector();
					else
						spaceAlignedDetector.initialize();
					if (spaceAlignedDetector.detectTabular(tableContent, rowIndex, detectBuffer, tableInfo, excludedLines)) {
						tableInfo.setLastWorkedDetector("SpaceAligned");
						detector = spaceAlignedDetector;
					}
				}
			}
			// still could be null ...
			if (detector == null) {
				tableInfo.failedOnAllDetectors = true;
				tableInfo.setColumnCount(1);
				return null;
			} else {
				rowIndex = tableInfo.getRowList().size();
				ImmConverterHelpers.MultiColumnTextRow mt;
				tableInfo.setFirstColumnRightAligned(detector.isFirstColnRightAligned());
				// Excluded rows become single-column lines. Only modified rows are split into
				// columns, and columns are merged or removed after all rows are done.
				for (int index=0; index<rowIndex; index++) {
					// the splitting job only happens for modified rows that are not excluded
					mt = tableInfo.getRowList().get(index);
					if (mt == null || ImmConverterHelpers.TabularDetector.isTextRowInList(excludedLines, mt)) {
						if (mt != null)
							tableInfo.updateSingleColnLine(mt.pureText);
					} else if (mt.isModified())
						detector.getSplittedColnTexts(mt, tableInfo, excludedLines);
				}
				tableInfo.removeNCombineColumns();
				return detector;
			}
		}
	}

	/**
	 * This holds command-display strings and the reason tables, both keyed per probe.
	 */
	static class CmdDispNReasonCache extends ConverterCacheBase {
		protected List<String> cmdDisplayKeys = new ArrayList<>();
		private String[] spliterLines = null;
		private int[] spaceGapEnds = null;	// each element corrsponds to a spliterLines[] element
		private StringBuilder splitScratchBuf = new StringBuilder();
		private Map<String, List<String>> headAttriMap = null;
		private List<ImmConverterHelpers.MultiColumnTextRow> excludedTextRows = null;
		private static final String LINE_SPLIT_TAG = "<X>";
		private int	extern_set_linewidth = -1;	// externally set line width, x10
		private int	avg_char_minwidth_x10 = -1;	// it's x10 because for double type avg number, create better precision

		// this constant string cannot be empty!
		private final static String ALL_DISPLAY_CHARS = " abcdefghijklmnopqrstuvwxyzABCEDEFGIJKLMNOPQRSTUVWXYZ0123456789~`!@#$%^&*()-_+={}[]|\\:;\"'<>,./?";
		static String defaultMonoFontName = "SansSerif";
		// the mapping relation: Key=maxLineLength, Value=corrsponding avg pixel length (x10) accorrdingly;
		private Map<Integer, Integer> stdLineLenMap = null;
		private final ConverterCacheBase baseParent;

		StringBuilder fontStyleBuf = null;
		StringBuilder formatBuf = null;
		int[] preCalculatedWidths = null;
		List<String> tempAttrList = null;

		final static String[] oldHTMLStartTags = { "<font ", "<font>", "<pre>",    "<b>",  "<u>",  "<i>"  };
		final static String[] oldHTMLEndTags =   { "</font>", "</pre>",  "</b>", "</u>", "</i>"         };
		final static String SPAN_STYLE_START = "<span style=\"";
		private final static String DEF_FONT_SANSSERIF = "SansSerif";

		CmdDispNReasonCache(CSStyleFile _cssStyleFile, ConverterCacheBase _baseParent) {
			cssStyleFile = _cssStyleFile;
			baseParent = _baseParent;
		}

		void initialize(CSStyleFile _cssStyleFile) {
			cmdDisplayKeys.clear();
			if (cssStyleFile != _cssStyleFile)
				cssStyleFile = _cssStyleFile;
		}

		String saveNDelayReasonTableFormat(String tableId, int probeIndex, ImmConverterHelpers.HtmlTableInfo tableInfo) {
			// Keys look like "$T1#2$" for tableId "T1" and probeIndex 1. formatReasonTableInfo
			// takes the id back out as the text between the leading '$' and the first '#', so a
			// tableId holding '#' would come back cut short. The first tableInfo saved under a key
			// is kept; later ones are dropped.
			String key = "$" + tableId + '#' + (probeIndex + 1) + '$';
			if (!tableInfoMap.containsKey(key))
				tableInfoMap.put(key, tableInfo);
			return key;
		}

		boolean isCmdOrReasonTable(ImmConverterHelpers.HtmlTableInfo tableInfo) {
			return tableInfoMap.containsValue(tableInfo);
		}

		boolean hasCmdNReasonTable() { return tableInfoMap.size() > 0; }

		int getCmdReasonTableList(List<String> idList, int probeIndex) {
			Set<String> keys = tableInfoMap.keySet();
			// The leading '#' in the suffix keeps probe 1 ("#1$") from matching probe 11 ("#11$").
			// idList comes out in HashMap order, not in the order the tables were saved.
			String keyEnd = "#" + (probeIndex + 1) + "$";
			idList.clear();
			for (String key: keys) {
				if (key.endsWith(keyEnd))
					idList.add(key);
			}

			return idList.size();
		}

		int formatReasonTableInfo(StringBuilder tableContent, int probeIndex, String tableKey, int maxRowLen, StringBuilder lineBuff) {
			String rowTemplate = getRowTemplate("reason-table", "reason-table-row", false);
			ImmConverterHelpers.HtmlTableInfo tableInfo = tableInfoMap.get(tableKey);
			int lineCount = 0;
			// The content is always cleared first. An unknown key leaves it empty and returns 0.
			tableContent.setLength(0);
			if (tableInfo != null) {
				int index = tableKey.indexOf('#');
				String tableId = tableKey.substring(1, index);
				if (lineBuff == null)
					lineBuff = new StringBuilder();
				// must parse trimed-front-tail pureText, not rawText, to calculate properly how to divide a long rawText string
				//		such to best fit into a screen line ...
				int actualRowCount = tableInfo.getRowCount();
				ImmConverterHelpers.MultiColumnTextRow mt;
				String pureText;
				for (index=0; index < actualRowCount; index++) {
					mt = tableInfo.getMultiColTextRowObj(index);
					if (mt != null) {
						pureText = mt.getpureText().trim();
						if (pureText.length() > maxRowLen) {
							int subRow = splitReasonLine(lineBuff, rowTemplate, pureText, tableId, lineCount, this, maxRowLen);
							tableContent.append("\n" + lineBuff.toString());
							// A split row counts as all of its sub-rows in the returned line
							// count.
							lineCount += subRow;
						} else {
							appendReasonLine(tableContent, rowTemplate, pureText, tableId, index);
							lineCount++;
						}
					}
				}
			}
			return lineCount;
		}

		/**
		 * For example, 80 is stored as 800.
		 */
		void externSetActualWidth(int actualWidth) { extern_set_linewidth = actualWidth * 10; } // internally still use x10, even though in real life, widths are always integers

		// returns the typical width (x10) of a text line of requestedLen chars in the table row fonts; results are cached
		int getTypicalTextLineLen(int requestedLen) {
			// The cache is keyed only by requestedLen, so a cached width stays in use for that
			// length on every later call.
			if (stdLineLenMap == null)
				stdLineLenMap = new HashMap<>();
			else {
				if (stdLineLenMap.containsKey(requestedLen)) {
					return stdLineLenMap.get(requestedLen);
				}
			}

			List<CSStyleFile.FontInfo> rowFontList = cssStyleFile.getTableStdRowFonts();
			double fwidth = 10.0 * CSStyleFile.getMaxTextWidthHeightOfText(rowFontList, ALL_DISPLAY_CHARS, false, null);
			if (avg_char_minwidth_x10 <= 0) {
				// build once
				avg_char_minwidth_x10 = (int) (0.5 + fwidth / (double)ALL_DISPLAY_CHARS.length());
			}
			fwidth = fwidth * requestedLen / (double) ALL_DISPLAY_CHARS.length();
			int intWidth = (int) (fwidth + 0.5);	// both x10 including +0.5 for rounding
			stdLineLenMap.put(requestedLen, intWidth);
			return intWidth;
		}

		// the assumption is always from l to r, from start , to end, and the sampleChars must not be empty. It could
		// end with index less than start for no chars
		static int getOccranceOfChars(String pureText, int startIndex, int endIndex, String sampleChars) {
			// endIndex is inclusive, and a negative endIndex means the last char. For example,
			// ("a:b:c", 0, -1, ":") gives 2. A start past the end gives 0, and a negative start is
			// treated as 0.
			if (startIndex >= pureText.length())
				return 0;
			if (startIndex < 0)
				startIndex = 0;
			if (endIndex < 0)
				endIndex = pureText.length() - 1;
			int count = 0;
			while (startIndex <= endIndex && startIndex < pureText.length()) {
				if (sampleChars.indexOf(pureText.charAt(startIndex)) >= 0) {
					count++;
				}
				startIndex++;
			}
			return count;
		}

		// subject to real, more precise, investigation for char-by-char width, potentially ajusting break
		//		point to a later position accordingly.
		// pureText: the text inside a cell of the table, used for real width calculation by util routines, must be
		//		stripped down already of any html format tags and any leading and tailing spaces (for cell allignment)
		int getRealWordBreakPoint(String pureText, int startIndex, int lineMaxLen) {

			// If the remaining text fits within lineMaxLen chars, all of it is used.
			if (startIndex + lineMaxLen > pureText.length())
				return pureText.length(); // just use all remaining chars

			// lineMaxLen is just an estimation; use current word breaking char positin as a start, then calculate
			//		the real text width with the table row fonts, then adjust accordingly.
			int realPos = StringUtils.getWordBreakPoint(pureText, startIndex, lineMaxLen, false);
			int typicalWidth = getTypicalTextLineLen(lineMaxLen); // x10 now!
			List<CSStyleFile.FontInfo> rowFontList = cssStyleFile.getTableStdRowFonts();
			String partial = pureText.substring(startIndex, realPos);
			double fwidth = 10.0 * CSStyleFile.getMaxTextWidthHeightOfText(rowFontList, partial, false, null);
			// A positive difference means the measured text is narrower than the typical line
			// width.
			int widthDiff = typicalWidth - (int) fwidth;

			// The word-break estimate only ever moves later. The text keeps growing one word at a
			// time while at least one average char width (x10) is still unused, and stops as soon
			// as the next word would go past typicalWidth.
			while (realPos < pureText.length() && widthDiff >= avg_char_minwidth_x10) {
				int nextBreak = StringUtils.getNextWordBreakPoint(pureText, realPos);
				if (nextBreak >= 0 && nextBreak > realPos) {
					partial = pureText.substring(startIndex, nextBreak);
					fwidth = 10.0 * CSStyleFile.getMaxTextWidthHeightOfText(rowFontList, partial, false, null);
					if ((int) fwidth <= typicalWidth) {
						realPos = nextBreak;
						widthDiff = typicalWidth - (int) fwidth;
					} else {
						widthDiff = 0;		// quitting the while loop
					}
				}
			}

			return realPos;
		}

		String saveCmdDisplayString(String value, int probeIndex) {
			// Keys look like "CMD_DISPLAY_2x3" for probe 2 when 3 keys are already held.
			// initialize() clears cmdDisplayKeys, so numbering restarts at "x0" and overwrites the
			// earlier parseResultMap entries under the same key.
			String key = "CMD_DISPLAY_" + probeIndex + 'x' + cmdDisplayKeys.size();
			if (!cmdDisplayKeys.contains(key))
				cmdDisplayKeys.add(key);
			parseResultMap.put(key, value);
			return key;
		}

		// sometimes we see many "[...]" tags, which may make the Bracket detector false positive; true when more
		//		than half of the rows worth of brackets hold only hex digits
		static boolean maybeSquareBraketAligned(String tableContent, int rowCount) {
			int index = tableContent.indexOf('['), count, endBraket, halfRows;
			if (index >= 0 && tableContent.indexOf('[') >= 0) {
				// The loop stops once count exceeds halfRows. With rowCount 6, halfRows is 3 and a
				// 4th hex-only bracket gives true. With rowCount 1, halfRows is clamped to 1, so 2
				// are needed. "[]" never counts.
				for (count=0, halfRows=Math.max(1, rowCount/2); index>=0 && count <= halfRows; index=tableContent.indexOf('[', endBraket + 1)) {
					endBraket = tableContent.indexOf(']', index);
					if (endBraket > index + 1 && StringUtils.allHexDigits(tableContent, index + 1, endBraket - index - 1))
						count++;
					// When there is no ']', the search goes on right after this '['.
					if (endBraket < 0)
						endBraket = index;
				}
				return count > halfRows;
			}

			return false;
		}
	}
}
