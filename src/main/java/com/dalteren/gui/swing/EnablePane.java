package com.dalteren.gui.swing;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Non-opaque panel with customizable enablement behavior. Components added to the pane take on the pane's
 * enablement, and whenever the pane's enablement changes, all non-exempt children are set to the value
 * returned by getEnablement().
 * <P>
 * Most EnablePane constructors support not only a specification of the LayoutManager (or BoxLayout
 * direction) for the pane, but also whether or not the pane is double-buffered. EnablePanes are
 * double-buffered by default.
 * <P>
 * Children for which isEnableExempt() returns true are left alone when the pane's enablement changes;
 * isEnableExempt() returns false by default.
 * <P>
 * In some cases, components added to an EnablePane will not get enabled or disabled at the same time as the
 * pane. If this occurs, the EnablePane should override getEnablement() to reflect the enabled state matching
 * its children's components.
 */
public class EnablePane extends JPanel {
	public EnablePane(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
		// super.setOpaque is called directly, so no subclass override of setOpaque runs here.
		super.setOpaque(false);
	}

	public EnablePane(int boxDirection, boolean isDoubleBuffered) {
		// Starts with a null layout, then installs the BoxLayout.
		this(null, isDoubleBuffered);
		setBoxLayout(boxDirection);
	}

	public EnablePane(LayoutManager layout) {
		this(layout, true);
	}

	public EnablePane() {
		this((LayoutManager) null);
	}

	public EnablePane(int boxDirection) {
		this();
		setBoxLayout(boxDirection);
	}

	/**
	 * Only the four BoxLayout axis constants are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private void setBoxLayout(final int boxDirection) {
		switch (boxDirection) {
		case BoxLayout.X_AXIS:
		case BoxLayout.Y_AXIS:
		case BoxLayout.LINE_AXIS:
		case BoxLayout.PAGE_AXIS:
			super.setLayout(new BoxLayout(this, boxDirection));
			return;
		default:
			throw new IllegalArgumentException("Box direction must be horizontal or vertical");
		}
	}

	/** Overridden to support enablement/disablement of added components. */
	@Override
	public void setEnabled(boolean b) {
		final boolean wasEnabled = isEnabled();
		super.setEnabled(b);

		// Children are updated only when the pane's enabled state actually changes.
		if (wasEnabled != isEnabled())
			checkEnabled();
	}

	/** Overridden to support enablement/disablement of added components. */
	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		super.addImpl(comp, constraints, index);
		// Every added child, exempt or not, takes on the pane's current state.
		comp.setEnabled(isEnabled());
	}

	/** Returns whether a child is left alone when the pane's enablement changes; false by default. */
	protected boolean isEnableExempt(Component c) {
		return false;
	}

	/** Returns the enablement of the pane by default; if your pane has children, this method should be overridden to return true if all children are enabled, false otherwise. */
	protected boolean getEnablement() {
		return isEnabled();
	}

	/** Sets the enablement of all non-exempt children to the pane's enablement. */
	protected final void checkEnabled() {
		// The value comes from getEnablement, so an override decides it, and it is read once for
		// the whole pass.
		final boolean enabled = getEnablement();
		for (Component child : getComponents()) {
			if (!isEnableExempt(child))
				child.setEnabled(enabled);
		}
	}
}
