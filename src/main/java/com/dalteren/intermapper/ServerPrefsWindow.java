/*
 * Keeps one non-modal settings window per server connection in a static map, creating it on first
 * request and reusing it afterwards with the latest notifier arguments. On OK, saveChanges
 * validates every pane, sends each changed key to the server with a per-key response listener, and
 * records which panes changed. Dispose then reports those panes to the change listener and starts
 * a closer. The closer polls once a second and calls closeServerSettings only after every sent
 * property has answered, no pane has outstanding responses, and no new window has been opened for
 * the same connection. Closing the window with unsaved changes asks whether to save, discard or
 * cancel.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.action.OptionPaneAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.AbstractPrefsWindow;
import com.dalteren.intermapper.prefs.NotificationListPane;
import com.dalteren.intermapper.prefs.OnDemandSettingsWindow;
import com.dalteren.intermapper.prefs.PrefPaneListEntry;
import com.dalteren.intermapper.prefs.PreferencePane;
import com.dalteren.intermapper.prefs.VertexDefaultsPane;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.prefs.Preferences;

import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 *	This class is used to make the Preference window for a specific server.
 */
public final class ServerPrefsWindow
	extends OnDemandSettingsWindow
{
	/**
	 * Shown in place of OK and Cancel while the visible pane applies its changes immediately.
	 */
	private final JLabel immediateWarning;
	/**
	 * Created on the first dispose only, so later dispose calls do not start a second polling
	 * timer.
	 */
	private ServerSettingsCloser closer;
	/**
	 * Replaced on each save that sends changes and null until then; the closer counts a null
	 * factory as zero pending listeners.
	 */
	private SetPropertyListenerFactory listenerFactory;
	/**
	 * When true, the close listener skips the unsaved-changes prompt and closes at once.
	 */
	private boolean closed;
	private boolean forLinkNotifiers = false;

	private NotificationListEntry initialNotifier = null;
	/**
	 * Set the first time the notifier list pane is shown, so later requests for this window can
	 * pass a new notifier straight to it.
	 */
	private NotificationListPane savedNotifyPane = null;
	/**
	 * Display names of panes whose changes were sent by the last save, consumed and cleared by
	 * dispose.
	 */
	private List<String> changedPaneList = new ArrayList<>();

	/**
	 * Every access is synchronized on the map itself, including the closer's lookup on the timer
	 * thread.
	 */
	private static final java.util.Map<IMConnection, ServerPrefsWindow> INSTANCE_MAP = new HashMap<>(4);

	/**
	 * Returns the existing window for the connection, or builds and registers a new one; the
	 * lookup and the insert share one lock, so two callers cannot create two windows for one
	 * connection. A reused window takes the new flag and notifier, which apply the next time the
	 * notifier pane is shown.
	 */
	public static ServerPrefsWindow getServerSettingsWindow(final IMConnection connection, final boolean forLinkNotifiers,
		final NotificationListEntry notifier)
	{
		final ServerPrefsWindow w;
		synchronized (INSTANCE_MAP)
		{
			w = INSTANCE_MAP.get(connection);
			if (w == null)
			{
				ServerPrefsWindow nw = new ServerPrefsWindow(connection, forLinkNotifiers, notifier);
				INSTANCE_MAP.put(connection, nw);
				return nw;
			}
			else
			{
				w.forLinkNotifiers = forLinkNotifiers;
				w.initialNotifier = notifier;
				// If the pane has been visited once, then we have a "NotificationListPane" object, so update it now.
				if (w.savedNotifyPane != null && notifier != null)
				{
					w.savedNotifyPane.setKnownNotifer(notifier);
				}
				return w;
			}
		}
	}

	/**
	 * Snapshots the windows under the lock and disposes them outside it, because each dispose
	 * takes the same lock to remove itself. Windows are disposed directly, so no unsaved-changes
	 * prompt is shown.
	 */
	public static void closeAllInstances()
	{
		final ServerPrefsWindow[] windows;
		synchronized (INSTANCE_MAP)
		{
			// make an array, so we can modify the instance map via dispose() calls
			windows = INSTANCE_MAP.values().toArray(new ServerPrefsWindow[INSTANCE_MAP.size()]);
		}
		for (ServerPrefsWindow w : windows)
		{
			if (w != null)
			{
				w.closed = true;
				w.setVisible(false);
				w.dispose();
			}
		}
	}

	/**
	 * The root of the parent is tried first and the component's own root only if that fails, for
	 * example when the component is not yet attached. A root that is not a prefs window is
	 * ignored, and any exception is swallowed.
	 */
	public static void enableFrameWindowButton(final Container compParent, final Component comp, final String btnName, final boolean enable)
	{
		// Find the enclosing prefs window of the component and, if found,
		// enable or disable the named button on it.
		try
		{
			Component _frameWindow = null;
			if (compParent!=null) {
				_frameWindow = SwingUtilities.getRoot(compParent);
			}
			if (_frameWindow==null) {
				_frameWindow = SwingUtilities.getRoot(comp);
			}
			if ((_frameWindow!=null) && (_frameWindow instanceof AbstractPrefsWindow)) {
				AbstractPrefsWindow frameWindow = (AbstractPrefsWindow)_frameWindow;
				frameWindow.enableButton(btnName, enable);
			}
		}
		catch(Exception ex) {
			// do nothing
		}
	}

	private ServerPrefsWindow(final IMConnection connection, final boolean bForLinkNotifiers, final NotificationListEntry notifier)
	{
		super(null, constructTitle(connection), connection, null);
		forLinkNotifiers = bForLinkNotifiers;
		initialNotifier = notifier;
		
		setModal(false);
		// Closing goes through CloseListener, which may keep the window open when the user cancels
		// or a save fails.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		immediateWarning = new JLabel(GUIResources.getText("label",
								"Changes take effect immediately."));
		Font f = immediateWarning.getFont().deriveFont(Font.ITALIC);
		immediateWarning.setFont(f);
		final Container controlPane = cancel.getParent();
		final Component [] controls = controlPane.getComponents();

		// Try to get immediate warning prior to OK and Cancel buttons
		int i = 0;
		for (; i < controls.length; ++i)
		{
			if (cancel == controls[i])
			{
				break;
			}
		}
		// The label goes in at Cancel's index, just before Cancel; if Cancel is not among the
		// controls, -1 makes add append it at the end.
		if (i >= controls.length || cancel != controls[i]) { i = -1; }

		controlPane.add(immediateWarning, i);
		immediateWarning.setVisible(false);

		final LayoutManager layout = controlPane.getLayout();
		// Hide mode 0 makes MigLayout keep OK's space when it is hidden, so the button row does
		// not reflow when an immediate pane hides the buttons.
		if (layout instanceof MigLayout)
		{
			Object okConstraints = ((MigLayout)layout).getComponentConstraints(ok);
			if (okConstraints instanceof CC)
			{
				CC okCC = (CC)okConstraints;
				okCC.setHideMode(0);
			}
			else if (okConstraints != null)
			{
				((MigLayout)layout).setComponentConstraints(ok, "hidemode 0, " + okConstraints);
			}
		}

		initWindow();
		WindowPositioner.placeNewWindow(this);
		setResizable(false);
		prefNodes.requestFocusInWindow();
	}

	/**
	 * Removes the window from the map before anything else, so a later request builds a fresh
	 * window and the closer sees that no window is open.
	 */
	public @Override void dispose()
	{
		synchronized (INSTANCE_MAP)
		{
			INSTANCE_MAP.remove(getConnection());
		}
		final PreferencePane[] panesArray = getPrefPanes();
		final IMConnection serverConnection = getConnection();
		if (changedPaneList != null && !changedPaneList.isEmpty() && prefChangeListener != null)
		{
			// With no externally requested pane every changed pane is reported; otherwise only
			// that pane is reported, and only if it changed.
			if (externSelectedPref == null || externSelectedPref.isBlank())
			{
				// Fire off pane changed events for all panes that were changed.
				for (String paneName: changedPaneList)
					prefChangeListener.paneChanged(paneName);
			}
			else
			{
				// Only inform the external caller about the pane they wanted opened.
				// Ignore other pane changes as too unexpected.
				if (changedPaneList.contains(externSelectedPref))
					prefChangeListener.paneChanged(externSelectedPref);
			}
		}
		// Cleared so a second dispose call does not report the same panes again.
		changedPaneList.clear();
		super.dispose();
		if (closer == null)
		{
			// Takes the panes and the listener factory from the last save, so the closer can wait
			// for their server responses after the window is gone.
			closer = new ServerSettingsCloser(panesArray, serverConnection, listenerFactory);
		}
	}

	/**
	 * closed is true while the base class handles the button, and afterwards true only if the
	 * window ended up hidden, so a window still showing, for example after a failed save, prompts
	 * again on close.
	 */
	public final void actionPerformed(final ActionEvent evt)
	{
		closed = true;
		super.actionPerformed(evt);
		closed = !isVisible();
	}

	/**
	 * Builds the preference node path for window bounds from the old-style title plus the server
	 * hash. If that exceeds 80 characters, the node name limit of java.util.prefs, it falls back
	 * to "stg" plus the hash when the hash has at most 77 characters, keeping the total at 80 or
	 * less; otherwise it uses a fixed name. For example, a 50-character title plus a 40-character
	 * hash gives 90, so the key becomes "stg" plus the hash, 43 characters.
	 */
	public final String getKey()
	{
		final IMConnection server = getConnection();
		String key;
		if (server != null)
		{
			String serverHash = server.getHashString();
			key = constructOldTitle(server) + serverHash;
			if (key.length() > 80) {
				if (serverHash.length() <= 77) {
					key = "stg" + serverHash;
				} else {
					key = "Server Settings";
				}
			}
		}
		else
		{
			key = getTitle();
		}
		String newkey = CUtils.escapePreferenceNode(key);
		return "windows/" + newkey;
	}

	/**
	 *	Initialize the node of the given Preferences object.
	 *	<p>
	 *	This is called to transfer stored data from the preference object
	 *	to this object.
	 *	</p>
	 *
	 *	@param prefs	The Preferences object to be initialized from.
	 *
	 *	@see		#save
	 *
	 *	@return		True if preferences modified; else false.
	 */
	public boolean init(final Preferences prefs)
	{
		super.init(prefs);
		// Size is read before stored bounds are restored, so a stored size can only grow the
		// window: stored 300x200 against a built 420x360 gives 420x360.
		final Dimension minSize = getSize();
		WindowPositioner.initWindowBounds(prefs, this);
		final Dimension size = getSize();
		if (size.width < minSize.width)
		{
			size.width = minSize.width;
		}
		if (size.height < minSize.height)
		{
			size.height = minSize.height;
		}
		setSize(size);
		return true;
	}

	public void save(final Preferences prefs)
	{
		WindowPositioner.storeTimestamp(prefs);
		savePanes(prefs);
	}

	protected String getPaneListResourcePath()
	{
		return "com/dalteren/resource/preferences";
	}

	/**
	 * Validation stops at the first invalid pane, which is shown with a warning; nothing is sent
	 * then, not even earlier panes' changes, because sending happens after the loop. Changes are
	 * grouped by the pane's list label, falling back to its own name. Returns true even when there
	 * is no connection to send to.
	 */
	protected boolean saveChanges()
	{
		final PreferencePane [] prefPanes = getPrefPanes();
		final java.util.Map<String,java.util.Map<String,Object>> prefChanges = new HashMap<>(prefPanes.length);
		changedPaneList.clear();
		
		for (PreferencePane pref: prefPanes)
		{
			String errMsg = pref.validateData();
			if (errMsg != null)
			{
				getToolkit().beep();
				Object message = GUIResources.getText("errors", "Invalid data entered for the {0} preference:");
				message = MessageFormat.format((String)message, pref.getName());
				OptionDialogFactory.showMessageDialogLater((String) message,
					errMsg, GUIResources.getText("errors", "Invalid Data"), JOptionPane.WARNING_MESSAGE);
				showPref(pref.getName());
				return false;
			}
			final java.util.Map<String,Object> changes = pref.getChanges(true);
			if (changes != null && !changes.isEmpty())
			{
				String prefName = pref.getName();
				PrefPaneListEntry node = findPaneByName(prefName);
				String name = node != null? node.toString() : prefName;
				prefChanges.put(name, changes);
				// Stash away the node name in the changedPaneList to fire off a paneChanged
				// event later for each. We'll do this after we've actually completed the changes.
				changedPaneList.add(name);
			}
		}
		if (!prefChanges.isEmpty())
		{
			final IMConnection c = getConnection();
			if (c != null)
			{
				// A fresh factory per save; its count starts at one for the send loop itself and
				// each key adds one, and doneSending removes the extra, so responses arriving
				// mid-loop cannot bring it to zero early.
				listenerFactory = new SetPropertyListenerFactory();
				for (java.util.Map.Entry<String,java.util.Map<String,Object>> entry: prefChanges.entrySet())
				{
					String name = entry.getKey();
					for (java.util.Map.Entry<String,Object> e: entry.getValue().entrySet())
					{
						String key = e.getKey();
						Object value = e.getValue();
						final KaliEventListener listener = listenerFactory.getListener(key, name);
						c.setProperty(key, String.valueOf(value), listener);
					}
				}
				listenerFactory.doneSending();
			}
		}
		return true;
	}

	protected Component createPane(final String paneName, final Class<?> paneClass)
		throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
	{
		// Each pane class needs a public constructor taking an IMConnection; reflection failures
		// propagate to the caller.
		return (Component)paneClass.getConstructor(IMConnection.class).newInstance(getConnection());
	}

	protected final void showingPref(final Component comp)
	{
		final boolean immediate;
		if (comp instanceof PreferencePane)
		{
			PreferencePane prefPane = (PreferencePane)comp;
			// The notifier list pane is recognised by a case-insensitive name match and its type;
			// it is kept and given the current link flag and, if set, the initial notifier.
			if (prefPane.getName().equalsIgnoreCase("Notifier List") && prefPane instanceof NotificationListPane)
			{
				savedNotifyPane = (NotificationListPane)prefPane;
				savedNotifyPane.setForLinkNotifiers(forLinkNotifiers);
				if (initialNotifier != null)
				{
					savedNotifyPane.setKnownNotifer(initialNotifier);
				}
			}
			immediate = ((PreferencePane)comp).updateImmediately();
		}
		else
		{
			immediate = false;
		}
		final boolean showButtons = !immediate;
		ok.setVisible(showButtons);
		cancel.setVisible(showButtons);
		if (immediateWarning != null) { immediateWarning.setVisible(immediate); }

		// isShowing is false while the window itself is hidden, so no default button is set until
		// the window is on screen.
		final JButton defaultButton = ok.isShowing() ? ok : null;
		getRootPane().setDefaultButton(defaultButton);
	}

	protected WindowListener createCloseListener()
	{
		return new CloseListener();
	}

	private static String constructTitle(final IMConnection connection)
	{
		final String title;
		if (connection != null)
		{
			title = MessageFormat.format(GUIResources.getText("title",
									"{0} Server Settings"), connection.getName());
		}
		else
		{
			title = GUIResources.getText("title",
									"Server Settings");
		}
		return title;
	}

	/**
	 * Used only for the preference key, so stored window bounds stay tied to this title form
	 * rather than the displayed one.
	 */
	private static String constructOldTitle(final IMConnection connection)
	{
		final String title;
		if (connection != null)
		{
			title = MessageFormat.format(GUIResources.getText("title",
									"{0} Settings"), connection.getName());
		}
		else
		{
			title = GUIResources.getText("title",
									"Server Settings");
		}
		return title;
	}

	/**
	 * Polls every second on a Swing timer after the window is disposed, delaying
	 * closeServerSettings until all replies to the last save have arrived.
	 */
	private static final class ServerSettingsCloser
		implements ActionListener
	{
		private final javax.swing.Timer timer;
		private final PreferencePane[] panes;
		private final SetPropertyListenerFactory listenerFactory;
		private IMConnection connection;

		private ServerSettingsCloser(final PreferencePane[] panes, final IMConnection connection,
			final SetPropertyListenerFactory listenerFactory)
		{
			this.panes = panes;
			this.connection = connection;
			this.listenerFactory = listenerFactory;

			timer = new javax.swing.Timer(1000, this);
			timer.start();
		}

		public final void actionPerformed(final ActionEvent e)
		{
			if (connection != null && connection.isConnected())
			{
				// Pending property responses take priority; panes are asked for outstanding
				// responses only when none are pending. With two pending, this tick logs and the
				// next tick checks again.
				final int numListeners = listenerFactory != null ?
					listenerFactory.numListeners : 0;
				int responses = numListeners;
				PreferencePane firstOutstandingPane = null;
				if (responses == 0)
				{
					for (PreferencePane p: panes)
					{
						if ((responses = p.outstandingResponses()) > 0)
						{
							firstOutstandingPane = p;
							break;
						}
					}
				}
				if (responses <= 0)
				{
					// If a window for this connection has been reopened meanwhile, the server
					// settings stay open; the timer stops either way.
					synchronized (ServerPrefsWindow.INSTANCE_MAP)
					{
						// If we have re-opened the server settings since we quit, then don't close the connection.
						final ServerPrefsWindow w =
							ServerPrefsWindow.INSTANCE_MAP.get(connection);
						if (w == null) { connection.closeServerSettings(); }
					}
					timer.stop();
					connection = null;
				}
				else
				{
					CDebug.info("ServerPrefs", "Not closing Server Settings due to " + numListeners +
						" listeners waiting for " + responses + " responses.\nFirst outstanding pane found: " + firstOutstandingPane);
				}
			}
			else
			{
				// Apparently our connection died. Close up shop.
				timer.stop();
			}
		}
	}

	private class CloseListener
		extends WindowAdapter
	{
		public void windowClosing(final WindowEvent evt)
		{
			// A close from the OK or Cancel handling, or after a completed close, skips the
			// prompt.
			if (!closed)
			{
				boolean foundChange = false;
				final StringBuilder changeText = new StringBuilder(300);
				// Collects the changed panes' list labels, comma separated, for the prompt text.
				for (PreferencePane pref: getPrefPanes())
				{
					final java.util.Map<String,Object> changes = pref.getChanges(false);
					if (changes != null && !changes.isEmpty())
					{
						if (changeText.length() > 0) { changeText.append(", "); }
						PrefPaneListEntry node = findPaneByName(pref.getName());
						String name = node != null ? node.toString() : pref.getName();
						changeText.append(name);
						foundChange = true;
					}
				}

				if (foundChange)
				{
					Object save = GUIResources.getText("button", "Save");
					Object cancelChoice = GUIResources.getText("button", "Cancel");
					Object kill = GUIResources.getText("button", "Don't Save");

					Object [] options;
					// On Mac the Don't Save choice is set apart by a 16-pixel strut and also bound
					// to Command-D.
					if (CUtils.isMac)
					{
						options = new Object [] { save, cancelChoice,
							Box.createHorizontalStrut(16), kill };
					}
					else
					{
						options = new Object [] { save, kill, cancelChoice };
					}

					final Object errorMessage = OptionDialogFactory.constructMessageComponent(
						GUIResources.getText("label",
													"The following settings have been changed, but not saved:"),
						changeText.toString());
					final JOptionPane pane = new JOptionPane(errorMessage, JOptionPane.WARNING_MESSAGE,
						JOptionPane.DEFAULT_OPTION, null, options, save);
					pane.setInitialValue(save);
					final JDialog dialog = pane.createDialog(ServerPrefsWindow.this,
						GUIResources.getText("title", "Save Changes"));
					CGenericDialog.setModality(dialog, CGenericDialog.DOCUMENT_MODAL, true);
					if (CUtils.isMac)
					{
						final ActionMap actions = pane.getActionMap();
						final InputMap input = pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
						final String label = kill.toString();
						actions.put(label, new OptionPaneAction(pane, dialog, kill));
						input.put(KeyStroke.getKeyStroke(KeyEvent.VK_D,
															InputEvent.META_MASK), label);
					}
					pane.selectInitialValue();
					dialog.setVisible(true);
					// Choices are compared by identity with the option objects passed in; Cancel,
					// or dismissing the dialog, returns and leaves the window open, and a failed
					// save also keeps it open.
					final Object selectedValue = pane.getValue();
					dialog.dispose();
					if (errorMessage instanceof JEditorPane)
					{
						((JEditorPane)errorMessage).setEditorKit(new javax.swing.text.StyledEditorKit());
					}

					if (selectedValue == save)
					{
						if (!saveChanges())
						{
							return;
						}
					}
					else if (selectedValue != kill)
					{
						return;
					}
				}
			}
			// Reached with no changes, after a successful save, or after Don't Save.
			closed = true;
			setVisible(false);
			dispose();
		}
	}

	/**
	 * Counts outstanding server responses for one save and gathers failed keys per pane, reporting
	 * them in one dialog when the last response arrives.
	 */
	private static final class SetPropertyListenerFactory
	{
		private final List<KaliEventListener> listeners = new LinkedList<>();
		private final java.util.Map<String,List<Object>> errors = new TreeMap<>();
		private int numListeners = 1;	// Counts as a single extra "listener" just to make sure
							// that the window isn't closed before we finish sending all the data.

		private KaliEventListener getListener(final Object key, final String name)
		{
			final KaliEventListener l = new SetPropertyListener(key, name);
			listeners.add(l);
			++numListeners;
			return l;
		}

		/**
		 * Removes the extra count added at creation, once every key has been sent.
		 */
		private void doneSending() { --numListeners; }

		/**
		 * An OK_MESSAGE reply is shown at once as a warning and not recorded as an error; any
		 * other code except OK is stored as a key and message pair under its pane name. When the
		 * count reaches zero with errors, one dialog is shown: for one pane, the first message's
		 * wording depends on how many failures it had, and the dialog lists its distinct non-blank
		 * messages; for several panes, a generic message is used. Errors are also logged.
		 */
		void gotResponse(final Object key, String paneName,
			final KaliResponse response)
		{
			if (response.getResponseCode() == KaliResponse.OK_MESSAGE)
			{
				Object message = GUIResources.getText("errors",
										"The server reported a warning for the {0} preferences:");
				message = MessageFormat.format((String) message, paneName);
				OptionDialogFactory.showMessageDialogLater((String)message,
										(String)response.getValue(),
										GUIResources.getText("errors", "Preferences Warning"),
										JOptionPane.WARNING_MESSAGE);
			}
			else if (response.getResponseCode() != KaliResponse.OK)
			{
				List<Object> errorList = errors.get(paneName);
				if (errorList == null)
				{
					errorList = new java.util.LinkedList<>();
					errors.put(paneName, errorList);
				}
				errorList.add(key);
				errorList.add(response.getValue());
			}
			--numListeners;
			if (numListeners == 0 && !errors.isEmpty())
			{
				String reason = GUIResources.getText("errors",
										"See the Client Debug Log for further details.");
				Object message;
				if (errors.size() == 1)
				{
					paneName = errors.keySet().iterator().next();
					List<Object> errorList = errors.get(paneName);
					// Each failure adds two entries, so a size above one means at least one failed
					// key; the plural wording is used only when the size exceeds one.
					if (errorList != null && errorList.size() > 1)
					{
						message = GUIResources.getText("errors",
															"Errors occurred while trying to change the {0} preference.");
					}
					else
					{
						message = GUIResources.getText("errors",
															"An error occurred while trying to change the {0} preference.");
					}
					message = MessageFormat.format((String) message, paneName);

					if (errorList != null && !errorList.isEmpty())
					{
						final StringBuilder messages = new StringBuilder(errorList.size() * 64);
						String errorMessage;
						int i = 0;
						// Entries alternate key, message; only the messages are collected.
						for (Object object: errorList)
						{
							++i;
							if (i % 2 == 0)
							{
								errorMessage = (String) object;
								// Duplicates are skipped by a substring check, so a message
								// already contained in an earlier one is also dropped.
								if (errorMessage != null && errorMessage.trim().length() > 0
									&& messages.indexOf(errorMessage) < 0)
								{
									if (messages.length() > 0) { messages.append("\n"); }
									messages.append(errorMessage);
								}
							}
						}
						if (messages.length() > 0)
						{
							reason = messages.toString();
						}
					}
				}
				else
				{
					message = GUIResources.getText("errors",
														"Unable to set all Preferences for this InterMapper server.");
				}

				OptionDialogFactory.showMessageDialogLater((String)message, reason,
										GUIResources.getText("errors", "Preferences Error"),
										JOptionPane.ERROR_MESSAGE);
				CDebug.error("ServerPrefs", "Errors when setting the following preferences:\n" + errors);
			}
		}

		/**
		 * Binds one sent key and its pane name so the shared factory can attribute the reply.
		 */
		private final class SetPropertyListener
			implements KaliEventResponder
		{
			private final Object key;
			private final String name;

			private SetPropertyListener(final Object key, final String name)
			{
				this.key = key;
				this.name = name;
			}

			public void handleKaliResponse(KaliResponse evt) {
				gotResponse(key, name, evt);
			}
		}
	}

	/**
	 * A fixed device-type defaults pane whose constructor takes the connection, as createPane
	 * requires.
	 */
	private static class DeviceDefaultsPane
		extends VertexDefaultsPane
	{
		public DeviceDefaultsPane(final IMConnection connection)
		{
			super(connection, VertexDefaultsPane.Type.DEVICE, "Device Defaults");
		}
	}

	private static class NetworkDefaultsPane
		extends VertexDefaultsPane
	{
		public NetworkDefaultsPane(final IMConnection connection)
		{
			super(connection, VertexDefaultsPane.Type.NETWORK, "Network Defaults");
		}
	}
}
