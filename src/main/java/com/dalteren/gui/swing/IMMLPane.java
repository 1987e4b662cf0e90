package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.gui.CGraphics;
import com.dalteren.intermapper.text.IMDocument;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.LinkedList;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * A pane which displays IMML text.
 */
public class IMMLPane extends StyledTextPane
{
    /**
     * Passed to getIterator so the iterator kept for hit testing carries only the link attribute.
     */
    protected static final AttributedCharacterIterator.Attribute [] LINK_ATTRIBUTES = { IMDocument.LINK_ATTRIBUTE };

    // Class Methods

    public static class LinkController
        extends MouseInputAdapter
    {
        /**
         * Shared by all panes and filled in place on each lookup, so lookups must not run on more
         * than one thread at once.
         */
        private static final Insets insets = new Insets(0, 0, 0, 0);
        private String currentLink;

        /**
         * Returns the link text under the mouse, or null when nothing is laid out, the point lies
         * above or below the text, or the character there has no link.
         */
        protected static String getLink (IMMLPane linkPane, MouseEvent e)
        {
            int numLines = linkPane.numLines;
            if (numLines <= 0) return null;
            
            int mouseY = e.getY();
            int mouseX = e.getX();
            
            linkPane.getInsets(insets);
            mouseY -= insets.top;
            mouseX -= insets.left;
            
            TextLayout l = null;
            int offset = 0, chars = 0;
            int [] offsets = linkPane.offsets;
            TextLayout [] lines = linkPane.lines;

            // Walks down line by line: mouseY becomes the distance into the current line and
            // offset the count of characters before it. E.g. with 15-pixel lines, a mouse y of 20
            // stops on the second line with mouseY 5.
            int y = 0;
            for (int j = 0; j < numLines && y < mouseY; ++j) {
                offset += chars;
                l = lines[j];
                mouseY -= y;
                y = (int)(l.getAscent() + l.getDescent() + l.getLeading());
                chars = l.getCharacterCount();
            }
                
            // Still past the line's height means the point is below the last line; l stays null
            // when the point is above the text.
            if (y < mouseY || l == null) return null;
                
            TextHitInfo thi = l.hitTestChar(mouseX, mouseY);
            int index = thi.getCharIndex();
            // Hit indices outside the line's characters give no link.
            if (index >= 0 && index < chars) {
                index += offset;
                try {
                    linkPane.aci.setIndex(index);
                    return (String)linkPane.aci.getAttribute(IMDocument.LINK_ATTRIBUTE);
                } catch (IllegalArgumentException ae) {
                    // Empty text, mouse not on link
                    return null;
                }
            }
            return null;
        }

        protected static void fireEvent (IMMLPane source, HyperlinkEvent.EventType type,
                               String linkName, URL linkURL)
        {
            source.fireHyperlinkUpdate(new HyperlinkEvent(source, type, linkURL, linkName));
        }

        public void mouseMoved (MouseEvent e)
        {
            final IMMLPane linkPane = (IMMLPane)e.getSource();
            String name = getLink(linkPane, e);

            // Link strings are compared by reference. ENTERED fires only when coming from no link
            // and EXITED only when leaving to none, so moving straight between two links fires
            // neither.
            if (name != currentLink) {
                if (currentLink == null) {
                    fireEvent(linkPane, HyperlinkEvent.EventType.ENTERED, name, null);
                } else if (name == null) {
                    fireEvent(linkPane, HyperlinkEvent.EventType.EXITED, name, null);
                }
                currentLink = name;
            }
        }

        public void mouseClicked (MouseEvent e)
        {
            final IMMLPane linkPane = (IMMLPane)e.getSource();
            String name = getLink(linkPane, e);
            if (name != null) {
                URL url = null;
                // An empty or malformed link is still reported as activated, with a null URL and
                // the raw text as the description.
                if (name.length() > 0) {
                    try {
                        url = new URL(name);
                    } catch (MalformedURLException me) {
                    }
                }
                fireEvent(linkPane, HyperlinkEvent.EventType.ACTIVATED, name, url);
            }
        }
    }

    /**
     * One controller serves every pane, so its currentLink is shared between them too.
     */
    protected static final MouseInputListener linkHandler = new LinkController();

    // Instance Variables

    protected AttributedCharacterIterator aci;
    /**
     * Number of hyperlink listeners; the mouse handler is attached when this goes from 0 to 1 and
     * detached when it returns to 0.
     */
    protected int listeners;

    protected void dump ()
    {
        super.dump();
        CDebug.info("IMML", "\taci\t\t=\t" + aci);
    }

    // Constructor

    public IMMLPane ()
    {
        this(false);
    }

    public IMMLPane (boolean wrap)
    {
        super(wrap);
    }

    // Public Methods
    
    public void copyInto (IMMLPane that)
    {
        // Both panes must have the same wrap mode. Array slots and counts are copied, but the
        // measurers, layouts and aci themselves end up shared.
        if (that.wrap != wrap) {
            throw new IllegalArgumentException
                ("Unable to copy into IMMLPane because wrap does not match.");
        }
        if (this.breaks != null) {
            if (that.breaks == null || that.breaks.length < this.numParagraphs) {
                that.breaks = new LineBreakMeasurer [this.numParagraphs];
            }
            System.arraycopy(this.breaks, 0, that.breaks, 0, this.numParagraphs);
        }
        if (this.offsets != null) {
            if (that.offsets == null || that.offsets.length < this.numParagraphs) {
                that.offsets = new int [this.numParagraphs];
            }
            System.arraycopy(this.offsets, 0, that.offsets, 0, this.numParagraphs);
        }
        if (this.lines != null) {
            int numLines = this.numRows();
            if (that.lines == null || that.lines.length < numLines) {
                that.lines = new TextLayout [numLines];
            }
            System.arraycopy(this.lines, 0, that.lines, 0, numLines);
        }
        that.numLines = this.numLines;
        that.numParagraphs = this.numParagraphs;
        that.aci = this.aci;
    }

    /** Add a HyperlinkListener. */
    public synchronized void addHyperlinkListener (HyperlinkListener listener)
    {
        // The listener class is loaded once and cached in hyperlinkListenerClass.
        listenerList.add(hyperlinkListenerClass == null
                         ? hyperlinkListenerClass =
                             classForName("javax.swing.event.HyperlinkListener")
                         : hyperlinkListenerClass, listener);
        
        if (listeners == 0) {
            addMouseListener(linkHandler);
            addMouseMotionListener(linkHandler);
        }
        ++listeners;
    }

    /** Remove a HyperlinkListener. */
    public synchronized void removeHyperlinkListener (HyperlinkListener listener)
    {
        listenerList.remove(hyperlinkListenerClass == null
                            ? hyperlinkListenerClass =
                                classForName("javax.swing.event.HyperlinkListener")
                            : hyperlinkListenerClass, listener);
        --listeners;
        if (listeners == 0) {
            removeMouseListener(linkHandler);
            removeMouseMotionListener(linkHandler);
        }
    }

    public void fireHyperlinkUpdate (HyperlinkEvent e)
    {
        Object[] listeners = listenerList.getListenerList();
        // Pairs of class and listener, walked from the end so the last added listener hears first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == (hyperlinkListenerClass == null
                                 ? hyperlinkListenerClass =
                                 classForName("javax.swing.event.HyperlinkListener")
                                 : hyperlinkListenerClass))
            {
                ((HyperlinkListener)listeners[i+1]).hyperlinkUpdate(e);
            }
        }
    }

    /**
     * Parses the IMML and lays out the resulting paragraphs. The link
     * attributes of the parsed text are kept for hit testing when somebody
     * clicks on the text.
     *
     * @see #setText(char[])
     */
    public void setText (String txt)
    {
        setText(txt.toCharArray());
    }

    /**
     * This is the char [] alternative to the String taking version.
     */
    public void setText (char [] txt)
    {
        // Parsing yields one char array per paragraph plus one attributed string for the whole
        // text.
        LinkedList p = new LinkedList(); ///< our paragraph data
        AttributedString aaci = IMDocument.parseIMML(txt, 0, txt.length,  p);
        int length;
        int rows = p.size();

        // Copy the LinkedList data into the paragraphs array.
        char paragraphs[][] = (char [][])p.toArray(new char [rows][]);
        p.clear();

        // With wrapping only the measurers and paragraph start offsets are built here; lines is
        // dropped and paintComponent rebuilds it while numLines is not above zero. Without
        // wrapping each paragraph is one line.
        if (wrap) {
            if (breaks == null || breaks.length < rows) {
                breaks = new LineBreakMeasurer [rows];
            }
            if (offsets == null || offsets.length < rows) {
                offsets = new int [rows];
                offsets[0] = 0;
            }
            this.lines = null;
        } else {
            if (lines == null || lines.length < rows) {
                lines = new TextLayout [rows];
            }
        }

        int offset = 0;
        AttributedCharacterIterator aci = null;
        try {
            for (int i = 0; i < rows; ++i) {
                // Each paragraph is followed by one separator character; an
                // empty paragraph still gets a one-character range.
                length = paragraphs[i].length;
                aci = aaci.getIterator(null, offset, (length > 0 ? (offset + length) : (offset + 1)));
                // The separator character is skipped. E.g. paragraphs "ab" and "" get the ranges 0
                // to 2 and 3 to 4 and the start offsets 0 and 3.
                offset += length + 1;

                if (wrap) {
                    breaks[i] = new LineBreakMeasurer(aci, CGraphics.getDefaultFontRenderContext());
                    if (i + 1 < rows) offsets[i + 1] = offset;
                } else {
                    lines[i] = new TextLayout(aci, CGraphics.getDefaultFontRenderContext());
                }
            }

            // Set only after every paragraph was laid out without error.
            this.aci = aaci.getIterator(LINK_ATTRIBUTES);
            numParagraphs = rows;

            invalidate();
        } catch (Throwable e) {
            CDebug.error("IMML", "ERROR in IMMLPane.setText, and wrap is " + wrap);
            CDebug.error("IMML", "txt\t=\t" + new String(txt, 0, txt.length));
            this.dump();
            StringBuffer b = new StringBuffer(256);
            b.append("rows\t=\t").append(rows).append("\nstyledString\t=\t").append(aaci).append("\nparagraphs\t=\t").append((Object)paragraphs);
            if (paragraphs != null) b.append("\nparagraphs.length\t=\t").append(paragraphs.length);
            b.append("\noffset\t=\t").append(offset).append("\nlocal aci\t=\t").append(aci);
            CDebug.warn("IMML", new String(b));
            CDebug.error("IMML", "lines = " + lines, e);
        }
    }

    public void paintComponent (Graphics g)
    {
        super.paintComponent(g);
        Graphics2D g2d = (Graphics2D)g;
        
        Insets insets = getInsets(this.insets);
        sync();
        // First wrapped paint: breaks each paragraph at the current inner width, drawing as it
        // goes, and keeps the lines so later paints only redraw them.
        if (wrap && numLines <= 0) {
            // Draw the text for the first time and precalculate the layout
            LineBreakMeasurer l;
            TextLayout tl;
            size.width = getWidth();
            size.height = getHeight();
            float width = size.width - (insets.left + insets.right);
            float x = insets.left;
            LinkedList l2 = new LinkedList();
            float y = insets.top;
            for (int i = 0; i < numParagraphs; i++) {
                l = breaks[i];
                // The subrange iterators keep indices of the whole text, so each measurer starts
                // at offsets[i], not 0.
                l.setPosition(offsets[i]);
                for (tl = l.nextLayout(width); tl != null; tl = l.nextLayout(width)) {
                    l2.add(tl);
                    // The baseline sits one ascent below the line's top; descent and leading then
                    // reach the next line's top.
                    y += tl.getAscent();
                    tl.draw(g2d, x, y);
                    y += tl.getDescent() + tl.getLeading();
                }
            }
            lines = (TextLayout[])l2.toArray(new TextLayout[l2.size()]);
            numLines = lines.length;
        } else {
            TextLayout tl;

            float y, x = insets.left;
            y = insets.top;
            // We can just refresh the screen
            int l = numRows();
            for (int i = 0; i < l; i++) {
                tl = lines[i];
                y += tl.getAscent();
                tl.draw(g2d, x, y);
                y += tl.getDescent() + tl.getLeading();
            }
        }
    }

    /**
     * Loaded once on first use and shared by every pane.
     */
    static Class hyperlinkListenerClass;

    /**
     * Loads a class by name, throwing a NoClassDefFoundError instead of
     * returning null on error.
     */
    static Class classForName (String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
