package com.dalteren.util;
import java.awt.Point;
import java.util.Date;

/**
 * Static helpers for line breaking, trimming and backward searches on String and StringBuilder;
 * positions are char indexes, and the break-char sets drive the line-breaking methods.
 */
public class StringUtils {

    // Chars that won't be the first letter of a break-line
    private static String LINEBREAK_BADSATRTS;
    // Chars that won't be the end of a line
    private static String LINEBREAK_BADENDING;

    // Delim-Chars that will be use when find a forward break-point
    public static String FORWARD_LINEBREAKS;

    // Delim-Chars that will be use when find a backward break-point
    private static String BACKWORD_LINEBREAKS;

    //-----------------------------------------------------------------------------------
    //	checkBadBreakEnding
    //	
    //	check if breakIndex is within a bad-break place and return a new break place
    //	
    //----------------------------------------------------------------------
    public static int checkBadBreakEnding(String wholeStr, int breakIndex, boolean bForward) {
        // At or past the last index the result is clamped to length - 1, e.g. length 10 and
        // breakIndex 12 give 9.
        if (breakIndex >= wholeStr.length() - 1) {
            return wholeStr.length() - 1;
        }
        // Moves past chars that may not end a line; the result can be the length if they run to
        // the end.
        while (breakIndex < wholeStr.length()) {
            if (LINEBREAK_BADENDING.indexOf(wholeStr.charAt(breakIndex)) >= 0) {
                breakIndex++;
            } else {
                break;
            }
        }
        return breakIndex;
    }

    /**
     * Here breakIndex is an exclusive end, so the char before it is the one tested.
     */
    public static int checkBadBreakEnding(StringBuilder wholeStr, int breakIndex, boolean bForward) {
        // Nothing precedes index 0; this also keeps charAt(-1) from being called.
        if (breakIndex == 0) {
            return breakIndex;
        }
        while (breakIndex < wholeStr.length()) {
            if (LINEBREAK_BADENDING.indexOf(wholeStr.charAt(breakIndex - 1)) >= 0) {
                breakIndex++;
            } else {
                break;
            }
        }
        return breakIndex;
    }

    //------------------------------------------------------------------
    // returns position of the point that the string can break
    // in the middle of the string.  Offset indicates steps from each end
    //
    public static int getWordBreakablePoint(String wholeText, int offsetToEnds) {
        int index;
        int totalLen = wholeText.length();
        // Text shorter than both margins has no middle to break in, e.g. length 9 with offset 5.
        if (totalLen < 2 * offsetToEnds) {
            return -1;
        }
        int startIndex = offsetToEnds;
        int endIndex = totalLen - offsetToEnds;
        index = firstPosOfChars(wholeText, startIndex, ".-:;", null); //$NON-NLS-1$
        // Only punctuation in [startIndex, endIndex) counts; any other result ends the loop. For
        // "ab. cd" with offset 1, the '.' is at 2 and the space at 3 is returned.
        while (index >= startIndex && index < endIndex) {
            if (Character.isSpaceChar(wholeText.charAt(index + 1))) {
                return index + 1; // return the space char
            }
            startIndex = index + 1;
            index = firstPosOfChars(wholeText, startIndex, ".-:;", null); //$NON-NLS-1$
        }
        return -1;
    }

    // skips the current break chars, the following word and any chars that can't start a line
    public static int getNextWordBreakPoint(String wholeText, int startIndex) {
        while (startIndex < wholeText.length() && FORWARD_LINEBREAKS.indexOf(wholeText.charAt(startIndex)) >= 0) {
            startIndex++;
        }
        while (startIndex < wholeText.length() && FORWARD_LINEBREAKS.indexOf(wholeText.charAt(startIndex)) < 0) {
            startIndex++;
        }
        while (startIndex < wholeText.length() && LINEBREAK_BADSATRTS.indexOf(wholeText.charAt(startIndex)) >= 0) {
            startIndex++;
        }
        // The result is at most the text length.
        return startIndex;
    }

    //
    // getWordBreakPoint() is for line breaking only
    //
    // moveForward means the point is requested to be forward the destination len, otherwise not
    // if moveForward is true, it will break at a point forwarder than "offset", otherwire not...
    //
    public static int getWordBreakPoint(String wholeText, int startIndex, int requestedLen, boolean moveForward) {
        // A negative length returns 0, not startIndex.
        if (requestedLen < 0) {
            return 0;
        }
        // When the rest of the text fits, the break point is its end.
        if ((startIndex + requestedLen) >= wholeText.length()) {
            return wholeText.length();
        }
        int offset = startIndex + requestedLen;

        char curChar = wholeText.charAt(offset);
        int savedPos = offset;
        if (moveForward) {
            // Stops on the first forward break char at or after offset, or at the text length.
            while (offset < wholeText.length()) {
                if (FORWARD_LINEBREAKS.indexOf(wholeText.charAt(offset)) >= 0) {
                    break;
                }
                offset++;
            }
        } else if (!moveForward && BACKWORD_LINEBREAKS.indexOf(curChar) < 0) {
            offset--;
            while (offset >= startIndex) {
                if (BACKWORD_LINEBREAKS.indexOf(wholeText.charAt(offset)) >= 0) {
                    break;
                }
                offset--;
            }
            // No break char in [startIndex, offset): fall back to a hard break at the requested
            // length.
            if (offset < startIndex) {
                offset = savedPos;
            } else {
                // Point just past the break char, so it ends the current piece.
                offset += 1;
            }
        }

        // if there are the "< ... >" between startIndex and offset, we will break the whole swctence into two sentences
        //
        int gtIndex = wholeText.indexOf('>', startIndex);
        if (gtIndex >= 0) {
            int ltIndex = wholeText.indexOf('<', startIndex);
            if (ltIndex < 0 || gtIndex < ltIndex) {
                int left;
                // This search runs back to the start of the text, not just to startIndex.
                for (left = offset - 1; left >= 0; left--) {
                    if (wholeText.charAt(left) == '<' || wholeText.charAt(left) == '<') {
                        break;
                    }
                }

                // the startIndex and the offset (original one) are both in a "< ..." section 
                // we move the start-point to the guessed place.
                //
                if (left >= 0 && wholeText.charAt(left) == '<') {
                    if (moveForward) {
                        offset = Math.max(gtIndex + 1, wholeText.length());
                    } else {
                        // A backward request breaks just before the '<', so the section starts the
                        // next piece.
                        offset = left;
                    }
                }
            }
        }

        // check the char of the guessed breaking point
        while (offset < wholeText.length() && LINEBREAK_BADSATRTS.indexOf(wholeText.charAt(offset)) >= 0) {
            offset++;
        }

        return offset;
    }

    /**
     * Unlike the String overload, offset here is relative to startIndex, a backward search that
     * finds no break char yields startIndex itself, and chars that can't start a line are not
     * skipped at the end.
     */
    public static int getWordBreakPoint(StringBuilder wholeText, int startIndex, int offset, boolean moveForward) {
        if (offset < 0) {
            return 0;
        }
        if ((startIndex + offset) >= wholeText.length()) {
            return wholeText.length();
        }
        offset += startIndex;

        char curChar = wholeText.charAt(offset);

        if (moveForward) {
            while (offset < wholeText.length()) {
                if (FORWARD_LINEBREAKS.indexOf(wholeText.charAt(offset)) >= 0) {
                    break;
                }
                offset++;
            }
        } else if (!moveForward && BACKWORD_LINEBREAKS.indexOf(curChar) < 0) {
            offset--;
            while (offset >= startIndex) {
                if (BACKWORD_LINEBREAKS.indexOf(wholeText.charAt(offset)) >= 0) {
                    break;
                }
                offset--;
            }
            // With no break char in [startIndex, offset) the loop leaves offset at startIndex - 1,
            // so this returns startIndex.
            offset += 1;
        }

        // if there are the "< ... >" between startIndex and offset, we will break the whole swctence into two sentences
        //
        int gtIndex = wholeText.indexOf(">", startIndex);
        if (gtIndex >= 0) {
            int ltIndex = wholeText.indexOf("<", startIndex);
            if (ltIndex < 0 || gtIndex < ltIndex) {
                int left;
                for (left = offset - 1; left >= 0; left--) {
                    if (wholeText.charAt(left) == '<' || wholeText.charAt(left) == '<') {
                        break;
                    }
                }

                // the startIndex and the offset (original one) are both in a "< ..." section 
                // we move the start-point to the guessed place.
                //
                if (left >= 0 && wholeText.charAt(left) == '<') {
                    if (moveForward) {
                        offset = Math.max(gtIndex + 1, wholeText.length());
                    } else {
                        offset = left;
                    }
                }
            }
        }

        return offset;
    }

    //---------------------------------------------------------
    //
    //	reverse the string array order
    public static void reverseArrayOrder(String[] strArray, int itemCount) {
        // Counts beyond the array are clamped; 0, 1 or a negative count leave it unchanged.
        if (itemCount > strArray.length) {
            itemCount = strArray.length;
        }
        if (itemCount <= 1) {
            return;
        }

        // For itemCount 5, elements 0 and 4 swap, then 1 and 3, and 2 stays; entries past
        // itemCount are untouched.
        int halfCount = itemCount / 2;

        for (int iIndex = 0; iIndex < halfCount; iIndex++) {
            String temp = strArray[itemCount - iIndex - 1];
            strArray[itemCount - iIndex - 1] = strArray[iIndex];
            strArray[iIndex] = temp;
        }
    }

    //---------------------------------------------------------
    //
    //	NOTE: foundDateStr is used for output. please pass an appropriate value.
    //
    public static Date firstDateInString(String strIn, StringBuilder foundDateStr) {
        // Cleared up front, so a null return leaves foundDateStr empty.
        if (foundDateStr != null) {
            foundDateStr.setLength(0);
        }
        Date dateRet = null;

        int firstDigit;
        for (firstDigit = 0; firstDigit < strIn.length(); firstDigit++) {
            if (Character.isDigit(strIn.charAt(firstDigit))) {
                break;
            }
        }
        if (firstDigit >= strIn.length()) {
            return null;
        }

        int lastDigit;
        // With a single digit this loop stops at firstDigit.
        for (lastDigit = strIn.length() - 1; lastDigit > firstDigit; lastDigit--) {
            if (Character.isDigit(strIn.charAt(lastDigit))) {
                break;
            }
        }

        firstDigit = backPositionByWords(strIn, firstDigit, 5, " ,\r\n"); //$NON-NLS-1$
        lastDigit = forwardPostionByWords(strIn, lastDigit, 5, " ,\r\n"); //$NON-NLS-1$
        // substring needs firstDigit <= lastDigit <= length after the two helper calls, or it
        // throws.
        String possibleDateStr = strIn.substring(firstDigit, lastDigit);

        // insert a comma before each 4-digit number that isn't already preceded by one
        String regex = "[ ,\r\n.!]+"; //$NON-NLS-1$
        String[] subStrings = possibleDateStr.split(regex);
        // The words come from the text before any comma is inserted; estimatedPos assumes one
        // delimiter per gap so that indexOf lands on the right occurrence of each word.
        int estimatedPos = subStrings[0].length() + 1; // +1 is for a delimiter
        for (int k = 1; k < subStrings.length; k++) {
            if (subStrings[k].length() == 4
                    && isDecimalNumber(subStrings[k])) {
                int pos = possibleDateStr.indexOf(subStrings[k], estimatedPos);
                String left = possibleDateStr.substring(0, pos).trim();
                String right = possibleDateStr.substring(pos).trim();
                // For example "A 12 3456" becomes "A 12, 3456"; a comma already before the number
                // is left as it is.
                if (!left.endsWith(",")) {
                    possibleDateStr = left + ", " + right;
                    // ", " replaces a single delimiter and is one char longer, so every later
                    // position shifts by one.
                    estimatedPos++;
                }
            }
            estimatedPos += subStrings[k].length() + 1; // +1 is for a delimiter
        }

        // try date strings of up to 5 words, starting at each word in turn
        int stringPos = 0;
        // Windows start at each word in turn and grow one word at a time up to five, shortest
        // first; the first non-null result of strToDate wins and its trimmed text goes to
        // foundDateStr.
        for (int index = 0; index < subStrings.length; index++) {
            stringPos = possibleDateStr.indexOf(subStrings[index], stringPos);

            int endIndex = Math.min(index + 5, subStrings.length);
            int localPos = stringPos;
            for (int k = index; k < endIndex; k++) {
                localPos = possibleDateStr.indexOf(subStrings[k], localPos);
                localPos += subStrings[k].length();
                String dateStr = possibleDateStr.substring(stringPos, localPos).trim();
                dateRet = strToDate(dateStr);
                if (dateRet != null) {
                    if (foundDateStr != null) {
                        foundDateStr.append(dateStr);
                    }
                    return dateRet;
                }
            }
            // Moving past the current word makes a repeated word match its next occurrence instead
            // of the same one again.
            stringPos += subStrings[index].length();
        }
        return null;
    }

    //-----------------------------------------------------------------------------------
    //	startsWithOneOf
    //	
    //	check if the string "strLine" starts at atIndex with one of the sub-strings; returns the index of
    //	the longest matching sub-string, or -1 if none matches
    //-----------------------------------------------------------------------------------
    public static int startsWithOneOf(String strLine, int atIndex, String[] subStrings, boolean caseSenstive) {
        // Strict < means the longest match wins, a tie keeps the earlier index, and an empty
        // sub-string never wins.
        int matchedIndex = -1;
        int matchedLen = 0;
        for (int index = 0; index < subStrings.length; index++) {
            if (startsWithSubstr(strLine, atIndex, subStrings[index], caseSenstive)) {
                if (matchedLen < subStrings[index].length()) {
                    matchedLen = subStrings[index].length();
                    matchedIndex = index;
                }
            }
        }
        return matchedIndex;
    }

    //---------------------------------------------------------
    //  walkBackIgnoringChars
    //
    //  go left until a char not in ignoredChars is encountered
    //
    public static int walkBackIgnoringChars(StringBuilder builder, String ignoredChars, int startIndex) {
        // Returns the start of the run of ignored chars just before startIndex; for "ab  " with "
        // " and startIndex 4 the result is 2. It is startIndex when the previous char isn't
        // ignored, and 0 when all are.
        startIndex--;
        while (startIndex >= 0 && ignoredChars.indexOf(builder.charAt(startIndex)) >= 0) {
            startIndex--;
        }
        startIndex++; // point to the first char that is not an ignored char
        return startIndex;
    }

    //---------------------------------------------------------
    //  walkBackUntilChars(StringBuilder stringBuffer, String stopChars, int startIndex) 
    public static int walkBackUntilChars(StringBuilder stringBuffer, String stopChars, int startIndex) {
        // Returns the position just after the last stop char lying strictly before startIndex, or
        // -1. For "a,b,c" with startIndex 3 and ",": lastIndexOf finds 3, which is not before
        // startIndex, so the search restarts at 2, finds 1, and 2 is returned.
        int posRet = -1;
        for (int index = 0; index < stopChars.length(); index++) {
            String localStr = "" + stopChars.charAt(index); //$NON-NLS-1$
            // lastIndexOf(str, from) can return a match at startIndex itself; the retry below
            // pushes the search before it.
            int k = stringBuffer.lastIndexOf(localStr, startIndex);
            if (k >= 0) {
                if (k + 1 > startIndex) {
                    if (k > 0) { // we use "k...+1 > startIndex" rather than "k+1 > startIndex" for we want to move backward one char at least
                        k = stringBuffer.lastIndexOf(localStr, k - 1);
                    }
                }

                if ((k >= 0 && k + 1 <= startIndex && posRet == -1) || posRet < k) {
                    posRet = k + 1;
                }
            }
        }
        return posRet;
    }

    //---------------------------------------------------------
    //  walkBackUntilString(StringBuilder stringBuffer, String stopStr, int startIndex) 
    public static int walkBackUntilString(StringBuilder stringBuffer, String stopStr, int startIndex) {
        int posRet = -1;
        int k = stringBuffer.lastIndexOf(stopStr, startIndex);
        if (k >= 0) {
            if (k + stopStr.length() > startIndex) {
                if (k > 0) { // we use "k...+1 > startIndex" rather than "k+1 > startIndex" for we want to move backward one char at least
                    k = stringBuffer.lastIndexOf(stopStr, k - 1);
                }
            }

            if (k >= 0 && k + stopStr.length() <= startIndex) {
                posRet = k + stopStr.length();
            }
        }
        return posRet;
    }

    //---------------------------------------------------------
    //  walkBackUntilString(String strIn, String stopStr, int startIndex) 
    public static int walkBackUntilString(String strIn, String stopStr, int startIndex) {
        return walkBackUntilString(strIn, stopStr, startIndex, 0);
    }

    /**
     * startIndex is an exclusive end and lowerStopIndex an inclusive start; both are clamped to
     * the string and swapped if reversed, and the whole match must lie between them.
     */
    public static int walkBackUntilString(String strIn, String stopStr, int startIndex, int lowerStopIndex) {
        if (lowerStopIndex < 0) {
            lowerStopIndex = 0;
        }
        if (startIndex < 0) {
            startIndex = 0;
        }

        if (startIndex > strIn.length()) {
            startIndex = strIn.length();
        }
        if (startIndex < lowerStopIndex) {
            int temp = Math.max(startIndex, lowerStopIndex);
            lowerStopIndex = startIndex;
            startIndex = temp;
        }

        // can't matched, for the range is not large engouth
        if (startIndex < stopStr.length()) {
            return -1;
        }

        int pos = strIn.lastIndexOf(stopStr, startIndex);
        if (pos >= 0 && pos >= lowerStopIndex && pos + stopStr.length() <= startIndex) {
            // return the position just after the matched string
            //
            pos += stopStr.length();
        } else {
            pos = -1;
        }
        return pos;
    }

    //---------------------------------------------------------
    //  walkBackUntilStrings(StringBuilder strBuffer, String[] stopStrs, int startIndex, int lowerStopIndex, Point ptRet) 
    //
    //	return: 0 : no stop string can be found.
    // 			Or: the largest position just after a matched stop string. if "ptRet" is given, it returns this position and the index of the matched string in the string array at ptRet.x, ptRet.y
    //
    public static int walkBackUntilStrings(StringBuilder strBuffer, String[] stopStrs, int startIndex, int lowerStopIndex, Point ptRet) {
        return walkBackUntilStrings(strBuffer.toString(), stopStrs, startIndex, lowerStopIndex, ptRet);
    }

    //---------------------------------------------------------
    //  walkBackUntilStrings(String stringIn, String[] stopStrs, int startIndex, int lowerStopIndex, Point ptRet) 
    //
    //	grammar: ptRet.x : position just after the string matched
    //			 ptRet.y : string-index of stopStrs[]
    //
    public static int walkBackUntilStrings(String stringIn, String[] stopStrs, int startIndex, int lowerStopIndex, Point ptRet) {
        // ptRet stays (-1, -1) when nothing matches.
        if (ptRet != null) {
            ptRet.x = -1;
            ptRet.y = -1;
        }

        if (lowerStopIndex < 0) {
            lowerStopIndex = 0;
        }
        if (startIndex < 0) {
            startIndex = 0;
        }
        if (startIndex > stringIn.length()) {
            startIndex = stringIn.length();
        }
        if (startIndex < lowerStopIndex) {
            int temp = Math.max(startIndex, lowerStopIndex);
            lowerStopIndex = startIndex;
            startIndex = temp;
        }

        // 0 means nothing matched: a real match returns the position after a nonempty stop string,
        // so it is at least 1.
        int maxPos = 0;
        // Null and empty stop strings are skipped; the largest end position wins, and a tie keeps
        // the earlier array index in ptRet.y.
        for (int index = 0; index < stopStrs.length; index++) {
            if (stopStrs[index] == null || stopStrs[index].isEmpty()) {
                continue;
            }

            if (stopStrs[index] == null || stopStrs[index].isEmpty()) {
                continue;
            }

            int k = walkBackUntilString(stringIn, stopStrs[index], startIndex, lowerStopIndex);
            if (k >= 0) {
                if (maxPos < k) { // we need the max(most backword) position rather than the nimimum position
                    maxPos = k;
                    if (ptRet != null) {
                        ptRet.x = maxPos;
                        ptRet.y = index;
                    }
                }
            }
        }
        return maxPos;
    }

    //---------------------------------------------------------
    //  walkBackUntilChars(String strIn, String stopChars, int startIndex) 
    public static int walkBackUntilChars(String strIn, String stopChars, int startIndex) {
        int len = strIn.length();
        // A startIndex at or past the end returns -1 instead of being clamped.
        if (startIndex >= len) {
            return -1;
        }
        int posRet = -1;
        for (int index = 0; index < stopChars.length(); index++) {
            int k = strIn.lastIndexOf(stopChars.charAt(index), startIndex);
            if (k >= 0) {
                if (k + 1 > startIndex) {
                    if (k > 0) { // we use "k...+1 > startIndex" rather than "k+1 > startIndex" for we want to move backward one char at least
                        k = strIn.lastIndexOf(stopChars.charAt(index), k - 1);
                    }
                }

                if (k >= 0 && k <= startIndex) {
                    if (posRet == -1 || posRet < k) {
                        posRet = k + 1;
                    }
                }
            }
        }
        return posRet;
    }

    public static void trimLeft(StringBuilder builder, String removedChars) {
        if (builder == null || builder.length() == 0 || removedChars == null || removedChars.isEmpty()) {
            return;
        }
        int index = 0;
        while (index < builder.length() && removedChars.indexOf(builder.charAt(index)) >= 0) {
            index++;
        }
        if (index > 0) {
            builder.delete(0, index);
        }
    }

    //---------------------------------------------------------
    //
    //	removedStrArray is an array of string that we want to trims from the left of this string. it can be null for no string (enclosed char) involved.
    // removeSpaces means if we need to remove all the blank chars. e.g. "  12345  " will turn to "12345  " 
    //
    public static boolean trimLeft(StringBuilder strBuffer, String[] removedStrs, boolean removeSpaces) {
        if (strBuffer == null || strBuffer.length() == 0) {
            return false;
        }

        // A null array with removeSpaces false leaves the text as is; an empty array goes on
        // below, where only spaces can be removed.
        if (removedStrs == null && removeSpaces == false) {
            return false;
        }

        boolean modified = false;
        if (removedStrs == null || removedStrs.length <= 0) {
            // Character.isSpaceChar covers Unicode space separators only, so tabs and line breaks
            // are kept.
            if (removeSpaces && Character.isSpaceChar(strBuffer.charAt(0))) {
                int k = skipSpacesForward(strBuffer, 1);
                strBuffer.delete(0, k);
                modified = true;
            }
        } else {
            // remove the given strings and the blank chars until nothing more changes
            int modifiedCount = 1;
            // Repeats until a whole pass removes nothing, so prefixes and spaces that alternate
            // are all removed; within a pass, an entry whose string doesn't match lets leading
            // spaces go instead.
            while (modifiedCount > 0 && strBuffer.length() > 0) {
                modifiedCount = 0;
                for (int index = 0; index < removedStrs.length; index++) {
                    if (strBuffer.length() <= 0) {
                        break;
                    }
                    if (removedStrs[index] != null && removedStrs[index].length() > 0 && strBuffer.toString().startsWith(removedStrs[index])) {
                        strBuffer.delete(0, removedStrs[index].length());
                        modified = true;
                        modifiedCount++;
                        continue;
                    } else if (removeSpaces && strBuffer.length() > 0 && Character.isSpaceChar(strBuffer.charAt(0))) {
                        int k = skipSpacesForward(strBuffer, 1);
                        modifiedCount++;
                        strBuffer.delete(0, k);
                        modified = true;
                    }
                }
            }
        }
        return modified;

    }

    //---------------------------------------------------------
    //
    //	removedStrArray is an array of string that we want to trims from the left of this string. it can be null for no string (enclosed char) involved.
    //	removeSpaces means if we need to remove all the blank chars. e.g. "  12345  " will turn to "12345  "
    //
    public static String trimLeft(String strIn, String[] removedStrs, boolean removeSpaces) {
        // Null or empty input returns "".
        if (strIn == null || strIn.length() == 0) {
            return ""; //$NON-NLS-1$
        }

        if (removedStrs == null || removedStrs.length == 0) {
            if (!removeSpaces) {
                return ""; //$NON-NLS-1$
            }
        }
        StringBuilder strBuilder = new StringBuilder(strIn);
        trimLeft(strBuilder, removedStrs, removeSpaces);
        return strBuilder.toString();

    }

    //-------------------------------------------------------------------------------------
    //
    //	check if strBuffer ends with "endStr"
    //
    public static boolean isEndingWith(StringBuilder strBuffer, String endStr, boolean ignoreSpaces) {
        if (strBuffer == null || endStr == null) {
            return false;
        }
        if (strBuffer.length() < endStr.length()) {
            return false;
        }

        // Only the last occurrence of endStr is checked; with ignoreSpaces, spaces after it are
        // allowed, so "abc  " ends with "c".
        int index = strBuffer.lastIndexOf(endStr);
        if (index < 0) {
            return false;
        }
        index += endStr.length();
        if (ignoreSpaces) {
            index = skipSpacesForward(strBuffer, index);
        }
        if (index >= strBuffer.length()) {
            return true;
        }
        return false;
    }

    //
    //	removes the given chars from the end of this string.
    //
    public static void trimRight(StringBuilder strBuffer, String removedChars) {
        if (strBuffer == null || strBuffer.length() == 0 || removedChars == null || removedChars.isEmpty()) {
            return;
        }
        int index;
        for (index = strBuffer.length() - 1; index >= 0; index--) {
            if (removedChars.indexOf(strBuffer.charAt(index)) < 0) {
                break;
            }
        }
        // index becomes the exclusive end of the kept text, 0 when every char is removable.
        index++;
        if (index < strBuffer.length()) {
            strBuffer.delete(index, strBuffer.length());
        }
    }

    public static String trimRight(String str, String removedChars) {
        if (str == null || str.length() == 0 || removedChars == null || removedChars.isEmpty()) {
            // Null input, or nothing to remove, returns the same reference.
            return str;
        }
        int index;
        for (index = str.length() - 1; index >= 0; index--) {
            if (removedChars.indexOf(str.charAt(index)) < 0) {
                break;
            }
        }
        index++;
        if (index < str.length()) {
            str = str.substring(0, index);
        }
        return str;
    }

    //---------------------------------------------------------
    //
    //	removedStrArray is an array of string that we want to trims from the right of this string. it can be null for no string (enclosed char) involved.
    // removeSpaces means if we need to remove all the blank chars. e.g. "  12345  " will turn to "  12345" 
    //
    public static void trimRight(StringBuilder strBuffer, String[] removedStrs, boolean removeSpaces) {
        if (strBuffer == null || strBuffer.length() == 0) {
            return;
        }

        if ((removedStrs == null || removedStrs.length <= 0) && removeSpaces == false) {
            return;
        }

        if (removedStrs == null || removedStrs.length <= 0) {
            if (removeSpaces && Character.isSpaceChar(strBuffer.charAt(strBuffer.length() - 1))) {
                int k = skipSpacesBackward(strBuffer, strBuffer.length() - 1) + 1;
                strBuffer.delete(k, strBuffer.length());
            }
            return;
        }

        // remove the given strings and the blank chars until nothing more changes
        int modifiedCount = 1;
        // Same repeat-until-unchanged loop as trimLeft, working on the end.
        while (modifiedCount > 0 && strBuffer.length() > 0) {
            modifiedCount = 0;
            for (int index = 0; index < removedStrs.length; index++) {
                if (strBuffer.length() <= 0) {
                    break;
                }
                if (removedStrs[index] != null && removedStrs[index].length() > 0 && strBuffer.toString().endsWith(removedStrs[index])) {
                    strBuffer.delete(strBuffer.length() - removedStrs[index].length(), strBuffer.length());
                    modifiedCount++;
                    continue;
                } else if (removeSpaces && strBuffer.length() > 0 && Character.isSpaceChar(strBuffer.charAt(strBuffer.length() - 1))) {
                    int k = skipSpacesBackward(strBuffer, strBuffer.length() - 1) + 1;
                    modifiedCount++;
                    strBuffer.delete(k, strBuffer.length());
                }
            }
        }
    }

    //
    //-------------------------------------------------------------------------------------
    public static String trimEnds(String str) {
        return trimEnds(str, " \n\r\t", false); //$NON-NLS-1$
    }

    // &#160;
    public static String trimEnds(String str, String trimmedChars, boolean bRemoveHtmlSpaceToo) {
        // A null or empty set trims spaces only.
        if (trimmedChars == null || trimmedChars.isEmpty()) {
            trimmedChars = " "; //$NON-NLS-1$
        }
        int start = 0;
        for (start = 0; start < str.length() && trimmedChars.indexOf(str.charAt(start)) >= 0; start++) {
        }

        // remove the "&#160;" and the following spaces at the left side
        if (bRemoveHtmlSpaceToo && str.indexOf("&#160;") >= 0) { //$NON-NLS-1$
            // Each leading "&#160;" and the trimmed chars after it are removed in turn, so "&#160;
            // &#160;x" starts at x.
            while (str.startsWith("&#160;", start)) { //$NON-NLS-1$
                start += "&#160;".length(); //$NON-NLS-1$
                for (; start < str.length() && trimmedChars.indexOf(str.charAt(start)) >= 0; start++) {
                }
            }
        }

        if (start >= str.length()) {
            str = ""; //$NON-NLS-1$
        } else {
            int end;
            // end > start keeps the scan from crossing start.
            for (end = str.length() - 1; end > start && trimmedChars.indexOf(str.charAt(end)) >= 0; end--) {
            }
            end += 1;

            // remove the "&#160;" and the following spaces at the right side
            if (bRemoveHtmlSpaceToo && str.indexOf("&#160;", start) >= 0) { //$NON-NLS-1$
                // The length guard keeps the look-behind from starting before index 0.
                while (end >= "&#160;".length() && str.startsWith("&#160;", end - "&#160;".length())) { //$NON-NLS-1$ //$NON-NLS-2$
                    end -= "&#160;".length(); //$NON-NLS-1$
                    for (; end > start && trimmedChars.indexOf(str.charAt(end)) >= 0; end--) {
                    }
                }
            }

            // The same String is returned when nothing was trimmed.
            if (start > 0 || end < str.length()) {
                str = str.substring(start, end);
            }
        }

        return str;
    }

    // &#160;
    public static void trimEnds(StringBuilder builder, String trimmedChars, boolean bRemoveHtmlSpaceToo) {
        // Edits builder in place; trimmedChars gets no default here.
        int start = 0;
        for (start = 0; start < builder.length() && trimmedChars.indexOf(builder.charAt(start)) >= 0; start++) {
        }

        // remove the "&#160;" and the following spaces at the left side
        if (bRemoveHtmlSpaceToo && builder.indexOf("&#160;") >= 0) { //$NON-NLS-1$
            String str = builder.toString();
            while (str.startsWith("&#160;", start)) { //$NON-NLS-1$
                start += "&#160;".length(); //$NON-NLS-1$
                for (; start < builder.length() && trimmedChars.indexOf(str.charAt(start)) >= 0; start++) {
                }
            }
        }

        if (start < builder.length()) {
            int end;
            for (end = builder.length() - 1; end > start && trimmedChars.indexOf(builder.charAt(end)) >= 0; end--) {
            }
            end += 1;

            // remove the "&#160;" and the following spaces at the right side
            if (bRemoveHtmlSpaceToo && builder.indexOf("&#160;", start) >= 0) //$NON-NLS-1$
            {
                String str = builder.toString();
                while (end >= "&#160;".length() && str.startsWith("&#160;", end - "&#160;".length())) { //$NON-NLS-1$
                    end -= "&#160;".length(); //$NON-NLS-1$
                    for (; end > start && trimmedChars.indexOf(builder.charAt(end)) >= 0; end--) {
                    }
                }
            }

            // The tail is cut before the head so that start still indexes the same char.
            if (end < builder.length()) {
                builder = builder.delete(end, builder.length());
            }
            if (start > 0) {
                builder = builder.delete(0, start);
            }
        }
    }

    //----------------------------------------------------------------------------------
    //
    //----------------------------------------------------------------------------------
    public static int calculateSplitLineCount(String strIn, String[] splitterStrs, boolean ignoreStartSplitter)  // the count of the return value is determined by the number of splitter
    {
        // ptRet.y receives the index of the splitter found, used to step past it.
        Point ptRet = new Point(0, 0);
        int index = minPosOfSubStrs(strIn, 0, splitterStrs, true, ptRet);

        int count = 0;
        // With ignoreStartSplitter, a splitter at position 0 is dropped and not counted.
        if (index == 0 && ignoreStartSplitter) {
            index = splitterStrs[ptRet.y].length();
            strIn = strIn.substring(index);
            index = minPosOfSubStrs(strIn, 0, splitterStrs, true, ptRet);
        }
        int lastIndex = 0;
        // Each splitter counts one piece, plus one for text after the last; "a;b" and "a;b;" both
        // give 2.
        while (index >= 0) {
            count++;
            lastIndex = index + splitterStrs[ptRet.y].length();
            index = minPosOfSubStrs(strIn, lastIndex, splitterStrs, true, ptRet);
        }
        if (lastIndex < strIn.length()) {
            count++;
        }
        return count;
    }

    //----------------------------------------------------------------------------------
    //
    //	check if it has space at either end
    //  used in line-breaking algorithm
    //----------------------------------------------------------------------------------
    public static boolean hasSpaceAtEnd(String str) {
        // isSpaceChar is false for tab and newline, so only Unicode space separators count.
        return (str != null
                && !str.isEmpty()
                && (Character.isSpaceChar(str.charAt(0))
                || Character.isSpaceChar(str.charAt(str.length() - 1))));
    }

}
