package com.dalteren.gui.swing;

import com.dalteren.util.CSStyleFile;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

/** A simple Border class that paints a Round Rectangle. */
public class RoundRectBorder extends AbstractBorder
{
	/** A default arc size for corners. */
	public static final int DEFAULT_ARC_SIZE = 10;

	/** The corner radius. */
	protected final int cornerRadius;

	/** The underlying paintable rounded rectangle. */
	protected final RoundRectangle2D.Float roundRect;

	/** The border color. */	// This is actually the "outer" border
	protected Paint mainColor;

	/** The inside color, a very light version of the mainColor by default, used to make a slight light shading. */
	protected Color shadeColor;

	/** if the mainColor may require fixing the corners anyway, set true.  Used by popups where the parent is unknown until the popup is shown. */
	protected final boolean alwaysFixCorners;

	/** The insets for the rectangle, slightly bigger than 1 to wrap the roundrect proper. */
	protected final Insets insets;

	/** The parent color, set by setParentColor, null by default. */
	protected Color parentColor = null;

	/** If true, an inside light shade is drawn just within the border. */
	protected boolean drawInsideLightShade = false;

	/** if the last draw used the LIGHT, don't update for now.  Place the light shade back to the parent color.  This prevents blurring at corners afterwards. */
	protected boolean lastDrawIsLightShade = false;

	/** Set the border color/shade back to the inputColor of the form field it decorates */
	protected boolean useInputColorForBorder = false;

	/** A state to tell whether this border is used by a button or textfield. */
	private boolean usedInButton = false;

	/** Amount by which the main color is lightened to get the default shade color. */
	private static int SHADE_LEVEL_1 = 16;

	/** A second, stronger shade level. */
	private static int SHADE_LEVEL_2 = 24;

	/** Create a rounded-rectangle Border that is partially opaque. */
	public RoundRectBorder(Paint c)
	{ this(c, DEFAULT_ARC_SIZE); }

	/** Create a rounded-rectangle Border that is partially opaque. */
	public RoundRectBorder(Paint c, int arcSize)
	{ this(c, arcSize, false, false); }

	/** Create a rounded-rectangle Border that is partially opaque, and forcing the corners to be cleared always, i.e.,
	 * used in popup windows. */
	public RoundRectBorder(Paint c, int arcSize, boolean forceCornerFix)
	{ this(c, arcSize, forceCornerFix, false); }

	public Paint getMainColor()
	{ return mainColor; }

	public Paint getShadeColor()
	{ return shadeColor; }

	public void setMainColor(Component c, Color _mainColor)
	{
		// Requires mainColor to be non-null. Only a different color is stored.
		if (!mainColor.equals(_mainColor))
		{
			mainColor = _mainColor;
			paintBorder(c, null, 0, 0, c.getWidth(), c.getHeight());
		}
	}

	public void setParentColor(Color _parentColor, boolean _bUsedInButton)
	{
		// When a light shade is cleared, the parent color repaints the inner ring. A button border
		// skips that repaint.
		parentColor = _parentColor;
		usedInButton = _bUsedInButton;
	}

	/** Create a rounded-rectangle Border that is partially opaque. */
	public RoundRectBorder(Paint c, int arcSize, boolean forceCornerFix, boolean noInsets)
	{
		mainColor = c;
		if (mainColor instanceof Color)
		{ shadeColor = CSStyleFile.getLighterColor((Color) mainColor, SHADE_LEVEL_1); }
		cornerRadius = arcSize;
		alwaysFixCorners = forceCornerFix;
		// Use the insets to make the child content clip less in the corners
		double insetD = cornerRadius * (1 - 1 / Math.sqrt(2));

		if (!noInsets)
		{
			// The inset reaches the arc's 45-degree point plus one pixel. For arcSize 10:
			// 10*(1-1/sqrt(2)) is about 2.93, ceil gives 3, plus 1 gives 4 on every side.
			int inset = (int) Math.ceil(insetD) + 1;
			insets = new Insets(inset, inset, inset, inset);
		}
		else
		{ insets = new Insets(1, 1, 1, 1); }

		// The 10x10 frame is a placeholder that every paint resets. The arc diameter is twice
		// cornerRadius.
		roundRect = new RoundRectangle2D.Float(0, 0, 10, 10, cornerRadius * 2, cornerRadius * 2);
	}

	/** return a customized round-rectangle. */
	public RoundRectangle2D.Float cloneRoundRect(boolean withInsideShade, int width, int height)
	{
		// Cloning leaves the shared roundRect untouched. The inside-shade frame matches the inner
		// ring that paintBorder draws.
		RoundRectangle2D.Float rect = (RoundRectangle2D.Float) roundRect.clone();
		if (!withInsideShade)
		{ rect.setFrame(0.0, 0.0, width - 1, height - 1); }
		else
		{ rect.setFrame(1.0, 1.0, width - 3, height - 3); }
		return rect;
	}

	public void adjustInsets(int topDelta, int leftDelta, int bottomDelta, int rightDelta)
	{
		// Each side is clamped at zero. Because the change persists in the shared insets, later
		// getBorderInsets calls return it.
		insets.top = Math.max(0, insets.top + topDelta);
		insets.left = Math.max(0, insets.left + leftDelta);
		insets.bottom = Math.max(0, insets.bottom + bottomDelta);
		insets.right = Math.max(0, insets.right + rightDelta);
	}

	/** Borrow this instance to use the roundrect shape to paint an "inside" shade around the inside of the border.
	 * To reverse this effect and set the border color back to the original setting, use storeOriginalColor, below. */
	public void changeBorderColor(Component c, Graphics2D g2d, Color _color, boolean _drawInsideLightShade, boolean _bUseInputColorForBorder, boolean redrawBorder)
	{
		// A null color keeps the previous shade.
		if (_color != null)
		{ shadeColor = _color; }
		drawInsideLightShade = _drawInsideLightShade;
		useInputColorForBorder = _bUseInputColorForBorder;
		if (redrawBorder)
		{
			if (g2d == null)
			{
				// getGraphics returns null for a component that is not displayable. paintBorder
				// then draws nothing.
				Graphics g = c.getGraphics();
				if (g != null && g instanceof Graphics2D)
				{ g2d = (Graphics2D) g; }
			}
			paintBorder(c, g2d, 0, 0, c.getWidth(), c.getHeight());
		}
	}

	/** Turn off the "inside" shade set by changeBorderColor, optionally repainting the border. */
	public void storeOriginalColor(Component c, Graphics2D g2d, boolean redrawBorder)
	{
		drawInsideLightShade = false;
		if (redrawBorder)
		{
			if (g2d == null)
			{
				Graphics g = c.getGraphics();
				if (g != null && g instanceof Graphics2D)
				{ g2d = (Graphics2D) g; }
			}
			paintBorder(c, g2d, 0, 0, c.getWidth(), c.getHeight());
		}
	}

	/** A border draw call to paint the roundrect that is just barely inside the component's bounds. */
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		// With no Graphics or component nothing is drawn and no state changes, including
		// lastDrawIsLightShade.
		if (g == null || c == null)
		{ return; }

		boolean bCreatedGraphic = false;
		Graphics2D g2 = null;
		if (g instanceof Graphics2D)
		{ g2 = (Graphics2D) g; }
		else
		{
			// Only a Graphics created here is disposed at the end.
			g2 = (Graphics2D) g.create();
			bCreatedGraphic = true;
		}
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g2.translate(x, y);
		// roundRect is shared state, reframed on every paint. Width and height minus 1 keep the
		// one-pixel stroke inside the bounds.
		roundRect.setFrame(0.0, 0.0, width - 1, height - 1);

		// The component's background pokes through at the corners outside the roundrect.
		// Wipe out the corners with the parent's background color.
		if (c != null)
		{
			Container parent = c.getParent();
			if (parent != null)
			{
				Color innerBG = c.getBackground();
				Color outerBG = parent.getBackground();
				// Corners are cleared only when forced, or when an opaque component's background
				// differs from its parent's.
				if (alwaysFixCorners || (innerBG != null && !innerBG.equals(outerBG) && c.isOpaque()))
				{
					// Erase the corners by drawing background color around the roundRect area.
					Shape originalClip = g2.getClip();
					// The clip is the bounds minus the roundrect, so the fill below covers only
					// the four corners.
					Area clipArea = new Area(new Rectangle(0, 0, width + 4, height + 4));
					clipArea.subtract(new Area(roundRect));

					// clip everything outside the roundrect.
					g2.setClip(clipArea);
					// new Color(int) copies the RGB as an opaque plain Color.
					if (outerBG instanceof UIResource)
					{ outerBG = new Color(outerBG.getRGB()); }
					g2.setColor(outerBG);
					g2.fillRect(0, 0, width, height);

					// Restore the original clip.
					g2.setClip(originalClip);
				}
			}
		}


		// After a shaded draw, the next plain draw repaints the inner ring once with the parent or
		// component background to erase the shade. It then clears the flag.
		if (!drawInsideLightShade)
		{
			if (useInputColorForBorder)
			{ g2.setPaint(shadeColor); }
			else
			{ g2.setPaint(mainColor); }

			g2.draw(roundRect);

			if (lastDrawIsLightShade)
			{
				if (usedInButton == false)
				{
					Color lightShade = (parentColor != null ? parentColor : c.getBackground());

					// The inner ring sits one pixel inside the outer one: frame (1, 1, width-3,
					// height-3).
					roundRect.setFrame(1.0, 1.0, width - 3, height - 3);
					g2.setPaint(lightShade);
					g2.draw(roundRect);
				}

				lastDrawIsLightShade = false;
			}
		}
		else if (drawInsideLightShade)
		{
			g2.setPaint(mainColor);
			g2.draw(roundRect);

			roundRect.setFrame(1.0, 1.0, width - 3, height - 3);
			g2.setPaint(shadeColor);
			g2.draw(roundRect);
			lastDrawIsLightShade = true;
		}

		if (bCreatedGraphic)
		{ g2.dispose(); }
	}

	/** Return the border insets. */
	public Insets getBorderInsets(Component c)
	{ return (Insets) insets.clone(); }

	/** Fill in this insets instance. */
	public Insets getBorderInsets(Component c, Insets cInsets)
	{
		// The caller's Insets is filled in, so no allocation is needed and the shared insets stay
		// private.
		cInsets.set(insets.top, insets.left, insets.bottom, insets.right);
		return cInsets;
	}

	public boolean isBorderOpaque()
	{ return true; }

	/** A 2D Shape which may be used to clip the contents of the host component of the Border. */
	public Shape getClipShape(Component c, int x, int y, int width, int height, boolean bPressed)
	{ return new RoundRectangle2D.Float(x, y, width, height, cornerRadius * 2, cornerRadius * 2); }

	/** A 2D Shape which may be used to clip the contents of the host component of the Border. */
	public Shape getClipShape(Component c, int x, int y, int width, int height)
	{ return new RoundRectangle2D.Float(x, y, width, height, cornerRadius * 2, cornerRadius * 2); }

	/** Test class to ensure that the rounded rectangle is drawn as we expect. */
	public static class Test implements Runnable
	{
		public void run()
		{
			final JFrame frame = new JFrame("RoundRectBorder Test");
			frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			// For width 400, the inset is ceil(14*(1-1/sqrt(2))) + 1 = 6 per side.
			JPanel contentPane = new CGenericPanel(new GridLayout(1, 1, 0, 0));
			contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			contentPane.setBackground(Color.gray);
			// Panel with blue rounded rectangle border with white interior!
			JPanel borderPane = new CGenericPanel(null);
			borderPane.setBorder(new RoundRectBorder(Color.blue, 14));
			borderPane.setBackground(Color.white);
			contentPane.add(borderPane);
			frame.setContentPane(contentPane);
			frame.setSize(400, 400);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		}

		public static void main(String[] args)
		{
			// Swing components are built on the event dispatch thread.
			EventQueue.invokeLater(new Test());
		}
	}
}
