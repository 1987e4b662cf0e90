package com.dalteren.intermapper.chart;

import com.dalteren.intermapper.KaliList;
import com.dalteren.intermapper.SortedKaliList;
import com.dalteren.intermapper.TreeListEntry;

public class ChartListEntry extends TreeListEntry {

	/*
	 * Our local copy of chart type which handles its
	 * data sets in a very convenient fashion.
	 */
	private final ChartDataSetList datasets = new ChartDataSetList();
	
	/**
	 * Long.MIN_VALUE means the creation date is unknown.
	 */
	private long created = Long.MIN_VALUE;
	
	public ChartListEntry (Object ID, String name, long creationDate) {
		this(ID,name);
		setCreationDate(creationDate);
	}
	
	public ChartListEntry (Object ID, String name) {
		super(ID,name);
	}
	
	public void setCreationDate(String d) {
		long date;
		if (d != null) {
			try {
				// The text is in seconds and is stored in milliseconds; for example, "1200"
				// becomes 1200000. Text that cannot be parsed gives Long.MIN_VALUE.
				date = Long.parseLong(d) * 1000L;
			} catch (NumberFormatException ignore) {
				date = Long.MIN_VALUE;
			}
		} else {
			date = Long.MIN_VALUE;
		}
		
		setCreationDate(date);
	}
	
	public void setCreationDate(long d) {
		created = d;
	}
	
	public long getCreationDate() {
		return created;
	}
	
	/*
	 ******************************************************************************
	 * DATA SET MANAGEMENT
	 ******************************************************************************
	 */
	
	public void addDataSet(ChartDataSet dataset) {
		Object chartID = getID();
		// The path is set before the add so that list listeners can read the chart ID from it.
		if (chartID != null)
			dataset.setPath(chartID.toString());
		datasets.add(dataset);
	}
	
	public void removeDataSet(ChartDataSet dataset) {
		datasets.remove(dataset);
	}
	
	public void removeDataSet(Object datasetID) {
		datasets.removeID(datasetID);
	}
	
	public void replaceDataSet(ChartDataSet newDataSet) {
		Object chartID = getID();
		if (chartID != null)
			newDataSet.setPath(chartID.toString());
		/*
		 * This datasets list handles this well.  I.e., 
		 * its contents remain internally sorted by name
		 * if the data set in question is renamed.
		 */
		datasets.replace(newDataSet);
	}

	public ChartDataSet getDataSet(Object datasetID) {
		return datasets.findID(datasetID);
	}
	
	public KaliList<ChartDataSet> getDataSetInfoList() {
		return datasets;
	}
	
	public String paramString() {
		return super.toString() + " created: " + getCreationDate();
	}
	
	
	
	/**
	 * This class is exclusively for the management of ChartDataSet children.
	 * Its additional method, replace(), is used by ChartListEntry; otherwise, it
	 * helps manage sorted children efficiently.
	 */
	private static class ChartDataSetList extends SortedKaliList<ChartDataSet> {
		
		/**
		 * Does nothing if no entry has the same ID as newEntry.
		 */
		public void replace(ChartDataSet newEntry) {

			String newName = newEntry.getName();
			boolean removed = false;
			boolean renamed = false;
			ChartDataSet oldEntry;
			int oldIndex = -1;
			int newIndex = -1;
			
			synchronized (getLock()) {
				oldEntry = findID(newEntry.getID());
				
				// If we have the old entry, do the work
				if (oldEntry != null) {

					// Find the index of oldEntry
					oldIndex = indexOf(oldEntry);

					// Do a bit of work if the old entry was found
					if (oldIndex >= 0) {

						// Find where this entry should go
						newIndex = binarySearch(newName);
						// A negative result is converted to the insertion point; for example, -5
						// becomes 4.
						if (newIndex < 0) {
							newIndex = -(newIndex + 1);
						}

						/*
						 * If the renamed entry will stay in the data
						 * structure a) in the same place as the old entry
						 * or b) IMMEDIATELY in front of it after its
						 * oldIndex is removed, then we fire simple
						 * "contents changed" events. Otherwise we fire
						 * simple removed/added events.
						 */
						
						if (newIndex == oldIndex || newIndex == oldIndex + 1) {
							// newIndex was found while the old entry was still present. oldIndex +
							// 1 therefore points to the same slot once the old entry is gone; for
							// example, old entry at 3 and search result 4 both mean slot 3.
							renamed = true;
							// Replace the old entry in place.
							children.set(oldIndex,newEntry);
							
						} else {
							// Remove the old entry.
							removed = children.remove(oldEntry);
							/*
							 * Only if we actually removed the entry do
							 * we add the new entry and fire events.
							 */
							if (removed) {
								// Adjust the newIndex if necessary
								if (oldIndex < newIndex) {
									// Removing an entry that sits before the target moves the
									// target down by one; for example, old entry at 1 and target 5
									// give an insert at 4.
									newIndex--;
								}
							}
						}
					}
				}            
			}
			
			/*
			 * Fire complex events after
			 * they've been moved.
			 */
			if (removed) {
				// The insert takes the lock a second time, so the entry is missing from the list
				// between the removal event and the add.
				fireIntervalRemoved(this, oldIndex, oldIndex, singletonArray(oldEntry));
				synchronized (getLock()) {
					children.add(newIndex, newEntry);
				}
				fireIntervalAdded(this,newIndex,newIndex,singletonArray(newEntry));
				/*
				 * Fire simple events after
				 * they've been moved.
				 */
			} else if (renamed) {
				fireContentsChanged(this, oldIndex, oldIndex, singletonArray(oldEntry));
			}
		}

		@Override
		protected int addEntryUpdate() {
			// Every update kind returns Integer.MIN_VALUE; this list changes only through the
			// ChartListEntry methods.
			return Integer.MIN_VALUE;
		}

		@Override
		protected int removeEntryUpdate() {
			return Integer.MIN_VALUE;
		}

		@Override
		protected int renameEntryUpdate() {
			return Integer.MIN_VALUE;
		}

	}

}
