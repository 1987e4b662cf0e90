/*
 * Draws a scrollable time axis: tick marks and date labels painted above a child JScrollBar that
 * sits along the bottom of the component. Scroll values are pixels. Together with startTime in
 * milliseconds, interval in minutes per tick and distance in pixels per tick, the tick generators
 * turn the visible pixel strip into tick positions and times. The label generators then format
 * those times with SimpleDateFormat patterns, one label row group per time format. Model and
 * listener calls go to the child bar, whose adjustments repaint the axis strip.
 * setInterval(String) applies a numeric or named preset in one batch and later restores the
 * visible centre time on the event thread.
 */
package com.dalteren.intermapper.chart;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.GenericDate;
import com.dalteren.intermapper.graph.graph2d.ColorListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BoundedRangeModel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The inherited JScrollBar model is bypassed: value, extent, range, model and adjustment listener
 * calls below all read and write the child bar held in scrollbar.
 */
public final class HorizontalAxis extends JScrollBar implements ColorListener,
        AdjustmentListener {
    /**
     * Tick lengths, the gap between the major ticks and the first label row, and the space below
     * the last row, all in pixels; getPreferredHeight and paintAxis must agree on them.
     */
    private static final int MAJOR_TICK_LENGTH = 4;
    private static final int MINOR_TICK_LENGTH = 2;
    private static final int TICK_SPACE = 2;
    private static final int BOTTOM_INSET = 4;
    /**
     * Used only by getPreferredHeight when the component has no font yet.
     */
    private static final Font DEFAULT_FONT = new Font("SansSerif", Font.PLAIN,
            CUtils.isMac ? 8 : 9);
    /**
     * One stateless layout shared by every axis; it keeps the child bar along the bottom edge.
     */
    private static final LayoutManager LAYOUT = new HorizontalAxisLayout();

    /**
     * The delegating methods and the layout dereference this without a null check, so it has to be
     * set whenever they run.
     */
    private JScrollBar scrollbar;
    /**
     * Each entry is one time format split into lines by formatString; entry order is the order of
     * the label rows, top to bottom.
     */
    private final List<String[]> timeFormats = new ArrayList<String[]>(2);
    /**
     * Cached preferred size; invalidate clears it.
     */
    private Dimension prefSize;
    private Color tickColor;

    /**
     * Optional label period per entry of timeFormats, same indexes; null means period 1 for every
     * row.
     */
    private int[] labelPeriods;
    private String defaultTimeFormat;
    /**
     * Time at scroll value zero, in milliseconds.
     */
    private long startTime;
    /**
     * Minutes represented by one tick step of distance pixels.
     */
    private int interval;
    private int distance = 60;
    private int subticks;
    private int rightInset;
    /**
     * Starts false, so until setAxisVisible(true) nothing is painted and the preferred height
     * leaves room only for the scroll bar.
     */
    private boolean visible;
    private String direction = "right";
    private String intervalLabel;
    private int defaultDistance = 60;
    private int minimumDistance;
    /**
     * The initial -1, like any value up to zero, means fixed distance; see hasFixedDistance.
     */
    private int visibleTickCount = -1;
    /**
     * A sentinel outside 0..FIELD_COUNT-1, which makes painting use the minute-based
     * DefaultTickGenerator instead of calendar ticks.
     */
    private int calendarField = -Calendar.FIELD_COUNT;
    /**
     * Counted in ticks by DefaultTickGenerator (0 disables major ticks) but read as a Calendar
     * field by CalendarTickGenerator.
     */
    private int majorTickPeriod = 0;
    private boolean labelBetweenTicks;

    public HorizontalAxis() {
        this(new JScrollBar(JScrollBar.HORIZONTAL));
    }

    /**
     * The axis gets HORIZONTAL for itself, but all scrolling comes from sb. updateUI is called
     * again here because the call made by JScrollBar's own constructor runs while scrollbar is
     * still null and therefore does nothing.
     */
    private HorizontalAxis(JScrollBar sb) {
        super(JScrollBar.HORIZONTAL);

        setScrollBar(sb);
        updateUI();
    }

    /**
     * On the Mac the inherited font is re-derived at 9 points once the component becomes
     * displayable.
     */
    public void addNotify() {
        super.addNotify();

        Font f = getFont();
        if (f != null && CUtils.isMac) {
            f = f.deriveFont(9.0f);
            setFont(f);
        }
    }

    /**
     * Sets plain panel colours, black text and the custom layout instead of a scroll bar look and
     * feel; skipped while scrollbar is null, as during the superclass constructor.
     */
    public void updateUI() {
        if (scrollbar != null) {
            setOpaque(false);
            setBackground(UIManager.getColor("Panel.background"));
            setForeground(Color.black);
            setLayout(LAYOUT);
        }
    }

    // Don't do extra work
    public Dimension getPreferredSize() {
        // Returns the cached size while the component is still valid; otherwise asks the layout
        // under the tree lock and keeps the result until the next invalidate.
        Dimension dim = prefSize;

        if (dim != null && isValid()) {
            return dim;
        }

        synchronized (getTreeLock()) {
            LayoutManager layoutMgr = getLayout();
            prefSize = layoutMgr != null ? layoutMgr.preferredLayoutSize(this)
                    : super.preferredSize();
            return prefSize;
        }
    }
    /**
     * Lets the axis stretch to any width while keeping its preferred height.
     */
    public Dimension getMaximumSize() {
        Dimension size = new Dimension(getPreferredSize());
        size.width = Integer.MAX_VALUE;
        return size;
    }

    /**
     * Clearing the cache first makes the next getPreferredSize recompute the size.
     */
    public void invalidate() {
        prefSize = null;
        super.invalidate();
    }

    /**
     * Listeners passed here are discarded, so mouse listeners cannot be added to the axis through
     * this method.
     */
    public void addMouseListener(MouseListener l) {

    }

    /**
     * Set the number of visible ticks on the axis. If greater than zero, the
     * pixels-per-tick will change if necessary in order to keep this number of
     * ticks visible. If zero or negative, the pixels-per-tick will remain the
     * same as set by setDistance.
     * 
     * @see #hasFixedDistance
     */
    public void setVisibleTickCount(int n) {
        // Only a switch between fixed and automatic mode has an effect: entering automatic mode
        // revalidates, returning to fixed mode restores the default distance. Changing one
        // positive count to another only stores it.
        boolean hadFixedDistance = hasFixedDistance();
        visibleTickCount = n;

        if (hadFixedDistance != hasFixedDistance()) {
            if (hadFixedDistance) {
                // we're now automagical, recompute size
                revalidate();
            } else {
                setDistance(defaultDistance);
            }
        }
    }

    public int getVisibleTickCount() {
        return visibleTickCount;
    }

    /**
     * @return true if the axis has a fixed pixels-per-tick measure; false
     *         otherwise.
     */
    public boolean hasFixedDistance() {
        // Holds for the initial -1 and for any count up to zero.
        return visibleTickCount <= 0;
    }

    public void setAxisVisible(boolean b) {
        // Revalidates only on a change, because visibility switches the preferred height between
        // zero and the full label height.
        if (b != isAxisVisible()) {
            visible = b;
            revalidate();
        }
    }

    public boolean isAxisVisible() {
        return visible;
    }

    /**
     * Set the default time format. This is the format used when no other format
     * is specified.
     * 
     * @param timeFormat a standard Java time format string
     * @see SimpleDateFormat
     */
    public void setDefaultTimeFormat(String timeFormat) {
        // The current format follows the new default when there is no format yet, or when the
        // current one, its lines joined by newlines, still equals the old default; a format chosen
        // explicitly is kept.
        boolean changeCurrentFormat = timeFormats.isEmpty()
                || getTimeFormat().equals(defaultTimeFormat);
        defaultTimeFormat = timeFormat;

        if (changeCurrentFormat) {
            setTimeFormat(timeFormat);
        }
    }

    public String getDefaultTimeFormat() {
        return defaultTimeFormat;
    }

    /**
     * @see SimpleDateFormat
     */
    public void setTimeFormat(String format) {
        // A null format falls back to the default; if that is null too, the rows are left as they
        // are.
        if (format == null) {
            format = defaultTimeFormat;
        }
        if (format != null) {
            // Replaces every existing row with the single new format.
            timeFormats.clear();
            timeFormats.add(formatString(format));
            revalidate();
        }
    }

    /**
     * Replaces the rows with formats[0] and appends the rest in order; null resets the rows to the
     * default format alone.
     */
    public void setTimeFormats(String[] formats) {
        if (formats == null) {
            setTimeFormat(null);
        } else {
            int numFormats = formats.length;
            setTimeFormat(formats[0]);
            for (int i = 1; i < numFormats; i++) {
                addTimeFormat(formats[i]);
            }
        }
    }

    /**
     * Get the current time format.
     * 
     * @see SimpleDateFormat
     */
    public String getTimeFormat() {
        return getTimeFormat(0);
    }

    /**
     * Get the time format at the given index, with its lines joined by
     * newlines.
     * 
     * @see SimpleDateFormat
     */
    public String getTimeFormat(int index) {
        String[] format = timeFormats.get(index);
        int numLines = format.length;
        StringBuilder str = new StringBuilder(8 * numLines);

        for (int i = 0; i < numLines; i++) {
            str.append(format[i]).append('\n');
        }
        // Drops the newline appended after the last line, so the lines EEE and dd MMM come back as
        // EEE, a newline, then dd MMM.
        str.setLength(str.length() - 1);

        return new String(str);
    }

    /**
     * Appends a row below the existing ones; null appends the default format, and nothing is added
     * if that is null as well.
     */
    public void addTimeFormat(String format) {
        if (format == null) {
            format = defaultTimeFormat;
        }
        if (format != null) {
            timeFormats.add(formatString(format));
            revalidate();
        }
    }

    public void setLabelBetweenTicks(boolean between) {
        // Repaints only on a change. The setting reaches only the first label row; paintComponent
        // always centres the other rows between ticks.
        boolean oldBetween = isLabelBetweenTicks();

        labelBetweenTicks = between;

        if (oldBetween != isLabelBetweenTicks()) {
            repaint();
        }
    }

    public boolean isLabelBetweenTicks() {
        return labelBetweenTicks;
    }

    /**
     * Stores a copy of periods and repaints only if the stored values differ. Null and an empty
     * array compare equal here, because getLabelPeriods returns an empty array for both.
     */
    public void setLabelPeriods(int[] periods) {
        int[] oldPeriods = getLabelPeriods();

        if (periods == null) {
            labelPeriods = null;
        } else {
            labelPeriods = new int[periods.length];
            System.arraycopy(periods, 0, labelPeriods, 0, labelPeriods.length);
        }

        if (!Arrays.equals(oldPeriods, getLabelPeriods())) {
            repaint();
        }
    }

    /**
     * Period of the label row at index i; 1 when no periods are set.
     */
    public int getLabelPeriod(int i) {
        return labelPeriods != null ? labelPeriods[i] : 1;
    }

    /**
     * Returns a copy, so callers cannot change the stored periods; an empty array when none are
     * set.
     */
    public int[] getLabelPeriods() {
        int[] tmp;
        if (labelPeriods != null) {
            tmp = new int[labelPeriods.length];
            System.arraycopy(labelPeriods, 0, tmp, 0, tmp.length);
        } else {
            tmp = new int[0];
        }

        return tmp;
    }

    /**
     * Set the interval label. The interval is either a number of minutes
     * (hours if followed by "Hour"), or one of "daily", "weekly", "monthly",
     * or "yearly".
     */
    public void setInterval(String interval) {
        // All preset values are gathered first and applied together below. The defaults describe a
        // plain minute interval: fixed distance, minute ticks, the default time format and no
        // label periods.
        int index;
        int minutes;
        String[] formatArray = null;
        int minDistance = 60;
        int totalTicks = -1;
        int majorTickPd = 0;
        int calField = -Calendar.FIELD_COUNT;
        int[] lablePds = null;
        boolean showLabelBetweenTicks = false;

        // The number is the text before the first space; with no space, or a leading space, the
        // whole string is parsed.
        index = interval.indexOf(' ', 0);
        if (index <= 0) {
            index = interval.length();
        }
        try {
            // index moves past the space so Hour is searched for after the number. Example: 2
            // Hours parses 2, finds Hour at index 2 and yields 120 minutes; 15 yields 15 minutes;
            // daily fails to parse and yields -1.
            minutes = Integer.parseInt(interval.substring(0, index++));
            if (interval.indexOf("Hour", index) > 0) {
                minutes *= 60;
            }
        } catch (NumberFormatException err) {
            minutes = -1;
        }

        // Non-numeric text, and also a negative number such as -5, falls through to the named
        // presets; an unknown name returns without changing anything.
        if (minutes < 0) {
            // Daily: hourly calendar ticks with 48 kept visible. Two label rows: hours labelled
            // where the hour is a multiple of 2, dates where it is a multiple of 24, that is at
            // midnight. Ticks at hour 0 are major.
            if (interval.equalsIgnoreCase("daily")) {
                minutes = 60;
                totalTicks = 48;
                calField = Calendar.HOUR_OF_DAY;
                formatArray = new String[] { "H", "dd MMM", };
                lablePds = new int[] { 2, 24, };
                majorTickPd = Calendar.HOUR_OF_DAY;
                minDistance = 12;
            } else if (interval.equalsIgnoreCase("weekly")) {
                minutes = 24 * 60;
                totalTicks = 14;
                calField = Calendar.DATE;
                showLabelBetweenTicks = true;
                formatArray = new String[] { "EEE\ndd MMM", };
                majorTickPd = Calendar.DAY_OF_WEEK;
                minDistance = 40;
            } else if (interval.equalsIgnoreCase("monthly")) {
                minutes = 7 * 24 * 60;
                totalTicks = 8;
                calField = Calendar.WEEK_OF_YEAR;
                showLabelBetweenTicks = true;
                String weekFmt = GUIResources.getText("label", "'Week '{0,number,integer}");
                weekFmt = weekFmt.replace("{0,number,integer}", "ww");
                formatArray = new String[] { weekFmt + "\nMMM yy" };
                minDistance = 60;
            } else if (interval.equalsIgnoreCase("yearly")) {
                minutes = 24 * 60 * getDefaultDistance();
                calField = Calendar.MONTH;
                showLabelBetweenTicks = true;
                formatArray = new String[] { "MMM", "yyyy" };
                lablePds = new int[] { 1, 12 };
                majorTickPd = Calendar.MONTH;
                minDistance = 50;
            } else {
                return;
            }
        }

        // keep the visible center at the same time after the scale changes
        synchronized (getTreeLock()) {
            // Converts the centre pixel into seconds from the start using the old scale, interval
            // * 60 seconds per distance pixels. Example: value 600, extent 400, 15 minutes per 60
            // pixels gives centre 800 px at 15 s/px, which is 12000 s.
            int oldValue = getValue();
            double halfExtent = getVisibleAmount() / 2.0;
            double intrvl = getInterval() * 60.0;
            double scale = getDistance();
            double ratio = intrvl / scale;
            double value = (oldValue + halfExtent) * ratio;

            // Marks the model as adjusting for the batch; AxisValueSetter ends this by passing
            // false to setRangeProperties.
            setValueIsAdjusting(true);
            intervalLabel = interval;
            // Each setter may repaint, revalidate or fire a property change. Interval and distance
            // are read back afterwards because setVisibleTickCount and setMinimumDistance can
            // change the distance.
            setTimeFormats(formatArray);
            setLabelPeriods(lablePds);
            setVisibleTickCount(totalTicks);
            setMinimumDistance(minDistance);
            setInterval(minutes);
            setTickCalendarField(calField);
            setLabelBetweenTicks(showLabelBetweenTicks);
            setMajorTickPeriod(majorTickPd);
            // Maps the same centre time back to pixels on the new scale. Continuing the example,
            // 60 minutes per 60 pixels turns 12000 s into 200 px, and subtracting the half extent
            // of 200 gives value 0.
            intrvl = getInterval() * 60.0;
            scale = getDistance();
            ratio = scale / intrvl;
            int newValue = (int) ((value * ratio) - halfExtent);

            // If the view sits at its end (value plus extent reaching the maximum left to right,
            // or value at the minimum right to left), it is kept at that end rather than at the
            // centre time.
            boolean autoScroll;
            if (isLeftToRight()) {
                autoScroll = (getValue() + getVisibleAmount() >= getMaximum());
            } else {
                autoScroll = (getValue() <= getMinimum());
            }

            // The value is applied on a later event-dispatch turn, where AxisValueSetter clamps it
            // to the model's range as it is then.
            SwingUtilities.invokeLater(new AxisValueSetter(this, newValue,
                    oldValue, autoScroll));
        }
    }

    /**
     * Fires the interval property change; among the code here, only setInterval(String) calls this
     * overload.
     */
    private void setInterval(int minutes) {
        int oldInterval = interval;
        interval = minutes;
        firePropertyChange("interval", oldInterval, getInterval());
    }

    public int getInterval() {
        return interval;
    }

    public String getIntervalString() {
        return intervalLabel;
    }

    /**
     * A field in 0..FIELD_COUNT-1 switches painting to calendar ticks and labels; any other value
     * selects minute ticks.
     */
    public void setTickCalendarField(int field) {
        int oldField = calendarField;
        calendarField = field;

        if (oldField != calendarField) {
            repaint();
        }
    }

    /**
     * See majorTickPeriod: a tick count for minute ticks, a Calendar field for calendar ticks.
     */
    public void setMajorTickPeriod(int period) {
        int oldMajorTickPeriod = getMajorTickPeriod();
        majorTickPeriod = period;

        if (oldMajorTickPeriod != getMajorTickPeriod()) {
            repaint();
        }
    }

    public int getMajorTickPeriod() {
        return majorTickPeriod;
    }

    /**
     * In fixed-distance mode the new default applies at once; in automatic mode it is only stored,
     * for when fixed mode returns.
     */
    public void setDefaultDistance(int pixels) {
        defaultDistance = pixels;

        if (hasFixedDistance()) {
            setDistance(defaultDistance);
        }
    }

    public int getDefaultDistance() {
        return defaultDistance;
    }

    /**
     * Always repaints; Component.firePropertyChange skips listeners when old and new values are
     * equal.
     */
    public void setDistance(int pixels) {
        int oldDistance = distance;
        distance = pixels;
        firePropertyChange("distance", oldDistance, getDistance());
        repaint();
    }

    public int getDistance() {
        return distance;
    }

    /**
     * In automatic mode a minimum smaller than the current distance lowers the distance to it; in
     * fixed mode the value is only stored.
     */
    public void setMinimumDistance(int pixels) {
        minimumDistance = pixels;

        if (!hasFixedDistance() && getMinimumDistance() < getDistance()) {
            setDistance(getMinimumDistance());
        }
    }

    public int getMinimumDistance() {
        return minimumDistance;
    }

    /**
     * Minor ticks drawn after each tick; only the minute-based generator draws them.
     */
    public void setSubTicks(int ticks) {
        subticks = ticks;
        repaint();
    }

    public int getSubTicks() {
        return subticks;
    }

    /**
     * Width the layout keeps free to the right of the child bar.
     */
    public void setRightInset(int rightInset) {
        this.rightInset = rightInset;
        revalidate();
    }

    public int getRightInset() {
        return rightInset;
    }

    /**
     * Moves this axis's adjustment listener and the child component from the old bar to the new
     * one, so only the current bar's adjustments repaint the axis.
     */
    public void setScrollBar(JScrollBar sb) {
        JScrollBar oldScrollBar = getScrollBar();

        if (oldScrollBar != sb) {
            scrollbar = sb;

            if (oldScrollBar != null) {
                oldScrollBar.removeAdjustmentListener(this);
                remove(oldScrollBar);
            }

            if (scrollbar != null) {
                scrollbar.addAdjustmentListener(this);
                add(scrollbar);
            }
        }
    }

    public JScrollBar getScrollBar() {
        return scrollbar;
    }

    /**
     * Null always repaints, and paintAxis then falls back to black.
     */
    public void setTickColor(Color c) {
        if (c == null || !c.equals(tickColor)) {
            tickColor = c;
            repaint();
        }
    }

    // //////////////////// PUBLIC SET METHODS
    //
    public final void setStartTime(long time) {
        // Takes seconds and stores milliseconds, e.g. 1000 becomes 1,000,000 ms.
        startTime = time * 1000;
        revalidate();
    }

    /**
     * Narrows the clip by the child bar's height at the bottom so printing shows only ticks and
     * labels.
     */
    public void print(Graphics g) {
        Component hsb = getScrollBar();

        if (hsb != null && hsb.isVisible()) {
            g.getClipBounds(CLIP);
            CLIP.height -= hsb.getHeight();
            g.clipRect(0, 0, CLIP.width, CLIP.height);
        }

        super.print(g);
    }
    /**
     * Scratch rectangle shared by every axis for the clip bounds in print and paintComponent; it
     * holds nothing between calls.
     */
    private static final Rectangle CLIP = new Rectangle();

    // //////////////////// JAVA 2D DRAWING METHOD
    //
    public void paintComponent(Graphics g) {
        if (isAxisVisible()) {
            // Only the clipped strip is painted: top from the insets, and the bottom from the
            // cached or freshly computed preferred height.
            g.getClipBounds(CLIP);

            Insets insets = getInsets();
            int top = insets.top;
            int left = CLIP.x + insets.left;
            int right = left + CLIP.width - insets.right;

            // When left is positive the strip is widened by one tick on each side, so ticks and
            // labels crossing the clip edge are still drawn.
            if (left > 0) {
                left -= distance;
                right += distance;
            }

            int bottom = prefSize != null ? prefSize.height
                    : getPreferredSize().height;
            LabelGenerator[] labelGenerators = new LabelGenerator[timeFormats
                    .size()];
            Iterator<String[]> itr = timeFormats.iterator();
            TimeTickGenerator tickGenerator;

            // A valid calendar field selects calendar ticks and labels; otherwise ticks step by
            // getInterval minutes every distance pixels.
            if (calendarField >= 0 && calendarField < Calendar.FIELD_COUNT) {
                tickGenerator = new CalendarTickGenerator(getInterval(),
                        getDistance(), calendarField, getMajorTickPeriod(),
                        isLeftToRight());

                // The first row follows isLabelBetweenTicks and the period at index 0; every
                // further row is centred between ticks and uses the period at its own index.
                if (itr.hasNext()) {
                    int i = 0;
                    labelGenerators[i] = new CalendarLabelGenerator(itr.next(),
                            calendarField, isLabelBetweenTicks(),
                            getLabelPeriod(i++));

                    while (itr.hasNext()) {
                        labelGenerators[i] = new CalendarLabelGenerator(itr
                                .next(), calendarField, true, getLabelPeriod(i));
                        i++;
                    }
                }
            } else {
                tickGenerator = new DefaultTickGenerator(getInterval(),
                        getDistance(), getSubTicks(), getMajorTickPeriod(),
                        isLeftToRight());

                if (itr.hasNext()) {
                    int i = 0;
                    labelGenerators[i] = new DefaultLabelGenerator(
                            itr.next(), isLabelBetweenTicks(),
                            getLabelPeriod(i++));

                    while (itr.hasNext()) {
                        labelGenerators[i] = new DefaultLabelGenerator(
                                itr.next(), true, getLabelPeriod(i));
                        i++;
                    }
                }
            }

            // Fresh generators are built on each paint because they keep per-pass state.
            paintAxis(g, top, left, bottom, right, tickGenerator,
                    labelGenerators);
        }
    }
    /**
     * Draws major and minor ticks left to right and lets each label generator place its text once
     * the position of the following tick is known.
     */
    private void paintAxis(Graphics g, int top, int left, int bottom,
            int right, TimeTickGenerator tickGenerator,
            LabelGenerator[] labelGenerators) {
        int x;
        int prevX;
        double minorX;
        Font font;
        FontMetrics metrics;
        int labelBase;
        int maxLeft = left;
        int minRight = right;
        int i, m;
        long time;
        long lastTime;
        int majX = top + MAJOR_TICK_LENGTH;
        int minX = top + MINOR_TICK_LENGTH;
        int numSubTicks = getSubTicks();
        boolean leftToRight = isLeftToRight();
        boolean hasSubTicks = tickGenerator.hasSubTicks() && numSubTicks > 0;

        font = getFont();
        g.setFont(font);
        metrics = g.getFontMetrics(font);

        Color textColor = getForeground();
        Color color = tickColor;
        if (color == null) {
            color = Color.black;
        }

        // Right to left, the scroll value is mirrored so pixel offsets count from the maximum end.
        int value = getValue();
        if (!leftToRight) {
            value = getMaximum() - value;
        }

        // init returns the screen x of the first tick at or past the left bound and records that
        // tick's time as the start time.
        x = tickGenerator.init(value, startTime, maxLeft, leftToRight);
        prevX = x;
        time = tickGenerator.getStartTime();

        g.setColor(color);
        // Minor ticks left of the first tick are drawn first, walking left until they pass the
        // left bound.
        if (hasSubTicks) {
            minorX = tickGenerator.previousSubTick(x);
            while (minorX >= maxLeft) {
                g.drawLine((int) minorX, top, (int) minorX, minX);
                minorX = tickGenerator.previousSubTick(minorX);
            }
        }

        // Label rows stack below the major ticks: each row's baseline is one ascent below the last
        // line of the row above.
        for (i = 0, labelBase = majX + TICK_SPACE
                + metrics.getAscent(), m = labelGenerators.length; i < m; i++) {
            labelGenerators[i].init(metrics, x, labelBase);
            labelBase += (metrics.getHeight() * (labelGenerators[i]
                    .getNumberOfLines() - 1))
                    + metrics.getAscent();
        }

        // The test uses prevX, the tick just drawn, so one tick beyond the right bound is still
        // drawn; that gives the last visible label the position of the tick after it.
        while (prevX <= minRight && prevX >= maxLeft) {
            g.drawLine(x, top, x, majX);

            if (hasSubTicks) {
                minorX = tickGenerator.nextSubTick(x);
                i = 0;
                // At most numSubTicks minor ticks follow each tick, stopping at the right bound.
                while (i < numSubTicks && minorX <= minRight) {
                    int mx = (int) minorX;
                    g.drawLine(mx, top, mx, minX);
                    minorX = tickGenerator.nextSubTick(minorX);
                    i++;
                }
            }

            // nextTime runs before nextTick because the calendar generator measures the next step
            // from the date nextTime has just advanced.
            lastTime = time;
            time = tickGenerator.nextTime(time);
            prevX = x;
            x = (int) tickGenerator.nextTick(x);
            // Labels are painted only when the tick moved. Each generator gets the new x and the
            // time of the tick just drawn, so it can centre the label or place it at the previous
            // position. The tick colour is restored because label painting switches to the text
            // colour.
            if (prevX != x) {
                for (i = 0, m = labelGenerators.length; i < m; i++) {
                    labelGenerators[i].paintLabel(g, x, lastTime, textColor);
                }
                g.setColor(color);
            }
        }
        // Lets centred calendar labels draw their last open span, and releases the font metrics.
        for (i = 0, m = labelGenerators.length; i < m; i++) {
            labelGenerators[i].donePainting(g, textColor);
        }
    }

    /**
     * Draws full-height vertical rules inside bounds at the tick positions. Major ticks use
     * majorColor; other ticks use tickClr and are followed by minor rules in a translucent
     * tickClr. A null colour skips that kind of rule, but ticks are still stepped through.
     */
    public void paintRules(Graphics g, Color majorColor, Color tickClr,
            Rectangle bounds) {
        int x;
        double minorX;
        int i, left, top, right, bottom;
        long time;
        int dist = getDistance();
        int numSubTicks = getSubTicks();
        TimeTickGenerator tickGenerator;

        if (calendarField >= 0 && calendarField < Calendar.FIELD_COUNT) {
            tickGenerator = new CalendarTickGenerator(getInterval(), dist,
                    calendarField, getMajorTickPeriod(), isLeftToRight());
        } else {
            tickGenerator = new DefaultTickGenerator(getInterval(), dist,
                    numSubTicks, getMajorTickPeriod(), isLeftToRight());
        }

        boolean hasMajorTicks = majorColor != null;
        boolean hasTicks = tickClr != null;
        boolean hasSubTicks = hasTicks && numSubTicks > 0
                && tickGenerator.hasSubTicks();

        left = bounds.x;
        right = left + bounds.width;
        top = bounds.y;
        bottom = top + bounds.height - 1;

        // Rules are laid out from scroll value 0 reading left to right, starting one pixel left of
        // the first tick at or past bounds.x.
        x = tickGenerator.init(0, startTime, left, true) - 1;
        time = tickGenerator.getStartTime();
        // Minor rules use tickClr at alpha 110 of 255.
        Color minorColor = (hasSubTicks && tickClr != null) ? new Color(tickClr
                .getRed(), tickClr.getGreen(), tickClr.getBlue(), 110) : null;

        if (hasSubTicks) {
            g.setColor(minorColor);
            minorX = tickGenerator.previousSubTick(x);
            while (minorX >= left) {
                g.drawLine((int) minorX, top, (int) minorX, bottom);
                minorX = tickGenerator.previousSubTick(minorX);
            }
        }

        while (x <= right) {
            // A major tick gets only its majorColor rule; minor rules follow only ordinary ticks.
            if (hasMajorTicks && tickGenerator.isMajorTick()) {
                g.setColor(majorColor);
                g.drawLine(x, top, x, bottom);
            } else if (hasTicks) {
                g.setColor(tickClr);
                g.drawLine(x, top, x, bottom);

                if (hasSubTicks) {
                    g.setColor(minorColor);
                    minorX = tickGenerator.nextSubTick(x);
                    i = 0;
                    while (i < numSubTicks && minorX <= right) {
                        g.drawLine((int) minorX, top, (int) minorX, bottom);
                        minorX = tickGenerator.nextSubTick(minorX);
                        i++;
                    }
                }
            }

            time = tickGenerator.nextTime(time);
            x = (int) tickGenerator.nextTick(x);
        }
    }

    // //////////////////// COLOR LISTENER INTERFACE
    /**
     * Sets the color associated with the given key.
     * 
     * @param key the color key
     * @param newColor the color value
     */
    public void colorChanged(Object key, Color newColor) {
        // The chart's frame colour sets the tick colour; any other key, null included, sets the
        // label text colour.
        if (key != null && key.equals(StripChart.FRAME_COLOR)) {
            setTickColor(newColor);
        } else {
            setForeground(newColor);
        }
    }

    /**
     * Only right, in any letter case, reads left to right; any other value, null included, is
     * right to left.
     */
    public boolean isLeftToRight() {
        return "right".equalsIgnoreCase(direction);
    }

    public void setDirection(String dir) {
        // A null direction always repaints and leaves the axis right to left.
        if (dir == null || !dir.equalsIgnoreCase(direction)) {
            direction = dir;
            repaint();
        }
    }

    //
    // //////////////////// LAYOUT MANAGER SIZES
    protected int getPreferredHeight() {
        int height;

        // Zero when hidden, so the layout gives room only to the scroll bar.
        if (isAxisVisible()) {
            Iterator<String[]> itr;
            Font f = getFont();
            if (f == null) {
                f = DEFAULT_FONT;
            }
            FontMetrics metrics = getFontMetrics(f);
            // Example with a font of ascent 9 and height 12: ticks, gap and bottom inset give 10,
            // and a single two-line format such as EEE over dd MMM adds 12 + 9, for 31 pixels.
            height = (MAJOR_TICK_LENGTH + TICK_SPACE + BOTTOM_INSET);

            for (itr = timeFormats.iterator(); itr.hasNext();) {
                height += (((metrics.getHeight() * (itr.next().length - 1))) + metrics
                        .getAscent());
            }
        } else {
            height = 0;
        }

        return height;
    }

    //
    // //////////////////// ADJUSTMENT LISTENER INTERFACE
    public void adjustmentValueChanged(AdjustmentEvent e) {
        // Repaints only the strip above the child bar; the bar repaints itself.
        repaint(0, 0, getWidth(), scrollbar.getY());
    }

    /**
     * Listeners go to the child bar, so the events they receive come from that bar.
     */
    public void addAdjustmentListener(AdjustmentListener l) {
        scrollbar.addAdjustmentListener(l);
    }

    // //////////////////// SCROLLBAR DELEGATION METHODS
    //
    public void removeAdjustmentListener(AdjustmentListener l) {
        scrollbar.removeAdjustmentListener(l);
    }

    /**
     * Replaces the child bar's model and repaints the ticks for its value.
     */
    public void setModel(BoundedRangeModel newModel) {
        scrollbar.setModel(newModel);
        repaint();
    }

    public BoundedRangeModel getModel() {
        return scrollbar.getModel();
    }

    public void setUnitIncrement(int unitIncrement) {
        scrollbar.setUnitIncrement(unitIncrement);
    }

    public int getUnitIncrement(int dir) {
        return scrollbar.getUnitIncrement(dir);
    }

    public void setBlockIncrement(int blockIncrement) {
        scrollbar.setBlockIncrement(blockIncrement);
    }

    public int getBlockIncrement(int dir) {
        return scrollbar.getBlockIncrement(dir);
    }

    /**
     * Like the other accessors below, this reads the child bar rather than the model inherited by
     * the axis.
     */
    public int getValue() {
        return scrollbar.getValue();
    }

    public void setValue(int value) {
        scrollbar.setValue(value);
    }

    public int getVisibleAmount() {
        return scrollbar.getVisibleAmount();
    }

    public void setVisibleAmount(int extent) {
        scrollbar.setVisibleAmount(extent);
    }

    public int getMinimum() {
        return scrollbar.getMinimum();
    }

    public void setMinimum(int minimum) {
        scrollbar.setMinimum(minimum);
    }

    public int getMaximum() {
        return scrollbar.getMaximum();
    }

    public void setMaximum(int maximum) {
        scrollbar.setMaximum(maximum);
    }

    public boolean getValueIsAdjusting() {
        return scrollbar.getValueIsAdjusting();
    }

    public void setValueIsAdjusting(boolean b) {
        scrollbar.setValueIsAdjusting(b);
    }

    public void setValues(int newValue, int newExtent, int newMin, int newMax) {
        scrollbar.setValues(newValue, newExtent, newMin, newMax);
    }

    /**
     * Splits a format on newlines into its lines, dropping empty ones; EEE, two newlines, dd MMM
     * and a trailing newline give the two lines EEE and dd MMM.
     */
    protected static String[] formatString(String timeFormat) {
        LinkedList<String> lines = new LinkedList<String>();
        String line;
        int sol = 0;

        for (int eol = timeFormat.indexOf('\n', sol); eol >= 0;) {
            // eol moves past the newline, so the next search starts on the following line.
            line = timeFormat.substring(sol, eol++);
            if (line.length() > 0) {
                lines.add(line);
            }
            sol = eol;
            eol = timeFormat.indexOf('\n', sol);
        }

        // Text after the last newline, if any, is the final line.
        if (sol < timeFormat.length()) {
            line = timeFormat.substring(sol);
            if (line.length() > 0) {
                lines.add(line);
            }
        }

        return lines.toArray(new String[lines.size()]);
    }

    /**
     * Sizes the axis from its tick distance and label height plus the child bar, and places the
     * bar along the bottom.
     */
    private static final class HorizontalAxisLayout
            implements
                LayoutManager {

        HorizontalAxisLayout() {

        }

        public void addLayoutComponent(String name, Component comp) {

        }

        public void removeLayoutComponent(Component comp) {

        }

        /**
         * Preferred width is eight ticks, e.g. 480 pixels at distance 60, widened to the bar's
         * preferred width if that is larger; the bar's height is added below the labels.
         */
        public Dimension preferredLayoutSize(Container parent) {
            HorizontalAxis axis = (HorizontalAxis) parent;
            Dimension size = new Dimension(axis.getDistance() * 8, axis
                    .getPreferredHeight());
            Insets insets = parent.getInsets();
            size.height += insets.top + insets.bottom;
            size.width += insets.left + insets.right;

            Dimension sbSize = ((HorizontalAxis) parent).scrollbar
                    .getPreferredSize();
            size.width = Math.max(size.width, sbSize.width);
            size.height += sbSize.height;
            return size;
        }

        /**
         * Same as the preferred size, but two ticks wide and using the bar's minimum size.
         */
        public Dimension minimumLayoutSize(Container parent) {
            HorizontalAxis axis = (HorizontalAxis) parent;
            Dimension size = new Dimension(axis.getDistance() * 2, axis
                    .getPreferredHeight());
            Insets insets = parent.getInsets();
            size.height += insets.top + insets.bottom;
            size.width += insets.left + insets.right;

            Dimension sbSize = ((HorizontalAxis) parent).scrollbar
                    .getMinimumSize();
            size.width = Math.max(size.width, sbSize.width);
            size.height += sbSize.height;
            return size;
        }

        /**
         * The bar gets its preferred height at the bottom and the full width less the right inset;
         * paintAxis uses the area above.
         */
        public void layoutContainer(Container parent) {
            HorizontalAxis axis = (HorizontalAxis) parent;
            Component scrollbar = axis.scrollbar;
            Dimension sbSize = scrollbar.getPreferredSize();
            scrollbar.setBounds(0, parent.getHeight() - sbSize.height, parent
                    .getWidth()
                    - axis.getRightInset(), sbSize.height);
        }
    }

    /**
     * Adds time stepping to tick positions: init finds the first tick at the left bound, nextTime
     * steps the time, and isMajorTick classifies the current tick.
     */
    private interface TimeTickGenerator extends TickGenerator {
        int init(int value, long beginTime, int left, boolean direction);
        long getStartTime();
        long nextTime(long time);
        boolean isMajorTick();
    }

    /**
     * Evenly spaced ticks: every distance pixels, time moves by a fixed interval that is negative
     * when reading right to left.
     */
    private static class DefaultTickGenerator implements TimeTickGenerator {
        private final float minorDelta;
        private final long interval;
        private final int distance;
        private final int majorTickInterval;
        private long startTime;
        private int numTicks;

        DefaultTickGenerator(long interval, int distance, int numMinorTicks,
                int majorTickInterval, boolean direction) {
            int sign = direction ? 1 : -1;
            // Milliseconds per tick with the direction's sign; e.g. 15 minutes becomes 900000 or
            // -900000.
            this.interval = sign * interval * 60000L;
            this.distance = distance;
            this.majorTickInterval = majorTickInterval;
            // Spacing of minor ticks, e.g. distance 60 with 3 minor ticks gives 15 pixels.
            this.minorDelta = ((float) distance) / (numMinorTicks + 1);
        }

        /**
         * Finds the tick index at or past the left bound in scroll pixels and turns it into a time
         * and a screen x. Example left to right: value 130, left 0, distance 60 and a 15-minute
         * interval give index ceil(130/60) = 3, start time beginTime plus 45 minutes, and x = 3 *
         * 60 + 1 - 130 = 51.
         */
        public int init(int value, long beginTime, int left, boolean direction) {
            int x;
            numTicks = 0;
            if (direction) {
                x = (int) Math.ceil((float) (value + left) / distance);
            } else {
                x = (int) Math.floor((float) (value - left) / distance);
            }
            startTime = x * interval + beginTime;
            x = x * distance + 1;
            if (direction) {
                x -= value;
            } else {
                x = value - x;
            }
            return x;
        }

        public boolean isMajorTick() {
            // Ticks are counted by nextTick from 0 at init, so with majorTickInterval 4 ticks 0,
            // 4, 8 and so on are major; 0 or less disables major ticks.
            return majorTickInterval > 0 && (numTicks % majorTickInterval == 0);
        }

        public double nextTick(double tick) {
            numTicks++;
            return tick + distance;
        }

        public double nextSubTick(double subtick) {
            return subtick + minorDelta;
        }

        public double previousSubTick(double subtick) {
            return subtick - minorDelta;
        }

        public boolean hasSubTicks() {
            return true;
        }

        public long getStartTime() {
            return startTime;
        }

        public long nextTime(long time) {
            return time + interval;
        }
    }

    /**
     * Ticks on the boundaries of one calendar field (hours, days, weeks, months), so spacing
     * follows each period's real length at a constant pixels-per-millisecond rate.
     */
    private static class CalendarTickGenerator implements TimeTickGenerator {
        private final double pixelsPerMillisecond;
        private final int calendarField;
        private final int increment;
        private final int majorPeriod;

        private GenericDate currentDate;
        private long time;
        private long startTime;

        CalendarTickGenerator(long interval, int distance, int calendarField,
                int majorTickInterval, boolean direction) {
            this.calendarField = calendarField;
            this.majorPeriod = majorTickInterval;
            this.increment = direction ? 1 : -1;
            // E.g. distance 60 and interval 60 minutes give 60 / 3,600,000 pixels per millisecond,
            // one pixel per minute.
            this.pixelsPerMillisecond = distance / (interval * 60000.0);
            this.currentDate = null;
        }

        /**
         * Finds the first calendar boundary after the time at the left bound and returns its
         * screen x. Finer fields are rolled back, coarse to fine, to the start of the current
         * period of calendarField, then one period is added; for HOUR_OF_DAY a left-bound time of
         * 13:47:20 becomes 13:00:00.000 and the first tick falls at 14:00.
         */
        public int init(int value, long beginTime, int left, boolean direction) {
            int x;
            int decrement;
            int oldValue;

            if (direction) {
                time = (long) Math.ceil((value + left) / pixelsPerMillisecond);
            } else {
                time = (long) Math.floor((value - left) / pixelsPerMillisecond);
            }

            currentDate = new GenericDate(time + beginTime);
            decrement = -increment;
            oldValue = currentDate.get(calendarField);

            // Each check rolls back only fields finer than calendarField, since these Calendar
            // constants grow from coarse to fine: WEEK_OF_YEAR (3) rolls DATE and everything finer
            // back to the first day of the week, while HOUR_OF_DAY rolls back only minutes,
            // seconds and milliseconds.
            if (calendarField < Calendar.MONTH) {
                rollBack(currentDate, calendarField, Calendar.MONTH, increment,
                        decrement, oldValue);
            }
            if (calendarField < Calendar.DATE) {
                rollBack(currentDate, calendarField, Calendar.DATE,
                        increment, decrement, oldValue);
            }
            if (calendarField < Calendar.HOUR) {
                rollBack(currentDate, calendarField, Calendar.HOUR_OF_DAY,
                        increment, decrement, oldValue);
            }
            if (calendarField < Calendar.MINUTE) {
                rollBack(currentDate, calendarField, Calendar.MINUTE, increment,
                        decrement, oldValue);
            }
            if (calendarField < Calendar.SECOND) {
                rollBack(currentDate, calendarField, Calendar.SECOND, increment,
                        decrement, oldValue);
            }
            if (calendarField < Calendar.MILLISECOND) {
                rollBack(currentDate, calendarField, Calendar.MILLISECOND,
                        increment, decrement, oldValue);
            }

            // The boundary's offset from beginTime times pixelsPerMillisecond is its scroll pixel,
            // made relative to value below.
            currentDate.add(calendarField, 1);
            time = startTime = currentDate.getTimeInMillis();
            x = (int) ((time - beginTime) * pixelsPerMillisecond);

            if (direction) {
                x -= value;
            } else {
                x = value - x;
            }

            return x;
        }
        /**
         * Steps clearField by decrement until calendarField differs from oldValue, then takes one
         * step back. This leaves clearField at the first value that keeps calendarField unchanged,
         * or at the last such value when decrement is +1 right to left.
         */
        private static void rollBack(Calendar calender, int calendarField,
                int clearField, int increment, int decrement, int oldValue) {
            do {
                calender.add(clearField, decrement);
            } while (oldValue == calender.get(calendarField));
            calender.add(clearField, increment);
        }

        public boolean isMajorTick() {
            // True when the field named by majorPeriod is at its lowest value for the current
            // date, e.g. hour 0 for HOUR_OF_DAY or January for MONTH.
            return currentDate.get(majorPeriod) == currentDate
                    .getActualMinimum(majorPeriod);
        }

        public double nextTick(double tick) {
            // Advances by the difference GenericDate reports between currentDate and the time
            // stored by nextTime, in pixels, rounded; nextTime must therefore run first.
            return tick
                    + (int) Math.round(currentDate.differenceInMillis(time)
                            * pixelsPerMillisecond);
        }

        public double nextSubTick(double subtick) {
            // Calendar ticks have no minor ticks; hasSubTicks returns false, and these return
            // their input unchanged.
            return subtick;
        }

        public double previousSubTick(double subtick) {
            return subtick;
        }

        public boolean hasSubTicks() {
            return false;
        }

        public long getStartTime() {
            return startTime;
        }

        /**
         * Ignores its argument: stores the current tick's time for nextTick, moves currentDate one
         * period in the reading direction and returns the new time.
         */
        public long nextTime(long lastTime) {
            time = currentDate.getTimeInMillis();
            currentDate.add(calendarField, increment);
            return currentDate.getTimeInMillis();
        }
    }

    /**
     * Draws one row of labels: init once per paint, paintLabel after each tick with the next
     * tick's x, and donePainting at the end.
     */
    private interface LabelGenerator {
        /**
         * One formatter shared by every label generator of every axis, so each line reapplies its
         * pattern before formatting.
         */
        static final SimpleDateFormat FORMATTER = (SimpleDateFormat) DateFormat
                .getDateTimeInstance();

        int getNumberOfLines();
        void init(FontMetrics metrics, int startX, int topY);
        void paintLabel(Graphics g, int x, long time, Color textColor);
        void donePainting(Graphics g, Color textColor);
    }

    /**
     * Labels minute-based ticks, counting calls to decide which ticks get a label.
     */
    private static class DefaultLabelGenerator implements LabelGenerator {
        private final String[] format;
        private final int numLines;
        private final int period;
        private final boolean centered;

        private FontMetrics fontMetrics;
        private int top;
        private int prevX;
        private int numLabels;

        DefaultLabelGenerator(String[] labelFormat, boolean betweenTicks,
                int intervalPerLabel) {
            this.format = labelFormat;
            this.numLines = labelFormat.length;
            this.centered = betweenTicks;
            this.period = intervalPerLabel;
            this.fontMetrics = null;
        }

        public int getNumberOfLines() {
            return numLines;
        }

        public void init(FontMetrics metrics, int startX, int topY) {
            this.fontMetrics = metrics;
            this.top = topY;
            this.prevX = startX;
            this.numLabels = 0;
        }

        public void paintLabel(Graphics g, int x, long time, Color textColor) {
            String label;
            int labelX, y;
            Date date;

            // numLabels restarts at 0 after a painted label and is then incremented, so with
            // period 2 calls 1, 3, 5 and so on paint while calls 2, 4 are skipped.
            if (period <= 1 || (numLabels % period) == 0) {
                y = top;

                // Centred labels go midway between the previous label position and the new tick,
                // otherwise at the previous position; each line is centred on that x, one font
                // height below the line before.
                if (centered) {
                    labelX = (x + prevX) / 2;
                } else {
                    labelX = prevX;
                }
                g.setColor(textColor);
                date = new Date(time);
                for (int i = 0; i < numLines; i++) {
                    FORMATTER.applyPattern(format[i]);
                    label = FORMATTER.format(date);
                    g.drawString(label, labelX - fontMetrics.stringWidth(label)
                            / 2, y);
                    y += fontMetrics.getHeight();
                }

                numLabels = 0;
                prevX = x;
            }

            numLabels++;
        }

        public void donePainting(Graphics g, Color textColor) {
            // Only releases the metrics; this generator leaves nothing pending.
            fontMetrics = null;
        }
    }

    /**
     * Labels calendar ticks; centred labels describe the span between two ticks and carry that
     * span's start time from one call to the next.
     */
    private static class CalendarLabelGenerator implements LabelGenerator {
        private final String[] format;
        private final int numLines;
        private final int calendarField;
        private final int period;
        private final boolean centered;

        private final GenericDate genericDate;
        private FontMetrics fontMetrics;
        private int top;
        private int prevX;
        private int prevLabelX;
        private long lastTime;

        CalendarLabelGenerator(String[] labelFormat, int field,
                boolean betweenTicks, int intervalPerLabel) {
            this.format = labelFormat;
            this.numLines = labelFormat.length;
            this.calendarField = field;
            this.genericDate = new GenericDate();
            this.centered = betweenTicks;
            this.period = intervalPerLabel;
            this.fontMetrics = null;
        }

        public int getNumberOfLines() {
            return numLines;
        }

        public void init(FontMetrics metrics, int startX, int topY) {
            this.fontMetrics = metrics;
            this.prevLabelX = startX;
            this.prevX = startX;
            this.top = topY;
        }

        public void paintLabel(Graphics g, int x, long time, Color textColor) {
            String label;
            int labelX, y, i;
            Date date;
            boolean paint;

            // The first call in centred mode, and any call where the tick did not move, only
            // records the time, because there is no span to label yet.
            if (x == prevX || (centered && prevX == prevLabelX)) {
                lastTime = time;
            } else {
                // With a period, a tick is labelled only when its calendarField value is a
                // multiple of it: the daily preset labels even hours with period 2 and midnight
                // with period 24, and the yearly preset labels the year at January (MONTH 0) with
                // period 12.
                if (period > 1) {
                    genericDate.setTimeInMillis(time);
                    paint = (genericDate.get(calendarField) % period) == 0;
                } else {
                    paint = true;
                }

                if (paint) {
                    y = top;

                    // Centred: the label sits midway in the span from the previous label to the
                    // previous tick and shows the time stored by the last call, the span's start,
                    // while the current time is kept for the next span.
                    if (centered) {
                        labelX = (prevLabelX + prevX) / 2;
                        prevLabelX = prevX;
                        long tmp = lastTime;
                        lastTime = time;
                        time = tmp;
                    } else {
                        labelX = prevX;
                    }

                    g.setColor(textColor);
                    date = new Date(time);
                    for (i = 0; i < numLines; i++) {
                        FORMATTER.applyPattern(format[i]);
                        label = FORMATTER.format(date);
                        g.drawString(label, labelX - fontMetrics
                                .stringWidth(label) / 2, y);
                        y += fontMetrics.getHeight();
                    }
                }
            }
            prevX = x;
        }

        public void donePainting(Graphics g, Color textColor) {
            int labelX, y, i;
            Date date;
            String label;

            // In centred mode the span after the last painted label is still open; it is labelled
            // here with the stored time, centred between prevLabelX and the last tick.
            if (centered && prevX != prevLabelX) {
                g.setColor(textColor);
                y = top;
                labelX = (prevLabelX + prevX) / 2;
                date = new Date(lastTime);
                for (i = 0; i < numLines; i++) {
                    FORMATTER.applyPattern(format[i]);
                    label = FORMATTER.format(date);
                    g.drawString(label, labelX - fontMetrics.stringWidth(label)
                            / 2, y);
                    y += fontMetrics.getHeight();
                }
            }

            fontMetrics = null;
        }
    }
    /**
     * Applies the scroll value computed by setInterval on the event thread.
     */
    private static class AxisValueSetter implements Runnable {
        private final JScrollBar axis;
        private final int newValue;
        private final int oldValue;

        private final boolean autoScroll;

        private AxisValueSetter(JScrollBar axis, int newValue, int oldValue,
                boolean autoScroll) {
            this.axis = axis;
            this.newValue = newValue;
            this.oldValue = oldValue;
            this.autoScroll = autoScroll;
        }

        public final void run() {
            int value, min, max, extent;
            // axis is the HorizontalAxis passed by setInterval, so this is the child bar's model
            // and the cast below holds.
            BoundedRangeModel model = axis.getModel();
            min = model.getMinimum();
            max = model.getMaximum();
            extent = model.getExtent();

            // Auto-scrolling jumps to the end in the reading direction; the clamp below turns max
            // into max minus extent, e.g. max 1000 and extent 400 give 600.
            if (autoScroll) {
                if (((HorizontalAxis) axis).isLeftToRight()) {
                    value = max;
                } else {
                    value = min;
                }
            } else {
                value = newValue;
            }

            value = Math.max(value, min);
            if (value + extent > max) {
                value = max - extent;
            }
            // Passing false for isAdjusting ends the adjusting state set in setInterval.
            model.setRangeProperties(value, extent, min, max, false);

            // When the model came out exactly as before, starting at its minimum with an extent
            // equal to the maximum, the maximum is lowered by one so the model still changes,
            // which a DefaultBoundedRangeModel reports to its change listeners.
            if (oldValue == axis.getValue() && min == axis.getMinimum()
                    && max == axis.getMaximum()
                    && extent == axis.getVisibleAmount() && oldValue == min
                    && extent == max) {
                axis.setMaximum(max - 1);
            }
        }
    }
}
