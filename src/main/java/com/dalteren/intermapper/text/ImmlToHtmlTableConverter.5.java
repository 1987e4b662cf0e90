package com.dalteren.intermapper.text;

import com.dalteren.gui.GUIResources;
import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;
import java.awt.Point;
import java.util.List;

public class ImmlToHtmlTableConverter
{
    /**
     * This marker is passed to convertIMMLtoHTML_Intern and is removed again in
     * conditionallyRemoveTEXT_FLAGS.
     */
    private static String REAL_TEXT_FLAG = "$TX$";

    /**
     * These strings are flag-prefixed so they match only text emitted with the marker. The
     * localized forms are resolved once, at class load.
     */
    private static final String StrlastUpdated     = REAL_TEXT_FLAG + "Last updated";
    private static final String StrlastUpdate_localized= REAL_TEXT_FLAG + GUIResources.getText("column", "Last updated");
    private static final String StrREASON         = REAL_TEXT_FLAG + "Reason:";
    private static final String StrREASON_localized    = REAL_TEXT_FLAG + GUIResources.getText("column", "Reason:");

    static String[] knownStatsTitles_low = null;
    /**
     * Trimmed from the front of each section's content.
     */
    static String[] removedStrsFront_HtmlContent = { "</font>", "<br>"};
    /**
     * An exact match is tried first. The lower-case table is built on the first miss and kept in
     * the static field for later calls. As a last resort, any line containing " statistics" counts
     * as a statistics title.
     */
    private static boolean isStatisticTittle(String line)
    {
        int  kidx = StringUtils.firstPosOfSubStrs(line, 0, knownStatsTitles, null);
        if( kidx < 0) {
            String lower = line.toLowerCase();
            if(knownStatsTitles_low == null) {
                int cnt = 1;
                for(int k=1; k < knownStatsTitles.length; k++) {
                    if(knownStatsTitles[k].equals(knownStatsTitles[k-1])) {
                        cnt++;
                    }
                }
                knownStatsTitles_low = new String[cnt];
                knownStatsTitles_low[0] = knownStatsTitles[0].toLowerCase();
                cnt = 1;
                for(int k=1; k < knownStatsTitles.length; k++) {
                    if(knownStatsTitles[k].equals(knownStatsTitles[k-1])) {
                        knownStatsTitles_low[cnt] = knownStatsTitles[k].toLowerCase();
                        cnt++;
                    }
                }
            }
            kidx = StringUtils.firstPosOfSubStrs(lower, 0, knownStatsTitles_low, null);
            // simple last resort
            if(kidx < 0  && lower.indexOf(" statistics") >= 0) {
                kidx = 0;
            }
        }
        return (kidx >= 0);
    }
    static String[] finalRemovedStrs = {REAL_TEXT_FLAG, "<br>", "#prbn:"};

    static String[] lineEndRemovedStrs = {"<br>", REAL_TEXT_FLAG, "</font>"};



    /**
     * The method is static synchronized, so all callers are serialized on the class. Input
     * starting past the array end yields "".
     */
    public static synchronized String convertIMMLtoHtmlTableJFX(char[] txt, int offset, int length, CSStyleFile cssStyleFile, ConverterCache convCache)
    {
        if(offset >= txt.length) {
            return "";
        }
        StringBuilder outBuffer = convCache.getMainOutBuffer(4096);
        StringBuilder lineBuffer = convCache.getLineBuffer(1024);
        String oldHMLText;
        List<CSStyleFile.FontInfo> stdFonts = cssStyleFile.getTableStdRowFonts();
        // The default font size is that of the first standard row font, or 11 when none is
        // configured.
        int defaultFontSize = (stdFonts != null && stdFonts.size() >= 1)? stdFonts.get(0).font.getSize():11;

        IMDocument.convertIMMLtoHTML_Intern(txt, offset, length, REAL_TEXT_FLAG, outBuffer, defaultFontSize, lineBuffer, convCache.cmdDisplayListBuf);
        oldHMLText = outBuffer.toString();
        oldHMLText = outBuffer.toString();
        // outBuffer is cleared so it can be reused for the table output. The intermediate HTML
        // lives on in oldHMLText.
        outBuffer.setLength(0);

        return convertIMMLtoHtmlTableJFX(outBuffer, oldHMLText, cssStyleFile, convCache);
    }

    public static String convertIMMLtoHtmlTableJFX(StringBuilder outBuffer, String oldHMLText, CSStyleFile cssStyleFile, ConverterCache convCache)
    {
        outBuffer.setLength(0);

        Point ptRet = new Point(0,0);
        int maxColn = 2;
        // get out the #mbpb_start:" at the end
        int mbppStart = oldHMLText.indexOf("#mbpb_start:");
            String memProbeStr = "";
            if(mbppStart >= 0) {
                int mbppEnd = oldHMLText.indexOf("#mbpb_end:", mbppStart);
                if(mbppEnd < 0)
                    mbppEnd = oldHMLText.length();
                outBuffer.append(oldHMLText);
                mbppStart = StringUtils.indexOfLineStart(oldHMLText, mbppStart, true);
                mbppEnd = StringUtils.skipOverLineEnd(oldHMLText, mbppEnd, true);
                memProbeStr = oldHMLText.substring(mbppStart, mbppEnd);
                outBuffer.delete(mbppStart, mbppEnd);
                oldHMLText= outBuffer.toString();
                outBuffer.setLength(0);

            }

        String htmlStart = getHtmlStartBeforeTable();
        outBuffer.append( htmlStart);

        outBuffer.append("<body>\n");

        convCache.initialize(cssStyleFile);

        // do main conversion
        parseHTMLForStatusSections(outBuffer, oldHMLText, -1, cssStyleFile, convCache, ptRet);

        // handle probe-member table, if any
        if(!memProbeStr.isEmpty()) {
            StringBuilder lineBuff = convCache.getLineBuffer(256);
            // first redo table head
           makeTableTemplateHead("-member-probes", "Member Probes", "Member Probes", lineBuff, cssStyleFile, true);
            outBuffer.append("\n</table>\n");
            outBuffer.append(lineBuff.toString());

            outBuffer.append("</table>");
            makeMemberProbesTables( memProbeStr, cssStyleFile, convCache, ptRet);
        }

        // finalize
        handleTableEnd(outBuffer, true, ptRet);

        outBuffer.append("\n</body>\n</html>");
        String htmlStr = outBuffer.toString();
        // If the result fails the rough validation, the intermediate HTML is returned instead of
        // the table form.
        return (roughValidateTableHtml(htmlStr))? htmlStr: oldHMLText;
    }

    /**
     * Returns the position of the last "</table>" at or after the last "<table", or the buffer
     * length when there is none. For "<table><tr></tr></table>" this gives 16.
     */
    static int  getInsertPointInLastTable(StringBuilder bufferOut)
    {
        int startIndex = bufferOut.lastIndexOf("<table");
        if(startIndex < 0)
            startIndex = 0;
        int tabPos = bufferOut.indexOf("</table>", startIndex);
        int  lastEnd = -1;
        while(tabPos >= 0) {
            lastEnd = tabPos;
            tabPos += "</table>".length();
            tabPos = bufferOut.indexOf("</table>", tabPos);
        }
        if(lastEnd < 0)
            lastEnd = bufferOut.length();
        return lastEnd;
    }
    static String[] removedTableEnds = {"</table>"};
    // probeIndex: >= 0 means it is MEMBER probe tables,  < 0 means it is status tables
    static int parseHTMLForStatusSections(StringBuilder bufferOut, String arOldHMLText, int probeIndex, CSStyleFile cssStyleFile, ConverterCache convCache, Point ptRet)
    {
        int tableCount = 0;
        int rowCount  = 0;
        int maxColn  = 2;

        int lastMaxColumn = 1;

        StringBuilder tableBuff = convCache.getTableBuffer(true);
        boolean bCloseTable = true;
        int oddEvenRowIndex =  (( probeIndex < 0)? 0: 1);

        if(ptRet == null)
            ptRet = new Point(0,0);

        StringBuilder lineBuf = convCache.getLineBuffer(256);
        int index = getRealLineEnd(arOldHMLText, 0, lineBuf);
        String sectTitleLine = "";

        if(lineBuf.length() > 0) {
            sectTitleLine = lineBuf.toString();
            // redetermine section type in case it is stats
            isStatusTitleLine(sectTitleLine, ptRet, convCache);
        }

        bufferOut.setLength(0);

        // The first line was read above only to prime ptRet and the cache through
        // isStatusTitleLine. Parsing restarts at 0, so that line is handled again as the first
        // section.
        index  = 0; // start below
        while(index >= 0 && index < arOldHMLText.length())  {
            index = getTableHtmlConttent( arOldHMLText, index, lineBuf, tableBuff, ptRet, convCache);
            // When only the title carries the Reason marker, the title is prepended to the content
            // so createReasonTable sees it.
            if(lineBuf.indexOf(StrREASON) >= 0 && tableBuff.indexOf(StrREASON) < 0)
                tableBuff.insert(0, lineBuf);

            StringUtils.trimLeft(tableBuff, removedStrsFront_HtmlContent, false);

            // Command display sections keep their <pre> tags so their preformatted layout
            // survives.
            if(lineBuf.indexOf("#cmd_display_start:") < 0) {
                StringUtils.removeHtmlTag(lineBuf, 0, "pre", false);
                StringUtils.removeHtmlTag(tableBuff, 0, "pre", false);
            }

            // The title must be taken from lineBuf here, because getRealLineEnd at line 196
            // overwrites lineBuf with the last-updated line.
            sectTitleLine = lineBuf.toString();
            String sectHtmlStr = tableBuff.toString();
            String lastUpatedStr = "";
            int lastUpdateIndex = sectHtmlStr.indexOf(StrlastUpdated);
            if(lastUpdateIndex < 0)
                lastUpdateIndex = sectHtmlStr.indexOf(StrlastUpdate_localized);
            // The last-updated line is cut out from the HTML line end before it to the end of its
            // own line. It is reinserted later at the end of the section's table, after a spacer
            // row.
            if(lastUpdateIndex >= 0) { // remove the last updated portion
                tableBuff.setLength(0);
                tableBuff.append(sectHtmlStr);
                int le = getRealLineEnd( sectHtmlStr, lastUpdateIndex, lineBuf);
                                    // delete EOLs before last updated
                int fs = StringUtils.walkBackUntilStrings(sectHtmlStr, StringUtils.HTML_LINE_ENDS, lastUpdateIndex, 0, ptRet);

                lastUpatedStr = lineBuf.toString();
                tableBuff.delete(fs, le);

                sectHtmlStr = tableBuff.toString();
            }

            // 1st table ends last sect and begin a new sect
            if(sectTitleLine.indexOf("#cmd_display_start:") < 0) {
                if(tableCount > 0 && probeIndex < 0) {
                    int incrRow = handleTableEnd(bufferOut, true, ptRet);
                    rowCount -= incrRow;
                }
                else if(tableCount > 0 && probeIndex >= 0) {   // remove end from main table
                    // Member sections continue in the same outer table, so its closing tag is
                    // trimmed. A spacer row is added unless the last line is empty or a
                    // last-updated line. Row parity then restarts at 1.
                    StringUtils.trimRight(bufferOut, removedTableEnds, true);
                    if(!isLastLineEmptyOrLastUpdate(bufferOut)) {
                        insertEmptySpaceRow( tableBuff, probeIndex, rowCount, oddEvenRowIndex);
                        bufferOut.append("\n\t" + tableBuff.toString());
                    }
                    oddEvenRowIndex = 1;
                }
            }

            tableBuff.setLength(0);



            int incrRow = 0;
            if( probeIndex >= 0 && sectTitleLine.indexOf("#cmd_display_start:") < 0) {
                // Each member-probe section becomes an inner table inside one row.
                // $max-coln-count$ is filled in at line 380, once every section has been seen and
                // maxColn is final.
                bufferOut.append("\n<tr>\n<td colspan=\"$max-coln-count$\">\n<table style=\"width: 100%;\" cellpadding=\"0\" cellspacing=\"0\">");
            }

            if( sectTitleLine.indexOf("#cmd_display_start:") >= 0) {
                if(sectHtmlStr.indexOf("#pwstdout_start:") >= 0)
                    sectHtmlStr = StringUtils.removeSubStrAll(sectHtmlStr, "#pwstdout_start:", 0);
                if(sectHtmlStr.indexOf("#pwstdout_end:") >= 0)
                    sectHtmlStr = StringUtils.removeSubStrAll(sectHtmlStr, "#pwstdout_end:", 0);

                // If a command section has no body, its title line becomes the body and the title
                // falls back to "Command Display".
                if(sectHtmlStr.isEmpty()) {
                    sectHtmlStr = sectTitleLine;
                    sectTitleLine = "Command Display";
                }
                // The current parity is saved before the bump below, so the spacer row keeps the
                // preceding row's parity.
                int sRow = oddEvenRowIndex;

                if(tableCount > 0 && probeIndex >= 0) {
                    oddEvenRowIndex++;
                    rowCount++;
                }
                incrRow = makeCommandDisplayRows( tableBuff, oddEvenRowIndex, sectTitleLine, sectHtmlStr, probeIndex, cssStyleFile, convCache, ptRet);
                if(incrRow > 0) {
                    String key = tableBuff.toString();
                    String cmdKey = convCache.getCmdNReasonCache().saveCmdDisplayString(key, probeIndex);

                    insertEmptySpaceRow(lineBuf, probeIndex, rowCount, sRow);
                    oddEvenRowIndex++;
                    rowCount++;

                    if(probeIndex >= 0) {
                        StringUtils.replaceSubStrAll(lineBuf, 0, "$col$coltotal$-max-colns$", "$max-coln-count$");
                        bufferOut.append("\n" + lineBuf);
                        bufferOut.append("\n<tr><td colspan=\"$max-coln-count$\">\n").append(cmdKey).append("\n</td></tr>\n");
                    }
                    else {
                        StringUtils.replaceSubStrAll(lineBuf, 0, "$col$coltotal$-max-colns$", "" + lastMaxColumn);
                        // If the output already ends in a table, the spacer row goes before that
                        // closing tag so it stays inside the last table.
                        if(!StringUtils.isEndingWith(bufferOut, "</table>", true)) {
                            bufferOut.append("\n" + lineBuf);
                        }
                        else {
                            int insertIndex = bufferOut.lastIndexOf("</table>", bufferOut.length());
                            if(insertIndex >= 0) {
                                bufferOut.insert(insertIndex, "\n" + lineBuf);
                            }
                            else {
                                bufferOut.append("\n" + lineBuf);
                            }
                        }
                        makeEmptyCellWrapper(lineBuf, oddEvenRowIndex, lastMaxColumn);
                        // This relies on makeEmptyCellWrapper emitting a "</td". Without it, k is
                        // -1 and substring throws. The command key is placed inside that cell.
                        int k = lineBuf.indexOf("</td");
                        String firstOne = lineBuf.substring(0,k);
                        String res  = lineBuf.substring(k);

                        bufferOut.append("\n" + firstOne).append(cmdKey).append(res);
                        bufferOut.append("\n");
                    }

                    tableCount++;
                    rowCount += incrRow;
                    oddEvenRowIndex += incrRow;
                    if(maxColn < ptRet.y)
                        maxColn = ptRet.y;

                }
                tableBuff.setLength(0);
            }
            else {
                if( sectTitleLine.indexOf("#stats_ttl:") < 0 && !isStatisticTittle(sectTitleLine)) {
                    if( sectTitleLine.indexOf(StrREASON) >= 0 ||  sectTitleLine.indexOf(StrREASON_localized)  >= 0) {
                        incrRow = createReasonTable(  tableBuff, oddEvenRowIndex, sectHtmlStr,  probeIndex, cssStyleFile, convCache);
                        rowCount += incrRow;
                        oddEvenRowIndex += incrRow;

                    }
                    else {
                        incrRow = makeReguarTableRows(  tableBuff,  sectTitleLine,  sectHtmlStr,  probeIndex, cssStyleFile, convCache, ptRet);
                        rowCount += incrRow;
                        oddEvenRowIndex += incrRow;
                        if(ptRet != null && maxColn < ptRet.y)
                            maxColn = ptRet.y;
                        lastMaxColumn  = ptRet.y;
                    }
                }
                else { // statistics tables
                        // sectHtmlStr now contains tab data
                    bCloseTable = true;
                    int hdrIndex= sectHtmlStr.indexOf("#stats_hdr=");
                    if(hdrIndex >= 0) {
                        hdrIndex += "#stats_hdr=".length();
                    }
                    else {
                            // when it was in directive form #stats_col =1
                        hdrIndex = sectHtmlStr.indexOf("#stats_col=");
                        if(hdrIndex >= 0) {
                            hdrIndex += "#stats_col=".length();
                        }
                    }
                    int headerCol = 1;
                    // A header column count may follow "#stats_hdr=" or "#stats_col=", and 1 is
                    // used when no digits follow. For example, "#stats_hdr=3" gives headerCol 3
                    // and raises maxColn to at least 3.
                    if(hdrIndex >= 0 && hdrIndex < sectHtmlStr.length() && Character.isDigit(sectHtmlStr.charAt(hdrIndex))) {
                        String col = StringUtils.getDigitsAt(sectHtmlStr, hdrIndex, false);
                        headerCol = StringUtils.strToInt32(col, 0);
                        if(headerCol > maxColn)
                            maxColn = headerCol;
                    }
                    String statsTableName = isStatusTitleLine(sectTitleLine, ptRet, convCache);
                    incrRow = makeStatisticTable( tableBuff,  statsTableName, sectHtmlStr, headerCol,  cssStyleFile, probeIndex, convCache, bCloseTable, ptRet);
                    rowCount += incrRow;
                    oddEvenRowIndex += incrRow;
                    lastMaxColumn  = ptRet.y;
                }
            }

            int lastUpdateLineInsertPos = -1;
            if(tableBuff.length() > 0) {
                // This is the offset the "</table>" will have once "\n" and tableBuff are
                // appended. For example, if bufferOut is 100 long and "</table>" sits at 40 in
                // tableBuff, the position is 141.
                int ind = tableBuff.lastIndexOf("</table>");
                if(ind >= 0)
                    lastUpdateLineInsertPos = bufferOut.length() + 1 + ind;
                bufferOut.append("\n" + tableBuff.toString());
            }


             if(!lastUpatedStr.isEmpty()) {
                 // get last table end first, if not yet
                 int k = lastUpdateLineInsertPos;
                 if(k < 0)
                    k = getInsertPointInLastTable(bufferOut);
                 // oddEvenRowIndex is adjusted against the class of the last emitted row so that
                 // row alternation continues across the inserted rows.
                 boolean lastIsEven = lastRowIsEvenRow(bufferOut);
                 if(lastIsEven && oddEvenRowIndex % 2 == 0)
                    oddEvenRowIndex++;
                 else if(!lastIsEven && oddEvenRowIndex % 2 == 1)
                     oddEvenRowIndex++;
                 //   insert an empty row
                 insertEmptySpaceRow(tableBuff, probeIndex, rowCount, oddEvenRowIndex);
                 StringUtils.replaceSubStrAll(tableBuff, "$coltotal$", "" + lastMaxColumn);
                 rowCount++;
                 oddEvenRowIndex++;
                 bufferOut.insert(k, "\n" + tableBuff.toString());
                 // Step past the "\n" and the spacer row so the last-updated line lands after it.
                 k = k + 1 + tableBuff.length();

                 makeLastUpdateLine(tableBuff, lastUpatedStr,  oddEvenRowIndex, probeIndex, convCache);
                 StringUtils.replaceSubStrAll(tableBuff, "$coltotal$", "" + lastMaxColumn);
                 rowCount++;
                 oddEvenRowIndex++;
                 bufferOut.insert(k, "\n" + tableBuff.toString());
             }

            if( probeIndex >= 0 && sectTitleLine.indexOf("#cmd_display_start:") < 0) {
                bufferOut.append("\n</table>\n</td>\n</tr>\n");
            }

            tableCount++;
        }
        if(probeIndex >= 0) {
            StringUtils.replaceSubStrAll(bufferOut, "$max-coln-count$", "" + maxColn);
        }
        conditionallyRemoveTEXT_FLAGS(bufferOut, 0);
        StringUtils.removeSubStrAll(bufferOut, "<br>", 0);
        // now we must put back the CMD display strings
        convCache.getCmdNReasonCache().restoreCmdDisplayStrs(bufferOut, probeIndex, maxColn);

        convCache.finalizeTableInfos(probeIndex, bufferOut);

        // do final replacements
        doFinalReplacements( bufferOut, cssStyleFile, maxColn, probeIndex, false, true);
        // ptRet.y returns the widest column count. The return value is the number of rows emitted.
        if(ptRet != null)
            ptRet.y = maxColn;
        return rowCount;
    }

    /**
     * Only the class attribute of the last '<tr class="' tag is inspected. The result is false
     * when there is no such tag or when its quote is not closed.
     */
    static boolean lastRowIsEvenRow(StringBuilder buff)
    {
        boolean ret = false;
        int k = buff.lastIndexOf("<tr class=\"");
        if(k >= 0) {
            int e = buff.indexOf("\">", k);
            if(e >= 0) {
                int k3 = buff.indexOf("even-row", k);
                ret = (k3 >= k && k3 < e);
            }
        }
        return ret;
    }
        // replaces each run of REAL_TEXT_FLAG with a single space and makes sure
        // every anchor start tag is followed by whitespace
    static void conditionallyRemoveTEXT_FLAGS(StringBuilder  builder, int startIndex)
    {
        if(startIndex < 0)
            startIndex = 0;
        int  index = builder.indexOf( REAL_TEXT_FLAG, startIndex);
        while(index >= 0) {
            int index4 = StringUtils.skipSpacesForward(builder, index + REAL_TEXT_FLAG.length(), -1);
            // Spaces between consecutive flags are absorbed as well. For example, "a$TX$ $TX$b"
            // becomes "a b".
            while( index4 >= 0 && builder.indexOf( REAL_TEXT_FLAG, index4 ) == index4) {
                index4 = StringUtils.skipSpacesForward(builder, index4 + REAL_TEXT_FLAG.length(), -1);
            }

            builder.replace(index, index4, " ");
            index =  builder.indexOf( REAL_TEXT_FLAG, index);
        }
        // For example, '<a href=x>link' becomes '<a href=x> link'.
        index =  builder.indexOf( "<a ", startIndex);
        while(index >= 0) {
            int index4 = builder.indexOf(">", index + 1);
            if( index4 >= 0 && index4 + 1 < builder.length() &&  " \n\r\t".indexOf(builder.charAt(index4 + 1)) < 0) {
                builder.insert(index4 + 1, ' ');
            }
            index =  builder.indexOf( "<a ", index + "<a ".length());
        }

    }
    /**
     * The count is 1 plus each colon that is followed, after spaces, by a closing tag. For
     * example, "<b>Name:</b> x <b>Type: </b> y" gives 3, and a line with no colon gives 1.
     */
    static int estimateColumnCountMax(String  strLine)
    {
        int k = strLine.indexOf(':', 0);
        if(k < 0)
            return 1;
        int cc = 1;
        while(k >= 0) {
            int k2 = StringUtils.skipSpacesForward(strLine, k + 1);
            if(k2 < strLine.length() && strLine.startsWith("</", k2))
                cc++;
            k = strLine.indexOf(':', k2);
        }
        return cc;
    }
    static int makeReguarTableRows(StringBuilder tableBufOut, String titleLine, String tableContent, int probeIndex, CSStyleFile cssStyleFile, ConverterCache convCache, Point ptRet)
    {
        String currentTableType = "";

        // cleanOutStatusTags writes into tableBufOut, so the cleaned text must be copied out
        // before the buffer is cleared at line 465.
        if(cleanOutStatusTags(tableBufOut, titleLine))
            titleLine = tableBufOut.toString();
        if(cleanOutStatusTags(tableBufOut, tableContent))
            tableContent = tableBufOut.toString();

        String tabeTemplateName = (( probeIndex < 0)? "main-status" :"member-probe");
        currentTableType = StringUtils.getPureTextWithNoHtmlTag3(titleLine, " \n\r\t:;,", REAL_TEXT_FLAG, 1);
        String tableId = makeTableItemID(currentTableType, 32);

        ImmConverterHelpers.HtmlTableInfo tableInfo = convCache.getTableInfo(tableId, probeIndex, false);

        StringBuilder lineBuff = convCache.getLineBuffer(512);
        tableBufOut.setLength(0);

        convCache.detectTabularStructure( tableContent, tableInfo);

        if(probeIndex < 0) {
            makeTableTemplateHead( tabeTemplateName, tableId, titleLine, tableBufOut, cssStyleFile, true);
        }
        else {
            ImmlToHtmlTableConverter.makeProbeSubtitleRow(probeIndex,false,  titleLine,  tableBufOut);
        }

        int rowCnt =  tableInfo.getRowCount();

        int colnCnt = tableInfo.getColnCount();

        for(int k=0; k < rowCnt; k++) {
            makeMainRegularRow(  lineBuff, currentTableType, k, convCache, tableInfo);
            tableBufOut.append("\n" + lineBuff.toString());
        }
        StringUtils.replaceSubStrAll(tableBufOut, "$coltotal$", "" +  colnCnt);

        // ptRet.y carries the column count back to the caller. The return value is the row count.
        if(ptRet != null)
            ptRet.y = colnCnt;
        return rowCnt;
    }



    static void replaceStatusColor(StringBuilder stringBuf, String statusKey, String aNewColorStr)
    {
            String oldSearch = ">" + statusKey + "</font>";
            int tabPos = stringBuf.indexOf(oldSearch);
            if(tabPos < 0)
                return;

            int tabPos2 = tabPos;
            // Step back over "<font" so the span starts at the tag itself.
            tabPos = StringUtils.walkBackUntilString(stringBuf, "<font", tabPos2);
            tabPos = tabPos - "<font".length();

            String strBefore = stringBuf.substring(tabPos, tabPos2);
            // The old color runs from the first '#' up to the tag's '>'. The call does nothing
            // when there is no '#' or when the color already matches, ignoring case.
            int k = strBefore.indexOf('#');
            if(k < 0)
                return;
            String oldColor = strBefore.substring(k);
            if(oldColor.equalsIgnoreCase(aNewColorStr))
                return;
            String replacement = strBefore.substring(0, k) + aNewColorStr +oldSearch;
            oldSearch = strBefore + oldSearch;

            // Every occurrence of this exact font tag and key is recolored.
            StringUtils.replaceSubStrAll(stringBuf, 0, oldSearch, replacement);
    }

}
