/*
 * A Swing action that expands every node of a JTree and stays disabled while the tree is disabled.
 * It registers a WeakPropertyChangeDelegate that wraps this action as a listener of the tree's
 * "enabled" property, and re-evaluates its own state whenever that property changes. expandAll
 * walks TreeNode children recursively and expands the deepest paths first.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.WeakPropertyChangeDelegate;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ExpandAllAction extends AbstractAction
  implements PropertyChangeListener
{
  protected final JTree tree;
  protected final PropertyChangeListener propertyChangeDelegate;

  public ExpandAllAction (JTree jt)
  {
    // "expand-all" becomes the action's NAME. Tree tables store the action in the tree's ActionMap
    // under this name and copy it into the table under the same key.
    super ("expand-all");
    propertyChangeDelegate = new WeakPropertyChangeDelegate (this);
    tree = jt;
    // Only changes of the "enabled" property reach propertyChange.
    tree.addPropertyChangeListener ("enabled", propertyChangeDelegate);
  }

  /**
   * The action is never enabled while the tree is disabled; passing true yields the tree's state.
   */
  public void setEnabled (boolean b)
  {
    super.setEnabled (b && tree.isEnabled ());
  }

  public void actionPerformed (ActionEvent e)
  {
    expandAll (tree, new TreePath (tree.getModel ().getRoot ()));
  }

  public void propertyChange (PropertyChangeEvent e)
  {
    // Re-evaluates against the tree's new enabled state.
    setEnabled (true);
  }

  /**
   * Depth-first, with children expanded before their parent. Leaves are not expanded.
   */
  public static void expandAll (JTree tree, TreePath path)
  {
    // Every model node must be a TreeNode, or the cast throws.
    TreeNode node = (TreeNode) path.getLastPathComponent ();
    if (node.getChildCount () > 0)
    {
      for (Enumeration e = node.children (); e.hasMoreElements ();)
      {
        TreeNode n = (TreeNode) e.nextElement ();
        TreePath p = path.pathByAddingChild (n);
        expandAll (tree, p);
      }
      // Each node with children is expanded only after all its descendants. Expanding the root
      // last then shows the whole expanded tree.
      tree.expandPath (path);
    }
  }
}
