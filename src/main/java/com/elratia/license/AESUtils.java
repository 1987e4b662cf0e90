/*
 * Builds an AES encrypting cipher and an AES decrypting cipher from one text key and hands them to
 * EncryptUtil, which does all the hex, Base64 and base-32 rendering. The main method is a
 * command-line wrapper that encrypts or decrypts a single argument.
 */
package com.elratia.license;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils extends EncryptUtil {

    private static final String ALGORITHM = "AES";
    
    private AESUtils(Cipher encodeCipher, Cipher decodeCipher){
        super (encodeCipher, decodeCipher);
    }
    
    /**
     * Both ciphers share the key from buildKey and have their modes fixed here, so encodeCipher
     * only ever encrypts and decodeCipher only ever decrypts. The transformation is plain "AES",
     * so the provider's default mode and padding apply. Any key or provider failure goes to the
     * caller.
     */
    public static AESUtils init(String key) throws Exception {
        SecretKey secretKey = buildKey(key);
        
        // separate cipher instances are needed for encoding and decoding
        Cipher encodeCipher = Cipher.getInstance(ALGORITHM);
        encodeCipher.init(Cipher.ENCRYPT_MODE, secretKey);
        
        Cipher decodeCipher = Cipher.getInstance(ALGORITHM);
        decodeCipher.init(Cipher.DECRYPT_MODE, secretKey);
        
        return new AESUtils(encodeCipher, decodeCipher);
    }
    
    /**
     * Forces the key text to exactly 16 characters: a 10-character key gets the first 6 characters
     * of the pad string added, and a 20-character key is cut to its first 16. The bytes come from
     * the platform default charset, which gives a 16-byte AES key when every character encodes as
     * one byte.
     */
    private static SecretKey buildKey(String keyString) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        String keyValue = keyString;
        if (keyValue.length() < 16){
            String pad = "ZzYyXxWwVvUuTtSs".substring(0, 16-keyValue.length());
            keyValue = keyValue + pad;
        }
        if (keyValue.length() > 16){
            keyValue = keyValue.substring(0, 16);
        }
        
        byte[] keyData = keyValue.getBytes();
        SecretKey key = new SecretKeySpec(keyData, ALGORITHM);
        return key;
    }
    
    /**
     * Expects the key, a -e or -d flag, and the text. With fewer than three arguments it only
     * prints the usage and does nothing else.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3){
            System.out.println("Usage: key -e|-d  \"some text\"");
            System.out.println("\tkey: the key to use");
            System.out.println("\t-e: encode the text");
            System.out.println("\t-d: decode the text");
        }
        else {
            AESUtils aesUtil = AESUtils.init(args[0]);
            if ("-e".equals(args[1])){
                System.out.println("Encoded to hex: " + aesUtil.encode(args[2]));
                System.out.println("Encoded to base64: " + aesUtil.encodeBinaryToBase64(args[2].getBytes()));
            }
            else if ("-d".equals(args[1])){
                String mode = null;
                String decoded = null;
                // Hex is tried first. Any failure, including a string that is not hex, falls back
                // to Base64, and the printed mode shows which decoding succeeded.
                try {
                    decoded = aesUtil.decode(args[2]);
                    mode = "Decoded using Hex";
                }
                catch (Exception ex){
                    decoded = new String(aesUtil.decodeBase64(args[2]));
                    mode = "Decoded using Base64";
                }
                System.out.println(mode + ": " + decoded);
            }
            else {
                System.out.println("I don't know what the option " + args[1] + " is supposed to do.");
            }
        }
    }
}
