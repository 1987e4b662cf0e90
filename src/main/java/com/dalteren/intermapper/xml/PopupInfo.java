/*
 * Holds a popup's title and text together with the connection it came from, and ties its cache
 * entry to that connection's state. The connection is held through a WeakReference, so every use
 * checks that it is still present. encache records a server/map/target key and registers the popup
 * as a connection listener. On disconnect the popup asks StatusPaneFactory to drop its cache entry
 * and unregisters when it has no key, when removal fails or when there is no target. On reconnect
 * it refreshes the cached server version.
 */
package com.dalteren.intermapper.xml;

import com.dalteren.AppInfo;
import com.dalteren.intermapper.StatusPaneFactory;
import com.dalteren.intermapper.net.ConnectionChangeEvent;
import com.dalteren.intermapper.net.ConnectionListener;
import com.dalteren.intermapper.net.IMConnection;

import java.lang.ref.WeakReference;

public class PopupInfo implements ConnectionListener
{
	private String title;
	/**
	 * Stored as passed to setText, while getText returns a copy.
	 */
	private char[] text;
	
	private String svrVersion = ""; // Cached server version.
	
	private static final boolean BRUTE_FORCE = false;
	
	/**
	 * We don't own this object, so we should not impose any restrictions on its lifecycle.
	 */
	private final WeakReference<IMConnection> connection;
	/**
	 * Null until encache runs with a live connection.
	 */
	private CacheKey key;
	
	PopupInfo(IMConnection connection, String popupTitle, char[] imml)
	{
		setTitle(popupTitle);
		setText(imml);
		this.connection = new WeakReference<IMConnection>(connection);
		// The connection is used right away, so it must not be null.
		svrVersion = connection.getServerShortVersion();
	}
	
	PopupInfo(IMConnection connection) { this(connection, "", null); }
	
	public String getTitle() { return title; }
	
	public String getMapName() { return key == null || key.map == null ? null : key.map.toString(); }
	
	public String getTarget() { return key == null || key.target == null ? null : key.target.toString(); }
	
	/**
	 * A clone is returned so callers cannot change the stored characters.
	 */
	public char[] getText() { return text != null ? text.clone() : null; }
	
	public void setTitle(String popupTitle) { title = popupTitle; }
	
	public void setText(char[] imml) { text = imml; }
	
	@Override
	public String toString() { return title != null ? title : "<untitled PopupInfo>"; }
	
	// Registers this popup under its cache key and listens for connection changes.
	public final void encache(Object server, Object map, Object target)
	{
		// If the connection has already been collected, encache does nothing: no key is set and no
		// listener is added.
		IMConnection c = connection.get();
		if(c != null)
		{
			key = new CacheKey(server, map, target);
			
			c.addConnectionListener(this);
			
			svrVersion = c.getServerShortVersion();
		}
	}
	
	private void decacheHelper(IMConnection c)
	{
		c.removeConnectionListener(this);
	}
	
	/**
	 * Only unregisters the listener; the key stays set, so getMapName and getTarget still answer.
	 */
	public final void decache()
	{
		IMConnection c = connection.get();
		if(c != null)
		{
			decacheHelper(c);
		}
	}
	
	public String getServerVersion()
	{
		// On the console, a blank cached version is replaced with "6.6" and kept for later calls.
		if(svrVersion.isBlank() && AppInfo.isConsole())
		{ svrVersion = "6.6"; } //TODO get a version somehow
		
		return svrVersion;
	}
	
	@Override
	public void connectionChanged(ConnectionChangeEvent event)
	{
		final IMConnection c = event.getConnection();
		
		if(!c.isConnected())
		{
			if(key == null)
			{
				decacheHelper(c);
			}
			else
			{
				// The listener stays registered only when the entry was removed and the key has a
				// target.
				boolean status = StatusPaneFactory.removePopupInfoFromCache(key.server, key.map, key.target);
				
				if(!status || key.target == null)
				{ decacheHelper(c); }
			}
		}
		else // Reconnected; refresh the cached server version
		{ svrVersion = c.getServerShortVersion(); }
	}
	
	/**
	 * Holds the three parts passed to encache; it defines no equals or hashCode, so it is only
	 * read back through its fields here.
	 */
	private static class CacheKey
	{
		private final Object server, map, target;
		
		private CacheKey(Object server, Object map, Object target)
		{
			this.server = server;
			this.map = map;
			this.target = target;
		}
		/**
		 * Leaves target null, which makes getTarget return null.
		 */
		private CacheKey(Object server, Object map) { this(server, map, null); }
	}
}
