package com.dalteren.intermapper.chart;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.DetailedListEvent;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.KaliList;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.ListEntryFactory;
import com.dalteren.intermapper.SortedKaliList;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEvent;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The ChartList overrides the add/remove methods and setList()
 * of SortedKaliList so that it can keep track of which charts
 * contain which data sets.
 * You probably do not want to make changes to this class without
 * carefully considering the implications.
 * 
 */
public class ChartList extends SortedKaliList<ChartListEntry> {
	
	/**
	 * Builds chart entries for the list's factory calls, for example from an add update.
	 */
	public static class ChartListEntryFactory implements ListEntryFactory<ChartListEntry> {
		public static ChartListEntryFactory INSTANCE = new ChartListEntryFactory();
		
		public ChartListEntry createListEntry(String name, Object ID, Map<?,String> attributes) {
			ChartListEntry entry = new ChartListEntry(ID, name);
			// The "created" attribute is read as seconds; a missing or non-numeric value leaves
			// the date at Long.MIN_VALUE.
			entry.setCreationDate(attributes.get("created"));
			return entry;
		}
	}


	/*
	 * Update/Response/Event handling
	 */
	public static final int[] KALI_UPDATES = {
		KaliUpdate.ADD_CHART, KaliUpdate.REMOVE_CHART, KaliUpdate.RENAME_CHART,
		KaliUpdate.ADD_CHART_DATASET, KaliUpdate.REMOVE_CHART_DATASET, KaliUpdate.CHANGE_CHART_DATASET
	};

	
	
	/*
	 * Methods and classes to map data set IDs back to
	 * the charts they belong to.
	 */
	private final Map<Object,Set<Object>> datasetChartsMap = new HashMap<Object,Set<Object>>(10);
	/**
	 * Maps a target or graph target ID to data set IDs, while datasetChartsMap maps a data set ID
	 * to the chart IDs that list it. A data set with a graph target is filed under both keys.
	 */
	private final Map<Object,Set<Object>> sourceDatasetsMap = new HashMap<Object,Set<Object>>(10);
	/**
	 * One listener is shared by every chart's data set list, so data sets added to or removed from
	 * a chart after it joins this list keep both maps current.
	 */
	private final DatasetListener datasetListener = new DatasetListener();
	
	public ChartList () {
		super();
		setFactory(ChartListEntryFactory.INSTANCE);
	}
	
	/**
	 * Get the set of Chart IDs that share any the specified Data Set IDs.
	 * @param ids	A varargs list of Data Set IDs.
	 * @return		A set of Chart IDs that contain any of the specified Data Set IDs.
	 */
	public Set<Object> getChartsWithDataSets(Object...ids) {
		// Calling with no IDs gives an empty set. Unknown IDs are skipped.
		Set<Object> IDs = new HashSet<Object>(8 * ids.length);
		Set<Object> idSet;
		
		for (Object id : ids) {
			idSet = datasetChartsMap.get(id);
			if (idSet != null)
				IDs.addAll(idSet);
		}
		
		return IDs;
	}
	
	/**
	 * Get the set of Charted Data Set IDs that measure the values of the
	 * specified Source IDs.
	 * @param IDs	Source IDs for which to find Data Sets.
	 * @return	The set of Data Set IDs that measure the specified Source IDs.
	 * 	An empty set if no Data Sets measure any of the specified Source IDs.
	 */
	public Set<Object> getDataSetsFor(Object...IDs) {
		Set<Object> returnedIDs = new HashSet<Object>(8 * IDs.length);
		Set<Object> idSet;
		
		for (Object id : IDs) {
			idSet = sourceDatasetsMap.get(id);
			if (idSet != null)
				returnedIDs.addAll(idSet);
		}
		
		return returnedIDs;
	}
	
	/**
	 * Returns the first chart's copy that is found, in hash set order, so when several charts hold
	 * the data set the copy returned is not fixed. Returns null when no chart lists it.
	 */
	public ChartDataSet findDataSet(Object datasetID) {
		Set<Object> IDs = datasetChartsMap.get(datasetID);
		ChartListEntry entry;
		ChartDataSet dataset = null;
		
		if (IDs != null && IDs.size() > 0) {
			Iterator<Object> it = IDs.iterator();
			do {
				Object entryID = it.next();
				if (entryID != null) {
					entry = findID(entryID);
					if (entry != null)
						dataset = entry.getDataSet(datasetID);
				}
			} while (dataset == null && it.hasNext());
		}
		
		return dataset;
	}
	
	
	
	
	
	/**
	 * Adds a ChartListEntry to the ChartList in sorted order. It will
	 * automatically connect it with any DataSetInfo it may
	 * have. 
	 */
	@Override
	public void add (ChartListEntry newEntry) {
		
		boolean added = false;
		int index;
		
		synchronized (getLock()) {
			index = indexOf(newEntry);
			if (index < 0) {
				// indexOf gives -(insertion point) - 1 when the entry is absent; for example, -3
				// means insert at 2. An entry that is already present is ignored and fires no
				// event.
				index = -(index + 1);
				children.add(index,newEntry);
				added = children.get(index) == newEntry;
				if (added) {
					addChart(newEntry);
				}
			}
		}
		
		// Listeners are notified only after the lock is released.
		if (added) {
			newEntry.pushList(this);
			fireIntervalAdded(this,index,index,singletonArray(newEntry));
		}
	}

	@Override
	public void remove(ChartListEntry oldEntry) {
		if (oldEntry == null) {
			return;
		}
		
		int index = -1;
		
		synchronized (getLock()) {
			index = indexOf(oldEntry);
			// The list and both maps change under the same lock. If the entry is not in the list,
			// nothing is fired.
			if (children.remove(oldEntry)) {
				removeChart(oldEntry);
			} else {
				return;
			}
		}
		
		if (index >= 0) {
			// Prepare entry for removal.
			oldEntry.setOpen(false);
			oldEntry.popList(this);
			fireIntervalRemoved(this,index,index,new ChartListEntry[]{oldEntry});
		}
	}
	
	@Override
	public void removeID(Object ID) {
		
		int index = -1;
		ChartListEntry oldEntry = null;
		
		synchronized (getLock()) {
			ChartListEntry child;
			
			int len = children.size();
			// Stops at the first matching child. ID must not be null, because ID.equals is called
			// on it.
			for (int i = 0; oldEntry == null && i < len; i++) {
				
				child = children.get(i);
				if (ID.equals(child.getID())) {
					oldEntry = child;
					index = i;
					if (children.remove(oldEntry)) {
						removeChart(oldEntry);
					} else {
						return;
					}
				}
			}
		}
		
		if (oldEntry != null && index >= 0) {
			// Prepare entry for removal.
			oldEntry.setOpen(false);
			oldEntry.popList(this);
			fireIntervalRemoved(this,index,index,new ChartListEntry[]{oldEntry});
		}
	}
	
	@Override
	public void removeAll() {
		super.removeAll();
		// Both maps are cleared together with the children, so no data set link outlives its
		// chart.
		sourceDatasetsMap.clear();
		datasetChartsMap.clear();
	}

	@Override
	public void clear() {
		super.clear();
		sourceDatasetsMap.clear();
		datasetChartsMap.clear();
	}

	@Override
	public void setFactory(ListEntryFactory<ChartListEntry> f) {
		// A null factory brings back the default chart entry factory.
		if (f == null) {
			f = ChartListEntryFactory.INSTANCE;
		}
		super.setFactory(f);
	}

	/**
	 * Returns the first sub-entry with the specified name if there is one, null otherwise.
	 */
	public ChartListEntry findName (String name) {
		ChartListEntry entry = null;
		
		synchronized (getLock()) {
			// The binary search depends on the children being kept sorted by name.
			int search = binarySearch(name);
			
			if (search >= 0) {
				entry = children.get(search);
			}
		}
		
		return entry;
	}
	
	// Responses with code 599 are ignored.
    public void handleKaliResponse(KaliResponse evt) {
    	// A 599 response stops here and never reaches the event-thread handler through this path.
    	if (evt.getResponseCode() == KaliResponse.UNIMPLEMENTED) {
    		return;
    	} else {
    		super.handleKaliResponse(evt);
    	}

    }
    
	@Override
	protected void handleKaliResponseInEDT(KaliResponse evt) {
		int responseCode = evt.getResponseCode();
		switch (responseCode) {
		case KaliResponse.UNIMPLEMENTED:
			/* Intentionally do nothing. */
			break;
			
		// The response value is cast to String and shown as the message text.
		case KaliResponse.UNAUTHORIZED:
		case KaliResponse.BAD_PARAMETER:
			OptionDialogFactory.showMessageDialog(
					GUIResources.getText("errors","Unable to open chart list."),
					(String)evt.getValue(),
					GUIResources.getText("errors","Access Denied"),
					JOptionPane.ERROR_MESSAGE);
			break;

		default:
			/*
			 * We will resort to parent implementation to handle
			 * successful responses.
			 */
			if (responseCode == KaliResponse.OK) {
				super.handleKaliResponseInEDT(evt);
			} else {
				KaliDebug.handleError(evt);
			}

		}
	}
	
	

	protected void handleKaliUpdateInEDT(KaliUpdate evt) {
		
		KaliAttributes attr = evt.getAttributes();
		// id is null when the update has no attributes.
		Object id = (attr == null) ? null : attr.get("chart");
		
		int type = evt.getType();
		
		if (type == addEntryUpdate()) {
			
			// An add needs both a chart ID and attributes, because the factory reads the creation
			// date from the attributes.
			if (id == null || attr == null)
				throw new NullPointerException("Illegal KU_addchart update: " + evt);
			
			Object obj = evt.getValue();
			String name = (obj != null) ? obj.toString() : "";
			
			ChartListEntry newEntry = factory.createListEntry(name,id,evt.getAttributes());
			add(newEntry);
			
		} else if (type == removeEntryUpdate()) {
			
			removeID(id);
			
		} else if (type == renameEntryUpdate()) {
			
			Object val = evt.getValue();
			String name = (val != null) ? val.toString() : "";
			rename(id,name);
			
		} else {
			/*
			 * Handle possible dataset add/remove/change at this
			 * point.
			 */
			ChartListEntry entry = findID(id);
			// Data set updates for a chart that is not in the list are logged and dropped.
			if (entry != null) {
				Object v = evt.getValue();
				if (v != null) {
					if (type == KaliUpdate.ADD_CHART_DATASET) {
						if (v instanceof List) {
							List<ChartDataSet> datasets = (List<ChartDataSet>)v;
							for (ChartDataSet dataset : datasets) {
								entry.addDataSet(dataset);
							}
						} else {
							CDebug.warn("ChartList","Invalid value for KU_addchartdataset:\n" + evt);
						}
					} else if (type == KaliUpdate.REMOVE_CHART_DATASET) {
						// The value holds data set IDs separated by commas; for example, "a,b"
						// removes a and then b. Each ID is passed as a String.
						String idList = v.toString();
                        for (String rem : idList.split(",")) {
                            entry.removeDataSet(rem);
                        }
					} else if (type == KaliUpdate.CHANGE_CHART_DATASET) {
						if (v instanceof List) {
							List<ChartDataSet> datasets = (List<ChartDataSet>)v;
							for (ChartDataSet dataset : datasets) {
								entry.replaceDataSet(dataset);
							}
						} else {
							CDebug.warn("ChartList","Invalid value for KU_changechartdataset:\n" + evt);
						}
					}
				} else {
					CDebug.warn("ChartList", "Empty ChartList event:\n" + evt);
				}

			} else {
				CDebug.warn("ChartList", "Cannot find chart for id: " + id + " for event\n" + evt);
			}
		}
	}
	
	/**
	 * Replaces the contents of this list with the charts
	 * of the event, adding them in sorted order.
	 * 
	 */
	@Override
	protected void setList(KaliEvent evt) {
		// This also clears both maps before the list is rebuilt.
		removeAll();
		int index;
		
		List<ChartListEntry> newEntries = (List<ChartListEntry>)evt.getValue();
		if (newEntries != null) {
			ChartListEntry newEntry;
			List<ChartListEntry> added = new ArrayList<ChartListEntry>(newEntries.size());
			
			for (int i = 0, len = newEntries.size(); i < len; i++) {
				boolean add = false;
				newEntry = newEntries.get(i);
				// The lock is taken for each entry in turn, so other threads can run between
				// entries.
				synchronized (getLock()) {
					index = indexOf(newEntry);
					if (index < 0) {
						index = -(index + 1);
						children.add(index,newEntry);
						add = children.get(index) == newEntry;
						if (add) {
							addChart(newEntry);
						}
					}
				}
				if (add) {
					added.add(newEntry);
					newEntry.pushList(this);
				}
			}
			
			// This empties the list the event carries.
			newEntries.clear();
			
			// One event covers every added entry; for example, 3 entries give the interval 0..2.
			index = added.size() - 1;
			if (index >= 0) {
			    fireIntervalAdded(this,0,index, added.toArray(new ChartListEntry[added.size()]));
			}
		}
	}
	
	@Override
	protected int addEntryUpdate() {
		return KaliUpdate.ADD_CHART;
	}
	
	@Override
	protected int removeEntryUpdate() {
		return KaliUpdate.REMOVE_CHART;
	}
	
	@Override
	protected int renameEntryUpdate() {
		return KaliUpdate.RENAME_CHART;
	}
	
	/*
	 ******************************************************************************
	 * DATA SET MANAGEMENT
	 ******************************************************************************
	 */

	protected void addChart(ChartListEntry newEntry) {
		KaliList<ChartDataSet> datasets = newEntry.getDataSetInfoList();
		if (datasets != null) {
			/*
			 * Add a listener which will dynamically add data sets to path map
			 * as they are added to their respective chart lists.
			 */
			datasets.addListDataListener(datasetListener);
			
			Object chartID = newEntry.getID();
			for (ChartDataSet dataset : newEntry.getDataSetInfoList()) {
				addDataSet(chartID, dataset);
			}
		}
	}
	
	protected void removeChart(ChartListEntry oldEntry) {
		KaliList<ChartDataSet> datasets = oldEntry.getDataSetInfoList();
		if (datasets != null) {
			/*
			 * If chart is removed, do not dynamically remove data sets.
			 */
			datasets.removeListDataListener(datasetListener);
			
			Object chartID = oldEntry.getID();
			for (ChartDataSet dataset : datasets) {
				removeDataSet(chartID, dataset);
			}
		}
	}
	
	/**
	 * A data set ID can belong to several charts, and each chart ID is recorded. A null target is
	 * stored under a null key.
	 */
	protected void addDataSet(Object chartID, ChartDataSet dataset) {
		Object datasetID = dataset.getID();
		Set<Object> IDs;
		
		/*
		 * Put this data set into the data set to chart map.
		 */
		IDs = datasetChartsMap.get(datasetID);
		if (IDs == null) {
			IDs = new HashSet<Object>(4);
			datasetChartsMap.put(datasetID, IDs);
		}
		IDs.add(chartID);
		
		/*
		 * Put this data set into the source to data set map.
		 */
		Object targetID = dataset.getTarget();
		IDs = sourceDatasetsMap.get(targetID);
		if (IDs == null) {
			IDs = new HashSet<Object>(4);
			sourceDatasetsMap.put(targetID, IDs);
		}
		IDs.add(datasetID);
		
		
		/*
		 * Put this data set into the source to data set map a second time
		 * if a graph is the target of this data set.
		 */
		targetID = dataset.getGraphTarget();
		if (targetID != null) {
			IDs = sourceDatasetsMap.get(targetID);
			if (IDs == null) {
				IDs = new HashSet<Object>(4);
				sourceDatasetsMap.put(targetID, IDs);
			}
			IDs.add(datasetID);
		}
	}
	
	protected void removeDataSet(Object chartID, ChartDataSet dataset) {
		Object datasetID = dataset.getID();
		Set<Object> IDs = datasetChartsMap.get(datasetID);
		
		if (IDs != null) {
			
			IDs.remove(chartID);
			
			// Source entries are dropped only when no chart lists the data set any more.
			if (IDs.isEmpty()) {
				/*
				 * There are no more charts listing this data set, so
				 * we can remove it from the data set to chart map.
				 */
				datasetChartsMap.remove(datasetID);
				
				/*
				 * since there are no more charts listing this data set,
				 * we can remove this data set from the target map too.
				 */
				Object targetID = dataset.getTarget();
				IDs = sourceDatasetsMap.get(targetID);
				if (IDs != null) {
					IDs.remove(datasetID);
					
					if (IDs.isEmpty()) {
						sourceDatasetsMap.remove(targetID);
					}
				}
				
				/*
				 * Do a second removal from the target map in case a
				 * graph target had been specified.
				 */
				targetID = dataset.getGraphTarget();
				if (targetID != null) {
					IDs = sourceDatasetsMap.get(targetID);
					if (IDs != null) {
						IDs.remove(datasetID);

						if (IDs.isEmpty()) {
							sourceDatasetsMap.remove(targetID);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The chart ID is taken from each data set's path, which is the chart ID converted to a
	 * string.
	 */
	private class DatasetListener implements ListDataListener {
		public void contentsChanged(ListDataEvent e) {
			// do nothing.
		}
		
		public void intervalAdded(ListDataEvent e) {
			ChartDataSet[] entries = null;
			
			if (e instanceof DetailedListEvent) {
				Object[] objs = ((DetailedListEvent)e).getEntries();
				// The attached entries are used only when they form a ChartDataSet[]. Otherwise
				// the added range is read back from the source list.
				if (ChartDataSet[].class.isAssignableFrom(objs.getClass())) {
					entries = (ChartDataSet[])objs;
				}
			}
			
			if (entries != null) {
				for (ListEntry entry : entries) {
					ChartDataSet dataset = (ChartDataSet)entry;
					Object chartID = dataset.getPath();
					addDataSet(chartID, dataset);
				}
			} else {
				ListModel parentList = (ListModel)e.getSource();
				
				int start = e.getIndex0();
				int end = e.getIndex1();
				// The two indexes can arrive in either order, so they are swapped to loop from low
				// to high.
				if (end < start) {
					int temp = start;
					start = end;
					end = temp;
				}
				
				for (int i = start; i <= end; i++) {
					ChartDataSet dataset = (ChartDataSet)parentList.getElementAt(i);
					addDataSet(dataset.getPath(), dataset);
				}
			}
		}

		public void intervalRemoved(ListDataEvent e) {
			ChartDataSet[] entries = null;
			
			if (e instanceof DetailedListEvent) {
				Object[] objs = ((DetailedListEvent)e).getEntries();
				if (ChartDataSet[].class.isAssignableFrom(objs.getClass())) {
					entries = (ChartDataSet[])objs;
				}
			}
			
			// Removals are tracked only from detailed events that carry the removed data sets.
			if (entries != null) {
				for (ListEntry entry : entries) {
					ChartDataSet dataset = (ChartDataSet)entry;
					removeDataSet(dataset.getPath(), dataset);
				}
			}
		}
	}
}
