/*
 * Renders a VerticalAxis as a chart's vertical value axis: major ticks with text labels, optional
 * minor ticks, and an axis title that doLayout positions. Label text and per-label pixel bounds
 * are built by validate and calculateTicksSize and kept in tickLabels and labelBounds; paint draws
 * from that cache and draws nothing while it is null. Model and property listeners clear the
 * cache, rebuild it, then revalidate and repaint the axis. Tick positions come from a
 * TickGenerator chosen by the axis scale, and paintRules repeats the same walk to draw horizontal
 * grid lines elsewhere.
 */
package com.dalteren.intermapper.chart;

import com.dalteren.CDebug;
import com.dalteren.gui.GraphicsUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.ScrollBarUI;

public class VerticalAxisUI extends ScrollBarUI
{
	/**
	 * Pixel sizes: major and minor tick lengths, the gap between a major tick and its label, and
	 * padding added around the axis title and to the preferred width.
	 */
	protected static final int MAJOR_TICK_LENGTH = 4;
	protected static final int MINOR_TICK_LENGTH = 2;
	protected static final int TICK_SPACE = 2;
	protected static final int LABEL_SPACE = 4;

	/**
	 * getPreferredSize returns this instance itself, so getMaximumSize copies it before changing
	 * the height; ticksSize and labelSize are the measured tick-label and title areas that
	 * validate adds up.
	 */
	protected final Dimension preferredSize = new Dimension();
	protected final Dimension ticksSize = new Dimension();
	protected final Dimension labelSize = new Dimension();

	protected VerticalAxis axis;
	protected ModelListener modelListener;
	protected PropertyChangeListener propertyChangeListener;
	/**
	 * Parallel per-tick caches; index 0 holds the minimum value and index lastTick the maximum,
	 * which paint draws at the top. Null means the cache is stale, and reused arrays may be longer
	 * than the current tick count.
	 */
	protected char tickLabels[][];
	protected Dimension labelBounds[];
	/**
	 * Half the font ascent, recorded by paint, paintRules and validate; label baselines sit this
	 * far below their tick so the text is roughly centred on it.
	 */
	protected int verticalInset;

	@Override
	public void installUI(JComponent c)
	{
		// Any component other than a VerticalAxis fails here with a ClassCastException; the model
		// listener is attached to the current model, and model swaps are handled in
		// PropertyChangeHandler.
		axis = (VerticalAxis) c;
		axis.setOpaque(false);
		modelListener = createModelListener();
		propertyChangeListener = createPropertyChangeListener();
		axis.getModel().addChangeListener(modelListener);
		axis.addPropertyChangeListener(propertyChangeListener);
	}

	@Override
	public void uninstallUI(JComponent c)
	{
		// Removes the listener from whatever model is current, which is the one it was moved to on
		// the last model change.
		axis.getModel().removeChangeListener(modelListener);
		axis.removePropertyChangeListener(propertyChangeListener);
	}

	protected ModelListener createModelListener()
	{
		return new ModelListener();
	}

	protected PropertyChangeListener createPropertyChangeListener()
	{
		return new PropertyChangeHandler();
	}

	@Override
	public final void paint(Graphics g, JComponent c)
	{
		VerticalAxis vAxis = (VerticalAxis)c;
		char labelChars[][] = this.tickLabels;
		Dimension labelRectangles[] = this.labelBounds;
		// The cache is null until validate succeeds, which needs a displayable axis with a parent.
		if (labelChars == null || labelRectangles == null)
			return;

		int numTicks = vAxis.getTicks();
		int numMinorTicks = vAxis.getSubTicks();
		// Bounded by the cache length as well, e.g. 5 ticks with a 3-entry label array give
		// lastTick 2.
		int lastTick = Math.min(labelChars.length - 1, numTicks - 1);

		Color fg = c.getForeground();
		Color ticksColor = vAxis.getTickColor();
		if (ticksColor == null)
			ticksColor = Color.black;
		Font font = c.getFont();
		g.setFont(font);

		Insets insets = c.getInsets();
		// top and bottom are the pixel rows of the highest and lowest major tick, e.g. ascent 12,
		// zero insets, height 200 give top 6 and bottom 193.
		int verticalInset = g.getFontMetrics(font).getAscent() / 2;
		int top = insets.top + verticalInset;
		int bottom = c.getHeight() - (insets.bottom + verticalInset + 1);
		this.verticalInset = verticalInset;

		boolean leftJustified = vAxis.isLeftJustified();

		// Calculate the position of the major ticks, minor ticks and text of the axis.

		int left, right, stringStart, subTickTickStart, subTickTickEnd;
		// Left-justified ticks start at the left inset and text follows them; otherwise ticks end
		// at the right edge and stringStart marks where the text must end, e.g. width 60 gives
		// right 59, left 55, stringStart 53.
		if (leftJustified)
		{
			left = insets.left;
			right = left + MAJOR_TICK_LENGTH;
			stringStart = right + TICK_SPACE;
			subTickTickStart = left;
			subTickTickEnd = left + MINOR_TICK_LENGTH;
		}
		else
		{
			right = c.getWidth() - 1 - insets.right;
			left = right - MAJOR_TICK_LENGTH;
			stringStart = left - TICK_SPACE;
			subTickTickStart = right - MINOR_TICK_LENGTH;
			subTickTickEnd = right;
		}

		
		// Linear spacing is (bottom - top) / lastTick per major gap split into numMinorTicks + 1
		// parts, e.g. 187 px over 4 gaps is 46.75 px, halved by one minor tick to 23.375 px.
		boolean isLinear = "linear".equalsIgnoreCase(vAxis.getScale());
		TickGenerator tickgen;
		if (isLinear)
			tickgen = new LinearTickGenerator(((double)(bottom - top)) / lastTick, numMinorTicks + 1);
		else
			tickgen = new LogSubTickGenerator(vAxis.getMinimumF(), vAxis.getMaximumF(), vAxis.getExponent(), lastTick, top, bottom, numMinorTicks + 1);

		// Kept as a double so fractional spacing does not build up rounding error; it is only
		// truncated when drawn.
		double y = top;
		
		// Draw the ticks and text of the axis, from the top down.
		
		boolean sub = tickgen.hasSubTicks() && numMinorTicks > 0;
	    // Walks labels from the maximum down while y moves from the top row downwards.
	    for (int i = (lastTick); i >= 0; i--)
	    {
			char[] label = labelChars[i];
			Dimension lRect = labelRectangles[i];
			// A right-justified label needs its width to be placed, so a missing bound is fatal
			// there but not when left-justified.
			if (label == null || (!leftJustified && lRect == null))
			{
				CDebug.warn("null label and/or lRect in VerticalAxisUI.paint!");
				CDebug.warn(" leftJustified = "+leftJustified);
				CDebug.warn(" label = "+(label != null ? new String(label) : "null"));
				CDebug.warn(" lRect = "+lRect);
				CDebug.warn(" numTicks = "+numTicks+", labels.length = "+labelChars.length+", bounds.length = "+labelRectangles.length+", i = "+i+", lastTick = "+lastTick);
				CDebug.warn(" labels = "+labelChars+"\t"+Arrays.toString(labelChars));
				CDebug.warn(" tickLabels = "+this.tickLabels+"\t"+Arrays.toString(this.tickLabels));
				CDebug.warn(" bounds = "+labelRectangles+"\t"+Arrays.toString(labelRectangles));
				CDebug.warn(" labelBounds = "+this.labelBounds+"\t"+Arrays.toString(this.labelBounds));
				throw new NullPointerException("null label and/or lRect while painting vertical chart axis!");
			}
			int labelX = (leftJustified || lRect == null) ? stringStart : (int) (stringStart - lRect.getWidth());

			paintTick(g, label, labelX, (int) y, verticalInset, fg, left, right, ticksColor);

			if(sub && i>0) { // Minor ticks are only drawn between two major ticks.
				double lastDrawnY = y;
				double k = y;
				y = tickgen.nextTick(y); // Advance y to the next major tick.
				for (int j = 0; j < numMinorTicks; j++) {
					// Each minor position is derived from the previous one; they are drawn in
					// ticksColor, the colour paintTick leaves set.
					k = tickgen.nextSubTick(k);
					// Skip minor ticks that reach the next major tick or lie too close to the last one drawn.
					if (k < y && k >= lastDrawnY+0.5) {
						g.drawLine(subTickTickStart, (int)k, subTickTickEnd, (int)k);
						lastDrawnY=k;
					}
				}
			} else {
				y = tickgen.nextTick(y);
			}
		}
	}
	
	// Paints one major tick together with its label.
	protected void paintTick(final Graphics g, final char[] label, final int labelX, final int y, final int verticalInset,
							final Color fg, final int left, final int right, final Color ticksColor)
	{
		// Leaves the graphics colour at ticksColor, which the minor-tick drawing in paint relies
		// on.
		g.setColor(fg);
		g.drawChars(label, 0, label.length, labelX, y + verticalInset);
		
		g.setColor(ticksColor);
		g.drawLine(left, y, right, y);
	}

	/**
	 * Draws a full-width line at every major tick position and a translucent one at every minor
	 * position between left and right, with the same geometry as paint but bounded only by the
	 * tick count, not by the label cache.
	 */
	public void paintRules(Graphics g, JComponent c, Color color, int left, int right)
	{
		// Same hue with alpha 110 of 255, so minor rules appear fainter than major ones.
		Color subticks = new Color(color.getRed(), color.getGreen(), color.getBlue(), 110);

		VerticalAxis vAxis = (VerticalAxis) c;
		int numTicks = vAxis.getTicks();
		int numMinorTicks = vAxis.getSubTicks();
		int lastTick = numTicks - 1;

		Insets insets = vAxis.getInsets();
		int verticalInset = g.getFontMetrics(vAxis.getFont()).getAscent() / 2;
		int top = insets.top + verticalInset;
		int bottom = c.getHeight() - (insets.bottom + verticalInset + 1);
		this.verticalInset = verticalInset;

		double y = top;

		boolean isLinear = "linear".equalsIgnoreCase(vAxis.getScale());
		TickGenerator tickgen;
		if (isLinear)
			tickgen = new LinearTickGenerator(((double)(bottom - top)) / lastTick, numMinorTicks + 1);
		else
			tickgen = new LogSubTickGenerator(vAxis.getMinimumF(), vAxis.getMaximumF(), vAxis.getExponent(), lastTick, top, bottom, numMinorTicks + 1);

		g.setColor(color);
		// Shifts every rule up one pixel; the translate at the end restores the origin.
		g.translate(0, -1);

		boolean sub = tickgen.hasSubTicks() && numMinorTicks > 0;
		for (int i = (lastTick); i >= 0; i--)
		{
			g.drawLine(left, (int)y, right, (int)y);
			if (sub && i > 0) {
				double lastDrawnY = y;
				double k = y;
				y = tickgen.nextTick(y);
				g.setColor(subticks);
				for (int j = 0; j < numMinorTicks; j++) {
					k = tickgen.nextSubTick(k);
					if (k < y && k >= lastDrawnY+0.5) {
						g.drawLine(left, (int)k, right, (int)k);
						lastDrawnY=k;
					}
				}
				g.setColor(color);
			} else {
				y = tickgen.nextTick(y);
			}
		}

		g.translate(0, 1);
	}

	@Override
	public Dimension getPreferredSize(JComponent c)
	{
		// Computed lazily; if validate returns early the last stored size, initially 0 by 0, is
		// returned unchanged.
		if (tickLabels == null || labelBounds == null)
		{
			validate();
		}
		return preferredSize;
	}

	@Override
	public Dimension getMinimumSize(JComponent c)
	{
		return getPreferredSize(c);
	}

	@Override
	public Dimension getMaximumSize(JComponent c)
	{
		// Copied so the shared preferredSize is not altered; the unlimited height lets layouts
		// stretch the axis vertically.
		Dimension d = new Dimension(getPreferredSize(c));
		d.height = Integer.MAX_VALUE;
		return d;
	}

	public int getVerticalInset()
	{
		return verticalInset;
	}

	/**
	 * Positions the title renderer: clamped to the area inside the insets, placed at the right
	 * side of a left-justified axis and at the left inset otherwise, and centred vertically, e.g.
	 * inner height 200 and label height 20 give y 90.
	 */
	public void doLayout(VerticalAxis vAxis)
	{
		Dimension size = vAxis.getSize();
		Dimension prefSize = vAxis.getSize();
		Insets insets = vAxis.getInsets();
		JComponent r = vAxis.getLabelRenderer();
		Dimension labelSize = r.getPreferredSize();

		size.width -= insets.left + insets.right;
		size.height -= insets.top + insets.bottom;

		if (size.width < labelSize.width)
			labelSize.width = size.width;
		if (size.height < labelSize.height)
			labelSize.height = size.height;

		int x;
		if (vAxis.isLeftJustified())
			x = prefSize.width - (labelSize.width + LABEL_SPACE + insets.right);
		else
			x = insets.left;

		int y = ((size.height - labelSize.height) / 2) + insets.top;
		r.setBounds(x, y, labelSize.width, labelSize.height);
	}

	/**
	 * Clearing both caches makes the next calculateTicksSize allocate fresh arrays rather than
	 * reuse them.
	 */
	private void invalidate()
	{
		this.tickLabels = null;
		this.labelBounds = null;
	}

	/**
	 * Rebuilds the label cache and sizes, e.g. ticks 40x180, title 20x60, zero insets give
	 * preferred width 40 + 20 + 4 + 2 = 66 and height 240.
	 */
	private void validate()
	{
		if (!axis.isDisplayable() || axis.getParent() == null)
			return;

		FontMetrics metrics = axis.getFontMetrics(axis.getFont());
		calculateTicksSize(metrics);
		calculateLabelSize();

		this.verticalInset = metrics.getAscent() / 2;

		Insets insets = axis.getInsets();

		preferredSize.width = ticksSize.width + labelSize.width + (insets.left + insets.right + LABEL_SPACE + MINOR_TICK_LENGTH);
		preferredSize.height = ticksSize.height + labelSize.height + (insets.top + insets.bottom);
	}

	public static String engineeringConvert(double val, int thresh, int dp )
	// Example output:  engineeringConvert(0.00001,1000000,3) -> 10.000E-6
	{ return engineeringConvert( Locale.getDefault(), val, thresh, dp );}
	public static String engineeringConvert(Locale loc, double val, int thresh, int dp )
	// Values with magnitude in [1, thresh) are formatted plainly, all others as "d.dddEe".
	// "Engineering notation" is a scientific notation modified such that
	// the exponent is always a multiple of three (0, 3, 6, 12, ...).
	{
		// Zero is handled separately because log10(0) is negative infinity.
		if (val == 0)
			return String.format(loc, "%."+dp+"f", 0d);
		else
		{
			double posVal = val<0 ? -val : val;	// unsigned
			if (posVal < thresh && posVal>=1 )
				return String.format(loc, "%."+dp+"f",val);
			else
			{
				// The exponent is rounded down to a multiple of three, e.g. 2500000 gives log10
				// 6.398, count 2, value 2.5 and "2.500E6"; negative values keep their sign since
				// only the magnitude is logged.
				double log10 = Math.log10(posVal);
				int count = (int)Math.floor( log10/3.0 );
				val = val/java.lang.Math.pow(10, count*3);
				return String.format(loc, "%."+dp+"fE%d",val,count*3);
			}
		}
	}

	/**
	 * Builds tick label strings, trims shared trailing zeros, copies them into the char caches and
	 * measures them; also stores the caches back into the fields.
	 */
	private void calculateTicksSize(FontMetrics metrics)
	{

		int numTicks = axis.getTicks();
		char labelChars[][];
		// Existing arrays are reused only when long enough for the current tick count.
		if (this.tickLabels == null || this.tickLabels.length < numTicks)
			labelChars = new char[numTicks][];
		else
			labelChars = this.tickLabels;
		Dimension labelRectangles[];
		if (this.labelBounds == null || this.labelBounds.length < numTicks)
			labelRectangles = new Dimension[numTicks];
		else
			labelRectangles = this.labelBounds;

		if (numTicks > 0)
		{
			// Values are scaled by the prefix exponent, e.g. an exponent of 3 turns 5000 into 5.
			double prefixVal = VerticalAxis.getPrefixExponent(axis.getPrefix());
			double prefix = java.lang.Math.pow(10, prefixVal);
			double minF = axis.getMinimumF();
			double maxF = axis.getMaximumF();
			
			double min = minF / prefix;
			double max = maxF / prefix;
			
			// Double the range when getSignedUnsigned() is positive.
			min *= ((axis.getSignedUnsigned() > 0) ? 2 : 1);
			max *= ((axis.getSignedUnsigned() > 0) ? 2 : 1);
			
			int exponent = axis.getExponent();
			int lastTick = numTicks - 1;

			// Uses the default locale with exactly exponent fraction digits, so exponent 2 formats
			// 0.5 as 0.50 plus any grouping separators.
			NumberFormat num = NumberFormat.getNumberInstance();
			num.setMaximumFractionDigits(exponent);
			num.setMinimumFractionDigits(exponent);

			String labelStrings[] = new String[numTicks];

			if ("linear".equalsIgnoreCase(axis.getScale()))
			{
				// The last label is formatted from max directly instead of by interpolation, so
				// the top label shows max itself.
				for (int i = 0; i < lastTick; i++)
				{
					// Evenly spaced values from min to max.
					double label = min + (max - min) * (i / (double)lastTick);

					if (label < 1000000 && label > -1000000)
					{
						labelStrings[i] = num.format(label);
					}
					else
					{
						labelStrings[i] = engineeringConvert(label,1000000,3);
					}
				}
				
				if (max < 1000000 && max > -1000000)
				{
					labelStrings[lastTick] = num.format(max);
				}
				else
				{
					labelStrings[lastTick] = engineeringConvert(max,1000000,3);
				}
			}
			else
			{
				// Log labels are evenly spaced in log10 of the raw values, with zero replaced by
				// minus the implied decimal places, e.g. min 1, max 1000 and 4 ticks give 1, 10,
				// 100, 1000.
				int base = 10;
				double newMax = (maxF != 0) ? Math.log10(axis.getSignedUnsigned() > 0 ? maxF*2.0d : maxF) : -axis.getImpliedDecPlaces();
				newMax = newMax - prefixVal;
				double newMin = (minF != 0) ? Math.log10(axis.getSignedUnsigned() > 0 ? minF*2.0d : minF) : -axis.getImpliedDecPlaces();
				newMin = newMin - prefixVal;
				// The labels are evenly spaced in log10 space.
				double delta = (newMax - newMin)/lastTick;
				double y = newMin;

				for (int i = 0; i < lastTick; i++)
				{
					// Only the upper threshold is checked because a power of ten is always
					// positive.
					if (Math.pow(base, y) < 1000000)
					{
						labelStrings[i] = num.format(Math.pow(base, y));
					}
					else
					{
						labelStrings[i] = engineeringConvert(Math.pow(base, y),1000000,3);
					}
					y = y + delta;
				}

				if (Math.pow(base, newMax) < 1000000)
				{
					labelStrings[lastTick] = num.format(Math.pow(base, newMax));
				}
				else
				{
					labelStrings[lastTick] = engineeringConvert(Math.pow(base, newMax),1000000,3);
				}
			}

			// Trim trailing zeros from the fraction, for example .750 is shown as .75.
			// This code determines how many chars n can be trimmed from the right hand side:
			// only as many as are '0' in every label not written in engineering notation.
			boolean same = true;
			int n=0;
			if (exponent != 0)
			{
				// Example with exponent 2 and labels "0.50", "1.00", "1.50": round one finds '0'
				// last everywhere, round two finds '5', so n falls back to 1 and labels become
				// "0.5", "1.0", "1.5"; labels "1.00", "2.00" keep same true and n becomes 3,
				// dropping the separator.
				while (same && n < exponent)
				{
					n++;
					for (int i = 0; same && i < numTicks; i++)
					{
						String temporaryLabel = labelStrings[i];
						if (temporaryLabel.indexOf('E') < 0)
						{
							same = temporaryLabel.charAt(temporaryLabel.length() - n) == '0';
						}
					}				
				}
				
				if (!same)
				{
					n--;
				}
				else
				{
					// All fraction digits are zero, so the decimal separator is dropped too.
					n++;
				}
			}			

			// Engineering-notation labels keep their full text; only plain labels lose the trimmed
			// characters.
			for (int i = 0; i < numTicks; i++)
			{
				String s = labelStrings[i];
				char[] r = labelChars[i];
				
				int len;
				if (s.indexOf('E') < 0)
				{
					len = s.length() - n;
				}
				else
				{
					len = s.length();
				}

				// A cached char array is reused only when its length matches exactly, so getChars
				// fills it completely.
				if (r == null || r.length != len)
				{
					r = new char[len];
					labelChars[i] = r;
				}
				
				
				s.getChars(0, len, r, 0);

				if (labelChars[i] == null)
				{
					CDebug.warn("null tickLabel in VerticalAxisUI.calculateTicksSize!");
					CDebug.warn(" label = "+s);
					CDebug.warn(" tickL = "+r.toString()+"\t"+new String(r));
					CDebug.warn(" numTicks = "+numTicks+", labels.length = "+labelStrings.length+", i = "+i);
					CDebug.warn(" labels = "+labelStrings+"\t"+Arrays.toString(labelStrings));
					CDebug.warn(" newTickLabels = "+labelChars+"\t"+Arrays.toString(labelChars));
					throw new NullPointerException("null label while constructing the vertical chart axis tick labels!");
				}
			}

			// paint later reads labelRectangles for label widths and validate reads ticksSize for
			// the preferred size.
			GraphicsUtilities.getTextBounds(labelChars, labelRectangles, ticksSize, metrics, false, false, true);

		}
		else
		{
			// With no ticks the caches become empty arrays, so paint computes lastTick -1 and
			// draws nothing.
			ticksSize.setSize(0, 0);
		}

		this.tickLabels = labelChars;
		this.labelBounds = labelRectangles;
	}

	/**
	 * Title text is the prefix, a space and the label, which requires a non-null prefix; setText
	 * is only called when the text changes, and a blank label reserves just a LABEL_SPACE square.
	 */
	protected void calculateLabelSize()
	{
		String label = axis.getLabel();
		if (label != null && label.trim().length() > 0)
		{
			JLabel renderer = axis.getLabelRenderer();
			if (renderer != null)
			{
				String prefix = axis.getPrefix();
				label = new String(new StringBuilder(label.length() + prefix.length() + 1).append(prefix).append(' ').append(label));
				if (!label.equals(renderer.getText()))
					renderer.setText(label);

				Dimension d = renderer.getPreferredSize();
				labelSize.width = d.width + LABEL_SPACE;
				labelSize.height = d.height + LABEL_SPACE;
			}
		}
		else
		{
			labelSize.setSize(LABEL_SPACE, LABEL_SPACE);
		}
	}
	
	/**
	 * Returns a new instance for each component, since this UI keeps per-axis state.
	 */
	public static ComponentUI createUI(JComponent c)
	{
		return new VerticalAxisUI();
	}

	/**
	 * Rebuilds the cache immediately, then revalidate picks up the new preferred size for layout
	 * and repaint redraws.
	 */
	private void forceCompleteRedraw()
	{
		invalidate();
		validate();
		axis.revalidate();
		axis.repaint();
	}

	/**
	 * Any change of the range model can change every label, so the whole cache is rebuilt.
	 */
	protected class ModelListener implements ChangeListener
	{

		@Override
		public void stateChanged(ChangeEvent e)
		{
			forceCompleteRedraw();
		}
	}

	private class PropertyChangeHandler implements PropertyChangeListener
	{

		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			final String propertyName = e.getPropertyName();
			// The old and new models must both be non-null here; the listener moves from one to
			// the other before the rebuild.
			if ("model".equals(propertyName))
			{
				BoundedRangeModel oldModel = (BoundedRangeModel) e.getOldValue();
				BoundedRangeModel newModel = (BoundedRangeModel) e.getNewValue();
				oldModel.removeChangeListener(modelListener);
				newModel.addChangeListener(modelListener);
				invalidate();
				validate();
				axis.repaint();
				axis.revalidate();
			}
			else if ("exponent".equals(propertyName) || "blockIncrement".equals(propertyName)
					|| "maximum".equals(propertyName) || "minimum".equals(propertyName) || "signedunsigned".equals(propertyName)
					|| "scale".equals(propertyName) || "autoadjust".equals(propertyName))
			{
				forceCompleteRedraw();
			}
			else if ("unitIncrement".equals(propertyName))
			{
				axis.revalidate();
				axis.repaint();
			}
			else if ("label".equals(propertyName) || "prefix".equals(propertyName))
			{
				// Swaps the old title size for the new one in the preferred size;
				// forceCompleteRedraw then recomputes everything through validate.
				preferredSize.width -= labelSize.width;
				preferredSize.height -= labelSize.height;
				calculateLabelSize();
				preferredSize.width += labelSize.width;
				preferredSize.height += labelSize.height;
				forceCompleteRedraw();
			}
		}
	}

	/**
	 * Maps values to pixels by natural log: value steps down from max by (max - min) / lastTick
	 * and y moves by the log difference times heightDelta, e.g. min 1, max 100, lastTick 2 over
	 * 100 px move y by 14.8 then 85.2; a zero min is replaced by 1% of max.
	 */
	private static class LogarithmicTickGenerator implements TickGenerator
	{

		private final double step;
		private final double heightDelta;
		private final double minLog;
		private double lastLog;
		private double currentLog;
		private double value;

		LogarithmicTickGenerator(final double min, final double max, final double lastTick, final int top, final int bottom)
		{
			this.step = (max - min) / lastTick;
			this.lastLog = Math.log(max);
			this.minLog = Math.log((min == 0) ? max * 0.01 : min);
			this.heightDelta = ((double) (bottom - top)) / (this.lastLog - this.minLog);
			this.value = max;
		}

		@Override
        public boolean hasSubTicks()
		{
			return false;
		}

		@Override
        public double nextSubTick(final double y)
		{
			throw new UnsupportedOperationException("Sub-dividers are not currently supported for logarithmic axes.");
		}

		@Override
        public double previousSubTick(final double y)
		{
			throw new UnsupportedOperationException("Sub-dividers are not currently supported for logarithmic axes.");
		}

		@Override
        public double nextTick(double y)
		{
			if (this.value > this.step)
			{
				this.value -= this.step;
				this.currentLog = Math.log(this.value);
			}
			else
			{
				this.currentLog = this.minLog;
			}
			y += ((this.lastLog - this.currentLog) * this.heightDelta);
			this.lastLog = this.currentLog;
			return y;
		}
	}

	/**
	 * Constant pixel steps; the second constructor argument is the number of divisions between
	 * majors, which callers pass as minor ticks plus one.
	 */
	private static class LinearTickGenerator implements TickGenerator
	{

		protected final double deltaY;
		protected final double minorDeltaY;

		LinearTickGenerator(final double delta, final int numMinorTicks)
		{
			this.deltaY = delta;
			this.minorDeltaY = this.deltaY / numMinorTicks;
		}

		@Override
        public boolean hasSubTicks()
		{
			return true;
		}

		@Override
        public double nextTick(final double y)
		{
			return y + this.deltaY;
		}

		@Override
        public double nextSubTick(final double y)
		{
			return y + this.minorDeltaY;
		}

		@Override
        public double previousSubTick(final double y)
		{
			return y - this.minorDeltaY;
		}
	}

	/**
	 * Keeps evenly spaced major ticks but places minor ticks at evenly spaced values between
	 * neighbouring majors, mapped through log10 so they bunch towards one end.
	 */
	private static class LogSubTickGenerator extends LinearTickGenerator
	{

		private final double min;
		private final double max;
		private final double height;
		private final double heightScale;
		private final double minlog;
		private final int numSubTicks;

		LogSubTickGenerator(final double minF, final double maxF, final int exponent, final double lastTick, final int top,
			final int bottom, final int minorTicks)
		{
			super((bottom - top) / lastTick, minorTicks);
			this.numSubTicks = minorTicks;
			this.max = bottom;
			this.min = top - 1;
			// Only an exact zero endpoint matches the relative equality test, and it is replaced
			// by -exponent in log10 space.
			final double lastLog = VerticalAxisUI.equals(maxF, 0) ? -exponent : Math.log10(maxF);
			this.minlog = VerticalAxisUI.equals(minF, 0) ? -exponent : Math.log10(minF);
			this.height = bottom - top;
			this.heightScale = (lastLog - this.minlog) / this.height;
		}

		@Override
        public boolean hasSubTicks()
		{
			return true;
		}

		@Override
        public double nextSubTick(final double y)
		{
			// Finds the first major grid position past y and the one before it, clamped to the
			// pixel range; at previousTick = min the formula yields 10^lastLog, the maximum value.
			double t = this.min;
			while (lessThanOrEqual(t, y) && t < this.max)t += this.deltaY;
			if (t > this.max)t = this.max;
			double nextTick = t;
			double previousTick = t - this.deltaY;
			if (previousTick < this.min)
			{
				previousTick = this.min;
				nextTick = previousTick + this.deltaY;
			}
			final double previousValue = Math.pow(10.0, (this.height - (previousTick - this.min)) * this.heightScale + this.minlog);
			final double nextValue = Math.pow(10.0, (this.height - (nextTick - this.min)) * this.heightScale + this.minlog);
			final double valueDelta = (previousValue - nextValue) / this.numSubTicks;
			t = previousTick;
			double value = previousValue;
			int i = this.numSubTicks - 1;
			// Steps the value down by valueDelta from the previous major, converting each value
			// back to a pixel row, until the row passes y or numSubTicks - 1 steps are used.
			while (lessThanOrEqual(t, y) && lessThanOrEqual(previousTick, t) && i > 0)
			{
				value -= valueDelta;
				t = this.height - (Math.log10(value) - this.minlog) / this.heightScale;
				t += this.min + 1.0;
				--i;
			}
			if (t < previousTick)
			{
				t = previousTick;
			}
			return t;
		}

		@Override
        public double previousSubTick(final double y)
		{
			throw new UnsupportedOperationException("Sub-dividers are not currently supported for logarithmic axes.");
		}
	}

	/**
	 * Relative tolerance of 0.1% used by the comparisons below.
	 */
	private static final double EQUALITY_THRESHOLD = 0.001;

	/**
	 * Treats values within the relative tolerance as equal, so tiny floating-point drift in pixel
	 * positions does not skip a tick.
	 */
	private static boolean lessThanOrEqual(final double a, final double b)
	{
		return a < b || equals(a, b);
	}

	private static boolean equals(final double a, final double b)
	{
		return equals(a, b, EQUALITY_THRESHOLD);
	}

	private static boolean equals(final double a, final double b, final double threshold)
	{
		// Accepts a within b times 1 plus or minus the threshold, e.g. b 100 matches 99.9 to
		// 100.1; with b 0 only exactly 0 matches.
		return (a >= b * (1.0 - threshold)) && (a <= b * (1.0 + threshold));
	}
}
