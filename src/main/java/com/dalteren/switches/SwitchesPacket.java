/*
 * Holds one Switches protocol message as a parsed header plus a decoded payload that may arrive in
 * several parts. Constructors take raw bytes and use the header to find where the payload starts,
 * how long it is and whether it is compressed; compressed data is inflated before decoding. Later
 * parts come in through appendPayload, which also records whether the final part has arrived.
 * Payload accessors are not synchronized, so callers lock on getPayloadLock.
 */
package com.dalteren.switches;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.zip.InflaterInputStream;

class SwitchesPacket {

    private final SwitchesPktHdr header;
    private final SwitchesPktPayload payload;

    private boolean completed;


    SwitchesPacket(byte[] bytes) {
        this(new SwitchesPktHdr(bytes), bytes);
    }

    SwitchesPacket(SwitchesPktHdr hdr, byte[] bytes) {
        // The payload starts right after the 14-byte header, with the length the header announces.
        this(hdr, bytes, SwitchesPktHdr.HEADER_LEN, hdr.getPayloadLength());
    }

    SwitchesPacket(SwitchesPktHdr hdr, byte[] bytes, int offset, int len) {
        header = hdr;
        payload = new SwitchesPktPayload();

        // Once inflated, the decoder reads the whole inflated array from offset 0.
        if (header.isCompressed()) {
            bytes = inflate(bytes, offset, len);
            offset = 0;
            len = bytes.length;
        }
        // The header's more-data flag tells the decoder whether this is the last part.
        payload.decode(bytes, offset, len, header.isComplete());
    }

    public SwitchesPacket(SwitchesPktHdr hdr, SwitchesPktPayload load) {
        header = hdr;
        payload = load;
    }

    public long getID() {
        return header.getID();
    }

    public long getCommand() {
        return header.getCommand();
    }

    public boolean isComplete() {
        // A packet whose first part was not final becomes complete when appendPayload receives the
        // final part.
        return completed || header.isComplete();
    }

    /**
     * Returns the payload itself, so code locking on it serializes access with any other code
     * locking the same object.
     */
    public Object getPayloadLock() {
        return payload;
    }

    // It's up to calling code to ensure thread-safety!
    public Iterator<String> getScalarKeys() {
        return payload.getScalarKeys();
    }

    // It's up to calling code to ensure thread-safety!
    public String getScalar(String key) {
        return payload.getScalar(key);
    }

    // It's up to calling code to ensure thread-safety!
    public Iterator<String> getListKeys() {
        return payload.getTableKeys();
    }

    // It's up to calling code to ensure thread-safety!
    public SwitchesTable getTable(String key) {
        return payload.getTable(key);
    }

    // It's up to calling code to ensure thread-safety!
    public File getFile() {
        return payload.getFile();
    }

    // It's up to calling code to ensure thread-safety!
    public String getFileName() {
        return payload.getFileName();
    }

    // Should only ever be called by SwitchesPktInputStream
    public void appendPayload(byte[] bytes, int offset, int len,
                              boolean finalPart, boolean compressed) {
        if (compressed) {
            bytes = inflate(bytes, offset, len);
            offset = 0;
            len = bytes.length;
        }
        payload.decode(bytes, offset, len, finalPart);
        completed = finalPart;
    }


    @Override
    public String toString() {
        final long command = getCommand();
        return getID() + " : " + command;
    }

    ///////////////////////////

    private byte[] inflate(byte[] bytes, int offset, int len) {
        try {
            final InflaterInputStream in = new InflaterInputStream(
                    new ByteArrayInputStream(bytes, offset, len));
            final ByteArrayOutputStream inflatedOut = new ByteArrayOutputStream();

            // read buffer sized for a guessed 4x compression ratio
            final byte[] block = new byte[len * 4];
            int readLength;

            // Reads until the inflater reports the end, appending each block; the block size
            // changes only how many reads are needed.
            while ((readLength = in.read(block)) != -1) {
                inflatedOut.write(block, 0, readLength);
            }
            inflatedOut.flush();
            bytes = inflatedOut.toByteArray();

        } catch (IOException ioerr) {
            ioerr.printStackTrace();
        }

        // The inflated bytes, or the unchanged input array if an IOException occurred.
        return bytes;
    }

}
