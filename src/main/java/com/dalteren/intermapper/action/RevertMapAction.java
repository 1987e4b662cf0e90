package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;

import java.awt.event.ActionEvent;

/**
 * Undoes the changes made to the current map since it was last made
 * editable, or since the last revert, after the user confirms.
 *
 * @see RestoreMapAction
 */
public class RevertMapAction extends EditableAction {

	public RevertMapAction(CIMDocPanel panel) {
		super("revert-map", panel);
	}

	public void setEnabled(boolean enabled) {
		// The action is enabled only when the caller asks for it and the panel is connected, has a
		// map, and is not in the link-notifier view.
		super.setEnabled(enabled && docPanel.isConnected() && getMap() != null && !docPanel.isLinkNotifierView());
	}

	public boolean supportsListView() {
		return !docPanel.isLinkNotifierView();
	}

    @Override
    protected boolean isDocumentModal() {
        return true;
    }

    public void actionPerformed(ActionEvent evt) {
		Map currentMap = getMap();

		// only revert if there is a current map
		if (currentMap != null) {
			Object revert = GUIResources.getText("button", "Revert");
			Object cancel = GUIResources.getText("button", "Cancel");
			Object options[] = new Object[] { revert, cancel };

			// This must match the index of revert in options; reordering that array changes which
			// answer reverts.
			int revertOption = 0;
			// Revert is passed as the default choice, so pressing return confirms the revert.
			int action = OptionDialogFactory.getOptionNow(currentMap.getWindowAncestor(), GUIResources.getText("errors", "This action will undo all the changes made since you last made the map editable, or since your last Revert."), GUIResources.getText("errors", "Choosing 'Revert...' again will get you back to the current state."), GUIResources.getText("errors", "Revert Changes"), -1, 2, options, revert, CGenericDialog.DOCUMENT_MODAL, true);
			if (action == revertOption) {
				RestoreMapAction.restoreMap(docPanel, currentMap.getID(), null, "auto", docPanel.getServer(), docPanel, null);
			}
		} else {
			// signal the error to the user
			CDebug.provideErrorFeedback(docPanel);
		}
	}
}
