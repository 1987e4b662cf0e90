/*
 * Asks for a URL and has it set as the double-click action of the selected devices on the map;
 * only a failed change is reported.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.util.List;

import javax.swing.JOptionPane;

/**
 * <p>Makes a URL, typed by the user, the double-click action of the selected devices. The server
 * attribute set is "url".</p>
 */
public class URLDefaultAction extends SelectedVertexEditAction {

	public URLDefaultAction(CIMDocPanel panel) {
		super("set-default-action-url", panel);
	}

	/**
	 * Disabled while a document-modal child of the map window is open.
	 */
	protected boolean isDocumentModal() {
		return true;
	}

	/** A cancelled or blank entry changes nothing. */
	protected void doAction(final Map m, List<?> devices) {
		// Returns null when the user cancels; the prompt is centred over docPanel.
		String url = JOptionPane.showInputDialog(docPanel,
				GUIResources.getText("label", "URL to open on double-click:"),
				GUIResources.getText("title", "Double-click Action"), JOptionPane.PLAIN_MESSAGE);
		// Surrounding spaces are dropped: "  " counts as blank, and " abc " is sent as "abc".
		if (url != null && url.trim().length() > 0) {
			// The reply arrives later at this listener, and success needs no message.
			BuiltinDefaultAction.setDefaultAction(docPanel, url.trim(), m, devices, new KaliEventListener() {
				public void handleKaliResponse(KaliResponse evt) {
					if (evt.getResponseCode() != KaliResponse.OK) {
						Object value = evt.getValue();
						// A failure without a value falls back to a generic text that points to
						// the client log.
						String reason = (value != null) ? value.toString()
								: GUIResources.getText("errors", "An unexpected error occurred.  See Client Log for details.");
						OptionDialogFactory.showMessageDialog(docPanel, GUIResources.getText("errors", "Unable to change the default action."), reason, GUIResources.getText("errors", "Double-click Action Unchanged"), JOptionPane.ERROR_MESSAGE);
					}
				}

				public void handleKaliUpdate(KaliUpdate evt) {
				}
			});
		}
	}
}
