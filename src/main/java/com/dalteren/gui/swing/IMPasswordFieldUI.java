/*
 * Gives password fields a rounded border with radius 3, drawn in a darker shade of the normal
 * background. The UI listens to focus on its own field to highlight the border when focus arrives
 * and restore it when focus leaves. updateMainBkColor re-colors the border and backgrounds.
 */
package com.dalteren.gui.swing;

import com.dalteren.gui.GuiUtils;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicPasswordFieldUI;

/**
 * Password field UI with a rounded border that highlights on focus.
 */
public class IMPasswordFieldUI extends BasicPasswordFieldUI implements FocusListener
{
	/**
	 * Set in installUI only for a JPasswordField; the focus handlers and updateMainBkColor use it.
	 */
	private JPasswordField textField = null;
	private RoundRectBorder localBorder = null;

	public static IMPasswordFieldUI createUI (final JComponent c)
	{
		// A new instance per field, since each one keeps its own field and border.
		return new IMPasswordFieldUI();
	}

	@Override
	public void installUI (final JComponent c)
	{
		super.installUI (c);

		if (c instanceof JPasswordField)		
		{
			// The focus listener is added only for JPasswordField components, which textField
			// assumes.
			c.addFocusListener (this);
			textField = (JPasswordField) c;
			final int roundBorderRadius = 3;
			localBorder = new RoundRectBorder (GuiUtils.getNormalBackground().darker (), roundBorderRadius, true, false);
			textField.setBorder (localBorder);
		}

	} // installUI

	@Override
	public void focusLost (final FocusEvent event)
	{
		final Border border = textField.getBorder ();
		if (border != null && border instanceof RoundRectBorder)
		{
			final RoundRectBorder roundBorder = (RoundRectBorder) border;
			roundBorder.storeOriginalColor (textField, null, true);
		} /* if (border != null && border instanceof RoundRectBorder) */
	} // focusLost

	/**
		* 	Called during UI Update, restyling user interface components
		* @param mainBkColor New main background color, the border uses a darker shade of it
	*/
	public void updateMainBkColor (final Color mainBkColor)
	{
		if (localBorder != null)
		{
			// The border is set again after its color changes so that it takes effect on the
			// field.
			localBorder.setMainColor (textField, mainBkColor.darker () );
			textField.setBorder (localBorder);
		} /* if (localBorder != null) */

		textField.setForeground (GuiUtils.getTextForeground (textField) );

		final Color nonEditableColor = GuiUtils.getNonEditableBackground ();
		final Color editableBkGround = GuiUtils.getEditableBackground ();
		final Color diabledColor = GuiUtils.getDisabledBackground ();

		if (!textField.isEditable () )
			textField.setBackground (nonEditableColor);

		// The enabled check runs last, so an enabled field gets the editable background even when
		// it is not editable.
		if (textField.isEnabled () )
			textField.setBackground (editableBkGround);
		else
			textField.setBackground (diabledColor);
	} // updateMainBkColor

	@Override
	public void focusGained (final FocusEvent event)
	{
		final Border border = textField.getBorder ();
		if (border != null && border instanceof RoundRectBorder)
		{
			final RoundRectBorder roundBorder = (RoundRectBorder) border;
			final Color hilite = GuiUtils.getFocusedBorderColor ();
			// Editable and read-only fields pass opposite flags for the same highlight color.
			if (textField.isEditable () )
				roundBorder.changeBorderColor (textField, null, hilite, true, false, true);
			else
				roundBorder.changeBorderColor (textField, null, hilite, false, true, true);
		}
	} // focusGained

} // IMPasswordFieldUI
