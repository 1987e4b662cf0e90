/*
 * A check box driven by a ToggleAction: its selection and icon come from the action, and its
 * property listener is a DefaultActionPropertyChangeListener. Label and icon given to the
 * constructor are set after super(a), so they override the values the action configured.
 */
package com.dalteren.gui.swing;

import com.dalteren.gui.swing.action.ToggleAction;

import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;

public class CGenericCheckBox extends JCheckBox
	{
	/**
	 * Reported by isFocusTraversable in place of the inherited behaviour.
	 */
	private boolean focusTraversable = true;

	public CGenericCheckBox(ToggleAction a)
		{
		this((String) a.getValue(Action.NAME), (Icon) a.getValue(Action.SMALL_ICON), a);
		}

	public CGenericCheckBox(Icon icon, ToggleAction a)
		{
		this((String) a.getValue(Action.NAME), icon, a);
		}

	public CGenericCheckBox(String label, Icon icon, ToggleAction a)
		{
		super(a);
		setText(label);
		setIcon(icon);
		}

	public void setFocusTraversable(boolean enable)
		{
		focusTraversable = enable;
		}

	public boolean isFocusTraversable()
		{
		return focusTraversable;
		}

	public Icon getPressedIcon()
		{
		// Without its own pressed icon, the box shows the selected icon or the plain icon,
		// matching its current state.
		Icon icon = super.getPressedIcon();
		if(icon == null)
			icon = isSelected() ? getSelectedIcon() : getIcon();

		return icon;
		}

	public void dispose()
		{
		// Detaches the action, which drops the listener the action's property changes reach.
		setAction(null);
		}

	protected PropertyChangeListener createActionPropertyChangeListener(Action action)
		{
		return new DefaultActionPropertyChangeListener(this, action);
		}

	protected void configurePropertiesFromAction(Action a)
		{
		setIcon((a != null) ? (Icon) a.getValue(Action.SMALL_ICON) : null);
		// Selection is copied from the action's state before the superclass applies the remaining
		// action properties.
		setSelected(DefaultActionPropertyChangeListener.getState(a));

		super.configurePropertiesFromAction(a);
		}
	}
