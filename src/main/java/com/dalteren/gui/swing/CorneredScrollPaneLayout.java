/*
 * Lays out a CorneredScrollPane by first running the standard scroll pane layout and then carving
 * extra areas out of the scroll bar strips: left and right areas from the horizontal bar, top and
 * bottom areas from the vertical bar. The four area components are tracked here.
 * syncWithScrollPane reads them from the pane, and addLayoutComponent fills them when the pane's
 * setScrollArea calls add with the area key as the constraint. Areas are shown only while their
 * scroll bar is showing and hidden otherwise. Replacing a component tolerates a ClassCastException
 * raised during removal and logs it instead.
 */
package com.dalteren.gui.swing;

import com.dalteren.CDebug;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneLayout;

public class CorneredScrollPaneLayout extends ScrollPaneLayout {
    /**
     * Area components in the same slots as the pane's; null means the slot is empty and is skipped
     * during layout.
     */
    private Component mScrollAreaLeft, mScrollAreaRight;
    private Component mScrollAreaTop, mScrollAreaBottom;

    @Override
    public void syncWithScrollPane(JScrollPane scp) {
        super.syncWithScrollPane(scp);
        // The cast throws ClassCastException if this layout is installed on any other JScrollPane.
        CorneredScrollPane gscp = (CorneredScrollPane) scp;
        mScrollAreaLeft = gscp.getScrollArea(CorneredScrollPane.SCROLL_AREA_LEFT);
        mScrollAreaRight = gscp.getScrollArea(CorneredScrollPane.SCROLL_AREA_RIGHT);
        mScrollAreaTop = gscp.getScrollArea(CorneredScrollPane.SCROLL_AREA_TOP);
        mScrollAreaBottom = gscp.getScrollArea(CorneredScrollPane.SCROLL_AREA_BOTTOM);
    }
    
    @Override
    public void addLayoutComponent(String name, Component comp) {
        // Names other than the four area keys go to the standard scroll pane slots; a null name
        // throws NullPointerException here.
        if (name.equals(CorneredScrollPane.SCROLL_AREA_LEFT))
            mScrollAreaLeft = addSingletonComponent(mScrollAreaLeft, comp);
        else if (name.equals(CorneredScrollPane.SCROLL_AREA_RIGHT))
            mScrollAreaRight = addSingletonComponent(mScrollAreaRight, comp);
        else if (name.equals(CorneredScrollPane.SCROLL_AREA_TOP))
            mScrollAreaTop = addSingletonComponent(mScrollAreaTop, comp);
        else if (name.equals(CorneredScrollPane.SCROLL_AREA_BOTTOM))
            mScrollAreaBottom = addSingletonComponent(mScrollAreaBottom, comp);
		else
			super.addLayoutComponent(name, comp);
    }
    
    @Override
    public void removeLayoutComponent(Component c) {
        // Compared by identity, so only the exact component stored in a slot clears it.
        if (c == mScrollAreaLeft)
            mScrollAreaLeft = null;
        else if (c == mScrollAreaRight)
            mScrollAreaRight = null;
        else if (c == mScrollAreaTop)
            mScrollAreaTop = null;
        else if (c == mScrollAreaBottom)
            mScrollAreaBottom = null;
        else
            super.removeLayoutComponent(c);
    }
    
    @Override
    public void layoutContainer(Container parent) {
        // The standard layout runs first so the bar bounds read below are current; the areas then
        // shrink those bounds in place.
        super.layoutContainer(parent);

        if (hsb != null && hsb.isShowing()) {
            int preferredWidth, availableWidth, leftPrefWidth, rightPrefWidth;
            
            Rectangle hsbR = hsb.getBounds();

            // Space kept for the bar itself is the largest of its minimum width, three times its
            // height and the UI's minimum; e.g. a bar 300 wide and 16 high with smaller minimums
            // keeps 48, leaving 252 for the areas.
            availableWidth = Math.max(hsb.getMinimumSize().width, hsbR.height * 3);
            if (hsb.getUI() != null)
                availableWidth = Math.max(availableWidth, hsb.getUI().getMinimumSize(hsb).width);
            availableWidth = hsbR.width - availableWidth;

            preferredWidth = leftPrefWidth = rightPrefWidth = 0;
            
            if (mScrollAreaLeft != null) {
                mScrollAreaLeft.setVisible(true);
                preferredWidth += (leftPrefWidth = mScrollAreaLeft.getPreferredSize().width);
            }
            if (mScrollAreaRight != null) {
                mScrollAreaRight.setVisible(true);
                preferredWidth += (rightPrefWidth = mScrollAreaRight.getPreferredSize().width);
            }
            
            // Both areas fit at preferred width; e.g. left 60 and right 40 take 100 of 252, the
            // bar starts 60 further right and loses 100 of width.
            if (preferredWidth <= availableWidth) {
                if (mScrollAreaLeft != null) {
                    mScrollAreaLeft.setBounds(hsbR.x, hsbR.y, leftPrefWidth, hsbR.height);
                    hsbR.x += leftPrefWidth;
                    hsbR.width -= leftPrefWidth;
                }
                if (mScrollAreaRight != null) {
                    hsbR.width -= rightPrefWidth;
                    // With no lower-right corner component, the right area moves into the corner
                    // beside the vertical bar, and the bar widens by the vertical bar's width.
                    if (lowerRight == null && vsb != null)
                        hsbR.width += vsb.getWidth();
                    mScrollAreaRight.setBounds(hsbR.x + hsbR.width, hsbR.y,
                                             rightPrefWidth, hsbR.height);
                }
            }
            else {
                int minimumWidth, leftMinWidth, rightMinWidth, room;

                minimumWidth = leftMinWidth = rightMinWidth = 0;

                if (mScrollAreaLeft != null)
                    minimumWidth += (leftMinWidth = mScrollAreaLeft.getMinimumSize().width);
                if (mScrollAreaRight != null)
                    minimumWidth += (rightMinWidth = mScrollAreaRight.getMinimumSize().width);

                // Room is the width left beyond both minimums and is negative when even those
                // don't fit, which shrinks the areas below their minimum widths.
                room = availableWidth - minimumWidth;
                if (mScrollAreaLeft != null && mScrollAreaRight != null) {
                    room /= 2;
                    // If one area's even share would take it past its preferred width, that area
                    // gets exactly its preferred width; e.g. available 100, left min 20 pref 30,
                    // right min 20: room 30 would make left 50, so room becomes (100 - 50) / 2 =
                    // 25, left gets 5 + 25 = 30 and right 20 + 25 = 45.
                    if (leftMinWidth + room > leftPrefWidth) {
                        room = (availableWidth - (rightMinWidth + leftPrefWidth)) / 2;
                        leftMinWidth = leftPrefWidth - room;
                    }
                    else if (rightMinWidth + room > rightPrefWidth) {
                        room = (availableWidth - (leftMinWidth + rightPrefWidth)) / 2;
                        rightMinWidth = rightPrefWidth - room;
                    }
                }
                if (mScrollAreaLeft != null) {
                    int width = leftMinWidth + room;
                    mScrollAreaLeft.setBounds(hsbR.x, hsbR.y,
                                            width, hsbR.height);
                    hsbR.x += width;
                    hsbR.width -= width;
                }
                if (mScrollAreaRight != null) {
                    int width = rightMinWidth + room;
                    hsbR.width -= width;
                    if (lowerRight == null && vsb != null)
                        hsbR.width += vsb.getWidth();
                    mScrollAreaRight.setBounds(hsbR.x + hsbR.width, hsbR.y,
                                             width, hsbR.height);
                }
            }
            
            // The reduced rectangle becomes the bar's final bounds.
            hsb.setBounds(hsbR);
        }
        else {
            // Left and right areas follow the visibility of the horizontal bar.
            if (mScrollAreaLeft != null)
                mScrollAreaLeft.setVisible(false);
            if (mScrollAreaRight != null)
                mScrollAreaRight.setVisible(false);
        }
        
        if (vsb != null && vsb.isShowing()) {
            Rectangle vsbR = vsb.getBounds();

            // Top and bottom areas always get their preferred height with no fit check, so tall
            // areas can leave the vertical bar with zero or negative height.
            if (mScrollAreaTop != null) {
                mScrollAreaTop.setVisible(true);
                Dimension topSize = mScrollAreaTop.getPreferredSize();
                mScrollAreaTop.setBounds(vsbR.x, vsbR.y, vsbR.width, topSize.height);
                vsbR.y += topSize.height;
                vsbR.height -= topSize.height;
            }
            if (mScrollAreaBottom != null) {
                mScrollAreaBottom.setVisible(true);
                Dimension bottomSize = mScrollAreaBottom.getPreferredSize();
                vsbR.height -= bottomSize.height;
                mScrollAreaBottom.setBounds(vsbR.x, vsbR.y + vsbR.height,
                                            vsbR.width, bottomSize.height);
            }
            vsb.setBounds(vsbR);
        }
        else {
            if (mScrollAreaTop != null)
                mScrollAreaTop.setVisible(false);
            if (mScrollAreaBottom != null)
                mScrollAreaBottom.setVisible(false);
        }
        /* Without an upper-right corner, stretch the column header
           across the whole viewport width. */
        if (upperRight == null && colHead != null) {
            final int width = colHead.getWidth();
            final int totalAvailWidth = viewport.getExtentSize().width;
            if (width < totalAvailWidth)
                colHead.setSize(totalAvailWidth, colHead.getHeight());
        }
    }
    
    /* A ClassCastException thrown from Component.removeNotify() while
       replacing a component is logged as a warning and otherwise
       ignored. */
    @Override
    protected Component addSingletonComponent (final Component oldC,
						   final Component newC)
    {
	// Defaults to the new component so the slot still takes it when the superclass call throws.
	Component result = newC;
	final Container parent;
	// The parent is read before the superclass call, because that call removes the old component
	// from its parent.
	if (oldC != null)
		parent = oldC.getParent();
	else
		parent = null;
	try {
		result = super.addSingletonComponent(oldC, newC);
	} catch (final ClassCastException cce) {
		if (parent != null) {
			/* Walk up to the nearest showing, focusable and
			   enabled focus cycle root for the warning. */
			Container rootAncestor = parent.getFocusCycleRootAncestor();
			// comp ends as the last container passed over, or the parent if the first root already
			// qualifies; rootAncestor may end as null and is then logged as null.
			Component comp = parent;
			while ((rootAncestor != null) &&
			       (!rootAncestor.isShowing() ||
				!rootAncestor.isFocusable() ||
				!rootAncestor.isEnabled()))
			{
				comp = rootAncestor;
				rootAncestor = comp.getFocusCycleRootAncestor();
			}
			CDebug.warn("CorneredScrollPaneLayout",
				"Ignoring CCE from Component.removeNotify()."
				+ "\n\troot: " + rootAncestor
				+ "\n\tcomp: " + comp, cce);
		}
		else
		{
			CDebug.warn("CorneredScrollPaneLayout",
				"Ignoring CCE from Component.removeNotify()."
				+ "\n\tparent == null", cce);
		}
	}
	return result;
    }
}
