/*
 * Keeps at most one open window per vertex or device ID, reusing a window that is still open and
 * creating one through the subclass otherwise. Windows are held by weak references, and references
 * whose window has been collected are pruned while getOpenWindow scans. The factory listens to
 * each window it tracks, so closing a window drops it from the list. Kali updates are routed to
 * the matching open window, provided that window implements KaliEventListener.
 */
package com.dalteren.intermapper;

import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventUpdater;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.xml.XMLNameCache;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class PerVertexWindowFactory<T extends Window>
  extends WindowAdapter
  implements KaliEventUpdater
{
  /**
   * Weak references let a window that nothing else holds be collected; its reference is removed
   * later by getOpenWindow.
   */
  protected final List<Reference<T>> windows = new LinkedList<Reference<T>>();
  protected CIMDocPanel docPanel;

  protected PerVertexWindowFactory() {}

  public void setDocPanel(CIMDocPanel pane)
    { docPanel = pane; }

  public T getWindow( DeviceListEntry entry, Point pt )
  {
    T win = null;
    if (entry != null)
    {
      Object id = entry.getVertexID();
      // Falls back to the entry's own ID when it has no vertex ID, so the window is still found
      // again on the next call.
      if (id == null) id = entry.getID();

      win = getOpenWindow(id);
      if (win == null)
      {
        // Exactly one of entry and vertex is passed to createWindow; the other is null.
        win = createWindow(docPanel, entry, null, pt);
        addWindow(win);
      }
    }
    return win;
  }

  public T getWindow( Vertex2D vertex, Point pt )
  {
    T win = null;
    if (vertex != null)
    {
      Object vertexID = vertex.getID();
      win = getOpenWindow(vertexID);
      if (win == null)
      {
        win = createWindow(docPanel, null, vertex, pt);
        addWindow(win);
      }
      else
      {
        // Hiding and then showing an open window re-shows it for a second request, rather than
        // opening a duplicate.
        win.setVisible(false);
        win.setVisible(true);
      }
    }
    return win;
  }

  public final void dispose()
  {
    for (Reference<T> ref : windows)
    {
      if (ref != null)
      {
        Window win = ref.get();
        if (win != null)
        {
          win.setVisible(false);
          win.dispose();
        }
      }
    }
    windows.clear();
  }

  /**
   * Both close events go through one path; the first one removes the listener, so the window is
   * unregistered once.
   */
  public final void windowClosed( WindowEvent evt )
    { windowClosing(evt); }

  public final void windowClosing( WindowEvent evt )
  {
    Window closedWindow = evt.getWindow();
    closedWindow.removeWindowListener(this);

    Iterator<Reference<T>> itr = windows.iterator();
    while (itr.hasNext())
    {
      Reference<T> ref = itr.next();
      if (ref != null)
      {
        Window win = ref.get();
        if (win == closedWindow)
        {
          itr.remove();
          break;
        }
      }
    }
  }

  public final void handleKaliUpdate( KaliUpdate update )
  {
    KaliAttributes attr = update.getAttributes();

    Object target = attr.getValue(KaliUpdate.TARGET);

    // Looks up the update's TARGET first and then its deviceid attribute, so an update reaches a
    // window keyed by either ID. With no match, the update is dropped.
    Window win = getOpenWindow(target);
    if (win == null)
    {
      Object deviceID = attr.get(XMLNameCache.getCache().get("deviceid"));
      if (deviceID != null) win = getOpenWindow(deviceID);
    }

    if (win instanceof KaliEventListener)
      { ((KaliEventListener)win).handleKaliUpdate(update); }
  }

  protected T getOpenWindow(Object id)
  {
    T openWindow = null;

    if (id != null)
    {
      Iterator<Reference<T>> itr = windows.iterator();
      // The scan stops at the first match, so cleared references after it are left for a later
      // call.
      while (openWindow == null && itr.hasNext())
      {
        Reference<T> ref = itr.next();
        if (ref != null)
        {
          T win = ref.get();
          if (win == null)
          {
            itr.remove();
            continue;
          }

          if (windowMatches(win, id))
            { openWindow = win; }
        }
        else
        {
          itr.remove();
        }
      }
    }

    return openWindow;
  }

  protected void addWindow(T win)
  {
    if (win != null)
    {
      // Only visible windows are tracked, so createWindow must return a window that is already
      // shown, or the next request creates another one.
      if (win.isVisible())
      {
        win.addWindowListener(this);
        windows.add(new WeakReference<T>(win));
      }
    }
  }

  /**
   * Does nothing here; a subclass may override it.
   */
  protected void showWindowFromPrefs(String name, Object winID)
  {}

  /**
   * Decides whether a window belongs to the given ID; called with either a vertex ID, an entry ID,
   * or an update's target or deviceid value.
   */
  protected abstract boolean windowMatches(Window win, Object id);

  protected abstract T createWindow( CIMDocPanel panel,
                                     DeviceListEntry entry,
                                     Vertex2D vertex,
                                     Point pt );

}
