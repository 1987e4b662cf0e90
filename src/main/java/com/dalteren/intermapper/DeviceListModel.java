package com.dalteren.intermapper;

import com.dalteren.gui.swing.DetailedListModel;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.map.MapDeviceSubList;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * List model for devices, kept sorted by device id and optionally kept in
 * sync with a map device sub-list.
 *
 */
public class
DeviceListModel
		extends DetailedListModel<Device>
		implements PropertyChangeListener {
	/**
	 * Entries in this list.
	 */
	protected final List<Device> devices =
			new ArrayList<Device>(20);

	/**
	 * Listener for property change values.
	 */
	protected final PropertyChangeListener ownerPropertyListener;

	/**
	 * Device list instance to keep in sync.
	 */
	protected MapDeviceSubList deviceList;

	/**
	 * Creates a new device list model.
	 *
	 * @param ownerListener  Object to receive property change listener values.
	 */
	public
	DeviceListModel(PropertyChangeListener ownerListener) {
		this.ownerPropertyListener = ownerListener;
	}

	/**
	 * Sets a device sub-list to be kept in sync with this model.
	 *
	 * @param mapdevicelist  Device sub-list to sync, <code>null</code> to
	 *  disable syncing.
	 */
	public void
	setMapDeviceList(MapDeviceSubList mapdevicelist) {
		// Passing the list already set does nothing, so it is not re-synced.
		if (deviceList != mapdevicelist) {
			// Unsync previous list
			if (deviceList != null) {
				deviceList.setInUse(false);
			}

			// Sync new list
			deviceList = mapdevicelist;
			if (deviceList != null) {
				deviceList.setInUse(true);
				// No initial sync is done while the sub-list is updating.
				if (!deviceList.isUpdating()) {
					List<Device> entries = new LinkedList<Device>();

					// The entries are copied under the lock, so the sub-list calls below run on a
					// snapshot without holding the model lock.
					synchronized (getLock()) {
						Iterator<Device> itr = this.iterator();
						while (itr.hasNext()) {
							Device device = itr.next();
							entries.add(device);
						}
					}

					// Sync entries after releasing the lock on the model
					Iterator<Device> itr = entries.iterator();
					while (itr.hasNext()) {
						Device device = itr.next();
						DeviceListEntry entry =
							deviceList.findVertexID(device.getID());
						if (entry != null) {
							replace(entry, device);
						} else {
							deviceList.add(createListEntry(device));
						}
					}
				}
			}
		}
	}

// DetailedListModel implementation.

	/**
	 * Returns an iterator for the contents of the list.
	 */
	@Override
	public ListIterator<Device>
	iterator() {
		return devices.listIterator();
	}

	/**
	 * Clears all values from this list model.
	 */
	public void
	clear() {
		int size;
		Device[]  entries;

		synchronized (getLock()) {
			size = getSize();
			entries = new Device[size];
			for (int i = 0; i < size; ++i) {
				// Each removed device is kept for the removal event and detached from this
				// listener.
				Device d = devices.remove(0);
				entries[i] = d;
				removePropertyChangeListeners(d);
			}
			devices.clear();
		}

		if (size > 0) {
			// The size is read under the lock, but the event is fired outside it. Nothing is fired
			// for an empty model.
			fireIntervalRemoved(this, 0, size-1, entries);
		}
	}

	/**
	 * Adds a value to this list model. The addition of existing values is
	 * ignored.
	 *
	 * @param d  Value to add.
	 */
	public void
	add(Device d) {
		int index;

		synchronized (getLock()) {
			// indexOf returns -(insertion point) - 1 for an absent device, so this gives the
			// insertion point (absent at 3: -4 becomes 3). A device already present gives a
			// negative index (found at 2: -3), and the add is skipped.
			index = -(indexOf(d) + 1);
			if (index >= 0) {
				addPropertyChangeListeners(d);
				devices.add(index, d);
			}
		}

		// The sub-list sync runs even when the device was already in the model, so re-adding
		// refreshes its synced entry.
		if (deviceList != null && !deviceList.isUpdating()) {
			DeviceListEntry entry = deviceList.findVertexID(d.getID());

			if (entry != null) {
				replace(entry, d);
			} else {
				deviceList.add(createListEntry(d));
			}
		}

		// Listeners are notified only after the lock is released, and only for a real insertion.
		if (index >= 0) {
			fireIntervalAdded(this, index, index, new Device[]{d});
		}
	}

	/**
	 * Removes a value from this list model.
	 *
	 * @param d  Value to remove.
	 */
	public void
	remove(Device d) {
		int index;

		synchronized (getLock()) {
			index = indexOf(d);
			if (index >= 0) {
				devices.remove(index);
				removePropertyChangeListeners(d);
			}
		}

		if (deviceList != null && !deviceList.isUpdating()) {
			DeviceListEntry entry = deviceList.findVertexID(d.getID());

			if (entry != null) {
				deviceList.remove(entry);
				// Children are removed only for entries that are not member probes.
				if (!entry.isMemberProbe()) {
					deviceList.removeChildren(entry.getID());
				}
			}
		}

		if (index >= 0) {
			fireIntervalRemoved(this, index, index, new Device[]{d});
		}
	}

	/**
	 * Returns the object used to synchronize access to the entries.
	 *
	 * @return  Lock object.
	 */
	public Object
	getLock() {
		// The backing list doubles as the lock, so callers can hold it to iterate or read
		// consistently.
		return devices;
	}

	/**
	 * Returns the number of entries available in the model.
	 *
	 * @return  Model size.
	 */
	@Override
	public int
	getSize() {
		return devices.size();
	}

	/**
	 * Returns the device with the given id.
	 */
	public Device
	getElementById(final String devId) {
		Device value = null;

		synchronized (getLock()) {
			int count = devices.size();
			for (int index = 0;
			     index < count && value == null; index++) {
				Device local = devices.get(index);
				// This is a linear scan on the string form of the id, not the sorted search. The
				// first match wins, and null is returned if nothing matches.
				if (local.getID().toString().equals(devId)) {
					value = local;
				}
			}
		}
		return value;
	}

	/**
	 * Returns the entry at the given index.
	 *
	 * @param index  Model index to get value for.
	 * @return       Entry at the index or <code>null</code> if the index is
	 * out of range.
	 */
	@Override
	public Device
	getElementAt(int index) {
		Device value;

		synchronized (getLock()) {
			// An out-of-range index yields null instead of an exception.
			if (index < 0 || index >= getSize()) value = null;
			else                                 value = devices.get(index);
		}

		return value;
	}

	/**
	 * Accumulates the number of each status of device in the model into the
	 * <code>counts[]</code> array argument. The elements in the counts array
	 * are zeroed by this method. The count of acknowledged or in-maintenance
	 * devices is found at <code>ACK_STATUS_INDEX</code>, and the count of
	 * unacknowledged devices at <code>ACK_STATUS_INDEX + 1</code>.
	 *
	 * @param counts            Array for accumulating counts into.
	 * @param ACK_STATUS_INDEX  Index of the acknowledged count.
	 * @return                  Always <code>true</code>.
	 */
	public boolean
	getDeviceStatusCounts(int[] counts, int ACK_STATUS_INDEX) {
		boolean countsChanged = true;

		// Counts are zeroed first, so stale values never carry over.
		for (int k = 0; k < counts.length; k++) counts[k] = 0;

		synchronized (getLock()) {
			int count = devices.size(); // Count at start of loop

			final int UNACK_INDEX = ACK_STATUS_INDEX + 1;

			for (int index = 0; index < count; index++) {
				Device local = devices.get(index);

				/*
				 * If the device's 'acked' boolean is true OR the device is in
				 * maintenance mode then use the ack counts, otherwise use the
				 * unack counts.
				 */
				boolean isAckedOrMaintenaced = local.isAck() ||
				                               local.inMaintenanceMode();

				/*
				 * Use is less-than here because ACK and UNACK have taken two
				 * elements in the counts array.
				 */
				if (local.getStatus() < ACK_STATUS_INDEX
				        && !isAckedOrMaintenaced) {
					// The status is used directly as an index. With ACK_STATUS_INDEX 5 and 7
					// counts, an unacked status-2 device adds to counts[2] and counts[6]. An acked
					// one adds only to counts[5].
					++counts[local.getStatus()];
				}

				if (isAckedOrMaintenaced) {
					// With a shorter array, the ack and unack tallies are dropped rather than
					// overflowing.
					if (ACK_STATUS_INDEX < counts.length) {
						++counts[ACK_STATUS_INDEX];
					}
				} else if (UNACK_INDEX < counts.length) {
					++counts[UNACK_INDEX];
				}
			}
		}
		return countsChanged;
	}

	/**
	 * Returns the index of an element in the list model.
	 *
	 * @param value    Value to check.
	 * @return         Index of the value if it is present in the list,
	 *  otherwise <code>-(insertion point) - 1</code>.
	 */
	@Override
	public int
	indexOf(Device value) {
		synchronized (getLock()) {
			// The binary search is valid only because add inserts at the insertion point under
			// this comparator, keeping devices sorted by id.
			return Collections.binarySearch(devices, value, DeviceComparator.INSTANCE);
		}
	}

// PropertyChangeListener implementation.

	/**
	 * Updates the synced entry for a changed device and notifies listeners.
	 *
	 * @param evt  Property change event.
	 */
	@Override
	public void
	propertyChange(PropertyChangeEvent evt) {
		Device device = (Device)evt.getSource();
		int index;

		synchronized (getLock()) {
			index = indexOf(device);
			// A device no longer in the model detaches this listener from itself.
			if (index < 0 || index >= getSize()) {
				device.removePropertyChangeListener(evt.getPropertyName(), this);
				device.removePropertyChangeListener(this);
			}
		}

		// While the sub-list is updating, only a status change is pushed, written straight onto
		// the entry without replace.
		if (deviceList != null && !deviceList.isUpdating()) {
			DeviceListEntry entry = deviceList.findVertexID(device.getID());

			if (entry != null) {
				replace(entry, device);
			}
		} else if (evt.getPropertyName().equals("status")
		           && deviceList != null) {
			DeviceListEntry entry = deviceList.findVertexID(device.getID());
			if (entry != null) entry.setStatus(device.getStatus());
		}

		fireContentsChanged(this, index, index, new Device[]{device});
		// The event is forwarded to the owner only when the owner does not already hold a property
		// change listener on this model.
		if (!hasPropertyChangeListener(ownerPropertyListener)) {
			ownerPropertyListener.propertyChange(evt);
		}
	}

	protected void
	addPropertyChangeListeners(final Device d) {
		// These property names must match those in removePropertyChangeListeners, or listeners are
		// left attached.
		d.addPropertyChangeListener("name", this);
		d.addPropertyChangeListener("ack", this);
		d.addPropertyChangeListener("maintenance", this);
		d.addPropertyChangeListener("status", this);
		d.addPropertyChangeListener("imid", this);
	}

	protected void
	removePropertyChangeListeners(final Device d) {
		d.removePropertyChangeListener("name", this);
		d.removePropertyChangeListener("ack", this);
		d.removePropertyChangeListener("maintenance", this);
		d.removePropertyChangeListener("status", this);
		d.removePropertyChangeListener("imid", this);
	}

	protected static DeviceListEntry
	createListEntry(final Device d) {
		DeviceListEntry entry
				= new DeviceListEntry(null, d.getIMID(), d.getName(), null);
		entry.setVertexID(d.getID());
		entry.setStatus(d.getStatus());
		entry.setAck(d.isAck());
		entry.setInMaintenance(d.inMaintenanceMode());
		entry.setMap(d.getGraph2D().getID());
		return entry;
	}

	private void
	replace(DeviceListEntry entry, Device d) {
		entry.setIMID(d.getIMID());
		entry.setStatus(d.getStatus());
		entry.setAck(d.isAck());
		entry.setInMaintenance(d.inMaintenanceMode());
		entry.setMap(d.getGraph2D().getID());
		entry.setName(d.getName());
		deviceList.replace(entry);
	}

	/**
	 * Comparator for devices.
	 */
	private static class
	DeviceComparator
			implements Comparator<Device> {
		static final DeviceComparator INSTANCE = new DeviceComparator();

		/**
		 * Compares two devices by their ids. Returns a negative integer, zero,
		 * or a positive integer as the first argument is less than, equal to,
		 * or greater than the second.
		 *
		 * @param o1 the first object to be compared.
		 * @param o2 the second object to be compared.
		 * @return a negative integer, zero, or a positive integer as the
		 *         first argument is less than, equal to, or greater than
		 *         the second.
		 */
		@Override
		public int
		compare(Device o1, Device o2) {
			Object id1 = o1 != null ? o1.getID() : null;
			Object id2 = o2 != null ? o2.getID() : null;
			// A null device compares as a null id.
			return DeviceListEntry.compareIDs(id1, id2);
		}
	}
}
