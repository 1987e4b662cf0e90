package com.dalteren.intermapper.text;

import com.dalteren.gui.GUIResources;
import com.dalteren.util.StringUtils;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImmlToHtmlTableConverter
{
  private static String REAL_TEXT_FLAG = "$TX$";
  private static final String StrNOTE_localized = " " + GUIResources.getText("column", " Note: ") + " ";
  /**
   * Stripped from the front and end of each split line.
   */
  static String[] removedStrsOnTitleFront = { REAL_TEXT_FLAG, "</font>", "</b>"};
  static String[] removedStrsOnTitleEnd = { REAL_TEXT_FLAG, "</b>"};

  /**
   * Holds scratch buffers and cached lists reused across calls; each call overwrites what the
   * previous one left.
   */
  static class CmdDispNReasonCache extends ConverterCacheBase
  {
    private StringBuilder splitScratchBuf = new StringBuilder();
    private Map<String, List<String>> headAttriMap = null;
    private List<ImmConverterHelpers.MultiColumnTextRow> excludedTextRows = null;
    StringBuilder fontStyleBuf = null;
    List<String> tempAttrList = null;

    // Loads every non-empty line as a one-column row; when the content looks
    // aligned on '[' each bracketed segment becomes a row of its own.
    boolean loadContentToReasonTable(String tableContent, ImmConverterHelpers.HtmlTableInfo tableInfo, int probeIndex)
    {
      int rowCount = StringUtils.calculateSplitLineCount(tableContent, StringUtils.STRICT_HTML_LINE_ENDS, true);
      String[] rawLines = getRowTextLinesBuf(rowCount + 1);
      StringUtils.splitString(rawLines, tableContent, StringUtils.STRICT_HTML_LINE_ENDS,
      		true, removedStrsOnTitleFront, removedStrsOnTitleEnd, false, tableInfo.preserveEmptyLines);
      int actualRowCount = getActualRowCount(rawLines);
      boolean hasSquareBraket = maybeSquareBraketAligned(tableContent, rowCount);
      int index;
      // Leading empty lines are skipped before rows are numbered.
      for (index = 0; index < actualRowCount; ++index) {
        if(rawLines[index] != null && !rawLines[index].isEmpty()) break;
      }
      int rowIndex = 0;
      String localText = "";
      detectBuffer.setLength(0);
      for (; index < actualRowCount; ++index) {
        if(rawLines[index] == null || rawLines[index].isEmpty()) continue;
        String pureText = StringUtils.getPureTextWithNoHtmlTag3(rawLines[index], " \n\r\t", REAL_TEXT_FLAG, -1);
        if(hasSquareBraket) {
          int k = pureText.indexOf('[');
          // Only a '[' past the first character leaves a prefix row; a line starting with '['
          // gives bracket segments only.
          if(k > 0) {
            localText = pureText.substring(0, k).trim();
            tableInfo.getMultiColTextRowObj(rowIndex, localText, true);
            ++rowIndex;
            if(detectBuffer.length() < localText.length()) {
              detectBuffer.replace(0, detectBuffer.length(), localText);
            }
          }
          int lastPos = k + 1;
          // Each segment runs from one '[' up to the next and keeps its opening bracket: "Up [ok]
          // [3 ms]" gives rows "Up", "[ok]" and "[3 ms]". A line with no '[' adds no row in this
          // mode.
          while (k >= 0) {
            lastPos = k;
            k = pureText.indexOf('[', lastPos + 1);
            if(k >= 0) {
              localText = pureText.substring(lastPos, k).trim();
            } else {
              localText = pureText.substring(lastPos).trim();
            }
            // detectBuffer ends up holding the longest segment seen.
            if(detectBuffer.length() < localText.length()) {
              detectBuffer.replace(0, detectBuffer.length(), localText);
            }
            tableInfo.getMultiColTextRowObj(rowIndex, localText, true);
            ++rowIndex;
          }
        } else {
          tableInfo.getMultiColTextRowObj(rowIndex, pureText, true);
          if(detectBuffer.length() < localText.length()) {
            detectBuffer.replace(0, detectBuffer.length(), localText);
          }
          ++rowIndex;
        }
      }
      // Rows loaded this way always form one column.
      tableInfo.setMaxColnCount(1);
      tableInfo.setActualRowCount(rowIndex);
      return true;
    }

    protected boolean loadIntoTableInfo(String tableContent, ImmConverterHelpers.HtmlTableInfo tableInfo, List<String> savedHeadAttri, StringBuilder headerLine)
    {
      if (tableContent == null || tableContent.isEmpty()) {
        return false;
      }
      int maxColCount, index, rowIndex, sepLineStart, sepLneEnd;
      index = 0;
      Point ptRet = new Point(-1, -1);
      // On a header hit the content is cut to start at ptRet.y, and the header text is left in
      // headerLine.
      if (ImmConverterHelpers.SymbolAlignedDetector.findHeaderRow(tableContent, headerLine, ptRet)) {
        index = ptRet.y;
        tableContent = tableContent.substring(index);
      }
      index = tableContent.indexOf(" Note: ");
      // The localized marker is tried only when the plain one is absent and the two differ.
      if(index < 0 && ! " Note: ".equalsIgnoreCase(StrNOTE_localized)) {
        index = tableContent.indexOf(StrNOTE_localized);
      }
      // move the note line to the end of the content
      if(index >= 0) {
        sepLneEnd = StringUtils.indexOfLineEnd(tableContent, index, true);
        // Nothing to move when the note line already ends the content.
        if(sepLneEnd < tableContent.length()) {
          detectBuffer.setLength(0);
          detectBuffer.append(tableContent);
          sepLineStart = StringUtils.indexOfLineStart(tableContent, index, true);
          String noteLine = tableContent.substring(sepLineStart, sepLneEnd);
          // "<br>" goes in before the note so it stays a line of its own; the deleted range lies
          // before the old end, so appending first does not shift it.
          if(!tableContent.endsWith("<br>")) {
            detectBuffer.append("<br>");
          }
          detectBuffer.delete(sepLineStart, sepLneEnd);
          detectBuffer.append(noteLine);
          tableContent = detectBuffer.toString();
          detectBuffer.setLength(0);
        }
      }

      int rowCount = StringUtils.calculateSplitLineCount(tableContent, StringUtils.STRICT_HTML_LINE_ENDS, true);
      String[] rawLines = getRowTextLinesBuf(rowCount + 1);
      StringUtils.splitString(rawLines, tableContent, StringUtils.STRICT_HTML_LINE_ENDS,
      		true, removedStrsOnTitleFront, removedStrsOnTitleEnd, false, tableInfo.preserveEmptyLines);
      int actualRowCount = getActualRowCount(rawLines);
      int modifiedCount = 0;
      maxColCount = 0;
      if (excludedTextRows == null) {
        excludedTextRows = new ArrayList<>();
      } else {
        excludedTextRows.clear();
      }
      String symbolLinesChars = " \n\r\t" + ImmConverterHelpers.SymbolAlignedDetector.symbolChars;
      rowIndex = 0;
      for (index = 0; index < actualRowCount; ++index) {
        if(rawLines[index] != null && !rawLines[index].isEmpty()) break;
      }
      for (; index < actualRowCount && index < tableContent.length(); ++index) {
        ImmConverterHelpers.MultiColumnTextRow mt = tableInfo.getMultiColTextRowObj(rowIndex, rawLines[index], true);
        if(mt == null) continue;
        // Lines made only of whitespace and symbol characters, such as separator rules, are
        // dropped from the row list; rowIndex is not advanced, so the next line reuses that slot.
        if(! mt.getpureText().isEmpty() && StringUtils.hasNothingBut(mt.getpureText(),0, symbolLinesChars, REAL_TEXT_FLAG)) {
          tableInfo.getRowList().remove(mt);
          continue;
        }
        if (maxColCount < mt.getMaxColumnCount()) {
          maxColCount = mt.getMaxColumnCount();
        }
        if (mt.isModified()) {
          ++modifiedCount;
        }
        // Lines carrying most of the title's tags stay as rows but are passed on as excluded and
        // forced to one column.
        if (excludedTextRows != null && isCmdLineTitleLine(savedHeadAttri, rawLines[index])) {
          excludedTextRows.add(mt);
          mt.setActualColnCount(1);
        }
        ++rowIndex;
      }
      // The column count only grows, only when it was already set, and only when at least one kept
      // row was left unmodified.
      if (tableInfo.getColnCount() > 0 && maxColCount > tableInfo.getColnCount() && modifiedCount < rowIndex) {
        tableInfo.setColumnCount(maxColCount);
      }
      tableInfo.setActualRowCount(rowIndex);

      // Only modified rows feed the longest text kept per column.
      for (index = 0; index < rowIndex; ++index) {
        ImmConverterHelpers.MultiColumnTextRow mt = tableInfo.getMultiColTextRowObj(index, null, false);
        if (mt.isModified()) {
          tableInfo.updateColnLongestTexts(mt);
        }
      }
      // False when no row changed; the caller then falls back on the last detector that worked.
      return modifiedCount > 0;
    }

    boolean detectTabularStructure(String titleLine, String tableContent, ImmConverterHelpers.HtmlTableInfo tableInfo, boolean bDetectTable)
    {
      if(tableContent == null || tableContent.isEmpty()) return false;
      List<String> savedHeadAttri = null;
      if (titleLine != null && !titleLine.isEmpty()) {
        savedHeadAttri = savedCmdLineHeaderAttributes(titleLine);
      }
      tableInfo.resetTextLineModifiedFlags();
      String lastWorkedDector = tableInfo.getLastWorkedDetector();
      if(!loadIntoTableInfo(tableContent, tableInfo, savedHeadAttri, detectBuffer)) 
      {
        // When loading changed nothing, success rests on whether some detector has worked on this
        // table before.
        return !lastWorkedDector.isEmpty();
      }
      if(bDetectTable) 
      {
        // A header found by the symbol-aligned search makes that detector the one to try.
        if (detectBuffer.length() > 0) {
          lastWorkedDector = "SymbolAligned";
        }
        String headerStr = detectBuffer.toString();
        ImmConverterHelpers.TabularDetector detector = detectTabularStructure(tableContent, 
            lastWorkedDector, tableInfo, excludedTextRows);
        if(detector != null && headerStr.length() > 0) {
          ImmConverterHelpers.MultiColumnTextRow headerMt = tableInfo.updateHeaderRow(headerStr, true);
          detector.getSplittedColnTexts(headerMt, tableInfo, excludedTextRows);
        }
        return detector != null;
      }
      else
      {
        // Without detection the content is kept as a single column.
        tableInfo.setMaxColnCount(1);
        return true;
      }
    }

    List<String> getCmdLineHeaderAttriList(String headerStr, boolean resetContent) {
      List<String> attributes = null;
      if(headAttriMap == null) {
        headAttriMap = new HashMap<String, List<String>>();
      }
      // One list per header string is cached and the same object is returned on every lookup, so
      // clearing it affects every holder.
      if (headAttriMap.containsKey(headerStr)) {
        attributes = headAttriMap.get(headerStr);
      } else {
        attributes = new ArrayList<String>();
        headAttriMap.put(headerStr, attributes);
      }
      if(resetContent) {
        attributes.clear();
      }
      return attributes;
    }

    List<String> savedCmdLineHeaderAttributes(String headerStr) {
      // Returns null when the header has no '<'; otherwise its distinct opening tags with their
      // attributes, in first-seen order. Closing tags are skipped.
      if(headerStr == null || headerStr.isEmpty() || headerStr.indexOf('<') < 0) return null;
      List<String> attributes = null;
      String attr;
      int index = headerStr.indexOf('<');
      int k;
      while (index >= 0) {
        if(index + 1 < headerStr.length() && ! headerStr.startsWith("</", index)) {
          k = headerStr.indexOf('>', index);
          if(k >= 0) {
            attr = headerStr.substring(index, k + 1);
            if(!attr.isEmpty()) {
              if (attributes == null) {
                // The cached list is cleared once, on the first tag found, so it holds only the
                // tags of this call.
                attributes = getCmdLineHeaderAttriList(headerStr, true);
              }
              if (!attributes.contains(attr)) {
                attributes.add(attr);
              }
            }
            index = k;
          }
        }
        index = headerStr.indexOf('<', index + 1);
      }
      return attributes;
    }

    // A line is a title line when it holds at least half plus one of the saved header tags
    static boolean isCmdLineTitleLine(List<String> headAttri, String line) {
      if (headAttri == null || headAttri.size() == 0 || line == null || line.isEmpty() || line.indexOf('<') < 0) {
        return false;
      }
      int size = headAttri.size();
      // More than half is needed: 3 saved tags need 2 matches, 4 need 3. Counting stops once that
      // is reached, and a tag repeated on the line counts each time.
      int halfSize = 1 + size / 2;
      int index = line.indexOf('<');
      int count = 0;
      int k;
      String attr;
      while (index >= 0 && count < halfSize) {
        if (index + 1 < line.length() && !line.startsWith("</", index)) {
          k = line.indexOf('>', index);
          if (k >= 0) {
            attr = line.substring(index, k + 1);
            if (headAttri.contains(attr)) {
              ++count;
            }
            index = k;
          }
        }
        index = line.indexOf('<', index + 1);
      }
      return count >= halfSize;
    }

    // Section for convert old HTML tags to span style 
    // ******************************************************************

    static final String[] oldHTMLStartTags = { "<font ", "<font>", "<pre>",
        "<b>", "<u>", "<i>" };

    static String removeLastMatched(List<String> tagList, String tag)
    {
      // Searches from the newest open tag; "<tag>" matches ignoring case, otherwise any open tag
      // starting with "<" + tag, so "font" matches "<font color=red>". Returns "" when none
      // matches.
      for (int index = tagList.size() - 1; index >= 0; --index) {
        String originalTag = tagList.get(index);
        if(originalTag.equalsIgnoreCase("<" + tag + ">") || 
          originalTag.startsWith("<" + tag)) {
          tagList.remove(index);
          return originalTag;
        }
      }
      return "";
    }

    static void getSpanAttributesOfTags(StringBuilder styleBuf,
        List<String> tagList)
    {
      // Only exact "<u>", "<pre>", "<i>" and "<b>" map; for font only the attribute right after
      // "<font " is read, its value ending at a space or '>'. "<font size=3 color=red>" gives
      // "font-size: 3px;" only.
      for (int index = 0; index < tagList.size(); ++index) 
      {
        int k, end;
        String tag = tagList.get(index);
        if(tag.equals("<u>")) {
          styleBuf.append("text-decoration: underline;");
        } else if(tag.equals("<pre>")) {
          styleBuf.append("font-family: monospace;");
        } else if(tag.equals("<i>")) {
          styleBuf.append("font-style: italic;");
        } else if(tag.equals("<b>")) {
          styleBuf.append("font-weight: bold;");
        } else if(tag.startsWith("<font size=")) {
          k = tag.indexOf('=');
          end = StringUtils.minPosOfChars(tag, k + 1, " >", null);
          String fontSize = tag.substring(k + 1, end);
          styleBuf.append("font-size: ").append(fontSize).append("px;");
        } else if(tag.startsWith("<font color=")) {
          k = tag.indexOf('=');
          end = StringUtils.minPosOfChars(tag, k + 1, " >", null);
          String colorStr = tag.substring(k + 1, end);
          styleBuf.append("color: ").append(colorStr).append(";");
        } else if(tag.startsWith("<font face=")) {
          k = tag.indexOf('=');
          end = StringUtils.minPosOfChars(tag, k + 1, " >", null);
          String faceStr = tag.substring(k + 1, end);
          styleBuf.append("font-family: ").append(faceStr).append(";");
        }
      }
    }

    void closeLastTag(StringBuilder bufOut, String content, List<String> tagList) {
      if(tagList.size() > 0) {
        if(fontStyleBuf == null) fontStyleBuf = new StringBuilder();
        else fontStyleBuf.setLength(0);
        // Every tag still open contributes, so nested tags merge into one style attribute.
        fontStyleBuf.append("<span style=\"");
        getSpanAttributesOfTags(fontStyleBuf, tagList);
        fontStyleBuf.append("\">");
  
        bufOut.append(fontStyleBuf).append(content).append("</span>");
      } else {
        bufOut.append(content);
      }
    }

    boolean changeOldHTMLTagsToSpans(StringBuilder bufOut, String htmlStr, List<String> tagList)
    {
      String s;
      StringBuilder localBuilder = null;
      int index = htmlStr.indexOf('<');
      String str;
      int k = 0;
      int lastTagEnd = 0;
      if(htmlStr.indexOf("Slightly Larger and Monospaced") >= 0) {
        htmlStr = htmlStr + " ";
      }
      if (tagList != null) {
        tagList.clear();
      }
      bufOut.setLength(0);
      while (index >= 0) {
        k = index;
        // True when '<' is the last character or starts a closing tag; every other '<' is handled
        // as an opening tag in the else branch.
        if (!(index + 1 < htmlStr.length() && htmlStr.charAt(index + 1) != '/')) {
          if (index + 1 < htmlStr.length() && htmlStr.charAt(index + 1) == '/') {
            k = htmlStr.indexOf('>', index + 2);
            s = htmlStr.substring(index + 2, k).trim();
            if (!s.equals("a")) {
              String originalTag = removeLastMatched(tagList, s);
              s = htmlStr.substring(lastTagEnd, index).trim();
              if (!s.isEmpty()) {
                // Text since the previous tag gets one span built from the tags still open plus
                // the attributes of the tag just closed.
                fixSpanAttriAtTagEnd(bufOut, originalTag, s, tagList);
              } else {
                // A closing tag with no text before it folds its attributes into the style of the
                // span written last, so no empty span is emitted.
                modifyLastSpanAttributes(bufOut, originalTag);
              }
              lastTagEnd = k + 1;
            }
          }
        }
        else {
          if (htmlStr.startsWith("<a ", index)) {
            k = htmlStr.indexOf('>', index + 1);
            int hyperEnd = htmlStr.indexOf("</a>", k + 1);
            str = htmlStr.substring(k + 1, hyperEnd);
            if (str != null && !str.isEmpty() && str.indexOf('<') >= 0 && str
              .indexOf('>') == 0) {
              if (tempAttrList == null) {
                tempAttrList = new ArrayList<String>();
              }
              if (localBuilder == null) {
                localBuilder = new StringBuilder();
              }
              // The anchor body is converted with its own tag list and builder, so the tags open
              // around the anchor stay as they are.
              changeOldHTMLTagsToSpans(localBuilder, str, tempAttrList);
              htmlStr = StringUtils.replaceSubString(htmlStr, k + 1, hyperEnd, localBuilder.toString());
              k += localBuilder.length();
            }
            k--;
          } else {
            k = htmlStr.indexOf('>', index + 1);
            if(k >= 0) {
              s = htmlStr.substring(index, k + 1);
              s = s.trim();
              // Before a new tag is pushed, pending text is flushed with the styles of the tags
              // already open, so it does not pick up the new one.
              if (tagList.size() > 0) {
                if (index > lastTagEnd) {
                  str = htmlStr.substring(lastTagEnd, index);
                  str = str.trim();
                  if (!str.isEmpty()) {
                    closeLastTag(bufOut, str, tagList);
                  }
                }
              }
              tagList.add(s);
              lastTagEnd = k + 1;
            }
          }
        }
        k++;
        index = htmlStr.indexOf('<', k);
      }
      // Text after the last tag is wrapped in whatever tags are still open.
      if(k < htmlStr.length()) {
        str = htmlStr.substring(k).trim();
        if(! str.isEmpty()) {
          closeLastTag(bufOut, str, tagList);
        }
      }
      return true;
    }

    void modifyLastSpanAttributes(StringBuilder bufOUt, 
        String attriStr)
    {
      // Works on the span written last; its style text runs up to the last quote before the next
      // '>'.
      int index = bufOUt.lastIndexOf("<span style=\"");
      if(index >= 0) {
        index += "<span style=\"".length();
        int k = bufOUt.indexOf(">", index);
        if(k >= 0) {
          int lastQuote = bufOUt.lastIndexOf("\"", k);
          if(lastQuote >= 0) k = lastQuote;
          if(index < k) {
            fontStyleBuf.setLength(0);
            fontStyleBuf.append(bufOUt.substring(index, k));
          }
          parseAttriString(fontStyleBuf, attriStr);
          bufOUt.replace(index, k, fontStyleBuf.toString());
        }
      }
    }

    static void replaceOrAppendStyle(StringBuilder styleBuf, String key, 
        String value)
    {
      // Keys ending in ':' are kept as given; others get ": ". A value is ended with "; " unless
      // it already ends with ';'.
      if(! key.endsWith(":")) {
        key += ": ";
      }
      if(!value.endsWith(";") && ! value.endsWith("; ")) {
        value += "; ";
      }
      // Inside a span the key search starts after the style's opening quote; with no span opening,
      // styleStart stays -1 and the search starts at 0.
      int styleStart = styleBuf.indexOf("<span style=\"");
      if(styleStart >= 0) {
        styleStart += ("<span style=\"".length() - 1);
      }
      int index = styleBuf.indexOf(key, styleStart + 1);
      if(index < 0) {
        int endIndex = styleBuf.indexOf("\"", styleStart + 1);
        if(endIndex < 0) {
          styleBuf.append(key).append(value);
        } else {
          styleBuf.insert(endIndex, value);
        }
      } else {
        // An existing value is replaced through its ';': "color: red;" updated with "blue" becomes
        // "color:blue; ". Nothing changes when key and value already appear together.
        if(styleBuf.indexOf(key + value) < 0) {
          index += key.length();
          int endIndex = StringUtils.minPosOfChars(styleBuf, index, ";\"", null);
          if(endIndex < 0) endIndex = styleBuf.length();
          else if(styleBuf.charAt(endIndex) == ';') ++endIndex;
          styleBuf.replace(index, endIndex, value);
        }
      }
    }

    static void parseAttriString(StringBuilder styleBuf, String attriStr)
    {
      // The size is read as a base-10 integer and used directly as pixels.
      String sizeStr = StringUtils.getValueOfHtmlAttribute(attriStr, 0, "font", "size");
      if(sizeStr != null && ! sizeStr.isEmpty()) {
        int fontSize = StringUtils.strToInt32(sizeStr, 10);
        replaceOrAppendStyle(styleBuf, "font-size:", fontSize + "px");
      }
      String colorStr = StringUtils.getValueOfHtmlAttribute(attriStr, 0, "font", "color");
      if(colorStr != null && ! colorStr.isEmpty()) {
        replaceOrAppendStyle(styleBuf, "color:", colorStr);
      }
      String faceStr = StringUtils.getValueOfHtmlAttribute(attriStr, 0, "font", "face");
      if(faceStr == null || faceStr.isEmpty()) {
        faceStr = StringUtils.getValueOfHtmlAttribute(attriStr, 0, "font", "name");
      }
      if(faceStr != null && ! faceStr.isEmpty()) {
        replaceOrAppendStyle(styleBuf, "font-family:", faceStr);
      }
      // This runs after the face check, so a "<pre>" in the same string overrides the face with
      // monospace.
      int preIndex = attriStr.indexOf("<pre>");
      if(preIndex >= 0) {
        replaceOrAppendStyle(styleBuf, "font-family:", "monospace");
      }
      int underline = attriStr.indexOf("<u>");
      if(underline >= 0) {
        replaceOrAppendStyle(styleBuf, "text-decoration:", "underline");
      }
      int itaticIndex = attriStr.indexOf("<i>");
      if(itaticIndex >= 0) {
        replaceOrAppendStyle(styleBuf, "font-style:", "italic");
      }
      int boldIndex = attriStr.indexOf("<b>");
      if(boldIndex >= 0) {
        replaceOrAppendStyle(styleBuf, "font-weight:", "bold");
      }
    }

    String fixSpanAttriAtTagEnd(StringBuilder bufOUt,
        String attriStr, String content, List<String> tagList) 
    {
      if(fontStyleBuf == null) fontStyleBuf = new StringBuilder();
      else fontStyleBuf.setLength(0);
      fontStyleBuf.append("<span style=\"");
      getSpanAttributesOfTags(fontStyleBuf, tagList);
      // The closing quote is appended only after this call, so parseAttriString finds no quote
      // past the span opening and appends each new style at the end instead of inserting it.
      parseAttriString(fontStyleBuf, attriStr);
      fontStyleBuf.append("\">");
      bufOUt.append(fontStyleBuf).append(content).append("</span>");
      return fontStyleBuf.toString();
    }

    String converTextToSpanHtml(String originalHtml)
    {
      // Conversion runs only when an old start tag appears; otherwise the input comes back
      // unchanged. The result is copied out because splitScratchBuf is reused.
      if(StringUtils.firstPosOfSubStrs(originalHtml, 0, oldHTMLStartTags, null) >= 0
          && changeOldHTMLTagsToSpans(splitScratchBuf, originalHtml, cmdDisplayListBuf)) {
        originalHtml = splitScratchBuf.toString();
      }
      return originalHtml;
    }
  }
}
