package com.dalteren.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.SwingConstants;

/**
 * Provides a vertical layout that places components in a column one above
 * another.  In some ways, this is the vertical equivalivent to FlowLayout.<br>
 * The widths of components are limited to the width of the container and
 * the heights are determined by their preferred heights.<br>
 * If there are more components than can fit in the height allocated to the
 * layout, VerticalFlowLayout will resize the components so that they
 * approximately fit the container.
 */
public class VerticalFlowLayout implements LayoutManager
{
   /** The default gap between comopnents (8). */
   private static final int DEFAULT_VGAP = 8;

   /** The vertical gap between components. */
   private int vgap;

   /** The  horizontal alignment location. */
   private int hAlign;

   /** The vertical alignment location. */
   private int vAlign;

   /** If true, leaves an empty margin with a width or height
    * of vgap between the components and the edges of the container. */
   private boolean useGapAsExteriorPadding;

   /**
    * Creates a VerticalFlowLayout with the specified attributes.
    * The default alignment is {@link SwingConstants#CENTER} and
    * different sized components are allowed.
    * Components are placed using the default gap of 8 pixels between
    * each component and no border around the container is added.
    */
   public VerticalFlowLayout ()
   {
      // Centers the column both ways, leaves 8 pixels between components and adds no padding at
      // the container's edges.
      this( SwingConstants.CENTER, SwingConstants.CENTER, DEFAULT_VGAP );
   }
   /**
    * Creates a VerticalFlowLayout with the specified attributes.
    * The default alignment is {@link SwingConstants#CENTER} and
    * different sized components are allowed.
    * Components are placed using the specified gap between
    * each component and no border around the container is added.
    * @param gap the number of pixels between each component
    */
   public VerticalFlowLayout ( final int gap )
   {
      this( SwingConstants.CENTER, SwingConstants.CENTER, gap );
   }
   /**
    * Creates a VerticalFlowLayout with the specified alignments,
    * using the specified gap between components and no border around
    * the container.
    * @param hAlgn the horizontal alignment: {@link SwingConstants#LEFT},
    * {@link SwingConstants#RIGHT}, {@link SwingConstants#CENTER},
    * {@link SwingConstants#LEADING}, or {@link SwingConstants#TRAILING}
    * @param vAlgn the vertical alignment: {@link SwingConstants#TOP},
    * {@link SwingConstants#BOTTOM}, or {@link SwingConstants#CENTER}
    * @param gap the number of pixels between each component
    */
   public VerticalFlowLayout ( final int hAlgn, final int vAlgn, final int gap )
   {
      this( hAlgn, vAlgn, gap, false );
   }
   /**
    * Creates a VerticalFlowLayout with the specified alignments.
    * If true is passed as the last parameter, a border equal to the gap
    * size (as specified in the gap parameter) around the container is added.
    * @param hAlgn the horizontal alignment: {@link SwingConstants#LEFT},
    * {@link SwingConstants#RIGHT}, {@link SwingConstants#CENTER},
    * {@link SwingConstants#LEADING}, or {@link SwingConstants#TRAILING}
    * @param vAlgn the vertical alignment: {@link SwingConstants#TOP},
    * {@link SwingConstants#BOTTOM}, or {@link SwingConstants#CENTER}
    * @param gap the number of pixels between each component
    * @param useInsets add a border whose width and height equal the value
    * of the gap parameter between the components and the edges of the
    * container if true is passed; otherwise, no insets are added around
    * the container
    */
   public VerticalFlowLayout ( final int hAlgn, final int vAlgn,
                               final int gap, final boolean useInsets )
   {
      // The setters are final, so a subclass cannot override them while this constructor is still
      // running. Alignment values are stored without checking; at layout time, any value that is
      // not recognized falls back to centering.
      setHasInsets( useInsets );
      setVgap( gap );
      setHorizontalAlignment( hAlgn );
      setVerticalAlignment( vAlgn );
   }
   /**
    * Checks to see if a border with a width and height of the
    * gap is added around the edges of the container.
    * @return true if a border is added around the edges of the container;
    * otherwise, false is returned
    */
   public boolean hasInsets ()
   {
      return ( useGapAsExteriorPadding );
   }
   /**
    * Sets whether or not a border with a width and height of the gap
    * is added aroung the edges of the ocntainer.
    * @param useInsets add a border whose width and height equal the gap
    * between the components and the edges of the container otherwise, no
    * insets are added around the container is added
    * @see #getVgap()
    */
   public final void setHasInsets ( final boolean useInsets )
   {
      // Changing this flag does not trigger a layout; it takes effect the next time the container
      // is laid out or asked for its size.
      useGapAsExteriorPadding = useInsets;
   }
   /**
    * Returns the gap between components.
    * @return the number of pixels between each component
    * @see #setVgap(int)
    */
   public int getVgap ()
   {
      return ( vgap );
   }
   /**
    * Sets the gap between components.
    * @param gap the width and height for how much space to leave between
    * each component
    * @see #getVgap()
    * @see #setHasInsets(boolean)
    */
   public final void setVgap ( final int gap )
   {
      vgap = gap;
   }
   /**
    * Returns the horizontal alignment of the components.
    * @return {@link SwingConstants#LEFT}, {@link SwingConstants#RIGHT},
    * {@link SwingConstants#CENTER}, {@link SwingConstants#LEADING}, or
    * {@link SwingConstants#TRAILING}
    * @see #setHorizontalAlignment(int)
    */
   public int getHorizontalAlignment ()
   {
      return ( hAlign );
   }
   /**
    * Sets the horizontal alignment for each component.
    * @param align the horizontal alignment for this layout:
    * {@link SwingConstants#LEFT}, {@link SwingConstants#CENTER},
    * {@link SwingConstants#RIGHT}, {@link SwingConstants#LEADING},
    * or {@link SwingConstants#TRAILING}
    * @see #getHorizontalAlignment()
    */
   public final void setHorizontalAlignment ( final int align )
   {
      hAlign = align;
   }
   /**
    * Returns the vertical alignment of the components.
    * @return {@link SwingConstants#TOP}, {@link SwingConstants#BOTTOM},
    * or {@link SwingConstants#CENTER}
    * @see #setVerticalAlignment(int)
    */
   public int getVerticalAlignment ()
   {
      return ( vAlign );
   }
   /**
    * Sets the vertical alignment for this layout.
    * @param align {@link SwingConstants#TOP}, {@link SwingConstants#BOTTOM},
    * or {@link SwingConstants#CENTER}
    * @see #getVerticalAlignment()
    */
   public final void setVerticalAlignment ( final int align )
   {
      vAlign = align;
   }
   /**
    * This method has no effect because this layout manager does not
    * keep a list of components.  This layout uses the components on
    * demand by retrieving them from the container.  Dynamically adding
    * and removing components is handled by the layout automatically.
    * @param name the name of the component
    * @param c the component being added
    * @see #removeLayoutComponent(Component)
    */
   public void addLayoutComponent ( final String name, final Component c )
   {
      // DO NOTHING - this layout manager does not keep a list of components
   }
   /**
    * This method has no effect because this layout manager does not
    * keep a list of components.  This layout uses the components on
    * demand by retrieving them from the container.  Dynamically adding
    * and removing components is handled by the layout automatically.
    * @param c the component being added
    * @see #addLayoutComponent(String,Component)
    */
   public void removeLayoutComponent ( final Component c )
   {
      // DO NOTHING - this layout manager does not keep a list of components
   }
   /**
    * Returns the preferred dimensions for the container using this layout
    * manager to position its components.  The preferred dimensions this
    * method returns is the total height required to layout each of the
    * components using a vertical gap of the value returned by getVgap(),
    * and the maximum width of the components.
    * @param parent the container to be used for this layout
    * @return the preferred dimensions to layout the subcomponents of
    * the specified container
    */
   public Dimension preferredLayoutSize ( final Container parent )
   {
      // calculate the total area needed
      int width = 0;
      // If no component is visible, the height stays 0 and the trailing-gap removal below is
      // skipped. The result is then only the padding plus the container's insets.
      int height = 0;

      // determine width and height needed to layout all components
      if ( parent.getComponentCount() > 0 )
      {
         // sum the width and height for all components found
         for ( final Component comp : parent.getComponents() )
         {
            if ( comp.isVisible() )
            {
               final Dimension size = comp.getPreferredSize();
               // Each visible component adds its height plus one gap, and the last gap is taken
               // off after the loop. For example, heights 20 and 30 with gap 8 give 20+8+30+8 =
               // 66, minus 8 = 58. Invisible components add neither height nor gap.
               height += ( size.height + vgap );
               if ( width < size.width )
                  width = size.width;
            }
         }

         // remove the unneeded gap added onto the last component
         if ( height >= vgap )
            height -= vgap;
      }

      // add the size of the borders into the dimensions
      if ( hasInsets() )
      {
         // Exterior padding puts one gap on each side, so with the default gap the size grows by
         // 16 in each direction, e.g. 58 becomes 74.
         width += ( 2 * vgap );
         height += ( 2 * vgap );
      }

      // calculate the width and height needed for the container
      final Insets insets = parent.getInsets();
      // The container's own insets are added last, outside any gap padding.
      return ( new Dimension(
         width + insets.left + insets.right,
         height + insets.top + insets.bottom
      ) );
   }
   /**
    * Returns the minimum dimensions needed to layout this layout manager's
    * components, based on the minimum size of each component.
    * @param parent the container to be used for this layout
    * @return the minimum dimensions to layout the subcomponents of the
    * specified container
    */
   public Dimension minimumLayoutSize ( final Container parent )
   {
      // calculate the total area needed
      int width = 0;
      int height = 0;

      // determine width and height needed to layout all components
      if ( parent.getComponentCount() > 0 )
      {
         // sum the width and height for all components found
         for ( final Component comp : parent.getComponents() )
         {
            if ( comp.isVisible() )
            {
               // This mirrors preferredLayoutSize but uses minimum sizes; keep the two loops in
               // step.
               final Dimension size = comp.getMinimumSize();
               height += ( size.height + vgap );
               if ( width < size.width )
                  width = size.width;
            }
         }

         // remove the unneeded gap added onto the last component
         if ( height >= vgap )
            height -= vgap;
      }

      // add the size of the borders into the dimensions
      if ( hasInsets() )
      {
         width += ( 2 * vgap );
         height += ( 2 * vgap );
      }

      // calculate the width and height needed for the container
      final Insets insets = parent.getInsets();
      return ( new Dimension(
         width + insets.left + insets.right,
         height + insets.top + insets.bottom
      ) );
   }
   /**
    * Lays out the components dynamically set to this layout in the
    * specified container, using the width and height from each
    * component's preferred size and the alignment values to determine
    * where each component should be positioned.<br>
    * Note: For optimization purposes, the components are put into an
    * array as soon as this method is called and the array is not refreshed
    * even though it is possible for the components to be added or removed
    * asynchronously while the layout is being done.
    * @param parent the container to get insets and dimension information
    * for and whose components are laid out
    */
   public void layoutContainer ( final Container parent )
   {
      // check for components to layout
      if ( parent.getComponentCount() > 0 )
      {
         // get insets which represent borders to leave around the container
         final Insets parentInsets = parent.getInsets();
         // The available area excludes the container's insets. It becomes negative if the
         // container is smaller than its insets.
         final int parentWidth = parent.getWidth() -
                                 ( parentInsets.left +
                                   parentInsets.right );
         final int parentHeight = parent.getHeight() -
                                  ( parentInsets.top +
                                    parentInsets.bottom );

         // put all components into an array
         final Component[] children = parent.getComponents();
         // childSizes is indexed the same way as this array. Invisible children leave a null
         // entry, so both loops must use the same isVisible test before reading childSizes.
         final int numChildren = children.length;
         final Dimension[] childSizes = new Dimension[ numChildren ];

         // get the width and height for the components
         int columnWidth = 0;
         int columnHeight = 0;
         for ( int i = 0; i < numChildren; i++ )
         {
            // check if component is visible
            final Component comp = children[ i ];
            if ( comp.isVisible() )
            {
               // get maximum size for the components in the layout
               final Dimension size = comp.getPreferredSize();
               // The stored Dimension is modified in place below: its width is clamped here and
               // its height is reduced in the second loop.
               childSizes[ i ] = size;

               // check if the width exceeds the available space
               if ( size.width >= parentWidth )
                  size.width = parentWidth;

               // only use a component's width if it is bigger than the others
               if ( size.width > columnWidth )
                  columnWidth = size.width;

               // check if height exceeds avialable space and only need to
               // layout components that do not exceed the container's height
               if ( size.height >= parentHeight )
                  size.height = ( parentHeight - columnHeight );
               // A child at least as tall as the container has been cut to the height still left,
               // e.g. container 100 with 60 already used and a preferred height of 120 gives 40.
               // Each visible child then adds its height and one gap to the column.
               columnHeight += size.height + vgap;
            }
         }

         // determine vertical gap width, ignore horizontal gap on width
         if ( hasInsets() )
            columnHeight += vgap;
         else if ( columnHeight >= vgap )
            columnHeight -= vgap;

         // shrink the components - try to reduce them using their
         // preferred height so that they all fit in the container
         int delta = 0;
         int extra = 0;
         // columnHeight keeps its trailing gap when exterior padding is on and drops it otherwise.
         // Overflow is split by child index: 23 extra pixels over 5 children gives delta 4 and
         // extra 3, so indices 0 to 2 lose 5 pixels and the rest lose 4.
         if ( columnHeight > parentHeight )
         {
            delta = columnHeight - parentHeight;
            extra = delta % numChildren;
            delta /= numChildren;
         }

         // calculate the correct starting y value
         int columnY = 0;
         // For centering, leftover space is split evenly: a container height of 200 with a column
         // of 150 starts at 25.
         switch ( getVerticalAlignment() )
         {
            case SwingConstants.TOP:
               columnY = 0;
               break;

            case SwingConstants.BOTTOM:
               // start at the height adjusted by the bottom inset less the
               // height of the components so that row _ends_ at the
               // specified y location
               columnY = ( parentHeight -
                           parentInsets.bottom - columnHeight );
               break;

            default:
               // default to center since any other alignment value
               // passed to the constructor will trigger a default since
               // this method is only called when the layout is needed,
               // not when different alignment values are assigned before
               // the container needs layed out.
               columnY = ( ( parentHeight - columnHeight ) / 2 );
               break;
         }
         // add padding between the border and the component column
         columnY += parentInsets.top;
         // The start is offset by the top inset, and by one more gap when exterior padding is on.
         if ( hasInsets() )
            columnY += vgap;


         // calculate the correct starting x value
         int columnX = 0;
         // LEADING and TRAILING are resolved to LEFT or RIGHT from the container's component
         // orientation. After this point the switch and the placement loop only test for LEFT and
         // RIGHT.
         int hAlignment = getHorizontalAlignment();
         if ( hAlignment == SwingConstants.LEADING )
         {
            // set left or right alignment based on orientation
            if ( parent.getComponentOrientation().isLeftToRight() )
               hAlignment = SwingConstants.LEFT;
            else
               hAlignment = SwingConstants.RIGHT;
         }
         else if ( hAlignment == SwingConstants.TRAILING )
         {
            // set left or right alignment based on orientation
            if ( parent.getComponentOrientation().isLeftToRight() )
               hAlignment = SwingConstants.RIGHT;
            else
               hAlignment = SwingConstants.LEFT;
         }
         // For centering, a width of 300 with a column of 120 starts at 90.
         switch ( hAlignment )
         {
            case SwingConstants.LEFT:
               columnX = 0;
               break;

            case SwingConstants.RIGHT:
               // start at the width adjusted by the right inset subracted
               // to the width of the components so that column's right
               // edge will be at the specified x location
               columnX = ( parentWidth -
                           parentInsets.right - columnWidth );
               break;

            default:
               // default to center since any other alignment value
               // passed to the constructor will trigger a default since
               // this method is only called when the layout is needed,
               // not when different alignment values are assigned before
               // the container needs layed out.
               columnX = ( ( parentWidth - columnWidth ) / 2 );
               break;
         }
         // add padding between the border and the component column
         columnX += parentInsets.left;
         // The left inset and optional gap padding are applied after alignment, matching the
         // vertical start.
         if ( hasInsets() )
            columnX += vgap;

         // layout each component found
         int y = columnY;
         for ( int i = 0; i < numChildren; i++ )
         {
            // get component at index i and check if visible
            final Component comp = children[ i ];
            if ( comp.isVisible() )
            {
               // place component into the correct location
               final Dimension size = childSizes[ i ];
               // For example, a preferred height of 20 with delta 4 becomes 16, or 15 for an index
               // below extra. Heights never go below 4 pixels.
               size.height -= delta;

               // split the extra pixels evenly among the number
               // of components rather than just take them all
               // from the last component
               if ( i < extra )
                  size.height--;

               // check if the compoonent collapses
               if ( size.height <= 4 )
                  size.height = 4;

               // determine layout x and component width
               // For other alignments, each child is centered within the column width: a column of
               // 120 with a child of 80 is offset by 20.
               if ( hAlignment == SwingConstants.LEFT )
               {
                  comp.setBounds(
                     columnX, y,
                     size.width, size.height
                  );
               }
               else
               {
                  // set width and height
                  comp.setBounds(
                     columnX + ( ( columnWidth - size.width ) / 2 ),
                     y,
                     size.width, size.height
                  );
               }

               // adjust the y value to account for the height of the
               // component just layed out
               y += ( size.height + vgap );
            }
         } // for each child
      }
   } // layoutContainer
} // VerticalFlowLayout
