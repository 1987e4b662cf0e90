package com.dalteren.intermapper;

import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.event.SwingPropertyChangeSupport;

public final class MapState implements KaliEventListener {
	public static final String STATUS_PROPERTY = "status";
	public static final String NAME_PROPERTY = "name";
	public static final String PATH_PROPERTY = "path";
	public static final String OPEN_PROPERTY = "open";
	public static final String ENABLED_PROPERTY = "enabled";
	public static final String EDITABLE_PROPERTY = "editable";
	public static final String EDITING_PROPERTY = "editor";
	public static final String CONNECTED_PROPERTY = "connected";

	private final static MapStateCache MAP_STATE_CACHE = new MapStateCache();

	/**
	 * serverID is the hash string according to getHashString()
	 */
	private final Object serverID;

	/**
	 * map ID
	 */
	private final Object id;

	private int status = 0;

	private PropertyChangeSupport propertyChangeSupport;

	private String name;
	private String path;
	private boolean enabled;
	private boolean open;
	private boolean editable;
	private boolean editing;
	private boolean connected;

	private MapState(Object serverID, Object id) {
		this.serverID = serverID;
		this.id = id;
		if (this.serverID == null) {
			throw new NullPointerException("Null server ID in MapState constructor.");
		}
		if (this.id == null) {
			throw new NullPointerException("Null map ID in MapState constructor.");
		}
		// Registration happens only if a connection already exists for this server ID. dispose
		// looks it up again and removes the listener with the same arguments.
		IMConnection connection = IMConnectionFactory.getConnection(serverID);
		if (connection != null) {
			connection.addKaliUpdateListener(getID(), null, this, LISTEN_FOR);
		}
	}

	public void dispose() {
		// The state leaves the cache before it stops listening.
		removeMapState(this);
		IMConnection connection = IMConnectionFactory.getConnection(serverID);
		if (connection != null) {
			connection.removeKaliUpdateListener(getID(), null, this, LISTEN_FOR);
		}
	}

	public Object getServerID() {
		return serverID;
	}

	public Object getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String newName) {
		String oldName = name;
		// Null-safe comparison, so an event fires only for a real change, including to or from
		// null.
		if (oldName != newName && (oldName == null || !oldName.equals(newName))) {
			name = newName;
			if (propertyChangeSupport != null) {
				propertyChangeSupport.firePropertyChange(NAME_PROPERTY, oldName, newName);
			}
		}
	}

	public String getPath() {
		return path;
	}

	public void setPath(String newPath) {
		// This fires without comparing first. PropertyChangeSupport still drops the event when old
		// and new are equal and non-null.
		String oldPath = getPath();
		path = newPath;
		if (propertyChangeSupport != null) {
			propertyChangeSupport.firePropertyChange(PATH_PROPERTY, oldPath, getPath());
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Disabling cascades down: enabled false closes the map, closing clears editable, and clearing
	 * editable stops editing. Each event fires before the next level changes. Enabling never
	 * reopens anything.
	 */
	public void setEnabled(boolean value) {
		if (enabled != value) {
			enabled = value;
			if (propertyChangeSupport != null) {
				propertyChangeSupport.firePropertyChange(ENABLED_PROPERTY, !enabled, enabled);
			}
			if (!isEnabled()) {
				setOpen(false);
			}
		}
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean value) {
		if (open != value) {
			open = value;
			if (propertyChangeSupport != null) {
				propertyChangeSupport.firePropertyChange(OPEN_PROPERTY, !open, open);
			}
			if (!isOpen()) {
				setEditable(false);
			}
		}
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean value) {
		if (editable != value) {
			editable = value;
			if (propertyChangeSupport != null) {
				propertyChangeSupport.firePropertyChange(EDITABLE_PROPERTY, !editable, editable);
			}
			if (!isEditable()) {
				setEditing(false);
			}
		}
	}

	public boolean isEditing() {
		return editing;
	}

	public void setEditing(boolean value) {
		if (editing != value) {
			editing = value;
			if (propertyChangeSupport != null) {
				propertyChangeSupport.firePropertyChange(EDITING_PROPERTY, !editing, editing);
			}
		}
	}

	public final boolean isConnected() {
		return connected;
	}

	public final void setConnected(boolean value) {
		if (connected != value) {
			connected = value;
			if (propertyChangeSupport != null) {
				propertyChangeSupport.firePropertyChange(CONNECTED_PROPERTY, !connected, connected);
			}
		}
	}

	public final int getStatus() {
		return status;
	}

	public final void setStatus(String statusStr) {
		// A null string throws here. A blank string maps to status 0.
		String trimmed = statusStr.trim();
		int status2;
		if (trimmed.isEmpty()) {
			status2 = Vertex2D.NONE;
		}
		else if ("okay".equals(trimmed)) {
			//- Accept "okay" as the OK status as well.
			status2 = Vertex2D.UP;
		}
		else {
			status2 = Vertex2D.getStatus(statusStr);
		}
		setStatus(status2);
	}

	private final boolean localDebug = false;

	public final void setStatus(int status2) {
		//- Status names are looked up for both values even though the results are not used.
		Vertex2D.getStatusStr(status);
		Vertex2D.getStatusStr(status2);
		int statusOld = getStatus();
		status = status2;
		int statusNew = getStatus();
		if (statusNew != statusOld) {
			if (propertyChangeSupport != null) {
				propertyChangeSupport.firePropertyChange(STATUS_PROPERTY, statusOld, statusNew);
			}
		}
	}

	@Override
	public int hashCode() {
		// The server hash fills the upper bits and the map hash is ORed in, e.g. 0x0001 and 0x0002
		// give 0x00010002. Objects equal under equals always get the same value.
		return (serverID.hashCode() << 16) | id.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean rval;
		// The class is final, so isInstance matches only MapState. The null branches cannot apply,
		// because the constructor rejects null IDs.
		if (o == null || !getClass().isInstance(o)) {
			rval = false;
		} else {
			MapState entry = (MapState) o;
			rval = (id == entry.id || (id != null && id.equals(entry.id)))
				&& (serverID == entry.serverID || (serverID != null && serverID.equals(entry.serverID)));
		}
		return rval;
	}

	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		if (propertyChangeSupport == null) {
			// The support object is created on the first listener. The true flag makes Swing
			// deliver events on the event dispatch thread. Until a listener is added, the setters
			// change fields without firing.
			propertyChangeSupport = new SwingPropertyChangeSupport(this, true);
		}
		propertyChangeSupport.addPropertyChangeListener(pcl);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener pcl) {
		if (propertyChangeSupport == null) {
			propertyChangeSupport = new SwingPropertyChangeSupport(this, true);
		}
		propertyChangeSupport.addPropertyChangeListener(propertyName, pcl);
	}

	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		if (propertyChangeSupport != null) {
			propertyChangeSupport.removePropertyChangeListener(pcl);
		}
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener pcl) {
		if (propertyChangeSupport != null) {
			propertyChangeSupport.removePropertyChangeListener(propertyName, pcl);
		}
	}

	@Override
	public void handleKaliResponse(KaliResponse evt) {
	}

	/**
	 * KALI update types this map state listens for.
	 */
	private static final int[] LISTEN_FOR = {
		KaliUpdate.CLOSE_MAP, KaliUpdate.RENAME_MAP,
		KaliUpdate.ADD_LOCK, KaliUpdate.REMOVE_LOCK, KaliUpdate.RELEASE_LOCK,
		KaliUpdate.MAPSTATUS_CHANGE, KaliUpdate.MAPSTATUS_CLOSE
	};

	/**
	 * Returns the number value of a KaliAttribute if it's defined and contains valid integer value.
	 * @param attributes The KaliAttributes collection from which to retrieve the value.
	 * @param enumeration The attribute to access.
	 * @return Zero if the attribute doesn't exist, -1 if its value can't be parsed.
	 *          Otherwise returns the (valid) value.
	 */
	public static int countFromAttribute(KaliAttributes attributes, int enumeration) {
		// attributes must not be null.
		String valueStr = attributes.getValue(enumeration);
		int result;
		if (valueStr == null) {
			result = 0;
		}
		else {
			try {
				result = Integer.parseInt(valueStr);
			}
			catch (NumberFormatException err) {
				result = -1;
			}
		}
		return result;
	}

	/**
	 * Gets map alarm counter. Returns 0 if unset, negative if the count can't be parsed.
	 * @param attributes KaliAttributes from MAPSTATUS_CHANGE event.
	 * @return Number of acknowledged alarms/triggers.
	 */
	public static int getAckedCount(KaliAttributes attributes) {
		// The fallback count is read only when ACK_COUNT is absent or "0". An unparseable
		// ACK_COUNT returns -1 without a fallback. With PROPAGATE absent, empty or "true" and
		// LACK_COUNT "2", the result is 2; with PROPAGATE "false" it is 0.
		int totalAckedCount = 0;
		if (attributes != null && attributes.size() > 0) {
			totalAckedCount = countFromAttribute(attributes, KaliUpdate.ACK_COUNT);
			if (totalAckedCount == 0) {
				String propTemp = attributes.getValue(KaliUpdate.PROPAGATE);
				String propgate = (propTemp != null && !propTemp.isEmpty()) ? propTemp : "true";
				if (propgate.equalsIgnoreCase("true")) {
					totalAckedCount += countFromAttribute(attributes, KaliUpdate.LACK_COUNT);
				}
			}
		}
		return totalAckedCount;
	}

	/**
	 * Returns the worse of an "unacked" condition vs. a current status.
	 * @param status Original status from KaliUpdate.
	 * @param unsetStatus Status derived from KaliUpdate before any acknowledgement(s) ("unacked").
	 * @param attributes KaliAttributes from KaliUpdate.
	 * @param ackCount Known acknowledgement(s)/trigger count, or negative if unknown.
	 * @return worse of two statuses
	 */
	public static String getWorseStatus(String status, String unsetStatus, KaliAttributes attributes, int ackCount) {
		String statusReturn = status;
		if (status == null || status.isEmpty()) {
			statusReturn = unsetStatus;
		}
		else if (unsetStatus != null && !unsetStatus.isEmpty() && !unsetStatus.equalsIgnoreCase("unknown") && !unsetStatus.equals(status)) {
			// A negative count means the caller did not supply one, so it is read from the
			// attributes. Without any acknowledgement the current status is kept.
			if (ackCount < 0) {
				ackCount = getAckedCount(attributes);
			}
			if (ackCount > 0) {
				boolean logIfError = false;
				int noAckStatusIndex = Vertex2D.getStatus(unsetStatus, logIfError);
				int newStatusIndex = Vertex2D.getStatus(status, logIfError);
				// Use the unacked status when its index is higher.
				if (noAckStatusIndex >= 0 && newStatusIndex >= 0 && noAckStatusIndex > newStatusIndex) {
					statusReturn = unsetStatus;
				}
			}
		}
		return statusReturn;
	}

	/**
	 * <p>
	 * Handles a KaliUpdate event by calling the appropriate change method.
	 * That way the changes are propagated to the property change listeners.
	 * </p>
	 * <p>
	 * Unexpected event types are ignored.
	 * </p>
	 * @see KaliUpdate#CLOSE_MAP
	 * @see KaliUpdate#MAPSTATUS_CHANGE
	 * @see KaliUpdate#MAPSTATUS_CLOSE
	 * @see KaliUpdate#RENAME_MAP
	 */
	@Override
	public void handleKaliUpdate(KaliUpdate evt) {
		int updateType = evt.getType();
		if (updateType == KaliUpdate.MAPSTATUS_CHANGE) {
			KaliAttributes attributes = evt.getAttributes();
			//- Expected in any case:
			String newStatus = attributes.getValue(KaliUpdate.STATUS_NEW);

			//- Optional: need to see if unacknowledged alarm is more significant than the current status.
			String unackedStatus = attributes.getValue(KaliUpdate.STATUS_UNACKED);
			if (unackedStatus != null && !unackedStatus.isBlank() && !unackedStatus.equalsIgnoreCase("unknown")) {
				if (newStatus == null) {
					//- Maybe nothing is acked?
					newStatus = unackedStatus;
				}
				else if (!newStatus.equalsIgnoreCase(unackedStatus)) {
					newStatus = getWorseStatus(newStatus, unackedStatus, attributes, -1);
				}
			}

			if (newStatus != null) {
				setStatus(newStatus);
			}
			else {
				// An update without any status resets the status to 0.
				setStatus("");
			}

			//- Optional:
			String writeAccess = attributes.getValue(KaliUpdate.MAP_EDITABLE);
			if (writeAccess != null) {
				// Any value other than "true", in any case, makes the map non-editable.
				setEditable(Boolean.valueOf(writeAccess).booleanValue());
			}
		} else if (updateType == KaliUpdate.MAPSTATUS_CLOSE) {
			setStatus("");
			setEditable(false);
		} else if (updateType == KaliUpdate.CLOSE_MAP) {
			setOpen(false);
		} else if (updateType == KaliUpdate.RENAME_MAP) {
			Object value = evt.getValue();
			String newName;
			if (value != null) {
				newName = value.toString();
			} else {
				newName = "";
			}
			setName(newName);
		} else if (updateType == KaliUpdate.ADD_LOCK) {
			// This sets editable even when the map is not marked open.
			setEditable(true);
		} else if (updateType == KaliUpdate.REMOVE_LOCK) {
			setEditable(false);
		} else if (updateType == KaliUpdate.RELEASE_LOCK) {
			//- We don't close the map state here, just no longer editing.
			setEditing(false);
		}
	}

	public static MapState getMapState(IMConnection server, Object mapID) {
		// Connections are keyed by their hash string, the same form stored as serverID.
		return getMapState(server.getHashString(), mapID);
	}

    public static MapState getMapState(Object serverID, Object mapID) {
        return MAP_STATE_CACHE.getInstance(serverID, mapID);
    }

    public static MapState createMapState(Object serverID, Object mapID, String name, String path) {
		MapState state = MAP_STATE_CACHE.createInstance(serverID, mapID);
		// A null name or path keeps the value the cached state already has.
		if (name != null) {
			state.setName(name);
		}
		if (path != null) {
			state.setPath(path);
		}
        return state;
    }

    private static void removeMapState(MapState state) {
        MAP_STATE_CACHE.removeInstance(state);
    }


	private static class MapStateCache extends PerMapInstanceCache<MapState> {
        @Override
        protected MapState instantiate(Object serverID, Object mapID) {
			// The cache is the only caller of the private constructor.
			return new MapState(serverID, mapID);
        }
    }
}
