/*
 * Turns plaintext into ciphertext strings and back, using two ciphers supplied by a subclass: one
 * set to encrypt and one set to decrypt. Every encode path encrypts first and then writes the
 * bytes as lower-case hex, unpadded Base64 or a custom base-32 text; every decode path undoes that
 * form and then decrypts. The char-array methods convert through UTF-8 and wrap failures in
 * ActionFailedException. The hex string methods use the platform default charset and throw
 * RuntimeException. The base-32 alphabet and its decode map are built once at class load and
 * shared by all instances.
 */
package com.elratia.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public abstract class EncryptUtil extends AbstractManager implements EncryptUtilAM {

    /**
     * doFinal returns each cipher to its initialized state, so the same objects serve every call.
     * Cipher is not thread-safe, and no locking is done here.
     */
    private Cipher decodeCipher;
    private Cipher encodeCipher;
    /**
     * Stays null only if the lookup in the static block fails. checkUTF8Charset turns that case
     * into an early NullPointerException.
     */
    private static Charset UTF8_CHARSET;

    // base32 char lookup
    private static final char[] BASE_32_ALPHABET = new char[32];
    /**
     * Holds both the original letter and its substitute for the same value, so both 'I' and 'X'
     * decode to 18.
     */
    private static final Map<Character, Integer> BASE_32_MAP = new HashMap<Character, Integer>(64);

    static {
        //initialize the base 32 char set/decoding map
        for (int loop = 0; loop < BASE_32_ALPHABET.length; loop++) {
            // Values 0 to 9 become digits and 10 to 31 become 'A' to 'V'. The map entry is added
            // before the substitution below, so the original letter still decodes.
            if (loop < 10) {
                BASE_32_ALPHABET[loop] = (char) ('0' + loop);
            } else {
                BASE_32_ALPHABET[loop] = (char) ('A' + (loop - 10));
            }
            BASE_32_MAP.put(BASE_32_ALPHABET[loop], Integer.valueOf(loop));

            // I, O and S (values 18, 24 and 28) are replaced with X, Z and W. These lie outside
            // 'A' to 'V', so they never clash with another value and cannot be misread as 1, 0 or
            // 5.
            switch (BASE_32_ALPHABET[loop]) {
                case 'I':
                    BASE_32_ALPHABET[loop] = 'X';
                    break;
                case 'O':
                    BASE_32_ALPHABET[loop] = 'Z';
                    break;
                case 'S':
                    BASE_32_ALPHABET[loop] = 'W';
                    break;
                default:
                    // nothing to see here, lets move along.
                    break;
            }
            BASE_32_MAP.put(BASE_32_ALPHABET[loop], Integer.valueOf(loop));
        }

        try {
            UTF8_CHARSET = Charset.forName("UTF-8");
        } catch (Exception ex) {
            // We really should have this found from the JRE, so we probably will never see this.
            // This is here for fail-safe purposes, though.
            System.out.println("Unable to find a UTF-8 charset. " + ex);
        }
    }

    /**
     * This constructor is protected in order to prevent the instantiation of
     * this class directly. Only sub-classes of this class can do the two-step
     * initialization required to get the object ready to use.
     */
    protected EncryptUtil(Cipher encodeCipher, Cipher decodeCipher) {
        this.encodeCipher = encodeCipher;
        this.decodeCipher = decodeCipher;
    }

    private static void checkUTF8Charset() {
        if (UTF8_CHARSET == null) {
            throw new NullPointerException("Unable to process data, the UTF-8 Charset is null.");
        }
    }


    /**
     * Reads the string two hex digits at a time, so "0aff" becomes the bytes 10 and -1. It then
     * decrypts and builds a string with the platform default charset. Any failure, including a
     * pair that is not hex, is rethrown as a RuntimeException.
     */
    public String decode(String encodedString)
    {
      try
      {
        byte[] encodedData = new byte[encodedString.length() / 2];
        for (int loop = 0; loop < encodedData.length; loop++) {
          encodedData[loop] = (byte)Integer.parseInt(encodedString.substring(loop * 2, loop * 2 + 2), 16);
        }

        byte[] decodedData = decodeBinary(encodedData);

        String decodedString = new String(decodedData);

        return decodedString;
      }
      catch (Exception ex) {
        throw new RuntimeException("Unable to decode the string.", ex);
      }
    }


    /**
     * Accepts the unpadded output of encodeBinaryToBase64, because the standard decoder does not
     * require '=' padding.
     */
    public final byte[] decodeBase64(String string) throws IllegalBlockSizeException, BadPaddingException {
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] buffer = decoder.decode(string);    
        return decodeBinary(buffer);
    }

    @Override
    public final char[] decodeBase64ToChar(String string) throws ActionFailedException {
        try {
            byte[] buffer = decodeBase64(string);
            return convertUTF8ByteToChar(buffer);
        } catch (Exception ex) {
            throw new ActionFailedException("Unable to decode the data", ex);
        }
    }

    @Override
    public char[] decodeHexToChar(String string) throws ActionFailedException {
        try {
            return decode(string).toCharArray();
        } catch (Exception ex) {
            throw new ActionFailedException("Unable to decode the data", ex);
        }
    }

    /**
     * Converts UTF-8 formatted bytes into a character array.
     * @param byteArray The bytes to convert to a character array.
     * @return The character array.
     */
    public static char[] convertUTF8ByteToChar(byte[] byteArray) throws IOException {
        // Reads in blocks of 1000 chars until end of stream, so input of any length is fully
        // converted.
        checkUTF8Charset();
        ByteArrayInputStream bytein = new ByteArrayInputStream(byteArray);
        InputStreamReader reader = new InputStreamReader(bytein, UTF8_CHARSET);
        CharArrayWriter writer = new CharArrayWriter();
        char[] block = new char[1000];

        int charsRead = -1;
        while (true) {
            charsRead = reader.read(block, 0, block.length);
            if (charsRead == -1) {
                break;
            }
            writer.write(block, 0, charsRead);
        }
        writer.flush();
        return writer.toCharArray();
    }

    /**
     * Converts a character array into UTF-8 formatted bytes.
     * @param charArray The character array to convert.
     * @return The UTF-8 bytes.
     * @throws java.io.IOException
     */
    public static byte[] convertCharToUTF8Byte(char[] charArray) throws IOException
    {
        checkUTF8Charset();
        ByteArrayOutputStream byteout = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(byteout, UTF8_CHARSET);

        // The writer buffers its encoded output, so it must be flushed before toByteArray or the
        // last bytes would be missing.
        writer.write(charArray, 0, charArray.length);
        writer.flush();
        byteout.flush();

        return byteout.toByteArray();
    }

    /**
     * doFinal processes the whole buffer in one call. A wrong block length or bad padding shows up
     * as one of the declared exceptions.
     */
    public byte[] decodeBinary(byte[] buf) throws IllegalBlockSizeException, BadPaddingException {
        return decodeCipher.doFinal(buf);
    }

     public byte[] encodeBinary(byte[] buf) throws IllegalBlockSizeException, BadPaddingException {
        return encodeCipher.doFinal(buf);
    }

    public final String encodeBinaryToBase64(byte[] buffer) throws IllegalBlockSizeException, BadPaddingException {
        byte[] encodedData = encodeBinary(buffer);
        
        // Padding is dropped, so the output length need not be a multiple of 4.
        Base64.Encoder encoder =  Base64.getEncoder().withoutPadding();
        return encoder.encodeToString(encodedData);
    }

    @Override
    public final String encodeCharToBase64(char[] array) throws ActionFailedException {
        try {
            byte[] buffer = convertCharToUTF8Byte(array);
            return encodeBinaryToBase64(buffer);
        } catch (Exception ex) {
            throw new ActionFailedException("Unable to encode the data.", ex);
        }
    }

    @Override
    public String encodeCharToHex(char[] array) throws ActionFailedException{
        try {
            return encode(new String(array));
        } catch (Exception ex) {
            throw new ActionFailedException("Unable to encode the data.", ex);
        }
    }

    public String encode(String data)
    {
      try
      {
        byte[] dataBytes = data.getBytes();

        byte[] encodedData = encodeBinary(dataBytes);

        StringBuffer sb = new StringBuffer();
        // Each ciphertext byte becomes two lower-case hex digits: -1 is shifted to 255 and written
        // "ff", and 5 gets a leading zero to become "05".
        for (int loop = 0; loop < encodedData.length; loop++)
        {
          int z = encodedData[loop];
          if (z < 0) {
            z += 256;
          }
          String s = Integer.toHexString(z);

          if (s.length() < 2) {
            sb.append('0');
          }
          sb.append(s);
        }

        return sb.toString();
      }
      catch (Exception ex) {
        throw new RuntimeException("Unable to encode the string.", ex);
      }
    }

    /**
     * Encrypts the given byte buffer and encodes the result as a base-32 string.
     * A character repeating the one before it is replaced by '+' or '*'.
     */
    public String encodeBinaryToBase32(byte[] buf) throws IllegalBlockSizeException, BadPaddingException {
        byte[] encodedBuf = encodeBinary(buf);

        StringBuffer sb = new StringBuffer();
        char lastChar;
        int buffer = 0;
        int bitCount = 0;
        int loop = 0;
        // Each pass writes the top five bits of a 32-bit window and shifts them out, loading the
        // next byte whenever fewer than five bits remain. The loop runs while bits are left, so
        // the last group is padded with zeros. For example, a single byte 0xFF gives 11111 (31,
        // 'V') and then 111 plus two zero bits (28, shown as 'W'), so the result is "VW".
        for (; loop < encodedBuf.length || bitCount > 0; bitCount -= 5) {
            if (bitCount < 5 && loop < encodedBuf.length) {
                int moreBits = encodedBuf[loop];

                if (moreBits < 0) {
                    moreBits += 256;
                }

                // Places the new byte directly below the bits still waiting at the top of the
                // window.
                moreBits <<= 24 - bitCount;

                buffer |= moreBits;

                loop++;
                bitCount += 8;
            }

            int x = buffer >>> 27;//take the top five bits

            sb.append(BASE_32_ALPHABET[x]);

            buffer <<= 5;
        }
        
        //kill same consecutive characters, replace with encoding char
        lastChar = sb.charAt(0);
        
        // Each character is compared with the original previous character, so in a run of three,
        // both repeats are replaced. The marker depends on the parity of the char code: '0' (48)
        // gives '+' and 'A' (65) gives '*'.
        for (loop = 1; loop < sb.length(); loop++){
            char c = sb.charAt(loop);
            
            if (c == lastChar){
                char newChar = ( c % 2 == 0 ? '+' : '*');
                sb.setCharAt(loop, newChar);
            }
            lastChar = c;
        }

        return sb.toString();
    }

    /**
     * Decodes a given string in base-32 format into
     * a binary array and decrypts it.
     */
    public byte[] decodeBase32ToBinary(String s) throws IllegalBlockSizeException, BadPaddingException {

        // Null is rejected at once. An empty string gives an empty array without touching the
        // cipher.
        if (s == null) {
            throw new NullPointerException("Null input");
        }

        if (s.length() == 0) {
            return new byte[0];
        }

        //decode the duplicate associative char
        StringBuffer sb = new StringBuffer(s);

        char lastChar = sb.charAt(0);

        // Undoes the repeat markers: each '+' or '*' takes the last real character. Markers never
        // update lastChar, so a run of markers all restore the same character.
        for (int loop = 1; loop < sb.length(); loop++) {
            char c = sb.charAt(loop);
            
            if (c == '+' || c == '*') {
                sb.setCharAt(loop, lastChar);
            } else {
                lastChar = c;
            }
        }

        s = sb.toString();

        // Sized by the character count, which is always more than the number of bytes produced,
        // because each character carries only five bits.
        byte[] buf = new byte[s.length()];

        int index = 0;
        int bits = 0;
        int loop = 0;
        int bitCount = 0;
        // Reverses the packing: each character adds five bits below those already held, and a byte
        // is taken from the top once eight or more bits are collected. Fewer than eight leftover
        // bits (the encoder's zero padding) are dropped, so "VW" yields the single byte 0xFF.
        // Lower-case letters and other characters outside the map throw IllegalArgumentException.
        for (; loop < s.length(); loop++) {
            char c = s.charAt(loop);
            Integer i = BASE_32_MAP.get(c);
            if (i == null) {
                throw new IllegalArgumentException("The char " + c + " is not allowed.");
            }
            int x = i.intValue();

            bits |= x << 27 - bitCount;
            bitCount += 5;

            if (bitCount >= 8) {
                // Add this byte to the byte array...
                byte b = (byte) (bits >>> 24);
                buf[index] = b;
                index++;
                bits <<= 8;
                bitCount -= 8;
            }
        }

        // Trim the buffer to the bytes actually written...
        byte[] array = new byte[index];
        System.arraycopy(buf, 0, array, 0, index);

        return decodeBinary(array);
    }

    /**
     * Cleans input strings for use by the Base32 Decoder.
     * First converts all letters to upper case. Then flips 
     * out any characters that could be ambiguous or not in the set.
     * I,O,S are reserved letters, so conversion to numbers needed.
     * 
     * @param s Input string to clean
     * @return The cleaned up string, or null if the input is null.
     */
    public static String cleanBeforeDecode(String s) {

        if (s == null) {
            return s;
        }

        // Upper-cases the text and then maps letters to look-alike digits; for example, "so1"
        // becomes "501".
        String returnString = s.toUpperCase().replace('I', '1').replace('O', '0').replace('S', '5');
        return returnString;
    }

    /**
     * Cleans input strings after Base32 Encoder has completed,
     * replacing reserved characters with their alternate encoding.
     * 
     * @param s Input string to clean
     * @return The cleaned up string, or null if the input is null.
     */
    public static String cleanAfterEncode(String s) {

        if (s == null) {
            return s;
        }

        // Applies the same substitution the alphabet uses; for example, "iso" becomes "XWZ".
        String returnString = s.toUpperCase().replace('I', 'X').replace('O', 'Z').replace('S', 'W');
        return returnString;
    }
}
