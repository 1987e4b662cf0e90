/*
 * Declares the operations a status pane must offer on top of Scrollable: listener registration,
 * input and action maps, sizing, IMML text loading and disposal. Several signatures match methods
 * of JComponent, so a JComponent subclass implementing this interface gets them by inheritance.
 * getComponent hands out the underlying component.
 */
package com.dalteren.gui;

import java.awt.Dimension;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeListener;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.Scrollable;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkListener;

/**
 * Common set of methods used by status panes.
 */
public interface StatusPaneBase extends Scrollable {
	abstract void addMouseListener(MouseListener ml);

	abstract void addMouseMotionListener(MouseMotionListener ml);

	abstract void addPropertyChangeListener(PropertyChangeListener l);

	abstract void addPropertyChangeListener(String key, PropertyChangeListener l);

	abstract void removePropertyChangeListener(String key, PropertyChangeListener l);

	abstract Dimension getPreferredSize();

	/**
	 * Returns the Swing component behind the pane, for callers that need it as a JComponent rather
	 * than through this interface.
	 */
	abstract JComponent getComponent();

	abstract InputMap getInputMap(int condition);

	abstract ActionMap getActionMap();

	abstract void addHyperlinkListener(HyperlinkListener l);

	abstract void removeHyperlinkListener(HyperlinkListener l);

	abstract InputMap getInputMap2(int condition);

	abstract ActionMap getActionMap2();

	abstract Dimension getImageableSize();

	abstract void SetContentPaneSizeListener(IMMLContentPaneSizeListener l);

	abstract void addChangeListener(ChangeListener l);

	abstract void dispose();

	abstract void setImmlText(final char[] itsBuffer, String mapName, boolean immlLoadedSuccessfully);

	abstract void setScrollableViewportBounds(Dimension vpSize);

	abstract Dimension getScrollableViewportBounds();

	/**
	 * The default does nothing with the given version.
	 */
	default void setServerVersion(String sveVerion) {
	}
	
	/**
	 * Returns true unless overridden.
	 */
	default boolean textLenAndRowsChanged() {
		return true;
	}
}
