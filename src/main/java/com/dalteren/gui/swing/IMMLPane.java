/*
 * Displays text written in IMML, parsed into an attributed string and laid out with java.awt.font
 * layouts, and reports the links in it as Swing hyperlink events. setText parses the markup into
 * paragraphs and records where each one starts in the attributed text. It then builds either one
 * TextLayout per paragraph or, when wrapping, one LineBreakMeasurer per paragraph, whose wrapped
 * lines paintComponent makes on the first paint and caches. The shared LinkController maps a mouse
 * point to a line, then through lineStart to an index in the text, and reads the link attribute
 * there from aci; getLinkBounds does the same to find the link's rectangle. Panes given status
 * window text by setImmlText are kept in a weak static list so onStatusWinUIChanged can restyle
 * them all.
 */
package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.gui.CGraphics;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.IMMLContentPaneSizeListener;
import com.dalteren.gui.StatusPaneBase;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.action.InterfaceStatisticsAction;
import com.dalteren.intermapper.text.IMDocument;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * A pane which displays IMML text.
 */
public class IMMLPane extends StyledTextPane implements StatusPaneBase
{
    /**
     * Restricts the stored iterator aci to the link attribute alone, so lookups and run bounds on
     * it concern only links.
     */
    protected static final AttributedCharacterIterator.Attribute [] LINK_ATTRIBUTES = { IMDocument.LINK_ATTRIBUTE };

    // Class Methods

    public static class LinkController
        extends MouseInputAdapter
    {
        /**
         * One Insets object reused by every getLink call for all panes, rather than allocating one
         * per mouse event; it is filled afresh before each use.
         */
        private static final Insets insets = new Insets(0, 0, 0, 0);
        /**
         * Link name under the pointer at the last move, or null when none; since linkHandler is
         * one instance shared by all panes, this state is shared across them too.
         */
        private String currentLink;

        protected static String getLink (IMMLPane linkPane, MouseEvent e)
        {
            // numLines counts wrapped lines only; a pane that does not wrap has a line per paragraph.
            int numLines = linkPane.wrap ? linkPane.numLines : linkPane.numRows();
            // No layout yet, as in a wrapping pane before its first paint, means no link can be
            // hit.
            if (numLines <= 0) return null;
            
            int mouseY = e.getY();
            int mouseX = e.getX();
            
            linkPane.getInsets(insets);
            // Coordinates are made relative to the text origin, which lies inside the border
            // insets.
            mouseY -= insets.top;
            mouseX -= insets.left;
            
            TextLayout l = null;
            int chars = 0, line = -1;
            int [] offsets = linkPane.offsets;
            TextLayout [] lines = linkPane.lines;

            int y = 0;
            for (int j = 0; j < numLines && y < mouseY; ++j) {
                line = j;
                l = lines[j];
                mouseY -= y;
                y = (int)(l.getAscent() + l.getDescent() + l.getLeading());
                chars = l.getCharacterCount();
            }
                
            // Either the point lies below the last line, or mouseY was at or above the top so the
            // loop never ran.
            if (y < mouseY || l == null) return null;
                
            TextHitInfo thi = l.hitTestChar(mouseX, mouseY);
            int index = thi.getCharIndex();
            // Hits outside the line's characters, such as a negative index or one past the end,
            // are not links.
            if (index >= 0 && index < chars) {
                // The text holds a separator after each paragraph, so the line's start comes
                // from the paragraph starts.
                index += linkPane.lineStart(line);
                try {
                    // aci covers the whole text, so setIndex throws when the index falls outside
                    // it.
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
            // The link name becomes the event description, and linkURL may be null.
            source.fireHyperlinkUpdate(new HyperlinkEvent(source, type, linkURL, linkName));
        }

        public void mouseMoved (MouseEvent e)
        {
            final IMMLPane linkPane = (IMMLPane)e.getSource();
            String name = getLink(linkPane, e);

            // Only changes between no link and a link fire events: ENTERED when the pointer
            // reaches a link, and EXITED when it leaves to plain text. Moving straight from one
            // link to another only updates currentLink. The test compares references, not string
            // contents.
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
                // An empty link name, or one that does not parse as a URL, still fires ACTIVATED,
                // but with a null URL, so listeners then have only the description.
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
     * One controller serves every pane; addHyperlinkListener attaches it when a pane gets its
     * first listener.
     */
    protected static final MouseInputListener linkHandler = new LinkController();

    // Instance Variables

    protected AttributedCharacterIterator aci;
    /**
     * Number of hyperlink listeners added and not yet removed; the shared linkHandler is attached
     * while this is above zero.
     */
    protected int listeners;

    /** The IMML text last set, its title, and the start and length of each parsed paragraph. */
    protected char[] immlText = new char[0];
    /**
     * Title passed to the parser with the text, kept so onStatusWinUIChanged can parse the same
     * text again.
     */
    protected String title;
    /**
     * The characters of the parsed attributed text, including the separator after each paragraph;
     * selection offsets index this, not immlText.
     */
    protected String plainText = "";
    protected int[] paraStarts = new int[0];
    /**
     * Each entry is at least 1, since an empty paragraph still occupies its separator; lineStart
     * relies on this to step past such a paragraph.
     */
    protected int[] paraLengths = new int[0];
    protected boolean implicitUrlHyperlinksDisabled = false;
    /**
     * Told the preferred size after setImmlText; null means nobody is told.
     */
    protected IMMLContentPaneSizeListener sizeListener;

    /** The panes showing status window text, which follow the status window settings. */
    private static final List<WeakReference<IMMLPane>> statusPanes = new ArrayList<WeakReference<IMMLPane>>();

    protected void dump ()
    {
        super.dump();
        // Adds the link iterator to the superclass debug output.
        CDebug.info("IMML", "\taci\t\t=\t" + aci);
    }

    // Constructor

    public IMMLPane ()
    {
        // Panes made without an argument do not wrap.
        this(false);
    }

    public IMMLPane (boolean wrap)
    {
        super(wrap);
    }

    // Public Methods
    
    public void copyInto (IMMLPane that)
    {
        // Wrap decides which layout arrays hold meaning, so panes that differ in it cannot share
        // them.
        if (that.wrap != wrap) {
            throw new IllegalArgumentException
                ("Unable to copy into IMMLPane because wrap does not match.");
        }
        // Target arrays are grown only when too small, and the copies share the measurer and
        // layout objects rather than duplicating them.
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
        // The iterator and text arrays are shared by reference, so both panes see the same parsed
        // text until either sets new text.
        that.aci = this.aci;
        that.immlText = this.immlText;
        that.title = this.title;
        that.plainText = this.plainText;
        that.paraStarts = this.paraStarts;
        that.paraLengths = this.paraLengths;
    }

    /** The IMML text last set. */
    public String getText ()
    {
        // Returns the markup as given, not the displayed plainText.
        return new String(immlText);
    }

    /** The length of the text shown, which selections index. */
    public int getTextLength ()
    {
        return plainText.length();
    }

    public String getSelectedText ()
    {
        // Selection offsets are clamped to plainText, so a selection left over after shorter text
        // is set gives a shorter string or null instead of an exception. For example, selection 3
        // to 50 over 10 characters returns characters 3 to 10.
        final int end = Math.min(getSelectionEnd(), plainText.length());
        final int start = Math.min(getSelectionStart(), end);
        return (start < end) ? plainText.substring(start, end) : null;
    }

    /**
     * Sets the text of a status window: it is parsed with its title, and the pane follows the
     * status window settings from now on (see onStatusWinUIChanged).
     */
    public void setImmlText (char[] txt, String title, boolean display)
    {
        // The pane is listed once, compared by identity; cleared references are removed only by
        // onStatusWinUIChanged.
        synchronized (statusPanes) {
            boolean listed = false;
            for (WeakReference<IMMLPane> ref : statusPanes) listed |= (ref.get() == this);
            if (!listed) statusPanes.add(new WeakReference<IMMLPane>(this));
        }
        setText(txt, title);
        if (display) {
            revalidate();
            repaint();
        }
        // Change and size listeners are told after the text is parsed, whether or not display was
        // set.
        final ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) l.stateChanged(event);
        if (sizeListener != null) sizeListener.onContentSizeChange(getPreferredSize(), null, true);
    }

    /**
     * The status window background or font was changed: every status pane takes the background,
     * and on a font change parses its text again with the new font.
     */
    public static void onStatusWinUIChanged (Color bkColor, boolean fontChanged)
    {
        // Live panes are copied out under the lock, and cleared references are pruned, so setText
        // and repaint run without holding the lock.
        final List<IMMLPane> panes = new ArrayList<IMMLPane>();
        synchronized (statusPanes) {
            for (Iterator<WeakReference<IMMLPane>> it = statusPanes.iterator(); it.hasNext(); ) {
                final IMMLPane pane = it.next().get();
                if (pane == null) it.remove();
                else panes.add(pane);
            }
        }
        for (IMMLPane pane : panes) {
            if (bkColor != null) pane.setBackground(bkColor);
            // Parsing again rebuilds every layout or measurer from the saved markup and title.
            if (fontChanged) pane.setText(pane.immlText, pane.title);
            pane.repaint();
        }
    }

    /** Gives the pane a context menu that opens the interface statistics of the device. */
    public void attachInterfaceStatisticsMenuItem (final Map map, final String deviceId)
    {
        final JPopupMenu menu = new JPopupMenu();
        final JMenuItem item = new JMenuItem(GUIResources.getText("title", "Interface Statistics"));
        // The action opens on the window holding this pane, using the map's server and the device
        // ID given here.
        item.addActionListener(e -> InterfaceStatisticsAction.multipleRecordTable(
            SwingUtilities.windowForComponent(this), this, map.getServer(), map, deviceId));
        menu.add(item);
        // Replaces any popup menu set before.
        setComponentPopupMenu(menu);
    }

    /** Links are then only those the text marks, and no URL handler is attached for the text. */
    public void disableImplicitUrlHyperlinks ()
    {
        // Only records the choice; setText here does not read it, so callers check
        // implicitUrlHyperlinksAreDisabled.
        implicitUrlHyperlinksDisabled = true;
    }

    public boolean implicitUrlHyperlinksAreDisabled ()
    {
        return implicitUrlHyperlinksDisabled;
    }

    /** The index in the whole text of the first character of the line. */
    protected int lineStart (int line)
    {
        int p = 0, inParagraph = 0;
        for (int j = 0; j < line && p < paraStarts.length; ++j) {
            inParagraph += lines[j].getCharacterCount();
            if (inParagraph >= paraLengths[p]) {
                ++p;
                inParagraph = 0;
            }
        }
        // Past the last paragraph, the start falls back to 0.
        return (p < paraStarts.length ? paraStarts[p] : 0) + inParagraph;
    }

    /** The bounds of the link at the point, or null when no link is there. */
    public Rectangle getLinkBounds (int x, int y)
    {
        final Insets insets = getInsets();
        // Unlike in getLink, top is tracked in pane coordinates, and each line's height is added
        // only after that line is tested.
        float top = insets.top;
        for (int j = 0; lines != null && j < numLines && j < lines.length; ++j) {
            final TextLayout l = lines[j];
            final float height = l.getAscent() + l.getDescent() + l.getLeading();
            if (y >= top && y < top + height) {
                final int index = l.hitTestChar(x - insets.left, y - top).getCharIndex();
                final int chars = l.getCharacterCount();
                if (index < 0 || index >= chars || aci == null) return null;
                final int start = lineStart(j);
                aci.setIndex(start + index);
                if (aci.getAttribute(IMDocument.LINK_ATTRIBUTE) == null) return null;
                // The link run is clipped to this line, so a link wrapped over two lines gives
                // only the part on the line under the point; both values are then made relative to
                // the line's first character.
                final int runStart = Math.max(aci.getRunStart(IMDocument.LINK_ATTRIBUTE), start) - start;
                final int runLimit = Math.min(aci.getRunLimit(IMDocument.LINK_ATTRIBUTE), start + chars) - start;
                final Rectangle bounds = l.getLogicalHighlightShape(runStart, runLimit).getBounds();
                // The highlight shape is relative to the baseline, so adding the line's top and
                // ascent moves it into pane coordinates.
                bounds.translate(insets.left, (int) (top + l.getAscent()));
                return bounds;
            }
            top += height;
        }
        return null;
    }

    // StatusPaneBase

    public JComponent getComponent ()
    {
        return this;
    }

    public InputMap getInputMap2 (int condition)
    {
        return getInputMap(condition);
    }

    public ActionMap getActionMap2 ()
    {
        return getActionMap();
    }

    public Dimension getImageableSize ()
    {
        return getPreferredSize();
    }

    public void SetContentPaneSizeListener (IMMLContentPaneSizeListener listener)
    {
        // Holds one listener, and a later call replaces it.
        sizeListener = listener;
    }

    public void addChangeListener (ChangeListener listener)
    {
        // These listeners are told by setImmlText after each parse.
        listenerList.add(ChangeListener.class, listener);
    }

    @Override
    public void setScrollableViewportBounds (Dimension bounds)
    {
        super.setScrollableViewportBounds(bounds);
    }

    /** Add a HyperlinkListener. */
    public synchronized void addHyperlinkListener (HyperlinkListener listener)
    {
        // The HyperlinkListener class is looked up on first use and cached in
        // hyperlinkListenerClass. The shared handler is attached only for the first listener, so
        // it is never added twice to the same pane.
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
        // The handler is removed when the count returns to zero.
        --listeners;
        if (listeners == 0) {
            removeMouseListener(linkHandler);
            removeMouseMotionListener(linkHandler);
        }
    }

    public void fireHyperlinkUpdate (HyperlinkEvent e)
    {
        Object[] listeners = listenerList.getListenerList();
        // The listener list holds class and listener pairs, so the walk steps by two from the last
        // pair, calling listeners in the reverse of the order they were added.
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
        // A null string throws NullPointerException here.
        setText(txt.toCharArray());
    }

    /**
     * This is the char [] alternative to the String taking version.
     */
    public void setText (char [] txt)
    {
        // Text set this way has no title and does not join the status panes list.
        setText(txt, null);
    }

    private void setText (char [] txt, String title)
    {
        // immlText and title are stored before parsing, so they hold the new text even if parsing
        // or layout then fails.
        immlText = txt;
        this.title = title;
        LinkedList p = new LinkedList(); ///< our paragraph data
        // p receives one char array per parsed paragraph.
        AttributedString aaci = IMDocument.parseIMML(new char[][] { txt }, 0, txt.length, p, new HashMap<String, Object>(4), title, null);
        int length;
        int rows = p.size();

        // Copy the LinkedList data into the paragraphs array.
        char paragraphs[][] = (char [][])p.toArray(new char [rows][]);
        p.clear();
        if (aaci == null) {
            // Text with no style runs comes back as paragraphs only, so the attributed string is
            // built from them, each followed by its separator.
            StringBuilder plainParagraphs = new StringBuilder();
            for (char[] paragraph : paragraphs) plainParagraphs.append(paragraph).append('\n');
            aaci = new AttributedString(plainParagraphs.toString());
        }

        // When wrapping, only one measurer per paragraph is made now and lines is cleared; the
        // wrapped lines depend on the width, so they are made on paint.
        if (wrap) {
            if (breaks == null || breaks.length < rows) {
                breaks = new LineBreakMeasurer [rows];
            }
            if (offsets == null || offsets.length < rows) {
                offsets = new int [rows];
                if (rows > 0) offsets[0] = 0;
            }
            this.lines = null;
        } else {
            if (lines == null || lines.length < rows) {
                lines = new TextLayout [rows];
            }
        }

        int offset = 0;
        AttributedCharacterIterator aci = null;
        paraStarts = new int [rows];
        paraLengths = new int [rows];
        try {
            for (int i = 0; i < rows; ++i) {
                // Each paragraph is followed by one separator character; an
                // empty paragraph still gets a one-character range.
                length = paragraphs[i].length;
                paraStarts[i] = offset;
                paraLengths[i] = Math.max(length, 1);
                // The iterator for paragraph i spans only its own characters, but its indexes stay
                // those of the whole text, which is why offsets and setPosition use whole-text
                // positions. Example: paragraphs "ab" and "" give ranges 0 to 2 and 3 to 4, and
                // offset ends at 4.
                aci = aaci.getIterator(null, offset, (length > 0 ? (offset + length) : (offset + 1)));
                offset += length + 1;

                if (wrap) {
                    breaks[i] = new LineBreakMeasurer(aci, CGraphics.getDefaultFontRenderContext());
                    if (i + 1 < rows) offsets[i + 1] = offset;
                } else {
                    lines[i] = new TextLayout(aci, CGraphics.getDefaultFontRenderContext());
                }
            }

            // The stored iterator covers the whole text, separators included, which is the index
            // space getLink, lineStart and getLinkBounds use.
            this.aci = aaci.getIterator(LINK_ATTRIBUTES);
            numParagraphs = rows;
            StringBuilder plain = new StringBuilder();
            AttributedCharacterIterator all = aaci.getIterator();
            for (char c = all.first(); c != AttributedCharacterIterator.DONE; c = all.next())
                plain.append(c);
            plainText = plain.toString();

            // Marks the layout invalid so the container recomputes sizes.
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
        // A wrapping pane with no cached lines lays out and draws in the same pass, at the current
        // width.
        if (wrap && numLines <= 0) {
            // Draw the text for the first time and precalculate the layout
            LineBreakMeasurer l;
            TextLayout tl;
            size.width = getWidth();
            size.height = getHeight();
            // A pane narrower than its insets (a notice before it gets its size) wraps at zero
            // width: a negative one makes the measurer fail.
            float width = Math.max(0, size.width - (insets.left + insets.right));
            float x = insets.left;
            LinkedList l2 = new LinkedList();
            float y = insets.top;
            for (int i = 0; i < numParagraphs; i++) {
                l = breaks[i];
                // Each measurer is set back to its paragraph's start, since a previous layout left
                // it at the end.
                l.setPosition(offsets[i]);
                for (tl = l.nextLayout(width); tl != null; tl = l.nextLayout(width)) {
                    l2.add(tl);
                    // Each line is drawn at its baseline: top plus ascent, then descent and
                    // leading move down to the next line's top.
                    y += tl.getAscent();
                    tl.draw(g2d, x, y);
                    y += tl.getDescent() + tl.getLeading();
                }
            }
            // The cached lines serve later paints and getLink until numLines drops back to zero.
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
     * Resolved from its name on first use by the hyperlink methods, and kept for later calls.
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
