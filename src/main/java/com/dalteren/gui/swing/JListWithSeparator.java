/*
 * Lets a JList show separator rows that the user can neither select nor reach with the up and down
 * arrow keys. An element counts as a separator when the list's SeparatorIdentifier says so; the
 * default identifier matches only the shared DEFAULT_SEPARATOR instance, by identity. The renderer
 * draws such elements as a popup-menu separator. The selection model ignores any selection, anchor
 * or lead change that targets one, and updateUI replaces the row-moving key actions with versions
 * that step over separator rows. Selection is fixed to single selection.
 */
package com.dalteren.gui.swing;

import com.dalteren.CUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.plaf.UIResource;

/**
 * JListWithSeparator adds the ability to add separators to a List.
 * This list is a subclass of JList with the added capability to define
 * separator entries.
 *
 * By default, only the DEFAULT_SEPARATOR entry is treated as a separator.
 *
 */
public class JListWithSeparator extends JList
{
    /**
     * Matched by identity, so the model must hold this exact object wherever a separator row is
     * wanted; another Separator instance is shown as an ordinary row.
     */
    public final static Object DEFAULT_SEPARATOR = new JPopupMenu.Separator();
    /**
     * Must not be null, because isSeparator calls it without a check; every constructor sets the
     * default.
     */
    protected SeparatorIdentifier separatorIdentifier;

    public interface SeparatorIdentifier
    {
        public boolean isSeparator(Object value);
    }

    protected static class DefaultSeparatorIdentifier implements SeparatorIdentifier
    {
        public boolean isSeparator(Object value) {
            return value == DEFAULT_SEPARATOR;
        }
    }

    public JListWithSeparator() {
        super();
        separatorIdentifier = new DefaultSeparatorIdentifier();
    }

    public JListWithSeparator(ListModel dataModel) {
        super(dataModel);
        separatorIdentifier = new DefaultSeparatorIdentifier();
    }

    public JListWithSeparator(Object listData[]) {
        super(listData);
        separatorIdentifier = new DefaultSeparatorIdentifier();
    }

    public JListWithSeparator(Vector<?> listData) {
        super(listData);
        separatorIdentifier = new DefaultSeparatorIdentifier();
    }

    public SeparatorIdentifier getSeparatorIdentifier() {
        return separatorIdentifier;
    }

    public void setSeparatorIdentifier(SeparatorIdentifier newSeparatorIdentifier) {
        // Revalidates only when the identifier actually changes, because rows may turn into
        // separators or back and need a new layout.
        if(newSeparatorIdentifier != separatorIdentifier) {
            separatorIdentifier = newSeparatorIdentifier;
            revalidate();
        }
    }

    public boolean isSeparator(Object value) {
        return separatorIdentifier.isSeparator(value);
    }

    public void updateUI() {
        ListCellRenderer cellRenderer = getCellRenderer();

        // A renderer the application set (not a UIResource) is kept. A missing renderer or one
        // from the look-and-feel is replaced. SeparatorRenderer is not a UIResource, so once
        // installed it survives later look-and-feel changes.
        if ((cellRenderer == null) || (cellRenderer instanceof UIResource)) {
            setCellRenderer(getDefaultCellRenderer());
        }

        super.updateUI();

        // Runs after super.updateUI so the look-and-feel is in place first; entries in the list's
        // own ActionMap take precedence over the look-and-feel's actions of the same name. All
        // three variants of each direction get the same one-row move, because the actions ignore
        // their name.
        ActionMap am = getActionMap();
        String[] nextActionNames = {"selectNextRow", "selectNextRowExtendSelection", "selectNextRowChangeLead"};

        for(String actionName : nextActionNames) {
            am.put(actionName, new SelectNextRowAction(actionName));
        }

        String[] prevActionNames = {"selectPreviousRow", "selectPreviousRowExtendSelection", "selectPreviousRowChangeLead"};

        for(String actionName : prevActionNames) {
            am.put(actionName, new SelectPreviousRowAction(actionName));
        }
    }

    /**
     * JList's constructor calls this, so every instance gets the separator-aware model.
     */
    protected ListSelectionModel createSelectionModel() {
        return new SeparatorSelectionModel(this);
    }

    protected ListCellRenderer getDefaultCellRenderer() {
        return new SeparatorRenderer();
    }

    public static class SeparatorRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component c;

            // When the list is a plain JList, every value is rendered normally.
            if((list instanceof JListWithSeparator) && ((JListWithSeparator)list).isSeparator(value)) {
                c = new JPopupMenu.Separator();
                // On Windows the separator row is given a 2 by 2 preferred size; elsewhere the
                // Separator's own preferred size is used.
                if(CUtils.isWindows) {
                    c.setPreferredSize(new Dimension(2, 2));
                }
            }
            else {
                c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }

            return c;
        }
    }

    protected static class SeparatorSelectionModel extends DefaultListSelectionModel {
        private final JList list;

        SeparatorSelectionModel(JList l) {
            // Holds the list rather than its model, so each check reads list.getModel() at call
            // time and follows a model swapped in later.
            list = l;
        }

        public int getSelectionMode() {
            // only single selection is supported
            return SINGLE_SELECTION;
        }

        /**
         * Any mode other than SINGLE_SELECTION throws, so calling setSelectionMode with a
         * multiple-selection mode on the list fails.
         */
        public void setSelectionMode(int selectionMode) {
            if (selectionMode != SINGLE_SELECTION)
                throw new IllegalStateException("SeparatorSelectionModel only supports SINGLE_SELECTION mode.");
            super.setSelectionMode(selectionMode);
        }

        public void setSelectionInterval(int index0, int index1) {
            ListModel model = list.getModel();
            Object value = model.getElementAt(index1);

            // Only index1 counts, so the interval collapses to one row; for example, (2, 5)
            // selects just row 5. If that row is a separator the call is dropped and the old
            // selection stays.
            if(!isSeparator(value)) {
                super.setSelectionInterval(index1, index1);
            }
        }

        public void addSelectionInterval(int index0, int index1) {
            ListModel model = list.getModel();
            Object value = model.getElementAt(index1);

            if(!isSeparator(value)) {
                super.addSelectionInterval(index1, index1);
            }
        }

        public void setAnchorSelectionIndex(int anchorIndex) {
            ListModel model = list.getModel();
            Object value = model.getElementAt(anchorIndex);

            // Dropping anchor and lead moves onto a separator keeps them on the last real row.
            if(!isSeparator(value)) {
                super.setAnchorSelectionIndex(anchorIndex);
            }
        }

        public void moveLeadSelectionIndex(int leadIndex) {
            ListModel model = list.getModel();
            Object value = model.getElementAt(leadIndex);

            if(!isSeparator(value)) {
                super.moveLeadSelectionIndex(leadIndex);
            }
        }

        public void setLeadSelectionIndex(int leadIndex) {
            ListModel model = list.getModel();
            Object value = model.getElementAt(leadIndex);

            if(!isSeparator(value)) {
                super.setLeadSelectionIndex(leadIndex);
            }
        }

        public boolean isSelectedIndex(int index) {
            ListModel model = list.getModel();
            Object value = model.getElementAt(index);

            // Even if the superclass state marks a separator as selected, it is reported as
            // unselected, so the renderer never gets isSelected true for it.
            return !isSeparator(value) && super.isSelectedIndex(index);
        }

        protected boolean isSeparator(Object value) {
            // For a plain JList nothing is a separator, and the model behaves like a
            // single-selection DefaultListSelectionModel.
            return (list instanceof JListWithSeparator) && ((JListWithSeparator)list).isSeparator(value);
        }
    }

    protected static class SelectNextRowAction extends AbstractAction
    {
        SelectNextRowAction(String name) {
            super(name);
        }

        public void actionPerformed(ActionEvent evt) {
            Object source = evt.getSource();

            if(source instanceof JList) {
                JList list = (JList)source;
                int index = list.getSelectedIndex();
                ListModel model = list.getModel();
                int size = model.getSize();
                int newIndex = -1;

                // With no selection the first row is chosen, even when it is a separator; in that
                // case the selection model ignores it and nothing gets selected.
                if(index == -1) {
                    if(size > 0) {
                        newIndex = 0;
                    }
                }
                else if(size == 1) {
                    newIndex = 0;
                }
                else {
                    // Walks down past separators. For example, with row 1 selected, rows 2 and 3
                    // separators, and size 5, the result is 4. If the walk reaches size, as it
                    // does from the last row, JList.setSelectedIndex ignores an index at or beyond
                    // the size, so the selection stays.
                    newIndex = index + 1;

                    if(list instanceof JListWithSeparator) {
                        JListWithSeparator listWithSeparator = (JListWithSeparator)list;

                        while((newIndex < size) && (listWithSeparator.isSeparator(model.getElementAt(newIndex)))) {
                            newIndex++;
                        }
                    }
                }

                if(newIndex >= 0) {
                    list.setSelectedIndex(newIndex);
                    list.ensureIndexIsVisible(newIndex);
                }
            }
        }
    }

    protected static class SelectPreviousRowAction extends AbstractAction
    {
        SelectPreviousRowAction(String name) {
            super(name);
        }

        public void actionPerformed(ActionEvent evt) {
            Object source = evt.getSource();

            if(source instanceof JList) {
                JList list = (JList)source;
                int index = list.getSelectedIndex();
                ListModel model = list.getModel();
                int size = model.getSize();
                int newIndex = -1;

                // With no selection the last row is chosen; as in the next-row action, a separator
                // there selects nothing.
                if(index == -1) {
                    if(size > 0) {
                        newIndex = size - 1;
                    }
                }
                else if(size == 1) {
                    newIndex = 0;
                }
                else {
                    // Walks up past separators. For example, with row 3 selected and rows 2 and 1
                    // separators, the result is 0. If only separators lie above, newIndex ends at
                    // -1 and the check below leaves the selection unchanged.
                    newIndex = index - 1;

                    if(list instanceof JListWithSeparator) {
                        JListWithSeparator listWithSeparator = (JListWithSeparator)list;

                        while((newIndex >= 0) && (listWithSeparator.isSeparator(model.getElementAt(newIndex)))) {
                            newIndex--;
                        }
                    }
                }

                if(newIndex >= 0) {
                    list.setSelectedIndex(newIndex);
                    list.ensureIndexIsVisible(newIndex);
                }
            }
        }
    }
}
