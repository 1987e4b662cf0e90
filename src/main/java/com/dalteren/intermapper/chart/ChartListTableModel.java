package com.dalteren.intermapper.chart;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.treetable.DefaultListTreeTableModel;
import com.dalteren.gui.swing.treetable.ListTreeTableModel;
import com.dalteren.gui.swing.treetable.TreeTableModel;
import com.dalteren.intermapper.KaliList;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.TreeListEntry;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/** A TreeTableModel for the ListModel full of ChartListEntry objects. */
public class ChartListTableModel extends DefaultListTreeTableModel {

    /** The column number that lists names. */
    public static final int NAME_COLUMN = 0;

    /** The column number that lists the dates on which each entry was created. */
    public static final int DATE_COLUMN = NAME_COLUMN + 1;

    /** The column number that lists the targets for each entry. */
    public static final int TARGET_COLUMN = DATE_COLUMN + 1;

    /** The column number that lists the types for datasets. */
    public static final int TYPE_COLUMN = TARGET_COLUMN + 1;

    /** The column number that lists the file names for datasets. */
    public static final int FILE_COLUMN = TYPE_COLUMN + 1;

    // The manager for charts

    private final ChartManager chartManager;

    /** Creates a new ChartListTableModel. */
    public ChartListTableModel(final ListModel model, final ChartManager chartMgr) {
        // Chart trees use no name separator, so the root gets an empty one; this matches
        // getNodeSeparator.
        super(model, "");
        chartManager = chartMgr;
    }

    /** Returns 5; the number of columns supported by this model. */
    @Override
    public int getColumnCount() {
        // Must stay equal to the number of column constants, NAME_COLUMN through FILE_COLUMN,
        // which are 0 to 4.
        return 5;
    }

    /** Returns the name for the specified column. */
    @Override
    public String getColumnName(final int column) {
        String name;

        switch (column) {
        case NAME_COLUMN:
            name = GUIResources.getText("column", "Charts");
            break;
        case DATE_COLUMN:
            name = GUIResources.getText("column", "Creation Date"); //$NON-NLS-1$
            break;
        case TARGET_COLUMN:
            name = GUIResources.getText("column", "Source"); //$NON-NLS-1$
            break;
        case TYPE_COLUMN:
            name = GUIResources.getText("column", "Type");
            break;
        case FILE_COLUMN:
            name = GUIResources.getText("column", "File");
            break;
        default:
            name = ""; //$NON-NLS-1$
            break;
        }

        return name;
    }

    /** Returns the class of objects that will be returned by getValueAt(). */
    @Override
    public Class<?> getColumnClass(final int column) {
        Class<?> clazz;

        switch (column) {
        case NAME_COLUMN:
            // The name column reports TreeTableModel.class, while the other columns report the
            // type getValueAt returns for them.
            clazz = TreeTableModel.class;
            break;
        case DATE_COLUMN:
            // getValueAt returns a Long here, or null when the date is not positive.
            clazz = Long.class;
            break;
        case TARGET_COLUMN:
            clazz = Object.class;
            break;
        case TYPE_COLUMN:
            clazz = String.class;
            break;
        case FILE_COLUMN:
            clazz = String.class;
            break;
        default:
            clazz = super.getColumnClass(column);
            break;
        }

        return clazz;
    }

    /** Returns the value of the specified column for the chart or dataset wrapped by the specified node. */
    @Override
    public Object getValueAt(final Object node, final int columnIndex) {
        Object value;
        // Nodes of any other type give null in every column.
        if (node instanceof ChartListNode) {
            value = ((ChartListNode)node).getUserObject();
        }
        else {
            value = null;
        }
        if (value instanceof ChartListEntry) {
            ChartListEntry chart = (ChartListEntry)value;
            switch (columnIndex) {
            // The name column returns the chart entry itself rather than a String.
            case NAME_COLUMN:
                break;
            case DATE_COLUMN:
                long date = chart.getCreationDate();
                // A date of zero or less counts as unset and gives an empty cell.
                if (date > 0) {
                    value = date;
                }
                else {
                    value = null;
                }
                break;
            // Charts have only a name and a date; every other column is empty.
            default:
                value = null;
                break;
            }
        }
        else if (value instanceof ChartDataSet) {
            ChartDataSet dataset = (ChartDataSet)value;
            switch (columnIndex) {
            case NAME_COLUMN:
                break;
            case DATE_COLUMN:
                long date = dataset.getStartTime();
                if (date > 0) {
                    value = date;
                }
                else {
                    value = null;
                }
                break;
            case TARGET_COLUMN:
                value = dataset.getTarget();
                break;
            case TYPE_COLUMN:
                value = dataset.getTypeName();
                break;
            case FILE_COLUMN:
                value = dataset.getFile();
                break;
            default:
                value = null;
                break;
            }
        }
        return value;
    }

    /** Returns <CODE>true</CODE> if this model is associated with a chart manager and the specified column is the NAME_COLUMN. */
    @Override
    public boolean isCellEditable(final Object node, final int column) {
        // Renaming is only allowed with a chart manager, because setValueAt needs one to pass the
        // new name on.
        return (chartManager != null && column == NAME_COLUMN) || super.isCellEditable(node, column);
    }

    @Override
    public void setValueAt(final Object aValue, final Object node, final int column) {
        // If a name is being set and this model is associated with a chart manager, rename the object.
        if (column == NAME_COLUMN && aValue != null && chartManager != null) {
            TreeNode treeNode;
            ListEntry entry;
            // The node may be a TreeNode or a TreeListEntry, and both are resolved to a node and
            // entry pair. Any other value is ignored.
            if (node instanceof TreeNode) {
                treeNode = (TreeNode)node;
                entry = getListEntry(treeNode);
            }
            else if (node instanceof TreeListEntry) {
                entry = (ListEntry)node;
                treeNode = getNode((TreeListEntry)entry);
            }
            else {
                entry = null;
                treeNode = null;
            }
            if (treeNode != null && entry != null) {
                String newName = aValue.toString();

                String oldName = entry.getName();
                // Null-safe comparison; an unchanged name fires no event and does not call the
                // manager.
                if (oldName == null ? newName != null : !oldName.equals(newName)) {
                    // The local entry is renamed and the change is fired before the chart manager
                    // is told.
                    entry.setName(newName);
                    fireTreeNodeChanged(treeNode);

                    if (entry instanceof ChartListEntry) {
                        chartManager.renameChart(entry.getID(), newName);
                    }
                    else if (entry instanceof ChartDataSet) {
                        // Renaming a dataset needs its chart's ID, which comes from the parent
                        // node. If the parent does not wrap a chart, only the local name changes.
                        TreeNode parentNode = treeNode.getParent();
                        ListEntry parentEntry = getListEntry(parentNode);
                        if (parentEntry instanceof ChartListEntry) {
                            chartManager.renameDataSet(parentEntry.getID(), entry.getID(), newName);
                        }
                    }
                }
            }
        }
    }

    /** Returns the ListEntry wrapped by the specified node. */
    @Override
    public ListEntry getListEntry(final TreeNode node) {
        ListEntry entry;

        if (node instanceof ChartListNode) {
            entry = ((ChartListNode)node).getUserObject();
        }
        else {
            entry = super.getListEntry(node);
        }

        return entry;
    }

    /** Returns an empty String, as chart trees do not use name separators. */
    @Override
    public String getNodeSeparator() {
        return "";
    }

    /** Wraps the specified ListEntry in a ChartListNode. */
    @Override
    protected MutableTreeNode createNode(final Object value) {
        // value must be a ListEntry, or this throws ClassCastException.
        return new ChartListNode((ListEntry)value);
    }

    /** Creates a ChartListTreeRootNode. */
    @Override
    protected TreeNode createRootNode(final ListModel list, final String sep) {
        return new ChartListTreeRootNode(list, sep);
    }

    /** Returns the child of the specified parent that wraps the specified ID, or null if there is none. */
    protected ChartListNode getNode(final MutableTreeNode parentNode, final Object childID) {
        ChartListNode foundChild = null;

        // Linear scan that stops at the first child whose ID equals childID. childID must not be
        // null.
        Enumeration<?> childNodes = parentNode.children();
        while (foundChild == null && childNodes.hasMoreElements()) {
            Object child = childNodes.nextElement();
            if (child instanceof ChartListNode) {
                if (childID.equals(((ChartListNode)child).getID())) {
                    foundChild = (ChartListNode)child;
                }
            }
        }

        return foundChild;
    }

    /** A root node that places charts at the top level and datasets beneath their charts. */
    protected class ChartListTreeRootNode extends ListTreeTableModel.ListTreeRootNode {

        public ChartListTreeRootNode(final ListModel list, final String sep) {
            super(list, sep);
        }

        /** Replaces the nodes for the entries at the changed indices. */
        @Override
        public void contentsChanged(final ListDataEvent e) {
            ListModel list = (ListModel)e.getSource();
            if (list != null) {
                TreeListEntry entry;
                MutableTreeNode node;
                // The event's indices are inclusive. Entries that have no node yet are skipped.
                for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
                    entry = (TreeListEntry)list.getElementAt(i);
                    node = getNode(entry);
                    if (node != null) {
                        TreeNode parentNode = node.getParent();
                        // replace throws IllegalArgumentException if the parent has no child with
                        // the entry's ID.
                        replace(parentNode, entry);
                    }
                }
            }
        }

        /** Adds a node for the specified entry; datasets are added beneath their chart. */
        @Override
        public MutableTreeNode addNode(final Object value) {
            // Get a node for the value
            MutableTreeNode node = ChartListTableModel.this.createNode(value);

            // Add the node
            MutableTreeNode parentNode;
            // A dataset goes under the chart whose ID equals the dataset's path. That chart's node
            // must already exist, since parentNode is used without a null check.
            if (value instanceof ChartDataSet) {
                Object chartID = ((ChartDataSet)value).getPath();
                parentNode = getNode(chartID);
            }
            else {
                parentNode = this;
            }
            // New nodes are appended after their existing siblings.
            parentNode.insert(node, parentNode.getChildCount());

            // Fire the event
            ChartListTableModel.this.fireTreeNodeInserted(node);

            // Add datasets if necessary.
            if (value instanceof ChartListEntry) {
                ChartListEntry entry = (ChartListEntry)value;
                KaliList<ChartDataSet> datasets = entry.getDataSetInfoList();
                if (datasets != null) {
                    Iterator<ChartDataSet> itr = datasets.iterator();
                    while (itr.hasNext()) {
                        ChartDataSet dataset = itr.next();
                        addNode(dataset);
                    }
                    // The root listens to this chart's dataset list, so later changes to that list
                    // reach contentsChanged.
                    datasets.addListDataListener(this);
                }
            }

            return node;
        }

        /** Returns the node that wraps the specified entry or ID, or null if there is none. */
        @Override
        public MutableTreeNode getNode(final Object value) {
            Object childID;
            MutableTreeNode parentNode;
            // A dataset is found in two steps: first its chart by path, then the dataset by ID
            // among that chart's children. Other entries are looked up by ID at the top level, and
            // any other value is used as the ID itself.
            if (value instanceof ChartDataSet) {
                ChartDataSet dataset = (ChartDataSet)value;
                childID = dataset.getID();
                parentNode = ChartListTableModel.this.getNode(this, dataset.getPath());
            }
            else {
                if (value instanceof ListEntry) {
                    parentNode = this;
                    childID = ((ListEntry)value).getID();
                }
                else {
                    parentNode = this;
                    childID = value;
                }
            }
            MutableTreeNode node;
            // Null if the dataset's chart has no node.
            if (parentNode != null) {
                node = ChartListTableModel.this.getNode(parentNode, childID);
            }
            else {
                node = null;
            }
            return node;
        }

        /** Replaces the node with the specified child ID in the specified parent node with the specified ListEntry. */
        protected void replace(final TreeNode parentNode, final ListEntry entry) {
            Object childID = entry.getID();

            MutableTreeNode child;
            // The parent must be a chart node or this root. Anything else is logged and then ends
            // in the exception below.
            if (parentNode instanceof ChartListNode) {
                child = ((ChartListNode)parentNode).findID(childID);
            }
            else if (parentNode instanceof ChartListTreeRootNode) {
                child = ((ChartListTreeRootNode)parentNode).findID(childID);
            }
            else {
                child = null;
                CDebug.warn("ChartListTreeRootNode", "Unexpected node type found in ChartListTableModel.replace: " + (parentNode != null ? parentNode.getClass() : null)); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (child != null) {
                // The existing node is kept and its entry is swapped, so its position stays the
                // same. A new chart entry brings its own dataset list, so the node's datasets are
                // rebuilt from that list and only that list is listened to.
                ListEntry oldEntry = ((ChartListNode)child).getUserObject();
                child.setUserObject(entry);
                if (entry instanceof ChartListEntry && entry != oldEntry) {
                    ((ChartListEntry)oldEntry).getDataSetInfoList().removeListDataListener(this);
                    while (child.getChildCount() > 0) {
                        removeNode((MutableTreeNode)child.getChildAt(0));
                    }
                    for (ChartDataSet dataset : ((ChartListEntry)entry).getDataSetInfoList()) {
                        addNode(dataset);
                    }
                    ((ChartListEntry)entry).getDataSetInfoList().addListDataListener(this);
                }
                ChartListTableModel.this.fireTreeNodeChanged(child);
            }
            else {
                throw new IllegalArgumentException(childID + " not found as child of " + parentNode); //$NON-NLS-1$
            }
        }

        /** Finds the node whose ID matches the specified ID. */
        protected MutableTreeNode findID(final Object childID) {
            MutableTreeNode foundNode = null;
            // Walks the root's inherited child list. Children that are not ChartListNodes are
            // logged and skipped.
            ListIterator<?> itr = children.listIterator();
            while (foundNode == null && itr.hasNext()) {
                Object child = itr.next();
                if (child instanceof ChartListNode) {
                    ChartListNode childNode = (ChartListNode)child;
                    if (childID.equals(childNode.getID())) {
                        foundNode = childNode;
                    }
                }
                else {
                    CDebug.warn("ChartListTreeRootNode", "Unexpected node type found in ChartListTableModel.findID: " + (child != null ? child.getClass() : null)); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            return foundNode;
        }
    }

    /** A node that wraps a ListEntry. */
    private static class ChartListNode implements MutableTreeNode {

        // The ListEntry this node wraps.

        private ListEntry userObject;

        // The child nodes; null unless the wrapped entry is a ChartListEntry.

        private final List<ChartListNode> children;

        // The parent node, or null if this node has no parent.

        private TreeNode parent;

        ChartListNode(final ListEntry entry) {
            userObject = entry;
            // Only chart nodes get a child list, so dataset nodes are always leaves.
            if (entry instanceof ChartListEntry) {
                children = new LinkedList<ChartListNode>();
            }
            else {
                children = null;
            }
        }

        public Object getID() {
            // The wrapped entry must not be null.
            return userObject.getID();
        }

        @Override
        public void setUserObject(final Object object) {
            // A value that is not a ListEntry throws ClassCastException.
            setUserObject((ListEntry)object);
        }

        public void setUserObject(final ListEntry newEntry) {
            userObject = newEntry;
        }

        public ListEntry getUserObject() {
            return userObject;
        }

        @Override
        public void removeFromParent() {
            MutableTreeNode parentNode = (MutableTreeNode)getParent();
            if (parentNode != null) {
                parentNode.remove(this);
            }
        }

        @Override
        public void setParent(final MutableTreeNode newParent) {
            parent = newParent;
        }

        @Override
        public TreeNode getChildAt(final int childIndex) {
            TreeNode child;
            if (children != null) {
                child = children.get(childIndex);
            }
            else {
                child = null;
            }
            return child;
        }

        @Override
        public int getChildCount() {
            int numChildren;
            if (children != null) {
                numChildren = children.size();
            }
            else {
                numChildren = 0;
            }
            return numChildren;
        }

        @Override
        public TreeNode getParent() {
            return parent;
        }

        @Override
        public int getIndex(final TreeNode node) {
            int index;
            if (children != null) {
                index = children.indexOf(node);
            }
            else {
                index = -1;
            }
            return index;
        }

        /** Returns <CODE>true</CODE> if this node wraps a chart. */
        @Override
        public boolean getAllowsChildren() {
            return getUserObject() instanceof ChartListEntry;
        }

        /** Returns <CODE>true</CODE> if this node cannot hold datasets. */
        @Override
        public boolean isLeaf() {
            return children == null;
        }

        /** Returns an enumeration of this chart's datasets. */
        @Override
        public Enumeration<ChartListNode> children() {
            Enumeration<ChartListNode> childEnum;
            if (children != null) {
                childEnum = Collections.enumeration(children);
            }
            else {
                childEnum = CUtils.emptyEnumeration();
            }
            return childEnum;
        }

        /** Adds the specified child to this chart's datasets. */
        @Override
        public void insert(final MutableTreeNode newChild, final int index) {
            // Throws for a dataset node, a null child, or a child that is not a ChartListNode.
            if (getAllowsChildren()) {
                if (newChild != null) {
                    if (newChild instanceof ChartListNode) {
                        // The child is detached from its old parent first, so it never sits in two
                        // child lists at once.
                        MutableTreeNode oldParent = (MutableTreeNode)newChild.getParent();
                        if (oldParent != null) {
                            oldParent.remove(newChild);
                        }
                        newChild.setParent(this);
                        // index must be between 0 and the child count, or the list throws
                        // IndexOutOfBoundsException.
                        children.add(index, (ChartListNode)newChild);
                    }
                    else {
                        throw new IllegalArgumentException("new child is not a ChartListNode");
                    }
                }
                else {
                    throw new IllegalArgumentException("new child is null");
                }
            }
            else {
                throw new IllegalStateException("node does not allow children");
            }
        }

        /** Removes the node that is a child at the specified index. */
        @Override
        public void remove(final int childIndex) {
            MutableTreeNode child = (MutableTreeNode)getChildAt(childIndex);
            if (child != null) {
                remove(child);
            }
        }

        /** Removes the specified child node. */
        @Override
        public void remove(final MutableTreeNode node) {
            // The parent is cleared only if the node really was a child here.
            if (children != null && children.remove(node)) {
                node.setParent(null);
            }
        }

        /** Finds the node whose ID matches the specified ID. */
        public MutableTreeNode findID(final Object childID) {
            MutableTreeNode foundNode = null;
            // Call this only on chart nodes; a dataset node has no child list.
            ListIterator<ChartListNode> itr = children.listIterator();
            while (foundNode == null && itr.hasNext()) {
                ChartListNode child = itr.next();
                if (child != null && childID.equals(child.getID())) {
                    foundNode = child;
                }
            }
            return foundNode;
        }

        @Override
        public int hashCode() {
            // Equality and hashing follow the wrapped entry. This affects indexOf and remove on
            // child lists, which match nodes that wrap equal entries.
            return userObject.hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof ChartListNode)) {
                return false;
            }
            ChartListNode other = (ChartListNode)obj;
            if (userObject == null) {
                if (other.userObject != null) {
                    return false;
                }
            }
            else if (!userObject.equals(other.userObject)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            String str;
            if (userObject != null) {
                str = userObject.toString();
            }
            else {
                str = super.toString();
            }
            return str;
        }
    }
}
