package com.dalteren.gui;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.gui.swing.action.ToFrontAction;

import java.awt.Component;
import java.awt.MenuComponent;
import java.awt.MenuContainer;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;

import javax.swing.Action;

/**
 * A menu listing windows, with the sorted entries ordered by ACTION_COMPARATOR.
 */
public class AWTGenericWindowMenu extends AWTGenericMenu implements
		GenericWindowMenu, ItemListener
{
	private Component	parentComponent;

	public AWTGenericWindowMenu(String label)
	{
		super(label);

		setComparator(ACTION_COMPARATOR);
	}

	// ///////////////////////////////////////////////////////////////////////
	// java.awt.Menu overrides.
	// ///////////////////////////////////////////////////////////////////////

	@Override
	public void addNotify()
	{
		// walk up the menu hierarchy to find the component
		// (window or frame) that owns this menu
		MenuContainer container = getParent();

		// Walk up through the menu components to reach the component that owns the menu bar.
		while (container instanceof MenuComponent)
			container = ((MenuComponent) container).getParent();

		if (container instanceof Component)
			parentComponent = (Component) container;

		// parentComponent must be set before filling, because insert(Action) compares each window
		// against it.
		WindowManager.fillMenu(this);
		super.addNotify();
	}

	@Override
	public void removeNotify()
	{
		WindowManager.menuRemoved(this);
		super.removeNotify();

		parentComponent = null;
	}

	// ///////////////////////////////////////////////////////////////////////
	// GenericWindowMenu implementations
	// ///////////////////////////////////////////////////////////////////////

	public void insert(Action action)
	{
		GenericMenuItem item = null;

		// the entry for the menu's own window is shown as a checked item
		if (action instanceof ToFrontAction)
		{
			final ToFrontAction toFrontAction = (ToFrontAction) action;

			// Only the entry for this menu's own window becomes a checkbox item.
			if (toFrontAction.getWindow() == parentComponent)
				item = new AWTGenericCheckboxMenuItem(action);
		}

		if (item == null)
			item = new AWTGenericMenuItem(action);

		final int index = insert(item);

		// A negative index means the item was not added, so it is disposed here. A checkbox item
		// is selected only after it is in the menu.
		if (index < 0)
			item.dispose();
		else if (item instanceof GenericCheckboxMenuItem)
			((GenericCheckboxMenuItem) item).setSelected(true);
	}

	// ///////////////////////////////////////////////////////////////////////
	// ItemListener implementations.
	// ///////////////////////////////////////////////////////////////////////

	public void itemStateChanged(final ItemEvent event)
	{
		((GenericCheckboxMenuItem) event.getSource()).setSelected(true);
	}

	// ///////////////////////////////////////////////////////////////////////
	// PropertyChangeListener implementations.
	// ///////////////////////////////////////////////////////////////////////

	public void propertyChange(final PropertyChangeEvent event)
	{ // See AWTGenericMenu
		if (event.getPropertyName().equals("enabled"))
		{
			final GenericMenuItem item = (GenericMenuItem) event.getSource();

			// Submenus are not handled here
			if (!(item instanceof MenuContainer))
			{
				// Only items in the sorted part are handled here; earlier items go to the
				// superclass.
				final int firstIndex = getFirstSorted();
				final int index = indexOf(item, firstIndex);

				if (index >= firstIndex)
				{
					// Enabled items are re-inserted and disabled ones are taken out, so the list
					// shows only enabled windows.
					if (((Boolean) event.getNewValue()).booleanValue() == true)
						insert(item);
					else
						remove(index);
				}
				else
					super.propertyChange(event);
			}
		}
		else if ("text".equals(event.getPropertyName()))
		{
			final GenericMenuItem item = (GenericMenuItem) event.getSource();

			// Removing and re-inserting keeps the sort order after a label change. The item is not
			// disposed, because removeBoundItem clears disposeOnRemoval.
			remove(item);
			insert(item);
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// AWTGenericMenu overrides.
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Checkbox items are kept selected and get this menu as item listener
	 * and their action as action listener.
	 */
	@Override
	protected void addBoundItem(BoundPropertyChanges item)
	{
		super.addBoundItem(item);

		if (item instanceof GenericCheckboxMenuItem)
		{
			final GenericCheckboxMenuItem boundCheckboxItem = (GenericCheckboxMenuItem) item;
			// this menu is an item listener that keeps the checkbox selected,
			// see itemStateChanged()
			boundCheckboxItem.setSelected(true);
			boundCheckboxItem.addItemListener(this);
			// The checkbox's action is attached directly, so choosing the entry runs the action.
			boundCheckboxItem.addActionListener(boundCheckboxItem.getAction());
		}
	}

	@Override
	protected void removeBoundItem(BoundPropertyChanges item)
	{
		super.removeBoundItem(item);

		// the item is not disposed when it is taken out of the menu
		((GenericMenuItem) item).setDisposeOnRemoval(false);

		if (item instanceof GenericCheckboxMenuItem)
		{
			final GenericCheckboxMenuItem boundCheckboxItem = (GenericCheckboxMenuItem) item;
			boundCheckboxItem.removeItemListener(this);
			boundCheckboxItem.removeActionListener(boundCheckboxItem.getAction());
		}
	}
} // public class AWTGenericWindowMenu extends
