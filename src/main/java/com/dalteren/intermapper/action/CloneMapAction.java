/*
 * Duplicates a map on the connected server, either straight from the action or after asking the
 * user for a new name. The action builds a default name from the current map and calls the
 * six-argument cloneMap with auto-enable on. The four- and five-argument forms instead run
 * CloneRunner on the Swing event thread, which shows CloneMapDialog and, unless it was cancelled,
 * passes the chosen name and checkbox state to that same method. That method checks the connection
 * and sends the clone request. By default the server's reply goes to CloneListener, which turns
 * every non-OK response code into an error dialog.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.HttpURLConnection;
import java.text.MessageFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class CloneMapAction extends AdminAction
{
	public CloneMapAction(CIMDocPanel panel)
	{
		// Delegates with the fixed action name "clone-map".
		this("clone-map", panel);
	}
	
	public CloneMapAction(String actionName, CIMDocPanel panel)
	{
		super(actionName, panel);
	}
	
	@Override
	public boolean supportsListView()
	{
		return true;
	}
	
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		// The localized pattern has one placeholder, filled with the current map's name, so with
		// the default text a map named Core yields "Core Copy".
		String title = GUIResources.getText("title", "{0} Copy");
		title = MessageFormat.format(title, map.getName());
		
		// Skips the naming dialog: the clone is requested at once with auto-enable on, the panel
		// is the parent for error dialogs, and the null listener means CloneListener reports the
		// result.
		cloneMap(map.getID(), title, true, getConnection(), docPanel, null);
	}
	
	@Override
	protected boolean isDocumentModal()
	{
		return true;
	}
	
	
	
	/**
	 * Carries the clone arguments to the Swing thread so the naming dialog can be shown there; it
	 * holds nothing beyond its constructor values.
	 */
	private static class CloneRunner implements Runnable
	{
		private final Object mapID;
		
		private final String oldName;
		
		private final IMConnection server;
		
		private final Component comp;
		
		private final KaliEventListener listener;
		
		
		
		CloneRunner(Object id, String name, IMConnection conn, Component c, KaliEventListener l)
		{
			mapID = id;
			oldName = name;
			server = conn;
			comp = c;
			listener = l;
		}
		
		
		
		public void run()
		{
			Window win = WindowManager.getActiveFrame(comp);
			CloneMapDialog dialog = new CloneMapDialog((Frame)win, oldName, server);
			
			// The dialog's result is read straight after construction; a cancel or a null save
			// name sends nothing.
			if (!dialog.wasCancelled())
			{
				String name = dialog.getSaveName();
				if (name != null)
					cloneMap(mapID, name, dialog.getAutoOpen(), server, comp, listener);
			}
		}
	}
	
	/**
	 * Passes no listener, so replies go to the default CloneListener.
	 */
	public static void cloneMap(Object mapID, String name, IMConnection server, Component c)
	{
		cloneMap(mapID, name, server, c, null);
	}
	
	/**
	 * Runs the naming dialog on the event dispatch thread: directly if already there, otherwise by
	 * blocking the caller in invokeAndWait until the runner finishes.
	 */
	public static void cloneMap(Object mapID, String name, IMConnection server, Component c, KaliEventListener l)
	{
		CloneRunner saver = new CloneRunner(mapID, name, server, c, l);
		
		if (SwingUtilities.isEventDispatchThread())
			saver.run();
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(saver);
			}
			catch (Throwable e)
			{
			}
		}
	}
	
	/**
	 * Without a live connection the user sees an error dialog and no request is made; a null
	 * server and a disconnected one are handled alike. Otherwise a null listener is replaced by a
	 * CloneListener tied to c, and autoEnable is passed through to the server request.
	 */
	public static void cloneMap(Object mapID, String name, boolean autoEnable, IMConnection server, Component c, KaliEventListener l)
	{
		if ((server == null) || !server.isConnected())
		{
			String title = GUIResources.getText("errors", "Unable to duplicate Map.");
			String message = GUIResources.getText("errors", "You must be connected to an InterMapper server in order to duplicate a Map.");
			String errorTitle = GUIResources.getText("errors", "Duplicate Error");
			OptionDialogFactory.showMessageDialog(SwingUtilities.windowForComponent(c), title, message, errorTitle, JOptionPane.OK_OPTION);
		}
		else
		{
			if (l == null)
				l = new CloneListener(c);
			server.cloneMap(mapID, name, autoEnable, l);
		}
	}
	
	
	
	/**
	 * Reuses the shared map-name dialog, adding an enable-now checkbox and validating names
	 * through the server connection.
	 */
	private static class CloneMapDialog extends SaveMapOnServerAction.NameDialog
	{
		CloneMapDialog(Dialog d, String name, IMConnection conn)
		{
			super(d, null, name, conn);
			
			// The title pattern takes the original map name, e.g. "Duplicate Core" for a map named
			// Core; both constructors build it the same way.
			String title = GUIResources.getText("errors", "Duplicate {0}");
			title = MessageFormat.format(title, name);
			setTitle(title);
		}
		
		CloneMapDialog(Frame f, String name, IMConnection conn)
		{
			super(f, null, name, conn);
			
			String title = GUIResources.getText("errors", "Duplicate {0}");
			title = MessageFormat.format(title, name);
			setTitle(title);
		}
		
		@Override
		protected void initPane(String name)
		{
			// The parent lays out the base pane first; the new rows are then inserted before its
			// last component.
			super.initPane(name);
			
			Container contentPane = getContentPane();
			
			Container panel = new Box(BoxLayout.LINE_AXIS);
			
			// The checkbox starts selected, so getAutoOpen returns true unless the user clears it.
			openImmediately = new JCheckBox(GUIResources.getText("button", "Enable duplicate map immediately"), true);
			openImmediately.setToolTipText(GUIResources.getText("tooltip", "Select to activate now"));
			panel.add(openImmediately);
			panel.add(Box.createHorizontalGlue());
			
			// Each insert uses the current count minus one, so both land just before the original
			// last component: a pane holding A, B, C becomes A, B, checkbox row, strut, C.
			contentPane.add(panel, contentPane.getComponentCount() - 1);
			contentPane.add(Box.createVerticalStrut(8), contentPane.getComponentCount() - 1);
			
			nameField.setToolTipText(GUIResources.getText("tooltip", "Enter name for map copy"));
		}
		
		protected JCheckBox openImmediately;
		
		
		
		public boolean getAutoOpen()
		{
			return openImmediately.isSelected();
		}
		
		
		
		@Override
		protected String getLabel()
		{
			return GUIResources.getText("label", "Duplicate Map:");
		}
		
		@Override
		protected String getErrorStatus()
		{
			return GUIResources.getText("errors", "Please choose a different name.");
		}
		
		@Override
		protected String getErrorTitle()
		{
			return GUIResources.getText("errors", "Illegal Map Name");
		}
		
		/**
		 * A name is valid exactly when checkFileName does not throw IllegalArgumentException. The
		 * exception message is kept in errMsg, which is cleared first so that a stale message
		 * never survives a later valid name.
		 */
		@Override
		protected boolean isValidName(String name)
		{
			boolean valid;
			errMsg = null;
			try
			{
				server.checkFileName(name, false);
				valid = true;
			}
			catch (IllegalArgumentException iae)
			{
				errMsg = iae.getMessage();
				valid = false;
			}
			return valid;
		}
	}
	
	
	
	/**
	 * Reports the outcome of a clone request: an OK reply shows nothing, and every other code sets
	 * a status and ends in a message dialog.
	 */
	private static class CloneListener implements KaliEventResponder
	{
		CloneListener(Component c)
		{
			comp = c;
		}
		
		private final Component comp;
		
		
		
		public void handleKaliResponse(KaliResponse evt)
		{
			int error = evt.getResponseCode();
			
			String status = null;
			String reason = null;
			String title = null;
			
			switch (error)
			{
				case HttpURLConnection.HTTP_OK:
					break;
				// Undefined and unimplemented codes get a two-line reason and their own title.
				case KaliResponse.UNDEFINED:
				case KaliResponse.UNIMPLEMENTED:
				{
					status = GUIResources.getText("errors", "Unable to duplicate map.");
					
					String line1 = GUIResources.getText("errors", "This feature is not implemented in this version of the InterMapper server software.");
					
					String line2 = GUIResources.getText("errors", "Please upgrade the server to {0} or later.");
					line2 = MessageFormat.format(line2, "4.5");
					
					reason = line1 + "\n" + line2;
					
					title = GUIResources.getText("errors", "Unimplemented Feature");
					
					break;
				}
				// These three codes share one access-denied status; the reason then falls back to
				// the response value.
				case HttpURLConnection.HTTP_UNAUTHORIZED:
				case HttpURLConnection.HTTP_NOT_FOUND:
				case HttpURLConnection.HTTP_BAD_METHOD:
				{
					status = GUIResources.getText("errors", "Access Denied");
					
					break;
				}
				case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
				{
					status = GUIResources.getText("errors", "Duplicate map name.");
					
					break;
				}
				// For code 408 the response value, when present, is split at the first CR or LF.
				// "Limit reached\nUpgrade license" gives status "Limit reached" and reason
				// "Upgrade license". A one-line value gets an empty reason, so it is not shown a
				// second time.
				case 408:
				{
					Object attr = evt.getValue();
					if (attr != null)
					{
						status = attr.toString();
						String[] pieces = status.split("[\r\n]", 2);
						if (pieces.length > 1)
						{
							status = pieces[0];
							reason = pieces[1];
						}
						else
							reason = "";
					}
					else
						status = GUIResources.getText("errors", "The server's license does not allow this action.");
					
					break;
				}
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
				{
					status = GUIResources.getText("errors", "Server Error");
					
					break;
				}
				default:
				{
					// Unexpected codes are also handed to the debug error handler before the
					// generic message is shown.
					KaliDebug.handleError(evt);
					
					status = GUIResources.getText("errors", "Uknown error occurred.");
					
					break;
				}
			}
			
			if (status != null)
			{
				// Cases that set no reason use the response value as the reason; this cast expects
				// that value to be a String or null.
				if (reason == null)
					reason = (String)evt.getValue();
				if (title == null)
					title = GUIResources.getText("errors", "Duplicate Error");
				
				OptionDialogFactory.showMessageDialog(SwingUtilities.windowForComponent(comp), status, reason, title, JOptionPane.OK_OPTION);
			}
		}
	}
}
