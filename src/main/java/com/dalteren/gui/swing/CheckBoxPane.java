/*
 * Pane whose check box, shown in its border, decides the enablement reported by getEnablement; the
 * box itself is exempt through isEnableExempt. checkEnabled, inherited from EnablePane, is called
 * after each change of the box, on layout and from the item listener. When the box is visible,
 * setBorder wraps the chosen border in a ComponentBorder around the box, and doLayout places the
 * box by hand over the top-left of the border. The listener holds the pane weakly and removes
 * itself once the pane is collected.
 */
package com.dalteren.gui.swing;

import com.dalteren.gui.GraphicsUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.border.Border;

@SuppressWarnings({"WeakerAccess", "JavaDoc"})
public class CheckBoxPane extends EnablePane {
    // Sentinel compared by identity in setBorder; when it is the current border, the
    // ComponentBorder gets no inner border.
    protected final static Border DEFAULT_BORDER = BorderFactory.createEmptyBorder();

    protected boolean checkBoxVisible  = true;
    protected Border border;
    private final JCheckBox enable;

    public CheckBoxPane(String label) {
        super();

        enable = new JCheckBox(label);
        super.add(enable);
        // Selecting the box calls checkEnabled through this listener.
        enable.addItemListener(new CheckBoxPaneItemListener(this));

        setDefaultBorder();
    }

    public void setTitle(String title) {
        enable.setText(title);
        revalidate();
    }

    public String getTitle() {
        return enable.getText();
    }

    public void setSelected(boolean b) {
        // Acts only on a real change; setSelected also fires the item listener, so checkEnabled
        // runs from both paths.
        if (b != enable.isSelected()) {
            enable.setSelected(b);

            checkEnabled();
        }
    }

    public boolean isSelected() {
        return enable.isSelected();
    }

    public void doLayout() {
        checkEnabled();

        // The box is kept hidden while super.doLayout runs, then shown and positioned by hand.
        enable.setVisible(false);

        super.doLayout();
        if (checkBoxVisible) {
            enable.setVisible(true);

            Dimension size = enable.getPreferredSize();
            Border b = getBorder();
            Insets insets = (null == b) ? GraphicsUtilities.EMPTY_INSETS : b.getBorderInsets(this);

            // Placed at preferred size at y 0, shifted right by the border's left inset.
            enable.setBounds(insets.left, 0, size.width, size.height);
        }
    }

    public final void setDefaultBorder() {
        setBorder(DEFAULT_BORDER);
    }

    // Identity check, so setting the same border again does nothing. With the box visible, a null
    // border removes the border, the default sentinel becomes a ComponentBorder with no inner
    // border, and any other border is wrapped as the inner one. With the box hidden, the border is
    // set as given.
    public final void setBorder(Border b) {
        if (b != border) {
            border = b;
            if (checkBoxVisible) {
                setBorderImpl((null == border) ? null : new ComponentBorder(getCheckBox(), (DEFAULT_BORDER == border) ? null : border));
            } else {
                setBorderImpl(border);
            }
        }
    }

    public JCheckBox getCheckBox() {
        return enable;
    }

    public void setCheckBoxVisible(boolean b) {
        if (b != checkBoxVisible) {
            checkBoxVisible = b;

            setBorder(border);
        }

    }

    /**
     * set the pane's border - this method just calls the superclass's setBorder() and is provided
     * to allow subclasses to make any necessary changes before the border is set.
     */
    protected void setBorderImpl(Border b) {
        super.setBorder(b);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    protected final boolean isEnableExempt(Component c) {
        return (c == enable);
    }

    protected final boolean getEnablement() {
        // enable is null until the constructor assigns it, so a call made earlier, such as from
        // the superclass constructor, reports false.
        return (enable != null) && enable.isSelected();
    }

    protected static class CheckBoxPaneItemListener implements ItemListener
    {
        private final Reference<CheckBoxPane> checkBoxPaneRef;

        CheckBoxPaneItemListener(CheckBoxPane pane) {
            checkBoxPaneRef = new WeakReference<CheckBoxPane>(pane);
        }

        public void itemStateChanged(ItemEvent evt) {
            CheckBoxPane pane = checkBoxPaneRef.get();
            // Once the pane is collected, the next event removes this listener from the button
            // that fired it.
            if (null != pane) {
                pane.checkEnabled();
            } else if (evt.getSource() instanceof AbstractButton) {
                ((AbstractButton) evt.getSource()).removeItemListener(this);
            }
        }
    }
}
