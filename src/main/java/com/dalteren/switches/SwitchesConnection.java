package com.dalteren.switches;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Represents a connection to the Switches server.
 */
public class SwitchesConnection implements SwitchesEventListener {

	public static final int PROTOCOL_VERSION_5_4 = 0;
	public static final int PROTOCOL_VERSION_5_5 = 1;

	/* Switches commands (CMD_*) */
	/* Note: Responses are defined by <command> + 1. */
	public static final int CMD_ERROR = 1;
	private static final int CMD_GOODBYE = 0;
	private static final int CMD_ECHO = 2;
	public static final int CMD_ECHO_RESP = 3;
	private static final int CMD_VERSION = 4;
	private static final int CMD_VERSION_RESP = 5;
	private static final int CMD_MAPS = 6;
	public static final int CMD_MAPS_RESP = 7;
	private static final int CMD_SELECT_MAP = 8;
	public static final int CMD_SELECT_MAP_RESP = 9;
	private static final int CMD_ENDPOINTS = 10;
	public static final int CMD_ENDPOINTS_RESP = 11;
	private static final int CMD_SWITCH_TO_SWITCH = 12;
	public static final int CMD_SWITCH_TO_SWITCH_RESP = 13;

	// Logs every received packet when enabled.
	private static final boolean SWITCHES_PROTOCOL_TRACE = Boolean.valueOf(
			System.getProperty("com.dalteren.intermapper.switches.protocol.trace", "true")).booleanValue();

	/* CMD_NEW_DATA OBSOLETE. */
	public static final int CMD_NEW_DATA = 24;

	/* Server sends an update when the maps change. */
	public static final int CMD_MAPS_CHANGE = 26;

	/* Gets debugging information from the Switches server. */
	public static final int FETCH_DEBUG_INFO = 32;
	private static final int FETCH_DEBUG_INFO_RESP = 33;

	public static final int CMD_PROGRESS = 36;
	private static final int CMD_PROGRESS_RESP = 37;

	public static final int POLL_NOW = 38;
	private static final int POLL_NOW_RESP = 39;

	public static final int ABORT_POLL = 40;
	private static final int ABORT_POLL_RESP = 41;

	/* getExceptions command. */
	public static final int EXCEPTION_REQUEST = 44;
	private static final int EXCEPTION_REQUEST_RESP = 45;

	/* setFlag command. */
	public static final int CMD_SET_FLAG = 48;
	private static final int CMD_SET_FLAG_RESP = 49;

	/* ignoreIP command. */
	public static final int CMD_IGNORE_IP = 50;
	private static final int CMD_IGNORE_IP_RESP = 51;

	/* Protocol version negotiation. */
	public static final int CMD_PROTOCOL_VERSION = 52;
	private static final int CMD_PROTOCOL_VERSION_RESP = 53;

	/* Error codes */
	public static final int ERR_NONE = 0;

	public static final int ERR_PROTOCOL = 1;

	public static final int ERR_CMD_UNKNOWN = 2;

	public static final int ERR_PAYLOAD_FMT = 3;

	public static final int ERR_CMD_MISS_PARAM = 4;

	public static final int ERR_CMD_FAILURE = 5;

	public static final int ERR_CMD_CANCEL = 6;

	public static final int ERR_CMD_INVALID_PARAM = 7;

	/* Command names for the debug logging. */
	private static final String COMMAND_NAMES[] = new String[CMD_PROTOCOL_VERSION_RESP + 1];

	/**
	 * The array is sized by the highest error code, giving 8 slots for codes 0 to 7.
	 */
	private static final String ERROR_NAMES[] = new String[ERR_CMD_INVALID_PARAM + 1];

	/* getEndpoints flag: show duplicates. */
	private static final int SHOW_DUPLICATES_FLAG = 1;

	/* getEndpoints flag: show simply connected endpoints. */
	private static final int SHOW_SIMPLY_CONN_FLAG = 2;

	/**
	 * This is the value this client offers during negotiation; it equals PROTOCOL_VERSION_5_5.
	 */
	private static final int PROTOCOL_VERSION = 1;

	private final SwitchesPktOutputStream outputStream;
	private final SwitchesEventDispatchThread switchesEDT;
	private final Logger log;
	private final SwitchesMapList mapList;

	private List<ChangeListener> changeListeners;
	private boolean open;
	private int protocolVersion = -1;

	/**
	 * Ids start at 1, and each send increments the counter once.
	 */
	private int cmdID = 1;
	private int incomingReferences = 0;

	static {
		COMMAND_NAMES[CMD_ERROR] = "ERROR";
		COMMAND_NAMES[CMD_GOODBYE] = "GOODBYE";
		COMMAND_NAMES[CMD_ECHO] = "ECHO";
		COMMAND_NAMES[CMD_ECHO_RESP] = "ECHO_RESP";
		COMMAND_NAMES[CMD_VERSION] = "VERSION";
		COMMAND_NAMES[CMD_VERSION_RESP] = "VERSION_RESP";
		COMMAND_NAMES[CMD_MAPS] = "MAPS";
		COMMAND_NAMES[CMD_MAPS_RESP] = "MAPS_RESP";
		COMMAND_NAMES[CMD_SELECT_MAP] = "SELECT_MAP";
		COMMAND_NAMES[CMD_SELECT_MAP_RESP] = "SELECT_MAP_RESP";
		COMMAND_NAMES[CMD_ENDPOINTS] = "ENDPOINTS";
		COMMAND_NAMES[CMD_ENDPOINTS_RESP] = "ENDPOINTS_RESP";
		COMMAND_NAMES[CMD_SWITCH_TO_SWITCH] = "SWITCH_TO_SWITCH";
		COMMAND_NAMES[CMD_SWITCH_TO_SWITCH_RESP] = "SWITCH_TO_SWITCH_RESP";

		COMMAND_NAMES[CMD_NEW_DATA] = "CMD_NEW_DATA";

		COMMAND_NAMES[CMD_MAPS_CHANGE] = "CMD_MAPS_CHANGE";

		COMMAND_NAMES[FETCH_DEBUG_INFO] = "FETCH_DEBUG_INFO";
		COMMAND_NAMES[FETCH_DEBUG_INFO_RESP] = "FETCH_DEBUG_INFO_RESP";

		COMMAND_NAMES[CMD_PROGRESS] = "PROGRESS_UPDATE";
		COMMAND_NAMES[CMD_PROGRESS_RESP] = "PROGRESS_UPDATE_RESP";
		COMMAND_NAMES[POLL_NOW] = "POLL_NOW";
		COMMAND_NAMES[POLL_NOW_RESP] = "POLL_NOW_RESP";
		COMMAND_NAMES[ABORT_POLL] = "ABORT_POLL";
		COMMAND_NAMES[ABORT_POLL_RESP] = "ABORT_POLL_RESP";

		/* Exceptions command.*/
		COMMAND_NAMES[EXCEPTION_REQUEST] = "EXCEPTION_REQUEST";
		COMMAND_NAMES[EXCEPTION_REQUEST_RESP] = "EXCEPTION_REQUEST_RESP";

		/* Set Flag command.*/
		COMMAND_NAMES[CMD_SET_FLAG] = "SET_FLAG";
		COMMAND_NAMES[CMD_SET_FLAG_RESP] = "SET_FLAG_RESP";

		/* Ignore IP command.*/
		COMMAND_NAMES[CMD_IGNORE_IP] = "IGNORE_IP";
		COMMAND_NAMES[CMD_IGNORE_IP_RESP] = "IGNORE_IP_RESP";

		COMMAND_NAMES[CMD_PROTOCOL_VERSION] = "PROTOCOL_VERSION";
		COMMAND_NAMES[CMD_PROTOCOL_VERSION_RESP] = "PROTOCOL_VERSION_RESP";

		ERROR_NAMES[ERR_NONE] = "NONE";
		ERROR_NAMES[ERR_PROTOCOL] = "UNKNOWN_PROTOCOL";
		ERROR_NAMES[ERR_CMD_UNKNOWN] = "UNKNOWN_COMMAND";
		ERROR_NAMES[ERR_PAYLOAD_FMT] = "BAD_PAYLOAD_FORMAT";
		ERROR_NAMES[ERR_CMD_MISS_PARAM] = "MISSING_PARAM";
		ERROR_NAMES[ERR_CMD_FAILURE] = "SERVER_ERROR";
		ERROR_NAMES[ERR_CMD_CANCEL] = "CANCEL";
		ERROR_NAMES[ERR_CMD_INVALID_PARAM] = "INVALID_PARAM";
	}

	/**
	 * Creates a new Switches connection using the given I/O streams to a Switches server.
	 *
	 * @param in the input stream to read messages from.
	 * @param out the output stream to write messages to.
	 */
	SwitchesConnection(InputStream in, OutputStream out, Logger log) {
		this.log = log;
		// Streams, the map list and the dispatcher are created next. The listeners are registered
		// before the reader thread starts, so early server packets find their handlers.
		this.setConnected(true);
		this.outputStream = new SwitchesPktOutputStream(out);
		this.mapList = new SwitchesMapList();
		this.switchesEDT = new SwitchesEventDispatchThread(new SwitchesPktInputStream(in), log);

		this.addEventListener(SwitchesConnection.CMD_GOODBYE, this);
		this.addEventListener(SwitchesConnection.CMD_ERROR, this);
		this.addEventListener(SwitchesConnection.CMD_ECHO, this);

		// Listeners for getMaps() and updates to mapList.
		this.addEventListener(CMD_MAPS_RESP, mapList.getInitializer());
		this.addEventListener(CMD_MAPS_CHANGE, mapList.getUpdater());

		switchesEDT.start();
		// Version negotiation is sent only after the reader is running, so the reply can be
		// received.
		this.requestProtocolVersion();
	}

	/**
	 * returns the protocol version which has been negotiated with the Switches server.  This information is
	 * only valid after the CMD_PROTOCOL_VERSION information has been received.
	 *
	 * @return The negotiated protocol version, or -1 if the protocol version hasn't been negotiated yet.
	 */
	public int getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * Increments the reference count for requests from clients.
	 *
	 * Clients should call this method when a connection is used.
	 */
	public synchronized void incrementReferenceCount() {
		this.incomingReferences++;
	}

	/**
	 * Decrements the reference count for the given client.
	 * If the reference count hits zero, then the connection will be
	 * closed.
	 *
	 * Clients should call this method when they are done with
	 * the connection.
	 */
	public synchronized void decrementReferenceCount() {
		// The count never goes below zero. Calling this with no references while connected still
		// disconnects.
		if(this.incomingReferences > 0) {
			this.incomingReferences--;
		}

		// Disconnecting here fires state change listeners while this object's lock is held.
		if((this.incomingReferences <= 0) && this.isConnected()) {
			this.disconnect();

			// paranoid: make sure the reference count isn't negative.
			this.incomingReferences = 0;
		}
	}

	/**
	 * Returns the current number of references against this connection.
	 *
	 * @return The current number of references against this connection.
	 */
	public synchronized int getReferenceCount() {
		return this.incomingReferences;
	}

	/**
	 * Add a listener for changes to the state of the connection.
	 *
	 * TODO: convert this to PropertyChangeEvents so it is more bean-like.
	 * I.e. fire different kinds of events when mapList changes, disconnect() succeeds.
	 */
	public void addChangeListener(ChangeListener l) {
		if(changeListeners == null) {
			changeListeners = new LinkedList<ChangeListener>();
		}
		changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		if(changeListeners != null) {
			changeListeners.remove(l);
		}
	}

	/**
	 * Add a listener for any message with the given command code.
	 */
	public void addEventListener(long cmd, SwitchesEventListener l) {
		// Long.MIN_VALUE is the wildcard id. It matches any packet with this command when no
		// listener for the exact id exists.
		addEventListener(cmd, Long.MIN_VALUE, l);
	}

	/**
	 * Add a listener for any message with the given command code
	 * and command ID.
	 */
	public final void addEventListener(long cmd, long id, SwitchesEventListener l) {
		switchesEDT.addEventListener(new SwitchesEventFilter(id, cmd), l);
	}

	/**
	 * Returns the event listeners that listen for messages with the given command code.
	 *
	 * Changes to this list will be reflected in the connection.  That is,
	 * you can remove items from the returned list to remove the listeners from this
	 * connection.
	 */
	public List<SwitchesEventListener> getEventListeners(long cmd) {
		return switchesEDT.getEventListeners(new SwitchesEventFilter(Long.MIN_VALUE, cmd));
	}

	/**
	 * Returns the event listeners that listen for messages with the given command code and
	 * command ID.
	 *
	 * Changes to this list will be reflected in the connection.  That is,
	 * you can remove items from the returned list to remove the listeners from this
	 * connection.
	 */
	public List<SwitchesEventListener> getEventListeners(long cmd, long id) {
		return switchesEDT.getEventListeners(new SwitchesEventFilter(id, cmd));
	}

	/**
	 * Remove a listener for any message with the given command code.
	 */
	public void removeEventListener(long cmd, SwitchesEventListener l) {
		switchesEDT.removeEventListener(new SwitchesEventFilter(Long.MIN_VALUE, cmd), l);
	}

	/**
	 * Remove a listener for any message with the given command code and command ID.
	 */
	public void removeEventListener(long cmd, long id, SwitchesEventListener l) {
		switchesEDT.removeEventListener(new SwitchesEventFilter(id, cmd), l);
	}

	/**
	 * Returns the map list.
	 */
	public SwitchesMapList getMapList() {
		return mapList;
	}

	/**
	 * Handles GOODBYE and ECHO commands sent by the server.
	 */
	public void eventReceived(SwitchesPacket pkt) {
		long cmd = pkt.getCommand();

		if(cmd == CMD_GOODBYE) {
			String val = pkt.getScalar("error");
			int error = 0;

			// A missing or non-numeric error is treated as 0 (ERR_NONE).
			if(val != null) {
				try {
					error = Integer.parseInt(val);
				} catch(NumberFormatException nfe) {
					/* Leave 0. */
				}
			}
			this.disconnect(error, pkt.getScalar("info"));
		} else if(cmd == CMD_ECHO) {
			SwitchesPktPayload payload = new SwitchesPktPayload();

			String data = pkt.getScalar("data");

			payload.setScalar("data", data);
			// The reply takes a fresh command id from the counter; it does not reuse the request's
			// id.
			this.sendCommand(CMD_ECHO_RESP, payload, null);
		}
	}

	/**
	 * Use this method to find out if it is safe to send messages to
	 * the Switches server.
	 *
	 * @return true if the connection is open, false if it is not.
	 */
	public boolean isConnected() {
		return open;
	}

	/**
	 * Disconnects from the server.
	 */
	public void disconnect() {
		this.disconnect(ERR_NONE, null);
	}

	/**
	 * Disconnects from the server, sending an error message along
	 * if necessary.
	 */
	public void disconnect(int err, String msg) {
		SwitchesPktPayload payload = new SwitchesPktPayload();

		payload.setScalar("error", String.valueOf(err));
		payload.setScalar("info", msg);
		log.config("Disconnecting: " + msg);

		// The finally block marks the connection closed, stops dispatch and closes the output even
		// when the GOODBYE send throws. GOODBYE is sent with responseExpected false, because no
		// reply is awaited before the stream is closed.
		try {
			this.sendCommand(CMD_GOODBYE, payload, false, false, true, null);
		} finally {
			this.setConnected(false);
			// Stopping the dispatcher discards any queued packets that have not yet been
			// delivered.
			switchesEDT.stop();
			try {
				outputStream.close();
			} catch(IOException ioerr) {
				StringWriter stringWriter = new StringWriter();
				PrintWriter writer = new PrintWriter(stringWriter);

				ioerr.printStackTrace(writer);
				writer.flush();
				writer.close();

				String stackTrace = stringWriter.toString();
				log.warning("Error closing SwitchesPktOutputStream: " + ioerr.getMessage() + "\n" + stackTrace);
			}
		}
	}

	/**
	 * Cancels a command in progress.
	 *
	 * @param cancelledCmd
	 * @param cancelledID
	 * @param msg
	 */
	public void cancelCommand(int cancelledCmd, int cancelledID, String msg) {
		SwitchesPktPayload payload = new SwitchesPktPayload();

		payload.setScalar("error", "0");
		payload.setScalar("info", msg);
		payload.setScalar("cmd", String.valueOf(cancelledCmd));

		// The cancellation is sent as an ERROR under the cancelled command's own id; no new id is
		// allocated. The "error" value "0" is ERR_NONE.
		this.sendCommand(CMD_ERROR, cancelledID, payload, null);
	}

	/**
	 * Sends an echo command to the server.
	 *
	 * @param msg The text to send to the server.
	 */
	public void echo(String msg) {
		SwitchesPktPayload payload = new SwitchesPktPayload();

		payload.setScalar("data", msg);

		this.sendCommand(CMD_ECHO, payload, new EchoListener(log));
	}

	/**
	 * Obtains the debugging information from the server.
	 *
	 * @param outputFile the File to save the debugging information to.
	 */
	public void getServerDebugInfo(File outputFile) {
		this.sendCommand(FETCH_DEBUG_INFO, null, new DownloadListener(outputFile, log));
	}

	/**
	 * Polls the network now.
	 */
	public void pollNow() {
		// No reply is expected and no listener is registered.
		this.sendCommand(POLL_NOW, null, false, false, true, null);
	}

	/**
	 * Stops polling the network.
	 *
	 * @param listener the listener to associate with the abort_poll_resp event.
	 */
	public void abortPoll(SwitchesEventListener listener) {
		// No reply is requested from the server. The listener is still registered for
		// ABORT_POLL_RESP under this command's id.
		this.sendCommand(ABORT_POLL, null, false, false, true, listener);
	}

	/**
	 * Cleanly disconnects from the server.
	 *
	 * @param listener the listener to associate with the goodbye_resp message.
	 */
	public void switchGoodBye(SwitchesEventListener listener) {
		// The listener is registered for the GOODBYE response code (1), which is also CMD_ERROR.
		// With responseExpected false, only an ERROR reported against this id would reach it.
		this.sendCommand(CMD_GOODBYE, null, false, false, true, listener);
	}

	/**
	 * Sets or unsets a flag for the specified ID.
	 *
	 * @param flag the flag to set on the ID.
	 * @param type the type of the ID.
	 * @param id the ID to set the flag on.
	 * @param set true to set the flag, false to unset it.
	 */
	public void setFlag(char flag, String type, String id, boolean set) {
		SwitchesPktPayload payload = new SwitchesPktPayload();

		// The operation is sent as "1" to set and "0" to unset.
		payload.setScalar("operation", String.valueOf((set ? 1 : 0)));

		// char to string
		payload.setScalar("flag", String.valueOf(flag));
		payload.setScalar("type", type);
		payload.setScalar("id", id);

		this.sendCommand(CMD_SET_FLAG, payload, false, false, true, null);
	}

	/**
	 * Adds an address to the server's ignore list.
	 *
	 * @param address
	 */
	public void ignoreAddress(String address) {
		SwitchesPktPayload payload = new SwitchesPktPayload();

		payload.setScalar("address", address);
		this.sendCommand(CMD_IGNORE_IP, payload, false, false, true, null);
	}

	/**
	 * Enumerates the possible exceptions on the network for use in
	 * finding problem areas and generating an exceptions report.
	 *
	 * @param l the listener to receive the EXCEPTION_REQUEST_RESP information.
	 */
	public void getExceptions(SwitchesEventListener l) {
		this.sendCommand(EXCEPTION_REQUEST, null, l);
	}

	/**
	 * Selects a map from the maps history or a map on the server's filesystem.
	 *
	 * @param mapID the "ID" field from the MAPS_RESP data block.
	 * @param begin the beginning timestamp or 0 for fs maps.
	 * @param end the ending timestamp or 0 for fs maps.
	 * @param l the SwitchesEventListener to listen for the SELECT_MAP_RESP event.
	 */
	public void selectMap(String mapID, long begin, long end, SwitchesEventListener l) {
		SwitchesPktPayload payload = new SwitchesPktPayload();

		payload.setScalar("map", mapID);
		payload.setScalar("begin", String.valueOf(begin));
		payload.setScalar("end", String.valueOf(end));
		this.sendCommand(CMD_SELECT_MAP, payload, l);
	}

	/**
	 * Gets a list of endpoints based on the given filters.
	 *
	 * @param mapID the map ID, or "filesystem" for a map on the server's filesystem.
	 * @param begin the beginning of the time series.
	 * @param end the end of the time series.
	 * @param switches the list of switches to filter on, or null to show all switches.
	 * @param ports the list of ports to filter on, or null to show all switches.
	 * @param vendors the list of vendors to filter on, or null.
	 * @param search a string to search for in addresses, port descriptions or endpoint names.
	 * @param limit the maximum number of results to return.
	 * @param showDuplicates true to show duplicates; false if not.
	 * @param showSimplyConnected true to show only simply connected endpoints; false to disable
	 * 		   this filtering.
	 */
	public void getEndpoints(String mapID, long begin, long end, List<String> switches, String ports[][],
			List<String> vendors, List<String> ouis, List<String> vlans, String search, String filter, int limit,
			boolean showDuplicates, boolean showSimplyConnected, SwitchesEventListener l) {
		SwitchesPktPayload payload = new SwitchesPktPayload();
		int flags = 0;

		payload.setScalar("map", mapID);
		payload.setScalar("begin", String.valueOf(begin));
		payload.setScalar("end", String.valueOf(end));
		payload.setScalar("search", search);
		payload.setScalar("filter", filter);
		payload.setScalar("limit", String.valueOf(limit));

		if(showDuplicates) {
			// Flags combine bitwise. For example, both options set give "3", and neither gives
			// "0".
			flags |= SHOW_DUPLICATES_FLAG;
		}
		if(showSimplyConnected) {
			flags |= SHOW_SIMPLY_CONN_FLAG;
		}
		payload.setScalar("flags", String.valueOf(flags));

		String portListColumns[] = { "switch", "port" };

		payload.setList("port", portListColumns, ports);
		payload.setList("switch", switches);
		payload.setList("vendor", vendors);
		payload.setList("oui", ouis);
		payload.setList("vlan", vlans);
		this.sendCommand(CMD_ENDPOINTS, payload, l);
	}

	/**
	 * Gets a list of Switch-to-Switch connections from the Switches server.
	 *
	 * @param mapID the map ID, or "filesystem" for a map on the Switches server's filesystem.
	 * @param begin the beginning of the time series.
	 * @param end the end of the time series.
	 * @param l the listener to associate for the response.
	 */
	public void getSwitchToSwitchList(String mapID, long begin, long end, SwitchesEventListener l) {
		SwitchesPktPayload payload = new SwitchesPktPayload();

		payload.setScalar("map", mapID);
		payload.setScalar("begin", String.valueOf(begin));
		payload.setScalar("end", String.valueOf(end));
		this.sendCommand(CMD_SWITCH_TO_SWITCH, payload, l);
	}

	/**
	 * Sets the value of the 'open' field, and if it changed,
	 * then the changeListeners are notified.
	 */
	private void setConnected(boolean b) {
		// Listeners fire only on an actual change, so repeated disconnects notify once. In the
		// constructor this runs before any change listener can be added, so nothing is notified
		// there.
		if(b != open) {
			open = b;

			/**
			 * The server protocol version is reset
			 * after a close.
			 */
			if(!isConnected()) {
				// A closed connection reports version -1 until a new negotiation succeeds.
				protocolVersion = -1;
			}

			this.fireStateChanged();
		}
	}

	/**
	 * Informs all listeners of a change to the state of
	 * the connection.
	 */
	private void fireStateChanged() {
		if(changeListeners != null) {
			ChangeListener listeners[];

			// Listeners are copied first, so a listener may add or remove change listeners during
			// its own callback.
			listeners = changeListeners.toArray(new ChangeListener[changeListeners.size()]);

			ChangeEvent e = null;

			for(ChangeListener l : listeners) {
				if(e == null) {
					e = new ChangeEvent(this);
				}
				l.stateChanged(e);
			}
		}
	}

	/**
	 * Requests the Switches version.
	 */
	private void requestVersion() {
		this.sendCommand(CMD_VERSION, null, new VersionListener(log));
	}

	/**
	 * Sends the CMD_PROTOCOL_VERSION command to the server.
	 */
	private void requestProtocolVersion() {
		SwitchesPktPayload payload = new SwitchesPktPayload();

		payload.setScalar("version", String.valueOf(PROTOCOL_VERSION));
		this.sendCommand(CMD_PROTOCOL_VERSION, payload, new ProtocolVersionListener(this, log));
	}

	/**
	 * Sends a command (CMD_*) to the server.
	 *
	 * A payload is optional (this field of the command may be null).
	 * It may also be of zero length.
	 *
	 * A listener to listen for the response is also optional.
	 *
	 *
	 * @param cmd one of the CMD_* commands.
	 * @param payload the payload, or null.
	 * @param listener an associated listener, or null.
	 */
	private void sendCommand(int cmd, SwitchesPktPayload payload, SwitchesEventListener listener) {
		this.sendCommand(cmd, payload, true, false, true, listener);
	}

	private void sendCommand(int cmd, int id, SwitchesPktPayload payload, SwitchesEventListener listener) {
		this.sendCommand(cmd, id, payload, true, false, true, listener);
	}

	private void sendCommand(int cmd, SwitchesPktPayload payload, boolean responseExpected, boolean compress,
			boolean finalPart, SwitchesEventListener listener) {
		int id;

		synchronized(this) {
			// Ids start at 1 and are taken under the instance lock, so concurrent senders never
			// share an id. Every sendCommand without an explicit id consumes one, including
			// GOODBYE and fire-and-forget commands.
			id = cmdID++;
		}
		this.sendCommand(cmd, id, payload, responseExpected, compress, finalPart, listener);
	}

	private void sendCommand(int cmd, int id, SwitchesPktPayload payload, boolean responseExpected, boolean compress,
			boolean finalPart, SwitchesEventListener listener) {
		/* The listener is registered for the response (cmd + 1) with this command ID. */
		if(listener != null) {
			// The listener is registered before the write, so a reply that arrives quickly is not
			// dispatched before its listener exists.
			this.addEventListener(cmd + 1, id, listener);
		}

		// BEGIN DEBUG INFO
		StringBuilder cmdDebugStr = new StringBuilder(128);

		cmdDebugStr.append("> ").append(id).append(" ").append(getCommandString(cmd));
		if(payload != null) {
			cmdDebugStr.append('\n').append(payload.toString());
		}
		log.config(cmdDebugStr.toString());

		// END DEBUG INFO
		try {
			// Writes are serialized on the stream, so packets from different threads are not
			// interleaved.
			synchronized(outputStream) {
				outputStream.write(cmd, id, payload, responseExpected, compress, finalPart);
			}
		} catch(IOException ioerr) {
			// A failed write marks the connection closed and stops the reader. The stack trace is
			// skipped for GOODBYE, because that write is expected to fail on a connection that is
			// already dropping.
			this.setConnected(false);
			if(cmd != CMD_GOODBYE) {
				StringWriter stringWriter = new StringWriter();
				PrintWriter writer = new PrintWriter(stringWriter);

				ioerr.printStackTrace(writer);
				writer.flush();
				writer.close();

				String stackTrace = stringWriter.toString();
				log.warning("Lost connection to server: " + ioerr.getMessage() + "\n" + stackTrace);
			}
			switchesEDT.stop();
		}
	}

	/**
	 * Returns the string representation of a server
	 * response ERR_* code.
	 *
	 * @param errCodeStr the error code string to resolve.
	 * @return The string representation of the given
	 * 		error code, or the errCodeStr variable if it is not
	 * 		valid.
	 */
	public static String getErrorString(String errCodeStr) {
		String errorName = null;
		int errCode = -1;

		try {
			errCode = Integer.parseInt(errCodeStr);
		} catch(NumberFormatException err) {
			/* Error. */
			errCode = -1;
		}

		// Only 0 to 7 have names. For example, "5" gives "SERVER_ERROR", while "99" or "abc" are
		// returned unchanged.
		if((errCode >= 0) && (errCode < ERROR_NAMES.length)) {
			errorName = ERROR_NAMES[errCode];
		}

		if(errorName == null) {
			errorName = errCodeStr;
		}
		return errorName;
	}

	/**
	 * Returns the string representation of a server
	 * CMD_* constant.
	 *
	 * @param cmd the command constant.
	 * @return The string representation of the given constant,
	 * 		or the string for cmd if the value does not
	 * 		match any known CMD_* constants.
	 */
	public static String getCommandString(long cmd) {
		String cmdStr = null;

		// Values above the int range are printed as numbers. Within range, a value with no name,
		// such as 20, or a negative value, also comes back as its number. For example, 7 gives
		// "MAPS_RESP" and 20 gives "20".
		if(cmd > Integer.MAX_VALUE) {
			cmdStr = String.valueOf(cmd);
		} else {
			int cmdInt = (int)cmd;

			if((cmdInt < 0) || (cmdInt >= COMMAND_NAMES.length)) {
				// dead code: CMD_NEW_DATA is always within COMMAND_NAMES
				if(cmdInt == SwitchesConnection.CMD_NEW_DATA) {
					cmdStr = "NEW_DATA";
				}
			} else {
				cmdStr = COMMAND_NAMES[cmdInt];
			}

			if(cmdStr == null) {
				cmdStr = String.valueOf(cmd);
			}
		}
		return cmdStr;
	}

	/**
	 * Prints the version retrieved on receiving a CMD_VERSION_RESP.
	 */
	private static class VersionListener implements SwitchesEventListener {
		private final Logger log;

		VersionListener(Logger l) {
			this.log = l;
		}

		public void eventReceived(SwitchesPacket pkt) {
			log.info("Connected to Switches server:" + pkt.getScalar("version"));
		}
	}

	/**
	 * ProtocolVersionListener sets the protocol version of the connection
	 * from the server's response to CMD_PROTOCOL_VERSION.
	 */
	private static class ProtocolVersionListener implements SwitchesEventListener {
		private final SwitchesConnection connection;
		private final Logger log;

		ProtocolVersionListener(SwitchesConnection conn, Logger l) {
			this.connection = conn;
			this.log = l;
		}

		public void eventReceived(SwitchesPacket pkt) {
			int ver = -1;

			// ERROR packets reach this listener because the dispatcher maps them to the failed
			// command's response code.
			if(pkt.getCommand() == SwitchesConnection.CMD_ERROR) {
				String val = pkt.getScalar("error");
				int error = 0;

				if(val != null) {
					try {
						error = Integer.parseInt(val);
					} catch(NumberFormatException nfe) {
						/* Leave 0.*/
					}
				}

				// Cancel or no-error leaves the version as it was (-1 if never negotiated).
				if((error == SwitchesConnection.ERR_CMD_CANCEL) || (error == SwitchesConnection.ERR_NONE)) {
					/* Leave the version unchanged. */
				} else if(error == SwitchesConnection.ERR_CMD_UNKNOWN) {
					/* A server that does not know this command speaks the older protocol. */
					ver = PROTOCOL_VERSION_5_4;
				} else {
					log.warning("Could not get Switches protocol version: " + pkt.toString());
				}
			} else {
				String pVersion = pkt.getScalar("version");

				if(pVersion != null) {
					pVersion = pVersion.trim();

					/* Find the last digit of the version. */
					int lastDigit;

					// Only the leading digits are used. For example, "12.3" and "12abc" give 12,
					// and "1" gives 1. A value with no leading digit gives an empty substring,
					// which fails to parse, so the result is -1.
					for(lastDigit = 0; lastDigit < pVersion.length(); lastDigit++) {
						if(!Character.isDigit(pVersion.charAt(lastDigit))) {
							break;
						}
					}

					try {
						ver = Integer.parseInt(pVersion.substring(0, lastDigit));
					} catch(NumberFormatException nan) {
						ver = -1;
						log.warning("Invalid Switches protocol version: " + pkt.getScalar("version"));
					}
				} else {
					log.warning("Switches protocol version missing.");
				}
			}

			// Only a non-negative result overwrites the stored version, so failures never replace
			// an earlier negotiated value.
			if(ver >= 0) {
				connection.protocolVersion = ver;
			}
			log.info("Switches protocol version: " + connection.protocolVersion);
		}
	}

	/**
	 * Prints the response received on a CMD_ECHO_RESP.
	 */
	public static class EchoListener implements SwitchesEventListener {
		private final Logger log;

		EchoListener(Logger l) {
			this.log = l;
		}

		public void eventReceived(SwitchesPacket pkt) {
			// Without a logger, the echo goes to standard error.
			if(log != null) {
				log.info("Echo:" + pkt.getScalar("data"));
			} else {
				System.err.println("Echo:" + pkt.getScalar("data"));
			}
		}
	}

	/**
	 * Renames the complete file received to the proper name.
	 */
	private static class DownloadListener implements SwitchesEventListener {
		private final Logger log;
		private final File file;
		private long lastID = Long.MIN_VALUE;

		DownloadListener(File f, Logger l) {
			this.file = f;
			this.log = l;
		}

		public void eventReceived(SwitchesPacket pkt) {
			long pktID = pkt.getID();

			if(pkt.getCommand() == CMD_ERROR) {
				// Packets whose id is lower than that of the last reported error are ignored.
				// lastID is updated only for real errors, not for cancel or no-error.
				if(pktID >= lastID) {
					String val = pkt.getScalar("error");
					int error = 0;

					if(val != null) {
						try {
							error = Integer.parseInt(val);
						} catch(NumberFormatException nfe) {
							/* Leave 0. */
						}
					}

					if((error != SwitchesConnection.ERR_CMD_CANCEL) && (error != SwitchesConnection.ERR_NONE)) {
						log.warning("Error " + SwitchesConnection.getErrorString(pkt.getScalar("error"))
								+ " occurred for event " + SwitchesConnection.getCommandString(pkt.getCommand()) + ":"
								+ pkt.getID() + " : " + pkt.getScalar("info"));
						lastID = pktID;
					}
				}
			} else if(pktID >= lastID) {
				if(pkt.isComplete()) {
					File tmpFile = pkt.getFile();

					if(tmpFile != null) {
						// No rename is needed when the packet's file already is the target file.
						if(!tmpFile.equals(file)) {
							tmpFile.renameTo(file);
						}
					} else {
						log.warning("No file found for " + getCommandString(pkt.getCommand()) + ":" + pkt.getID()
								+ " : " + pkt.getFileName());
					}
					// TODO Should we set lastID to pktID?
				}
			}
		}
	}

	/**
	 * Prints the command and command ID of the packet.
	 */
	private static class TestListener implements SwitchesEventListener {
		private final Logger log;
		private long lastID = Long.MIN_VALUE;

		TestListener(Logger l) {
			this.log = l;
		}

		public void eventReceived(SwitchesPacket pkt) {
			if(pkt.getCommand() == CMD_ERROR) {
				log.warning("Error " + SwitchesConnection.getErrorString(pkt.getScalar("error"))
						+ " occurred for event " + pkt.getScalar("cmd") + ":" + pkt.getID() + " : "
						+ pkt.getScalar("info"));

				return;
			}

			if(pkt.getID() >= lastID) {
				lastID = pkt.getID();
				log.info("Received event id=" + pkt.getID() + ", cmd="
						+ SwitchesConnection.getCommandString(pkt.getCommand()));
				// The payload lock is held while scalar and list keys are iterated.
				synchronized(pkt.getPayloadLock()) {
					Iterator<String> keys;

					log.info("\tscalars:");
					keys = pkt.getScalarKeys();
					while(keys.hasNext()) {
						String key = keys.next();

						log.info("\t\t" + key + "=" + pkt.getScalar(key));
					}
					log.info("\tlists:");
					keys = pkt.getListKeys();
					while(keys.hasNext()) {
						String key = keys.next();
						SwitchesTable table = pkt.getTable(key);

						if(table != null) {
							StringBuilder str;
							Iterator<String[]> rows;

							str = new StringBuilder(1024);
							str.append("\t").append(key).append(" =\n");
							for(String col : table.getColumnNames()) {
								str.append("\t").append(col);
							}
							str.append("\n");
							rows = table.getRows();
							while(rows.hasNext()) {
								String row[] = rows.next();

								for(int i = 0; i < row.length; i++) {
									str.append("\t").append(row[i]);
								}
								str.append("\n");
							}
							log.info(str.toString());
						} else {
							log.info("\t\t" + key + " = <null>");
						}
					}
				} // end synchronized (pkt.getPayloadLock())
			}
		}
	}

	/**
	 * Watches for queued SwitchesPackets.
	 *
	 * Iterates through queue, removing the packet and forwarding
	 * to listeners.
	 * Dispatching runs on the Swing event dispatch thread.
	 *
	 */
	private static class SwitchesEventDispatchThread implements Runnable {
		/**
		 * At most 6 packets wait for the Swing thread before the reader blocks.
		 */
		private static final int MAX_QUEUE_SIZE = 6;
		private final BlockingQueue<SwitchesPacket> queue;
		private final Map<SwitchesEventFilter, List<SwitchesEventListener>> listenerMap;
		private final Logger log;
		private final PacketReader reader;

		SwitchesEventDispatchThread(SwitchesPktInputStream in, Logger debugLog) {
			this.queue = new ArrayBlockingQueue<SwitchesPacket>(MAX_QUEUE_SIZE, false);
			this.listenerMap = new HashMap<SwitchesEventFilter, List<SwitchesEventListener>>(16);

			this.log = debugLog;
			reader = new PacketReader(in, this, debugLog);
		}

		public synchronized void addEventListener(SwitchesEventFilter filter, SwitchesEventListener listener) {
			// Listeners for the same filter are kept in registration order and called in that
			// order.
			List<SwitchesEventListener> listeners = listenerMap.get(filter);

			if(listeners == null) {
				listeners = new LinkedList<SwitchesEventListener>();
				listenerMap.put(filter, listeners);
			}
			listeners.add(listener);
		}

		public synchronized List<SwitchesEventListener> getEventListeners(SwitchesEventFilter filter) {
			// Returns the live list, so removals affect dispatch, or null when nothing is
			// registered for that exact filter.
			return listenerMap.get(filter);
		}

		public synchronized void removeEventListener(SwitchesEventFilter filter, SwitchesEventListener l) {
			List<SwitchesEventListener> listeners = listenerMap.get(filter);

			if(listeners != null) {
				listeners.remove(l);
				// An empty list is dropped so that dispatch falls through to the wildcard
				// listeners.
				if(listeners.isEmpty()) {
					listenerMap.remove(filter);
				}
			}
		}

		public void start() {
			Thread readerThread = new Thread(reader, "Switches GUI PacketReader");

			// As a daemon, the reader thread does not keep the JVM alive.
			readerThread.setDaemon(true);
			readerThread.start();
		}

		public void stop() {
			log.info("Stopping SwitchesEventDispatchThread.");
			// Packets still queued are discarded; they are not delivered.
			queue.clear();
			reader.stop();
		}

		/**
		 * Called on the Swing event dispatch thread; dispatches one queued packet.
		 */
		public void run() {
			SwitchesPacket pkt = queue.poll();

			if(pkt != null) {
				List<SwitchesEventListener> listeners;
				long cmd = pkt.getCommand();
				long id = pkt.getID();

				if(cmd == CMD_ERROR) {
					log.warning("Received ERROR: " + SwitchesConnection.getErrorString(pkt.getScalar("error")) + " : "
							+ pkt.getScalar("info"));
					try {
						// An ERROR packet is routed as a response to the command it reports. The
						// "cmd" scalar plus one gives that command's response code, so a listener
						// registered for cmd + 1 also receives the failure. For example, an error
						// with cmd=52 is delivered to listeners of 53. If "cmd" is missing or not
						// a number, the packet stays under CMD_ERROR.
						cmd = Integer.parseInt(pkt.getScalar("cmd")) + 1;
					} catch(NumberFormatException nfe) {
						/* Leave cmd. */
					}
				}

				SwitchesEventFilter eventFilter = new SwitchesEventFilter(id, cmd);

				// A complete packet removes the exact (id, cmd) entry, so a listener registered
				// through sendCommand is called for every partial packet and then dropped after
				// the final one. Listeners registered with the Long.MIN_VALUE wildcard id are only
				// looked up here, never removed, so they persist.
				synchronized(this) {
					if(pkt.isComplete()) {
						listeners = listenerMap.remove(eventFilter);
					} else {
						listeners = listenerMap.get(eventFilter);
					}
					if(listeners == null) {
						// The wildcard entry is consulted only when no exact (id, cmd) entry exists. A
						// packet reaches either the per-request listeners or the wildcard listeners,
						// never both.
						listeners = listenerMap.get(new SwitchesEventFilter(Long.MIN_VALUE, cmd));
					}
					if(listeners != null) {
						listeners = new LinkedList<SwitchesEventListener>(listeners);
					}
				}
				if(listeners != null) {
					for(SwitchesEventListener l : listeners) {
						if(l != null) {
							l.eventReceived(pkt);
						}
					}
				} else {
					log.warning("Received unexpected event id=" + pkt.getID() + ", cmd="
							+ getCommandString(pkt.getCommand()));
				}

				/* Schedule the next packet if more are queued. */
				if(queue.size() > 0) {
					// Only one packet is dispatched per Swing task, so other Swing events can run
					// between packets.
					SwingUtilities.invokeLater(this);
				}
			}
		}

		public void push(SwitchesPacket pkt) {
			boolean interrupted = false;

			try {
				// put blocks the reader thread once MAX_QUEUE_SIZE packets are waiting. This
				// throttles reading until the Swing thread drains the queue.
				queue.put(pkt);
			} catch(InterruptedException e) {
				interrupted = true;
			}
			if(interrupted) {
				log.warning("SwitchesEDT interrupted.  Stopping...");
				stop();
			} else if(queue.size() == 1) {
				SwingUtilities.invokeLater(this);
			}
		}
	}

	/**
	 * Reads packets from the SwitchesPktInputStream, and dispatches them to the
	 * SwitchesEDT.
	 *
	 */
	private static class PacketReader implements Runnable {
		private final Logger log;
		private final SwitchesPktInputStream input;
		private final SwitchesEventDispatchThread edt;
		private volatile boolean running;

		PacketReader(SwitchesPktInputStream in, SwitchesEventDispatchThread sEDT, Logger debugLog) {
			this.log = debugLog;
			this.input = in;
			this.edt = sEDT;
		}

		public boolean isRunning() {
			return running;
		}

		public void stop() {
			// running is cleared before the stream is closed. The IOException that run() then gets
			// is therefore treated as a requested stop, and no synthesized packet is pushed.
			running = false;

			log.info("Stopping PacketReader.");
			try {
				/* Cause run() exception. */
				input.close();
			} catch(IOException ignore) {
				log.warning("Error occurred while closing PacketReader.input: " + ignore);
			}
		}

		public void run() {
			// A second start on the same reader returns at once instead of reading the stream from
			// two threads.
			if(isRunning()) {
				/* Already running. */
			} else {
				running = true;
				try {
					while(isRunning()) {
						SwitchesPacket pkt = input.read();

						// A null read means end of stream. It is turned into an EOFException so it
						// takes the same path as any other read failure.
						if(pkt == null) {
							log.info("EOF reached in input.");
							throw new EOFException("Input stream closed.");
						}

						if(SwitchesConnection.SWITCHES_PROTOCOL_TRACE) {
							// BEGIN DEBUG INFO
							StringBuilder cmdDebugStr = new StringBuilder(128);

							cmdDebugStr.append("< ").append(pkt.getID());
							cmdDebugStr.append(" ").append(getCommandString(pkt.getCommand()));
							cmdDebugStr.append(" ").append((pkt.isComplete() ? 'T' : 'F')).append(" ");

							Iterator<String> keys = pkt.getScalarKeys();

							while(keys.hasNext()) {
								String key = keys.next();

								if(key != null) {
									cmdDebugStr.append(key).append('=').append(pkt.getScalar(key)).append(',');
								}
							}

							cmdDebugStr.append(" [");

							keys = pkt.getListKeys();
							while(keys.hasNext()) {
								String key = keys.next();

								if(key != null) {
									cmdDebugStr.append(key).append(',');
								}
							}
							cmdDebugStr.append("]");
							log.config(cmdDebugStr.toString());

							// END DEBUG INFO
						}
						edt.push(pkt);
					}
				} catch(IOException t) {
					// This path is taken only for an unrequested failure. It runs once, because
					// running is cleared before the packet is pushed.
					if(isRunning()) {
						running = false;

						// Probably an EOF.
						StringWriter stringWriter;
						PrintWriter writer;
						String stackTrace;
						String msg;

						stringWriter = new StringWriter();
						writer = new PrintWriter(stringWriter);

						t.printStackTrace(writer);
						writer.flush();
						writer.close();

						stackTrace = stringWriter.toString();
						msg = t.getMessage();
						log.warning("Exception while reading: " + t.getClass() + " : " + msg + "\n" + stackTrace);

						SwitchesPktPayload payload = new SwitchesPktPayload();

						// Long.MIN_VALUE does not fit in an int, so Integer.parseInt of this value
						// fails and the GOODBYE handler falls back to error 0.
						payload.setScalar("error", String.valueOf(Long.MIN_VALUE));

						if(msg == null) {
							msg = "I/O error while reading InputStream.";
						} else {
							msg = t.getClass().getName() + ": " + msg;
						}
						payload.setScalar("info", msg);

						/* Synthesized GOODBYE so listeners see the connection end. */
						SwitchesPacket pkt = new SwitchesPacket(new SwitchesPktHdr(0L, Long.MIN_VALUE, true, false,
								false), payload);

						edt.push(pkt);
					}
				}
			}
		}
	}

	/**
	 * Tests the functionality of this class.
	 */
	public static void main(String args[]) throws UnknownHostException, IOException {
		if(args.length < 2) {
			System.err.println("You must specify address AND port.");
			System.exit(1);
		}

		String address = args[0];
		String portStr = args[1];
		int port = 8181;

		try {
			port = Integer.parseInt(portStr);
		} catch(NumberFormatException nan) {
			System.err.println("Illegal port value: " + portStr);
			System.exit(1);
		}

		Logger logger = Logger.getAnonymousLogger();

		logger.setLevel(Level.FINEST);
		logger.finest("Testing Switches protocol.");

		Socket skt = new Socket(address, port);
		SwitchesConnection conn = new SwitchesConnection(skt.getInputStream(), skt.getOutputStream(), logger);

		// The flag is set after the connection is created, so the protocol version exchange is
		// read without it.
		SwitchesPktInputStream.debug = true;

		conn.requestVersion();
		conn.echo("Testing echo command.");
		Object lock = new Object();

		conn.selectMap("", 0, System.currentTimeMillis() + 1000, new TestListener(logger));
		conn.getEndpoints("", 0, (System.currentTimeMillis() + 1000), null, null, null, null, null, null, null, 100,
				false, false, new TestListener(logger));
		conn.getSwitchToSwitchList("", 0, System.currentTimeMillis() + 1000, new TestListener(logger));
		conn.selectMap("", 0, System.currentTimeMillis() + 1000, new TestListener(logger));
		// cmdID - 1 is the id of the selectMap just sent, because no other send took an id in
		// between.
		conn.cancelCommand(CMD_SELECT_MAP, conn.cmdID - 1, "Test of cancellation.");
		try {
			synchronized(lock) {
				// This waits up to 120000 ms (2 minutes) for responses on the reader thread before
				// disconnecting.
				lock.wait(120000);
			}
		} catch(InterruptedException ignored) {
		}
		conn.disconnect();
	}
}
