package com.dalteren.intermapper.graph.graph2d;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.ViewportLayout;

/**
 * Viewport layout that keeps the current view position in place when the view's preferred size is
 * smaller than the area the viewport is showing.
 */
public class GraphViewportLayout extends ViewportLayout {

    //--- ViewportLayout methods ------------------------------------------

    public Dimension minimumLayoutSize(Container parent) {
        JViewport vp = (JViewport)parent;
        Component view = vp.getView();
        return (view!=null) ? view.getMinimumSize() : new Dimension(0,0);
    }

    public void layoutContainer(Container parent) {
        JViewport vp = (JViewport) parent;
        Component view = vp.getView();
        if (view == null) return;

        // Handy if we know whether or not the view tracks its viewport size.
        //
        Scrollable sView = null;
        if (view instanceof Scrollable) sView = (Scrollable)view;

        Dimension viewPrefSize = vp.getSize();
        // viewPrefSize is the viewport's own size; viewExtSize is the same size in view
        // coordinates, used for the fit tests below.
        Dimension viewExtSize = vp.toViewCoordinates(viewPrefSize);

        Dimension fullViewSize = view.getPreferredSize();
        // vsz is the same Dimension object as fullViewSize, so a width or height copied from the
        // viewport here also changes the values the fit tests below compare against.
        Dimension vsz = fullViewSize;

        if (sView != null) {
            if (sView.getScrollableTracksViewportWidth()) {
                vsz.width = viewPrefSize.width;
            }

            if (sView.getScrollableTracksViewportHeight()) {
                vsz.height = viewPrefSize.height;
            }
        }

        Point viewPosition = vp.getViewPosition();


        // If the view is too small to fit in the viewport at the
        // current position, expand it so that we keep looking at
        // the same location.

        if (viewPosition.x + viewExtSize.width > fullViewSize.width) {
            // Grow the view by the overshoot. Example: full width 500, extent 300, position x 400
            // gives newX 200 and offset 200, so the width becomes 700 and 400+300 still fits.
            int newX = fullViewSize.width - viewExtSize.width;
            int offsetX = viewPosition.x - newX;
            vsz.width += offsetX;
        }
        if (viewPosition.y + viewExtSize.height > fullViewSize.height) {
            int newY = fullViewSize.height - viewExtSize.height;
            int offsetY = viewPosition.y - newY;
            vsz.height += offsetY;
        }

        // A non-scrollable view at the origin is stretched to fill
        // the viewport when it is smaller than the viewport.

        if (sView == null) {
            Dimension pPrefSize = view.getPreferredSize();
            if (viewPosition.x == 0 && viewPrefSize.width > pPrefSize.width)
                vsz.width = viewPrefSize.width;
            if (viewPosition.y == 0 && viewPrefSize.height > pPrefSize.height)
                vsz.height = viewPrefSize.height;
        }

        // The position is set again before the size so the view keeps showing the same location
        // after it is resized.
        vp.setViewPosition(viewPosition);
        vp.setViewSize(vsz);
    }
}
