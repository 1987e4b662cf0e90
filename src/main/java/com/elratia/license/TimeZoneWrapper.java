package com.elratia.license;

import java.util.TimeZone;

/**
 * Gives callers a TimeZone through a single method.
 */
public interface TimeZoneWrapper {
    
    /**
     * Return the time zone.
     * 
     * @return The time zone
     */
    public TimeZone getTimeZone();
    
}
