/*
 * Offers a menu of checkbox items, one per table column, that sorts the table by the chosen column
 * and keeps the current primary sort column ticked. It handles either a MultiListTable's own
 * TableSorter or a standard RowSorter, and sorts through either a SortableTableHeader or the
 * RowSorter. Listeners on the table's "sorter" property, on the sorter itself and on the column
 * model all lead to checkTable, which reads the primary sort column and pushes it into every
 * menu's item group through setSelectedItem. Column-model events add, move or drop items so each
 * menu follows the column order. Menus are held weakly in menugroups, and RowSorter events pass
 * through a weak proxy, so the table does not keep this action reachable.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.gui.GenericCheckboxMenuItem;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuItem;
import com.dalteren.gui.GenericMenuItemGroup;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.gui.swing.MultiListTable;
import com.dalteren.gui.swing.SortableTableHeader;
import com.dalteren.gui.swing.TableSorter;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.DefaultRowSorter;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public final class SortTableColumnAction
    extends
        TableColumnAction
    implements
        GenericMenuPopulator,
        ItemListener,
        TableColumnModelListener,
        RowSorterListener
{
    // IMPLEMENTATION NOTE: Must use proxy that only holds weak reference to us.
    // Otherwise, the table will hold a strong reference back to us and the
    // garbage collector will never remove us.
    protected final RowSorterListener rowSorterListenerDelegate;
    
    /**
     * Maps each populated menu to the group holding its checkbox items. The weak keys let a
     * discarded menu be collected, and column events prune entries whose menu is gone or has no
     * items.
     */
    protected final Map<GenericMenu,GenericMenuItemGroup> menugroups = new WeakHashMap<GenericMenu,GenericMenuItemGroup>(5);
    /**
     * Factory from the latest initMenu call; columnAdded builds new items with it, so it is null
     * until initMenu has run.
     */
    protected GenericMenuFactory menuFactory;
    /**
     * Model index of the primary sort column as a string, or "-1" when nothing is sorted; new
     * items start ticked when their command equals it.
     */
    protected String currentSelection;


    public SortTableColumnAction(final JTable table)
    {
        super("sort-list-action", table);
        
        rowSorterListenerDelegate = new WeakRowSorterListenerDelegate(this);
        
        // The superclass constructor has already registered for "columnModel"; this adds sorter
        // replacement, also through the weak delegate.
        table.addPropertyChangeListener("sorter", propertyChangeDelegate);
        if (table instanceof MultiListTable)
        {
            // A MultiListTable reports sort changes as a "sortColumn" property on its TableSorter
            // rather than as RowSorter events.
            final TableSorter sorter = ((MultiListTable)table).getSorter();
            if (sorter != null)
            {
                sorter.addPropertyChangeListener("sortColumn", propertyChangeDelegate);
            }
        }
        else
        {
            final RowSorter<? extends TableModel> sorter = table.getRowSorter();
            if (sorter != null)
            {
                // IMPLEMENTATION NOTE: Must use proxy that only holds weak reference to us.
                sorter.addRowSorterListener(rowSorterListenerDelegate);
            }
        }
        // Syncs currentSelection with the existing sort state, so items created later by initMenu
        // start with the right tick.
        checkTable();
    }


    /**
     * Runs once from the superclass constructor before this class's field initializers, so it must
     * not rely on menugroups or other fields of this class.
     */
    @Override
    public void setColumnModel(final TableColumnModel newModel)
    {
        final TableColumnModel oldModel = columnModel;
        // The old model is captured first because the superclass replaces columnModel; this
        // listener then moves from the old model to the new one only when the reference changed,
        // so one model never holds it twice.
        super.setColumnModel(newModel);
        final TableColumnModel model = columnModel;

        if (model == null ? oldModel != null : model != oldModel)
        {
            if (oldModel != null)
            {
            	oldModel.removeColumnModelListener(this);
            }
            if (model != null)
            {
            	model.addColumnModelListener(this);
            }
        }
    }
    
    
    @Override
    public void setEnabled(final boolean b)
    {
        // Requires more than one sortable column, or disable.
        int numSortableColumns = 0;
        if (table instanceof MultiListTable)
        {
            final TableSorter sorter = ((MultiListTable)table).getSorter();
            // The count stops at two because only "more than one" matters; for sortable flags
            // [false, true, true, false] the loop ends after index 2 with a count of 2.
            for (int i = 0; sorter != null && numSortableColumns <= 1 && i < sorter.getColumnCount(); i++)
            {
                if (sorter.isColumnSortable(i))
                {
                    numSortableColumns ++;
                }
            }
        }
        else
        {
            final RowSorter<? extends TableModel> sorter = table.getRowSorter();
            // Any other kind of RowSorter, or none, leaves the count at zero, so the action stays
            // disabled.
            if (sorter instanceof DefaultRowSorter<?,?>)
            {
                @SuppressWarnings("unchecked")
                final DefaultRowSorter<TableModel,Integer> tableSorter = (DefaultRowSorter<TableModel,Integer>)sorter;
                for (int i = 0; numSortableColumns <= 1 && i < table.getColumnCount(); i++)
                {
                    if (tableSorter.isSortable(i))
                    {
                        numSortableColumns ++;
                    }
                }
            }
        }
        super.setEnabled(b && numSortableColumns > 1);
    }


    //------------------------------------------------------------------------
    // ActionListener Implementation
    
    @Override
    public void actionPerformed(final ActionEvent evt)
    {
        // The action command carries a column's model index as a string, as set in
        // createMenuItemForColumn.
        doAction(evt.getActionCommand());
    }


    //------------------------------------------------------------------------
    // ItemListener Implementation
    
    @Override
    public void itemStateChanged(final ItemEvent evt)
    {
        // Only the item gaining its tick triggers a sort, so the item losing its tick in the same
        // switch causes nothing.
        if (evt.getStateChange() == ItemEvent.SELECTED)
        {
            final String action = ((GenericMenuItem)evt.getSource()).getActionCommand();
            doAction(action);
        }
    }


    //------------------------------------------------------------------------
    // PropertyChangeListener Implementation
    
    @Override
    public void propertyChange(final PropertyChangeEvent e)
    {
        // The name is compared without regard to case.
        if ("sortColumn".equalsIgnoreCase(e.getPropertyName()))
        {
            checkTable();
        }
        else if ("sorter".equals(e.getPropertyName()))
        {
            final Object oldValue = e.getOldValue();
            final Object newValue = e.getNewValue();
            
            // The listener type follows the table class: a property listener on a TableSorter, or
            // the weak proxy on a RowSorter. It is moved from the old sorter to the new one so
            // only the current sorter reports changes.
            if (table instanceof MultiListTable)
            {
                if (oldValue instanceof TableSorter)
                {
                    final TableSorter oldSorter = (TableSorter)oldValue;
                    oldSorter.removePropertyChangeListener("sortColumn", propertyChangeDelegate);
                }
                if (newValue instanceof TableSorter)
                {
                    final TableSorter newSorter = (TableSorter)newValue;
                    newSorter.addPropertyChangeListener("sortColumn", propertyChangeDelegate);
                }
            }
            else
            {
                if (oldValue instanceof RowSorter<?>)
                {
                    final RowSorter<?> oldSorter = (RowSorter<?>)e.getOldValue();
                    oldSorter.removeRowSorterListener(rowSorterListenerDelegate);
                }
                if (newValue instanceof RowSorter<?>)
                {
                    final RowSorter<?> newSorter = (RowSorter<?>)e.getNewValue();
                    newSorter.addRowSorterListener(rowSorterListenerDelegate);
                }
            }
            // Re-reads the primary column so the ticks show the new sorter's state.
            checkTable();
        }
        else
        {
            // Other properties, such as "columnModel", are left to the superclass.
            super.propertyChange(e);
        }
    }


    //------------------------------------------------------------------------
    // RowSorterListener Implementation
    
    @Override
    public void sorterChanged(final RowSorterEvent e)
    {
        // Any sorter change, including a change to the sort keys, re-reads the primary column.
        checkTable();
    }
    

    /**
     * Registered on RowSorters in place of the action itself. It holds the action only weakly, so
     * a sorter that outlives the action does not keep it reachable.
     */
    private static class WeakRowSorterListenerDelegate
        implements
            RowSorterListener
    {
        private final Reference<RowSorterListener> listenerRef;
        
        public WeakRowSorterListenerDelegate(final RowSorterListener listener)
        {
            listenerRef = new WeakReference<RowSorterListener>(listener);
        }
        
        @Override
        public void sorterChanged(final RowSorterEvent evt)
        {
            final RowSorterListener listener = listenerRef.get();
            // Once the action has been collected, the proxy removes itself on the next event from
            // a RowSorter; until then it stays registered but forwards nothing.
            if (listener == null)
            {
                // The listener has been garbage-collected, so unregister this proxy from the sorter.
                final Object sorter = evt.getSource();
                if (sorter instanceof RowSorter)
                {
                    ((RowSorter<?>)sorter).removeRowSorterListener(this);
                }
            }
            else
            {
                listener.sorterChanged(evt);
            }
        }
    }
    

    //------------------------------------------------------------------------
    // TableColumnModelListener Implementation
    
    @Override
    public void columnAdded(final TableColumnModelEvent e)
    {
		// Events from a column model other than the one being tracked are ignored.
		if (menugroups != null && table != null && e.getSource() == columnModel)
		{
			// The new column's view position is also used as the item's position, so menu order
			// keeps matching column order.
			final int newIndex = e.getToIndex();
			final TableColumn column = columnModel.getColumn(newIndex);
			for(final Iterator<Map.Entry<GenericMenu,GenericMenuItemGroup>> entries = menugroups.entrySet().iterator(); entries.hasNext(); )
			{
				final Map.Entry<GenericMenu,GenericMenuItemGroup> entry = entries.next();
				final GenericMenu menu = entry.getKey();
				// A menu with no items is kept only when the new column is the only one, since
				// that menu is then complete once this item is added. An empty menu with three
				// columns in the model is dropped from the map instead.
				if (menu != null && (menu.getMenuItemCount() >= 1 || columnModel.getColumnCount() <= 1))
				{
					final GenericCheckboxMenuItem item = createMenuItemForColumn(column, menuFactory);
					menu.insert(item, newIndex);
					final GenericMenuItemGroup group = entry.getValue();
					group.add(item);
				}
				else
				{
					// Removing through the iterator keeps the iteration over the weak map valid.
					entries.remove();
				}
			}
		}
    }


    @Override
    public void columnRemoved(final TableColumnModelEvent e)
    {
		// Cleanup runs on a later turn of the event queue. removeExtraMenuItems rebuilds the set
		// of remaining model indices instead of using the event's index.
		SwingUtilities.invokeLater(this::removeExtraMenuItems);
    }


    @Override
    public void columnMoved(final TableColumnModelEvent e)
    {
		if (menugroups != null && table != null && e.getSource() == columnModel)
		{
			int fromIndex, toIndex;
			// Equal from and to indices need no change.
			if ((fromIndex = e.getFromIndex()) != (toIndex = e.getToIndex()))
			{
			    for(final Iterator<GenericMenu> menus = menugroups.keySet().iterator(); menus.hasNext(); )
			    {
				    final GenericMenu menu = menus.next();
					if (menu != null && menu.getMenuItemCount() >= 1)
					{
						GenericMenuItem item;
						if ((item = menu.getMenuItem(fromIndex)) != null)
						{
							menu.remove(item);
							menu.insert(item, toIndex);
						}
					}
					else
					{
						menus.remove();
					}
				}
			}
		}
    }


    /**
     * Required by TableColumnModelListener; margin changes do not affect the menu.
     */
    @Override
    public void columnMarginChanged(final ChangeEvent e)
    {
    }


    /**
     * Required by TableColumnModelListener; column selection does not affect the menu.
     */
    @Override
    public void columnSelectionChanged(final ListSelectionEvent e)
    {
    }



    //------------------------------------------------------------------------
    // GenericMenuPopulator Implementation
    
    @Override
    public void initMenu(final GenericMenu menu, final GenericMenuFactory factory)
    {
        // Kept so columnAdded can create matching items later.
        menuFactory = factory;
        final GenericMenuItemGroup group = new GenericMenuItemGroup();
        // Items are added in view order, one per column, and all of them share one group.
        for (int i = 0; i < columnModel.getColumnCount(); i++)
        {
            final TableColumn column = columnModel.getColumn(i);
            final GenericCheckboxMenuItem item = createMenuItemForColumn(column, factory);
            group.add(item);
            menu.add(item);
        }

        // The menu is registered before setEnabled and the tick sync, so later column and sort
        // events reach it.
        menugroups.put(menu, group);
        setEnabled(true);
        // The label and mnemonic are saved before setAction and restored after it, so the menu
        // keeps its own text. This action is removed as the menu's action listener, so selection
        // arrives only through the items' item listeners.
        final String label = menu.getLabel();
        final int mnemonic = menu.getMnemonic();
        menu.setAction(this);
        menu.removeActionListener(this);
        menu.setLabel(label);
        menu.setMnemonic(mnemonic);
        menu.setEnabled(isEnabled());
    }
    

    //------------------------------------------------------------------------
    // Protected Methods
    
    public void doAction(final String action)
    {
        int column;
        try
        {
            // A non-numeric command yields -1, and nothing happens.
            column = Integer.parseInt(action);
        }
        catch (final NumberFormatException ignore)
        {
            column = -1;
        }
        if (column >= 0)
        {
            final JTableHeader header = table.getTableHeader();
            if (header instanceof SortableTableHeader)
            {
                final SortableTableHeader sortableHeader = (SortableTableHeader)header;
                // SortableTableHeader takes a view index. Model column 3 shown at view position 1
                // gives setSortedColumn(1).
                sortableHeader.setSortedColumn(table.convertColumnIndexToView(column));
            }
            else
            {
                // The action command already holds the model index expected by the RowSorter.
                final RowSorter<?> rowSorter = table.getRowSorter();
                if (rowSorter != null)
                {
                    rowSorter.toggleSortOrder(column);
                }
            }
        }
    }


    protected void checkTable()
    {
        // Stays -1 when no column is sorted.
        int primaryColumn = -1;

        final JTableHeader hdr = table.getTableHeader();
        if (hdr instanceof SortableTableHeader)
        {
            final SortableTableHeader header = (SortableTableHeader)hdr;
            // The header reports a view index, which is converted to a model index to match the
            // item commands.
            primaryColumn = table.convertColumnIndexToModel(header.getSortedColumn());
        }
        else
        {
            final RowSorter<?> rowSorter = table.getRowSorter();
            if (rowSorter != null)
            {
                SortKey key = null;
                final List<? extends SortKey> sortKeys = rowSorter.getSortKeys();
                // Takes the first key that is neither null nor UNSORTED. For keys [(2, UNSORTED),
                // (0, ASCENDING)], the primary column is 0.
                for (final Iterator<? extends SortKey> keys = sortKeys.iterator(); key == null && keys.hasNext(); )
                {
                    key = keys.next();
                    if (key != null && key.getSortOrder() == SortOrder.UNSORTED)
                    {
                        key = null;
                    }
                }
                if (key != null)
                {
                    primaryColumn = key.getColumn();
                }
            }
        }
        // "-1" matches no item, so each group gets a null selection.
        setSelectedItem(String.valueOf(primaryColumn));
    }


    protected void setSelectedItem(final String action)
    {
        currentSelection = action;
        if (menugroups != null)
        {
            for(final Iterator<GenericMenuItemGroup> groups = menugroups.values().iterator(); groups.hasNext(); )
            {
                final GenericMenuItemGroup group = groups.next();
				if (group != null)
				{
                    final GenericCheckboxMenuItem item = group.getItem(action);
					if (item != null)
					{
						// The listener is detached while the tick is set here, so this
						// programmatic change does not reach itemStateChanged and start another
						// sort.
						item.removeItemListener(this);
					}
					// Receives null when no item in the group has that command.
					group.setSelection(item);
					if (item != null)
					{
						item.addItemListener(this);
					}
				}
            }
        }
    }


    protected GenericCheckboxMenuItem createMenuItemForColumn(final TableColumn column, final GenericMenuFactory factory)
    {
        final String label = getMenuItemLabel(column);
        final GenericCheckboxMenuItem item = factory.createCheckboxMenuItem();
        item.setLabel(label);

        // The model index stays valid when columns are moved in the view, so the item's command
        // needs no update after a move.
        final String cmd = String.valueOf(column.getModelIndex());
        item.setActionCommand(cmd);
        item.setSelected(cmd.equals(currentSelection));

        boolean columnIsSortable = false;
        if (table instanceof MultiListTable)
        {
            final TableSorter sorter = ((MultiListTable)table).getSorter();
            // A MultiListTable without a sorter treats every column as sortable. For other tables,
            // a sorter that is not a DefaultRowSorter, or no sorter, leaves the item disabled.
            columnIsSortable = (sorter == null || sorter.isColumnSortable(column.getModelIndex()));
        }
        else
        {
            final RowSorter<?> rowSorter = table.getRowSorter();
            if (rowSorter instanceof DefaultRowSorter<?,?>)
            {
                columnIsSortable = ((DefaultRowSorter<?,?>)rowSorter).isSortable(column.getModelIndex());
            }
        }
        item.setEnabled(columnIsSortable);
        // The listener is attached last, so the setSelected call above does not trigger doAction.
        item.addItemListener(this);
        return item;
    }

	
	protected void removeExtraMenuItems()
	{
		if (menugroups != null && table != null && columnModel != null)
		{
			// Holds the model indices of the columns still present, as strings, in the same form
			// as the item commands.
			final List<String> cmds = new LinkedList<String>();
			for (int i = 0; i < columnModel.getColumnCount(); i++)
			{
				final TableColumn column;
				if ((column = columnModel.getColumn(i)) != null)
				{
					cmds.add(String.valueOf(column.getModelIndex()));
				}
			}
			// The strings are sorted as text, for example "10" before "2", which is the same
			// ordering binarySearch uses below.
			Collections.sort(cmds);
			for(final Iterator<Map.Entry<GenericMenu,GenericMenuItemGroup>> entries = menugroups.entrySet().iterator(); entries.hasNext(); )
			{
				final Map.Entry<GenericMenu,GenericMenuItemGroup> entry = entries.next();
				final GenericMenu menu = entry.getKey();
				if (menu != null && menu.getMenuItemCount() >= 1)
				{
					for (int i = 0; i < menu.getMenuItemCount(); i++)
					{
						final GenericMenuItem item = menu.getMenuItem(i);
						if (item instanceof GenericCheckboxMenuItem)
						{
							final String cmd = item.getActionCommand();
							// An item whose command matches no remaining column is removed from
							// the menu and its group, marked for disposal, and detached from this
							// listener.
							if (Collections.binarySearch(cmds, cmd) < 0)
							{
								((GenericCheckboxMenuItem)item).setDisposeOnRemoval(true);
								menu.remove(item);
								final GenericMenuItemGroup group = entry.getValue();
								group.remove((GenericCheckboxMenuItem)item);
								((GenericCheckboxMenuItem)item).removeItemListener(this);
							}
						}
					}
				}
				else
				{
					// Menus that have no items are dropped from the map.
					entries.remove();
				}
			}
		}
	}
		
} // end of class SortTableColumnAction
