/*
 * Shows one server connection's devices and notifiers in a Swing window, with at most one such
 * window registered on a connection at a time through createInstance. The connection keeps the
 * window as an open resource under DEVICE_LIST_WINDOW_ID, and getInstance and createInstance look
 * it up there. showImpl, propertyChange and dispose keep that registration current. getActionMap
 * builds the window's actions once and makes them the parent of the pane's own action map, and
 * initMenuBar builds the menu bar from that combined map. A nested profile logger, registered when
 * the class loads, prints device counts for open lists and for lists still held by windows.
 */
package com.dalteren.intermapper.vertexlist.server;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.gui.swing.MultiListTable;
import com.dalteren.gui.swing.StatusOverlay;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.gui.swing.action.ToFrontAction;
import com.dalteren.intermapper.CIMDocFrame;
import com.dalteren.intermapper.Chooser;
import com.dalteren.intermapper.action.ToggleSoundAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.intermapper.net.LogIMConnection;
import com.dalteren.intermapper.vertexlist.DeviceList;
import com.dalteren.intermapper.vertexlist.DeviceListFrame;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.intermapper.vertexlist.DeviceNotifierListTable;
import com.dalteren.intermapper.vertexlist.action.AcknowledgeAction;
import com.dalteren.intermapper.vertexlist.action.AddressSetAction;
import com.dalteren.intermapper.vertexlist.action.AttachNotifierServerAction;
import com.dalteren.intermapper.vertexlist.action.BehaviorSetAction;
import com.dalteren.intermapper.vertexlist.action.CommunitySetAction;
import com.dalteren.intermapper.vertexlist.action.CreateMapAction;
import com.dalteren.intermapper.vertexlist.action.DataRetentionSetAction;
import com.dalteren.intermapper.vertexlist.action.DeviceKindSetAction;
import com.dalteren.intermapper.vertexlist.action.EditServerSettingsAction;
import com.dalteren.intermapper.vertexlist.action.ExportDataAction;
import com.dalteren.intermapper.vertexlist.action.FlowWindowAction;
import com.dalteren.intermapper.vertexlist.action.ImportDataAction;
import com.dalteren.intermapper.vertexlist.action.ImportMIBAction;
import com.dalteren.intermapper.vertexlist.action.ImportMapAction;
import com.dalteren.intermapper.vertexlist.action.ImportProbeAction;
import com.dalteren.intermapper.vertexlist.action.LoginAction;
import com.dalteren.intermapper.vertexlist.action.LogoutAction;
import com.dalteren.intermapper.vertexlist.action.PollIntervalSetAction;
import com.dalteren.intermapper.vertexlist.action.ProbeSetAction;
import com.dalteren.intermapper.vertexlist.action.RefreshDeviceAction;
import com.dalteren.intermapper.vertexlist.action.ReloadProbesAction;
import com.dalteren.intermapper.vertexlist.action.ReportsWindowAction;
import com.dalteren.intermapper.vertexlist.action.SelectDevicesAction;
import com.dalteren.intermapper.vertexlist.action.SelectDownDevicesAction;
import com.dalteren.intermapper.vertexlist.action.SelectUpDevicesAction;
import com.dalteren.intermapper.vertexlist.action.ShowDeviceInLayer2Action;
import com.dalteren.intermapper.vertexlist.action.TimeoutSetAction;
import com.dalteren.intermapper.vertexlist.action.UnAcknowledgeAction;
import com.dalteren.util.Version;
import com.dalteren.util.logging.ProfileDetailLogger;

import java.awt.Frame;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public final class DeviceListWindow extends DeviceListFrame
    implements PropertyChangeListener
{
    /**
     * Key under which the connection holds this window as an open resource.
     */
    public static final String DEVICE_LIST_WINDOW_ID = "devicelistwindow";

    static {
	// Runs once when the class loads, so the logger is added a single time however many windows
	// are created.
	CDebug.addProfileDetailLogger(new DeviceListLogger());
    }

    /**
     * Returns whatever resource the connection holds under the window id, cast to this class;
     * createInstance treats null as no window being open.
     */
    public static DeviceListWindow getInstance(final IMConnection connection) {
	return (DeviceListWindow)connection.getOpenResource(DEVICE_LIST_WINDOW_ID);
    }

    /**
     * Reuses a registered window if there is one, in which case sensitivity is ignored. Otherwise
     * it builds a new window and registers it before returning it.
     */
    public static DeviceListWindow createInstance(final IMConnection connection,
						  final Boolean sensitivity) {
	DeviceListWindow win = getInstance(connection);
	if (win == null) {
	    win = new DeviceListWindow(connection, sensitivity);
	    connection.resourceOpened(DEVICE_LIST_WINDOW_ID, win);
	}
	return win;
    }

    private DeviceListWindow(final IMConnection connection, final Boolean sensitivity) {
	super("Device List", connection, DEVICE_LIST_WINDOW_ID);

	String title, notifiersTitle;
	// In console mode the titles are fixed; otherwise the server name fills {0}, so a server named
	// "core" gives "Devices on core" and "Notifiers on core".
	if (AppInfo.isConsole()) {
	    title = GUIResources.getText("title", "Device List");
	    notifiersTitle = GUIResources.getText("title", "Notifier List");
	} else {
	    String serverName = connection.getName();
	    title = GUIResources.getText("title", "Devices on {0}");
	    title = MessageFormat.format(title, serverName);
	    notifiersTitle = GUIResources.getText("title", "Notifiers on {0}");
	    notifiersTitle = MessageFormat.format(notifiersTitle, serverName);
	}
	setTitle(title);

	// The view names are set to the same strings as the titles.
	devicelistpane.getDevicesView().setName(title);
	devicelistpane.getNotifiersView().setName(notifiersTitle);
	// Only changes to the pane's "connected" property reach propertyChange.
	devicelistpane.addPropertyChangeListener("connected", this);

	setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

	// The devices view, the notifiers view and the dataset filter tree all take their context
	// menus from the same resource files under the same prefix.
	MultiListTable list;
	list = devicelistpane.getDevicesView();
	list.setContextMenuResourceFiles("com/dalteren/resource/devicelistmenu",
					 "com/dalteren/resource/menu",
					 "com/dalteren/resource/menu_default");
	list.setContextMenuResourcePrefix("devicelist_context");
	list = devicelistpane.getNotifiersView();
	list.setContextMenuResourceFiles("com/dalteren/resource/devicelistmenu",
					 "com/dalteren/resource/menu",
					 "com/dalteren/resource/menu_default");
	list.setContextMenuResourcePrefix("devicelist_context");
	list = devicelistpane.getDatasetView().getFilterTree();
	list.setContextMenuResourceFiles("com/dalteren/resource/devicelistmenu",
					 "com/dalteren/resource/menu",
					 "com/dalteren/resource/menu_default");
	list.setContextMenuResourcePrefix("devicelist_context");

	// A StatusOverlay becomes the glass pane, with its background set to null.
	StatusOverlay glassPane = new StatusOverlay();
	glassPane.setBackground(null);
	setGlassPane(glassPane);

	// pack computes the preferred size first, and each side is then capped at 70% of the screen.
	// For example, a preferred 1500x900 on a 1920x1080 screen becomes 1344x756.
	pack();
	Rectangle bounds = WindowPositioner.getScreenBounds(this);
	setSize((int)Math.min(getWidth() , bounds.width*0.7F),
		(int)Math.min(getHeight(), bounds.height*0.7F));

	// If the connection's device list is already open, the window is shown and the pane, when it
	// is Runnable, is initialized on the event thread afterwards. Otherwise the window is shown
	// and a ServerDeviceListPane is refreshed.
	boolean deviceListAlreadyOpen = connection.getDeviceList().isOpen();
	if (deviceListAlreadyOpen) {
	    setVisible(true);
	    if (devicelistpane instanceof Runnable) {
		// Initialize the table now that the window is visible.
		SwingUtilities.invokeLater((Runnable)devicelistpane);
	    }
	} else {
	    // With a null sensitivity the window is not added as a sensitive window.
	    if (sensitivity != null) {
		WindowManager.addSensitiveWindow(this, sensitivity.booleanValue());
	    }
	    setVisible(true);

	    if (devicelistpane instanceof ServerDeviceListPane) {
		// Will engage the asynchronous update processes.
		((ServerDeviceListPane)devicelistpane).refresh();
	    }
	}
    }

    public ActionMap getActionMap() {
	// create is sampled before the super call, so the actions below are added only when actionmap
	// is still null on entry.
	boolean create = (actionmap == null);
	ActionMap actions = super.getActionMap();
	if (create) {
	    addAction(Chooser.getWindowAction(),actions);
	    addAction(CIMDocFrame.RECENT_MAPS_ACTION,actions);
	    addAction(ToggleSoundAction.SOUND_ACTION,actions);
	    addAction(CIMDocFrame.loadShortcutAction,actions);
	    addAction(CIMDocFrame.showWelcomeAction,actions);
	    addAction(CIMDocFrame.gettingStartedAction,actions);
	    addAction(CIMDocFrame.aboutAction,actions);
	    addAction(CIMDocFrame.registerAction,actions);
	    addAction(new CreateMapAction(devicelistpane),actions);
	    addAction(new ExportDataAction(devicelistpane),actions);
	    addAction(new ImportDataAction(devicelistpane),actions);
	    addAction(new ImportMapAction(devicelistpane),actions);
	    addAction(new ImportProbeAction(devicelistpane),actions);
	    addAction(new ImportMIBAction(devicelistpane),actions);
	    addAction(new LoginAction(devicelistpane),actions);
	    addAction(new LogoutAction(devicelistpane),actions);
	    addAction(new ReloadProbesAction(devicelistpane),actions);
	    addAction(new EditServerSettingsAction(devicelistpane),actions);

	    addAction(new SelectUpDevicesAction(devicelistpane),actions);
	    addAction(new SelectDownDevicesAction(devicelistpane),actions);
	    addAction(new SelectDevicesAction(devicelistpane),actions);
	    addAction(new AttachNotifierServerAction(devicelistpane),actions);
	    addAction(new AcknowledgeAction(devicelistpane),actions);
	    addAction(new UnAcknowledgeAction(devicelistpane),actions);

	    addAction(new FlowWindowAction(devicelistpane),actions);
	    addAction(new ShowDeviceInLayer2Action(devicelistpane),actions);
	    addAction(new ReportsWindowAction(devicelistpane),actions);

	    addAction(new AddressSetAction(devicelistpane),actions);
	    addAction(new CommunitySetAction(devicelistpane),actions);
	    addAction(new PollIntervalSetAction(devicelistpane),actions);
	    addAction(new BehaviorSetAction(devicelistpane),actions);
	    addAction(new TimeoutSetAction(devicelistpane),actions);
	    addAction(new DataRetentionSetAction(devicelistpane),actions);
	    addAction(new DeviceKindSetAction(devicelistpane),actions);
	    addAction(new ProbeSetAction(devicelistpane),actions);
	    addAction(new RefreshDeviceAction(devicelistpane),actions);

	    // The to-front action is renamed "open-device-list" and grabs focus when it brings this
	    // window forward.
	    final boolean grabFocus = true;
	    AbstractAction toFrontAction = new ToFrontAction(this, grabFocus);
	    toFrontAction.putValue(Action.NAME, "open-device-list");
	    addAction(toFrontAction, actions);

	    // Making the window's map the parent of the pane's map lets lookups on the pane fall back
	    // to the window's actions.
	    ActionMap devicelistActions = devicelistpane.getActionMap();
	    if (devicelistActions != null) {
		devicelistActions.setParent(actions);
	    }

	    // A log menu action is added only for a LogIMConnection, while every server contributes
	    // its extension menu action.
	    IMConnection server = devicelistpane.getServer();
	    if (server instanceof LogIMConnection) {
		addAction(((LogIMConnection)server).getLogManager().getLogMenuAction(), actions);
	    }
	    addAction(server.getExtensionManager().getMenuAction(), actions);
	}
	// When the pane has an action map, that map is returned instead, so its own actions take
	// precedence and the window's actions come through its parent.
	if (devicelistpane != null) {
	    ActionMap devicelistActions = devicelistpane.getActionMap();
	    if (devicelistActions != null) {
		actions = devicelistActions;
	    }
	}
	return actions;
    }

    /**
     * After showing, the window registers itself with the server again if the pane is connected,
     * and it is always added to the WindowManager.
     */
    protected void showImpl() {
	super.showImpl();
	if (devicelistpane != null && devicelistpane.isConnected()) {
	    devicelistpane.getServer().resourceOpened(DEVICE_LIST_WINDOW_ID, this);
	}
        WindowManager.addWindow(this,null,false);
    }

    /**
     * Removing the registration after disposal lets a later createInstance build a fresh window.
     */
    public void dispose() {
	super.dispose();
	devicelistpane.getServer().resourceClosed(DEVICE_LIST_WINDOW_ID);
    }

    public DeviceList getDeviceList() {
	// The cast assumes the pane is a ServerDeviceListPane, which createDeviceListPane always
	// creates.
	return devicelistpane != null ? ((ServerDeviceListPane)devicelistpane).getModel() : null;
    }

    /**
     * Registers the window again on any "connected" change, but only while the pane is connected
     * and the window is showing.
     */
    public void propertyChange(final PropertyChangeEvent pce) {
	if (devicelistpane.isConnected() && isShowing()) {
	    // Re-register the window whenever the pane (re)connects.
    	    devicelistpane.getServer().resourceOpened(DEVICE_LIST_WINDOW_ID, this);
	}
    }

    /**
     * Notifiers are editable only when the server's protocol version compares at or above "1.0"; a
     * null version leaves them not editable.
     */
    protected DeviceListPane createDeviceListPane(final IMConnection connection) {
	DeviceListPane dlp =
	    new ServerDeviceListPane(connection, connection.getDeviceList());

	MultiListTable notiyTable = dlp.getNotifiersView();
	if (notiyTable != null && notiyTable instanceof DeviceNotifierListTable) {
	    DeviceNotifierListTable notifiers = (DeviceNotifierListTable)notiyTable;
	    Version protocolVersion = connection.getProtocolVersion();
	    notifiers.setEditable(protocolVersion != null && protocolVersion.compareTo("1.0") >=0);
	}

	return dlp;
    }

    /**
     * Builds the menu bar from the combined action map using the "devicelist" menu resources.
     */
    protected final void initMenuBar() {
	setMenuBar(new MenuBuilder(getActionMap(), "devicelist",
				   "com/dalteren/resource/menu", "com/dalteren/resource/menu_default"));
    }

    /**
     * A reset rebuilds the whole menu bar rather than patching it.
     */
    protected final void resetMenuBar() {
	initMenuBar();
    }

    /**
     * The window counts as a document window except in console mode.
     */
    protected final boolean isDocumentWindow() {
	return !AppInfo.isConsole();
    }

    /**
     * Writes a device-list section into the profile details.
     */
    protected static class DeviceListLogger implements ProfileDetailLogger {

	public int getOrder() {
	    return 950;
	}

	/**
	 * The first pass lists every connection whose device list is open. The second pass lists
	 * device lists held by DeviceListWindow frames that the first pass did not tally, under
	 * "Closed Lists".
	 */
	public void logProfileDetails(PrintWriter out) {
	    out.println("Device Lists:");

	    IMConnection connections[] = IMConnectionFactory.getAllConnections();
	    boolean printedHeader = false;
	    int totalDevices = 0, totalLists = 0, subTotalDevices = 0, subTotalLists = 0;

	    List<DeviceList> talliedLists = new LinkedList<DeviceList>();

	    for (IMConnection connection : connections) {
		// Null entries in the connection array are skipped.
		if (connection == null) continue;
		DeviceList devicelist = connection.getDeviceList();
		if (devicelist != null && devicelist.isOpen()) {
		    if (!printedHeader) {
			out.println("    Server                           Devices   Open");
			printedHeader = true;
		    }
		    out.print("    ");

		    String name = connection.getName();
		    out.print(name);
		    // Pads the name to a fixed column: a 10-character name gets 23 spaces, and names of 33
		    // or more characters get none.
		    for (int j = 32 - name.length(); j >= 0; j--) out.print(' ');

		    int count = devicelist.getSize();
		    subTotalDevices += count;
		    logStat(String.valueOf(count), out);
		    logStat(String.valueOf(devicelist.isOpen()), out);

		    out.println();

		    talliedLists.add(devicelist);
		    subTotalLists++;
		}
	    }

	    if (!printedHeader) {
		out.println("\t<None>");
	    } else {
		out.println("\t       --------------------------------------");
		out.print("  Open Total                         ");
		logStat(String.valueOf(subTotalDevices), out);
	    }

	    // Keeps the open-section totals and resets the subtotals for the frame pass.
	    totalDevices = subTotalDevices; totalLists = subTotalLists;
	    subTotalDevices = 0; subTotalLists = 0;

	    Frame[] frames = Frame.getFrames();
	    if (frames == null || frames.length <= 0) {
		// no frames to report on
	    } else {
		for (Frame f : frames) {
		    if (!(f instanceof DeviceListWindow)) continue;
		    DeviceList devicelist = ((DeviceListWindow)f).getDeviceList();
		    if (devicelist == null) continue;
		    // A list that was already tallied is removed from the tally and skipped.
		    if (talliedLists.remove(devicelist)) continue;

		    talliedLists.add(devicelist);
		    // The "Closed Lists" heading is printed just before the first entry in this section.
		    if (subTotalLists == 0) {
			if (printedHeader) {out.println();}
			out.println("\nClosed Lists:");
		    }
		    if (!printedHeader) {
			out.println("    Server                           Devices   Open");
			printedHeader = true;
		    }
		    // A window whose pane has no server is shown with the name "?".
		    IMConnection connection = ((DeviceListWindow)f).devicelistpane.getServer();

		    out.print("    ");

		    String name = connection == null ? "?" : connection.getName();
		    out.print(name);
		    for (int j = 32 - name.length(); j >= 0; j--) out.print(' ');

		    int count = devicelist.getSize();
		    subTotalDevices += count;
		    logStat(String.valueOf(count), out);
		    logStat(String.valueOf(devicelist.isOpen()), out);

		    out.println();

		    subTotalLists++;
		}

		if (subTotalLists > 0) {
		    out.println("\t       --------------------------------------");
		    out.print("  Closed Total                       ");
		    logStat(String.valueOf(subTotalDevices), out);
		}

		out.println();
	    }

	    // A grand total appears only when both sections listed lists and the open section counted
	    // at least one device; it adds the second section's devices to the open total.
	    if (!printedHeader || subTotalLists <= 0 || totalLists <= 0 || totalDevices <= 0) {
		// nothing to add
	    } else {
		totalDevices += subTotalDevices;
		out.println("\t       --------------------------------------");
		out.print("  Total                              ");
		logStat(String.valueOf(totalDevices), out);

		out.println();
	    }
	}

	// Prints the value padded to a fixed column width.
	private static void logStat(String val, PrintWriter out) {
	    out.print(val);
	    // Pads each value to ten characters, so "42" is followed by 8 spaces; values of ten or
	    // more characters get no padding.
	    for (int j = 9 - val.length(); j >= 0; j--) out.print(' ');
	}
    }

}
