/*
 * Holds a fixed map position with a latitude and longitude, and draws it as a small marker: a
 * white triangle with a black outline, crossed by two lines. Hit tests use a 15-by-15 box centred
 * on the position. Equality covers all four values, and toString writes them as longitude,
 * latitude, x, y on one line.
 */
package com.dalteren.intermapper.graph.graph2d.drawable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A simple drawable representation of a triangulation benchmark
 */
public class Benchmark {
	public static final int WIDTH = 15;
	public static final int HEIGHT = 15;
	public static final int HALF_WIDTH = WIDTH / 2;
	public static final int HALF_HEIGHT = HEIGHT / 2;

	private final int x;
	private final int y;
	private final double latitude;
	private final double longitude;

	public Benchmark(int mapX, int mapY, double lat, double lng) {
		x = mapX;
		y = mapY;
		latitude = lat;
		longitude = lng;
	}

	public void paint(Component c, Graphics g) {
		// With WIDTH and HEIGHT of 15, the filled triangle runs from x - 6 to x + 6, with its apex
		// at y - 6 and its base at y + 5.
		int[] xPoints = { x - (WIDTH / 2) + 1, x,
				x + (WIDTH / 2) - 1, };
		int[] yPoints = { y + (HEIGHT / 2) - 2, y - (HEIGHT / 2) + 1,
				y + (HEIGHT / 2) - 2, };

		g.setColor(Color.white);
		g.fillPolygon(xPoints, yPoints, xPoints.length);

		// The outlined base then spans x - 7 to x + 7, the full half width.
		xPoints[0]--; // get the outside corners, not the insides
		xPoints[2]++;

		g.setColor(Color.black);
		g.drawPolygon(xPoints, yPoints, xPoints.length);
		// The crosshair runs from y - 7 to y + 6 vertically and from x - 7 to x + 7 horizontally.
		g.drawLine(x, y - HALF_HEIGHT, x, y + HALF_HEIGHT - 1);
		g.drawLine(x - HALF_WIDTH, y, x + HALF_WIDTH, y);
	}

	public boolean contains(int cx, int cy) {
		// Bounds are inclusive, so a point exactly 7 pixels from the centre still counts as
		// inside.
		return (cx >= x - HALF_WIDTH) && (cx <= x + HALF_WIDTH)
				&& (cy >= y - HALF_HEIGHT) && (cy <= y + HALF_HEIGHT);
	}

	public boolean intersects(Rectangle r) {
		// Comparisons are strict, so a rectangle that only touches the box edge at x ± 7 or y ± 7
		// does not intersect.
		return ((r.x + r.width) > (x - HALF_WIDTH))
				&& ((r.y + r.height) > (y - HALF_HEIGHT))
				&& ((r.x) < (x + HALF_WIDTH)) && ((r.y) < (y + HALF_HEIGHT));
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public boolean equals(Object o) {
		boolean equal;

		if (o instanceof Benchmark) {
			Benchmark other = (Benchmark) o;
			equal = ((x == other.x) && (y == other.y)
					&& (latitude == other.latitude) && (longitude == other.longitude));
		} else {
			equal = false;
		}

		return equal;
	}

	@Override
	public int hashCode() {
		// The sum is computed in double and then truncated to int.
		return (int) (31 * (31 * (31 * x + y) + latitude) + longitude);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(20);

		builder.append(longitude);
		builder.append(',');
		builder.append(latitude);
		builder.append(',');
		builder.append(x);
		builder.append(',');
		builder.append(y);
		builder.append('\n');

		return new String(builder);
	}
}
