/*
 * Collects a platform-specific set of hardware and system-info elements, joins them into one
 * lower-case '#'-separated packed string, and encrypts that string together with a network
 * hardware ID into a code written in a seed-derived character set. It also decodes such codes and
 * decides whether the system info inside matches this machine closely enough. getInstance turns a
 * short seed into a longer seed string, keeps one platform subclass per resolved seed, and gathers
 * the machine info once. The constructor derives two shuffled character sets from that seed:
 * internCharSet maps the plain text before AES and outputCharSet maps the hex cipher text after
 * it, and decoding undoes both in reverse order. Static abbreviation helpers shrink raw
 * command-output values so subclasses can build short elements, and a nested file-based subclass
 * reads saved codes from parsed lines.
 */
package com.elratia.license;

import com.dalteren.CUtils;
import com.dalteren.util.CommandRunner;
import com.dalteren.util.StringUtils;

import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract public class HardwareSysInfo implements CommandRunner.ICommandLineFilter {
    /**
     * Seeds for getInstance. The AES key and both character sets come from the resolved seed, so
     * text encoded under one of these can only be decoded by an instance built from the same seed.
     */
    public static final String ENC_SEED_LICENSE = "HSLicenseIMRA"; // Encryption seed for license key
    public static final String ENC_SEED_SYSINFO = "HwIdSysInfoIMRA"; // Encryption seed for output of hardware ID + system info for license
    public static final String ENC_SEED_PROBES  = "HSProbesIMRA";    // Encryption seed for probes
    private static final String SEEDSTR_EXTRA = "efcb2tmhal3";  // Characters used to pad the resolved seed string
    /**
     * Digit alphabet used to read the seed as a number. It is 36 characters long, so
     * ORIGINAL_SEED_MAXLEN works out to floor(log10(Long.MAX_VALUE - 36) / log10(36)) =
     * floor(18.96 / 1.556) = 12 digits, and resolveToRealSeedStr keeps at most 11 distinct seed
     * characters.
     */
    private static final String ORIGINAL_SEED_CHARS = "zwmuxly0123456789abcdefghijknopqrstv";
    private static final int ORIGINAL_SEED_MAXLEN = (int) Math.floor(Math.log10((Long.MAX_VALUE - ORIGINAL_SEED_CHARS.length())) / Math.log10(ORIGINAL_SEED_CHARS.length()));

    /**
     * One cached instance per resolved seed string, shared by every caller in the JVM.
     * internGetInstance returns an existing entry at once, without gathering again and without
     * looking at the debug flag.
     */
    private final static Map<String, HardwareSysInfo> sysInfoMap = new HashMap<>();
    /**
     * Evaluates to 12, the hex-digit length of a six-byte address written without separators.
     * Decoding rejects codes whose ID part before the dash is not longer than this.
     */
    private static final int HARDWAREID_LEN = "B8CA3A83DF0D".length();

    protected static final int STD_ABBREV_LEN = 1;
    /**
     * Any maxLen of zero or less makes makeStdAbbreviation return its input unchanged.
     */
    protected static final int STD_ABBREV_NONE = -1; // Magic number to indicate no abbreviation is to be done.
    protected static final char INFO_SEPARATOR = '#';
    /**
     * Replaces null or empty elements when packing and in sanitCheckElements. evaluatePartialMatch
     * never counts this token as a match, even when both sides hold it.
     */
    protected static final String INFO_UNKNOWN = "nkwn";

	/**
	 * Line break used only when building the debug text returned by getDebugDetails.
	 */
	protected static final String lineSeparator =  System.lineSeparator();

    /**
     * Common elements such as hardware vender name, processor name, etc., for
     * which we have common abbreviations.
     * Data format in the array:
     *         (element_name, element_abbrev_1, element_abbrev_2, element_abbrev_3)
     */

    protected static final String[] knownAbbrevs = {
            "megabytes", "m", "mb", "mb",   // Total physical RAM
            "gigabytes", "g", "gb", "gb",

            "ultrasparc","u", "us", "uls",
            "sparc",     "s", "sp", "spc",
            "chipid",    "c", "ci", "cid",
            "intel",     "i", "it", "itl",
            "clock",     "c", "cl", "clk",
            "family",    "f", "fm", "fml",
            "model",     "m", "md", "mdl",
            "Stepping",  "s", "st", "stp",
            "step",      "s", "st", "stp",
            "mhz",  "m", "m", "mz",
            "ghz",  "g", "g", "gz",
            "amd",	"a", "am", "amd",
            "core",	"c", "cr", "cor",
            "duo",  "d", "du", "duo",

            "device", "d", "dv", "dev",
            "disk", "k", "dk", "dsk",
            "drive", "v", "dr", "drv",
            "quad", "q", "qd", "qud",
            "multi", "m", "ml", "mlt",

            // Windows disk controller types and drive-manufactuers
            "ata",	"a", "at", "ata",
            "wdc", "w", "wd", "wdc",
            "scsi", "s", "sc", "scs"
    };

    // Subclass can use the following two things:
    // 1. Use realSeedStr to generated AES encoder/decoder tool
    // 2. get outputCharSet if returned encoded string needs to be changed character base (change to based of characters represented in outputCharSet)
    //    and decode the needs to be converted back (to original base) before being passed to the decode() method of AES encoder/decoder tool in this class.
    final String realSeedStr;    // Encoding/decoding could use this as seed string for AES tool:
    /**
     * Starts as the 62 letters and digits followed by 31 punctuation symbols, shuffled with the
     * seed value. Cipher-text hex is rewritten in this base, so every encoded string contains only
     * these characters, which is what isEncodedHwIdNSyInfoString tests.
     */
    final String outputCharSet; // Output of encode() method are characters usually from char set for HEX (0x~9a~f), but to be converted to new base represented by this char set
    /**
     * Built by two shuffles in the constructor. The plain text is rewritten into this character
     * set before AES encryption and mapped back after decryption, so both directions must use the
     * same source alphabet.
     */
    final String internCharSet; // This is for the theOriginalSet in HardwareUtil.convertToNewBase() method which converts (i.e. shuffle) original set to this char set
                                // for usage of real conversion at the input for or output from the AESUtils.init() for the seedStr and encode() result

    protected final boolean bInDebugMode;
    /**
     * Rebuilt by isMatchHardwareInfo and evaluatePartialMatch on each match attempt, and filled
     * only in debug mode.
     */
    private String debugDetails = "";

    /**
     * Matching accuracy in percentage.  Value is between 15 and 100
     */
    protected int matchingPercent = 50; // Default to 50%;
    /**
     * The seed string read as a number in the ORIGINAL_SEED_CHARS base. A negative reading has its
     * sign flipped.
     */
    final long savedSeedValue; // Save the seed parameter value for later use

    /**
     * Cached packed system info string
     */
    protected String packedSysInfoStr = "";
    protected String allElements[] = null; // Array of Strings, each of which is a part of hardware ID + system info
    protected String[] allElementNames = null; // Array of element names corresponding to the allElements array.
    protected String errorMessage = ""; // Error message concatenated from exceptions

    // Domain endings stripped from computer names
    static String[] stdURLEnds = {"com", "edu", "gov", "aero", "asia", "biz", "cat", "coop", "info", "int", "jobs",
            "mil", "mobi", "museum", "name", "net", "org ", "pro", "tel ", "travel", "local"};

    // Subclass can override this to save the error message from any failed operation
    protected void appendError(String msg) {
        // Null or empty messages are ignored. A message already present as a substring is not
        // added again, so repeated failures of the same operation leave a single line.
        if (msg != null && !msg.isEmpty()) {
            if (this.errorMessage.isEmpty()) {
                this.errorMessage = msg;
            } else if (this.errorMessage.indexOf(msg) < 0) {
                this.errorMessage += "\n" + msg;
            }
        }
    }

    public String getError() {
        return this.errorMessage;
    }

    public String getDebugDetails() {
        return this.debugDetails;
    }

    /**
     * Called by internGetInstance once, right after construction and before sanitCheckElements.
     * Returning false makes getInstance throw with the accumulated error text.
     */
    protected abstract boolean gatherHardwareInfo();  // Sub-class can gather system info to be returned by getAllElements()
    protected abstract String[] getAllElements(); // For sub-classes to return array of elements of HW ID + system info
    /**
     * Names are only needed for debug output. When this returns null, evaluatePartialMatch
     * produces no debug text and stops scanning as soon as enough elements match.
     */
    protected String[] getAllElementNames() { return null; }    // For sub-classes to return array of element names corresponding the getAllElements() methods
    /**
     * Read only by FileBasedHwSysInfo to detect which section a parsed line belongs to. Null
     * disables that detection.
     */
    protected String[] getContextNames() {
        return null;
    }   // For sub-classes to return array context names of sections in parsed command output: used by FileBasedHwSysInfo
    protected void resetElementFields() {}; // Reset system element fields to be ready for re-gathering of the info in gatherHardwareInfo().

    // For sub-classes to override for saving interested fields during command line parsing
    @Override
    public boolean onParseCommandLine(String expression, String context, int cmdIndex) { return false; }

    /**
     * Subclass can override this method to return a file-based version HardwareSysInfo object.
     * @return null for default base-class.
     */
    public FileBasedHwSysInfo cloneFileBased() { return  null; }

    /**
     * Constructor for use by concrete subclass only.
     * @param realSeed
     */
    protected HardwareSysInfo(String realSeed, boolean debugMode) {
        // The order of the derivations below is fixed. Changing any step changes outputCharSet or
        // internCharSet, and codes encoded before the change can no longer be decoded.
        this.realSeedStr = realSeed;
        this.bInDebugMode = debugMode;

        // Reads realSeedStr as a number whose digits are ORIGINAL_SEED_CHARS. The outputCharSet
        // shuffle uses this value directly, and the divided forms below drive the internCharSet
        // shuffles.
        long original_seedValue = HardwareUtil.stringToLongInBase(this.realSeedStr, ORIGINAL_SEED_CHARS);
        if (original_seedValue < 0) {
            original_seedValue = -original_seedValue;
        }
        // Save the seed parameter value for later use
        this.savedSeedValue = original_seedValue;

        // Two digit sums of the same seed under different alphabets. Each gets 1 added, and they
        // select the prime divisors below, so seeds that read to the same number can still produce
        // different internCharSet orders.
        long sumOfCapitalsDigits = 1 + HardwareUtil.getSumOfAllDigitsInBase(realSeedStr, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz");
        long sumOfSmallCaseDigits = 1 + HardwareUtil.getSumOfAllDigitsInBase(realSeedStr, "0123456789abcdefghijklmnopqrstuvwxyz");
        StringBuilder buff = new StringBuilder("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz"); // 62 characters
        buff.append("~`!@#$%^&*()_-+={[}]|\\:;'<,>.?/");
        // Shuffles the 62 alphanumerics and the symbol set as two groups, keyed by the full seed
        // value. The result becomes outputCharSet.
        HardwareUtil.shuffleChars(buff, original_seedValue,
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz",
                "~`!@#$%^&*()_-+={[}]|\\:;'<,>.?/");
        this.outputCharSet = buff.toString();

        long seedValue = original_seedValue;
        // Picks one of HardwareUtil.small_primes by the first digit sum and divides the seed value
        // by it. The smaller value then feeds the two later shuffle keys.
        long dex1 = sumOfCapitalsDigits % HardwareUtil.small_primes.length;  // Index to a small prime, dividing seed value by it to reduce its value.
        seedValue = seedValue / HardwareUtil.small_primes[(int) dex1];

        // The digit sums are taken modulo the largest small prime, and getNextPrime turns each
        // result into a divisor. This gives two different shuffle keys, seedValue / prime1 and
        // seedValue / prime2.
        int lastPrime = HardwareUtil.small_primes[HardwareUtil.small_primes.length - 1];
        long l1 = sumOfCapitalsDigits % lastPrime;
        long l2 = sumOfSmallCaseDigits % lastPrime;
        int prime1 = HardwareUtil.getNextPrime((int) l1); // Prime used to divide seedValue to reduce its value even smaller
        int prime2 = HardwareUtil.getNextPrime((int) l2); // Prime used to divide seedValue to reduce its value even smaller

        // The builder is reused. Clearing it drops outputCharSet's text before the extended
        // internal alphabet and symbols are loaded.
        buff.setLength(0);
        buff.append(HardwareUtil.INTERNAL_CHARS_EXTENDED + "~`!@#$%^&*()_-+={[}]|\\:;'<,>.?/");
        HardwareUtil.shuffleChars(buff, seedValue / prime1,
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz",
                HardwareUtil.INTERNAL_CHARS_YSMBOLS);

        // The second shuffle runs on the output of the first. Both keys therefore shape
        // internCharSet, and swapping the two calls would give a different set.
        HardwareUtil.shuffleChars(buff, seedValue / prime2,
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz",
                "~`!@#$%^&*()_-+={[}]|\\:;'<,>.?/");

        this.internCharSet = buff.toString();
    }

    /**
     * Decodes only. The returned flag reports whether decryption produced a well-formed ID and
     * info string; the system info is not compared with this machine.
     */
    public boolean decodeNoMatch(String hardwareHHIdNSysInfoCode, StringBuilder bufForHWId, StringBuilder bufForSysInfo)
    {
        return internDecodeAndMatch(hardwareHHIdNSysInfoCode, bufForHWId, bufForSysInfo, false);
    }

    /**
     * Decodes and also requires the embedded system info to match this machine by
     * isMatchHardwareInfo.
     */
    public boolean decodeAndMatch(String hardwareHHIdNSysInfoCode, StringBuilder bufForHWId, StringBuilder bufForSysInfo)
    {
        return internDecodeAndMatch(hardwareHHIdNSysInfoCode, bufForHWId, bufForSysInfo, true);
    }

    public boolean decodeAndMatchHwIdCode(String hardwareHHIdNSysInfoCode, String matchCode, StringBuilder bufForHWId, StringBuilder bufForSysInfo, StringBuilder bufForHWCode) {
        // internDecodeAndMatch writes the formatted ID only into a non-null builder, so a private
        // builder is supplied when the caller passes none. Without it the hardware code could not
        // be derived.
        if (bufForHWId == null) { bufForHWId = new StringBuilder(); } // Needed to compute the hardware code
        // The boolean result comes only from decoding and the system-info match. matchCode only
        // decides whether the hardware code is computed and copied into bufForHWCode; it never
        // changes the result.
        boolean bMatched = internDecodeAndMatch(hardwareHHIdNSysInfoCode, bufForHWId, bufForSysInfo, true);
        if (matchCode != null && !matchCode.isEmpty() && bufForHWId.length() > 0)
        {
            String hardwareId = bufForHWId.toString();
            String localHardwareCode = hwIdToHardwareCode(hardwareId);

            if (bufForHWCode != null)
            {
                bufForHWCode.setLength(0);
                bufForHWCode.append(localHardwareCode);
            }
        }

        return bMatched;
    }

    /**
     * Short MD5 hash of the formatted hardware ID, then AES-encoded with a fixed seed string
     * independent of this instance's seed. Any exception yields an empty string rather than
     * propagating.
     */
    public static String hwIdToHardwareCode(String hardwareId) {
        try {
            String tempMD5Code = MD5.shortHash(hardwareId);
            AESUtils aesContext = AESUtils.init("InterMapper");
            String localHardwareCode = aesContext.encode(tempMD5Code);
            return localHardwareCode;
        } catch (Exception e) {
            return "";
        }
    }

    public static class HardwareException extends Exception
	{
        public HardwareException(String msg) {
            super(msg);
        }
    }

    /**
     * Null or empty entries are overwritten in place with INFO_UNKNOWN in the array that
     * getAllElements returned. Example: 10 elements at 50% need 1 + 500/100 = 6 good ones, so 3
     * missing leaves 7 and passes, while 5 missing leaves 5 and fails. An empty or null array
     * always fails.
     */
    protected boolean sanitCheckElements() {
        String[] elem = this.getAllElements();
        if (elem == null || elem.length <= 0) {
            return false;
        }

        int countMissing = 0;
        for (int i = 0; i < elem.length; i++) {
            if (elem[i] == null || elem[i].isEmpty())
            {
                elem[i] = INFO_UNKNOWN;
                countMissing++;
            }
        }

        if (countMissing == 0) {
            return true;
        }

        int countGoodOnes = elem.length - countMissing;
        int requiredOnes = 1 + ((this.matchingPercent * elem.length) / 100); // There should at least ONE besides an 'nkwn' item

        return countGoodOnes >= requiredOnes;
    }

    /**
     * Steps in order: decrypt, check that the first character is a prefix letter, split at the
     * dash into hardware ID and packed info, optionally write both out, then optionally match the
     * info. Every failure returns false, and the caller's builders stay cleared.
     */
    private boolean internDecodeAndMatch(String decryptedHardwareIdStr, StringBuilder sBuilderForHWId, StringBuilder sBuilderForSysInfo, boolean bMatchInfo)
	{
        StringBuilder tempBuilder = null;
        if (sBuilderForHWId != null) {
            sBuilderForHWId.setLength(0);
            tempBuilder = sBuilderForHWId;
        }

        if (sBuilderForSysInfo != null) {
            sBuilderForSysInfo.setLength(0);
            tempBuilder = sBuilderForHWId;
        }

        if (tempBuilder == null)
        {
            tempBuilder = new StringBuilder();
        }

        boolean bRet = false;
        // Decrypts the whole code into tempBuilder. A false result means AES failed or produced
        // empty text, so nothing is split.
        if (this.internDecodeHardwareString(decryptedHardwareIdStr, tempBuilder) == false)
        {
            return bRet;
        }

        int loc;
        String codedStr = tempBuilder.toString();
        tempBuilder.setLength(0);

        // Non-empty text is guaranteed here by the check above. The first character must be one of
        // the prefix letters that encodeWithHwId always places in front of the ID.
        char firstChar = codedStr.charAt(0);
        if ("wmulx".indexOf(firstChar) < 0) {
            return false;
        }

        // encodeWithHwId places a dash between the ID and the packed info. The search starts at
        // index 1 so the prefix letter is skipped.
        loc = codedStr.indexOf('-', 1);
        if (loc < 0) {
            for (loc=1; loc < codedStr.length() && loc <= HARDWAREID_LEN; loc++)
            {
                if ("0123456789abcdef".indexOf(loc) < 0) {
                    break;
                }
            }
        }

        // The ID part must hold the prefix letter plus more than 12 characters. Example:
        // "wb8ca3a83df0d-..." has its dash at 13, which passes, while a dash at 12 or earlier
        // means a shortened ID and is rejected.
        if (loc <= HARDWAREID_LEN) {
            return false; // Invalid coded string
        }

        String hardwareID = codedStr.substring(0, loc);
        // The +1 skips the dash itself, so the system-info text starts at its first element.
        String sysInfoStr = codedStr.substring(loc +1);
        if (sBuilderForSysInfo != null) {
            sBuilderForSysInfo.append(sysInfoStr);
        }

        if (sBuilderForHWId != null) {
            hardwareID = hardwareID.toUpperCase(); // Hardware IDs are formatted in upper case
            sBuilderForHWId.append(hardwareID);

            // Puts a colon before every second character, counting back from the end and stopping
            // before index 2, and then puts a dash after the prefix letter. Example:
            // "WB8CA3A83DF0D" becomes "WB8:CA:3A:83:DF:0D" and then "W-B8:CA:3A:83:DF:0D", the
            // same form getHardwareIDs and encodeWithHwId accept.
            for(int i=sBuilderForHWId.length() - 2; i > 1; i-=2) {
                sBuilderForHWId.insert(i, ':');
            }

            sBuilderForHWId.insert(1, '-');
        }

        if (bMatchInfo == true)
        {
            bRet = isMatchHardwareInfo(sysInfoStr);
        }
        else
        {
            bRet = true;
        }

        return bRet;
    }


    /**
     * Computed from getAllElements on the first call, then returned from the cache. Later element
     * changes show up only if packedSysInfoStr is cleared first. Packing removes spaces, and
     * standardizing lower-cases and keeps only the 41 allowed characters.
     */
    public final String getAsPackedString()
    {
        if (this.packedSysInfoStr == null || this.packedSysInfoStr.isEmpty()) {
            this.packedSysInfoStr = standardizePackedString(new StringBuilder(pack(this.getAllElements())));
        }
        return this.packedSysInfoStr;
    }

    @Override
    public final String toString() {
        String[] elemens = this.getAllElements();
        if (elemens == null || elemens.length == 0) {
            return super.toString();
        }

        return this.getAsPackedString();
    }

    /**
     * Lower-cases the input and rewrites it from the 41-character plain alphabet into
     * internCharSet. After AES it rewrites the hex cipher text into outputCharSet.
     * internDecodeHardwareString undoes these steps with the same two alphabets. On failure it
     * logs, records the error and returns an empty string.
     */
    public String encodeHardwareString(String strIn) {
        strIn = strIn.toLowerCase();
        strIn = HardwareUtil.convertToNewBase(strIn, "0123456789abcdefghijklmnopqrstuvwxyz.-#+*", this.internCharSet);

        String codedStr = null;
        try {
            AESUtils aesUtils = AESUtils.init(this.realSeedStr);
            codedStr = aesUtils.encode(strIn);
            codedStr = HardwareUtil.convertToNewBase(codedStr, "0123456789abcdef", this.outputCharSet);
            return codedStr;
        } catch(Exception exp) {
            String msg = "Exception using AESUtils in encodeWitHardwareID()";
            System.out.println(msg);
            this.appendError(msg);
            return "";
        }
    }

    /**
     * Same pipeline as encodeHardwareString, but over a wider plain alphabet that also covers
     * punctuation, space, quote, tab and newline. Input is still lower-cased first, so the
     * upper-case part of that alphabet is never used. Only decodeProbeString reverses it.
     */
    public String encodeProbeString(String strIn) {
        strIn = strIn.toLowerCase();
        strIn = HardwareUtil.convertToNewBase(strIn,
                "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ~`!@#$%^&*()_-+={[}]|\\:;'<,>.?/ \"\t\n",
                this.internCharSet);

        String codedStr = null;
        try {
            AESUtils aesUtils = AESUtils.init(this.realSeedStr);
            codedStr = aesUtils.encode(strIn);
            codedStr = HardwareUtil.convertToNewBase(codedStr, "0123456789abcdef", this.outputCharSet);
            return codedStr;
        } catch(Exception exp) {
            String msg = "Exception using AESUtils in encodeWitHardwareID()";
            System.out.println(msg);
            this.appendError(msg);
            return "";
        }
    }

    /**
     * Reverses encodeHardwareString. It rewrites outputCharSet text back to hex, pads, decrypts,
     * and maps internCharSet back to the 41-character plain alphabet. buffOut serves as scratch
     * space for the padding, and on success it holds exactly the decoded text.
     */
    public boolean internDecodeHardwareString(String codedStr, StringBuilder buffOut) {
        codedStr = HardwareUtil.convertToNewBase(codedStr, this.outputCharSet, "0123456789abcdef");

        String decodedStr = null;
        try {
            int strLen = codedStr.length();
            if (buffOut == null) {
                buffOut = new StringBuilder();
            }

            // Left-pads with '0' so the hex handed to AESUtils.decode always has a length that is
            // a multiple of 16. Example: 37 hex digits gives 37 % 16 = 5, so 11 zeros are added,
            // making 48.
            if (strLen % 16 != 0) {
                // Add 0s in the front
                buffOut.setLength(0);
                char ch = "0123456789abcdef".charAt(0);
                strLen = strLen % 16;
                for (int i = strLen; i < 16; i++) {
                    buffOut.append(ch);
                }
                codedStr = buffOut.toString() + codedStr;
            }

            AESUtils aesUtils = AESUtils.init(this.realSeedStr);
            decodedStr = aesUtils.decode(codedStr);
            decodedStr = HardwareUtil.convertToNewBase(decodedStr, this.internCharSet, "0123456789abcdefghijklmnopqrstuvwxyz.-#+*");
            if (buffOut != null) {
                buffOut.setLength(0);
                buffOut.append(decodedStr);
            }
            return (decodedStr != null && !decodedStr.isEmpty());
        } catch(Exception exp) {
            String msg = "Exception using AESUtils in decodeAndMatch(): " + exp.getLocalizedMessage();
            System.out.println(msg);
            this.appendError(msg);
            return false;
        }
    }

    /**
     * Probe counterpart of internDecodeHardwareString. The final mapping uses the same wide
     * alphabet as encodeProbeString, and swapping in the 41-character alphabet would garble the
     * result.
     */
    protected boolean decodeProbeString(String codedStr, StringBuilder buffOut) {
        codedStr = HardwareUtil.convertToNewBase(codedStr, this.outputCharSet, "0123456789abcdef");

        String decodedStr = null;
        try {
            int strLen = codedStr.length();
            if (buffOut == null) {
                buffOut = new StringBuilder();
            }

            if (strLen % 16 != 0) {
                // Add 0s in the front
                buffOut.setLength(0);
                char ch = "0123456789abcdef".charAt(0);
                strLen = strLen % 16;
                for (int i = strLen; i < 16; i++) {
                    buffOut.append(ch);
                }
                codedStr = buffOut.toString() + codedStr;
            }

            AESUtils aesUtils = AESUtils.init(this.realSeedStr);
            decodedStr = aesUtils.decode(codedStr);
            decodedStr = HardwareUtil.convertToNewBase(decodedStr, this.internCharSet,
                    "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ~`!@#$%^&*()_-+={[}]|\\:;'<,>.?/ \"\t\n");
            if (buffOut != null) {
                buffOut.setLength(0);
                buffOut.append(decodedStr);
            }
            return (decodedStr != null && !decodedStr.isEmpty());
        } catch(Exception exp) {
            String msg = "Exception using AESUtils in decodeAndMatch(): " + exp.getLocalizedMessage();
            System.out.println(msg);
            this.appendError(msg);
            return false;
        }
    }

    /**
     * Returns the builder's text and drops the success flag.
     */
    public String decodeHardwareString(String codedStrIn) {
        StringBuilder buffOut = new StringBuilder();
        internDecodeHardwareString(codedStrIn, buffOut);
        return buffOut.toString();
    }


    /**
     * Helper method to test separate hardware info versus/against a set of PC-gathered system info.
     *
     * @param  pcHardwareAndSysInfo PC-gathered system info.  This should have variations appened.
     * @return true if this test hardware info matches pcHardwareAndSysInfo for at least matchingPercent of the elements.
     */
    public final boolean isMatchHardwareInfo(String pcHardwareAndSysInfo) {
        // Empty input never matches. In debug mode the reason is kept in debugDetails.
        if (pcHardwareAndSysInfo == null || pcHardwareAndSysInfo.isEmpty()) {
            if (this.bInDebugMode) {
                this.debugDetails = "Result: NOT MATCHED  (input string empty)" + lineSeparator;
            }
            return false;
        }

        // Accepts only lower-case letters, digits, '.', '-' and '#'. The first offending character
        // is shown in debug mode only.
        if (!HardwareUtil.isStringInCharSet(pcHardwareAndSysInfo,
                "0123456789abcdefghijklmnopqrstuvwxyz.-#", false)) {
            if (this.bInDebugMode) {
                char ch = 0;
                for (int i=0; i < pcHardwareAndSysInfo.length() && ch == 0; i++)
                {
                    char cch = pcHardwareAndSysInfo.charAt(i);
                    if ("0123456789abcdefghijklmnopqrstuvwxyz.-#".indexOf(cch) < 0) {
                        ch = cch;
                    }
                }

                this.debugDetails = "Result: NOT MATCHED (invalid string, string contains invalid character '" + ch + "')" + lineSeparator;
            }
            return false;
        }

        String[] myElemens = this.getAllElements();
        String pc_info = this.getAsPackedString();

        // An exact case-insensitive match with this machine's packed string succeeds without
        // comparing element by element.
        if (!pcHardwareAndSysInfo.isEmpty() && pcHardwareAndSysInfo.equalsIgnoreCase(pc_info))
        {
            if (this.bInDebugMode) {
                this.debugDetails = "Result: Fully MATCHED  (" + myElemens.length + " out of " + myElemens.length  + ")" + lineSeparator;
            }

            return true;
        }

        // Evaluate the matching information and logging as desired for debugging
        int minimumMatches = Math.max(2, ((this.matchingPercent * myElemens.length) / 100));
        int matchingGrade = evaluatePartialMatch(pcHardwareAndSysInfo, myElemens, minimumMatches);
        boolean b = (matchingGrade >= minimumMatches);

        // The result line is added only when evaluatePartialMatch produced detail text, which
        // requires element names to be available.
        if (this.bInDebugMode && !this.debugDetails.isEmpty())
        {
            String strMatched = b ? "MATCHED" : "NOT MATCHED";
            this.debugDetails += "Result: " + strMatched + " (" + matchingGrade + " out of " + myElemens.length  + ")" + lineSeparator;
        }

        return b;
    }


    /**
     * Helper method translating system info elements into a packed string, in which
     * elements are separated by INFO_SEPARATOR.  Empty elements are replaced with INFO_UNKNOWN
     * and spaces are removed.
     *
     * @param  elements array of elements of system info
     * @return              A packaged string of all elements, null if elements is null
     */
    protected final String pack(String[] elements)
	{
        // A null array gives null; an empty one gives an empty string.
        if (elements == null)
		{
            return null;
        }
        if (elements.length == 0)
		{
            return "";
        }

        // Starts at -1 because n elements need only n - 1 separators, so the capacity matches the
        // joined length.
        int len = -1;
        for (String s : elements)
		{
            String strCopy = s.isEmpty() ? INFO_UNKNOWN : s;
            len += strCopy.length() + 1;
        }

        StringBuilder bufOut = new StringBuilder(len);
        int k = 0;
        // Example: {"intel", "", "8 gb"} packs to "intel#nkwn#8gb". Spaces are removed after
        // joining, so they vanish from every element.
        for (String s : elements)
		{
            s = s.isEmpty() ? INFO_UNKNOWN : s;
            bufOut.append(s);
            ++k;
            if (k < elements.length)
			{
                bufOut.append(INFO_SEPARATOR);
            }
        }
        StringUtils.removeCharAll(bufOut, ' ', 0);
        return bufOut.toString();
    }


    /**
     * Helper method to evaluate matching of one hardware configuration to another by comparing
     * the elements between separators.  This is to tolerate a variable number of mismatching
     * elements.
     *
     * @param  strToEvaluate the packed string to check against the hardware configuration of this PC.
     * @param  elements current hardware configuration elements of this PC.
     * @param  matchingGrade the minimum count of matched elements to be treated as matched.
     * @return the count of matched elements.
     */
    protected final int evaluatePartialMatch(String strToEvaluate, String[] elements, int matchingGrade)
    {
        // Element i of the array is compared with the i-th '#'-separated token, ignoring case. The
        // method returns how many positions agreed, and it stops early once matchingGrade is
        // reached.
        int match_count = 0;

        // Cleared on every call, so debug output always reflects the latest comparison.
        this.debugDetails = "";
        if (strToEvaluate == null || strToEvaluate.isEmpty())
        {
            String err = "Input string is null or empty.";
            this.appendError(err);
            if (this.bInDebugMode) {
                this.debugDetails = err;
            }

            return match_count;
        }

        String t = null;
        int k=0;
        int delimiter_pos = 0;

        final int len = elements.length;
        String[] origElementNames = null;
        StringBuilder matchedStrings = null;
        StringBuilder notMatchedStrings = null;
        int maxRmndLenNotMatched = 0;
        int[] origStrings = null; // save the string lengths that don't match and need padding
        int diffEltCount = 0;

        // Debug output is built only when element names exist. matchingGrade is then raised to the
        // element count, so every element is compared and reported instead of stopping at the
        // threshold.
        if (this.bInDebugMode) {
            origElementNames = getAllElementNames();
            if (origElementNames != null && origElementNames.length > 0) {
                matchedStrings = new StringBuilder(len*10); // Assume one item takes ten chars average
                notMatchedStrings = new StringBuilder(len*10); // Assume one item takes ten chars average
                origStrings = new int[elements.length];

                for(int i=0; i < origElementNames.length; i++) {
                    origStrings[i] = -1;
                    int len2 = origElementNames[i].length();
                    if (maxRmndLenNotMatched < len2) {
                        maxRmndLenNotMatched = len2;
                    }
                }

                // The name column is padded 8 characters past the longest element name, so matched
                // and unmatched values line up.
                maxRmndLenNotMatched += 8;
                matchingGrade = elements.length; // Make sure the whole loop to be executed for debugging
            }
        }

        for (int i = 0; i < len && match_count < matchingGrade; i++, k++)
        {
            int sep_pos;
            // The final element never looks for a separator and takes the rest of the string. Any
            // extra '#'-separated tokens in the input therefore join the last element and usually
            // make it mismatch.
            if (i < (len-1) && (sep_pos = strToEvaluate.indexOf(INFO_SEPARATOR, delimiter_pos)) >= 0)
            {
                t = strToEvaluate.substring(delimiter_pos, sep_pos);
                delimiter_pos = sep_pos + 1;
            }
            else {
                // Last element: take the rest of the line
                t = strToEvaluate.substring(delimiter_pos);
                delimiter_pos = strToEvaluate.length();
            }

            // INFO_UNKNOWN and empty tokens never count, even when this machine's element is also
            // unknown. Missing data on both sides is not evidence of the same hardware.
            if (!t.equalsIgnoreCase(INFO_UNKNOWN) && t.equalsIgnoreCase(elements[k]) && !t.isEmpty())
            {
                ++match_count;
                if (this.bInDebugMode && origElementNames != null && k < origElementNames.length) {
                    String tt = HardwareUtil.formatColumnText(origElementNames[k] + ": ", maxRmndLenNotMatched, 1, 1);
                    matchedStrings.append(tt);
                    matchedStrings.append(t + lineSeparator);
                }
            }
            else if (this.bInDebugMode && origElementNames != null && k < origElementNames.length)
            {
                String tt = HardwareUtil.formatColumnText(origElementNames[k] + ": ", maxRmndLenNotMatched, 1, 1);
                notMatchedStrings.append(tt);
                String elem = elements[k].toLowerCase();
                // The "+space" + index marker is a placeholder for the gap after the received
                // value. After the loop it is replaced with enough spaces to line up the "<-->"
                // arrows.
                String spaceKey = "+space" + diffEltCount; // Placeholder replaced with padding below
                // Differing lengths report both lengths. Equal lengths report the first differing
                // character and its index from HardwareUtil.getFirstDiffChar.
                if (t.length() != elem.length())
                {
                    notMatchedStrings.append(t + spaceKey + "  <-->  " + elem + " (" + t.length() + "/" + elem.length() + ", length different)" + lineSeparator);
                }
                else
                {
                    int dex = HardwareUtil.getFirstDiffChar(t, elements[k].toLowerCase());
                    char ch1 = t.charAt(dex);
                    char ch2 = elem.charAt(dex);
                    notMatchedStrings.append(t + spaceKey + "  <-->  " + elem + " ('" + ch1 + "'/'" + ch2 + "' at position " + dex + ")" + lineSeparator);
                }

                origStrings[diffEltCount] = t.length();
                diffEltCount++;
            }
        }

        if (this.bInDebugMode && origElementNames != null && origElementNames.length > 0) {
            // Create the Debug feedback string
            if (matchedStrings.length() > 0) {
                matchedStrings.insert(0,  "Matched:" + lineSeparator);
                this.debugDetails = matchedStrings.toString();
            }

            if (diffEltCount > 0)
            {
                StringBuilder buff = new StringBuilder();
                // Pads each mismatched value to the longest one. Example: mismatches of lengths 5
                // and 8 give maxLen 8, so the first placeholder becomes 3 spaces and the second is
                // simply removed.
                int maxLen = HardwareUtil.maxOfInts(origStrings, diffEltCount);

                for(int i1=0; i1 < diffEltCount; i1++)
                {
                    String oldStr = "+space" + i1;
                    int spaceCount = maxLen - origStrings[i1];
                    if (spaceCount > 0)
                    {
                        buff.setLength(0);
                        for(int j=0; j<spaceCount; j++)
                        {
                            buff.append(' ');
                        }
                        String newStr = buff.toString();
                        StringUtils.replaceSubStrAll(notMatchedStrings, oldStr, newStr);
                    }
                    else
                    {
                        StringUtils.removeSubStrAll(notMatchedStrings, oldStr, 0);
                    }
                }
            }

            if (notMatchedStrings.length() > 0) {
                notMatchedStrings.insert(0,  "Not Matched:" + lineSeparator);
                this.debugDetails += notMatchedStrings.toString();
            }
        }

        return match_count;
    }


    /**
     * Decodes like internDecodeAndMatch. The system info must match this machine before the
     * embedded ID is formatted and compared, ignoring case, with hardwareId. A correct ID with
     * non-matching info still yields false.
     */
    public boolean decodeAndMatchHwId(String encodedHardwareIdCode, String  hardwareId) {
        boolean bMatch = false;
        StringBuilder tempBufOut = new StringBuilder();
        // Any failure to decrypt means no match. The error text has already been recorded by the
        // decoder.
        if (!internDecodeHardwareString(encodedHardwareIdCode, tempBufOut)) {
            return bMatch;
        }

        String codedStr = tempBufOut.toString();
        tempBufOut.setLength(0);
        // The same prefix-letter and dash rules that internDecodeAndMatch applies. Codes rejected
        // there are rejected here too.
        char firstChar = codedStr.charAt(0);
        if ("wmulx".indexOf(firstChar) < 0) {
            return false;
        }

        int i = codedStr.indexOf('-',1);
        if (i < 0) {
            i=1;
            for (;i < codedStr.length() && i <= HARDWAREID_LEN; ++i) {
                if ("0123456789abcdef".indexOf(i) >= 0) {
                    continue;
                }
                else {
                    break;
                }
            }
        }

        // The ID part must be longer than 12 characters, as in internDecodeAndMatch.
        if (i <= HARDWAREID_LEN) {
            return false;
        }

        String sysInfoStr = codedStr.substring(i +1);
        if (!isMatchHardwareInfo(sysInfoStr)) {
            return false;
        }

        String hwId_decoded = codedStr.substring(0, i);
        tempBufOut.setLength(0);
        tempBufOut.append(hwId_decoded);

        // Rebuilds the "W-B8:CA:..." form so it can be compared with IDs written the same way,
        // such as those from extractHardwareId.
        for(i=tempBufOut.length() - 2; i > 1; i-=2) {
            tempBufOut.insert(i, ':');
        }

        tempBufOut.insert(1, '-');
        hwId_decoded = tempBufOut.toString();

        bMatch = hwId_decoded.equalsIgnoreCase(hardwareId);
        return bMatch;
    }


    /**
     * Helper method to extract hardware-id and system info from encryption part of reg-code
     * and return hardware-id only if matching succeeded.
     *
     * @param  encodedHardwareIdCode encoded hardware-id and system info
     * @return hardware-id if matching succeeded; empty string if failed
     */
    public String extractHardwareId(String encodedHardwareIdCode) {
        // Only the hardware ID builder is passed, so the system info is discarded. Any decode or
        // match failure gives an empty string.
        StringBuilder bufForHardwareID = new StringBuilder();
        boolean bMatched = internDecodeAndMatch(encodedHardwareIdCode, bufForHardwareID, null, true);
        return bMatched ? bufForHardwareID.toString() : "";
    }


    /**
     * Encode a hardware-ID together with the packed system info of this PC.
     * @param encodedHardwareIdCode hardware-ID to encode
     * @return encoded string when succeeds, and '' if failed, with error appended
     * to error message of this object.
     */
    public String encodeWithHwId(String encodedHardwareIdCode)
    {
        // Packs this machine's info through getAsPackedString and delegates. A null or empty ID
        // returns an empty string without touching the cache.
        if (encodedHardwareIdCode == null || encodedHardwareIdCode.isEmpty()) {
            return "";
        }

        String strSysInfo = this.getAsPackedString();
        return encodeWithHwId(encodedHardwareIdCode, strSysInfo);
    }


    public String encodeWithHwId(String encodedHardwareIdCode, String strSysInfo)
    {
        if (encodedHardwareIdCode == null || encodedHardwareIdCode.isEmpty()) {
            return "";
        }

        // Strips '-' and ':' and then appends one dash. Example: "W-B8:CA:3A:83:DF:0D" becomes
        // "WB8CA3A83DF0D-", then "wb8ca3a83df0d-" followed by the packed info. The dash added here
        // is what the decoders split on.
        StringBuilder bufOut = new StringBuilder(encodedHardwareIdCode);
        StringUtils.removeCharAll(bufOut, '-', 0);
        StringUtils.removeCharAll(bufOut, ':', 0);
        bufOut.append("-");

        encodedHardwareIdCode = bufOut.toString();
        encodedHardwareIdCode = encodedHardwareIdCode.toLowerCase();
        encodedHardwareIdCode += strSysInfo;
        // Hex digits are never prefix letters, so a bare address such as "b8ca..." always gets the
        // first character of CUtils.getHardwareIdPrefix in front. Without it the decoders reject
        // the code at the first-character check.
        char chFirst = encodedHardwareIdCode.charAt(0);
        if ("wmulx".indexOf(chFirst) < 0)
        {
            encodedHardwareIdCode = CUtils.getHardwareIdPrefix("").charAt(0) + encodedHardwareIdCode;
        }

        return encodeHardwareString(encodedHardwareIdCode);
    }


    /**
     * A quick test of whether a string could be output of encodeHardwareString: every character
     * must be in outputCharSet. It does not decrypt.
     */
    public boolean isEncodedHwIdNSyInfoString(String encodedHwIdNSysInfoStr)
    {
        return HardwareUtil.isStringInCharSet(encodedHwIdNSysInfoStr, this.outputCharSet, false);
    }


    /**
     * Clamps into 15 to 100. Example: 5 becomes 15 and 120 becomes 100.
     */
    public void setMatchingPercent(int matchingPercentage) {
        if (matchingPercentage < 15) {
            matchingPercentage = 15;
        }
        if (matchingPercentage > 100) {
            matchingPercentage = 100;
        }

        this.matchingPercent = matchingPercentage;
    }

    /**
     * Lists the MAC address of every network interface that reports one of at least 5 bytes, as
     * lower-case colon-separated hex. An exception stops the scan, and the count gathered so far
     * is returned.
     */
    public int getHardwareIDs(List<String> idStrList, boolean bNeedContainerPrefix) {
        if (idStrList != null) {
            idStrList.clear();
        }

        String hardwareIdPrefix = CUtils.getHardwareIdPrefix("");
        int countFound = 0;

        try {

            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while(en.hasMoreElements()){
                NetworkInterface network = en.nextElement();
                byte[] mac = network.getHardwareAddress();
                if (mac == null || mac.length < 5) {
                    continue;
                }

                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < mac.length; i++) {
                    // %02X gives two unsigned hex digits even for negative bytes, since Formatter
                    // adds 256 to a negative byte. Example: the byte -72 prints as "B8".
                    sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? ":" : ""));
                }

                String hostHardwareId = sb.toString().toLowerCase();

                // Add the hardware-ID prefix except for all-zero addresses
                if (bNeedContainerPrefix && !hostHardwareId.startsWith("00:00:00:00:00:")) {
                    hostHardwareId = hardwareIdPrefix + hostHardwareId;
                }

                // Duplicates are left out of the list, but countFound still counts them, so the
                // returned count can exceed the list size.
                if (idStrList != null && !idStrList.contains(hostHardwareId)) {
                    idStrList.add(hostHardwareId);
                }

                countFound++;
            }
        }
        catch(Exception exp) {
        }

        return countFound;
    }


    /**
     * Strip the domain parts of a computer name when it ends with a known domain ending.
     * @param oldName computer name
     * @return lower-case computer name without domain parts
     */
    protected String standardizeComputerName(String oldName) {
        // Null or empty names are returned as they are. Other names are trimmed and lower-cased
        // before stripping.
        if (oldName == null || oldName.isEmpty()) {
            return oldName;
        }

        oldName = oldName.trim().toLowerCase();
        // A known ending drops the ending and the label before it. Example: "pc1.corp.com" becomes
        // "pc1.corp" and then "pc1". An unknown last label is kept for now and the next label is
        // tested instead.
        int dex = oldName.lastIndexOf('.');
        if (dex > 0) {
            String ending = oldName.substring(dex + 1);
            if (StringUtils.findStringInArray(stdURLEnds, ending, true) >= 0) {
                // Drop the ending and the domain name before it
                oldName = oldName.substring(0, dex);
                dex = oldName.lastIndexOf('.');
                if (dex > 0) {
                    oldName = oldName.substring(0, dex);
                }
            }
            else {
                // Example: "pc1.corp.local.x" has the unknown ending "x", so "local" is tested. It
                // is in the list, so the result is "pc1.corp".
                String tempStr = oldName.substring(0, dex);
                dex = tempStr.lastIndexOf('.');
                if (dex > 0) {
                    ending = tempStr.substring(dex + 1);
                    if (StringUtils.findStringInArray(stdURLEnds, ending, true) >= 0) {
                        oldName = tempStr.substring(0, dex);
                    }
                }
            }
        }

        return oldName;
    }


    /**
     * Gets its elements and element names from another instance, but its codes and ID come from
     * parsed text lines. Decoding with it therefore matches saved codes against the live machine's
     * info. The constructor runs the normal seed derivation again with the source's resolved seed,
     * so both instances share the same character sets.
     */
    static class FileBasedHwSysInfo extends HardwareSysInfo {
        final HardwareSysInfo clonedFrom;
        String actualContext = "";
        String imremote_hshc = "";
        String imremote_sthi = "";
        String hardwareId = "";
        String licenseKey = "";
        boolean allLinesProcessed = false;

        public FileBasedHwSysInfo(HardwareSysInfo cloneFrom) {
            super(cloneFrom.realSeedStr, cloneFrom.bInDebugMode);
            this.clonedFrom = cloneFrom;
        }

        public boolean lineProcessDone() { return this.allLinesProcessed; }
        public String getHardwareCode() { return this.imremote_hshc; }
        public String getEncodedHwSysInfo() { return this.imremote_sthi; }
        public String getHardwareId() { return this.hardwareId; }
        public String getLicenseKey() { return this.licenseKey; }


        @Override
        protected boolean gatherHardwareInfo() {
            // Do nothing.  Data will be gathered during onParseCommandLine() method
            return true;
        }

        @Override
        protected String[] getAllElements() {
            return this.clonedFrom.getAllElements();
        }
        @Override
        protected String[] getAllElementNames() {
            return this.clonedFrom.getAllElementNames();
        }

        /**
         * Each "//" becomes one backslash, and a single '/' is dropped when an upper-case letter
         * follows it. Example: "a//b/Cd" becomes "a\b/Cd" and then "a\bCd".
         */
        static String removeExtraSlashes(String sthi) {
            StringBuilder buff = new StringBuilder(sthi);
            int i = buff.indexOf("//");
            while (i >= 0) {
                buff.replace(i, i+2, "\\");
                i = buff.indexOf("//", i);
            }

            i = buff.indexOf("/");
            while (i >= 0) {
                if (i + 1 < buff.length() && Character.isUpperCase(buff.charAt(i + 1))) {
                    buff.deleteCharAt(i);
                }

                i = buff.indexOf("/", i + 1);
            }

            return buff.toString();
        }


        @Override
        public boolean onParseCommandLine(String expression, String context, int cmdIndex) {
            // An empty expression together with cmdIndex Integer.MIN_VALUE marks the end of input
            // and sets allLinesProcessed.
            if ((expression == null || expression.isEmpty()) && cmdIndex == Integer.MIN_VALUE) {
                this.allLinesProcessed = true;
                return false; // End of all lines
            }

            boolean  bReturn = false;
            // Keys are tried in a fixed order and only the first one found on a line is stored.
            // The value is everything after the key, trimmed. True tells the caller the line was
            // consumed here.
            if (expression != null && expression.indexOf("imremote.hshc:") >= 0) {
                int k = expression.indexOf("imremote.hshc:");
                this.imremote_hshc = expression.substring(k + "imremote.hshc:".length()).trim();
                bReturn = true;
            }
            else if (expression != null && expression.indexOf("imremote.sthi:") >= 0) {
                int k = expression.indexOf("imremote.sthi:");
                this.imremote_sthi = removeExtraSlashes(expression.substring(k + "imremote.sthi:".length()).trim());
                bReturn = true;
            }
            else if (expression != null && expression.indexOf("hardwareid:") >= 0) {
                int k = expression.indexOf("hardwareid:");
                this.hardwareId = removeExtraSlashes(expression.substring(k + "hardwareid:".length()).trim());
                bReturn = true;
            }
            else if (expression != null && expression.indexOf("licensekey:") >= 0) {
                int k = expression.indexOf("licensekey:");
                this.licenseKey = removeExtraSlashes(expression.substring(k + "licensekey:".length()).trim());
                bReturn = true;
            }
            else if (expression == null || expression.isEmpty()) {
                // Can do nothing
            }
            else {
                // Only when no context is supplied, a line containing a known section name as a
                // word, at the start or surrounded by spaces, becomes the current section. The
                // section is remembered across later lines.
                if (context == null || context.isEmpty()) {
                    String[] sections = this.clonedFrom.getContextNames();
                    if (sections != null && sections.length > 0) {
                        for(int i=0; i<sections.length; i++) {
                            if (expression.indexOf(sections[i]) >= 0 && (expression.startsWith(sections[i] + " ") || expression.indexOf(" " + sections[i] + " ") >= 0)) {
                                this.actualContext = sections[i];
                            }
                        }
                    }
                }

                // Lines that hold none of the keys go to the source instance along with the
                // remembered section, not the context argument. Its return value is passed back
                // unchanged.
                bReturn = clonedFrom.onParseCommandLine(expression, this.actualContext, cmdIndex);
            }

            return bReturn;
        }
    }


    public static void main(String[] args)
    {
        // Verify that resolveToRealSeedStr() produces a long string
        String testRealSeed = resolveToRealSeedStr("abcd");
        System.out.println("Real Seed for \'abcd\': " + testRealSeed);

        String testRealSeed2 = resolveToRealSeedStr("dcba");
        System.out.println("Real Seed for \'dcba\': " + testRealSeed2);

        makeStdAbbreviation("12345 abc", STD_ABBREV_NONE, null);

        // For demonstrating a reg-key must be composed of alpha-numerical chars and '+' or '*',
        // the length must be at least 20.
        String theRegCode = "6GLWT68NB2MWEU1FRJ9DCN71U67HQ0EB7QD+JM2+XJ6*T092*VN03AP";
        // A code is accepted only if it is 20 or more characters from upper-case letters, digits,
        // '+' and '*'; the whole string must match.
        Pattern validationPattern = Pattern.compile("[A-Z0-9+*]{20,}");
        Matcher m = validationPattern.matcher(theRegCode);
        if (m.matches()) {
            System.out.println("License " + theRegCode + " --- PATTERN MATCHED \n");
        }
        else {
            System.out.println("License " + theRegCode + " --- PATTERN NOT MATCHED \n");
        }

        String hardwareIDs[] = {
                "W-B8:CA:3A:83:DF:0D",
                "W-00:50:56:C0:00:01",
                "W-00:50:56:C0:00:08",
                "W-3C:97:0E:50:AB:83",
                "W-84:3A:4B:1F:72:58",
                "W-90-B1-1C-9C-36-79",
                "W-00-50-56-C0-00-08"
        };

        String savedHWIdNSysInfos[] = new String[hardwareIDs.length];
        try {
            HardwareSysInfo sysInfo = getInstance(ENC_SEED_SYSINFO);
            String packedStr = sysInfo.getAsPackedString();
            System.out.println("Packed system info: " + packedStr);

            String originalLicense = "6GLWT68NB2MWEU1FRJ9DCN71U67HQ0EB7QD+JM2+XJ6+T092+VN03AP";
            // Round trip check: encoding and then decoding with the same instance should give back
            // the input, apart from letter case, which is why the comparison ignores case.
            String snEncoded = sysInfo.encodeHardwareString(originalLicense);
            String snDecoded = sysInfo.decodeHardwareString(snEncoded);

            boolean bLicenseMatched = originalLicense.equalsIgnoreCase(snDecoded);
            String strMatching = bLicenseMatched ? "MATCHED" : "NOT MATCHED";
            System.out.println("License " + originalLicense + ": encoded & decoded -- " +  strMatching   + "\n");

            for (int i=0; i < hardwareIDs.length; i++) {
                String strInputHwId = hardwareIDs[i];
                System.out.println("Input hardware ID: " + strInputHwId);

                // Each ID is encoded with this machine's packed info, and the result is kept for
                // the decode pass below.
                String encoded = sysInfo.encodeWithHwId(strInputHwId);
                int len = encoded.length();
                System.out.println("Encoded with system info: " + encoded + " ,len = " + len + "\n");
                savedHWIdNSysInfos[i] = encoded;
            }
        } catch(Exception exp) {
            String msg = "Exception: " + exp.getLocalizedMessage();
            System.out.println(msg);
        }

        try {
            // The same seed resolves to the same string, so this returns the cached instance from
            // the first block rather than a new one.
            HardwareSysInfo sysInfo = getInstance(ENC_SEED_SYSINFO);
            String packedStr = sysInfo.getAsPackedString();
            System.out.println("Packed system info 2: " + packedStr);

            StringBuilder bufDecoded = new StringBuilder();
            for(int i=0; i < savedHWIdNSysInfos.length; i++) {
                // The builder receives the formatted ID whenever decoding succeeds, even if the
                // info does not match. The match result is printed separately.
                boolean b = sysInfo.decodeAndMatch(savedHWIdNSysInfos[i], bufDecoded, null);
                String strMatching = b ? "MATCHED" : "NOT MATCHED";

                System.out.print("Decoded Hw ID: " + bufDecoded.toString());
                String hardwareId = sysInfo.extractHardwareId(savedHWIdNSysInfos[i]);
                System.out.println(",   Hw ID from extractHardwareId(): " + hardwareId + " -- " + strMatching);
                System.out.print(sysInfo.getDebugDetails());
                bufDecoded.setLength(0);
            }
        } catch(Exception exp) {
            String msg = "Exception using AESUtils in checkClientHardware()";
            System.out.println(msg);
        }
    }




    /**
     * Helper method extending the seed used by AESUtils.java.
     * You should always use this method to expand the seed in order to use the same algorithm
     * of this class to verify the encrypted code.
     *
     * @param originalSeed seed string for AES encryption.
     * @return Much longer seed string for AES, prefixed with the lower-case hardware-ID prefix character.
     */
    protected static String resolveToRealSeedStr(String originalSeed)
	{
        // Produces the same string for the same seed every time, which is what lets independently
        // created instances share keys and character sets.
        StringBuilder buffOut = new StringBuilder();

        final int MAX_ORGINAL_CHARS = ORIGINAL_SEED_MAXLEN -1;  // See ORIGINAL_SEED_CHARS

        int i = 0;
        int sumOfPrimes = 0;
        int prev_pos = -1;
        int k = 0;
        int evenCount = 0;
        int charCount = 0;
        int negativeCount = 0;
        int posCount = 0;

        // 36 × 36 = 1296. Keeping the sum below this means it has at most two base-36 digits,
        // which are exactly the two that get inserted below.
        final long MLUTI36X36 = "0123456789abcdefghijklmnopqrstuvwxyz".length() * "0123456789abcdefghijklmnopqrstuvwxyz".length();

        // The first pass collects up to 11 distinct seed characters while updating the statistics.
        // Example: 'a' sits at index 17 of ORIGINAL_SEED_CHARS, while 'A' is missing and maps
        // through lower case to 17 + 26 = 43. Characters missing even in lower case are ignored
        // completely.
        for(i=0; i < originalSeed.length() && buffOut.length() < MAX_ORGINAL_CHARS; i++)
		{
            char c = originalSeed.charAt(i);
            k = ORIGINAL_SEED_CHARS.indexOf(c);
            if (k < 0)
			{
                char chText = Character.toLowerCase(c);
                k = ORIGINAL_SEED_CHARS.indexOf(chText);
                if (k >= 0)
				{
                    k+= 26;
                }
            }

            if (k >= 0)
			{
                // posCount sums the rises in index between consecutive characters, and
                // negativeCount sums the falls, so negativeCount is zero or below.
                if (prev_pos >= 0)
				{
                    if (k > prev_pos)
					{
                        posCount += (k - prev_pos);
                    }
                    else if (k < prev_pos)
					{
                        negativeCount += (k - prev_pos);
                    }
                }
                prev_pos = k;

                // Adds a small prime chosen by position plus index. Reordering the same characters
                // therefore changes the sum.
                sumOfPrimes += HardwareUtil.small_primes[(i + k) % HardwareUtil.small_primes.length];
                charCount++;

                if (buffOut.indexOf("" + c) < 0) {
                    buffOut.append(c);
                }
                if (k % 2 == 0)
				{
                    evenCount++;
                }
            }
        }

        // Characters beyond the collected ones still update the statistics but are never added to
        // the seed string. A long seed's tail therefore affects only the inserted digits.
        for(; i < originalSeed.length(); i++)
		{
            char c = originalSeed.charAt(i);
            k = ORIGINAL_SEED_CHARS.indexOf(c);
            if (k < 0)
			{
                char chText = Character.toLowerCase(c);
                k = ORIGINAL_SEED_CHARS.indexOf(chText);
                if (k >= 0)
				{
                    k+= 26;
                }
            }

            if (k >= 0)
			{
                if (prev_pos >= 0)
				{
                    if (k > prev_pos)
					{
                        posCount += (k - prev_pos);
                    }
                    else if (k < prev_pos)
					{
                        negativeCount += (k - prev_pos);
                    }
                }
                prev_pos = k;

                sumOfPrimes += HardwareUtil.small_primes[(i + k) % HardwareUtil.small_primes.length];
                charCount++;

                if (k % 2 == 0)
				{
                    evenCount++;
                }
            }
        }

        // Forced to at least 1 so dex1 and dex2 do not lose their character-count terms when every
        // index is odd.
        if (evenCount == 0) evenCount = 1;

        sumOfPrimes += posCount;
        int dex1 = (3 + posCount + charCount * evenCount);
        int dex2 = (7 - negativeCount + buffOut.length() * evenCount);

        int seedValue = 0;
        int local_dex1 = dex1 % HardwareUtil.tiny_primes.length;
        int local_dex2 = dex2 % HardwareUtil.tiny_primes.length;
        if (local_dex2 == dex1 && local_dex1 == (HardwareUtil.tiny_primes.length - 1))
		{
            local_dex2 = (11 - negativeCount + buffOut.length() * (evenCount + 1));
            local_dex2 = local_dex2 % HardwareUtil.tiny_primes.length;
        }

        // The product of two tiny primes is added to the sum when the total stays below 1296.
        // Otherwise a small prime is tried, and after that the sum is halved until it fits.
        seedValue = HardwareUtil.tiny_primes[local_dex1] * HardwareUtil.tiny_primes[local_dex2];

        if (sumOfPrimes + seedValue < MLUTI36X36)
		{
            sumOfPrimes += seedValue;
        }
        else if (sumOfPrimes < MLUTI36X36)
		{
            int other_dex = charCount * (evenCount + 1) * buffOut.length();
            seedValue = HardwareUtil.small_primes[other_dex % HardwareUtil.small_primes.length];
            if (sumOfPrimes + seedValue < MLUTI36X36)
			{
                sumOfPrimes += seedValue;
            }
            else
			{
                int y = (sumOfPrimes / 2);
                while(y + seedValue >= MLUTI36X36)
				{
                    y = (y/2);
                }

                sumOfPrimes = y + seedValue;
            }
        }
        else
		{
            // A sum already at or past 1296 is replaced by the smaller of itself and the
            // tiny-prime product.
            sumOfPrimes = Math.min(sumOfPrimes, seedValue);
        }

        // Insert the two lowest base-36 digits of the sum into the seed string
        k=0;
        // Only the lowest two base-36 digits are inserted, at positions dex1 and dex2 modulo the
        // current length. Any higher digits are computed and dropped.
        while(sumOfPrimes > 0)
		{
            int q = sumOfPrimes % "0123456789abcdefghijklmnopqrstuvwxyz".length();
            if (k == 0)
			{
                local_dex1 = dex1 % buffOut.length();
                buffOut.insert(local_dex1, "0123456789abcdefghijklmnopqrstuvwxyz".charAt(q));
            }
            else if (k == 1)
			{
                local_dex2 = dex2 % buffOut.length();
                buffOut.insert(local_dex2, "0123456789abcdefghijklmnopqrstuvwxyz".charAt(q));
            }

            sumOfPrimes = sumOfPrimes / "0123456789abcdefghijklmnopqrstuvwxyz".length();
            ++k;
        }


        // Pads up to 11 characters with characters taken from SEEDSTR_EXTRA, each removed once
        // used so none repeats. Example: "abcd" gives 4 characters, 6 after the two inserted
        // digits, and 11 after 5 padding characters, then 12 with the prefix.
        k = HardwareUtil.small_primes.length - 1;
        if (buffOut.length() < MAX_ORGINAL_CHARS)
		{
            StringBuilder alpha_nums = new StringBuilder(SEEDSTR_EXTRA);
            i = 0;
            while(buffOut.length() < MAX_ORGINAL_CHARS && alpha_nums.length() > 0)
            {
                int dex = ((HardwareUtil.small_primes[k - i - 1] * (dex1 + 1)) + (dex2+1) * (i+1)) % alpha_nums.length();
                char ch = alpha_nums.charAt(dex);
                alpha_nums.deleteCharAt(dex);
                buffOut.append(ch);
                i++;
            }
        }

        originalSeed = buffOut.toString();
        // The lower-case first character of the hardware-ID prefix always leads the result,
        // followed by the lower-cased seed string.
        return CUtils.getHardwareIdPrefix("").toLowerCase().charAt(0) + originalSeed.toLowerCase();
    }


    /**
     * Helper method to standardize a packed string: converts it to lower case, removes
     * spaces, "(r)" and "(tm)", and any characters outside the allowed char set.
     * @param buffOut StringBuilder of a string to be changed
     * @return the string.
     */
    protected static String standardizePackedString(StringBuilder buffOut)
	{
        // Lower-cases, then removes spaces, "(r)" and "(tm)", then keeps only the 41
        // plain-alphabet characters. The order matters: filtering first would drop only the
        // parentheses and leave "r" or "tm" behind. Example: "Intel(R) Core(TM) i7" becomes
        // "intelcorei7".
        String t = buffOut.toString();
        t = t.toLowerCase();
        buffOut.setLength(0);
        buffOut.append(t);

        StringUtils.removeCharAll(buffOut, ' ', 0);
        StringUtils.removeSubStrAll(buffOut, "(r)", 0);
        StringUtils.removeSubStrAll(buffOut, "(tm)", 0);
        for(int i=buffOut.length() -1; i >= 0; i--)
		{
            char ch = buffOut.charAt(i);
            if ("0123456789abcdefghijklmnopqrstuvwxyz.-#+*".indexOf(ch) < 0)
			{
                buffOut.deleteCharAt(i);
            }
        }
        return buffOut.toString();
    }


    // Consonants kept when abbreviating words
    static String ENG_CONSONANT_CHARS = "bcdfghjklmnpqrstvwxyzBCDFGHJKLMNPQRSTVWXYZ";

    /**
     * '#' is turned into '.' so a value can never add a separator to the packed string. Input
     * already within maxLen, or any maxLen of zero or less, comes back unchanged and not
     * lower-cased. Abbreviated results are lower-cased. buff always ends up holding the output.
     */
    static String makeStdAbbreviation(String strIn, int maxLen, StringBuilder buff)
    {
        if (buff != null) {
            buff.setLength(0);
        }
        else
        {
            buff = new StringBuilder();
        }

        if (strIn.indexOf(HardwareSysInfo.INFO_SEPARATOR) >= 0) {
            buff.append(strIn);
            StringUtils.replaceSubStrAll(buff, HardwareSysInfo.INFO_SEPARATOR + "", ".");
            strIn = buff.toString();
            buff.setLength(0);
        }

        int len = strIn.length();
        if (maxLen <= 0 || len <= maxLen)
        {
            buff.append(strIn);
            return strIn;
        }

        int i = 0;

        // A single word goes straight to abbrevStrNoSpace. Otherwise the words split on spaces and
        // dashes share the budget.
        if (strIn.indexOf(' ') < 0 && strIn.indexOf('-') < 0)
        {
            abbrevStrNoSpace(strIn, maxLen, buff);
        }
        else  {
            String[] splits = strIn.split("[- ]+");
            int count = 0;
            int k=0;

            StringBuilder subBuff = new StringBuilder();

            // Exclude any possible bad strings
            int nonEmptyParts = 0;
            for(i=0; i < splits.length; i++) {
                if (splits[i] == null || splits[i].isEmpty()) {
                    continue;
                }
                else {
                    ++nonEmptyParts;
                }
            }

            if (nonEmptyParts <= 0) {
                buff.append(strIn);
                return strIn;
            }

            // Each word's budget is recomputed from what remains, and only non-digit characters
            // count. Example: "quad core processor" with maxLen 6 gives 2 each, producing "qd",
            // "cr", "pr" and the result "qdcrpr".
            int len2 = Math.max(1, maxLen / nonEmptyParts);
            for(i=0; i < splits.length; i++) {
                if (splits[i] == null || splits[i].isEmpty()) {
                    continue;
                }

                abbrevStrNoSpace(splits[i], len2, subBuff);
                buff.append(subBuff);
                count += getNondigitCount(subBuff.toString());
                if (++k < nonEmptyParts) {
                    len2 = Math.max(1, (maxLen - count) / (nonEmptyParts - k));
                }
            }

            // When the first pass leaves budget unused and shortened the text, the words are
            // abbreviated again. A word gets one more character while its index is below the
            // shrinking remainder.
            if (count < maxLen && buff.length() < strIn.length()) {
                int remainder = (maxLen - count); // The numerator is yet used up
                buff.setLength(0);

                count = 0;
                for(i=0; i < splits.length && count < maxLen; i++) {
                    if (splits[i] == null || splits[i].isEmpty()) {
                        continue;
                    }
                    int len3 = (i < remainder) ? (len2 + 1) : len2;
                    abbrevStrNoSpace(splits[i], len3, subBuff);
                    buff.append(subBuff);
                    count += getNondigitCount(subBuff.toString());
                    --remainder;
                }
            }
        }

        String strOutput = buff.toString().toLowerCase();
        return strOutput;
    }


    /**
     * Helper method  to return known abbreviation.
     * @param key does not contain spaces
     * @param abbrevLen : is the abbreviation-length, clamped to the range 1 to 3.
     * @return abbreviated sub-string, or null if the key is not known
     */
    protected static String getKnownAbbrev(String key, int abbrevLen)
    {
        // Lengths outside 1 to 3 are clamped, and the first row whose name equals the key,
        // ignoring case, wins. Example: ("Intel", 2) returns "it". Unknown keys give null.
        if (abbrevLen < 1) abbrevLen = 1;
        else if (abbrevLen > 3) abbrevLen = 3;

        for(int i=0; i < HardwareSysInfo.knownAbbrevs.length; i+= 4)
        {
            if (HardwareSysInfo.knownAbbrevs[i].equalsIgnoreCase(key))
            {
                return HardwareSysInfo.knownAbbrevs[i + abbrevLen];
            }
        }

        return null;
    }

    // Count non-digit characters
    protected static int getNondigitCount(String str) {
        // Used for abbreviation budgets, where digits are copied verbatim and are not counted
        // against maxLen.
        int nonDigitCount = 0;
        for (int i=0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                ++nonDigitCount;
            }
        }

        return nonDigitCount;
    }

    // Replace the info separator with period
    protected static String replaceSeparator(String sampleStr) {
        // Same '#'-to-'.' rule as makeStdAbbreviation, so a value cannot add a separator to a
        // packed string.
        if (sampleStr.indexOf(INFO_SEPARATOR) >= 0) {
            StringBuilder buff = new StringBuilder(sampleStr);
            StringUtils.replaceSubStrAll(buff, INFO_SEPARATOR+"", ".");
            sampleStr = buff.toString();
        }

        return sampleStr;
    }



    /**
     * Helper method  to return abbreviation.
     * @param strIn is the portion of system or network info without spaces and digits.
     * @param maxLen : is the abbreviation-length to return.
     * @return abbreviated sub-string
     */
    private static String abbrevStrNoSpaceNoDigit(String strIn, int maxLen, StringBuilder buffJoint)
    {
        // A known abbreviation wins. Otherwise the result is the first character, even a vowel,
        // followed by the next consonants until maxLen characters. Example: ("processor", 4) gives
        // "prcs". maxLen 1 returns only the first character.
        String knownAbbrev = null;
        if (buffJoint != null) {
            buffJoint.setLength(0);
        } else {
            buffJoint = new StringBuilder();
        }

        knownAbbrev = getKnownAbbrev(strIn, maxLen);
        if (knownAbbrev != null && !knownAbbrev.isEmpty()) {
            buffJoint.append(knownAbbrev);
            return knownAbbrev;
        }

        char ch = strIn.charAt(0);
        if (maxLen == 1) {
            buffJoint.append(ch);
            return buffJoint.toString();
        }

        int count = 1;
        int len = strIn.length();
        buffJoint.append(ch);

        count = 1;
        for (int i = 1; i < len && count < maxLen; i++)
        {
            ch = strIn.charAt(i);
            if (ENG_CONSONANT_CHARS.indexOf(ch) >= 0)
            {
                buffJoint.append(ch);
                ++count;
            }
        }

        if (count < maxLen && buffJoint.length() < len) {
            int repl = maxLen - count;
            int newCount = 0;
            ch = strIn.charAt(0);
            buffJoint.append(ch);
            count = 1;
            for (int i = 1; i < len && count < maxLen; i++)
            {
                ch = strIn.charAt(i);
                if (ENG_CONSONANT_CHARS.indexOf(ch) >= 0)
                {
                    buffJoint.append(ch);
                    ++count;
                }
                else if (newCount < repl)
                {
                    buffJoint.append(ch);
                    ++count;
                    ++newCount;
                }
            }
        }

        return buffJoint.toString();
    }


    /**
     * Counts runs of non-digit characters, where a '.' next to a digit counts as part of a number.
     * Example: "i7x86" counts "i" and "x", giving 2, and "2.4ghz" counts only "ghz", giving 1.
     */
    private static int getNonDigitBlockCount(String strSysInfo)
    {
        int index = StringUtils.firstPosOfChars(strSysInfo, 0, "0123456789", null);
        int nonDigitBlkCount = (index > 0) ? 1 : 0;

        int len = strSysInfo.length();
        char ch;

        boolean isDigitDot;
        while (index >= 0)
        {
            ch = strSysInfo.charAt(index);
            // The index checks keep the lookups one position before and after inside the string,
            // so a '.' at either end never counts as part of a number.
            isDigitDot = ((index > 0 && index < len-1) && ch == '.' && (Character.isDigit(strSysInfo.charAt(index-1)) || Character.isDigit(strSysInfo.charAt(index+1))));
            while(index < len && (Character.isDigit(ch) || isDigitDot)) {
                if (++index >= len) {
                    break;
                }

                ch = strSysInfo.charAt(index);
                isDigitDot = ((index > 0 && index < len-1) && ch == '.' && (Character.isDigit(strSysInfo.charAt(index-1)) || Character.isDigit(strSysInfo.charAt(index+1))));
            }

            // Now at a non-digit char
            if (index < len) {
                ++nonDigitBlkCount;

                while(index < len) {
                    ch = strSysInfo.charAt(index);
                    if (Character.isDigit(ch)) {

                        break;
                    }
                    ++index;
                }
            }

            index = (index < len) ? StringUtils.firstPosOfChars(strSysInfo, index, "0123456789", null) : -1;
        }

        return nonDigitBlkCount;
    }


    /**
     * Helper method  to return abbreviation.
     * @param strIn is the portion of system or network info without spaces.
     * @param maxLen : is the abbreviation-length to return.
     * @return abbreviated sub-string
     */
    private static String abbrevStrNoSpace(String strIn, int maxLen, StringBuilder buffForOutput)
    {
        // Commas become '.', and the whole word may match a known abbreviation. Otherwise digit
        // runs, including dots next to digits, are copied as they are, and each letter run is
        // abbreviated with an equal share of maxLen.
        if (buffForOutput != null) {
            buffForOutput.setLength(0);
        } else {
            buffForOutput = new StringBuilder();
        }

        StringBuilder subBuff = null;
        String knownAbbrev = null;

        int i = 0;
        char ch;

        if (strIn.indexOf(',') >= 0)
        {
            buffForOutput.append(strIn);
            StringUtils.replaceSubStrAll(buffForOutput, ",", ".");
            strIn = buffForOutput.toString();
            buffForOutput.setLength(0);
        }

        knownAbbrev = getKnownAbbrev(strIn, maxLen);
        if (knownAbbrev != null && !knownAbbrev.isEmpty())
        {
            buffForOutput.append(knownAbbrev);
            return knownAbbrev;
        }

        int dex = StringUtils.firstPosOfChars(strIn, 0, "0123456789", null);
        if (dex < 0)
        {
            return abbrevStrNoSpaceNoDigit(strIn, maxLen, buffForOutput);
        }

        int nonDigitBlkCount = getNonDigitBlockCount(strIn);
        if (nonDigitBlkCount <= 0) {
            buffForOutput.append(strIn);
            return strIn;
        }

        // Each letter run gets max(maxLen, blocks) / blocks characters, never fewer than 1.
        // Example: "2.4ghz" with maxLen 2 has 1 block, so "2.4" is copied and "ghz" becomes "g"
        // from the table, giving "2.4g".
        int len2 = (maxLen < nonDigitBlkCount) ? nonDigitBlkCount : maxLen;
        len2 = Math.max(1, len2/nonDigitBlkCount);

        int len = strIn.length();
        ch = strIn.charAt(0);
        if (Character.isDigit(ch)) {
            buffForOutput.append(ch);
        } else {
            subBuff = new StringBuilder();
            subBuff.append(ch);
        }

        for (i = 1; i < len; i++)
        {
            ch = strIn.charAt(i);
            boolean isDigitDot = ((i > 0 && i < len-1) && ch == '.' && (Character.isDigit(strIn.charAt(i-1)) || Character.isDigit(strIn.charAt(i+1))));
            // When a number starts, any pending letters are abbreviated and written first so the
            // original order is kept. The inner loop then copies the whole digit run.
            if (Character.isDigit(ch) || isDigitDot) {
                if (subBuff != null && subBuff.length() > 0) {
                    String str = subBuff.toString();
                    str = abbrevStrNoSpaceNoDigit(str, len2, subBuff);
                    buffForOutput.append(str);
                    subBuff.setLength(0);
                }

                isDigitDot = ((i > 0 && i < len-1) && ch == '.' && (Character.isDigit(strIn.charAt(i-1)) || Character.isDigit(strIn.charAt(i+1))));
                while(i < len && (Character.isDigit(ch) || isDigitDot)) {
                    buffForOutput.append(ch);
                    ++i;
                    if (i >= len) {
                        break;
                    }

                    ch = strIn.charAt(i);
                    isDigitDot = ((i > 0 && i < len-1) && ch == '.' && (Character.isDigit(strIn.charAt(i-1)) || Character.isDigit(strIn.charAt(i+1))));
                }
            }

            if (i >= len) {
                break;
            }

            if (subBuff == null) {
                subBuff = new StringBuilder();
            }

            subBuff.append(ch);
        }

        // Flushes a trailing letter run that no digit followed.
        if (subBuff != null && subBuff.length() > 0) {
            String str = subBuff.toString();
            str = abbrevStrNoSpaceNoDigit(str, len2, subBuff);
            buffForOutput.append(str);
        }

        return buffForOutput.toString().toLowerCase();
    }


    /**
     * The presence of any of these characters triggers removeUneededSubStrings on a value.
     */
    protected static String KEYVAL_UNNEEDCHARS = "()-@";

    /**
     * Deletes every "(...)" group. An unclosed '(' removes everything to the end. Stray ')'
     * characters are dropped, then every '-' and '@'. Example: "Intel(R) Xeon-E5" becomes "Intel
     * XeonE5".
     */
    private static void removeUneededSubStrings(StringBuilder buff)
    {
        // Remove any parenthesized parts such as (localized), (en_US), (en-us)
        boolean b = buff.indexOf(")") >= 0 || buff.indexOf("(") >= 0;
        if (b)
        {
            int dex = buff.indexOf("(");

            while (dex >= 0)
            {
                int dex2 = dex;
                dex2++;

                while (dex2 < buff.length() && buff.charAt(dex2) != ')')
                {
                    dex2++;
                }

                if (dex2 < buff.length() && buff.charAt(dex2) == ')')
                {
                    dex2++;
                }

                buff = buff.delete(dex, dex2);
                dex = buff.indexOf("(", dex);
            }

            StringUtils.removeCharAll(buff, ')', 0);
        }

        // Remove any dashes and '@'s
        StringUtils.removeCharAll(buff, '-', 0);
        StringUtils.removeCharAll(buff, '@', 0);
    }

    /**
     * Helper method to find the longest hex substring contained in the input string.
     *
     * This method accepts lower and upper case chars and returned substring
     * is lower case only.
     *
     * @param strIn The Input string where the hex substring to be found.
     * @param startPos Input string scanning start position.
     * @return When found, return the hex substring contained in strIn,
     * and empty string when not found.
     */
    protected static String getLongestHexSubStr(String strIn, int startPos)
    {
        // A start beyond the end returns "", and a negative start is treated as 0. On equal
        // lengths the earliest run wins because only a strictly longer run replaces it. Example:
        // "MAC=B8CA3A83DF0D;" yields "b8ca3a83df0d", beating the earlier "ac".
        char ch = '\t';
        int maxLen = 0;
        int startLoc = -1;

        if (startPos < 0) startPos = 0;
        else if (startPos > strIn.length()) return "";

        strIn = strIn.toLowerCase();

        for(int i=startPos; i < strIn.length(); i++)
        {
            ch = strIn.charAt(i);
            if ("0123456789abcdef".indexOf(ch) >= 0)
            {
                int k = i;
                while(i < strIn.length())
                {
                    ch = strIn.charAt(i);
                    if ("0123456789abcdef".indexOf(ch) < 0) break;
                    ++i;
                }

                int newLen = i - k;
                if (maxLen < newLen)
                {
                    maxLen = newLen;
                    startLoc = k;
                }
            }
        }

        if (startLoc < 0) return "";

        String sub = strIn.substring(startLoc, startLoc + maxLen);
        return sub;
    }

    /**
     * Drops trailing characters that are not lower-case letters or digits, then returns the last
     * run of such characters. Example: "Model: ABC-123 ;" gives "123". A string with no letters or
     * digits gives "".
     */
    static String getLastBlockOfAlphaNumerical(String strIn)
    {
        strIn = strIn.toLowerCase();
        int i = strIn.length()-1;

        // Skip non-alphanumerical first
        while(i >= 0)
        {
            char ch = strIn.charAt(i);
            if ("0123456789abcdefghijklmnopqrstuvwxyz".indexOf(ch) >= 0)
            {
                break;
            }
            --i;
        }
        ++i;

        // Take a sub string
        if (i > 0)
        {
            strIn = strIn.substring(0, i);
        }

        // Skip any continuous alphanumerical chars
        i = strIn.length()-1;
        while(i >= 0)
        {
            char ch = strIn.charAt(i);
            if ("0123456789abcdefghijklmnopqrstuvwxyz".indexOf(ch) < 0)
            {
                break;
            }
            --i;
        }

        strIn = strIn.substring(i + 1);
        return strIn;
    }


    /**
     * Characters skipped at the start of a value after its key, so "Key: value", "Key=value" and
     * "Key, value" all give "value".
     */
    protected static String KEYVAL_SEPARATORS = "=:, ";
    /**
     *
     * @param keySubStr the element name to look for in strIn
     * @param bPackTheKey whether the abbreviated element name is prepended to the value
     * @param strIn the line containing the element
     * @param len maximum abbreviation length, or 0 or less for no abbreviation of the value
     * @param bKeepOriginalSpaces whether the value keeps the parts after its first space
     * @param bufTemp scratch buffer, filled with the resulting string
     * @return the packed substring
     */
    protected static String getPackedStringForElement(String keySubStr, boolean bPackTheKey, String strIn, int len, boolean bKeepOriginalSpaces, StringBuilder bufTemp)
    {
        // The value starts after the first occurrence of keySubStr. When the key is absent the
        // whole line is used. Example: key "Model", line "CPU Model: Intel Xeon", packed key, len
        // 3, spaces not kept: gives "mdl" + "itl" = "mdlitl".
        int dex = strIn.indexOf(keySubStr);
        String strOut = "";
        if (dex >= 0)
        {
            dex += keySubStr.length();
            strIn = strIn.substring(dex).trim();
        }

        dex = 0;
        while (dex < strIn.length() && KEYVAL_SEPARATORS.indexOf(strIn.charAt(dex)) >= 0)
        {
            ++dex;
        }

        if (dex >= strIn.length())
        {
            return "";
        }

        if (dex > 0)
        {
            // Now trim off invalid char-list in KEYVAL_SEPARATORS
            strIn = strIn.substring(dex);
            dex = 0;
        }

        if (bufTemp != null) {
            bufTemp.setLength(0);
        }
        else {
            bufTemp = new StringBuilder();
        }

        if (strIn.indexOf(HardwareSysInfo.INFO_SEPARATOR) >= 0)
        {
            bufTemp.append(strIn);
            StringUtils.replaceSubStrAll(bufTemp, HardwareSysInfo.INFO_SEPARATOR+"", ".");
            strIn = bufTemp.toString();
            bufTemp.setLength(0);
        }

        if (StringUtils.firstPosOfChars(strIn, dex, KEYVAL_UNNEEDCHARS, null) >= 0)
        {
            bufTemp.append(strIn);
            removeUneededSubStrings(bufTemp);
            strIn = bufTemp.toString();
            bufTemp.setLength(0);
        }

        String strKey = keySubStr;
        if (bPackTheKey) {
            // The key is abbreviated with the same length limit as the value. bufTemp is reused
            // afterwards, so only the returned string is kept.
            strKey = HardwareSysInfo.makeStdAbbreviation(keySubStr, len, bufTemp);
        }

        strOut = strIn.substring(dex).trim();
        if (!bKeepOriginalSpaces)
        {
            // Keep only the part before the first space to make packing shorter.
            dex = strOut.indexOf(' ');
            if (dex > 0)
            {
                strOut = strOut.substring(0, dex);
            }
        }

        String abbrevedValue = strOut;
        // With len zero or below, the value is kept as it is, apart from the cleanups above.
        if (len > 0)
        {
            abbrevedValue = HardwareSysInfo.makeStdAbbreviation(strOut, len, bufTemp);
        }
        bufTemp.setLength(0);

        if (bPackTheKey) {
            bufTemp.append(strKey+abbrevedValue);
        }
        else {
            bufTemp.append(abbrevedValue);
        }

        strOut = bufTemp.toString();
        return strOut;
    }


    /**
     * Helper method to replace the given substrings with their abbreviations.
		This method does not need to parse key
     * @param strIn input string of normally a whole line, or string of value or another dynamic
     * @param keysStrings string of keys array to be replaced with abbreviations.
     * @param maxAbbrevLen maximum abbreviation length
     * @return packaged string.
     */
    protected static String replaceSubStringsWithAbbrevs(String strIn, String[] keysStrings, int maxAbbrevLen, StringBuilder bufTemp)
    {
        // Each listed key that occurs in the text and is longer than maxAbbrevLen has all its
        // occurrences replaced, matched with case. Keys go in array order, so a later key can
        // match text left by an earlier replacement. Example: "Intel Core Duo" with keys
        // {"Intel","Duo"} and 2 gives "it Core du".
        int dex = 0;

        if (strIn == null || strIn.isEmpty() || keysStrings == null || keysStrings.length <= 0) {
            return strIn;
        }

        if (bufTemp != null) {
            bufTemp.setLength(0);
        }
        else {
            bufTemp = new StringBuilder();
        }

        if (strIn.indexOf(HardwareSysInfo.INFO_SEPARATOR) >= 0)
        {
            bufTemp.append(strIn);
            StringUtils.replaceSubStrAll(bufTemp, HardwareSysInfo.INFO_SEPARATOR+"", ".");
            strIn = bufTemp.toString();
            bufTemp.setLength(0);
        }

        while (dex < strIn.length() && KEYVAL_SEPARATORS.indexOf(strIn.charAt(dex)) >= 0)
        {
            ++dex;
        }

        if (dex >= strIn.length())
        {
            return "";
        }

        if (dex > 0)
        {
            strIn = strIn.substring(dex);
            dex = 0;
        }

        dex = StringUtils.firstPosOfChars(strIn, dex, KEYVAL_UNNEEDCHARS, null);
        if (dex >= 0)
        {
            bufTemp.append(strIn);
            removeUneededSubStrings(bufTemp);
            strIn = bufTemp.toString();
            bufTemp.setLength(0);
        }

        StringBuilder bufToReplace = new StringBuilder();
        bufTemp.append(strIn);
        for (int i = 0; i < keysStrings.length; i++)
		{
            if (keysStrings[i] != null && !keysStrings[i].isEmpty() && bufTemp.indexOf(keysStrings[i]) >= 0 && keysStrings[i].length() > maxAbbrevLen)
			{
                String s = makeStdAbbreviation(keysStrings[i], maxAbbrevLen, bufToReplace);
                StringUtils.replaceSubStrAll(bufTemp, keysStrings[i],s);
            }
        }

        return bufTemp.toString();
    }

	/**
	 * Replaces each space- or dash-separated word longer than maxAbbrevLen with its abbreviation.
	 * This method should be used while the whole line is available.
		This method does not need to parse key
     * @param strIn input string of normally a whole line, or string of value or another dynamic
     * @param maxAbbrevLen maximum abbreviation length
     * @param removeSpaces indicating whether spaces will be removed
     * @param bufTemp: A StringBuilder buffer rather than make
	 * @return packaged string.
	 */
	protected static String replaceSubStringsWithAbbrevs(String strIn, int maxAbbrevLen, boolean removeSpaces, StringBuilder bufTemp)
    {
        // Every word longer than maxAbbrevLen is replaced by its abbreviation everywhere in the
        // text. Dashes are already gone by then, so only spaces split words. Example: "Quad-Core
        // Processor" with 2 and removeSpaces gives "QuadCore Processor", then "qd pr", then
        // "qdpr".
        int dex = 0;

        if (strIn == null || strIn.isEmpty()) {
            return strIn;
        }

        if (bufTemp != null) {
            bufTemp.setLength(0);
        }
        else {
            bufTemp = new StringBuilder();
        }

        // Skip the key
        while (dex < strIn.length() && KEYVAL_SEPARATORS.indexOf(strIn.charAt(dex)) >= 0)
        {
            ++dex;
        }
        if (dex >= strIn.length())
        {
            return "";
        }
        if (dex > 0)
        {
            strIn = strIn.substring(dex);
            dex = 0;
        }

        if (strIn.indexOf(HardwareSysInfo.INFO_SEPARATOR) >= 0)
        {
            bufTemp.append(strIn);
            StringUtils.replaceSubStrAll(bufTemp, HardwareSysInfo.INFO_SEPARATOR+"", ".");
            strIn = bufTemp.toString();
            bufTemp.setLength(0);
        }

        dex = StringUtils.firstPosOfChars(strIn, dex, KEYVAL_UNNEEDCHARS, null);
        if (dex >= 0)
        {
            bufTemp.append(strIn);
            removeUneededSubStrings(bufTemp);
            strIn = bufTemp.toString();
            bufTemp.setLength(0);
        }

        int i;
        StringBuilder bufToReplace = new StringBuilder();
        String[] splits = strIn.split("[- ]+");
        bufTemp.append(strIn);
        if (splits != null && splits.length > 0)
        {
            for (i = 0; i < splits.length; i++)
            {
                if (splits[i] != null && !splits[i].isEmpty() && splits[i].length() > maxAbbrevLen && bufTemp.indexOf(splits[i]) >= 0)
                {
                    String s = makeStdAbbreviation(splits[i], maxAbbrevLen, bufToReplace);
                    StringUtils.replaceSubStrAll(bufTemp, splits[i],s);
                }
            }
        }
		
        if (removeSpaces)
        {
            StringUtils.removeCharAll(bufTemp, ' ', 0);
        }

        return bufTemp.toString();
    }


    // ************************** static Methods **************************
    static HardwareSysInfo internGetInstance(String seed, boolean bDebugging) throws HardwareException
    {
        // The resolved seed is the cache key. Different short seeds that resolve to the same
        // string share one instance.
        final String resolvedStr = resolveToRealSeedStr(seed);
        if (sysInfoMap.containsKey(resolvedStr))
        {
            return sysInfoMap.get(resolvedStr);
        }

        HardwareSysInfo sysInfo = null;

        // Exactly one platform subclass is chosen from the CUtils flags. Any other platform throws
        // before anything is cached.
        if (CUtils.isWindows)
        {
            sysInfo = new WindowsHardwareSysInfo(resolvedStr, bDebugging);
        }
        else if (CUtils.isMac)
        {
            sysInfo = new MacHardwareSysInfo(resolvedStr, bDebugging);
        }
        else if (CUtils.isLinux)
        {
            sysInfo = new LinuxHardwareSysInfo(resolvedStr, bDebugging);
        }
        else if (CUtils.isSolaris)
        {
            sysInfo = new SunHardwareSysInfo(resolvedStr, bDebugging);
        }
        else
        {
            throw new HardwareException("No such implementation of HardwareSysInfo");
        }

        if (sysInfo != null) {
            sysInfoMap.put(resolvedStr, sysInfo);
            if (sysInfo.allElements != null)
            {
                sysInfo.allElements = null; // Remove the cached values to force gathering again
            }

            // Make sure the system information is gathered
            boolean b = sysInfo.gatherHardwareInfo();
            if (!b)
            {
                throw new HardwareException(sysInfo.getError());
            }

            // The pass/fail result is ignored here. The call still replaces empty elements with
            // INFO_UNKNOWN before any packing.
            sysInfo.sanitCheckElements();
        }

        return sysInfo;
    }


    /**
     * Always builds or returns an instance with debug mode off, so getDebugDetails stays empty for
     * instances from here.
     */
    public static HardwareSysInfo getInstance(String seedStr) throws HardwareException
    {
        return internGetInstance(seedStr, false);
    }

}
