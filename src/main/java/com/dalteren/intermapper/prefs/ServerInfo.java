package com.dalteren.intermapper.prefs;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Stores and manages server settings.
 */
public final class ServerInfo implements Cloneable
{

/**
 * The type of server.
 */
private final Object type;

/**
 * The URL of the server.
 */
private String URL;

/**
 * The port of the server.
 */
private int port;

/**
 * True if the server is to be enabled.
 */
private boolean open;

/**
 * True if the server accepts secure connections.
 */
private boolean secure;

/**
 * True if the server requires secure connections.
 */
private boolean secureRequired;

/**
 * The identifier of the log to use.
 */
private Object logID;

/**
 * The refresh rate.
 */
private short refresh = 0;

/**
 * The list of Access entries.
 */
private List<Access> accessList;


// ============================================================================
// INST METHOD : #ServerInfo(Object,boolean,String,String,boolean,Object)
// ============================================================================
/**
 * The class constructor.
 *
 * @param type The type of server.
 * @param open True if the server is to be enabled.
 * @param URL The URL of the server.
 * @param port The port of the server.
 * @param logID The identifier of the log to use.
 */
public ServerInfo(Object type, boolean open, String URL, String port,
	boolean secure, Object logID)
//=====================================
	{
	// The port must be numeric text, or Integer.parseInt throws NumberFormatException. Refresh
	// defaults to 0 and secureRequired to false.
	this(type, open, URL, Integer.parseInt(port), secure, logID);
	}

public ServerInfo(Object type, boolean open, String URL, String port,
	boolean secure, boolean secureRequired, Object logID, String refresh)
//===================================================================
	{
	// A null or empty refresh becomes 0. Integer.parseInt and Short.parseShort throw
	// NumberFormatException on non-numeric text. parseShort also throws on values outside -32768
	// to 32767, for example "40000".
	this(type, open, URL, Integer.parseInt(port), secure, secureRequired,
		logID, (refresh == null || refresh.isEmpty() ? 0 : Short.parseShort(refresh)));
	}

// ============================================================================
// INST METHOD : #ServerInfo(Object,boolean,String,int,boolean,Object)
// ============================================================================
/**
 * The class constructor.
 *
 * @param type The type of server.
 * @param open True if the server is to be enabled.
 * @param URL The URL of the server.
 * @param port The port of the server.
 * @param logID The identifier of the log to use.
 */
public ServerInfo(Object type, boolean open, String URL, int port,
	boolean secure, Object logID)
//=====================================
	{
	// Secure connections default to not required, and refresh defaults to 0.
	this(type, open, URL, port, secure, false, logID, (short) 0);
	}

public ServerInfo(Object type, boolean open, String URL, int port,
	boolean secure, boolean secureRequired, Object logID, short refresh)
//=================================================================
	{
	this.type = type;
	this.open = open;
	// A URL that is empty or only whitespace is stored as null, so getURL returns null for "  ".
	// Any other value is kept as given, surrounding spaces included.
	this.URL = ((URL != null) && (URL.trim().length() <= 0)) ? null : URL;
	this.port = port;
	this.secure = secure;
	this.secureRequired = secureRequired;
	// A log id whose toString is blank is likewise stored as null.
	this.logID = ((logID != null) && (logID.toString().trim().length() <= 0))
		? null : logID;
	this.refresh = refresh;
	}


// ============================================================================
// INST METHOD : #getType()
// ============================================================================
/**
 * Returns the type of server.
 *
 * @return The type of server.
 */
public Object getType()
//=====================
	{
	return type;
	}


// ============================================================================
// INST METHOD : #getURL()
// ============================================================================
/**
 * Returns the URL of the server.
 *
 * @return The URL of the server.  If not set, return null.
 */
public String getURL()
//====================
	{
	return URL;
	}


// ============================================================================
// INST METHOD : #setURL(String)
// ============================================================================
/**
 * Sets the URL of the server.
 *
 * @param URL The URL of the server.
 */
public void setURL(String URL)
//============================
	{
	// This setter stores the value exactly as given; blank values are not turned into null here.
	this.URL = URL;
	}


// ============================================================================
// INST METHOD : #isOpen()
// ============================================================================
/**
 * Returns if the server is to be enabled.
 *
 * @return The true/false flag indicating if the server is to be enabled.
 */
public boolean isOpen()
//=====================
	{
	return open;
	}


// ============================================================================
// INST METHOD : #setOpen(boolean)
// ============================================================================
/**
 * Sets the enabled/disabled flag.
 *
 * @param open The enabled/disabled flag value.
 */
public void setOpen(boolean open)
//===============================
	{
	this.open = open;
	}


// ============================================================================
// INST METHOD : #getPort()
// ============================================================================
/**
 * Returns the port of the server.
 *
 * @return The port of the server.
 */
public int getPort()
//==================
	{
	return port;
	}


// ============================================================================
// INST METHOD : #setPort(int)
// ============================================================================
/**
 * Sets the port of the server.
 *
 * @param port The port of the server.
 */
public void setPort(int port)
//===========================
	{
	this.port = port;
	}


// ============================================================================
// INST METHOD : #isSecure()
// ============================================================================
/**
 * Returns if the server is secure.
 *
 * @return The secure flag for the server.
 */
public boolean isSecure()
//=====================
	{
	return secure;
	}


// ============================================================================
// INST METHOD : #setSecure(boolean)
// ============================================================================
/**
 * Sets the server's secure flag.
 *
 * @param secure server secure flag.
 */
public void setSecure(boolean secure)
//===============================
	{
	this.secure = secure;
	}


// ============================================================================
// INST METHOD : #isSecureRequired()
// ============================================================================
/**
 * Returns if the server requires secure connections.
 *
 * @return The secureRequired flag for the server.
 */
public boolean isSecureRequired()
//=====================
	{
	return secureRequired;
	}


// ============================================================================
// INST METHOD : #setSecureRequired(boolean)
// ============================================================================
/**
 * Sets the server's secureRequired flag.
 *
 * @param secureRequired server secureRequired flag.
 */
public void setSecureRequired(boolean secureRequired)
//===============================
	{
	this.secureRequired = secureRequired;
	}

// ============================================================================
// INST METHOD : #getAccessList()
// ============================================================================
/**
 * Returns the access list to use when a connection request is made.
 * 
 * @return The list of Access entries.
 */
public List<Access> getAccessList()
//=================================
	{
	return accessList;
	}


// ============================================================================
// INST METHOD : #setAccessList(List<Access>)
// ============================================================================
/**
 * Sets the access list to use when a connection request is made.
 * 
 * @param accessList The access list.
 */
public void setAccessList(List<Access> accessList)
//==========================================
	{
	this.accessList = accessList;
	}
	

// ============================================================================
// INST METHOD : #getLog()
// ============================================================================
/**
 * Returns the identifier of the log to use.
 *
 * @return The identifier of the log to use.  If not set, return null.
 */
public Object getLog()
//====================
	{
	return logID;
	}
	

// ============================================================================
// INST METHOD : #setLog(Object)
// ============================================================================
/**
 * Sets the identifier of the log to use.
 *
 * @param logID The identifier of the log to use.
 */
public void setLog(Object logID)
//===============================
	{
	this.logID = logID;
	}


// ============================================================================
// INST METHOD : #getRefresh()
// ============================================================================
/**
 * Returns the refresh rate of the server.
 *
 * @return The refresh rate of the server.
 */
public short getRefresh()
//=======================
	{
	return refresh;
	}


// ============================================================================
// INST METHOD : #setRefresh(short)
// ============================================================================
/**
 * Sets the refresh rate of the server.
 *
 * @param refresh The refresh rate of the server.
 */
public void setRefresh(short refresh)
//===================================
	{
	this.refresh = refresh;
	}


// ============================================================================
// INST METHOD : #toXML()
// ============================================================================
/**
 * Returns the server settings as a String containing the XML encoded form of
 * the object.
 *
 * @return The XML String.
 */
public String toXML()
//===================
	{
	String accesslist;
	
	if (accessList != null) {
		// The capacities 150 per entry and 110 are only initial sizing hints; StringBuilder grows
		// as needed.
		StringBuilder list = new StringBuilder(accessList.size() * 150);
		for (Access access : accessList) {
			list.append(access.toXML());
		}
		// A null access list produces an empty accesslist element.
		accesslist = new String(list);
	} else {
		accesslist = "";
	}
	
	StringBuilder xml = new StringBuilder(accesslist.length() + 110);
	// A null log is written as an empty attribute. For example, kind "http", active, port 8080,
	// not secure, no log and refresh 0 give "<server kind='http' active='true' port='8080'
	// secure='false' log='' refresh='0'><accesslist></accesslist></server>".
	xml.append("<server kind='").append(type)
		.append("' active='").append(open)
		.append("' port='").append(port)
		.append("' secure='").append(secure)
		.append("' log='").append(logID == null ? "" : logID.toString())
		.append("' refresh='").append(refresh)
		.append("'><accesslist>");
	xml.append(accesslist);
	xml.append("</accesslist></server>");
	return new String(xml);
	}

/**
 * Returns a copy of this object with its own copy of the access list.
 */
public ServerInfo clone() {
	try {
		ServerInfo other = (ServerInfo) super.clone();
		// The clone gets its own LinkedList, so adding or removing entries does not affect the
		// original. The Access entries themselves are shared between the two objects, and a null
		// list stays null.
		if (accessList != null) {
			List<Access> list = new LinkedList<Access>();
			Iterator<Access> itr = accessList.iterator();
			while (itr.hasNext()) {
				list.add(itr.next());
			}
			other.accessList = list;
		}
		return other;
	} catch (CloneNotSupportedException e) {
		// The class implements Cloneable, so super.clone does not throw here and this null is not
		// reached.
		return null;
	}
}


	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder str = new StringBuilder(128);
		str.append("ServerInfo[")
			.append("URL="          ).append(URL          )
			.append(", port="       ).append(String.valueOf(port))
			.append(", open="       ).append(open         )
			.append(", secure="     ).append(secure       )
			.append(", secureRequired=").append(secureRequired)
			.append(", logID="      ).append(logID        )
			.append(", refresh="    ).append(  refresh    )
			.append(", access="     ).append(accessList   )
			.append(']');
			return new String(str);
	}

}
