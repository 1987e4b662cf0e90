/*
 * Extends JTable into a list-style table. Rows are selected as whole rows and can be striped in
 * alternating colours, and the stripes also fill the blank space below and to the right of the
 * cells. setUI switches off the key bindings for moving between cells and columns. Mouse and key
 * events are adjusted before JTable sees them: a double-click on a selected row fires the
 * registered ActionListeners, and a popup trigger builds a context menu from resource files each
 * time. Copy, select-all, find, select-unselected, page setup and print actions go into the action
 * map under their NAME values, and copying turns rows into tab-separated text through a
 * TableDataConverter. JTable's constructor runs initializeLocalVars and setUI before this class's
 * field initializers and constructor body, so those two methods see this class's fields still
 * unset.
 */
package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.MouseActionEvent;
import com.dalteren.gui.swing.action.FindAction;
import com.dalteren.gui.swing.action.PageSetupAction;
import com.dalteren.gui.swing.action.PrintComponentAction;
import com.dalteren.gui.swing.action.SetTableColumnAction;
import com.dalteren.gui.swing.action.TableSelectionAction;
import com.dalteren.print.DefaultPrintPageSetup;
import com.dalteren.print.PrintPageSetup;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.CellEditor;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.TableUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class JTableList extends JTable implements Autoscroll
{
    // Mac-like selection colors for the table and its scrollpane
    public static final Color MAC_FOCUSED_SELECTION_FG = Color.white;
    public static final Color MAC_FOCUSED_SELECTION_BG = new Color(0x3d, 0x80, 0xdf);
    public static final Color MAC_UNFOCUSED_SELECTION_FG = Color.black;
    public static final Color MAC_UNFOCUSED_SELECTION_BG = new Color(0xc0, 0xc0, 0xc0);
    /**
     * getRowStripeColor falls back to this value when no stripe colour has been set. It stays null
     * on every platform except Mac, so a striped table on another platform relies on the stripe
     * colour set in the constructor.
     */
    public static Color MAC_BLUE_ROW_BG;
    /**
     * Shared, stateless focus-traversal actions. setUI puts them into every instance's action map
     * under the names that Tab and Shift+Tab are bound to.
     */
    public static final Action FOCUS_NEXT_ACTION;
    public static final Action FOCUS_PREVIOUS_ACTION;
    
    /**
     * Shared by all instances and installed for Object.class near the end of initializeLocalVars.
     */
    protected static final TableCellRenderer DEFAULT_RENDERER;
    
    /**
     * One event object is reused for every double-click. processMouseEvent passes the current
     * mouse event to its init method before each firing, so its contents change from one firing to
     * the next.
     */
    final protected MouseActionEvent actionEvent = new MouseActionEvent( this, "double-click selection" );

    /**
     * Never null after construction, because setDataConverter replaces a null argument with a new
     * default converter. getStringAt reads all cell text through it, and copy, find and type-ahead
     * all call getStringAt.
     */
    protected TableDataConverter dataConverter;
    protected TypeAheadListener typeAheadListener;
    /**
     * Context-menu resources. showPopupMenu shows nothing while the file array is null or empty or
     * the prefix is null.
     */
    protected String[] resourceFiles;
    protected String resourcePrefix;
    /**
     * Header-menu resources. Every change goes through checkHeaderMenu, which adds or removes the
     * header's popup menu.
     */
    protected String[] hdrResourceFiles;
    protected String hdrResourcePrefix;
    /**
     * Non-null only while row striping is on. setRowStriping creates and registers it when
     * striping starts, and unregisters and drops it when striping stops.
     */
    protected FocusListener focusRepainter;
    protected boolean doRowStriping;
    /**
     * Fields with initializers are assigned only after JTable's constructor returns, and that
     * constructor has already run initializeLocalVars and setUI. A value those methods stored in
     * such a field would be overwritten here, so they only set fields without initializers.
     */
    protected boolean paintDisabledGray = false;
    protected boolean editable = true;
    protected boolean isColumnEditAllowed;
    /**
     * Set for each edit by editCellAt, when column editing is allowed and Alt was held.
     * editingStopped then writes the value to the whole column, and removeEditor resets the flag.
     */
    protected transient boolean isColumnEdit;
    protected boolean typeAheadEnabled;
    /**
     * Width in pixels of the band along each visible edge that triggers autoscroll. It is also the
     * distance a sideways autoscroll moves.
     */
    protected int autoscrollInset = 10;
    /**
     * Non-null only while processMouseMotionEvent dispatches a drag event. changeSelection
     * compares its arguments against it, and a finally block clears it.
     */
    protected MouseDragSelection mouseDragSelection;
    /**
     * Foreground saved when the table turns gray on being disabled. setEnabled puts it back once
     * the table is enabled again.
     */
    protected Color defaultForeground = null;
    /**
     * Explicit stripe colour. When it is null, getRowStripeColor falls back to MAC_BLUE_ROW_BG.
     */
    protected Color rowStripeColor = null;

    /**
     * Assigned only after super(...) returns, so any code run from JTable's constructor that reads
     * it, such as getPreferredScrollableViewportSize, sees false.
     */
    private final boolean stretchToFillViewport;

    /**
     * Runs once when the class loads, so the platform check and the GuiUtils colour lookup are
     * fixed for the life of the process.
     */
    static
    {
        if ( CUtils.isMac )
            MAC_BLUE_ROW_BG = GuiUtils.getNormalBackground();
        else
            MAC_BLUE_ROW_BG = null;
        
        FOCUS_NEXT_ACTION = new FocusNextAction();
        FOCUS_PREVIOUS_ACTION = new FocusPreviousAction();
        
        DEFAULT_RENDERER = new DefaultTableListRenderer();
    }
    
    // ---------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------
    
    public JTableList()
    {
        // Null models make JTable create its defaults. The default column model comes from
        // createDefaultColumnModel, which returns a HidableTableColumnModel.
        this(null, null, null);
    }
    
    public JTableList( TableModel dm, boolean stretchToFillViewport )
    {
        this( dm, null, null, stretchToFillViewport );
    }
    
    public JTableList( TableModel dm, TableColumnModel cm )
    {
        this(dm, cm, null);
    }
    
    public JTableList( TableModel dm, TableColumnModel cm, ListSelectionModel sm )
    {
        this( dm, cm, sm, true );
    }
    
    /**
     * Every constructor ends here. JTable's constructor has already run initializeLocalVars and
     * setUI when the body below chooses striping from the platform and the GuiUtils settings.
     */
    public JTableList( TableModel dm, TableColumnModel cm, ListSelectionModel sm, boolean stretchToFillViewport )
    {
        super( dm, cm, sm );
        
        // Striping is always on for Mac. On other platforms it needs both a non-classic style and
        // list stripes turned on in GuiUtils.
        boolean bUsingStripes = CUtils.isMac ||
            ( !GuiUtils.isIMClassicStyle() && GuiUtils.listUsingStripes() );
        setRowStriping(bUsingStripes);
        // On Mac the stripe colour stays null and getRowStripeColor uses MAC_BLUE_ROW_BG instead;
        // other platforms take the even-row list colour.
        if (!CUtils.isMac && bUsingStripes)
            setRowStripeColor(GuiUtils.getListEvenRowColor());
        
        this.stretchToFillViewport = stretchToFillViewport;
    }
    
    /**
     * Called from JTable's constructor, before this class's field initializers and constructor
     * body run. Each action is stored under its own NAME value. showPopupMenu and
     * HeaderMenuListener later pass this same action map to MenuBuilder.
     */
    protected void initializeLocalVars()
    {
        super.initializeLocalVars();
        
        // dataConverter is still null here, so the created converter always counts as a change and
        // is stored. A subclass changes the default converter by overriding
        // createTableDataConverter.
        setDataConverter( createTableDataConverter() );
        // Dragging and the copy actions export through this shared handler, which only copies and
        // builds its text with copy().
        setTransferHandler( TableListTransferHandler.INSTANCE );

        ActionMap actionMap = getActionMap();
        Action action;
        Object command;
        
        action = new SelectAllAction(this);
        command = action.getValue(Action.NAME);
        actionMap.put(command, action);

        action = new ContextualCopyAction(this);
        command = action.getValue(Action.NAME);
        actionMap.put(command, action);

        // CopyWithHeadersAction renames itself after its superclass constructor has run. It
        // therefore lands under its own key and does not overwrite the plain copy action.
        action = new CopyWithHeadersAction(this);
        command = action.getValue(Action.NAME);
        actionMap.put(command, action);

        // Add an action to change the table columns
        action = new SetTableColumnAction(this);
        command = action.getValue(Action.NAME);
        actionMap.put(command, action);

        // Add an action to find text in the table
        action = new JTableListFindAction(this);
        command = action.getValue(Action.NAME);
        actionMap.put(command, action);

        // Add an action to select the unselected rows
        action = new SelectUnselectedAction(this);
        command = action.getValue(Action.NAME);
        actionMap.put(command, action);
        
        // Add an action to handle page setup
        PrintPageSetup printPageSetup = DefaultPrintPageSetup.getDefaultPrintPageSetup();
        action = new PageSetupAction(printPageSetup);
        command = action.getValue(Action.NAME);
        actionMap.put(command, action);

        // Add an action to handle printing tables
        action = new PrintComponentAction(this, null, printPageSetup);
        command = action.getValue(Action.NAME);
        actionMap.put(command, action);

        // When setHeaderMenuResourceFiles runs, checkHeaderMenu finds no prefix yet and leaves the
        // header without a menu. The setHeaderMenuResourcePrefix call that follows then creates
        // the menu.
        setContextMenuResourceFiles( "com/dalteren/resource/listmenu", "com/dalteren/resource/menu",
                "com/dalteren/resource/menu_default" );
        setContextMenuResourcePrefix( "default" );
        setHeaderMenuResourceFiles( "com/dalteren/resource/listmenu", "com/dalteren/resource/menu",
                "com/dalteren/resource/menu_default" );
        setHeaderMenuResourcePrefix( "tableheader_context" );
        // Alt-held column edits stay off until a caller turns them on.
        setColumnEditAllowed( false );

        // Takes over Object.class from the renderer that createDefaultRenderers installed earlier,
        // during super.initializeLocalVars().
        setDefaultRenderer(Object.class, DEFAULT_RENDERER);
        setDefaultRenderer(Boolean.class, GenericBooleanTableCellRenderer.INSTANCE);

        // With column selection off, copy() uses every view column instead of the selected
        // columns.
        setColumnSelectionAllowed(false);
        // A zero column margin with no grid makes cells touch, so the backgrounds set in
        // prepareRenderer form unbroken stripes across the row.
        getColumnModel().setColumnMargin(0);
        setShowGrid( false );
        setPreferredScrollableViewportSize( new Dimension( 450, 200 ) );
    }

    /**
     * Final, so every header change, including the one made during JTable's construction, re-runs
     * checkHeaderMenu to give the new header the right popup menu or none.
     */
    public final void setTableHeader(JTableHeader header)
    {
        super.setTableHeader(header);
        checkHeaderMenu();
    }
    
    /**
     * Striping is turned off by writing the field directly. This skips setRowStriping's
     * focus-listener changes and repaint, and the finally block restores the old value even if
     * printing throws.
     */
    public void print(Graphics g)
    {
        boolean wasRowStriping = isRowStriping();
        try
        {
            doRowStriping = false;
            super.print(g);
        }
        finally
        {
            doRowStriping = wasRowStriping;
        }
    }
    
    /**
     * Reads the modifiers from whichever event type started the edit; any other event type, or
     * null, counts as no modifiers. A column edit is recorded only when Alt was held. Example: an
     * Alt+double-click, with column editing allowed, sets isColumnEdit.
     */
    public boolean editCellAt(int row, int column, EventObject e)
    {
        int modifiers;

        if (e instanceof InputEvent)
            modifiers = ((InputEvent)e).getModifiers();
        else if (e instanceof ActionEvent)
            modifiers = ((ActionEvent)e).getModifiers();
        else
            modifiers = 0;
        
        isColumnEdit = isColumnEditAllowed() && ((modifiers & ((ActionEvent.ALT_MASK))) != 0);

        return super.editCellAt(row, column, e);
    }

    public void editingStopped(ChangeEvent e)
    {
        TableCellEditor editor = getCellEditor();

        // In a column edit, the editor's value goes to the edited column (model index) of every
        // row. It uses setValueForAllRows when the model supports batch editing, otherwise
        // setValueAt for model rows 0 to model.getRowCount()-1. The editor is then removed without
        // the normal single-cell commit.
        if (editor != null && isColumnEdit())
        {
            Object value = editor.getCellEditorValue();
            int     column = convertColumnIndexToModel(getEditingColumn());
            TableModel model = getModel();
            
            // If we're using a table model that supports batch editing
            // then use that
            
            if (model instanceof BatchEditableTableModel)
            {
                BatchEditableTableModel batchModel = (BatchEditableTableModel)model;
                
                batchModel.setValueForAllRows(value, column);
            }
            else if (model != null)
            {
                int     rowCount = model.getRowCount();
                for (int i = 0; i < rowCount; i++)
                    model.setValueAt(value, i, column);
            }

            // removeEditor also clears isColumnEdit, so the next edit starts as a single-cell
            // edit.
            removeEditor();
        }
        else
            super.editingStopped(e);
    }

    public void removeEditor()
    {
        super.removeEditor();
        isColumnEdit = false;
    }

    /**
     * Also checks the allowed flag, so disallowing column edits during an edit makes
     * editingStopped commit only the single cell.
     */
    public boolean isColumnEdit()
    {
        return isColumnEdit && isColumnEditAllowed();
    }

    public boolean isColumnEditAllowed()
    {
        return isColumnEditAllowed;
    }

    public void setColumnEditAllowed(boolean b)
    {
        isColumnEditAllowed = b;
    }
    
    public Transferable copy()
    {
        return copy(false);
    }
    
    public Transferable copyWithHeaders()
    {
        return copy(true);
    }
    
    /**
     * Builds tab-separated text with one line per row, cells separated by tabs and each line ended
     * by the line.separator property. Rows and columns are view indices, and when row or column
     * selection is disallowed, every row or column is used. When either set is empty it beeps and
     * returns null. Example, with headers Name and Size and one selected row: "Name\tSize" eol
     * "a.txt\t12" eol.
     */
    public Transferable copy(boolean includeHeaders)
    {
        int[] columns;

        if (getColumnSelectionAllowed())
            columns = getSelectedColumns();
        else
        {
            int numColumns = getColumnCount();
            columns = new int[numColumns];
            for (int i = 0; i < numColumns; i++)
                columns[i] = i;
        }

        int[] rows;

        if (getRowSelectionAllowed())
            rows = getSelectedRows();
        else
        {
            int numRows = getRowCount();
            rows = new int[numRows];
            for (int i = 0; i < numRows; i++)
                rows[i] = i;
        }

        Transferable transfer = null;

        if (rows != null && rows.length > 0 && columns != null && columns.length > 0)
        {
            int numColumns = columns.length;
            int headerLen;
            
            // The capacity is only an estimate, 12 characters per header and 10 per cell;
            // StringBuilder grows past it when needed.
            if (includeHeaders)
                headerLen = numColumns * 12;
            else
                headerLen = 0;

            StringBuilder text = new StringBuilder(headerLen + rows.length * numColumns * 10);
            int numRows = rows.length;
            int lastColumn = numColumns - 1;
            String eol = System.getProperty("line.separator", "\n");

            // Handle column headers if we want to

            if (includeHeaders)
            {
                TableColumnModel colModel = getColumnModel();
                JTableHeader header = getTableHeader();

                for (int col = 0; col <= lastColumn; col++)
                {
                    // The header text is taken in this order: the header value's toString, then
                    // the text of the JLabel or AbstractButton returned by the header renderer,
                    // then getColumnName.
                    String name = null;
                    TableColumn column = colModel.getColumn( columns[col] );
                    
                    if ( column != null )
                    {
                        Object value = column.getHeaderValue();
                        
                        if ( value != null )
                             name = value.toString();
                        
                        if ( name == null )
                        {
                            TableCellRenderer renderer = column.getHeaderRenderer();
                            
                            if ( renderer == null )
                                renderer = header.getDefaultRenderer();
                            
                            // Row -1 tells the renderer it is drawing a header cell, not a data
                            // cell.
                            Component comp = renderer.getTableCellRendererComponent(
                                this, value, false, false, -1, columns[col]);
                            
                            if ( comp instanceof JLabel )
                                name = ((JLabel)comp).getText();
                            else if ( comp instanceof AbstractButton )
                                name = ((AbstractButton)comp).getText();
                        }
                    }
                    
                    if ( name == null )
                        name = getColumnName(columns[col]);

                    text.append(name).append('\t');
                }

                // Replaces the tab after the last header with the line end.
                int textLen = text.length();
                text.replace(textLen - 1, textLen, eol);
            }

            // Now do the data rows

            for (int rowIndex = 0; rowIndex < numRows; rowIndex++)
            {
                int row = rows[rowIndex];

                // Every column except the last ends with a tab, and the last column ends the line,
                // so no line carries a trailing tab.
                for (int col = 0; col < lastColumn; col++)
                    text.append(getStringAt(row, columns[col])).append('\t');

                text.append(getStringAt(row, columns[lastColumn])).append(eol);
            }

            transfer = new StringSelection(new String(text));
        }
        else
            getToolkit().beep();

        return transfer;
    }

    /**
     * Compares by identity, so passing the current converter does nothing. null installs a new
     * default from createTableDataConverter, and any change repaints the table.
     */
    public void setDataConverter(TableDataConverter converter)
    {
        if (converter != dataConverter)
        {
            if (converter != null)
                dataConverter = converter;
            else
                dataConverter = createTableDataConverter();

            repaint();
        }
    }

    /**
     * row and col are view indices, but the converter receives the model column. Example: with the
     * view's columns reversed, view column 0 reaches dataToString as the last model column.
     */
    public String getStringAt(int row, int col)
    {
        return dataConverter.dataToString(row, convertColumnIndexToModel(col), getValueAt(row, col));
    }

    protected TableDataConverter createTableDataConverter()
    {
        return new DefaultTableDataConverter();
    }

    /**
     * With striping on, fixed colours replace the look-and-feel colours. The unfocused pair is
     * used only when the table neither owns focus nor is editing, so an open cell editor keeps the
     * focused colours. FocusRepainter repaints the selection when focus changes, so the switch
     * becomes visible.
     */
    public Color getSelectionBackground()
    {
        Color bg;

        if (isRowStriping())
        {
            if ( !isFocusOwner() && !isEditing() )
                bg = MAC_UNFOCUSED_SELECTION_BG;
            else
                bg = MAC_FOCUSED_SELECTION_BG;
        }
        else
            bg = super.getSelectionBackground();

        return bg;
    }
    
    public Color getSelectionForeground()
    {
        Color fg;

        if (isRowStriping())
        {
            if ( !isFocusOwner() && !isEditing() )
                fg = MAC_UNFOCUSED_SELECTION_FG;
            else
                fg = MAC_FOCUSED_SELECTION_FG;
        }
        else
            fg = super.getSelectionForeground();

        return fg;
    }
    
    /**
     * The comparison is null-safe: an unchanged value, including null replaced by null, does
     * nothing. The repaint happens only while stripes are being drawn.
     */
    public void setRowStripeColor(Color c)
    {
        if ((rowStripeColor == null)? c != null : !rowStripeColor.equals(c))
        {
            rowStripeColor = c;
            if (isRowStriping())
                repaint();
        }
    }

    public Color getRowStripeColor()
    {
        Color c = rowStripeColor;
        if (c == null)
            c = MAC_BLUE_ROW_BG;
        return c;
    }
    
    /**
     * The FocusRepainter is needed only while striping, because only then do the selection colours
     * depend on focus (see getSelectionBackground).
     */
    public void setRowStriping(boolean b)
    {
        if (b != doRowStriping)
        {
            doRowStriping = b;
            
            if (doRowStriping) {
                if (focusRepainter == null)
                    focusRepainter = new FocusRepainter(this);
                addFocusListener(focusRepainter);
            }
            else if (focusRepainter != null) {
                removeFocusListener(focusRepainter);
                focusRepainter = null;
            }

            repaint();
        }
    }

    public boolean isRowStriping()
    {
        return doRowStriping;
    }
    
    /**
     * Repaints only while the table is disabled, since paint draws the gray overlay only then.
     */
    public void setDisabledGray(boolean b)
    {
        if (b != paintDisabledGray)
        {
            paintDisabledGray = b;

            if (!isEnabled())
                repaint();
        }
    }

    public boolean isDisabledGray()
    {
        return paintDisabledGray;
    }

    /**
     * Gray mode acts only when the table goes from enabled to disabled: it clears the selection
     * and swaps in a gray foreground, saving the old one. Enabling restores the saved foreground
     * whenever one was saved, whatever the current gray setting.
     */
    public void setEnabled(boolean b)
    {
        boolean wasEnabled = isEnabled();
        super.setEnabled(b);
        boolean nowEnabled = isEnabled();

        if (!nowEnabled)    // If we're disabled now...
        {
            if (isDisabledGray() && wasEnabled)     // ...and we just got disabled, it's time to paint the gray
            {
                clearSelection();                   // Drop the selection while disabled
                defaultForeground = getForeground();    // Save the current foreground...
                setForeground(Color.gray);          // ...so we can set it back later
            }
        }
        else // Otherwise we're enabled... make sure the paint's not gray
        {
            if (defaultForeground != null)
                setForeground(defaultForeground);
        }
    }

    /**
     * Turning editing off cancels any edit in progress and discards its value. Listeners then
     * receive an "editable" property change carrying the old and new Boolean values.
     */
    public void setEditable(boolean b)
    {
        if (b != editable)
        {
            editable = b;

            if (!isEditable() && isEditing()) {
                CellEditor editor = getCellEditor();
                if ( editor != null )
                    editor.cancelCellEditing();
            }
            firePropertyChange( "editable", editable? Boolean.FALSE : Boolean.TRUE,
                                    editable? Boolean.TRUE : Boolean.FALSE );
            repaint();
        }
    }

    public boolean isEditable()
    {
        return editable;
    }

    /**
     * Editing needs both this table-wide flag and JTable's own per-cell check.
     */
    public boolean isCellEditable(int row, int column)
    {
        return isEditable() && super.isCellEditable(row, column);
    }

    /**
     * The listener is removed before any re-add, so it is never registered twice. It is created on
     * the first enable and kept afterwards.
     */
    public void setTypeAheadEnabled(boolean b)
    {
        boolean wasTypeAhead = typeAheadEnabled;

        if (wasTypeAhead != b)
        {
            typeAheadEnabled = b;

            if (typeAheadListener != null)
                removeKeyListener(typeAheadListener);

            if (typeAheadEnabled)
            {
                if (typeAheadListener == null)
                    typeAheadListener = new TypeAheadListener(JTableList.this);

                addKeyListener(typeAheadListener);
            }
        }
    }

    /**
     * The call is skipped only while a drag event is being dispatched and the request targets
     * exactly the dragged-over cell with the same toggle flag. Every other call, and every call
     * outside a drag, reaches JTable.
     */
    public void changeSelection(int row, int column, boolean toggle, boolean extend)
    {
        if (mouseDragSelection == null ||
                mouseDragSelection.row != row ||
                mouseDragSelection.column != column ||
                mouseDragSelection.toggle != toggle)
        {
            super.changeSelection(row, column, toggle, extend);
        }
    }
    
    /**
     * Action listeners sit in JComponent's shared listenerList, keyed by ActionListener.class.
     */
    public void addActionListener(ActionListener l)
    {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l)
    {
        listenerList.remove(ActionListener.class, l);
    }

    /**
     * listenerList stores class and listener entries in alternating slots, so the loop steps back
     * two at a time from the last pair and notifies listeners in reverse order of registration.
     * One ActionEvent, with this table as its source, is built on the first match and shared by
     * all listeners. A null command becomes "JtableList.action".
     */
    protected void fireActionPerformed(ActionEvent event)
    {
        // The actual listener list and the temporary list
        Object[] listeners = listenerList.getListenerList();
        ActionEvent e = null;           // Temp event

        // Run through the list of listeners on the
        // event and send it to all listeners of
        // current event type
        for (int i = listeners.length - 2; i >= 0; i -= 2)
            if (listeners[i] == ActionListener.class)
            {
                if (e == null)
                {
                    String actionCommand = event.getActionCommand();
                    if ( actionCommand == null )
                        actionCommand = "JtableList.action";
                    e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand, event.getModifiers());

                }

                ((ActionListener)listeners[i + 1]).actionPerformed(e);
            }
    }

    /**
     * Records the cell and toggle state of a drag (Meta on Mac, Control elsewhere) before JTable
     * handles it, so changeSelection can compare against it. An ArrayIndexOutOfBoundsException
     * from that handling is logged along with the current menu selection path. A
     * NullPointerException is logged in detail only when ToolTipManager.initiateToolTip threw it,
     * and is otherwise dropped. Neither exception is rethrown.
     */
    protected void processMouseMotionEvent(MouseEvent evt)
    {
        if (evt.getID() == MouseEvent.MOUSE_DRAGGED)
        {
            Point p = evt.getPoint();
            mouseDragSelection = new MouseDragSelection(rowAtPoint(p), columnAtPoint(p),
                    CUtils.isMac ? evt.isMetaDown() : evt.isControlDown());
        }
        else
        {
            mouseDragSelection = null;
        }

        try
        {
            super.processMouseMotionEvent(evt);
        }
        catch (ArrayIndexOutOfBoundsException err)
        {
            CDebug.error("JTableList", "JTableList.processMouseMotionEvent Caught " + err);
            MenuElement[] selection = MenuSelectionManager.defaultManager().getSelectedPath();
            StringBuilder buf = new StringBuilder(256);
            buf.append("Selection = ");

            for (MenuElement element : selection)
                buf.append(element).append('\n');

            CDebug.warn("JTableList", new String(buf));
        }
        catch (NullPointerException npe)
        {
            // stacktrace[0] is the frame that threw, so this tests where the exception started.
            StackTraceElement[] stacktrace = npe.getStackTrace();
        
            if (stacktrace != null && stacktrace.length > 0)
            {
                StackTraceElement lastElement = stacktrace[0];
            
                if (ToolTipManager.class.getName().equals(lastElement.getClassName()) &&
                        "initiateToolTip".equals(lastElement.getMethodName()))
                {
                    CDebug.error("JTableList", "JTableList.processMouseMotionEvent Caught NPE: " + npe);
                    CDebug.error("JTableList", "MouseEvent: " + evt);
                    CDebug.error("JTableList", "MouseEvent source: " + evt.getSource());
                    CDebug.error("JTableList", "ToolTipManager.sharedInstance(): " + ToolTipManager.sharedInstance());
                    CDebug.error("JTableList", "MouseEvent source.getToolTipText( evt ): " + ((JComponent)evt.getSource()).getToolTipText( evt ));
                
                    // Reads ToolTipManager's toolTipText field by reflection, with access checks
                    // turned off. Any failure is logged instead of being thrown.
                    try
                    {
                        Field field = ToolTipManager.class.getDeclaredField("toolTipText");
                        field.setAccessible(true);
                        Object toolTipText = field.get(ToolTipManager.sharedInstance());
                        CDebug.error("JTableList", "ToolTipManager.toolTipText = " + toolTipText);
                    }
                    catch (Throwable t)
                    {
                        CDebug.error("JTableList", "<Could not access ToolTipManager.toolTipText>: " + t, t);
                    }
                }
            }
        }
        finally
        {
            // Clears the drag record even when an exception escapes, so later changeSelection
            // calls are not filtered.
            mouseDragSelection = null;
        }
    }
    
    /**
     * The steps run in this order. A striped-table click beside the columns is first moved into
     * them, then JTable handles the event. On a press, a plain click below the rows clears the
     * selection, and a double-click fires the action or a single click calls the single-click
     * hook. Last, a popup trigger shows the context menu. A true return from onClickedSingleCell
     * skips the popup step.
     */
    protected void processMouseEvent(MouseEvent event)
    {
        Point pt = event.getPoint();

        try
        {
            // On a striped table the stripes run past the columns, so a click there on a row is
            // moved 2 pixels inside the nearest column edge, where it selects the row. Example:
            // with a total column width of 300, a click at x=450 is translated by 300-2-450 to
            // x=298, and a click at x=-5 moves to x=2.
            if (isRowStriping() &&
                    (event.getID() == MouseEvent.MOUSE_CLICKED ||
                        event.getID() == MouseEvent.MOUSE_PRESSED ||
                        event.getID() == MouseEvent.MOUSE_RELEASED) &&
                    rowAtPoint(pt) >= 0 && columnAtPoint(pt) < 0)
            {
                if (pt.x < 0)
                    event.translatePoint(2 - pt.x, 0);
                else
                {
                    int columnWidth = getColumnModel().getTotalColumnWidth();
                    event.translatePoint(columnWidth - 2 - pt.x, 0);
                }
            }

            super.processMouseEvent(event);
        }
        catch (ArrayIndexOutOfBoundsException err)
        {
            CDebug.error("JTableList", "JTableList.processMouseEvent Caught " + err, err);
            MenuElement[] selection = MenuSelectionManager.defaultManager().getSelectedPath();
            StringBuilder buf = new StringBuilder(256);
            buf.append("Selection = ");

            for (MenuElement element : selection)
                buf.append(element).append('\n');

            CDebug.warn("JTableList", new String(buf));
        }

        if (event.getID() == MouseEvent.MOUSE_PRESSED)
        {
            // 0x0f covers the Shift, Ctrl, Meta and Alt bits (1, 2, 4, 8) of the old modifier
            // masks. A running edit is committed with stopCellEditing rather than cancelled.
            if ((event.getModifiers() & 0x0f) == 0 &&
                    rowAtPoint(event.getPoint()) < 0)
            {
                clearSelection();   // A plain click below the rows clears the selection
        
                if (isEditing())
                    getCellEditor().stopCellEditing();
            }
            
            // JTable has already handled the press, so the selected row is normally the row that
            // was just clicked.
            if (SwingUtilities.isLeftMouseButton(event))
            {
                int selectedRow = getSelectedRow();

                if (selectedRow >= 0)
                {
                    if (event.getClickCount() == 2)
                    {
                        actionEvent.init(event);
                        fireActionPerformed(actionEvent);
                    }
                    else if (event.getClickCount() == 1 && this instanceof SingleClickableCell)
                    {
                        // The single-click hook applies only when this table itself, through a
                        // subclass, implements SingleClickableCell.
                        SingleClickableCell cellModel = (SingleClickableCell)this;
                    
                        if (cellModel.onClickedSingleCell(selectedRow, pt.x))
                            return;
                    }
                }
            }
        }
        
        // A popup trigger on an unselected row replaces the selection with that row, while a
        // trigger on a selected row keeps the whole selection. Example: with rows 2-4 selected, a
        // right-click on row 3 keeps 2-4, and a right-click on row 7 selects only row 7.
        if (event.isPopupTrigger())
        {
            Point p = event.getPoint();
            int row = rowAtPoint(p);

            int[] selectedRows = getSelectedRows();
            boolean selected = false;
        
            for (int i = 0; i < selectedRows.length && !selected; i++)
                selected = (row == selectedRows[i]);
        
            if (!selected && row >= 0)
                getSelectionModel().setSelectionInterval(row, row);
        
            // The menu appears only when both resource settings exist and the table is on screen,
            // because JPopupMenu.show needs a showing invoker.
            if ( getContextMenuResourceFiles() != null && getContextMenuResourcePrefix() != null &&
                    isDisplayable() && isShowing() )
            {
                showPopupMenu( event.getX(), event.getY() );
            }
        }
    }

    /**
     * When the table has focus, no editor is open and auto-start editing is not turned off through
     * the JTable.autoStartsEdit client property, a lone Meta press is refused here. The key then
     * never reaches JTable's ancestor bindings, where a key press can start editing.
     */
    protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
    {
        if (e != null &&
                e.getID() == KeyEvent.KEY_PRESSED &&
                condition == WHEN_ANCESTOR_OF_FOCUSED_COMPONENT &&
                isFocusOwner() &&
                !Boolean.FALSE.equals( getClientProperty( "JTable.autoStartsEdit" ) ))
        {
            Component editorComponent = getEditorComponent();
            
            if (editorComponent == null && e.getKeyCode() == KeyEvent.VK_META)
                return false;
        }

        return super.processKeyBinding(ks, e, condition, pressed);
    }

    /**
     * When stretching, each dimension is the larger of the preferred size and the configured
     * viewport size. Example: a preferred size of 300x1000 and a viewport size of 450x200 give
     * 450x1000. Without stretching, the configured size is returned as is.
     */
    public Dimension getPreferredScrollableViewportSize()
    {
        Dimension psvSize = super.getPreferredScrollableViewportSize();
        Dimension result;
        
        if (stretchToFillViewport)
        {
            Dimension size = getPreferredSize();
            result = size;
            if (size.height < psvSize.height)
                result.height = psvSize.height;
            if (size.width < psvSize.width)
                result.width = psvSize.width;
        }
        else
        {
            result = psvSize;
        }
        
        return result;
    }

    /**
     * True when the UI's preferred height fits inside the parent, so the table is stretched to the
     * parent's height and paintComponent stripes the empty space below the rows.
     */
    public boolean getScrollableTracksViewportHeight()
    {
        Component parent = getParent();
        return parent != null &&
                getUI().getPreferredSize(this).height <= parent.getHeight();
    }

    /**
     * Tracks the width only when JTable would (auto-resize on) and the UI's minimum width fits the
     * parent; otherwise the table keeps its own width and can scroll sideways.
     */
    public boolean getScrollableTracksViewportWidth()
    {
        Component parent = getParent();
        return super.getScrollableTracksViewportWidth() && parent != null &&
                getUI().getMinimumSize(this).width <= parent.getWidth();
    }

    /**
     * Runs on every look-and-feel change, including once inside JTable's constructor. It takes the
     * border, font and colours from the List defaults instead of the Table defaults, then rewrites
     * the focused-ancestor key bindings.
     */
    public void setUI(TableUI ui) {
        super.setUI(ui);

        ensureCorrectListDefaults();

        Color gridColor;
        Border listBorder = UIManager.getBorder("List.border");
        setBorder(listBorder);
        
        // Take the font and colors from the List defaults in the UIManager.
        
        Font f = UIManager.getFont("List.font");

        // Swing's UI installers replace only null or UIResource values. A derived plain Font, and
        // the plain Color copies made below, are therefore left alone by the next UI install,
        // though this method sets them again on each setUI.
        if (f instanceof javax.swing.plaf.UIResource)
            f = f.deriveFont(f.getSize2D());
        
        if (f != null)
        {
            JComponent header = getTableHeader();
            // A list font larger than the header font is shrunk to the header's size, so cells
            // never use a bigger font than the header.
            if (header != null)
            {
                Font headerFont = header.getFont();
                if (headerFont.getSize() < f.getSize())
                    f = f.deriveFont(headerFont.getSize2D());
            }
            
            setFont(f);
        }
        
        Color c = UIManager.getColor("List.background");
        
        if (c instanceof javax.swing.plaf.UIResource)
            c = new Color(c.getRGB());
        
        setBackground(c);
        
        c = UIManager.getColor("List.foreground");
        
        if (c instanceof javax.swing.plaf.UIResource)
            c = new Color(c.getRGB());
        
        setForeground(c);

        // A grid colour equal to the background would be invisible, so light gray is used in that
        // case.
        gridColor = getGridColor();

        Color     bg = getBackground();
        if (gridColor == null || gridColor.equals(bg))
            setGridColor(Color.lightGray);

        setOpaque(true);

        // Get rid of tab-chars and enter-chars, so we use traversal keys instead.
        
        InputMap im = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        
        // Enter and Shift+Enter map to an empty action name, and Tab and Shift+Tab map to the
        // focus actions, so these keys move between components instead of between cells.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_MASK), "");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "focusNext");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK), "focusPrevious");
        
        // Every binding whose action name contains Column or Cell, or matches
        // scroll...ChangeSelection, is pointed at a name this class puts no action under, so cell
        // and column navigation keys do nothing. Example: "selectNextColumn" and
        // "scrollUpChangeSelection" match, while "selectNextRow" does not and keeps working.
        KeyStroke[] keys = im.allKeys();
        
        if (keys != null)
        {
            Matcher regex = Pattern.compile(".*(?:Column|Cell|scroll.+ChangeSelection).*").matcher("");
            
            for (KeyStroke key : keys)
            {
                Object cmd = im.get(key);
                if (cmd != null)
                {
                    String cmdStr = cmd.toString();
                    regex.reset(cmdStr);
                    if (regex.matches())
                        im.put(key, "*_overrideNOOP_*");
                }
            }
        }
        
        ActionMap actionMap = getActionMap();
        actionMap.put("focusNext", FOCUS_NEXT_ACTION);
        actionMap.put("focusPrevious", FOCUS_PREVIOUS_ACTION);
    }
    
    /**
     * Drawn after super.paint, so the disabled colour covers the cells, the border and any editor
     * inside the current clip.
     */
    public void paint( Graphics g )
    {
        super.paint( g );
        
        if ( isDisabledGray() && !isEnabled() )
        {
            g.setColor( GraphicsUtilities.DISABLED_COLOR );
            Rectangle clipBounds = g.getClipBounds();
            g.fillRect( clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height );
        }
    }
    
    /**
     * Fills two areas JTable leaves blank when striping. Below the last row, the stripe parity
     * continues down to the bottom of the visible area. To the right of the last column, rows near
     * the visible area are filled, and selected rows use the selection colour so the highlight
     * spans the full width. Every row is taken to be getRowHeight() tall.
     */
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        
        if (isRowStriping())
        {
            int height = getHeight();
            int width = getWidth();
            int rowH = getRowHeight();
            int numRows = getRowCount();
            int row = numRows;
            Rectangle visibleRect = getVisibleRect();
            int visibleBottom = visibleRect.y + visibleRect.height;
            int totalHeight = row * rowH;
            Color lightPaneColor = GuiUtils.getListOddRowColor();
            
            // Example: with 5 rows of 16 px, stripes start at y=80 with row index 5, which is odd
            // and gets the odd-row colour, then continue with rows 6, 7 and so on down to the
            // visible bottom.
            if (totalHeight < height)
            {
                // Paint zebra'd blank space below the table, down to the bottom
                // of the visible area.
        
                for (int y = totalHeight; y < visibleBottom; y += rowH)
                {
                    g.setColor((row++ % 2 == 0)? getRowStripeColor() : lightPaneColor);
            
                    g.fillRect(0, y, visibleRect.width, rowH);
                }
            }
            
            int columnWidth = getColumnModel().getTotalColumnWidth();
            
            if (columnWidth < width)
            {
                int visibleRight = (visibleRect.x + visibleRect.width);
                
                // The clip is widened to the visible right edge, so the area right of the columns
                // is filled completely even during a partial repaint.
                Rectangle clipRect = g.getClipBounds();
                int extraWidth = visibleRight - ( clipRect.x + clipRect.width );
                
                if ( extraWidth > 0 )
                {
                    clipRect.width += extraWidth;
                    g.setClip( clipRect.x, clipRect.y, clipRect.width, clipRect.height );
                }
                
                extraWidth = (width - columnWidth);
                // Starts at the first visible row and allows up to two rows past the visible
                // bottom, capped at the row count. Example: with visible y 100-300 and 20 px rows,
                // rows 5 through 16 are painted.
                row = visibleRect.y / rowH;
                
                // Only paint the stripes for the rows near the visible area.
                
                int lastRow = Math.min(numRows, visibleBottom / rowH + 2);

                for (int y = row * rowH; row < lastRow && y <= visibleBottom + rowH; y += rowH, row++)
                {
                    // Uses the same parity and colours as prepareRenderer, so each fill continues
                    // its row's stripe.
                    if (isRowSelected(row))
                        g.setColor(getSelectionBackground());
                    else
                        g.setColor((row % 2 == 0)? getRowStripeColor() : lightPaneColor);
            
                    g.fillRect(columnWidth, y, extraWidth, rowH);
                }
            }
        }
    }
    
    /**
     * After JTable repaints the changed cells, the area right of the last column is repainted too,
     * because paintComponent colours it by selection state. Both indices are clamped into
     * 0..rowCount-1.
     */
    public void valueChanged(ListSelectionEvent e)
    {
        super.valueChanged(e);
        
        if (isRowStriping())
        {
            int width = getWidth();
            int controlTWidth = getColumnModel().getTotalColumnWidth();
        
            if (controlTWidth < width)
            {
                // Repaint the area right of the cells, from the first to the last changed row
                
                int lastIndex = Math.min(Math.max(e.getLastIndex(), 0), getRowCount() - 1);
                // dirtyRegion starts as the last changed row's last cell, and extraWidth is how
                // far the visible area extends past it. The union with the first changed row's
                // first cell spans every changed row, and then x and width are moved to the area
                // right of the cells. Example: rows 2-5 of 20 px, columns ending at x=300 and a
                // visible right edge at 500 repaint (300, 40, 200, 80).
                Rectangle dirtyRegion = getCellRect(lastIndex, getColumnCount() - 1, false);
                Rectangle visibleRect = getVisibleRect();
                int extraWidth = (visibleRect.x + visibleRect.width) - (dirtyRegion.x + dirtyRegion.width);
                
                if (extraWidth > 0)
                {
                    int firstIndex = Math.min(Math.max(e.getFirstIndex(), 0), getRowCount() - 1);
                    dirtyRegion.add( getCellRect( firstIndex, 0, false ) );
                    dirtyRegion.x += dirtyRegion.width;
                    dirtyRegion.width = extraWidth;
                    repaint(dirtyRegion);
                }
            }
        }
    }
    
    /**
     * A check-box editor gets the selection background so it matches the selected row it sits in.
     */
    public Component prepareEditor(TableCellEditor editor, int row, int column)
    {
        Component c = super.prepareEditor(editor, row, column);
        
        if (isRowStriping() && c instanceof JCheckBox)
            c.setBackground(getSelectionBackground());
        
        return c;
    }
    
    /**
     * super.prepareRenderer is called only when the row index is below the row count; otherwise a
     * message is printed and null is returned. Unselected cells get the stripe colour for their
     * row's parity and are made opaque so the colour shows; without striping they get the table
     * background. Selected cells keep the colours JTable gave them.
     */
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
    {
        Component c = null;
        try
        {
            int count = getRowCount();
            if ( count > 0 && row < count)
            {
                c = super.prepareRenderer(renderer, row, column);
            }
            else
            {
                System.err.println("JTableList.prepareRenderer(): rowIndex = "+row+", total rows: "+count);
            }
        }
        catch (NullPointerException e)
        {
            System.err.println("Repainting table: " + getClass().getSimpleName());
            System.err.println("Null pointer exception for model " + getModel().getClass().getSimpleName() + ": row=" + row + ", column=" + column);
            throw e;
        }
        
        if ( c != null && !isCellSelected(row, column) )
        {
            if (doRowStriping)
            {
                c.setBackground((row % 2 == 0)? getRowStripeColor() : GuiUtils.getListOddRowColor());
                ((JComponent)c).setOpaque(true);
            }
            else
                c.setBackground(getBackground());
        }
        
        return c;
    }

    
    /**
     * JTable calls this when no column model is passed in; here the default is a
     * HidableTableColumnModel.
     */
    protected TableColumnModel createDefaultColumnModel()
    {
        return new HidableTableColumnModel();
    }

    /**
     * JTable's initializeLocalVars calls this method. The Object.class renderer set here is then
     * replaced by DEFAULT_RENDERER near the end of this class's initializeLocalVars.
     */
    protected void createDefaultRenderers()
    {
        super.createDefaultRenderers();
        
        setDefaultRenderer(Object.class, GenericTableCellRenderer.getInstance());
    }

    // ---------------------------------------------------------------------
    // Column choice
    // ---------------------------------------------------------------------

    private static int getEmptyColumnWidth(JScrollPane scrollPane)
    {
        // Width for the corner above the vertical scroll bar: the bar's preferred width plus 4 px
        // on Windows or 1 px elsewhere. Without a scroll bar it returns -1, and ColumnChoiceButton
        // then keeps its column's default width.
        JScrollBar vsb = scrollPane.getVerticalScrollBar();
        
        return (vsb != null)? vsb.getPreferredSize().width + (CUtils.isWindows? 4 : 1) : -1;
    }

    /**
     * Factory hook for the corner button; a subclass can override it to return its own button.
     */
    protected ColumnChoiceButton getColumnChoiceButton(int width)
    {
        return new ColumnChoiceButton(this, width);
    }
    
    /**
     * Works only when the table sits directly in a JViewport inside a JScrollPane. An existing
     * ColumnChoiceButton in the upper trailing corner is detached from the header's popup-menu
     * property and replaced. Any other corner component is left in place, and no button is added.
     * The new button copies the header's current popup menu and then follows it through the
     * componentPopupMenu property change.
     */
    protected final void installColumnChoiceButton()
    {
        Container pvp = getParent();

        if (pvp instanceof JViewport)
        {
            JViewport viewport = (JViewport)pvp;
            Container psp = viewport.getParent();

            if (psp instanceof JScrollPane)
            {
                JScrollPane scrollPane = (JScrollPane)psp;

                Component corner = scrollPane.getCorner(ScrollPaneConstants.UPPER_TRAILING_CORNER);
                if (corner instanceof ColumnChoiceButton)
                {
                    // An existing column choice button gets unhooked and replaced
                    
                    ColumnChoiceButton oldEmptyHeader = (ColumnChoiceButton)corner;
                    oldEmptyHeader.setComponentPopupMenu(null);
                    
                    JTableHeader header = getTableHeader();
                    if (header != null)
                        header.removePropertyChangeListener("componentPopupMenu", oldEmptyHeader);
                    
                    corner = null;
                }
                
                if (corner == null)
                {
                    int emptyColumnWidth = getEmptyColumnWidth(scrollPane);
                    ColumnChoiceButton emptyHeader = getColumnChoiceButton(emptyColumnWidth);

                    // Hook up the new one to the header's popup menu
                    
                    JTableHeader header = getTableHeader();
                    if (header != null)
                    {
                        emptyHeader.setComponentPopupMenu(header.getComponentPopupMenu());
                        header.addPropertyChangeListener("componentPopupMenu", emptyHeader);
                    }
                    scrollPane.setCorner(ScrollPaneConstants.UPPER_TRAILING_CORNER, emptyHeader);
                }
            }
        }
    }
    
    /**
     * JTable calls this when the table is placed in a scroll pane. The corner button is added on
     * Windows and Mac, and on Linux only under a look and feel whose name contains "metal";
     * anywhere else only a warning is logged.
     */
    protected void configureEnclosingScrollPane()
    {
        super.configureEnclosingScrollPane();
        
        final String warningText = ": JTableList may lack header button";
        
        if (CUtils.isWindows || CUtils.isMac)
        {
            installColumnChoiceButton();
        }
        else if (CUtils.isLinux)
        {
            // On Linux only the Metal L&F gets the button
            
            if (UIManager.getLookAndFeel().getName().toLowerCase().contains("metal"))
                installColumnChoiceButton();
            else
                CDebug.warn("L&F is not \"Metal\"" + warningText);
        }
        else
            CDebug.warn("Platform is not Windows, macOS, or Linux" + warningText);
    }
    
    // ---------------------------------------------------------------------
    // Inner Classes
    // ---------------------------------------------------------------------
    
    public interface SingleClickableCell
    {
        /**
         * Respond to a single-click in a cell of the table.
         * 
         * @param rowIndex the selected row
         * @param x the x-position of the click
         * 
         * @return true if event consumed, else false
         */
        boolean onClickedSingleCell(int rowIndex, int x);
    }

    /**
     * A one-column JTableHeader placed in the scroll pane's upper trailing corner. It shares the
     * table, shows an icon instead of a title, and a left press toggles the table header's popup
     * menu at the press point.
     */
    public static class ColumnChoiceButton extends JTableHeader implements PropertyChangeListener
    {
        public String getToolTipText()
        {
            return GUIResources.getText( "tooltip", "Choose/Sort columns" );
        }

        /**
         * Works as a toggle: a visible menu is hidden, otherwise the menu is shown at the given
         * location relative to parent. A null menu does nothing.
         */
        protected static void popupManually(final JPopupMenu menu, final JComponent parent, final Point location)
        {
            if ( menu != null )
            {
                if ( menu.isVisible() )
                    menu.setVisible( false );
                else
                {
                    // shows the popup menu at the click location.
                    menu.show( parent, (int)location.getX(), (int)location.getY() );
                }
            }
        }
        
        /**
         * A width of 0 or less leaves the column at TableColumn's default width.
         */
        protected ColumnChoiceButton( JTable table, int width )
        {
            super();
            
            setTable( table );
            
            // create JTableHeader that have only one column with empty header.
            
            TableColumn emptyColumn = new TableColumn( 0 );
            emptyColumn.setMinWidth( 0 );
            
            if ( width > 0 )
            {
                emptyColumn.setPreferredWidth( width );
                emptyColumn.setWidth( width );
            }
            
            emptyColumn.setHeaderRenderer( new ColumnChoiceButtonRenderer( this ) );
            // The icon is sized to the header's preferred height at this moment, and the renderer
            // shows it centred with no text.
            emptyColumn.setHeaderValue( IconFactory.getActionIcon( getPreferredSize().height ) );

            final DefaultTableColumnModel colModel = new DefaultTableColumnModel();
            colModel.addColumn( emptyColumn );
            
            setColumnModel( colModel );
            
            setReorderingAllowed( false ); // column moving and resizing of this button are not allowed.
            setResizingAllowed( false );
            
            // Removing JTableHeader's own mouse handlers stops sorting, resizing and column
            // dragging on this button, leaving only the listener added below.
            for ( MouseListener l : getMouseListeners() )
                removeMouseListener( l );
            
            for ( MouseMotionListener l : getMouseMotionListeners() )
                removeMouseMotionListener( l );
            
            addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    // Popup triggers are skipped, since the component popup mechanism already
                    // opens the menu for them; any other press toggles the menu by hand.
                    if (!e.isPopupTrigger())
                    {
                        Point location = new Point(e.getX(), e.getY());
                        JPopupMenu tableHeaderMenu = getComponentPopupMenu();
                        popupManually(tableHeaderMenu, ColumnChoiceButton.this, location);
                    }
                }
            });
            
            // Tooltip registration waits for a later turn of the event queue instead of running
            // inside the constructor.
            SwingUtilities.invokeLater(this::registerForToolTip);
        }
        
        private void registerForToolTip()
        {
            ToolTipManager.sharedInstance().registerComponent( this );
        }

        /**
         * Registered for the table header's componentPopupMenu property, so the button always uses
         * the header's current menu, or none.
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            setComponentPopupMenu((JPopupMenu)evt.getNewValue());
        }
    }
    
    /**
     * Draws the button through the header's default renderer so it looks like the real header
     * cells, then replaces the content with the icon.
     */
    protected static class ColumnChoiceButtonRenderer extends DefaultTableCellRenderer
    {
        private final JTableHeader header;
        
        protected ColumnChoiceButtonRenderer( JTableHeader hdr )
        {
            header = hdr;
        }

        public Component getTableCellRendererComponent( JTable table, Object value,
                boolean isSelected, boolean cellHasFocus, int row, int col )
        {
            int column = col;
        
            // Only the first sort key that has a real order counts; UNSORTED and null orders are
            // skipped. If the column being drawn maps to that model column, the default renderer
            // is asked about a neighbouring column instead. Example: if view column 0 is sorted
            // ascending, column 1 is passed when the table has more than one column.
            int currentSortedColumn = -1;
            
            RowSorter<?> sorter = table.getRowSorter();
            
            if ( sorter != null )
            {
                List<? extends RowSorter.SortKey> sortKeys = sorter.getSortKeys();
            
                // Find the first sorted column
                Iterator<? extends RowSorter.SortKey> itr = sortKeys.iterator();
                
                while ( currentSortedColumn < 0 && itr.hasNext() )
                {
                    RowSorter.SortKey key = itr.next();
                
                    if ( key != null && key.getSortOrder() != SortOrder.UNSORTED && key.getSortOrder() != null )
                        currentSortedColumn = key.getColumn();
                }
            
                if ( column >= 0 && table.convertColumnIndexToModel( column ) == currentSortedColumn )
                {
                    // Use an icon that isn't covered by sort icons
                    
                    if ( column > 0 )
                        column--;
                    else if ( column < table.getColumnCount() - 1 )
                        column++;
                }
            }
            
            Component c = header.getDefaultRenderer()
                .getTableCellRendererComponent(table, value, isSelected, cellHasFocus, row, column );
            
            // Label and button components get the same changes. Their border is then removed
            // unless running on Mac or the border comes from the look and feel as a UIResource.
            if ( value instanceof Icon )
            {
                JComponent jcomp = null;
                
                if ( c instanceof JLabel )
                {
                    JLabel label = (JLabel)c;
                    label.setIcon( (Icon)value );
                    label.setText( null );
                    label.setIconTextGap( 0 );
                    label.setHorizontalAlignment( SwingConstants.CENTER );
                    label.setHorizontalTextPosition( SwingConstants.CENTER );
                    
                    jcomp = label;
                }
                else if ( c instanceof AbstractButton )
                {
                    AbstractButton button = (AbstractButton)c;
                    button.setIcon( (Icon)value );
                    button.setText( null );
                    button.setIconTextGap( 0 );
                    button.setHorizontalAlignment( SwingConstants.CENTER );
                    button.setHorizontalTextPosition( SwingConstants.CENTER );
                    
                    jcomp = button;
                }
                
                if ( jcomp != null && !CUtils.isMac && !( jcomp.getBorder() instanceof javax.swing.plaf.UIResource ) )
                    jcomp.setBorder( null );
            }
            
            return c;
        }
    }
    

    // ---------------------------------------------------------------------
    // Autoscroll Interface Implementation
    // ---------------------------------------------------------------------
    
    public void autoscroll(Point p)
    {
        // Figure out which row we're on.
        int row = rowAtPoint(p);
        
        // Nothing happens outside a row. Vertical edges take priority: within autoscrollInset of
        // the top or bottom, the visible rect moves by one row height, but not past the first or
        // last row. Otherwise, near the left or right edge, a strip autoscrollInset wide just
        // beyond that edge is made visible. Example: with an inset of 10 and visible x 100-500, a
        // pointer at x=105 makes (90, y, 10, h) visible, scrolling 10 px to the left.
        if ( row >= 0 )
        {
            // Scroll the area into view.
            Rectangle rect = getVisibleRect();
            
            // Up?
            int y = p.y - rect.y;
            
            if (y <= autoscrollInset)
            {
                if (row > 0)    // If we can, move up one row
                {
                    int height = getRowHeight(row);
                    rect.translate(0, -height);
                }
            }
            else
            {
                // Down?
                if (rect.height - y <= autoscrollInset)
                {
                    if (row < getRowCount() - 1)    // But don't go off the end
                    {
                        int height = getRowHeight(row);
                        rect.translate(0, height);
                    }
                }
                else
                {
                    // Left?
                    int x = p.x - rect.x;
                    
                    if (x <= autoscrollInset)
                        x = Math.max(0, rect.x - autoscrollInset);
                    else
                    {
                        // Right?
                        if (rect.width - x <= autoscrollInset)
                            x = Math.min(getWidth(), rect.x + rect.width);
                        else
                            return; // Not near any edge, nothing to scroll
                    }
                    
                    rect.setBounds(x, rect.y, autoscrollInset, rect.height);
                }
            }
            
            scrollRectToVisible(rect);
        }
    }

    /**
     * Each inset is the distance from the table's edge to the visible area plus autoscrollInset,
     * so the trigger band lies just inside the visible part. Example: visible y 300-500 in a 1000
     * px table with an inset of 10 gives a top inset of 310 and a bottom inset of 510.
     */
    public Insets getAutoscrollInsets()
    {
        Rectangle bounds = getVisibleRect(); // This list's area
        
        return new Insets(bounds.y + autoscrollInset,
                bounds.x + autoscrollInset,
                getHeight() - bounds.y - bounds.height + autoscrollInset,
                getWidth() - bounds.x - bounds.width + autoscrollInset);
    }
    
    public void setAutoscrollInset(int i)
    {
        autoscrollInset = i;
    }

    public int getAutoscrollInset()
    {
        return autoscrollInset;
    }

    // ---------------------------------------
    // Pop-up Menu Resource Bundle String Stuff
    // ---------------------------------------

    public String getContextMenuResourcePrefix()
    {
        return resourcePrefix;
    }
    
    public void setContextMenuResourcePrefix(String pre)
    {
        resourcePrefix = pre;
    }

    public String[] getContextMenuResourceFiles()
    {
        return resourceFiles;
    }
    
    /**
     * The array is stored as passed, so later changes to the caller's array show up in the next
     * menu built.
     */
    public void setContextMenuResourceFiles(String... files)
    {
        resourceFiles = files;
    }

    public String getHeaderMenuResourcePrefix()
    {
        return hdrResourcePrefix;
    }
    
    /**
     * Changing either header-menu setting re-runs checkHeaderMenu at once.
     */
    public void setHeaderMenuResourcePrefix(String pre)
    {
        hdrResourcePrefix = pre;
        checkHeaderMenu();
    }

    public String[] getHeaderMenuResourceFiles()
    {
        return hdrResourceFiles;
    }
    
    public void setHeaderMenuResourceFiles(String... files)
    {
        hdrResourceFiles = files;
        checkHeaderMenu();
    }

    /**
     * Checks whether there is a reason to have a popup menu enabled on the table header,
     * then creates or removes the table header's popup menu accordingly.
     */
    protected void checkHeaderMenu()
    {
        // Should we put up a header menu?
        JTableHeader header = getTableHeader();
        if (header != null)
        {
            String[] menuResources = getHeaderMenuResourceFiles();

            if (menuResources == null || menuResources.length == 0 || hdrResourcePrefix == null)
            {
                // We don't have to put one up, does he have one that we should take down?
                header.setComponentPopupMenu(null);
            }
            else
            {
                // We do have to put one up, does he have one already?
                JPopupMenu menu = header.getComponentPopupMenu();
                // A menu already on the header is kept, so repeated calls never add a second
                // HeaderMenuListener. A new menu starts empty, and HeaderMenuListener fills it
                // from the resources each time it is about to show.
                if (menu == null)
                {
                    // We need to put one up
                    GenericPopupMenu m = new GenericPopupMenu();
                    menu = m;
                    m.setDisposeOnRemoval(false);
                    header.setComponentPopupMenu(menu);
                    
                    menu.addPopupMenuListener(new HeaderMenuListener(this));
                }
            }
        }
    }

    /**
     * Builds a new menu from the context resources on every call. An empty result is emptied at
     * once; otherwise MenuListener empties the menu after it closes.
     */
    public void showPopupMenu(int x, int y)
    {
        String[] menuResources = getContextMenuResourceFiles();
        if (menuResources != null)        
        {
            if (menuResources.length > 0 && getContextMenuResourcePrefix() != null)
            {
                MenuBuilder builder = new MenuBuilder( getActionMap(),
                        getContextMenuResourcePrefix(), getContextMenuResourceFiles() );
                JPopupMenu popupMenu = builder.getJPopupMenu();
                
                if (popupMenu.getComponentCount() > 0)
                {
                    popupMenu.addPopupMenuListener(new MenuListener());
                    popupMenu.show(this, x, y);
                }
                else MenuListener.disposePopupMenu(popupMenu);
            }
        }
    }

    /**
     * Paints the paintColumn cell of each given row whose valueColumn value is non-null and an
     * instance of nodeClass (any class when nodeClass is null) onto a transparent image at half
     * opacity. Cells are widened to their renderer's preferred width. hotspot is rewritten in
     * place, and null is returned when drag images aren't supported or no row qualifies.
     */
    public static Image getDragImage(JTable table, int[] selectedRows,
            int valueColumn, int paintColumn, Point hotspot, Class<?> nodeClass)
    {
        Image dragImage;
        
        if (DragSource.isDragImageSupported())
        {
            Rectangle totalBounds = null;

            LinkedList<Rectangle> cellRects = new LinkedList<Rectangle>();

            // The first pass collects each qualifying cell's bounds in row order, along with their
            // union. The second pass applies the same test, so the iterator over cellRects stays
            // lined up with its rows.
            for (int row : selectedRows)
            {
                Object value = table.getValueAt(row, valueColumn);
                if (value != null && (nodeClass == null || nodeClass.isInstance(value)))
                {
                    Rectangle cellBounds = table.getCellRect(row, paintColumn, false);
                    
                    // Widen the area to the renderer's preferred width if that
                    // is wider than the cell.
                    
                    TableCellRenderer renderer = table.getCellRenderer(row, paintColumn);
                    Component comp = renderer.getTableCellRendererComponent(
                        table, value, false, false, row, paintColumn);
                
                    if (comp != null)
                    {
                        int prefWidth = comp.getPreferredSize().width;
                        if (prefWidth > cellBounds.width)
                            cellBounds.width = prefWidth;
                    }
                    
                    if (totalBounds == null)
                        totalBounds = new Rectangle(cellBounds);
                    else
                        totalBounds.add(cellBounds);
                
                    cellRects.add(cellBounds);
                }
            }
            
            if (totalBounds != null && !totalBounds.isEmpty())
            {
                dragImage = table.getGraphicsConfiguration()
                    .createCompatibleImage(totalBounds.width, totalBounds.height, Transparency.TRANSLUCENT);
                
                Graphics g = dragImage.getGraphics();
                
                // The image is filled with fully transparent white, then drawn with SRC_OVER at
                // 0.5 alpha, so each cell appears at half strength.
                Color transparent = new Color(255, 255, 255, 0);
                g.setColor(transparent);
                g.fillRect(0, 0, totalBounds.width, totalBounds.height);
                
                ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .5f));

                Iterator<Rectangle> itr = cellRects.iterator();
                
                for (int row : selectedRows)
                {
                    Object value = table.getValueAt(row, valueColumn);
                    if (value != null && (nodeClass == null || nodeClass.isInstance(value)))
                    {
                        TableCellRenderer renderer = table.getCellRenderer(row, paintColumn);
                        Component comp = renderer.getTableCellRendererComponent(
                            table, value, /*isSelected*/false, /*hasFocus*/false, row, paintColumn);
                
                        Rectangle cellBounds = itr.next();
                        
                        comp.setBackground(transparent);
                        
                        // The renderer component can be used for other cells too, so its opacity
                        // is put back after painting.
                        boolean wasOpaque = comp.isOpaque();
                        if (comp instanceof JComponent)
                            ((JComponent)comp).setOpaque(false);
                        
                        SwingUtilities.paintComponent(g, comp, table, cellBounds.x - totalBounds.x,
                            cellBounds.y - totalBounds.y, cellBounds.width, cellBounds.height);

                        if (wasOpaque && comp instanceof JComponent)
                            ((JComponent)comp).setOpaque(wasOpaque);
                    }
                }
                
                g.dispose();
                
                // A hotspot in table coordinates that lies inside the image becomes the negative
                // offset from the point to the image corner; otherwise an offset of at most 4 px
                // is used. Example: bounds at (0, 32) with hotspot (30, 40) give (-30, -8). When
                // CUtils.is1_7 is set, both signs are flipped.
                if (totalBounds.contains(hotspot))
                {
                    hotspot.x = totalBounds.x - hotspot.x;
                    hotspot.y = totalBounds.y - hotspot.y;
                }
                else
                {
                    hotspot.x = -Math.min(totalBounds.width, 4);
                    hotspot.y = -Math.min(totalBounds.height, 4);
                }
                
                if (CUtils.is1_7)
                {
                    hotspot.x = -hotspot.x;
                    hotspot.y = -hotspot.y;
                }
            }
            else
                dragImage = null;
        }
        else
            dragImage = null;
        
        return dragImage;
    }

    // ---------------------------------------------------------------------
    // Inner Classes
    // ---------------------------------------------------------------------

    public static class JTableListFindAction extends FindAction
        implements PropertyChangeListener
    {
        /**
         * The table and window listeners below are registered through this delegate rather than
         * through the action itself, and tableRef holds the table through a WeakReference.
         */
        protected final PropertyChangeListener propertyChangeDelegate = new WeakPropertyChangeDelegate( this );
        protected Reference<JTableList> tableRef;

        /**
         * The enabled state follows two sources: the table's enabled property and whether the
         * table's window has a document-modal child. Both arrive through propertyChange.
         */
        public JTableListFindAction(JTableList table)
        {
            tableRef = new WeakReference<JTableList>(table);
            if ( table != null )
            {
                registerForComponent( table );
                table.addPropertyChangeListener( "enabled", propertyChangeDelegate );
                WindowManager.addDocumentModalChildListener(
                    SwingUtilities.windowForComponent( table ), propertyChangeDelegate );
            }
        }
        
        /**
         * Needs a live table whose window has no modal child; otherwise the action stays disabled
         * whatever b is.
         */
        public void setEnabled( boolean b )
        {
            JTableList table = getTable();
            setEnabledImpl( b && table != null && !WindowManager.hasModalChild(
                SwingUtilities.windowForComponent(table) ) );
        }
        
        public void actionPerformed(ActionEvent e)
        {
            JTableList table = getTable();
            if (table != null)
                FindWindow.show( this );
            else
                Toolkit.getDefaultToolkit().beep();
        }
        
        /**
         * An enabled-property change passes the table's state through, and a true hasModalChildren
         * disables the action. Either way setEnabled re-checks both conditions.
         */
        public void propertyChange( PropertyChangeEvent evt )
        {
            String type = evt.getPropertyName();
            
            if ( "enabled".equalsIgnoreCase( type ) )
                setEnabled( (Boolean)evt.getNewValue() );
            else if ( "hasModalChildren".equalsIgnoreCase( type ) )
                setEnabled( !(Boolean)evt.getNewValue() );
        }

        protected Component getTargetComponent()
        {
            return getTable();
        }
        
        protected final void setEnabledImpl( boolean b )
        {
            super.setEnabled( b );
        }
        
        /**
         * Searches from the row after the selection to the end, then wraps to rows 0 through the
         * selected row itself. Example: with 10 rows and row 3 selected, rows 4-9 are searched,
         * then rows 0-3. With no selection, rows 0-9 are searched once; with row 0 selected, only
         * rows 1-9 are. Without matchCase, findText is lowercased and the flag is passed on to the
         * comparison.
         */
        public boolean find(String findText, boolean again, boolean provideErrorFeedback)
        {
            boolean found = false;
            JTableList table = getTable();
            if (table != null)
            {
                int numRows = table.getRowCount();
                int selStart = table.getSelectedRow();
                int index = selStart + 1;

                if (index < 0 || index >= numRows)
                    index = 0;

                boolean matchCase = matchCase();
                if (!matchCase)
                    findText = findText.toLowerCase();

                char     txt[] = findText.toCharArray();
                int selectedIndex = findInRows( txt, table, table.getColumnModel(), index, numRows, matchCase );
                
                if ( selectedIndex < 0 && selStart != 0 )
                    selectedIndex = findInRows( txt, table, table.getColumnModel(), 0, selStart + 1, matchCase );
                
                if ( selectedIndex >= 0 )
                {
                    // Makes the found row the only selected row.
                    table.changeSelection( selectedIndex, -1, false, false );
                    found = true;
                }
            }
            
            if ( provideErrorFeedback && !found )
                Toolkit.getDefaultToolkit().beep();
            
            return found;
        }
        
        /**
         * Checks every column of rows index to numRows-1 in column-model order and returns the
         * first matching row, or -1. Columns are taken by model index and converted to view
         * indices for getStringAt, which converts them back for the converter.
         */
        protected int findInRows( char[] txt, JTableList tableList, TableColumnModel columnModel,
                int index, int numRows, boolean matchCase )
        {
            int selectedIndex = -1;
            
            for ( ; selectedIndex < 0 && index < numRows; ++index )
            {
                Enumeration<TableColumn> columns = columnModel.getColumns();
                
                for ( ; columns.hasMoreElements();)
                {
                    TableColumn col = columns.nextElement();
                    int     colIndex = col.getModelIndex();
                    Object value = tableList.getStringAt(index,
                        tableList.convertColumnIndexToView( colIndex ) );

                    if ( value != null && matches( txt, value.toString().toCharArray(), matchCase ) )
                        selectedIndex = index;
                }
            }
            
            return selectedIndex;
        }
        
        protected JTableList getTable()
        {
            return (tableRef != null)? tableRef.get() : null;
        }
        
        /**
         * A non-negative result from CUtils.quickSearch counts as a match.
         */
        protected static boolean matches( char[] txt, char[] value, boolean matchCase )
        {
            return CUtils.quickSearch( txt, txt.length, value, value.length, 0, matchCase ) >= 0;
        }
    }
    
    /**
     * Holds the table weakly. Once the table has been collected, the listener removes itself the
     * next time the menu opens.
     */
    protected static class HeaderMenuListener implements PopupMenuListener
    {
        private final WeakReference<JTableList> tableRef;
        
        HeaderMenuListener(JTableList table)
        {
            tableRef = new WeakReference<JTableList>(table);
        }
        
        /**
         * The items are rebuilt from the header resources every time the menu is about to show,
         * replacing whatever the menu held before.
         */
        public void popupMenuWillBecomeVisible(PopupMenuEvent e)
        {
            JPopupMenu popup = (JPopupMenu)e.getSource();
            if (popup != null)
            {
                JTableList table = tableRef.get();

                // Rebuild the menu from the header menu resources

                if ( table != null )
                {
                    popup.removeAll();

                    String resourceRoot = table.getHeaderMenuResourcePrefix();

                    new MenuBuilder( table.getActionMap(), resourceRoot,
                            table.getHeaderMenuResourceFiles() )
                        .populateJPopupMenu( popup, resourceRoot );
                    
                    JTableHeader header = table.getTableHeader();
                    if (header != null)
                        header.setDraggedColumn(null);
                }
                else // Table is gone
                    popup.removePopupMenuListener( this );
            }
        }
        
        /**
         * Emptying waits for a later event and is skipped if the menu has been shown again in the
         * meantime.
         */
        public void popupMenuWillBecomeInvisible(final PopupMenuEvent e)
        {
            final JPopupMenu popup = (JPopupMenu)e.getSource();
            if (popup != null)
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (!popup.isVisible())
                            popup.removeAll();
                    }
                });
            }
        }
        
        public void popupMenuCanceled(PopupMenuEvent e)
        {
        }
    }
    
    protected static class DefaultTableDataConverter
        implements TableDataConverter
    {
        public String dataToString(int row, int col, Object value)
        {
            // String.valueOf turns a null cell into the text "null".
            return String.valueOf(value);
        }
    }

    protected static class FocusNextAction extends AbstractAction
    {
        FocusNextAction()
        {
            super("focusNext");
        }
        
        public void actionPerformed(ActionEvent ae)
        {
            // Moves focus to the next component in traversal order, whichever component currently
            // holds focus.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
        }
    }

    protected static class FocusPreviousAction extends AbstractAction
    {
        FocusPreviousAction()
        {
            super("focusPrevious");
        }
        
        public void actionPerformed(ActionEvent ae)
        {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
        }
    }
    
    /**
     * Export-only: imports are always refused and only COPY is offered, so dragging from the table
     * never moves or deletes rows.
     */
    protected static class TableListTransferHandler extends TransferHandler
    {
        static final TableListTransferHandler INSTANCE = new TableListTransferHandler();

        TableListTransferHandler()
        {
        }

        public boolean canImport( JComponent comp, DataFlavor[] transferFlavors )
        {
            return false;           // Will never import
        }

        public boolean importData( JComponent comp, Transferable t )
        {
            return false;           // No imports
        }
        
        public int getSourceActions( JComponent c )
        {
            return TransferHandler.COPY;
        }
        
        /**
         * Any component that is not a JTableList gets null, and nothing is exported.
         */
        protected Transferable createTransferable( JComponent c )
        {
            Transferable transfer = null;

            if ( c instanceof JTableList )
                transfer = ((JTableList)c).copy();

            return transfer;
        }
    }

    protected static class TableListWithHeadersTransferHandler extends TableListTransferHandler
    {
        static final TableListWithHeadersTransferHandler HANDLER_INSTANCE =
                new TableListWithHeadersTransferHandler();
        
        TableListWithHeadersTransferHandler()
        {
        }

        protected Transferable createTransferable( JComponent c )
        {
            Transferable transfer = null;

            if ( c instanceof JTableList )
                transfer = ((JTableList)c).copyWithHeaders();

            return transfer;
        }
    }
    
    /**
     * Besides the state passed in, enabling requires at least one selected row.
     */
    private static class ContextualCopyAction extends TableSelectionAction
    {
        /**
         * 
         * @param t table
         */
        ContextualCopyAction(JTable t)
        {
            super("copy-to-clipboard", t);
        }
        
        public void setEnabled( boolean b )
        {
            super.setEnabled( b && table.getSelectedRowCount() > 0 );
        }
            
        /**
         * Goes through the table's current TransferHandler, so a replaced handler decides what
         * gets copied.
         */
        public void actionPerformed(ActionEvent evt)
        {
            if (isEnabled())
            {
                TransferHandler th = table.getTransferHandler();
                Clipboard clipboard = table.getToolkit().getSystemClipboard();
                if (clipboard != null && th != null)
                    th.exportToClipboard(table, clipboard, TransferHandler.COPY);
            }
        }
    }

    private static final class CopyWithHeadersAction extends ContextualCopyAction
    {
        private CopyWithHeadersAction(JTable t)
        {
            super(t);
            putValue(NAME, "copy-with-headers");
        }
        
        /**
         * Also requires the table header to be showing; super.setEnabled then adds the
         * selected-row test.
         */
        public void setEnabled( boolean b )
        {
            boolean headerVisible = false;
            
            if ( b && table != null )
            {
                Component header = table.getTableHeader();
                headerVisible = header != null && header.isShowing();
            }
            super.setEnabled( b && headerVisible );
        }
        
        /**
         * Uses the with-headers handler directly instead of the table's own, so the copied text
         * always starts with the header line.
         */
        public void actionPerformed( ActionEvent evt )
        {
            if ( isEnabled() )
            {
                TransferHandler th = TableListWithHeadersTransferHandler.HANDLER_INSTANCE;
                Clipboard clipboard = table.getToolkit().getSystemClipboard();
                
                if (clipboard != null && th != null)
                    th.exportToClipboard(table, clipboard, TransferHandler.COPY);
            }
        }
    }

    /**
     * Keeps up with the table: a "model" property change moves its TableModelListener to the new
     * model, and every model change re-evaluates whether the action is enabled.
     */
    private static class SelectAllAction extends TableSelectionAction
        implements TableModelListener
    {
        private TableModel model;
        
        /**
         * 
         * @param t table
         */
        SelectAllAction(JTable t)
        {
            super("select-all", t);
            t.addPropertyChangeListener("model", weakPropertyChangeDelegate);
            
            setTableModel(t.getModel());
        }

        public void actionPerformed(ActionEvent evt)
        {
            if (isEnabled())
            {
                table.selectAll();
                // Re-checks enablement after selecting; once every row and column is selected, the
                // action turns itself off.
                setEnabled(true);   // Table may no longer be "selectable"
            }
        }

        /**
         * Example: 10 rows with 3 selected in a multiple-selection mode is enabled. After
         * selectAll, with every row and column selected, it is disabled. An empty table is always
         * disabled.
         */
        public void setEnabled(boolean b)
        {
            // Enabled if the table allows more than a single selection, not
            // everything is selected and the table isn't empty.

            setEnabledImpl(b
                    && (table.getSelectionModel().getSelectionMode() != ListSelectionModel.SINGLE_SELECTION
                    || table.getColumnModel().getSelectionModel().getSelectionMode() != ListSelectionModel.SINGLE_SELECTION)
                    && (table.getSelectedRowCount() < table.getRowCount()
                    || table.getSelectedColumnCount() < table.getColumnCount())
                    && table.getRowCount() > 0);
        }

        public void tableChanged(TableModelEvent e)
        {
            setEnabled(true);
        }

        /**
         * Every other property change goes to TableSelectionAction's handler.
         */
        public void propertyChange(PropertyChangeEvent evt)
        {
            if ("model".equalsIgnoreCase(evt.getPropertyName()))
                setTableModel((TableModel)evt.getNewValue());
            else
                super.propertyChange(evt);
        }

        /**
         * Moves this listener from the old model to the new one. Passing the same model does
         * nothing, and a null model leaves it listening to none.
         */
        private void setTableModel(TableModel newModel)
        {
            TableModel oldModel = model;
            if (newModel != oldModel)
            {
                if (oldModel != null)
                    oldModel.removeTableModelListener(this);

                if ((model = newModel) != null)
                    model.addTableModelListener(this);
            }
        }
    }
    
    /**
     * Action that "selects-unselected".
     */
    protected final static class SelectUnselectedAction extends AbstractAction
        implements TableModelListener, PropertyChangeListener
    {
        /**
         * The table's "model" listener is added through this delegate, and the table itself is
         * held through a WeakReference.
         */
        protected final PropertyChangeListener weakPropertyChangeDelegate =
            new WeakPropertyChangeDelegate( this );
        
        private final Reference<JTable> tableRef;
        private TableModel model;

        /**
         * 
         * @param table table
         */
        SelectUnselectedAction(JTable table)
        {
            super("select-unselected");
            tableRef = new WeakReference<JTable>(table);
            table.addPropertyChangeListener( "model", weakPropertyChangeDelegate );

            setTableModel( table.getModel() );
        }
        
        /**
         * Determines whether the action is enabled.  The action is disabled when the
         * table is gone, empty, or both its row and column selection modes are
         * {@link ListSelectionModel#SINGLE_SELECTION}.  Otherwise, this just reflects
         * the value of {@code b}.
         * 
         *  @param b Specifies whether the action is enabled
         */
        public void setEnabled(boolean b)
        {
            JTable table = getTable();
            super.setEnabled( b && table != null && table.getRowCount() > 0 &&
                    (table.getSelectionModel().getSelectionMode()
                        != ListSelectionModel.SINGLE_SELECTION ||
                    table.getColumnModel().getSelectionModel().getSelectionMode()
                        != ListSelectionModel.SINGLE_SELECTION) );
        }

        /**
         * Acts only on a showing table. With no rows selected it selects all, with every row
         * selected it clears the selection, and otherwise it inverts the selection row by row.
         * Example: 5 rows with rows 1 and 3 selected end up with rows 0, 2 and 4 selected.
         */
        public void actionPerformed(ActionEvent e)
        {
            JTable table = getTable();
        
            if (table != null && table.isShowing())
            {
                int numRows = table.getSelectedRowCount();
            
                if ( numRows <= 0 )
                {
                    // No rows are selected,
                    //  so let's select them all
                    
                    table.selectAll();
                }
                else if ( numRows == table.getRowCount() )
                {
                    // Every row is selected,
                    //  so let's clear the selection
                    
                    table.clearSelection();
                }
                else
                {
                    ListSelectionModel selectionModel = table.getSelectionModel();
                    
                    // There's a mixed set of selected/unselected rows,
                    //  so let's select the complement --
                    //  i.e. select the unselected rows and unselect the selected rows.
                    
                    int totalRows = table.getRowCount();
                    // The inverted state is captured before clearing, because clearSelection would
                    // change what isSelectedIndex reports.
                    boolean[] newSelection = new boolean[totalRows];
                    
                    // Bit-flip the selection
                    for ( int i = 0; i < totalRows; ++i )
                        newSelection[i] = !selectionModel.isSelectedIndex( i );
                    
                    // Set the new selection
                    selectionModel.setValueIsAdjusting( true );
                    // Inside the adjusting bracket, listeners can treat the clear and every
                    // per-row add as one change, which ends when adjusting is set back to false.
                    selectionModel.clearSelection();
                    
                    for ( int i = 0; i < totalRows; ++i )
                    {
                        if ( newSelection[i] )
                            selectionModel.addSelectionInterval( i, i );
                    }
                    selectionModel.setValueIsAdjusting( false );
                }
            }
        }

        public void tableChanged(TableModelEvent e)
        {
            setEnabled( true );
        }

        public void propertyChange( PropertyChangeEvent evt )
        {
            if ( "model".equalsIgnoreCase( evt.getPropertyName() ) )
                setTableModel( (TableModel)evt.getNewValue() );
        }

        protected JTable getTable()
        {
            return tableRef.get();
        }

        protected void setTableModel( TableModel newModel )
        {
            TableModel oldModel = model;
            
            if ( newModel != oldModel )
            {
                if ( oldModel != null )
                    oldModel.removeTableModelListener( this );
                
                if ( ( model = newModel) != null )
                    model.addTableModelListener( this );
            }
        }
    }

    /**
     * buffer holds the typed prefix. Each typed key restarts a one-second timer, and when the
     * timer fires it clears the prefix, so a pause starts a new search.
     */
    private static class TypeAheadListener extends KeyAdapter implements ActionListener
    {
        private final StringBuilder buffer = new StringBuilder(25);
        private final Timer inputTimer = new Timer(1000, this);
        private final JTableList table;
        
        TypeAheadListener(JTableList t)
        {
            table = t;
        }

        /**
         * Only printable characters, typed alone or with Shift, count. Each one extends the prefix
         * and searches case-insensitively for a cell that starts with it. The search begins at the
         * selected row itself, so a longer prefix stays on a row that still matches, and it wraps
         * to row 0. Example: with rows apple, banana and berry and banana selected, 'b' stays on
         * banana and then 'e' moves to berry.
         */
        public void keyTyped(KeyEvent e)
        {
            inputTimer.stop();
            
            // Ignore modified keys (other than shift) and action keys
            
            if ((e.getModifiersEx() & ~(KeyEvent.SHIFT_DOWN_MASK)) == 0 && !e.isActionKey())
            {
                // Ignore unassigned, control, format and private-use characters
                
                char ch = e.getKeyChar();
                int charType = Character.getType(ch);
                
                if (charType != Character.UNASSIGNED &&
                        charType != Character.CONTROL &&
                        charType != Character.FORMAT &&
                        charType != Character.PRIVATE_USE)
                {
                    buffer.append(e.getKeyChar());
                    
                    String searchString = buffer.toString();
                    int searchStringLen = searchString.length();
                    
                    if (searchStringLen > 0)
                    {
                        int numRows = table.getRowCount();
                        int numColumns = table.getColumnCount();
                        int startRow = table.getSelectedRow();
                        
                        if (startRow < 0 || startRow >= numRows)
                            startRow = 0;
                        
                        boolean found = false;
                        // Trace: with startRow 2 of 5, rows 2-4 are searched, then endRow becomes
                        // 2 and rows 0-1 are searched. With startRow 0 the wrap condition fails,
                        // so the loop ends after one pass. An empty table finds nothing.
                        int row = startRow;
                        int endRow = numRows;
                        int col = 0;
                        
                        do
                        {
                            for (col = 0; !found && row < numRows && col < numColumns; col++)
                            {
                                String value = table.getStringAt(row, col);
                                found = value != null &&
                                    value.regionMatches(true, 0, searchString, 0, searchStringLen);
                            }
                            
                            if (!found && ++row >= endRow && endRow != startRow)
                            {
                                endRow = startRow;
                                row = 0;
                            }
                        }
                        while (!found && row < endRow);
                        
                        if (found)
                        {
                            table.setRowSelectionInterval(row, row);
                            
                            // Scroll the found row into view
                            
                            if (row >=0 && row < table.getRowCount())
                            {
                                Rectangle scrollRect = table.getCellRect (row, col, false);
                                
                                if (scrollRect != null)
                                    table.scrollRectToVisible(scrollRect);
                            }
                        }
                        else
                        {
                            // No match clears the selection and signals an error through
                            // CDebug.provideErrorFeedback. The prefix stays until the timer clears
                            // it.
                            table.clearSelection();
                            CDebug.provideErrorFeedback(table);
                        }
                    }
                    
                    inputTimer.start();
                    // Consuming the key keeps JTable's own key bindings from also acting on it.
                    e.consume();
                }
            }
        }
        
        public void actionPerformed(ActionEvent e)
        {
            buffer.setLength(0);
        }
    }
    
    /**
     * Snapshot of one drag event's cell and toggle flag, compared field by field in
     * changeSelection.
     */
    private static class MouseDragSelection
    {
        private final int row;
        private final int column;
        private final boolean toggle;
        
        MouseDragSelection(int r, int c, boolean t)
        {
            row = r;
            column = c;
            toggle = t;
        }
    }
    
    /**
     * Removes a context menu's items once it has closed. On hide this waits for a later event, on
     * cancel it happens at once, and both paths first check that the menu is no longer visible.
     */
    private static class MenuListener implements PopupMenuListener
    {
        public void popupMenuWillBecomeVisible(PopupMenuEvent e)
        {
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
        {
            final JPopupMenu popup = (JPopupMenu)e.getSource();
            SwingUtilities.invokeLater(() -> dispose(popup));
        }

        public void popupMenuCanceled(PopupMenuEvent e)
        {
            dispose((JPopupMenu)e.getSource());
        }

        private void dispose(JPopupMenu popup)
        {
            if (!popup.isVisible())
            {
                popup.removePopupMenuListener(this);
                disposePopupMenu(popup);
            }
        }

        private static void disposePopupMenu(JPopupMenu popup)
        {
            if (!popup.isVisible())
                popup.removeAll();
        }
    }

    /**
     * Repaints the selected rows on focus changes, because while striping, getSelectionBackground
     * and getSelectionForeground choose colours by focus.
     */
    private static class FocusRepainter implements FocusListener
    {
        private final JTableList table;
        
        FocusRepainter(JTableList t)
        {
            table = t;
        }

        public void focusGained(FocusEvent e)
        {
            if (e.getSource() == table)
                repaintSelectedRows(table);
        }

        public void focusLost(FocusEvent e)
        {
            if (e.getSource() == table)
                repaintSelectedRows(table);
        }

        /**
         * Builds the rectangle of the first selected row across all columns and repaints it. That
         * rectangle is then moved to each other selected row's y, taken from the cell in the
         * column that set the top edge, and repainted there. Example: with 16 px rows and rows 2
         * and 5 selected, (0, 32, width, 16) and (0, 80, width, 16) are repainted.
         */
        private static void repaintSelectedRows(JTableList table)
        {
            int numColumns = table.getColumnCount();
            int[] rows = table.getSelectedRows();
            table.getRowCount();
            
            if (rows != null && rows.length > 0 && numColumns > 0)
            {
                int row = rows[0];
                Rectangle rowRect = table.getCellRect(row, 0, true);
                int highestColumn = 0;
                int top = rowRect.y;
                
                for (int i = 1; i < numColumns; i++)
                {
                    Rectangle cellRect = table.getCellRect(row, i, true);
                    rowRect.add(cellRect);
                    
                    if (rowRect.y != top)
                    {
                        highestColumn = i;
                        top = rowRect.y;
                    }
                }
                
                table.repaint(rowRect);
                
                // Now just repaint the same area moved to each of the other rows
                
                for (int i = 1; i < rows.length; i++)
                {
                    row = rows[i];
                    Rectangle cellRect = table.getCellRect(row, highestColumn, true);
                    rowRect.setLocation(rowRect.x, cellRect.y);
                    table.repaint(rowRect);
                }
            }
        }
    }
    
    /**
     * Cleared after the first call to ensureCorrectListDefaults whatever the look and feel or the
     * outcome, so the UIManager check runs only once per process.
     */
    private static volatile boolean listDefaultsNotSet = true;
    
    /**
     * Ensure that the UIManager has List defaults matching a real JList
     * when running on a Synth look and feel.
     */
    private static void ensureCorrectListDefaults()
    {
        // Later setUI calls skip this block even after a look-and-feel change. Any failure,
        // including a missing Synth class, is ignored, and the flag is still cleared.
        if (listDefaultsNotSet)
        {
            try
            {
                Class<?> synthLAF_class = Class.forName("javax.swing.plaf.synth.SynthLookAndFeel");
                LookAndFeel laf = UIManager.getLookAndFeel();

                // Are we on synth?
                if (synthLAF_class.isInstance(laf))
                {
                    JList<Object> list = new JList<Object>();

                    UIManager.put("List.border", list.getBorder());
                    UIManager.put("List.font", list.getFont());
                    UIManager.put("List.background", list.getBackground());
                    UIManager.put("List.foreground", list.getForeground());
                    UIManager.put("List.selectionBackground", list
                            .getSelectionBackground());
                    UIManager.put("List.selectionForeground", list
                            .getSelectionForeground());

                    // On the GTK look and feel, use the tree text background for lists.

                    if (laf.getClass().getName().indexOf("GTK", 0) >= 0)
                    {
                        UIManager.put("List.background", UIManager
                                .get("Tree.textBackground"));
                    }
                }
            }
            catch (Throwable e)
            {
            }
        }
        listDefaultsNotSet = false;
    }
}
