package com.dalteren.gui.swing;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.SizeRequirements;

/**
 * Lay out components in two columns.
 *
 * Components are laid out in pairs from top left to bottom right.
 * The size of the columns is centered if possible (changed by
 * alignmentX).  Vertical alignment is left to the default Component
 * value.  Each column will be as wide as the widest enclosed
 * component.  The width between the columns is fixed.
 *
 * A <b>ColumnLayout</b> is bound to the single container passed to
 * its constructor and can not be shared.
 *
 */
public class ColumnLayout implements LayoutManager2 {
    /**
     * Horizontal gap
     */
    public static final int DEFAULT_H_GAP = 4;

    /**
     * Vertical gap
     */
    public static final int DEFAULT_V_GAP = 4;

    /**
     * The only container this instance accepts. checkContainer compares every caller's argument to
     * it by identity.
     */
    protected Container target;
    protected int hgap;
    protected int vgap;
    /**
     * Count of visible rows from the last checkRequests. It is -1 after invalidateLayout until the
     * next rebuild.
     */
    protected int numRows;
    protected float alignmentX = 0.5f;
    /**
     * Upper bound on the left column's share of the width when there is spare room; see
     * getLeftWidth.
     */
    protected float leftWeightX = 0.33f;
    /**
     * Cached requirements, built by checkRequests and cleared by invalidateLayout. A null xTotal
     * or yTotal is what triggers a rebuild.
     */
    protected SizeRequirements rightWidth;
    protected SizeRequirements leftWidth;
    protected SizeRequirements xTotal;
    protected SizeRequirements yTotal;
    protected int minimumRowHeight;

    /**
     * Percent of the inner width kept empty at each side. The setters clamp it to 0..50.
     */
    protected int leftMarginPercent = 0;
    protected int rightMarginPercent = 0;

    /**
     * Create a column layout manager
     *
     * @param target the container to lay out
     */
    public ColumnLayout(Container target) {
        this(target, DEFAULT_H_GAP, DEFAULT_V_GAP);
    }

    /**
     * Create a column layout manager with the specified spacings.
     *
     * @param target the container to lay out
     * @param hgap the horizontal gap
     * @param vgap the vertical gap
     */
    public ColumnLayout(Container target, int hgap, int vgap) {
        this.target = target;
        this.hgap = hgap;
        this.vgap = vgap;
    }

    /**
     * Get the horizontal gap
     */
    public int getHorizontalGap() {
        return this.hgap;
    }

    /**
     * Get the vertical gap
     */
    public int getVerticalGap() {
        return this.vgap;
    }

    /**
     * Set the left margin size as a percent of the available
     * horizontal space (5 = 5%; min=0, max=50%).
     *
     * @param marginPer the percent of left margin space compared to
     * the full width
     */
    public void setLeftMarginPercent(int marginPer) {
        // Sanity checks
        if (marginPer < 0) marginPer = 0;
        if (marginPer > 50) marginPer = 50;

        leftMarginPercent = marginPer;
    }

    /**
     * Set the right margin size as a percent of the available
     * horizontal space (5 = 5%; min=0, max=50%).
     *
     * @param marginPer the percent of right margin space compared to
     * the full width
     */
    public void setRightMarginPercent(int marginPer) {
        // Sanity checks
        if (marginPer < 0) marginPer = 0;
        if (marginPer > 50) marginPer = 50;

        rightMarginPercent = marginPer;
    }

    /**
     * Indicates that a child has changed its layout related
     * information, and thus any cached calculations should be flushed.
     */
    public synchronized void invalidateLayout(Container parent) {
        checkContainer(parent);
        // Flush the size requirements
        rightWidth = null;
        // All cached requirements are cleared together, so the next size or layout call rebuilds
        // them from the current children.
        leftWidth = null;
        xTotal = null;
        yTotal = null;
        numRows = -1;
        minimumRowHeight = 0;
    }

    /**
     * LayoutManager interface -- nothing to initialize.
     */
    public void addLayoutComponent(String name, Component comp) { }

    /**
     * LayoutManager interface -- nothing to release.
     */
    public void removeLayoutComponent(Component comp) { }

    /**
     * LayoutManager2 interface -- we don't support non-positional constraints.
     */
    public void addLayoutComponent(Component comp, Object constraints) { }

    /**
     * Return the preferred dimensions needed to layout the components contained
     * in the specified target container.
     *
     * @param parent the container that needs to be laid out
     * @see java.awt.Container#doLayout()
     */
    public Dimension preferredLayoutSize(Container parent) {
        Dimension rv;
        // The cache is built and read under the lock; insets are added outside it.
        synchronized(this) {
            checkContainer(parent);
            checkRequests();
            rv = new Dimension(xTotal.preferred, yTotal.preferred);
        }
        Insets insets = parent.getInsets();
        // Widening to long makes a sum past Integer.MAX_VALUE saturate rather than wrap negative.
        rv.width  = (int) Math.min(
            (long) rv.width  + insets.left + insets.right,  Integer.MAX_VALUE);
        rv.height = (int) Math.min(
            (long) rv.height + insets.top  + insets.bottom, Integer.MAX_VALUE);
        return rv;
    }

    /**
     * minimumLayoutSize
     */
    public Dimension minimumLayoutSize(Container parent) {
        Dimension rv;
        synchronized(this) {
            checkContainer(parent);
            checkRequests();
            rv = new Dimension(xTotal.minimum, yTotal.minimum);
        }
        Insets insets = parent.getInsets();
        // Same saturation as in preferredLayoutSize.
        rv.width  = (int) Math.min(
            (long) rv.width  + insets.left + insets.right,  Integer.MAX_VALUE);
        rv.height = (int) Math.min(
            (long) rv.height + insets.top  + insets.bottom, Integer.MAX_VALUE);
        return rv;
    }

    /**
     * maximumLayoutSize
     */
    public Dimension maximumLayoutSize(Container parent) {
        Dimension rv;
        synchronized(this) {
            checkContainer(parent);
            checkRequests();
            // The cached maximum may already be Short.MAX_VALUE from the overflow clamp in
            // checkRequests.
            rv = new Dimension(xTotal.maximum, yTotal.maximum);
        }
        Insets insets = parent.getInsets();
        rv.width  = (int) Math.min(
            (long) rv.width  + insets.left + insets.right,  Integer.MAX_VALUE);
        rv.height = (int) Math.min(
            (long) rv.height + insets.top  + insets.bottom, Integer.MAX_VALUE);
        return rv;
    }

    /**
     * getLayoutAlignmentX
     */
    public float getLayoutAlignmentX(Container parent) {
        // Constant. The alignmentX value set through setAlignmentX does not affect it.
        return 0.5f;
    }

    /**
     * getLayoutAlignmentY
     */
    public float getLayoutAlignmentY(Container parent) {
        return 0.0f;
    }

    /**
     * <p>
     * Sets the tradeoff in horizontal layout between centering the
     * component for a more pleasing appearance (for example by
     * creating a fixed gap between the labels and editors) or
     * allowing more editing space.  Value is defined by weight
     * (0.0-1.0).  Values closer to 1.0 allocate more space for the
     * editor.  Values closer to 0.0 allocate more space for the
     * labels.  A value of 0.5 keeps the components in the center of
     * the span, although they might separate if not enough room is
     * available.
     * </p>
     *
     * @param target the container to which this layout manager is attached
     * @param x the alignment position 0.0 (left side) to 1.0 (right
     * side)
     */
    public synchronized void setAlignmentX(Container target, float x) {
        checkContainer(target);
        // No range check. The value is read on the next layoutContainer as a multiplier of spare
        // width. It is not part of the cached requirements, so nothing needs invalidating.
        alignmentX = x;
    }

    /**
     * Sets the maximum size to allow for the left column.
     *
     * @param target the container to which this layout manager is attached
     * @param x the fraction of the available width to allow for the left column.
     */
    public synchronized void setMaximumLeftColumnWeight(Container target, float x) {
        checkContainer(target);
        // Also unchecked. getLeftWidth multiplies the full allotted width by it.
        leftWeightX = x;
    }

    /**
     * Layout the container.
     *
     * @param parent the container to be laid out
     */
    public void layoutContainer(Container parent) {
        checkContainer(parent);
        Dimension alloc = parent.getSize();
        Insets insets = parent.getInsets();
        // Insets are removed first, so margins are percentages of the inner width. Example: inner
        // width 500 with left 10% and right 4% gives margins 50 and 20, leaving 430 for the
        // columns.
        alloc.width -= insets.left + insets.right;
        alloc.height -= insets.top + insets.bottom;

        // Get the left/right margins based on percentages of available space
        int leftMargin = 0;
        if (leftMarginPercent > 0) {
            leftMargin = alloc.width * leftMarginPercent / 100;
        }
        int rightMargin = 0;
        if (rightMarginPercent > 0) {
            rightMargin = alloc.width * rightMarginPercent / 100;
        }
        // Adjust the total width after subtracting the margins
        alloc.width -= leftMargin + rightMargin;

        // Size of the left and right column
        int lWidth, rWidth;

        // Check to see if we have enough room for all the components
        synchronized (this) {
            checkRequests();

            // Three cases keyed on the cached totals: more than the maximum, between minimum and
            // maximum, and at or below the minimum.
            if (alloc.width > xTotal.maximum) {
                // available width is greater than all components. Provide
                // extra room for each column.
                lWidth = getLeftWidth(leftWidth.maximum, alloc.width - hgap, xTotal.maximum - hgap, alignmentX, leftWeightX);
                // The right column takes whatever remains, which can exceed its own maximum.
                rWidth = alloc.width - (lWidth + hgap);
            } else if (alloc.width > xTotal.minimum) {
                // Usually we would use preferred sizes to layout.
                // A little more complicated than that because also have to
                // take alignment into account. Sizes at this point can
                // be assumed to fit between minimum and maximum.
                lWidth = getLeftWidth(leftWidth.preferred, alloc.width - hgap, xTotal.preferred - hgap, alignmentX, leftWeightX);
                rWidth = alloc.width - (lWidth + hgap);
                // If the space for the right hand column is not big enough,
                // assign the minimum space that right column needs and
                // give the remainder to the left hand. This may wipe out
                // the alignment specification, but the class does specify
                // that that is a best efforts target.
                if (rWidth < rightWidth.minimum) {
                    rWidth = rightWidth.minimum;
                    lWidth = alloc.width-(rWidth + hgap);
                    // The left column never goes below its minimum, even if that pushes the row
                    // past the allotted width.
                    if (lWidth < leftWidth.minimum) {
                        lWidth = leftWidth.minimum;
                    }
                }
            } else {
                // Available width allocated is not large enough for the
                // requested width. Distribute what we have and allow the
                // thing to draw outside the allotted alloc.
                lWidth = leftWidth.minimum;
                // Both columns sit at their minimum. Their sum plus hgap can exceed alloc.width,
                // and components then extend past the right edge.
                rWidth = rightWidth.minimum;
            }
        }        

        int nChildren = parent.getComponentCount();
        // Row data is stored at the index of the last component consumed for that row: the right
        // one, or the left one when it stands alone. Later passes walk the same pairing, so the
        // indices line up.
        int[] height = new int[nChildren];
        int[] maxHeight = new int[nChildren];
        // Keep track of the minimum height needed for the components
        int totalHeight = 0;
        // Number of rows that have extra vertical space available
        int numExpandable = 0;

        // First arrange the components vertically and compute the extra
        // vertical space available.
        for (int i = 0; i < nChildren; i++) {
            // Base the height of the element on the left component
            Component leftComp = parent.getComponent(i);
            if (leftComp.isVisible()) {
                // Height is the larger minimum height of the two columns
                int h = leftComp.getMinimumSize().height;
                // Max height is maximum of the two columns
                int rowMax = leftComp.getMaximumSize().height;
                // A left component at the last index forms a row of its own.
                if (i < (nChildren - 1)) {
                    // Move to the right hand component for height
                    // calculations
                    i++;
                    Component rightComp = parent.getComponent(i);
                    // Skip over components not visible
                    for (; !rightComp.isVisible() && i < (nChildren - 1); i++, rightComp = parent.getComponent(i)) {
                    }
                    // The skip loop can stop on an invisible last component. The row then uses
                    // only the left component's heights.
                    if (rightComp.isVisible()) {
                        h = Math.max(h, rightComp.getMinimumSize().height);
                        rowMax = Math.max(rowMax, rightComp.getMaximumSize().height);
                    }
                }

                // Save the height of this row
                height[i] = h;
                if (rowMax > h) {
                    numExpandable++;
                    // How much this row can still grow above its minimum height.
                    maxHeight[i] = rowMax - h;
                }
                totalHeight += h + vgap;
            }
        }
        // There is no gap after the last row. With no visible component, totalHeight ends up as
        // -vgap.
        totalHeight -= vgap;

        // Spread the remaining vertical space over the rows that can
        // still grow, until it can no longer be split among them.
        int delta = alloc.height - totalHeight;
        // Each pass gives every expandable row delta/numExpandable, capped by its remaining room.
        // Rows that reach their cap drop out. The loop stops once the share would be zero, so a
        // remainder smaller than numExpandable stays unused below the last row. Example: 30 spare
        // pixels and two rows with room 10 and 40. The first pass gives them 10 and 15; the second
        // pass gives the remaining 5 to the second row.
        while (numExpandable > 0 && delta >= numExpandable) {
            // Distribute the extra height amongst the rows that want it
            // but note that each row is only allowed to expand by the
            // amount that it could use. This means that extra height is
            // likely to remain (to be picked up by glue).
            delta /= numExpandable;
            // This pass must pair components exactly as the first one did, so that maxHeight[i]
            // and height[i] refer to the same row.
            for (int i = 0; i < nChildren; i++) {
                Component leftComp = parent.getComponent(i);
                if (leftComp.isVisible()) {
                    if (i < (nChildren - 1)) {
                        // Move to the right hand component for height
                        // calculations
                        i++;
                        Component rightComp = parent.getComponent(i);
                        // Skip over components not visible
                        for (; !rightComp.isVisible() && i < (nChildren - 1); i++, rightComp = parent.getComponent(i)) {
                        }
                    }

                    // Get maximum size for this row
                    int rowMax = maxHeight[i];
                    // The row still has room left after taking this share.
                    if (rowMax > delta) {
                        maxHeight[i] -= delta;
                        rowMax = delta;
                    } else if (rowMax > 0) {
                        // The row takes all its remaining room and stops being expandable.
                        numExpandable--;
                        maxHeight[i] = 0;
                    } else {
                        // We are not on a row that can expand
                        maxHeight[i] = 0;
                        rowMax = 0;
                    }
                    height[i] += rowMax;
                    totalHeight += rowMax;
                }
            }

            // delta was overwritten with the per-row share, so it is recomputed from the totals.
            delta = alloc.height - totalHeight;
        }

        // Now lay the components out
        int y = insets.top;
        int leftX, rightX;
        // In right-to-left orientation the right column is placed at the left edge and the left
        // column after it. The margin and gap stay the same.
        if (parent.getComponentOrientation().isLeftToRight()) {
            leftX = insets.left + leftMargin;
            rightX = leftX + lWidth + hgap;
        } else {
            rightX = insets.left + leftMargin;
            leftX = rightX + rWidth + hgap;
        }
        for (int i = 0; i < nChildren; i++) {
            Component leftComp = parent.getComponent(i);
            if (leftComp.isVisible()) {
                if (i < (nChildren - 1)) {
                    // Move to the right hand component
                    i++;
                    Component rightComp = parent.getComponent(i);
                    // Skip over components not visible
                    for (; !rightComp.isVisible() && i < (nChildren - 1); i++, rightComp = parent.getComponent(i)) {
                    }

                    if (rightComp.isVisible()) {
                        // Hidden components skipped between a pair get no bounds.
                        rightComp.setBounds(rightX, y, rWidth, height[i]);
                    }
                }
                int h = height[i];
                leftComp.setBounds(leftX, y, lWidth, h);
                // Rows start at insets.top; the margins apply only horizontally.
                y += h + vgap;
            }
        }
    }

    /**
     * Verify the target container is proper.
     */
    protected void checkContainer(Container parent) {
        // Identity check. A layout shared between containers throws AWTError from every entry
        // point that calls this.
        if (target != parent) {
            throw new AWTError("ColumnLayout can not be shared.");
        }
    }
    
    /**
     * Determines the requirements for this layout object. Does nothing if the
     * xTotal and yTotal requirements are not null.
     */
    protected synchronized void checkRequests() {
        // Column widths are the widest component in each column. Row heights are the taller of the
        // pair, and these are summed over all rows.
        if ((xTotal == null) || (yTotal == null)) {
            int n = target.getComponentCount();
            int leftMinWidth = 0;
            int leftTypWidth = 0;
            int leftMaxWidth = 0;

            int rightMinWidth = 0;
            int rightTypWidth = 0;
            int rightMaxWidth = 0;

            int minHeight = 0;
            int typHeight = 0;
            int maxHeight = 0;

            int totalMinHeight = 0;
            int totalTypHeight = 0;
            int totalMaxHeight = 0;

            numRows = 0;

            for (int i = 0; i < n; i++) {
                Component left = target.getComponent(i);
                if (left.isVisible()) {
                    Dimension leftMin = left.getMinimumSize();
                    Dimension leftTyp = left.getPreferredSize();
                    Dimension leftMax = left.getMaximumSize();

                    leftMinWidth = Math.max(leftMinWidth, leftMin.width);
                    leftTypWidth = Math.max(leftTypWidth, leftTyp.width);
                    leftMaxWidth = Math.max(leftMaxWidth, leftMax.width);

                    // Center the left component on a potential right component
                    if (i < (n - 1)) {
                        // Move to the right hand component for height
                        // calculations
                        i++;
                        Component right;
                        do {
                            // Stops at the last component if no visible one follows
                            right = target.getComponent(i);
                        } while (!right.isVisible() && ++i < n);
                        // When no visible component follows, i ends at n and the row holds only
                        // the left component.
                        if (right.isVisible()) {
                            Dimension rightMin = right.getMinimumSize();
                            Dimension rightTyp = right.getPreferredSize();
                            Dimension rightMax = right.getMaximumSize();

                            rightMinWidth = Math.max(rightMinWidth, rightMin.width);
                            rightTypWidth = Math.max(rightTypWidth, rightTyp.width);
                            rightMaxWidth = Math.max(rightMaxWidth, rightMax.width);

                            // Use the biggest height for each row
                            leftMin.height = Math.max(rightMin.height, leftMin.height);
                            leftTyp.height = Math.max(rightTyp.height, leftTyp.height);
                            leftMax.height = Math.max(rightMax.height, leftMax.height);
                        }
                    }

                    // Ensure typical is always at least as big as minimum
                    leftTyp.height = Math.max(leftMin.height, leftTyp.height);

                    // These per-row maxima only feed minimumRowHeight.
                    minHeight = Math.max(minHeight, leftMin.height);
                    typHeight = Math.max(typHeight, leftTyp.height);
                    maxHeight = Math.max(maxHeight, leftMax.height);

                    totalMinHeight += leftMin.height;
                    totalTypHeight += leftTyp.height;
                    totalMaxHeight += leftMax.height;

                    // Track the number of visible rows
                    numRows++;
                }
            }

            if (numRows == 0) {
                // One shared all-zero instance serves all four fields when nothing is visible.
                rightWidth = leftWidth = xTotal = yTotal = new SizeRequirements(0, 0, 0, 0f);
                minimumRowHeight = 0;
            } else {
                leftWidth = new SizeRequirements(leftMinWidth, leftTypWidth, leftMaxWidth, 0f);
                rightWidth = new SizeRequirements(rightMinWidth, rightTypWidth, rightMaxWidth, 0f);

                // The total width is the widest left column plus the gap
                // plus the widest right column; clamp on overflow.
                int total = rightMaxWidth + hgap;
                total += leftMaxWidth;
                // A sum past Integer.MAX_VALUE wraps negative and is replaced by Short.MAX_VALUE.
                // Example: right maximum Integer.MAX_VALUE, hgap 4 and left maximum 100 wrap
                // negative, so the total becomes 32767.
                if (total < 0) total = Short.MAX_VALUE;
                xTotal = new SizeRequirements(rightMinWidth + hgap + leftMinWidth, rightTypWidth + hgap + leftTypWidth, total, 0f);

                // n rows have n-1 gaps. numRows is at least 1 in this branch.
                int totalVGap = (numRows - 1) * vgap;
                total = totalMaxHeight + totalVGap;
                if (total < 0) total = Short.MAX_VALUE;
                yTotal = new SizeRequirements(totalMinHeight + totalVGap, totalTypHeight + totalVGap, total, 0f);

                minimumRowHeight = minHeight;
            }
        }
    }

    /**
     * Returns the left column width. When there is spare room, it adds alignment's share of the
     * spare to width, but caps the result at weight times allocWidth unless width alone is larger.
     * Example: width 100, allocWidth 400, totalWidth 300, alignment 0.5, weight 0.33 gives 100 +
     * 50 = 150, capped at 132. Without spare room, width is returned unchanged.
     */
    private static int getLeftWidth(int width, int allocWidth, int totalWidth, float alignment, float weight) {
        int w;
        if (allocWidth >= totalWidth) {
            // available width (allocWidth) bigger than we need.
            // Allot extra based on the specified alignment. Note that
            // this alignment specification might not be met if the available
            // size exceeds the maximum size requested.
            w = Math.min(width + ((int) ((allocWidth - totalWidth) * alignment)), Math.max((int) (allocWidth * weight), width));
        } else {
            w = width;
        }
        return w;
    }
}
