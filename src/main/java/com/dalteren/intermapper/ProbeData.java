/*
 * Holds one probe's port and SNMP credentials along with a set of parameter values keyed by
 * ProbeParameterData, and writes them out as XML. The parameter map and the key list are created
 * together on the first add or set, so both stay null until then. Each added key's needsResolving
 * flag is ORed into resolveAtRuntime, which never returns to false. Lookups by string compare
 * against the parsed key names, ignoring case, while toXML writes each key's raw definition.
 */
package com.dalteren.intermapper;

import com.dalteren.CUtils;
import com.dalteren.util.EmptyIterator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ProbeData
{
	public final Object probeID;
	public final int port;
	
	public final String SNMPversion;	// maybe null
	public final String community;		// maybe null
	public final String userName;		// maybe null
	public final String authProtocol;	// maybe null
	public final String authPassword;	// maybe null
	public final String privProtocol;	// maybe null
	public final String privPassword;	// maybe null

	protected java.util.Map<Object, Object>	parameters;	// Map of {ProbeParameterData->value}
	/**
	 * Keeps insertion order for getParameterKeys; addParameter appends even when the key is
	 * already in the map, so this list can hold a key twice while the map keeps one entry.
	 */
	protected List<Object>				keys;		// List of ProbeParameterData
	protected boolean			resolveAtRuntime = false;

	
	public ProbeData(Object ID, String p)
	{
		this(ID, p, null, null, null, null, null, null, null);
	}
	
	public ProbeData(Object ID, String p, String snmpCommunity, 
		String snmpVer, String user, String authproto, String authpass,
		String privproto, String privpass)
	{
		probeID = ID;
		
		SNMPversion = snmpVer;
		community = CUtils.sanitizeCSVString(snmpCommunity);
		userName = CUtils.sanitizeCSVString(user);
		authProtocol = authproto;
		authPassword = authpass;
		privProtocol = privproto;
		privPassword = privpass;
		
		// The port falls back to 0 when p is null or not an integer, so "161" gives 161 but "snmp"
		// gives 0, and toXML then leaves out the port attribute.
		int n = 0;
		if(p != null)
		{
			try {
				n = Integer.parseInt(p);
			} catch (NumberFormatException e) {}	// Ignore Exception and foregoe setting Port.
		}
		port = n;
	}

	public Object getProbeID()
	{ return probeID; }

	public void addParameter(ProbeParameterData param, Object value)
	{
		if (parameters == null) {
			parameters = new HashMap(10);
			keys = new LinkedList();
		}
		parameters.put(param, value);
		keys.add(param);
		
		resolveAtRuntime |= param.needsResolving();
	}

	/**
	 * Returns the parameter Object associated with the String paramStr
	 */
	public Object getParameter(String paramStr)
	{
		if (parameters != null && parameters.size() > 0)
		{
			Object key;
			Iterator entries = parameters.entrySet().iterator();
			while (entries.hasNext())
			{
				java.util.Map.Entry entry = (java.util.Map.Entry)entries.next();
				Object localValue = entry.getValue();
				key = entry.getKey();
				if(key != null && key instanceof ProbeParameterData)
				{
					ProbeParameterData paramKey = (ProbeParameterData)key;
					// Matching uses the parsed name, not the ID, so a key defined as "^Host" has
					// the name "Host" and "host" finds it. If two keys share a name, HashMap
					// iteration order decides which value is returned.
					if(paramKey.getName().equalsIgnoreCase(paramStr))
						return localValue;
				}
			}	//while(entries.hasnext())
		}
		return null;
	}

	/**
	 * Sets the parameter associated with the String paramStr to Object value.
	 * If paramStr already exists as a different value, we over-write the old value.
	 * Else we create a new entry.
	 */
	public void setParameter(String paramStr, Object value)
	{
		if (parameters == null) {
			parameters = new HashMap(10);
			keys = new LinkedList();
		}

		Object key;
		ProbeParameterData paramKey;
		boolean foundKey = false;
		Iterator entries = parameters.entrySet().iterator();
		// Replacing the value of an existing key is not a structural change to the map, so the put
		// inside this loop does not disturb the iterator.
		while (entries.hasNext() && !foundKey )
		{
			java.util.Map.Entry entry = (java.util.Map.Entry)entries.next();
			Object localValue = entry.getValue();
			key = entry.getKey();
			if(key != null && key instanceof ProbeParameterData)
			{
				paramKey = (ProbeParameterData)key;
				if(paramKey.getName().equalsIgnoreCase(paramStr))	// Overwrite the old value.
				{
					if(localValue == null || !localValue.equals(value))
						parameters.put(paramKey, value);
					foundKey = true;
				}
			}
		}	//while(entries.hasnext())
		if(!foundKey)	// We need to create a new entry.
		{
			// paramStr is parsed as a full definition, so a name such as "Password*" creates an
			// obscured key named "Password". The new key is also appended to keys so that
			// getParameterKeys sees it.
			ProbeParameterData param = new ProbeParameterData(paramStr);
			parameters.put(param, value);
			keys.add(param);
			resolveAtRuntime |= param.needsResolving();
		}
	}

	/**
	 * Returns a map of {ProbeParameterData->value}.
	 */
	public java.util.Map<Object, Object> getParameters()
		{ return parameters; }

	public Iterator<Object> getParameterKeys()
	{ return keys == null ? new EmptyIterator() : keys.iterator(); }

	public boolean needsResolving()
		{ return resolveAtRuntime; }

	public String toXML()
	{
		StringBuilder buf = new StringBuilder(350);

		buf.append("<probedata id=\"").append(probeID);
		if(port > 0)
			buf.append("\" port=\"").append(port);

		if(community != null)
		{
			String local_community = CUtils.sanitizeCSVString(community);
			buf.append("\" community=\"").append(CUtils.escapeXML(local_community));
		}
		if(SNMPversion != null)
			buf.append("\" snmpver=\"").append(SNMPversion);

		if(userName != null)
		{
			String local_username = CUtils.sanitizeCSVString(userName);
			buf.append("\" username=\"").append(CUtils.escapeXML(local_username));
		}
		if(authProtocol != null)
			buf.append("\" authprotocol=\"").append(authProtocol);
		if(authPassword != null)
			buf.append("\" authpassword=\"").append(CUtils.escapeXML(authPassword));
		if(privProtocol != null)
			buf.append("\" privprotocol=\"").append(privProtocol);
		if(privPassword != null)
			buf.append("\" privpassword=\"").append(CUtils.escapeXML(privPassword));

		buf.append("\">");
					
		buf.append("<parameters>");
		if (parameters != null && !parameters.isEmpty())
		{
			Iterator entries = parameters.entrySet().iterator();
			while (entries.hasNext())
			{
				java.util.Map.Entry entry = (java.util.Map.Entry)entries.next();
				// String.valueOf on a key calls ProbeParameterData.toString, which gives the
				// unparsed ID with its flag characters. Entries come out in HashMap order, not in
				// the order of keys.
				buf.append("<param name=\"").append(CUtils.escapeXML(String.valueOf(entry.getKey()))).append("\">");
				
				Object value = entry.getValue();
				if (value != null)
					buf.append(CUtils.escapeXML(String.valueOf(value)));

				buf.append("</param>");
			}
		}
		buf.append("</parameters>");
		buf.append("</probedata>");

		return buf.toString();
	}


	@Override
	public String toString()
	{
		String str = super.toString();
		char space = ' ';
		char colon = ':';
		StringBuilder buff = new StringBuilder(str.length() + 33);
		// Produces the default Object form followed by " : " and the probe ID, for example
		// "ProbeData@1b6d3586 : 42".
		return buff.append(str).append(space).append(colon).append(space).append(probeID).toString()	;
	}

}
