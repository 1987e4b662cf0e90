/*
 * Looks up installed font family names and builds fonts from attribute maps.
 */
package com.dalteren;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.text.AttributedCharacterIterator;
import java.util.Arrays;
import java.util.Map;

public class FontCache {

   public static final String[] availableFontFamilyNames;

   static
   {
      availableFontFamilyNames =
         GraphicsEnvironment
            .getLocalGraphicsEnvironment()
               .getAvailableFontFamilyNames();
      // Sorted once at class load so isAvailable can use binary search; a family must match an
      // installed name exactly, including case.
      Arrays.sort(availableFontFamilyNames);
   }

   private FontCache()
   {}
   
   public static final boolean isAvailable(String family)
   {
      return (Arrays.binarySearch(availableFontFamilyNames, family) >= 0);
   }

   public static final Font getFont(Map<? extends AttributedCharacterIterator.Attribute, ?> attributes,
         Font defaultFont)
   {
      return Font.getFont(attributes);
   }

}
