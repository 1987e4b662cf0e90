package com.dalteren.intermapper.chart;

import com.dalteren.gui.swing.CorneredScrollPaneLayout;

import java.awt.Container;

/**
 * This is merely a wrapper around the parent layout class that keeps the lower left
 * corner displayed below the horizontal axis labels.
 */
public class StripChartPaneLayout extends CorneredScrollPaneLayout
{
	StripChartPaneLayout()
	{
	}


	public void layoutContainer(Container parent)
	{
		super.layoutContainer(parent);

		StripChartPane chartPane = (StripChartPane) parent;
		HorizontalAxis haxis = chartPane.getHorizontalAxis();

		if ((haxis != null) && (lowerLeft != null)) {
			// Update the bounds of the lower left corner.
			int height = Math.min(lowerLeft.getHeight(), haxis.getHeight() - haxis.getPreferredHeight());
			// Keeps the corner's bottom edge fixed while its height shrinks.
			int y = lowerLeft.getY() + lowerLeft.getHeight() - height;

			lowerLeft.setBounds(lowerLeft.getX(), y, lowerLeft.getWidth(), height);
		}
	}
}
