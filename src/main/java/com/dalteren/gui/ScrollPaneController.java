package com.dalteren.gui;

import java.awt.Dimension;

/**
 * Sets and reports the viewport size as a Dimension; only width and height are carried.
 */
public interface ScrollPaneController {

	/**
	 * Set the viewport bounds to the specified size.
	 */
	void setViewportBounds(Dimension size);

	/**
	 * @return the viewport bounds.
	 */
	Dimension getViewportBounds();

}
