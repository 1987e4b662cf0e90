package com.dalteren.gui.swing;

import java.awt.Color;

import javax.swing.JRadioButton;

/**
 * A {@link ColorButton} comprising of a {@link JRadioButton}, a colored swatch, and a simple label.
 */
public class RadioColorButton extends ColorButton
{
	/**
	 * The front component used (the radio button in this case).
	 */
	protected final JRadioButton radioButton;

	/**
	 * If the radio button was originally selected.
	 */
	protected boolean originallySelected;

	public RadioColorButton(String labelStr, Color color)
	{ this(labelStr, color, 0); }

	public RadioColorButton(String labelStr, Color color, int colorAlignWidth)
	{
		// A null color becomes black.
		super(labelStr, color == null ? Color.black : color, true, true, colorAlignWidth);
		// The cast requires ColorButton's front component to be a JRadioButton. Until this
		// assignment radioButton is null, and getColor returns the swatch color regardless of
		// selection.
		radioButton = (JRadioButton) super.getFrontComponent();
		// The button starts unselected, with an unselected baseline, so selectedChanged is false
		// until the user changes it.
		setSelected(false);
		setOriginallySelected(false);
	}

	/**
	 * Sets if the radio button was originally selected.
	 */
	public final void setOriginallySelected(boolean b)
	{ originallySelected = b; }

	/**
	 * Sets if the radio button is selected.
	 */
	public final void setSelected(boolean b)
	{ radioButton.setSelected(b); }

	/**
	 * If the radio button is selected.
	 */
	public boolean isSelected()
	{ return radioButton.isSelected(); }

	/**
	 * If the radio button selected state changed.
	 */
	public boolean selectedChanged()
	{ return (isSelected() != originallySelected); }

	/**
	 * Returns the color for the swatch, or null if the radio component is not selected.
	 */
	public Color getColor()
	{ return (radioButton == null || radioButton.isSelected()) ? super.getColor() : null; }
}
