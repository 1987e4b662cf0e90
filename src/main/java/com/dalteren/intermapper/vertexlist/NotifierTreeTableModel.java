package com.dalteren.intermapper.vertexlist;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.DetailedListModel;
import com.dalteren.gui.swing.JTableList;
import com.dalteren.gui.swing.TableSorter;
import com.dalteren.gui.swing.treetable.TreeTableModel;
import com.dalteren.gui.swing.treetable.TreeTableModelAdapter;
import com.dalteren.intermapper.AttachNotificationPane;
import com.dalteren.intermapper.KaliList;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.NotifyInfo;
import com.dalteren.intermapper.graph.graph2d.Device;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.MathUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.tree.TreeNode;

/**
 * Data model used for Notifier panel within
 * {@link com.dalteren.intermapper.AttachNotificationPane} class.
 * This is a filtered data model specifically for fetching information
 * about devices in the alarm table, but it is also adapted to include
 * extra columns for the notifier table.
 * Unless a notifier ID is set, the extra notifier information is not
 * available.
 */
public class NotifierTreeTableModel extends FilteredDeviceTreeTableModel
	implements	AttachNotificationPane.NotifierTableModel,
				KaliEventResponder,
				PropertyChangeListener
{
	/**
	 * Prefix given to notifier property names.
	 * These are local cache data keys used to track notifier status
	 * in the device data. This is used as the prefix to the ID of
	 * the notifier, forming a string to be used with the
	 * {@link ListEntry#getValue(Object)} and
	 * {@link ListEntry#setValue(Object, Object)} methods.
	 */
	public static final String	NOTIFIER_PREFIX		= "_notifier_";
	
	/**
	 * Column number for notifier enabled status column.
	 */
	public static final int		NOTIFIER_STATUS_COLUMN	= 0;
	
	/**
	 * Column number for notifier name.
	 */
	public static final int		NOTIFIER_NAME_COLUMN	= 1;
	
	/**
	 * Column number for notifier probe type code.
	 */
	public static final int		NOTIFIER_PROBE_COLUMN	= 2;
	
	/**
	 * Column number for notifier down flag column.
	 */
	public static final int		DOWN_COLUMN			= 3;
	
	/**
	 * Column number for notifier up flag column.
	 */
	public static final int		UP_COLUMN			= 4;
	
	/**
	 * Column number for notifier critical flag column.
	 */
	public static final int		CRITICAL_COLUMN		= 5;
	
	/**
	 * Column number for notifier alarm flag column.
	 */
	public static final int		ALARM_COLUMN		= 6;
	
	/**
	 * Column number for notifier warning flag column.
	 */
	public static final int		WARN_COLUMN			= 7;
	
	/**
	 * Column number for notifier okay/info flag column.
	 */
	public static final int		OK_COLUMN			= 8;
	
	/**
	 * Column number for notifier trap/event flag column.
	 */
	public static final int		TRAP_COLUMN			= 9;
	
	/**
	 * Column number for notifier delay value column.
	 */
	public static final int		DELAY_COLUMN		= 10;
	
	/**
	 * Column number for notifier repeat value column.
	 * The value in this cell controls the notifier repeat count.
	 */
	public static final int		REPEAT_COLUMN		= 11;
	
	/**
	 * Column number for notifier count value column.
	 * The value in this cell controls the notifier count.
	 */
	public static final int		COUNT_COLUMN		= 12;
	
	/**
	 * Array of column names, starting with "enabled" and
	 * ending with "repeat" and "count".
	 */
	public static final String[]	NOTIFIER_COLUMN_NAMES	;
	
	//{{ Static initializer block.
	// Initialize set of column header names.
	static
	{
		// The order of the names must match the column constants 0 to 12. Thirteen names are
		// added; the capacity of 12 is only an initial size, and the ArrayList grows as needed.
		// Base columns 0, 1 and 6 supply the status, name and probe headers.
		List<String> names	= new ArrayList<String>(12);
		names.add(COLUMN_NAMES[STATUS_COLUMN]);
		names.add(COLUMN_NAMES[NAME_COLUMN]);
		names.add(COLUMN_NAMES[PROBE_COLUMN]);
		names.add(GUIResources.getText("column", "Down"));
		names.add(GUIResources.getText("column", "Up"));
		names.add(GUIResources.getText("column", "Critical"));
		names.add(GUIResources.getText("column", "Alarm"));
		names.add(GUIResources.getText("column", "Warn"));
		names.add(GUIResources.getText("column", "OK"));
		names.add(GUIResources.getText("column", "Trap"));
		names.add(GUIResources.getText("column", "Delay"));
		names.add(GUIResources.getText("column", "Repeat"));
		names.add(GUIResources.getText("column", "Count"));
		NOTIFIER_COLUMN_NAMES	= names.toArray(new String[names.size()]);
	}
	//}}
	
	// Device property for current notifier data.
	private Object	mNotifierKey	;
	
	// Current tracked notifier ID.
	private Object	mNotifierID		;
	
	// Store of the filter-specific device counts before a data update.
	// This is used to compare to the counts after an update. If the
	// counts are different, then the status counts slot needs to be
	// recomputed.
	private final int[]	mLastFilterCounts	= new int [8];
	
	// Store of the filter-specific device counts while a model data
	// update is happening. This is used to compare to the counts after
	// an update. If the counts are different, then the status counts
	// slot needs to be recomputed.
	private final int[]	mCurrFilterCounts	= new int [8];
	
	// Column sorter model.
	protected TableSorter	tableColnSorter	= null;
	
	// Owner table for this data model.
	// Used as reference when paths are selected to update appropriate
	// row selection after a change in the model.
	protected JTableList	theTable		= null;
	
	/**
	 * Class constructor.
	 * The owner table component is needed for identifying
	 * matching selections after model events, to reselect
	 * the same node.
	 */
	public NotifierTreeTableModel(JTableList ownerTable,
		DetailedListModel<DeviceListEntry> dlm,
		TableSorter colSorter,
		IMConnection connection)
	{
		super(dlm, connection);
		
		setOwnerTable(ownerTable);
		tableColnSorter	= colSorter;
	}
	/**
	 * Class constructor.
	 */
	public NotifierTreeTableModel(
		DetailedListModel<DeviceListEntry> dlm,
		TableSorter colSorter,
		IMConnection connection)
	{
		this(null, dlm, colSorter, connection);
	}
	
	/**
	 * Set the table instance that owns this data model. The table
	 * is used for updating row selection after a change in the
	 * model happens. Only the first non-null table set is kept.
	 * @param ownerTable	the table instance that owns this data
	 * 		model.
	 */
	public final void setOwnerTable(JTableList ownerTable)
	{
		// The constructor may pass null, which leaves a later call free to set the table. After a
		// non-null table is set, it cannot be replaced.
		if(theTable == null)
			theTable	= ownerTable;
	}
	
	/**
	 * Get the number of columns in the tree.
	 */
	@Override
	public int getColumnCount()
	{
		return(NOTIFIER_COLUMN_NAMES.length);
	}
	
	/**
	 * Get the column number that represents the "Repeat" cell for each
	 * row.
	 */
	@Override
	public final Integer getRepeatColumn()
	{
		return(Integer.valueOf(REPEAT_COLUMN));
	}
	/**
	 * Get the column number that represents the "Count" cell for each
	 * row.
	 */
	@Override
	public final Integer getCountColumn()
	{
		return(Integer.valueOf(COUNT_COLUMN));
	}
	
	/**
	 * Handle Intermapper device update event.
	 * This is usually related to status updates, though other kind of
	 * updates come through here as well.
	 * @return	true if a matching entry was found and changed.
	 */
	public boolean onUpdateDevice(
		TreeNode node,
		Device dev)
	{
		boolean	foundNChanged	= false;
		
		if((node != null) && (dev != null))
		{
			// Update filtered counts for when we recompute the counts.
			MathUtils.initCounts(mCurrFilterCounts, 0);
			
			DeviceListEntry	deviceEntry	= null;
			
			ListEntry entry	= getListEntry(node);
			if((entry != null) &&
			   (entry instanceof DeviceListEntry))
			{
				deviceEntry	= (DeviceListEntry) entry;
				
				// Verify that the ID matches the selected node ID.
				if((deviceEntry.getID() != null) &&
				   (!deviceEntry.getID().equals(dev.getID())))
					deviceEntry	= null;
				// Fail if return node ID doesn't match the entry.
				else if((deviceEntry.getVertexID() != null) &&
						(!deviceEntry.getVertexID().equals(dev.getID())))
					deviceEntry	= null;
			}
			
			KaliList<DeviceListEntry> list	=
				getListModel();
			// Search for a valid device entry in the list of all
			// devices.
			if((deviceEntry == null) &&
			   (list != null))
			{
				ListIterator<DeviceListEntry> iter	=
					list.iterator();
				while(iter.hasNext() &&
					(deviceEntry == null))
				{
					DeviceListEntry local	= iter.next();
					if((local  != null) &&
					   (local.getID().equals(dev.getID())))
						deviceEntry	= local;
				}
			}
			
			// The current counts start as a copy of the recorded counts, so only a status change
			// below can make them differ and trigger a recount.
			if(deviceEntry != null)
			{
				// Store current status values.
				recordFilterCounts(list, mLastFilterCounts);
				// Initialize current values with the same values.
				MathUtils.copyCounts(mLastFilterCounts, mCurrFilterCounts);
				
				// Since we just found a valid device entry, check to
				// see if the entry is attached to the status event.
				if(!deviceEntry.hasPropertyListener("status", this))
					deviceEntry.addPropertyChangeListener("status", this);
				
				if(deviceEntry.inMaintenanceMode() !=
				   dev.inMaintenanceMode())
				{
					deviceEntry.setInMaintenance(
						dev.inMaintenanceMode());
					foundNChanged	= true;
				}
				if(deviceEntry.isAcked() != dev.isAck())
				{
					deviceEntry.setAck(dev.isAck());
					foundNChanged	= true;
				}
				// Status counts move with the entry. For example, status 2 to 4 decrements slot 2
				// and increments slot 4, which makes the current counts differ from the recorded
				// ones. Both statuses must be below the array length of 8.
				if(deviceEntry.getStatus() != dev.getStatus())
				{
					mCurrFilterCounts[deviceEntry.getStatus()]--;
					mCurrFilterCounts[dev.getStatus()]++;
					
					deviceEntry.setStatus(dev.getStatus());
					foundNChanged	= true;
				}
				
				if(foundNChanged)
				{
					// Test for differences in the filtered status
					// counts before and after.
					updateFilterCountsIfDifferent();
					
					// Notify a change in the tree in case we found
					// changed.
					subtreeChanged(node);
				}
			}
		}
		
		return(foundNChanged);
	}
	
	/**
	 * Get the name label matching the given column number.
	 */
	@Override
	public String getColumnName(int column)
	{
		return(NOTIFIER_COLUMN_NAMES[column]);
	}
	/**
	 * Determine if the given cell supports edit capability.
	 */
	@Override
	public boolean isCellEditable(
		Object node,
		int column)
	{
		// A column whose class is TreeTableModel.class is editable regardless of the notifier ID.
		// Every other column also needs a non-null notifier ID.
		boolean columnIsEditable	=
			(getColumnClass(column) == TreeTableModel.class);
		if(!columnIsEditable)
		{
			// The count column is only editable when the notifier
			// for the vertex repeats.
			if(column >= COUNT_COLUMN)
			{
				// Retrieve the vertex information to extract notifier
				// data for specified vertex and, in particular, repeat
				// count.
				ListEntry entry	= getListEntry((TreeNode) node);
				if(entry instanceof DeviceListEntry)
				{
					boolean inSettingValue	= false;
					NotifyInfo info	=
						getNotifier((DeviceListEntry) entry, inSettingValue);
					columnIsEditable	=
						((info != null) &&
						 (info.getRepeat() > 0));
				}
				else
					columnIsEditable	= false;
			}
			// Otherwise, let the typical rules apply.
			else
				columnIsEditable	= (column > NOTIFIER_PROBE_COLUMN);
			
			// Finally, require the ID of the tracker to be valid.
			columnIsEditable	&=
				(mNotifierID != null);
		}
		return(columnIsEditable);
	}
	/**
	 * Get the data class matching the given column.
	 */
	@Override
	public Class<?> getColumnClass(int column)
	{
		Class<?> clazz;
		
		switch(column)
		{
			// First three use the same definition as the base class.
			case	NOTIFIER_STATUS_COLUMN:
				// Notifier columns 0, 1 and 2 map to base columns 0, 1 and 6, matching the header
				// names chosen in the static block.
				clazz	= super.getColumnClass(STATUS_COLUMN);
				break;
			case	NOTIFIER_NAME_COLUMN:
				clazz	= super.getColumnClass(NAME_COLUMN);
				break;
			case	NOTIFIER_PROBE_COLUMN:
				clazz	= super.getColumnClass(PROBE_COLUMN);
				break;
			
			case	DOWN_COLUMN		:
			case	UP_COLUMN		:
			case	CRITICAL_COLUMN	:
			case	ALARM_COLUMN	:
			case	WARN_COLUMN		:
			case	OK_COLUMN		:
			case	TRAP_COLUMN		:
				clazz	= Boolean.class;
				break;
			
			case	DELAY_COLUMN	:
			case	REPEAT_COLUMN	:
			case	COUNT_COLUMN	:
				clazz	= Integer.class;
				break;
			
			default:
				clazz	= String.class;
				break;
		}
		
		return(clazz);
	}
	
	/**
	 * Get the value from the given notifier information matching the
	 * given notifier panel column.
	 */
	private Object getValueFrom(
		NotifyInfo info,
		int column)
	{
		Object value;
		
		switch(column)
		{
			case	DOWN_COLUMN		:
				value	= info.getDown();
				break;
			case	UP_COLUMN		:
				value	= info.getUp();
				break;
			case	CRITICAL_COLUMN	:
				value	= info.getCritical();
				break;
			case	ALARM_COLUMN	:
				value	= info.getAlarm();
				break;
			case	WARN_COLUMN		:
				value	= info.getWarning();
				break;
			case	OK_COLUMN		:
				value	= info.getOkay();
				break;
			case	TRAP_COLUMN		:
				value	= info.getTrap();
				break;
			case	DELAY_COLUMN	:
				value	= info.getDelay();
				break;
			case	REPEAT_COLUMN	:
				value	= info.getRepeat();
				break;
			case	COUNT_COLUMN :
				// Count is boxed explicitly here; the other getters' results are returned as they
				// are.
				value	= Integer.valueOf(info.getCount());
				break;
			default:
				value	= null;
				break;
		}
		
		return(value);
	}
	
	/**
	 * Get the value for the cell that matches the given table node,
	 * using a row/column position from the table's point-of-view, not
	 * the tree node's point-of-view.
	 * That is, if the table layout is different from the tree's node
	 * structure, the cell value is retrieved based on the underlying
	 * list model connection, and not bothering to access tree nodes.
	 */
	@Override
	public final Object getValueAt(
		int rowIndex,
		int columnIndex)
	{
		// If an owner table was given, then check for the instance type
		// of the table model object and access the tree table adapter
		// instance instead of the internal code.
		if((theTable != null) &&
		   ((theTable.getModel() instanceof TreeTableModelAdapter)))
		{
			return(theTable.getModel().getValueAt(rowIndex, columnIndex));
		}
		
		// Otherwise fall back to accessing the list structure
		// directly.
		{
			KaliList<DeviceListEntry> list =
				getListModel();
			// Without an adapter, the row index is used directly as a list index.
			DeviceListEntry	entry	=
				list.getElementAt(rowIndex);
			
			switch(columnIndex)
			{
				case	NOTIFIER_STATUS_COLUMN:
					return(super.getValueFrom(entry, STATUS_COLUMN));
				case	NOTIFIER_NAME_COLUMN	:
					return(super.getValueFrom(entry, NAME_COLUMN));
				case	NOTIFIER_PROBE_COLUMN	:
					return(super.getValueFrom(entry, PROBE_COLUMN));
			}
			
			boolean inSettingValue	= false;
			NotifyInfo info	= getNotifier(entry, inSettingValue);
			// A device with no notifier details shows empty notifier cells.
			return((info != null) ?
				getValueFrom(info, columnIndex) : null);
		}
	}
	
	/**
	 * Get the value for the cell that matches the given tree node.
	 * The first three columns come from the base model; the rest come
	 * from the notifier details of the node's device entry.
	 */
	@Override
	public Object getValueAt(
		Object node,
		int column)
	{
		switch(column)
		{
			case	NOTIFIER_STATUS_COLUMN:
				return(super.getValueAt(node, STATUS_COLUMN));
			case	NOTIFIER_NAME_COLUMN	:
				return(super.getValueAt(node, NAME_COLUMN));
			case	NOTIFIER_PROBE_COLUMN	:
				return(super.getValueAt(node, PROBE_COLUMN));
		}
		
		ListEntry entry	= getListEntry((TreeNode) node);
		if(entry instanceof DeviceListEntry)
		{
			DeviceListEntry	deviceInfo	=
				(DeviceListEntry) entry;
			boolean inSettingValue	= false;
			NotifyInfo info	=
				getNotifier(deviceInfo, inSettingValue);
			return((info != null) ? getValueFrom(info, column) : null);
		}
		else
			return(null);
	}
	/**
	 * Set the notifier data for the given cell that matches the given
	 * tree node.
	 * @param aValue	new value.
	 * @param node		tree node path for which notifier should change.
	 * @param columnIndex	column number representing the notifier
	 * 		details that should change.
	 */
	@Override
	public final void setValueAt(
		Object	aValue,
		Object node,
		int columnIndex)
	{
		// This is where we set the notifier values; the status column
		// is left alone.
		if((columnIndex > NOTIFIER_STATUS_COLUMN) && (aValue != null))
		{
			// The status column and null values never reach this point.
			TreeNode treeNode	= (TreeNode) node;
			ListEntry entry	= getListEntry(treeNode);
			if(entry instanceof DeviceListEntry)
			{
				// Specify we're in the process of setting a value, not
				// just fetching.
				boolean inSettingValue	= true;
				
				DeviceListEntry deviceInfo	=
					(DeviceListEntry) entry;
				NotifyInfo info	=
					getNotifier(deviceInfo, inSettingValue);
				if(info != null)
				{
					// Every column left of DELAY_COLUMN is treated as a boolean flag, so aValue
					// must be a Boolean there or the cast throws ClassCastException. The name and
					// probe columns also reach this branch: the cast still applies, the switch
					// sets nothing for them, and the cache write and change event below still run.
					if(columnIndex < DELAY_COLUMN)
					{
						boolean value	=
							((Boolean)	aValue).booleanValue();
						
						// Set the appropriate boolean flag depending
						// on the column being directed.
						switch(columnIndex)
						{
							case	DOWN_COLUMN		:
								info.setDown(value);
								break;
							case	UP_COLUMN		:
								info.setUp(value);
								break;
							case	CRITICAL_COLUMN	:
								info.setCritical(value);
								break;
							case	ALARM_COLUMN	:
								info.setAlarm(value);
								break;
							case	WARN_COLUMN		:
								info.setWarning(value);
								break;
							case	OK_COLUMN		:
								info.setOkay(value);
								break;
							case	TRAP_COLUMN		:
								info.setTrap(value);
								break;
						}
					}
					else
					{
						int value;
						if(aValue instanceof Number)
						{
							value	=
								((Number) aValue).intValue();
						}
						else
						{
							// Values that are not Numbers are parsed from their text, and
							// unparseable text becomes 0. For example, "15" gives 15 and "abc"
							// gives 0.
							try	{value	= Integer.parseInt(aValue.toString());}
							catch(NumberFormatException ex)
							{
								value	= 0;
							}
						}
						
						if(columnIndex == DELAY_COLUMN)
							info.setDelay(value);
						else if(columnIndex == REPEAT_COLUMN)
						{
							int oldRepeat = info.getRepeat();
							info.setRepeat(value);
							
							// The count is reset only when repeat switches between zero and
							// non-zero. For example, repeat 0 to 5 sets count to -1, repeat 5 to 0
							// sets count to 0, and repeat 5 to 10 leaves count unchanged.
							if((oldRepeat == 0) &&
							   (value != 0))
								info.setCount((short) -1);
							else if((oldRepeat != 0) &&
									(value == 0))
								info.setCount((short) 0);
						}
						else if(columnIndex == COUNT_COLUMN)
							info.setCount((short) value);
					}
					
					// The edited details are written back under the current notifier key, so later
					// reads through getNotifier see this edit.
					deviceInfo.setValue(mNotifierKey, info);
					
					// Only an edit in the sorted column can move the row. The old child index must
					// be taken before the change event fires, because the event can re-sort the
					// siblings.
					if((tableColnSorter != null) &&
					   (columnIndex == tableColnSorter.getSortingColumn()))
					{
						int oldIndex	= -1;
						TreeNode parentNode	= treeNode.getParent();
						if(parentNode != null)
							oldIndex	= getIndexOfChild(parentNode, treeNode);
						
						// The last-changed field is cleared before the change event fires on both
						// paths.
						info.clearLastChangedField();
						fireTreeNodeChanged(treeNode);
						
						// Update the selection to match the current
						// child node index position after sorting the
						// changed column.
						if((theTable != null) &&
						   (parentNode != null))
						{
							int newIndex	=
								getIndexOfChild(parentNode, treeNode);
							// The selection moves only when the node is still found and its
							// position changed. For example, a row moving from index 3 to 1 has 3
							// deselected and 1 selected.
							if((newIndex >= 0) &&
							   (newIndex != oldIndex))
							{
								theTable.getSelectionModel().removeSelectionInterval(
									oldIndex, oldIndex);
								theTable.getSelectionModel().addSelectionInterval(
									newIndex, newIndex);
							}
						}
					}
					else
					{
						info.clearLastChangedField();
						fireTreeNodeChanged(treeNode);
					}
				}
			}
		}
	}
	
	/**
	 * Get the ID for the notifier currently being tracked.
	 */
	public final Object getNotifierID()
	{
		return(mNotifierID);
	}
	/**
	 * Change the currently tracked notifier ID.
	 */
	public final void setNotifierID(Object id)
	{
		mNotifierID	= id;
		
		String idStr	=
			((mNotifierID == null) ?
				"" : mNotifierID.toString());
		
		// The key is the prefix followed by the ID text. For example, ID 42 gives "_notifier_42".
		// Every later cache read and write uses this key, so changing the ID switches to another
		// cache slot.
		StringBuilder	keyBuf	=
			new StringBuilder(NOTIFIER_PREFIX.length() +
				idStr.length());
		keyBuf.append(NOTIFIER_PREFIX).append(idStr);
		
		mNotifierKey	=
			keyBuf.toString();
	}
	
	/**
	 * Generate vertex ID by examining pathway ID and extracting the
	 * appropriate path component.
	 * Returns an empty string if the path has no "-r" marker.
	 */
	private static String deriveVertexIDFromPath(String path)
	{
		String vertexID	= "";
		
		// Find the position of the interface ID, if it exists.
		int	lastIndex	= path.lastIndexOf("-r");
		if(lastIndex >= 0)
		{
			// Take the text after the last path separator before the
			// interface position; without a separator, use the whole
			// path.
			int k = path.lastIndexOf('/', lastIndex);
			if(k < 0)
				vertexID	= path;
			else
				vertexID	= path.substring(k + 1);
		}
		
		return(vertexID);
	}
	
	/**
	 * Set current filter counts array entries to the relevant item
	 * counts before and after any event occurs.
	 */
	private static void recordFilterCounts(
		KaliList<DeviceListEntry> list,
		int[] counts)
	{
		MathUtils.initCounts(counts, 0);
		
		if(list != null)
		{
			int count	= list.getSize();
			for(int k = 0; k < count; k++)
			{
				DeviceListEntry entry	=
					list.getElementAt(k);
				// Statuses at or beyond the array length are ignored rather than indexed.
				if(entry.getStatus() < counts.length)
					counts[entry.getStatus()]++;
			}
		}
	}
	/**
	 * Count the entries in the list with the given status value.
	 */
	private static int recordFilterCount(
		KaliList<DeviceListEntry> list,
		int status)
	{
		int size	= list.getSize();
		int count	= 0;
		for(int k = 0; k < size; k++)
		{
			DeviceListEntry entry	=
				list.getElementAt(k);
			if(entry.getStatus() == status)
				count++;
		}
		
		return(count);
	}
	
	/**
	 * If stored copies of the status counts values are different,
	 * notify device filtering system so that the status values can be
	 * updated appropriately.
	 */
	private void updateFilterCountsIfDifferent()
	{
		boolean hasChanges	= false;
		
		// The scan stops at the first differing slot.
		for(int k = 0; k < mLastFilterCounts.length && !hasChanges; k++)
		{
			if(mLastFilterCounts[k] != mCurrFilterCounts[k])
				hasChanges	= true;
		}
		
		// Update our status counter if any of the old values are
		// different from the new values.
		if(hasChanges)
			filterCounter.checkModel(true);
	}
	
	/**
	 * Get the node source for the tree model.
	 * This is the list instance that this data model is using as a
	 * source for data entries.
	 */
	@Override
	public final KaliList<DeviceListEntry> getListModel()
	{
		return((KaliList<DeviceListEntry>)
			super.getListModel());
	}
	
	/**
	 * Get the count of all devices in the alarm tree with the given
	 * status value code. The counts might need to be rechecked if the
	 * count based off the list model isn't the same as the one derived
	 * from the filter counts array.
	 */
	@Override
	public int getDeviceStatusCount(int status)
	{
		KaliList<DeviceListEntry> list	=
			getListModel();
		
		// The count from a list scan is compared with the counter's cached count. On a mismatch
		// the counter is rebuilt and its fresh value is returned.
		int count1	= recordFilterCount(list, status);
		int count2	=
			filterCounter.getDeviceStatusCount(status, false);
		
		if(count1 != count2)
		{
			// Attempt to fix the device count by re-cacheing the
			// device count status values.
			filterCounter.checkModel(true);
			count1	=
				filterCounter.getDeviceStatusCount(status, false);
		}
		
		return(count1);
	}
	
	/**
	 * Handle a property change notification for a property of interest.
	 */
	@Override
	public final void propertyChange(PropertyChangeEvent evt)
	{
		// Any status change on a device entry makes the counter rebuild its counts.
		if("status".equals(evt.getPropertyName()))
		{
			Object srcObj	= evt.getSource();
			if(srcObj instanceof DeviceListEntry)
				filterCounter.checkModel(true);
		}
	}
	/**
	 * Handle a reponse message from Intermapper on the event dispatch
	 * thread. Notifier details for each device in the response are
	 * stored in the matching list entry's cache.
	 */
	private void handleKaliResponseInEDT(final KaliResponse response)
	{
		KaliList<DeviceListEntry>	list	=
			getListModel();
		
		// Store current status values.
		recordFilterCounts(list, mLastFilterCounts);
		
		//////////////////////////////////////////////////
		// Start model update transaction.
		if((response.getResponseCode() == KaliResponse.OK) &&
			(list != null))
		{
			List<DeviceListEntry>	devices	=
				((List<DeviceListEntry>)
					 response.getValue());
			
			// If the given list is invalid, but we have entries in our
			// local tree model, use those entries instead.
			if((list.getSize() > 0) &&
				((devices == null) ||
				(devices.isEmpty())))
			{
				if(devices == null)
					devices	= new ArrayList<DeviceListEntry>(list.getSize());
				
				Iterator<DeviceListEntry> iterator	=
					list.iterator();
				while(iterator.hasNext())
				{
					DeviceListEntry	d =
						iterator.next();
					devices.add(d);
				}
			}
			
			if(devices != null)
			{
				// Update filtered counts for when we recompute the
				// counts.
				MathUtils.initCounts(mCurrFilterCounts, 0);
				
				for(DeviceListEntry item : devices)
				{
					if(item != null)
					{
						DeviceListEntry	device =
							list.findID(item.getID());
						if(device != null)
						{
							// Make sure this model listens to status
							// changes of the entry.
							if(!device.hasPropertyListener("status", this))
								device.addPropertyChangeListener("status", this);
							
							String vertexID	= device.deriveTargetID();
							String mapId	= device.deriveMapID();
							
							// Found entry. Update notifier details.
							Object currObj	= item.getValue(mNotifierKey);
							NotifyInfo info;
							if(currObj instanceof NotifyInfo)
							{
								info	= (NotifyInfo) currObj;
							}
							else if(currObj instanceof String)
							{
								NotifyInfo i = NotifyInfo.parseNotifyInfo(
									mapId, mNotifierID,
									vertexID, (String) currObj,
									"device");
								// Check the parsed details against the
								// globally selected notifier.
								info = NotifyInfo.checkGlobalSelectedNotifier(i);
							}
							else if(currObj != null)
							{
								info	=
									NotifyInfo.parseNotifyInfo(
									mapId,
									mNotifierID,
									vertexID,
									currObj.toString(),
									"device");
							}
							else
								info	= null;
							
							if(info != null)
								device.setValue(mNotifierKey, info);
							
							// Update filtered counts for when we
							// recompute the counts.
							if(device.getStatus() < mCurrFilterCounts.length)
								mCurrFilterCounts[device.getStatus()]++;
						}
					}
				}
				
				// Update filter counts if they are different.
				updateFilterCountsIfDifferent();
			}
		}
		else
			setNotifierID(null);
		// End model update transaction.
		//////////////////////////////////////////////////
		
		subtreeChanged(getRoot());
	}
	
	/**
	 * Handle a reponse message from Intermapper.
	 * The response is processed on the event dispatch thread.
	 */
	@Override
	public final void handleKaliResponse(final KaliResponse response)
	{
		// Work off the event dispatch thread is posted with invokeLater, so the caller returns
		// before the model has changed.
		if(SwingUtilities.isEventDispatchThread())
			handleKaliResponseInEDT(response);
		else
		{
			SwingUtilities.invokeLater(
				() -> handleKaliResponseInEDT(response)
			);
		}
	}
	
	/**
	 * Properly emit change notifications for the entire subtree
	 * branching from the given "parent" node.
	 */
	protected void subtreeChanged(Object parent)
	{
		// Descendants are notified depth-first before their parent's own event. A node with no
		// children emits nothing itself. A parent that is not a TreeNode gets no event, though its
		// children still do.
		int	numChildren	= getChildCount(parent);
		if(numChildren > 0)
		{
			int[]		childIndices	= new int		[numChildren];
			Object[]	children		= new Object	[numChildren];
			
			for(int i = 0; i < numChildren; i++)
			{
				childIndices[  i]	= i;
				children[      i]	= getChild(parent, i);
				subtreeChanged(children[       i]);
			}
			if(parent instanceof TreeNode)
			{
				fireTreeNodesChanged(this, getPath((TreeNode) parent),
					childIndices, children);
			}
		}
	}
	
	/**
	 * Get the notifier details for the given vertex entry, caching
	 * them in the entry when they change.
	 */
	private NotifyInfo getNotifier(
		DeviceListEntry deviceInfo,
		boolean inSettingValue)
	{
		NotifyInfo	info			= null;
		
		if((deviceInfo != null) && (mNotifierKey != null))
		{
			Object notifier	= deviceInfo.getValue(mNotifierKey);
			
			String mapId	= deviceInfo.deriveMapID();
			String targetID	=
				deviceInfo.deriveTargetID();
			
			NotifyInfo oldNotifier;
			// A cached NotifyInfo is not returned as is; the details are fetched again and the
			// cached object is kept only for the identity test below.
			if(notifier instanceof NotifyInfo)
			{
				oldNotifier	= (NotifyInfo) notifier;
				info		= NotifyInfo.fetchNotifyInfo_Device(
					mapId, targetID, mNotifierID, inSettingValue);
			}
			else
			{
				oldNotifier	= null;
				if(notifier instanceof String)
				{
					String notifystr	= (String) notifier;
					if(!notifystr.isEmpty())
					{
						info	=
							NotifyInfo.parseNotifyInfo(
							mapId, mNotifierID,
							targetID, notifystr,
							"device");
					}
				}
			}
			
			// A fetch is the fallback when nothing is cached, the cached string is empty, or
			// parsing returned null.
			if(info == null)
			{
				info	= NotifyInfo.fetchNotifyInfo_Device(
					mapId, targetID, mNotifierID, inSettingValue);
			}
			
			// The entry cache is written only when a different object was obtained, so repeated
			// reads of unchanged details do not rewrite it.
			if((info != null) && (info != oldNotifier))
				deviceInfo.setValue(mNotifierKey, info);
		}
		
		return(info);
	}
	
	// Implement requirements for TableModel interface.
	/**
	 * Get the number of rows using table methods.
	 */
	@Override
	public final int getRowCount()
	{
		// If an owner table was given, then check for the instance type
		// of the table model object and access the tree table adapter
		// instance instead of the internal code.
		if((theTable != null) &&
		   ((theTable.getModel() instanceof TreeTableModelAdapter)))
		{
			// With an adapter, the row count is the table's visible row count, matching
			// getValueAt(int, int).
			return(theTable.getRowCount());
		}
		else
			return(getChildCount(getRoot()));
	}
	/**
	 * Determine if the given cell supports edit capability.
	 */
	@Override
	public final boolean isCellEditable(
		int rowIndex,
		int columnIndex)
	{
		// Table-based editing is not supported; edits go through the
		// tree methods.
		return(false);
	}
	/**
	 * Set the value for the given cell in the model.
	 */
	@Override
	public final void setValueAt(
		Object aValue,
		int rowIndex,
		int columnIndex)
	{
		// Table-based editing is not supported; edits go through the
		// tree methods.
		String message	= "Update \"" +
			this.getClass().getSimpleName() +
			"\" data content using tree methods, not table ethods";
		throw new UnsupportedOperationException(message);
	}
	
	/**
	 * Add the given listener to the data model.
	 */
	@Override
	public final void addTableModelListener(
		TableModelListener l)
	{
		// Only tree model listeners are supported.
		String message	= "Class \"" +
			this.getClass().getSimpleName() +
			"\" uses tree model listeners not table model listener";
		throw new UnsupportedOperationException(message);
	}
	/**
	 * Remove the given listener to the data model.
	 */
	@Override
	public final void removeTableModelListener(
		TableModelListener l)
	{
		// Only tree model listeners are supported.
		String message	= "Class \"" +
			this.getClass().getSimpleName() +
			"\" uses tree model listeners not table model listener";
		throw new UnsupportedOperationException(message);
	}
}
