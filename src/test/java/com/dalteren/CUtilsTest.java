/*
 * Calls CUtils' static helpers with fixed inputs and expected outputs; the tests share no state.
 */
package com.dalteren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/** The CUtils rules that address checks, preference keys, CSV-bound edits and plural texts rest on. */
class CUtilsTest {
	@Test
	void acceptsOnlyAddressLiterals() {
		assertTrue(CUtils.isValidAddress("192.168.1.254"));
		// 256 is out of octet range, and three groups are too few.
		assertFalse(CUtils.isValidAddress("192.168.1.256"));
		assertFalse(CUtils.isValidAddress("1.2.3"));
		assertFalse(CUtils.isValidAddress("printer.example.com"), "a host name is no address");
		assertTrue(CUtils.isValidIPv6Address("[fe80::1%eth0]"));
		assertTrue(CUtils.isValidIPv6Address("::ffff:10.0.0.1"));
		assertTrue(CUtils.isValidAddress("2001:db8:0:0:0:0:0:1"));
		assertFalse(CUtils.isValidIPv6Address("2001:db8::1::2"), "only one '::'");
		assertFalse(CUtils.isValidIPv6Address("1:2:3:4:5:6:7:8:9"));
		assertFalse(CUtils.isValidIPv6Address("host:8181"));
	}

	@Test
	void preferenceNodeNamesHaveNoSlashAndSurviveEscapingTwice() {
		String once = CUtils.escapePreferenceNode("Server/Map");
		assertFalse(once.contains("/"));
		// Escaping twice must change nothing, so a stored key can be escaped again safely.
		assertEquals(once, CUtils.escapePreferenceNode(once));
		assertEquals("\\default\\", CUtils.escapePreferenceNode("\\default\\"));
	}

	@Test
	void csvValuesLoseLeadingFormulaCharacters() {
		// Both leading formula characters are removed, while a '=' inside the value stays.
		assertEquals("SUM(A1)", CUtils.sanitizeCSVString("=+SUM(A1)"));
		assertEquals("a=b", CUtils.sanitizeCSVString("a=b"));
		assertEquals("SUM(A1)", CUtils.sanitizeCSVString(CUtils.sanitizeCSVString("@SUM(A1)")));
	}

	@Test
	void pluralFormulaPicksTheForm() {
		// Traced cases: n=13 gives 13%10=3, within 2 to 4, but 13%100=13 is neither below 10 nor
		// 20 or above, so form 2. n=22 gives 22%10=2 and 22%100=22 >= 20, so form 1.
		String postfix = CUtils.convertToPostfix(
			"n==1 ? 0 : n%10>=2 && n%10<=4 && (n%100<10 || n%100>=20) ? 1 : 2");
		int[][] cases = { { 1, 0 }, { 3, 1 }, { 5, 2 }, { 13, 2 }, { 22, 1 } };
		for (int[] c : cases) {
			assertEquals(c[1], CUtils.evaluatePostfix(postfix, Collections.singletonMap("n", c[0])), "n=" + c[0]);
		}
		assertEquals("n 1 !=", CUtils.convertToPostfix("(n != 1)"));
	}

	@Test
	void searchFindsTextBesideCharactersAboveLatin1() {
		char[] fee = "Fee: \u20ac12".toCharArray();
		// Counting from 0, "12" starts at index 6, after the euro sign at index 5.
		assertEquals(6, CUtils.quickSearch("12".toCharArray(), 2, fee, fee.length, 0, true));
		char[] price = "Preis: 12 \u20ac pro Ger\u00e4t".toCharArray();
		// The euro sign sits at index 10 of the price text.
		assertEquals(10, CUtils.quickSearch("\u20ac pro".toCharArray(), 5, price, price.length, 0, false));
	}
}
