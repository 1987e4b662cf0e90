/*
 * Compares strings in a locale-aware natural order. Runs of digits compare as numbers, with extra
 * leading zeros only breaking ties. Runs of letters compare as whole words through a Collator's
 * CollationKeys, which are cached per word. Any other character compares by its lowercase value.
 * checkCollator runs before every comparison so that the collator, its key cache and the grouping
 * separator are in place before cachingLocalizedNaturalCompare reads them. main sorts a shuffled
 * fixed list and exits with status 1 if the result differs from the listed order.
 */
package com.dalteren.util;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This string comparator allocates a (non-trivial amount of) memory and offers
 * improved performance.
 */
public class CachingStringComparator extends StringComparator {
  /**
   * Keyed by word text; it is emptied only when checkCollator builds a new collator, so it grows
   * with every distinct word compared until then.
   */
  private final Map<String, CollationKey> collationKeys = new HashMap<String, CollationKey>(100);

  private Locale currentLocale;

  private Collator collator;

  /**
   * Passed to isNumber so that the locale's grouping character is accepted where a number is
   * tested.
   */
  private char groupSeparator;

  @Override
  protected int compare(char[] aChars, int aStart, int aEnd, char[] bChars,
                        int bStart, int bEnd) {
    checkCollator();

    int cmp;
    if (collator != null)
      cmp = cachingLocalizedNaturalCompare(aChars, aStart, aEnd, bChars, bStart, bEnd);
    else
      cmp = super.compare(aChars, aStart, aEnd, bChars, bStart, bEnd);

    return cmp;
  }

  /**
   * Check the Locale to see if it has changed, and if the values should be recreated.
   */
  protected void checkCollator() {
    // The decision below uses the collator captured here, not the field as changed by the locale
    // test.
    Collator currentCollator = collator;
    if (currentCollator != null) {
      Locale newLocale = Locale.getDefault();
      if (!newLocale.equals(currentLocale))
        collator = null;
    }

    if (currentCollator == null) {
      currentLocale = Locale.getDefault();
      collator = Collator.getInstance(currentLocale);
      collationKeys.clear();
      // SECONDARY strength makes accent differences count while case differences do not.
      collator.setStrength(Collator.SECONDARY);
      groupSeparator = getGroupingSeparator();
    }
  }

  private CollationKey getCollationKey(String str) {
    CollationKey key = collationKeys.get(str);
    if (key == null) {
      key = collator.getCollationKey(str);
      collationKeys.put(str, key);
    }
    return key;
  }

  private int cachingLocalizedNaturalCompare(char[] aChars, int aStart,
                                             int aEnd, char[] bChars,
                                             int bStart, int bEnd) {
    int result = 0;
    if (aChars != null && bChars != null) {
      // a starts at i. b at j.
      char aChar, bChar;
      int aSpace, aZero, bZero, bSpace;
      // compareRight fills these slots; the code below uses them as the positions where each
      // number ended.
      final int j2[] = new int[2];
      int i = aStart;
      int j = bStart;
      aSpace = bSpace = aZero = bZero = 0;
      while (result == 0) {
        aZero = bZero = aSpace = bSpace = 0;
        aChar = getChar(aChars, i, aEnd);
        bChar = getChar(bChars, j, bEnd);
        // Skip spaces
        while (aChar > 0 && Character.isWhitespace(aChar)) {
          aSpace++;
          i++;
          aChar = getChar(aChars, i, aEnd);
        }
        while (bChar > 0 && Character.isWhitespace(bChar)) {
          bSpace++;
          j++;
          bChar = getChar(bChars, j, bEnd);
        }

        // If we have no more characters, exit.
        if (aChar == 0 && bChar == 0) {
          result = aSpace - bSpace;
          if (result == 0)
            result = aEnd - bEnd;

          return result;
        }

        bZero = aZero = 0;

        // Process consecutive 0-s
        while (aChar == '0') {
          aZero++;
          aChar = getChar(aChars, ++i, aEnd);
        }
        while (bChar == '0') {
          bZero++;
          bChar = getChar(bChars, ++j, bEnd);
        }

        // For "000def", aZero is 3 and 'd' is not a digit, so the index steps back to the last
        // zero and compares it as the number 0, with aZero reduced to 2.
        if (aZero > 0) {
          if (aChar == 0)
            aChar = '0';  // We have a value like 0000!
          else if (!isNumber(aChar, groupSeparator)) {
            aChar = '0';
            i--;
            aZero--;
          }
        }
        if (bZero > 0) {
          if (bChar == 0)
            bChar = '0';  // We have a value like 0000!
          else if (!isNumber(bChar, groupSeparator)) {
            bChar = '0';
            j--;
            bZero--;
          }
        }

        if (isNumber(aChar, groupSeparator)) {
          if (isNumber(bChar, groupSeparator)) {
            if ((result = compareRight(aChars, i, aEnd, bChars, j, bEnd, j2)) == 0) {
              result = aZero - bZero;
              if (result == 0) {
                i = j2[0] - 1;
                j = j2[1] - 1;
              }
            }
          }
          else if(bChar != 0)
            result = -1;
          else
            result = aChar;
        } else if (aChar != 0 && isNumber(bChar, groupSeparator)) {
          result = 1;
        } else if (bChar > 0 && aChar > 0 && bSpace != aSpace) {
          result = (bSpace - aSpace);
        } else if (Character.isLetter(aChar) && Character.isLetter(bChar) &&
                   collator != null) {
          int k, l;
          aZero = bZero = 0;
          k = i;
          l = j;
          while (Character.isLetter(aChar)) {
            aZero++;
            aChar = getChar(aChars, ++i, aEnd);
          }
          while (Character.isLetter(bChar)) {
            bZero++;
            bChar = getChar(bChars, ++j, bEnd);
          }
          String cmpa = new String(aChars, k, aZero);
          String cmpb = new String(bChars, l, bZero);
          CollationKey ck1 = getCollationKey(cmpa);
          CollationKey ck2 = getCollationKey(cmpb);
          result = ck1.compareTo(ck2);
          if (result == 0) {
            // Step back so the increment below lands on the first character after the words
            i--;
            j--;
          }
        }
        else
          result = Character.toLowerCase(aChar) - Character.toLowerCase(bChar);
        // Moves both indexes past the token just compared to start the next round.
        i++;
        j++;
      }
    } /* End if a != null && b != null */
    else if (aChars == null)
      result = 1;
    else
      result = -1;

    return result;
  }

  public static void main(String[] args) {
    String strs[] = {
        "0", "00", "000", "000def", "1-1", "1-001", "1-2", "1-02", "1-20", "01", "01-1", "01-01", "01-02", "01-3",
        "2", "02", "0002", "10-20", "900", "9000",
        "[Vlan-Unaware]", "abc", "def", "default", "fred", "jane",
        "p i c 5 ", "pic01", "pic2", "pic02", "pic02a", "pic3", "pic4", "pic 4", "pic 4 else", "pic 5", "pic 5",
        "pic 5 something", "pic05", "pic 6", "pic   7",
        "pic100", "pic100a", "pic120", "pic121", "pic02000",
        "pics", "tom", "Untitled", "Untitled 5",
        "v3177a78", "v3177a88", "v3177c88", "v3177c88",
        "Vlan 2", "x2-g8", "x2-y7", "x2-y08", "x8-y8",
        "x28-23", "x28-24",
        "z z z", "z zz", "zz z", "zzz",
 };

    String[] expecteds = new String[strs.length];
    System.arraycopy(strs, 0, expecteds, 0, strs.length);

    List<String> strings = Arrays.asList(strs);
    // Arrays.asList writes through to strs, so the copy made above is the only record of the
    // expected order.
    Collections.shuffle(strings);
    System.out.println("Shuffled: " + strings);
    Object[] a = strings.toArray();

    Arrays.sort(a, new CachingStringComparator());

    System.out.println("Sorted:   " + Arrays.asList(a));

    // The exit status of 1 lets a script detect a wrong ordering.
    if (!Arrays.equals(expecteds, a)) {
      System.out.println("!=");
      System.out.println("Original: " + Arrays.asList(expecteds));
      System.exit(1);
    }
  }
}
