/*
 * Holds editable EC2 instance records and keeps one shared, listener-notified list of them for
 * each server connection. Records come from the server's list reply, which EC2ListParser parses.
 * They are edited through setters that record whether anything changed, and toXML writes them
 * back. GEc2InstanceList caches the last full reply together with its load time. updateEc2List
 * either hands out that copy while it is recent or asks the server again, replacing the list on
 * the Swing thread. Each add, change or removal is announced to every listener except its source.
 * The map of lists, the uniqueness verifier and the local ID counter are static, so all editors
 * share them.
 */
package com.dalteren.intermapper;

import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.EC2ListParser;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

/**
 * One AWS EC2 instance the server can probe: its server object ID, VM name, instance ID, access
 * key and secret, region, creation time and IP address, with the state of its editing (from the
 * server, modified, deleted, discarded) and whether the server lets it be deleted. Each connection
 * shares one list of them, {@link GEc2InstanceList}, whose users are told of changes.
 */
public class EC2Instance implements Cloneable {

	/** The change events given to {@link Ec2ListChangeListener#itemChanged}. */
	public static final String EC2_ADDED = "added";
	public static final String EC2_MODIFIED = "modified";
	public static final String EC2_REMOVED = "removed";

	/** The server's list tag, also the property that asks for it. */
	private static final String EC2_INSTANCES = EC2ListParser.TAG;

	/**
	 * Keyed weakly by connection, so a connection's list is dropped once nothing else holds that
	 * connection. Only getGlobalEc2InstList reads or writes it, under the class lock.
	 */
	private static final Map<IMConnection, GEc2InstanceList> GLOBAL_LISTS = new WeakHashMap<>();
	/**
	 * Static, so one verifier set by the editor applies to isInstanceSavable of every instance.
	 */
	private static UniquenessVerifier uniqueVerifier;
	/**
	 * Counts local IDs across all connections; only nextLocalID changes it, under the class lock.
	 */
	private static int localCount;

	private String objectID;
	private String vmName;
	private String instanceID;
	private String accessKey;
	private String accessSecret;
	private String region;
	private String created;
	private String ipAddress;
	/**
	 * True only for instances that came from the server's list or were marked by markFromServer.
	 */
	private boolean fromServer;
	/**
	 * Set only by the client-side constructor; it makes toXML leave out objid, so the local ID is
	 * never sent.
	 */
	private boolean newLocal;
	private boolean deletable;
	private boolean modified;
	private boolean deleted;
	private boolean discarded;

	/** An instance listed by the server; deletable is "false" when the server refuses deletion. */
	public EC2Instance(String objID, String vmName, String instID, String key, String secret, String region,
			String created, boolean fromServer, String deletable, String ipAddr) {
		this.objectID = str(objID);
		this.vmName = str(vmName);
		this.instanceID = str(instID);
		this.accessKey = str(key);
		this.accessSecret = str(secret);
		this.region = str(region);
		this.created = str(created);
		this.fromServer = fromServer;
		// Only "false", in any case, makes an instance undeletable; a null or any other text
		// leaves it deletable.
		this.deletable = !"false".equalsIgnoreCase(deletable);
		this.ipAddress = str(ipAddr);
		// Every instance starts modified, including those listed by the server, until
		// setNotModified clears the flag.
		this.modified = true;
	}

	/** A new instance made in the client, with a local object ID until the server keeps it. */
	public EC2Instance(String name, boolean fromServer) {
		// Passes a null deletable, so a new client-side instance is always deletable.
		this(nextLocalID(), name, "", "", "", "", "", fromServer, null, "");
		newLocal = true;
	}

	private static synchronized String nextLocalID() {
		// Prefix increment, so the first ID handed out is "local-1", then "local-2", and so on.
		return "local-" + (++localCount);
	}

	private static String str(String s) {
		return s != null ? s : "";
	}

	public String getObjectID() { return objectID; }
	public String getVMName() { return vmName; }
	public String getInstanceID() { return instanceID; }
	public String getAccessKey() { return accessKey; }
	public String getAccessSecret() { return accessSecret; }
	public String getRegion() { return region; }
	public String getCreationTime() { return created; }
	public String getIPAddress() { return ipAddress; }

	/** Each setter returns whether the value changed; a change marks the instance modified. */
	public boolean setVMName(String name) {
		// null is stored as "", so the fields are never null and the equals calls in this class
		// cannot throw on a field.
		boolean changed = !vmName.equals(str(name));
		if (changed)
			vmName = str(name);
		return markModified(changed);
	}

	public boolean setInstanceID(String id) {
		boolean changed = !instanceID.equals(str(id));
		if (changed)
			instanceID = str(id);
		return markModified(changed);
	}

	public boolean setAccessKey(String key) {
		boolean changed = !accessKey.equals(str(key));
		if (changed)
			accessKey = str(key);
		return markModified(changed);
	}

	public boolean setAccessSecret(String secret) {
		boolean changed = !accessSecret.equals(str(secret));
		if (changed)
			accessSecret = str(secret);
		return markModified(changed);
	}

	public boolean setRegion(String r) {
		boolean changed = !region.equals(str(r));
		if (changed)
			region = str(r);
		return markModified(changed);
	}

	private boolean markModified(boolean changed) {
		// OR-ing keeps the flag set: a later set of an unchanged value does not clear an earlier
		// change.
		modified |= changed;
		return changed;
	}

	public boolean isFromServer() { return fromServer; }
	public void markFromServer() { fromServer = true; }
	public boolean isDeletable() { return deletable; }
	public void setDeletable(boolean b) { deletable = b; }
	public boolean isModified() { return modified; }
	public void setNotModified() { modified = false; }
	public boolean isDeleted() { return deleted; }
	public void markAsDeleted() { deleted = true; }
	public boolean isDiscarded() { return discarded; }
	public void discardInstance() { discarded = true; }
	public void unDiscard() { discarded = false; }

	/** Nothing that identifies an instance on AWS has been entered. */
	public boolean isEmptyInstance() {
		// The VM name and region are not checked.
		return instanceID.isEmpty() && accessKey.isEmpty() && accessSecret.isEmpty();
	}

	/**
	 * Complete enough to be sent: a VM name, instance ID, key and secret, and (when a verifier is
	 * set) its instance ID is one the list holds.
	 */
	public boolean isInstanceSavable() {
		return !vmName.isEmpty() && !instanceID.isEmpty() && !accessKey.isEmpty() && !accessSecret.isEmpty()
				&& (uniqueVerifier == null || uniqueVerifier.isUnique(instanceID));
	}

	public static void setUniqueVerifier(UniquenessVerifier verifier) {
		uniqueVerifier = verifier;
	}

	/** The same object, name, instance, credentials, region, address and deletability. */
	public boolean essentiallyEquals(EC2Instance other) {
		// The creation time and the state flags take no part in the comparison, although
		// copyEssentialFields copies the creation time.
		return other != null && objectID.equals(other.objectID) && vmName.equals(other.vmName)
				&& instanceID.equals(other.instanceID) && accessKey.equals(other.accessKey)
				&& accessSecret.equals(other.accessSecret) && region.equals(other.region)
				&& ipAddress.equals(other.ipAddress) && deletable == other.deletable;
	}

	public void copyEssentialFields(EC2Instance other) {
		// Copies values only; the modified, deleted, discarded, fromServer and newLocal flags of
		// this instance stay as they are.
		objectID = other.objectID;
		vmName = other.vmName;
		instanceID = other.instanceID;
		accessKey = other.accessKey;
		accessSecret = other.accessSecret;
		region = other.region;
		ipAddress = other.ipAddress;
		created = other.created;
		deletable = other.deletable;
	}

	/**
	 * One &lt;ec2instance&gt; element of a saved ec2instancelist, with the attributes the server
	 * lists; a new instance has no objid, and a deleted one is marked deleted="true".
	 */
	public String toXML() {
		StringBuilder xml = new StringBuilder(200).append("<ec2instance");
		if (!newLocal)
			attribute(xml, "objid", objectID);
		attribute(xml, "name", vmName);
		attribute(xml, "instid", instanceID);
		attribute(xml, "key", accessKey);
		attribute(xml, "secret", accessSecret);
		attribute(xml, "region", region);
		// A deleted instance is still written out, with this flag, so that the server can act on
		// the deletion.
		if (deleted)
			attribute(xml, "deleted", "true");
		return xml.append("/>").toString();
	}

	private static void attribute(StringBuilder xml, String name, String value) {
		xml.append(' ').append(name).append("=\"");
		// Escapes &, <, > and the double quote, so a name such as a"b is written as
		// name="a&quot;b". Other characters are copied as they are.
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': xml.append("&amp;"); break;
				case '<': xml.append("&lt;"); break;
				case '>': xml.append("&gt;"); break;
				case '"': xml.append("&quot;"); break;
				default: xml.append(c);
			}
		}
		xml.append('"');
	}

	@Override
	public Object clone() {
		try {
			// Object.clone gives a field-by-field copy. The fields are immutable strings and
			// booleans, so setters on the clone leave the original untouched.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	@Override
	public String toString() {
		return vmName;
	}

	/** The instance with the given object ID or instance ID, or null. */
	public static EC2Instance findEc2Instance(List<EC2Instance> list, String id) {
		if (list != null && id != null) {
			for (EC2Instance ec2 : list) {
				// An ID is matched against both the object ID and the instance ID, and the first
				// instance in list order that matches is returned.
				if (ec2 != null && (id.equals(ec2.objectID) || id.equals(ec2.instanceID)))
					return ec2;
			}
		}
		return null;
	}

	/** The index of the instance with the given VM name, or -1. */
	public static int findEc2InstByName(List<EC2Instance> list, String name) {
		// A null list, or a null name (which equals never matches), gives -1.
		for (int i = 0; list != null && i < list.size(); i++) {
			if (list.get(i) != null && list.get(i).vmName.equals(name))
				return i;
		}
		return -1;
	}

	/** The list shared by all users of the connection. */
	public static synchronized GEc2InstanceList getGlobalEc2InstList(IMConnection connection) {
		// The first request for a connection creates its empty list; later calls return that same
		// object.
		return GLOBAL_LISTS.computeIfAbsent(connection, c -> new GEc2InstanceList());
	}

	/** Told when the shared list is filled or one of its instances is added, changed or removed. */
	public interface Ec2ListChangeListener {
		void itemsAdded(List<EC2Instance> addedItems);

		/** @param event EC2_ADDED, EC2_MODIFIED or EC2_REMOVED */
		void itemChanged(EC2Instance ec2, String event);
	}

	/** Tells whether an instance ID is held by the list being edited. */
	public interface UniquenessVerifier {
		boolean isUnique(String instanceID);
	}

	/**
	 * The EC2 instances of one connection, as last listed by the server and edited since. Each
	 * change is announced to the listeners other than the one that made it.
	 */
	public static class GEc2InstanceList {
		private final List<EC2Instance> instances = new ArrayList<>();
		private final List<Ec2ListChangeListener> listeners = new ArrayList<>();
		private long updateTime;

		public synchronized void addChangeListener(Ec2ListChangeListener l) {
			// A null or duplicate listener is ignored, so no listener is told of a change twice.
			if (l != null && !listeners.contains(l))
				listeners.add(l);
		}

		public synchronized void removeChangeListener(Ec2ListChangeListener l) {
			listeners.remove(l);
		}

		/** Removes the listener; when none is left, the list is dropped so the next user reloads it. */
		public synchronized void clearEc2ListFrom(Ec2ListChangeListener l) {
			listeners.remove(l);
			if (listeners.isEmpty()) {
				instances.clear();
				updateTime = 0;
			}
		}

		/**
		 * Takes a snapshot under the lock, so listeners are called outside it and may add or
		 * remove listeners while a notification is in progress.
		 */
		private synchronized List<Ec2ListChangeListener> others(Ec2ListChangeListener source) {
			List<Ec2ListChangeListener> others = new ArrayList<>(listeners);
			others.remove(source);
			return others;
		}

		/**
		 * Adds the instances to dst when the list was loaded no more than maxAgeMs ago (any age when
		 * maxAgeMs is 0 or less). Returns whether anything was copied.
		 */
		public boolean copyToListIfRecent(List<EC2Instance> dst, long maxAgeMs, Ec2ListChangeListener l) {
			List<EC2Instance> copy;
			synchronized (this) {
				// An empty list always returns false, whatever its age. For example, loaded 1000
				// ms ago with maxAgeMs 500, 1000 > 500 returns false.
				if (instances.isEmpty() || (maxAgeMs > 0 && System.currentTimeMillis() - updateTime > maxAgeMs))
					return false;
				copy = new ArrayList<>(instances);
			}
			boolean copied = false;
			for (EC2Instance ec2 : copy) {
				// EC2Instance does not override equals, so contains compares identity and only the
				// same objects are skipped.
				if (!dst.contains(ec2)) {
					dst.add(ec2);
					copied = true;
				}
			}
			return copied;
		}

		/** Replaces the list with the server's and tells the others. */
		public void syncFullUpdate(List<EC2Instance> list, Ec2ListChangeListener source) {
			// Copied before the lock, so later changes to the caller's list do not reach the
			// shared list or the copy the listeners get.
			List<EC2Instance> copy = new ArrayList<>(list);
			synchronized (this) {
				instances.clear();
				instances.addAll(copy);
				updateTime = System.currentTimeMillis();
			}
			// With a null source, every registered listener is told.
			for (Ec2ListChangeListener l : others(source))
				l.itemsAdded(copy);
		}

		/** Tells the others that an instance of the list changed. */
		public void checkModified(EC2Instance ec2, Ec2ListChangeListener source) {
			// indexOfEc2 also matches by object ID, so a changed clone of a listed instance is
			// announced as well.
			if (indexOfEc2(ec2) >= 0) {
				for (Ec2ListChangeListener l : others(source))
					l.itemChanged(ec2, EC2_MODIFIED);
			}
		}

		public void add(EC2Instance ec2, Ec2ListChangeListener source) {
			synchronized (this) {
				instances.add(ec2);
			}
			for (Ec2ListChangeListener l : others(source))
				l.itemChanged(ec2, EC2_ADDED);
		}

		public EC2Instance remove(int index, Ec2ListChangeListener source) {
			EC2Instance ec2;
			synchronized (this) {
				// A bad index throws here, before any listener is told.
				ec2 = instances.remove(index);
			}
			for (Ec2ListChangeListener l : others(source))
				l.itemChanged(ec2, EC2_REMOVED);
			return ec2;
		}

		public synchronized int size() {
			return instances.size();
		}

		public synchronized EC2Instance get(int index) {
			return instances.get(index);
		}

		/** The list itself, for its users to read and append to. */
		public List<EC2Instance> nativeList() {
			return instances;
		}

		/** The index of this instance, or of one with its object ID, or -1. */
		public synchronized int indexOfEc2(EC2Instance ec2) {
			int index = instances.indexOf(ec2);
			// A clone keeps the object ID: it fails the identity search but is then found at its
			// original's index.
			return index >= 0 || ec2 == null ? index : indexOfEc2ByObjectID(ec2.getObjectID());
		}

		public synchronized int indexOfEc2ByObjectID(String objectID) {
			for (int i = 0; i < instances.size(); i++) {
				if (Objects.equals(instances.get(i).getObjectID(), objectID))
					return i;
			}
			return -1;
		}

		public synchronized int indexOfEc2ByName(String vmName) {
			return findEc2InstByName(instances, vmName);
		}

		/** The instance with this instance ID, or null. */
		public synchronized EC2Instance findInstance(String instanceID) {
			for (EC2Instance ec2 : instances) {
				// Compared with equals on the instance ID, so a null argument finds nothing.
				if (ec2.getInstanceID().equals(instanceID))
					return ec2;
			}
			return null;
		}

		/**
		 * Registers the listener and gives it the list: at once when it was loaded no more than
		 * maxAgeMs ago, else after asking the server again.
		 */
		public void updateEc2List(final IMConnection connection, Ec2ListChangeListener l, long maxAgeMs) {
			// Registered first, so the server's full update below reaches this listener too.
			addChangeListener(l);
			List<EC2Instance> recent = new ArrayList<>();
			// With maxAgeMs 0 or less the cache is never used and the server is always asked.
			if (maxAgeMs > 0 && copyToListIfRecent(recent, maxAgeMs, l)) {
				l.itemsAdded(recent);
			} else if (connection != null && connection.isConnected()) {
				// The parser is set once per connection and then reused by later requests.
				if (connection.getTagParser(EC2_INSTANCES) == null)
					connection.setTagParser(EC2_INSTANCES, new EC2ListParser("EC2Instance"));
				connection.getProperty(EC2_INSTANCES, new KaliEventListener() {
					@Override
					public void handleKaliResponse(final KaliResponse evt) {
						Object value = evt.getValue();
						// A refused or malformed reply is dropped: the list stays as it was and no
						// listener is told.
						if (evt.getResponseCode() == KaliResponse.OK && value instanceof List) {
							List<EC2Instance> list = new ArrayList<>();
							for (Object o : (List<?>) value) {
								if (o instanceof EC2Instance)
									list.add((EC2Instance) o);
							}
							// Applied on the Swing event thread with a null source, so every
							// registered listener, the caller included, receives itemsAdded.
							SwingUtilities.invokeLater(() -> syncFullUpdate(list, null));
						}
					}

					@Override
					public void handleKaliUpdate(KaliUpdate evt) {
					}
				}, false);
			}
		}
	}
}
