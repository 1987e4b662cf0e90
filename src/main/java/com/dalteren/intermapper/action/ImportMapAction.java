package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.MessageDisplayer;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Chooser;
import com.dalteren.intermapper.MapListEntry;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;

import java.awt.FileDialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ImportMapAction extends AdminAction
{
	public ImportMapAction(CIMDocPanel docPanel)
	{ super("import-map", docPanel); }
	
	@Override
	public boolean supportsListView()
	{
		return true;
	}
	
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		importMap(this.docPanel.getServer(), true);
	}
	
	@Override
	protected boolean isDocumentModal()
	{
		return true;
	}
	
	
	/**
	 * Opens an import file dialog, and then imports the selected file as a map.
	 * 
	 * <p>
	 * If the selected file is a folder, then the children of the folder are
	 * imported recursively.
	 * 
	 * <br>If the selected file is a regular file, then
	 * the file will be imported into the server.
	 * 
	 * @param server  The server to import the map(s) into.
	 * 
	 * @param autoOpen  Indicates whether the map should automatically be opened
	 *   after it was imported.
	 */
	public static void importMap(IMConnection server, boolean autoOpen)
	{
		importMap(server, null, autoOpen);
	}
	
	/**
	 * Opens an import file dialog, and then imports the selected file as a map.
	 * 
	 * <p>
	 * If the selected file is a folder, then the children of the folder are
	 * imported recursively.
	 * 
	 * <br>If the selected file is a regular file, then
	 * the file will be imported into the server.
	 * 
	 * @param server  The server to import the map(s) into.
	 * 
	 * @param path  The name/path that should be used for the map.
	 * 
	 * @param autoOpen  Indicates whether the map should automatically be opened
	 *   after it was imported.
	 */
	public static void importMap(IMConnection server, String path,
			boolean autoOpen)
	{
		String mapName = null;
		IMJFileDialog chooser = WindowManager.getFileDialog(null);
		chooser.setTitle(GUIResources.getText("title", "Import Map"));
		chooser.setMode(FileDialog.LOAD);
		String fileName;
		
		// The chooser reopens until the user cancels or picks a name that checkFileName accepts. A
		// rejected name leaves mapName null, so the loop repeats.
		do
		{
			chooser.setVisible(true);
			fileName = chooser.getFile();

			if(fileName != null)
			{
				try
				{
					// Validate name by stripping off the extension (if it
					// exists).
					String e = '.'+ExportType.MAP.getExtension();
					
					// This checks the local file name and generates an
					// IllegalArgumentException if the name is not recognized/handled
					// by the server.
					mapName = server.checkFileName(fileName, false);

					// Only a trailing map extension is removed. With extension ext, "core.ext"
					// becomes "core", while "core.ext.bak" is kept unchanged.
					if(mapName != null && mapName.endsWith(e))
						mapName = mapName.substring(0, mapName.length()-e.length());
				}
				catch(IllegalArgumentException iae)
				{
					chooser.getComponent().getToolkit().beep();
					
					String reason = iae.getMessage();
					OptionDialogFactory.showMessageDialog(
					JOptionPane.getRootFrame(),
					GUIResources.getText("errors", "Please choose a different filename."),
					reason,
					GUIResources.getText("errors", "Illegal File Name"),
					0);
					
					// Reset so the while condition shows the chooser again.
					mapName = null;
				}
			}
		}
		while(fileName != null && mapName == null);
		
		if(fileName != null)
		{
			File file = new File(chooser.getDirectory(), fileName);
			String[] s = file.isDirectory() ? file.list() : null;
			boolean ignoreBadFiles = s != null && s.length > 5;
			importMap(mapName, path, file, server, ignoreBadFiles, autoOpen);
		}
	}
	
	/**
	 * Imports the selected file as a map.
	 * 
	 * <p>
	 * If the selected file is a folder, then the children of the folder are
	 * imported recursively.
	 * 
	 * <br>If the selected file is a regular file, then
	 * the file will be imported into the server.
	 * 
	 * @param mapName  The name to use for the map.
	 * 
	 * @param file  The file to import into the server.
	 * 
	 * @param server  The server to import the map into.
	 * 
	 * @param autoOpen  Indicates whether the map should automatically be opened
	 *   after it was imported.
	 */
	public static void importMap(String mapName, File file, IMConnection server, boolean autoOpen)
	{
		importMap(mapName, null, file, server, false, autoOpen);
	}
	
	/**
	 * Imports the selected file as a map.
	 * 
	 * <p>
	 * If the selected file is a folder, then the children of the folder are
	 * imported recursively.
	 * 
	 * <br>If the selected file is a regular file, then the file will be imported
	 * into the server.
	 * 
	 * @param mapName  The name to use for the map.
	 * 
	 * @param mapPath  The name/path that should be used for the map.
	 * 
	 * @param file  The file to import into the server.
	 * 
	 * @param server  The server to import the map into.
	 * 
	 * @param ignoreBadFiles  Indicates whether bad files should automatically
	 *   be ignored.  The user will not be prompted when bad map files are
	 *   encountered when this option is true.
	 * 
	 * @param autoOpen  Indicates whether the map should automatically be opened
	 *   after it was imported.
	 */
	public static void importMap(final String mapName, String mapPath,
			File file, final IMConnection server, boolean ignoreBadFiles,
			boolean autoOpen)
	{
		// If a subdirectory was selected, import its contents recursively.
		if(file.isDirectory())
		{
			// If we can't access the contents of the select dir, bail out.
			File[] children = file.listFiles();
			if(children != null)
			{
				// The folder name is appended only when a path was given. With mapPath "Sites" and
				// folder "East", children go under "Sites" + separator + "East", and a path
				// already ending in the separator gets no second one. With a null mapPath,
				// children keep a null path and are never moved.
				if(mapPath != null)
				{
					String separator = MapListEntry.FILE_SEPARATOR_STR;
					String name = file.getName();
					StringBuilder b = new StringBuilder(mapPath.length() +
							separator.length() + name.length());
					mapPath = b.append(mapPath).
							append(mapPath.endsWith(separator) ? "" : separator).
							append(name).toString();
				}
				
				boolean ignoreBadFilesInSubdir = true;
				// Children are always imported with ignoreBadFiles true, so a rejected file inside
				// a folder raises no prompt. Each child's name comes from checkFileName with true.
				for(File element : children)
					if(element != null)
					{
						String childName;
						try
						{
							childName = server.checkFileName(element.getName(),
									true);
						}
						catch(IllegalArgumentException iae)
						{
							// Files the server does not handle are skipped.
							continue;
						}
						importMap(childName, mapPath, element, server, true,
								autoOpen);
					}
			}
		}
		else
		{
			String status = null, reason = null;
			
			try
			{
				// The listener gets the file name, which run() uses in its success message.
				server.importMap(mapName, file, new ImportListener(file.getName(),
						mapPath, server, ignoreBadFiles, autoOpen), autoOpen);
			}
			catch(FileNotFoundException fnf)
			{
				status = GUIResources.getText("errors", "{0} not found.");
				status = MessageDisplayer.getStatusWithArguments(status, file);
				reason = GUIResources.getText("errors",
						"The file does not exist. It may have been renamed, moved, or deleted.");
			}
			catch(IOException e)
			{
				status = GUIResources.getText("errors", "Unable to import {0}.");
				status = MessageDisplayer.getStatusWithArguments(status, file);
				reason = GUIResources.getText("errors",
						"An error occurred while trying to read {0}.");
				reason = MessageDisplayer.getReasonWithArguments(reason, file);
			}
			catch(Throwable t)
			{
				CDebug.printStackTrace(t);
				status = GUIResources.getText("errors",
						"An error occurred while trying to read {0}.");
				status = MessageDisplayer.getStatusWithArguments(status, file);
				reason = GUIResources.getText("errors",
						"More information about this error is available in the Client Debug Log.");
				CDebug.error("File I/O", status, t);
			}
			finally
			{
				if(status != null)
				{
					Toolkit.getDefaultToolkit().beep();
					String title = GUIResources.getText("errors", "Import Error");
					OptionDialogFactory.showMessageDialog(
							status,
							reason,
							title,
							0);
				}
			}
		}
	}
	
	
	/**
	 * Handles the server's reply to one map import. Each instance serves a single file and keeps
	 * the map ID from a 200 reply for run().
	 */
	private static class ImportListener implements KaliEventResponder, Runnable
	{
		private final String mapName;
		private final String mapPath;
		private final boolean autoOpen;
		private final IMConnection server;
		private final boolean ignoreBadFiles;
		private Object mapID;
		
		
		private ImportListener(String mapName, String mapPath,
				IMConnection server, boolean ignoreBadFiles, boolean autoOpen)
		{
			this.mapName = mapName;
			this.mapPath = mapPath;
			this.server = server;
			this.ignoreBadFiles = ignoreBadFiles;
			this.autoOpen = autoOpen;
		}
		
		
		@Override
		public void handleKaliResponse(KaliResponse evt)
		{
			int error = evt.getResponseCode();
			Object value = evt.getValue();
			
			switch(error)
			{
			// A 200 without a value is ignored, since there is then no map ID to move or open.
			case KaliResponse.OK:
				if(value != null)
				{
					this.mapID = value;
					
					// The move needs the map ID from this reply, so it cannot happen when the
					// import request is sent.
					if(this.mapPath != null)
						this.server.moveMap(this.mapID, this.mapPath, null);
					
					// When Chooser.openMap returns null here, run() retries on the Swing event
					// thread. If that also fails, it offers to open the Enabled Maps settings.
					if(this.autoOpen && Chooser.openMap(this.server.getHost(),
							this.server.getPort(), null, this.mapID, null, null) == null)
						SwingUtilities.invokeLater(this);
				}
				break;
				
			// A 409 is dropped when bad files are ignored. Otherwise it falls through to the same
			// error dialog as 401, 404 and 408.
			case KaliResponse.BAD_FILE:
				if(this.ignoreBadFiles)
					break;
				// No break
				
			case KaliResponse.UNAUTHORIZED:
			case KaliResponse.NOT_FOUND:
			case 408:
				String reason = value != null ? String.valueOf(value) : null;
				OptionDialogFactory.showMessageDialogLater(GUIResources.getText("errors",
						"Unable to import map."), reason, GUIResources.getText("errors",
						"Import Error"), 0);
				break;
				
			// 599 is dropped without any dialog, unlike the MIB and probe listeners.
			case KaliResponse.UNIMPLEMENTED:
				break;
				
			default:
				KaliDebug.handleError(evt);
				break;
			}
		}
		
		/**
		 * This is executed on the Swing event thread after the map has been
		 * imported. This will (optionally) open the map.
		 */
		public final void run()
		{
			if(Chooser.openMap(this.server.getHost(), this.server.getPort(),
					null, this.mapID, null, null) == null)
			{
				Object ok = GUIResources.getText("button", "OK");
				Object filler = Box.createHorizontalGlue();
				Object enable = GUIResources.getText("button", "Open Enabled Maps");
				Object[] options;
				int enableAction;
				
				// The button order follows the platform, and the Mac puts OK first. enableAction
				// must stay equal to the enable button's index in options, because the returned
				// action is compared with it.
				if(CUtils.isMac)
				{
					options = new Object[] { ok, filler, enable };
					enableAction = 2;
				}
				else
				{
					options = new Object[] { enable, filler, ok };
					enableAction = 0;
				}
				
				// Indicates when we want to use a sheet instead of a dialog.
				Window parent =
					WindowManager.getActiveWindow(null);
				boolean asSheet = parent != null;
				
				String status = GUIResources.getText("errors", "{0} was imported to server {1}");
				
				int action = OptionDialogFactory.getOptionNow(parent,
						MessageDisplayer.getStatusWithArguments(status, this.mapName, this.server.getName()),
						GUIResources.getText("errors", "The map may need to be enabled via the Enabled Maps pane\n of the Server Settings window."), 
						GUIResources.getText("errors", "Import Successful"), -1,
						CUtils.isMac ? 1 : -1, 
						options, ok, CGenericDialog.DOCUMENT_MODAL, asSheet);
				
				if(action == enableAction)
					EditServerSettingsAction.editServerSettings(null, this.server, "Enabled Maps");
			}
		}
	}
}
