/*
 * Holds server entries as ServiceURL objects in a linked list, exposed both as a Swing list model
 * and as a Set. The backing list is also the lock returned by getLock; each change is made under
 * it and reported through fireIntervalAdded or fireIntervalRemoved, after release except in clear.
 * add merges a non-permanent URL into an equal existing entry instead of storing a second one.
 * loadServers and saveServers keep the list in user preferences, one key per server under a
 * servers node, and still read an older single XML value.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.swing.EditableListModel;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.ServerListParser;
import com.dalteren.slp.ServiceURL;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import com.dalteren.xml.XMLReader;

import java.io.StringReader;
import java.util.Collection;
import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
Maintains a List of ServiceURLs.
*/
public class ServerList extends EditableListModel implements Set
{
	/**
	 * Only ServiceURL instances get in, since add rejects anything else.
	 */
	protected final List servers = new LinkedList();

    public Object getLock()
    {
        return(servers);
    }

	public void clear()
	{
		synchronized(servers)
		{
        	int size = servers.size();
			// The removed entries go with the event so listeners see what went; an empty list
			// fires nothing.
			if(size > 0)
			{
				Object[] oldList = servers.toArray();
				servers.clear();
				fireIntervalRemoved(this, 0, size - 1, oldList);
			}
		}
	}

	public void dispose()
	{
		// Listeners are removed first, walking class/listener pairs from the end, so the clear
		// that follows is heard by none of them.
		synchronized(listenerList)
		{
			while(listenerList.getListenerCount() > 0)
			{
				Object[] listeners = listenerList.getListenerList();
				for(int i = listeners.length-1; i >= 0; i-=2)
					listenerList.remove((Class)listeners[i-1], (EventListener)listeners[i]);
			}
		}
		
		clear();
	}
	
	public int getSize()
	{
		return(size());
	}

	public Object getElementAt(int index)
	{
		return(servers.get(index));
	}
	
	public int indexOf(Object obj)
	{
		return(servers.indexOf(obj));
	}

	public Object setValueAt(int index, Object obj)
	{
		String oldName;
		// Renames the entry in place and returns its old name; a null value resets the name to the
		// address.
		synchronized(servers)
		{
			ServiceURL url = (ServiceURL)servers.get(index);
			oldName = url.getName();
			if(obj != null)
				url.setName(obj.toString());
			else
				url.setName(url.getAddress());
		}

		return(oldName);
	}

	public Iterator iterator()
    {
        // Wraps the list iterator so a remove through it fires a removal event. index counts
        // elements returned: after two next calls and a remove it drops to 1, the position the
        // removed element held.
        return(new Iterator()
        {
            Iterator itr = servers.iterator();
            int index = 0;
            Object entry;

            public boolean hasNext() { return(itr.hasNext()); }

            public Object next()
            {
                index++;
                entry = itr.next();
                return(entry);
            }

            public void remove()
            {
                itr.remove();
                index--;
                fireIntervalRemoved(this, index, index, new Object[]{entry});
            }
        });
    }
	
	public int size()
	{
		return(servers.size());
	}

	public boolean isEmpty()
	{
		return(servers.isEmpty());
	}

	public boolean contains(Object obj)
	{
		return(servers.contains(obj));
	}

	public Object[] toArray()
	{
		return(servers.toArray());
	}

	public Object[] toArray(Object[] typeArray)
	{
		return(servers.toArray(typeArray));
	}

	public boolean add(Object o)
	{
		// An equal non-permanent URL is not added: the existing entry takes the new name if it is
		// itself non-permanent, its expiration is reset, and false is returned. Permanent URLs
		// skip this scan and are appended, with the event fired after release at the new last
		// index.
		if (o instanceof ServiceURL)
		{
			int index = -1;
			boolean added;
			synchronized(servers)
			{
				ServiceURL url;
				if (!(url = (ServiceURL)o).isPermanent())
				{
					for(ListIterator itr = servers.listIterator(); itr.hasNext();)
					{
						Object obj;
						if(o.equals(obj = itr.next()))
						{
							ServiceURL suri = (ServiceURL)obj;
							if(!suri.isPermanent() &&
								!suri.getName().equals(url.getName()))
							{
								// Rename only if the existing URL is dynamic...
								suri.setName(url.getName());
							}
							
							suri.resetExpiration();

							return(false);
						}
					}
				}

				if(added = servers.add(o))
					index = servers.size() - 1;
			}

			if(added)
				fireIntervalAdded(this, index, index, new Object[]{o});
			return(added);
		}
		else
			throw(new ClassCastException(o.getClass()+" is not an instance of ServiceURL."));
	}

	public boolean remove(Object o)
	{
		if(o instanceof ServiceURL)
		{
			int i = -1;
			boolean removed = false;
			synchronized(servers)
			{
				// The index is taken before removal so the event reports where the entry was;
				// non-ServiceURL objects just return false.
				if((i = servers.indexOf(o)) >= 0)
					removed = servers.remove(o);
			}
			
			if (removed)
				fireIntervalRemoved(this, i, i, new Object[]{o});
			return(removed);
		}
		else
			return(false);
	}

	public boolean containsAll(Collection c)
	{
		for (Iterator itr = c.iterator(); itr.hasNext();)
		{
			if (!contains(itr.next()))
				return(false);
		}
		return(true);
	}

	/**
	Add each element in the collection to the child list.  Note that any
	elements not of type ServiceURL will throw an exception.
	@return true if all of the elements were added.
	*/
	public boolean addAll(Collection c)
	{
		// A duplicate makes the result false even though its existing entry was refreshed; an
		// exception stops the loop with earlier elements already added.
		boolean result = true;
		for (Iterator itr = c.iterator(); itr.hasNext();)
			result &= add(itr.next());
		return(result);
	}

	public boolean removeAll(Collection c)
	{
		// Every element is tried; the result is true only if each one was removed.
		boolean result = true;
		for (Iterator itr = c.iterator(); itr.hasNext();)
			result &= remove(itr.next());
		return(result);
	}

	public boolean retainAll(Collection c)
	{
		throw(new UnsupportedOperationException());
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer(servers.size() * 32);
		ListIterator itr = servers.listIterator(0);
		sb.append("[");
		for (int i = 0, size = this.size()-1; i <= size; i++)
		{
			sb.append(String.valueOf(itr.next()));
			if (i < size)
				sb.append(", ");
		}
		sb.append("]");

		return(sb.toString());
	}
	
	// =================================================================
	//          PERSISTENCE
	// =================================================================

	public static final ServiceURL DEMO_URL =
		new KaliURL("Demo Server", "demo.example", 8181, false, true);
	public static final String SERVERLIST_KEY = "serverlist";
	public void loadServers()
	{
		try
		{
			Preferences rootPrefs = Preferences.userRoot();
			String childName = "/com/dalteren";
			Preferences prefs = rootPrefs.node(childName);
			// The older single value under the serverlist key takes priority and is parsed as XML
			// into this list; otherwise each key of the servers child node is read.
			String servers = prefs.get(SERVERLIST_KEY, null);
			if (servers != null)
			{
				// Just as it was coming out of the XML file...
				ServerListParser slp = new ServerListParser(this);
				XMLReader reader = new XMLReader();
				slp.parse(null, reader);
				reader.parse(new StringReader(servers));
			}
			else
			{
				prefs = rootPrefs.node(childName);
				String childName2 = "servers";
				Preferences serverPrefs = prefs != null && prefs.nodeExists(childName2) ?
					prefs.node(childName2) : null;
				if (serverPrefs != null)
				{
					String[] keys = serverPrefs.keys();
					int size;
					if ((size = keys.length) > 0)
					{
						for (int i = 0; i < size; i++)
						{
							String key = keys[i];
							String value = serverPrefs.get(key, null);
							KaliURL ku = null;
							if (value != null && value.length() > 0)
							{
								// A key is host or host:port and the value is the escaped display
								// name: key host:8181 gives host and port 8181, while a bare host
								// gets the default port.
								String name = CUtils.unescapeURL(value);

								String portStr = null;
								int port = IMConnection.DEFAULT_PORT;
								int ndx = key.indexOf(':', 0);
								String host;
								if (ndx >= 0)
								{
									host = key.substring(0, ndx++);
									portStr = key.substring(ndx);
								}
								else
									host = key;

								try
								{
									port = portStr == null ? IMConnection.DEFAULT_PORT : Integer.parseInt(portStr);
									ku = new KaliURL(name, host, port, false, true);
								}
								catch(NumberFormatException nfe)
								{
									// A port that is not a number is logged and that entry
									// skipped.
									CDebug.warn("XML", "Bad port value in server entry: "+
										key+" = "+name);
									ku = null;
								}
							}
							else
							{
								// An empty or missing value means the key is itself a URL string,
								// as saveServers writes it.
								ServiceURL url = new ServiceURL(key, false, true);
								add(url);
								ku = null;
							}

							if (ku != null)
								add(ku);
						}
					}
				}
				else if (isEmpty())
				{
					// The demo server is added only when there is no servers node and nothing is
					// loaded yet.
					add(DEMO_URL);
				}
			}
		}
		catch (Exception e)
		{
			CDebug.handleException("XML", e);
		}
	}

	public void saveServers()
	{
		try
		{
			String childName = "/com/dalteren";
			Preferences rootPrefs = Preferences.userRoot();
			Preferences prefs = rootPrefs.node(childName);
			// The older serverlist value is removed because loadServers would otherwise keep
			// reading it instead of the servers node; that node is then cleared and rewritten from
			// the current list.
			String oldKey = SERVERLIST_KEY;
			if (prefs.get(oldKey, null) != null)
				prefs.remove(oldKey);
			
			childName += "/servers";
			Preferences serverPrefs = Preferences.userRoot().node(childName);
			if (serverPrefs != null)
			{
				try
				{
					serverPrefs.clear();
				}
				catch(BackingStoreException bse)
				{
					CDebug.printStackTrace(bse);
				}
				for(int i = 0; i < servers.size(); i++)
				{
					ServiceURL sURL = (ServiceURL)servers.get(i);
					String key = sURL.getURL();
					String val = "";
					// An entry with a URL string is stored under that key with an empty value.
					if (key != null)
					{
					}
					else
					{
						// Otherwise the key is the address plus :port when the port is positive,
						// and the value the escaped name or the address: address host with port
						// 8181 gives key host:8181.
						key = sURL.getAddress();
						val = sURL.getName();
						if (val != null)
							val = CUtils.escapeURL(val);
						else
							val = key;

						int port = sURL.getPort();
						if(port > 0)
						{
							StringBuffer sb = new StringBuffer(key.length() + 6);
							sb.append(key).append(':').append(port);
							key = new String(sb);
						}
					}

					serverPrefs.put(key, val);
				}
			}
		}
		catch (Exception e)
		{
			CDebug.handleException("XML", e);
		}
	}

}
