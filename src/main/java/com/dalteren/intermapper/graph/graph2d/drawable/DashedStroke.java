/*
 * BasicStroke that hands the outlining of Ants shapes to the shape itself, with the dash phase
 * truncated to int; any other shape gets the standard BasicStroke outline through
 * createStrokedShapeImpl.
 */
package com.dalteren.intermapper.graph.graph2d.drawable;

import java.awt.BasicStroke;
import java.awt.Shape;

public class DashedStroke extends BasicStroke implements CachingStroke {
    /**
     * Kept so getDashArray returns this same array rather than BasicStroke's copy.
     */
    protected final float[] dash;

    /**
     * @see   BasicStroke#BasicStroke(float, int, int, float, float[], float)
     */
    public DashedStroke(float width, int cap, int join, float miterlimit, float[] dash, float dash_phase) {
        super(width, cap, join, miterlimit, dash, dash_phase); this.dash = dash;
    }

    /**
     * @see   BasicStroke#getDashArray()
     */
    @Override public float[] getDashArray() { return dash; }

    @Override
    public Shape createStrokedShape(Shape s) {
        if (s instanceof Ants) return ((Ants)s).getStrokedShape(s, this, (int)getDashPhase());
        else return createStrokedShapeImpl(s);
    }

    /**
     * @see   BasicStroke#createStrokedShape(Shape)
     */
    @Override
    public Shape createStrokedShapeImpl(Shape s) {
        // Delegates to the standard BasicStroke outline.
        return super.createStrokedShape(s);
    }
}
