/*
 * Provides the Swing panel of an add-device dialog that adds map devices watched by an AWS EC2
 * probe, with the user picking an instance ID from a combo box and optionally choosing a probe.
 * The instance list comes from a per-connection shared list when that list is recent, or else from
 * an asynchronous server request whose reply arrives in handleKaliResponse. Once registered with
 * the shared list, itemsAdded and itemChanged merge remote changes into instancesList and redraw
 * the combo on the Swing event thread. getEdit turns the address field into a DeviceAddEdit whose
 * probe XML carries the selected instance ID. validateTextNProbe unregisters from the shared list,
 * and removeNotify saves the probe choice and drops the map, after which server refreshes do
 * nothing.
 */
package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericMutableComboBoxModel;
import com.dalteren.gui.swing.GenericTextArea;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.action.EditServerSettingsAction;
import com.dalteren.intermapper.graph.graph2d.edit.DeviceAddEdit;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.AbstractPrefsWindow;
import com.dalteren.intermapper.xml.EC2ListParser;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;

/**
 *
 * Pane for adding devices to maps via a fixed list of AWS EC2 Instance IDs.
 *
 */
public class AddAWSDevicePane extends JPanel
  implements ActionListener,
             KaliEventResponder,
             AddDeviceDialog.ADD_DEVICE_PANEL,
             AbstractPrefsWindow.PREFS_PANECHANGE_LISTENER,
             EC2Instance.Ec2ListChangeListener
  {
  /**
   * Property key used both to register the EC2 list tag parser and to request the instance list
   * from the server.
   */
  private static final String EC2_INSTANCES = "ec2instancelist";
  private static final String DEF_AWS_PROBENAME = "AWS-EC2";
  private static final String AWS_EC2_SERVERSETTING = "AWS EC2";
  private static final String DEF_AWS_PROBEID = "com.elratia.awsec2";
  private static final String INSTANCEID_PARAM = "Instance ID";
  private static final String POLL_INTERVAL_PARAM = "Poll Interval (seconds)";
  /**
   * Probe data saved by removeNotify when probe editing is allowed; initSelection restores it in
   * place of the default.
   */
  private ProbeData lastSelection = null;
  private String lastProbeName = DEF_AWS_PROBENAME;
  private final JLabel labelInstanceID = new JLabel("Instance ID:");
  /**
   * Shows the VM name of the selected instance; actionPerformed updates it on each combo change
   * and setEc2InstancesToUI clears it when the list is empty.
   */
  private final JLabel labelInstanceName = new JLabel("                       ");
  private final GenericComboBox<String> combInstanceIDs = new GenericComboBox<String>();
  private final JButton editButton = new JButton(GUIResources.getText("button", "Configure..."));
  private final JButton configButton = new JButton(GUIResources.getText("button", "Edit IDs..."));
  /**
   * Holds the address text that getEdit parses; setEc2InstancesToUI sets it to a fixed
   * broadcast-style address when instances exist and empties it otherwise, so getEdit then returns
   * null.
   */
  private final JTextArea addressField = new GenericTextArea(4, 16);
  private final JLabel probeType = new JLabel("AWS-EC2                      ");
  /**
   * Location for new devices; when null, parseAddressList asks the map for its next vertex
   * location instead.
   */
  private final Point deviceLocation;
  private Map map;
  private String selectedProbe;
  private String previousProbe = DEF_AWS_PROBENAME;
  private ProbeData lastProbeData;
  /**
   * Controls both whether editButton is visible and whether removeNotify saves the current probe
   * choice.
   */
  private boolean probeEditAllowed = true;
  private List<EC2Instance> instancesList = new ArrayList<EC2Instance>();
  /**
   * ID to reselect after the combo model is rebuilt; empty means no previous choice.
   */
  private String lastSelectedInstID = "";
  /**
   * Time of the last server request or shared-list copy, used with CALL_SERVER_GAP to throttle
   * requests.
   */
  private long lastCallServerTime = 0;
  private static final long CALL_SERVER_GAP = 10000;  // 10 seconds, expressed in milliseconds

  /**
   * Builds five visible rows in a four-column table: wrapped help text, instance ID combo,
   * instance name with the Edit IDs button, and probe type with the Configure button, separated by
   * spacer rows.
   */
  AddAWSDevicePane(Map m, String addresses, Point contextualLocation)
    {
    // No layout manager is passed here because the TabularLayout, which needs this panel as its
    // owner, is installed right after.
    super(null);
    map = m;
    deviceLocation = contextualLocation;
    int rowIndex = 0;
    TabularLayout tbLayout = new TabularLayout(this, 4, 6, 4);
    setLayout(tbLayout);
    tbLayout.setLeftMargin(1);
    tbLayout.setRightMargin(2);
    tbLayout.setTopMargin(10);
    tbLayout.setBottomMargin(8);
    LabelPane labelText = new LabelPane(GUIResources.getText("label", "Select an AWS EC2 Instance ID to connect to AWS EC2. These IDs can be added in Server Settings 'AWS EC2' tab."));
    tbLayout.addComponent(rowIndex, labelText, 4);
    Font oldFont = labelText.getFont();
    // Shrinks the help text by two points but never below 9: a 12-point font becomes 10, an 11 or
    // 10-point font becomes 9.
    float newSize = Math.max(oldFont.getSize() - 2, 9);
    labelText.setFont(oldFont.deriveFont(oldFont.getStyle(), newSize));
    rowIndex++;
    tbLayout.addSpaceRow(8);
    rowIndex++;
    tbLayout.addComponent(rowIndex, labelInstanceID);
    tbLayout.addComponent(rowIndex, combInstanceIDs, 3);
    rowIndex++;
    tbLayout.addComponent(rowIndex, new JLabel("Instance Name:"));
    tbLayout.addComponentAt(rowIndex, 1, labelInstanceName, 2);
    tbLayout.addComponentAt(rowIndex, 3, configButton);
    rowIndex++;
    tbLayout.addSpaceRow(8);
    rowIndex++;
    JLabel label = new JLabel(GUIResources.getText("button", "Probe Type:"));
    tbLayout.addComponent(rowIndex, label);
    tbLayout.addComponent(rowIndex, probeType);
    tbLayout.addComponentAt(rowIndex, 3, editButton);
    rowIndex++;
    // The four fitted column widths are summed so the help label is capped at the table width plus
    // 10 pixels.
    int width = tbLayout.setColumnWidthFitText(0, 5);
    width += tbLayout.setColumnWidthFitText(1, 10);
    width += tbLayout.setColumnWidthFitText(2, 16);
    width += tbLayout.setColumnWidthFitText(3, 36);
    labelText.setMaximumWidth(width + 10);
    tbLayout.setColumnTextHoriAlign(0, 4);
    tbLayout.setColumnTextHoriAlign(1, 2);
    probeType.setToolTipText(GUIResources.getText("tooltip", "Probe used to monitor these devices"));
    probeType.setFont(probeType.getFont().deriveFont(Font.BOLD));
    editButton.setToolTipText(GUIResources.getText("tooltip", "Choose probe for these devices"));
    // This pane is the single listener for all three controls; actionPerformed tells them apart by
    // event source.
    editButton.addActionListener(this);
    configButton.addActionListener(this);
    combInstanceIDs.addActionListener(this);
    }

  private String getSelectedInstanceID()
    {
    // Returns "" rather than null when there are no instances or nothing is selected, so callers
    // can test isEmpty directly.
    if (instancesList.size() == 0) return "";
    int selIndex = combInstanceIDs.getSelectedIndex();
    if (selIndex >= 0)
      {
      return (String) combInstanceIDs.getSelectedItem();
      }
    else
      {
      return "";
      }
    }

  private EC2Instance getSelectedInstance()
    {
    // Linear search of instancesList by ID; null when nothing is selected or the ID is not in the
    // list.
    String instanceId = getSelectedInstanceID();
    if ((instanceId != null) && !instanceId.isEmpty())
      {
      for (int k = 0; k < instancesList.size(); k++)
        {
        EC2Instance ec2 = instancesList.get(k);
        if (instanceId.equals(ec2.getInstanceID()))
          {
          return ec2;
          }
        }
      }
    return null;
    }

  /*
   * new InstanceID needs to replace old ones
   * only if the interval is long enough
   */
  public final void getInstanceIDsFromServer()
    {
    // map is null after removeNotify, which makes late refresh requests a no-op.
    if (map != null)
      {
      // An empty list always forces a request; otherwise a request is due only after
      // CALL_SERVER_GAP, e.g. last call at 1000 and now 12000 gives 11000 >= 10000. Math.abs also
      // treats a clock that moved backwards by 10 seconds as due.
      boolean timeToCallServer =
        (instancesList == null) || (instancesList.size() == 0);
      if (!timeToCallServer)
        {
        long current = System.currentTimeMillis();
        if (Math.abs(current - lastCallServerTime) >= CALL_SERVER_GAP)
          {
          timeToCallServer = true;
          lastCallServerTime = current;
          }
        }
      final IMConnection connection = map.getServer();
      EC2Instance.GEc2InstanceList gEc2List =
        EC2Instance.getGlobalEc2InstList(connection);
      // When the shared per-connection list is recent enough (30000 is the limit passed), its
      // contents are copied into instancesList and no server request is made; the pane then
      // registers for later changes.
      if (gEc2List.copyToListIfRecent(instancesList, 30000, this))
        {
        setEc2InstancesToUI();
        lastCallServerTime = System.currentTimeMillis();
        gEc2List.addChangeListener(this);
        return;
        }
      // The request is posted to the Swing event thread; until the reply reaches
      // handleKaliResponse the combo and instancesList stay empty.
      if (timeToCallServer)
        {
        final KaliEventResponder eventListener = this;
        SwingUtilities.invokeLater(new Runnable()
          {
          @Override
          public void run()
            {
            // The parser for the EC2 list tag is registered before the property is requested, so
            // the reply is handled by it.
            connection.setTagParser(EC2_INSTANCES,
                                    new EC2ListParser("AddAWSDevicePane"));
            combInstanceIDs.setModel(new GenericMutableComboBoxModel(new ArrayList<String>()));
            instancesList.clear();
            lastCallServerTime = System.currentTimeMillis();
            connection.getProperty(EC2_INSTANCES, eventListener, false);
            }
          });
        }
      }
    }

  /*
   * put instancesList on the UI.
   */
  private void setEc2InstancesToUI()
    {
    // Rebuilds the combo model from instance IDs in list order, so the combo always mirrors
    // instancesList.
    if ((instancesList != null) && (instancesList.size() > 0))
      {
      List<String> instIDs = new ArrayList<String>();
      for (int k = 0; k < instancesList.size(); k++)
        {
        EC2Instance ec2 = instancesList.get(k);
        instIDs.add(ec2.getInstanceID());
        }
      GenericMutableComboBoxModel model =
        new GenericMutableComboBoxModel(instIDs);
      combInstanceIDs.setModel(model);
      // Selection rule: no remembered ID leaves the combo unselected (-1); a remembered ID is
      // reselected by position, or index 0 if it vanished. With IDs [a, b], remembered "b" gives
      // 1, "z" gives 0, "" gives -1.
      int lastSelIndex = -1;
      if (!lastSelectedInstID.isEmpty())
        {
        lastSelIndex = instIDs.indexOf(lastSelectedInstID);
        if (lastSelIndex < 0) lastSelIndex = 0;
        }
      combInstanceIDs.setEnabled(true);
      combInstanceIDs.setSelectedIndex(lastSelIndex);
      addressField.setText("255.255.255.255");
      // Rereads the ID from the combo, so an unselected combo resets the remembered ID to "".
      lastSelectedInstID = getSelectedInstanceID();
      }
    // With no instances the combo is emptied and disabled and the name, address and remembered ID
    // are cleared.
    if (instancesList.size() == 0)
      {
      GenericMutableComboBoxModel model =
        new GenericMutableComboBoxModel(new ArrayList<String>());
      combInstanceIDs.setModel(model);
      combInstanceIDs.setEnabled(false);
      addressField.setText("");
      labelInstanceName.setText("");
      lastSelectedInstID = "";
      }
    }

  /*
   * KaliResponder method: handle return values from IMConnection
   */
  @Override
  public void handleKaliResponse(KaliResponse evt)
    {
    int error = evt.getResponseCode();
    // Only OK responses carrying a non-empty list whose first element is an EC2Instance are used;
    // anything else is ignored and leaves the UI as cleared by the request.
    if (error == KaliResponse.OK)
      {
      Object retVal = evt.getValue();
      if ((retVal != null) && (retVal instanceof List))
        {
        List<?> listObj = (List<?>) retVal;
        if ((listObj.size() > 0) && (listObj.get(0) instanceof EC2Instance))
          {
          // The response list object itself becomes instancesList; only its first element was
          // type-checked.
          instancesList = (List<EC2Instance>) retVal;
          IMConnection connection = map.getServer();
          EC2Instance.GEc2InstanceList gEc2List =
            EC2Instance.getGlobalEc2InstList(connection);
          // Pushes the full server list into the shared per-connection list, then redraws and
          // registers for further changes.
          gEc2List.syncFullUpdate(instancesList, this);
          setEc2InstancesToUI();
          gEc2List.addChangeListener(this);
          }
        }
      }
    }

  @Override
  public void removeNotify()
    {
    // The probe choice is only kept when the user could edit it; initSelection reads it back.
    if (probeEditAllowed)
      {
      lastSelection = lastProbeData;
      lastProbeName = selectedProbe;
      }
    super.removeNotify();
    // Cleared after super.removeNotify; getInstanceIDsFromServer checks for null and does nothing
    // afterwards.
    map = null;
    }

  @Override  // java.awt.Component
  public void setEnabled(boolean enabled)
    {
    // Also toggles editButton; actionPerformed disables the pane while the probe dialog is pending
    // and showEditProbeDialog re-enables it.
    super.setEnabled(enabled);
    editButton.setEnabled(enabled);
    }

  /**
   * Sets whether the probe editing section of the device add pane is allowed
   * or not.
   */
  public void setAllowProbeEdit(boolean allow)
    {
    probeEditAllowed = allow;
    editButton.setVisible(probeEditAllowed);
    }

  /**
   * Allow external code (like the Search For) to listen for changes to the
   * address field.
   */
  public void addAddressListener(DocumentListener l)
    {
    addressField.getDocument().addDocumentListener(l);
    }

  /**
   * Allow external code (like the Search For) to listen for changes to the
   * address field.
   */
  public void removeAddressListener(DocumentListener l)
    {
    addressField.getDocument().removeDocumentListener(l);
    }

  public final DeviceAddEdit getEdit()
    {
    // Single-device form: the address field text is parsed as typed.
    return getEdit(1);
    }

  @Override
  public final DeviceAddEdit getEdit(int deviceCount)
    {
    String addressList;
    // For one device the field may still hold several addresses; parseAddressList splits them.
    if (deviceCount <= 1)
      {
      addressList = addressField.getText().trim();
      }
    else
      {
      // To support generating many address strings quickly, we assume the field
      // is in the form "w.x.y.z". We keep w and x, then iterate y and z across
      // the ranges 1 to 254, and keep going until deviceCount reaches 0, or we
      // run out of y and z. For example, from "192.168.0.10" we'd give
      // 192.168.1.1, 192.168.1.2, etc.
      Integer first = 192;
      // Defaults for the first two octets when the field cannot be parsed.
      Integer second = 168;
      try
        {
        String s = addressField.getText().trim();
        String[] v = s.split("\\.");
        // Only the first two dot-separated parts are used; a missing part or non-number throws and
        // is caught, keeping whatever was parsed before, e.g. "10.x" gives 10 and 168.
        first = Integer.parseInt(v[0]);
        second = Integer.parseInt(v[1]);
        }
      catch (Exception e)
        {
        // broken... use the defaults.
        }
      StringBuilder b = new StringBuilder(1024 * 1024);
      String base = first + "." + second + ".";
      for (int i = 1; deviceCount > 0 && i < 255; i++)
        {
        for (int j = 1; deviceCount > 0 && j < 255; j++)
          {
          deviceCount--;
          b.append(base + i + "." + j + " ");
          }
        }
      // Removes the trailing space; deviceCount is at least 2 here, so at least one address was
      // appended.
      b.setLength(b.length() - 1);
      addressList = b.toString();
      b.setLength(0);
      }

    // Empty address text yields null instead of an edit.
    return (!addressList.isEmpty() ? parseAddressList(addressList) : null);
    }

  // java.awt.event.ActionListener
  @Override
  public void actionPerformed(ActionEvent evt)
    {
    Object source = evt.getSource();

    // editButton opens the probe chooser dialog; it needs a connected server.
    if (source == editButton)
      {
      IMConnection server = map.getServer();
      if ((server != null) && (server.isConnected()))
        {
        EditProbeDialog dialog = EditProbeDialog.getInstance(this, map.getServer());
        if (dialog != null)
          {
          Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
          setCursor(waitCursor);
          setEnabled(false);
          dialog.setMultipleEdits(false);
          // When the dialog still needs data, the displayer shows it later; initSelection first
          // ensures lastProbeData is set, because the displayer reads its probeID.
          if (!dialog.isReadyToShow())
            {
            String address = addressField.getText().trim();
            List<String> addresses = new LinkedList<String>();
            addresses.add(address);
            if (lastProbeData == null)
              {
              initSelection();
              }
            dialog.waitUntilReadyToShow(
              new EditProbeDialogDisplayer(addresses, lastProbeData, this, dialog));
            }
          else
            {
            // Dialog already prepared: show it at once on this thread.
            showEditProbeDialog(dialog);
            }
          }
        }
      else  // not connected!
        {
        // Without a connected server the pane is disabled, an error is shown, and the containing
        // window is hidden.
        CDebug.provideErrorFeedback(editButton);
        setEnabled(false);

        Window win = SwingUtilities.windowForComponent(this);
        if (win != null)
          {
          OptionDialogFactory.showMessageDialog(SwingUtilities.windowForComponent(this),
            GUIResources.getText("errors", "Cannot retrieve probe list."),
            GUIResources.getText("errors", "An error occurred and the server associated with this map cannot be determined."),
            GUIResources.getText("errors", "Add Device Error"),
            JOptionPane.ERROR_MESSAGE);
          win.setVisible(false);
          }
        }
      }
      else if (source == configButton)
        {
        IMConnection connection = map.getServer();
        if ((connection != null) && connection.isConnected())
          {
          // Opens server settings at the AWS EC2 tab, passing this pane, which is also a
          // pane-change listener, so paneChanged can refresh the list.
          EditServerSettingsAction.editServerSettings(this, connection, AWS_EC2_SERVERSETTING, this);
          }
        }
      else if (source == combInstanceIDs)
        {
        // Remembers the new selection for model rebuilds and shows its VM name, or an empty name
        // when it is not found.
        lastSelectedInstID = getSelectedInstanceID();
        EC2Instance ec2 = getSelectedInstance();
        String instanceName = (ec2 != null) ? ec2.getVMName() : "";
        labelInstanceName.setText(instanceName);
        }
    }

  @Override
  public void paneChanged(String paneName)
    {
    // Refreshes the instance list only when the AWS EC2 settings pane reports a change; the name
    // match ignores case.
    if ((paneName != null) && paneName.equalsIgnoreCase(AWS_EC2_SERVERSETTING))
      {
      getInstanceIDsFromServer();
      }
    }

  /*
   * Listener callback: merges EC2 instances added elsewhere into the local
   * list and refreshes the UI if anything changed.
   */
  @Override
  public void itemsAdded(List<EC2Instance> addedItems)
    {
    // Unknown IDs are appended; an existing entry that differs only marks the list as modified,
    // its own fields left as they are.
    if ((addedItems != null) && (addedItems.size() > 0))
      {
      boolean modified = false;
      for (EC2Instance ec2 : addedItems)
        {
        EC2Instance local =
          EC2Instance.findEc2Instance(instancesList, ec2.getInstanceID());
        if (local == null)
          {
          instancesList.add(ec2);
          modified = true;
          }
        else
          {
          if (!local.essentiallyEquals(ec2))
            modified = true;
          }
        }
      if (modified)
        {
        // The redraw is deferred to the Swing event thread with invokeLater.
        SwingUtilities.invokeLater(new Runnable()
          {
          @Override
          public void run()
            {
            setEc2InstancesToUI();
            }
          });
        }
      }
    }

  @Override
  public void itemChanged(EC2Instance ec2, String event)
    {
    // Cases: an unknown ID is appended on ADDED or MODIFIED; a known ID is removed on REMOVED
    // whether or not it differs; a known, differing ID has its essential fields copied on
    // MODIFIED; other combinations change nothing.
    boolean modified = false;
    EC2Instance local =
      EC2Instance.findEc2Instance(instancesList, ec2.getInstanceID());
    if (local == null)
      {
      if (event.equals(EC2Instance.EC2_ADDED) ||
        event.equals(EC2Instance.EC2_MODIFIED))
        {
        instancesList.add(ec2);
        modified = true;
        }
      }
    else
      {
      if (!local.essentiallyEquals(ec2))
        {
        if (event.equals(EC2Instance.EC2_REMOVED))
          {
          instancesList.remove(local);
          modified = true;
          }
        else if (event.equals(EC2Instance.EC2_MODIFIED))
          {
          local.copyEssentialFields(ec2);
          modified = true;
          }
        }
      else
        {
        if (event.equals(EC2Instance.EC2_REMOVED))
          {
          instancesList.remove(local);
          modified = true;
          }
        }
      }
    if (modified)
      {
      SwingUtilities.invokeLater(new Runnable()
        {
        @Override
        public void run()
          {
          setEc2InstancesToUI();
          }
        });
      }
    }

  /**
   * Restores the last probe selection, or falls back to the default AWS probe.
   */
  @Override
  public void initSelection()
    {
    // A saved selection keeps the saved probe name; without one both the name and probe data fall
    // back to the AWS defaults.
    ProbeData selection = lastSelection;
    if (selection != null)
      {
      lastProbeData = selection;
      }
    else
      {
      lastProbeName = null;
      lastProbeData = getDefaultProbeData();
      }
    // By this check lastProbeName is non-null and non-empty, so the label always shows a name.
    if ((lastProbeName == null) || lastProbeName.isEmpty())
      {
      lastProbeName = DEF_AWS_PROBENAME;
      }
    String probename = ((lastProbeName != null) ? lastProbeName : getDefaultProbeName());
    setSelectedProbe(probename);
    }

  @Override
  public boolean validateTextNProbe(boolean OKExit)
    {
    // stop listening for changes to the connection's EC2 instance list.
    IMConnection connection = map.getServer();
    EC2Instance.GEc2InstanceList gEc2List =
      EC2Instance.getGlobalEc2InstList(connection);
    // Always returns true; its only effect is detaching from the shared list, so no further change
    // callbacks reach this pane.
    if (gEc2List != null)
      {
      gEc2List.removeChangeListener(this);
      }
    return true;
    }

  public void setSelectedProbe(ProbeData probe, String name)
    {
    // A null probe is replaced by the default AWS probe data before being stored.
    if (probe == null)
      {
      probe = getDefaultProbeData();
      }
    lastProbeData = probe;
    setSelectedProbe(name);
    }

  private void setSelectedProbe(String probe)
    {
    // A null name is ignored, leaving the label and selectedProbe unchanged.
    if (probe != null)
      {
      selectedProbe = probe;
      probeType.setText(probe);
      }
    }

  /**
   * Returns the probe XML for the new devices, filling in the selected
   * instance ID and a default poll interval.
   */
  private String getXML()
    {
    // Probe data is created on first use if no probe was chosen yet.
    if (lastProbeData == null)
      {
      lastProbeData = getDefaultProbeData();
      }
    String selInstanceId = getSelectedInstanceID();
    // With no instance selected the parameters are left unchanged.
    if (!selInstanceId.isEmpty())
      {
      Object objVal = lastProbeData.getParameter(INSTANCEID_PARAM);
      // The instance ID parameter always follows the current combo selection, overriding the value
      // from the probe dialog.
      if ((objVal == null) || !selInstanceId.equals(objVal.toString()))
        {
        lastProbeData.setParameter(INSTANCEID_PARAM, selInstanceId);
        }
      objVal = lastProbeData.getParameter(POLL_INTERVAL_PARAM);
      // The poll interval defaults to 300 only when absent, so a value set in the dialog is kept.
      if (objVal == null)
        {
        lastProbeData.setParameter(POLL_INTERVAL_PARAM, "300");
        }
      EC2Instance ec2 = getSelectedInstance();
      // The chosen instance is marked not deletable and the shared list is asked to check it for
      // modification, with this pane passed along.
      if ((ec2 != null) && ec2.isDeletable())
        {
        IMConnection connection = map.getServer();
        EC2Instance.GEc2InstanceList gEc2List =
          EC2Instance.getGlobalEc2InstList(connection);
        ec2.setDeletable(false);
        if (gEc2List != null)
          {
          gEc2List.checkModified(ec2, this);
          }
        }
      }
    return lastProbeData.toXML();
    }

  /**
   * split into separate method, since we might do it on the Kali EDT in response to getting device
   * parameters later
   */
  private void showEditProbeDialog(EditProbeDialog dialog)
    {
    // Places the dialog next to this pane's window; wasCancelled is read as soon as setVisible
    // returns.
    WindowPositioner.placeNewWindow(dialog);
    WindowPositioner.setLocationRelativeTo(SwingUtilities.windowForComponent(this), dialog);
    dialog.setVisible(true);

    if (dialog.wasCancelled())
      {
      // On cancel the previous probe name is shown again while lastProbeData is left as it was.
      setSelectedProbe(previousProbe);
      }
    else
      {
      String selInstanceId = getSelectedInstanceID();
      lastProbeData = dialog.getProbeData();
      // The dialog's probe data gets the current instance ID, and the chosen probe becomes the new
      // fallback for later cancels.
      lastProbeData.setParameter(INSTANCEID_PARAM, selInstanceId);
      Probe newProbe = dialog.getProbe();
      setSelectedProbe(newProbe.name);
      previousProbe = newProbe.name;
      }

    // Undoes the wait cursor and disabled state set in actionPerformed.
    dialog.dispose();
    setCursor(null);
    setEnabled(true);
    }

  private DeviceAddEdit parseAddressList(String addressList)
    {
    // getXML is called once here, so every parsed address shares the same probe settings.
    Point loc =
      (deviceLocation != null ? deviceLocation : map.getNextVertexLocation());
    DeviceAddEdit edit = new DeviceAddEdit(map, getXML(), loc.x, loc.y);

    // A simple little parser makes sure we don't flip out over escaped quotes or just plain old
    // whitespace... but I think it still flips out over excaped spaces. So, don't do that.
    int len = addressList.length();
    // quote holds the open quote character, or 0 outside quotes; start is where the current token
    // begins.
    char quote = 0;
    int start = 0;
    boolean isEscape = false;
    for (int index = 0; index < len; index++)
      {
      char ch = addressList.charAt(index);
      if (ch == '\\')
        {
        // The backslash stays in the token text; it only stops the next quote character from
        // opening or closing a quote.
        isEscape = true;
        }
      else
        {
        if ((ch == '"') || (ch == '\''))
          {
          if (!isEscape)
            {
            if (quote == 0)
              {
              // Opening a quoted address. If we have any other characters
              // before we see our opening quote, assume that they're from the
              // same address and ignore the quoting.
              if (start >= index)
                {
                quote = ch;
                start = index + 1;
                }
              }
            else if (quote == ch)
              {
              // Closing a quoted address.
              quote = 0;
              // Closing quote: the quoted text becomes one address, e.g. "b c" gives b c with the
              // space kept.
              if (start < index)
                {
                addAddress(edit, addressList.substring(start, index).trim());
                }
              start = index + 1;
              }
            }
          isEscape = false;
          }
        else if ((quote == 0) &&
                 ((ch == ',') || Character.isWhitespace(ch) || ch == '|'))
          {
          // Outside quotes a comma, whitespace or '|' ends a token, e.g. a,b|c d gives four
          // addresses; repeated separators add nothing.
          if (start < index)
            {
            addAddress(edit, addressList.substring(start, index).trim());
            }
          start = index + 1;
          isEscape = false;
          }
        else
          {
          isEscape = false;
          }
        }
      }
    // Adds the last token; after an unclosed quote this is the text after that quote.
    if (start < len)
      {
      addAddress(edit, addressList.substring(start).trim());
      }
    return edit;
    }

  private static void addAddress(DeviceAddEdit edit, String address)
    {
    // Check to ensure we're not adding empty addresses. Hopefully our weak parsing isn't producing
    // addresses with quotes and/or backslashes hanging... hopefully we also get unique addresses.
    if ((address != null) && (address.length() > 0) && (edit != null))
      {
      // Empty addresses are skipped; the rest go through CUtils.escapeXML before being added to
      // the edit.
      edit.addDevice(CUtils.escapeXML(address));
      }
    }

  private ProbeData getDefaultProbeData()
    {
    // The instance ID comes from the current selection and may be "" when nothing is selected.
    ProbeData data = new ProbeData(DEF_AWS_PROBEID, "0");
    String selInstanceId = getSelectedInstanceID();
    data.setParameter(INSTANCEID_PARAM, selInstanceId);
    data.setParameter(POLL_INTERVAL_PARAM, "300");
    return data;
    }

  private static String getDefaultProbeName()
    {
    return DEF_AWS_PROBENAME;
    }

  /**
   * Shows the probe dialog once it is ready, rescheduling itself onto the
   * Swing EDT if it is run on another thread.
   */
  private static class EditProbeDialogDisplayer implements Runnable
    {
    /**
     * The field has the same name as the outer class; it refers to the pane that shows the dialog.
     */
    private final AddAWSDevicePane AddAWSDevicePane;
    private final EditProbeDialog editProbeDialog;
    private final List<String> addressList;
    private final ProbeData probeData;

    EditProbeDialogDisplayer(List<String> addresses, ProbeData data, AddAWSDevicePane add,
                             EditProbeDialog edit)
      {
      AddAWSDevicePane = add;
      editProbeDialog = edit;
      addressList = addresses;
      probeData = data;
      }

    @Override
    public void run()
      {
      // init and display run only on the Swing event thread; from any other thread the displayer
      // reposts itself there.
      if (SwingUtilities.isEventDispatchThread())
        {
        editProbeDialog.init(probeData.probeID, addressList, probeData);
        editProbeDialog.setTitle(GUIResources.getText("title", "Select Probe"));
        AddAWSDevicePane.showEditProbeDialog(editProbeDialog);
        }
      else
        {
        SwingUtilities.invokeLater(this);
        }
      }
    }
  }
