package com.dalteren.intermapper.reports;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.KaliList;
import com.dalteren.intermapper.ListEntryFactory;
import com.dalteren.intermapper.SortedKaliList;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEvent;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.NonBlockingSemaphore;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The DataRetentionPolicyList class manages the list of data retention policies available on the server.
 */
public class DataRetentionPolicyList extends SortedKaliList<RetentionPolicy> implements PropertyChangeListener, BoundPropertyChanges
{
	private static final String	SERVER_STORAGE_ATTRIBUTE	= "serverstorage";					// Retention service server storage attribute name in XML response
	private static final String	DAILY_EXPIRATION_ATTRIBUTE	= "dailyexpiration";				// Retention service daily expiration attribute name in XML response
	private static final String	HOURLY_EXPIRATION_ATTRIBUTE	= "hourlyexpiration";				// Retention service hourly expiration attribute name in XML response
	private static final String	FIVE_EXPIRATION_ATTRIBUTE	= "fiveexpiration";					// Retention service five minute expiration attribute name in XML response
	private static final String	RAW_EXPIRATION_ATTRIBUTE	= "rawexpiration";					// Retention service raw expiration attribute name in XML response
	public static final RetentionPolicy	DEFAULT = new RetentionPolicy("", GUIResources.getText("label", "Inherit"));	// Inherit policy
	public static final String	SUPPORTED_PROPERTY			= "supported";						// Bound property indicating retention reporting is supported
	public static final Object	NONE_ID						= "0";								// ID for 'None' policy

	private static final int[]	KALI_UPDATES = {KaliUpdate.RETENTION_POLICY_LIST_CHANGE};	// Kali Updates to listen for

	/**
	 * Keyed by the connection's hash string and held weakly, so a list nobody uses can be
	 * collected; its map entry stays until the same key is looked up again and replaced.
	 */
	private static final Map<Object,Reference<DataRetentionPolicyList>>	instanceCache = new HashMap<Object,Reference<DataRetentionPolicyList>>(4);	// Cache of instances

	private final NonBlockingSemaphore	listenerCount	= new NonBlockingSemaphore();		// Number of listeners currently initialized
	/**
	 * Weak, so this list never keeps a connection alive; getConnection() returns null once it has
	 * been collected.
	 */
	private final Reference<IMConnection>	connection;									// Reference to IM Connection

	private PropertyChangeSupport	changeSupport;						// Class to keep track of property change listeners
	private boolean	supported = true;									// Is the InterMapper server version new enough to support capabilities to edit retention policies
	private boolean	hasValidData = false;

	/**
	 * Constructor
	 *
	 * @param conn the IMConnection associated with the list.
	 */
	private DataRetentionPolicyList(IMConnection conn)
	{
		setFactory(RetentionPolicyFactory.INSTANCE);
		// The list starts out holding only DEFAULT, so it is never empty before the server
		// answers.
		addNullEntry();
		connection = new WeakReference<IMConnection>(conn);
		// The delegate holds this list weakly, so the connection's listener does not keep the list
		// alive. A change to this preference may reopen the list; see propertyChange.
		conn.addPropertyChangeListener("pref.reportsserver.enabled", new WeakPropertyChangeDelegate(this));
	}

	/**
	 * Increase the current listener count, and open the list if it is necessary.
	 */
	public void init()
	{
		synchronized (listenerCount)
		{
			// Tested before the increment, so only the first of several init() calls opens the
			// list.
			boolean openNeeded = listenerCount.isClear();
			listenerCount.increment();
			if (openNeeded)
				openList();
		}
	}

	/**
	 * Decrease the current listener count, and close the list if it is necessary.
	 */
	public void close()
	{
		synchronized (listenerCount)
		{
			// Each close() must match an earlier init(); the list is closed only when the count
			// drops back to clear.
			listenerCount.decrement();
			boolean disposeNeeded = listenerCount.isClear();
			if (disposeNeeded)
				closeList();
		}
	}

	/**
	 * Indicates when list data is a result of a Kali response or Kali update
	 * @return true if data is valid
	 */
	public boolean isValidData()
	{
		return hasValidData;
	}

	/**
	 * Is the InterMapper server version new enough to support capabilities to edit
	 * retention policies?.
	 *
	 *@return	<code>true</code> if the InterMapper server version is new enough
	 *			to support capabilities to edit retention policies, <code>false</code>
	 *			otherwise.
	 */
	public boolean isSupported()
	{
		return supported;
	}
	
	/**
	 * Set the supported property.
	 *
	 * @param b if true, the DataRetentionPolicyList supports retention policy editing.
	 */
	protected void setSupported(boolean b)
	{
		if (b != supported)
		{
			supported = b;
			// changeSupport is null while no listener is registered, and then no event is fired.
			if (changeSupport != null)
			{
				if (supported)
					changeSupport.firePropertyChange(SUPPORTED_PROPERTY, Boolean.FALSE, Boolean.TRUE);
				else
					changeSupport.firePropertyChange(SUPPORTED_PROPERTY, Boolean.TRUE, Boolean.FALSE);
			}
		}
	}

	/**
	 * Add the given PropertyChangeListener to the list of property change listeners.
	 *
	 * @param listener the PropertyChangeListener to be added.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		if (changeSupport == null)
			changeSupport = new PropertyChangeSupport(this);
		changeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Remove the given PropertyChangeListener from the list of property change listeners.
	 *
	 * @param listener the PropertyChangeListener to be removed.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		if (changeSupport != null)
		{
			changeSupport.removePropertyChangeListener(listener);
			// Dropped when the last listener goes, so it is created again on the next add.
			if (!changeSupport.hasListeners(null))
				changeSupport = null;
		}
	}
	
	/**
	 * Handle a change in the IMConnection associated with this DataRetentionPolicyList.
	 *
	 * @param evt the PropertyChangeEvent.
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
		synchronized(listenerCount)
		{
			// Reopens only while some init() has no matching close(), and only when connected with
			// a database configured or per-dataset policies supported.
			boolean shouldBeOpen = !listenerCount.isClear();
			if (shouldBeOpen)
			{
				IMConnection conn = getConnection();
				if (conn != null && conn.isConnected() && (conn.isDatabaseConfigured() || conn.isPerDatasetRetentionPolicySupported()))
					openList();
			}
		}
	}

	/**
	 * Handle Kali Response from InterMapper by making sure event handling
	 * happens on the EDT. If we are already executing on the EDT, then
	 * execute. Otherwise use invokeLater to run handler on the EDT.
	 *
	 * @param evt Kali Response.
	 */
	public void handleKaliResponse(KaliResponse evt)
	{
		// All list changes from responses are made on the event dispatch thread.
		if (EventQueue.isDispatchThread())
			handleKaliResponseInEDT(evt);
		else
			EventQueue.invokeLater(new KaliList.KaliResponseHandler(this,evt));
	}

	/**
	 * Handle the Kali response.
	 *
	 * @param evt the Kali response.
	 */
	protected void handleKaliResponseInEDT(KaliResponse evt)
	{
		int responseCode = evt.getResponseCode();
		// Only code 599 clears supported; every other code sets it, error codes included.
		setSupported(responseCode != KaliResponse.UNIMPLEMENTED);
		// Any code other than 200 or 202 resets the list to DEFAULT alone.
		if (responseCode == KaliResponse.OK || responseCode == KaliResponse.OK_MESSAGE)
			updateList(evt);
		else
		{
			CDebug.warn("DataRetentionPolicyList", "Could not open Data Retention Policy List: " + evt.getValue());
			removeAll();
			addNullEntry();
		}
	}

	/**
	 * Handle Kali Update.
	 *
	 * @param evt Kali Update.
	 */
	protected void handleKaliUpdateInEDT(KaliUpdate evt)
	{
		updateList(evt);
	}

	/**
	 * Open the data retention policy list if appropriate.
	 */
	protected void openList()
	{
		IMConnection conn = getConnection();
		if (conn != null && conn.isConnected())
		{
			conn.registerUpdater(null, KALI_UPDATES, this);
			conn.openRetentionPolicyList(this);
		}
		else
			setSupported(false);
	}

	/**
	 * Close the data retention policy list.
	 */
	protected void closeList()
	{
		// Cleared even when the connection is gone, so isValidData() turns false as soon as the
		// last user closes.
		hasValidData = false;
		IMConnection conn = getConnection();
		if (conn != null && conn.isConnected())
		{
			conn.removeUpdater(null, KALI_UPDATES);
			conn.closeRetentionPolicyList();
		}
	}

	/**
	 * Update the list of retention policies.
	 *
	 * @param evt the KaliEvent from which to create the list.
	 */
	protected void updateList(KaliEvent evt)
	{
		removeAll();
		// When unsupported, the event's entries are ignored and the list ends up holding DEFAULT
		// alone.
		if (isSupported())
			setList(evt);
		// DEFAULT is added back only when the server sent no entries.
		if (getSize() == 0)
			addNullEntry();
		// Set even when the list holds only DEFAULT.
		hasValidData = true;
	}

	/**
	 * Return the add entry KaliUpdate code.
	 *
	 * @return the add entry KaliUpdate code.
	 */
	protected int addEntryUpdate()
	{
		// The list registers only for RETENTION_POLICY_LIST_CHANGE, and every update rebuilds the
		// whole list through updateList.
		return Integer.MIN_VALUE;
	}

	/**
	 * Return the remove entry KaliUpdate code.
	 *
	 * @return the remove entry KaliUpdate code.
	 */
	protected int removeEntryUpdate()
	{
		return Integer.MIN_VALUE;
	}

	/**
	 * Return the rename entry KaliUpdate code.
	 *
	 * @return the rename entry KaliUpdate code.
	 */
	protected int renameEntryUpdate()
	{
		return Integer.MIN_VALUE;
	}

	/**
	 * Return the IMConnection associated with this DataRetentionPolicyList instance.
	 *
	 * @return the IMConnection associated with this DataRetentionPolicyList instance.
	 */
	protected IMConnection getConnection()
	{
		return (connection != null) ? connection.get() : null;
	}
	
	/**
	 * Adds the default entry to the list. NOTE: we share the default instance of
	 * Inherit among all of our instances.
	 */
	private void addNullEntry()
	{
		// The same DEFAULT object sits in every instance, so changing it affects all lists.
		add(DEFAULT);
	}
	
	/**
	 * Return the instance of the DataRetentionPolicyList associated with the specified
	 * IMConnection.
	 *
	 * @param conn the IMConnection associated with the instance of DataRetentionPolicyList to retrieve.
	 * @return the instance of DataRetentionPolicyList associated with the specified IMConnection.
	 */
	public static DataRetentionPolicyList getInstance(IMConnection conn)
	{
		// Different connection objects can share a key; the identity check below tells them apart.
		Object key = conn.getHashString();
		DataRetentionPolicyList instance;
		synchronized (instanceCache)
		{
			// See if we already have an instance for this connection
			Reference<DataRetentionPolicyList> ref = instanceCache.get(key);
			if (ref != null)
			{
				instance = ref.get();
				if (instance != null)
				{
					// Check to see that the instance we found matches the connection we were given
					IMConnection cachedConn = instance.connection.get();
					// If the cached list belongs to another connection, or its connection has been
					// collected, a new list replaces the cache entry.
					if (cachedConn != conn)
						instance = null;
				}
			}
			else
				instance = null;
			if (instance == null)
			{
				instance = new DataRetentionPolicyList(conn);
				instanceCache.put(key, new WeakReference<DataRetentionPolicyList>(instance));
			}
		}
		return instance;
	}

/**
 * The retention policy factory class for the DataRetentionPolicyList class.
 */
public static class RetentionPolicyFactory implements ListEntryFactory<RetentionPolicy>
{
	/**
	 * Shared RetentionPolicyFactory instance.
	 */
	final public static RetentionPolicyFactory INSTANCE = new RetentionPolicyFactory();

	/**
	 * Create a new RetentionPolicy object.
	 *
	 * @param name the name of the individual entry.
	 * @param ID the ID of the individual entry.
	 * @param attributes the attributes of the individual entry.
	 * @return a new ListEntry object.
	 */
	public RetentionPolicy createListEntry(String name, Object ID, Map<?, String>attributes)
	{
		RetentionPolicy policy = new RetentionPolicy(ID, name);
		// A missing expiration attribute yields 0.
		policy.setRawExpiration(getExpiration(attributes.get(RAW_EXPIRATION_ATTRIBUTE), RAW_EXPIRATION_ATTRIBUTE));
		policy.setFiveExpiration(getExpiration(attributes.get(FIVE_EXPIRATION_ATTRIBUTE), FIVE_EXPIRATION_ATTRIBUTE));
		policy.setHourlyExpiration(getExpiration(attributes.get(HOURLY_EXPIRATION_ATTRIBUTE), HOURLY_EXPIRATION_ATTRIBUTE));
		policy.setDailyExpiration(getExpiration(attributes.get(DAILY_EXPIRATION_ATTRIBUTE), DAILY_EXPIRATION_ATTRIBUTE));

		Object obj = attributes.get(SERVER_STORAGE_ATTRIBUTE);
		// serverstorage may arrive as an Integer or a numeric String. Null, any other type, or an
		// unparsable string gives 0; for example "30" gives 30 and "abc" gives 0.
		Integer	i, defaultStorageAttribute = 0;

		if (obj == null)
			i = defaultStorageAttribute;
		else if (obj instanceof Integer)
			i = (Integer)obj;
		else if (obj instanceof String)
		{
			try
			{
				i = Integer.parseInt((String)obj);
			}
			catch (NumberFormatException nfe)
			{
				i = defaultStorageAttribute;
			}
		}
		else
			i = defaultStorageAttribute;

		policy.setServerStorageValue(new RetentionPolicy.ServerStorageValue(i));
		return policy;
	}

	/**
	 * Get the expiration from the value of the specified named attribute.
	 *
	 * @param value the value from which to extract the expiration.
	 * @param expirationName the name of the expiration.
	 * @return the expiration.
	 */
	private static long getExpiration(Object value, String expirationName)
	{
		long expiration = 0;
		if (value != null)
		{
			try
			{
				// Parsed from toString(), so both Integer and String values work: "86400" gives
				// 86400, while "1.5" logs a warning and gives 0.
				expiration = Long.parseLong(value.toString());
			}
			catch (NumberFormatException nfe)
			{
				CDebug.warn("DataRetentionPolicyList", "Unexpected value for '" + expirationName + "' attribute: " + value);
			}
		}
		return expiration;
	}


} // End of RetentionPolicyFactory class.
} // End of DataRetentionPolicyList class.
