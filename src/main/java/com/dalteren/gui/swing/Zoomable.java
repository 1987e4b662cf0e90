/*
 * Declares a single zoom operation taking a double amount.
 */
package com.dalteren.gui.swing;

public interface Zoomable {
	
	public void zoom(double amount);
	
}
