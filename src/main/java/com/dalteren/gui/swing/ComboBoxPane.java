/*
 * Shows one of several named panes at a time inside a panel, chosen through a labeled combo box
 * that sits at the top. Panes added with add(comp, name) are registered as cards under that name,
 * and the name is appended to the combo model. Selecting an item reaches itemStateChanged, which
 * asks the private card layout to show the matching card. The combo row (choicePane) is always
 * component 0 and is kept out of the card set. doLayout places it directly, and it is also handed
 * to the panel's border. The card layout treats only indices from 1 upward as cards.
 */
package com.dalteren.gui.swing;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.MutableComboBoxModel;
import javax.swing.border.Border;

/**
 * <code>ComboBoxPane</code> allows the selection between a set of panes.
 */
public class ComboBoxPane extends JPanel implements ItemListener {
    private final JLabel choiceLabel;
    private final JComboBox choice;
    /**
     * Added first, so it stays at index 0; every card-layout method starts scanning at index 1 on
     * that basis.
     */
    private final Container choicePane = new Box(BoxLayout.LINE_AXIS);
    private final MutableComboBoxModel model;
    private final CardLayout layout;

    public ComboBoxPane(String label) {
        // No layout manager yet, so adding choicePane below goes through no card layout and it
        // lands at index 0.
        super(null);

        choiceLabel = new JLabel(label);
        choicePane.add(choiceLabel);
        choicePane.add(Box.createHorizontalStrut(4));
        model = new DefaultComboBoxModel();
        choice = new GenericComboBox(model);
        choiceLabel.setLabelFor(choice);
        choicePane.add(choice);
        add(choicePane);
        choicePane.setSize(choicePane.getPreferredSize());
        ((JComponent) choicePane).setOpaque(true);
        // Calls the superclass directly so the override below does not wrap choicePane a second
        // time.
        super.setBorder(new ComponentBorder(choicePane, null));

        layout = new ComboBoxPaneCardLayout();
        setLayout(layout);
        layout.removeLayoutComponent(choicePane);

        choice.addItemListener(this);
    }

    public void add(Component comp, String name) {
        // With a String constraint this reaches the card layout's addLayoutComponent, which
        // records the card in tab under name. Repeating a name replaces the map entry but leaves
        // two identical entries in the combo model.
        super.add(comp, name);
        model.addElement(name);
    }

    public void doLayout() {
        // Temporarily hide the choice component to let layout properly
        choicePane.setVisible(false);
        super.doLayout();
        choicePane.setVisible(true);
        Dimension size = choicePane.getPreferredSize();
        Insets insets = getInsets();
        // Left inset, y 0, preferred height, with the width capped to the interior: preferred 300
        // in a 250-wide panel with insets 10 and 10 gives 230.
        choicePane.setBounds(insets.left, 0, Math.min(size.width, getWidth() - (insets.left + insets.right)), size.height);
    }

    /**
     * Fires on both deselection and selection; show ignores a card that is already visible and a
     * null or unknown name, so each pair of events switches at most once.
     */
    public void itemStateChanged(ItemEvent evt) {
        layout.show(this, (String)choice.getSelectedItem());
    }

    public void setBorder(Border b) {
        // Null drops the border entirely, including the choice-pane wrapper; any other border is
        // wrapped together with choicePane.
        super.setBorder(b == null ? null : new ComponentBorder(choicePane, b));
    }

    public JComboBox getComboBox() {
        return choice;
    }

    public JLabel getLabel() {
        return choiceLabel;
    }

    /**
     * Card layout with index 0 reserved for choicePane; tab maps each name to its card for show.
     * Each navigation method hides the first visible card at index 1 or above, makes another
     * visible and validates. None of them change the combo selection.
     */
    private class ComboBoxPaneCardLayout extends CardLayout {
        Map<String,Component> tab = new HashMap<>();

        public ComboBoxPaneCardLayout() {
            this(0, 0);
        }

        public ComboBoxPaneCardLayout(final int hgap, final int vgap) {
            super(hgap, vgap);
        }

        @Deprecated
        public void addLayoutComponent(String name, Component comp) {
            // choicePane is never recorded as a card, even if added with a name.
            if (comp != choicePane) {
                synchronized (comp.getTreeLock()) {
                    super.addLayoutComponent(name, comp);
                    tab.put(name, comp);
                }
            }
        }

        public void removeLayoutComponent(Component comp) {
            synchronized (comp.getTreeLock()) {
                super.removeLayoutComponent(comp);
                // Drops each map entry whose value is this exact component, compared by identity.
                for (Iterator<Component> values = tab.values().iterator(); values.hasNext();) {
                    if (values.next() == comp) values.remove();
                }
            }
        }
        public void layoutContainer(Container parent) {
            synchronized (parent.getTreeLock()) {
                Insets insets = parent.getInsets();
                int ncomponents = parent.getComponentCount();
                int hgap = getHgap();
                int vgap = getVgap();
                int left  = hgap + insets.left;
                int top    = vgap + insets.top;
                int width  = parent.getWidth()  - ((hgap*2) + insets.left + insets.right);
                int height = parent.getHeight() - ((vgap*2) + insets.top  + insets.bottom);

                // Every visible card gets the full interior less the gaps on both sides.
                for (int i = 1; i < ncomponents; i++) {
                    Component comp = parent.getComponent(i);
                    if (comp != choicePane && comp.isVisible()) {
                        comp.setBounds(left, top, width, height);
                    }
                }
            }
        }

        void checkParentLayout(Container parent) {
            // Rejects any container whose layout is not this instance.
            if (parent.getLayout() != this)
                throw new IllegalArgumentException("wrong parent for ComboBoxPaneCardLayout");
        }

        public void first(Container parent) {
            synchronized (parent.getTreeLock()) {
                checkParentLayout(parent);
                int ncomponents = parent.getComponentCount();
                for (int i = 1; i < ncomponents; i++) {
                    Component comp = parent.getComponent(i);
                    if (comp != choicePane && comp.isVisible()) {
                        comp.setVisible(false);
                        // Always shows index 1; if no card is visible, the loop finds nothing and
                        // the call changes nothing.
                        comp = parent.getComponent(1);
                        comp.setVisible(true);
                        parent.validate();
                        return;
                    }
                }
            }
        }

        public void next(Container parent) {
            synchronized (parent.getTreeLock()) {
                checkParentLayout(parent);
                int ncomponents = parent.getComponentCount();
                for (int i = 1; i < ncomponents; i++) {
                    Component comp = parent.getComponent(i);
                    if (comp != choicePane && comp.isVisible()) {
                        comp.setVisible(false);
                        // Wraps to index 1: with cards at 1 to 4, next from card 4 shows card 1.
                        comp = parent.getComponent(i + 1 < ncomponents ? i + 1 : 1);
                        comp.setVisible(true);
                        parent.validate();
                        return;
                    }
                }
            }
        }

        public void previous(Container parent) {
            synchronized (parent.getTreeLock()) {
                checkParentLayout(parent);
                int ncomponents = parent.getComponentCount();
                for (int i = 1; i < ncomponents; i++) {
                    Component comp = parent.getComponent(i);
                    if (comp != choicePane && comp.isVisible()) {
                        comp.setVisible(false);
                        // Wraps to the last index: with cards at 1 to 4, previous from card 1
                        // shows card 4.
                        comp = parent.getComponent(i > 1 ? i - 1 : ncomponents - 1);
                        comp.setVisible(true);
                        parent.validate();
                        return;
                    }
                }
            }
        }

        public void last(Container parent) {
            synchronized (parent.getTreeLock()) {
                checkParentLayout(parent);
                int ncomponents = parent.getComponentCount();
                for (int i = 1; i < ncomponents; i++) {
                    Component comp = parent.getComponent(i);
                    if (comp != choicePane && comp.isVisible()) {
                        comp.setVisible(false);
                        comp = parent.getComponent(ncomponents - 1);
                        comp.setVisible(true);
                        parent.validate();
                        return;
                    }
                }
            }
        }

        public void show(Container parent, String name) {
            synchronized (parent.getTreeLock()) {
                checkParentLayout(parent);
                Component next = tab.get(name);
                // An unknown name, including null from an empty combo, or a card already showing
                // returns without validating.
                if (next == null || next.isVisible()) return;
                int ncomponents = parent.getComponentCount();
                for (int i = 1; i < ncomponents; i++) {
                    Component comp = parent.getComponent(i);
                    if (comp != choicePane && comp.isVisible()) {
                        comp.setVisible(false);
                        // Only the first visible card is hidden, since the navigation methods keep
                        // one card visible at a time.
                        break;
                    }
                }
                next.setVisible(true);
                parent.validate();
            }
        }
    }

    /**
     * Demo frame with four cards, each a column of eight components of one type, named after that
     * type.
     */
    public static class Test {
        public static void main(String[] args) {
            final JFrame testFrame = new JFrame("ComboBoxPane Test");
            testFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            final ComboBoxPane comboBoxPane = new ComboBoxPane("Component Type:");
            Container box = new Box(BoxLayout.PAGE_AXIS);
            for (int i = 0; i < 8; i++) {
                box.add(new JTextField());
            }
            comboBoxPane.add(box, "JTextField");
            box = new Box(BoxLayout.PAGE_AXIS);
            for (int i = 0; i < 8; i++) {
                box.add(new JLabel("label " + i));
            }
            comboBoxPane.add(box, "JLabel");
            box = new Box(BoxLayout.PAGE_AXIS);
            final ComboBoxModel comboBoxModel = new DefaultComboBoxModel(new Object[] { "Item 1", "Item the second", "Third item", "Some other item"});
            for (int i = 0; i < 8; i++) {
                box.add(new JComboBox(comboBoxModel));
            }
            comboBoxPane.add(box, "JComboBox");
            box = new Box(BoxLayout.PAGE_AXIS);
            for (int i = 0; i < 8; i++) {
                box.add(new JButton("Button " + i));
            }
            comboBoxPane.add(box, "JButton");

            final JPanel contentPane = new CGenericPanel(new BorderLayout(0, 0));
            contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            contentPane.add(comboBoxPane);
            testFrame.setContentPane(contentPane);
            testFrame.pack();
            testFrame.setVisible(true);
        }
    }
}
