/*
 * Draws a ring around a drop target that cycles through the DROPLETS diameters as update is
 * called. Each visible update overdraws the current ring in the background colour, advances
 * droplet through 1, 2 and back to 0, then paints the new ring; droplet 0 draws nothing. The ring
 * colour follows the colour table's "ants" entry through colorChanged, and intersects and
 * getBounds describe the largest ring. main opens a window where the ring follows the mouse and
 * turns red when it meets a centred rectangle.
 */
package com.dalteren.intermapper.graph.graph2d.drawable;

import com.dalteren.gui.Paintable;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.graph.graph2d.ColorListener;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

/**
  * Highlights the target of an item being dragged.
  */

public class DropHighlight implements Paintable, ColorListener {
    public final static int MIN_PRIORITY = 1;
    public final static int MAX_PRIORITY = MIN_PRIORITY;

    public final static int DROPLET_INCREMENT = 7;
    public final static int MAX_DROPLETS = 2;
    /**
     * Ring diameters indexed by droplet: 0, 7 and 14.
     */
    private final static int DROPLETS[] = new int[3];
    static {
        for (int i = 0; i < DROPLETS.length; ++i)
            DROPLETS[i] = i * DROPLET_INCREMENT;
    }

    protected Color color;
    protected Point center;
    protected int droplet;
    protected Color halo;
    protected boolean visible;


    private DropHighlight(Point p) {
        setCenter(p); setColor(Color.black);
    }

    DropHighlight(ColorDefinitions colorTable, Point p) {
        this(p); setColor(colorTable.trackColor("ants", this));
    }

    public void setVisible(boolean b) { visible = b; }

    @Override public int priority() { return MIN_PRIORITY; }
    @Override public int maxPriority() { return MAX_PRIORITY; }

    @Override public int hashCode() { return center.hashCode(); }
    @Override public boolean equals(Object o) {
        boolean equal = this == o;
        // Only the center decides equality and hashCode, and the classes must match exactly.
        if (!equal && (o != null) && (o.getClass() == getClass())) equal = (((DropHighlight)o).center.equals(center));
        return equal;
    }

    /**
     * Erasing comes before droplet changes, so the ring covered is the one drawn last time.
     */
    @Override public void update(Graphics g, Color c) { if (visible) { erase(g, c); ++droplet; if (droplet > MAX_DROPLETS) droplet = 0; paint(g); } }

    /**
     * @see   Ants#erase(Graphics, Color)
     */
    @Override public void erase(Graphics g, Color bgColor) {
        if (visible && droplet > 0) {
            // The colour is swapped for the background just for this draw, then restored.
            Color fg = color; color = getBackground(bgColor);
            drawDrop(g, center, droplet); color = fg;
        }
    }

    /**
     * @see   Ants#paint(Graphics)
     */
    @Override public void paint(Graphics g) { if (visible && droplet > 0) drawDrop(g, center, droplet); }

    public final void drawDrop(Graphics g, Point point, int drop) {
        g.setColor(color); ((Graphics2D)g).setStroke(DEFAULT_STROKE);
        // DROPLETS[drop] is the oval's width and height, and halfRadius centres it: drop 2 draws a
        // 14 by 14 oval whose corner is 7 left of and above point; drop must be 0 to 2.
        int radius = DROPLETS[drop], halfRadius = (radius >>> 1);
        g.drawOval(point.x - halfRadius, point.y - halfRadius, radius, radius);
        }

    public void setBackground(Color bg) { halo = bg; }
    /**
     * A halo set by setBackground takes precedence over the caller's background.
     */
    protected Color getBackground(Color bg) { if (halo == null) return bg; else return halo; }

    @Override public boolean intersects(Rectangle rect) {
        // Hit test against a circle of radius 7 around the center, compared with squared distances
        // so no roots are needed.
        int radius = DROPLET_INCREMENT, rad2 = radius * radius;
        int top = rect.y, left = rect.x,
            bottom = rect.y + rect.height, right = rect.x + rect.width;

        // Translate the rectangle into a coordinate system in which
        // the center of the drop lies at "(0, 0)".

        right -= center.x; bottom -= center.y; left -= center.x; top -= center.y;

        // After translation the rectangle lies beside the center (one distance checked), in a
        // corner region (nearest corner's squared distance checked) or around it. Center (50,50)
        // with rectangle (60,60,10,10) gives left 10, top 10, and 200 < 49 is false. Strict <
        // makes a distance of exactly 7 a miss.
        if (right < 0)
            if (bottom < 0) return ((right * right) + (bottom * bottom)) < rad2;
            else if (top > 0) return ((right * right) + (top * top)) < rad2;
            else return (-right) < radius;
        else if (left > 0)
            if (bottom < 0) return ((left * left) + (bottom * bottom)) < rad2;
            else if (top > 0) return ((left * left) + (top * top)) < rad2;
            else return left < radius;
        else if (bottom < 0) return (-bottom) < radius;
        else if (top > 0) return top < radius;

        // The drop's center lies within the rectangle.

        return true;
    }

    @Override public Rectangle getBounds() {
        // A 14 by 14 square centred on center, the size of the largest ring.
        int diameter = DROPLET_INCREMENT * MAX_DROPLETS;
        int radius = diameter >>> 1;
        return new Rectangle(center.x - radius, center.y - radius, diameter, diameter);
    }

    /**
     * Moving the drop restarts the cycle, so the next update draws the smallest ring.
     */
    public void setCenter(Point p) { center = p; droplet = 0; }

    protected void setColor(Color c) { color = c; }

    /**
     * @see   ColorListener#colorChanged(Object, Color)
     */
    @Override public void colorChanged(Object key, Color newColor) { setColor(newColor); }

    /**
     * Single point of entry to invoke/test the static nested class.
     * @param     args parameters passed from the command-line.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame("DropHighlight intersection test");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JPanel canvas = new TestCanvas();
        frame.setContentPane(canvas); frame.setSize(800, 800);
        frame.setVisible(true);
    }

    private static class TestCanvas extends JPanel {

        DropHighlight drop = new DropHighlight(new Point(50, 50));
        Rectangle r = new Rectangle(50, 50, 100, 100);

        TestCanvas() {
            super(null); setOpaque(true); setBackground(Color.white);
            drop.setVisible(true); MouseHandler handler = new MouseHandler();
            this.addMouseListener(handler); this.addMouseMotionListener(handler);
        }

        @Deprecated
        @Override
        public void reshape(int x, int y, int w, int h) {
            // Keeps the 100 by 100 test rectangle centred in the panel.
            super.reshape(x, y, w, h); r.setLocation(w/2 - 50, h/2 - 50);
        }

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g); g.setColor(Color.black); g.drawRect(r.x, r.y, r.width, r.height);
            Color fg; if (drop.intersects(r)) fg = Color.red; else fg = Color.black;
            // Always draws the largest ring, the one intersects models.
            drop.setColor(fg); drop.drawDrop(g, drop.center, MAX_DROPLETS);
        }

        public void setNewDrop(Point p) { drop.setCenter(p); this.repaint(); }
    }

    private static class MouseHandler extends MouseInputAdapter {
        @Override public void mouseMoved(MouseEvent evt) { drawDrop((TestCanvas)evt.getComponent(), evt.getPoint()); }
        @Override public void mouseEntered(MouseEvent evt) { drawDrop((TestCanvas)evt.getComponent(), evt.getPoint()); }
        @Override public void mouseExited(MouseEvent evt) { drawDrop((TestCanvas)evt.getComponent(), evt.getPoint()); }

        private void drawDrop(TestCanvas c, Point center) { c.setNewDrop(center); }
    }
}
