/*
 * Imports a local file into an InterMapper server as map data. The overloads of importData all
 * lead to the version with component, title, server and flag, which shows a file dialog, then to
 * importData(File, server), which submits the file in "direct" mode with an ImportListener. Errors
 * thrown while submitting are shown at once with a beep, and the server's later response is
 * handled by ImportListener.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.intermapper.vertexlist.DeviceListFrame;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class ImportDataAction extends AdminAction {

	public ImportDataAction (CIMDocPanel panel) {
		super("import-direct", panel);
	}

	public boolean supportsListView () {
		return true;
	}

	public void actionPerformed (ActionEvent evt) {
		// The import goes to the server of the panel this action belongs to.
		importData(docPanel.getServer());
	}

	@Override
	protected boolean isDocumentModal () {
		return true;
	}

	public static boolean importData (IMConnection server) {
		// Defaults: no parent component, the "Import Map Data" title and newMapFlag false.
		return importData((Component) null, server, false);
	}

	public static boolean importData (Component c, IMConnection server, boolean newMapFlag) {
		return importData(c, GUIResources.getText("title", "Import Map Data"), server, newMapFlag);
	}

	public static boolean importData (Component c, IMConnection server) {
		return importData(c, GUIResources.getText("title", "Import Map Data"), server, false);
	}

	public static boolean importData (Component c, String title, IMConnection server) {
		return importData(c, title, server, false);
	}

	public static boolean importData (Component c, String title, IMConnection server, boolean newMapFlag) {
		Window mapWindow;
		// choose file
		IMJFileDialog chooser = WindowManager.getFileDialog(c);
		chooser.setTitle(title);
		chooser.setMode(0);
		// display file dialog
		chooser.setVisible(true);
		// On the Mac, when importing into a new map, focus is forced back to the window containing
		// c after the file dialog closes.
		if (CUtils.isMac && newMapFlag) {
			mapWindow = SwingUtilities.windowForComponent(c);
			DeviceListFrame.forceFocusToNewMap(mapWindow);
		}
		String fileName = chooser.getFile();
		// A null file name ends the call with false and no import.
		if (fileName != null) {
			return importData(new File(chooser.getDirectory(), fileName), server);
		}
		return false;
	}

	public static boolean importData (File file, IMConnection server) {
		String status = null, reason = null;
		boolean importSucceeded = false;
		try {
			server.importFile(
				server.checkFileName(file.getName(), true),
				file,
				"direct",
				new ImportListener(file.getName()));
			// true means the file was handed to the server without an exception; the server's
			// answer arrives later through ImportListener.
			importSucceeded = true;
		} catch (IllegalArgumentException iae) {
			status = GUIResources.getText("errors", "Illegal file name");
			reason = iae.getMessage();
		} catch (FileNotFoundException fnf) {
			status = GUIResources.getText("errors", "{0} not found.");
			// The path is escaped for IMML before it goes into the message.
			status = MessageFormat.format(status, new Object[] { IMDocument.escapeIMML(file.toString()) });
			reason = GUIResources.getText("errors", "The file does not exist. It may have been renamed, moved, or deleted.");
		} catch (IOException e) {
			status = GUIResources.getText("errors", "Unable to import {0}.");
			status = MessageFormat.format(status, new Object[] { IMDocument.escapeIMML(file.toString()) });
			reason = GUIResources.getText("errors", "An error occurred while trying to read {0}.");
			reason = MessageFormat.format(reason, new Object[] { IMDocument.escapeIMML(file.toString()) });
		} catch (Throwable t) {
			// Unexpected errors are printed and also logged, so the dialog can point the user to
			// the Client Debug Log.
			CDebug.printStackTrace(t);
			status = GUIResources.getText("errors", "An error occurred while trying to read {0}.");
			status = MessageFormat.format(status, new Object[] { IMDocument.escapeIMML(file.toString()) });
			reason = GUIResources.getText("errors", "More information about this error is available in the Client Debug Log.");
			CDebug.error("File I/O", status, t);
		} finally {
			// status is set only in a catch block, so any failure forces false, beeps and shows
			// the dialog.
			if (status != null) {
				importSucceeded = false;
				Toolkit.getDefaultToolkit().beep();
				OptionDialogFactory.showMessageDialog(
					status,
					reason,
					GUIResources.getText("errors", "Import Error"),
					JOptionPane.ERROR_MESSAGE);
			}
		}
		return importSucceeded;
	}

	/**
	 * Reports the server's asynchronous answer to an import. A plain OK is silent, and each other
	 * code maps to a dialog or to KaliDebug.
	 */
	private static class ImportListener implements KaliEventListener {

		private final String fileName;

		ImportListener (String map) {
			fileName = map;
		}

		public void handleKaliResponse (KaliResponse evt) {
			int error = evt.getResponseCode();
			if (error != KaliResponse.OK) {
				Object value = evt.getValue();
				switch (error) {
					// OK_MESSAGE shows the server's text as a plain informational dialog with an
					// empty detail line.
					case KaliResponse.OK_MESSAGE:
						OptionDialogFactory.showMessageDialogLater(
							null,
							(String) value,
							"",
							GUIResources.getText("errors", "Import Map Data"),
							JOptionPane.PLAIN_MESSAGE);
						break;
					case KaliResponse.UNDEFINED:
					case KaliResponse.UNIMPLEMENTED:
						// UNDEFINED and UNIMPLEMENTED both report that the server does not support
						// this import.
						String status = GUIResources.getText("errors", "Unable to import {0}.");
						OptionDialogFactory.showMessageDialogLater(
							MessageFormat.format(status, new Object[] { IMDocument.escapeIMML(fileName) }),
							GUIResources.getText("errors", "This functionality is not supported in this version of the InterMapper server."),
							GUIResources.getText("errors", "Unimplemented Feature"),
							JOptionPane.ERROR_MESSAGE);
						break;
					case KaliResponse.UNAUTHORIZED:
						// fall through
					case KaliResponse.NOT_FOUND:
						// fall through
					case KaliResponse.UNKNOWN_USER:
						// fall through
					case KaliResponse.BAD_PARAMETER:
						// fall through
					case 408:
						// fall through
					case KaliResponse.BAD_FILE:
						// fall through
					case KaliResponse.SERVER_ERROR:
						{
							String errMsg;
							// The server's value, if present, becomes the detail text; a null
							// value leaves only the summary.
							if (value != null) {
								errMsg = value.toString();
							} else {
								errMsg = null;
							}
							OptionDialogFactory.showMessageDialogLater(
								GUIResources.getText("errors", "Unable to import map data."),
								errMsg,
								GUIResources.getText("errors", "Import Error"),
								JOptionPane.ERROR_MESSAGE);
						}
						break;
					default:
						// Unlisted codes are handed to KaliDebug instead of showing an import
						// dialog.
						KaliDebug.handleError(evt);
						break;
				}
			}
		}

		public void handleKaliUpdate (KaliUpdate evt) {}

	}

}
