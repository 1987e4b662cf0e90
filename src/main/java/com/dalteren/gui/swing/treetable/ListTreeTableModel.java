/*
 * Supplies a single-column tree-table model over TreeNode objects whose root, created by
 * subclasses, listens to a ListModel and updates the tree as list intervals are added or removed.
 * Insertions, changes and removals are reported through helpers that derive the parent path and
 * child index. These helpers stay silent while the suppress flag is set, which bulk loads use so
 * they can send one structure-changed event instead. Leaf status comes from each node's
 * allowsChildren flag, so an empty folder still shows as a folder.
 */
package com.dalteren.gui.swing.treetable;

import com.dalteren.gui.swing.DetailedListEvent;

import java.util.LinkedList;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * {@code ListTreeTableModel} is the base class for developing TreeTableModels that are built and
 * managed by monitoring addition and removal of elements from a {@code ListModel}.
 *
 * <p>Implementations include a root node class derived from {@code DefaultMutableTreeNode} that
 * implements {@code ListDataListener} and registers itself with the {@code ListModel}.
 */
public abstract class ListTreeTableModel extends AbstractTreeTableModel {

  /**
   * While true the fireTreeNode helpers send nothing; addAll sets it temporarily and restores the
   * previous value.
   */
  private boolean suppressEvents;

  /**
   * The root is built here, before subclass field initializers run, so createRootNode and the
   * root's initial load must not rely on subclass fields.
   */
  protected ListTreeTableModel(final ListModel list, final String sep) {
    super(null);
    root = createRootNode(list, sep);
  }

  @Override
  public Object getChild(final Object parent, final int index) {
    return ((TreeNode) parent).getChildAt(index);
  }

  @Override
  public int getChildCount(final Object parent) {
    return ((TreeNode) parent).getChildCount();
  }

  @Override
  public int getIndexOfChild(final Object parent, final Object child) {
    return ((TreeNode) parent).getIndex((TreeNode) child);
  }

  @Override
  public int getColumnCount() {
    return 1;
  }

  @Override
  public String getColumnName(final int column) {
    return null;
  }

  public String getColumnIdentifier(final int column) {
    return getColumnName(column);
  }

  /**
   * A node is a leaf only when it disallows children, however many it has.
   */
  @Override
  public boolean isLeaf(final Object node) {
    return !(((TreeNode) node).getAllowsChildren());
  }

  public abstract String getNodeSeparator();

  protected abstract MutableTreeNode createNode(Object value);

  protected abstract TreeNode createRootNode(final ListModel list, final String sep);

  protected final void setSuppressEvents(boolean suppress) {
    suppressEvents = suppress;
  }

  protected final boolean isSuppressingEvents() {
    return suppressEvents;
  }

  /**
   * The index is read after insertion, so the node must already be attached; a node with no parent
   * is reported with the root as parent.
   */
  protected void fireTreeNodeInserted(TreeNode node) {
    if (!isSuppressingEvents()) {
      TreeNode parent = node.getParent();
      if (parent == null) {
        parent = (TreeNode) getRoot();
      }
      fireTreeNodesInserted(
          this, getPath(parent), new int[] {parent.getIndex(node)}, new TreeNode[] {node});
    }
  }

  protected void fireTreeNodeChanged(TreeNode node) {
    if (!isSuppressingEvents()) {
      TreeNode parent = node.getParent();
      if (parent == null) {
        parent = (TreeNode) getRoot();
      }
      if (node == parent) {
        // The root is no child of its own: it is reported with no child indices.
        fireTreeNodesChanged(this, getPath(node), null, null);
      } else {
        fireTreeNodesChanged(
            this, getPath(parent), new int[] {parent.getIndex(node)}, new TreeNode[] {node});
      }
    }
  }

  /**
   * Parent and index come from the node's current position, so this must run while the node is
   * still attached.
   */
  protected void fireTreeNodeRemoved(TreeNode node) {
    if (!isSuppressingEvents()) {
      TreeNode parent = node.getParent();
      if (parent == null) {
        parent = (TreeNode) getRoot();
      }
      fireTreeNodesRemoved(
          this, getPath(parent), new int[] {parent.getIndex(node)}, new TreeNode[] {node});
    }
  }

  /**
   * Returns nodes from root to node; DefaultMutableTreeNode computes this itself, other nodes are
   * walked up via getParent, and null gives an empty array.
   */
  public static TreeNode[] getPath(TreeNode node) {
    TreeNode[] path;
    if (node instanceof DefaultMutableTreeNode) {
      path = ((DefaultMutableTreeNode) node).getPath();
    } else {
      LinkedList<TreeNode> pathList = new LinkedList<TreeNode>();
      while (node != null) {
        pathList.addFirst(node);
        node = node.getParent();
      }

      path = pathList.toArray(new TreeNode[pathList.size()]);
    }

    return path;
  }

  public abstract class ListTreeRootNode extends DefaultMutableTreeNode implements ListDataListener {

    public final String nodeSeparator;

    private ListModel model;

    public ListTreeRootNode(final ListModel list, final String sep) {
      this(list, sep, null);
    }

    public ListTreeRootNode(final ListModel list, final String sep, Object rootObject) {
      super(rootObject);
      nodeSeparator = sep;
      setModel(list);
    }

    public ListModel getModel() {
      return model;
    }

    /**
     * Replacing the list detaches this listener from the old one and drops the children. A removal
     * event is fired only when no new list follows, since addAll then reports the whole new
     * structure at once.
     */
    public void setModel(ListModel list) {
      if (model != list) {
        if (model != null) {
          model.removeListDataListener(this);
          model = null;
          if (list == null) {
            removeAll();
          } else {
            removeAllChildren();
          }
        }

        model = list;
        if (model != null) {
          model.addListDataListener(this);
          addAll(list);
        }
      }
    }

    @Override
    public void intervalAdded(ListDataEvent e) {
      ListModel list = (ListModel) e.getSource();
      if (e instanceof DetailedListEvent) {
        Object[] entries = ((DetailedListEvent) e).getEntries();
        // A detailed event spanning the whole list, or one with no entries, triggers a full
        // rebuild: for a 5-element list the range 0 to 4 reloads everything, while 2 to 3 adds
        // only the two entries it carries.
        if (e.getIndex0() == 0
            && (e.getIndex1() == (list.getSize() - 1) || entries.length == 0)) {
          // Children are cleared only when the event comes from the current model; entries of
          // another list are added on top.
          if (list == getModel()) {
            removeAllChildren();
          }
          addAll(list);
        } else {
          addEntries(entries);
        }
      } else {
        // Plain events give only indices, so each element from index0 to index1 inclusive is read
        // from the list and added.
        if (list != null) {
          for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
            addNode(list.getElementAt(i));
          }
        }
      }
    }

    @Override
    public void intervalRemoved(ListDataEvent e) {
      ListModel list = (ListModel) e.getSource();
      if (list != null) {
        // An emptied current list clears every child in one removal event.
        if (list.getSize() == 0 && list == getModel()) {
          removeAll();
        } else if (e instanceof DetailedListEvent) {
          for (Object entry : ((DetailedListEvent) e).getEntries()) {
            removeNode(entry);
          }
        } else {
          // A plain removal event gives only indices of elements already gone from the list, so
          // the tree is reconciled against what remains.
          sync(list);
        }
      }
    }

    /**
     * The base root ignores changed elements; DefaultListTreeRootNode reports them as node
     * changes.
     */
    @Override
    public void contentsChanged(ListDataEvent e) {
      // Ignore
    }

    /**
     * Appends directly under the root, ignoring any path.
     */
    public MutableTreeNode addNode(Object obj) {
      MutableTreeNode node = createNode(obj);
      add(node);
      fireTreeNodeInserted(node);
      return node;
    }

    public MutableTreeNode removeNode(Object obj) {
      if (obj instanceof MutableTreeNode) {
        return removeNode((MutableTreeNode) obj);
      } else {
        return removeNode(getNode(obj));
      }
    }

    /**
     * The index is taken before removeFromParent because it is lost afterwards; a node without a
     * parent is reported as a structure change of its own path instead. A null node returns null
     * and fires nothing.
     */
    public MutableTreeNode removeNode(MutableTreeNode node) {
      if (node != null) {
        MutableTreeNode parentNode = (MutableTreeNode) node.getParent();
        int index;
        if (parentNode != null) {
          index = parentNode.getIndex(node);
        } else {
          index = -1;
        }

        node.removeFromParent();

        if (index >= 0) {
          fireTreeNodesRemoved(
              ListTreeTableModel.this,
              ListTreeTableModel.getPath(parentNode),
              new int[] {index},
              new TreeNode[] {node});
        } else {
          fireTreeStructureChanged(
              ListTreeTableModel.this, ListTreeTableModel.getPath(node), null, new TreeNode[] {node});
        }
      }

      return node;
    }

    public abstract MutableTreeNode getNode(Object value);

    protected void removeAll() {
      // Always detaches child 0 because each removal shifts the rest down; indices keep the
      // original positions 0 to n-1 for the single removal event, which fires even when there were
      // no children.
      int[] indices = new int[getChildCount()];
      TreeNode[] nodes = new TreeNode[indices.length];
      for (int i = 0; i < indices.length; i++) {
        indices[i] = i;
        MutableTreeNode node = (MutableTreeNode) getChildAt(0);
        nodes[i] = node;
        node.removeFromParent();
      }

      fireTreeNodesRemoved(ListTreeTableModel.this, ListTreeTableModel.getPath(getRoot()), indices, nodes);
    }

    protected void addAll(ListModel list) {
      // Per-node events are suppressed during the load, and the previous flag is restored even if
      // adding an element throws; one structure-changed event for the root then covers all new
      // nodes.
      boolean wasSuppressingEvents = isSuppressingEvents();
      setSuppressEvents(true);

      try {
        for (int i = 0; i < list.getSize(); i++) {
          addNode(list.getElementAt(i));
        }
      } finally {
        setSuppressEvents(wasSuppressingEvents);
      }

      fireTreeStructureChanged(this, new TreeNode[]{this}, null, null);
    }

    protected void addEntries(Object... entries) {
      for (Object entry : entries) {
        addNode(entry);
      }
    }

    /**
     * Entries already in the tree keep their nodes, leaves whose entries left the list are
     * removed, and entries without a node are added after the removals. Null elements are ignored.
     */
    protected void sync(ListModel list) {
      List<MutableTreeNode> existingNodes = new LinkedList<>();
      List<Object> unknownEntries = new LinkedList<>();
      for (int i = 0; i < list.getSize(); i++) {
        Object entry = list.getElementAt(i);
        if (entry != null) {
          MutableTreeNode node = getNode(entry);
          if (node != null) {
            existingNodes.add(node);
          } else {
            unknownEntries.add(entry);
          }
        }
      }

      retainAll(existingNodes, this);

      for (Object o : unknownEntries) {
        addNode(o);
      }
    }

    /**
     * Children are visited from last to first so removals don't shift those still to visit. Each
     * kept leaf consumes one matching occurrence from nodesToKeep; folders are recursed into but
     * never removed, even when left empty.
     */
    protected void retainAll(List<?> nodesToKeep, MutableTreeNode node) {
      if (node != null) {
        for (int i = node.getChildCount() - 1; i >= 0; i--) {
          Object child = node.getChildAt(i);
          if (ListTreeTableModel.this.isLeaf(child) && !nodesToKeep.remove(child)) {
            removeNode(child);
          } else {
            MutableTreeNode childNode;
            if (child instanceof MutableTreeNode) {
              childNode = (MutableTreeNode) child;
            } else {
              childNode = getNode(child);
            }

            if (childNode != null) {
              retainAll(nodesToKeep, childNode);
            }
          }
        }
      }
    }
  }
}
