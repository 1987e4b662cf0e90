/*
 * Builds a one-way group or ungroup command from vertex and device IDs. addVertex and addDevice
 * append comma-terminated IDs to lists that are created on first use. getKaliEditValue wraps each
 * list that exists in its own tag, vertices first. setState keeps createGroup, the label and the
 * command name in step, and toggle flips them and calls fireEdit.
 */
package com.dalteren.intermapper.graph.graph2d.edit;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.graph.graph2d.Graph2D;

/**
    Group selected devices in to a collection, or un-group them.
*/
public class GroupDevicesEdit extends AbstractKaliEdit {

    private String presentation, command;
    private boolean createGroup;
    /**
     * Null until the first add, and reset to null by die.
     */
    private StringBuilder vertexList, deviceList;

    public GroupDevicesEdit(Graph2D graph, boolean initialState) {
        this(graph.getID(), initialState);
    }

    public GroupDevicesEdit(Object graphID, boolean initialState) {
        super(graphID);
        setState(initialState);
    }

    @Override
    public boolean canUndo() { return false; }

    @Override
    public boolean canRedo() { return false; }

    @Override
    public void die() {
        super.die();
        vertexList = null;
        deviceList = null;
    }

    @Override
    public boolean isSignificant() {
        // A length above 1 means at least one ID plus its comma: "5," counts, but a lone "," from
        // an empty ID does not.
        return (vertexList != null && vertexList.length() > 1) ||
               (deviceList != null && deviceList.length() > 1);
    }

    @Override
    public String getPresentationName() { return presentation; }

    @Override
    public String getKaliEditName() { return command; }

    @Override
    public String getErrorStatusString() {
        return createGroup ? GUIResources.getText("errors", "Unable to create a collection from the " +
                                                            "selected devices.") :
                             GUIResources.getText("errors", "Unable to extract member probes from " +
                                                            "the collection.");
    }

    @Override
    public Object getKaliEditValue() {
        int xmlLen = 0;
        if (vertexList != null) {
            // "<vertices>" is 10 characters and "</vertices>" is 11, so the two tags need 10*2+1 =
            // 21; the same rule gives 19 for the devices tags.
            xmlLen += "<vertices>".length() * 2 + 1;
            xmlLen += vertexList.length();
        }
        if (deviceList != null) {
            xmlLen += "<devices>".length() * 2 + 1;
            xmlLen += deviceList.length();
        }
        // Example: vertices "3,4," alone gives capacity 21+4 = 25, exactly the length of
        // "<vertices>3,4,</vertices>".
        StringBuilder xml = new StringBuilder(xmlLen);
        if (vertexList != null)
            xml.append("<vertices>").append(vertexList).append("</vertices>");
        if (deviceList != null)
            xml.append("<devices>").append(deviceList).append("</devices>");
        // With no IDs added, both lists are null and the result is an empty string.
        return xml.toString();
    }

    public void addVertex(Object vertexID) {
        if (vertexList == null)
            vertexList = new StringBuilder(40);
        vertexList.append(vertexID).append(',');
    }

    public void addDevice(Object deviceID) {
        if (deviceList == null)
            deviceList = new StringBuilder(40);
        deviceList.append(deviceID).append(',');
    }

    @Override
    protected void toggle() {
        // Flips between group and ungroup, then reports the change through fireEdit.
        setState(!createGroup);
        fireEdit();
    }

    private void setState(boolean create) {
        createGroup = create;
        if (createGroup) {
            presentation = GUIResources.getText("label", "Group Devices");
            command = "group";
        } else {
            presentation = GUIResources.getText("label", "Un-Group Devices");
            command = "ungroup";
        }
    }

}
