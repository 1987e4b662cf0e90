/*
 * Builds an outgoing SLP service request and its multicast datagram. The constructor escapes the
 * previous-responder list, service type, scopes and predicate, stores each field's UTF-8 byte
 * count, and sizes an SLPHeader for the body. getData then lays out the header bytes, each
 * length-prefixed field and an empty SPI field. getPacket wraps that array in a packet addressed
 * to the SLP multicast group and port. The lengths computed in the constructor must match the
 * bytes written in getData, because the array is sized from them.
 */
package com.dalteren.slp;

import com.dalteren.CDebug;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/*
 * SrvRqst message is sent out via multicast to all the listening
 * Services / Agents looking for a particular Service.
 */

public class SLPServiceRequest extends SLPMessage {
	public static final InetAddress SLP_MULTICAST_ADDRESS;
	public static final int SLP_PORT = 427;

	static {
		// Resolved once when the class loads; on failure the error is logged and the address stays
		// null for every packet built later.
		InetAddress address;
		try {
			address = InetAddress.getByName("239.255.255.253");
		} catch (UnknownHostException hoste) {
			CDebug.handleError("SLP", hoste);
			address = null;
		}
		SLP_MULTICAST_ADDRESS = address;
	}

	private final int PRL_len;
	private final String PRList;
	private final int service_len;
	private final String service;
	private final int scopes_len;
	private String scopes;
	private final int predicate_len;
	private final String predicate;

	public SLPServiceRequest(String PRL, String serv, String[] scop, String pred) {
		/* PRList */
		PRList = escapeString(PRL).toString();
		// These lengths are UTF-8 byte counts, as used in getData().
		PRL_len = utf8Length(PRList);
		/* Service */
		service = escapeString(serv).toString();
		service_len = utf8Length(service);
		/* Scopes */
		if (scop.length > 0) {
			// Each scope is escaped on its own before joining, so a comma inside one scope name is
			// escaped and only the joining commas separate entries; an empty array gives an empty
			// scope list.
			StringBuilder s = escapeString(scop[0]);
			for (int i = 1; i < scop.length; ++i) {
				s.append(',').append(escapeString(scop[i]));
			}
			scopes = s.toString();
		} else {
			scopes = "";
		}
		scopes_len = utf8Length(scopes);
		/* Predicate */
		predicate = escapeString(pred).toString();
		predicate_len = utf8Length(predicate);

		// The body is five 2-byte length fields plus the four strings, the fifth field being the
		// empty SPI. With an empty PRList and predicate, a 9-byte service and a 7-byte scope, this
		// is 2+0+2+9+2+7+2+0+2 = 26, so the header's total length is 42.
		header = new SLPHeader(SLPHeader.SrvRqst, 2 + PRL_len + 2 + service_len
				+ 2 + scopes_len + 2 + predicate_len + 2);
	}

	public byte[] getData() {
		// Sized from the header's total length, which already includes the header table copied in
		// next.
		byte[] data = new byte[header.getLength()];
		int offset = header.length();
		System.arraycopy(header.getData(), 0, data, 0, offset); // add header
		/* PRList */
		data[offset++] = (byte) ((PRL_len >>> 8) & 0xFF);
		data[offset++] = (byte) (PRL_len & 0xFF);
		try {
			byte[] str = PRList.getBytes("UTF-8");
			System.arraycopy(str, 0, data, offset, PRL_len);
			offset += PRL_len;
			/* Service */
			data[offset++] = (byte) ((service_len >>> 8) & 0xFF);
			data[offset++] = (byte) (service_len & 0xFF);
			str = service.getBytes("UTF-8");
			System.arraycopy(str, 0, data, offset, service_len);
			offset += service_len;
			/* Scopes */
			data[offset++] = (byte) ((scopes_len >>> 8) & 0xFF);
			data[offset++] = (byte) (scopes_len & 0xFF);
			str = scopes.getBytes("UTF-8");
			System.arraycopy(str, 0, data, offset, scopes_len);
			offset += scopes_len;
			/* Predicate */
			data[offset++] = (byte) ((predicate_len >>> 8) & 0xFF);
			data[offset++] = (byte) (predicate_len & 0xFF);
			str = predicate.getBytes("UTF-8");
			System.arraycopy(str, 0, data, offset, predicate_len);
			offset += predicate_len;
		} catch (UnsupportedEncodingException err) {
			// If UTF-8 were unsupported, the remaining fields stay zero-filled, and the SPI bytes
			// below are still written at whatever offset was reached.
			CDebug.handleError("SLP", err);
		}
		/*
		 * Empty SPI string: a 2-byte length of zero.
		 */
		data[offset++] = 0;
		// New Java arrays are zero-filled, so these writes state the empty field explicitly rather
		// than change any byte.
		data[offset] = 0;
		return data;
	}

	/**
	 * The datagram covers exactly the header's total length from the start of the array.
	 */
	public DatagramPacket getPacket() {
		return new DatagramPacket(this.getData(), 0, header.getLength(),
				SLP_MULTICAST_ADDRESS, SLP_PORT);
	}

	private static int utf8Length(String s) {
		try {
			// Counts encoded bytes, so a non-ASCII character adds more than one; the fallback
			// returns the char count instead.
			return s.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException err) {
			return s.length();
		}
	}

	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append("[header=").append(header);
		str.append(", PRList=").append(PRList);
		str.append(", service=").append(service);
		str.append(", scopes=[").append(scopes).append(']');
		str.append(", predicate=").append(predicate);
		str.append(']');
		return str.toString();
	}
}
