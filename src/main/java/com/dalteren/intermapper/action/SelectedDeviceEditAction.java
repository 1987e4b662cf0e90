/*
 * Base for edit actions on selected devices; these hand the selected device IDs to doAction.
 * Collections are excluded both when deciding enablement and when collecting IDs. At least one
 * non-null selected device is needed, and createVerticesXML turns IDs into a comma-separated
 * vertices element for subclasses.
 */
package com.dalteren.intermapper.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

public abstract class SelectedDeviceEditAction extends SelectedEditAction {

  public SelectedDeviceEditAction(String name, CIMDocPanel docPanel) {
    super(name, docPanel);
  }

  @Override
  public boolean supportsCollections() {
    return false;
  }

  @Override
  public void setEnabled(boolean b) {
    boolean isEnabled = b;
    // With no map the request passes through unchanged here, but SelectedEditAction still requires
    // a map, so the action ends up disabled.
    if (isEnabled && this.map != null) {
      isEnabled = false;
      if (!this.docPanel.isSelectionEmpty()) {
        DeviceListEntry entry;
        for (Iterator<DeviceListEntry> itr = this.docPanel.getSelectedDevices(supportsCollections()); itr.hasNext() && !isEnabled;) {
          entry = itr.next();
          isEnabled = (entry != null);
        }
      }
    }
    super.setEnabled(isEnabled);
  }

  @Override
  public boolean supportsListView() {
    return true;
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    if (!this.docPanel.isSelectionEmpty()) {
      // The same supportsCollections flag used in setEnabled filters the IDs, so enabling and
      // acting see the same selection.
      List<Object> IDs = this.docPanel.getSelectedDeviceIDs(supportsCollections());
      if (!IDs.isEmpty()) {
        doAction(this.docPanel, this.docPanel, IDs);
      }
    }
  }

  public abstract void doAction(Component c, CIMDocPanel docPanel, Iterable<?> IDs);

  /**
   * Each value is appended in its string form followed by a comma, so IDs 3 and 7 give
   * "<vertices>3,7,</vertices>" and an empty input gives "<vertices></vertices>".
   */
  protected static String createVerticesXML(Iterable<?> vertices) {
    StringBuilder xmlData = new StringBuilder(128);
    xmlData.append("<vertices>");
    for (Object v : vertices) {
      xmlData.append(v).append(',');
    }
    xmlData.append("</vertices>");
    return new String(xmlData);
  }

}
