package com.dalteren.gui.swing;

import com.dalteren.gui.GradientFactory;
import com.dalteren.gui.GuiUtils;
import com.dalteren.util.CSStyleFile;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Arrow button painted as a flat fill with a centred triangle and an optional partial border.
 * checkColorNSizeChanges caches gradients and clip areas between calls.
 */
public class IMArrowButton extends BasicArrowButton
{
  GradientPaint gradient_top = null;
  GradientPaint gradient_bottom = null;
  Area topArea = null;
  Area bottArea = null;
  Area clipArea = null;
  Color lastUsedBkColor = null;
  Color partialBorderColor = null;
  Dimension lastSize = null;
  boolean lastWasRolloverOrPressed = false;
  javax.swing.border.Border localBorder = BorderFactory.createLineBorder( GuiUtils.getNormalBackground() );

  /**
   * The main background color of the button (before all the gradients are applied).
   */
  Color mainColor;
  
  /**
   * Component that contains this particular button.
   */
  final JComponent theComp;
  /**
   * True if its in a JScrollBar... and the button is direction UP or DOWN.
   */
  final boolean inVertScrollbar;

  /**
   * Reference colors passed, with the normal background and white, to
   * CSStyleFile.getParallelColor.
   */
  static Color regularColor_sample = StringUtils.strToAwtColor( "#ededed", Color.gray );
  static Color arrowColor_sample = StringUtils.strToAwtColor( "#959595", Color.darkGray );
  static Color rollover_sample = StringUtils.strToAwtColor( "#afafaf", Color.gray );

  /**
   * Returns the background color for the button (not including gradients).
   * 
   * @param isRollover True if the mouse is over the button.
   * @param bPressed True if the button is pressed.
   * @return The color to fill the button with.
   */
  static Color getButtonColor( boolean isRollover, boolean bPressed )
  {
    Color bkColor = GuiUtils.getNormalBackground();
    Color colorRet = CSStyleFile.getParallelColor( bkColor, Color.white, regularColor_sample );
    // Pressed takes precedence over rollover. Each shifts the derived color by 8, darker or
    // lighter.
    if ( bPressed )
      colorRet = CSStyleFile.getDarkerColor( colorRet, 8 );
    else if ( isRollover )
      colorRet = CSStyleFile.getLighterColor( colorRet, 8 );

    return ( colorRet );
  }   // End of method getButtonColor

  IMArrowButton( JComboBox comboBox, Color _mainColor )
  {
    super( SwingConstants.SOUTH, UIManager.getColor( "ComboBox.buttonBackground" ), UIManager
        .getColor( "ComboBox.buttonShadow" ), UIManager.getColor( "ComboBox.buttonDarkShadow" ), UIManager
        .getColor( "ComboBox.buttonHighlight" ) );
    mainColor = _mainColor;
    setRequestFocusEnabled( false );
    // direction here is the field the superclass set from SOUTH, so the combo box arrow always
    // points down.
    setDirection( direction );
    setBackground( GuiUtils.getDisabledBackground() );
    setName( "ComboBox.arrowButton" );
    setBorder( null );
    setBorderPainted( false );    // Always set false, as we're doing our own border painting
    theComp = comboBox;
    inVertScrollbar = false;
  }   // End of ctor

  IMArrowButton( JSpinner spinner, int direction, Color _mainColor )
  {
    super( direction, UIManager.getColor( "ComboBox.buttonBackground" ), UIManager
        .getColor( "ComboBox.buttonShadow" ), UIManager.getColor( "ComboBox.buttonDarkShadow" ), UIManager
        .getColor( "ComboBox.buttonHighlight" ) );
    mainColor = _mainColor;
    setRequestFocusEnabled( false );
    setDirection( direction );
    setBackground( GuiUtils.getDisabledBackground() );
    setName( "ComboBox.arrowButton" );
    setBorder( null );
    setBorderPainted( false );    // Always set false, as we're doing our own border painting
    theComp = spinner;
    inVertScrollbar = false;
  }

  /**
   * The scrollbar form leaves focus, name and border at the superclass defaults. Only NORTH and
   * SOUTH count as vertical, which selects side-by-side gradient halves.
   */
  IMArrowButton( JScrollBar comp, int direction, Color _mainColor )
  {
    super( direction, UIManager.getColor( "ComboBox.buttonBackground" ), UIManager
        .getColor( "ComboBox.buttonShadow" ), UIManager.getColor( "ComboBox.buttonDarkShadow" ), UIManager
        .getColor( "ComboBox.buttonHighlight" ) );
    theComp = comp;
    inVertScrollbar = ( ( direction == SwingConstants.NORTH ) || ( direction == SwingConstants.SOUTH ) );
    mainColor = _mainColor;
  }   // End of method IMArrowButton

  /**
   * Allows you to update the main background color of the button.
   * 
   * @param mainBKColor New main background color.
   */
  public void updateMainBkColor( Color mainBKColor )
  {
    mainColor = mainBKColor;
    setBackground( GuiUtils.getDisabledBackground() );
    
    // The gradients are rebuilt from the new color on the next checkColorNSizeChanges call.
    // invalidate only marks layout and requests no repaint.
    gradient_top = null;
    gradient_bottom = null;
    invalidate();
  }   // End of method updateMainBkColor

  /**
   * Allows you to set the color of the partial borders on the arrow button.
   * 
   * @param _partialBorderColor Border color to use.
   */
  public void setPartialBorderColor( Color _partialBorderColor )
  {
    // Null turns partial border painting off. The new color shows at the next paint.
    partialBorderColor = _partialBorderColor;
  }   // End of method setPartialBorderColor

  /**
   * Checks if the button is a IMArrowButton.
   * 
   * @param button Button to check.
   * @return True if it is an IMArrowButton.
   */
  public static boolean isArrowButton( JButton button )
  {
    return ( ( button != null ) && ( button instanceof IMArrowButton ) );
  }   // End of method isArrowButton

  /**
   * Draws the regular border of the control however omitting the specified edge.
   * 
   * @param g Graphics context to draw upon.
   * @param w Width of the paint area.
   * @param h Height of the paint area.
   */
  protected void paintPartialBorder( Graphics g, final int w, final int h )
  {
    if ( partialBorderColor == null )
      return;
    g.setColor( partialBorderColor );

    int direction = getDirection();
    // Each direction draws its own subset of edges inside the w x h box; any other direction draws
    // nothing. E.g. w=16, h=20 puts the bottom line at y=19.
    switch ( direction )
    {
      case SwingConstants.NORTH:
        // Left + bottom:
        // Left line:
        g.drawLine( 0, 0, 0, h - 1 );

        // Bottom line:
        g.drawLine( 0, h - 1, w - 1, h - 1 );
      break;
      
      case SwingConstants.EAST:
        // Top + right:
        // Top line:
        g.drawLine( 0, 0, w - 1, 0 );

        // Right line:
        g.drawLine( w - 1, 0, w - 1, h - 1 );
      break;

      case SwingConstants.SOUTH:
        // Top + left + bottom:
        // Top line
        g.drawLine( 0, 0, w - 1, 0 );

        // Left line
        g.drawLine( 0, 0, 0, h - 1 );
        
        // Bottom line:
        g.drawLine( 0, h - 1, w - 1, h - 1 );
      break;
      
      case SwingConstants.WEST:
        // Top + right + left
        // Top line
        g.drawLine( 0, 0, w - 1, 0 );
        
        // Right line
        g.drawLine( w - 1, 0, w - 1, h - 1 );
        
        // Left line
        g.drawLine( 0, 0, 0, h - 1 );
      break;
    }
  }   // End of method paintPartialBorder

  /**
   * Paints a flat surface and an arrow with the currently set parameters.
   *
   * @param g Graphics context to paint within.
   */
  @Override
  public void paint( Graphics g )
  {
    int w = getSize().width;
    int h = getSize().height;
    Color origColor = g.getColor();
    boolean isPressed = getModel().isPressed();
    boolean isEnabled = isEnabled();
    Color bkColor = getButtonColor( getModel().isRollover(), getModel().isPressed() );

    // clear
    g.setColor( bkColor );
    // The fill starts at (1,1), leaving row 0 and column 0 to the partial border.
    g.fillRect( 1, 1, w - 1, h - 1 );

    if ( partialBorderColor != null )
      paintPartialBorder( g, w, h );
    
    // Below 5 pixels in either dimension, only the fill and border are drawn, with no arrow.
    if ( ( h < 5 ) || ( w < 5 ) )
    {
      g.setColor( origColor );
      return;
    }

    // Pressing shifts the arrow one pixel down and right. The translate is undone before the color
    // is restored.
    if ( isPressed )
      g.translate( 1, 1 );

    // ** Draws a triangle **
    int size = Math.min( ( h - 4 ) / 3, ( w - 4 ) / 3 );
    // Size is a third of the smaller inner extent, minus one, but at least 3. E.g. w=16, h=20
    // gives min(4,5)-1=3 drawn at (7,9); w=h=40 gives 11 at (15,15).
    size = Math.max( size - 1, 3 );

    // Paint the selected triangle in the front color
    Color arrowColor = CSStyleFile.getParallelColor( GuiUtils.getNormalBackground(), Color.white, arrowColor_sample );
    g.setColor( arrowColor );
    paintTriangle( g, ( w - size + 1 ) / 2, ( h - size + 1 ) / 2, size, direction, isEnabled );

    if ( isPressed )
      g.translate( -1, -1 );

    g.setColor( origColor );
  }   // End of method paint

  /**
   * Updates the gradients and clip areas for the current state and size of the button and
   * paints them, along with the highlight border when rolled over or pressed.
   * 
   * @param g2d Graphics context.
   * @param isPressed True if the button is down.
   * @param isRollover True if the mouse is over this button.
   * @param isEnabled True if the button can be interacted with.
   */
  void checkColorNSizeChanges( Graphics2D g2d, boolean isPressed, boolean isRollover, boolean isEnabled )
  {
    boolean colorChanged = false;
    Color backColor = GuiUtils.getButtonNScrollBarBaseColor( mainColor );
    if ( ( lastUsedBkColor == null ) || ( !lastUsedBkColor.equals( backColor ) ) )
    {
      colorChanged = true;
      lastUsedBkColor = backColor;
    }

    Dimension c = getSize();
    boolean sizeChanged = false;
    if ( ( lastSize == null ) || ( c.width != lastSize.width ) || ( c.height != lastSize.height ) )
    {
      lastSize = c;
      sizeChanged = true;
    }

    // Gradients are fetched on every call. Disabled outranks pressed, which outranks rollover.
    if ( !isEnabled )
    {
      gradient_top = GradientFactory.getGradient( "disabled", backColor, c.height, true,
          inVertScrollbar );
      gradient_bottom = GradientFactory.getGradient( "disabled", backColor, c.height, false,
          inVertScrollbar );
    }
    else if ( isPressed )
    {
      gradient_top = GradientFactory.getGradient( "pressed", backColor, c.height, true, inVertScrollbar );
      gradient_bottom = GradientFactory.getGradient( "pressed", backColor, c.height, false,
          inVertScrollbar );
    }
    else if ( isRollover )
    {
      gradient_top = GradientFactory
          .getGradient( "rollover", backColor, c.height, true, inVertScrollbar );
      gradient_bottom = GradientFactory.getGradient( "rollover", backColor, c.height, false,
          inVertScrollbar );
    }
    else
    {
      gradient_top = GradientFactory.getGradient( "normal", backColor, c.height, true, inVertScrollbar );
      gradient_bottom = GradientFactory.getGradient( "normal", backColor, c.height, false,
          inVertScrollbar );
    }

    Border border = theComp.getBorder();
    boolean isRolloverOrPressed = ( isPressed || isRollover );
    // Areas are rebuilt only when the size, the base color or the rollover/pressed state changed,
    // or when there is no clip yet.
    if ( sizeChanged || colorChanged || ( clipArea == null ) || ( lastWasRolloverOrPressed != isRolloverOrPressed ) )
    {
      int halfHeight = ( c.height / 2 );
      int halfWidth = ( c.width / 2 );
      // An odd extent gives the extra pixel to the second half; e.g. height 21 splits into 10 and
      // 11 rows.
      int otherHalfHeight = ( c.height - halfHeight );
      int otherHalfWidth = ( c.width - halfWidth );
      int addedShift = ( isRolloverOrPressed ? 1 : 0 );

      // The clip comes from theComp's round rect and is replaced only when the rollover/pressed
      // state flips.
      if ( ( border != null ) && ( border instanceof RoundRectBorder ) && ( lastWasRolloverOrPressed != isRolloverOrPressed ) )
      {
        RoundRectBorder rndBorder = (RoundRectBorder) border;
        Dimension parentSize = theComp.getSize();
        RoundRectangle2D.Float roundRect = rndBorder.cloneRoundRect( isRolloverOrPressed, parentSize.width,
            parentSize.height );
        clipArea = new Area( roundRect );

        // Shifting left by this amount maps the parent's rightmost columns onto this button. E.g.
        // a parent 120 wide with a 20-wide button gives 99, or 98 while rolled over or pressed.
        int shift = ( parentSize.width - c.width - 1 - addedShift );
        AffineTransform trans = new AffineTransform();
        trans.translate( -shift, 0.0 );
        clipArea.transform( trans );
        
        Color old = g2d.getColor();
        if ( isRolloverOrPressed )
          g2d.setPaint( rndBorder.getShadeColor() );
        else
          g2d.setPaint( rndBorder.getMainColor() );
        g2d.draw( clipArea );
        g2d.setColor( old );
      }
      lastWasRolloverOrPressed = isRolloverOrPressed;
      // Vertical scrollbar buttons split left and right; all others split top and bottom.
      if ( !inVertScrollbar )
        topArea = new Area( new Rectangle( 0, 0, c.width, halfHeight ) );
      else
        topArea = new Area( new Rectangle( 0, 0, halfWidth, c.height ) );
      if ( clipArea != null )
        topArea.intersect( clipArea );
      if ( !inVertScrollbar )
        bottArea = new Area( new Rectangle( 0, halfHeight, c.width, otherHalfHeight ) );
      else
        bottArea = new Area( new Rectangle( halfWidth, 0, otherHalfWidth, c.height ) );
      if ( clipArea != null )
        bottArea.intersect( clipArea );
    }
    if ( gradient_top != null )
    {
      g2d.setPaint( gradient_top );
      g2d.fill( topArea );
    }
    if ( gradient_bottom != null )
    {
      g2d.setPaint( gradient_bottom );
      g2d.fill( bottArea );
    }
    
    // The round border is switched to the focused color while hovered or pressed, and back to its
    // stored color otherwise.
    if ( ( border != null ) && ( border instanceof RoundRectBorder ) )
    {
      RoundRectBorder localBorder = (RoundRectBorder) border;
      if ( isRolloverOrPressed )
      {
        Color hilite = GuiUtils.getFocusedBorderColor( mainColor );
        localBorder.changeBorderColor( theComp, null, hilite, true, false, true );
      }
      else
        localBorder.storeOriginalColor( theComp, null, true );
    }

    if ( isRolloverOrPressed )
    {
      // Scrollbars get a darker outline plus an inset highlight; at w=16 they cover x 0..15 and
      // 1..14.
      if ( theComp instanceof JScrollBar )
      {
        g2d.setColor( backColor.darker() );
        g2d.drawRect( 0, 0, c.width - 1, c.height - 1 );
        
        Color hilite = GuiUtils.getFocusedBorderColor();
        g2d.setColor( hilite );
        g2d.drawRect( 1, 1, c.width - 3, c.height - 3 );
      }
      else if ( theComp instanceof JComboBox )
      {
        Color hilite = GuiUtils.getFocusedBorderColor();
        g2d.setColor( hilite );
        g2d.drawRect( 0, 0, c.width - 1, c.height - 1 );
      }
    }
  }   // End of method checkColorNSizeChanges
  
  /**
   * Returns true if the specified (x,y) area is within the button's bounds.  This method is
   * overridden from <code>JButton</code> so that only the button's own rectangle is considered
   * part of the button.
   * 
   * @param   x the x coordinate of the point
   * @param   y the y coordinate of the point
   * @return  true if the value of <code>(x,y)</code> is inside the button's bounds;
   *      false otherwise
   * @see     java.awt.Component#contains(int, int)
   */
  @Override
  public boolean contains( final int x, final int y ) 
  {
    // The right and bottom edges are excluded, so x equal to getWidth() is outside.
    return( ( x >= 0 ) && ( x < getWidth() ) && ( y >= 0 ) && ( y < getHeight() ) );
  }
}
