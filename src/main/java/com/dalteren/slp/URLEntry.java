package com.dalteren.slp;

import com.dalteren.CDebug;

import java.io.UnsupportedEncodingException;

/**
 * <pre>
 *    URL entry
 *
 *       0                   1                   2                   3
 *       0 1 2 3 4 5 6 7 8 9 9 1 2 3 4 5 6 7 8 9 9 1 2 3 4 5 6 7 8 9 9 1
 *      +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *      |    Reserved   |          Lifetime             |   URL Length  |
 *      +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *      |URL len, contd.|            URL (variable length)              \
 *      +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *      |# of URL auths |        Auth. blocks (if any)                  \
 *      +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *
 *      URL entry fields:
 *
 *      o Reserved: 1 byte.
 *      o Lifetime: 2 bytes, unsigned integer in network byte order.
 *        Valid values are [0::65535].
 *      o URL Length: 2 bytes, unsigned integer in network byte order.
 *        Valid values are [0::65535].
 *      o URL: Unicode string of dynamic length.
 *      o # of URL auths: 1 byte.
 *      o Auth. blocks (if any): dynamic field.
 * </pre>
 **/
public class URLEntry {

    /** Reserved, lifetime, URL length and auth count fields. **/
    private static final int MIN_ENTRY_SIZE = 6;

    private final byte   reserved;
    private final int    lifetime;
    private final int    url_len;
    private final String url;
    private final byte   auth_count;
    private final byte[] auths;


    /**
     * Lifetime and URL length are 16-bit unsigned values, so char holds 0 to 65535 without sign.
     */
    public URLEntry(byte   unused,
                    char   ttl,
                    char   len,
                    String value,
                    byte   a_c,
                    byte[] a)
    {
        reserved   = unused;
        lifetime   = ttl;
        url_len    = len;
        url        = value;
        auth_count = a_c;
        auths      = a;
    }


    public String getURL() {
        return url;
    }


    public int getLifetime() {
        return lifetime;
    }


    /**
     * Internal method to convert an SLP URL-entry block to an array of
     * <code>URLEntry</code> objects.
     **/
    public static final URLEntry[] getEntries(URLEntry[] entries,
                                              int num_urls,
                                              byte[] data,
                                              int start)
    {
        int offset = start;
        
        // Each entry takes at least 6 bytes, so 20 bytes after start allow at most 3 entries. The
        // count from the packet is checked before it sizes an array.
        if (num_urls < 0 || start < 0 || start > data.length
            || num_urls > (data.length - start) / MIN_ENTRY_SIZE) {
            throw new IllegalArgumentException("URL count " + num_urls
                                               + " exceeds the available data");
        }
        
        // A caller's array of the right length is overwritten in place instead of being
        // reallocated.
        if ((entries == null) || entries.length != num_urls) {
            entries = new URLEntry[num_urls];
        }
        
        for (int count = 0; count < num_urls; count++) {
            if (data.length - offset < MIN_ENTRY_SIZE) {
                throw new IllegalArgumentException("URL entry exceeds the available data");
            }
            // get the general URL entry data:
            byte   res = data[offset++];
            // The cast to char drops the sign extension of the high byte. For example, bytes 0xFF
            // and 0x10 give 0xFF10, which is 65296.
            char   ttl = (char) ((data[offset++] << 8)
                                 | (data[offset++] & 0x00FF));
            char   len = (char) ((data[offset++] << 8)
                                 | (data[offset++] & 0x00FF));
            // One byte must remain after the URL for the auth count.
            if (len > data.length - offset - 1) {
                throw new IllegalArgumentException("URL length " + (int) len
                                                   + " exceeds the available data");
            }
            String value;
            try {
                value  = new String(data, offset, len, "UTF-8");
            } catch (UnsupportedEncodingException err) {
                CDebug.handleError("SLP", err);
                value  = new String(data, offset, len);
            }
            offset += len;
            byte   a_c = data[offset++];
            // Auth blocks are skipped. Each one carries its whole length, header included, in its
            // bytes 2 and 3, and the next entry is read straight after the last block.
            for (int i = 0; i < (a_c & 0xFF); i++) {
                if (data.length - offset < 4) {
                    throw new IllegalArgumentException("Auth block exceeds the available data");
                }
                int blen = ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
                if (blen < 4 || blen > data.length - offset) {
                    throw new IllegalArgumentException("Auth block length " + blen
                                                       + " exceeds the available data");
                }
                offset += blen;
            }
            byte[] a   = null; // auth blocks are not parsed
            
            entries[count] = new URLEntry(res, ttl, len, value, a_c, a);
        }
        
        return entries;
    }

    @Override
    public String toString() {
        return url;
    }

}
