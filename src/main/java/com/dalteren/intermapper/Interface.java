package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.DefaultTableListRenderer;
import com.dalteren.gui.swing.DetailedListModel;
import com.dalteren.gui.swing.ListTableModel;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;
import com.dalteren.intermapper.graph.graph2d.Edge2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.drawable.Mark;
import com.dalteren.intermapper.graph.graph2d.drawable.MarkX;
import com.dalteren.intermapper.graph.graph2d.shape.Vertex2DShape;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.Interfaces;
import com.dalteren.intermapper.vertexlist.DeviceListToolBar;
import com.dalteren.intermapper.xml.InterfaceListParser;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventListener2;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.INDEXABLE_OBJECT;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

/**
 * Class representing a single Interface.
 */
public final class Interface extends DefaultListEntry implements INDEXABLE_OBJECT {

	
	/**
	 * INTERFACE_ALERTING_SERVER_VERSION is the version of the InterMapper Server
	 * that starts supporting utilization and error alerting at the interface level.
	 */
	public static final String INTERFACE_ALERTING_SERVER_VERSION = "6.0";
	
	/**
	 * Appended to a map id to form the key of that map's interface cache.
	 */
	public static final String INTERFACE_ID_PREFIX = "-L";

	
	/**
	 * XML detail modes used when requesting interface lists.
	 */
	static public final byte XMLMODE_IDONLY = 0x00;
	static public final byte XMLMODE_NOTIFIERS = 0x01;
	static public final byte XMLMODE_LISTWINDOW = 0x02;
	static public final byte XMLMODE_STATISTICS = 0x03;
	static public final byte XMLMODE_ALERTS = 0x04;
	static public final byte XMLMODE_ALLFIELDS = 0x05;

	

	/**
	 * the row foreground color for ignored interfaces
	 */
	public final static Color IGNORED_INTERFACE_COLOR = Color.gray;

	public static final String STATUS_ADMINDOWN_TEXT = "admndown";
	public static final String STATUS_ACKED_ADMINDOWN = "ackadmdn";

	/**
	 * separator between the map id and the interface name in an interface id
	 */
	public static final char INTERFACE_ID_SEPARATOR = '-';

	/**
	 * for compatibility with old maps where we may have saved interface id's with value=null0
	 */
	private static final String JAVA_NULL_STR = "Null0";
	
	/**
	 * maintenance mode types
	 */
	public static final byte LINK_MAINT_NOT = 0;
	public static final byte LINK_MAINT_INDEFINITE = 1;
	public static final byte LINK_MAINT_TIMED = 2;
	
	/**
	 * A view that shows interfaces of a map.
	 */
	public interface InterfaceViewer
	{
		public void checkEnabled();
		public void showInterfaces(List<Object> interfaces);
		public void hideInterfaces(List<Object> interfaces);
		public void onChangeMap(Map oldMap, Map newMap);
	}
	
	
	public interface LinkUpdateListener {
		String linkIDToEdgeID(String linkID);
		Interface edgeToInterface(Edge2D edge);
		Interface edgeIdToInterface(String edgeId);
		void updateInterfaces(List<String> interfaceIDs);
		void replaceInterface(Interface oldInf, Interface.Status newS);
		void onAckStatusChanged(String linkID, Object oldStatus, Object newStatus);
	}
	
	
	public interface NamedPropertyChangeListener extends PropertyChangeListener
	{
		public String getNameAsListener();
	}
	
	
	/**
	 * This is an enumeration of the unique status that all Interface objects can be in.
	 * The toXML() method is used to persist status information to the disk.
	 */
	public enum Status {
		
		UNKNOWN("unknown"),
		ACTIVE("up"),
		ACK_WARNING("ackwarning", true),
		WARNING("warning"),
		ACK_ALARM("ackalarm", true),
		ALARM("alarm"),
		ACK_CRITICAL("ackcritical", true),
		CRITICAL("critical"),
		ADMIN_DOWN(STATUS_ADMINDOWN_TEXT),  // "admndown"
		ACK("ack", true),
		IGNORED_DOWN("ignored"),
		ACK_DOWN("ackdown", true),
		DOWN("down"),
		NOT_POLLING("not polling"),
		ACK_MAINTINDEF("ackmaintindef", true),
		ACK_MAINTTIMED("ackmainttimed", true),
		ACK_ADMNDOWN(STATUS_ACKED_ADMINDOWN, true);  // "ackadmdn" 

		/**
		 * These indexes are enum ordinals, so declaration order carries meaning. States declared
		 * before ACK_MAINTINDEF are the ones remembered as the pre-maintenance state. ACK_ADMNDOWN
		 * must stay last because it bounds the valid indexes. StatusComparator also sorts by this
		 * order.
		 */
		private static final byte UP_INDEX = indexOfStatus(ACTIVE);
		private static final byte NOT_POLLING_INDEX = indexOfStatus(NOT_POLLING);
		private static final byte STATUS_INDEX_UNKNOWN = indexOfStatus(UNKNOWN);
		private static final byte MAINT_INDEF_INDEX = indexOfStatus(ACK_MAINTINDEF);
		private static final byte MAINT_TIMED_INDEX = indexOfStatus(ACK_MAINTTIMED);
		private static final byte STATUS_ADMNDOWN = indexOfStatus(ADMIN_DOWN);
		private static final byte STATUS_ACK_ADMNDOWN = indexOfStatus(ACK_ADMNDOWN);
		private static final byte STATUS_INDEX_MAX = STATUS_ACK_ADMNDOWN;

		private final String value;
		private final boolean ackStatus;

		Status(final String text)
		{
			this(text, false);
		}


		Status(final String text, final boolean ack)
		{
			value = text;
			ackStatus = ack;
		}


		/**
		 * This text is what gets written and parsed back case-insensitively, so changing it
		 * changes stored and received states.
		 */
		public final String toXML()
		{
			return value;
		}


		@Override
		public final String toString()
		{
			return value;
		}


		public final boolean isAckStatus()
		{
			return ackStatus;
		}

		/**
		 * The match is case-insensitive on the XML text. Null or unmatched text gives UNKNOWN,
		 * never null.
		 */
		private static Status strToStatus(String status)
		{
			Status result = Status.UNKNOWN;

			if (null != status) {
				for (Status s : Status.values()) {
					if (status.equalsIgnoreCase(s.toXML())) {
						result = s;
						break;
					}
				}
			}
			return result;
		}


		/**
		 * Returns -1 for null or unknown text, so callers check the range before using the index.
		 */
		public final static byte indexOfStatus(String s)
		{
			for (Status e: values()) {				
				if (e.value.equalsIgnoreCase(s)) {
					return (byte) e.ordinal();					
				}				
			}
			return (byte) (-1);
		}


		private final static byte indexOfStatus(Status status)
		{
			return (byte) status.ordinal();
		}


		/**
		 * Out-of-range indexes, including -1, read as UNKNOWN.
		 */
		private static Status statusAtIndex(byte index)
		{
			Status result = Status.UNKNOWN;

			if (0 <= index && index < values().length) {
				result = values()[index];
			}
			return result;
		}
		
		/**
		 * isAckedStatus : The ackedStatus personality of Status Indexes in Interface List
		 * @param status a Status or a status String
		 * @return true if the status is an acknowledged one
		 */
		public final static boolean isAckedStatus(Object status)
		{
			// Accepts a Status or its XML text. Any other type, and null, counts as not
			// acknowledged.
			Status s;
			
			if (status instanceof Status) {
				s = (Status) status;
			}
			else if (status instanceof String) {
				s = strToStatus((String)status);
			}
			else {
				s = null;
			}
			return (s != null) ? s.isAckStatus() : false;
		}


		public final boolean isAdminDown()
		{
			return value.equalsIgnoreCase(STATUS_ADMINDOWN_TEXT);
		}


		public final boolean isAckedAdminDown()
		{
			return value.equalsIgnoreCase(STATUS_ACKED_ADMINDOWN);
		}

		/**
		 * array of Status pairs: unacknowledged status followed by its acknowledged one.
		 */
		private static Status [] ackStatusPairs = { 
				ACTIVE, ACK,
				WARNING, ACK_WARNING,
				ALARM, ACK_ALARM,
				CRITICAL, ACK_CRITICAL,
				DOWN, ACK_DOWN,
				ADMIN_DOWN, ACK_ADMNDOWN,
				ACK_MAINTINDEF, ACK_MAINTINDEF,
				ACK_MAINTTIMED, ACK_MAINTTIMED};

		/**
		 * decode a Status word and get the acknowledged one in the enum pair. used for the ack layer.
		 **/
		public static final String getPairedAckedStatus(String status)
		{
			if (status != null && !status.isEmpty()) {
				for (int k = 0; k < ackStatusPairs.length; k++) {

					if (ackStatusPairs[k].toXML().equalsIgnoreCase(status)) {
						// Pairs sit at even and odd positions, so k / 2 * 2 finds the start of the
						// pair. For example, "alarm" at k = 4 gives 1 + 4 = 5, ACK_ALARM, and
						// "ackalarm" at k = 5 also gives 5. The maintenance states pair with
						// themselves.
						int ackIndex = 1 + k / 2 * 2;
						return ackStatusPairs[ackIndex].toXML();
					}
				}
			}
			// Reached for null, empty or unmatched text.
			return null;
		}


		/**
		 * decode an acknowledged Status and get the unacknowledged one in the enum pair. used for the ack layer.
		 **/
		public static final Status getPairedUnackStatus(Status st)
		{
			if (st != null && st.isAckStatus()) {
				String name = st.toXML();

				for (int k = 0; k < ackStatusPairs.length; k++) {

					if (ackStatusPairs[k].toXML().equalsIgnoreCase(name)) {
						// For example, ACK at k = 1 gives 0, ACTIVE. The maintenance states map to
						// themselves.
						int unackIndex = k / 2 * 2;
						return ackStatusPairs[unackIndex];
					}
				}
			}
			// Unacknowledged states and null come back unchanged.
			return st;
		}
	}
	
	private String edgeID = null;
	/**
	 * An index into Status values. -1 is possible after an unknown state and reads as UNKNOWN.
	 */
	private byte statusIndex = Status.UP_INDEX;
	private byte maintenancedType = LINK_MAINT_NOT;
	/**
	 * The last state before maintenance; setMaintenancedType with LINK_MAINT_NOT and restoreStatus
	 * return to it.
	 */
	private byte statusIndexBeforeMaint = Status.UP_INDEX;
	private int ifIndex = 0;
	private byte hasNotifier = 1;  // usually there is a notifier: byte to spare 3 bytes loss compared to bool
	private byte ignoreFlags = 0;
	private String description = "";
	private String router = "";
	private final int storedHashCode;

	/**
	 * Bit definitions of ignoreFlags for individual monitored metrics
	 */
	private static final byte IGNORE_TX_ERRORS = 0x01;
	private static final byte IGNORE_TX_UTILIZATION = 0x02;
	private static final byte IGNORE_TX_DISCARDS = 0x04;
	private static final byte IGNORE_RX_ERRORS = 0x08;
	private static final byte IGNORE_RX_UTILIZATION = 0x010;
	private static final byte IGNORE_RX_DISCARDS = 0x20;
	
	/**
	 * IGNORE_ALL means that any monitoring of this interface should be suppressed.
	 * the mask has only least-significant six bits, one for each of the specific
	 * metric bits above.
	 */
	static public final byte IGNORE_ALL = 
		IGNORE_TX_ERRORS | IGNORE_TX_UTILIZATION | IGNORE_TX_DISCARDS |
			IGNORE_RX_ERRORS | IGNORE_RX_UTILIZATION | IGNORE_RX_DISCARDS;


	/**
	 * The details of the interfaces, keyed by interface ID. Details are only
	 * created when some of their values are set.
	 **/

	private static  java.util.Map<Object,InterfaceDetails> gInterfacedetailsMap = null;

	/**
	 * this global static list of properties is used to preserve listeners while the interface
	 * is turned on/off. maps are using this to register Notifiers that will ring
	 * in case interfaces in the interface list are bouncing up/down.
	 */
	static private  java.util.Map<String,PropertyChangeListener> gDefaultStatusListeners = null;

	/**
	 * This static registration by Map name of what Map owns which Status Change listener.
	 * @param mapId / string that identifies the map the status change listener need to be fired
	 * and which contains an interface that's changing state.
	 * @param listener  the map itself is a listener that is informed about
	 * what's happening on its interfaces. so 1 map == 1 notifiable object.
	 */
	public static void registerDefaultStatusListener(String mapId, PropertyChangeListener listener)
	{
		// Everything from the last '-' on is dropped, so "M-x" is keyed as "M". Registration,
		// removal and lookup all strip the same way so that they meet.
		if (mapId!= null && !mapId.isEmpty()) {
			// can be also an interface id. if it contains '-' :
			// strip the postfix at the point
			int i = mapId.lastIndexOf('-');
			
			if (i >= 0) {
				mapId = mapId.substring(0, i);
			}
		}
		if (gDefaultStatusListeners == null) {
			gDefaultStatusListeners  = new HashMap<String,PropertyChangeListener>();
		}		
		// The first listener for a key is kept. Later registrations for that key are ignored until
		// it is removed.
		if (mapId != null && !mapId.isEmpty() && !gDefaultStatusListeners.containsKey(mapId)) 
			gDefaultStatusListeners.put(mapId, listener);
	}

	
	public static void removeDefaultStatusListener(String mapId, PropertyChangeListener listener)
	{
		if (mapId!= null && !mapId.isEmpty()) {
			int i = mapId.lastIndexOf('-');
			
			if (i >= 0) {
				mapId = mapId.substring(0, i);
			}
		}
		// The listener argument is not compared; whatever is registered under the stripped key is
		// removed.
		if (mapId!= null && !mapId.isEmpty() && gDefaultStatusListeners != null) {
			if (gDefaultStatusListeners.containsKey(mapId))
				gDefaultStatusListeners.remove(mapId);
		}
	}
	
	
	private static PropertyChangeListener findDefaultStatusListener(String mapId)
	{
		if (mapId != null && !mapId.isEmpty()) {
			int k = mapId.lastIndexOf('-');
			
			if (k >= 0) {
				mapId = mapId.substring(0, k);
			}
		}
		if (mapId != null && !mapId.isEmpty() && (gDefaultStatusListeners != null)) {
		  if (gDefaultStatusListeners.containsKey(mapId))
			return gDefaultStatusListeners.get(mapId);		  
		}
		return null;
	}
	
	
	/**
	 * Creates a new <code>Interface</code> with an unknown ifIndex and no description.
	 * The id should contain the map id as its prefix.
	 */
	public Interface(Object id, String eID, String nom, Object start, Object end)
	{
		super(id, deriveName(nom, null, id));

		this.ifIndex = 0;
		this.edgeID = eID;
		this.description = "";

		// The id must not be null. The prime hash is taken once from the id text and is not
		// recomputed later.
		storedHashCode = INDEXABLE_OBJECT.findHexNumber(id.toString(), 0);
		this.setOpen(true);
	}


	/**
	 * Creates a new <code>Interface</code> with an ifIndex and a description.
	 * @param nom a String containing the name of this Interface.
	 * @param desc a String describing this Interface
	 * @param _ifIndex not known if not greater than 0
	 */
	public Interface(Object id, String eID, String nom, int _ifIndex, String desc)
	{
		super(id, deriveName(nom, desc, id));
		
		// Negative indexes are clamped to 0, the "not known" value; setIndex does not clamp.
		this.ifIndex = Math.max(0, _ifIndex);
		this.edgeID = eID;
		this.description = (desc != null) ? desc : "";

		storedHashCode = INDEXABLE_OBJECT.findHexNumber(id.toString(), 0);
		this.setOpen(true);
	}


	/**
	 * Creates a new <code>Interface</code> with its start and end vertices and its status.
	 * The start and end vertices are stored in the details only if one of them is given.
	 */
	public Interface(Object id, String eID, String nom, String start, String end, int _ifIndex, String desc,
			String state)
	{
		super(id, deriveName(nom, desc, id));

		// An unknown or null state gives -1, which getStatus reads as UNKNOWN. That -1 is also
		// saved as the pre-maintenance state, and visibility is then left at its default.
		this.statusIndex = Status.indexOfStatus(state);
		if (this.statusIndex < Status.MAINT_INDEF_INDEX) {
			this.statusIndexBeforeMaint = this.statusIndex;
		}
		this.ifIndex = Math.max(0, _ifIndex);
		this.edgeID = eID;
		this.description = (desc != null) ? desc : "";

		storedHashCode = INDEXABLE_OBJECT.findHexNumber(id.toString(), 0);

		if ((start != null && !start.isEmpty()) || (end != null && !end.isEmpty())) {
			InterfaceDetails details = getInfDetails(id, true);

			details.setStartVertex(start);
			details.setEndVertex(end);
		}
		if (this.statusIndex >= 0) {
			this.setOpen(this.statusIndex != Status.NOT_POLLING_INDEX);
		}
	}


	/**
	 * Creates a new <code>Interface</code> with all its details.
	 */
	public Interface(Object id, String eID, String nom, String start, String end, int ifIndex, String desc,
			String state, String alias, String kind, long tx, long rx, int vlanID, boolean visible)
	{
		this(id, eID, nom, start, end, ifIndex, desc, state);

		// Both branches occur. The eight-argument constructor already created details when start
		// or end was given, and details of an earlier Interface with the same id are reused. In
		// the update branch a null alias or kind keeps the stored text, while the numbers are
		// always overwritten.
		InterfaceDetails details = getInfDetails(id, false);

		if (details == null) {
			createInfDetails(id, alias, kind, tx, rx, vlanID);
		}
		else {
			if (alias != null && !alias.equals(details.alias)) {
				details.alias = alias;
			}
			if (kind != null && !kind.equals(details.type)) {
				details.type = kind;
			}
			if (tx != details.txSpeed) {
				details.txSpeed = tx;
			}
			if (rx != details.rxSpeed) {
				details.rxSpeed = rx;
			}
			if (vlanID != details.vlan) {
				details.vlan = vlanID;
			}
		}
		// Applied last, so the argument overrides the visibility derived from the state.
		this.setOpen(visible);
	}
	
	
	/**
	 * Set the boolean value indicating if this interface has at least one 
	 * notifier that depends on its linkStatus value.
	 * @param b boolean true/false the link has one/none depending notifier(s)
	 */
	public void setHasNofifier(boolean b)
	{
		this.hasNotifier = (byte) (b ? 1 : 0);
	}
	
	/**
	 * getter method for the hasNotifier field
	 * @return boolean true/false 
	 */
	public boolean hasNotifier()
	{
		return this.hasNotifier != 0;
	}

	/**
	 * An interface is uniquely identified by the Object returned by getID(). The
	 * ID is a combination of the parent map's name where this object is
	 * contained and the interface identifier used by SNMP(i.e., mapID + '-' +
	 * ifName)
	 * @see com.dalteren.util.INDEXABLE_OBJECT#getPrimeKey()
	 */
	@Override
	public final Object getPrimeKey()
	{
		return this.getID();
	}


	@Override
	public final long getSecondaryKey()
	{
		return -1;
	}



	@Override
	public final int getPrimeHashCode()
	{
		return storedHashCode;
	}


	public final String getRouter() { return router; }

	/**
	 * Stored trimmed, so device matching by router compares trimmed text; a null router throws.
	 */
	public final void setRouter(String r) { router = r.trim(); }

	/**
	 * Return the InterfaceDetails object stored for key.
	 * @param key the interface id
	 * @param createIfNotExist  if true, and the searched detail has not been
	 * stored, it will be created with the default constructor.
	 * createIfNotExist == false returns null in case of empty storage for the key
	 * @return the details or null
	 */
	private static InterfaceDetails getInfDetails(Object key, boolean createIfNotExist) 
	{
		if ((gInterfacedetailsMap != null) && gInterfacedetailsMap.containsKey(key))
					return gInterfacedetailsMap.get(key);

		else if (createIfNotExist) {

			if (gInterfacedetailsMap == null) {
				gInterfacedetailsMap = new HashMap<Object,InterfaceDetails>();				
			}
			InterfaceDetails details = new InterfaceDetails();
			gInterfacedetailsMap.put(key, details);
			return details;
		}
		return null;
	}

	/**
	 * Creates and stores the InterfaceDetails object for key.
	 * @param key the interface id
	 * @return the new details
	 */
	private static InterfaceDetails createInfDetails
		(Object key, String alias, String kind, long tx, long rx, int vlanID)
	{
		if (gInterfacedetailsMap == null) {
			gInterfacedetailsMap  = new HashMap<Object, InterfaceDetails>();
		}
		InterfaceDetails details = new InterfaceDetails(alias, kind, tx, rx, vlanID);
		gInterfacedetailsMap.put(key, details);
		return details;
	}

	/**
	 * Returns the ID of the edge that this interface represents.
	 * @return Edge's ID in the Map
	 */
	public final String getEdgeID()
	{
		return this.edgeID;
	}


	/**
	 * update the edgeID not yet known at construction time.
	 * @param eID
	 */
	private void updateEdgeID(String eID)
	{
		edgeID = eID;
	}


	/**
	 * Return the Link's visibility.
	 *
	 * @return the Link's visibility status
	 */
	public boolean isVisible()
	{
		return this.isOpen();
	}


	/**
	 * Set the Links visibility. Sets the status to NOT_POLLING if the link
	 * becomes invisible.
	 *
	 * @param bOpen the Link's visibility status
	 */
	public void setVisible(boolean bOpen)
	{
		boolean wasOpen = this.isOpen();

		this.setOpen(bOpen);

		// Only hiding changes the state. Showing again leaves NOT_POLLING in place until a new
		// state arrives.
		if (bOpen != wasOpen && !bOpen) {
			internSetStatusIndex(Status.NOT_POLLING_INDEX);
		}

	}

	/**
	 * Return the state of this link.
	 * @return one of the values of Status.
	 */
	public final Status getStatus()
	{
		return Status.statusAtIndex(statusIndex);
	}

	/**
	 * Return the state of this link before it went into maintenance,
	 * or the current state if it is not in maintenance.
	 * @return one of the values of Status.
	 */
	public final Status getStatusBeforeMaint()
	{
		return (this.isMaintenanced() ? 
				Status.statusAtIndex(statusIndexBeforeMaint) :
				Status.statusAtIndex(statusIndex));
	}
	
	
	/**
	 * Return true if any graphics display of this interface should use the dimmed rendering/color
	 * because e.g. the interface is not visible or is ignored
	 * @return true if the UI for this object should be dimmed
	 */
	public boolean shouldUIBeDimmed()
	{
		// Partly ignored interfaces are not dimmed.
		return (!isOpen() || isIgnoredAll());
	}
	
	
	
	
	/**
	 *  is Maintenanced : If an interface is in maintenance mode, then isMaintenanced() will return true.
	 *
	 */
	public boolean isMaintenanced()
	{
		return this.maintenancedType > 0;
	}
	// admin down interfaces can't be put in maintenance mode.
	private static boolean canbeInMaintenance(byte indexStatus)
	{
		return (indexStatus != Status.STATUS_ADMNDOWN
				&& indexStatus != Status.STATUS_ACK_ADMNDOWN);
	}
	
	
	public boolean isAdminDownState()
	{
		return statusIndex == Status.STATUS_ADMNDOWN 
				|| statusIndex == Status.STATUS_ACK_ADMNDOWN;
	}
	/**
	 * Sets the new value for the interface maintenance. 
	 * If it is set to any values >0, it will display in maintenance mode. 
	 * The statusIndexBeforeMaint  will always remember the real status of the
	 * interface, while the type of maintenance will change.
	 * @param maintType : new maintenance type.
	 */
	public void setMaintenancedType(byte maintType)
	{
		// Admin-down interfaces ignore this call entirely, including the type. The state is
		// assigned directly rather than through internSetStatusIndex, so no "status" event fires
		// and visibility is not changed.
		if (canbeInMaintenance(this.statusIndex)) {
		
			this.maintenancedType = maintType;
			
			if (maintType == LINK_MAINT_INDEFINITE) {
				// The current state is saved only when not already in maintenance. Switching
				// between indefinite and timed therefore keeps the real pre-maintenance state.
				if (this.statusIndex != Status.MAINT_INDEF_INDEX && this.statusIndex != Status.MAINT_TIMED_INDEX) {
					this.statusIndexBeforeMaint = this.statusIndex;
				}
				this.statusIndex = Status.MAINT_INDEF_INDEX;
			}
			else if (maintType == LINK_MAINT_TIMED) {

				if (this.statusIndex != Status.MAINT_INDEF_INDEX && this.statusIndex != Status.MAINT_TIMED_INDEX) {
					this.statusIndexBeforeMaint = this.statusIndex;
				}
				this.statusIndex = Status.MAINT_TIMED_INDEX;
			}
			else if (this.statusIndexBeforeMaint >= 0) {
				this.statusIndex = this.statusIndexBeforeMaint;
			} else {
				this.statusIndex = Status.STATUS_INDEX_UNKNOWN;
			}
		}
	}

	/**
	 * returns the current maintenance value of this Interface:
	 * 0 -> not in maintenance mode : default.
	 * 1 -> indefinitely
	 * 2 -> timed.
	 * @return the value of the maintenanced type.
	 */
	public byte getMaintenancedType()
	{
		return this.maintenancedType;
	}


	/**
	 * Set the new state for this link. The maintenance type follows the new state.
	 * @param state one of the values of Status.
	 */
	public void setStatus(final Status state)
	{
		// A null state throws, since its ordinal is read.
		byte newIndex = Status.indexOfStatus(state);

		internSetStatusIndex(newIndex);
	}


	/**
	 * setAckStatus() makes sure that if any acknowledge state is set. 
	 * the ack_-personality of that state is used from now on.
	 * provoking a change event
	 * @param ackStr
	 */
	public void setAckStatus(String ackStr)
	{
		Status oldStatus = getStatus();

		// The first branch whose current state or requested text matches wins, so the current
		// state takes precedence. For example, a WARNING interface given "ackdown" becomes
		// ACK_WARNING. Other ack texts, such as "ack" or "ackadmdn", change nothing unless the
		// current state is WARNING, ALARM, CRITICAL or DOWN.
		if (ackStr != null && ackStr.startsWith("ack")) {
			if (oldStatus == Status.WARNING || ackStr.equals(Status.ACK_WARNING.toString())) {
				this.setStatus(Status.ACK_WARNING);
			}
			else if (oldStatus == Status.ALARM || ackStr.equals(Status.ACK_ALARM.toString())) {
				this.setStatus(Status.ACK_ALARM);
			}
			else if (oldStatus == Status.CRITICAL || ackStr.equals(Status.ACK_CRITICAL.toString())) {
				this.setStatus(Status.ACK_CRITICAL);
			}
			else if (oldStatus == Status.DOWN || ackStr.equals(Status.ACK_DOWN.toString())) {
				this.setStatus(Status.ACK_DOWN);
			}
		}
		else {
			// A non-ack text only replaces an acknowledged state. Unknown or null text is then
			// ignored by setStatus(String).
			if (Status.isAckedStatus(oldStatus)) {
				this.setStatus(ackStr);
			}
		}
	}


	/**
	 * This is the single path for state changes that fire events. Indexes outside
	 * 0..STATUS_INDEX_MAX, and the current index, are ignored, so no event fires for them.
	 */
	private void internSetStatusIndex(byte newIndex)
	{
		if (newIndex >= 0 && newIndex <= Status.STATUS_INDEX_MAX &&
				this.statusIndex != newIndex) {

			Status oldStatus = Status.statusAtIndex(this.statusIndex);
			this.statusIndex = newIndex;
			Status newStatus = Status.statusAtIndex(newIndex);

			// Only states declared before ACK_MAINTINDEF are remembered. The maintenance states
			// and ACK_ADMNDOWN therefore never become the state restored after maintenance.
			if (newIndex < Status.MAINT_INDEF_INDEX) {
				statusIndexBeforeMaint = newIndex;
			}
			
			// The maintenance type follows the state, so setting any non-maintenance state ends
			// maintenance.
			if (newStatus == Status.ACK_MAINTINDEF) {
				this.maintenancedType = LINK_MAINT_INDEFINITE;
			}
			else if (newStatus == Status.ACK_MAINTTIMED) {
				this.maintenancedType = LINK_MAINT_TIMED;
			}
			else {
				this.maintenancedType = LINK_MAINT_NOT;				
			}
			// UNKNOWN leaves visibility alone. NOT_POLLING hides the interface, and every other
			// state shows it.
			if (newIndex != Status.STATUS_INDEX_UNKNOWN) {
				// the new status suggest its own open/closed state
				// this needs to be synchronized.
				boolean bNewOpen = (newIndex != Status.NOT_POLLING_INDEX);
	
				if (bNewOpen != isOpen()) {
					setOpen(bNewOpen);
				}
			}

			// add the Default status listener of the map, if there is no status
			// listener yet, before we notify that a status change has occurred.
			PropertyChangeSupport _support = this.getSupport();
            
			if (_support != null) {
				if (!_support.hasListeners("status")) {
					// The interface ID is passed in, and findDefaultStatusListener strips it at
					// its last '-'. The listener registered for the map part is attached once,
					// before the first "status" event, and only when no "status" listener exists
					// yet.
					PropertyChangeListener prop = findDefaultStatusListener(this.getID().toString());
                    addPropertyChangeListener("status", prop);
				}
				_support.firePropertyChange("status", oldStatus, newStatus);
			}
		}
	}
	

	public void setStatus(String statusStr)
	{
		byte newIndex = Status.indexOfStatus(statusStr);
		if (newIndex >= 0 && newIndex <= Status.STATUS_INDEX_MAX) {
            internSetStatusIndex(newIndex);
		}
	}


	/**
	 * restoreStatus() restore the link's status to its status before any maintenance mode,
	 * or to up if there is none.
	 */
	protected final void restoreStatus()
	{
		// This goes through internSetStatusIndex, so unlike setMaintenancedType it fires a
		// "status" event and resets the maintenance type.
		if (this.statusIndexBeforeMaint >= 0) {
			this.internSetStatusIndex(this.statusIndexBeforeMaint);
		}
		else {
			this.internSetStatusIndex(Status.UP_INDEX);
		}
	}


	/**
	 * Returns the Description for this Interface.
	 * @return a text...
	 */
	public final String getDescription()
	{
		if (description != null) {
			if (description.equalsIgnoreCase(JAVA_NULL_STR))
					description = "";
		}
	    return description;
	}


	/**
	 * Sets the Description for this Interface to str.
	 *
	 * @param str a String containing the human readable description for this
	 * interface. ("Null0" is stored as an empty description)
	 */

	public final void setDescription(String str)
	{
		this.description = str;
		if (description != null) {
			if (description.equalsIgnoreCase(JAVA_NULL_STR))
					description = "";
		}
	}


	/**
	 * Returns the Start Vertex ID of this Edge.
	 *
	 * @return the Start Vertex ID or an empty String.
	 */
	public String getStartVertex()
	{
		// Getters never create details and fall back to "" or 0; setters create details on first
		// use.
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.startVertexID : "";
	}



	/**
	 *  Returns the End Vertex ID of this Edge.
	 */
	public String getEndVertex()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.endVertexID : "";
	}



	/**
	 *  Sets the Start Vertex for this Edge to str.
	 */
	void setStartVertex(String start)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.setStartVertex(start);
		}
	}


	/**
	 *  Sets the End Vertex for this Edge to str.
	 */
	void setEndVertex(String end)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.setEndVertex(end);
		}
	}


	/**
	 * Returns a human readable alias for this Edge. This String might be used
	 * in the List Window and Dialogs.
	 *
	 * @return a String containing the human readable alias for this Edge.
	 */
	public String getAlias()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.alias : "";
	}


	/**
	 * Sets the human readable alias for this Edge.
	 *
	 * @param str a String containing the human readable alias for this Edge.
	 */
	public void setAlias(String str)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.alias = str;
		}
	}


	/**
	 * Returns the IP Address of the primary connector for this Interface.
	 *
	 * @return a String containing the human readable IP Address this Interface
	 *         responds to.
	 */
	public String getIPAddress()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.ipaddress : "";
	}


	/**
	 *  Sets the IP Address of this Interface.
	 */
	public void setIPAddress(String str)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.ipaddress = str;
		}
	}


	/**
	 * Returns the type of this Interface.
	 */
	public String getType()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.type : "";
	}


	/**
	 *  Sets the type of this Interface.
	 */
	public void setType(String str)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.type = str;
		}
	}


	/**
	 * Returns the speed of this Interface from the Map to the Vertex.
	 *
	 * @return an long that is the bits per second
	 */
	public long getTXSpeed()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.txSpeed : 0;
	}


	/**
	 * Sets the speed of this Interface from the Map to the Vertex.
	 * @param s the Speed in bits per second
	 */
	public void setTXSpeed(long s)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.txSpeed = s;
		}
	}


	/**
	 * Returns the speed of this Interface from the Vertex the Map.
	 * @return an long that is the bits per second
	 */
	public long getRXSpeed()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.rxSpeed : 0;
	}


	/**
	 * Sets the speed of this Interface from the Vertex to the Map.
	 *
	 * @param s an long that is the bits per second
	 */
	public void setRXSpeed(long s)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.rxSpeed = s;
		}
	}


	/**
	 * Return the SNMP Interface Index that this link has.
	 */
	public int getIndex() 
	{
		return ifIndex;
	}

	/**
	 *  setIndex() : resets the snmp index of this interface.
	 * @param index
	 */
	public void setIndex(int index)
	{
		ifIndex = index;
	}
	
	/**
	 * Returns the native/access VLAN of this Interface.
	 *
	 * @return an integer that is the Native VLAN of this interface
	 */
	public int getVLAN()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.vlan : 0;
	}


	/**
	 * Sets the native/access VLAN of this Interface
	 * @param nativeVLAN
	 */
	public void setVLAN(int nativeVLAN)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.vlan = nativeVLAN;
		}
	}


	/**
	 * @return true if this interface is being ignored for any monitoring
	 */
	public boolean isIgnoredAll()
	{
		// True only when all six bits are set. A partly ignored interface does not count as
		// ignored and is not dimmed.
		return (ignoreFlags & IGNORE_ALL) == IGNORE_ALL;
	}
	
	/**
	 * Sets all ignore flags at once.
	 * @param allFlags
	 */
	public void setIgnoreAllFlags(byte allFlags)
	{
		// Bits above the six metric bits are dropped.
		ignoreFlags = (byte)(allFlags & IGNORE_ALL);
	}
	
	/**
	 * @return all ignore flags
	 */
	private byte getIgnoredFlags() 
	{
		return ignoreFlags;
	}

	/**
	 * Ignores every monitored metric of this interface.
	 */
	public void setIgnoreAll() 
	{
		ignoreFlags = IGNORE_ALL;
	}


	/**
	 * @param i whether or not we ignore any transmit errors for this interface's edge
	 */
	public void setIgnoreTxErrors(boolean i)
	{
		if (i)
			ignoreFlags |= IGNORE_TX_ERRORS;
		else
			ignoreFlags &= ~IGNORE_TX_ERRORS;
	}


	/**
	 * @param i whether or not we ignore any transmit utilization for this interface's edge
	 */
	public void setIgnoreTxUtilization(boolean i)
	{
		if (i)
			ignoreFlags |= IGNORE_TX_UTILIZATION;
		else
			ignoreFlags &= ~IGNORE_TX_UTILIZATION;
	}


	/**
	 * @param i whether or not we ignore any transmit discards for this interface's edge
	 */
	public void setIgnoreTxDiscards(boolean i)
	{
		if (i)
			ignoreFlags |= IGNORE_TX_DISCARDS;
		else
			ignoreFlags &= ~IGNORE_TX_DISCARDS;
	}


	/**
	 * @return whether or not we ignore any transmit errors for this interface's edge
	 */
	public boolean isIgnoreTxErrors()
	{
		return (ignoreFlags & IGNORE_TX_ERRORS) != 0;
	}


	/**
	 * @return whether or not we ignore any transmit utilization for this interface's edge
	 */
	public boolean isIgnoreTxUtilization()
	{
		return (ignoreFlags & IGNORE_TX_UTILIZATION) != 0;
	}


	/**
	 * @return whether or not we ignore any transmit discards for this interface's edge
	 */
	public boolean isIgnoreTxDiscards()
	{
		return (ignoreFlags & IGNORE_TX_DISCARDS) != 0;
	}


	/**
	 * @param i whether or not we ignore any receive errors for this interface's edge
	 */
	public void setIgnoreRxErrors(boolean i)
	{
		if (i)
			ignoreFlags |= IGNORE_RX_ERRORS;
		else
			ignoreFlags &= ~IGNORE_RX_ERRORS;
	}


	/**
	 * @param i whether or not we ignore any receive utilization for this interface's edge
	 */
	public void setIgnoreRxUtilization(boolean i)
	{
		if (i)
			ignoreFlags |= IGNORE_RX_UTILIZATION;
		else
			ignoreFlags &= ~IGNORE_RX_UTILIZATION;
	}


	/**
	 * @param i whether or not we ignore any receive discards for this interface's edge
	 */
	public void setIgnoreRxDiscards(boolean i)
	{
		if (i)
			ignoreFlags |= IGNORE_RX_DISCARDS;
		else
			ignoreFlags &= ~IGNORE_RX_DISCARDS;
	}


	/**
	 * @return whether or not we ignore any receive errors for this interface's edge
	 */
	public boolean isIgnoreRxErrors()
	{
		return (ignoreFlags & IGNORE_RX_ERRORS) != 0;
	}


	/**
	 * @return whether or not we ignore any receive utilization for this interface's edge
	 */
	public boolean isIgnoreRxUtilization()
	{
		return (ignoreFlags & IGNORE_RX_UTILIZATION) != 0;
	}


	/**
	 * @return whether or not we ignore any receive discards for this interface's edge
	 */
	public boolean isIgnoreRxDiscards()
	{
		return (ignoreFlags & IGNORE_RX_DISCARDS) != 0;
	}


	/**
	 * Return the TRAFFIC % utilization rate of this connector.
	 * Utilization rate between 0 and 100
	 */
	public final float getUtilization()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.getUtilization() : 0f;
	}


	/**
	 * Sets the TRAFFIC utilization % rate of this connector (0 to 100).
	 */
	public final void setUtilization(float u)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.setUtilization(u);
		}
	}


	/**
	 * Return the DATA ERRORS % rate of this connector (0 to 100).
	 */
	public final float getErrorRate()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.getErrorRate() : 0f;
	}


	/**
	 * Set the DATA ERRORS % rate of this connector (0 to 100).
	 */
	public final void setErrorRate(float e)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.setErrorRate(e);
		}
	}


	/**
	 * Return the DATA DISCARDS % rate of this connector (0 to 100).
	 */
	public final float getDiscardsRate()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.getDiscardsRate() : 0f;
	}


	/**
	 * Sets the DATA DISCARDS % rate of this connector (0 to 100).
	 */
	public final void setDiscardsRate(float d)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.setDiscardsRate(d);
		}
	}


	/**
	 *  getErrorsPerMin() returns the errors per minute. A value of 0 means no data.
	 */
	public final short getErrorsPerMin()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.errorsPerMin : 0;
	}


	/**
	 *  setErrorsPerMin() sets the errors per minute.
	 */
	public final void setErrorsPerMin(short e)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.errorsPerMin = e;
		}
	}


	/**
	 * getDiscardsPerMin() returns the discards per minute. A value of 0 means no data.
	 */
	public final short getDiscardsPerMin()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.discardsPerMin : 0;
	}


	/**
	 *  setDiscardsPerMin() sets the discards per minute.
	 */
	public final void setDiscardsPerMin(short d)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.discardsPerMin = d;
		}
	}


	/**
	 * Return the receive TRAFFIC % utilization rate of this connector.
	 * Utilization rate between 0 and 100
	 */
	public final float getInUtilization()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.getInUtilization() : 0f;
	}


	/**
	 * Sets the Receive TRAFFIC utilization % rate of this connector (0 to 100).
	 */
	public final void setInUtilization(float u)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.setInUtilization(u);
		}
	}


	/**
	 * Return the RECEIVE DATA ERRORS % rate of this connector (0 to 100).
	 */
	public final float getInErrorRate()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.getInErrorRate() : 0f;
	}


	/**
	 * Set the RECEIVE DATA ERRORS % rate of this connector (0 to 100).
	 */
	public final void setInErrorRate(float e)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.setInErrorRate(e);
		}
	}


	/**
	 * Return the RECEIVE DATA DISCARDS % rate of this connector (0 to 100).
	 */
	public final float getInDiscardsRate()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.getInDiscardsRate() : 0f;
	}


	/**
	 * Sets the InDiscards % rate of this connector (0 to 100).
	 */
	public final void setInDiscardsRate(float d)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.setInDiscardsRate(d);
		}
	}


	/**
	 * Returns the receive errors per minute. A value of 0 means no data.
	 */
	public final short getInErrorsPerMin()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.inErrorsPerMin : 0;
	}


	/**
	 * Sets the receive errors per minute.
	 */
	public final void setInErrorsPerMin(short e)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.inErrorsPerMin = e;
		}
	}


	/**
	 * Returns the receive discards per minute. A value of 0 means no data.
	 */
	public final short getInDiscardsPerMin()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.inDiscardsPerMin : 0;
	}


	/**
	 * Sets the receive discards per minute.
	 */
	public final void setInDiscardsPerMin(short d)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.inDiscardsPerMin = d;
		}
	}


	/**
	 * Return the %utilization rate of the transmit part of this connector.
	 * Utilization rate between 0 and 100 with 1/100th of a percent precision
	 */
	public final float getOutUtilization()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.getOutUtilization() : 0f;
	}


	/**
	 * Sets the transmit %utilization of this connector (0 to 100).
	 */
	public final void setOutUtilization(float u)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.setOutUtilization(u);
		}
	}


	/**
	 * Return the TRANSMIT DATA ERRORS % rate of this connector (0 to 100).
	 */
	public final float getOutErrorRate()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.getOutErrorRate() : 0f;
	}


	/**
	 * Set the TRANSMIT DATA ERRORS % rate of this connector (0 to 100).
	 */
	public final void setOutErrorRate(float e)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.setOutErrorRate(e);
		}
	}


	/**
	 * Return the Discards % rate of transmitted data for this connector (0 to 100).
	 */
	public final float getOutDiscardsRate()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.getOutDiscardsRate() : 0f;
	}


	/**
	 * Sets the outDiscards % rate of this connector (0 to 100).
	 */
	public final void setOutDiscardsRate(float d)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.setOutDiscardsRate(d);
		}
	}


	/**
	 *  Returns the transmit errors per minute. A value of 0 means no data.
	 */
	public final short getOutErrorsPerMin()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.outErrorsPerMin : 0;
	}


	/**
	 *  Sets the transmit errors per minute.
	 */
	public final void setOutErrorsPerMin(short e)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.outErrorsPerMin = e;
		}
	}


	/**
	 *  Returns the transmit discards per minute. A value of 0 means no data.
	 */
	public final short getOutDiscardsPerMin()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.outDiscardsPerMin : 0;
	}


	/**
	 * Sets the transmit discards per minute.
	 */
	public final void setOutDiscardsPerMin(short d)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.outDiscardsPerMin = d;
		}
	}

	/**
	 * Return the total errors alert level associated with this interface.
	 * @return 0-3
	 */
	public byte getErrorsAlertLevel()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.getErrorAlertLevel() : 0;
	}


	
	/**
	 * Return the total errors alert status associated with this interface.
	 * 
	 * @return ACTIVE, WARNING, ALARM or CRITICAL.
	 */
	public Status getErrorsAlertStatus()
	{
		return getAlertStatusForLevel(this.getErrorsAlertLevel());
	}
	

	private static Status getAlertStatusForLevel(byte level)
	{
		// Levels outside 0..3 read as ACTIVE.
		switch (level) {
			case 0:
				return Status.ACTIVE;
			case 1:
				return Status.WARNING;
			case 2:
				return Status.ALARM;
			case 3:
				return Status.CRITICAL;
			default:
				return Status.ACTIVE;
		}
	}
	
	/**
	 * setAggregateParams5() receives the 5 aggregate values.
	 * @param values - positions 0 - 4: utilization, error rate, discards rate,
	 * errors per minute, discards per minute
	 */
	public void setAggregateParams5(int[] values)
	{
		// Fewer than five values are ignored without creating details.
		if (values != null && values.length >= 5) {
			InterfaceDetails details = getInfDetails(ID, true);

			if (details != null) {
				details.setAggregateParams5(values);
			}
		}
	}

	/**
	 * receives the 5 values of the receive direction, in the same order
	 * as for the aggregate values.
	 */
	public void setReceivedParams5(int[] values)
	{
		if (values != null && values.length >= 5) {
			InterfaceDetails details = getInfDetails(ID, true);

			if (details != null) {
				details.setReceivedParams5(values);
			}
		}
	}

	
	/**
	 * receives the 5 values of the transmit direction, in the same order
	 * as for the aggregate values.
	 */
	public void setTransmittedParams(int[] values)
	{
		if (values != null && values.length >= 5) {
			InterfaceDetails details = getInfDetails(ID, true);

			if (details != null) {
				details.setTransmittedParams5(values);
			}
		}
	}


	/**
	 * setAlertLevels9 receives up to 9 alert levels: utilization, errors and discards
	 * for the aggregate, receive and transmit directions.
	 */
	public void setAlertLevels9(int[] levels)
	{
		// At least the three aggregate levels are required.
		if (levels != null && levels.length >= 3) {
			InterfaceDetails details = getInfDetails(ID, true);

			if (details != null) {
				details.setAlertLevels9(levels);
			}
		}
	}

	/**
	 * getUtilizationAlertLevel() returns the
	 * aggregate Utilization alert of the interface
	 * @return 0,1,2 or 3
	 */
	public byte getUtilizationAlertLevel()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.getUtilAlertLevel() : 0;
	}


	/**
	 * setUtilizationAlertLevel() sets the
	 * Utilization alert of the interface
	 */
	public void setUtilizationAlertLevel(byte alertLevel)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.setUtilAlertLevel(alertLevel);
		}
	}

	
	/**
	 * translates the utilization alert level as a status.
	 */
	public Status getUtilizationAlertStatus()
	{
		return getAlertStatusForLevel(this.getUtilizationAlertLevel());
	}
	
	/**
	 * setErrorsAlertLevel(byte errorAlertLevel) sets the Error alert level 
	 */
	public void setErrorsAlertLevel(byte errorAlertLevel)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.setErrorAlertLevel(errorAlertLevel);
		}
	}

	/**
	 * getInErrorAlertLevel() gets the
	 * Error alert in the INPUT direction
	 * @return 0,1,2 or 3
	 */
	public byte getInErrorAlertLevel()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.getInErrorAlertLevel() : 0;
	}


	/**
	 * Return the alert status associated with the
	 * Receive Errors alert level
	 * @return ACTIVE, WARNING, ALARM or CRITICAL.
	 */
	public Status getInErrorsAlertStatus()
	{
		return getAlertStatusForLevel(this.getInErrorAlertLevel());
	}

	/**
	 * set Interface In Error Alert Level
	 *
	 */
	public void setInErrorAlertLevel(byte inErrorsAlertLevel)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.setInErrorAlertLevel(inErrorsAlertLevel);
		}
	}


	/**
	 * getOutErrorsAlertLevel() gets the
	 * Error alert in the OUTPUT direction
	 * @return 0,1,2 or 3
	 */
	public byte getOutErrorsAlertLevel()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.getOutErrorAlertLevel() : 0;
	}


	/**
	 * Return the alert status associated with the
	 * Transmit Errors alert level
	 * @return ACTIVE, WARNING, ALARM or CRITICAL.
	 */
	public Status getOutErrorsAlertStatus()
	{
		return getAlertStatusForLevel(this.getOutErrorsAlertLevel());
	}


	/**
	 * setOutErrorsAlertLevel(byte outErrorsAlertLevel)
	 *
	 */
	public void setOutErrorsAlertLevel(byte outErrorsAlertLevel)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.setOutErrorAlertLevel(outErrorsAlertLevel);
		}
	}


	/**
	 * @return the receive utilization alert level, 0,1,2 or 3
	 */
	public byte getInUtilAlertLevel()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.getInUtilAlertLevel() : 0;
	}


	/**
	 * Return the alert status associated with the
	 * Receive Utilization alert level
	 * @return ACTIVE, WARNING, ALARM or CRITICAL.
	 */
	public Status getInUtilizationAlertStatus()
	{
		return getAlertStatusForLevel(this.getInUtilAlertLevel());
	}


	/**
	 * setInUtilizationAlertLevel(byte utilAlertLevel)
	 * Sets the Receive Utilization level per Interface.
	 * @param utilAlertLevel 0,1,2 or 3
	 */
	public void setInUtilizationAlertLevel(byte utilAlertLevel)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.setInUtilAlertLevel(utilAlertLevel);
		}
	}


	/**
	 * Get the alert level associated with the
	 * Transmit Utilization alert category
	 * @return 0,1,2 or 3
	 */
	public byte getOutUtilizationAlertLevel()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.getOutUtilAlertLevel() : 0;
	}


	/**
	 * Return the alert status associated with the
	 * Transmit Utilization alert level
	 * @return ACTIVE, WARNING, ALARM or CRITICAL.
	 */
	public Status getOutUtilizationAlertStatus()
	{
		return getAlertStatusForLevel(this.getOutUtilizationAlertLevel());
	}


	/**
	 * Sets the Transmit Utilization level specific for the interface.
	 * @param outUtilizationAlertLevel
	 */
	public void setOutUtilizationAlertLevel(byte outUtilizationAlertLevel)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.setOutUtilAlertLevel(outUtilizationAlertLevel);
		}
	}


	/**
	 * Gets the aggregate Discards alert level (bits 4 and 5 of the aggregate alert levels).
	 *
	 */
	public byte getDiscardsAlertLevel()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.getDiscardsAlertLevel() : 0;
	}


	public Status getDiscardsAlertStatus()
	{
		return getAlertStatusForLevel(this.getDiscardsAlertLevel());
	}


	/**
	 * setDiscardsAlertLevel(byte discardsAlertLevel)
	 *
	 */
	public void setDiscardsAlertLevel(byte discardsAlertLevel)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.setDiscardsAlertLevel(discardsAlertLevel);
		}
	}

	
	/**
	 * @return the receive discards alert level, 0,1,2 or 3
	 */
	public byte getInDiscardsAlertLevel()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.getInDiscardsAlertLevel() : 0;
	}

	
	/**
	 * Return the alert status associated with the
	 * Receive discards alert level
	 * @return ACTIVE, WARNING, ALARM or CRITICAL.
	 */
	public Status getInDiscardsAlertStatus()
	{
		return getAlertStatusForLevel(this.getInDiscardsAlertLevel());
	}


	public void setInDiscardsAlertLevel(byte alertLevel)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.setInDiscardsAlertLevel(alertLevel);
		}
	}


	/**
	 * @return the transmit discards alert level, 0,1,2 or 3
	 */
	public byte getOutDiscardsAlertLevel()
	{
		InterfaceDetails details = getInfDetails(ID, false);

		return (details != null) ? details.getOutDiscardsAlertLevel() : 0;
	}


	/**
	 * @return the alert status for transmit discards. 
	 */
	public Status getOutDiscardsAlertStatus()
	{
		return getAlertStatusForLevel(this.getOutDiscardsAlertLevel());
	}
	
	/**
	 * setOutDiscardsAlertLevel(byte outDiscardsAlertLevel)
	 *
	 */
	public void setOutDiscardsAlertLevel(byte outDiscardsAlertLevel)
	{
		InterfaceDetails details = getInfDetails(ID, true);

		if (details != null) {
			details.setOutDiscardsAlertLevel(outDiscardsAlertLevel);
		}
	}

	
	/**
	 * update() this interface Object from newLink when newLink and this are not the same instance.
	 * @param newLink the newer link object whose values are copied
	 */
	public final void update(Interface newLink)
	{
		// only operate if not the same instance:
		if (newLink != this) {

			// Details live in the static map keyed by ID. When newLink has the same ID as this
			// one, the alias, type, speed and VLAN calls read and write one shared record.
			this.setName(newLink.getName());
			this.setAlias(newLink.getAlias());
			this.setDescription(newLink.getDescription());
			this.setIndex(newLink.getIndex());
			this.setRXSpeed(newLink.getRXSpeed());
			this.setTXSpeed(newLink.getTXSpeed());
			this.setType(newLink.getType());
			this.setVLAN(newLink.getVLAN());
			this.setIgnoreAllFlags(newLink.getIgnoredFlags());
			// The order of these three calls matters. setStatus resets the maintenance type and
			// visibility from the copied state. setMaintenancedType then reapplies newLink's
			// maintenance mode on top of that. setVisible comes last so that hiding, which forces
			// NOT_POLLING, is not undone by the state copy.
			this.setStatus(newLink.getStatus());
			this.setMaintenancedType(newLink.getMaintenancedType());
			this.setVisible(newLink.isVisible());
		}
	}
	
	/**
	 * @return the alert status that applies to this interface: the worst alert level.
	 */
	public Status getWorstAlertStatus()
	{
		// Takes the highest of the nine levels: three kinds in three directions.
		byte maxLevel = getUtilizationAlertLevel();
		
		if (this.getInUtilAlertLevel() > maxLevel)
			maxLevel = getInUtilAlertLevel();
		
		if (this.getOutUtilizationAlertLevel() > maxLevel)
			maxLevel = getOutUtilizationAlertLevel();
		
		if (this.getErrorsAlertLevel() > maxLevel)
			maxLevel = getErrorsAlertLevel();
		
		if (this.getInErrorAlertLevel() > maxLevel)
			maxLevel = getInErrorAlertLevel();

		if (this.getOutErrorsAlertLevel() > maxLevel)
			maxLevel = getOutErrorsAlertLevel();
		
		if (this.getDiscardsAlertLevel() > maxLevel)
			maxLevel = getDiscardsAlertLevel();
		
		if (this.getInDiscardsAlertLevel() > maxLevel)
			maxLevel = getInDiscardsAlertLevel();
		
		if (this.getOutDiscardsAlertLevel() > maxLevel)
			maxLevel = getOutDiscardsAlertLevel();
		
		return getAlertStatusForLevel(maxLevel);
	}



	/**
	 * Returns the XML representation of this interface.
	 */
	public final String toXML()
	{
		boolean forDebug = false;
		return this.toXML(forDebug);
	}


	/**
	 * @param forDebug if true, the edge id is included
	 * @return the XML representation of this interface
	 */
	protected String toXML(boolean forDebug)
	{
		StringBuilder sb = new StringBuilder(200);

		// The edge id attribute appears only in debug output.
		sb.append("<interface id='").append(this.getID()).append(forDebug ? "' edgeId='" : "").append(forDebug ? this.getEdgeID() : "")
		  .append("' startVertex='").append(this.getStartVertex())
		  .append("' endVertex='").append(this.getEndVertex())
		  .append("' alias='").append(escapeXmlAttr(this.getAlias()))
		  .append("' name='").append(escapeXmlAttr(this.getName()))
		  .append("' description='").append(escapeXmlAttr(this.getDescription()))
		  .append("' type='").append(this.getType())
		  .append("' txspeed='").append(this.getTXSpeed())
		  .append("' rxspeed='").append(this.getRXSpeed())
		  .append("' vlan='").append(this.getVLAN())
		  .append("' index='").append(this.getIndex())
		  .append("' errorrate='").append(this.getErrorRate())
		  .append("' errorspermin='").append(this.getErrorsPerMin())
		  .append("' utilization='").append(this.getUtilization())
		  .append("' discardsrate='").append(this.getDiscardsRate())
		  .append("' discardspermin='").append(this.getDiscardsPerMin())
		  .append("' inerrorrate='").append(this.getInErrorRate()).append("' inerrorspermin='")
		  .append(this.getInErrorsPerMin()).append("' inutilization='").append(this.getInUtilization())
		  .append("' indiscardsrate='").append(this.getInDiscardsRate()).append("' indiscardspermin='")
		  .append(this.getInDiscardsPerMin()).append("' outerrorrate='")
		  .append(this.getOutErrorRate()).append("' outerrorspermin='").append(this.getOutErrorsPerMin())
		  .append("' oututilization='").append(this.getOutUtilization())
		  .append("' outdiscardsrate='").append(this.getOutDiscardsRate()).append("' outdiscardspermin='")
		  .append(this.getOutDiscardsPerMin()).append("' errorsalertlevel='")
		  .append(this.getErrorsAlertLevel()).append("' utilizationalertlevel='")
		  .append(this.getUtilizationAlertLevel()).append("' discardsalertlevel='")
		  .append(this.getDiscardsAlertLevel()).append("' inerrorsalertlevel='").append(this.getInErrorAlertLevel())
		  .append("' inutilizationalertlevel='").append(this.getInUtilAlertLevel()).append("' indiscardsalertlevel='")
		  .append(this.getInDiscardsAlertLevel()).append("' outerrorsalertlevel='")
		  .append(this.getOutErrorsAlertLevel()).append("' oututilizationalertlevel='")
		  .append(this.getOutUtilizationAlertLevel()).append("' outdiscardsalertlevel='")
		  .append(this.getOutDiscardsAlertLevel()).append("' router='")
		  .append(this.getRouter()).append("'");
		// Each ignore attribute is the OR of its transmit and receive bit, so one ignored
		// direction shows as ignored.
		sb.append(" ignored='").append(this.isIgnoredAll()).append("'");
		sb.append(" ignoreerrors='").append(this.isIgnoreTxErrors() || this.isIgnoreRxErrors()).append("'");
		sb.append(" ignoreuilization='").append(this.isIgnoreTxUtilization() || this.isIgnoreRxUtilization()).append("'");
		sb.append(" ignorediscards='").append(this.isIgnoreTxDiscards() || this.isIgnoreRxDiscards()).append("'");

		Status s = getStatus();
		if (s == null)
			s = Status.UNKNOWN;

		sb.append(" status='").append(s.toXML()).append("'/>");
		return new String(sb);
	}

	private static String escapeXmlAttr(String s)
	{
		if (s == null)
			return s;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}
	
	/**
	 * Descriptions that say nothing about the interface itself.
	 */
	private static final String[] GENERIC_DESCRIPTIONS = { "Guessed from address", "[ifIndex not in ifTable]" };
	
	private static final String CISCO_IFDESC_REGEX = "^(\\D+)(.*)$";
	/**
	 * Derives the name of an interface from its name, its description or its id.
	 * @param name The link name
	 * @param desc a more specific description
	 * @param objId the interface id
	 * @return the derived name
	 */
	public static String deriveName(String name, String desc, Object objId)
	{
		// "Null0" in any case counts as no name. A name is trimmed only when it contains a space.
		if (name != null && name.equalsIgnoreCase(JAVA_NULL_STR)) {
			name = "";
		}
		else {
			if (name != null && name.indexOf(' ') >= 0) {

				// just to make sure: remove leading and trailing blanks
				name = name.trim();
			}
		}
		// when we don't have a valid name for the Interface:
		// 1) abbreviate the description (i.e. Serial0/0/0 becomes Se0/0/0)
		// 2) use the part of the id after the last '-'
		if (name == null || name.isEmpty()) {

			// 1. 
			if (desc != null && !desc.isEmpty() && 
			   (StringUtils.findStringInArray(GENERIC_DESCRIPTIONS, desc, true) < 0)) {
				// Placeholder descriptions listed in GENERIC_DESCRIPTIONS are not used as names.
				name = abbreviateIFDescr(desc);
			}

			// 2.
			if ((name == null || name.isEmpty()) && objId != null) {

				String idStr = (objId instanceof String)? (String) objId : objId.toString();
	
				if (idStr != null && !idStr.isEmpty()) {
	
					// A '-' at position 0 or as the last character leaves the name empty. With no
					// '-' the whole id is used. For example, "M-eth0" gives "eth0".
					int k = idStr.lastIndexOf(INTERFACE_ID_SEPARATOR);
	
					if (k > 0 && k + 1 < idStr.length()) {
						name = idStr.substring(k + 1);
					}
					else {
						if (k < 0) {
							name = idStr;
						}
					}
				}
			}
			// final precaution: exclude
			if (name != null && name.equalsIgnoreCase(JAVA_NULL_STR)) {
				name = "";
			}
		}
		return name;
	}
	

	@Override
	public String getName()
	{
		// Unlike deriveName, an id without a '-' gives "" here rather than the whole id.
		if (name == null || name.isEmpty() || name.equalsIgnoreCase(JAVA_NULL_STR)) {
			String idStr = getID().toString();

			if (idStr != null && !idStr.isEmpty()) {
				int k = idStr.lastIndexOf(INTERFACE_ID_SEPARATOR);

				if (k > 0 && k + 1 < idStr.length()) {
					return idStr.substring(k + 1);
				}
			}
			return "";
		}
		return this.name;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		Object id = this.getID();
		return (id == null)? "" : String.valueOf(id);
	}
	

	/**
	 * Keys are lowercase because the type is lowercased before lookup; "eth" and "portch" are
	 * handled outside the table.
	 */
	private final static java.util.Map<String,String> CISCO_ABBREVS = new HashMap<String,String>(20);
	static {
			CISCO_ABBREVS.put("fastethernet", "Fa");
			CISCO_ABBREVS.put("gigabitethernet", "Gi");
			CISCO_ABBREVS.put("tengigabitethernet", "Te");
			CISCO_ABBREVS.put("ethernet", "Et");
			CISCO_ABBREVS.put("vlan", "Vl");
			CISCO_ABBREVS.put("fddi", "FD");
			CISCO_ABBREVS.put("port-channel", "Po");
			CISCO_ABBREVS.put("tunnel", "Tu");
			CISCO_ABBREVS.put("loopback", "Lo");
			CISCO_ABBREVS.put("virtual-access", "Vi");
			CISCO_ABBREVS.put("virtual-template", "Vt");
			CISCO_ABBREVS.put("eobc", "EO");
			CISCO_ABBREVS.put("serial", "Se");
			CISCO_ABBREVS.put("pos", "PO");
			CISCO_ABBREVS.put("pos-channel", "PosCh");
			CISCO_ABBREVS.put("multilink", "Mu");
			CISCO_ABBREVS.put("atm", "AT");
			CISCO_ABBREVS.put("async", "Async");
			CISCO_ABBREVS.put("group-async", "Group-Async");
			CISCO_ABBREVS.put("mfr", "MFR");
		}

	public static String abbreviateIFDescr(String ifDesc)
	{
		String ifName = ifDesc;

		if (ifDesc != null) {

			// \D+ takes every leading non-digit, so the type is all text up to the first digit.
			// "Port-channel12" gives "port-channel" and "Po12", and "Loopback", with no digit,
			// gives "Lo". A description starting with a digit does not match and is returned
			// unchanged, as is null.
			Matcher m = Pattern.compile(CISCO_IFDESC_REGEX).matcher(ifDesc);

			// Only use the if* variables if this ifDesc matches into 2 parts with name
			// slammed up against the stuff on the right (ie "Serial 0/0" won't be
			// matched).
			if (m.matches()) {
				String ifType = m.group(1).toLowerCase();
				String port = m.group(2);					// found the substring "0/1/2"
				String abbrev = CISCO_ABBREVS.get(ifType);

				if (abbrev != null && abbrev.trim().length() > 0)
					ifName = abbrev + port;

				else if ("eth".equalsIgnoreCase(ifType)) {
					ifName = "Et" + port;
				}
				else if ("portch".equalsIgnoreCase(ifType)) {
					ifName = "Po" + port;
				}
			}
		}
		return ifName;
	}


	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public final int hashCode()
	{
		return java.util.Objects.hash(getID());
	}


	/**
	 * @see Object#equals(Object)
	 */
	@SuppressWarnings("boxing")
	@Override
	public final boolean equals(Object object)
	{
		if (object == this) {
			return true;
		}

		if (!(object instanceof Interface)) {
			return false;
		}
		Interface that = (Interface) object;
		Object thisId = this.getID();
		Object thatId = that.getID();

		// Ids are compared by their text, so ids of different types with the same text are equal.
		// Two null ids are equal.
		return ((thisId != null && thatId != null)? thisId.toString().equals(thatId.toString()) : thisId == thatId);
	}


	// Methods for drawing status icons.
	public static abstract class InterfaceStatusIcon implements Icon
	{
		public int getIconWidth()
		{
			return 32;
		}


		public int getIconHeight()
		{
			return 14;
		}


		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			// Whenever hints are returned, the Graphics must be a Graphics2D.
			RenderingHints hints = GraphicsUtilities.getRenderingHints();

			if (hints != null && !hints.isEmpty()) {
				((Graphics2D) g).addRenderingHints(hints);
			}
			paintIcon(g, x, y, getIconWidth(), getIconHeight());
		}


		protected abstract void paintIcon(Graphics g, int x, int y, int width, int height);
	}


	private static class XStatusIcon extends InterfaceStatusIcon
	{
		private final ColorDefinitions colortable;
		private final String color;


		XStatusIcon(ColorDefinitions colors, String c)
		{
			colortable = colors;
			color = c;
		}


		public void paintIcon(Graphics g, int x, int y, int width, int height)
		{
			if (colortable.getColor(color) == null) {
				System.out.println(colortable);
			}
			Mark m = new MarkX(colortable, new Point2D.Float(x + width / 2.0f, y + height / 2.0f), 0.0,color);

			m.setVisible(true);
			m.paint(g);
		}
	}


	private static class CircleStatusIcon extends InterfaceStatusIcon
	{
		protected final Color ovalColor;


		CircleStatusIcon(Color c)
		{
			ovalColor = c;
		}


		public void paintIcon(Graphics g, int x, int y, int width, int height)
		{
			RenderingHints hints = GraphicsUtilities.getRenderingHints();

			if (hints != null && !hints.isEmpty()) {
				((Graphics2D) g).addRenderingHints(hints);
			}
			// With the fixed 32 x 14 size, the diameter is max(12, 14) = 14, placed at x + 9, y +
			// 0.
			int radius = Math.max(12, Math.min(this.getIconHeight(), this.getIconWidth()));
			int ovalX = x + (width - radius) / 2;
			int ovalY = y + (height - radius) / 2;
			int ovalWidth = radius;
			int ovalHeight = radius;

			((Graphics2D) g).setPaint(getPaint(ovalX, ovalY, ovalWidth, ovalHeight));
			g.fillOval(ovalX, ovalY, ovalWidth, ovalHeight);
		}


		protected Paint getPaint(int x, int y, int width, int height)
		{
			int radius = Math.max(width, height);

			// A linear gradient from a brightened color at the top left to the base color at the
			// bottom right.
			return new GradientPaint(x, y, ovalColor.brighter().brighter(), x + radius, y + radius, ovalColor);
		}
	}


	// Paint with a RadialGradientPaint
	private static class BallStatusIcon extends CircleStatusIcon
	{
		BallStatusIcon(Color c)
		{
			super(c);
		}


		protected Paint getPaint(int x, int y, int width, int height)
		{
			int radius = Math.max(width, height);
			Paint p;

			// RadialGradientPaint is looked up by reflection, and any failure falls back to the
			// linear gradient. The center sits radius / 5 pixels right of and below the top-left
			// corner: 2 for 14, by integer division.
			try {
				p = (Paint) Class.forName("java.awt.RadialGradientPaint")
								 .getConstructor(float.class,float.class,float.class,float[].class,Color[].class)
								 .newInstance(x + radius / 5, y + radius / 5, radius, new float[] { 0.0f, 1.0f }, 
										 new Color[] { ovalColor.brighter().brighter(), ovalColor});
			}
			catch (Throwable t) {
				CDebug.error("InterfaceListWindow", "Unable to use RadialGradientPaint.", t);
				p = super.getPaint(x, y, width, height);
			}
			return p;
		}
	}


	private static class SolidStatusIcon extends CircleStatusIcon
	{
		SolidStatusIcon(Color c)
		{
			super(c);
		}

		@Override
		protected Paint getPaint(int x, int y, int width, int height)
		{
			return ovalColor;
		}
	}


	private static final HashMap<String,Icon> INTERFACE_STATUS_ICON_MAP = new HashMap<String,Icon>();
	private static final HashMap<ColorDefinitions,Integer> COLOR_DEFS_MAP = new HashMap<ColorDefinitions,Integer>();
	private static ColorDefinitions defaultColors = null;

	public static Icon getStatusIcon(String statusStr, ColorDefinitions colordefs)
	{
		Status status = Status.strToStatus(statusStr);
		return getStatusIcon(status, colordefs);
	}


	public static Icon getStatusIcon(Status status, ColorDefinitions colordefs)
	{
		// If no colors are specified, then use the defaults
		if (colordefs == null) {
			if (defaultColors == null) {
				defaultColors = new ColorDefinitions();
			}
			colordefs = defaultColors;
		}

		// Modify status to include id of the colordef (so that we can have multiple
		// maps with different colors)
		int index;

		// ColorDefinitions objects are numbered 1, 2, ... in the order first seen. The cache key
		// joins the status text and that number, e.g. "up_1", so maps with different colors get
		// separate icons. Ball and solid icons keep the Color they were built with, while
		// XStatusIcon passes the table and color name on at each paint.
		if (COLOR_DEFS_MAP.containsKey(colordefs)) {
			index = COLOR_DEFS_MAP.get(colordefs);
		}
		else {
			index = COLOR_DEFS_MAP.size() + 1;
			COLOR_DEFS_MAP.put(colordefs, index);
		}

		String key = status.toString() + "_" + index;

		Icon icon = INTERFACE_STATUS_ICON_MAP.get(key);

		if (icon == null) {
			switch (status) {
				case ACTIVE:
					icon = DeviceListToolBar.getStatusIcon(3, false, true);
					break;
				case ACK_WARNING:
					icon = DeviceListToolBar.getStatusIcon(4, true, true);
					break;
				case WARNING:
					icon = DeviceListToolBar.getStatusIcon(4, false, true);
					break;
				case ACK_ALARM:
					icon = DeviceListToolBar.getStatusIcon(5, true, true);
					break;
				case ALARM:
					icon = DeviceListToolBar.getStatusIcon(5, false, true);
					break;
				case ACK_CRITICAL:
					icon = DeviceListToolBar.getStatusIcon(6, true, true);
					break;
				case CRITICAL:
					icon = DeviceListToolBar.getStatusIcon(6, false, true);
					break;
				case ADMIN_DOWN:
					icon = DeviceListToolBar.getStatusIcon(8, false, true);
					break;
				case ACK:
				case ACK_DOWN:
					// Writes the default acknowledge color into the caller's ColorDefinitions when
					// it has none.
					if (colordefs != null && colordefs.getColor("acknowledge") == null) {
						colordefs.setColor("acknowledge", ColorDefinitions.DEFAULT_ACK_COLOR);
					}
					icon = new XStatusIcon(colordefs, "acknowledge");
					break;
				case IGNORED_DOWN:
					icon = new BallStatusIcon(colordefs.getColor(Vertex2D.STATUSTYPES[7]));
					break;
				case DOWN:
					icon = DeviceListToolBar.getStatusIcon(7, false, true);
					break;
				case NOT_POLLING:
					icon = new SolidStatusIcon(IGNORED_INTERFACE_COLOR);
					break;
				case ACK_MAINTINDEF:
					icon = getMaintenancedIcon(Interface.LINK_MAINT_INDEFINITE);
					break;
				case ACK_MAINTTIMED:
					icon = getMaintenancedIcon(Interface.LINK_MAINT_TIMED);
					break;
				case ACK_ADMNDOWN:
					icon = DeviceListToolBar.getStatusIcon(8, true, true);
					break;
				case UNKNOWN:
				default:
					icon = new SolidStatusIcon(colordefs.getColor(Vertex2D.STATUSTYPES[1]));
					break;
			}

			// A null icon is not cached, so it is looked up again next time.
			if (icon != null) {
				INTERFACE_STATUS_ICON_MAP.put(key, icon);
			}
		}
		return icon;
	}

	private static Icon getMaintenancedIcon(int maintenancedType) 
	{
		Icon icon;
		if (maintenancedType == Interface.LINK_MAINT_INDEFINITE) {
			icon = Vertex2DShape.MAINT_INDEF_ICON_45;
		}
		else if (maintenancedType == Interface.LINK_MAINT_TIMED) {
			icon = Vertex2DShape.MAINT_TIMED_ICON;
		}
		else
			icon = null;
		return icon;
	}


	// Renderers and functions for formatting and displaying Metric Info.
	public static class StatusRenderer extends DefaultTableListRenderer
	{
		final ColorDefinitions colorDefs;


		public StatusRenderer(ColorDefinitions _colorDefs)
		{
			colorDefs = _colorDefs;
			setHorizontalAlignment(SwingConstants.CENTER);
		}


		public StatusRenderer()
		{
			this(null);
		}

		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column)
		{
			// Focus is passed as false whatever the table says. The text is cleared so only the
			// icon shows.
			Component c = super.getTableCellRendererComponent(table, value, 
					isSelected, false, row, column);
			Icon icon;
			
			if (value instanceof String) {
				icon = Interface.getStatusIcon((String) value, colorDefs);
			}
			else if (value instanceof Status) {
				icon = Interface.getStatusIcon((Status) value, colorDefs);
			}
			else {
				icon = null;
			}
			if (c == this) {
				setIcon(icon);
				setText("");
			}
			else if (c instanceof JLabel) {
				((JLabel) c).setIcon(icon);
				((JLabel) c).setText("");
			}
			else if (c instanceof AbstractButton) {
				((AbstractButton) c).setIcon(icon);
				((AbstractButton) c).setText("");
			}
			return c;
		}


		@Override
		public Dimension getMinimumSize()
		{
			return getPreferredSize();
		}
	}


	public static class LabelRenderer extends DefaultTableListRenderer
	{
		LabelRenderer()
		{
		}


		@Override
		public Dimension getMinimumSize()
		{
			return getPreferredSize();
		}


		@Override
		public Dimension getMaximumSize()
		{
			return getPreferredSize();
		}


		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
													   boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);

			if (c != null && row >= 0) {
				TableModel model = table.getModel();

				if (model != null) {
					// The view row is mapped to the model row, so dimming follows the right
					// interface when the table is sorted or filtered.
					row = table.convertRowIndexToModel(row);
					Object rowObj;
					
					if (model instanceof ListTableModel) {

						@SuppressWarnings("unchecked")
						ListTableModel<Interface> listModel = (ListTableModel<Interface>) model;
						rowObj = listModel.getRowObject(row);
					}
					else {
						rowObj = model.getValueAt(row, 0);
					}
					if (rowObj instanceof Interface) {
						Interface inf = (Interface) rowObj;

						if (inf.shouldUIBeDimmed()) {
							c.setForeground(IGNORED_INTERFACE_COLOR);
						}
						else if (c instanceof JComponent) {
							
							// Renderer components are reused for every row, so the normal color
							// has to be set back after a dimmed row.
							c.setForeground(GuiUtils.getTextForeground((JComponent) c));
						}
					}
				}
			}
			return c;
		}
	}

	
	public static class NumberRenderer extends Interface.LabelRenderer
	{
		protected final NumberFormat format = NumberFormat.getNumberInstance();


		public NumberRenderer()
		{
			setHorizontalAlignment(SwingConstants.CENTER);
			setHorizontalTextPosition(SwingConstants.LEADING);
		}

		@Override
		protected void setValue(Object value)
		{
			String strValue;

			if (value == null) {
				strValue = "";
			}
			else {
				// The value must be a Number, and fractions are dropped.
				strValue = format.format(((Number) value).longValue());
			}
			setText(strValue);
		}
	}

	
	public static class NonZeroNumberRenderer extends NumberRenderer
	{
		protected static final String ZERO_VALUE = "-";


		NonZeroNumberRenderer()
		{
		}


		@Override
		protected void setValue(Object value)
		{
			String strValue;

			if (value == null) {
				strValue = "";
			}
			else {
				long lvalue = ((Number) value).longValue();

				// Zero and negative values show "-".
				if (lvalue <= 0)
					strValue = ZERO_VALUE;
				else
					strValue = format.format(lvalue);
			}
			setText(strValue);
		}
	}


	public static class SpeedRenderer extends NonZeroNumberRenderer
	{
		private static final String[] PREFIX = { "", "k", "M", "G", "T" };


		SpeedRenderer()
		{
			// These settings change only this renderer's own format instance.
			format.setMinimumFractionDigits(0);
			format.setMaximumFractionDigits(3);
			format.setMinimumIntegerDigits(1);
			setHorizontalAlignment(SwingConstants.TRAILING);
		}

		@Override
		protected void setValue(Object value)
		{
			String strValue;

			if (value == null) {
				strValue = "";
			}
			else {
				float val = ((Number) value).floatValue();

				if (val <= 0)
					strValue = ZERO_VALUE;
				else {
					// Scales by 1000 up to "T". In an English locale 1544000 shows as "1.544 M"
					// and 10000000000 as "10 G". Values of 1000 T or more stay in T. Below 1000
					// the text ends in a space with no prefix.
					int unitPrefix = 0;

					while (val >= 1000.0f && unitPrefix < PREFIX.length - 1) {
						val /= 1000.0f;
						unitPrefix++;
					}
					StringBuilder builder = new StringBuilder(9);
				
					builder.append(format.format(val));
					builder.append(' ').append(PREFIX[unitPrefix]);
					strValue = new String(builder);
				}
			}
			setText(strValue);
		}
	}


	public static class MaintenancedRenderer extends DefaultTableListRenderer
	{
		final ColorDefinitions colorDefs;


		public MaintenancedRenderer(ColorDefinitions _colorDefs)
		{
			colorDefs = _colorDefs;
			setHorizontalAlignment(SwingConstants.CENTER);
		}


		public MaintenancedRenderer()
		{
			this(null);
		}


		public Component getTableCellRendererComponent(JTable table, Object value,
													   boolean isSelected, boolean hasFocus, int row, int column)
		{
			Component c = super.getTableCellRendererComponent(table, value,
				isSelected, false, row, column);
			Icon icon = null;

			if (value instanceof String) {
				// A String must hold an integer, or NumberFormatException is thrown. true means
				// timed and false indefinite. Other numbers and other types give no icon.
				icon = Interface.getMaintenancedIcon(Integer.valueOf((String)value));
			}
			else if (value instanceof Integer) {
				icon = Interface.getMaintenancedIcon((Integer) value);
			}
			else if (value instanceof Boolean) {
				icon = Interface.getMaintenancedIcon(((Boolean) value).booleanValue() 
						          ? Interface.LINK_MAINT_TIMED :  Interface.LINK_MAINT_INDEFINITE);
			}
			if (c == this) {
				setIcon(icon);
				setText("");
			}
			else if (c instanceof JLabel) {
				((JLabel) c).setIcon(icon);
				((JLabel) c).setText("");
			}
			else if (c instanceof AbstractButton) {
				((AbstractButton) c).setIcon(icon);
				((AbstractButton) c).setText("");
			}
			return c;
		}


		@Override
		public Dimension getMinimumSize()
		{
			return getPreferredSize();
		}
	}


	public static class StatusComparator implements Comparator<Status>
	{
		@Override
		public int compare(Status obj1, Status obj2)
		{
			// orders the statuses by their position in the Status enum
			byte index1 = Status.indexOfStatus(obj1.value);
			byte index2 = Status.indexOfStatus(obj2.value);

			return index1 - index2;
		}


		private StatusComparator()
		{
			/* empty */}


		public static StatusComparator INSTANCE = new StatusComparator();
	}


	/**
	 * List model over the interfaces of one map or of one device. Map lists share the
	 * HashSortedList held in the static interface cache, so changes made here and through the
	 * cached lookups are seen by both. Device lists hold their own list, filled at construction.
	 */
	public static final class InterfaceList extends DetailedListModel<Interface> implements KaliEventListener2 {

		/**
		 * Minimum duration that must pass before the XML version of an interface list can be fetched again
		 */
		private static final long XML_MIN_UPDATE_TIME = 7000;

		/**
		 * Key separator character for use when combining map ID and device id into a single key
		 */
		private static final char KEY_SEP_CHAR = '#';

		/**
		 * Our update map key value if we fetched the full list
		 */
		private static final String WHOLE_LIST = "all" + KEY_SEP_CHAR;

		/**
		 * A static (class-level) map to keep track of the interface lists we've created, keyed
		 * by mapID or mapID + device ID.
		 */
		private static final HashMap<String,InterfaceList> INTERFACE_LISTS_MAP = new HashMap<>();

		/**
		 * A map that keeps track of when fetches have been requested, keyed by
		 * device ID (or WHOLE_LIST for the full list) plus the xml mode.
		 * The goal is that you don't keep asking for data that was fetched just before.
		 */
		private final HashMap<String, Long> xmlUpdateMap;

		/**
		 * The list containing the actual interfaces.
		 */
		private final HashSortedList<Interface> sortedInterfaceList;

		/**
		 * The map we're getting interfaces for
		 */
		private final String mapID;

		/**
		 * Whether or not we've called prepareGetInterfaces(true)
		 */
		private boolean enumAllInterfaces = false;

		/**
		 * The device we're getting Interfaces for
		 */
		private String tempDeviceId;


		/**
		 * Our listener for parsed xml
		 */
		private KaliEventListener finalListener = null;


		/**
		 * Only call from static factory methods
		 * @param mapID
		 */
		private InterfaceList(String mapID) {
			this.xmlUpdateMap = new HashMap<>();
			this.tempDeviceId = "";
			this.mapID = mapID;
			this.sortedInterfaceList = new HashSortedList<>(mapID);
		}


		/**
		 * Only call from static factory methods
		 * @param mapID
		 * @param deviceId the device whose interfaces are listed, or null for the whole map
		 */
		private InterfaceList(String mapID, String deviceId) {
			this.xmlUpdateMap = new HashMap<>();
			this.mapID = mapID;
			if (deviceId != null && !deviceId.isEmpty()) {

				this.sortedInterfaceList = new HashSortedList<>(mapID + Interface.INTERFACE_ID_PREFIX);

				// The device's interfaces are copied once, matched by router (case-sensitive) or
				// edge id (case-insensitive). Interfaces added to the map later appear here only
				// if added to this list.
				HashSortedList<Interface> fullList = getCachedInterfaceList(mapID);

				Iterator<?> iterator = fullList.iterator();
				Interface interphace;

				while (iterator.hasNext()) {
					interphace = (Interface) iterator.next();

					if (interphace != null) {
						if (deviceId.equals(interphace.getRouter()) ||
						    deviceId.equalsIgnoreCase(interphace.getEdgeID())) {
							this.sortedInterfaceList.add(interphace);
						}
					}
				}
				this.tempDeviceId = deviceId;
			}
			else {
				this.tempDeviceId = "";
				this.sortedInterfaceList = Interface.getCachedInterfaceList(mapID);
			}
		}

		/**
		 * Static factory method to create and get an empty interface list
		 * @return An *empty* interface data model instance. This is a model *only*.
		 */
		public static InterfaceList createEmptyList(String _mapID)
		{
			// This list is not registered in INTERFACE_LISTS_MAP and is not backed by the cache.
			return new InterfaceList(_mapID);
		}

		/**
		 * Returns an interface list of interfaces for a map. If you want the list to
		 * include *every* interface in the map, obtain a list with this method then
		 * call prepareGetInterfaces(true)
		 * @return The interface list associated with a map ID
		 */
		public static InterfaceList getInfListOfMap(String _mapID)
		{
			if (INTERFACE_LISTS_MAP.containsKey(_mapID))
				return INTERFACE_LISTS_MAP.get(_mapID);
			else {

				InterfaceList ifaceList = new InterfaceList(_mapID, null);

				INTERFACE_LISTS_MAP.put(_mapID, ifaceList);
				return ifaceList;
			}
		}

		/**
		 * Returns (or creates) an interface list associated with a device id.
		 * @param _mapID
		 * @param deviceId
		 * @return An InterfaceList instance created from an device Id
		 */
		public static InterfaceList getInfListOfDevice(String _mapID, String deviceId)
		{
			if (deviceId != null && !deviceId.isEmpty()) {

				String key;

				// A device id that already contains the map id is used as the key itself.
				// Otherwise the key is map id, '#', device id, e.g. "M#D7".
				if (deviceId.contains(_mapID))
					key = deviceId;
				else
					key = _mapID + KEY_SEP_CHAR + deviceId;

				if (INTERFACE_LISTS_MAP.containsKey(key))
					return INTERFACE_LISTS_MAP.get(key);
				else {

					InterfaceList ifaceList = new InterfaceList(_mapID, deviceId);

					INTERFACE_LISTS_MAP.put(key, ifaceList);
					return ifaceList;
				}
			}
			else {

				// if device ID is null or empty, then return an interface list for the map
				return getInfListOfMap(_mapID);
			}
		}

		/**
		 * Returns the full interface list associated with this instance.
		 * @return The sorted interface list
		 */
		final public HashSortedList<Interface> getFullSortedList()
		{
			return this.sortedInterfaceList;
		}


		/**
		 * Returns a new List of the Interface objects of this list associated with a given device.
		 *
		 * @param deviceId The device whose interfaces this method retrieves
		 * @return The Interface list pertaining to that device. Never returns null.
		 */
		private List<Interface> getInterfacesOfDevice(String deviceId)
		{
			Iterator<?> iterator;
			Interface interphace;
			List<Interface> result = new ArrayList<>();

			if (!deviceId.isEmpty()) {

				iterator = this.sortedInterfaceList.iterator();

				while (iterator.hasNext()) {
					interphace = (Interface) iterator.next();

					if (deviceId.equals(interphace.getRouter()) ||
					    deviceId.equals(interphace.getEdgeID())) {

						result.add(interphace);
					}
				}
			}
			return result;
		}

		/**
		 * @param list
		 * @see com.dalteren.kali.KaliEventListener2#onPeriodicKaliResponse(java.util.List)
		 */
		public final void onPeriodicKaliResponse(List<Interface> list)
		{
			if (list != null && list.size() > 0) {

				Interface interphace;
				Interface old;
				KEYSEARCH_INFO search = KEYSEARCH_INFO.getInst();


				for (Iterator<Interface> iterator = list.iterator(); iterator.hasNext();) {

					interphace = iterator.next();

					// jam returns false when the interface is already present and leaves its
					// position in search. The existing object is then updated in place rather than
					// replaced.
					if (! sortedInterfaceList.jam(interphace, search)) {
						// was already existing. update:

						old = sortedInterfaceList.get(search.getInsertIndex());

						// override the existing object with the new state.
						old.update(interphace);
					}
				}

				// Partial batches reach the final listener only if it handles them.
				if (finalListener instanceof KaliEventListener2) {
					KaliEventListener2 listener2 = (KaliEventListener2) finalListener;
					listener2.onPeriodicKaliResponse(list);
				}
			}
		}

		/**
		 * @param list the interfaces parsed so far
		 * @return true if at least 500 interfaces have arrived
		 * @see com.dalteren.kali.KaliEventListener2#isPeriodicUpdateTime(java.util.List)
		 */
		public final boolean isPeriodicUpdateTime(List<Interface> list)
		{
			// only refresh the cache every 500 interfaces.
			return list != null && list.size() >= 500;
		}

		/**
		 * Register the starting of an interface list download. This information is used by openInterfaceList
		 * to try and avoid another fetch.
		 * @param _mapID The map name
		 * @param deviceId The device id, or null for the whole list
		 * @param xmlMode The xml mode, from 0-5
		 */
		public static void setUpdateTimeForInfList(String _mapID, String deviceId, byte xmlMode)
		{
			// Creates and registers the list if it does not exist yet. Keys look like "D7#2", or
			// "all#2" for the whole list.
			InterfaceList infList = getInfListOfDevice(_mapID, deviceId);

			if (infList != null) {

				String key;

				if (deviceId != null && !deviceId.isEmpty())
					key = deviceId + KEY_SEP_CHAR + xmlMode;
				else
					key = WHOLE_LIST + xmlMode;
				infList.xmlUpdateMap.put(key, System.currentTimeMillis());
			}
		}

		private long getTimeSince(String key, long currentTick) {
			Long l = xmlUpdateMap.get(key);
			// A key never fetched counts as infinitely old.
			return (l != null) ? currentTick - l : Long.MAX_VALUE;
		}

		/**
		 * Checks whether any xml mode from start up to XMLMODE_ALLFIELDS was fetched recently.
		 * @param prefix the key prefix
		 * @param start the first xml mode to check
		 * @param currentTick
		 * @return true if there is recent data
		 */
		private boolean hasRecent(String prefix, byte start, long currentTick) {

			byte mode = start;

			while (mode <= XMLMODE_ALLFIELDS) {
				String altKey = prefix + mode;

				long timeSinceLast = getTimeSince(altKey, currentTick);
				if (timeSinceLast <= XML_MIN_UPDATE_TIME)
					return true;
				mode++;
			}
			return false;
		}

		private boolean hasRecentData(String key, String deviceId, byte xmlMode)
		{
			// Modes outside 0..5, and a list that has never fetched, never count as recent.
			if (xmlMode < 0 || xmlMode > XMLMODE_ALLFIELDS || xmlUpdateMap.isEmpty())
				return false;

			long currentTick = System.currentTimeMillis();

			boolean hasRecentValues;
			// A fetch of the same key within the last 7000 ms counts. So does one of any higher
			// mode for the same device or for the whole list, since a higher mode number is taken
			// to cover a lower one. For example, "D#2" fetched 5 s ago serves a request for "D#1".
			long timeSinceLast = getTimeSince(key, currentTick);

			hasRecentValues = timeSinceLast <= XML_MIN_UPDATE_TIME;
			if (!hasRecentValues) {
				if (deviceId != null && !deviceId.isEmpty()) {

					String altKey = deviceId + KEY_SEP_CHAR;
					hasRecentValues = hasRecent(altKey, (byte) (xmlMode + 1), currentTick);
				}
			}
			if (!hasRecentValues) {

				// The whole-list check starts above the requested mode.
				hasRecentValues = hasRecent(WHOLE_LIST, (byte) (xmlMode + 1), currentTick);
			}
			return hasRecentValues;
		}

		/**
		 * Open an existing or new interface list
		 * @param conn
		 * @param deviceId The device we're interested in (null for the full list)
		 * @param listener A listener to receive the results
		 * @param xmlMode An xmlMode identifying the desired attributes
		 */
		public void openInterfaceList(IMConnection conn, String deviceId, KaliEventListener listener, byte xmlMode)
		{
			if (listener instanceof KaliEventListener2) {

				// One parser serves both tags per connection. An existing one is pointed at this
				// list and map, so the next parse feeds here.
				KaliElementHandler parser = conn.getTagParser("interfacelist");

				if (parser == null) {

					InterfaceListParser ifparser = new InterfaceListParser(this.mapID);
					ifparser.setKaliEventListener2(this);
					conn.setTagParser("interfacelist", ifparser);
					conn.setTagParser("interface", ifparser);
				}
				else if (parser instanceof InterfaceListParser) {
					InterfaceListParser ifparser = (InterfaceListParser) parser;
					ifparser.setKaliEventListener2(this);

					// explicitly set the map name for the next parse
					ifparser.setDefaultMapName(this.mapID);
				}
			}
			// avoid duplicate XML requests if there is recent data

			if ((deviceId == null || deviceId.isEmpty()) && !tempDeviceId.isEmpty()) {
				// A device list keeps fetching for its own device when none is given.
				deviceId = tempDeviceId;
			}
			String key = (deviceId != null && !deviceId.isEmpty()) ? deviceId + KEY_SEP_CHAR + xmlMode : WHOLE_LIST + xmlMode;
			boolean hasRecentValues = hasRecentData(key, deviceId, xmlMode);

			if (hasRecentValues) {

				// There's recent data in the cache: we'll use that
				this.finalListener = null;

				// Served from memory synchronously, with status 200 and the current interfaces. No
				// listener is kept for later responses.
				if (listener != null) {
					Object list = (deviceId != null && !deviceId.isEmpty())? getInterfacesOfDevice(deviceId) : this.sortedInterfaceList;
					KaliResponse event = new KaliResponse(0, KaliResponse.OK, list);

					listener.handleKaliResponse(event);
				}
			}
			else {

				// We don't have recent data on the device. So we'll fetch it
				if (conn != null) {

					if (deviceId != null && deviceId.equals(this.tempDeviceId)) {
						this.tempDeviceId = deviceId;
					}
					this.finalListener = listener;
					// The time is recorded before the request goes out, so further opens within 7
					// s are served from the list even while this fetch is still running.
					xmlUpdateMap.put(key, System.currentTimeMillis());

					if (deviceId != null && !deviceId.isEmpty())
						conn.openInterfaceList(this.mapID, Collections.singletonList(deviceId), this);
					else
						conn.enumInterfaces(this.mapID, null, this, xmlMode, false);	// re-read the full interface list

				}
			}
		}


		/**
		 * updateDataListeners() : notifies the listeners of this list model
		 * that the contents between index0 and index1 have changed.
		 * @param index0 start index
		 * @param index1 end index
		 */
		public final void updateDataListeners(int index0, int index1)
		{
			fireContentsChanged(this, index0, index1);
		}

		
		/**
		 * Copies the qualified interfaces of this list into a sub-list.
		 * @param destination - the list to copy into
		 * @param qualifier - selects the interfaces to copy
		 */
		protected final void copyToSubList(HashSortedList<Interface> destination, 
		                                          SearchQualifier<Interface> qualifier)
		{
			sortedInterfaceList.copyToSubList(destination, qualifier);
		}


		/**
		 * Returns the index of the specified interface in this list.
		 *
		 * @param iface the Interface whose index is sought.
		 * @return the index of the specified object in this list.
		 */
		@Override
		public final int indexOf(Interface iface)
		{
			return sortedInterfaceList.indexOfObject(iface);
		}


		@Override
		public final int getSize()
		{
			return this.sortedInterfaceList.size();
		}


		@Override
		public final Interface getElementAt(int index)
		{
			return this.sortedInterfaceList.get(index);
		}


		/**
		 * Returns a ListIterator over all interfaces.
		 *
		 * @return a ListIterator over the contained Interfaces.
		 */
		@Override
		public final ListIterator<Interface> iterator()
		{
			return sortedInterfaceList.iterator();
		}


		public Interface getInterface(Object linkID)
		{
			if (linkID instanceof SearchQualifier) {

				@SuppressWarnings("unchecked")
				SearchQualifier<Interface> qualifier = (SearchQualifier<Interface>) linkID;
				int index = sortedInterfaceList.firstIndexOfQualified(0, qualifier);
				
				return (index >= 0) ? sortedInterfaceList.get(index) : null;
			}
			else
				return (linkID != null) ? sortedInterfaceList.findObject(linkID) : null;
		}


		public Interface getInterface2(String linkID, KEYSEARCH_INFO search)
		{
			return sortedInterfaceList.findObject2(linkID, search);
		}


		public Interface getInterface2(SearchQualifier<Interface> qualifier)
		{
			int index = sortedInterfaceList.firstIndexOfQualified(0, qualifier);
			return (index >= 0) ? sortedInterfaceList.get(index) : null;
		}

		
		public final boolean remove(Interface entry)
		{
			return sortedInterfaceList.remove(entry);
		}
		
		
		public final int removeIndex(Interface entry)
		{
			return sortedInterfaceList.removeIndex(entry);
		}
		
		
		public final int add(Interface entry)
		{
			return this.sortedInterfaceList.add(entry);
		}
		

		public final void removeAll()
		{
			sortedInterfaceList.removeAll();
		}
		

		public void prepareGetInterfaces(boolean allInterfaces)
		{
			// true drops the device restriction so later responses merge every interface; false
			// keeps the current device.
			enumAllInterfaces = allInterfaces;

			if (allInterfaces)
				tempDeviceId = "";
		}


		public boolean isEnumAllInterfaces()
		{
			return enumAllInterfaces;
		}
		

		@SuppressWarnings("boxing")
		private List<?> toListOf(Object object, Class<?> clazz)
		{
			List<?> result;
			
			// Only the first element's class is checked. An empty list or any non-list gives null,
			// so nothing is merged.
			if (object instanceof List) {				
				List<?> list = (List<?>) object;

				result = (!list.isEmpty() && clazz.isInstance(list.get(0))) ? list : null;				
			}
			else {
				result = null;
			}
			return result;
		}
		
		/**
		 * handleKaliResponse() -- triggered by querying
		 * all Interfaces within a map, merges the received interfaces into this list.
		 * @param event KaliResponse with the parsed List of Interface objects as value
		 */
		@SuppressWarnings({ "unchecked", "boxing" })
		public final void handleKaliResponse(KaliResponse event)
		{
			List<Interface> updatingList;
			Interface old;
			Object queryResult = event.getValue();
			
			updatingList = (List<Interface>) toListOf(queryResult, Interface.class);
			
			if (updatingList != null) {

				KEYSEARCH_INFO search = KEYSEARCH_INFO.getInst();

				// Responses are merged only for a list that enumerates everything or is tied to a
				// device; otherwise they are only passed on.
				if (this.enumAllInterfaces || (tempDeviceId != null && !tempDeviceId.isEmpty())) {
					Interface[] tempInfArray = null;
					int []changedIndexs = null;
					int insertedCount = 0;
					int index = 0;
					int count = updatingList.size();
					int k;
					
					for (Interface interphace : updatingList) {

						if (interphace != null) {

							k = this.sortedInterfaceList.indexOfObject2(interphace, search);

							if (k < 0) {

						    	k = this.sortedInterfaceList.add3(interphace, search);
						
								if (k >= 0) {
		
									// The arrays are sized at the first insert for the rest of the
									// batch. With 10 items and the first insert at position 3,
									// that is 10 - 3 + 1 = 8 slots.
									if (tempInfArray == null)
										tempInfArray = new Interface[count - index + 1];

									if (changedIndexs == null)
										changedIndexs = new int[count - index + 1];
									changedIndexs[insertedCount] = k;	
									tempInfArray[insertedCount++] = interphace;
								}
							}
							else {

								old = this.sortedInterfaceList.get(k);
								old.update(interphace); // update the existing object 
							}
						}
						index++;
					}
					// Inserted positions are reported as runs of consecutive indexes, each posted
					// to the Swing event thread. For example, 4, 5, 6, 9, 10 gives one event for
					// 4..6 and one for 9..10.
					if (insertedCount > 0 && changedIndexs != null && tempInfArray != null) {

						// find the first run of consecutive inserted indexes
						for (k = 1; k < insertedCount && changedIndexs[k] == changedIndexs[k - 1] + 1; k++) {
							;
						}
						
						// now tell the listeners about the first run of added interfaces
						final Interface[] tempInfArray_final = tempInfArray;
						final int index0 = changedIndexs[0];
						final int index1 = changedIndexs[k - 1];
						
						SwingUtilities.invokeLater(() ->
							this.fireIntervalAdded(this, index0, index1,
									tempInfArray_final));
						
						// then about each further run of consecutive indexes
						if (k < insertedCount) {

							
							while (k < insertedCount) {

								final int index0_local = changedIndexs[k];
								final Interface[] localArray = new Interface[insertedCount - k];
								int localCount = 0;

								localArray[localCount++] = tempInfArray[k];
								k++;
								for (; k < insertedCount && changedIndexs[k] == changedIndexs[k - 1] + 1; k++) {
									localArray[localCount++] = tempInfArray[k];
								}
								final int index1_local = changedIndexs[k - 1];
								SwingUtilities.invokeLater(() ->
									this.fireIntervalAdded(this, index0_local, index1_local, localArray));
							}
						}
					}
				}
			}
			// pass the response on to the final Listener if any
			if (this.finalListener != null) {

				// The final listener receives the typed list in place of the raw value.
				if (updatingList != null)
					event.setValue(updatingList);
				finalListener.handleKaliResponse(event);
			}
		}// handleKaliResponse()


		private void checkUpdatedInterface(Interface interphace, KEYSEARCH_INFO search)
		{
			if (! this.sortedInterfaceList.jam(interphace, search)) {
				// was already existing: needs some content update
			
				Interface old = this.sortedInterfaceList.get(search.getInsertIndex());

				// override the existing object with the
				// new state.
				old.update(interphace);
			}
		}


		private void tryRemoveInterface(Interface newIface, KEYSEARCH_INFO search)
		{
			int index = this.sortedInterfaceList.indexOfObject2(newIface, search);
			if (index >= 0) {
				this.sortedInterfaceList.remove(index);
			}
		}


		private boolean tryRemoveInterface(String ifaceId)
		{
			boolean removed = false;
			int index = this.sortedInterfaceList.indexOfOject2(ifaceId, -1, 0, null);
			if (index >= 0) {
				removed = this.sortedInterfaceList.remove(index);
			}
			return removed;
		}


		private KaliUpdate lastUpdateEvt = null;

		private boolean filterRepeats(KaliUpdate event)
		{
			boolean result;
					
			// Only an update equal to the immediately preceding one is dropped.
			if (this.lastUpdateEvt != null && this.lastUpdateEvt.equals(event)) {
				result = true;
			}
			else {
				this.lastUpdateEvt = event;
				result = false;
			}
			return result;
		}


		@SuppressWarnings("unchecked")
		public final void handleKaliUpdate(KaliUpdate evt)
		{
			// ignore an event equal to the previous one

			if (filterRepeats(evt)) {
				return;
			}
			
			int type = evt.getType();
			List<Interface> list;
			Object value = evt.getValue();
			
			list = (List<Interface>) toListOf(value, Interface.class);
			
			// Changes and additions are merged into the list; the changed interfaces travel to the
			// listeners in the array.
			if (type == KaliUpdate.INTERFACE_CHANGE || type == KaliUpdate.INTERFACE_ADD) {

				if (list != null) {
					Interface[] tempInfArray;
					KEYSEARCH_INFO search = KEYSEARCH_INFO.getInst();
					int k;
					
					tempInfArray = new Interface[list.size()];
					for (k = 0; k < tempInfArray.length; k++) {
						checkUpdatedInterface(list.get(k), search);
						tempInfArray[k] = list.get(k);
					}
					fireContentsChanged(this, 0, k-1, tempInfArray);
				}
			}
			else if (type == KaliUpdate.INTERFACE_REMOVE) {
				
				if (list != null) {
					
					KEYSEARCH_INFO search = KEYSEARCH_INFO.getInst();
					Interface[] tempInfArray = new Interface[list.size()];
					int k = 0;
					for (Interface interphace: list) {
						tryRemoveInterface(interphace, search);
						tempInfArray[k++] = interphace;						
					}
					fireContentsChanged(this, 0, k-1, tempInfArray);
				}
				else if (value != null && !(value instanceof List)) {
					
						// A removal may carry a single id instead of a list; its text is used as
						// the key.
						String ifaceName = value.toString();
						tryRemoveInterface(ifaceName);
					}
				}
		}


		public String toString()
		{
			return sortedInterfaceList.toString();
		}


	}
	

	/**
	 * Holds values that only some interfaces have, stored in gInterfacedetailsMap by interface id.
	 * Rates are hundredths of a percent held in shorts. Each direction's three alert levels are
	 * packed two bits apiece into one byte: bits 0-1 utilization, 2-3 errors, 4-5 discards.
	 */
	private static class InterfaceDetails
	{
		private static short MAX_SCALED_PERCENT = ((100 * 100));
		private static short MAX_SCALED_MULTI = 1000;
		private static byte UTILIZATION_LEVEL_MASK = 3;
		
		private static byte ERROR_LEVEL_MASK = (byte)(3 << 2);
		private static byte DISCARDS_LEVEL_MASK = (byte)(3 << 4);
		private String alias = "";
		private String type = "";
		private String ipaddress = "";
		private String startVertexID = "";
		private String endVertexID = "";
		private long txSpeed = 0;
		private long rxSpeed = 0;
		private int vlan = 0;
		private short errorRate = 0;
		private short utilization = 0;
		private short discardsRate = 0;
		private short errorsPerMin = 0;
		private short discardsPerMin = 0;

		private short inErrorRate = 0;
		private short inUtilization = 0;
		private short inDiscardsRate = 0;
		private short inErrorsPerMin = 0;
		private short inDiscardsPerMin = 0;

		private short outErrorRate = 0;
		private short outUtilization = 0;
		private short outDiscardsRate = 0;
		private short outErrorsPerMin = 0;
		private short outDiscardsPerMin = 0;
		private byte aggrUED_alertlevels = 0;
		private byte inUED_alertlevels = 0;
		private byte outUED_alertlevels = 0;

		private InterfaceDetails()
		{
			// empty
		}


		private InterfaceDetails(String ali, String kind, long tx, long rx, int vlanID)
		{
			super();
			alias = ali;
			type = kind;
			txSpeed = tx;
			rxSpeed = rx;
			vlan = vlanID;
			ipaddress = "";
		}
		

		public final float getErrorRate()
		{
			return scaledPercentToFloat(errorRate);
		}


		public final void setErrorRate(float r)
		{
			errorRate = storeFloatRateAsShort(r);
		}


		public final float getInErrorRate()
		{
			return scaledPercentToFloat(inErrorRate);
		}


		public final void setInErrorRate(float r)
		{
			inErrorRate = storeFloatRateAsShort(r);
		}


		public final float getOutErrorRate()
		{
			return scaledPercentToFloat(outErrorRate);
		}


		public final void setOutErrorRate(float r)
		{
			outErrorRate = storeFloatRateAsShort(r);
		}


		public final float getDiscardsRate()
		{
			return scaledPercentToFloat(discardsRate);
		}


		public final void setDiscardsRate(float r)
		{
			discardsRate = storeFloatRateAsShort(r);
		}


		public final float getInDiscardsRate()
		{
			return scaledPercentToFloat(inDiscardsRate);
		}


		public final void setInDiscardsRate(float r)
		{
			inDiscardsRate = storeFloatRateAsShort(r);
		}


		public final float getOutDiscardsRate()
		{
			return scaledPercentToFloat(outDiscardsRate);
		}


		public final void setOutDiscardsRate(float r)
		{
			outDiscardsRate = storeFloatRateAsShort(r);
		}


		public final float getUtilization()
		{
			return scaledPercentToFloat(utilization);
		}


		public final void setUtilization(float r)
		{
			utilization = storeFloatRateAsShort(r);
		}


		public final float getInUtilization()
		{
			return scaledPercentToFloat(inUtilization);
		}


		public final void setInUtilization(float r)
		{
			inUtilization = storeFloatRateAsShort(r);
		}


		public final float getOutUtilization()
		{
			return scaledPercentToFloat(outUtilization);
		}


		public final void setOutUtilization(float r)
		{
			outUtilization = storeFloatRateAsShort(r);
		}


		/**
		 * Values are stored as given, so rates must already be in hundredths of a percent. The
		 * cast to short keeps only the low 16 bits of larger values.
		 */
		private void setAggregateParams5(int[] values)
		{
			if (values != null && values.length >= 5) {
				this.utilization = (short) values[0];
				this.errorRate = (short) values[1];
				this.discardsRate = (short) values[2];
				this.errorsPerMin = (short) values[3];
				this.discardsPerMin = (short) values[4];
			}
		}


		private void setReceivedParams5(int[] values)
		{
			if (values != null && values.length >= 5) {
				this.inUtilization = (short) values[0];
				this.inErrorRate = (short) values[1];
				this.inDiscardsRate = (short) values[2];
				this.inErrorsPerMin = (short) values[3];
				this.inDiscardsPerMin = (short) values[4];
			}
		}


		private void setTransmittedParams5(int[] values)
		{
			if (values != null && values.length >= 5) {
				this.outUtilization = (short) values[0];
				this.outErrorRate = (short) values[1];
				this.outDiscardsRate = (short) values[2];
				this.outErrorsPerMin = (short) values[3];
				this.outDiscardsPerMin = (short) values[4];
			}
		}


		void setUtilAlertLevel(byte level)
		{
			this.aggrUED_alertlevels = (byte) ((this.aggrUED_alertlevels & ~UTILIZATION_LEVEL_MASK) | (level & UTILIZATION_LEVEL_MASK));
		}


		byte getUtilAlertLevel() 
		{
			return (byte) (this.aggrUED_alertlevels & UTILIZATION_LEVEL_MASK);
		}

		
		void setErrorAlertLevel(byte level)
		{
			this.aggrUED_alertlevels = (byte) ((this.aggrUED_alertlevels & ~ERROR_LEVEL_MASK) | ((level & 3) << 2));
		}


		byte getErrorAlertLevel()
		{
			return (byte) ((this.aggrUED_alertlevels & ERROR_LEVEL_MASK) >> 2);
		}


		void setDiscardsAlertLevel(byte level)
		{
			this.aggrUED_alertlevels = (byte) ((this.aggrUED_alertlevels & ~DISCARDS_LEVEL_MASK) | ((level & 3) << 4));
		}

		
		byte getDiscardsAlertLevel()
		{
			return (byte) ((this.aggrUED_alertlevels & DISCARDS_LEVEL_MASK) >> 4);
		}

		void setInUtilAlertLevel(byte level)
		{
			this.inUED_alertlevels = (byte) ((this.inUED_alertlevels & ~UTILIZATION_LEVEL_MASK) | (level & UTILIZATION_LEVEL_MASK));
		}


		byte getInUtilAlertLevel()
		{
			return (byte) (this.inUED_alertlevels & UTILIZATION_LEVEL_MASK);
		}


		void setInErrorAlertLevel(byte level)
		{
			this.inUED_alertlevels = (byte) ((this.inUED_alertlevels & ~ERROR_LEVEL_MASK) | ((level & 3) << 2));
		}


		byte getInErrorAlertLevel()
		{
			return (byte) ((this.inUED_alertlevels & ERROR_LEVEL_MASK) >> 2);
		}


		void setInDiscardsAlertLevel(byte level)
		{
			this.inUED_alertlevels = (byte) ((this.inUED_alertlevels & ~DISCARDS_LEVEL_MASK) | ((level & 3) << 4));
		}


		byte getInDiscardsAlertLevel()
		{
			return (byte) ((this.inUED_alertlevels & DISCARDS_LEVEL_MASK) >> 4);
		}


		void setOutUtilAlertLevel(byte level)
		{
			this.outUED_alertlevels = (byte) ((this.outUED_alertlevels & ~UTILIZATION_LEVEL_MASK) | (level & UTILIZATION_LEVEL_MASK));
		}



		byte getOutUtilAlertLevel()
		{
			return (byte) (this.outUED_alertlevels & UTILIZATION_LEVEL_MASK);
		}
		

		void setOutErrorAlertLevel(byte level)
		{
			this.outUED_alertlevels = (byte) ((this.outUED_alertlevels & ~ERROR_LEVEL_MASK) | ((level & 3) << 2));
		}


		byte getOutErrorAlertLevel()
		{
			return (byte) ((this.outUED_alertlevels & ERROR_LEVEL_MASK) >> 2);
		}


		void setOutDiscardsAlertLevel(byte level)
		{
			this.outUED_alertlevels = (byte) ((this.outUED_alertlevels & ~DISCARDS_LEVEL_MASK) | ((level & 3) << 4));
		}


		byte getOutDiscardsAlertLevel()
		{
			return (byte) ((this.outUED_alertlevels & DISCARDS_LEVEL_MASK) >> 4);
		}


		private void setAlertLevels9(int[] levels)
		{
			// Replaces whole bytes, masking each level to two bits. For example, {2, 1, 3} packs
			// to 2 | 1 << 2 | 3 << 4 = 54. The caller's array is modified in place. With fewer
			// than 6 or 9 entries, the inbound or outbound byte is left unchanged.
			if (levels != null) {

				if (levels.length >= 3) {
					// first the aggregate
					levels[0] &= 3;
					levels[1] = (levels[1] & 3) << 2;
					levels[2] = (levels[2] & 3) << 4;
					this.aggrUED_alertlevels = (byte) (levels[0] | levels[1] | levels[2]);

					if (levels.length >= 6) {
						// inbound UDE levels
						levels[3] &= 3;
						levels[4] = (levels[4] & 3) << 2;
						levels[5] = (levels[5] & 3) << 4;
						this.inUED_alertlevels = (byte) (levels[3] | levels[4] | levels[5]);
					}
					if (levels.length >= 9) {
						// outbound UDE levels
						levels[6] &= 3;
						levels[7] = (levels[7] & 3) << 2;
						levels[8] = (levels[8] & 3) << 4;
						this.outUED_alertlevels = (byte) (levels[6] | levels[7] | levels[8]);
					}
				}
			}
		}


		/**
		 *  Sets the Start Vertex for this Edge to start.
		 */
		void setStartVertex(String start)
		{
			// Null or empty input keeps the previous vertex, so it cannot be cleared here. Only a
			// value starting with a space is trimmed, and then at both ends.
			if (start != null && !start.isEmpty()) {
				startVertexID = start;

				if (startVertexID.length() > 0 && Character.isSpaceChar(startVertexID.charAt(0)))
						startVertexID = startVertexID.trim();
			}
		}


		/**
		 *  Sets the End Vertex for this Edge to end.
		 */
		void setEndVertex(String end)
		{
			if (end != null && !end.isEmpty()) {
				endVertexID = end;

				if (endVertexID.length() > 0 && Character.isSpaceChar(endVertexID.charAt(0)))
						endVertexID = endVertexID.trim();
			}
		}
		

		@Override
		public final int hashCode()
		{
			// Uses only the alias, which equals also compares, so equal details have equal hashes.
			return java.util.Objects.hash(this.alias);
		}
		


		/**
		 * Returns true iff other is an InterfaceDetails object that is the same as this one.
		 * Compares only the alias, the rates, the per minute counts and the alert levels.
		 * @param object the object to compare this InterfaceDetails against.
		 * @return boolean true iff object is equal to this object..
		 */
		@SuppressWarnings("boxing")
		@Override
		public final boolean equals(Object object)
		{
			if (object == this) {
				return true;
			}

			if ((object instanceof InterfaceDetails)) {
				
				InterfaceDetails that = (InterfaceDetails) object;

				return (Objects.equals(this.alias, that.alias)
						&& this.errorRate == that.errorRate && this.utilization == that.utilization
						&& this.discardsRate == that.discardsRate
						&& this.errorsPerMin == that.errorsPerMin
						&& this.discardsPerMin == that.discardsPerMin
						&& this.inErrorRate == that.inErrorRate
						&& this.inUtilization == that.inUtilization
						&& this.inDiscardsRate == that.inDiscardsRate
						&& this.inErrorsPerMin == that.inErrorsPerMin
						&& this.inDiscardsPerMin == that.inDiscardsPerMin
						&& this.outErrorRate == that.outErrorRate
						&& this.outUtilization == that.outUtilization
						&& this.outDiscardsRate == that.outDiscardsRate
						&& this.outErrorsPerMin == that.outErrorsPerMin
						&& this.outDiscardsPerMin == that.outDiscardsPerMin
						&& this.aggrUED_alertlevels == that.aggrUED_alertlevels
						&& this.inUED_alertlevels == that.inUED_alertlevels
						&& this.outUED_alertlevels == that.outUED_alertlevels);
			}
			return false;
		}
		
		/**
		 * Stores a percentage as hundredths of a percent.
		 * @param f the percentage
		 * @return the scaled value
		 */
		private static short storeFloatRateAsShort(float f)
		{
			// Rounds to the nearest hundredth. For example, 12.346 gives (5 + 12346) / 10 = 1235,
			// read back as 12.35. Values below 0.005 store 0, and values from 99.995 on store
			// 10000, which also keeps the result inside short range.
			if (f < 0.005f)
				return 0;

			if (f >= 99.995f)
				return MAX_SCALED_PERCENT;
			int r = (5 + (int) (f * MAX_SCALED_MULTI)) / 10;
			
			return (short)r;
		}



		private static float scaledPercentToFloat(short s)
		{
			// Anything at or above 10000 reads as 100, and negatives read as 0.
			if (s <= 0)
				return 0.0f;
			if (s >= MAX_SCALED_PERCENT)
				return 100.0f;
			return s / 100.0f;
		}
	}



	/**
	 * Returns true if the interface name is unique among the interfaces of the
	 * specified map. The caller should pass a maxSearch parameter that is small
	 * enough to ensure the method will not take an overly long time.
	 *
	 * @param mapID the map in which the interface exists.
	 * @param ifaceName the name of the interface.
	 * @param maxSearch the maximum number of interfaces to search for duplicates.
	 *
	 * @return <code>true</code> if the interface name is unique, or
	 *         <code>false</code> if more than one interface has the same name.
	 */
	public static boolean isInterfaceNameUnique(String mapID, 
			String ifaceName, int maxSearch)
	{
		HashSortedList<Interface> list = getCachedInterfaceList(mapID);
		
		int foundCount = 0;

		// Only the first maxSearch entries are checked, and the loop stops at the second match. A
		// name not found at all counts as unique, and a null name throws.
		synchronized (list) {
			int count = Math.min(maxSearch, list.size());

			for (int k = 0; k < count && foundCount < 2; k++) {
				
				Interface iface = list.get(k);
				
				if (iface.getName() != null && ifaceName.equals(iface.getName())) {
					foundCount++;
				}
			}
		}
		return foundCount <= 1;
	}

	/**
	 * @param edgeId
	 * @return interface attached to Edge or null.
	 */
	public static Interface findInterfaceByEdge(String mapID, String edgeId)
	{
		HashSortedList<Interface> list = getCachedInterfaceList(mapID);
		
		if (edgeId != null && !edgeId.isEmpty() && 
				list != null && list.size() > 0) {
			
			Interfaces.EdgeIdQualifier qualifier = Interfaces.EdgeIdQualifier.getInst();
			qualifier.setEdgeId(edgeId);
			
			int index = list.firstIndexOfQualified(0, qualifier);
			if (index >= 0)
				return list.get(index);
		}
		return null;
	}
	
	

	private static final String DEFAULT_INF_LIST = "def_inf_list";

	private static final HashMap<String, HashSortedList<Interface>> CACHED_INTERACE_LIST_MAP = new HashMap<>();


	public static HashSortedList<Interface> getCachedInterfaceList(String mapID)
	{
		// Any id is reduced to its cache key: the text up to the first '-' plus two characters,
		// the length of INTERFACE_ID_PREFIX. "M-L-eth0" gives "M-L". Text with no usable '-' gets
		// the prefix appended, so "M" gives "M-L". Null or empty ids share one default list.
		if (mapID != null && !mapID.isEmpty()) {
			int k = mapID.indexOf(INTERFACE_ID_SEPARATOR);
			if (k > 0 && k + 2 < mapID.length()) {
				
				// keep the map id with the interface id prefix
				mapID = mapID.substring(0, k + INTERFACE_ID_PREFIX.length());
			}
			else {
				mapID += INTERFACE_ID_PREFIX;
			}
		}
		
		// avoid concurrent access in the following map ops
		synchronized (CACHED_INTERACE_LIST_MAP) {
			HashSortedList<Interface> list;
			
			if (mapID != null && !mapID.isEmpty()) {

				if (CACHED_INTERACE_LIST_MAP.containsKey(mapID)) {

					list = CACHED_INTERACE_LIST_MAP.get(mapID);
				}
				else {
					list = new HashSortedList<Interface>(mapID);
					CACHED_INTERACE_LIST_MAP.put(mapID, list);
				}
			}
			else {
				if (CACHED_INTERACE_LIST_MAP.containsKey(DEFAULT_INF_LIST)) {

					list = CACHED_INTERACE_LIST_MAP.get(DEFAULT_INF_LIST);
				}
				else {
					list = new HashSortedList<Interface>("");
					CACHED_INTERACE_LIST_MAP.put(DEFAULT_INF_LIST, list);
				}
			}
			return list;
		}
	}
	
	
	/**
	 * Empties and removes the cached interface list of a closed map.
	 * @param mapID the id of the map, without the interface id prefix
	 */
	public static void onMapCloseCachedList(String mapID)
	{
		// avoid concurrent access in the following map ops
		synchronized (CACHED_INTERACE_LIST_MAP) {
			
			// Expects the bare map id. The list is emptied before it is dropped, so holders of it,
			// such as InterfaceList models, see it empty.
			String key = mapID + INTERFACE_ID_PREFIX;			
			if (CACHED_INTERACE_LIST_MAP.size() > 0 && CACHED_INTERACE_LIST_MAP.containsKey(key)) {
				final HashSortedList<Interface> list = CACHED_INTERACE_LIST_MAP.get(key);
				list.removeAll();
				CACHED_INTERACE_LIST_MAP.remove(key);
			}
		}
	}
	
	/**
	 * get a cached interface by its id, from the list of mapID or else from the
	 * list of the map id contained in the interface id.
	 * @param id the interface id: map id + '-' + interface name
	 * @return the cached interface or null
	 */
	public static Interface findCachedInterface(String mapID, Object id)
	{		
		// When a map id is given, its list answers alone, even with null. The id's own map prefix
		// is used only when mapID is null or empty.
		if (mapID != null && !mapID.isEmpty()) {
			HashSortedList<Interface> list = getCachedInterfaceList(mapID);
			if (list != null)
				return list.findObject(id);
		}				
		// check whether the id String contains a map Id prefix
		if (id != null){
			
			String idStr = id.toString();
			int k = idStr.lastIndexOf(Interface.INTERFACE_ID_SEPARATOR);
			if (k > 0) {				
				HashSortedList<Interface> list = getCachedInterfaceList(idStr);
				if (list != null)
					return list.findObject(id);
			}
		}
		return null;
	}
	
	
	/**
	 * Returns the cached interface with the given id, updated with the given values,
	 * or creates and caches a new one.
	 * @param id the interface id: map id + '-' + interface name
	 */
	public static synchronized Interface getCachedInterface5(Object id, String eID, String nom,
			                 int _ifIndex, String desc)
	{
		// The id text doubles as the map id, so it must carry the map prefix. findObject2 leaves
		// the insert position in search and add3 uses it, so the list must not change in between;
		// these factory methods share the class lock.
		HashSortedList<Interface> list = Interface.getCachedInterfaceList(id.toString());

		KEYSEARCH_INFO search = KEYSEARCH_INFO.getInst();
		Interface iface = list.findObject2(id, search);
		
		// Existing interfaces take only the values that are given: null text and a negative index
		// keep what is stored.
		if (iface != null) {
		    if (nom != null && !nom.equals(iface.name)) {
		    	iface.setName(nom);
		    }
			if (_ifIndex >= 0 && iface.ifIndex != _ifIndex) {
				iface.setIndex(_ifIndex);
			}
			if (desc != null && !desc.equals(iface.description)) {
			    iface.setDescription(desc);
			}
			if (eID != null && !eID.isEmpty()) {
				iface.updateEdgeID(eID);
			}
		}
		else {

			iface = new Interface(id, eID, nom, _ifIndex, desc);
			list.add3(iface, search);
		}
		return iface;
	}
	
	
	/**
	 * Removes an interface from the interface cache.
	 * @param iface
	 * @return true if the interface was cached
	 */
	public static synchronized boolean removeCachedInterface(Interface iface)
	{
		HashSortedList<Interface> list = getCachedInterfaceList(iface.getID().toString());
		int index = list.indexOfObject(iface);
		
		if (index >= 0) {
			list.remove(index);
		}
		
		return (index >= 0);
	}
	
	
	/**
	 * Returns the cached interface with the given id from the list of mapID, updated
	 * with the given values, or creates and caches a new one.
	 * @param id the interface id: map id + '-' + interface name
	 */
	public static synchronized Interface getCachedInterface9(String mapID, Object id, String eID,
			String nom, String start, String end, 
						int ifIndex, String desc, String state)
	{
		HashSortedList<Interface> list = getCachedInterfaceList(mapID);

		KEYSEARCH_INFO search = KEYSEARCH_INFO.getInst();
		Interface iface = list.findObject2(id, search);
		
		if (iface != null) {

		    if (nom != null && !nom.equals(iface.name)) {
		    	iface.setName(nom);
		    }
			if (ifIndex >= 0 && iface.ifIndex != ifIndex) {
				iface.setIndex(ifIndex);
			}
			if (desc != null && !desc.equals(iface.description)) {
			    iface.setDescription(desc);
			}
			if (start != null && !start.equals(iface.getStartVertex())) {
			    iface.setStartVertex(start);
			}
			if (end != null && !end.equals(iface.getEndVertex())) {
			    iface.setEndVertex(end);
			}
			// Unknown state text is ignored by setStatus(String).
			if (state != null) {
				iface.setStatus(state);
			}
			if (eID != null && !eID.isEmpty()) {
				iface.updateEdgeID(eID);
			}
		}
		else {

			iface = new Interface(id, eID, nom, start, end, ifIndex, desc, state);
			list.add3(iface, search);
		}
		return iface;
	}
	
	
	/**
	 * Returns the cached interface with the given id, updated with all the given
	 * values, or creates and caches a new one.
	 * @param id the interface id: map id + '-' + interface name
	 */
	public static synchronized Interface getCachedInterface14(Object id, String eID, String nom,
			                    String start, String end, int ifIndex, String desc, String state,
			                    String ali, String kind, long tx, long rx, int vlanID, boolean visible)
	{   
		HashSortedList<Interface> list = getCachedInterfaceList(id.toString());

		KEYSEARCH_INFO search = KEYSEARCH_INFO.getInst();
		Interface iface = list.findObject2(id, search);
		
		if (iface != null) {

		    if (nom != null && !nom.equals(iface.name)) {
		    	iface.setName(nom);
		    }
			if (ifIndex >= 0 && iface.ifIndex != ifIndex) {
				iface.setIndex(ifIndex);
			}
			if (desc != null && !desc.equals(iface.description)) {
			    iface.setDescription(desc);
			}
			if (start != null && !start.equals(iface.getStartVertex())) {
			    iface.setStartVertex(start);
			}
			if (end != null && !end.equals(iface.getEndVertex())) {
			    iface.setEndVertex(end);
			}
			if (state != null) {
				iface.setStatus(state);
			}
			if (ali != null && !ali.equals(iface.getAlias())) {
				iface.setAlias(ali);
			}
			if (kind != null && ! kind.equals(iface.getType())) {
				iface.setType(kind);
			}
			// Negative speeds and a negative VLAN keep the stored values.
			if (tx >= 0 && tx != iface.getTXSpeed()) {
				iface.setTXSpeed(tx);
			}
			if (rx >= 0 && rx != iface.getRXSpeed()) {
				iface.setRXSpeed(rx);
			}
			if (vlanID >= 0 && vlanID != iface.getVLAN()) {
				iface.setVLAN(vlanID);
			}
			// Visibility is always applied, since a boolean cannot mark it as absent; hiding also
			// sets NOT_POLLING.
			iface.setVisible(visible);
			if (eID != null && !eID.isEmpty()) {
				iface.updateEdgeID(eID);
			}
		}
		else {
			iface = new Interface(id, eID, nom, start, end, ifIndex, desc, state, ali, kind, tx, rx, vlanID,
					visible);
			list.add3(iface, search);
		}
		return iface;
	}
	
	
}// Interface class
