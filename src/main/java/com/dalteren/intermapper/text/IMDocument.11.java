package com.dalteren.intermapper.text;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.FontCache;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.TwistyTriangle;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.awt.geom.GeneralPath;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Map;
import javax.swing.event.DocumentEvent;
import javax.swing.text.DefaultStyledDocument;

public final class IMDocument
    extends DefaultStyledDocument
    implements BoundPropertyChanges
{
    /**
     * Backup fonts by family name, used when the font cache has no match.
     */
    private static final Map<String,Font> spaceNotEvenFontsMap = new HashMap<>();

    //
    // Font family for labels and comments.
    //
    private static final String LABEL_FONT_FAMILY;
    private static final Color RED        = Color.red;
    private static final Color BLUE       = Color.blue;
    private static final Color GRAY       = Color.gray;
    private static final Color LIGHT_BLUE = new Color(64,64,238);
    private static final Color GREEN      = new Color(16,128,16);
    private static final Color ORANGE     = new Color(250, 125, 0);
    private static final Color YELLOW     = new Color(164, 164, 0);
    private static Font labelFont;
    private static int userSet_FONT_SIZE;
    private static Font currentLabelFont;

    //
    // Text attributes for links, shapes and named blocks.
    //
    public static final class LinkAttribute
    	extends AttributedCharacterIterator.Attribute
    {
        protected LinkAttribute(String name)
        {
            super(name);
        }
    }
    
    public static final class ShapeAttribute
    	extends AttributedCharacterIterator.Attribute
    {
        public static class Value
        {
            public final String name;
            public final GeneralPath path;
            public final float size;
            
            Value(String s, GeneralPath gp, float width)
            {
                this.name = s;
                this.path = gp;
                this.size = width;
            }
        }
            
        protected ShapeAttribute(String name)
        {
            super(name);
        }
    }
    
    public static final class NamedBlockAttribute
    	extends AttributedCharacterIterator.Attribute
    {
        protected NamedBlockAttribute(String name)
        {
            super(name);
        }
    }
    
    //
    // Converts IMML String to html.
    //
    public static String convertIMMLtoHTML(char[] txt, int offset, int length)
    {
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
        int size = 12;
        Color color = Color.black;
        String link = null;
        // Twice the input length leaves room for the tags added around the text.
        StringBuilder stringBuffer = new StringBuilder(length + length);
        
        stringBuffer.append("<html><font face=sans-serif>");
        
        int start = 0;
        // txt is rewritten in place as escapes and codes are removed, and length shrinks to match.
        // The caller's array therefore no longer holds the input afterwards.
        for (int i = offset; i < length; ++i)
        {
            char ch = txt[i];
            
            switch (ch)
            {
            case '\\':
                ch = txt[i + 1];
                // Removing the second backslash shifts the tail left by one. Since i is not
                // stepped back, the remaining backslash is passed over as plain text.
                if (ch == '\\')
                {
                    //
                    // Double slash translates to slash
                    //
                    System.arraycopy(txt, i + 1, txt, i, --length - i);
                }
                else if (ch == 'n')
                {
                    //
                    // Escaped new line
                    //
                    txt[i] = '\n';
                    System.arraycopy(txt, i + 1, txt, i, --length - i);
                    // Step back so the switch sees the new '\n' at i and turns it into <br>.
                    --i;
                }
                else if (ch == 't')
                {
                    //
                    // Escaped tab
                    //
                    txt[i] = '\t';
                    // No step back is needed, because a tab has no case in the switch and is
                    // copied as plain text.
                    System.arraycopy(txt, i + 1, txt, i, --length - i);
                }
                else if (ch == 'x')
                {
                    length = parseEntity(txt, i, length);
                    // Step back so the switch handles the decoded character at i as if it had been
                    // typed there.
                    --i;
                }
                else
                {
                    // end is where the backslash of this code sits. It becomes the start of the
                    // text that follows once the code is removed.
                    int end = i;
                    
                    stringBuffer.append(txt, start, i - start);
                    start = i;
                    
                    // Every format code closes an open link. After this, isUnderlined is false, so
                    // a link only stays open until the next code.
                    if (isUnderlined)
                    {
                        //
                        // Close the open link before the next format code
                        //
                        stringBuffer.append("</a>");
                        isUnderlined = false;
                    }
                    
                    //
                    // Process format code
                    //
                    int newSize = size;
                    boolean newMono = monospaced;
                    Color newColor = color;
                    boolean newBold = isBold;
                    boolean newItalic = isItalic;
                    boolean newUnderline = isUnderlined;
                    boolean clearState = false;
                    
                    //
                    // Parse format tags
                    //
                    for(++i; i < length && ch != '\\'; ++i)
                    {
                        // The closing backslash matches no case and falls through. The next ++i
                        // then ends the loop with i one past it, so i - end covers the whole code,
                        // including both backslashes.
                        switch (ch = txt[i])
                        {
                        case '!':
                            //
                            // Boolean clear
                            //
                            clearState = true;
                            // The continue skips the reset below, so a '!' only negates the letter
                            // right after it. For example, "\!B\" turns bold off, and a '!' before
                            // any other character has no effect.
                            continue;
                            
                        case '=':
                        case '#':
                            int len;
                            for (len = i + 1;
                                     (len < length) && (txt[len] != '\\');
                                     ++len);
                            // The link text keeps its leading '=' or '#' and runs to the next
                            // backslash.
                            link = new String(txt, i, len - i);
                            i = len;
                            // Setting ch to a backslash ends the tag loop. The ++i that follows
                            // steps past the backslash that closes the link code.
                            ch = '\\';
                            continue;
                            
                        case 'B':
                        case 'b':
                            newBold = !clearState;
                            break;
                            
                        case 'I':
                        case 'i':
                            newItalic = !clearState;
                            break;
                            
                        case 'U':
                        case 'u':
                            newUnderline = !clearState;
                            break;
                            
                        case 'P':
                        case 'p':
                            //
                            // Reset all formats
                            //
                            newBold = false;
                            newItalic = false;
                            newUnderline = false;
                            break;
                            
                        case 'G':
                        case 'g':
                            newMono = false;
                            break;
                            
                        case 'M':
                        case 'm':
                            newMono = true;
                            break;
                            
                        case '+':
                            ++newSize;
                            break;
                            
                        case '-':
                            --newSize;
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
                            break;
                            
                        }//End - switch
                        
                        // Any character other than '!' cancels a pending clear.
                        clearState = false;
                    }//End - for - Parse tags.
                    
                    //
                    // Update text formats in resulting html text
                    //
                    if (newSize != size)
                    {
                        // A nonzero sizeStart marks a size tag that is still open. It is closed
                        // before the new one is written, so size tags do not nest.
                        if (sizeStart != 0)
                        {
                            stringBuffer.append( "</font>" );
                        }
                        size = newSize;
                        stringBuffer.append("<font size=").append(size).append('>');
                        sizeStart = end;
                    }
                    
                    if (newMono != monospaced)
                    {
                        if (monospaced)
                        {
                            stringBuffer.append("</pre>");
                        }
                        else
                        {
                            stringBuffer.append("<pre>");
                        }
                        
                        monoStart = end;
                        monospaced = newMono;
                    }
                    
                    if (newBold != isBold)
                    {
                        if (isBold)
                        {
                            stringBuffer.append("</b>");
                        }
                        else
                        {
                            stringBuffer.append("<b>");
                        }
                        
                        boldStart = end;
                        isBold = newBold;
                    }
                    
                    if (newItalic != isItalic)
                    {
                        if (isItalic)
                        {
                            stringBuffer.append("</i>");
                        }
                        else
                        {
                            stringBuffer.append("<i>");
                        }
                        
                        italicStart = end;
                        isItalic = newItalic;
                    }
                    
                    if (newColor != color)
                    {
                        if (colorStart != 0)
                        {
                            stringBuffer.append("</font>");
                        }
                        color = newColor;
                        stringBuffer.append("<font color=#");
                        // Each channel is written as two hex digits. ORANGE (250, 125, 0) gives
                        // "fa", "7d" and a padded "00", for "#fa7d00".
                        int v = color.getRed();
                        if (v < 16)
                        {
                            stringBuffer.append('0');
                        }
                        stringBuffer.append(Integer.toHexString(v));
                        v = color.getGreen();
                        if (v < 16)
                        {
                            stringBuffer.append('0');
                        }
                        stringBuffer.append(Integer.toHexString(v));
                        v = color.getBlue();
                        if (v < 16)
                        {
                            stringBuffer.append('0');
                        }
                        stringBuffer.append(Integer.toHexString(v));
                        //
                        // Write closure
                        //
                        stringBuffer.append('>');
                        colorStart = end;
                    }
                    
                    // The link collected by this code is used once and then cleared. A later 'U'
                    // needs its own '=' or '#' to name a target.
                    if (newUnderline != isUnderlined)
                    {
                        stringBuffer.append("<a href=\"").append(link).append("\">");
                        link = null;
                        underlineStart = end;
                        isUnderlined = newUnderline;
                    }
                    
                    //
                    // Remove IMML code
                    //
                    int len = length - i;
                    // Shift the text after the code down over it. For "ab\B\cd", end is 2 and i is
                    // 5, so "cd" moves to index 2 and length drops by 3. Setting i to end - 1
                    // makes the next pass look at 'c'.
                    System.arraycopy(txt, i, txt, end, len);
                    length -= i - end;
                    i = end - 1;
                }
                break; // Backslash
            
            case '\r':
                //
                // Carriage return
                //
                if (txt[i + 1] == '\n' || txt[i - 1] == '\n')
                {
                    System.arraycopy(txt, i + 1, txt, i, --length - i);
                }
                else
                {
                    txt[i] = '\n';
                }
                // Revisit this position. After a removal it holds the next character, and after
                // the replacement it holds the '\n' that becomes <br>.
                --i;
                continue;
                
            case '\n':
                //
                // Newline becomes <br>
                //
                stringBuffer.append(txt, start, i - start);
                stringBuffer.append("<br>");
                start = i + 1;
                continue;
                
            }//End - switch
            
        }//End - for - Parse text for tags
        
        //
        // Copy tail
        //
        if (start < length)
        {
            stringBuffer.append( txt, start, length - start );
        }
        
        //
        // Close unbalanced tags
        //
        if (isUnderlined && underlineStart < length)
        {
            stringBuffer.append("</a>");
        }
        if ((sizeStart < length) && (sizeStart > 0))
        {
            stringBuffer.append("</font>");
        }
        if (monospaced && monoStart < length)
        {
            stringBuffer.append("</pre>");
        }
        if (isBold && boldStart < length)
        {
            stringBuffer.append("</b>");
        }
        if (isItalic && italicStart < length)
        {
            stringBuffer.append("</i>");
        }
        if ((colorStart < length) && (colorStart > 0))
        {
            stringBuffer.append("</font>");
        }
        // This closes the face tag that was opened before any text.
        stringBuffer.append("</font></html>");
        
        return stringBuffer.toString();
    }
    
    /**
     * Converts entity reference to character. Numeric entity
     * references are of the form:
     * <pre>
     *
     *     '\' + 'x' + pairs of hex digits
     *
     * </pre>
     * 
     * A reference that yields no positive number becomes '?'.
     *
     * @param text Text containing entity reference.
     * @param offset Offset of slash introducing entity reference
     * @param length Text length
     * @return Length of text without entity reference.
     */
    protected static final int parseEntity(char[] text, int offset, int length)
    {
        int num = 0;
        int i;
        
        for (i = offset + 2; i < length; ++i)
        {
            // Read high hex digit
            char ch1;
            ch1 = Character.toUpperCase(text[i++]);
            if (ch1 >= 'A' && ch1 <= 'F')
            {
                ch1 -= 'A';
                ch1 += 10;
            }
            else if (ch1 >= '0' && ch1 <= '9')
            {
                ch1 -= '0';
            }
            else
            {
                // This appears to be the end of the entity reference
                break;
            }
            
            // Read low hex digit
            if (i < length)
            {
                char ch2;
                ch2 = Character.toUpperCase(text[i]);
                if (ch2 >= 'A' && ch2 <= 'F')
                {
                    ch2 -= 'A';
                    ch2 += 10;
                }
                else if (ch2 >= '0' && ch2 <= '9')
                {
                    ch2 -= '0';
                }
                else
                {
                    // This appears to be the end of the entity reference
                    --i;
                    break;
                }
                
                //
                // Append this character to reference number
                //
                num = num << 4 | ch1;
                num = num << 4 | ch2;
            }
            else
            {
                // End of string
                --i;
            }
        } // for
        
        // 63 is '?'. A negative value can come from a long run of pairs overflowing int.
        if (num <= 0)
        {
            // Unknown entity becomes '?'
            num = 63;
        }
        
        // The cast keeps only the low 16 bits, so for "\x010041" only the last four hex digits
        // survive.
        text[offset] = (char) num;
        System.arraycopy(text, i, text, offset + 1, length - i);
        // Four characters "\x41" at the end of the text become one character, so the returned
        // length is 3 smaller.
        return length - (i - offset - 1);
    }
    
    /**
     * Returns the IMML color index of the given color, 0 if none matches.
     */
    private static int getColorID( Color c )
    {
        // A null color also gives 0. The order of the checks fixes the ids 1 to 7.
        int id = 0;
        if ( c != null ) {
            if (c.equals( IMDocument.RED ))
                id = 1;
            else if (c.equals( IMDocument.BLUE ))
                id = 2;
            else if (c.equals( IMDocument.GRAY ))
                id = 3;
            else if (c.equals(IMDocument.LIGHT_BLUE ))
                id = 4;
            else if (c.equals(IMDocument.GREEN ))
                id = 5;
            else if (c.equals(IMDocument.ORANGE ))
                id = 6;
            else if (c.equals(IMDocument.YELLOW ))
                id = 7;
        }
        return id;
    } 
    
    /**
     * Lazily creates the label font, sized from the user's font size.
     */
    private static Font getLabelFont()
    {
        // The result is cached until cleared. getNewFont also replaces it with every label font it
        // derives.
        if (currentLabelFont == null)
        {
            final int smaller = 1;
            final int oldSize = userSet_FONT_SIZE;
            
            // Java's division truncates toward zero. A size of 12 gives 11, 18 gives 15 and 24
            // gives 19. Any size below 12 is raised to 11.
            int newSize = Math.max(11, oldSize - smaller - ((oldSize - 12) / 3));
            currentLabelFont = new Font(LABEL_FONT_FAMILY, Font.PLAIN, newSize);
        }
        return currentLabelFont;
    }
    
    private static Font getNewFont(HashMap<TextAttribute, Object> attributes, String family)
    {
        Font font = null;
        // family must not be null, because equalsIgnoreCase is called on it.
        if (LABEL_FONT_FAMILY == family || family.equalsIgnoreCase(LABEL_FONT_FAMILY))
        {
            // FAMILY is removed so the derived font keeps labelFont's family. It is put back
            // afterwards, so the caller's map ends up as it was. labelFont must already be set
            // here.
            attributes.remove(TextAttribute.FAMILY);
            font = labelFont.deriveFont(attributes);
            attributes.put(TextAttribute.FAMILY, family);
            currentLabelFont = font;
        }
        else
        {
            font = FontCache.getFont(attributes, null);
            // The backup map is only consulted when the cache has no font and a real family name
            // was asked for.
            if (null == font && !family.isBlank())
            {	
                if ( spaceNotEvenFontsMap.containsKey(family))
                {
                    font=spaceNotEvenFontsMap.get(family);
		    
		    // The backup font may not have the requested size, so derive one.
                    Object obj;
                    obj = attributes.get(TextAttribute.SIZE);
                    if (obj != null && obj instanceof Number)
                    {
                        // Fractional sizes are truncated, so 11.5 is treated as 11.
                        int size = ((Number) obj).intValue();
                        if (size > 0 && font.getSize() != size)
                        {
                            int style = 0;
                            obj = attributes.get(TextAttribute.WEIGHT);
                            // Only the exact WEIGHT_BOLD and POSTURE_OBLIQUE values add a style.
                            // Any other weight or posture gives a plain font.
                            if (obj != null && obj instanceof Float)
                                if (((Float) obj).equals(TextAttribute.WEIGHT_BOLD))
                                style = Font.BOLD;
                            obj = attributes.get(TextAttribute.POSTURE);
                            if (obj != null && obj instanceof Float)
                                if (((Float) obj).equals(TextAttribute.POSTURE_OBLIQUE))
                                style |= Font.ITALIC;
                            font = font.deriveFont(style, (float) size);
                        }
                    }
                    
                    CDebug.info("IMDocument","getNewFont() using alternative font '" + family + "', size " + font.getSize()+", style "+font.getStyle() );
                }
            }
            
        }
        
        // The caller receives null when neither the cache nor the backup map has the family.
        if (null == font)
            CDebug.info("IMDocument","getNewFont() returned null with '"+family+"'");
        return font;
    }
    
    
    /**
     * Twisty triangle that shows or hides a named block of the document.
     */
    private static final class DisclosureTriangle
    	extends TwistyTriangle
    	implements ActionListener, PropertyChangeListener
    {
        private final IMDocument document;
        
        DisclosureTriangle(String s, IMDocument d, boolean open)
        {
            super(open);
            setActionCommand(s);
            document = d;
            document.addPropertyChangeListener(s, new WeakPropertyChangeDelegate(this));
            // The triangle starts out in the document's current visibility state, whatever open
            // was passed.
            setSelected(document.isVisible(s));
            setCursor(GraphicsUtilities.LINK_CURSOR);
            addActionListener(this);
        }
        
        /**
         * Swing places a component with alignment 1.0 so its bottom edge sits on the text
         * baseline.
         */
        public float getAlignmentY()
        {
            return 1.0f;
        }
        
        public void actionPerformed(ActionEvent e)
        {
            String target = e.getActionCommand();
            if (target != null)
            {
                document.writeLock();
                // The event covers the whole document, so every view re-lays out once the
                // visibility changes. It is ended and fired while the write lock is still held.
                DefaultDocumentEvent dde = document.new DefaultDocumentEvent(
                                                                             0, document.getLength(), DocumentEvent.EventType.CHANGE );
                document.setVisible(target, isSelected());
                dde.end();
                document.fireChangedUpdate(dde);
                document.writeUnlock();
            }
        }
        
        public void propertyChange(PropertyChangeEvent e)
        {
            // This keeps the triangle in step when the same block's visibility is changed from
            // elsewhere.
            setSelected(document.isVisible(getActionCommand()));
        }
    }//End - inner class - DisclosureTriangle
    
    
    //
    // Comment texts found in IMML, matched again while the text is laid out.
    //
    static class CommentStr
    {
        private static char[] COMMENT_CHARS_ENG = { 'C','o','m','m','e','n','t',':' };
        private static String COMMENT_INDICATOR_ENG = "\\#sttl:\\\\B5\\Comment:";
        private static char[] COMMENT_CHARS_OTRHER = null;
        private static String COMMENT_INDICATOR_OTHER = null;
        /**
         * This is the length of the shorter of the English and localized labels. isAtComment uses
         * it to skip positions too early to follow a label.
         */
        private static int COMMENT_CHARS_MINLEN = COMMENT_CHARS_ENG.length;
        /**
         * This is a scratch point shared by every static method here. Each call overwrites its x
         * with the length of the matched indicator or label.
         */
        private static Point cmtRet = new Point(-1,-1);
        
        private boolean foundAndUsed = false;
        private char[] comment = null;
        
        private static CommentStr[] comments = new CommentStr[4];
        private static int commentCount = 0;
        
        // Localized comment indicator for non-English installs
        static
        {
            if ( !CUtils.isEnglishNative() )
            {
                String tcomment = GUIResources.getText("column", "Comment");
                if ( tcomment != null && !tcomment.isBlank() )
                {
                    if ( !tcomment.endsWith(":") )
                        tcomment = tcomment+":";
                } else
                {
                    tcomment = "Comment:";             
                }
                
                // A label that still starts with "Comment" is already found by the English
                // indicator, so no second indicator is kept.
                if ( !tcomment.isEmpty() && StringUtils.startsWithSubstr(tcomment, "Comment", false) )
                {
                    tcomment = null;
                } else if (CUtils.isJapaneseLocale() )
                {
                    // Japanese
                    tcomment = "\u303b\u30e1\u30f3\u30c8:";
                } else if (CUtils.isChineseLocale() )
                {
                    // Chinese (Simplified)
                    tcomment = "\u8bc4\u8bba:";
                } else if (CUtils.isSpanishLocale() )
                {
                    tcomment = "comentario:";
                }
                
                if (null != tcomment && !tcomment.isBlank())
                {
                    // The localized indicator uses the same leading codes as the English one,
                    // followed by the translated label.
                    COMMENT_INDICATOR_OTHER = "\\#sttl:\\\\B5\\" + tcomment;
                    if ( null != COMMENT_INDICATOR_OTHER && !COMMENT_INDICATOR_OTHER.isBlank())
                    {
                        COMMENT_CHARS_OTRHER = tcomment.toCharArray();

                        if ( COMMENT_CHARS_OTRHER.length < COMMENT_CHARS_MINLEN )
                            COMMENT_CHARS_MINLEN = COMMENT_CHARS_OTRHER.length;
                    }
                }
            }
        }
        
        private static void initComments()
        {
            int k = 0;
            for ( k = 0; k< commentCount; k++ )
                if ( comments[k] != null )
                {
                    comments[k].foundAndUsed = false;
                    comments[k].comment = null;
                }
            // After the first loop, k equals commentCount. Slots from there on are dropped, and
            // earlier ones are kept for reuse.
            for ( ; k< comments.length; k++ )
                comments[k] = null;
            
            commentCount = 0;
        }
        
        private static void checkCommentsArray(int count)
        {
            int k=0;
            if ( count >= comments.length )
            {
                // The new size is the next multiple of 4 above count. A count of 4 or 7 gives 8,
                // and 9 gives 12.
                int newSize = (1+count/4) * 4;
                CommentStr[] tempNew = new CommentStr[newSize];
                
                for (k = 0; k< comments.length; k++ )
                    if ( comments[k] != null )
                    {
                        tempNew[k] = comments[k];
                    } else
                    {
                        tempNew[k] = null;
                    }
                comments = tempNew;
            }
            
            for (k = 0; k< comments.length; k++ )
                if ( comments[k] != null )
                {
                    // Every kept entry becomes available for matching again.
                    comments[k].foundAndUsed = false;
                }
        } // grows the array if needed and clears the used marks
        
        static int indexOfComment(StringBuilder sbMulti, int startAtPos, StringBuilder useCmt, Point usePointRet)
        {
            int indicatorLength = COMMENT_INDICATOR_ENG.length();
            // The English indicator is looked for first. The localized one is only searched when
            // no English indicator follows startAtPos.
            int k = sbMulti.indexOf(COMMENT_INDICATOR_ENG, startAtPos);
            if ( k >= 0 && usePointRet != null)
                usePointRet.x = COMMENT_INDICATOR_ENG.length();
            
            if ( k < 0 && null != COMMENT_INDICATOR_OTHER )
            {
                k = sbMulti.indexOf(COMMENT_INDICATOR_OTHER, startAtPos);
                indicatorLength = COMMENT_INDICATOR_OTHER.length();
                if ( k >= 0 && usePointRet != null)
                    usePointRet.x = COMMENT_INDICATOR_OTHER.length();
            }
            
            if ( k >= 0 && useCmt != null)
            {
                useCmt.setLength(0);
                // useCmt receives everything after the indicator, trimmed, to the end of the text,
                // not just this one comment.
                useCmt.append( sbMulti.substring(k+indicatorLength, sbMulti.length()).trim() );
            }
            return k;
        }
        
        private static int indexOfCommentStartChars(char[] txt, int length, int currentI, Point usePointRet)
        {
            // Search only a few characters back from currentI for the comment start
            int start = IMDocument.indexOfChars(txt, currentI-COMMENT_CHARS_ENG.length-4,
                                                COMMENT_CHARS_ENG, 8);
            if ( start >= 0 && usePointRet != null)
                usePointRet.x = COMMENT_CHARS_ENG.length;
            
            if ( start < 0 && COMMENT_CHARS_OTRHER != null )
            {
                start = IMDocument.indexOfChars(txt, currentI-COMMENT_CHARS_OTRHER.length-4,
                                                COMMENT_CHARS_OTRHER, 8);
                
                if ( start >= 0 && usePointRet != null )
                    usePointRet.x = COMMENT_CHARS_OTRHER.length;
            }
            
            return start;
        }
        
        static int extractComments(StringBuilder multiTxt)
        {
            int k = indexOfComment(multiTxt, 0, null, cmtRet);
            int count = 0;
            
            while ( k >= 0 )
            {
                count ++;
                // Counting steps past each indicator, so the same one is not counted twice.
                k += cmtRet.x; //length to offset over IndicatorComment
                k = indexOfComment(multiTxt, k+1, null, cmtRet);
            }
            
            if ( count >= comments.length )
                checkCommentsArray(count);
            
            //Now retrieve them
            int index = 0;
            String comment = null;
            k = indexOfComment(multiTxt, 0, null, cmtRet);
            
            while ( k >= 0 && k < multiTxt.length() && index < count )
            {
                if ( comments[index] == null )
                    comments[index] = new CommentStr();
                comments[index].foundAndUsed = false;
                // Skip the indicator and the one character after it.
                k+=cmtRet.x+1;
                
                // A comment runs until the next "\#" or "\B5\" code. Trailing newlines just before
                // that point are left out of it.
                int kEnd = StringUtils.minPosOfSubStrs2(multiTxt, k+2, "\\#", "\\B5\\", null);
                while ( kEnd > 0 && multiTxt.charAt(kEnd-1) == '\n' )
                    kEnd --;
                    
                if ( kEnd >= k )
                    comment = multiTxt.substring(k, kEnd);
                else
                    comment = multiTxt.substring(k);
                    
                // Blank comments do not advance index, so the next comment reuses the same slot.
                if ( !comment.trim().isBlank() )
                {
                    comments[index].comment = comment.toCharArray();
                    index++;
                }
                
                if ( kEnd >= 0 && kEnd < multiTxt.length() )
                {
                    int t = kEnd+"\\#end:".length();
                    if ( t < multiTxt.length() )
                    {
                        // If an "\#end:" code starts at kEnd or the character after it, kEnd moves
                        // past the backslash that closes that code.
                        String sAfter = multiTxt.substring(kEnd, t+1);
                        if ( sAfter.indexOf("\\#end:") >= 0 )
                        {
                            t = multiTxt.indexOf("\\", t);
                            
                            if ( t >= 0 )
                                kEnd = t+1;
                        }
                    }
                    
                    // multiTxt is changed here. A newline is inserted unless one is already at
                    // kEnd or right after it, so the following text starts on its own line.
                    if ( multiTxt.charAt(kEnd) != '\n' && multiTxt.charAt(kEnd+1) != '\n' )
                        multiTxt.insert(kEnd, '\n');
                    
                    k = indexOfComment(multiTxt, kEnd, null, cmtRet);
                } else
                {
                    k = -1; //failsafe
                }
            }
            
            // Only non-blank comments are counted. isAtComment relies on the first commentCount
            // slots all holding text.
            commentCount = index;
            return index;
        }
        
        static boolean isAtComment(char[] txt, int length, int currentI)
        {
            if ( commentCount <= 0 || comments[0] == null )
                return false;
            
            if ( currentI > COMMENT_CHARS_MINLEN )
            {
                int k = 0;
                // Comments are matched in the order they were extracted. Only the first one not
                // yet used is tried.
                for ( ; k< commentCount; k++ )
                {
                    if ( !comments[k].foundAndUsed )
                        break;
                }
                
                if ( k < commentCount && !comments[k].foundAndUsed )
                {
                    int comStart = indexOfCommentStartChars(txt, length, currentI, cmtRet); //limit amount to look back
                    
                    // The label must end at or before currentI, so the comment text can only start
                    // after it.
                    if ( comStart >= 0 && ((comStart+cmtRet.x) <= currentI) )
                    {
                        // The comment text has to begin within two characters of currentI.
                        int t = IMDocument.indexOfChars(txt, currentI-2, comments[k].comment, 4);
                        if ( t >= 0 && Math.abs(t - currentI) <= 2 )
                        {
                            // The mark keeps a comment from matching twice until
                            // checkCommentsArray or initComments clears it.
                            comments[k].foundAndUsed = true;
                            return true;
                        }
                    }
                }
            }
	    
	    return false;
	}
	}//End - inner class
	
}
