/*
 * Gives the stepper a Mac look: the increase and decrease buttons are both borderless image
 * buttons that cannot take focus, and the scrollbar loses its border.
 */
package com.dalteren.mac.plaf;

import com.dalteren.CUtils;
import com.dalteren.gui.swing.FocusFreeJButton;
import com.dalteren.gui.swing.StepperUI;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;

public class MacStepperUI extends StepperUI {

	public static ComponentUI createUI(JComponent c) {
		return new MacStepperUI();
	}
	
	protected void installDefaults() {
		super.installDefaults();
		scrollbar.setBorder(null);
	}

	protected JButton createDecreaseButton(int orientation) {
		return createEndButton(orientation);
	}

	protected JButton createIncreaseButton(int orientation) {
		return createEndButton(orientation);
	}

	/**
	 * The icon depends only on orientation: NORTH gets the top images and SOUTH the bottom ones,
	 * and any other value throws IllegalArgumentException.
	 */
	protected JButton createEndButton(int orientation) {
		JButton button = new FocusFreeJButton();
			if (orientation == SwingConstants.NORTH) {
				button.setIcon(CUtils.getImageIcon("/com/dalteren/resource/stepper-top.gif"));
				button.setPressedIcon(CUtils.getImageIcon("/com/dalteren/resource/stepper-top-pressed.gif"));
			} else if (orientation == SwingConstants.SOUTH) {
				button.setIcon(CUtils.getImageIcon("/com/dalteren/resource/stepper-bottom.gif"));
				button.setPressedIcon(CUtils.getImageIcon("/com/dalteren/resource/stepper-bottom-pressed.gif"));
			} else {
				throw new IllegalArgumentException("Only NORTH and SOUTH orientations are allowed for JStepper buttons.");
			}
		button.setContentAreaFilled(false);
		// Opacity follows CUtils.is1_4, while content fill and border painting stay off.
		button.setOpaque(CUtils.is1_4);
		button.setBorder(BorderFactory.createEmptyBorder());
		button.setBorderPainted(false);
		button.setDefaultCapable(false);
		return button;
	}
	
}
