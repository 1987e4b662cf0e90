/*
 * Draws a time chart of datasets inside a scrolling viewport and keeps its size, axes and data in
 * step with the server. Data replies and change updates come in through the Kali listener methods,
 * which first move onto the event thread. They then update the DataSetList, the color table or the
 * axes. When a change needs new data, a "refresh" property change asks the window to fetch it. The
 * inner Listener routes axis scale changes, dataset start times, dataset additions and viewport
 * resizes to updateSize, which works out the tick distance and the view size. Painting copies the
 * dataset list under the model lock and draws it outside the lock, mirrored when time runs right
 * to left.
 */
package com.dalteren.intermapper.chart;

import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.kali.BinaryData;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.xml.XMLName;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A strip chart: the view of a chart's datasets over time, shown in the viewport of a
 * StripChartPane. It holds the chart's ID and title, its color table, its horizontal (time) axis
 * and left and right vertical axes, the DataSetList, the legend position and the time range.
 * <p>
 * Pixel 0 is the chart's start time (its oldest dataset start) and the width covers the time up to
 * the end time at the axis' scale: <code>distance</code> pixels per <code>interval</code> minutes.
 * The data sent by the server are segments in pixels at that scale, x counted from a start time
 * given in the data and y from 0 (top) to 255 (bottom) of the vertical axis range. With the axis
 * running right to left the view is mirrored, the newest time at the left.
 */
public class StripChart extends JComponent implements KaliEventListener, Scrollable
{
	/** Color table keys (attribute names of the chart's &lt;colors&gt;). */
	public static final String EXTERIOR_COLOR = "exterior";
	public static final String INTERIOR_COLOR = "interior";
	public static final String FRAME_COLOR = "frame";
	public static final String TEXT_COLOR = "text";
	public static final String L_RULES_COLOR = "lrules";
	public static final String V_RULES_COLOR = "vrules";
	public static final String V_MAJOR_RULES_COLOR = "vmajorrules";

	/** The chart updates handled here (the window and the DataSetList take the others). */
	public static final int[] KALI_UPDATES = {
		KaliUpdate.CHART_COLOR_CHANGE,
		KaliUpdate.CHART_HAXIS_HIDE,
		KaliUpdate.CHART_HAXIS_SHOW,
		KaliUpdate.CHART_HAXIS_CHANGE,
		KaliUpdate.CHART_VAXIS_LABEL_CHANGE,
		KaliUpdate.CHART_VAXIS_MINMAX_CHANGE,
		KaliUpdate.CHART_VAXIS_TICKS_CHANGE,
		KaliUpdate.DATASET_HIDE,
		KaliUpdate.DATASET_SHOW,
		KaliUpdate.DATASET_LINE_CHANGE};

	/** Legend positions: hidden, at the top, at the bottom. */
	private static final int LEGEND_NONE = -1;
	private static final int LEGEND_TOP = 0;
	private static final int LEGEND_BOTTOM = 1;

	/** The largest data y; data y 0..255 spans the vertical axis from top to bottom. */
	private static final double DATA_HEIGHT = 255.0;

	private final Object id;
	private final DataSetList model = new DataSetList();
	private final Listener listener = new Listener();
	/**
	 * Never null, because setColorTable replaces null with an empty table.
	 */
	private ColorDefinitions colorTable = new ColorDefinitions();
	/**
	 * Set in the constructor and never null afterwards; sizing and painting use it without a null
	 * check.
	 */
	private HorizontalAxis haxis;
	/**
	 * Either vertical axis may be null until setVerticalAxis supplies one. Painting then takes the
	 * data's top and bottom from the chart's own font instead.
	 */
	private VerticalAxis leftAxis;
	private VerticalAxis rightAxis;
	private int legendPosition = LEGEND_TOP;
	/**
	 * Zero until setEndTime is called. With no dataset start time, getStartTime returns it as
	 * well, which gives a zero-width chart.
	 */
	private long endTime;
	private boolean loading;

	public StripChart(String id, String title)
	{
		this.id = id;
		setName(title);
		setOpaque(false);
		// Installing the axis registers the listener and sets the axis start time from the still
		// empty model, that is, to an endTime of 0.
		setHorizontalAxis(new HorizontalAxis());
		// From here on, every dataset added through addDataSet reaches Listener.intervalAdded.
		model.addListDataListener(listener);
	}

	public Object getID()
	{
		return id;
	}

	public DataSetList getModel()
	{
		return model;
	}

	public void addDataSet(DataSet data)
	{
		model.add(data);
	}

	public ColorDefinitions getColorTable()
	{
		return colorTable;
	}

	/** Replaces the color table; the axes take their frame and text colors from it. */
	public void setColorTable(ColorDefinitions colors)
	{
		// trackAxisColors registers each axis with the new table and skips axes that are still
		// null.
		colorTable = colors != null ? colors : new ColorDefinitions();
		trackAxisColors(haxis);
		trackAxisColors(leftAxis);
		trackAxisColors(rightAxis);
		repaint();
	}

	public HorizontalAxis getHorizontalAxis()
	{
		return haxis;
	}

	public void setHorizontalAxis(HorizontalAxis axis)
	{
		// Taking the listener off the old axis stops that axis from resizing this chart.
		if (haxis != null)
			haxis.removePropertyChangeListener(listener);
		haxis = axis;
		haxis.addPropertyChangeListener(listener);
		haxis.setStartTime(getStartTime());
		trackAxisColors(haxis);
		updateSize();
	}

	public VerticalAxis getLeftAxis()
	{
		return leftAxis;
	}

	public VerticalAxis getRightAxis()
	{
		return rightAxis;
	}

	/** An axis with the ID "right" is the right axis; any other is the left one. */
	public void setVerticalAxis(VerticalAxis axis)
	{
		// String.valueOf turns a null ID into "null", which goes to the left axis. A second axis
		// for the same side replaces the first.
		if (VerticalAxis.RIGHT.equalsIgnoreCase(String.valueOf(axis.getID())))
			rightAxis = axis;
		else
			leftAxis = axis;
		trackAxisColors(axis);
		repaint();
	}

	public int getLegendPosition()
	{
		return legendPosition;
	}

	/** "none" hides the legend and "bottom" puts it below the chart; anything else, top. */
	public void setLegendPosition(String position)
	{
		// A null position matches neither name and gives top.
		if ("none".equalsIgnoreCase(position))
			legendPosition = LEGEND_NONE;
		else if ("bottom".equalsIgnoreCase(position))
			legendPosition = LEGEND_BOTTOM;
		else
			legendPosition = LEGEND_TOP;
	}

	/** The name of a legend position, as setLegendPosition(String) takes it. */
	public static String getLegendPosition(int position)
	{
		switch (position)
		{
			case LEGEND_NONE:
				return "none";
			case LEGEND_BOTTOM:
				return "bottom";
			default:
				return "top";
		}
	}

	/**
	 * The chart's start time in seconds: the earliest dataset start time, or the end time when no
	 * dataset has one.
	 */
	public long getStartTime()
	{
		// Because the search starts from endTime, a dataset starting after the end time is
		// ignored. Start times of 0 or less are also treated as unset.
		long start = endTime;
		synchronized (model.getLock())
		{
			for (DataSet data : model)
			{
				long t = data.getStartTime();
				if (t > 0 && t < start)
					start = t;
			}
		}
		return start;
	}

	public long getEndTime()
	{
		return endTime;
	}

	/**
	 * Sets the time of the newest data, in seconds. The chart grows to it; a view that showed the
	 * newest data keeps showing it.
	 */
	public void setEndTime(long time)
	{
		// This is checked before the resize, because growing the chart raises the maximum. "At the
		// newest" means the visible part reaches the maximum, and only a left-to-right axis
		// follows the newest data this way.
		boolean atNewest = haxis.isLeftToRight()
				&& haxis.getValue() + haxis.getVisibleAmount() >= haxis.getMaximum();
		endTime = time;
		updateSize();
		// After updateSize, the maximum is the grown one, so the view scrolls to the new end.
		if (atNewest)
			haxis.setValue(haxis.getMaximum());
	}

	public boolean isLoadingData()
	{
		return loading;
	}

	/** Fires "loading" when the state changes. */
	public void setLoadingData(boolean b)
	{
		boolean old = loading;
		loading = b;
		firePropertyChange("loading", old, b);
	}

	/** Pixels per second at the horizontal axis' scale. */
	protected double getPixelsPerSecond()
	{
		int minutes = haxis.getInterval();
		// Example: 60 pixels per 5 minutes gives 60 / 300 = 0.2 pixels per second. An interval of
		// 0 or less counts as 1 minute.
		return haxis.getDistance() / (60.0 * (minutes > 0 ? minutes : 1));
	}

	/** The x, in pixels from the chart's start, of the given time in seconds. */
	protected int timeToX(long time)
	{
		// Example at 0.2 pixels per second: a time 1,000 seconds after the start maps to x = 200.
		// Times before the start give a negative x.
		return (int) Math.round((time - getStartTime()) * getPixelsPerSecond());
	}

	// Sizing /////////////////////////////////////////////////////////////////////////////////////

	@Override
	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		// The width spans the start time to the end time and is clamped to 0. The height of 200 is
		// only a default, because updateSize uses the viewport's height whenever the chart is in
		// one.
		return new Dimension(Math.max(0, timeToX(endTime)), 200);
	}

	@Override
	public Dimension getPreferredScrollableViewportSize()
	{
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		// One arrow click scrolls by one tick distance, with a minimum of 1 pixel.
		return Math.max(1, haxis.getDistance());
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		return Math.max(1, visibleRect.width);
	}

	/** Narrower than the viewport, the chart fills it. */
	@Override
	public boolean getScrollableTracksViewportWidth()
	{
		Container parent = getParent();
		// True only while the viewport is wider than the data, so wide data scroll instead of
		// being squeezed.
		return parent instanceof JViewport && parent.getWidth() > getPreferredSize().width;
	}

	@Override
	public boolean getScrollableTracksViewportHeight()
	{
		return true;
	}

	/**
	 * Keeps the axis start time and, for an axis with a visible tick count, its tick distance in
	 * step with the chart, then resizes the view at once so the scroll bar follows.
	 */
	protected void updateSize()
	{
		// The axis labels count from the same start time that timeToX uses.
		haxis.setStartTime(getStartTime());
		Container parent = getParent();
		if (parent instanceof JViewport)
		{
			int ticks = haxis.getVisibleTickCount();
			if (!haxis.hasFixedDistance() && ticks > 0)
			{
				// Example: a 600-pixel viewport with 6 visible ticks gives 100 pixels per tick,
				// but never less than the axis minimum.
				int distance = Math.max(haxis.getMinimumDistance(), parent.getWidth() / ticks);
				// On the second pass the distance is equal, so sizing continues below. The return
				// stops this first pass from sizing the view a second time.
				if (distance > 0 && distance != haxis.getDistance())
				{
					haxis.setDistance(distance); // comes back here through "distance"
					return;
				}
			}
			Dimension size = getPreferredSize();
			// A chart narrower than the viewport is stretched to the viewport's width, and the
			// height always follows the viewport.
			size.width = Math.max(size.width, getScrollableTracksViewportWidth() ? parent.getWidth() : 0);
			size.height = parent.getHeight();
			((JViewport) parent).setViewSize(size);
		}
		// Outside a viewport, only layout and repaint are done.
		revalidate();
		repaint();
	}

	/** In a viewport, a new viewport width may change the tick distance. */
	@Override
	public void addNotify()
	{
		super.addNotify();
		// The listener goes on the viewport rather than the chart, because the viewport's width
		// sets the tick distance.
		if (getParent() instanceof JViewport)
			getParent().addComponentListener(listener);
	}

	@Override
	public void removeNotify()
	{
		// Removing a listener the parent never had does nothing, so a parent that is not a
		// viewport needs no separate check.
		if (getParent() != null)
			getParent().removeComponentListener(listener);
		super.removeNotify();
	}

	// Painting ///////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void paintComponent(Graphics graphics)
	{
		// A copy is used so the translations and scaling below do not affect the caller's
		// Graphics. It is disposed in the finally block.
		Graphics2D g = (Graphics2D) graphics.create();
		try
		{
			int width = getWidth();
			int height = getHeight();
			Rectangle clip = g.getClipBounds();
			// Without a clip, the whole component is painted.
			if (clip == null)
				clip = new Rectangle(0, 0, width, height);

			Color interior = colorTable.getColor(INTERIOR_COLOR);
			if (interior != null)
			{
				g.setColor(interior);
				// Only the clipped area is filled. Without an interior color nothing is filled,
				// and the component stays transparent because it is not opaque.
				g.fillRect(clip.x, clip.y, clip.width, clip.height);
			}

			// vertical axis rules, then the data area they bound
			VerticalAxis vaxis = getRulesAxis();
			Color lrules = colorTable.getColor(L_RULES_COLOR);
			if (vaxis != null && lrules != null)
				vaxis.paintRules(g, lrules, clip.x, clip.x + clip.width);
			int top, bottom;
			if (vaxis != null)
			{
				// as the axis places its ticks
				Insets insets = vaxis.getInsets();
				int inset = vaxis.getFontMetrics(vaxis.getFont()).getAscent() / 2;
				top = insets.top + inset;
				// Example: a top inset of 2 and an ascent of 10 give top = 7. With a height of 200
				// and a bottom inset of 2, bottom = 200 - 8 = 192.
				bottom = vaxis.getHeight() - (insets.bottom + inset + 1);
			}
			else
			{
				Font font = getFont();
				top = font != null ? getFontMetrics(font).getAscent() / 2 : 0;
				// The same rule is applied to the chart's own height when no vertical axis is
				// showing.
				bottom = height - (top + 1);
			}

			// time runs right to left: mirror the drawing
			if (!haxis.isLeftToRight())
			{
				g.translate(width, 0);
				g.scale(-1, 1);
				// The clip is mirrored into the flipped coordinates. Example: width 800 and a clip
				// from x 100 with width 200 becomes x 500 to 700.
				clip = new Rectangle(width - (clip.x + clip.width), clip.y, clip.width, clip.height);
			}
			// The time rules are drawn in the possibly flipped space, so they mirror along with
			// the data.
			haxis.paintRules(g, colorTable.getColor(V_MAJOR_RULES_COLOR),
					colorTable.getColor(V_RULES_COLOR), clip);

			g.translate(0, top);
			// Example: top 7 and bottom 192 scale data y by 185 / 255, about 0.73, so data y 255
			// lands on the bottom.
			paintData(g, clip, AffineTransform.getScaleInstance(1.0, (bottom - top) / DATA_HEIGHT));
		}
		finally
		{
			g.dispose();
		}
	}

	/** The first listed dataset is painted last, on top of the others. */
	protected void paintData(Graphics2D g, Rectangle clip, AffineTransform scale)
	{
		DataSet[] sets;
		synchronized (model.getLock())
		{
			// Copying under the lock lets the painting below run without holding the lock.
			sets = new DataSet[model.getSize()];
			for (int i = 0; i < sets.length; i++)
				sets[i] = model.getElementAt(i);
		}
		for (int i = sets.length - 1; i >= 0; i--)
		{
			DataSet data = sets[i];
			// The renderer is the head of a linked list of segments, and a dataset without one is
			// skipped.
			Segment segment = data.getRenderer();
			if (!data.isVisible() || segment == null)
				continue;
			Color color = colorTable.getColor(data.getColorName());
			g.setColor(color != null ? color : getForeground());
			g.setStroke(LineStyleFactory.getStroke(data.getLineStyle()));
			StripChartHighlight highlight = StripChartHighlight.getHighlight(data.getDotStyle());

			// x counts from the time of the last SET_TIME in the data
			int x = timeToX(segment.getStartTime() > 0 ? segment.getStartTime() : data.getStartTime());
			// A segment with its own start time restarts x; a segment without one keeps the
			// previous x.
			for (; segment != null; segment = segment.next)
			{
				if (segment.getStartTime() > 0)
					x = timeToX(segment.getStartTime());
				// Only segments that overlap the clip, widened by a 4-pixel margin on each side,
				// are painted.
				if (x + segment.getEnd() >= clip.x - 4 && x + segment.getStart() <= clip.x + clip.width + 4)
				{
					// Segment coordinates are relative to x, and the translation is undone before
					// the next segment.
					g.translate(x, 0);
					segment.paint(g, highlight, scale);
					g.translate(-x, 0);
				}
			}
		}
	}

	/** The axis whose divisions the horizontal rules follow: the left one, else the right one. */
	private VerticalAxis getRulesAxis()
	{
		// An axis counts only while it is showing and has a height, because its height decides
		// where the rules fall.
		if (leftAxis != null && leftAxis.isShowing() && leftAxis.getHeight() > 0)
			return leftAxis;
		if (rightAxis != null && rightAxis.isShowing() && rightAxis.getHeight() > 0)
			return rightAxis;
		return null;
	}

	private void trackAxisColors(Component axis)
	{
		// Other component types, and null, are skipped.
		if (axis instanceof HorizontalAxis || axis instanceof VerticalAxis)
		{
			com.dalteren.intermapper.graph.graph2d.ColorListener l =
					(com.dalteren.intermapper.graph.graph2d.ColorListener) axis;
			Color frame = colorTable.trackColor(FRAME_COLOR, l);
			Color text = colorTable.trackColor(TEXT_COLOR, l);
			// The colors currently in the table are applied at once.
			if (frame != null)
				l.colorChanged(FRAME_COLOR, frame);
			if (text != null)
				l.colorChanged(TEXT_COLOR, text);
		}
	}

	// Server replies and updates /////////////////////////////////////////////////////////////////

	/**
	 * The reply to a chart data request: each &lt;data&gt; element holds the segments of the
	 * dataset it names. Loading ends with any reply.
	 */
	@Override
	public void handleKaliResponse(final KaliResponse evt)
	{
		if (!EventQueue.isDispatchThread())
		{
			// Replies may arrive on any thread, so the work is repeated on the event thread, where
			// the model and painting are used.
			EventQueue.invokeLater(() -> handleKaliResponse(evt));
			return;
		}
		if (evt.getResponseCode() == KaliResponse.OK)
		{
			Object value = evt.getValue();
			// Entries that are not BinaryData, and data named for a dataset that is not in the
			// model, are skipped.
			if (value instanceof List)
			{
				for (Object o : (List<?>) value)
				{
					if (o instanceof BinaryData)
					{
						BinaryData binary = (BinaryData) o;
						DataSet data = model.findID(binary.getName());
						if (data != null)
							data.addData(binary);
					}
				}
			}
		}
		else
		{
			KaliDebug.handleError(evt);
		}
		// Cleared on failure too, so a failed request does not leave the chart marked as loading.
		setLoadingData(false);
		repaint();
	}

	@Override
	public void handleKaliUpdate(final KaliUpdate evt)
	{
		if (!EventQueue.isDispatchThread())
		{
			EventQueue.invokeLater(() -> handleKaliUpdate(evt));
			return;
		}
		final int type = evt.getType();
		final Map<XMLName, String> attr = evt.getAttributes();
		// An update without attributes has nothing to apply.
		if (attr == null)
			return;

		if (type == KaliUpdate.CHART_COLOR_CHANGE)
		{
			for (Map.Entry<XMLName, String> entry : attr.entrySet())
			{
				String key = entry.getKey().toString();
				// Every attribute except the chart's name is a color key with its new value.
				if (!"name".equals(key))
					colorTable.setColor(key, entry.getValue());
			}
			repaint();
		}
		else if (type == KaliUpdate.CHART_HAXIS_HIDE || type == KaliUpdate.CHART_HAXIS_SHOW)
		{
			haxis.setAxisVisible(type == KaliUpdate.CHART_HAXIS_SHOW);
		}
		else if (type == KaliUpdate.CHART_HAXIS_CHANGE)
		{
			String value = attr.get("subticks");
			// A number that cannot be parsed keeps the current setting.
			if (value != null)
				haxis.setSubTicks(parseInt(value, haxis.getSubTicks()));
			value = attr.get("pixels");
			if (value != null)
				haxis.setDefaultDistance(parseInt(value, haxis.getDefaultDistance()));
			value = attr.get("timefmt");
			if (value != null)
				haxis.setDefaultTimeFormat(value);
			value = attr.get("direction");
			if (value != null)
				haxis.setDirection(value);
			// A new distance or direction resizes the view, and the data are fetched again at the
			// new scale.
			updateSize();
			fireRefresh();
		}
		else if (type == KaliUpdate.CHART_VAXIS_LABEL_CHANGE
				|| type == KaliUpdate.CHART_VAXIS_MINMAX_CHANGE
				|| type == KaliUpdate.CHART_VAXIS_TICKS_CHANGE)
		{
			// The "vaxis" attribute picks the side: absent, or anything other than "right", means
			// left. An update for an axis that is not set yet is dropped.
			VerticalAxis axis = VerticalAxis.RIGHT.equalsIgnoreCase(attr.get("vaxis")) ? rightAxis : leftAxis;
			if (axis != null)
			{
				updateVerticalAxis(axis, type, attr);
				axis.repaint();
				repaint();
			}
		}
		else if (type == KaliUpdate.DATASET_HIDE || type == KaliUpdate.DATASET_SHOW)
		{
			DataSet data = model.findID(attr.get("data"));
			if (data != null)
				data.setVisible(type == KaliUpdate.DATASET_SHOW);
		}
		else if (type == KaliUpdate.DATASET_LINE_CHANGE)
		{
			DataSet data = model.findID(attr.get("data"));
			if (data != null)
			{
				// Read before setAxis so that a move to the other axis can be detected.
				Object oldAxis = data.getAxis();
				if (attr.get("dotstyle") != null)
					data.setDotStyle(attr.get("dotstyle"));
				if (attr.get("linestyle") != null)
					data.setLineStyle(attr.get("linestyle"));
				if (attr.get("color") != null)
					data.setColor(attr.get("color"));
				String vaxis = attr.get("vaxis");
				if (vaxis != null)
				{
					data.setAxis(vaxis);
					if (!vaxis.equals(oldAxis))
						fireRefresh(); // the data are scaled to the other axis
				}
				// an unchanged name still tells the legend that the entry changed
				model.rename(data.getID(), data.getName());
				repaint();
			}
		}
	}

	/** The label, range or divisions of a vertical axis; a new range or scale needs new data. */
	private void updateVerticalAxis(VerticalAxis axis, int type, Map<XMLName, String> attr)
	{
		if (type == KaliUpdate.CHART_VAXIS_LABEL_CHANGE)
		{
			if (attr.get("label") != null)
				axis.setLabel(attr.get("label"));
			if (attr.get("prefix") != null)
				axis.setPrefix(attr.get("prefix"));
		}
		else if (type == KaliUpdate.CHART_VAXIS_MINMAX_CHANGE)
		{
			// A missing or malformed min or max throws inside parseDouble, so the current value is
			// kept.
			axis.setMinimum(parseDouble(attr.get("min"), axis.getMinimumF()));
			axis.setMaximum(parseDouble(attr.get("max"), axis.getMaximumF()));
			String value = attr.get("adjustmax");
			if (value != null)
				axis.setAutoAdjust("true".equals(value));
			value = attr.get("positiveonly");
			// An absent or unknown value leaves the sign mode unchanged.
			if ("unsigned".equals(value) || "true".equals(value))
				axis.setSignedUnsigned(VerticalAxis.UNSIGNED);
			else if ("mixed".equals(value))
				axis.setSignedUnsigned(VerticalAxis.MIXED);
			else if ("signed".equals(value) || "false".equals(value))
				axis.setSignedUnsigned(VerticalAxis.SIGNED);
			// Data y values are scaled to the axis range, so they must be fetched again.
			fireRefresh();
		}
		else
		{
			String value = attr.get("ticks");
			if (value != null)
				axis.setTicks(parseInt(value, axis.getTicks()));
			value = attr.get("subticks");
			if (value != null)
				axis.setSubTicks(parseInt(value, axis.getSubTicks()));
			value = attr.get("scale");
			// Only a scale that differs from the current one asks for new data.
			if (value != null && !value.equals(axis.getScale()))
			{
				axis.setScale(value);
				fireRefresh();
			}
		}
	}

	/** Asks the chart window to fetch the visible data again. */
	protected void fireRefresh()
	{
		firePropertyChange("refresh", false, true);
	}

	private static int parseInt(String s, int fallback)
	{
		try
		{
			// A null string throws NullPointerException and malformed text throws
			// NumberFormatException; both return the fallback.
			return Integer.parseInt(s.trim());
		}
		catch (RuntimeException e)
		{
			return fallback;
		}
	}

	private static double parseDouble(String s, double fallback)
	{
		try
		{
			return Double.parseDouble(s.trim());
		}
		catch (RuntimeException e)
		{
			return fallback;
		}
	}

	/**
	 * Follows the axis scale and the datasets: a new scale or start time resizes the chart, a new
	 * dataset needs its data, other changes repaint.
	 */
	private final class Listener extends ComponentAdapter implements PropertyChangeListener, ListDataListener
	{
		@Override
		public void componentResized(ComponentEvent e)
		{
			// Only an axis whose distance follows the viewport width needs recomputing on a
			// resize.
			if (!haxis.hasFixedDistance())
				updateSize();
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			String property = evt.getPropertyName();
			if (evt.getSource() == haxis)
			{
				// Other properties of the horizontal axis are ignored.
				if ("interval".equals(property) || "distance".equals(property))
					updateSize();
			}
			else if (DataSet.START_TIME.equals(property))
			{
				// A new dataset start time can move the chart's start and so shift every x.
				updateSize();
			}
			else
			{
				// The remaining dataset properties, color and open status, only change how the
				// chart looks.
				repaint();
			}
		}

		@Override
		public void intervalAdded(ListDataEvent e)
		{
			// New datasets are watched and sized into the chart, and their data are requested.
			watch(e);
			updateSize();
			fireRefresh();
		}

		@Override
		public void intervalRemoved(ListDataEvent e)
		{
			updateSize();
		}

		@Override
		public void contentsChanged(ListDataEvent e)
		{
			watch(e);
			repaint();
		}

		private void watch(ListDataEvent e)
		{
			// The two indexes may come in either order and are clamped to the model's size.
			// Example: indexes 3 and 1 with 3 datasets visit 1 and 2.
			int last = Math.min(Math.max(e.getIndex0(), e.getIndex1()), model.getSize() - 1);
			for (int i = Math.max(0, Math.min(e.getIndex0(), e.getIndex1())); i <= last; i++)
			{
				DataSet data = model.getElementAt(i);
				// The START_TIME check stands for all three listeners, so a later contentsChanged
				// does not add them twice.
				if (!data.hasPropertyListener(DataSet.START_TIME, this))
				{
					data.addPropertyChangeListener(DataSet.START_TIME, this);
					data.addPropertyChangeListener(DataSet.COLOR, this);
					data.addPropertyChangeListener(DataSet.OPEN_STATUS, this);
				}
			}
		}
	}
}
