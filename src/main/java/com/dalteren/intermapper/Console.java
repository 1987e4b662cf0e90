/*
 * Specializes the Chooser map-list window for one local server. The server list holds only
 * KaliURL.getLocalHost(), service discovery does nothing, and add/remove-server actions are
 * dropped. Map and server actions from the base action map are wrapped in
 * TableSelectionActionWrapper, so they act on the selected rows, or on row 0 when nothing is
 * selected, either through a GenericActionRunner or through the wrapped action itself. After a
 * failed connection, checkConnection asks a service-control executable for the server status and
 * tests a loopback socket pair to build a reason and title. showError then either defers to the
 * base class or opens ServerStartingWarning, which keeps retrying until the server opens or the
 * user cancels.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.IconFactory;
import com.dalteren.gui.swing.ListToolBar;
import com.dalteren.gui.swing.NoticeWindow;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.action.DeviceFindAction;
import com.dalteren.intermapper.net.ConnectionChangeEvent;
import com.dalteren.intermapper.net.ConnectionListener;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.LogIMConnection;
import com.dalteren.io.BufferedInputStream;
import com.dalteren.slp.ServiceURL;
import com.dalteren.util.GenericTimer;
import com.dalteren.util.timer.AbstractTimerTask;
import com.dalteren.util.timer.TimerTask;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

public class Console extends Chooser {

  protected Console() {}

  @Override
  public void autoOpen() {
    // Runs at once on the calling thread. Without a valid client license the opener reschedules
    // itself on GenericTimer instead of opening anything.
    new AutoOpener().run();
  }

  @Override
  protected void installActions(Action action) {
    // The base map must be filled first so the actions below can be looked up and wrapped. The add
    // and remove entries go because the list only ever holds the local server.
    super.installActions(action);
    ActionMap actions = super.getActionMap();
    actions.remove("add-server");
    actions.remove("remove-server");
    action = actions.get("create-map");
    if (action != null) {
      // The casts require the stored action to be both a SelectionAction and an IMNodeAction. The
      // runner calls doActionPerNode for each chosen entry, and true keeps the wrapper enabled
      // whatever the selection.
      addAction(new TableSelectionActionWrapper(
          (SelectionAction) action, new GenericActionRunner((IMNodeAction) action), true),
          actions);
    }
    action = actions.get("import-map");
    if (action != null) {
      addAction(new TableSelectionActionWrapper(
          (SelectionAction) action, new GenericActionRunner((IMNodeAction) action), true),
          actions);
    }
    action = actions.get("import-direct");
    if (action != null) {
      addAction(new TableSelectionActionWrapper(
          (SelectionAction) action, new GenericActionRunner((IMNodeAction) action), true),
          actions);
    }
    action = actions.get("import-probe");
    if (action != null) {
      addAction(new TableSelectionActionWrapper(
          (SelectionAction) action, new GenericActionRunner((IMNodeAction) action), true),
          actions);
    }
    action = actions.get("import-mib");
    if (action != null) {
      addAction(new TableSelectionActionWrapper(
          (SelectionAction) action, new GenericActionRunner((IMNodeAction) action), true),
          actions);
    }
    action = actions.get("export-direct");
    if (action != null) {
      addAction(new TableSelectionActionWrapper(
          (SelectionAction) action, new GenericActionRunner((IMNodeAction) action), true),
          actions);
    }
    // With a null runner, the wrapper passes the row indexes straight to the wrapped action's own
    // doAction.
    action = actions.get("login");
    if (action != null) {
      addAction(new TableSelectionActionWrapper((SelectionAction) action, null, true), actions);
    }
    action = actions.get("logout");
    if (action != null) {
      addAction(new TableSelectionActionWrapper((SelectionAction) action, null, true), actions);
    }
    action = actions.get("open-device-list");
    if (action != null) {
      addAction(new TableSelectionActionWrapper((SelectionAction) action, null, true), actions);
    }

    action = actions.get("edit-server-settings");
    if (action != null) {
      // false makes enablement follow the wrapped action's isEnabled for the local server node.
      addAction(new TableSelectionActionWrapper((SelectionAction) action, null, false), actions);
    }

    // Deferred to the event dispatch thread, and both actions are built against multilist at that
    // point. The nested invokeLater rebuilds the menu bar only after both have been added, so a
    // menu built earlier lacks them. The register action's runner marks the connection to register
    // at login before running.
    SwingUtilities.invokeLater(() -> {
      Action reloadProbesAction = new ReloadProbesAction(Console.this.multilist);
      reloadProbesAction = new TableSelectionActionWrapper(
          (SelectionAction) reloadProbesAction, null, true);
      addAction(reloadProbesAction, actions);
      Action registerServerAction = new RegisterServerAction(Console.this.multilist);
      registerServerAction = new TableSelectionActionWrapper((SelectionAction) registerServerAction,
          new RegistrationActionRunner((IMNodeAction) registerServerAction), false);
      addAction(registerServerAction, actions);
      SwingUtilities.invokeLater(() -> resetMenuBar(Console.this.getActionMap()));
    });
  }

  @Override
  protected void init() {
    super.init();
    ActionMap actions = super.getActionMap();
    Action action;

    /* Bind the remove button to the disable-map action, keeping its icon and text. */

    action = actions.get("disable-map");
    if (action != null) {
      Icon icon = removeButton.getIcon();
      String text = removeButton.getText();
      // setAction replaces the button's icon and text with the action's own, so both are saved
      // before the call and restored after it.
      removeButton.setAction(action);
      removeButton.setIcon(icon);
      removeButton.setText(text);
    }

    // 300 pixels wide and eight rows high; for example, a row height of 16 gives a 128-pixel
    // viewport.
    Dimension dim = new Dimension(300, multilist.getRowHeight() * 8);
    multilist.setPreferredScrollableViewportSize(dim);

    ServerNode trueRoot = null;
    // The first child of the model root is taken as the local server. Building its connection here
    // lets a LogIMConnection contribute its log menu action.
    TreeNode root = (TreeNode) mapTableModel.getRoot();
    if (root.getChildCount() > 0) {
      trueRoot = (ServerNode) root.getChildAt(0);
    }
    if (trueRoot != null) {
      IMConnection conn = trueRoot.ensureConnection();
      if (conn instanceof LogIMConnection) {
        LogIMConnection logConn = (LogIMConnection) conn;
        addAction(logConn.getLogManager().getLogMenuAction(), getActionMap());
      }
    }
  }

  @Override
  protected JButton addToolbarAddButton(ListToolBar toolbar) {
    JButton button = toolbar.addButton(IconFactory.getAddIcon(), 0);

    ActionMap actions = super.getActionMap();
    Action action = actions.get("create-map");
    if (action != null) {
      Icon icon = button.getIcon();
      String text = button.getText();
      // As in init, the action's icon and text would replace the button's, so they are restored.
      // The tooltip is set afterwards so the action's value does not overwrite it.
      button.setAction(action);
      button.setIcon(icon);
      button.setText(text);
    }

    button.setToolTipText(GUIResources.getText("tooltip", "Add new map"));

    return button;
  }

  @Override
  protected ServerList initServerList(ServerList servers) {
    // Any server entries passed in are discarded, leaving just the local host URL.
    servers.clear();
    servers.add(KaliURL.getLocalHost());
    return servers;
  }

  @Override
  protected void initServiceLocation(ServerList servers) {
    /* Do nothing -- no need to look for more servers. */
  }

  @Override
  protected Action createEditServerAction(JTable table, ServerList servers) {
    // true keeps the server info action enabled even with no usable selection.
    return new TableSelectionActionWrapper(new ServerInfoAction(table, servers), null, true);
  }

  /**
   * Writes a reason into args[0] and a title into args[1], or null into both when no problem was
   * found, so a non-null args needs at least two slots. Only port is read among the address
   * parameters; it is compared against the port the service reports.
   */
  @Override
  protected void checkConnection(String host, String hostname, int port, String[] args) {
    String reason = null;
    String title = null;

    /* Find out if the server was actually started and/or running. We can do this
     * by running the service control executable with --server-status.
     * */
    String[] executable = null;
    try {

      // A failure of any kind here, such as a missing class or method, is only logged. It leaves
      // executable null, which skips the whole status check.
      executable = (String[]) Class.forName("com.dalteren.intermapper.prefs.client.ServiceControlPane").getMethod("findExecutable", (Class[]) null)
          .invoke((Object) null, (Object[]) null);
    } catch (Throwable e) {
      CDebug.warn("Console", "Could not invoke com.dalteren.intermapper.prefs.client.ServiceControlPane.findExecutable()", e);
    }
    // The status command runs only when the first element is present and not blank.
    if (executable != null && executable.length > 0 && executable[0] != null && executable[0].trim().length() > 0) {
      List<String> output = new LinkedList<String>();
      try {
        CDebug.info("Console", "Running " + executable[0]);
        Process process = Runtime.getRuntime().exec(new String[] {executable[0], "--server-status"});
        BufferedInputStream rawOutput = new BufferedInputStream(process.getInputStream());
        Reader outputReader = new InputStreamReader(rawOutput);
        int c = 0;
        // Output is split on the platform line separator. A line ends when the separator's last
        // character arrives and, for a separator longer than one character, when the buffer ends
        // with the whole separator. For example, with "\r\n", reading "status: R/ready\r\n" yields
        // "status: R/ready", and a lone "\r" stays inside the line.
        String eol = System.getProperty("line.separator", "\n");
        char lastCharOfEOL = eol.charAt(eol.length() - 1);
        StringBuilder lineSB = new StringBuilder(20);
        String line;
        while ((c = outputReader.read()) != -1) {
          lineSB.append((char) c);
          if (c == lastCharOfEOL) {
            if ((eol.length() == 1) || lineSB.toString().endsWith(eol)) {
              line = lineSB.substring(0, lineSB.length() - eol.length());
              output.add(line);
              lineSB.setLength(0);
            }
          }
        }
        // Text after the last separator is still kept as a final line.
        if (lineSB.length() > 0) {
          line = new String(lineSB);
          output.add(line);
        }
        outputReader.close();
      } catch (Throwable e) {
        CDebug.warn("Console", "Could not get output of " + executable[0], e);
      }
      if (!output.isEmpty()) {
        /* Parse the output of the status command.
         * The process status line looks like:  status: X/Y
         */
        Pattern regex = Pattern.compile(".*status:\\s*(.)/(.*)");
        Matcher matcher;
        Iterator<String> lines;
        String line = null;
        char serverStatusChar = (char) 0;
        String serverStatus = null;

        for (lines = output.iterator(); (serverStatus == null) && lines.hasNext();) {
          line = lines.next();
          matcher = regex.matcher(line);
          if (matcher.matches() && (matcher.groupCount() >= 2)) {
            serverStatusChar = matcher.group(1).charAt(0);
            serverStatus = matcher.group(2);
          }
        }

        if (serverStatus != null) {
          String serverKey = "server.process";
          String serverName = GUIResources.getText("errors", serverKey);
          String theServer = GUIResources.getText("errors", "the server");
          int realPort;
          /* R means good; N means not so good */
          realPort = Integer.MIN_VALUE;
          if (serverStatusChar == 'R') {
            if (serverStatus.equalsIgnoreCase("ready")) {
              /* Make sure the port is correct. */
              for (lines = output.iterator(), matcher = null, regex = Pattern.compile("port:\\s*(\\d*)"); (realPort == Integer.MIN_VALUE) && lines.hasNext();) {
                line = lines.next();
                matcher = regex.matcher(line);
                if (matcher.matches() && (matcher.groupCount() >= 1)) {
                  try {
                    realPort = Integer.parseInt(matcher.group(1));
                  } catch (NumberFormatException err) {
                    CDebug.warn("Console", "Could not parse port: " + line);
                  }
                }
              }
              if (realPort > 0) {
                // A matching port leaves title null, so control falls through to the firewall
                // check below.
                if (realPort != port) {
                  // The #####-pattern number format prints the port without grouping separators,
                  // so 8181 stays "8181".
                  title = GUIResources.getText("errors",
                      "{0} is listening on a different port ({1,number,#####}).");
                }
              } else {
                CDebug.warn("Console", "Could not parse port: " + line);
              }
            } else if (serverStatus.equalsIgnoreCase("busy")) {
              title = GUIResources.getText("errors", "{0} is not responsive.");
            } else if (serverStatus.equalsIgnoreCase("stopping")) {
              title = GUIResources.getText("errors", "{0} is shutting down.");
            } else if (serverStatus.equalsIgnoreCase("starting")) {
              title = GUIResources.getText("errors", "{0} is starting up.");
            }
          } else if (serverStatusChar == 'N') {
            if (serverStatus.equalsIgnoreCase("stopped")) {
              title = GUIResources.getText("errors", "{0} is not running.");
            } else if (serverStatus.equalsIgnoreCase("unknown")) {
              title = GUIResources.getText("errors", "{0} has stopped.");
            } else if (serverStatus.equalsIgnoreCase("missing")) {
              title = GUIResources.getText("errors", "{0} does not seem to be installed.");
            }
          }
          if (title != null) {
            // {0} becomes the localized server process name and {1} becomes the port. A status
            // word that is not listed above leaves title null.
            title = MessageFormat.format(title, serverName, realPort);
            reason = GUIResources.getText("errors", "Could not connect to InterMapper on this computer.");
          }
        } else {
          CDebug.warn("Console", "Could not parse output of " + executable[0] + "\n" + output);
        }
      }
    }

    // Reached when the status check found nothing wrong or could not run. A loopback connect then
    // tests whether local sockets can be used.
    if (title == null) {
      /* The server appears to be running. Let's make sure the firewall settings
       * are OK. */
      try {
        InetAddress local = InetAddress.getByName(KaliURL.getLocalHost().getAddress());
        // Port 0 asks for any free port, with a backlog of 5 on the local host address. The
        // constructor already binds, so the bind call only covers the case where it did not.
        ServerSocket listen = new ServerSocket(0, 5, local);
        if (!listen.isBound()) {
          listen.bind(null, 5);
        }
        if (listen.isBound()) {
          Socket speak = new Socket();
          try {
            // Waits at most 2000 milliseconds for the connection to the listener just opened.
            speak.connect(new InetSocketAddress(local, listen.getLocalPort()), 2000);
            if (!speak.isConnected()) {
              title = GUIResources.getText("errors", "Could not connect to {0}.");
            }
          } catch (IOException err) {
            title = GUIResources.getText("errors", "Could not open an outgoing socket to {0}.");
          } finally {
            closeQuietly(speak);
          }
        } else {
          title = GUIResources.getText("errors", "Could not open an incoming socket on {0}.");
        }
        closeQuietly(listen);
        if (title != null) {
          title = MessageFormat.format(title, local.getHostAddress());
        }
      } catch (SecurityException ignore) {
        title = null;
      } catch (Throwable cantHappen) {
      }
      if (title != null) {
        reason = GUIResources.getText("errors", "Please check your firewall settings.");
      }
    }

    // With a null args, the result is computed and then dropped.
    if (args != null) {
      args[0] = reason;
      args[1] = title;
    }
  }

  /**
   * Displays details on an error, or a progress dialog that keeps retrying
   * while the local server is still starting up.
   */
  @Override
  protected void showError(Component comp, String reason, String title, String msg, Throwable t) {
    String serverKey = "server.process";
    String serverName = GUIResources.getText("errors", serverKey);
    // The dialog is used only for a ConnectException whose title equals the formatted "starting
    // up" text that checkConnection builds with the same resource keys.
    if (t instanceof ConnectException && title != null
        && title.equalsIgnoreCase(
            MessageFormat.format(GUIResources.getText("errors", "{0} is starting up."), serverName))) {
      ServerStartingWarning.restart(comp, reason, title, msg, getServerNode());
    } else {
      super.showError(comp, reason, title, msg, t);
    }
  }

  /**
   * An IOException on close is ignored. A null argument is not checked.
   */
  private static void closeQuietly(Closeable c) {
    try {
      c.close();
    } catch (IOException ignore) {
    }
  }

  /**
   * Actions removed from the default action map in getDefaultActions.
   */
  private static final String[] IMRA_ONLY_ACTIONS =
      {"add-server", "remove-server", "register-client"};

  @Override
  public ActionMap getDefaultActions(Component c) {
    // Entries from this window's action map replace the defaults under the same keys, so callers
    // share the instances installed here. Keys missing from this window's map are skipped;
    // "register-server" is one of them until the deferred step in installActions has run.
    ActionMap actionMap = super.getDefaultActions(c);
    ActionMap maplistActionMap = getActionMap();
    Arrays.stream(IMRA_ONLY_ACTIONS).forEach(a -> actionMap.remove(a));
    Object key = "create-map";
    Action action = maplistActionMap.get(key);
    if (action != null) {
      actionMap.put(key, action);
    }
    key = "import-map";
    action = maplistActionMap.get(key);
    if (action != null) {
      actionMap.put(key, action);
    }
    key = "import-direct";
    action = maplistActionMap.get(key);
    if (action != null) {
      actionMap.put(key, action);
    }
    key = "import-probe";
    action = maplistActionMap.get(key);
    if (action != null) {
      actionMap.put(key, action);
    }
    key = "import-mib";
    action = maplistActionMap.get(key);
    if (action != null) {
      actionMap.put(key, action);
    }
    key = "export-direct";
    action = maplistActionMap.get(key);
    if (action != null) {
      actionMap.put(key, action);
    }
    key = "register-server";
    action = maplistActionMap.get(key);
    if (action != null) {
      actionMap.put(key, action);
    }
    key = "login";
    action = maplistActionMap.get(key);
    if (action != null) {
      actionMap.put(key, action);
    }
    key = "logout";
    action = maplistActionMap.get(key);
    if (action != null) {
      actionMap.put(key, action);
    }
    key = "open-device-list";
    action = maplistActionMap.get(key);
    if (action != null) {
      actionMap.put(key, action);
    }
    key = "edit-server-settings";
    action = maplistActionMap.get(key);
    if (action != null) {
      actionMap.put(key, action);
    }
    addAction(DeviceFindAction.getInstance(), actionMap);
    return actionMap;
  }

  private class AutoOpener implements Runnable {

    @Override
    public void run() {
      SerialNumber serialNumber = SerialNumber.getCurrentSerialNumber();
      // Without a valid license, the opener is scheduled to run again through GenericTimer and
      // checks once more.
      if (serialNumber.isValidClientLicense()) {
        /* Open the local server's entry. */
        if (multilist.getRowCount() > 0) {
          // An entry that is already open is left alone, so repeated calls do not reopen it.
          ServerNode entry = Console.getServerNode();
          if (entry != null && !entry.isOpen()) {
            Chooser.openEntries(new ServerNode[] {entry}, false);
          }
        }
      } else {
        /* Check again later until a valid client license is present. */
        GenericTimer.schedule(this, 1L, 0L, 0L);
      }
    }
  }

  /**
   * Returns null when there is no chooser instance, no table model, or no child under the model
   * root. Otherwise it returns the first child, cast to ServerNode.
   */
  private static ServerNode getServerNode() {
    ServerNode server = null;
    Chooser chooserFrame = Chooser.getInstanceNonBlocking();
    if (chooserFrame != null && chooserFrame.mapTableModel != null) {
      TreeNode rootNode = (TreeNode) chooserFrame.mapTableModel.getRoot();
      if (rootNode != null && rootNode.getChildCount() > 0) {
        server = (ServerNode) rootNode.getChildAt(0);
      }
    }
    return server;
  }

  /**
   * Adapts an IMNodeAction to ActionRunner. createRunner gives each call a fresh runner that holds
   * the given entries and the same action.
   */
  protected static class GenericActionRunner extends ActionRunner {

    private final IMNodeAction action;

    public GenericActionRunner(IMNodeAction action) {
      super(null);
      this.action = action;
    }

    @Override
    protected String getErrorStatusMessage(AbstractIMNode entry) {
      return action.getErrorStatusMessage();
    }

    @Override
    protected void doAction(AbstractIMNode entry) {
      action.doActionPerNode(entry);
    }

    @Override
    protected Runnable createRunner(AbstractIMNode[] entries) {
      GenericActionRunner runner = new GenericActionRunner(action);
      runner.setEntries(entries);
      return runner;
    }
  }

  protected static class RegistrationActionRunner extends GenericActionRunner {

    public RegistrationActionRunner(IMNodeAction action) {
      super(action);
    }

    @Override
    public void run() {
      // Only the first entry is checked. For a disconnected node, a connection is created if
      // needed and told to register at login before the base run executes.
      if (entries != null) {
        AbstractIMNode entry = entries[0];
        if ((entry != null) && (!entry.isConnected())) {
          IMConnection conn = entry.ensureConnection();
          conn.setRegisterAtLogin(true);
        }
      }
      super.run();
    }

  }

  /**
   * Shows a SelectionAction under its own NAME and table while taking over selection handling.
   * Rows map to nodes through column 0 of the table.
   */
  private static final class TableSelectionActionWrapper extends MapListSelectionAction {

    private final ActionRunner actionRunner;
    private final boolean alwaysEnabled;
    private final SelectionAction action;

    public TableSelectionActionWrapper(SelectionAction action, ActionRunner actionRunner,
        boolean alwaysEnabled) {
      super((String) action.getValue(Action.NAME), action.getTable());
      this.action = action;
      this.actionRunner = actionRunner;
      this.alwaysEnabled = alwaysEnabled;

      // The wrapped action stops hearing selection changes directly, so enablement is decided
      // here. enableAction sets the initial state.
      table.getSelectionModel().removeListSelectionListener(this.action);
      enableAction();
    }

    @Override
    protected final boolean isActOnServerMapCollections() {
      boolean act = false;
      if (this.action instanceof MapListSelectionAction) {
        MapListSelectionAction mapActionCheck = (MapListSelectionAction) this.action;
        act = mapActionCheck.isActOnServerMapCollections();
      }
      return act;
    }

    @Override
    public final void actionPerformed(ActionEvent evt) {
      // An empty table does nothing. With no selection, the action applies to row 0 alone.
      if (table.getRowCount() > 0) {
        int[] rows;

        /* Do the action for all selected rows. */
        if (table.getSelectedRowCount() <= 0) {
          rows = new int[] {0};
        } else {
          rows = table.getSelectedRows();
        }

        doAction(rows);
      }
    }

    @Override
    protected void setEnabledImpl(boolean enable) {
      // alwaysEnabled forces the action on whatever the caller asks.
      super.setEnabledImpl(this.alwaysEnabled || enable);
    }

    @Override
    protected final void doAction(int[] selectedRows) {
      if ((selectedRows == null || selectedRows.length == 0) && table.getRowCount() > 0) {
        selectedRows = new int[] {0};
      }

      // Without a runner, or for actions on server map collections, the row indexes go to the
      // wrapped action. Otherwise entries stays parallel to the rows, with null in the slots for
      // missing or disabled nodes, and the runner starts only if slot 0 is filled. For example,
      // with rows {0, 2} and row 0 disabled, nothing runs.
      if ((actionRunner == null) || (isActOnServerMapCollections())) {
        this.action.doAction(selectedRows);

      } else if (selectedRows != null) {
        AbstractIMNode[] entries = new AbstractIMNode[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
          AbstractIMNode entry = (AbstractIMNode) table.getValueAt(selectedRows[i], 0);
          if (entry != null && isEnabled(entry)) {
            entries[i] = entry;
          }
        }
        if (entries[0] != null) {
          actionRunner.setEntries(entries);
          actionRunner.run();
        }
      }
    }

    @Override
    protected void enableAction() {
      ServerNode node = getServerNode();
      // && binds tighter than ||, so without alwaysEnabled, the action must exist, the server node
      // must exist, and the action must accept that node.
      setEnabledImpl(this.alwaysEnabled
          || (this.action != null) && (node != null) && this.action.isEnabled(node));
    }

    @Override
    protected boolean isEnabled(AbstractIMNode entry) {
      // A null entry is checked as the local server node.
      return this.alwaysEnabled || this.action
          .isEnabled((entry == null) ? getServerNode() : entry);
    }
  }

  /**
   * Enabled only for connected entries. The work goes to the static doAction of the same-named
   * class in the action package, using the entry's connection.
   */
  protected static final class ReloadProbesAction extends IMNodeAction {

    public ReloadProbesAction(JTable table) {
      super("reload-probes", table);
    }

    @Override
    protected final boolean isDisabledForDetectionMap() {
      return true;
    }

    @Override
    protected boolean isEnabled(AbstractIMNode entry) {
      return entry.isConnected();
    }

    @Override
    protected void doActionPerConnectedNode(AbstractIMNode entry) {
      com.dalteren.intermapper.action.ReloadProbesAction.doAction(table, entry.getConnection());
    }

    @Override
    protected String getErrorStatusMessage() {
      return GUIResources.getText("errors", "Unable to reload probes.");
    }

    @Override
    protected String getErrorReasonMessage() {
      return GUIResources.getText("errors",
          "You must be connected to an InterMapper server in order to reload its probes.");
    }

    @Override
    protected String getErrorTitle() {
      return GUIResources.getText("errors", "Reload Probes Error");
    }

  }

  protected static class RegisterServerAction extends AdminIMNodeAction {

    public RegisterServerAction(JTable table) {
      super("register-server", table);
    }

    @Override
    protected boolean isEnabled(AbstractIMNode entry) {
      // Also enabled for a disconnected entry, so that registration can proceed after connecting.
      // Otherwise the admin check in the base class decides.
      return ((((entry != null) && (!entry.isConnected())) || super.isEnabled(entry)));
    }

    @Override
    protected boolean isDisabledForDetectionMap() {
      return false;
    }

    @Override
    protected String getErrorStatusMessage() {
      return GUIResources.getText("errors", "Unable to register the server.");
    }

    @Override
    protected String getErrorReasonMessage() {
      return GUIResources.getText("errors",
          "You must be connected to an InterMapper server in order to register it.");
    }

    @Override
    protected String getErrorTitle() {
      return GUIResources.getText("errors", "Server Registration Error");
    }

    @Override
    protected void doActionPerConnectedNode(AbstractIMNode entry) {
      entry.getConnection().addServerLicense(table);
    }
  }

  protected static class ServerInfoAction extends EditServerAction {

    public ServerInfoAction(JTable table, ServerList servers) {
      super(table, servers);
    }

    @Override
    protected boolean areAddressAndNameEditable(boolean forEditsOnly) {
      return false;
    }

    @Override
    protected String getReason(ServiceURL server) {
      String msg;

      // Only a permanent server returns a message; any other server, or null, gives no reason.
      if (server != null && server.isPermanent()) {
        msg = GUIResources.getText("errors", "You must log out from this server before changing the port.");
      } else {
        msg = null;
      }

      return msg;
    }

    @Override
    protected void saveChanges() {
      try {
        // Stores the current local host port under "console_port" in the user preference node. Any
        // failure is only logged.
        Preferences.userRoot().node("/com/dalteren").putInt("console_port",
            KaliURL.getLocalHostPort());
      } catch (Throwable error) {
        CDebug.warn("Console", "Error while saving port preference.", error);
      }
    }

    @Override
    protected boolean replaceServer(ServerList servers, ServiceURL oldServer,
        ServiceURL newServer) {
      // A negative or unchanged port returns false and changes nothing. For example, 8181 to 8282
      // updates KaliURL, replaces the list entry with the new local URL, and disposes the old
      // connection.
      int oldPort = KaliURL.getLocalHostPort();
      int newPort = (newServer != null) ? newServer.getPort() : -1;
      boolean changed;

      if (newPort < 0 || oldPort == newPort) {
        changed = false;
      } else {
        KaliURL.setLocalHostPort(newPort);
        // The node is captured before the list changes so its old connection can still be reached.
        ServerNode oldServerNode = Console.getServerNode();
        servers.remove(oldServer);
        servers.add(KaliURL.getLocalHost());

        if (oldServerNode != null) {
          IMConnection conn = oldServerNode.getConnection();
          if (conn != null) {
            conn.dispose();
          }
        }

        changed = true;
      }

      return changed;
    }
  }

  /**
   * At most one instance is tracked in currentInstance, guarded by the class lock. While visible,
   * the timer task reruns run every ATTEMPT_DELAY in GenericTimer's units, retrying the open until
   * the server is open or opening is cancelled.
   */
  protected static final class ServerStartingWarning extends CGenericDialog
      implements ConnectionListener, Runnable, ActionListener {

    private static final long ATTEMPT_DELAY = 3L;

    private static ServerStartingWarning currentInstance;

    private final ServerNode server;
    private final TimerTask timer = new AbstractTimerTask(this, ATTEMPT_DELAY, ATTEMPT_DELAY, Long.MIN_VALUE);
    /**
     * True only while this dialog is the one that set the server's opening flag, so cleanup clears
     * only a flag it set itself.
     */
    private boolean opening;

    private ServerStartingWarning(Component comp, String reason, String title, String msg,
        ServerNode server) {
      super(JOptionPane.getFrameForComponent(comp), msg, false);
      this.server = server;

      // A null server gets no listener, and the dialog is then never shown.
      IMConnection conn = (this.server != null) ? this.server.getConnection() : null;
      if (conn != null) {
        conn.addConnectionListener(this);
      }

      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

      Container messagePane = new Box(BoxLayout.PAGE_AXIS);
      JProgressBar progressBar = new JProgressBar(SwingConstants.HORIZONTAL);
      progressBar.setIndeterminate(true);
      messagePane.add(progressBar);
      messagePane.add(OptionDialogFactory.constructMessageComponent(
          GUIResources.getText("errors", "Connecting to InterMapper..."), title));

      JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
      Object[] options = new Object[] {cancel};
      Icon icon = null;

      setContentPane(new JOptionPane(messagePane, JOptionPane.INFORMATION_MESSAGE,
          JOptionPane.DEFAULT_OPTION, icon, options, cancel));

      cancel.addActionListener(this);

      /* Allow the dialog's Cancel button to be triggered by the Esc key. */
      initCancelButton(cancel);

      getRootPane().setWindowDecorationStyle(JRootPane.INFORMATION_DIALOG);

      setResizable(false);

      pack();
      WindowPositioner.setLocationRelativeTo(comp, this);

      // An already open server gets a packed dialog that is never shown and no timer.
      if (this.server != null && !this.server.isOpen()) {
        restart();
        setVisible(true);
        GenericTimer.schedule(this.timer);
      }
    }

    @Override
    @Deprecated
    public void hide() {
      // Every path that hides the dialog goes through here, so hiding by any route runs the
      // cleanup in cancel.
      super.hide();
      if (!isVisible()) {
        cancel();
      }
    }

    /**
     * Works in two steps: when visible, hide() runs, which calls back here once the dialog is
     * invisible. That second call restores the opening flag, detaches the listener, stops the
     * timer and releases the singleton slot.
     */
    public void cancel() {
      if (isVisible()) {
        hide();

      } else {
        if (this.opening && this.server.isOpening()) {
          this.server.setOpening(false);
        }
        this.opening = false;

        IMConnection conn = this.server.getConnection();
        if (conn != null) {
          conn.removeConnectionListener(this);
        }

        this.timer.cancel();

        synchronized (ServerStartingWarning.class) {
          if (ServerStartingWarning.currentInstance == this) {
            ServerStartingWarning.currentInstance = null;
          }
        }
      }
    }

    public void restart() {
      // If another party already set the opening flag, it is left alone and opening stays false.
      if (!this.server.isOpening()) {
        this.opening = true;
        this.server.setOpening(true);
      }
    }

    @Override
    public void connectionChanged(ConnectionChangeEvent event) {
      // Any connection change that leaves the server open ends the dialog.
      if (this.server.isOpen()) {
        cancel();
      }
    }

    @Override
    public void run() {
      // On each tick, an open server or a cancelled opening ends the wait. Otherwise the flag is
      // cleared before openEntries retries, so the retry is not seen as an open already in
      // progress.
      if (this.server.isOpen() || this.server.cancelledOpening()) {
        cancel();

      } else {
        if (this.opening && this.server.isOpening()) {
          this.server.setOpening(false);
        }
        this.opening = false;

        openEntries(new AbstractIMNode[] {this.server}, false);

        if (this.server.cancelledOpening()) {
          cancel();
        }
      }
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
      // The Cancel button hides the dialog, which runs cleanup through hide(), then releases it.
      hide();
      dispose();
    }

    public static void restart(Component comp, String reason, String title, String msg,
        ServerNode server) {
      // A second request reuses the live dialog and only raises the opening flag again. A null
      // parent falls back to the active frame, skipping a NoticeWindow, and then to the chooser
      // instance.
      synchronized (ServerStartingWarning.class) {
        if (ServerStartingWarning.currentInstance == null) {
          if (comp == null) {
            comp = WindowManager.getActiveFrame(comp);
            if ((comp != null) && (comp.getClass() == NoticeWindow.class)) {
              comp = null;
            }
            if (comp == null) {
              comp = getInstanceNonBlocking();
            }
          }

          ServerStartingWarning.currentInstance =
              new ServerStartingWarning(comp, reason, title, msg, server);

        } else {
          ServerStartingWarning.currentInstance.restart();
        }
      }
    }

  }

}
