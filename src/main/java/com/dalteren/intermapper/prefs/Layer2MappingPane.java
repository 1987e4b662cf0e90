/*
 * Shows and edits a server's Layer 2 scanning preferences over an IMConnection, and lets the user
 * start or stop a scan. refresh() requests the "pref.layer2.*" property group with this pane as
 * the responder. handleKaliResponse loads each Preference from the returned map, works out
 * install, running and timestamp state, then queues an Initializer on the event thread to push
 * those values into the widgets. actionPerformed saves one preference per user action or starts
 * and stops a scan. The property listeners and the Layer2Utils start/stop callbacks keep
 * scanIsRunning, scanStartTime and lastFinishedTime in step with the server and with other views.
 * The nested L2MapListDialog edits which maps have scanning enabled and writes each changed map
 * back as an attribute.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.DefaultTableListRenderer;
import com.dalteren.gui.swing.FileRotationPane;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TreeSorter;
import com.dalteren.gui.swing.treetable.DefaultListTreeTableModel;
import com.dalteren.gui.swing.treetable.JTreeTable;
import com.dalteren.gui.swing.treetable.ListTreeTable;
import com.dalteren.gui.swing.treetable.TreeTableModel;
import com.dalteren.intermapper.FilteredMapList;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.MapList;
import com.dalteren.intermapper.MapListEntry;
import com.dalteren.intermapper.TreeListEntry;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.map.SwitchesPane;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.Layer2Utils;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

public final class Layer2MappingPane extends ServerSettingsPane
          implements KaliEventResponder, ActionListener, Layer2Utils.ScanStartStopListener
{
  public static final String NO_DATA_LABEL =
          GUIResources.getText("label", "Never");
  
  /**
   * Pattern for the rotation spinner's tooltip when client and server clocks differ. {0} receives
   * the server's ZoneOffset text, so an offset of +02:00 gives "Server time: UTC+02:00". {1}
   * receives the local zone's display name, for a localized text that uses it.
   */
  private static final String SPINNER_TIP_FORMAT =
          GUIResources.getText("tooltip", "Server time: UTC{0}");
  
  /**
   * Wildcard name used two ways: refreshUnconditional and refreshMapList request the whole
   * property group with it, and getChanges uses it as the single key of its result map.
   */
  private static final String LAYER2_PREFS = "pref.layer2.*";
  public static final String DATABASE_TIMESTAMP_PREF = "pref.layer2.timestamp";
  private static final String LAYER2_ALLOWED_PREF = "pref.layer2.allowed";
  /**
   * Property name under which ScanStateListener registers on the connection. It differs from
   * SCAN_STATE_PREF, the key used to read the same state out of a full group response.
   */
  public static final String SCAN_STATE_PROPERTY = "layer2.serverstate";
  private static final String MAP_LIST_PREF = "pref.layer2.enabledmaps";
  private static final String ENABLE_ONNEWMAP_REF = "pref.layer2.enableonnewmap";
  private static final String FAST_DISCOVERY_PREF = "pref.layer2.limited";
  private static final String MAP_COUNT_PREF = "pref.layer2.mapcount";
  private static final String POLL_INTERVAL_PREF = "pref.layer2.pollinterval";
  public static final String SCHEDULE_PREF = "pref.layer2.schedule";
  private static final String SCAN_STATE_PREF = "pref.layer2.serverstate";
  private static final String SCAN_START_PREF = "pref.layer2.scanstart";

  /**
   * Explanations placed under the two scan-mode radio buttons by setLowerGroupPanel: this one
   * under "collect all", the next under "CDP and LLDP only".
   */
  private static final String COLLECTALL_WARNING =
          GUIResources.getText("label",
                               "Use switch forwarding tables along with CDP, LLDP, and other " +
                               "SNMP information to find connections between switches.  On large " +
                               "networks, this may cause high CPU utilization on your switches " +
                               "and routers while a Layer 2 scan is in process.  Use this option sparingly " +
                               "until you have determined how your devices respond.");
  private static final String CDPLLDP_ONLY_WARNING =
          GUIResources.getText("label",
                               "Use CDP and LLDP to determine the connections between " +
                               "switches.  This may result in maps that don't include " +
                               "switches where CDP or LLDP is not enabled.  This option only discovers " +
                               "switches and their connections.");
  
  /**
   * In both patterns {0} is filled by Layer2Utils.getTimestampLabel from TimeLabel.setText. The
   * first is used while a start is being drawn, the second otherwise.
   */
  private static final String START_TIME_LABEL =
          GUIResources.getText("label", "Currently running - started at {0}");
  private static final String LAST_FINISHED_TIME_LABEL =
          GUIResources.getText("label", "Not running - last finished at {0}");

  /**
   * Items of the period combo box, built once by the static block below. There are eight entries
   * in this order: Manually (0 s), a separator, 5, 15 and 30 minutes (300, 900, 1800 s), one hour
   * (3600 s), then 3 and 6 hours (10800, 21600 s). Initializer.run depends on index 0 being
   * Manually and index 1 the separator when it splices rotation choices into the list.
   */
  private static final Object[] LAYER2_PERIODS;
  static
  {
    List<Object> periods = new ArrayList<>(8);
    periods.add(new Period(GUIResources.getText("label", "Manually"), 0L));
    periods.add(GenericComboBoxModel.SEPARATOR);

    for (int minutes : new int[] { 5, 15, 30 })
    {
      // The plural lookup picks the singular or plural pattern for the count. The integer seconds
      // value widens to the long Period field.
      String minuteText = GUIResources.getPlural("label", minutes, "Every {0,number,integer} Minute",
                                                 "Every {0,number,integer} Minutes", true);
      periods.add(new Period(minuteText, minutes * 60));
    }
    periods.add(new Period(GUIResources.getText("label", "Every Hour"), 60 * 60));

    for (int hours : new int[] { 3, 6 })
    {
      String hourText = GUIResources.getPlural("label", hours, "Every {0,number,integer} Hour",
                                               "Every {0,number,integer} Hours", true);
      periods.add(new Period(hourText, hours * 60 * 60));
    }

    LAYER2_PERIODS = periods.toArray(new Object[periods.size()]);
  }

  private static final String TOP_DESCRIPTION_TEXT =
          GUIResources.getText("label",
                               "Use Layer 2 scanning to collect information about how your EtherNet switches are connected.  " +
	                       "Intermapper uses this information to produce more complete and accurate maps.  " +
 	                       "This feature is experimental.  It may not work for some switches.");

  /**
   * Version thresholds checked by isAppropriateToConnection. Below 5.4 supportsLayer2 starts
   * false. At 6.5 or newer isServer65AndNewer is true, which enables the new-map checkbox and is
   * the only case where stopScan sends a stop request.
   */
  private static final String LAYER_2_MINIMUM_VERSION = "5.4";
  private static final String ENABLE_ON_NEW_MAP_MINIMUM_VERSION = "6.5";
  
  /**
   * Warning shown under the "ALL new maps" checkbox.
   */
  private static final String ENABLE_L2_ON_NEWMAPS_TEXT =
          GUIResources.getText("label",
                               "Depending on the number of maps and the number of devices on " +
                               "your network, this option could overwhelm the Intermapper server.");
  
  /**
   * Tooltip that setScanEnabled gives the scan button when the checkbox is selected but the server
   * still reports scanning as not enabled.
   */
  private static final String SAVE_TO_ENABLE_TOOLTIP =
          GUIResources.getText("tooltip", "Save these settings to enable Layer 2 scan");

  // Provide some padding around the Layer 2 settings group box title.
  private static final String L2_GROUP_TITLE_PADDING = CUtils.isMac ? " " : "   ";

  /**
   * Title of the lower group border, padded with one space on each side on Mac and three
   * elsewhere.
   */
  private static final String L2_GROUP_TITLE = L2_GROUP_TITLE_PADDING +
                                               GUIResources.getText("button", "Layer 2 Settings") +
                                               L2_GROUP_TITLE_PADDING;

  /**
   * Filled with the enabled-map count by setEnabledMaps, so a count of 3 shows "...Enabled: 3".
   */
  private static final String MAP_COUNT_TEXT =
          GUIResources.getText("label", "Maps with Layer 2 Scanning Enabled: {0,number,integer}");

  /**
   * Base vertical spacing in pixels: 6 on small screens, 10 otherwise. Rows also use half and
   * quarter of it, so with 10 a quarter gap is 2 px.
   */
  private static final int ROW_NORMAL_GAP;
  static
  {
    // On small screens, vertical space is at a premium.
    ROW_NORMAL_GAP = GuiUtils.usingSmallScreen() ? 6 : 10;
  }

  /**
   * Three-state value of pref.layer2.allowed. MISSING marks the Layer 2 feature as not installed,
   * and handleKaliResponse derives layer2Installed from it. DISABLED and ENABLED follow the
   * checkbox.
   */
  private enum Layer2Disposition

  {
    DISABLED,
    ENABLED,
    MISSING;

    /**
     * Parsing rules, in order. Null gives MISSING. Empty or whitespace-only text gives DISABLED.
     * Otherwise the text is upper-cased and trimmed, then "FALSE" and "TRUE" map directly and
     * other text must match a constant name. For example " enabled " gives ENABLED and "missing"
     * gives MISSING, while "yes" throws IllegalArgumentException quoting the original text.
     */
    public static Layer2Disposition toValue(String s)
    {
      if (s == null)
      {
        return MISSING;
      }

      if (s.isBlank())
      {
        return DISABLED;
      }

      String t = s.toUpperCase().trim();
      switch (t)
      {
        case "FALSE":
          return DISABLED;
        case "TRUE":
          return ENABLED;
        default:
          try
          {
            return Layer2Disposition.valueOf(t);
          }
          catch (Throwable e)
          {
            throw new IllegalArgumentException("Unrecognized Layer-2 disposition string from server: \"" + s
                    + "\"");
          }
      }
    }

    /**
     * Serializes as boolean text: only ENABLED yields "true", and both DISABLED and MISSING yield
     * "false". Written back and re-read, MISSING therefore comes back as DISABLED.
     */
    @Override
    public final String toString()
    {
      return Boolean.toString(this.equals(ENABLED));
    }
  }

  /**
   * Collapses bursts of run() calls into one execution of the wrapped Runnable on the event
   * thread. The first call sets pending and queues a task, and later calls see pending already set
   * and do nothing. The queued task clears pending before it runs the wrapped code, so a call made
   * during or after that run queues a fresh task. Wrapping one coalescer in another is rejected in
   * the constructor.
   */
  private static class EDTCoalescer implements Runnable
  {
    private volatile boolean pending = false;
    private final Runnable runnable;

    private EDTCoalescer(final Runnable r)
    {
      super();
      Objects.requireNonNull(r, "Need a non-null Runnable");
      if (r instanceof EDTCoalescer)
      {
        throw new IllegalArgumentException("Constructor for class \""
                + this.getClass().getSimpleName() + "\" cannot take an instance of itself as argument");
      }

      this.runnable = r;
    }

    @Override
    public final void run()
    {
      // The volatile flag lets run() be called from any thread while the queued task resets it on
      // the event thread.
      boolean wasPending = pending;
      pending = true;
      if (!wasPending)
      {
        SwingUtilities.invokeLater(() ->
        {
          pending = false;
          runnable.run();
        });
      }
    }
  }

  /**
   * Rotation-schedule editor whose edits are debounced into saves of pollIntervalPreference, the
   * codependent of schedulePreference. dirty marks an edit not yet sent. The one-shot idle timer
   * sends it after IDLE_TIMEOUT ms (3000) with no further changes. flushing stays true from
   * flush() until the save's completion callback calls finished().
   */
  private final class Layer2RotationPane extends FileRotationPane
  {
    private boolean dirty = false;
    private boolean flushing = false;
    /**
     * Runs once, IDLE_TIMEOUT ms after the last restart. dirty is cleared before flush so a change
     * arriving during the save starts a new cycle.
     */
    private final ActionListener onTimeout = e ->
    {
      if (dirty)
      {
        print("timed-out/dirty: dirty := false + flush()");
        dirty = false;
        flush();
      }
      else
      {
        print("timed-out/clean: no-op");
      }
    };

    private final Timer idle = new Timer(IDLE_TIMEOUT, onTimeout);
    /**
     * Runs once per batch of change events. If already dirty, the timer is stopped and restarted,
     * which extends the quiet period. Otherwise the pane is marked dirty and the timer starts. For
     * example, three spinner ticks in one event-thread cycle produce a single restart, and the
     * save happens 3 s after the last tick.
     */
    private final Runnable coalescer = new EDTCoalescer(() ->
    {
      if (dirty)
      {
        print("data-change/dirty: reset-timer");
        idle.stop();
      }
      else
      {
        print("data-change/clean: dirty := true + start-timer");
        dirty = true;
      }

      idle.restart();
    });

    private boolean changeListenerEnabled = false;
    /**
     * Ignored until changeListenerEnabled is set. Initializer sets it only after server values are
     * loaded, and setRotations turns it off around its own updates, so filling in the server's
     * schedule does not trigger a save.
     */
    private final ChangeListener onChange = e ->
    {
      if (changeListenerEnabled)
      {
        coalescer.run();
      }
    };

    /**
     * The controller is periodChoice. Pinning the maximum size to the preferred size stops
     * BoxLayout stretching the pane. The timer is made one-shot so it fires once per quiet period.
     */
    private Layer2RotationPane(final JComponent controller)
    {
      super(controller, false, false);
      super.setMaximumSize(super.getPreferredSize());
      idle.setRepeats(false);
      addChangeListener(onChange);
    }

    /**
     * Marks the pane dirty even without an edit, so gaining focus always ends in one save, either
     * on timeout or on focus loss.
     */
    private void focusGained()
    {
      print("focus-gained/*: dirty := true + start-timer()");
      dirty = true;
      idle.restart();
    }

    /**
     * The timer is stopped before flushing so onTimeout cannot send a second save for the same
     * edit.
     */
    private void focusLost()
    {
      idle.stop();
      if (dirty)
      {
        print("focus-lost/dirty: dirty := false + flush()");
        flush();
        dirty = false;
      }
      else
      {
        print("focus-lost/clean: no-op");
      }
    }

    /**
     * Called from actionPerformed when the rotation pane is the event source, and dispatches on
     * whether the pane holds focus at that moment.
     */
    private void updateFocus()
    {
      if (hasFocus())
      {
        focusGained();
      }
      else
      {
        focusLost();
      }
    }

    private void finished()
    {
      flushing = false;
    }

    private void flush()
    {
      flushing = true;
      // finished is passed as the completion callback, so isFlushing reports true until it runs.
      pollIntervalPreference.saveToServer(this::finished);
    }

    /**
     * Sends a pending edit at once, but only while the timer is running and the pane is dirty.
     * outstandingResponses and getChanges(false) call it so a debounced edit is not left waiting
     * on the timer.
     */
    private void flushNow()
    {
      if (this.isWaiting())
      {
        idle.stop();
        flush();
      }
    }

    // Is this pane in a state where a model-update request might come at any time?
    private boolean isWaiting()
    {
      return idle.isRunning() && dirty;
    }

    // Is this pane in a state where a server response to a modification request
    // may be expected to come at any time?
    private boolean isFlushing()
    {
      return !idle.isRunning() && flushing;
    }

    /**
     * @return Whether the auto-update-timer was running and had
     * been marked for flushing
     */
    private boolean cancel()
    {
      final boolean wasRunning = idle.isRunning();
      if (wasRunning)
      {
        idle.stop();
      }
      final boolean result = wasRunning && dirty;
      // dirty is cleared even when the timer was not running, so any unsent edit is dropped; the
      // return value tells the caller whether one had been pending.
      dirty = false;
      return result;
    }

    private boolean isChangeListenerEnabled()
    {
      return changeListenerEnabled;
    }

    private void setChangeListenerEnabled(final boolean enabled)
    {
      changeListenerEnabled = enabled;
    }

    @Override
    public final void setRotations(final FileRotationPane.RotationTime[] rotations)
    {
      final boolean wasEnabled = isChangeListenerEnabled();
      try
      {
        // temporarily disable change listener during file rotation
        // reconstruction to avoid spurious on-change dirtying of this pane
        setChangeListenerEnabled(false);
        super.setRotations(rotations);
      }
      finally
      {
        // Restored in finally so an exception from the superclass call cannot leave change
        // tracking switched off.
        setChangeListenerEnabled(wasEnabled);
      }
    }

    /**
     * When the connection reports a time-zone skew, the tooltip names the server's UTC offset and
     * the client's zone, using the full style in the default locale. Otherwise it falls back to
     * the component's ordinary tooltip text.
     */
    @Override
    public final String getToolTipTextForSpinner()
    {
      String result;
      if (connection.isTimeZoneSkew())
      {
        final ZoneOffset serverOffset = connection.getServerZoneOffset();
        final String server = serverOffset.toString();
        final ZoneId localId = ZoneId.systemDefault();
        final TextStyle style = TextStyle.FULL;
        final Locale locale = Locale.getDefault();
        final String client = localId.getDisplayName(style, locale);
        result = MessageFormat.format(SPINNER_TIP_FORMAT, server, client);
      }
      else
      {
        result = super.getToolTipText();
      }
      return result;
    }

    /**
     * Receives the state-machine trace messages above; its body is empty, so they produce no
     * output.
     */
    @SuppressWarnings("unused")
    private void print(final String message)
    {
    }
  }

  /**
   * Version flags are set first because the widget setup and later checks read them. The layout is
   * a vertical box of rows: the description, the enable checkbox, then the titled lower group. The
   * pane starts disabled until the first refresh response arrives. Button and combo listeners are
   * attached in a later event-thread task, while the three property listeners register themselves
   * on the connection as they are constructed.
   */
  public Layer2MappingPane(final IMConnection connection)
  {
    super(connection);
    // Called for its effect of setting supportsLayer2 and isServer65AndNewer from the server
    // version.
    isAppropriateToConnection();

    // This is a vertical box holding all the rows (horizontal boxes).
    setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
    addComponentListener(new ResizeHandler());

    // Cross-couple periodic collection time-interval related
    // preferences for synchronization purposes.  If one is changed
    // and saved to the server, the other's state must be updated to
    // match.
    schedulePreference.setCodependents(pollIntervalPreference);
    pollIntervalPreference.setCodependents(schedulePreference);

    // scanOrStop compares this command with "Scan" and "Stop". The client property asks the Mac
    // look and feel to draw a toggle-style button; other look and feels ignore it.
    scanOrStopButton.setActionCommand("Scan");
    scanOrStopButton.putClientProperty("JButton.buttonType", "toggle");

    final Dimension dmSize = scanOrStopButton.getPreferredSize();
    // Adds 10 px to the preferred width on Linux and 4 px elsewhere.
    dmSize.width += (CUtils.isLinux) ? 10 : 4;
    scanOrStopButton.setPreferredSize(dmSize);

    initializeAllLabelPanes();

    /* get it ready for the first row: the description blurb */
    Box row = new Box(BoxLayout.LINE_AXIS);
    row.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
    description.setAlignmentY(TOP_ALIGNMENT);
    description.setText(TOP_DESCRIPTION_TEXT);
    row.add(description);
    row.add(Box.createHorizontalGlue());
    add(row);

    add(Box.createRigidArea(new Dimension(0, ROW_NORMAL_GAP)));

    /* An additional row for the "enable Layer 2 Scanning" checkbox. */
    row = new Box(BoxLayout.LINE_AXIS);
    enabledSwitches.setToolTipText(GUIResources.getText("tooltip", "Select to turn on Layer 2 scanning on this server"));
    row.add(enabledSwitches);
    // Flexible spacer after the checkbox: at least 8 px, preferably 24, at most 64.
    row.add(new Box.Filler(new Dimension(8, 0),
                           new Dimension(24, 0),
                           new Dimension(64, 0)));
    row.add(Box.createHorizontalGlue());
    add(row);

    /* Lower group pane, surrounding all Layer-2-specific widgets. */
    final JPanel lowerGroupPanel = new JPanel();
    lowerGroupPanel.setBackground(getBackground());
    lowerGroupPanel.setBorder(BorderFactory.createTitledBorder(L2_GROUP_TITLE));
    setLowerGroupPanel(lowerGroupPanel);

    add(Box.createRigidArea(new Dimension(0, ROW_NORMAL_GAP)));
    add(lowerGroupPanel);

    // Goes through the overridden setEnabled, so checkEnabledHelper disables the Layer 2 controls
    // until a response re-enables the pane.
    setEnabled(false);

    AbstractButton[] buttons = new AbstractButton[] {
            enabledSwitches,
            scanOrStopButton,
            collectCDPnLLDPOnly,
            collectAllDevices,
            selectL2MapsBtn,
            enableL2OnNewMaps
    };
    SwingUtilities.invokeLater(() ->
    {
      listenOnButtons(buttons, this);
      periodChoice.addActionListener(this);
    });

    // Each listener registers itself on the connection in its constructor, which needs the
    // connection set by super(connection). dispose() unregisters all three.
    timestampUpdater = new TimestampListener();
    mapListListener = new EnabledMapListListener();
    scanStateListener = new ScanStateListener(this.connection);
    // Subscribes to the Layer2Utils scan callbacks (onScanStarted, onScanStopped,
    // onCanceledWaitTimer, updateLastFinishedTime). dispose() removes the subscription.
    Layer2Utils.registerScanStopListener(this);
  }

  /**
   * Handles GUI-related initialization after a layer-2 scan starts,
   * to ensure that all related widgets synchronize their state and
   * handle all changes correctly.
   */
  private void initScanSynchronization(
          final Instant knownStartTime,
          final Instant knownLastFinished,
          final boolean alreadyRunning)
  {
    if (connection != null)
    {
      // Uses the finish time supplied by the caller, and asks Layer2Utils for one only when the
      // caller had none.
      if (knownLastFinished == null)
      {
        this.lastFinishedTime = Layer2Utils.getLastFinishedTime(this);
      }
      else
      {
        this.lastFinishedTime = knownLastFinished;
      }
      StringBuilder bufOut = new StringBuilder();
      // bufOut receives a run-state word from Layer2Utils, compared below with "waiting" and
      // "running". When Layer2Utils knows no start time but the server response had one, that time
      // is broadcast with syncScanStart and adopted here.
      Instant startTime = Layer2Utils.getLastScanStartedTime(this, bufOut);
      if (startTime == null && knownStartTime != null)
      {
        Layer2Utils.syncScanStart(this, knownStartTime.toString());
        startTime = knownStartTime;
      }

      // With a known start or a running flag from the server, the scan is treated as started by
      // this view. On a server below 6.5 in the waiting state, onScanStarted is told the scan is
      // waiting. Otherwise a running scan is reported as started, and the stop button is enabled
      // only on 6.5 or newer.
      if (startTime != null || alreadyRunning)
      {
        final String runFlag = bufOut.toString();
        final boolean isWaiting = runFlag.equalsIgnoreCase("waiting");
        final boolean isRunning = isWaiting || alreadyRunning ||
                                                 runFlag.equalsIgnoreCase("running");
        final String starter = getConnectionName() + "-" + "L2_VIEW_MAP";
        this.scanStartedByLayer2View = true;
        this.scanStartTime = startTime;
        this.scanIsRunning = true;

        if (!isServer65AndNewer && isWaiting)
        {
          this.onScanStarted(starter, startTime, isWaiting);
        }
        else if (isRunning)
        {
          this.scanIsRunning = true;
          this.onScanStarted(starter, startTime, false);
          this.scanOrStopButton.setEnabled(isServer65AndNewer);
        }
      }

      // Still no finish time: fetch the timestamp uncached on a later event-thread turn. The label
      // is updated from it only when no scan is running, so a running scan's start text is not
      // replaced.
      if (this.lastFinishedTime == null)
      {
        final boolean updateLabel = !this.scanIsRunning;
        final boolean useCache = false;
        SwingUtilities.invokeLater(() ->
        {
          connection.getProperty(DATABASE_TIMESTAMP_PREF,
                                 new SimpleFinishTimeGetter(this, updateLabel), useCache);
        });
      }
    }
  }

  /**
   * Shared by the constructor and L2MapListDialog to attach one listener to several buttons.
   */
  private static void listenOnButtons(
          final AbstractButton[] buttons,
          final ActionListener listener)
  {
    for (AbstractButton b : buttons)
    {
      b.addActionListener(listener);
    }
  }

  /**
   * Appends trailing glue so the row's content sits at the left. A null gapAfter adds vertical
   * glue that absorbs spare height. A positive gap adds a fixed strut, and zero or negative adds
   * nothing.
   */
  private static void addRow(final JPanel panel, final JComponent row, final Integer gapAfter)
  {
    row.add(Box.createHorizontalGlue());
    panel.add(row);
    if (gapAfter == null)
    {
      panel.add(Box.createVerticalGlue());
    }
    else if (gapAfter.intValue() > 0)
    {
      panel.add(Box.createVerticalStrut(gapAfter.intValue()));
    }
  }

  /**
   * A positive gapBefore indents the row by that many pixels, while null adds leading glue;
   * combined with the trailing glue from addRow, that centers the content. borderTop > 0 adds an
   * empty top border of that height.
   */
  private static Box createRow(final Integer gapBefore, final int borderTop)
  {
    Box result = new Box(BoxLayout.LINE_AXIS);
    if (borderTop > 0)
    {
      result.setBorder(BorderFactory.createEmptyBorder(borderTop, 0, 0, 0));
    }

    if (gapBefore == null)
    {
      result.add(Box.createHorizontalGlue());
    }
    else if (gapBefore.intValue() > 0)
    {
      result.add(Box.createHorizontalStrut(gapBefore.intValue()));
    }

    return result;
  }

  private static Box createRow(final Integer gapBefore)
  {
    return createRow(gapBefore, 0);
  }

  /**
   * Binds pref.layer2.allowed to the enable checkbox. The view value is read from the checkbox,
   * and a disabled checkbox reads as MISSING. freezeView and unfreezeView lock the checkbox, or
   * the whole pane, around a save, with protectCheckBox telling checkEnabledHelper to leave the
   * checkbox alone meanwhile.
   */
  private final class EnabledPreference extends ServerSettingsPane.Preference
  {
    private Boolean viewFrozen = null;

    private EnabledPreference(
            final Map<String, Object> values,
            final String title,
            final String status)
    {
      super(LAYER2_ALLOWED_PREF, values, counter, title, status, false);
    }

    @Override
    protected Layer2Disposition getViewValue()
    {
      if (enabledSwitches.isEnabled())
      {
        return (enabledSwitches.isSelected())
               ? Layer2Disposition.ENABLED : Layer2Disposition.DISABLED;
      }
      else
      {
        return Layer2Disposition.MISSING;
      }
    }

    private void restoreView()
    {
      if (viewFrozen != null)
      {
        enabledSwitches.setEnabled(viewFrozen);
        viewFrozen = null;
      }
    }

    private void unfreezeHelper(final boolean wasDeferred)
    {
      if (wasDeferred)
      {
        protectCheckBox = false;
        restoreView();
      }
      else
      {
        SwingUtilities.invokeLater(() ->
        {
          setEnabled(true);
          restoreView();
        });
      }
    }

    @Override
    protected final void freezeView()
    {
      // enabling is true whenever the server value is not ENABLED. When enabling, only the
      // checkbox is disabled at once. Otherwise the whole pane is disabled on a later event-thread
      // turn. The checkbox's prior enabled state is kept in viewFrozen for restoreView.
      final boolean enabling = !Layer2Disposition.ENABLED.equals(getServerValue());
      protectCheckBox = enabling;
      viewFrozen = enabledSwitches.isEnabled();
      if (enabling)
      {
        enabledSwitches.setEnabled(false);
      }
      else
      {
        SwingUtilities.invokeLater(() -> setEnabled(false));
      }
    }

    @Override
    protected final void presentError(final Window w,
                                      final String status,
                                      final String error,
                                      final String title)
    {
      super.presentError(w, status, error, title);

      // Since something went wrong with the attempted save,
      // the GUI may now be out of sync with the server.
      // Resync it with the last-known server state
      // to avoid persistent mismatch.
      if (w != null && w.isVisible())
      {
        // After a failed save the widgets may no longer match the server, so the full preference
        // set is fetched again, but only while the owning window is showing.
        refreshUnconditional();
      }
    }

    /**
     * Acts only if freezeView recorded a state. When protectCheckBox was set by an enabling save,
     * the restore waits 2000 ms on a one-shot timer, and then clears protectCheckBox and
     * re-enables the checkbox. Otherwise the pane is re-enabled on the event thread before the
     * checkbox state is restored.
     */
    @Override
    protected final void unfreezeView()
    {
      if (viewFrozen != null)
      {
        final boolean deferred = protectCheckBox;
        if (deferred)
        {
          final Timer t = new Timer(2000, e -> unfreezeHelper(deferred));
          t.setRepeats(false);
          t.start();
        }
        else
        {
          unfreezeHelper(deferred);
        }
      }
    }

    @Override
    protected Layer2Disposition getServerValue()
    {
      return (Layer2Disposition)super.getServerValue();
    }

    @Override
    protected Class<?> getDatumClass()
    {
      return Layer2Disposition.class;
    }

    /**
     * A null value becomes ENABLED. Any other value is parsed by Layer2Disposition.toValue, which
     * throws on unrecognized text.
     */
    @Override
    protected final Layer2Disposition convertToModelType(final Object v)
    {
      return objectToDisposition(v, Layer2Disposition.ENABLED);
    }

    @Override
    protected final Layer2Disposition getDefaultValue()
    {
      return Layer2Disposition.MISSING;
    }
  }

  /**
   * Stores pref.layer2.limited. true means the "CDP and LLDP only" radio button is selected.
   */
  private final class FastDiscoveryPreference extends BooleanPreference
  {
    private FastDiscoveryPreference(
            final Map<String, Object> values,
            final String title,
            final String status)
    {
      super(FAST_DISCOVERY_PREF, values, counter, title, status, false);
    }

    @Override
    protected final Boolean getViewValue()
    {
      return collectCDPnLLDPOnly.isSelected();
    }
  }

  private class EnableOnNewMapPreference extends BooleanPreference
  {
    private EnableOnNewMapPreference(
            final Map<String, Object> values,
            final String title,
            final String status)
    {
      super(ENABLE_ONNEWMAP_REF, values, counter, title, status, false);
    }

    /**
     * For servers older than 6.5 this yields an empty string instead of the inherited setting.
     */
    @Override
    protected final String getSingletonSetting()
    {
      return (isServer65AndNewer) ? super.getSingletonSetting() : "";
    }

    @Override
    protected Boolean getViewValue()
    {
      return enableL2OnNewMaps.isSelected();
    }
  }

  /**
   * String preference pref.layer2.schedule, shared with the rotation pane. When a fixed Period is
   * selected its seconds are the value, so "Every 15 Minutes" gives "900" and Manually gives "0".
   * When a rotation choice is selected instead, the value is the rotation pane's interval text,
   * trimmed, or "" if that is null.
   */
  private final class SchedulePreference extends Preference
  {

    public SchedulePreference(
            final Map<String, Object> values,
            final String title,
            final String status)
    {
      super(SCHEDULE_PREF, values, counter, title, status, false);
    }

    @Override
    public final String getViewValue()
    {
      final Object value = periodChoice.getSelectedItem();
      final long result = (value instanceof Period) ? ((Period)value).seconds : -1L;
      if (result >= 0L)
      {
        return String.valueOf(result);
      }
      else
      {
        final String s = rotationPane.getRotateInterval();
        return (s != null) ? s.trim() : getDefaultValue();
      }
    }

    @Override
    public final String getServerValue()
    {
      return (String)super.getServerValue();
    }

    @Override
    protected final Class<?> getDatumClass()
    {
      return String.class;
    }

    @Override
    protected final String convertToModelType(final Object v)
    {
      return objectToString(v, getDefaultValue());
    }

    @Override
    protected final String getDefaultValue()
    {
      return "";
    }
  }

  /**
   * Long preference pref.layer2.pollinterval, in seconds. The view gives -1 when the combo holds a
   * rotation choice rather than a Period. A server value that is absent also reads as -1, which
   * Initializer treats as "no usable interval" and disables the combo, while conversion of other
   * values defaults to 0.
   */
  private class PollIntervalPreference extends Preference
  {

    public PollIntervalPreference(
            final Map<String, Object> values,
            final String title,
            final String status)
    {
      super(POLL_INTERVAL_PREF, values, counter, title, status, false);
    }

    @Override
    public final Long getViewValue()
    {
      final Object value = periodChoice.getSelectedItem();
      return (value instanceof Period) ? ((Period)value).seconds : -1L;
    }

    @Override
    public final Long getServerValue()
    {
      final Long result = (Long)super.getServerValue();
      return (result != null) ? result.longValue() : -1L;
    }

    @Override
    protected final Class<?> getDatumClass()
    {
      return Long.class;
    }

    @Override
    protected final Long convertToModelType(final Object v)
    {
      return Layer2Utils.objectToLong(v, getDefaultValue());
    }

    @Override
    protected final Long getDefaultValue()
    {
      return Long.valueOf(0L);
    }
  }

  // Layer-2-specific GUI widgets
  private final LabelPane description = new LabelPane();
  private final LabelPane periodText = new LabelPane();
  private final LabelPane warning = new LabelPane();
  private final LabelPane warning2 = new LabelPane();
  private final LabelPane enableL2OnNewMapsLabel = new LabelPane(ENABLE_L2_ON_NEWMAPS_TEXT);
  /**
   * Italic timestamp line beside the scan button, drawn from the running state and the two
   * instants below.
   */
  private final TimeLabel timeLabel = new TimeLabel();

  private final JCheckBox enabledSwitches = new JCheckBox(GUIResources.getText("button",
                                                                               "Enable Layer 2 scanning on this server"));

  private final JRadioButton collectAllDevices = new JRadioButton(GUIResources.getText("button",
                                                                                       "Collect all device information"));
  private final JRadioButton collectCDPnLLDPOnly = new JRadioButton(GUIResources.getText("button",
                                                                                         "Collect device information using only CDP and LLDP"));
  private final JToggleButton scanOrStopButton = Layer2Utils.createScanStopButton(false);
  private final JCheckBox enableL2OnNewMaps = new JCheckBox(GUIResources.getText("button",
                                                                                 "Enable Layer 2 Scan on ALL new maps."));
  private final JLabel mapCountLabel = new JLabel("Maps with Layer 2 Scanning Enabled: 0");
  private final JButton selectL2MapsBtn = new JButton(GUIResources.getText("button",
                                                                           "Select Maps for Layer 2 Scan"));
  /**
   * Starts with the fixed periods. Initializer may replace its model with one that also holds
   * rotation choices.
   */
  private final GenericComboBox<Object> periodChoice = new GenericComboBox<>(LAYER2_PERIODS);
  private final Layer2RotationPane rotationPane = new Layer2RotationPane(periodChoice);

  private final TimestampListener timestampUpdater;
  private final EnabledMapListListener mapListListener;
  private final ScanStateListener scanStateListener;

  /**
   * Starts from the version check. Each refresh response then overwrites it with whether the
   * request succeeded. createXML, refresh and refreshMapList do nothing while it is false.
   */
  private boolean supportsLayer2 = true;
  private boolean isServer65AndNewer = true;
  /**
   * False until a response shows pref.layer2.allowed is not MISSING. It controls the visibility of
   * most Layer 2 widgets.
   */
  private boolean layer2Installed = true;
  /**
   * Comma-separated map ids from the server, handed to L2MapListDialog.
   */
  private String enabledL2Maps = null;
  /**
   * Central running flag, written by the property listeners, the Layer2Utils callbacks and
   * setScanIsRunning. onScanStarted and onScanStartStopConfirmed set it temporarily around calls
   * that read it.
   */
  private boolean scanIsRunning = false;
  
  private Instant scanStartTime = null;
  private Instant lastFinishedTime = null;
  /**
   * Blocks a second group request while one is outstanding. It is set before the request and
   * cleared at the end of handleKaliResponse.
   */
  private boolean inRefreshLayer2Prefs = false;
  /**
   * True until the first response is handled, or until onScanStarted accepts a scan for this
   * connection. Initializer performs its full setup only while it is true.
   */
  private boolean firstRefresh = true;
  /**
   * Set only when the user confirms a stop here. It selects which stop time setScanIsRunning and
   * onScanStopped trust.
   */
  private boolean stoppedLocally = false;
/**
 * Timer from Layer2Utils used for servers below 6.5, created when a start is confirmed and
 * cancelled when a start or a timestamp response arrives.
 */
private Layer2Utils.TimeWaiter olderServerWaiter = null;
  /**
   * While either of these two flags is set, setScanEnabled leaves the scan button untouched and
   * handleKaliResponse treats the scan as running.
   */
  private boolean scanInWaitingByLayer2View = false;
  private boolean scanStartedByLayer2View = false;
  /**
   * Set from the server's map count: true when it is above 0. When false, the scan button stays
   * disabled.
   */
  private boolean serverHasMaps = true;
  /**
   * Set by freezeView during an enabling save. While it is set, checkEnabledHelper will not
   * re-enable the checkbox.
   */
  private boolean protectCheckBox = false;

  /**
   * Resized together by ResizeHandler and styled together by initializeAllLabelPanes. The panes
   * are declared above, so none is null here.
   */
  private final LabelPane[] labelPanes = new LabelPane[] {
          description, periodText, warning, warning2, enableL2OnNewMapsLabel
  };

  /**
   * One map handed to all five preferences constructed below.
   */
  private final Map<String, Object> serverPropertyValues = new HashMap<>(8);
  private final String preferenceErrorTitle = GUIResources.getText("errors", "Update Layer 2 Settings");
  private final String preferenceErrorStatus = GUIResources.getText("errors", "Server could not update Layer 2 property");
  /**
   * Shared by all preferences; outstandingResponses reports its value. It is declared before the
   * preferences because their constructors read it.
   */
  private final ResponseCounter counter = new ResponseCounter();
  private final EnabledPreference enabledPreference = new EnabledPreference(serverPropertyValues, preferenceErrorTitle, preferenceErrorStatus);
  private final FastDiscoveryPreference fastDiscoveryPreference = new FastDiscoveryPreference(serverPropertyValues, preferenceErrorTitle, preferenceErrorStatus);
  private final EnableOnNewMapPreference enabledOnNewMapPreference = new EnableOnNewMapPreference(serverPropertyValues, preferenceErrorTitle, preferenceErrorStatus);
  private final PollIntervalPreference pollIntervalPreference = new PollIntervalPreference(serverPropertyValues, preferenceErrorTitle, preferenceErrorStatus);
  private final SchedulePreference schedulePreference = new SchedulePreference(serverPropertyValues, preferenceErrorTitle, preferenceErrorStatus);

  private final String allToolTipText = GUIResources.getText("tooltip", "Select to collect all information");
  private final String limitedToolTipText = GUIResources.getText("tooltip", "Select to limit discovery to CDP and LLDP");

  private static final int IDLE_TIMEOUT = 3000;

  private static final boolean DEBUG_KALI = false;
  private static final boolean DEBUG_SCHEDULE_PANE = DEBUG_KALI;
  private static final boolean EAGER = DEBUG_KALI;
  private static final boolean OVERWRITE = DEBUG_KALI;

  /**
   * Recomputes widget state from the pane's enabled state, layer2Installed and the checkbox. The
   * checkbox follows the pane unless protectCheckBox holds it disabled. With the checkbox cleared
   * and either no scan running or newlyStopped set, the scan button is forced off. Otherwise the
   * button stays usable, so a running scan can still be stopped after the box is cleared. The
   * warnings stay enabled when Layer 2 is not installed, and passing false to
   * setCollectionLimitEnablement leaves the checkbox alone.
   */
  private void checkEnabledHelper(final boolean newlyStopped)
  {
    // detect "I'm-frozen" state, reduce cognitive dissonance
    final boolean wasEnabled = supportsLayer2 && (isEnabled());

    enabledSwitches.setVisible(layer2Installed);
    if (!wasEnabled || !protectCheckBox)
    {
      enabledSwitches.setEnabled(wasEnabled);
    }

    final boolean isEnabled = enabledSwitches.isSelected();

    periodChoice.setVisible(layer2Installed);
    periodChoice.setEnabled(isEnabled);
    scanOrStopButton.setVisible(layer2Installed);

    if (!isEnabled && ((!scanIsRunning) || newlyStopped))
    {
      disableScanStopUnconditional();
    }
    else
    {
      setScanEnabled(serverHasMaps);
    }
    rotationPane.setEnabled(isEnabled);
    periodText.setVisible(layer2Installed);
    mapCountLabel.setVisible(layer2Installed);
    mapCountLabel.setEnabled(isEnabled);
    selectL2MapsBtn.setVisible(layer2Installed);
    selectL2MapsBtn.setEnabled(isEnabled);
    timeLabel.setVisible(layer2Installed);
    collectCDPnLLDPOnly.setVisible(layer2Installed);
    collectAllDevices.setVisible(layer2Installed);
    setCollectionLimitEnablement(false);
    warning.setEnabled(!layer2Installed || isEnabled);
    warning2.setEnabled(!layer2Installed || isEnabled);
    enableL2OnNewMaps.setEnabled(isServer65AndNewer && isEnabled && layer2Installed);
  }

  private void checkEnabled()
  {
    checkEnabledHelper(false);
  }

  private void checkEnabledOnStop()
  {
    checkEnabledHelper(true);
  }

  /**
   * Reports true; each control saves its own preference from actionPerformed instead of waiting
   * for an apply.
   */
  @Override
  public final boolean updateImmediately()
  {
    return true;
  }

  @Override
  public final int outstandingResponses()
  {
    // A debounced rotation edit is sent before the shared counter is read.
    rotationPane.flushNow();
    return counter.get();
  }

  /**
   * Null gives the default; anything else is parsed from its text by Layer2Disposition.toValue.
   */
  private static Layer2Disposition objectToDisposition(
          final Object value,
          final Layer2Disposition defaultValue)
  {
    return (value != null) ? Layer2Disposition.toValue(value.toString()) : defaultValue;
  }

  /**
   * Concatenates each preference's appended fragment inside <preflist>…</preflist>, with force
   * off. The result is null when Layer 2 is unsupported or when no preference appended anything,
   * so getChanges then sends nothing.
   */
  private String createXML()
  {
    if (supportsLayer2)
    {
      final StringBuilder b = new StringBuilder("<preflist>");
      final boolean force = false;
      boolean empty = true;
      for (Preference p : getModifiablePreferences())
      {
        if (p.append(b, force))
        {
          empty = false;
        }
      }

      return (empty) ? null : b.append("</preflist>").toString();
    }
    
    return null;
  }

  /**
   * Read-only, transparent text pane styled as an italic label. Its text is always computed from
   * scanIsRunning, scanStartTime and lastFinishedTime, never from the setText argument. Its width
   * only grows, to the widest text so far plus 20 px, and its height is measured once.
   */
  private final class TimeLabel extends JTextPane
  {
    private Integer width = null;
    private Integer height = null;
    private boolean forceDrawStart = false;

    private TimeLabel()
    {
      // Colours and the italic style are applied on the event thread once the look and feel's
      // Label defaults are available.
      SwingUtilities.invokeLater(() ->
      {
        setBackground(UIManager.getColor("Label.background"));
        setForeground(UIManager.getColor("Label.foreground"));
        setDisabledTextColor(UIManager.getColor("Label.foreground"));
        setOpaque(false);
        setEditable(false);
        setCursor(null);
        setBorder(null);
        setItalicFont();
      });
    }

    /**
     * Derives an italic version of the current font. With replace set to true, the paragraph
     * attributes at offset 0 give the whole single-paragraph document the same family and size.
     */
    private void setItalicFont()
    {
      // Format time stamp in italic font.
      final StyledDocument timestampDoc = this.getStyledDocument();
      final MutableAttributeSet style = new SimpleAttributeSet();
      StyleConstants.setItalic(style, true);
      final Font f = getFont();
      if (f != null)
      {
        final Font ifont = f.deriveFont(Font.ITALIC);
        this.setFont(ifont);
        StyleConstants.setFontFamily(style, ifont.getFamily());
        StyleConstants.setFontSize(style, ifont.getSize());
      }
      timestampDoc.setParagraphAttributes(0, 0, style, true);
    }

    /**
     * Non-null arguments overwrite the pane's shared times. forceDrawStart is set only when a
     * start time comes without a finish time, as in onScanStartStopConfirmed's (null, now).
     * setText(null) then recomputes the text from state.
     */
    private void update(final Instant lastTime, final Instant startedTime)
    {
      if (lastTime != null)
      {
        lastFinishedTime = lastTime;
      }
      if (startedTime != null)
      {
        scanStartTime = startedTime;
      }
      forceDrawStart = (startedTime != null && lastTime == null);
      final String ignore = null;
      this.setText(ignore);
      this.revalidate();
    }

    private void update()
    {
      update(null, null);
    }

    /**
     * Width never shrinks below the widest text recorded by setText, and height is fixed once
     * measured, so the row does not jump as the text changes.
     */
    @Override
    public final Dimension getPreferredSize()
    {
      final Dimension preferredSize = super.getPreferredSize();
      if (preferredSize != null)
      {
        if (width != null && preferredSize.width < width.intValue())
        {
          preferredSize.width = width.intValue();
        }
        if (height != null)
        {
          preferredSize.height = height.intValue();
        }
      }
      return preferredSize;
    }

    @Override
    public final Dimension getMaximumSize()
    {
      final Dimension p = getPreferredSize();
      return (p != null) ? p : super.getMaximumSize();
    }

    @Override
    public final void setText(@SuppressWarnings("unused") String ignore)
    {
      final String newText;
      // if scan is not running and is for an older server
      // DO NOT show running text
      boolean drawingStart = forceDrawStart || scanIsRunning;
      // Even when a start is forced, the start text is dropped if no scan is running and either
      // time is unknown, or if isT1EqOrBeforeT2(lastFinishedTime, scanStartTime) holds.
      if (drawingStart && !scanIsRunning &&
          (lastFinishedTime == null || scanStartTime == null ||
           Layer2Utils.isT1EqOrBeforeT2(lastFinishedTime, scanStartTime)))
      {
        drawingStart = false;
      }
      final String oldText = getText();
      newText = drawingStart ?
                Layer2Utils.getTimestampLabel(START_TIME_LABEL, scanStartTime) :
                Layer2Utils.getTimestampLabel(LAST_FINISHED_TIME_LABEL, lastFinishedTime);

      // Sizes change only when the text does. Width becomes the text width plus 20 px; height is 1
      // plus the text height, measured the first time only.
      if (!Objects.equals(newText, oldText))
      {
        Font f = getFont();
        width = GraphicsUtilities.getTextWidth(newText, f) + 20;
        if (height == null)
        {
          height = 1 + GraphicsUtilities.getTextHeight(newText, f);
        }
        super.setText(newText);
      }
    }
  }

  /**
   * A negative count means the count is unknown: the label text is left as it was and the label
   * and select button are hidden. Otherwise the label shows the count and scanning is requested
   * enabled when it is above 0, so 3 gives "…Enabled: 3". The map-list listener is re-enabled each
   * time, ending the pause set while the dialog was open.
   */
  private void setEnabledMaps(String enabledMaps, int mapCount)
  {
    final boolean validMapCount = (mapCount >= 0);
    final boolean haveMaps = (mapCount > 0);
    enabledL2Maps = enabledMaps;

    if (validMapCount)
    {
      mapCountLabel.setText(MessageFormat.format(MAP_COUNT_TEXT, Integer.valueOf(mapCount)));
      setScanEnabled(haveMaps);
    }

    mapCountLabel.setVisible(validMapCount);
    selectL2MapsBtn.setVisible(validMapCount);
    mapListListener.setEnabled(true);
  }

  /**
   * Rewraps the label panes to the panel width minus 96 px. It reacts only when the width shrank
   * by at least 3 px or grew by at least 7 px since the last width recorded, and it applies only
   * if the result is at least 400. For example 600 gives 504; then 602 is ignored (+2) and 596
   * applies (−4) giving 500. At 480 the result is 384, so the panes keep their width but 480 is
   * recorded.
   */
  private class ResizeHandler extends ComponentAdapter
  {
    private static final int LABEL_PANES_MINWIDTH = 400;
    private int lastPanelWidth = -1;

    private void resizeLabelPanes(final int newWidth)
    {
      for (LabelPane labelPane : labelPanes)
      {
        labelPane.setMaximumWidth(newWidth);
      }
    }

    @Override
    public void componentResized(ComponentEvent e)
    {
      if (e.getComponent() == Layer2MappingPane.this)
      {
        final Rectangle bounds = Layer2MappingPane.this.getBounds();
        if (lastPanelWidth < 0
            || (bounds.width < lastPanelWidth && (lastPanelWidth - bounds.width) >= 3)
            || (bounds.width > lastPanelWidth && (bounds.width - lastPanelWidth) >= 7))
        {
          lastPanelWidth = bounds.width;
          int newWidth = lastPanelWidth - 96;
          if (newWidth >= LABEL_PANES_MINWIDTH)
          {
            resizeLabelPanes(newWidth);
          }
        }
      }
    }
  }

  private void initializeAllLabelPanes()
  {
    for (LabelPane labelPane : labelPanes)
    {
      labelPane.setOpaque(false);
      labelPane.setWrapStyleWord(true);
      // Transparent, word-wrapping panes with a 12 px right margin.
      labelPane.setMargin(new Insets(0, 0, 0, 12));
    }
  }

  private Preference[] getModifiablePreferences()
  {
    // The order used both for createXML and for loading initial values. A new array is built on
    // each call.
    return new Preference[] { enabledPreference, fastDiscoveryPreference, enabledOnNewMapPreference, pollIntervalPreference, schedulePreference };
  }

  // Initializes the lower group pane
  private void setLowerGroupPanel(final JPanel lowerPane)
  {
    // indent is the width of an empty checkbox, so indented rows line up with checkbox text;
    // indent2 (2 × indent + 1) is the second level. Rows top to bottom: map count, select button,
    // new-maps checkbox and its warning, the two radio buttons each with a warning, the schedule
    // text, the period/scan/time row, then the rotation pane.
    lowerPane.setLayout(new BoxLayout(lowerPane, BoxLayout.PAGE_AXIS));
    final JCheckBox emptyCheckBox = new JCheckBox();
    final int indent = emptyCheckBox.getPreferredSize().width;
    final int indent2 = (2 * indent) + 1;
    mapCountLabel.setEnabled(true);
    selectL2MapsBtn.setEnabled(true);
    // If the label has no font this stays null, and the radio buttons then receive a null font.
    Font boldFont = mapCountLabel.getFont();
    if (boldFont != null)
    {
      boldFont = boldFont.deriveFont(Font.BOLD);
    }

    Box row;

    /* Line for indicating which devices have layer 2 enabled */
    lowerPane.add(Box.createRigidArea(new Dimension(0, ROW_NORMAL_GAP + 4)));
    row = createRow(Integer.valueOf(indent + 2));
    mapCountLabel.setVerticalAlignment(SwingConstants.BOTTOM);
    row.add(mapCountLabel);
    addRow(lowerPane, row, Integer.valueOf(ROW_NORMAL_GAP / 2));
    
    /* Line for changing which devices have layer 2 enabled */
    row = createRow(Integer.valueOf(indent));
    row.add(selectL2MapsBtn);
    addRow(lowerPane, row, Integer.valueOf(ROW_NORMAL_GAP + 4));
    selectL2MapsBtn.setToolTipText(GUIResources.getText("tooltip",
                                                        "Click to open list of Maps enabled for Layer 2"));

    /* Line for allowing all new maps to have layer 2 enabled. */
    row = createRow(Integer.valueOf(indent));
    row.add(enableL2OnNewMaps);
    enableL2OnNewMaps.setToolTipText(GUIResources.getText("tooltip",
                                                          "Select to enable Layer 2 on all new maps"));
    addRow(lowerPane, row, Integer.valueOf(ROW_NORMAL_GAP / 2));

    /* A warning label associated with enableL2OnNewMap checkbox. */
    row = createRow(Integer.valueOf(indent2));
    row.add(enableL2OnNewMapsLabel);
    addRow(lowerPane, row, Integer.valueOf(ROW_NORMAL_GAP + 4));

    /* A radio button that indicates the user wants all information
       collected. */
    final ButtonGroup radioGroup = new ButtonGroup();
    row = createRow(Integer.valueOf(indent));
    collectAllDevices.setToolTipText(allToolTipText);
    collectAllDevices.setFont(boldFont);
    radioGroup.add(collectAllDevices);
    row.add(collectAllDevices);
    addRow(lowerPane, row, Integer.valueOf(ROW_NORMAL_GAP / 4));
    
    /* A warning for the radio button that indicates the user wants
       all information */
    row = createRow(Integer.valueOf(indent2), 6);
    warning.setAlignmentY(Component.TOP_ALIGNMENT);
    warning.setText(COLLECTALL_WARNING);
    row.add(warning);
    addRow(lowerPane, row, Integer.valueOf(ROW_NORMAL_GAP));

    /* Another radio button that limits discovery only to CDP and */
    /* LLDP discoverable devices. */
    row = new Box(BoxLayout.LINE_AXIS);
    collectCDPnLLDPOnly.setToolTipText(limitedToolTipText);
    collectCDPnLLDPOnly.setFont(boldFont);
    radioGroup.add(collectCDPnLLDPOnly);
    row.add(Box.createHorizontalStrut(indent));
    row.add(collectCDPnLLDPOnly);
    addRow(lowerPane, row, Integer.valueOf(ROW_NORMAL_GAP / 4));

    /* A warning for the radio button that indicates CDP and LLDP only */
    row = createRow(Integer.valueOf(indent2), 6);
    warning2.setAlignmentY(Component.TOP_ALIGNMENT);
    warning2.setText(CDPLLDP_ONLY_WARNING);
    row.add(warning2);
    addRow(lowerPane, row, Integer.valueOf(ROW_NORMAL_GAP));
    
    /* get it ready for the time row: the periodics blurb */
    row = createRow(Integer.valueOf(indent + 2));
    periodText.setOpaque(false);
    periodText.setText(GUIResources.getText("label", "Collect detailed information from " +
	    "SNMP devices on specific maps and use the information to calculate the Layer 2 " +
	    "topology of the network:"));
    row.add(periodText);
    addRow(lowerPane, row, Integer.valueOf(ROW_NORMAL_GAP));
    
    /* time row for the schedule-related widgets */
    row = createRow(Integer.valueOf(indent2));
    periodChoice.setUseSeparator(true);
    periodChoice.setToolTipText(GUIResources.getText("tooltip", "Choose data collection schedule"));
    row.add(periodChoice);
    row.add(Box.createHorizontalStrut(8));
    row.add(scanOrStopButton);
    row.add(Box.createHorizontalStrut(8));
    row.add(timeLabel);
    addRow(lowerPane, row, Integer.valueOf(ROW_NORMAL_GAP / 4));

    /* last row for the file-rotation pane */
    row = createRow(Integer.valueOf(indent2));
    // An empty label is added under each period's display text. rotationPane.show later receives
    // these same strings from actionPerformed.
    for (final Object period : LAYER2_PERIODS)
    {
      if (period != null)
      {
        rotationPane.add(new JLabel(), period.toString());
      }
    }
    row.add(rotationPane);
    addRow(lowerPane, row, null);
  }

  // 3 utility classes to watch the changes to the properties for Layer 2.
  private abstract class Layer2PropertyListener implements PropertyChangeListener
  {
    protected final String property;
    private final PropertyChangeListener propertyChangeDelegate = new WeakPropertyChangeDelegate(this);

    /**
     * Creates a PropertyChangeListener that listens to a Layer2 Preference property.
     * 
     * @param property name of the Layer 2 Preferences property that this
     * PropertyChangeListener will listen for.
     */
    protected Layer2PropertyListener(final String property)
    {
      super();
      this.property = property;
      connection.addPropertyChangeListener(this.property, this.propertyChangeDelegate);
    }

    /**
     * Handles property change events listened for by this listener.  Subclasses
     * override this to specifically handle the functionality needed.
     * @param event The PropertyChangeEvent being listened for by this class.
     */
    @Override
    public abstract void propertyChange(final PropertyChangeEvent event);

    /**
     * Allows this object to remove itself from being listened to.
     */
    public final void dispose()
    {
      connection.removePropertyChangeListener(property, propertyChangeDelegate);
    }
  }

  private final class ScanStateListener extends Layer2PropertyListener
  {
    final IMConnection kaliConnection;
    protected ScanStateListener(final IMConnection kaliConn)
    {
      super(SCAN_STATE_PROPERTY);
      kaliConnection = kaliConn;
    }

    @Override
    public final void propertyChange(final PropertyChangeEvent event)
    {

      // wasRunning is captured on the notifying thread before the event-thread task runs. On a
      // change, the new state is forced. A stop of a scan started by another client fetches the
      // timestamp uncached with stop syncing. A start by another client is checked through
      // Layer2Utils.checkScanStart.
      if (property.equalsIgnoreCase(event.getPropertyName()))
      {
        final boolean wasRunning = scanIsRunning;
        final boolean isRunning = Layer2Utils.isScanning(event.getNewValue());
        if (wasRunning != isRunning)
        {
          SwingUtilities.invokeLater(() ->
          {
            final boolean forceStateChange = true;
            setScanIsRunning(isRunning, forceStateChange);
            final boolean startedByOtherClient = !Layer2Utils.isStartedLocal(Layer2MappingPane.this);
            if (wasRunning && !isRunning && startedByOtherClient)
            {
              final boolean callScanStopAtEnd = true;
              final boolean useCache = false;
              kaliConnection.getProperty(DATABASE_TIMESTAMP_PREF,
                                         new DatabaseTimestampListener(true, callScanStopAtEnd), useCache);
            }
            else if (!wasRunning && isRunning && startedByOtherClient)
            {
              final boolean excludeSelf = false;
              final boolean resetStopping = false;
              Layer2Utils.checkScanStart(Layer2MappingPane.this, excludeSelf, resetStopping);
            }
          });
        }
      }
    }
  }

  /**
   * Re-fetches the enabled map list, without opening the dialog, whenever the server's list
   * changes. It is paused while the map dialog is open so dialog edits do not refresh mid-edit,
   * and setEnabledMaps switches it back on.
   */
  private final class EnabledMapListListener extends Layer2PropertyListener
  {
    private boolean enabled = true;
    
    protected EnabledMapListListener()
    {
      super(MAP_LIST_PREF);
    }

    @Override
    public final void propertyChange(final PropertyChangeEvent event)
    {
      if (enabled)
      {
        final boolean andShowDialog = false;
        refreshMapList(false);
      }
    }

    private void setEnabled(final boolean b)
    {
      enabled = b;
    }
  }

  private final class TimestampListener extends Layer2PropertyListener
  {
    protected TimestampListener()
    {
      super(DATABASE_TIMESTAMP_PREF);
    }

    /**
     * Re-reads the timestamp uncached. On servers below 6.5 the result also drives a scan-stop
     * sync.
     */
    @Override
    public final void propertyChange(final PropertyChangeEvent event)
    {
      final boolean useCache = false;
      final boolean callScanStopAtEnd = !isServer65AndNewer;
      connection.getProperty(property, new DatabaseTimestampListener(true, callScanStopAtEnd),
                             useCache);
    }
  }

  private final class DatabaseTimestampListener implements KaliEventResponder
  {
    final boolean updateLabel;
    final boolean callScanStopAtEnd;

    DatabaseTimestampListener(boolean _updateLabel, final boolean _callScanStop)
    {
      updateLabel = _updateLabel;
      callScanStopAtEnd = _callScanStop;
    }

    /**
     * A positive pref.layer2.timestamp becomes the new finish time. Any non-empty map cancels a
     * running older-server wait. A timestamp that isT1EqOrBeforeT2 the known scan start is
     * ignored. Work continues when a stop sync was requested or the time differs from
     * lastFinishedTime. On the event thread the label may be updated. A non-null time is then
     * either sent as a trusted stop or passed to syncLastFinishedTime.
     */
    @Override
    public void handleKaliResponse(final KaliResponse response)
    {
      Instant newTimestamp = null;

      if (response.isOk())
      {
        final Object result = response.getValue();
        if (result instanceof Map)
        {
          @SuppressWarnings("unchecked")
          final Map<String, Object> m = (Map<String, Object>)result;
          if (!m.isEmpty())
          {
            final Object v = m.get(DATABASE_TIMESTAMP_PREF);
            final long nv = Layer2Utils.objectToLong(v, 0L);
            if (nv > 0L)
            {
              newTimestamp = CUtils.toInstant(v);
            }
            if (olderServerWaiter != null && olderServerWaiter.isRunning())
            {
              olderServerWaiter.cancelTimer();
            }
          }
        }
      }

      if (newTimestamp != null && scanStartTime != null &&
          Layer2Utils.isT1EqOrBeforeT2(newTimestamp, scanStartTime))
      {
        return;
      }
      if (callScanStopAtEnd || !Objects.equals(newTimestamp, lastFinishedTime))
      {
        final Instant last = newTimestamp;
        SwingUtilities.invokeLater(() ->
        {
          if (updateLabel)
          {
            timeLabel.update(last, null);
          }
          if (last != null)
          {
            final boolean mightBeStopping = Layer2Utils.scanMaybeStopping(Layer2MappingPane.this, last);
            if (callScanStopAtEnd)
            {
              final String realStop = last.toString();
              final boolean trustTmStamp = true;
              Layer2Utils.syncScanStop(Layer2MappingPane.this, realStop, trustTmStamp);
            }
            else
            {
              Layer2Utils.syncLastFinishedTime(Layer2MappingPane.this, last, scanIsRunning, mightBeStopping);
            }
          }
        });
      }
    }
  }

  /**
   * Captures scanIsRunning when it is created. On a successful map response it reads a non-zero
   * timestamp. lastFinishedTime is replaced when the new time is null or differs at one-second
   * granularity. The label is updated only if requested and no scan was running at creation, and a
   * changed time is broadcast to other views as not running and not stopping.
   */
  private final class SimpleFinishTimeGetter implements KaliEventResponder
  {
    private final Layer2Utils.ScanStartStopListener owner;
    private final boolean updateTimeLabel;
    private final boolean wasRunning;

    private SimpleFinishTimeGetter(
            final Layer2Utils.ScanStartStopListener _owner,
            final boolean _updateTimeLabel)
    {
      this.owner = _owner;
      this.updateTimeLabel = _updateTimeLabel;
      this.wasRunning = scanIsRunning;
    }

    @Override
    public void handleKaliResponse(final KaliResponse response)
    {
      if (response.isOk())
      {
        final Object result = response.getValue();
        if (result instanceof Map)
        {
          @SuppressWarnings("unchecked") final Map<String, Object> m = (Map<String, Object>)result;
          Instant newTime = null;
          if (!m.isEmpty())
          {
            final Object value = m.get(DATABASE_TIMESTAMP_PREF);
            if (CUtils.isNonZeroTime(value))
            {
              newTime = CUtils.toInstant(value);
            }
          }

          boolean hasDiffTime = false;
          if (newTime == null || !Layer2Utils.isT1EqsT2InSec(lastFinishedTime, newTime))
          {
            lastFinishedTime = newTime;
            hasDiffTime = true;
          }
          if (updateTimeLabel && !wasRunning)
          {
            timeLabel.update(newTime, null);
          }
          if (hasDiffTime)
          {
            Layer2Utils.syncLastFinishedTime(owner, lastFinishedTime, false, false);
          }
        }
      }
    }
  }

  /**
   * Fetches the whole preference group but uses only the map count and list. A missing count
   * leaves -1, so the label is hidden. A failed response leaves both values empty. serverHasMaps
   * is updated on the responding thread, and the widget update and optional dialog run on the
   * event thread.
   */
  private class MapPrefsListener implements KaliEventResponder
  {
    private final boolean showDialog;

    private MapPrefsListener(boolean andShowDialog)
    {
      this.showDialog = andShowDialog;
    }

    public void handleKaliResponse(final KaliResponse event)
    {
      int mapCount = -1;
      String enabledMaps = null;

      if (event.isOk())
      {
        Object result = event.getValue();
        if (result instanceof Map)
        {
          @SuppressWarnings("unchecked")
          Map<String, Object> map = (Map<String, Object>)result;
          if (!map.isEmpty())
          {
            Object count = map.get(MAP_COUNT_PREF);
            if (count != null)
            {
              mapCount = Layer2Utils.objectToInt(count, -1);
              serverHasMaps = mapCount > 0;
            }

            Object list = map.get(MAP_LIST_PREF);
            if (list != null)
            {
              enabledMaps = list.toString().trim();
            }
          }
        }
      }

      // Final copies for use in the lambda

      final int mapCountF = mapCount;
      final String enabledMapsF = enabledMaps;
      SwingUtilities.invokeLater(() ->
      {
        setEnabledMaps(enabledMapsF, mapCountF);
        if (showDialog)
          launchMapListDialog();
      });
    }
  }

  /**
   * Acts only for starters whose text begins with this connection's name, as in the
   * "name-L2_VIEW_MAP" tag from initScanSynchronization; with no connection the name is empty and
   * every non-empty starter matches. scanIsRunning is first set to (6.5+ and not waiting) so that
   * setScanIsRunning's comparison sees that value. It is then forced to true. The button is
   * enabled only on 6.5+, the only servers stopScan sends a stop to.
   */
  @Override
  public void onScanStarted(final String starter, final Instant startTime,final boolean inWaiting)
  {
    final String connId = getConnectionName();
    if (starter != null && !starter.isEmpty() && starter.startsWith(connId))
    {
      if (olderServerWaiter != null)
      {
        olderServerWaiter.cancelTimer();
      }
      final boolean forceStateChange = true;
      scanInWaitingByLayer2View = inWaiting;
      scanStartTime = startTime;
      firstRefresh = false;
      scanIsRunning = isServer65AndNewer && !inWaiting;
      setScanIsRunning(true, forceStateChange);
      scanIsRunning = true;
      timeLabel.update();
      scanOrStopButton.setSelected(true);
      scanOrStopButton.setEnabled(isServer65AndNewer);
      final boolean changeEnableSwitchBox = true;
      setCollectionLimitEnablement(true);
    }
  }

  @Override
  public void onScanStopped(final String ender, final Instant stopTime,final boolean trustTmStamp)
  {

    // The view-started flags are cleared for every stop, even one for another connection.
    scanInWaitingByLayer2View = false;
    scanStartedByLayer2View = false;
    if (ender != null && !ender.isEmpty())
    {
      final String connId = getConnectionName();
      if (ender.startsWith(connId))
      {
        scanIsRunning = false;
        // When the stop came from this pane or a device list view exists, a trusted stop time is
        // adopted only if it is not earlier than the known finish. Otherwise a trusted time is
        // adopted directly, and an untrusted one causes an uncached timestamp fetch. The button is
        // then reset and enabled only if the server has Layer 2 enabled.
        if (stoppedLocally || Layer2Utils.hasDeviceListView(this))
        {
          if (trustTmStamp)
          {
            if (stopTime != null && (lastFinishedTime == null
                || Layer2Utils.isT1EqOrBeforeT2(lastFinishedTime, stopTime)))
            {
              lastFinishedTime = stopTime;
            }
          }
          timeLabel.update();
        }
        else
        {
          if (trustTmStamp)
          {
            lastFinishedTime = stopTime;
            timeLabel.update(stopTime, null);
          }
          else
          {
            boolean updateLabel = true;
            final boolean useCache = false;
            connection.getProperty(DATABASE_TIMESTAMP_PREF, new SimpleFinishTimeGetter(this, true), useCache);
          }
        }
        scanOrStopButton.setSelected(false);
        final boolean e = isLayer2EnabledAtServer();
        scanOrStopButton.setEnabled(e);
        final boolean changeEnableSwitchBox = true;
        setCollectionLimitEnablement(true);
        if (!e)
        {
          setScanEnabled(false);
        }
      }
    }
  }
  /**
   * For this connection only. On servers below 6.5, continueScan keeps the running flag; otherwise
   * the scan is forced to stopped and the label redrawn. In every matching case the collection
   * radios and button are re-evaluated.
   */
  @Override
  public void onCanceledWaitTimer(final String starter,final boolean continueScan)
  {
    final String connId = getConnectionName();
    if (starter != null && !starter.isEmpty() && starter.startsWith(connId))
    {
      scanOrStopButton.setEnabled(isServer65AndNewer);
      if (!isServer65AndNewer)
      {
        if (continueScan)
        {
          scanIsRunning = true;
        }
        else
        {
          final boolean forceStateChange = true;
          scanIsRunning = false;
          setScanIsRunning(false, forceStateChange);
          timeLabel.update();
        }
      }

      final boolean layer2 = isLayer2EnabledAtServer();
      final boolean changeEnableSwitchBox = true;
      setCollectionLimitEnablement(true);
      if (!layer2)
      {
        setScanEnabled(false);
      }
    }
  }

  @Override
  public void updateLastFinishedTime(final String ender, final Instant finishTime,final boolean isRunning)
  {
    // Applies as the end of the current scan when no start is known or
    // isT1EqOrBeforeT2(scanStartTime, finishTime) holds. For example, a start at t=100 s and a
    // finish at t=160 s resets the button and label. A finish before the known start is only
    // recorded as lastFinishedTime.
    if (scanStartTime == null || (finishTime != null && Layer2Utils.isT1EqOrBeforeT2(scanStartTime, finishTime)))
    {
      scanIsRunning = false;

      if (finishTime != null)
      {
        lastFinishedTime = finishTime;
      }

      timeLabel.update();
      scanOrStopButton.setEnabled(true);
      scanOrStopButton.setSelected(false);

      // On servers below 6.5 with a device list view, the finish time, formatted through the "{0}"
      // pattern, is broadcast as a trusted stop to the other views.
      if (!isServer65AndNewer && finishTime != null && Layer2Utils.hasDeviceListView(this))
      {
        String realStop = Layer2Utils.getTimestampLabel("{0}", finishTime);
        Layer2Utils.syncScanStopExcludeSelf(this, realStop, true);
      }
      final boolean e = isLayer2EnabledAtServer();
      final boolean changeEnableSwitchBox = true;
      setCollectionLimitEnablement(true);
      if (!e)
      {
        setScanEnabled(false);
      }
    }
    else if (finishTime != null)
    {
      lastFinishedTime = finishTime;
    }
  }

  @Override
  public AbstractButton getScanButton()
  {
    return scanOrStopButton;
  }

  @Override
  public String getConnectionName()
  {
    // Empty when there is no connection. The callbacks above match starters against it as a
    // prefix.
    return connection != null ? connection.getName() : "";
  }

  @Override
  public Instant getKnownStartTime()
  {
    return scanStartTime;
  }

  /**
   * Unsubscribes from Layer2Utils and the connection, disposes the rotation pane and cancels any
   * older-server wait before calling super.dispose. The description text is then cleared if a
   * response had been handled, and its caret and UI are removed.
   */
  @Override
  public void dispose()
  {
    Layer2Utils.removeScanStopListener(this);
    timestampUpdater.dispose();
    mapListListener.dispose();
    scanStateListener.dispose();
    rotationPane.dispose();

    if (olderServerWaiter != null)
    {
      olderServerWaiter.cancelTimer();
      olderServerWaiter = null;
    }
    
    super.dispose();

    if (initialized)
    {
      description.setText("");
      initialized = false;
    }

    description.setCaret(null);
    description.setUI(null);
  }

  /**
   * Any change of the pane's enabled state reruns checkEnabled; freezeView and unfreezeView rely
   * on this.
   */
  @Override
  public final void setEnabled(final boolean b)
  {
    super.setEnabled(b);
    checkEnabled();
  }

  /**
   * Passing true lets servers below 6.5 lock the enable checkbox while a scan runs. The radio
   * buttons are enabled only when Layer 2 is installed, the box is checked, the server reports
   * ENABLED and no scan runs. When only a running scan blocks them, the unselected button's
   * tooltip explains why. For example, with CDP-only selected during a scan, the "collect all" tip
   * says the mode cannot change.
   */
  private void setCollectionLimitEnablement(final boolean changeEnableSwitchBox)
  {
    // On servers older than 6.5, the enable checkbox is locked while a scan runs.
    if (changeEnableSwitchBox && !isServer65AndNewer)
    {
      final boolean localEnabled = layer2Installed && !scanIsRunning;
      if (enabledSwitches.isEnabled() != localEnabled)
      {
        enabledSwitches.setEnabled(localEnabled);
      }
    }
    final boolean baseEnabled = layer2Installed && enabledSwitches.isSelected() &&
                                isLayer2EnabledAtServer();
    final boolean enabled = baseEnabled && !scanIsRunning;

    collectCDPnLLDPOnly.setEnabled(enabled);
    collectAllDevices.setEnabled(enabled);

    final String limited;
    final String all;
    if (!enabled && baseEnabled)
    {
      final String tip = GUIResources.getText("tooltip", "Scan mode cannot be changed while a scan is running");
      limited = (collectCDPnLLDPOnly.isSelected()) ? limitedToolTipText : tip;
      all = (collectAllDevices.isSelected()) ? allToolTipText : tip;
    }
    else
    {
      limited = limitedToolTipText;
      all = allToolTipText;
    }

    collectCDPnLLDPOnly.setToolTipText(limited);
    collectAllDevices.setToolTipText(all);
  }

  /**
   * With apply set, a non-empty XML is returned as a one-entry map under LAYER2_PREFS. Without
   * apply it only sends a pending rotation edit. null is returned whenever nothing is to be
   * applied.
   */
  @Override
  public final Map<String, Object> getChanges(final boolean apply)
  {
    Map<String, Object> result = null;

    final String xml = createXML();
    if (xml != null && !xml.isEmpty())
    {
      if (apply)
      {
        result = new HashMap<>(2, 1.0f);
        result.put(LAYER2_PREFS, xml);
      }
      else
      {
        rotationPane.flushNow();
      }
    }

    return result;
  }

  @Override
  public final String getName()
  {
    return "Layer 2";
  }

  /**
   * The decision runs on a later event-thread turn using the state at that time; nextRunning, when
   * given, overrides scanIsRunning. Cases in order: running gives enabled with the stop tip;
   * enabled false gives disabled with no tip; server enabled with the box checked gives enabled
   * only if maps exist, with the start tip; otherwise disabled, with the save tip when the box is
   * checked. While a view-started flag is set nothing is applied. While running, the button is
   * usable only on 6.5+.
   */
  private void setScanEnabled(final boolean enabled, final Boolean nextRunning)
  {
    SwingUtilities.invokeLater(() ->
    {
      final boolean e;
      final String tip;
      if (Boolean.valueOf((nextRunning != null) ? nextRunning.booleanValue() : scanIsRunning).booleanValue())
      {
        e = true;
        tip = Layer2Utils.STOP_SCAN_TOOLTIP;
      }
      else if (!enabled)
      {
        e = false;
        tip = null;
      }
      else if (isLayer2EnabledAtServer() && enabledSwitches.isSelected())
      {
        e = enabled && serverHasMaps;
        tip = Layer2Utils.START_SCAN_TOOLTIP;
      }
      else
      {
        e = false;
        tip = (enabledSwitches.isSelected()) ? SAVE_TO_ENABLE_TOOLTIP : null;
      }
      if (!scanInWaitingByLayer2View && !scanStartedByLayer2View)
      {
        scanOrStopButton.setSelected(e && scanIsRunning);
        scanOrStopButton.setToolTipText(tip);
        final boolean localEnable = (scanIsRunning) ? e & isServer65AndNewer : e;
        scanOrStopButton.setEnabled(localEnable);
      }
    });
  }

  private void setScanEnabled(final boolean e)
  {
    setScanEnabled(e, null);
  }

  @Override
  public final void refresh()
  {
    // initialized is set by every handled response, so this fetches at most once. Later re-reads
    // go through refreshUnconditional.
    if (supportsLayer2 && !initialized)
    {
      refreshUnconditional();
    }
  }

  private void refreshUnconditional()
  {
    if (!inRefreshLayer2Prefs)
    {
      final boolean useCache = false;
      inRefreshLayer2Prefs = true;
      // This pane is the responder, so the reply arrives in handleKaliResponse.
      connection.getProperty(LAYER2_PREFS, this, useCache);
    }
  }

  /**
   * Records the two version flags and returns true for every server.
   */
  @Override
  public final boolean isAppropriateToConnection()
  {
    boolean result = true;

    // Are we connected to a layer-2-supporting server?
    supportsLayer2 = connection.isServerVersionNewerOrEqualTo(LAYER_2_MINIMUM_VERSION);
    isServer65AndNewer = connection.isServerVersionNewerOrEqualTo(ENABLE_ON_NEW_MAP_MINIMUM_VERSION);
    return true;
  }

  /** Called when the server does not accept a scan request.
   */
  private void getAckOnNullScan(final String reason)
  {
    Layer2Utils.getAckOnNullScan(this, reason);
  }

  /**
   * Buttons of an open confirmation dialog, kept so dismissDialog can press them.
   * warnUserOnDisabling sets onFinishScanButton, and the callback in warnUserManualScanWithSchdule
   * sets onStartScanButton.
   */
  private JButton onStartScanButton = null;
  private JButton onFinishScanButton = null;

  // useful to dismiss a "Start Scan" or "Stop Scan" dialog
  // because of multiple clients sending overlapping or conflicting actions
  private void dismissDialog()
  {
    final JButton start = onStartScanButton;
    final JButton finish = onFinishScanButton;
    final JButton button;
    // The start button takes precedence, and its field is cleared before the click is queued.
    // Layer2Utils is then asked to dismiss its own dialogs as well.
    if (start != null)
    {
      onStartScanButton = null;
      button = start;
    }
    else if (finish != null)
    {
      onFinishScanButton = null;
      button = finish;
    }
    else
    {
      button = null;
    }

    if (button != null)
    {
      SwingUtilities.invokeLater(button::doClick);
    }
    Layer2Utils.dismissDialog(this, null);
  }

  /**
   * Wraps a warning message into a dialog box.  Intended to be
   * called only from the Event Dispatch Queue.
   *
   * @return The clicked button.
   */
  private int warnUserOnDisabling()
  {
    final String status =
            GUIResources.getText("errors", "Layer 2 Scan in progress.");

    final String reason =
            GUIResources.getText("errors", "Stop the scan and disable Layer 2 Scanning?");

    final String title =
            GUIResources.getText("errors", "Disable Layer 2 Scan");

    final JButton[] buttons = OptionDialogFactory.wrapJOptionStrings(
            GUIResources.getText("button", "Disable Scanning"), GUIResources.getText("button", "Cancel"));

    // If getOptionNow throws, CANCEL is returned. The disable button is stored only while the
    // dialog is open, so dismissDialog, called when the scan state changes, can answer it; finally
    // clears it either way.
    int option = JOptionPane.CANCEL_OPTION;
    try
    {
      final JButton disable = buttons[0];
      final JButton cancel = buttons[1];
      onFinishScanButton = disable;
      option = OptionDialogFactory.getOptionNow(SwingUtilities.windowForComponent(this),
                                                status, reason, title, JOptionPane.OK_CANCEL_OPTION,
                                                JOptionPane.WARNING_MESSAGE, buttons, cancel, CGenericDialog.DOCUMENT_MODAL, true);
    }
    finally
    {
      onFinishScanButton = null;
    }

    return option;
  }

  /**
   * Wraps a warning message into a dialog box.  Intended to be
   * called only from the Event Dispatch Queue.
   *
   * @return The clicked button.
   */
  private int warnUserManualScanWithSchdule()
  {
    // The callback stores the dialog's button so dismissDialog can press it.
    return Layer2Utils.warnUserManualScanWithSchedule(this, b -> onStartScanButton = b);
  }

  // Change the state of the scan. Note it may have already been done
  // by a different view opened for the server. So called
  // even we did not get a positive confirmation.
  private void setScanIsRunning(final boolean bScan, final boolean forceStateChange)
  {
    final boolean wasRunning = scanIsRunning;

    // a started scan ends the older-server wait timer
    if (bScan && !isServer65AndNewer && olderServerWaiter != null && olderServerWaiter.isRunning())
    {
      olderServerWaiter.cancelTimer();
    }
    // A change to stopped is applied only when Layer2Utils.listViewFinishedScan agrees; otherwise
    // the method returns with nothing changed.
    final boolean canChangeState = (bScan) ? true : Layer2Utils.listViewFinishedScan(this);
    if (!canChangeState)
    {
      return;
    }

    scanIsRunning = bScan;

    // Need to do force state change for stopped so that
    // correct last finished time is written. Confirmation
    // of the actual stop could be coming from disable use
    // or a different view so need to reset GUI - EVEN
    // IF IT IS CURRENTLY SET AS STOPPED - because the timestamp
    // may be different in the database
    if (scanIsRunning != wasRunning || forceStateChange)
    {
      scanOrStopButton.setSelected(scanIsRunning);
      // A state change makes any open start, stop or disable confirmation obsolete, so
      // dismissDialog answers it.
      dismissDialog();
      final boolean viewEnabled = enabledSwitches.isSelected();
      final boolean localEnable;
      // Running: the button is usable only on 6.5+. Stopped: it needs the server enabled, the box
      // checked and, since bScan is false here, maps on the server.
      if (scanIsRunning)
      {
        localEnable = isServer65AndNewer;
      }
      else
      {
        final boolean modelEnabled = isLayer2EnabledAtServer();
        final boolean e = modelEnabled && viewEnabled && (bScan || serverHasMaps);
        localEnable = e;
      }
      if (scanOrStopButton.isEnabled() != localEnable)
      {
        scanOrStopButton.setEnabled(localEnable);
      }
      if (scanIsRunning)
      {
        timeLabel.update();
      }
      setCollectionLimitEnablement(scanIsRunning);

      // if the local view is enabled, refresh the preferences
      // because the timestamp will not have otherwise
      // updated.
      if (!firstRefresh && viewEnabled)
      {
        refreshUnconditional();
      }

      // If state changed to stopped, write timestamp to all views
      // If window is open but not enabled, then updates to timestamp
      // label were skipped while it was stopped, so last started back then.
      // Sync stop time as whichever is later (current or the one in DB).
      if (wasRunning && !scanIsRunning)
      {
        final String realStop;
        final boolean trustTmStamp;
        // A stop confirmed here broadcasts the known finish time as trusted. Any other stop
        // broadcasts the current time as untrusted, so views fetch the stored time.
        if (stoppedLocally)
        {
          realStop = Layer2Utils.getTimestampLabel("{0}", lastFinishedTime);
          trustTmStamp = true;
        }
        else
        {
          // all other sources should push times in database
          // so every view can fetch them as needed
          Instant tmNow = Instant.now();
          realStop = tmNow.toString();
          trustTmStamp = false;
        }
        Layer2Utils.syncScanStop(this, realStop, trustTmStamp);
      }
    }
  }

  /** Unconditionally disables any scan that is <strong>not</strong> initiated by
   * this client.  It is not disabled here if it was initiated in a
   * different Layer 2 Mapping Pane by the same client.  Intended to
   * be called only from the Event Dispatch Queue.
   */
  private void disableScanStopUnconditional()
  {
    // The button stays selected while this view started a scan or is waiting on one. nextRunning
    // false forces setScanEnabled past its running branch.
    final boolean enabled_extra = (scanInWaitingByLayer2View || scanStartedByLayer2View);
    scanOrStopButton.setSelected(enabled_extra);
    setScanEnabled(enabled_extra, Boolean.valueOf(false));
  }

  /** Starts a layer 2 scan and calls enable until it is running,
   * since there may be some lag time for clicking the Scan
   * button. The warning dialog is allowed to be called. <P>
   */
  private void startScan()
  {
    // On failure the response text is shown through getAckOnNullScan, the button is re-evaluated
    // and the recorded start is cleared. On success the stopping marker is cleared and the start
    // is confirmed.
    final KaliEventResponder errorHandler = r ->
    {
      if (!r.isOk())
      {
        final String reason = r.getValue().toString();
        getAckOnNullScan(reason);
        setScanEnabled(serverHasMaps);
        Layer2Utils.clearLastScanStart(this);
      }
      else
      {
        Layer2Utils.clearStoppingScanBy(this);
        onScanStartStopConfirmed(true);
      }
    };
    connection.refreshLayer2(errorHandler);
  }

  /** Stops a layer 2 scan and calls disable until it is not running,
   * since there may be some lag time for clicking the Stop
   * button. The warning dialog is allowed to be called. <P>
   */
  private void stopScan()
  {
    Layer2Utils.setIsCollecting(this, false);
    Layer2Utils.setStoppingScanBy(this);
    // Older servers get no stop request; only the Layer2Utils collecting and stopping markers
    // change.
    if (isServer65AndNewer)
    {
      connection.stopLayer2(null);
    }
  }

  /**
   * Returns true if scheduled layer 2 scan period > 0 seconds
   */
  private boolean isScanScheduled()
  {
    final Object period = periodChoice.getSelectedItem();
    boolean result;
    if (period instanceof Period)
    {
      result = ((Period)period).getSeconds() > 0;
    }
    else
    {
      // A rotation choice counts as scheduled when the rotation pane is visible and its interval
      // is not blank. Manually is a Period of 0 and reads false.
      result = (rotationPane.isVisible() && !rotationPane.getRotateInterval().isBlank());
    }

    return result;
  }

  /**
   * True while setScheduleType changes the selection. The combo's action event still reaches
   * actionPerformed, which shows the matching card but skips saving pollIntervalPreference.
   */
  private boolean isSettingItem = false;

  /**
   * Sets the selected time period to the item and updates
   * the model if necessary, without triggering an
   * {@link ActionEvent} to the model.
   *
   * @param item The item to set to selected.
   */
  private void setScheduleType(final Object item)
  {
    // The previous value is restored rather than false, so nested calls keep the flag set.
    final boolean wasSettingItem = isSettingItem;

    try
    {
      isSettingItem = true;
      periodChoice.setSelectedItem(item);
    }
    finally
    {
      isSettingItem = wasSettingItem;
    }
  }

  /**
   * Undoes the current enablement of scanning on the control panel
   * when stop scan is cancelled.
   */
  private void revokeDisable()
  {
    boolean disabled = false;
    enabledSwitches.setSelected(true);
  }

  private void updateEnablement()
  {
    // checkEnabled is passed as the completion callback to re-evaluate the widgets.
    enabledPreference.saveToServer(this::checkEnabled);
  }

  private void updateEnablementOnStop()
  {
    // The stop variant passes newlyStopped, so the scan button is forced off even if scanIsRunning
    // has not yet turned false.
    enabledPreference.saveToServer(this::checkEnabledOnStop);
  }

  /**
   * With no scan running the checkbox is saved at once. Otherwise the check is repeated on the
   * event thread. If the scan is still running and the box is cleared, the user must confirm:
   * Cancel re-checks the box, and OK stops a still-running scan before saving. Any other case
   * saves normally.
   */
  private void updateEnabled()
  {
    if (!scanIsRunning)
    {
      updateEnablement();
    }
    else
    {
      SwingUtilities.invokeLater(() ->
      {
        if (scanIsRunning && !enabledSwitches.isSelected())
        {
          boolean okay = (warnUserOnDisabling() == JOptionPane.OK_OPTION);

          if (!okay)
          {
            // If not disabling, set it back to what it was
            SwingUtilities.invokeLater(this::revokeDisable);
          }
          else
          {
            if (scanIsRunning)
            {
              stopScan();
            }
            updateEnablementOnStop();
          }
        }
        else
        {
          updateEnablement();
        }
      });
    }
  }

  /**
   * The button is disabled at once; a later state callback re-enables it. For a start on a server
   * below 6.5, the pane briefly reports running, which draws the start label and locks the radios,
   * and starts the older-server waiter from the local time. The previous flag is restored in
   * finally. For a start on 6.5+ the label shows now and the start is broadcast. A stop only
   * disables the button.
   */
  void onScanStartStopConfirmed(final boolean isStartingScan)
  {
    scanOrStopButton.setEnabled(false);
          if (isStartingScan && !isServer65AndNewer)
          {
            scanOrStopButton.setSelected(true);
            if (olderServerWaiter == null)
            {
              olderServerWaiter = Layer2Utils.createTimeWaiter(this);
            }
            Instant tmNow = Instant.now();
            final boolean saved = scanIsRunning;
            try
            {
              scanIsRunning = true;
              timeLabel.update(null, tmNow);
              String localStartTime = tmNow.toString();
              olderServerWaiter.startWait(null, localStartTime);
              setCollectionLimitEnablement(scanIsRunning);
            }
            finally
            {
              scanIsRunning = saved;
            }
          }
          else if (isStartingScan)
          {
            Instant tmNow = Instant.now();
            timeLabel.update(null, tmNow);
            String localStartTime = tmNow.toString();
            Layer2Utils.syncScanStart(this, localStartTime);
          }
  }

  /**
   * Starts or stops the Layer 2 scanning on the backend server as
   * appropriate given the current state of the GUI.
   */
  private void scanOrStop()
  {
    final String cmdStr = scanOrStopButton.getActionCommand();
    // Reset on every click; only a confirmed stop sets it.
    stoppedLocally = false;

    if (cmdStr.equalsIgnoreCase("Scan"))
    {
      // A manual scan needs confirmation only while a schedule is set, and is sent only if none is
      // running. A stop always needs confirmation and is sent only while a scan runs.
      final boolean okay = (!isScanScheduled() ||
                      warnUserManualScanWithSchdule() == JOptionPane.OK_OPTION);
      if (okay && !scanIsRunning)
      {
        startScan();
      }
    }
    else if (cmdStr.equalsIgnoreCase("Stop"))
    {
      final boolean okay = (Layer2Utils.warnUserOnStopping(this) == JOptionPane.OK_OPTION);
      if (okay && scanIsRunning)
      {
        stoppedLocally = true;
        stopScan();
        onScanStartStopConfirmed(false);
      }
    }
  }

  @Override
  public void actionPerformed(final ActionEvent e)
  {
    // Dispatches by source: the checkbox runs the enablement flow, the radios and new-maps
    // checkbox save their preference, and the select button fetches the list and opens the dialog.
    // The period combo shows the matching rotation card and saves unless the change came from
    // setScheduleType. The rotation pane updates its focus state, and the scan button starts or
    // stops a scan.
    final Object source = e.getSource();

    if (source == enabledSwitches)
    {
      updateEnabled();
    }
    else if ((source == collectCDPnLLDPOnly) || (source == collectAllDevices))
    {
      fastDiscoveryPreference.saveToServer();
    }
    else if (source == enableL2OnNewMaps)
    {
      enabledOnNewMapPreference.saveToServer();
    }
    else if (source == selectL2MapsBtn)
    {
      final boolean andShowDialog = true;
      refreshMapList(true);
      // The map-list listener is paused so the fetch made for the dialog does not also reach it.
      mapListListener.setEnabled(false);
    }
    else if (source == periodChoice)
    {
      final Object value = periodChoice.getSelectedItem();
      if (value != null)
      {
        final String item = value.toString();
        rotationPane.show(item);
        if (!isSettingItem)
        {
          pollIntervalPreference.saveToServer();
        }
      }
    }
    else if (source == rotationPane)
    {
      rotationPane.updateFocus();
    }
    else if (source == scanOrStopButton)
    {
      scanOrStop();
    }
  }

  private void launchMapListDialog()
  {
    final Window w = SwingUtilities.windowForComponent(this);
    // The parent is the enclosing dialog when there is one, otherwise the frame.
    final Window parent = (w instanceof Dialog) ? w : JOptionPane.getFrameForComponent(this);

    final L2MapListDialog dialog = new L2MapListDialog(parent, this.connection, enabledL2Maps);
    // Set before the dialog is shown and cleared after setVisible returns. OK writes changed maps
    // to the server and re-fetches the list if anything changed. Cancel, which includes closing
    // the window, only re-enables the map-list listener.
    dialog.setActionListener(event ->
    {
      if (!dialog.wasCancelled())
      {
        boolean madeChanges = dialog.enableLayer2onMaps(connection);
        if (madeChanges)
        {
          final boolean andShowDialog = false;
          refreshMapList(false);
        }
      }
      else
      {
        mapListListener.setEnabled(true);
      }
    });

    mapListListener.setEnabled(false);
    dialog.setVisible(true);
    dialog.setActionListener(null);
  }

  /**
   * Reads the last server-known value, not the checkbox, so an unsaved tick does not count.
   */
  private boolean isLayer2EnabledAtServer()
  {
    return Layer2Disposition.ENABLED.equals(enabledPreference.getServerValue());
  }

  // Applies the Layer 2 preferences fetched from the server to the view
  private class Initializer implements Runnable
  {
    private final boolean initializing;
    private final boolean isRunning;
    private final String descriptionText;
    private final String warningText;
    private final Instant lastTime;
    private final Instant startedTime;
    private final int mapCount;
    private final String enabledMaps;

    private Initializer(final boolean initializing,
                        final String descriptionText,
                        final String warningText,
                        final Instant lastTime,
                        final Instant startedTime,
                        final int numMaps,
                        final String maplist,
                        final boolean _isRunning)
    {
      this.initializing = initializing;
      this.isRunning = _isRunning;
      this.descriptionText = descriptionText;
      this.warningText = warningText;
      this.lastTime = lastTime;
      this.startedTime = startedTime;
      this.mapCount = numMaps;
      this.enabledMaps = maplist;
    }

    /**
     * With initializing set, it loads every widget from the preferences. It always updates the
     * time label and map count. The pane is re-enabled and scan sync started only when
     * initializing, after the rotation listener is switched on so edits from then on are saved.
     */
    @Override
    public final void run()
    {
      if (initializing)
      {
        description.setText(descriptionText);
        if (!warningText.isEmpty())
        {
          warning.setText(warningText);
        }

        final Layer2Disposition enabledValue = enabledPreference.getServerValue();
        // A MISSING value hides the checkbox; only ENABLED selects it.
        enabledSwitches.setVisible(!enabledValue.equals(Layer2Disposition.MISSING));
        enabledSwitches.setSelected(enabledValue.equals(Layer2Disposition.ENABLED));

        enableL2OnNewMaps.setEnabled(isServer65AndNewer && layer2Installed);
        enableL2OnNewMaps.setSelected(enabledOnNewMapPreference.getServerValue());

        long pollSeconds = pollIntervalPreference.getServerValue();
        final String schedule = schedulePreference.getServerValue();
        boolean useOldPollInterval = false;

        // A non-null schedule gives a combined list: Manually, a separator, the rotation choices,
        // another separator, then the six fixed periods from index 2. With r rotation choices the
        // array holds 8 + r + 1 items, all of which are filled.
        if (schedule != null)
        {
          final String[] rotateChoices = Layer2RotationPane.getRotationChoices();

          // assemble normal polling intervals with predefined rotation periods
          final Object[] periodChoices =
                  new Object[LAYER2_PERIODS.length + rotateChoices.length + 1];

          int index = 0;
          periodChoices[index++] = LAYER2_PERIODS[0]; // Manually
          periodChoices[index++] = GenericComboBoxModel.SEPARATOR;
          System.arraycopy(rotateChoices, 0, periodChoices, index, rotateChoices.length);
          index += rotateChoices.length;
          periodChoices[index++] = GenericComboBoxModel.SEPARATOR;
          System.arraycopy(LAYER2_PERIODS, 2, periodChoices, index, LAYER2_PERIODS.length - 2);

          periodChoice.setModel(new GenericComboBoxModel(periodChoices));

          rotationPane.setVisible(true);

          // When the schedule holds no rotations it is read as plain seconds, so "900" later
          // selects "Every 15 Minutes"; non-numeric text keeps the poll interval. When rotations
          // parse, a daily first rotation picks choice rotations.length − 1, so two daily times
          // pick index 1. Otherwise choice min(rotations.length + 1, last) is used, so one
          // rotation picks index 2.
          final FileRotationPane.RotationTime[] rotations = Layer2RotationPane.parseRotations(schedule);
          if (rotations == null || rotations.length == 0)
          {
            final long seconds = Layer2Utils.objectToLong(schedule, -1L);
            if (seconds >= 0L)
            {
              pollSeconds = seconds;
            }

            useOldPollInterval = true;
          }
          else
          {
            rotationPane.setRotations(rotations);

            final String rotateChoice;
            if (rotations[0].isDaily())
            {
              rotateChoice = rotateChoices[Math.max(rotations.length - 1, 0)];
            }
            else
            {
              rotateChoice = rotateChoices[Math.min(rotations.length + 1, rotateChoices.length - 1)];
            }
            setScheduleType(rotateChoice);
          }
        }
        else
        {
          periodChoice.setModel(new GenericComboBoxModel(LAYER2_PERIODS));
          rotationPane.setVisible(false);
          useOldPollInterval = true;
        }

        if (useOldPollInterval)
        {
          if (pollSeconds >= 0)
          {
            // First, make sure periods reflect most recently-chosen one:
            Object obj = null;
            // The update clause loads item i before incrementing, so the condition tests each item
            // one step late. The last item is therefore tested only by the check after the loop.
            // If no Period has pollSeconds, the selection is cleared with null; for example 900
            // selects "Every 15 Minutes".
            for (int i = 0;
                 i < periodChoice.getItemCount() && (!(obj instanceof Period) || ((Period)obj).getSeconds() != pollSeconds);
                 obj = periodChoice.getItemAt(i), i++)
              ;
            if (!(obj instanceof Period) || ((Period)obj).getSeconds() != pollSeconds)
            {
              obj = null;
            }
            setScheduleType(obj);
          }
          else
          {
            // A poll interval of -1 means none is usable, so the combo is disabled.
            periodChoice.setEnabled(false);
          }
        }

        // Finally, we set which of the radio buttons is appropriate:
        final boolean fast = fastDiscoveryPreference.getServerValue();
        collectAllDevices.setSelected(!fast);
        collectCDPnLLDPOnly.setSelected(fast);
      }

      // update time labels regardless of previous initialization state!
      timeLabel.update(lastTime, startedTime);
      setEnabledMaps(enabledMaps, mapCount);

      if (initializing)
      {
        final boolean enabled = supportsLayer2 && layer2Installed;
        setEnabled(enabled);
        rotationPane.setChangeListenerEnabled(true);
        initScanSynchronization(startedTime, lastTime, isRunning);
      }
    }
  }

  /**
   * Responder for the group request. initialized is set even on failure. On failure, expected
   * codes are silent and others go to KaliDebug; the text then says Layer 2 is unsupported and
   * asks for version 5.4. On a success with entries, the preferences load and installed,
   * timestamp, map list, map count and scan start are read. An empty map leaves layer2Installed
   * false, giving the not-installed text.
   */
  @Override
  public final void handleKaliResponse(final KaliResponse response)
  {
    setCursor(null);

    initialized = true;

    final int responseCode = response.getResponseCode();
    supportsLayer2 = response.isOk();
    layer2Installed = false;

    String descriptionText;
    String warningText = "";
    Instant localLastFinishTime = null;
    Instant localScanStartTime = null;
    int mapCount = -1;
    String enabledMaps = null;
    boolean isRunning = false;

    if (!supportsLayer2)
    {
      switch (responseCode)
      {
        case KaliResponse.UNDEFINED:
        case KaliResponse.UNAUTHORIZED:
        case KaliResponse.BAD_PARAMETER:
        {
          break;// those are expected, not errors
        }
        default:
          KaliDebug.handleError(response);
          break;
      }
      descriptionText = SwitchesPane.UNSUPPORTED_WARNING;
      final String w = GUIResources.getText("errors", "Please upgrade the server to {0} or later.");
      final String v = LAYER_2_MINIMUM_VERSION;
      warningText = MessageFormat.format(w, v);
    }
    else
    {
      final Object result = response.getValue();
      if (result instanceof Map)
      {
        @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>)result;
        if (!m.isEmpty())
        {
          for (Preference p : getModifiablePreferences())
          {
            p.loadInitialValue(m);
          }

          // Layer 2 is installed unless the server reports it as missing.
          layer2Installed = !Layer2Disposition.MISSING.equals(enabledPreference.getServerValue());

          Object value = m.get(DATABASE_TIMESTAMP_PREF);
          if (value != null)
          {
            final long mVal = Layer2Utils.objectToLong(value, 0L);
            if (mVal > 0L)
            {
              localLastFinishTime = CUtils.toInstant(value);
            }
          }

          value = m.get(MAP_LIST_PREF);
          if (value != null)
          {
            enabledMaps = value.toString().trim();
          }

          value = m.get(MAP_COUNT_PREF);
          if (value != null)
          {
            mapCount = Layer2Utils.objectToInt(value, -1);
            serverHasMaps = mapCount > 0;
          }

          // A start time is read only while the server reports a scan running, and a zero time is
          // skipped.
          isRunning = Layer2Utils.isScanning(m.get(SCAN_STATE_PREF));
          if (isRunning)
          {
            value = m.get(SCAN_START_PREF);
            if (value != null)
            {
              if (CUtils.isNonZeroTime(value))
              {
                localScanStartTime = CUtils.toInstant(value);
              }
            }
          }
        }
      }

      if (layer2Installed)
      {
        descriptionText = TOP_DESCRIPTION_TEXT;
      }
      else
      {
        descriptionText = SwitchesPane.NOT_INSTALLED_STATUS;
        warningText = SwitchesPane.NOT_INSTALLED_REASON;
      }
    }

    // check isRunning - if we started a scan using another view
    // then do not reset it to not be running just because we did not
    // wait for confirmation. also double check if another view started the scan
    final boolean reallyRunning = (isRunning || scanInWaitingByLayer2View ||
                                   scanStartedByLayer2View);

    // The first response forces a full state refresh even if the flag already matches; later ones
    // apply only changes.
    if (firstRefresh)
    {
      final boolean forceStateChange = true;
      setScanIsRunning(reallyRunning, forceStateChange);
    }
    else
    {
      final boolean forceStateChange = false;
      setScanIsRunning(reallyRunning, forceStateChange);
    }
    if (localLastFinishTime != null && !Objects.equals(lastFinishedTime, localLastFinishTime))
    {
      // The finish time never moves backwards: if the response's time is at or before the known
      // one, the known one is kept. For example, known 200 s and received 150 s keeps 200 s.
      if (lastFinishedTime != null && Layer2Utils.isT1EqOrBeforeT2(localLastFinishTime, lastFinishedTime))
      {
        localLastFinishTime = lastFinishedTime;
      }

      // if a scan is running and the lastFinished time is null
      // UPDATE lastFinished time to be latest - otherwise cannot enable
      // stop scan button.
      if (scanIsRunning && lastFinishedTime == null && localLastFinishTime != null)
      {
        lastFinishedTime = localLastFinishTime;
      }
      // notify other views of the new finish time
      if (!firstRefresh)
      {
        final boolean mightBeStopping = firstRefresh ?
                                        false : Layer2Utils.scanMaybeStopping(this, localLastFinishTime);
        Layer2Utils.syncLastFinishedTime(this, localLastFinishTime, scanIsRunning, mightBeStopping);
      }
    }
    // The Initializer is built with firstRefresh before it is cleared below, so only the first
    // response performs full setup.
    final Runnable remaining = new Initializer(firstRefresh, descriptionText, warningText,
                                               localLastFinishTime, localScanStartTime, mapCount, enabledMaps, reallyRunning);
    SwingUtilities.invokeLater(remaining);

    // Both flags are cleared after the Initializer is queued, so it runs after this method
    // returns.
    inRefreshLayer2Prefs = false;
    firstRefresh = false;
  }

  private void refreshMapList(final boolean andShowDialog)
  {
    // The whole group is fetched, but MapPrefsListener uses only the map count and the enabled
    // list.
    if (supportsLayer2)
    {
      final boolean useCache = false;
      connection.getProperty(LAYER2_PREFS, new MapPrefsListener(andShowDialog), useCache);
    }
  }

  /**
   * Combo item pairing display text with seconds. Equality and hash use seconds only, so two
   * Periods with different text but the same seconds are equal, which lets a value be matched
   * against another combo model. toString gives the text the combo shows.
   */
  private static final class Period
  {
    private final String displayString;
    
    private final long seconds;

    private Period(final String displayString, final long seconds)
    {
      super();
      this.displayString = displayString;
      this.seconds = seconds;
    }

    public final long getSeconds()
    {
      return this.seconds;
    }

    @Override
    public final int hashCode()
    {
      return (int)seconds;
    }

    @Override
    public final boolean equals(final Object object)
    {
      if (object == this)
      {
        return true;
      }

      if (!(object instanceof Period))
      {
        return false;
      }

      final Period that = (Period)object;
      return (this.seconds == that.seconds);
    }

    @Override
    public final String toString()
    {
      return displayString;
    }
  }

  /**
   * Dialog listing the server's maps as a tree with a checkbox column. cancelled starts true and
   * is cleared only by OK. dispose() notifies the action listener, so closing the window reports a
   * cancel. enableLayer2onMaps writes the changes afterwards.
   */
  private static final class L2MapListDialog extends CGenericDialog
                                             implements ActionListener
  {
    private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
    private final L2MapListDialog.MapListTreeTableModel mapListModel;
    private ActionListener actionListener;
    private boolean cancelled = true;

    private L2MapListDialog(final Window parent, final IMConnection connection, final String enabledMaps)
    {
      super(parent, GUIResources.getText("title", "Layer 2 Enabled Maps"));
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);

      final CGenericPanel contentPane = new CGenericPanel(BoxLayout.PAGE_AXIS);
      contentPane.add(new LabelPane(GUIResources.getText("label", "This list controls which maps have Layer 2 enabled.")));
      contentPane.add(Box.createVerticalStrut(ROW_NORMAL_GAP));

      // The model is built from the connection's map list, and the ids currently enabled on the
      // server are marked checked.
      mapListModel = L2MapListDialog.MapListTreeTableModel.getModel(connection);
      mapListModel.setEnabledMaps(enabledMaps);
      final JTreeTable mapList = new ListTreeTable(mapListModel);
      mapList.setTableHeader(null);
      mapList.setEditable(true);

      final TableColumnModel columnModel = mapList.getColumnModel();
      if (columnModel.getColumnCount() > 0)
      {
        // The checkbox column is fixed at its minimum width plus 6 px and cannot be resized.
        final TableColumn checkColumn = mapList.getColumnModel().getColumn(0);
        int width = checkColumn.getMinWidth() + 5 + 1; // 1 extra for the last line
        // draws over the border
        checkColumn.setWidth(width);
        checkColumn.setMaxWidth(width);
        checkColumn.setMinWidth(width);
        checkColumn.setResizable(false);
        checkColumn.setCellRenderer(new L2MapListDialog.EditableToggleRenderer());
      }
      mapList.getTree().setCellRenderer(new L2MapListDialog.MapListTreeRenderer());

      final JScrollPane mapListScrollPane = new GenericScrollPane(mapList,
                                                                  ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                                                                  ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      contentPane.add(mapListScrollPane);
      contentPane.add(Box.createVerticalStrut(ROW_NORMAL_GAP));

      // layout in the OK and cancel buttons
      Box row = new Box(BoxLayout.LINE_AXIS);
      Dimension minSize = new Dimension(10, 0);
      row.add(new Box.Filler(minSize, minSize, new Dimension(Short.MAX_VALUE, 0)));
      initCancelButton(cancel);
      final JButton ok = new JButton(GUIResources.getText("button", "OK"));
      layoutConfirmationButtons(row, ok, cancel);
      contentPane.add(row);
      contentPane.setBorder(BorderFactory.createEmptyBorder(16, 18, 12, 18));
      setContentPane(contentPane);

      // set size constraints
      final Dimension listSize = mapList.getPreferredScrollableViewportSize();
      // The viewport is half its preferred width, but at least 120 px. After packing, the dialog
      // is capped at 300 × 350.
      listSize.width = Math.max(listSize.width / 2, 120);
      mapList.setPreferredScrollableViewportSize(listSize);
      pack();

      final Dimension size = getSize();
      if (size.height > 350)
      {
        size.height = 350;
      }
      if (size.width > 300)
      {
        size.width = 300;
      }
      setSize(size);
      setResizable(false);
      // set the dialog to be document modal
      setModality(CGenericDialog.DOCUMENT_MODAL, true);
      setLocationRelativeTo(getOwner());

      final AbstractButton[] buttons = new AbstractButton[] {
              ok,
              cancel
      };
      SwingUtilities.invokeLater(() -> Layer2MappingPane.listenOnButtons(buttons, this));

      mapList.setToolTipText(
              GUIResources.getText("tooltip",
                                   "Select box to enable Layer 2 on a map, Clear box to disable"));
    }

    public void setActionListener(final ActionListener l)
    {
      actionListener = l;
    }

    public boolean wasCancelled()
    {
      return cancelled;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
      // Cancel replaces the list with an empty model; any other source is OK. Both paths hide and
      // dispose the dialog, and dispose notifies the listener.
      if (e.getSource() == cancel)
      {
        // discard the listed maps
        mapListModel.setListModel(new DefaultListModel<>());
      }
      else
      {
        cancelled = false;
      }

      setVisible(false);
      dispose();
    }

    @Override
    public void dispose()
    {
      super.dispose();

      if (actionListener != null)
      {
        // The listener runs after the window is released, when wasCancelled already holds its
        // final value.
        actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST,
                                                       getName(), System.currentTimeMillis(), 0));
      }
    }

    public boolean enableLayer2onMaps(final IMConnection connection)
    {
      return enableLayer2onMaps(mapListModel.getRoot(), connection);
    }

    /**
     * Walks the tree from the given node. Each map entry whose checkbox differs from its original
     * state gets its "layer2.enabled" attribute set to "true" or "false" from column 0; a null
     * value gives "false". Returns whether any map was written.
     */
    private boolean enableLayer2onMaps(final Object parent, final IMConnection connection)
    {
      boolean changed = false;
      if (parent != null)
      {
        final ListEntry entry = mapListModel.getListEntry((TreeNode)parent);
        if (entry instanceof MapListEntry)
        {
          final Object mapID = entry.getID();
          if (mapListModel.mapEnableChanged(mapID))
          {
            changed = true;
            connection.setAttribute(mapID, null, "layer2.enabled",
                                    String.valueOf(Boolean.TRUE.equals(mapListModel.getValueAt(parent, 0))), null);
          }
        }
        for (int i = 0; i < mapListModel.getChildCount(parent); i++)
        {
          if (enableLayer2onMaps(mapListModel.getChild(parent, i), connection))
          {
            changed = true;
          }
        }
      }
      return changed;
    }

    // Shows a check box for editable cells and a blank cell otherwise
    private static class EditableToggleRenderer extends DefaultTableListRenderer
    {
      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                     boolean hasFocus, int row, int column)
      {
        Component c = null;
        // Editable cells borrow the table's Boolean renderer, with focus drawing off. Other cells
        // fall back to this renderer with a null value, which paints as a blank cell.
        if (table.isCellEditable(row, column))
        {
          TableCellRenderer renderer = table.getDefaultRenderer(Boolean.class);
          if (renderer != null)
          {
            c = renderer.getTableCellRendererComponent(table, value, isSelected, false, row, column);
          }
        }
        if (c == null)
        {
          c = super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
        }
        return c;
      }

      /**
       * Paints only the background when opaque, without the superclass painting, so the fallback
       * cell shows no content.
       */
      @Override
      protected void paintComponent(Graphics g)
      {
        if (isOpaque())
        {
          g.setColor(getBackground());
          g.fillRect(0, 0, getWidth(), getHeight());
        }
      }
    }

    /**
     * Two columns: a checkbox and the map tree. enabledMap holds current states and
     * original_enabledMap the states loaded from the server; mapEnableChanged compares them.
     * setEnabledMaps splits on commas, so "12,15" marks both ids true in both maps, then fires a
     * change for the root's children so the checkboxes repaint.
     */
    private static class MapListTreeTableModel extends DefaultListTreeTableModel
    {

      public static L2MapListDialog.MapListTreeTableModel getModel(final IMConnection connection)
      {
        MapList list = FilteredMapList.initMapList(connection);
        return new L2MapListDialog.MapListTreeTableModel(list);
      }

      private final String[] COLUMNS = {
              GUIResources.getText("column", "Layer 2 Enabled"),
              GUIResources.getText("column", "Name")
      };
      private final Map<Object, Boolean> enabledMap = new HashMap<>(16);
      private final Map<Object, Boolean> original_enabledMap = new HashMap<>(16);

      private MapListTreeTableModel(MapList list)
      {
        super(list, MapListEntry.FILE_SEPARATOR_STR);
      }

      public void setEnabledMaps(String enabledMaps)
      {
        enabledMap.clear();
        if (enabledMaps != null)
        {
          String[] maps = enabledMaps.split(",");
          for (String mapID : maps)
          {
            enabledMap.put(mapID, Boolean.TRUE);
            original_enabledMap.put(mapID, Boolean.TRUE);
          }
        }
        TreeNode[] path = null;
        final Object rootObj = super.getRoot();
        if (rootObj instanceof TreeNode)
        {
          path = getPath((TreeNode)rootObj);
        }
        final int numChildren = getChildCount(rootObj);
        final int[] childIndices = new int[numChildren];
        final Object children[] = new Object[numChildren];
        for (int i = 0; i < numChildren; i++)
        {
          childIndices[i] = i;
          children[i] = getChild(rootObj, i);
        }
        fireTreeNodesChanged(this, path, childIndices, children);
      }

      @Override
      public int getColumnCount()
      {
        return COLUMNS.length;
      }

      @Override
      public Class<?> getColumnClass(int index)
      {
        return ((index == 0) ? Boolean.class : TreeTableModel.class);
      }

      @Override
      public String getColumnName(int column)
      {
        return COLUMNS[column];
      }

      /**
       * In the checkbox column, leaves are editable. A folder is editable only when its entry's id
       * does not end with its name: plain folder ids are built as path + separator + name, whereas
       * a folder carrying a map entry has the map's id. The tree column is always editable.
       */
      @Override
      public boolean isCellEditable(Object node, int column)
      {
        boolean editable;
        if (column == 0)
        {
          editable = false;
          if (node instanceof TreeNode)
          {
            if (((TreeNode)node).getAllowsChildren())
            {
              ListEntry entry = getListEntry((TreeNode)node);
              Object id = entry.getID();
              if (id != null && !id.toString().endsWith(entry.getName()))
              {
                editable = true;
              }
            }
            else
            {
              editable = true;
            }
          }
        }
        else
        {
          editable = true;
        }
        return editable;
      }

      /**
       * Whether the Layer 2 setting of the map differs from its original value.
       */
      public boolean mapEnableChanged(Object mapId)
      {
        if (enabledMap.containsKey(mapId) && original_enabledMap.containsKey(mapId))
        {
          return !(enabledMap.get(mapId).equals(original_enabledMap.get(mapId)));
        }
        else if (enabledMap.containsKey(mapId) || original_enabledMap.containsKey(mapId))
        {
          return true;
        }
        return false;
      }

      @Override
      public void setValueAt(Object value, Object node, int column)
      {
        // Stores a Boolean for the node's entry id from any column; anything other than TRUE is
        // stored as FALSE.
        if (node instanceof TreeNode)
        {
          ListEntry entry = getListEntry((TreeNode)node);
          enabledMap.put(entry.getID(), Boolean.TRUE.equals(value) ? Boolean.TRUE : Boolean.FALSE);
        }
      }

      @Override
      public Object getValueAt(Object node, int column)
      {
        Object value = null;
        if (node instanceof TreeNode)
        {
          value = super.getValueAt(node, column);
          // In the checkbox column, the entry is replaced by its stored Boolean, which is null for
          // maps never marked.
          if ((value instanceof ListEntry) && column == 0)
          {
            value = enabledMap.get(((ListEntry)value).getID());
          }
        }
        return value;
      }

      @Override
      protected TreeNode createRootNode(ListModel list, String sep)
      {
        return new L2MapListDialog.MapListTreeTableModel.MapListTreeTableRootNode(list, sep);
      }

      /**
       * Root that builds the tree from the list, using the separator. A map and a folder of the
       * same name share one node: a map added where the folder exists takes over the folder node,
       * and a folder added where the map exists turns that leaf into a folder. The path tracker
       * follows maps that move.
       */
      private final class MapListTreeTableRootNode extends DefaultListTreeTableModel.DefaultListTreeRootNode
      {
        private final L2MapListDialog.MapListTreeTableModel.MapListTreeTableRootNode.MapPathTracker pathTracker =
                new L2MapListDialog.MapListTreeTableModel.MapListTreeTableRootNode.MapPathTracker();

        private MapListTreeTableRootNode(final ListModel list, final String sep)
        {
          super(null, sep);
          // setModel runs after the superclass constructor, so pathTracker is already initialized
          // when nodes are created through createNode.
          setModel(list);
        }

        @Override
        protected MutableTreeNode createNode(Object value, boolean isLeaf)
        {
          // Every created node whose value is a TreeListEntry is passed to the tracker, which
          // subscribes only to map entries.
          MutableTreeNode node = super.createNode(value, isLeaf);
          if (node != null && (value instanceof TreeListEntry))
          {
            pathTracker.track((TreeListEntry)value);
          }
          return node;
        }

        @Override
        protected MutableTreeNode addLeafNode(MutableTreeNode parentNode, MutableTreeNode newNode)
        {
          MutableTreeNode child = null;
          ListEntry entry = getListEntry(newNode);
          if (entry != null)
          {
            // When a folder with the map's name already exists under the parent, that folder node
            // takes the map entry as its user object. Any tracking of the entry it held is dropped
            // first.
            MutableTreeNode folder = getFolderNode(parentNode, entry.getName());
            if (folder != null)
            {
              final Object oldEntry = ((DefaultMutableTreeNode)folder).getUserObject();
              if (oldEntry instanceof TreeListEntry)
              {
                pathTracker.forget((TreeListEntry)oldEntry);
              }
              folder.setUserObject(entry);
              child = folder;
            }
          }
          if (child == null)
          {
            child = super.addLeafNode(parentNode, newNode);
          }
          return child;
        }

        @Override
        protected MutableTreeNode addFolderNode(Object id, String folder, String folderPath,
                                                MutableTreeNode parentNode)
        {
          // A same-named map leaf is reused as the folder by allowing it children, keeping the map
          // entry on the node.
          MutableTreeNode leaf = getLeafNode(parentNode, folder);
          MutableTreeNode child;
          if (leaf != null)
          {
            ((DefaultMutableTreeNode)leaf).setAllowsChildren(true);
            child = leaf;
          }
          else
          {
            child = super.addFolderNode(id, folder, folderPath, parentNode);
          }
          return child;
        }

        /**
         * Checks direct children that cannot have children, in order. It returns the first whose
         * entry name equals the given name, otherwise null.
         */
        private MutableTreeNode getLeafNode(TreeNode parentNode, String name)
        {
          Enumeration<? extends TreeNode> childNodes = parentNode.children();
          while (childNodes.hasMoreElements())
          {
            MutableTreeNode child = (MutableTreeNode)childNodes.nextElement();
            if (!child.getAllowsChildren())
            {
              ListEntry childEntry = getListEntry(child);
              if (childEntry != null && name.equals(childEntry.getName()))
              {
                return child;
              }
            }
          }
          return null;
        }

        /**
         * Listens to each map entry's "path" property through a weak delegate.
         */
        private class MapPathTracker implements PropertyChangeListener
        {
          private final PropertyChangeListener propertyChangeDelegate = new WeakPropertyChangeDelegate(this);

          public void track(TreeListEntry entry)
          {
            if (entry instanceof MapListEntry)
            {
              entry.addPropertyChangeListener("path", propertyChangeDelegate);
            }
          }

          public void forget(TreeListEntry entry)
          {
            entry.removePropertyChangeListener("path", propertyChangeDelegate);
          }

          /**
           * When a map moves, tracking stops and its node is found under the old path. A merged
           * folder node gets a plain folder entry whose id is old path + separator + name. A plain
           * leaf is removed together with the ancestors it alone kept alive, by climbing while
           * each parent has exactly one child. The entry is then added again at its new path,
           * where createNode tracks it again.
           */
          @Override
          public void propertyChange(PropertyChangeEvent e)
          {
            MapListEntry entry = (MapListEntry)e.getSource();
            forget(entry);
            String oldPath = (String)e.getOldValue();
            TreeNode mapNode = getNode(
                    new MapListEntry(entry.getServerID(), entry.getID(),
                                     entry.getName(), oldPath, entry.isDetectionMap()));
            if (mapNode != null)
            {
              if (mapNode.getAllowsChildren())
              {
                final String separator = getNodeSeparator();
                final String name = entry.getName();
                final StringBuilder newID =
                        new StringBuilder(oldPath.length() + name.length() + separator.length());
                newID.append(oldPath).append(separator).append(name);
                TreeListEntry folderEntry = new TreeListEntry(new String(newID), name, oldPath);
                ((MutableTreeNode)mapNode).setUserObject(folderEntry);
                fireTreeNodeChanged(mapNode);
              }
              else
              {
                TreeNode parentNode = mapNode.getParent();
                TreeNode emptyNode = null;
                while (parentNode != null && parentNode.getChildCount() == 1)
                {
                  emptyNode = parentNode;
                  parentNode = parentNode.getParent();
                }
                if (emptyNode != null)
                {
                  removeNode(emptyNode); // deletes parents and self
                }
                else
                {
                  removeNode(mapNode); // deletes self
                }
              }
              addNode(entry);
            }
          }
        }
      }
    }

    /**
     * Draws tree cells without icons. Folder nodes whose checkbox cell is editable, meaning those
     * that also carry a map, are painted bold. The flag is reset on every call because the
     * renderer is reused. A TreeSorter wrapper is unwrapped to reach the table model.
     */
    private static final class MapListTreeRenderer extends JTreeTable.DefaultTreeColumnRenderer
    {
      // where the entry in the map list is a folder of maps
      private boolean boldFont;

      private MapListTreeRenderer()
      {
        super();
        setLeafIcon(null);
        setOpenIcon(null);
        setClosedIcon(null);
      }

      @Override
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                    boolean leaf, int row, boolean focused)
      {
        Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focused);
        boldFont = false;
        TreeModel treeModel = tree.getModel();
        if (treeModel instanceof TreeSorter)
        {
          treeModel = ((TreeSorter)treeModel).getModel();
        }
        if (c != null && treeModel instanceof TreeTableModel && value instanceof TreeNode &&
            ((TreeNode)value).getAllowsChildren() && ((TreeTableModel)treeModel).isCellEditable(value, 0))
        {
          boldFont = true;
        }
        return c;
      }

      @Override
      protected void paintComponent(Graphics g)
      {
        // The graphics font is restored after painting so the bold font does not carry over to
        // other painting.
        Font oldFont = g.getFont();
        if (boldFont)
        {
          Font f = getFont();
          if (f != null)
          {
            f = f.deriveFont(Font.BOLD);
            setFont(f);
            g.setFont(f);
          }
        }
        super.paintComponent(g);
        g.setFont(oldFont);
      }
    }
  }
}
