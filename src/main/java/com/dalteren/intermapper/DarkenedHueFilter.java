/*
 * Pixel filter that keeps only each pixel's strongest color channel at 70 percent, zeroes the
 * other two and keeps alpha, then passes the result on to HueFilter.
 */
package com.dalteren.intermapper;

import com.dalteren.gui.image.HueFilter;

import java.awt.Color;

class DarkenedHueFilter extends HueFilter
{
    DarkenedHueFilter(Color color)
    {
        super(color);
    }
    
    @Override
    public int filterRGB(int x, int y, int rgba)
    {
        int r = (rgba >> 16) & 0xff;
        int g = (rgba >> 8) & 0xff;
        int b = rgba & 0xff;
        // Ties go to the later channel: r equal to g lets green or blue win. Example: r=200,
        // g=100, b=50 gives r=140, g=0, b=0.
        if (r > g) {
            g = 0;
            if (r > b) {
                r = (int) (r * .7);
                b = 0;
            } else {
                b = (int) (b * .7);
                r = 0;
            }
        } else {
            r = 0;
            if (g > b) {
                g = (int) (g * .7);
                b = 0;
            } else {
                b = (int) (b * .7);
                g = 0;
            }
        }
        return super.filterRGB(x, y, (rgba & 0xff000000) | (r << 16)
                | (g << 8) | b);
    }
}
