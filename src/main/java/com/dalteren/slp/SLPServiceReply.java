package com.dalteren.slp;

/*
 * SrvRply message received as a response to an SLP
 * multicast Service Request. It's sent out by Agents
 * in response to matching requests from User Agents looking
 * for a Service.
 */
public class SLPServiceReply extends SLPMessage {
	private int error;
	private int url_count;
	private URLEntry[] urls;

	public SLPServiceReply() {
	}

	public SLPServiceReply(byte[] data) {
		this(new SLPHeader(data), data);
	}

	public SLPServiceReply(SLPHeader head, byte[] data) {
		setData(head, null, data);
	}

	/**
	 * Body layout: a 2-byte unsigned error code, a 2-byte URL count, then the URL entries. The
	 * entries argument is passed unchanged to URLEntry.getEntries; the constructor passes null.
	 */
	public void setData(SLPHeader head, URLEntry[] entries, byte[] data) {
		header = head;
		int offset = header.length();
		error = ((data[offset++] & 0x00FF) << 8) | (data[offset++] & 0x00FF);
		url_count = ((data[offset++] & 0x00FF) << 8) | (data[offset++] & 0x00FF);
		urls = URLEntry.getEntries(entries, url_count, data, offset);
	}

	public URLEntry[] getURLs() {
		return urls;
	}

	public String toString() {
		StringBuilder str = new StringBuilder("[header=").append(header);
		str.append(", error=").append(error);
		str.append(", url_count=").append(url_count);
		str.append(", urls=[");
		if (urls != null && urls.length > 0 && url_count >= 1) { /* url_count may be 0 */
			str.append(urls[0]);
			for (int i = 1; i < url_count; i++)
				str.append(", ").append(urls[i]);
		}
		str.append("]");
		str.append(" ]");
		return str.toString();
	}
}
