/*
 * Declares how to enable, disable and query full-screen mode, and set and query a close-on-disable
 * flag.
 */
package com.dalteren.gui.swing;

public interface FullScreenable {

	public void enableFullScreen();

	public void disableFullScreen();
	
	public boolean isEnabledFullScreen();

	public boolean hasCloseOnDisableFlag();

	public void setCloseOnDisable(boolean b);

	public boolean isCloseOnDisable();
}
