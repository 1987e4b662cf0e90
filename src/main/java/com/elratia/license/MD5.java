package com.elratia.license;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Create a 128 bit hash for a block of data in accordance with RFC 1321.
 */

public abstract class MD5
{

    /**
     * Return a long representing the hash of this String.
     * @param text        String containing data that is to be digested.
     * @return long representing the hash.
     */
    public static long hashTextToLong(String text)
            throws NoSuchAlgorithmException
    {
        // Only the last 8 of the 16 digest bytes reach the long, so different texts can share a
        // value. The result is negative whenever the first of those 8 bytes has its top bit set.
        byte[] digest = hashTextToByte(text);
        return byteToLong(digest);
    }

    /**
     * Return a hex string containing the hash of this String.
     * @param text        String containing data that is to be digested.
     * @return String containing the hex digits of the hash.
     */
    public static String hashText(String text)
            throws NoSuchAlgorithmException
    {
        // The result is always 32 lowercase hex digits, because MD5 gives 16 bytes and byteToHex
        // writes two digits per byte.
        byte[] digest = hashTextToByte(text);
        return byteToHex(digest);
    }

    /**
     * Return a byte array representing the hash of this String.
     * @param text        String containing data that is to be digested.
     * @return byte array representing the hash.
     */
    private static byte[] hashTextToByte(String text)
            throws NoSuchAlgorithmException
    {
        // Get a message digest engine.
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");

        // Send text to digest engine.
        byte[] buffer = text.getBytes();
        // getBytes() uses the platform default charset, so the digest of non-ASCII text depends on
        // that charset.
        messageDigest.update(buffer, 0, buffer.length);

        // Get the digest.
        byte[] digest = messageDigest.digest();
        return digest;
    }

    /**
     * Create a digest for the contents of a file.
     * @param fileName String containing name of file to digest.
     * @return String conatining hex digits of digest.
     */
    public static String hashFile(String fileName)
            throws IOException, NoSuchAlgorithmException
    {
        // Assume that fileName is a valid filename.
        FileInputStream is = null;
        // If the file cannot be opened, is stays null. The close in finally then throws a
        // NullPointerException that the empty catch swallows, so the open failure is what reaches
        // the caller.
        try
        {
            is = new FileInputStream(fileName);
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            // Read file and process digest.
            byte[] buffer = new byte[1500];

            // read returns -1 at end of stream and may fill less than the whole 1500-byte buffer,
            // so only the first length bytes are fed to the digest.
            for (int length = is.read(buffer); length != -1; length = is.read(buffer))
            {
                messageDigest.update(buffer, 0, length);
            }

            byte[] digest = messageDigest.digest();
            return byteToHex(digest);
        } finally
        {
            try
            {
                is.close();
            } catch (Exception e)
            {
            } // oh well.
        }
    }

    /**
     * Convert a binary byte array to hex string.
     *
     * @param b  Byte array to be converted.
     * @return String containing Hex digits.
     */
    private static String byteToHex(byte[] b)
    {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < b.length; i++)
        {
            // Pads single-digit bytes so every byte yields exactly two hex digits, e.g. 0x0a gives
            // "0a" rather than "a".
            if ((b[i] & 0xFF) < 0x10) sb.append("0");
            sb.append(Integer.toHexString(b[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Convert a byte array to a long.
     *
     * @param b  Byte array to be converted.
     * @return long converted from byte array.
     */
    private static long byteToLong(byte[] b)
    {
        // Arrays of 8 bytes or fewer are used whole. For a 16-byte MD5 digest, start is 8. An
        // empty array fails at b[start].
        int start = 0;
        if (b.length > 8)
        {
            // pick the low order 8 bytes.
            start = b.length - 8;
        }
        long value = unsignedByte(b[start]);
        for (int i = start + 1; i < b.length; i++)
        {
            value <<= 8;
            value |= unsignedByte(b[i]);
        }
        return value;
    }

    /**
     * Convert the argument into an unsigned byte.  Effectively &amp; 0xff.
     *
     * @param b byte to be converted.
     * @return int (unsigned byte).
     */
    public static int unsignedByte(byte b)
    {
        // Same as b & 0xFF: -1 becomes 255, 127 stays 127.
        int i = b;
        if (i < 0)
        {
            i += 256;
        }
        return i;
    }

    /**
     * Creates a short hash code: the square root of the hash of the value,
     * followed by a checksum byte built from its decimal digits, as 10 hex
     * digits.  A value that already is a valid short hash is returned as is.
     *
     * @param s String to be converted to ShortHash.
     * @return String containing computed short hash.
     */
    public static String shortHash(String s)
            throws NoSuchAlgorithmException
    {
        if (s != null && verifyShortHash(s))
        {
            // It is already a correct shortHash so return it
            return s;
        }
        long l = hashTextToLong(s);
        // The square root of anything below 2^63 is below about 3.04e9, which is under 2^32, so it
        // fits in 8 hex digits. Math.abs(Long.MIN_VALUE) stays negative, its root is NaN, and the
        // cast makes that 0.
        l = (long) Math.sqrt(Math.abs(l));
        long sqrt = l;
        // Shifting by 8 frees the low byte for the checksum, giving at most 40 bits, or 10 hex
        // digits.
        l <<= 8;
        int checksum = 0;
        while (sqrt > 0)
        {
            // Same as sqrt % 10. The loop sums the decimal digits, e.g. 1234 gives 1+2+3+4 = 10 =
            // 0x0a.
            int digit = (int) (sqrt - (sqrt / 10) * 10);
            checksum += digit;
            sqrt = sqrt / 10;
        }
        checksum &= 0xff;
        // A root of at most 10 decimal digits has a digit sum of at most 90, so the checksum
        // already fits the freed low byte.
        l |= checksum & 0x000000ffffffffffL;
        StringBuffer sb = new StringBuffer(Long.toHexString(l));
        // Left-pads to 10 digits so verifyShortHash can split 8 + 2. For example, root 1234
        // (0x4d2) with checksum 0x0a becomes "000004d20a".
        while (sb.length() < 10)
        {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /**
     * Verify that the short hash algorithm validates this value.
     *
     * @param shortHash Short Hash to be verified.
     * @return boolean true=Short Hash is valid; false=Short Hash is not valid.
     */
    public static boolean verifyShortHash(String shortHash)
    {
        ValidationHelper.checkForNullAndBlank("Hash code", shortHash);
        if (shortHash.length() != 10)
        {
            return false;
        }

        long number;
        int allegedChecksum;
        try
        {
            // The first 8 hex digits are the root and the last 2 are the checksum of its decimal
            // digits, as shortHash builds them.
            number = Long.parseLong(shortHash.substring(0, 8), 16);
            allegedChecksum = Integer.parseInt(shortHash.substring(8), 16);
        } catch (NumberFormatException ex)
        {
            return false;
        }

        int checksum = 0;
        while (number > 0)
        {
            int digit = (int) (number - (number / 10) * 10);
            checksum += digit;
            number = number / 10;
        }
        checksum = checksum & 0xff;
        return (checksum == allegedChecksum);
    }

    /**
     * Command line testing of the class.
     *
     * @param args
     * @throws java.lang.Exception
     */
    public static void main(String[] args)
            throws Exception
    {

        if (args.length == 0)
        {
            System.out.println("Usage: ");
            System.out.println("\tMD5 somefilename: encode a file's contents (md5sum)");
            System.out.println("\tMD5 - some words: encode the words on the command line.");
            return;
        }
        // A lone "-" with no words after it falls through and is hashed as a file named "-".
        if (args[0].equals("-") && args.length > 1)
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 1; i < args.length; i++)
            {
                if (i > 1) sb.append(" ");
                sb.append(args[i]);
            }
            System.out.println("String: " + hashText(sb.toString()));
            // Long.toHexString drops leading zeros, so this can be shorter than 16 digits.
            System.out.println("Number: " + Long.toHexString(hashTextToLong(sb.toString())));
        } else
        {
            System.out.println(hashFile(args[0]));
        }
    } // main
} // MD5
