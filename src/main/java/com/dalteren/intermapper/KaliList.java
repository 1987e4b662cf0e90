package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.gui.swing.DetailedListModel;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEvent;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.EventQueue;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/*
    KaliList is a generalized list handler for Kali servers.  It provides a
    structured basis for maintaining the server object trees in a Swing
    component that can be listening to.

    Generally, clients create a KaliList with a concrete descendant of ListEntry
    and a ListEntryFactory.  They then issue a Kali command.

    Subclasses are expected provide ListEntryFactory implementations that
    handle instantiation of specific vertex classes based on the XML attributes
    they are constructed from.  Entries are expected to contain a unique
    identifier, the specific fields a given ListEntry may have are left up to
    these implementations.

*/

public abstract class KaliList<T extends ListEntry> extends DetailedListModel<T> implements KaliEventListener 
{
	protected final ArrayList<T> children = new ArrayList<T>();
	protected ListEntryFactory<T> factory;

	public KaliList() 
	{
	}

	public KaliList(ListEntryFactory<T> f)
	{
		this();
		setFactory(f);
	}
	
	/*
	 * NOTE: dispose does not release any communications resources with the Kali server.
	 */
	public void dispose()
	{
		clear();
		setFactory((ListEntryFactory<T>)null);
	}

	/**
	 * A factory that is this list itself contributes the superclass hash, so this method does not
	 * call back into itself.
	 */
	public int hashCode() 
	{
		int hash = children.hashCode();
		if (factory != null) 
		{
			int x = (factory == this) ? super.hashCode() : factory.hashCode();

			// reverse the bits of the factory hash before mixing it in
			x = ((x & 0xaaaaaaaa) >> 1) | ((x & 0x55555555) << 1);
			// Example: a factory hash of 0x00000001 ends up as 0x80000000 before the XOR.
			x = ((x & 0xcccccccc) >> 2) | ((x & 0x33333333) << 2);
			x = ((x & 0xf0f0f0f0) >> 4) | ((x & 0x0f0f0f0f) << 4);
			x = ((x & 0xff00ff00) >> 8) | ((x & 0x00ff00ff) << 8);
			x = (x >> 16) | (x << 16);

			hash ^= x;
		}
		return hash;
	}

	/**
	 * children is compared by reference, and every instance creates its own list. So only the same
	 * instance compares equal.
	 */
	public boolean equals(Object o) 
	{
		if (o instanceof KaliList) 
		{
			KaliList<?> list = (KaliList<?>)o;
			return ((factory == list.factory)
					|| (factory == this && list.factory == list)
					|| (factory != null && factory.equals(list.factory)))
					&& children == list.children;
		}
		return false;
	}

	public void setFactory(ListEntryFactory<T> f) 
	{
		factory = f;
	}

	public int getSize() 
	{
		synchronized (getLock()) 
		{
			return children.size();
		}
	}
	
	public final boolean isEmpty()
	{
		return getSize() == 0;
	}

	public T getElementAt(int index) 
	{
		synchronized( getLock() )
		{
			return children.get(index);
		}
	}

	/**
	 * Iterates the live children without locking; hold getLock() while iterating if another thread
	 * may change the list.
	 */
	public ListIterator<T> iterator() 
	{
		return children.listIterator();
	}

	public void clear() 
	{
		synchronized (getLock()) {
			children.clear();
		}
	}
	
	/**
	 * <code>getLock()</code> returns the object on which access to the
	 * children is synchronized. It must not return null.
	 * 
	 * Subclasses may return any object on which they may synchronize.
	 */
	public Object getLock()
	{
		return children;
	}

	public int indexOf(T obj) 
	{
		synchronized (getLock()) { return children.indexOf(obj); }
	}

	/**
	 * A null id gives null. Otherwise the first entry whose ID matches under
	 * NotifyInfo.matchedNotifierIDs.
	 */
	public T findID(Object id) 
	{
		if (id != null) 
		{
			synchronized (getLock()) 
			{
				int len = children.size();
				for (int i = 0; i < len; i++) 
				{
					T entry = children.get(i);
					if (NotifyInfo.matchedNotifierIDs(id, entry.getID())) return entry;
				}
				return (null);
			}
		}	
		return (null);
	}

	/**
	 * name must not be null; it is the receiver of equals.
	 */
	public T findName(String name) 
	{
		synchronized( getLock() )
		{
			int len = children.size();
			for (int i = 0; i < len; i++) 
			{
				T entry = children.get(i);
				if (name.equals(entry.getName())) return entry;
			}
			return (null);
		}
	}
	
	/**
	 * Return true to keep an entry out of the list; by default nothing is filtered.
	 */
	protected boolean filter( T t )
	{
		return false;
	}

	/**
	 * Gives null when no factory is set, which add(T) ignores.
	 */
	protected final T fabricateEntry(String name, Object id, Map<?, String> attrs) 
	{
		return factory != null ? factory.createListEntry(name, id, attrs): null;
	}

	public void add(String name, Object id, Map<?, String> attrs) 
	{
		add(fabricateEntry(name, id, attrs));
	}

	protected void add(T entry) 
	{
		if( entry != null && !filter(entry) ) 
		{
			boolean added;
			synchronized (getLock()) 
			{
				// An entry equal to one already present is not added again.
				added = !children.contains(entry) 
						&& children.add(entry);
			}
			if (added) 
			{
				entry.pushList(this);
				// The entry was just appended, so it sits at the last index.
				int index = children.size() - 1;
				fireIntervalAdded(this, index, index, singletonArray(entry));
			}
		}
	}

	public void removeAll() 
	{
		T entries[];
		synchronized (getLock()) 
		{
			// Snapshot and clear under the lock; popList and the event run after it is released.
			entries = children.toArray((T[]) new ListEntry[children.size()]);
			children.clear();
		}
		int length = entries.length;
		if( length > 0 )
		{
			for (int i = 0; i < length; i++) 
			{
				entries[i].popList(this);
			}
	
			// The event array takes the first entry's class. An entry of an unrelated class would
			// make arraycopy throw ArrayStoreException.
			T[] removedEntries =
				(T[])Array.newInstance(entries[0].getClass(), entries.length);
			System.arraycopy(entries, 0, removedEntries, 0, entries.length);
			fireIntervalRemoved(this, 0, length - 1, removedEntries);
		}
	}

	public void remove(T entry) 
	{
		if (entry != null) 
		{
			int index;
			boolean removed;
			synchronized (getLock()) 
			{
				// indexOf matches by equals, so the stored element may be a different but equal
				// object. It is swapped in below, so popList and the event see the stored
				// instance.
				index = indexOf(entry);
				if (index >= 0) 
				{
					T oldValue = children.remove(index);
					removed = entry.equals(oldValue);
					if (removed && entry != oldValue)
						entry = oldValue; // keep entry pointers in sync
					if (!removed) 
					{
						// we removed the wrong entry; put it back
						children.add(index, oldValue);
						CDebug.error("KaliList",
								"Removed the wrong entry in KaliList.remove!",
								new IllegalStateException());
					}
				} 
				else 
				{
					removed = false;
				}
			}
			if (removed) 
			{
				entry.popList(this);
				fireIntervalRemoved(this, index, index, singletonArray(entry));
			}
		}
	}

	public void removeID(Object id) 
	{
		remove(findID(id));
	}

	public void removeName(String entryName) 
	{
		remove(findName(entryName));
	}

	/**
	 * Lookup and rename happen under one lock; the change event is fired after the lock is
	 * released.
	 */
	public void rename(Object id, String newName) 
	{
		T entry = null;
		synchronized (getLock()) 
		{
			entry = findID(id);
			if (entry != null) 
			{
				entry.setName(newName);
			}
		}
		if (entry != null) 
		{
			int index = indexOf(entry);
			fireContentsChanged(this, index, index, singletonArray(entry));
		}
	}

	/**
	 * Replaces children without popList or removal events for the old entries and without a
	 * duplicate check. A missing name attribute becomes "".
	 */
	protected List<T> setEntries(List<Map<?, String>> elements) 
	{
		// Callers to setEntries may have dispatched us from a non EDT
		// thread, and are likely to be making GUI changes with the
		// results of this call. Make sure abstract factory methods
		// return quickly and correctly in the current context!
		children.clear();
		ArrayList<T> entries = new ArrayList<T>();
		if (elements != null && factory != null) 
		{
			T entry;
			final Object nameAttribute = getNameAttribute();
			final Object idAttribute = getIDAttribute();
			entries.ensureCapacity(elements.size());
			for (Map<?, String> e : elements) 
			{
				String name = e.get(nameAttribute);
				entry = factory.createListEntry(
									name != null ? name : "",
									e.get(idAttribute), e);
				final boolean added;
				if( !filter(entry) )
				{
					synchronized (getLock()) 
					{
						// ArrayList.add always returns true, so added is false only for filtered
						// entries.
						added = children.add(entry);
					}
				}
				else added = false;
				if ( added ) 
				{
					entries.add(entry);
					entry.pushList(this);
				}
			}
		}
		return (entries);
	}

	/**
	 * Any code other than 200 is only reported. Success is handled on the event thread, and the
	 * handler's second call takes the direct branch.
	 */
	public void handleKaliResponse(KaliResponse evt) 
	{
		if( evt.getResponseCode() != KaliResponse.OK )
		{
			KaliDebug.handleError(evt);
		}
		else
		{
			if( EventQueue.isDispatchThread() )
			{
				handleKaliResponseInEDT(evt);
			}
			else 
			{
				// Do the work in the Swing event thread to ensure thread safety.
				EventQueue.invokeLater(new KaliResponseHandler(this, evt));
			}
		}
	}

	protected void handleKaliResponseInEDT(KaliResponse evt) 
	{
		setList(evt);
	}

	public final void handleKaliUpdate(KaliUpdate update) 
	{
		if( EventQueue.isDispatchThread() )
			handleKaliUpdateInEDT(update);
		else
			EventQueue.invokeLater(new KaliUpdateHandler(this, update));
	}

	protected void handleKaliUpdateInEDT(KaliUpdate update) 
	{
		int type = update.getType();
		if (type == addEntryUpdate())
		{
			this.add(update.getValue().toString(), update.getTargetID(), update.getAttributes());
		} 
		else if (type == removeEntryUpdate()) 
		{
			this.removeID(update.getTargetID());
		} 
		else if (type == renameEntryUpdate()) 
		{
			Object id = update.getTargetID();
			Object value = update.getValue();
			String newName;
			if( value != null )
				newName = value.toString();
			else
				newName = "";
			this.rename(id, newName);
		}
	}

	@SuppressWarnings("unchecked")
	protected void setList(KaliEvent evt) 
	{
		List <Map<?, String>> l = (List<Map<?, String>>)evt.getValue();
		setList(l);
	}

	protected void setList(List <Map<?, String>> l) 
	{
		List<T> entries = setEntries(l);

		// Let any listeners listen in on list content populations

		// Must traverse list to see if it contains a viable entry.
		T firstEntry = null;
		// Leading nulls are dropped so the first real entry can supply the element class for the
		// typed event array.
		while ((firstEntry == null) && (entries.size() > 0)) {
			firstEntry = entries.get(0);
			if (firstEntry == null) 
			{
				entries.remove(0);
			} 
		}

		if( firstEntry != null ) 
		{
			int lastIndex = entries.size() - 1;
			if (lastIndex >= 0) 
			{
                T[] modifiedEntries =
						(T[])Array.newInstance(firstEntry.getClass(),
										entries.size());
				fireIntervalAdded(this, 0, lastIndex,
						entries.toArray(modifiedEntries));
			}
		}
	}

	/*
	 * Subclasses may override these to change the attribute keys used
	 * for an entry's name and ID.
	 */
	protected Object getNameAttribute() 
	{
		return "name";
	}

	protected Object getIDAttribute() 
	{
		return "id";
	}

	protected abstract int addEntryUpdate();
	protected abstract int removeEntryUpdate();
	protected abstract int renameEntryUpdate();

	/**
	 * The array's runtime type is the entry's own class; entry must not be null.
	 */
	protected static <T> T[] singletonArray(T entry) 
	{
        T[] array =	(T[])Array.newInstance(entry.getClass(), 1);
        array[0] = entry;
        return array;
	}

	public static class KaliResponseHandler implements Runnable 
	{
		private final KaliEventListener listener;
		private final KaliResponse response;

		public KaliResponseHandler(KaliEventListener listener, KaliResponse response) 
		{
			this.listener = listener;
			this.response = response;
		}

		/**
		 * The response is disposed only after the listener has handled it.
		 */
		public void run() 
		{ 
			listener.handleKaliResponse(response);
			response.dispose(); 
		}
	}
	
	
	protected static class KaliUpdateHandler implements Runnable 
	{
		private final KaliEventListener listener;
		private final KaliUpdate update;

		KaliUpdateHandler(KaliEventListener listener, KaliUpdate update) 
		{
			this.listener = listener;
			this.update = update;
		}

		public void run() 
		{ 
			listener.handleKaliUpdate(update);
			update.dispose();
		}
	}
}
