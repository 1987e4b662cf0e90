/*
 * Styles single-line text fields with a rounded border and background colors from GuiUtils, and
 * keeps them in step with focus and the enabled state. installUI does this setup only for a
 * JTextField: it registers the UI as a focus listener, installs a RoundRectBorder and attaches a
 * FieldStateChangeListener, which sets the initial colors and reacts to enabled changes. The focus
 * handlers recolor whatever RoundRectBorder is on the field at the time, so other border types
 * receive no focus styling.
 */
package com.dalteren.gui.swing;

import com.dalteren.gui.GuiUtils;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicTextFieldUI;

//
//  1. gaining focus marks the border with the focus color,
//     losing focus restores the original border color
//
//  2. disabling the field switches to the disabled background and border
public class IMTextFieldUI  extends BasicTextFieldUI  implements FocusListener
{
	/**
	 * Set only in installUI; the focus handlers and updateMainBkColor dereference it, so they rely
	 * on installUI having run on a JTextField.
	 */
	private JTextField         textField;
	private RoundRectBorder    localBorder = null;
	private FieldStateChangeListener stateListener = null; 
    
	public static IMTextFieldUI createUI(JComponent c)
    {
        return new IMTextFieldUI();
    }
    
    public void installUI(JComponent c)
    {
        super.installUI(c);
        
        if (c instanceof JTextField)
        {
        	c.addFocusListener(this);
        	textField = (JTextField)c;
            int			   cornerRadius = 3;
            final Color    mainColor    = GuiUtils.getNormalBackground();

            // The border color is the normal background darkened once, with a corner radius of 3.
            localBorder = new RoundRectBorder(mainColor.darker(),cornerRadius,true,false);
            localBorder.adjustInsets(0,2,0,2);
            textField.setBorder(localBorder);
            textField.setForeground(GuiUtils.getTextForeground(textField));
            
            stateListener = new FieldStateChangeListener(textField);
            textField.addPropertyChangeListener(stateListener);
        }        
    }
    
	public void updateMainBkColor(Color mainBkColor)
	{
		// Without a border from installUI, only the colors are refreshed; when the border exists,
		// a null mainBkColor fails at darker().
		if (localBorder != null)
		{
			localBorder.setMainColor(textField,mainBkColor.darker());
			// The border is set again so the field picks up the recolored border.
			textField.setBorder(localBorder);
		}	
		textField.setForeground(GuiUtils.getTextForeground(textField));
		
		final Color nonEditableColor = GuiUtils.getNonEditableBackground();
    	final Color editableBkGround = GuiUtils.getEditableBackground();
    	final Color diabledColor = GuiUtils.getDisabledBackground();
		if (!textField.isEditable()) textField.setBackground(nonEditableColor);
		if (textField.isEnabled()) textField.setBackground(editableBkGround);
		else textField.setBackground(diabledColor);
	}
	
	static class FieldStateChangeListener implements  PropertyChangeListener
	{
		final JTextField  textField;
		
		FieldStateChangeListener(JTextField _field)
		{
			textField = _field;
			// Colors are applied at construction, so the field is already styled before any
			// property change arrives.
			textField.setForeground(GuiUtils.getTextForeground(textField));
			final Color nonEditableColor = GuiUtils.getNonEditableBackground();
	    	final Color editableBkGround = GuiUtils.getEditableBackground();
	    	final Color diabledColor = GuiUtils.getDisabledBackground();
			// set the background
			if (!textField.isEditable()) textField.setBackground(nonEditableColor);
			if (textField.isEnabled()) textField.setBackground(editableBkGround);
			else textField.setBackground(diabledColor);
		}
		
		/**
		 * Repeats the constructor's coloring with the current GuiUtils colors.
		 */
		void  updateBKColor(Color bkColor)
		{
			textField.setForeground(GuiUtils.getTextForeground(textField));
			final Color nonEditableColor = GuiUtils.getNonEditableBackground();
	    	final Color editableBkGround = GuiUtils.getEditableBackground();
	    	final Color diabledColor = GuiUtils.getDisabledBackground();
	    	if (!textField.isEditable()) textField.setBackground(nonEditableColor);
			if (textField.isEnabled()) textField.setBackground(editableBkGround);
			else textField.setBackground(diabledColor);
		}
		
		public void propertyChange(PropertyChangeEvent evt) 
		{
		    final String propertyName = evt.getPropertyName();
		    System.out.println(evt.getPropertyName() + " " + evt.getNewValue());
		    // Only the enabled property is handled, matched case-insensitively; Swing fires it
		    // with Boolean old and new values.
		    if (propertyName != null && propertyName.equalsIgnoreCase("enabled"))
		    {
		            if (evt.getOldValue().equals(Boolean.FALSE) && evt.getNewValue().equals(Boolean.TRUE))
		            {
		            	// Re-enabling restores only the editable background, and the border keeps
		            	// the disabled color set in the branch below.
		            	textField.setBackground(GuiUtils.getEditableBackground());
		            }
		            else
		            if (evt.getOldValue().equals(Boolean.TRUE) && evt.getNewValue().equals(Boolean.FALSE))
		            {
		                final Color disabledColor = GuiUtils.getDisabledBackground();
		                textField.setBackground(disabledColor);
		                
		                Border border = textField.getBorder();
		                if (border != null && border instanceof RoundRectBorder)
		                {
		                    RoundRectBorder  roundBorder = (RoundRectBorder)border;
		                    // The border takes the disabled background darkened once, so its
		                    // outline stays a shade darker than the fill.
		                    roundBorder.changeBorderColor(textField,null,disabledColor.darker(),false,false,true);
		                }                                
		            }         
		    }
		}

	}
	
	@Override
	public void focusLost(FocusEvent e) 
	{
		Border border = textField.getBorder();
        // Any other border type is left untouched on focus loss.
        if (border != null && border instanceof RoundRectBorder)
        {
            RoundRectBorder  roundBorder = (RoundRectBorder)border;
            roundBorder.storeOriginalColor(textField,null,true);
        }
	}

	@Override
	public void focusGained(FocusEvent e) 
	{
		Border border = textField.getBorder();
        if (border != null && border instanceof RoundRectBorder)
        {
            RoundRectBorder  roundBorder = (RoundRectBorder)border;
            final Color hilite = GuiUtils.getFocusedBorderColor();
            
            // Editable and read-only fields pass different flag sets to the border, with the same
            // highlight color.
            if (textField.isEditable())
            {
            	roundBorder.changeBorderColor(textField,null,hilite,true,false,true);
            }
            else
            {
            	roundBorder.changeBorderColor(textField, null, hilite, false, true, true);
            }
        }
		
	}

        
}
