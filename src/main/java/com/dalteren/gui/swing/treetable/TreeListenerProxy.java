package com.dalteren.gui.swing.treetable;

import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelListener;

/**
 * The {@code TreeListenerProxy} is a wrapper interface that implements methods for registering
 * {@code TreeModelListener} and {@code TreeExpansionListener} elements.
 */
public interface TreeListenerProxy {

  /**
   * Adds a TreeModelListener to this proxy.
   *
   * @param l the TreeModelListener to add
   */
  void addTreeModelListener(TreeModelListener l);

  /**
   * Removes a TreeModelListener from this proxy.
   *
   * @param l the TreeModelListener to remove
   */
  void removeTreeModelListener(TreeModelListener l);

  /**
   * Adds a TreeExpansionListener to this proxy.
   *
   * @param l the TreeExpansionListener to add
   */
  void addTreeExpansionListener(TreeExpansionListener l);

  /**
   * Removes a TreeExpansionListener from this proxy.
   *
   * @param l the TreeExpansionListener to remove
   */
  void removeTreeExpansionListener(TreeExpansionListener l);
}
