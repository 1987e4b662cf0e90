package com.dalteren.gui.swing;

import com.dalteren.CUtils;
import com.dalteren.gui.GuiUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.plaf.UIResource;

/**
 * A tool bar class with many convenient methods for a list panel.  This 
 * toolbar can also handle a specific right pane, which will always be placed 
 * on the far right of the toolbar.
 */
public final class ListToolBar extends JToolBar
{
	/** Create a new, empty tool bar. */
	public
	    ListToolBar()
    {
		// 5 matches neither NORTH nor TOP, so the default bar gets its separator line on its top
		// edge.
		this( 5 );
    }

	/** Create a new, empty tool bar. */
    public
	    ListToolBar(int loc)
    {
		super(HORIZONTAL);
        
		location = loc;
        
		this.setFloatable(false); //Always false!
        
		Border b;
    	// A bar at the top of a list draws its gray line at the bottom, and any other bar draws it
    	// at the top, so the line always faces the content.
    	if (location == javax.swing.SwingConstants.NORTH
            || location == javax.swing.SwingConstants.TOP)
			b = BorderFactory.createMatteBorder(0, 0, 1, 0, Color.gray);
		else
			b = BorderFactory.createMatteBorder(1, 0, 0, 0, Color.gray);
		setBorder( b );
        
		// Mac needed layout, as the Button style and insets don't match up to
        // the standard JToolBar layout rules.
        
        toolbarLsyout = new DefaultToolBarLayout();
        setLayout(toolbarLsyout);
    }

    // Override so we don't get changed to Vertical, by the program
	public
        void
	    setOrientation(int orientation)
    {
		// Any orientation other than HORIZONTAL throws, because the layout only places children in
		// a single row.
		if (orientation != javax.swing.SwingConstants.HORIZONTAL) {
			throw new IllegalArgumentException("ListToolBar only supports Horizontal orientation.");
        }
		super.setOrientation(orientation);
    }

	public
	    void
	    useAttachedBorder( JComponent attachedPane)
    {
		// The toolbar takes its border color from the pane's LineBorder, or uses gray otherwise.
		// It draws three sides and leaves open the side that touches the pane.
		Border attachedBorder = attachedPane.getBorder();
		Color toolbarBorderColor = Color.gray;
		if (attachedBorder instanceof LineBorder)
			toolbarBorderColor = ((LineBorder)attachedBorder).getLineColor();

		Border b;
    	if (location == javax.swing.SwingConstants.NORTH
            || location == javax.swing.SwingConstants.TOP)
			b = BorderFactory.createMatteBorder(1, 1, 0, 1, toolbarBorderColor);
		else
			b = BorderFactory.createMatteBorder(0, 1, 1, 1, toolbarBorderColor);
		setBorder( b );

        // Each call on Mac wraps the pane's current border in another compound border with a -1
        // bottom inset. Repeated calls therefore nest further.
        if (CUtils.isMac) {
            attachedPane.setBorder(
                      BorderFactory.createCompoundBorder(
                        BorderFactory.createEmptyBorder(0, 0, -1, 0),
                        attachedPane.getBorder())
                      );
        }
    }


	public
	    JPanel
	    addRightMostPane(JPanel pane)
    {
		rightMostPane = pane;
		// The pane goes in as the last child. layoutContainer places every child except the right
		// pane in the row, and the layout positions rightPane separately at the far right.
		add( rightMostPane, -1);
        if (toolbarLsyout != null) {
            toolbarLsyout.setRightMostPane(rightMostPane);
        }
		return rightMostPane;
    }

    public
        JPanel
        getRightMostPane() {
            return rightMostPane;
        }
            


	/*
	 * Add a button that pops-up a menu.
     */
	public
	    MenuButton
	    addMenu(Icon icon)
    {
		return addMenu( icon, -1);
    }

	public
	    MenuButton
	    addMenu(Icon icon, int index)
    {
		// The DualIcon shows the icon, a 3-pixel gap and a triangle. Because its icon is a
		// DualIcon, the layout never forces the common icon width on this button.
		MenuButton button = new MenuButton( new DualIcon( icon, IconFactory.getTriangleIcon(), 3 ) );
		addButton( button, index );
        button.setOpaque(false);
		return button;
    }


	public
		JButton
        addButton(Icon icon)
    {
		return addButton( icon, -1 );
    }

	public
		JButton
        addButton(Icon icon, int index)
    {
		JButton button = new JButton( icon );
		addButton( button, index );
        button.setOpaque(false);
		return button;
    }


	public
		void
        addButton(JButton button)
    {
		addButton( button, -1 );
    }

	public
	    void
	    addButton(JButton button, int index)
    {
		// These client properties are read by the Mac look and feel for segmented buttons. Every
		// button gets them, including fillers.
		button.putClientProperty("JButton.buttonType", "segmentedGradient");
		button.putClientProperty("JButton.segmentPosition", "middle");

        if (CUtils.isMac) {
            button.setFocusable(false);
        }
        
		// For example, a margin of (2, 14, 2, 14) becomes (2, 2, 2, 2), while a margin of (1, 1,
		// 1, 1) stays as it is.
		Insets buttonMargin = button.getMargin();

		// No matter which Look and Feel we've got, we want the icons very
		// close to one another, so the margins are capped at 2.
        
		buttonMargin.top = Math.min( buttonMargin.top, 2 );
		buttonMargin.left = Math.min( buttonMargin.left, 2 );
		buttonMargin.bottom = Math.min( buttonMargin.bottom, 2 );
		buttonMargin.right = Math.min( buttonMargin.right, 2 );
		button.setMargin( buttonMargin );

		add( button, index );
    }


	public void paintComponent( Graphics g )
    {
		// In the non-classic style the whole bar is filled with one color instead of being painted
		// by the look and feel.
		if ( GuiUtils.isIMClassicStyle() )
			super.paintComponent( g );
		else {
			final Graphics2D g2 = (Graphics2D) g;

			g2.setColor( GuiUtils.getListToolbarBackground() );
			g2.fillRect( 0, 0, getWidth(), getHeight() );
		}
	}

    /** Make a label that is left justified.  Very useful for adding Strings.
     */
	public
	    JLabel
	    addLabel(String text)
    {
		return addLabel( text, -1);
    }

	public
	    JLabel
	    addLabel(String text, int index)
    {
		JLabel label;

        // On Mac the text is shown by a filler button; the returned label
        // forwards setText() to it.
        if (CUtils.isMac) {
            // The returned label is never added to the bar on Mac. Only setText reaches the
            // screen, and other changes to the label have no visible effect.
            final Filler filler = new Filler();
			addButton( filler, index );
            filler.setHorizontalAlignment(JButton.LEADING);
            label = new JLabel(text) {
                @Override
                public void setText(String txt) {
                    filler.setText(txt);
                }
            };
            filler.setText(text);
        } else {
			label = new JLabel(text);
			label.setBorder( BorderFactory.createEmptyBorder(0,2,0,2) );
			label.setHorizontalTextPosition(JLabel.LEADING);
			add( label, index );
        }

		return label;
    }


	public
	    void
	    addStrut(int width)
    {
		// The filler is hidden except on Mac. The layout still counts hidden fillers, so they take
		// spare width on every platform. A width of -1 gives a preferred width of 0.
		Filler filler = new Filler(width);
		addButton(filler);
		filler.setVisible(CUtils.isMac);
    }

	public
	    void
	    addFiller()
    {
		addStrut( -1 );
    }

    public
        void
        setMinimumIconWidth(int w) {
            // The installed layout is only updated, and a value of 0 or less is then ignored. If
            // another layout has replaced it, a new one is built with w as given and then receives
            // the right pane.
            LayoutManager layout = getLayout();
            if (toolbarLsyout != null && 
                layout != null &&
                layout.equals(toolbarLsyout) ) {
              
                toolbarLsyout.setMinIconWidth(w);
            } else {
                toolbarLsyout = new DefaultToolBarLayout (w);
                setLayout (toolbarLsyout);
            }
            if (rightMostPane != null && toolbarLsyout.rightPane != rightMostPane) {
                // in case rightPane was set while layout was null
                toolbarLsyout.setRightMostPane(rightMostPane);
            }
        }

    /**
     * A filler object that acts similarly to Swing's strut concept.
     */
	protected final static class Filler extends FocusFreeJButton
	{
		private final int minWidth;

		public Filler() {
			this(-1);
		}

		public Filler(int minW)
		{
			minWidth = minW;

            // Strip key bindings and mouse listeners so the filler is inert.
            getInputMap().clear();
            // Removing the mouse listeners and clearing the key bindings leaves the filler inert,
            // so clicks on a spacer do nothing.
            for (MouseListener m : getMouseListeners()) {
                removeMouseListener(m);
            }
		}

		public Dimension getPreferredSize() {
			// The height of 0 keeps fillers from affecting the bar height. Only layoutContainer
			// gives them width.
			return new Dimension( Math.max(0, minWidth), 0 );
		}

		public Dimension getMinimumSize() {
			return new Dimension( Math.max(0, minWidth), 0 );
		}

		public Dimension getMaximumSize() {
			return new Dimension(Short.MAX_VALUE, 0);
		}
	}


	/**
	 * Layout that gives icon buttons a common width and spreads the
	 * leftover space over the fillers.
     */
	private static class DefaultToolBarLayout
    implements LayoutManager2, UIResource {

        /**
         * Mac segmented buttons need a larger floor than other look and feels.
         */
        private static final int MIN_HEIGHT = CUtils.isMac ? 21 : 12;
		private static final int MIN_ICON_WIDTH = CUtils.isMac ? 25 : 14;
        private int minIconWidth = 0;
        private JPanel rightPane = null;


        DefaultToolBarLayout () {
            this(MIN_ICON_WIDTH);
        }

		DefaultToolBarLayout(int minButtonSize)
		{
            minIconWidth = minButtonSize;
        }

        void setMinIconWidth (int iconWidth) {
            if (iconWidth > 0) {
                minIconWidth = iconWidth;
            }
        }
        
        void setRightMostPane(JPanel _rightPane) {
            rightPane = _rightPane;
        }

		/**
		 * The layout keeps no per-child state and reads the container's children on every pass.
		 */
		public void addLayoutComponent(String name, Component comp)
		{
        }


		public void addLayoutComponent(Component comp, Object constraints)
		{
        }
        
		public void removeLayoutComponent(Component comp)
		{
        }


		/**
		 * Fillers and hidden children add nothing. For example, with a minimum of 25, an icon-only
		 * button 30 wide raises the common width to 30. A 20-wide button counts at that width as
		 * well, so the two take 60.
		 */
		public Dimension preferredLayoutSize(Container target)
		{ 
			Dimension size = new Dimension();
			int numIconButtons = 0;

			// Grab the heights of all of the components, so we can maintain the
            // correct height for the icons.

			int height = MIN_HEIGHT;
            int iconWidth = minIconWidth;
            
			for ( Component c : target.getComponents() ) {
				if ( c == null || c instanceof Filler || !c.isVisible() ) continue;
                    
                Dimension prefSize = c.getPreferredSize();
                    
                // Expand the height if necessary
                    
                if ( prefSize.height > height ) height = prefSize.height;

                // Add in the size.
                    
                int compWidth = prefSize.width;

                if (c instanceof AbstractButton) {
                    AbstractButton button = (AbstractButton) c;

                    // Buttons narrower than the icon width, and icon-only
                    // buttons, are given the common icon width.
                    
                    if (prefSize.width < iconWidth) {
                        numIconButtons++;
                        compWidth = 0;
                    } else if (button.getIcon() != null && button.getText() == null) {   

                        if (!(button.getIcon() instanceof DualIcon)) {
                            numIconButtons++;
                            compWidth = 0;
                                
                            // The widest icon button sets the icon width
                            // for all of them.
                            
                            if (prefSize.width > iconWidth)  {
                                    iconWidth = prefSize.width;
                            }
                        }
                    }       
                }       
                size.width += compWidth;
            }       

            size.height = height;

            // Finally, make room for all of the icon-ish buttons

			size.width += (numIconButtons * iconWidth);

			Insets insets = target.getInsets();
			size.width += insets.left + insets.right;
			size.height += insets.top + insets.bottom;

            return size;
        }


		/**
		 * This mirrors preferredLayoutSize but uses each child's minimum size.
		 */
		public Dimension minimumLayoutSize(Container target)
		{
			Dimension size = new Dimension();
			int numIconButtons = 0;

			// Grab the heights of all of the components, so we can maintain the
            // correct height for the icons.

			int height = MIN_HEIGHT;
			int iconWidth = minIconWidth;
            
			for ( Component c : target.getComponents() ) {
				if ( c == null || c instanceof Filler || !c.isVisible() ) continue;
                    
                Dimension minSize = c.getMinimumSize();
                    
                // Expand the height if necessary
                    
                if ( minSize.height > height ) height = minSize.height;

                // Add in the size.
                    
                int compWidth = minSize.width;

                if (c instanceof AbstractButton) {
                    AbstractButton button = (AbstractButton) c;

                    // Buttons narrower than the icon width, and icon-only
                    // buttons, are given the common icon width.
                    
                    if (minSize.width < iconWidth) {
                        numIconButtons++;
                        compWidth = 0;
                    } else if (button.getIcon() != null && button.getText() == null) {   

                        if (!(button.getIcon() instanceof DualIcon)) {
                            numIconButtons++;
                            compWidth = 0;
                                
                            // The widest icon button sets the icon width
                            // for all of them.
                            
                            if (minSize.width > iconWidth)  {
                                    iconWidth = minSize.width;
                            }
                        }
                    }       
                }       
                size.width += compWidth;
            }       

            size.height = height;

            // Finally, make room for all of the icon-ish buttons

			size.width += (numIconButtons * iconWidth);

			Insets insets = target.getInsets();
			size.width += insets.left + insets.right;
			size.height += insets.top + insets.bottom;

			return size;
		}


		/**
		 * The height is the tallest visible maximum height, never below MIN_HEIGHT. Filler maxima
		 * are 0 high, and the width is unbounded.
		 */
		public Dimension maximumLayoutSize(Container target)
		{
			int height = MIN_HEIGHT;
			for ( Component c : target.getComponents() ) {
				if ( !c.isVisible() ) continue;
				Dimension maxSize = c.getMaximumSize();
				if ( maxSize.height > height ) height = maxSize.height;
			}
			return new Dimension( Short.MAX_VALUE, height );
		}


		public void layoutContainer(Container target)
		{
			Insets insets = target.getInsets();

            // Lay out all of the components, starting at the upper left, and
            // don't assign Fillers space until the end.  The space left over
            // is split evenly between the fillers.
                    
			int[] widths = new int[target.getComponentCount()];
			int[] buttonIndices = new int[ target.getComponentCount() ];
			int totalWidth = 0;
            int iconWidth = minIconWidth;
			int numFillers = 0;
            int numIconButtons = 0;
            int numMiscButtons = 0;

			for ( int i = 0 ; i < widths.length ; i++ ) {
				Component  c = target.getComponent( i );

                int compWidth;

				if (c == null) {
                    compWidth = 0;
                } else if (c instanceof Filler) {
					numFillers++;
                    // The markers are Short.MIN_VALUE for a filler and -1 for a button at the
                    // common icon width. Both are negative, so neither is added to totalWidth.
                    compWidth = Short.MIN_VALUE;
				} else if ( !c.isVisible() ) {
                    compWidth = 0;
                } else {        
                    Dimension prefSize = c.getPreferredSize();
    
                    compWidth = prefSize.width;

                    if (c instanceof AbstractButton) {
                        AbstractButton button = (AbstractButton) c;
                        String text = button.getText();

                        // Narrow buttons and icon-only buttons get the common
                        // icon width (marked with -1); other buttons are
                        // rechecked once the final icon width is known.

                        if (prefSize.width < iconWidth) {
                            numIconButtons++;
                            compWidth = -1;
                        } else if (button.getIcon() != null && (button.getText() == null || text.length()==0)) {   

                            if (!(button.getIcon() instanceof DualIcon)) {

                                numIconButtons++;
                                compWidth = -1;
                                
                                // The widest icon button sets the icon width
                                // for all of them.
                                
                                if (prefSize.width > iconWidth) {
                                    iconWidth = prefSize.width;
                                }
                            } else {
                                buttonIndices[numMiscButtons++] = i;
                            }
                        } else {       
                            buttonIndices[numMiscButtons++] = i;
                        }
                    }
                }

                widths[i] = compWidth;

                // Leave room for it.

                if (compWidth > 0) totalWidth += compWidth;
            }

            // A text button is widened only after the final icon width is known. For example, a
            // 28-wide text button becomes 30 when the icon width has grown to 30, and its own
            // width is taken back out of the total.
            for (int i=0; i<numMiscButtons; i++) {
               int compWidth = widths[ buttonIndices[i] ];
			   if (compWidth < iconWidth) {
					// Buttons narrower than the final icon width get the
					// icon width too.

					numIconButtons++;
					widths[ buttonIndices[i] ] = -1;
					totalWidth -= compWidth;
                }
            }

            // Add in the size needed for icon buttons.

			totalWidth += (numIconButtons * iconWidth);

			int extraWidth = target.getWidth() -
                (totalWidth + insets.left + insets.right);

			int fillerWidth = 0;
            int extraFiller = 0;
            
    		// Spare width is divided among the fillers. For example, 23 pixels over 2 fillers
    		// gives 11 each, plus the remainder of 1 to the first filler, so 12 and 11. Without
    		// spare width the fillers are 0 wide.
    		if (extraWidth > 0 && numFillers > 0) {
                fillerWidth = extraWidth / numFillers;
                extraFiller = extraWidth % numFillers;
            }

            // Place all of the components from left to right.

            int x = insets.left;
			int y = insets.top;
			int height = target.getHeight() - (insets.top + insets.bottom);

			// The right pane is not placed in this loop.
			for ( int i = 0 ; i < widths.length ; i++ )
			{
				int compWidth = widths[i];
                if (compWidth == -1) {
                    compWidth = iconWidth;
                } else if (compWidth == Short.MIN_VALUE) {
                    compWidth = fillerWidth;
                    if (extraFiller > 0) {
                        compWidth += extraFiller--;
                    }
                    if (i>=(widths.length-1)) {
                        ++compWidth;
                    }
                }

                Component c = target.getComponent(i);
				// Null children take no space and do not move x.
				if ( c != null && c != rightPane) {
                    c.setBounds( x, y, compWidth, height );
                    x += compWidth;
                }
            }

            if (rightPane != null && rightPane.isVisible()) {
                // There is a special pane at the very right, so we first
                // set the bounds to its PreferredSize, limited by the
                // width that is left.
                
                Dimension dmPane = rightPane.getPreferredSize();
                // The right pane gets its preferred width, capped by the room left after x, the
                // insets and a 4-pixel gap. It is aligned against the right inset.
                int lastWidth = Math.min(target.getWidth() - (x + insets.left + 
                                         insets.right + 4), dmPane.width);
                int lastX = target.getWidth() - lastWidth - insets.right;
                rightPane.setBounds(lastX, y, lastWidth, height);
            }
        }

		public float getLayoutAlignmentX(Container target)
		{
			return 0.5F;
		}

		public float getLayoutAlignmentY(Container target)
		{
			return 0.5F;
		}

		public void invalidateLayout(Container target)
		{
		}
   }

    private DefaultToolBarLayout toolbarLsyout = null;

	/**
	 * A utility class that shows two different icons.  One Icon is the inital 
	 * icon shown, and the second Icon shows after the first with a space in 
	 * between. Useful for a button that has both an icon image and a associated
	 * popup menu.
     */
	private static class DualIcon implements Icon
	{
		private final Icon mainIcon;
		private final Icon secondaryIcon;
		private final int iconGap;


		public DualIcon(Icon icon1, Icon icon2, int gap)
		{
			mainIcon = icon1;
			secondaryIcon = icon2;
			iconGap = gap;
		}

		public int getIconHeight() {
			return java.lang.Math.max( mainIcon.getIconHeight(), secondaryIcon.getIconHeight() );
		}

		/**
		 * For example, a 16-wide icon, a 3-pixel gap and a 7-wide triangle give 26.
		 */
		public int getIconWidth() {
			return mainIcon.getIconWidth() + iconGap + secondaryIcon.getIconWidth();
        }

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			int icon1X = x;
			int icon1Y = y;

			int icon2X = x + mainIcon.getIconWidth() + iconGap;
			int icon2Y = y;
			
			int maxHeight = secondaryIcon.getIconHeight();
			int height = mainIcon.getIconHeight();

			// The shorter icon is centered vertically. For example, with a 16-high main icon and
			// an 8-high secondary icon, the secondary is drawn 4 pixels lower.
			if ( maxHeight < height )
				icon2Y += (height - maxHeight) / 2;
			else
				icon1Y += (maxHeight - height) / 2;

			mainIcon.paintIcon( c, g, icon1X, icon1Y );
			secondaryIcon.paintIcon( c, g, icon2X, icon2Y );
        }
    }

	private JPanel	rightMostPane	= null;
	private final int location;
}
