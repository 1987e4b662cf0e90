/*
 * Scroll pane that frames a StripChart. The chart is the viewport view, the left vertical axis
 * sits in the row header, the right axis takes the vertical scroll bar slot, and the chart's
 * horizontal axis takes the horizontal scroll bar slot, wrapping a real scroll bar. Listeners
 * mirror each axis's visibility: the right axis flips the vertical scroll bar policy and the left
 * axis shows or hides the row header. Lower corner components set a minimum width on the axis next
 * to them. The frame is a viewport border painted in the pane's foreground, which follows the
 * chart's frame color.
 */
package com.dalteren.intermapper.chart;

import com.dalteren.gui.swing.CorneredScrollPane;
import com.dalteren.gui.swing.NonOpaqueViewport;
import com.dalteren.intermapper.graph.graph2d.ColorListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.ScrollPaneLayout;
import javax.swing.border.LineBorder;

public final class StripChartPane extends CorneredScrollPane
		implements ColorListener
{
	// Listeners
	private VSBListener vsbListener;
	private RowHeaderViewListener rowHeaderViewListener;


	//
	// Static initializer
	//

	private static final ChartBorder CHART_BORDER = new ChartBorder();


	//
	// Constructor
	//

	StripChartPane(final StripChart stripChart)
	{
		// Starts with no view; the chart is installed below.
		super(null);

		final ScrollPaneLayout layout = new StripChartPaneLayout();
		setLayout(layout);

        // The row header must exist before setLeftAxis puts an axis in it.
        setRowHeader(new NonOpaqueViewport());

        setViewportView(stripChart);

        setFont(stripChart.getFont());

		if (stripChart.getColorTable() != null) {
			// Passes this pane, whose colorChanged sets the foreground, so later frame color
			// changes can reach the border.
			setForeground(stripChart.getColorTable().trackColor(StripChart.FRAME_COLOR, this));
		}

		setViewportBorder(CHART_BORDER);

		// Swing's syncWithScrollPane copies the pane's viewport, scroll bars, headers and corners
		// into the layout, so it must run after they are set.
		layout.syncWithScrollPane(this);
		setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

		setBorder(null);

		// Fix transparency mess
		setOpaque(false);

		JViewport viewport = getViewport();
		viewport.setOpaque(false);

		setLeftAxis(stripChart.getLeftAxis());
		setRightAxis(stripChart.getRightAxis());

		// getHorizontalAxis reads from the viewport view, so it depends on setViewportView having
		// run.
		HorizontalAxis haxis = getHorizontalAxis();
		haxis.setScrollBar(createHorizontalScrollBar());
		setHorizontalScrollBar(haxis);
	}


	//
	// Public methods
	//

	public void setCorner(String key, Component c)
	{
		super.setCorner(key, c);

		// The minimum width is taken from the corner as stored, and only lower corners affect an
		// axis; other keys or a missing axis leave widths unchanged.
		c = getCorner(key);

		if (c != null) {
			VerticalAxis vaxis = null;

			if (key.equals(LOWER_RIGHT_CORNER)) {
				vaxis = (VerticalAxis) getRightAxis();
			}
			else if (key.equals(LOWER_LEFT_CORNER)) {
				vaxis = (VerticalAxis) getLeftAxis();
			}

			if (vaxis != null) {
				vaxis.setMinimumWidth(c.getMinimumSize().width);
			}
		}
	}


	public void setLeftAxis(VerticalAxis lAxis)
	{
		// Listeners come off the previous row header view before it is replaced.
		Component leftAxis = getLeftAxis();

		if (leftAxis != null) {
			leftAxis.removeComponentListener(rowHeaderViewListener);
			leftAxis.removePropertyChangeListener("blockIncrement", rowHeaderViewListener);
		}

		setRowHeaderView(lAxis);

		// Transparency mess
		getRowHeader().setOpaque(false);

		leftAxis = getLeftAxis();

		if (leftAxis != null) {
			// One listener is created lazily, reused for each new left axis, and dropped when the
			// axis is removed.
			if (rowHeaderViewListener == null) {
				rowHeaderViewListener = new RowHeaderViewListener();
			}

			leftAxis.addComponentListener(rowHeaderViewListener);
			leftAxis.addPropertyChangeListener("blockIncrement", rowHeaderViewListener);

			// The new axis is at least as wide as the lower left corner's minimum width.
			Component c = getCorner(LOWER_LEFT_CORNER);

			if (c != null) {
				((VerticalAxis) leftAxis).setMinimumWidth(c.getMinimumSize().width);
			}
		}
		else {
			rowHeaderViewListener = null;
		}
	}


	public Component getLeftAxis()
	{
		JViewport rowHeader = getRowHeader();

		// Null when there is no row header or it has no view.
		return (rowHeader != null) ? rowHeader.getView() : null;
	}


	public void setRightAxis(VerticalAxis rAxis)
	{
		Component rightAxis = getRightAxis();

		if (rightAxis != null) {
			rightAxis.removeComponentListener(vsbListener);
			rightAxis.removePropertyChangeListener("blockIncrement", vsbListener);
		}

		if (rAxis != null) {
			setVerticalScrollBar(rAxis);
		}
		else {
			// With no axis, a plain scroll bar is restored, and the NEVER policy below keeps it
			// hidden.
			setVerticalScrollBar(createVerticalScrollBar());
		}

		// The scroll bar slot is shown only for a non-null axis that is currently visible.
		setVerticalScrollBarPolicy((rAxis != null) && rAxis.isVisible()
			? ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
			: ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

		if (rAxis != null) {
			if (vsbListener == null) {
				vsbListener = new VSBListener();
			}

			rAxis.addComponentListener(vsbListener);
			rAxis.addPropertyChangeListener("blockIncrement", vsbListener);

			Component c = getCorner(LOWER_RIGHT_CORNER);

			if (c != null) {
				rAxis.setMinimumWidth(c.getMinimumSize().width);
			}
		}
		else {
			vsbListener = null;
		}
	}


	public Component getRightAxis()
	{
		// Returns null while the policy is NEVER, even when an axis is installed but hidden.
		if (getVerticalScrollBarPolicy() != ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER) {
			return getVerticalScrollBar();
		}

		return null;
	}


	public HorizontalAxis getHorizontalAxis()
	{
		// Assumes the viewport view is a StripChart.
		return ((StripChart) getViewport().getView()).getHorizontalAxis();
	}


	public final Dimension getPreferredSize()
	{
		// Fixed at 400 by 200 whatever the content.
		return new Dimension(400, 200);
	}


	public final void colorChanged(Object key, Color newColor)
	{
		setForeground(newColor);
	}


	//
	// Private classes
	//

	private final class VSBListener extends ComponentAdapter implements PropertyChangeListener
	{
		public final void componentShown(ComponentEvent e)
		{
			// Showing the right axis forces its slot visible; hiding it removes the slot.
			setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		}


		public final void componentHidden(ComponentEvent e)
		{
			setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		}


		public final void propertyChange(PropertyChangeEvent e)
		{
			String property = e.getPropertyName();

			// A block increment change on the axis repaints the chart viewport.
			if ("blockIncrement".equalsIgnoreCase(property)) {
				Component c = getViewport();

				if (c != null) {
					c.repaint();
				}
			}
		}
	} // VSBListener


	private final class RowHeaderViewListener extends ComponentAdapter implements PropertyChangeListener
	{
		/**
		 * Row header visibility follows the axis's own: a shown axis shows the header.
		 */
		public final void componentShown(ComponentEvent e)
		{
			getRowHeader().setVisible(true);
		}


		public final void componentHidden(ComponentEvent e)
		{
			getRowHeader().setVisible(false);
		}


		public final void propertyChange(PropertyChangeEvent e)
		{
			String property = e.getPropertyName();

			// Matched case-insensitively, as in VSBListener.
			if ("blockIncrement".equalsIgnoreCase(property)) {
				Component c = getViewport();

				if (c != null) {
					c.repaint();
				}
			}
		}
	} // RowHeaderViewListener


	/**
	 * Line border painted in the foreground color of the component it surrounds.
	 */
	private static final class ChartBorder extends LineBorder
	{
		//
		// Constructor
		//

		private ChartBorder()
		{
			// Black is only a starting value; paintBorder replaces it on every paint.
			this(Color.black);
		}


		private ChartBorder(Color c)
		{
			super(c);
		}


		public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
		{
			// The color is read at paint time, so one shared instance follows each pane's own
			// foreground.
			lineColor = c.getForeground();

			super.paintBorder(c, g, x, y, width, height);
		}
	} // ChartBorder
}
