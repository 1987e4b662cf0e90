/*
 * Draws a marching-ants line by serving as its own AWT Paint and PaintContext: the stroked outline
 * is drawn with this object as the paint, and Java2D then asks getRaster for pixel tiles. Each
 * style maps to an 8-step on/off pattern built once at class load. The slope chooses whether the
 * pattern varies along rows (steep lines) or columns. A global phase from AntsFactory plus the
 * tile's distance from the line start selects one of 8 phase offsets. Pixel arrays are cached per
 * offset and rebuilt after style, line, colour or colour-model changes; two shared stripers build
 * them by writing one period and copying it forward.
 */
package com.dalteren.intermapper.graph.graph2d.drawable;

import com.dalteren.CDebug;
import com.dalteren.intermapper.graph.graph2d.ColorDefinitions;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PackedColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.lang.reflect.Array;

public class PaintAnts extends Ants implements Paint, PaintContext {

    /**
     * Offsets are reduced with & 7, which matches this length only because it is 8.
     */
    private static final int NUM_DASHES = 8;
    /**
     * One pattern per style, where true pixels take the foreground colour; style 0 gets no pattern
     * and its entry stays null.
     */
    private static final boolean[][] stripes;
    /**
     * Shared by every instance; the horizontal striper also keeps its row buffers between calls.
     */
    private static final AntsStriper HORIZONTAL_STRIPER;
    private static final AntsStriper VERTICAL_STRIPER;

    static {
        stripes = new boolean[AntsFactory.NUM_STYLES][];
        for (int j=0; j < AntsFactory.NUM_STYLES; ++j) {
            if (j != 0) {
                boolean[] s = stripes[j] = new boolean[NUM_DASHES];
                float[] ants = AntsFactory.ants[j];
                // Repeats an on run of ants[0] and an off run of ants[1] with period delta,
                // clipped at 8 and with fractions truncated; for example {3, 1} gives fore 3, back
                // 4 and the pattern TTTFTTTF.
                int fore = (int) ants[0];
                int back = fore + (int) ants[1];
                int delta = back;
                for (int i=0, len=s.length; i < len; ) {
                    for (; i < fore && i < len; ++i) {
                        s[i] = true;
                    }
                    for (; i < back && i < len; ++i) {
                        s[i] = false;
                    }
                    fore += delta;
                    back += delta;
                }
            }
        }

        HORIZONTAL_STRIPER = new HorizontalComponentStriper();
        VERTICAL_STRIPER = new VerticalComponentStriper();
    }

    PaintAnts(ColorDefinitions colorTable, Point sp, Point ep, int s) {
        super(colorTable, sp, ep, s);

        // colorChanged below handles later updates for the "background" key.
        this.background = colorTable.trackColor("background", this);

        setPoints(sp, ep);
        setStyle(s);
    }

    public void setStyle(int st) {
        super.setStyle(st);
        // Tiles cached from the old pattern are stale, so they are dropped.
        this.interp = stripes[st];
        invalidateData();
        invalidateShapeCache();
    }

    public void setLine(int sx, int sy, int ex, int ey) {
        int dx = sx-ex;
        // Integer division, guarded by the dx == 0 test: rows are used only for vertical lines or
        // when |dy| is at least twice |dx|; dy 5, dx 2 gives 2 (rows), while dy 3, dx 2 gives 1
        // (columns).
        this.useHorizontal = (dx == 0 || Math.abs((sy-ey)/dx) > 1);
        super.setLine(sx, sy, ex, ey);
        invalidateData();
    }

    public void update(Graphics g, Color bg) {
        paint(g);
    }

    public void erase(Graphics g, Color bg) {
        // Overdraws the same stroked outline in the background colour.
        g.setColor(getBackground(bg));
        if (((Graphics2D)g).getStroke() != null) {
            Graphics2D g2 = (Graphics2D)g;
            g2.setStroke(DEFAULT_ANTS_STROKE);
            g2.draw(this);
        } else {
            g.drawLine(x1, y1, x2, y2);
        }
    }

    public void paint(Graphics g) {
        drawAnts((Graphics2D)g, null);
    }

    public void drawAnts(Graphics2D g2, Stroke stroke) {
        // Installing this object as the paint makes Java2D call createContext and getRaster to
        // colour the outline.
        g2.setPaint(this);
        if (g2.getStroke() != null) {
            g2.setStroke(DEFAULT_ANTS_STROKE);
            g2.draw(this);
        } else {
            g2.drawLine(x1, y1, x2, y2);
        }
    }

    private Color background;
    /**
     * Reused by getRaster while large enough; released by dispose.
     */
    private WritableRaster saved;
    private ColorModel colorModel;
    /**
     * Device width from the latest createContext, used to widen single-row requests.
     */
    private int maxWidth;
    private boolean[] interp;
    /**
     * Pixel arrays cached per phase offset 0 to 7; dataDim holds the width and row count of each,
     * and a 0 by 0 size marks an entry stale but keeps its array for reuse.
     */
    private final Object[] data = new Object[NUM_DASHES];
    private final Dimension[] dataDim = new Dimension[data.length];
    /**
     * True when the pattern varies with y (whole rows on or off); set by setLine.
     */
    private boolean useHorizontal;

    public void colorChanged(Object key, Color newColor) {
        if (key == "background") {
            this.background = newColor;
        } else {
            super.colorChanged(key, newColor);
        }
        // Both colours are baked into the cached arrays, so any colour change drops them.
        invalidateData();
    }

    public void setBackground(Color bg) {
        super.setBackground(bg);
        invalidateData();
    }

    Shape getStrokedShape(Shape s, Stroke stroke, int index) {
        // Always asks the superclass for index 0, whatever index is given.
        return super.getStrokedShape(s, stroke, 0);
    }

    private final Color getBackground() {
        return getBackground(background);
    }

    private boolean isReverse() {
        // True when the line runs from the larger to the smaller coordinate on the axis the
        // pattern varies along; getRaster then mirrors the phase.
        return (useHorizontal ? (y1 > y2) : (x1 > x2));
    }

    private void invalidateData() {
        // dataDim is null if this runs before this class's field initialisers, such as from a call
        // made inside the superclass constructor.
        if (dataDim != null) {
            for (int i=0, len=dataDim.length; i < len; ++i) {
                Dimension dim = dataDim[i];
                if (dim != null) {
                    // A zero size fails getRaster's width test for any non-empty tile, yet the
                    // array remains available as a reuse buffer.
                    dim.setSize(0, 0);
                }
            }
        }
    }

    public int getTransparency() {
        return OPAQUE;
    }

    public PaintContext createContext(ColorModel cm,
                                      Rectangle deviceBounds,
                                      Rectangle2D userBounds,
                                      AffineTransform xform,
                                      RenderingHints hints) {
        // A different colour model changes the sample encoding, so cached arrays must be rebuilt.
        if (colorModel == null || !colorModel.equals(cm)) {
            colorModel = cm;
            invalidateData();
        }

        maxWidth = deviceBounds.width;

        // Context state lives on this instance and is shared by every fill that uses it.
        return this;
    }

    public void dispose() {
        // Cached pixel arrays survive for the next context; only the raster is released.
        saved = null;
    }

    public ColorModel getColorModel() {
        return colorModel;
    }

    public Raster getRaster(int x, int y, int w, int h) {
        // single-row requests are filled across the full device width
        if (h == 1) {
            w = maxWidth;
        }

        // A larger saved raster is still filled only in its top-left w by h area.
        WritableRaster rast = saved;
        if (rast == null ||
            rast.getWidth() < w ||
            rast.getHeight() < h)
        {
            rast = getColorModel().createCompatibleWritableRaster(w, h);
            saved = rast;
        }

        // Example: y 13, y1 3 and a global offset of 2 give (10 + 2) & 7 = 4; a reversed line uses
        // 7 - 4 = 3.
        int offset = AntsFactory.getOffset();
        AntsStriper striper;
        if (useHorizontal) {
            offset = (Math.abs(y-y1) + offset) & 7;
            striper = HORIZONTAL_STRIPER;
        } else {
            offset = (Math.abs(x-x1) + offset) & 7;
            striper = VERTICAL_STRIPER;
        }
        if (isReverse()) {
            offset = 7 - offset;
        }

        Object pixelArray;
        // A hit needs exactly this width and at least h rows; extra rows are harmless because
        // setDataElements reads only the leading w by h pixels.
        Dimension dim = dataDim[offset];
        if (dim == null   ||
            dim.width != w   ||
            dim.height < h)
        {
            ColorModel cm = getColorModel();

            // Colours become raw pixel elements in the destination model's encoding; each holds
            // numSamples elements.
            float[] components = color.getComponents(null);
            Object fgSamples = cm.getDataElements(cm.getUnnormalizedComponents(components, 0, null, 0), 0, null);
            components = getBackground().getComponents(components);
            Object bgSamples = cm.getDataElements(cm.getUnnormalizedComponents(components, 0, null, 0), 0, null);

            int dataType = rast.getTransferType();

            // For a packed color model with a translucent foreground,
            // force both samples fully opaque by setting the alpha bits.
            if (cm.hasAlpha()              &&
                cm.getAlpha(fgSamples) != 255  &&
                cm instanceof PackedColorModel)
            {
                PackedColorModel pcm = (PackedColorModel) cm;
                // For a packed model with alpha, the last component's mask is the alpha mask, so
                // ORing it in makes alpha maximal; 8-bit ARGB 0x80FF0000 becomes 0xFFFF0000.
                int mask = pcm.getMask(cm.getNumComponents()-1);
                int fg = ((Number) Array.get(fgSamples, 0)).intValue() | mask;
                int bg = ((Number) Array.get(bgSamples, 0)).intValue() | mask;
                switch (dataType) {
                case DataBuffer.TYPE_BYTE:
                    Array.setByte(fgSamples, 0, (byte) ((fg >> 0)&0xff));
                    Array.setByte(bgSamples, 0, (byte) ((bg >> 0)&0xff));
                    break;
                case DataBuffer.TYPE_SHORT:
                case DataBuffer.TYPE_USHORT:
                    Array.setShort(fgSamples, 0, (short) ((fg >> 0)&0xffff));
                    Array.setShort(bgSamples, 0, (short) ((bg >> 0)&0xffff));
                    break;
                case DataBuffer.TYPE_INT:
                    Array.setInt(fgSamples, 0, fg);
                    Array.setInt(bgSamples, 0, bg);
                    break;
                case DataBuffer.TYPE_FLOAT:
                    Array.setFloat(fgSamples, 0, (float) fg);
                    Array.setFloat(bgSamples, 0, (float) bg);
                    break;
                case DataBuffer.TYPE_DOUBLE:
                    Array.setDouble(fgSamples, 0, (double) fg);
                    Array.setDouble(bgSamples, 0, (double) bg);
                    break;
                }
            }

            // The cached array is offered as a buffer only when this tile is at least as wide; a
            // narrower tile gets a fresh array that is not stored, so the wider entry survives.
            Object buffer = (dim == null || w >= dim.width) ? data[offset] : null;
            pixelArray = striper.getData(interp, offset, w, h, fgSamples, bgSamples, Array.getLength(fgSamples), buffer, dataType);

            if (dim == null) {
                data[offset] = pixelArray;
                dataDim[offset] = new Dimension(w, h);
            } else if (w >= dim.width) {
                data[offset] = pixelArray;
                dim.setSize(w, h);
            }
        } else {
            pixelArray = data[offset];
        }

        try {
            rast.setDataElements(rast.getMinX(), rast.getMinY(), w, h, pixelArray);
        } catch (ArrayIndexOutOfBoundsException err) {
            CDebug.out("ArrayIndexOutOfBoundsException: " +
                err.getMessage() +
                " for Ants: " +
                x + ", " + y + ", " + w + ", " + h);
            return getRaster(x, y, w, h+2);
        }

        return rast;
    }

    /**
     * Builds a w by h array in two steps: the subclass writes one full pattern period at the
     * start, then fillRemaining repeats it.
     */
    private static abstract class AbstractStriper implements AntsStriper {

        public Object getData(boolean[] stripesArray, int offset, int w, int h, Object fgSamples, Object bgSamples, int numSamples, Object buffer, int dataType)
        {
            int samplesPerRow = w * numSamples;
            // Example: w 100, one int element per pixel and h 10 give 100 and 1000 elements.
            int dataLen = samplesPerRow * h;

            // The buffer is reused only if long enough and of the same array class as the samples.
            if (buffer == null ||
                Array.getLength(buffer) < dataLen  ||
                buffer.getClass() != fgSamples.getClass())
            {
                switch (dataType) {
                case DataBuffer.TYPE_BYTE:   buffer = new byte[dataLen]; break;
                case DataBuffer.TYPE_SHORT:
                case DataBuffer.TYPE_USHORT: buffer = new short[dataLen]; break;
                case DataBuffer.TYPE_INT:    buffer = new int[dataLen]; break;
                case DataBuffer.TYPE_FLOAT:  buffer = new float[dataLen]; break;
                case DataBuffer.TYPE_DOUBLE: buffer = new double[dataLen]; break;
                default: throw new IllegalArgumentException("Unsupported data type " + dataType);
                }
            }

            Object data = buffer;
            int dataOffset = initData(stripesArray, offset,
                                      fgSamples, bgSamples,
                                      numSamples, data,
                                      dataLen, dataType,
                                      samplesPerRow);
            fillRemaining(dataOffset, dataLen, data);
            return data;
        }

        protected abstract int initData(boolean[] stripesArray, int offset,
                                        Object fgSamples, Object bgSamples,
                                        int numSamples, Object data,
                                        int dataLen, int dataType,
                                        int samplesPerRow);

        /**
         * Copies the filled prefix onto itself, doubling each time, then copies the tail; offset
         * 3, len 10 copies into 3..5, stops at i 6 since 12 > 10, then copies 4 elements into
         * 6..9. Each copy starts at 0 and the prefix is a whole period, so the copies stay in
         * phase.
         */
        protected static final void fillRemaining(int offset, int len, Object data) {
            int i = offset, j;
            while ((j = i+i) <= len) {
                System.arraycopy(data, 0, data, i, i);
                i = j;
            }
            if (i < len) {
                System.arraycopy(data, 0, data, i, (j=len-i));
            }
        }

    } // class AbstractStriper

    /**
     * Each row is entirely foreground or background, so the pattern steps with y; the row buffers
     * live on the shared singleton.
     */
    private static class HorizontalComponentStriper extends AbstractStriper {

        private int cachedRowLen = 0;
        private int cachedDataType = -1;
        private Object fgRow;
        private Object bgRow;

        protected int initData(boolean[] stripesArray, int offset,
                               Object fgSamples, Object bgSamples,
                               int numSamples, Object data,
                               int dataLen, int dataType,
                               int samplesPerRow)
        {
            // Longer rows from earlier calls are kept, since only samplesPerRow elements are used.
            if (cachedRowLen < samplesPerRow ||
                dataType != cachedDataType)
            {
                switch (dataType) {
                case DataBuffer.TYPE_BYTE:   fgRow = new byte[samplesPerRow]; bgRow = new byte[samplesPerRow]; break;
                case DataBuffer.TYPE_SHORT:
                case DataBuffer.TYPE_USHORT: fgRow = new short[samplesPerRow]; bgRow = new short[samplesPerRow]; break;
                case DataBuffer.TYPE_INT:    fgRow = new int[samplesPerRow]; bgRow = new int[samplesPerRow]; break;
                case DataBuffer.TYPE_FLOAT:  fgRow = new float[samplesPerRow]; bgRow = new float[samplesPerRow]; break;
                case DataBuffer.TYPE_DOUBLE: fgRow = new double[samplesPerRow]; bgRow = new double[samplesPerRow]; break;
                default: throw new IllegalArgumentException("Unsupported data type " + dataType);
                }
                cachedDataType = dataType;
                cachedRowLen = samplesPerRow;
            }
            // Rows are refilled every call because colours differ between calls: one pixel is
            // copied, then doubled across the row.
            System.arraycopy(fgSamples, 0, fgRow, 0, numSamples);
            System.arraycopy(bgSamples, 0, bgRow, 0, numSamples);
            int i = numSamples, j;
            while ((j = i+i) <= samplesPerRow) {
                System.arraycopy(fgRow, 0, fgRow, i, i);
                System.arraycopy(bgRow, 0, bgRow, i, i);
                i = j;
            }
            if (i < samplesPerRow) {
                j = samplesPerRow - i;
                System.arraycopy(fgRow, 0, fgRow, i, j);
                System.arraycopy(bgRow, 0, bgRow, i, j);
            }

            Object src;
            int dataOffset = 0;
            i = offset;
            // Writes at most one period of 8 rows, with row k coloured by stripesArray[(offset +
            // k) mod 8]; TTFFTTFF at offset 1 gives T F F T T F F T, and shorter tiles get fewer
            // rows.
            for (j=0; dataOffset < dataLen && j < NUM_DASHES; ++j) {
                src = (stripesArray[i++] ? fgRow : bgRow);
                System.arraycopy(src, 0, data, dataOffset, samplesPerRow);
                dataOffset += samplesPerRow;
                if (i == NUM_DASHES) {
                    i = 0;
                }
            }

            // fillRemaining continues from this many written elements.
            return dataOffset;
        }

    } // class HorizontalComponentStriper

    /**
     * Writes only the first row, with pixel k coloured by stripesArray[(offset + k) mod 8];
     * fillRemaining then copies it to every other row, so the pattern steps with x.
     */
    private static class VerticalComponentStriper extends AbstractStriper {

        protected int initData(boolean[] stripesArray, int offset,
                               Object fgSamples, Object bgSamples,
                               int numSamples, Object data,
                               int dataLen, int dataType,
                               int samplesPerRow)
        {
            Object src;
            int dataOffset = 0;
            int i = offset;
            // Stops exactly at the row end, since samplesPerRow is w times numSamples.
            while (dataOffset < samplesPerRow) {
                src = (stripesArray[i++] ? fgSamples : bgSamples);
                System.arraycopy(src, 0, data, dataOffset, numSamples);
                dataOffset += numSamples;
                if (i == NUM_DASHES) {
                    i = 0;
                }
            }

            return dataOffset;
        }

    } // class VerticalComponentStriper

    private static Stroke createStroke() {
        Stroke s = null;
        try {
            s = new AntsStroke(null, 0.0f);
        } catch (Throwable t) {
            s = new DashedStroke(1.0f,
                                 BasicStroke.CAP_BUTT,
                                 BasicStroke.JOIN_BEVEL,
                                 0.0f,
                                 null,
                                 0.0f);
        }
        return s;
    }

    /**
     * Initialised after the static block above and shared by all instances for drawing and
     * erasing.
     */
    private static final Stroke DEFAULT_ANTS_STROKE = createStroke();

} // class PaintAnts
