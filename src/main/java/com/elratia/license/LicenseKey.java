/*
 * Holds one decoded license: a ten-character hardware code, a product code of up to three letters,
 * an expiration in milliseconds, a key type, flags and a map of character-keyed counts.
 * setEncryptedKey is the parsing path: it checks and strips an optional checksum, base32-decodes
 * through the supplied EncryptUtil, drops high characters, then cuts out the hardware code,
 * gathers every capital letter as the product code and reads the remaining digits as the
 * expiration. Setters enforce each field's format by throwing IllegalArgumentException, and the
 * static checksum helpers serve that parsing.
 */
package com.elratia.license;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class is used to represent a LicenseKey with the methods needed
 * to read it from encrypted text.
 *
 * The decoded license key string takes the form HHHHHHHHHHPPPEEEEEEEEEEE
 * where
 * H is the hardware identifier. The value 0000000000 is a special value which
 * is used to indicate that the license key is not hardware dependent.
 *
 * P is the product identifier, a code of up to three letters.
 *
 * E is the expiration date as a decimal number of DIVISOR units.
 *
 */
public class LicenseKey {
	public static final int TRIAL_KEY = 0;
	public static final int PERM_KEY = 1;
        public static final int ELA_KEY = 2;
    public static final int SUBSCRIPTION_KEY = 3;
	public static final int INVALID_MAX_KEY = 4;

	/**
	 * EnterpriseProductLicense gives keys with this hardware code the shorter temporary period;
	 * isForAnyHardwareID compares against it ignoring case.
	 */
	public static final String GENERIC_HARDWARE_HASH = "0000000000";


	static final String DEFAULT_ENCODING = "ISO8859_1";

	// Granularity of the stored expiration date in milliseconds
	static final long DIVISOR = 10811194L;

	public static final long TWELVE_HOURS = 43200000L;

	/**
	 * Always a multiple of DIVISOR because setExpirationDate truncates; 0 means no expiration.
	 */
	private long expirationDate;
	private String hardwareCode;
	private String productCode;

	/**
	 * The cleaned key text without its checksum, written only after a parse fully succeeds; null
	 * for keys built by the constructors.
	 */
	private String encryptedLicense;

	protected int keyType;

	protected byte flags;

        /**
         * The getters below return -1 for a missing letter; toString iterates it while holding the
         * map's own monitor.
         */
        protected Map<Character,Integer> parameters = new HashMap<>();

	public LicenseKey() {

	}

	/**
	 * Create a LicenseKey Object with the given hardware code, product, and expiration date.
	 * @param productCode Three character product code
	 * @param hardwareCode Hardware code as a String
	 * @param whenExpires Expiration date in milliseconds.
	 */
	public LicenseKey(String productCode, String hardwareCode, long whenExpires) {
		setProductCode(productCode);
		setHardwareCode(hardwareCode);
		setExpirationDate(whenExpires);
	}

	public static LicenseKey createLicenseKey(String encryptedKey, EncryptUtil encryptUtil) throws IOException {
		LicenseKey newKey = new LicenseKey();
		newKey.setEncryptedKey(encryptedKey, encryptUtil);
		return newKey;
	}

	/**
     * @return String array of method names that can and probably should be turned into get style functions
	 */
    public String[] doNotInvoke() {
		final String dll[] = { "getExpirationDate", "getHardwareCode", "getProductCode" };
		return(dll);
	}

	/**
	 * Returns what subsystem this license applies to.
	 * Applications should verify this before trying to act upon the license key.
	 * @return a String containing the subsystem name that this license is valid for.
	 */
	public String getSubsystem() {
		String subsystem = "Unknown";
		if (this.productCode == null) {
			return(subsystem);
		}
		if (this.productCode.equalsIgnoreCase("IMS")) {
			subsystem = "InterMapper Server";
                } else if (this.productCode.equalsIgnoreCase("IMR")) {
			subsystem = "InterMapper RemoteAccess";
		}
		return(subsystem);
	}

        public int getNumDevices()
        {
            Integer ndev = this.parameters.get('D');
            
            if (null == ndev)
            {
                ndev = -1;
            }
            
            return ndev;
        }

        public int getPoolSize()
        {
            Integer poolsize = this.parameters.get('R');
            
            if (null == poolsize)
            {
                poolsize = -1;
            }
            
            return poolsize;
        }

        public int getNumExporters()
        {
            Integer nexp = this.parameters.get('F');
            if (null == nexp)
            {
                nexp = -1;
            }
            
            return nexp;
        }
        
        public long getExpirationDate()
        {
            return this.expirationDate;
        }

	public String getExpirationDateAsString() {

		StringBuilder sb = new StringBuilder();
		sb.append(DateTranslator.formatDateTime(new Date(expirationDate), TimeZone.getTimeZone("GMT")));
		return sb.toString();
	}

	public String getHardwareCode() {
		return(hardwareCode);
	}

	public String getEncryptedKey() {
		return(encryptedLicense);
	}

	public boolean isValidServerLicenseKey() {

		// A null or empty code makes getSubsystem return "Unknown", so the fallback branch is
		// always false; in effect this is a case-insensitive check for "IMS".
		if (productCode != null && !productCode.isEmpty()) {
			return(productCode.equalsIgnoreCase("IMS"));
		} else {
			return(getSubsystem().equalsIgnoreCase("InterMapper Server"));
		}
	}

	public boolean isValidClientLicenseKey() {

		if (productCode != null && !productCode.isEmpty()) {
			return(productCode.equalsIgnoreCase("IMR"));
		} else {
			return(getSubsystem().equalsIgnoreCase("InterMapper RemoteAccess"));
		}
	}

	public boolean isValidLicenseKey() {
		return(isValidClientLicenseKey() || isValidServerLicenseKey() );
	}

	/**
	 * @return a String containing the product code for this license key.
	 */
	public String getProductCode() {
		return(productCode);
	}

	/**
	 * Returns this LicenseKey type. Possible values are
	 * LicenseKey.TRIAL_KEY, LicenseKey.PERM_KEY, LicenseKey.ELA_KEY and LicenseKey.SUBSCRIPTION_KEY.
	 * @return an int as mentioned above
	 */
	public int getKeyType() {
		return keyType;
	}

	/**
	 * Sets the type of this LicenseKey.
	 * @param type Type of LicenseKey
	 */
	public void setKeyType(final int type) {

		// Setting the current type again skips the range check; otherwise only 0 to 3 are
		// accepted, INVALID_MAX_KEY being the exclusive bound.
		if (keyType != type) {

			if (type < 0 || type >= INVALID_MAX_KEY) {
				throw new IllegalArgumentException("Invalid type");
			}

			keyType = type;
		}
	}

	/**
	 * @return a byte containing the flags associated with this LicenseKey.
	 */
	public byte getFlags() {
		return flags;
	}

	/**
	 * Sets the flags of this LicenseKey.
	 * @param flags non-negative flags value
	 */
	public void setFlags(final byte flags) {

		int _flags = flags;
		// A byte is signed, so any value with the high bit set, such as (byte) 0x80 = -128, is
		// rejected; only 0 to 127 are stored.
		if (_flags < 0) {
			throw new IllegalArgumentException("Invalid value: " + Integer.toHexString(flags));
		}

		this.flags = flags;
	}

	/**
	 * Decrypt the given String to populate this LicenseKey.
	 * @param encodedKey an encrypted String
         * @param decoder
         * @throws java.io.IOException to signal a problem getting the decrypted data. No public key, License corrupted, etc.
	 * @deprecated
	 */
    @Deprecated
    public void setEncryptedKey(String encodedKey, EncryptUtil decoder) throws IOException {

		byte[] b = null;

		if (decoder == null) {
			throw(new NullPointerException("The encryption utilities passed in were null."));
		}

		ValidationHelper.checkForNull("License", encodedKey);

		// Length is measured after cleaning: only a 55-character result is treated as 52 data
		// characters plus a three-character checksum; any other length is decoded whole with no
		// checksum check.
		String cleanedKey = EncryptUtil.cleanBeforeDecode(encodedKey);

		// Version deciphering...
		if (cleanedKey.length() == 55) {
			// We appear to have a CHECKSUM
			if (verifyChecksum(cleanedKey) == false) {
				throw(new IOException("Checksum failed."));
			}
			// Chop off the checksum
			cleanedKey = cleanedKey.substring (0, 52);
		}

		try {
			// Any decoding failure is rethrown as an IOException that keeps the original exception
			// as its cause.
			b = decoder.decodeBase32ToBinary(cleanedKey);
		} catch (Exception ex) {
			IOException ioex = new IOException("Unable to decode the license key");
			ioex.initCause(ex);
			throw(ioex);
		}

		String decodedKey = new String(b, "UTF-8");

		// Sometimes there is garbage at the end, clean up any unicode characters
		StringBuffer sb = new StringBuffer(decodedKey);

		// The scan runs from the end so deleting a character never shifts indices still to be
		// visited; every char from '~' upward is removed.
		for (int i = sb.length() - 1; i > -1; --i) {
			char c = sb.charAt(i);
			// Only pay attention to ASCII...
			if (c >= '~')
				sb.deleteCharAt(i);
		}
		// Ensure we will at least have a host ID, product, and expiration date
		if (sb.length() < 15)
			throw(new IOException("Decoded key length too small."));
		decodedKey = sb.toString();

		// Get the host code
		setHardwareCode(decodedKey.substring(0,10)) ;

		decodedKey = decodedKey.substring(10);
		sb.delete(0, 10);

		// Get the product code
		StringBuffer code = new StringBuffer();
		// Collects every capital letter in the remainder wherever it sits, backwards, then
		// reverses to restore order. Example: "IMS0000123" gives product "IMS" and leaves
		// "0000123". More than three letters makes setProductCode throw IllegalArgumentException,
		// not IOException.
		for (int i = sb.length() - 1; i > -1; --i) {
			char c = sb.charAt(i);
			if ((c >= 'A') && (c <= 'Z')) {
				// append the character, remove it, and keep going
				code.append(c);
				sb.deleteCharAt(i);
			}
		}
		setProductCode(code.reverse().toString());

		// Example: digits "123" give 123 × 10,811,194 = 1,329,776,862 ms. An empty remainder or
		// any non-digit makes parseLong fail, which becomes an IOException; the hardware and
		// product codes set above stay changed.
		try {
                    // Get the expiration date after adjusting for divisor
                    long whenExpires = ((long) Long.parseLong(sb.toString())) * DIVISOR;
                    if (whenExpires < 0L) {
                            // Negative values are treated as no expiration date
                            whenExpires = 0L;
                    }
                    setExpirationDate(whenExpires);

		} catch (NumberFormatException ex) {
			throw(new IOException("Bad data within encoded key."));
		}

		encryptedLicense = cleanedKey;
	}

	public void setExpirationDate(long when) {
		// Integer division rounds toward zero to a multiple of DIVISOR. Example: 25,000,000 gives
		// 2 × 10,811,194 = 21,622,388; anything from -10,811,193 to 10,811,193 becomes 0, meaning
		// no expiration.
		this.expirationDate = (when / DIVISOR) * DIVISOR;
	}

	public boolean isForAnyHardwareID() {
		return(hardwareCode != null && hardwareCode.equalsIgnoreCase(LicenseKey.GENERIC_HARDWARE_HASH)) ? true : false;
	}

	public void setHardwareCode(String hardwareCode) {

		// A null code throws NullPointerException from length() rather than the
		// IllegalArgumentException below.
		if (hardwareCode.length() != 10) {

			throw(new IllegalArgumentException("The hardware code is invalid, it should be exactly 10 characters long."));

		} else {

			this.hardwareCode = hardwareCode;
		}
	}

	/**
	 * Sets the product code, which may contain at most three letters A-Z.
	 *
	 * @param threeLetterCode The three letter product code
	 */
	public void setProductCode(String threeLetterCode) {

		// Null clears the code and an empty string is stored as "". Letters are checked after
		// toUpperCase, so "ims" is accepted and stored as "IMS".
		if (threeLetterCode == null) {
			productCode = null;
			return;
		}

		if (threeLetterCode.length() > 3) {
                    throw(new IllegalArgumentException("The product code '" + threeLetterCode + "' is invalid because it contains more than 3 letters."));
		}

		String uppercase = threeLetterCode.toUpperCase();

		for (int i = 0; i < uppercase.length(); ++i) {
			char c = uppercase.charAt(i);

			if (! ((c >= 'A') && (c <= 'Z'))) {

                            throw(new IllegalArgumentException("The product code '" + threeLetterCode + "' is invalid. The character '" + c + "' is not allowed."));
			}
		}

		productCode = uppercase;
	}

        @Override
	public String toString() {

		StringBuffer sb = new StringBuffer();
		long l;

		sb.append(getProductCode());
		sb.append(' ');
		// Needs a hardware code; with none set this line throws NullPointerException, while a null
		// product code just prints as "null".
		if (getHardwareCode().equalsIgnoreCase("0000000000")) {
			sb.append("Any host");
		} else {
			sb.append("Host locked");
		}
		sb.append(' ');
		l = getExpirationDate();
		sb.append(DateTranslator.formatDateTime(new Date(l), TimeZone.getTimeZone("GMT")));
		sb.append(' ');


		synchronized (parameters) {
			boolean firstItem = true;

			for (Character tier : parameters.keySet()) {
				if (firstItem) {
					firstItem = false;
				} else {
					sb.append(", ");
				}

				int points = parameters.get(tier);
                                sb.append(tier);
				sb.append("=");
				sb.append(points);
			}
		}
		return(sb.toString());
	}



	/**
	 * Returns true if the String s passed as an argument has a valid checksum.
	 * Valid means the 3 trailing characters repesent the checksum
	 * of the other digits.
	 */
	public static boolean verifyChecksum(String s) {

		// Always run supplied strings through EncryptUtil.cleanBeforeDecode.
		String cleanedS = EncryptUtil.cleanBeforeDecode(s);

		// The Checksum will always be 3 digits
		final int _CHECKSUM_LEN = 3;
		// The cleaned string needs at least three characters, otherwise substring throws
		// StringIndexOutOfBoundsException; the rest is compared with generateChecksum by exact
		// string equality.
		int end = cleanedS.length() - _CHECKSUM_LEN;

		// Break up the String into a substring of the checksum and a substring containing the string to generate a checksum from:
		String allegedChecksum = cleanedS.substring(end);
		cleanedS = cleanedS.substring(0, end);

		// Generate a checksum for the rest of the String
		String realChecksum = generateChecksum(cleanedS);

		// compare the two
		return(realChecksum.equals(allegedChecksum));
	}

	static String generateChecksum(String s) {
 		ValidationHelper.checkForNullAndBlank("String", s);

		int checksum = 0;
		for (int i=0; i<s.length(); ++i) {
			// Sums the UTF-16 char values; masking to 15 bits keeps the total in 0 to 32767, which
			// fits in at most three base-32 digits. Example: "AB" sums 65 + 66 = 131 = 4 × 32 + 3,
			// giving "43" before cleanAfterEncode.
			checksum += s.charAt(i);
		}

		// Truncate to a 15 bit number
		checksum &= 0x7fff;

		// Now convert to String, Upper case, base 32 format
		String cs = Integer.toString(checksum, 32).toUpperCase();

		// Return checksum but remove any illegal characters before returning
		return(EncryptUtil.cleanAfterEncode(cs));
	}


}
