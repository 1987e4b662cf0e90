/*
 * Creates, tracks and restores interface windows for one map, with one factory instance kept per
 * server ID and map ID. On save it writes each open window's ID and name into the
 * "interfacewindows" preferences node. On init it reads ID and name pairs back and reopens the
 * windows through showWindowFromPrefs. Open windows are held as weak references in the inherited
 * windows list.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Point;
import java.awt.Window;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class InterfaceWindowFactory extends
		PerVertexWindowFactory<InterfaceCombinedWindow> implements PrefsSavable 
{
	private static final InterfaceWindowFactoryCache instanceCache = new InterfaceWindowFactoryCache();

	public String getKey() 
	{
		return "interfacewindows";
	}

	/**
	 * Each key of the given node is taken as a window ID and its value as the window name. A
	 * BackingStoreException from keys() stops the loop and makes the result false.
	 */
	public boolean init(Preferences prefs) 
	{
		boolean inited = false;
		try {
			Object winID;
			String name;
			String keys[] = prefs.keys();
			for (String key : keys) 
			{
				winID = key;
				name = prefs.get(key, "");
				showWindowFromPrefs(name, winID);
			}
			inited = true;
		} catch (BackingStoreException bse) {
			CDebug.error("Preferences",	"Unable to open saved chart windows.", bse);
		}
		return inited;
	}

	/**
	 * If clearing fails, the error is logged and the current windows are still written. Collected
	 * references and windows without an ID are skipped. IDs are stored through String.valueOf, so
	 * init receives them back as strings.
	 */
	public void save(Preferences prefs) 
	{
		prefs = prefs.node(getKey());

		try 
		{
			prefs.clear();
		}
		catch (BackingStoreException bse) 
		{
			CDebug.error("Preferences","Unable to clear old saved interface list windows.", bse);
		}

		for( Reference<? extends Window> ref : windows )
		{
			if( ref != null )
			{
				Window win = ref.get();
				if( win instanceof InterfaceCombinedWindow )
				{
					Object id = ((InterfaceCombinedWindow) win).getID();
					if( id != null )
						prefs.put(String.valueOf(id), win.getName());
				}
			}
		}
	}

	@Override
	protected boolean windowMatches( Window win, Object id )
	{
		// The id must not be null, since equals is called on it.
		return win instanceof InterfaceCombinedWindow 
						&& id.equals(((InterfaceCombinedWindow)win).getID());
	}

	@Override
	protected InterfaceCombinedWindow createWindow( CIMDocPanel mapPane, DeviceListEntry entry, Vertex2D vertex, Point pt )
	{
        // Entry data wins over the vertex, and the entry's vertex ID wins over its own ID. An
        // entry with a null vertex ID therefore uses getID(). With neither entry nor vertex, the
        // window gets a null name and a null ID.
        String name;
        Object id;
        if( entry != null )
        {
            name = entry.getName();
			Object entryID = entry.getVertexID();
			if( entryID == null )
				entryID = entry.getID();
			id = entryID;
        }
        else if( vertex != null )
        {
        	name = vertex.getName();
            id = vertex.getID();
        }
        else
        {
        	// return an empty window
        	name = null;
        	id = null;
        }
        
        // The cast to List<String> selects the list-taking constructor overload for the null
        // argument.
        return new InterfaceCombinedWindow(mapPane, mapPane, name, id, (List<String>)null);
	}

	protected InterfaceCombinedWindow createWindow(CIMDocPanel mapPane,
			DeviceListEntry entry, String name, String id, List<String> vertexsIds ) 
	{
		return new InterfaceCombinedWindow(mapPane, mapPane, name, id, vertexsIds );
	}

	@Override
	protected void showWindowFromPrefs(String name, Object id) 
	{
		// Do not attempt to use createWindow() here; the constructor
		// parameters are different. Call the constructor directly.
		
		InterfaceCombinedWindow win = getOpenWindow(id);
		// An already open window for this ID is reused. A new window is tracked and listened to
		// only if it is visible.
		if (win == null) 
		{
			win = new InterfaceCombinedWindow(docPanel, docPanel, name, id);
			if( win.isVisible() ) 
			{
				// Don't add invisible windows to the saved list.
				win.addWindowListener(this);
				windows.add(new WeakReference<InterfaceCombinedWindow>(	win));
			}
		}
	}

	public static InterfaceWindowFactory getInstance(Object serverID, Object mapID) 
	{
		return instanceCache.getInstance(serverID, mapID);
	}

	/**
	 * The cache key is the server's hash string plus the panel's map ID. The doc panel is set on
	 * every call, including when the cache returns an existing factory.
	 */
	public static InterfaceWindowFactory createInstance(final CIMDocPanel panel) 
	{
		Object serverID = panel.getServer().getHashString();
		Object mapID = panel.getID();
		InterfaceWindowFactory infoWinMgr = instanceCache.createInstance(serverID, mapID);
		infoWinMgr.setDocPanel(panel);
		return infoWinMgr;
	}

	private static class InterfaceWindowFactoryCache extends PerMapInstanceCache<InterfaceWindowFactory> 
	{
		@Override
		protected InterfaceWindowFactory instantiate(Object serverID, Object mapID) 
		{
			// The IDs are not used here; createInstance attaches the panel afterwards.
			return new InterfaceWindowFactory();
		}
	}
}
