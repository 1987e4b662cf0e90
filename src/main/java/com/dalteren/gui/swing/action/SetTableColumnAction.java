/*
 * Builds menus of checkbox items that show and hide the columns of one JTable, and keeps those
 * menus in step with the table's column model. setColumnModel wraps a plain model in a
 * HidableTableColumnModel and moves this object's model listener to the current model. initMenu
 * fills a menu with items sorted by column position, each bound to a ColumnAction kept per model
 * index. The listener callbacks then add items for new columns, reorder items on moves and recheck
 * action states on removals. Actions and menus are held only through weak references.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GenericCheckboxMenuItem;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuItem;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.gui.swing.HidableTableColumnModel;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The action itself does nothing when fired; only the per-column ColumnAction objects behind the
 * menu items change the table.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class SetTableColumnAction extends TableColumnAction implements GenericMenuPopulator, TableColumnModelListener {

   /** weak references to the column actions, indexed by column model index */
   protected final List<WeakReference<Action> >  actions;
   // Every menu filled by initMenu is appended here and none is ever removed, so columnAdded and
   // columnMoved reach each menu still alive.
   protected final List<Reference<GenericMenu> > menus;

   /** the current popup menu factory */
   protected GenericMenuFactory menuFactory;

   // --------

   /** the single public constructor */
   public SetTableColumnAction(JTable t) {
      super("toggle-table-columns", t);
      // Lists are addressed by model index, so gaps are padded with null entries.
      actions = new LinkedList<WeakReference<Action> >();
      menus   = new LinkedList<Reference<GenericMenu> >();
   }

   // --------------------------------------------------------------------------
   // TableColumnAction methods:
   // --------------------------------------------------------------------------

   @Override
   public void setColumnModel(TableColumnModel newModel) {
      // Only the else branch stores the model through super; after the wrapping branch the stored
      // model is whatever the table call left, which is why columnModel is read again below.
      final TableColumnModel oldModel = columnModel;
      if (newModel != oldModel && !(newModel instanceof HidableTableColumnModel)) {
         newModel = new HidableTableColumnModel(newModel);
         table.setColumnModel(newModel);
      } else {
         super.setColumnModel(newModel);
      }
      final TableColumnModel model = columnModel;

      // True whenever the stored model changed, including a change to or from null.
      if ((model == null ? oldModel != null : model != oldModel)) {

         if (oldModel != null) {
            oldModel.removeColumnModelListener(this);
         }

         // Deferred to the event queue so every ColumnAction rechecks its selected state against
         // the table's model after this switch has finished.
         SwingUtilities.invokeLater(this::checkAllActionStates);

         if (model != null) {
            model.addColumnModelListener(this);
         }
      }
   }

   // --------------------------------------------------------------------------
   // Action and GenericMenuPopulator methods:
   // --------------------------------------------------------------------------

   @Override
   public void actionPerformed(ActionEvent evt) { }

   @Override
   public void initMenu(GenericMenu menu, GenericMenuFactory factory) {
      // Kept so columnAdded can build items for columns added later, always with the factory from
      // the most recent initMenu call.
      menuFactory = factory;

      final List<TableColumn> sortedColumns = new ArrayList<>(columnModel.getColumnCount());
      final Comparator<TableColumn> comparator;

      // A hidable model lists hidden columns too, minus those it excludes from menus, and orders
      // them by its own indexOf; a plain model lists only visible columns, ordered by view index.
      if (columnModel instanceof HidableTableColumnModel) {
         final HidableTableColumnModel model = (HidableTableColumnModel)columnModel;
         for(final Iterator<TableColumn> columns = model.getAllColumns(); columns.hasNext(); ) {
            final TableColumn column = columns.next();
            if (column != null && !model.isExcludedFromMenu(column)) {
               sortedColumns.add(column);
            }
         }
         comparator = new HidableColumnComparator(model);
      } else {
         for(final Enumeration<TableColumn> columns = columnModel.getColumns(); columns.hasMoreElements(); ) {
            final TableColumn column = columns.nextElement();
            if (column != null) {
               sortedColumns.add(column);
            }
         }
         comparator = new ColumnComparator(table);
      }

      Collections.sort(sortedColumns, comparator);

      // Items for the same model index share one ColumnAction, so every menu shows the same
      // checked state for a column.
      sortedColumns.stream()
         .map((column)->createMenuItemForColumn(column, factory))
         .forEachOrdered((final GenericMenuItem item)->menu.add(item));

      setEnabled(true);

      // Label and mnemonic are saved because setAction may replace them with this action's values;
      // in finally this object is detached as the menu's action listener whether or not setAction
      // is supported.
      final String label        = menu.getLabel();
      final int    mnemonic     = menu.getMnemonic();
      try {
         menu.setAction(this);
         menu.setMnemonic(mnemonic);
      } catch (UnsupportedOperationException uoe) {
         /** nothing to do */
      } finally {
         menu.removeActionListener(this);
      }

      menu.setLabel(label);
      menu.setEnabled(isEnabled());

      menus.add(new WeakReference(menu));
   }

   // --------------------------------------------------------------------------
   // protected instance methods:
   // --------------------------------------------------------------------------

   protected Action getAction(JTable jtable, TableColumn column) {
      Action action = null;
      // A column with a negative model index gets no action, so its menu item is left without one.
      final int modelIndex = column.getModelIndex();
      if (modelIndex >= 0) {
         action = getAction(modelIndex);
         if (action == null) {
            action = createAction(jtable, column, modelIndex);
         } else if (action instanceof ColumnAction) {
            ((ColumnAction)action).setColumn(column);
         }
      }
      return action;
   }

   // Returns null for an index out of range, an empty slot or a collected action; a collected slot
   // is reset to null.
   protected Action getAction(int modelIndex) {
      Action action = null;
      if (modelIndex >= 0 && modelIndex < actions.size()) {
         final WeakReference<Action> actionRef = actions.get(modelIndex);
         if (actionRef != null) {
            action = actionRef.get();
            if (action == null) {
               actions.set(modelIndex, null);
            }
         }
      }
      return action;
   }

   // Pads with nulls until the list index equals the model index: with size 2 and modelIndex 5,
   // three nulls fill indices 2 to 4 and the action is appended at 5; a smaller index replaces its
   // slot.
   protected Action createAction(JTable jtable, TableColumn column, int modelIndex) {
      final Action action = new ColumnAction(jtable, column);
      while(modelIndex > actions.size()) {
         actions.add(null);
      }
      if (modelIndex < actions.size()) {
         actions.set(modelIndex, new WeakReference(action));
      } else {
         actions.add(modelIndex, new WeakReference(action));
      }
      return action;
   }

   protected GenericCheckboxMenuItem createMenuItemForColumn(TableColumn column, GenericMenuFactory factory) {
      final String label = getMenuItemLabel(column);
      final GenericCheckboxMenuItem item = factory.createCheckboxMenuItem();
      item.setAction(getAction(table, column));
      item.setLabel(label);
      item.setEnabled(true);
      return item;
   }

   // --------------------------------------------------------------------------
   // TableColumnModelListener methods:
   // --------------------------------------------------------------------------

   @Override
   public void columnAdded(TableColumnModelEvent e) {
      // Events from any model other than the current one are ignored.
      final TableColumnModel changedModel = (TableColumnModel)e.getSource();
      if ((changedModel != null && changedModel == columnModel)) {

         // getToIndex is the new column's view index in the current model.
         final TableColumn column                        = columnModel.getColumn(e.getToIndex());
         final int         modelIndex                   = column.getModelIndex();
         final Action      action                        = getAction(modelIndex);
         if (action instanceof ColumnAction) {
           final ColumnAction columnAction = (ColumnAction)action;
           SwingUtilities.invokeLater(columnAction::checkState);
         } else if (action == null && menus.size() > 0) {
            final Action colAction = createAction(table, column, modelIndex);
            if (colAction != null) {
               for (Reference<GenericMenu> menuRef : menus) {
                  if (menuRef != null) {
                     final GenericMenu menu = menuRef.get();
                     if (menu != null) {
                        final GenericMenuItem item = createMenuItemForColumn(column, menuFactory);
                        menu.add(item);
                     }
                  }
               }
            }
         }
      }
   }

   @Override
   public void columnRemoved(TableColumnModelEvent e) {
       final TableColumnModel changedModel = (TableColumnModel)e.getSource();
       if ((changedModel != null && changedModel == columnModel)) {
          SwingUtilities.invokeLater(this::checkAllActionStates);
       }
   }

   // Treats a menu item's position as its column's view index and moves the item at fromIndex to
   // toIndex in every live menu.
   @Override
   public void columnMoved(TableColumnModelEvent e) {
      final TableColumnModel changedModel = (TableColumnModel)e.getSource();
      if ((changedModel != null && changedModel == columnModel)) {
         final int fromIndex = e.getFromIndex();
         final int toIndex   = e.getToIndex();
         if (fromIndex != toIndex) {
            for (Reference<GenericMenu> menuRef : menus) {
               final GenericMenu menu = menuRef.get();
               if (menu != null) {
                  if (menu.getMenuItemCount() > fromIndex) {
                     final GenericMenuItem item = menu.getMenuItem(fromIndex);
                     if (item != null) {
                        menu.remove(item);
                        menu.insert(item, toIndex);
                     }
                  }
               }
            }
         }
      }
   }

   @Override
   public void columnMarginChanged(ChangeEvent e) { }

   @Override
   public void columnSelectionChanged(ListSelectionEvent e) { }

   // --------------------------------------------------------------------------
   // private instance methods:
   // --------------------------------------------------------------------------

   private void checkAllActionStates() {
      // Runs over every slot, skipping empty and collected ones.
      if (actions != null) {
         for (WeakReference<Action> ref : actions) {
            if (ref != null) {
               final Action action = ref.get();
               if (action instanceof ColumnAction) {
                  ((ColumnAction)action).checkState();
               }
            }
         }
      }
   }

   // --------------------------------------------------------------------------
   // nested classes:
   // --------------------------------------------------------------------------

   /**
    * Toggles the visibility of a single table column
    */
   protected static class ColumnAction extends ToggleAction {

      protected final JTable table;
      /**
       * May be swapped by checkState for another TableColumn object with the same model index.
       */
      protected TableColumn  column;

      /**
       * View index recorded when the column was removed from a plain model; a value of 0 or -1
       * makes a re-added column stay at the end.
       */
      protected int lastVisibleIndex;

      protected ColumnAction(JTable t, TableColumn tc) {
         super("filter-column-" + tc.getModelIndex());
         table = t;
         setColumn(tc);
      }

      /**
       * State is rechecked only when a different column object is set.
       */
      public final void setColumn(TableColumn col) {
         if (column != col) {
            column = col;
            checkState();
         }
      }

      /**
       * Scans the visible columns, stopping at the identical object and remembering any column
       * with the same model index. If the same object is not visible but an equivalent is, say a
       * new TableColumn for model index 3, setColumn adopts it and the nested checkState finds it,
       * making the state selected.
       */
      public void checkState() {
         final TableColumnModel columnModel = table.getColumnModel();
         final int modelIndex                = column != null ? column.getModelIndex() : Integer.MIN_VALUE;
         boolean newState                    = false;
         TableColumn equivalentColumn        = null;

         for(final Enumeration<TableColumn> columns = columnModel.getColumns(); !newState && columns.hasMoreElements(); ) {
            final TableColumn tableColumn = columns.nextElement();
            newState                      = column == tableColumn;
            if (modelIndex == tableColumn.getModelIndex()) {
               equivalentColumn = tableColumn;
            }
         }

         if (!newState && equivalentColumn != null) {
            setColumn(equivalentColumn);
         } else if (newState != state) {
            state = newState;
            setSelected(state);
         }
      }

      /**
       * getState() here is the state before super.actionPerformed at the end runs.
       */
      @Override
      public void actionPerformed(ActionEvent e) {
         final TableColumnModel columnModel = table.getColumnModel();
         final int numColumns               = columnModel.getColumnCount();
         final int modelIndex               = column.getModelIndex();

         // A hidable model hides or shows the column itself, but never hides its only visible
         // column; that case falls to the final else.
         if (columnModel instanceof HidableTableColumnModel && (!getState() || numColumns > 1)) {
            ((HidableTableColumnModel)columnModel).setVisible(column, !getState());
         } else if (!getState()) {
            boolean found = false;
            for (final Enumeration<TableColumn> columns = columnModel.getColumns(); !found && columns.hasMoreElements(); ) {
               final TableColumn tableColumn = columns.nextElement();
               found = modelIndex == tableColumn.getModelIndex();
            }
            // On a plain model the column is appended, then moved back to its remembered view
            // index. Example: four columns and lastVisibleIndex 2 give newIndex 4 and a move from
            // 4 to 2; a remembered 7 is cut to 4, so no move happens.
            if (!found) {
               columnModel.addColumn(column);
               if (lastVisibleIndex > 0) {
                  int newIndex = numColumns;
                  if (lastVisibleIndex >= columnModel.getColumnCount()) {
                     lastVisibleIndex = newIndex;
                  }
                  if (newIndex != lastVisibleIndex) {
                     columnModel.moveColumn(newIndex, lastVisibleIndex);
                  }
               }
            }
         } else if (numColumns > 1) {
            // Finds the column's view index before removing it; if it is not found, index ends
            // equal to numColumns and is stored as -1.
            int index = 0;
            for (index = 0; index < numColumns; ++index) {
               final TableColumn tableColumn = columnModel.getColumn(index);
               if (tableColumn != null) {
                  if (tableColumn.getModelIndex() == modelIndex) {
                     break;
                  }
               }
            }
            lastVisibleIndex = index;
            if (lastVisibleIndex >= columnModel.getColumnCount()) {
               lastVisibleIndex = -1;
            }
            columnModel.removeColumn(column);
         } else {
            // The only visible column is kept; error feedback is given and state is flipped before
            // super runs.
            CDebug.provideErrorFeedback(table);
            state = !state;
         }

         super.actionPerformed(e);
      }

      /**
       * Disables the action and drops every property change listener, such as components bound to
       * it.
       */
      public void dispose() {
         setEnabled(false);
         for (PropertyChangeListener l : getPropertyChangeListeners()) {
            removePropertyChangeListener(l);
         }
      }
   }

   // Orders columns by their current view index through JTable's model-to-view conversion, which
   // yields -1 for a column not in the view.
   private static class ColumnComparator implements Comparator<TableColumn> {
      private final JTable table;

      ColumnComparator(JTable t) {
         table = t;
      }

      @Override
      public int compare(TableColumn col1, TableColumn col2) {
         return table.convertColumnIndexToView(col1.getModelIndex()) -
           table.convertColumnIndexToView(col2.getModelIndex());
      }
   }

   // Returns only the sign of the difference between the two columns' positions as reported by the
   // model's indexOf.
   private static class HidableColumnComparator implements Comparator<TableColumn> {
      private final HidableTableColumnModel columnModel;

      HidableColumnComparator(HidableTableColumnModel htcm) {
         columnModel = htcm;
      }

      @Override
      public int compare(TableColumn col1, TableColumn col2) {
         final float diff = columnModel.indexOf(col1) - columnModel.indexOf(col2);
         int cmp;

         if (diff < 0.0f) {
            cmp = -1;
         } else if (diff > 0.0f) {
            cmp = 1;
         } else {
            cmp = 0;
         }

         return cmp;
      }
   }
}
