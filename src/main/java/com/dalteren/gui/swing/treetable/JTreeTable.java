/*
 * A JTable whose tree column is stamped by one JTree that shares the table's rows, with sorting,
 * selection and editing kept in step between the two. A TreeTableModel becomes the tree's model
 * and is also wrapped in a TreeTableModelAdapter that serves as the table model. The tree's
 * ListenerProxy makes the adapter see each model event after the tree and before the expansion
 * events the tree raises meanwhile. Tree and table share one row selection, the
 * TreeTableSelectionModel, which the ListToTreeSelectionModelWrapper turns into tree paths and
 * back. The renderer tree is as tall as the table and is shifted for each cell it stamps, and the
 * editor's text field is shifted right past the indent and icon of the tree row. Alt-started edits
 * can set a value on a whole subtree, and Alt-clicks on an expand handle expand or collapse a
 * whole subtree.
 */
package com.dalteren.gui.swing.treetable;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.JCheckList;
import com.dalteren.gui.swing.MultiListTable;
import com.dalteren.gui.swing.SortedJTree;
import com.dalteren.gui.swing.TableSorter;
import com.dalteren.gui.swing.TreeSorter;
import com.dalteren.gui.swing.action.CollapseAllAction;
import com.dalteren.gui.swing.action.ExpandAllAction;
import com.dalteren.util.AbstractComparator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.plaf.TreeUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A table whose tree column is rendered by a JTree that shares the table's rows.
 */
@SuppressWarnings("serial")
public class JTreeTable
    extends MultiListTable
{
    /**
     * The renderer that displays the tree.
     */
    protected final TreeTableCellRenderer tree;

    /**
     * The listener proxy of the tree that relays model events.
     */
    protected TreeListenerProxy treeModelListenerProxy;

    /**
     * Clicks needed to start editing the tree column with the mouse; zero or less never starts it.
     */
    protected int editClickCount = 3;

    /**
     * Lets an Alt-started edit or Alt toggle set the value on the node and all its descendants.
     */
    protected boolean recursiveEditAllowed = false;
    /**
     * True only between an Alt-started editCellAt and the next removeEditor.
     */
    private boolean recursiveEdit = false;
    /**
     * The array is stored even when it is null or when there is no sorter yet. Only a non-null
     * array is passed to the sorter.
     */
    protected Comparator<?>[] columnComparators;

    /**
     * Creates a tree table for the tree table model.
     */
    public JTreeTable(final TreeTableModel treeTableModel)
    {
        // super() already calls createDefaultDataModel, createDefaultSelectionModel and
        // createSorter, all while tree is still null.
        super();

        // The tree starts on an empty DefaultTreeModel until setModel supplies the real one.
        // Because tree is assigned only after super(), overrides that JTable's constructor calls,
        // such as updateUI, setRowHeight and setTransferHandler, see it as null and check for
        // that.
        tree = new TreeTableCellRenderer( this, new DefaultTreeModel(null) );
        // The renderer goes in only now. setCellRenderer applies the list colors only once the
        // tree has its UI, which JTree's constructor has already installed.
        tree.setCellRenderer( createDefaultTreeColumnRenderer() );

        // The sorter made while super() ran had no tree to sort through; it is replaced by one
        // that sorts the tree, and stops listening to the adapter.
        final TableSorter initialSorter = getSorter();
        // With tree assigned, createSorter now returns a TreeTableSorter for the adapter.
        setSorter( createSorter( getModel() ) );
        initialSorter.getModel().removeTableModelListener( initialSorter );

        // This goes through setModel(TreeTableModel), which gives the model to the tree and wraps
        // it in the adapter.
        setModel( treeTableModel );

        // The wrapper takes the table's current selection model, the TreeTableSelectionModel from
        // createDefaultSelectionModel, as its list model.
        final ListToTreeSelectionModelWrapper selectionWrapper = new ListToTreeSelectionModelWrapper( this );
        // The wrapper reads the table's current selection model in its constructor, so it must be
        // built after createDefaultSelectionModel has run and before that model could be replaced.
        tree.setSelectionModel( selectionWrapper );
        // This is the same instance the table already holds, so tree and table share one row
        // selection.
        setSelectionModel( selectionWrapper.getListSelectionModel() );

        // Columns whose class is TreeTableModel are drawn by the tree and edited by
        // TreeTableCellEditor. isTreeColumn uses the same class test.
        setDefaultRenderer( TreeTableModel.class, tree );
        // One editor serves every tree column. updateUI replaces it after each look and feel
        // change.
        setDefaultEditor( TreeTableModel.class, new TreeTableCellEditor( this ) );

        if( CUtils.isMac )
        {
            // On Mac, releasing the left button over the tree column tries to start editing.
            addMouseListener( new MacMouseReleaseListener( this ) );
        }

        // This listener is installed on every platform and reacts only to Alt-clicks on expand
        // handles.
        addMouseListener( new AltExpansionListener( tree ) );

        // The tree paints rows at exact multiples of the row height, so gaps or grid lines between
        // cells would misalign it.
        setShowGrid( false );
        setIntercellSpacing( new Dimension( 0, 0 ) );

        // Table and tree heights must match for the painting offset; each setRowHeight forwards to
        // the other.
        tree.setRowHeight( getRowHeight() );

        final ActionMap tableActions = getActionMap();
        final ActionMap treeActions = tree.getActionMap();
        // The tree's expand-all and collapse-all actions are copied only where the table has no
        // action under that key, so the table's own entries win.
        for( final Object key : new Object[]{ "expand-all", "collapse-all" } )
        {
            if( tableActions.get( key ) == null )
            {
                // If the tree has no action under a key, null is stored, which leaves the key
                // unbound in the table's map.
                tableActions.put( key, treeActions.get( key ) );
            }
        }
    }

    /**
     * A TreeTableModelAdapter is sorted by the tree, through a TreeTableSorter. Any other model,
     * and the adapter while the constructor has not made the tree yet, gets a plain TableSorter.
     */
    @Override
    protected TableSorter createSorter(TableModel tm)
    {
        TableSorter sorter;
        // The tree != null test separates the call made while super() runs, which gets the plain
        // sorter, from the later call in the constructor.
        if( tm instanceof TreeTableModelAdapter && tree != null )
        {
            sorter = new TreeTableSorter( tm, tree );
        }
        else
        {
            sorter = super.createSorter( tm );
        }
        return sorter;
    }

    @Override
    protected TableModel createDefaultDataModel()
    {
        // An empty adapter gives JTable a table model during its constructor. setModels is called
        // on it once a TreeTableModel arrives.
        return new TreeTableModelAdapter();
    }

    /**
     * Sets the tree table to use the tree table model. The model is given to
     * the tree and wrapped in a <code>TreeTableModelAdapter</code>, which is
     * then set as the table model.
     *
     * @param newTreeTableModel
     */
    public void setModel(final TreeTableModel newTreeTableModel)
    {
        // The test is by identity, so passing the model already shown does nothing. Listeners
        // receive no structure change, and expansion state is kept.
        if( newTreeTableModel != getTreeTableModel() )
        {
            final TableModel oldModel = getModel();

            // The model goes to the tree before the adapter hears of it, so the adapter reads rows
            // from a tree that already shows the new model.
            final JTree jtree = getTree();
            // The tree receives the new model before the adapter is given the tree, the listener
            // proxy and the model.
            jtree.setModel( newTreeTableModel );

            TreeTableModelAdapter adapter;
            // The existing adapter is reused, so listeners and the sorter stay attached. The
            // setModel call below gives it to the sorter again, which rebuilds the columns.
            if( oldModel instanceof TreeTableModelAdapter )
            {
                adapter = (TreeTableModelAdapter)oldModel;
            }
            else
            {
                adapter = new TreeTableModelAdapter();
            }

            // treeModelListenerProxy was set by the TreeTableCellRenderer constructor, so the tree
            // must exist before the first call here.
            adapter.setModels( jtree, treeModelListenerProxy, newTreeTableModel );

            // This resolves to JTable's setModel(TableModel). Even when the same adapter is passed
            // again, the table reinstalls it and the columns are rebuilt for the new model.
            setModel( adapter );
        }
    }

    /**
     * Retrieves the TreeTableModel that is being displayed.
     *
     * @return a TreeTableModel object.
     */
    public TreeTableModel getTreeTableModel()
    {
        TreeTableModel treeTableModel;

        final TableModel model = getModel();

        // The result is null whenever the table model was replaced by something other than an
        // adapter.
        if( model instanceof TreeTableModelAdapter )
        {
            treeTableModel = ((TreeTableModelAdapter)getModel()).getTreeTableModel();
        }
        else
        {
            treeTableModel = null;
        }

        return treeTableModel;
    }

    @Override
    public void setColumnComparators(Comparator<?>[] comps)
    {
        // The field keeps the comparators for later reads, whether or not a sorter takes them now.
        columnComparators = comps;

        // A null array is stored but not passed on.
        final TableSorter sorter = getSorter();

        if( sorter != null && columnComparators != null )
        {
            sorter.setColumnComparators( columnComparators );
        }
    }

    /**
     * Returns the component used for drawing the cell. This method is used to configure the renderer appropriately before
     * drawing.
     * <p/>
     * We prepare the tree's component for painting here as well.
     *
     * @param renderer a <code>TableCellRenderer</code>
     * @param row      the row of the cell to render, where 0 is the first row
     * @param column   the column of the cell to render, where 0 is the first column
     *
     * @return the prepared <code>Component</code>
     */
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
    {
        final Component c = super.prepareRenderer( renderer, row, column );

        // The tree renderer returns itself and keeps its own font unless given the table's font
        // here.
        if( c == getTree() )
        {
            c.setFont( getFont() );
        }

        return c;
    }

    /**
     * First passes the KeyStroke to the JTable, then if it isn't processed, passes it to the JTree.
     *
     * @param ks        a KeyStroke
     * @param e         the event
     * @param condition one of WHEN_FOCUSED, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT or WHEN_IN_FOCUSED_WINDOW. other values for
     *                  <code>condition</code> are ignored
     * @param pressed   true if the key is pressed
     *
     * @return true if there is a binding for <code>ks</code> and the event was processed
     *
     * @see javax.swing.JComponent#processKeyBinding
     */
    @Override
    protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
    {
        // The table's own bindings come first. The tree is tried only when the table has no
        // binding for the key.
        boolean processed = super.processKeyBinding( ks, e, condition, pressed );

        // Hand off to JTree if is has a binding for this keystroke.
        if( !processed &&
            condition == WHEN_FOCUSED )
        {
            final JTree jtree = getTree();
            final InputMap map = jtree.getInputMap( condition );
            final ActionMap am = jtree.getActionMap();

            // Only WHEN_FOCUSED bindings of an enabled tree are tried, and the action runs with
            // the tree as its source.
            if( map != null && am != null && jtree.isEnabled() )
            {
                final Object cmd = map.get( ks );
                if( cmd != null )
                {
                    final Action action = am.get( cmd );
                    if( action != null )
                    {
                        // notifyAction returns false for a disabled action, so the key then counts
                        // as unprocessed.
                        processed = SwingUtilities.notifyAction( action, ks, e, jtree, e.getModifiers() );
                    }
                }
            }
        }

        return processed;
    }

    @Override
    public void updateUI()
    {
        super.updateUI();

        // Null while JTable's constructor calls updateUI, before the tree is assigned.
        if( tree != null )
        {
            tree.updateUI();
            // Do this so that the editor is referencing the current renderer
            // from TreeTableCellRenderer
            setDefaultEditor( TreeTableModel.class, new TreeTableCellEditor( this ) );
        }
    }

    /**
     * Returns the row being edited, or -1 if the cell being edited is in the tree column.
     *
     * @return the row of the cell presently being edited
     */
    @Override
    public int getEditingRow()
    {
        // Edits in the tree column report -1 here. JTable's painting then draws the renderer, the
        // tree, under the editor, so the indent, handle and icon stay visible to the left of the
        // shifted text field. realEditingRow gives the true row when it is needed.
        return (isTreeColumn( editingColumn )) ? -1 : editingRow;
    } // getEditingRow()

    /**
     * Returns the row being edited regardless of the editing column.
     *
     * @return the row of the cell presently being edited
     */
    private int realEditingRow()
    {
        return editingRow;
    }

    /**
     * Lays out the columns and, if the tree column is being edited, moves the
     * editor component to the bounds of the edited cell.
     *
     * @param resizingColumn the index of the column to resize
     */
    @Override
    public void sizeColumnsToFit(int resizingColumn)
    {
        super.sizeColumnsToFit( resizingColumn );

        // JTable places the editor only at getEditingRow, which is -1 for tree-column edits, so
        // here it is moved using the real row.
        if( getEditingColumn() != -1 &&
            isTreeColumn( editingColumn ) )
        {
            final Rectangle cellRect = getCellRect( realEditingRow(), getEditingColumn(), false );

            final Component component = getEditorComponent();
            // The editor field gets the cell's new bounds after a column resize. validate then
            // lays the field out again at its new width.
            component.setBounds( cellRect );
            component.validate();
        }
    }

    /**
     * Sets the row height for this table and sets the row height for table's tree to the same value as well
     *
     * @param rowHeight new row height value to set
     *
     * @throws IllegalArgumentException if <code>rowHeight</code> is &lt;= 0
     */
    @Override
    public void setRowHeight(int rowHeight)
    {
        // JTable rejects heights of zero or less before anything reaches the tree.
        super.setRowHeight( rowHeight );

        // The height comparison ends the table and tree calling each other's setRowHeight.
        if( tree != null && tree.getRowHeight() != rowHeight )
        {
            tree.setRowHeight( getRowHeight() );
        }
    }

    @Override
    public void setTransferHandler(TransferHandler th)
    {
        super.setTransferHandler( th );

        // The tree shares the table's handler, so drags over the tree column use it. It is null
        // during construction.
        if( tree != null )
        {
            tree.setTransferHandler( getTransferHandler() );
        }
    }

    /**
     * Returns the tree that renders the tree column.
     */
    public JTree getTree()
    {
        return tree;
    }

    public boolean isRecursiveEditAllowed()
    {
        return recursiveEditAllowed;
    }

    public void setRecursiveEditAllowed(boolean b)
    {
        recursiveEditAllowed = b;
    }

    @Override
    public void removeEditor()
    {
        super.removeEditor();
        // Cleared on every end of editing, including cancel, so the Alt state never carries over
        // to the next edit.
        recursiveEdit = false;
    }

    /**
     * Starts editing the cell at <code>row</code> and <code>column</code>. If recursive editing is allowed and the
     * event has the Alt modifier, the edited value will also be given to all descendants of the node.
     *
     * @param row    the row to be edited
     * @param column the column to be edited
     * @param e      the event that started editing
     *
     * @return false if for any reason the cell cannot be edited, or if the indices are invalid
     */
    @Override
    public boolean editCellAt(int row, int column, EventObject e)
    {
        // The Alt state of the starting event decides whether this edit is given to all
        // descendants. Key bindings arrive as ActionEvents and carry Alt in their modifiers. Null
        // and other events count as no Alt.
        if( isRecursiveEditAllowed() )
        {
            boolean isAltDown;
            if( e instanceof InputEvent )
            {
                isAltDown = ((InputEvent)e).isAltDown();
            }
            else if( e instanceof ActionEvent )
            {
                isAltDown = (((ActionEvent)e).getModifiers() & ActionEvent.ALT_MASK) != 0;
            }
            else
            {
                isAltDown = false;
            }

            setRecursiveEdit( isAltDown );
        }
        else
        {
            setRecursiveEdit( false );
        }
        // recursiveEdit is set before super.editCellAt, so the flag is in place by the time
        // editingStopped checks it.
        final boolean retValue = super.editCellAt( row, column, e );

        if( retValue &&
            isTreeColumn( column ) )
        {
            // Repaints the cell so the tree's indent and icon are drawn beside the new editor,
            // since the tree does not repaint itself.
            repaint( getCellRect( row, column, false ) );

            final TableCellEditor editor = getCellEditor();
            if( editor instanceof DefaultCellEditor )
            {
                final Component comp = ((DefaultCellEditor)editor).getComponent();
                if( comp != null )
                {
                    // Focus moves to the text field so typing goes there at once.
                    comp.requestFocus();
                }
            }
        }

        return retValue;
    }

    /**
     * Invoked when editing is finished. During a recursive edit the value is given to the edited node and all its
     * descendants; otherwise the default handling is used.
     *
     * @param e the event received
     *
     * @see javax.swing.CellEditor#editingStopped
     */
    @Override
    public void editingStopped(ChangeEvent e)
    {
        // A recursive edit sets the value on the whole subtree
        final TableCellEditor editor = getCellEditor();
        if( editor != null &&
            isRecursiveEdit() )
        {
            // The value is read before removeEditor discards the editor. The model is written
            // directly for the node and each descendant, not through the table's setValueAt.
            final Object value = editor.getCellEditorValue();

            // getEditingRow would return -1 in the tree column, so the real row is passed.
            // setValueOfDescendants converts it to the tree's row itself.
            setValueOfDescendants( value,
                                   realEditingRow(),
                                   getEditingColumn() );

            removeEditor();
        }
        else
        {
            super.editingStopped( e );
        }
    }

    public int getTreeColumn()
    {
        final int numColumns = getColumnCount();
        for( int i = 0; i < numColumns; i++ )
        {
            if( isTreeColumn( i ) )
            {
                // The first column, counted left to right in view order, whose class is the tree
                // class.
                return i;
            }
        }
        // Returns 0 when no column has the tree class, including when there are no columns.
        return 0;
    }

    public boolean isTreeColumn(int column)
    {
        // getColumnClass takes a view index, so this test follows the tree column wherever the
        // user drags it.
        return getColumnClass( column ) == TreeTableModel.class;
    }

    /**
     * Overridden to display a tool tip of the underlying cell. In the tree column the tool tip is taken from the tree.
     *
     * @param event the MouseEvent that initiated the ToolTip display
     *
     * @return <code>String</code> containing ToolTip for component under the event location
     */
    @Override
    public String getToolTipText(MouseEvent event)
    {
        String tip = null;

        final Point p = event.getPoint();

        // Locate the renderer under the event location
        final int hitColumnIndex = columnAtPoint( p );

        if( isTreeColumn( hitColumnIndex ) )
        {
            // A point below the last row gives -1, and the table's own tool tip text is used
            // instead.
            final int hitRowIndex = rowAtPoint( p );

            if( hitRowIndex != -1 )
            {
                final JTree jtree = getTree();

                // Fake event to have tree react correctly to mouse event!
                final Rectangle cellRect = getCellRect( hitRowIndex, hitColumnIndex, false );

                // The event is retargeted to the tree. x becomes relative to the tree column's
                // left edge: a click at x 130 in a column starting at 100 gives 30. y is kept,
                // since the tree spans the table from y 0.
                final MouseEvent newEvent = new MouseEvent( jtree, event.getID(), event.getWhen(), event.getModifiers(),
                                                            event.getX() - cellRect.x, event.getY(), event.getClickCount(),
                                                            event.isPopupTrigger(), MouseEvent.NOBUTTON );
                // The tree's getToolTipText is the override in TreeTableCellRenderer. It returns
                // null when popups are off and the tree has no tip.
                tip = jtree.getToolTipText( newEvent );
            }

            // Use overriden text if it's null
            if( tip == null )
            {
                // Falls back to the text set on the table with setToolTipText.
                tip = getToolTipText();
            }
        }
        else
        {
            tip = super.getToolTipText( event );
        }

        return tip;
    }

    @Override
    public Point getToolTipLocation(MouseEvent event)
    {
        Point location = null;

        // Tips are moved only while cell completion popups are on. In every other case JTable
        // places them.
        if( isCellCompletionPopupsEnabled() )
        {
            final Point pt = event.getPoint();

            // Locate the renderer under the mouse
            final int col = columnAtPoint( pt );
            if( isTreeColumn( col ) &&
                col >= 0 )
            {
                final int row = rowAtPoint( pt );

                if( row >= 0 &&
                    row < getRowCount() )
                {
                    final Object value = getValueAt( row, col );
                    if( value != null )
                    {
                        // The table row is used directly as the tree row. A path the tree cannot
                        // show leaves getCellBounds null, and the tip is placed by JTable.
                        final TreePath path = tree.getPathForRow( row );
                        final Rectangle prefBounds = tree.getCellBounds( path );
                        if( prefBounds != null )
                        {
                            final Rectangle cellRect = getCellRect( row, col, true );
                            // The tip is moved only when the node text overruns the cell. For
                            // example, a node at x 40 with width 120 in a 140-wide cell gives 160
                            // > 140, so the tip starts at the cell origin plus 40, over the node
                            // text.
                            if( prefBounds.x + prefBounds.width > cellRect.width )
                            {
                                location = cellRect.getLocation();
                                location.translate( prefBounds.x, 0 );
                            }
                        }
                    }
                }
            }
        }

        if( location == null )
        {
            location = super.getToolTipLocation( event );
        }

        return location;
    }

    @Override
    public void tableChanged(TableModelEvent e)
    {
        // On inserted or deleted rows, JTable's tableChanged shifts the selection through
        // insertIndexInterval or removeIndexInterval. Here the next such call is skipped, so that
        // shift is not applied on top of the tree's own update of the shared selection. A null
        // event or a HEADER_ROW (structure) event leaves the flags untouched.
        if( e != null &&
            e.getFirstRow() != TableModelEvent.HEADER_ROW )
        {
            // Only the table's own selection model has these flags. A replaced selection model
            // gets JTable's usual shifting.
            final ListSelectionModel selModel = getSelectionModel();
            if( selModel instanceof TreeTableSelectionModel )
            {
                if( e.getType() == TableModelEvent.INSERT )
                {
                    ((TreeTableSelectionModel)selModel).ignoreNextAdd();
                }
                else if( e.getType() == TableModelEvent.DELETE )
                {
                    ((TreeTableSelectionModel)selModel).ignoreNextRemove();
                }
            }
        }

        super.tableChanged( e );
    }

    public void setEditClickCount(int clickCount)
    {
        // TreeTableCellEditor reads this on every mouse-started edit, so a change applies from the
        // next click.
        editClickCount = clickCount;
    }

    public int getEditClickCount()
    {
        return editClickCount;
    }

    /**
     * Returns the number of rows selected.
     *
     * @return the number of rows selected
     *
     * @see JTable#getSelectedRowCount
     */
    @Override
    public int getSelectedRowCount()
    {
        // Counts the tree's selected paths; 0 while the tree does not yet exist.
        return (tree != null) ? tree.getSelectionCount() : 0;
    }

    /**
     * Sets the value of the node at the row and of all its descendants.
     *
     * @param value  the value to set
     * @param row    the row of the node
     * @param column the view column of the value
     */
    public void setValueOfDescendants(Object value,
                                      int row,
                                      int column)
    {
        // The TreeTableModel is taken from the adapter. If the table model is no adapter, the
        // model is null and the write fails.
        final TreeTableModel model = getTreeTableModel();

        // The view row is converted to the tree's model-order row. The view column is converted to
        // a model index before the walk.
        final TreePath path = tree.getPathForRow( convertRowIndexToModel( row ) );

        final Object node = path.getLastPathComponent();
        setValueOfDescendants( model, value, node, convertColumnIndexToModel( column ) );
    }

    protected void setValueOfDescendants(final TreeTableModel treeTableModel,
                                         final Object value,
                                         final Object node,
                                         final int column)
    {
        // Pre-order: the node is set before its children. Null children are skipped, and recursion
        // depth equals the subtree depth.
        treeTableModel.setValueAt( value, node, column );

        // The children are read through the TreeTableModel, not through the sorted view, so every
        // descendant is visited whatever the sort order.
        final int numChildren = treeTableModel.getChildCount( node );
        for( int i = 0; i < numChildren; i++ )
        {
            final Object child = treeTableModel.getChild( node, i );
            if( child != null )
            {
                setValueOfDescendants( treeTableModel, value, child, column );
            }
        }
    }

    @Override
    protected ListSelectionModel createDefaultSelectionModel()
    {
        // Called from JTable's constructor. The wrapper built later takes this model as its list
        // model.
        return new TreeTableSelectionModel();
    }

    protected TreeCellRenderer createDefaultTreeColumnRenderer()
    {
        // A DefaultTreeColumnRenderer cuts its label to the tree's width. Subclasses may return
        // any other TreeCellRenderer.
        return new DefaultTreeColumnRenderer();
    }

    protected void setTreeListenerProxy(final TreeListenerProxy proxy)
    {
        // This is called from the TreeTableCellRenderer constructor, while the JTreeTable
        // constructor is still assigning tree.
        treeModelListenerProxy = proxy;
    }

    protected boolean isRecursiveEdit()
    {
        return recursiveEdit;
    }

    protected void setRecursiveEdit(boolean b)
    {
        recursiveEdit = b;
    }

    /**
     * On Mac, starts editing the tree column from a left-button release, through editCellAt with
     * the release event.
     */
    protected static class MacMouseReleaseListener
        extends MouseAdapter
    {
        private final JTreeTable table;

        MacMouseReleaseListener(final JTreeTable t)
        {
            table = t;
        }

        /**
         * Invoked when a mouse button has been released on a component.
         */
        @Override
        public void mouseReleased(final MouseEvent e)
        {
            // Consumed events, other buttons and a disabled table are ignored. Only a release over
            // the tree column tries to start editing.
            if( !e.isConsumed() &&
                SwingUtilities.isLeftMouseButton( e ) &&
                table.isEnabled() )
            {
                final Point p = e.getPoint();

                // Where is the event in table coordinates?
                final int row = table.rowAtPoint( p );
                // Both values come from the table's coordinates. editCellAt returns false for a
                // point outside the rows.
                final int column = table.columnAtPoint( p );
                if( table.isTreeColumn( column ) &&
                    !table.editCellAt( row, column, e ) )
                {
                }
            }
        }
    }

    /**
     * Expands or collapses a whole subtree when the expand handle of a node is Alt-clicked
     * anywhere in the table.
     */
    protected static class AltExpansionListener
        extends MouseAdapter
    {
        private final JTree tree;

        AltExpansionListener(final JTree t)
        {
            tree = t;
        }

        /**
         * Alt-clicking the expand handle of a node expands or collapses its whole subtree.
         */
        @Override
        public void mouseClicked(final MouseEvent e)
        {
            // ActionEvent.ALT_MASK has the same value as InputEvent.ALT_MASK. Only clicks on a
            // non-leaf node's handle act.
            if( (e.getModifiers() & ActionEvent.ALT_MASK) != 0 )
            {
                final int mouseX = e.getX();

                // The table's coordinates are used as the tree's coordinates. setBounds keeps the
                // tree at y 0 and as tall as the table, so the y values agree.
                final TreePath path = tree.getPathForLocation( mouseX, e.getY() );

                final TreeModel localMode = tree.getModel();

                if( path != null &&
                    localMode != null &&
                    !localMode.isLeaf( path.getLastPathComponent() ) )
                {
                    final Insets i = tree.getInsets();

                    int lchildIndent;
                    // The width stays 8 when the UI is not a BasicTreeUI or has no expanded icon.
                    int boxWidth = 8;

                    final TreeUI ui = tree.getUI();
                    if( ui instanceof BasicTreeUI )
                    {
                        lchildIndent = ((BasicTreeUI)ui).getLeftChildIndent();
                        final Icon icon = ((BasicTreeUI)ui).getExpandedIcon();
                        if( icon != null )
                        {
                            boxWidth = icon.getIconWidth();
                        }
                    }
                    else
                    {
                        // UIManager.getInt returns 0 for a missing key, and the handle is then
                        // centred on the node's x plus the inset.
                        lchildIndent = UIManager.getInt( "Tree.leftChildIndent" );
                    }

                    lchildIndent += i.left;

                    // getPathBounds is the widened override below. Only its x is used here, so the
                    // widening makes no difference.
                    final Rectangle bounds = tree.getPathBounds( path );

                    // The handle is taken as boxWidth wide, centred at the node's x plus the left
                    // indent and inset. For example, x 40, indent 7, inset 2 and width 9 give 45
                    // to 53 inclusive.
                    final int iconX = bounds.x + lchildIndent - (boxWidth / 2);

                    if( mouseX >= iconX &&
                        mouseX < iconX + boxWidth )
                    {
                        // Deferred until the current mouse event has been handled. The direction
                        // follows the current state: an expanded node collapses its subtree, and a
                        // collapsed one expands it.
                        EventQueue.invokeLater( new NodeExploder( tree, path, !tree.isExpanded( path ) ) );
                    }
                }
            }
        }

        /**
         * Children are collapsed before their parent. Nodes must be TreeNodes, or the cast fails.
         */
        private static void collapseAll(final JTree tree,
                                        final TreePath path)
        {
            final TreeNode node = (TreeNode)path.getLastPathComponent();
            if( node.getChildCount() > 0 )
            {
                for( final Enumeration<?> children = node.children(); children.hasMoreElements(); )
                {
                    final TreeNode child = (TreeNode)children.nextElement();
                    final TreePath childPath = path.pathByAddingChild( child );
                    collapseAll( tree, childPath );
                }
            }
            // Unlike expandAll, every path is collapsed, leaves included, and descendants are
            // collapsed before their ancestors. Expanding the parent again later shows its
            // children closed.
            tree.collapsePath( path );
        }

        private static void expandAll(final JTree tree,
                                      final TreePath path)
        {
            final TreeNode node = (TreeNode)path.getLastPathComponent();
            if( node.getChildCount() > 0 )
            {
                for( final Enumeration<?> children = node.children(); children.hasMoreElements(); )
                {
                    final TreeNode child = (TreeNode)children.nextElement();
                    final TreePath childPath = path.pathByAddingChild( child );
                    expandAll( tree, childPath );
                }
            }
            // Children are expanded first. Expanding a leaf path has no effect in JTree.
            tree.expandPath( path );
        }

        /**
         * Holds the tree, the path and the direction, so the subtree walk runs later from the
         * event queue.
         */
        private static class NodeExploder
            implements Runnable
        {
            private final JTree tree;
            private final TreePath path;
            private final boolean expand;

            NodeExploder(final JTree t,
                         final TreePath tp,
                         final boolean explode)
            {
                tree = t;
                path = tp;
                expand = explode;
            }

            @Override
            public void run()
            {
                if( expand )
                {
                    expandAll( tree, path );
                }
                else
                {
                    collapseAll( tree, path );
                }
            }
        }
    }

    /**
     * The JTree that renders the tree column. It is one component covering all rows, placed at y 0
     * and shifted by visibleRow rows in paint. It mirrors the table's row height, uses the table's
     * transfer handler, turns its own layout and repaint calls into no-ops, and wraps JTree's
     * model listener in a ListenerProxy whose second listener slot is filled by the adapter.
     */
    public static class TreeTableCellRenderer
        extends SortedJTree
        implements TableCellRenderer
    {
        protected final JTreeTable treeTable;

        /**
         * The tree row to show in the cell being stamped. getTableCellRendererComponent sets it as
         * a model row, and paint reads it.
         */
        protected int visibleRow;
        /**
         * An extra left inset, read from "Tree.padding" on GTK in setUI and reset to 0 on every
         * other look and feel.
         */
        protected int padding;

        public TreeTableCellRenderer(final JTreeTable jtt,
                                     final TreeModel model)
        {
            // JTree's constructor already calls createTreeModelListener, setUI and setRowHeight
            // before treeTable is set. Those overrides must not rely on treeTable.
            super( model );


            treeTable = jtt;

            // Allows the table to hand the tree's listener proxy to the model adapter when the model changes
            treeTable.setTreeListenerProxy( (TreeListenerProxy)treeModelListener );

            // This takes the handler the table has now. Later calls to the table's
            // setTransferHandler pass their handler on to the tree.
            setTransferHandler( treeTable.getTransferHandler() );

            // Add the Collapse all and Expand all actions to this tree's action map
            final ActionMap actions = getActionMap();
            // Actions are stored under their own NAME values. The table copies the entries it
            // finds under "expand-all" and "collapse-all".
            Action action = new CollapseAllAction( this );
            // The key is the action's NAME, "expand-all" for ExpandAllAction. The JTreeTable
            // constructor copies the entries by name.
            Object key = action.getValue( Action.NAME );
            actions.put( key, action );

            action = new ExpandAllAction( this );
            key = action.getValue( Action.NAME );
            actions.put( key, action );
        }

        /**
         * Returns the insets, with the left inset raised by the padding if it is smaller.
         *
         * @return the <code>Insets</code> object of this tree
         */
        @Override
        public Insets getInsets()
        {
            // The padding is added only when the left inset is smaller than it. For example,
            // padding 4 raises left 2 to 6, while left 6 stays 6.
            final Insets insets = super.getInsets();
            if( insets != null &&
                insets.left < padding )
            {
                insets.left += padding;
            }
            return insets;
        }

        /**
         * Sets the L&F object that renders this component.
         *
         * @param ui a TreeUI object
         */
        @Override
        public void setUI(TreeUI ui)
        {
            // The UIManager defaults are changed only around super.setUI, so the installed UI
            // picks up the custom icons with no lines. They are restored afterwards so other trees
            // keep the look and feel defaults. A custom icon that failed to load leaves the
            // default in place.
            final Icon defaultExpandedIcon = UIManager.getIcon( "Tree.expandedIcon" );
            final Icon defaultCollapsedIcon = UIManager.getIcon( "Tree.collapsedIcon" );
            final Boolean wasPaintingLines = UIManager.getBoolean( "Tree.paintLines" );

            // padding is reset on every UI change, so switching away from GTK drops the extra
            // inset.
            padding = 0;

            Icon customExpandedIcon = null;
            Icon customCollapsedIcon = null;

            Boolean paintLines = Boolean.FALSE;

            boolean isGTK;
            // The GTK look and feel is found by reflection, and any failure, such as the class
            // being absent, counts as not GTK.
            try
            {
                final Class<?> gtkLAF_class = Class.forName( "com.sun.java.swing.plaf.gtk.GTKLookAndFeel" );
                // A failure to load the class and a look and feel that is not GTK both lead to the
                // same non-GTK path.
                isGTK = gtkLAF_class.isInstance( UIManager.getLookAndFeel() );
            }
            catch( final Throwable t )
            {
                isGTK = false;
            }

            if( isGTK )
            {
                // On GTK the given UI is replaced by a BasicTreeUI, and padding is taken from
                // "Tree.padding". On every other platform padding is reset to 0.
                ui = (TreeUI)BasicTreeUI.createUI( this );

                padding = UIManager.getInt( "Tree.padding" );

                customExpandedIcon = CUtils.getImageIcon( "/com/dalteren/linux/gtk/tree_expanded.png" );
                customCollapsedIcon = CUtils.getImageIcon( "/com/dalteren/linux/gtk/tree_collapsed.png" );
            }
            else if( CUtils.isWindows )
            {
                customExpandedIcon = CUtils.getImageIcon( "/com/dalteren/resource/win/tree_expanded.png" );
                customCollapsedIcon = CUtils.getImageIcon( "/com/dalteren/resource/win/tree_collapsed.png" );
            }

            if( customExpandedIcon != null )
            {
                UIManager.put( "Tree.expandedIcon", customExpandedIcon );
            }
            if( customCollapsedIcon != null )
            {
                UIManager.put( "Tree.collapsedIcon", customCollapsedIcon );
            }

            UIManager.put( "Tree.paintLines", paintLines );

            // The installed UI reads the icons and the line setting from UIManager while it
            // installs its defaults, so they must be in place before this call.
            super.setUI( ui );

            // The saved paint-lines value came from getBoolean, so an absent key comes back as
            // FALSE.
            UIManager.put( "Tree.paintLines", wasPaintingLines );

            UIManager.put( "Tree.expandedIcon", defaultExpandedIcon );
            UIManager.put( "Tree.collapsedIcon", defaultCollapsedIcon );
        }

        /**
         * Notification from the <code>UIManager</code> that the L&F has changed. Replaces the current UI object with the latest version from the <code>UIManager</code>.
         *
         * @see javax.swing.JComponent#updateUI
         */
        @Override
        public void updateUI()
        {
            super.updateUI();

            // Setting the renderer again pushes the new look and feel's list colors into it.
            setCellRenderer( getCellRenderer() );
        }

        /**
         * Sets the TreeCellRenderer that will be used to draw each cell.
         *
         * @param r the TreeCellRenderer to use
         */
        @Override
        public void setCellRenderer(TreeCellRenderer r)
        {
            super.setCellRenderer( r );

            // getUI is null during JTree's constructor, before any colors can be read.
            if( getUI() != null )
            {
                // The renderer is read back through getCellRenderer, which gives the same object
                // that was just set.
                final TreeCellRenderer tcr = getCellRenderer();

                if( tcr instanceof DefaultTreeCellRenderer )
                {
                    final DefaultTreeCellRenderer dtcr = (DefaultTreeCellRenderer)tcr;
                    // Use the list colors of the look and feel
                    dtcr.setTextSelectionColor( UIManager.getColor( "List.selectionForeground" ) );
                    dtcr.setTextNonSelectionColor( UIManager.getColor( "List.foreground" ) );
                    dtcr.setBackgroundSelectionColor( UIManager.getColor( "List.selectionBackground" ) );
                    dtcr.setBackground( UIManager.getColor( "List.background" ) );
                    // paint resets these colors again on every paint with the tree's current
                    // foreground and background.
                    dtcr.setBackgroundNonSelectionColor( null );
                    dtcr.setBorderSelectionColor( null );
                }
            }
        }

        /**
         * Retrieves the current bounding box for a particular node in certain row.
         *
         * @param path a TreePath object
         *
         * @return null if the row at the path <code>path</code> is not visible, or the current bounding box for node if it
         *         is visible.
         */
        public Rectangle getCellBounds(TreePath path)
        {
            // Plain bounds, not widened to the column. Overflow tests for tool tips need the
            // node's real extent, since the widened getPathBounds would always fit.
            return super.getPathBounds( path );
        }

        /**
         * Determines the bounding box for a particular node in certain row.
         * <p/>
         * The box is at least as wide as the tree column of the table.
         *
         * @param path a TreePath object
         *
         * @return null if the row at the path <code>path</code> is not visible, or the current bounding box for node if it
         *         is visible.
         */
        @Override
        public Rectangle getPathBounds(TreePath path)
        {
            // Path bounds are widened to at least the tree column's width, so hit tests such as
            // getPathForLocation and the selection box cover the whole column. For example, a node
            // 80 wide in a column 200 wide reports width 200.
            final Rectangle bounds = getCellBounds( path );
            if( bounds != null )
            {
                final int treeColumn = treeTable.getTreeColumn();

                // getTreeColumn returns 0 even when there is no tree column. The count test keeps
                // a table with no columns from being asked for column 0.
                if( treeColumn >= 0 &&
                    treeColumn < treeTable.getColumnCount() )
                {
                    bounds.width = Math.max( bounds.width, treeTable.getColumnModel().getColumn( treeColumn ).getWidth() );
                }
            }

            return bounds;
        }

        /**
         * Sets the row height for this tree, and forwards the row height to the JTreeTable to be set to the same value.
         * Heights that are not positive are ignored.
         *
         * @param rowHeight an int specifying the new row height, in pixels
         */
        @Override
        public void setRowHeight(final int rowHeight)
        {
            // Heights of zero or less are ignored. JTree reads them as variable row heights, which
            // the table cannot mirror, and JTable rejects them. treeTable is null while JTree's
            // constructor runs.
            if( rowHeight > 0 )
            {
                // JTree stores the height and relays out its rows before the table is brought into
                // line.
                super.setRowHeight( rowHeight );

                // Forwarding happens only when heights differ, which ends the table and tree
                // calling each other.
                if( treeTable != null &&
                    treeTable.getRowHeight() != rowHeight )
                {
                    treeTable.setRowHeight( getRowHeight() );
                }
            }
        }

        /**
         * Sets the bounds of this tree, always at <code>y</code> 0 and with the height of the table.
         *
         * @param x the new value of x for this component
         * @param y ignored
         * @param w the new width for this component
         * @param h ignored
         */
        @Override
        public void setBounds(final int x,
                              final int y,
                              final int w,
                              final int h)
        {
            // The tree is always placed at y 0 and as tall as the whole table, whatever bounds the
            // table's renderer pane asks for. paint can then reach any row by translation, and
            // mouse events can be handed to the tree with the table's y unchanged.
            super.setBounds( x, 0, w, treeTable.getHeight() );
        }

        /**
         * Paints to cell with an offset in the <code>y</code> direction of the visible row * row height.
         *
         * @param g the Graphics context in which to paint
         */
        @Override
        public void paint(final Graphics g)
        {
            // The tree is one tall component covering every row, so each cell shows one row by
            // shifting it up. For example, visibleRow 3 with a row height of 18 translates by -54,
            // so tree pixels 54 to 72 land in the 18-pixel cell. This only lines up while table
            // and tree share one row height and the table has no intercell spacing.
            g.translate( 0, -visibleRow * getRowHeight() );

            final TreeCellRenderer renderer = getCellRenderer();
            if( renderer instanceof Component )
            {
                final Component c = (Component)renderer;

                final Color fg = getForeground();
                final Color bg = getBackground();

                // Attempt to have the rendered part of the tree column have the same background as the left side of the tree (which is not rendered)
                c.setBackground( bg );
                c.setForeground( fg );

                c.setFont( getFont() );

                if( renderer instanceof DefaultTreeCellRenderer )
                {
                    final DefaultTreeCellRenderer dtcr = (DefaultTreeCellRenderer)renderer;
                    // Selected and unselected colors are both forced to the tree's current colors.
                    // getTableCellRendererComponent set those colors from the row's selection
                    // state, so the node's label matches the rest of the row either way.
                    dtcr.setTextSelectionColor( fg );
                    dtcr.setTextNonSelectionColor( fg );
                    dtcr.setBackgroundSelectionColor( bg );
                    dtcr.setBackgroundNonSelectionColor( bg );
                }
            }

            super.paint( g );
        }

        /**
         * Editing is done by the table's cell editor, never by the tree.
         */
        @Override
        public boolean isPathEditable(TreePath path)
        {
            // The tree never starts its own editor; the table's TreeTableCellEditor does the
            // editing. setEditable on the tree still acts as the switch checked by isCellEditable.
            return false;
        }

        /**
         * Returns the tree, configured for the row being rendered.
         *
         * @param table      the table
         * @param value      the near meaningless parameter
         * @param isSelected whether the cell is selected
         * @param row        the row index
         * @param column     the column index
         *
         * @return a Component (the tree) for the renderer
         */
        @Override
        public Component getTableCellRendererComponent(final JTable table,
                                                       final Object value,
                                                       final boolean isSelected,
                                                       final boolean hasFocus,
                                                       final int row,
                                                       final int column)
        {
            // Set the foreground/background for the tree, but the setting of the tree's selection and foreground color will be overriden in this cell
            if( isSelected )
            {
                // A selected row takes the table's selection colors, so the whole row looks alike
                // across the columns.
                setForeground( table.getSelectionForeground() );
                setBackground( table.getSelectionBackground() );
            }
            else
            {
                setForeground( table.getForeground() );
                // Unselected rows are striped by view row: even rows, starting at 0, use the even
                // color.
                if( row >= 0 &&
                    row % 2 == 0 )
                {
                    setBackground( GuiUtils.getListEvenRowColor() );
                }
                else
                {
                    setBackground( GuiUtils.getListOddRowColor() );
                }
            }
            // The tree is opaque only for selected rows.
            setOpaque( isSelected );
            // The tree holds rows in unsorted model order while the sorter reorders the table.
            // View row 2 may therefore paint tree row 5 when the sorter maps 2 to 5.
            visibleRow = table.convertRowIndexToModel( row );

            // value is not used. The tree draws the row from its own model at visibleRow.
            return this;
        }

        /**
         * Overridden to display the full text of a node that does not fit in the tree column.
         *
         * @param event the MouseEvent that initiated the ToolTip display
         *
         * @return <code>String</code> containing ToolTip for component under the event location
         */
        @Override
        public String getToolTipText(final MouseEvent event)
        {
            String toolTipText = null;

            if( treeTable.isCellCompletionPopupsEnabled() )
            {
                // Which row is the mouse in?
                final int row = treeTable.rowAtPoint( event.getPoint() );

                // No tool tip outside of the tree rows
                if( row < 0 ||
                    row > getRowCount() - 1 )
                {
                    return null;
                }

                // The table row is used directly as the tree row. The range check above keeps it
                // inside the tree's rows, so a path is always found.
                final TreePath path = getPathForRow( row );

                final Object value = path.getLastPathComponent();

                if( value != null )
                {
                    final Rectangle cellRect = getCellBounds( path );

                    if( cellRect != null )
                    {
                        // The node's extent is measured from the tree's left edge, indent
                        // included, and compared with the width of the tree column.
                        final int columnWidth = treeTable.getColumnModel().getColumn( treeTable.getTreeColumn() ).getWidth();

                        // The node's text is shown only when it runs past the column. The text
                        // comes from the renderer's label, without its icon.
                        if( cellRect.x + cellRect.width > columnWidth )
                        {
                            // Sets the value text only (no icons)
                            final TreeModel localMode = getModel();

                            final boolean leaf = (localMode != null) ? localMode.isLeaf( value ) : false;

                            // The renderer is asked as for an unselected, collapsed, unfocused
                            // row, only to obtain the node's text.
                            final Component c = getCellRenderer().getTreeCellRendererComponent( this, value, false, false, leaf,
                                                                                                row, false );
                            if( c instanceof JLabel )
                            {
                                toolTipText = ((JLabel)c).getText();
                            }
                            else
                            {
                                // convertValueToText gives the node's toString for renderers that
                                // are not labels.
                                toolTipText = convertValueToText( value, false, false, leaf, row, false );
                            }
                        }
                        else
                        {
                            toolTipText = super.getToolTipText( event );
                        }

                        // No tool tip for empty strings
                        if( toolTipText != null &&
                            toolTipText.trim().length() == 0 )
                        {
                            toolTipText = null;
                        }
                    }
                }
            }
            else
            {
                toolTipText = super.getToolTipText( event );
            }

            return toolTipText;
        }

        /**
         * These do nothing, as in a table cell renderer: the tree is only stamped by the table,
         * and layout or repaint requests would otherwise climb into the table on every painted
         * cell. The tree therefore never repaints itself, and changes become visible only when the
         * table repaints the cell, as editCellAt does.
         */
        @Override
        public void invalidate()
        {
        }

        @Override
        public void validate()
        {
        }

        @Override
        public void revalidate()
        {
        }

        @Override
        public void repaint(long tm,
                            int x,
                            int y,
                            int width,
                            int height)
        {
        }

        @Override
        public void repaint(Rectangle r)
        {
        }

        @Override
        public void repaint()
        {
        }

        @Override
        protected TreeModelListener createTreeModelListener()
        {
            // JTree's own model listener is wrapped in a proxy that is also registered for the
            // tree's expansion events. Expansion changes that JTree makes while reacting to a
            // model event can then be held back until the second listener has seen the same model
            // event.
            final ListenerProxy proxy = new ListenerProxy( super.createTreeModelListener() );
            // Registered on this tree, the proxy receives every expansion event the tree fires and
            // can hold them back.
            addTreeExpansionListener( proxy );
            return proxy;
        }

        /**
         * Model events go first to JTree's listener, then to the single listener added through
         * addTreeModelListener. Expansion events raised meanwhile are queued and delivered
         * afterwards. Each add replaces the one stored listener, and removal only clears it if the
         * same object is passed.
         */
        protected static class ListenerProxy
            implements TreeModelListener, TreeExpansionListener, TreeListenerProxy
        {
            /**
             * Queued expansion events, stored as pairs of a Boolean flag and the event, in arrival
             * order.
             */
            private final LinkedList<Object> events = new LinkedList<Object>();

            private final TreeModelListener firstListener;
            /**
             * The single listener that sees each model event after JTree's own listener has
             * handled it. In JTreeTable this slot is filled through the TreeListenerProxy passed
             * to the adapter.
             */
            private TreeModelListener lastListener;

            /**
             * The one listener that gets expansion events through this proxy, either at once or
             * after queuing.
             */
            private TreeExpansionListener expansionListener;

            /**
             * True only while firstListener is handling a model event. Expansion events arriving
             * during that time are queued.
             */
            private boolean handlingModelEvent;

            ListenerProxy(final TreeModelListener initialListener)
            {
                firstListener = initialListener;
            }

            // Only the last listener added is kept
            @Override
            public void addTreeModelListener(TreeModelListener l)
            {
                // Adding replaces any earlier listener. Only one second listener ever receives
                // model events.
                lastListener = l;
            }

            @Override
            public void removeTreeModelListener(TreeModelListener l)
            {
                if( lastListener == l )
                {
                    lastListener = null;
                }
            }

            @Override
            public void addTreeExpansionListener(TreeExpansionListener l)
            {
                expansionListener = l;
            }

            @Override
            public void removeTreeExpansionListener(TreeExpansionListener l)
            {
                if( expansionListener == l )
                {
                    expansionListener = null;
                }
            }

            @Override
            public void treeNodesChanged(TreeModelEvent e)
            {
                // While the flag is set, expansion events caused by JTree's handling of this model
                // event are queued instead of delivered.
                handlingModelEvent = true;
                firstListener.treeNodesChanged( e );
                handlingModelEvent = false;

                // Without a second listener the queue is left as it is; it is flushed after a
                // later model event, once a second listener exists.
                if( lastListener != null )
                {
                    // The second listener gets the model event before the expansion events JTree
                    // raised while handling it. It can therefore update its rows before it is told
                    // what expanded or collapsed.
                    lastListener.treeNodesChanged( e );

                    if( events.size() > 0 )
                    {
                        fireExpansionEvents();
                    }
                }
            }

            @Override
            public void treeNodesInserted(TreeModelEvent e)
            {
                handlingModelEvent = true;
                firstListener.treeNodesInserted( e );
                handlingModelEvent = false;

                if( lastListener != null )
                {
                    lastListener.treeNodesInserted( e );

                    if( events.size() > 0 )
                    {
                        fireExpansionEvents();
                    }
                }
            }

            @Override
            public void treeNodesRemoved(TreeModelEvent e)
            {
                handlingModelEvent = true;
                firstListener.treeNodesRemoved( e );
                handlingModelEvent = false;

                if( lastListener != null )
                {
                    lastListener.treeNodesRemoved( e );

                    if( events.size() > 0 )
                    {
                        fireExpansionEvents();
                    }
                }
            }

            @Override
            public void treeStructureChanged(TreeModelEvent e)
            {
                handlingModelEvent = true;
                firstListener.treeStructureChanged( e );
                handlingModelEvent = false;

                if( lastListener != null )
                {
                    lastListener.treeStructureChanged( e );

                    if( events.size() > 0 )
                    {
                        fireExpansionEvents();
                    }
                }
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent e)
            {
                if( expansionListener != null )
                {
                    // Once anything is queued, later events are queued as well, so they cannot
                    // overtake earlier ones. The queue holds pairs: a Boolean, TRUE for collapsed
                    // and FALSE for expanded, followed by the event.
                    if( handlingModelEvent || events.size() > 0 )
                    {
                        events.add( Boolean.TRUE );
                        events.add( e );
                    }
                    else
                    {
                        expansionListener.treeCollapsed( e );
                    }
                }
            }

            @Override
            public void treeExpanded(TreeExpansionEvent e)
            {
                if( expansionListener != null )
                {
                    if( handlingModelEvent || events.size() > 0 )
                    {
                        events.add( Boolean.FALSE );
                        events.add( e );
                    }
                    else
                    {
                        expansionListener.treeExpanded( e );
                    }
                }
            }

            /**
             * Delivers queued pairs in arrival order. It stops with the rest still queued if the
             * expansion listener is removed in between.
             */
            protected void fireExpansionEvents()
            {
                while( events.size() > 0 &&
                       expansionListener != null )
                {
                    if( (Boolean)events.removeFirst() )
                    {
                        expansionListener.treeCollapsed( (TreeExpansionEvent)events.removeFirst() );
                    }
                    else
                    {
                        expansionListener.treeExpanded( (TreeExpansionEvent)events.removeFirst() );
                    }
                }
            }
        }
    }

    // End of TreeTableCellRenderer private class

    public static class DefaultTreeColumnRenderer
        extends DefaultTreeCellRenderer
    {
        /**
         * The tree width from the last getTreeCellRendererComponent call. It is -1 before any call
         * and after paint has used it.
         */
        private int treeWidth = -1;

        @Override
        public Component getTreeCellRendererComponent(JTree tree,
                                                      Object value,
                                                      boolean sel,
                                                      boolean expanded,
                                                      boolean leaf,
                                                      int row,
                                                      boolean focused)
        {
            // The width is remembered for paint, which clamps the label so that it ends at the
            // tree's right edge.
            treeWidth = tree.getWidth();
            return super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, focused );
        }

        @Override
        public void paint(Graphics g)
        {
            // Some views place the label at an x offset, and a negative x counts as 0. For
            // example, a tree 200 wide with the label at x 150 and width 90 is cut to 50.
            int offset = getX();
            // A label at a negative x is clamped as if it started at 0, so the clamp never makes
            // it wider.
            if( offset < 0 )
            {
                offset = 0;
            }
            if( treeWidth > 0 &&
                treeWidth < getWidth() + offset )
            {
                // Views may offset cells -- if so, apply the offset when constraining the width so that the Tree selection box is the right length
                setSize( treeWidth - offset, getHeight() );
                // The clamp applies once per renderer fetch. Reset to -1, a later paint without a
                // new getTreeCellRendererComponent call is not cut.
                treeWidth = -1;
            }
            super.paint( g );
        }
    }

    public static class TreeTableCellEditor
        extends DefaultCellEditor
    {
        private final JTreeTable treeTable;

        public TreeTableCellEditor(final JTreeTable jtt)
        {
            // Each editor owns one TreeTableTextField. getTableCellEditorComponent sets its offset
            // before every edit.
            super( new TreeTableTextField() );

            treeTable = jtt;
        }

        /**
         * Returns the editor component for the cell. The text field is offset so that the text entry starts over the
         * text of the tree node, after its indent and icon.
         *
         * @param table      the <code>JTable</code> that is asking the editor to edit
         * @param value      the value of the cell to be edited
         * @param isSelected true if the cell is to be rendered with highlighting
         * @param row        the row of the cell being edited
         * @param column     the column of the cell being edited
         *
         * @return the component for editing
         */
        @Override
        public Component getTableCellEditorComponent(final JTable table,
                                                     final Object value,
                                                     final boolean isSelected,
                                                     final int row,
                                                     final int column)
        {
            // The DefaultCellEditor returns its text field, already filled with the value's text.
            Component component = super.getTableCellEditorComponent( table, value, isSelected, row, column );

            // The tree rows are in model order
            final int modelRow = table.convertRowIndexToModel( row );

            final JTree tree = treeTable.getTree();

            int offset;
            // getRowBounds gives the node's bounds in the tree, indent included, or null when the
            // tree cannot show that row.
            Rectangle bounds = tree.getRowBounds( modelRow );
            if( bounds != null )
            {
                // The offset is the node's x plus the icon and gap, then the cell's x, less the
                // editor's left inset. For example, a node at 36 with gap 4, a 16-wide icon, cell
                // x 0 and inset 2 gives 54. A row the tree cannot show starts at 0.
                offset = bounds.x;
                final TreeCellRenderer tcr = tree.getCellRenderer();
                if( tcr instanceof DefaultTreeCellRenderer )
                {
                    // getRowBounds was not null, so the tree has a path for this row.
                    final Object node = tree.getPathForRow( modelRow ).getLastPathComponent();
                    final TreeModel localMode = tree.getModel();
                    Icon icon;
                    // The icon is chosen as the renderer does: leaf icon, then open icon if
                    // expanded, otherwise closed icon.
                    if( localMode != null &&
                        localMode.isLeaf( node ) )
                    {
                        icon = ((DefaultTreeCellRenderer)tcr).getLeafIcon();
                    }
                    else if( tree.isExpanded( modelRow ) )
                    {
                        icon = ((DefaultTreeCellRenderer)tcr).getOpenIcon();
                    }
                    else
                    {
                        icon = ((DefaultTreeCellRenderer)tcr).getClosedIcon();
                    }
                    if( icon != null )
                    {
                        offset += ((DefaultTreeCellRenderer)tcr).getIconTextGap() + icon.getIconWidth();
                    }
                }
            }
            else
            {
                offset = 0;
            }

            // The cell's x in the table is added, so the offset is measured in the table's
            // coordinates, where JTable places the editor.
            bounds = table.getCellRect( row, column, true );
            offset += bounds.x;

            if( component instanceof Container )
            {
                // Subtracting the left inset puts the field's text, not its border, directly above
                // the node's text.
                final Insets insets = ((Container)component).getInsets();
                if( insets != null )
                {
                    offset -= insets.left;
                }
            }

            ((TreeTableTextField)getComponent()).offset = offset;

            // The field takes the table's font, so the edited text lines up with the text the tree
            // draws.
            component.setFont( table.getFont() );
            return component;
        }

        /**
         * Forwards plain mouse events to the tree of the tree column, then allows editing if the tree is editable and
         * the click count reaches the edit click count of the table. A <code>null</code> event allows editing if the
         * tree is editable.
         *
         * @param event the event that is being handled by this editor
         *
         * @return true if editing be started
         */
        @Override
        public boolean isCellEditable(final EventObject event)
        {
            final JTree tree = treeTable.getTree();

            if( event instanceof MouseEvent )
            {
                final MouseEvent me = (MouseEvent)event;

                // In sorted mode, we have to correct the event to point to the underlying tree if we can.
                if( (me.getModifiers() == 0 ||
                     me.getModifiers() == InputEvent.BUTTON1_MASK) )
                {
                    // Only plain clicks, with no modifiers or button 1 alone, are forwarded to the
                    // tree. Shift, control and Alt clicks reach only the table.
                    int counter;
                    // The search counts down and stops at the first match, so the rightmost tree
                    // column receives the event.
                    for( counter = treeTable.getColumnCount() - 1; counter >= 0; counter-- )
                    {
                        if( treeTable.isTreeColumn( counter ) )
                        {
                            int y = me.getY();

                            // The tree's rows are the table's unless the sorter reorders the
                            // table's rows. Then y becomes the offset inside the row plus the
                            // model row's position. For example, y 50 with row height 18 on model
                            // row 7 gives 14 + 126 = 140.
                            final int tableRow = treeTable.rowAtPoint( me.getPoint() );
                            final int correctRow = ( tableRow >= 0 ) ? treeTable.convertRowIndexToModel( tableRow ) : tableRow;
                            if( correctRow != tableRow )
                            {
                                final int rowHeight = tree.getRowHeight();
                                y = (y % rowHeight) + (rowHeight * correctRow);
                            }

                            // x is made relative to the tree column's left edge, measured from row
                            // 0, which has the same x as every other row.
                            final MouseEvent newME = new MouseEvent( tree, me.getID(), me.getWhen(), me.getModifiers(),
                                                                     me.getX() - treeTable.getCellRect( 0, counter, true ).x,
                                                                     y, me.getClickCount(), me.isPopupTrigger() );

                            // The tree's UI handles the click as its own, so expand handles and
                            // selection work in the tree column even though the table is the
                            // component clicked.
                            tree.dispatchEvent( newME );
                            break;
                        }
                    }
                }

                // Editing needs at least the edit click count and an editable tree
                final int editClickCount = treeTable.getEditClickCount();

                // Mouse-started editing needs at least editClickCount clicks (default 3) and a
                // tree marked editable; a count of zero or less never starts it. A null event,
                // from editCellAt without an event, needs only an editable tree. Any other event
                // never starts editing.
                if( editClickCount > 0 &&
                    me.getClickCount() >= editClickCount &&
                    tree.isEditable() )
                {
                    return true;
                }
                return false;
            }
            else if( event == null &&
                     tree.isEditable() )
            {
                return true;
            }
            return false;
        }
    } // TreeTableCellEditor private class

    public static class ToggleBooleanAction
        extends JCheckList.ToggleBooleanAction
    {
        public ToggleBooleanAction(final JTreeTable t,
                                   final int col)
        {
            // The super class toggles the Boolean in column col of the given table, and doAction
            // below adjusts how each row is written.
            super( t, col );
        }

        @Override
        protected void doAction(final int firstRow,
                                final int[] rows,
                                final int viewColumn,
                                final Object value,
                                final ActionEvent e)
        {
            // The adjusting flag is raised for the batch of rows and then restored to its earlier
            // value, so an enclosing batch keeps it set.
            boolean wasAdjusting = false;
            TreeTableCheckListModel<?> treeTableCheckListModel = null;
            if( table.getModel() instanceof TreeTableModelAdapter )
            {
                final TreeTableModel treeTableModel = ((TreeTableModelAdapter)table.getModel()).getTreeTableModel();
                if( treeTableModel instanceof TreeTableCheckListModel )
                {
                    treeTableCheckListModel = (TreeTableCheckListModel<?>)treeTableModel;
                    wasAdjusting = treeTableCheckListModel.isSelectionAdjusting();
                    treeTableCheckListModel.setSelectionIsAdjusting( true );
                }
            }

            super.doAction( firstRow, rows, viewColumn, value, e );

            if( treeTableCheckListModel != null )
            {
                treeTableCheckListModel.setSelectionIsAdjusting( wasAdjusting );
            }
        }

        @Override
        protected void doAction(int viewRow,
                                int viewColumn,
                                Object value,
                                ActionEvent e)
        {
            // Cells that are not editable are skipped, with or without Alt.
            if( table.isCellEditable( viewRow, viewColumn ) )
            {
                final JTreeTable treeTable = (JTreeTable)table;

                // Alt with recursive editing allowed gives the value to the node at this view row
                // and all its descendants, provided the cell is editable.
                if( treeTable.isRecursiveEditAllowed() &&
                    (e.getModifiers() & ActionEvent.ALT_MASK) != 0 )
                {
                    // setValueOfDescendants converts the view row and column itself, so the view
                    // indices are passed unchanged.
                    treeTable.setValueOfDescendants( value, viewRow, viewColumn );
                }
                else
                {
                    super.doAction( viewRow, viewColumn, value, e );
                }
            }
        }
    }


    /**
     * The table's row selection model, which also serves as the list model under the tree's
     * selection. It lets tableChanged skip one shift of the rows, and it calls the tree
     * synchronizer ahead of every other listener.
     */
    private static class TreeTableSelectionModel
        extends DefaultListSelectionModel
    {
        /**
         * One-shot flags that ignoreNextAdd and ignoreNextRemove set, and that the next insert or
         * remove call always clears.
         */
        private boolean ignoreAdd;
        private boolean ignoreRemove;

        /**
         * The ListToTreeSelectionModelWrapper's listener, called before all the ordinary ones.
         */
        private ListSelectionListener treeSelectionSynchronizer;

        /**
         * Extends <code>DefaultListSelectionModel</code> to ignore the next inserted interval after
         * <code>ignoreNextAdd()</code> was called.
         *
         * @param rowIndex0 the index of the interval
         * @param rowIndex1 the length of the interval
         * @param flag      whether the interval is inserted before the index
         */
        @Override
        public void insertIndexInterval(int rowIndex0, int rowIndex1, boolean flag)
        {
            // The flag is one-shot. It is cleared by the next call whether or not that call was
            // skipped, so each ignoreNextAdd covers exactly one interval.
            if( !ignoreAdd )
            {
                super.insertIndexInterval( rowIndex0, rowIndex1, flag );
            }
            ignoreAdd = false;
        }

        /**
         * Extends <code>DefaultListSelectionModel</code> to ignore the next removed interval after
         * <code>ignoreNextRemove()</code> was called.
         *
         * @param rowIndex0 the beginning of the interval
         * @param rowIndex1 the end of the interval
         */
        @Override
        public void removeIndexInterval(int rowIndex0, int rowIndex1)
        {
            // One-shot like ignoreAdd: only the next removal is skipped.
            if( !ignoreRemove )
            {
                super.removeIndexInterval( rowIndex0, rowIndex1 );
            }
            ignoreRemove = false;
        }

        /**
         * Tells this selection model to ignore the next adds.
         */
        public void ignoreNextAdd()
        {
            ignoreAdd = true;
        }

        /**
         * Tells this selection model to ignore the next removes.
         */
        public void ignoreNextRemove()
        {
            ignoreRemove = true;
        }

        public void setTreeSelectionSynchronizer(ListSelectionListener selModel)
        {
            treeSelectionSynchronizer = selModel;
        }

        /**
         * Notifies listeners, but notifies the tree selection synchronizer first so that the tree selection is updated first.
         *
         * @param firstIndex  the first index in the interval
         * @param lastIndex   the last index in the interval
         * @param isAdjusting true if this is one in a series of multiple events
         */
        @Override
        protected void fireValueChanged(int firstIndex,
                                        int lastIndex,
                                        boolean isAdjusting)
        {
            // The tree synchronizer runs first, so the tree's paths already match the new rows
            // when the table and other listeners react. It is skipped in the loop in case it was
            // also registered as an ordinary listener. One event object is created lazily and
            // shared by all listeners.
            final ListSelectionListener[] listeners = listenerList.getListeners( ListSelectionListener.class );
            ListSelectionEvent e = null;

            if( treeSelectionSynchronizer != null )
            {
                e = new ListSelectionEvent( this, firstIndex, lastIndex, isAdjusting );
                treeSelectionSynchronizer.valueChanged( e );
            }

            for( int i = listeners.length - 1; i >= 0; i-- )
            {
                final ListSelectionListener listener = listeners[i];

                if( listener != treeSelectionSynchronizer )
                {
                    if( e == null )
                    {
                        e = new ListSelectionEvent( this, firstIndex, lastIndex, isAdjusting );
                    }

                    listener.valueChanged( e );
                }
            }
        }
    }

    // End of TreeTableSelectionModel inner class

    /**
     * <code>ListToTreeSelectionModelWrapper</code> is a DefaultTreeSelectionModel that uses the table's
     * ListSelectionModel and keeps the selected tree paths in sync with the selected table rows.
     */
    protected static class ListToTreeSelectionModelWrapper
        extends DefaultTreeSelectionModel
    {
        protected final JTreeTable treeTable;
        /**
         * Set while one direction of the sync runs, so the update it triggers in the other
         * direction does nothing.
         */
        protected boolean updatingListSelectionModel;

        public ListToTreeSelectionModelWrapper(final JTreeTable jtt)
        {
            super();

            treeTable = jtt;
            // The protected list selection model of DefaultTreeSelectionModel is replaced by the
            // table's own model. The tree's row selection then writes straight into the table's
            // selection, and the table's rows and the tree's paths share one model. The cast holds
            // for the TreeTableSelectionModel made by createDefaultSelectionModel.
            listSelectionModel = (DefaultListSelectionModel)treeTable.getSelectionModel();

            // The handler only calls updateSelectedPathsFromSelectedRows, so every change of the
            // rows is turned into tree paths.
            final ListSelectionListener selectionListener = createListSelectionListener();

            // With the table's own model, the synchronizer is called ahead of all other listeners.
            // Any other model only gets it as an ordinary listener, with no ordering guarantee.
            if( listSelectionModel instanceof TreeTableSelectionModel )
            {
                ((TreeTableSelectionModel)listSelectionModel).setTreeSelectionSynchronizer( selectionListener );
            }
            else
            {
                getListSelectionModel().addListSelectionListener( selectionListener );
            }
        }

        /**
         * Return the list selection model. This is here to be used by the JTreeTable.
         */
        ListSelectionModel getListSelectionModel()
        {
            // This is the table's TreeTableSelectionModel, which the JTreeTable constructor
            // installs as the table's selection model.
            return listSelectionModel;
        }

        /**
         * Updates the list selection model from the paths of the selected items.
         */
        @Override
        public void resetRowSelection()
        {
            // The flag, shared with updateSelectedPathsFromSelectedRows, breaks the loop in which
            // rows update paths and paths update rows. valueIsAdjusting stays true during the
            // reset, and the previous value is restored in finally, so listeners get a settled
            // event at the end.
            if( !updatingListSelectionModel )
            {
                updatingListSelectionModel = true;

                final boolean wasAdjustingSelection = listSelectionModel.getValueIsAdjusting();

                listSelectionModel.setValueIsAdjusting( true );

                try
                {
                    // DefaultTreeSelectionModel rewrites the list model from the rows of the
                    // selected paths, found through the row mapper.
                    super.resetRowSelection();
                }
                finally
                {
                    listSelectionModel.setValueIsAdjusting( wasAdjustingSelection );
                    updatingListSelectionModel = false;
                }
            }
            // Nothing is done while updatingListSelectionModel is true, as the
            // selection is then already being updated.
        }

        // Creates and returns an instance of ListSelectionHandler.

        protected ListSelectionListener createListSelectionListener()
        {
            return new ListSelectionHandler();
        }

        protected void updateSelectedPathsFromSelectedRows()
        {
            // Rows are read directly as tree row indices, and rows without a path are skipped. For
            // example, rows 2 and 5 selected scans 2 to 5 and selects two paths. An empty
            // selection (-1) passes null, which clears the paths.
            if( !updatingListSelectionModel )
            {
                updatingListSelectionModel = true;
                try
                {
                    final int min = listSelectionModel.getMinSelectionIndex();
                    final int max = listSelectionModel.getMaxSelectionIndex();

                    final List<TreePath> paths;

                    if( min != -1 &&
                        max != -1 )
                    {
                        paths = new ArrayList<TreePath>( (max - min) + 1 );

                        final JTree tree = treeTable.getTree();
                        for( int counter = min; counter <= max; counter++ )
                        {
                            if( listSelectionModel.isSelectedIndex( counter ) )
                            {
                                // A row beyond the tree's rows gives null from getPathForRow and
                                // is skipped.
                                final TreePath selPath = tree.getPathForRow( counter );

                                if( selPath != null )
                                {
                                    paths.add( selPath );
                                }
                            }
                        }
                    }
                    else
                    {
                        paths = null;
                    }

                    final TreePath[] newSelection;
                    if( paths != null )
                    {
                        newSelection = paths.toArray( new TreePath[paths.size()] );
                    }
                    else
                    {
                        newSelection = null;
                    }

                    // This runs under the flag, so the resetRowSelection it triggers does nothing,
                    // and the list selection is not rewritten while it is being read.
                    setSelectionPaths( newSelection );
                }
                finally
                {
                    updatingListSelectionModel = false;
                }
            }
        }


        /**
         * Updates the selected paths from the selected rows.
         */
        class ListSelectionHandler
            implements ListSelectionListener
        {
            @Override
            public void valueChanged(final ListSelectionEvent e)
            {
                updateSelectedPathsFromSelectedRows();
            }
        }
    }

    // End of ListToTreeSelectionModelWrapper private class

    public static final class TreeNodeComparator
        extends AbstractComparator<DefaultMutableTreeNode>
    {
        private final JTable table;

        public TreeNodeComparator(final JTable table)
        {
            this.table = table;
        }

        @Override
        public int compare(final DefaultMutableTreeNode node1,
                           final DefaultMutableTreeNode node2)
        {
            int comp;

            // Nodes are compared level by level along their paths from the root. A null node sorts
            // after any non-null one.
            if( node1 != null )
            {
                if( node2 != null )
                {
                    // Both paths start at the root, so level 0 compares the roots and the first
                    // differing level decides.
                    final TreeNode[] treePath1 = node1.getPath();
                    final TreeNode[] treePath2 = node2.getPath();

                    int len1 = (treePath1 != null) ? treePath1.length : 0;
                    int len2 = (treePath2 != null) ? treePath2.length : 0;

                    final int minLen = (len1 < len2) ? len1 : len2;

                    comp = 0;

                    if( treePath1 != null &&
                        treePath2 != null )
                    {
                        int i = 0;
                        while( comp == 0 &&
                               i < minLen )
                        {
                            // The texts are compared level by level, and the loop stops at the
                            // first level that differs. For example, [root, colors, red] against
                            // [root, sports] is decided by "colors" against "sports".
                            comp = compareStrings( treePath1[i].toString(), treePath2[i].toString() );
                            i++;
                        }
                    }
                    // When one path is a prefix of the other, the ancestor sorts first. For
                    // example, [root, a] against [root, a, b] gives 2 - 3 = -1. A descending
                    // MultiListTable swaps the lengths, so if the order is then reversed the
                    // ancestor still comes first.
                    if( comp == 0 )
                    {
                        if( table instanceof MultiListTable )
                        {
                            if( !((MultiListTable)table).isSortAscending() )
                            {
                                final int tmp = len1;
                                len1 = len2;
                                len2 = tmp;
                            }
                        }

                        comp = len1 - len2;
                    }
                }
                else
                {
                    comp = -1;
                }
            }
            else if( node2 != null )
            {
                comp = 1;
            }
            else
            {
                comp = 0;
            }

            return comp;
        }
    }

    protected static class TreeTableTextField
        extends GenericTextField
    {
        /**
         * The left edge the field keeps while JTable places it. TreeTableCellEditor sets it before
         * each edit, and it is 0 until then.
         */
        public int offset;

        TreeTableTextField()
        {
            super();

            // On Mac the field gets a plain black line border.
            if( CUtils.isMac )
            {
                setBorder( BorderFactory.createLineBorder( Color.black ) );
            }
        }

        /**
         * Overridden to shift the component left based on the indent of the tree row.
         *
         * @param x      new value
         * @param y      new value
         * @param width  new value
         * @param height new value
         */
        @Override
        @Deprecated
        public void reshape(int x,
                            int y,
                            int width,
                            int height)
        {
            // Component.setBounds ends here, so every placement is shifted. For example, x 0,
            // width 200 and offset 54 give x 54 and width 146. An x already past the offset is
            // kept.
            final int newX = Math.max( x, offset );
            super.reshape( newX, y, width - (newX - x), height );
        }
    }

    // End of inner class TreeTableTextField

    public static class Test
        extends JFrame
    {
        private final JTreeTable table;
        private final JTextField textfield;

        /**
         * Builds a demo window with a JTreeTable over a TestTreeTableModel. It has buttons that
         * add, remove and rename the selected nodes, and check boxes for root visibility and
         * large-model mode.
         */
        public Test()
        {
            super( "JTreeTable test" );

            final JPanel contentPane = new CGenericPanel( new BorderLayout( 0, 8 ) );
            contentPane.setBorder( BorderFactory.createEmptyBorder( 10, 10, 18, 10 ) );


            // The tree column is editable here, so the editor starts after three clicks.
            table = new JTreeTable( new TestTreeTableModel( getmyTreeModel() ) );
            table.getTree().setEditable( true );
            // One comparator per model column: name, letter count and parity.
            table.setColumnComparators( new Comparator<?>[]{ new NameComparator(),
                                                             new NumberComparator(),
                                                             new BooleanComparator() } );
            JScrollPane sp = new JScrollPane( table );
            contentPane.add( sp, BorderLayout.CENTER );

            Container pane = new Box( BoxLayout.PAGE_AXIS );
            Container row = new Box( BoxLayout.LINE_AXIS );
            row.add( Box.createHorizontalGlue() );
            JButton resetButton = new JButton( GUIResources.getText( "button", "Reset" ) );
            row.add( resetButton );
            JButton reloadButton = new JButton( GUIResources.getText( "button", "Reload" ) );
            row.add( reloadButton );
            JButton modelButton = new JButton( GUIResources.getText( "button", "Model" ) );
            row.add( modelButton );
            pane.add( row );
            contentPane.add( pane, BorderLayout.PAGE_START );

            Container south = new Box( BoxLayout.PAGE_AXIS );
            row = new Box( BoxLayout.LINE_AXIS );
            textfield = new JTextField();
            row.add( textfield );
            row.add( Box.createHorizontalStrut( 6 ) );
            JButton addButton = new JButton( "+" );
            row.add( addButton );
            JButton removeButton = new JButton( "-" );
            row.add( removeButton );
            JButton changeButton = new JButton( ":=" );
            row.add( changeButton );
            south.add( row );


            row = new Box( BoxLayout.LINE_AXIS );
            row.add( Box.createHorizontalGlue() );

            // The check boxes start from the tree's current settings, so their first click
            // switches the setting away from its current value.
            final JCheckBox largeToggle = new JCheckBox( "Large Model", table.getTree().isLargeModel() );
            row.add( largeToggle );
            final JCheckBox rootToggle = new JCheckBox( "Root visible", table.getTree().isRootVisible() );
            row.add( rootToggle );
            south.add( row );
            contentPane.add( south, BorderLayout.PAGE_END );


            addButton.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    addToSelection();
                }
            } );

            removeButton.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    removeSelection();
                }
            } );

            changeButton.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    changeSelection();
                }
            } );

            resetButton.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    TreeModel model = table.getTreeTableModel();
                    if( model instanceof TestTreeTableModel )
                    {
                        model = ((TestTreeTableModel)model).getModel();
                    }
                    if( model instanceof DefaultTreeModel )
                    {
                        final DefaultTreeModel treeModel = (DefaultTreeModel)model;
                        final TreeNode root = (TreeNode)treeModel.getRoot();
                        // Setting a null root and then the old root again makes the model rebuild
                        // the whole tree.
                        treeModel.setRoot( null );
                        treeModel.setRoot( root );
                    }
                }
            } );

            reloadButton.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    TreeModel model = table.getTreeTableModel();
                    if( model instanceof TestTreeTableModel )
                    {
                        model = ((TestTreeTableModel)model).getModel();
                    }
                    if( model instanceof DefaultTreeModel )
                    {
                        final DefaultTreeModel treeModel = (DefaultTreeModel)model;
                        final JTree tree = table.getTree();

                        final TreePath path = tree.getSelectionPath();
                        if( path != null )
                        {
                            final MutableTreeNode node = (MutableTreeNode)path.getLastPathComponent();
                            if( node != null )
                            {
                                // reload fires a structure change below the selected node, which
                                // the sorter and the adapter both handle.
                                treeModel.reload( node );
                            }
                        }
                    }
                }
            } );

            rootToggle.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    table.getTree().setRootVisible( ((AbstractButton)e.getSource()).isSelected() );
                }
            } );

            largeToggle.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    table.getTree().setLargeModel( ((AbstractButton)e.getSource()).isSelected() );
                }
            } );

            final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode( new MyNodeObject( "root" ) );
            // This model is shown only after the Model button is first pressed. The nodes built
            // below go into it.
            final DefaultTreeModel treeModel = new TestTreeModel( rootNode );

            modelButton.addActionListener( new ActionListener()
            {
                // Each press swaps the displayed model with the one kept here, so presses toggle
                // between the two models.
                TreeTableModel oldModel = new TestTreeTableModel( treeModel );

                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    final TreeTableModel newModel = oldModel;
                    // The model shown now is kept for the next press, so presses keep swapping the
                    // two models back and forth.
                    oldModel = table.getTreeTableModel();

                    table.setModel( newModel );
                }
            } );

            DefaultMutableTreeNode parent;
            DefaultMutableTreeNode child;

            parent = rootNode;
            child = new DefaultMutableTreeNode( new MyNodeObject( "z" ) );
            // Inserts at fixed indices build the root's children as y, x, a, z, then j, g, h are
            // appended. Node h gets f, d, c, e, b, so the order is unsorted before any sorting.
            treeModel.insertNodeInto( child, parent, 0 );
            child = new DefaultMutableTreeNode( new MyNodeObject( "x" ) );
            treeModel.insertNodeInto( child, parent, 0 );
            child = new DefaultMutableTreeNode( new MyNodeObject( "a" ) );
            treeModel.insertNodeInto( child, parent, 1 );
            child = new DefaultMutableTreeNode( new MyNodeObject( "y" ) );
            treeModel.insertNodeInto( child, parent, 0 );
            child = new DefaultMutableTreeNode( new MyNodeObject( "j" ) );
            treeModel.insertNodeInto( child, parent, parent.getChildCount() );
            child = new DefaultMutableTreeNode( new MyNodeObject( "g" ) );
            treeModel.insertNodeInto( child, parent, parent.getChildCount() );
            child = new DefaultMutableTreeNode( new MyNodeObject( "h" ) );
            treeModel.insertNodeInto( child, parent, parent.getChildCount() );
            parent = child;
            child = new DefaultMutableTreeNode( new MyNodeObject( "f" ) );
            treeModel.insertNodeInto( child, parent, parent.getChildCount() );
            child = new DefaultMutableTreeNode( new MyNodeObject( "d" ) );
            treeModel.insertNodeInto( child, parent, parent.getChildCount() );
            child = new DefaultMutableTreeNode( new MyNodeObject( "c" ) );
            treeModel.insertNodeInto( child, parent, parent.getChildCount() );
            child = new DefaultMutableTreeNode( new MyNodeObject( "e" ) );
            treeModel.insertNodeInto( child, parent, parent.getChildCount() );
            child = new DefaultMutableTreeNode( new MyNodeObject( "b" ) );
            treeModel.insertNodeInto( child, parent, parent.getChildCount() );

            setContentPane( contentPane );
            setDefaultCloseOperation( WindowConstants.EXIT_ON_CLOSE );
            setSize( 400, 400 );
            setVisible( true );
        }

        protected TreeModel getmyTreeModel()
        {
            DefaultMutableTreeNode parent;

            // Builds a fixed sample tree in a plain DefaultTreeModel, whose events are never
            // merged.
            DefaultMutableTreeNode root = new DefaultMutableTreeNode( new MyNodeObject( "JTree" ) );

            parent = new DefaultMutableTreeNode( new MyNodeObject( "colors" ) );
            root.add( parent );
            parent.add( new DefaultMutableTreeNode( new MyNodeObject( "blue" ) ) );
            DefaultMutableTreeNode newparent = new DefaultMutableTreeNode( new MyNodeObject( "purples" ) );
            parent.add( newparent );
            newparent.add( new DefaultMutableTreeNode( new MyNodeObject( "violet" ) ) );
            newparent.add( new DefaultMutableTreeNode( new MyNodeObject( "periwinkle" ) ) );
            parent.add( new DefaultMutableTreeNode( new MyNodeObject( "red" ) ) );
            parent.add( new DefaultMutableTreeNode( new MyNodeObject( "yellow" ) ) );

            parent = new DefaultMutableTreeNode( new MyNodeObject( "sports" ) );
            root.add( parent );
            parent.add( new DefaultMutableTreeNode( new MyNodeObject( "basketball" ) ) );
            parent.add( new DefaultMutableTreeNode( new MyNodeObject( "soccer" ) ) );
            parent.add( new DefaultMutableTreeNode( new MyNodeObject( "football" ) ) );
            parent.add( new DefaultMutableTreeNode( new MyNodeObject( "hockey" ) ) );

            parent = new DefaultMutableTreeNode( new MyNodeObject( "food" ) );
            root.add( parent );
            parent.add( new DefaultMutableTreeNode( new MyNodeObject( "hot dogs" ) ) );
            parent.add( new DefaultMutableTreeNode( new MyNodeObject( "bananas" ) ) );
            parent.add( new DefaultMutableTreeNode( new MyNodeObject( "ravioli" ) ) );
            newparent = new DefaultMutableTreeNode( new MyNodeObject( "pizza" ) );
            parent.add( newparent );
            newparent.add( new DefaultMutableTreeNode( new MyNodeObject( "pepperoni" ) ) );
            newparent.add( new DefaultMutableTreeNode( new MyNodeObject( "veggie" ) ) );
            DefaultMutableTreeNode newerparent = new DefaultMutableTreeNode( new MyNodeObject( "sausage" ) );
            newparent.add( newerparent );
            newerparent.add( new DefaultMutableTreeNode( new MyNodeObject( "hot italian" ) ) );
            newerparent.add( new DefaultMutableTreeNode( new MyNodeObject( "sweet" ) ) );

            return new DefaultTreeModel( root );
        }

        // Just an object to be displayed in the tree

        public static class MyNodeObject
        {
            /**
             * column1 is shown in the tree column and returned by toString. column2 and column3
             * feed columns 1 and 2 of TestTreeTableModel.
             */
            public String column1;
            public int column2;
            public boolean column3;

            public MyNodeObject(final String col1,
                                final int col2,
                                final Boolean col3)
            {
                this.column1 = col1;
                this.column2 = col2;
                // col3 is unboxed here, so a null Boolean throws NullPointerException.
                this.column3 = col3;
            }

            public MyNodeObject(final String col1)
            {
                // The letter count is the text length. Parity is true for an even hashCode; a
                // negative even hash also gives 0 with %.
                this( col1, col1.length(), (col1.hashCode() % 2) == 0 );
            }

            @Override
            public String toString()
            {
                return column1;
            }
        }

        private void addToSelection()
        {
            final JTree tree = table.getTree();
            TreeModel model = tree.getModel();

            if( model instanceof TreeSorter )
            {
                // A sorting tree wraps the table model in a TreeSorter, and the inner model is
                // needed to insert nodes.
                model = ((TreeSorter)model).getModel();
            }
            // Sorter and table model wrappers are unwrapped down to the DefaultTreeModel that
            // holds the nodes.
            if( model instanceof TestTreeTableModel )
            {
                model = ((TestTreeTableModel)model).getModel();
            }
            if( model instanceof DefaultTreeModel )
            {
                // Insert events are queued while adding and merged when merging is switched off
                // below.
                if( model instanceof TestTreeModel )
                {
                    ((TestTreeModel)model).setEventsMerged( true );
                }

                final DefaultTreeModel treeModel = (DefaultTreeModel)model;

                TreePath[] paths = tree.getSelectionPaths();
                // With no selection, new nodes go under the root.
                if( paths == null ||
                    paths.length == 0 )
                {
                    paths = new TreePath[1];
                    // A path holding only the root, so the names go under the root.
                    paths[0] = new TreePath( model.getRoot() );
                }

                if( paths.length > 0 )
                {
                    TreePath path = null;
                    MutableTreeNode parent = null;

                    // Names are split on whitespace; empty text yields one empty name. Each name
                    // goes under one selected node, and surplus names go under the last one. For
                    // example, two selected nodes and "a b c" put a under the first and b and c
                    // under the second.
                    final String[] newNames = textfield.getText().split( "\\s+" );

                    int i;
                    for( i = 0; i < paths.length && i < newNames.length; i++ )
                    {
                        path = paths[i];

                        parent = (MutableTreeNode)path.getLastPathComponent();
                        final MutableTreeNode child = new DefaultMutableTreeNode( new MyNodeObject( newNames[i] ) );

                        // Each insert fires one insert event, which TestTreeModel holds back until
                        // merging is switched off.
                        treeModel.insertNodeInto( child, parent, parent.getChildCount() );
                    }

                    // Names left over after every selected node got one all go under the last
                    // parent used.
                    if( i < newNames.length &&
                        path != null &&
                        parent != null )
                    {
                        for( ; i < newNames.length; i++ )
                        {
                            treeModel.insertNodeInto( new DefaultMutableTreeNode( new MyNodeObject( newNames[i] ) ), parent,
                                                      parent.getChildCount() );
                        }
                    }
                }

                // Switching merging off fires the merged insert events, one per parent, before the
                // paths are expanded.
                if( model instanceof TestTreeModel )
                {
                    ((TestTreeModel)model).setEventsMerged( false );
                }

                if( paths.length > 0 )
                {
                    for( final TreePath path : paths )
                    {
                        // The tree already knows the new children, so expanding each target shows
                        // them. A target that is still a leaf is not expanded.
                        tree.expandPath( path );
                    }
                }
            }
        }

        private void removeSelection()
        {
            final JTree tree = table.getTree();
            TreeModel model = tree.getModel();

            if( model instanceof TreeSorter )
            {
                model = ((TreeSorter)model).getModel();
            }
            if( model instanceof TestTreeTableModel )
            {
                model = ((TestTreeTableModel)model).getModel();
            }
            if( model instanceof DefaultTreeModel )
            {
                if( model instanceof TestTreeModel )
                {
                    ((TestTreeModel)model).setEventsMerged( true );
                }

                final DefaultTreeModel treeModel = (DefaultTreeModel)model;

                // The selection is read before any removal, so every path still leads to a node in
                // the model.
                final TreePath[] paths = tree.getSelectionPaths();
                if( paths != null )
                {
                    // Later siblings are removed first, so earlier removals do not shift the
                    // indices of nodes still to remove. The root, which has no parent, is never
                    // removed.
                    Arrays.sort( paths, new TreePathReverseComparator() );

                    if( paths.length > 0 )
                    {
                        for( final TreePath path : paths )
                        {
                            final MutableTreeNode node = (MutableTreeNode)path.getLastPathComponent();
                            if( node != null &&
                                node.getParent() != null )
                            {
                                // Each removal fires one remove event, which is held back and
                                // merged with the others under the same parent.
                                treeModel.removeNodeFromParent( node );
                            }
                        }
                    }
                }

                // The merged remove events are fired here, one per parent, after every node has
                // been removed.
                if( model instanceof TestTreeModel )
                {
                    ((TestTreeModel)model).setEventsMerged( false );
                }
            }
        }

        private void changeSelection()
        {
            final JTree tree = table.getTree();
            TreeModel model = tree.getModel();

            if( model instanceof TreeSorter )
            {
                model = ((TreeSorter)model).getModel();
            }
            if( model instanceof TestTreeTableModel )
            {
                model = ((TestTreeTableModel)model).getModel();
            }
            if( model instanceof DefaultTreeModel )
            {
                if( model instanceof TestTreeModel )
                {
                    ((TestTreeModel)model).setEventsMerged( true );
                }

                final DefaultTreeModel treeModel = (DefaultTreeModel)model;

                final TreePath[] paths = tree.getSelectionPaths();
                if( paths != null &&
                    paths.length > 0 )
                {
                    TreePath path = null;
                    TreeNode parent = null;

                    final String[] newNames = textfield.getText().split( "\\s+" );

                    // Renames selected nodes one name each, in order, skipping the root.
                    for( int i = 0; i < paths.length && i < newNames.length; i++ )
                    {
                        path = paths[i];

                        final MutableTreeNode child = (MutableTreeNode)path.getLastPathComponent();

                        parent = child.getParent();
                        if( parent != null )
                        {
                            // The user object is replaced as a whole, so the letter count and
                            // parity are computed again from the new name.
                            child.setUserObject( new MyNodeObject( newNames[i] ) );
                            // nodeChanged fires treeNodesChanged with the node's index under its
                            // parent.
                            treeModel.nodeChanged( child );
                        }
                    }
                }

                if( model instanceof TestTreeModel )
                {
                    ((TestTreeModel)model).setEventsMerged( false );
                }

                // The paths are expanded only after the merged change events have been fired.
                if( paths != null &&
                    paths.length > 0 )
                {
                    for( final TreePath path : paths )
                    {
                        tree.expandPath( path );
                    }
                }
            }
        }

        private static class TestTreeTableModel
            extends AbstractTreeTableModel
            implements TreeModelListener
        {
            protected TreeModel model;

            TestTreeTableModel(TreeModel tm)
            {
                // super stores the root once. getRoot below reads the wrapped model's root on
                // every call, so the stored root is not used.
                super( tm.getRoot() );
                // No listeners exist yet, so the structure change fired by setModel reaches no
                // one.
                setModel( tm );
            }

            public void setModel(final TreeModel tm)
            {
                if( tm != model )
                {
                    if( model != null )
                    {
                        model.removeTreeModelListener( this );
                    }

                    model = tm;

                    if( model != null )
                    {
                        model.addTreeModelListener( this );
                    }

                    // The whole structure below the root has changed
                    fireTreeStructureChanged( this, new Object[]{ getRoot() }, null, null );
                }
            }

            public TreeModel getModel()
            {
                return model;
            }

            /////////////////////////////////////////
            // Fulfill the TreeModel Interface    //
            ///////////////////////////////////////

            /**
             * Returns the root of the tree, or null if there is no model.
             *
             * @return the root of the tree
             */
            @Override
            public Object getRoot()
            {
                // The root always follows the wrapped model, so setRoot on that model shows up
                // here at once.
                return (model != null) ? model.getRoot() : null;
            }

            /**
             * Returns true if <code>node</code> is a leaf of the underlying model.
             *
             * @return true if node is a leaf
             */
            @Override
            public boolean isLeaf(final Object node)
            {
                return model != null &&
                       model.isLeaf( node );
            }

            /**
             * Passes the changed value to the underlying model.
             */
            @Override
            public void valueForPathChanged(TreePath path,
                                            Object newValue)
            {
                // For a DefaultTreeModel this sets the node's user object and fires nodesChanged,
                // which comes back through treeNodesChanged below.
                model.valueForPathChanged( path, newValue );
            }

            /**
             * Returns the <code>index</code>'th child of <code>parent</code>.
             */
            @Override
            public Object getChild(final Object parent,
                                   final int index)
            {
                return model.getChild( parent, index );
            }

            /**
             * Returns the number of children of <code>parent</code>.
             */
            @Override
            public int getChildCount(final Object parent)
            {
                return model.getChildCount( parent );
            }

            ////////////////////////////////////////////
            // Fulfill the TreeTableModel Interface  //
            //////////////////////////////////////////

            /**
             * Returns the number of columns
             */
            @Override
            public int getColumnCount()
            {
                // Three columns: the tree column, the letter count and the parity, as
                // getColumnClass and getColumnName describe.
                return 3;
            }

            @Override
            public String getColumnName(int column)
            {
                String name = "";

                switch( column )
                {
                    case 0:
                    {
                        // The first column is the tree column
                        name = "Value";
                        break;
                    }
                    case 1:
                    {
                        name = "# Letters";
                        break;
                    }
                    case 2:
                    {
                        name = "Parity";
                        break;
                    }
                }

                return name;
            }

            @Override
            public Class<?> getColumnClass(int column)
            {
                final Class<?> clazz;

                switch( column )
                {
                    case 1:
                    {
                        clazz = Integer.class;
                        break;
                    }
                    case 2:
                    {
                        clazz = Boolean.class;
                        break;
                    }
                    default:
                    {
                        // Column 0, and any column outside 1 and 2, is the tree column.
                        clazz = TreeTableModel.class;
                        break;
                    }
                }

                return clazz;
            }

            @Override
            public Object getValueAt(Object value,
                                     int column)
            {
                if( value != null &&
                    value instanceof DefaultMutableTreeNode )
                {
                    // Every user object is cast to MyNodeObject, so a node holding anything else
                    // throws ClassCastException.
                    final MyNodeObject mynode = ((MyNodeObject)((DefaultMutableTreeNode)value).getUserObject());
                    switch( column )
                    {
                        case 0:
                        {
                            // The first column is the tree column and shows the node itself
                            break;
                        }
                        case 1:
                        {
                            value = mynode.column2;
                            break;
                        }
                        case 2:
                        {
                            value = mynode.column3;
                            break;
                        }
                    }
                }

                return value;
            }

            @Override
            public void setValueAt(final Object aValue,
                                   final Object node,
                                   final int column)
            {
                // Only the tree column is writable. The path is built from the root down through
                // each parent, and the value must be a String.
                if( column == 0 )
                {
                    final TreePath path;
                    if( node instanceof TreeNode )
                    {
                        TreeNode treeNode = (TreeNode)node;
                        final LinkedList<TreeNode> pathList = new LinkedList<TreeNode>();
                        while( treeNode != null )
                        {
                            pathList.addFirst( treeNode );
                            treeNode = treeNode.getParent();
                        }
                        path = new TreePath( pathList.toArray( new TreeNode[pathList.size()] ) );
                    }
                    else if( node instanceof TreePath )
                    {
                        path = (TreePath)node;
                    }
                    else
                    {
                        path = null;
                    }

                    if( path != null )
                    {
                        // The value is cast to String, so an edit that yields anything else throws
                        // ClassCastException.
                        final Object newval = new MyNodeObject( (String)aValue );
                        valueForPathChanged( path, newval );
                    }
                }
            }


            // Relays the events of the underlying tree model with this model as the source.

            @Override
            public void treeNodesChanged(TreeModelEvent e)
            {
                // e.getPath gives the path as an array. The event is rebuilt with this model as
                // its source.
                fireTreeNodesChanged( this, e.getPath(), e.getChildIndices(), e.getChildren() );
            }

            @Override
            public void treeNodesInserted(TreeModelEvent e)
            {
                fireTreeNodesInserted( this, e.getPath(), e.getChildIndices(), e.getChildren() );
            }

            @Override
            public void treeNodesRemoved(TreeModelEvent e)
            {
                fireTreeNodesRemoved( this, e.getPath(), e.getChildIndices(), e.getChildren() );
            }

            @Override
            public void treeStructureChanged(TreeModelEvent e)
            {
                fireTreeStructureChanged( this, e.getPath(), e.getChildIndices(), e.getChildren() );
            }
        }

        private static class NameComparator
            implements Comparator<Object>
        {
            @Override
            public int compare(final Object obj1,
                               final Object obj2)
            {
                String value1 = null;
                String value2 = null;

                // Nodes compare by their displayed text, which is MyNodeObject.column1 for the
                // demo nodes.
                value1 = obj1.toString();
                value2 = obj2.toString();

                int comp;

                if( value1 != null )
                {
                    if( value2 != null )
                    {
                        // Order ignores case: "apple" before "Banana".
                        comp = String.CASE_INSENSITIVE_ORDER.compare( value1, value2 );
                    }
                    else
                    {
                        comp = 1;
                    }
                }
                else if( value2 != null )
                {
                    comp = -1;
                }
                else
                {
                    comp = 0;
                }

                return comp;
            }
        }

        private static class NumberComparator
            implements Comparator<Number>
        {
            @Override
            public int compare(final Number value1,
                               final Number value2)
            {
                int comp;

                if( value1 != null )
                {
                    if( value2 != null )
                    {
                        // Letter counts are small, so the difference of the two counts serves as
                        // the order.
                        comp = value1.intValue() - value2.intValue();
                    }
                    else
                    {
                        comp = 1;
                    }
                }
                else if( value2 != null )
                {
                    comp = -1;
                }
                else
                {
                    comp = 0;
                }

                return comp;
            }
        }

        private static class BooleanComparator
            implements Comparator<Object>
        {
            @Override
            public int compare(final Object value1,
                               final Object value2)
            {
                int comp;

                if( value1 != null )
                {
                    if( value2 != null )
                    {
                        // Values are read through toString, so true sorts before false for
                        // Booleans or equal strings.
                        final boolean b1 = Boolean.valueOf( value1.toString() );
                        final boolean b2 = Boolean.valueOf( value2.toString() );

                        if( b1 )
                        {
                            if( b2 )
                            {
                                comp = 0;
                            }
                            else
                            {
                                comp = -1;
                            }
                        }
                        else if( b2 )
                        {
                            comp = 1;
                        }
                        else
                        {
                            comp = 0;
                        }
                    }
                    else
                    {
                        comp = 1;
                    }
                }
                else if( value2 != null )
                {
                    comp = -1;
                }
                else
                {
                    comp = 0;
                }

                return comp;
            }
        }

        private class TreePathReverseComparator
            implements Comparator<TreePath>
        {
            @Override
            public int compare(final TreePath path1,
                               final TreePath path2)
            {
                // The tree's model may be a TreeSorter. Indices are taken from the inner model,
                // where removeNodeFromParent works.
                final JTree tree = table.getTree();
                TreeModel treemodel = tree.getModel();
                if( treemodel instanceof TreeSorter )
                {
                    treemodel = ((TreeSorter)treemodel).getModel();
                }
                // Larger child indices sort first, whatever the parent.
                return treemodel.getIndexOfChild( path2.getParentPath().getLastPathComponent(), path2.getLastPathComponent() ) -
                       treemodel.getIndexOfChild( path1.getParentPath().getLastPathComponent(), path1.getLastPathComponent() );
            }
        }

        private static class TestTreeModel
            extends DefaultTreeModel
        {
            /**
             * The delayer is the model's single registered listener. Every other listener sits in
             * the delayer's own list.
             */
            private final TreeModelEventDelayer delegate;

            TestTreeModel(TreeNode root)
            {
                super( root );
                delegate = new TreeModelEventDelayer();
                // The delayer is registered directly as the model's only listener. Other listeners
                // are kept by the delayer, so all events pass through it.
                super.addTreeModelListener( delegate );
            }

            @Override
            public <T extends EventListener> T[] getListeners(Class<T> listenerType)
            {
                // Listener queries are answered from the delayer's list, so callers see the real
                // listeners and not the delayer.
                return delegate.getListeners( listenerType );
            }

            @Override
            public void addTreeModelListener(TreeModelListener l)
            {
                delegate.addTreeModelListener( l );
            }

            @Override
            public void removeTreeModelListener(TreeModelListener l)
            {
                delegate.removeTreeModelListener( l );
            }

            public void setEventsMerged(final boolean b)
            {
                // Only make the switch of behaviors if this value changes
                if( b != delegate.delayEvents )
                {
                    delegate.delayEvents = b;
                    // Only when switching out of multiple event behavior are events merged
                    if( !b )
                    {
                        // mergeEvents rebuilds the queue with merged events, and fireEvents then
                        // sends them in order and empties the queue.
                        delegate.mergeEvents();
                        delegate.fireEvents();
                    }
                }
            }
        }

        private static class TreeModelEventDelayer
            implements TreeModelListener
        {
            private final EventListenerList listenerList = new EventListenerList();
            /**
             * Events waiting while delayEvents is true, in arrival order.
             */
            private final List<TreeModelEventWrapper> delayedEvents = new LinkedList<TreeModelEventWrapper>();

            /**
             * Set only through TestTreeModel.setEventsMerged. While it is true, every event is
             * queued instead of fired.
             */
            private boolean delayEvents;

            TreeModelEventDelayer()
            {

            }

            public <T extends EventListener> T[] getListeners(Class<T> listenerType)
            {
                return listenerList.getListeners( listenerType );
            }

            public void addTreeModelListener(TreeModelListener l)
            {
                listenerList.add( TreeModelListener.class, l );
            }

            public void removeTreeModelListener(TreeModelListener l)
            {
                listenerList.remove( TreeModelListener.class, l );
            }

            @Override
            public void treeNodesChanged(TreeModelEvent e)
            {
                // Every event is wrapped with its type, because the queue later needs the type to
                // merge and to pick the callback.
                final TreeModelEventWrapper wrapper = new TreeModelEventWrapper( e, TreeModelEventWrapper.UPDATE );
                if( delayEvents )
                {
                    delayedEvents.add( wrapper );
                }
                else
                {
                    fireEvent( wrapper );
                }
            }

            @Override
            public void treeNodesInserted(TreeModelEvent e)
            {
                final TreeModelEventWrapper wrapper = new TreeModelEventWrapper( e, TreeModelEventWrapper.INSERT );
                if( delayEvents )
                {
                    delayedEvents.add( wrapper );
                }
                else
                {
                    fireEvent( wrapper );
                }
            }

            @Override
            public void treeNodesRemoved(TreeModelEvent e)
            {
                final TreeModelEventWrapper wrapper = new TreeModelEventWrapper( e, TreeModelEventWrapper.DELETE );
                if( delayEvents )
                {
                    delayedEvents.add( wrapper );
                }
                else
                {
                    fireEvent( wrapper );
                }
            }

            @Override
            public void treeStructureChanged(TreeModelEvent e)
            {
                final TreeModelEventWrapper wrapper = new TreeModelEventWrapper( e, TreeModelEventWrapper.STRUCTURE );
                if( delayEvents )
                {
                    delayedEvents.add( wrapper );
                }
                else
                {
                    fireEvent( wrapper );
                }
            }

            /**
             * Merges delayed events of the same type and the same parent path into single events.
             */
            public void mergeEvents()
            {
                final List<int[]> indexArrays = new LinkedList<int[]>();
                final List<Object[]> childrenArrays = new LinkedList<Object[]>();

                // The queue is copied and then cleared. Merged results go back into delayedEvents,
                // in the order of the first event of each group.
                final List<TreeModelEventWrapper> events = new ArrayList<TreeModelEventWrapper>( delayedEvents );
                delayedEvents.clear();

                while( events.size() > 0 )
                {
                    final TreeModelEventWrapper wrapper = events.remove( 0 );
                    // Events without a tree path are not put back in the queue.
                    if( wrapper.event.getTreePath() != null )
                    {
                        // The lists are cleared for every new group, so leftovers from the
                        // previous group never mix in.
                        indexArrays.clear();
                        childrenArrays.clear();

                        int numChildren = wrapper.event.getChildren().length;
                        for( int j = 0; j < events.size(); j++ )
                        {
                            final TreeModelEventWrapper tmew = events.get( j );
                            // Later events of the same type and parent path are folded into the
                            // first. Their indices and children are appended in queue order, for
                            // example inserts [3] and [4] under one parent become [3, 4]. The
                            // merged event takes the place of the first.
                            if( tmew.type == wrapper.type &&
                                wrapper.event.getTreePath().equals( tmew.event.getTreePath() ) )
                            {
                                indexArrays.add( tmew.event.getChildIndices() );
                                childrenArrays.add( tmew.event.getChildren() );

                                numChildren += tmew.event.getChildren().length;
                                events.remove( tmew );
                                // Removing shifts the later entries down by one, so j steps back
                                // to read the next entry at the same index.
                                j--;
                            }
                        }

                        int[] indices = null;
                        Object[] children = null;

                        // An empty list means no later event matched, and the first event is put
                        // back unchanged below.
                        if( indexArrays.size() > 0 )
                        {
                            indices = new int[numChildren];

                            int[] src = wrapper.event.getChildIndices();
                            int j = 0;
                            // The first event's entries come first, then each folded event's
                            // entries in queue order. Inserts [3], then [4], then [5] give [3, 4,
                            // 5].
                            System.arraycopy( src, 0, indices, 0, src.length );
                            j += src.length;
                            while( !indexArrays.isEmpty() )
                            {
                                src = indexArrays.remove( 0 );
                                System.arraycopy( src, 0, indices, j, src.length );
                                j += src.length;
                            }
                        }
                        if( childrenArrays.size() > 0 )
                        {
                            children = new Object[numChildren];

                            Object[] src = wrapper.event.getChildren();
                            int j = 0;
                            System.arraycopy( src, 0, children, 0, src.length );
                            j += src.length;
                            while( !childrenArrays.isEmpty() )
                            {
                                src = childrenArrays.remove( 0 );
                                System.arraycopy( src, 0, children, j, src.length );
                                j += src.length;
                            }
                        }

                        if( indices != null &&
                            children != null )
                        {
                            // The merged event keeps the source and path of the first event of its
                            // group.
                            delayedEvents.add( new TreeModelEventWrapper( new TreeModelEvent( wrapper.event.getSource(),
                                                                                              wrapper.event.getTreePath(),
                                                                                              indices, children ), wrapper.type ) );
                        }
                        else
                        {
                            // An event with nothing folded into it is queued again as it was.
                            delayedEvents.add( wrapper );
                        }
                    }
                }
            }

            /**
             * Fires in queue order, removing each event once fired.
             */
            public void fireEvents()
            {
                // Removing through the iterator after each event empties the queue while it is
                // being walked.
                final Iterator<TreeModelEventWrapper> itr = delayedEvents.iterator();
                while( itr.hasNext() )
                {
                    fireEvent( itr.next() );
                    itr.remove();
                }
            }

            private void fireEvent(final TreeModelEventWrapper wrapper)
            {
                final TreeModelEvent e = wrapper.event;
                // Guaranteed to return a non-null array
                final Object[] listeners = listenerList.getListenerList();
                // Process the listeners last to first, notifying those
                // that are interested in this event
                for( int i = listeners.length - 2; i >= 0; i -= 2 )
                {
                    if( listeners[i] == TreeModelListener.class )
                    {
                        final TreeModelListener listener = (TreeModelListener)listeners[i + 1];
                        switch( wrapper.type )
                        {
                            case TreeModelEventWrapper.INSERT:
                            {
                                listener.treeNodesInserted( e );
                                break;
                            }
                            case TreeModelEventWrapper.DELETE:
                            {
                                listener.treeNodesRemoved( e );
                                break;
                            }
                            case TreeModelEventWrapper.UPDATE:
                            {
                                listener.treeNodesChanged( e );
                                break;
                            }
                            case TreeModelEventWrapper.STRUCTURE:
                            {
                                listener.treeStructureChanged( e );
                                break;
                            }
                        }
                    }
                }
            }

            private static class TreeModelEventWrapper
            {
                /**
                 * These codes differ from the 0-to-3 codes that AbstractTreeTableModel and
                 * TreeSorter use, where 0 means changed and 1 means inserted.
                 */
                public static final int INSERT = 0;
                public static final int DELETE = 1;
                public static final int UPDATE = 2;
                public static final int STRUCTURE = 3;

                public final int type;
                public final TreeModelEvent event;

                TreeModelEventWrapper(TreeModelEvent e,
                                      int t)
                {
                    type = t;
                    event = e;
                }
            }
        }

        public static void main(String[] args)
        {
            try
            {
                // The system look and feel is used on Windows and Mac, and GTK on other platforms.
                // A failure is printed, and the test runs with the default look and feel.
                if( CUtils.isWindows ||
                    CUtils.isMac )
                {
                    UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
                }
                else
                {
                    UIManager.setLookAndFeel( "com.sun.java.swing.plaf.gtk.GTKLookAndFeel" );
                }
                CDebug.configure( null );
            }
            catch( Throwable t )
            {
                t.printStackTrace();
            }
            // The root logger prints to the console so the test's log output is visible.
            Logger.getLogger( "" ).addHandler( new ConsoleHandler() );
            CDebug.info( "JTreeTable", "Starting JTreeTable test." );
            // The Test constructor builds and shows the frame itself.
            new Test();
        }
    }
}
