/*
 * A combo box that draws itself as one button showing an icon. The constructor hides the
 * components the combo box already holds, switches to a null layout and adds a button that
 * doLayout stretches over the whole box. The button's mouse listeners are removed and NoopButton
 * ignores new ones, so presses reach processMouseEvent here, which keeps the isPressed flag.
 * isPressed and popup visibility feed isSelected, which paintChildren copies into the button model
 * so the button looks pushed while held or while the popup is open. The size getters come from the
 * button, with its insets replaced by its margin.
 */
package com.dalteren.gui.swing;

import com.dalteren.CDebug;
import com.dalteren.CUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

import javax.swing.ButtonModel;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.UIResource;

public class IconButtonComboBox extends GenericComboBox
{
	private JButton						iconRenderer	= null;
	private PopupMenuListener			popupListener						;
	private boolean						isPressed							;
	private boolean						inMouseEvent						;

	public IconButtonComboBox(Icon newIcon, ComboBoxModel model) 
	{
		super(model);
		// The field's explicit null initializer runs only after super(model) returns, so any
		// button created lazily during the superclass constructor is dropped and a new one is made
		// here.
		if (this.iconRenderer == null) {
			this.iconRenderer = new NoopButton();
		}
		// Grows the row limit past the item count so the popup can list every item, e.g. a limit
		// of 8 with 12 items becomes 13.
		if (getMaximumRowCount() < getItemCount()) {
			setMaximumRowCount(getItemCount() + 1);
		}
		//we don't want to get focus
		setRequestFocusEnabled(false);
		setIcon(newIcon);
		// Hides every child added so far, so only the icon button added below is visible.
		for (int i = 0; i < getComponentCount(); i++) {
			getComponent(i).setVisible(false);
		}
		setLayout(null);
		add(this.iconRenderer);
		// Once these listeners are removed the button does not consume mouse events, so they go to
		// this combo box instead and drive isPressed.
		for (MouseListener m : this.iconRenderer.getMouseListeners()) {
			this.iconRenderer.removeMouseListener(m);
		}
		for (MouseMotionListener m : this.iconRenderer.getMouseMotionListeners()) {
			this.iconRenderer.removeMouseMotionListener(m);
		}
		for (MouseWheelListener m : this.iconRenderer.getMouseWheelListeners()) {
			this.iconRenderer.removeMouseWheelListener(m);
		}
		this.iconRenderer.setOpaque(true);
		setFocusable(false);
		setOpaque(false);
		// Calls the superclass directly because the override below never clears the combo's own
		// border.
		super.setBorder(null);
	}

	public void setIcon(Icon newIcon)
	{
		this.iconRenderer.setIcon(newIcon);
	}

	public void setBorder(Border b)
	{
		// Skips UIResource borders so look-and-feel defaults do not replace the button's border,
		// and skips calls made before the button exists, as during the superclass constructor.
		if (this.iconRenderer != null && !(b instanceof UIResource)) {
			this.iconRenderer.setBorder(b);
		}
	}

	public JButton getButtonRenderer()
	{
		return this.iconRenderer;
	}

	public void addNotify()
	{
		super.addNotify();
		if (this.popupListener == null) {
			this.popupListener = new PopupListener(this);
		}
		addPopupMenuListener(this.popupListener);
	}

	public void removeNotify()
	{
		super.removeNotify();
		if (this.popupListener != null) {
			removePopupMenuListener(this.popupListener);
			this.popupListener = null;
		}
	}

	public boolean isSelected()
	{
		// A disabled box is never shown as selected, even while its popup is open.
		return (this.isPressed || isPopupVisible()) && isEnabled();
	}

	public void doLayout()
	{
		this.iconRenderer.setBounds(0, 0, getWidth(), getHeight());
	}

	public Dimension getSize()
	{
		Dimension dim;
		//during a mouse event report the preferred size, except on Mac
		if (this.inMouseEvent && !CUtils.isMac) {
			dim = super.getPreferredSize();
		} else {
			dim = super.getSize();
		}
		return dim;
	}

	public Dimension getPreferredSize()
	{
		if (this.iconRenderer == null) {
			this.iconRenderer = new NoopButton();
		}
		// Button size minus its border insets plus its margin; e.g. preferred 24x24, insets 4 on
		// each side, margin 2 on each side gives 20x20.
		Dimension size = this.iconRenderer.getPreferredSize();
		Insets insets = this.iconRenderer.getInsets();
		if (insets != null) {
			size.width -= insets.left + insets.right;
			size.height -= insets.top + insets.bottom;
		}
		insets = this.iconRenderer.getMargin();
		if (insets != null) {
			size.width += insets.left + insets.right;
			size.height += insets.top + insets.bottom;
		}
		return size;
	}

	public Dimension getMinimumSize()
	{
		if (this.iconRenderer == null) {
			this.iconRenderer = new NoopButton();
		}
		Dimension size = this.iconRenderer.getMinimumSize();
		Insets insets = this.iconRenderer.getInsets();
		if (insets != null) {
			size.width -= insets.left + insets.right;
			size.height -= insets.top + insets.bottom;
		}
		insets = this.iconRenderer.getMargin();
		if (insets != null) {
			size.width += insets.left + insets.right;
			size.height += insets.top + insets.bottom;
		}
		return size;
	}

	public Dimension getMaximumSize()
	{
		if (this.iconRenderer == null) {
			this.iconRenderer = new NoopButton();
		}
		Dimension size = this.iconRenderer.getMaximumSize();
		Insets insets = this.iconRenderer.getInsets();
		if (insets != null) {
			size.width -= insets.left + insets.right;
			size.height -= insets.top + insets.bottom;
		}
		insets = this.iconRenderer.getMargin();
		if (insets != null) {
			size.width += insets.left + insets.right;
			size.height += insets.top + insets.bottom;
		}
		return size;
	}

	protected void paintChildren(Graphics g)
	{
		// Copied on every paint so colour changes on the combo box reach the button.
		this.iconRenderer.setBackground(getBackground());
		this.iconRenderer.setForeground(getForeground());
		ButtonModel button = this.iconRenderer.getModel();
		boolean selected = isSelected();
		// Setting both pressed and armed makes the button draw its pushed look whenever isSelected
		// is true.
		button.setPressed(selected);
		button.setArmed(selected);
		super.paintChildren(g);
	}

	protected void processMouseEvent(MouseEvent e)
	{
		// Guards against exceptions caused by a corrupted menu selection path.
		if (isShowing()) {
			int eventType = e.getID();
			// getSize reads this flag while the superclass handles the event.
			this.inMouseEvent = eventType == MouseEvent.MOUSE_RELEASED || eventType == MouseEvent.MOUSE_PRESSED;
			boolean wasPopupVisible = isPopupVisible();
			MenuElement[] pathBefore = null; // we may need for error reporting
			try {
				// check not only MOUSE_PRESSED but also pathBefore
				if (eventType == MouseEvent.MOUSE_PRESSED && !wasPopupVisible) {
					// we need to 'watch' for a situation when selectedPath array is not null but
					// it has some empty or corrupted values at index 0
					pathBefore = MenuSelectionManager.defaultManager().getSelectedPath();
					// A selection path whose first element, or that element's component, is null
					// is cleared before the superclass sees the press.
					if (pathBefore != null && pathBefore.length > 0 && (pathBefore[0] == null || pathBefore[0].getComponent() == null)) {
						// that is the crashing situation. Take preventive measures.
						CDebug.warn("IconButtonComboBox", "Performing preventive maneuvers - clearing the menu selection.");
						CDebug.warn("IconButtonComboBox", "selectedPath[0] = " + pathBefore[0]);
						if (pathBefore[0] != null) {
							CDebug.warn("IconButtonComboBox", "\tcomponent = " + pathBefore[0].getComponent());
						}
						MenuSelectionManager.defaultManager().clearSelectedPath();
					}
				}
				super.processMouseEvent(e);
			} catch (NullPointerException npe) {
				CDebug.warn("IconButtonComboBox", e.toString());
				CDebug.warn("IconButtonComboBox", "PopupMenu was" + (wasPopupVisible ? " " : " NOT ") + "visible before.");
				CDebug.warn("IconButtonComboBox", "PopupMenu is" + (isPopupVisible() ? " " : " not ") + "visible now.");
				// print selectedPath array if not null info
				if (pathBefore != null && pathBefore.length > 0) {
					CDebug.warn("IconButtonComboBox", "BEFORE: selectedPath[0] = " + pathBefore[0]);
					if (pathBefore[0] != null) {
						Component c = pathBefore[0].getComponent();
						CDebug.warn("IconButtonComboBox", "BEFORE: \tcomponent = " + c);
						if (c != null) {
							CDebug.warn("IconButtonComboBox", "BEFORE: \twindow = " + SwingUtilities.getWindowAncestor(c));
						}
					}
				} else {
					CDebug.warn("IconButtonComboBox", "BEFORE: Empty selectedPath in MenuSelectionManager.");
				}
				// print current selectedPath array
				MenuElement[] afterPath = MenuSelectionManager.defaultManager().getSelectedPath();
				if (afterPath != null && afterPath.length > 0) {
					CDebug.warn("IconButtonComboBox", "AFTER: selectedPath[0] = " + afterPath[0]);
					if (afterPath[0] != null) {
						Component c = afterPath[0].getComponent();
						CDebug.warn("IconButtonComboBox", "AFTER: \tcomponent = " + c);
						if (c != null) {
							CDebug.warn("IconButtonComboBox", "AFTER: \twindow = " + SwingUtilities.getWindowAncestor(c));
						}
					}
				} else {
					CDebug.warn("IconButtonComboBox", "AFTER: Empty selectedPath in MenuSelectionManager.");
				}
				CDebug.warn("IconButtonComboBox",  "Window ancestor for IconButtonComboBox is: " +  SwingUtilities.getWindowAncestor(IconButtonComboBox.this));
				throw npe;
			}
			// A press sets isPressed and a release clears it; the box repaints only when the value
			// changes.
			if (this.inMouseEvent) {
				boolean wasPressed = this.isPressed;
				this.isPressed = eventType == MouseEvent.MOUSE_PRESSED;
				if (this.isPressed != wasPressed) {
					repaint();
				}
			}
			this.inMouseEvent = false;
		}
	}

	/**
	 * Holds the combo box and repaints it when the popup shows or hides, so the pressed look set
	 * in paintChildren follows the popup.
	 */
	private static class PopupListener implements PopupMenuListener
	{
		private final Component comp;

		PopupListener(Component c) 
		{
			this.comp = c;
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e)
		{
			this.comp.repaint();
		}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
		{
			this.comp.repaint();
		}

		public void popupMenuCanceled(PopupMenuEvent e) {
		}
	}

	/**
	 * Drops every mouse listener added through these methods, including any added while the button
	 * is being built.
	 */
	private static class NoopButton extends FocusFreeJButton
	{
		public void addMouseListener(MouseListener l) {
		}

		public void addMouseMotionListener(MouseMotionListener l) {
		}

		public void addMouseWheelListener(MouseWheelListener l) {
		}
	}
}
