/*
 * Represents a server reply as an event carrying a numeric status code alongside the tag and value
 * passed to KaliEvent, and renders it as one log line. The code constants group replies by range:
 * 2xx successes, 3xx special replies, 4xx mostly client errors, 5xx and 600 mostly server errors,
 * 8xx local errors. toString writes array and List values as comma-separated items, capped near
 * 32K characters. When at least 32 items share a leading string of 3 or more characters, judged
 * from five sampled entries, it strips that string from each item and reports it once as a prefix
 * attribute.
 */
package com.dalteren.kali;

import java.util.List;

public class KaliResponse extends KaliEvent {
    
    // Success responses.
    public static final int OK = 200;
    public static final int OK_NEW_NAME = 201;
    public static final int OK_MESSAGE = 202;
    public static final int OK_MAP_DISABLED = 203;
    // Special responses.
    public static final int UNDEFINED = 300;
    public static final int AUTHENTICATE = 301;
    public static final int INVALID_USER = 303;
    public static final int INVALID_PASS = 305;
    public static final int VERIFY = 307;
    // Mostly-client errors 
    public static final int ERROR = 400;
    public static final int UNAUTHORIZED = 401;
    public static final int ALREADY_OPEN = 402;
    public static final int NOT_FOUND = 404;
    public static final int UNKNOWN_USER = 405;
    public static final int BAD_PARAMETER = 406;
    public static final int NOT_OPEN = 407;
    public static final int REG_ERROR = 408;
    public static final int BAD_FILE = 409;
    public static final int CONFIG_ERROR = 417;
    public static final int CHK_UPG_FAIL = 420;
    // Mostly-server errors 
    public static final int SERVER_ERROR = 500;
    public static final int UNKNOWN_VERSION = 501;
    public static final int UNIMPLEMENTED = 599;
    public static final int BAD_SERVER = 600;
    // Client-only or unrecognized error responses.
    public static final int LOCAL_ERROR = 800;
    public static final int DISK_IO_ERROR = 801;
    
    // Maximum line length in logs.
    private static final int MAX_LOG_LINE_LEN = 32 * 1024;
    // Return values sampling size.
    private static final byte PREFIX_SAMPLING_SIZE = 5;
    /**
     * Arrays and lists with fewer items than this are never sampled, so they never get a prefix.
     */
    private static final byte PREFIX_SAMPLING_MIN_ITEMS = 32;
    // Maximum items per line in logs.
    private static final byte MAX_ITEMS_PER_LINE = 80;
    private static final String PREFIX_SEPS = "-_.,";
    
    /**
     * The reply status, fixed at construction and compared against the constants above in isOk.
     */
    private final int code;
    
    /**
     * Builds a reply with no value; toString then prints value="null".
     */
    public KaliResponse(final int tag, final int responsecode) {
        this(tag, responsecode, null);
    }
    
    public KaliResponse(final int tag, final int responsecode, final Object val) {
        super(tag, val);
        code = responsecode;
    }
    
    public int getResponseCode() {
        return code;
    }
    
    /**
     * Only OK and OK_MESSAGE count as success; OK_NEW_NAME and OK_MAP_DISABLED are in the 2xx
     * range but return false.
     */
    public final boolean isOk() {
        return (code == KaliResponse.OK || code == KaliResponse.OK_MESSAGE);
    }
    
    /**
     * Counts matching leading characters, stopping at the end of the shorter string; "abcd" and
     * "abxy" give 2, and "abc" and "abcde" give 3.
     */
    static int calculateCommonPrefixLen(final String str1, final String str2) {
        int index = 0;
        
        while (index < str1.length() && index < str2.length() && str1.charAt(index) == str2.charAt(index)) {
            ++index;
        }
        
        return index;
    }
    
    /**
     * Finds the leading text shared by every string in the array, returning null for a null or
     * empty array or when fewer than three characters are shared. Each position of the first
     * string is checked against all others until one differs or ends. For {"item01", "item02"}
     * positions 0 to 4 match and position 5 differs, giving "item0"; {"abX", "abY"} shares only
     * two characters and gives null. A one-element array returns its string when it has at least
     * three characters.
     */
    static String calculateCommonPrefix(final String[] patternStrs) {
        if (patternStrs == null || patternStrs.length == 0) {
            return null;
        }
        final int firstLen = patternStrs[0].length();
        StringBuilder prefix = null;
        boolean stopSearch = false;
        
        for (int len = 0; len < firstLen && !stopSearch; ++len) {
            final char cch = patternStrs[0].charAt(len);
            for (int k = 1; k < patternStrs.length && !stopSearch; ++k) {
                if (len >= patternStrs[k].length() || patternStrs[k].charAt(len) != cch) {
                    stopSearch = true;
                }
            }
            // If still a match and at least 3 common chars at start, then extend prefix.
            if (!stopSearch && len >= 2) {
                // The builder is created at the third matching position, copying the two earlier
                // characters before appending the current one, so later positions only append.
                if (prefix == null) {
                    prefix = new StringBuilder(firstLen);
                    prefix.append(patternStrs[0], 0, len);
                }
                prefix.append(cch);
            }
        }
        
        return (prefix != null) ? prefix.toString() : null;
    }
    
    @Override
    public String toString() {
        String val = "";
        String prefix = null;
        // itemCount and omittedCount stay zero for non-collection values, which leaves out the
        // items and omitted attributes at the end.
        int itemCount = 0;
        int omittedCount = 0;
        // valStr first builds the item list, then is cleared and reused for the final line so its
        // capacity is kept.
        StringBuilder valStr = null;
        
        // Return value analysis and special formatting for arrays and lists.
        if (value != null) {
            if (value instanceof Object[]) {
                final Object[] array = (Object[])value;
                itemCount = array.length;
                if (itemCount > 0) {
                    int prefixLen = 0;
                    // Sampling needs at least 32 items and a non-null first item; otherwise
                    // prefixLen stays 0, no prefix is used and items are written in full.
                    if (itemCount >= KaliResponse.PREFIX_SAMPLING_MIN_ITEMS && array[0] != null) {
                        // Determine prefix length by sampling 5 entries (including first) at regular step.
                        final String firstStr = array[0].toString();
                        // With 40 items sampleLen is 8, so the four further samples are indices 7,
                        // 15, 23 and 31; the last index, 4 * sampleLen - 1, always falls inside
                        // the array.
                        final int sampleLen = itemCount / KaliResponse.PREFIX_SAMPLING_SIZE;
                        if (firstStr != null && !firstStr.isEmpty()) {
                            int localTotalLen = firstStr.length();
                            int sampleIndex = sampleLen - 1;
                            prefixLen = firstStr.length();
                            for (byte k = 1; k < KaliResponse.PREFIX_SAMPLING_SIZE; ++k, sampleIndex += sampleLen) {
                                final String sampleStr = String.valueOf(array[sampleIndex]);
                                // Narrowing stops once the shared length drops below 3, since no
                                // prefix is used then; a null sample is compared as the text
                                // "null".
                                if (prefixLen >= 3) {
                                    final int local = calculateCommonPrefixLen(firstStr, sampleStr);
                                    if (local < prefixLen) {
                                        prefixLen = local;
                                    }
                                }
                                // All five sampled lengths, the first included, are summed to
                                // estimate the average item length.
                                localTotalLen += sampleStr.length();
                            }
                            
                            // If still a match, then extract prefix.
                            int averageLen = 1 + localTotalLen / KaliResponse.PREFIX_SAMPLING_SIZE;
                            // averageLen stays at least 1 after subtracting prefixLen, because
                            // prefixLen cannot exceed the shortest sampled length, which is no
                            // larger than the rounded-down average; the division below therefore
                            // never divides by zero.
                            if (prefixLen >= 3) {
                                prefix = firstStr.substring(0, prefixLen);
                                averageLen -= prefixLen;
                            }
                            // Initialize buffer off of estimated condensed length plus line breaks.
                            final int maxBufLen = Math.min(KaliResponse.MAX_LOG_LINE_LEN, averageLen * itemCount);
                            // One two-character "\n\t" break is reserved per row of 80 items; with
                            // 40 items averaging 6 characters, maxBufLen is 240, displayableRows
                            // is 1 and the capacity is 240 + 128 + 2 = 370.
                            final int displayableRows = 1 + maxBufLen / averageLen / KaliResponse.MAX_ITEMS_PER_LINE;
                            valStr = new StringBuilder(maxBufLen + 128 + displayableRows * 2);
                        }
                    }
                    // Reached for fewer than 32 items or a null or empty first item; 14 characters
                    // per item is a flat estimate.
                    if (valStr == null) {
                        // No sampling was done.
                        valStr = new StringBuilder(itemCount * 14);
                    }
                    
                    // Items starting with the prefix lose it, others are written whole, and a line
                    // break follows every item whose index is a nonzero multiple of 80.
                    if (prefix != null && prefixLen > 0) {
                        int i = 0;
                        // The check runs before each item, so the last item written can push the
                        // text past MAX_LOG_LINE_LEN; when the loop ends, i counts the items
                        // visited.
                        for (i = 0; i < itemCount && valStr.length() < KaliResponse.MAX_LOG_LINE_LEN; ++i) {
                            if (array[i] == null) {
                                valStr.append("null").append(',');
                            } else {
                                final String local = array[i].toString();
                                // An item whose toString returns null is skipped, with no comma
                                // and no line break.
                                if (local != null) {
                                    if (local.startsWith(prefix)) {
                                        valStr.append(local.substring(prefixLen)).append(',');
                                    } else {
                                        valStr.append(local).append(',');
                                    }
                                    if (i > 0 && (i % KaliResponse.MAX_ITEMS_PER_LINE) == 0) {
                                        valStr.append("\n\t");
                                    }
                                }
                            }
                        }
                        // Items left after the cap are counted and marked with a trailing "...";
                        // every written item, the last included, ends in a comma.
                        omittedCount = itemCount - i;
                        if (omittedCount > 0) {
                            valStr.append("...");
                        }
                    } else {
                        // Without a prefix, StringBuilder.append writes null items as "null";
                        // items cut off here are not counted, so no omitted attribute appears.
                        for (int i = 0; i < itemCount && valStr.length() < KaliResponse.MAX_LOG_LINE_LEN; ++i) {
                            valStr.append(array[i]).append(',');
                        }
                    }
                    
                    val = valStr.toString();
                    // Clearing keeps the capacity, so the same builder assembles the final line.
                    valStr.setLength(0);
                } else {
                    // An empty array prints as [] and, with itemCount 0, gets no items attribute.
                    val = "[]";
                }
            } else if (value instanceof List) {
                final List<?> list = (List<?>)value;
                itemCount = list.size();
                if (itemCount > 0) {
                    int prefixLen = 0;
                    // Same sampling as the array branch, with entries read through List.get.
                    if (itemCount >= KaliResponse.PREFIX_SAMPLING_MIN_ITEMS && list.get(0) != null) {
                        // Determine prefix length by sampling 5 entries (including first) at regular step.
                        final String firstStr = list.get(0).toString();
                        if (firstStr != null && !firstStr.isEmpty()) {
                            final int sampleLen = itemCount / KaliResponse.PREFIX_SAMPLING_SIZE;
                            int localTotalLen = firstStr.length();
                            int sampleIndex = sampleLen - 1;
                            prefixLen = firstStr.length();
                            for (int k = 1; k < KaliResponse.PREFIX_SAMPLING_SIZE; ++k) {
                                final Object obj = list.get(sampleIndex);
                                // Null samples are counted by their "null" text, as they are
                                // written in the output.
                                final String sampleStr = String.valueOf(obj);
                                if (prefixLen >= 3) {
                                    final int local = calculateCommonPrefixLen(firstStr, sampleStr);
                                    if (local < prefixLen) {
                                        prefixLen = local;
                                    }
                                }
                                sampleIndex += sampleLen;
                                localTotalLen += sampleStr.length();
                            }
                            
                            // If still a match, then extract prefix.
                            int averageLen = 1 + localTotalLen / KaliResponse.PREFIX_SAMPLING_SIZE;
                            // Unlike the array branch, a first item that consists only of the
                            // shared text yields no prefix, so it never shrinks to an empty entry.
                            if (prefixLen >= 3 && firstStr.length() > prefixLen) {
                                prefix = firstStr.substring(0, prefixLen);
                                averageLen -= prefixLen;
                            }
                            // Initialize buffer off of estimated condensed length plus line breaks.
                            final int maxBufLen = Math.min(KaliResponse.MAX_LOG_LINE_LEN, averageLen * itemCount);
                            final int displayableRows = 1 + maxBufLen / averageLen / KaliResponse.MAX_ITEMS_PER_LINE;
                            valStr = new StringBuilder(maxBufLen + 128 + displayableRows * 2);
                        }
                    }
                    if (valStr == null) {
                        // No sampling was done.
                        valStr = new StringBuilder(itemCount * 14);
                    }
                    
                    if (prefix != null && prefixLen > 0) {
                        int i = 0;
                        for (i = 0; i < itemCount && valStr.length() < KaliResponse.MAX_LOG_LINE_LEN; ++i) {
                            final Object obj = list.get(i);
                            if (obj == null) {
                                valStr.append("null").append(',');
                            } else {
                                final String local = obj.toString();
                                if (local != null) {
                                    if (local.startsWith(prefix)) {
                                        valStr.append(local.substring(prefixLen)).append(',');
                                    } else {
                                        valStr.append(local).append(',');
                                    }
                                    if (i > 0 && (i % KaliResponse.MAX_ITEMS_PER_LINE) == 0) {
                                        valStr.append("\n\t");
                                    }
                                }
                            }
                        }
                        omittedCount = itemCount - i;
                        if (omittedCount > 0) {
                            valStr.append("...");
                        }
                    } else {
                        // Nulls are written as "null" explicitly; other items are fetched again
                        // and appended through their toString.
                        for (int i = 0; i < itemCount && valStr.length() < KaliResponse.MAX_LOG_LINE_LEN; ++i) {
                            final Object obj = list.get(i);
                            if (obj == null) {
                                valStr.append("null").append(',');
                            } else {
                                valStr.append(list.get(i)).append(',');
                            }
                        }
                    }
                    
                    val = valStr.toString();
                    valStr.setLength(0);
                } else {
                    val = "[]";
                }
            } else {
                // Any other value prints as its toString cut at the first newline, so a multi-line
                // value stays on one log line.
                val = value.toString();
                // Truncate at first newline if any.
                final int line = val.indexOf('\n', 0);
                if (line >= 0) {
                    val = val.substring(0, line);
                }
            }
        } else {
            val = "null";
        }
        
        final String idStr = String.valueOf(id);
        final String codeStr = String.valueOf(code);
        // valStr is still null here for null values, empty collections and non-collection values;
        // otherwise the cleared list builder is reused, with 48 extra characters allowed for the
        // fixed markup.
        if (valStr == null) {
            valStr = new StringBuilder(48 + idStr.length() + codeStr.length() + val.length());
        } else {
            valStr.ensureCapacity(48 + idStr.length() + codeStr.length() + val.length());
        }
        // A plain value gives <KR id="7", code="200", value="done">; the items, omitted and prefix
        // attributes are inserted before value only when nonzero or set.
        valStr.append("<KR id=\"").append(idStr).append("\", code=\"").append(codeStr);
        if (itemCount > 0) {
            valStr.append("\" items=\"").append(itemCount);
        }
        if (omittedCount > 0) {
            valStr.append("\" omitted=\"").append(omittedCount);
        }
        if (prefix != null && prefix.length() > 0) {
            valStr.append("\" prefix=\"").append(prefix);
        }
        valStr.append("\", value=\"").append(val).append("\">");
        return valStr.toString();
    }
    
}
