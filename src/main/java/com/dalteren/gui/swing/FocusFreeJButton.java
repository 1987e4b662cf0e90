package com.dalteren.gui.swing;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * This class is a {@link javax.swing.JButton JButton} that cannot
 * gain focus and can never be the default button.
 * <p>
 * @see #isDefaultCapable()
 * @see #setDefaultCapable(boolean)
 */
public class FocusFreeJButton
	extends JButton
{
	/**
	 * Constructs a button.
	 * Setups the {@link javax.swing.JButton JButton} not to be focusable via
	 * {@link java.awt.Component#setFocusable(boolean) Component.setFocusable(false)} and
	 * {@link javax.swing.JComponent#setRequestFocusEnabled(boolean) JComponent.setRequestFocusEnabled(false)}.
	 * Overrides
	 * {@link javax.swing.AbstractButton#isDefaultCapable() AbstractButton.isDefaultCapable()} to <code>false</code>.
	 * See overridden {@link #setDefaultCapable(boolean) setDefaultCapable(boolean)} for more information.
	 * Disables any visual representation of focus via
	 * {@link javax.swing.AbstractButton#setFocusPainted(boolean) AbstractButton.setFocusPainted(false)}.
	 * Disables rollover effect via
	 * {@link javax.swing.AbstractButton#setRolloverEnabled(boolean) AbstractButton.setRolloverEnabled(false)}.
	 */
	public FocusFreeJButton()
	{
		// With null text and icon, the button starts out blank.
		this(null, null);
	}

	/**
	 * Constructs a button with specified {@link javax.swing.Icon icon}.
	 *<p>
	 * @param icon the icon to display in the button
	 * @see #FocusFreeJButton()
	 */
	public FocusFreeJButton(Icon icon)
	{
		this(null, icon);
	}

	/**
	 * Constructs a button with specified text.
	 * <p>
	 * @param text the text to display in the button
	 * @see #FocusFreeJButton()
	 */
	public FocusFreeJButton(String text)
	{
		this(text, null);
	}

	/**
	 * Constructs a button with specified text and {@link javax.swing.Icon icon}.
	 *<p>
	 * @param label the text to display in the button
	 * @param icon the icon to display in the button
	 * @see #FocusFreeJButton()
	 */
	public FocusFreeJButton(String label, Icon icon)
	{
		super(label, icon);

		setFocusable(false);
		// This also keeps a mouse click from requesting focus, not just keyboard traversal.
		setRequestFocusEnabled(false);
		// super is called because the override below ignores every call.
		super.setDefaultCapable(false);
		setFocusPainted(false);
		setRolloverEnabled(false);
	}

	/**
	 * Overrides setDefaultCapable to do nothing, as this button
	 * is never default capable.
	 * <p>
	 * @param defaultCapable ignored
	 * @see #isDefaultCapable()
	 * @see javax.swing.JButton#isDefaultButton()
	 * @see javax.swing.JButton#isDefaultCapable()
	 */
	@Override
	public void setDefaultCapable(boolean defaultCapable)
	{
	}

	/**
	 * Overrides {@link javax.swing.AbstractButton#isDefaultCapable() AbstractButton.isDefaultCapable()} to always return <code>false</code>.
	 * <p>
	 * @return whether the button can be a default button for a {@link javax.swing.JRootPane JRootPane}
	 * @see #setDefaultCapable(boolean)
	 * @see javax.swing.JButton#isDefaultButton()
	 * @see javax.swing.JButton#isDefaultCapable()
	 */
	@Override
	public boolean isDefaultCapable()
	{
		// This holds no matter what setDefaultCapable was passed.
		return false;
	}
}
