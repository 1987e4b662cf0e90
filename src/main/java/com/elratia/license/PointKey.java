package com.elratia.license;

import java.io.IOException;

/**
 * A license key that also carries a number of points.
 */

@Deprecated
public class PointKey extends LicenseKey
{
    private static final long serialVersionUID = -213207821777468155L;

    // Internal fields
    /**
     * The length of an <i>encrypted key/code</i> value that carries a checksum. The value is 55.
     */
    public static final int ENC_KEY_LENGTH = 55;
    // Member data
    private int points;

    /**
     * Default constructor.
     */
    public PointKey()
    {
    }

    /**
     * Initializing constructor.
     *
     * @param productCode  the product code.
     * @param hardwareCode the hardware code the key is confined to.
     * @param whenExpires  the expiration date.
     * @param points       the quantity of points, from 0 to 999999.
     */
    public PointKey(String productCode, String hardwareCode, long whenExpires,
                    int points)
    {
        setProductCode(productCode);
        setHardwareCode(hardwareCode);
        setExpirationDate(whenExpires);
        setPoints(points);
    }

    /**
     * Builds a key straight from its encoded form; IOException comes from setEncryptedKey.
     */
    public static PointKey createLicenseKey(String encryptedKey, EncryptUtil encryptUtil) throws IOException
    {
        PointKey newKey = new PointKey();
        newKey.setEncryptedKey(encryptedKey, encryptUtil);
        return newKey;
    }


    /**
     * @return points
     */
    public int getPoints()
    {
        return points;
    }

    /**
     * @param points
     */
    public void setPoints(int points)
    {
        // The range allows at most six decimal digits.
        if (points < 0 || points > 999999)
        {
            throw new IllegalArgumentException("Invalid point value");
        }
        this.points = points;
    }

    /**
     * Extract information from the encrypted key into this key.
     *
     * @param encodedKey          encoded license key
     * @param decoder             encryption/decryption utility <code>EncryptUtil</code>,
     * @throws java.io.IOException when error occurs decoding the encode key
     */
    @Override
    public void setEncryptedKey(String encodedKey, EncryptUtil decoder)
            throws IOException
    {

        if (decoder == null)
        {
            throw new NullPointerException(
                    "The encryption utilities passed in were null.");
        }

        ValidationHelper.checkForNull("License", encodedKey);
        String cleanedKey = EncryptUtil.cleanBeforeDecode(encodedKey);
        // A 55-char key is 52 chars of payload plus a 3-char checksum. Keys of any other length
        // skip the checksum and are decoded whole.
        if (cleanedKey.length() == 55)
        {
            if (verifyChecksum(cleanedKey) == false)
            {
                throw new IOException("Checksum failed.");
            }
            cleanedKey = cleanedKey.substring(0, 52);
        }

        byte[] b = null;
        try
        {
            b = decoder.decodeBase32ToBinary(cleanedKey);
        } catch (Exception ex)
        {
            IOException ioex = new IOException(
                    "Unable to decode the license key");
            ioex.initCause(ex);
            throw ioex;
        }

        // ISO-8859-1 maps each byte to one char from 0 to 255, so positions stay aligned and flag
        // bytes above 0x80 survive.
        String decodedKey = new String(b, "ISO8859_1");

        StringBuffer sb = new StringBuffer(decodedKey);
        // Need at least the hardware code plus product code, date and flags
        if (sb.length() < 15)
        {
            throw new IOException("Decoded key length too small.");
        }
        decodedKey = sb.toString();
        this.setHardwareCode(decodedKey.substring(0, 10)); // 10 (remove the hardware code from the beginning of the string)
        decodedKey = decodedKey.substring(10); // 10 (redefine decoded key accordingly)
        sb.delete(0, 10);
        StringBuffer code = new StringBuffer();
        // The loop scans the 9 chars after the hardware code back to front, so deleteCharAt(i)
        // never shifts a position still to be visited. Uppercase letters are pulled out and digits
        // stay.
        for (int i = 8; i > -1; i--)
        {
            char c = sb.charAt(i);
            if (c >= 'A' && c <= 'Z')
            {
                code.append(c);
                sb.deleteCharAt(i);
            }
        }

        // The product code letters were collected back to front
        this.setProductCode(code.reverse().toString());

        long whenExpires;
        try
        {
            // The date is the first 6 chars left after the letters are removed. A leading minus
            // sign can make it negative, and that is clamped to 0.
            whenExpires = Long.parseLong(sb.substring(0, 6))
                    * 10811194L;
            if (whenExpires < 0L)
            {
                whenExpires = 0L;
            }
            this.setExpirationDate(whenExpires);
        } catch (NumberFormatException ex)
        {
            throw new IOException("Bad data within encoded key.");
        }
        sb.delete(0, 6);

        int lictype = sb.charAt(0);

        // The char code mod 3 picks the type, with 2 mapped to 3, so setKeyType only receives 0, 1
        // or 3.
        int theKeyType = lictype % 3;
        if (theKeyType == 2)
        {
            theKeyType = 3;
        }
        this.setKeyType(theKeyType);
        sb.delete(0, 1);

        // Chars above '9' are dropped. Those with code above 0x80 set flags to their low 7 bits,
        // e.g. 0x85 gives 0x05, and the last one seen wins.
        while (sb.charAt(0) > '9')
        {
            int i = (int) sb.charAt(0);
            if (i > 0x80)
            {
                i = i & 0x7F;
                flags = (byte) i;
            }
            sb.deleteCharAt(0);
        }

        // The points are the leading digits of what is left
        int end;
        for (end = 0; end < sb.length(); end++)
        {
            if (Character.isDigit(sb.charAt(end)) == false)
            {
                break;
            }
        }
        String pointString;
        if (end == sb.length())
        {
            pointString = sb.toString();
        } else
        {
            pointString = sb.substring(0, end);
        }
        // With no leading digits this throws NumberFormatException, not IOException. The value is
        // assigned directly, so setPoints' range check is not applied.
        points = Integer.parseInt(pointString);
        for (int i = 0; i < end; i++)
        {
            sb.deleteCharAt(0);
        }
    }

    /**
     * Format a PointKey string.
     *
     * @return String representation of the PointKey: the license key followed by
     * the points, the license type and the flags.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append(' ');
        sb.append(points);
        sb.append(" points");
        switch (keyType)
        {
            case 0:
                sb.append(", Trial license");
                break;
            case 1:
                sb.append(", Perm code");
                break;
            case 2:
                sb.append(", ELA key");
                break;
            default:
                sb.append(", unknown type");
                break;
        }
        sb.append(", flags=0x");
        sb.append(Integer.toHexString(flags));
        return sb.toString();
    }
}
