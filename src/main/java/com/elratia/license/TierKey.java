package com.elratia.license;

import java.io.IOException;

/**
 * A license key whose decoded payload holds, in order, a hardware code, a product code, an
 * expiration value, a key type, an optional flags byte and a list of letter-tagged tier values.
 */
public class TierKey extends LicenseKey {
    private static final long serialVersionUID = -213207821777468155L;

    public final static int UNLIMITED_TIER_VALUE = 99999;
    private int version;

    public TierKey() {}

    public TierKey(String productCode, String hardwareCode, long whenExpires) {
	setProductCode(productCode);
	setHardwareCode(hardwareCode);
	setExpirationDate(whenExpires);
    }

    /**
     * Return a new LicenseKey instance configured with the encryptedKey passed in.
     * @param encryptedKey License key in encrypted form.
     * @param encryptUtil EncryptUtil instance for decrypting the license key.
     * @return A new LicenseKey instance.
     * @throws IOException If any exception occurs while parsing the license key.
     */
    public static TierKey createLicenseKey(String encryptedKey, EncryptUtil encryptUtil) throws IOException {

	TierKey newKey = new TierKey();
	newKey.setEncryptedKey(encryptedKey, encryptUtil);

	return newKey;
    }

    @Override
    public void setEncryptedKey(String encryptedKey, EncryptUtil encryptUtil) throws IOException {
	if(encryptUtil == null)
	    throw new NullPointerException("The encryption utilities passed in were null.");
	ValidationHelper.checkForNull("License", encryptedKey);
	encryptedKey = EncryptUtil.cleanBeforeDecode(encryptedKey);
	// The last three characters are the checksum. They are verified on the cleaned text and then
	// cut off, so only the Base32 payload is decoded.
	if(!verifyChecksum(encryptedKey))
	    throw new IOException("Checksum failed.");
	encryptedKey = encryptedKey.substring(0, encryptedKey.length() - 3);
	byte[] b = null;
	try {
	    b = encryptUtil.decodeBase32ToBinary(encryptedKey);
	} catch (Exception ex) {
	    IOException ioex = new IOException("Unable to decode the license key");
	    ioex.initCause(ex);
	    throw ioex;
	}
	// ISO-8859-1 maps each byte to a char of the same value, so the charAt codes read below equal
	// the raw byte values.
	String decodedKey = new String(b, "ISO8859_1");
	StringBuffer sb = new StringBuffer(decodedKey);
	if (sb.length() < 15)
	    throw new IOException("Decoded key length too small.");

	decodedKey = sb.toString();

	// The first ten characters are the hardware code.
	this.setHardwareCode(decodedKey.substring(0, 10));
	decodedKey = decodedKey.substring(10);
	sb.delete(0, 10);
	StringBuffer code = new StringBuffer();
	// Scans nine characters from the end backwards so that deleteCharAt does not shift characters
	// not yet visited. The uppercase letters form the product code, and the other characters stay
	// for the date. The reverse restores their left-to-right order.
	for (int i = 8; i > -1; --i) {
	    char c = sb.charAt(i);
	    if (c >= 'A' && c <= 'Z') {
		code.append(c);
		sb.deleteCharAt(i);
	    }
	}

	this.setProductCode(code.reverse().toString());

	try {
	    // The first six remaining characters must be decimal digits. The value is scaled by the
	    // fixed factor, and a negative result is stored as 0.
	    long whenExpires = Long.parseLong(sb.substring(0, 6)) * 10811194;
	    if (whenExpires < 0)
		whenExpires = 0;
	    this.setExpirationDate(whenExpires);
	} catch (NumberFormatException ex) {
	    throw new IOException("Bad data within encoded key.");
	}
	sb.delete(0, 6);

	// Example: type code 50 gives 50 % 3 = 2, which is stored as subscription type 3.
	int lictype = (int) sb.charAt(0);
	// The key type is the license type code mod 3, with 2 remapped to
	// the subscription type (3)
	int theKeyType = lictype % 3;
	if (theKeyType == 2)
	    theKeyType = (int) 3;
	setKeyType(theKeyType);
	sb.delete(0, 1);

	// A code above 128 marks a flags byte whose low seven bits are kept, e.g. 0x85 gives flags
	// 0x05. Otherwise the character starts the tier list.
	int i = (int) sb.charAt(0);
	if (i > 128) {
	    // There's something in the high bit, so use it
	    i = i & 0x7f;
	    flags = (byte) i;
	    sb.deleteCharAt(0);
	}

	String pointString = sb.toString();
	if (pointString.length() >= 2) {
	    Character firstChar = pointString.charAt(0);
	    if (Character.isISOControl(firstChar))
		pointString = pointString.substring(1);

	    Character secondChar = pointString.charAt(1);
	    // A non-digit in the second position means there is no tier list. The version is set to 0
	    // and no parameters are stored.
	    if (!Character.isDigit(secondChar)) {
		setLicenseKeyVersion(0);
		return;
	    }
	}

	// Splits before each letter, e.g. "A5V2" gives "A5" and "V2". A part whose tail is not an
	// integer makes parseInt throw NumberFormatException.
	String[] pieces = pointString.split("(?=[a-zA-Z])");
	int pointsOrVersion;

	for (String part : pieces) {
	    if (part.length() >= 2) {
		char tier = part.charAt(0);
		if (tier <= 'Z') {
		    // Only tier letters up to "Z" qualify; lowercase
		    // letters are skipped
		    part = part.substring(1);
		    pointsOrVersion = Integer.parseInt(part);

		    // Writes to parameters are made under its own lock.
		    synchronized(parameters) {
			parameters.put(tier, pointsOrVersion);
		    }
		    // The 'V' tier carries the license key version
		    if (tier == 'V')
			setLicenseKeyVersion(pointsOrVersion);
		}
	    }
	}
    }

    /**
     * Returns the version of the tier license key.
     * 
     * @return Version of the license key.
     */
    public int getLicenseKeyVersion() {
	return version;
    }

    /**
     * Set the tier license key version number.
     * 
     * @param points
     *            The points to set.
     */
    private void setLicenseKeyVersion(int points) {
	this.version = points;
    }

    @Override
    public String toString() {
	StringBuffer sb = new StringBuffer(super.toString());
	sb.append(' ');
	sb.append("Version=");
	sb.append(this.version);
	sb.append(' ');

	switch(keyType) {
	case 0:
	    sb.append(", Trial license");
	    break;
	case 1:
	    sb.append(", Perm code");
	    break;
	case 2:
	    sb.append(", ELA key");
	    break;
	case 3:
	    sb.append(", Subscription license");
	    break;
	default:
	    sb.append(", unknown type");
	}
	sb.append(", flags=0x");
	sb.append(Integer.toHexString(flags));
	return sb.toString();
    }
}
