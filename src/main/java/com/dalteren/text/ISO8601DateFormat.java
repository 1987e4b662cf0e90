/*
 * Pins SimpleDateFormat to an ISO 8601 pattern under Locale.ROOT; XXX prints the formatter's zone
 * offset, or Z when it is zero.
 */
package com.dalteren.text;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Formats and parses dates in the ISO 8601 extended form with milliseconds and zone offset, for
 * example 2024-03-05T14:07:09.250+01:00, or ...Z in UTC.
 */
public class ISO8601DateFormat extends SimpleDateFormat
{
    public ISO8601DateFormat()
    {
        super("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT);
    }
}
