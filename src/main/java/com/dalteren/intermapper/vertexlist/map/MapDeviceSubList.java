package com.dalteren.intermapper.vertexlist.map;

import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceSubList;
import com.dalteren.kali.KaliResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Extension of <code>DeviceSubList</code> that holds the device entries of a single map and orders them
 * with a map-specific comparator.
 *
 */
public final class MapDeviceSubList extends DeviceSubList
	{
		/**
		 * Creates a new instance of MapDeviceSubList
		 * 
		 * @param graphID the ID of the map to associate this device list with
		 */
		public MapDeviceSubList(Object graphID)
			{
				// Equivalent to passing no lock, so the list synchronizes on its own children.
				this(graphID, null);
			}

		/**
		 * Creates a new instance of MapDeviceSubList
		 * 
		 * @param graphID the ID of the map this list represents, should NOT be <code>null</code>
		 * @param lock    the lock to use to control synchronization, or <code>null</code> to use the children list
		 */
		public MapDeviceSubList(Object graphID, Object lock)
			{
				super();
				mapID = graphID;
				// Every access to children in this class happens under getLock(), so a shared lock
				// lets several lists be guarded together.
				this.lock = (lock != null) ? lock : children;
				setComparator(MAP_ENTRY_COMPARATOR);
			}

		/**
		 * Used to change the visibility of this object, so it knows whether to add new children or not.
		 *
		 * @param open the visibility of this object
		 */
		@Override
		public void setOpen(boolean open)
			{
				// Opening only empties the list when it turns this list from not alive to alive;
				// other calls leave the children untouched.
				boolean wasAlive = false;
				boolean alive = false;
				synchronized (getLock())
					{
						wasAlive = isAlive();
						super.setOpen(open);
						alive = isAlive();
					}
				if (wasAlive == false && alive == true)
					{
						// Called after the lock is released, so the list restarts empty on
						// becoming alive.
						removeAll();
					}
			}

		/**
		 * Used to change the visibility of this object, so it knows whether to add new children or not.
		 * This method allows you to change the globally open property of this object ONLY.
		 *
		 * @param open the global visibility of this object
		 */
		@Override
		public void setGloballyOpen(boolean open)
			{
				boolean wasAlive = false;
				boolean alive = false;
				synchronized (getLock())
					{
						wasAlive = isAlive();
						super.setGloballyOpen(open);
						alive = isAlive();
					}
				if (wasAlive == false && alive == true)
					{
						removeAll();
					}
			}

		/**
		 * Reference count of users; each true must be matched by a false. Extra false calls stop
		 * at zero, so the count never goes negative.
		 */
		public void setInUse(boolean inUse)
			{
				boolean wasAlive = false;
				boolean alive = false;
				synchronized (getLock())
					{
						wasAlive = isAlive();
						if (inUse)
							{
								++refCounter;
							}
						else if (refCounter > 0)
							{
								--refCounter;
							}
						alive = isAlive();
					}
				if (wasAlive == false && alive == true)
					{
						removeAll();
					}
			}

		public boolean isInUse()
			{
				boolean inUse = false;
				synchronized (getLock())
					{
						inUse = (refCounter > 0);
					}
				return inUse;
			}

		public void setClosing(boolean closing)
			{
				this.closing = closing;
			}

		public boolean isClosing()
			{
				return closing;
			}

		public boolean isUpdating()
			{
				// A list that is closing still counts as updating after it is no longer open.
				return isOpen() || isGloballyOpen() || isClosing();
			}

		public Object getGraphID()
			{
				return mapID;
			}

		/**
		 * Adds the entry in sorted position, or replaces the existing entry with the same key.
		 * Does nothing unless this list is in use or open.
		 *
		 * @param entry the object to add to this list
		 */
		@Override
		public void add(DeviceListEntry entry)
			{
				// While the list is not alive, entries are dropped rather than queued.
				if (isInUse() || isOpen() || isGloballyOpen())
					{
						boolean added = false;
						boolean replace = false;
						int index = 0;
						synchronized (getLock())
							{
								index = indexOf(entry);
								if (index < 0)
									{
										// A negative index encodes the insertion point; for
										// example, -3 means insert at 2, keeping children sorted
										// by the comparator.
										index = -(index + 1);
										children.add(index, entry);
										// Ensures entry was added
										added = (children.get(index) == entry);
									}
								else
									{
										replace = true;
									}
							}
						// The event and pushList run outside the lock.
						if (added)
							{
								entry.pushList(this);
								fireIntervalAdded(this, index, index, new DeviceListEntry[] { entry });
							}
						else if (replace)
							{
								// An entry with the same key is handed to replace instead of being
								// inserted a second time.
								replace(entry);
							}
					}
			}

		@Override
		public Object getLock()
			{
				return lock;
			}

		@Override
		public boolean equals(Object o)
			{
				// If object to compare with is not the same type, it is not the same
				boolean equal = (o != null && o.getClass() == getClass());
				if (equal && o != null)
					{
						Object otherID = ((MapDeviceSubList) o).mapID;
						// Lists of different maps are never equal
						equal = (otherID == mapID || (otherID != null && otherID.equals(mapID)));
						if (equal)
							{
								// If we have the same IDS, then check the DeviceList equals
								equal = super.equals(o);
							}
					}
				return equal;
			}

		@Override
		public int hashCode()
			{
				int hash = super.hashCode();
				if (mapID != null)
					{
						// Mix in the bit-reversed hash of the map ID
						int x = mapID.hashCode();
						// For a map ID hash of 1, these steps give 0x80000000, so the low bits of
						// the ID hash land in the high bits of the result.
						x = ((x & 0xAAAAAAAA) >> 1) | ((x & 0x55555555) << 1);
						x = ((x & 0xCCCCCCCC) >> 2) | ((x & 0x33333333) << 2);
						x = ((x & 0xF0F0F0F0) >> 4) | ((x & 0x0F0F0F0F) << 4);
						x = ((x & 0xFF00FF00) >> 8) | ((x & 0x00FF00FF) << 8);
						x = (x >> 16) | (x << 16);
						hash = hash ^ x;
					}
				return hash;
			}

		/**
		 *
		 * WARNING - THIS METHOD ONLY HANDLES MODIFICATIONS TO EXISTING DEVICES AND ADDITIONS!
		 *
		 */
		public void updateEntries(List<DeviceListEntry> entries)
			{
				Iterator<DeviceListEntry> itr = entries.iterator();
				// Starting with min above max means an empty argument leaves max < min, and no
				// events are fired.
				int min = Integer.MAX_VALUE;
				int max = Integer.MIN_VALUE;
				DeviceListEntry entry;
				LinkedList<DeviceListEntry> added = new LinkedList<DeviceListEntry>();
				// We will need this to 'shrink' the number of additions for the interval added event
				int numAdded = 0;
				int firstAdded = 0;
				int index = 0;
				DeviceListEntry[] addedEntries = null;
				DeviceListEntry[] changedEntries = null;
				int[] addedIndexes = null;
				synchronized (getLock())
					{
						while (itr.hasNext())
							{
								entry = itr.next();
								// Try to get index
								index = indexOf(entry);
								if (index < 0)
									{
										// New entry
										index = -(index + 1);
										// Add entry at proper index
										children.add(index, entry);
										added.add(entry);
										// This insertion shifted the element at the recorded max
										// one place right.
										if (index <= max)
											++max;
									}
								else
									{
										// Modification to an existing entry
										DeviceListEntry oldEntry = getElementAt(index);
										// The existing object is updated in place, so references
										// already held to it stay valid and the new object is not
										// stored.
										if (oldEntry != entry)
											{
												// If not the same object, init the original entry so it keeps same pointer
												oldEntry.initFrom(entry);
											}
									}
								if (index < min)
									{
										min = index;
									}
								if (index > max)
									{
										max = index;
									}
							}
						firstAdded = max;
						if (max >= min)
							{
								int numChildren = children.size();
								numAdded = added.size();
								// Case covering the whole list: either every child is new, or none
								// is and all were touched.
								if ((numAdded == 0 || numAdded == numChildren) && min == 0 && max == (numChildren - 1))
									{
										if (numAdded == numChildren)
											{
												// Every entry was added, include everything
												firstAdded = 0;
												addedEntries = children.toArray(new DeviceListEntry[numChildren]);
											}
										else
											{
												// Every entry was changed and none added
												firstAdded = max + 1;
												changedEntries = children.toArray(new DeviceListEntry[numChildren]);
											}
									}
								else
									{
										// Reduce range of impact
										firstAdded = (max - added.size()) + 1;
										// Collect the positions of the added entries, in ascending order
										int[] positions = new int[numAdded];
										int n = 0;
										for (int i = min; i <= max; ++i)
											{
												if (containsSame(added, children.get(i)))
													positions[n++] = i;
											}
										if (numAdded > 0 && positions[0] < firstAdded)
											{
												// Added entries lie among existing ones, so each is announced at its own position
												addedIndexes = positions;
												addedEntries = new DeviceListEntry[numAdded];
												for (int i = 0; i < numAdded; ++i)
													addedEntries[i] = children.get(positions[i]);
												firstAdded = max + 1;
												changedEntries = children.subList(min, firstAdded).toArray(new DeviceListEntry[firstAdded - min]);
											}
										else
											{
												// Determine all entries that will possibly need to be changed or added
												changedEntries = children.subList(min, firstAdded).toArray(new DeviceListEntry[firstAdded - min]);
												addedEntries = children.subList(firstAdded, max + 1).toArray(new DeviceListEntry[(max + 1) - firstAdded]);
											}
									}
							}
					}
				// Only fire events if there was something to be added/changed
				if (max >= min)
					{
						// Only inserted entries get pushList; modified ones already belong to this
						// list.
						itr = added.iterator();
						while (itr.hasNext())
							{
								entry = itr.next();
								entry.pushList(this);
							}
						if (addedIndexes != null)
							{
								for (int i = 0; i < addedIndexes.length; ++i)
									{
										fireIntervalAdded(this, addedIndexes[i], addedIndexes[i], new DeviceListEntry[] { addedEntries[i] });
									}
							}
						else if (addedEntries != null)
							{
								fireIntervalAdded(this, firstAdded, max, addedEntries);
							}
						if (changedEntries != null && firstAdded > 0)
							{
								fireContentsChanged(this, min, firstAdded - 1, changedEntries);
							}
					}
			}

		public boolean isAlive()
			{
				boolean alive = false;
				synchronized (getLock())
					{
						// isInUse takes the same lock again, which Java's reentrant monitors
						// allow.
						alive = isInUse() || isOpen() || isGloballyOpen();
					}
				return alive;
			}

		@Override
		protected void handleKaliResponseInEDT(KaliResponse response)
			{
				int responseCode = response.getResponseCode();
				// Any other response code leaves the list unchanged.
				if (responseCode == KaliResponse.OK)
					{ // success
						@SuppressWarnings("unchecked")
						List<DeviceListEntry> devices = (List<DeviceListEntry>) response.getValue();
						if (devices != null)
							{
								ArrayList<DeviceListEntry> entries = new ArrayList<DeviceListEntry>(devices.size());
								DeviceListEntry item;
								Iterator<DeviceListEntry> itr = devices.iterator();
								int index = 0;
								int oldSize = 0;
								int newSize = 0;
								DeviceListEntry[] oldEntries;
								synchronized (getLock())
									{
										oldSize = getSize();
										oldEntries = children.toArray(new DeviceListEntry[oldSize]);
										// The reply fully replaces the contents: everything is
										// removed and announced before the new list is built.
										children.clear();
									}
								if (oldSize > 0)
									{
										fireIntervalRemoved(this, 0, oldSize - 1, oldEntries);
									}
								synchronized (getLock())
									{
										while (itr.hasNext())
											{
												item = itr.next();
												// Null items are skipped, and items whose key is
												// already present are dropped. newSize therefore
												// equals the number of entries collected.
												if (item != null)
													{
														index = indexOf(item);
														if (index < 0)
															{
																index = -(index + 1);
																children.add(index, item);
																// Ensures item was added
																boolean added = (children.get(index) == item);
																if (added)
																	{
																		entries.add(item);
																		item.pushList(this);
																	}
															}
													}
											}
										newSize = getSize();
									}
								if (newSize > 0)
									{
										fireIntervalAdded(this, 0, newSize - 1, entries.toArray(new DeviceListEntry[newSize]));
									}
							}
					}
			}

		private static boolean containsSame(List<DeviceListEntry> list, DeviceListEntry entry)
			{
				for (DeviceListEntry e : list)
					{
						if (e == entry)
							return true;
					}
				return false;
			}

		private static class MapDeviceListEntryComparator implements Comparator<DeviceListEntry>
			{

				@Override
				public int compare(DeviceListEntry entry1, DeviceListEntry entry2)
					{
						// Equal vertex IDs are separated by map, and by entry ID only when both
						// vertex IDs are null.
						if (entry1 == entry2)
							return 0;
						if (entry1 == null)
							return 1;
						if (entry2 == null)
							return -1;
						int comp;
						Object vid1 = entry1.getVertexID();
						Object vid2 = entry2.getVertexID();
						comp = DeviceListEntry.compareIDs(vid1, vid2);
						if (comp == 0)
							{
								comp = DeviceListEntry.compareIDs(entry1.getMap(), entry2.getMap());
								if (comp == 0 && vid1 == null && vid2 == null)
									{
										comp = DeviceListEntry.compareIDs(entry1.getID(), entry2.getID());
									}
							}
						return comp;
					}

			}

		private final Object mapID;

		private final Object lock;

		/**
		 * Read and written only under getLock().
		 */
		private int refCounter = 0;

		private boolean closing = false;

		/** Orders entries by vertex ID, then map, then entry ID; <code>null</code> entries sort last */
		static final Comparator<DeviceListEntry> MAP_ENTRY_COMPARATOR = new MapDeviceListEntryComparator();

	}
