/*
 * Turns a device list into a filtered tree table in which each entry is a row with nine columns.
 * Rows that fail the current filter are not deleted: the root node moves them into a separate
 * hidden list and can show them again later. The model's filter setters pass status and
 * acknowledgement choices to the root. The root joins them with the DeviceFilter combinators into
 * one filter and then re-sorts its children into visible and hidden. A DeviceFilterCounter listens
 * to the same list and keeps sets of device IDs per status and per acked/unacked state, telling
 * CountListeners when a set's size changes. setListModel keeps the tree and the counter attached
 * to one list, and when excludeDetectionMap returns true, detection-map entries are left out of
 * both.
 */
package com.dalteren.intermapper.vertexlist;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.DetailedListEvent;
import com.dalteren.gui.swing.DetailedListModel;
import com.dalteren.gui.swing.treetable.ListTreeTableModel;
import com.dalteren.gui.swing.treetable.TreeTableModel;
import com.dalteren.intermapper.KaliList;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.TreeListEntry;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.net.IMConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class FilteredDeviceTreeTableModel extends DeviceTreeTableModel {

	/**
	 * True only when a server connection exists and it reports this map as a detection map; with
	 * no connection, as after the no-argument constructor, no map counts as one.
	 */
	private boolean isDetectionMap(Object mapId) {
		return serverConnection != null && serverConnection.isDetectionMap(mapId);
	}
	/**
	 * Only DeviceListEntry rows are tested, and their map is read through the AlertableListEntry
	 * view of the entry; any other entry gives false.
	 */
	private boolean isDetectionMap(ListEntry e) {
		return e instanceof DeviceListEntry && isDetectionMap(((AlertableListEntry)e).getMap());
	}
	
	/**
	 * Column indices. They also index COLUMN_NAMES and pick the branches in getColumnClass and
	 * getValueFrom, so they must stay contiguous from zero.
	 */
	public static final int STATUS_COLUMN          = 0;
	public static final int NAME_COLUMN            = 1;
	public static final int CONDITION_COLUMN       = 2;
	public static final int CONDITION_DATE_COLUMN  = 3;
	public static final int PREV_COND_COLUMN       = 4;
	public static final int PREV_COND_DATE_COLUMN  = 5;
	public static final int PROBE_COLUMN           = 6;
	public static final int ADDRESS_COLUMN         = 7;
	public static final int POLL_INTERVAL_COLUMN   = 8;
	
	/**
	 * Sizes COLUMN_NAMES. A column added after POLL_INTERVAL_COLUMN must be returned here, or the
	 * name array is one slot short and getColumnCount is wrong.
	 */
	protected static final int getLastColumnIndex() {
		return POLL_INTERVAL_COLUMN;
	}
	protected static final String COLUMN_NAMES[] = new String[getLastColumnIndex()+1];
	static
	{
		// The status column header is a single space rather than a localized label.
		COLUMN_NAMES[STATUS_COLUMN] = " ";
		COLUMN_NAMES[NAME_COLUMN] = GUIResources.getText("column", "Name");
		COLUMN_NAMES[CONDITION_COLUMN] = GUIResources.getText("column", "Condition");
		COLUMN_NAMES[CONDITION_DATE_COLUMN] = GUIResources.getText("column", "Condition Time");
		COLUMN_NAMES[PREV_COND_COLUMN] = GUIResources.getText("column", "Previous Condition");
		COLUMN_NAMES[PREV_COND_DATE_COLUMN] = GUIResources.getText("column", "Previous Time");
		COLUMN_NAMES[PROBE_COLUMN] = GUIResources.getText("column", "Probe Type");
		COLUMN_NAMES[ADDRESS_COLUMN] = GUIResources.getText("column", "Address");
		COLUMN_NAMES[POLL_INTERVAL_COLUMN] = GUIResources.getText("column", "Poll Interval");
	}
	
	/**
	 * Built in the constructor before setListModel runs, because setListModel hands the new list
	 * to it.
	 */
	protected final DeviceFilterCounter filterCounter;
	private final IMConnection serverConnection;
	
	public FilteredDeviceTreeTableModel() {
		this(new DeviceList(), null);
	}
	
	/**
	 * The superclass starts with no list. serverConnection and filterCounter are assigned first so
	 * that setListModel, createRootNode and the counter's initial count can use them.
	 */
	public FilteredDeviceTreeTableModel(DetailedListModel<DeviceListEntry> dlm, IMConnection serverConnection) {
		super(null);
		this.serverConnection = serverConnection;
		this.filterCounter = createFilterCounter();
		setListModel(dlm);
	}
	
	@Override
	public final void setListModel(ListModel newModel) {
		// Only KaliList models or null are taken; any other ListModel is ignored and the current
		// model stays. Passing the model already in use does nothing, so the tree is not rebuilt
		// and nothing is recounted.
		if( newModel instanceof KaliList<?> || newModel==null )
		{
			if(newModel != getListModel())
			{
				super.setListModel(newModel);
				// Reads the model back from the superclass. After setListModel(null) this is null,
				// and the counter then detaches from its old list.
				KaliList<DeviceListEntry> listModel = (KaliList<DeviceListEntry>)getListModel();
				filterCounter.setParentModel(listModel);
			}
		}
	}
	
	@Override
	public int getColumnCount() {return COLUMN_NAMES.length;}
	
	@Override
	public String getColumnName(int col)
	{
		return COLUMN_NAMES[col];
	}
	
	@Override
	public boolean isCellEditable( Object node, int column ) {
		// The poll interval column is opened for editing even where the superclass refuses, but
		// only while its current value is a Number other than Integer.MIN_VALUE; a null or
		// non-numeric value keeps it read-only.
		boolean columnIsEditable = super.isCellEditable( node, column );
		if (!columnIsEditable) {
			if (column == POLL_INTERVAL_COLUMN) {
	            Object pollValue = getValueAt(node, column);
    	        if (pollValue instanceof Number) {
					columnIsEditable = ((Number)pollValue).intValue() != Integer.MIN_VALUE;
				}
			}
		}
		return columnIsEditable;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		Class<?> value;
		switch( columnIndex )
		{
			case STATUS_COLUMN:
				value = Short.class;
				break;
			case NAME_COLUMN:
				// TreeTableModel.class marks the name column as the one that draws the tree.
				value = TreeTableModel.class;
				break;
			case CONDITION_DATE_COLUMN:
			case PREV_COND_DATE_COLUMN:
				value = Long.class;
				break;
			case POLL_INTERVAL_COLUMN:
				value = Integer.class;
				break;
			default:
				value = String.class;
		}
		return value;
	}

    /**
     * Maps a column index to the matching DeviceListEntry getter; any index outside 0..8 gives
     * null.
     */
    protected final Object getValueFrom(DeviceListEntry deviceInfo, int columnIndex)
    {
        Object value;
        switch (columnIndex) {
			case STATUS_COLUMN:
				value = deviceInfo.getStatusWithAck();
				break;
			case NAME_COLUMN:
				value = deviceInfo.getName();
				break;
			case CONDITION_COLUMN:
				value = deviceInfo.getCondition();
				break;
			case CONDITION_DATE_COLUMN:
				value = deviceInfo.getConditionTime();
				break;
			case PREV_COND_COLUMN:
				value = deviceInfo.getPreviousCondition();
				break;
			case PREV_COND_DATE_COLUMN:
				value = deviceInfo.getPreviousConditionTime();
				break;
			case PROBE_COLUMN:
				value = deviceInfo.getProbe();
				break;
			case ADDRESS_COLUMN:
				value = deviceInfo.getAddress();
				break;
			case POLL_INTERVAL_COLUMN:
				value = deviceInfo.getPollInterval();
				break;
			default:
				value = null;
				break;
		}
        return value;
    }

	@Override
	public Object getValueAt(Object node, int columnIndex)
	{
		// The superclass value is taken as the node's ListEntry. Entries that are not
		// DeviceListEntry, and null, give null in every column.
		ListEntry entry = (ListEntry)super.getValueAt(node, columnIndex);
		return entry instanceof DeviceListEntry ? getValueFrom((DeviceListEntry)entry, columnIndex) : null;
	}

	/** Invoked by JTreeTable when TreeTable is edited.	*/
	@Override
	public void setValueAt( Object aValue, Object node, int columnIndex )
	{
		// Only poll interval edits are applied; column 0 and null values are ignored. A value that
		// is not a Number is stored as -1. A tree event fires only when the stored value really
		// changes, so editing 60 to 60 fires nothing.
		if( columnIndex > 0 && aValue != null )
		{
			TreeNode treeNode = (TreeNode)node;
			ListEntry entry = getListEntry( treeNode );
			if( entry instanceof DeviceListEntry ) {
				DeviceListEntry e = (DeviceListEntry)entry;
				if( columnIndex == POLL_INTERVAL_COLUMN ) {
					int newPollInterval;
					if( aValue instanceof Number ) {
						newPollInterval = ((Number)aValue).intValue();
					}
					else {
						newPollInterval = -1;
					}
					int oldPollInterval = e.getPollInterval();
					if( oldPollInterval != newPollInterval ) {
						e.setPollInterval( newPollInterval );
						// Tell listeners that this node has been changed
						fireTreeNodeChanged( treeNode );
					}
				}
			}
		}
	}

	/**
	 * Goes through the root's remove override, so a hidden child leaves hiddenChildren rather than
	 * the visible children.
	 */
	public void removeNode(MutableTreeNode aChild) {
		DeviceListTreeRootNode rootNode = (DeviceListTreeRootNode)getRoot();
		rootNode.remove(aChild);
	}
	
	
	
	/**
	 * This and the other filter methods cast the root to DeviceListTreeRootNode, which
	 * createRootNode is the one to build.
	 */
	public boolean isStatusFiltered()
	{
		DeviceListTreeRootNode rootNode = (DeviceListTreeRootNode)getRoot();
		return rootNode.isStatusFiltered();
	}
	public boolean isAckFiltered() {
		DeviceListTreeRootNode rootNode = (DeviceListTreeRootNode)getRoot();
		return rootNode.isAckFiltered();
	}
	
	
	/**
	 * The count listener and count methods below delegate straight to filterCounter.
	 */
	public void addStatusCountListener(int status, CountListener l) {
		filterCounter.addDeviceStatusListener(status, l);
	}
	public void removeStatusCountListener(int status, CountListener l) {
		filterCounter.removeDeviceStatusListener(status, l);
	}
	/**
	 * checkModel true rebuilds every set from the list before counting; false reads the current
	 * set after pruning it.
	 */
	public int getDeviceStatusCount(int status, boolean checkModel) {
		return filterCounter.getDeviceStatusCount(status, checkModel);
	}
	public int getDeviceStatusCount(int status) {
		return filterCounter.getDeviceStatusCount(status, false);
	}
	public int getDeviceAckCount(boolean ack) {
		return filterCounter.getDeviceAckCount(ack);
	}
	public void addAckCountListener(boolean ack, CountListener l) {
		filterCounter.addDeviceAckListener(ack, l);
	}
	/**
	 * See DeviceFilterCounter.getDeviceStatusCounts for the layout of counts and the meaning of
	 * the result.
	 */
	public boolean getDeviceStatusCounts(int[] counts, int ACK_STATUS_INDEX, boolean refreshModel) {
		return filterCounter.getDeviceStatusCounts(counts, ACK_STATUS_INDEX, refreshModel);
	}	
	public void removeAckCountListener(boolean ack, CountListener l) {
		filterCounter.removeDeviceAckListener(ack, l);
	}
	/**
	 * Forwards a full recount. When source is a Device, a matching entry's ack flag is synced
	 * before counting, and supressEvent keeps listeners silent.
	 */
	public void doCheckModel(Object source, boolean checkAck, boolean supressEvent) {
		filterCounter.checkModel(source, checkAck, supressEvent);
	}
	
	
	
	
	
	/**
	 * null turns the ack filter off. The counter then gets the root's resulting AckFilter, null or
	 * a shared instance, so status counts follow the same ack rule as the tree.
	 */
	public void setAckFilter(Boolean acked) {
		DeviceListTreeRootNode rootNode = (DeviceListTreeRootNode)getRoot();
		if( acked == null )
			rootNode.removeAckFilter();
		else
			rootNode.setAckFilter(acked);
		filterCounter.setAckFilter(rootNode.ackFilter);
	}
	
	public void addStatusFilter( int status ) {
		this.addStatusFilter(status, true);
	}
	
	/**
	 * addList true adds this status to those already shown; false replaces the selection with this
	 * one status. Nothing changes if the status is already selected.
	 */
	public void addStatusFilter(int status, boolean addList) {
		DeviceListTreeRootNode rootNode = (DeviceListTreeRootNode)getRoot();
		rootNode.addStatusFilter(status, addList);
	}
	
	public void removeStatusFilter( int status )
	{
		DeviceListTreeRootNode rootNode = (DeviceListTreeRootNode)getRoot();
		rootNode.removeStatusFilter(status);
	}
	
	@Override
	protected TreeNode createRootNode(ListModel list, String path) {
		DeviceListTreeRootNode n = new DeviceListTreeRootNode((DeviceList)list, path);
		lastRootNode = n;
		return n;
	}
	
	private DeviceListTreeRootNode lastRootNode;
	/**
	 * Re-checks the last root's children on the Swing event thread, without showing everything;
	 * before any root exists it does nothing.
	 */
	public void applyFilter() {
		if(lastRootNode != null) {
			final boolean showAll = false;
			final DeviceListTreeRootNode n = lastRootNode;
			SwingUtilities.invokeLater(() -> n.refreshVisibility(showAll));
		}
	}
	
	/**
	 * Hook for subclasses to supply their own counter. It runs from the constructor, before any
	 * subclass field initialisers.
	 */
	protected DeviceFilterCounter createFilterCounter() {
		return new DeviceFilterCounter();
	}
	
	/**
	 * When true, detection-map entries are hidden in the tree and left out of counts, and clearing
	 * the filter does not simply bring back every hidden child.
	 */
	protected boolean excludeDetectionMap() {
		return true;
	}
	
	/**
	 * Root that keeps filtered-out children in hiddenChildren instead of children. Hidden nodes
	 * keep this root as their parent, so they can be shown again without being rebuilt.
	 */
	private final class DeviceListTreeRootNode extends DeviceTreeTableModel.AbstractDeviceTreeRootNode
	{
		private final StatusFilter statusFilter;
		
		/** Root can only have one filter.	One way	to do AND	is by using AndFilter. */
		private DeviceFilter filter;
	
		/** null for off, otherwise true/false to show only acked/unacked statuses. */
		private AckFilter ackFilter;
		
		/**
		 * Created on first use. The nodes in it have this root as parent but are not in children.
		 */
		private List<TreeNode> hiddenChildren;

		protected DeviceListTreeRootNode(final DeviceList list, final String sep) {
			super(list, sep);
			statusFilter = new StatusFilter();
			filter = DeviceFilter.NOOP;
			ackFilter = null;
		}

		/**
		 * Turns a list change into tree events. Visible entries that still pass are reported
		 * changed, and those that now fail are reported removed. Hidden ones that now pass are
		 * reported inserted, and entries found in neither place are re-parented through
		 * pathChanged.
		 */
		@Override
		public void contentsChanged(ListDataEvent e) {
			
			// Extract the original event
			final Object entries[];
			if( e instanceof DetailedListEvent ) {
				entries = ((DetailedListEvent)e).getEntries();
			}
			else {
				if( e != null ) {
					int first = e.getIndex0();
					int last = e.getIndex1();
					// Index0 and Index1 may come in either order; for example 5 and 2 read
					// elements 2 to 5 into a four-slot array.
					if( first > last ) {
						int tmp = last;
						last = first;
						first = tmp;
					}
					entries = new Object[(last-first)+1];
					ListModel list = (ListModel)e.getSource();
					for( int i = first; i <=last; i++ ) {
						entries[i - first] = list.getElementAt(i);
					}
				}
				else {
					entries = new Object[0];
				}
			}
			
			// For the list of entries, try to update the model
			TreeModelEventPrototype changedNodes = null, hideNodes = null, showNodes = null;
			final List<DeviceListEntry> changePath = new LinkedList<DeviceListEntry>();
			for( Object obj : entries ) {
				DeviceListEntry entry = (DeviceListEntry)obj;
				TreeNode node = this.getNode(entry);
				if( node != null ) {
					// Entry is shown in tree
					final TreeNode parentNode = node.getParent();
					// Member probes are reported changed without consulting the filter, so this
					// method never reports one as hidden.
					if( entry.isMemberProbe() ) {
						if( changedNodes == null ) {
							changedNodes = new TreeModelEventPrototype(getRoot());
						}
						changedNodes.getChildEvent(parentNode).addChild(node);
					}
					else if( filter.include(entry) ) {
						if( changedNodes == null ) {
							changedNodes = new TreeModelEventPrototype(getRoot());
						}
						changedNodes.getChildEvent(parentNode).addChild(node);
					}
					else {
						// An entry that no longer passes only gets a removal event here; moving
						// its node into hiddenChildren is left to refreshVisibility.
						if( parentNode != null ) {
							int index = parentNode.getIndex(node);
							if( index >= 0 ) {
								if( hideNodes == null )
									hideNodes = new TreeModelEventPrototype(getRoot());
								hideNodes.getChildEvent(parentNode).addChild(node);
							}
						}
					}
				}
				else {
					// Member probes are looked up by path and other entries by ID, and findChild
					// searches only hidden nodes.
					Object entryID = entry.getID();
					Object path;
					if( entry.isMemberProbe() ) {
						path = entry.getPath();
					}
					else {
						path = entryID;
					}
					node = findChild(path);
					if( node != null ) {
						// Entry is hidden or not yet in the tree
						if( ! entry.isMemberProbe() ) {
							boolean valid = isValidEntry(entry);
							if( valid ) {
								if( showNodes == null )
									showNodes = new TreeModelEventPrototype(getRoot());
								final TreeNode parentNode = node.getParent();
								showNodes.getChildEvent(parentNode).addChild(node);
							}
						}
					}
					else {
						// Found neither in the tree nor among hidden nodes; pathChanged re-parents
						// it after the events below have fired.
						changePath.add( entry );
					}
				}
			}
			// Events fire in a fixed order: changed, then removed, then inserted, and the path
			// moves come last.
			if( changedNodes != null ) {
				fireNodesChanged(changedNodes);
			}
			if( hideNodes != null ) {
				fireNodesRemoved(hideNodes);
			}
			if( showNodes != null ) {
				fireNodesInserted(showNodes);
			}
			for( DeviceListEntry dle : changePath ) {
				pathChanged(dle);
			}
		}
		
		@Override
		public void insert(MutableTreeNode child, int index) {
			DeviceListEntry entry = (DeviceListEntry)getListEntry(child);
			if( entry == null || isValidEntry(entry) ) {
				super.insert( child, getChildCount() );
			}
			else {
				MutableTreeNode oldParent = (MutableTreeNode)child.getParent();
				if( oldParent != null ) oldParent.remove(child);
				child.setParent(this);
				if( hiddenChildren == null ) hiddenChildren = new ArrayList<TreeNode>(getChildCount()+1);
				hiddenChildren.add(child);
			}
		}
		
		@Override
		public void remove(MutableTreeNode aChild) {
			// A hidden node is only dropped from hiddenChildren; any other node goes through
			// normal removal and has its parent cleared.
			if( hiddenChildren == null || ! hiddenChildren.remove(aChild) ) {
				super.remove(aChild);
				aChild.setParent(null);
			}
		}

		/**
		 * showAll true moves every hidden child back into children without checking it. Otherwise
		 * there are three passes: collect the visible children that now fail, bring back the
		 * hidden ones that now pass, then hide the collected ones. Either way a structure change
		 * for the root is fired so that views reload.
		 */
		private void refreshVisibility(boolean showAll) {
			if( showAll ) {
				if( hiddenChildren != null ) {
					// children is the inherited child vector and can be null while the root has no
					// children.
					if( children == null ) {
						children = new Vector<TreeNode>( hiddenChildren.size() );
					}
					@SuppressWarnings("unchecked")
					Vector<TreeNode> tmpVector = children;
					tmpVector.addAll(hiddenChildren);
					hiddenChildren.clear();
				}
			}
			else {
				// Nodes are collected first, because removing them from children while enumerating
				// it would disturb the enumeration.
				List<TreeNode> newlyHidden = new LinkedList<TreeNode>();
				Enumeration<TreeNode> visibleChildren = children();
				while( visibleChildren.hasMoreElements() ) {
					TreeNode node = visibleChildren.nextElement();
					ListEntry entry = getListEntry(node);
					// entry==null prevents (temporary) FolderNodes from being hidden
					if( entry != null && ! isValidEntry(entry) ) {
						newlyHidden.add( node );
					}
				}
				
				if( hiddenChildren != null ) {
					if( children == null ) {
						children = new Vector<TreeNode>( hiddenChildren.size() );
					}
					@SuppressWarnings("unchecked")
					Vector<TreeNode> tmpVector = children;
					Iterator<TreeNode> hiddenItr = hiddenChildren.iterator();
					while( hiddenItr.hasNext() ) {
						TreeNode node = hiddenItr.next();
						ListEntry entry = getListEntry(node);
						if( entry != null && isValidEntry(entry) ) {
							// Children that are shown again go to the end of children, so their
							// order can differ from before they were hidden.
							tmpVector.add(node);
							hiddenItr.remove();
						}
					}
				}
				
				if(!newlyHidden.isEmpty()) {
					if( hiddenChildren == null ) hiddenChildren = new ArrayList<TreeNode>(children.size() + 1);
					for( TreeNode hiddenChild : newlyHidden ) {
						if(children != null) children.remove(hiddenChild);
						hiddenChildren.add(hiddenChild);
					}
				}
			}
			FilteredDeviceTreeTableModel.this.fireTreeStructureChanged(FilteredDeviceTreeTableModel.this, ListTreeTableModel.getPath(this), null, new TreeNode[] { this });
		}
		
		/**
		 * null means NOOP. The test is by identity; filterChanged builds a new object whenever any
		 * filter is active, so each such call refreshes. All children are shown only when the
		 * filter is cleared and detection maps are not excluded.
		 */
		public final void setFilter(DeviceFilter df) {
			DeviceFilter newFilter = df != null ? df : DeviceFilter.NOOP;
			if( newFilter != filter ) {
				final boolean showAll = newFilter == DeviceFilter.NOOP && ! FilteredDeviceTreeTableModel.this.excludeDetectionMap();
				filter = newFilter;
				refreshVisibility(showAll);
			}
		}
		
		public void addStatusFilter( int status, boolean add )
		{
			// status must be in 0..7, since StatusFilter holds eight flags and other values throw
			// ArrayIndexOutOfBoundsException.
			if( ! statusFilter.isFiltered(status) )
			{
				if( add )
					statusFilter.addFilter(status);
				else
					statusFilter.setFilter(status);
				filterChanged();
			}
		}
		
		public void removeStatusFilter( int status )
		{
			if( statusFilter.isFiltered(status) )
			{
				statusFilter.removeFilter(status);
				filterChanged();
			}
		}
		public boolean isStatusFiltered() {
			return ! statusFilter.isEmpty();
		}
		/**
		 * acked true shows only acked or maintenance entries. The status filter is switched to
		 * match, so it stops dropping acked entries while acked ones are wanted.
		 */
		public void setAckFilter(boolean acked) {
			if( ackFilter == null || ackFilter.acked() != acked )
			{
				ackFilter = DeviceFilter.getAckFilter(acked);
				if( statusFilter != null )
				{
					boolean showAcked = false;
					if( ackFilter != null )
					{
						showAcked = ackFilter.acked();
					}
					statusFilter.setAckedFilterOn(showAcked);
				}
				filterChanged();
			}
		}
		public void removeAckFilter()
		{
			if( ackFilter != null )
			{
				ackFilter = null;
				filterChanged();
			}
		}
		public boolean isAckFiltered() { return ackFilter != null; }
		
		/**
		 * An entry is valid when detection maps are not excluded or it is not on one, and it also
		 * passes the current filter.
		 */
		private boolean isValidEntry(DeviceListEntry d)
		{
			return
				(! FilteredDeviceTreeTableModel.this.excludeDetectionMap() || ! isDetectionMap(d)) &&
				(filter == null || filter.include(d));
		}
		
		@Override
		public final boolean isValidEntry(ListEntry entry) {
			return entry instanceof DeviceListEntry ? isValidEntry((DeviceListEntry)entry) : super.isValidEntry(entry);
		}
		
		/**
		 * Hidden children are detached first, and super.removeAll then clears the visible ones.
		 * Their parent is this root, so each remove goes through the override above and shrinks
		 * hiddenChildren during the loop, which is why the walk runs from the end.
		 */
		@Override
		protected void removeAll()
		{
			if( hiddenChildren != null )
			{
				for( int i=hiddenChildren.size()-1; i >= 0; i-- )
				{
					TreeNode hiddenChild = hiddenChildren.get(i);
					if(hiddenChild != null) {
						TreeNode parentNode = hiddenChild.getParent();
						if(parentNode instanceof MutableTreeNode) {
							((MutableTreeNode)parentNode).remove((MutableTreeNode)hiddenChild);
						}
					}
				}
				hiddenChildren.clear();
			}
			super.removeAll();
		}
		
		/**
		 * Superclass callback: a node it reports removed is kept as hidden so that it can reappear
		 * later.
		 */
		@Override
		protected void removedNode(TreeNode node)
		{
			if( hiddenChildren == null ) hiddenChildren = new ArrayList<TreeNode>(children.size()+1);
			hiddenChildren.add(node);
		}

		/**
		 * A node that is inserted again is no longer counted as hidden.
		 */
		@Override
		protected void insertedNode(TreeNode node)
		{
			if( hiddenChildren != null )
				hiddenChildren.remove(node);
		}
		
		/**
		 * Builds the combined filter as NOOP AND ack AND status, then AND NOT member probe when
		 * either part was added. For example, the unacked filter plus status 3 gives
		 * NOOP∧unacked∧status∧¬memberProbe. With nothing set it stays NOOP, so setFilter may show
		 * all children.
		 */
		private void filterChanged()
		{
			// Both types of filters off by default
			DeviceFilter deviceFilter = DeviceFilter.NOOP;
			
			// null signifies all
			if(ackFilter != null)
				deviceFilter = deviceFilter.and(ackFilter);
			
			if( ! statusFilter.isEmpty() )
				deviceFilter = deviceFilter.and(statusFilter);
			
			if(deviceFilter != DeviceFilter.NOOP)
				deviceFilter = deviceFilter.and( DeviceFilter.notFilter( new MemberProbeFilter() ) );
				
			if( statusFilter != null )
			{
				boolean showAcked = ackFilter!=null && ackFilter.acked();
				statusFilter.setAckedFilterOn(showAcked);
			}
			
			setFilter(deviceFilter);
		}

		@Override
		protected TreeNode findChild(Object id) {
			TreeNode found = null;
			if( id != null && hiddenChildren != null ) {
				for( TreeNode child : hiddenChildren ) {
					if( child != null && id.equals(((DeviceTreeNode)child).getID()) ) {
						found = child;
						break;
					}
				}
			}
			return found;
		}

		/**
		 * Moves a node whose path changed. Member probes go under the node at their new path,
		 * visible or hidden, and other entries go under the root. A removal event fires only if
		 * the old spot was visible, then addNode inserts the node under the new path.
		 */
		private void pathChanged(TreeListEntry entry) {
			TreeNode node = findID(this, entry.getID());
			if( node != null ) {
				String newPath = entry.getPath();
				TreeNode oldParent = node.getParent();
				if( oldParent != null ) {
					TreeNode newParent;
					
					if( ((AlertableListEntry)entry).isMemberProbe() ) {
						newParent = this.getChildNode(this, newPath);
						if( newParent == null ) {
							newParent = findChild(newPath);
						}
					}
					else {
						newParent = this;
					}

					if( newParent != null && newParent.getAllowsChildren() ) {
						// if old parent != new parent
						if( oldParent != newParent ) {
							int index = oldParent.getIndex(node);
							if( node instanceof MutableTreeNode )
								((MutableTreeNode)node).removeFromParent();
							boolean wasVisible;
							// Under a non-root parent, visibility follows the parent's entry;
							// directly under the root it follows the entry itself.
							if( oldParent != this )
								wasVisible = isValidEntry(getListEntry(oldParent));
							else
								wasVisible = isValidEntry(entry);
							if( wasVisible ) {
								// A negative index means the node was not among the old parent's
								// visible children, so a structure change is fired instead of a
								// removal.
								if( index >= 0 )
									FilteredDeviceTreeTableModel.this.fireTreeNodesRemoved(FilteredDeviceTreeTableModel.this, ListTreeTableModel.getPath(oldParent), new int[] { index }, new TreeNode[] { node });
								else
									FilteredDeviceTreeTableModel.this.fireTreeStructureChanged(FilteredDeviceTreeTableModel.this, ListTreeTableModel.getPath(node), null, new TreeNode[] { node });
							}
							addNode((MutableTreeNode)node, newPath);
						}
					}
					else {
						CDebug.error("FilteredDeviceTreeTableModel", "Cannot find new parent for "+entry+" : "+newPath);
					}
				}
			}
		}
		
	}

	/**
	 * Base predicate with combinators. NOOP passes everything, stands for "no filter", and is
	 * compared by reference throughout.
	 */
	private abstract static class DeviceFilter
	{
		public static final DeviceFilter NOOP = new DeviceFilter(){
			public final boolean include(DeviceListEntry entry) { return true; }
		};
		
		/**
		 * Shared instances, so ack filters can be compared by identity in the root and the
		 * counter.
		 */
		public static final AckFilter ACK_FILTER;
		public static final AckFilter UNACK_FILTER;
		static {
			ACK_FILTER = new AckFilter(true);
			UNACK_FILTER = new AckFilter(false);
		}
		
		/**
		 * Both operands must be non-null. AndFilter reuses these fields and only overrides
		 * include, and both forms short-circuit.
		 */
		private static class OrFilter extends DeviceFilter
		{
			protected final DeviceFilter filter1;
			protected final DeviceFilter filter2;
			OrFilter(DeviceFilter f1, DeviceFilter f2) {
				if( f1 != null && f2 != null ) {
					filter1 = f1;
					filter2 = f2;
				}
				else {
					throw new IllegalArgumentException("Filter must be non-null");
				}
			}
			@Override
			public boolean include(DeviceListEntry entry) { return filter1.include(entry) || filter2.include(entry); }
		}
		
		private static class AndFilter extends OrFilter
		{
			AndFilter(DeviceFilter f1, DeviceFilter f2) { super(f1, f2); }
			@Override
			public boolean include(DeviceListEntry entry) { return filter1.include(entry) && filter2.include(entry); }
		}

		private static class NotFilter extends DeviceFilter
		{
			private final DeviceFilter filter;
			NotFilter(DeviceFilter f) {
				if( f != null ) {
					filter = f;
				}
				else {
					throw new IllegalArgumentException("filter must be non-null");
				}
			}
			@Override
			public boolean include(DeviceListEntry entry) { return ! filter.include(entry); }
		}
		
		public static DeviceFilter orFilter( DeviceFilter f1, DeviceFilter f2 ) { return new OrFilter(f1, f2); }
		public static DeviceFilter andFilter( DeviceFilter f1, DeviceFilter f2 ) { return new AndFilter(f1, f2); }
		public static DeviceFilter notFilter( DeviceFilter f1 ) { return new NotFilter(f1); }
		
		public static AckFilter getAckFilter(boolean acked) {
			return acked ? ACK_FILTER : UNACK_FILTER;
		}
		
		public abstract boolean include(DeviceListEntry entry);
		
		public final DeviceFilter or(DeviceFilter filter) { return orFilter(this, filter); }
		public final DeviceFilter and(DeviceFilter filter) { return andFilter(this, filter); }
		public final DeviceFilter not() { return notFilter(this); }
	}
	
	/**
	 * Counts devices for listeners. statusSets[s] holds the IDs with status s that pass the ack
	 * filter, and ackedDevices and unackedDevices split all counted IDs by their
	 * ack-or-maintenance state. Listeners get the new size after a set changes.
	 */
	public class DeviceFilterCounter implements ListDataListener {

		private final Set <Object>[] statusSets;
		private final List<CountListener>[] statusListeners;
		
		private Set<Object> ackedDevices;
		private List<CountListener> ackedListeners;

		private Set<Object> unackedDevices;
		private List<CountListener> unackedListeners;
		private AckFilter ackFilter = null ;
		private KaliList<DeviceListEntry> parentModel;
		/**
		 * Scratch space checkModel uses to compare each status set's size before and after a
		 * rebuild.
		 */
		private final int[] oldCounts;
		
		@SuppressWarnings("unchecked")
		protected DeviceFilterCounter() {
			// Eight status slots, matching StatusFilter's flags.
			statusSets = new Set[8];
			statusListeners = new List[8];
			oldCounts = new int[8];
		}
		
		/**
		 * Moves listener registration to the new list and rebuilds all counts, ack sets included.
		 */
		public void setParentModel( KaliList<DeviceListEntry> model ) {
			if( parentModel != model ) {
				if( parentModel != null )
					parentModel.removeListDataListener(this);
				parentModel = model;
				if( parentModel != null )
					parentModel.addListDataListener(this);
				checkModel(true);
			}
		}
		
		/**
		 * Changing the ack filter only alters which IDs enter status sets, so the ack sets are not
		 * rebuilt.
		 */
		public void setAckFilter( AckFilter filter ) {
			if( ackFilter != filter ) {
				ackFilter = filter;
				checkModel(false);
			}
		}
		
		public void addDeviceStatusListener( int status, CountListener listener ) {
			// Statuses outside 0..7 are ignored, and a listener already registered is not added
			// twice.
			if( status >= 0 && status < statusListeners.length ) {
				List<CountListener> listeners = statusListeners[status];
				if( listeners == null ) {
					listeners = statusListeners[status]
					                            = new LinkedList<CountListener>();
				}
				if( ! listeners.contains(listener) ) listeners.add(listener);
			}
		}
		public void removeDeviceStatusListener( int status, CountListener listener ) {
			if( status >= 0 && status < statusListeners.length ) {
				List<CountListener> listeners = statusListeners[status];
				if( listeners != null ) {
					listeners.remove(listener);
				}
			}
		}
		public void addDeviceAckListener( boolean ack, CountListener listener ) {
			List<CountListener> listeners = ack ? ackedListeners : unackedListeners;
			if( listeners == null ) {
				listeners = new LinkedList<CountListener>();
				if( ack )
					ackedListeners = listeners;
				else
					unackedListeners = listeners;
			}
			if( ! listeners.contains(listener) ) listeners.add(listener);
		}
		public void removeDeviceAckListener( boolean ack, CountListener listener ) {
			List<CountListener> listeners = ack ? ackedListeners : unackedListeners;
			if( listeners != null ) listeners.remove(listener);
		}
		/**
		 * True only when an ack filter is set and it shows acked entries.
		 */
		private boolean isAckFiltered() { return ackFilter != null && ackFilter.acked(); }
		
		/**
		 * With check, the whole model is rebuilt first, which also prunes. Without it, the stored
		 * set is pruned in place before its size is read, so reading a count can change the set.
		 */
		public final int getDeviceStatusCount( int status, boolean check )
		{
			if( check ) 
			{
				boolean checkAckCount = true;
				checkModel(checkAckCount);
			}
			int i ;
			synchronized( this ) {
				Set<Object> statusSet =
					0 <= status && status < statusSets.length ? statusSets[status] : null;
				if (!check)
				{ 
					if ( statusSet != null && statusSet.size() > 0 ) {
						removeNullEntry(statusSet);
						removeDoubleCounted(statusSet);
					}
				}
				i = statusSet!=null ? statusSet.size() : 0;
			}
			return i;
		}
		public final int getDeviceAckCount( boolean ack )
		{
			int i;
			synchronized(statusSets)
			{
				Set<Object> ackSet = ack ? ackedDevices : unackedDevices;
				i = ackSet!=null ? ackSet.size() : 0;
			}
			return i;
		}
		/** Gets the status counts for all the status values in one synchronization pass.
		 * Refreshing the model takes the place of listening. */
		public final synchronized boolean getDeviceStatusCounts( int counts[], int ACK_STATUS_INDEX, boolean refreshModel ) {
			boolean bChanged = false;
			if( refreshModel ) {
				checkModel(null, true, true);
			}
			Set<Object> statusSet;
			for( int status = 0; status < statusSets.length && status < ACK_STATUS_INDEX; status++ ) {
				statusSet = statusSets[status];
				if(statusSet == null || statusSet.size() == 0) {
					bChanged = bChanged || counts[status] != 0;
					counts[status] = 0;
				}
				else if(counts[status] != statusSet.size()) {
					counts[status] = statusSet.size();
					bChanged = true;
				}
			}
			int UNACK_INDEX = ACK_STATUS_INDEX + 1;
			if( ACK_STATUS_INDEX < counts.length && ackedDevices != null && counts[ACK_STATUS_INDEX] != ackedDevices.size() ) {
				counts[ACK_STATUS_INDEX] = ackedDevices.size();
				bChanged = true;
			}
			if( UNACK_INDEX < counts.length && unackedDevices != null && counts[UNACK_INDEX] != unackedDevices.size() ) {
				counts[UNACK_INDEX] = unackedDevices.size();
				bChanged = true;
			}
			return(bChanged);
		}
		
		private ListModel<DeviceListEntry> getParentList( ListDataEvent e )
		{
			return (ListModel<DeviceListEntry>)e.getSource();
		}
		
		/**
		 * A DetailedListEvent carrying a DeviceListEntry[] is used directly; otherwise the entries
		 * are read from the event's index range in the source list.
		 */
		@Override
		public void intervalAdded(ListDataEvent e) {
			final Object entries[];
			if( e instanceof DetailedListEvent ) {
				final Object tmpEntries[] = ((DetailedListEvent)e).getEntries();
				// The array's runtime type is tested, not its elements, so an Object[] of device
				// entries takes the index path.
				if( DeviceListEntry[].class.isAssignableFrom(tmpEntries.getClass()) ) {
					entries = tmpEntries;
				}
				else {
					entries = null;
				}
			}
			else {
				entries = null;
			}
			if( entries != null ) {
				for( Object obj : entries ) {
					add( (DeviceListEntry)obj );
				}
			}
			else {
				if( e != null ) {
					ListModel<DeviceListEntry> parentList = getParentList(e);
					int min = e.getIndex0();
					int max = e.getIndex1();
					if( max < min ) {
						int tmp = min;
						min = max;
						max = tmp;
					}
					for( int i = min; i <= max; i++ ) {
						add( parentList.getElementAt(i) );
					}
				}
			}
		}
		
		@Override
		public void intervalRemoved(ListDataEvent e) {
			final Object entries[];
			if( e instanceof DetailedListEvent ) {
				final Object tmpEntries[] = ((DetailedListEvent)e).getEntries();
				if( DeviceListEntry[].class.isAssignableFrom(tmpEntries.getClass()) ) {
					entries = tmpEntries;
				}
				else {
					entries = null;
				}
			}
			else {
				entries = null;
			}
			if( entries != null ) {
				for( Object obj : entries ) {	
					remove( (DeviceListEntry)obj );
				}
			}
			else {
				if( e != null ) {
					// The removed entries can no longer be read from the list, so all counts are rebuilt.
					checkModel(true);
				}
			}
		}
		
		@Override
		public void contentsChanged(ListDataEvent e) {
			final Object entries[];
			if( e instanceof DetailedListEvent ) {
				final Object tmpEntries[] = ((DetailedListEvent)e).getEntries();
				if( DeviceListEntry[].class.isAssignableFrom(tmpEntries.getClass()) ) {
					entries = tmpEntries;
				}
				else {
					entries = null;
				}
			}
			else {
				entries = null;
			}
			if( entries != null ) {
				for( Object obj : entries ) {	
					replace( (DeviceListEntry)obj );
				}
			}
			else {
				if( e != null ) {
					ListModel<DeviceListEntry> parentList = getParentList(e);
					int min = e.getIndex0();
					int max = e.getIndex1();
					if( max < min ) {
						int tmp = min;
						min = max;
						max = tmp;
					}
					for( int i = min; i <= max; i++ ) {
						replace( parentList.getElementAt(i) );
					}
				}
			}
		}
		
		/**
		 * Sends the pruned current size of one status set to its listeners; statuses outside 0..7
		 * are ignored.
		 */
		protected void fireChangeEvent( int status ) {
			if( status >= 0 && status < statusListeners.length ) {
				List<CountListener> listeners = statusListeners[status];
				if( listeners != null ) {
					int count = getDeviceStatusCount( status , false);
					for( CountListener l : listeners ) {
						if( l != null ) l.countChanged2( count , FilteredDeviceTreeTableModel.this );
					}
				}
			}
		}
		
		protected void fireChangeEvent( boolean ack ) {
			List<CountListener> listeners = ack ? ackedListeners : unackedListeners;
			if( listeners != null ) {
				int count = getDeviceAckCount(ack);
				for( CountListener l : listeners ) {
					if( l != null ) l.countChanged2( count, FilteredDeviceTreeTableModel.this );
				}	
			}
		}

		/**
		 * Null entries are not counted, and neither are detection-map entries while they are
		 * excluded.
		 */
		private boolean skip(DeviceListEntry entry)
		{
			return entry == null || FilteredDeviceTreeTableModel.this.excludeDetectionMap() && isDetectionMap(entry);
		}
		private void add( DeviceListEntry entry )
		{
			add(entry, false);
		}
		/**
		 * Puts the ID into the ack set for its state and removes it from the other one. It enters
		 * a status set only if it passes the ack filter. suppressEvents is true during a full
		 * rebuild.
		 */
		private void add( DeviceListEntry entry, boolean suppressEvents)
		{
			if( ! skip(entry) ) {
				Object entryID = getID(entry);
				if( entryID != null ) {
					// Maintenance mode counts as acked here, as in AckFilter and StatusFilter.
					boolean acked = entry.isAcked() || entry.inMaintenanceMode();
					if( getAckSet(acked).add( entryID ) )
					{
						if( ! suppressEvents ) fireChangeEvent( acked );
					}
					if( getAckSet(!acked).remove(entryID) )
					{
						if( ! suppressEvents ) fireChangeEvent( !acked );
					}
					if( ackFilter == null || ackFilter.include(entry) )
					{
						int status = entry.getStatus();
						Set<Object> statusSet = getStatusSet( status ); 
						if( statusSet.add(entryID) )
						{
							if( ! suppressEvents ) fireChangeEvent( status );
						}
					}
				}
				else {
					System.err.print("entryID==null for entry ["+entry.toString()+"]");
				}
			}
		}
		/**
		 * Ack sets are cleared even for skipped entries. The status set is chosen by the entry's
		 * current status, so an ID counted under an earlier status stays in that set.
		 */
		public synchronized void remove( DeviceListEntry entry )
		{
			Object entryID = getID(entry);
			if( unackedDevices != null && unackedDevices.remove(entryID) ) {
				fireChangeEvent(false);
			}
			if( ackedDevices != null && ackedDevices.remove(entryID) ) {
				fireChangeEvent(true);
			}
			if( ! skip(entry) ) {
				int status = entry.getStatus();
				
				Set<Object> statusSet = getStatusSet(status);
				if( statusSet.remove(entryID) )
				{
					fireChangeEvent( status );
				}
			}
		}
		/**
		 * Drops the ID from every status set except the current one (and from that one too if the
		 * entry fails the ack filter), then add puts it into the
		 * right status and ack sets.
		 */
		private synchronized void replace( DeviceListEntry entry )
		{
			Object entryID = getID(entry);
			boolean acked = entry.isAcked() || entry.inMaintenanceMode();
			boolean ackChanged = false;
			if( acked ) {
				if( unackedDevices != null && unackedDevices.remove(entryID) ) {
					fireChangeEvent(false);
					ackChanged = true;
				}
			}
			else {
				if( ackedDevices != null && ackedDevices.remove(entryID) ) {
					fireChangeEvent(true);
					ackChanged = true;
				}
			}
			if( ! skip(entry) ) {
				Set<Object> statusSet;
				int status = entry.getStatus();
				for( int i = 0; i < statusSets.length; i++ ) {
					statusSet = statusSets[i];
					if( statusSet != null ) {
						// The ID is dropped from every other status set, and from its own set too
						// if the ack filter now rejects the entry.
						if( (status != i || (ackFilter != null && ! ackFilter.include(entry))) && statusSet.remove(entryID) ) {
							fireChangeEvent(i);
						}
					}
				}
			}
			add(entry);
			// A status count leaves out acked IDs, so an ack change alone changes it too.
			if( ackChanged ) fireChangeEvent(entry.getStatus());
		}

		/**
		 * Initial capacity is half the list size, or 10 when there is no list.
		 */
		private int getInitialSize() { return parentModel!=null ? parentModel.getSize()/2 : 10; }
		
		/**
		 * status must be in 0..7, or the array access throws.
		 */
		protected final synchronized Set<Object> getStatusSet( int status ) {
			Set<Object> statusSet = statusSets[status];
			if( statusSet == null ) {
				statusSet = statusSets[status] = new HashSet<Object>(getInitialSize());
			}
			return statusSet;
		}
		protected final synchronized Set<Object> getAckSet( boolean ack ) {
			Set<Object> ackSet = ack ? ackedDevices : unackedDevices;
			if( ackSet == null ) {
				ackSet = new HashSet<Object>(getInitialSize());
				if( ack )
					ackedDevices = ackSet;
				else
					unackedDevices = ackSet;
			}
			return ackSet;
		}

		/**
		 * Falls back to the vertex ID when the entry has none; if both are null, add reports it
		 * and does not count it.
		 */
		protected Object getID( DeviceListEntry entry ) {
			Object objID = entry.getID();
			if(objID == null)
				objID = entry.getVertexID();
			return(objID);
		}

		protected final void checkModel( boolean checkAckCount ) {
			checkModel(null, checkAckCount, false);
		}
		
		protected synchronized void removeNullEntry( Set<Object> objectSet ) {
			if( objectSet!= null && objectSet.size()> 0) {
				for( Iterator<Object>  it = objectSet.iterator() ; it.hasNext() ; ) {
					Object key = it.next() ;
					if( key == null || key.toString().equals("null")  )
						objectSet.remove(key) ;
					break ;
				}
			}
		}

		protected synchronized void removeDoubleCounted( Set<Object> statusSet ) {
			if( ! isAckFiltered() ) {  /* only to prevent double counted on all devices status */
				if(statusSet != null && statusSet.size() > 0 && ackedDevices.size() > 0) {
					for( Iterator<Object>  it = ackedDevices.iterator() ; it.hasNext() ; ) {
						Object key = it.next() ;
						if( statusSet.contains(key) )  {
							statusSet.remove(key) ;   /* Removing key from statusSet if it is also in ackedDevices list to avoid double counted*/
						}
					}
				}
			}
		}
		
		
		/**
		 * Full rebuild. Ack sets are cleared only with checkAckCount, status sets always. Every
		 * entry is re-added under the list lock with events suppressed, then pruned, and events
		 * fire for each set whose size changed unless supressEvent is set. When knownObj is a
		 * Device, the entry with that vertex ID first gets its ack flag synced, so the counts
		 * reflect an ack that just changed.
		 */
		protected final synchronized void checkModel( Object knownObj, boolean checkAckCount, boolean supressEvent ) {
			final Device device = knownObj instanceof Device ? (Device)knownObj : null;
			int oldAckCount, oldUnackCount;
			if( checkAckCount ) {
				if( ackedDevices == null ) oldAckCount = 0;
				else {
					oldAckCount = ackedDevices.size();
					ackedDevices.clear();
				}
				if( unackedDevices == null ) oldUnackCount = 0;
				else {
					oldUnackCount = unackedDevices.size();
					unackedDevices.clear();
				}
			}
			else {
				// Without checkAckCount the ack sets are not cleared, but add still updates them.
				oldUnackCount = oldAckCount = 0;
			}
			Set<Object> statusSet;
			for( int i = 0; i < statusSets.length; i++ ) {
				statusSet = statusSets[i];
				if( statusSet == null ) {
					oldCounts[i] = 0;
				}
				else {
					oldCounts[i] = statusSet.size();
					statusSet.clear();
				}
			}
			if( parentModel != null ) {
				// Holds the list's lock so that entries cannot change while they are iterated.
				synchronized( parentModel.getLock() ) {
					Object knownDevId = device != null ? device.getID() : null;
					for( DeviceListEntry entry : parentModel ) {
						if( device != null && knownDevId != null && knownDevId.equals(entry.getVertexID()) && entry.isAcked() != device.isAck() )
							entry.ack = device.isAck();
						add(entry, true);
					}
				}
			}
			if( ackedDevices != null && ackedDevices.size() > 0 ) removeNullEntry(ackedDevices) ;
			if( unackedDevices != null && unackedDevices.size() > 0 ) removeNullEntry(unackedDevices);
			if( checkAckCount ) {
				int newAckCount = ackedDevices != null ? ackedDevices.size() : 0;
				if( ! supressEvent && newAckCount != oldAckCount )
					fireChangeEvent( true );
				int newUnackCount = unackedDevices != null ? unackedDevices.size() : 0;
				if( ! supressEvent && newUnackCount != oldUnackCount )
					fireChangeEvent( false );
			}
			for( int i = 0; i < statusSets.length; i++ ) {
				statusSet = statusSets[i];
				if( statusSet!= null && statusSet.size()> 0) {
					removeNullEntry(statusSet) ;
					removeDoubleCounted(statusSet);
				}
				int count = statusSet != null ? statusSet.size() : 0;
				if( ! supressEvent && count != oldCounts[i] ) {
					fireChangeEvent( i );
				}
			}
		}
	}
	
	/**
	 * Passes member probes; filterChanged uses it negated.
	 */
	protected static class MemberProbeFilter extends DeviceFilter
	{
		MemberProbeFilter() {}
		
		public boolean include( DeviceListEntry entry ) { return entry.isMemberProbe(); }
	}

	/**
	 * Eight status flags. With isAckedFilterOn, include checks the flag alone; otherwise acked and
	 * maintenance entries are dropped first.
	 */
	protected static class StatusFilter extends DeviceFilter
	{
		private final boolean filters[] = new boolean[8];
		private boolean isAckedFilterOn = false;
		
		StatusFilter() {}
		
		@Override
		public boolean include( DeviceListEntry entry )
		{
			if(isAckedFilterOn)
			{
				return isFiltered(entry.getStatus());
			}
			else
			{
				boolean isAckedOrMainted = entry.isAcked() || entry.inMaintenanceMode();
				return ! isAckedOrMainted && isFiltered(entry.getStatus());
			}
		}
		/**
		 * 
		 * @param showAcked is true then show alerts containing acknowledged status.
		 */
		public void setAckedFilterOn(boolean showAcked)
		{
			isAckedFilterOn = showAcked;
		}
		public void addFilter(int status) { filters[status] = true; }
		public void removeFilter(int status) { filters[status] = false; }
		/**
		 * Clears every other flag; for example, flags {2,5} followed by setFilter(3) leave only 3.
		 */
		public void setFilter(int status)
		{
			Arrays.fill(filters, false);
			addFilter(status);
		}
		public boolean isFiltered(int status) { return filters[status]; }
		/**
		 * True when no flag is set.
		 */
		public boolean isEmpty() {
			boolean empty = true;
			for( int i = 0; empty && i < filters.length; i++ )
				empty = ! filters[i];
			return empty;
		}
	}
	
	/**
	 * Passes entries whose ack-or-maintenance state equals showAcks.
	 */
	protected static class AckFilter extends DeviceFilter
	{
		private final boolean showAcks;
		AckFilter( boolean acksAllowed ) { showAcks = acksAllowed; }
		@Override
		public boolean include( DeviceListEntry entry ) {
			return (entry.isAcked() || entry.inMaintenanceMode()) == showAcks;
		}
		public boolean acked() { return showAcks; }
	}
}
