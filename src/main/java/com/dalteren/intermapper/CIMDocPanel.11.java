package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.BackgroundChangeEdit;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.intermapper.vertexlist.action.SelectDevicesAction;
import com.dalteren.intermapper.vertexlist.action.SelectDownDevicesAction;
import com.dalteren.intermapper.vertexlist.action.SelectUpDevicesAction;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.slp.ServiceURL;
import com.dalteren.switches.SwitchesContentPane;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class CIMDocPanel extends DeviceListPane implements ItemListener, KaliEventListener,
        PropertyChangeListener, ActionListener {
    /**
     * The representation class is PasteProxyData, so getTransferData for this flavor yields the
     * proxy object itself, which the drop handler casts.
     */
    private static final DataFlavor PASTE_FLAVOR = new DataFlavor("application/x-dalteren-vertex; class=" +
            PasteProxyData.class.getName(), "Vertex Clipboard Data");
    private Map mMap;

    private static class MapSelectDevicesAction extends SelectDevicesAction {
        public MapSelectDevicesAction(CIMDocPanel panel) {
            super(panel);
            panel.addPropertyChangeListener("map", propertyChangeDelegate);
        }


        /**
         * In icon view the action is enabled when the map is not fully selected, or when it is
         * fully selected but some selected vertex has a type other than 0. With no map it is
         * disabled. It is always disabled in the charts view.
         */
        public void setEnabled(boolean b) {
            if (b && ((CIMDocPanel) deviceListPane).isIconView()) {
                b = false;
                Map mMap = ((CIMDocPanel) deviceListPane).getMap();
                if (mMap != null) {
                    if (mMap.getSelectedVertexCount() == mMap.getDeviceListModel().getSize()) {
                        Iterator<Vertex2D> itr = mMap.getSelectedVertices();
                        Vertex2D vertex;
                        for (; !b && itr.hasNext(); ) {
                            vertex = itr.next();
                            b = vertex != null && vertex.getType() != 0;
                        }
                    } else {
                        b = true;
                    }
                }
            }
            super.setEnabled(b && !((CIMDocPanel) deviceListPane).isChartsView());
        }

        public void actionPerformed(ActionEvent e) {
            if (((CIMDocPanel) deviceListPane).isIconView()) {
                Map map = ((CIMDocPanel) deviceListPane).getMap();
                DeviceListModel model = map.getDeviceListModel();
                // The selection is marked as adjusting around the batch so listeners can treat the
                // clear and re-select as one change.
                map.setSelectionIsAdjusting(true);
                map.selectNone();
                // Iteration is done under the model's lock so the device list cannot change while
                // it is walked.
                synchronized (model.getLock()) {
                    boolean addToSelection = true;
                    Iterator<Device> iterator = model.iterator();
                    while (iterator.hasNext()) {
                        Device d = iterator.next();
                        map.selectVertex(d, true);
                    }
                }
                map.setSelectionIsAdjusting(false);
            } else {
                super.actionPerformed(e);
            }
        }

        public void propertyChange(PropertyChangeEvent evt) {
            String type = evt.getPropertyName();
            if ("map".equals(type)) {
                // Passing true lets the overridden setEnabled re-check the state of the new map.
                setEnabled(true);
            } else {
                super.propertyChange(evt);
            }
        }

        /**
         * Enablement is reset only when the view actually changes.
         */
        protected void setCurrentView(Component c) {
            if (c != view) {
                view = c;
                setEnabled(view != null);
            }
        }
    }

    private static class MapSelectDownDevicesAction extends SelectDownDevicesAction {

        public MapSelectDownDevicesAction(CIMDocPanel panel) {
            super(panel);
        }

        protected void doAction(Component c) {
            final CIMDocPanel docPanel = ((CIMDocPanel) deviceListPane);
            if (docPanel.isIconView()) {
                Map map = docPanel.getMap();
                DeviceListModel model = map.getDeviceListModel();
                int[] statusArray = getEnabledStatuses();
                map.setSelectionIsAdjusting(true);
                map.selectNone();
                synchronized (model.getLock()) {
                    Iterator<Device> iterator = model.iterator();
                    while (iterator.hasNext()) {
                        Device dev = iterator.next();
                        // Arrays.binarySearch needs getEnabledStatuses() to be sorted in ascending
                        // order; on an unsorted array the match result is undefined.
                        if (Arrays.binarySearch(statusArray, dev.getStatus()) >= 0) {
                            map.selectVertex(dev, true);
                        }
                    }
                }
                map.setSelectionIsAdjusting(false);
                // Gives audible feedback when no device has an enabled status.
                if (map.getSelectedVertexCount() == 0) {
                    map.getToolkit().beep();
                }
            } else {
                super.doAction(c);
            }
        }

        protected void setCurrentView(Component c) {
            if (c != view) {
                view = c;
                setEnabled(view != null);
            }
        }

        protected boolean supportsCurrentView() {
            return super.supportsCurrentView() ||
                    (deviceListPane instanceof CIMDocPanel && ((CIMDocPanel) deviceListPane).isIconView());
        }

        protected boolean isEnabledForCurrentStatus() {
            boolean isEnabled = false;
            final CIMDocPanel docPanel = ((CIMDocPanel) deviceListPane);
            if (docPanel.isIconView()) {
                Map map = docPanel.getMap();
                if (map != null && map.isEnabled()) {
                    DeviceListModel model = map.getDeviceListModel();
                    int[] statusArray = getEnabledStatuses();
                    // Status values index this array directly, so every enabled status and every
                    // device status must lie in 0..7, or an ArrayIndexOutOfBoundsException is
                    // thrown.
                    boolean[] enabledStatuses = new boolean[8];
                    Arrays.fill(enabledStatuses, false);
                    for (int status : statusArray) {
                        enabledStatuses[status] = true;
                    }
                    int selectedStatusDeviceCount = 0;
                    synchronized (model.getLock()) {
                        Iterator<Device> devices = model.iterator();
                        // The loop stops at the first matching device that is not yet selected, so
                        // selectedStatusDeviceCount may be partial; it is only read when the loop
                        // ran to the end.
                        while (!isEnabled && devices.hasNext()) {
                            Device dev = devices.next();
                            boolean statusEnabled = enabledStatuses[dev.getStatus()];
                            boolean selected = map.isSelected(dev);
                            if (statusEnabled) {
                                if (selected) {
                                    selectedStatusDeviceCount++;
                                } else {
                                    isEnabled = true;
                                }
                            }
                        }
                    }
                    // All matching devices are already selected, so the action can still change
                    // something only if the selection holds other vertices too. Example: 3
                    // selected vertices, 2 of them matching, gives 3 != 2, so the action stays
                    // enabled.
                    if (!isEnabled) {
                        isEnabled = map.getSelectedVertexCount() != selectedStatusDeviceCount;
                    }
                }
            } else {
                isEnabled = super.isEnabledForCurrentStatus();
            }
            return isEnabled;
        }
    }

    private static class MapSelectUpDevicesAction extends SelectUpDevicesAction {

        public MapSelectUpDevicesAction(CIMDocPanel panel) {
            super(panel);
        }

        protected void doAction(Component c) {
            final CIMDocPanel docPanel = ((CIMDocPanel) deviceListPane);
            if (docPanel.isIconView()) {
                Map map = docPanel.getMap();
                DeviceListModel model = map.getDeviceListModel();
                int[] statusArray = getEnabledStatuses();
                map.setSelectionIsAdjusting(true);
                map.selectNone();
                synchronized (model.getLock()) {
                    Iterator<Device> iterator = model.iterator();
                    while (iterator.hasNext()) {
                        Device dev = iterator.next();
                        // Arrays.binarySearch needs getEnabledStatuses() to be sorted in ascending
                        // order; on an unsorted array the match result is undefined.
                        if (Arrays.binarySearch(statusArray, dev.getStatus()) >= 0) {
                            map.selectVertex(dev, true);
                        }
                    }
                }
                map.setSelectionIsAdjusting(false);
                if (map.getSelectedVertexCount() == 0) {
                    map.getToolkit().beep();
                }
            } else {
                super.doAction(c);
            }
        }

        protected void setCurrentView(Component c) {
            if (c != view) {
                view = c;
                setEnabled(view != null);
            }
        }

        protected boolean supportsCurrentView() {
            return super.supportsCurrentView() ||
                    (deviceListPane instanceof CIMDocPanel && ((CIMDocPanel) deviceListPane).isIconView());
        }

        protected boolean isEnabledForCurrentStatus() {
            boolean isEnabled = false;
            final CIMDocPanel docPanel = ((CIMDocPanel) deviceListPane);
            if (docPanel.isIconView()) {
                Map map = docPanel.getMap();
                if (map != null && map.isEnabled()) {
                    DeviceListModel model = map.getDeviceListModel();
                    int[] statusArray = getEnabledStatuses();
                    // Status values index this array directly, so every enabled status and every
                    // device status must lie in 0..7, or an ArrayIndexOutOfBoundsException is
                    // thrown.
                    boolean[] enabledStatuses = new boolean[8];
                    Arrays.fill(enabledStatuses, false);
                    for (int status : statusArray) {
                        enabledStatuses[status] = true;
                    }
                    int selectedStatusDeviceCount = 0;
                    synchronized (model.getLock()) {
                        Iterator<Device> devices = model.iterator();
                        while (!isEnabled && devices.hasNext()) {
                            Device dev = devices.next();
                            boolean statusEnabled = enabledStatuses[dev.getStatus()];
                            boolean selected = map.isSelected(dev);
                            if (statusEnabled) {
                                if (selected) {
                                    selectedStatusDeviceCount++;
                                } else {
                                    isEnabled = true;
                                }
                            }
                        }
                    }
                    // All matching devices are already selected, so the action can still change
                    // something only if the selection holds other vertices too. Example: 3
                    // selected, 2 matching, gives 3 != 2, so it stays enabled.
                    if (!isEnabled) {
                        isEnabled = map.getSelectedVertexCount() != selectedStatusDeviceCount;
                    }
                }
            } else {
                isEnabled = super.isEnabledForCurrentStatus();
            }
            return isEnabled;
        }
    }

    private static class MapFindAction extends DeviceListPane.DeviceListFindAction {
        private Reference<Vertex2D> lastVertexRef;

        public MapFindAction(CIMDocPanel panel) {
            super(panel);
            panel.addPropertyChangeListener("map", propertyChangeDelegate);
        }

        /**
         * The action can only be enabled while the pane shows a map.
         */
        public void setEnabled(boolean b) {
            DeviceListPane deviceListPane = getDeviceListPane();
            super.setEnabled(
                    b &&
                    deviceListPane != null &&
                    ((CIMDocPanel) deviceListPane).getMap() != null
            );
        }

        public void propertyChange(PropertyChangeEvent evt) {
            String type = evt.getPropertyName();
            // The property name is matched ignoring case here, unlike the select-all action.
            if ("map".equalsIgnoreCase(type)) {
                setEnabled(true);
            } else {
                super.propertyChange(evt);
            }
        }

        public boolean find(String findText, boolean again, boolean provideErrorFeedback) {
            boolean found = false;
            boolean needBeep = provideErrorFeedback;
            DeviceListPane deviceListPane = getDeviceListPane();
            if (deviceListPane != null) {
                CIMDocPanel panel = (CIMDocPanel) deviceListPane;
                Map map = panel.getMap();
                if (map != null && panel.isIconView()) {
                    Vertex2D vertex;
                    Vertex2D lastVertex;
                    if (lastVertexRef != null) {
                        lastVertex = lastVertexRef.get();
                    } else {
                        lastVertex = null;
                    }
                    // The previous hit is reused as the starting point only while it is still
                    // selected; otherwise the search starts without one.
                    vertex = map.find(findText, matchCase(),
                        lastVertex != null && map.isSelected(lastVertex) ? lastVertex : null);
                    // On "find again", if the hit is the already selected vertex, search once more
                    // from it so the same vertex is not returned twice.
                    if (again && vertex != null && map.isSelected(vertex)) {
                        vertex = map.find(findText, matchCase(), vertex);
                    }
                    // The reference is weak so a vertex removed from the map can still be
                    // collected. It is replaced even when nothing was found, so the next search
                    // starts over.
                    lastVertexRef = new WeakReference<Vertex2D>(vertex);
                    if (vertex != null) {
                        map.highlightVertex(vertex);
                        // Passes false, where the batch selection actions pass true after
                        // selectNone.
                        map.selectVertex(vertex, false);
                        found = true;
                    }
                } else {
                    found = super.find(findText, again, provideErrorFeedback);
                    // The superclass gets provideErrorFeedback itself, so no second beep is given
                    // here.
                    needBeep = false;
                }
            }
            if (provideErrorFeedback && needBeep && !found) {
                Toolkit.getDefaultToolkit().beep();
            }
            return found;
        }
    }

    private static class PasteProxyData extends CopyListener {
        private final List<PasteTargetData> pasteTargets = new LinkedList<PasteTargetData>();
        private Transferable pasteData;

        PasteProxyData(CIMDocPanel panel, Transferable t, Clipboard clipbd) {
            super(panel, t, clipbd);
        }

        /**
         * The superclass runs first so that any merged clipboard data is in pasteData before the
         * queued targets are flushed. While pasteData is still null the queue is kept for a later
         * response.
         */
        public final void handleKaliResponse(KaliResponse evt) {
            super.handleKaliResponse(evt);
            if (pasteData != null) {
                for (PasteTargetData targetData : pasteTargets) {
                    if (targetData != null) {
                        // pasteData is non-null here, so paste() pastes at once and never adds to
                        // pasteTargets while it is being iterated.
                        paste(targetData.parentID, targetData.x, targetData.y, targetData.panel);
                    }
                }
                pasteTargets.clear();
            }
        }

        /**
         * Before the data has arrived, each target is queued in call order. Afterwards the paste
         * is immediate and parentID is not used. A location is built only when both coordinates
         * are present; otherwise null is passed on.
         */
        public void paste(Object parentID, Integer x, Integer y, CIMDocPanel panel) {
            if (pasteData != null) {
                Point loc;
                if (x != null && y != null) {
                    loc = new Point(x.intValue(), y.intValue());
                } else {
                    loc = null;
                }
                panel.paste(pasteData, loc, false);
            } else {
                pasteTargets.add(new PasteTargetData(parentID, x, y, panel));
            }
        }

        protected Transferable mergeTransferData(Transferable transferData) {
            pasteData = super.mergeTransferData(transferData);
            return pasteData;
        }

        private static class PasteTargetData {
            public final CIMDocPanel panel;
            public final Object parentID;
            public final Integer x;
            public final Integer y;
            PasteTargetData(Object parentID, Integer x, Integer y, CIMDocPanel p) {
                panel = p;
                this.parentID = parentID;
                this.x = x;
                this.y = y;
            }
        }
    }

    private static class IconViewDropListener implements DropTargetListener {

        /**
         * Handles the server's reply to a background image import. Code 200 means success: the
         * value is then used as the new background in an undoable edit. Otherwise the value is
         * shown as the error detail.
         */
        private static class ImportBackgroundImageKaliListener implements KaliEventResponder {
            private final Map map;

            private ImportBackgroundImageKaliListener(Map map) {
                this.map = map;
            }

            @Override
            public final void handleKaliResponse(KaliResponse evt) {
                final int error = evt.getResponseCode();
                if (error != 200) {
                    OptionDialogFactory.showMessageDialogLater(
                        GUIResources.getText("errors", "Unable to import icon."),
                        (String) evt.getValue(),
                        GUIResources.getText("errors", "Icon Import Failed"),
                        JOptionPane.ERROR_MESSAGE);
                } else {
                    map.fireEdit(new BackgroundChangeEdit(map, (String) evt.getValue()));
                }
            }
        }

        /**
         * The list view omits the file-list flavor; dropped files are only taken in the icon view.
         */
        protected static final DataFlavor[] SUPPORTED_LIST_VIEW_FLAVORS = {
            PASTE_FLAVOR,
            MapSelection.MapFlavor,
            Chooser.ServiceURLSelection.URL_FLAVOR,
            SwitchesContentPane.ADDRESS_LIST_FLAVOR};
        protected static final DataFlavor[] SUPPORTED_ICON_VIEW_FLAVORS = {
            PASTE_FLAVOR,
            MapSelection.MapFlavor,
            Chooser.ServiceURLSelection.URL_FLAVOR,
            DataFlavor.javaFileListFlavor,
            SwitchesContentPane.ADDRESS_LIST_FLAVOR};
        protected final CIMDocPanel docPanel;

        IconViewDropListener(CIMDocPanel panel) {
            docPanel = panel;
        }

        /**
         * A drag event occurs. See if there is an acceptable flavor and set
         * the cursor accordingly.
         * @param e the dragEnter event object
         */
        public void dragEnter(DropTargetDragEvent e) {
            Component comp = e.getDropTargetContext().getComponent();
            boolean accepted = isDataFlavorSupported(e);
            int action = DnDConstants.ACTION_NONE;
            Cursor cursor = DragSource.DefaultMoveNoDrop;
            if (accepted) {
                // The branch order sets precedence when a drag offers several flavors. Map data is
                // copied, service URLs are linked, and files are copied only in the icon view.
                if (e.isDataFlavorSupported(PASTE_FLAVOR) ||
                    e.isDataFlavorSupported(MapSelection.MapFlavor) ||
                    e.isDataFlavorSupported(SwitchesContentPane.ADDRESS_LIST_FLAVOR)) {
                    action = DnDConstants.ACTION_COPY;
                    cursor = DragSource.DefaultCopyDrop;
                } else if (e.isDataFlavorSupported(Chooser.ServiceURLSelection.URL_FLAVOR)) {
                    action = DnDConstants.ACTION_LINK;
                    cursor = DragSource.DefaultLinkDrop;
                } else if (docPanel.isIconView() && e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    action = DnDConstants.ACTION_COPY;
                    cursor = DragSource.DefaultCopyDrop;
                }
            } else {
                action = DnDConstants.ACTION_NONE;
                if (e.isDataFlavorSupported(PASTE_FLAVOR) ||
                    e.isDataFlavorSupported(MapSelection.MapFlavor) ||
                    e.isDataFlavorSupported(SwitchesContentPane.ADDRESS_LIST_FLAVOR)) {
                    cursor = DragSource.DefaultCopyNoDrop;
                } else if (e.isDataFlavorSupported(Chooser.ServiceURLSelection.URL_FLAVOR)) {
                    cursor = DragSource.DefaultLinkNoDrop;
                } else if (docPanel.isIconView() && e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    cursor = DragSource.DefaultCopyNoDrop;
                }
            }
            docPanel.getDropDecorator().setDragOver(accepted);
            // The cursor is set by hand only on the Mac.
            if (CUtils.isMac) {
                comp.setCursor(cursor);
            }
            if (accepted) {
                e.acceptDrag(action);
            } else {
                e.rejectDrag();
            }
        }

        /**
         * Called if the user has modified the current drop gesture.
         * @param e the <code>DropTargetDragEvent</code>
         */
        public final void dropActionChanged(DropTargetDragEvent e) {
            // Re-runs the full check so the action and cursor follow the user's new gesture.
            dragEnter(e);
        }

        /**
         * The drag operation has left the drop target.
         * On the Mac the component's cursor is restored; the drag-over
         * decoration is cleared.
         * @param e the <code>DropTargetEvent</code>
         */
        public void dragExit(DropTargetEvent e) {
            if (CUtils.isMac) {
                Component comp = e.getDropTargetContext().getComponent();
                if (comp != null) {
                    Cursor cursor;
                    // A Map gets its own default cursor back. Any other component gets null, which
                    // in AWT makes it inherit its parent's cursor.
                    if (comp instanceof Map) {
                        cursor = ((Map) comp).getDefaultCursor();
                    } else {
                        cursor = null;
                    }
                    comp.setCursor(cursor);
                }
            }
            docPanel.getDropDecorator().setDragOver(false);
        }

        /**
         * This is a no-op.
         * @param e the <code>DropTargetDragEvent</code>
         */
        public void dragOver(DropTargetDragEvent e) {
        }

        /**
         * Handles a drop on the map: imports dropped image files as backgrounds,
         * adds dropped service URLs as devices, or pastes dropped map data.
         * @param e the <code>DropTargetDropEvent</code>
         */
        public void drop(DropTargetDropEvent e) {
            boolean success = false;
            Map map = docPanel.getMap();
            // Drops are only taken by an enabled map in edit mode; anything else is rejected.
            if (map != null && map.isEnabled() && map.isEditing()) {
                try {
                    // Files are tested first, so a drag that also carries other flavors is treated
                    // as an image import in the icon view. This order differs from the one used in
                    // dragEnter.
                    if (docPanel.isIconView() && e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        final String iconset = "Backgrounds";
                        e.acceptDrop(DnDConstants.ACTION_COPY);
                        Transferable tr = e.getTransferable();
                        List<File> fileList = (List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor);
                        Iterator<File> iterator = fileList.iterator();
                        File file;
                        MediaManager mediaManager = map.getServer().getMediaManager();
                        while (iterator.hasNext()) {
                            file = iterator.next();
                            // Files that are not images are skipped silently; success is true if
                            // at least one image was sent for import.
                            if (MediaManager.IMAGE_FILE_FILTER.accept(file, file.getName())) {
                                //ask the server to import the image; the listener sets it as the background
                                mediaManager.importImage(file, iconset, new ImportBackgroundImageKaliListener(map));
                                success = true;
                            }
                        }
                        // Also reached for an empty file list.
                        if (!success) {
                            final String status = GUIResources.getText("errors",
                                "The dragged file can not be used as a background image.");
                            final String reason = GUIResources.getText("errors",
                                "{0} does not support this image format.");
                            final String title = GUIResources.getText("errors", "Unsupported File Extension");
                            OptionDialogFactory.showMessageDialogLater(
                                SwingUtilities.windowForComponent(docPanel),
                                status,
                                MessageFormat.format(reason, AppInfo.getAppName()),
                                title,
                                JOptionPane.WARNING_MESSAGE
                            );
                        }
                    } else if (e.isDataFlavorSupported(Chooser.ServiceURLSelection.URL_FLAVOR)) {
                        e.acceptDrop(DnDConstants.ACTION_LINK);
                        Transferable tr = e.getTransferable();
                        ServiceURL[] urls = (ServiceURL[]) tr.getTransferData(Chooser.ServiceURLSelection.URL_FLAVOR);
                        Point loc = getDropLocation(e.getDropTargetContext().getComponent(), e.getLocation());
                        if (loc == null) {
                            // With no usable drop point the map supplies the next free location.
                            loc = map.getNextVertexLocation();
                        }
                        // Every dropped URL gets the same location. Each MapAdder is created only
                        // for the work its constructor starts.
                        for (ServiceURL url : urls) {
                            new MapAdder(docPanel, url, loc.x, loc.y);
                        }
                        success = true;
                    } else if (e.isDataFlavorSupported(MapSelection.MapFlavor)) {
                        e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                        Point loc = getDropLocation(e.getDropTargetContext().getComponent(), e.getLocation());
                        success = true;
                        // loc may be null here, and the panel then chooses the location.
                        docPanel.paste(e.getTransferable(), loc, false);
                    } else if (e.isDataFlavorSupported(PASTE_FLAVOR)) {
                        e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                        //the proxy pastes now, or once its clipboard data has arrived
                        Transferable tr = e.getTransferable();
                        PasteProxyData pasteData = (PasteProxyData) tr.getTransferData(PASTE_FLAVOR);
                        Point loc = getDropLocation(e.getDropTargetContext().getComponent(), e.getLocation());
                        Integer x, y;
                        if (loc != null) {
                            x = Integer.valueOf(loc.x);
                            y = Integer.valueOf(loc.y);
                        } else {
                            x = y = null;
                        }
                        // The proxy pastes at once if its clipboard data has already arrived, or
                        // queues this target until it does.
                        pasteData.paste(null, x, y, docPanel);
                        success = true;
                    } else if (e.isDataFlavorSupported(SwitchesContentPane.ADDRESS_LIST_FLAVOR)) {
                        e.acceptDrop(DnDConstants.ACTION_COPY);
                        Point loc = getDropLocation(e.getDropTargetContext().getComponent(), e.getLocation());
                        success = true;
                        docPanel.paste(e.getTransferable(), loc, false);
                    } else {
                        e.rejectDrop();
                    }
                } catch (IOException io) {
                    e.rejectDrop();
                } catch (UnsupportedFlavorException ufe) {
                    e.rejectDrop();
                }
            } else {
                e.rejectDrop(); //no map, map disabled or map not in edit mode
            }
            // Restores the cursor and clears the drag-over decoration after every drop, whether it
            // was accepted or rejected.
            dragExit(e);
            // Reports failure for a rejected drop, for an unsupported flavor, and for a file drop
            // with no image file.
            e.dropComplete(success);
        }

        protected DataFlavor[] getSupportedFlavors() {
            // The supported flavors depend on the current view.
            return docPanel.isIconView() ? SUPPORTED_ICON_VIEW_FLAVORS : SUPPORTED_LIST_VIEW_FLAVORS;
        }
    }
}
