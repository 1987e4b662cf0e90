package com.dalteren.intermapper.vertexlist;

import com.dalteren.intermapper.DefaultListEntry;
import com.dalteren.intermapper.NotifyInfo;
import com.dalteren.intermapper.TreeListEntry;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Parent class for list entries which carry a status, acknowledgement and maintenance state.
 */
abstract public class AlertableListEntry extends TreeListEntry
{
    /** status property name */
    protected static final String STATUS = "status";

    /** The status string which represents an acknowledged admin-down status. */
    protected static final String STATUS_ACKADMDOWN = "ackadmdn";

    /** The poll interval value which marks an unsupported poll interval. */
    public static final int UNSUPPORTED_POLL_INTERVAL = Integer.MIN_VALUE;

    /** The currently active status for this alert item. */
    protected int status = 0;

    /** The previously active status for this alert item. */
    private int previousStatus = -1;

    /** The IM web server ID for this item. */
    protected Object IMID;

    /** The address (host) for this alert list item. */
    protected String address;

    /** The probe name for this alert list item. */
    protected String probe;

    /** The map which contains this entry. */
    protected Object map;

    /** The vertex ID for this alert list item. */
    protected Object vertexID;

    /** The polling interval for this alert list item. */
    protected int pollInterval = -1;

    /** The current condition. */
    protected String condition;

    /** The time in milliseconds (since the epoch) that the current condition most recently changed. */
    protected long conditionTime;

    /** This item's previous condition. */
    protected String prevCondition;

    /** The time in milliseconds (since the epoch) that the previous condition was in effect. */
    protected long prevConditionTime;

    /** Whether or not this item has been acknowledged. */
    protected boolean ack;

    /** Whether or not this item is in maintenance mode. */
    protected boolean maint;

    /** Set when a change in status, ack, or maint has been made. */
    protected boolean statusAckMaintChanged = false;

    /** The status String symbol which represents the current status. */
    protected String statusStr = "";

    /** The mapping of extra columns for this entry where key is the extra columnName and the value is the current value. */
    protected Map<Object, Object> extraColumns;

    /// Constructors ///

    protected AlertableListEntry(Object id, Object imid, String name, Object parentID)
    {
        // A null parent stays null; any other parent object is passed on as its string form.
        super(id, name, parentID != null ? parentID.toString() : null);
        IMID = imid;
    }

    /// ID Methods ///

    /**
     * Sets the ID used by the web server.
     * @param id        The Remote ID for the web server.
     */
    public void setIMID(Object id)
    {
        IMID = id;
    }

    /** @return The ID used by the web server. */
    public Object getIMID()
    {
        return IMID;
    }

    /** @return The map ID, taken from the map or derived from the target ID, or "". */
    public String deriveMapID()
    {
        // The map's own string wins when it is non-empty. Otherwise the map ID is the target ID's
        // text before its first '-', e.g. "Router-r2" gives "Router". A target with no '-' or a
        // leading '-' gives "".
        if( (getMap() != null) ) {
            String mid = getMap().toString();
            if( (!mid.isEmpty()) )
                return mid;
        }

        String target = deriveTargetID();
        if( (!target.isEmpty()) ) {
            int k = target.indexOf('-');
            if( (k > 0) )
                return target.substring(0, k);
        }

        return "";
    }

    /**
     * Derives the vertex target ID.
     * @return  The Vertex ID for this item or "".
     */
    public String deriveTargetID()
    {
        // Lookup order is: the vertex ID, then the entry ID, then an ID taken from the path. Each
        // step counts only if its string form is non-empty.
        if( (vertexID != null) ) {
            String vid = vertexID.toString();
            if( (!vid.isEmpty()) )
                return vid;
        }

        Object deviceID = getID();
        if( (deviceID == null || deviceID.toString().isEmpty()) )
            deviceID = deriveVertexIDFromPath(getPath());

        return deviceID != null ? deviceID.toString() : "";
    }

    private static String deriveVertexIDFromPath(String path)
    {
        // Determine the Vertex ID from an item's path.
        // E.g. device with a path:  basemap-a/Google Search-r1/DNS-rnas1.google.com  => target ID is Google Search-r1
        //      probemap with path:  probemap-r1                                      => target ID is probemap-r1

        String vertexID = "";
        // Uses the last "-r" followed by a digit, and returns only the path segment holding it.
        // For example, "basemap-a/Router-r2/eth0" gives "Router-r2", and "probemap-r1" has no '/'
        // so the whole path is returned. A path without such a "-r" gives "".
        int lastIndex = path.lastIndexOf("-r"); // The vertex delimiter that begins the last path item.
        while( lastIndex >= 0 && (lastIndex + 2 >= path.length() || !Character.isDigit(path.charAt(lastIndex + 2))) )
            lastIndex = path.lastIndexOf("-r", lastIndex - 1);
        if( (lastIndex >= 0) ) {
            int k = path.lastIndexOf('/', lastIndex);
            int end = path.indexOf('/', lastIndex);
            if( (end < 0) )
                end = path.length();
            if( (k < 0) )
                vertexID = path.substring(0, end); // This path item could be a map item with no MapID.
            else
                vertexID = path.substring(k + 1, end);
        }

        return vertexID;
    }

    /// Methods related to vertex status ///

    /**
     * Sets the status for this alert item.
     * @param statStr The new status as a status string - the actual status is determined by this string value.
     */
    public void setStatus(String statStr)
    {
        // The numeric status is set, and its property change fired, before statusStr is updated,
        // so listeners still see the previous status string.
        setStatus( Vertex2D.getStatus(statStr) );
        statusStr = statStr;
    }

    /**
     * Sets the status for this alert item.
     * @param newStatus The new status.
     * @param syncPrevious True to set the previous status to the new status as well.
     */
    public final void setStatus(int newStatus, boolean syncPrevious)
    {
        // Only a real change sets the change flag and fires STATUS. With syncPrevious, previous
        // and current end up equal even when the status itself did not change.
        int oldStatus = getStatus();

        if( newStatus != oldStatus ) {
            // Flag this change so that somebody reports it eventually:
            statusAckMaintChanged = true;

            if( syncPrevious ) {
                // Keep the current status and previous status in sync
                status = previousStatus = newStatus;
            } else {
                // No sync needed, set previous before setting current.
                previousStatus = status;
                status = newStatus;
            }

            // Let subclasses know.
            firePropertyChange(AlertableListEntry.STATUS, oldStatus, newStatus);

        } else if( syncPrevious && previousStatus != newStatus ) {

            previousStatus = newStatus; // Keep the previous status in line with the vertex status.
        }
    }

    /**
     * Plain updates keep the old value as the previous status.
     */
    public final void setStatus(int newStatus) { boolean syncPrevious=false; setStatus(newStatus, syncPrevious); }

    /**
     * Returns previous status if it's set otherwise it will default to the current status.
     * @return The previous status value.
     */
    public final int getPreviousStatus()
    {
        // previousStatus starts at -1, meaning never set; any negative value falls back to the
        // current status.
        return previousStatus >= 0 ? previousStatus : getStatus();
    }

    /** @return The current status value. */
    public final int getStatus()
    {
        return status;
    }

    /** @return The current status string. - "OK", "UP", "Down", etc. */
    public final String getStatusStr()
    {
        return statusStr;
    }

    /** @return true if the status value represents an "up" status. */
    public final boolean isUpStatus()
    {
        // Either the numeric status 3 or one of the listed strings (compared case-insensitively)
        // counts as up. Both are checked because the two can be set independently.
        return     (   status == Vertex2D.UP
                    || (statusStr != null
                        && (   statusStr.equalsIgnoreCase( "UP" )
                            || statusStr.equalsIgnoreCase( "OK" )
                            || statusStr.equalsIgnoreCase( "OKay" ))
                       )
               );
    }

    /** @return True, if the item is in an admin-down state. */
    public boolean isAdminDownStat()
    {
        // Numeric status 8 or the ack'd admin-down string, compared case-insensitively.
        return (   status == Vertex2D.ADMINDOWN
                || (statusStr != null && statusStr.equalsIgnoreCase( STATUS_ACKADMDOWN )));
    }

    /// Other Methods ///

    /**
     * Sets the probe name for this alert item.
     * @param p     The new probe name string.
     */
    public void setProbe(String p)
    {
        probe = p;
    }

    /** @return The probe type string, or null. */
    public String getProbe()
    {
        return probe;
    }

    /**
     * Sets the address for this alert item.
     * @param a     The new address string.
     */
    public void setAddress(String a)
    {
        address = a;
    }

    /** @return The address string or null. */
    public String getAddress()
    {
        return address;
    }

    public int getPollInterval()
    {
        return pollInterval;
    }

    public void setPollInterval(int pollInterval)
    {
        this.pollInterval = pollInterval;
    }

    /**
     * Sets the map name (Object) which contains this entry.
     *
     * @param m The map name.
     */
    public void setMap(Object m)
    {
        map = m;
    }

    /** @return The map name. */
    public Object getMap()
    {
        return map;
    }

    /**
     * Sets the ID used by the remote server.
     * @param v        The Remote ID for the item (vertex) or null.
     */
    public final void setVertexID(Object v)
    {
        vertexID = v;
    }

    /** @return The ID used by the remote server or null. */
    public final Object getVertexID()
    {
        return vertexID;
    }

    /**
     * Sets the condition string for this AlertItem.
     * @param c     The new condition string.
     */
    public void setCondition(String c)
    {
        condition = c;
    }

    /** @return This item's condition string or null. */
    public String getCondition()
    {
        return condition;
    }

    /**
     * Sets the time the current condition most recently changed to the value of the timestamp parameter, expressed as the number of milliseconds since the epoch.
     * @param timestamp The timestamp (in seconds since the epoch) indicating the time when the AlertableListEntry's condition most recently changed.
     */
    public void setConditionTime(long timestamp)
    {
        // Input is seconds and is stored as milliseconds, e.g. 1500 becomes 1,500,000. Inputs
        // above Long.MAX_VALUE / 1000 overflow silently.
        conditionTime = timestamp * 1000L;
    }

    /** @return The time the current condition most recently changed, expressed as the number of milliseconds since the epoch. */
    public long getConditionTime()
    {
        return conditionTime;
    }

    /**
     * Sets the previous condition string for this AlertItem.
     * @param c     The previous condition string.
     */
    public void setPreviousCondition(String c)
    {
        prevCondition = c;
    }

    /** @return The previous condition string for this AlertItem. */
    public String getPreviousCondition()
    {
        return prevCondition;
    }

    /**
     * Sets the time that a previous condition was in effect to the value of the timestamp parameter, expressed as
     * the number of milliseconds since the epoch.
     * @param timestamp The timestamp (in seconds since the epoch) indicating the time when the previous AlertableListEntry's condition most recently changed.
     */
    public void setPreviousConditionTime(long timestamp)
    {
        // Same seconds-to-milliseconds conversion as setConditionTime.
        prevConditionTime = timestamp * 1000L;
    }

    /** @return The time that a previous condition was in effect, expressed as the number of milliseconds since the epoch. */
    public long getPreviousConditionTime()
    {
        return prevConditionTime;
    }

    /**
     * Sets whether or not this AlertItem has been acknowledged.
     * @param acked     True for an acknowledged condition.
     */
    public void setAck(boolean acked)
    {
        // The change flag is raised only on a real transition, so repeating the same value does
        // not cause a report.
        if( ack != acked ) {
            ack = acked;
            statusAckMaintChanged = true;
        }
    }

    /** @return True if this alert item has been acknowledged. */
    public boolean isAcked()
    {
        return ack;
    }

    /**
     * Get the status value for this alert item - this value will be modified if this item has been acknowledged or is in maintenance.
     * @return The current status, or -(status + 1) if this item has been acknowledged or is in maintenance mode.
     */
    public final int getStatusWithAck()
    {
        // The encoding keeps every flagged result negative for statuses of 0 or more, e.g. 0
        // becomes -1 and 3 becomes -4. The caller recovers the status as -r - 1.
        int s = getStatus();
        // If this item is in an acknowledged or maintenance state, return -(status + 1):
        return (!isAcked() && !inMaintenanceMode()) ? s : -(s + 1);
    }

    /**
     * Sets whether or not this AlertItem has been set to maintenance mode.
     * @param m     True if this item is in maintenance mode.
     */
    public void setInMaintenance(boolean m)
    {
        if( maint != m ) {
            maint = m;
            statusAckMaintChanged = true;
        }
    }

    /**
     * Clears the flag which records a change in status, ack, or maint states.
     */
    public void clearStatusAckMaintChanged()
    {
        statusAckMaintChanged = false;
    }

    /**
     * Gets whether or not this AlertItem has changed status, ack, or maint states.
     * @return True if this item has had a status, ack, or maint change.
     */
    public boolean statusAckMaintChanged()
    {
        return statusAckMaintChanged;
    }

    /**
     * Gets whether or not this AlertItem has been set to maintenance mode.
     *
     * @return True if this item is in maintenance mode.
     */
    public boolean inMaintenanceMode()
    {
        return maint;
    }

    /**
     * Gets the value associated with the attribute referred to by columnID.
     *
     * @param columnID  The attribute identifier.
     * @return The value associated with columnID or null.
     */
    public Object getValue(Object columnID)
    {
        Object val = null;

        // A null map means no extra columns have been set, or they were removed.
        if ( extraColumns != null ) {
            val = extraColumns.get(columnID);
        }

        return val;
    }

    /**
     * Sets the value for the attribute referenced by columnID with the new value.
     *
     * @param columnID  The attribute id.
     * @param value     The new value.
     */
    public void setValue(Object columnID, Object value)
    {
        if (extraColumns == null) {
            // The map is created lazily; removeExtras sets it back to null.
            extraColumns = new HashMap<Object, Object>(2);
        }

        extraColumns.put(columnID, value);
    }

    /**
     * Clears the last changed field of the NotifyInfo values in the extra columns and in the given values.
     * @param values The extra column values being set/reset.
     * @param sortingColnName The column which is being used for sorting.
     * @return True if any of the NotifyInfos reported that the sorting column was the last changed field.
     */
    boolean clearNotifyInfoLastFields(Map<Object, Object> values, String sortingColnName)
    {
        // Runs after setValues' putAll, so every key of values is already in extraColumns and
        // walking extraColumns' keys covers both maps. The column match here is case-sensitive.
        boolean changed = false;
        if( (this.extraColumns != null) ) {
            for( Object key : extraColumns.keySet() ) {
                Object oldValue = extraColumns.get(key);
                if( (oldValue instanceof NotifyInfo) ) {
                    NotifyInfo notifyInfo = (NotifyInfo) oldValue;
                    String lastChangedField = notifyInfo.getLastChangedField();
                    if( (lastChangedField != null && !lastChangedField.isEmpty()) ) {

                        // Once a match is found, the loop keeps going so every remaining
                        // NotifyInfo still gets its last field cleared.
                        if( !changed && (sortingColnName != null && lastChangedField.equals(sortingColnName)) )
                            changed = true;

                        // Clear this so colors will not be set like this next time:
                        notifyInfo.clearLastChangedField();
                    }
                }

                // Same check for the new values map:
                if( values != null && values.size() > 0 ) {
                    Object newValue = values.get(key);
                    if( (newValue instanceof NotifyInfo) ) {
                        NotifyInfo notifyInfo = (NotifyInfo) newValue;
                        String lastChangedField = notifyInfo.getLastChangedField();
                        if( (lastChangedField != null && !lastChangedField.isEmpty()) ) {

                            if( !changed && (sortingColnName != null && lastChangedField.equals(sortingColnName)) )
                                changed = true;

                            // Clear this so colors will not be set like this next time:
                            notifyInfo.clearLastChangedField();
                        }
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Sets the values of the extra columns, or removes all extra columns if values is null or empty.
     *
     * @param values            The mapping of extra column names to value mappings.
     * @param sortingColnName   The name of the column currently doing the sorting.
     * @param checkDetails      True to check the NotifyInfo values for a change in the sorting column.
     * @return                  True if the sorting column's value is reported as changed, or if the extra columns were removed.
     */
    public boolean setValues(Map<Object, Object> values, String sortingColnName, boolean checkDetails)
    {
        // Non-empty values are merged in: keys missing from values keep their old entries. Null or
        // empty values remove every extra column instead.
        boolean changed = false;

        if( (values != null && values.size() > 0) ) {

            boolean lastItemChanged = false;

            if( (extraColumns == null) )
                extraColumns = new HashMap<Object, Object>( values.size() );

            // The detailed comparison needs old values to compare against, so the first fill of an
            // empty map skips it.
            if( (checkDetails && NotifyInfo.isNotifyInfoField(sortingColnName)) ) {

                if( (extraColumns != null && extraColumns.size() > 0) ) {
                    for( Object key : values.keySet() ) {
                        Object newValue = values.get(key);
                        String newValueStr = "";

                        NotifyInfo newNotifyInfo = null;
                        if( (newValue instanceof NotifyInfo) ) {
                            newNotifyInfo = (NotifyInfo) newValue;
                            newValueStr = newNotifyInfo.formatAsExtraColumns();
                        }
                        else if( (newValue instanceof String) )
                            newValueStr = (String) newValue;

                        Object oldValue = extraColumns.get(key);
                        String oldValueStr = "";
                        if( (oldValue != null) ) {

                            NotifyInfo oldNotifyInfo = null;
                            if( (oldValue instanceof NotifyInfo) ) {
                                oldNotifyInfo = (NotifyInfo) oldValue;
                                oldValueStr = oldNotifyInfo.formatAsExtraColumns();
                            }
                            else if( (oldValue instanceof String) )
                                oldValueStr = (String) oldValue;

                            // Two differing strings that both contain ':' are compared field by
                            // field. Equal strings fall back to the old NotifyInfo's last-changed
                            // field. Otherwise the new value is checked on its own.
                            if( (   !newValueStr.equals(oldValueStr)
                                 && newValueStr.indexOf(':') >= 0
                                 && oldValueStr.indexOf(':') >= 0
                                )
                            ) {
                                changed |= NotifyInfo.fieldChangedInExtraColumnns(oldValueStr, newValueStr, sortingColnName);
                            }
                            else if( (oldNotifyInfo != null && newValueStr.equals(oldValueStr)) ) {
                                String lastChanged = oldNotifyInfo.getLastChangedField();
                                if( (lastChanged != null && lastChanged.equalsIgnoreCase(sortingColnName)) )
                                    changed |= oldNotifyInfo.isFieldChanged(sortingColnName);
                            }
                            else if( (newNotifyInfo != null) ) {
                                changed |= newNotifyInfo.isFieldChanged(sortingColnName);
                            }
                            else if( !newValueStr.isEmpty() ) {

                                changed |= NotifyInfo.fieldChangedInExtraColumnns(newValueStr, sortingColnName);
                            }

                            // Flags are cleared only after the comparison, because it reads them.
                            if( (oldNotifyInfo != null) )
                                oldNotifyInfo.clearChangeFlags();
                        }
                        else if( (newNotifyInfo != null) ) {

                            changed |= newNotifyInfo.isFieldChanged(sortingColnName);
                        }
                        else if( (newValueStr != null) && !newValueStr.isEmpty() ) {

                            changed |= NotifyInfo.fieldChangedInExtraColumnns(newValueStr, sortingColnName);
                        }

                        // Clear this so colors will not be set like this next time:
                        if( (newNotifyInfo != null) )
                            newNotifyInfo.clearChangeFlags();
                    }
                }
            }

            // Merging must come after the comparison above, which reads the old values.
            extraColumns.putAll(values);

            // Either the detail check or a matching last-changed field marks the sorting column as
            // changed.
            lastItemChanged = clearNotifyInfoLastFields(values, sortingColnName);

            if( (lastItemChanged) ) {
                changed = true;
            }
        }
        else if( (extraColumns != null) ) {
            // Removing extras counts as a change only if some were present.
            changed = (extraColumns.size() > 0);
            removeExtras();
        }

        return changed;
    }

    /** Removes any or all extra columns that have been set for this AlertItem. */
    public void removeExtras()
    {
        if( (extraColumns != null) ) {

            extraColumns.clear();
            // Nulling the map makes getValue return null, and the next setValue creates a fresh
            // map.
            extraColumns = null;
        }
    }

    /**
     * Determines if this list entry represents a member probe, i.e. its path differs from its ID.
     *
     * @return True, if the path is set and is not equal to the ID.
     */
    public boolean isMemberProbe()
    {
        String probePath = getPath();
        // String.equals is false for any non-String ID, so such entries count as member probes
        // whenever a path is set.
        return ( probePath != null && !probePath.equals(getID()) );
    }

    /** @return The hash code value for this object. */
    public final int hashCode()
    {
        // Null parts add 0, and XOR means an ID and vertex ID with equal hashes cancel to 0.
        Object deviceID = getID();
        int hash = deviceID != null ? deviceID.hashCode() : 0;

        Object vertexId = getVertexID();
        if( (vertexId != null) ) {
            hash ^= vertexId.hashCode();
        }

        return hash;
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     * This implementation compares the vertex IDs and then the superclass equality.
     *
     * @param object    The reference object with which to compare.
     * @return true if this object is the same as the obj argument; false otherwise.
     */
    public final boolean equals(Object object)
    {
        if( (object == this) )
            return true;

        if( !(object instanceof AlertableListEntry) )
            return false;

        AlertableListEntry that = (AlertableListEntry) object;

        // Two null vertex IDs are treated as equal here.
        return Objects.equals(getVertexID(), that.getVertexID())
            && super.equals(that);
    }

    /**
     * A null argument or a different concrete class always gives -1. Otherwise entries are ordered
     * by vertex ID, then map, then ID.
     */
    public int compareTo( DefaultListEntry o )
    {
        int comp = -1;
        if( (o != null && o.getClass() == getClass()) ) {
            AlertableListEntry entry = (AlertableListEntry) o;

            comp = compareIDs(getVertexID(), entry.getVertexID());

            if( (comp == 0) ) {
                comp = compareIDs(getMap(), entry.getMap());
                if( (comp == 0) )
                    comp = compareIDs(getID(), entry.getID());
            }
        }
        return comp;
    }

    /**
     * Returns the name of this entry if it has one, or otherwise falls back on the ID.
     *
     * @return This ListEntry's name.
     */
    public final String toString()
    {
        // Falls back to the ID when the name is empty; the result is null if both are absent.
        String str = super.toString();
        if( (str == null || str.length() == 0) ) {
            Object id = getID();
            if( (id != null) )
                str = id.toString();
        }
        return str;
    }

    /**
     * Compare 2 Object ids, using the first as a Comparable or else its string value; null sorts last.
     * @param id1   First object.
     * @param id2   Second object.
     * @return      The comparison value.
     */
    public static int compareIDs(Object id1, Object id2)
    {
        // Nulls sort after non-nulls, and two nulls compare as 0. A non-Comparable id1 is compared
        // by its string form, so id2 must then be a String or ClassCastException is thrown; the
        // same happens with mismatched Comparable types.
        int comp = 0;
        if( (id1 != null) ) {
            if( (id2 != null) ) {
                Comparable c1;
                if( (id1 instanceof Comparable) )
                    c1 = (Comparable) id1;
                else
                    c1 = id1.toString();

                comp = c1.compareTo(id2);
            }
            else
                comp = -1;
        }
        else if( (id2 != null) )
            comp = 1;

        return comp;
    }
}
