/*
 * Parses and builds the fixed 14-byte Switches packet header: three protocol ID bytes, a flags
 * byte, then big-endian command, event ID and payload length. Two flags have inverted sense: a
 * clear MORE_DATA bit marks the final part and a clear NO_RESPONSE bit means a reply is expected.
 * Static helpers convert between byte arrays and 16- or 32-bit big-endian values.
 */
package com.dalteren.switches;

class SwitchesPktHdr {

    public static final int HEADER_LEN = 14;
    public static final byte[] PROTOCOL_ID = {'D', 'W', (byte) 177};

    public static final byte MORE_DATA = 1;
    public static final byte COMPRESSED_DATA = 2;
    public static final byte NO_RESPONSE = 4;

    private final byte flags;
    private final long command;
    private final long id;
    private final int payloadLength;


    SwitchesPktHdr(byte[] bytes) {
        // Only the first 14 bytes are read, so a longer array such as a reusable read buffer is
        // accepted.
        if (bytes.length < HEADER_LEN
                || bytes[0] != PROTOCOL_ID[0]
                || bytes[1] != PROTOCOL_ID[1]
                || bytes[2] != PROTOCOL_ID[2]) {
            throw new IllegalArgumentException(
                    "Unexpected input or corrupt packet header.");
        }

        flags = bytes[3];
        // Bytes 4–7 hold the command, 8–11 the ID and 12–13 the payload length, which ranges from
        // 0 to 65535.
        command = bytesToInt(bytes, 4);
        id = bytesToInt(bytes, 8);
        payloadLength = bytesToShort(bytes, 12) & 65535;
    }

    SwitchesPktHdr(long cmd, long eventID, boolean finalPart, boolean compressed,
                   boolean responseExpected) {
        command = cmd;
        id = eventID;
        // For outgoing packets the payload length is not known here and stays 0.
        payloadLength = 0;

        byte flagBits = 0;
        if (compressed) {
            flagBits |= COMPRESSED_DATA;
        }
        // With these inverted bits, a final, uncompressed part that expects a reply has flags 0.
        if (!finalPart) {
            flagBits |= MORE_DATA;
        }
        if (!responseExpected) {
            flagBits |= NO_RESPONSE;
        }
        flags = flagBits;
    }

    public boolean isComplete() {
        return (flags & MORE_DATA) == 0;
    }

    public boolean isCompressed() {
        return (flags & COMPRESSED_DATA) != 0;
    }

    public boolean responseExpected() {
        return (flags & NO_RESPONSE) == 0;
    }

    public long getID() {
        return id;
    }

    public long getCommand() {
        return command;
    }

    public int getPayloadLength() {
        return payloadLength;
    }

    //////////////////
    // static

    public static final int bytesToShort(byte[] b, int offset) {
        return ((b[offset++] & 0xFF) << 8)
                | (b[offset] & 0xFF);
    }

    public static final byte[] shortToBytes(int i) {
        return new byte[]{(byte) (i >> 8), (byte) i};
    }

    public static final long bytesToInt(byte[] b, int offset) {
        // The first byte is not masked, so the value is a signed int widened to long: bytes FF FF
        // FF FE give −2, bytes 00 00 01 00 give 256.
        return (b[offset++] << 24)
                | ((b[offset++] & 0xFF) << 16)
                | ((b[offset++] & 0xFF) << 8)
                | (b[offset] & 0xFF);
    }

    /**
     * Only the low 32 bits are written; higher bits of the long are dropped.
     */
    public static final byte[] intToBytes(long i) {
        return new byte[]{
                (byte) (i >> 24),
                (byte) (i >> 16),
                (byte) (i >> 8),
                (byte) i};
    }
}
