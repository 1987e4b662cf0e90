/*
 * Turns a vertical JScrollBar into a chart value axis. It keeps its own double min/max range apart
 * from the scrollbar's int model, along with label, unit prefix, scale, justification and
 * signedness settings, and each of these setters fires a property change. Painting, layout and the
 * vertical inset are handed to VerticalAxisUI, which several methods reach by casting getUI(). A
 * nested listener keeps a rotated JLabel child in step with the label, prefix and foreground.
 * Color notifications go either to the tick color or to the foreground.
 */
package com.dalteren.intermapper.chart;

import com.dalteren.CUtils;
import com.dalteren.gui.swing.VerticalLabelUI;
import com.dalteren.intermapper.graph.graph2d.ColorListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.Scrollable;

/**
 * <p>This class represents a vertical axis.  This axis is a scrollbar.</p>
 *
 * @see VerticalAxisUI
 */
public final class VerticalAxis extends JScrollBar
    implements ColorListener, Scrollable {

    /**
     * Codes for setSignedUnsigned; getSignedUnsignedAsString maps them to names and reports any
     * other int as "signed".
     */
    public static final int SIGNED   = 0;
    public static final int UNSIGNED = 1;
    public static final int MIXED    = 2;

    /**
     * Parallel arrays, so PREFIXES[i] pairs with EXPONENTS[i]: getPrefixExponent("k") returns 3
     * and getPrefixExponent("") returns 0, and both arrays must keep the same length and order.
     */
    public static final String[] PREFIXES = { "G",  "M",  "k",  "h",  "da", "",  "d",  "c",  "m",  "u",  "n",  "p"  };
    public static final int[]    EXPONENTS = { 9,    6,    3,    2,    1,    0,   -1,   -2,   -3,   -6,   -9,   -12  };


    /**
     * The constructor matches RIGHT against the axis id, and setScale falls back to LINEAR.
     */
    public static final String RIGHT   = "right",
                               LEFT    = "left",
                               LINEAR  = "linear",
                               LOG_10  = "log10";

    /**
     * Id of this axis.
     */
    private final Object id;

    /**
     * The renderer for the label property.
     */
    private final JLabel labelRenderer;


    /**
     * Raw label; getLabel turns null into "".
     */
    private String label;

    /**
     * Prefix to use with this label.
     */
    private String prefix;


    /**
     * setScale stores scale trimmed, lower-cased and interned, and it stays null until setScale is
     * first called.
     */
    private String  scale;
    private boolean leftJustified;
    private boolean autoAdjust;
    private int     signedUnsigned;

    /**
     * Color to paint the ticks.
     */
    private Color tickColor;

    /**
     * Minimum width of the axis.
     */
    private int minimumWidth;

    /**
     * Double range kept apart from the scrollbar's int model; it backs getMaximumF, getMinimumF
     * and getImpliedDecPlaces, not getMaximum or getMinimum.
     */
    private double maximum;
    private double minimum;


    /**
     * Constructor.
     */
    public VerticalAxis(Object id, double min, double max) {
        super(JScrollBar.VERTICAL);

        this.id = id;
        // These fire before labelRenderer exists and before the LabelListener is registered, so no
        // listener in this class reacts to them.
        setMinimum(min);
        setMaximum(max);

        // An id whose string form equals "right" ignoring case passes true to setLeftJustified and
        // gets the clockwise label UI; any other id, including null (String.valueOf gives "null"),
        // passes false and gets counter-clockwise.
        boolean isRight = RIGHT.equalsIgnoreCase(String.valueOf(id));
            setLeftJustified( isRight );

        labelRenderer = new JLabel("");
            labelRenderer.setUI(isRight ?
                                VerticalLabelUI.CW :
                                VerticalLabelUI.CCW);

        // The listener registers itself in its own constructor, so no reference is kept; it must
        // be built after labelRenderer is assigned because it writes to it.
        new LabelListener();


        // The label is a child component, placed by VerticalAxisUI.doLayout through layout().
        add(labelRenderer);
    }



    public void addNotify() {
        super.addNotify();

        // label labelRenderer font adjust
        Font f = labelRenderer.getFont();
            // A label without its own font takes the axis font, then becomes bold; on Mac it is
            // also 2.5 points smaller, so 13 becomes bold 10.5.
            if (f == null) {
                // inherit
                f = getFont();
            }
            
            if (f != null) {
                float sz = f.getSize();

                if (CUtils.isMac) sz -= 2.5f;

                f = f.deriveFont(Font.BOLD, sz);
                labelRenderer.setFont(f);
            }

        // On Mac the axis font itself is forced to 9 points; elsewhere it is left as is.
        f = getFont();
        if (f != null) {
            if (CUtils.isMac) {
                f = f.deriveFont(9.0f);
                setFont(f);
            }
        }
    }



    /**
     * Updates the UI.
     */
    public void updateUI() {
        // Installs VerticalAxisUI directly instead of looking one up by getUIClassID.
        setUI( VerticalAxisUI.createUI(this) );
    }

    /**
     * The class that manages the UI.
     */
    public String getUIClassID() {
        return "VerticalAxisUI";
    }


    public void setMaximum(double max) {
        // The old double value goes into the event so listeners see the previous range end.
        double old = getMaximumF();
        maximum = max;
        firePropertyChange("maximum", old, maximum);
    }


    public void setMinimum(double min) {
        double old = getMinimumF();
        minimum = min;
        firePropertyChange("minimum", old, minimum);
    }

    public double getMaximumF() {
        return maximum;
    }


    public double getMinimumF() {
        return minimum;
    }


    /**
     * The value is pinned to the int model minimum and setValue does nothing, while
     * getVisibleAmount spans maximum minus minimum, so the extent always covers the whole int
     * range.
     */
    public int getValue() {
        return getMinimum();
    }


    public void setValue(int value) {
    }


    public int getVisibleAmount() {
        return getMaximum() - getMinimum();
    }


    public void setVisibleAmount(int extent) {
    }


    public void setOrientation(int orientation) {
        // Any orientation but VERTICAL is rejected with an exception.
        if (orientation != JScrollBar.VERTICAL) throw new IllegalArgumentException("VerticalAxis is only allowed to be in the VERTICAL orientation!");
        super.setOrientation(orientation);
    }



    public Object getID() {
        return id;
    }




    /**
     * Sets whether this axis is left justified.
     */
    public void setLeftJustified(boolean left) {
        boolean old = isLeftJustified();
        leftJustified = left;
        firePropertyChange("leftjustified", old, leftJustified);
    }



    /**
     * Returns <code>true</code> if this axis is left justified.
     */
    public boolean isLeftJustified() {
        return leftJustified;
    }




    /**
     * If <code>true</code>, the axis is allowed to adjust its min/max value.
     */
    public void setAutoAdjust(boolean adjust) {
        boolean old = isAutoAdjust();
        autoAdjust = adjust;
        firePropertyChange("autoadjust", old, autoAdjust);
    }



    public boolean isAutoAdjust() {
        return autoAdjust;
    }




    /**
     * No range check; values other than SIGNED, UNSIGNED and MIXED are stored as given.
     */
    public void setSignedUnsigned(int signed) {
        int old = getSignedUnsigned();
        signedUnsigned = signed;
        firePropertyChange("signedunsigned", old, signed);
    }


    /**
     * Returns this axis' signed/unsigned value.<br>
     * The legal values are:<br>
     * <ul>
     *  <li>{@link VerticalAxis#SIGNED}
     *  <li>{@link VerticalAxis#UNSIGNED}
     *  <li>{@link VerticalAxis#MIXED}
     * </ul>
     */
    public int getSignedUnsigned() {
        return signedUnsigned;
    }


    public static String getSignedUnsignedAsString(int signed) {
        switch (signed) {
            case SIGNED   : return "signed";
            case UNSIGNED : return "unsigned";
            case MIXED    : return "mixed";
            default       : return "signed";
        }
    }


    public void       setLabel(String label)   {
        String old = getLabel();
        this.label = label;
        firePropertyChange("label", old, label);
        // Revalidates because the LabelListener may have just changed the label text and so its
        // size.
        revalidate();
    }


    public String     getLabel() {
        return (label != null) ? label : "";
    }



    public void       setPrefix(String pre)   {
        String old = getPrefix();
        prefix = pre;
        String now = getPrefix();

        // Compares the normalised values, so going from null to "" fires nothing; the reference
        // check skips equals for identical strings.
        if (old != now && (old == null || !old.equals(now))) {
            firePropertyChange("prefix", old, now);
            revalidate();
        }
    }


    public String     getPrefix() {
        return (prefix != null) ? prefix : "";
    }


    /**
     * A null or unknown prefix gives 0, the same as the empty prefix; matching is case-sensitive,
     * so "K" is not "k".
     */
    public static final int getPrefixExponent(String prefix) {
        if (prefix != null) {
            final int len = EXPONENTS.length;
            for(int i = 0; i < len; i++) {
                if (prefix.equals(PREFIXES[i])) return EXPONENTS[i];
            }
        }
        return 0;
    }


    public void setScale(String scale) {
        String old = getScale();

        if (scale != null) {
            scale = scale.trim();
        }

        // Null or blank input becomes LINEAR; the stored value is lower-cased and interned, so "
        // Log10 " is stored as the same instance as LOG_10, while the event carries the trimmed
        // text before lower-casing.
        if ((scale == null) || (scale.length() == 0)) {
            scale = LINEAR;
        }

        this.scale = scale.toLowerCase().intern();
        firePropertyChange("scale", old, scale);
    }


    public String getScale() {
        return this.scale;
    }


    public int getExponent() {
        int exp = getPrefixExponent( getPrefix() );
        int decplaces = getImpliedDecPlaces();
        // The prefix exponent is clamped to 0..9 before the decimal places are added: "M" on a
        // range of 0..50 gives 6 + 2 = 8, and "m" (-3) gives 0 + 2 = 2.
        return Math.max(0, Math.min(exp, 9)) + decplaces;
    }


    public int getImpliedDecPlaces() {
        int decPlaces = 0;
        // Both ends are truncated to long and the larger one is used (min when min >= max); up to
        // 100 gives two places, up to 1000 one, above that none, so 99.9 gives 2, 1000.5 gives 1,
        // and -500..-10 uses -10 and gives 2.
        long max = (long)getMaximumF();
        long min = (long)getMinimumF();
        long highest_value;
        if (min < max) {
            highest_value = max;
        } else {
            highest_value = min;
        }

        if (highest_value <= 100) {
            decPlaces = 2;
        } else if (highest_value <= 1000) {
            decPlaces = 1;
        } 

        return decPlaces;
    }


    public void setTicks(int ticks) {
        // Tick and sub-tick spacing live in the scrollbar's block and unit increments, which the
        // Scrollable methods also return.
        setBlockIncrement(ticks);
    }


    public int getTicks() {
        return getBlockIncrement();
    }


    public void setSubTicks(int ticks) {
        setUnitIncrement(ticks);
    }


    public int getSubTicks() {
        return getUnitIncrement();
    }



    /**
     * Sets the color to paint the ticks.
     */
    public void  setTickColor(Color c) {
        // A null color is always stored with a repaint; any other color only when it differs from
        // the current one.
        if (c == null || !c.equals(tickColor)) {
            tickColor = c;
            repaint();
        }
    }


    /**
     * Returns the color that the ticks will be painted.
     */
    public Color getTickColor() {
        return tickColor;
    }



    public void setMinimumWidth(int w) {
        // Only raises the width that getPreferredSize and getMinimumSize report; nothing is
        // revalidated here.
        minimumWidth = w;
    }


    public int getVerticalInset() {
        // Like paintRules and layout, this casts getUI() and so needs the VerticalAxisUI that
        // updateUI installs.
        return ((VerticalAxisUI)getUI()).getVerticalInset();
    }


    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();

        if (size.width < minimumWidth) {
            size.width = minimumWidth;
        }

        return size;
    }


    public Dimension getMinimumSize() {
        Dimension size = super.getMinimumSize();

        if (size.width < minimumWidth) {
            size.width = minimumWidth;
        }

        return size;
    }


    /**
     * Lets another component have the UI draw this axis' rules in color c between the x positions
     * left and right.
     */
    public void paintRules(Graphics g, Color c, int left, int right) {
        ((VerticalAxisUI)getUI()).paintRules(g, this, c, left, right);
    }


    public void colorChanged(Object key, Color newColor) {
        // Only the StripChart.FRAME_COLOR key recolors the ticks; any other key, null included,
        // sets the foreground, which the LabelListener then copies to the label.
        if (key != null && key.equals(StripChart.FRAME_COLOR)) {
            setTickColor(newColor);

        } else {
            setForeground(newColor);
        }
    }


    public void doLayout() {
        // Both entry points end in VerticalAxisUI.doLayout, which also lays out the child label.
        layout();
    }


    /**
     * @deprecated call {@link #doLayout}.
     */
    @Deprecated
    public void layout() {
        ((VerticalAxisUI)getUI()).doLayout(this);
    }


    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }


    public int getScrollableUnitIncrement(Rectangle visibleRect, int orient, int direction) {
        return getUnitIncrement(direction);
    }


    public int getScrollableBlockIncrement(Rectangle visibleRect, int orient, int direction) {
        return getBlockIncrement(direction);
    }


    public boolean getScrollableTracksViewportWidth() {
        // Tracking both viewport dimensions makes a scroll pane size the axis to the viewport
        // instead of scrolling it.
        return true;
    }


    public boolean getScrollableTracksViewportHeight() {
        return true;
    }


    protected JLabel getLabelRenderer() {
        return labelRenderer;
    }


    //--------------------------------------------------------------------------------
    // inner-class
    //--------------------------------------------------------------------------------
    
    private class LabelListener implements PropertyChangeListener {
        LabelListener() {
            // Only these three properties are watched; minimum and maximum changes do not rebuild
            // the label text.
            addPropertyChangeListener("label", this);
            addPropertyChangeListener("prefix", this);
            addPropertyChangeListener("foreground", this);
        }

        public void propertyChange(PropertyChangeEvent evt) {
            if ("foreground".equals(evt.getPropertyName())) {
                // Foreground goes straight to the label; a label or prefix change rebuilds the
                // text as prefix, space, label.
                labelRenderer.setForeground( getForeground() );
                repaint();

            } else {
                String label = getLabel();
                // A blank label leaves the old text in place instead of clearing it.
                if (label != null && label.trim().length() > 0) {
                    String prefix = getPrefix();
                    // With prefix "k" and label "bits/s" this gives "k bits/s"; an empty prefix
                    // leaves a leading space.
                    label = new String(new StringBuilder(label.length() + prefix.length() + 1).append(prefix).append(' ').append(label));
                    // Text is set and the axis revalidated only when the result differs from what
                    // is shown.
                    if (!label.equals(labelRenderer.getText())) {
                        labelRenderer.setText(label);
                        revalidate();
                    }
                }
            }
        }
    }
}
