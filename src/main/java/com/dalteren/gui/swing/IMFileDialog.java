package com.dalteren.gui.swing;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;

/**
 * AWT file dialog implementing IMJFileDialog.
 */
public final class IMFileDialog extends FileDialog implements IMJFileDialog
{
	/**
	 * Construct
	 * 
	 * @param parent Parent dialog
	 * @param title Title
	 * @param mode SAVE or LOAD
	 */
	public IMFileDialog (final Dialog parent, final String title, final int mode)
   {
		super (parent, title, mode);
   } // IMFileDialog

	/**
	 * Construct, defaults to LOAD mode
	 * 
	 * @param parent Parent dialog
	 * @param title Title
	 */
	public IMFileDialog (final Dialog parent, final String title)
	{
		super (parent, title);
	} // IMFileDialog

	/**
	 * Construct, defaults to LOAD mode
	 * 
	 * @param parent Parent dialog
	 */
	public IMFileDialog (final Dialog parent)
	{
		super (parent);
	} // IMFileDialog

	/**
	 * Construct
	 * 
	 * @param parent Parent frame
	 * @param title Title
	 * @param mode SAVE or LOAD
	 */
	public IMFileDialog (final Frame parent, final String title, final int mode)
   {
		super (parent, title, mode);
   } // IMFileDialog

	/**
	 * Construct, defaults to LOAD mode
	 * 
	 * @param parent Parent frame
	 * @param title Title
	 */
	public IMFileDialog (final Frame parent, final String title)
	{
		super (parent, title);
	} // IMFileDialog

	/**
	 * Construct, defaults to LOAD mode
	 * 
	 * @param parent Parent frame
	 */
	public IMFileDialog (final Frame parent)
	{
		super (parent);
	} // IMFileDialog

	@Override
	public final Component getComponent ()
	{
		// An AWT FileDialog is itself a Component, so the dialog is returned.
		return this;	
	}
	
	@Override
	public final void setModality (final int modality)
	{
		// Modality handling is shared with the other dialogs through CGenericDialog.
		CGenericDialog.setModality (this, modality);
	}
	
	/**
	 * Left empty; this dialog offers nothing to cancel through this call.
	 */
	@Override
	public final void cancelSelection ()
	{
	}

	@Override
	public final boolean hasInternalValidation ()
	{
		// Reports that this dialog does no validation of its own.
		return false;
	} // hasInternalValidation

	@Override
	public final boolean hasGrandParentBug ()
	{
		// Always reports true for this dialog type.
		return true;
	} // hasGrandParentBug

} // IMFileDialog
