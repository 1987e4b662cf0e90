/*
 * Models one allow or deny rule for an address filter, with an optional user or map ID and a
 * read-write flag, and validates and parses filter text. setAddress runs getOctets, which calls
 * getOctetRange for each octet, to cache the low and high end of each octet of a dotted IPv4
 * filter. overshadows compares those cached ranges between two rules. isValidAddressFilter checks
 * text before it is stored: a $NAME token, an IPv4 or IPv6 slash prefix, a plain IPv6 address, or
 * a dotted IPv4 filter checked octet by octet. equals and hashCode both compare the toXML text.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Access implements Cloneable {

    /**
     * Matches one decimal octet from 0 to 255: one or two digits, or three digits led by 0 or 1,
     * or 2xx up to 255, so "007" and "199" match and "256" does not.
     */
    private static final String OCTET_REGEX = "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
    /**
     * Four plain octets joined by literal dots, with no ranges or wildcards; only the address
     * before a slash is checked against it.
     */
    private static final String IPv4_REGEX = OCTET_REGEX + "\\." + OCTET_REGEX + "\\." + OCTET_REGEX + "\\." + OCTET_REGEX;

    private static final int NUM_OCTETS = 4;

    private boolean allow;
    private String address;    // "dot format", possibly with octet ranges
    private Object UGID;    // user ID, written as the "user" attribute
    private Object graphID;    // map ID, written as the "map" attribute when there is no user ID
    private boolean readwrite;    // true if both reading and writing are allowed
    private boolean enabled;

    /**
     * Both arrays are null unless the address parses as four dotted octets, so slash and IPv6
     * filters leave them null; each char holds a value from 0 to 255.
     */
    private char[] ipStart;    // low end of each octet range
    private char[] ipEnd;        // high end of each octet range

    public Access(boolean allowAccess, String addr, Object id, boolean writeAccess) {
        this(allowAccess, addr, id, null, writeAccess);
    }

    /**
     * The address goes through setAddress so the octet caches are filled at once; every new rule
     * starts enabled, and the four-argument constructor passes a null map ID.
     */
    public Access(boolean allowAccess, String addr,
                  Object id, Object mapID, boolean writeAccess) {
        setAllow(allowAccess);
        setAddress(addr);
        this.UGID = id;
        this.graphID = mapID;
        setEditable(writeAccess);
        setEnabled(true);
    }

    /**
     * Built from toXML so it agrees with equals; enabled is not in the XML, so rules that differ
     * only in enabled hash and compare equal, and so do rules whose map IDs differ while a user ID
     * is set.
     */
    public int hashCode() {
        return toXML().hashCode();
    }

    public boolean equals(Object o) {
        // The exact class must match, so an instance of a subclass never equals a plain Access.
        if (o != null && o.getClass() == this.getClass()) {
            Access other = (Access) o;
            return toXML().equals(other.toXML());
        }
        return false;
    }

    public boolean isAllow() {
        return allow;
    }

    public void setAllow(boolean b) {
        allow = b;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String addr) {
        address = addr;

        char[][] octets = getOctets(addr);
        if (octets != null) {
            this.ipStart = octets[0];
            this.ipEnd = octets[1];
        } else {
            this.ipEnd = null;
            this.ipStart = null;
        }
    }

    public Object getID() {
        return UGID;
    }

    public void setID(Object id) {
        this.UGID = id;
    }

    public Object getMapID() {
        return graphID;
    }

    public void setMapID(Object id) {
        this.graphID = id;
    }

    public boolean isEditable() {
        return readwrite;
    }

    public void setEditable(boolean b) {
        this.readwrite = b;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean b) {
        this.enabled = b;
    }

    /**
     * Writes a single empty access element with attributes in a fixed order; for example allow
     * true, address "10.*.*.*", user 5 and readwrite false give <access allow="true"
     * address="10.*.*.*" user="5" readwrite="false"/>.
     */
    public String toXML() {
        StringBuilder xml = new StringBuilder(150);
        xml.append("<access allow=\"").append(allow);

        if (address != null)
            xml.append("\" address=\"").append(address);

        // A user ID wins over a map ID, so at most one of the two attributes is written.
        Object ID = this.getID();
        if (ID != null) {
            xml.append("\" user=\"").append(ID);
        } else if (graphID != null) {
            xml.append("\" map=\"").append(this.graphID);
        }
        xml.append("\" readwrite=\"").append(readwrite).append("\"/>");

        return new String(xml);
    }

    public String toString() {
        return address;
    }


    // return a shallow copy of this entry
    public Access clone() {
        // The copy shares the ipStart and ipEnd arrays and the ID objects with the original;
        // setAddress replaces a rule's arrays rather than writing into them.
        Access clone;
        try {
            clone = (Access) super.clone();
        } catch (CloneNotSupportedException err) {
            clone = null;
        }
        return clone;
    }


    /*
     * Certain address masks could overshadow another, in which case the
     * earlier one completely hides the later ones.  The banning system
     * can be made more efficient by detecting these overshadowing address
     * masks and deleting the rules that they overshadow.
     */
    public static boolean overshadows(Access prev, Access curr) {
        // See if the current address mask fits inside the previous
        // address mask.
        boolean overshadows = prev.ipStart != null
            && prev.ipStart.length >= NUM_OCTETS
            && prev.ipEnd != null
            && prev.ipEnd.length >= NUM_OCTETS
            && curr.ipStart != null
            && curr.ipStart.length >= NUM_OCTETS
            && curr.ipEnd != null
            && curr.ipEnd.length >= NUM_OCTETS;

        int i = 0;
        while (i < NUM_OCTETS && overshadows) {
            overshadows = prev.ipStart[i] <= curr.ipStart[i]
                && prev.ipEnd[i] >= curr.ipEnd[i];
            i++;
        }
        return overshadows;
    }

    public static char[][] getOctets(String address) {
        if (address == null)
            return null;

        char[] octetRange;
        char[][] octets = new char[2][NUM_OCTETS];
        int start = 0;
        int index = address.indexOf('.', start);

        int i = 0;
        // Stops when no dot is left or a segment is empty, as with a leading dot or "1..2".
        while (i < NUM_OCTETS && index > start) {
            octetRange = getOctetRange(address.substring(start, index++));
            if (octetRange == null)
                break;
            octets[0][i] = octetRange[0];
            octets[1][i] = octetRange[1];
            start = index;
            index = address.indexOf('.', index);
            i++;
        }
        // The text after the last dot consumed is parsed as the final octet; a slash suffix such
        // as "0/24" fails here, leaving only three octets.
        if (i < NUM_OCTETS) {
            octetRange = getOctetRange(address.substring(start));
            if (octetRange != null) {
                octets[0][i] = octetRange[0];
                octets[1][i] = octetRange[1];
                i++;
            }
        }
        if (i < NUM_OCTETS) {
            octets = null;
        }

        return octets;
    }

    /**
     * Returns {low, high} for "*", a single number or "a-b", and null otherwise; the text is not
     * trimmed, so " 5" gives null.
     */
    public static char[] getOctetRange(String octet) {
        char[] range = null;

        if (octet.equals("*")) {
            range = new char[]{0, 255};
        } else {
            int index = octet.indexOf('-', 0);
            String start, end;
            // index must be above 0, so a leading '-' stays with the number as a sign: "-5" parses
            // to -5, fails the range test and gives null.
            if (index > 0) {
                start = octet.substring(0, index++);
                end = octet.substring(index);
            } else {
                start = octet;
                end = null;
            }
            try {
                int n = Integer.parseInt(start);
                // True only for 0 to 255, since masking keeps the low eight bits: 256 & 255 is 0,
                // which differs from 256.
                if (n == (n & 255)) {
                    range = new char[2];
                    range[0] = (char) n;
                    // The end is not compared with the start, so "9-3" gives {9,3}.
                    if (end != null) {
                        n = Integer.parseInt(end);
                        if (n == (n & 255)) {
                            range[1] = (char) n;
                        } else {
                            range = null;
                        }
                    } else {
                        range[1] = (char) n;
                    }
                }
            } catch (Throwable t) {
                range = null;
            }
        }

        return range;
    }


    /**
     * The argument must not be null, since String.matches is called on it at once.
     */
    public static boolean isValidAddressFilter(String address) {
        boolean valid;

        // Accepts a '$' followed by letters, with optional whitespace around it, such as "
        // $LOCALHOST".
        if (address.matches("^\\s*\\$[a-zA-Z]+\\s*$")) {
            valid = true;
// a slash means either an IPv4 subnet mask or an IPv6 CIDR prefix
        } else {
            // The greedy first group splits at the last slash, and only trailing whitespace is
            // allowed after the digits; leading whitespace stays in the address part, where the
            // checks below deal with it.
            String regex = "(.+)/(\\d{1,3})\\s*$";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(address);
            if (matcher.matches()) {
    // prefix length after the slash
                String group = matcher.group(2);
                int subnetBits;
                try {
                    subnetBits = Integer.parseInt(group);
                } catch (NumberFormatException notInt) {
                    // \d{1,3} always gives a parseable number; if parsing did fail, MAX_VALUE
                    // would fail both bound checks below.
                    subnetBits = Integer.MAX_VALUE;
                }
    // address before the slash
                group = matcher.group(1);
    // IPv4 address
                if (group.matches("^\\s*"+IPv4_REGEX+"\\s*$")) {
    // prefix length must be within the address size
                    valid = subnetBits <= 32;
                } else if (CUtils.isValidIPv6Address(group)) {
                    // IPv6 prefixes may be up to 128 bits, so "2::10/129" is rejected while
                    // "fe80::/10" passes.
                    valid = subnetBits <= 128;
                } else {
                    valid = false;
                }
            } else {
                // Without a slash, a plain IPv6 address is tried first, then the dotted IPv4 form
                // that allows ranges and wildcards.
                if (CUtils.isValidIPv6Address(address)) {
                    valid = true;
                } else {
                    valid = isValidIPv4AddressFilter(address);
                }
            }
        }
        return valid;
    }

    /**
     * Needs three dots, each after a non-empty segment, and treats all text after the third dot as
     * the fourth octet, so "1.2.3.4.5" fails on "4.5" and ".1.1.1.0" fails on its leading dot.
     */
    public static boolean isValidIPv4AddressFilter(String address) {
        boolean valid;
        int index;

        index = address.indexOf('.', 0);
        valid = index > 0;
        if (valid) {

            valid = isValidOctetRange(address.substring(0, index++));
            if (valid) {
                address = address.substring(index);
                index = address.indexOf('.', 0);
                valid = index > 0;
                if (valid) 	{

                    valid = isValidOctetRange(address.substring(0, index++));
                    if (valid) {
                        address = address.substring(index);
                        index = address.indexOf('.', 0);
                        valid = index > 0;
                        if (valid) 	{
                            valid = isValidOctetRange(address.substring(0, index++));
                            if (valid) {
                                valid = isValidOctetRange(address.substring(index));
                            }
                        }
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Accepts an exact "*", a number from 0 to 255, or "lo-hi" with lo <= hi; numbers are trimmed,
     * so " 3" passes, and "5-10" passes while "10-5" fails.
     */
    private static boolean isValidOctetRange(String octet) {
        boolean valid;
        valid = octet.equals("*");
        if (!valid) {
            int index, lo, hi;
            String start, end;
            index = octet.indexOf('-', 0);
            if (index > 0) {
                start = octet.substring(0, index++);
                end = octet.substring(index);
            } else {
                start = octet;
                end = null;
            }
            try {
                lo = Integer.parseInt(start.trim());
                valid = (lo == (lo & 255));
                if (valid && (end != null)) {
                    hi = Integer.parseInt(end.trim());
                    valid = (hi == (hi & 255));
                    if (valid) {
                        valid = (lo <= hi);
                    }
                }
            } catch (Throwable t) {
                valid = false;
            }
        }

        return valid;
    }


    /**
     * A command-line self-check: every entry in good must pass isValidAddressFilter and every
     * entry in bad must fail it.
     */
    public static class Test {
        public static void main(String[] argv) {

            final String[] bad = new String[]{
                "1.2.3.4 5",
                ".1.1.1.0",
                "1.2.3.256",
                "1.2.3.",
                "2.3.4.5.1",
                " 192.168.1.0/36",
                "192.168.1.0/42 ",
                "2::10/129",

                "10234223212322232.1.1.1",
                "7F000001",
                "blah",
                "",
                "1.2.3",

                "02001:0000:1234:0000:0000:C1C0:ABCD:0876",
                "2001:0000:1234:0000:00001:C1C0:ABCD:0876",
                " 2001:0000:1234:0000:0000:C1C0:ABCD:0876  0",
                "2001:0000:1234: 0000:0000:C1C0:ABCD:0876",
                "3ffe:0b00:0000:0001:0000:0000:000a",
                "FF02:0000:0000:0000:0000:0000:0000:0000:0001",
                "0:1:0:0:0:ffff:192.168.1.26",
                "0:0:0:0:0:0:192.168.1.26",
                "0:0:0:ffff:192.168.1.26",
                "0:0:000:0:0::ffff:192.168.1.26",
                "3ffe:b00::1::a", // double "::"
                "2001::FFD3::57ab", // double "::"
                "2:::10",
                "::",
                "0:0:0:0:0:0:0:0",
                "0:0:0::0:0:0:0",
                "0::0",
                "0:0:0::0:0",
                "::0:0:0:0:0:0",
                "::0",
                "0::",
                "0:0:0:0:0:0:0::",
                "0000:0000:0000:0000:0000:0000:0000:0000",
            };

            final String[] good = new String[]{
                "0.0.0.0",
                "0.0.0.1",
                "1.2.1.1",
                " 1.2.1.1",
                "1.2.1.1 ",
                "255.255.255.255",
                "1.1.1.1/12",
                "192.168.1.0/24",
                " 192.168.1.0/24",
                "192.168.1.0/24 ",

                "2::10",
                "2::10/64",
                "fe80::/10",
                "::ffff:0:0/96",
                "2002::/16",

                "2001:db8::/32",
                "2001:0db8:1234::/48",
                "2001:0db8:1234::0/48",
                "2001:0000:1234:0000:0000:C1C0:ABCD:0876/128",

                " 1.2. 3.4 ",
                "192.168.1.1",
                "127.0.0.1",
                "1.2.3.4",
                "1.2.3.4",

                "::ffff:192.168.1.1",
                "::ffff:192.168.1.26",
                "0:00:0000:000:000:ffff:192.168.1.26",
                "0::000:000:0:ffff:192.168.1.26",
                "0:000:0:0::ffff:192.168.1.26",
                "0:0:0:0:0:ffff:192.168.1.26",
                "0:0::0:0:ffff:192.168.1.26",
                "0:0:0::ffff:192.168.1.26",
                "0:0::ffff:192.168.1.26",

                "2001:0000:1234:0000:0000:C1C0:ABCD:0876",
                "3ffe:0b00:0000:0000:0001:0000:0000:000a",
                "FF02:0000:0000:0000:0000:0000:0000:0001",
                "0000:0000:0000:0000:0000:0000:0000:0001",
                " 2001:0000:1234:0000:0000:C1C0:ABCD:0876",
                " 2001:0000:1234:0000:0000:C1C0:ABCD:0876  ",
                "3ffe:0b00:0000:0000:0001:0000:0000:000a",
                "3ffe:b00::1:0:0:a",
                "3ffe:b00::1:0:0:b",
                "2001:0db8:0000:0000:0000:0000:1428:57ab",
                "2001:0db8:0000:0000:0000::1428:57ab",
                "2001:0db8:0:0:0:0:1428:57ab",
                "2001:0db8:0:0::1428:57ab",
                "2001:0db8::1428:57ab",
                "2001:db8::1428:57ab",
                "::1",
                "FF02:0000:0000:0000:0000:0000:0000:0001",
                "ff02::1",
                "192.168.1.3",

                "$LOCALHOST",
                " $LOCALHOST",
                "$LOCALHOST ",
            };

            boolean valid;
            boolean testPassed = true;

            System.out.println("Valid addresses:");
            for (String element : good) {
                valid = isValidAddressFilter(element);
                System.out.print(element);
                // Entries whose result is wrong are printed followed by " ****" and mark the run
                // as failed.
                if (valid) System.out.println();
                else {
                    testPassed = false;
                    System.out.println(" ****");
                }
            }

            System.out.println("\nInvalid addresses:");
            for (String element : bad) {
                valid = isValidAddressFilter(element);
                System.out.print(element);
                if (!valid) System.out.println();
                else {
                    testPassed = false;
                    System.out.println(" ****");
                }
            }

            // Exits with status 1 on any wrong result, so a script can detect the failure.
            if (!testPassed) {
                System.exit(1);
            }
        }
    }
}
