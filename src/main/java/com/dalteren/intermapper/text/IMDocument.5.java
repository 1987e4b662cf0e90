package com.dalteren.intermapper.text;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.util.StringUtils;
import java.awt.Font;
import java.awt.Point;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.swing.text.DefaultStyledDocument;

/**
 * The static lists and builders are scratch state shared by every call, so calls to
 * fixLeftSideAlignsAll must not overlap.
 */
public final class IMDocument extends DefaultStyledDocument implements BoundPropertyChanges {
	
	private static final String lastUpdate_localized = "\\\\I3G\\" + GUIResources.getText("column", "Last updated");
	private static final String REASON_localized = "\\" + GUIResources.getText("column", "Reason:");
	private static int[] tempRets;
	private static String rightPattens[];
	private static Map<String, Integer> filledWidthsMap;
	private static final List<String> extraColnRows;
	private static String SPECIAL_TABLE;
	private static String SAVED_TABLE_TAG;
	private static final List<String> longestLines;
	private static final StringBuilder tempBuilder;
	private static String sectionIndicators[];

	/**
	 * Keeps lineLines as longest-line candidates ordered by length and returns the last entry's
	 * length. A null list, a null or empty line, or a line already present adds nothing and
	 * returns 0.
	 */
	static int recordLongLine(List<String> lineLines, String line) {
		int longestLen = 0;
		if (lineLines != null && line != null && line.length() > 0 && lineLines.indexOf(line) < 0) {
			if (lineLines.size() == 0) {
				lineLines.add(line);
			} else {
				longestLen = lineLines.get(lineLines.size() - 1).length();
				if (lineLines.size() > 1) {
					// The reference length averages the last two entries, e.g. 80 and 60 give 70
					// and a cutoff of max(16, 17) = 17; shorter lines are dropped.
					longestLen = (longestLen + lineLines.get(lineLines.size() - 2).length()) / 2;
				}				
				int cutOffLen = Math.max(16, longestLen / 4);
				if (line.length() >= longestLen && lineLines.size() > 6) {
// a long line: drop the short lines at the front, then append it
					cutOffLen = Math.max(16, (line.length() + longestLen * 2) / 6);
					while (lineLines.size() >= 6 && lineLines.get(0).length() < cutOffLen) {
						lineLines.remove(0);
					}
					lineLines.add(line);
				} else if (line.length() >= cutOffLen) {
// keep the list sorted by line length
					boolean added = false;
					for (int k = 0; k < lineLines.size() && !added; k++) {
						String localIne = lineLines.get(k);
						if (localIne.length() >= line.length()) {
							lineLines.add(k, line);
							added = true;
						}
					}
					if (!added) {
						lineLines.add(line);
					} 
				}
			}
			longestLen = lineLines.get(lineLines.size() - 1).length();
		}
		return longestLen;
	}
	
	private static int skipTableLines(StringBuilder immlText, int TBStart, List<String> extraLineColnRows, List<String> longLines) {
		int lineEnd = immlText.indexOf("\n", TBStart);
		lineEnd = StringUtils.positiveMin(lineEnd, immlText.length());
		
		int HDr_line_pos = immlText.indexOf("\\#stats_hdr=");
		int Special_line_pos = immlText.indexOf(SPECIAL_TABLE);
		
		int tbEnd = -1;
		
		// indexOf gives -1 for a missing marker, which passes the < lineEnd test; a table is
		// handled only when one marker sits exactly at TBStart.
		if (HDr_line_pos < lineEnd && Special_line_pos < lineEnd && (HDr_line_pos == TBStart || Special_line_pos == TBStart)) {
			// The tag number is the saved table's index in extraLineColnRows, e.g. the third table
			// gets 2.
			String tableTag = SAVED_TABLE_TAG + extraLineColnRows.size() + "]\n";
			if (TBStart == HDr_line_pos) {
				tbEnd = immlText.indexOf("\\#stats_end:", TBStart);
				if (tbEnd >= TBStart) {
					tbEnd +="\\#stats_end:".length();
					String table = tableTag + immlText.substring(TBStart, tbEnd);
					extraLineColnRows.add(table);
					
					// Row text starts after the backslash closing the header value; each row is
					// recorded as "[T]" plus the trimmed row.
					int lastPos = table.indexOf("\\#stats_hdr=") + "\\#stats_hdr=".length();
					lastPos = table.indexOf("\\", lastPos) + 1;	// skip the end
					int k = table.indexOf('\n', lastPos);
					while (k > lastPos) {
						recordLongLine(longLines, "[T]" + table.substring(lastPos, k).trim());
						lastPos = k + 1;
						k = table.indexOf('\n', lastPos);
					}
					if (lastPos > 0 && lastPos < table.length()) {
						recordLongLine(longLines, "[T]" + table.substring(lastPos).trim());
					}
				}
			} else if (TBStart == Special_line_pos) {
				tbEnd = StringUtils.minPosOfSubStrs2(immlText, TBStart, "\n\n", "\\5\\", null);
				if (tbEnd > TBStart) {
					// Back over leading spaces so the indentation moves with the table into the
					// saved text and the tag replaces it.
					int lineStart = TBStart - 1;
					while (lineStart >= 0 && immlText.charAt(lineStart) == ' ') {
						lineStart--;
					}
					lineStart++;
					String tableText = immlText.substring(lineStart, tbEnd);
					extraLineColnRows.add(tableTag + tableText);
					TBStart = lineStart;
				}
			}
			
			// Trailing blank lines are swallowed into the replaced range.
			while (tbEnd >= 0 && tbEnd < immlText.length() && immlText.charAt(tbEnd) == '\n') {
				tbEnd++;
			}
			if (tbEnd > 0) {
				immlText.replace(TBStart, tbEnd, tableTag);
			}
		}
		
		// -1 when no table starts at TBStart or its end marker is missing; otherwise the end
		// offset as measured before the replacement.
		return tbEnd;
	}
	
	private static int fixLeftSideAlignsAll(StringBuilder immlText, Font font, boolean withProbes) {

		int k;
		int maxLineWidth = 0;
		int firstEnd = 0;

		if (immlText.indexOf("\\-\\\\#sttl:") == 0) {
			firstEnd = immlText.indexOf("\n", 0);
		}

		k = firstIndexOfZeroSpace1(immlText, firstEnd);
		if (k < 0) {
			CDebug.info("IMDocument 4", "fixLeftSideAlignsAll() exit 1");
			return maxLineWidth;
		}
		
		if (font == null) {
			font = getCurrentMainFont();
		}
		
		initInts(tempRets, -1);
		extraColnRows.clear();
		longestLines.clear();
		
		// Tables are cut out and replaced by numbered tags before scanning so their rows take no
		// part in column alignment; handleExtraRows puts them back.
		int TBStart0 = StringUtils.minPosOfSubStrs2(immlText, k, "\\#stats_hdr=", SPECIAL_TABLE, null);
		int TBStart = TBStart0;
		while (TBStart > 0) {
			TBStart0 = skipTableLines(immlText, TBStart, extraColnRows, longestLines);
			if (TBStart0 >= 0) {
				TBStart = StringUtils.minPosOfSubStrs2(immlText, TBStart0, "\\#stats_hdr=", SPECIAL_TABLE, null);
			} else {
				TBStart = -1;
			}
		}

		int rowIndex = 0;
		k = scanZeroSlashLine(immlText, k, font, tempRets, extraColnRows, rowIndex, tempBuilder);
		if (k < 0) {
			CDebug.info("IMDocument 5", "fixLeftSideAlignsAll() exit 2");
			return maxLineWidth;
		}

		int cutOff = StringUtils.minPosOfSubStrs2(immlText, k, "\\I3G\\Last updated", lastUpdate_localized, null);
		
		int icomment = CommentStr.indexOfComment(immlText, k, null, null);
		
		cutOff = StringUtils.positiveMin(cutOff, icomment);
		
		if (cutOff < 0) {
			cutOff = StringUtils.minPosOfSubStrs2(immlText, k, "\\Reason:", REASON_localized, null);
			cutOff = StringUtils.positiveMin(cutOff, immlText.length());
		}
		int cutOff_diff = immlText.length() - cutOff;
		
		// find out the left starts and the maximum widths
		
		int ptIndex = 0;
		int maxSpace = 0;
		int minSpacesAfter = -1;
		int longestLineLen = -1;
		int[] scratchInts = getLongInts(immlText, cutOff);
		StringBuilder lineBuilder = grabLocalBuffer();
		int lastIndexZero;
		
		initInts(scratchInts, -1);
		maxLineWidth = 48;		// minimum width
		// Each row takes six ints copied from tempRets[0..5]: left, right, width, spaces after,
		// one more value, and the rightPattens index. tempRets[6] and [7] hold the line's start
		// and end.
		while (k >= 1 && k < cutOff && ptIndex + 6 < scratchInts.length) {
			scratchInts[ptIndex + 0] = tempRets[0];
			scratchInts[ptIndex + 1] = tempRets[1];
			scratchInts[ptIndex + 2] = tempRets[2];
			scratchInts[ptIndex + 3] = tempRets[3];
			scratchInts[ptIndex + 4] = tempRets[4];
			scratchInts[ptIndex + 5] = tempRets[5];
			
			ptIndex += 6;
			
			if (maxSpace < tempRets[2]) {
				maxSpace = tempRets[2];
			}
			
			if (tempRets[3] > 0 && (minSpacesAfter < 0 || minSpacesAfter > tempRets[3])) {
				minSpacesAfter = tempRets[3];
			}
			
			// cutOff_diff is the distance from the cutoff to the text end. Scanning may edit text
			// before the cutoff, so recomputing from the end keeps cutOff on the same marker.
			if (cutOff + cutOff_diff > immlText.length()) {				// the text length has changed
				cutOff = immlText.length() - cutOff_diff;
			}
			
			int nextStart = tempRets[7] + 1;
			
			// longestLineLen starts at -1 and -1 / 4 is 0, so the first non-empty line is always
			// recorded.
			if (nextStart - tempRets[6] > longestLineLen / 4) {			// do not record short lines
				longestLineLen = nextStart - tempRets[6];
				String longestLine = immlText.substring(tempRets[6], nextStart);
				longestLineLen = recordLongLine(longestLines, longestLine);
			}
			
			rowIndex ++;
			// max keeps the scan moving forward.
			k = Math.max(tempRets[0], nextStart);
			if (k < 0 || k >= cutOff) {
				break;
			}
			
			k = scanZeroSlashLine(immlText, k, font, tempRets, extraColnRows, rowIndex, lineBuilder);
			// A negative k with a valid line end means the line is not an aligned row; keep
			// scanning and recording lines until a row is found or the cutoff is reached.
			while (k < 0 && tempRets[7] > 0 && nextStart < cutOff) {
				if (lineBuilder.length() >= longestLineLen / 4) {
					longestLineLen = recordLongLine(longestLines, lineBuilder.toString());
				}
				
				nextStart = tempRets[7] + 1;
				rowIndex ++;
				k = scanZeroSlashLine(immlText, nextStart, font, tempRets, extraColnRows, rowIndex, lineBuilder);
				if (k >= 0 && cutOff + cutOff_diff > immlText.length()) {			// the text length has changed
					cutOff = immlText.length() - cutOff_diff;
				}
			}
		}

		// Alignment needs at least two rows of six ints.
		if (ptIndex > 6) {
			int spaceWidth = getSpaceWidth(font);

			lastIndexZero = ptIndex - 6;
			int localStart = 1 + immlText.lastIndexOf("\n", scratchInts[0]);
			int localEnd = StringUtils.positiveMin(immlText.indexOf("\n", scratchInts[lastIndexZero + 1]), immlText.length());

			if (spaceWidth > 1 && filledWidthsMap == null) {
				filledWidthsMap = new HashMap<String, Integer>();
			}
			if (filledWidthsMap != null) {
				filledWidthsMap.clear();
			}

			tempBuilder.setLength(0);
			if (localEnd < immlText.length()) {
				tempBuilder.append(immlText.substring(localStart, localEnd));
			} else {
				tempBuilder.append(immlText.substring(localStart));
			}

			maxSpace = unifyColnWidths(scratchInts, ptIndex, 2, 6, maxSpace, font);

			// Rows are edited from the last to the first so that length changes in tempBuilder
			// never shift the offsets still needed for earlier rows.
			for (ptIndex = lastIndexZero; ptIndex >= 0; ptIndex -= 6) {
				int left = scratchInts[ptIndex + 0] - localStart;
				int right = scratchInts[ptIndex + 1] - localStart;
				
				int realWidth = scratchInts[ptIndex + 2];
				boolean spanChanged = Math.max(right - left, maxSpace) > realWidth;

				int spacesAfter = scratchInts[ptIndex + 3];
				if (spanChanged || spacesAfter == 0 && minSpacesAfter > 0 || spacesAfter > minSpacesAfter) {
					
					final int rihtIndex = scratchInts[ptIndex + 5];
					String rihtPattern = ":" + rightPattens[rihtIndex];

					String subtext = left < right ? tempBuilder.substring(left, right) : "";
					if (spanChanged) {
						lineBuilder.setLength(0);
						if (!subtext.isEmpty()) {
							lineBuilder.append(StringUtils.trimRight(subtext, " "));
						}
						// An empty label gets padding for minSpacesAfter + 1 spaces; spacesAfter
						// is cleared so the branch below adds the spaces after the pattern.
						int addedWith = left < right ? 0 : (minSpacesAfter + 1) * spaceWidth;
						fillSpaceCount(lineBuilder, font, realWidth, maxSpace + addedWith, filledWidthsMap);
						subtext = lineBuilder.toString();
						
						if (left < right) {
							tempBuilder.replace(left, right, subtext);
						} else {
							tempBuilder.insert(left, subtext);
							spacesAfter = 0;
						}
					}

					if (minSpacesAfter > 0 && spacesAfter > minSpacesAfter) {
						int newRight = left + subtext.length() - 1;
						int sacpeIndex = tempBuilder.indexOf(rihtPattern, newRight);
						// Only a pattern within 8 characters of the label's end counts, so a later
						// match on the line is left alone.
						if (sacpeIndex >= newRight && sacpeIndex < newRight + 8) {
							sacpeIndex += rihtPattern.length();
							tempBuilder.delete(sacpeIndex, sacpeIndex + (spacesAfter - minSpacesAfter));
						}
					} else if (spacesAfter == 0 && minSpacesAfter > 0) {								// make sure they're aligned
						int newRight = left + subtext.length() - 1;
						int sacpeIndex = tempBuilder.indexOf(rihtPattern, newRight);
						if (sacpeIndex >= newRight && sacpeIndex < newRight + 8) {
							sacpeIndex += rihtPattern.length();
							// minSpacesAfter must not exceed the length of this literal.
							tempBuilder.insert(sacpeIndex,
									"                                                                                                            ".substring(0, minSpacesAfter));
						}
					}
				}
			}

			reuseBuffer(lineBuilder);
			
			if (filledWidthsMap != null && filledWidthsMap.size() > 0 && spaceWidth > 1) {
				int maxWidth = 0;
				for (Iterator<Integer> iter = filledWidthsMap.values().iterator(); iter.hasNext();) {
					Integer value = iter.next();
					if (maxWidth < value) {
						maxWidth = value;
					}
				}

				// E.g. spaceWidth 5 gives smallHalf 2; filled widths 40 and 37 differ by 3, so one
				// space goes before the first "key:" of the 37-wide entry.
				int smallHalf = (spaceWidth - 1) / 2;
				for (Iterator<Map.Entry<String, Integer>> iter = filledWidthsMap.entrySet().iterator(); iter.hasNext();) {
					Map.Entry<String, Integer> pair = iter.next();

					if (maxWidth - pair.getValue() > smallHalf) {
						String key = pair.getKey();
						int t = tempBuilder.indexOf(key + ":");
						if (t >= 0) {
							tempBuilder.insert(t, " ");
						}
					}
				}
			}

			checkAckText(tempBuilder, font);
			
			CheckI3GAlignments(tempBuilder, scratchInts, font);
			
			// scratchInts is reused as scratch storage and must hold two ints per long line plus
			// two.
			scratchInts = ensureBufSize(scratchInts, (longestLines.size() + 1) * 2);
			longestLineLen = checkLongAlignedLines(tempBuilder, longestLines, scratchInts, font, longestLineLen);	// scratchInts is used as temporary storage

			// replace the lines from original IMMLText
			immlText.replace(localStart, localEnd, tempBuilder.toString());
			
			// This runs after the block is written back, since the tags it replaces live in
			// immlText.
			if (extraColnRows.size() > 0) {
				handleExtraRows(immlText, extraColnRows, scratchInts, font);
			}
			
			Point ptLongest = grabLocalPoint();
			
			int commentIndex = addSectionSeparators(immlText, longestLineLen, scratchInts, ptLongest);
			
			longestLineLen = Math.max(ptLongest.x, longestLineLen);
			
			reusePoint(ptLongest);
			
			// handle the long "Reason:"
			int backIndex = cutOff_diff + 16;
			// Positions have shifted since the scan, so the search starts 16 characters before the
			// old cutoff, measured from the end.
			if (immlText.length() > backIndex) {
				final int backPosition = immlText.length() - backIndex;
				int reasonIndex = StringUtils.minPosOfSubStrs2(immlText, backPosition, "\\Reason:", REASON_localized, null);	// check two languages
				if (reasonIndex >= 0) {													// a real "Reason:" string found
					int lineStart = 1 + immlText.lastIndexOf("\n", reasonIndex);
					
					int lineEnd = StringUtils.minPosOfSubStrs(immlText, reasonIndex, sectionIndicators, null);
					lineEnd = StringUtils.positiveMin3(lineEnd, commentIndex, immlText.length());
					
					if (lineEnd < immlText.length()) {
						while (lineEnd > reasonIndex && " \r\n".indexOf(immlText.charAt(lineEnd)) >= 0) lineEnd--;		// find out the truely line ending
					}
					if (lineEnd - reasonIndex > longestLineLen) { // make sure it is a long line

						StringBuilder reasonBuffer = grabLocalBuffer(immlText.substring(lineStart, lineEnd));
						if (handleLongReasonStr(reasonBuffer, longestLineLen, scratchInts)) {
							immlText.replace(lineStart, lineEnd, reasonBuffer.toString());
						}
						reuseBuffer(reasonBuffer);
					}
				}
			}
		}
		
		if (longestLines.size() == 0) {
			maxLineWidth = longestLineLen;
		} else {
			final String longLine = longestLines.get(longestLines.size() - 1);
			int localW = getRealCharsWidth(longLine, getCurrentMainFont());
			maxLineWidth = Math.max(localW, maxLineWidth);
		}

		return maxLineWidth;
	}
	
	/**
	 * Fonts match on size and case-insensitive name; style is ignored.
	 */
	private static boolean sameFont(Font font1, Font font2) {
		return font1 == font2 || font1 != null && font2 != null && font1.getSize() == font2.getSize() && font1.getName().equalsIgnoreCase(font2.getName());
	}
	
	/**
	 * Joins line breaks except those after '.' or ':', then wraps lines longer than the limit with
	 * indented continuations. Returns whether the buffer changed; a buffer shorter than
	 * reasonLongLen is left untouched and gives false.
	 */
	private static boolean handleLongReasonStr(StringBuilder reasonBuffer, int reasonLongLen, int[] tempInts) {
		
		if (reasonBuffer != null && reasonBuffer.length() >= reasonLongLen) {
			
			boolean modified = false;

			// Placeholders protect breaks after '.' and ':'; restoring starts at the first such
			// index.
			int dotIndex = reasonBuffer.indexOf(".\n");
			if (dotIndex >= 0) {
				StringUtils.replaceSubStrAll(reasonBuffer, ".\n", "$.$");
			}
			
			int commaIndex = reasonBuffer.indexOf(":\n");
			if (commaIndex >= 0) {
				StringUtils.replaceSubStrAll(reasonBuffer, ":\n", "$:$");
			}

			StringUtils.replaceSubStrAll(reasonBuffer, "\n", " ");						// replace the remaining line breaks by spaces
			
			if (dotIndex >= 0) {
				StringUtils.replaceSubStrAll(reasonBuffer, dotIndex, "$.$", ".\n");
			}
			
			if (commaIndex >= 0) {
				StringUtils.replaceSubStrAll(reasonBuffer, commaIndex, "$:$", ":\n");
			}

			int firstIndex = reasonBuffer.indexOf("\n", 1);
			final String insertSpaces = "\n    ";
			int realLineLen = reasonLongLen;
			Font lableFont = getLabelFont();
			Font mainFont = getCurrentMainFont();
			if (reasonBuffer.length() > reasonLongLen && !sameFont(lableFont, mainFont)) {
				// let's guess what should be the proper length
				final String SampleLine = reasonBuffer.substring(0, reasonLongLen) + insertSpaces;
				float widthF1 = GraphicsUtilities.getTextWidthF(SampleLine, mainFont);
				float widthF2 = GraphicsUtilities.getTextWidthF(SampleLine, lableFont);
				// E.g. reasonLongLen 60, sample 600 px in the main font and 500 px in the label
				// font: 72 - 5 - 1 = 66, never below 60.
				realLineLen = Math.max((int)(reasonLongLen * widthF1 / widthF2) - insertSpaces.length() - 1, reasonLongLen);
			}
			String savedFirstLine = "";
			// A first line within 10% of the limit stays in place and widens the limit; otherwise
			// it is detached and reinserted after wrapping. With no line break firstIndex is -1
			// and nothing is detached.
			if (Math.abs(realLineLen - firstIndex) < realLineLen / 10) {          // the first line is equal-ish to original length
				realLineLen = Math.max(firstIndex, realLineLen);
				firstIndex = -1;
			} else {
				savedFirstLine = reasonBuffer.substring(0, firstIndex + 1);
				reasonBuffer.delete(0, firstIndex + 1);
			}
			
			if (reasonBuffer.length() > realLineLen) {		// need more space
				
				boolean applyToFirst = firstIndex > 0;		// reasonBuffer has removed first line already
				StringBuilder localBuf = grabLocalBuffer(realLineLen + insertSpaces.length());
				Point ptLognest = grabLocalPoint();
				
				if (reasonBuffer.indexOf("\n") > 0) {
					String[] reasonLInes = reasonBuffer.toString().split("\n");
					if (reasonLInes != null && reasonLInes.length > 0 ) {
						Point ptRet = grabLocalPoint();

						String line;
						int pos;
						int len;
						// Each line is found by indexOf, so for duplicate text the first
						// occurrence is replaced.
						for (int k = reasonLInes.length - 1; k >= 0; k--) {
							line = reasonLInes[k].trim();
							if (line.length() > realLineLen) {
								boolean localApplyFirst = applyToFirst & k > 0;
								boolean locallyChanged = false;
								pos = reasonBuffer.indexOf(line);	// assume all returned lines are found in reasonBuffer
								len = line.length();
								localBuf.setLength(0);
								localBuf.append(line);
								if (line.length() > realLineLen) {
									breakIntoShortLines(localBuf, realLineLen, insertSpaces, localApplyFirst, 0, ptLognest);
									locallyChanged = true;
								} else if (applyToFirst) {
									int t = firstRealCharIndex(localBuf, 0, localApplyFirst, ptRet);			// do not insert "\n" in front
									localBuf.insert(t, insertSpaces.substring(1));
									locallyChanged = true;
								}
								if (locallyChanged) {
									reasonBuffer.replace(pos, pos + len, localBuf.toString());
									modified = true;
								}
							}
						}
						
						reusePoint(ptRet);
						
					}
				} else {
					breakIntoShortLines(reasonBuffer, realLineLen, insertSpaces, true, 0, ptLognest);
					modified = true;
				}
				
				if (firstIndex > 0 && !savedFirstLine.isEmpty()) {
					// The detached first line carries the label, so its limit grows by 9 + 5 = 14,
					// e.g. 66 to 80, and it wraps without indentation.
					realLineLen += "Reasons:\\".length() + insertSpaces.length();
					if (savedFirstLine.length() >= realLineLen) {
						localBuf.setLength(0);
						localBuf.append(savedFirstLine);
						breakIntoShortLines(localBuf, realLineLen, "", false, 0, ptLognest);
						reasonBuffer.insert(0, localBuf.toString() );
						modified = true;
					} else {
						reasonBuffer.insert(0, savedFirstLine);
					}
				}
				
				reuseBuffer(localBuf);
				reusePoint(ptLognest);

			}
			return modified;
		} else {
			return false;
		}
	}

	
}
