/*
 * Embeds a map-level threshold editor, narrowed to one device, as a tab of the vertex info panes.
 * The outer pane forwards apply, refresh, dispose and editability to PerDeviceThresholdPane, and
 * refresh(VertexInfo) targets it at the device ID when one is given, or otherwise at the vertex.
 * The inner pane subscribes, through setTarget, to attribute-change updates for five attributes,
 * and each update forces a reload. An initialization semaphore blocks overlapping reloads, and a
 * daemon SemaphoreRemover drops it once it reports clear. initialize() first fetches server
 * defaults when any default is missing or -1, then merges them in before running base
 * initialization.
 */
package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.map.DeviceThresholdPane;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.NonBlockingSemaphore;
import com.dalteren.util.ThreadPool;
import com.dalteren.util.Version;
import com.dalteren.xml.XMLName;

import java.awt.GridLayout;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JCheckBox;

// The DeviceThresholdsPane includes DeviceThresholdPane, but also parts of the VertexInfoPane design.
public class DeviceThresholdsPane extends VertexInfoPane {
	// ---------------------------------------------------------------------
	// Class Instance Data
	// ---------------------------------------------------------------------
	protected final PerDeviceThresholdPane	thresholdPane;

	// ---------------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------------
	public DeviceThresholdsPane(IMConnection server, Object mID, Object vertexID) {
		super(server, mID, vertexID);

		// Setup threshold pane on top
		thresholdPane = new PerDeviceThresholdPane(server, mID, Collections.singleton(vertexID));

		// The base editor's defaults checkbox is relabelled, because here it switches the device
		// back to the map's values.
		JCheckBox useDefaults = thresholdPane.getDefaultsControl();
		useDefaults.setText(GUIResources.getText("label", "Use Map defaults"));

		// A 1x1 grid makes the inner pane fill the whole tab.
		setLayout(new GridLayout(1, 1, 0, 0));
		add(thresholdPane);
	}

	// ---------------------------------------------------------------------
	// Override VertexInfoPane methods
	// ---------------------------------------------------------------------

	@Override
	public String getName() {
		return "thresholds";
	}

	@Override
	public void applyChanges() {
		thresholdPane.applyChanges();
	}

	@Override
	public void refresh() {
		thresholdPane.refresh();
	}

	@Override
	public void dispose() {
		thresholdPane.dispose();
	}

	@Override
	public void refresh(VertexInfo info) {
		setTargetID(info.getInfo("target"));

		// A device ID takes precedence: when present, the vertex ID is passed as null, so
		// subscriptions filter by device only.
		Object deviceID = info.getInfo("deviceid");
		Object vertexID;
		if (deviceID == null) {
			vertexID = info.getInfo("target");
		} else {
			vertexID = null;
		}
		thresholdPane.setTarget(vertexID, deviceID);
	}

	@Override
	public void setEditable(boolean editable) {
		super.setEditable(editable);
		thresholdPane.setEditable(isEditable());
	}

	// =====================================================================
	// Custom version of DeviceThresholdPane
	// =====================================================================
	static class PerDeviceThresholdPane extends DeviceThresholdPane {
		private static final String		DEVICE_THRESHOLDS		= "device.threshold"; // General failure
		private static final String		PKTLOSS_THRESHOLDS		= "pktloss.threshold"; // Packet loss
		private static final String		RTT_THRESHOLDS			= "rtt.threshold"; // Round-trip time
		/**
		 * Each entry gets its own update subscription in setTarget.
		 */
		private static final String[]	DEVICE_ATTRIBUTES		= new String[] { DEVICE_THRESHOLDS, PKTLOSS_THRESHOLDS, RTT_THRESHOLDS, "ignoreoutages", "timeout" };

		/**
		 * One listener instance is reused, so the remove call in setTarget matches the object that
		 * the earlier add registered.
		 */
		private final KaliEventListener	updateListener			= new FieldUpdater(this);

		/**
		 * Guarded by this. It is created lazily by getInitializationSemaphore and set to null by
		 * dispose or checkInitializationSemaphore; while it exists and is not clear, refresh and
		 * forceRefresh do nothing.
		 */
		private NonBlockingSemaphore	initializationSemaphore;
		/**
		 * Non-null only between getServerDefaults and the next initialize, which merges it into
		 * defaults and then drops it.
		 */
		private Map<Object, Integer>	serverDefaults;

		private Object					vertexID;
		private Object					deviceID;

		PerDeviceThresholdPane(IMConnection conn, Object mapID, Iterable<?> vertexList) {
			super(conn, mapID, vertexList);
			setBorder(null);
		}

		@Override
		public void refresh() {
			boolean clearSemaphore;
			synchronized (this) {
				// The check is made under the lock, but super.refresh runs outside it, so the base
				// refresh never holds this pane's monitor.
				clearSemaphore = (initializationSemaphore == null) || initializationSemaphore.isClear();
			}
			if (clearSemaphore) {
				super.refresh();
			}
		}

		@Override
		public void dispose() {
			// Cease all async gets
			synchronized (this) {
				// Set to null first so SemaphoreRemover's loop ends on its next wake-up.
				// setTarget(null, null) then removes every subscription without adding new ones.
				initializationSemaphore = null;
			}
			setTarget(null, null);
			super.dispose();
		}

		public void setEditable(boolean editable) {
			// When asked to become editable while unsupported, it reloads instead of enabling
			// anything, and the fields keep their current state.
			if (editable && !isSupported()) {
				forceRefresh();
			} else {
				useDefaults.setEnabled(editable);

				downField.setEditable(editable);

				pktlossCritical.setEditable(editable);
				pktlossAlarm.setEditable(editable);
				pktlossWarning.setEditable(editable);

				errorsCritical.setEditable(editable);
				errorsAlarm.setEditable(editable);
				errorsWarning.setEditable(editable);

				rttCritical.setEditable(editable);
				rttAlarm.setEditable(editable);
				rttWarning.setEditable(editable);

				// The timeout can be edited only when map defaults are not in use.
				timeoutSpinner.setEnabled(editable && !usingDefaults());
				ignoreOutages.setEnabled(editable);
			}
		}

		// -----------------------------------------------------------------
		// Implement PerDeviceThresholdPane methods
		// -----------------------------------------------------------------
		public void setTarget(Object newVertexID, Object newDeviceID) {
			// IDs are stored even without a connection, so the initialize call to setTarget can
			// subscribe with them later.
			Object oldDeviceID = deviceID;
			Object oldVertexID = vertexID;
			deviceID = newDeviceID;
			vertexID = newVertexID;

			IMConnection server = getConnection();
			if ((server != null) && server.isConnected()) {
				XMLName attributeName = XMLName.getInstance(KaliUpdate.ATTRIBUTE);
				XMLName vertexName = XMLName.getInstance(KaliUpdate.VERTEX);
				XMLName deviceName = XMLName.getInstance(KaliUpdate.DEVICE);

				// For each attribute, the old subscription is removed using the old IDs, then a
				// new one is added with the new IDs, reusing the same mask map.
				for (String attribute : DEVICE_ATTRIBUTES) {
					Map<XMLName, Object> kaliAttributeMask = new HashMap<XMLName, Object>(4, (float) 1.0);
					kaliAttributeMask.put(attributeName, attribute);

					if (oldDeviceID != null) {
						kaliAttributeMask.put(deviceName, oldDeviceID);
					}
					if (oldVertexID != null) {
						kaliAttributeMask.put(vertexName, oldVertexID);
					}
					server.removeKaliUpdateListener(mapID, kaliAttributeMask, updateListener, KaliUpdate.ATTRIBUTE_CHANGE);

					// With both IDs null, as after dispose, the loop only unsubscribes.
					if ((deviceID != null) || (vertexID != null)) {
						if (deviceID != null) {
							kaliAttributeMask.put(deviceName, deviceID);
						} else {
							// Removed explicitly so a stale old ID does not stay in the reused
							// mask when its new counterpart is null.
							kaliAttributeMask.remove(deviceName);
						}

						if (vertexID != null) {
							kaliAttributeMask.put(vertexName, vertexID);
						} else {
							kaliAttributeMask.remove(vertexName);
						}
						server.addKaliUpdateListener(mapID, kaliAttributeMask, updateListener, KaliUpdate.ATTRIBUTE_CHANGE);
					}
				}
			}
		}

		// -----------------------------------------------------------------
		// Override DeviceThresholdPane methods
		// -----------------------------------------------------------------
		@Override
		public void applyChanges() {
			// Uses the base class's initialized flag, so nothing is sent before the fields have
			// been loaded.
			if (initialized) {
				super.applyChanges();
			}
		}

		@Override
		protected void initialize() {
			// -1 marks a default that has not been set yet.
			Number defaultNum = Integer.valueOf(-1);

			// Have the map default values been retrieved yet?
			if (serverDefaults == null) {
				// Check to see if any values are not properly set
				Iterator<Integer> itr = defaults.values().iterator();
				// Any null or -1 default triggers the server-defaults fetch and returns without
				// calling setTarget or super.initialize.
				while (itr.hasNext()) {
					Object value = itr.next();
					if ((value == null) || defaultNum.equals(value)) {
						// Get the default values for Map and server
						getServerDefaults();
						return;
					}
				}
			} else if ((serverDefaults != null) && !serverDefaults.isEmpty()) {
				// Each -1 entry is replaced with the server value for the same key, and keys with
				// no server value stay -1. For example, defaults {timeout: -1} with serverDefaults
				// {timeout: 30} becomes {timeout: 30}.
				Iterator<Map.Entry<Object, Integer>> itr = defaults.entrySet().iterator();
				while (itr.hasNext()) {
					Map.Entry<Object, Integer> entry = itr.next();
					if (defaultNum.equals(entry.getValue())) {
						Integer serverDefaultValue = serverDefaults.get(entry.getKey());
						if (serverDefaultValue != null) {
							try {
								// Map.Entry.setValue may throw on some maps, so put on the same
								// existing key is the fallback.
								entry.setValue(serverDefaultValue);
							} catch (Throwable t) {
								defaults.put(entry.getKey(), serverDefaultValue);
							}
						}
					}
				}
				// Dropped so a later initialize checks the defaults again instead of reusing stale
				// values.
				serverDefaults.clear();
				serverDefaults = null;
			}
			// Re-subscribes under the current IDs before base initialization loads the fields.
			setTarget(vertexID, deviceID);
			super.initialize();
		}

		@Override
		protected synchronized NonBlockingSemaphore getInitializationSemaphore() {
			// Only one semaphore exists per load cycle. The first call also starts a daemon
			// SemaphoreRemover, and later calls get the same object until it is cleared.
			if (initializationSemaphore == null) {
				initializationSemaphore = new NonBlockingSemaphore();
				ThreadPool.runDaemon(new SemaphoreRemover(), "PerDeviceThresholdPane.SempahoreRemover");
			}
			return initializationSemaphore;
		}

		@Override
		protected void getDefaults(Map<Object, Integer> thresholdMap, Iterable<?> vertexList, NonBlockingSemaphore sema, IMConnection server) {
			// Per-device values come from getAttributes for the vertex list. getServerDefaults
			// bypasses this override by calling super.getDefaults with no vertex list and a fresh
			// semaphore that the pane does not track.
			getAttributes(thresholdMap, vertexList, sema, server);
		}

		protected void getServerDefaults() {
			if (serverDefaults == null) {
				serverDefaults = new HashMap<Object, Integer>(12, (float) 1.0);
			}
			super.getDefaults(serverDefaults, null, new NonBlockingSemaphore(), getConnection());
		}

		@Override
		protected void setSupported(boolean b) {
			// Acts only on a change of state. On becoming unsupported against a protocol below
			// 1.5, it explains that the map must be in edit mode.
			if (b != supported) {
				super.setSupported(b);
				if (!supported) {
					IMConnection server = getConnection();
					Version protocolVersion = server.getProtocolVersion();

					// If we get an error, perhaps it's because server version is too old. This
					// also will happen with no error, but when viewing in View mode.
					if (protocolVersion.compareTo("1.5") < 0) {
						instructions.setText(GUIResources.getText("label", "You must be editing the map in order to access Device Thresholds in this version of InterMapper."));
					}

				}
			}
		}

		protected void forceRefresh() {
			boolean clearSemaphore;
			synchronized (this) {
				clearSemaphore = (initializationSemaphore == null) || initializationSemaphore.isClear();
			}
			if (clearSemaphore) {
				// Resets initialized so the base refresh reloads everything, under the same
				// semaphore guard as refresh.
				initialized = false;
				super.refresh();
			}
		}

		protected synchronized void checkInitializationSemaphore() {
			// Only a clear semaphore is dropped; a pending one is kept.
			if ((initializationSemaphore != null) && initializationSemaphore.isClear()) {
				initializationSemaphore = null;
			}
		}

		// =================================================================
		// Inner class to remove semaphore when cleared
		// =================================================================
		private final class SemaphoreRemover implements Runnable {
			@Override
			public void run() {
				// wait() needs the semaphore's monitor, hence the synchronized block. After each
				// wake-up, the field is rechecked, and the loop ends once it is null because it
				// was cleared or disposed. An interrupt ends the loop with one last check.
				try {
					NonBlockingSemaphore semaphore;
					synchronized (PerDeviceThresholdPane.this) {
						semaphore = PerDeviceThresholdPane.this.initializationSemaphore;
					}

					while (semaphore != null) {
						synchronized (semaphore) {
							semaphore.wait();
						}

						synchronized (PerDeviceThresholdPane.this) {
							PerDeviceThresholdPane.this.checkInitializationSemaphore();
							semaphore = PerDeviceThresholdPane.this.initializationSemaphore;
						}
					}
				} catch (InterruptedException e) {
					PerDeviceThresholdPane.this.checkInitializationSemaphore();
				}
			}
		} // End of inner class: SemaphoreRemover

		// =================================================================
		// Inner class to handle updates from the server
		// =================================================================
		private static final class FieldUpdater implements KaliEventListener {
			// ---------------------------------------------------------------------
			// Class Instance Data
			// ---------------------------------------------------------------------
			private final PerDeviceThresholdPane	thresholdPane;

			// ---------------------------------------------------------------------
			// Constructor
			// ---------------------------------------------------------------------
			public FieldUpdater(PerDeviceThresholdPane pane) {
				thresholdPane = pane;
			}

			// ---------------------------------------------------------------------
			// Implement KaliEventListener Interface
			// ---------------------------------------------------------------------
			@Override
			public void handleKaliResponse(KaliResponse evt) {
			}

			@Override
			public void handleKaliUpdate(KaliUpdate evt) {
				// Any change to a subscribed attribute reloads the pane; forceRefresh skips the
				// reload while a load is still pending.
				thresholdPane.forceRefresh();
			}
		} // End of static inner class: FieldUpdater

	} // End of inner class: PerDeviceThresholdPane

} // End of class: DeviceThresholdsPane
