package com.dalteren.switches;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes one framed packet per call: protocol ID, a flags byte, command, id, encoded payload
 * length, then the payload. Each packet is flushed as soon as it is written.
 */
public class SwitchesPktOutputStream
{
    /**
     * Default number of bytes for the default-size buffer for this class.
     */
    private static final int BUFFER_SIZE = 1024;

    private final OutputStream output;


    public SwitchesPktOutputStream(OutputStream out)
    {
        output = new BufferedOutputStream(out, BUFFER_SIZE);
    }


    public synchronized void write(int command, int id, SwitchesPktPayload payload)
        throws IOException
    {
        // Defaults to a single uncompressed part that expects a response.
        write(command, id, payload, true, false, true);
    }


    public synchronized void write(int command, int id, SwitchesPktPayload payload,
        boolean responseExpected, boolean compress, boolean finalPart)
            throws IOException
    {
        // Encode the packet payload before any of the packet is written
        byte[] bytes = null;
        if (payload != null) {
            // Encode the packet payload
            ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
            OutputStream encodedPayload;
            if (compress)
                encodedPayload = new DeflaterOutputStream(byteArrayOutput);
            else
                encodedPayload = byteArrayOutput;
            payload.encode(encodedPayload);
            encodedPayload.flush();
            // Closing the deflater writes its final compressed data into the byte array. Without
            // this step the length and bytes taken below would be incomplete.
            encodedPayload.close();

            // Extract the encoded payload for writing to the output stream
            bytes = byteArrayOutput.toByteArray();
            // The length field holds 16 bits
            if (bytes.length > 0xFFFF)
                throw new IOException("Encoded payload of " + bytes.length
                    + " bytes exceeds the 16-bit length field");
        }

        // Write packet header
        output.write(SwitchesPktHdr.PROTOCOL_ID);   // Protocol ID
        // Flag bits: 1 means more parts follow, 2 means the payload is compressed, 4 means no
        // response is expected. For example, a compressed non-final part that expects a response
        // sends 3.
        byte flags = 0;
        if (compress)
            flags |= 2;     // Compressed payload
        if (!finalPart)
            flags |= 1;     // More parts follow
        if (!responseExpected)
            flags |= 4;     // No response expected
        output.write(flags);
        output.write(SwitchesPktHdr.intToBytes(command));
        output.write(SwitchesPktHdr.intToBytes(id));

        // Write packet payload
        if (bytes != null) {
            // Write encoded payload length and payload to the output stream
            output.write(SwitchesPktHdr.shortToBytes(bytes.length));
            // The length goes before the bytes. A null payload fills the same slot with two zero
            // bytes.
            output.write(bytes);
        }
        else {
            // Write packet header containing zero-byte payload
            output.write(new byte[] { 0, 0 });
        }

        // Send the packet
        output.flush();
    }


    public synchronized void close()
        throws IOException
    {
        // This also closes the stream passed to the constructor.
        output.close();
    }
}
