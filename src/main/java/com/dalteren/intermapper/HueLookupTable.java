package com.dalteren.intermapper;

import java.awt.Color;
import java.awt.image.LookupTable;

/**
 * Recolors pixels to the hue and saturation of one color while keeping each pixel's brightness,
 * taken as its largest of r, g and b. Pixels have four components, and alpha passes through
 * unchanged.
 */
class HueLookupTable extends LookupTable {

  private static final int GRAY_HUE = -1;
  private final int hueType;
  private final float tFactor;
  private final float qFactor;
  private final float pFactor;

  protected HueLookupTable(Color color) {
    super(0, 4);
    float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
    float hue = hsb[0];
    float saturation = hsb[1];
    // A nearly unsaturated color is treated as gray, so every pixel becomes its brightness in all
    // three channels.
    if (saturation < 0.01f) {
      hueType = GRAY_HUE;
      tFactor = 0.0f;
      qFactor = 0.0f;
      pFactor = 0.0f;
    }
    else {
      //figure out the fractional hue
      hue -= (int)hue;
      //now convert to sector specifier from 0 to 5
      hue *= 6;
      //figure out the sector type (0 to 5)
      hueType = (int)hue;
      //now set the hue remainder (0 to 1)
      hue -= hueType;
      //right then, let's precompute a few factors here. all of these depend on saturation
      //and hue remainder, which is now hue, essentially
      pFactor = 1 - saturation;
      // Example: saturation 1 and hue remainder 0.25 give q 0.75 and t 0.25.
      qFactor = 1 - (saturation * hue);
      tFactor = 1 - (saturation * (1 - hue));
    }
  }


  /**
   * src must hold at least four components, with alpha at index 3. A null dest gets a new array.
   */
  public int[] lookupPixel(int[] src, int[] dest) {
    int r = src[0];
    int g = src[1];
    int b = src[2];
    //pick the greatest
    int bright = r > g ? r : g;
    if (b > bright) {
      bright = b;
    }
    if (hueType == GRAY_HUE) {
      r = g = b = bright;
    }
    else {
      //contains brightness multiplied by factors above, plus 0.5 rounding factor
      int p = (int)((float)bright * pFactor + 0.5f);
      int q = (int)((float)bright * qFactor + 0.5f);
      int t = (int)((float)bright * tFactor + 0.5f);
      // Standard HSB-to-RGB sector table, with the pixel's brightness as the value.
      switch (hueType) {
        case 0:
          r = bright;
          g = t;
          b = p;
          break;
        case 1:
          r = q;
          g = bright;
          b = p;
          break;
        case 2:
          r = p;
          g = bright;
          b = t;
          break;
        case 3:
          r = p;
          g = q;
          b = bright;
          break;
        case 4:
          r = t;
          g = p;
          b = bright;
          break;
        case 5:
          r = bright;
          g = p;
          b = q;
          break;
      }
    }
    if (dest == null) {
      dest = new int[getNumComponents()];
    }
    dest[0] = r;
    dest[1] = g;
    dest[2] = b;
    dest[3] = src[3];//copy over alpha thingy
    return dest;
  }


}
