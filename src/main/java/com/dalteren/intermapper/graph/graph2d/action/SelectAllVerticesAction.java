/*
 * Selects every vertex in the current view and keeps its enabled state in step with whether
 * anything is left to select. The constructor registers the action as a selection listener on the
 * document panel. setMap moves its listeners for the "hidden" property and for added or removed
 * components between maps. viewChanged attaches a list-selection listener to the charts table only
 * while the charts view is shown. Each callback calls setEnabled(true), which recomputes the state
 * rather than forcing it on.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.ChartListPane;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.MapAction;
import com.dalteren.intermapper.vertexlist.DeviceListPane;

import java.awt.event.ActionEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeEvent;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectAllVerticesAction extends MapAction implements ContainerListener, ChangeListener, ListSelectionListener {
    
    public SelectAllVerticesAction(CIMDocPanel panel) {
        this("select-all", panel);
    }
    
    protected SelectAllVerticesAction(String name, CIMDocPanel panel) {
        super(name, panel);
        panel.addSelectionListener(this);
    }
    
    @Override
    public void actionPerformed(ActionEvent evt) {
        docPanel.selectAll();
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // true is treated as a request to recompute. In icon view it holds only while some visible
        // vertex is unselected: with 10 vertices and 2 hidden, 8 are visible, so 8 selected
        // disables the action and 7 selected enables it. Other views compare the current view's
        // table rows in the same way, and false always disables.
        if (enabled) {
            if (docPanel.isIconView()) {
                Map mMap = getMap();
                if (mMap != null) {
                    final int numVisibleVertices = mMap.getVertexCount() - mMap.getHiddenVertexCount();
                    enabled = (numVisibleVertices > 0 && mMap.getSelectedVertexCount() < numVisibleVertices);
                } else {
                    enabled = false;
                }
            } else {
                final JTable table = DeviceListPane.getTableForView(docPanel.getCurrentView());
                if (table != null) {
                    final int numRows = table.getRowCount();
                    enabled = (numRows > 0 && table.getSelectedRowCount() < numRows);
                } else {
                    enabled = false;
                }
            }
        }
        super.setEnabled(enabled);
    }
    
    @Override
    public boolean supportsListView() {
        return true;
    }
    
    @Override
    public void setMap(Map graph) {
        // Setting the same map again does nothing, so listeners are not added twice to one map.
        if (map != graph) {
            // Listeners move from the old map to the new one before super.setMap stores it.
            if (map != null) {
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
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String type = evt.getPropertyName();
        // A change in hidden vertices changes the visible count that setEnabled compares.
        if ("hidden".equals(type)) {
            setEnabled(true);
        } else {
            super.propertyChange(evt);
        }
    }
    
    @Override
    protected boolean isDocumentModal() {
        return true;
    }
    
    @Override
    protected void viewChanged() {
        ChartListPane chartsView = docPanel.getChartsView();
        if (chartsView != null) {
            JTable chartList = chartsView.getListTreeTable();
            if (chartList != null) {
                ListSelectionModel selectionModel = chartList.getSelectionModel();
                if (selectionModel != null) {
                    // Removing before re-adding keeps this listener from being registered twice,
                    // and it stays off the table outside the charts view.
                    selectionModel.removeListSelectionListener(this);
                    if (docPanel.isChartsView()) {
                        selectionModel.addListSelectionListener(this);
                    }
                }
            }
        }
        super.viewChanged();
    }
    
    @Override
    public void componentAdded(final ContainerEvent e) {
        // Components added to or removed from the map change the counts that setEnabled compares.
        setEnabled(true);
    }
    
    @Override
    public void componentRemoved(final ContainerEvent e) {
        setEnabled(true);
    }
    
    @Override
    public void stateChanged(ChangeEvent e) {
        Map mMap = getMap();
        if (mMap != null && mMap.isEnabled()) {
            // Events while the panel's selection is adjusting, or while the map is disabled, are
            // ignored, so bulk selections do not trigger a recompute for every vertex.
            if (!docPanel.isSelectionAdjusting()) {
                setEnabled(true);
            }
        }
    }
    
    @Override
    public void valueChanged(ListSelectionEvent e) {
        Map mMap = getMap();
        // Only final list-selection events in the charts view on an enabled map trigger a
        // recompute.
        if (docPanel.isChartsView() && !e.getValueIsAdjusting() && mMap != null && mMap.isEnabled()) {
            setEnabled(true);
        }
    }
    
}
