package com.dalteren.intermapper.text;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.util.StringUtils;
import java.awt.Font;
import java.awt.Point;
import java.util.List;
import java.util.Map;
import javax.swing.text.DefaultStyledDocument;

/*
 * Helpers that scan the document text for column alignment, fill spaces to
 * line up columns, and measure the widths of text rows.
 */
public final class IMDocument extends DefaultStyledDocument implements BoundPropertyChanges {

  private static int [] longIntsArray;
  private static int    MAX_ROWS_FIXING;
  private static int    MAX_ROWS_3OF4;
  private static int    MIN_AVG_LINE_LEN;
  private static List<Point> knownRowInfos;

  private static String []       leftPattens1;
  private static String []       rightPattens1;

  private static String []       leftPattens;
  private static String []       rightPattens;
  private static Point           posPtx;
  private static Point           scanPtx;

  private static String          COMMA_ZERO_SAPCE1;
  private static String          SPACE_ZERO_SAPCE1;

  private static Map<Font, Integer> spaceCharWidthMap;

  private static String          EXTRA_COLN_TAG;

  /**
   * get longInts array.
   * <p>
   * if immlText == null, return longIntsArray, creating it if needed.
   */
  private static int[] getLongInts(StringBuilder immlText, int textLen) {
    if (immlText == null) {
      if (longIntsArray == null) {
        longIntsArray = new int[64];
      }
      return longIntsArray;
    }
    if (textLen <= 0 || textLen > immlText.length()) {
      textLen = immlText.length();
    }

    // Reuse the current array when this text looks no bigger than one already scanned. Because
    // MIN_AVG_LINE_LEN is the smallest average row length seen, estimatedRows errs high.
    if (MIN_AVG_LINE_LEN > 0 && longIntsArray != null) {
      int estimatedRows = textLen / MIN_AVG_LINE_LEN;
      // Limit to MAX_ROWS_3OF4;
      if (estimatedRows <= MAX_ROWS_3OF4) {
        return longIntsArray;
      }
      else if (knownRowInfos.size() > 0 && estimatedRows <= MAX_ROWS_FIXING * 2) {
        // When estimatedRows exceeds MAX_ROWS_FIXING the half difference is negative, so the
        // tolerance is never below 5 rows.
        int halfDiff = Math.max(5, 1 + (MAX_ROWS_FIXING - estimatedRows) / 2);
        int maxLen = 0;
        int maxRows = 0;
        for (int k = 0; k < knownRowInfos.size(); k++) {
          Point ptx = knownRowInfos.get(k);
          if (Math.abs(textLen - ptx.x) < MIN_AVG_LINE_LEN 
              || Math.abs(ptx.y - estimatedRows) <= halfDiff ) {
            // Reuse it.
            return longIntsArray;
          }
          else {
            if (maxLen < ptx.x) {
              maxLen = ptx.x;
            }
            if (maxRows < ptx.y) {
              maxRows = ptx.y;
            }
          }
        }
        // A longer text with more rows has already been scanned, so the array is large enough.
        if (maxLen - textLen >= MIN_AVG_LINE_LEN && maxRows - estimatedRows >= 1) {
          // Reuse it;
          return longIntsArray;
        }
      }
    }

    // Count the rows, and the rows holding a ':' followed by '\0\'.
    int lastIndex = 0;
    int index = immlText.indexOf("\n");
    int qualifiedRows = 1;
    int totalRows = 1;
    while (index >= 0 && index < textLen) {
      int t = immlText.indexOf(":", lastIndex);
      if (t >= 0 && t < index) {
        int j = immlText.indexOf("\\0\\", t);
        if (j >= 0 && j < index) {
          qualifiedRows++;
        }
      }
      // Two newlines in a row count as one row, since the search resumes after the second one.
      if (index + 1 < immlText.length() && immlText.charAt(index + 1) == '\n') {
        // An empty row, skip it.
        index++;
      }
      totalRows++;
      lastIndex = index;
      if (index < textLen) {
        index = immlText.indexOf("\n", index + 1);
      }
    }

    // totalRows starts at 1, so this never divides by zero.
    int averLenPerRow = textLen / totalRows;
    if (averLenPerRow > 0 && (MIN_AVG_LINE_LEN == 0 || MIN_AVG_LINE_LEN > averLenPerRow)) {
      // MIN_AVG_LINE_LEN only moves down from a nonzero value and is never set below 16.
      MIN_AVG_LINE_LEN = Math.max(averLenPerRow, 16);
    }
    if (qualifiedRows > MAX_ROWS_FIXING) {
      int size = Math.max(256, qualifiedRows * 6);
      // Round up to a multiple of 24 so the array holds 6 ints per row. For example, 100 qualified
      // rows give 600, then 26 * 24 = 624 ints, MAX_ROWS_FIXING 104 and MAX_ROWS_3OF4 78.
      size = (1 + size / 24) * 24;
      if (longIntsArray == null || size > longIntsArray.length) {
        longIntsArray = new int[size];
        MAX_ROWS_FIXING = longIntsArray.length / 6;
        MAX_ROWS_3OF4 = 3 * MAX_ROWS_FIXING / 4;
      }
    }
    Point ptx = new Point();
    ptx.x = textLen;
    ptx.y = totalRows;
    // Every full scan adds an entry; later calls compare against all of them.
    knownRowInfos.add(ptx);
    return longIntsArray;
  }

  /**
   * Return the first aligning position in localLine, found after a ':'
   * that is followed by a right pattern or by spaces.
   * <p> Return -1 if no aligning position is found.
   */
  static int getFirstAlignPos(String localLine) {
    if (localLine != null && localLine.length() > 0) {
      int i = localLine.indexOf(':');
      // The ':' can not be at localLine[0].
      if (i > 0) {
        int savedT = StringUtils.minPosOfSubStrs(localLine, 0, leftPattens, null);
        if (savedT > 0) {
          int t = StringUtils.minPosOfSubStrs(localLine, i, rightPattens, posPtx);
          // The right pattern directly follows ':', and only the first four right patterns are
          // accepted this way.
          if (t > 0 && localLine.charAt(t - 1) == ':' 
                && posPtx.y <= 3) {
            return t + rightPattens[posPtx.y].length();
          }
          // At least three characters must follow the ':'.
          while (i > 0 && i + 3 < localLine.length()) {
            char cAfter = localLine.charAt(i + 1);
            if (cAfter == ' ' || cAfter == '\\') {
              int spaceCunt = 0;
              t = i + 1;
              while (t < localLine.length() && localLine.charAt(t) == ' ') {
                spaceCunt++;
                t++;
              }
              if (t + 3 <= localLine.length() && localLine.charAt(t) == '\\') {
                int y = StringUtils.startsWithOneOf(localLine, t, rightPattens, true);
                if (y >= 0) {
                  return t + rightPattens[y].length();
                }
              }
              else if (spaceCunt > 0 && t > savedT) {
                // No patterns but at least one space after ':'.
                return t;
              }
            }
            // Searching from i + 2 skips a ':' directly after the current one.
            i = localLine.indexOf(':', i + 2);
          }
        }
      }
    }
    return -1;
  }

  private static int scanZeroSlashLine(StringBuilder immlText, int kStart,
      Font font, int[] rets, List<String> extraLineColnRows, int rowIndex, StringBuilder lineBuffer) {
    // On the first line lastIndexOf gives -1, so lineStart is 0.
    int lineStart = 1 + immlText.lastIndexOf("\n", kStart);
    int lineEnd = StringUtils.positiveMin(immlText.indexOf("\n", kStart + 1), immlText.length());
    // rets must not be null, because initInts reads its length. Afterwards rets holds: 0 insert
    // index, 1 ':' position, 2 column text width, 3 spaces after the pattern, 4 left index, 5
    // right index, 6 line start, 7 line end, with -1 where unset.
    initInts(rets, -1);
    if (rets != null && rets.length > 7) {
      rets[7] = lineEnd;
    }
    if (rets != null && rets.length > 6) {
      rets[6] = lineStart;
    }
    String localLine = immlText.substring(lineStart,  lineEnd);
    if (lineBuffer != null) {
      lineBuffer.setLength(0);
      lineBuffer.append(localLine);
    }
    int tbStart = immlText.indexOf("[$TABLE$", kStart);
    if (tbStart >= 0 && tbStart < lineEnd) {
      // Table rows are not aligned here.
      return -1;
    }

    if (getFirstAlignPos(localLine) < 0) {
      return -1;
    }

    int k = StringUtils.minPosOfSubStrs(immlText, lineStart, leftPattens1, scanPtx);
    String frontPattern = "";
    String rightPattern = "";
    if (k < 0 || k >= lineEnd) {
      // Fall back to a "\1\" followed by ": " before a "\0\".
      int t = localLine.indexOf("\\1\\");
      if (t >= 0) {
        int j = localLine.indexOf(":\\0\\", t + 1);
        int s = 0;
        // Without ":\0\", accept a "\0\" that has ": " between it and the "\1\". When ":\0\" is
        // found, s stays 0 and the check passes.
        if (j < 0) {
          j = localLine.indexOf("\\0\\", t + 1);
          if (j >= 0) {
            s = localLine.indexOf(": ", t + 1);
          }
        }
        if (s >= 0 && s < j) {
          frontPattern = "\\1\\";
          rightPattern = ": ";
          scanPtx.y = 2;
        }
      }
      
      if (frontPattern.isEmpty()) {
        return -1;
      }
    }

    if (frontPattern.isEmpty()) {
      frontPattern = leftPattens1[scanPtx.y];
    }
    if (rets != null && rets.length > 4) {
      rets[4] = scanPtx.y;
    }
    if (rightPattern.isEmpty()) {
      k = StringUtils.minPosOfSubStrs(immlText, k + frontPattern.length(), rightPattens1, scanPtx);
      if (k < 0 || k >= lineEnd) {
        return -1;
      }
      // The index found in rightPattens1 selects the entry of rightPattens, so both arrays must
      // stay in the same order.
      rightPattern = rightPattens[scanPtx.y];
    }
    else {
      // In the fallback, rets[5] is the index of ": " in rightPattens.
      scanPtx.y = StringUtils.findStringInArray(rightPattens, rightPattern, true);
    }
    if (rets != null && rets.length > 5) {
      rets[5] = scanPtx.y;
    }

    return scanLineForPattenPair(immlText, lineStart, lineEnd, frontPattern,
        rightPattern, font, rets, extraLineColnRows, rowIndex);
  }

  /**
   * Finds the pattern pair in the line, normalizes the ':' before the right
   * pattern, and records the column position in rets.
   */
  private static int scanLineForPattenPair(StringBuilder immlText, int lineStart, int lineEnd, String fronPattern, 
      String ritePattern, Font font, int[] rets, List<String> extraLineColnRows, int rowIndex) {
    
    int ptIndex = immlText.indexOf(fronPattern, lineStart);
    if (ptIndex < 0 || ptIndex >= lineEnd) {
      return -1;
    }
    String COMMA_RITEPATTERN = !ritePattern.startsWith(":") ? ":" + ritePattern : ritePattern;
    String RITEPATTERN_COMMA = ritePattern + ":";
    
    // Step back over the spaces before the front pattern; the line used from here on starts at
    // those spaces.
    int ptStart = ptIndex - 1;
    while (ptStart >= lineStart && immlText.charAt(ptStart) == ' ') {
      ptStart--;
    }
    lineStart = ptStart + 1;
    int insertIndex = lineStart;
    String line = lineStart <= 0 && lineEnd >= immlText.length() 
        ? immlText.toString() : immlText.substring(lineStart, lineEnd);
    // Always 0, because insertIndex equals the new lineStart.
    int ptEnd = insertIndex -lineStart;
    int index1 = line.indexOf(COMMA_RITEPATTERN, ptEnd);
    int index2 = line.indexOf(RITEPATTERN_COMMA, ptEnd);
    // Only "pattern:" is present, so it is rewritten as ":pattern". Both strings have the same
    // length, so lineEnd stays valid after the replace.
    if (index2 >= 0 && index1 < 0) {
      // Move the ':' that follows the right pattern in front of it.
      immlText.replace(lineStart + index2, lineStart + index2 + RITEPATTERN_COMMA.length(), 
          COMMA_RITEPATTERN);
      line = immlText.substring(lineStart, lineEnd);
      index1 = index2;
    }
    int retIndex = StringUtils.positiveMin(index1, index2);
    if (retIndex < 0) {
      retIndex = line.indexOf(ritePattern, ptEnd);
      if (retIndex < 0) {
        return -1;
      }
      
      boolean textChanged = false;
      int t = retIndex - 1; 
      while (t >= ptEnd && line.charAt(t) == ' ') {
        t--;
      }
      if (line.charAt(t) != ':') {
        // Use a ':' found after the right pattern, or insert one before it.
        int j = retIndex + ritePattern.length();
        while (j < line.length() && line.charAt(j) == ' ') {
          j++;
        }
        if (j < line.length() && line.charAt(j) == ':') {
          // Replace the pattern, the spaces and the ':' after it with ":pattern".
          immlText.replace(lineStart + retIndex, lineStart + j + 1, COMMA_RITEPATTERN);
          textChanged = true;
        }
        else {
          t++;
          // Remove the spaces between the text and the pattern. A ':' is inserted only when text
          // precedes the pattern.
          immlText.delete(lineStart + t, lineStart + retIndex);
          if (t > ptEnd) {
            immlText.insert(lineStart + t, ":");
          }
          textChanged = true;
        }
      }
      else if (line.charAt(t) == ':' && retIndex > t + 1) {
        t++;
        immlText.delete(lineStart + t, lineStart + retIndex);
        textChanged = true;
      }
      if (textChanged && t >= 0) {
        // The line length changed, so lineEnd is looked up again from inside the line.
        lineEnd = StringUtils.positiveMin(immlText.indexOf("\n", lineStart + t), immlText.length());
        line = immlText.substring(lineStart, lineEnd);
      }
    }
    retIndex = line.indexOf(ritePattern, ptEnd);
    if (retIndex >= 0 && rets != null && rets.length > 7) {
      // A pattern without ':' has its ':' just before it.
      int firstIndex = ritePattern.indexOf(':') < 0 ? retIndex - 1 : retIndex;
      int commaIndex = StringUtils.positiveMin(firstIndex, line.lastIndexOf(':', retIndex + 1));
      int spaceStart = retIndex + ritePattern.length(); 
      String colnText = StringUtils.trimRight(line.substring(0, commaIndex), " ");
      rets[0] = insertIndex;
      rets[1] = lineStart + commaIndex;
      rets[2] = getRealCharsWidth(colnText, font);
      rets[3] = spacesAfter(line, spaceStart, line.length());
      rets[7] = lineEnd;

      if (extraLineColnRows != null) {
        int k = line.indexOf(fronPattern, spaceStart);
        if (k >= 0 && line.indexOf(ritePattern, k) > k) {
          // Create an extra row for the additional col.
          String savedLine = colnText + EXTRA_COLN_TAG + rowIndex + "]" + line.substring(k);
          extraLineColnRows.add(savedLine);
        }
      }
    }
    return retIndex;
  }

  private static void initInts(int [] scratchInts, int val) {
    for (int k = 0; k < scratchInts.length; k++) {
      scratchInts[k] = val;
    }
  }

  /**
   * Get the smallest non-negative value of indexOf(sub1, offset), indexOf(sub2, offset), and
   * indexOf(sub3, offset) if sub3 != null
   */
  private static int minIndexOf3(StringBuilder immlText, int offset, String sub1, String sub2, String sub3) {
    int index1 = immlText.indexOf(sub1, offset);
    // Equal substrings are searched only once.
    int index2 = sub2.equals(sub1) ? index1 : immlText.indexOf(sub2, offset);
    int index = StringUtils.positiveMin(index1, index2);
    if (sub3 != null && !sub3.equals(sub1) && !sub3.equals(sub2)) {
      int index3 = immlText.indexOf(sub3, offset);
      index = StringUtils.positiveMin(index, index3);
    }
    return index;
  }

  /**
   * Return the position just after the last sub (or else the later of alter1 and alter2)
   * found between lineStart and offset, or -1 if none is found.
   */
  private static int maxBackIndexOf(StringBuilder immlText, int lineStart, int offset, String sub, String alter1, String alter2) {
    int index = immlText.lastIndexOf(sub, offset);
    // Return the position just after the match. The alternatives are tried only when sub is not on
    // this line.
    if (index >= 0 && index >= lineStart) {
      index += sub.length();
    }
    else {
      int index2 = immlText.lastIndexOf(alter1, offset);
      int index3 = immlText.lastIndexOf(alter2, offset);
      if (index2 >= 0 && index2 < lineStart) {
        index2 = -1;
      }
      if (index3  >= 0 && index3 < lineStart) {
        index3 = -1;
      }
      index = Math.max(index2, index3);
      if (index < lineStart) {
        index = -1;
      }
      else {
        index += index == index2 ? alter1.length() : alter2.length();
      }
    }
    return index;
  }

  /**
   * Return the index of the first COMMA_ZERO_SAPCE1, or of a SPACE_ZERO_SAPCE1
   * preceded by ':' (ignoring spaces), after offset.<br>
   * Return the index of the first '\0\' if neither is found on its line,<br>
   * -1 otherwise.
   */
  private static int firstIndexOfZeroSpace1(StringBuilder immlText, int offset) {
    int sublen = "\\0\\ ".length();
    int k = immlText.indexOf("\\0\\", offset);
    // A "\0\" at position 0 is not accepted.
    if (k > 0) {
      int lineEnd = immlText.indexOf("\n", k);

      int index1 = immlText.indexOf(COMMA_ZERO_SAPCE1, offset);
      int index2 = immlText.indexOf(SPACE_ZERO_SAPCE1, offset);
      int index = StringUtils.positiveMin(index1, index2);
      if (index < 0 || index > lineEnd) {
        return k;
      }
      // A SPACE_ZERO_SAPCE1 without a ':' before it is skipped, and the search resumes 4
      // characters later.
      while (index > 0) {
        if (index == index1) {
          return index1;
        }
        else if (index == index2) {
          int j = index2 - 1;
          while (j >= offset && immlText.charAt(j) == ' ') {
            j--;
          }
          if (j >= offset && immlText.charAt(j) == ':') {
            return index2;
          }
        }
        index1 = immlText.indexOf(COMMA_ZERO_SAPCE1, index + sublen);
        index2 = immlText.indexOf(SPACE_ZERO_SAPCE1, index + sublen);
        index = StringUtils.positiveMin(index1, index2);
     }
    }
    return -1;
  }

  private static void recordI3GPosition(StringBuilder builder, int lineStart,
      int spaceStart, int kI3P, int lineEnd, int[] rets, int pIndex, Font font) {
    String line = builder.substring(lineStart, kI3P);
    rets[pIndex + 0] = getRealCharsWidth(line, font);
    rets[pIndex + 1] = spaceStart;
    rets[pIndex + 2] = kI3P;
  }

  private static int maxValueOf(int[] scratchInts, int count, int index0, int step, int[] rets) {
    int minV = -1;
    int maxV = -1;
    step = Math.max(1, step);
    // Stops at the first negative entry, which is the -1 filler left by initInts.
    for (int k = index0; k < scratchInts.length && k < count && scratchInts[k] >= 0; k += step) {
      if (minV < 0 || minV > scratchInts[k]) {
        minV = scratchInts[k];
      }
      if (maxV < scratchInts[k]) {
        maxV = scratchInts[k];
      }
    }
    if (rets != null && rets.length >= 1) {
      rets[0] = minV;          // The min value. 
    }
    return maxV;
  }

  private static int getSpaceWidth(Font font) {
    // A null font counts as a space width of 1.
    int spaceWidth = 1;
    if (font != null) {
      if (spaceCharWidthMap.containsKey(font)) {
        spaceWidth = spaceCharWidthMap.get(font);
      }
      else {
        // Average width of ten spaces, rounded.
        float fv = GraphicsUtilities.getTextWidthF("                                                                                                            ".substring(0, 10), 
            font) / 10f;
        // Average over ten spaces, then round. For example, 33 px / 10 = 3.3 gives 3. The result
        // is cached per font.
        spaceWidth = (int)(fv + 0.5f);
        spaceCharWidthMap.put(font, spaceWidth);
      }
    }
    return spaceWidth;
  }

  /**
   * Return the count of spaces to fill (may be negative when the space width is 1);
   * positive counts are inserted into str.
   */
  private static int fillSpaceCount(StringBuilder str, Font font, int currentLen, 
      int requiredMaxLen, Map<String, Integer> widthsMap) {
    int spaceWidth = getSpaceWidth(font); 
    int added = 0;
    if (spaceWidth <= 1) {
      // With a width of 1, counts are in characters, not pixels. A negative result inserts
      // nothing.
      added = requiredMaxLen - getRealCharsCount(str, 0);
    }
    else if (requiredMaxLen > currentLen) {
      // Round the missing width to whole spaces.
      int smallHalf = (spaceWidth - 1) / 2;
      // Round to the nearest whole space. With width 6, smallHalf is 2: a gap of 10 gives 2 spaces
      // and a gap of 9 gives 1.
      added = (requiredMaxLen - currentLen + smallHalf) / spaceWidth;
    }
    if (added > 0) {
      int k = str.indexOf("\\4\\");
      // Spaces go after a "\4\" marker when there is one, otherwise at the start.
      int i = k >= 0 ? k + "\\4\\".length() : 0;
      // added must not exceed the length of the space literal, or substring throws.
      str.insert(i, "                                                                                                            ".substring(0, added));
      if (widthsMap != null && spaceWidth > 1) {
        String text = str.toString();
        int width = getRealCharsWidth(text, font);
        widthsMap.put(text, width);
      }
    }
    return added;
  }

  /**
   * Insert spaces at scratchInts[t + 2] so that the width recorded at scratchInts[t]
   * reaches maxPostion.
   */
  private static void fillSpacesInI3GRow(StringBuilder immlText, Font font,
      int maxPostion, int[] scratchInts, int t
      ) {
    if (scratchInts[t + 0] < maxPostion) {
      int added = (maxPostion - scratchInts[t + 0]);
      int spaceWidth = getSpaceWidth(font);
      if (spaceWidth > 1) {
        // With width 6, smallHalf is 2, so a gap of 10 gives 2 spaces. With width 2, smallHalf is
        // 0 and the gap is truncated.
        int smallHalf = spaceWidth / 2 - 1;
        added = (added + smallHalf) / spaceWidth;
      }
      String spaces = "                                                                                                            ".substring(0, added);
      immlText.insert(scratchInts[t + 2], spaces);
    }
  }

  /**
   * Align the "\I3G\(" markers of consecutive lines by inserting spaces before them.
   */
  private static void CheckI3GAlignments(StringBuilder immlText, int[] scratchInts, final Font font) {
    // scratchInts[] holds a record per row:
    // 1. the width of the text before "\I3G\(",
    // 2. the column start,
    // 3. the position of "\I3G\(".
    int kStart = immlText.indexOf("\\I3G\\(");
    if (kStart >= 0) {
      final int VALS_PER_ROW = 3; // The record size.
      int ptIndex = 0;
      int lineEnd = 0;

      initInts(scratchInts, -1);
      // Keep room for one more 3-int record.
      while (kStart >= 0 && lineEnd < immlText.length() && ptIndex + VALS_PER_ROW < scratchInts.length) {
        lineEnd = StringUtils
            .positiveMin(immlText.indexOf("\n", kStart), immlText.length());
        int lineStart = 1 + immlText.lastIndexOf("\n", kStart);
        int colStart = maxBackIndexOf(immlText, lineStart, kStart, ":\\0\\", "\\P0\\", "\\0P\\");
        // The column start must lie inside this line.
        if (colStart > lineStart && colStart < lineEnd) {
          recordI3GPosition(immlText, lineStart, colStart, kStart, lineEnd,
              scratchInts, ptIndex, font);
          ptIndex += VALS_PER_ROW;

          // Collect the following lines that also hold "\I3G\(".
          boolean stopSearch = false;
          while (lineEnd > 0 && !stopSearch) {
            stopSearch = true;
            lineStart = lineEnd + 1;
            lineEnd = StringUtils.positiveMin(immlText.indexOf("\n", lineStart),
                immlText.length());
            int j = immlText.indexOf("\\I3G\\(", lineStart);
            if (j >= 0 && j < lineEnd) {
              colStart = maxBackIndexOf(immlText, lineStart, j, ":\\0\\", "\\P0\\", "\\0P\\");
              if (colStart > lineStart && colStart < lineEnd) {
                recordI3GPosition(immlText, lineStart, colStart, j, lineEnd,
                    scratchInts, ptIndex, font);
                ptIndex += VALS_PER_ROW;
                stopSearch = false;
              }
            }
          }
        }

        // Aligning needs at least two rows.
        if (ptIndex > VALS_PER_ROW) {
          int maxPostion = maxValueOf(scratchInts, ptIndex, 0, 3, null);
          int rows = ptIndex / 3;
          // fill spaces in each row from bottom to top.
          for (int i = rows - 1; i >= 0; i--) {
            int t = i * 3;
            fillSpacesInI3GRow(immlText, font, maxPostion, scratchInts, t);
          }
        }
        ptIndex = 0;
        initInts(scratchInts, -1);
        kStart = immlText.indexOf("\\I3G\\(", lineEnd);
      }
    }
  }
                                                                                                       
  /**
   * Return currentMax raised by the offset (up to tryCount) that leaves the fewest
   * values whose difference to it is not close to a multiple of the space width.
   */
  private static int unifyColnWidths(int[] valuesArray, int count, int start0, int step, int currentMax, Font font) {

    int intSpaceW = getSpaceWidth(font);
    if (intSpaceW <= 1) { 
      return currentMax;
    }
    // font is not null here, because a null font gives a space width of 1.
    int tryCount = Math.min(2 * intSpaceW, font.getSize());
    int intSpaceW_1 = intSpaceW - 1;
    int GOAPWordsCount = count / step;
    int sAtMin = 0;
    for (int s = 0; s <= tryCount && GOAPWordsCount != 0; s++) {
      int tryMax = currentMax + s;
      int stopCount = GOAPWordsCount + 2;
      int notDivided = 0;
      for (int k = start0; k < count; k += step) {
        if (notDivided >= stopCount) {
          break;
        }
        int diff = tryMax - valuesArray[k];
        int remain = diff % intSpaceW;
        // A remainder within 1 of 0 or of the space width counts as fitting. With width 5,
        // remainders 0, 1 and 4 fit, while 2 and 3 do not.
        if (remain > 1 && remain < intSpaceW_1) {
          notDivided++;
        }
      }
      if (notDivided == 0) {
        GOAPWordsCount = 0;
        sAtMin = s;
      }
      else if (GOAPWordsCount > notDivided) {
        GOAPWordsCount = notDivided;
        sAtMin = s;
      }
    }
    currentMax += sAtMin;
    return currentMax;
  }
}
