/*
 * Menu toggle that mirrors and changes the show-invisible-edges setting of the panel's current
 * map. It listens to the panel's "map", "enabled" and "ancestor" changes and re-syncs through
 * setMap. The effective enabled state also requires a map that exists, is not a detection map and
 * is enabled.
 */
package com.dalteren.intermapper.action;

import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.swing.action.ToggleAction;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Responsible for display of the "Show Invisible Edges" option.
 */
public class ToggleShowInvisibleEdges
        extends ToggleAction
        implements PropertyChangeListener {

    private final PropertyChangeListener propertyChangeDelegate = new WeakPropertyChangeDelegate(this);
    private Map map;

    public ToggleShowInvisibleEdges(CIMDocPanel mapPanel) {
        super("toggle-show-invisible-edges");
        setEnabled(false);
        mapPanel.addPropertyChangeListener("map", propertyChangeDelegate);
        mapPanel.addPropertyChangeListener("enabled", propertyChangeDelegate);
        mapPanel.addPropertyChangeListener("ancestor", propertyChangeDelegate);
        // Syncs right away with the map the panel already shows.
        setMap(mapPanel.getMap());
    }

    /**
     * Returns whether or not the action is enabled.
     *
     * @return  True if the action can be enabled, false otherwise.
     */
    @Override
    public boolean isEnabled() {
        return (map != null && !map.isDetectionMap() && map.isEnabled()
                && super.isEnabled());
    }

    public void setMap(Map graph) {
        map = graph;
        // Without a map, the toggle is cleared and disabled; with one, it copies the map's current
        // setting.
        boolean good = (map != null);
        if (good) {
            state = getState();
            setSelected(state);
        } else {
            state = false;
            setSelected(false);
        }
        setEnabled(good);
    }

    /**
     * Returns the current map's show-invisible-edges setting.
     */
    @Override
    public boolean getState() {
        return (map == null) ? false : map.isShowInvisibleEdges();
    }

    /**
     * Applies the checkbox state of the menu item to the map.
     */
    @Override
    public void actionPerformed(ActionEvent evt) {
        // The map is given whatever state the superclass's actionPerformed leaves.
        super.actionPerformed(evt);
        if (map != null) {
            map.showInvisibleEdges(state);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String type = evt.getPropertyName();
        if ("map".equals(type)) {
            setMap((Map) evt.getNewValue());
        } else if ("enabled".equals(type)) {
            // The panel's enabled flag passes through, but isEnabled still requires a usable map.
            setEnabled((Boolean) evt.getNewValue());
        } else if ("ancestor".equals(type)) {
            // When the panel leaves its hierarchy, the map is dropped and the toggle is disabled.
            if (evt.getNewValue() == null) {
                setMap(null);
            }
        }
    }
}
