/*
 * Holds one row of license data, built from server strings, plus a Status enum that maps plain or
 * localized status labels to constants. Static helpers scan a set of rows to answer three
 * questions: whether a non-free or any unexpired InterMapper license exists, and whether a used
 * trial is the only used main license. A fourth helper checks that subscription rows match the
 * expected device, pool and exporter counts and expiration. Status labels come from GUIResources
 * once, when the class loads.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.util.StringUtils;

import java.util.Collection;
import java.util.Iterator;

/**
 * <p>Represents single row in License Information table.</p>
 */
@SuppressWarnings("SimpleStringConcatenation")
public class LicenseInfo {

    /**
     * Each Status constant takes one of these labels as its display name, so the enum shows the
     * localized text.
     */
    private static String          STR_UNUSED        = GUIResources.getText("label", "Unused");
    private static String          STR_USED          = GUIResources.getText("label", "Used");
    private static String          STR_IN_USE        = GUIResources.getText("label", "In use");
    private static String          STR_EXPIRED       = GUIResources.getText("label", "Expired");
    private static String          STR_EXPIRES_SOON  = GUIResources.getText("label", "ExpiresSoon");

    public static enum Status {

        NOT_USED(LicenseInfo.STR_UNUSED),
        USED(LicenseInfo.STR_USED),
        EXPIRED(LicenseInfo.STR_EXPIRED),
        EXPIRES_SOON(LicenseInfo.STR_EXPIRES_SOON);

        private final String displayName;

        private Status(final String name) {
            displayName = name;
        }

        public String toString() {
            return displayName;
        }

        /**
         * <p>Returns the display name, with "Used" shown as "In use".</p>
         */
        public String getBetterDisplayStr() {
            // A display name that matches the literal "Used" or the localized Used label, as
            // StringUtils.strEqualsOneOf judges, is shown as the localized In use label.
            return StringUtils.strEqualsOneOf(displayName, "Used", LicenseInfo.STR_USED, false)
                    ? LicenseInfo.STR_IN_USE
                    : displayName;
        }

        public boolean isBeingUsed() {
            // Beyond USED itself, a status counts as in use if its better display string comes out
            // equal to the In use label.
            if ((this == USED) || equals(USED)) {
                return true;
            }
            String dstr = getBetterDisplayStr();
            return (dstr != null  &&  dstr.equals(LicenseInfo.STR_IN_USE));
        }

        /**
         * Unrecognized text falls through to USED; for example "Expired" gives EXPIRED and
         * "garbage" gives USED.
         */
        static final Status getStatus(final String status) {
            Status s = Status.USED;

            if (StringUtils.strEqualsOneOf(status, "Used", LicenseInfo.STR_USED, false)) {
                s = Status.USED;
            } else if (StringUtils.strEqualsOneOf(status, "Unused", LicenseInfo.STR_UNUSED, false)) {
                s = Status.NOT_USED;
            } else if (StringUtils.strEqualsOneOf(status, "Expired", LicenseInfo.STR_EXPIRED, false)) {
                s = Status.EXPIRED;
            } else if (StringUtils.strEqualsOneOf(status, "ExpiresSoon", LicenseInfo.STR_EXPIRES_SOON, false)) {
                s = Status.EXPIRES_SOON;
            }
            return s;
        }
    }

    private final String                  product, type, registeredTo, serial;
    private final int                     count;
    private final Status                  status;
    private final String                  activation;
    private final boolean                 activationNeeded;
    private final long                    expiration, supportExpiration;
    private final String                  tableRef;
    /**
     * This is the only mutable field, filled through setInfo after construction.
     */
    private String                        info;

    /**
     * Create license information.
     */
    public LicenseInfo(
            String productName,
            String countStr,
            String tabbedLicenseType,
            String expiration,
            String registeredTo,
            String supportExpiration,
            String status,
            String activationStatus,
            String activationNeeded,
            String sn,
            String tableRef) {
        product = productName;
        // A null or empty count becomes -1. Other text goes through Integer.parseInt, which throws
        // NumberFormatException if it is not an integer.
        count = (countStr == null || countStr.length() == 0) ? -1
                : Integer.parseInt(countStr);
        this.type = tabbedLicenseType;
        // Both expiration strings must hold long integers; parseLong throws on null or non-numeric
        // text.
        this.expiration = Long.parseLong(expiration);
        // A null registrant is stored as "", which keeps toXML's length arithmetic and escaping
        // working.
        this.registeredTo = registeredTo == null ? "" : registeredTo;
        this.supportExpiration = Long.parseLong(supportExpiration);
        this.status = Status.getStatus(status);
        this.activation = activationStatus;
        // Boolean.valueOf gives true only for "true" in any case; null gives false.
        this.activationNeeded = Boolean.valueOf(activationNeeded);
        this.serial = sn;
        this.tableRef = tableRef;
    }

    public String getProductName() {
        return product;
    }

    public String getRegisteredName() {
        return registeredTo;
    }

    public String getSerialNumber() {
        return serial;
    }

    public String getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public long getExpiration() {
        return expiration;
    }

    public long getSupportExpiration() {
        return supportExpiration;
    }

    public Status getStatus() {
        return status;
    }

    public Object getActivationStatus() {
        return activation;
    }

    public boolean needsActivation() {
        return activationNeeded;
    }

    public String getTableRef() {
        return tableRef;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }

    public String toXML() {
        // The 43 is the length of the fixed text: 28 for the opening through registeredto=', 12
        // for ' serialno=', and 3 for '/>. Escaped values may be longer than the raw lengths, and
        // the builder then grows.
        StringBuilder xml = new StringBuilder(43 + registeredTo.length() + serial.length())
                .append("<serialnumber registeredto='").append(CUtils.escapeXML(registeredTo))
                .append("' serialno='").append(CUtils.escapeXML(serial)).append("'/>");
        return new String(xml);
    }

    /**
     * <p>Whether any unexpired InterMapper license of a type other than "free" is present.</p>
     */
    public static final boolean hasNonFreeServerLicense(Iterator<LicenseInfo> licenses) {
        // Stops at the first match, so the iterator is consumed only up to that row.
        while (licenses.hasNext()) {
            LicenseInfo l = licenses.next();
            if (l != null) {
                String product = l.getProductName();
                if ("InterMapper".equalsIgnoreCase(product)) {
                    String type = l.getType();
                    // EXPIRES_SOON still counts as unexpired. For example a "Standard" row with
                    // USED status qualifies, and a "Free" row does not.
                    if (l.getStatus()!=Status.EXPIRED && type != null && !type.isBlank() && !"free".equalsIgnoreCase(type)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * <p>Whether any unexpired InterMapper license of any type is present.</p>
     */
    public static final boolean hasAnyValidLicense(Collection<LicenseInfo> licenses) {
        for (LicenseInfo l : licenses) {
            if (l != null) {
                String product = l.getProductName();
                if ("InterMapper".equalsIgnoreCase(product)) {
                    String type = l.getType();
                    // Same test as hasNonFreeServerLicense, except a free type also qualifies.
                    if (l.getStatus()!=Status.EXPIRED && type != null && !type.isBlank()) { // free licenses count too
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @param licenses
     * @return whether a used 'trial' license is the only InterMapper license being used; false if no
     *         licenses are given.
     */
    public static final boolean serverUsingTrialLicenseOnly(Collection<LicenseInfo> licenses)
    {
        boolean foundTrial = false;
        int usedOtherMainKeys = 0;

        // A null or empty collection yields false.
        if (licenses != null  &&  licenses.size() > 0)
        {
            for (LicenseInfo lic : licenses)
            {
                String product = lic.getProductName();
                if ("InterMapper".equalsIgnoreCase(product))
                {
                    String type = lic.getType();
                    if (lic.getStatus()!=Status.EXPIRED && type != null && !type.isBlank())
                    {
                        // Only a trial row whose status is in use sets the flag, and once set,
                        // later trial rows are skipped.
                        if ("trial".equalsIgnoreCase(type))
                        {
                            if (!foundTrial) {
                                Status status = lic.getStatus();
                                foundTrial = (status != null && status.isBeingUsed());
                            }
                        }
                        else
                        {
                            // Any other unexpired, non-blank type that is in use counts against
                            // the trial-only answer. For example, a used trial plus an unused
                            // Standard gives true, while a used trial plus a used Standard gives
                            // false.
                            Status status = lic.getStatus();
                            if (status != null && status.isBeingUsed()) {
                                ++usedOtherMainKeys;
                            }
                        }
                    }
                }
            }
        }
        return foundTrial && usedOtherMainKeys==0;
    }

    public static final boolean hasServerSubscriptionLicense(Collection<LicenseInfo> licenses,
            int numDevices, int poolSize, int numExporters, long expiration)
    {
        if (licenses != null && licenses.size() > 0)
        {
            boolean numDevicesMatch = false;
            boolean poolSizeMatch = false;
            boolean numExportersMatch = false;
            // The expected expiration arrives in milliseconds and is rounded to the nearest second
            // to match stored values; for example 12499 becomes 12 and 12500 becomes 13.
            long expirationInSeconds = (expiration + 500L) / 1000L;

            for (LicenseInfo lic : licenses)
            {
                // Only rows whose type contains "Subscription" (case-sensitive) are compared.
                if (lic.getType().contains("Subscription"))
                {
                    if (lic.getProductName().equalsIgnoreCase("InterMapper")
                            && lic.getCount() == numDevices && lic.getExpiration() == expirationInSeconds)
                    {
                        numDevicesMatch = true;
                    }
                    if (lic.getProductName().equalsIgnoreCase("IMRemoteAccessPool")
                            && lic.getCount() == poolSize && lic.getExpiration() == expirationInSeconds)
                    {
                        poolSizeMatch = true;
                    }
                    if (lic.getProductName().equalsIgnoreCase("IMFlows")
                            && lic.getCount() == numExporters && lic.getExpiration() == expirationInSeconds)
                    {
                        numExportersMatch = true;
                    }
                    // The three flags build up across rows, so each match may come from a
                    // different license, and the method returns at the first row where all three
                    // hold. All three products must match, even when an expected count is 0.
                    if (numDevicesMatch && poolSizeMatch && numExportersMatch)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
