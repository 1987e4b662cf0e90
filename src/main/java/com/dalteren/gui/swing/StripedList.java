/*
 * Provides a list whose rows alternate in color on Mac, and uses Mac-specific selection colors
 * that change with focus. The cell renderer stripes each row by index parity, and the list's own
 * painting continues the striping in the empty space below the last row so the whole visible area
 * stays striped. On other platforms, the renderer, the selection colors and the painting all
 * follow the standard look and feel.
 */
package com.dalteren.gui.swing;

import com.dalteren.CUtils;
import com.dalteren.gui.GuiUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListModel;

public class StripedList extends JList
    {
    /**
     * Create an empty striped list.
     */
    public StripedList()
        {
        }

    /**
     * Initialize the list with an array of data to present in the list.
     */
    public StripedList(Object[] data)
        {
        super(data);
        }

    /**
     * Initialize the list with the specified list model.
     */
    public StripedList(ListModel model)
        {
        super(model);
        }

    // Implementation

    @Override
    public void updateUI()
        {
        // The striping renderer is installed only when none is set, before super.updateUI runs, so
        // a renderer the caller has already set is left in place.
        if (getCellRenderer() == null)
            setCellRenderer(new StripingCellRenderer());

        super.updateUI();
        }

    @Override
    public Color getSelectionBackground()
        {
        Color bg;
        if (CUtils.isMac)
            bg = hasFocus() ? JTableList.MAC_FOCUSED_SELECTION_BG : JTableList.MAC_UNFOCUSED_SELECTION_BG;
        else
            bg = super.getSelectionBackground();
        return bg;
        }

    @Override
    public Color getSelectionForeground()
        {
        Color fg;
        if (CUtils.isMac)
            fg = hasFocus() ? JTableList.MAC_FOCUSED_SELECTION_FG : JTableList.MAC_UNFOCUSED_SELECTION_FG;
        else
            fg = super.getSelectionForeground();
        return fg;
        }

    @Override
    public void paintComponent(Graphics g)
        {
        super.paintComponent(g);

        // Fill out any remaining space after the last element to preserve the list background fill scheme.
        if (CUtils.isMac)
            {
            int rowHeight = getFixedCellHeight();
            // The filler stripes need a fixed row height; with a variable height (zero or less)
            // nothing extra is painted.
            if (rowHeight > 0)
                {
                int height = getHeight();
                int row = getModel().getSize();
                int totalHeight = row * rowHeight;

                if (totalHeight < height)
                    {
                    int width = getWidth();
                    Color lightBkColor = GuiUtils.getLightPaneBackground();
                    // The row counter continues from the model size so stripe parity carries on
                    // past the last row. With 5 rows of height 20 in a 160-high list, stripes are
                    // painted at y=100 (row 5), 120 (row 6) and 140 (row 7).
                    for (int y = totalHeight; y < height; y += rowHeight, row++)
                        {
                        g.setColor(row % 2 == 0 ? JTableList.MAC_BLUE_ROW_BG : lightBkColor);
                        g.fillRect(0, y, width, rowHeight);
                        }
                    }
                }
            }
        }

    // Helper classes

    /**
     * Stripes the list rows when running on Mac.
     */
    public static class StripingCellRenderer extends DefaultListCellRenderer
        {
        public StripingCellRenderer()
            {
            setFocusable(false);
            }

        @Override
        public Dimension getMinimumSize()
            {
            // Reporting the preferred size as the minimum keeps cells from being shrunk below
            // their natural size.
            return getPreferredSize();
            }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean hasFocus)
            {
            // On Mac the focus flag is passed as false so the standard focus border is never drawn
            // on a cell.
            Component comp = super.getListCellRendererComponent(list, value, index, isSelected,
                hasFocus && !CUtils.isMac);
            if (CUtils.isMac)
                {
                if (!isSelected)
                    comp.setBackground(index % 2 == 0 ? JTableList.MAC_BLUE_ROW_BG : Color.white);
                if (comp instanceof JComponent)
                    ((JComponent)comp).setOpaque(true);
                }
            return comp;
            }
        }
    }
