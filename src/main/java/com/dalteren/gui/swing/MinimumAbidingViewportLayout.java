package com.dalteren.gui.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JViewport;
import javax.swing.ViewportLayout;

/** <p>MinimumAbidingViewportLayout is a JViewport layout that abides by the minimum size requested for the viewport's view component.</p> */
public class MinimumAbidingViewportLayout extends ViewportLayout {

	/** Return the minimum size for the viewport: the view's minimum size, or zero if there is no view.
	  * @return a Dimension specifying the minimum size. */
	@Override
	public Dimension minimumLayoutSize(Container parent) {
		Component view = ((JViewport)parent).getView();
		// Reporting the view's minimum makes enclosing layouts keep the viewport at least that
		// large.
		return(view != null ? view.getMinimumSize() : new Dimension(0, 0));
	}

	/** Returns the preferred size of the viewport, enlarged where needed to be at least the minimum layout size.
	  * @return a Dimension specifying the preferred size. */
	@Override
	public Dimension preferredLayoutSize(Container parent) {

		Dimension size = super.preferredLayoutSize(parent);

		if(size != null) {

			Dimension minSize = minimumLayoutSize(parent);

			if(minSize != null) {
				// Each axis is taken separately. A preferred size of 100x300 with a minimum of
				// 200x50 gives 200x300.
				size.width = Math.max(minSize.width, size.width);
				size.height = Math.max(minSize.height, size.height);
			}
		}

		return(size);
	}
}
