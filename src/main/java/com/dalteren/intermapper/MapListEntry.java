package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

/**
 * A map entry in the tree that mirrors a MapState. It keeps the ack flag and the device and link
 * status counts taken from server map-status updates.
 */
public final class MapListEntry extends TreeListEntry implements KaliEventListener
{
	/**
	 * The name of the property that decodes status.
	 *
	 * @see #getStatus()
	 * @see #setStatus(int)
	 */
	public static final String STATUS = "status";
	public static final String STATUS_COUNTS = "status_counts";

	public static final String ACK = "ack";

	public static final char FILE_SEPARATOR = '/';
	public static final String FILE_SEPARATOR_STR =	String.valueOf(FILE_SEPARATOR);
	public static final String ROOT_PATH = FILE_SEPARATOR_STR;

	private final MapState mapState;
	private final boolean isDetectionMap;
	private int okayCount = 0;
	private int downCount = 0;
	private int critCount = 0;
	private int alarmCount = 0;
	private int warnCount = 0;
	private int unknCount = 0;
	private int ackCount = 0;
	private int linkOkayCount = 0;
	private int linkDownCount = 0;
	private int linkCritCount = 0;
	private int linkAlarmCount = 0;
	private int linkWarnCount = 0;
	private int linkAckCount = 0;

	private String lastMapStatusRespectAck = null;
	private String lastMapStatusDisregardAck = null;
	private boolean ack = false;

	/**
	 * Creates a new entry for a map with the specified server, ID,
	 * name and path.
	 *
	 * @param serverID       the ID of the server holding the map
	 * @param id             the ID of the map
	 * @param name           the name of the map
	 * @param path           the path of the map
	 * @param isDetectionMap whether the map belongs to a Detection Network
	 */
	public MapListEntry(Object serverID, Object id, String name, String path,
						boolean isDetectionMap)
	{
		// The second constructor copies the new state's ID, name and path into the tree entry.
		this(MapState.createMapState(serverID, id, name, path), isDetectionMap);
	}

	public MapListEntry(MapState state, boolean isDetectionMap)
	{
		super(state.getID(), state.getName(), state.getPath());

		mapState = state;
		// The proxy copies open, name and path changes from the state back into this entry. It
		// also re-fires every state event from this entry.
		mapState.addPropertyChangeListener(new MapStatePropertyProxy());

		this.isDetectionMap = isDetectionMap;

		// Checked after super() so that any way of building the entry rejects a state without an
		// ID.
		if (getID() == null) {
			throw new NullPointerException(
				"Null map ID in MapListEntry constructor.");
		}
	}

	private MapNode mapNode = null;
	/**
	 * Only detaches this entry from the previous node. It does not register with the new one.
	 */
	public final void setMapNode(MapNode n) {
		if (mapNode != null) {
			mapNode.removeMapEntryAsListener(this);
		}
		mapNode = n;
	}

  public final void dispose() {
    // Detaches from the map node before the superclass tears down.
    setMapNode(null);
		super.dispose();
	}

	/**
	 * Equality and hashing both use the MapState only, so two entries wrapping equal states are
	 * equal.
	 */
	public final int hashCode() {
		return mapState.hashCode();
	}

	public final boolean equals(Object object) {
		if (object == this)
			return true;
		if (!(object instanceof MapListEntry))
			return false;
		MapListEntry that = (MapListEntry) object;
		return this.mapState.equals(that.mapState);
	}

	public Object getServerID() {
		return mapState.getServerID();
	}

	/**
	 * Sets the current status appropriate for this item.
	 *
	 * @param statusStr the status of this item.
	 */
	private void setStatus(final String statusStr) {
		mapState.setStatus(statusStr);
	}

	/**
	 * Sets the current status appropriate for this item.
	 *
	 * @param s the status of this item.
	 */
	public final void setStatus(int s) {
		mapState.setStatus(s);
	}

	/**
	 * Returns the current status appropriate for this item.
	 *
	 * @see com.dalteren.intermapper.StatusBox
	 */
	public final int getStatus() { return mapState.getStatus(); }

	/**
	 * Returns the current status appropriate for this item.
	 *
	 * If the map is acked (See {@link #setAck(boolean)}), then
	 * <tt>-(status + 1)</tt> is returned.
	 *
	 * @see com.dalteren.intermapper.StatusBox
	 */
	public final int getStatusWithAck()
	{
		int s = this.getStatus();
		// Acked statuses map to negative values and can be undone with s = -(r + 1). Status 3
		// acked gives -4, and status 0 acked gives -1.
		return ack ? (-(s+1)) : s;
	}

	/**
	 * Set whether this map is acked or not. Firing a propertyChange event
	 * with the property name be {@link #ACK}.
	 */
	public final void setAck(boolean acked) {
		boolean wasAcked = isAcked();
		ack = acked;
		boolean nowAcked = isAcked();
		// Fires only on an actual change, so repeated updates with the same ack state stay silent.
		if (nowAcked != wasAcked) {
			firePropertyChange(ACK, wasAcked, nowAcked);
		}
	}

	public final boolean isAcked() {
		return ack;
	}

	/**
	 * Retrieves the number of devices in this map contributing
	 * to the icon's status.
	 */
	public int getDeviceCount() {
		// Unknown and acked devices count toward the total. Links have no unknown count.
		return okayCount
			+ downCount
			+ critCount
			+ alarmCount
			+ warnCount
			+ unknCount
			+ ackCount;
	}

	/**
	 * Retrieves the number of links in this map contributing
	 * to the icon's status.
	 */
	public int getLinkCount() {
		return linkOkayCount
			+ linkDownCount
			+ linkCritCount
			+ linkAlarmCount
			+ linkWarnCount
			+ linkAckCount;
	}

	/**
	 * Retrieves the number of devices with an Okay status.
	 */
	public int getOkayCount() {
		return okayCount;
	}

	/**
	 * Retrieves the number of devices with a Down status.
	 */
	public int getDownCount() {
		return downCount;
	}

	/**
	 * Retrieves the number of devices with a Critical status.
	 */
	public int getCriticalCount() {
		return critCount;
	}

	/**
	 * Retrieves the number of devices with an Alarm status.
	 */
	public int getAlarmCount() {
		return alarmCount;
	}

	/**
	 * Retrieves the number of devices with a Warning status.
	 */
	public int getWarningCount() {
		return warnCount;
	}

	/**
	 * Retrieves the number of devices with an unknown status.
	 */
	public int getUnknownCount() {
		return unknCount;
	}

	/**
	 * Retrieves the number of devices with Acknowledged status.
	 */
	public int getAckCount() {
		return ackCount;
	}

	/**
	 * Retrieves the number of links with an Okay status.
	 */
	public int getLinkOkayCount() {
		return linkOkayCount;
	}

	/**
	 * Retrieves the number of links with a Down status.
	 */
	public int getLinkDownCount() {
		return linkDownCount;
	}

	/**
	 * Retrieves the number of links with a Critical status.
	 */
	public int getLinkCriticalCount() {
		return linkCritCount;
	}

	/**
	 * Retrieves the number of links with an Alarm status.
	 */
	public int getLinkAlarmCount() {
		return linkAlarmCount;
	}

	/**
	 * Retrieves the number of links with a Warning status.
	 */
	public int getLinkWarningCount() {
		return linkWarnCount;
	}

	/**
	 * Retrieves the number of links with Acknowledged status.
	 */
	public int getLinkAckCount() {
		return linkAckCount;
	}

	/**
	 * Sets that this map can be edited or not. Accessed by the
	 * {@link #handleKaliUpdate(KaliUpdate)} when a map editing state
	 * is observed in the IM Server.
	 */
	public void setEditable(boolean write) {
		mapState.setEditable(write);
	}

	/**
	 * Returns whether this map can be edited.
	 *
	 * See {@link MapState#isEditable()}
	 */
	public boolean isEditable() {
		return mapState.isEditable();
	}

	/**
	 * Sets the path of this entry to the canonical form of the
	 * specified <tt>path</tt> string.
	 *
	 * @param p pathname of this map entry
	 */
	public void setPath(final String p)
	{
		super.setPath(canonicalizePath(p));
		// mapState is final and set after super(), so it can be null only while the superclass
		// constructor runs.
		if (mapState != null) {
			mapState.setPath(getPath());
		}
	}

	/**
	 * Informs this entry whether it should be expanded or
	 * or collapsed in the tree.
	 *
	 * @param b whether this entry should be expanded or collapsed
	 */
	@Override
	public void setOpen(boolean b)
	{
		super.setOpen(b);
		mapState.setOpen(b);
	}

	@Override
	public final void setID(Object id)
	{
		// The ID can be set once. After construction it is non-null, so later calls always throw.
		if (getID() != null) {
			throw new IllegalStateException("Cannot change the ID of a MapListEntry.");
		}

		super.setID(id);
	}

	/**
	 * Sets the name of this entry to the specified <tt>name</tt> string.
	 *
	 * @param newName the new name of this map entry
	 */
	public void setName(final String newName)
	{
		super.setName(newName);
		if (mapState != null) {
			mapState.setName(newName);
		}
	}

	/**
	 * Returns whether this map entry is related to a Detection Network.
	 */
	public final boolean isDetectionMap() {
		return isDetectionMap;
	}

	public String paramString()
	{
		return super.paramString() +
			", status: " + mapState.getStatus();
	}

	/**
	 * Sets the status of this map from the value of the response.
	 */
	public final void handleKaliResponse(final KaliResponse evt) {
		setStatus(evt.getValue().toString());
	}

	/**
	 * Returns the unacked status from the attributes of an update,
	 * or <tt>status</tt> if it is missing or empty.
	 */
	private String getMapStatusDisregardAck(KaliAttributes attributes, String status)
	{
		String s = attributes.getValue(KaliUpdate.STATUS_UNACKED);
		return (s == null || s.isEmpty()) ? status : s;
	}

	/**
	 * On a map status change, updates the status, ack flag, editability
	 * and status counts of this map; on a map close, clears the status
	 * and flags the map as not editable.
	 */
	public final void handleKaliUpdate(final KaliUpdate evt)
	{
		if (evt.getType() == KaliUpdate.MAPSTATUS_CHANGE) {
			final KaliAttributes attributes = evt.getAttributes();

			/* Figure out the new status. */
			final String newMapStatusRespectAck = attributes.getValue(KaliUpdate.STATUS_NEW);
			// Falls back to the reported status when the update has no unacked status.
			final String newMapStatusDisregardAck = this.getMapStatusDisregardAck(attributes, newMapStatusRespectAck);
			boolean localDebug = false;
			int totalAckedCount = MapState.getAckedCount(attributes);
			// Acked only when some item is acked and the reported status is known.
			boolean isAcked = ((totalAckedCount > 0) && newMapStatusRespectAck != null
					&& !newMapStatusRespectAck.equalsIgnoreCase("unknown"));

			/* Set this map's status. */
			if (newMapStatusDisregardAck == null || newMapStatusDisregardAck.equalsIgnoreCase("unknown")) {
				/* No usable unacked status: use the reported status. */
				this.setStatus(newMapStatusRespectAck);
				this.setAck(isAcked);
			} else {
				// A null reported status with a usable unacked status also goes through
				// getWorseStatus.
				if (newMapStatusRespectAck == null || !newMapStatusRespectAck.equals(newMapStatusDisregardAck)) {
					/* The statuses differ: use the worse of the two. */
					final String worseStatus = MapState.getWorseStatus(newMapStatusRespectAck, newMapStatusDisregardAck, attributes, totalAckedCount);
					this.setStatus(worseStatus);
				} else {
					this.setStatus(newMapStatusRespectAck);
				}

				/* Flag whether the map is acked. */
				this.setAck(isAcked);
			}

			final String writeAccess = attributes.getValue(KaliUpdate.MAP_EDITABLE);
			// Boolean.valueOf is true only for "true" in any case. Any other value marks the map
			// read-only.
			if (writeAccess != null) setEditable(Boolean.valueOf(writeAccess));

			/* Finally, handle the status counts now. */
			final int newOkayDeviceCount = MapState.countFromAttribute(attributes, KaliUpdate.OKAY_COUNT);
			final int newDownDeviceCount = MapState.countFromAttribute(attributes, KaliUpdate.DOWN_COUNT);
			final int newCritDeviceCount = MapState.countFromAttribute(attributes, KaliUpdate.CRIT_COUNT);
			final int newAlarmDeviceCount = MapState.countFromAttribute(attributes, KaliUpdate.ALARM_COUNT);
			final int newWarnDeviceCount = MapState.countFromAttribute(attributes, KaliUpdate.WARN_COUNT);
			final int newUnknownDeviceCount = MapState.countFromAttribute(attributes, KaliUpdate.UNKNOWN_COUNT);
			final int newAckedDeviceCount = MapState.countFromAttribute(attributes, KaliUpdate.ACK_COUNT);
			final int newOkayLinkCount = MapState.countFromAttribute(attributes, KaliUpdate.LOKAY_COUNT);
			final int newDownLinkCount = MapState.countFromAttribute(attributes, KaliUpdate.LDOWN_COUNT);
			final int newCritLinkCount = MapState.countFromAttribute(attributes, KaliUpdate.LCRIT_COUNT);
			final int newAlarmLinkCount = MapState.countFromAttribute(attributes, KaliUpdate.LALARM_COUNT);
			final int newWarnLinkCount = MapState.countFromAttribute(attributes, KaliUpdate.LWARN_COUNT);
			final int newAckedLinkCount = MapState.countFromAttribute(attributes, KaliUpdate.LACK_COUNT);

			/* Fire property change(s). */
			if (newOkayDeviceCount != this.okayCount
			 || newDownDeviceCount != this.downCount
			 || newCritDeviceCount != this.critCount
			 || newAlarmDeviceCount != this.alarmCount
			 || newWarnDeviceCount != this.warnCount
			 || newUnknownDeviceCount != this.unknCount
			 || newAckedDeviceCount != this.ackCount
			 || newOkayLinkCount != this.linkOkayCount
			 || newDownLinkCount != this.linkDownCount
			 || newCritLinkCount != this.linkCritCount
			 || newAlarmLinkCount != this.linkAlarmCount
			 || newWarnLinkCount != this.linkWarnCount
			 || newAckedLinkCount != this.linkAckCount
			 || !Objects.equals(this.lastMapStatusRespectAck, newMapStatusRespectAck)
			 || !Objects.equals(this.lastMapStatusDisregardAck, newMapStatusDisregardAck)) {
				this.okayCount = newOkayDeviceCount;
				this.downCount = newDownDeviceCount;
				this.critCount = newCritDeviceCount;
				this.alarmCount = newAlarmDeviceCount;
				this.warnCount = newWarnDeviceCount;
				this.unknCount = newUnknownDeviceCount;
				this.ackCount = newAckedDeviceCount;
				this.linkOkayCount = newOkayLinkCount;
				this.linkDownCount = newDownLinkCount;
				this.linkCritCount = newCritLinkCount;
				this.linkAlarmCount = newAlarmLinkCount;
				this.linkWarnCount = newWarnLinkCount;
				this.linkAckCount = newAckedLinkCount;
				this.lastMapStatusRespectAck = newMapStatusRespectAck;
				this.lastMapStatusDisregardAck = newMapStatusDisregardAck;
				// The -1/1 pair is only a marker. Listeners must read the counts through the
				// getters.
				firePropertyChange(STATUS_COUNTS, -1, 1);
			}
		} else if (evt.getType() == KaliUpdate.MAPSTATUS_CLOSE) {
			// Clear the map status and flag that it is not editable.
			this.setStatus("");
			// A closed map is never left editable.
			this.setEditable(false);
		} else {
			// Any other update type is unexpected.
			CDebug.debug(this.getClass().getName(), "Received unexpected update: " + evt);
		}
	}

	/**
	 * Translates the given pathname to a canonical form.
	 * <p>
	 * A pathname is considered to be in <i>canonical form</i> if:
	 * <ol>
	 *   <li>it is not empty (<tt>null</tt> or empty becomes <tt>ROOT_PATH</tt>);
	 *   <li>unless it is <tt>ROOT_PATH</tt>, it ends with a <tt>FILE_SEPARATOR</tt>
	 *       character only if that character immediately follows a backslash; and
	 *   <li>no <tt>FILE_SEPARATOR</tt> character is immediately followed by another
	 *       <tt>FILE_SEPARATOR</tt> character.
	 * </ol>
	 *
	 * @return  a string that represents the path in canonicalized form
	 */
	public static String canonicalizePath(String p)
	{
		// The trailing slash is kept for the root and for an escaped "\/". Example: "/a//b/"
		// becomes "/a//b", then "/a/b".
		if (p == null || p.length() == 0) {
			p = ROOT_PATH;
		} else if (!ROOT_PATH.equals(p) && p.matches(".*[^\\\\]/$")) {
			/* The path ends with a single slash preceded by
			 * a character that is not a backslash. */
			p = p.substring(0, p.length() - 1);
		}

		// Collapses each run of two or more separators into one.
		p = p.replaceAll((FILE_SEPARATOR_STR + "/") + "+",
						 FILE_SEPARATOR_STR);
		return p;
	}

	private class MapStatePropertyProxy implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			final String property = evt.getPropertyName();

			if (null != property) {
				switch (property) {
					case "open":
						setOpen(mapState.isOpen());
						break;
					case "name":
						setName(mapState.getName());
						break;
					case "path":
						setPath(mapState.getPath());
						break;
					default:
						break;
				}
			}

			// Every state event is re-fired from this entry, including a null property name, after
			// any sync above.
			firePropertyChange(property, evt.getOldValue(), evt.getNewValue());
		}
	}

}
