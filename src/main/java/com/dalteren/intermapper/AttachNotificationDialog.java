package com.dalteren.intermapper;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public final class AttachNotificationDialog extends CGenericDialog implements PropertyChangeListener, PrefsSavable {
    private static final int MAX_HEIGHT = 240;
    private final Map map;
    private final DialogMapKey key;

    private final AttachNotificationPane notificationPane;

    private final Interface.LinkUpdateListener inf_updateListener;
    private final NotifyInfo.NotifyChangeListener notify_updateListener;
    private final List<String> savedDevLinkIDs;

    private boolean linkUpdateSent = false;

    /**
     * Only a LinkUpdateListener or a NotifyChangeListener is kept. Any other object, or null,
     * leaves both fields null, and dispose() then notifies no one.
     */
    private AttachNotificationDialog(Component c, Map m, List<Object> deviceIDs, List<Object> links, DialogMapKey dmk, Object updateListener) {
        super(SwingUtilities.getWindowAncestor(c), false);
        this.map= m;
        this.key = dmk;
        if (updateListener instanceof Interface.LinkUpdateListener) {
            this.inf_updateListener = (Interface.LinkUpdateListener) updateListener;
            notify_updateListener = null;
        } else if (updateListener instanceof NotifyInfo.NotifyChangeListener) {
            inf_updateListener = null;
            this.notify_updateListener = (NotifyInfo.NotifyChangeListener) updateListener;
        } else {
            inf_updateListener = null;
            this.notify_updateListener = null;
        }

        // Links take precedence over device IDs. The chosen IDs are kept as strings for the
        // listener call in dispose().
        if (links != null && links.size() > 0) {
            savedDevLinkIDs = new ArrayList<>();
            for (Object object : links) {
                savedDevLinkIDs.add(object.toString());
            }
        } else if (deviceIDs != null && deviceIDs.size() > 0) {
            savedDevLinkIDs = new ArrayList<>();
            for (Object object :  deviceIDs) {
                savedDevLinkIDs.add(object.toString());
            }
        } else {
            savedDevLinkIDs = null;
        }

        // create the panel for editing the mapper's notification info
        notificationPane = new AttachNotificationPane(m, deviceIDs, links);
        // setup window close button
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        notificationPane.setBorder(BorderFactory.createEmptyBorder(12, 18, 14, 18));
        // add the panel to this dialog
        setContentPane(notificationPane);
        // build the title from the device or link names
        String title = "", deviceName = "";
        if (deviceIDs != null && !deviceIDs.isEmpty()) {
            if (deviceIDs.size() > 1) {
                // The plural form is always requested with a count of 2; the real count appears as
                // {1}.
                String devices = GUIResources.getPlural("title", 2, "device", "devices");
                title = MessageFormat.format(GUIResources.getText("title", "Notifiers for {0} ({1})"), new Object[] {devices, deviceIDs.size()});
            } else {
                Object device = deviceIDs.get(0);
                if (device != null) {
                    Vertex2D vertex = map.getVertex2D(device);
                    if (vertex != null) {
                        // Surrounding blanks are dropped so that a name made only of spaces falls
                        // back to the device ID.
                        deviceName = vertex.getName().trim();
                    }
                    if (deviceName == null || deviceName.isEmpty()) {
                        deviceName = device.toString();
                    }
                    final String devstr = GUIResources.getText("title", "device");
                    title = MessageFormat.format(GUIResources.getText("title", "Notifiers for {0} ''{1}''"), new Object[] {devstr, deviceName});
                }
            }
        }
        // A links title replaces any device title built above. The device name is kept only as a
        // prefix.
        if (links != null && links.size() > 0) {
            if (links.size() > 1) {
                String interfaces = GUIResources.getPlural("title", 2, "link", "links");
                if (deviceName != null && !deviceName.isEmpty()) {
                    title = MessageFormat.format(GUIResources.getText("title", "Notifiers for {0} ({1}) on {2}"),
                            new Object[] {interfaces, links.size(), deviceName});
                } else {
                    title = MessageFormat.format(GUIResources.getText("title", "Notifiers for {0} ({1})"),
                            new Object[] {interfaces, links.size()});
                }
            } else {
                Object firstObj = links.get(0);
                String interfaceName = "";
                if (firstObj instanceof Interface) {
                    final Interface iface = (Interface) firstObj;
                    interfaceName = iface.getName();

                    if (deviceName != null && !deviceName.isEmpty()) {
                        interfaceName = deviceName + ": " + interfaceName;
                    } else if (map != null && map.getID() != null) {
                        // The endpoint names are appended only when the interface name is not
                        // unique on this map, giving e.g. "eth0 (core: edge)".
                        if (!Interface.isInterfaceNameUnique(map.getID().toString(), interfaceName, 300)) {
                            String startName = iface.getStartVertex();
                            String endName = iface.getEndVertex();
                            // Fall back to the edge's endpoint vertices only when the interface
                            // carries no endpoint names and the map can be edited.
                            if (endName.isEmpty() && startName.isEmpty() && map instanceof EditableMap) {
                                // get the edge with the interface on it
                                // and get the name from the internal edge
                                // device
                                EditableMap editableMap = (EditableMap) map;
                                String edgeId = iface.getEdgeID();
                                if (edgeId != null) {
                                    Edge2D edge = editableMap.getEdge2D(edgeId);
                                    if (edge != null) {
                                        Vertex2D startVetex = edge.getStart2D();
                                        if (startVetex != null) {
                                            startName = edge.getStart2D().getText().trim();
                                        }
                                        Vertex2D endVertex = edge.getEnd2D();
                                        if (endVertex != null) {
                                            endName = endVertex.getText().trim();
                                        }
                                    }
                                }
                            }
                            String subName = "";
                            // Only an end name gives "end", only a start name gives "start", and
                            // both give "start: end". With neither, nothing is appended.
                            if ((startName == null || startName.isEmpty()) && (endName != null && !endName.isEmpty())) {
                                subName = endName;
                            } else if ((startName != null && !startName.isEmpty()) && (endName == null || endName.isEmpty())) {
                                subName = startName;
                            } else if ((startName != null && !startName.isEmpty()) && (endName != null && !endName.isEmpty())) {
                                subName = startName + ": " + endName;
                            }
                            if (!subName.isEmpty()) {
                                interfaceName += " (" + subName + ")";
                            }
                        }
                    }
                } else if (c instanceof GenericTableList) {
                    String colName = GUIResources.getText("column", "Name");
                    GenericTableList interfaceTable = (GenericTableList) c;
                    // The name is read from the row currently selected in the table, not from the
                    // link object itself.
                    int selectedRow = interfaceTable.getSelectedRow();
                    Object nameObj = interfaceTable.getValueOfCell(selectedRow, colName);
                    if (nameObj != null) {
                        if (nameObj instanceof String) {
                            interfaceName = (String) nameObj;
                        } else {
                            interfaceName = nameObj.toString();
                        }
                        if (deviceName != null && !deviceName.isEmpty()) {
                            interfaceName = deviceName + ": " + interfaceName;
                        }
                    }
                } else if (c instanceof EditableMap) {
                    // get the edge with the interface on it
                    // and get the name from the internal edge device
                    EditableMap editableMap = (EditableMap) c;
                    Edge2D edge = editableMap.getEdge2D(firstObj.toString());

                    String startName = edge.getStart2D().getText();
                    Vertex2D endVertex = edge.getEnd2D();
                    String endName = endVertex.getText();

                    // If both names are empty, the else branch still yields ": ".
                    if (startName.equals("") && !endName.equals("")) {
                        interfaceName = endName;
                    } else if (!startName.equals("") && endName.equals("")) {
                        interfaceName = startName;
                    } else {
                        interfaceName = startName + ": " + endName;
                    }

                }
                final String infstr = GUIResources.getText("title", "link");
                title = MessageFormat.format(GUIResources.getText("title", "Notifiers for {0} ''{1}''"), new Object[] {infstr, interfaceName});
            }
        }
        setTitle(title);
        // setup the dialog size
        pack();
        // add listeners to Map changes
        map.addPropertyChangeListener("editor", this);
        map.addPropertyChangeListener("enabled", this);
        map.addPropertyChangeListener("resync", this);
        // add listeners to the NotificationInfoPane
        notificationPane.addPropertyChangeListener("name", this);
        notificationPane.addPropertyChangeListener("enabled", this);
        notificationPane.addPropertyChangeListener("hasRows", this);
        // refresh the dialog
        notificationPane.refresh();
    }

    /**
     * Show this <code>Component</code>.
     * <P>
     * When the dialog is not yet visible, its size is read from the saved
     * preferences and it is positioned relative to its parent.
     * @deprecated use setVisible(true) instead.
     */
    @Deprecated
    public void show() {
        // Preferences are read and the dialog positioned only on the first show, so calling show()
        // again does not move a visible dialog.
        if (!isVisible()) {
            // read the saved preferences for this window
            init(Preferences.userRoot().node("/com/dalteren/remote/" + getKey()));
            // move this dialog to an appropriate position as specified
            // in the preferences
            WindowPositioner.setLocationRelativeTo(isModal() ? null : getParent(), this);
        }
        super.show();
    }

    /**
     * Hide this <code>Component</code>.
     * <P>
     * The window bounds are stored once the dialog is no longer visible.
     *
     * @deprecated use setVisible(false) instead.
     */
    @Deprecated
    public void hide() {
        if (isVisible()) {
            super.hide();
            // Bounds are stored only if super.hide() actually made the dialog invisible.
            if (!isVisible()) {
                WindowPositioner.storeWindowBounds( getKey(), this);
            }
        }
    }

    /**
     * Release all of the native screen resources used by this dialog to
     * its peer, along with all of its subcomponents. The Dialog and all of
     * its subcomponents can be garbage collected after a <code>Dialog</code> is
     * disposed.
     */
    public void dispose() {
        // dispose() can run more than once (close button, hasRows, enabled, resync). The flag
        // makes sure the listener is notified at most once.
        if (savedDevLinkIDs != null && !linkUpdateSent) {
            linkUpdateSent = true;
            // The listener hears about the IDs only when the pane reports edits.
            if (notificationPane != null && notificationPane.isModified()) {
                if (inf_updateListener != null) {
                    inf_updateListener.updateInterfaces(savedDevLinkIDs);
                } else if (notify_updateListener != null) {
                    notify_updateListener.onNotifyInfoChanged(savedDevLinkIDs);
                }
            }
        }

        // cleanup dialog
        super.dispose();
        // remove listeners to Map changes
        map.removePropertyChangeListener("editor", this);
        map.removePropertyChangeListener("enabled", this);
        map.removePropertyChangeListener("resync", this);
        // remove listeners to the NotificationInfoPane
        notificationPane.removePropertyChangeListener("name", this);
        notificationPane.removePropertyChangeListener("enabled", this);
        notificationPane.removePropertyChangeListener("hasRows", this);
        // cleanup the notification pane
        notificationPane.dispose();
        // remove this dialog from the list of open dialogs
        openDialogs.remove(key);
    }

    /**
     * Reacts to property changes of the map and the notification pane.
     * @param e the property change event
     */
    public void propertyChange(PropertyChangeEvent e) {

        // get the property that changed
        final String property = e.getPropertyName();
        // do action depending on the property that changed

        if (e.getSource() == notificationPane) {

            if ("name".equalsIgnoreCase(property)) {
                setTitle(notificationPane.getName());
            } else if ("enabled".equalsIgnoreCase(property)) {
                // isDisplayable() keeps an event that arrives after dispose() from showing the
                // dialog again.
                if (notificationPane.isEnabled() && !isVisible() && isDisplayable()) {
                    setVisible(true);
                }
                // This is a one-shot listener. Later enable changes of the pane no longer re-show
                // the dialog.
                notificationPane.removePropertyChangeListener("enabled", this);
            } else if ("hasRows".equalsIgnoreCase(property) && notificationPane.isEmpty()) {
                // the notification pane changed its row count to 0, hide this dialog and dispose().
                hide();
                dispose();
            }

        } else if ("editor".equalsIgnoreCase(property)) {
            // enable editing if the Map is editable
            notificationPane.setEditable(map != null && map.isEditing());
        } else if ("enabled".equalsIgnoreCase(property)) {
            // hide/dispose this dialog if the parent is disabled
            if (map == null || !map.isEnabled()) {
                hide();
                dispose();
            }
        } else if ("resync".equalsIgnoreCase(property)) {
            // hide/dispose this dialog if the map is resynced
            hide();
            dispose();
        }

    }

    public final String getKey() { return "windows/attachnotifiers"; }

    // save the window size and the notification info to the given node
    public void save(Preferences prefs) {
        // save the window attributes
        // save the window width if they are different
        int newValue = getWidth();
        // The default is chosen to always differ from newValue, so a missing key is always
        // written. For a width of 500 the default is MIN_VALUE, and 500 gets stored.
        if (newValue != prefs.getInt( "width", (newValue == Integer.MIN_VALUE) ? Integer.MAX_VALUE : Integer.MIN_VALUE)) {
            prefs.putInt( "width", newValue);
        }
        // save the window height if they are different
        newValue = getHeight();
        if (newValue != prefs.getInt( "height", (newValue == Integer.MIN_VALUE) ? Integer.MAX_VALUE : Integer.MIN_VALUE)) {
            prefs.putInt( "height", newValue);
        }
        // save the timestamp
        WindowPositioner.storeTimestamp( prefs);

        // save the notification info
        notificationPane.save(prefs);
    }

    // setup this dialog from the given preferences node
    public boolean init(Preferences prefs) {
        int width = prefs.getInt("width", -1);
        int height = prefs.getInt("height", -1);

        // A value of -1 or less, or zero, means no usable size was saved, so the packed size is
        // used instead.
        if (width <= 0 || height <= 0) {
            // default to the pack size of this dialog
            pack();
            // don't allow heights greater 240
            height = getSize().height;
            // A packed height of 300 is cut to 240, while the packed width is kept.
            if (height > MAX_HEIGHT) {
                height = MAX_HEIGHT;
                setSize(getWidth(), height);
            }
        } else {
            setSize(width, height);
        }

        // The result of init comes from the notification pane only.
        return notificationPane.init(prefs);
    }

    /**
     * Values are weak references, so this registry never keeps a closed dialog alive. dispose()
     * removes the entry for its key.
     */
    private static final java.util.Map<DialogMapKey, Reference<AttachNotificationDialog>> openDialogs;

    static {
        openDialogs = new HashMap<>(10);
    }

    public static void showDialog_Device(Component c, Map m,  List<Object> deviceIDs, NotifyInfo.NotifyChangeListener listener) {
        // Without a list the key is null. HashMap accepts a null key, so all such calls share one
        // slot.
        DialogMapKey key = (deviceIDs != null) ?
                new DialogMapKey(m, deviceIDs) :
                null;

        Reference<AttachNotificationDialog> dialogRef = openDialogs.get(key);
        AttachNotificationDialog dialog = (dialogRef != null) ?
                dialogRef.get() :
                null;

        // Only a visible dialog is reused. A hidden or collected one is replaced by a fresh dialog
        // under the same key.
        if (dialog != null && dialog.isVisible()) {
            // dialog is already open, move to front
            dialog.toFront();
        } else {
            if (dialogRef != null) {
                dialogRef.clear();
            }
            // The constructor does not show the dialog. It becomes visible when the pane first
            // reports "enabled" (see propertyChange).
            dialog = new AttachNotificationDialog(c, m, deviceIDs, null, key, listener);
            openDialogs.put(key, new WeakReference<>(dialog));
        }
    }

    public static void showDialog_Link(Component c, Map m, List<Object> links, Interface.LinkUpdateListener listener) {
        DialogMapKey key = (links != null) ?
            new DialogMapKey(m, links) :
            null;

        Reference<AttachNotificationDialog> dialogRef = openDialogs.get(key);
        AttachNotificationDialog dialog = (dialogRef != null) ?
            dialogRef.get() :
            null;

        if (dialog != null && dialog.isVisible()) {
            // dialog is already open, move to front
            dialog.toFront();
        } else {
            if (dialogRef != null) {
                dialogRef.clear();
            }
            dialog = new AttachNotificationDialog(c, m, null, links, key, listener);
            openDialogs.put(key, new WeakReference<>(dialog));
        }
    }

    private static class DialogMapKey {
        private final Reference<Map> mapRef;
        private final List<?> devices;

        DialogMapKey(Map m, List<?> deviceIDs) {
            mapRef = new WeakReference<>(m);
            devices = deviceIDs;
        }

        public int hashCode() {
            Map map = getMap();
            // Equal keys share the same map and list size, so this hash stays consistent with the
            // order-insensitive equals below. Element values are left out so that reordered lists
            // land in the same bucket.
            return ( map != null ? map.hashCode() : 0) + 31 * devices.size();
        }

        public boolean equals( Object o) {
            boolean equal = false;
            if (o != null && o.getClass() == getClass()) {
                DialogMapKey otherKey = (DialogMapKey) o;
                Map otherMap = otherKey.getMap();
                Map map = getMap();
                // The maps match when they are the same reference, or when both are present and
                // equal.
                if ( (map == otherMap || (map != null && otherMap != null && map.equals(otherMap))) && otherKey.devices.size() == devices.size()) {
                    // the maps are equal, do a 2-way compare on the device lists
                    equal = true;   // equal stays true when both lists are empty
                    // Copy the other list so that removing matches never alters the other key.
                    // Each remove consumes one occurrence, so duplicates must match in count:
                    // [a,a,b] does not equal [a,b,b].
                    List<Object> otherDevices = new LinkedList<>();
                    otherDevices.addAll(otherKey.devices);

                    Iterator<?> itr = devices.iterator();
                    while (itr.hasNext() && equal) {
                        equal = otherDevices.remove(itr.next());
                    }
                    // Any leftover element in the other list means the two lists hold different
                    // contents.
                    equal = equal && otherDevices.isEmpty();
                }
            }
            return equal;
        }

        private Map getMap() {
            return (mapRef != null) ? mapRef.get() : null;
        }
    }
}
