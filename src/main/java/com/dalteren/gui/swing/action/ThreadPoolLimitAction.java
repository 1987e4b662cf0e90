/*
 * Opens a small dialog for editing the thread pool limit. actionPerformed finds the Frame that
 * owns the triggering component, falling back to the debug frame, and builds a LimitDialog on it.
 * The dialog fills a spinner from ThreadPool.getPoolLimit. Only when OK is pressed does it write
 * the spinner's value back with ThreadPool.setPoolLimit; Cancel leaves the limit unchanged.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.BoundedRangeComponent;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.SpinnerFactory;
import com.dalteren.util.ThreadPool;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.WindowConstants;

public class ThreadPoolLimitAction extends AbstractAction
{
    public ThreadPoolLimitAction()
    {
        super("thread-pool-limit");
    }

    public void actionPerformed(ActionEvent evt)
    {
        Object source = evt.getSource();
        Frame parentFrame = null;
        if (source instanceof Component) {
            // Walks up the containment tree, but at a JPopupMenu it moves to the popup's invoker
            // instead of its parent, so an item inside a popup still reaches the frame that opened
            // the popup. The loop stops at the first Frame or when no ancestor is left.
            for (Component c = (Component)source; c != null && parentFrame == null; c = c instanceof JPopupMenu ? ((JPopupMenu)c).getInvoker() : c.getParent()) {
                if (c instanceof Frame) {
                    parentFrame = (Frame)c;
                }
            }
        }
        // A source that is not a component, or that has no Frame ancestor, gets the debug frame as
        // owner.
        if (parentFrame == null) {
            parentFrame = CDebug.getDebugFrame();
        }
        new LimitDialog(parentFrame);
    }

    /**
     * Builds, sizes, positions and shows itself in its constructor, so creating one is all a
     * caller does. It is also the listener for both of its buttons.
     */
    private static class LimitDialog extends CGenericDialog implements ActionListener
    {
        private final JButton ok;
        private final BoundedRangeComponent limitStepper;

        LimitDialog(Frame parent)
        {
            super(parent, GUIResources.getText("title", "Thread Pool Limit"), true);
            this.ok = new JButton(GUIResources.getText("button", "OK"));
            setModality(this, CGenericDialog.DOCUMENT_MODAL, true);
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

            JPanel contentPane = new CGenericPanel();
            contentPane.setOpaque(true);
            // The label row, spinner row and button row stack top to bottom.
            contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
            contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            Container pane = new Container();
            pane.setLayout(new FlowLayout(FlowLayout.LEADING));
            pane.add(new JLabel(GUIResources.getText("label", "Choose a limit for the Thread Pool (0 turns pooling off):")));
            contentPane.add(pane);

            // A negative limit from the pool is shown as 0, which keeps the starting value inside
            // the spinner's range of 0 to Integer.MAX_VALUE.
            int poolLimit = Math.max(0, ThreadPool.getPoolLimit());
            this.limitStepper = SpinnerFactory.createNumberSpinner(poolLimit, 0, Integer.MAX_VALUE);
            pane = new Container();
            pane.setLayout(new FlowLayout(FlowLayout.CENTER));
            pane.add(this.limitStepper.getComponent());
            contentPane.add(pane);

            Box buttonPane = new Box(BoxLayout.LINE_AXIS);
            JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
            layoutConfirmationButtons(buttonPane, this.ok, cancel);
            contentPane.add(buttonPane);

            setContentPane(contentPane);
            // Pressing Enter acts as OK, so the spinner's value is applied.
            getRootPane().setDefaultButton(this.ok);
            cancel.addActionListener(this);
            this.ok.addActionListener(this);
            initCancelButton(cancel);

            setResizable(false);
            pack();
            WindowPositioner.setLocationRelativeTo(parent, this);
            // Made visible last, so the content, size and position are settled before the window
            // appears.
            setVisible(true);
        }

        public void actionPerformed(ActionEvent evt)
        {
            Object source = evt.getSource();
            // Only OK applies the value; the Cancel button also reaches this method and just
            // closes the dialog.
            if (source == this.ok) {
                int limit = ((Number)this.limitStepper.getValue()).intValue();
                ThreadPool.setPoolLimit(limit);
            }
            // Both buttons hide and release the dialog; it is not reused.
            setVisible(false);
            dispose();
        }
    }
}
