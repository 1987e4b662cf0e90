/*
 * Reads Switches protocol packets from a stream one part at a time. Each read pulls a 14-byte
 * header, then exactly the payload length it announces, into one shared buffer. Parts of a
 * multi-part message are matched by event ID and command: the first part creates a packet held
 * until its final part arrives, and each later part is appended to it. The same packet object is
 * therefore returned once per part, and callers check isComplete to know whether all parts are in.
 */
package com.dalteren.switches;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link InputStream} wrapper for reading Switches Protocol packets.
 */
public class SwitchesPktInputStream {

    /**
     * Package-wide switch that prints each header and payload chunk read to standard output.
     */
    static boolean debug = false;

    // for matching parts of a packet
    private final Map<SwitchesEventFilter, SwitchesPacket> partialPackets =
            new HashMap<SwitchesEventFilter, SwitchesPacket>(2);

    private final InputStream input;
    /**
     * Reused for every header and payload; it grows to fit a larger payload and never shrinks.
     */
    private byte[] buffer = new byte[4096];


    SwitchesPktInputStream(InputStream in) {
        input = new BufferedInputStream(in, 32768);
    }

    /**
     * Blocks until one packet part has been read and returns the packet it
     * belongs to (earlier parts with the same ID and command are merged into
     * it), or null if the stream ends before a whole header was read.
     */
    public SwitchesPacket read() throws IOException {
        SwitchesPacket pkt = null;
        int len = SwitchesPktHdr.HEADER_LEN;
        int offset = 0;
        int read;

        if (debug) System.out.println("read packet header...");
        // A read may return fewer bytes than asked, so this loops until all 14 header bytes are in
        // or the stream ends.
        while ((read = input.read(buffer, offset, len)) >= 0) {
            len -= read;
            offset += read;
            if (debug) {
                byte[] tmp = new byte[read];
                if (read > 0) System.arraycopy(buffer, offset - read, tmp, 0, read);
                System.out.println("\tread " + read + " hdr bytes: "
                        + Arrays.toString(tmp));
            }
            if (len <= 0) {
                break;
            }
        }

        // If the stream ended before a whole header, len stays positive and null is returned.
        if (len == 0) {
            if (debug) System.out.println("read packet payload...");
            offset = 0;
            // The header is parsed before the payload read overwrites the same buffer from offset
            // 0.
            final SwitchesPktHdr header = new SwitchesPktHdr(buffer);
            len = header.getPayloadLength();
            final int payloadLen = len;
            // The length is at most 65535, which bounds how far the buffer can grow.
            if (len > buffer.length) buffer = new byte[len];

            do {
                if (debug) System.out.println("\tread " + len + " bytes @ " + offset);
                read = input.read(buffer, offset, len);
                if (read >= 0) {
                    len -= read;
                    offset += read;
                    if (debug) {
                        byte[] tmp = new byte[read];
                        if (read > 0) System.arraycopy(buffer, offset - read, tmp, 0, read);
                        System.out.println("\tread " + read + " bytes: "
                                + Arrays.toString(tmp));
                    }
                }
            } while (read >= 0 && len > 0);
            // A stream that ends mid-payload throws, unlike one that ends between packets.
            if (len > 0) throw new EOFException("stream ended inside packet payload");

            final SwitchesEventFilter pktKey =
                    new SwitchesEventFilter(header.getID(), header.getCommand());
            final SwitchesPacket previousPacket = partialPackets.get(pktKey);
            if (previousPacket != null) {
                if (debug) {
                    byte[] tmp = new byte[payloadLen];
                    if (payloadLen > 0) System.arraycopy(buffer, 0, tmp, 0, payloadLen);
                    System.out.println("\tappendPayload " + payloadLen + " bytes: "
                            + Arrays.toString(tmp));
                }
                // The packet's complete flag then follows this part's more-data flag.
                previousPacket.appendPayload(buffer, 0, payloadLen,
                        header.isComplete(), header.isCompressed());
                pkt = previousPacket;
                if (header.isComplete()) partialPackets.remove(pktKey);
            } else {
                pkt = new SwitchesPacket(header, buffer, 0, payloadLen);
                // A single-part packet is never stored and comes back complete at once.
                if (!header.isComplete()) {
                    partialPackets.put(pktKey, pkt);
                }
            }
        }
        return pkt;
    }

    public void close() throws IOException {
        input.close();
    }

}
