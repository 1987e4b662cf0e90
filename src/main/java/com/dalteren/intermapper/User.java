/*
 * Holds one user's identity and credentials, a save-info flag, the map and log lists the user
 * owns, and a lazily created map of free-form attributes. A PropertyChangeSupport is created only
 * when the first listener is added, so setters fire bound events only after that. setMapList and
 * setLogList dispose the list being replaced, and dispose() runs both with null before clearing
 * the name and password. Equality and hashing ignore the case of the name, and every guest equals
 * every other guest.
 */
package com.dalteren.intermapper;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.util.EmptyIterator;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.event.SwingPropertyChangeSupport;

public class User implements BoundPropertyChanges
{
    public static final String GUEST_USER = "";

    /**
     * Fixed at construction from the initial name; setName never updates it, so equals and
     * hashCode keep treating a renamed guest as a guest.
     */
    private final boolean isGuest;

	private String name;
	private String realm;
	private String pass;
	private String authType;
	private byte[] md5_ss;

	private boolean saveInfo;

	private MapList mapList;
	private LogList logList;

    private java.util.Map<Object,Object> attributes;
    private PropertyChangeSupport changeSupport;

    //----- Constructors --------------------------------------------------------------------------

    public User(String moniker)
    {
        name = moniker;

        // A null moniker becomes an empty name before the guest test, so name is non-null right
        // after construction.
        if (name == null)
            name = "";

        isGuest = name.equals(GUEST_USER);
    }

    public User()
    {
        this(null);
    }

	public User(String name, String pass)
	{
        this(name);
		// Runs before any listener can be attached, so no "password" event is fired here.
		setPass(pass);
	}

    public static User ofOTP(String otp)
    {
        // Only the first two colon-separated parts are used: "a:b" gives name "a" and password
        // "b", any further parts are dropped, and input without a colon throws
        // ArrayIndexOutOfBoundsException on parts[1].
        String[] parts = otp.split(":");
        return new User(parts[0], parts[1]);
    }

    //----- Properties ----------------------------------------------------------------------------

    public void addPropertyChangeListener(PropertyChangeListener lstn)
    {
        if (changeSupport == null)
            changeSupport = new SwingPropertyChangeSupport(this);

        changeSupport.addPropertyChangeListener(lstn);
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener lstn)
    {
        if (changeSupport == null)
            changeSupport = new SwingPropertyChangeSupport(this);

        changeSupport.addPropertyChangeListener(name, lstn);
    }

    public void removePropertyChangeListener(PropertyChangeListener lstn)
    {
        if (changeSupport != null)
            changeSupport.removePropertyChangeListener(lstn);
    }

    public void removePropertyChangeListener(String name, PropertyChangeListener lstn)
    {
        if (changeSupport != null)
            changeSupport.removePropertyChangeListener(name, lstn);
    }

	//---------------------------------------------------------------------------------------------

	public void dispose()
	{
		// Going through the setters disposes the current lists and notifies listeners; name and
		// pass are then nulled directly, so no event is fired for them.
		setMapList(null);
		setLogList(null);

        name = null;
        pass = null;
	}

    //----- User data stuff -----------------------------------------------------------------------

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        String oldName = getName();
        this.name = name;

        // PropertyChangeSupport fires nothing when old and new values are equal and non-null, so
        // setting the same name again is silent.
        if (changeSupport != null)
            changeSupport.firePropertyChange("name", oldName, getName());
    }

    public String getAuthType()
    {
        return authType;
    }

    public void setAuthType(String type)
    {
        authType = type;
    }

	public String getRealm()
	{
		return realm;
	}

    public void setRealm(String realm)
    {
        String oldRealm = getRealm();
        this.realm = realm;

        if (changeSupport != null)
            changeSupport.firePropertyChange("realm", oldRealm, getRealm());
    }

	public String getPass()
	{
		return pass;
	}

    public void setPass(String pass)
    {
        String oldPass = getPass();
        this.pass = pass;

        if (changeSupport != null)
            changeSupport.firePropertyChange("password", oldPass, getPass());
    }

    public byte[] getSASLDigestMD5_SS()
    {
        return md5_ss;
    }

    public void setSASLDigestMD5_SS(byte[] ss)
    {
        md5_ss = ss;
    }

    public Iterator<Object> getAttributes()
    {
        Iterator<Object> itr;

        // The iterator runs over the map's live key set, so attributes changed during iteration
        // can make it throw ConcurrentModificationException.
        if (attributes != null)
            itr = attributes.keySet().iterator();

        else
            itr = new EmptyIterator<>();

        return itr;
    }

    public Object getAttribute(Object key)
    {
        return (attributes == null) ? null : attributes.get(key);
    }

    public void setAttribute(Object key, Object value)
    {
        if (attributes == null)
            attributes = new HashMap<>(6);

        // put returns the previous value, which becomes the event's old value; the property name
        // is the key's toString(), and a null key gives a null name, which only listeners
        // registered for all properties receive.
        Object oldValue = attributes.put(key, value);

        if (changeSupport != null)
            changeSupport.firePropertyChange((key != null) ? key.toString() : null, oldValue, value);
    }

    public void clearAttributes()
    {
        if (attributes != null)
            attributes.clear();
    }

    public void setSaveInfo(boolean saveInfo)
    {
        this.saveInfo = saveInfo;
    }

    public boolean shouldSaveInfo()
    {
        return saveInfo;
    }

	//---------------------------------------------------------------------------------------------

	public boolean mapListOpen()
	{
		return getMapList() != null;
	}

	public MapList getMapList()
	{
		return mapList;
	}

    public void setMapList(MapList l)
    {
        MapList oldList = getMapList();

        // Nothing happens when the same list is passed again; otherwise the field is switched
        // first and the old list is emptied with removeAll() and then disposed before listeners
        // hear of the change.
        if (l != oldList)
        {
            mapList = l;

            if (oldList != null)
            {
                oldList.removeAll();
                oldList.dispose();
            }

            if (changeSupport != null)
                changeSupport.firePropertyChange("maplist", oldList, getMapList());
        }
    }

	public boolean logListOpen()
	{
		return getLogList() != null;
	}

	public LogList getLogList()
	{
		return logList;
	}

    public void setLogList(LogList l)
    {
        LogList oldList = getLogList();

        // Unlike setMapList, the field is always assigned and the event always attempted;
        // PropertyChangeSupport drops it when the same non-null list is passed, but a null-to-null
        // change still fires.
        if (l != oldList && oldList != null)
            oldList.dispose();

        logList = l;

        if (changeSupport != null)
            changeSupport.firePropertyChange("loglist", oldList, getLogList());
    }

	//----- Object methods ------------------------------------------------------------------------

	public String toString()
	{
		return name;
	}

    public int hashCode()
    {
        if (isGuest)
            return 0;

        int h = 0;
        // Each character is upper- then lower-cased, so "Bob" and "BOB" hash the same, matching
        // the case-insensitive test in equals.
        for (int i = 0; i < name.length(); i++)
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(name.charAt(i)));
        return h;
    }

	public boolean equals(Object o)
	{
		boolean equal = (this == o);

		if (!equal && o != null && o.getClass() == getClass())
		{
            User usr = (User)o;
            // A guest and a non-guest are never equal through the first clause; two non-guests
            // compare names with equalsIgnoreCase.
            equal =    (isGuest && usr.isGuest)
                    || (usr.name.equalsIgnoreCase(name));
		}

		return equal;
	}
}
