package com.dalteren.intermapper.graph.graph2d.shape;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.mouse.Graph2DMouseTask;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.font.TextLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.LabelUI;

/**
 * Handles the painting of Vertex2D objects.
 */
public class Vertex2DShape
	extends LabelUI
{
	/**
	 * Serializable shape types.
	 */
	public static enum Shape {
		rect,
		oval,
		wire,
		cloud,
		text,
		icon;
		public static Shape safeValueOf(String name) {
			Shape type;
			try {
				// Any failure, including a null or unknown name, yields null instead of an
				// exception.
				type = valueOf(name);
			} catch (Throwable thr) {
				type = null;
			}
			return type;
		}
	}
	public static final String
		STYLE_KEY = "vertex.style",
		OKAY_BADGE_KEY = "vertex.badge.okay",
		DOWN_BADGE_KEY = "vertex.badge.down",
		CRITICAL_BADGE_KEY = "vertex.badge.critical",
		ALARM_BADGE_KEY = "vertex.badge.alarm",
		WARNING_BADGE_KEY = "vertex.badge.warning",
		UNKNOWN_BADGE_KEY = "vertex.badge.unknown",
		ACK_BADGE_KEY = "vertex.badge.ack",
		MAINT_BADGE_KEY = "vertex.badge.maint";
	/**
	 * These rectangles are reused by every paint call of every instance, so paint calls must not
	 * run concurrently.
	 */
	protected static final Rectangle
		paintTextR = new Rectangle(), paintViewR = new Rectangle(),
		paintIconR = new Rectangle();
	protected static final Insets paintViewInsets = new Insets(0, 0, 0, 0);
	protected static final Dimension textDim = new Dimension();
	protected static final Insets viewInsets = new Insets(0, 0, 0, 0);
	public static final Stroke BOLD_STROKE = new BasicStroke(2);
	public static final Icon
		ACKNOWLEDGE_ICON
			= CUtils.getImageIcon("/com/dalteren/resource/ack_12.png"),
		MAINTENANCE_ICON = CUtils.getImageIcon("/com/dalteren/resource/maintenance.png"),
		MAINT_INDEF_ICON_45 = CUtils.getImageIcon("/com/dalteren/resource/wrench-circle_45.png"),
		MAINT_INDEF_ICON_135 = CUtils.getImageIcon("/com/dalteren/resource/wrench-circle_135.png"),
		MAINT_TIMED_ICON = CUtils.getImageIcon("/com/dalteren/resource/clock_12.png"),
		ADIMINDOWN_ICON = CUtils.getImageIcon("/com/dalteren/resource/amin-x_12.png"),
		ADIMINDOWN_ICON_ACK = CUtils.getImageIcon("/com/dalteren/resource/amin-xack_12.png"),
		REFERENCE_ICON = CUtils.getImageIcon("/com/dalteren/resource/reference.png"),
		FLOW_ICON = CUtils.getImageIcon("/com/dalteren/resource/flow.png");
	
	public static final Icon
		OKAY_BADGE = CUtils.getImageIcon("/com/dalteren/resource/status_okay_12.png"),
		DOWN_BADGE = CUtils.getImageIcon("/com/dalteren/resource/status_down_12.png"),
		CRITICAL_BADGE = CUtils.getImageIcon("/com/dalteren/resource/status_critical_12.png"),
		ALARM_BADGE = CUtils.getImageIcon("/com/dalteren/resource/status_alarm_12.png"),
		WARNING_BADGE = CUtils.getImageIcon("/com/dalteren/resource/status_warning_12.png"),
		UNKNOWN_BADGE = CUtils.getImageIcon("/com/dalteren/resource/status_unknown_12.png");
	
	protected static final int COLLECTION_STACK_OFFSET = 3;
	protected static final float COLLECTION_STACK_ALPHA = 0.6f;
	protected static final Map<Icon, Boolean> DISPLAYED_BADGES = new HashMap<Icon, Boolean>(6);
	
	/**
	 * SHAPE is handed to every caller of createUI, so these scratch rectangles are shared by all
	 * vertices using it.
	 */
	protected final Rectangle
		textR = new Rectangle(), iconR = new Rectangle(), viewR = new Rectangle();
	private static final int
		MIN_WIDTH = 8, MIN_HEIGHT = 8;
	/**
	 * One pixel on top, left and right, and none at the bottom.
	 */
	private static final Insets MARGIN = new Insets(1, 1, 0, 1);
	private static final Vertex2DShape SHAPE = new Vertex2DShape();
	public static boolean NEW_STYLE
		= true;
	public static boolean NEWER_STYLE
		= true;
	
	protected Vertex2DShape() {
	}
	/**
	 * Returns the type of shape this LabelUI paints.
	 */
	public Shape
	getType()
	{
		return Shape.text;
	}
	/**
	 * Used to install a LabelUI delegate for the specified component.
	 */
	public void
	installUI(JComponent c)
	{
		// super.installUI is not called; the only setup is clearing the border.
		c.setBorder(null);
	}
	/**
	 * Creates a UI delegate for the specified component.
	 */
	public static ComponentUI
	createUI(JComponent c)
	{
		return SHAPE;
	}
	/**
	 * Returns the minimum width this node must be, in the basic style,
	 * regardless of what the label itself is.
	 */
	protected int
	getMinimumWidth()
	{
		return MIN_WIDTH;
	}
	/**
	 * Returns the minimum height this node must be, in the basic style,
	 * regardless of what the label itself is.
	 */
	protected int
	getMinimumHeight()
	{
		return MIN_HEIGHT;
	}
	/**
	 * Layout method to determine the text and icon location.
	 */
	protected void
	layoutCL(Vertex2D vertex, Icon icon, Rectangle viewRect,
		Rectangle iconRect, Rectangle textRect, int textWidth, int textHeight)
	{
		textRect.width = textWidth;
		textRect.height = textHeight;
		// Integer division centers the text, rounding down; the icon rectangle is left untouched
		// here. Example: view width 100 and text width 41 give an x offset of 29.
		textRect.x = viewRect.x + ((viewRect.width - (textRect.width)) / 2);
		textRect.y = viewRect.y + ((viewRect.height - (textRect.height)) / 2);
	}
	/**
	 * Paints the background of this vertex, and any decorations such as vertex selection.
	 */
	protected void
	paintBackground(Graphics g, Vertex2D vertex, Insets paintInsets)
	{
		paintBorder(g, vertex, paintInsets);
	}
	/**
	 * Draws a one-pixel border around the selected component.
	 */
	protected void
	paintBorder(Graphics g, Vertex2D vertex, Insets insets)
	{
		if (vertex.isSelected()) {
			g.setColor(vertex.getBackground());
			// drawRect covers width + 1 pixels, hence the minus one. Example: a 20-pixel-wide
			// vertex with zero insets is outlined from x 0 to 19.
			int width = vertex.getWidth() - 1 - (insets.left + insets.right);
			int height = vertex.getHeight() - 1 - (insets.top + insets.bottom);
			g.drawRect(insets.left, insets.top, width, height);
		}
	}
	/**
	 * Subclasses can override this to add more margin space.
	 */
	protected Insets getMargin() {
		return MARGIN;
	}
	/**
	 * Subclasses can override this to produce different effects for marking nodes as collectional.
	 */
	protected int
	getStackOffset()
	{
		return COLLECTION_STACK_OFFSET;
	}
	/**
	 * This implements the paint method, but is faithful to the class hierarchy.
	 * The actual paint method, like this, calls a non-final version that
	 * extending classes can override as needed.
	 * This implementation draws the backing rectangle of this label,
	 * paints the icon, draws the label, and paints the badges.
	 */
	public final void
	paint(Graphics g, JComponent c)
	{
		Vertex2D vertex = (Vertex2D)c;
		Icon icon = vertex.getIcon();
		Insets badgeInsets = vertex.getBadgeInsets();
		// For a collection, a translucent copy of the background is drawn first, shifted down and
		// right by the stack offset, so the solid background painted next lies on top of it. The
		// translation and composite are undone before that second paint.
		if (vertex.isCollection()) {
			Graphics2D g2d = (Graphics2D)g;
			int offset = getStackOffset();
			Composite oldComposite = g2d.getComposite();
			g.translate(offset, offset);
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				COLLECTION_STACK_ALPHA));
			paintBackground(g, vertex, badgeInsets);
			g.translate(-offset, -offset);
			g2d.setComposite(oldComposite);
		}
		paintBackground(g, vertex, badgeInsets);
		// Initialize layout variables
		Insets insets = getInsets(vertex, paintViewInsets, badgeInsets);
		paintViewR.x = insets.left;
		paintViewR.y = insets.top;
		paintViewR.width = vertex.getWidth() - (insets.left + insets.right);
		paintViewR.height = vertex.getHeight() - (insets.top + insets.bottom);
		//
		char[][] lines = vertex.getLines();
		boolean paintText;
		if ((isLabelVisible(vertex)) && (lines != null) && (lines.length > 0)) {
			getTextBounds(vertex, textDim, true);
			// Layout the entire label within the invisible 'paintViewR' bounds
			layoutCL(vertex, icon, paintViewR, paintIconR, paintTextR, textDim.width, textDim.height);
			paintText = true;
		} else {
			// Without text the icon goes at the top-left of the view area; with text its position
			// comes from layoutCL.
			paintIconR.x = insets.left;
			paintIconR.y = insets.top;
			paintText = false;
		}
		if (icon != null) {
			paintIconR.width = icon.getIconWidth();
			paintIconR.height = icon.getIconHeight();
			// If this vertex represents a collection, draw it stacked
			if (vertex.isCollection()) {
				Graphics2D g2d = (Graphics2D)g;
				int offset = getStackOffset();
				// The stacked icon copy is shifted at most half the icon width. Example: offset 3
				// with a 4-pixel-wide icon becomes 2. Icons 1 pixel wide or less keep the full
				// offset.
				if (paintIconR.width > 1) {
					int halfIconWidth = paintIconR.width >> 1;
					if (halfIconWidth < offset) {
						offset = halfIconWidth;
					}
				}
				Composite oldComposite = g2d.getComposite();
				g.translate(offset, offset);
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					COLLECTION_STACK_ALPHA));
				icon.paintIcon(vertex, g, paintIconR.x, paintIconR.y);
				g.translate(-offset, -offset);
				g2d.setComposite(oldComposite);
			}
			icon.paintIcon(vertex, g, paintIconR.x, paintIconR.y);
		} else {
			// Zeroed so paintBadges sees an empty icon rectangle rather than the size left from
			// the previous vertex.
			paintIconR.height = paintIconR.width = 0;
		}
		if (paintText) {
			paintText(g, vertex, paintTextR);
		}
		// Draw the badges outside of the bounds of the view rect, if needed
		paintBadges(g, vertex, paintViewR, paintTextR, paintIconR);
	}
	/**
	 * Paints the contents of the badges which this vertex contains,
	 * if they are not null, and if their settings in the default UI is set to be displayed.
	 */
	protected void
	paintBadges(Graphics g, Vertex2D vertex, Rectangle viewRect, Rectangle textRect, Rectangle iconRect)
	{
		Point location = new Point();
		// Where corners overlap, a later badge draws over an earlier one. The one Point is reused
		// for every corner.
		paintBadge(vertex, SwingConstants.NORTH_WEST, viewRect, textRect, iconRect, location, g);
		paintBadge(vertex, SwingConstants.SOUTH_WEST, viewRect, textRect, iconRect, location, g);
		paintBadge(vertex, SwingConstants.SOUTH_EAST, viewRect, textRect, iconRect, location, g);
		paintBadge(vertex, SwingConstants.NORTH_EAST, viewRect, textRect, iconRect, location, g);
	}
	/**
	 * Subroutine of paintBadges () to paint one badge.
	 */
	protected final void
	paintBadge(Vertex2D vertex, int badgePosition, Rectangle viewRect,
			   Rectangle textRect, Rectangle iconRect, Point location, Graphics g)
	{
		Icon badge = vertex.getBadge(badgePosition);
		if (isDisplayedBadge(badge)) {
			int badgeWidth = badge.getIconWidth();
			int badgeHeight = badge.getIconHeight();
			//
			// Get the center for the icon
			getBadgeLocation(vertex, badgePosition, viewRect, textRect, iconRect, location);
			// Offset the location by half the dimensions of the icon to get the upper-left corner
			location.x -= (badgeWidth >> 1);
			location.y -= (badgeHeight >> 1);
			//
			Composite composite;
			// Shadowed vertices draw their badges at 40% opacity; the old composite is restored
			// afterwards so later painting is unaffected.
			if (vertex.isShadowed()) {
				composite = ((Graphics2D)g).getComposite();
				((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
			} else {
				composite = null;
			}
			badge.paintIcon(vertex, g, location.x, location.y);
			if (composite != null) {
				((Graphics2D)g).setComposite(composite);
			}
		}
	}
	/**
	 * Utility method for painting text.
	 * This code helps lessen the code duplicated in the paint methods.
	 */
	private void
	paintText(Graphics g, Vertex2D vertex, Rectangle textRect)
	{
		g.setColor(getLabelColor(vertex));
		if (vertex.isStyled()) {
			paintStyledText(vertex.getStyledText(),
				textRect, getHorizontalTextPosition(vertex), (Graphics2D)g);
		} else {
			Font font = vertex.getFont();
			g.setFont(font);
			paintPlainText(vertex.getLines(), vertex.getLineBounds(),
				textRect, vertex.getFontMetrics(font), getHorizontalTextPosition(vertex), g);
		}
	}
	private void
	paintStyledText(TextLayout[] styledLines, Rectangle textRect, int position, Graphics2D g2)
	{
		// Each styled line adds its ascent before drawing and its descent plus leading after, so
		// lines stack without gaps. Right alignment subtracts the line's advance from the right
		// edge; center subtracts half of it.
		float textX = textRect.x, textY = textRect.y;
		switch (position) {
		case SwingConstants.LEFT:
			for (TextLayout layout : styledLines) {
				textY += layout.getAscent();
				layout.draw(g2, textX, textY);
				textY += (layout.getDescent() + layout.getLeading());
			}
			break;
		case SwingConstants.RIGHT:
			textX += textRect.width;
			for (TextLayout layout : styledLines) {
				textY += layout.getAscent();
				layout.draw(g2, textX - layout.getAdvance(), textY);
				textY += (layout.getDescent() + layout.getLeading());
			}
			break;
		case SwingConstants.CENTER:
		default:
			textX += (textRect.width >>> 1);
			for (TextLayout layout : styledLines) {
				textY += layout.getAscent();
				layout.draw(g2, textX - (layout.getAdvance() / 2.0f), textY);
				textY += (layout.getDescent() + layout.getLeading());
			}
		}
	}
	/**
	 * Paints the plain text labels within this vertex, aligning left, right or center.
	 */
	private void
	paintPlainText(char[][] lines, Dimension[] lineDims, Rectangle textRect, FontMetrics metrics, int position, Graphics g)
	{
		// The first baseline is the top of the text rectangle plus the font ascent; each line then
		// advances by its own stored height. lineDims needs an entry for every line, and a null
		// entry does not move the baseline. Empty lines draw nothing but still advance.
		int textX = textRect.x, textY = textRect.y + metrics.getAscent();
		switch (position) {
		case SwingConstants.LEFT:
			for (int i = 0; i < lines.length; ++i) {
				char[] line = lines[i];
				Dimension lRect = lineDims[i];
				if ((line != null) && (line.length > 0)) {
					g.drawChars(line, 0, line.length, textX, textY);
				}
				if (lRect != null) {
					textY += lRect.getHeight();
				}
			}
			break;
		case SwingConstants.RIGHT:
			textX += textRect.width;
			for (int i = 0; i < lines.length; ++i) {
				char[] line = lines[i];
				Dimension lRect = lineDims[i];
				if ((line != null) && (line.length > 0)) {
					g.drawChars(line, 0, line.length, (int)(textX - lRect.getWidth()), textY);
				}
				if (lRect != null) {
					textY += lRect.getHeight();
				}
			}
			break;
		case SwingConstants.CENTER:
		default:
			textX += (textRect.width >>> 1);
			for (int i = 0; i < lines.length; ++i) {
				char[] line = lines[i];
				Dimension lRect = lineDims[i];
				if ((line != null) && (line.length > 0)) {
					g.drawChars(line, 0, line.length, (int)(textX - (lRect.getWidth() * 0.5)), textY);
				}
				if (lRect != null) {
					textY += lRect.getHeight();
				}
			}
			break;
		}
	}
	//////////////////////////////////////////////////
	//// Color methods
	/**
	 * Method for getting the correct labels color, which can vary
	 * depending on the style of this Vertex2DUI.
	 */
	protected Color
	getLabelColor(Vertex2D vertex)
	{
		Shape shape = getType();
		Graph2D g2d = vertex.getGraph2D();
		ColorDefinitions colorTable = g2d.getColorTable();
		Color c;
		boolean honorShadowing = true;
		if ((shape != null) && (shape != Shape.text)) {
			// A selected non-text shape under the new style uses the highlighted vertex background
			// and is never shadowed.
			if ((NEW_STYLE) && (vertex.isSelected())) {
				c = highlight(vertex.getBackground());
				honorShadowing = false;
			} else if (NEWER_STYLE) {
				c = vertex.getForeground();
			} else {
				c = colorTable.getColor("labels");
			}
		} else {
			// Text-only vertices highlight against the graph background instead.
			if (vertex.isSelected()) {
				c = highlight(g2d.getBackground());
			} else {
				c = vertex.getForeground();
			}
		}
		if (honorShadowing && vertex.isShadowed()) {
			c = colorTable.shadowColor(c);
		}
		return c;
	}
	/**
	 * Method to get the inside fill color of this vertex.
	 */
	public static Color
	getSecondaryBackground(Vertex2D vertex)
	{
		Color c;
		// Only an unselected vertex under the new style uses its secondary background.
		if ((vertex.isSelected()) || (!NEW_STYLE)) {
			c = vertex.getBackground();
		} else {
			c = vertex.getSecondaryBackground();
		}
		return c;
	}
	/**
	 * Method to take a color and return a corresponding highlighted color.
	 */
	public static Color
	highlight(Color c)
	{
		// Dark colors, below 0.8 brightness, become full brightness with reduced saturation;
		// bright colors drop to 0.7 brightness with raised saturation. Example: black becomes
		// white, and white, having no saturation, drops to brightness 0.25, the grey (64,64,64).
		float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
		if (hsb[2] < 0.8f) {
			hsb[2] = 1.0f;
			if (hsb[1] < 0.5f) {
				hsb[1] = 0.0f;
			} else {
				hsb[1] = 0.2f;
			}
		} else {
			hsb[2] = 0.7f;
			if (hsb[1] < 0.25f) {
				if (hsb[1] > 0.0f) {
					hsb[1] = 0.5f;
				} else {
					hsb[2] = 0.25f;
				}
			} else if (hsb[1] <= 0.5f) {
				hsb[1] *= 2.0f;
			} else {
				hsb[1] = 1.0f;
			}
		}
		return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
	}
	protected static void
	getBounds(TextLayout[] lines, Dimension dim)
	{
		float maxlength = 0;
		TextLayout layout;
		int textHeight = 0;
		for (int i = 0; i < lines.length; i++) {
			layout = lines[i];
			if (layout != null) {
				// The height sums ascent, descent and leading over all lines; the width is the
				// widest advance, truncated to int. A null layout is logged and adds nothing.
				textHeight += (layout.getAscent() + layout.getDescent() + layout.getLeading());
				float width = layout.getAdvance();
				if (width > maxlength) {
					maxlength = width;
				}
			} else {
				StringBuilder str = new StringBuilder(128);
				str.append("layout is null in getBounds for vertex with styled text!!! (i = ").append(i).append(')');
				for (TextLayout line : lines) {
					str.append("\n\t").append(line);
				}
				CDebug.warn("Vertex2DShape", new String(str));
			}
		}
		dim.setSize((int)maxlength, textHeight);
	}
	/**
	 * Stores the center of <code>v</code> in <code>pt</code>.
	 */
	public void
	getIncidentPoint(Vertex2D v, Vertex2D other, Point pt)
	{
		v.getCenter(pt);
	}
	/**
	 * Stores the center of <code>v</code> in <code>pt</code>.
	 */
	public void
	getIncidentPoint(Vertex2D v, Point pt)
	{
		v.getCenter(pt);
	}
	/**
	 * Finds a line which passes through point <code>in</code> and <code>out</code>,
	 * expands <code>in</code> to not be inside the rectangular area of the vertex.
	 * If there is no expansion, it does not copy the point in <code>in</code>.
	 * @return <code>false</code> if no intesections found.
	 */
	public boolean
	clipLineToExterior(Vertex2D v, Point in, Point out)
	{
		Insets insets = v.getBadgeInsets();
		// The rectangle is grown by 2 pixels on each side, then shrunk by the badge insets, in the
		// coordinates of v's parent. Example: v at (10,20), 40 x 30, with no badge insets, gives
		// (8,18,44,34).
		int x = v.getX() - 2 + insets.left;
		int y = v.getY() - 2 + insets.top;
		int w = v.getWidth() + 4 - (insets.left + insets.right);
		int h = v.getHeight() + 4 - (insets.top + insets.bottom);
		return clipLine(x, y, w, h, in, out);
	}
	/**
	 * Does this vertex intersect tested. It is a straight forward rect
	 * intersection of the icon bounds, or of the full bounds when there is no icon.
	 */
	public boolean
	intersects(Vertex2D vertex1, Vertex2D vertex2)
	{
		// A vertex whose UI is a different shape type answers for itself, and a wire on the other
		// side decides through its own intersects.
		Vertex2DShape shape1 = (Vertex2DShape)vertex1.getUI();
		if ((shape1 != this) && (shape1 != null) && (shape1.getType() != getType())) {
			return shape1.intersects(vertex1, vertex2);
		}
		if (vertex2.getUI() instanceof Vertex2DShapeWire) {
			return vertex2.intersects(vertex1);
		}
		int x = vertex1.getX();
		int y = vertex1.getY();
		Rectangle iconRect = vertex1.getIconBounds();
		int w, h;
		// Icon bounds are relative to the vertex, hence the added position; they are used only for
		// a non-empty icon.
		if ((vertex1.getIcon() != null) && (iconRect != null) && (!iconRect.isEmpty())) {
			x += iconRect.x;
			y += iconRect.y;
			w = iconRect.width;
			h = iconRect.height;
		} else {
			w = vertex1.getWidth();
			h = vertex1.getHeight();
		}
		int vx = vertex2.getX();
		int vy = vertex2.getY();
		iconRect = vertex2.getIconBounds();
		int vw, vh;
		if ((vertex2.getIcon() != null) && (iconRect != null) && (!iconRect.isEmpty())) {
			vx += iconRect.x;
			vy += iconRect.y;
			vw = iconRect.width;
			vh = iconRect.height;
		} else {
			vw = vertex2.getWidth();
			vh = vertex2.getHeight();
		}
		// The +1 terms make rectangles that touch without overlapping count as intersecting.
		// Example: x = 0, w = 10 and vx = 10 intersect; vx = 11 does not.
		return ((vx + vw + 1 > x) && (vy + vh + 1 > y) &&
			(vx < x + w + 1) && (vy < y + h + 1));
	}
	/**
	 * Tests whether the point lies within the component, excluding the badge insets.
	 */
	public boolean
	contains(JComponent c, int x, int y)
	{
		Insets insets = ((Vertex2D)c).getBadgeInsets();
		// The right and bottom limits are inclusive.
		return ((x >= insets.left) && (x <= c.getWidth() - insets.right)
			&& (y >= insets.top) && (y <= c.getHeight() - insets.bottom));
	}
	/**
	 * Tests whether the vertex, excluding its badge insets, lies entirely
	 * within the given rectangle.
	 */
	public boolean
	inside(Vertex2D vertex, Rectangle rect)
	{
		final Insets insets = vertex.getBadgeInsets();
		return rect.contains(vertex.getX() + insets.left, vertex.getY() + insets.top,
			vertex.getWidth() - (insets.left + insets.right), vertex.getHeight() - (insets.top + insets.bottom));
	}
	public Graph2DMouseTask
	doClick(MouseEvent event, Vertex2D vertex)
	{
		return null;
	}
	/**
	 * Returns the baseline of the first text line, or -1 if there is no text.
	 */
	public int
	getBaseline(JComponent c, int width, int height)
	{
		// The result of the super call is not used; it only checks the arguments, throwing for a
		// negative width or height.
		super.getBaseline(c, width, height);
		int baseline = -1;
		Vertex2D vertex = (Vertex2D)c;
		Font font = vertex.getFont();
		String text = vertex.getText();
		if ((text != null) && (text.length() > 0) && (font != null)) {
			if (vertex.isStyled()) {
				TextLayout[] styledText = vertex.getStyledText();
				if (styledText.length > 0) {
					TextLayout firstLine = styledText[0];
					baseline = (int)firstLine.getAscent();
				}
			} else {
				// Plain text
				FontMetrics metrics = vertex.getFontMetrics(font);
				baseline = metrics.getAscent();
			}
			// Example: an ascent of 12 under a top inset of 7 gives a baseline of 19.
			if (baseline >= 0) {
				Insets insets = getInsets(vertex, null, vertex.getBadgeInsets());
				baseline += insets.top;
			}
		}
		return baseline;
	}
	/**
	 * Returns a BaselineResizeBehavior constant that indicates how the baseline of the component
	 * changes as the component size changes.
	 */
	public Component.BaselineResizeBehavior
	getBaselineResizeBehavior(JComponent c)
	{
		return Component.BaselineResizeBehavior.CONSTANT_ASCENT;
	}
	@Override
	public String
	toString()
	{
		return getType().toString();
	}
	/**
	 * Returns the preferred size of the vertex, made up of its insets,
	 * its label and its icon.
	 */
	public Dimension
	getPreferredSize(JComponent c)
	{
		Vertex2D vertex = (Vertex2D)c;
		Icon icon = vertex.getIcon();
		Insets badgeInsets = vertex.getBadgeInsets();
		Insets insets = getInsets(vertex, viewInsets, badgeInsets);
		int width = insets.left + insets.right;
		int height = insets.top + insets.bottom;
		char[][] lines = vertex.getLines();
		// A missing font only matters for plain text; styled text carries its own metrics.
		if ((!isLabelVisible(vertex)) || (lines == null) || (lines.length == 0)
			|| ((vertex.getFont() == null) && (!vertex.isStyled()))) {
			if (icon != null) {
				iconR.x = insets.left;
				iconR.y = insets.top;
				iconR.width = icon.getIconWidth();
				iconR.height = icon.getIconHeight();
				setIconBounds(vertex, iconR);
				width += iconR.width;
				height += iconR.height;
			} else {
				// With neither visible text nor an icon, the size is the minimum plus the badge
				// insets, without the vertex insets or margin.
				width = getMinimumWidth() + badgeInsets.left + badgeInsets.right;
				height = getMinimumHeight() + badgeInsets.top + badgeInsets.bottom;
			}
		} else {
			getTextBounds(vertex, textDim, false);
			// Layout the entire label within the invisible 'viewR' bounds
			viewR.x = insets.left;
			viewR.y = insets.top;
			// The layout box is made as large as a short can hold so centering never squeezes the
			// text; only the extents of the resulting rectangles feed the size.
			viewR.width = viewR.height = Short.MAX_VALUE;
			layoutCL(vertex, icon, viewR, iconR, textR, textDim.width, textDim.height);
			if (icon != null) {
				int x1 = Math.min(iconR.x, textR.x);
				int x2 = Math.max(iconR.x + iconR.width, textR.x + textR.width);
				int y1 = Math.min(iconR.y, textR.y);
				int y2 = Math.max(iconR.y + iconR.height, textR.y + textR.height);
				width += (x2 - x1);
				height += (y2 - y1);
			} else {
				width += textR.width;
				height += textR.height;
			}
			// Example: a minimum of 8 with badge insets of 6 on each side makes the width at least
			// 20.
			int min = getMinimumWidth() + badgeInsets.left + badgeInsets.right;
			if (width < min) {
				width = min;
			}
			min = getMinimumHeight() + badgeInsets.top + badgeInsets.bottom;
			if (height < min) {
				height = min;
			}
		}
		return new Dimension(width, height);
	}
	//////////////////////////////////////////////////
	//// Utility methods
	/**
	 * Method to determine if the label is visible.
	 * Returns <CODE>true</CODE> to handle the generic cases.
	 */
	public boolean
	isLabelVisible(Vertex2D vertex)
	{
		return true;
	}
	public int
	getHorizontalTextPosition(Vertex2D vertex)
	{
		return vertex.getHorizontalTextPosition();
	}
	/**
	 * Utility method to find the point where a line intersects the given rect near the in point.
	 * @param in Assumed to be outside of the given rectangle.
	 */
	protected boolean
	clipLine(int x, int y, int w, int h, Point in, Point out)
	{
		float[] t = new float[5];
		float dx = out.x - in.x, dy = out.y - in.y;
		// t[0] = 1 seeds the search below. Only a crossing with t strictly under 1, before out is
		// reached, can replace it, so best stays 0 when there is none.
		t[0] = 1.0f;
		// Line parameters at which the line crosses each of the rectangle's edge lines.
		t[1] = (float)(x - in.x) / dx;
		t[2] = (float)(y - in.y) / dy;
		t[3] = (float)(x + w - in.x) / dx;
		t[4] = (float)(y + h - in.y) / dy;
		int best = 0;
		// The smallest non-negative t is the first edge line met moving from in toward out. A zero
		// dx or dy makes that t infinite or NaN, both of which fail the comparisons, so that edge
		// is skipped. Example: in (0,0), out (10,0) and x = 5 give t[1] = 0.5, and in moves to
		// (5,0).
		for (int i = 1; i < 5; i++) {
			if ((t[i] >= 0.0f) && (t[i] < t[best])) {
				best = i;
			}
		}
		boolean validClip = (best > 0);
		if (validClip && (t[best] >= 0.0f)
			&& (t[best] <= 1.0f))
		{
			// The casts truncate toward zero, so the clipped point can fall up to one pixel short
			// of the exact crossing.
			in.x = (int)(in.x + t[best] * dx);
			in.y = (int)(in.y + t[best] * dy);
		}
		return validClip;
	}
	protected void
	getTextBounds(Vertex2D vertex, Dimension textSize, boolean doUpdate)
	{
		if (vertex.isStyled()) {
			getBounds(vertex.getStyledText(), textSize);
		} else {
			boolean updateNeeded;
			Font font = vertex.getFont();
			FontMetrics metrics = vertex.getFontMetrics(font);
			char[][] lines = vertex.getLines();
			Dimension[] lineRects = vertex.getLineBounds();
			// A cached array shorter than the lines cannot hold every line, so a new one is
			// allocated and a full recompute is forced.
			updateNeeded = lineRects.length < lines.length;
			if (updateNeeded) {
				lineRects = new Dimension[lines.length];
			}
			updateNeeded = GraphicsUtilities.getTextBounds(lines, lineRects, textSize, metrics, true, false, updateNeeded);
			if (updateNeeded) {
				// On the paint path the vertex is also invalidated and queued with the
				// RepaintManager so its size is redone from the new line bounds. The first entry
				// is saved before invalidate and put back before storing.
				if (doUpdate) {
					Dimension lRect = lineRects[0];
					vertex.invalidate();
					lineRects[0] = lRect;
					vertex.updateLineBounds(lineRects);
					RepaintManager.currentManager(vertex).addInvalidComponent(vertex);
				} else {
					vertex.updateLineBounds(lineRects);
				}
			}
		}
	}
	/**
	 * Sets the view size of the label's icon.
	 */
	protected void
	setIconBounds(Vertex2D vertex, Rectangle iconR)
	{
		vertex.setIconBounds(iconR);
	}
	/**
	 * Method for getting the insets for this Vertex.
	 * The Vertex's inset, its badge insets, and this UI's insets are all considered.
	 */
	protected Insets
	getInsets(Vertex2D vertex, Insets insets, Insets badgeInsets)
	{
		if (insets == null) {
			insets = new Insets(0, 0, 0, 0);
		}
		// The passed object is overwritten with the vertex insets, then the margin and badge
		// insets are added. Example: zero vertex insets, margin (1,1,0,1) and badge insets of 6 on
		// each side give (7,7,6,7).
		vertex.getInsets(insets);
		Insets margin = getMargin();
		insets.top += margin.top;
		insets.left += margin.left;
		insets.right += margin.right;
		insets.bottom += margin.bottom;
		if (badgeInsets == null) {
			badgeInsets = vertex.getBadgeInsets();
		}
		insets.top += badgeInsets.top;
		insets.left += badgeInsets.left;
		insets.right += badgeInsets.right;
		insets.bottom += badgeInsets.bottom;
		return insets;
	}
	/**
	 * Calculates the insets for the 'halo' areas outside of a vertex which are
	 * not available space within the painted bounds of this vertex, but are still
	 * within the full bounds (for layout and programatic purposes) of a vertex.
	 * This is done only from the half-sizes of the badges within those insets
	 * (and the stack offset for collections), and not by the margins which are
	 * implemented in derivatives of this UI.
	 */
	public Insets
	calculateBadgeInsets(Vertex2D vertex, Insets insets)
	{
		if (insets == null) {
			insets = new Insets(0, 0, 0, 0);
		} else {
			insets.bottom = insets.top = insets.left = insets.right = 0;
		}
		// Each side takes the larger size of the displayed badges at its two corners.
		Icon badge = vertex.getBadge(SwingConstants.SOUTH_EAST);
		if (isDisplayedBadge(badge)) {
			insets.right = badge.getIconWidth();
			insets.bottom = badge.getIconHeight();
		}
		badge = vertex.getBadge(SwingConstants.SOUTH_WEST);
		if (isDisplayedBadge(badge)) {
			insets.left = badge.getIconWidth();
			insets.bottom = Math.max(insets.bottom, badge.getIconHeight());
		}
		badge = vertex.getBadge(SwingConstants.NORTH_WEST);
		if (isDisplayedBadge(badge)) {
			insets.left = Math.max(insets.left, badge.getIconWidth());
			insets.top = badge.getIconHeight();
		}
		badge = vertex.getBadge(SwingConstants.NORTH_EAST);
		if (isDisplayedBadge(badge)) {
			insets.right = Math.max(insets.right, badge.getIconWidth());
			insets.top = Math.max(insets.top, badge.getIconHeight());
		}
		// Reduce the values by 1/2 because only half the badge cuts into the visual space
		if (insets.top != 0) {
			insets.top >>= 1;
		}
		if (insets.left != 0) {
			insets.left >>= 1;
		}
		if (insets.bottom != 0) {
			insets.bottom >>= 1;
		}
		if (insets.right != 0) {
			insets.right >>= 1;
		}
		// A collection gets at least the stack offset on the right and bottom so its shifted copy
		// stays within the bounds.
		if (vertex.isCollection()) {
			int offset = getStackOffset();
			insets.right = Math.max(insets.right, offset);
			insets.bottom = Math.max(insets.bottom, offset);
		}
		return insets;
	}
	/**
	 * Gets the central location for the given badge position.
	 */
	protected Point
	getBadgeLocation(Vertex2D vertex, int badgePosition, Rectangle viewRect,
		Rectangle textRect, Rectangle iconRect, Point p)
	{
		if (p == null) {
			p = new Point();
		}
		return getBadgeCenter(badgePosition, viewRect.x, viewRect.y,
			viewRect.width, viewRect.height, p);
	}
	/**
	 * @param badgePosition Use one of SwingConstants.NORTH_WEST, SOUTH_WEST, NORTH_EAST or SOUTH_EAST
	 */
	protected final Point
	getBadgeCenter(int badgePosition, int x, int y, int width, int height, Point p)
	{
		// Each corner of the view rectangle is pushed outward by the margin on that side. Example:
		// view (7,7,30,20) with margin (1,1,0,1) puts the north-east center at (38,6). Any value
		// other than the east constants is treated as west, and other than the south constants as
		// north.
		Insets margin = getMargin();
		p.x = x;
		if ((badgePosition == SwingConstants.NORTH_EAST)
			|| (badgePosition == SwingConstants.SOUTH_EAST))
		{
			p.x += width + margin.right;
		} else {
			p.x -= margin.left;
		}
		p.y = y;
		if ((badgePosition == SwingConstants.SOUTH_WEST)
			|| (badgePosition == SwingConstants.SOUTH_EAST))
		{
			p.y += height + margin.bottom;
		} else {
			p.y -= margin.top;
		}
		return p;
	}
	/**
	 * Finds the location numPixels from (sx, sy) along the line through
	 * (sx, sy) and (ex, ey), moving away from (ex, ey).
	 */
	protected static Point
	iterateBackwardsOverLine(int sx, int sy, int ex, int ey, int numPixels, Point p)
	{
		int error = 0, i = 0, x = sx, y = sy, dx, dy;
		int step;
		// Steps numPixels pixels along the longer axis, away from (ex, ey), moving along the
		// shorter axis by the midpoint error test. Equal lengths step horizontally. Example: start
		// (0,0), end (10,0) and 3 pixels give (-3,0). Zero or negative numPixels returns the
		// start.
		if (Math.abs(ey - sy) > Math.abs(ex - sx)) {
			if (sx < ex) {
				dx = ex - sx;
				step = -1;
			} else {
				dx = sx - ex;
				step = 1;
			}
			if (sy < ey) {
				dy = ey - sy;
				while (i < numPixels) {
					--y;
					error += dx;
					if ((error << 1) >= dy) {
						x += step;
						error -= dy;
					}
					++i;
				}
			} else {
				dy = sy - ey;
				while (i < numPixels) {
					++y;
					error += dx;
					if ((error << 1) >= dy) {
						x += step;
						error -= dy;
					}
					++i;
				}
			}
		} else {
			if (sy < ey) {
				dy = ey - sy;
				step = -1;
			} else {
				dy = sy - ey;
				step = 1;
			}
			if (sx < ex) {
				dx = ex - sx;
				while (i < numPixels) {
					--x;
					error += dy;
					if ((error << 1) >= dx) {
						y += step;
						error -= dx;
					}
					++i;
				}
			} else {
				dx = sx - ex;
				while (i < numPixels) {
					++x;
					error += dy;
					if ((error << 1) >= dx) {
						y += step;
						error -= dx;
					}
					++i;
				}
			}
		}
		p.x = x;
		p.y = y;
		return p;
	}
	protected static void
	shiftIn(int n, int[] narray)
	{
		// Example: [1,2,3] with n = 9 becomes [9,1,2]; the last value is dropped, and an empty
		// array is left as is.
		if (narray.length > 0) {
			System.arraycopy(narray, 0, narray, 1, narray.length - 1);
			narray[0] = n;
		}
	}
	/**
	 * Listens for UIManager properties which correlate to the settings for the
	 * different shapes and styles that are drawn.
	 */
	private static class StyleListener
		implements PropertyChangeListener
	{
		public void
		propertyChange(PropertyChangeEvent e)
		{
			// Names are compared ignoring case; the style falls back to the new style when its
			// value is not a Boolean.
			if (STYLE_KEY.equalsIgnoreCase(e.getPropertyName())) {
				Object value = UIManager.get(STYLE_KEY);
				NEW_STYLE = (value instanceof Boolean)
					? (Boolean)value : true;
			} else if (OKAY_BADGE_KEY.equalsIgnoreCase(e.getPropertyName())) {
				DISPLAYED_BADGES.put(OKAY_BADGE, UIManager.getBoolean(OKAY_BADGE_KEY));
			} else if (DOWN_BADGE_KEY.equalsIgnoreCase(e.getPropertyName())) {
				updateBadgeDisplay(DOWN_BADGE, DOWN_BADGE_KEY);
			} else if (ALARM_BADGE_KEY.equalsIgnoreCase(e.getPropertyName())) {
				updateBadgeDisplay(ALARM_BADGE, ALARM_BADGE_KEY);
			} else if (WARNING_BADGE_KEY.equalsIgnoreCase(e.getPropertyName())) {
				updateBadgeDisplay(WARNING_BADGE, WARNING_BADGE_KEY);
			} else if (CRITICAL_BADGE_KEY.equalsIgnoreCase(e.getPropertyName())) {
				updateBadgeDisplay(CRITICAL_BADGE, CRITICAL_BADGE_KEY);
			} else if (UNKNOWN_BADGE_KEY.equalsIgnoreCase(e.getPropertyName())) {
				updateBadgeDisplay(UNKNOWN_BADGE, UNKNOWN_BADGE_KEY);
			} else if (ACK_BADGE_KEY.equalsIgnoreCase(e.getPropertyName())) {
				updateBadgeDisplay(ACKNOWLEDGE_ICON, ACK_BADGE_KEY);
			} else if (MAINT_BADGE_KEY.equalsIgnoreCase(e.getPropertyName())) {
				updateBadgeDisplay(MAINTENANCE_ICON, MAINT_BADGE_KEY);
			}
		}
	}
	/**
	 * Gets the current setting for a given badge with the given key.
	 */
	protected static void
	updateBadgeDisplay(Icon badge, Object badge_key)
	{
		Object value = UIManager.get(badge_key);
		// A missing or non-Boolean setting means the badge is shown.
		boolean showBadge = (value instanceof Boolean)
			? (Boolean)value : true;
		DISPLAYED_BADGES.put(badge, showBadge);
	}
	/**
	 * Returns whether the badge is non-null and not switched off in the UI settings.
	 */
	public static boolean
	isDisplayedBadge(Icon badge)
	{
		// A badge with no entry in the map counts as displayed; only an explicit FALSE hides it.
		return (badge != null) && (!Boolean.FALSE.equals(DISPLAYED_BADGES.get(badge)));
	}
	static {
		UIManager.getDefaults().addPropertyChangeListener(new StyleListener());
		Object value = UIManager.get(STYLE_KEY);
		NEW_STYLE = (value instanceof Boolean)
			? (Boolean)value : true;
		// UIManager.getBoolean gives false for an unset key, so the okay badge starts hidden
		// unless switched on, while the other badges default to shown.
		DISPLAYED_BADGES.put(OKAY_BADGE, UIManager.getBoolean(OKAY_BADGE_KEY));
		updateBadgeDisplay(DOWN_BADGE, DOWN_BADGE_KEY);
		updateBadgeDisplay(ALARM_BADGE, ALARM_BADGE_KEY);
		updateBadgeDisplay(WARNING_BADGE, WARNING_BADGE_KEY);
		updateBadgeDisplay(CRITICAL_BADGE, CRITICAL_BADGE_KEY);
		updateBadgeDisplay(UNKNOWN_BADGE, UNKNOWN_BADGE_KEY);
		updateBadgeDisplay(ACKNOWLEDGE_ICON, ACK_BADGE_KEY);
		updateBadgeDisplay(MAINTENANCE_ICON, MAINT_BADGE_KEY);
	}
	/**
	 * Returns the referenceIcon.
	 * @return Icon
	 */
	public Icon
	getReferenceIcon()
	{
		return REFERENCE_ICON;
	}
	/**
	 * Returns the maintenanceIcon.
	 * @return Icon
	 */
	public Icon
	getMaintenanceIcon()
	{
		return MAINTENANCE_ICON;
	}
	/**
	 * Returns the acknowledgeIcon in the new style, otherwise null.
	 * @return Icon
	 */
	public Icon
	getAcknowledgeIcon()
	{
		Icon icon;
		if (NEW_STYLE) {
			icon = ACKNOWLEDGE_ICON;
		} else {
			icon = null;
		}
		return icon;
	}
	/**
	 * Static method to get correct status icon based on given status and
	 * the styles switch.
	 *
	 * @param status Use this int to determine the correct status icon.
	 *
	 * @return Icon Returns the icon for the status, or null.
	 */
	public static Icon
	getStatusBadge(int status)
	{
		Icon icon;
		if (NEW_STYLE) {
			// Codes without a case return null, as does every code when the new style is off.
			switch (status) {
			case 1:
				icon = UNKNOWN_BADGE;
				break;
			case 3:
				icon = OKAY_BADGE;
				break;
			case 4:
				icon = WARNING_BADGE;
				break;
			case 5:
				icon = ALARM_BADGE;
				break;
			case 6:
				icon = CRITICAL_BADGE;
				break;
			case 7:
				icon = DOWN_BADGE;
				break;
			default:
				icon = null;
				break;
			}
		} else {
			icon = null;
		}
		return icon;
	}
}
