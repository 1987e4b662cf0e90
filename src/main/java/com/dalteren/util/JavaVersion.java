/*
 * Version subtype whose parser matches Java version strings, such as "1.8.0_292" or a
 * name-prefixed form, and rearranges the captured parts into a six-entry layout for the base
 * class.
 */
package com.dalteren.util;

/**
 * Version that parses Java version strings.
 *
 */
public class JavaVersion extends Version
{
    public JavaVersion(String version)
    {
        super(version);
    }

    /**
     * A null string becomes a null Version; any other string is parsed by these same Java rules
     * before comparing.
     */
    @Override
    public int compareTo(String version)
    {
        final Version otherVersion;
        if (version == null)
        {
            otherVersion = null;
        }
        else
        {
            otherVersion = new JavaVersion(version);
        }
        return compareTo(otherVersion);
    }

    @Override
    protected String[] parseVersion(String version)
    {
        String[] matches = matchRegex(version, "^\\s*(?:[^-]+-)?(\\d+)\\.(\\d+)(?:\\.(\\d+))?(?:\\_(\\d+))?(?:\\-(.+))?\\s*$");
        if (matches != null && matches.length > 4)
        {
            // With more than five entries, entries 4 and 5 swap. With exactly five, the fifth
            // moves to index 5 of a new six-entry array and index 4 stays null.
            if (matches.length > 5)
            {
                final String tmp = matches[4];
                matches[4] = matches[5];
                matches[5] = tmp;
            }
            else
            {
                final String[] tmp = new String[6];
                System.arraycopy(matches, 0, tmp, 0, 4);
                tmp[5] = matches[4];
                matches = tmp;
            }
        }
        return matches;
    }
}
