/*
 * Splits lines of HTML-marked-up text into table columns and gathers the sizing data needed to
 * render them as an HTML table. HtmlTableInfo owns the list of MultiColumnTextRow objects, one per
 * line, together with the shared column count, the longest text of each column and the longest
 * unsplit line, from which it derives column alignments and width percentages. Four
 * TabularDetector subclasses each try one splitting rule: brackets, runs of spaces, colons that
 * end labels, or a separator line of repeated symbols. For the bracket, space and symbol
 * detectors, detectTabular first stores column positions and counts in the detector and the table
 * info, and getSplittedColnTexts then cuts a row's pure text at those positions and maps each
 * piece back to its original HTML; ColonAlignedDetector instead writes the cells into the rows
 * during detection. The static helpers at the end fill, copy and search the small int and String
 * buffers that the classes reuse between calls.
 */
package com.dalteren.intermapper.text;

import com.dalteren.util.StringUtils;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ImmConverterHelpers {

	/**
	 * Marker passed to every pure-text extraction; getOriginalHtmlTextNoSpace also searches for it
	 * directly in front of a word to locate that word in the HTML line.
	 */
	static final String REAL_TEXT_FLAG = "$TX$";
	/**
	 * Gap of four spaces that is counted after every column when column widths are summed, and
	 * inserted between column texts when the longest line is built from them.
	 */
	static final String PADDED_SPACES = "    ";
	/**
	 * Column width of the bracket detector's position matrix; the extra colon-split first column
	 * is only added while the column count stays below this value.
	 */
	static final int MAX_COLUMN_COUNT = 16;
	static final int MAX_TOLERANCE = 2;
	static String[] SPACE_GAPS = {" ", "\n", "\t"};
	/**
	 * Tag prefixes whose colon isCandidateSplitColon refuses as a column split point when a '#'
	 * found before the colon starts one of them.
	 */
	static final String[] statusAllTags = {"#cmd_display_start:", "#cmd_display_end:", "#pwstdout_start:",
			"#pwstdout_end:", "#mbpb_start:", "#mbpb_end:", "#stats_start:", "#stats_end:", "#stats_ttl:",
			"#stats_col=", "#stats_hdr=", "#sttl:", "#prbn:", "#hide:", "#show:", "#begin:", "#end:"};

	/**
	 * Per-table state shared by the detectors and the renderer: the rows, the table-wide column
	 * count, the longest text of each column and the cached width percents. Detectors write column
	 * counts and cell texts into it; alignments and percents are read back from it.
	 */
	static class HtmlTableInfo {

		private final boolean keepSpaces;
		/**
		 * Table-wide column count; it stays 0 until a count is set, and getColnCount treats 0 or 1
		 * as unknown and rederives it from the rows.
		 */
		private int colnCount = 0;
		/**
		 * Cached row count. A value of 0 or less makes getRowCount rederive it, and it also bounds
		 * the row loops in getLongestSingleLine, getColnCount and setColumnCount, so those see no
		 * rows until it is set.
		 */
		private int actualRowCount = 0;
		/**
		 * Longest pure text seen in each column, indexed by column; allocated lazily and grown to
		 * at least colnCount when needed.
		 */
		private String[] colnMaxTexts = null;
		/**
		 * Cached result of calculateColnPercents; every change to a longest text clears
		 * percentCalculated so the next request recomputes these values.
		 */
		private int[] colPercents = null;
		private boolean percentCalculated = false;
		private int firstColnRightAlinged = -1;	// -1 means not set, 0 means not right aligned, 1 means right aligned
		private String lastWoredDector = "";
		private boolean countForGlobalMaxCol = true;
		private boolean bDelayFormatting = false;

		/**
		 * Longest line that was not split into columns, or the joined per-column longest texts
		 * when those are longer; the width percents are scaled against its length.
		 */
		StringBuilder longestSingleCol = new StringBuilder();
		MultiColumnTextRow headerRow = null;
		List<MultiColumnTextRow> rowTextLines = new ArrayList<MultiColumnTextRow>();
		boolean failedOnAllDetectors = false;
		int preCalculatedWidth = -1;
		int preCalculatedHeight = -1;
		boolean preserveEmptyLines = false;
		/**
		 * Scratch point handed out by getTempPoint so line splitting does not allocate one per
		 * line.
		 */
		Point ptRet = new Point(-1, -1);
		String[] colAligns = null;

		static final String HTML_ALIGN_LEFT = "left";
		static final String HTML_ALIGN_RIGHT = "right";
		static final String HTML_ALIGN_CENTER = "center";
		/**
		 * A column whose every cell is empty or made only of toPrev characters is appended to the
		 * column before it; a column whose cells end in a toNext character passes that ending on
		 * to the column after it.
		 */
		static final String toPrevColnMergeableChars = " )]%.,.:>!";
		static final String toNextColnMergeaaleChars = " ([%<";

		HtmlTableInfo(boolean _keepspaces) {
			keepSpaces = _keepspaces;
		}

		boolean isKeepingSpaces() {
			return keepSpaces;
		}

		boolean countCountForGlobalMaxCol() {
			return countForGlobalMaxCol;
		}

		void setNotCountForGlobalMaxCol() {
			countForGlobalMaxCol = false;
		}

		String getLastWorkedDetector() {
			return lastWoredDector;
		}

		void setLastWorkedDetector(String dectorName) {
			lastWoredDector = dectorName;
		}

		/**
		 * Marks every row unmodified; ColonAlignedDetector skips rows whose flag is false, so
		 * after this only rows whose text changes again are split again.
		 */
		void resetTextLineModifiedFlags() {
			for(int index = 0; index < rowTextLines.size(); index++) {
				MultiColumnTextRow mt = rowTextLines.get(index);
				if(mt != null) {
					mt.isModified = false;
				}
			}
		}

		/**
		 * Reuses an existing header row so its buffers are kept and only its text is reset; the
		 * header is held apart from rowTextLines and carries rowIndex -1.
		 */
		MultiColumnTextRow updateHeaderRow(String headerText, boolean keepSpaces) {
			if(headerRow != null) {
				headerRow.resetText(headerText);
			}else {
				headerRow = new MultiColumnTextRow(-1, headerText, keepSpaces);
			}

			return headerRow;
		}

		MultiColumnTextRow getHeaderRow() {
			return headerRow;
		}

		List<MultiColumnTextRow> getRowList() {
			return rowTextLines;
		}

		/**
		 * Converts a row to its position among the rows that remain after exclusions, which is how
		 * the detectors index their position matrices. With no exclusions the row's own rowIndex
		 * is returned. Example: rows 0 to 3 with row 1 excluded map row 3 to 2. Returns -1 when
		 * the row is excluded or not in the list.
		 */
		int getNonExcludedRowIndex(MultiColumnTextRow mt, List<MultiColumnTextRow> excludedLines) {
			if(excludedLines == null || excludedLines.size() == 0) {
				return mt.rowIndex;
			}

			int actualIndex = 0;
			for(int index = 0; index < rowTextLines.size(); index++) {
				MultiColumnTextRow mt_local = rowTextLines.get(index);
				if(mt_local != null && !TabularDetector.isTextRowInList(excludedLines, mt_local)) {
					if(mt_local == mt) {
						return actualIndex;
					}

					actualIndex++;
				}
			}

			return -1;
		}

		/**
		 * An explicit setting wins; without one, any table with more than one column counts as
		 * right-aligned in its first column.
		 */
		boolean firstColumnRightAligned() {
			if(firstColnRightAlinged >= 0) {
				return firstColnRightAlinged >= 1;
			}

			return colnCount > 1;
		}

		/**
		 * Recomputes every alignment on each call and writes into the same array, which is
		 * reallocated only when the column count grows beyond its length.
		 */
		String[] getColumnAlignments() {
			if(colAligns == null || colAligns.length < colnCount) {
				colAligns = new String[colnCount];
				initializeStrs(colAligns);
			}

			for(int col = 0; col < colnCount; col++) {
				colAligns[col] = calculateColumnAlignment(col);
			}

			return colAligns;
		}

		/**
		 * Rules are tried in order and the first that applies wins: explicit first-column setting,
		 * value column after a colon-ended label column, numeric column, colon-ended label column,
		 * two-column layout, then left. Example with three columns whose column 0 ends in ':' in
		 * every data row and no explicit setting: column 0 is right, column 1 is left because it
		 * follows the label column.
		 */
		String calculateColumnAlignment(int colIndex) {
			if(colnCount <= 1 || colIndex < 0 || colIndex >= colnCount) {
				return HTML_ALIGN_LEFT;
			}

			if(firstColnRightAlinged >= 1 && colIndex == 0) {
				return HTML_ALIGN_RIGHT;
			}

			// A column following a label column ending with a colon holds the values.
			if(colIndex > 0 && isColumnBasicallyColonEnded(colIndex - 1, true)) {
				return HTML_ALIGN_LEFT;
			}

			// Numeric columns alternate by position: even indexes are right-aligned and odd
			// indexes left-aligned.
			if(isColumnBasicallyNumerical(colIndex, true)) {
				return (colIndex % 2 == 0)? HTML_ALIGN_RIGHT : HTML_ALIGN_LEFT;
			}

			if(isColumnBasicallyColonEnded(colIndex, true)) {
				return HTML_ALIGN_RIGHT;
			}

			// Two plain text columns are laid out as a right-aligned label beside a left-aligned
			// value.
			if(colnCount == 2) {
				return (colIndex == 0)? HTML_ALIGN_RIGHT : HTML_ALIGN_LEFT;
			}

			return HTML_ALIGN_LEFT;
		}

		/**
		 * Only rows whose actual column count equals colnCount are checked and empty cells are
		 * skipped, so a column with no non-empty cells counts as numerical. An index out of range
		 * is clamped to the first or last column, and excludeHead skips the first entry of the row
		 * list. Allowed characters are spaces, digits and round and square brackets.
		 */
		boolean isColumnBasicallyNumerical(int colIndex, boolean excludeHead) {
			if(colnCount <= 0) {
				return false;
			}

			if(colIndex < 0) {
				colIndex = 0;
			}
			if(colIndex >= colnCount) {
				colIndex = colnCount - 1;
			}

			boolean allNumerical = true;
			for(int index = excludeHead? 1 : 0; index < rowTextLines.size() && allNumerical; index++) {
				MultiColumnTextRow mt = rowTextLines.get(index);
				if(mt.getActualColumnCount() == colnCount) {
					String[] pureTexts = mt.getColnPureTexts();
					if(pureTexts.length > colIndex && pureTexts[colIndex] != null && !pureTexts[colIndex].isEmpty()) {
						allNumerical = StringUtils.hasNothingBut(pureTexts[colIndex], 0, " 0123456789()[]", null);
					}
				}
			}

			return allNumerical;
		}

		/**
		 * Removes column 0 when it is empty or all spaces in every full-width row: each such row
		 * shifts its cells left and gets one fewer column, and colnCount drops by one. The removal
		 * only happens when at least one full-width row was checked.
		 */
		boolean removeLeadingSpaceColumn() {
			if(colnCount <= 1) {
				return false;
			}

			boolean allSpaces = true;
			int checkedRows = 0;
			int index = 0;

			for(index = 0; index < rowTextLines.size() && allSpaces; index++) {
				MultiColumnTextRow mt = rowTextLines.get(index);
				if(mt.getActualColumnCount() == colnCount) {
					String[] pureTexts = mt.getColnPureTexts();
					allSpaces = pureTexts[0].isEmpty() || StringUtils.allSpaces(pureTexts[0]);
					checkedRows++;
				}
			}

			if(allSpaces && checkedRows > 0) {
				for(index = 0; index < rowTextLines.size() && allSpaces; index++) {
					MultiColumnTextRow mt = rowTextLines.get(index);
					if(mt.getActualColumnCount() == colnCount) {
						mt.removeColumnHtmlText(0);
						mt.setMaxColumnCount(colnCount - 1);
					}
				}

				colnCount--;
			}

			return allSpaces;
		}

		/**
		 * For each column, scans the full-width rows to decide whether the column can be folded
		 * into a neighbour, merging backwards first and moving an opening ending forwards second.
		 * After a backward merge the same index is examined again because it now holds the next
		 * column. The loop ends once fewer than two columns remain.
		 */
		void removeNCombineColumns() {
			for(int col = 0; colnCount >= 2 && col < colnCount; col++) {
				boolean mergeToNextColn = true;
				boolean mergeToPrevColn = true;
				boolean allEmpty = true;
				int toNextCount = 0;
				int toPrevCount = 0;
				int index = 0;

				// The scan stops early once neither merge direction is possible.
				for(index = 0; index < rowTextLines.size() && (mergeToNextColn || mergeToPrevColn); index++) {
					MultiColumnTextRow mt = rowTextLines.get(index);
					if(mt.getActualColumnCount() == colnCount) {
						String[] pureTexts = mt.getColnPureTexts();
						if(pureTexts != null && pureTexts[col] != null) {
							if(col + 1 < colnCount) {
								if(!pureTexts[col].isEmpty() && 
										!StringUtils.endsWithOneOfChars(pureTexts[col], toNextColnMergeaaleChars, true)) {
									mergeToNextColn = false;
								}else {
									toNextCount++;
								}
							}

							if(!pureTexts[col].isEmpty() && !StringUtils.hasNothingBut(pureTexts[col], toPrevColnMergeableChars)) {
								mergeToPrevColn = false;
							}else {
								toPrevCount++;
							}

							// Tracks whether the column is blank in every checked row, which
							// allows dropping even the first column.
							allEmpty &= pureTexts[col].isEmpty() || StringUtils.allSpaces(pureTexts[col]);
						}
					}
				}

				// A first column can only be dropped, when it is blank everywhere, never merged
				// backwards since there is nothing before it.
				if(mergeToPrevColn && toPrevCount > 0 && (col > 0 || allEmpty)) {
					// Append the column to the previous one (or drop it when empty) and shift the rest left.
					for(index = 0; index < rowTextLines.size(); index++) {
						MultiColumnTextRow mt = rowTextLines.get(index);
						if(mt.getActualColumnCount() == colnCount) {
							String[] pureTexts = mt.getColnPureTexts();
							String[] htmlTexts = mt.getColnHtmlTexts();

							// Example: cells "12" and "%" become "12 %" in pure text and "12%" in
							// HTML, since only the pure text gets a joining space.
							if(col > 0 && !allEmpty) {
								pureTexts[col - 1] = pureTexts[col - 1] + " " + pureTexts[col];
								htmlTexts[col - 1] = htmlTexts[col - 1] + htmlTexts[col];
							}

							for(int k = col; k + 1 < colnCount; k++) {
								pureTexts[k] = pureTexts[k + 1];
								htmlTexts[k] = htmlTexts[k + 1];
							}

							pureTexts[colnCount - 1] = "";
							htmlTexts[colnCount - 1] = "";
							mt.setMaxColumnCount(colnCount - 1);
						}
					}

					colnCount--;
					// Re-examine this index, which now holds what was the next column.
					col--;
				}else if(mergeToNextColn && toNextCount > 0 && col + 1 < colnCount) {
					// Move the trailing opening characters of the column to the start of the next one.
					for(index = 0; index < rowTextLines.size(); index++) {
						MultiColumnTextRow mt = rowTextLines.get(index);
						if(mt.getActualColumnCount() == colnCount) {
							String[] pureTexts = mt.getColnPureTexts();
							String[] htmlTexts = mt.getColnHtmlTexts();

							// The text from the cut point on moves to the front of the next pure
							// cell; the same text is then located in the HTML cell by its last
							// occurrence and moved only if it is found there.
							int pos = StringUtils.maxPosOfChars(pureTexts[col], pureTexts[col].length(), toNextColnMergeaaleChars, null);
							if(pos >= 0) {
								String subEnd = pureTexts[col].substring(pos);
								pureTexts[col] = pureTexts[col].substring(0, pos);
								pureTexts[col + 1] = subEnd + pureTexts[col + 1];

								pos = htmlTexts[col].lastIndexOf(subEnd);
								if(pos >= 0) {
									htmlTexts[col] = StringUtils.removeSubString(htmlTexts[col], pos, pos + subEnd.length());
									htmlTexts[col + 1] = subEnd + htmlTexts[col + 1];
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Same clamping and row selection as isColumnBasicallyNumerical; the column passes when
		 * each non-empty cell in a checked row ends with ':'.
		 */
		boolean isColumnBasicallyColonEnded(int colIndex, boolean excludeHead) {
			if(colnCount <= 0) {
				return false;
			}

			if(colIndex < 0) {
				colIndex = 0;
			}
			if(colIndex >= colnCount) {
				colIndex = colnCount - 1;
			}

			boolean colonEnded = true;
			for(int index = excludeHead? 1 : 0; index < rowTextLines.size() && colonEnded; index++) {
				MultiColumnTextRow mt = rowTextLines.get(index);
				if(mt.getActualColumnCount() == colnCount) {
					String[] pureTexts = mt.getColnPureTexts();
					if(pureTexts.length > colIndex && pureTexts[colIndex] != null && !pureTexts[colIndex].isEmpty()) {
						colonEnded = StringUtils.endsWithSubstr(pureTexts[colIndex], ":", true, true);
					}
				}
			}

			return colonEnded;
		}

		void setFirstColumnRightAligned(boolean rightAligned) {
			firstColnRightAlinged = rightAligned? 1 : 0;
		}

		void setActualRowCount(int _actualRowCount) {
			actualRowCount = _actualRowCount;
		}

		/**
		 * Invalidates and zeroes the cached percents and clears each row's modified flag; the
		 * rows, the column count and the longest texts are kept.
		 */
		void clearContent() {
			percentCalculated = false;

			if(colPercents != null && colPercents.length > 0) {
				initializeInts(colPercents, 0);
			}

			for(int index = 0; index < rowTextLines.size(); index++) {
				MultiColumnTextRow mt = rowTextLines.get(index);
				if(mt != null) {
					mt.isModified = false;
				}
			}
		}

		/**
		 * The length test uses the raw line, markup included, but the stored value is the line
		 * with markup stripped.
		 */
		void updateSingleColnLine(String line) {
			if(line != null && !line.isEmpty()) {
				if(longestSingleCol.length() == 0) {
					String pureText = StringUtils.getPureTextWithNoHtmlTag3(line, "", REAL_TEXT_FLAG, -1);
					longestSingleCol.append(pureText);
				}else if(line.length() > longestSingleCol.length()) {
					String pureText = StringUtils.getPureTextWithNoHtmlTag3(line, "", REAL_TEXT_FLAG, -1);
					longestSingleCol.replace(0, longestSingleCol.length(), pureText);
				}
			}
		}

		/**
		 * Unlike setColumnCount, applies the count to every row in the list, regardless of
		 * actualRowCount, and can make rows grow as well as shrink.
		 */
		void setMaxColnCount(int maxColn) {
			colnCount = Math.max(1, maxColn);

			for(int index = 0; index < rowTextLines.size(); index++) {
				MultiColumnTextRow mt = rowTextLines.get(index);
				if(mt != null) {
					mt.setMaxColumnCount(colnCount);
				}
			}
		}

		/**
		 * Creates the row when it is missing, so callers always get a row's buffer back.
		 */
		String[] getColnHtmlTexts(int rowIndex) {
			MultiColumnTextRow mt = getMultiColTextRowObj(rowIndex, null, true);
			return mt.getColnHtmlTexts();
		}

		String[] getColnPureTexts(int rowIndex) {
			MultiColumnTextRow mt = getMultiColTextRowObj(rowIndex, null, true);
			return mt.getColnPureTexts();
		}

		/**
		 * Derived as the highest rowIndex plus one; for example rows 0, 2 and 5 give 6. When every
		 * rowIndex is 0 the count stays 0 and is recomputed on each call.
		 */
		int getRowCount() {
			if(actualRowCount <= 0) {
				for(int index = 0; index < rowTextLines.size(); index++) {
					MultiColumnTextRow mt = rowTextLines.get(index);
					if(mt != null && actualRowCount < mt.rowIndex) {
						actualRowCount = mt.rowIndex;
					}
				}

				if(actualRowCount > 0) {
					actualRowCount++;
				}
			}

			return actualRowCount;
		}

		MultiColumnTextRow getMultiColTextRowObj(int rowIndex) {
			return getMultiColTextRowObj(rowIndex, null, false);
		}

		/**
		 * The scan runs only when rowIndex is below the list size, so rows are expected to sit at
		 * or after their own index. A found row whose stored HTML differs from a non-null line is
		 * reset with it, which clears its cells. With addIfMissing a new row sized to the current
		 * column count is appended.
		 */
		MultiColumnTextRow getMultiColTextRowObj(int rowIndex, String line, boolean addIfMissing) {
			MultiColumnTextRow mt = null;

			if(rowIndex >= 0 && rowIndex < rowTextLines.size()) {
				for(int index = 0; index < rowTextLines.size(); index++) {
					mt = rowTextLines.get(index);
					if(mt != null && mt.rowIndex == rowIndex) {
						if(line != null && (mt.htmlText == null || !mt.htmlText.equals(line))) {
							mt.resetText(line);
						}

						return mt;
					}
				}
			}

			if(addIfMissing) {
				mt = new MultiColumnTextRow(rowIndex, line, keepSpaces);
				if(colnCount > 0) {
					mt.setMaxColumnCount(colnCount);
				}

				rowTextLines.add(mt);
			}

			return mt;
		}

		/**
		 * Histogram of column counts: increments the slot for this table's count when the bucket
		 * is long enough to hold it.
		 */
		void updateColumnBucket(int[] bucket) {
			if(bucket != null && colnCount < bucket.length) {
				bucket[colnCount]++;
			}
		}

		/**
		 * Keeps whichever text is longer and invalidates the percents when it changes; a replacing
		 * text that contains '<' gets one extra trailing space.
		 */
		void updateLongestSingleCol(String colPureText) {
			if(longestSingleCol.length() == 0) {
				longestSingleCol.append(colPureText);
				percentCalculated = false;
			}else if(longestSingleCol.length() < colPureText.length()) {
				if(colPureText.indexOf('<') >= 0) {
					colPureText = colPureText + " ";
				}

				longestSingleCol.replace(0, longestSingleCol.length(), colPureText);
				percentCalculated = false;
			}
		}

		/**
		 * Markup is stripped first. A non-negative rowIndex stores the cell on that row, creating
		 * the row if needed, and single-column rows also update the longest line. A negative
		 * rowIndex records the text in the table-wide colnMaxTexts instead, growing it to fit
		 * colIndex.
		 */
		void updateColnLongestText(int rowIndex, int colIndex, String colPureText) {
			if(colPureText.indexOf('>') >= 0 || colPureText.indexOf('<') >= 0) {
				colPureText = StringUtils.getPureTextWithNoHtmlTag3(colPureText, "", REAL_TEXT_FLAG, -1);
			}

			if(rowIndex >= 0) {
				MultiColumnTextRow mt = getMultiColTextRowObj(rowIndex, null, true);
				if(mt != null) {
					mt.setColPureText(colIndex, colPureText);
				}

				if(mt.getActualColumnCount() == 1) {
					updateLongestSingleCol(colPureText);
				}
			}else {
				int maxIndex = Math.max(colnCount, colIndex + 1);
				if(colnMaxTexts == null || colnMaxTexts.length < maxIndex) {
					colnMaxTexts = new String[maxIndex];
					initializeStrs(colnMaxTexts);
				}

				if(colnMaxTexts[colIndex] == null || colnMaxTexts[colIndex].length() < colPureText.length()) {
					colnMaxTexts[colIndex] = colPureText;
					percentCalculated = false;
				}
			}
		}

		/**
		 * A single-column row only competes for the longest line; in a multi-column table the
		 * row's cells are then merged into colnMaxTexts, each column keeping the longer text.
		 */
		void updateColnLongestTexts(MultiColumnTextRow mt) {
			int actCol = mt.getActualColumnCount();
			if(actCol <= 1) {
				updateLongestSingleCol(mt.pureText);
			}

			if(colnCount > 1) {
				if(colnMaxTexts == null || colnMaxTexts.length < colnCount) {
					colnMaxTexts = new String[colnCount];
					initializeStrs(colnMaxTexts);
				}

				mt.mergeToExternMaxTexts(colnMaxTexts, longestSingleCol);
			}
		}

		/**
		 * Pushes this table's longest column texts into a caller's buffer that must hold at least
		 * colnCount entries, keeping the longer text per column. When nothing is recorded yet,
		 * colnMaxTexts is first rebuilt from the rows. The longest single line is then offered to
		 * longestSingle too.
		 */
		void mergeToExternMaxTexts(String[] extenBuf, StringBuilder longestSingle) {
			if(colnMaxTexts != null && extenBuf != null && colnCount > 1 && extenBuf.length >= colnCount) {
				int count = Math.min(colnCount, extenBuf.length);

				// An empty buffer means no multi-column row has reported yet, so every row is
				// merged in before copying.
				if(isEmptyArray(colnMaxTexts, count)) {
					for(int index = 0; index < rowTextLines.size(); index++) {
						MultiColumnTextRow mt = rowTextLines.get(index);
						mt.mergeToExternMaxTexts(colnMaxTexts, longestSingleCol);
					}
				}

				// The copy stops at the first column without a recorded text.
				for(int index = 0; index < count && colnMaxTexts[index] != null; index++) {
					if(extenBuf[index] == null || extenBuf[index].length() < colnMaxTexts[index].length()) {
						extenBuf[index] = colnMaxTexts[index];
					}
				}
			}

			getLongestSingleLine(longestSingle);
		}

		/**
		 * Finds the longest line candidate in three steps: the stored single-column longest, then
		 * the per-column longest texts joined by four-space gaps when their padded total is
		 * longer, then the full pure text of any of the first actualRowCount rows. Example: column
		 * texts "Name" and "Value" total 4+4+5+4 = 17, so a stored line of 10 characters is
		 * replaced by "Name    Value", 13 characters.
		 */
		private void getLongestSingleLine(StringBuilder longestSingle) {
			if(longestSingle == null) {
				return;
			}

			int maxSingleLen = 0;

			// Grows colnMaxTexts first so the join below can read one entry per column.
			if(colnCount >= 1 && (colnMaxTexts == null || colnMaxTexts.length < colnCount)) {
				colnMaxTexts = copyAndNewStrs(colnMaxTexts, colnCount);
			}

			if(longestSingle != longestSingleCol && longestSingle.length() < longestSingleCol.length()) {
				longestSingle.replace(0, longestSingle.length(), longestSingleCol.toString());
			}

			maxSingleLen = longestSingleCol.length();

			if(colnCount >= 2) {
				int totalLen = getTotalLenOfColumns(colnMaxTexts, colnCount);
				if(totalLen > maxSingleLen) {
					// The joined longest column texts form the longest line.
					longestSingleCol.setLength(0);

					for(int k = 0; k < colnCount; k++) {
						longestSingleCol.append(colnMaxTexts[k]);
						if(k + 1 < colnCount) {
							longestSingleCol.append(PADDED_SPACES);
						}
					}

					if(longestSingle.length() < longestSingleCol.length()) {
						longestSingle.replace(0, longestSingle.length(), longestSingleCol.toString());
					}
				}
			}

			// A whole row may still be longer than any joined result, so each row's pure text is
			// compared last.
			for(int index = 0; index < rowTextLines.size() && index < actualRowCount; index++) {
				MultiColumnTextRow mt = rowTextLines.get(index);
				if(mt != null && mt.pureText != null && longestSingle.length() < mt.pureText.length()) {
					longestSingle.replace(0, longestSingle.length(), mt.pureText);
				}
			}
		}

		/**
		 * Shared point: a later call with reset true clears it, so callers must not hold on to it
		 * across calls.
		 */
		Point getTempPoint(boolean reset) {
			if(reset) {
				ptRet.x = -1;
				ptRet.y = -1;
			}

			return ptRet;
		}

		/**
		 * A count of 0 or 1 is treated as unknown and rederived as the largest max or actual count
		 * among the first actualRowCount rows; with actualRowCount at 0 the result is 1.
		 */
		int getColnCount() {
			if(colnCount <= 1) {
				colnCount = 1;

				for(int index = 0; index < rowTextLines.size() && index < actualRowCount; index++) {
					MultiColumnTextRow mt = rowTextLines.get(index);
					if(mt != null) {
						int local = Math.max(mt.maxColnCount, mt.actualColnCount);
						if(colnCount < local) {
							colnCount = local;
						}
					}
				}
			}

			return colnCount;
		}

		/**
		 * Clamps the count to at least 1 and only lowers rows that currently allow more columns;
		 * rows allowing fewer keep their count.
		 */
		void setColumnCount(int _colCount) {
			if(_colCount < 1) {
				_colCount = 1;
			}

			colnCount = _colCount;

			for(int index = 0; index < rowTextLines.size() && index < actualRowCount; index++) {
				MultiColumnTextRow mt = rowTextLines.get(index);
				if(mt != null && mt.getMaxColumnCount() > colnCount) {
					mt.setMaxColumnCount(colnCount);
				}
			}
		}

		/**
		 * Sum of the column text lengths plus four for every column, the last one included; null
		 * or empty cells add only the padding. Example: {"ab", "", null} with maxCal 3 gives
		 * 2+4+4+4 = 14.
		 */
		static int getTotalLenOfColumns(String[] colnMaxTexs, int maxCal) {
			int totalLen = 0;

			if(colnMaxTexs != null && colnMaxTexs.length > 0) {
				for(int k = 0; k < maxCal && k < colnMaxTexs.length; k++) {
					if(colnMaxTexs[k] != null && !colnMaxTexs[k].isEmpty()) {
						totalLen += colnMaxTexs[k].length();
					}

					totalLen += PADDED_SPACES.length();
				}
			}

			return totalLen;
		}

		/**
		 * Each column gets (1 + addedLen + length) × 100 / totalLen, rounded to the nearest by
		 * adding half the total first. Requires non-null entries for the first maxCol columns and
		 * a percents array at least maxCol long. Example: texts "abc" and "defgh" with a
		 * 10-character longest line: totalLen 7+9 = 16, so addedLen stays 0; the columns get
		 * 408/16 = 25 and 608/16 = 38.
		 */
		static void calculateColnPercents(int[] percents, int maxCol, String[] colnMaxTexs, String longestSingle) {
			if(maxCol <= 1) {
				percents[0] = 100;
				return;
			}

			int index = 0;
			int totalLen = getTotalLenOfColumns(colnMaxTexs, maxCol);
			int addedLen = 0;

			// Spread any extra length of the longest single line evenly over the columns.
			if(totalLen < longestSingle.length()) {
				// Example: a total of 16 against a 26-character line gives diff 10, adding 5 to
				// each of two columns' lengths, and totalLen becomes 26.
				int diff = longestSingle.length() - totalLen;
				addedLen = diff / maxCol;
				totalLen = longestSingle.length();
			}

			int totalPerenct = 0;
			int halfTotal = totalLen / 2;

			for(index = 0; index < maxCol && index < colnMaxTexs.length; index++) {
				int percent = ((1 + addedLen + colnMaxTexs[index].length()) * 100 + halfTotal) / totalLen;
				percents[index] = percent;
				totalPerenct += percent;
			}

			// A shortfall below 100 is spread as evenly as possible, leftover units going to the
			// leftmost columns; continuing the example, 63 leaves 37, so each column gets 18 and
			// column 0 one more, giving 44 and 56.
			if(totalPerenct < 100) {
				int diff = 100 - totalPerenct;
				int avg = diff / maxCol;
				int remain = diff % maxCol;

				for(index = 0; index < maxCol; index++) {
					percents[index] += avg;
					if(index < remain) {
						percents[index]++;
					}
				}
			}
		}

		/**
		 * Returns the cached array unless it was invalidated or the column count outgrew it. The
		 * longest line is refreshed first because the percents are scaled against its length. The
		 * array may be longer than colnCount.
		 */
		int[] calculateColnPercents() {
			if(colPercents == null || colPercents.length < colnCount) {
				colPercents = new int[colnCount];
				initializeInts(colPercents, 0);
				percentCalculated = false;
			}

			if(!percentCalculated) {
				getLongestSingleLine(longestSingleCol);
				calculateColnPercents(colPercents, colnCount, colnMaxTexts, longestSingleCol.toString());
				percentCalculated = true;
			}

			return colPercents;
		}
	}

	/**
	 * One line of the table: its original HTML, the stripped pure text, and per-column HTML and
	 * pure-text buffers. maxColnCount is the number of column slots allowed; actualColnCount, once
	 * set, is the number of columns the line really has and takes precedence in
	 * getActualColumnCount.
	 */
	public static class MultiColumnTextRow {

		final boolean keepSpacesInPureText;

		final int rowIndex;
		/** the original html text
		 */
		String htmlText = "";

		/**
		 * the original text with image tags and html stripped away
		 */
		String pureText = "";
		
		/**
		 * When non-empty it is shown instead of htmlText; resetText clears it.
		 */
		String formattedText = "";

		int maxColnCount=0, actualColnCount= -1; // -1 means not calculated.
		String[] colnHtmlTexts = null;
		String[] colnPureTexts = null;
		boolean percentCalculated = false, pureTextCalculated = false;
		/**
		 * Starts true so new rows are processed; it is raised again whenever the text or a cell
		 * changes.
		 */
		boolean isModified = true;
		boolean sizeChanged = true;

		/**
		 * Column buffers stay null until first requested; the pure text is computed at once from
		 * the HTML.
		 */
		MultiColumnTextRow(int _rowIndex, String _originalText, boolean _keepSpacesInPureText) {
			htmlText = _originalText;
			rowIndex = _rowIndex;
			keepSpacesInPureText = _keepSpacesInPureText;
			maxColnCount = 1;

			pureText = StringUtils.getPureTextWithNoHtmlTag3(htmlText, "", REAL_TEXT_FLAG, -1);
		}

		String getOriginalHtmlStr() {
			return htmlText;
		}

		int getMaxColumnCount() {
			return maxColnCount;
		}

		int getActualColumnCount() {
			return (actualColnCount > 0)? actualColnCount : maxColnCount;
		}
		
		String getDisplayHtml() {
			return (formattedText != null && !formattedText.isEmpty())? formattedText : htmlText;
		}

		/**
		 * Clamped to at least 1, and raises maxColnCount when needed so the actual count never
		 * exceeds the maximum.
		 */
		void setActualColnCount(int count) {
			actualColnCount = Math.max(count, 1);

			if(actualColnCount > maxColnCount) {
				maxColnCount = actualColnCount;
			}
		}

		/**
		 * Growing copies the existing non-empty cells into larger arrays; shrinking keeps the
		 * arrays as they are but lowers actualColnCount to the new maximum. Null or empty arrays
		 * are left for the getters to allocate.
		 */
		void setMaxColumnCount(int count) {
			count = Math.max(count, 1);

			if(maxColnCount < count) {
				if(colnHtmlTexts != null && colnHtmlTexts.length > 0 && colnHtmlTexts.length < count) {
					colnHtmlTexts = copyAndNewStrs(colnHtmlTexts, count);
				}
				
				if(colnPureTexts != null && colnPureTexts.length > 0 && colnPureTexts.length < count) {
					colnPureTexts = copyAndNewStrs(colnPureTexts, count);
				}
			}

			maxColnCount = count;

			if(actualColnCount > maxColnCount) {
				actualColnCount = maxColnCount;
			}
		}

		boolean isSizeChanged() {
			return sizeChanged;
		}

		String getpureText() {
			return pureText;
		}

		/**
		 * A line counts as empty when only spaces, tabs and line breaks remain in its pure text.
		 */
		boolean isEmptyLine() {
			if(pureText.isEmpty()) {
				return true;
			}

			return StringUtils.hasNothingBut(pureText, 0, " \n\r\t", REAL_TEXT_FLAG);
		}

		/**
		 * Ignored for null or unchanged text. Otherwise it recomputes the pure text, resets the
		 * counts to one column and not yet calculated, blanks both cell buffers in place while
		 * keeping their size, and marks the row modified; sizeChanged is raised only when the
		 * length differs.
		 */
		void resetText(String _originalText) {
			if(_originalText != null && (htmlText == null || !htmlText.equals(_originalText))) {
				if(htmlText == null || htmlText.length() != _originalText.length()) {
					sizeChanged = true;
				}

				htmlText = _originalText;
				formattedText = "";

				pureText = StringUtils.getPureTextWithNoHtmlTag3(htmlText, "", REAL_TEXT_FLAG, -1);
				maxColnCount = 1;
				actualColnCount = -1;

				percentCalculated = false;
				pureTextCalculated = false;
				isModified = true;

				if(colnHtmlTexts != null) {
					initializeStrs(colnHtmlTexts);
				}
				if(colnPureTexts != null) {
					initializeStrs(colnPureTexts);
				}
			}
		}
		
		/**
		 * Shifts both cell buffers left by one from colIndex, or blanks the slot when colIndex is
		 * the last one. Column counts are not changed here; callers adjust them afterwards, as
		 * removeLeadingSpaceColumn does with setMaxColumnCount.
		 */
		void removeColumnHtmlText(int colIndex) {
			if(colnHtmlTexts != null && colIndex >= 0 && colIndex < colnHtmlTexts.length) {
				// Checked that there are text columns to remove for the specified index.
				if(colIndex >= colnHtmlTexts.length - 1) {
					colnHtmlTexts[colnHtmlTexts.length - 1] = "";
				}else {
					for(int col = colIndex; col + 1 < colnHtmlTexts.length; col++) {
						colnHtmlTexts[col] = colnHtmlTexts[col + 1];
					}
				}
			}
			
			// Associated pure texts are removed and shifted to left as well.
			if(colnPureTexts != null && colIndex >= 0 && colIndex < colnPureTexts.length) {
				if(colIndex >= colnPureTexts.length - 1) {
					colnPureTexts[colnPureTexts.length - 1] = "";
				}else {
					for(; colIndex + 1 < colnPureTexts.length; colIndex++) {
						colnPureTexts[colIndex] = colnPureTexts[colIndex + 1];
					}
				}
			}
		}

		/**
		 * Grows the HTML buffer to at least colIndex + 1 slots and maxColnCount, then stores the
		 * cell. While the row is flagged modified, the cell's pure text is recomputed, with the
		 * whitespace set passed to the helper chosen by keepSpacesInPureText; isModified is not
		 * cleared here, so an already flagged row recomputes it even for an unchanged cell.
		 */
		void setColumnHtmlText(int colIndex, String colHtml) {
			final int maxSize=Math.max(colIndex + 1, maxColnCount);
			if(colnHtmlTexts == null) {
				colnHtmlTexts = new String[maxSize];
				initializeStrs(colnHtmlTexts);
			}else if(colnHtmlTexts.length <= colIndex + 1) {
				colnHtmlTexts = copyAndNewStrs(colnHtmlTexts, maxSize);
			}


			if(colnHtmlTexts[colIndex] == null || colnHtmlTexts[colIndex].isEmpty()) {
				isModified = true;
				colnHtmlTexts[colIndex] = colHtml;
			}else if(colnHtmlTexts[colIndex] != null && !colnHtmlTexts[colIndex].equals(colHtml)){
				isModified = true;
				colnHtmlTexts[colIndex] = colHtml;
			}

			if(isModified) {
				if(colnPureTexts == null || colnPureTexts.length < maxSize) {
					colnPureTexts = copyAndNewStrs(colnPureTexts, maxSize);
				}

				colnPureTexts[colIndex] = StringUtils.getPureTextWithNoHtmlTag3(colnHtmlTexts[colIndex], keepSpacesInPureText? "" : " \n\r\t", REAL_TEXT_FLAG, -1);
			}
		}

		boolean isModified() {
			return isModified;
		}

		/**
		 * Empty means no original text and no cell buffer with slots.
		 */
		boolean isEmpty() {
			return htmlText.isEmpty() && (colnHtmlTexts == null || colnHtmlTexts.length == 0);
		}

		/**
		 * Reallocates with empty cells, discarding old content, when too small; unlike
		 * setMaxColumnCount, nothing is copied.
		 */
		private String[] getRowHtmlTextColnBuf(int _colCount) {
			final int colnCount = Math.max(maxColnCount, _colCount);

			if(colnHtmlTexts == null || colnHtmlTexts.length < colnCount) {
				colnHtmlTexts = new String[colnCount];
				initializeStrs(colnHtmlTexts);
			}

			return colnHtmlTexts;
		}

		/**
		 * A single-column row whose first cell is empty gets the whole HTML line in cell 0 and
		 * blanks in the rest, so it renders as one cell.
		 */
		String[] getColnHtmlTexts() {
			if(this.colnHtmlTexts == null || this.colnHtmlTexts.length < maxColnCount) {
				this.colnHtmlTexts = new String[maxColnCount];
				initializeStrs(this.colnHtmlTexts);
			}

			final int actCol = getActualColumnCount();
			if(actCol <= 1 && colnHtmlTexts.length > 0 && (colnHtmlTexts[0] == null || colnHtmlTexts[0].isEmpty())) {
				colnHtmlTexts[0] = htmlText;
				initializeStrs(colnHtmlTexts, 1);
			}

			return colnHtmlTexts;
		}

		/**
		 * Missing pure cells are first derived from the HTML cells. If cell 0 is still empty and
		 * the row has one column, the pure text of the whole line goes into cell 0 and the other
		 * cells are blanked.
		 */
		String[] getColnPureTexts() {
			if(this.colnPureTexts == null || this.colnPureTexts.length < maxColnCount) {
				this.colnPureTexts = new String[maxColnCount];
				initializeStrs(colnPureTexts);
			}

			final int actCol = getActualColumnCount();
			if(colnPureTexts[0] == null || colnPureTexts[0].isEmpty()) {
				convertToPureTexts(actCol);
			}

			if(actCol >= 0 && actCol <= 1 && colnPureTexts.length > 0 && 
					(colnPureTexts[0] == null || colnPureTexts[0].isEmpty())) {
				colnPureTexts[0] = keepSpacesInPureText? 
						StringUtils.getPureTextWithNoHtmlTag3(htmlText, "", REAL_TEXT_FLAG, -1) : 
							StringUtils.getPureTextWithNoHtmlTag3(htmlText, " \n\r\t", REAL_TEXT_FLAG, -1);

				initializeStrs(colnPureTexts, 1);
			}

			return colnPureTexts;
		}

		/**
		 * Copies longer cell texts into the caller's per-column maxima. A single-column row skips
		 * cell 0 there and instead offers it as the longest single line. The loop stops at the
		 * first null entry in the caller's buffer.
		 */
		void mergeToExternMaxTexts(String[] extenMaxBuf, final StringBuilder longestSingle) {
			final int actCount = getActualColumnCount();

			if(extenMaxBuf != null && maxColnCount >= 1) {
				if(colnPureTexts == null || colnPureTexts[0] == null || colnPureTexts[0].isEmpty()) {
					getColnPureTexts();
				}

				if(colnPureTexts != null && colnPureTexts[0] != null) {
					final int count = Math.min(colnPureTexts.length, extenMaxBuf.length);
					final int start = (actCount <= 1)? 1 : 0;

					for(int index = start; index < count && index < maxColnCount && extenMaxBuf[index] != null; index++) {
						if(extenMaxBuf[index] == null || (extenMaxBuf[index].length() < colnPureTexts[index].length())) {
							extenMaxBuf[index] = colnPureTexts[index];
						}
					}

					if(actCount <= 1 && longestSingle != null && (longestSingle.length() < colnPureTexts[0].length())) {
						longestSingle.replace(0, longestSingle.length(), colnPureTexts[0]);
					}
				}
			}
		}

		/**
		 * Raises maxColnCount to fit colIndex; reallocating the buffer discards the earlier cells.
		 * The text is stored trimmed.
		 */
		void setColPureText(int colIndex, String colPureText) {
			final int minCount = colIndex + 1;

			if(maxColnCount < minCount) {
				maxColnCount = minCount;
			}

			if(colnPureTexts == null || colnPureTexts.length < minCount) {
				colnPureTexts = new String[minCount];
				initializeStrs(colnPureTexts);

				pureTextCalculated = false;
			}

			if(StringUtils.hasSpaceAtEnd(colPureText)) {
				colPureText = colPureText.trim();
			}

			colnPureTexts[colIndex] = colPureText.trim();
		}

		/**
		 * Fills only the empty pure cells from their HTML cells, so cells set directly through
		 * setColPureText are kept. Either buffer is reallocated empty when shorter than the
		 * requested count.
		 */
		String[] convertToPureTexts(final int _colCount) {
			final int colnCount = Math.max(maxColnCount, _colCount);

			if(colnPureTexts == null || colnPureTexts.length < colnCount) {
				colnPureTexts = new String[colnCount];
				initializeStrs(colnPureTexts);
			}

			if(colnHtmlTexts == null || colnHtmlTexts.length < colnCount) {
				colnHtmlTexts = new String[colnCount];
				initializeStrs(colnHtmlTexts);
			}

			for(int index = 0; index < colnCount && index < colnHtmlTexts.length; index++) {
				if(colnPureTexts[index] == null || colnPureTexts[index].isEmpty()) {
					if(colnHtmlTexts[index] != null && !colnHtmlTexts[index].isEmpty()) {
						colnPureTexts[index] = keepSpacesInPureText? 
								StringUtils.getPureTextWithNoHtmlTag3(colnHtmlTexts[index], "", REAL_TEXT_FLAG, -1) : 
									StringUtils.getPureTextWithNoHtmlTag3(colnHtmlTexts[index], " \n\r\t", REAL_TEXT_FLAG, -1);
					}else {
						colnPureTexts[index] = "";
					}
				}
			}

			return colnPureTexts;
		}
	}

	/**
	 * Base for the splitting strategies. It holds the result of the last detection in
	 * calculatedRow and calculatedMaxColn, a reusable int bucket, a scratch point, and tagEndList,
	 * the names of closing tags found after a match, which the HTML mapping helpers fill and read.
	 */
	static class TabularDetector {

		protected int calculatedRow = -1, calculatedMaxColn = -1;
		protected String headerLine = "";

		protected int[] bucketBuf = null;
		protected Point ptRet = new Point(-1, -1);
		protected List<String> tagEndList = new ArrayList<String>();

		/**
		 * Checks if the rows of the table info can be split into columns.
		 * The base implementation detects nothing.
		 * @param rowText  the table content.
		 * @param maxRowCount maximum of row count that should be searched.
		 * @return <code>true</code> if the table delimiter can be detected in the rows. Otherwise returns <code>false</code>.
		 */
		boolean detectTabular(String rowText, int maxRowCount,
				StringBuilder lineBuff, HtmlTableInfo tableInfo,
				List<MultiColumnTextRow> excludedTextLines) {
			return false;
		}

		String[] getSplittedColnTexts(MultiColumnTextRow mt, HtmlTableInfo tableInfo, List<MultiColumnTextRow> excludedLines) {
			return null;
		}

		/**
		 * Checks the list slot equal to rowIndex first, then falls back to a linear scan by
		 * rowIndex.
		 */
		protected static MultiColumnTextRow findTextRow(List<MultiColumnTextRow> rowTextLines, int rowIndex) {
			if(rowIndex < 0 || rowTextLines == null || rowTextLines.size() <= 0) {
				return null;
			}
	
			if(rowIndex < rowTextLines.size()) {
				MultiColumnTextRow mt = rowTextLines.get(rowIndex);
				if(mt != null && mt.rowIndex == rowIndex) {
					return mt;
				}
			}
			
			for(int index = 0; index < rowTextLines.size(); index++) {
				MultiColumnTextRow mt = rowTextLines.get(index);
				if(mt != null && mt.rowIndex == rowIndex) {
					return mt;
				}
			}
			
			return null;
		}

		/**
		 * MultiColumnTextRow does not override equals, so this tests whether this exact row object
		 * is in the list.
		 */
		static boolean isTextRowInList(List<MultiColumnTextRow> rowTextLines, MultiColumnTextRow mt) {
			if(rowTextLines == null || rowTextLines.size() == 0 || mt == null) {
				return false;
			}
			
			return rowTextLines.contains(mt);
		}

		String getHeaderLine() {
			return headerLine;
		}

		protected void initialize() {
			calculatedRow = -1;
			calculatedMaxColn = -1;

			initializeInts(bucketBuf, 0);
		}

		int getCalculatedRowCount() {
			return calculatedRow;
		}

		int getcalculatedMaxColnCount() {
			return calculatedMaxColn;
		}

		boolean isFirstColnRightAligned() {
			return false;
		}

		/**
		 * Returns at least four slots; the same array is zeroed and handed out on every call, so
		 * earlier contents are lost.
		 */
		int[] getIntBucket(int size) {
			if(size < 4) 
				size = 4;

			if(bucketBuf == null || bucketBuf.length < size) {
				bucketBuf = new int[size];
			}

			initializeInts(bucketBuf, 0);

			return bucketBuf;
		}

		/**
		 * Counts every non-negative entry in the array.
		 */
		static int getNonNegativeCount(int[] values, int count) {
			int actual = 0;

			for(int index = 0; index < values.length; index ++) {
				if(values[index] >= 0) {
					actual++;
				}
			}

			return actual;
		}

		/**
		 * Length of the prefix before the first stopValue, capped by count; for example {5, 9, -1,
		 * 7} with stop -1 gives 2.
		 */
		static int getItemCount(int[] values, int count, int stopValue) {
			int index;
			for(index = 0; index < values.length && index < count && values[index] != stopValue ; index++) {
			}

			return index;
		}

		/**
		 * Locates a pure-text word in the HTML line and widens the hit to a range: x backs up to
		 * where the markup in front of it starts and y moves past the closing tags and punctuation
		 * after it. A word without spaces is first searched with the REAL_TEXT_FLAG prefix;
		 * otherwise, or when that is absent, the plain text is searched. Returns whether the text
		 * was found.
		 */
		protected static boolean getOriginalHtmlTextNoSpace(String htmlStrLine, int startIndex, String subStr, Point ptRet, List<String> tagEndList) {
			if(ptRet != null) {
				ptRet.x = -1;
				ptRet.y = -1;
			}

			int index = 0;
			int spaceStart = subStr.indexOf(' ');
			if(spaceStart < 0) {
				index = htmlStrLine.indexOf(REAL_TEXT_FLAG + subStr, startIndex);
				if(index >= 0) {
					// The search for the end also records the closing tags' names in tagEndList,
					// which the backward search then uses to find their opening tags.
					int forward = TabularDetector.forwardEndIndex(htmlStrLine, index + REAL_TEXT_FLAG.length() + subStr.length(), tagEndList);
					int backIndex = TabularDetector.backStartIndex(htmlStrLine, index, startIndex, tagEndList);
					if(ptRet != null) {
						ptRet.x = Math.max(startIndex, backIndex);
						ptRet.y = forward;
					}

					return true;
				}
			}

			int subLen = subStr.length();
			index = htmlStrLine.indexOf(subStr, startIndex);
			if(index >= 0) {
				int forward = TabularDetector.forwardEndIndex(htmlStrLine, index + subLen, tagEndList);
				int backIndex = TabularDetector.backStartIndex(htmlStrLine, index, startIndex, tagEndList);
				if(ptRet != null) {
					ptRet.x = Math.max(0, backIndex);
					ptRet.y = forward;
				}
			}

			return index >= 0;
		}

		/**
		 * Walks back from backIndex to where the markup in front of a text begins, never going
		 * below lowStopIndex. The stop is first raised past the last closing tag before backIndex
		 * so markup belonging to an earlier cell is not pulled in.
		 */
		static int backStartIndex(String strLine, int backIndex, int lowStopIndex, List<String> tagEndList) {
			if(lowStopIndex < 0) {
				lowStopIndex = 0;
			}

			if(lowStopIndex >= 0 && lowStopIndex < backIndex) {
				// Example: in "<b>x</b> <i>y" with backIndex at 'y', the last "</" is at 4, so the
				// stop moves to 8, just after "</b>".
				int lastTagEnd = strLine.lastIndexOf("</", backIndex);
				if(lastTagEnd >= 0 && lastTagEnd > lowStopIndex) {
					lowStopIndex = lastTagEnd + 2;

					int k = strLine.indexOf('>', lowStopIndex);
					if(k >= 0 && k < backIndex) {
						lowStopIndex = k + 1;
					}else {
						lowStopIndex = Math.min(backIndex, strLine.length());
					}
				}
			}

			if(backIndex <= lowStopIndex) {
				return backIndex;
			}

			int tagMinPos = -1;
			// When tagEndList names tags closed after the text, the earliest opening position of
			// those tags after the stop is used.
			if(tagEndList != null && tagEndList.size() > 0) {
				for(int index = 0; index < tagEndList.size() && (tagMinPos < 0 || tagMinPos > lowStopIndex); index++) {
					String htmlTag = tagEndList.get(index);
					if(htmlTag != null && !htmlTag.isEmpty()) {
						int k = StringUtils.lastPosOfHtmlTagBack(strLine, backIndex, htmlTag);
						if(k < lowStopIndex) {
							continue;
						}

						if(tagMinPos < 0 || k < tagMinPos) {
							tagMinPos = k;
						}
					}
				}
			}

			// Without such tags, it steps back over each '<' and stops just after the first
			// closing tag met; when none is met the stop itself is the result.
			if(tagMinPos < 0) {
				final int savedBackIndex = backIndex;
				boolean bStopBacking = false;

				while(backIndex > lowStopIndex && !bStopBacking) {
					backIndex--;

					while(backIndex >= lowStopIndex && strLine.charAt(backIndex) != '<') {
						backIndex--;
					}

					if(backIndex >= lowStopIndex && strLine.startsWith("</", backIndex)) {
						bStopBacking = true;

						int k = strLine.indexOf('>', backIndex);
						if(k >= 0 && k < savedBackIndex) {
							backIndex = k + 1;
						}					
					}
				}
			}else {
				backIndex = tagMinPos;
			}

			return Math.max(backIndex, lowStopIndex);
		}

		/**
		 * Characters absorbed after a cell's closing tags so that trailing punctuation stays with
		 * the cell.
		 */
		static String FOWARDED_ENDING_CHARS = " \r\n)}].>-=\"'/\\_";
		/**
		 * Skips spaces, then any run of closing tags, recording their names in tagEndList after
		 * clearing it, then any of FOWARDED_ENDING_CHARS. Example: from just after "abc" in "abc
		 * </b></font>) x" it records "b" and "font" and stops at 'x'.
		 */
		static int forwardEndIndex(String strLine, int fromIndex, List<String> tagEndList) {
			if(tagEndList != null) {
				tagEndList.clear();
			}

			int forward = StringUtils.skipSpacesForward(strLine, fromIndex);
			int tempIndex = 0;

			while(tempIndex >= 0 && forward < strLine.length() && strLine.startsWith("</", forward)) {
				tempIndex = strLine.indexOf('>', forward);
				if(tempIndex >= 0) {
					if(tagEndList != null) {
						String endTag = strLine.substring(forward + 2, tempIndex);
						tagEndList.add(endTag);
					}

					forward = StringUtils.skipSpacesForward(strLine, tempIndex + 1);
				}
			}

			while(forward < strLine.length() && FOWARDED_ENDING_CHARS.indexOf(strLine.charAt(forward)) >= 0) {
				forward++;
			}

			return forward;
		}

		/**
		 * Same walk as forwardEndIndex, but it returns the text from the next '<' through the
		 * closing tags and ending characters, or an empty string when the next tag is not a
		 * closing tag.
		 */
		static String getHtmlEndTagsForward(String strLine, int fromIndex, List<String> tagEndList) {
			if(tagEndList != null) {
				tagEndList.clear();
			}

			int forward = strLine.indexOf('<', fromIndex);
			if(forward < 0 || (forward + 1 < strLine.length() && !strLine.startsWith("</", forward))) {
				return "";
			}

			final int savedStart = forward;
			int tempIndex = 0;

			while(tempIndex >= 0 && forward < strLine.length() && strLine.startsWith("</", forward)) {
				tempIndex = strLine.indexOf('>', forward);
				if(tempIndex >= 0) {
					if(tagEndList != null) {
						String endTag = strLine.substring(forward + 2, tempIndex);
						tagEndList.add(endTag);
					}

					forward = StringUtils.skipSpacesForward(strLine, tempIndex + 1);
				}
			}

			while(forward < strLine.length() && FOWARDED_ENDING_CHARS.indexOf(strLine.charAt(forward)) >= 0) {
				forward++;
			}

			return strLine.substring(savedStart, forward);
		}

		/**
		 * Counterpart of backStartIndex that returns the markup itself: from the computed start up
		 * to and including the last '>' at or before backIndex, or an empty string when no tag
		 * lies between the stop and backIndex.
		 */
		static String getHtmlStartTagsBack(String strLine, int backIndex, int lowStopIndex, List<String> tagEndList) {
			if(lowStopIndex < 0) {
				lowStopIndex = 0;
			}

			int backStart = strLine.lastIndexOf('>', backIndex);
			if(backStart < lowStopIndex) {
				backStart = lowStopIndex;
			}

			if(backStart == lowStopIndex) {
				return "";
			}

			backIndex = backStart;

			if(lowStopIndex >= 0 && lowStopIndex < backIndex) {
				int lastTagEnd = strLine.lastIndexOf("</", backIndex);
				if(lastTagEnd >= 0 && lastTagEnd > lowStopIndex) {
					lowStopIndex = lastTagEnd + 2;

					int k = strLine.indexOf('>', lowStopIndex);
					if(k >= 0 && k < backIndex) {
						lowStopIndex = k + 1;
					}else {
						lowStopIndex = Math.min(backIndex, strLine.length());
					}
				}
			}

			if(backIndex <= lowStopIndex) {
				return "";
			}

			int tagMinPos = -1;
			if(tagEndList != null && tagEndList.size() > 0) {
				for(int index = 0; index < tagEndList.size() && (tagMinPos < 0 || tagMinPos > lowStopIndex); index++) {
					String htmlTag = tagEndList.get(index);
					if(htmlTag != null && !htmlTag.isEmpty()) {
						int k = StringUtils.lastPosOfHtmlTagBack(strLine, backIndex, htmlTag);
						if(k < lowStopIndex) {
							continue;
						}

						if(tagMinPos < 0 || k < tagMinPos) {
							tagMinPos = k;
						}
					}
				}
			}

			if(tagMinPos < 0) {
				final int savedBackIndex = backIndex;
				boolean bStopBacking = false;

				while(backIndex > lowStopIndex && !bStopBacking) {
					backIndex--;

					while(backIndex >= lowStopIndex && strLine.charAt(backIndex) != '<') {
						backIndex--;
					}

					if(backIndex >= lowStopIndex && strLine.startsWith("</", backIndex)) {
						bStopBacking = true;

						int k = strLine.indexOf('>', backIndex);
						if(k >= 0 && k < savedBackIndex) {
							backIndex = k + 1;
						}
					}
				}
			}else {
				backIndex = tagMinPos;
			}

			backIndex = Math.max(backIndex, lowStopIndex);

			return strLine.substring(backIndex, backStart + 1);
		}

		/**
		 * True when some '<' is followed later by a '>'.
		 */
		protected static boolean textHasHmlElement(String strLine) {
			int k = strLine.indexOf('<');
			if(k < 0) {
				return false;
			}

			return (strLine.indexOf('>', k) >= 0);
		}

		/**
		 * Finds where the rest of subStr, from subOffset on, continues in strLine outside tags,
		 * returning the start and putting start and length in ptRet. Example: "ab cd" against
		 * "<i>ab</i> cd" has no whole match, so the longest partial "ab" at 3 with length 2 is
		 * returned; a second call with offset 2 then finds " cd" at 9.
		 */
		static int indexOfNextLongestMatch(String strLine, int lineOffset, String subStr, int subOffset, Point ptRet) {
			if(ptRet != null) {
				ptRet.x = -1;
				ptRet.y = -1;
			}

			if(lineOffset < 0) {
				lineOffset = 0;
			}
			if(subOffset < 0) {
				subOffset = 0;
			}
			final int subLen = subStr.length() - subOffset;
			if(subLen <= 0) {
				return -1;
			}

			final String subsubStr = (subOffset <= 0)? subStr: subStr.substring(subOffset);
			final int maxLen = Math.min(strLine.length() - lineOffset, subLen);

			// A whole match that is not inside '<...>' is taken at once with its full length.
			if(lineOffset + subLen <= strLine.length()) {
				int k = strLine.indexOf(subsubStr, lineOffset);

				if(k >= 0) {
					if(!StringUtils.isCharInCharPair(strLine, k, '<', '>', null)) {

						if(ptRet != null) {
							ptRet.x = k;
							ptRet.y = subsubStr.length();
						}

						return k;
					}

					lineOffset = k + subsubStr.length();
				}
			}

			// Otherwise each occurrence of the first character outside a tag is tried, keeping the
			// longest common prefix; an occurrence inside a tag makes the search resume after that
			// tag's '>'.
			final char charFirst = subsubStr.charAt(0);
			int firstCharIndex = strLine.indexOf(charFirst, lineOffset);
			if(firstCharIndex < 0) {
				return -1;
			}

			int lastGoodStart = firstCharIndex;
			int longestMatch = 0;
			int k, localmax;

			while(firstCharIndex >= 0 && longestMatch < maxLen) {
				if(!StringUtils.isCharInCharPair(strLine, firstCharIndex, '<', '>', null)) {
					k = 1;
					localmax = Math.min(strLine.length() - firstCharIndex, maxLen);

					while(k < localmax && strLine.charAt(firstCharIndex + k) == subsubStr.charAt(k)) {
						k++;
					}

					if(longestMatch < k) {
						lastGoodStart = firstCharIndex;
						longestMatch = k;
					}

				}else {
					firstCharIndex = strLine.indexOf('>', firstCharIndex + 1);
				}

				firstCharIndex = strLine.indexOf(charFirst, firstCharIndex + 1);
			}

			if(ptRet != null) {
				ptRet.x = lastGoodStart;
				ptRet.y = longestMatch;
			}

			return lastGoodStart;
		}

		/**
		 * Maps a piece of pure text back to the HTML it came from, searching from startIndex. A
		 * line without markup returns the text itself. Otherwise a direct match is tried, then a
		 * piecewise match that allows tags between the pieces; on success the result is widened
		 * with the opening tags before it and the closing tags and punctuation after it, and ptRet
		 * holds the matched range. When matching fails the pure text is returned.
		 */
		protected static String getOriginalHtmlText(String strLine, int startIndex, String pureText, Point ptRet, List<String> tagEndList) {
			if(ptRet != null) {
				ptRet.x = -1;
				ptRet.y = -1;
			}

			if(!textHasHmlElement(strLine)) {
				if(ptRet != null) {
					ptRet.x = strLine.indexOf(pureText, startIndex);
					ptRet.y = ptRet.x + pureText.length();
				}

				return pureText;
			}

			if(ptRet == null) {
				ptRet = new Point(0, 0);
			}

			// A local point is created when the caller passed none, because
			// indexOfNextLongestMatch reports the piece lengths through it.
			int matchedLen = 0, matchedFirstPos = -1, matchedlastPos;
			boolean bFailedInMatching = false;
			int matchedIndex = 0;
			matchedlastPos = startIndex;

			matchedFirstPos = strLine.indexOf(pureText, startIndex);
			if(matchedFirstPos >= 0) {
				matchedlastPos = matchedFirstPos + pureText.length();
			}else {
				int spaceCount = 0;
				// Leading whitespace is matched on its own outside tags and then dropped from the
				// text still to match.
				if(" \n\r\t".indexOf(pureText.charAt(0)) >= 0) {
					spaceCount = 1;

					while(spaceCount < pureText.length() && 
							" \n\r\t".indexOf(pureText.charAt(spaceCount)) >= 0) {
						spaceCount++;
					}

					final String spaceStr = pureText.substring(0, spaceCount);
					int k = strLine.indexOf(spaceStr);
					if(k >= 0 && !StringUtils.isCharInCharPair(strLine, k, '<', '>', null)) {
						matchedFirstPos = k;
						matchedlastPos = k + spaceCount;
					}

					pureText = pureText.substring(spaceCount);
				}

				// Match the text piece by piece, skipping over html tags in between.
				while(matchedIndex >= 0 && !bFailedInMatching &&
						matchedLen < pureText.length()) {
					// Each call continues from the end of the previous piece, with matchedLen as
					// the offset into the text, so consecutive pieces build up the whole text.
					matchedIndex = indexOfNextLongestMatch(strLine, matchedlastPos, pureText, matchedLen, ptRet);

					if(matchedIndex >= 0) {
						if(matchedFirstPos < 0) {
							matchedFirstPos = matchedIndex;
						}

						matchedlastPos = matchedIndex + ptRet.y;
						matchedLen += ptRet.y;
					}else {
						bFailedInMatching = true;
					}
				}
			}

			if(matchedlastPos < matchedFirstPos) {
				matchedlastPos = matchedFirstPos;
			}

			if(matchedFirstPos >= 0 && matchedlastPos >= 0 && !bFailedInMatching) {
				// The matched range is taken from the HTML line itself, so any tags between the
				// pieces are kept in the cell.
				String matchingStr = strLine.substring(matchedFirstPos, matchedlastPos);

				String forwardEndings = getHtmlEndTagsForward(strLine, matchedlastPos, tagEndList);
				String backStarts = getHtmlStartTagsBack(strLine, matchedFirstPos, 0, tagEndList);

				if(backStarts != null && !backStarts.isEmpty()) {
					matchingStr = backStarts + matchingStr;
				}

				if(forwardEndings != null && !forwardEndings.isEmpty()) {
					matchingStr += forwardEndings;
				}

				ptRet.x = matchedFirstPos;
				ptRet.y = matchedlastPos;

				return matchingStr;
			}

			return pureText;
		}

		/**
		 * Cuts pureRowText at cutOffPos and stores each piece's HTML into the row's buffer, which
		 * is sized and returned. Slots the caller preset to "$$" are reserved columns: every other
		 * slot is cleared and pieces fill the cleared slots in order. Pure cells are set as a side
		 * effect and pureTextCalculated is raised.
		 */
		protected static String[] getSplittedColnTexts(MultiColumnTextRow mt, 
				int maxRowCount, int maxColCount, int[] cutOffPos, 
				String pureRowText, Point ptRet, List<String> tagEndList) {
			if(tagEndList != null) {
				tagEndList.clear();
			}

			final String[] htmlTexts = mt.getRowHtmlTextColnBuf(maxColCount);

			mt.setMaxColumnCount(maxColCount);

			if(htmlTexts != null && htmlTexts.length > 0) {
				int k = 0;

				// Keep the "$$" placeholders, clear everything else.
				for(k = 0; k < htmlTexts.length; k++) {
					// Clearing to null marks a slot as free; the fill loops below look for null
					// slots.
					if(htmlTexts[k] == null || !htmlTexts[k].equals("$$")) {
						htmlTexts[k] = null;
					}
				}

				// skipIndex only changes which entry is tested for being set; each piece still
				// ends at cutOffPos[k], or at the line end when the tested entry is unset or
				// beyond maxColCount.
				final int skipIndex = (cutOffPos[0] <= 0)? 1: 0;

				int startPos = 0, endPos;
				String htmlLine = mt.getOriginalHtmlStr();

				// A line without markup is cut directly. Example: cuts {5, 12, -1} with three
				// columns on a 20-character line give pieces 0–5, 5–12 and 12–20, the last running
				// to the end because the third cut is unset.
				if(htmlLine.equals(pureRowText)) {
					for(k = 0; k < htmlTexts.length && startPos < htmlLine.length(); k++) {
						if(htmlTexts[k] == null || !htmlTexts[k].equals("$$")) {
							final int j = (k + skipIndex < maxColCount) && cutOffPos[skipIndex + k] >= 0? cutOffPos[k]: htmlLine.length();
							endPos = j;
							endPos = Math.min(endPos, htmlLine.length());

							htmlTexts[k] = htmlLine.substring(startPos, endPos);
							startPos = endPos;
						}else {
							htmlTexts[k] = "";
						}
					}

					while(k < htmlTexts.length) {
						htmlTexts[k++] = "";
					}

					return htmlTexts;
				}

				int startIndex = 0, lastGoodIndex = 0;

				for(k = 0; k < maxColCount && k < cutOffPos.length && startPos < pureRowText.length(); k++) {
					if(cutOffPos[k] >= 0) {
						endPos = ((k + skipIndex < maxColCount) && cutOffPos[skipIndex + k] >= 0)? cutOffPos[k] : pureRowText.length(); 
						endPos = Math.min(endPos, pureRowText.length());
						final String pureColText = pureRowText.substring(startPos, endPos);
						startPos = endPos;

						final String strRet = getOriginalHtmlText(htmlLine, startIndex, pureColText, ptRet, tagEndList);

						int j = 0;

						// The next free slot is the first null, so reserved "$$" slots are passed
						// over.
						while(j < htmlTexts.length && htmlTexts[j] != null) {
							j++;
						}

						if(j < htmlTexts.length) {
							htmlTexts[j] = strRet;
							mt.setColPureText(j, pureColText.trim());
						}

						// The next piece is searched for after the end of this one's HTML match.
						startIndex = ptRet.y;
						lastGoodIndex = k;
					}
				}

				// Text left after the last cut goes into the first slot that is free or reserved
				// with "$$".
				if(lastGoodIndex < maxColCount && startPos < pureRowText.length()) {
					final String pureColText = pureRowText.substring(startPos);
					final String strRet = getOriginalHtmlText(htmlLine, startIndex, pureColText, ptRet, tagEndList);
					int j = 0;

					while(j < htmlTexts.length && htmlTexts[j] != null && !htmlTexts[j].equals("$$")) {
						j++;
					}

					if(j < htmlTexts.length) {
						htmlTexts[j] = strRet;
						mt.setColPureText(j, pureColText.trim());
					}else if(strRet.isEmpty() && htmlTexts.length > 0) {
						// Only for this condition now we do merge in the last cell buffer.
						htmlTexts[htmlTexts.length - 1] += strRet;
					}
				}

				mt.pureTextCalculated = true;
			}

			return htmlTexts;
		}

		static int indexOfValueInfArray(int[] array1, int maxCount, int value) {
			for(int index = 0; index < array1.length && index < maxCount; index++) {
				if(array1[index] == value) {
					return index;
				}
			}

			return -1;
		}

		/**
		 * Compares the first maxCount entries, capped by both lengths; with nothing to compare the
		 * result is true.
		 */
		static boolean valuesMatched(int[] array1, int[] array2, int maxCount) {
			if(maxCount > array1.length) {
				maxCount = array1.length;
			}
			if(maxCount > array2.length) {
				maxCount = array2.length;
			}

			for(int index = 0; index < maxCount; index++) {
				if(array1[index] != array2[index]) {
					return false;
				}
			}

			return true;
		}

		/**
		 * Copies the overlapping prefix and fills the rest of destArray with defaultValue.
		 */
		static void copyIntArray(final int[] srcArray, int[] destArray, int maxCount, final int defaultValue) {
			if(maxCount > srcArray.length) {
				maxCount = srcArray.length;
			}
			if(maxCount > destArray.length) {
				maxCount = destArray.length;
			}

			System.arraycopy(srcArray, 0, destArray, 0, maxCount);

			while(maxCount < destArray.length) {
				destArray[maxCount] = defaultValue;
				maxCount++;
			}
		}

		/**
		 * Finds which slot of array1 corresponds to array2[index2] after adding shift; an exact
		 * value match wins. Otherwise the first array2 entry that matches exactly gives an anchor
		 * j, and the closest value is searched only on index2's side of that anchor, or in all of
		 * array1 without an anchor. Example: array1 {4, 10, 20}, array2 {3, 12}, shift 1, index2
		 * 1: 13 is absent, 3+1 = 4 anchors at 0, slots 1 to 2 are searched and 10 wins, giving 1.
		 */
		static int index2MappedInArray1(final int[] array1, final int arr1Count, final int[] array2, final int index2, final int shift) {
			if(array1 == null || array1.length <= 0 || index2 < 0 || array2 == null || index2 >= array2.length) {
				return -1;
			}

			final int shiftedValue = array2[index2] + shift;
			int j = indexOfValueInfArray(array1, arr1Count, shiftedValue);
			if(j >= 0) {
				return j;
			}

			// Try to find another value in array2 that this method is checking if it is corresponding to 
			// index2 in the array of array1
			int k = 0;
			j = -1;
			while(k < array2.length && j < 0) {
				j = indexOfValueInfArray(array1, arr1Count, array2[k] + shift);

				k++;
			}

			if(j < 0) {
				return getClosestIndexOfValue(array1, 0, arr1Count, shiftedValue);
			}

			if(j >= 0 && j > index2) {
				return getClosestIndexOfValue(array1, index2, j - 1, shiftedValue);
			}

			return getClosestIndexOfValue(array1, j + 1, index2 + 1, shiftedValue);
		}
	}

	/**
	 * Splits rows at parenthesis positions when most rows have balanced brackets at similar
	 * offsets. detectTabular records each row's bracket positions in positionMatrix, picks the row
	 * that agrees best with the others as the reference, and may put an extra column in front that
	 * ends at a colon before the first bracket.
	 */
	static class BracketAlignedDetector extends TabularDetector {

		int bestLongestRow = -1;
		int bestRowColCount = -1;
		int[][] positionMatrix = null;
		int[] colonPositions = null;
		int firstColnSeparated = 0;
		List<Integer> badRowIndexes = null;

		/**
		 * Quick pre-check: both '(' and ')' must occur more often than there are rows.
		 */
		static boolean maybeBracketAligned(String tableContent, int rowCount) {
			int occ1 = StringUtils.charOccurance(tableContent, '(', 0, true);
			if(occ1 <= rowCount) {
				return false;
			}

			int occ2 = StringUtils.charOccurance(tableContent, ')', 0, true);
			return (occ2 > rowCount);
		}

		/**
		 * At least 4 by 4, reused when large enough, with every slot reset to -1, which means no
		 * position.
		 */
		int[][] getPositionMatrix(int rows, int colns) {
			if(rows < 4) rows = 4;
			if(colns < 4) colns = 4;

			if(positionMatrix == null || positionMatrix.length < rows) {
				positionMatrix = new int[rows][colns];
			}else if(positionMatrix[0].length < colns) {
				positionMatrix = new int[rows][colns];
			}

			for(int i = 0; i < positionMatrix.length; i++) {
				initializeInts(positionMatrix[i], -1);
			}

			return positionMatrix;
		}

		/**
		 * Zeroed on each call, so 0 means the row has no colon before its first bracket.
		 */
		private int[] getColonPositionBuf(int rowCount) {
			if(colonPositions == null || colonPositions.length < rowCount) {
				colonPositions = new int[rowCount];
			}

			initializeInts(colonPositions, 0);

			return colonPositions;
		}

		@Override
		boolean isFirstColnRightAligned() {
			return (firstColnSeparated > 0);
		}

		@Override
		protected void initialize() {
			super.initialize();

			bestLongestRow = -1;
			bestRowColCount = -1;

			if(positionMatrix != null && positionMatrix.length > 0) {
				for(int i = 0; i < positionMatrix.length; i++) {
					initializeInts(positionMatrix[i], -1);
				}
			}
		}

		/**
		 * Collects bracket positions per row, rejects the table when too many rows are unbalanced,
		 * chooses a reference row, then requires groups of similar rows covering at least a third
		 * of the good rows. On success the table's column count is set, bad rows are forced to one
		 * column, and calculatedRow is set so splitting can start.
		 */
		@Override
		boolean detectTabular(String statsStr, int maxRowCount,
				StringBuilder lineBuff, HtmlTableInfo tableInfo,
				List<MultiColumnTextRow> excludedTextLines) {
			// bucket[n] counts rows with n bracket positions in total; in the second pass its
			// upper half holds the row indexes of similar rows.
			int[] bucket = getIntBucket(2 * maxRowCount + 1);
			int[][] charPositions = getPositionMatrix(maxRowCount, MAX_COLUMN_COUNT);

			int rowCount = 0;
			boolean stopSearch = false;
			lineBuff.setLength(0);

			calculatedRow = -1;
			bestLongestRow = -1;
			calculatedMaxColn = -1;
			bestRowColCount = -1;
			firstColnSeparated = 0;

			getColonPositionBuf(maxRowCount);
			if(badRowIndexes != null) {
				badRowIndexes.clear();
			}

			int index = 0;
			int badRowCount=0, firstColumnColonCount = 0;

			List<MultiColumnTextRow> rowTextLines = tableInfo.getRowList();
			
			for(index = 0; index < rowTextLines.size(); index++) {
				MultiColumnTextRow mt = rowTextLines.get(index);
				
				if(mt == null || isTextRowInList(excludedTextLines, mt)) {
					continue;
				}
				
				final String pureText = mt.getpureText();
				// The helper fills this row's positions and returns two values in ptRet; the row
				// is good when they are equal and non-zero.
				StringUtils.getCharPositions(mt.getpureText(), '(', ')', charPositions[index], true, ptRet);

				// A good row has the same non-zero number of opening and closing brackets.
				if(ptRet.x != 0 && ptRet.y != 0 && ptRet.x == ptRet.y) {
					// Their sum indexes the histogram of bracket totals.
					int occ = ptRet.x + ptRet.y;
					if(occ < bucket.length) {
						bucket[occ]++;
					}
					rowCount++;
				}else {
					badRowIndexes = (badRowIndexes == null)? new ArrayList<Integer>(): badRowIndexes;

					badRowIndexes.add(mt.rowIndex);
					badRowCount++;
				}

				// A colon before the first recorded position is kept as a possible extra column
				// end, stored one past the colon; for example a colon at 4 before a bracket at 6
				// stores 5.
				int firstColon = pureText.indexOf(':');
				if(firstColon > 0 && firstColon < charPositions[index][0]) {
					colonPositions[index] = firstColon + 1;
					firstColumnColonCount++;
				}
			}

			// Fails when bad rows reach a third of the good rows; for example 9 good rows allow at
			// most 2 bad ones.
			final int one3rdRow = Math.max(1, rowCount / 3);
			if(badRowCount >= one3rdRow) {
				return false;
			}

			final int halfRow = Math.max(1, rowCount / 2);

			int maxVal = 0, maxIndex = 0;

			// Scanning from high to low, calculatedMaxColn becomes the largest bracket total seen
			// and maxIndex the most frequent one, ties going to the smaller total.
			for(index = bucket.length - 1; index >= 0; index--) {
				if(bucket[index] > 0) {
					if(calculatedMaxColn < 0) {
						calculatedMaxColn = index;
					}

					if(maxVal <= bucket[index]) {
						maxVal = bucket[index];
						maxIndex = index;
					}
				}
			}

			int row = 0;
			int max = 0;
			int lastExactMatched = 0;

			// Find the row whose bracket positions match the other rows best.
			for(row = 0; row < rowCount; row++) {
				// A candidate must agree with the other rows at least as often within 2 as the
				// current pick, and must have strictly more exact matches to replace it.
				int localColnCount = getNonNegativeCount(charPositions[row], maxIndex);

				if(localColnCount >= maxIndex) {
					int matchedCount = 0;
					for(int j = 0; j < rowCount; j++) {
						if(j != row) {
							matchedCount += matchedCountOfValues2InValues1(charPositions[row], charPositions[j], 2);
						}
					}

					if(max <= matchedCount) {
						int exactMatchedCount = 0;
						for(int j = 0; j < rowCount; j++) {
							if(j != row) {
								exactMatchedCount += matchedCountOfValues2InValues1(charPositions[row], charPositions[j], 0);
							}
						}

						if(exactMatchedCount > lastExactMatched) {
							max = matchedCount;
							lastExactMatched = exactMatchedCount;

							bestLongestRow = row;
							bestRowColCount = localColnCount;
						}
					}
				}
			}

			if(bestLongestRow < 0) {
				return false;
			}

			// Second pass: each row not yet grouped is compared with all others; a row with enough
			// similar partners is marked -1 together with them so none is grouped twice, and the
			// group's size is added to matchedCount.
			initializeInts(bucket, 0);
			int bucketHalfStart = rowCount + 1;
			int matchedCount = 0;

			for(row = 0; row < rowCount; row++) {
				if(bucket[row] < 0) {
					continue;
				}

				int simCount = 0, otherRow = 0;

				for(otherRow = 0; otherRow < row; otherRow++) {
					if(bucket[otherRow] < 0) {
						continue;
					}

					if(twoArraysSimilar(charPositions[row], charPositions[otherRow], 2)) {
						bucket[bucketHalfStart + simCount] = otherRow;
						simCount++;
					}
				}

				for(otherRow = row + 1; otherRow < rowCount; otherRow++) {
					if(bucket[otherRow] < 0) {
						continue;
					}

					if(twoArraysSimilar(charPositions[row], charPositions[otherRow], 2)) {
						bucket[bucketHalfStart + simCount] = otherRow;
						simCount++;
					}
				}

				// Example: 8 good rows give halfRow 4, so a row needs at least 3 similar rows to
				// form a group.
				if(simCount + 1 >= halfRow) {
					bucket[row] = -1;

					for(int k = 0; k < simCount; k++) {
						bucket[bucket[bucketHalfStart + k]] = -1;
					}

					matchedCount += simCount + 1;
				}
			}

			// When column count > 1 and there at least 1/3 rows that exceeds the colon position in the first column.
			if(matchedCount >= one3rdRow && bestRowColCount > 1 && 
					colonPositions != null && colonPositions.length > bestRowColCount) {

				// Shifts each row's positions right by one and puts its colon end in front, so the
				// label before the colon becomes its own first column.
				if(firstColumnColonCount >= one3rdRow && bestRowColCount + 1 < MAX_COLUMN_COUNT) {
					for(row = 0; row < rowCount; row++) {
						for(int k = bestRowColCount; k >= 1; k--) {
							charPositions[row][k] = charPositions[row][k - 1];
						}

						charPositions[row][0] = colonPositions[row];
					}

					bestRowColCount++;
					calculatedMaxColn++;

					firstColnSeparated = 1;
				}

				// The table takes the largest bracket total, plus one when the colon column was
				// added.
				tableInfo.setMaxColnCount(calculatedMaxColn);

				// Unbalanced rows are forced to one column so they are rendered whole.
				if(badRowIndexes != null && badRowIndexes.size() > 0) {
					for(index = 0; index < badRowIndexes.size(); index++) {
						MultiColumnTextRow mt = tableInfo.getMultiColTextRowObj(badRowIndexes.get(index));
						if(mt != null) {
							mt.setActualColnCount(1);
						}
					}
				}

				calculatedRow = rowCount;
				return true;
			}

			// Clearing these makes getSplittedColnTexts return null after a failed detection.
			calculatedMaxColn = -1;
			bestLongestRow = -1;

			return false;
		}

		/**
		 * Single-column rows return their whole HTML in cell 0. A row with fewer positions than
		 * the reference first has every reference column reserved with "$$"; the columns its own
		 * positions map to, after aligning on the first used position, are then freed, so its text
		 * lands in matching columns and the rest stay empty. Cells are trimmed unless the table
		 * keeps spaces.
		 */
		@Override
		String[] getSplittedColnTexts(MultiColumnTextRow mt, HtmlTableInfo tableInfo, List<MultiColumnTextRow> excludedLines) {
			if(mt == null || calculatedRow <= 0 || bestLongestRow < 0) {
				return null;
			}

			String[] retStrs = null;

			if(mt.getActualColumnCount() == 1) {
				retStrs = mt.getColnHtmlTexts();
				if(retStrs != null && retStrs.length > 0) {
					retStrs[0] = mt.getOriginalHtmlStr();
				}

				return retStrs;
			}

			final int nonExcludedIndex = tableInfo.getNonExcludedRowIndex(mt, excludedLines);
			if(nonExcludedIndex < 0) {
				return mt.getColnHtmlTexts();
			}

			final String pureRowText = mt.getpureText();

			final int[] positions = positionMatrix[nonExcludedIndex];

			if(nonExcludedIndex != bestLongestRow && getNonNegativeCount(positions, calculatedMaxColn) < bestRowColCount) {
				final int[] positions_longest = positionMatrix[bestLongestRow];

				final String[] htmlTexts = mt.getRowHtmlTextColnBuf(calculatedMaxColn);
				// Offset that aligns this row's first used position with the reference row's; it
				// is added to each of this row's positions before mapping.
				int shift = positions_longest[firstColnSeparated] - positions[firstColnSeparated];
				int k = 0;

				// Mark the columns as placeholders "$$", then free those mapped from this row's positions.
				k = 0;
				while(k < bestRowColCount) {
					htmlTexts[k] = "$$";
					k++;
				}

				k = 0;

				while(k < calculatedMaxColn && positions[k] >= 0) {
					final int j = index2MappedInArray1(positions_longest, calculatedMaxColn, positions, k, shift);

					if(j >= 0) {
						htmlTexts[j] = null;
					}

					k++;
				}

				retStrs = getSplittedColnTexts(mt, calculatedRow, calculatedMaxColn, positions, pureRowText, ptRet, tagEndList);

			}else {
				retStrs = getSplittedColnTexts(mt, calculatedRow, calculatedMaxColn, positions, pureRowText, ptRet, tagEndList);
			}

			// Reserved or unfilled slots become empty cells.
			if(retStrs != null && retStrs.length > 0) {
				for(int k = 0; k < retStrs.length; k++) {
					if(retStrs[k] == null || retStrs[k].equals("$$")) {
						retStrs[k] = "";
					}else if(!tableInfo.isKeepingSpaces()) {
						retStrs[k] = retStrs[k].trim();
					}
				}
			}

			tableInfo.updateColnLongestTexts(mt);

			return retStrs;
		}

	}

	/**
	 * Splits rows at gaps of two or more spaces. Each row's gap positions go into positionMatrix;
	 * positions shared by enough rows become the column ends in colnEnds, and each row is cut at
	 * its own gaps, mapped onto those ends.
	 */
	static class SpaceAlignedDetector extends TabularDetector {

		int[][] positionMatrix = null;
		int[] colnEnds = null;

		Map<Integer, Integer> repetitionMap = new HashMap<Integer, Integer>();
		int[] repetitions = null;

		@Override
		protected void initialize() {
			super.initialize();

			if(colnEnds != null && colnEnds.length > 0) {
				initializeInts(colnEnds, -1);
			}
		}

		/**
		 * At least 2 by 2 and reused when large enough; contents are reset to -1 when asked or
		 * whenever the matrix is reallocated.
		 */
		int[][] getPositionMatrix(int rows, int colns, boolean resetContent) {
			if(rows < 2) rows = 2;
			if(colns < 2) colns = 2;

			if(positionMatrix == null || positionMatrix.length < rows) {
				positionMatrix = new int[rows][colns];
				resetContent = true;
			}else if(positionMatrix[0].length < colns) {
				positionMatrix = new int[rows][colns];
				resetContent = true;
			}

			if(resetContent) {
				for(int i = 0; i < positionMatrix.length; i++) {
					initializeInts(positionMatrix[i], -1);
				}
			}
			return positionMatrix;
		}

		/**
		 * Column 0 is always free; every other column is reserved with "$$" until one of the row's
		 * gaps maps to the end before it. Example with four columns, column ends {10, 20, 30} and
		 * row gaps {12, 32}: the shift is -2, 12 maps to end 10 and frees column 1, 32 maps to 30
		 * and frees column 3, so column 2 stays empty.
		 */
		@Override
		String[] getSplittedColnTexts(MultiColumnTextRow mt, HtmlTableInfo tableInfo, List<MultiColumnTextRow> excludedLines) {

			if(mt == null || calculatedRow <= 0 || colnEnds == null || colnEnds[0] < 0) {
				return null;
			}

			String[] retStrs = null;

			if(mt.getActualColumnCount() == 1) {
				retStrs = mt.getColnHtmlTexts();
				if(retStrs != null && retStrs.length > 0) {
					retStrs[0] = mt.getOriginalHtmlStr();
				}

				return retStrs;
			}

			final int nonExcludedIndex = tableInfo.getNonExcludedRowIndex(mt, excludedLines);
			if(nonExcludedIndex < 0) {
				return mt.getColnHtmlTexts();
			}

			final String pureRowText = mt.getpureText();
			final int[] positions = positionMatrix[nonExcludedIndex];

			final String[] htmlTexts = mt.getRowHtmlTextColnBuf(calculatedMaxColn);
			int shift = colnEnds[0] - positions[0]; // Positive value means shifted to right, negative value means shifted to left.
			int k = 0;

			htmlTexts[0] = null;

			// Mark all but the first column as placeholders "$$"
			for(k = 1; k < calculatedMaxColn; k++) {
				htmlTexts[k] = "$$";
			}

			k = 0;
			int j = 0;

			for(k = 0; k < calculatedMaxColn && k < positions.length; k++) {
				final int value = positions[k];

				if(value >= 0) {
					j = index2MappedInArray1(colnEnds, calculatedMaxColn, positions, k, shift);

					if(j >= 0 && j + 1 < htmlTexts.length) {
						htmlTexts[j + 1] = null;
					}
				}
			}

			retStrs = getSplittedColnTexts(mt, calculatedRow, calculatedMaxColn, positions, pureRowText, ptRet, tagEndList);

			if(retStrs != null && retStrs.length > 0) {
				for(k = 0; k < calculatedMaxColn && k < retStrs.length; k++) {
					if(retStrs[k] == null || retStrs[k].equals("$$")) {
						retStrs[k] = "";
					}
				}
			}

			tableInfo.updateColnLongestTexts(mt);

			return retStrs;
		}

		@Override
		boolean detectTabular(String statsStr, int maxRowCount,
				StringBuilder lineBuff, HtmlTableInfo tableInfo,
				List<MultiColumnTextRow> excludedTextLines) {

			// Needs rows separated by "<br>" in the raw content and more than two rows.
			if(statsStr.indexOf("<br>") < 0 || maxRowCount <= 2) {
				return false;
			}

			lineBuff.setLength(0);
			if(calculatedMaxColn <= 0 || calculatedRow <= 0) {
				calculatedRow = -1;
				calculatedMaxColn = -1;
			}

			int index = 0;
			int realRwoCount = 0;
			int spaceGapCount = 0;
			int maxSpaceGap = calculatedMaxColn + 1, savedMaxGap;
			int maxPureTextLen = 0;

			List<MultiColumnTextRow> rowTextLines = tableInfo.getRowList();
			int[][] spaceMatrix;
			
			int emptyLineIndex = -1;	// Empty line is a usual seperating between title and the rest.
			// Only looked for when there are at least two rows; rows up to and including the first
			// empty HTML line are treated as a single-column title block.
			final int firstAFew = Math.min(3, rowTextLines.size() / 2);
			// Search for the first empty line. Seperate the first lines to single column line text rows.
			if(firstAFew > 0) {
				for(index = 0; index < rowTextLines.size() && emptyLineIndex < 0; index++) {
					MultiColumnTextRow mt = rowTextLines.get(index);
					if(mt == null || isTextRowInList(excludedTextLines, mt)) {
						continue;
					}

					if(mt.htmlText.isEmpty()) {
						emptyLineIndex = index;
					}
				}

				if(emptyLineIndex >= 0) {
					for(index = 0; index <= emptyLineIndex; index++) {
						MultiColumnTextRow mt = rowTextLines.get(index);
						if(mt == null || isTextRowInList(excludedTextLines, mt)) {
							continue;
						}	
						
						mt.setMaxColumnCount(1);
					}
				}
			}

			int actualSpacedRows = 0;

			// Counts the remaining rows, the widest estimated gap count with gaps of at least two
			// spaces, and the longest pure text.
			for(index = emptyLineIndex + 1; index < rowTextLines.size(); index++) {
				MultiColumnTextRow mt = rowTextLines.get(index);
				if(mt == null || isTextRowInList(excludedTextLines, mt)) {
					continue;
				}

				realRwoCount++;
				spaceGapCount = StringUtils.estimateSpaceGapCount(mt.getpureText(), 2);

				if(maxSpaceGap < spaceGapCount) {
					maxSpaceGap = spaceGapCount;
				}

				if(maxPureTextLen < mt.getpureText().length()) {
					maxPureTextLen = mt.getpureText().length();
				}
			}

			if(realRwoCount <= 1 || maxSpaceGap == 0) {
				return false;
			}

			actualSpacedRows = realRwoCount;
			// Matrix rows are indexed by list position, so the title rows are added back to reach
			// the right upper bound.
			realRwoCount += emptyLineIndex + 1;	// Added header lines that are mostly one single column in width.
			savedMaxGap = maxSpaceGap + 1;

			spaceMatrix = getPositionMatrix(realRwoCount, savedMaxGap, true);
			int actualGapCount;

			MultiColumnTextRow mt = rowTextLines.get(emptyLineIndex + 1);
			String pureText = mt.getpureText();
			// Records each row's gap positions into its matrix row; the largest count from the
			// rows after the first sizes the buffers below.
			actualGapCount = StringUtils.getSpaceGapCount(pureText, 2, spaceMatrix[emptyLineIndex + 1], savedMaxGap, ptRet);

			maxSpaceGap = calculatedMaxColn + 1;

			for(index = emptyLineIndex + 2; index < realRwoCount && index < rowTextLines.size(); index++) {
				mt = rowTextLines.get(index);
				if(mt == null || isTextRowInList(excludedTextLines, mt)) {
					continue;
				}

				pureText = mt.getpureText();
				actualGapCount = StringUtils.getSpaceGapCount(pureText, 2, spaceMatrix[index], savedMaxGap, ptRet);

				if(maxSpaceGap < actualGapCount) {
					maxSpaceGap = actualGapCount;
				}
			}

			if(maxSpaceGap == 0) {
				return false;
			}

			maxSpaceGap++;

			if(repetitions == null || repetitions.length < Math.max(maxSpaceGap, realRwoCount)) {
				repetitions = new int[Math.max(maxSpaceGap, realRwoCount)];
			}

			if(colnEnds == null || colnEnds.length < maxSpaceGap) {
				colnEnds = new int[maxSpaceGap + 1];
			}

			// Example: 8 spaced rows need a position in 6 of them; with fewer than 4 rows every
			// row is needed.
			final int rowThreshold = (actualSpacedRows >= 4)? (actualSpacedRows * 3 / 4): (actualSpacedRows) ;
			int colCount = 0;
			int tempCount;

			// Positions repeated across rows are preferred; when that yields an error value, rows
			// are matched against a best row instead.
			tempCount = calcMostRepeatedValues2(spaceMatrix, emptyLineIndex + 1, realRwoCount, maxSpaceGap, colnEnds, repetitions, rowThreshold);

			if(tempCount < 0) {
				if(analyzePositionMatrix(spaceMatrix, emptyLineIndex + 1, colnEnds, realRwoCount, maxSpaceGap) == false) {
					calculatedRow = -1;
					return false;
				}

				colCount = getItemCount(colnEnds, colnEnds.length, -1);
			}else if(tempCount >= 0) {
				colCount = tempCount;
			}

			calculatedRow = realRwoCount;

			// A last end before the longest line leaves text after it, which forms one more
			// column.
			if(colCount > 0 && colnEnds[colCount - 1] < maxPureTextLen) {
				colCount++;
			}

			// A gap at position 0 is leading indentation, so the empty first cell is removed from
			// each data row.
			if(colnEnds[0] == 0) {
				for(index = emptyLineIndex + 1; index < realRwoCount ; index++) {
					mt = tableInfo.getMultiColTextRowObj(index);
					if(mt == null || isTextRowInList(excludedTextLines, mt)) {
						continue;
					}	
					
					mt.removeColumnHtmlText(0);
				}
				
				colCount--;
			}

			for(index = emptyLineIndex + 1; index < rowTextLines.size() ; index++) {
				mt = rowTextLines.get(index);
				if(isTextRowInList(excludedTextLines, mt)) {
					continue;
				}	
				
				// Rows with no gap within the column range stay whole as single-column rows.
				if(allValuesEqual(spaceMatrix[index], colCount, -1)) {
					mt.setActualColnCount(1);
				}else {
					mt.setMaxColumnCount(colCount);
				}
			}

			tableInfo.setColumnCount(colCount);

			calculatedMaxColn = colCount;

			return (colCount >= 1);
		}

		/**
		 * Shifts entries left by one within maxCount and writes the default into the freed slot.
		 */
		static void removeFirstValue(int[] values, int maxCount, int resetDefValue) {
			maxCount = Math.min(values.length - 1, maxCount);

			for(int index = 0; index < maxCount; index++) {
				values[index] = values[index + 1];
			}

			values[maxCount] = resetDefValue;
		}

		/**
		 * Key with the highest count, at least minRepeated, or -1; on ties the key the HashMap
		 * yields first wins.
		 */
		static int getValueOfMaxRepetition(Map<Integer, Integer> maxRepeatMap, int minRepeated) {
			final Set<Integer> keys = maxRepeatMap.keySet();
			int maxKey = -1, maxRepeat = minRepeated - 1;

			for(Integer key: keys) {
				Integer value = maxRepeatMap.get(key);

				if(value != null && value > maxRepeat) {
					maxRepeat = value;
					maxKey = key;
				}
			}

			return maxKey;	
		}

		/**
		 * After aligning the first entries, counts how many leading entries stay within tolerance,
		 * returning that count only when at least the second entry matched, else -1. Example: {10,
		 * 20, 35} against {12, 22, 30} with tolerance 0: shift -2, entry 1 matches, entry 2 gives
		 * 28 against 35, so the result is 2.
		 */
		static int arraysSimilarByShift(int[] values1, int[] values2, int maxCol, int tolerance) {
			int shift = values1[0] - values2[0], index;

			for(index = 1; index < maxCol; index++) {
				if(Math.abs(values1[index] - (values2[index] + shift)) <= tolerance) {
					continue;
				}

				break;
			}

			return (index > 1)? index: -1;
		}

		/**
		 * A repeat adds one to its own count. A first sighting starts at 1 and also adds one to
		 * each existing neighbour at ±1, so gaps off by one column reinforce each other; for
		 * example 20, 21, 21 leave 20 at 2 and 21 at 2.
		 */
		static void updateRepetionMap(Map<Integer, Integer> valueMap, int posVal) {
			int newCount;
			Integer count = valueMap.get(posVal);

			if(count == null) {
				// A new position also counts for its direct neighbours.
				count = valueMap.get(posVal + 1);
				if(count != null) {
					valueMap.put(posVal + 1, count + 1);
				}

				if(posVal >= 1) {
					count = valueMap.get(posVal - 1);
					if(count != null) {
						valueMap.put(posVal - 1, count + 1);
					}
				}

				count = 1;
				valueMap.put(posVal, count);
			}else {
				newCount = count + 1;
				valueMap.put(posVal, newCount);
			}
		}

		/**
		 * For each column in turn, takes the value repeated at least rowThreshold times in that
		 * column across the rows; stops at the first column without one and returns how many
		 * leading columns got a value.
		 */
		int calcMostRepeatedValues(int[][] charPositions, int startRow, int rowCount, int colCount, int[] outPositions, int[] repetions, int rowThreshold) {
			int col = 0;
			int posVal = 0;

			initializeInts(outPositions, -1);
			initializeInts(repetions, 0);

			int mostRepeatedVal = 0;
			for(col = 0; col < colCount && mostRepeatedVal >= 0; col++) {
				repetitionMap.clear();

				for(int row = startRow; row < rowCount; row++) {
					posVal = charPositions[row][col];

					if(posVal >= 0) {
						updateRepetionMap(repetitionMap, posVal);
					}
				}

				mostRepeatedVal = getValueOfMaxRepetition(repetitionMap, rowThreshold);

				if(mostRepeatedVal >= 0) {
					outPositions[col] = mostRepeatedVal;
					repetions[col] = repetitionMap.get(mostRepeatedVal);
				}
			}

			for(colCount = 0; colCount < outPositions.length && outPositions[colCount] >= 0; colCount++) {
			}

			return colCount;
		}

		/**
		 * Pools the gap positions of all columns and rows, keeps the positions whose counts reach
		 * the threshold, sorted, as column ends, then rewrites each row so slot col holds its gap
		 * matching end col, with -1 elsewhere. Returns the number of ends.
		 */
		int calcMostRepeatedValues2(int[][] charPositions, int startRow, int rowCount, int colCount, int[] outPositions, int[] repetions, int rowThreshold) {
			int row, col;

			repetitionMap.clear();

			initializeInts(outPositions, -1);
			initializeInts(repetions, 0);

			col = 0;

			int maxMatrixCols = charPositions[0].length;

			if(colCount > maxMatrixCols) {
				colCount = maxMatrixCols;
			}

			if(colCount > outPositions.length) {
				colCount = outPositions.length;
			}

			for(row = startRow; row < rowCount; row++) {
				for(col = 0; col < maxMatrixCols; col++) {
					if(charPositions[row][col] >= 0) {
						updateRepetionMap(repetitionMap, charPositions[row][col]);
					}
				}
			}

			final Set<Integer> keys = repetitionMap.keySet();
			Integer value;

			int minValue = rowThreshold - 1;
			colCount = outPositions.length;

			// Raise the threshold until the repeated positions fit into outPositions.
			while(colCount >= outPositions.length) {
				// Each pass after one that filled all of outPositions uses one more than the
				// smallest count accepted in that pass as its threshold. A pass that accepts
				// nothing ends with colCount 0.
				rowThreshold = minValue + 1;
				minValue = -1;
				colCount = 0;

				initializeInts(outPositions, 0);
				for(Integer key: keys) {
					value = repetitionMap.get(key);

					if(value != null && value >= rowThreshold) {
						minValue = (minValue < 0 || minValue >= value)? value: minValue;

						outPositions[colCount] = key;
						colCount++;

						if(colCount >= outPositions.length) {
							break;
						}
					}
				}
			}

			if(colCount < 1) {
				return 0;
			}

			if(colCount > 1) {
				Arrays.sort(outPositions, 0, colCount);
			}

			// Matching tolerance is half the closest spacing between ends, at least 1, or half the
			// single end's position; for example ends {10, 18, 30} give 4.
			int minDiff = 1;

			if(colCount >= 2) {
				minDiff = outPositions[1] - outPositions[0];
				
				for(int k = 2; k < colCount; k++) {
					if(outPositions[k] - outPositions[k-1] < minDiff) {
						minDiff = outPositions[k] - outPositions[k-1];
					}
				}
				
				minDiff = Math.max(1, minDiff/2);
			}else {
				minDiff = Math.max(1, outPositions[0]/2);
			}
			
			// Each row's gaps are moved into the slot of the end they match; slots with no match
			// are cleared, as is everything past the last end.
			for(row = startRow; row < rowCount; row++) {
				initializeInts(repetions, 0);
				int matchedCount = 0;

				for(int k = 0; k < maxMatrixCols; k++) {
					if(charPositions[row][k] >= 0) {
						col = isValueInArray(outPositions, charPositions[row][k], minDiff);
						if(col >= 0) {
							charPositions[row][col] = charPositions[row][k];
							repetions[col]++;
							matchedCount ++;
						}
					}
				}

				if(matchedCount == 0) {
					charPositions[row][0] = -1;
				}

				for(int k = 0; k < colCount; k++) {
					if(repetions[k] <= 0) {
						charPositions[row][k] = -1;
					}
				}

				for(int k = colCount; k < maxMatrixCols; k++) {
					charPositions[row][k] = -1;
				}
			}

			// After the per-row counting, repetions is overwritten with the table-wide count of
			// each chosen end.
			if(repetions != null && repetions.length >= colCount) {
				for(col=0; col < colCount; col++) {
					repetions[col] = repetitionMap.get(outPositions[col]);
				}
			}

			return colCount;
		}

		/**
		 * Fallback when pooling fails: takes the most repeated gap per column with a threshold of
		 * two thirds of the rows, then lowers the column count until some row matches those values
		 * exactly. Rows equal to that best row by a constant shift are aligned to it, and columns
		 * repeated in at least half the rows survive. Results are stored only when enough rows
		 * match exactly.
		 */
		protected boolean analyzePositionMatrix(int[][] charPositions, int startRow, int[] outPositions, int rowCount, int colCount) {

			final int halfRow = Math.max(1, (rowCount + 1) / 2);
			Math.max(1, (rowCount + 1) / 3);
			final int two3rdRow = Math.max(1, (rowCount * 2 / 3));
			int row = 0, col = 0;

			calculatedMaxColn = -1;
			calculatedRow = -1;

			calculatedMaxColn = -1;
			if(repetitions == null || repetitions.length < Math.max(rowCount, colCount)) {
				repetitions = new int[Math.max(rowCount, colCount) + 1];
			}

			initializeInts(repetitions, 0);

			colCount = calcMostRepeatedValues(charPositions, startRow, rowCount, colCount, outPositions, repetitions, two3rdRow);
			if(colCount <= 1) {
				return false;
			}

			int bestMatchedRow = -1;

			while(colCount > 1 && bestMatchedRow < 0) {
				for(row = startRow; row < rowCount && bestMatchedRow < 0; row++) {
					if(valuesMatched(charPositions[row], outPositions, colCount)) {
						bestMatchedRow = row;
					}
				}

				if(bestMatchedRow < 0) {
					colCount--;
				}
			}

			if(bestMatchedRow < 0 || colCount <= 1) {
				return false;
			}

			// Rows with the same first gap as the best row are not shift candidates.
			final int firstBestValue = charPositions[bestMatchedRow][0];
			final int[] savedRowShifts = getIntBucket(rowCount + 1);
			int similarRowCount = 0;

			initializeInts(savedRowShifts, 0);

			// Align rows that match the best row only by a constant shift.
			for(row = startRow; row < rowCount; row++) {
				if(row != bestMatchedRow && charPositions[row][0] != firstBestValue) {
					int matchedCols = arraysSimilarByShift(charPositions[bestMatchedRow], charPositions[row], colCount, 0);

					if(matchedCols > 0) {
						int valDiff = firstBestValue - charPositions[row][0];
						// Remembers how far the row was moved so its original positions can be
						// restored once matching is done.
						savedRowShifts[row] = charPositions[row][0] - firstBestValue;
						similarRowCount++;

						for(col = 0; col < matchedCols; col++) {
							charPositions[row][col] = charPositions[bestMatchedRow][col];
							repetitions[col]++;
						}

						while(col < charPositions[row].length && charPositions[row][col] >= 0) {
							if(charPositions[row][col] >= 0) {
								charPositions[row][col] += valDiff;
							}

							col++;
						}
					}
				}
			}

			col = 0;
			// Keeps the leading columns that at least half the rows support; fewer than two fails.
			while(col < colCount && repetitions[col] >= halfRow) {
				col++;
			}

			if(col <= 1) {
				return false;
			}

			colCount = col;

			initializeInts(outPositions, colCount, -1);
			int matchedRowCount = 0;

			// Counts exact matches, then clears each row past the surviving columns.
			for(row = startRow; row < rowCount; row++) {
				if(valuesMatched(charPositions[row], outPositions, colCount)) {
					matchedRowCount++;
				}

				initializeInts(charPositions[row], colCount, -1);
			}

			// At least two matching rows are needed before the result is stored; for example 7
			// rows give halfRow 4.
			final int requiredMatch = Math.max(2, halfRow);
			if(matchedRowCount >= requiredMatch) {
				if(similarRowCount > 0) {
					for(row = startRow; row < rowCount; row++) {
						if(savedRowShifts[row] != 0) {	//Any values required shift in the later process
							for(col = 0; col < charPositions[row].length; col++) {
								if(charPositions[row][col] >= 0) {
									charPositions[row][col] += savedRowShifts[row];
								}
							}
						}
					}
				}

				calculatedMaxColn = colCount;
				calculatedRow = rowCount;
			}

			return (matchedRowCount >= halfRow);
		}
	}//End SpaceAlignedDetector

	/**
	 * True when the first count entries all equal val; a count of 0 gives true.
	 */
	static boolean allValuesEqual(final int[] values, int count, final int val) {
		count = Math.min(values.length, count);

		for(int index = 0; index < count; index++) {
			if(values[index] != val) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Counts entries of values2, up to its first negative, that have a partner in values1 within
	 * the tolerance.
	 */
	static int matchedCountOfValues2InValues1(final int[] values1, final int values2[], int tolence) {
		if(tolence < 0) {
			tolence = 0;
		}

		int matchedCount = 0;
		for(int index = 0; index < values2.length && values2[index] >= 0; index++) {
			if(isValueInArray(values1, values2[index], tolence) >= 0) {
				matchedCount++;
			}
		}

		return matchedCount;
	}

	/**
	 * Index of an exact match, else of the first entry within tolerance, else -1; the scan stops
	 * at the first negative entry. Example: 21 in {10, 20, 22} with tolerance 2 gives 1.
	 */
	static int isValueInArray(final int[] values, int value, int tolence) {
		if(tolence < 0) {
			tolence = 0;
		}

		int closeIndex = -1;

		for(int index = 0; index < values.length && values[index] >= 0; index++) {
			if(value == values[index]) {
				return index;
			}

			closeIndex = (closeIndex < 0 && Math.abs(value - values[index]) <= tolence)? index: closeIndex;
		}

		return closeIndex;
	}

	/**
	 * Searches the inclusive range, stopping at the first negative entry; an exact match returns
	 * at once and ties keep the earlier index. Returns -1 when nothing is scanned.
	 */
	static int getClosestIndexOfValue(final int[] values, int startIndex, int endIndex, int value) {
		int closestValue = -1, closestIndex = -1;

		while(startIndex <= endIndex && startIndex < values.length && startIndex <= endIndex && values[startIndex] >= 0) {
			if(value == values[startIndex]) {
				return startIndex;
			}

			if(closestValue < 0) {
				closestValue = Math.abs(value - values[startIndex]);
				closestIndex = startIndex;
			}else if(closestValue > Math.abs(value - values[startIndex])) {
				closestValue = Math.abs(value - values[startIndex]);
				closestIndex = startIndex;
			}

			startIndex++;
		}

		return closestIndex;
	}

	/**
	 * Compares the non-negative prefixes of two position lists in four ways: same slot within
	 * tolerance, values2's items found in values1, the reverse, then equal spacing between
	 * neighbours. It accepts on the first test reaching more than half of the longer list, and the
	 * shorter list must have that many entries; for example lengths 5 and 4 need 3 matches.
	 */
	static boolean twoArraysSimilar(final int[] values1, final int[] values2, final int tolerance) {
		if(values1 == null || values1.length <= 0 || values2 == null || values2.length <= 0) {
			return false;
		}

		int count1 = 0, count2 = 0, index = 0;

		while(count1 < values1.length && values1[count1] >= 0) {
			count1++;
		}

		while(count2 < values2.length && values2[count2] >= 0) {
			count2++;
		}

		int minCount = Math.min(count1, count2);
		int maxCount = Math.max(count1, count2);
		int matchedCount = 0;
		int goodHalfCount = (maxCount / 2 + 1);

		if(minCount < goodHalfCount) {
			return false;
		}

		for(index = 0; index < minCount; index++) {
			if(Math.abs(values1[index] - values2[index]) <= tolerance) {
				matchedCount++;
			}
		}

		if(matchedCount >= goodHalfCount) {
			return true;
		}

		matchedCount = 0;

		for(index = 0; index < minCount; index++) {
			if(isValueInArray(values1, values2[index], tolerance) >= 0) {
				matchedCount++;
			}
		}

		if(matchedCount >= goodHalfCount) {
			return true;
		}

		matchedCount = 0;

		for(index = 0; index < minCount; index++) {
			if(isValueInArray(values2, values1[index], tolerance) >= 0) {
				matchedCount++;
			}
		}

		if(matchedCount >= goodHalfCount) {
			return true;
		}

		matchedCount = 0;

		for(index = 1; index < minCount; index++) {
			int diff1 = values1[index] - values1[index - 1];
			int diff2 = values2[index] - values2[index - 1];

			if(Math.abs(diff1 - diff2) <= tolerance) {
				matchedCount++;
			}
		}

		return (matchedCount >= goodHalfCount);
	}

	/**
	 * Index of the largest positive value, ties going to the lowest index; 0 when no value is
	 * positive.
	 */
	static int getIndexOfMax(final int[] bucket) {
		int maxVal = 0, maxIndex = 0;

		for(int index = bucket.length - 1; index >= 0; index--) {
			if(bucket[index] > 0 && maxVal <= bucket[index]) {
				maxVal = bucket[index];
				maxIndex = index;
			}
		}

		return maxIndex;
	}


	/**
	 * Splits a line at colons that end a label, mainly those followed by a closing tag with only
	 * spaces between; colons inside tags, between digits or in status tags are ignored. Cells are
	 * written into the rows during detection, so this class's getSplittedColnTexts adds nothing.
	 */
	static class ColonAlignedDetector extends TabularDetector {
		/**
		 * Only the lengths of the longest and shortest status tags and of the link sample are
		 * used, as bounds on the distance between a '#' and the colon; the colour prefix is
		 * matched in front of the '#'.
		 */
		private static String LONGEST_STATUS_TAG = "#cmd_display_start:";
		private static String FRONT_COLOR_PREFIX = "<font color=";
		private static String SHORTEST_STATUS_TAG = "#end:";

		private static String SAMPLE_IMML_LINKREF = "#Util:";

		@Override
		protected void initialize() {
			super.initialize();
		}

		/**
		 * Requires that many candidate colons: every row for up to two rows, otherwise the larger
		 * of two thirds and half rounded up, so 6 rows need 4. Colons are counted over the whole
		 * content, not per line.
		 */
		static boolean maybeColonAligned(String tableContent, int rowCount) {
			int index = tableContent.indexOf(':', 0);
			if(index < 0) {
				return false;
			}

			int count = 0;
			int halfRows = (rowCount <= 2)? rowCount: Math.max((rowCount * 2 / 3), ((rowCount + 1) / 2));

			while(index >= 0 && count < halfRows) {
				if(isCandidateSplitColon(tableContent, index, 0)) {
					count++;
				}

				index = tableContent.indexOf(':', index + 1);
			}

			return (count >= halfRows);
		}

		static boolean isCandidateSplitColon(String strLine, int pos, int minStartIndex) {
			if(pos < 0 || pos >= strLine.length() || strLine.charAt(pos) != ':') {
				return false;
			}

			if(pos > 0 && Character.isDigit(strLine.charAt(pos - 1)) && pos + 1 < strLine.length() && Character.isDigit(strLine.charAt(pos + 1))) {
				// A colon between digits, as in a time like 5:25, does not split columns.
				return false;
			}

			// A closing tag right after the colon ends a label cell, so the colon is accepted at
			// once.
			int index = StringUtils.skipSpacesForward(strLine, pos + 1);
			if(index >= 0 && (index + 2) < strLine.length() && strLine.startsWith("</", index)) {
				return true;
			}

			// A colon inside an html tag does not split columns.
			int rightBraket = strLine.indexOf('>', pos + 1);
			if(rightBraket >= 0) {
				int k = strLine.indexOf('<', pos + 1);

				if(k < 0 || k > rightBraket) {
					int leftBracket = strLine.lastIndexOf('<', pos);
					if(leftBracket >= 0) {
						k = strLine.lastIndexOf('>', pos);
						if(k < 0 || (k >= 0 && k < leftBracket)) {
							return false;
						}
					}
				}
			}

			/* The position of colon is maybe or potentially a colon for splitting columns */

			index = strLine.lastIndexOf('#', pos);
			// A '#' found before the colon, at or after minStartIndex and far enough back, may
			// start a status tag or a link reference.
			if(index >= 0 && index >= minStartIndex && (pos - index) >= (SHORTEST_STATUS_TAG.length() - 1)) {
				if((pos - index) == (SAMPLE_IMML_LINKREF.length() - 1)) {
					// A link reference like ="#Util: is not a split point.
					if(index >= 2 && strLine.startsWith("=\"#", index - 2)) {
						return false;
					}
				}else if(pos - index > LONGEST_STATUS_TAG.length()) {
					// Too far from the '#' to be a status tag's own colon.
					return true;
				}

				// A '#' right after the colour prefix is a colour value, not a tag, so the colon
				// stays a candidate.
				if(index >= FRONT_COLOR_PREFIX.length() && strLine.startsWith(FRONT_COLOR_PREFIX, index - FRONT_COLOR_PREFIX.length())) {
					return true;
				}

				// The colon of a status tag does not split columns.
				if((index + SHORTEST_STATUS_TAG.length()) < strLine.length()) {
					for(int k = 0; k < statusAllTags.length; k++) {
						if(strLine.startsWith(statusAllTags[k], index)) {
							return false;
						}
					}
				}

				return true;
			}

			return true;
		}

		/**
		 * One plus the number of candidate colons followed by a closing tag, continuing after that
		 * tag; a line without such colons gives 1. Example: "<b>A:</b> 1 <b>B:</b> 2" gives 3.
		 */
		static int estimateColumnCountMax(String strLine) {
			int dotIndex = strLine.indexOf(':', 0);
			int count = 1, forward, k;
			int lastStart = 0;

			if(dotIndex < 0) {
				return 1;
			}

			while(dotIndex >= 0) {
				forward = (dotIndex + 1);

				if(isCandidateSplitColon(strLine, dotIndex, lastStart)) {
					forward = StringUtils.skipSpacesForward(strLine, dotIndex + 1);

					if(forward < strLine.length() && strLine.startsWith("</", forward)) {
						count++;
						forward += "</".length();
						k = strLine.indexOf('>', forward);
						if(k >= 0) {
							forward = k + 1;
						}
					}
				}

				dotIndex = strLine.indexOf(':', forward);
				// Limits the '#' lookback of the next check to one status tag's length before the
				// current point.
				lastStart = Math.max(0, forward - LONGEST_STATUS_TAG.length());
			}

			return count;
		}

		@Override
		String[] getSplittedColnTexts(MultiColumnTextRow mt, HtmlTableInfo tableInfo, List<MultiColumnTextRow> excludedLines) {
			return null;
		}

		/**
		 * Finds the next split from startIndex. A candidate colon followed by closing tags sets
		 * ptRet to the start of the label's markup and the end after the tags and punctuation, and
		 * returns that end. A "(NOT FOUND:" label is kept together with its brackets up to the
		 * matching ')'. Returns -1 when no split remains.
		 */
		static int getColumnSplitIndex(String strLine, int startIndex, String realTextFlag, Point ptRet, List<String> tagEndList) {
			int dotIndex = strLine.indexOf(':', startIndex);
			if(dotIndex < 0) {
				return -1;
			}

			int savedStartIndex = startIndex;
			int forward, backIndex, backBraceCount, k;
			int firstGoodCandiate = -1;

			while(dotIndex >= 0) {
				forward = dotIndex + 1;

				if(isCandidateSplitColon(strLine, dotIndex, savedStartIndex)) {
					if(savedStartIndex <= 0 && firstGoodCandiate == -1) {
						firstGoodCandiate = dotIndex;
					}

					forward = StringUtils.skipSpacesForward(strLine, dotIndex + 1);

					// A colon at the very end leaves nothing to split off.
					if(forward + 1 >= strLine.length()) {
						return -1;
					}

					if(strLine.startsWith("</", forward)) {
						forward = TabularDetector.forwardEndIndex(strLine, forward, tagEndList);

						int backIndex1 = TabularDetector.backStartIndex(strLine, dotIndex, savedStartIndex, tagEndList);
						if(backIndex1 >= savedStartIndex) {
							ptRet.x = backIndex1;
							ptRet.y = forward;

							return forward;
						}
					}else {
						backIndex = dotIndex - "(NOT FOUND:".length();

						// A "(NOT FOUND: ...)" part is kept as one column up to its closing brackets.
						if(backIndex >= savedStartIndex && strLine.startsWith("(NOT FOUND:", backIndex)) {
							// Counts the '(' characters directly before the label, skipping
							// spaces, so "((NOT FOUND: x))" consumes two ')' characters.
							backBraceCount = 1;
							backIndex--;

							while(backIndex >= startIndex && " \r\n(".indexOf(strLine.charAt(backIndex)) >= 0) {
								if(strLine.charAt(backIndex) == '(') {
									backBraceCount++;
								}

								backIndex --;
							}

							backIndex++;

							k = strLine.indexOf(')', dotIndex);
							if(k >= 0) {
								while((backBraceCount > 0) & (k >= 0)) {
									forward = k + 1;

									k = strLine.indexOf(')', forward);

									backBraceCount--;
								}
							}else {
								forward = strLine.length();
							}

							if(ptRet != null) {
								ptRet.x = backIndex;
								ptRet.y = forward;
							}

							return forward;
						}
					}
				}

				startIndex = forward;
				dotIndex = strLine.indexOf(':', startIndex);
			}


			return -1;
		}

		/**
		 * Splits one line into cells: text between two splits becomes its own cell, each split
		 * range becomes a cell, and text after the last split is the final cell. Returns the
		 * number of cells. With tableInfo the row is created or refreshed and receives the cells;
		 * without it only the count is computed. A line without a split is stored as one cell.
		 */
		static int getLineSplitColumnCount(String strLine, final int rowIndex, String realTextFlag, HtmlTableInfo tableInfo, List<String> tagEndList) {
			final MultiColumnTextRow mt = (tableInfo == null)? null: tableInfo.getMultiColTextRowObj(rowIndex, strLine, true);

			if(tableInfo != null && mt != null) {
				mt.setMaxColumnCount(tableInfo.getColnCount());
			}

			final Point ptRet = (tableInfo != null)? tableInfo.getTempPoint(true): new Point(-1, -1);
			boolean noSplit = false;
			int index = 0;

			if(strLine.indexOf(':') < 0) {
				noSplit = true;
			}else {
				index = getColumnSplitIndex(strLine, 0, realTextFlag, ptRet, tagEndList);
				if(index < 0) {
					noSplit = true;
				}
			}

			if(noSplit) {
				if(tableInfo != null && mt != null) {
					mt.setActualColnCount(1);

					mt.setColumnHtmlText(0, strLine);
					tableInfo.updateColnLongestTexts(mt);
				}

				return 1;
			}

			int colnIndex=0, startIndex = 0;
			int lastPosition = -1;
			String colHtml = "";

			while(index >= 0 && index < strLine.length()) {
				// Text between the previous split's end and this split's start forms a separate
				// cell.
				if(lastPosition >= 0 && ptRet.x > lastPosition) {
					if(mt != null) {
						colHtml = strLine.substring(lastPosition, ptRet.x);
						mt.setColumnHtmlText(colnIndex, colHtml);
					}
					colnIndex++;
				}

				if(mt != null) {
					colHtml = strLine.substring(ptRet.x, ptRet.y);
					mt.setColumnHtmlText(colnIndex, colHtml);
				}

				colnIndex++;

				lastPosition = ptRet.y;
				startIndex = ptRet.y;

				index = getColumnSplitIndex(strLine, startIndex, realTextFlag, ptRet, tagEndList);
			}

			// Any text after the last split becomes the final cell.
			if(ptRet.y < strLine.length()) {
				if(mt != null) {
					colHtml = strLine.substring(ptRet.y);
					mt.setColumnHtmlText(colnIndex, colHtml);
				}

				colnIndex++;
			}

			if(tableInfo != null) {
				tableInfo.updateColnLongestTexts(mt);
			}

			return colnIndex;
		}

		@Override
		boolean detectTabular(String tableContent, int maxRowCount,	StringBuilder lineBuff, 
				HtmlTableInfo tableInfo, List<MultiColumnTextRow> excludedTextLines) {

			lineBuff.setLength(0);
			calculatedRow = -1;
			calculatedMaxColn = -1;

			int maxColnCount = tableInfo.getColnCount();
			int colnCount;
			int rowIndex = 0;
			int badRowCount = 0;

			final List<MultiColumnTextRow> rowTextLines = tableInfo.getRowList();

			if(maxRowCount <= 3) {
				maxRowCount++;  // Small tables tolerate one more bad row.
			}

			// Example: 5 rows allow 3 bad rows; 3 rows are raised to 4 and allow 2.
			int goodHalfRows = Math.max(1, ((maxRowCount + 1) / 2)); // A value can be a minimum of 1.

			for(rowIndex = 0; rowIndex < rowTextLines.size() && badRowCount <= goodHalfRows; rowIndex++) {
				MultiColumnTextRow mt = rowTextLines.get(rowIndex);
				if(mt == null || !mt.isModified() || isTextRowInList(excludedTextLines, mt)) {
					continue;
				}

				// Rows already split into at least the current column count are skipped.
				colnCount = mt.getMaxColumnCount();
				if(colnCount > 1 && colnCount >= maxColnCount) {
					continue;
				}

				String strLine = mt.getOriginalHtmlStr();
				colnCount = estimateColumnCountMax(strLine);

				if(colnCount <= 1) {
					badRowCount++;
				}

				if(colnCount > maxColnCount) {
					// A dry run without table info confirms the estimate and raises the table
					// maximum without storing anything.
					colnCount = getLineSplitColumnCount(strLine, rowIndex, "$TX$", null, tagEndList);

					if(colnCount <= 1) {
						badRowCount++;
					}

					if(maxColnCount < colnCount) {
						maxColnCount = colnCount;
					}
				}
			}

			if(maxColnCount > 1 && badRowCount <= goodHalfRows) {
				tableInfo.setColumnCount(maxColnCount);

				// Records how many list positions were scanned; the second pass covers the same
				// rows.
				calculatedRow = rowIndex;
				calculatedMaxColn = maxColnCount;

				// The second pass splits each modified row for real, storing its cells and longest
				// texts.
				for(rowIndex = 0; rowIndex < calculatedRow ; rowIndex++) {
					MultiColumnTextRow mt = rowTextLines.get(rowIndex);
					if(mt == null || !mt.isModified() || isTextRowInList(excludedTextLines, mt)) {
						continue;
					}

					final String strLine = mt.getOriginalHtmlStr();
					getLineSplitColumnCount(strLine, mt.rowIndex, REAL_TEXT_FLAG, tableInfo, tagEndList);
				}

				return true;
			}

			return false;
		}
	}


	/**
	 * Uses a separator line made of runs of '-', '_', '*', '$' or '+', each run starting with
	 * three of the same character: each run marks one column and its end offset becomes the column
	 * end. Ends that fall inside text in any row are dropped.
	 */
	static class SymbolAlignedDetector extends TabularDetector {

		static String HYPHEN_SYMBOL = "---";
		static String UNDERSCROLL_SYMBOL = "___";
		static String STAR_SYMBOL = "***";
		static String DOLLAR_SYMBOL = "$$$";
		static String PLUS_SYMBOL = "+++";

		static String[] alignSymbols = {HYPHEN_SYMBOL, UNDERSCROLL_SYMBOL, STAR_SYMBOL, DOLLAR_SYMBOL, PLUS_SYMBOL};
		static String symbolChars = "-_*$+";

		int[] colnEnds = null;

		@Override
		protected void initialize() {
			super.initialize();

			if(colnEnds != null && colnEnds.length > 0) {
				initializeInts(colnEnds, -1);
			}
		}

		/**
		 * A run at the very start of the content is skipped and the search continues after it; the
		 * line holding the run found must contain only symbol characters and whitespace once
		 * markup is stripped.
		 */
		static boolean maybeSymbolAligned(String tableContent, int rowCount) {
			int index = StringUtils.minPosOfSubStrs(tableContent, 0, alignSymbols, true, null);

			if(index == 0) {
				index = StringUtils.minPosOfSubStrs(tableContent, HYPHEN_SYMBOL.length(), alignSymbols, false, null);
			}

			if(index < 0) {
				return false;
			}

			int sepLineStart = StringUtils.indexOfLineStart(tableContent, index, true);
			int k = StringUtils.indexOfLineEnd(tableContent, index, true);

			String symbolLine = tableContent.substring(sepLineStart, k);
			if(symbolLine.isEmpty()) {
				return false;
			}

			symbolLine = StringUtils.getPureTextWithNoHtmlTag3(symbolLine, "", REAL_TEXT_FLAG, -1);

			return StringUtils.hasNothingBut(symbolLine, 0, " \n\r\t" + symbolChars, null);
		}

		/**
		 * Same separator search; when the line qualifies, the pure text of everything above it
		 * becomes the header and ptRet receives the separator line's range. Requires a non-null
		 * headerBuf and returns whether a header was found.
		 */
		static boolean findHeaderRow(String tableContent, StringBuilder headerBuf, Point ptRet) {
			if(headerBuf != null) {
				headerBuf.setLength(0);
			}

			if(ptRet != null) {
				ptRet.x = -1;
				ptRet.y = -1;
			}

			int index = StringUtils.minPosOfSubStrs(tableContent, 0, alignSymbols, true, null);
			if(index == 0) {
				index = StringUtils.minPosOfSubStrs(tableContent, HYPHEN_SYMBOL.length(), alignSymbols, false, null);
			}

			if(index < 0) {
				return false;
			}

			int sepLineStart = StringUtils.indexOfLineStart(tableContent, index, true);

			int sepLneEnd = StringUtils.indexOfLineEnd(tableContent, index, true);

			String symbolLine = tableContent.substring(sepLineStart, sepLneEnd);
			if(symbolLine.isEmpty()) {
				return false;
			}

			symbolLine = StringUtils.getPureTextWithNoHtmlTag3(symbolLine, "", REAL_TEXT_FLAG, -1);

			if(StringUtils.hasNothingBut(symbolLine, 0, " \n\r\t" + symbolChars, null)) {
				if(sepLineStart > 0) {
					String temp = tableContent.substring(0, sepLineStart);

					temp = StringUtils.getPureTextWithNoHtmlTag3(temp, "", REAL_TEXT_FLAG, -1);
					headerBuf.append(temp);
				}

				if(ptRet != null) {
					ptRet.x = sepLineStart;
					ptRet.y = sepLneEnd;
				}
			}

			return (headerBuf.length() > 0);
		}

		/**
		 * Every row is cut at the same ends taken from the separator line, so no per-row reserving
		 * is needed.
		 */
		@Override
		String[] getSplittedColnTexts(MultiColumnTextRow mt, HtmlTableInfo tableInfo, List<MultiColumnTextRow> excludedLines) {
			if(calculatedRow <= 0 || calculatedMaxColn <= 0) {
				return null;
			}

			final String[] temp = getSplittedColnTexts(mt, calculatedRow, calculatedMaxColn, colnEnds, mt.pureText, ptRet, tagEndList);
			tableInfo.updateColnLongestTexts(mt);

			return temp;
		}

		@Override
		boolean detectTabular(String tableContent, int maxRowCount, StringBuilder lineBuff, HtmlTableInfo tableInfo, List<MultiColumnTextRow> excludedTextLines) {
			calculatedMaxColn = -1;
			calculatedRow = -1;

			String symbolLine = "";
			// ptRet.y receives which entry of alignSymbols was found, so its length can be
			// skipped.
			int index = StringUtils.minPosOfSubStrs(tableContent, 0, alignSymbols, false, ptRet);
			if(index < 0) {
				return false;
			}

			int sepLineStart = StringUtils.indexOfLineStart(tableContent, index, true);
			int sepLneEnd = StringUtils.indexOfLineEnd(tableContent, index, true);

			symbolLine = tableContent.substring(sepLineStart, sepLneEnd);
			int colCount = 0;

			// Each run of symbols in the separator line is one column.
			for(index = StringUtils.minPosOfSubStrs(symbolLine, 0, alignSymbols, false, ptRet); index >= 0 && ptRet.y >= 0;
			index = StringUtils.minPosOfSubStrs(symbolLine, index, alignSymbols, false, ptRet)) {
				index += alignSymbols[ptRet.y].length();
				colCount++;

				while(index < symbolLine.length() && symbolChars.indexOf(symbolLine.charAt(index)) >= 0) {
					index++;
				}
			}

			if(colCount <= 1) {
				return false;
			}

			// Two extra slots leave room for the line-length end written after the last run.
			if(colnEnds == null || colnEnds.length < (colCount + 2)) {
				colnEnds = new int[colCount + 2];
				initializeInts(colnEnds, 0);
			}

			int colIndex = 0;
			// Each end is the offset just past its run; for example "----  ------" gives ends 4
			// and 12, followed by 12 again as the line length.
			for(index = StringUtils.minPosOfSubStrs(symbolLine, 0, alignSymbols, false, ptRet); index >= 0 && ptRet.y >= 0 && colIndex < colCount;
			colIndex++, index = StringUtils.minPosOfSubStrs(symbolLine, index, alignSymbols, false, ptRet)) {
				colnEnds[colIndex] = index;
				index += alignSymbols[ptRet.y].length();

				while(index < symbolLine.length() && symbolChars.indexOf(symbolLine.charAt(index)) >= 0) {
					index += 1;
				}
				colnEnds[colIndex] = index;
			}

			colnEnds[colIndex] = symbolLine.length();
			// Whatever the caller left in lineBuff is taken as the header line.
			headerLine = lineBuff.toString();
			char cchBefore, cchAfter;

			final List<MultiColumnTextRow> rowTextLines = tableInfo.getRowList();

			boolean bStopSearch = false;
			String pureText;
			int txtLen, rowIndex = 0;

			// Drop the column ends that cut through text in any row.
			for(index = 0; index < rowTextLines.size() && index < maxRowCount && !bStopSearch; index++) {
				MultiColumnTextRow mt = rowTextLines.get(index);
				if(mt == null || isTextRowInList(excludedTextLines, mt)) {
					continue;
				}

				pureText = mt.getpureText();
				if(!pureText.isEmpty()) {
					txtLen = pureText.length();

					// Only ends after the first are checked. An end survives a row when the
					// character at it is whitespace or both its neighbours are; a row ending
					// exactly there must end in whitespace, and a shorter row drops it.
					for(int col = 1; col < colCount; col++) {
						if(colnEnds[col] >= 0) {
							if(txtLen > colnEnds[col]) {
								if(!Character.isSpaceChar(pureText.charAt(colnEnds[col]))) {
									cchBefore = pureText.charAt(colnEnds[col] - 1);
									cchAfter = ((colnEnds[col] + 1) < pureText.length())? pureText.charAt(colnEnds[col] + 1): '-';

									if(!Character.isSpaceChar(cchBefore) || !Character.isSpaceChar(cchAfter)) {
										colnEnds[col] = -1;
									}
								}
							}else if(txtLen == colnEnds[col]) {
								if(!Character.isSpaceChar(pureText.charAt(txtLen - 1))) {
									colnEnds[col] = -1;
								}
							}else {
								colnEnds[col] = -1;
							}
						}
					}
				}

				rowIndex++;
				// The search stops, and detection fails, once every end after the first has been
				// dropped.
				bStopSearch = allValuesInRange(Arrays.copyOfRange(colnEnds, 1, colCount), colCount - 1, -1, -1);
			}

			if(!bStopSearch) {
				calculatedMaxColn = colCount;
				calculatedRow = rowIndex;
			}

			return (!bStopSearch);
		}

	}

	/**
	 * Returns the index after any closing tags and spaces that follow startIndex, or -1 when
	 * startIndex is out of range; for example " </b> </i>x" from 0 gives the index of 'x'.
	 */
	static int skipToTagEnd(String text, int startIndex) {
		int k;
		char cch1;

		if(startIndex < 0 || startIndex >= text.length()) {
			return -1;
		}

		// Skip over any closing html tags and the spaces between them.
		while(startIndex < text.length()) {
			startIndex = StringUtils.skipSpacesForward(text, startIndex);

			if(startIndex >= text.length()) {
				continue;
			}

			cch1 = text.charAt(startIndex);

			if((startIndex + 1 < text.length()) && cch1 == '<' && text.charAt(startIndex + 1) == '/') {
				startIndex += 2;
				k = text.indexOf('>', startIndex);
				if(k >= 0) {
					startIndex = k;
				}

				if(startIndex < text.length() && text.charAt(startIndex) == '>') {
					startIndex++;
				}
			}else {
				break;
			}
		}

		return startIndex;
	}

	/**
	 * Copies the current line into buff, steps over its line break, then appends any closing tags
	 * that follow so they stay with this line. Returns where the next line's content starts.
	 */
	static int getRealLineEndNoTrim(String oldHMLText, int startIndex, StringBuilder buff) {
		int lineEnd = StringUtils.indexOfLineEnd(oldHMLText, startIndex, true);
		buff.setLength(0);

		if(lineEnd > startIndex) {
			buff.append(oldHMLText, startIndex, lineEnd);
		}

		startIndex = lineEnd; // use startIndex to calculate text position.

		if(startIndex >= 0) {
			startIndex = StringUtils.skipOverLineEnd(oldHMLText, startIndex, true);
		}

		if(startIndex > lineEnd) {
			int len = oldHMLText.substring(lineEnd, startIndex).length();
			lineEnd += len;
		}

		int tagEnd = skipToTagEnd(oldHMLText, startIndex);

		if(tagEnd > startIndex) {
			buff.append(oldHMLText, startIndex, tagEnd);
			startIndex = tagEnd;
		}

		return startIndex;
	}


	static void initializeStrs(final String[] strArray) {
		if(strArray != null && strArray.length > 0) {
			for(int k = 0; k < strArray.length; k++) {
				strArray[k] = "";
			}
		}
	}

	/**
	 * Grows by copying into a new array filled with "", so null and empty cells come out as ""; a
	 * null input gets a fresh array, and an empty or already large enough array is returned
	 * unchanged.
	 */
	static String[] copyAndNewStrs(String[] currentStrs, final int newSize) {
		if(currentStrs != null && currentStrs.length > 0 && currentStrs.length < newSize) {
			String[] tempArray = new String[newSize];

			initializeStrs(tempArray);			

			for(int k = 0; k < currentStrs.length; k++) {
				if(currentStrs[k] != null && !currentStrs[k].isEmpty()) {
					tempArray[k] = currentStrs[k];
				}
			}

			currentStrs = tempArray;
		}else if(currentStrs == null && newSize >= 1) {
			currentStrs = new String[newSize];
			initializeStrs(currentStrs);
		}

		return currentStrs;
	}

	/**
	 * Null, zero-length or all-empty within maxCount counts as empty.
	 */
	static boolean isEmptyArray(final String[] strArray, final int maxCount) {
		if(strArray != null && strArray.length > 0) {
			for(int k = 0; k < strArray.length && k < maxCount; k++) {
				if(strArray[k] != null && !strArray[k].isEmpty()) {
					return false;
				}
			}
		}

		return true;
	}

	static void initializeStrs(final String[] strArray, int startIndex) {

		if(strArray != null && startIndex < strArray.length && strArray.length > 0) {
			for(int k = startIndex; k < strArray.length; k++) {
				strArray[k] = "";
			}
		}
	}

	static void initializeInts(final int[] intArray, final int initVal) {
		if(intArray != null && intArray.length > 0) {
			for(int k = 0; k < intArray.length; k++) {
				intArray[k] = initVal;
			}
		}
	}


	/**
	 * A start index out of range changes nothing.
	 */
	static void initializeInts(final int[] intArray, int startIndex, final int initVal) {
		if(startIndex < 0 || startIndex >= intArray.length) {
			return;
		}

		if(intArray != null && intArray.length > 0) {
			while(startIndex < intArray.length) {
				intArray[startIndex] = initVal;
				startIndex ++;
			}
		}
	}

	/**
	 * Counts entries that are neither null nor empty.
	 */
	static int getRealContentCount(final String[] strArray) {
		int count = 0;

		if(strArray != null && strArray.length > 0) {
			for(int k = 0; k < strArray.length; k++) {
				if(strArray[k] != null && !strArray[k].isEmpty()) {
					count++;
				}
			}
		}

		return count;
	}

	/**
	 * Bounds are inclusive and may be given in either order; for example -1 and -1 test that every
	 * checked entry equals -1.
	 */
	static boolean allValuesInRange(final int[] values, int count, final int val1, final int val2) {
		final int minVal = Math.min(val1, val2);
		final int maxVal = Math.max(val1, val2);
		count = Math.min(values.length, count);

		for(int index = 0; index < count; index++) {
			if(values[index] < minVal || values[index] > maxVal) {
				return false;
			}
		}

		return true;
	}

}
