package com.dalteren.intermapper.graph.graph2d;

import java.awt.Color;
import java.util.EventListener;

/**
 * This interface provides a way for a class to know when a particular color
 * has changed for the graph2D package.  To register a listener for changes
 * to a color table, use the <code>trackColor()</code> method.
 */
public interface ColorListener extends EventListener {

    /**
     * Indicates that a color in a color table has been changed.
     * This method should not be called explicitly by listeners.
     *
     * @param key the unique object that identifies the color
     * @param color the new definition for the color
     */
    void colorChanged(Object key, Color color);
}
