/*
 * Builds a tree from a Swing ListModel of TreeListEntry values. Each entry's path is split on the
 * node separator, a folder node is found or created for each segment (names compared ignoring
 * case), and the entry is attached as a leaf under the last folder. The inner root node receives
 * list events, routes them to the path-based add and lookup methods, and reports each insertion or
 * change through the outer model's fire helpers. Nodes are created as DefaultMutableTreeNode
 * holding a ListEntry user object, which getValueAt and the selection-key factory read back.
 * Replacing the backing list is reported to property listeners under the name "listmodel".
 */
package com.dalteren.gui.swing.treetable;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.gui.swing.DetailedListEvent;
import com.dalteren.gui.swing.treetable.TreeTableCheckListModel.KeyFactory;
import com.dalteren.gui.swing.treetable.TreeTableCheckListModel.SelectionKey;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.TreeListEntry;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.regex.Pattern;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class DefaultListTreeTableModel extends ListTreeTableModel implements BoundPropertyChanges {

  /**
   * Assigned only after the superclass constructor has built and filled the root, so it is still
   * null while the root loads its initial nodes.
   */
  private final PropertyChangeSupport propertySupport;

  public DefaultListTreeTableModel(final ListModel list, final String sep) {
    super(list, sep);
    propertySupport = new SwingPropertyChangeSupport(this);
  }

  /**
   * Root whose user object is a TreeListEntry made from the separator, with the separator as its
   * path; every path lookup and insertion starts from this node.
   */
  public class DefaultListTreeRootNode extends ListTreeRootNode {
    public DefaultListTreeRootNode(final ListModel list, final String sep) {
      super(list, sep, new TreeListEntry(sep, "", sep));
    }

    @Override
    public void contentsChanged(ListDataEvent e) {
      // A DetailedListEvent carries the changed entries itself; otherwise entries are read back
      // from the source list over the inclusive range index0 to index1, so 2 to 4 gives three
      // lookups. Entries with no node in the tree are skipped.
      ListModel list = (ListModel) e.getSource();
      if (e instanceof DetailedListEvent) {
        Object[] entries = ((DetailedListEvent) e).getEntries();
        for (Object entrie : entries) {
          TreeListEntry entry = (TreeListEntry) entrie;
          MutableTreeNode node = getNode(entry);
          if (node != null) {
            fireTreeNodeChanged(node);
          }
        }
      } else {
        if (list != null) {
          for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
            TreeListEntry entry = (TreeListEntry) list.getElementAt(i);
            MutableTreeNode node = getNode(entry);
            if (node != null) {
              fireTreeNodeChanged(node);
            }
          }
        }
      }
    }

    @Override
    public MutableTreeNode addNode(Object obj) {
      // TreeListEntry values are placed by their path as leaves; any other value is appended
      // directly under the root by the base class.
      if (obj instanceof TreeListEntry) {
        return addNode((TreeListEntry) obj);
      } else {
        return super.addNode(obj);
      }
    }

    public MutableTreeNode addNode(TreeListEntry entry) {
      return addNode(entry, true);
    }

    /**
     * isLeaf sets whether the new node may hold children, which later decides whether lookups
     * match it as a folder (by name) or as a leaf (by equality).
     */
    public MutableTreeNode addNode(TreeListEntry entry, boolean isLeaf) {
      return addNode(createNode(entry, isLeaf), entry.getPath());
    }

    /**
     * Walks or builds the folder chain for the path and returns the node that represents newNode's
     * entry, which may be an existing node rather than newNode. Example with separator "/" and
     * path "/a/b" when no folders exist: the first segment is consumed by the root, folder "a" is
     * created with id "/a" and path "/", then folder "b" with id "/a/b" and path "/a/", and
     * newNode goes under "b".
     */
    public MutableTreeNode addNode(MutableTreeNode newNode, String path) {
      // Splitting the bare separator yields no segments, so a null path places the entry directly
      // under the root.
      if (path == null) {
        path = nodeSeparator;
      }

      // The separator is quoted so split matches it literally.
      String[] levels = path.split(Pattern.quote(nodeSeparator));
      StringBuilder partialPath = new StringBuilder(path.length());
      MutableTreeNode parentNode = this;

      if (levels.length > 0) {
        int i = 0;
        String folder = levels[i];
        // A first segment that matches the root entry's name is consumed instead of being searched
        // for among the root's children.
        if (folder.equalsIgnoreCase(getListEntry(parentNode).getName())) {
          i++;
        }

        for (; i < levels.length; i++) {
          folder = levels[i];
          MutableTreeNode child = getFolderNode(parentNode, folder);
          // The separator is appended before the name, so folderPath is the parent's path plus a
          // trailing separator, while the folder's id is the full path including its own name.
          partialPath.append(nodeSeparator);
          if (child == null) {
            String folderPath = new String(partialPath);
            partialPath.append(folder);
            child = addFolderNode(new String(partialPath), folder, folderPath, parentNode);
          } else {
            partialPath.append(folder);
          }

          parentNode = child;
        }
      }

      // newNode must carry a TreeListEntry as its user object.
      TreeListEntry entry = (TreeListEntry) getListEntry(newNode);
      MutableTreeNode child;
      // When the path ends at a folder whose entry equals newNode's entry, that folder is returned
      // and newNode is not inserted.
      if (entry.equals(getListEntry(parentNode))) {
        child = newNode;
      } else {
        // An existing leaf with an equal entry, or an existing folder with the same name, is
        // reused, so adding the same entry twice leaves one node.
        if (DefaultListTreeTableModel.this.isLeaf(newNode)) {
          child = getLeafNode(parentNode, entry);
        } else {
          child = getFolderNode(parentNode, entry.getName());
        }

        // Only when nothing matches is newNode attached and an insertion event fired.
        if (child == null) {
          child = addLeafNode(parentNode, newNode);
        }
      }

      return child;
    }

    @Override
    public MutableTreeNode getNode(Object value) {
      if (value instanceof TreeListEntry) {
        return getNode((TreeListEntry) value);
      } else {
        return null;
      }
    }

    /**
     * Same walk as addNode but creates nothing: a missing folder segment returns null. At the end
     * the entry is matched first as a leaf by equality, then as a folder by name, and null results
     * when neither matches.
     */
    protected MutableTreeNode getNode(TreeListEntry entry) {
      String path = entry.getPath();
      if (path == null) {
        path = nodeSeparator;
      }

      String[] levels = path.split(Pattern.quote(nodeSeparator));

      MutableTreeNode parentNode = this;

      if (levels.length > 0) {
        int i = 0;
        String folder = levels[i];
        if (folder.equalsIgnoreCase(getListEntry(parentNode).getName())) {
          i++;
        }

        for (; i < levels.length; i++) {
          folder = levels[i];
          MutableTreeNode child = getFolderNode(parentNode, folder);
          if (child == null) {
            return null;
          }

          parentNode = child;
        }
      }

      if (!(entry.equals(getListEntry(parentNode)))) {
        MutableTreeNode node = getLeafNode(parentNode, entry);
        if (node == null) {
          node = getFolderNode(parentNode, entry.getName());
        }

        parentNode = node;
      }

      return parentNode;
    }

    /**
     * Nodes from the outer factory allow children by default; this clears that flag for leaves,
     * and the model's isLeaf reads exactly this flag.
     */
    protected MutableTreeNode createNode(Object value, boolean isLeaf) {
      MutableTreeNode node = DefaultListTreeTableModel.this.createNode(value);
      if (node instanceof DefaultMutableTreeNode) {
        ((DefaultMutableTreeNode) node).setAllowsChildren(!isLeaf);
      }
      return node;
    }

    /**
     * newNode is inserted at the end only if it is not already a child of parentNode, but the
     * insertion event fires in both cases.
     */
    protected MutableTreeNode addLeafNode(MutableTreeNode parentNode, MutableTreeNode newNode) {
      MutableTreeNode child = newNode;
      if (child.getParent() != parentNode) {
        parentNode.insert(child, parentNode.getChildCount());
      }
      fireTreeNodeInserted(child);
      return child;
    }

    protected MutableTreeNode addFolderNode(
        Object id, String folder, String folderPath, MutableTreeNode parentNode) {

      MutableTreeNode child = createNode(new TreeListEntry(id, folder, folderPath), false);
      parentNode.insert(child, parentNode.getChildCount());
      fireTreeNodeInserted(child);
      return child;
    }

    /**
     * Returns the first child that allows children and whose entry name equals folder ignoring
     * case, so "A" and "a" share one folder.
     */
    protected MutableTreeNode getFolderNode(TreeNode parentNode, String folder) {
      Enumeration<? extends TreeNode> childNodes = parentNode.children();
      while (childNodes.hasMoreElements()) {
        MutableTreeNode child = (MutableTreeNode) childNodes.nextElement();
        if (child.getAllowsChildren() && folder.equalsIgnoreCase(getListEntry(child).getName())) {
          return child;
        }
      }
      return null;
    }

    /**
     * Leaves are matched by ListEntry.equals rather than by name, and only among children that do
     * not allow children, so a folder and a leaf with the same name can sit side by side.
     */
    protected MutableTreeNode getLeafNode(TreeNode parentNode, ListEntry entry) {
      Enumeration<? extends TreeNode> childNodes = parentNode.children();
      while (childNodes.hasMoreElements()) {
        MutableTreeNode child = (MutableTreeNode) childNodes.nextElement();
        if (!child.getAllowsChildren() && entry.equals(getListEntry(child))) {
          return child;
        }
      }
      return null;
    }
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    propertySupport.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    propertySupport.removePropertyChangeListener(listener);
  }

  public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
    propertySupport.addPropertyChangeListener(property, listener);
  }

  public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
    propertySupport.removePropertyChangeListener(property, listener);
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    return TreeTableModel.class;
  }

  @Override
  public Object getValueAt(Object node, int column) {
    return getListEntry((TreeNode) node);
  }

  /**
   * Null when the root is not a ListTreeRootNode or the entry's path has no matching node.
   */
  public MutableTreeNode getNode(TreeListEntry entry) {
    Object rootNode = getRoot();
    MutableTreeNode node;
    if (rootNode instanceof ListTreeRootNode) {
      node = ((ListTreeRootNode) rootNode).getNode(entry);
    } else {
      node = null;
    }

    return node;
  }

  public ListEntry getListEntry(TreeNode node) {
    if (node instanceof DefaultMutableTreeNode) {
      return (ListEntry) ((DefaultMutableTreeNode) node).getUserObject();
    } else {
      return null;
    }
  }

  /**
   * A new factory is returned on each call; it holds no state of its own.
   */
  public KeyFactory<SelectionKey> getSelectionKeyFactory() {
    return new ListEntrySelectionKeyFactory();
  }

  /**
   * Falls back to "" when the root is not a ListTreeRootNode.
   */
  @Override
  public String getNodeSeparator() {
    final Object rootNode = getRoot();
    String separator;
    if (rootNode instanceof ListTreeRootNode) {
      separator = ((ListTreeRootNode) rootNode).nodeSeparator;
    } else {
      separator = "";
    }

    return separator;
  }

  protected class ListEntrySelectionKeyFactory implements KeyFactory<SelectionKey> {
    public SelectionKey createKey(Object node) {
      return createKey(null, null, node);
    }

    public SelectionKey createKey(Object[] path, Object node) {
      return createKey(null, path, node);
    }

    public SelectionKey createKey(SelectionKey parentKey, Object node) {
      return createKey(parentKey, null, node);
    }

    /**
     * A parent key takes precedence, then an explicit path, then the node's own ancestry. With a
     * two-node path the key holds three values: the path's entries followed by node's, with tree
     * nodes replaced by their ListEntry. When both are null and node is no TreeNode, null is
     * returned.
     */
    public SelectionKey createKey(SelectionKey parentKey, Object[] path, Object node) {
      SelectionKey key = null;
      if (parentKey != null) {
        Object userObject;
        if (node instanceof TreeNode) {
          userObject = getListEntry((TreeNode) node);
        } else {
          userObject = node;
        }
        key = new SelectionKey(parentKey, userObject);
      } else if (path != null) {
        Object[] userObjectPath = new Object[path.length + 1];
        for (int i = 0; i < userObjectPath.length; i++) {
          Object o;
          if (i < path.length) {
            o = path[i];
          } else {
            o = node;
          }
          Object userObject = o;
          if (o instanceof TreeNode) {
            userObject = getListEntry((TreeNode) o);
          }
          userObjectPath[i] = userObject;
        }
        key = new SelectionKey(userObjectPath);
      } else {
        if (node instanceof TreeNode) {
          key = new SelectionKey(getUserObjectPath((TreeNode) node));
        }
      }

      return key;
    }

    /**
     * Collects entries from node up to the root, skipping nodes without one, and returns them root
     * first; for root, folder a and leaf x this gives the root entry, a's entry, then x's entry.
     */
    protected Object[] getUserObjectPath(TreeNode node) {
      LinkedList<Object> path = new LinkedList<Object>();
      while (node != null) {
        Object userObject = getListEntry(node);
        if (userObject != null) {
          path.addFirst(userObject);
        }
        node = node.getParent();
      }

      return path.toArray(new Object[path.size()]);
    }
  }

  /**
   * Does nothing unless the root is a ListTreeRootNode; the root detaches from the old list and
   * rebuilds from the new one before the change is reported with old and new lists.
   */
  public void setListModel(final ListModel newModel) {
    Object rootNode = getRoot();
    if (rootNode instanceof ListTreeRootNode) {
      ListModel oldModel = getListModel();
      ((ListTreeRootNode) rootNode).setModel(newModel);
      firePropertyChange("listmodel", oldModel, getListModel());
    }
  }

  public ListModel getListModel() {
    Object rootNode = getRoot();
    ListModel model;
    if (rootNode instanceof ListTreeRootNode) {
      model = ((ListTreeRootNode) rootNode).getModel();
    } else {
      model = null;
    }

    return model;
  }

  @Override
  protected TreeNode createRootNode(final ListModel list, final String sep) {
    return new DefaultListTreeRootNode(list, sep);
  }

  @Override
  protected MutableTreeNode createNode(Object value) {
    return new DefaultMutableTreeNode(value);
  }

  protected void firePropertyChange(String property, Object oldValue, Object newValue) {
    propertySupport.firePropertyChange(property, oldValue, newValue);
  }
}
