/*
 * Static helpers and a command-line entry point for working with hardware IDs and encoded
 * system-info strings. One group of helpers classifies input strings by character set: packed
 * system info, encoded strings, hardware IDs and license strings. Another converts digit strings
 * between alphabets using maxDigitsMap, a table keyed by alphabet length that the static block
 * fills and shuffleChars extends; convertToNewBase needs an entry for both lengths. A third group
 * derives noise insertions, char removals and alphabet shuffles from seeds, prime tables, the
 * clock or Math.random. UtilHandler is the line callback for CommandRunner and dispatches on a
 * context string; main parses flags, picks a HardwareSysInfo instance and routes input to the
 * handler or to the probe-file encoder and decoder.
 */
package com.elratia.license;

import com.dalteren.intermapper.SerialNumber;
import com.dalteren.util.CommandRunner;
import com.dalteren.util.StringUtils;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// CLASS HardwareUtil
///////////////////////////////////////////////////////////////////////////////
public class HardwareUtil {
    ///////////////////////////////////////////////////////////////////////////
    private HardwareUtil(){};
    //
    ///////////////////////////////////////////////////////////////////////////
    public static final String LOWHEX_CHARS = "0123456789abcdef"; // max-digits=15
    
    /**
     * Thirty-six lowercase digits and letters. It is the base-36 digit set and the head of
     * HELPSYS_LICENSE_CHARS, PACKED_SYSINFO_CHARS, ENCODE_INPUTSTR_CHARS and
     * OUTPUT_CHARS_EXTENDED, so changing it shifts digit values in all of them.
     */
    public static final String OUPUT_CHARS_LOW = "0123456789abcdefghijklmnopqrstuvwxyz"; // max-digits=12
    
    /**
     * 38 characters: the base-36 set plus '+' and '*'. isHelpSysLicenseString accepts a string
     * only if every char, after lowercasing, is in this set.
     */
    public static final String HELPSYS_LICENSE_CHARS = OUPUT_CHARS_LOW + "+*"; // max-digits=12
    
    /**
     * 39 characters: base-36 plus '.', '-' and '#'. isPackedSysInfoString tests input against it,
     * and main uses that test to recognize a packed argument.
     */
    public static final String PACKED_SYSINFO_CHARS = OUPUT_CHARS_LOW + ".-#";
    
    // Prefix characters of hardware ids
    public static final String HARDAREID_PREFIXES = "wmulx";
    
    /**
     * 31 punctuation characters; the doubled backslash is a single char. isEncodedHwSysInfoString
     * treats any one of them as the mark of an encoded string, and addNoise2 reads noise strings
     * as base-31 numbers in this order.
     */
    final static String ALL_SYMBOLS_CHARS = "~`!@#$%^&*()_-+={[}]|\\:;'<,>.?/";
    
    /**
     * The five symbols placed after the base-36 digits, so in ENCODE_INPUTSTR_CHARS '.' has digit
     * value 36 and '*' has 40.
     */
    final static String ENCODE_INPUTSTR_SYMBOLS = ".-#+*";
    
    /**
     * 41-character digit set. Its length keys the MAX_DIGITS_LOWALPHA entry in maxDigitsMap, and
     * onParseCommandLine accepts packed-file lines made only of these chars.
     */
    final static String ENCODE_INPUTSTR_CHARS = OUPUT_CHARS_LOW + ENCODE_INPUTSTR_SYMBOLS;
    
    /**
     * 62 characters with uppercase first, so 'A' has index 0, 'a' has 26 and '0' has 52. It is
     * part of the alphabets whose lengths the static block registers.
     */
    final static String OUTPUT_CHARS_EXTENDED = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + OUPUT_CHARS_LOW;
    
    /**
     * 23 characters: the five prefix letters, the hex digits, ':' and '-'. A line made only of
     * these, compared case-insensitively, passes the packed-file filter in onParseCommandLine as a
     * possible hardware ID.
     */
    final static String FORMATTED_HWID_CHARS = HARDAREID_PREFIXES + LOWHEX_CHARS  + ":-";
    
    /**
     * 97 characters: base-36, uppercase letters, all symbols, space, double quote, tab and
     * newline. The static block registers length 97 with 9 digits.
     */
    final static String FORMATTED_PROBE_CHARS = OUPUT_CHARS_LOW + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + ALL_SYMBOLS_CHARS + " \"\t\n";
    
    /**
     * Starts empty and is replaced in the static block, which runs after these field initializers.
     * The new value is the 28 chars 0x03 through 0x20 with line feed and carriage return removed.
     */
    static String INTERNAL_CHARS_YSMBOLS = "";
    /**
     * Set in the static block to INTERNAL_CHARS_YSMBOLS followed by OUTPUT_CHARS_EXTENDED, 28 + 62
     * = 90 characters.
     */
    static String INTERNAL_CHARS_EXTENDED = "";
    ///////////////////////////////////////////////////////////////////////////
    // Maximum number of digits of a base that fit into Long.MAX_VALUE
    private static int MAX_DIGITS_LOWHEX   = (int) Math.floor(Math.log10(Long.MAX_VALUE - LOWHEX_CHARS.length()) / Math.log10(LOWHEX_CHARS.length()));
    /**
     * For the 41-char set, floor(log10(Long.MAX_VALUE - 41) / log10(41)) = floor(18.96 / 1.613) =
     * 11. The same formula gives 15 for the 16 hex digits above.
     */
    private static int MAX_DIGITS_LOWALPHA = (int) Math.floor(Math.log10(Long.MAX_VALUE - ENCODE_INPUTSTR_CHARS.length()) / Math.log10(ENCODE_INPUTSTR_CHARS.length()));
    
    /**
     * Keyed by "MaxDigits" plus the digit-set length, not the set itself, so two alphabets of
     * equal length share one entry. The static block fills it, shuffleChars adds entries, and
     * convertToNewBase unboxes the lookups for both of its bases.
     */
    private static Map<String, Integer>  maxDigitsMap = new HashMap<String, Integer>();

    ///////////////////////////////////////////////////////////////////////////
    // All small prime numbers up to 127
    static int tiny_primes[] = { 2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37 };
    /**
     * 31 primes. Code throughout reduces indexes modulo small_primes.length, so adding or removing
     * a prime changes every seeded shuffle, removal and noise position derived from them.
     */
    static int small_primes[] = { 2, 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71, 73, 79, 83, 89, 97, 101, 103, 107, 109, 113, 127 };
    
    /**
     * Returns the smallest listed prime not below n, and 127 for anything larger. For example, 20
     * gives 23, 23 gives 23, and 1 or any negative number gives 2.
     */
    static int getNextPrime(int n) {
        // Values above the largest prime are clamped here, so the scan below stops on an entry.
        if (n > small_primes[small_primes.length -1])
            return small_primes[small_primes.length - 1];
        
        int i = 0;
        // Empty-bodied loop that stops at the first prime not smaller than n.
        for (; i < small_primes.length && small_primes[i] < n; i++);
        
        if (i >= small_primes.length)
            return small_primes[small_primes.length - 1];
        else
            return small_primes[i];
    }
    ///////////////////////////////////////////////////////////////////////////
    private static String KEY_MAXDIGITS = "MaxDigits";
    static {
        // Only the length of this literal matters: 30 chars, each one overwritten below.
        StringBuilder  sb = new StringBuilder("112345678921234567893123456789");
        int i = 0;
        
        //
        // Determine INTERNAL_CHARS_YSMBOLS and INTERNAL_CHARS_EXTENDED
        //
        for (i = 0; i < sb.length(); i++) {
            // Fills positions 0 to 29 with chars 0x03 through 0x20; the last one is the space
            // character.
            sb.setCharAt(i, (char)(i + 3)); // control chars starting from 0x03
        }
        // Both 0x0A and 0x0D lie in 0x03 to 0x20, so indexOf finds them and deleteCharAt gets a
        // valid index. Removing the two leaves 28 chars.
        i = sb.indexOf("\n"); // delete 0xA
        sb.deleteCharAt(i);
        i = sb.indexOf("\r"); // delete 0xD
        sb.deleteCharAt(i);
        
        INTERNAL_CHARS_YSMBOLS = sb.toString();
        INTERNAL_CHARS_EXTENDED = INTERNAL_CHARS_YSMBOLS + OUTPUT_CHARS_EXTENDED;
        // Combined alphabet of 90 + 31 = 121 chars.
        String otherAllChars = INTERNAL_CHARS_EXTENDED + ALL_SYMBOLS_CHARS;
        // For the 121-char alphabet, floor(18.96 / 2.083) = 9 digits fit in a long.
        int maxGigitCount = (int) Math.floor(Math.log10(Long.MAX_VALUE - otherAllChars.length()) / Math.log10(otherAllChars.length()));

        
        //
        // Prepare the maxDigitsMap
        //
        String outputAllChars = OUTPUT_CHARS_EXTENDED + ALL_SYMBOLS_CHARS;
        // The 62 + 31 = 93 chars give floor(18.96 / 1.968) = 9.
        int MAX_DIGITS_ALLCHARS = (int) Math.floor(Math.log10(Long.MAX_VALUE - outputAllChars.length()) / Math.log10(outputAllChars.length()));

        // The keys come out as "MaxDigits16", "MaxDigits41", "MaxDigits93" and "MaxDigits121",
        // holding 15, 11, 9 and 9.
        maxDigitsMap.put(KEY_MAXDIGITS + LOWHEX_CHARS.length(), MAX_DIGITS_LOWHEX);
        maxDigitsMap.put(KEY_MAXDIGITS + ENCODE_INPUTSTR_CHARS.length(), MAX_DIGITS_LOWALPHA);
        maxDigitsMap.put(KEY_MAXDIGITS + outputAllChars.length(), MAX_DIGITS_ALLCHARS);
        maxDigitsMap.put(KEY_MAXDIGITS + otherAllChars.length(), maxGigitCount);
        
        // Reuses the local for the 97-char probe alphabet: floor(18.96 / 1.987) = 9, stored under
        // "MaxDigits97".
        maxGigitCount = (int) Math.floor(Math.log10(Long.MAX_VALUE - FORMATTED_PROBE_CHARS.length()) / Math.log10(FORMATTED_PROBE_CHARS.length()));
        maxDigitsMap.put(KEY_MAXDIGITS + FORMATTED_PROBE_CHARS.length(), maxGigitCount);
    }
    ///////////////////////////////////////////////////////////////////////////
    public static boolean isEncodedHwSysInfoString(String strIn) {
        // If there is a symbol char that is not alphanumeric in the string, it is an encoded hardware sys-info string.
        boolean bEncodedHwSysInfoString = false;
        // Returns true at the first char found in ALL_SYMBOLS_CHARS. For example, "ab-12" gives
        // true, while "ab12" and the empty string give false. A null argument throws
        // NullPointerException.
        char cch;
        for (int i = 0; i < strIn.length(); i++) {
            cch = strIn.charAt(i);
            if (ALL_SYMBOLS_CHARS.indexOf(cch) >= 0 && OUTPUT_CHARS_EXTENDED.indexOf(cch) < 0) {
                bEncodedHwSysInfoString = true;
                break;
            }
        }
        
        return bEncodedHwSysInfoString;
    }
    /**
     * Case-insensitive, because isStringInCharSet lowercases: "AB+*9" passes. Null or empty input
     * gives false.
     */
    public static boolean isHelpSysLicenseString(String strIn) {
        return isStringInCharSet(strIn, HELPSYS_LICENSE_CHARS, false);
    }

    /**
     * Checks the shape of a hardware ID: at most 19 chars, a first char that is a prefix letter or
     * a hex digit, and at least five ':' or '-' separators, none directly after another.
     * "w-b8:ca:3a:83:df:0d" has six separators and passes; "b8:ca:3a:83:df" has four and fails. An
     * empty string throws at charAt(0).
     */
    public static boolean isHelpMacAddress(String strIn) {
        if (strIn.length() > "w-b8:ca:3a:83:df:0d".length())
            return false;
        
        // Lowercasing first lets uppercase IDs such as "W-B8:CA:..." match the lowercase prefix
        // and hex tables.
        strIn = strIn.toLowerCase();
        char cch0 = strIn.charAt(0);
        if (HARDAREID_PREFIXES.indexOf(cch0) < 0 && LOWHEX_CHARS.indexOf(cch0) < 0) // prefix character is not valid
            return false;
        
        boolean bSeperator = false;
        int nSeps = 0;
        // Starts at 1 so the prefix char is not counted as a separator.
        for (int i = 1; i < strIn.length(); i++) {
            char cch = strIn.charAt(i);
            // Chars that are neither separators nor hex digits are passed over without resetting
            // bSeperator. So in "b8:z:ca" the second ':' still counts as following the first, and
            // the method returns false.
            if (cch == ':' || cch == '-') {
                if (!bSeperator) {
                    bSeperator = true;
                    nSeps++;
                }
                else
                    return false;
            }
            else if (LOWHEX_CHARS.indexOf(cch) >= 0) {
                bSeperator = false;
            }
        }
        
        return nSeps >= 5; // requires at least 5 separators, no two in a row
    }
    
    /**
     * Case-insensitive test against the 39-char packed set; null or empty input gives false.
     */
    public static boolean isPackedSysInfoString(String strIn) {
        return isStringInCharSet(strIn, PACKED_SYSINFO_CHARS, false);
    }
    ///////////////////////////////////////////////////////////////////////////
    static String convertToNewBase(String strIn, String baseCurrent, String baseNew) {
        // Both base lengths must already be keys in maxDigitsMap. A missing key returns null, and
        // unboxing it to int throws NullPointerException.
        int newMaxDigit     = maxDigitsMap.get(KEY_MAXDIGITS + baseNew.length());
        int currentMaxDigit = maxDigitsMap.get(KEY_MAXDIGITS + baseCurrent.length());
        // Only sizes the builder: length times currentMaxDigit, divided by newMaxDigit, plus 8. A
        // 20-char hex input going to the 41-char set gives 8 + 300 / 11 = 35.
        int estimatedLen = 8 + strIn.length() * currentMaxDigit/ newMaxDigit;
        StringBuilder sb = new StringBuilder(estimatedLen);
        
        // Convert to value first
        BigInteger bgValue = BigInteger.ZERO;
        BigInteger bgOldBase = BigInteger.valueOf(baseCurrent.length());
        // Chars not in baseCurrent are skipped rather than rejected, so separators in the input do
        // not affect the value.
        for (int i = 0; i < strIn.length(); i++) {
            char cch = strIn.charAt(i);
            int   k = baseCurrent.indexOf(cch);
            if (k >= 0) {
                // Formula: let baseCurrent.length()=n, converting string(d0, d1, d2, d3) into a value is : 
                //    ((d0*n+d1)*n+d2)*n+d3    --- same as the Horners method for polynomial evaluation
                //          = d0* n^3 + d1* n^2 + d2*n + d3
                bgValue = bgValue.multiply(bgOldBase).add(BigInteger.valueOf(k));
            }
        }
        
        // Convert to new base
        BigInteger bgNewBase = BigInteger.valueOf(baseNew.length());
        // Emits the least significant digit first, hence the reverse below. A zero value, from
        // empty input or all-zero digits, produces an empty string, and leading zero digits are
        // not kept. Example: "ff" in hex is 255 = 6 * 41 + 9, which becomes "69" in the 41-char
        // set.
        while (bgValue.compareTo(BigInteger.ZERO) > 0) {
            BigInteger bgModuled = bgValue.mod(bgNewBase);
            char cch = baseNew.charAt(bgModuled.intValue());
            sb.append(cch);
            
            bgValue = bgValue.divide(bgNewBase);
        }
        
        sb.reverse();
        return sb.toString();
    }
    
    /**
     * Returns false only when an uppercase letter is present; symbols, digits, lowercase letters
     * and any other chars pass, and an empty string returns true. isStringInCharSet uses it to
     * skip toLowerCase when lowercasing would change nothing.
     */
    static boolean isAllLowerCase(String strIn) {
        for (int i = 0; i < strIn.length(); i++) {
            char cch = strIn.charAt(i);
            if (ALL_SYMBOLS_CHARS.indexOf(cch) >= 0)
                continue;;
                
            if (Character.isDigit(cch))
                continue;
            
            if (!Character.isUpperCase(cch))
                continue;
            else
                return false;
        }
        
        return true;
    }
    /**
     * Null or empty str gives false. When not case-sensitive, both str and charSet are lowercased,
     * so an uppercase set such as OUTPUT_CHARS_EXTENDED folds onto lowercase and "ABC" is accepted
     * by "abc".
     */
    static boolean isStringInCharSet(String str, String charSet, boolean bCaseSensitive) {
        if (str == null || str.length() == 0)
            return false;
        
        if (!bCaseSensitive) {
            // Regardless of the original cases, convert them all as lower case string now
            if (!isAllLowerCase(str))
                str = str.toLowerCase();
            if (!isAllLowerCase(charSet))
                charSet = charSet.toLowerCase();
        }
        
        // Fails on the first char missing from charSet; duplicates in either string have no
        // effect.
        for (int i = 0; i < str.length(); i++) {
            char cch = str.charAt(i);
            if (charSet.indexOf(cch) < 0) {
                // Found one that it is not included in the specified char set
                return false;
            }
        }
        
        return true;
    }
    ///////////////////////////////////////////////////////////////////////////
    // Inserts noise characters into sbIn after startIndex.
    static void addNoise(StringBuilder sbIn, int startIndex, String baseNew, String noiseChars, StringBuilder scracthBuf) {
        // Inserts up to two batches of chars from noiseChars into sbIn, at positions at or after
        // startIndex. Each noise char is used at most once, because it is deleted from scracthBuf
        // when picked. scracthBuf is cleared at the start and at the end, so anything the caller
        // kept in it is lost. Positions depend on System.currentTimeMillis, so results differ
        // between runs.
        int len = sbIn.length();
        int remainLen = len - startIndex;
        // A tail of four or fewer chars gets no noise.
        if ( remainLen <= 4)
            return; // End result is too short for adding noises
        
        // Example: a 30-char sbIn from index 0 with five noise chars gives min(5/2, 30/3) = min(2,
        // 10) = 2. The cap of 30/10 = 3 leaves it at 2.
        int max_addedCount = Math.min(noiseChars.length()/2, remainLen/3);
        int addedCount = 0;
        if (max_addedCount > (sbIn.length()/10)) {// Limit the number of noise chars
            max_addedCount = sbIn.length()/10;
        }
        
        scracthBuf.setLength(0);
        scracthBuf.append(noiseChars.toString()); // scracthBuf will shrink as we are picking from it
        
        int badIndexCount = 0; // in case we have consecutive bad index computed for whatever reason
        while (addedCount < max_addedCount && scracthBuf.length() > 0 && badIndexCount <= 3) {
            // The milliseconds within the current second pick one of the 31 primes.
            long timeVal = System.currentTimeMillis() % 1000;
            
            int primeIndex = (int)(timeVal % small_primes.length);
            // Offset into the tail, reduced modulo the tail length. That length is above 4 here
            // and grows with each insertion, so the modulo never divides by zero.
            int index = (small_primes[primeIndex] + small_primes[addedCount % small_primes.length])%(sbIn.length() - startIndex);  
            // Picks a noise char. The loop condition keeps scracthBuf non-empty, so this modulo
            // also has a non-zero divisor.
            int k     = (small_primes[primeIndex] * index + small_primes[(index+1)% small_primes.length]) % scracthBuf.length();
            char cch = scracthBuf.charAt(k);
            scracthBuf.deleteCharAt(k); // Do not use it again
            if ((startIndex+index) < sbIn.length()) {
                sbIn.insert(startIndex + index, cch);
                addedCount++;
                badIndexCount = 0;
            }
            else
                badIndexCount++;
        }
        
        // The second batch limit has no one-tenth cap and allows one more char. The 30-char
        // example gives min(2, 1 + 10) = 2, so this batch runs only if the first batch added
        // fewer.
        max_addedCount = Math.min(noiseChars.length()/2, 1  + remainLen/3);
        if (scracthBuf.length() > 0 && addedCount < max_addedCount) {
            Point  ptRet = new Point();
            // Finds the longest run of baseNew digits after startIndex; runs shorter than 3 end
            // the loop.
            int regStart = getLongestBlockForward(sbIn, baseNew, startIndex, sbIn.length(), ptRet);
            while (regStart >= 0 && ptRet.y >= 3 && scracthBuf.length() > 0 && addedCount < max_addedCount) {
                long timeVal = System.currentTimeMillis() % 1000;
                int primeIndex = (int)(timeVal % small_primes.length);
                
                // Inserting at the middle splits that run, and the search is repeated after each
                // insertion.
                int index = regStart + ptRet.y /2;
               int k     =(small_primes[primeIndex] * index + small_primes[(index+1) % small_primes.length])% scracthBuf.length();
                
                char cch = scracthBuf.charAt(k);
                sbIn.insert(index, cch);
                scracthBuf.deleteCharAt(k);
                addedCount++;
                
                if (scracthBuf.length() > 0 && addedCount < max_addedCount)
                    regStart = getLongestBlockForward(sbIn, baseNew, startIndex, sbIn.length(), ptRet);
            }
        }
        
        scracthBuf.setLength(0);
    }
    // Inserts noise characters at random positions of sbIn, spreading them evenly over noiseChars.
    static boolean addNoise2(StringBuilder sbIn, String baseNew, String noiseChars, long seedValue) {
        // Uses Math.random, so output differs between calls even with the same seedValue. randSeed
        // ends up as newSeedValue scaled by a random fraction in [0, 1), and it decides which
        // noise char is picked.
        float fRand = Math.abs((float)Math.random());
        long  randSeed = (long)(seedValue * fRand);
        // Reads noiseChars as a base-31 number in ALL_SYMBOLS_CHARS order, then scales it by the
        // same random fraction.
        long  symbVal  = stringToLongInBase(noiseChars, ALL_SYMBOLS_CHARS);
        symbVal = (long)(fRand * symbVal);
        
        // Divides the seed by the scaled symbol value plus one, which avoids dividing by zero when
        // that value is 0. A result below the noise length is replaced by the average of the seed
        // and the symbol value.
        long newSeedValue = seedValue / (symbVal + 1);
        if (newSeedValue < noiseChars.length())
            newSeedValue = (seedValue + symbVal)/2;
        
        fRand = Math.abs((float)Math.random());
        randSeed = (long)(newSeedValue * fRand);
                
        // Sum of sbIn's digit values in baseNew. It sets multiple to 2, 3 or 4, and its parity
        // adds 0 or 1 to the insert count. Example: "a1b2" in the base-36 set sums to 10 + 1 + 11
        // + 2 = 24, so multiple is 2, and with ".-#" soln is 0 + 1 * 2 = 2.
        long sumOfDigits = getSumOfAllDigitsInBase(sbIn.toString(), baseNew);
        int multiple = 2 + (int)(sumOfDigits % 3);
        // Number of noise chars to insert: (noise string length / 2) * multiple
        int soln = (int)sumOfDigits % 2 + (noiseChars.length()/2) * multiple;
            
        // Ceiling of soln over the noise length. The example gives 2 / 3 = 0, plus 1 for the
        // remainder, so each noise char may be used once.
        int bucketMax = soln / noiseChars.length(); // try to limit each key char cannot be more than bucketMax
        if ((soln % noiseChars.length()) != 0)
            bucketMax += 1;
            
        // Finally try to insert noise characters
        Point  ptRet = new Point();
        int regStart=0;
        int[]  bucket = new int[noiseChars.length()];
        for (int k = 0; k < noiseChars.length(); k++) bucket[k] = 0;
       
        ptRet.y = sbIn.length();
        // Stops when no run of three or more baseNew digits is left, or when all soln inserts are
        // done.
        while (regStart >= 0 && ptRet.y >= 3 && soln > 0) {
            fRand = Math.abs((float)Math.random());
            // randVal lies in [0, ptRet.y - 2), so putIndex falls in the first half of the current
            // longest run, taken modulo the length.
            long randVal = (long)Math.abs((ptRet.y - 2) * fRand);
            long putIndex = (regStart + (int)(randVal)/2) % sbIn.length();
            // Randomly select a char in the noise chars to insert
            fRand = Math.abs((float)Math.random());
            randVal = (long)(randSeed * fRand);
            // Halves the random value, adds 1 and wraps the result into the noise string.
            long pickIndex = (1 + (int)(randVal)/2) % noiseChars.length();
            int bucketIndex = (int)pickIndex;
                
            // Rule: try for no duplicates
            if (bucket[bucketIndex] < bucketMax) {
                int maxVal = 0;
                int minVal = bucketMax + 1;
                for (int k = 0; k < bucket.length; k++) {
                    if (maxVal < bucket[k]) maxVal = bucket[k];
                    if (minVal > bucket[k]) minVal = bucket[k];
                }
                if (minVal == maxVal || (bucket[bucketIndex] < maxVal)) {// Even up as much as possible
                    char cch = noiseChars.charAt(bucketIndex);
                    sbIn.insert((int)putIndex, cch);
                    bucket[bucketIndex]++;
                    soln--;
                }
            }
            if (soln > 0) {
                // Rescans from 0 with maxCount set to the whole length, so runs are not capped.
                regStart = getLongestBlockForward(sbIn, baseNew, 0, sbIn.length(), ptRet);
            }
        }
        
        return true;
    }
    /**
     * Multiplies base by itself exp - 1 times: intpower(16, 3) is 4096. An exp of 1 or less
     * returns base unchanged, and overflow wraps silently, as long arithmetic does.
     */
    public static long intpower(int base, int exp) {
        long value = (long)base;
        while(exp > 1) {
            value *= (long)base;
            exp--;
        }
        
        return value;
    }
    /**
     * Same Horner evaluation as convertToNewBase, but in a long, so it wraps once the digit count
     * passes the maxDigitsMap value for the base. "ff" with LOWHEX_CHARS gives 255, and chars
     * outside baseChars are skipped.
     */
    public static long  stringToLongInBase(String strValue, String baseChars) {
        long   value = 0L;
            
        // Convert to value first
        for (int i = 0; i < strValue.length(); i++) {
            char cch = strValue.charAt(i);
            int   k = baseChars.indexOf(cch);
            if (k >= 0) {
                value = value * baseChars.length() + k;
            }
        }
        
        return value;
    }
    /**
     * Adds each char's index in baseChars and ignores chars not in it. "a1" in LOWHEX_CHARS gives
     * 10 + 1 = 11, and an empty string gives 0.
     */
    public static long  getSumOfAllDigitsInBase(String strValue, String baseChars) {
        long  value = 0L;
            
        // Sum up the digit values
        for (int i = 0; i < strValue.length(); i++) {
            char cch = strValue.charAt(i);
            int   k = baseChars.indexOf(cch);
            if (k >= 0) {
                value += k;
            }
        }
        
        return value;
    }
    /**
     * Shrinks sbIn to a target length by deleting chars at seed-derived positions, and returns the
     * deleted chars in removedChars for the next call. The chars of symbolsCantMove and of the
     * previous call's removedChars are stripped first and added back afterwards, at the end or the
     * start depending on seedValue.
     */
    static void pickSymbolsChars(StringBuilder sbIn, long seedValue, String symbolsCantMove, StringBuilder removedChars) {
        // The target is computed from the length before anything is stripped. Example: 40 chars,
        // two fixed symbols and nothing removed before gives 30 - 3 - 2 - 0 = 25. Stripping the
        // two symbols leaves 38, 13 more chars are deleted, and re-adding the two leaves 27.
        int noiseLen = (sbIn.length()*3)/4 -3 - symbolsCantMove.length() - removedChars.length();
        String lastRemovedStr = "";
        
        // Remove chars that cannot be moved
        StringUtils.removeCharsAll(sbIn, symbolsCantMove, 0);
        
        if (removedChars.length() > 0) {
            // Copied before setLength(0) below clears the builder, because removedChars is reused
            // for this round's output.
            lastRemovedStr = removedChars.toString();
            StringUtils.removeCharsAll(sbIn, removedChars.toString(), 0);
        }
        
        int count = 0;
        // The seed divided by 127; together with count it picks a prime index on each round.
        long multiple = seedValue/small_primes[small_primes.length -1];
        removedChars.setLength(0); // store removed chars
        
        // Removing certain chars
        while (sbIn.length() > noiseLen) {
            long index0 = (count + 1) * multiple % small_primes.length;
            long primIndex = (seedValue / small_primes[(int)index0]) % small_primes.length;
            // Depends only on count, seedValue and the current length, so the same seed and input
            // delete the same chars each time.
            long indexToRemove = (count + (seedValue % small_primes[(int)primIndex])) % sbIn.length();
            
            char cch = sbIn.charAt((int)indexToRemove);
            removedChars.append(cch);
            sbIn.deleteCharAt((int)indexToRemove);
            count++;
        }
        
        // Put characters that cannot be moved back
        if ((seedValue %2) == 0)
            sbIn.append(symbolsCantMove); // append
        else
            sbIn.insert(0, symbolsCantMove); // prepend

        if (lastRemovedStr.length() > 0)
        {
            // Put symbols that were removed by last round back
            if ((seedValue % 7) >= 3)
                sbIn.append(lastRemovedStr); // append
            else
                sbIn.insert(0, lastRemovedStr); // prepend
        }
    }
    /**
     * Permutes the chars of sbIn deterministically from seedValue. The steps are a reverse,
     * prime-driven swap passes, a pass over chars no swap touched, checkCharPositions, and finally
     * moving symbol chars into long runs of mainCharSet chars. Each step only swaps or moves
     * chars, so the length and the set of chars stay the same. symbolsCharSet must be non-empty,
     * because its length divides mainCharSet's length below.
     */
    static void shuffleChars(StringBuilder sbIn, long seedValue, String mainCharSet, String symbolsCharSet) {
        // The order before any change; checkCharPositions measures how far each char moved from
        // here.
        String CURRENT_STR = sbIn.toString();
        final int CURRENT_STR_LEN = sbIn.length();
        
        int index = 0;
        long primeIndex = 0;
        
        int notMovedIndexes[] = new int[CURRENT_STR_LEN];
        sbIn.reverse();
        // Mark all indexes as not moved
        for (index = 0; index < notMovedIndexes.length; index++)
            notMovedIndexes[index] = -1;
        
        // Keeps seedValue plus the length from passing Long.MAX_VALUE; near that limit, the seed
        // plus half the gap is used instead.
        if (seedValue < (Long.MAX_VALUE-CURRENT_STR_LEN))
            primeIndex = (seedValue + CURRENT_STR_LEN) % small_primes.length;
        else {
            long diff = Long.MAX_VALUE - seedValue;
            primeIndex = (seedValue + diff/2) % small_primes.length;
        }
        
        final long divided = (seedValue / small_primes[(int)primeIndex]);
        // 31 / 3 = 10, so the multiplier is drawn from the first ten primes, 2 through 29.
        int  halfIndex = small_primes.length/3;
        // One pass per prime not larger than the length; a 12-char string gets passes for 2, 3, 5,
        // 7 and 11.
        for (index = 0; ((index < small_primes.length) && (small_primes[index] <= CURRENT_STR_LEN)); index++) {
            long tempValue = divided*(small_primes[((int)primeIndex+ 2*index)% halfIndex])
                             + small_primes[index]*(index+1);
            if (tempValue < 0)
                tempValue = -tempValue;

            int remain =  (int)(tempValue % CURRENT_STR_LEN);
            int lastIndex =  sbIn.length() - remain;
            for (int k = 0; k < lastIndex; k++) {
                // The partner position depends on k, its prime and this pass's remain. When it
                // equals k, nothing moves and the position stays unmarked.
                int kOther = (k * small_primes[k % small_primes.length] + remain)%CURRENT_STR_LEN;
                if (kOther != k) {
                    swapCharsAt(sbIn, k, kOther);
                    notMovedIndexes[k] = 0;
                    notMovedIndexes[kOther] = 0;
                }
            }
        }
        
        // Shuffle those not moved chars as second scan.
        int notMovedCount = 0;
        for (index = 0; index < notMovedIndexes.length; index++) {
            if (notMovedIndexes[index] < 0)
                notMovedCount++;
        }

        // Chars at positions no pass marked get a second shuffle below.
        if (notMovedCount > 0) {
            StringBuilder sb2Scratch = new StringBuilder();
            for (index = 0; index < sbIn.length(); index++) {
                if (notMovedIndexes[index] < 0)
                    sb2Scratch.append(sbIn.charAt(index));
            }
            
            if (sb2Scratch.length() > 0) {
                int half = notMovedCount/2;
                for (index = 0; index < half; index++) {
                    char cch = sb2Scratch.charAt(index);
                    int k = sbIn.indexOf(cch + "");
                    
                    long otherIndex = (seedValue + k)/small_primes[index] % sb2Scratch.length();
                    if (index != otherIndex) {
                        // swap 2 chars
                        char otherChar = sb2Scratch.charAt(index);
                        int kOther = sbIn.indexOf(otherChar + "");
                        swapCharsAt(sbIn, k, kOther);
                    }
                }
            }
        }
        
        // At last to check that: main chars are not too close to each other, symbol chars are not too close to each other.
        primeIndex = Math.max(5, seedValue % (small_primes.length/3));
        checkCharPositions(sbIn, CURRENT_STR, small_primes[(int)primeIndex], mainCharSet, symbolsCharSet);
        
        // Main-char runs longer than this get symbols moved into them. With 36 main chars and 5
        // symbol chars, the gap is 1 + max(2, 7) = 8.
        int symbolGap = 1+ Math.max(2, mainCharSet.length()/symbolsCharSet.length());
        //
        // Break up main char blocks that are too long by moving symbols into them
        //
        Point  ptRet = new Point();
        int regStart = getLongestBlockForward(sbIn, mainCharSet, 0, CURRENT_STR_LEN, ptRet);
        int regCharCount = ptRet.y;
        boolean bStopSearch = false;
        while (regStart >= 0 && ptRet.y > symbolGap && !bStopSearch) {
            regCharCount = ptRet.y;
            //
            // Found the longest block starting at 0
            //
            if (regCharCount >= symbolGap) { // too long: move symbol chars into it in order to balance it
                index = regStart + regCharCount; // next block after the above block
                
                // Looks for symbols right after the long run. If two or fewer are found there, a
                // longer symbol run before that point is tried.
                int symbolStart = getLongestBlockForward(sbIn, symbolsCharSet, index, CURRENT_STR_LEN, ptRet);
                int symbolCount = ptRet.y;
                if (symbolCount <= 2) {
                    //
                    // Try to check if there is any other longer block for symbols already existed
                    //
                    int localStart = getLongestBlockBackward(sbIn, symbolsCharSet, index, CURRENT_STR_LEN, ptRet);
                    if (localStart >= 0 && ptRet.y >= 2 && (ptRet.y > symbolCount)) {// keep this one
                        symbolStart = localStart;
                        symbolCount = ptRet.y;
                    }
                }
                  
                // If at most one symbol was found, the char beside the shortest main-char run is
                // used: the one before it, unless that run starts at 0.
                if (symbolCount <= 1) {
                    // Find the shortest main block in the current string and use the char next to it as 1 symbol
                    int localStart = getShortestBlockForward(sbIn, mainCharSet, 0, ptRet);
                    if (localStart >= 0 && ptRet.y > 0 && ptRet.y < regCharCount) {
                        if (localStart > 0)
                            symbolStart = localStart - 1;
                        else
                            symbolStart = localStart + ptRet.y;
                        
                        symbolCount = 1; // for 1 symbol
                    }
                }
                
                //
                // Move the symbols to the middle of the large block
                //
                if (symbolStart >= 0 && symbolCount >= 1) {
                    // With two or more symbols, one is left in place and the rest are moved.
                    int minCount = (symbolCount >= 2 ? 1 : 0);
                    String symbols = sbIn.substring(symbolStart, symbolStart + symbolCount - minCount);
                    // The order of the two steps keeps indexes valid. If the symbols lie after the
                    // run, deleting them first does not shift the run's midpoint; if they lie
                    // before it, inserting at the midpoint first does not shift symbolStart.
                    if (regStart < symbolStart) {
                        sbIn = sbIn.delete(symbolStart, symbolStart + symbolCount - minCount);
                        sbIn.insert(regStart + regCharCount/2, symbols);
                    }
                    else {
                        sbIn.insert(regStart + regCharCount/2, symbols);
                        sbIn = sbIn.delete(symbolStart, symbolStart + symbolCount - minCount);
                    }
                }
            }

            regStart = getLongestBlockForward(sbIn, mainCharSet, 0, CURRENT_STR_LEN, ptRet);
            // Ends the loop when a pass leaves the longest run at the same length and no longer
            // than symbolGap + 1.
            if (regStart >= 0 && (regCharCount == ptRet.y) && ptRet.y <= symbolGap + 1) {
                // Cannot find solution, break here
                bStopSearch = true;
            }
            
            regCharCount = ptRet.y;
        }
        
        // Here adjust the MaxDigits value
        String newBase = sbIn.toString();
        // Registers an entry for the shuffled alphabet's length so convertToNewBase can look it
        // up. The value is copied from the original length's entry or computed with the
        // static-block formula; for example, 39 chars give floor(18.96 / 1.591) = 11.
        if (!maxDigitsMap.containsKey(KEY_MAXDIGITS + newBase.length())) {
            int value = 0;
            if (maxDigitsMap.containsKey(KEY_MAXDIGITS + CURRENT_STR_LEN)) {
                value = maxDigitsMap.get(KEY_MAXDIGITS + CURRENT_STR_LEN);
            }
            else {
                int maxGigitCount = (int) Math.floor(Math.log10(Long.MAX_VALUE - CURRENT_STR_LEN) / Math.log10(CURRENT_STR_LEN));
                value = maxGigitCount;
            }

            maxDigitsMap.put(KEY_MAXDIGITS + newBase.length(), value);
        }
    }
    ///////////////////////////////////////////////////////////////////////////
    // RETURN: index of the first differing char, or -1 if both strings are equal
    static int getFirstDiffChar(String str1, String str2) {
        // "abc" and "abd" give 2; "ab" and "abc" give 2, the shorter length; equal strings give
        // -1.
        int index = 0;
        int maxLen = Math.min(str1.length(), str2.length());
        for (; index < maxLen; index++) {
            if (str1.charAt(index) != str2.charAt(index))
                return index;
        }
        
        if (maxLen < str1.length() || maxLen < str2.length())
            return maxLen;
        
        return -1;
    }
    
    /**
     * Takes each distinct char in order of first occurrence and compares its position with its
     * index in originalOrderedString. A char closer than primeMinGap is swapped once with the
     * middle of the longest run of the other class. That run is searched forward from the old
     * position plus the gap, or else backward from the old position minus the gap. Then symbol
     * runs of two or more are broken up by swapping their middle char with the middle of the
     * longest main-char run.
     */
    private static void checkCharPositions(StringBuilder sbIn, String originalOrderedString, int primeMinGap, String mainCharSet, String symbolsCharSet) {
        Point  ptRet = new Point();
        StringBuilder usedChars = new StringBuilder();
        int otherIndex, regStart = 0;
        char cch;
        
        int mainLen = mainCharSet.length();
        int symLen = symbolsCharSet.length();
        
        // Make sure chars are moved far enough from their original positions
        for (int index = 0; index < sbIn.length(); index++) {
            cch = sbIn.charAt(index);
            // Only the first occurrence of a char is checked; later duplicates are skipped.
            if (usedChars.indexOf(cch + "") < 0) {
                usedChars.append(cch);
            }
            else {
                continue;
            }
                
            // This is -1 when the char is not in the original order, which makes the distance
            // index + 1.
            otherIndex = originalOrderedString.indexOf(cch);
            if (Math.abs(otherIndex - index) < primeMinGap) {// too close
                if (mainCharSet.indexOf(cch) >= 0) {// Try to swap with symbol characters
                    // Run length is capped at the symbol-set size. A start past the end yields -1,
                    // and then the backward search is tried.
                    regStart = getLongestBlockForward(sbIn, symbolsCharSet, otherIndex + primeMinGap, symLen, ptRet);
                    
                    if (regStart < 0) {
                        // A negative start index makes the backward scan find nothing and return
                        // -1.
                        regStart = getLongestBlockBackward(sbIn, symbolsCharSet, otherIndex - primeMinGap, symLen, ptRet);
                    }
                    
                    if (regStart >= 0 && ptRet.y > 0) {// try just One time
                        swapCharsAt(sbIn, index, regStart + ptRet.y/2);
                    }
                }
                else if (symbolsCharSet.indexOf(cch) >= 0) {// Try to swap with main characters
                    regStart = getLongestBlockForward(sbIn, mainCharSet, otherIndex + primeMinGap, mainLen, ptRet);
                    
                    if (regStart < 0) {
                        regStart = getLongestBlockBackward(sbIn, mainCharSet, otherIndex - primeMinGap, mainLen, ptRet);
                    }
                
                    if (regStart >= 0 && ptRet.y >= 0) {
                        swapCharsAt(sbIn, index, regStart + ptRet.y/2);
                    }
                }
            }
        }
        
        // Do not allow too many symbols closely stick together
        regStart = getLongestBlockForward(sbIn, symbolsCharSet, 0, symLen, ptRet);
        // Each pass swaps the symbol at a run's middle with the char at the middle of the longest
        // main run of two or more, then rescans. Without such a main run, the loop ends.
        while (regStart >= 0 && ptRet.y >= 2) {
            int symIndex = regStart + ptRet.y/2;
            
            // Try to swap symbol char into main chars
            regStart = getLongestBlockForward(sbIn, mainCharSet, 0, mainLen, ptRet);
            if (regStart < 0)
                regStart = getLongestBlockBackward(sbIn, mainCharSet, sbIn.length(), mainLen, ptRet);
            
            if (regStart >= 0 && ptRet.y >= 2) {// try just One time
                swapCharsAt(sbIn, symIndex, regStart + ptRet.y/2);
                regStart = getLongestBlockForward(sbIn, symbolsCharSet, 0, symLen, ptRet);
            }
            else
                break;
        }
    }
    
    /**
     * Does nothing for equal or out-of-range indexes. The right char is replaced before the left,
     * so the delete and insert at rightIndex cannot shift leftIndex. Swapping 0 and 3 in "abcd"
     * gives "abca" and then "dbca".
     */
    private static void swapCharsAt(StringBuilder sb, int index1, int index2) {
        if (index1 == index2 || index1 < 0 || index1 >= sb.length() || index2 < 0 || index2 >= sb.length())
            return;
        
        char cch1, cch2;
        int leftIndex = Math.min(index1, index2), rightIndex = Math.max(index1, index2);
        
        cch1 = sb.charAt(leftIndex);
        cch2 = sb.charAt(rightIndex);
    
        sb.deleteCharAt(rightIndex);
        sb.insert(rightIndex, cch1);
        
        sb.deleteCharAt(leftIndex);
        sb.insert(leftIndex, cch2);
    }
    
    /**
     * Returns the start of the first longest run of charSet chars at or after startIndex, or -1 if
     * there is none, and writes the start and length into ptRet. Runs are cut at maxCount, and
     * scanning stops once a run of maxCount is found. For "ab12cde" with a letter set, it returns
     * 4 with length 3; ties keep the earlier run.
     */
    private static int getLongestBlockForward(StringBuilder sbIn, String charSet, int startIndex, int maxCount, Point ptRet) // return index, searching from startIndex forward
    {
        int longCount = 0;
        int longStart = -1;
        int k = startIndex;
        while (k < sbIn.length() && longCount < maxCount) {
            if (charSet.indexOf(sbIn.charAt(k)) >= 0) { // searching char block
                int count = 1;
                int start = k;
                k++;
                
                while (k < sbIn.length() && count < maxCount && (charSet.indexOf(sbIn.charAt(k)) >= 0)) {
                    count++;
                    k++;;
                }
                
                if (count > longCount) {
                    longCount = count;
                    longStart = start;
                }
            }
            
            // Steps past the char that ended the run, or past a non-member char; after a run cut
            // at maxCount, the char following it is skipped without being checked.
            k++; // search next char
        }
        
        if (ptRet != null) {
            ptRet.x = longStart;
            ptRet.y = longCount;
        }
        return longStart;
    }
    /**
     * Returns the start of the first shortest run of charSet chars from startIndex and writes the
     * start and length into ptRet. With no run it returns -1 and length 0. For "ab12cde" with a
     * letter set, it returns 0 with length 2.
     */
    private static int getShortestBlockForward(StringBuilder sbIn, String charSet, int startIndex, Point ptRet) // return index, searching from startIndex forward
    {
        int shortCount = sbIn.length();
        int shortStart = -1;
        int k = startIndex;
        while (k < sbIn.length()) {
            if (charSet.indexOf(sbIn.charAt(k)) >= 0) { // searching char block
                int count = 1;
                int start = k;
                k++;
                
                while (k < sbIn.length() && (charSet.indexOf(sbIn.charAt(k)) >= 0)) {
                    count++;
                    k++;;
                }
                
                if (count > 0 && shortCount > count) {
                    shortCount = count;
                    shortStart = start;
                }
            }
            
            k++; // search next char
        }
        
        if (shortStart < 0)
            shortCount = 0;
            
        if (ptRet != null) {
            ptRet.x = shortStart;
            ptRet.y = shortCount;
        }
        return shortStart;
    }
    
    /**
     * Scans from startIndex, clamped to the last index, toward 0. It returns the lowest index of
     * the longest run found, or -1 if there is none, and writes the start and length into ptRet.
     * Ties keep the run nearest startIndex: "ab12cde" from 6 finds "cde" at 4 first, so 4 is
     * returned.
     */
    private static int getLongestBlockBackward(StringBuilder sbIn, String charSet, int startIndex, int maxCount, Point ptRet) // return index, searching from startIndex backward
    {
        int k = startIndex;
        int longCount = 0;
        int longStart = -1;
        if (k >= sbIn.length())
            k = sbIn.length() - 1;
        
         while (k >= 0 && longCount < maxCount) {
            if (charSet.indexOf(sbIn.charAt(k)) >= 0) { // search char block backward
                int count = 1;
                k--;
                
                while (k >= 0 && count < maxCount && (charSet.indexOf(sbIn.charAt(k)) >= 0)) {
                    count++;
                    k--;;
                }
                
                if (count > longCount) {
                    longCount = count;
                    // k has already moved past the run's first char, so the run starts one place
                    // later.
                    longStart = k + 1;
                }
            }
            k--;// move backward
        }
        
        if (ptRet != null) {
            ptRet.x = longStart;
            ptRet.y = longCount;
        }
        return longStart;
    }
    ///////////////////////////////////////////////////////////////////////////
    static String formatColumnText(String str, int colMinLen, int colAlignment, int colPaddingSpace) {
        // Trims, then pads with spaces to colMinLen: on the right when colAlignment is 0, on the
        // left otherwise. Then it appends colPaddingSpace more spaces, so "ab", 5, 1, 2 gives "
        // ab  ". Text longer than colMinLen is not cut.
        str = str.trim();
        StringBuilder sb = new StringBuilder(str);
          
        if (colAlignment == 0) {// left
            while (sb.length() < colMinLen) {
                sb.append(' ');
            }
        }
        else {// right
            while (sb.length() < colMinLen) {
                sb.insert(0, ' ');
            }
        }
        
        while(colPaddingSpace > 0) {
            sb.append(' ');
            colPaddingSpace--;;
        }
         
        return sb.toString();
    }
    /**
     * maxOf3(3, 9, 5) is 9.
     */
    static int maxOf3(int n1, int n2, int n3) {
        // Find the max
        if (n1 < n2)
            n1 = n2;
        
        if (n1 < n3)
            n1 = n3;
        
        return n1;
    }
    
    /**
     * Looks at the first cnt entries and stops at the array end. It starts from 0, so all-negative
     * entries or a cnt of 0 give 0.
     */
    static int maxOfInts(int ints[], int cnt) {
        int value = 0;
        for (int j = 0; j < cnt && j < ints.length; j++) {
            if (value < ints[j])
                value = ints[j];
        }
        
        return value;
    }
    ///////////////////////////////////////////////////////////////////////////
    static class UtilHandler implements CommandRunner.ICommandLineFilter {
        final static String ENCODED_STR_FILE = "encoded string file";
        final static String PACKED_STR_FILE = "packed string file";
        
        /**
         * Cleared at the start of each onParseCommandLine call and filled by the decode calls on
         * HardwareSysInfo.
         */
        StringBuilder  hardwareIdOut = new StringBuilder();
        StringBuilder  sysInfoOut = new StringBuilder();
        HardwareSysInfo sysInfo = null;
        final PrintStream outStream;
        /**
         * Non-null only when clipboard copying was asked for. printLine appends every line to it,
         * and flushOutput copies it to the clipboard in one piece.
         */
        StringBuilder  clipTextBuff = null;
        
        /**
         * Maps packed hardware strings from a packed-file run to the hardware IDs read after them.
         * firstIdList holds IDs that came before any such string, and lastInfStr is the key that
         * new IDs attach to.
         */
        Map<String, List<String>> infStrToHwIDList = null;
        List<String> firstIdList = null;
        String lastInfStr = "";
        StringBuilder scratchBuff = new StringBuilder();
        
        /**
         * Created from sysInfo on the first "-hshc_sthi" line and fed each later line of that
         * context.
         */
        HardwareSysInfo.FileBasedHwSysInfo clonedSysInfo = null;
        
        /**
         * 1 + 19 = 20. Packed-file lines of 19 to 21 chars count as hardware IDs, and longer ones
         * as hardware strings.
         */
        final static int HARDWAREID_LEN = 1 + "W-B8:CA:3A:83:DF:0D".length(); 
        /**
         * Input flags take a value, a string or a file name, after them; parseCmdLineForInput and
         * main search these tables.
         */
        final static String inputFlags[] = {"-encoded", "-encodedf", "-packed", "-packedf", "-lc", "-encodedlc", "-encodedlcf", "-encoded-probe", "-text-probe", "-hshc_sthi",};
        /**
         * Index 0, "-encode", is the default action. Any other action is appended to the context
         * string, as in "-encodedf" + "-match".
         */
        final static String actionFlags[] = {"-encode", "-match", "-decode-probe", };
        final static String otherCmdFlags[] = {"-outf", "-outfile", "-clipboard", "-clip", "clip", };
     
        /**
         * When bCopyToClipboard is false, clipTextBuff stays null and nothing is collected for the
         * clipboard.
         */
        UtilHandler(HardwareSysInfo sysInfo, PrintStream outStream, boolean bCopyToClipboard) {
            this.sysInfo = sysInfo;
            this.outStream = outStream;
            if (bCopyToClipboard)
                clipTextBuff = new StringBuilder();
        }
        void printLine(String textLine) {
            if (outStream != null)
                outStream.println(textLine);
            if (clipTextBuff != null)
                clipTextBuff.append(textLine + "\n");
        }
        /**
         * Pads the first part with spaces to minLen before appending the second, so labels such as
         * "<- Input" line up. A first part already minLen long or longer is used as is.
         */
        void printLine(String textPrition1, int minLen, String textPortion2) {
            if (textPrition1 != null &&  textPrition1.length() < minLen) {
                scratchBuff.setLength(0);
                scratchBuff.append(textPrition1);
                while (scratchBuff.length() < minLen)
                    scratchBuff.append(' ');
                textPrition1 = scratchBuff.toString();
            }
            
            textPrition1 += textPortion2;
            if (outStream != null)
                outStream.println(textPrition1);
            if (clipTextBuff != null)
                clipTextBuff.append(textPrition1 + "\n");
        }
        
        /**
         * Call once after all lines, so the clipboard gets the whole collected text.
         */
        void flushOutput() {
            if (outStream != null)
                outStream.flush();
            if (clipTextBuff != null)
                copyToClipboard(clipTextBuff.toString());
        }
        ///////////////////////////////////////////////////////////////////////
        // Interface call
        ///////////////////////////////////////////////////////////////////////
        public boolean onParseCommandLine(String line, String context, int lineIndex) { // Line Handler for files
            // The context decides the work. Encoded contexts decode each line, and "-hshc_sthi"
            // feeds a cloned file-based HardwareSysInfo. The packed contexts either match one line
            // or collect hardware strings and IDs until an empty line arrives with lineIndex
            // Integer.MIN_VALUE; that marker prints each string with each of its IDs encoded.
            // Other contexts print nothing, and the method returns true on every path.
            hardwareIdOut.setLength(0);
            sysInfoOut.setLength(0);;
            
            // Every context other than the two packed ones goes into this branch.
            if (!context.equalsIgnoreCase("-packedf") && !context.equalsIgnoreCase("-packedf-match")) {
                if (context.equalsIgnoreCase("-encodedf")) {
                    if (line != null && !line.isEmpty()) {
                        if (sysInfo.decodeNoMatch(line, hardwareIdOut, sysInfoOut)) {
                            printLine("Hardware ID: " + hardwareIdOut.toString() + ", System Info: " + sysInfoOut.toString());
                        }
                    }
                } else if (context.equalsIgnoreCase("-encodedf-match")) {
                    if (line != null && !line.isEmpty()) {
                        // The widest of the three texts plus 4 sets the label column.
                        int maxLen = 4 + maxOf3(line.length(), sysInfoOut.toString().length(), sysInfo.getAsPackedString().length());
                        sysInfo.decodeAndMatch(line, hardwareIdOut, sysInfoOut);
        
                        printLine(line, maxLen, "<- Input");
                        printLine(sysInfoOut.toString(), maxLen, "<- Decoded System Info");
                        printLine(sysInfo.getAsPackedString(), maxLen, "<- Current System info");
                        printLine(sysInfo.getDebugDetails());
                    }
                }
                else if (context.equalsIgnoreCase("-hshc_sthi")) {
                    // The clone is made once and reused, so state read from earlier lines carries
                    // over.
                    if (clonedSysInfo == null && sysInfo != null) {
                        clonedSysInfo = sysInfo.cloneFileBased();
                    }
                    
                    clonedSysInfo.onParseCommandLine(line, "", lineIndex);
                    
                    // Results are printed only after the clone reports that its lines are done.
                    if (clonedSysInfo.lineProcessDone()) {
                        String hwidCode = clonedSysInfo.getHardwareCode();
                        String encStr = clonedSysInfo.getEncodedHwSysInfo();
                        String clonedInfo = clonedSysInfo.toString();

                        int maxLen = 4 + maxOf3(encStr.length(), sysInfoOut.toString().length(), line.length());
                        // If there is both a hardware code and an encoded string, the code is used
                        // for decoding. Otherwise it falls back to the hardware ID and license
                        // key, when an ID is present.
                        if (hwidCode != null && !hwidCode.isEmpty() && encStr != null && !encStr.isEmpty()) {
                            StringBuilder decodedHwCodeOut = new StringBuilder();
                            clonedSysInfo.decodeAndMatchHwIdCode(encStr, hwidCode, hardwareIdOut, sysInfoOut, decodedHwCodeOut);
                            
                            printLine(hwidCode, maxLen, "<- Read out Hardware Code (hardware ID not available)");
                            decodedHwCodeOut.append(" (").append(hardwareIdOut.toString()).append(")");
                            printLine(decodedHwCodeOut.toString(), maxLen, "<- Decoded hardware Code (hardware ID)\n");
                            printLine(clonedInfo, maxLen, "<- Read out System Info");
                            printLine(sysInfoOut.toString(), maxLen, "<- Decoded System Info\n");
                            printLine(clonedSysInfo.getDebugDetails());
                        }
                        else {
                            String hwid = clonedSysInfo.getHardwareId();
                            String license = clonedSysInfo.getLicenseKey();
                            
                            if (hwid != null && !hwid.isEmpty()) {
                                hwidCode = HardwareSysInfo.hwIdToHardwareCode(hwid);
                                encStr = clonedSysInfo.encodeWithHwId(hwid);
                                
                                List<String> hwids = new ArrayList<String>();
                                hwids.add(hwid);
                                SerialNumber.checkClientHardware(clonedSysInfo, license, hwids, encStr, hardwareIdOut, sysInfoOut);
                                
                                printLine(clonedInfo, maxLen, "<- imremote.hshc");
                                printLine(clonedInfo, maxLen, "<- imremote.sthi");
                            }
                        }
                    }
                }
            }
            else if (line != null && !line.isEmpty()
                    && (isStringInCharSet(line, FORMATTED_HWID_CHARS, false) || isStringInCharSet(line, ENCODE_INPUTSTR_CHARS, false))) {
                // Trimmed and lowercased before lengths are compared, so surrounding spaces do not
                // change how the line is classified.
                line = line.trim().toLowerCase();
                int len = line.length();
                
                // Match mode prints the input, the current packed string and the debug details for
                // this one line, and collects nothing.
                if (context.equalsIgnoreCase("-packedf-match")) {
                    sysInfo.isMatchHardwareInfo(line);
                    int maxLen = 4 + Math.max(line.length(), sysInfo.getAsPackedString().length());
                    printLine(line, maxLen, "<- Input");
                    printLine(sysInfo.getAsPackedString(), maxLen, "<- Current System");
                    printLine(sysInfo.getDebugDetails());
                    return true;
                }

                // Save as infStrToHwIDList[lastInfStr]
                if( infStrToHwIDList == null)
                    infStrToHwIDList = new HashMap<String, List<String>>();
                
                
                // A line longer than 20 chars starts a new hardware string unless it was already
                // seen; IDs read after it attach to it through lastInfStr.
                if (len > HARDWAREID_LEN && !infStrToHwIDList.containsKey(line)) { // Assume this is input
                    infStrToHwIDList.put(line, new ArrayList<String>());
                    lastInfStr = line;
                }
                
                if (len >= (HARDWAREID_LEN - 1) && len <= (HARDWAREID_LEN + 1)) {// Assume this is the hardware ID

                    // IDs seen before any hardware string go into firstIdList, which becomes the
                    // list of the first string when possible.
                    if (infStrToHwIDList.size() == 0 && firstIdList == null)
                        firstIdList = new ArrayList<String>();
                    
                    List hwidList = firstIdList; // ALWAYS keep this firstIdList as the first one if possible.
                    if (!lastInfStr.isEmpty()) {
                        if (!infStrToHwIDList.containsKey(lastInfStr)) {
                            if (infStrToHwIDList.size() == 0)
                                infStrToHwIDList.put(lastInfStr, firstIdList);
                            else {
                                hwidList = new ArrayList<String>();
                                infStrToHwIDList.put(lastInfStr, hwidList);
                            }
                        }
                        else {
                            hwidList = infStrToHwIDList.get(lastInfStr);
                        }
                    }
                    
                    if (hwidList != null && !hwidList.contains(line))
                        hwidList.add(line);
                    
                }
                else if (len > HARDWAREID_LEN + 1 && !infStrToHwIDList.containsKey(line)) {
                    infStrToHwIDList.put(line, new ArrayList<String>());
                    lastInfStr = line;
                }
            }
            else if ((line != null && !line.isEmpty()) || lineIndex != Integer.MIN_VALUE) {
                if (line != null && !line.isEmpty())
                    printLine("Invalild input: " + line);
            }
            else {
                //
                // End of input: emit the hardware strings with their encoded hardware IDs
                //
                if (firstIdList != null && firstIdList.size() > 0 && infStrToHwIDList.size() == 0)
                    infStrToHwIDList.put(sysInfo.getAsPackedString(), firstIdList);
                
                if (infStrToHwIDList != null && infStrToHwIDList.size() > 0) {
                    Set<String> keySet = infStrToHwIDList.keySet();
                    // HashMap iteration does not follow insertion order, so strings may print in a
                    // different order than they were read.
                    for (String infStr : keySet) {
                        printLine("Hardware String: " + infStr);
                        // A string with no IDs read for it gets the current system's hardware IDs
                        // from sysInfo.getHardwareIDs.
                        List<String> hwidList = infStrToHwIDList.get(infStr);
                        if (hwidList == null) {
                            if (firstIdList != null) {
                                sysInfo.getHardwareIDs(firstIdList, true);
                                hwidList = firstIdList;
                            }
                            else {
                                hwidList = new ArrayList<String>();
                                sysInfo.getHardwareIDs(firstIdList, true);
                            }
                        }
                        else if (hwidList.size() == 0)
                            sysInfo.getHardwareIDs(hwidList, true);
                        
                        if (hwidList != null && hwidList.size() > 0) {
                            for (int i = 0; i < hwidList.size(); i++) {
                                String hardwareId = hwidList.get(i);
                                // Each ID is printed uppercased, next to the hardware string
                                // encoded with it.
                                String encoeded = sysInfo.encodeWithHwId(hardwareId, infStr);
                                printLine("    " + hardwareId.toUpperCase() + "  ->  " + encoeded);
                            }
                            printLine(System.lineSeparator());
                        }
                    }
                }
            }
            
            return true;
        }
        ///////////////////////////////////////////////////////////////////////
        static String parseCmdLineForInput(String args[], StringBuilder value) {
            // Returns the first input flag that is followed, after any run of other flags, by a
            // non-empty argument, and puts that argument, lowercased, into value. A later input
            // flag inside the run replaces the flag returned. For example, {"-packedf", "-match",
            // "list.txt"} returns "-packedf" with value "list.txt". Without such an argument it
            // returns null and value stays empty.
            String lowerArg;
            String tempCmd;
            int index = 0;
            
            value.setLength(0);
            
            for (index = 0; index < args.length; index++) {
                lowerArg = args[index].toLowerCase();
                if (StringUtils.findStringInArray(inputFlags, lowerArg, true) < 0)
                    continue;
                
                index++;
                if (index < args.length) {
                    tempCmd = args[index].toLowerCase();
                    while ((index < args.length ) && (   (StringUtils.findStringInArray(actionFlags,  tempCmd, true) >= 0)
                                                      || (StringUtils.findStringInArray(inputFlags,   tempCmd, true) >= 0)
                                                      || (StringUtils.findStringInArray(otherCmdFlags,tempCmd, true) >= 0)))
                    {
                        if (StringUtils.findStringInArray(inputFlags, tempCmd, true) >= 0)
                            lowerArg = tempCmd;
                        
                        index++;
                        if (index < args.length)
                            tempCmd = args[index].toLowerCase();
                    }
                }
                
                if (index < args.length && !args[index].isEmpty()) {
                    value.append(args[index].toLowerCase());
                    
                    return lowerArg;
                }
            }
             
            return null;
        }
        /**
         * Returns the canonical flag from inputFlags, actionFlags or otherCmdFlags, checked in
         * that order, or null.
         */
        static String isCommandOrActionFlags(String str){
            int index = StringUtils.findStringInArray(inputFlags, str, false);
            if (index >= 0 )
                return inputFlags[index];
            
            index = StringUtils.findStringInArray(actionFlags, str, false);
            if (index >= 0 )
                return actionFlags[index];
             
            index = StringUtils.findStringInArray(otherCmdFlags, str, false);
            if (index >= 0 )
                return otherCmdFlags[index];
                
            return null;
        }
        /**
         * Returns the first action flag found anywhere in args, lowercased, or null; main then
         * defaults to "-encode".
         */
        static String parseCmdLineForAction(String args[]) {
            String lowerArg;
            
            for (int index = 0; index < args.length; index++) {
                lowerArg = args[index].toLowerCase();
                
                if (StringUtils.findStringInArray(actionFlags, lowerArg, true) >= 0) {
                    return lowerArg;
                }
            }
             
            return null;
        }
        /**
         * Recognizes "-clipboard", "-clip" and "-cb" in any case.
         */
        static boolean isCopyingToClipboard(String args[]) {
            for (int index = 0; index < args.length; index++) {
                String lowerArg = args[index].toLowerCase();
                if (lowerArg.equalsIgnoreCase("-clipboard") || lowerArg.equalsIgnoreCase("-clip") || lowerArg.equalsIgnoreCase("-cb"))
                    return true;
            }
             
            return false;
        }
        /**
         * Opens the file named after "-outfile" or "-outf", skipping any flags in between, as an
         * autoflushing PrintStream; the file name keeps its case. If opening fails, a message goes
         * to System.out and the scan goes on. With no usable name, the result is System.out.
         */
        static PrintStream parseCmdLineForOutput(String args[]) {

            for (int index = 0; index < args.length; index++) {
                String lowerArg = args[index].toLowerCase();
                if (args[index].equalsIgnoreCase("-outfile") || args[index].equalsIgnoreCase("-outf")) {
                    index++;
                    if (index < args.length) {
                        String tempCmd = args[index].toLowerCase();
                        while ((index < args.length ) && (   (StringUtils.findStringInArray(actionFlags,  tempCmd, true) >= 0)
                                                          || (StringUtils.findStringInArray(inputFlags,   tempCmd, true) >= 0)
                                                          || (StringUtils.findStringInArray(otherCmdFlags,tempCmd, true) >= 0)))
                        {
                            index++;
                            if (index < args.length)
                                tempCmd = args[index].toLowerCase();
                        }
                        
                    }
                    
                    if (index < args.length && !args[index].isEmpty()) {
                        PrintStream outStream = null;
                        try {
                           outStream = new PrintStream(new FileOutputStream(args[index]), true);
                           return outStream;
                        }
                        catch(Exception ex) {
                            System.out.println("Error in creating output file: " + args[index]);
                        }
                    }
                }
            }
            
            return System.out;
        }
    };
    ///////////////////////////////////////////////////////////////////////////
    static void copyToClipboard(String text) {
        // Any exception, including one from getting the system clipboard, is swallowed, so callers
        // get no sign of failure.
        try
        {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            
            if (clipboard != null) {
                StringSelection contents = new StringSelection(text);
                
                // wait requires the caller to hold the object's monitor, hence the synchronized
                // block on this local lock.
                Object lock = new Object();
                long delay = 1000L;
                
                // Retry up to 3 times while the clipboard is unavailable
                for (int i = 0; i < 3; i++) {
                    try {
                        clipboard.setContents (contents, contents);
                        // Setting i to 3 ends the loop after the first success.
                        i = 3; // To end the loop
                    }
                    catch (IllegalStateException cantuse) {
                        synchronized (lock) {
                            try {
                                lock.wait(delay);
                            }
                            catch (InterruptedException dong) {
                            }
                            // The wait doubles each time: 1, 2, then 4 seconds across three failed
                            // tries.
                            delay += delay;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
        }
    }
    ///////////////////////////////////////////////////////////////////////////
    static boolean encodeProbeFile(String inputFile, boolean bTrimLineEnds, boolean bIgnoreComment, PrintStream outStream) {
        // Reads the file, optionally drops comment lines, and encodes the text in chunks of 132
        // chars, keeping each line with a trailing "\n". Each full chunk is written encoded and
        // followed by a newline; the last partial chunk is written without one. Errors are printed
        // with the count of lines read, and the method returns false.
        final int MAX_PROBE_LINE_LEN = 132;
        StringBuilder sb = new StringBuilder();
        
        int lineIndex = 0; // for locating errors
        try {
            String line;
            HardwareSysInfo sysInfo = HardwareSysInfo.getInstance("HSProbesIMRA");
            BufferedReader fileReader = new BufferedReader(new FileReader(inputFile));
            
            // A line starting with "<!--" opens a block comment. The block ends only on a line
            // starting with "-->", or on the opening line itself when that line ends with "-->".
            // Lines starting with "--" or "#" are single-line comments.
            boolean bInComment = false; // support contents spanning multiple lines of html comment
            boolean bIsInlineComment = false;// support contents spanning multiple lines of html comment
            boolean bFoundHeader = true;// for scanning data till header
            
            while ((line = fileReader.readLine()) != null) {
                if (bIgnoreComment && !line.isEmpty()) { // Ignore comments
                    String strippedLine = line.trim();
                    if (!bInComment) {
                        bInComment =  strippedLine.startsWith("<!--") || strippedLine.startsWith("--") || strippedLine.startsWith("#");
                        bIsInlineComment =  strippedLine.startsWith("--") || strippedLine.startsWith("#");
                        
                        if (bInComment) {
                            line = "";
                            
                            if (strippedLine.endsWith("-->")) {// in same line
                                bInComment = false;
                            }
                        }
                    }
                    else if (bInComment && strippedLine.startsWith("-->")) {
                        bInComment = false;
                        line = "";
                    }
                    else if (bIsInlineComment && !(strippedLine.startsWith("--") || strippedLine.startsWith("#"))) {
                        bIsInlineComment = false;
                        // After a run of single-line comments, the first other line may open a
                        // block comment.
                        bInComment =  strippedLine.startsWith("<!--");
                        
                        if (bInComment) {
                            line = "";
                            if (strippedLine.endsWith("-->")) {
                                bInComment = false;
                            }
                        }
                    }
                }
                
                if (!line.isEmpty() && !bInComment) {
                    if (!bFoundHeader)// search for "<header>"
                    {
                        String temp = line.toLowerCase();
                        if (temp.length() >= "<header>".length())
                            bFoundHeader = (temp.indexOf("<header>") >= 0);
                    }

                    if (bFoundHeader) {
                        if(bTrimLineEnds)
                            line = line.trim();
                            
                        // If still can append more
                        if ((sb.length() + line.length()) < MAX_PROBE_LINE_LEN) {
                            sb.append(line + "\n");
                        }
                        // Buffer already holds at least one full chunk
                        else if (sb.length() >= MAX_PROBE_LINE_LEN) {
                            // Reached when a carried remainder already fills a chunk. Whole chunks
                            // are emitted, and the rest is kept with an extra "\n" before the new
                            // line is appended.
                            int fold = sb.length()/MAX_PROBE_LINE_LEN;
                            int offset = 0;
                            String encoded= "";
                            
                            for (int index = 0; index < fold; index++) {
                                String subStr = sb.substring(offset, offset + MAX_PROBE_LINE_LEN);
                                encoded = sysInfo.encodeProbeString(subStr);
                                outStream.print(encoded +"\n");

                                offset += MAX_PROBE_LINE_LEN;
                            }
                            
                            // Set buffer remaining chars
                            if (offset < sb.length()) {
                                String subStr = sb.substring(offset);
                                sb.setLength(0);
                                sb.append(subStr + "\n");
                            }
                            else
                                sb.setLength(0);
                            
                            // Append remaining line
                            sb.append(line + "\n");
                        }
                        // Not enough space: fill the chunk up to the allowed length
                        else 
                        {
                            // Fills the buffer to exactly 132 with the head of the line and
                            // carries the rest. Example: with 100 chars buffered and a 50-char
                            // line, 32 chars complete the chunk, and the other 18 plus "\n" start
                            // the next buffer.
                            int cutOffLine = MAX_PROBE_LINE_LEN-sb.length();
                            sb.append(line.substring(0, cutOffLine));
                            
                            String encoded = sysInfo.encodeProbeString(sb.toString());
                            outStream.print(encoded+"\n");
                            
                            sb.setLength(0);
                            sb.append(line.substring(cutOffLine) + "\n");
                        }
                    }
                }
                
                lineIndex++;
            }
            
            // Encodes and writes whatever is left in the buffer.
            if (bFoundHeader && sb.length() > 0)
            {
                String encoded = sysInfo.encodeProbeString(sb.toString());
                outStream.print(encoded);
            }
                
            fileReader.close();
        }
        catch (Throwable t) {
            String message = "Error in encoding probe at line " + lineIndex + ": " + t.getMessage();
            System.out.println(message);
        }
        
        return false;
    }
    /**
     * Decodes each non-empty line into decodedBuf with decodeProbeString and prints the buffer.
     * Errors are printed with the count of lines read, and the method returns false.
     */
    static boolean decodeProbeFile(String inputFile, PrintStream outStream) {
        int lineIndex = 0; // for locating errors
        try {
            String line;
            HardwareSysInfo sysInfo = HardwareSysInfo.getInstance("HSProbesIMRA");
            BufferedReader fileReader = new BufferedReader(new FileReader(inputFile));
            boolean bContinue = true;
            StringBuilder decodedBuf = new StringBuilder();
            
            while (bContinue && (line = fileReader.readLine()) != null) {                
                if (!line.isEmpty()) {
                    sysInfo.decodeProbeString(line, decodedBuf);
                    outStream.print(decodedBuf.toString());
                }
                
                lineIndex++;
            }
            
            fileReader.close();
        }
        catch (Throwable t) {
            String message = "Error in decoding probe at line " + lineIndex + ": " + t.getMessage();
            System.out.println(message);
        }
        
        return false;
    }
    ///////////////////////////////////////////////////////////////////////////
    public static void main(String args[]) {
        // Works out the output stream, clipboard use, input flag, value and action; with no input
        // flag, it guesses one from the arguments. It then picks a HardwareSysInfo profile and
        // dispatches. With no value it reports on the current system through UtilHandler, "-hwid"
        // encodes one ID, and the probe flags encode or decode a probe file. The encoded, packed
        // and "-hshc_sthi" flags feed UtilHandler directly or line by line through
        // CommandRunner.readTextFile. Only HardwareSysInfo.HardwareException is caught.
        int index = 0;
        
        try {
            PrintStream outStream = UtilHandler.parseCmdLineForOutput(args);
            boolean bCopyToClipboard = UtilHandler.isCopyingToClipboard(args);
            StringBuilder value = null;
            String cmdFlag = null;
            String action = null;
            
            // Parse for action and input
            if (args != null && args.length > 0) {
                value = new StringBuilder();
                cmdFlag = UtilHandler.parseCmdLineForInput(args, value);
                action = UtilHandler.parseCmdLineForAction(args);

                if (cmdFlag == null || cmdFlag.isEmpty()) {
                    boolean bFoundInput = false;
                    value.setLength(0);
                    // Flags are skipped. The hardware-ID test comes before the packed test because
                    // an ID with only '-' separators, such as "w-b8-ca-3a-83-df-0d", also fits the
                    // packed char set. A hardware ID does not set bFoundInput, so the scan
                    // continues, and a later packed or encoded argument is appended to value and
                    // replaces the flag.
                    for (index = 0; index < args.length && !bFoundInput; index++) {
                        if (UtilHandler.isCommandOrActionFlags(args[index]) != null) {
                            continue;
                        }
                        else if (isHelpMacAddress(args[index])) {
                            cmdFlag = "-hwid";
                            value.append(args[index]);
                        }
                        else if (isPackedSysInfoString(args[index])) {
                            cmdFlag = "-packed";
                            value.append(args[index]);
                            bFoundInput = true;
                        }
                        else if (isEncodedHwSysInfoString(args[index])) {
                            cmdFlag = "-encoded";
                            value.append(args[index]);
                            bFoundInput = true;
                        }
                    }
                }
            }
            
            if (action == null)
                action = UtilHandler.actionFlags[0]; // use "-encode" as default
 
            HardwareSysInfo sysInfo = null;
             
            // The "-lc" flags select one profile name; every other flag, including the probe ones,
            // uses the same second name.
            if (cmdFlag != null && (cmdFlag.equalsIgnoreCase("-lc") || cmdFlag.equalsIgnoreCase("-encodedlc") || cmdFlag.equalsIgnoreCase("-encodedlcf"))) {
                sysInfo = HardwareSysInfo.internGetInstance("HSLicenseIMRA", true);
            }
            else if (cmdFlag != null && (cmdFlag.equalsIgnoreCase("-text-probe") || cmdFlag.equalsIgnoreCase("-encoded-probe"))) {
                sysInfo = HardwareSysInfo.internGetInstance("HwIdSysInfoIMRA", true);
            }
            else
                sysInfo = HardwareSysInfo.internGetInstance("HwIdSysInfoIMRA", true);
             
            // Handle command line input
            if (cmdFlag == null || cmdFlag.isEmpty() || value == null || value.length() == 0) {
                UtilHandler handler = new UtilHandler(sysInfo, outStream, bCopyToClipboard);

                if (cmdFlag == null || cmdFlag.isEmpty())
                    cmdFlag = "-packedf"; // -packedf by default

                if (!action.equalsIgnoreCase(UtilHandler.actionFlags[0])) // any value other than "-encode"
                    cmdFlag = cmdFlag + action; // add additional command word after -packedf

                String packedStr = sysInfo.getAsPackedString();
                handler.onParseCommandLine(packedStr, cmdFlag, 0); 
                
                List<String> hwidList = new ArrayList<String>();
                sysInfo.getHardwareIDs(hwidList, true);
                if (hwidList.size() > 0) {
                   for (int i = 0; i < hwidList.size(); i++)
                    handler.onParseCommandLine(hwidList.get(i), cmdFlag, (i +1));
                }
                handler.onParseCommandLine("", cmdFlag, Integer.MIN_VALUE);// to emit the collected results

                handler.flushOutput();
            }
            else if (cmdFlag.equalsIgnoreCase("-hwid")) {
                String val = sysInfo.encodeWithHwId(value.toString());
                outStream.println(val);
            }
            else if (cmdFlag.equalsIgnoreCase("-text-probe")) {
                encodeProbeFile(value.toString(), false, true, outStream);
            }
            else if (cmdFlag.equalsIgnoreCase("-encoded-probe")) {
                decodeProbeFile(value.toString(), outStream);
            }
            else if (cmdFlag.equalsIgnoreCase("-encoded"))
            {
                UtilHandler handler = new UtilHandler(sysInfo, outStream, bCopyToClipboard);
                // A single encoded argument is handled as one line of an "-encodedf" file.
                cmdFlag = "-encodedf";
                if (!action.equalsIgnoreCase(UtilHandler.actionFlags[0])) // any value other than "-encode"
                    cmdFlag = cmdFlag + action; // add additional command word "-encodedf-xxx"
                
                handler.onParseCommandLine(value.toString(), cmdFlag, 0);
                
                handler.flushOutput();
            }
            else if (cmdFlag.equalsIgnoreCase("-encodedf")) {
                UtilHandler handler = new UtilHandler(sysInfo, outStream, bCopyToClipboard);
                if (!action.equalsIgnoreCase(UtilHandler.actionFlags[0])) // any value other than "-encode"
                    cmdFlag = cmdFlag + action; // add additional command word "-encodedf-xxx"
                
                CommandRunner.readTextFile(value.toString(), handler, cmdFlag);
                
                handler.flushOutput();
                
            }
            else if (cmdFlag.equalsIgnoreCase("-packed")) {
                UtilHandler handler = new UtilHandler(sysInfo, outStream, bCopyToClipboard);
                // A single packed string is handled like a one-line packed file, with the end
                // marker sent at once to print the result.
                cmdFlag = "-packedf";
                if (!action.equalsIgnoreCase(UtilHandler.actionFlags[0])) // any value other than "-encode"
                    cmdFlag = cmdFlag + action; // add additional command word
                String strPacked = value.toString();
                handler.onParseCommandLine(strPacked, cmdFlag, 0);
                handler.onParseCommandLine("", cmdFlag, Integer.MIN_VALUE);// to emit the collected results
                
                handler.flushOutput();
            }
            else if (cmdFlag.equalsIgnoreCase("-packedf")) {
                UtilHandler handler = new UtilHandler(sysInfo, outStream, bCopyToClipboard);
                if (!action.equalsIgnoreCase(UtilHandler.actionFlags[0])) // any value other than "-encode"
                    cmdFlag = cmdFlag + action; // add additional command word
                
                CommandRunner.readTextFile(value.toString(), handler, cmdFlag);
                handler.flushOutput();
                
            }
            else if (cmdFlag.equalsIgnoreCase("-hshc_sthi")) {
                UtilHandler handler = new UtilHandler(sysInfo, outStream, bCopyToClipboard);
                CommandRunner.readTextFile(value.toString(), handler, cmdFlag);
                handler.flushOutput();
            }
        }
        catch (com.elratia.license.HardwareSysInfo.HardwareException hex) {
            String message = "HardwareSysInfo failed: " + hex.getMessage();
            System.out.println(message);
        }
    }
}
