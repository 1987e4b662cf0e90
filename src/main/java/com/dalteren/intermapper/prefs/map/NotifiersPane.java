/*
 * Stacks a notifier editor for devices and, on servers at version 6.0 or newer, a second one for
 * links in a tabular layout with fixed margins. setBounds resizes the editors before each layout,
 * so they fill the width and share the height evenly when both exist. refresh loads them only on
 * its first call. cancelChanges and applyChanges forward to each existing editor, and saving is
 * skipped for an editor that reports itself cancelled.
 */
package com.dalteren.intermapper.prefs.map;

import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.AttachNotificationPane;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.Dimension;

/**
 * Default Notifiers pane, built on top of the AttachNotificationPane.
 */
public class NotifiersPane extends AbstractMapSettingsPane {

	private final AttachNotificationPane notifiersPane_device;
	/**
	 * Stays null unless the server is 6.0 or newer; later methods use this null check to tell
	 * whether the link editor exists.
	 */
	private AttachNotificationPane notifiersPane_link = null;

	private boolean initialized;
	
	private static int HORI_MAGIN = 10;
	private static int VERT_MAGIN = 20;
	/**
	 * Vertical space not given to editors: top margin, bottom margin and spacer row, 3 × 20 = 60.
	 */
	private static int usedHEIGHT = VERT_MAGIN * 3;

	public NotifiersPane(Map m) {
		super(m);
		initialized = false;
		
		notifiersPane_device = new AttachNotificationPane(map, true);

		boolean showLinkNotifier = false;
		if (map != null) {
			IMConnection connection = map.getServer();
			
			if (connection != null) {
				// With no map or no connection the link editor is left out.
				showLinkNotifier = connection.isServerVersionNewerOrEqualTo("6.0");
			}
		}
		if (showLinkNotifier && notifiersPane_link == null) {
			notifiersPane_link = new AttachNotificationPane(map, false);
		}
		
		TabularLayout tbLayout = new TabularLayout(this, 4, 5);
		setLayout(tbLayout);
		tbLayout.setTopMargin(VERT_MAGIN);
		tbLayout.setBottomMargin(VERT_MAGIN);
		tbLayout.setLeftMargin(HORI_MAGIN);
		tbLayout.setRightMargin(HORI_MAGIN);
		
		int rowIndex = 0;
		if (notifiersPane_device != null) {
			tbLayout.addComponent(rowIndex, notifiersPane_device);
			rowIndex++;
			// Spacer row separating the device editor from the link editor.
			tbLayout.addSpaceRow(VERT_MAGIN);
			rowIndex++;
		}
		if (showLinkNotifier && notifiersPane_link != null) {
			tbLayout.addComponent(rowIndex, notifiersPane_link);
			rowIndex++;
		}

		// Fixes the currently computed preferred size, so Swing returns this value from now on
		// instead of recomputing it.
		setPreferredSize(getPreferredSize());
		
		if (notifiersPane_device != null) {
			notifiersPane_device.setBackground(null);
		}
		if (showLinkNotifier && notifiersPane_link != null) {
			notifiersPane_link.setBackground(null);
		}
		
	}

	/**
	 * Grows the pane's preferred and minimum size to fill the area left after margins, never
	 * shrinking below its own preferred size. Example: area 500×460 with both editors gives height
	 * (460 − 60) / 2 = 200 and width 480; a preferred 300×250 becomes 480×250.
	 */
	static void adjustPaneSize(AttachNotificationPane pane, int thisWidth, int thisHeight, boolean useHalfHeight) {
		int paneHeight = (useHalfHeight)?(thisHeight - usedHEIGHT) / 2 : (thisHeight - usedHEIGHT);
		int usedWidth = 2 * HORI_MAGIN ;
		Dimension dmSize = pane.getPreferredSize();
		
		int newWidth = 0;
		int newHeight = 0;
		
		if (dmSize == null) {
			newWidth = thisWidth - usedWidth;
			newHeight = paneHeight;
		} else {
			newWidth = Math.max(dmSize.width, thisWidth - usedWidth);
			newHeight = Math.max(dmSize.height, paneHeight);
		}
		
		// Sizes are set only when they change, or when there was no preferred size.
		if (dmSize == null || (newWidth != dmSize.width || newHeight != dmSize.height)) {
			Dimension dmNew = new Dimension(newWidth, newHeight);

			pane.setPreferredSize(dmNew);
			pane.setMinimumSize(dmNew);
		}
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		boolean useHalfHeight = notifiersPane_link != null;
		if (notifiersPane_device != null) {
			adjustPaneSize(notifiersPane_device, width, height, useHalfHeight);
		}
		if (useHalfHeight) {
			adjustPaneSize(notifiersPane_link, width, height, useHalfHeight);
		}

		// Editors are resized before the superclass lays out, so the layout sees the new sizes.
		super.setBounds(x, y, width, height);
	}
	
	@Override
	public void refresh() {
		if (!initialized) {
			if (notifiersPane_device != null) {
				notifiersPane_device.refresh();
			}
			if (notifiersPane_link != null) {
				notifiersPane_link.refresh();
			}
		}

		// Set after the first call, so later refresh calls do not reload the editors.
		initialized = true;
	}

	@Override
	public void dispose() {
		super.dispose();

		if (notifiersPane_device != null) {
			notifiersPane_device.dispose();
		}
		if (notifiersPane_link != null) {
			notifiersPane_link.dispose();
		}
	}

	@Override
	public String getName() {
		return "default_notifiers";
	}

	@Override
	public void cancelChanges() {
		if (notifiersPane_device != null) {
			notifiersPane_device.cancelChanges(0L);
		}
		if (notifiersPane_link != null) {
			notifiersPane_link.cancelChanges(0L);
		}
	}

	@Override
	public void applyChanges() {
		if (notifiersPane_device != null) {
			// An editor reporting itself cancelled is not saved.
			if (!notifiersPane_device.isCancelled()) {
				notifiersPane_device.saveChanges();
			}
		}
		if (notifiersPane_link != null) {
			if (!notifiersPane_link.isCancelled()) {
				notifiersPane_link.saveChanges();
			}
		}
	}

}
