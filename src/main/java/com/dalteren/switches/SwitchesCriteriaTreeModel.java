package com.dalteren.switches;

import com.dalteren.gui.GUIResources;
import com.dalteren.util.AbstractComparator;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
<p>
This model keeps track of the
number of switches, ports, and VLANs that
one or more Switches Servers monitor.
</p>
*/
public final class SwitchesCriteriaTreeModel extends DefaultTreeModel implements SwitchesEventListener {
    /**
        The name of the switches project path.
    */
    public static final String SWITCHES_PATH    = "switch";
    /**
        The name of the vendor path.
    */
    public static final String VENDORS_PATH     = "vendor";
    /**
        The name of the VLAN path.
    */
    public static final String VLANS_PATH       = "vlan";
    /**
        The property name for the <code>status</code> property.
    */
    public static final String STATUS_PROPERTY = "status";
    
// Private Instance Data.

    private final Map<String, SwitchesCriteriaNode> vendorMap;
    /**
     * These lookup maps are keyed by node ID, with ports and aliases keyed by path:ID.
     * eventReceived fills them, and a later packet replaces entries that have the same key.
     */
    private final Map<String, SwitchesCriteriaNode> switchMap;
    private final Map<String, SwitchesCriteriaNode> portMap;
    private final Map<String, SwitchesCriteriaNode> vlanMap;
    private final Map<String, String> aliasMap;
    
    private final PropertyChangeSupport changeSupport;
    private final ErrorDisplayer errorDisplayer;

    private int status;
    private long timestamp;
    private long lastID;
    private boolean isComplete;

// Constructors.
    
    /*
    * Creates a new default node tree model.
    */
    SwitchesCriteriaTreeModel (final ErrorDisplayer displayer) {
        // The root is a plain node. Each accepted packet hangs the switch, vendor and VLAN
        // categories beneath it.
        super(new DefaultMutableTreeNode());

        vendorMap = new HashMap<String, SwitchesCriteriaNode>(128);
        switchMap = new HashMap<String, SwitchesCriteriaNode>(32);
        portMap = new HashMap<String, SwitchesCriteriaNode>(256);
        vlanMap = new HashMap<String, SwitchesCriteriaNode>(256);
        aliasMap = new HashMap<String, String>(256);

        changeSupport = new PropertyChangeSupport(this);

        errorDisplayer = displayer;
        status = 0;
        timestamp = -1;
        // Sets lastID to Long.MIN_VALUE so the first packet is never rejected as stale.
        resetPktID();
        isComplete = false;
    }
    

// Public Methods.

    /**
        Registers a PropertyChangeListener
        for the property that are named as passed in.
    */
    public void addPropertyChangeListener( final String propertyName, 
                                           final PropertyChangeListener listener ) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     Unregisters a PropertyChangeListener
     for the property that are named as passed in.
    */
    public void removePropertyChangeListener( final String propertyName, 
                                              final PropertyChangeListener listener ) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
        Sets the server's status to the value that was passed in.
    */
    public void setStatus (int newStatus) {
        int oldStatus;

        // PropertyChangeSupport drops events whose old and new values are equal, so a repeated
        // status is sent with 0 as the old value. A repeated status of 0 still fires nothing.
        if (newStatus != status)
            oldStatus = status;
        else
            oldStatus = 0;
            
        status = newStatus;
        firePropertyChange(STATUS_PROPERTY, oldStatus, getStatus());
    }
    
    /**
        Returns an integer value representing the status of the server.
    */
    public int getStatus () {
        return status;
    }
    
    /**
        Returns the timestamp of the server.
    */
    public long getTimestamp () {
        return timestamp;
    }

    /**
        Resets the pkt counter so that we accept the very first packet that
        comes in.
    */
    public void resetPktID () {
        // No long is smaller than this, so the pktID < lastID test passes for whatever packet
        // comes next.
        lastID = Long.MIN_VALUE;
    }

    /**
        Returns the node of the switch that matches
        the switchID that was passed in. Returns <code>null</code> if the
        switch cannot be found.
    */
    public SwitchesCriteriaNode getSwitch (String switchID) {
        return switchMap.get(switchID);
    }

    /**
        Returns the node of the vendor id that
        was passed in. Returns <code>null</code> if the
        vendor cannot be found.
    */
    public SwitchesCriteriaNode getVendor (String vendorID) {
        return vendorMap.get(vendorID);
    }

    /**
        Returns the node of the switches port that
        matches the id that was passed in. The ID is in the format
        <code>[server ID]:[ifIndex]</code>.
        Returns <code>null</code> if the port cannot be found.
    */
    public SwitchesCriteriaNode getPort (String portID) {
        return portMap.get(portID);
    }

    /**
        Returns the alias of the port (if any) that
        matches the id that was passed in. The ID is in the format
        <code>[server ID]:[ifIndex]</code>.
        Returns <code>null</code> if the port cannot be found
        or if the port does not have an alias value.
    */
    public String getAlias (String aliasID) {
        return aliasMap.get(aliasID);
    }

    /**
        Returns the node of the vlan that
        matches the vlanID that was passed in. Returns <code>null</code> if the
        vlan cannot be found.
    */
    public SwitchesCriteriaNode getVLAN (String vlanID) {
        return vlanMap.get(vlanID);
    }
    
// EventListener interface.
    
    /**
    Updates the switch and port data by reading in the packet
    that was passed in.
    */
    public void eventReceived (final SwitchesPacket pkt) {
        // Packets with an ID below the last accepted one are stale and dropped, whether they are
        // errors or data.
        final long pktID = pkt.getID();

        // Command 1 is an error packet. Error "6" is ignored. Any other error is logged and
        // displayed, and it marks the state complete so the next data packet clears the tree.
        if (pkt.getCommand() == 1L) {
            if ("6".equals(pkt.getScalar("error")) || pktID < lastID)
                return;
            System.err.println("Error " + SwitchesConnection.getErrorString(pkt.getScalar("error")) +
                " occurred for event " + SwitchesConnection.getCommandString(pkt.getCommand()) + ":" +
                pkt.getID() + " : " + pkt.getScalar("info"));

            lastID = pktID;
            isComplete = true;
            
            if (errorDisplayer != null)
                errorDisplayer.displayErrorMessage(pkt.getScalar("info"));
            return;
        } 
        
        // Incomplete data packets are dropped, so everything below runs only for complete packets.
        if (pktID < lastID || !pkt.isComplete())
            return;
        
        // The old categories are removed before rebuilding. A packet with the same ID as an
        // unfinished one would add to them instead.
        if (isComplete || lastID < pktID)
            ((DefaultMutableTreeNode)root).removeAllChildren();
            
        isComplete = pkt.isComplete();
        lastID = pktID;
        
        String statusStr = pkt.getScalar("status");
        // A missing or unparsable status becomes -1.
        if (statusStr == null)
            statusStr = "-1";

        int statusCode;
        try {
            statusCode = Integer.parseInt(statusStr);
        } catch (NumberFormatException e) {
            statusCode = -1;
        }
        
        String timeStr = pkt.getScalar("timestamp");
        if (timeStr == null)
            timeStr = "-1";

        try {
            // The scalar is in seconds and is stored as milliseconds, so "12" gives 12000. A
            // missing or unparsable value gives -1.
            timestamp = Long.parseLong(timeStr) * 1000;
        } catch (NumberFormatException e) {
            timestamp = -1;
        }
        

// Resolve the various project paths.
    
        Map<SwitchesCriteriaNode, Object> treeMap = new Hashtable<SwitchesCriteriaNode, Object>(6);
        // treeMap must be a Hashtable and every child list a Vector, because
        // JTree.DynamicUtilTreeNode.createChildren only expands those types. A HashMap or
        // ArrayList would leave the category with no children. Each key is a category node that
        // carries the summed count.
        String topPath = SWITCHES_PATH;

        SwitchesTable table = pkt.getTable(SWITCHES_PATH);
        Map<String, SwitchesCriteriaNode> nodeMap = switchMap;
        int pathCol = -1;
        int idCol = table.getColumn(SWITCHES_PATH);
        int countCol = table.getColumn("count");
        int nameCol = table.getColumn("name");
        int infoCol = table.getColumn("address");
        int flagsCol = table.getColumn("flags");
        Iterator<String[]> rows = table.getRows();
        String[] row;
        int num;
        SwitchesCriteriaNode node;
        SwitchesCriteriaNode parentNode;
        String info;
        String flags;
        StringBuilder tooltipBuffer = new StringBuilder(32);
        
        // Every switch gets a list, even an empty one, so switches without ports still appear
        // under the switch category.
        Map<SwitchesCriteriaNode, List<SwitchesCriteriaNode>> subMap = 
            new Hashtable<SwitchesCriteriaNode, List<SwitchesCriteriaNode>>(nodeMap.size());

        while (rows.hasNext()) {
            row = rows.next();
            try {
                // A missing or non-numeric count counts as 0; parseInt throws
                // NumberFormatException on null as well.
                num = Integer.parseInt(row[countCol]);
            } catch (NumberFormatException e) {
                num = 0;
            }
            // An optional column is absent when its index is negative, and the value is then null.
            if (infoCol >= 0)
                info = row[infoCol];
            else info = null;
            if (flagsCol >= 0)
                flags = row[flagsCol];
            else flags = null;

            node = new SwitchesCriteriaNode(topPath, row[idCol], row[nameCol], info, num, flags);
            nodeMap.put(node.getID(), node);
            subMap.put(node, new Vector<SwitchesCriteriaNode>());
        }

        table = pkt.getTable("port");
        // A port's path is the value in its switch column. It links the port to its parent switch
        // and forms the first half of its port key.
        pathCol = table.getColumn(SWITCHES_PATH);
        final int aliasCol = table.getColumn("alias");
        idCol = table.getColumn("port");
        nameCol = table.getColumn("name");
        // Without a name column, the port ID doubles as its name.
        if (nameCol < 0)
            nameCol = idCol;
        countCol = table.getColumn("count");
        infoCol = -1;
        flagsCol = table.getColumn("flags");
        
        int total = 0;
        
        rows = table.getRows();
        while (rows.hasNext()) {
            row = rows.next();
            try {
                num = Integer.parseInt(row[countCol]);
            } catch (NumberFormatException e) {
                num = 0;
            }

            total += num;
            
            if (flagsCol >= 0)
                flags = row[flagsCol];
            else flags = null;

            final String id = row[idCol];
            // The tooltip is "ifIndex " plus the ID, or plus the name when the ID is null or equal
            // to the name. ID "7" with name "Gi0/7" gives "ifIndex 7".
            if (id == null || id.equals(row[nameCol]))
                info = row[nameCol];
            else
                info = id;

            node = new SwitchesCriteriaNode(row[pathCol], 
                                            id, 
                                            row[nameCol], 
                                            "ifIndex " + info, 
                                            num, 
                                            flags);
            
            // Find the switches parent and add to the port child node.
            parentNode = nodeMap.get(node.getPath());
            // Ports whose switch is not in this packet stay out of the tree, but they are still
            // stored in portMap and aliasMap.
            if (parentNode != null && subMap.containsKey(parentNode)) {
                List<SwitchesCriteriaNode> childList = subMap.get(parentNode);
            
                if (childList == null) {
                    childList = new Vector<SwitchesCriteriaNode>();
                    subMap.put(parentNode, childList);
                }
                childList.add(node);
            }

            // Add the node to the portMap for later retrieval.
            if (id != null)
                portMap.put(createPortKey(node.getPath(), node.getID()), node);

            // Rows too short to hold the alias cell are skipped rather than indexed past their
            // end.
            if (id != null && aliasCol >= 0 && row.length > aliasCol)
                aliasMap.put(createPortKey(node.getPath(), node.getID()), row[aliasCol]);
        }
    
        // Store the total and switches map
        treeMap.put(new SwitchesCriteriaNode("", topPath, topPath, null, total, null), subMap);


// Resolve the vendor paths.
    
        topPath = VENDORS_PATH;

        table = pkt.getTable(VENDORS_PATH);
        nodeMap = vendorMap;
        idCol = table.getColumn(VENDORS_PATH);
        countCol = table.getColumn("count");
        nameCol = table.getColumn("name");
        flagsCol = table.getColumn("flags");
        
        total = 0;
        
        rows = table.getRows();
        while (rows.hasNext()) {
            row = rows.next();
            try {
                num = Integer.parseInt(row[countCol]);
            } catch (NumberFormatException e) {
                num = 0;
            }

            total += num;
            
            if (flagsCol >= 0)
                flags = row[flagsCol];
            else flags = null;

            // Vendor nodes get no child list here. Only vendors with at least one OUI row enter
            // subMap, so vendors without OUIs are not shown.
            node = new SwitchesCriteriaNode(topPath, row[idCol], row[nameCol], null, num, flags);
            nodeMap.put(node.getID(), node);
        }

        table = pkt.getTable("oui");
        pathCol = table.getColumn(VENDORS_PATH);
        idCol = table.getColumn("oui");
        // An OUI is shown by its ID.
        nameCol = idCol;
        countCol = table.getColumn("count");
        flagsCol = table.getColumn("flags");
        
        subMap = new Hashtable<SwitchesCriteriaNode, List<SwitchesCriteriaNode>>(nodeMap.size());
        // The vendor category count is the sum of OUI counts.
        total = 0;

        rows = table.getRows();
        while (rows.hasNext()) {
            row = rows.next();
            try {
                num = Integer.parseInt(row[countCol]);
            } catch (NumberFormatException e) {
                num = 0;
            }

            total += num;
            
            if (flagsCol >= 0)
                flags = row[flagsCol];
            else flags = null;
            
            // The OUI's path is its vendor ID, which is used to find the parent vendor.
            node = new SwitchesCriteriaNode(row[pathCol], row[idCol], row[nameCol], null, num, flags);
            
            // Find the vendors parent and add to the OUI child node.
            parentNode = nodeMap.get(node.getPath());
            if (parentNode != null) {
                List<SwitchesCriteriaNode> childList = subMap.get(parentNode);
            
                if (childList == null) {
                    childList = new Vector<SwitchesCriteriaNode>();
                    subMap.put(parentNode, childList);
                }
                childList.add(node);
            }
        }
        
        // Store the total and subMap map
        treeMap.put(new SwitchesCriteriaNode("", topPath, topPath, null, total, null), subMap);

// Resolve the VLAN paths.
    
        topPath = VLANS_PATH;

        table = pkt.getTable(VLANS_PATH);
        List<SwitchesCriteriaNode> vlans = new Vector<SwitchesCriteriaNode>();
        idCol = table.getColumn(VLANS_PATH);
        nameCol = table.getColumn("name");
        if (nameCol < 0)
            nameCol = idCol;
        countCol = table.getColumn("count");
        infoCol = table.getColumn("subnet");
        flagsCol = table.getColumn("flags");

        total = 0;

        rows = table.getRows();
        nodeMap = vlanMap;
        while (rows.hasNext()) {
            row = rows.next();

            try {
                num = Integer.parseInt(row[countCol]);
            } catch (NumberFormatException e) {
                num = 0;
            }

            total += num;

            if (infoCol >= 0)
                info = row[infoCol];
            else info = null;
            // For ID 10, a subnet gives "VLAN 10 (subnet)", and a blank or missing subnet gives
            // "VLAN 10".
            if (info != null && info.trim().length() > 0) {
                tooltipBuffer.setLength(0);
                tooltipBuffer.append(row[idCol]).append(" (").append(info).append(')');
                info = tooltipBuffer.toString();
            } else
                info = row[idCol];

            if (flagsCol >= 0)
                flags = row[flagsCol];
            else flags = null;
            
            node = new SwitchesCriteriaNode(topPath, row[idCol], row[nameCol], "VLAN " + info, num, flags);
            nodeMap.put(node.getID(), node);
            vlans.add(node);
        }
        
        // 600 VLANs become six groups of 100. 120 become four groups of 25 and one of 20. Up to 40
        // stay flat.
        int vlanGroupSize;	// the number of items in each subgroup
        
        // Determine the VLAN subgroup based on the number of VLANs.
        int numVlans = vlans.size();
        if (numVlans > 500)						// round to 100's with at least 5 subgroups
            vlanGroupSize = 100;
        else if (numVlans > 250)				// round to 50's with at least 5 subgroups
            vlanGroupSize = 50;
        else if (numVlans > 100)				// round to 25's with at least 4 subgroups
            vlanGroupSize = 25;
        else if (numVlans > 40)					// round to 10's with at least 4 subgroups
            vlanGroupSize = 10;
        else vlanGroupSize = 0;					// otherwise, leave a flat list of VLANs
        
        // Sort the VLANs by name.
        Comparator<SwitchesCriteriaNode> nodeComparator = new NodeComparator();
        // Sorting first means each group holds a contiguous run of names, so its title can span
        // first to last.
        Collections.sort(vlans, nodeComparator);
        
        if (vlanGroupSize > 0) {
            subMap = new Hashtable<SwitchesCriteriaNode, List<SwitchesCriteriaNode>>(numVlans / vlanGroupSize + 2);
            
            int i, subtotal = 0;
            // ensure no group has just one VLAN
            int lastGroup = 1, groupIndex = 0, numGroups = numVlans / vlanGroupSize;
            // A remainder of one gets no group of its own; that VLAN joins the last group. 101
            // VLANs in groups of 25 give four groups, the last holding 26.
            if (numVlans % vlanGroupSize > 1)
                numGroups++;
            
            List<SwitchesCriteriaNode> childList = null;
            parentNode = null;
            SwitchesCriteriaNode groupStart = null;
            SwitchesCriteriaNode groupEnd = null;

            for (Iterator<SwitchesCriteriaNode> vlanItr = vlans.iterator(); vlanItr.hasNext();) {
                // Once numGroups lists exist, leftover VLANs go into the last list. Its old parent
                // key is removed so it can be put back under a new title and subtotal.
                if (groupIndex < numGroups || childList == null) {
                    // Start a new child list.
                    childList = new Vector<SwitchesCriteriaNode>();
                    groupStart = groupEnd = null;
                    subtotal = 0;
                    groupIndex++;
                } else if (parentNode != null) {
                    // Extra VLANs join the last group, which gets a new title.
                    subMap.remove(parentNode);
                }
                
                // Place a given number of VLANs in each set of children.
                for (i = 0; vlanItr.hasNext() && i < vlanGroupSize; i++) {
                    node = vlanItr.next();
                    
                    // Tracks the smallest and largest names by the same comparator. Because the
                    // list is sorted, these are the group's first and last entries.
                    if (groupStart == null) {
                        groupStart = groupEnd = node;
                        
                    } else {
                        int cmp = nodeComparator.compare(groupStart, node);
                        if (cmp > 0)
                            groupStart = node;
                        else {
                            cmp = nodeComparator.compare(groupEnd, node);
                            if (cmp <= 0)
                                groupEnd = node;
                        }
                    }
                    
                    subtotal += node.getCount();
                    childList.add(node);
                }
                
                // Titles are built from VLAN names, such as "1 - 25", or a single name when the
                // group has one member.
                String title = getGroupTitle(groupStart, groupEnd, lastGroup);
                    
                // Set the aggregate node for the parent node.
                parentNode = new SwitchesCriteriaNode("", title, title, null, subtotal, null);
                subMap.put(parentNode, childList);
                lastGroup += i;
            }
            
            // Store the total and subMap map
            treeMap.put(new SwitchesCriteriaNode("", topPath, topPath, null, total, null), subMap);
        
        } else {
            // Forty or fewer VLANs hang directly under the VLAN category, in sorted order.
            treeMap.put(new SwitchesCriteriaNode("", topPath, topPath, null, total, null), vlans);
        }
            
        
        // Adds the categories under the root, then reload() reports that the whole structure
        // changed. Status is set last so status listeners see the rebuilt tree.
        JTree.DynamicUtilTreeNode.createChildren((DefaultMutableTreeNode)getRoot(), treeMap);
        reload();
        setStatus(statusCode);
    }

// Protected Methods.

    /**
        This notifies all listeners that have registered interest for
        notification on the given SwitchesCriteriaModel property.
    */
    protected void firePropertyChange ( final String propertyName, 
                                        final int oldValue, final int newValue ) {
        if (changeSupport != null)
            changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
        

// Static Methods.
    
    /**
     * Returns the ID for a port from the given node, 
     * made of the node's path and the node's ID.
     * The return ID can be used for retrieving ports and aliases.
     */
    public static String getPortID (final SwitchesCriteriaNode node) {
        // Matches the keys used for portMap and aliasMap, so a port node can look up its alias.
        return createPortKey(node.getPath(), node.getID());
    }

    /**
     * Joins the two parts with a colon, so server "S1" and ifIndex "7" give "S1:7". Both must be
     * non-null.
     */
    private static String createPortKey (String serverID, String ifIndex) {
        StringBuilder key = new StringBuilder(serverID.length() + 1 + ifIndex.length());
        key.append(serverID);
        key.append(':');
        key.append(ifIndex);
        return key.toString();
    }

    /**
     * Returns "first - last" formatted from the resource label, a single name when both ends are
     * the same node, or the position number when either end is null.
     */
    private static String getGroupTitle (SwitchesCriteriaNode groupStart, 
                                         SwitchesCriteriaNode groupEnd, int lastGroup) {
        String title;
        if (groupStart == null || groupEnd == null)
            title = String.valueOf(lastGroup);

        else if (groupStart != groupEnd) {
            title = GUIResources.getText("label", "{0} - {1}");
            title = MessageFormat.format(title, groupStart.getName(), groupEnd.getName());
        } else
            title = groupStart.getName();
        return title;
    }
    
// Private Static Classes.

    private static class NodeComparator extends AbstractComparator<SwitchesCriteriaNode> {
        /**
         * Orders by name only, so nodes with equal names compare equal.
         */
        public int compare (final SwitchesCriteriaNode node1,
                            final SwitchesCriteriaNode node2) {
            return compareStrings(node1.getName(), node2.getName());
        }
    }
}
