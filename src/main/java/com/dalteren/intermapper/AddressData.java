package com.dalteren.intermapper;

/** Contains the details of an address to add to the IM server for monitoring.
 * The essential details are
 * <ul>
 * <li>The IP address (host or numeric format) or subnet being monitored.</li>
 * <li>The hostname, if known.</li>
 * <li>Whether and how to resolve/DNS-lookup the name or address of the entry.</li>
 * <li>An optional port number (-1 when none).</li>
 * </ul> */
public class AddressData {
	public final String name;
	public final String address;
	public final ResolveWhen resolve;
	public final int port;

	/** Identifies how and whether a map (device or subnet) entry should be
	 * periodically checked for changes in its DNS information. */
	public enum ResolveWhen {
		/** Resolve by the entry's name. */
		NAME,

		/** Resolve by the entry's address. */
		ADDRESS,

		/** No lookup performed while periodically monitoring this item. */
		NONE;

		@Override
		public String toString() {
			// Gives lower-case names, e.g. "address". The constructor upper-cases its input, so
			// this output parses back to the same value.
			return super.toString().toLowerCase();
		}
	}

	/** Convenience constructor taking the port as a string; a null string
	 * means no port (-1). */
	public AddressData(String hostname, String addr, String resolveStr, String portStr){
		// A null string means port -1. A non-numeric string throws NumberFormatException, which is
		// not caught here.
		this(hostname, addr, resolveStr, portStr == null ? -1 : Integer.parseInt(portStr));
	}

	/**
	 * A missing or unknown resolve string falls back to {@link ResolveWhen#NONE}.
	 */
	public AddressData(String hostname, String addr, String resolveStr, int portNumber){
		this.name = hostname;
		this.address = addr;
		ResolveWhen resolveType;
		try{
			// Both a null string (NullPointerException) and an unmatched name
			// (IllegalArgumentException) end in the catch below.
			resolveType = ResolveWhen.valueOf(resolveStr.toUpperCase());
		}catch (RuntimeException err){
			resolveType = ResolveWhen.NONE;
		}
		this.resolve = resolveType;
		this.port = portNumber;
	}

	public String toString(){
		return "resolve=" + resolve
				+ ", name=" + name
				+ ", address=" + address
				+ ", port=" + port;
	}
}
