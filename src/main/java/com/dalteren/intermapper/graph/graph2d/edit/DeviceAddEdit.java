/*
 * Builds a request to add devices. Addresses collected in undoData are written as an addresses
 * element, one per line, followed by the probe XML. Optional "parent", "x", "y" and "duplicates"
 * attributes say where to place the devices and how to add them. The edit cannot be undone or
 * redone and ignores listeners. Here undoData is a plain address list, not toggle pairs, and the
 * address text is cached until an address is added or the edit is reset.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.kali.KaliEditListener;

/**
* An edit that indicates device creation.
*/
public class DeviceAddEdit extends AbstractKaliEdit {
  
  private String probeXML;
  
  private String deviceList;
  
  /**
   * Private, so each public constructor goes through the parentID one; those that pass null store
   * no "parent".
   */
  private DeviceAddEdit(Graph2D graph, String xml) {
    super(graph);
    probeXML = xml;
  }
  
  public DeviceAddEdit(Graph2D graph, String xml, Object parentID) {
    this(graph, xml);
    if (parentID != null) {
      attributes.put("parent", String.valueOf(parentID));
    }
  }
  
  public DeviceAddEdit(Graph2D graph, String xml, boolean allowDuplicates) {
    this(graph, xml, (Object) null);
    if (!allowDuplicates) {
      // Stored only as false; an absent "duplicates" key means duplicates are allowed.
      attributes.put("duplicates", allowDuplicates);
    }
  }
  
  public DeviceAddEdit(Graph2D graph, String xml, int x, int y) {
    this(graph, xml, (Object) null);
    attributes.put("x", String.valueOf(x));
    attributes.put("y", String.valueOf(y));
  }
  
  public DeviceAddEdit(Graph2D graph, String xml, int x, int y, boolean allowDuplicates) {
    this(graph, xml, (Object) null);
    attributes.put("x", String.valueOf(x));
    attributes.put("y", String.valueOf(y));
    if (!allowDuplicates) {
      attributes.put("duplicates", allowDuplicates);
    }
  }
  
  public boolean canUndo() {
    return false;
  }
  
  public boolean canRedo() {
    return false;
  }
  
  public boolean isSignificant() {
    // Stays false until at least one address has been added.
    return super.isSignificant() && !undoData.isEmpty();
  }
  
  public String getPresentationName() {
    return GUIResources.getText("button", "Add");
  }
  
  public void addDevice(String address) {
    deviceList = null;
    undoData.add(address);
  }
  
  /**
   * Reuses the edit for a new probe and position, dropping every address collected so far.
   */
  public void resetEdit(String xml, int x, int y) {
    attributes.put("x", String.valueOf(x));
    attributes.put("y", String.valueOf(y));
    probeXML = xml;
    deviceList = null;
    undoData.clear();
  }
  
  public void resetEdit() {
    deviceList = null;
    undoData.clear();
  }
  
  public String getKaliEditName() {
    return "adddevice";
  }
  
  public Object getKaliEditValue() {
    if (deviceList == null) {
      StringBuilder buf = new StringBuilder(256);
      buf.append("<addresses>");
      int len = undoData.size();
      // Each address is followed by a newline; addresses "a" and "b" give
      // "<addresses>a\nb\n</addresses>".
      for (int i = 0; i < len; i++) {
        String device = (String) undoData.get(i);
        buf.append(device).append('\n');
      }
      buf.append("</addresses>");
      deviceList = new String(buf);
    }
    // probeXML is appended on every call and is not cached, so new XML from resetEdit shows up at
    // once.
    return deviceList + probeXML;
  }
  
  public String getErrorStatusString() {
    // Picks the singular or plural message from the number of addresses added.
    return GUIResources.getPlural("errors", undoData.size(),
                                  "Unable to add the requested device.",
                                  "Unable to add the requested devices.");
  }
  
  public void addEditListener(KaliEditListener listener) {}
  
  protected void toggle() {}
  
}
