/*
 * Parses an SLP service URL string with two regular expressions into a service type, host, port,
 * optional user and password, path, file name, anchor and a query-parameter map, and takes the
 * display name from the NAME parameter. All parsed parts are final except the name, the URL text,
 * a resolved IPv4 address and an expiry counter. setName rebuilds the URL text through createURL
 * and notifies any property listeners, which are attached lazily. Equality and hashing use only
 * address and port, while ordering compares the name first. For permanent entries that are not ILP
 * responses, a background AddressLookup fills in the IPv4 address after construction.
 */
package com.dalteren.slp;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.CUtils;
import com.dalteren.util.StringComparator;
import com.dalteren.util.ThreadPool;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Class <code>ServiceURL</code> is a wrapper-class for an SLP service URL.
 * </p>
 * 
 */
public class ServiceURL implements Comparable< ServiceURL >, BoundPropertyChanges
{
	/**
	 * Groups: 1 is the service type up to "//", 2 is the authority after "//", 3 is the path, 4 is
	 * a "#" part placed before the query, and 5 is the "?" query.
	 */
	public static final Pattern URI_PATTERN = Pattern.compile( "^([^/?#]+)(?://([^/?#]*))?([^?#]*)(?:#([^\\?]*))?(?:\\?([^#]*))?" );
	/**
	 * Groups: 1 is the user, 2 is the password, 3 is a host name or IPv4 address, 4 is a bracketed
	 * IPv6 address with an optional "%" zone, and 5 is the port digits.
	 */
	public static final Pattern USERINFO_PATTERN = Pattern.compile( "^(?:([^@:]*)?(?::([^@]*))?@)?(?:([^:]*)|\\[([a-fA-F0-9:\\.]+(?:%\\w+)?)\\])(?::(\\d*))?" );

	public static final String NAME_KEY = "NAME";

	/**
	 * Threshold for checkExpired: the third counted check since the last reset reports expiry.
	 */
	public static final int EXPIRED = 0x03;

	protected final String address;
	protected final int port;
	protected PropertyChangeSupport changeSupport;
	protected String name;

	private final String serviceType;
	private final boolean ILP_response;
	private final boolean perm;
	private final Map< String, String > parameters;
	private String url;
	private final String user;
	private final String pass;
	private final String path;
	private final String file;
	private final String anchor;
	/**
	 * Set by AddressLookup on another thread, or directly when the host is already a dotted quad;
	 * stays null until then, or for good if resolution fails.
	 */
	private String ipv4Address;
	private int expiration;

	public ServiceURL(
		String urlStr,
		boolean ILP,
		boolean permanent
	)
	{
		Matcher url = URI_PATTERN.matcher( urlStr );

		String addr = null;
		String usr = null;
		String pw = null;
		String filePath = null;
		String fileName = null;
		String anchorValue = null;

		int portNum = -1;

		if (url.matches())
		{
			this.url = urlStr;
			this.perm = permanent;
			ILP_response = ILP;

			serviceType = url.group( 1 );

			String subURL = url.group( 2 );

			if (subURL != null)
			{
				Matcher userInfo = USERINFO_PATTERN.matcher( subURL );
				if (userInfo.matches())
				{
					usr = userInfo.group( 1 );
					pw = userInfo.group( 2 );

					if (usr != null)
					{
						usr = CUtils.unescapeURL( usr );
					}

					if (pw != null)
					{
						pw = CUtils.unescapeURL( pw );
					}

					// User and password are only kept when both are present.
					if ((usr == null) || (usr.length() == 0) || (pw == null) || (pw.length() == 0))
					{
						usr = null;
						pw = null;
					}

					addr = userInfo.group( 3 ); // Host name or IPV4.
					if (addr == null)
					{
						// The host group is empty for a bracketed address, so the IPv6 group is
						// used and no IPv4 lookup is started.
						addr = userInfo.group( 4 ); // IPV6.
					}
					else if ((permanent) && (!ILP_response))
					{
						// Resolve the IPV4 address asynchronously.
						if (addr.matches( "\\d+(\\.\\d+){3}" ))
						{
							// Address is already IPV4.
							ipv4Address = addr;
						}
						else ThreadPool.runDaemon( new AddressLookup( this, addr ), "ServiceURL address lookup: " + addr );
					}

					String portStr = userInfo.group( 5 );
					if (portStr != null)
					{
						try
						{
							portNum = Integer.parseInt( portStr );
						}
						catch (NumberFormatException notANumber)
						{
							// Only reached when the digits overflow an int, since the pattern
							// admits nothing but digits; an empty port string also fails to parse
							// and ends up here.
							throw new IllegalArgumentException( urlStr + " contains an invalid port." );
						}
					}
					else portNum = -1;
				}
			}

			filePath = url.group( 3 );
			if (filePath != null)
			{
				// Index just past the last slash, or 0 when there is none; "/q/lp" gives 3 and the
				// file "lp", while a trailing slash leaves an empty file name.
				int index = Math.max( 0, filePath.lastIndexOf( "/" ) + 1 );
				if (index < urlStr.length())
				{
					fileName = CUtils.unescapeURL( filePath.substring( index ) );
				}

				filePath = CUtils.unescapeURL( filePath );
			}

			anchorValue = url.group( 4 );
			if (anchorValue != null)
			{
				anchorValue = CUtils.unescapeURL( anchorValue );
			}

			subURL = url.group( 5 );
			Map< String, String > vars = null;
			if (subURL != null)
			{
				// Each pair is split on "=" and both sides are trimmed and unescaped; a pair
				// without "=" maps to "", "a=b=c" keeps only "b", and a repeated key keeps the
				// last value.
				String[] pairs = subURL.split( "&" );
				int numParams = pairs.length;

				if (numParams > 0)
				{
					vars = new HashMap< String, String >( numParams );
					for (int i = 0; i < numParams; ++i)
					{
						String p = pairs[ i ];

						if ((p != null) && ((p = p.trim()).length() > 0))
						{
							String[] splitPair = p.split( "=" );

							if (splitPair.length > 0)
							{
								String key = splitPair[ 0 ];
								if (key != null)
								{
									key = key.trim();

									String value;

									if (splitPair.length > 1)
									{
										value = splitPair[ 1 ];
										if (value != null)
										{
											value = value.trim();
										}
										else value = "";
									}
									else value = "";

									vars.put( CUtils.unescapeURL( key ), CUtils.unescapeURL( value ) );
								} // splitPair has a key.
							} // splitPair length > 0.
						} // p != null and length > 0.
					} // Iterate over URL parameters.

					// The name stays null when there is no NAME parameter or no query at all.
					name = vars.get( NAME_KEY );
				} // URL parameter string contains parameters.
			} // URL parameter string is not null.

			parameters = vars;
		}
		else
		{
			throw new IllegalArgumentException( urlStr + " is not a valid URL." );
		}

		address = addr;
		port = portNum;
		user = usr;
		pass = pw;
		path = filePath;
		file = fileName;
		anchor = anchorValue;

		// Raised after parsing when the string has no "//" authority or the authority did not
		// match the host pattern.
		if (address == null)
			throw new NullPointerException( "ServiceURL null address: " + urlStr );
	}

	public String getURL()
	{
		return ( getURLString() );
	} // getURL()

	public String getURLString()
	{
		return ( url );
	} // getURLString()

	public String getAddress()
	{
		return ( address );
	} // getAddress()

	public String getIPv4Address()
	{
		return ( ipv4Address );
	} // getIPv4Address()

	public String getPath()
	{
		return ( path );
	} // getPath()

	public String getFile()
	{
		return ( file );
	} // getFile()

	public String getUser()
	{
		return ( user );
	} // getUser()

	public String getPass()
	{
		return ( pass );
	} // getPass()

	public int getPort()
	{
		return ( port );
	} // getPort()

	public void setName(
		String name
	)
	{
		String oldName = this.name;
		this.name = name;

		// Rebuilds the text from type, name, address and port only, so user, password, path,
		// anchor and other parameters drop out of getURLString, while the parameter map keeps the
		// old NAME.
		url = createURL( serviceType, this.name, address, port );

		if (changeSupport != null)
		{
			// PropertyChangeSupport skips the event when the old and new names are equal and
			// non-null.
			changeSupport.firePropertyChange( "name", oldName, this.name );
		}
	} // setName()

	public String getName()
	{
		return ( name );
	} // getName()

	/**
	 * Returns parameter <code>key</code> from this ServiceURL, if present, otherwise null.
	 */
	public String getParameter(
		String key
	)
	{
		return ( parameters == null ? null : parameters.get( key ) );
	} // getParameter()

	public boolean isPermanent()
	{
		return ( perm );
	} // isPermanent()

	/**
	 * Increments the expiration count and returns true once it reaches <code>EXPIRED</code>.
	 * Permanent URLs never expire, nor do ILP responses while <code>ILPUpdating</code> is false.
	 */
	public boolean checkExpired(
		boolean ILPUpdating
	)
	{
		boolean isExpired;

		if (perm || ((!ILPUpdating) && ILP_response))
		{
			isExpired = false;
		}
		else isExpired = (++expiration >= EXPIRED);

		return ( isExpired );
	} // checkExpired()
	
	public void resetExpiration()
	{
		expiration = 0;
	} // resetExpiration()

	/**
	 * Returns a String useful for debugging. Format: <code>serviceType//address:port/?NAME=name</code>
	 */
	public String debug()
	{
		return ( new String(
			new StringBuilder( 64 )
				.append( serviceType )
				.append( "//" )
				.append( address )
				.append( ':' )
				.append( port )
				.append( "/?NAME=" )
				.append( name )
		) );
	} // debug()

	/**
	 * <p>Orders ServiceURLs by name (when <code>this</code> has one), then by address, then by port.</p>
	 * 
	 * @return    0 if the names compare equal and <code>another.equals( this )</code>;
	 * otherwise the first non-zero result of comparing name, address and port.
	 */
	public int compareTo(
		ServiceURL another
	)
	{
		int compare = 0;

		if (name != null)
		{
			// With no name on this side, ordering goes straight to address and port, so it can
			// differ from the reverse comparison.
			compare = StringComparator.INSTANCE.compare( name, another.name );
		}

		if (compare == 0)
		{
			if (another.equals( this ))
			{
				compare = 0;
			}
			else
			{
				if (address != null)
				{
					compare = address.compareTo( another.address );
				}

				if (compare == 0)
				{
					// A missing port is -1, so a URL without a port sorts before the same address
					// with one.
					compare = port - another.port;
				}
			}
		}

		return ( compare );
	} // compareTo()
	
	/**
	 * Returns the service URL name if it exists, otherwise the hostname.
	 */
	public String toString()
	{
		return ( ((name != null) ? name : address) );
	} // toString()

	public int hashCode()
	{
		// Matches equals, which also ignores name, type and path, so two URLs for one host and
		// port collide as equal.
		return ( address.hashCode() + port );
	} // hashCode()

	public boolean equals(
		Object obj
	)
	{
		boolean equal = (this == obj);

		if ((!equal) && (obj != null) && (obj instanceof ServiceURL))
		{
			ServiceURL url = (ServiceURL) obj;

			equal = ((url.port == port) && url.address.equals( address ));
		}

		return ( equal );
	} // equals()

	public void addPropertyChangeListener(
		PropertyChangeListener listener
	)
	{
		// Support is created on the first listener and dropped again in
		// removePropertyChangeListener once no general listeners remain.
		if (changeSupport == null)
		{
			changeSupport = new PropertyChangeSupport( this );
		}

		changeSupport.addPropertyChangeListener( listener );
	} // addPropertyChangeListener()

	public void removePropertyChangeListener(
		PropertyChangeListener listener
	)
	{
		if (changeSupport != null)
		{
			changeSupport.removePropertyChangeListener( listener );

			if (!changeSupport.hasListeners( null ))
			{
				changeSupport = null;
			}
		}
	} // removePropertyChangeListener()

	protected static String createURL(
		String serviceType,
		String name,
		String address,
		int port
	)
	{
		// Capacity estimate: "//" plus brackets, ":" and up to five port digits, and "?NAME=" when
		// a name is present.
		StringBuilder buff = new StringBuilder(
			serviceType.length() + 3 + address.length() + 2 + 6 + (name != null ? name.length() + 6 : 0) );

		buff.append( serviceType ).append( '/' ).append( '/' );

		// An address containing ":" that is not already bracketed is treated as IPv6 and wrapped,
		// so "fe80::1" becomes "[fe80::1]".
		if (address.matches( ".*:.*" ) && !address.matches( "^\\[.+\\]" ))
			buff.append( '[' ).append( address ).append( ']' );
		else buff.append( address );

		// The port is written only when positive, so the -1 that marks a missing port is left out.
		if (port > 0)
			buff.append( ':' ).append( port );

		if (name != null)
			buff.append( "?NAME=" ).append( CUtils.escapeURL( name ) );

		return ( buff.toString() );
	} // createURL()

	protected static class AddressLookup implements Runnable
	{
		private final ServiceURL url;
		private final String address;

		AddressLookup(
			ServiceURL url,
			String address
		)
		{
			this.url = url;
			this.address = address;
		} // AddressLookup()

		/**
		 * Runs on a daemon thread and writes the shared field directly; an unknown host leaves
		 * ipv4Address null.
		 */
		public void run()
		{
			try
			{
				url.ipv4Address = InetAddress.getByName( address ).getHostAddress();
			}
			catch (UnknownHostException e)
			{

			}
		} // run()
	} // class AddressLookup

} // class ServiceURL
