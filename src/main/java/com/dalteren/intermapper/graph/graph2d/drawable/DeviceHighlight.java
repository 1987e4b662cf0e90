/*
 * Animated highlight drawn around a device. reset precomputes a set of nested double-line
 * rectangles. The group steps inward toward the device each time the shared ants offset changes.
 * The graph drives it through update, which erases the old outermost box and then paints the
 * current group. Once tick drops below zero, paint calls stop, which changes the highlight's
 * animation priority on the graph and repaints the area covered. intersects and getBounds report
 * the outermost box still drawn. main opens a test window where the highlight follows the mouse
 * and a fixed square turns red on overlap.
 */
package com.dalteren.intermapper.graph.graph2d.drawable;

import com.dalteren.gui.Paintable;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.graph.graph2d.Graph2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

public class DeviceHighlight implements Paintable
{
	public static final int MIN_PRIORITY = 0;
	/**
	 * Equal to MIN_PRIORITY, so there is a single priority level.
	 */
	public static final int MAX_PRIORITY = MIN_PRIORITY;
	//
	protected static final int MAX_TICKS = 6;
	protected static final int NUM_BOXES = 4;
	protected static final int STEP = 8;
	protected static final int HALF_STEP = STEP / 2;
	//
	protected Graph2D graph;
	protected int[] x = new int[ MAX_TICKS ],
	                y = new int[ MAX_TICKS ],
	                w = new int[ MAX_TICKS ],
	                h = new int[ MAX_TICKS ];
	/**
	 * Index of the outermost box drawn: MAX_TICKS before the first step and below zero once
	 * finished.
	 */
	protected int tick;
	protected int last_ant_offset;
///////////////////////////////////////////////////////////
	private DeviceHighlight( Rectangle r )
	{
		reset( r );
	}
///////////////////////////////////////////////////////////
	DeviceHighlight( Device d )
	{
		this( d.getBounds() );
		graph = d.getGraph2D();
	}
///////////////////////////////////////////////////////////
	public int priority()
	{
		return MIN_PRIORITY;
	}
///////////////////////////////////////////////////////////
	public int maxPriority()
	{
		return MAX_PRIORITY;
	}
///////////////////////////////////////////////////////////
	public void reset( Rectangle r )
	{
	    // Starts beyond the last box, so erase draws nothing until paint has stepped once.
	    tick = MAX_TICKS;
		int n = NUM_BOXES;
		int m = STEP;
		int i = 0;
		// Each box grows by HALF_STEP on every side: for r = (50,50,50,50), box 0 is
		// (46,46,58,58), box 1 is (42,42,66,66) and box 5 is (26,26,98,98).
		while( i < MAX_TICKS ) {
			x[i] = r.x - n;
			y[i] = r.y - n;
			w[i] = r.width + m;
			h[i] = r.height + m;
			n += HALF_STEP;
			m += STEP;
			i++;
		}
		last_ant_offset = STEP + 1;
	}
///////////////////////////////////////////////////////////
	public void update( Graphics g, Color erase_color )
	{
		erase( g, erase_color );
		paint( g );
	}
///////////////////////////////////////////////////////////
	public void erase( Graphics g, Color erase_color )
	{
		// Erases only the box at the current tick. The following paint steps tick down and redraws
		// the smaller boxes in black, so this is the only one left uncovered.
		if( tick >= 0 && tick < MAX_TICKS ) {
			g.setColor( erase_color );
			Graphics2D g2 = (Graphics2D)g;
			g2.setStroke( DEFAULT_STROKE );
			drawHighlight( g2, x[ tick ], y[ tick ], w[ tick ], h[ tick ] );
		}
	}
///////////////////////////////////////////////////////////
	public void paint( Graphics g )
	{
		// Steps only when the ants offset has moved since the last paint, so repaints in between
		// redraw the same boxes.
		if( AntsFactory.getOffset() != last_ant_offset ) {
			tick--;
		}
		if( tick >= 0 ) {
			g.setColor( Color.black );
			Graphics2D g2 = (Graphics2D)g;
			g2.setStroke( DEFAULT_STROKE );
			// Draws up to NUM_BOXES boxes from tick inward: tick 5 draws boxes 5 to 2, and tick 1
			// draws boxes 1 and 0.
			int begin = Math.max( tick - NUM_BOXES + 1, 0 );
			for( int i = tick; i >= begin; i-- ) {
				drawHighlight( g, x[ i ], y[ i ], w[ i ], h[ i ] );
			}
			last_ant_offset = AntsFactory.getOffset();
		} else {
			stop();
		}
	}
///////////////////////////////////////////////////////////
	public static void drawHighlight( Graphics g, int x, int y, int w, int h )
	{
		// Two concentric outlines one pixel apart; nothing is drawn for a zero or negative size.
		if( w > 0 && h > 0 ) {
			// outer rectangle
			g.drawRect( x, y, w, h );
			// inner rectangle
			g.drawRect( x + 1, y + 1, w - 2, h - 2 );
		}
	}
///////////////////////////////////////////////////////////
	public boolean intersects( Rectangle r )
	{
		// Before the first step tick is MAX_TICKS, so the largest box is tested; once tick is
		// negative the result is false.
		int i = tick >= MAX_TICKS ? MAX_TICKS - 1 : tick;
		return ( tick >= 0 && r.x + r.width > x[ i ] && r.y + r.height > y[ i ]
						&& r.x < x[ i ] + w[ i ] && r.y < y[ i ] + h[ i ] );
	}
///////////////////////////////////////////////////////////
	public Rectangle getBounds()
	{
		int i = tick >= MAX_TICKS ? MAX_TICKS - 1 : tick;
		return tick >= 0 ? new Rectangle( x[ i ], y[ i ], w[ i ], h[ i ] ) : new Rectangle();
	}
///////////////////////////////////////////////////////////
	public void stop()
	{
		// Repaints the largest box, which contains every box drawn, shifted by the graph's
		// offsets.
		graph.changeAnimationPriority( priority(), -1, this );
		graph.repaint( x[ MAX_TICKS - 1 ] - graph.getOffsetX(),
			y[ MAX_TICKS - 1 ] - graph.getOffsetY(),
			w[ MAX_TICKS - 1 ], h[ MAX_TICKS - 1 ] );
	}
///////////////////////////////////////////////////////////
	public static void main( String[] args )
	{
		JFrame jf = new JFrame( "DeviceHighlight intersection test" );
		jf.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
		jf.setContentPane( new TestCanvas() );
		jf.setSize( 800, 800 );
		jf.setVisible( true );
	}
///////////////////////////////////////////////////////////
	private static class TestCanvas extends JPanel
	{
		private final DeviceHighlight highlight = new DeviceHighlight( new Rectangle( 50, 50, 50, 50 ) );
		private final Rectangle r = new Rectangle( 50, 50, 100, 100 );
///////////////////////////////////////////////////////////
		TestCanvas()
		{
			super( null );
			setOpaque( true );
			setBackground( Color.white );
			//
			MouseHandler mh = new MouseHandler();
			addMouseListener( mh );
			addMouseMotionListener( mh );
		}
///////////////////////////////////////////////////////////
		public void reshape( int x, int y, int w, int h )
		{
			super.reshape( x, y, w, h );
			// Keeps the 100x100 test square centred as the panel resizes.
			r.setLocation( w / 2 - 50, h / 2 - 50 );
		}
///////////////////////////////////////////////////////////
		public void paintComponent( Graphics g )
		{
			super.paintComponent( g );
			// Red while the highlight's outer box overlaps the square.
			Color color = highlight.intersects( r ) ? Color.red : Color.black;
			g.setColor( color );
			g.drawRect( r.x, r.y, r.width, r.height );
			//
			highlight.paint( g );
		}
///////////////////////////////////////////////////////////
		public void setNewLocation( Point p )
		{
			// Restarts the animation on a 50x50 box centred on the mouse.
			highlight.reset( new Rectangle( p.x - 25, p.y - 25, 50, 50 ) );
			repaint();
		}
	}
///////////////////////////////////////////////////////////
	private static class MouseHandler extends MouseInputAdapter
	{
		public void mouseMoved( MouseEvent me )
		{
			drawHighlight( (TestCanvas)me.getComponent(), me.getPoint() );
		}
///////////////////////////////////////////////////////////
		public void mouseEntered( MouseEvent me )
		{
			drawHighlight( (TestCanvas)me.getComponent(), me.getPoint() );
		}
///////////////////////////////////////////////////////////
		public void mouseExited( MouseEvent me )
		{
			drawHighlight( (TestCanvas)me.getComponent(), me.getPoint() );
		}
///////////////////////////////////////////////////////////
		private void drawHighlight( TestCanvas c, Point p )
		{
			c.setNewLocation( p );
		}
	}
}
