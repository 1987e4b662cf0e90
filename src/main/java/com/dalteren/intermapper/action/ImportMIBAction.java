/*
 * An admin action that lets the user pick a local file and sends it to the connected server as a
 * MIB import. actionPerformed calls importMIB(server), which shows a load dialog and passes the
 * chosen file to importMIB(file, server). That method checks the name with checkFileName and
 * starts importFile with an ImportListener. Local failures are reported at once in a modal error
 * dialog. The server's later reply reaches ImportListener, which builds its own success or error
 * message.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.FileDialog;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;

public class ImportMIBAction extends AdminAction
{
	public ImportMIBAction(CIMDocPanel docPanel)
	{ super("import-mib", docPanel); }
	
	@Override
	public void setEnabled(boolean b)
	{
		// A request to enable becomes false when the panel has no server or the connection is
		// closed, so the action stays disabled without a live connection.
		if(b)
		{
			IMConnection server = this.docPanel.getServer();
			b = server != null && server.isConnected();
		}
		else
			b = false;
		
		super.setEnabled(b);
	}
	
	@Override
	public boolean supportsListView()
	{
		return true;
	}
	
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		importMIB(this.docPanel.getServer());
	}
	
	@Override
	protected boolean isDocumentModal()
	{
		return true;
	}
	
	/**
	 * Opens an import file dialog, and then imports the selected file
	 * as a MIB file.
	 * 
	 * <p>
	 * If an error occurs while trying to import the file, the error is reported
	 * to the user.
	 * 
	 * @param server  The server to import the MIB file into.
	 */
	public static void importMIB(IMConnection server)
	{
		IMJFileDialog chooser = WindowManager.getFileDialog(null);
		chooser.setTitle(GUIResources.getText("title", "Import MIB"));
		chooser.setMode(FileDialog.LOAD);
		chooser.setVisible(true);
		String fileName = chooser.getFile();
		
		// getFile returns null when the user cancels the dialog, and then nothing is imported.
		if(fileName != null)
			importMIB(new File(chooser.getDirectory(), fileName), server);
	}
	
	/**
	 * Imports the selected file as a MIB file.
	 * 
	 * <p>
	 * If an error occurs while trying to import the file, the error is reported
	 * to the user.
	 * 
	 * @param file  The file to import into the server.
	 * 
	 * @param server  The server to import the MIB file into.
	 */
	public static void importMIB(File file, IMConnection server)
	{
		// A non-null status marks a local failure; the finally block shows a dialog only in that
		// case.
		String status = null, reason = null;
		
		try
		{
			String filename = file.getName();
			
			// This checks the local file name and generates an
			// IllegalArgumentException if the name is not recognized/handled
			// by the server.
			server.importFile(server.checkFileName(filename, true), file,
					"mib", new ImportListener(filename));
		}
		catch(IllegalArgumentException iae)
		{
			status = GUIResources.getText("errors", "Illegal file name");
			reason = iae.getMessage();
		}
		catch(FileNotFoundException fnf)
		{
			// FileNotFoundException must be caught before IOException because it is a subclass.
			// The path is escaped with escapeIMML before it is put into the message.
			status = GUIResources.getText("errors", "{0} not found.");
			status = MessageFormat.format(status,
					IMDocument.escapeIMML(file.toString()));
			reason = GUIResources.getText("errors",
					"The file does not exist. It may have been renamed, moved, or deleted.");
		}
		catch(IOException e)
		{
			status = GUIResources.getText("errors", "Unable to import {0}.");
			status = MessageFormat.format(status,
					IMDocument.escapeIMML(file.toString()));
			reason = GUIResources.getText("errors",
					"An error occurred while trying to read {0}.");
			reason = MessageFormat.format(reason,
					IMDocument.escapeIMML(file.toString()));
		}
		catch(Throwable t)
		{
			// Unexpected throwables are logged with their stack trace, and the user is pointed to
			// the debug log instead of being shown the details.
			CDebug.printStackTrace(t);
			status = GUIResources.getText("errors",
					"An error occurred while trying to read {0}.");
			status = MessageFormat.format(status,
					IMDocument.escapeIMML(file.toString()));
			reason = GUIResources.getText("errors",
					"More information about this error is available in the Client Debug Log.");
			CDebug.error("File I/O", status, t);
		}
		finally
		{
			// Only failures raised before or while starting the import reach this dialog;
			// server-side results arrive later through ImportListener.
			if(status != null)
			{
				Toolkit.getDefaultToolkit().beep();
				OptionDialogFactory.showMessageDialog(
						status,
						reason,
						GUIResources.getText("errors", "Import Error"),
						0);
			}
		}
	}
	
	/**
	 * Handles the server's asynchronous reply to one import and keeps the local file name for the
	 * success message.
	 */
	private static class ImportListener implements KaliEventListener
	{
		private final String filename;
		
		
		ImportListener(String fname)
		{ this.filename = fname; }
		
		
		@Override
		public void handleKaliResponse(KaliResponse evt)
		{
			int error = evt.getResponseCode();
			
			String status = null, title = null;
			int type = -1;
			Object value = evt.getValue();
			// The response value, when present, becomes the dialog text for both errors and
			// successes.
			String reason = value != null ? value.toString() : null;
			
			// Both OK and OK_MESSAGE count as success.
			if(error != KaliResponse.OK && error != KaliResponse.OK_MESSAGE)
			{
				status = GUIResources.getText("errors", "Unable to import MIB file.");
				title = GUIResources.getText("errors", "Import Error");
				type = 0;
				
				// The listed codes keep the server's own reason text. UNIMPLEMENTED replaces it
				// with a two-line note about updating the server. Any other code is passed to
				// KaliDebug.handleError.
				switch(error)
				{
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.NOT_FOUND:
				case KaliResponse.BAD_PARAMETER:
				case KaliResponse.NOT_OPEN:
				case KaliResponse.BAD_FILE:
					break;
					
				case KaliResponse.UNIMPLEMENTED:
					String line1 = GUIResources.getText("errors",
							"This feature is not implemented in this version of the InterMapper server software.");
					
					String line2 = GUIResources.getText("errors",
							"A server update may be required to access this functionality.");
					
					reason = line1+"\n"+line2;
					break;
					
				default:
					KaliDebug.handleError(evt);
					break;
				}
			}
			else
			{
				status = GUIResources.getText("errors", "Successfully imported MIB.");
				title = GUIResources.getText("errors", "Import MIB");
				
				// For example, a file named foo.mib with no server text gives "The MIB file
				// 'foo.mib' was imported.", since MessageFormat turns the doubled quotes into a
				// single one.
				if(reason == null && this.filename != null)
				{
					reason = GUIResources.getText("errors", "The MIB file ''{0}'' was imported.");
					reason = MessageFormat.format(reason, this.filename);
				}
			}
			
			// No dialog appears when there is no reason text, for example an error with a listed
			// code that carries no value.
			if(reason != null)
				OptionDialogFactory.showMessageDialogLater(status, reason, title, type);
		}
		
		/**
		 * Status updates are ignored; only the final response matters.
		 */
		@Override
		public void handleKaliUpdate(KaliUpdate evt) { }
	}
}
