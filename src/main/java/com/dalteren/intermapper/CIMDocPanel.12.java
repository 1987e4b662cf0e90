package com.dalteren.intermapper;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.gui.swing.action.OptionPaneAction;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.BackgroundChangeEdit;
import com.dalteren.intermapper.graph.graph2d.edit.DeviceAddEdit;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.slp.ServiceURL;
import com.dalteren.util.NonBlockingSemaphore;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledEditorKit;

public final class CIMDocPanel extends DeviceListPane
implements	ItemListener, KaliEventListener, PropertyChangeListener, ActionListener
{
	protected static class DeviceListEntryIterator
	implements	java.util.Iterator<DeviceListEntry>
	{
		private final CIMDocPanel panel;
		private final boolean includeCollections;
		private final Iterator<Vertex2D> vertexIterator;
		private DeviceListEntry deviceInfo;
		
		DeviceListEntryIterator (Iterator<Vertex2D>  itr,
								 CIMDocPanel         p,
                                 boolean             collectionsToo)
		{
			vertexIterator = itr;
			panel = p;
			deviceInfo = null;
			includeCollections = collectionsToo;
		}
		
	 // --------------------------- INTERFACE java.util.Iterator<DeviceListEntry> ---------------------------
		
		public boolean hasNext ()
		{
			// Looks ahead and caches the next matching entry in deviceInfo, so repeated hasNext
			// calls do not advance the underlying iterator. Null vertices, vertices whose type is
			// not 0, collections (unless requested) and vertices yielding no entry are skipped.
			if ((deviceInfo == null) && (vertexIterator != null))
			{
				while(vertexIterator.hasNext() && (deviceInfo == null))
				{
					Vertex2D vertex = vertexIterator.next();
					if ((vertex != null) && (vertex.getType() == 0))
					{
						if (includeCollections || !vertex.isCollection())
						{
							DeviceListEntry info = getDeviceListEntry
										(vertex, panel.getDevicesView(), !panel.isIconView());
							if (info != null) deviceInfo = info;
						}
					}
				}
			}
			return (deviceInfo != null);
		}
		
		public DeviceListEntry next ()
		{
			// Returns the cached entry and clears the cache. When nothing is cached, it looks
			// ahead first and throws NoSuchElementException once the vertices are exhausted.
			DeviceListEntry nextElement = deviceInfo;
			
			if (nextElement == null)
			{
				if (!hasNext()) throw new NoSuchElementException
						("DeviceListEntryIterator out of bounds!");
				nextElement = deviceInfo;
			}
			deviceInfo = null;
			
			return nextElement;
		}
		
		public void remove ()
		{
			throw new UnsupportedOperationException
					("DeviceListEntryIterator does not support remove()");
		}
	}

	private static class IconViewDropListener implements DropTargetListener
	{
		protected final CIMDocPanel docPanel;
		
		/**
		 * A drop is accepted only while the panel and its map are enabled, the map is being
		 * edited, and the panel is not a detection map.
		 */
		protected /* overridable */ boolean isDropSupported ()
		{
			Map map = docPanel.getMap();
			
			return docPanel.isEnabled() && (map != null) &&
					map.isEnabled() && map.isEditing() &&
					!docPanel.isDetectionMap();
		}
		
		protected /* overridable */ boolean isDataFlavorSupported (DropTargetDragEvent e)
		{
			boolean flavorSupported = false;
			
			if (isDropSupported())
			{
				DataFlavor[] externalFlavors = getSupportedFlavors();
				for (int i = 0; !flavorSupported && (i < externalFlavors.length); i++)
				{
					flavorSupported = e.isDataFlavorSupported(externalFlavors[i]);
				}
			}
			
			return flavorSupported;
		}
		
		/**
		 * Converts the drop point into map coordinates, adding the map's scroll offset. Returns
		 * null when there is no enabled map or the panel is not in icon view.
		 */
		protected /* overridable */ Point getDropLocation (Component source, Point dropLocation)
		{
			Map map = docPanel.getMap();
			Point loc;
			
			if ((map != null) && map.isEnabled() && docPanel.isIconView())
			{
				if (source == null) source = docPanel.getCurrentViewport();
				loc = SwingUtilities.convertPoint(source, dropLocation, map);
				loc.translate(map.getOffsetX(), map.getOffsetY());
			}
			else loc = null;
			
			return loc;
		}

		private static class MapAdder implements Runnable, KaliEventResponder
		{
			private final NonBlockingSemaphore semaphore = new NonBlockingSemaphore();
			private final CIMDocPanel mapPanel;
			private final ServiceURL url;
			private final int x, y;
			private final String graphIDXML;
			
			private EditProbeDialog dialog;
			private String probeXML;
			private String serverHostName;
			
			private static class Initializer implements Runnable
			{
				private final MapAdder mapAdder;
				private final java.util.Map<Object,Object> parameters;
				
				Initializer (MapAdder adder, java.util.Map<Object,Object> params)
				{
					mapAdder = adder;
					parameters = params;
				}
				
				/**
				 * Dialog initialisation must run on the event dispatch thread, so calls from other
				 * threads are re-posted there.
				 */
				public void run ()
				{
					if (!SwingUtilities.isEventDispatchThread())
					{
						SwingUtilities.invokeLater(this);
					}
					else mapAdder.doInit(parameters);
				}
			}
			
			MapAdder (CIMDocPanel panel, ServiceURL url, int x, int y)
			{
				this.mapPanel = panel;
				final Map map = mapPanel.getMap();
				this.url = url;
				this.x = x;
				this.y = y;
				final IMConnection targetServer = panel.getServer();
				IMConnection sourceServer = IMConnectionFactory.getConnection(url);
				EditProbeDialog epDialog = null;
				java.util.Map<Object,Object> parameters = null;
				
				// Extra work happens only for a map on another server. The host name is fetched
				// only if that server is connected, and each pending task raises the semaphore
				// once.
				if (sourceServer != targetServer)
				{
					if ((sourceServer != null) && sourceServer.isConnected())
					{
						semaphore.increment();
						sourceServer.getProperty("serverhostname", this, true);
					}
					
					String value = url.getUser();
					// The probe dialog is prepared only when the URL carries a non-empty user
					// name, with parameters pre-filled from the URL.
					if ((value != null) && (value.length() > 0))
					{
						epDialog = EditProbeDialog.getInstance(mapPanel, targetServer);
						if (epDialog != null)
						{
							semaphore.increment();
							epDialog.init(map, null);

							// Set the username and password:
							parameters = new HashMap<>(6, 1.0f);
							parameters.put(new ProbeParameterData("Username"), value);
							
							value = url.getPass();
							if (value != null)
							{
								parameters.put(new ProbeParameterData("Password*"), value);
							}

							// Set the map name and graph ID:
							parameters.put(new ProbeParameterData("Map Name"), url.getPath());
							parameters.put(new ProbeParameterData("graphID/"), url.getParameter("MAPID"));
							
							epDialog.setMultipleEdits(false);
						}
					}
				}
				this.dialog = epDialog;
				
				StringBuilder buf = new StringBuilder(235);
				buf.append("<probedata id=\"com.dalteren.map.status\" port=\"" + url.getPort() + "\">");
				buf.append("<parameters>");
				
				// Map Name parameter:
				String value = url.getFile();
				if (value != null)
				{
					buf.append("<param name=\"Map Name\">").append(CUtils.escapeXML(value)).append("</param>");
				}
				
				// Username parameter:
				value = url.getUser();
				if (value != null)
				{
					buf.append("<param name=\"Username\">").append(CUtils.escapeXML(value)).append("</param>");
				}
				
				// graphID/ parameter:
				value = url.getParameter("MAPID");
				if (value != null)
				{
					value = CUtils.escapeXML(value);
					// 31 is the fixed markup length: 23 characters of opening tag plus 8 of
					// "</param>".
					StringBuilder gID = new StringBuilder(31 + value.length());
					gID.append("<param name=\"graphID/\">").append(value).append("</param>");
					graphIDXML = gID.toString();
					buf.append(graphIDXML);
				}
				else graphIDXML = null;
				
				// Password* parameter:
				value = url.getPass();
				if (value != null)
				{
					buf.append("<param name=\"Password*\">").append(CUtils.escapeXML(value)).append("</param>");
				}
				buf.append("</parameters>");
				
				buf.append("</probedata>");
				probeXML = new String(buf);
				
				if (epDialog != null)
				{
					epDialog.waitUntilReadyToShow(new Initializer(this, parameters));
				}
				else
				{
					if (SwingUtilities.isEventDispatchThread()) run();
					else SwingUtilities.invokeLater(this);
				}
			}
			
		// ------------------------------- INTERFACE Runnable ------------------------------
			
			public void run ()
			{
				// The semaphore counts pending work: the host-name request and the probe dialog.
				// Only when both have finished is the device added. Otherwise this method
				// re-queues itself until they have.
				if (semaphore.isClear())
				{
					if (this.probeXML != null)
					{
						addMapStatusDevice(this.probeXML);
					}
				}
				else if (dialog != null)
				{
					EditProbeDialog probeDialog = dialog;
					if (!probeDialog.isReadyToShow())
					{
						probeDialog.waitUntilReadyToShow(this);
					}
					else if (!SwingUtilities.isEventDispatchThread())
					{
						SwingUtilities.invokeLater(this);
					}
					else
					{
						// Cleared before the dialog is shown, so the recursive run below takes
						// another branch and cannot show the dialog a second time.
						dialog = null;
						Window win = SwingUtilities.windowForComponent(mapPanel);
						// The dialog's result replaces the XML built in the constructor. If it
						// yields null, no device is added.
						this.probeXML = probeDialog.show(win);
						win.toFront();
						probeDialog.dispose();
						semaphore.decrement();
						this.run();
					}
				}
				else
				{
					semaphore.waitUntilClear(this);
				}
			}
			
		// ------------------------- INTERFACE KaliEventResponder --------------------------
			
			public void handleKaliResponse (KaliResponse evt)
			{
				final int type = evt.getResponseCode();
				
				if (type == 200)
				{
					final Object value = evt.getValue();
					if (value instanceof String)
					{
						this.serverHostName = (String)value;
					}
				}
				// Decrements on every response code, including failures. Otherwise the semaphore
				// would never clear and the device would never be added.
				semaphore.decrement();
			}
			
			void doInit (java.util.Map<Object,Object> parameters)
			{
				if (dialog != null)
				{
					dialog.init("com.dalteren.map.status", url.getPort(), parameters);
					SwingUtilities.invokeLater(this);
				}
			}
			
			private void addMapStatusDevice (String xml)
			{
				if (xml != null)
				{
					Pattern p = Pattern.compile
							(".*<param name=\"graphID/\">[^<>]*</param>.*");
					Matcher m = p.matcher(xml);
					// The dialog's XML may lack the graphID/ parameter. If so, the copy saved in
					// graphIDXML is inserted before the last "</parameters>", since the greedy
					// (.+) matches up to the last occurrence.
					if (!m.matches())
					{
						xml = xml.replaceAll("(.+)(</parameters>.*)",	// Pattern
		                                     "$1" + this.graphIDXML +	// Replacement
		                                     "$2");
					}
					
					// Add the probe:
					Map map = mapPanel.getMap();
					DeviceAddEdit edit = new DeviceAddEdit(map, xml, x, y);
					
					final String address;
					final IMConnection probeServer = IMConnectionFactory.getConnection(url);
					if (mapPanel.getServer().equals(probeServer))
					{
						address = "127.0.0.1";
					}
					else if (this.serverHostName != null)
					{
						address = this.serverHostName;
					}
					else address = url.getAddress();
					edit.addDevice(address);

					// Only a significant edit is fired to the map.
					if (edit.isSignificant())
					{
						map.fireEdit(edit);
					}
				}
			}
		}

		private static class ImportBackgroundImageKaliListener implements KaliEventResponder
		{
			private final Map map;
			
			private ImportBackgroundImageKaliListener (Map map)
			{
				this.map = map;
			}
			
			public final void handleKaliResponse (KaliResponse evt)
			{
				int error = evt.getResponseCode();
				if (error != 200)
				{
					OptionDialogFactory.showMessageDialogLater(
							/* message */		GUIResources.getText("errors", "Unable to import icon."),
							/* messageStr */	(String)evt.getValue(),
							/* title */			GUIResources.getText("errors", "Icon Import Failed"),
							/* messageType */	JOptionPane.ERROR_MESSAGE
								);
				}
				else
				{
					map.fireEdit(new BackgroundChangeEdit(map, (String)evt.getValue()));
				}
			}
		}
	}
	
	protected static class KaliUpdateHandler implements Runnable
	{
		private final KaliEventListener listener;
		private final KaliUpdate update;
		
		KaliUpdateHandler (KaliEventListener listener, KaliUpdate update)
		{
			this.listener = listener;
			this.update = update;
		}
		
	 // ------------------------------- INTERFACE Runnable -------------------------------
		
		public void run ()
		{
			this.listener.handleKaliUpdate(this.update);
			// The update is disposed right after the listener handles it, so the listener must not
			// keep it for later use.
			this.update.dispose();
		}
	}

	private static class CloseListener implements KaliEventResponder, Runnable
	{
		final CIMDocPanel viewPanel;
		
		private CloseListener (CIMDocPanel p)
		{
			viewPanel = p;
		}
		
		public void handleKaliResponse (KaliResponse evt)
		{
			final int error = evt.getResponseCode();
			Map map = viewPanel.getMap();
			
			// 200 closes the window on the event thread after announcing "closed". 307 asks the
			// user whether to save first. 599 is ignored without any message.
			switch (error)
			{
				case 200:
				viewPanel.firePropertyChange("closed", null, null);
				SwingUtilities.invokeLater(this);
				break;
				
				case 307:
				WindowManager.showModalDialogLater
						(() -> verifyClose(evt.getValue()));
				break;
				
				case 401:
				case 402:
				case 404:
				case 405:
				case 406:
				{
					String name, title;
					if (map == null)
					{
						title = null;
						name = GUIResources.getText("errors", "this map");
					}
					else title = name = map.getName();
					
					String status = GUIResources.getText
							("errors", "Unable to close {0}.");
					OptionDialogFactory.showMessageDialogLater(
							/* parent */		viewPanel,
							/* message */		MessageFormat.format(status, name),
							/* messageStr */	(String)evt.getValue(),
							/* title */			title,
							/* messageType */	JOptionPane.ERROR_MESSAGE
										);
					break;
				}
				
				case 599:
				break;
				
				default:
				KaliDebug.handleError(evt);
				break;
			}
		}
		
	 // ------------------------------- INTERFACE Runnable -------------------------------
		
		public void run ()
		{
			// Disables the panel before telling the connection the map is closed, then hides and
			// disposes the window if there is one.
			final Map map = viewPanel.getMap();
			viewPanel.setEnabled(false);
			if (map != null)
			{
				final IMConnection connection = viewPanel.getServer();
				if (connection != null) connection.mapClosed(map);
			}
			final Window win = SwingUtilities.windowForComponent(viewPanel);
			if (win != null)
			{
				win.setVisible(false);
				win.dispose();
			}
		}
		
		private void verifyClose (Object verifyMsg)
		{
			Map map = viewPanel.getMap();
			if (map == null) return;
			
			String msg = (verifyMsg != null) ? verifyMsg.toString() : null;
			String status;
			String reason;
			
			if (msg != null)
			{
				// The first line of the server's message becomes the status and the rest the
				// reason. A message starting with a newline (index 0) is kept whole as the status.
				int index = msg.indexOf('\n', 0);
				if (index > 0)
				{
					status = msg.substring(0, index++);
					reason = msg.substring(index);
				}
				else
				{
					status = msg;
					reason = null;
				}
			}
			else
			{
				status = GUIResources.getText("errors", "Do you want to save changes to this map before closing?");
				reason = null;
			}
			
			Object cancel = GUIResources.getText("button", "Cancel");
			Object save = GUIResources.getText("button", "Save");
			Object kill = GUIResources.getText("button", "Don't Save");
			Object filler = Box.createHorizontalStrut(25);
			
			// Button order follows the platform. saveOption must stay the index of Save in each
			// array, because it selects the default button.
			Object[] options;
			int saveOption;
			if (CUtils.isMac)
			{
				options = new Object[] { save, cancel, filler, kill };
				saveOption = 0;
			}
			else
			{
				options = new Object[] { kill, filler, cancel, save };
				saveOption = 3;
			}
			
			Object errorMessage =
					OptionDialogFactory.constructMessageComponent(status, reason);

			JOptionPane pane =
					new JOptionPane(
							/* message */		errorMessage,
							/* messageType */	JOptionPane.WARNING_MESSAGE,
							/* optionType */	JOptionPane.DEFAULT_OPTION,
							/* icon */			null,
							/* options */		options,
							/* initialValue */	options[saveOption]
								);
			pane.setInitialValue(options[saveOption]);
			
			JDialog dialog = pane.createDialog(viewPanel, map.getName());
			CGenericDialog.setModality(dialog,
						CGenericDialog.DOCUMENT_MODAL, true);
			
			// Set up the Cmd-D key handling on the Mac:
			if (CUtils.isMac)
			{
				ActionMap actions = pane.getActionMap();
				InputMap input = pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
				
				// On the Mac, Cmd-D triggers Don't Save. The action is keyed by the button's
				// label.
				String label = kill.toString();
				actions.put(label, new OptionPaneAction(pane, dialog, kill));
				
				KeyStroke keystroke = KeyStroke.getKeyStroke
						(KeyEvent.VK_D, InputEvent.META_MASK);
				input.put(keystroke, label);
			}
			
			pane.selectInitialValue();

			dialog.setResizable(false);
			WindowPositioner.setLocationRelativeTo
					(SwingUtilities.windowForComponent(viewPanel), dialog);
			dialog.setVisible(true);

			// The chosen value is compared by identity with the option objects created above.
			Object selectedValue = pane.getValue();
			IMConnection connection = viewPanel.getServer();
			status = reason = null;

			if (selectedValue == save)
			{
				// Saving needs a live connection. Without one, an error is shown and the map stays
				// open.
				if ((connection != null) && connection.isConnected())
				{
					connection.saveMap(map.getID(), null, new SaveAndCloseListener(this));
				}
				else
				{
					status = GUIResources.getText
								("errors", "Could not save {0}.");
					status = MessageFormat.format(status, map.getName());
					reason = GUIResources.getText
							("errors", "The connection to the server was lost.");
				}
			}
			else if (selectedValue == kill)
			{
				// Don't Save on a disconnected server does nothing, so the map stays open.
				if ((connection != null) && connection.isConnected())
				{
					connection.killMap(map.getID(), new KillListener(this), true);
				}
			}

			if (status != null)
			{
				OptionDialogFactory.showMessageDialogLater(
							/* parent */		viewPanel,
							/* message */		status,
							/* messageStr */	reason,
							/* title */			map.getName(),
							/* messageType */	JOptionPane.ERROR_MESSAGE
									);
			}
			
			dialog.dispose();
			// Reset the text pane's EditorKit:
			if (errorMessage instanceof JEditorPane)
			{
				((JEditorPane)errorMessage).setEditorKit(new StyledEditorKit());
			}
					
			if (CUtils.isMac &&
				(CUtils.JAVA_VERSION_MAJOR == 4) &&
				(CUtils.JAVA_VERSION_MINOR == 2))
			{
				try { Thread.sleep(75L); } catch (InterruptedException exc) {}
			}
		}

		private static class KillListener implements KaliEventResponder
		{
			private final CloseListener closer;
			
			KillListener (CloseListener closer)
			{
				this.closer = closer;
			}
			
			public void handleKaliResponse (KaliResponse evt)
			{
				Map map = closer.viewPanel.getMap();
				
				if (map != null)
				{
					final int error = evt.getResponseCode();
					// 200, 401, 406 and 599 all close the window locally. 404, 405 and 500 show an
					// error and leave it open.
					switch (error)
					{
						case 200:
						case 401:
						case 406:
						case 599:
						{
							SwingUtilities.invokeLater(closer);
							break;
						}
						
						case 404:
						case 405:
						case 500:
						{
							String status = GUIResources.getText
									("errors", "Unable to close {0}.");
							OptionDialogFactory.showMessageDialogLater(closer.viewPanel,
										  MessageFormat.format(status, map.getName()),
										  (String)evt.getValue(), map.getName(),
										  JOptionPane.ERROR_MESSAGE);
							break;
						}
						
						default:
						{
							KaliDebug.handleError(evt);
							break;
						}
					}
				}
			}
		}
		
		private static class SaveAndCloseListener implements KaliEventResponder, Runnable
		{
			private final CloseListener closer;
			
			SaveAndCloseListener (CloseListener closer)
			{
				this.closer = closer;
			}
			
			public void handleKaliResponse (KaliResponse evt)
			{
				final CIMDocPanel viewPanel = closer.viewPanel;
				final Map map = viewPanel.getMap();
				if (map == null) return;
				
				int error = evt.getResponseCode();
				String title = null;
				
				switch (error)
				{
					// A successful save leads to a close request whose reply goes back to the
					// CloseListener. 307 asks the user for a new name.
					case 200:
					{
						SwingUtilities.invokeLater(new MapCloser(closer));
						return;
					}
					
					case 307:
					{
						SwingUtilities.invokeLater(this);
						return;
					}
					
					case 401:
					case 404:
					case 405:
					case 406:
					{
						break;
					}
					
					case 599:
					{
						return;
					}
					
					case 500:
					{
						title = GUIResources.getText
								("errors", "Server Error");
						break;
					}
					
					default:
					{
						KaliDebug.handleError(evt); 
						return;
					}
				}
				
				// Any failure other than 500 is reported under the "Access Denied" title.
				if (title == null) title = GUIResources.getText
						("errors", "Access Denied");
				
				String status = GUIResources.getText("errors", "Unable to save {0}.");
				
				OptionDialogFactory.showMessageDialogLater(
						/* parent */		viewPanel,
						/* message */		MessageFormat.format(status, map.getName()),
						/* messageStr */	(String)evt.getValue(),
						/* title */			title,
						/* messageType */	JOptionPane.ERROR_MESSAGE
							);
			}
			
			public void run ()
			{
				final CIMDocPanel viewPanel = closer.viewPanel;
				final Map map = viewPanel.getMap();
				if (map != null)
				{
					IMConnection server;
					boolean saved = false;
					
					// Repeats until a save request has been sent or the panel has no server.
					while (!saved && (null != (server = viewPanel.getServer()) ))
					{
						String name = JOptionPane.showInputDialog(
							/* parent */		viewPanel,
							/* message */		GUIResources.getText
														("label", "Save as:"),
							/* title */			GUIResources.getText
														("errors", "Save As"),
							/* messageType */	-1
									);
						
						if ((name != null) && server.isConnected())
						{
							saved = true;
							try
							{
								server.checkFileName(name, false);
								// This object is the responder, so a 307 reply to this save leads
								// to another name prompt.
								server.saveMap(map.getID(), name, this);
							}
							catch (IllegalArgumentException iae)
							{
								saved = false;
								
								CDebug.provideErrorFeedback(viewPanel);
								OptionDialogFactory.showMessageDialog(
										/* parent */		viewPanel,
										/* message */		GUIResources.getText(
															"errors", "Please choose a different name."),
										/* messageStr */	iae.getMessage(),
										/* title */			GUIResources.getText(
															"errors", "Illegal Map Name"),
										/* messageType */	JOptionPane.ERROR_MESSAGE
										);
							}
						}
					}
				}
			}
		}
		
		private static class MapCloser implements Runnable
		{
			private final CloseListener closer;
			
			MapCloser (CloseListener closer)
			{
				this.closer = closer;
			}
			
			public void run ()
			{
				Map map = closer.viewPanel.getMap();
				if (map != null)
				{
					IMConnection server = closer.viewPanel.getServer();
					// A close request is sent only while the server is connected. The reply is
					// handled by the original CloseListener.
					if ((server != null) && server.isConnected())
					{
						server.closeMap(map, closer);
					}
				}
			}
		}
	}

	protected static final class MapSelectionCombiner
	extends		SelectionCombiner
	implements	ChangeListener
	{
		MapSelectionCombiner (CIMDocPanel panel)
		{
			super(panel);
		}
		
	 // --------------------------- INTERFACE javax.swing.event.ChangeListener ---------------------------
		
		public void stateChanged (ChangeEvent e)
		{
			// Selection changes are forwarded only when events are not being ignored, the panel is
			// still available, and it is in icon view.
			if (!ignoreEvents)
			{
				final CIMDocPanel panel = (CIMDocPanel)panelRef.get();
				if ((panel != null) && panel.isIconView())
				{
					panel.fireSelectionChangedImpl();
				}
			}
		}
	}
}
