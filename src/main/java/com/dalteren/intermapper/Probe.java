/*
 * Describes one probe type: its ID, display name, whether it uses SNMP, a bitmask of address
 * families, a type code and a category path for display. The constructor turns a comma-separated
 * address list into the mask and a slash-separated family string into the path, whose last segment
 * becomes the name. compareTo orders probes by category, using a fixed order for known top-level
 * categories, then by name and ID. equals compares every field including inherited ones, while
 * hashCode uses only the probe ID.
 */
package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.util.StringComparator;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Contains all of the information about a specific probe (eg. Ping) in
 * InterMapper.
 */
public class Probe extends ProbeData implements Comparable<Probe> {

    public final Object ID;
    public final String name;
    public final boolean SNMP;
    public final int addressType;
    public final String type;
    public final String[] path;
    private String description;

    public static final int IP =  0x01;
    public static final int APPLETALK = 0x02;

    public static final String IP_STR = "IP";
    public static final String APPLETALK_STR = "AT";

    /**
     * Top-level categories in this order sort ahead of all others and in this sequence.
     */
    public static final String[] CATEGORY_ORDER = {
        "Basic", "Generic", "SNMP", "Network Devices",
        "Servers-Standard", "Servers-Proprietary",
        "Miscellaneous", "Wireless" };

    /**
     * Type codes in the order compareTo ranks them when two probes have no path.
     */
    private static final String[] TYPES = {
        "NONE", "CORE", "SNMP", "WRLS", "BUIL", "TCPP", "BBRO", "CMDL", "NSVC", "DEMO" };

    private static final String DEF_AWS_PROBENAME ="AWS-EC2";

    private static final char CATEGORY_DELIMITER = '/';
    private static final char CATEGORY_ESCAPE = '\\';

    public Probe(Object ID, String name, String port, String useSNMP,
            String addrType, String eqClass) {
        this(ID, name, port, useSNMP, addrType, eqClass, null);
    }

    public Probe(Object ID, String name, String port, String useSNMP,
            String addrType, String eqClass, String family) {
        super(ID, port);
        int index, comma, n;
        this.ID = ID;
        // Only the text "true", in any letter case, enables SNMP.
        SNMP = (useSNMP != null) && useSNMP.toLowerCase().equals("true");
        n = 0;
        index = 0;

        // Entries of a comma-separated list are ORed into the mask. If nothing matched, the whole trimmed
        // string is tried once. A null list means IP.
        if (addrType != null) {
            // For "IP, AT" the loop takes "IP" (1), and the tail " AT" is trimmed to "AT" (2),
            // giving 3. A lone "AT" has no comma, so the fallback below gives 2. An unknown lone
            // entry gives -1, since 0 ORed with -1 is -1.
            addrType = addrType.trim();
            comma = addrType.indexOf(',', index);

            while (comma > 0) {
                String addr = addrType.substring(index, comma++);
                n |= Math.max(getAddressType(addr.trim()), 0);
                index = comma;
                comma = addrType.indexOf(',', index);
            }

            if (index > 0) {
                n |= Math.max(getAddressType(addrType.substring(index).trim()), 0);
            }
        }
        else {
            addrType = IP_STR;
        }

        if (n == 0) {
            n |= getAddressType(addrType);
        }

        addressType = n;
        type = eqClass;
        String[] display_path;

        if (family != null) {
            display_path = parsePath(family);
        }
        else {
            display_path = null;
        }

        // A family path wins for the name. Without one, the name argument is used and the path
        // defaults to Wireless for WRLS types and Generic for all others, so path is never null.
        if ((display_path != null) && (display_path.length > 0)) {
            this.name = display_path[display_path.length - 1];
        }
        else {
            this.name = name;

            if ((type != null) && type.equalsIgnoreCase("WRLS")) {
                display_path = new String[]{"Wireless"};
            }
            else {
                display_path = new String[]{"Generic"};
            }
        }

        path = display_path;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    public String getDescription() {
        return description;
    }

    public boolean isValidProbe() {
        // The probe named AWS-EC2 is valid only when AWS support is reported; every other probe is
        // valid.
        return (name.equalsIgnoreCase(DEF_AWS_PROBENAME)) ? AppInfo.isAWSSupported() : true;
    }

    public int compareTo(Probe other) {
        // A null argument sorts after this probe.
        int cmp = -1;

        if (other != null) {
            cmp = 0;
            if ((path == null) && (other.path == null)) {
                String type1 = type;
                String type2 = other.type;

                if (!typesEqual(type1, type2)) {
                    String[] groups = TYPES;
                    cmp = 0;

                    for (int i = 0; (cmp == 0) && (i < groups.length); i++) {
                        String group = groups[i];

                        if (group.equals(type1)) {
                            cmp = -1;
                        }
                        else if (group.equals(type2)) {
                            cmp = 1;
                        }
                    }
                }
            }
            else {
                String[] path1 = path;
                String[] path2 = other.path;

                // An empty path sorts after any non-empty one.
                if ((path1 == null) || (path1.length == 0)) {
                    cmp = 1;
                }
                else if ((path2 == null) || (path2.length == 0)) {
                    cmp = -1;
                }
                else if (!Arrays.equals(path1, path2)) {
                    cmp = 0;
                    String p1top = path1[0];
                    String p2top = path2[0];
                    // Different top categories are ordered by whichever appears first in
                    // CATEGORY_ORDER, and a listed category beats an unlisted one. For example,
                    // Basic sorts before Servers-Standard. Only when neither is listed does the
                    // string comparison decide.
                    int topCmp = StringComparator.INSTANCE.compare(p1top, p2top);

                    if (topCmp != 0) {
                        String[] groups = CATEGORY_ORDER;

                        for (int i = 0; (cmp == 0) && (i < groups.length); i++) {
                            String group = groups[i];

                            if (group.equals(p1top)) {
                                cmp = -1;
                            }
                            else if (group.equals(p2top)) {
                                cmp = 1;
                            }
                        }

                        if (cmp == 0) {
                            cmp = topCmp;
                        }
                    }
                    else {
                        // With the same top category, the remaining segments are compared in turn,
                        // and a path that is a prefix of the other sorts first.
                        for (int i = 1; (cmp == 0) && (i < path1.length) && (i < path2.length); i++) {
                            cmp = StringComparator.INSTANCE.compare(path1[i], path2[i]);
                        }

                        if (cmp == 0) {
                            cmp = path1.length - path2.length;
                        }
                    }
                }
            }

            // Equal categories fall back to name, then to probe ID.
            if (cmp == 0) {
                cmp = StringComparator.INSTANCE.compare(name, other.name);

                if (cmp == 0) {
                    cmp = StringComparator.INSTANCE.compare(probeID, other.probeID);
                }
            }
        }

        return cmp;
    }

    public String toString() {
        return name;
    }

    public boolean equals(Object o) {
        boolean equal = o instanceof Probe;

        if (equal && (o != this)) {
            Probe other = (Probe) o;
            equal = (probeID == other.probeID
                    || (probeID != null && probeID.equals(other.probeID)))
                    && eq(name, other.name)
                    && (SNMP == other.SNMP)
                    && (addressType == other.addressType)
                    && Arrays.equals(path, other.path)
                    && eq(type, other.type)
                    && eq(parameters, other.parameters)
                    && eq(keys, other.keys);
        }

        return equal;
    }

    public int hashCode() {
        // Only probeID is hashed. This agrees with equals, because equal probes always share the
        // ID.
        return (probeID != null) ? probeID.hashCode() : 0;
    }

    private int getAddressType(String addr) {
        if (addr.equals(APPLETALK_STR)) {
            return APPLETALK;
        }
        else if (addr.equals(IP_STR)) {
            return IP;
        }

        return -1;
    }

    private static boolean eq(Object o1, Object o2) {
        return (o1 == null) ? (o2 == null) : o1.equals(o2);
    }

    public static boolean typesEqual(String type1, String type2) {
        // BBRO and TCPP codes count as the same type in either order.
        return type1.equals(type2)
                || "BBRO".equals(type1) && "TCPP".equals(type2)
                || "TCPP".equals(type1) && "BBRO".equals(type2);
    }

    public static Probe getDefaultProbe() {
        // The address list gives mask 3, and the family gives the path Generic then Automatic,
        // with Automatic as the name.
        return new Probe("com.dalteren.automatic", "Automatic", "161",
                "true", "IP, AT", "CORE", "Generic/Automatic");
    }

    private static String[] parsePath(String category) {
        List<String> pathList = new LinkedList<String>();
        char[] cat = category.toCharArray();
        int len = cat.length;
        char ch;
        int start = 0;

        for (int i = 0; i < len; i++) {
            ch = cat[i];

            // A backslash is removed by shifting the rest of the array left and shortening len,
            // which leaves the following character literal. For example, "A\/B/C" parses to "A/B"
            // and "C".
            if (ch == CATEGORY_ESCAPE) {
                System.arraycopy(cat, i + 1, cat, i, len - (i + 1));
                i++;
                len--;
            }
            else if (ch == CATEGORY_DELIMITER) {
                pathList.add(new String(cat, start, i - start));
                start = i + 1;
            }
        }

        // A trailing delimiter adds no empty last segment, and an empty string yields an empty
        // array. A leading delimiter yields an empty first segment.
        if (start < len) {
            pathList.add(new String(cat, start, len - start));
        }

        String[] path = new String[pathList.size()];
        path = pathList.toArray(path);
        return path;
    }
}
