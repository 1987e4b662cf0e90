/*
 * Turns a versioned byte stream of strip chart commands into a singly linked chain of drawable
 * segments, and returns the chain with timing summary data in a SegmentChain. Each command either
 * moves a running pen offset or reads point data to build a polyline or vertical-line segment at
 * that offset. The first loop runs until one segment exists. The second loop appends later
 * segments at the chain's tail and tracks the newest start time and how far right the newest run
 * of data reaches. Subclasses supply painting; the base class holds the link to the next segment,
 * a start time, and start and end values.
 */
package com.dalteren.intermapper.chart;

import com.dalteren.kali.BinaryData;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;

/**
 * A piece of a strip chart. Segments form a singly linked chain that is
 * built from the binary strip chart data by createSegments().
 **/
public abstract class Segment
{
	//
	// Constants
	//

	public static final int MOVE_TO = 1;
	/**
	 * Command codes read from the stream. MOVE_TO and BACK_TO read an unsigned char x step and an
	 * unsigned byte y. SET_TIME and END_TIME read an unsigned int. END and any unknown code fall
	 * to the default case, read no operands, and do not stop parsing.
	 */
	public static final int BACK_TO = 2;
	public static final int LINE_XY = 3;
	public static final int LINE_YY = 4;
	public static final int SET_TIME = 5;
	public static final int END_TIME = 6;
	public static final int END = 0;


	//
	// Class variables
	//

	protected static final boolean DEBUG = false;


	//
	// Instance variables
	//

	protected Segment next;

	/**
	 * Nonzero only on a segment created right after a SET_TIME command, so it marks where a new
	 * time stamp begins.
	 */
	protected long startTime;
	protected int start;
	protected int end;


	//
	// Public methods
	//

	/**
	 * Paint the Segment into the specified Graphics.
	**/
	public abstract void paint(Graphics g, Icon fadeMap, AffineTransform at);

	public void setStart(int s) { start = s; }
	public int getStart() { return start; }
	public void setEnd(int e) { end = e; }
	public int getEnd() { return end; }

	public void setStartTime(long t) { startTime = t; }
	public long getStartTime() { return startTime; }


	// Chart startup code
	public static SegmentChain createSegments(BinaryData data)
	{
		// An empty stream yields null, not an empty chain.
		if (!data.hasNext()) {
			return null;
		}

		// Only version 0 is accepted; any other value throws before any segment is built.
		int version = (char) data.getNextUnsignedByte();

		if (version != 0) {
			throw new IllegalStateException("Unknown version of strip chart data format: " + version);
		}

		Point offset = new Point(0, 0);
		// Stays -1 when the stream holds no END_TIME command.
		long endTime = -1L;
		long startTime = 0L;
		Segment firstSeg = null;
		// A polyline highlights its first point only when the segment just before it was not a
		// vertical line.
		boolean hadPrevYYLine = false;


		// Commands before the first segment only adjust the pen offset and the times.
		while (data.hasNext() && (firstSeg == null)) {
			int segType = data.getNextUnsignedByte();

			switch (segType) {
				case MOVE_TO:
					offset.x += data.getNextUnsignedChar();
					// y is inverted from the byte, so byte 200 gives y 55 and byte 0 gives 255;
					// larger data values sit higher in AWT's downward y.
					offset.y = 255 - data.getNextUnsignedByte();
					break;

				case BACK_TO:
					// x can go negative if the backward step exceeds the current x.
					offset.x -= data.getNextUnsignedChar();
					offset.y = 255 - data.getNextUnsignedByte();
					break;

				case LINE_XY:
					firstSeg = PolyLineSegment.createSegment(offset, data);

					((PolyLineSegment) firstSeg).setHilightFirstPoint(!hadPrevYYLine);
					hadPrevYYLine = false;

					break;

				case LINE_YY:
					firstSeg = VerticalLineSegment.createSegment(offset, data);
					hadPrevYYLine = true;
					break;

				case SET_TIME:
					// A time stamp resets the pen to the origin, so later moves are relative to
					// the start of that time's run.
					startTime = data.getNextUnsignedInt();

					offset.x = 0;
					offset.y = 0;
					break;

				case END_TIME:
					endTime = data.getNextUnsignedInt();
					break;

				default:
					break;
			}
		} // while more segs


		// Starts as the last time stamp seen before the first segment, or 0 if there was none.
		long lastTime = startTime;
		int youngestPoint = -1;


		if (firstSeg != null) {
			// A pending time stamp is attached once, to the first segment, then cleared so no
			// later segment repeats it.
			if (startTime > 0) {
				firstSeg.setStartTime(startTime);
				startTime = 0;
			}

			Segment prevSegment = firstSeg;
			// The factory may already have linked further segments after the one it returns, so
			// walk to the tail before appending.
			Segment lastSegment = prevSegment.next;

			while (lastSegment != null) {
				prevSegment = lastSegment;
				lastSegment = prevSegment.next;
			}

			lastSegment = prevSegment;

			while (data.hasNext()) {
				int segType = data.getNextUnsignedByte();

				switch (segType) {
					case MOVE_TO:
						int delta;
						delta = data.getNextUnsignedChar();

						offset.x += delta;
						delta = data.getNextUnsignedByte();

						offset.y = 255 - delta;

						break;

					case BACK_TO:
						offset.x -= data.getNextUnsignedChar();
						offset.y = 255 - data.getNextUnsignedByte();
						break;

					case LINE_XY:
						lastSegment.next = PolyLineSegment.createSegment(offset, data);
						lastSegment = lastSegment.next;

						((PolyLineSegment) lastSegment).setHilightFirstPoint(!hadPrevYYLine);
						hadPrevYYLine = false;

						// A pending time stamp attaches to the first segment built after it.
						if (startTime > 0) {
							lastSegment.setStartTime(startTime);
							startTime = 0;
						}

						break;

					case LINE_YY:
						lastSegment.next = VerticalLineSegment.createSegment(offset, data);
						hadPrevYYLine = true;

						lastSegment = lastSegment.next;

						if (startTime > 0) {
							lastSegment.setStartTime(startTime);
							startTime = 0;
						}

						// Walk to the tail in case the vertical segment came with further linked
						// segments.
						while (lastSegment != null) {
							prevSegment = lastSegment;
							lastSegment = prevSegment.next;
						}

						lastSegment = prevSegment;

						break;

					case SET_TIME:
						startTime = data.getNextUnsignedInt();

						// A time newer than every earlier one becomes lastTime and clears
						// youngestPoint. The first older-or-equal stamp after it freezes
						// youngestPoint at the pen x reached so far. Example: times 100 and then
						// 50, with x at 300 when 50 arrives, gives youngestPoint 300.
						if (startTime > lastTime) {
							youngestPoint = -1;
							lastTime = startTime;
						}
						else if (youngestPoint < 0) {
							youngestPoint = offset.x;
						}

						offset.x = 0;
						offset.y = 0;
						break;

					case END_TIME:
						endTime = data.getNextUnsignedInt();
						break;

					default:
						break;

					}
			} // while more segs

			// If the stream ends while still inside the newest run, that run's final x is the
			// rightmost offset.
			if (youngestPoint < 0) {
				youngestPoint = offset.x;
			}
		}

		// With no segment found, the chain has a null head and youngestPoint -1.
		return new SegmentChain(firstSeg, lastTime, youngestPoint, endTime);
	}


	//
	// Helper class
	//

	public static class SegmentChain
	{
		//
		// Instance variables
		//

		private final Segment firstSegment;
		private final long endTime;
		private final long lastTime;
		private final int youngestPoint;

		//
		// Constructor
		//

		SegmentChain(Segment s, long l, int i, long end)
		{
			firstSegment = s;
			lastTime = l;
			youngestPoint = i;
			endTime = end;
		}


		//
		// Public methods
		//

		public Segment getFirstSegment() { return firstSegment; }
		public long getLastStartTime() { return lastTime; }
		/**
		 * Returns -1 when the stream held no segment.
		 */
		public int getRightmostOffset() { return youngestPoint; }
		public long getEndTime() { return endTime; }

	} // class SegmentChain

}
