/*
 * Renders source list rows with the separator-aware renderer. Ordinary rows get a fixed empty
 * border as padding, and separator rows are left as the parent renderer draws them.
 */
package com.dalteren.mac;

import com.dalteren.gui.swing.JListWithSeparator;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.border.Border;

/**
 * The cell renderer of SourceLists on the Mac: the separator-aware list renderer, with the padding
 * of a Mac source list row.
 */
@SuppressWarnings("serial")
public class SourceListCellRenderer extends JListWithSeparator.SeparatorRenderer {

    /**
     * Insets in pixels: top 9, left 14, bottom 5, right 12. One border is shared by all rows,
     * since an empty border holds no per-row state.
     */
    private static final Border PADDING = BorderFactory.createEmptyBorder(9, 14, 5, 12);

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        // Padding is set only when the parent returned this renderer itself; any other component
        // is passed on unchanged.
        Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // separator rows keep their own look
        if (c == this) {
            ((JComponent) c).setBorder(PADDING);
        }
        return c;
    }
}
