package com.dalteren.gui;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.NoSuchElementException;

/**
 * <p>
 * This class represents a line drawn from one point to another.
 * </p>
 * 
 * @see com.dalteren.gui.CGraphics
 */

public class Line
    implements Shape, Cloneable, PathIterator
{
    /**
     * The x coordinate of the first point.
     */

    protected int x1;

    /**
     * The y coordinate of the first point.
     */

    protected int y1;

    /**
     * The x coordinate of the second point.
     */

    protected int x2;

    /**
     * The y coordinate of the second point.
     */

    protected int y2;
    
    /**
     * The path iterator transform.
     */
    
    private AffineTransform affine;

    /**
     * <p>
     * Creates a new <code>Line</code> with a starting point at (0, 0) and
     * ending point at (0, 0).
     * </p>
     */

    public Line()
    {
    }

    /**
     * <p>
     * Creates a new <code>Line</code> with a starting point at
     * ( <code>x1</code>, <code>y1</code> ) and ending point at ( <code>x2</code>,
     * <code>y2</code>).
     * </p>
     * 
     * @param x1
     *            the x coordinate of the first point
     * @param y1
     *            the y coordinate of the first point
     * @param x2
     *            the x coordinate of the second point
     * @param y2
     *            the y coordinate of the second point
     */

    public Line( int x1 , int y1 , int x2 , int y2)
    {
        // Delegates so every constructor stores coordinates the same way as later setLine calls.
        setLine( x1 , y1 , x2 , y2);
    }

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return "( "+this.x1+", "+this.y1+" )-( "+this.x2+", "+this.y2+" )";
	}
	
	/**
	 * <p>Returns the x coordinate of the first point.</p>
	 * 
	 * @return	the x coordinate of the first point
	 */
	public int getX1()
	{
		return this.x1;
	}
	
	/**
	 * <p>Returns the y coordinate of the first point.</p>
	 * 
	 * @return	the y coordinate of the first point
	 */
	public int getY1()
	{
		return this.y1;
	}
	
	/**
	 * <p>Returns the x coordinate of the second point.</p>
	 * 
	 * @return	the x coordinate of the second point
	 */
	public int getX2()
	{
		return this.x2;
	}
	
	/**
	 * <p>Returns the y coordinate of the second point.</p>
	 * 
	 * @return	the y coordinate of the second point
	 */
	public int getY2()
	{
		return this.y2;
	}
	
	/**
	 * Returns the first point.
	 */
	public Point getStart()
	{
	    return getStart( null );
	}
	
	/**
	 * Returns the first point, stored in <code>point</code> if it is not <code>null</code>.
	 */
	public Point getStart( Point point )
	{
	    if (point == null)
	        return new Point( this.x1 , this.y1);

	    point.x = this.x1;
	    point.y = this.y1;
	    
	    return point;
	}
	
	/**
	 * Returns the second point.
	 */
	public Point getEnd()
	{
	    return getEnd( null );
	}
	
	/**
	 * Returns the second point, stored in <code>point</code> if it is not <code>null</code>.
	 */
	public Point getEnd( Point point )
	{
	    if (point == null)
	        return new Point( this.x2 , this.y2);
	    
	    point.x = this.x2;
	    point.y = this.y2;
	    
	    return point;
	}
	
	/**
	 * <p>Sets the location of the line.</p>
	 * 
	 * @param x1  	the new x coordinate of the first point
	 * @param y1	the new y coordinate of the first point
	 * @param x2  	the new x coordinate of the second point
	 * @param y2	the new y coordinate of the second point
	 */
	public void setLine( int x1 , int y1 , int x2 , int y2 )
	{
	    this.x1 = x1;
	    this.y1 = y1;
	    this.x2 = x2;
	    this.y2 = y2;
	}
	
	public void setLine( Point p1 , Point p2 )
	{
	    // Both points must be non-null. Their coordinates are copied, so later changes to p1 or p2
	    // do not move this line.
	    setLine( p1.x , p1.y , p2.x , p2.y );
	}
	
	public void setLine( Line l )
	{
	    // getStart and getEnd allocate two temporary Points on each call. A null l throws
	    // NullPointerException.
	    setLine( l.getStart() , l.getEnd() );
	}
	
	/**
	 * A line encloses no area, so no point or rectangle is ever inside it. All four contains
	 * methods return false.
	 */
	public boolean contains( double x , double y)
	{
		return false;
	}

	public boolean contains( Point2D p)
	{
	    return false;
	}

	public boolean intersects( double x , double y , double w , double h)
	{
		return intersects( new Rectangle2D.Double( x , y , w , h ) );
	}

	public boolean intersects( Rectangle2D r)
	{
		// Delegates to Rectangle2D.intersectsLine, which tests the segment between the endpoints,
		// not the infinite line.
		return r.intersectsLine( this.x1 , this.y1 , this.x2 , this.y2);
	}

	public boolean intersects( Rectangle r)
	{
		// The integer Rectangle overload is routed to CGraphics rather than to the Rectangle2D
		// test above.
		return CGraphics.lineIntersectsRectangle( this.x1 , this.y1 , this.x2 , this.y2 , r );
	}

	public boolean contains( double x , double y , double w , double h)
	{
		return false;
	}

	public boolean contains( Rectangle2D r)
	{
	    return false;
	}
	
	/**
	 * <p>Returns the bounding rectangle of this line.</p>
	 * 
	 * @return  	the bounding rectangle
	 */
	public Rectangle getBounds()
	{
		// Endpoints may be in either order; the smaller coordinate becomes the origin and the
		// extent is the absolute difference. For (5,10)-(2,3) this gives x=2, y=3, width=3,
		// height=7. A horizontal or vertical line gets a zero height or width.
		Rectangle bounds = new Rectangle();
		
		if (this.x1 < this.x2)
		{
		    bounds.x = this.x1;
		    bounds.width = this.x2 - this.x1;
		}
		else
		{
			bounds.x = this.x2;
			bounds.width = this.x1 - this.x2;
		}
		
		if (this.y1 < this.y2)
		{
		    bounds.y = this.y1;
		    bounds.height = this.y2 - this.y1;
		}
		else
		{
		    bounds.y = this.y2;
		    bounds.height = this.y1 - this.y2;
		}
		
		return bounds;
	}
	
	/**
	 * <p>Returns the bounding rectangle of this line.</p>
	 * 
	 * @return  	the bounding rectangle
	 */
	public Rectangle2D getBounds2D()
	{

		// Same normalisation as getBounds, but the result is a Rectangle2D.Double, as Shape
		// requires.
		double x, y, width, height;
		
		if ( this.x1 < this.x2 )
		{
		    x = this.x1;
		    width = this.x2 - this.x1;
		}
		else
		{
			x = this.x2;
			width = this.x1 - this.x2;
		}
		
		if ( this.y1 < this.y2 )
		{
		    y = this.y1;
		    height = this.y2 - this.y1;
		}
		else
		{
		    y = this.y2;
		    height = this.y1 - this.y2;
		}

		return new Rectangle2D.Double( x , y , width , height);
	}
	
    /* (non-Javadoc)
     * @see java.awt.Shape#getPathIterator(java.awt.geom.AffineTransform)
     */
    public PathIterator getPathIterator( AffineTransform at)
    {
        // The line is its own iterator, so this call restarts the one shared traversal and
        // replaces its transform. Only one traversal per line can run at a time.
        setAffineTransform(at);
        return this;
    }
    
    /* (non-Javadoc)
     * @see java.awt.Shape#getPathIterator(java.awt.geom.AffineTransform, double)
     */
    public PathIterator getPathIterator( AffineTransform at, double flatness)
    {
        // Flatness is ignored because a single straight segment needs no flattening.
        setAffineTransform(at);
        return this;
    }
    
    public Object clone()
    {
        try
        {
            // Shallow copy; the clone also takes the current iterator position and the same
            // AffineTransform instance.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new InternalError();
        }
    }
    
    // PathIterator stuff follows here
    
    private int index = 2; // Not coords type, just anything other than 0 or 1

    /**
     * Sets the internal affine transformation to <code>at</code>
     * and resets the iterator to the beginning of the path.
     */
    public void setAffineTransform( AffineTransform at )
    {
        // A null transform is allowed; the segment methods then return untransformed coordinates.
        affine = at;
        index = 0;
    }

    /**
     * @return the winding rule for determining the interior of the path.
     * @see PathIterator#WIND_NON_ZERO
     * @see PathIterator#WIND_EVEN_ODD
     */
    public int getWindingRule()
    {
        // With one open segment there is no interior, so the chosen rule never changes the result.
        return WIND_NON_ZERO;
    }

    /**
     * @return <code>true</code> if the line is finished iterating.
     */
    public boolean isDone()
    {
        // Index 0 yields the start point as SEG_MOVETO, 1 yields the end point as SEG_LINETO, and
        // anything above 1 is finished. A new Line starts at 2, so it reports done until
        // getPathIterator or setAffineTransform is called.
        return index > 1;
    }

    /**
     * Increments the iterator. 
     */
    public void next()
    {
        index++;
    }

    /**
     * Returns the current point of the line.
     * 
     * @param coords the array to place the current segment into.
     * @return the type of the current segment
     * @throws NoSuchElementException if the iteration has already passed the end.
     */
    public int currentSegment( float[] coords)
    {
        if (isDone())
        {
            // Also thrown for a new Line that has never had an iterator requested.
            throw new NoSuchElementException("line iterator out of bounds");
        }
        int type;
        if (index == 0)
        {
            // coords must hold at least two elements; only the first two are written.
            coords[0] = x1;
            coords[1] = y1;
            type = SEG_MOVETO;
        }
        else
        {
            coords[0] = x2;
            coords[1] = y2;
            type = SEG_LINETO;
        }
        if (affine != null)
        {
            // Transforms the single point in place in the caller's array.
            affine.transform(coords, 0, coords, 0, 1);
        }
        return type;
    }

    /**
     * Returns the current point of the line.
     * 
     * @param coords the array to place the current segment into.
     * @return the type of the current segment
     * @throws NoSuchElementException if the iteration has already passed the end.
     */
    public int currentSegment( double[] coords)
    {
        if (isDone())
        {
            throw new NoSuchElementException("line iterator out of bounds");
        }
        int type;
        if (index == 0)
        {
            coords[0] = x1;
            coords[1] = y1;
            type = SEG_MOVETO;
        }
        else
        {
            coords[0] = x2;
            coords[1] = y2;
            type = SEG_LINETO;
        }
        if (affine != null)
        {
            affine.transform(coords, 0, coords, 0, 1);
        }
        return type;
    }
}
