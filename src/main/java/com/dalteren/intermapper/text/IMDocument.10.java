package com.dalteren.intermapper.text;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import javax.swing.text.DefaultStyledDocument;

@SuppressWarnings("serial")
public final class IMDocument extends DefaultStyledDocument implements BoundPropertyChanges
{
   private static String[] knownTags = null;

   // Tracks the HTML tags opened for the current line while converting IMML
   static class IMMLAttriInfo
   {
      String fontName;
      String fontColor;
      int fontSize;
      int fontSizeCount = 0;
      int fontColorCount = 0;
      int fontFaceCount = 0;
      int boldCount = 0;
      int italicCount = 0;
      int hyperLinkCount = 0;
      int underlineCount = 0;
      int preCount = 0;
      int lineStartPosInBuilder = 0;
      final IMMLAttriInfo docAttributes;
      List<String> lineStartedTags = new ArrayList<>();
      static String DEF_FONT_NAME = "";
      static String DEF_FONT_COLOR = "#000000";
      static int DEF_FONT_SIZE = -1;

      IMMLAttriInfo(IMMLAttriInfo _docAttr, String defaultName, int defaultSize)
      {
         docAttributes = _docAttr;
         fontName = defaultName;
         fontColor = "#000000";
         fontSize = defaultSize;
         // The first instance sets the shared defaults
         if (DEF_FONT_NAME.isEmpty())
         {
            DEF_FONT_NAME = defaultName;
            DEF_FONT_SIZE = defaultSize;
         }
      }

      void onLineStart(StringBuilder builder)
      {
         lineStartPosInBuilder = builder.length();
         lineStartedTags.clear();
         clearLineState();
      }

      void clearLineState()
      {
         fontName = DEF_FONT_NAME;
         fontColor = "#000000";
         fontSize = DEF_FONT_SIZE;
         fontSizeCount = 0;
         fontColorCount = 0;
         fontFaceCount = 0;
         boldCount = 0;
         italicCount = 0;
         hyperLinkCount = 0;
         underlineCount = 0;
         preCount = 0;
      }

      void startTag(StringBuilder builder, String tag, String tagValue)
      {
         if (tag.equals("fs+"))
         {
            if (fontSize != DEF_FONT_SIZE && fontSizeCount > 0)
            {
               closeTaglast(builder, "font", "font-size");
               fontSizeCount--;
            }
            fontSize++;
            if (fontSize != DEF_FONT_SIZE)
            {
               builder.append("<font size=").append(fontSize).append(">");
               lineStartedTags.add("font-size");
               fontSizeCount++;
            }
         }
         else if (tag.equals("fs-"))
         {
            if (fontSize != DEF_FONT_SIZE && fontSizeCount > 0)
            {
               closeTaglast(builder, "font", "font-size");
               fontSizeCount--;
            }
            fontSize--;
            if (fontSize != DEF_FONT_SIZE)
            {
               builder.append("<font size=").append(fontSize).append(">");
               lineStartedTags.add("font-size");
               fontSizeCount++;
            }
         }
         else if (tag.equals("fc"))
         {
            if (!fontColor.equals(DEF_FONT_COLOR) && fontColorCount > 0)
            {
               closeTaglast(builder, "font", "font-color");
               fontColorCount--;
            }
            if (tagValue != null && !tagValue.isEmpty())
            {
               fontColor = tagValue;
               if (!fontColor.equals(DEF_FONT_COLOR))
               {
                  builder.append("<font color=").append(fontColor).append(">");
                  lineStartedTags.add("font-color");
                  fontColorCount++;
               }
            }
         }
         else if (tag.equals("b"))
         {
            if (boldCount > 0)
            {
               closeTaglast(builder, "b", "b");
               boldCount--;
            }
            builder.append("<b>");
            lineStartedTags.add("b");
            boldCount++;
         }
         else if (tag.equals("i"))
         {
            if (italicCount > 0)
            {
               closeTaglast(builder, "i", "i");
               italicCount--;
            }
            builder.append("<i>");
            lineStartedTags.add("i");
            italicCount++;
         }
         else if (tag.equals("a"))
         {
            if (hyperLinkCount > 0)
            {
               closeTaglast(builder, "a", "a");
               hyperLinkCount--;
            }
            builder.append("<a href=\"").append(tagValue).append("\">");
            lineStartedTags.add("a");
            hyperLinkCount++;
         }
         else if (tag.equals("u"))
         {
            if (underlineCount > 0)
            {
               closeTaglast(builder, "u", "u");
               underlineCount--;
            }
            builder.append("<u>");
            lineStartedTags.add("u");
            underlineCount++;
         }
         else if (tag.equals("m"))
         {
            if (preCount > 0)
            {
               closeTaglast(builder, "pre", "pre");
               preCount--;
            }
            builder.append("<pre>");
            lineStartedTags.add("pre");
            preCount++;
         }

         if (tag.equals("g"))
         {
            if (preCount > 0)
            {
               closeTaglast(builder, "pre", "pre");
               preCount--;
            }
            if (!fontName.equals(DEF_FONT_NAME) && fontFaceCount > 0)
            {
               closeTaglast(builder, "font", "font-face");
               fontFaceCount--;
            }
         }
      }

      // Closes every open tag of this line whose logged name ends with the tag
      void closeTagInstances(StringBuilder builder, String tag)
      {
         int size = lineStartedTags.size();
         for (int index = size - 1; index >= 0; index--)
         {
            if (lineStartedTags.get(index).endsWith(tag))
            {
               String endTag = "</" + tag + ">";
               builder.append(endTag);
               lineStartedTags.remove(index);
            }
         }
      }

      // Closes only the most recently opened matching tag
      void closeTaglast(StringBuilder builder, String realEndTag, String loggedTag)
      {
         int size = lineStartedTags.size();
         if (loggedTag == null || loggedTag.isEmpty())
            loggedTag = realEndTag;
         for (int index = size - 1; index >= 0; index--)
         {
            if (lineStartedTags.get(index).endsWith(loggedTag))
            {
               String endTag = "</" + realEndTag + ">";
               builder.append(endTag);
               lineStartedTags.remove(index);
               break;
            }
         }
      }

      void negateTag(StringBuilder builder, String tag)
      {
         int size = lineStartedTags.size();
         for (int index = size - 1; index >= 0; index--)
         {
            String realTag = lineStartedTags.get(index);
            int dashPos = realTag.indexOf('-');
            if (dashPos > 0)
               realTag = realTag.substring(0, dashPos);
            if (realTag.equalsIgnoreCase(tag))
            {
               String endTag = "</" + realTag + ">";
               builder.append(endTag);
               lineStartedTags.remove(index);
            }
         }
      }

      void endTag(StringBuilder builder, String tag)
      {
         if (tag.equals("!"))
         {
            int size = lineStartedTags.size();
            for (int index = size - 1; index >= 0; index--)
            {
               String realTag = lineStartedTags.get(index);
               int dashPos = realTag.indexOf('-');
               if (dashPos > 0)
                  realTag = realTag.substring(0, dashPos);
               String endTag = "</" + realTag + ">";
               builder.append(endTag);
            }
            lineStartedTags.clear();
         }
         else if (tag.equals("p"))
         {
            closeTagInstances(builder, "b");
            closeTagInstances(builder, "i");
            closeTagInstances(builder, "u");
         }
         else if (tag.equals("a"))
            closeTagInstances(builder, "a");
         else if (tag.equals("u"))
            closeTagInstances(builder, "u");
         else if (tag.equals("m"))
            closeTagInstances(builder, "pre");

         if (tag.equals("g"))
         {
            closeTagInstances(builder, "pre");
            startTag(builder, "g", "");
         }
      }

      void closeLine(StringBuilder builder)
      {
         int size = lineStartedTags.size();
         for (int index = size - 1; index >= 0; index--)
         {
            String realTag = lineStartedTags.get(index);
            int dashPos = realTag.indexOf('-');
            if (dashPos > 0)
               realTag = realTag.substring(0, dashPos);
            String endTag = "</" + realTag + ">";
            builder.append(endTag);
         }
         lineStartedTags.clear();
      }

      static void doCloseTag(StringBuilder builder, String endTag, int tagCount)
      {
         for (; tagCount > 0; tagCount--)
            builder.append(endTag);
      }
   }

   public static int convertIMMLtoHTML_Intern2(char[] text, int offset, int length,
                                               String realTextFlag, StringBuilder wholeText, int defFontSize,
                                               StringBuilder tempBuf)
   {
      defFontSize = Math.max(defFontSize, 9);

      IMMLAttriInfo docAttriInfo = new IMMLAttriInfo(null, "SansSerif", defFontSize);
      IMMLAttriInfo lineAttriInfo = new IMMLAttriInfo(docAttriInfo, "SansSerif", defFontSize);

      if (tempBuf == null)
         tempBuf = new StringBuilder();

      wholeText.setLength(0);

      int ofs = 0;
      int numlines = 0;
      char ch;

      while (ofs < length)
      {
         ch = text[ofs];

         if (ch == '\\' && (ofs+1 < length))
         {
            int fileChOfs = ofs;
            ch = text[++ofs];
            // A doubled backslash before an escape or command char:
            // step over the second backslash.
            if (ch == '\\' && ofs + 1 < length &&
                  (("#!x\r\n=".indexOf(text[ofs+1]) >= 0) || isInCommandChars(text, length, ofs+1)))
            {
               ch = text[++ofs];
            }
            if (ch == '\n' || ch == '\r')
            {
               if (numlines > 0)
                  lineAttriInfo.closeLine(wholeText);
               lineAttriInfo.onLineStart(wholeText);
               wholeText.append("<br>");
               numlines++;
   
               ofs++;
               while (ofs < length && "\r\n".indexOf(text[ofs]) >= 0)
               {
                  wholeText.append("<br>");
                  numlines++;
                  ofs++;
               }
               continue;
            }
   
            else if (ch == 'x')
            {
               length = parseEntity(text, ofs, length);
               continue;
            }
   
            else if (ch == '#' || ch == '=')
            {
               ofs = getServerTag(wholeText, text, length, ofs, realTextFlag, tempBuf);
               continue;
            }
   
            else if (ch == '!' && ofs+1 < length && "01234567+-MmGgBbIiPpUu!".indexOf(text[ofs+1]) >= 0)
            { // Treat as negation command tags
               do
               {
                  lineAttriInfo.negateTag(wholeText, "" + text[ofs+1]);
                  ofs += 2;
               } while (text[ofs] == '!' && ofs+1 < length && "01234567+-MmGgBbIiPpUu!".indexOf(text[ofs+1]) >= 0);
               if (ofs < length && text[ofs] == '\\')
                  ofs++;
               continue;
            }
   
            else if (isInCommandChars(text, length, ofs))
            { // the command tag parsing
               if (isHyperLinkUTag(text, length, ofs))
                  ofs = getHyperLinkTagContent(text, length, ofs, wholeText, lineAttriInfo, tempBuf);
               else
               {
                  while (ofs < length && "01234567+-MmGgBbIiPpUu!".indexOf(ch) >= 0)
                  {
                     if (ch != '!')
                        parseIMMLCmdTagSimple(wholeText, lineAttriInfo, ch);
                     else if (++ofs < length && "01234567+-MmGgBbIiPpUu!".indexOf(text[ofs]) >= 0)
                        lineAttriInfo.negateTag(wholeText, "" + text[ofs]);
                     ofs++;
                     if (ofs < length)
                        ch = text[ofs];
                  }
                  ofs++;
               }
   
               if (ofs < length && text[ofs] == '\\')
                  ofs++;
               continue;
            }
   
            else if (ofs < length && text[ofs] == '#')
            {
               ofs = getServerTag(wholeText, text, length, ofs, realTextFlag, tempBuf);
               continue;
            }
   
            else
            {
               ofs = getRealText(wholeText, text, length, fileChOfs, realTextFlag);
               continue;
            }
         }

         else if (ch == '\n' || ch == '\r')
         {
            if (numlines > 0)
               lineAttriInfo.closeLine(wholeText);
            lineAttriInfo.onLineStart(wholeText);
            wholeText.append("<br>");
            numlines++;

            ofs++;
            while (ofs < length && "\r\n".indexOf(text[ofs]) >= 0)
            {
               wholeText.append("<br>");
               numlines++;
               ofs++;
            }
            continue;
         }

         else if (ofs < length && isRealTextChar(text, length, ofs))
         {
            ofs = getRealText(wholeText, text, length, ofs, realTextFlag);
            continue;
         }
      }

      StringUtils.removeSubStrAll(wholeText, "<pre></pre>", 0);

      StringUtils.replaceSubStrAll(wholeText, "</font>$TX$:", ":</font>");

      return wholeText.length();
   } // === END convertIMMLtoHTML_Intern2() ===


   private static boolean isInCommandChars(final char[] txt, final int len, final int ofs)
   {
      if (ofs < 0 || ofs >= len)
         return false;
      if ("01234567+-MmGgBbIiPpUu!".indexOf(txt[ofs]) < 0)
         return false;
      int j = ofs;
      while (j < len && "01234567+-MmGgBbIiPpUu!".indexOf(txt[j]) >= 0)
         j++;
      return j >= len || txt[j] == '\\' || txt[j] == '#' || txt[j] == '=';
   }

   static boolean isHyperLinkUTag(final char[] txt, final int len, int offsetOrig)
   {
      int j = offsetOrig;
      boolean aTagOpen = false;
      while (j < len && "Uu\\".indexOf(txt[j]) < 0)
         j++;
      if (j < len && txt[j] != '\\')
      {
         boolean found = false;
         int iStart = -1;
         int iEnd = -1;
         j++;
         while (j < len && !found && txt[j] != '\\')
         {
            if (iStart < 0)
               if (txt[j] == '#' || txt[j] == '=')
                  iStart = j;
            if (iStart >= 0 && iEnd < 0)
               if (txt[j] == ':')
                  iEnd = j;

            found = iStart >= 0 && iEnd > iStart && (iEnd - iStart) >= 4;
            j++;
         }
         aTagOpen = found;
      }
      return aTagOpen;
   }
   
   static int getHyperLinkTagContent(final char[] txt, final int len, final int offsetOrig, final StringBuilder bufOut, final IMMLAttriInfo lineAttriInfo, StringBuilder tempBuf)
   {
      int j = offsetOrig;
      while (j < len && txt[j] != '\\' && txt[j] != '#' && txt[j] != '=' && "01234567+-MmGgBbIiPpUu!".indexOf(txt[j]) >= 0)
      {
         if (txt[j] != 'u' && txt[j] != 'U')
            parseIMMLCmdTagSimple(bufOut, lineAttriInfo, txt[j]);
         else if (txt[j] == '!' && ++j < len && "01234567+-MmGgBbIiPpUu!".indexOf(txt[j]) >= 0)
            lineAttriInfo.negateTag(bufOut, "" + txt[j]);
         j++;
      }
      
      tempBuf.setLength(0);
      
      if (j < len && (txt[j] == '#' || txt[j] == '='))
      {
         tempBuf.append(txt[j]);
         j++;
         while (j < len && txt[j] != '\\')
            tempBuf.append(txt[j++]);
         bufOut.append("<u><a href=\"");
         final char[] href = tempBuf.toString().toCharArray();
         appendHtmlEscaped(bufOut, href, 0, href.length);
         bufOut.append("\">");
      }

      if (j < len && txt[j] == '\\')
         j++;
      
      int iStart = j;
      while (j + 1 < len && !(txt[j] == '\\' && "Pp0".indexOf(txt[j+1]) >= 0))
         j++;
   
      appendHtmlEscaped(bufOut, txt, iStart, j - iStart);
      
      if (j < len && txt[j] == '\\')
         j++;

      bufOut.append("</a></u>");

      while (j < len && txt[j] != '\\')
         parseIMMLCmdTagSimple(bufOut, lineAttriInfo, txt[j++]);

      return j;
   }

   static void parseIMMLCmdTagSimple(final StringBuilder bufOut, final IMMLAttriInfo lineAttriInfo, final char cmdChar)
   {
      if (Character.isDigit(cmdChar))
      {
         final Color newColor = getIMMLColor(cmdChar);
         final String colorStr = StringUtils.awtColorToStr(newColor, true);
         lineAttriInfo.startTag(bufOut, "fc", colorStr);
      }
      else if (cmdChar == '+')
         lineAttriInfo.startTag(bufOut, "fs+", "");
      else if (cmdChar == '-')
         lineAttriInfo.startTag(bufOut, "fs-", "");
   
      else if (cmdChar == 'M' || cmdChar == 'm')
         lineAttriInfo.startTag(bufOut, "m", "");
   
      else if (cmdChar == 'G' || cmdChar == 'g')
         lineAttriInfo.startTag(bufOut, "g", "");
   
      else if (cmdChar == 'B' || cmdChar == 'b')
         lineAttriInfo.startTag(bufOut, "b", "");
   
      else if (cmdChar == 'I' || cmdChar == 'i')
         lineAttriInfo.startTag(bufOut, "i", "");
   
      else if (cmdChar == 'U' || cmdChar == 'u')
         lineAttriInfo.startTag(bufOut, "u", "");
   
      else if (cmdChar == 'P' || cmdChar == 'p')
         lineAttriInfo.endTag(bufOut, "p");
   }

   static boolean isRealTextChar(final char[] txt, final int len, final int ofs)
   {
      if (txt == null || ofs >= len || ofs >= txt.length)
         return false;
      if ("\r\n".indexOf(txt[ofs]) >= 0)
         return false;
      if (ofs+1 < len && (txt[ofs] == '\\' && (("01234567+-MmGgBbIiPpUu!".indexOf(txt[ofs+1]) >= 0)
                                               || ("#!x\r\n=".indexOf(txt[ofs+1]) >= 0))))
         return false;
      return true;
   }

   static int getRealText(final StringBuilder wholeText, final char[] text, final int len,
                          final int fileChOfs, final String realTextFlag)
   {
      // Read-in & copy real string
      int ofs = fileChOfs;   // real text beg offset
      int endi = ofs + 1;
   
      while (endi < len && isRealTextChar(text, len, endi))
         endi++;
   
      int txtLen = endi - ofs;
   
      if (endi > 0 && endi < len && text[endi] == '\\' && text[endi-1] == '\\')
         txtLen--;
   
      String link = new String(text, ofs, txtLen);
      if (link.contains("ABCD1234 is not underlined"))
         link += "\n";
   
      link = "";
      
      if (txtLen > 0)
      {
         wholeText.append(realTextFlag);
         appendHtmlEscaped(wholeText, text, ofs, txtLen);
      }
   
      return endi;
   }

   private static void appendHtmlEscaped(final StringBuilder out, final char[] src, final int start, final int count)
   {
      for (int i = start; i < start + count; i++)
      {
         final char c = src[i];
         switch (c)
         {
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '&': out.append("&amp;"); break;
            case '"': out.append("&quot;"); break;
            default: out.append(c); break;
         }
      }
   }
   
   static int getServerTag(final StringBuilder wholeText, final char[] text, final int len,
                           final int fileChOfs, final String realTextFlag, final StringBuilder tempBuf)
   {
      tempBuf.setLength(0);
   
      // Read-in & copy server tag
      int endi;
      if (text[fileChOfs] == '#')
         tempBuf.append(text[fileChOfs]);
      endi = fileChOfs + 1;
   
      while (endi < len && (text[endi] != '\\'))
         tempBuf.append(text[endi++]);
   
      String tagStr = tempBuf.toString().toLowerCase();
   
      if (StringUtils.findStringInArray(knownTags, tagStr, true) >= 0)
         wholeText.append(realTextFlag).append(tagStr);
      else if (tagStr.startsWith("#stats_"))
         if (tagStr.indexOf(':') > 0)
            wholeText.append(realTextFlag).append(tagStr);
   
      if (endi < len && text[endi] == '\\')	// Skip ending '\'
         endi++;
   
      return endi;
   
   } // === END getServerTag() ===
   
} // ==== END of IMDocument ====
