/*
 * Renders the rows of a combo box popup with alternating colors. The cell shown in the closed
 * combo box (index below zero) gets the normal background, a selected row gets the list's
 * selection colors, and other rows get the odd-row or even-row color from GuiUtils. A main
 * background color can be stored and resolved like in IMComboBoxUI.
 */
package com.dalteren.gui.swing;

import com.dalteren.gui.GuiUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Combo box list renderer that paints alternating row colors.
 */

public class IMComboListRenderer extends BasicComboBoxRenderer.UIResource
 {
  /**
   * Kept in step with the renderer's preferred size by the two size setters.
   */
  private GradientButton selectedBtn = new GradientButton ("", GradientButton.USE_EMPTY_BORDER);
  static Color sharedBKColor = GuiUtils.getNormalBackground();
  private Color privateBkColor = null;

  public IMComboListRenderer() 
   {
    super();
    setHorizontalAlignment(JLabel.LEFT);
    setVerticalAlignment(JLabel.CENTER);
    selectedBtn.setHorizontalAlignment(JLabel.LEFT);

    setOpaque(true);
  } // IMComboListRenderer 

  @Override
  public void setPreferredSize(final Dimension size)
   {
    // The button is made 4 pixels shorter than the renderer.
    final Dimension dmSize = new Dimension( size.width, size.height - 4);
    selectedBtn.setPreferredSize(dmSize);
    super.setPreferredSize(size);
  } //  public void setPreferredSize(final Dimension size)

  public void setPreferredHeight(final int  height)
   {
    final Dimension size = this.getPreferredSize();
    // Example: requesting 20 stores 18. The next request for 20 again differs from 18, so the size
    // is applied again.
    if (size.height != height)
     {
      size.height = height - 2; 
      selectedBtn.setPreferredSize(size);
      super.setPreferredSize(size);
     } //  if (size.height != height  
  } //  public void setPreferredHeight(final int height)

  public void setMainBkColor ( Color bkColor)
   {
    privateBkColor = bkColor; 
  } //  public void setMainBkColor 

  protected Color getMainBkColor()
    {
     Color bkColor = privateBkColor;
     if (bkColor == null && GuiUtils.isGlobalStyleFileChanged())
      { sharedBKColor = GuiUtils.getButtonNScrollBarBaseColor( ); }

     if (bkColor == null)  bkColor = sharedBKColor;

     return bkColor;
    } //  protected Color getMainBkColor()

  @Override
  public Component getListCellRendererComponent( final JList list, final Object value, final int index, final boolean isSelected,
          final boolean cellHasFocus)
   {
    // BasicComboBoxRenderer returns itself, so the setBackground and setForeground calls below
    // change rv.
    final Component rv = super.getListCellRendererComponent(list, value, index, isSelected,
            cellHasFocus);

    // Index -1 is the display area of the closed combo box, not a popup row.
    if (rv != null && index < 0)
     {
      rv.setBackground (GuiUtils.getNormalBackground());
      return rv;
     } //  if (rv != null  &&  index < 0

    if (isSelected)
     {
     setBackground(list.getSelectionBackground());
      setForeground(list.getSelectionForeground());
      return rv;
     }
    else
     {
      // Example: index 3 gets the odd-row color, and index 0 or 2 gets the even-row color.
      if (index >= 0 && (index % 2) == 1 )
        setBackground( GuiUtils.getListOddRowColor() );
      else
        setBackground( GuiUtils.getListEvenRowColor() );
      
      setForeground(list.getForeground());
     } //  if (isSelected) ==

    
   return rv;
  } // getListCellRendererComponent

 } // IMComboListRenderer
