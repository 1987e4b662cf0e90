/*
 * Checks Base64Util both ways: an encode and decode round trip, and the stream path that decodes a
 * Base64 file body from the server into a redirected output. The stream path must stop exactly at
 * the closing tag.
 */
package com.dalteren.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Base64 as the client sends it (passwords, uploads) and as KaliParser receives a file from the server. */
class Base64UtilTest {
	private static byte[] allByteValues() {
		byte[] data = new byte[300];
		// The casts wrap past 255, so index 256 gives 0 and index 299 gives 43; every byte value
		// appears at least once.
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		return data;
	}

	@Test
	void encodeThenDecodeGivesTheBytesBack() throws Exception {
		byte[] data = allByteValues();
		String text = Base64Util.encode(data);
		assertArrayEquals(data, Base64Util.decode(text));
		// line breaks in the text, as in a pasted certificate, are skipped
		assertArrayEquals(data, Base64Util.decode(text.substring(0, 76) + "\r\n" + text.substring(76)));
	}

	@Test
	void serverFileIsDecodedUpToTheEndTag(@TempDir Path cache) throws Exception {
		byte[] data = allByteValues(); // 300 bytes: no '=' padding, so only the end tag stops the text
		ByteArrayInputStream source = new ByteArrayInputStream(
				(Base64Util.encode(data) + "</base64>").getBytes(StandardCharsets.US_ASCII));
		Base64Util util = new Base64Util(cache.toString());
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// Sends the file named map.txt into the byte stream instead of the cache folder;
		// setOutputFile must return that same stream.
		util.redirectFile("map.txt", file);

		assertSame(file, util.setOutputFile("map.txt"));
		util.getFileWriter().rawWrite(util.getInputStream(source));

		assertArrayEquals(data, file.toByteArray());
		// The next byte is '<', so decoding consumed nothing from the end tag.
		assertEquals('<', source.read(), "the end tag is left to the XML parser");
	}
}
