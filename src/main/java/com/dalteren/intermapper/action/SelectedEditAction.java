/*
 * Restricts selection actions to maps in editing mode. It follows each map's "editor" property and
 * ANDs every enable request with the map's isEditing state.
 */
package com.dalteren.intermapper.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;

import java.beans.PropertyChangeEvent;

public abstract class SelectedEditAction extends SelectedAction {

  @SuppressWarnings("hiding")
  public SelectedEditAction(String name, CIMDocPanel docPanel) {
    super(name, docPanel);
  }

  @Override
  public void setMap(Map m) {
    // Swaps the "editor" listener only when the map really changes, so the same map never receives
    // it twice.
    if (this.map != m) {
      if (this.map != null) {
        this.map.removePropertyChangeListener("editor", propertyChangeDelegate);
      }
      if (m != null) {
        m.addPropertyChangeListener("editor", propertyChangeDelegate);
      }
      super.setMap(m);
    }
  }

  @Override
  public void setEnabled(boolean b) {
    super.setEnabled(b && (this.map != null) && this.map.isEditing());
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    String type = evt.getPropertyName();
    // On an editor change the selection is evaluated again and the enabled state is then reset
    // from isEditing. Every event, this one included, also reaches the superclass afterwards.
    if ("editor".equals(type)) {
      selectionChanged();
      setEnabled(this.map.isEditing());
    }
    super.propertyChange(evt);
  }

}
