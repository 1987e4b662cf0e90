package com.dalteren.gui.swing;

import javax.swing.JToggleButton;
import javax.swing.plaf.ButtonUI;

/**
* A <code>TwistyTriangle</code> is a non-focusable toggle button
* painted by <code>TwistyTriangleUI</code>.
*/
public class TwistyTriangle extends JToggleButton {
	private static final String uiClassID = "TwistyTriangleUI";

	public TwistyTriangle() { this(false); }

	/**
	 * b is the initial selected state. The button has no text or icon.
	 */
	public TwistyTriangle(boolean b) {
		super(null, null, b);
		setFocusable(false);
		setRequestFocusEnabled(false);
		setFocusPainted(false);
	}

	/**
	 * Always installs TwistyTriangleUI, whatever the current look and feel.
	 */
	public void updateUI() { setUI((ButtonUI) TwistyTriangleUI.createUI(this)); }

	/**
	 * Used internally to recognize when a UI
	 * for this class is being instantiated.
	 */
	public String getUIClassID() { return uiClassID; }
}
