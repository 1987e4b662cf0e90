/*
 * Carries the parameters of a discovery request. The address, hops, community, range and user,
 * authentication and privacy credentials go into attributes, and the visible center of the graph
 * goes in as "x" and "y". The filter text, wrapped in a filters element, is the edit's value. The
 * edit cannot be undone or redone, takes no listeners and has nothing to toggle.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.kali.KaliEditListener;

import java.awt.Point;

/**
* An edit that indicates automatic network discovery.
*/
public class AutoDiscoverEdit extends AbstractKaliEdit {
  
  private final String filterList;
  
  public AutoDiscoverEdit(Graph2D graph, String address, String community, int hops, String filters) {
    // The shorter constructors pass empty strings for the range and the credentials.
    this(graph, address, community, hops, filters, "", "", "", "", "", "");
  }
  
  public AutoDiscoverEdit(Graph2D graph, String address, String community, int hops, String filters, String range) {
    this(graph, address, community, hops, filters, range, "", "", "", "", "");
  }
  
  public AutoDiscoverEdit(Graph2D graph, String address, String community, int hops, String filters, String range,
                          String userName, String authProtocol, String authPassword, String privProtocol, String privPassword) {
    // Unlike the base class, this constructor needs a non-null graph, because getVisibleCenter is
    // called on it below.
    super(graph);
    
	attributes.put("address", address);  
    // Hops is stored as an Integer, while the coordinates below are stored as strings.
    attributes.put("hops", Integer.valueOf(hops));
    attributes.put("community", community);
    attributes.put("range", range);
    attributes.put("username", userName);
    attributes.put("authprotocol", authProtocol);
    attributes.put("authpassword", authPassword);
    attributes.put("privprotocol", privProtocol);
    attributes.put("privpassword", privPassword);
    
	
    Point center = graph.getVisibleCenter();
    attributes.put("x", String.valueOf(center.x));
    attributes.put("y", String.valueOf(center.y));
    StringBuilder buf;
    if (filters != null) {
      // The 20 extra characters cover the 19 characters of the two tags.
      buf = new StringBuilder(filters.length() + 20);
    } else {
      buf = new StringBuilder(20);
    }
    buf.append("<filters>");
    // Null filters give "<filters></filters>"; "a" gives "<filters>a</filters>".
    if (filters != null) {
      buf.append(filters);
    }
    buf.append("</filters>");
    filterList = new String(buf);
  }
  
  public boolean canUndo() {
    return false;
  }
  
  public boolean canRedo() {
    return false;
  }
  
  public String getPresentationName() {
    return GUIResources.getText("label", "Auto Discovery");
  }
  
  public String getKaliEditName() {
    return "autodiscover";
  }
  
  public Object getKaliEditValue() {
    return filterList;
  }
  
  public String getErrorStatusString() {
    return GUIResources.getText("errors", "Unable to start auto-discovery.");
  }
  
  /**
   * Listeners are ignored, so fireEdit notifies nobody.
   */
  public void addEditListener(KaliEditListener listener) {}
  
  protected void toggle() {}
  
}
