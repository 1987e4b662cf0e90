/*
 * Keeps a sorted, lock-guarded list of device entries, fills it from a server response and follows
 * add, change and remove updates, firing list-data events for each change. Mutations run under
 * getLock(), and events are fired only after the lock is released. Order comes from this class's
 * own compare method, which delegates to each entry's compareTo. indexOf yields either a position
 * or a negative insertion point, and replace and the response handler both decode it. Lookups by
 * ID scan linearly, while lookups by vertex ID use a binary search.
 */
package com.dalteren.intermapper.vertexlist;

import com.dalteren.CDebug;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.SortedKaliList;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceSubList
		extends SortedKaliList<DeviceListEntry>
		implements Comparator<DeviceListEntry> {
	
	/**
	 * Both open flags are only stored and returned here; nothing in this list's behavior depends
	 * on them.
	 */
	private boolean open = false;
	private boolean globalOpen = false;
 
	protected DeviceSubList() {
		// Registers this object as its own comparator, so compare below decides element order for
		// indexOf and sorting.
		setComparator(this);
	}
	
	public void setOpen(boolean b) {
		open = b;
	}
	
	public boolean isOpen() {
		return open; 
	}
	
	public void setGloballyOpen(boolean b) {
		globalOpen = b;
	}
	
	public boolean isGloballyOpen() {
		return globalOpen; 
	}
	
	public final void replace(DeviceListEntry newEntry) {
		String sortingColumn = null;
		replace(newEntry, sortingColumn);
	}
	
	/**
	 * Updates an entry in place when its sort position and path are unchanged; otherwise it
	 * removes the old entry and adds the new one so it lands at its new sorted position.
	 * sortingColumn is only passed through to initFrom2.
	 */
	public final void replace(DeviceListEntry newEntry, String sortingColumn) {
		if (newEntry == null) return;
		boolean simpleChange = false;
		int  oldIndex, newIndex;
		DeviceListEntry oldEntry;
		synchronized(getLock()) {
			// A negative result encodes the insertion point; for example, -3 means the entry would
			// go at index 2.
			oldIndex = indexOf(newEntry);
			if (oldIndex >= 0) {
				DeviceListEntry matchedEntry = getElementAt(oldIndex);
				if (matchedEntry == null || matchedEntry == newEntry) {
					
				} else {
					// An entry that sorts equal but carries another ID is treated as the wrong
					// match, so the old entry is sought by ID instead.
					Object oldID = matchedEntry.getID();
					if (oldID == null || oldID.equals(newEntry.getID())) {
						
					} else {
						CDebug.warn("Device SubList",
							"Attempting to workaround deviceID/vertexID mismatch for " + newEntry
							+ "\n\told deviceID: " + oldID
							+ "\n\tnew deviceID: " + newEntry.getID());
						oldIndex = indexOfID(newEntry.getID());
					}
				}
			}
			// When ordering finds nothing, this keeps where the new entry would be inserted and
			// finds the old one by ID, since its sort key may have changed.
			if (oldIndex < 0) {
				newIndex = -(oldIndex + 1);
				oldIndex = indexOfID(newEntry.getID());
			} else {
				newIndex = oldIndex;
			}
			// With no old entry to replace, the update is dropped after a warning; nothing is
			// added.
			if (oldIndex < 0) {
				oldEntry = null;
				CDebug.warn("Device SubList", "Cannot find device list entry to update: " + 
						newEntry + newEntry.paramString());
				return;
			}
			oldEntry = getElementAt(oldIndex);
			if (oldEntry != null) {
				if (oldEntry == newEntry) {
					simpleChange = true;
				} else if (newIndex == oldIndex
						|| newIndex == (oldIndex + 1)) {
					// Reached when the insertion point is the old index or the slot right after
					// it, so the new entry sorts where the old one sits. The paths must also
					// match, with null and empty counted as the same.
					String oldPath = oldEntry.getPath();
					String newPath = newEntry.getPath();
					if (oldPath == null || oldPath.isEmpty()) {
						simpleChange = (newPath == null || newPath.isEmpty());
					} else {
						simpleChange = oldPath.equals(newPath);
					}
					if (simpleChange) {
						// Copies the new values into the existing object, so the list keeps its
						// instance and listeners see one change rather than a remove and an add.
						oldEntry.initFrom2(newEntry, sortingColumn);
					}
				}
			}
		}
		if (simpleChange) {
			// The entry changed in place: listeners (the table, the status counters) hear of each change.
			fireContentsChanged(this, oldIndex, oldIndex, 
					new DeviceListEntry[] { oldEntry });
		} else {
			// Removal and re-adding run outside the lock, and each fires its own event.
			if (newIndex >= 0) {
				remove(oldEntry);
				add(newEntry);
			}
		}		
	}
	
	/**
	 * Fires nothing when getElementAt gives null for the index.
	 */
	public void remove(int index) {
		DeviceListEntry entry;
		boolean removed = false;
		synchronized(getLock()) {
			entry = getElementAt(index);
			if (entry != null) {
				children.remove(index);
				removed = true;
			}
		}
		if (removed) {
			fireIntervalRemoved(this, index, index, 
				new DeviceListEntry[] { entry });
		}
	}
	
	public void removeChildren(Object parentID) {
		if (parentID == null) return;
		DeviceListEntry entry;
		// Walks backwards so removing index i does not shift the entries still to be visited.
		for (int i = children.size() - 1; i >= 0; --i) {
			entry = children.get(i); 
			// Only entries without a vertex ID whose path equals parentID are removed.
			if (entry.getVertexID() == null) {
				if (parentID.equals(entry.getPath())) {
					remove(i);
				}
			}
		}
	}
	
	/**
	 * Identical references, including two nulls, compare equal; a null first argument sorts after
	 * everything.
	 */
	public int compare(DeviceListEntry o1, DeviceListEntry o2) {
		int comp = 0;
		if (o1 != o2) {
			if (o1 != null) {
				comp = o1.compareTo(o2);
			} else {
				comp = 1;
			}
		}
		return comp;
	}
	
	@Override
	protected void handleKaliResponseInEDT(KaliResponse response) {
		if (response.getResponseCode() == KaliResponse.OK) {
			@SuppressWarnings("unchecked")
			List<DeviceListEntry> devices = 
				(List<DeviceListEntry>)response.getValue();
			if (devices != null) {
				int index;
				ArrayList<DeviceListEntry> entries = 
					new ArrayList<DeviceListEntry>(devices.size());
				int[] indices;
				synchronized(getLock()) {
					for (DeviceListEntry item : devices) {
						if (item != null) {
							index = indexOf(item);
							if (index < 0) {
								index = -(index + 1);
								children.add(index, item);
								entries.add(item);
								item.pushList(this);
							}
						}
					}
					// Indices taken during insertion go stale as later items are inserted before
					// them, so final positions are read only after every insertion; sorting first
					// makes those positions ascend.
					Collections.sort(entries, this);
					indices = new int[entries.size()];
					for (int k = 0; k < indices.length; ++k) {
						indices[k] = indexOf(entries.get(k));
					}
				}
				// One event per new item at its final index, in ascending order.
				for (int k = 0; k < indices.length; ++k) {
					fireIntervalAdded(this, indices[k], indices[k], 
						new DeviceListEntry[] { entries.get(k) });
				}				
			}
		}
	}
	
	@Override
	public void rename(Object id, String newName) {
		DeviceListEntry oldEntry;
		int index = -1;
		boolean changed = false;
		synchronized(getLock()) {
			// The entry keeps its list position and only its name changes, so a contents-changed
			// event is enough.
			oldEntry = findID(id);
			if (oldEntry != null) {
				oldEntry.setName(newName);
				index = indexOf(oldEntry);
				changed = true;
			} else {
				CDebug.warn("Device SubList", 
					"Cannot find device list entry to rename: " + id);
			}			
		}
		if (changed && index >= 0) {
			fireContentsChanged(this, index, index,
				new DeviceListEntry[] { oldEntry });
		}
	}

	@Override
	protected int binarySearch(String name) {
		// Name lookup is refused because order here comes from compare, not from names.
		throw new UnsupportedOperationException(
			"Cannot use binarySearch for name in DeviceSubList, "
			+ "because DeviceSubList is sorted by ID."
		);
	}
	
	/**
	 * Linear scan from the end that returns -1 rather than an insertion point; id must not be
	 * null, because equals is called on it.
	 */
	protected int indexOfID(Object id) {
		synchronized(getLock()) {
			int i, len = children.size();
			ListEntry entry;
			for (i = len - 1; i >= 0; --i) {
				entry = children.get(i);
				if (id.equals(entry.getID())) {
					return i;
				}
			}
		}
		return -1;
	}
	
	public DeviceListEntry findVertexID(Object vertexID) {
		DeviceListEntry entry;
		synchronized(getLock()) {
			int index = binarySearchVertexID(vertexID);
			if (index >= 0) {
				entry = getElementAt(index);
			} else {
				entry = null; 
			}
		}
		return entry;
	}

	protected int binarySearchVertexID(Object vertexID) {
		DeviceListEntry entry;
		int cmp;
		synchronized(getLock()) {	
		    int low = 0;
		    int high = getSize()-1;
		    while (low <= high) {
			// Returns the matching index, or -(low + 1) when absent, the same encoding as indexOf;
			// a match is found only if children are ordered consistently with compareIDs on vertex
			// IDs.
			int mid = (low + high)/2;
			entry = children.get(mid);
			cmp = DeviceListEntry.compareIDs(vertexID, entry.getVertexID());
			if (cmp < 0)
			    high = mid - 1;
			else if (cmp > 0)
			    low = mid + 1;
			else
			    return mid; // key found
		    }
		    return -(low + 1);  // key not found.
		}
	    }
	
	protected DeviceListEntry[] toArray() {
		DeviceListEntry[] entrys;
		synchronized(getLock()) {
			// The snapshot is taken under the lock, so callers can walk the array without holding
			// it.
			entrys = children.toArray(new DeviceListEntry[children.size()]);
		}
		return entrys;		
	}
	
	@Override
	protected void handleKaliUpdateInEDT(KaliUpdate update) {
		int type = update.getType();
		// Device-change updates carry a whole entry and go through replace; update types other
		// than these three are ignored.
		if (type == addEntryUpdate()) {
			add((DeviceListEntry)update.getValue());
		} else if (type == renameEntryUpdate()) {
			replace((DeviceListEntry)update.getValue());
		} else if (type == removeEntryUpdate()) {
			super.handleKaliUpdateInEDT(update);
		}
	}
	
	@Override
	protected int addEntryUpdate() {
		return KaliUpdate.ADD_DEVICE;
	}
	
	@Override
	protected int removeEntryUpdate() {
		return KaliUpdate.REMOVE_DEVICE;
	}
	
	@Override
	protected int renameEntryUpdate() {
		return KaliUpdate.DEVICE_CHANGE;
	}
}
