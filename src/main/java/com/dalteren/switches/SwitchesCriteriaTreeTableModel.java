/*
 * Presents the criteria tree as a three-column check list: a selection checkbox, the tree column
 * showing each node, and the node's count. Cell reads unwrap each DefaultMutableTreeNode to its
 * SwitchesCriteriaNode user object, while checkbox reads and writes go through the inherited
 * selection state. A category is a direct child of the root, found by ID. selectCategoryNodes
 * marks that category's matching children and exclusivelySelect then applies the marks across the
 * subtree, firing one state change. getSelection reads the result back as a map from each child to
 * its selected leaves.
 */
package com.dalteren.switches;

import com.dalteren.gui.swing.treetable.TreeTableCheckListModel;
import com.dalteren.gui.swing.treetable.TreeTableModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A check-list model that displays the information in a switches criteria tree model. 
 * 
 * @see SwitchesCriteriaTreeModel
 */
public class SwitchesCriteriaTreeTableModel extends TreeTableCheckListModel<TreeTableCheckListModel.SelectionKey> {
    public static final int NAME_COLUMN = 1;
    public static final int COUNT_COLUMN = 2;
    
    /**
     * Index 0 has an empty header because it is the checkbox column; the array length fixes the
     * column count at three.
     */
    private static final String[] COLUMNS = new String[3];
    static {
        COLUMNS[0] = "";
        COLUMNS[NAME_COLUMN] = "name";
        COLUMNS[COUNT_COLUMN] = "count";
    }

    public SwitchesCriteriaTreeTableModel (TreeTableModel model) {
        super(model, TreeTableCheckListModel.SelectionKey.getFactory());
    }

    // Table methods
    public int getColumnCount () {
        return COLUMNS.length;
    }
    
    public String getColumnName (int column) {
        return COLUMNS[column];
    }
    
    public Class<?> getColumnClass (int column) {
        Class<?> clazz;
        switch (column) {
            case 0:
                clazz = Boolean.class;
                break;
            case NAME_COLUMN:
                clazz = TreeTableModel.class;
                break;
            case COUNT_COLUMN:
                clazz = Integer.class;
                break;
            default:
                clazz = Object.class;
        }
        return clazz;
    }
    
    /**
     * Column 0 of a wrapped node answers with its selection state and the node is left wrapped, so
     * the criteria switch below is skipped; a bare SwitchesCriteriaNode gets null in column 0.
     */
    public Object getValueAt (Object node, int column) {
        Object value = null;
        if (node instanceof DefaultMutableTreeNode) {
            if (column == 0)
                value = isSelected((DefaultMutableTreeNode)node);
            else
                node = ((DefaultMutableTreeNode)node).getUserObject();
        }
        
        if (node instanceof SwitchesCriteriaNode) {
            SwitchesCriteriaNode criteria = (SwitchesCriteriaNode)node;
            
            switch (column) {
                case NAME_COLUMN:
                    // The node itself is returned so the tree column can render it rather than a
                    // plain string.
                    value = criteria;
                    break;
                case COUNT_COLUMN:
                    value = criteria.getCount();
                    break;
            }
        }
        
        return value;
    }
    
    public boolean isCellEditable (Object node, int column) {
        // The wrapped model has no checkbox column, so columns are shifted down by one before
        // asking it; column 0 arrives there as -1.
        boolean editable = model.isCellEditable(node, column - 1);
        // The checkbox is editable only on nodes whose parent is not the root, so root and
        // category rows stay fixed unless the wrapped model allows them.
        if (!editable && column == 0 && node instanceof TreeNode) {
            TreeNode treenode = (TreeNode)node;
            treenode = treenode.getParent();
            
            // All second-level and deeper tree nodes are editable
            editable = (treenode != null && treenode.getParent() != null);
        }
        return editable;
    }
    
    public void setValueAt (Object aValue, Object node, int column) {
        if (column == 0)
            setSelected((DefaultMutableTreeNode)node, Boolean.TRUE.equals(aValue));
    }
    
    // Method for using criteria models
    public DefaultMutableTreeNode getCategoryNode (String path) {
        Object rootNode = getRoot();
        int numRootChildren = getChildCount(rootNode);
        
        DefaultMutableTreeNode categoryNode = null;
        // Stops at the first root child whose ID matches ignoring case; returns null when none
        // does.
        for (int i = 0; categoryNode == null && i < numRootChildren; i++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)getChild(rootNode, i);
            if (node != null && node.getUserObject() instanceof SwitchesCriteriaNode) {
                SwitchesCriteriaNode criteria = 
                    (SwitchesCriteriaNode)node.getUserObject();
                if (path.equalsIgnoreCase(criteria.getID()))
                    categoryNode = node;
            }
        }
        
        return categoryNode;
    }
    
    /**
     * Returns true only when at least one child of the category matched, and false when the
     * category is absent. Only direct children are compared with the IDs.
     */
    public boolean selectCategoryNodes (String category, String[] nodeIDs) {
        Map<DefaultMutableTreeNode, Object> selectedNodes = 
            new HashMap<DefaultMutableTreeNode, Object>(nodeIDs.length);
        
        DefaultMutableTreeNode switchesTreeNode = getCategoryNode(category);
        
        if (switchesTreeNode != null) {
// Prepare the child IDs for a quick binary search.
            Arrays.sort(nodeIDs);
            
// Find the children that match the IDs that were passed in.
            int numChildren = getChildCount(switchesTreeNode);
            for (int i = 0; i < numChildren; i++) {
                DefaultMutableTreeNode child = 
                        (DefaultMutableTreeNode)getChild(switchesTreeNode, i);
                if (child != null && child.getUserObject() instanceof SwitchesCriteriaNode) {
                    SwitchesCriteriaNode criteria = 
                        (SwitchesCriteriaNode)child.getUserObject();
                    if (Arrays.binarySearch(nodeIDs, criteria.getID()) >= 0)
                        selectedNodes.put(child, Boolean.TRUE);
                }
            }
            
            // Exclusively select the children of this category.
            exclusivelySelect(Collections.singleton((TreeNode)switchesTreeNode), selectedNodes);
        }
        
        return selectedNodes.size() > 0;
    }

    public void exclusivelySelect (Set<TreeNode> parents, Map<DefaultMutableTreeNode, ?> nodes) {
        for (TreeNode parent : parents)
            exclusivelySelectNodes(parent, nodes);
        
        // Fired once after every parent has been processed, not once per node.
        fireStateChangedIfNotAdjusting();
    }
    
    
    /**
     * An empty list for a child means all of that child's leaves are selected; a non-empty list
     * names the selected ones. The result is null when nothing is selected or the node is a leaf
     * or the root. It is an empty map when every child is fully selected and emptyMapForFullNode
     * is true. For example, with 10 leaves under a child, 10 selected gives an empty list and 3
     * selected gives those 3.
     */
    public Map<SwitchesCriteriaNode, List<SwitchesCriteriaNode>> 
        getSelection (DefaultMutableTreeNode node, boolean emptyMapForFullNode) {
        Map<SwitchesCriteriaNode, List<SwitchesCriteriaNode>> selectionMap;
        
        if (!isLeaf(node) && getRoot() != node) {
            selectionMap = new HashMap<SwitchesCriteriaNode, List<SwitchesCriteriaNode>>(16);
            
            List<SwitchesCriteriaNode> selectedGrandchildren = null;
            boolean allGrandchildrenSelected = true;
            
            Enumeration<?> children = node.children();
            while (children.hasMoreElements()) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode)children.nextElement();
                // A fresh list is made only after the previous one was stored in the map, so one
                // list is reused across children that had nothing selected.
                if (selectedGrandchildren == null)
                    selectedGrandchildren = new LinkedList<SwitchesCriteriaNode>();
                getSelection(child, selectedGrandchildren);
                
                if (selectedGrandchildren.size() > 0) {
                    // A selected leaf child adds itself with a child count of 0, so 1 != 0 keeps
                    // it listed and clears the all-selected flag.
                    if (selectedGrandchildren.size() == child.getChildCount())
                        selectedGrandchildren.clear();
                    else
                        allGrandchildrenSelected = false;
                    
                    selectionMap.put((SwitchesCriteriaNode)child.getUserObject(), 
                                     selectedGrandchildren);
                    selectedGrandchildren = null;
                } else
                    allGrandchildrenSelected = false;
            }
            
            if (selectionMap.isEmpty()) {
                selectionMap = null;
            } else if (allGrandchildrenSelected && emptyMapForFullNode) {
                selectionMap.clear();
            }
        } else {
            selectionMap = null;
        }
        
        return selectionMap;
    }
        
    /**
     * Listed nodes are selected and their subtrees are not walked. Unlisted leaves are cleared,
     * and unlisted inner nodes are searched recursively.
     */
    private void exclusivelySelectNodes (TreeNode parent, Map<DefaultMutableTreeNode, ?> nodes) {
        Enumeration<?> children = parent.children();
        while (children.hasMoreElements()) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode)children.nextElement();
            
            if (nodes.containsKey(child)) {
                selectNode(child, true);
                
            } else if (isLeaf(child)) {
                selectNode(child, false);
                
            } else {
                exclusivelySelectNodes(child, nodes);
            }
        }
    }
    
    /**
     * Looks only one level down: a leaf reports itself, and an inner node reports only its
     * selected leaf children, skipping deeper descendants. A null from isSelectedLeaf counts as
     * not selected.
     */
    private void getSelection (DefaultMutableTreeNode node, List<SwitchesCriteriaNode> selection) {
        if (isLeaf(node)) {
            Boolean selected = isSelectedLeaf(node);
            if (selected != null && selected.booleanValue())
                selection.add((SwitchesCriteriaNode)node.getUserObject());
        } else {
            Enumeration<?> children = node.children();
            while (children.hasMoreElements()) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode)children.nextElement();
                if (isLeaf(child)) {
                    Boolean selected = isSelectedLeaf(child);
                    if (selected != null && selected.booleanValue())
                        selection.add((SwitchesCriteriaNode)child.getUserObject());
                }
            }
        }
    }
}
