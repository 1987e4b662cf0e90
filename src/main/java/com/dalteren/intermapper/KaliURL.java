/*
 * Describes an intermapper server as a service URL that can write itself as a <server> XML
 * element. It also holds a shared local-host URL. Its address comes from the im.server.address
 * property. Its port comes from the im.server.port property, else the console_port preference,
 * else IMConnection.DEFAULT_PORT.
 */
package com.dalteren.intermapper;

import com.dalteren.CUtils;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.slp.ServiceURL;

import java.io.IOException;
import java.io.Writer;
import java.util.prefs.Preferences;

public class KaliURL extends ServiceURL 
{
	public static final String KALI_PROTOCOL = "intermapper";
	public static final String KALI_SERVICE = "service:" + KALI_PROTOCOL;
	
	public static final String SAMEHOST = "$SAMEHOST$";
	
	public KaliURL(String a_name, String a_address, int a_port, boolean a_startILP, boolean a_userProvided) 
	{
		// Name, address and port are combined with KALI_SERVICE into the service URL string.
		super(createURL(KALI_SERVICE, a_name, a_address, a_port), a_startILP,
				a_userProvided);
	}

	public String getURL()
	{
		return null;
	}
	
	// Writes this server as a <server> XML element
	public void writeXML( Writer out ) throws IOException
	{
		out.write("<server>\n\t<address>");
		out.write(address);
		out.write("</address>\n");
		// The port element is written only for positive ports. The name is escaped with escapeURL,
		// while the address is written unchanged.
		if( port > 0 )
		{
			out.write("\t<port>");
			out.write(String.valueOf(port));
			out.write("</port>\n");
		}
		if( name != null )
		{
			out.write("\t<name>");
			out.write(CUtils.escapeURL(name));
			out.write("</name>\n");
		}
		out.write("</server>\n");
	}
	
	/*
	 * KaliURL.LOCALHOST specifies a KaliURL that may be used to connect to the local
	 * server.
	 */
	private static final String LOCALHOST_ADDRESS;
	private static KaliURL LOCALHOST;
	static
	{
		String address = System.getProperty("im.server.address", "127.0.0.1");
		if( address == null || address.trim().length() == 0 )
			address = "127.0.0.1";
		// LOCALHOST_ADDRESS must be assigned before initLocalHostURL runs, because the
		// LocalHostURL constructor reads it.
		LOCALHOST_ADDRESS = address;
		initLocalHostURL();
	}
	
	public static void setLocalHostPort( int port )
	{
		// A new URL is built only when none exists or the port differs, so setting the same port
		// keeps the current instance.
		if( LOCALHOST == null || LOCALHOST.getPort() != port )
			LOCALHOST = new LocalHostURL(port);
	}
	
	public static int getLocalHostPort()
	{
		if( LOCALHOST == null )
			initLocalHostURL();
		return LOCALHOST.getPort();
	}
	
	public static KaliURL getLocalHost()
	{
		if( LOCALHOST == null )
			initLocalHostURL();
		return LOCALHOST;
	}
	
	private static void initLocalHostURL()
	{
		// The port comes from the im.server.port system property, otherwise from the
		// console_port preference. If neither is set, we default to 8181
		int port = -1;
		// A value that isn't a number, such as "abc", gives -1, and a value of zero or less also
		// falls through to the preference.
		String portStr = System.getProperty("im.server.port", null);
		if( portStr != null )
		{
			try
			{
				port= Integer.parseInt(portStr);
			}
			catch( NumberFormatException nfe )
			{
				port = -1;
			}
		}
		if( port <= 0 )
			port = Preferences.userRoot().node("/com/dalteren").getInt("console_port", IMConnection.DEFAULT_PORT);
		setLocalHostPort(port);
	}
	
	private static class LocalHostURL extends KaliURL
	{
		LocalHostURL(int port)
		{
			// The name comes from the imremote.localhost property, defaulting to "localhost". The
			// URL is marked user-provided, and startILP is false.
			super( System.getProperty("imremote.localhost","localhost"), LOCALHOST_ADDRESS, port, false, true);
		}
		
		public void setName( String s )
		{
			// The local host name cannot be changed
		}
	}
}
