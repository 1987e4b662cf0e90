/*
 * Draws an animated dashed line by acting as its own PathIterator. reset puts the start at the
 * (x2,y2) end, shifted by the factory's current offset. next steps toward (x1,y1) along the axis
 * the line is steeper on, alternating foreground dashes (SEG_LINETO) with skipped gaps
 * (SEG_MOVETO), and currentSegment reports each point through the optional path transform.
 * invalidate must run after the endpoints change to pick axis, direction and slope, and
 * setStyle/checkDashes turn the style's lengths into signed per-step deltas. getShape caches the
 * result per offset, while paint and erase alternate through lastAnts.
 */
package com.dalteren.intermapper.graph.graph2d.drawable;

import com.dalteren.CDebug;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * @see   Ants
 * @see   Ants#Ants(ColorDefinitions, Point, Point, int)
 */
public class DashedIteratorAnts extends Ants {
    /**
     * Both debug switches below compare against this value, so while it is 0 they are false.
     */
    private static final int INVALID_FLAG = 0;

    private static final boolean DEBUG_PATHS = INVALID_FLAG != 0; // <- Change "INVALID_FLAG" to enable.
    private static final boolean USE_ASSERTS = INVALID_FLAG != 0; // <- Change "INVALID_FLAG" to enable.

    /**
     * coord1 is the current position on the major (iteration) axis and coord2 the matching
     * position on the other axis; currentSegment swaps them into x/y order when useY is set.
     */
    private float coord1;
    private float coord2;
    /**
     * The minor coordinate is a linear function of the major one, coord2 = slope * coord1 +
     * intercept; along y these hold the inverted line, and a vertical line uses slope 0 with
     * coord2 pinned to x1.
     */
    private float slope;
    private float intercept;
    /**
     * Dash and gap lengths of the current style, negated when the major coordinate decreases so
     * every step moves toward limit.
     */
    private float fg;
    private float bg;
    /**
     * Per-step increments filled by checkDashes: _1 on the major axis, _2 on the minor axis (slope
     * times _1).
     */
    private float fgDelta_1;
    private float fgDelta_2;
    private float bgDelta_1;
    private float bgDelta_2;
    /**
     * Major-axis coordinate of (x1,y1), where iteration stops.
     */
    private int limit;
    /**
     * Shortened length of a dash cut by the animation offset; reset sets it and next uses it once
     * while first is set.
     */
    private int firstLine;
    /**
     * Two parallel lines drawn by erase; getErasingShape appends to it in place and
     * invalidateShapeCache empties it.
     */
    private final Path2D erasingShape = new Path2D.Float(Path2D.WIND_EVEN_ODD, 4);
    /**
     * useY picks y as the major axis for steep lines; reverse means the major coordinate decreases
     * from the (x2,y2) end toward limit.
     */
    private boolean useY;
    private boolean reverse;
    /**
     * moveTo is the type of the current segment (gap end when true, dash end when false); first
     * marks that the next dash uses firstLine.
     */
    private boolean moveTo;
    private boolean isDone;
    private boolean first;
    /**
     * Scale the erasing shape was last built for; a change of more than 0.001 rebuilds it.
     */
    private float lastScale;

    /**
     * @see   Ants#Ants(ColorDefinitions, Point, Point, int)
     */
    DashedIteratorAnts(ColorDefinitions colorTable, Point sp, Point ep, int s) {
        super(colorTable, sp, ep, s); strokeKeys = null;
    }

    /**
     * @see   Ants#setLine(int, int, int, int)
     */
    @Override public void setLine(int x1, int y1, int x2, int y2) { super.setLine(x1, y1, x2, y2); invalidate(); }

    /**
     * @see   Ants#clear()
     */
    @Override public void clear() { super.invalidateShapeCache(); invalidateShapeCache(); }

    /**
     * @see   Ants#erase(Graphics, Color)
     */
    @Override public void erase(Graphics g, Color bgColor) {
        // lastAnts is set only by paint, so two erases in a row draw once, and a zero-length line
        // is neither drawn nor erased.
        if (lastAnts != null) {
            if (x1 != x2 || y1 != y2) {
                g.setColor(getBackground(bgColor));
                double scaleX = 1d, scaleY = 1d;
                AffineTransform tx = ((Graphics2D)g).getTransform();
                // The scale keeps the erase offset at half a device pixel, e.g. scale 2 gives 0.25
                // user units.
                if (tx != null) { scaleX = tx.getScaleX(); scaleY = tx.getScaleY(); }

                Shape eraseShape = getErasingShape(scaleX, scaleY);
                if (eraseShape != null) {
                    try { ((Graphics2D)g).draw(eraseShape); }
                    catch (InternalError err) {
                        Graphics2D g2 = (Graphics2D)g; AffineTransform transform = g2.getTransform();
                        CDebug.error("DashedIteratorAnts",
                            "(erase) AffineTransform = " + transform + ((transform != null) ? (" (" + transform.getType() + ")") : "") +
                            "\n\t\tline = " + (Ants)this
                        );
                        // With no transform to repair, the error is rethrown.
                        if (transform == null) throw err;

                        // The retry swaps NaN or infinite scale/shear entries for 1; the
                        // four-entry matrix carries no translation, so the new transform has none,
                        // and it stays set on the graphics afterwards.
                        double[] matrix = new double[4]; transform.getMatrix(matrix);
                        for (int i = 0; i < matrix.length; ++i) { double factor = matrix[i]; if (Double.isNaN(factor) || Double.isInfinite(factor)) matrix[i] = 1d; }

                        transform = new AffineTransform(matrix);
                        CDebug.error("DashedIteratorAnts", "(erase) Retrying with fixed transform: " + transform);
                        g2.setTransform(transform);
                        g2.draw(eraseShape);
                    }
                }
            }

            // Cleared even for a zero-length line so the next paint may draw again.
            lastAnts = null;
        }
    }

    /**
     * @see   Ants#paint(Graphics)
     */
    @Override public void paint(Graphics g) {
        // NOOP_STROKE only marks that the line is now on screen; erase clears it.
        if (lastAnts == null && (x1 != x2 || y1 != y2)) drawAnts((Graphics2D)g, lastAnts = NOOP_STROKE);
    }

    @Override
    public void drawAnts(Graphics2D g2, Stroke stroke) {
        g2.setColor(color);

       try { g2.draw(getShape());}
       catch (InternalError err) {
           AffineTransform transform = g2.getTransform();
           CDebug.error("DashedIteratorAnts",
               "AffineTransform = " + transform + ((transform != null) ? (" (" + transform.getType() + ")") : "") +
               "\n\t\tline = " + (Ants)this
           );
           if (transform == null) throw err;

           // Same recovery as in erase: non-finite matrix entries become 1 before a single retry
           // with no translation.
           double[] matrix = new double[4]; transform.getMatrix(matrix);
           for (int i = 0; i < matrix.length; ++i) { double factor = matrix[i]; if (Double.isNaN(factor) || Double.isInfinite(factor)) matrix[i] = 1d; }

           transform = new AffineTransform(matrix);
           CDebug.error("DashedIteratorAnts", "Retrying with fixed transform: " + transform);
           g2.setTransform(transform);
           g2.draw(getShape());
       }
    }

    protected Shape getShape() {
        // Paths are cached per animation offset, so each step of the march is built once while it
        // fits the cache limit below.
        int antOffset = AntsFactory.getOffset(); Path2D shape = (Path2D)getShape(antOffset);
        if (shape == null) {
            PathIterator pi = getPathIterator(null);

            // Estimate the number of path segments from the remaining span
            // and the length of one dash period.

            float space = (limit - (coord1 + firstLine));
            float delta = (bgDelta_1 + fgDelta_1);

            // Each dash period gives one move and one line. With coord1 100, limit 0, firstLine 0,
            // fg -4 and bg -3: space -100, delta -7, about 28.6 segments, so pathSize is 4 + 29 =
            // 33. A style with both lengths 0 gives an infinite or NaN value.
            float numSegments = 2 * ((space / delta));

            // Ensure this number is "usable" for an integer-cast.
            if (Float.isInfinite(numSegments) || Float.isNaN(numSegments)) numSegments = 32f;
            else {
                // Ensure this number is positive.
                if (numSegments < 0f) numSegments = -numSegments;
            }

            int pathSize = 4 + ((int)Math.ceil(numSegments));

            // Create a path sized for the expected number of segments.
            shape = new Path2D.Float(pi.getWindingRule(), pathSize);

            // Append the path without connecting it to any previous segment.
            shape.append(pi, false);

            // Save the shape IFF it can reasonably be cached.
            if (pathSize < 5000) setShape(antOffset, shape);
        }
        else if (shape.getWindingRule() != getWindingRule()) {
            // The cached shape has a different winding-rule; rebuild it.
            setAffineTransform(null); // <- Reset internal path state.
            shape.setWindingRule(getWindingRule()); // <- Set the desired winding-rule.
            shape.append((PathIterator)this, false); // <- re-build the shape.
        }

        return shape;
    }

    protected Shape getErasingShape(double scaleX, double scaleY) {
        Shape eraseShape = erasingShape;
        // The offset goes across the major axis, so it is scaled by the transform's scale on that
        // other axis: x scale when stepping along y, y scale otherwise.
        float scale = useY ? (float)scaleX : (float)scaleY;
        if (erasingShape.getWindingRule() != getWindingRule() || Math.abs(scale - lastScale) > 0.001f) {
            lastScale = scale;
            Path2D path = erasingShape; path.setWindingRule(getWindingRule());
            float xDelta = 0, yDelta = 0;
            if (useY) xDelta += (0.5f / scale);
            else yDelta += (0.5f / scale);
            // The two lines lie half a device pixel either side of the segment from (x1,y1) to
            // (x2,y2).
            path.moveTo(x2 + xDelta, y2 + yDelta); path.lineTo(x1 + xDelta, y1 + yDelta);
            path.moveTo(x1 - xDelta, y1 - yDelta); path.lineTo(x2 - xDelta, y2 - yDelta);
        }
        return eraseShape;
    }

    /**
     * @see   Ants#setStyle(int)
     */
    @Override public void setStyle(int st) {
        super.setStyle(st);
        // Until the super constructor returns, erasingShape is still null, so this guard skips
        // cache work for setStyle calls made from it.
        if (erasingShape != null) invalidateShapeCache(); // <- Ignore calls from super-class constructor.
        // Row st of AntsFactory.ants holds the dash length at 0 and the gap length at 1; both then
        // take the sign of the current direction.
        fg = AntsFactory.ants[st][0];
        bg = AntsFactory.ants[st][1];
        if (reverse) {
            if (fg != 0f) fg = -fg;
            if (bg != 0f) bg = -bg;
        }
        checkDashes(); assertDirection();
    }

    /**
     * The path iterator's transform, as Line keeps it; null for none.
     */
    private AffineTransform pathTransform;

    /**
     * reset restarts iteration here, so a new pass over the path begins with this call.
     */
    @Override
    public void setAffineTransform(AffineTransform at) { pathTransform = at; super.setAffineTransform(at); reset(); }

    /**
     * With no transform the coordinates are left as written; the double version below does the
     * same.
     */
    private void transform(float[] src, int srcOff, float[] dst, int dstOff, int numPts) {
        if (pathTransform != null) pathTransform.transform(src, srcOff, dst, dstOff, numPts);
    }

    private void transform(double[] src, int srcOff, double[] dst, int dstOff, int numPts) {
        if (pathTransform != null) pathTransform.transform(src, srcOff, dst, dstOff, numPts);
    }

    /**
     * @see   Ants#isDone()
     */
    @Override final public boolean isDone() { return isDone || style == 0; }

    /**
     * @see   Ants#next()
     */
    @Override public void next() {
        // Iteration ends once coord1 has reached the limit in the current direction.
        isDone = reverse ? (coord1 <= limit) : (coord1 >= limit);
        // Each step toggles moveTo: a move advances by the gap, a line by the dash, or by
        // firstLine for the first dash after a mid-dash offset.
        if (!isDone) {
            boolean oldMoveTo = moveTo;
            double oldCoord1 = coord1;
            double oldCoord2 = coord2;
            boolean oldFirst = first;

            float delta1, delta2;
            moveTo = !moveTo;
            if (moveTo) { delta1 = bgDelta_1; delta2 = bgDelta_2; }
            else {
                if (first) { first = false; delta1 = firstLine; delta2 = (slope * delta1); }
                else { delta1 = fgDelta_1; delta2 = fgDelta_2; }
            }

            coord1 += delta1; coord2 += delta2;
            // Overshooting snaps the point to (x1,y1), so the last segment ends exactly at the
            // endpoint and the next call sets isDone.
            if (reverse ? coord1 <= limit : coord1 >= limit) { if (useY) { coord1 = y1; coord2 = x1; } else { coord1 = x1; coord2 = y1; } }
        }
        assertDirection();
    }

    long coordCounter = 0L;
    long prevFloatCoordCounter = coordCounter - 1L;
    @Override public int currentSegment(float[] coords) {
        // isDone is also true for style 0, so such a line yields no segments at all.
        if (isDone()) throw new NoSuchElementException("line iterator out of bounds");
        // Major/minor values are put back into x/y order; useY swaps them.
        if (useY) { coords[0] = coord2; coords[1] = coord1; }
        else { coords[0] = coord1; coords[1] = coord2; }
        transform(coords, 0, coords, 0, 1);
        // reset leaves moveTo true, so every pass starts with SEG_MOVETO.
        return moveTo ? PathIterator.SEG_MOVETO : PathIterator.SEG_LINETO;
    }

    long prevDoubleCoordCounter = coordCounter - 1L;
    @Override public int currentSegment(double[] coords) {
        if (isDone()) throw new NoSuchElementException("line iterator out of bounds");
        if (useY) { coords[0] = coord2; coords[1] = coord1; }
        else { coords[0] = coord1; coords[1] = coord2; }
        transform(coords, 0, coords, 0, 1);
        return moveTo ? PathIterator.SEG_MOVETO : PathIterator.SEG_LINETO;
    }

    /**
     * @see   Ants#invalidateShapeCache()
     */
    @Override protected void invalidateShapeCache() {
        // Cached paths are emptied and kept allocated, with the winding rule back at even-odd.
        for (int i = 0; i < shapeCache.length; ++i) {
            Path2D path = (Path2D)getShape(i);
            if (path != null) {
                path.reset(); path.setWindingRule(Path2D.WIND_EVEN_ODD);
            }
        }

        erasingShape.reset(); erasingShape.setWindingRule(Path2D.WIND_EVEN_ODD);
    }

    protected void invalidate() {
        // A vertical line gets an infinite slope, which also makes useY true below.
        if (x2 == x1) { slope = Float.POSITIVE_INFINITY; intercept = 0; }
        else { slope = (float)(y2 - y1)/(x2 - x1); intercept = y1 - slope * x1; }
        // Iterate along the y-axis if the absolute value of the slope is larger than 1.

        useY = Math.abs(slope) > 1f;
        boolean newReverse;
        if (useY) {
            newReverse = y1 < y2;
            // Steep lines are turned into x = y/m - b/m: y = 2x + 4 becomes slope 0.5, intercept
            // -2.
            if (slope != Float.POSITIVE_INFINITY) { slope = 1f/slope; intercept = -intercept * slope; }
            else slope = 0f;
            limit = y1; // We should reach or exceed this y1 without
                        // passing x1 once we start iterating.
        }
        else { newReverse = x1 < x2; limit = x1; }
        // fg and bg are re-signed only when direction flips, since setStyle already signed them
        // for the current direction.
        if (newReverse != reverse) {
            reverse = newReverse;
            if (fg != 0f) fg = -fg;
            if (bg != 0f) bg = -bg;
        }
        // The deltas are rebuilt because the slope may have changed.
        checkDashes(); assertDirection();
    }

    protected void reset() {
        // The offset is applied in the direction of travel, so it is negated along with the
        // lengths when reverse is set.
        first = false; int shift = AntsFactory.getOffset();
        if (reverse) shift = -shift;
        if (useY) {
            coord1 = y2;
            if (slope == 0f) coord2 = x1;
        }
        else {
            coord1 = x2;
            if (slope == 0f) coord2 = y1;
        }

        // The comparison binds before ^, so this asks whether the offset runs past the gap in
        // either direction. Forward with fg 4, bg 3: shift 2 moves the start 2 along the gap,
        // shift 5 leaves a first dash of 2, shift 8 gives firstLine 1 and moves the start by 1.
        if (reverse ^ shift > bg) {
            firstLine = shift - (int)bg;
            if (reverse ^ firstLine > fg) {
                firstLine -= fg;
                coord1 += firstLine;
            }
            else first = true;
        }
        else coord1 += shift;

        // Horizontal lines and vertical ones (slope 0 after invalidate) keep the coord2 set above.
        if (slope != 0f) coord2 = slope * coord1 + intercept;
        moveTo = true; isDone = false;
        coordCounter = 0L; prevFloatCoordCounter = prevDoubleCoordCounter = (coordCounter - 1L);
        assertDirection();
    }

    protected void checkDashes() {
        // The minor step follows the line: a dash of 4 on slope 0.5 moves 2 across.
        fgDelta_1 = fg; fgDelta_2 = slope * fgDelta_1;
        bgDelta_1 = bg; bgDelta_2 = slope * bgDelta_1;
    }

    protected void assertDirection() {}

    /**
     * Path2D.Float that reads its own private arrays through reflection for printing and keeps a
     * copy of its previous contents.
     */
    private static class DebugPath extends Path2D.Float {

        private DebugPath prevPath;
        private int antsStyle = -1;

        public DebugPath(int windRule, int startSize, int style) {
            super(windRule, startSize);
            antsStyle = style;
        }

        public DebugPath(Path2D path) {
            super(path);
            if (path instanceof DebugPath) antsStyle = ((DebugPath)path).antsStyle;
        }

        public void resetPath(int style) {
            // The copy is taken before clearing so the old path can be compared with the new one.
            this.prevPath = new DebugPath(this);
            this.antsStyle = style;
            super.reset();
        }

        public DebugPath getPrevPath() {
            return prevPath;
        }

        public int getPathLength() {
            // This is the capacity of the coordinate array, not the count from getNumCoords.
            return getCoords().length;
        }

        public byte[] getPointTypes() {
            byte[] points = null;
            try {
                Field field = Path2D.class.getDeclaredField("pointTypes");
                field.setAccessible(true);
                points = (byte[])field.get(this);
            }
            catch (Throwable t) { t.printStackTrace(); }
            return points;
        }

        public int getNumTypes() {
            int typeCount = -1;
            try {
                Field field = Path2D.class.getDeclaredField("numTypes");
                field.setAccessible(true);
                typeCount = (Integer)field.get(this);
            }

            catch (Throwable t) { t.printStackTrace(); }
            return typeCount;
        }

        public float[] getCoords() {
            float[] coords = null;
            try {
                Field field = Path2D.Float.class.getDeclaredField("floatCoords");
                field.setAccessible(true);
                coords = (float[])field.get(this);
            }
            catch (Throwable t) { t.printStackTrace(); }
            return coords;
        }

        public int getNumCoords() {
            int typeCount = -1;
            try {
                Field field = Path2D.class.getDeclaredField("numCoords");
                field.setAccessible(true);
                typeCount = (Integer)field.get(this);
            }

            catch (Throwable t) { t.printStackTrace(); }
            return typeCount;
        }

        @Override
        public String toString() {
            return antsStyle + "\n\ttypes: " + getNumTypes() + " : " + Arrays.toString(getPointTypes()) + "\n\tcoords: " + getNumCoords() + " : " + Arrays.toString(getCoords());
        }
    }
}
