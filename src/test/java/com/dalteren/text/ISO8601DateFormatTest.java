/*
 * Checks that ISO8601DateFormat, in UTC, writes an instant with milliseconds and a Z, and reads an
 * offset form back to that instant.
 */
package com.dalteren.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** The date line CInterMapperClientApp writes at the top of the debug log. */
class ISO8601DateFormatTest {
	@Test
	void formatsAndParsesTheIsoForm() throws Exception {
		ISO8601DateFormat format = new ISO8601DateFormat();
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = new Date(1709647629250L);
		assertEquals("2024-03-05T14:07:09.250Z", format.format(date));
		// 15:07 at +01:00 is 14:07 UTC, the instant formatted above.
		assertEquals(date, format.parse("2024-03-05T15:07:09.250+01:00"));
	}
}
