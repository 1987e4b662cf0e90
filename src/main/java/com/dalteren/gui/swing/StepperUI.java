package com.dalteren.gui.swing;

import com.dalteren.CUtils;
import com.dalteren.mac.plaf.MacStepperUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 *	<p>In order to preserve MacOS X appearance, a scroll bar UI delegate
 *	is exposed to Swing for the increase/decrease step control. It has a
 *	basic implementation for other platforms.
 */
public class StepperUI extends BasicScrollBarUI {

	/**
	 *	<p>Creates the Mac stepper UI on the Mac and a new basic StepperUI
	 *	on other platforms.
	 *
	 *	@param	component	the component that will use this UI.
	 *
	 *	@return	the UI for the component.
	 */
	public static ComponentUI createUI(JComponent component) {

		// Elsewhere a new delegate is made per component, since BasicScrollBarUI keeps
		// per-scrollbar state.
		if (CUtils.isMac) {
			return MacStepperUI.createUI(component);
		} else {
			return new StepperUI();
		}
	}

	/**
	 *	The scroll bar itself paints nothing, so this method does nothing.
	 *
	 *	@see	ComponentUI#paint
	 */
	public void paint(Graphics g, JComponent c) {
	}

	/**
	 *	<p>Computes the preferred size required to display the contents of
	 *	the component.
	 *
	 *	@param	component	The component preferred size needs to be computed
	 *						for.
	 *
	 *	@return	the size of the passed in component required to display its
	 *			contents, taking the insets (margins) into account.
	 */
	public Dimension getPreferredSize(JComponent component) {
		int componentCount = component.getComponentCount();
		Dimension dim = new Dimension();

		for (int i = 0; i < componentCount; i++) {
			Component comp = component.getComponent(i);
			Dimension cdim = comp.getPreferredSize();

			// Vertical children stack and the widest sets the width. Example: two 16x12 buttons
			// plus the 2-pixel left border from installDefaults give 18x24.
			if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
				dim.width = Math.max(dim.width, cdim.width);
				dim.height += cdim.height;
			} else {
				dim.width += cdim.width;
				dim.height = Math.max(dim.height, cdim.height);
			}
		}
		Insets insets = component.getInsets();
		dim.width += insets.left + insets.right;
		dim.height += insets.top + insets.bottom;

		return dim;
	}

	/**
	 *	<p>Computes the maximum size required to display the contents of
	 *	the component.
	 *
	 *	@param	component	The component maximum size needs to be computed
	 *						for.
	 *
	 *	@return	the preferred size of the passed in component.
	 */
	public Dimension getMaximumSize(JComponent component) {

		return getPreferredSize(component);
	}

	/**
	 *	Installs the UI's defaults, then sets a zero
	 *	<code>minimumThumbSize</code> and <code>maximumThumbSize</code>,
	 *	makes the scrollbar opaque and gives it a small left border.
	 *
	 *	@see	#installUI
	 *	@see	ComponentUI#installUI
	 *	@see	#uninstallDefaults
	 */
	protected void installDefaults() {
		super.installDefaults();

		// Zero thumb sizes leave no visible thumb, so only the two buttons show.
		minimumThumbSize = maximumThumbSize = new Dimension(0, 0);
		scrollbar.setOpaque(true);
		// The 2-pixel left gap separates the arrows from the text field.
		scrollbar.setBorder(BorderFactory.createEmptyBorder(0,2,0,0));
	}

	/**
	 *	Layout a scrollbar that is vertically oriented. This method is only
	 *	called by <code>layoutContainer</code> if the scrollbar's
	 *	orientation is <code>JScrollBar.VERTICAL</code>.
	 * 
	 *	@param	scrollbar	The scrollbar to lay out.
	 */
	protected void layoutVScrollbar(JScrollBar scrollbar) {
		Dimension sbSize = scrollbar.getSize();
		Insets sbInsets = scrollbar.getInsets();

		int itemW = sbSize.width - (sbInsets.left + sbInsets.right);
		int itemX = sbInsets.left;
		int decrH = decrButton.getPreferredSize().height;
		int incrH = incrButton.getPreferredSize().height;
		int itemY, itemH;

		int sbInsetsH = sbInsets.top + sbInsets.bottom;
		int sbButtonsH = decrH + incrH;
		// Height left over after the buttons; half of it goes above them. Example: height 30, no
		// insets, 12-pixel buttons: trackH 6, decrease at y 3, increase at y 14.
		int trackH = sbSize.height - (sbInsetsH + sbButtonsH);

		// Center both buttons vertically, overlapping by one pixel
		itemY = sbInsets.top + trackH / 2;
		// If the bar is shorter than both buttons, trackH is negative and the pair starts above
		// the top inset.
		itemH = decrH;
		decrButton.setBounds(itemX, itemY, itemW, itemH);

		itemY += itemH - 1;
		itemH = incrH;
		incrButton.setBounds(itemX, itemY, itemW, itemH);
	}

	/**
	 *	<p>Creates a decrease button that does not take the focus and has
	 *	no focused key bindings.
	 *
	 *	@param	orientation	The orientation to create the button for.
	 *
	 *	@return	A decrease button for this scroll bar.
	 *
	 *	@see		BasicScrollBarUI#createDecreaseButton
	 */
	protected JButton createDecreaseButton(int orientation) {
		JButton button = super.createDecreaseButton(orientation);

		// Clicking does not pull focus away from the text field.
		button.setRequestFocusEnabled(false);
		// Dropping the focused input map removes the button's keyboard bindings.
		button.setInputMap(JComponent.WHEN_FOCUSED, null);

		return button;
	}

	/**
	 *	@param	orientation	The orientation to create the button for.
	 */
	protected JButton createIncreaseButton(int orientation) {
		JButton button = super.createIncreaseButton(orientation);

		// Same focus handling as the decrease button.
		button.setRequestFocusEnabled(false);
		button.setInputMap(JComponent.WHEN_FOCUSED, null);

		return button;
	}
}
