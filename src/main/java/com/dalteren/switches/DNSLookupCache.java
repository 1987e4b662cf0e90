/*
 * Resolves IPv4 addresses to host names by reverse DNS PTR queries on background daemon workers,
 * caching each result and answering with the address itself until a name is known. getName seeds
 * the cache with the address as a placeholder, optionally registers a listener under the address
 * as property name, and hands the address to lookup, which queues it and starts a worker while
 * fewer than MAX_LOOKUP_THREADS are counted. Each worker drains the shared queue through
 * getNextAddress, stores its result and fires a one-shot change event. The worker count is read
 * and changed only under the class lock, pairing the start check with the worker exit.
 */
package com.dalteren.switches;

import com.dalteren.CDebug;
import com.dalteren.util.ThreadPool;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * a class for looking up DNS names for an IP address in the background,
 * returning the IP address if it could not be looked up, and caching 
 * the result.
 */
class DNSLookupCache implements Runnable {
	/**
	 * Upper bound on workers counted in numInstances at once.
	 */
	private static final int MAX_LOOKUP_THREADS = 4;
	
	/**
	 * Maps address to name; an entry holds the address itself from the first getName call until
	 * its lookup finishes.
	 */
	private static final ConcurrentHashMap<String,String> nameCache =
		new ConcurrentHashMap<String,String>();
	private static final BlockingQueue<String> lookupQueue =
		new LinkedBlockingQueue<String>();
	private static final PropertyChangeSupport changeSupport =
		new PropertyChangeSupport(DNSLookupCache.class); 
	
	// how many threads are in the run() method 
	private static int numInstances;
	
	// private constructor - use the lookup() method to get instances
	private DNSLookupCache() {
		// Counted at construction, before the thread runs, so lookup sees a just-created worker as
		// busy and does not start extra ones.
		synchronized(DNSLookupCache.class) {
			++numInstances;
		}
	}
	
	
	@Override public void run() {
		String address = getNextAddress();
		StringBuilder reverseAddressBuf = new StringBuilder(29);
		String attrNames[] = new String[] { "PTR" };		
		while (address != null) {
			String name = address; // default value
			
			String octets[] = address.split("\\.");
			
			// if we don't have 4 octets, we'll just return the IP address
			if (octets.length == 4) {
				reverseAddressBuf.setLength(0);
				String reverseAddress =
					reverseAddressBuf
						.append(octets[3])
						.append('.')
						.append(octets[2])
						.append('.')
						.append(octets[1])
						.append('.')
						.append(octets[0])
						.append(".in-addr.arpa")
						.toString();
				
				try {
					// A fresh JNDI context on the JDK DNS provider is built for each address and
					// asks only for PTR records.
					Hashtable<String,String> environment =
						new Hashtable<String,String>(1);
					environment.put(
						"java.naming.factory.initial",
						"com.sun.jndi.dns.DnsContextFactory");
					DirContext ctx = new InitialDirContext(environment);
					Attributes attrs =
						ctx.getAttributes(reverseAddress, attrNames);
					
					// The loop ends once a PTR value has replaced the default name (a reference
					// comparison with address) or the attributes run out, so only the first PTR
					// value is used.
					for(
						NamingEnumeration<? extends Attribute> ae = attrs.getAll();
						(name == address) & ae.hasMoreElements();
					) {
						Attribute attr = ae.next();
						String attrID = attr.getID();
					
						if(("PTR".equals(attrID))) {
							Object value = attr.get();
							if (value != null)
								name = value.toString();
						}
					}
					ctx.close();
				} catch (NameNotFoundException e) {
					// no DNS entry; leave as-is
				} catch (NamingException err) {
					// log other errors
					CDebug.warn("DNSLookupCache", "Error while performing DNS lookups.", err);
				} catch (NumberFormatException err) {
					// format error, also log
					CDebug.warn("DNSLookupCache", "Error while performing DNS lookups.", err);
					name = address;
				}
			}

			// store in cache
			firePropertyChange( address, nameCache.put( address, name ), name );

			// get the next address
			address = getNextAddress();
		}
	}
	
	
	/**
	 * putIfAbsent returns null only for the first caller of an address, so only that caller queues
	 * a lookup and registers its listener; later callers, even while the lookup is pending, get
	 * the cached value and register nothing.
	 */
	public static String getName( String address,
		PropertyChangeListener listener )
	{
		String name = nameCache.putIfAbsent( address, address );
		if (name == null) {
			if (listener != null)
				changeSupport.addPropertyChangeListener( address, listener );
			name = address;
			lookup( name );
		}
		return name;
	}
	
	
	private static void lookup( String address ) {
		try {
			// The queue is unbounded, so put does not wait for space; an interrupt is swallowed
			// and the worker check below still runs.
			lookupQueue.put( address );
		} catch (InterruptedException err) {
			// ignored
		}
		Runnable lookup = null;
		synchronized(DNSLookupCache.class) {
			if (numInstances < MAX_LOOKUP_THREADS) {
				lookup = new DNSLookupCache();
			}
		}
		if (lookup != null)
			ThreadPool.runDaemon(lookup, "Reverse DNS Lookup");

	}

	
	/**
	 * Polling and decrementing under one lock means a worker stops counting only after it has seen
	 * an empty queue, so lookup starts a new worker for any address queued after that.
	 */
	private static String getNextAddress() {
		String address;
		synchronized(DNSLookupCache.class) {
			address = lookupQueue.poll();
			if (address == null)
				--numInstances;
		}
		return address;
	}

	
	/**
	 * PropertyChangeSupport skips the event when old and new values are equal and non-null, so a
	 * failed lookup, which stores the address again over the address placeholder, notifies no one;
	 * listeners are removed either way, making them one-shot.
	 */
	private static void firePropertyChange( String address, String oldName,
		String newName )
	{
		changeSupport.firePropertyChange( address, oldName, newName );
		
		// remove all the listeners for this address
		synchronized(changeSupport) {
			PropertyChangeListener[] listeners =
				changeSupport.getPropertyChangeListeners(address);
			for (PropertyChangeListener l : listeners) {
				changeSupport.removePropertyChangeListener(address, l);
			}
		}
	}

	
	/**
	 * Command-line check: prints each argument's current value, waits in one-second steps until
	 * the queue is empty, then prints the cached values again.
	 */
	public static void main(String args[]) {
		for (String s : args) {
			System.out.println(s + " = " + getName(s,null));
		}
		System.out.println("Waiting for lookup...");
		Object lock = new Object();
		do {
			synchronized(lock) {
				try { lock.wait(1000); } catch (InterruptedException e) { e.printStackTrace(); }
			}
		} while (lookupQueue.peek() != null);
		for (String s : args) {
			System.out.println(s + " = " + getName(s,null));
		}
		
	}
}
