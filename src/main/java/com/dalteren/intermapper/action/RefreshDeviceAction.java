/*
 * Provides the reprobe action: when performed, it asks the current map to refresh the devices
 * whose IDs the document panel reports as selected. Its label switches between a selection wording
 * and a plain wording, and its enabled state is recomputed, whenever any of these change: the
 * selection, the view, the map's member components, or the map's hidden-device count. setMap moves
 * the "hidden" property listener and the container listener from the old map to the new one, so
 * events only come from the current map. setEnabled narrows any enable request to a map that is
 * enabled, is not a detection map, and has at least one visible vertex.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;

import java.awt.event.ActionEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeEvent;

import javax.swing.Action;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Refresh selected device(s).
 */
public class RefreshDeviceAction extends ConnectionAction implements ContainerListener, ChangeListener {
    /**
     * Both labels are looked up once, when the class loads, from the "label" resource group;
     * checkName switches Action.NAME between them.
     */
    private static final String SELECTION_NAME = GUIResources.getText("label", "Reprobe Selection");
    private static final String NO_SELECTION_NAME = GUIResources.getText("label", "Reprobe");

    /**
     * Create a RefreshDeviceAction for the specified document.
     *
     * @param pane  the document this action will act on
     */
    public RefreshDeviceAction(CIMDocPanel pane) {
        // Registering as a selection listener routes the panel's selection changes to stateChanged
        // for as long as the panel holds this action.
        super("refresh-devices", pane);

        // Add listeners
        pane.addSelectionListener(this);
    }

    /**
     * Update the enabled state.
     *
     * @param enabled   whether this is enabled
     */
    public void setEnabled(boolean enabled) {
        // Disable when the map has no devices or all of its devices are hidden.
        super.setEnabled(enabled && (map != null && map.isEnabled() && !map.isDetectionMap() && map.getVertexCount() > 0 && map.getHiddenVertexCount() < map.getVertexCount()));
    }

    /**
     * Set the map this action should work on
     *
     * @param graph the map to use
     */
    public void setMap(Map graph) {
        // The identity check keeps a repeated call with the same map from registering the
        // listeners a second time.
        if (map != graph) {
            if (map != null) {
                // Only "hidden" events go through propertyChangeDelegate; propertyChange reads
                // their old and new values as hidden-device counts.
                map.removePropertyChangeListener("hidden", propertyChangeDelegate);
                map.removeContainerListener(this);
            }

            if (graph != null) {
                graph.addPropertyChangeListener("hidden", propertyChangeDelegate);
                graph.addContainerListener(this);
            }

            super.setMap(graph);
        }
    }

    /**
     * Does this action apply in table view?
     *
     * @return <code>true</code>
     */
    public boolean supportsListView() {
        // Returning true lets the action work in the table view, where checkName judges the
        // selection by the selected row count.
        return true;
    }

    /**
     * React to this action.
     *
     * @param evt	the event that triggered this action
     */
    public void actionPerformed(ActionEvent evt) {
        // setEnabled only allows the action to be enabled while map is non-null, and this call
        // relies on that.
        map.refreshDevices(docPanel.getSelectedDeviceIDs());
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isDocumentModal() {
        return true;
    }

    /**
     * Update the name and enabled state for the current selection.
     */
    private void checkName() {
        // groupSelected is true when nothing usable is selected: there is no map, the map is
        // disabled or is a detection map, the selection is empty, or the charts view is showing.
        boolean groupSelected;
        if ( map == null          ||
            !map.isEnabled()      ||
            map.isDetectionMap()  ||
            docPanel.isSelectionEmpty() ||
            docPanel.isChartsView()
        ) {
            groupSelected = true;
        }
        else if ( docPanel.isIconView() ) {
            // In icon view, the selection counts only if the panel yields at least one selected
            // device.
            groupSelected =
                !docPanel.getSelectedDevices().hasNext();
        }
        else {
            // Any other view is a table, so the selected row count decides.
            groupSelected = docPanel.getSelectedRowCount() == 0;
        }

        String name;
        // The enable request is true for an empty selection or a usable one. It is false only when
        // a selection exists but does not count: for example, a non-empty selection in charts view
        // gives groupSelected true and isSelectionEmpty false.
        if (groupSelected) {
            // Label as Refresh Group
            name = NO_SELECTION_NAME;
        }
        else {
            // Label as Refresh Selection
            name = SELECTION_NAME;
        }

        // Update the name
        putValue(Action.NAME, name);

        // Update the enabled state
        setEnabled(docPanel.isSelectionEmpty() || !groupSelected);
    }

    /**
     * If the number of hidden devices crosses the device count, update
     * the name and enabled state.
     *
     * @param evt	the event that triggered this
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Update name if hidden group/devices change
        String name = evt.getPropertyName();

        // Hidden-count values that are not Numbers are treated as 0.
        if ("hidden".equals(name)) {
            if (map != null && map.isEnabled()) {
                Object value = evt.getOldValue();
                int oldHidden = (value instanceof Number) ? ((Number)value).intValue() : 0;

                value = evt.getNewValue();
                int newHidden = (value instanceof Number) ? ((Number)value).intValue() : 0;

                // Only crossing the all-hidden threshold changes the outcome of setEnabled. With 5
                // vertices, hidden going from 4 to 5 (or from 5 to 4) triggers a recheck, but
                // going from 2 to 3 is ignored.
                int numVertices = map.getVertexCount();
                if ((oldHidden >= numVertices) && (newHidden < numVertices) ||
                        (oldHidden < numVertices) && (newHidden >= numVertices)) selectionChanged();
            }
        }
        else {
            // Every other property goes to the superclass handling.
            super.propertyChange(evt);
        }
    }

    /** {@inheritDoc} */
    public void componentAdded(ContainerEvent e) {
        // Adding or removing a map component changes the vertex count that setEnabled tests, so
        // the label and state are recomputed.
        selectionChanged();
    }

    /** {@inheritDoc} */
    public void componentRemoved(ContainerEvent e) {
        selectionChanged();
    }

    /** {@inheritDoc} */
    public void stateChanged(ChangeEvent e) {
        // Updates are skipped while the user is still adjusting the selection, and while there is
        // no enabled map.
        if (!docPanel.isSelectionAdjusting() && (map != null) && map.isEnabled())
            selectionChanged();
    }

    /** {@inheritDoc} */
    protected void viewChanged() {
        // The superclass runs first, so checkName sees the new view (icon, table or charts) when
        // choosing the label.
        super.viewChanged();

        checkName();
    }

    /**
     * A selection changed event was received.
     */
    protected void selectionChanged() {
        checkName();
    }
}
