/*
 * Starts a subnet scan on the network vertices selected in the map. The user picks filters and an
 * address range in a ScanFilterDialog, and one SubnetScanEdit covering all chosen networks is then
 * fired on the map. Enablement and the singular or plural label follow the selection. While the
 * map is enabled and editing, the selected network vertices are kept in vertices with a "status"
 * listener each, so a status change re-evaluates the action. The static scanSubnets overloads
 * build and fire the same edit without the dialog.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.ScanFilterDialog;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.SubnetScanEdit;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;

public class SubnetScanAction
        extends SelectedEditAction {

    /**
     * Networks currently carrying this action's "status" listener; emptied and rebuilt on each
     * selection change so listeners do not accumulate.
     */
    private final List<Vertex2D> vertices = new LinkedList<>();

    public SubnetScanAction(CIMDocPanel panel) {
        this("scan-subnets", panel);
    }

    protected SubnetScanAction(String name, CIMDocPanel p) {
        super(name, p);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Short-circuiting means isNetworkSelected, which reads map, runs only when enabling is
        // requested and getMap() is non-null.
        super.setEnabled(enabled && getMap() != null && isNetworkSelected());
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        Map currentMap = getMap();
        if (currentMap != null) {
            // Get a list of all the selected Network nodes (vertices).
            List<Vertex2D> selectedNetworks = new LinkedList<>();
            Iterator itr = currentMap.getSelectedVertices();
            while (itr.hasNext()) {
                Vertex2D vertex = (Vertex2D) itr.next();
                // Only visible network vertices whose status is not DISCOVER are scanned.
                if (vertex != null && vertex.isVisible()
                        && vertex.getType() == Vertex2D.NETWORK
                        && vertex.getStatus() != Vertex2D.DISCOVER) {
                    selectedNetworks.add(vertex);
                }
            }

            // Bring up a ScanFilterDialog.
            Window win = currentMap.getWindowAncestor();
            boolean includeRangeField = true;
            ScanFilterDialog dialog;
            // The dialog's owner must be a Dialog or a Frame; any other window ancestor is cast to
            // Frame.
            if (win instanceof Dialog) {
                dialog = new ScanFilterDialog((Dialog) win, null, docPanel.getServer(), includeRangeField);
            } else {
                dialog = new ScanFilterDialog((Frame) win, null, docPanel.getServer(), includeRangeField);
            }

            // The wait cursor is shown until setVisible returns.
            currentMap.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            dialog.setVisible(true);
            currentMap.setCursor(currentMap.getDefaultCursor());

            // A cancelled dialog fires no edit, and the collected list is simply discarded.
            if (!dialog.wasCancelled()) {
                String filters = dialog.getFilterList();
                String addressRange = dialog.getAddressRange();
                scanSubnets(selectedNetworks, filters, addressRange, currentMap);
            }

            selectedNetworks.clear();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        String type = evt.getPropertyName();
        // A status change on a tracked network re-evaluates enablement, for example when a network
        // leaves DISCOVER status.
        if ("status".equals(type)) {
            setEnabled(true);
        }
    }

    @Override
    protected void selectionChanged() {
        // Re-evaluate the enabled state whenever the selection changes.
        setEnabled(true);

        // Listen for status changes on the selected networks...
        if (vertices != null) {
            // Listeners from the previous selection are detached first.
            Iterator itr = vertices.iterator();
            while (itr.hasNext()) {
                Vertex2D vertex = (Vertex2D) itr.next();
                vertex.removePropertyChangeListener("status", this);
            }

            vertices.clear();

            // New listeners are attached only while the map is enabled and in editing mode;
            // otherwise nothing is tracked.
            if (map != null && map.isEnabled() && map.isEditing()) {
                itr = map.getSelectedVertices();
                while (itr.hasNext()) {
                    Vertex2D vertex = (Vertex2D) itr.next();
                    if (vertex != null && vertex.getType() == Vertex2D.NETWORK) {
                        vertices.add(vertex);
                        vertex.addPropertyChangeListener("status", this);
                    }
                }
            }
        }

        // The label is only refreshed while the action is enabled.
        if (isEnabled()) {
            checkName();
        }
    }

    /**
     * True as soon as one selected network vertex is not in DISCOVER status. Visibility is not
     * checked here.
     */
    protected boolean isNetworkSelected() {
        Iterator itr = map.getSelectedVertices();
        while (itr.hasNext()) {
            Vertex2D vertex = (Vertex2D) itr.next();
            if (vertex != null && vertex.getType() == Vertex2D.NETWORK
                    && vertex.getStatus() != Vertex2D.DISCOVER) {
                return true;
            }
        }
        return false;
    }

    protected void checkName() {
        Iterator itr = map.getSelectedVertices();
        int networks = 0;
        // Counting stops once two qualifying networks are found, since two is enough to choose the
        // plural. For example, five selected networks stop the loop at 2, giving "Scan
        // Networks...", while one network gives "Scan Network...".
        while (itr.hasNext() && networks <= 1) {
            Vertex2D vertex = (Vertex2D) itr.next();
            if (vertex != null && vertex.getType() == Vertex2D.NETWORK
                    && vertex.getStatus() != Vertex2D.DISCOVER) {
                networks++;
            }
        }
        putValue(Action.NAME, GUIResources.getPlural("label", networks,
                "Scan Network...", "Scan Networks..."));
    }

    // ==================== Static Methods ====================
    public static void scanSubnets(List<Vertex2D> networks,
            String filterList, String addressRange, Map map) {
        // Delegates with an empty subnets string.
        scanSubnets(networks, "", filterList, addressRange, map);
    }

    public static void scanSubnets(List<Vertex2D> networks, String subnets,
            String filterList, String addressRange, Map map) {
        // Perform the edit!
        SubnetScanEdit edit = new SubnetScanEdit(map, subnets, filterList, addressRange);
        // Every network is added to a single edit, so the whole scan is fired on the map as one
        // edit.
        for (Vertex2D vertex : networks) {
            edit.addVertex(vertex);
        }
        map.fireEdit(edit);
    }

}
