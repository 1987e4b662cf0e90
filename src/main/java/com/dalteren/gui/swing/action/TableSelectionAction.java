package com.dalteren.gui.swing.action;

import com.dalteren.WeakPropertyChangeDelegate;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

/**
 * Action that is enabled only while the table has a non-empty selection. It follows the table when
 * the selection model is replaced.
 */
public abstract class TableSelectionAction
	extends AbstractAction
	implements ListSelectionListener, PropertyChangeListener
{
	/**
	 * Weak delegate, so the table's listener list does not keep this action alive.
	 */
	protected final PropertyChangeListener weakPropertyChangeDelegate = new WeakPropertyChangeDelegate(this);
	protected final JTable table;
	protected ListSelectionModel selectionModel;
	
	public TableSelectionAction(final String name, final JTable t)
	{
		super(name);
		
		table = t;
		table.addPropertyChangeListener("selectionModel", weakPropertyChangeDelegate);
		setSelectionModel(table.getSelectionModel());
	}

	public final JTable getTable()
	{
		return table;
	}

	public final TableModel getTableModel()
	{
		return table.getModel();
	}
	
	/**
	 * Evaluates the enabled state based on whether or not something is
	 * selected from the list.
	 * <br>{@inheritDoc}
	 * @see javax.swing.AbstractAction#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(final boolean b)
	{
		// Passing false always disables. Passing true enables only when a model exists and
		// something is selected.
		setEnabledImpl(b && selectionModel != null && !selectionModel.isSelectionEmpty());
	}
	
	/**
	 * Handles selection changes to ensure that the menu item is
	 * enabled if something is selected.
	 * <br>{@inheritDoc}
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	@Override
	public void valueChanged(final ListSelectionEvent e)
	{
		// Waits until the selection settles, so a drag does not re-evaluate the state at every
		// step.
		if (!e.getValueIsAdjusting())
		{
			setEnabled(true);
		}
	}
	
	/**
	 * When-ever the table selection model changes, update the enabled
	 * state of the menu item, and manage this class's listener registration.
	 * <br>{@inheritDoc}
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent evt)
	{
		setSelectionModel(table.getSelectionModel());
	}
	
	/**
	 * Registers a list-selection listener with the new selection model,
	 * unregisters the listener from the old selection model, and then
	 * updates the enabled state of this action's associated menu item.
	 * 
	 * @param model the new selection model the model this method
	 * should register as a {@link ListSelectionListener}.
	 */
	protected final void setSelectionModel(final ListSelectionModel model)
	{
		final ListSelectionModel oldModel = selectionModel;
		// Listeners move only on a real change, so this is never registered twice on one model.
		if (model != oldModel)
		{
			if (oldModel != null)
			{
				oldModel.removeListSelectionListener(this);
			}
			selectionModel = model;
			if (selectionModel != null)
			{
				selectionModel.addListSelectionListener(this);
			}
		}
		// Runs even without a change, which sets the initial state during construction.
		setEnabled(true);
	}
	
	/**
	 * Simple utility method to simplify any subclass implementations.
	 * @param b the new enabled state.
	 */
	protected void setEnabledImpl(final boolean b)
	{
		super.setEnabled(b);
	}
}
