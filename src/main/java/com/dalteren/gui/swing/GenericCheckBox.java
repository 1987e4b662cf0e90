/*
 * A check box driven by a ToggleAction, taking text and icon from arguments or the action's NAME
 * and SMALL_ICON; selection state comes from DefaultActionPropertyChangeListener.getState.
 */
package com.dalteren.gui.swing;

import com.dalteren.gui.swing.action.ToggleAction;

import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;

public class GenericCheckBox extends JCheckBox
{
	public GenericCheckBox(ToggleAction a)
	{
		this((String)a.getValue(Action.NAME), (Icon)a.getValue(Action.SMALL_ICON), a);
	}

	public GenericCheckBox(Icon icon, ToggleAction a)
	{
		this((String)a.getValue(Action.NAME), icon, a);
	}

	public GenericCheckBox(String text, Icon icon, ToggleAction a)
	{
		// super(a) already configures from the action, so the explicit text and icon set next
		// override it.
		super(a);

		setText(text);
		setIcon(icon);
	}

	@Override
	public Icon getPressedIcon() {

		Icon pressedIcon = super.getPressedIcon();
		// With no pressed icon set, it uses the selected or normal icon by state, so pressing
		// keeps the image.
		if (pressedIcon == null) {
			pressedIcon = isSelected() ? getSelectedIcon() : getIcon();
		}
		return pressedIcon;
	}

	@Override
	protected PropertyChangeListener createActionPropertyChangeListener(Action a) {
		return new DefaultActionPropertyChangeListener(this, a);
	}

	@Override
	protected void configurePropertiesFromAction(Action a) {
		setIcon(a != null ? (Icon)a.getValue(Action.SMALL_ICON) : null);
		setSelected(DefaultActionPropertyChangeListener.getState(a));
		super.configurePropertiesFromAction(a);
	}
}
