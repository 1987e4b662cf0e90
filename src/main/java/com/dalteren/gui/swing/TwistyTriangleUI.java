/*
 * Draws a small filled triangle that acts both as the look of a toggle button and as its own icon,
 * so one object lays out and paints the twisty. The triangle points right when the button is not
 * selected, down when it is selected, and down-right while the mouse holds it pressed. Vertex
 * offsets for each of the three orientations are computed once as constants. Each paint only adds
 * them to the icon centre and fills the polygon. One shared instance serves every button, because
 * all per-button state is read from the button and its model at paint time.
 */
package com.dalteren.gui.swing;

import com.dalteren.gui.GraphicsUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToggleButtonUI;

/**
 * A ButtonUI for three-state twisty triangles/arrows that'll give the user a
 * nice visual cue of what's going on with the button.
 * <P>
 * This button will expand between the UNSELECTED and the SELECTED state. The
 * act of pressing the button will expand it further to the PRESSED state.
 */
public class TwistyTriangleUI extends BasicToggleButtonUI implements Icon
{
    /**
     * 120 degrees, the angular spacing between the three vertices of an equilateral triangle
     * around its centre.
     */
    protected static final double TWO_THIRDS_PI = Math.PI * 2.0 / 3.0;

    protected static final int TRIANGLE_SIDE = 8;
    /**
     * Distance from the centre to each vertex: 8 * sqrt(3) / 4 = 2 * sqrt(3), about 3.46 pixels.
     */
    protected static final double TRIANGLE_RADIUS = TRIANGLE_SIDE * java.lang.Math.sqrt(3) / 4;

    /**
     * Each orientation puts vertex 2 at angle theta and vertices 1 and 3 at theta -/+ 120 degrees;
     * screen y grows downward, so PI / 4 makes vertex 2 point down-right.
     */
    protected static final double PRESSED_THETA = Math.PI / 4;
    protected static final double PRESSED_X_1 = TRIANGLE_RADIUS * java.lang.Math.cos(PRESSED_THETA - TWO_THIRDS_PI);
    protected static final double PRESSED_X_2 = TRIANGLE_RADIUS * java.lang.Math.cos(PRESSED_THETA);
    protected static final double PRESSED_X_3 =
        TRIANGLE_RADIUS * java.lang.Math.cos(PRESSED_THETA + TWO_THIRDS_PI);
    protected static final double PRESSED_Y_1 = TRIANGLE_RADIUS * java.lang.Math.sin(PRESSED_THETA - TWO_THIRDS_PI);
    protected static final double PRESSED_Y_2 = TRIANGLE_RADIUS * java.lang.Math.sin(PRESSED_THETA);
    protected static final double PRESSED_Y_3 =
        TRIANGLE_RADIUS * java.lang.Math.sin(PRESSED_THETA + TWO_THIRDS_PI);

    /**
     * PI / 2 puts vertex 2 at (0, 3.46), straight below the centre, so the triangle points down.
     */
    protected static final double SELECTED_THETA = Math.PI / 2;
    protected static final double SELECTED_X_1 = TRIANGLE_RADIUS * java.lang.Math.cos(SELECTED_THETA - TWO_THIRDS_PI);
    protected static final double SELECTED_X_2 = TRIANGLE_RADIUS * java.lang.Math.cos(SELECTED_THETA);
    protected static final double SELECTED_X_3 =
        TRIANGLE_RADIUS * java.lang.Math.cos(SELECTED_THETA + TWO_THIRDS_PI);
    protected static final double SELECTED_Y_1 = TRIANGLE_RADIUS * java.lang.Math.sin(SELECTED_THETA - TWO_THIRDS_PI);
    protected static final double SELECTED_Y_2 = TRIANGLE_RADIUS * java.lang.Math.sin(SELECTED_THETA);
    protected static final double SELECTED_Y_3 =
        TRIANGLE_RADIUS * java.lang.Math.sin(SELECTED_THETA + TWO_THIRDS_PI);

    /**
     * Angle 0 puts vertex 2 at (3.46, 0), pointing right, with vertices 1 and 3 at about (-1.73,
     * -3.0) and (-1.73, 3.0).
     */
    protected static final double UNSELECTED_THETA = 0;
    protected static final double UNSELECTED_X_1 =
        TRIANGLE_RADIUS * java.lang.Math.cos(UNSELECTED_THETA - TWO_THIRDS_PI);
    protected static final double UNSELECTED_X_2 = TRIANGLE_RADIUS * java.lang.Math.cos(UNSELECTED_THETA);
    protected static final double UNSELECTED_X_3 =
        TRIANGLE_RADIUS * java.lang.Math.cos(UNSELECTED_THETA + TWO_THIRDS_PI);
    protected static final double UNSELECTED_Y_1 =
        TRIANGLE_RADIUS * java.lang.Math.sin(UNSELECTED_THETA - TWO_THIRDS_PI);
    protected static final double UNSELECTED_Y_2 = TRIANGLE_RADIUS * java.lang.Math.sin(UNSELECTED_THETA);
    protected static final double UNSELECTED_Y_3 =
        TRIANGLE_RADIUS * java.lang.Math.sin(UNSELECTED_THETA + TWO_THIRDS_PI);

    /**
     * (int) (16 / sqrt(3)) = (int) 9.24 = 9 pixels; getIconHeight reuses it, so the icon is a 9 x
     * 9 square.
     */
    protected static final int ICON_WIDTH = (int) (16 / java.lang.Math.sqrt(3));

    protected static final Border DEFAULT_BORDER = BorderFactory.createEmptyBorder(3, 3, 3, 3);

    /**
     * Shared by every button: createUI returns this one object, which is possible because the UI
     * keeps no per-button fields.
     */
    private static final TwistyTriangleUI buttonUI = new TwistyTriangleUI();

    public static ComponentUI createUI(JComponent c)
    {
        return buttonUI;
    }

    protected TwistyTriangleUI()
    {
    }

    /**
     * Registers this UI as the button's icon, which is how paintIcon and the 9 x 9 size come into
     * play.
     */
    protected void installDefaults(AbstractButton b)
    {
        b.setIcon(this);
        b.setRolloverEnabled(false);
        b.setContentAreaFilled(false);
        super.installDefaults(b);
        
        // Set after super.installDefaults so this 3-pixel empty border replaces whatever border
        // the basic defaults installed.
        b.setBorder(DEFAULT_BORDER);
    }

    /**
     * Minimum and maximum are pinned to the preferred size, so layouts neither shrink nor stretch
     * the twisty.
     */
    public Dimension getMinimumSize(JComponent c)
    {
        return getPreferredSize(c);
    }

    public Dimension getPreferredSize(JComponent c)
    {
        // without text the button is just the size of the icon
        AbstractButton b = (AbstractButton) c;
        // With text the basic layout sizes text plus icon; without it the size is just the icon,
        // e.g. 9 x 9, with no room added for the border insets.
        if (b.getText().length() > 0)
        {
            return super.getPreferredSize(c);
        }
        Icon icon = b.getIcon();
        return new Dimension(icon.getIconWidth(), icon.getIconHeight());
    }

    public Dimension getMaximumSize(JComponent c)
    {
        return getPreferredSize(c);
    }

    /**
     * Picks the vertex set from the button state, offsets it by the icon centre and fills it in
     * the foreground colour, or in the look-and-feel's disabled colour when the button is
     * disabled.
     */
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        AbstractButton button = (AbstractButton) c;
        ButtonModel model = button.getModel();

        // Integer division: for a 9-pixel icon the centre is x + 4, y + 4.
        int centerX = x + (getIconWidth() / 2);
        int centerY = y + (getIconHeight() / 2);

        RenderingHints hints = GraphicsUtilities.getRenderingHints();
        // Hints are added only when the shared set is non-null and non-empty; this requires g to
        // be a Graphics2D.
        if (hints != null && !hints.isEmpty())
        {
            ((Graphics2D) g).addRenderingHints(hints);
        }

        int[] xpoints, ypoints;
        // Pressed is tested before selected, so while the mouse is down the diagonal shape shows
        // whatever the selection is.
        if (model.isPressed())
        {
            // Each coordinate is truncated after adding the centre, e.g. the unselected vertex 2
            // at x = 0 becomes (int) (4 + 3.46) = 7.
            xpoints = new int[]
            { (int) (centerX + PRESSED_X_1), (int) (centerX + PRESSED_X_2),(int)( centerX + PRESSED_X_3) };
            ypoints = new int[]
            { (int) (centerY + PRESSED_Y_1), (int) (centerY + PRESSED_Y_2), (int)(centerY + PRESSED_Y_3) };
        }
        else if (button.isSelected())
        {
            xpoints = new int[]
            { (int) (centerX + SELECTED_X_1), (int) (centerX + SELECTED_X_2), (int)(centerX + SELECTED_X_3) };
            ypoints = new int[]
            { (int) (centerY + SELECTED_Y_1), (int) (centerY + SELECTED_Y_2), (int)(centerY + SELECTED_Y_3) };
        }
        else
        {
            xpoints = new int[]
            { (int) (centerX + UNSELECTED_X_1), (int) (centerX + UNSELECTED_X_2), (int)(centerX + UNSELECTED_X_3) };
            ypoints = new int[]
            { (int) (centerY + UNSELECTED_Y_1), (int) (centerY + UNSELECTED_Y_2), (int)(centerY + UNSELECTED_Y_3) };
        }

        if (c.isEnabled())
        {
            g.setColor(c.getForeground());
        }
        else
        {
            g.setColor(UIManager.getColor("ToggleButton.disabledBackground"));
        }
        g.fillPolygon(xpoints, ypoints, 3);
    }

    public int getIconWidth()
    {
        return ICON_WIDTH;
    }

    /**
     * Height equals width, keeping the icon square.
     */
    public int getIconHeight()
    {
        return getIconWidth();
    }
}
