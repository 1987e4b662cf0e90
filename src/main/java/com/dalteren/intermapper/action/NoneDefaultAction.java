/*
 * Sets the selected devices' default action to the no-op remote action URL through
 * BuiltinDefaultAction, and shows an error dialog when the server's response is not OK.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * <p>This class adds the noop imremote_action to the selected devices. This removes
 * the default action.</p>
 */

public class NoneDefaultAction extends SelectedVertexEditAction {

	public NoneDefaultAction(CIMDocPanel panel) {
		super("set-default-action-none", panel);
	}

	/**
	 * Returning true makes MapAction disable this action while a document-modal child window of
	 * the map is open.
	 */
	protected boolean isDocumentModal() {
		return true;
	}

	protected void doAction(Map m, List<?> devices) {
		String url = "imremote_action://noop";
		KaliEventListener listener = new ResponseListener(docPanel);

		BuiltinDefaultAction.setDefaultAction(docPanel, url, m, devices, listener);
	}

	private static class ResponseListener implements KaliEventListener {

		private final Component	component;

		ResponseListener(Component c) {
			component = c;
		}

		public void handleKaliResponse(KaliResponse evt) {
			// Only non-OK responses are reported; a present response value becomes the detail
			// text, otherwise a generic message points to the client log.
			if (evt.getResponseCode() != KaliResponse.OK) {
				Object value = evt.getValue();
				String reason;
				if (value != null) {
					reason = value.toString();
				} else {
					reason = GUIResources.getText("errors", "An unexpected error occurred.  See Client Log for details.");
				}
				OptionDialogFactory.showMessageDialog(component, GUIResources.getText("errors", "Unable to change the default action."), reason, GUIResources.getText("errors", "Double-click Action Unchanged"), JOptionPane.ERROR_MESSAGE);
			}
		}

		public void handleKaliUpdate(KaliUpdate evt) {
		}
	}

}
