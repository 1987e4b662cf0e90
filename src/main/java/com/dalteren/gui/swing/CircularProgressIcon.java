/*
 * Paints a spinner as a square Swing icon: a ring of rounded bars whose colors step from
 * primaryColor toward secondaryColor. The bar geometry is worked out from size and numSegments on
 * every paint. incrementProgress advances firstSegment, which rotates where the lightest bar is
 * drawn. A caller that increments and repaints on a timer therefore makes the ring spin. Size and
 * segment count are clamped to at least 9 pixels and 3 bars.
 */
package com.dalteren.gui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;


public final class CircularProgressIcon implements Icon
{
    /**
     * The inner radius is size / 4.5, and each bar is 1.25 times that long. At the default size of
     * 32 the inner radius is about 7.11 and bars are 8 pixels long.
     */
    private static final double RECT_SIZE_RATIO = 1.25;
    private static final double RECT_SIZE_TERM = 4.5;
    private static final double TWO_PI = Math.PI * 2;

    // In cases where we don't have many pixels for page elements, try to approximate
    // the original angle between progress indicator elements.
    private static final double MIN_SEGMENT_WIDTH_FACTOR = Math.PI / 6;
    
    private static final int MIN_WIDTH = 9;

    private int size = 32;
    private int numSegments = 10;

    private Color primaryColor = Color.lightGray;
    private Color secondaryColor = Color.darkGray;
    private int firstSegment = 0;

    //--------------------------------------------------------------------------------------------------------------

    public CircularProgressIcon(int diameter)
    {
        setSize(diameter);
    }

    public CircularProgressIcon(int diameter, int numSeg)
    {
        this(diameter);
        setNumSegments(numSeg);
    }

    //--------------------------------------------------------------------------------------------------------------

    public void setSize(int diameter)
    {
        // Diameters below MIN_WIDTH are raised to it, so a zero or negative size still paints a
        // 9-pixel icon.
        if (diameter < MIN_WIDTH)  diameter = MIN_WIDTH;
        if (this.size != diameter)
        {
            this.size = diameter;
        }
    }

    public void incrementProgress()
    {
        ++firstSegment;
        if (firstSegment >= numSegments)  firstSegment = 0;
    }

    public void setNumSegments(int numSegs)
    {
        if (numSegs < 3)  numSegs = 3;
        if (this.numSegments != numSegs)
        {
            this.numSegments = numSegs;
        }
    }

    public void setPrimaryColor(Color c)
    {
        if (!primaryColor.equals(c))  primaryColor = c;
    }

    public void setSecondaryColor(Color c)
    {
        if (!secondaryColor.equals(c))  secondaryColor = c;
    }

    //--------------------------------------------------------------------------------------------------------------

    public int getIconWidth()  {  return size;  }

    public int getIconHeight()  {  return size;  }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        // Sizes and positions...
        double innerRadius = (double)size / RECT_SIZE_TERM;
        int rectLength = (int)(RECT_SIZE_RATIO * innerRadius);

        double rotation = TWO_PI / numSegments;
        double arcLength = innerRadius;
        // Bars are as wide as an arc of the inner radius. With 12 or more segments the arc spans
        // one segment's angle; with fewer it is fixed at 30 degrees, so bars don't grow wide. Size
        // 32 with 10 segments gives 7.11 * 0.524 = 3.72, floored to a 3-pixel bar.
        if (numSegments < 12)  arcLength *= MIN_SEGMENT_WIDTH_FACTOR;
        else  arcLength *= rotation;

        int rectHeight = (int)Math.floor(arcLength);
        int cornerDiameter = rectHeight;
        int halfRectHeight = rectHeight / 2;

        int halfSize = size / 2;

        // Save existing color and move origin to center...
        Color originalColor = g.getColor();
        g.translate(x + halfSize, y + halfSize);

        // Set up antialiasing for smooth rounded corners...
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Current Color (rotating through shades)...
        Color color = primaryColor;
        g2.setColor(color);

        // Steps for each RGB...
        int rStep = (secondaryColor.getRed() - primaryColor.getRed()) / numSegments;
        int gStep = (secondaryColor.getGreen() - primaryColor.getGreen()) / numSegments;
        int bStep = (secondaryColor.getBlue() - primaryColor.getBlue()) / numSegments;

        double initialRotation = 0;
        if (firstSegment != 0)
        {
            // Pre-rotating by firstSegment bars shifts the lightest bar one position per
            // incrementProgress call.
            initialRotation = firstSegment * rotation;
            g2.rotate(initialRotation);
        }

        // Initial start of the segment, relative to new origin & rotation...
        int segX = -halfRectHeight;
        // With the origin at the center, each bar runs from the outer edge at -halfSize inward by
        // rectLength, centered on the vertical axis. Each rotation moves it to the next slot.
        int segY = -halfSize;
        int segW = rectHeight;
        int segH = rectLength;

        for (int i = 0; i < numSegments; ++i)
        {
            g2.fillRoundRect(segX, segY, segW, segH, cornerDiameter, cornerDiameter);
            g2.rotate(rotation);

            // Calculate the next color after each segment...
            if (!secondaryColor.equals(color))
            {
                color = new Color(color.getRed() + rStep, color.getGreen() + gStep,
                                  color.getBlue() + bStep);
                g.setColor(color);
            }
        }

        // The loop's rotations add up to a full turn, so only the initial rotation and the
        // translation need undoing. This hands the caller's Graphics back with its transform and
        // color restored.
        if (firstSegment != 0)  g2.rotate(-initialRotation);
        g2.translate(-(x + halfSize), -(y + halfSize));
        g2.setColor(originalColor);
    }

    //--------------------------------------------------------------------------------------------------------------

    public static void main(String[] args)
    {
        JFrame frame = new JFrame("CircularProgressIcon Test");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        CircularProgressIcon icon = new CircularProgressIcon(256, 12);
        JLabel label = new JLabel(icon);
        Container contentPane = frame.getContentPane();
        contentPane.add(label);
        frame.pack();
        frame.setVisible(true);
    }
}
