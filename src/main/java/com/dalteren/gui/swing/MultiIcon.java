package com.dalteren.gui.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.Icon;

/** A simple class for painting multiple icons side by side. The icons are centered vertically. Gaps are 4 pixels by default though configurable. */
public class MultiIcon implements Icon {

	/** The default horizontal gap between icons. */
	public static final int ICON_GAP = 4;

	private final Collection<Icon> icons = new LinkedList<>();
	private final int iconGap;
	/**
	 * Totals are computed as icons are added. Later size changes of an icon are not reflected, and
	 * totals never shrink.
	 */
	private int totalWidth, maxHeight;

	/** Creates a MultiIcon with the given horizontal gap. */
	public MultiIcon(int horizontalGap) {
		iconGap = horizontalGap;
	}

	/** Creates a MultiIcon with the default horizontal gap. */
	public MultiIcon() {
		this(ICON_GAP);
	}

	/** Adds a new icon to the MultiIcon.
	  * @param icon The icon to add. */
	public void addIcon(Icon icon) {

		if(icon != null) {

			icons.add(icon);
			totalWidth += icon.getIconWidth();

			// Add gap to total on 2nd and later icons
			if(icons.size() > 1) {
				totalWidth += iconGap;
			}

			maxHeight = Math.max(maxHeight, icon.getIconHeight());
		}
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		for(Icon icon : icons) {
			// Center each icon vertically within the height of the tallest icon
			icon.paintIcon(c, g, x, y + ((maxHeight - icon.getIconHeight()) / 2));
			// The gap added after the last icon is never painted.
			x += icon.getIconWidth() + iconGap;
		}
	}

	@Override
	public final int getIconHeight() {
		return(maxHeight);
	}

	@Override
	public final int getIconWidth() {
		return(totalWidth);
	}
}
