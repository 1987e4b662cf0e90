/*
 * Extends Swing's scroll pane layout with four optional extra areas. Left and right pieces share
 * the horizontal scroll bar's strip, and top and bottom pieces share the vertical bar's strip. The
 * areas arrive either from the owning pane at sync time or through string-keyed additions, and
 * they live in four fields that removal clears. layoutContainer lets the base layout place
 * everything first, then cuts each area out of the bar's bounds and gives the bar whatever
 * remains.
 */
package com.dalteren.gui.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneLayout;

public class CGenericScrollPaneLayout
  extends ScrollPaneLayout
{
  /**
   * Each slot holds at most one component; null means the area is absent and takes no space.
   */
  private Component mScrollAreaLeft;
  private Component mScrollAreaRight;
  private Component mScrollAreaTop;
  private Component mScrollAreaBottom;

  public void syncWithScrollPane( JScrollPane scrollPane )
  {
    // The base class picks up the standard parts first; the cast then fails for any pane that is
    // not a CGenericScrollPane.
    super.syncWithScrollPane( scrollPane );
    CGenericScrollPane scrollPaneEx = (CGenericScrollPane) scrollPane;
    mScrollAreaLeft = scrollPaneEx.getScrollArea( "SCROLL_AREA_LEFT" );
    mScrollAreaRight = scrollPaneEx.getScrollArea( "SCROLL_AREA_RIGHT" );
    mScrollAreaTop = scrollPaneEx.getScrollArea( "SCROLL_AREA_TOP" );
    mScrollAreaBottom = scrollPaneEx.getScrollArea( "SCROLL_AREA_BOTTOM" );
  } // end method syncWithScrollPane()

  public void addLayoutComponent( String s, Component c )
  {
    // A known key replaces its slot through addSingletonComponent, which removes a different
    // previous occupant from the parent; any other key goes to the base layout, which rejects keys
    // it does not know.
    if ( s.equals( "SCROLL_AREA_LEFT" ) )
    {
      mScrollAreaLeft = addSingletonComponent( mScrollAreaLeft, c );
    }
    else if ( s.equals( "SCROLL_AREA_RIGHT" ) )
    {
      mScrollAreaRight = addSingletonComponent( mScrollAreaRight, c );
    }
    else if ( s.equals( "SCROLL_AREA_TOP" ) )
    {
      mScrollAreaTop = addSingletonComponent( mScrollAreaTop, c );
    }
    else if ( s.equals( "SCROLL_AREA_BOTTOM" ) )
    {
      mScrollAreaBottom = addSingletonComponent( mScrollAreaBottom, c );
    }
    else
    {
      super.addLayoutComponent( s, c );
    }
  } // end method addLayoutComponent()

  public void removeLayoutComponent( Component c )
  {
    // Matches by identity and clears only the first slot holding the component; anything else is
    // passed to the base layout.
    if ( c == mScrollAreaLeft )
    {
      mScrollAreaLeft = null;
    }
    else if ( c == mScrollAreaRight )
    {
      mScrollAreaRight = null;
    }
    else if ( c == mScrollAreaTop )
    {
      mScrollAreaTop = null;
    }
    else if ( c == mScrollAreaBottom )
    {
      mScrollAreaBottom = null;
    }
    else
    {
      super.removeLayoutComponent( c );
    }
  } // end method removeLayoutComponent()

  public void layoutContainer( Container parent )
  {
    super.layoutContainer( parent );

    if ( hsb != null )
    {
      Rectangle hsbBounds = hsb.getBounds();
      // Keep the scroll bar at least three times as wide as it is tall
      int minThumbWidth = Math.max( hsb.getMinimumSize().width, hsbBounds.height * 3 );
      // The UI delegate's minimum also counts. availSpace is what the side areas may take without
      // shrinking the bar below this width: a bar 300 wide and 16 tall with smaller other minimums
      // leaves 300 - 48 = 252.
      if ( hsb.getUI() != null )
      {
        minThumbWidth = Math.max( minThumbWidth, hsb.getUI().getMinimumSize( hsb ).width );
      }
      int availSpace = hsbBounds.width - minThumbWidth;
      // Try to give left and right scroll areas their preferred sizes
      int prefLeftRight = 0;
      int prefLeftScrollAreaWidth = 0;
      int prefRightScrollAreaWidth = 0;
      if ( mScrollAreaLeft != null )
      {
        prefLeftScrollAreaWidth = mScrollAreaLeft.getPreferredSize().width;
        prefLeftRight += prefLeftScrollAreaWidth;
      }
      if ( mScrollAreaRight != null )
      {
        prefRightScrollAreaWidth = mScrollAreaRight.getPreferredSize().width;
        prefLeftRight += prefRightScrollAreaWidth;
      }

      if ( prefLeftRight <= availSpace )
      {
        if ( mScrollAreaLeft != null )
        {
          mScrollAreaLeft.setBounds( hsbBounds.x,
                                     hsbBounds.y,
                                     prefLeftScrollAreaWidth,
                                     hsbBounds.height );
          hsbBounds.x += prefLeftScrollAreaWidth;
          hsbBounds.width -= prefLeftScrollAreaWidth;
        }

        if ( mScrollAreaRight != null )
        {
          hsbBounds.width -= prefRightScrollAreaWidth;
          // With no lower-right corner component and a vertical bar present, the vertical bar's
          // width is added back, so the right area moves into the corner beside it and the scroll
          // bar keeps that extra width.
          if ( ( lowerRight == null ) && ( vsb != null ) )
          {
            hsbBounds.width += vsb.getWidth();
          }
          mScrollAreaRight.setBounds( hsbBounds.x + hsbBounds.width,
                                      hsbBounds.y,
                                      prefRightScrollAreaWidth,
                                      hsbBounds.height );
        }
      }
      else
      {
        // Divide leftover space among the scroll area buttons
        int minWidth = 0;
        int minLeft = 0;
        int minRight = 0;
        if ( mScrollAreaLeft != null )
        {
          minLeft = mScrollAreaLeft.getMinimumSize().width;
          minWidth += minLeft;
        }
        if ( mScrollAreaRight != null )
        {
          minRight = mScrollAreaRight.getMinimumSize().width;
          minWidth += minRight;
        }
        // Each area starts at its minimum and gets the surplus over both minimums; a lone area
        // takes the whole surplus. For example, availSpace 40 with only a left area of minimum 10
        // gives 10 + 30 = 40. If the minimums exceed availSpace, the surplus is negative and the
        // widths fall below them.
        int availWidth = availSpace - minWidth;
        int leftWidth = minLeft + availWidth;
        int rightWidth = minRight + availWidth;
        if ( ( mScrollAreaLeft != null ) && ( mScrollAreaRight != null ) )
        {
          // With two areas the surplus is halved; a side that would pass its preferred width is
          // capped there. For example, availSpace 100, left min 20 pref 30, right min 20 pref 100:
          // both get 50, left caps at 30, right gets 20 + (100 - 50) / 2 = 45.
          availWidth /= 2;
          leftWidth = minLeft + availWidth;
          rightWidth = minRight + availWidth;
          if ( leftWidth > prefLeftScrollAreaWidth )
          {
            availWidth = ( availSpace - ( minRight + prefLeftScrollAreaWidth ) ) / 2;
            rightWidth = minRight + availWidth;
            leftWidth = prefLeftScrollAreaWidth;
          }
          else if ( rightWidth > prefRightScrollAreaWidth )
          {
            availWidth = ( availSpace - ( minLeft + prefRightScrollAreaWidth ) ) / 2;
            leftWidth = minLeft + availWidth;
            rightWidth = prefRightScrollAreaWidth;
          }
        }

        if ( mScrollAreaLeft != null )
        {
          mScrollAreaLeft.setBounds( hsbBounds.x, hsbBounds.y, leftWidth, hsbBounds.height );
          hsbBounds.x += leftWidth;
          hsbBounds.width -= leftWidth;
        }

        if ( mScrollAreaRight != null )
        {
          hsbBounds.width -= rightWidth;
          if ( ( lowerRight == null ) && ( vsb != null ) )
          {
            hsbBounds.width += vsb.getWidth();
          }
          mScrollAreaRight.setBounds( hsbBounds.x + hsbBounds.width,
                                      hsbBounds.y,
                                      rightWidth,
                                      hsbBounds.height );
        }
      }

      hsb.setBounds( hsbBounds );
    } // end if ( hsb != null )

    if ( vsb != null )
    {
      Rectangle vsbBounds = vsb.getBounds();

      // Top and bottom areas always get their preferred heights and the bar's full width; no
      // minimum is kept for the vertical bar.
      if ( mScrollAreaTop != null )
      {
        Dimension size = mScrollAreaTop.getPreferredSize();
        mScrollAreaTop.setBounds( vsbBounds.x,
                                  vsbBounds.y,
                                  vsbBounds.width,
                                  size.height );
        vsbBounds.y += size.height;
        vsbBounds.height -= size.height;
      }

      if ( mScrollAreaBottom != null )
      {
        Dimension size = mScrollAreaBottom.getPreferredSize();
        vsbBounds.height -= size.height;
        mScrollAreaBottom.setBounds( vsbBounds.x,
                                     vsbBounds.y + vsbBounds.height,
                                     vsbBounds.width,
                                     size.height );
      }

      vsb.setBounds( vsbBounds );
    } // end if ( vsb != null )
  } // end method layoutContainer()

} // end class CGenericScrollPaneLayout
