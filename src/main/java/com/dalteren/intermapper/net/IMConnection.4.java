package com.dalteren.intermapper.net;
import com.dalteren.BoundPropertyChanges;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.EditableMap;
import com.dalteren.intermapper.NotificationList;
import com.dalteren.intermapper.User;
import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.dataset.ServerStorageModel;
import com.dalteren.intermapper.dataset.ServerStorageType;
import com.dalteren.intermapper.ext.ExtensionInfo;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.vertexlist.DeviceList;
import com.dalteren.intermapper.xml.DiskUsageParser;
import com.dalteren.intermapper.xml.GraphParser;
import com.dalteren.intermapper.xml.NotificationListParser;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliEventUpdater;
import com.dalteren.kali.KaliListParser;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.net.SocketFactory;
import com.dalteren.util.NonBlockingSemaphore;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import javax.swing.BoundedRangeModel;
import javax.swing.event.ListDataListener;

/**
 * Client-side front for one server connection. Nearly every request checks the connection first
 * and is silently dropped when that check fails. Open maps, resources and server settings are
 * tracked so the connection can be dropped once nothing uses it.
 */
public abstract class IMConnection implements KaliEventListener, BoundPropertyChanges, SocketFactory.ConnectionConfirmation {
	protected final KaliListParser listParser = new KaliListParser();
	protected final SocketConnection connection;

	private final Map<Object, BoundedRangeModel> graphProgressMonitors = new HashMap<>(8);

	private final DeviceList devicelistmodel = new DeviceList();
	private final List<Reference<com.dalteren.intermapper.Map>> openMaps = new LinkedList<>();
	private final Map<Object, Reference<?>> openResources = new HashMap<>(20);
	private final List<ExtensionInfo> extensionList = new LinkedList<>();
	private final List<ServerStorageType> storageTypeList = new LinkedList<>();

	private final UserStack users;

	protected final NonBlockingSemaphore diskUsageSemaphore = new NonBlockingSemaphore();
	protected ServerStorageModel diskUsage;
	protected volatile String illegalChars;

	private NotificationList notificationList;

	private boolean compressMaps = true;

	/**
	 * Number of outstanding openServerSettings() calls not yet matched by a close.
	 */
	protected int serverSettingsCounter;

	// Receives disk usage change updates; no handling is done here
	private class DiskUsageListener implements KaliEventUpdater {
		@Override
		public void handleKaliUpdate(KaliUpdate evt) {}
	}

	public synchronized void openNotifierListDetectionMap(Object graphID, KaliEventListener listener) {
		if (checkConnection()) {
			connection.openNotifierListDetectionMap(graphID, listener);
		}
	}

	public synchronized void closeNotifierListDetectionMap(Object graphID) {
		if (checkConnection(false)) {
			connection.closeNotifierListDetectionMap(graphID);
		}
	}

	/**
	 * Created and opened lazily. The same instance is returned until closeNotificationList()
	 * clears it.
	 */
	public synchronized NotificationList getNotificationList() {
		if (notificationList == null) {
			notificationList = new NotificationList();
			openNotificationList(notificationList);
		}

		return notificationList;
	}

	/**
	 * Tag parsers are installed only if absent. A single NotificationListParser instance handles
	 * all three notification tags. The update listener is registered before the open request goes
	 * out, so it is in place when replies arrive.
	 */
	private synchronized void openNotificationList(KaliEventListener listener) {
		if (checkConnection()) {
			if (getTagParser("ronotificationlist") == null) {
				setTagParser("ronotificationlist", listParser);
			}

			if (getTagParser("notifylist") == null) {
				NotificationListParser parser = new NotificationListParser();
				parser.setOwningConnection(this);
				setTagParser("notifylist", parser);
				setTagParser("ronotification", parser);
				setTagParser("notificationlist", parser);
			}

			addKaliUpdateListener(null, listener, NotificationList.KALI_UPDATES);
			connection.openNotificationList(listener);
		}
	}

	/**
	 * When the connection check fails, the cached list and its update listener are left as they
	 * are.
	 */
	public synchronized void closeNotificationList() {
		if (checkConnection(false)) {
			connection.closeNotificationList();
			removeKaliUpdateListener(null, null, NotificationList.KALI_UPDATES);
			notificationList = null;
		}
	}

	public synchronized void openChartList(Object mapID, KaliEventListener listener) {
		if (checkConnection()) {
			connection.openChartList(mapID, listener);
		}
	}

	public synchronized void closeChartList(Object mapID) {
		if (checkConnection(false)) {
			connection.closeChartList(mapID);
		}
	}

	public synchronized void openChart(Object chartID, KaliEventListener listener) {
		if (checkConnection()) {
			connection.openChart(chartID, listener);
		}
	}

	public synchronized void closeChart(Object chartID, KaliEventListener listener) {
		if (checkConnection(false)) {
			connection.closeChart(chartID, listener);
		}
	}

	public void createChart(Object mapID, Object variable, Iterable<?> ids, Iterable<?> dataTypes, KaliEventListener listener) {
		if (checkConnection()) {
			connection.createChart(mapID, variable, ids, dataTypes, listener);
		}
	}

	public synchronized void renameChart(Object id, String chartname, KaliEventListener m) {
		if (checkConnection()) {
			connection.renameChart(id, chartname, m);
		}
	}

	public synchronized void killChart(Object id, KaliEventListener m) {
		if (checkConnection()) {
			connection.killChart(id, m);
		}
	}

	public synchronized void getChartData(Object chartID, long start, long end, int width, List<?> sets, KaliEventListener l) {
		if (checkConnection()) {
			connection.getChartData(chartID, start, end, width, sets, l);
		}
	}

	public synchronized void deleteChartData(Object chartID, long start, long end, List<?> sets, KaliEventListener l) {
		if (checkConnection()) {
			connection.deleteChartData(chartID, start, end, sets, l);
		}
	}

	public synchronized void openDataTypeList(Object mapID, Iterable<?> ids, String filter, KaliEventListener l) {
		if (checkConnection()) {
			if (getTagParser("chartablelist") == null) {
				setTagParser("chartablelist", listParser);
			}

			connection.openDataTypeList(mapID, ids, filter, l);
		}
	}

	public synchronized void closeDataTypeList(Object mapID, KaliEventListener l) {
		if (checkConnection()) {
			connection.closeDataTypeList(mapID, l);
		}
	}

	public synchronized void setRetentionPolicy(Object mapID, List<?> ids, Object datasetTypeID, Object policyID, KaliEventListener l) {
		if (checkConnection()) {
			connection.setRetentionPolicy(mapID, ids, datasetTypeID, policyID, l);
		}
	}

	public synchronized ServerStorageModel getDiskUsageModel() {
		diskUsage = null;
		final ServerStorageModel model = null;
		return model;
	}

	/**
	 * The semaphore counts disk usage users. The server close is sent only when the last one
	 * leaves, and a close with the count already clear does nothing further. The decision is made
	 * under the semaphore lock, but the close request is sent after that lock is released.
	 */
	public synchronized void closeDiskUsageModel(ListDataListener modelListener) {
		boolean needsClose;
		synchronized (diskUsageSemaphore) {
			if (modelListener != null && diskUsage != null) {
				diskUsage.removeListDataListener(modelListener);
			}

			if (!diskUsageSemaphore.isClear()) {
				diskUsageSemaphore.decrement();
				needsClose = diskUsageSemaphore.isClear();
			} else {
				needsClose = false;
			}
		}

		if (needsClose) {
			closeDiskUsage(null);
		}
	}

	/**
	 * The parser check keeps the update listener from being registered twice. The parser and the
	 * listener are added together once, and later calls only resend the open request.
	 */
	protected synchronized void openDiskUsage(KaliEventListener l) {
		if (checkConnection()) {
			if (getTagParser("diskusagelist") == null) {
				setTagParser("diskusagelist", new DiskUsageParser());
				addKaliUpdateListener(null, new DiskUsageListener(), KaliUpdate.DISK_USAGE_CHANGE);
			}

			connection.openDiskUsage(l);
		}
	}

	protected synchronized void closeDiskUsage(KaliEventListener l) {
		if (checkConnection()) {
			connection.closeDiskUsage(l);
		}
	}

	public synchronized void openTable(Object mapID, Object tableID, KaliEventListener listener) {
		// Defaults: no type, no start OID, and -1 for the row count.
		openTable(mapID, tableID, null, null, -1, listener);
	}

	public synchronized void openTable(Object mapID, Object tableID, Object type, String startOID, int rows, KaliEventListener listener) {
		if (checkConnection()) {
			connection.openTable(mapID, tableID, type, startOID, rows, listener);
		}
	}

	public synchronized void closeTable(Object mapID, Object tableID, KaliEventListener listener) {
		// Closes without a start OID.
		closeTable(mapID, tableID, null, listener);
	}

	public synchronized void closeTable(Object mapID, Object tableID, String startOID, KaliEventListener listener) {
		if (checkConnection(false)) {
			connection.closeTable(mapID, tableID, startOID, listener);
		}
	}

	public synchronized void testNotification(String notificationXML, KaliEventListener listener) {
		if (checkConnection()) {
			connection.testNotification(notificationXML, listener);
		}
	}

	public synchronized void getRemoteFileList(String path, KaliEventListener listener) {
		if (checkConnection()) {
			connection.getRemoteFileList(path, listener);
		}
	}

	/**
	 * Reference-counted open. Only the first caller sends the request to the server; later callers
	 * only raise the count. For example, three opens send one request and leave the count at 3.
	 * Returns whether settings were already open, and the count is only raised when connected.
	 */
	public synchronized boolean openServerSettings(KaliEventListener listener) {
		final boolean alreadyOpen = serverSettingsCounter > 0;

		if (checkConnection()) {
			if (!alreadyOpen) {
				connection.openServerSettings(listener);
			}
			serverSettingsCounter++;
		}

		return alreadyOpen;
	}

	/**
	 * Sends the server close only when the count falls to zero, so with three opens only the third
	 * close reaches the server. A surplus close is clamped back to 0 rather than going negative.
	 * When not connected the count is reset, so the next open after reconnecting sends a fresh
	 * request.
	 */
	public synchronized void closeServerSettings() {
		if (checkConnection(false)) {
			serverSettingsCounter--;

			if (serverSettingsCounter == 0) {
				connection.closeServerSettings();
			}

			if (serverSettingsCounter < 0) {
				serverSettingsCounter = 0;
			}
		} else {
			serverSettingsCounter = 0;
		}
	}

	/**
	 * The registrar's run() is called directly, so it executes on the calling thread while this
	 * connection's lock is held.
	 */
	public synchronized void addServerLicense(Component c) {
		new ServerRegistrar(this, c, null, null).run();
	}

	public synchronized void deleteServerLicense(List<?> serials, KaliEventListener listener) {
		if (checkConnection()) {
			connection.deleteServerLicense(serials, listener);
			// The license list is refreshed right after the delete request is sent.
			refreshLicenses();
		}
	}

	public synchronized void activateServerLicense(List<?> serials, KaliEventListener listener) {
		if (checkConnection()) {
			connection.activateServerLicense(serials, listener);
		}
	}

	/**
	 * True only when no tracked resource is still reachable, no user has a map list open, and the
	 * connection is up. Entries whose weak referents were collected are purged along the way. For
	 * example, three entries with two collected leave one, so the result is false.
	 */
	protected boolean checkDispose() {
		boolean noResourcesOpen;
		synchronized (openResources) {
			int numResources = openResources.size();
			if (numResources > 0) {
				Iterator<Reference<?>> itr = openResources.values().iterator();
				while (itr.hasNext()) {
					Reference<?> ref = itr.next();
					if (ref.get() == null) {
						itr.remove();
						numResources--;
					}
				}
			}
			noResourcesOpen = numResources <= 0;
		}

		if (noResourcesOpen) {
			final int level = users.getUserLevel();
			// Inclusive bound: every user level from 0 up to the current level is checked.
			for (int i = 0; i <= level; i++) {
				User usr = users.getUser(i);
				if (usr != null && usr.mapListOpen()) {
					return false;
				}
			}
			// Returning the connection state means callers only call disconnect() on a live
			// connection.
			return isConnected();
		}

		return false;
	}

	public synchronized void createMap(String mapname, String path, KaliEventListener m) {
		if (checkConnection()) {
			if (getTagParser("graph") == null) {
				setTagParser("graph", new GraphParser(this));
			}
			connection.createMap(mapname, path, m);
		}
	}

	public synchronized void cloneMap(Object id, String mapname, boolean autoOpen, KaliEventListener m) {
		if (checkConnection()) {
			connection.cloneMap(id, mapname, autoOpen, m);
		}
	}

	public synchronized void moveMap(Object fileID, String path, KaliEventListener m) {
		if (checkConnection()) {
			connection.moveMap(fileID, path, m);
		}
	}

	public synchronized void saveMap(Object id, String newname, KaliEventListener m) {
		if (checkConnection()) {
			connection.saveMap(id, newname, m);
		}
	}

	public synchronized void backupMap(Object id, String tag, KaliEventListener m) {
		if (checkConnection()) {
			connection.backupMap(id, tag, m);
		}
	}

	public synchronized void restoreMap(Object id, Object snapshot, Object type, KaliEventListener m) {
		if (checkConnection()) {
			// The type argument is only sent to servers speaking protocol 1.7 or newer; older
			// servers get null.
			boolean is17OrNewer = supportsProtocolVersion("1.7");
			connection.restoreMap(id, snapshot, is17OrNewer ? type : null, m);
		}
	}

	public synchronized void loadMap(Object id, KaliEventListener m) {
		if (checkConnection()) {
			connection.loadMap(id, m);
		}
	}

	public synchronized void killMap(Object id, KaliEventListener m, boolean force) {
		if (checkConnection()) {
			connection.killMap(id, m, force);
		}
	}

	public synchronized void deleteMap(Object id, KaliEventListener m) {
		if (checkConnection()) {
			connection.deleteMap(id, m);
		}
	}

	public synchronized void resetNotifiers(Object id, KaliEventListener m, String type) {
		if (checkConnection()) {
			connection.resetNotifiers(id, m, type);
		}
	}

	public synchronized void resetNotifiers(Object id, KaliEventListener m) {
		if (checkConnection()) {
			connection.resetNotifiers(id, m);
		}
	}

	public synchronized void renameMap(Object id, String newname, KaliEventListener m) {
		if (checkConnection()) {
			connection.renameMap(id, newname, m);
		}
	}

	/**
	 * The progress model is stored under the map id before the request is sent, and stays until
	 * removeProgressMonitor() is called. compressMaps is never changed in this class, so maps are
	 * always requested compressed.
	 */
	public synchronized void openMap(Object id, KaliEventListener m, BoundedRangeModel progress) {
		if (checkConnection()) {
			graphProgressMonitors.put(id, progress);
			if (getTagParser("graph") == null) {
				setTagParser("graph", new GraphParser(this));
			}
			connection.openMap(id, m, compressMaps);
		}
	}

	public synchronized void openMapStatus(Object id, KaliEventListener m) {
		if (checkConnection()) {
			connection.openMapStatus(id, m);
		}
	}

	public synchronized void openMapStatusAll(KaliEventListener m) {
		if (checkConnection(false)) {
			connection.openMapStatusAll(m);
		}
	}

	public synchronized void importMap(String target, File source, KaliEventListener listener, boolean autoOpen) throws FileNotFoundException, IOException {
		if (checkConnection()) {
			connection.importMap(target, source, listener, autoOpen);
		}
	}

	public synchronized void exportMap(Object mapId, String type, KaliEventListener listener, String outputName, File outputFile, OutputStream outputStream) {
		if (checkConnection()) {
			// A type of "map", in any letter case, is sent as null; other types pass through
			// unchanged.
			if ("map".equalsIgnoreCase(type)) {
				type = null;
			}
			connection.exportMap(mapId, type, listener, outputName, outputFile, outputStream);
		}
	}

	public synchronized void exportExtension(Object id, KaliEventListener m, String outputName, File outputFile, OutputStream outputStream) {
		if (checkConnection()) {
			// Uses the data connection from getDataConnection() rather than the main connection
			// field.
			SocketConnection sktConnection = getDataConnection();
			sktConnection.export(id, "extension", null, null, null, m, outputName, outputFile, outputStream);
		}
	}

	/**
	 * Exports the given map or extension.
	 *
	 * @param id
	 *            The KaliID of the item to export
	 * @param type
	 *            The type of the item to export (map="map" extension="extension")
	 * @param eol
	 *            (optional) The line separator string to use
	 * @param target
	 *            (optional) The interface/converter/protocol to use to export data
	 * @param value
	 *            (optional) The KaliID of the interface/converter/protocol to use
	 * @param m
	 *            A KaliEventListener that will be notified when the action is complete/cannot be completed for some reason.
	 * @param outputName
	 *            What should the file be named upon writing it to disk? <br>
	 *            This parameter is mutually exclusive with outputFile and outputStream
	 * @param outputFile
	 *            Reference to a file that will be used as a buffer when reading the export <br>
	 *            This parameter is mutually exclusive with outputName and outputStream
	 * @param outputStream
	 *            An OutputStream to write all the file's bytes to <br>
	 *            This parameter is mutually exclusive with outputName and outputFile
	 */
	public synchronized void export(Object id, String type, String eol, Object target, Object value, KaliEventListener m, String outputName, File outputFile, OutputStream outputStream) {
		if (checkConnection()) {
			connection.export(id, type, eol, target, value, m, outputName, outputFile, outputStream);
		}
	}

	public synchronized void importIcon(String target, File source, String iconset, KaliEventListener l) throws FileNotFoundException, IOException {
		if (checkConnection()) {
			connection.importIcon(target, source, iconset, l);
		}
	}

	/**
	 * Uploads a file to the server.
	 *
	 * @param target
	 *            The name of the file on the server
	 * @param source
	 *            The local file to upload
	 * @param type
	 *            The type of file (i.e. "icon" or "background")
	 * @param l
	 *            EventListener to handle upload errors
	 * @throws FileNotFoundException
	 *             If the data file cannot be located
	 * @throws IOException
	 *             If some issue occurs that breaks the upload socket
	 */
	public synchronized void importFile(String target, File source, String type, KaliEventListener l) throws FileNotFoundException, IOException {
		if (checkConnection()) {
			connection.importFile(target, source, type, l);
		}
	}

	/**
	 * Imports an arbitrary binary stream as a file on the server.
	 *
	 * @param streamName
	 *            The name of the file to write to the server
	 * @param input
	 *            The bytes to write to the server
	 * @param type
	 *            The type of file (i.e. "file", "icon", "background")
	 * @param l
	 *            Listener to handle the result of the call
	 * @throws IOException
	 *             If some issue occurs that breaks the upload socket
	 */
	public synchronized void importStream(String streamName, InputStream input, String type, KaliEventListener l) throws IOException {
		if (checkConnection()) {
			connection.importStream(streamName, input, type, l);
		}
	}

	public synchronized void attachLog(Object id, Object l, int interval, KaliEventListener m) {
		if (checkConnection()) {
			connection.attachLog(id, l, interval, m);
		}
	}

	public synchronized void openLog(Object id, KaliEventListener m, int numLines) {
		if (checkConnection()) {
			connection.openLog(id, m, numLines);
		}
	}

	/**
	 * The disposal check runs even when the close request was skipped. It can only disconnect
	 * while still connected.
	 */
	public synchronized void closeLog(Object id) {
		if (checkConnection(false)) {
			connection.closeLog(id);
		}

		if (checkDispose()) {
			disconnect();
		}
	}

	public synchronized void reloadProbes(KaliEventListener m) {
		if (checkConnection()) {
			connection.reloadProbes(m);
		}
	}

	public synchronized void refreshIconSets(KaliEventListener m) {
		if (checkConnection()) {
			connection.refreshIconSets(m);
		}
	}

	/**
	 * Checks a file name against the list of illegal characters for the server. If any of the characters in the file name are contained
	 * within the invalid character set the new name will either throw an exception, or have the invalid characters replaced with
	 * underscores ('_') depending on the value of the change parameter.
	 *
	 * @param filename
	 *            the file name to check
	 * @param change
	 *            <code>true</code> to change the value of the file name, <code>false</code> otherwise
	 * @return the file name with illegal characters replaced
	 * @throws IllegalArgumentException
	 *             if the change parameter is false and the file name contains illegal characters
	 */
	public final String checkFileName(String filename, boolean change) throws IllegalArgumentException {
		// Rules: null and empty names are rejected. Names over 255 characters are rejected, or cut
		// to 255 when change is true. "DetectionMap" is reserved in any letter case. Control
		// characters and server-listed illegal characters are rejected, or replaced with '_' when
		// change is true. For example, "a/b" with '/' listed becomes "a_b".
		if (filename == null || filename.isEmpty()) {
			throw new IllegalArgumentException(GUIResources.getText("errors", "'' is not a valid name."));
		}

		int len = filename.length();
		if (len > 255) {
			if (!change) {
				String msg = GUIResources.getText("errors", "Only {0,number,integer} characters allowed in file names.");
				msg = MessageFormat.format(msg, Integer.valueOf(255));
				throw new IllegalArgumentException(msg);
			}
			len = 255;
		} else {
			if ((len > 0) && (filename.equalsIgnoreCase("DetectionMap"))) {
				throw new IllegalArgumentException(GUIResources.getText("errors", "Map name 'DetectionMap' is reserved."));
			} else if (len == 0) {
				throw new IllegalArgumentException(GUIResources.getText("errors", "'' is not a valid name."));
			}
		}

		final String value;
		// With no illegal character list from the server, no character checks are made, control
		// characters included.
		if (illegalChars != null) {
			char ch;
			final char[] nameChars = new char[len];
			filename.getChars(0, len, nameChars, 0);

			// Only the first len characters are checked and copied, so with truncation the result
			// is exactly 255 characters.
			for (int i = 0; i < len; i++) {
				ch = nameChars[i];
				if (Character.isISOControl(ch) || illegalChars.indexOf(ch, 0) >= 0) {
					if (!change) {
						String msg = GUIResources.getText("errors", "{0} may not be used in a file name.");
						msg = MessageFormat.format(msg, "'" + String.valueOf(ch) + "'");
						throw new IllegalArgumentException(msg);
					}
					nameChars[i] = '_';
				}
			}
			value = new String(nameChars);
		} else {
			value = filename;
		}
		return value;
	}

	public BoundedRangeModel getProgressMonitor(Object id) {
		return graphProgressMonitors.get(id);
	}

	public void removeProgressMonitor(Object id) {
		graphProgressMonitors.remove(id);
	}

	// Open list of Maps / Charts
	public Object getOpenResource(Object id) {
		Object value = null;
		synchronized (openResources) {
			final Reference<?> ref = openResources.get(id);
			if (ref != null) {
				value = ref.get();
				if (value == null) {
					openResources.remove(id);
				}
			}
		}
		return value;
	}

	/**
	 * Clears the weak reference before dropping it, then disconnects if this was the last thing
	 * keeping the connection in use.
	 */
	public void resourceClosed(Object id) {
		synchronized (openResources) {
			final Reference<?> ref = openResources.remove(id);
			if (ref != null) {
				ref.clear();
			}
		}

		if (checkDispose()) {
			disconnect();
		}
	}

	/**
	 * Held weakly so this registry never keeps a resource alive. A second open under the same id
	 * replaces the earlier entry.
	 */
	public void resourceOpened(Object id, Object rsrc) {
		synchronized (openResources) {
			openResources.put(id, new WeakReference<>(rsrc));
		}
	}

	// Open Map list
	public void mapClosed(Graph2D oldMap) {
		synchronized (openMaps) {
			Iterator<Reference<com.dalteren.intermapper.Map>> itr = openMaps.iterator();
			while (itr.hasNext()) {
				Reference<com.dalteren.intermapper.Map> ref = itr.next();
				Object o = ref.get();
				if (o == null) {
					itr.remove();
					continue;
				}

				if (oldMap.equals(o)) {
					ref.clear();
					itr.remove();
					break;
				}
			}
		}

		if (oldMap instanceof EditableMap) {
			EditableMap m = (EditableMap) oldMap;
			if (m.isEditing()) {
				m.setEditing(false);
			}
		}

		if (checkDispose()) {
			disconnect();
		}
	}

	/**
	 * Duplicates are detected with equals(), so an already-listed map is not added twice.
	 * Collected entries met during the scan are pruned.
	 */
	public void mapOpened(com.dalteren.intermapper.Map newMap) {
		synchronized (openMaps) {
			boolean contains = false;
			Iterator<Reference<com.dalteren.intermapper.Map>> itr = openMaps.iterator();
			while (itr.hasNext() && !contains) {
				Reference<com.dalteren.intermapper.Map> ref = itr.next();
				Object o = ref.get();
				if (o == null) {
					itr.remove();
					continue;
				}

				contains = newMap.equals(o);
			}

			if (!contains) {
				openMaps.add(new WeakReference<>(newMap));
			}
		}
	}

	public DeviceList getDeviceList() {
		return devicelistmodel;
	}

	public List<ExtensionInfo> getExtensions() {
		return extensionList;
	}

	public List<ServerStorageType> getDataStorageTypes() {
		return storageTypeList;
	}

	public synchronized void closeMap(Graph2D m, KaliEventListener k) {
		closeMap(m.getID(), k);
	}

	/**
	 * Tests isConnected() directly instead of going through checkConnection().
	 */
	public synchronized void closeMap(Object mapID, KaliEventListener k) {
		if (connection.isConnected()) {
			connection.closeMap(mapID, k);
		}
	}

	public void acquireLock(Graph2D m, KaliEventListener k, boolean force) {
		acquireLock(m.getID(), k, force);
	}

	public synchronized void acquireLock(Object mapID, KaliEventListener k, boolean force) {
		if (checkConnection()) {
			connection.acquireLock(mapID, k, force);
		}
	}

	public final void releaseLock(Graph2D m) {
		releaseLock(m.getID());
	}

	/**
	 * With close set, the lock release and the map close go out as one request, and onClose is
	 * passed along with it. Otherwise only the lock is released.
	 */
	public final synchronized void releaseLock(Object mapID, boolean close, KaliEventResponder onClose) {
		if (checkConnection()) {
			if (close) {
				connection.releaseLockAndClose(mapID, onClose);
			} else {
				connection.releaseLock(mapID);
			}
		}
	}

	public final void releaseLock(Object mapID) {
		releaseLock(mapID, false, null);
	}

	public interface DetectionMapStatusListener {
		void onAutoDiscoveryStatusUpdate(String status);

		boolean isAutoDiscoveryCompleted();

		void setAutoDiscoveryDone(String status);

		boolean isListenerVisible();

		void onStartReceiveMessages();

		void onStopReceiveMessages();

		int getProgressPercent();
	}
}
