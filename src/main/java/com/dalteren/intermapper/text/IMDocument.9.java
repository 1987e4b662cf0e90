package com.dalteren.intermapper.text;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.text.DefaultStyledDocument;

public final class IMDocument extends DefaultStyledDocument
                        implements BoundPropertyChanges
{
    
    private static final char[] ZERO_SAPCE1_CHARS;
    
    private static String[] knownTags;

    public static int getRealLength(char[] txt) {
        int txtLen = 0;
        if (txt != null && txt.length > 0) {
            while (txtLen < txt.length && txt[txtLen] != 0x00)
                txtLen++;
        }
        return txtLen;
    }
    
    /**
     * Really dumb pattern search (a.k.a not very efficient)
     */
    public static int indexOfSubPattern(char[] txt, int len, int offset, char[] subPattern) {
        if (txt != null && subPattern != null && subPattern.length > 0 //
                && txt.length >= subPattern.length) {

            if (subPattern.length == 1)
                return indexOfChar(txt, len, offset, subPattern[0]);

            int maxLen = Math.min(txt.length, len);

            int maxSearch = maxLen - subPattern.length;
            for (int k = offset; k <= maxSearch; k++) {
                if (txt[k + 1] == subPattern[1] && txt[k] == subPattern[0]) {
                    int j = 2;
                    while (j < subPattern.length && txt[k + j] == subPattern[j])
                        j++;
                    if (j >= subPattern.length)
                        return k;
                }
            }
        }
        return -1;
    }

    public static int indexOfChar(char[] txt, int len, int offset, char cch) {
        if (txt != null && len > 0) {
            int maxLen = Math.min(txt.length, len);
            int k = offset;
            while (k < maxLen && txt[k] != cch)
                k++;
            if (k < maxLen)
                return k;
        }
        return -1;
    }

    private static boolean canTryIMMLTextFix(char[] txt, int len) {
        int offset = indexOfChar(txt, len, 0, ':');
        if (offset < 0) return false;
        
        //start looking for the pattern a little before the first ':'
        offset = Math.max(offset - ZERO_SAPCE1_CHARS.length - 16, 0);
        
        int maxLen = Math.min(txt.length, len);
        int k = indexOfSubPattern(txt, maxLen, offset, ZERO_SAPCE1_CHARS); //look for it from the front
        int tryCount = 2;
        int kAfter = k + ZERO_SAPCE1_CHARS.length;
        while (k > 0 && tryCount >= 0 && kAfter < maxLen) {
            
            //':' directly before the pattern
            if (txt[k-1] == ':')
                return true;
            //':' directly after the pattern
            if (txt[kAfter] == ':')
                return true;
            
            //':' followed by spaces, then the pattern
            if (txt[k-1] == ' ') {
                int t = k-1;
                while (t >= 0 && txt[t] == ' ') t--;
                if (t>=0 && txt[t] == ':')
                    return true;
            }

            //the pattern followed by spaces, then ':'
            if (txt[kAfter] == ' ') {
                int t = kAfter;
                while (t < maxLen && txt[t] == ' ') t++;
                if (t<maxLen && txt[t] == ':')
                    return true;
                
                kAfter = t;
            }
            
            //try to look further away from the ':'...
            k = indexOfSubPattern(txt, maxLen, kAfter, ZERO_SAPCE1_CHARS);
            kAfter = k + ZERO_SAPCE1_CHARS.length;
            
            tryCount--;
        }
        
        return false;
    }

    /**
     * Unescapes \\, \n and \xNN sequences; any other escaped tag is removed.
     * @param imml
     * @return the unescaped IMML string
     */
    public static final String unescapeIMML(String imml) {
        Pattern tagPattern = Pattern.compile("\\\\([nt\\\\]|(?:x(?:[a-fA-F0-9][a-fA-F0-9])+)|(?:[^\\\\]|(\\\\x(?:[a-fA-F0-9][a-fA-F0-9])+))+\\\\?)");
        Matcher m = tagPattern.matcher(imml);
        if (m.find()) {
            StringBuffer newIMML = new StringBuffer(imml.length());
            char [] entityBuf = null;
            do {
                String group = m.group(1);
                if (group != null) {
                    if ("\\".equals(group)) {
                        m.appendReplacement(newIMML, "\\\\");
                    }
                    else if ("n".equals(group)) {
                        m.appendReplacement(newIMML, "\n");
                    }
                    else if (group.charAt(0)=='x') {
                        int groupLen = group.length()+1;
                        if (entityBuf == null || entityBuf.length < groupLen) entityBuf = new char[groupLen];
                        entityBuf[0] = '\\';
                        group.getChars(0, groupLen-1, entityBuf, 1);
                        parseEntity(entityBuf, 0, entityBuf.length);
                        m.appendReplacement(newIMML, String.valueOf(entityBuf[0]));
                    } else {
                        m.appendReplacement(newIMML, "");
                    }
                }
            } while (m.find());
            m.appendTail(newIMML);
            imml = newIMML.toString();
        }
        return imml;
    }
    

    public static final String escapeIMML(String text)
    {
        char[] txt = text.toCharArray();
        int len = txt.length;
        StringBuilder str = new StringBuilder(len);
        int start = 0;
        for (int i = 0; i < len; i++) {
            char ch = txt[i];
            
            if (ch == '\\') {
                str.append(txt, start, i-start).append('\\');
                start = i;
            }
        }
        
        return str.append(txt, start, len-start).toString();
    }
    
    /**
     * Warning: Has to open & close a PrintWriter, so do not use in performance critical code
     * @param fileName
     * @param text
     */
    public static void saveTextToFile(String fileName, String text)
    {
        if (fileName != null && !fileName.isBlank()) {
            try {
                File file;
                File test = new File(fileName);
                if (test.isAbsolute()) 
                    file = test;
                else
                    file = new File(CDebug.getDebugDirectory(), fileName);
                String path = file.getAbsolutePath();
                CDebug.info("IMDocument 3", "Saved status text "+path);
                try (PrintWriter writer = new PrintWriter(file, "UTF-8")) {
                    writer.write(text);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Warning: Has to open & close a PrintWriter, so do not use in performance critical code
     * @param fileName
     * @param txt
     * @param offset
     * @param length
     */
    public static void saveTextToFile(String fileName, char[] txt, int offset, int length)
    {
        if (fileName != null && !fileName.isBlank()) {
            saveTextToFile(fileName, new String(txt, offset, length));
        }
    }
    
    
    private static void appendHtmlText(StringBuilder sb, char[] txt, int start, int len) {
        for (int k = start; k < start + len; k++) {
            char c = txt[k];
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c);
            }
        }
    }

    static int searchForCmdDisplaySections(final char[] txt, final int offset, final int length, List<String> cmdDisplayList, StringBuilder tempBuf) {
        
        tempBuf.setLength(0);
        tempBuf.append(txt, offset, length);
        
        int startIndex = tempBuf.indexOf("\\#cmd_display_start:\\");
        int count = 0;
        int firstStartIndex = startIndex;
        while (startIndex >= 0) {
            int endIndex = tempBuf.indexOf("\\#cmd_display_end:\\", startIndex + "\\#cmd_display_start:\\".length());
            if (endIndex < 0) endIndex = length;
            String savedContent = tempBuf.substring(startIndex + "\\#cmd_display_start:\\".length(), endIndex);
            cmdDisplayList.add(savedContent);

            //put a marker in the IMML that is replaced in 2nd pass
            String substitute = "$cmd_txt"+count+"$";
            count++;
            tempBuf.delete(startIndex + "\\#cmd_display_start:\\".length(), endIndex);
            tempBuf.insert(startIndex + "\\#cmd_display_start:\\".length(), substitute);

            //keep on looking
            final int nextStart = startIndex + "\\#cmd_display_start:\\".length() + substitute.length() + "\\#cmd_display_end:\\".length();
            startIndex = tempBuf.indexOf("\\#cmd_display_start:\\", nextStart);
        }

        final int returnLen = tempBuf.length();

        if (count > 0) {
            //erase the existing text before the first section
            tempBuf.delete(0, firstStartIndex);
            //put back the modified text (with $cmd_txt0$, $cmd_txt1$,.. etc)
            System.arraycopy(tempBuf.toString().toCharArray(), 0, txt, firstStartIndex, tempBuf.length());
            //continue with processing in common code path
            int zeroOutLen = Math.min(10, length - returnLen);
            for (startIndex = 0; startIndex < zeroOutLen; startIndex++)
                txt[returnLen + startIndex] = 0;
        }
        
        return returnLen; //return new length
    }
    
    /**
     * Converts IMML text (alerts, status or popup text) into HTML, written to stringBuffer.
     * 
     * @return the length of the HTML in stringBuffer
     */
    public static int convertIMMLtoHTML_Intern(char[] txt, int offset, int length,
            String realTextFlag, StringBuilder stringBuffer,
            final int defaultFontSize, StringBuilder tempBuf, List<String> cmdDisplayList) {

        boolean isUnderlined = false;
        boolean isItalic = false;
        boolean isBold = false;
        boolean monospaced = false;

        int underlineStart = 0;
        int italicStart = 0;
        int boldStart = 0;
        int monoStart = 0;
        int colorStart = 0;
        int sizeStart = 0;

        int size = Math.max(defaultFontSize, 9);
        Color color = Color.black;

        boolean addedHyperLink = false;
        boolean addedUnderLineU = false;
        boolean useSansSerif = false;

        String link = null;

        stringBuffer.setLength(0);
        stringBuffer.append("<html><font face=sans-serif>"); 
        if (tempBuf == null) tempBuf = new StringBuilder(); 

        if (cmdDisplayList != null) {
            //try to keep \\#cmd_display_start\\\\  ...  \\#cmd_display_end\\ out of alerts text table
            cmdDisplayList.clear();
            length = searchForCmdDisplaySections(txt, offset, length, cmdDisplayList, tempBuf);
        }

        int start = 0;
        for (int i = offset; i < length; i++)
        {
            char ch = txt[i];
            if (ch == '\\') {
                ch = txt[i + 1];

                if (ch == '\\') { // remove 1 backslash
                    length--;
                    System.arraycopy(txt, i + 1, txt, i, length - i);
                    i = i - 1;
                } else if (ch == 'n') { //newline
                    txt[i] = '\n';
                    length--;
                    System.arraycopy(txt, i + 1, txt, i, length - i);
                    i = i - 1;
                } else if (ch == 't') { //tab
                    txt[i] = '\t';
                    length--;
                    System.arraycopy(txt, i + 1, txt, i, length - i);
                } else if (ch == 'x') {
                    length = parseEntity(txt, i, length);
                    i = i-1;
                } else {
                    int end = i;
                    if (!StringUtils.allSpaces(txt, start, i - start)) {
                        if (realTextFlag != null && !realTextFlag.isEmpty()) {
                            stringBuffer.append(realTextFlag);
                            appendHtmlText(stringBuffer, txt, start, i - start);
                        } else {
                            appendHtmlText(stringBuffer, txt, start, i - start);
                        }
                    }

                    start = i;
                    if (isUnderlined) {
                        if (addedHyperLink) {
                            stringBuffer.append("</a>");
                        } else if (addedUnderLineU) {
                            stringBuffer.append("</u>");
                        }
                        isUnderlined = false;
                    }

                    int newSize = size;
                    boolean newMono = monospaced;
                    Color newColor = color;
                    boolean newBold = isBold;
                    boolean newItalic = isItalic;
                    boolean newUnderline = isUnderlined;
                    boolean clearState = false;

                    for (i = i + 1; (i < length) && (ch != '\\'); i++) {
                        ch = txt[i];
                        switch (ch) {
                        case '!': 
                            clearState = true;
                            break;
                        case '-': 
                            newSize--;
                            clearState = false;
                            break;
                        case '+': 
                            newSize++;
                            clearState = false;
                            break;
                        case 'u':
                        case 'U':
                            newUnderline = !clearState;
                            clearState = false;
                            break;
                        case 'b':
                        case 'B':
                            newBold = !clearState;
                            clearState = false;
                            break;
                        case 'p':
                        case 'P':
                            newBold = false;
                            newItalic = false;
                            newUnderline = false;
                            clearState = false;
                            break;
                        case 'm':
                        case 'M':
                            newMono = true;
                            useSansSerif = false;
                            clearState = false;
                            break;
                        case 'g':
                        case 'G':
                            newMono = false;
                            useSansSerif = true;
                            clearState = false;
                            break;
                        case 'i':
                        case 'I':
                            newItalic = !clearState;
                            clearState = false;
                            break;
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                            newColor = getIMMLColor(ch);

                            clearState = false;
                            break;
                        case '#':
                        case '=': {
                            //add a URL probably relative or possibly incorrectly specified
                            //#stats_(link:text)\\
                            int len = i + 1;
                            while (len < length && txt[len] != '\\') //look for next backslash
                                len++;

                            link = new String(txt, i, len - i);
                            i = len; //advance pointer, fast forward
                            ch = '\\'; //to break while loop

                            String tagStr = link.toLowerCase();
                            if (StringUtils.findStringInArray(knownTags, tagStr, true) >= 0 || tagStr.startsWith("\\#cmd_display_start:\\")) {
                                stringBuffer.append(tagStr);
                                link = "";
                            } else if (tagStr.startsWith("#stats_") && tagStr.indexOf(':') > 0) {
                                stringBuffer.append(tagStr);
                                link = "";
                            }

                            break;
                        }
                        default: 
                            clearState = false;
                        }

                    }

                    if (newSize != size) {
                        if (sizeStart != 0) { 
                            stringBuffer.append("</font>");
                        }
                        size = newSize;
                        stringBuffer.append("<font size=").append(size);
                        if (useSansSerif)
                            stringBuffer.append(" face=").append("\"").append("SansSerif").append("\"");
                        stringBuffer.append('>');
                        sizeStart = end;

                    }

                    if (newMono != monospaced) {
                        if (monospaced)  stringBuffer.append("</pre>");
                        else  stringBuffer.append("<pre>");

                        monoStart = end;
                        monospaced = newMono;
                    }
                    if (newBold != isBold) {
                        if (isBold)  stringBuffer.append("</b>");
                        else  stringBuffer.append("<b>");
                        boldStart = end;
                        isBold = newBold;
                    }
                    if (newItalic != isItalic) {
                        if (isItalic) stringBuffer.append("</i>");
                        else  stringBuffer.append("<i>");
                        italicStart = end;
                        isItalic = newItalic;
                    }

                    if (newColor != color) {
                        if (colorStart != 0) stringBuffer.append("</font>");

                        color = newColor;

                        if (!color.equals(Color.black)) {
                            stringBuffer.append("<font color=#");
                            String colorStr = StringUtils.awtColorToStr(color, false);
                            stringBuffer.append(colorStr);
                            stringBuffer.append('>');
                        }
                        colorStart = end;
                    }

                    if (newUnderline != isUnderlined) {
                        addedHyperLink = false;
                        addedUnderLineU = false;
                        if (link == null) link = "";
                        if (link.isEmpty() || link.endsWith(":")) {
                            stringBuffer.append("<u>");
                            addedUnderLineU = true;
                        } else {
                            stringBuffer.append("<a href=").append("\"");
                            appendHtmlText(stringBuffer, link.toCharArray(), 0, link.length());
                            stringBuffer.append("\">");
                            addedHyperLink = true;
                        }
                        link = null;
                        underlineStart = end;
                        isUnderlined = newUnderline;
                    }

                    //remove the tag from the text
                    int len = length - i;
                    System.arraycopy(txt, i, txt, end, len);
                    length -= i - end;
                    i = end - 1;
                }
            }
            else if (ch == '\n') {
                appendHtmlText(stringBuffer, txt, start, i - start);
                start = i + 1;
                stringBuffer.append("<br>");
            }
            else if (ch == '\r') {
                if (txt[i + 1] == '\n' || txt[i - 1] == '\n') {
                    length--;
                    System.arraycopy(txt, i + 1, txt, i, length - i);
                } else {
                    txt[i] = '\n';
                }
                i--;
            }
        }

        if (start < length) {
            appendHtmlText(stringBuffer, txt, start, length - start);
        }
        if (isUnderlined) {
            if (underlineStart < length) {
                if (addedHyperLink) stringBuffer.append("</a>");
                else if (addedUnderLineU) stringBuffer.append("</u>"); 
            }
        }

        if (sizeStart < length && sizeStart > 0) stringBuffer.append("</font>");
        if (monospaced) {if (monoStart < length) stringBuffer.append("</pre>");}
        if (isBold) {if (boldStart < length) stringBuffer.append("</b>");}
        if (isItalic) {if (italicStart < length) stringBuffer.append("</i>");}
        if (colorStart < length && colorStart > 0) stringBuffer.append("</font>");
        stringBuffer.append("</font></html>");
        
        if (cmdDisplayList != null && cmdDisplayList.size() > 0) {
            StringBuilder localBuf = new StringBuilder();

            //replace the markers with the converted command display sections
            for (int index = cmdDisplayList.size()-1; index >= 0 ; --index) {
                tempBuf.setLength(0);
                String content = cmdDisplayList.get(index);

                String key = "$cmd_txt"+index+"$";
                convertIMMLtoHTML_Intern2(content.toCharArray(), 0, content.length(), realTextFlag, tempBuf, defaultFontSize, localBuf);
                StringUtils.replaceSubStrAll(stringBuffer, key, tempBuf.toString()+(realTextFlag != null ? realTextFlag : ""));
            }
        }
        
        StringUtils.replaceSubStrAll(stringBuffer, "</font>$TX$:</font>", ":</font>");
        StringUtils.replaceSubStrAll(stringBuffer, "</font>$TX$: </font>", ":</font>");

        StringUtils.replaceSubStrAll(stringBuffer, "$TX$<b></font><font", "</font>$TX$<b><font");

        StringUtils.replaceSubStrAll(stringBuffer, "<br>$TX$</font>", "<br>");

        StringUtils.replaceSubStrAll(stringBuffer, "<br></pre></font>", "<br>");
        StringUtils.replaceSubStrAll(stringBuffer, "<br></font>", "<br>");
        
        return stringBuffer.length();

    }
    
}
