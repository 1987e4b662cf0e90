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

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;

public class ImportProbeAction extends AdminAction
{
	public ImportProbeAction(CIMDocPanel docPanel)
	{ super("import-probe", docPanel); }
	
	@Override
	public boolean supportsListView()
	{
		return true;
	}
	
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		importProbe(this.docPanel.getServer());
	}
	
	@Override
	protected boolean isDocumentModal()
	{
		return true;
	}
	
	
	/**
	 * Opens an import file dialog, and then imports the selected file as a
	 * probe file.
	 * 
	 * <p>
	 * If an error occurs while trying to import the file, the error is reported
	 * to the user.
	 * 
	 * @param server  The server to import the probe file into.
	 */
	public static void importProbe(IMConnection server)
	{
		importProbe(server, null);
	}

	/**
	 * Opens an import file dialog, and then imports the selected file as a
	 * probe file.
	 * 
	 * <p>
	 * If an error occurs while trying to import the file, the error is either
	 * reported to the user or handled by the listener - depending on the value
	 * provided for <code>l</code>
	 * 
	 * @param server  The server to import the probe file into.
	 * 
	 * @param l  Optional argument to supply a listener for the response events.
	 */
	public static void importProbe(IMConnection server, KaliEventListener l)
	{
		IMJFileDialog chooser = WindowManager.getFileDialog(null);
		chooser.setTitle(GUIResources.getText("title", "Import Probe"));
		chooser.setMode(FileDialog.LOAD);
		chooser.setVisible(true);
		String fileName = chooser.getFile();
		
		// A null file name ends the action without importing anything.
		if(fileName != null)
			importProbe(new File(chooser.getDirectory(), fileName), server, l);
	}
	
	/**
	 * Imports the selected file as a probe file.
	 * 
	 * <p>
	 * If an error occurs while trying to import the file, the error is reported
	 * to the user.
	 * 
	 * @param file  The file to import into the server.
	 * 
	 * @param server  The server to import the probe file into.
	 * 
	 */
	public static void importProbe(File file, IMConnection server)
	{
		importProbe(file, server, null);
	}
	
	/**
	 * Imports the selected file as a probe file.
	 * 
	 * <p>
	 * If an error occurs while trying to import the file, the error is either
	 * reported to the user or handled by the listener - depending on the value
	 * provided for <code>l</code>
	 * 
	 * @param file  The file to import into the server.
	 * 
	 * @param server  The server to import the probe file into.
	 * 
	 * @param l  Optional argument to supply a listener for the response events.
	 */
	public static void importProbe(File file, IMConnection server,
			KaliEventListener l)
	{
		String status = null, reason = null;
		
		// Without a caller's listener, replies go to the default one, which has no parent
		// component.
		if(l == null)
			l = getDefaultResponseListener(null);
		
		// checkFileName rejects the name with IllegalArgumentException before anything is sent.
		// The catches then run from specific to general, and FileNotFoundException must precede
		// IOException, which it extends.
		try
		{
			server.importFile(server.checkFileName(file.getName(), true), file,
					"probe", l);
		}
		catch(IllegalArgumentException iae)
		{
			status = GUIResources.getText("errors", "Illegal file name");
			reason = iae.getMessage();
		}
		catch(FileNotFoundException fnf)
		{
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
			// Only the catches set status, so this dialog covers local failures. Replies from the
			// server are reported by the listener instead.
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
	 * c becomes the parent of the dialogs the listener shows later. importProbe passes null.
	 */
	public static KaliEventListener getDefaultResponseListener(final
			Component c)
	{
		return new ImportListener(c);
	}
	
	
	/**
	 * Reports the outcome of one probe import. Status updates are ignored and only the final
	 * response code matters.
	 */
	private static class ImportListener implements KaliEventListener
	{
		private final Component component;
		
		
		ImportListener(Component c)
		{ this.component = c; }
		
		@Override
		public void handleKaliResponse(KaliResponse evt)
		{
			int error = evt.getResponseCode();
			
			// A 202 shows the server's message as a notice and is then treated as 200, so no error
			// dialog follows. The value is cast to String, so any other type here throws
			// ClassCastException.
			if(error == KaliResponse.OK_MESSAGE)
			{
				error = KaliResponse.OK;
				OptionDialogFactory.showMessageDialogLater(
						this.component,
						(String)evt.getValue(),
						"",
						GUIResources.getText("errors", "Import Probe"),
						-1);
			}
			
			if(error != KaliResponse.OK)
			{
				String errMsg = null;
				
				switch(error)
				{
				// Unknown codes are logged through KaliDebug and then fall through, so their
				// server value is still shown as with 401, 404 and 409.
				default:
					KaliDebug.handleError(evt);
					// No break
					
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.NOT_FOUND:
				case KaliResponse.BAD_FILE:
				{
					Object value = evt.getValue();
					if(value != null)
						errMsg = value.toString();
					break;
				}
					
				case KaliResponse.UNIMPLEMENTED:
					String line1 = GUIResources.getText("errors",
							"This feature is not implemented in this version of the InterMapper server software.");
					
					String line2 =  GUIResources.getText("errors",
							"A server update may be required to access this functionality.");
					
					errMsg = line1+"\n"+line2;
					break;
				}
				
				// Unlike the MIB listener, this dialog appears for every non-200 code, even when
				// errMsg is still null.
				OptionDialogFactory.showMessageDialogLater(
						this.component,
						GUIResources.getText(
								"errors",
								"Unable to import probe file."),
						errMsg,
						GUIResources.getText("errors", "Import Error"),
						0);
			}
		}
		
		@Override
		public void handleKaliUpdate(KaliUpdate response)
		{
			// Don't care about status update messages
		}
	}
}
