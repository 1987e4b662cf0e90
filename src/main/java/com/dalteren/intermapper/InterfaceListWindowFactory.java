/*
 * Opens and tracks one interface window per device or map vertex for a single map panel. It builds
 * a combined window when the panel's server is connected and at version 6.0 or newer, and a plain
 * list window otherwise. Factories are held in a static cache keyed by server and map id, and
 * createInstance also binds the doc panel, which showWindowFromPrefs needs before it can build
 * windows. Open windows are kept as weak references in the inherited windows list. save writes
 * each window's id and name under a child node named by getKey, and init reopens a window for each
 * key of the node it is given.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Point;
import java.awt.Window;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class InterfaceListWindowFactory extends PerVertexWindowFactory<IdentifiableCGenericDialog> 
        implements PrefsSavable
{
    /**
     * Shared by every factory; it holds one instance per server and map id pair and builds new
     * ones through instantiate.
     */
    private static final InterfaceWindowFactoryCache instanceCache = 
            new InterfaceWindowFactoryCache();
    
    
    @Override
    public String getKey()
    {
        // Names the child preferences node that save writes into.
        return "interfacewindows";
    }

    @Override
    public boolean init(Preferences prefs)
    {
        boolean inited = false;
        
        try
        {
            String[] keys;
            // Each key is a saved window id and its value is the window name, read with an empty
            // default; the id is passed on as a String, so windowMatches compares that String with
            // getID by equals.
            for(Object winID : keys = prefs.keys())
            {
                String name = prefs.get((String)winID, "");
                showWindowFromPrefs(name, winID);
            }
            // Only reached when reading the keys did not throw; a BackingStoreException is logged
            // and leaves the result false.
            inited = true;
        }
        catch(BackingStoreException bse)
        { 
            CDebug.error("Preferences", "Unable to open saved chart windows.", bse);
        }
        
        return inited;
    }

    @Override
    public void save(Preferences prefs)
    {
        prefs = prefs.node(getKey());
        
        try
        {
            // Clearing first drops entries for windows closed since the last save; if it fails,
            // the error is logged and the current windows are still written.
            prefs.clear();
        }
        catch(BackingStoreException bse)
        {
            CDebug.error("Preferences", "Unable to clear old saved interface list windows.", bse);
        }
        
        for(Reference<? extends Window> ref: windows)
        {
            if(null != ref)
            {
                // The referent may already have been collected; a null fails the instanceof test
                // below and is skipped.
                Window win = ref.get();
                if(win instanceof IdentifiableCGenericDialog)
                {
                    Object id = ((IdentifiableCGenericDialog)win).getID();
                    if(null != id)
                    {
                        // Windows whose ids give the same string share one key, so the later one
                        // in the list wins.
                        prefs.put(String.valueOf(id), win.getName());
                    }
                }
            } 
        }
    }

    @Override
    protected boolean windowMatches(Window win, Object id)
    {
        // id must not be null, since equals is called on it.
        return (win instanceof IdentifiableCGenericDialog &&
                id.equals(((IdentifiableCGenericDialog)win).getID()));
    }
    
    /** 
     * Check whether the server supports interface alerting, i.e. whether it is
     * connected and runs version 6.0 or newer.
     */
    private boolean serverSupportsInterfaceAlerting(IMConnection serverConnection)
    {
        // False when there is no connection or it is not connected; only a connected server has
        // its version compared.
        boolean result = false;
        if (serverConnection != null)
          if (serverConnection.isConnected())
            result = serverConnection.isServerVersionNewerOrEqualTo("6.0");

        return result;
    }
    
    @Override
    protected IdentifiableCGenericDialog createWindow(
            CIMDocPanel mapPane, DeviceListEntry entry, Vertex2D vertex, Point pt)
    {
        String name;
        Object id;
        // An entry takes priority over a vertex, and the entry's vertex id over its own id; with
        // neither, name and id stay null.
        if(null != entry)
        {
            name = entry.getName();
            Object entryID = entry.getVertexID();
            if(null == entryID)
            {
                entryID = entry.getID();
            }
            id = entryID;
        }
        else if(null != vertex)
        {
            name = vertex.getName();
            id = vertex.getID();
        }
        else
        {
            name = null;
            id = null;
        }
        
        // Interface alerting needs a server of version 6.0 or newer
        if (serverSupportsInterfaceAlerting(mapPane.getServer()) == true)
          // yes this server is version 6 or above
          return new InterfaceCombinedWindow(mapPane, mapPane, name, id, (List<String>)null);
        else
          // older server without interface alerting
          return new InterfaceListWindow(mapPane, mapPane, name,id);
    }
    
    protected IdentifiableCGenericDialog createWindow(
            CIMDocPanel mapPane, DeviceListEntry entry, String name, String deviceId,
            List<String> vertextIds)
    {        
      // Interface alerting needs a server of version 6.0 or newer
      if (serverSupportsInterfaceAlerting(mapPane.getServer()) == true)
        // yes this server is version 6 or above
        return new InterfaceCombinedWindow(mapPane, mapPane, name, deviceId, vertextIds);
      else
        // older server without interface alerting
        return new InterfaceListWindow(mapPane, mapPane, name, deviceId);
    }
    
    @Override
    protected void showWindowFromPrefs(String name, Object id)
    {
        // An open window with the same id is reused, so restoring never opens a duplicate.
        IdentifiableCGenericDialog win = getOpenWindow(id);
        if(null == win)
        {
            // Interface alerting needs a server of version 6.0 or newer
            if (serverSupportsInterfaceAlerting(docPanel.getServer()) == true)
              // yes this server is version 6 or above
              win = new InterfaceCombinedWindow(docPanel, docPanel, name, id);
            else
              // older server without interface alerting
              win = new InterfaceListWindow(docPanel, docPanel, name, id);
            
            // Only windows already visible after construction get this factory as window listener
            // and join the weakly held list that save walks.
            if(win.isVisible())
            {
                win.addWindowListener(this);
                windows.add(new WeakReference(win));
            }
        }
    }
    
    public static InterfaceListWindowFactory getInstance(Object serverID, Object mapID)
    {
        return instanceCache.getInstance(serverID, mapID);
    }
    
    public static InterfaceListWindowFactory createInstance(CIMDocPanel panel)
    {
        // The server's hash string and the panel id form the cache key that getInstance lookups
        // must match; the panel must have a server here.
        Object serverID = panel.getServer().getHashString();
        Object mapID = panel.getID();
        InterfaceListWindowFactory infoWinMgr = instanceCache.createInstance(serverID, mapID);
        infoWinMgr.setDocPanel(panel);
        return infoWinMgr;
    }
    
    private static class InterfaceWindowFactoryCache
            extends PerMapInstanceCache<InterfaceListWindowFactory>
    {
        @Override
        protected InterfaceListWindowFactory instantiate(Object serverID, Object mapID)
        {
            // The new factory has no doc panel until createInstance sets one.
            return new InterfaceListWindowFactory();
        }
    }
}
