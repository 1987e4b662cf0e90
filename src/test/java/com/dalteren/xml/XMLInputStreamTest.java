/*
 * Steps XMLInputStream through one opening tag with skipTo, readName, skipWhitespace and readWord,
 * checking each token and then that the stream is exhausted.
 */
package com.dalteren.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** KaliProtocolReader reads every server reply through XMLInputStream and its refilling buffer. */
class XMLInputStreamTest {
	/**
	 * Only the first getWordLength chars of the getWord array make the token.
	 */
	private static String word(XMLInputStream in) {
		return new String(in.getWord(), 0, in.getWordLength());
	}

	@Test
	void readsTagsAcrossBufferRefills() throws Exception {
		// a 4-byte buffer makes every name and value cross a refill
		XMLInputStream in = new XMLInputStream(new ByteArrayInputStream(
				"  <KR_reply id=\"17\">".getBytes(StandardCharsets.US_ASCII)), 4);
		assertTrue(in.skipTo('<'));
		assertTrue(in.readName(0));
		assertEquals("KR_reply", word(in));
		assertTrue(in.skipWhitespace());
		assertTrue(in.readWord(0, '>'));
		assertEquals("id=\"17\"", word(in));
		// The input ends with '>', so -1 here shows readWord consumed the closing '>' as well as
		// the word.
		assertEquals(-1, in.read());
		assertTrue(in.atEndOfStream());
	}
}
