/*
 * Checks how SerialNumber and LicenseStringUtils treat typed serial numbers, and the number a
 * client runs under when no key is stored. Preferences are redirected to a new temporary directory
 * so that no stored key is found. The refusal helper registers a number and checks that it is
 * invalid and stays below state 12. It also checks what checkSNForError returns and its fixed
 * status line, then returns the reason text that each test compares.
 */
package com.dalteren.intermapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The register dialog's checks of a typed serial number, and the number a client with no key
 * stored runs under.
 */
class SerialNumberTest {

	@BeforeAll
	static void isolatePreferences() throws Exception {
		// The serial number is stored in the preferences; keep them out of the machine's own.
		File root = Files.createTempDirectory("snprefs").toFile();
		new File(root, "system/.systemPrefs").mkdirs();
		System.setProperty("java.util.prefs.systemRoot", new File(root, "system").getPath());
		System.setProperty("java.util.prefs.userRoot", new File(root, "user").getPath());
	}

	private static String refusal(String name, String number, boolean retry) {
		SerialNumber sn = new SerialNumber();
		// registerTo is given the number exactly as typed; any normalising is left to
		// SerialNumber.
		sn.registerTo(name, number);
		assertFalse(sn.isValidClientLicense());
		assertTrue(sn.getSNState() < 12, "the dialog keeps a number below state 12 open");
		Map<String, String> status = new HashMap<String, String>();
		// The return value must match retry: true for a bad format or a wrong seed, false for a
		// name mismatch in these tests.
		assertEquals(retry, LicenseStringUtils.checkSNForError(sn, name, status));
		assertEquals("Please re-enter your license key.", status.get(LicenseStringUtils.KEY_SNCHECK_STATUS));
		return status.get(LicenseStringUtils.KEY_SNCHECK_REASON);
	}

	@Test
	void malformedNumberIsRefusedAsBadFormat() {
		String number = SerialNumber.DEFAULT_SEED + "-FULL-12";
		// The expected reason shows the number upper-cased and every letter O turned into the
		// digit zero, so the check runs on that normalised form.
		assertEquals(number.toUpperCase().replace('O', '0') + " is not a valid format.",
				refusal("Jane Doe", number, true));
	}

	@Test
	void madeUpNumberIsRefusedForItsName() {
		assertEquals("The Registered Name \"Jane Doe\" does not match the name expected by this serial number.",
				refusal("Jane Doe", SerialNumber.DEFAULT_SEED + "-FULL-0100-1234-A0001-AYDR-QTVK", false));
	}

	@Test
	void numberOfAnotherProductIsRefusedForItsSeed() {
		// Only the leading seed differs from the number above, so that is the check that refuses
		// it.
		assertEquals("This program will only accept serial numbers that begin with \"IMRemoteAccess\".",
				refusal("Jane Doe", "Nonesuch-FULL-0100-1234-A0001-AYDR-QTVK", true));
	}

	@Test
	void withNoKeyStoredTheClientRunsUnlicensed() {
		// The preferences here are empty, so no stored key is found and the built-in licence is
		// used.
		SerialNumber sn = SerialNumber.getCurrentSerialNumber();
		assertNotNull(sn);
		assertTrue(sn.isBuiltInLicense());
		assertFalse(sn.isValidClientLicense());
		assertTrue(sn.isSoftwareExpired());
		// The invalid-number state is what the unlicensed client runs under.
		assertEquals(SerialNumber.kSN_InvalidSerialNumber, sn.getSNState());
		// the connection registers it with the server under this id
		assertNotNull(sn.hash());
	}
}
