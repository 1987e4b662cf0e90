/*
 * A DefaultTreeCellRenderer with a static helper that fills a drop-target row; the helper needs
 * only a Graphics and uses no renderer instance.
 */
package com.dalteren.gui.swing;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * The program's tree cell renderer, with the painting of a node that is the target of a drop.
 */
public class GenericTreeCellRenderer extends DefaultTreeCellRenderer
{
    public GenericTreeCellRenderer()
    {
        super();
    }

    /**
     * Fills the rectangle with the look and feel's drop-target cell colour, or its selection colour
     * where it has none, or else with background.
     */
    public static void paintDropTargetBackground(int x, int y, int w, int h, Color background, Graphics g)
    {
        Color color = UIManager.getColor("Tree.dropCellBackground");
        if (color == null)
            color = UIManager.getColor("Tree.selectionBackground");
        if (color == null)
            color = background;
        g.setColor(color);
        // Leaves g set to the chosen color, so a caller that paints afterwards must set its own.
        g.fillRect(x, y, w, h);
    }
}
