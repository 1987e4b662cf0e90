package com.dalteren.intermapper.text;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.util.StringUtils;
import java.awt.Font;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import javax.swing.text.DefaultStyledDocument;

public final class IMDocument extends DefaultStyledDocument implements BoundPropertyChanges {

  private static final List<String> monospacedFontNames = new ArrayList<>();
  private static final List<Font> monospacedFonts = new ArrayList<>();
  private static final String lastUpdate_localized = "\\\\I3G\\" + GUIResources.getText("column", "Last updated");
  private static final String ACK_localized = GUIResources.getText("column", "Ack") + ":";
  private static int[] shortLinesInts;
  private static String[] sectionIndicators;
  private static String[] knownTagsRemoved;
  private static final String[] IMML_END_TAGS;
  private static List<String> probeHeadLines;
  private static String[] noneStatusIMMLs;
  private static final String[] codedIMMLPaneColors;
  private static String[] preferred_fonts;
  private static String userSet_BACKGROUND_DEFAULT;
  private static String userSet_FONT_NAME_DEFAULT;
  private static String userSet_FONT_NAME;
  private static int userSet_FONT_SIZE;
  private static String userSet_BACKGROUND;
  private static final String[] replacedTags;
  private static final String[] greenTextTags;
  private static Font currMainFont;

  /**
   * Splits buffer into rows of nearly equal length instead of filling each row to lineLen, so no
   * row is left with only a few characters. For example, with 102 characters and lineLen 50, the
   * remainder of 2 is under max(5, 50/10), so rows are sized at 46. That leaves 10 over, which
   * becomes a third row, so two breaks are made. Returns the first break position, or -1 when
   * nothing was broken.
   */
  private static int breakIntoShortLinesSimple(final StringBuilder buffer, final int lineLen, final String insertSpaces, final boolean apply1stLine,
                                               final int frontSpaces, final Point ptx) {

    Point ptRet;
    int averageLen;
    int k;
    int spIndex;
    // shortLinesInts must already exist with at least one slot, because index 0 is written before
    // any resize.
    IMDocument.shortLinesInts[0] = -1;
    if (ptx != null) {
      ptx.y = (ptx.x = -1);
    }
    int longestLen = -1;
    if (insertSpaces != null && insertSpaces.length() > 0 && buffer.length() > lineLen) {
      final int totalLen = buffer.length();
      int rows = totalLen / lineLen;
      averageLen = lineLen;
      int remain = totalLen % lineLen;
      if (remain > 0 && remain < Math.max(5, lineLen / 10)) {
        final int shorterLen = lineLen - (Math.max(5, lineLen / 10) - remain) - 1;
        rows = totalLen / shorterLen;
        remain = totalLen % shorterLen;
        averageLen = shorterLen;
      }
      if (remain >= Math.max(5, averageLen / 10)) {
        ++rows;
        remain = 0;
      }
      // A remainder too small for its own row is spread out. Each row gains remain/rows
      // characters, and the first remain%rows rows take one more.
      if (remain > 0) {
        averageLen += remain / rows;
        remain %= rows;
      }
      --rows;
      if (IMDocument.shortLinesInts.length < rows) {
        // Grows the array in steps of 4, so 5 rows allocate 8 slots.
        IMDocument.shortLinesInts = new int[(rows / 4 + 1) * 4];
      }
      initInts(IMDocument.shortLinesInts, -1);
      int r = 0;
      int breakPos = 0;
      while (r < rows && breakPos >= 0) {
        final int extra = (remain > 0) ? 1 : 0;
        breakPos = findBreakPosition(buffer, breakPos, averageLen + extra);
        IMDocument.shortLinesInts[r] = breakPos;
        --remain;
        ++r;
      }
      int lastIndex = buffer.length();
      // Inserts from the last break backwards so that the earlier break positions stay valid while
      // text is added. ptx.x gets the longest stretch measured from a break to the next one or to
      // the end.
      for (int m = r - 1; m >= 0; --m) {
        if (IMDocument.shortLinesInts[m] >= 0) {
          buffer.insert(IMDocument.shortLinesInts[m], insertSpaces);
          longestLen = Math.max(longestLen, lastIndex - IMDocument.shortLinesInts[m]);
          lastIndex = IMDocument.shortLinesInts[m];
        }
      }
      // Pads the first line from the same indent string. The leading newline and the spaces
      // already in front are skipped, so that row lines up with the wrapped rows.
      if (apply1stLine && insertSpaces.length() > 1) {
        ptRet = grabLocalPoint();
        k = firstRealCharIndex(buffer, 0, true, ptRet);
        spIndex = 1 + ptRet.x + frontSpaces;
        if (spIndex < insertSpaces.length()) {
          buffer.insert(k, insertSpaces.substring(spIndex));
        }
        reusePoint(ptRet);
      }
    }
    if (ptx != null) {
      ptx.x = longestLen;
      ptx.y = -1;
    }
    return IMDocument.shortLinesInts[0];
  }

  private static void reformatLongComment(final StringBuilder comment, final int logestLineLen, final Point ptLongest) {
    int spaceCount;
    for (spaceCount = 0; spaceCount < comment.length() && comment.charAt(spaceCount) == ' ';
         ++spaceCount) {
    }
    // Continuation lines repeat the comment's leading indent, so the usable width shrinks by that
    // indent.
    String insertSpaces = "\n";
    if (spaceCount > 0) {
      insertSpaces = insertSpaces + "                                                                                                            ".substring(0, spaceCount);
    }
    breakIntoShortLines(comment, logestLineLen - spaceCount, insertSpaces, true, 0, ptLongest);
  }

  private static int addSectionSeparators(final StringBuilder immlText, final int logestLineLen, final int[] scratchInts, final Point ptLongest) {
    Point ptRet;
    int icomment = -1;
    int k = immlText.indexOf("\n", 0);
    if (k > 0) {
      ptRet = grabLocalPoint();
      final StringBuilder comment = grabLocalBuffer();
      icomment = CommentStr.indexOfComment(immlText, k, comment, ptRet);
      if (icomment > 0 && comment.length() > logestLineLen) {
        final String oldComent = comment.toString();
        reformatLongComment(comment, logestLineLen, ptLongest);
        if (oldComent.length() != comment.length()) {
          final int t = immlText.indexOf(oldComent);
          // The old comment is found by text, so its first occurrence is the one replaced.
          immlText.replace(t, t + oldComent.length(), comment.toString());
        }
      }
      reuseBuffer(comment);
      // Section breaks are only inserted up to the "Last updated" marker, either spelling, or up
      // to the comment, whichever comes first.
      int cutOff = StringUtils.minPosOfSubStrs2(immlText, k, "\\I3G\\Last updated", IMDocument.lastUpdate_localized, null);
      cutOff = StringUtils.positiveMin(cutOff, icomment);
      if (cutOff < 0) {
        cutOff = immlText.length();
      }
      k = StringUtils.minPosOfSubStrs(immlText, k, IMDocument.sectionIndicators, ptRet);
      while (k > 0) {
        final int keyLen = IMDocument.sectionIndicators[ptRet.y].length();
        int breakCount = spacesBefore(immlText, k - 1, 0);
        breakCount += spacesAfter(immlText, k + keyLen, cutOff);
        // A newline goes before a section indicator only when neither side already has whitespace.
        // k moves past the inserted newline so it still points at the indicator.
        if (breakCount == 0) {
          immlText.insert(k, "\n");
          ++k;
        }
        k = StringUtils.minPosOfSubStrs(immlText, k + keyLen, IMDocument.sectionIndicators, ptRet);
      }
      reusePoint(ptRet);
    }
    // collapse runs of three or more line breaks
    for (k = immlText.indexOf("\n\n\n"); k >= 0; k = immlText.indexOf("\n\n\n", k + 1)) {
      // Keeps two line breaks and deletes the third, together with the spaces counted after it.
      final int c = spacesAfter(immlText, k + 3, immlText.length());
      immlText.delete(k + 2, k + 3 + c);
    }
    return icomment;
  }

  /**
   * Converts a pixel width into a count of spaces, rounded to the nearest space. With a space 7
   * pixels wide, 37 pixels gives 5 and 39 gives 6. Every line after a newline is indented by that
   * count, so continuation lines sit under the text after "Ack:".
   */
  private static void fillAckText(final StringBuilder ackTextBuf, final int filledWidth, final Font font) {
    int t;
    final int spaceWidth = getSpaceWidth(font);
    int spacesCount = filledWidth;
    // With a space width of 0 or 1, the pixel width is used directly as the count.
    if (spaceWidth > 1) {
      spacesCount = filledWidth / spaceWidth;
      final int r = filledWidth % spaceWidth;
      if (r >= spaceWidth / 2) {
        ++spacesCount;
      }
    }
    final String speaces =
        "                                                                                                            ".substring(0, spacesCount);
    for (t = ackTextBuf.indexOf("\n"); t >= 0; t = ackTextBuf.indexOf("\n", t + 1)) {
      ackTextBuf.insert(t + 1, speaces);
    }
  }

  private static void checkAckText(final StringBuilder tempText, final Font font) {
    final StringBuilder lineBuilder = grabLocalBuffer();
    int ackFixIndex = StringUtils.minPosOfSubStrs2(tempText, 0, "Ack:", IMDocument.ACK_localized, null);
    if (ackFixIndex >= 0) {
      ackFixIndex = StringUtils.minPosOfSubStrs2(tempText, ackFixIndex, " ", "\n", null);
      if (ackFixIndex >= 0 && tempText.charAt(ackFixIndex) == ' ') {
        ++ackFixIndex;
        while (ackFixIndex < tempText.length() && tempText.charAt(ackFixIndex) == ' ') {
          ++ackFixIndex;
        }
      }
      final int ackLineStart = tempText.lastIndexOf("\n", ackFixIndex);
      final String ackLineText = tempText.substring(ackLineStart + 1, ackFixIndex);
      final int filledWidth = getRealCharsWidth(ackLineText, font);
      // The acknowledgement text ends at the last newline before the next "\4\" or "\0\" tag.
      // Without such a tag, nothing is reindented.
      int ackTextEnd = StringUtils.minPosOfSubStrs2(tempText, ackFixIndex, "\\4\\", "\\0\\", null);
      if (ackTextEnd >= 0) {
        ackTextEnd = tempText.lastIndexOf("\n", ackTextEnd);
        final String ackText = tempText.substring(ackFixIndex, ackTextEnd);
        lineBuilder.setLength(0);
        lineBuilder.append(ackText);
        fillAckText(lineBuilder, filledWidth, font);
        tempText.replace(ackFixIndex, ackTextEnd, lineBuilder.toString());
      }
    }
    reuseBuffer(lineBuilder);
  }

  static void removeUnwantedTags(final StringBuilder immlText) {
    int k = immlText.indexOf("\\#");
    final Point ptRet = grabLocalPoint();
    int minIndex = 0;
    // Each pass deletes the first known tag found from the latest "\#", until none is left.
    while (k >= 0 && minIndex >= 0) {
      minIndex = StringUtils.minPosOfSubStrs(immlText, k, IMDocument.knownTagsRemoved, ptRet);
      if (minIndex >= 0 && ptRet.x >= 0) {
        final int t = minIndex + IMDocument.knownTagsRemoved[ptRet.y].length();
        immlText.delete(minIndex, t);
        k = immlText.indexOf("\\#", minIndex);
      } else {
        minIndex = -1;
      }
    }
    reusePoint(ptRet);
    for (k = immlText.indexOf("\\#stats_col="); k >= 0; k = immlText.indexOf("\\#stats_col=", k + 1)) {
      int end = k + "\\#stats_col=".length();
      end = immlText.indexOf("\\", end);
      // A "\#stats_col=" tag with no closing backslash is left in place.
      if (end >= 0) {
        immlText.delete(k, end + 1);
      }
    }
  }

  private static void fixIMMLText(final StringBuilder immlText, final String tempFontInfo, final Font font) {
    int probeGroupIndex = immlText.indexOf("\\#mbpb_start:\\");
    if (probeGroupIndex < 0) {
      removeUnwantedTags(immlText);
      fixLeftSideAlignsAll(immlText, font, false);
      return;
    }
    if (IMDocument.probeHeadLines == null) {
      IMDocument.probeHeadLines = new ArrayList<>();
    }
    IMDocument.probeHeadLines.clear();
    int maxLineWidth = 0;
    final StringBuilder probeBuilder = grabLocalBuffer(immlText.substring(0, probeGroupIndex));
    removeUnwantedTags(probeBuilder);
    maxLineWidth = fixLeftSideAlignsAll(probeBuilder, font, true);
    if (maxLineWidth > 0) {
      immlText.replace(0, probeGroupIndex, probeBuilder.toString());
      // The marker is searched for again because the prefix replacement may have changed the text
      // length.
      probeGroupIndex = immlText.indexOf("\\#mbpb_start:\\");
    }
    // Each probe body between its line after "\#BEGIN:" and "\#end:" is cleaned up on its own. The
    // widest line across all bodies sets the width that headings are checked against.
    for (int headStart, lineEnd, probeEnd, index = immlText.indexOf("\\#BEGIN:", probeGroupIndex); index >= 0; index = immlText.indexOf("\\#BEGIN:", probeEnd)) {
      headStart = immlText.lastIndexOf("\n", index - 5);
      final String headLine = immlText.substring(headStart, index).trim();
      IMDocument.probeHeadLines.add(headLine);
      lineEnd = immlText.indexOf("\n", index);
      probeEnd = immlText.indexOf("\\#end:", lineEnd);
      probeBuilder.setLength(0);
      probeBuilder.append(immlText.substring(lineEnd + 1, probeEnd));
      removeUnwantedTags(probeBuilder);
      final int mxWidth = fixLeftSideAlignsAll(probeBuilder, font, true);
      if (mxWidth > 0 && maxLineWidth < mxWidth) {
        maxLineWidth = mxWidth;
      }
      immlText.replace(lineEnd + 1, probeEnd, probeBuilder.toString());
    }
    reuseBuffer(probeBuilder);
    if (IMDocument.probeHeadLines.size() > 0) {
      int start = 0;
      final Point ptRet = grabLocalPoint();
      final Font mainFont = (font == null) ? getCurrentMainFont() : font;
      for (int i = 0; i < IMDocument.probeHeadLines.size(); ++i) {
        int spaces;
        final String line = IMDocument.probeHeadLines.get(i);
        final int totalWidth = getRealCharsWidth(line + "    ", mainFont);
        // A heading wider than the widest body line, with four spaces of margin, is broken at its
        // colour tag. The new line is indented past the "\#prbn:\" part plus two spaces. A "\5\"
        // tag there is swapped for "\8\".
        if (totalWidth > maxLineWidth) {
          int t;
          final int k = line.indexOf("\\#prbn:\\") + "\\#prbn:\\".length();
          t = indexOfImmlColor(line, k, ptRet);
          if (t >= 0 && ptRet.x >= 5) {
            start = immlText.indexOf(line, start);
            if (start >= 0) {
              final String heading = line.substring(0, k);
              final int headWidth = getRealCharsWidth(heading, mainFont);
              final int spaceWidth = getSpaceWidth(mainFont);
              spaces = headWidth / spaceWidth + 2;
              t += start;
              if (ptRet.y != 5) {
                immlText.insert(t, "\n"
                    + "                                                                                                            ".substring(0, spaces));
              } else {
                final String replaced =
                    "\n" + "                                                                                                            ".substring(0, spaces)
                        + "\\8\\";
                immlText.replace(t, t + "\\5\\".length(), replaced);
              }
            }
          }
        }
        // Advancing start lets identical headings match their successive occurrences instead of
        // the first one again.
        start += line.length();
      }
      reusePoint(ptRet);
    }
    // After the line holding the last end tag, all but one of the counted line breaks are removed.
    final int lastUpdate = StringUtils.maxPosOfSubStrsBack(immlText, immlText.length() - 1, IMDocument.IMML_END_TAGS, null);
    if (lastUpdate > 0) {
      final int end = immlText.indexOf("\n", lastUpdate);
      final int spaces = charsAfter(immlText, '\n', end, immlText.length());
      if (spaces >= 2) {
        immlText.delete(end, end + (spaces - 1));
      }
    }
  }

  private static boolean isForStatusWindow(final String title) {
    for (int k = 0; k < IMDocument.noneStatusIMMLs.length; ++k) {
      // The match ignores case. A null title matches nothing and so counts as a status window.
      if (IMDocument.noneStatusIMMLs[k].equalsIgnoreCase(title)) {
        return false;
      }
    }
    return true;
  }

  private static int indexOfChars(final char[] immlChars, final int offset, final char[] substr, final int maxSearch) {
    final int t = Math.max(0, offset);
    int searched = 0;
    // At most maxSearch start positions are tried. A negative offset starts at 0.
    for (int k = t; k < immlChars.length && searched < maxSearch; ++searched, ++k) {
      if (immlChars[k] == substr[0] && k + substr.length < immlChars.length) {
        int j;
        for (j = 1; j < substr.length && immlChars[k + j] == substr[j]; ++j) {
        }
        if (j >= substr.length) {
          return k;
        }
      }
    }
    return -1;
  }

  public static String getColorHexCodeForIMMLPane(final String colorName) {
    for (int k = 0; k < IMDocument.codedIMMLPaneColors.length; k += 2) {
      if ("System Default".equals(IMDocument.codedIMMLPaneColors[k])) {
        return StringUtils.awtColorToStr(GuiUtils.getPanelBackground(), true);
      }
      if (IMDocument.codedIMMLPaneColors[k].equalsIgnoreCase(colorName)) {
        return IMDocument.codedIMMLPaneColors[k + 1];
      }
    }
    // Names that are not found fall back to white.
    return "#FFFFFF";
  }

  public static boolean isDialogBackgroundStr(final String str) {
    // The English names are always accepted. A localized name is accepted only under its own
    // locale.
    if (str.equalsIgnoreCase("System Default") || str.equalsIgnoreCase("Dialog Background")) {
      return true;
    }
    if (CUtils.isJapaneseLocale()) {
      return str.equals("システムのデフォルト");
    }
    if (CUtils.isSpanishLocale()) {
      return str.equals("Sistema por defecto");
    }
    if (CUtils.isChineseLocale()) {
      return str.equals("系统默認背景");
    }
    return false;
  }

  public static String getDialogBackgroundStr() {
    if (!CUtils.isEnglishNative()) {
      if (CUtils.isJapaneseLocale()) {
        return "システムのデフォルト";
      }
      if (CUtils.isSpanishLocale()) {
        return "Sistema por defecto";
      }
      if (CUtils.isChineseLocale()) {
        return "系统默認背景";
      }
    }
    return "System Default";
  }

  public static final void setUserFontNameNSize(final String fName, final int fSize, final String bkgColor) {
    // A font name is accepted only if it is in the monospaced list, and a size only from 11 to 20.
    // Other values are ignored and the previous setting stays.
    if (fName != null && !fName.isBlank() && IMDocument.monospacedFontNames.indexOf(fName) >= 0) {
      IMDocument.userSet_FONT_NAME = fName;
    }
    if (fSize >= 11 && fSize <= 20) {
      IMDocument.userSet_FONT_SIZE = fSize;
    }
    if (!IMDocument.userSet_BACKGROUND.equals(bkgColor)) {
      // Any spelling of the dialog background is stored as the current locale's spelling.
      IMDocument.userSet_BACKGROUND = isDialogBackgroundStr(bkgColor) ? getDialogBackgroundStr() : bkgColor;
    }
  }

  public static final String getDefaultIMMLBkColor() {
    return IMDocument.userSet_BACKGROUND_DEFAULT;
  }

  private static int findFirstContainingSubs(final List<String> strs, final String sub) {
    int k = 0;
    for (k = 0; k < strs.size(); ++k) {
      final String s = strs.get(k);
      // The case-sensitive pass runs first, so an exact-case match wins over an earlier entry that
      // only matches ignoring case.
      if (s.length() >= sub.length() && s.indexOf(sub) >= 0) {
        return k;
      }
    }
    final String upperSub = sub.toUpperCase();
    for (k = 0; k < strs.size(); ++k) {
      final String s = strs.get(k);
      if (s.length() >= upperSub.length() && s.toUpperCase().indexOf(upperSub) >= 0) {
        return k;
      }
    }
    return -1;
  }

  public static final String getDefaultFontName() {
    // Rebuilt on every call. The first preferred name that matches wins, then the first monospaced
    // font, then the logical "Monospaced" font when the list is empty.
    IMDocument.userSet_FONT_NAME_DEFAULT = "";
    if (IMDocument.monospacedFontNames.size() > 0) {
      int j = 0;
      while (j < IMDocument.preferred_fonts.length && IMDocument.userSet_FONT_NAME_DEFAULT.isBlank()) {
        final int k = findFirstContainingSubs(IMDocument.monospacedFontNames, IMDocument.preferred_fonts[j]);
        if (k >= 0) {
          IMDocument.userSet_FONT_NAME_DEFAULT = IMDocument.monospacedFontNames.get(k);
        }
        ++j;
      }
      if (IMDocument.userSet_FONT_NAME_DEFAULT.isBlank() || IMDocument.monospacedFontNames.indexOf(IMDocument.userSet_FONT_NAME_DEFAULT) < 0) {
        IMDocument.userSet_FONT_NAME_DEFAULT = IMDocument.monospacedFontNames.get(0);
      }
    }
    if (IMDocument.monospacedFontNames.size() == 0 && IMDocument.userSet_FONT_NAME_DEFAULT.isBlank()) {
      IMDocument.userSet_FONT_NAME_DEFAULT = "Monospaced";
    }
    return IMDocument.userSet_FONT_NAME_DEFAULT;
  }

  public static String[] getCodedIMMLPaneColors() {
    // The array itself is returned, so changes made by callers affect getColorHexCodeForIMMLPane.
    return IMDocument.codedIMMLPaneColors;
  }

  public static List<Font> getMonoFontsForIMML() {
    // An empty result is not cached, so the search runs again on the next call.
    if (IMDocument.monospacedFonts.size() == 0) {
      searchForMonoFonts(IMDocument.monospacedFontNames, IMDocument.monospacedFonts);
    }
    return IMDocument.monospacedFonts;
  }

  private static void fixHeadingsNItalicFonts(final StringBuilder immlText) {
    for (int k = 0; k < IMDocument.greenTextTags.length; k += 2) {
      int index;
      final int keyLen = IMDocument.greenTextTags[k].length();
      for (index = immlText.indexOf(IMDocument.greenTextTags[k]); index >= 0 && index + keyLen < immlText.length(); index = immlText.indexOf(IMDocument.greenTextTags[k], index + keyLen)) {
        final int lineEnd = StringUtils.positiveMin(immlText.indexOf("\n", index), immlText.length());
        boolean bRemove = true;
        // A "\5\" is kept when its line holds a probe name tag, or has ":\0\" before it.
        if (IMDocument.greenTextTags[k].equals("\\5\\")) {
          final int lineStart = 1 + immlText.lastIndexOf("\n", index);
          final int v = immlText.indexOf("\\#prbn:\\", lineStart);
          final int j = immlText.indexOf(":\\0\\", lineStart);
          if ((v > lineStart && v < lineEnd) || (j > lineStart && j < index)) {
            bRemove = false;
          }
        }
        if (bRemove) {
          final int t = minIndexOf3(immlText, index, "\\P0\\", "\\0P\\", "\\0\\");
          // The tag is rewritten only when a closing tag follows on the same line, or right at the
          // start of the next line.
          if (t > index && (t < lineEnd || t == lineEnd + 1)) {
            immlText.replace(index, index + keyLen, IMDocument.greenTextTags[k + 1]);
            index += IMDocument.greenTextTags[k + 1].length();
          }
        }
        if (index + keyLen >= immlText.length()) {
          break;
        }
      }
    }
    StringUtils.replaceSubStrAll(immlText, "\\#sttl:\\\\B5\\", "\\#sttl:\\\\B0\\");
    for (int k = 0; k < IMDocument.replacedTags.length; k += 2) {
      if (immlText.indexOf(IMDocument.replacedTags[k]) >= 0) {
        StringUtils.replaceSubStrAll(immlText, IMDocument.replacedTags[k], IMDocument.replacedTags[k + 1]);
      }
    }
  }

  private static Font getCurrentMainFont() {
    final Font currMainFont = com.dalteren.intermapper.text.IMDocument.currMainFont;
    // A new plain font is made only when the family differs. When only the size differs, the
    // cached font is derived, keeping its style.
    if (currMainFont == null || !currMainFont.getFamily().equals(IMDocument.userSet_FONT_NAME)) {
      com.dalteren.intermapper.text.IMDocument.currMainFont = new Font(IMDocument.userSet_FONT_NAME, 0, IMDocument.userSet_FONT_SIZE);
      return com.dalteren.intermapper.text.IMDocument.currMainFont;
    }
    if (com.dalteren.intermapper.text.IMDocument.currMainFont.getSize() != IMDocument.userSet_FONT_SIZE) {
      com.dalteren.intermapper.text.IMDocument.currMainFont = com.dalteren.intermapper.text.IMDocument.currMainFont.deriveFont(
              com.dalteren.intermapper.text.IMDocument.currMainFont.getStyle(),
              IMDocument.userSet_FONT_SIZE
      );
    }
    return com.dalteren.intermapper.text.IMDocument.currMainFont;
  }
}
