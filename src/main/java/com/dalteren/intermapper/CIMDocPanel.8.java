package com.dalteren.intermapper;
import com.dalteren.CDebug;
import com.dalteren.gui.GenericTransferable;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.JTableList;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DRemoveAction;
import com.dalteren.intermapper.graph.graph2d.edit.DeviceAddEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DCopyEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DPasteEdit;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.intermapper.xml.FlavorParser;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.switches.SwitchesContentPane;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import javax.swing.ActionMap;
import javax.swing.JPanel;

public final class CIMDocPanel extends DeviceListPane
                implements ItemListener,
                           KaliEventListener,
                           PropertyChangeListener,
                           ActionListener {

    /**
     * The class parameter makes PasteProxyData the representation class of this flavor. copy adds
     * it only when a significant Vertex2DCopyEdit was fired, and paste reads it only when moving.
     */
    private static final DataFlavor PASTE_FLAVOR = new DataFlavor(
        "application/x-dalteren-vertex; class=" + PasteProxyData.class.getName(),
        "Vertex Clipboard Data"
    );

    private final PollListComboBox pollList = new PollListComboBox(PollInterval.POLL_INTERVALS);
    private final JPanel contentPane = new CGenericPanel(null);

    private final InfoWindowFactory infoWindows;
    private final InterfaceListWindowFactory interfaceWindows;

    private DiscoverStatus discoverStatus;
    private Map mMap;
    private List<Vertex2D> selectedVertices;

    /**
     * This gives the vertex flavor its own representation class, so delete can tell it apart from
     * the DeviceListEntry flavor by class alone. copy registers a plain List under this flavor's
     * class, which is why delete also accepts a List.
     */
    private static class VertexList {
        public final List<Vertex2D> vertices;

        VertexList(final List<Vertex2D> vList) {
            vertices = vList;
        }
    }

    private ActionMap scrollingEditActionMap;

    /**
     * While the map is editing, scrollingEditActionMap sits in front of the scroll pane's own map,
     * with that map as its parent. When editing stops, the parent is put back and the link is
     * cleared. The identity checks keep repeated calls from chaining the map to itself, which
     * would make a parent cycle.
     */
    private void installScrollingActions() {
        ActionMap actionMap = scrollPane.getActionMap();

        if ((mMap == null) || !mMap.isEditing()) {
            if (actionMap == scrollingEditActionMap) {
                scrollPane.setActionMap(scrollingEditActionMap.getParent());
                scrollingEditActionMap.setParent(null);
            }
        } else if ((actionMap != null) && (actionMap != scrollingEditActionMap)) {
            scrollingEditActionMap.setParent(actionMap);
            scrollPane.setActionMap(scrollingEditActionMap);
        }

        return;
    }

    /**
     * A negative poll hides the combo box, while zero or more shows it. mMap is read even when
     * hidden, so it must be non-null. The value is looked up in the current items first, then in
     * EXTRA_POLL_INTERVALS. If it is found in neither, the selection is set to null.
     */
    private void setPollInterval(final int poll) {
        boolean showPoll = (poll >= 0);

        pollList.setVisible(showPoll);
        pollList.setEnabled(showPoll && mMap.isEditing());

        if (showPoll) {
            PollInterval value = null;

            for (int i = 0; (value == null) && (i < pollList.getItemCount()); i++) {
                Object item = pollList.getItemAt(i);
                PollInterval interval;

                // Items that are not PollInterval are skipped, so they can never be selected here.
                if (!(item instanceof PollInterval)) continue;

                interval = (PollInterval)item;

                if (poll == interval.getInterval()) {
                    value = interval;
                }
            }

            if (value == null) {
                // This loop has no early exit, so if two extras share an interval the last one
                // wins.
                for (PollInterval intvl : PollInterval.EXTRA_POLL_INTERVALS) {
                    if (poll == intvl.getInterval()) {
                        value = intvl;
                    }
                }

                // The extras are added only when needed, so the matching extra becomes an item
                // before it is selected.
                if (value != null) {
                    pollList.addExtras();
                }
            }

            pollList.setSelectedItem(value);
        }

        return;
    }

    /**
     * The panel is shown only while subnets, batches or remaining is positive; pending alone never
     * keeps it visible. Once hidden, the field is nulled, so the next call builds a fresh
     * DiscoverStatus.
     */
    private void setDiscoverStatus(final String status,
                                   final int subnets,
                                   final int batches,
                                   final int remaining,
                                   final int pending) {
        boolean visible = ((subnets > 0) || (batches > 0) || (remaining > 0));

        if (discoverStatus == null) {
            discoverStatus = new DiscoverStatus(this);

            if ((connection != null) && (mMap != null) && connection.isDetectionMap(mMap.getID())) {
                discoverStatus = new DiscoverStatus(this);
                connection.setDetectionListenerInOpenWin(discoverStatus);
                discoverStatus.onStartReceiveMessages();
            }
        }

        // The status is only pushed while visible, so a hiding call leaves the old numbers
        // untouched.
        if (visible) {
            discoverStatus.setStatus(status, subnets, batches, remaining, pending);
        }

        // getParent() is null until the panel has been added to contentPane, so it is added at
        // most once per instance.
        if (discoverStatus.getParent() == null) {
            if (visible) {
                discoverStatus.setVisible(true);
                contentPane.add(discoverStatus, "First");
                discoverStatus.revalidate();
                discoverStatus.repaint();
            }
        } else if (!visible) {
            contentPane.remove(discoverStatus);
            discoverStatus = null;

            // Hiding the discovery status also stops auto layout.
            stopAutoLayout();

            revalidate();
            repaint();
        }

        return;
    }

    /**
     * Returns the number of selected vertices in the currently active
     * view.
     **/
    public int getSelectedVertexCount() {
        // Every selection method checks the views in the same order: the link notifier list if
        // showing, then the icon view, then the device list.
        int selectedVertexCount = 0;

        if (mMap != null) {
            if ((notifierlist_link != null) && notifierlist_link.isShowing()) {
                selectedVertexCount = notifierlist_link.getSelectedLinksCount();
            } else if (isIconView()) {
                selectedVertexCount = mMap.getSelectedVertexCount();
            } else {
                selectedVertexCount = getSelectedVertexList().size();
            }
        }

        return selectedVertexCount;
    }

    /**
     * Returns the first selected vertex of the active view, or null
     * when none is found.
     **/
    public Vertex2D getFirstSelectedVertex() {
        if (mMap != null) {
            if ((notifierlist_link != null) && notifierlist_link.isShowing()) {
                List<Vertex2D> vlist = notifierlist_link.getSelectedLinksAsVertexs();

                if (vlist != null) return vlist.get(0);
            } else if (isIconView()) {
                Iterator<Vertex2D> iter = mMap.getSelectedVertices();

                if ((iter != null) && iter.hasNext()) return iter.next();
            } else if (!mMap.isDetectionMap()) {
                Iterator<Vertex2D> iter = getSelectedVertexList().iterator();

                if ((iter != null) && iter.hasNext()) return iter.next();
            }
        }

        return null;
    }

    /**
     * For views other than the link list and icon view, the answer comes from the device list in
     * the superclass.
     */
    public final boolean isSelectionEmpty() {
        if (mMap == null) return true;

        if ((notifierlist_link != null) && notifierlist_link.isShowing()) {
            return notifierlist_link.getSelectedLinksCount() == 0;
        } else if (isIconView()) {
            return (mMap.getSelectedVertexCount() == 0);
        }

        return super.isSelectionEmpty();
    }

    public Iterator<DeviceListEntry> getSelectedDevices(final boolean includeCollections) {
        if (mMap != null) {
            if (isIconView()) {
                // In the icon view the vertex selection is mapped to entries, and
                // includeCollections is passed through. Otherwise the superclass answers.
                return new DeviceListEntryIterator(mMap.getSelectedVertices(), this, includeCollections);
            }
        }

        return super.getSelectedDevices(includeCollections);
    }

    public Iterator<Vertex2D> getSelectedVertices() {
        Iterator<Vertex2D> itr;

        if (mMap != null) {
            if ((notifierlist_link != null) && notifierlist_link.isShowing()) {
                List<Vertex2D> vlist = notifierlist_link.getSelectedLinksAsVertexs();

                if (vlist != null) {
                    itr = vlist.iterator();
                } else {
                    // An empty iterator is returned instead of null, so callers can loop without a
                    // null check.
                    List<Vertex2D> emptyList = Collections.emptyList();
                    itr = emptyList.listIterator();
                }
            } else if (isIconView()) {
                itr = mMap.getSelectedVertices();
            } else {
                itr = getSelectedVertexList().iterator();
            }
        } else {
            List<Vertex2D> emptyList = Collections.emptyList();
            itr = emptyList.listIterator();
        }

        return itr;
    }

    /**
     * This returns null, not an empty list, when the link notifier view is not active.
     */
    public List<Interface> getSelectedInterfaces() {
        if ((notifierlist_link != null) && isNotifiersView_Link()) {
            return notifierlist_link.getSelectedInterfaces();
        }

        return null;
    }

    /**
     * Returns 0 when only devices are selected, 2 for submaps,
     * 1 for labels, or -1 for a mixed or empty selection.
     **/
    public int getSelectionType() {
        // The first vertex decides the candidate type, and any later vertex of another type turns
        // the result into -1. For example, two type-1 labels give 1, while a label followed by a
        // device gives -1.
        Iterator<Vertex2D> i = getSelectedVertices();
        int result;

        if (!i.hasNext()) {
            result = -1;
        } else {
            Vertex2D vertex = i.next();

            switch (vertex.getType()) {
            case 0: {
                result = 0;

                String url = vertex.getURL();

                if ((url != null) && vertex.isReallySubMap()) {
                    result = 2;
                }

                break;
            }
            case 1:
                result = 1;
                break;
            default:
                result = -1;
                break;
            }

            while ((result != -1) && i.hasNext()) {
                int t = i.next().getType();

                if (t != result) {
                    result = -1;
                }
            }
        }

        return result;
    }

    /**
     * Convenience method which returns the IDs of the currently
     * selected items of the active view. For the icon view the set
     * includes the IDs of the selected vertices; the IDs of any
     * selected device rows are added as well. If no selection exists
     * for the active view, a non-null but empty Set is returned.
     *
     * @return a Set which contains zero or more ID Objects.
     **/
    public Set<?> getSelectedIDs() {
        Set<?> selectedIDs;

        // The dataset view answers on its own, and the vertex and device selections are not
        // consulted.
        if (isDatasetView()) {
            selectedIDs = datasetPane.getSelectedIDs();
        } else {
            Set<Object> ids = new HashSet<Object>();
            Iterator<DeviceListEntry> deviceItr;

            if (isIconView()) {
                Iterator<Vertex2D> vertexItr = getSelectedVertices();

                while (vertexItr.hasNext()) {
                    Vertex2D vertex = vertexItr.next();

                    if (vertex != null) {
                        ids.add(vertex.getID());
                    }
                }
            }

            // Device rows are added in every non-dataset view. Because this is a set, an ID that
            // comes from both a vertex and a row is kept once.
            deviceItr = getSelectedDevices();

            while (deviceItr.hasNext()) {
                DeviceListEntry entry = deviceItr.next();

                if (entry != null) {
                    Object id = entry.getVertexID();
                    // The vertex ID takes precedence over the device ID; an entry with neither
                    // adds null to the set.
                    if (id == null) id = entry.getID();
                    ids.add(id);
                }
            }

            selectedIDs = ids;
        }

        return selectedIDs;
    }

    /**
     * Convenience method for retrieving the IDs of the currently
     * selected devices of the active view. The vertex ID of an entry is
     * used when present, otherwise its device ID.
     *
     * @return a List of the IDs of the currently selected devices,
     * empty if nothing is selected.
     *
     * @see #getSelectedVertices
     **/
    public List<Object> getSelectedDeviceIDs() {
        return getSelectedDeviceIDs(true);
    }

    public List<Object> getSelectedDeviceIDs(final boolean includeCollections) {
        // A LinkedList keeps the selection order, and duplicate IDs are kept. Null entries, and
        // entries with neither ID, are skipped.
        List<Object> IDs = new LinkedList<Object>();
        Iterator<DeviceListEntry> itr = getSelectedDevices(includeCollections);

        while (itr.hasNext()) {
            DeviceListEntry entry = itr.next();

            if (entry != null) {
                Object id = entry.getVertexID();
                if (id != null) {
                    IDs.add(id);
                    continue;
                }

                id = entry.getID();
                if (id != null) {
                    IDs.add(id);
                }
            }
        }

        return IDs;
    }

    public Window getInfo(final Vertex2D vertex, final Point pt) {
        return infoWindows.getWindow(vertex, pt);
    }

	public Window getInfo(final DeviceListEntry entry, final Point pt) {
        return infoWindows.getWindow(entry, pt);
	}

    public Window getInterfacesWindow(final Vertex2D vertex) {
        return interfaceWindows.getWindow(vertex, null);
    }

    public Window getInterfacesWindow(final DeviceListEntry entry) {
        return interfaceWindows.getWindow(entry, null);
    }

    protected void delete(final Transferable transferData) {
        delete(transferData, false);
    }

    /**
     * Removes the devices and vertices represented by the specified
     * Transferable data from the current Map using a
     * Vertex2DRemoveAction.
     *
     * @see Vertex2DRemoveAction
     **/
    public final void delete(final Transferable transferData, final boolean suppressConfirmation) {
        DataFlavor deviceListFlavor = null;
        DataFlavor vertexListFlavor = null;

        // Determine if there is a flavor of the transfer data that we recognize
        for (DataFlavor flavor : transferData.getTransferDataFlavors()) {
            Class<?> clazz = flavor.getRepresentationClass();

            if (clazz != null) {
                if ((deviceListFlavor == null) && DeviceListEntry.class.equals(clazz)) {
                    deviceListFlavor = flavor;
                } else if ((vertexListFlavor == null) && VertexList.class.equals(clazz)) {
                    vertexListFlavor = flavor;
                }
            }
        }

        // If it's enabled and the flavor is supported and it can be edited
        if (((deviceListFlavor != null) || (vertexListFlavor != null)) && isEnabled() && isConnected()) {
            Map map = getMap();
            if (map == null) return;

            if (map.isEnabled() && map.isEditing()) {
                List<DeviceListEntry> entries = null;
                List<Vertex2D> vertices = null;

                if (deviceListFlavor != null) {
                    try {
                        Object value = transferData.getTransferData(deviceListFlavor);

                        if (value instanceof List) {
                            @SuppressWarnings("unchecked")
                			List<DeviceListEntry> tmp = (List<DeviceListEntry>) value;

                            entries = tmp;
                        } else if (value instanceof DeviceListEntry[]) {
                            entries = Arrays.asList((DeviceListEntry[])value);
                        } else if (value instanceof DeviceListEntry) {
                            entries = Collections.singletonList((DeviceListEntry)value);
                        } else {
                            CDebug.error("clipboard",
                                         "Unknown data type for DeviceListEntry DataFlavor: " +
                                         ((value != null) ? value.getClass() : "<null>"));
                        }
                    } catch (UnsupportedFlavorException e) {
                        // Should never happen since the flavor came from that data
                        CDebug.error("clipboard", "DeviceListEntry DataFlavor not supported.", e);
                    } catch (IOException ioe) {
                        CDebug.error("clipboard", "IO error while retrieving DeviceListEntry clipboard data.", ioe);
                    }
                }

                if (vertexListFlavor != null) {
                    try {
                        Object value = transferData.getTransferData(vertexListFlavor);

                        // An empty list is taken as is. A non-empty list is used only if its first
                        // element is a Vertex2D; otherwise vertices stays null.
                        if (value instanceof List) {
                            // Look at the values before using the list
                            @SuppressWarnings("unchecked")
                            final
                            List<Vertex2D> tmp = (List) value;
                            List listValue = (List)value;
                            if (listValue.size() > 0) {
                                Object v1 = listValue.get(0);
                                if (v1 instanceof Vertex2D) { // only the first element is checked
                                    vertices = (List)value;
                                }
                            } else {
                                vertices = tmp;
                            }
                        } else if (value instanceof VertexList) {
                            vertices = ((VertexList)value).vertices;
                        } else if (value instanceof Vertex2D[]) {
                            vertices = Arrays.asList((Vertex2D[])value);
                        } else if (value instanceof Vertex2D) {
                            vertices = Collections.singletonList((Vertex2D)value);
                        } else {
                            CDebug.error("clipboard", "Unknown data type for Vertex2D DataFlavor: " + ((value != null) ? value.getClass() : "<null>"));
                        }
                    } catch (UnsupportedFlavorException e) {
                        CDebug.error("clipboard", "Vertex2D DataFlavor not supported.", e);
                    } catch (IOException ioe) {
                        CDebug.error("clipboard", "IO error while retrieving Vertex2D clipboard data.", ioe);
                    }
                }

                List<Vertex2D> devices = new LinkedList<Vertex2D>();
                List<Vertex2D> networks = new LinkedList<Vertex2D>();
                boolean confirmLinkedNetworks = false;

                // Null and invisible vertices are dropped. Type 0 goes to devices and every other
                // type to networks. Confirmation is asked for if any non-device vertex has
                // entering edges.
                if (vertices != null) {
                    for (Vertex2D vertex : vertices) {
                        if ((vertex != null) && vertex.isVisible()) {
                            if (vertex.getType() == 0) {
                                devices.add(vertex);
                            } else {
                                networks.add(vertex);
                                confirmLinkedNetworks |= vertex.getEdgesEnteringCount() > 0;
                            }
                        }
                    }
                }

                boolean isDeleting = false;

                Vertex2DRemoveAction.remove(map, devices, entries, networks,
                                            confirmLinkedNetworks,
                                            this, isDeleting, suppressConfirmation);

                devices.clear();
                networks.clear();
            }
        }
    }

    /**
     * Copies the currently selected items to the specified clipboard.
     * The clipboard can be null, in which case nothing is placed on it
     * and no "clipboard" property change is fired.
     *
     * @return the Transferable data for the current selection, or null
     * if none was created.
     **/
    protected Transferable copy(final Clipboard clip) {
        // When the panel is disabled, only the table's own Transferable, if any, is returned and
        // placed on the clipboard.
        Transferable t = null;
        Component view = getCurrentView();

        if (view instanceof JTableList) {
            t = ((JTableList)view).copy();
        }

        if (isEnabled()) {
            GenericTransferable transferData = new GenericTransferable();
            List<DeviceListEntry> deviceList = new LinkedList<DeviceListEntry>();
            Iterator<DeviceListEntry> entries = getSelectedDevices();

            while (entries.hasNext()) {
                deviceList.add(entries.next());
            }

            // These two jvm-local-objectref flavors carry live object references, which are only
            // usable inside this JVM. Their class names are what delete matches on.
            transferData.addTransferData(new DataFlavor("application/x-java-jvm-local-objectref;class=" +
                                                        DeviceListEntry.class.getName(),
                                                        "List of devices."),
                                         deviceList);

            List<Vertex2D> vertexList = new LinkedList<Vertex2D>();
            Iterator<Vertex2D> vertices = getSelectedVertices();

            while (vertices.hasNext()) {
                vertexList.add(vertices.next());
            }

            transferData.addTransferData(new DataFlavor("application/x-java-jvm-local-objectref;class=" +
                                                        VertexList.class.getName(),
                                                        "List of vertices."),
                                         vertexList);

            // The table's flavors are merged in, so one Transferable offers the device list, the
            // vertex list and the table data together.
            if (t != null) {
                transferData.addTransferData(t);
            }

            t = transferData;
        }

        // A server-side copy edit is made only for a non-empty selection on an enabled, editable
        // map. Only visible vertices are added to it.
        if (isEnabled() && isConnected() && (getSelectedVertexCount() > 0)) {
            Map map = getMap();

            if ((map != null) && map.isEnabled() && map.isEditable()) {
                Vertex2DCopyEdit edit = new Vertex2DCopyEdit(map);
                Iterator<Vertex2D> itr = getSelectedVertices();

                while (itr.hasNext()) {
                    Vertex2D vertex = itr.next();

                    if ((vertex != null) && vertex.isVisible()) {
                        edit.addVertex(vertex);
                    }
                }

                if (edit.isSignificant()) {
                    IMConnection conn = getServer();

                    if (conn != null) {
                        conn.setTagParser("flavor", new FlavorParser());
                    }

                    // PASTE_FLAVOR can only be added to a GenericTransferable, so any other
                    // Transferable is wrapped first.
                    if (!(t instanceof GenericTransferable)) {
                        GenericTransferable transferData = new GenericTransferable();
                        transferData.addTransferData(t);
                        t = transferData;
                    }

                    // The same PasteProxyData is stored in the Transferable and passed as the
                    // edit's listener. A later moving paste reads it back through PASTE_FLAVOR.
                    KaliEventListener listener = new PasteProxyData(this, t, clip);
                    ((GenericTransferable)t).addTransferData(PASTE_FLAVOR, listener);

                    map.fireEdit(edit, listener);
                }
            }
        }

        // The clipboard gets up to three attempts. After failures the waits are 1000, then 2000,
        // then 4000 ms, so up to 7 seconds in total. Setting i to 3 ends the loop after a success.
        // The lock is private and never notified, so the wait acts as a plain sleep.
        if ((clip != null) && (t != null)) {
            // Retry a few times with a growing delay while the clipboard is busy
            Object lock = new Object();
            long delay = 1000;

            for (int i = 0; i < 3; i++) {
                try {
                    clip.setContents(t, null);
                    i = 3;
                } catch (IllegalStateException cantuse) {
                    synchronized (lock) {
                        try {
                            lock.wait(delay);
                        } catch (InterruptedException e) {
                            // ignore
                        }

                        delay += delay;
                    }
                } finally {
                    // This sits in finally, so the "clipboard" property change fires once per
                    // attempt, including failed ones.
                    firePropertyChange("clipboard", null, t);
                }
            }
        }

        return t;
    }

    /**
     * Pastes the specified clipboard contents into this panel's map.
     *
     * @see #paste
     **/
    protected boolean paste(final Transferable transferable) {
        boolean moving = false;

        return paste(transferable, null, moving);
    }

    @SuppressWarnings("PMD.AvoidReassigningParameters")
    protected boolean paste(final Transferable transferable, Point loc, final boolean moving) {
        Map map = getMap();

        if (!isEnabled() || !isConnected() ||
            (transferable == null) ||
            (map == null) ||
            !map.isEnabled() || !map.isEditing()) return false;

        boolean pasteSucceeded;

        try {
            pasteSucceeded = true;

            if (transferable.isDataFlavorSupported(MapSelection.MapFlavor)) { // maps
                if (loc == null) {
                    loc = map.getNextVertexLocation();
                }

                map.postEdit(new Vertex2DPasteEdit(map, transferable.getTransferData(MapSelection.MapFlavor),
                                                   Integer.valueOf(loc.x), Integer.valueOf(loc.y)),
                             new PasteListener(this));

            } else if (transferable.isDataFlavorSupported(SwitchesContentPane.ADDRESS_LIST_FLAVOR)) { // newline separated addresses
                Object value = transferable.getTransferData(SwitchesContentPane.ADDRESS_LIST_FLAVOR);
                if (value != null) {
                    String addressList = value.toString();
                    // Each line becomes one device address. String.split drops trailing empty
                    // strings, so "a\nb\n" gives ["a", "b"], while an empty line in the middle
                    // stays as an empty address. "\r" is not stripped.
                    String[] addresses = addressList.split("\n");

                    // setup the probe data
                    Probe defaultProbe = Probe.getDefaultProbe();
                    ProbeData defaultProbeData = new ProbeData ( defaultProbe.ID, String.valueOf(defaultProbe.port) );
                    String xml = defaultProbeData.toXML();

                    if (loc == null) {
                        loc = map.getContextPoint();
                        // The context point is shifted by the map offsets, so the new devices land
                        // in map coordinates.
                        loc.x += map.getOffsetX();
                        loc.y += map.getOffsetY();
                    }
                    DeviceAddEdit edit = new DeviceAddEdit(map, xml, loc.x, loc.y, false);
                    for (String address : addresses) {
                        edit.addDevice(address);
                    }
                    // If no address produced a significant edit, the paste reports failure.
                    if (edit.isSignificant()) {
                        map.postEdit(edit, new PasteListener(this));
                    } else {
                        pasteSucceeded = false;
                    }
                } else {
                    pasteSucceeded = false;
                }

            } else { // may be some other
                String value = null;

                if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) { // some string
                    value = (String)transferable.getTransferData(DataFlavor.stringFlavor);
                } else { // one does not always support a native String, sometimes only the readerFlavor or plainTextFlavor
                    DataFlavor[] flavors = transferable.getTransferDataFlavors();
                    DataFlavor textFlavor = DataFlavor.selectBestTextFlavor(flavors);

                    if (textFlavor != null) { // found a text flavor, normalize it to a simple string
                        // Any text flavor is read to the end, one char at a time, into a single
                        // String. The reader is closed even if a read fails.
                        StringBuilder sb = new StringBuilder(0x80);
                        Reader reader = textFlavor.getReaderForText(transferable);

                        try {
                            int c;

                            while ((c = reader.read()) != -1) {
                                sb.append((char)c);
                            }
                        } finally {
                            reader.close();
                        }

                        value = new String(sb);
                    }
                }

                // From here the result starts as failure. A moving paste with proxy data wins over
                // the text; otherwise any text found is added as a device.
                pasteSucceeded = false;

                if (moving &&
                    transferable.isDataFlavorSupported(PASTE_FLAVOR)) {
					PasteProxyData pasteData;
					// This is the PasteProxyData added during copy.
					Object transferData = transferable.getTransferData(PASTE_FLAVOR);
					pasteData = (PasteProxyData) transferData;

                    Integer x = null;
                    Integer y = null;

                    // loc may still be null here, and x and y are always null.
                    pasteData.paste(loc, x, y, this);
                    pasteSucceeded = true;
                }

                if (!pasteSucceeded && (value != null)) { // add it as a device...
                    AddDeviceDialog.addDevice(this, map, value);

                    pasteSucceeded = true;
                } else if (!moving && (value == null)) {
                    pasteSucceeded = false;
                }
            }
        } catch (IOException io) {
            CDebug.error("clipboard", "Unable to get data for Map paste.", io);
            pasteSucceeded = false;
        } catch (UnsupportedFlavorException err) {
            CDebug.error("clipboard", "Bad DataFlavor for Map paste.", err);
            pasteSucceeded = false;
        }

        return pasteSucceeded;
    }

    /**
     * Moves the currently selected items to the specified CIM panel.
     *
     * @return the Transferable data which was moved to the new panel, or
     * null if a failure occurred.
     **/
    public final Transferable move(final CIMDocPanel destination) {
        // copy(null) leaves the system clipboard untouched. The destination pastes with moving set
        // to true, so it can use the PasteProxyData attached during copy. On success the
        // Transferable is returned, and on failure or a null destination the result is null.
        Transferable result;

        if (destination != null) {
            Transferable t = copy(null);
            boolean moving = true;

            if (destination.paste(t, null, moving)) {
                result = t;
            } else {
                result = null;
            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Returns the selected vertices list, building and caching it
     * from the selected devices when no cached list exists.  The caller
     * of this method does not need to know if they're using the
     * cached list or not.
     * @return the current vertices selection list, may be cached.
     */
    protected final List<Vertex2D> getSelectedVertexList() {
        // In the link notifier view the list comes straight from that view and is not cached.
        if ((notifierlist_link != null) && notifierlist_link.isShowing()) {
        	return notifierlist_link.getSelectedLinksAsVertexs();
        }

        // The cache is reused until selectedVertices is set back to null. Entries without a vertex
        // ID, or whose vertex is not in the map, are left out. getMap() must be non-null once any
        // entry has a vertex ID.
        if (selectedVertices == null) {
            List<Vertex2D> list = new LinkedList<Vertex2D>();
            Map iconView = getMap();
            Iterator<DeviceListEntry> selection = getSelectedDevices();

            while (selection.hasNext()) {
                DeviceListEntry device = selection.next();
                Object vtxId = device.getVertexID();

                if (vtxId != null) {
                    Vertex2D vertex = iconView.getVertex2D(vtxId);

                    if (vertex != null) {
                        list.add(vertex);
                    }
                }
            }

            selectedVertices = list;
        }

        return selectedVertices;
    }
}
