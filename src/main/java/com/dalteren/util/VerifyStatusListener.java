package com.dalteren.util;

import java.awt.Component;

/**
 * Implementations receive the outcome of a version check along with the parent and title for
 * showing it.
 */
public interface VerifyStatusListener {
	/**
	 * Event triggered after a version check has been completed.
	 * @param parent The swing component to which this dialog is parented.
	 * @param title The title of the dialog.
	 * @param verifyHost The server name contacted to validate the version.
	 * @param success Was it a successful verification?
	 * @param verificationResult The message body provided by the server.
	 */
	public void onVerifyStatus(Component parent, String title, String verifyHost, boolean success, String verificationResult);
}
