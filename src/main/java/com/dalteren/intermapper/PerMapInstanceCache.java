/*
 * Caches one instance per server and map pair, built on first request by the subclass's
 * instantiate and kept until removed singly, by value or for a whole server. All reads and writes
 * lock instanceMap, so callers on different threads share one instance per key.
 */
package com.dalteren.intermapper;

import java.util.HashMap;
import java.util.Iterator;

public abstract class PerMapInstanceCache<T>
{
  /**
   * Guarded by its own monitor; every method here locks it before touching the map.
   */
  protected final java.util.Map<MapServerKey, T> instanceMap = new HashMap<MapServerKey, T>();

// API...

  public T getInstance(Object serverID, Object mapID)
  {
    return getInstance(new MapServerKey(serverID, mapID));
  }

  public T getInstance(MapServerKey key)
  {
    synchronized (instanceMap)
    {
      return instanceMap.get(key);
    }
  }

   public T createInstance(Object serverID, Object mapID)
  {
    MapServerKey key = new MapServerKey(serverID, mapID);
    // The lookup and the put share one lock, so two threads asking for the same pair get the same
    // instance. The nested getInstance takes the same lock again, which Java allows. instantiate
    // runs while the lock is held and must not wait on another thread that uses this cache.
    synchronized (instanceMap)
    {
      T instance = getInstance(serverID, mapID);
      // A null from instantiate is stored but reads back as absent, so the next call instantiates
      // again.
      if (instance == null)
      {
        instance = instantiate(serverID, mapID);
        instanceMap.put(key, instance);
      }
      return instance;
    }
  }

  public T removeInstance( Object serverID, Object mapID )
  {
    MapServerKey key = new MapServerKey(serverID, mapID);
    synchronized (instanceMap)
    {
      return instanceMap.remove(key);
    }
  }

  public boolean removeInstance(T instance)
  {
    synchronized (instanceMap)
    {
      // Removes only the first entry whose value equals the instance; returns false if none did.
      return instanceMap.values().remove(instance);
    }
  }

  public void removeAllServerInstances(Object serverID)
  {
    synchronized (instanceMap)
    {
      Iterator<MapServerKey> keys = instanceMap.keySet().iterator();
      while (keys.hasNext())
      {
        MapServerKey key = keys.next();
        // serverID must not be null, since equals is called on it; keys.remove() deletes during
        // the scan without a ConcurrentModificationException.
        if (serverID.equals(key.getServerID()))
          { keys.remove(); }
      }
    }
  }

  protected abstract T instantiate( Object serverID, Object mapID );

}
