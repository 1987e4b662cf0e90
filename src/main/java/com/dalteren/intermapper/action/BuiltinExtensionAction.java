/*
 * Base for toolbar actions that open a built-in server extension on the current selection. The
 * action is enabled only while the connected server advertises a context whose extension ID
 * matches `extensionID`, and it re-checks this whenever the server's "serverextensions" property
 * changes. On trigger it gathers the selected device and network IDs and passes them to the
 * subclass's `openExtensionWindow`. The nested `ExtensionHandler` counts outstanding server
 * requests, one per listener constructed. Once every answer is in and none failed, it loads the
 * extension class, installs its component in the window and asks the server to run it. Failures
 * show a dialog and dispose the window.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.AddressData;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.ExtensionCache;
import com.dalteren.intermapper.ExtensionWindow;
import com.dalteren.intermapper.ext.ContextInfo;
import com.dalteren.intermapper.ext.DefaultBuiltinContext;
import com.dalteren.intermapper.ext.Extension;
import com.dalteren.intermapper.ext.ExtensionInfo;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.NonBlockingSemaphore;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;

public abstract class BuiltinExtensionAction extends ConnectionAction 
{
	protected final String extensionID;
	/**
	 * Registers for "serverextensions" changes only when the panel already has a server at
	 * construction time.
	 */
	public BuiltinExtensionAction(String name, String id, CIMDocPanel panel) 
	{
		super(name,panel);
		extensionID = id;
		IMConnection conn = panel.getServer();
		if (conn != null)
		{
			conn.addPropertyChangeListener("serverextensions",
				propertyChangeDelegate);
		}
	}
	
	public boolean supportsListView() 
	{
		return true;
	}
	
	/**
	 * A request to enable is honoured only if `getContextInfo` finds a matching context on the
	 * panel's current server, so the action stays disabled while disconnected.
	 */
	public void setEnabled(boolean b)
	{
		super.setEnabled(
			b && getContextInfo(extensionID,docPanel.getServer()) != null);
	}
	
	/**
	 * Only a missing server is checked here, not whether it is still connected. Enablement already
	 * depends on a connected server through `setEnabled`.
	 */
	public void actionPerformed(ActionEvent e) 
	{
		IMConnection connection = docPanel.getServer();
		if (connection != null)
		{
			List<Object> networkIDs = new LinkedList<Object>();
			List<Object> deviceIDs; 
			// Icon view splits the selected vertices into devices and networks. List view takes
			// device IDs from the panel and leaves `networkIDs` empty.
			if (docPanel.isIconView()) 
			{
				deviceIDs = new LinkedList<Object>();
				Vertex2D vertex = null;
				Iterator<Vertex2D> itr = docPanel.getSelectedVertices();
				while(itr.hasNext()) 
				{
					vertex = itr.next();
					if (vertex != null)
					{
						// type 0 is a device, anything else is treated as a network
						if (vertex.getType() == Vertex2D.DEVICE)
						{
							deviceIDs.add(vertex.getID());
						} else {
							networkIDs.add(vertex.getID());
						}
					} 
				}
			} else {
				deviceIDs = docPanel.getSelectedDeviceIDs();
			}
			openExtensionWindow(deviceIDs,networkIDs,map.getID(),connection,
				map.getWindowAncestor());
		} else {
			OptionDialogFactory.showMessageDialog(map.getWindowAncestor(),
				GUIResources.getText("errors","Could not load Server Extension."),
				GUIResources.getText("errors","Not connected to an InterMapper Server."), 
				GUIResources.getText("errors","Extension Error"),0);
		}
	}
	
	public void propertyChange(PropertyChangeEvent evt)
	{
		String type = evt.getPropertyName();
		if ("serverextensions".equalsIgnoreCase(type)) 
		{
			// Re-runs the enablement test against the new extension list, and requires a map as
			// well.
			setEnabled(getMap() != null);
		} else {
			super.propertyChange(evt);
		}
	}
	
	protected boolean isDocumentModal()
	{
		return true;
	}
	
	protected abstract void openExtensionWindow(List<?> deviceIDs, List<?> networkIDs, 
		Object mapID, IMConnection connection, Window window);
	
	/**
	 * Returns the first context, across every extension and each of its contexts, whose extension
	 * ID equals `extID` ignoring case. It returns null when `extID` or `server` is null, the
	 * server is disconnected or nothing matches.
	 */
	public static ContextInfo getContextInfo( String extID, 
		IMConnection server ) 
	{
		ContextInfo ctxt = null;
		if (extID != null && server != null && server.isConnected()) 
		{
			List<ExtensionInfo> extensions = server.getExtensions();
			Iterator<ExtensionInfo> itr = extensions.iterator();
			// Both loops test `ctxt == null`, so the search stops at the first match.
			while (ctxt == null && itr.hasNext()) 
			{
				ExtensionInfo info = itr.next();
				if (info != null) 
				{
					Iterator<ContextInfo> contextItr = info.getContexts();
					while (ctxt == null && contextItr.hasNext()) 
					{
						ContextInfo contextInfo = contextItr.next();
						if (contextInfo != null &&
							extID.equalsIgnoreCase(contextInfo.getExtensionID())) 
						{
							ctxt = contextInfo;
						}
					}
				}
			}
		}
		return ctxt;
	}
	
	/**
	 * Collects one batch of addresses returned as a list of `AddressData` and reports it to the
	 * shared handler.
	 */
	protected static class AddressDataListener implements KaliEventListener
	{
		private final ExtensionHandler extHandler;
		private final Window window;
		private final IMConnection connection;
		private final int type;
		
		public AddressDataListener(int attrType, IMConnection connection, Window w, ExtensionHandler handler) 
		{
			this.connection = connection;
			extHandler = handler;
			window = w;
			type = attrType;
			// Counting the request here means every listener must be built before any response can
			// arrive. The handler starts loading as soon as the count returns to clear.
			handler.addRequest(type);
		}
		
		public void handleKaliResponse(KaliResponse evt)
		{
			// The "addressdata" tag parser is removed once the answer arrives, but only while the
			// connection is up.
			if (connection != null && connection.isConnected())
				connection.removeTagParser("addressdata");
			boolean notOK = true;
			int error = evt.getResponseCode();
			List<String> addresses = new LinkedList<String>();
			if (error == KaliResponse.OK)
			{
				// On success, each element of the list is taken as `AddressData`, and only its
				// address string is kept.
				List<?> values = (List)evt.getValue();
				Iterator<?> itr = values.iterator();
				while (itr.hasNext())
				{
					AddressData addressData = (AddressData)itr.next();
					addresses.add(addressData.address);
				}
				notOK = false;
			} else {
				String title, msg;
				String status = GUIResources.getText("errors","Unable to use extension.");
				// UNIMPLEMENTED is reported as an obsolete server. Any other failure is shown as
				// access denied, with the response value as the message text.
				if (error == KaliResponse.UNIMPLEMENTED)
				{
					title = GUIResources.getText("errors","Obsolete Server");
					msg = GUIResources.getText("errors","You must upgrade to a newer version of InterMapper" +
						"\nin order to use this Server Extension.");
				} else {
					title = GUIResources.getText("errors","Access Denied");
					msg = (String)evt.getValue();
				}
				OptionDialogFactory.showMessageDialog(window,status,msg,title,
					0);
			}
			// Always reports back, even after an error, so the handler's count still reaches
			// clear. The third argument is true on failure.
			extHandler.gotResponse(type,addresses,notOK);
		}
		
		public void handleKaliUpdate(KaliUpdate evt)
		{}
	}
	
	/**
	 * Like `AddressDataListener`, but the server answers with a single string holding one address
	 * per line.
	 */
	protected static class AttributeListener implements KaliEventListener
	{
		protected final ExtensionHandler extHandler;
		protected final Window window;
		protected final int type;
		
		public AttributeListener(int attrType, IMConnection connection, Window w, ExtensionHandler handler) 
		{
			type = attrType;
			extHandler = handler;
			window = w;
			handler.addRequest(type);
		}
		
		public void handleKaliResponse(KaliResponse evt)
		{
			boolean notOK = true;
			int error = evt.getResponseCode();
			List<String> addresses = new LinkedList<String>();
			if (error == KaliResponse.OK)
			{
				String value = (String)evt.getValue();
				if (value != null)
				{
					String[] addrList = value.split("[\r\n]+");
					for (String element : addrList)
					{
						addresses.add(element);
					}
				}
				notOK = false;
			} else {
				String title = null;
				String msg = null;
				String status = GUIResources.getText("errors","Unable to use extension.");
				// BAD_PARAMETER is treated the same as UNIMPLEMENTED, as an obsolete server. Every
				// other error code falls through to the access-denied defaults below.
				switch (error)
				{
					case KaliResponse.BAD_PARAMETER:
					case KaliResponse.UNIMPLEMENTED:
					{
						title = GUIResources.getText("errors","Obsolete Server");
						msg = GUIResources.getText("errors","You must upgrade to a newer version of InterMapper" +
							"\nin order to use this Server Extension.");
						break;
					}
				}
				if (title == null)
					title = GUIResources.getText("errors","Access Denied");
				if (msg == null)
					msg = (String)evt.getValue();
				OptionDialogFactory.showMessageDialog(window,status,msg,title,
					0);
			}
			extHandler.gotResponse(type,addresses,notOK);
		}
		
		public void handleKaliUpdate(KaliUpdate evt)
		{}
	}
	
	/**
	 * Coordinates one extension launch. It counts outstanding attribute requests, loads the
	 * extension class when all have answered and runs it on the server. It also watches its window
	 * so a close can cancel the launch.
	 */
	protected static class ExtensionHandler extends WindowAdapter 
		implements ExtensionCache.ExtensionLoadListener, KaliEventListener
	{
		/**
		 * Request-type tags passed as `attrType` to the listeners.
		 */
		public static final int DEVICE_ADDRESS_LIST = 0;
		public static final int NETWORK_SUBNET_LIST = 1;
		/**
		 * Holds the number of requests still awaiting an answer. It is incremented by `addRequest`
		 * and decremented by `gotResponse`.
		 */
		protected final NonBlockingSemaphore semaphore = new NonBlockingSemaphore();
		protected final DefaultBuiltinContext context;
		protected final ExtensionWindow extWindow;
		protected final IMConnection connection;
		protected final String extensionClass;
		/**
		 * Set when the user closes the window. It is checked before loading and again when the
		 * load finishes.
		 */
		protected boolean cancelled = false;
		/**
		 * Sticky: one failed response keeps every later response in the same launch from being
		 * parsed or loading the extension.
		 */
		protected boolean abort = false;
		
		public ExtensionHandler(IMConnection connection, ExtensionWindow w, 
			DefaultBuiltinContext ctxt, String className)
		{
			this.connection = connection;
			context = ctxt;
			extWindow = w;
			extensionClass = className;
			extWindow.addWindowListener(this);
		}
		
		public void addRequest(int type)
		{
			semaphore.increment();
		}
		
		/**
		 * The decrement and the clear test share one lock, so only the call that empties the count
		 * sees `isDone` as true. For example, with two requests the first call sees 1 left and the
		 * second sees clear.
		 */
		public void gotResponse(int type, List<?> responseValues, 
			boolean error)
		{
			boolean isDone;
			synchronized(semaphore)
			{
				semaphore.decrement();
				isDone = semaphore.isClear();
			}
			abort |= error;
			if (!abort)
			{
				parseResponseValues(type,responseValues);
				if (isDone && !isCancelled()) 
				{
					ExtensionCache.loadExtension(connection,context.getExtensionID(),
						extensionClass,this);
				} 
			} else {
				// On failure, the window is torn down only when the last outstanding response has
				// arrived. This lets the remaining listeners still report back first.
				if (isDone && extWindow != null)
				{
					extWindow.setStatus(GUIResources.getText("errors",
						"Unable to get information from InterMapper to run extension."));
					EventQueue.invokeLater(new WindowDisposer(extWindow));
				}
			}
		}
		
		/**
		 * Callback from `ExtensionCache`. A non-null `ext` means success. Otherwise `loadError`
		 * may explain the failure, and a null for both is reported as "extension not found".
		 */
		public void extensionLoaded(Extension ext, 
			ExtensionCache.ExtensionLoadException loadError)
		{
			String status = null;
			String reason = null;
			Throwable error = loadError;
			String defaultErrorMsg = GUIResources.getText("errors","Could not load Server Extension.");
			if (connection != null && connection.isConnected())
			{
				if (ext != null)
				{
					if (isCancelled()) 
					{
						ext.stop();
					} else {
						JComponent comp = ext.getComponent(context);
						extWindow.setContentPane(comp);
						extWindow.setExtension(ext);
						CDebug.info("Extension",context.toString());
						// This handler is also the listener for the run request, so
						// `handleKaliResponse` below sees the server's answer.
						connection.runExtension(context.getExtensionID(), ext, 
							this);
					}
				} else if (loadError != null) {
					status = loadError.getMessage();
					reason = loadError.getReason();
					// Logs the underlying cause rather than the wrapper exception.
					error = loadError.getCause();
				} else {
					status = defaultErrorMsg;
					reason = 
						GUIResources.getText("errors","Server Extension {0} not found.");
					// Fills {0} in the localized text with the extension ID.
					reason = MessageFormat.format(reason,context.getExtensionID());
				}
			} else {
				status = defaultErrorMsg;
				reason = 
					GUIResources.getText("errors","Not connected to an InterMapper Server.");
			}
			// A non-null status marks every failure path. The window then shows the status and is
			// disposed on the event thread.
			if (status != null)
			{
				OptionDialogFactory.showMessageDialog(extWindow,status,reason,
					GUIResources.getText("errors","Server Extension Error"),
					0);
				if (error != null)
				{
					CDebug.error("Extension",status+"\n"+reason,error);
				}
				if (extWindow != null)
				{
					extWindow.setStatus(status);
					EventQueue.invokeLater(new WindowDisposer(extWindow));
				}
			}
		}
		
		public void windowClosing(WindowEvent e)
		{
			cancelled = true;
		}
		
		public void handleKaliResponse(KaliResponse evt)
		{
			int response = evt.getResponseCode();
			// Both OK and OK_MESSAGE count as a successful start. Any other code closes the
			// window.
			if (response != KaliResponse.OK && response != KaliResponse.OK_MESSAGE && extWindow != null)
			{
				extWindow.setStatus(
					GUIResources.getText("errors","Unable to start extension."));
				EventQueue.invokeLater(new WindowDisposer(extWindow));
			}
		}
		
		public void handleKaliUpdate(KaliUpdate evt)
		{}
		
		protected boolean isCancelled()
		{
			return cancelled;
		}
		
		/**
		 * The request type is not used here. Every value is added to the context as an address
		 * string.
		 */
		protected void parseResponseValues(int type, List<?> responseValues)
		{
			if (responseValues != null)
			{
				Iterator<?> itr = responseValues.iterator();
				while (itr.hasNext())
				{
					context.addAddress((String)itr.next());
				}
			}
		}
	}
	
	/**
	 * Hides and then disposes a window. It is posted with `invokeLater` so the teardown runs on
	 * the AWT event thread.
	 */
	private static class WindowDisposer implements Runnable
	{
		private final Window win;
		
		WindowDisposer(Window w)
		{
			win = w; 
		}
		
		public void run()
		{
			if (win != null)
			{
				win.setVisible(false);
				win.dispose();
			}
		}
	}
}
