package com.dalteren.util;

import java.text.Collator;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A comparator for sorting Strings (or Objects converted to Strings) in a
 * "human friendly" manner.
 * <P>
 * In the normal String compareTo() method, all upper-case strings come before
 * any lower-case strings. Thus "Apple" comes before "apple". However, this
 * comparator ignores case so that "Apple" == "apple".
 * <P>
 * An important feature of this comparator is that it is "natural". Consider an
 * array of page names such as ["page 1.html", "page 2.html", "page
 * 10.html"]... Using normal (i.e., <code>compareTo()</code>) the sort would be
 * ["page 1.html", "page 10.html", "page 2.html"] whereas using this
 * StringComparator the data will be sorted in a more "natural" order i.e.,
 * ["page 1.html", "page 2.html", "page 10.html"]
 */
public class StringComparator implements Comparator<Object> {

    /**
     * StringComparator.INSTANCE is simply a static instance you can use (i.e., a convenience).
     */
    public final static StringComparator INSTANCE = new StringComparator();
    /**
     * Cache of the grouping separator for the last default locale seen, so the locale's
     * DecimalFormatSymbols is built again only when that locale changes.
     */
    private static char lastSeparator;
    private static Locale lastLocale;

    @Override
    public int compare(Object o1, Object o2) {
        // Objects are compared by their toString() text. A null sorts after any non-null, and two
        // nulls are equal.
        if (o1 != null) {
            if (o2 == null) {
                return -1;
            }
            // The same reference short-circuits to 0 without converting either object to a string.
            if (o1 != o2) {//not the same object
                String s1 = o1.toString();
                String s2 = o2.toString();
                if (s1 != null) {
                    if (s2 != null) {
                        char[] a1 = s1.toCharArray();
                        char[] a2 = s2.toCharArray();
                        // The len arguments are exclusive end indexes, not lengths. Here they
                        // cover the whole of each array.
                        return compare(a1, 0, a1.length, a2, 0, a2.length);
                    }
                    return -1;
                } else if (s2 != null) {
                    return 1;
                }//else, null
            }//else, s1==s2, so even if they're both null comparison must be ==0
        } //else, o1 == null
        else if (o2 != null) {
            return 1;
        }
        return 0;
    }

    /**
     * Natural comparison for single strings or fragments.
     *
     * @param a1 array 1 to compare
     * @param idx1 starting index of array 1
     * @param len1 ending index of array 1
     * @param a2 array 2 to compare
     * @param idx2 starting index of array 2
     * @param len2 ending index of array 2
     * @return negative, zero, or positive result (similar to compareTo()).
     *
     */
    protected int compare(char[] a1, int idx1, int len1, char[] a2, int idx2, int len2) {
        return localizedNaturalCompare(a1, idx1, len1, a2, idx2, len2);
    }

    /**
     * Returns the grouping separator of the current default locale. It is recomputed when the
     * default locale changes or when the cached value is 0.
     */
    protected static char getGroupingSeparator() {
        Locale lcl = Locale.getDefault();
        char sep;
        if (!lcl.equals(lastLocale) || lastSeparator <= 0) {
            lastLocale = lcl;
            sep = (lastSeparator = new DecimalFormatSymbols().getGroupingSeparator());
        } else {
            sep = lastSeparator;
        }
        return sep;
    }

    /**
     * get char or null from offset, to make the logic for trailing zeros simpler.
     */
    protected static char getChar(char[] a, int idx, int len) {
        return (idx < len ? a[idx] : (char) 0);
    }

    protected static boolean isNumber(char ch, char grouping) {
        // Up to 255 only ASCII '0'-'9' count as digits, and above that any Unicode digit counts.
        // The grouping separator also counts as part of a number, so with ',' the text "1,000" is
        // one digit run.
        return (((ch <= 255) ? (ch >= '0' && ch <= '9') : Character.isDigit(ch)) || ch == grouping);
    }

    /**
     * Works just like compare(), except it's called when the contexts are numbers. Stores in idxArray
     * the index values where the numbers (each array) finished being compared.
     *
     * @param a1 array 1 to compare
     * @param idx1 starting index of array 1
     * @param len1 ending index of array 1
     * @param a2 array 2 to compare
     * @param idx2 starting index of array 2
     * @param len2 ending index of array 2
     * @param idxArray field in which the indexes (2 counters) are put
     * @return a "negative", zero, or positive result (similar to compareTo()).
     *
     */
    protected static int compareRight(char[] a1, int idx1, int len1, char[] a2, int idx2, int len2, int[] idxArray) {
        // Both digit runs are walked in lockstep. The first differing digit sets bias, a run that
        // ends first is the smaller number, and bias decides only when both end together. For
        // "123" vs "99", '1'<'9' sets bias -1, but "99" ends first, so the result is 1. For "12"
        // vs "13" both end together, so the result is bias -1.
        char grouping = getGroupingSeparator();
        int result = 0, bias = 0;
        // 2 codepaths: 1st, compare a1 and a2 as numbers of same length up to 1st difference
        //after 1st difference, calculate length of a1 and a2 - whichever is longest is greater number
        //when they have equal length, return 1st difference result
        while (result == 0) {
            char ch1 = getChar(a1, idx1, len1), ch2 = getChar(a2, idx2, len2);
            boolean n1 = !isNumber(ch1, grouping), n2 = !isNumber(ch2, grouping);//functionally negative comparison
            if (n1) {
                if (n2) {
                    result = bias;
                    break;
                } //else, number 2 is bigger
                else {
                    result = -1;
                }
            } else if (n2) //number 1 is bigger
            {
                result = 1;
            } else if (ch1 < ch2) {
                if (bias == 0) {
                    bias = -1;
                }
            } else if (ch1 > ch2) {
                if (bias == 0) {
                    bias = 1;
                }
            } else {
                if (ch1 == 0 || ch2 == 0) {
                    result = bias;
                    break;
                }
            }
            ++idx1;
            ++idx2;
        }
        // After a tie both indexes point at the first character past each number. Callers read
        // them only when the result is 0.
        idxArray[0] = idx1;
        idxArray[1] = idx2;
        return result;
    }

    /**
     * compare two strings, using spaces around and contained ints which are
     * considered as keys.
     *
     * @param a1 array 1 to compare
     * @param idx1 starting index of array 1
     * @param len1 ending index of array 1
     * @param a2 array 2 to compare
     * @param idx2 starting index of array 2
     * @param len2 ending index of array 2
     * @return a "negative", zero, or positive result (similar to compareTo()).
     */
    private static int localizedNaturalCompare(char[] a1, int idx1, int len1, char[] a2, int idx2, int len2) {
        int result = 0;
        //handle null args
        if (a1 == null || a2 == null) {
            return ((a1 == null) ? 1 : -1);
        }
        char decimal = getGroupingSeparator();
        int[] secIdx = new int[2];//set result array to be used in compareRight()
        int nzero1 = 0, nzero2 = 0, bs1 = 0, bs2 = 0;
        char ch1 = 0;
        char ch2 = ch1;
        // The collator uses the default locale at SECONDARY strength, so accents count and case
        // does not. "Apple" and "apple" collate equal.
        Collator col = Collator.getInstance();
        if (col != null) {
            col.setStrength(Collator.SECONDARY);//don't want case affecting sort
        }
        // Each pass skips and counts whitespace, then consumes one token: a number, a letter word,
        // or a single other character.
        while (result == 0) {
            ch1 = ch2 = 0;
            nzero1 = nzero2 = bs1 = bs2 = 0;
            ch1 = getChar(a1, idx1, len1);
            ch2 = getChar(a2, idx2, len2);//get 1st chars to compare
            while (ch1 > 0 && Character.isWhitespace(ch1)) {
                ++bs1;//extract & count initial whitespace
                idx1++;
                ch1 = getChar(a1, idx1, len1);
            }
            while (ch2 > 0 && Character.isWhitespace(ch2)) {
                ++bs2;//extract & count initial whitespace
                idx2++;
                ch2 = getChar(a2, idx2, len2);
            }
            // When both inputs end after whitespace, the trailing whitespace counts decide first,
            // then the end indexes. This gives "pic4" before "pic 4", because the run of
            // leading-zero-free tokens ties and "pic 4" is longer.
            if (ch1 == 0 && ch2 == 0) {
                //previously compared equal, so can just use results of whitespace comparison
                result = (bs1 - bs2);
                if (result == 0) {
                    result = len1 - len2;
                }//cover diff length
                break;
            }
            nzero1 = nzero2 = 0;
            // Leading zeros are stripped and counted. The value is compared first and the zero
            // count breaks ties, so "2" < "02" < "0002".
            while (ch1 == '0') {
                ++nzero1;//extract & count leading nZero
                ++idx1;
                ch1 = getChar(a1, idx1, len1);
            }
            while (ch2 == '0') {
                ++nzero2;//extract & count leading nZero
                ++idx2;
                ch2 = getChar(a2, idx2, len2);
            }
            // A zero run with no digit after it is the number zero. If a non-digit follows, the
            // index steps back onto the last zero so compareRight still sees one digit, and that
            // zero is not counted.
            if (nzero1 > 0) {
                if (ch1 == 0) {
                    ch1 = '0'; //was a bunch of zeros
                } else if (!isNumber(ch1, decimal)) {
                    //not grouping separator or a number, so pretend one quantum more of zeros was counted
                    ch1 = '0';
                    --idx1;
                    --nzero1;
                }
            }
            if (nzero2 > 0) {
                if (ch2 == 0) {
                    ch2 = '0'; //was a bunch of zeros
                } else if (!isNumber(ch2, decimal)) {
                    //not grouping separator or a number, so pretend one quantum more of zeros was counted
                    ch2 = '0';
                    --idx2;
                    --nzero2;
                }
            }
            if (isNumber(ch1, decimal)) {
                if (isNumber(ch2, decimal)) {
                    // On equal value and equal zero count, comparison resumes after both numbers.
                    // The -1 offsets the increment at the bottom of the loop.
                    result = compareRight(a1, idx1, len1, a2, idx2, len2, secIdx);//compare right side of numbers (only request result)
                    if (result == 0) {
                        result = nzero1 - nzero2;
                        if (result == 0) {
                            idx1 = secIdx[0] - 1;//keep comparing after the numbers
                            idx2 = secIdx[1] - 1;
                        }
                    }
                } //else, number 2 is bigger (if ch1 is a NULL (0x0), then this should have caught the EOL already)
                else if (ch2 != 0) {
                    result = -1;
                } else {
                    result = ch1;
                } //i.e ch1 - ch2 (non-zero)/
            } else if (ch1 != 0 && isNumber(ch2, decimal)) //number 2 is numeric, number 1 is not
            {
                // Here a1 has a non-digit where a2 has a number, so a1 sorts after.
                result = 1;//can't be same place! (0 handled prev before moving nZero, ...)
            } else if (ch2 > 0 && ch1 > 0 && bs1 != bs2) {
                // When neither side is at a number, the side with more preceding whitespace sorts
                // first.
                result = (bs2 - bs1);
            } else if (Character.isLetter(ch1) && Character.isLetter(ch2) && col != null) { //do collation by words
                // The whole letter run is compared as a word through the collator. On a tie, the
                // index steps back one because the word scan already moved past the run and the
                // loop end increments again.
                int idx1b = idx1;
                int idx2b = idx2, len1b = 0, len2b = 0;
                while (Character.isLetter(ch1)) //handle accents & case sorting by string compare
                {
                    ch1 = getChar(a1, ++idx1, len1);
                    len1b++;
                }
                while (Character.isLetter(ch2)) {
                    ch2 = getChar(a2, ++idx2, len2);
                    len2b++;
                }
                String str1 = new String(a1, idx1b, len1b);
                String str2 = new String(a2, idx2b, len2b);
                result = col.compare(str1, str2); //use collation ordering
                if (result == 0) //if equal, back up to same position
                {
                    --idx1;
                    --idx2;
                }
            } else // not collated by words, just straight numeric compare of individual letters
            {   //case insensitive character compare
                // The fallback compares single characters case-insensitively by code difference,
                // e.g. punctuation against letters.
                result = Character.toLowerCase(ch1) - Character.toLowerCase(ch2);
            }
            ++idx1;
            ++idx2;//move on to the next characters
        }//end while()
        return result;
    }

    public static void main(String[] args) {
        String strAry[] = new String[]{"0", "00", "000", "000def", "1-1", "1-001", "1-2", "1-02", "1-20", "01", "01-1", "01-01", "01-02", "01-3", "2", "02", "0002", "10-20", "900", "9000", "[Vlan-Unaware]", "abc", "def", "default", "fred", "jane", "p i c 5 ", "pic01", "pic2", "pic02", "pic02a", "pic3", "pic4", "pic 4", "pic 4 else", "pic 5", "pic 5", "pic 5 something", "pic05", "pic 6", "pic   7", "pic100", "pic100a", "pic120", "pic121", "pic02000", "pics", "tom", "Untitled", "Untitled 5", "v3177a78", "v3177a88", "v3177c88", "v3177c88", "Vlan 2", "x2-g8", "x2-y7", "x2-y08", "x8-y8", "x28-23", "x28-24", "z z z", "z zz", "zz z", "zzz"};
        final String strAry2[] = new String[strAry.length];
        // Arrays.asList is backed by strAry, so the shuffle reorders strAry itself. The expected
        // order must be copied first.
        System.arraycopy(strAry, 0, strAry2, 0, strAry.length);
        List<String> lst = Arrays.asList(strAry);
        Collections.shuffle(lst);
        System.out.println("Shuffled: " + lst);
        Object[] tmp = lst.toArray();
        // The self-test passes only if the sorted output matches the listed order exactly.
        // Otherwise it prints both orders and exits with status 1.
        Arrays.sort(tmp, INSTANCE);
        System.out.println("Sorted:   " + Arrays.asList(tmp));
        if (!Arrays.equals(strAry2, tmp)) {
            System.out.println("!=");
            System.out.println("Original: " + Arrays.asList(strAry2));
            System.exit(1);
        }
    }
}
