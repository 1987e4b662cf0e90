package com.dalteren.gui.swing;

/**
 * An empty, strictly marker interface that indicates that a window
 * should be treated as a popup.
 */
public interface Popup
{
}
