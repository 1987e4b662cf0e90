/*
 * Shows and edits a weekly schedule as a seven-row grid. The first column holds day names, and
 * each further column holds one on/off flag per day, stored as one bit in a packed byte array that
 * is read from and written to a hex string. SchedulePane installs its own model, column model,
 * renderers, table UI and header UI. All of them assume one extra separator pixel before column 1
 * and before every sixth column after it, so cell rectangles, hit testing, widths and painting all
 * shift by the same amount. A click or drag selects cells; valueChanged then flips the bits of the
 * selected block and clears the selection. An optional listener is told which cell a click landed
 * in, and the header UI draws tick marks and labels at a period an optional formatter can set.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.GenericTableCellRenderer;
import com.dalteren.intermapper.LogFile;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.TableHeaderUI;
import javax.swing.plaf.TableUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

class SchedulePane extends JTable
{
    /**
     * Smallest preferred width a data column or renderer cell gets, even when a smaller width is
     * passed in.
     */
    private static final int PREFERRED_COLUMN_WIDTH_MIN = 5;
    /**
     * Data column width used when the constructor receives no positive width.
     */
    private static final int PREFERRED_COLUMN_WIDTH_DEF = 9;
    /**
     * Fallback and minimum cell height; the constructor raises it to the height of the tallest day
     * name.
     */
    private static final int PREFERRED_ROW_HEIGHT = 10;
    /**
     * Column count, day column included, used while no other count is set: 24 data columns, which
     * makes a 168-bit, 21-byte bitmap.
     */
    private static final int DEFAULT_COLUMN_COUNT = 25;
    /**
     * Point left of and above the table, used when painting has no clip, so the row and column
     * lookups return -1 and the whole range is painted.
     */
    private static final Point DUMMY_POINT = new Point(-1, -1);
    /**
     * Fill of every flag cell while the table is disabled; the grid and the header ticks use the
     * darker shade below.
     */
    private static final Color DISABLED_COLOR_CELL = Color.LIGHT_GRAY;
    private static final Color DISABLED_COLOR_GRID = DISABLED_COLOR_CELL.darker();
    /**
     * Flag cell renderer; createDefaultRenderers creates it while the JTable constructor runs, so
     * it is already set when this class's constructor body starts.
     */
    private SchedulePaneRenderer renderer;
    /**
     * Width of the day-name column as measured in the constructor; clicks left of it are not
     * reported.
     */
    private int firstColWidth = 0;
    /**
     * Data cell size in pixels, used to guess the clicked cell; -1 means not given, and the
     * constructor replaces it with a default.
     */
    private int cellWidth = -1;
    private int cellHeight = -1;
    /**
     * Lower bound on the preferred width, set only when the constructor gets an explicit cell
     * width and column count; -1 means none.
     */
    private int minTableWidth = -1;
    /**
     * Background color (set cells, or clear cells when zero is the default), kept so setEnabled
     * can restore it after showing a brighter disabled shade.
     */
    private Color colorActive;
    final ScheduleHeaderFormatter col_formatter;
    /**
     * Single listener; each add call replaces the previous one.
     */
    private CellLocationListener cellLocationlistener = null;
    /**
     * Last reported cell, as table column in x and row in y, so repeated clicks in the same cell
     * are reported once.
     */
    private Point lastCellLocation = null;

    /**
     * Uses 25 columns, default cell sizes and no formatter; a null bitmap starts with every bit
     * set.
     */
    SchedulePane(String bitmap)
    {
        this(bitmap, -1, -1, -1, null, false);
    }

    /**
     * Builds the model through super, then settles the cell sizes, hands the formatter to the
     * header and sizes the columns: the day column to its widest label, every data column to the
     * cell width. colnCount counts data columns only. Example: cellWidth 12 and colnCount 24 give
     * minTableWidth 288.
     */
    SchedulePane(String bitmap, int _cellWidth, int _cellHeight, int colnCount, ScheduleHeaderFormatter formatter, boolean useZeroForDefault)
    {
        super(new SchedulePaneModel(bitmap, colnCount, useZeroForDefault));
        cellWidth = _cellWidth;
        cellHeight = _cellHeight;
        colorActive = getBackground();
        col_formatter = formatter;
        // Without an explicit width the defaults stand and minTableWidth stays -1; with one, the
        // renderer receives whichever sizes exceed the minimums.
        if (cellWidth <= 0) {
            cellWidth = PREFERRED_COLUMN_WIDTH_DEF;
        } else {
            if (renderer != null) {
                renderer.setUseZeroForDefault(useZeroForDefault);
                renderer.setHeaderFormatter(formatter);
                if (cellWidth > PREFERRED_COLUMN_WIDTH_MIN) {
                    renderer.setExternCellWidth(cellWidth);
                }
                if (cellHeight > PREFERRED_ROW_HEIGHT) {
                    renderer.setExternCellHeight(cellHeight);
                }
            }
            if (cellWidth > 0 && colnCount > 0) {
                minTableWidth = cellWidth * colnCount;
            }
        }
        if (cellHeight < 0) {
            cellHeight = PREFERRED_ROW_HEIGHT;
        }

        if (formatter != null) {
            JTableHeader header = getTableHeader();
            if (header instanceof ScheduleTableHeader) {
                ScheduleTableHeader schHeader = (ScheduleTableHeader) header;
                schHeader.setColumnNameFormmater(formatter);
            }
        }

        Enumeration<TableColumn> columns = getColumnModel().getColumns();
        TableColumn column;

        // Column 0 is the day column; each day name is measured with the String renderer, the
        // widest one wins, and a tall font raises cellHeight.
        column = columns.nextElement();
        final TableCellRenderer r = getDefaultRenderer(String.class);
        Dimension size = null;
        int maxWidth = 0;
        for (String day : LogFile.DAYS_OF_WEEK) {
            size = r.getTableCellRendererComponent(this, day, false, false, 0, 0).getPreferredSize();
            if (maxWidth < size.width) {
                maxWidth = size.width;
            }
            if (cellHeight < size.height) {
                cellHeight = size.height;
            }
        }
        // The column margin is added so the label clears the next column; the result is both
        // preferred and minimum width, so the day column does not shrink.
        maxWidth += getColumnModel().getColumnMargin();
        column.setPreferredWidth(maxWidth);
        column.setMinWidth(maxWidth);
        firstColWidth = maxWidth;

        // Data columns get at least PREFERRED_COLUMN_WIDTH_MIN as preferred width, and a minimum
        // of 2 so sizeColumnsToFit can narrow them.
        int realColumnPrefWidth = Math.max(PREFERRED_COLUMN_WIDTH_MIN, cellWidth);
        while(columns.hasMoreElements())
        {
            column = columns.nextElement();
            column.setMinWidth(2);
            column.setPreferredWidth(realColumnPrefWidth);
        }
    }

    /**
     * Width measured once in the constructor; resetColumns does not change it.
     */
    public int getWeekDayColumnWidth()
    {
        return firstColWidth;
    }

    /**
     * Sets the data column count to colnCount and resets every data column's width; a count of
     * zero or less keeps the columns and only resets the widths. The table needs colnCount + 1
     * columns, and the pre-increment in the test turns colnCount into that total. Example: going
     * from 25 columns to 12 data columns removes indices 24 down to 13.
     */
    void resetColumns (int colnCount, int cellWidth)
    {
        TableColumn column;
        int k, oldColCount = getColumnCount();
        if (colnCount > 0) {
            // The model is resized first, so its column count and bitmap length follow the new
            // count.
            setNonDefaultColumnCount(colnCount);
            if (oldColCount < ++colnCount) {
                for (k=oldColCount; k < colnCount; k++) {
                    column = new TableColumn(k);
                    getColumnModel().addColumn(column);
                }
            } else if (oldColCount > colnCount) {
                // Removal runs from the highest index down, so each index still to be removed
                // stays valid.
                for (k=oldColCount-1; k >= colnCount; k--) {
                    column = getColumnModel().getColumn(k);
                    getColumnModel().removeColumn(column);
                }
            }
        }
        Enumeration<TableColumn> columns = getColumnModel().getColumns();
        int realColumnPrefWidth = Math.max(PREFERRED_COLUMN_WIDTH_MIN, cellWidth);
        int colIndex = 0;
        while (columns.hasMoreElements()) {
            column = columns.nextElement();

            // Column 0 keeps the width the constructor gave it.
            if (colIndex >= 1) {
                column.setMinWidth(2);
                column.setPreferredWidth(realColumnPrefWidth);
            }
            colIndex++;
        }
        repaint();
    }

    /**
     * A null argument turns click reporting off.
     */
    public void addCellLocationListener(CellLocationListener locationlistener)
    {
        cellLocationlistener = locationlistener;
    }

    /**
     * JTable only sees the event while the pane is enabled, so a disabled pane neither selects nor
     * reports. On a click right of the day column, the cell is guessed from the fixed cell size
     * and the guess is checked with getCellRect; if that misses because separator pixels shift the
     * cells, the eight neighbours are searched. Example: firstColWidth 40, cellWidth 9 and x 58
     * give colX 1 + 18 / 9 = 3.
     */
    @Override
    protected void processMouseEvent(MouseEvent e)
    {
        if (isEnabled()) {
            super.processMouseEvent(e);

            if (cellLocationlistener != null && cellWidth > 0 && e.getID() == MouseEvent.MOUSE_CLICKED) {
                int x = e.getX();
                if (x >= firstColWidth) {
                    if (lastCellLocation == null) {
                        lastCellLocation = new Point(-1,-1);
                    }
                    // getCellRect moves cells one pixel down; y is reduced by one pixel, floored
                    // at 0, before it is divided by cellHeight.
                    int y = Math.max(e.getY() - 1, 0);
                    int colX = 1 + (x - firstColWidth) / cellWidth;
                    int rowY = y / cellHeight;
                    int foundRow = -1;
                    int foundCol = -1;
                    Rectangle rc = getCellRect(rowY, colX, true);
                    if (rc.contains(x, y)) {
                        foundRow = rowY;
                        foundCol = colX;
                    } else {
                        // The neighbour search is clamped to valid rows and to data columns from 1
                        // up, and it stops at the first rectangle containing the point.
                        int rowCount = getRowCount();
                        int colCount = getColumnCount();
                        int minRow = Math.max(rowY - 1, 0);
                        int maxRow = Math.min(rowY + 1, rowCount - 1);
                        int minCol = Math.max(colX - 1, 1);
                        int maxCol = Math.min(colX + 1, colCount - 1);
                        for (int k=minRow; k<=maxRow && foundRow<0; k++) {
                            for (int j=minCol; j<=maxCol && foundRow<0; j++) {
                                rc = getCellRect(k, j, true);
                                if (rc.contains(x, y)) {
                                    foundRow = k;
                                    foundCol = j;
                                }
                            }
                        }
                    }

                    // Reports only a data cell that differs from the last one reported; the
                    // listener gets a zero-based data column, so table column 3 arrives as 2.
                    if (foundRow >= 0 && foundCol >= 1) {
                        if (lastCellLocation.x != foundCol || lastCellLocation.y != foundRow) {
                            cellLocationlistener.onMouseInCell(foundRow, foundCol - 1);
                            lastCellLocation.x = foundCol;
                            lastCellLocation.y = foundRow;
                        }
                    }
                }
            }
        }
    }

    /**
     * Zeroes every bit through the model and repaints.
     */
    public void resetAll()
    {
        TableModel tbModel = getModel();
        if (tbModel != null) {
            if (tbModel instanceof SchedulePaneModel) {
                SchedulePaneModel model = (SchedulePaneModel)tbModel;
                model.resetAll();
                repaint();
            }
        }
    }

    /**
     * Replaces the bitmap from a hex string, where null sets every bit, and repaints.
     */
    public void setBitmapBits(String bits)
    {
        TableModel tbModel = getModel();
        if (tbModel != null) {
            if (tbModel instanceof SchedulePaneModel) {
                SchedulePaneModel model = (SchedulePaneModel)tbModel;
                model.setBitmapBits(bits);
                repaint();
            }
        }
    }

    /**
     * Only the model changes, including its bitmap length; table columns are added or removed by
     * resetColumns.
     */
    public void setNonDefaultColumnCount(int colCound)
    {
        TableModel tbModel = getModel();
        if (tbModel != null) {
            if (tbModel instanceof SchedulePaneModel) {
                SchedulePaneModel model = (SchedulePaneModel)tbModel;
                model.setNonDefaultColumnCount(colCound);
            }
        }
    }

    /**
     * Always installs SchedulePaneUI rather than the look and feel's table UI, so the custom
     * painting survives a look-and-feel change.
     */
    @Override
    public void updateUI()
    {
        setUI(SchedulePaneUI.createUI(this));
        resizeAndRepaint();
        invalidate();
    }

    /**
     * updateUI does not use this ID; it creates SchedulePaneUI directly.
     */
    @Override
    public String getUIClassID()
    {
        return "SchedulePaneUI";
    }

    /**
     * Only SchedulePaneModel is accepted, because the casts in valueChanged, setAll, clearAll and
     * getBitmap rely on it; column widths are refit right after.
     */
    @Override
    public void setModel(TableModel model)
    {
        if (model instanceof SchedulePaneModel) {
            super.setModel(model);
            sizeColumnsToFit(-1);
        } else {
            throw new IllegalArgumentException("Only SchedulePaneModel allowed in SchedulePane!");
        }
    }

    /**
     * Moves every cell down one pixel, and every data column right by one pixel per separator
     * before it: (column - 1) / 6 + 1. Columns 1-6 move 1 pixel, 7-12 move 2 and 13-18 move 3.
     * Click search and cell painting both rely on this.
     */
    @Override
    public Rectangle getCellRect(int row, int column, boolean includeSpacing)
    {
        Rectangle r = super.getCellRect(row, column, includeSpacing);
        if (column > 0) {
            r.x += (column - 1)/6 + 1;
        }
        r.y++;
        return r;
    }

    /**
     * Ignores JTable's auto-resize layout and always spreads the data columns over the preferred
     * width.
     */
    @Override
    public void doLayout()
    {
        sizeColumnsToFit(-1);
    }

    /**
     * The preferred width never drops below minTableWidth once the constructor has set it.
     */
    @Override
    public Dimension getPreferredSize()
    {
        Dimension dmSize = super.getPreferredSize();
        if (minTableWidth > 0 && dmSize != null && dmSize.width < minTableWidth) {
            dmSize.width = minTableWidth;
        }
        return dmSize;
    }

    /**
     * The day column keeps its preferred width. The rest of the preferred width, less one pixel
     * per separator, is split evenly over the data columns, with the remainder dropped. Example:
     * 275 wide, a 59-pixel day column and 25 columns give (216 - 5) / 24 = 8 pixels each.
     * resizingColumn is not used.
     */
    @Override
    public void sizeColumnsToFit(int resizingColumn)
    {
        int totalPreferred = getPreferredSize().width;

        // Falls back to the current size when no preferred width is available.
        if (totalPreferred <= 0) {
            totalPreferred = getSize().width;
        }
        Enumeration<TableColumn> columns = getColumnModel().getColumns();
        TableColumn column = columns.nextElement();
        column.setWidth(column.getPreferredWidth());
        totalPreferred -= column.getWidth();
        int numColumns = getColumnCount();
        int columnWidth = (totalPreferred - (numColumns/6+1)) / (numColumns-1) ;
        while(columns.hasMoreElements())
        {
            column = columns.nextElement();
            column.setWidth(columnWidth);
        }
    }

    /**
     * Turns a finished selection into edits: every cell in the selected rows and columns has its
     * bit flipped, then the selection is cleared so the grid shows only the bitmap. Example:
     * dragging over rows 1-2 and columns 4-5 flips four bits. Events that are still adjusting go
     * to JTable as usual.
     */
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        if (!e.getValueIsAdjusting()) {
            ListSelectionModel selection = getSelectionModel();
            int firstRow = selection.getMinSelectionIndex();
            int lastRow = selection.getMaxSelectionIndex();

            if (firstRow == -1 && lastRow == -1) {
                repaint();
            } else {
                int[] cols = getSelectedColumns();
                if (cols != null && cols.length != 0) {
                    synchronized(getTreeLock()) {
                        if (lastRow < firstRow) {
                            int tmp = firstRow;
                            firstRow = lastRow;
                            lastRow = tmp;
                        }
                        // Column 0 can be part of the selection; toggle ignores it.
                        SchedulePaneModel model = (SchedulePaneModel) getModel();
                        for (int i=firstRow; i<=lastRow; i++)
                            for (int j=0; j<cols.length; j++)
                                model.toggle(i, cols[j]);
                    }
                } else {
                    repaint();
                }
                // Clearing fires another, non-adjusting event with an empty selection, which lands
                // in the repaint branch above.
                selectionModel.clearSelection();
            }
        } else {
            super.valueChanged(e);
        }
    }

    public Color getActiveColor()
    {
        return colorActive;
    }

    /**
     * The renderer fills set cells with this color, or clear cells when zero is the default.
     */
    public void setActiveColor(Color c)
    {
        super.setBackground(c);
        colorActive = c;
        renderer.setBackground(getActiveColor());
    }

    /**
     * A disabled pane shows the brighter active color as background, flag cells in light gray and
     * the grid and header in the darker gray. The UI is told as well and repaints at once when a
     * Graphics is available.
     */
    @Override
    public void setEnabled(boolean bEnable)
    {
        super.setEnabled(bEnable);

        if (bEnable)
        {
            super.setBackground(colorActive);
            renderer.setBackground(colorActive);
        }
        else
        {
            Color lighter = colorActive.brighter();
            super.setBackground(lighter);
            renderer.setBackground(lighter);
        }
        JTableHeader header = getTableHeader();
        if (header instanceof ScheduleTableHeader) {
            ScheduleTableHeader schHeader = (ScheduleTableHeader) header;
            schHeader.setEnabled(bEnable);
            schHeader.repaint();
        }
        TableUI ui = getUI();
        if (ui != null && ui instanceof SchedulePaneUI) {
            SchedulePaneUI schUI = (SchedulePaneUI)ui;
            schUI.setEnabled(bEnable);
            if (getGraphics() != null)
                schUI.update(getGraphics(), this);
        }
    }

    /**
     * The inactive color is the table foreground; the renderer fills clear cells with it, or set
     * cells when zero is the default.
     */
    public Color getInactiveColor()
    {
        return super.getForeground();
    }

    public void setInactiveColor(Color c)
    {
        super.setForeground(c);
        renderer.setForeground(getInactiveColor());
    }

    /**
     * Copies the shared all-ones template over the bitmap and notifies listeners that all rows
     * changed.
     */
    public void setAll()
    {
        ((SchedulePaneModel)getModel()).setAll();
    }

    public void clearAll()
    {
        ((SchedulePaneModel)getModel()).clearAll();
    }

    /**
     * Hex form of the bitmap, two digits per byte; with skipEndDefault and zero as the default,
     * trailing zero bytes are left out.
     */
    public String getBitmap(boolean skipEndDefault)
    {
        return ((SchedulePaneModel) getModel()).getBitmap(skipEndDefault);
    }

    /**
     * Runs during JTable construction. Auto-resize is off because sizeColumnsToFit does the
     * sizing, and cell selection lets a drag cover a rectangular block for valueChanged. White
     * foreground becomes the inactive color, and the gray background is what the constructor
     * records as the active color.
     */
    @Override
    protected void initializeLocalVars()
    {
        super.initializeLocalVars();

        setAutoResizeMode(AUTO_RESIZE_OFF);
        setCellSelectionEnabled(true);
        setShowGrid(true);
        setGridColor(Color.black);
        setForeground(Color.white);
        setBackground(Color.gray);
        setOpaque(false);
    }

    /**
     * Replaces JTable's renderer table: the Boolean data columns get the flag renderer and the
     * String day column gets RowHeaderRenderer. This runs inside the JTable constructor, before
     * the constructor body assigns col_formatter.
     */
    @Override
    protected void createDefaultRenderers()
    {
        defaultRenderersByColumnClass = new Hashtable<>();
        if (renderer == null) {
            renderer = new SchedulePaneRenderer(col_formatter);
        }
        setDefaultRenderer(Boolean.class, renderer);
        setDefaultRenderer(String.class, new RowHeaderRenderer());
    }

    /**
     * Header whose UI draws boundary ticks and labels instead of column cells.
     */
    @Override
    protected JTableHeader createDefaultTableHeader()
    {
        return new ScheduleTableHeader(getColumnModel());
    }

    /**
     * Column model that counts separator pixels in hit testing and in the total width.
     */
    @Override
    protected TableColumnModel createDefaultColumnModel()
    {
        return new ScheduleTableColumnModel();
    }

    /**
     * Right-aligned day-name label, used for column 0 and for measuring day names in the
     * constructor.
     */
    private static class RowHeaderRenderer extends JLabel implements TableCellRenderer
    {
        RowHeaderRenderer()
        {
            setOpaque(false);
            setHorizontalAlignment(JLabel.TRAILING);
            setBorder(BorderFactory.createEmptyBorder(1,2,1,2));
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            setFont(table.getFont());
            setText((value == null) ? "" : value.toString());
            return this;
        }

        /**
         * The renderer is only stamped through a CellRendererPane, so the layout, repaint and
         * property-change notices are dropped.
         */
        public void invalidate() {}

        public void validate() {}

        public void revalidate() {}

        public void repaint(long tm, int x, int y, int width, int height) {}

        public void repaint(Rectangle r) {}

        public void repaint() {}

        public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {}
    }

    /**
     * Paints a flag cell as a solid block; getTableCellRendererComponent only records state, and
     * paintComponent chooses the color.
     */
    private static class SchedulePaneRenderer extends GenericTableCellRenderer
    {
        private boolean selected;
        private int externCellWidth = -1;
        private int externCellHeight = -1;
        private Dimension prefSize = null;
        private boolean enabled = false;
        private ScheduleHeaderFormatter col_formatter;
        boolean useZeroForDefault = false;

        SchedulePaneRenderer(ScheduleHeaderFormatter formatter)
        {
            this.col_formatter = formatter;
        }

        void setHeaderFormatter(ScheduleHeaderFormatter formatter)
        {
            this.col_formatter = formatter;
        }

        void setUseZeroForDefault(boolean _useZeroForDefault)
        {
            useZeroForDefault = _useZeroForDefault;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            enabled = table.isEnabled();
            // A cell counts as selected when exactly one of table selection and bit value holds,
            // so a set bit inside a running drag shows as clear until valueChanged flips it.
            this.selected = isSelected ^ (value != null && ((Boolean) value).booleanValue());
            return this;
        }

        void setExternCellWidth(int cellWidth)
        {
            externCellWidth = cellWidth;
        }

        void setExternCellHeight(int cellHeight)
        {
            externCellHeight = cellHeight;
        }

        @Override
        public Dimension getMinimumSize()
        {
            return getPreferredSize();
        }

        @Override
        public Dimension getPreferredSize()
        {
            // Computed once from the external sizes, floored at the minimums, and cached; setters
            // called afterwards do not change it.
            if (prefSize == null) {
                int cellwidth = Math.max(PREFERRED_COLUMN_WIDTH_MIN, externCellWidth);
                int cellheight = Math.max(PREFERRED_ROW_HEIGHT, externCellHeight);
                prefSize = new Dimension(cellwidth, cellheight);
            }
            return prefSize;
        }

        @Override
        public void paintComponent(Graphics g)
        {
            Color bg = null;
            // With zero as the default, the colors swap. Example without it: an unselected set bit
            // paints the background color, an unselected clear bit the foreground.
            if (enabled) {
                if (!useZeroForDefault) {
                    bg = selected ? getBackground() : getForeground();
                } else {
                    bg = selected ? getForeground() : getBackground();
                }
            } else {
                bg = DISABLED_COLOR_CELL;
            }
            g.setColor(bg);
            g.fillRect(0,0,getWidth(),getHeight());
        }

        @Override
        public boolean isOpaque()
        {
            return true;
        }
    }

    /**
     * Table UI that paints only the rows and columns inside the clip, grid first and cells second,
     * leaving room for the separator pixels.
     */
    private static class SchedulePaneUI extends BasicTableUI
    {
        private boolean drawDisabled = false;

        public static ComponentUI createUI(JComponent h)
        {
            return new SchedulePaneUI();
        }

        @Override
        public void installUI(JComponent c)
        {
            super.installUI(c);
            c.setOpaque(false);
        }

        /**
         * Switches the grid to the darker disabled gray.
         */
        public void setEnabled(boolean enabled)
        {
            this.drawDisabled = !enabled;
        }

        @Override
        public Dimension getMinimumSize(JComponent c)
        {
            return getPreferredSize(c);
        }

        /**
         * Adds one pixel per separator, count / 6 + 1 (5 for 25 columns), to the width, and one
         * pixel to the height for the top grid line; getMinimumSize returns the same size.
         */
        @Override
        public Dimension getPreferredSize(JComponent c)
        {
            Dimension size = super.getPreferredSize(c);
            size.width += table.getColumnCount()/6 + 1;
            size.height += 1;
            return size;
        }

        @Override
        public void paint(Graphics g, JComponent c)
        {
            if (table.getRowCount() <= 0 || table.getColumnCount() <= 0) {
                // table without any data: nothing to paint
                return;
            }
            Rectangle clip = g.getClipBounds();
            Point minLocation = clip != null ? clip.getLocation() : DUMMY_POINT;
            Point maxLocation = clip != null ? new Point(clip.x + clip.width - 1, clip.y + clip.height - 1) : DUMMY_POINT;
            int rMin = table.rowAtPoint(minLocation);
            int rMax = table.rowAtPoint(maxLocation);
            // A -1 lookup means the clip reaches past the table on that side, so the range extends
            // to the first or last index.
            if (rMin == -1) {
                rMin = 0;
            }
            if (rMax == -1) {
                rMax = table.getRowCount() - 1;
            }
            int cMin = table.columnAtPoint(minLocation);
            int cMax = table.columnAtPoint(maxLocation);
            if (cMin == -1) {
                cMin = 0;
            }
            if (cMax == -1) {
                cMax = table.getColumnCount() - 1;
            }

            paintGrid(g, rMin, rMax, cMin, cMax);
            paintCells(g, rMin, rMax, cMin, cMax);
        }

        private void paintGrid(Graphics g, int rMin, int rMax, int cMin, int cMax)
        {
            if (drawDisabled) {
                g.setColor(DISABLED_COLOR_GRID);
            } else {
                g.setColor(table.getGridColor());
            }

            // The grid starts one pixel left of and above the first cell, and each line lands on
            // the last pixel of a cell's spacing.
            Rectangle minCell = table.getCellRect(rMin, cMin, true);
            Rectangle maxCell = table.getCellRect(rMax, cMax, true);
            int    minX   = minCell.x - 1;
            int    maxX   = maxCell.x + maxCell.width - 1;
            int    minY   = minCell.y - 1;
            int    maxY   = maxCell.y + maxCell.height - 1;

            if (table.getShowHorizontalLines()) {
                int x = minX;
                // Horizontal lines skip the day column and start at its right edge.
                if (cMin == 0) {
                    x += minCell.width;
                }
                int y = minY;
                g.drawLine(x, y, maxX, y);
                int row = rMin;
                while (row <= rMax) {
                    y += table.getRowHeight(row);
                    g.drawLine(x, y, maxX, y);
                    row++;
                }
            }

            if (table.getShowVerticalLines()) {
                TableColumnModel cm = table.getColumnModel();
                int x = minX;
                for (int column = cMin; column <= cMax; column++) {
                    // Before each group's first column (7, 13, ...) other than the first one
                    // painted, a second vertical line fills the separator pixel, giving a double
                    // line.
                    if (column != cMin && column%6 == 1) {
                        x += 1;
                        g.drawLine(x, minY, x, maxY);
                    }
                    x += cm.getColumn(column).getWidth();
                    g.drawLine(x, minY, x, maxY);
                }
                // The right edge is closed with a doubled line.
                g.drawLine(x, minY, x, maxY);
                x += 1;
                g.drawLine(x, minY, x, maxY);
            }
        }

        private void paintCells(Graphics g, int rMin, int rMax, int cMin, int cMax)
        {
            TableColumnModel cm = table.getColumnModel();
            int columnMargin = cm.getColumnMargin();
            int row = rMin;
            while (row <= rMax) {
                // Starts from getCellRect without spacing and steps by column width, adding one
                // pixel at each separator just as getCellRect does.
                Rectangle cellRect = table.getCellRect(row, cMin, false);
                int column = cMin;
                while (column <= cMax) {
                    TableColumn aColumn = cm.getColumn(column);
                    int columnWidth = aColumn.getWidth();
                    cellRect.width = columnWidth - columnMargin;
                    if (column != cMin && column%6 == 1) {
                        cellRect.x += 1;
                    }
                    paintCell(g, cellRect, row, column);

                    cellRect.x += columnWidth;
                    column++;
                }
                row++;
            }
            // Drops the stamped renderers from rendererPane once the cells are painted.
            rendererPane.removeAll();
        }

        private void paintCell(Graphics g, Rectangle cellRect, int row, int column)
        {
            // A cell being edited shows its live editor at the cell bounds; every other cell is
            // stamped from its renderer.
            if (table.isEditing() && table.getEditingRow() == row && table.getEditingColumn() == column) {
                Component component = table.getEditorComponent();
                component.setBounds(cellRect);
                component.validate();
            } else {
                TableCellRenderer renderer = table.getCellRenderer(row, column);
                Component component = table.prepareRenderer(renderer, row, column);
                rendererPane.paintComponent(g, component, table, cellRect.x, cellRect.y, cellRect.width, cellRect.height, true);
            }
        }
    }

    /**
     * Seven rows, one per weekday; each data column packs its seven bits in row order. Bit index =
     * 7 * (col - 1) + row, byte = index / 8, mask = 1 << (index % 8). Example: row 6 in column 2
     * is bit 13, in byte 1, with mask 32.
     */
    private static class SchedulePaneModel extends AbstractTableModel
    {
        /**
         * Byte length for the current column count, the ceiling of 7 * data columns / 8; for
         * example 21 for 24 data columns.
         */
        private int BITMAP_LEN;
        private byte[] bitmap = null;           // one bit per cell, 7 bits (days) per column

        /**
         * Templates copied over the bitmap by setAll and clearAll. They are static, so every model
         * shares them, and each model enlarges them to its own length when needed.
         */
        private static byte[] ALL_SET = null;       // BITMAP_LEN
        private static byte[] ALL_CLEAR = null;     // BITMAP_LEN

        /**
         * Data column count set from outside; -1 means DEFAULT_COLUMN_COUNT applies.
         */
        private int nonDefaultColumnCount = -1;
        /**
         * Lets getBitmap drop trailing zero bytes.
         */
        private boolean useZeroForDefault;

        SchedulePaneModel(String bits)
        {
            this(bits, -1, false);
        }

        /**
         * The column count is set before setBitmapBits, which sizes the bitmap from
         * getColumnCount.
         */
        SchedulePaneModel(String bits, int externColumnCount, boolean _useZeroForDefault)
        {
            useZeroForDefault = _useZeroForDefault;
            if (externColumnCount > 0) {
                nonDefaultColumnCount = externColumnCount;
            }
            bitmap = null;
            setBitmapBits(bits);
        }

        /**
         * Sizes the buffers for the current column count and zeroes the bitmap, then reads hex
         * pairs into bytes, high nibble first, until either the string or the bitmap runs out. A
         * null string sets every bit; bytes with no digits stay 0. Example: "abc" gives bytes 0xab
         * and 0xc0, the odd last digit filling a high nibble.
         */
        void setBitmapBits(String bits)
        {
            int oldBitmapLen = BITMAP_LEN;
            int realColCount = getColumnCount();
            int totalBits = 7 * (realColCount - 1);
            BITMAP_LEN = totalBits >> 3;
            if ((totalBits % 8) != 0) {
                BITMAP_LEN++;
            }
            if (ALL_SET == null || ALL_SET.length < BITMAP_LEN) {
                ALL_SET = new byte[BITMAP_LEN];
            }
            if (ALL_CLEAR == null || ALL_CLEAR.length < BITMAP_LEN) {
                ALL_CLEAR = new byte[BITMAP_LEN];
            }
            // The bitmap is only reallocated when it must grow; on the first call BITMAP_LEN is
            // still 0, so it is always allocated then.
            if (oldBitmapLen < BITMAP_LEN) {
                bitmap = new byte[BITMAP_LEN];
            }
            initBuffers();
            if (bits == null) {
                setAll();
            } else {
                int len = bits.length();
                boolean oddLength = ((len & 1) != 0);
                if (oddLength) {
                    len--;
                }
                int i = 0;
                int k = 0;
                for (; i+2 <=len && k<BITMAP_LEN; i+=2, k++) {
                    char c1 = bits.charAt(i);
                    char c2 = bits.charAt(i+1);
                    // Speed up for double same number
                    if (c1 == c2) {
                        if (c1 == 'f') {
                            bitmap[k] = (byte)0xff;
                        } else if (c1 == '0') {
                            bitmap[k] = 0;
                        } else {
                            // The same digit twice, such as "33", fills both nibbles with that
                            // digit.
                            byte nibble = (byte) Character.digit(c1, 16);
                            bitmap[k] = (byte) (nibble << 4);
                            bitmap[k] |= nibble;
                        }
                    } else {
                        // Use standard way of reading
                        byte nibble = (byte) Character.digit(c1, 16);
                        nibble <<= 4;
                        nibble |= (byte) Character.digit(c2, 16);
                        bitmap[k] = nibble;
                    }
                }
                if (oddLength) {
                    char c = bits.charAt(i);
                    byte nibble = (byte) Character.digit(c, 16);
                    nibble <<= 4;
                    bitmap[k] = nibble;
                }
            }
        }

        /**
         * Zeroes the bitmap and refills the shared templates with all ones and all zeros.
         */
        void initBuffers()
        {
            for (int i=0; i<bitmap.length; i++)
                bitmap[i] = (byte)0;
            for (int i=0; i<ALL_SET.length; i++)
                ALL_SET[i] = (byte)0xff;
            for (int i=0; i<ALL_CLEAR.length; i++)
                ALL_CLEAR[i] = (byte)0;
        }

        /**
         * Column 0 shows the localized day heading; data columns are numbered from 0, so table
         * column 1 is named "0".
         */
        @Override
        public String getColumnName(int column)
        {
            String colName;
            if (column == 0) {
                colName = GUIResources.getText("column", "Day");
            } else {
                colName = String.valueOf(column-1);
            }
            return colName;
        }

        @Override
        public int findColumn(String columnName)
        {
            int col;
            String actualColName = GUIResources.getText("column", "Day");
            if (columnName.equals(actualColName)) {
                col = 0;
            } else {
                try {
                    col = Integer.parseInt(columnName);
                } catch (Throwable t) {
                    col = -1;
                }
            }
            if (col > getColumnCount()) {
                col = -1;
            }
            return col;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            return (columnIndex == 0) ? String.class : Boolean.class;
        }

        /**
         * One row per entry of LogFile.DAYS_OF_WEEK, which getValueAt reads by row.
         */
        @Override
        public int getRowCount()
        {
            return 7;
        }

        /**
         * Zeroes the bits without firing a table event; SchedulePane.resetAll repaints afterwards.
         */
        public void resetAll()
        {
            if (bitmap == null) {
                return;
            }
            for (int i=0; i<bitmap.length; i++)
                bitmap[i] = (byte)0;
        }

        /**
         * Sets at least 8 data columns and resizes the bitmap and the shared templates to match.
         * Growing copies the old bytes into longer arrays and fills the added bytes (0 in the
         * bitmap, all ones in the set template). Shrinking keeps the arrays at their length and
         * resets the bytes past the new length. Example: 24 to 48 data columns grows 21 bytes to
         * 42.
         */
        public void setNonDefaultColumnCount(int colcount)
        {
            int totalBits;

            nonDefaultColumnCount = Math.max(8, colcount);
            totalBits = 7 * (getColumnCount() - 1);
            int oldBitLen = BITMAP_LEN;
            BITMAP_LEN = totalBits >> 3;
            if ((totalBits % 8) != 0) {
                BITMAP_LEN++;
            }
            if (BITMAP_LEN > oldBitLen) {
                byte [] temp = new byte[oldBitLen];
                System.arraycopy(bitmap, 0, temp, 0, oldBitLen);
                bitmap = new byte[BITMAP_LEN];
                System.arraycopy(temp, 0, bitmap, 0, oldBitLen);

                System.arraycopy(ALL_SET, 0, temp, 0, oldBitLen);
                ALL_SET = new byte[BITMAP_LEN];
                System.arraycopy(temp, 0, ALL_SET, 0, oldBitLen);

                System.arraycopy(ALL_CLEAR, 0, temp, 0, oldBitLen);
                ALL_CLEAR = new byte[BITMAP_LEN];
                System.arraycopy(temp, 0, ALL_CLEAR, 0, oldBitLen);

                for (int k = oldBitLen; k < BITMAP_LEN; k++) {
                    bitmap[k] = 0;
                    ALL_SET[k] = (byte)0xff;
                    ALL_CLEAR[k] = 0;
                }
            } else if (BITMAP_LEN < oldBitLen) {
                for (int k = BITMAP_LEN; k < oldBitLen; k++) {
                    bitmap[k] = 0;
                    ALL_SET[k] = (byte)0xff;
                    ALL_CLEAR[k] = 0;
                }
            }
        }

        @Override
        public int getColumnCount()
        {
            // Data columns plus the day column, or 25 while no count has been set.
            return (nonDefaultColumnCount > 0) ? nonDefaultColumnCount + 1 : DEFAULT_COLUMN_COUNT ;
        }

        @Override
        public Object getValueAt(int row, int col)
        {
            // Column 0 returns the day name for the row; any other column returns its stored bit.
            if (col == 0) {
                return LogFile.DAYS_OF_WEEK[row];
            }
            int bitIndex = getBitIndex(row, col);
            int byteVal = (int) bitmap[getByteIndex(bitIndex)];
            return getBit(byteVal, bitIndex) ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        public void setValueAt(Object value, int row, int col)
        {
            // Column 0 is not stored; a data cell sets or clears its bit.
            if (col > 0) {
                int n = getBitIndex(row, col);  // the N'th (zero-based) bit in the map
                int b = getByteIndex(n);          // the N'th bit is in the b'th byte of bitmap
                int bitmask = getBitmask(n);    // the N'th bit is represented by this mask

                if ( ((Boolean) value).booleanValue() ) {
                    bitmap[b] |= bitmask;
                } else {
                    bitmap[b] &= ~bitmask;
                }
            }
        }

        /**
         * Flips one bit; column 0 is ignored, so valueChanged can pass a selection that includes
         * the day column.
         */
        public void toggle(int row, int col)
        {
            if (col > 0) {
                int n = getBitIndex(row, col);  // the N'th (zero-based) bit in the map
                int b = getByteIndex(n);          // the N'th bit is in the b'th byte of bitmap
                bitmap[b] ^= getBitmask(n);     // toggle the N'th bit
            }
        }

        public void clearAll()
        {
            System.arraycopy(ALL_CLEAR, 0, bitmap, 0, bitmap.length);
            fireTableRowsUpdated(0, getRowCount()-1);
        }

        public void setAll()
        {
            System.arraycopy(ALL_SET, 0, bitmap, 0, bitmap.length);
            fireTableRowsUpdated(0, getRowCount()-1);
        }

        /**
         * Each byte becomes two lowercase hex digits, zero-padded, so 0x0a gives "0a". With
         * trimming, bytes {0x1f, 0x00, 0x00} give "1f", and an all-zero bitmap gives the empty
         * string.
         */
        public String getBitmap(boolean skipEndDefault)
        {
            int len = bitmap.length;

            if (skipEndDefault && useZeroForDefault) {
                len--;
                while (len >= 0 && bitmap[len] == 0) {
                    len--;
                }
                len++;
            }
            if (len <= 0) {
                return "";
            }
            StringBuilder str = new StringBuilder(2*(1 + getColumnCount()));
            for (int i=0; i<len; i++) {
                int hex = bitmap[i] & 0xff;

                if (hex < 16) {
                    str.append('0');
                }
                str.append(Integer.toHexString(hex));
            }
            return str.toString();
        }

        /**
         * Example: row 2 in column 3 is bit 7 * 2 + 2 = 16.
         */
        private static final int getBitIndex(int row, int col)
        {
            return (7 * (col-1)) + row;
        }

        private static final int getByteIndex(int bitIndex)
        {
            return bitIndex >>> 3;      // Use unsigned divide by 8
        }
            
        private static final int getBitmask(int n)
        {
            // the N'th (zero-based) bit is represented by this mask within a byte
            return 1 << (n & 7);    // keep it simple (1,2,4,8,16,32,64,128, and repeat)
        }
            
        /**
         * True when the bit for bitIndex is set in byteValue, using the same mask the writers use.
         */
        private static final boolean getBit(int byteValue, int bitIndex)
        {
            return (0 != (byteValue&getBitmask(bitIndex)));
        }
    }

    // Needed with column separator support.
    private static class ScheduleTableColumnModel extends DefaultTableColumnModel
    {
        /**
         * Maps an x position to a column, taking one extra pixel after each column whose index
         * leaves 1 when divided by 6. Example: with a 50-pixel day column and 9-pixel data
         * columns, x 55 leaves 5 after column 0, then 5 - 9 - 1 is negative, so the result is
         * column 1.
         */
        @Override
        public int getColumnIndexAtX(int x)
        {
            if (x < 0) {
                return -1;
            }
            int cc = getColumnCount();
            for (int column = 0; column < cc; column++) {
                x -= getColumn(column).getWidth();

                if (column % 6 == 1) {
                    --x;
                }
                if (x < 0) {
                    return column;
                }
            }
            return -1;
        }

        /**
         * Adds the separator pixels, count / 6 + 1, to the total width, the same amount
         * SchedulePaneUI.getPreferredSize adds.
         */
        @Override
        protected void recalcWidthCache()
        {
            Enumeration<TableColumn> enumeration = getColumns();
            totalColumnWidth = 0;
            while (enumeration.hasMoreElements()) {
                totalColumnWidth += enumeration.nextElement().getWidth();
            }
            totalColumnWidth += getColumnCount()/6 + 1;
        }

    }

    /**
     * Draws the header as tick marks on column boundaries with a label centered on each tick,
     * instead of one cell per column.
     */
    private static class ScheduleHeaderUI extends BasicTableHeaderUI
    {
        ScheduleHeaderFormatter col_formatter;
        boolean drawDisabled = false;

        public ScheduleHeaderUI(ScheduleHeaderFormatter formatter)
        {
            this.col_formatter = formatter;
        }

        public static ComponentUI createUI(JComponent h, ScheduleHeaderFormatter _formatter)
        {
            return new ScheduleHeaderUI(_formatter);
        }

        void setColumnNameFormmater(ScheduleHeaderFormatter formmater)
        {
            this.col_formatter = formmater;
        }

        void setEnabled(boolean enabled)
        {
            this.drawDisabled = !enabled;
        }

        @Override
        public void installUI(JComponent c)
        {
            super.installUI(c);
            c.setOpaque(false);
        }

        /**
         * Starts at the right edge of the day column and walks the data columns, numbering their
         * boundaries from 0. Every showHeadingPeriod-th boundary gets a tick and a label; ticks at
         * multiples of twice and four times the period are 2 and 4 pixels taller and doubled.
         * Example with period 3: boundary 0 is 6 high and doubled, 3 is 2 high, 6 is 4 high and
         * doubled.
         */
        @Override
        public void paint(Graphics g, JComponent c)
        {
            if (header.getColumnModel() == null) {
                return;
            }
            int column = 0;
            Dimension size;
            Rectangle cellRect;

            Rectangle clipBounds = g.getClipBounds();
            boolean drawn = false;
            size = header.getSize();
            cellRect = new Rectangle(0, 0, size.width, size.height);

            Enumeration<TableColumn> enumeration = header.getColumnModel().getColumns();
            TableColumn aColumn = enumeration.nextElement();
            int x = aColumn.getWidth() - 1;
            int bottom = size.height;
            // Label baselines sit 8 pixels above the bottom, matching the 8 pixels adjustSize adds
            // to the font height.
            int textBottom = bottom - 8;
            String colName;
            int showHeadingPeriod = 3;

            Font f = c.getFont();
            Font newF = f;
            // The formatter can change the font and the label period; without one, the period is 3
            // and the column header values serve as labels.
            if (col_formatter != null) {
                newF = col_formatter.getHeaderFont(f);
                showHeadingPeriod = col_formatter.getShowTextPeriod();
            }
            FontMetrics fm = g.getFontMetrics(newF);
            g.setFont(newF);
            if (drawDisabled) {
                g.setColor(DISABLED_COLOR_GRID);
            } else {
                g.setColor(UIManager.getColor("Label.foreground"));
            }
            final int showHeadingPeriod2 = showHeadingPeriod * 2;
            final int showHeadingPeriod4 = showHeadingPeriod * 4;
            while (enumeration.hasMoreElements()) {
                int strWidth;
                aColumn = enumeration.nextElement();
                cellRect.x = x;
                cellRect.width = aColumn.getWidth();
                if (cellRect.intersects(clipBounds)) {
                    if ( column % showHeadingPeriod == 0) {
                        int y = bottom - 2;
                        if ( column % showHeadingPeriod2 == 0) {
                            y -= 2;
                            if ( column % showHeadingPeriod4 == 0) {
                                y -= 2;
                            }
                            g.drawLine(x, y, x,  bottom);
                            x += 1;
                        }
                        g.drawLine(x,  y, x, bottom);

                        if (col_formatter != null) {
                            colName = col_formatter.formatColumnName(column);
                        } else {
                            colName = aColumn.getHeaderValue().toString();
                        }
                        strWidth = fm.stringWidth(colName) / 2;
                        g.drawString(colName, x - strWidth, textBottom);
                    }
                    drawn = true;
                } else {
                    // Once a column outside the clip follows drawn ones, the rest lie further
                    // right, so the walk stops.
                    if (drawn) {
                        break;
                    }
                }
                x += cellRect.width;
                column++;
            }
            // When every column has been walked, the closing boundary after the last data column
            // gets a tick and a label whatever the period, numbered with the data column count.
            if (!enumeration.hasMoreElements()) {
                int strWidth;
                int y = bottom - 2;
                if ( column % showHeadingPeriod2 == 0) {
                    y -= 2;
                    if ( column % showHeadingPeriod4 == 0) {
                        y -= 2;
                    }
                    g.drawLine(x, y, x,  bottom);
                    x += 1;
                }
                g.drawLine(x,  y, x, bottom);
                if (col_formatter != null) {
                    colName = col_formatter.formatColumnName(column);
                } else {
                    colName = aColumn.getHeaderValue().toString();
                }
                strWidth = fm.stringWidth(colName) / 2;
                g.drawString(colName, x - strWidth, textBottom);
            }
        }

        @Override
        public Dimension getMinimumSize(JComponent c)
        {
            // Takes the table's size and adjusts it for the header labels.
            return adjustSize(c, header.getTable().getMinimumSize());
        }

        @Override
        public Dimension getPreferredSize(JComponent c)
        {
            return adjustSize(c, header.getTable().getPreferredSize());
        }

        /**
         * Measures the label formatted for index + 1, the column count, and adds half its width
         * plus 2 pixels to the width so the closing label fits; the height becomes the font height
         * plus 8.
         */
        private Dimension adjustSize(Component c, Dimension size)
        {
            int index =  header.getColumnModel().getColumnCount() - 1;
            String colName = "";
            if (col_formatter != null) {
                colName = col_formatter.formatColumnName(index + 1);
            } else {
                colName = "" + (index + 1);
            }
            FontMetrics fm = c.getFontMetrics(c.getFont());
            int strWidth = fm.stringWidth(colName)/2 + 2;
            size.width += strWidth;
            size.height = fm.getHeight() + 8;
            return size;
        }

        // No mouse input listener: the header does not react to the mouse.
        @Override
        protected MouseInputListener createMouseInputListener()
        {
            return null;
        }
    }

    /**
     * Customizes the header: formatColumnName turns a column number from paint or adjustSize into
     * a label, getHeaderFont derives the label font from the header font, and getShowTextPeriod
     * says how many columns apart labels are drawn; paint takes it as a modulus, so it must be
     * positive.
     */
    public interface ScheduleHeaderFormatter
    {
        String formatColumnName(int column);
        Font getHeaderFont(Font font);
        int getShowTextPeriod();
    }

    private static class ScheduleTableHeader extends JTableHeader
    {
        ScheduleTableHeader(TableColumnModel model)
        {
            super(model);
        }

        /**
         * Forwards the formatter to the current header UI; updateUI installs a new UI without a
         * formatter, so it has to be set again after that.
         */
        void setColumnNameFormmater(ScheduleHeaderFormatter formmater)
        {
            TableHeaderUI ui = getUI();
            if (ui != null && ui instanceof ScheduleHeaderUI) {
                ScheduleHeaderUI headerUI = (ScheduleHeaderUI) ui;
                headerUI.setColumnNameFormmater(formmater);
            }
        }

        /**
         * Always installs ScheduleHeaderUI, created without a formatter.
         */
        @Override
        public void updateUI()
        {
            setUI(ScheduleHeaderUI.createUI(this, null));
            resizeAndRepaint();
            invalidate();
        }

        @Override
        public String getUIClassID()
        {
            return "ScheduleHeaderUI";
        }
    }

    /**
     * Called from processMouseEvent with the weekday row 0-6 and a zero-based data column, only
     * when the clicked cell changes.
     */
    public interface CellLocationListener
    {
        void onMouseInCell(int row, int col);
    }
}
