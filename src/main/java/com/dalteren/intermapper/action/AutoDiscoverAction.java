/*
 * Provides the action that opens the auto-discovery dialog for a document panel. Both the action
 * and the public static helpers only construct an AutoDiscoverDialog. The no-flag helper always
 * passes false for newMapFlag.
 */
package com.dalteren.intermapper.action;

import com.dalteren.intermapper.AutoDiscoverDialog;
import com.dalteren.intermapper.CIMDocPanel;

import java.awt.event.ActionEvent;

public class AutoDiscoverAction extends EditAction {
	/*==========================================
	 * PUBLIC CONSTRUCTORS
	 *==========================================
	 */
	public AutoDiscoverAction(CIMDocPanel docPanel) {
		super("auto-discover",docPanel);
	}

	/*==========================================
	 * OVERRIDDEN COMPONENT METHODS
	 *==========================================
	 */
	public boolean supportsListView() {
		return true;
	}

	/*==========================================
	 * ACTION EVENT HANDLING
	 *==========================================
	 */
	public void actionPerformed(ActionEvent evt) {
		// Always the existing-map path, since this overload passes false.
		startAutoDiscovery(docPanel);
	}

	/*==========================================
	 * OVERRIDDEN DIALOG ACTION METHODS
	 *==========================================
	 */
	protected boolean isDocumentModal() {
		return true;
	}

	/*==========================================
	 * PUBLIC STATIC METHODS
	 *==========================================
	 */
	public static void startAutoDiscovery(CIMDocPanel docPanel, boolean newMapFlag) {
		// Constructing the dialog is the whole call; the instance is not kept.
		new AutoDiscoverDialog(docPanel,newMapFlag);
	}

	public static void startAutoDiscovery(CIMDocPanel docPanel) {
		startAutoDiscovery(docPanel,false);
	}
}
