/*
 * Paints vertices as a cloud, and makes hit testing and line clipping follow the cloud's drawn
 * outline rather than its rectangle. One shared instance serves every component. Per-component
 * state is a BitMask cached in the "bitmask" client property. The mask is built lazily from an
 * off-screen run of the same paintCloud routine used on screen, and dropped by a listener on
 * resize or hide and on uninstall. Sizes and badge positions are derived from an inner rectangle
 * whose proportions come from the cloud's width and height.
 */
package com.dalteren.intermapper.graph.graph2d.shape;

import com.dalteren.gui.image.BitMask;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class Vertex2DShapeCloud extends Vertex2DShape
{
    /**
     * Returned by getMinimumWidth and getMinimumHeight.
     */
    public static final int MIN_CLOUD_WIDTH = 32;
    public static final int MIN_CLOUD_HEIGHT = 16;

    private static final int HORIZ_LABEL_MARGIN = 5;
    private static final int VERT_LABEL_MARGIN = 0;
    /**
     * Label margins returned by getMargin: 5 pixels left and right, none top and bottom.
     */
    private static final Insets MARGIN =
        new Insets(VERT_LABEL_MARGIN, HORIZ_LABEL_MARGIN, VERT_LABEL_MARGIN,
        HORIZ_LABEL_MARGIN);
    /**
     * The single instance handed out by createUI, so all clouds share it and its one listener.
     */
    private static final Vertex2DShapeCloud SHAPE = new Vertex2DShapeCloud();
    /**
     * One listener serves every component, since it always acts on the event's own component.
     */
    private final ComponentListener bitmaskListener = new BitMaskInvalidator();

    protected Vertex2DShapeCloud()
    {
    }

    public Shape getType()
    {
        return Shape.cloud;
    }

    public void installUI(JComponent c)
    {
        super.installUI(c);
        // The listener clears this component's cached mask whenever it is resized or hidden.
        c.addComponentListener(bitmaskListener);
    }

    public void uninstallUI(JComponent c)
    {
        super.uninstallUI(c);
        c.removeComponentListener(bitmaskListener);
        // Drops the cached mask along with the listener, so no cloud state stays on the component.
        c.putClientProperty("bitmask", null);
    }

    public static ComponentUI createUI(JComponent c)
    {
        // Ignores c and returns the same instance every time.
        return SHAPE;
    }

    /**
     * We need to adjust the preferredSize since badges can be on either side
     * of the cloud. We need to increase the cloud's overall width by the
     * height and the overall height by the width. 
     *
     * @param c a <code>JComponent</code> value
     * @return a <code>Dimension</code> value
     */
    public Dimension getPreferredSize(JComponent c)
    {
        // Example without badges: 100 x 40 gives fy = ceil(100 * 0.3125) = 32, so the result is
        // 144 wide (100 + 40 + 4) and 76 tall (40 + 32 + 4). Badge insets are excluded from both
        // factors but remain in the base size. The extra 4 matches the 2-pixel gap that
        // paintBackground leaves on each side.
        Dimension size = super.getPreferredSize(c);
        Insets badgeInsets = ((Vertex2D)c).getBadgeInsets();
        int dx = badgeInsets.left + badgeInsets.right;
        int dy = badgeInsets.top + badgeInsets.bottom;

        int height = size.height - dy;
        int fy = (int)Math.ceil((size.width - dx) * 0.3125f);

        size.height += fy + 4;
        size.width += height + 4;

        return size;
    }

    /**
     * Clouds don't use the horizontal text position for drawing
     * the text, so we return CENTER.
     *
     * @param vertex a <code>Vertex2D</code> value
     * @return an <code>int</code> value
     */
    public int getHorizontalTextPosition(Vertex2D vertex)
    {
        // SwingConstants.CENTER
        return 0;
    }

    /**
     * Clouds are shaped different from most other polygons, so we need
     * to check if the point is in the bitmask.  That way we won't
     * get the image resizing on top of a cloud's invisible corner, etc.
     *
     * @param c a <code>JComponent</code> value
     * @param x an <code>int</code> value
     * @param y an <code>int</code> value
     * @return a <code>boolean</code> value
     */
    public boolean contains(JComponent c, int x, int y)
    {
        // The pixel test runs only inside the basic bounds. Coordinates are shifted by the badge
        // insets because the mask covers only the cloud area. A null mask, from a zero-sized
        // cloud, counts as a miss.
        if (super.contains(c, x, y)) {
            BitMask bitmask = (BitMask)c.getClientProperty("bitmask");
            if (bitmask == null) {
                bitmask = createBitMask((Vertex2D)c);
                c.putClientProperty("bitmask", bitmask);
            }
            Insets insets = ((Vertex2D)c).getBadgeInsets();
            return (bitmask != null ? bitmask.isOpaque(x - insets.left, y - insets.top) : false);
        }
        return false;
    }

    /**
     * Clips the line to the cloud's bounding box, then moves the clip
     * point onto the cloud's opaque outline.
     */
    public boolean clipLineToExterior(Vertex2D v, Point in, Point out)
    {
        // Builds the cloud's rectangle in the parent's coordinates: the vertex position and size,
        // reduced first by the component insets and then by the badge insets.
        int x = v.getX();
        int y = v.getY();
        int width = v.getWidth();
        int height = v.getHeight();

        Insets insets = v.getInsets();
        x += insets.left;
        y += insets.top;
        width -= insets.left + insets.right;
        height -= insets.top + insets.bottom;

        insets = v.getBadgeInsets();
        x += insets.left;
        y += insets.top;
        width -= insets.left + insets.right;
        height -= insets.top + insets.bottom;

        // The inner point is taken relative to the cloud before clipLine runs, so it keeps its
        // original position.
        int ix = in.x - x;
        int iy = in.y - y;

        boolean validClip = clipLine(x, y, width, height, in, out);

        if (validClip) {
            // The mask is built or reused only after a successful clip; without a mask the
            // rectangular clip point is kept.
            BitMask bitmask = (BitMask)v.getClientProperty("bitmask");
            if (bitmask == null) {
                bitmask = createBitMask(v);
                v.putClientProperty("bitmask", bitmask);
            }
            if (bitmask != null) {
                // clip point is inside bitmask bounding box
                // So move towards clip point, one pixel at a time,
                // until opaque pixel encountered
                int ox = in.x - x;
                int oy = in.y - y;
                // Searches between the clip point (ox, oy) and the original inner point (ix, iy),
                // both in mask coordinates, in steps of 2. The result is written into in, which is
                // then shifted back to parent coordinates.
                Vertex2DShapeIcon.findOpaquePixelOnLine(
                    bitmask, ox, oy, ix, iy, 2, in);
                in.x += x;
                in.y += y;
            }
        }

        return validClip;
    }

    protected Insets getMargin()
    {
        return MARGIN;
    }

    protected Point getBadgeLocation(Vertex2D vertex, int badgePosition,
            Rectangle viewRect, Rectangle textRect,
            Rectangle iconRect, Point p)
    {
        Insets badgeInsets = vertex.getBadgeInsets();
        // Recomputes the inner body rectangle with the same formulas and 2-pixel gap as
        // paintCloud, so badges sit around the cloud's filled body. The same rectangle serves as
        // view, text and icon bounds.
        int cloudWidth = vertex.getWidth() -
            (badgeInsets.left + badgeInsets.right) - 4;
        int cloudHeight = vertex.getHeight() -
            (badgeInsets.top + badgeInsets.bottom) - 4;
        int rectWidth = (((cloudWidth - cloudHeight) << 4) / 11);
        int rectHeight = (((cloudHeight << 4) - (cloudWidth * 5)) / 11);
        if (rectWidth < 0) {
            rectWidth = -rectWidth;
        }
        if (rectHeight < 0) {
            rectHeight = -rectHeight;
        }

        int rectLeft = (cloudWidth - rectWidth) / 2 + (badgeInsets.left + 2);
        int rectTop = (cloudHeight - rectHeight) / 2 + (badgeInsets.top + 2);
        Rectangle rect =
            new Rectangle(rectLeft, rectTop - 1, rectWidth, rectHeight + 2);
        return super.getBadgeLocation(vertex, badgePosition, rect, rect, rect, p);
    }

    protected final void paintBorder(Graphics g, Vertex2D vertex, Insets insets)
    {
    }

    protected final void paintBackground(Graphics g, Vertex2D vertex,
            Insets insets)
    {
        Color bg = vertex.getBackground();
        Color bg2 = getSecondaryBackground(vertex);
        Color borderColor;
        // In new style with a black foreground, the outline comes from the fill colours: a
        // brighter secondary colour when selected, a darker background otherwise. Every other case
        // uses the foreground colour.
        if (NEW_STYLE && "black".equals(vertex.getForegroundString())) {
            if (vertex.isSelected()) {
                borderColor = vertex.getSecondaryBackground().brighter();
            } else {
                borderColor = bg.darker();
            }
        } else {
            borderColor = vertex.getForeground();
        }
        // Set so that paintCloud can pick the bold stroke from the vertex's font.
        g.setFont(vertex.getFont());
        // Leaves a 2-pixel gap on every side inside the insets.
        paintCloud(g, insets.left + 2, insets.top + 2,
            vertex.getWidth() - (insets.left + insets.right) - 4,
            vertex.getHeight() - (insets.top + insets.bottom) - 4,
            borderColor, bg, bg2);
    }

    protected static void paintCloud(Graphics g,
                              int x, int y, int cloudWidth, int cloudHeight,
                              Color fg, Color bg, Color bg2)
    {
        // Inner rectangle that the arcs are placed around
        int rectWidth = (((cloudWidth - cloudHeight) << 4) / 11);
        // The two formulas are rectWidth = 16(w - h)/11 and rectHeight = (16h - 5w)/11. A 100 x 40
        // cloud gives 960/11 = 87 and 140/11 = 12, placed 6 right of x and 14 below y. A cloud
        // narrower than tall gives a negative width, which is flipped below: 32 x 40 gives -128/11
        // = -11, so 11.
        int rectHeight = (((cloudHeight << 4) - (cloudWidth * 5)) / 11);
        if (rectWidth < 0) {
            rectWidth = -rectWidth;
        }
        if (rectHeight < 0) {
            rectHeight = -rectHeight;
        }

        int rectLeft = (cloudWidth - rectWidth) / 2 + x;
        int rectTop = (cloudHeight - rectHeight) / 2 + y;
        int rectRight = rectLeft + rectWidth;
        int rectBottom = rectTop + rectHeight;

        // New style fills with a vertical gradient, from the secondary colour at the top to the
        // background at the bottom. This paint stays in effect for every fill until setColor below
        // replaces it.
        if (NEW_STYLE) {
            GradientPaint gp = new GradientPaint(x, y, bg2,
                x, y + cloudHeight, bg);
            ((Graphics2D)g).setPaint(gp);
        } else {
            g.setColor(bg);
        }
        // The body rectangle extends one pixel above and below its computed height.
        g.fillRect(rectLeft, rectTop - 1, rectWidth, rectHeight + 2);

        // The arc width is about 5/8 of the rectangle's width, and the arc height half of that.
        // For rectWidth 87 this gives 43 + 10 = 53 wide and 26 tall, centred vertically on the
        // rectangle's top or bottom edge.
        int arcWidth = (rectWidth >>> 1);
        arcWidth += (arcWidth >>> 2);
        int arcHeight = (arcWidth >>> 1);
        int halfArcHeight = (arcHeight >>> 1);
        int halfRectHeight = (rectHeight >>> 1);

        // Outer panels
        g.fillArc(rectLeft, rectTop - halfArcHeight,
            arcWidth, arcHeight, 0, 180);
        // Top arcs fill upper halves (0 to 180 degrees) at both ends of the top edge. Bottom arcs
        // fill lower halves, made 4 pixels taller and raised by 4.
        g.fillArc(rectRight - arcWidth, rectBottom - halfArcHeight - 4,
            arcWidth, arcHeight + 4, 180, 180);
        g.fillArc(rectRight - arcWidth, rectTop - halfArcHeight,
            arcWidth, arcHeight, 0, 180);
        g.fillArc(rectLeft, rectBottom - halfArcHeight - 4,
            arcWidth, arcHeight + 4, 180, 180);

        // Middle panels
        g.fillArc(rectLeft - halfRectHeight, rectTop,
            rectHeight, rectHeight, 90, 180);
        // Half-circles as tall as the rectangle cap the left end (90 to 270 degrees) and the right
        // end (270 through 450). The right one is 4 pixels wider and starts 4 pixels further left.
        g.fillArc(rectRight - halfRectHeight - 4, rectTop,
            rectHeight + 4, rectHeight, 270, 180);

        Graphics2D g2 = (Graphics2D)g;
        Stroke stroke = g2.getStroke();

        // A bold font gives a bold outline; the original stroke is restored at the end.
        if (g.getFont().isBold()) {
            g2.setStroke(Vertex2DShape.BOLD_STROKE);
        }

        // Outline outer panels
        g.setColor(fg);
        // Outlines use partial sweeps of 127 and 205 degrees rather than the full filled halves.
        g.drawArc(rectLeft, rectTop - halfArcHeight, arcWidth, arcHeight,
            53, 127);
        g.drawArc(rectRight - arcWidth, rectBottom - halfArcHeight,
            arcWidth, arcHeight, 233, 127);

        // Outline middle panels
        g.drawArc(rectLeft - halfRectHeight, rectTop, rectHeight, rectHeight,
            90, 205);
        g.drawArc(rectRight - halfRectHeight, rectTop, rectHeight, rectHeight,
            270, 205);

        // Outline top right and bottom left
        arcWidth = (rectWidth >>> 1);
        arcWidth += (arcWidth >>> 2);
        arcHeight = (arcWidth >>> 1);
        halfArcHeight = (arcHeight >>> 1);

        // The top-right and bottom-left outlines sweep 145 degrees from 0 and from 180, completing
        // the outline begun by the top-left and bottom-right arcs.
        g.drawArc(rectRight - arcWidth, rectTop - halfArcHeight,
            arcWidth, arcHeight, 0, 145);
        g.drawArc(rectLeft, rectBottom - halfArcHeight,
            arcWidth, arcHeight, 180, 145);

        g2.setStroke(stroke);
    }

    protected int getMinimumWidth()
    {
        return MIN_CLOUD_WIDTH;
    }

    protected int getMinimumHeight()
    {
        return MIN_CLOUD_HEIGHT;
    }

    protected BitMask createBitMask(Vertex2D vertex)
    {
        BitMask bitmask;
        // The mask spans the component minus the badge insets, matching the shift in contains. The
        // cloud is painted at the origin into a bitmask-transparency image, so unpainted pixels
        // stay transparent.
        Insets insets = vertex.getBadgeInsets();
        int cloudWidth = vertex.getWidth() - (insets.left + insets.right);
        int cloudHeight = vertex.getHeight() - (insets.top + insets.bottom);
        // A zero or negative size gives null. Because putClientProperty with null stores nothing,
        // callers retry creation on their next call.
        if (cloudWidth > 0 && cloudHeight > 0) {
            GraphicsEnvironment ge =
                GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gs = ge.getDefaultScreenDevice();
            GraphicsConfiguration gc = gs.getDefaultConfiguration();
            BufferedImage bimage = gc.createCompatibleImage(cloudWidth,
                cloudHeight, Transparency.BITMASK);
            Graphics g = bimage.createGraphics();
            paintCloud(g, 0, 0, cloudWidth, cloudHeight,
                vertex.getForeground(), vertex.getBackground(),
                vertex.getSecondaryBackground());
            // The graphics object is disposed and the image flushed once the mask has been built
            // from them.
            g.dispose();
            bitmask = new BitMask(bimage, cloudWidth, cloudHeight);
            bimage.flush();
        } else {
            bitmask = null;
        }
        return bitmask;
    }

    /**
     * Masks cleared here are rebuilt at the new size by the next contains or clipLineToExterior
     * call.
     */
    private static class BitMaskInvalidator extends ComponentAdapter
    {
        public void componentResized(ComponentEvent e)
        {
            invalidate((JComponent)e.getComponent());
        }

        public void componentHidden(ComponentEvent e)
        {
            invalidate((JComponent)e.getComponent());
        }

        protected void invalidate(JComponent c)
        {
            c.putClientProperty("bitmask", null);
        }
    }
}
