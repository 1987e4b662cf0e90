/*
 * Animates a translucent rounded box that starts 24 units outside a vertex's visible area and
 * pulses inward until it sits on that area, then stops. reset sets the starting geometry and tick
 * count. Each paint call advances the animation one step, but only when the shared ants offset has
 * changed, so the marching-ants clock paces the pulse. update double-buffers a frame over a cached
 * rendering of the graph beneath maxBounds, and erase copies that cached rendering back. A small
 * Swing test panel checks intersects against a highlight that follows the pointer.
 */
package com.dalteren.intermapper.graph.graph2d.drawable;

import com.dalteren.gui.Paintable;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

/**
 * A rubber-band box painter, which animates itself using a Graph2D's
 * Animator.<p>
 *
 * Coordinates and dimensions are in Graph2D space.
 */
public class VertexHighlight implements Paintable {
  /**
   * Three periods of six ticks. The box shrinks in the first and last periods and grows in the
   * middle one.
   */
  protected static final int PERIOD_TICKS    = 6;
  protected static final int NUM_PERIODS     = 3;
  protected static final int MAX_TICKS       = PERIOD_TICKS * NUM_PERIODS;
  static final int MIN_PRIORITY              = 0;
  static final int MAX_PRIORITY              = 0;

  protected static final float ALPHA         = 0.6f;
  protected static final int CORNER_RADIUS   = 4;

  /**
   * Each animation step moves every side by HALF_STEP, so the box's width and height change by
   * STEP.
   */
  protected static final int STEP            = 8;
  protected static final int HALF_STEP       = STEP / 2;

  /** Be sure that this is accessible in case the graph gets changed! */
  protected Color color;
  protected Graph2D graph;

  protected Image graphImage;
  protected Image backBuffer;
  /**
   * maxBounds is the outermost box plus a one-unit margin, and bounds is the box currently drawn.
   * Both are in graph coordinates.
   */
  protected final Rectangle maxBounds = new Rectangle();
  protected final Rectangle bounds    = new Rectangle();

  /**
   * Counts down from MAX_TICKS; once it drops below zero the animation ends.
   */
  protected int tick;
  protected int last_ant_offset;  // So we only paint at ant intervals

  ////////////////////////////////////////////////////////////////

  private VertexHighlight(Rectangle rect) {
    reset(rect);
  }

  VertexHighlight(Vertex2D vertex) {
    graph = vertex.getGraph2D();
    reset(vertex);
  }

  ////////////////////////////////////////////////////////////////

  @Override
  public int priority() { return MIN_PRIORITY; }
  @Override
  public int maxPriority() { return MAX_PRIORITY; }

  /**
   * The target area is the icon rectangle, offset by the vertex origin, when an icon exists,
   * otherwise the whole vertex bounds. Badge insets are then trimmed off all four sides.
   */
  public void reset(Vertex2D vertex) {
    color = vertex.getBackground();
    Rectangle vBounds = vertex.getBounds();

    if (vertex.getIcon() != null) {
      Rectangle iconBounds = vertex.getIconBounds();
      vBounds.x += iconBounds.x;
      vBounds.y += iconBounds.y;
      vBounds.width = iconBounds.width;
      vBounds.height = iconBounds.height;
    }

    Insets badgeInsets = vertex.getBadgeInsets();
    vBounds.x += badgeInsets.left;
    vBounds.y += badgeInsets.top;
    vBounds.width -= badgeInsets.left + badgeInsets.right;
    vBounds.height -= badgeInsets.top + badgeInsets.bottom;

    reset(vBounds);
  }

  protected void reset(Rectangle rect) {
    tick = MAX_TICKS;
    // Starts three steps (24 units) outside each side, so width and height gain 48. A 50×50 rect
    // at (50,50) gives bounds (26,26,98,98), and maxBounds becomes (25,25,100,100) after the grow
    // below.
    int delta = STEP * 3;

    maxBounds.x = rect.x - delta;
    maxBounds.y = rect.y - delta;

    delta *= 2;
    maxBounds.width  = rect.width + delta;
    maxBounds.height = rect.height + delta;

    bounds.setBounds(maxBounds);
    // The extra unit leaves room for the outline, which drawRoundRect draws one pixel past the
    // given width and height.
    maxBounds.grow(1, 1);

    last_ant_offset = 9;

    // The cached images belong to the old geometry, so they are dropped and rebuilt on the next
    // update or erase.
    if (graphImage != null) {
      graphImage.flush();
      graphImage = null;
    }

    if (backBuffer != null) {
      backBuffer.flush();
      backBuffer = null;
    }
  }

  @Override
  public void update(Graphics g, Color bg) {
    AffineTransform xform = ((Graphics2D) g).getTransform();
    double scaleX = xform.getScaleX();
    double scaleY = xform.getScaleY();

    // Sizes are in device pixels: at scale 2, a maxBounds 100 units wide needs ceil(200)+1 = 201
    // pixels.
    int width  = (int) Math.ceil(maxBounds.width * scaleX) + 1;
    int height = (int) Math.ceil(maxBounds.height * scaleY) + 1;

    // The buffer is allocated once per reset. An empty maxBounds, as after stop, means no buffer
    // and so no drawing.
    if (backBuffer == null && !maxBounds.isEmpty()) {
      backBuffer = graph.getGraphicsConfiguration().
        createCompatibleImage(width, height);
    }

    Image bBuffer = backBuffer;

    if (bBuffer != null) {
      Graphics imgG = bBuffer.getGraphics();
      ((Graphics2D) imgG).addRenderingHints(((Graphics2D) g).getRenderingHints());
      Image bgImage = getBackgroundImage(width, height, ((Graphics2D) g).getRenderingHints(),
        scaleX, scaleY, bg);
      // The background goes down first, then the highlight is painted on top in graph coordinates
      // through the same scale and translation.
      imgG.drawImage(bgImage, 0, 0, null);
      ((Graphics2D) imgG).scale(scaleX, scaleY);
      imgG.translate(-maxBounds.x, -maxBounds.y);
      paint(imgG);
      imgG.dispose();

      Rectangle oldClip = g.getClipBounds();
      ((Graphics2D) g).scale(1.0 / scaleX, 1.0 / scaleY);
      int x = (int) Math.round(maxBounds.x * scaleX);
      int y = (int) Math.round(maxBounds.y * scaleY);
      g.clipRect(x, y, width + 10, height + 5);
      g.drawImage(bBuffer, x, y, null);
      ((Graphics2D) g).scale(scaleX, scaleY);
      g.setClip(oldClip);
    }
  }

  @Override
  public void erase(Graphics g, Color bg) {
    // There is nothing to erase once stop has emptied maxBounds.
    if (tick >= 0 && !maxBounds.isEmpty()) {
      AffineTransform xform = ((Graphics2D) g).getTransform();
      double scaleX = xform.getScaleX();
      double scaleY = xform.getScaleY();

      int width  = (int) Math.ceil(maxBounds.width * scaleX) + 1;
      int height = (int) Math.ceil(maxBounds.height * scaleY) + 1;

      Image bgImage = getBackgroundImage(width, height, ((Graphics2D) g).getRenderingHints(),
        scaleX, scaleY, bg);

      if (bgImage != null) {
        int x = (int) Math.round(maxBounds.x * scaleX);
        int y = (int) Math.round(maxBounds.y * scaleY);
        ((Graphics2D) g).scale(1.0 / scaleX, 1.0 / scaleY);
        g.clipRect(x, y, width, height);
        g.drawImage(bgImage, x, y, null);
        ((Graphics2D) g).scale(scaleX, scaleY);
      }
    }
  }

  private Image getBackgroundImage(int width, int height, RenderingHints hints,
      double scaleX, double scaleY, Color bg) {
    // The background is rebuilt only when it is missing or its pixel size no longer matches, as
    // happens when the zoom scale changes. Otherwise update and erase share the cached copy.
    if (graphImage == null || (graphImage.getWidth(null) != width || graphImage.getHeight(null) != height)) {
      graphImage = graph.getGraphicsConfiguration().
        createCompatibleImage(width, height);
      Graphics g2 = graphImage.getGraphics();
      g2.setColor(bg);
      g2.fillRect(0, 0, width + 1, height + 1);
      ((Graphics2D) g2).addRenderingHints(hints);
      ((Graphics2D) g2).scale(scaleX, scaleY);
      g2.translate(-maxBounds.x + 0, -maxBounds.y + 0);
      // Renders the graph's children lying under the highlight area into the cache.
      graph.paintChildren((Graphics2D) g2, false);
      g2.dispose();
    }

    return graphImage;
  }

  @Override
  public void paint(Graphics g) {
    if (!maxBounds.isEmpty()) {

      // A step is taken only when the ants offset has moved since the last drawn frame.
      if (AntsFactory.getOffset() != last_ant_offset) {
        if (tick >= 0) {
          if (tick < MAX_TICKS) {
            if (tick > 0) {
              // An even (tick-1)/PERIOD_TICKS shrinks the box and an odd one grows it. From 17:
              // ticks 17–13 shrink, with 13 taking an extra decrement that skips 12; ticks 11–7
              // grow; ticks 6–1 shrink. That nets six inward steps of 4, or 24 per side, so bounds
              // is back on the reset rectangle when tick reaches -1.
              if ((tick - 1) / PERIOD_TICKS % 2 == 0) {
                if ((tick - 1) % PERIOD_TICKS == 0)
                  tick--;
                bounds.grow(-HALF_STEP, -HALF_STEP);
              } else {
                bounds.grow(HALF_STEP, HALF_STEP);
              }
            }
          } else {
            // The first step counts only when the clip covers the whole box. Otherwise the method
            // returns without drawing or changing tick.
            Rectangle clipBounds = g.getClipBounds();
            if (clipBounds != null && !clipBounds.contains(getBounds()))
              return;
          }
          tick--;
        }
      }

      if (tick < MAX_TICKS) {
        if (tick >= 0) {
          Graphics2D g2 = (Graphics2D) g;
          Composite composite = g2.getComposite();
          // Drawn at 60% opacity; the caller's composite is restored afterwards so later painting
          // is unaffected.
          g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, ALPHA));
          drawHighlight(g2, bounds.x, bounds.y, bounds.width, bounds.height, Color.black, color);
          g2.setComposite(composite);
          last_ant_offset = AntsFactory.getOffset();
        } else {
          // Once tick drops below zero, stop is called instead of drawing.
          stop();
        }
      }
    }
  }

  public static void drawHighlight(Graphics g, int x, int y, int w, int h, Color fg, Color bg) {
    // Nothing is drawn when the width or height is zero or negative.
    if (w > 0 && h > 0) {
      g.setColor(bg);
      g.fillRoundRect(x, y, w, h, CORNER_RADIUS, CORNER_RADIUS);
      g.setColor(fg);
      g.drawRoundRect(x, y, w, h, CORNER_RADIUS, CORNER_RADIUS);
    }
  }

  @Override
  public boolean intersects(Rectangle r) { return bounds.intersects(r); }
  @Override
  public Rectangle getBounds() { return bounds; }

  public void stop() {
    // Widening by one makes bounds cover the outline's last pixel row and column.
    bounds.width++;
    bounds.height++;
    graph.changeAnimationPriority(priority(), -1, this);
    // Emptying maxBounds turns later paint, update and erase calls into no-ops.
    maxBounds.setSize(0, 0);
    tick = 0;
    if (graphImage != null) {
      graphImage.flush();
      graphImage = null;
    }
    if (backBuffer != null) {
      backBuffer.flush();
      backBuffer = null;
    }
  }

  ////////////////////////////////////////////////////////////////

  public static void main(String[] args) {
    JFrame frame = new JFrame("VertexHighlight intersection test");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    JPanel canvas = new TestCanvas();
    frame.setContentPane(canvas);
    frame.setSize(800, 800);
    frame.setVisible(true);
  }

  //////////////////////////////////////////////////////////////

  private static class TestCanvas extends JPanel {

    private final VertexHighlight highlight;
    private final Rectangle r = new Rectangle(50, 50, 100, 100);

    TestCanvas() {
      super(null);

      setOpaque(true);
      setBackground(Color.white);

      // Uses the constructor that leaves graph null. The panel calls only paint and intersects,
      // never update or erase.
      highlight = new VertexHighlight(new Rectangle(50, 50, 50, 50));

      MouseHandler handler = new MouseHandler();
      this.addMouseListener(handler);
      this.addMouseMotionListener(handler);
    }

    /** @deprecated as of JDK 1.1,
     * replaced by {@link java.awt.Component#setBounds(int,int,int,int)}. */
    @Override
    @Deprecated
    public void reshape(int x, int y, int width, int height) {
      super.reshape(x, y, width, height);

      // Keeps the 100×100 target square centred in the panel.
      r.setLocation(width / 2 - 50, height / 2 - 50);
    }

    @Override
    public void paintComponent(Graphics g) {
      super.paintComponent(g);

      Color fg;

      // The target turns red while the highlight's current bounds overlap it.
      if (highlight.intersects(r)) {
        fg = Color.red;
      } else {
        fg = Color.black;
      }

      g.setColor(fg);
      g.drawRoundRect(r.x, r.y, r.width, r.height, VertexHighlight.CORNER_RADIUS, VertexHighlight.CORNER_RADIUS);

      highlight.paint(g);
    }

    public void setNewLocation(Point p) {
      // Restarts the animation with a 50×50 area centred on the pointer.
      highlight.reset(new Rectangle(p.x - 25, p.y - 25, 50, 50));
      repaint();
    }
  }

  private static class MouseHandler extends MouseInputAdapter {
    @Override
    public void mouseMoved(MouseEvent evt) {
      drawHighlight((TestCanvas) evt.getComponent(), evt.getPoint());
    }

    @Override
    public void mouseEntered(MouseEvent evt) {
      drawHighlight((TestCanvas) evt.getComponent(), evt.getPoint());
    }

    @Override
    public void mouseExited(MouseEvent evt) {
      drawHighlight((TestCanvas) evt.getComponent(), evt.getPoint());
    }

    private void drawHighlight(TestCanvas canvas, Point center) {
      canvas.setNewLocation(center);
    }
  }

}
