/*
 * Builds a labeled color swatch: a label or radio button in front of a borderless button whose
 * icon paints the current color. Clicking an editable swatch opens a modal color chooser, and its
 * OK choice replaces the swatch color. originalColor keeps the last value set in code so callers
 * can compare. A shared mouse handler mirrors presses, releases and rollovers between the front
 * component and the swatch and links their clicks, so the pair acts as one control. Layout is a
 * plain row, or a tabular layout with a fixed label column when alignColorWidth is positive.
 */
package com.dalteren.gui.swing;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;


public class ColorButton  extends Container  implements ActionListener
{
    /**
     * frontComponent is a JLabel or a JRadioButton, fixed at construction; font, colors and
     * enabling are routed to it.
     */
    protected final JComponent frontComponent;
    protected final ColorSwatch colorSwatch;
    protected String labelText;
    protected Color originalColor;
    /**
     * A read-only button gets no chooser listener and no tooltip, and reports itself not
     * selectable to the mouse handler.
     */
    protected boolean colorReadOnly;

    //==============================================================================================================

    public ColorButton(String labelStr, Color color)
    {
        this(labelStr, color, false, false, 0);
    }

    public ColorButton(String labelStr, Color color, boolean _colorReadOnly, int alignColorWidth)
    {
        this(labelStr, color, _colorReadOnly, false, alignColorWidth);
    }

    public ColorButton(String labelStr, Color color,
                       boolean _colorReadOnly, boolean _useRadioFront,
                       int alignColorWidth)
    {
        TabularLayout tbLayout = null;
        // An alignColorWidth of zero or less selects a horizontal box layout. Positive values use
        // TabularLayout with a fixed first-column width.
        if (alignColorWidth <= 0)  setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        else
        {
            tbLayout = new TabularLayout(this, 4, 5);
            setLayout(tbLayout);
        }

        colorReadOnly = _colorReadOnly;
        labelText = labelStr;
        colorSwatch = new ColorSwatch(color);
        JButton button = new JButton(colorSwatch);

        if (_useRadioFront)
        {
            JRadioButton radio = new JRadioButton(labelStr);
            frontComponent = radio;
        }
        else
        {
            JLabel label = new JLabel(labelStr);
            frontComponent = label;
            label.setLabelFor(button);
        }

        InternMouseHandler internListener = new InternMouseHandler(this, frontComponent, button);
        button.addMouseListener(internListener);
        frontComponent.addMouseListener(internListener);

        if (alignColorWidth <= 0)
        {
            // Leading glue pushes the label and swatch to the right edge of the row.
            add(Box.createHorizontalGlue());
            add(frontComponent);
            add(Box.createHorizontalStrut(2));
            add(button);
        }
        else if (tbLayout != null)
        {
            int minWidth = GraphicsUtilities.getTextWidth(labelStr, frontComponent.getFont());
            // The label column is widened to at least the text width plus 5, so asking for 40 with
            // 60-pixel text gives 65.
            if (alignColorWidth < minWidth + 5) { alignColorWidth = minWidth + 5;  }

            tbLayout.addComponent(0, frontComponent);
            tbLayout.addComponent(0, button);
            tbLayout.addComponent(0, new Box(BoxLayout.LINE_AXIS));
            tbLayout.setColumnWidth(0, alignColorWidth);
            // The swatch column is one pixel wider than the 30-pixel swatch icon, 31 in all.
            int colorBtnWidth = 1 + colorSwatch.getIconWidth();
            tbLayout.setColumnWidth(1, colorBtnWidth);
        }

        // getColor can be overridden, and an override runs here before the subclass's own fields
        // are initialized.
        originalColor = getColor();

        if (!colorReadOnly)  button.addActionListener(this);

        frontComponent.setFont(button.getFont());

        // Make the button look like a colored icon instead of a button...
        button.setBorder(BorderFactory.createEmptyBorder());
        button.putClientProperty("JButton.buttonType", "square");
        button.setContentAreaFilled(false);
        button.setHorizontalAlignment(SwingConstants.TRAILING);

        Insets margin = new Insets(0, 0, 0, 0);
        Insets insets = button.getInsets();
        // On the Mac the margin is first zeroed to read the look and feel's insets. Each side's
        // margin is then the smallest inset minus that side's inset, so insets of 4, 6, 4, 6 (top,
        // left, bottom, right) give margins 0, -2, 0, -2.
        if (CUtils.isMac)
        {
            button.setMargin(margin);  // Zeros on all sides to read initial value
            insets = button.getInsets();
            if (insets != null)
            {
                int minInset = Math.min(insets.left,
                    Math.min(insets.right, Math.min(insets.bottom, insets.top)));
                margin.top = minInset - insets.top;
                margin.bottom = minInset - insets.bottom;
                margin.left = minInset - insets.left;
                margin.right = minInset - insets.right;
            }
        }
        else
        {
            margin.left = 2;
        }
        button.setMargin(margin);

        if (!colorReadOnly) { button.setToolTipText(GUIResources.getText("tooltip", "Click to choose color")); }
    }

    //==============================================================================================================
    // Inner Classes
    //==============================================================================================================

    protected static class InternMouseHandler  implements MouseListener
    {
        final ColorButton  parent;
        final JComponent  frontComp;
        final JButton  colorButton;
        /**
         * Records which component a mirrored event came from, so forwarding stops after it bounces
         * back.
         */
        JComponent eventStartComp;

        public InternMouseHandler(ColorButton _parent, JComponent _frontComp, JButton cbutton)
        {
            eventStartComp = null;
            parent = _parent;
            frontComp = _frontComp;
            colorButton = cbutton;
        }

        public void mouseClicked(MouseEvent event)
        {
            if (event.getSource() == colorButton)
            {
                boolean b = false;
                // When the swatch is editable, its own selection is flipped and its old state, b,
                // drives the front button. Otherwise the front button's own state is used.
                if (parent.isColorButtonSelectable())
                {
                    b = colorButton.isSelected();
                    colorButton.setSelected(!b);
                    // The mouse press on the swatch already fires its action listeners, which for
                    // an editable swatch include actionPerformed below.
                }
                if (frontComp instanceof AbstractButton)
                {
                    AbstractButton frontButton = (AbstractButton)frontComp;
                    if (!parent.isColorButtonSelectable())  b = frontButton.isSelected();
                    frontButton.setSelected(!b);
                    frontButton.doClick();
                }
            }
            else if (event.getSource() == frontComp)
            {
                // A click on the front flips the front button if it is one. When the swatch is
                // editable it then flips and clicks the swatch, which opens the chooser; with a
                // plain label the swatch's own state is flipped.
                boolean b = false;
                if (frontComp instanceof AbstractButton)
                {
                    AbstractButton frontButton = (AbstractButton)frontComp;
                    b = frontButton.isSelected();
                    frontButton.setSelected(!b);
                    frontButton.doClick();
                }
                if (parent.isColorButtonSelectable())  
                {
                    if (!(frontComp instanceof AbstractButton))  b = colorButton.isSelected();
                    colorButton.setSelected(!b);
                    colorButton.doClick();
                }
            }
        }

        private void forwardMouseEvent(MouseEvent event)
        {
            // Tracing a press on the front: it is copied to the swatch with eventStartComp set to
            // the front. The swatch's listener copies it back to the front, whose listener matches
            // neither branch and clears eventStartComp, ending the chain.
            if (frontComp != null &&
                event.getSource() == frontComp &&
                (eventStartComp == null || eventStartComp == colorButton))
            {
                // X is shifted by the source's x position within the parent; Y is kept as is.
                MouseEvent newEvent = new MouseEvent(colorButton,
                    event.getID(), event.getWhen(), event.getModifiers(),
                    event.getX() - frontComp.getX(), event.getY(),
                    event.getClickCount(), event.isPopupTrigger());
                if (eventStartComp == null)  eventStartComp = frontComp;
                colorButton.dispatchEvent(newEvent);
            }
            else if (event.getSource() == colorButton &&
                (eventStartComp == null || eventStartComp == frontComp))
            {
                MouseEvent newEvent = new MouseEvent(frontComp,
                    event.getID(), event.getWhen(), event.getModifiers(),
                    event.getX() - colorButton.getX(), event.getY(),
                    event.getClickCount(), event.isPopupTrigger());
                if (eventStartComp == null)  eventStartComp = colorButton;
                frontComp.dispatchEvent(newEvent);
            }
            else  eventStartComp = null;

        }

        public void mousePressed(MouseEvent event)
        {
            forwardMouseEvent(event);
        }

        public void mouseReleased(MouseEvent event)
        {
            forwardMouseEvent(event);
        }

        public void mouseEntered(MouseEvent event)
        {
            forwardMouseEvent(event);
        }

        public void mouseExited(MouseEvent event)
        {
            forwardMouseEvent(event);
        }
    }

    //==============================================================================================================

    public static class ColorSwatch  implements Icon
    {
        private Color color;
        private Color disabledColor;
        private boolean enabled = true;

        ColorSwatch(Color c)
        {
            setColor(c);
        }

        public void setColor(Color c)  {  color = c;  disabledColor = null;  }

        public Color getColor()  {  return color;  }

        public void setEnabled(boolean b)  {  enabled = b;  }

        public boolean isEnabled()  {  return enabled;  }

        public int getIconWidth()  {  return 30;  }

        public int getIconHeight()  {  return 20;  }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // The icon fills the component less a margin of x on left and right and y on top and
            // bottom. It paints a black rectangle, then the color inset by one pixel, leaving a
            // 1-pixel black frame.
            int w = c.getWidth() - 2 * x;
            int h = c.getHeight() - 2 * y;
            g.setColor(Color.black);
            g.fillRect(x, y, w, h);
            Color fg;
            if (isEnabled())  fg = color;
            else
            {
                // The darker disabled color is computed on the first disabled paint and cached
                // until setColor clears it.
                if (disabledColor == null)  disabledColor = calculateDisabledColor(color);
                fg = disabledColor;
            }
            g.setColor(fg);
            g.fillRect(x + 1, y + 1, w - 2, h - 2);
        }

        private static Color calculateDisabledColor(Color c)
        {
            // A null color is treated as black. Halving brightness turns pure red at brightness
            // 1.0 into 128, 0, 0.
            if (c == null)  c = Color.black;
            float[] hsb = Color.RGBtoHSB(
                c.getRed(), c.getGreen(), c.getBlue(), null);
            hsb[2] /= 2;  // Darken brightness by half
            return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
        }
    }
    
    //**************************************************************************************************************
    // Getter / Setter methods
    //**************************************************************************************************************

    public JComponent getFrontComponent()  {  return frontComponent;  }

    public void setEnabled(boolean b)
    {
        // The swatch and every child take the container's resulting enabled state, so the swatch
        // paints its darkened variant.
        super.setEnabled(b);
        final boolean enabled = isEnabled();
        // colorSwatch should be immediately disabled...
        colorSwatch.setEnabled(enabled);
        {
            final Component[] children = getComponents();
            for (final Component child : children)  {  child.setEnabled(enabled);  }
        }
    }

    public void setBackground(Color bkColor)
    {
        // Background and foreground go only to the front component, leaving the swatch unchanged,
        // and are ignored when no label text was given.
        if (labelText != null && frontComponent != null)  frontComponent.setBackground(bkColor);
    }

    public void setForeground(Color foreColor)
    {
        if (labelText != null && frontComponent != null)  frontComponent.setForeground(foreColor);
    }

    public String getText()  {  return labelText;  }

    public void setFont(Font f)  {  frontComponent.setFont(f);  }

    public Font getFont()  {  return frontComponent.getFont();  }

    public Color getOriginalColor()  {  return originalColor;  }

    public void setColor(Color color)
    {
        // Setting the color in code also resets originalColor, while a chooser choice changes only
        // the swatch. Comparing getColor with getOriginalColor therefore reveals a user edit.
        originalColor = color;
        colorSwatch.setColor(color);
    }

    public Color getColor()  {  return colorSwatch.getColor();  }

    public void actionPerformed(final ActionEvent e)
    {
        Color current = getColor();
        // The chooser starts from the current color, or black when that is null. OK replaces the
        // swatch color only if a non-null, different color was chosen; cancel leaves it.
        final JColorChooser pane = new JColorChooser((current != null) ? current : Color.black);

        // Call the createDialog method, providing an OK listener and a null cancel listener...
        final JDialog dialog = JColorChooser.createDialog(SwingUtilities.windowForComponent(this),
            getText(), true, pane,
            new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    Color c = pane.getColor();
                    if (c != null && !c.equals(current))  { colorSwatch.setColor(c);  repaint();  }
                }
            }, null);

        CGenericDialog.setModality(dialog, CGenericDialog.DOCUMENT_MODAL, true);

        // Cancel the dialog when ESC or Cmd-. are pressed...
        ActionMap actions = pane.getActionMap();
        // WHEN_IN_FOCUSED_WINDOW lets Escape cancel from anywhere in the dialog, and on the Mac
        // also period with MenuBuilder.META_KEY. The cancel action hides and disposes the dialog.
        InputMap inputMap = pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        final String cancel = "cancel";
        Action cancelAction = new AbstractAction(cancel) {
            public void actionPerformed(ActionEvent evt)
            {
                dialog.setVisible(false);
                dialog.dispose();
            }
        };
        actions.put(cancel, cancelAction);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancel);
        if (CUtils.isMac)
        {
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, MenuBuilder.META_KEY), cancel);
        }

        dialog.setVisible(true);
    }

    /**
     * Only editable swatches take part in selection toggling in the mouse handler.
     */
    boolean isColorButtonSelectable()  {  return !colorReadOnly;  }
}
