/*
 * Builds the helper-application menu for a document panel and launches the chosen helper for the
 * selected devices. A menu choice carries the helper key as its action command. actionPerformed
 * then asks the server connection for the devices' names and addresses, two listeners write the
 * replies into a shared Properties object, and a semaphore-gated launcher runs once both replies
 * are in. The launch path looks up the helper and fills its PATH, ARGS, LAUNCHER, command and
 * STDIN templates by ${NAME} substitution, then either opens a URL or splits the command into
 * arguments and starts a process. For the main menu, two listeners keep the helper items and
 * server-extension items in step with the shared helper list and the connection.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuItem;
import com.dalteren.gui.GenericMenuItemFactory;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.AddressData;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.HelperAppList;
import com.dalteren.intermapper.HelperAppList.HelperApp;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.ext.ContextFactory;
import com.dalteren.intermapper.ext.ContextInfo;
import com.dalteren.intermapper.ext.DeviceHelperAppContext;
import com.dalteren.intermapper.ext.ExtensionInfo;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.ConnectionChangeEvent;
import com.dalteren.intermapper.net.ConnectionListener;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.xml.AddressDataParser;
import com.dalteren.kali.AttributeValue;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.NonBlockingSemaphore;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Populates the Helper Apps menu and launches the selected helper application
 * for the selected devices.
 */
public class HelperAppAction extends SelectedAction
                             implements GenericMenuPopulator,
                                        GenericMenuItemFactory
{
	public static final String HELPER_URL_PROTOCOL = "imremote_helper";
	/**
	 * Command value that makes launchHelper open the substituted PATH as a URL instead of running
	 * a process; it is compared ignoring case.
	 */
	public static final String URL_LAUNCHER        = "${URL_LAUNCHER}";
	/**
	 * Marker key put into the launch properties when the address request fails; HelperAppLauncher
	 * removes it and skips the launch when it was present.
	 */
	private static final String ERROR_KEY          = "$$$${{{{ERROR_OCCURRED";
	
	/**
	 * Action for the customize item appended to the end of each menu built by initMenu.
	 */
	private final CustomizeHelperAppsAction customizeAction;
	/**
	 * Item factory from the last initMenu call; createMenuItem needs it, so that method works only
	 * after initMenu has run.
	 */
	private GenericMenuFactory factory;
    /**
     * Set only when initMenu builds the main menu; released in setMap when the map goes away.
     */
    private HelperAppListMenuSynchronizer menuSynchronizer;
	private ExtensionListMenuSynchronizer extensionsSynchronizer;
	
	
	public HelperAppAction(CIMDocPanel panel)
    {
		super("helper-apps", panel);
		customizeAction = new CustomizeHelperAppsAction(panel);
	}
	
	@Override
	public void setMap(Map graph)
    {
        super.setMap(graph);
		// Once the panel has no map, the synchronizers are disposed so the shared helper list and
		// the server connection stop calling back into this menu.
		if (getMap() == null) {
            if (menuSynchronizer != null) {
                menuSynchronizer.dispose();
                menuSynchronizer = null;
            }
			if (extensionsSynchronizer != null) {
				extensionsSynchronizer.dispose();
				extensionsSynchronizer = null;
			}
		}
	}
	
	@Override
	public boolean supportsListView()
    {
		return true;
	}
	
	/** Called when user activates the Action. */
	@Override
	public void actionPerformed(ActionEvent evt)
    {
		if (docPanel.isSelectionEmpty() == false) {
			
			// The first selected device vertex supplies LABEL; vertices of other types are passed
			// over, and label stays null when none is a device.
			String label = null;
			Iterator<Vertex2D> itr = docPanel.getSelectedVertices();
			while (itr.hasNext() && label == null) {
				Vertex2D vertex = itr.next();
				if (vertex != null && vertex.getType() == Vertex2D.DEVICE) {
					label = vertex.getText();
				}
			}
			
			// The action command is the helper key set by createMenuItem. The map ID is null when
			// the action has no map, and nothing is launched without selected device IDs.
			final List<Object> IDs = docPanel.getSelectedDeviceIDs();
			if (!IDs.isEmpty()) {
				Object mapID;
				if (map != null) {
					mapID = map.getID();
				}
				else {
					mapID = null;
				}
				launchHelper(docPanel.getServer(), mapID, docPanel, IDs, evt.getActionCommand(), label);
			}
		}
	}
	
	@Override
	public void setEnabled(boolean b)
    {
		// Falls back to the panel's current map when none is set on the action.
		if (map == null) {
            map = docPanel.getMap();
        }

        boolean isEnabled = b                           &&
                            !docPanel.isSelectionEmpty() &&
                            map != null                 &&
                            !map.isDetectionMap();

		// The action stays enabled only if some helper fits the selection: any single-selection
		// helper for one device, any multiple-selection helper for two or more. The scan stops at
		// the first helper of the needed kind, e.g. with two devices and helpers [single, multi,
		// ...] it stops after the second.
		if (isEnabled == true) {
			isEnabled = false;
			final int numSelectedDevices = getSelectedDevicesCount();
			if (numSelectedDevices > 0) {
				final Iterator<HelperApp> helpers = HelperAppList.getList().iterator();
				int numSingleSelectionHelpers = 0;
				int numMultipleSelectionHelpers = 0;
				while (helpers.hasNext() &&
					   ((numSelectedDevices == 1 && numSingleSelectionHelpers   == 0) ||
						(numSelectedDevices >  1 && numMultipleSelectionHelpers == 0)))
				{
					HelperApp happ = helpers.next();
					if (happ.isMultipleSelection()) {
						++numMultipleSelectionHelpers;
					}
					else {
						++numSingleSelectionHelpers;
					}
				}
				
				if (numSelectedDevices > 1) {
					isEnabled = numMultipleSelectionHelpers > 0;
				}
				else {
					isEnabled = numSingleSelectionHelpers   > 0;
				}
			}
		}

        if (map != null && map.isDetectionMap()) {
            isEnabled = false;
        }
		super.setEnabled(isEnabled);
	}
	
	
	@Override
	public void initMenu(GenericMenu menu, GenericMenuFactory gmf)
    {
		factory = gmf;
		
		// The menu counts as the main menu when the panel is not showing, and there every titled
		// helper is listed; otherwise a helper is listed only for a single device or if it accepts
		// multiple selections.
		boolean mainMenu = !docPanel.isShowing();
		final int numSelectedDevices = getSelectedDevicesCount();
		final boolean singleSelection = (numSelectedDevices == 1);
		for (HelperApp happ : HelperAppList.getList()) {
			String title = happ.title;
			// Helpers with a null title are logged and skipped, and titles made only of whitespace
			// are left out of the menu.
			if (title == null) {
				CDebug.warn("HelperApps", happ.key + " has a null title!!!");
				continue;
			}
			if (title.trim().length() > 0 && (mainMenu || singleSelection || happ.isMultipleSelection())) {
				menu.add(createMenuItem(happ));
			}
		}
		
		// add the extensions menu items if we have a server connection and a device is selected.
		final IMConnection connection = docPanel.getServer();
		// Extension items go right after the helper items, in the order the server reports them.
		if (numSelectedDevices > 0 && connection != null && connection.isConnected()) {
			final List<ExtensionInfo> extensions = connection.getExtensions();
			fillExtensionsMenu(menu, factory, docPanel, extensions, menu.getMenuItemCount());
		}
		
		// The resulting layout is helper items, extension items, separator, customize item;
		// ExtensionListMenuSynchronizer relies on the last two positions being the separator and
		// the customize item.
		menu.addSeparator();
		
		// The customize item takes its label and mnemonic from the menu resources; without such an
		// entry the menu ends with the separator alone.
		MenuBuilder menuFactory = new MenuBuilder(null, "imdoc", "com/dalteren/resource/menu", "com/dalteren/resource/menu_default");
		GenericMenuItem item = menuFactory.createMenuItem("customize_helperapps", factory);
		if (item != null) {
			customizeAction.putValue("Name",        item.getLabel());
			customizeAction.putValue("MnemonicKey", item.getMnemonic());
			item.setAction(customizeAction);
			menu.add(item);
		}
		
        // Only the main menu keeps listening for changes; other menus are left as built.
        if (mainMenu) {
            menuSynchronizer = new HelperAppListMenuSynchronizer(menu, this);
			extensionsSynchronizer = new ExtensionListMenuSynchronizer(menu, factory, docPanel);
        }
	}
	
	
	@Override
	public GenericMenuItem createMenuItem(Object model)
    {
		// The model must be a HelperApp. The item runs this action with the helper key as its
		// command, which actionPerformed passes on as the helper to launch.
		HelperApp happ = (HelperApp) model;
		GenericMenuItem item = factory.createMenuItem();
		item.setAction(this);
		item.setLabel(happ.title);
		item.setActionCommand(happ.key);
		return item;
	}
    
    
    /**
     * Counts selected devices but stops at two, so the result is 0, 1 or 2, which is enough to
     * tell none, one and many apart. Trace: the loop takes a device at counts 0 and 1 and stops
     * when the count reaches 2.
     */
    private int getSelectedDevicesCount()
    {
        int numSelectedDevices;
        Iterator<DeviceListEntry> devices = docPanel.getSelectedDevices();
        for (numSelectedDevices = 0; devices.hasNext() && numSelectedDevices <= 1; ++numSelectedDevices) {
            devices.next();  // discard result
        }
        return numSelectedDevices;
    }
	
	/**
	 * Both listener constructors increment the semaphore before their requests are sent, so both
	 * replies are pending when HelperAppLauncher registers through waitUntilClear. Each reply
	 * writes its properties and decrements the semaphore, and the launcher then launches unless
	 * the address reply flagged an error. Nothing happens without a live connection.
	 */
	public static void launchHelper(IMConnection connection, Object mapID, Component comp, List<Object> IDs, String command, String label)
    {
		if (connection != null && connection.isConnected()) {
			NonBlockingSemaphore semaphore = new NonBlockingSemaphore();
			Properties properties = new Properties();
			properties.setProperty("LABEL", label == null ? "" : label);
			connection.getAttribute(mapID, IDs, "devicename", new DeviceNameListener(properties, semaphore));
			// The addressdata parser is registered before the address request, and
			// AddressDataListener removes it when the reply arrives.
			connection.setTagParser("addressdata", new AddressDataParser());
			connection.getAttribute(mapID, IDs, "address", new AddressDataListener(connection, comp, properties, semaphore));
			new HelperAppLauncher(command, properties, semaphore);
		}
	}
	
	/**
	 * Launches from known values by filling the same ADDRESS, DEVICENAME, PORT and LABEL
	 * properties the listeners produce. Nulls become empty strings, text is trimmed, and PORT is
	 * empty unless port is positive.
	 */
	public static final void launchHelper(String key, String label, String deviceName, String address, int port)
    {
		Properties properties = new Properties();
		if (label == null) {
			label = "";
		}
		if (address == null) {
			address = "";
		}
		else {
			address = address.trim();
		}
		if (deviceName == null) {
			deviceName = "";
		}
		else {
			deviceName = deviceName.trim();
		}
		properties.setProperty("ADDRESS",    address);
		properties.setProperty("DEVICENAME", deviceName);
		properties.setProperty("PORT",       (port > 0 ? String.valueOf(port) : ""));
		properties.setProperty("LABEL",      label);
		launchHelper(key, properties);
	}
	
    /** Executes the Helper-App application according to the contents of the
     *  Properties object.
     */
	public static final void launchHelper(String key, Properties properties)
    {
        String launcher = null;
        String defaultCmd = null;
        String cmd = null;
		String path = null, args = null;
		String title = null, stdin = null;
		boolean allowsMultipleAddress = false;
		
		if (properties == null) {
			properties = new Properties();
		}
		
		// The list's launcher overrides the default one; the default command is used for helpers
		// that give none.
		HelperAppList helpers = HelperAppList.getList();
		launcher = helpers.getLauncher();
		if (launcher == null) {
			launcher = HelperAppList.getDefaultLauncher();
		}
		defaultCmd = helpers.getDefaultCommand();
		
		// The lookup may add a new helper to the shared list, so it runs on the event dispatch
		// thread; from any other thread, invokeAndWait blocks until it is done.
		HelperAppFactory happFactory = new HelperAppFactory(key);
		if (EventQueue.isDispatchThread()) {
			happFactory.run();
		}
		else {
			try { EventQueue.invokeAndWait(happFactory); }
			catch (InterruptedException ignored) {}
			catch (InvocationTargetException ignored) {}
		}
		
		HelperApp happ = happFactory.getHelperApp();
		cmd             = happ.cmd;
		if (cmd == null) {
			cmd = defaultCmd;
		}
		path = happ.path;
		args = happ.args;
		title = happ.title;
		stdin = happ.stdin;
		allowsMultipleAddress = happ.isMultipleSelection();
		
		if (stdin == null) {
			stdin = "";
		}
		if (allowsMultipleAddress == false) {
			String address = properties.getProperty("ADDRESS", "");
			if (address != null && address.length() > 0) {
				int index = address.indexOf(' ', 0);
				if (index > 0) {
					address = address.substring(0, index);
				}
	            if (address.matches(".*:.*") && address.matches("^\\[.+\\]") == false) {
	                address = '[' + address + ']';
	            }
				properties.setProperty("ADDRESS", address);
			}
		}
		
        // The helper's own fields are stored under fixed names so templates can refer to them,
        // e.g. ${PATH} inside the command. Absent fields are removed so a value left by the caller
        // is not substituted.
        if (cmd != null) {
            properties.setProperty("CMD", cmd);
        }
        else {
            properties.remove("CMD");
        }
        if (launcher != null) {
            properties.setProperty("LAUNCHER", launcher);
        }
        else {
            properties.remove("LAUNCHER");
        }
		if (path != null) {
			properties.setProperty("PATH", path);
		}
		else {
			properties.remove("PATH");
		}
		if (args != null) {
			properties.setProperty("ARGS", args);
		}
		else {
			properties.remove("ARGS");
		}
		if (title != null) {
			properties.setProperty("TITLE", title);
		}
		else {
			properties.remove("TITLE");
		}
        properties.setProperty("STDIN", stdin);
		
		// For a URL command the properties are used as they are and substituted values are
		// URL-escaped. For a process, the command line is filled from an escaped copy taken now,
		// before PATH, ARGS and LAUNCHER are expanded, so the copy still holds their raw
		// templates.
		boolean isURL = URL_LAUNCHER.equalsIgnoreCase(cmd);
		Properties commandProperties = isURL ? properties : escapeForCommandLine(properties, allowsMultipleAddress);
		
		// PATH and ARGS are expanded in place first; the expanded, unescaped PATH is what a URL
		// command opens and what is passed on below.
		path = doSubstitutions(path, properties, isURL);
		if (path != null) {
			properties.setProperty("PATH", path);
		}
		else {
			properties.remove("PATH");
		}
		
		args = doSubstitutions(args, properties, isURL);
		if (args != null) {
			properties.setProperty("ARGS", args);
		}
		else {
			properties.remove("ARGS");
		}
		
		// The launcher is expanded without URL escaping in both modes.
		launcher = doSubstitutions(launcher, properties);
		if (launcher != null) {
			properties.setProperty("LAUNCHER", launcher);
		}
		else {
			properties.remove("LAUNCHER");
		}
		
		// A URL command is filled from the expanded properties. Otherwise PATH, ARGS and LAUNCHER
		// in the escaped copy are expanded against that copy, and then the command is too, so a
		// LABEL such as "My Router" reaches the command line as My\ Router and stays one argument
		// when split.
		if (isURL) {
			cmd = doSubstitutions(cmd, properties);
		}
		else {
			for (String name : new String[] { "PATH", "ARGS", "LAUNCHER" }) {
				String value = doSubstitutions(commandProperties.getProperty(name), commandProperties);
				if (value != null) {
					commandProperties.setProperty(name, value);
				}
				else {
					commandProperties.remove(name);
				}
			}
			cmd = doSubstitutions(cmd, commandProperties);
		}
		
		if (allowsMultipleAddress) {
			String address = properties.getProperty("ADDRESS", "");
			final String eol = System.getProperty("line.separator");
			StringBuilder buf = new StringBuilder(address);
            for (int i = 0; i < buf.length(); ++i) {
                if (Character.isWhitespace(buf.charAt(i))) {
                    int j = i + 1;
                    while (j < buf.length() && Character.isWhitespace(buf.charAt(j))) {
                        ++j;
                    }
                    buf.replace(i, j, eol);
                    i += eol.length();
                }
            }
			String[] addresses = new String(buf).split(eol);
			if (addresses != null && addresses.length > 0) {
				buf.setLength(0);
				for (int i = 0; i < addresses.length; ++i) {
                    String addr = addresses[i];
                    if (addr.matches(".*:.*") && addr.matches("^\\[.+\\]") == false) {
                        buf.append('[').append(addr).append(']');
                    }
                    else {
                        buf.append(addr);
                    }
					if (i < addresses.length - 1) {
						buf.append(eol);
					}
				}
			}
			properties.setProperty("ADDRESS", new String(buf));
		}
		
		// STDIN is expanded last so it sees the one-address-per-line ADDRESS.
		stdin = doSubstitutions(stdin, properties);
        if (stdin != null) {
            properties.setProperty("STDIN", stdin);
        }
        else {
            properties.remove("STDIN");
        }
		
        // With neither a helper command nor a default command there is nothing to run, so the user
        // hears a beep and the properties are logged.
        if (cmd != null) {
            launchHelper(cmd, path, stdin);
        }
        else {
            Toolkit.getDefaultToolkit().beep();
            CDebug.warn("Helper App", "Null command in Helper App: "+key+'\n'+properties);
        }
	}
	
	/**
	 * Opens path as a URL for the URL command and shows any failure in a later dialog; otherwise
	 * it splits cmd into arguments and runs them.
	 */
	private static final void launchHelper(String cmd, String path, String stdin)
    {
		
		if (cmd.equalsIgnoreCase(URL_LAUNCHER) == true) {
			CDebug.info("OpenURL", path);
			try { CUtils.openURL(path); }
			catch (IOException ioe) {
                String status = GUIResources.getText("errors", "Unable to open {0}.");
                OptionDialogFactory.showMessageDialogLater(
                        MessageFormat.format(status, path),
                        ioe.getMessage(),
                        GUIResources.getText("errors", "Browser Error"),
                        0);
			}
			catch (URISyntaxException badUrl) {
                String status = GUIResources.getText("errors", "Unable to open {0}.");
                OptionDialogFactory.showMessageDialogLater(
                        MessageFormat.format(status, path),
                        badUrl.getMessage(),
                        GUIResources.getText("errors", "Browser Error"),
                        0);
			}
			return;
		}
		
		// Spaces separate arguments except inside a pair of matching quotes, and a backslash is
		// removed while the next character is kept as is. Example: open -a "My App" x gives open,
		// -a, My App and x. The quote at the start of a token moves start past itself, and the
		// closing quote ends the argument.
		LinkedList<String> arguments = new LinkedList<String>();
        char ignore = 0x00;
		int start = 0;
		boolean ignoreChar = false;
		char[] text = cmd.toCharArray();
		for (int i = 0; i < text.length; ++i) {
			if (ignoreChar == true) {
				ignoreChar = false;
				continue;
			}
			char ch = text[i];
			switch (ch) {
				case '"':
				case '\'':
					// Inside a quoted run only the same quote character closes it; a quote of the
					// other kind is part of the text.
					if (ignore > 0x00) {
						if (ignore == ch) {
							int strLen = i - start;
							if (strLen > 0) {
								arguments.add(new String(text, start, strLen));
							}
							start = i+1;
							ignore = 0x00;
						}
						continue;
					}
					ignore = ch;
					if (start == i) ++start;
					continue;
                case '\\':
                    // drop the backslash and take the next character literally
                    ignoreChar = true;
                    char[] tmp = new char[text.length - 1];
                    System.arraycopy(text, 0, tmp, 0, i);
                    int strLen = text.length - (i + 1);
                    if (strLen > 0) {
                        System.arraycopy(text, i + 1, tmp, i, strLen);
                    }
                    text = tmp;
                    tmp = null;
                    // The array shrank by one, so i steps back; the loop's increment then lands on
                    // the escaped character, which ignoreChar skips without treating it as a
                    // quote, space or backslash.
                    --i;
                    continue;
				case ' ':
					if (ignore == 0x00) {
						strLen = i - start;
						if (strLen > 0) {
							arguments.add(new String(text, start, strLen));
						}
						start = i+1;
					}
					continue;
			}
		}
		
		// Whatever follows the last separator becomes the final argument; an empty remainder adds
		// nothing.
		int strLen = text.length - start;
		if (strLen > 0) {
			arguments.add(new String(text, start, strLen));
		}
		
        String[] cmdArray = arguments.toArray(new String[arguments.size()]);

		CDebug.info("Helper App", cmd);
		
        launchCommand(cmdArray, stdin);
    }
	
	/**
	 * Starts the argument array as a process without waiting for it; a null or empty array only
	 * beeps.
	 */
	public static final void launchCommand(String[] cmdArray, String stdin)
    {
		if (cmdArray == null || cmdArray.length == 0) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		
		String errMsg = null;
		try {
			Runtime runtime = Runtime.getRuntime();
			Process p = runtime.exec(cmdArray);
			// Any stdin text is written and the stream closed, so the helper sees end of input
			// after it.
			if (stdin != null && stdin.length() > 0) {
				PrintStream input = new PrintStream(p.getOutputStream());
				input.print(stdin);
				input.flush();
				input.close();
			}
		}
		catch (java.io.IOException ioerr) {
			// Exec failures become a message naming the error and the full command line, which the
			// finally block shows.
			String msg = ioerr.getLocalizedMessage();
			if (msg == null) {
                msg = GUIResources.getText("errors", "Unknown error");
            }
			StringBuilder msgBuffer = new StringBuilder(msg.length() + 128);
            String txt = GUIResources.getText("errors", "{0} occurred while attempting to execute:");
			msgBuffer.append(MessageFormat.format(txt, msg));
			msgBuffer.append("\n  ");
			for (String element : cmdArray) {
				msgBuffer.append(element).append(' ');
			}
			errMsg = new String(msgBuffer);
		}
		catch (IllegalArgumentException iae) {
			String msg = iae.getLocalizedMessage();
			if (msg == null) {
                msg = GUIResources.getText("errors", "Invalid Command Line");
            }
			StringBuilder msgBuffer = new StringBuilder(msg.length() + 128);
            String txt = GUIResources.getText("errors", "{0} occurred while attempting to execute:");
			msgBuffer.append(MessageFormat.format(txt, msg));
			msgBuffer.append("\n  ");
			for (String element : cmdArray) {
				msgBuffer.append(element).append(' ');
			}
			errMsg = new String(msgBuffer);
		}
        finally {
            // The dialog appears only when one of the catch blocks set errMsg.
            if (errMsg != null) {
                OptionDialogFactory.showMessageDialog(
                        GUIResources.getText("errors", "Unable to launch the helper application."),
                        errMsg,
                        GUIResources.getText("errors", "Executable Error"),
                        0);
            }
        }
	}
	
	
	/**
	 * Plain substitution without URL escaping.
	 */
	protected static final String doSubstitutions(String str, Properties properties)
	{
		return doSubstitutions(str, properties, false);
	}
	
	/**
	 * Copies every property, backslash-escaping ADDRESS, DEVICENAME and LABEL so the tokenizer in
	 * launchHelper keeps each value intact; other entries are copied unchanged.
	 */
	private static Properties escapeForCommandLine(Properties properties, boolean multipleAddresses)
	{
		Properties result = new Properties();
		for (String name : properties.stringPropertyNames()) {
			String value = properties.getProperty(name);
			// Spaces in ADDRESS are kept when several addresses are allowed, so they still split
			// the addresses into separate arguments.
			if ("ADDRESS".equals(name)) {
				value = escapeForCommandLine(value, multipleAddresses);
			}
			else if ("DEVICENAME".equals(name) || "LABEL".equals(name)) {
				value = escapeForCommandLine(value, false);
			}
			result.setProperty(name, value);
		}
		return result;
	}
	
	/**
	 * Puts a backslash before each quote, each backslash and, unless keepSpaces is set, each
	 * space. Example: a'b c becomes a\'b\ c.
	 */
	private static String escapeForCommandLine(String value, boolean keepSpaces)
	{
		StringBuilder buf = new StringBuilder(value.length() + 8);
		for (char ch : value.toCharArray()) {
			if (ch == '"' || ch == '\'' || ch == '\\' || (ch == ' ' && !keepSpaces)) {
				buf.append('\\');
			}
			buf.append(ch);
		}
		return buf.toString();
	}
	
	/**
	 * Replaces each ${NAME} with its property, trying the name as written, then in upper case,
	 * then in lower case; unknown names are left in place, and scanning resumes after their
	 * closing brace.
	 */
	protected static final String doSubstitutions(String str, Properties properties, boolean escapeForURL)
	{
		if (str != null) {
			char[] chars = str.toCharArray();
			for (int i = 0; i < chars.length; ++i) {
				final char ch = chars[i];
				if (ch == '$' && i + 1 < chars.length && chars[i+1] == '{') {
					final int key_start = i + 2;
					int j = key_start;
					while (j < chars.length) {
						if (chars[j] == '}') {
							break;
						}
						else {
							++j;
						}
					}
					final int key_len = j - key_start;
					final String key = new String(chars, key_start, key_len);
					String value = properties.getProperty(key);
					if (value == null) {
						value = properties.getProperty(key.toUpperCase());
						if (value == null) {
							value = properties.getProperty(key.toLowerCase());
						}
					}
					if (value != null) {
						if (escapeForURL) {
							value = CUtils.escapeURL(value);
						}
						int value_len = value.length();
						char[] tmp = new char[chars.length + (value_len - (key_len + 3))];
						System.arraycopy(chars, 0, tmp,   0, i);
						System.arraycopy(value.toCharArray(), 0, tmp, i, value_len);
						
						System.arraycopy(chars, j+1, tmp, i + value_len, chars.length - (j+1));
						// i moves to the value's last character, so the loop's increment continues
						// after it and a value that contains ${...} is not expanded again.
						i += value_len - 1;
						
						chars = tmp;
						tmp = null;
					}
					else {
						i = j;
					}
				}
			}
			str = new String(chars);
		}
		return str;
	}
	
	/**
	 * Adds one item for each extension context whose type is devicehelperappcontext, ignoring
	 * case, inserting them consecutively from firstExtensionIndex in the order found. Contexts the
	 * factory returns null for are skipped.
	 */
	private static void fillExtensionsMenu(GenericMenu menu, GenericMenuFactory factory, CIMDocPanel docPanel, List<ExtensionInfo> extensions, int firstExtensionIndex)
	{
		// add a menu item for each device helper app context of the server extensions.
		Iterator<ExtensionInfo> itr = extensions.iterator();
		while (itr.hasNext()) {
			final ExtensionInfo info = itr.next();
			final Iterator<ContextInfo> contextItr = info.getContexts();
			while (contextItr.hasNext()) {
				final ContextInfo contextInfo = contextItr.next();
				if (contextInfo != null && "devicehelperappcontext".equalsIgnoreCase(contextInfo.getType())) {
					final DeviceHelperAppContext context = (DeviceHelperAppContext) ContextFactory.createContext(contextInfo);
					if (context != null) {
						Action action = new HelperExtensionAction(docPanel, context, contextInfo.getExtensionClass());
						GenericMenuItem item = factory.createMenuItem();
						item.setAction(action);
						item.setLabel(context.getName());
						menu.insert(item, firstExtensionIndex++);
					}
				}
			}
		}
	}
	
	/**
	 * Runs launchHelper for the key once the semaphore clears; the constructor does the
	 * registering.
	 */
	private static class HelperAppLauncher implements Runnable
    {
		private final String key;
		private final Properties properties;
		
		public HelperAppLauncher(String key, Properties props, NonBlockingSemaphore sema)
        {
			this.key = key;
			properties = props;
			sema.waitUntilClear(this);
		}
		
		/** Runnable execution. */
		@Override
		public void run()
        {
			// The error marker is removed whether or not it was set, and the launch happens only
			// when it was absent.
			if (properties.remove(ERROR_KEY) == null) {
				launchHelper(key, properties);
			}
		}
		
	}
	
	/**
	 * Finds the helper for a key, creating and registering one when the list has none.
	 */
	private static class HelperAppFactory implements Runnable
	{
		private final String key;
		private HelperApp happ;
		
		HelperAppFactory(String helperKey)
		{
			this.key = helperKey;
		}
		
		public HelperApp getHelperApp()
		{
			return happ;
		}
		
		@Override
		public void run()
		{
			// An unknown key becomes a new helper whose path is the key itself, or a single space
			// for an empty or null key. It is added to the shared list so later lookups find it.
			happ = HelperAppList.getList().getHelperApp(key);
			if (happ == null) {
				happ = new HelperApp(key);
				String path = key;
				if (path == null) {
					path = "";
				}
				happ.path = path.length() == 0 ? " " : path;
				HelperAppList.getList().addHelperApp(happ);
			}
		}
		
	}
	
	/**
	 * Receives the address reply, writes ADDRESS and PORT, and then releases its count on the
	 * semaphore.
	 */
	private static class AddressDataListener implements KaliEventListener
    {
		private final NonBlockingSemaphore semaphore;
		private final Properties properties;
		private final Component component;
		private final IMConnection connection;
		
		public AddressDataListener(IMConnection connection, Component comp, Properties props, NonBlockingSemaphore sema)
        {
            super();
			semaphore = sema;
			this.connection = connection;
			component = comp;
			properties = props;
			// The count is raised here, before the request is sent, so the launcher cannot run
			// ahead of this reply.
			semaphore.increment();
		}
		
		@Override
		public void handleKaliResponse(KaliResponse evt)
        {
			if (connection != null && connection.isConnected() == true) {
				connection.removeTagParser("addressdata");
			}
			
			int port = 0;
			String address = null;
			int error = evt.getResponseCode();
			// The addresses are joined with single spaces and the last entry's port wins: entries
			// with ports 161 and 22 give port 22.
			if (error == KaliResponse.OK) {
				@SuppressWarnings("unchecked")
				List<AddressData> values = (List<AddressData>) evt.getValue();
                final StringBuilder addressList = new StringBuilder(values.size() * 17);
                Iterator<AddressData> itr = values.iterator();
                while (itr.hasNext()) {
					AddressData addressData = itr.next();
					addressList.append(addressData.address).append(' ');
					port = addressData.port;
				}
                addressList.setLength(addressList.length() - 1);
				address = new String(addressList);
			}
			else {
				// On failure the error marker stops the launch, and a dialog explains why.
				// Unauthorized and unimplemented replies get their own texts; any other code uses
				// the reply value as its message.
				properties.put(ERROR_KEY, Boolean.TRUE.toString());
                String title   = null;
                String msg     = null;
                String status  = GUIResources.getText("errors", "Unable to use Helper Application.");
				switch (error) {
					case KaliResponse.UNAUTHORIZED:
						status = GUIResources.getText("errors", "You cannot use a Helper Application now.");
                        title  = GUIResources.getText("errors", "Unauthorized Access");
                        msg    = GUIResources.getText("errors", "You must make the map editable, or upgrade your InterMapper\nserver to version 4.5 or later in order to use Helper Apps.");
						break;
					case KaliResponse.UNIMPLEMENTED:
                        title = GUIResources.getText("errors", "Obsolete Server");
                        msg   = GUIResources.getText("errors", "You must upgrade to a newer version of InterMapper\nin order to use Helper Applications.");
						break;
				}
                if (title == null) {
                    title  = GUIResources.getText("errors", "Access Denied");
                }
                if (msg == null) {
                    msg = (String) evt.getValue();
                }
                OptionDialogFactory.showMessageDialogLater(
                        SwingUtilities.windowForComponent(component),
                        status, msg,
                        title, 0);
			}
			// Even after an error, ADDRESS and PORT are set and the semaphore is decremented, so
			// the launcher still runs and finds the marker.
			if (address == null) address = "";
			else address = address.trim();
			properties.setProperty("ADDRESS", address);
			properties.setProperty("PORT",    (port > 0 ? String.valueOf(port) : ""));
			semaphore.decrement();
		}
		
		@Override
		public void handleKaliUpdate(KaliUpdate evt)
        {
		}
	}
	
	/**
	 * Receives the device-name reply; DEVICENAME gets a name only when every returned name is the
	 * same, and is empty otherwise.
	 */
	private static class DeviceNameListener implements KaliEventListener
    {
		private final NonBlockingSemaphore semaphore;
		private final Properties properties;
		
		public DeviceNameListener(Properties props, NonBlockingSemaphore sema)
        {
            super();
			semaphore = sema;
			properties = props;
			semaphore.increment();
		}
		
		@Override
		public void handleKaliResponse(KaliResponse evt)
        {
			int error = evt.getResponseCode();
			String commonDeviceName = null;
			String deviceName = null;
			
			if (error == KaliResponse.OK) {
				Object v = evt.getValue();
				
				if (v instanceof Iterable) {
					@SuppressWarnings("unchecked") Iterable<AttributeValue> values = (Iterable<AttributeValue>) v;
					
					for (AttributeValue value : values) {
						v = value.getValue();
						String name;
						if (v != null) name = v.toString();
						else name = null;
						
						// Example: names r1, r1 give r1, while r1, r2 give an empty DEVICENAME
						// because the scan stops at the first mismatch.
						if (commonDeviceName == null) {
							commonDeviceName = name;
						}
						else if (commonDeviceName.equals(name) == false) {
							commonDeviceName = null;
							break;
						}
					}
				}
				deviceName = commonDeviceName;
			}
			
			if (deviceName == null) deviceName = "";
			else deviceName = deviceName.trim();
			
			properties.setProperty("DEVICENAME", deviceName);
			semaphore.decrement();
		}
		
		@Override
		public void handleKaliUpdate(KaliUpdate evt)
        {
		}
	}
	
	/**
	 * Keeps the main menu's helper items in step with the shared helper list. Items are recognised
	 * by having the factory, which is the HelperAppAction, as their action.
	 */
	private static class HelperAppListMenuSynchronizer implements ListDataListener
	{
		private final GenericMenu menu;
		private final GenericMenuItemFactory factory;
		
		HelperAppListMenuSynchronizer(GenericMenu gm, GenericMenuItemFactory gmif)
		{
			menu = gm;
			factory = gmif;
			HelperAppList.getList().addListDataListener(this);
		}
		
		public void dispose()
		{
			HelperAppList.getList().removeListDataListener(this);
		}
		
		@Override
		public void intervalAdded(ListDataEvent e)
		{
			// Additions and removals rebuild all helper items the same way a content change does.
			contentsChanged(e);
		}
		
		@Override
		public void intervalRemoved(ListDataEvent e)
		{
			contentsChanged(e);
		}
		
		/**
		 * Rebuilds the helper items from the shared helper list after any change, keeping each item
		 * at its list index. The extension items, the separator and the customize item stay.
		 */
		@Override
		public void contentsChanged(ListDataEvent e)
		{
			// Walks from the end so removing an item does not shift the items still to be checked.
			for (int i = menu.getMenuItemCount() - 1; i >= 0; --i) {
				if (menu.getMenuItem(i).getAction() == factory) menu.remove(i);
			}
			HelperAppList helpers = HelperAppList.getList();
			for (int i = 0; i <= helpers.getSize(); ++i) {
				HelperApp happ = helpers.getHelperApp(i);
				if (happ != null) {
					GenericMenuItem item = factory.createMenuItem(happ);
					menu.insert(item, i);
				}
			}
		}
	}
	
	// handle Extensions.
	private static class ExtensionListMenuSynchronizer implements PropertyChangeListener, ConnectionListener
	{
		/**
		 * Rebuilds the extension items whenever the connection's serverextensions property or its
		 * connection state changes.
		 */
		private final GenericMenu menu;
		private final GenericMenuFactory factory;
		private final CIMDocPanel docPanel;
		
		ExtensionListMenuSynchronizer(GenericMenu gm, GenericMenuFactory gmif, CIMDocPanel panel)
		{
			menu = gm;
			factory = gmif;
			docPanel = panel;
			// Listeners are attached to the panel's connection at creation; dispose removes them
			// from whatever connection the panel has at that time.
			IMConnection connection = docPanel.getServer();
			if (connection != null) {
				connection.addPropertyChangeListener("serverextensions", this);
				connection.addConnectionListener(this);
				refreshExtensionList();
			}
		}
		
		public void dispose()
		{
			IMConnection connection = docPanel.getServer();
			if (connection != null) {
				connection.removePropertyChangeListener("serverextensions", this);
				connection.removeConnectionListener(this);
			}
		}
		
		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			refreshExtensionList();
		}
		
		@Override
		public void connectionChanged(ConnectionChangeEvent evt)
		{
			refreshExtensionList();
		}
		
		private void refreshExtensionList()
		{
			IMConnection connection = docPanel.getServer();
			if (connection != null) {
				final HelperAppList helpers         = HelperAppList.getList();
				// Extension items are taken to sit between the first getSize() items and the last
				// two items, the separator and the customize item. Example: 3 helpers and 9 menu
				// items remove positions 6 down to 3, then the current extensions are inserted
				// from position 3.
				final int           firstExtension  = helpers.getSize();
				final int           lastExtension   = menu.getMenuItemCount() - 3;
				
				for (int i = lastExtension; i >= firstExtension; --i) {
					menu.remove(i);
				}
				final List<ExtensionInfo> extensions = connection.getExtensions();
				fillExtensionsMenu(menu, factory, docPanel, extensions, firstExtension);
			}
		}
	}
}
