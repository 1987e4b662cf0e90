/*
 * Decodes a run of per-column value ranges from a binary stream into a chain of chart segments
 * linked through next, and draws the vertical ones. createSegment reads a column count and then a
 * pair of bytes for each column, storing each byte as 255 minus its value. A column whose two
 * values differ becomes a one-column VerticalLineSegment. Neighbouring columns with equal values
 * at one height are merged into a single two-point PolyLineSegment. The head of the chain is
 * returned, and the caller's Point is advanced past the columns read.
 */
package com.dalteren.intermapper.chart;

import com.dalteren.kali.BinaryData;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;

public class VerticalLineSegment extends Segment
{
	/**
	 * Top and bottom of the line in unscaled chart units, already flipped by createSegment.
	 */
	private final int y0, y1;
	
	/**
	 * Start and end are both set to x, so the segment covers a single column.
	 */
	private VerticalLineSegment(int x, int y0, int y1)
	{
		this.y0 = y0;
		this.y1 = y1;
		this.setStart(x);
		this.setEnd(x);
	}

	@Override
	public void paint(Graphics g, Icon missingData, AffineTransform scale)
	{
		if (scale != null)
		{
			// Only y is scaled; x is drawn as stored, and the scaled y values are truncated toward
			// zero.
			double ys = scale.getScaleY();
			g.drawLine(this.start, (int) (this.y0 * ys), this.end, (int) (this.y1 * ys));
		}
		else
			g.drawLine(this.start, this.y0, this.end, this.y1);
	}
	
	protected static Segment createSegment(Point coordinate, BinaryData data)
	{
		// One pair is read before the loop, so a count of 0 or 1 still reads one pair and advances
		// x by one.
		int numLines = data.getNextUnsignedByte();
		
		int x = coordinate.x;
		
		int ys = 255 - data.getNextUnsignedByte();
		int ye = 255 - data.getNextUnsignedByte();

		int[] xPoints = null;
		int[] yPoints = null;

 		Segment returnValue = null;
		Segment current = null;

 		if (ys == ye)
		{
			xPoints = new int[] { x, x };
			yPoints = new int[] { ys, ys };
		}
		else
		{
			returnValue = new VerticalLineSegment(x, ys, ye);
			current = returnValue;
		}
		
		// Example: at x=10 with pairs (255,255),(255,255),(200,100), columns 10 and 11 become one
		// flat line at y=0 and column 12 a vertical line from 55 to 155; coordinate.x ends at 13.
		x++;
		
		for (int i = 1; i < numLines; ++i)
		{	
			ys = 255 - data.getNextUnsignedByte();
			ye = 255 - data.getNextUnsignedByte();
 			
			if (ys == ye)	// horizontal line
			{
				if (yPoints != null && yPoints[0] != ys)	// height changed: close the current horizontal line
				{
					Segment p = new PolyLineSegment(2, xPoints, yPoints);
					xPoints = null;
					yPoints = null;

					if (returnValue == null)
					{
						returnValue = p;
					}

					if (current == null)
					{
						current = returnValue;
					}
					else
					{
						current.next = p;
						current = current.next;
					}
				}

				if (yPoints == null)	// new horizontal line
				{
					xPoints = new int[] { x, x };
					yPoints = new int[] { ys, ys };
				}
				else
				{
					xPoints[1] = x;	// merge the horizontal line segments
				}
			}
			else	// vertical line
			{
				if (yPoints != null)		// are we changing from a horizontal line to a vertical line?
				{
					Segment p = new PolyLineSegment(2, xPoints, yPoints);
					xPoints = null;
					yPoints = null;

					if (returnValue == null)
					{
						returnValue = p;
					}
					
					if (current == null)
					{
						current = returnValue;
					}
					else
					{
						current.next = p;
						current = current.next;
					}
				}

				if (current != null)
				{
					current.next = new VerticalLineSegment(x, ys, ye);
					current = current.next;
				}
			}

			x++;
		}

		// close a trailing horizontal line
		if (yPoints != null)
		{
			Segment p = new PolyLineSegment(2, xPoints, yPoints);
			xPoints = null;
			yPoints = null;
			
			if (returnValue == null)
			{
				returnValue = p;
			}
			
			if (current != null)
			{
				current.next = p; 
			}
		}
		
		coordinate.x = x;

		return returnValue;
	}
}
