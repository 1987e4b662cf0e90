/*
 * Paints a component as a horizontal rounded bar split into segments, one per usage from the bar's
 * iterator. Each segment's width comes from its value against the bar's maximum, and its fill
 * comes from a paint factory chosen by usage type. Any width left after the last segment is
 * labelled as available. paint and getUsageAt repeat the same width arithmetic, so hit tests and
 * tooltips match what is drawn. One instance with no per-component fields is returned for every
 * bar, and all per-paint state lives in locals.
 */
package com.dalteren.gui.swing;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;
import javax.swing.plaf.ComponentUI;

class UtilizationBarUI extends ComponentUI {
	
	/**
	 * Maps each usage type to the factory that fills its segments; the map is sized to the number
	 * of types.
	 */
	private static final Map<UtilizationBarModel.Usage.Type, PaintFactory> PAINT_MAP = new HashMap<UtilizationBarModel.Usage.Type, PaintFactory>(UtilizationBarModel.Usage.Type.values().length);
	
	/**
	 * Every segment takes at least one pixel, so a tiny value stays visible and the drawing
	 * position always advances.
	 */
	private static final int MINIUM_USAGE_PIXELS = 1;
	
	
	/**
	 * Shared by every bar through createUI; it holds no per-component state.
	 */
	private static final UtilizationBarUI utilizationBarUI = new UtilizationBarUI();
	
	
	static {
		
		
		
		// Data types get a vertical gradient from a fixed base color, and repeats of one type are
		// shifted in saturation.
		PAINT_MAP.put(UtilizationBarModel.Usage.Type.DATABASE, new VerticalGradientPaintFactory(Color.decode("#6BB2C2")));
		PAINT_MAP.put(UtilizationBarModel.Usage.Type.CHARTS, new VerticalGradientPaintFactory(Color.decode("#7B6BC2")));
		PAINT_MAP.put(UtilizationBarModel.Usage.Type.OTHER, new VerticalGradientPaintFactory(Color.decode("#6BC2A6")));
		PAINT_MAP.put(UtilizationBarModel.Usage.Type.UNKNOWN, new VerticalGradientPaintFactory(Color.decode("#6BC27B")));
		PAINT_MAP.put(UtilizationBarModel.Usage.Type.EVENTS, new VerticalGradientPaintFactory(Color.decode("#B2C26B")));
		PAINT_MAP.put(UtilizationBarModel.Usage.Type.LOGS, new VerticalGradientPaintFactory(Color.decode("#C26BB2")));
		
		
		
		// These two types are drawn as translucent gradients of the bar background, starting at
		// alpha 0.9 and 0.75 and fading with each repeat.
		PAINT_MAP.put(UtilizationBarModel.Usage.Type.FUTURE, new EmptyVerticalGradientPaintFactory(0.9F));
		PAINT_MAP.put(UtilizationBarModel.Usage.Type.MAINTENANCE, new EmptyVerticalGradientPaintFactory(0.75F));
		
		
	}
	
	
	private UtilizationBarUI() {}
	
	
	public static ComponentUI createUI(JComponent c) {
		
		return utilizationBarUI;
	}
	
	
	@Override
	public void installUI(JComponent c) {
		
		super.installUI(c);
		
		final ToolTipManager ttm = ToolTipManager.sharedInstance();
		// Registration makes ToolTipManager ask the component for tips when the pointer rests on
		// it.
		ttm.registerComponent(c);
		
		// Not opaque because the rounded corners leave pixels unpainted, so the parent must show
		// through them.
		c.setOpaque(false);
	}
	
	@Override
	public void uninstallUI(JComponent c) {
		
		super.uninstallUI(c);
		
		final ToolTipManager ttm = ToolTipManager.sharedInstance();
		ttm.unregisterComponent(c);
	}
	
	
	
	@Override
	public void paint(Graphics g, final JComponent c) {
		
		final UtilizationBar utilBar = (UtilizationBar) c;
		
		final Shape originalClip = g.getClip();
		
		final Color fg = c.getForeground();
		final Color bg = c.getBackground();
		
		final int width = c.getWidth();
		// One pixel is left below the fills so the bottom stroke of the outline drawn last fits
		// inside the component.
		final int height = c.getHeight() - 1;
		
		// Units of value per pixel; for example a maximum of 1000 over 200 pixels gives 5.
		final BigDecimal pixelToUnitRatio = new BigDecimal(utilBar.getMaxValue()).divide(BigDecimal.valueOf((double) width), MathContext.DECIMAL64);
		
		final Iterator<UtilizationBarModel.Usage> itr = utilBar.getUsages();
		
		final Graphics2D g2d = (Graphics2D) g;
		
		final RenderingHints hints = GraphicsUtilities.getRenderingHints();
		if (hints != null && !hints.isEmpty()) {
			
			g2d.addRenderingHints(hints);
		}
		
		final Map<UtilizationBarModel.Usage.Type, Integer> typeCount = new HashMap<UtilizationBarModel.Usage.Type, Integer>();
		
		// An arc equal to the height gives fully rounded ends.
		final int arcWidth = height;
		final int arcHeight = height;
		
		final RoundRectangle2D roundRect = new RoundRectangle2D.Float(0.0f, 0.0f, width - 1, height, arcWidth, arcHeight);
		
		// Clipping to the rounded shape keeps the background and segment fills inside the outline.
		g.setClip(roundRect);
		
		Color c1, c2;
		
		c1 = bg.darker();
		c2 = bg.brighter();
		
		((Graphics2D) g).setPaint(new GradientPaint(0.0f, 0.0f, c1, 0.0f, height, c2));
		// Background runs from darker at the top to brighter at the bottom.
		g.fillRect(0, 0, width - 0, height);
		
		
		
		final Font f = c.getFont();
		g.setFont(f);
		
		final FontMetrics fMetrics = g.getFontMetrics();
		final int fontHeight = fMetrics.getAscent();
		// Baseline that centres the ascent vertically; for height 24 and ascent 12 it is 24 - 6 -
		// 1 = 17.
		final int labelY = height - (height - fontHeight) / 2 - 1;
		
		int x = 0;
		// Stops when usages run out or the bar is full, so usages past the right edge are not
		// drawn.
		for (int usagePixelWidth; itr.hasNext() && x < width;) {
			
			final UtilizationBarModel.Usage u = itr.next();
			
			// Null entries are skipped and take no space.
			if (u == null) {
				continue;
			}
			
			// A zero ratio (maximum of zero) gives the segment the full width. Otherwise a value
			// of 123 at 5 units per pixel is 24.6, rounded half-up to 25.
			usagePixelWidth = pixelToUnitRatio.signum() == 0 ? width : new BigDecimal(u.getValue()).divide(pixelToUnitRatio, RoundingMode.HALF_UP).intValue();
			
			if (usagePixelWidth < UtilizationBarUI.MINIUM_USAGE_PIXELS) {
				
				usagePixelWidth = UtilizationBarUI.MINIUM_USAGE_PIXELS;
			}
			
			final UtilizationBarModel.Usage.Type type = u.getType();
			// Counts earlier usages of the same type in this paint, so repeats of a type get
			// distinct shades.
			Integer count = typeCount.get(type);
			if (count == null) {
				count = 0;
			}
			
			Paint p;
			// A type without a factory gets no fill, but it still gets its label and separator.
			final PaintFactory paintFactory = UtilizationBarUI.getPaintFactory(type);
			if (paintFactory != null) {
				
				p = paintFactory.getPaint(count, bg, x, 0, usagePixelWidth, height);
			} else {
				
				p = null;
			}
			
			typeCount.put(type, count + 1);
			
			
			if (p != null) {
				
				g2d.setPaint(p);
				g2d.fillRect(x, 0, usagePixelWidth, height);
			}
			
			
			final String name = u.toString();
			final int nameWidth = fMetrics.stringWidth(name);
			
			// The label is drawn only if the bar is tall enough and the segment is at least 5
			// pixels wider than the text.
			if (labelY >= 1 && usagePixelWidth > nameWidth + 4) {
				
				g2d.setPaint(fg);
				g.drawString(name, x + (usagePixelWidth - nameWidth) / 2, labelY);
			}
			
			x += usagePixelWidth;
			
			// The separator sits on the segment's last pixel and is skipped when the segment
			// reaches the right edge.
			if (x < width) {
				
				g2d.setPaint(fg);
				g2d.drawLine(x - 1, 0, x - 1, height);
			}
			
		}
		
		
		// The remaining width keeps the background fill and gets only the available label.
		if (x < width) {
			
			final String name = GUIResources.getText("label", "Available");
			final int nameWidth = fMetrics.stringWidth(name);
			
			if (labelY >= 1 && width - x > nameWidth + 4) {
				
				g2d.setPaint(fg);
				g.drawString(name, x + (width - x - nameWidth) / 2, labelY);
			}
			
		}
		
		
		
		
		g.setColor(fg);
		// The clip is restored before the outline is drawn, so the stroke along the edge is not
		// cut off.
		g.setClip(originalClip);
		g2d.draw(roundRect);
		
		
	}
	
	@Override
	public Dimension getPreferredSize(JComponent c) {
		
		// A new Dimension on each call lets the minimum and maximum sizes change it without
		// affecting each other.
		final Dimension size = new Dimension(200, 25);
		
		return size;
	}
	
	@Override
	public Dimension getMinimumSize(JComponent c) {
		
		final Dimension size = getPreferredSize(c);
		
		// Only the width is lowered; the height stays at 25.
		size.width = 25;
		
		return size;
	}
	
	@Override
	public Dimension getMaximumSize(JComponent c) {
		
		final Dimension size = getPreferredSize(c);
		
		size.width = Integer.MAX_VALUE;
		
		return size;
	}
	
	
	
	/**
	 * A usage under the point shows its name and value. A point inside the bar beyond the usages
	 * shows the model's available amount. A point outside returns null, so no tip is shown.
	 */
	public String getToolTipText(final UtilizationBar utilBar, final int x, final int y) {
		
		Number value;
		String usageNameAtXY;
		String usageSizeAtXY;
		
		
		final UtilizationBarModel.Usage usage = getUsageAt(utilBar, x, y);
		if (usage != null) {
			
			value = usage.getValue();
			usageNameAtXY = usage.toString().trim();
		} else if (x >= 0 && x < utilBar.getWidth() && y >= 0 && y < utilBar.getHeight()) {
			value = utilBar.getModel().getAvailable();
			usageNameAtXY = GUIResources.getText("label", "Available");
		} else {
			value = null;
			usageNameAtXY = null;
		}
		
		if (value != null) {
			
			// The number is formatted with the default locale's grouping, for example 12345
			// becomes 12,345 kB in English.
			usageSizeAtXY = MessageFormat.format("{0,number} kB", new Object[] { value });
		} else {
			usageSizeAtXY = null;
		}
		
		String tip;
		final StringBuilder usageTip = new StringBuilder((usageNameAtXY != null ? usageNameAtXY.length() : 0) + (usageSizeAtXY != null ? usageSizeAtXY.length() : 0) + 2);
		
		if (usageNameAtXY != null && usageNameAtXY.length() > 0) {
			
			usageTip.append(usageNameAtXY.trim());
		}
		
		if (usageSizeAtXY != null && usageSizeAtXY.trim().length() > 0) {
			
			if (usageTip.length() > 0) {
				usageTip.append('\n');
			}
			
			usageTip.append(usageSizeAtXY.trim());
		}
		
		if (usageTip.length() > 0) {
			
			tip = usageTip.toString().trim();
			if (tip.length() == 0) {
				tip = null;
			} else {
				usageTip.setLength(0);
				// Wrapping in HTML lets the newline become a line break, putting name and size on
				// two lines.
				usageTip.append("<html><font face=\"sansserif\">").append(tip.replaceAll("\n", "<br>")).append("</font></html>");
				tip = usageTip.toString();
			}
			
		} else {
			tip = null;
		}
		
		return tip;
	}
	
	public UtilizationBarModel.Usage getUsageAt(final UtilizationBar utilBar, final int x, final int y) {
		
		UtilizationBarModel.Usage usageAtXY = null;
		
		final int width = utilBar.getWidth();
		final int height = utilBar.getHeight();
		
		if (x >= 0 && x < width && y >= 0 && y < height) {
			
			final BigDecimal pixelToUnitRatio = new BigDecimal(utilBar.getMaxValue()).divide(BigDecimal.valueOf((double) width), MathContext.DECIMAL64);
			final Iterator<UtilizationBarModel.Usage> itr = utilBar.getUsages();
			
			// Steps through segments with the same width rules as paint, and stops at the first
			// match or when the bar is full.
			for (int n = 0, usagePixelWidth; usageAtXY == null && itr.hasNext() && n < width;) {
				
				final UtilizationBarModel.Usage u = itr.next();
				
				if (u == null) {
					continue;
				}
				
				usagePixelWidth = pixelToUnitRatio.signum() == 0 ? width : new BigDecimal(u.getValue()).divide(pixelToUnitRatio, RoundingMode.HALF_UP).intValue();
				
				if (usagePixelWidth < UtilizationBarUI.MINIUM_USAGE_PIXELS) {
					
					usagePixelWidth = UtilizationBarUI.MINIUM_USAGE_PIXELS;
				}
				
				n += usagePixelWidth;
				
				// n is the right edge of the current segment. With widths 25 and 40, x = 10 picks
				// the first and x = 30 the second. Past 65, null is returned.
				if (n >= x) {
					
					usageAtXY = u;
				}
				
			}
			
		}
		
		return usageAtXY;
	}
	
	
	
	/**
	 * Returns null for a type with no mapped factory.
	 */
	protected static PaintFactory getPaintFactory(final Object usageType) {
		
		return PAINT_MAP.get(usageType);
	}
	
	
	
	
	
	/**
	 * count is how many earlier usages share the type; x, y, w and h give the segment's rectangle.
	 */
	private static interface PaintFactory {
		
		Paint getPaint(int count, Color bg, int x, int y, int w, int h);
	}
	
	private static class ColorPaintFactory {
		
		private final Color color;
		
		public ColorPaintFactory(final Color c) {
			this.color = c;
		}
		
		/**
		 * Returns the fixed color whatever the segment or count.
		 */
		public Paint getPaint(final int count, final Color bg, final int x, final int y, final int w, final int h) {
			
			return this.color;
		}
		
	}
	
	
	/**
	 * Horizontal white gradient whose alpha drops by 0.1 per repeat; with alpha 0.5 and count 0 it
	 * runs from 127 to 102.
	 */
	private static class AlphaGradientPaintFactory implements PaintFactory {
		
		public static final float ALPHA_STEP = -0.10f;
		
		private final float alpha;
		
		public AlphaGradientPaintFactory(final float a) {
			this.alpha = a;
		}
		
		public Paint getPaint(final int count, final Color bg, final int x, final int y, final int w, final int h) {
			
			Color c1, c2;
			
			c1 = new Color(0xFF, 0xFF, 0xFF, (int) Math.min((this.alpha + AlphaGradientPaintFactory.ALPHA_STEP * count) * 0xFF, 0xFF));
			c2 = new Color(0xFF, 0xFF, 0xFF, (int) Math.min((this.alpha + AlphaGradientPaintFactory.ALPHA_STEP * (count + 1)) * 0xFF, 0xFF));
			
			return new GradientPaint(x, y, c1, x + w, y, c2);
		}
		
	}
	
	private static class VerticalGradientPaintFactory implements PaintFactory {
		
		/**
		 * Only saturation changes between repeats, rising 0.10 for each earlier usage of the same
		 * type.
		 */
		private static final float HUE_STEP = 0.00f;
		private static final float SATURATION_STEP = 0.10f;
		private static final float BRIGHTNESS_STEP = 0.00f;
		
		private final Color color;
		
		
		public VerticalGradientPaintFactory(final Color c) {
			this.color = c;
		}
		
		public Paint getPaint(final int count, final Color bg, final int x, final int y, final int w, final int h) {
			
			
			float[] hsb = Color.RGBtoHSB(this.color.getRed(), this.color.getGreen(), this.color.getBlue(), null);
			float hue = hsb[0] + VerticalGradientPaintFactory.HUE_STEP * count;
			float saturation = hsb[1] + VerticalGradientPaintFactory.SATURATION_STEP * count;
			float brightness = hsb[2] + VerticalGradientPaintFactory.BRIGHTNESS_STEP * count;
			
			Color c;
			
			c = Color.getHSBColor(hue, saturation, brightness);
			
			// Brighter at the top and darker at the bottom of the segment.
			return new GradientPaint(x, 0.0f, c.brighter(), x, h, c.darker());
		}
		
	}
	
	private static class EmptyVerticalGradientPaintFactory implements PaintFactory {
		
		public static final float ALPHA_STEP = -0.10f;
		
		private final float alpha;
		
		public EmptyVerticalGradientPaintFactory(final float a) {
			this.alpha = a;
		}
		
		public Paint getPaint(final int count, final Color bg, final int x, final int y, final int w, final int h) {
			
			
			Color top = bg.brighter();
			Color bottom = bg.darker();
			
			// Alpha falls 0.1 per repeat and is floored at zero; 0.9 at count 0 gives 229.
			float a = Math.max(0.0f, this.alpha + EmptyVerticalGradientPaintFactory.ALPHA_STEP * count);
			
			top = new Color(top.getRed(), top.getGreen(), top.getBlue(), (int) Math.min(a * 0xFF, 0xFF));
			bottom = new Color(bottom.getRed(), bottom.getGreen(), bottom.getBlue(), (int) Math.min(a * 0xFF, 0xFF));
			
			return new GradientPaint(x, 0, top, x, h, bottom);
		}
		
		/**
		 * Linear blend: a of 1 gives color1, 0 gives color2, 0.5 their average.
		 */
		private int mixAlpha(int color2, int color1, float a) {
			
			return (int) ((color1) * a + (color2) * (1 - a));
		}
		
	}
	
}
