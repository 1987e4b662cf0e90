/*
 * Small outline icons that mark chart points, chosen by a type string: none, square, circle or
 * triangle. getHighlight maps the string to one shared instance per shape, each created on first
 * request and reused after that. Every shape is drawn in a 4 by 4 box centered on the given point,
 * not placed with its top-left corner at the point.
 */
package com.dalteren.intermapper.chart;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public abstract class StripChartHighlight implements Icon
{
	//
	// Constants
	//

	public static final String NONE = "none";
	public static final String SQUARE = "square";
	public static final String CIRCLE = "circle";
	public static final String TRIANGLE = "triangle";


	//
	// Class variables
	//

	private static StripChartHighlight squareHighlight;
	private static StripChartHighlight triangleHighlight;
	private static StripChartHighlight circleHighlight;


	//
	// Public methods
	//

	public static final StripChartHighlight getHighlight(Object highlightType)
	{
		StripChartHighlight highlight = null;

		// Null, "none" or any unrecognized value returns null, which callers must treat as no
		// highlight.
		if ((highlightType != null) && !NONE.equals(highlightType)) {
			if (SQUARE.equals(highlightType)) {
				highlight = getSquareHighlight();
			}
			else if (CIRCLE.equals(highlightType)) {
				highlight = getCircleHighlight();
			}
			else if (TRIANGLE.equals(highlightType)) {
				highlight = getTriangleHighlight();
			}
		}

		return highlight;
	}


	public static final StripChartHighlight getSquareHighlight()
	{
		// Created on the first call; every later call returns the same object.
		if (squareHighlight == null) {
			squareHighlight = new SquareHighlight();
		}

		return squareHighlight;
	}


	public static final StripChartHighlight getCircleHighlight()
	{
		if (circleHighlight == null) {
			circleHighlight = new CircleHighlight();
		}

		return circleHighlight;
	}


	public static final StripChartHighlight getTriangleHighlight()
	{
		if (triangleHighlight == null) {
			triangleHighlight = new TriangleHighlight();
		}

		return triangleHighlight;
	}


	//
	// Helper class
	//

	private static class SquareHighlight extends StripChartHighlight
	{
		private static final int WIDTH = 4;
		private static final int HALF_WIDTH = WIDTH / 2;
		private static final int HEIGHT = 4;
		private static final int HALF_HEIGHT = HEIGHT / 2;


		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			// Centered on (x, y): for (10, 10) the outline runs from 8 to 12 on each axis, because
			// drawRect spans width plus one pixel.
			g.drawRect(x - HALF_WIDTH, y - HALF_HEIGHT, WIDTH, HEIGHT);
		}


		public int getIconWidth()
		{
			return WIDTH;
		}


		public int getIconHeight()
		{
			return HEIGHT;
		}
	}


	private static class CircleHighlight extends StripChartHighlight
	{
		private static final int WIDTH = 4;
		private static final int HALF_WIDTH = WIDTH / 2;
		private static final int HEIGHT = 4;
		private static final int HALF_HEIGHT = HEIGHT / 2;


		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			// Same centered bounding box as the square, so the circle fits inside it.
			g.drawOval(x - HALF_WIDTH, y - HALF_HEIGHT, WIDTH, HEIGHT);
		}


		public int getIconWidth()
		{
			return WIDTH;
		}


		public int getIconHeight()
		{
			return HEIGHT;
		}
	}


	private static class TriangleHighlight extends StripChartHighlight
	{
		private static final int WIDTH = 4;
		private static final int HALF_WIDTH = WIDTH / 2;
		private static final int HEIGHT = 4;
		private static final int HALF_HEIGHT = HEIGHT / 2;


		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			// Apex points up, with the base below the center: for (10, 10) the vertices are (8,
			// 12), (10, 8) and (12, 12).
			int[] xs = { x - HALF_WIDTH, x, x + HALF_WIDTH };
			int[] ys = { y + HALF_HEIGHT, y - HALF_HEIGHT, y + HALF_HEIGHT };

			g.drawPolygon(xs, ys, xs.length);
		}


		public int getIconWidth()
		{
			return WIDTH;
		}


		public int getIconHeight()
		{
			return HEIGHT;
		}
	}
}
