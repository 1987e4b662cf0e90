/*
 * Shows a centered status message over a tinted panel, with an optional spinning busy indicator,
 * and hides the whole panel whenever the message is empty. The panel's inherited foreground color
 * is reused to store the color of the rounded backdrop drawn behind the text, while the actual
 * text color lives in the text pane's first-paragraph style. Painting fills the background, then
 * the rounded backdrop sized to the text pane, then the children. The panel can act as a decorator
 * painted at arbitrary bounds, or as a scrollable view that always fills its viewport.
 */
package com.dalteren.gui.swing;

import com.dalteren.CUtils;
import com.dalteren.gui.Decorator;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.VerticalFlowLayout;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Superimposes text over a background indicating that content is unavailable, and whether we're busy.
 */
public class StatusOverlay extends JPanel
    implements Scrollable, Decorator
    {
    /**
     * Backdrop color behind the text: fully opaque when the platform flags report neither Mac nor
     * Windows, and alpha 220 otherwise.
     */
    public static final Color
        STATUS_BACKGROUND = new Color(232, 232, 232, (!CUtils.isMac && !CUtils.isWindows) ? 255 : 220);

    protected final JTextPane textRenderer = new JTextPane();
    protected final CircularProgressIndicator busyIndicator = new CircularProgressIndicator();

    public StatusOverlay()
        {
        super(new VerticalFlowLayout());

        // Non-opaque, so a translucent background fill lets the covered content show through; the
        // panel starts hidden until a non-empty status is set.
        setOpaque(false);
        setTextBackground(STATUS_BACKGROUND);
        setBackground(GraphicsUtilities.DISABLED_COLOR);
        setVisible(false);

        textRenderer.setOpaque(false);
        textRenderer.setBackground(null);
        textRenderer.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        textRenderer.setAlignmentX(CENTER_ALIGNMENT);
        textRenderer.setAlignmentY(CENTER_ALIGNMENT);
        textRenderer.setMargin(new Insets(10, 10, 10, 10));

        StyledDocument doc = textRenderer.getStyledDocument();
        MutableAttributeSet style = new SimpleAttributeSet();
        StyleConstants.setAlignment(style, StyleConstants.ALIGN_CENTER);
        StyleConstants.setFontFamily(style, "SansSerif");
        StyleConstants.setFontSize(style, 20);
        StyleConstants.setForeground(style, Color.darkGray);
        // Replaces the attributes of the first paragraph, so every later setText keeps this
        // centered, 20-point, dark gray style.
        doc.setParagraphAttributes(0, 0, style, true);

        textRenderer.setEditable(false);
        textRenderer.setCursor(null);

        // Ensure that we receive all mouse events within our bounds.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);

        add(textRenderer);
        add(busyIndicator);

        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // New overlays start busy, showing the spinner and the wait cursor.
        setBusy(true);
        }

    public StatusOverlay(String status)
        {
        this();
        setStatus(status);
        }

    public void setStatus(String newStatus, boolean busy)
        {
        setBusy(busy);
        setStatus(newStatus);
        }

    public void setStatus(String newStatus)
        {
        // The parent is captured before the text pane's visibility changes below, because once
        // hidden it no longer qualifies for the repaint.
        Component parent = textRenderer.isVisible() ? textRenderer.getParent() : null;
        String oldStatus = getStatus();
        // A repaint is only needed when going from some text to none, e.g. "Loading" to "" or
        // null, so the area the old text occupied is redrawn.
        boolean needRepaint =
            oldStatus != null && !oldStatus.isEmpty() &&
                (newStatus == null || newStatus.isEmpty());

        textRenderer.setText(newStatus);

        Dimension prefSize = textRenderer.getPreferredSize();
        // Sizing the pane to its preferred size right away keeps getRoundRectBounds accurate even
        // before the next layout pass.
        textRenderer.setSize(prefSize.width, prefSize.height);

        boolean visible = newStatus != null && newStatus.length() > 0;
        textRenderer.setVisible(visible);

        if (parent != null && needRepaint)
            parent.repaint();

        setVisible(visible);
        }

    public String getStatus()
        {
        return textRenderer.getText();
        }

    public void setBusy(boolean busy)
        {
        busyIndicator.setVisible(busy);
        setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
        }

    public boolean isBusy()
        {
        return busyIndicator.isVisible();
        }

    @Override
    public void setForeground(Color fg)
        {
        // Changes only the text color, merging into the paragraph style rather than replacing it,
        // so alignment and font are kept.
        StyledDocument doc = textRenderer.getStyledDocument();
        MutableAttributeSet style = new SimpleAttributeSet();
        StyleConstants.setForeground(style, fg);
        doc.setParagraphAttributes(0, 0, style, false);
        }

    @Override
    public Color getForeground()
        {
        Color fg;
        // Fields are still null if this runs during superclass construction, so a default color is
        // returned then.
        if (textRenderer != null)
            {
            StyledDocument doc = textRenderer.getStyledDocument();
            fg = doc.getForeground(doc.getParagraphElement(0).getAttributes());
            }
        else
            fg = Color.darkGray;
        return fg;
        }

    public void setTextBackground(Color bg)
        {
        // The inherited foreground slot holds the backdrop color, since setForeground is
        // overridden to recolor the text instead.
        super.setForeground(bg);
        }

    public Color getTextBackground()
        {
        return super.getForeground();
        }

    @Override
    public void paint(Component c, Graphics g, int x, int y, int width, int height)
        {
        // Bounds are set before layout so the children are placed for the given size; the
        // translation is undone afterwards so the caller's Graphics origin is restored.
        setBounds(x, y, width, height);
        doLayout();
        g.translate(x, y);
        paintComponent(g);
        paintChildren(g);
        g.translate(-x, -y);
        }

    @Override
    protected void paintComponent(Graphics g)
        {
        RenderingHints hints = GraphicsUtilities.getRenderingHints();
        if (hints != null && !hints.isEmpty())
            ((Graphics2D)g).addRenderingHints(hints);

        Color bg = getBackground();
        // The background is only filled when one was set explicitly; otherwise the non-opaque
        // panel stays see-through.
        if (isBackgroundSet())
            {
            g.setColor(bg);
            g.fillRect(0, 0, getWidth(), getHeight());
            }

        String text = getStatus();
        if (text != null && text.length() > 0)
            {
            Color fg = getTextBackground();

            // Over a fully opaque background, paint the text backdrop fully opaque as well.
            if (isBackgroundSet() && bg != null && bg.getAlpha() == 255)
                fg = new Color(fg.getRed(), fg.getGreen(), fg.getBlue());

            g.setColor(fg);
            Rectangle rectBounds = getRoundRectBounds();
            g.fillRoundRect(rectBounds.x, rectBounds.y, rectBounds.width, rectBounds.height, 14, 14);
            }
        }

    /**
     * Returns the text pane's area in this panel's coordinates: its location is converted when the
     * pane sits in another container, clamped to zero or more, and each side is limited to the
     * panel's size but is at least 20. For a 600-wide panel, a 250-wide pane yields 250 and a
     * 10-wide pane yields 20.
     */
    protected Rectangle getRoundRectBounds()
        {
        Rectangle rect = new Rectangle();
        Point textLoc = textRenderer.getLocation();
        if (textRenderer.getParent() != this)
            textLoc = SwingUtilities.convertPoint(textRenderer.getParent(), textLoc, this);
        rect.setLocation(Math.max(0, textLoc.x), Math.max(0, textLoc.y));
        rect.setSize(Math.max(20, Math.min(getWidth(), textRenderer.getWidth())),
                Math.max(20, Math.min(getHeight(), textRenderer.getHeight())));
        return rect;
        }

    @Override
    public Dimension getPreferredScrollableViewportSize()
        {
        return getPreferredSize();
        }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
        {
        return 10;
        }

    @Override
    public boolean getScrollableTracksViewportHeight()
        {
        return true;
        }

    @Override
    public boolean getScrollableTracksViewportWidth()
        {
        return true;
        }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
        {
        return 1;
        }

    public static class Test
        {
        /**
         * Opens a window whose single grid cell is filled by a busy overlay showing a status text.
         */
        public static void main(String[] args)
            {
            JFrame frame = new JFrame("StatusOverlay test");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

            StatusOverlay overlay = new StatusOverlay();
            overlay.setStatus("Testing layout", true);
            Container contentpane = new CGenericPanel(new GridLayout(1, 1, 0, 0));
            contentpane.add(overlay);

            frame.setContentPane(contentpane);

            frame.setSize(600, 800);
            frame.setVisible(true);
            }
        }
    }
