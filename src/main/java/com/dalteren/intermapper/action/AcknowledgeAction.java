package com.dalteren.intermapper.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.AlertableListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Action for acknowledging alert on devices.
 */
public class AcknowledgeAction
    extends SelectedAction
{

  /**
   * Creates a new acknowledge action.
   *
   * @param  document  the document panel.
   */
  public AcknowledgeAction(CIMDocPanel document)
  {
    super("acknowledge-device", document);
  }

  /**
   * Creates a new acknowledge action.
   *
   * @param  actionName  the name used to retrieve this action.
   * @param  document    the document panel.
   */
  protected AcknowledgeAction(String actionName,
                              CIMDocPanel document)
  {
    super(actionName, document);
  }

  /** Indicates that this action can be attached to a list view. */
  public boolean supportsListView()
  {
    return true;
  }

  /** Tests if this action displays a dialog. */
  protected boolean isDocumentModal() { return true; }

  /**
   * Invoked when an action occurs.  This action is used to acknowledge
   * all selected devices.
   *
   * @param  evt  the action event.
   */
  public void actionPerformed(ActionEvent evt)
  {
    List<AlertableListEntry> devices = new LinkedList<>();
    Iterator<DeviceListEntry> itr = docPanel.getSelectedDevices();
    while (itr.hasNext())
    {
      DeviceListEntry entry = itr.next();
      // Null entries and MAP STATUS probes are left out, so the dialog may receive an empty list
      // when every selected entry is filtered.
      if( (entry != null) && !isMapStatusProbe(entry, map) )
        devices.add(entry);
    }
    // The panel serves both as the component used to find the active window and as the panel
    // handed to the dialog.
    acknowledge(docPanel, docPanel, devices);
  }

  /**
   * Enables this action only when connected and at least one selected
   * device is not a MAP STATUS probe.
   *
   * @param  enabled   controls whether this action is enabled or not.
   */
  public void setEnabled(boolean enabled)
  {
    // The caller's request is honoured only while connected with a non-empty selection; otherwise
    // the action is disabled without scanning.
    enabled = enabled && docPanel.isConnected() && !docPanel.isSelectionEmpty();
    if( enabled )
    {
      Iterator<DeviceListEntry> itr = docPanel.getSelectedDevices();
      // Starts false and stops at the first non-null entry that is not a MAP STATUS probe, so one
      // eligible device is enough to enable the action.
      enabled = false;
      while( !enabled && itr.hasNext() )
      {
        DeviceListEntry device = itr.next();
        if( device != null )
          enabled = !isMapStatusProbe(device, map);
      }
    }
    super.setEnabled(enabled);
  }

  /**
   * Displays a dialog, of the currently active window, prompting the
   * user to acknowledge and send a message to the server.
   *
   * @param  c         a component from the desired source window.
   * @param  panel     the source document panel to send the message.
   * @param  devices   the list of devices to acknowledge.
   */
  private static void acknowledge(Component c, CIMDocPanel panel,
                                  List<AlertableListEntry> devices)
  {
    Window win = com.dalteren.gui.swing.WindowManager.getActiveWindow(c);
    new AckMsgDialog(win, panel, panel.getServer(), devices);
  }

  /**
   * Displays a dialog, of the currently active window, prompting the
   * user to acknowledge and send a message to the server.
   *
   * @param  c        a component from the desired source window.
   * @param  server   the server connection.
   * @param  devices  the list of devices to acknowledge.
   */
  public static void acknowledge(Component c, IMConnection server,
                                 List<AlertableListEntry> devices)
  {
    Window win = com.dalteren.gui.swing.WindowManager.getActiveWindow(c);
    // A typed null variable makes the call resolve to the constructor taking a CIMDocPanel, with
    // no panel attached.
    CIMDocPanel nullPanel = null;
    new AckMsgDialog(win, nullPanel, server, devices);
  }

  /**
   * Tests if the given list entry belongs to a MAP STATUS probe.
   *
   * @param  device  the device to test for.
   *
   * @return <code>false</code> if the device is probably not a MAP STATUS
   *         probe; otherwise, <code>true</code>.
   */
  public static boolean isMapStatusProbe(DeviceListEntry device)
  {
    // A null device yields false here, whereas the two-argument form returns true for null.
    return ((device != null) && isMapStatusProbe(device, null));
  }

  /**
   * Tests if the given list entry belongs to a MAP STATUS probe.  This
   * method matches the probe of the list entry against the name
   * <code>"Map Status"</code>.  If that probe is <code>null</code>, then
   * the probe of the map's vertex is matched, and failing that its URL is
   * checked for the intermapper protocol specifier
   * (<code>"intermapper://"</code>).
   *
   * @param  device  the device to test for.
   * @param  map     the document map to search for vertices that
   *                 may have a URL of
   *                 <code>"intermapper://service/object"</code>.
   *                 This can be <code>null</code>.
   *
   * @return <code>false</code> if the device is probably not a MAP STATUS
   *         probe; otherwise, <code>true</code>.
   */
  public static boolean isMapStatusProbe(DeviceListEntry device, Graph2D map)
  {
    final String mapStatusServerSideName = "Map Status";
    boolean isMapStatus;
    if( device != null )
    {
      /*
       * Attempt to match the 'type' attribute first, since that's the
       * typical case.
       */
      String probe = device.getProbe();
      // A probe name on the entry decides the result outright; the map is consulted only when that
      // name is null.
      if( probe != null )
      {
        isMapStatus = mapStatusServerSideName.equalsIgnoreCase(probe);
      }
      else if( map != null )
      {
        String url, probe2;
        Vertex2D vertex = map.getVertex2D(device.getVertexID());
        // Only vertices of type 0 are cast to Device; any other type, or a missing vertex, leaves
        // both url and probe2 null.
        if( (vertex != null) && (vertex.getType() == Vertex2D.DEVICE) )
        {
          Device device2 = (Device)vertex;
          url = ((Device)vertex).getURL();
          probe2 = device2.getProbe();
        }
        else
        {
          url = null;
          probe2 = null;
        }
        if( probe2 != null )
        {
          isMapStatus = mapStatusServerSideName.equalsIgnoreCase(probe2);
        }
        else if( url != null )
        {
          // Both sides are lower-cased, so the scheme matches regardless of case.
          String prefix = "intermapper".toLowerCase() + "://";
          isMapStatus = url.toLowerCase().startsWith(prefix);
        }
        else
        {
          isMapStatus = false;
        }
      }
      else
      {
        // With no entry probe and no map to consult, the entry counts as a MAP STATUS probe, which
        // excludes it from acknowledging and from enabling the action.
        isMapStatus = true;
      }
    }
    else
    {
      // A null device also counts as a MAP STATUS probe.
      isMapStatus = true;
    }
    return isMapStatus;
  }

}
