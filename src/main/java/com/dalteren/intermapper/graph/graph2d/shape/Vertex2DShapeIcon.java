package com.dalteren.intermapper.graph.graph2d.shape;

import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.image.BitMask;
import com.dalteren.intermapper.GenericIcon;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;

/**
 * A vertex shape that draws a vertex as its icon.
 */
public class Vertex2DShapeIcon extends Vertex2DShape {

  /**
   * The shape singleton.
   */
  private static final Vertex2DShapeIcon SHAPE = new Vertex2DShapeIcon();

  /** The number of pixels between an icon and an adjacent label. */
  public static final int LABEL_MARGIN = 2;

  private static final int BADGE_OFFSET = 2;

  /**
   * Creates the shape singleton.
   */
  protected Vertex2DShapeIcon() {
    super();
  }

  public Shape getType() {
    return Shape.icon;
  }

  public void uninstallUI(JComponent vertex) {
    ((Vertex2D) vertex).setIcon(null);
    super.uninstallUI(vertex);
  }

  public static ComponentUI createUI(JComponent vertex) {
    // Every vertex shares this one instance, so per-vertex results are cached on the icon rather
    // than in fields.
    return SHAPE;
  }

  /**
   * Returns the color to use for painting a vertex's label.
   * 
   * @param vertex
   *          the vertex whose label is to be painted.
   * @return the color to use for painting a vertex's label.
   */
  protected final Color getLabelColor(Vertex2D vertex) {
    Color foreground;
    Graph2D g2d = vertex.getGraph2D();
    ColorDefinitions colorTable = g2d.getColorTable();

    /*
     * If foreground is currently set to black, use the label color from
     * the color table instead. This won't affect custom foreground colors.
     */
    if (NEW_STYLE && "black".equals(vertex.getForegroundString())) {
      foreground = colorTable.getColor("labels");
    } else {
      foreground = vertex.getForeground();
    }
    // Shadowing is applied after the choice, so it also darkens the table's label color.
    return (vertex.isShadowed()) ? colorTable.shadowColor(foreground) : foreground;
  }

  /**
   * Calculates the number of pixels that a badge hangs out around an icon.
   * 
   * @param vertex
   *          the vertex whose badges we are to calculate.
   * @param insets
   *          the insets object into which we will store the result. If
   *          <code>null</code>, a new insets object is created.
   * @return an insets object containing the number of pixels that our badges
   *         hang out around the vertex; if the vertex has no icon, the
   *         superclass result.
   */
  public Insets calculateBadgeInsets(Vertex2D vertex, Insets insets) {
    Icon icon = vertex.getIcon();
    if (icon != null) {
      if (insets == null) {
        insets = new Insets(0, 0, 0, 0);
      } else {
        // Only sides that a badge overhangs are set below, so the rest must read zero.
        insets.bottom = insets.top = insets.left = insets.right = 0;
      }
      // The icon is placed at the origin, so badge extents beyond 0 and the icon size are
      // overhang. A 10x10 badge centered at (30, 2) on a 32x32 icon reaches y = -3 and x = 35,
      // giving top and right insets of 3.
      Rectangle iconRect = new Rectangle(0, 0, icon.getIconWidth(), icon.getIconHeight());
      Point pt = null;
      int left = 0;
      int right = 0;
      int top = 0;
      int bottom = 0;
      Icon badge = vertex.getBadge(4);
      if (isDisplayedBadge(badge)) {
        // The same rectangle serves as view, text and icon area because only the icon area affects
        // the badge location. pt is reused across calls.
        pt = getBadgeLocation(vertex, 4, iconRect, iconRect, iconRect, pt);
        int halfBadgeHeight = badge.getIconHeight() / 2;
        int halfBadgeWidth = badge.getIconWidth() / 2;
        top = pt.y - halfBadgeHeight;
        right = pt.x + halfBadgeWidth;
        bottom = pt.y + halfBadgeHeight;
        left = pt.x - halfBadgeWidth;
      }
      badge = vertex.getBadge(6);
      if (isDisplayedBadge(badge)) {
        pt = getBadgeLocation(vertex, 6, iconRect, iconRect, iconRect, pt);
        int halfBadgeHeight = badge.getIconHeight() / 2;
        int halfBadgeWidth = badge.getIconWidth() / 2;
        top = Math.min(top, pt.y - halfBadgeHeight);
        right = Math.max(right, pt.x + halfBadgeWidth);
        bottom = Math.max(bottom, pt.y + halfBadgeHeight);
        left = Math.min(left, pt.x - halfBadgeWidth);
      }
      badge = vertex.getBadge(8);
      if (isDisplayedBadge(badge)) {
        pt = getBadgeLocation(vertex, 8, iconRect, iconRect, iconRect, pt);
        int halfBadgeHeight = badge.getIconHeight() / 2;
        int halfBadgeWidth = badge.getIconWidth() / 2;
        top = Math.min(top, pt.y - halfBadgeHeight);
        right = Math.max(right, pt.x + halfBadgeWidth);
        bottom = Math.max(bottom, pt.y + halfBadgeHeight);
        left = Math.min(left, pt.x - halfBadgeWidth);
      }
      badge = vertex.getBadge(2);
      if (isDisplayedBadge(badge)) {
        pt = getBadgeLocation(vertex, 2, iconRect, iconRect, iconRect, pt);
        int halfBadgeHeight = badge.getIconHeight() / 2;
        int halfBadgeWidth = badge.getIconWidth() / 2;
        top = Math.min(top, pt.y - halfBadgeHeight);
        right = Math.max(right, pt.x + halfBadgeWidth);
        bottom = Math.max(bottom, pt.y + halfBadgeHeight);
        left = Math.min(left, pt.x - halfBadgeWidth);
      }
      if (left < iconRect.x)
        insets.left = iconRect.x - left;
      if (top < iconRect.y)
        insets.top = iconRect.y - top;
      int n = iconRect.x + iconRect.width;
      if (right > n)
        insets.right = right - n;
      n = iconRect.y + iconRect.height;
      if (bottom > n)
        insets.bottom = bottom - n;
      // Collections reserve the stack offset on the right and bottom even without badges.
      if (vertex.isCollection()) {
        int offset = getStackOffset();
        insets.right = Math.max(insets.right, offset);
        insets.bottom = Math.max(insets.bottom, offset);
      }
    } else {
      insets = super.calculateBadgeInsets(vertex, insets);
    }
    return insets;
  }

  /**
   * Returns a point on an icon where we wish to center a badge.
   * 
   * @param vertex
   *          the {@link Vertex2D vertex} into which we are painting.
   * @param badgePosition
   *          the badge position for the badge to be located.
   * @param viewRect
   *          a rectangular area inside the vertex.
   * @param textRect
   *          the area occupied by the vertex's label text.
   * @param iconRect
   *          the area occupied by the vertex's icon.
   * @param p
   *          the point into which the given point is to be stored. If
   *          <code>null</code>, a new point object is created.
   * @return the badge center location, offset by the origin of the icon
   *         rectangle.
   */
  protected Point getBadgeLocation(Vertex2D vertex, int badgePosition, Rectangle viewRect, Rectangle textRect,
      Rectangle iconRect, Point p) {
    if (p == null)
      p = new Point();
    Icon icon = vertex.getIcon();
    if (icon != null) {
      // Badge positions 2, 4, 6 and 8 map to cache slots 0 to 3 on a GenericIcon.
      int iconBadgeIndex = (badgePosition / 2) - 1;
      boolean gotLocation = false;
      GenericIcon genericIcon;
      // See if we've already calculated badge positions.
      if (icon instanceof GenericIcon) {
        genericIcon = (GenericIcon) icon;
        Point oldLoc = genericIcon.getBadgeLocation(iconBadgeIndex);
        if (oldLoc != null) {
          p.setLocation(oldLoc);
          gotLocation = true;
        }
      } else {
        genericIcon = null;
      }
      if (!gotLocation) {
        int iconWidth = icon.getIconWidth();
        int iconHeight = icon.getIconHeight();
        Icon badge = vertex.getBadge(badgePosition);
        if (isDisplayedBadge(badge)) {
          int badgeWidth = badge.getIconWidth();
          int badgeHeight = badge.getIconHeight();
          // Only position 4 gets this special case; the other corners always search the bitmask.
          if (iconWidth <= badgeWidth && iconHeight <= badgeHeight && badgePosition == 4) {
            // A badge at least as large as the icon is centered on it.
            p.x = (iconWidth + 1) / 2;
            p.y = (iconHeight + 1) / 2;
            if (genericIcon != null)
              genericIcon.setBadgeLocation(iconBadgeIndex, (Point) p.clone());
            gotLocation = true;
          }
        }
        if (!gotLocation) {
          BitMask bitmask = getBitMask(vertex);
          int startX, startY;
          // Position 8 starts at the top-left pixel, 6 at bottom-left, 2 at top-right and 4 at
          // bottom-right. The walk runs toward the icon center and stops LABEL_MARGIN pixels short
          // of the first opaque pixel.
          if (badgePosition == 8 || badgePosition == 6) {
            startX = 0;
          } else {
            startX = iconWidth - 1;
          }
          if (badgePosition == 8 || badgePosition == 2) {
            startY = 0;
          } else {
            startY = iconHeight - 1;
          }
          if (bitmask != null) {
            p = findOpaquePixelOnLine(bitmask, startX, startY, iconWidth / 2, iconHeight / 2, LABEL_MARGIN, p);
            if (genericIcon != null) {
              genericIcon.setBadgeLocation(iconBadgeIndex, (Point) p.clone());
            }
          } else {
            p.x = startX;
            p.y = startY;
          }
        }
      }
      // Cached and computed locations are icon-relative, so the icon origin is added only here,
      // after caching.
      p.translate(iconRect.x, iconRect.y);
    } else {
      p = getBadgeCenter(badgePosition, iconRect.x, iconRect.y, iconRect.width, iconRect.height, p);
    }
    return p;
  }

  /**
   * Finds the first opaque point on a line using Bresenham's algorithm and
   * stores a point backtracked from it in the given Point object, in the
   * bitmask's coordinate system.
   * 
   * @param bitmask
   *          the bitmask which is to be tested.
   * @param sx
   *          the starting X coordinate for the line.
   * @param sy
   *          the starting Y coordinate for the line.
   * @param ex
   *          the ending X coordinate for the line.
   * @param ey
   *          the ending Y coordinate for the line.
   * @param borderSize
   *          the number of tested pixels to backtrack before giving the result.
   *          If the border is larger than the number of pixels before the first
   *          opaque pixel, then the result is found by iterating backwards
   *          over the line from the starting point.
   * @param p
   *          the point into which the result is to be stored.
   * @return the backtracked point before the first opaque point on the line, or
   *         the ending point if no opaque point was found.
   */
  protected static Point findOpaquePixelOnLine(BitMask bitmask, int sx, int sy, int ex, int ey, int borderSize,
      Point p) {
    int[] prevX = new int[borderSize];
    int[] prevY = new int[borderSize];
    int error = 0;
    int x = sx;
    int y = sy;
    boolean found = false;
    // Fills every history slot with the start point by doubling copies. With borderSize 5: slot 0,
    // then 1, then 2 to 3, then the remaining slot 4. If the opaque pixel is hit in fewer than
    // borderSize steps, the oldest slot still holds the start point, which the check after the
    // loop relies on.
    if (borderSize > 0) {
      prevX[0] = sx;
      int halfLen = borderSize / 2;
      int l;
      for (l = 1; l <= halfLen; l *= 2)
        System.arraycopy(prevX, 0, prevX, l, l);
      if (l > halfLen && l < borderSize) {
        System.arraycopy(prevX, 0, prevX, l, borderSize - l);
      }
      prevY[0] = sy;
      for (l = 1; l <= halfLen; l *= 2)
        System.arraycopy(prevY, 0, prevY, l, l);
      if (l > halfLen && l < borderSize) {
        System.arraycopy(prevY, 0, prevY, l, borderSize - l);
      }
    }
    int numVisited;
    // The steeper axis is the major one and advances one pixel per step; ties go to the x axis.
    // The error term moves the minor axis once twice the accumulated error reaches the major
    // delta.
    if (Math.abs(ey - sy) > Math.abs(ex - sx)) {
      int step;
      int dx;
      if (sx < ex) {
        step = 1;
        dx = ex - sx;
      } else {
        step = -1;
        dx = sx - ex;
      }
      if (sy < ey) {
        int dy = ey - sy;
        while (!found && y <= ey) {
          error += dx;
          if ((error << 1) >= dy) {
            x += step;
            error -= dy;
          }
          if (bitmask.isOpaque(x, y)) {
            found = true;
          } else {
            shiftIn(x, prevX);
            shiftIn(y, prevY);
          }
          y++;
        }
        // Counts tested pixels, including the opaque one, so a hit on the first pixel gives 1.
        numVisited = y - sy;
      } else {
        int dy = sy - ey;
        while (!found && y >= ey) {
          error += dx;
          if ((error << 1) >= dy) {
            x += step;
            error -= dy;
          }
          if (bitmask.isOpaque(x, y)) {
            found = true;
          } else {
            shiftIn(x, prevX);
            shiftIn(y, prevY);
          }
          y--;
        }
        numVisited = sy - y;
      }
    } else {
      int step;
      int dy;
      if (sy < ey) {
        step = 1;
        dy = ey - sy;
      } else {
        step = -1;
        dy = sy - ey;
      }
      if (sx < ex) {
        int dx = ex - sx;
        while (!found && x <= ex) {
          error += dy;
          if ((error << 1) >= dx) {
            y += step;
            error -= dx;
          }
          if (bitmask.isOpaque(x, y)) {
            found = true;
          } else {
            shiftIn(x, prevX);
            shiftIn(y, prevY);
          }
          x++;
        }
        numVisited = x - sx;
      } else {
        int dx = sx - ex;
        while (!found && x >= ex) {
          error += dy;
          if ((error << 1) >= dx) {
            y += step;
            error -= dx;
          }
          if (bitmask.isOpaque(x, y)) {
            found = true;
          } else {
            shiftIn(x, prevX);
            shiftIn(y, prevY);
          }
          x--;
        }
        numVisited = sx - x;
      }
    }
    // The last history slot is the point borderSize tested pixels before the opaque one.
    if (found) {
      if (borderSize > 0) {
        p.x = prevX[borderSize - 1];
        p.y = prevY[borderSize - 1];
      } else {
        p.x = x;
        p.y = y;
      }
      // The history ran out before borderSize pixels were tested, so the remaining distance is
      // taken by walking back past the start point.
      if (p.x == sx && p.y == sy && numVisited < borderSize)
        p = iterateBackwardsOverLine(sx, sy, ex, ey, borderSize - numVisited, p);
    } else {
      // A line with no opaque pixel yields its end point; for badges this is the icon center.
      p.x = ex;
      p.y = ey;
    }
    return p;
  }

  /**
   * Does nothing.
   * 
   * @param g
   *          a Graphics object to paint with.
   * @param vertex
   *          the vertex whose background we are to paint.
   * @param margin
   *          the insets of the painted area.
   */
  protected void paintBackground(Graphics g, Vertex2D vertex, Insets margin) {
  }

  /*
   * ------------------------------------------------------------------------
   * Vertex2DShape Methods -----------------------------------------
   * ------------------------------------------------------------------------
   */
  public boolean clipLineToExterior(Vertex2D v, Point in, Point out) {
    Rectangle iconRect = v.getIconBounds();
    int x = iconRect.x + v.getX();
    int y = iconRect.y + v.getY();
    int w = iconRect.width + 1;
    int h = iconRect.height + 1;
    // The inside point is captured before clipLine so a change it makes to in can be detected.
    int ix = in.x - x;
    int iy = in.y - y;
    boolean validClip = clipLine(x, y, w, h, in, out);
    if (validClip && !iconRect.isEmpty()) {
      Icon icon = v.getIcon();
      if (icon != null) {
        BitMask bitmask = getBitMask(v);
        if (bitmask != null) {
          int ox = in.x - x;
          int oy = in.y - y;
          // When clipping moved the point, the search runs from the clipped point back toward the
          // original inside point. The line then ends LABEL_MARGIN pixels short of the icon's
          // visible pixels instead of at its bounding box. The result is icon-relative and is
          // turned back into absolute coordinates.
          if (ix != ox || iy != oy) {
            findOpaquePixelOnLine(bitmask, ox, oy, ix, iy, LABEL_MARGIN, in);
            in.x += x;
            in.y += y;
          }
        }
      }
    }
    return validClip;
  }

  public boolean contains(JComponent c, int x, int y) {
    Vertex2D vertex = (Vertex2D) c;
    if (vertex.iconContains(x, y)) {
      Rectangle iconBounds = vertex.getIconBounds();
      if (!iconBounds.isEmpty()) {
        BitMask bitmask = getBitMask(vertex);
        // Transparent pixels and a missing bitmask both count as outside.
        return bitmask != null && bitmask.isOpaque(x - iconBounds.x, y - iconBounds.y);
      }
    }
    return false;
  }

  public boolean inside(Vertex2D vertex, Rectangle rect) {
    return vertex.iconInside(rect);
  }

  public boolean isLabelVisible(Vertex2D vertex) {
    String txt = vertex.getText();
    // Empty or null text counts as a hidden label.
    return vertex.isLabelVisible() && txt != null && txt.length() > 0;
  }

  public int getHorizontalTextPosition(Vertex2D vertex) {
    int justification = super.getHorizontalTextPosition(vertex);
    if (justification == SwingConstants.RIGHT)
      justification = SwingConstants.LEFT;
    else if (justification == SwingConstants.LEFT)
      justification = SwingConstants.RIGHT;
    return justification;
  }

  /*
   * ------------------------------------------------------------------------
   * Vertex2DShapeUI Methods -----------------------------------------
   * ------------------------------------------------------------------------
   */
  protected Insets getMargin() {
    return GraphicsUtilities.EMPTY_INSETS;
  }

  protected int getMinimumWidth() {
    return 0;
  }

  protected int getMinimumHeight() {
    return 0;
  }

  protected void layoutCL(Vertex2D vertex, Icon icon, Rectangle viewRect, Rectangle iconRect, Rectangle textRect,
      int textWidth, int textHeight) {
    iconRect.x = viewRect.x;
    iconRect.y = viewRect.y;
    if (icon != null) {
      iconRect.width = icon.getIconWidth();
      iconRect.height = icon.getIconHeight();
    } else {
      iconRect.height = 0;
      iconRect.width = 0;
    }
    if (isLabelVisible(vertex)) {
      textRect.width = textWidth;
      textRect.height = textHeight;
      layoutText(vertex, textRect, iconRect, vertex.getHorizontalTextPosition(), vertex.getVerticalTextPosition());
      // Shifts icon and text together so the top-left of their union sits at the view origin. A
      // label 42 pixels left of an icon at x = 0 moves the label to 0 and the icon to 42.
      int labelR_x = Math.min(iconRect.x, textRect.x);
      int labelR_y = Math.min(iconRect.y, textRect.y);
      int dy = viewRect.y - labelR_y;
      int dx = viewRect.x - labelR_x;
      textRect.x += dx;
      textRect.y += dy;
      iconRect.x += dx;
      iconRect.y += dy;
    } else {
      textRect.x = viewRect.x;
      textRect.y = viewRect.y;
      textRect.height = 0;
      textRect.width = 0;
    }
    setIconBounds(vertex, iconRect);
  }

  protected void layoutText(Vertex2D label, Rectangle textRect, Rectangle iconRect, int horizontalTextPosition,
      int verticalTextPosition) {
    int gap = getIconTextGap();
    if (verticalTextPosition == SwingConstants.TOP) {
      // The icon-text gap applies only horizontally; top and bottom labels touch the icon.
      textRect.y = iconRect.y - (textRect.height);
    } else if (verticalTextPosition == SwingConstants.CENTER) {
      // This goes negative when the text is taller than the icon, placing the label above the icon
      // top.
      textRect.y = iconRect.y + (iconRect.height - textRect.height) / 2;
    } else {
      // verticalTextPosition == BOTTOM
      textRect.y = iconRect.y + iconRect.height;
    }

    if (horizontalTextPosition == SwingConstants.LEFT) {
      textRect.x = iconRect.x - (textRect.width + gap);
    } else if (horizontalTextPosition == SwingConstants.CENTER) {
      textRect.x = iconRect.x + (iconRect.width - textRect.width) / 2;
    } else {
      // horizontalTextPosition == RIGHT
      textRect.x = iconRect.x + (iconRect.width + gap);
    }
  }

  /**
   * The space between an icon and its label.
   * 
   * @return the space in pixels between an icon and its label.
   * 
   * @see #LABEL_MARGIN
   */
  protected int getIconTextGap() {
    return LABEL_MARGIN;
  }

  /**
   * Retrieves the bitmask for a given vertex, calculating it if need be.
   * 
   * @param vertex
   *          the vertex whose bit mask we are to retrieve.
   * @return the bit mask for a given vertex, or <code>null</code> if the vertex
   *         has no icon.
   */
  private BitMask getBitMask(Vertex2D vertex) {
    BitMask bitmask = null;
    Icon icon = vertex.getIcon();
    if (icon != null) {
      // Obtain icon's bit mask.
      if (icon instanceof GenericIcon) {
        bitmask = ((GenericIcon) icon).getBitMask();
      } else {
        // Non-GenericIcon icons get a new mask on every call; nothing is kept between calls.
        bitmask = new BitMask(vertex, icon);
      }
    }
    return bitmask;
  }
}
