/*
 * Keeps a scroll pane's scroll bars and row and column headers aligned with its main viewport by
 * overriding the Swing basic UI's sync step. The viewport's position, extent and view size go to
 * the scroll bars, and its y and x offsets go to the headers.
 */
package com.dalteren.intermapper.graph.graph2d;

import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JScrollBar;
import javax.swing.JViewport;
import javax.swing.plaf.basic.BasicScrollPaneUI;

/**
 * This implementation of <code>ScrollPaneUI</code> updates the scroll bars and
 * the row and column headers to match the viewport when scrolling.
 *
 * @see JScrollPane
 * @see ScrollPaneUI
 */
public class GraphScrollPaneUI extends BasicScrollPaneUI {

    /**
     * Updates the <CODE>ScrollBar</CODE> to match the <CODE>Viewport</CODE>.
     */
    protected void syncScrollPaneWithViewport() {
        JViewport viewport = scrollpane.getViewport();
        final JScrollBar vsb = scrollpane.getVerticalScrollBar();
        final JScrollBar hsb = scrollpane.getHorizontalScrollBar();
        JViewport rowHead = scrollpane.getRowHeader();
        JViewport colHead = scrollpane.getColumnHeader();
        // Without a viewport nothing is synced, and each null scroll bar or header is skipped.
        if (viewport != null) {
            Dimension extentSize = viewport.getExtentSize();
            Dimension viewSize = viewport.getViewSize();
            Point viewPosition = viewport.getViewPosition();

            if (vsb != null) {
                // The range runs from 0 to the view height, with the visible height as extent:
                // position 120, extent 300 and view 1000 allow values up to 700.
                vsb.setValues(viewPosition.y, extentSize.height, 0, viewSize.height);
            }
            if (hsb != null) {
                hsb.setValues(viewPosition.x, extentSize.width, 0, viewSize.width);
            }
            if (rowHead != null) {
                // Only y is replaced, so the row header keeps its own x offset.
                Point temp = rowHead.getViewPosition();
                temp.y = viewport.getViewPosition().y;
                rowHead.setViewPosition(temp);
            }
            if (colHead != null) {
                // Only x follows the viewport, so the column header keeps its own y offset.
                Point temp = colHead.getViewPosition();
                temp.x = viewport.getViewPosition().x;
                colHead.setViewPosition(temp);
            }
        }
    }
}
