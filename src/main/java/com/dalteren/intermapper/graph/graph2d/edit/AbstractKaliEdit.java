/*
 * Base for edits that carry an attribute map, an ID and a listener list, and that notify listeners
 * through fireEdit after each undo or redo. Equality goes through compareTo and hashing through
 * the ID, so edits with the same ID hash alike.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.kali.KaliEdit;
import com.dalteren.kali.KaliEditListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
* An abstract Kali edit that notifies its listeners when undone or redone.
*/
public abstract class AbstractKaliEdit extends AbstractToggleEdit implements KaliEdit {
  
  protected final Map<String, Object> attributes = new HashMap<String, Object>(8);
  
  protected final List<KaliEditListener> listeners = new LinkedList<KaliEditListener>();
  
  /**
   * Set only by setKaliEditID; while it is null, hashCode falls back to identity.
   */
  protected Object ID;
  
  public AbstractKaliEdit(Graph2D graph) {
    // A null graph gives a null ID, so no "name" attribute is stored.
    this(graph != null ? graph.getID() : null);
  }
  
  public AbstractKaliEdit(Object graphID) {
    if (graphID != null) {
      attributes.put("name", graphID);
    }
  }
  
  public void undo()
    throws CannotUndoException
  {
    super.undo();
    // Runs after the superclass has toggled the state, so listeners see the edit already undone.
    fireEdit();
  }
  
  public void redo()
    throws CannotRedoException
  {
    super.redo();
    fireEdit();
  }
  
  /**
   * After die the edit keeps no attributes and no listeners.
   */
  public void die() {
    super.die();
    attributes.clear();
    listeners.clear();
  }
  
  public String getKaliEditName() {
    return "UNKNOWN";
  }
  
  public Map<String, Object> getKaliEditAttributes() {
    return attributes;
  }
  
  public Object getKaliEditValue() {
    return null;
  }
  
  public void setKaliEditID(Object id) {
    ID = id;
  }
  
  public Object getKaliEditID() {
    return ID;
  }
  
  public void addEditListener(KaliEditListener listener) {
    // A listener that is already registered is not added again, so each listener is notified once
    // per fire.
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }
  
  public void removeEditListener(KaliEditListener listener) {
    listeners.remove(listener);
  }
  
  public final int hashCode() {
    Object o = getKaliEditID();
    return o != null ? o.hashCode() : super.hashCode();
    
  }
  
  public final boolean equals(Object obj) {
    // Two edits are equal exactly when compareTo returns 0.
    return compareTo(obj) == 0;
  }
  
  public boolean isUndoable() {
    return true;
  }
  
  public String getErrorStatusString() {
    return GUIResources.getText("errors", "Unable to perform edit.");
  }
  
  protected void fireEdit() {
    // Copies the listeners first, so a listener can add or remove listeners inside editFired
    // without disturbing the loop.
    KaliEditListener[] listenerArray = listeners.toArray(new KaliEditListener[listeners.size()]);
    for (KaliEditListener listener : listenerArray) {
      listener.editFired(this);
    }
  }
  
}
