/*
 * Contract for managers that encode char arrays as text and decode them back. Base64 is the
 * supported form and hex remains only as deprecated methods; all of them report failure as
 * ActionFailedException.
 */
package com.elratia.license;

/**
 * Allows consumers to encode and decode data using known algorithms.
 */
public interface EncryptUtilAM extends IAbstractManager {
    
	public static final String NAME = "COMMON.EncryptUtilAM";

    char[] decodeBase64ToChar(String encoded) throws ActionFailedException;

    @Deprecated
    char[] decodeHexToChar(String encoded) throws ActionFailedException;

    String encodeCharToBase64(char[] chars) throws ActionFailedException;

    @Deprecated
    String encodeCharToHex(char[] chars) throws ActionFailedException;

}
