package com.dalteren.intermapper.chart;

import com.dalteren.intermapper.DefaultListEntry;
import com.dalteren.kali.BinaryData;

public class DataSet extends DefaultListEntry {

    /** The property name for the dataset's color. */
    public static final String COLOR = "color";

    /** The property name for the dataset's start_time. */
    public static final String START_TIME = "start_time";

    private Object vaxis;

    private Segment renderer;

    private long startTime;

    private String color;

    private Object lineStyle;

    private Object dotStyle;

    public DataSet(final Object id, final String label, final long start, Object vaxisID) {
        super(id, label);
        startTime = start;
        // A null axis defaults to "left".
        if (vaxisID == null) {
            vaxisID = "left";
        }
        vaxis = vaxisID;
    }

    /** Returns the time for the first data point. */
    public long getStartTime() {
        return startTime;
    }

    /** Sets the time for the first data point. */
    public void setStartTime(final long newTime) {
        // Fires only on a real change, and passes both times as Strings.
        if (newTime != startTime) {
            long oldTime = startTime;
            startTime = newTime;
            firePropertyChange(START_TIME, String.valueOf(oldTime), String.valueOf(getStartTime()));
        }
    }

    /**
     * Determines if the dataset is visible.
     * 
     * @return TRUE If the dataset is visible, FALSE otherwise.
     */
    public final boolean isVisible() {
        // Visibility is stored as the entry's open state.
        return isOpen();
    }

    /**
     * Set the dataset to visible or not visible.
     * 
     * @param b
     *            TRUE if the dataset should be visible.
     */
    public final void setVisible(final boolean b) {
        setOpen(b);
    }

    /** Returns the name of the color associated with this dataset as a String (e.g. "red"). */
    public final String getColorName() {
        return color;
    }

    /** Sets the name of the color associated with this dataset. */
    public void setColor(final String newColor) {
        String oldColor = color;
        color = newColor;
        // Unlike setStartTime, this fires without comparing the old and new values first.
        firePropertyChange(COLOR, oldColor, newColor);
    }

    /** Returns the ID for the axis whose units are used for this dataset. */
    public Object getAxis() {
        return vaxis;
    }

    /** Sets the axis for this dataset. */
    public void setAxis(final Object newAxis) {
        // Changing the axis fires no property change.
        vaxis = newAxis;
    }

    /** Returns the ID for the line style to be used for this dataset. */
    public Object getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(final Object style) {
        lineStyle = style;
    }

    public Object getDotStyle() {
        return dotStyle;
    }

    public void setDotStyle(final Object style) {
        dotStyle = style;
    }

    /** 
     * Creates segments from the specified data and uses the first of them as this dataset's renderer.
     * @param data The data to add.
     * @return The SegmentChain created from the data, or null if none was created. 
     */
    public Segment.SegmentChain addData(final BinaryData data) {
        Segment.SegmentChain segmentChain = Segment.createSegments(data);
        // Each call replaces the renderer, and a null chain clears it.
        if (segmentChain != null) {
            renderer = segmentChain.getFirstSegment();
        }
        else {
            renderer = null;
        }
        return segmentChain;
    }

    /** 
     * Returns the first Segment of the data most recently added to this DataSet, or null if there is none.
     */
    public Segment getRenderer() {
        return renderer;
    }
}
