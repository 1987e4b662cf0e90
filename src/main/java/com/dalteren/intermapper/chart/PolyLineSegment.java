/*
 * Decodes a compact byte stream into a polyline and draws it, with an optional marker icon at each
 * point. createSegment reads a point count, then an x step and a y byte for each point. It merges
 * runs of equal steps into one line, keeping the dropped points so their markers can still be
 * drawn, and moves the caller's offset to the last point so the next segment starts there. The
 * segment is its own PathIterator: paint resets the index and appends itself to a cached
 * GeneralPath, which is rebuilt only when the transform's hash code changes.
 */
package com.dalteren.intermapper.chart;

import com.dalteren.kali.BinaryData;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.util.NoSuchElementException;

import javax.swing.Icon;

class PolyLineSegment
	extends Segment implements PathIterator {

	/**
	 * Only the first numPoints entries of x and y are vertices. The skipped arrays hold numSkipped
	 * merged points and may be null.
	 */
	private final int[] x;
	private final int[] y;
	private final int[] skippedX;
	private final int[] skippedY;
	private final int numPoints;
	private final int numSkipped;
	private final GeneralPath path;

	private boolean hilightFirstPoint = true;

	PolyLineSegment(int n, int[] xcoords, int[] ycoords) {
		this(n, xcoords, ycoords, null, null, 0);
	}

	PolyLineSegment(int n, int[] xcoords, int[] ycoords,
		int[] skippedXcoords, int[] skippedYcoords, int skippedCoords) {
		this.numPoints = n;
		this.x = xcoords;
		this.y = ycoords;
		this.skippedX = skippedXcoords;
		this.skippedY = skippedYcoords;
		this.numSkipped = skippedCoords;
		// pre-set the path array to match the ultimate size.
		this.path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, n);
	}

	// Extension of Segment /////////////////////////////////////////////////////////////////////////

	private int lastTransformID;

	public void paint(Graphics g, Icon highlight, AffineTransform transform) {
		if (transform != null) {
			// The transform's hash code keys the cached path. A transform with the same hash code
			// as the last one reuses the path already built.
			int hashcode = transform.hashCode();
			if (hashcode != lastTransformID) {
				path.reset();
				// append walks this iterator until isDone, so the index must go back to 0 or a
				// second append would add nothing.
				index = 0;
				path.append(this, false);
				path.transform(transform);
				lastTransformID = hashcode;
			}
		} else if (path.getCurrentPoint() == null) {
			index = 0;
			path.append(this, false);
		}
		((Graphics2D)g).draw(path);

		if (highlight != null) {
			if (transform != null) {
				// Markers use the raw x and only the y scaled by the transform's Y scale. For
				// example, y 100 at scale 0.5 is drawn at 50.
				double dy = transform.getScaleY();

				// With hilightFirstPoint false, the first vertex gets no marker.
				for (int i = hilightFirstPoint ? 0 : 1; i < numPoints; i++) {
					highlight.paintIcon(null, g, x[i], (int)(y[i] * dy));
				}
				if (skippedX != null && skippedY != null) {
					for (int i = 0; i < numSkipped; ++i) {
						highlight.paintIcon(null, g, skippedX[i], (int)(skippedY[i] * dy));
					}
				}
			}	else {
				for (int i = hilightFirstPoint ? 0 : 1; i < numPoints; i++) {
					highlight.paintIcon(null, g, x[i], y[i]);
				}

				if (skippedX != null && skippedY != null) {
					for (int i = 0; i < numSkipped; ++i) {
						highlight.paintIcon(null, g, skippedX[i], skippedY[i]);
					}
				}
			}
		}
	}

	public void setHilightFirstPoint(boolean b) {
		hilightFirstPoint = b;
	}

	// Implementation of PathIterator ///////////////////////////////////////////////////////////////

	private int index;

	public int getWindingRule() {
		return WIND_EVEN_ODD;
	}

	public boolean isDone() {
		return (index >= numPoints);
	}

	public void next() {
		++index;
	}

	/**
	 * The first vertex opens the path with MOVETO and every later one adds a LINETO. Calling this
	 * past the end throws NoSuchElementException.
	 */
	public int currentSegment(float[] coords) {
		if (isDone()) {
			throw new NoSuchElementException("line iterator out of bounds");
		}
		coords[0] = x[index];
		coords[1] = y[index];
		return (index == 0 ? SEG_MOVETO : SEG_LINETO);
	}

	public int currentSegment(double[] coords) {
		if (isDone()) {
			throw new NoSuchElementException("line iterator out of bounds");
		}
		coords[0] = x[index];
		coords[1] = y[index];
		return (index == 0 ? SEG_MOVETO : SEG_LINETO);
	}

	// utility //////////////////////////////////////////////////////////////////////////////////////

	protected static Segment createSegment(Point offset, BinaryData data) {

		// The count byte stores one less than the number of points, so a segment has 1 to 256
		// points, the first being the offset.
		int n = data.getNextUnsignedByte() + 1;
		int[] x = new int[n];
		int[] y = new int[n];
		// Each merge drops one earlier point, so at most n-1 points can be skipped.
		int[] skippedX = new int[n - 1];
		int[] skippedY = new int[n - 1];
		int skippedCoords = 0;

		int firstOffsetX = x[0] = offset.x;
		y[0] = offset.y;

		// decode points, merging a point into its successor when both lie on the same line
		int offsetX = firstOffsetX;
		int dx = 0;
		// Starting dy at Integer.MIN_VALUE keeps the first decoded point from being merged, since
		// there is no earlier step to match.
		int dy = Integer.MIN_VALUE;
		for (int i = 1; i < n; ++i) {
			int last_dx = dx;
			int last_dy = dy;
			dx = data.getNextUnsignedChar();
			offsetX += dx;
			x[i] = offsetX;

			// Flips the byte so that 0 becomes 255 and 255 becomes 0.
			y[i] = 0xFF - data.getNextUnsignedByte();

			dy = y[i] - y[i - 1];
			// A point merges into the next when both steps have the same dy and either dy is 0 or
			// the dx steps match. From (10,50) with steps (2,+5) three times, the middle points
			// (12,55) and (14,60) are skipped, leaving (10,50) and (16,65). Taking one from both i
			// and n makes the next point overwrite the same slot without reading any extra data.
			if (last_dy == dy && (dy == 0 || last_dx == dx)) {
				skippedX[skippedCoords] = x[i - 1];
				skippedY[skippedCoords++] = y[i - 1];
				x[i - 1] = x[i];
				y[i - 1] = y[i];
				--i;
				--n;
			}
		}

		// Set back arrays to just what we used.
		if (x.length > n) {
			int[] tmp = new int[n];
			System.arraycopy(x, 0, tmp, 0, n);
			x = tmp;
			tmp = new int[n];
			System.arraycopy(y, 0, tmp, 0, n);
			y = tmp;
			tmp = new int[skippedCoords];
			System.arraycopy(skippedX, 0, tmp, 0, skippedCoords);
			skippedX = tmp;
			tmp = new int[skippedCoords];
			System.arraycopy(skippedY, 0, tmp, 0, skippedCoords);
			skippedY = tmp;
		}

		// build line segment
		final Segment segment = new PolyLineSegment(n, x, y, skippedX, skippedY, skippedCoords);
		// The start and end are the first and last x of the segment.
		segment.setStart(firstOffsetX);
		segment.setEnd(offsetX);

		// update offset
		offset.x = offsetX;
		offset.y = y[n - 1];

		return segment;

	}

}
