package com.dalteren.gui.swing.action;

import com.dalteren.gui.GenericCheckboxMenuItem;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuItem;
import com.dalteren.gui.GenericMenuItemGroup;
import com.dalteren.gui.GenericMenuPopulator;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;

/** RadioMenuAction - populates a menu with a group of mutually exclusive checkbox
 * menu items, one per label/action command pair. Subclasses are responsible for
 * creating the menu and perform the selected choice in doAction.
 */
public abstract class RadioMenuAction
extends AbstractAction
implements GenericMenuPopulator, ItemListener
{
	/** The group of mutually exclusive menu items. */
	protected GenericMenuItemGroup group = new GenericMenuItemGroup();

	/** Constructs an abstract RadioMenuAction implemented as a standard
	 * AbstractAction with the given name.
	 */
	protected RadioMenuAction(String actionLabel)
	{
		super(actionLabel);
	}

	/** AbstractAction implementation, for RadioMenuItem's. */
	public final void actionPerformed(ActionEvent evt)
	{
		// Both callbacks end in doAction, keyed by the item's action command.
		// Checkbox menu items are handled by itemStateChanged alone.
		if (evt.getSource() instanceof GenericCheckboxMenuItem)
		{
			return;
		}
		doAction(evt.getActionCommand());
	}

	/** Item listener callback implementation. */
	public final void itemStateChanged(ItemEvent evt)
	{
		// Only SELECTED runs the action. The DESELECTED event from the group's previous choice is
		// ignored.
		if (evt.getStateChange() == ItemEvent.SELECTED)
		{
			final GenericMenuItem item = (GenericMenuItem)evt.getSource();
			doAction(item.getActionCommand());
		}
	}

	/** Populates a menu using the factory to produce generic menu items.
	 * @param menu the menu to populate
	 * @param labels the array of labels, one for each menu item
	 * @param commands the array of action commands, one for each menu item
	 * @param factory the generic menu factory that creates the menu items
	 */
	protected void initMenu(GenericMenu menu, String[] labels, String[] commands,
						GenericMenuFactory factory)
	{
		// labels and commands are paired by index, so commands must be at least as long as labels.
		// Items start unselected, and the group keeps at most one selected.
		for (int i = 0; i < labels.length; i++)
		{
			final GenericCheckboxMenuItem item = factory.createCheckboxMenuItem();
			item.setAction(this);
			item.setLabel(labels[i]);
			item.setSelected(false);
			item.setActionCommand(commands[i]);
			item.addItemListener(this);
			group.add(item);
			menu.add(item);
		}
	}

	/** Subclasses must implement this method to perform the action of the menu. */
	public abstract void doAction(String chooserKey);
}
