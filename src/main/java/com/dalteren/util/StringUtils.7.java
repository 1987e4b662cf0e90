package com.dalteren.util;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringUtils
{

    /**
     * Sets attrValue on the first attrName found inside an htmlTag tag from startIndex on, editing
     * builder in place, and returns false when no tag holds it. With extraSubStr, only tags found
     * by searching back from an occurrence of extraSubStr are tried.
     */
    public static boolean setHtmlAttribute(StringBuilder builder, int startIndex, String htmlTag, String attrName, String extraSubStr, String attrValue)
    {
        String startTag1 = "<" + htmlTag + " ";
        String startTag2 = "<" + htmlTag + ">";
        String endTag1 = "</" + htmlTag + ">";
        String endTag2 = "/>";

        if (extraSubStr != null && !extraSubStr.isEmpty())
        {  // 如果有extraSubStr字串, 必須和startTag在同一個Tag裏
            for (int strIndex = builder.indexOf(extraSubStr, startIndex); strIndex >= 0; strIndex = builder.indexOf(extraSubStr, strIndex + extraSubStr.length())) 
            {
                int tagStart = maxPosOfSubStrsBack(builder.toString(), strIndex, startTag1, startTag2, null);
                if (tagStart >= 0)
                {  // 找到包括extraSubStr的起始tag
                    // Both opener forms are "<" + tag plus one character, so advancing by
                    // startTag1.length() is correct whichever form matched.
                    tagStart += startTag1.length();
                    // 再往後找Tag的結尾(可能為</tag>或"/>")
                    int tagEnd = minPosOfSubStrs2(builder, tagStart, endTag1, endTag2, null);
                    // With no "</tag>" or "/>" ahead, the next '>' bounds the tag.
                    if (tagEnd < 0)
                        tagEnd = builder.indexOf(">", tagStart);
                    if (tagEnd > tagStart)
                    {
                        int attrStart = builder.indexOf(attrName, tagStart);
                        // A match past tagEnd belongs to a later tag and is ignored.
                        if ((attrStart >= 0) && (attrStart < tagEnd))
                        {
                            replaceFirstAttrbuteValue(builder, attrStart, tagEnd, attrValue);
                            return true;
                        }
                    }
                    // 找到包括extraSubStr的起始tag, 但卻找不到attrName, 繼續找其它起始Tag
                }
            }
        }
        else
        {
            // The next search starts from tagStart after the body has moved it past the opener, so
            // each pass finds a later tag and the loop ends.
            for (int tagStart = minPosOfSubStrs2(builder, startIndex, startTag1, startTag2, null); tagStart >= 0; tagStart = minPosOfSubStrs2(builder, tagStart, startTag1, startTag2, null)) 
            {  // 找到起始tag
                tagStart += startTag1.length();
                // 再往後找Tag的結尾(可能為</tag>或"/>")
                int tagEnd = minPosOfSubStrs2(builder, tagStart, endTag1, endTag2, null);
                if (tagEnd < 0)
                    tagEnd = builder.indexOf(">", tagStart);
                if (tagEnd > tagStart)
                {
                    int attrStart = builder.indexOf(attrName, tagStart);
                    if ((attrStart >= 0) && (attrStart < tagEnd))
                    {
                        replaceFirstAttrbuteValue(builder, attrStart, tagEnd, attrValue);
                        return true;
                    }
                }
                // 此tag中找不到attrName, 繼續找下一個起始Tag
            }
        }
        return false;
    }

    public static String getContentOfHtmlTag(String htmlStr, int startIndex, String tag)
    {
        // Lets "<td>" and "td" be passed alike.
        if (tag.indexOf('<') >= 0 || tag.indexOf('>') >= 0)
            tag = trimEnds(tag, " \r\n<>", false);
        String startTag = "<" + tag;
        int index = htmlStr.indexOf(startTag, startIndex);
        if (index < 0)
            return "";
        int tagStartEnd = minPosOfSubStrs2(htmlStr, index, ">", "/>", null);
        // Self-closing or unterminated opening tags have no content.
        if (tagStartEnd < 0 || htmlStr.charAt(tagStartEnd) == '/')
            return "";
        if (htmlStr.charAt(tagStartEnd) == '>')
            tagStartEnd++;
        else
            tagStartEnd += 2;
        String endTag = "</" + tag + ">";
        int endIndex = htmlStr.indexOf(endTag, tagStartEnd);
        if (endIndex < 0)
        {
            // Without a closing tag the content ends at the next '<' or at the end of the text;
            // "<b>bold" gives "bold".
            endIndex = htmlStr.indexOf('<', tagStartEnd);
            if (endIndex < 0)
                endIndex = htmlStr.length();
        }
        return htmlStr.substring(tagStartEnd, endIndex).trim();
    }

    public static String getPureTextOfHtmlTag(String htmlStr, int startIndex, String tag)
    {
        String strContent = getContentOfHtmlTag(htmlStr, startIndex, tag);
        return getPureTextWithNoHtmlTag2(strContent, " \r\n");
    }

    /**
     * Returns the value of attribute, quoted or not, from the first matching tag after startIndex;
     * any tag matches when tag is empty. Returns "" when none is found. Example: attribute "href"
     * in <a href="x.html"> gives "x.html".
     */
    public static String getValueOfHtmlAttribute(String htmlStr, int startIndex, String tag, String attribute)
    {
        if (attribute == null || attribute.isEmpty())
            return "";
        int attrStartIndex = htmlStr.indexOf(attribute, startIndex);
        if (attrStartIndex < 0)
            return "";

        String startTag = "";
        if (tag != null && !tag.isEmpty())
        {
            if (!tag.startsWith("<"))
                startTag = "<" + tag;
            else
                startTag = tag;
            if (startTag.endsWith(">"))
                startTag = startTag.substring(0, startTag.length() - 1);
            startTag += " ";
            // The opener is "<tag " and must be followed by a space; with no later occurrence
            // nothing can match.
            if (htmlStr.indexOf(startTag, startIndex) < 0)
                return "";
        }
        boolean foundTagNAttri = false;
        int forward = 0;
        while (!foundTagNAttri && attrStartIndex >= 0)
        {
            forward = skipSpacesForward(htmlStr, attrStartIndex + attribute.length());
            // Occurrences of the name not followed by '=' after spaces are skipped, such as the
            // name appearing in plain text.
            while ((attrStartIndex >= 0) && (forward < htmlStr.length()) && (htmlStr.charAt(forward) != '='))
            {
                attrStartIndex = htmlStr.indexOf(attribute, attrStartIndex + attribute.length());
                if (attrStartIndex >= 0)
                    forward = skipSpacesForward(htmlStr, attrStartIndex + attribute.length());
            }
            if (attrStartIndex >= 0 && forward < htmlStr.length() && htmlStr.charAt(forward) == '=')
            {
                if (!startTag.isEmpty())
                {
                    // The nearest '<' before the attribute must open the requested tag and lie at
                    // or after startIndex.
                    int backIndex = htmlStr.lastIndexOf('<', attrStartIndex);
                    if (backIndex >= startIndex && htmlStr.startsWith(startTag, backIndex))
                        foundTagNAttri = true;
                }
                else
                    foundTagNAttri = true;
                if (!foundTagNAttri)
                    attrStartIndex = htmlStr.indexOf(attribute, attrStartIndex + attribute.length());
                else
                    attrStartIndex = forward + 1;
            }
        }
        
        if (attrStartIndex >= 0 && foundTagNAttri)
        {
            char quoteChar = ' ';
            // Skips spaces and quotes after '='. A double quote anywhere in that run takes
            // precedence over a single quote.
            while (attrStartIndex < htmlStr.length() && (" '\"".indexOf(htmlStr.charAt(attrStartIndex)) >= 0))
            {
                if (htmlStr.charAt(attrStartIndex) == '"')
                    quoteChar = '"';
                else if (htmlStr.charAt(attrStartIndex) == '\'' && quoteChar == ' ')
                    quoteChar = '\'';
                attrStartIndex++;
            }
            if (attrStartIndex < htmlStr.length() && htmlStr.charAt(attrStartIndex) != '>')
            {
                // A quoted value ends at its quote, and an unquoted one, with quoteChar still a
                // space, ends at the next space. '<' and '>' always end it.
                String stoppers = "<>" + quoteChar;
                int attrStart = attrStartIndex;
                while ((attrStartIndex < htmlStr.length()) && (stoppers.indexOf(htmlStr.charAt(attrStartIndex)) < 0))
                    attrStartIndex++;
                return htmlStr.substring(attrStart, attrStartIndex).trim();
            }
            else
                return "";
        }
        else
            return "";
    }
    
    public static String getTableStringByClass(String wholeHtmlStr, int startPos, String classID)
    {
        // "foo" becomes class="foo"; input already starting with "class=" only gets the closing
        // quote added.
        if (!classID.startsWith("class="))
            classID = "class=\"" + classID;
        if (!classID.endsWith("\""))
            classID = classID + "\"";
        int index = wholeHtmlStr.indexOf(classID, startPos);
        if (index >= 0)
        {
            int startIndex = lastPosOfHtmlTagBack(wholeHtmlStr, index, "table");
            if (startIndex >= 0)
            {
                // The result runs from the opening "<table" up to, but not including, "</table>".
                int endIndex = wholeHtmlStr.indexOf("</table>", index);
                return wholeHtmlStr.substring(startIndex, endIndex).trim();
            }
        }
        return "";
    }
    
    public static String getTableStringByClasses(String wholeHtmlStr, int startPos, String[] classIDs)
    {
        // Null or empty classIDs return null, while no match returns "".
        if (classIDs == null || (classIDs.length == 0))
            return null;
        // A single class goes through getTableStringByClass, which wraps it as class="...". With
        // several, each entry is searched exactly as given.
        if (classIDs.length == 1)
            return getTableStringByClass(wholeHtmlStr, startPos, classIDs[0]);
        int index = minPosOfSubStrs(wholeHtmlStr, startPos, classIDs, true, null);
        if (index >= 0)
        {
            int startIndex = lastPosOfHtmlTagBack(wholeHtmlStr, index, "table");
            if (startIndex >= 0)
            {
                int endIndex = wholeHtmlStr.indexOf("</table>", index);
                if (endIndex < 0)
                    endIndex = wholeHtmlStr.indexOf("</");
                else
                    endIndex += "</table>".length();
                return wholeHtmlStr.substring(startIndex, endIndex).trim();
            }
        }
        return "";
    }
    
    public static String getTableStringById(String wholeHtmlStr, int startPos, String tableId)
    {
        // Matches only the double-quoted form id="...".
        String modifiedTableId = "id=\"" + tableId + "\"";
        int index = wholeHtmlStr.indexOf(modifiedTableId, startPos);
        if (index >= 0)
        {
            int startIndex = lastPosOfHtmlTagBack(wholeHtmlStr, index, "table");
            if (startIndex >= 0)
            {
                int endIndex = wholeHtmlStr.indexOf("</table>", index);
                if (endIndex < 0)
                    endIndex = wholeHtmlStr.indexOf("</");
                else
                    endIndex += "</table>".length();
                return wholeHtmlStr.substring(startIndex, endIndex).trim();
            }
        }
        return "";
    }
    
    /**
     * Returns the trimmed text between strStart and strEnd found after startIndex, or null when
     * strStart is absent. When strEnd is missing, the text stops at the next strStart or at the
     * end of the string. ptRet starts at (-1,-1); x is where strStart begins and y is just past
     * strEnd. Example: "a[b]c" with "[" and "]" returns "b" and sets ptRet to (1,4).
     */
    public static String getStringBetweenPair(String wholeStr, int startIndex, String strStart, String strEnd, boolean bIncludePair, Point ptRet)
    {
        if (ptRet != null)
        {
            ptRet.x = -1;
            ptRet.y = -1;
        }
        int index = wholeStr.indexOf(strStart, startIndex);
        if (index < 0)
            return null;
        if (ptRet != null)
            ptRet.x = index;
        if (!bIncludePair)
        {  // 如果定字串不包括於Pair內
            index += strStart.length();
        }
        
        int endIndex = wholeStr.indexOf(strEnd, index);
        int addedLen = 0;
        
        if (endIndex < 0)
            endIndex = wholeStr.indexOf(strStart, index);  // 找尋下一個Pair
        else if (ptRet != null) 
            addedLen = strEnd.length();
        
        if ((endIndex >= 0) && (!bIncludePair))
        {  
            if (ptRet != null)
                ptRet.y = endIndex + addedLen;
        }
        else
        {  // 找不到下個pair的起點或end的內容已明定要包括, 只好直接結束來
            if (endIndex < 0)
                endIndex = wholeStr.length();
            else if (bIncludePair)
                endIndex += addedLen;
            if (ptRet != null)
            {
                ptRet.y = endIndex;
            }
        }
        // Because of trimming, the returned length can differ from ptRet.y - ptRet.x.
        return wholeStr.substring(index, endIndex).trim();
    }
    
    public static InputStream getFileResourceAsStream(String filePath, Class classLoaderFrom)
    {
        if (classLoaderFrom == null)
            classLoaderFrom = StringUtils.class;
        // Class.getResourceAsStream resolves a name without a leading '/' against the class's
        // package, so the system class loader and a separator-prefixed name are tried next.
        // Returns null when nothing is found.
        InputStream inStream = classLoaderFrom.getResourceAsStream(filePath);
        if (inStream == null)
            inStream = ClassLoader.getSystemResourceAsStream(filePath);
        if ((inStream == null) && (!filePath.startsWith(File.separator)))
        {
            String modifiedName = File.separator + filePath;
            inStream = classLoaderFrom.getResourceAsStream(modifiedName);
            if (inStream == null)
                inStream = ClassLoader.getSystemResourceAsStream(modifiedName);
        }
        return inStream;
    }
    
    public static void removeSpacesBeforeNAfter(StringBuilder buffer, String subStr, boolean removeBefore, boolean removeAfter)
    {
        if (subStr == null || (buffer.indexOf(subStr) < 0))
            return;
        int index = buffer.indexOf(subStr);
        int subLen = subStr.length();
        while (index >= 0)
        {
            // Spaces after subStr are removed before those in front, so index still points at
            // subStr when the front run is deleted. Character.isSpaceChar matches Unicode space
            // separators but not '\t' or '\n'.
            if (removeAfter && ((index + subLen) < buffer.length()) && (Character.isSpaceChar(buffer.charAt(index+subLen))))
            {
                // The character at index+subLen is already known to be a space, so skipping starts
                // one past it.
                int forward = skipSpacesForward(buffer, index + subLen + 1);
                buffer.delete(index + subLen, forward);
            }
            if (removeBefore && ((index == 0) || Character.isSpaceChar(buffer.charAt(index-1))))
            {
                int backIndex = skipSpacesBackward(buffer, index - 1) + 1;
                if (backIndex >= 0 && backIndex < index)
                {
                    buffer.delete(backIndex, index);
                    // Deleting the front run shifts subStr left to backIndex.
                    index = backIndex;
                }
            }
            // 找下一個substr
            index = buffer.indexOf(subStr, index + subLen);
        }
    }
    
    public static String getContentOfTextFile(String textFilePath, String lineSeparator)
    {
        return getContentOfTextFile(textFilePath, StringUtils.class, true, false, null, lineSeparator);
    }
    
    public static String getContentOfTextFile(String textFilePath, Class classLoaderFrom, boolean bKeepLine, boolean removeExtraSpaces, String[] excludedTags)
    {
        return getContentOfTextFile(textFilePath, classLoaderFrom, bKeepLine, removeExtraSpaces, excludedTags, "\n");
    }
    
    public static String getContentOfTextFile(String textFilePath, Class classLoaderFrom, boolean bKeepLine, boolean removeExtraSpaces, String[] excludedTags, String lineSeparator)
    {
        try
        {
            // A null or empty separator falls back to "\n".
            if (lineSeparator == null || lineSeparator.isEmpty())
                lineSeparator = "\n";
            if (classLoaderFrom == null)
                classLoaderFrom = StringUtils.class;
            // Lookup order is: relative to classLoaderFrom, then the system class loader, then
            // both again with a leading File.separator, and finally the plain file system path.
            InputStream inStream = classLoaderFrom.getResourceAsStream(textFilePath);
            if (inStream == null)
                inStream = ClassLoader.getSystemResourceAsStream(textFilePath);
            if ((inStream == null) && (!textFilePath.startsWith(File.separator)))
            {
                String modifiedName = File.separator + textFilePath;
                inStream = classLoaderFrom.getResourceAsStream(modifiedName);
                if (inStream == null)
                    inStream = ClassLoader.getSystemResourceAsStream(modifiedName);
            }
            
            InputStreamReader inputReader = null;
            if (inStream != null)
                inputReader = new InputStreamReader(inStream);
            else
                inputReader = new FileReader(textFilePath);
            if (inputReader == null)
                return null;
            BufferedReader bi_reader = new BufferedReader(inputReader);
            
            String line = bi_reader.readLine();       // 讀入一行字串
            StringBuilder builder = new StringBuilder(2048);        // buffer of all strings
            int commentIndex, endIndex;
            String remain;
            boolean bInComment = false;
            String bracketEnd = "}" + lineSeparator;
            while (line != null) 
            {  // 若讀到EOF會自動傳回null
                if (!bInComment)
                {  // 不在註解中
                    commentIndex = line.indexOf("//");  // java註解
                    if (commentIndex < 0)
                    {  // 沒有 java註解
                        commentIndex = line.indexOf("/*");  // 區塊註解
                        if (commentIndex >= 0)
                        {  // 有區塊註解
                            endIndex = line.indexOf("*/", commentIndex + 2);
                            if (endIndex < 0)
                            {  // 有區塊註解, 但卻沒有註解結尾, 則為多行註解開始
                                bInComment = true;
                                line = line.substring(0, commentIndex);
                            }
                            else
                            {  // 有註解結尾, 去除註解
                                remain = line.substring(endIndex + 2);
                                if (!remain.isEmpty())
                                    line = line.substring(0, commentIndex) + " " + remain;
                                else
                                    line = line.substring(0, commentIndex);
                            }
                        }  // else 當作一般字串
                    }  // end if (commentIndex < 0) // 沒有 java註解
                    else if (commentIndex > 0)
                        line = line.substring(0, commentIndex);
                    else  // 一整行就是註解
                        line = "";
                }
                else
                {  // 已經在註解中, 找尋可能的結尾, 註解中的所有內容一律被刪除
                    endIndex = line.indexOf("*/");
                    if (endIndex >= 0)
                    {  // 找到註解結尾
                        line = line.substring(endIndex + 2);  // 去掉註解結尾
                        bInComment = false;
                    }
                    else  // 整行都是註解內容
                        line = "";
                }

                if (!line.isEmpty())
                {
                    line = line.trim();
                    if (!line.isEmpty())
                        builder.append(line);
                }
                // Lines emptied by comment stripping still add a separator when bKeepLine is set,
                // so the line count matches the source.
                if (bKeepLine)
                {
                    builder.append(lineSeparator); // 必需再加回換行字元    
                }
                line = bi_reader.readLine();  // 再讀入一行字串
            } //end while (line != null) 
            
            if (!bKeepLine)
            {
                // Without kept lines the text is one run, so each '}' is followed by lineSeparator
                // to keep blocks apart.
                if (builder.indexOf("}") >= 0)  // 每個 } 後換行
                    replaceSubStrAll(builder, "}", bracketEnd);
            }
            
            if (removeExtraSpaces)
                removeExtraSpaces(builder, "  ", null, ":;"); //  去除連續的 2個以上空白
            
            // 刪除指定的屬性及其值 (tag: value;)
            if (excludedTags != null && excludedTags.length > 0 && indexOfFirstContainedSubtr(builder.toString(), 0, excludedTags, true) >= 0)
            {
                for (int k = 0; k < excludedTags.length; k++)
                {
                    // Only the first occurrence of each excluded name is removed.
                    int start = builder.indexOf(excludedTags[k]);
                    if (start >= 0)
                    {
                        boolean hasSemi = false;
                        int end;
                        // 略過空白, 檢查後面是否接著 ':'
                        for (end = start + excludedTags[k].length(); end < builder.length() && (" :".indexOf(builder.charAt(end)) >= 0); end++)
                        {
                            if (builder.charAt(end) == ':')
                                hasSemi = true;
                        }
                        if (end < builder.length() && hasSemi)
                        {
                            // Deletion runs to the first ';', '}' or newline. A ';' is removed
                            // with the property, but a '}' is kept so the enclosing block stays
                            // closed. Example: excludedTags {"color"} turns "a{color: red;b:1}"
                            // into "a{b:1}".
                            end = firstPosOfChars(builder.toString(), end, ";}\n", null);
                            if (end >= 0 && builder.charAt(end) != '}')
                                end++;
                            builder.delete(start, end);
                        }
                    }
                }
            }

            return builder.toString();
        }
        catch (IOException ioerr)
        {
            System.out.println("Cannot read application and build properties: " + ioerr);
            return null;
        }
    }

    /**
     * Returns the index of className directly followed by '{'. The match counts only when it
     * starts the text or the character before it is a space, CR, LF or '}'. For example, className
     * "b" is not matched inside "tab{". Returns -1 when absent.
     */
    public static int findCSStyleClass(String wholeCSStr, String className)
    {
        if (!className.endsWith("{")) 
            className += "{";
        int index = wholeCSStr.indexOf(className);
        while (index >= 0)
        {
            if ((index == 0) || (" \r\n}".indexOf(wholeCSStr.charAt(index-1)) >= 0))
                return index;
            index = wholeCSStr.indexOf(className, index + 1);
        }
        return -1;
    }
    
    /**
     * Trims the input and returns it unchanged when it is a single line. Otherwise the result
     * starts with newLineStr plus the indent, and every later line gets the same indent. A
     * negative indent counts as zero.
     */
    public static String setUniformLineIndent(String strIn, int indent, String newLineStr, char indentChar)
    {
        strIn = trimEnds(strIn, " \n\r\t", true);  // 去除前後的空白字元
        if (strIn.indexOf('\n') < 0 && strIn.indexOf('\r') < 0)
            return strIn;  // 本身只有一行
        if (indent < 0)
            indent = 0;
        int maxLen = Math.max(strIn.length(), indent+1);
        StringBuilder builder = new StringBuilder(maxLen);
        int backIndex, index = 0;
        
        builder.append(newLineStr);
        // 初始行前加上縮格
        for (index=0; index < indent; index++) 
            builder.append(indentChar);
        String indentStr = builder.toString();
        builder.append(strIn);

        int forwordIndex, offset = indentStr.length();
        // 對後面每行都加上相同的縮格
        for (index = minPosOfChars(builder, offset, "\r\n", null); index >= 0; index = minPosOfChars(builder, offset, "\r\n", null))
        {  
            // The whitespace run on both sides of each line break is replaced by one indentStr.
            // This includes blank lines and trailing spaces.
            backIndex = index - 1;
            while (backIndex >= 0 && (" \n\r\t".indexOf(builder.charAt(backIndex)) >= 0))
                backIndex--;  // 回溯至第一個非空白字元
            backIndex++;
            forwordIndex = index + 1;
            while ((forwordIndex < builder.length()) && (" \n\r\t".indexOf(builder.charAt(forwordIndex)) >= 0))
                forwordIndex++;
            builder = builder.replace(backIndex, forwordIndex, indentStr);
            // Searching resumes after the inserted indentStr so its own line break is not matched
            // again. Example: "a\n\n  b" with indent 2, "\n" and ' ' gives "\n  a\n  b".
            offset = backIndex + indentStr.length();
        }
        return builder.toString();
    }

    /**
     * Puts every tableElement start tag on a new line, indented four spaces per tagStartIndent
     * level, replacing the whitespace before it. End tags either follow the content directly or go
     * on their own indented line.
     */
    static void formatTableElement(StringBuilder builder, String tableElement, int tagStartIndent, boolean bTagEndOnSameLine)
    {
        String startTag1 = "<" + tableElement + " ";
        String startTag2 = "<" + tableElement + ">";
        String endTag = "</" + tableElement + ">";
        String indentStr = "\n";
        for (; tagStartIndent > 0; tagStartIndent--)
            indentStr += "    ";
        int startIndex, endIndex, backkIndex;
        endIndex = 0;
        startIndex = minPosOfSubStrs2(builder, 0, startTag1, startTag2, null);
        while (startIndex >= 0)
        {  // 起始tag放在新的一行並加上縮格
            backkIndex = walkBackIgnoringChars(builder, " \n\r\t", startIndex);  // start tag的位置前應該會有很多重複空格或換行
            if (backkIndex > 0 && backkIndex < startIndex)
                builder = builder.replace(backkIndex, startIndex, indentStr);
            else
                builder = builder.insert(startIndex, indentStr);
            // find end tag
            endIndex = builder.indexOf(endTag, startIndex);  // 假設每個table element都有結束tag
            backkIndex = walkBackIgnoringChars(builder, " \n\r\t", endIndex);
            if (bTagEndOnSameLine)
            {  // 結束tag和內容在同一行
                if (backkIndex >= 0 && backkIndex < endIndex)
                    builder = builder.delete(backkIndex, endIndex);  // 讓結束tag緊接在內容後
            }
            else
            {  // 結束tag放在新的一行
                if (backkIndex >= 0 && backkIndex < endIndex)
                    builder = builder.replace(backkIndex, endIndex, indentStr);  // 讓結束tag在獨立一行 
                else
                    builder = builder.insert(endIndex, indentStr);
            }
            // find next table element
            startIndex = minPosOfSubStrs2(builder, endIndex, startTag1, startTag2, null);
        }
    }
    
    /**
     * Outer elements go first: table at level 0, tr and caption at 1, td at 2. Caption and td end
     * tags stay on the content line.
     */
    public static void formatHtmlTables(StringBuilder builder)
    {
        formatTableElement(builder, "table", 0, false);
        formatTableElement(builder, "tr", 1, false);
        formatTableElement(builder, "caption", 1, true);
        formatTableElement(builder, "td", 2, true);
    }
    
    /**
     * Runs the helpers on sample text; the results are discarded.
     */
    public static void main(String[] args)
    {
        String testStr1 = "----- INTERMAPPER LICENSE CERTIFICATE -----\nInterMapper licensed to  :XYZ\nNumber of devices: unlimited\nMSPP software expires:Wed, Jul 22, 2015\n\nTo register:    MApIUFAKSW50ZXJNYXBwZXItTVNQUC1MMDAwLVlFVFItS0FBQS1VWFlWLU Paste the lines below into the License Certificate field\n\n+++++ BEGIN ACMESOFT SOFTWARE CERTIFICATE ,,,,,\nMApIUFAKSW50ZXJNYXBwZXItTVNQUC1MMDAwLVlFVFItS0FBQS1VWFlWLUVLUkMK\nMQpwTUNBZWU3Z2tmZ2ZZeXo3UEVqYW9Qb040SE9VQnJTUmRYc3dyRDFlMFBQWUJV\neTMxaStLZGt3SnVCWnI5WmJkK01WeU9PbGxZYUNSNVVXdEgwbEVPdHpkSUU2MTRo\ndk0rUjg3NVdUZHIzaVArYkFZR08zNjhDUWl5TW41UEpac2RmK0x1L2gzamYwdlk4\nYVBpcWpJbE5wNkk2STFQZFB2L3o2TnFmSlM4Q009\n***** END ACMESOFT SOFTWARE CERTIFICATE .....";
        getLongestContinuousSubString(testStr1, " \t:", "+,*.-", 34, 1, 34, 640);
        String testStr = "32-bit:\n\n\n\n06/09/2014: 13:54:58.26\n\n\n\n\n26 minutes\n\n";
        reduceCharOccurance(testStr, 0, '\n', 2);
        replaceSubStrAll("dialog = new ServeabcrRegisterDialog2( (java.awt.Dialogabcded) win, conabcnection, null, expectabcedLicenses);", "abc", "fabcdd");
        replaceSubStrAll("dialog = new abcddddddddefgh ServeabcrRegisterDialog2( (java.awt.Dialogabcded) win, abcdefgh conabcnection, null, abcdddddefghaa expectabcedLicenses);", "abcd", "abc");
        replaceSubStrAll("dialog = new ServerRegisterDialog2( (java.awt.Dialog) win, connection, null, expectedLicenses);", "log", "window");
    }

}
