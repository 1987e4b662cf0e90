/*
 * Checks that Version parses major, minor and update as numbers and compares them numerically, the
 * build after '+' deciding last unless compareTo's second argument is false.
 */
package com.dalteren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The server-version rule the protocol checks rest on (isServerAtLeastVersion, CLIENT_LICENSE_POOL_VERSION). */
class VersionTest {
	@Test
	void comparesNumericPartsNotText() {
		Version v = new Version("6.10.2");
		assertEquals(6, v.major);
		assertEquals(10, v.minor);
		assertEquals(2, v.update);
		assertTrue(v.compareTo("6.9") > 0, "6.10.2 is newer than 6.9");
		// As text "1.10" would sort first; as numbers 2 < 10.
		assertTrue(new Version("1.2").compareTo(new Version("1.10")) < 0);
		assertTrue(new Version("5.8.1+44").compareTo(new Version("5.8.1+7")) > 0, "build decides last");
		assertEquals(0, new Version("5.8.1+44").compareTo(new Version("5.8.1+7"), false));
	}
}
