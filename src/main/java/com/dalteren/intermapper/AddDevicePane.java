/*
 * Collects one or more device addresses, names or EC2 instances from a text area, lets the user
 * choose a probe, and turns the text into a DeviceAddEdit for the map. The probe button opens an
 * EditProbeDialog, which may first need to load and then calls back into this pane. When the probe
 * is AWS-EC2 or Automatic and AWS support is on for a console or a 6.6+ server, the pane keeps a
 * local EC2 instance list. That list is filled from a per-connection global list, or from an
 * asynchronous server request, and is kept current through change events. The static lastSelection
 * and lastProbeName carry the chosen probe from one pane to the next through removeNotify and
 * initSelection. Address text is split in stages (whole-word EC2 matches, lines, separators,
 * spaces, quotes) and each piece is XML-escaped into the edit.
 */
package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTextArea;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.graph.graph2d.edit.DeviceAddEdit;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.EC2ListParser;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.StringUtils;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Acts as listener for both buttons, as responder for the server's EC2 list reply, and as listener
 * for changes to the shared global EC2 list.
 */
public class AddDevicePane extends JPanel
                   implements ActionListener, KaliEventResponder,
                            AddDeviceDialog.ADD_DEVICE_PANEL,
                            EC2Instance.Ec2ListChangeListener
{
	/**
	 * Shared by every pane: saved in removeNotify only while probe editing is allowed, read by
	 * initSelection, and cleared when a server EC2 list arrives so defaults are rebuilt against
	 * it.
	 */
	private static ProbeData lastSelection;
	/**
	 * Also overwritten by validateTextNProbe with the label text, and reset to null by
	 * initSelection when there is no saved selection.
	 */
	private static String lastProbeName;
	
	private final JTextArea addressField = new GenericTextArea(4, 16);
	private final JButton editButton = new JButton(GUIResources.getText("button", "Choose Probe..."));
	/**
	 * Blank-padded text gives a preferred width that the constructor fixes as the minimum size, so
	 * the row keeps its width before a probe name is shown.
	 */
	private final JLabel probeType = new JLabel("                            ");
	/**
	 * When null, parseAddressList asks the map for its next vertex location instead.
	 */
	private final Point deviceLocation;	// If null, pick another location for new device.
	/**
	 * Set to null in removeNotify, which is why handleKaliResponse checks it before use.
	 */
	private Map map;
	private String selectedProbe;
	/**
	 * Name restored when the probe dialog is cancelled; it stays null until a dialog is confirmed,
	 * and setSelectedProbe ignores a null name.
	 */
	private String previousProbe;
	/**
	 * Its XML seeds each DeviceAddEdit through getXML.
	 */
	private ProbeData lastProbeData;	
	
	/**
	 * Property tag requested from the server; callServerUpateEc2s registers an EC2ListParser for
	 * it before each request.
	 */
	private final static String EC2_INSTANCES = "ec2instancelist";
	private final static String AWS_EC2_PROBEID = "com.elratia.awsec2";
	private final static String AUTOMATIC_PROBEID = "com.dalteren.automatic";
	
	private final static String DEF_AWS_PROBENAME = "AWS-EC2";
	private final static String AUTOMATIC_PROBENAME = "Automatic";
	
	/**
	 * When false, the probe button is hidden and removeNotify leaves the static selection
	 * untouched.
	 */
	private boolean probeEditAllowed = true;

	/**
	 * Local copy of the known instances; null until a method first needs it, and replaced
	 * wholesale by a list received from the server.
	 */
	private List<EC2Instance> instancesList = null;
	
	
	/**
	 * Maximum age passed to copyToListIfRecent; one tenth of it (6 s) is the minimum spacing
	 * between server requests.
	 */
	private final static long CALL_SERVER_GAP = (60*1000);	// 60 seconds
	
	/**
	 * Created only when AWS support applies, so code that reaches it outside that case must check
	 * for null.
	 */
	JLabel noEc2InstWarnLabel = null;
	private GenericComboBox<String> combInstanceIDs = new GenericComboBox<String>();
	private JButton copyButton = new JButton("Insert Name");
	
	private static final String NO_AWSEC2_TEXT = "    " + GUIResources.getText(
									"button", "No AWS EC2 Instances, please add in 'Server Setting->AWS EC2'."),

								DESC_AWSEC2_TEXT = GUIResources.getText("button",
									"Enter one or more host names, addresses or AWS EC2 Instance names or Instance IDs or Instance IP addresses:"),

								DESC_OLD_TEXT = GUIResources.getText("button",
									"Enter one or more host names or addresses:");

	/**
	 * These four stay null unless the constructor takes the AWS branch; showEC2Controls relies on
	 * those null checks.
	 */
	TabularLayout.PlaceHolderPane placeHlderRow = null;
	JPanel ec2panel = null;
	private CardLayout cardkaLayout = null;
	private TabularLayout ec2PanelLayout = null;
	
	private static final String CARD_NOEC2 = "noec2";
	private static final String CARD_HASEC2 = "hasec2s";
	/**
	 * True on the console or for a server at version 6.6 or newer; every EC2 feature also requires
	 * AppInfo.isAWSSupported.
	 */
	final boolean showNewVersion66;
	
	/**
	 * Set true only for the name AWS-EC2 (any case); Automatic leaves it false. It steers
	 * getDefaultProbeData and getDefaultProbeName.
	 */
	private boolean isUsingAWSProbe = false; // aws menu item or aws probe selected

	/**
	 * Builds a four-column TabularLayout: a description row, the address area, the probe row with
	 * its button in column 3, an optional card row for EC2 controls, and a separator. Column
	 * widths are then fitted to the target width.
	 */
	AddDevicePane(Map theMap, String addresses, Point contextualLocation)
	{
		// The null layout is replaced by the TabularLayout once it has been built below.
		super(null);

		map = theMap;
		deviceLocation = contextualLocation;
		
		if (GuiUtils.usingSmallScreen())
		{
			GuiUtils.reduceInsets(copyButton);
			GuiUtils.reduceInsets(editButton);
		}
		
		IMConnection connection = map.getServer();
		// Without a connection only the console qualifies, so a map with no server gets the older
		// description text.
		showNewVersion66 = AppInfo.isConsole() || (connection != null && connection.isServerVersionNewerOrEqualTo("6.6"));
		String topDescText = showNewVersion66 && AppInfo.isAWSSupported().booleanValue() ? DESC_AWSEC2_TEXT : DESC_OLD_TEXT; 
		int maxCols = 4, rowIndex = 0;
		TabularLayout tbLayout = new TabularLayout(this, maxCols, 6, 4, "AddDevicePane");
		setLayout(tbLayout);
		tbLayout.setLeftMargin(4);
		tbLayout.setRightMargin(4);
		tbLayout.setTopMargin(4);
		tbLayout.setBottomMargin(0);

		LabelPane labelPane =  new LabelPane(topDescText);
		tbLayout.addComponent(rowIndex, labelPane, 4);
		rowIndex++;
		// The target width is derived from the shorter, older text plus 160 pixels. It serves both
		// as the label's maximum width and as the total that the column widths are fitted to.
		int MAX_TEXT_WIDTH = 160 + GraphicsUtilities
				.getTextWidth(DESC_OLD_TEXT, labelPane.getFont());
		labelPane.setMaximumWidth(MAX_TEXT_WIDTH);

		GenericScrollPane scrollPane = new GenericScrollPane(addressField, GenericScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
																			, GenericScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		tbLayout.addComponent(rowIndex, scrollPane, 4);
		rowIndex ++;

		JLabel label = new JLabel(GUIResources.getText("button", "Probe Type:"));
		tbLayout.addComponent(rowIndex, label);
		tbLayout.addComponent(rowIndex, probeType);
		int butnColIndex = 3;
		// Placed explicitly in the last column (index 3) rather than in the next free cell.
		tbLayout.addComponentAt(rowIndex, butnColIndex, editButton);
		
		rowIndex++;
		probeType.setToolTipText(GUIResources.getText("tooltip", "Probe used to monitor these devices"));
		probeType.setFont(probeType.getFont().deriveFont(Font.BOLD));
		Dimension size = probeType.getPreferredSize();
		// The minimum size comes from the blank-padded placeholder text, not from a real probe
		// name.
		probeType.setMinimumSize(size);
		
		if (showNewVersion66 && AppInfo.isAWSSupported() )
		{
			noEc2InstWarnLabel = new JLabel();
			noEc2InstWarnLabel.setVisible(false);
			placeHlderRow = tbLayout.createPlaceHolderRow(rowIndex, 4, 0, 4);
			placeHlderRow.setVisible(true);
			
			rowIndex++;
			// createEC2CopyPanel must run before the width code below, because it sets
			// ec2PanelLayout, which that code tests.
			ec2panel = createEC2CopyPanel();	
			// The card layout switches between the red warning label and the EC2 chooser;
			// showEC2Controls picks the card.
			cardkaLayout = new CardLayout();
			cardkaLayout.setHgap(0);
			
			placeHlderRow.setLayout(cardkaLayout );
			
			placeHlderRow.add(noEc2InstWarnLabel, CARD_NOEC2);
			placeHlderRow.add(ec2panel, CARD_HASEC2);
			
			// Both stay hidden until showEC2Controls finds instances while AWS-EC2 is the selected
			// probe.
			combInstanceIDs.setVisible(false);
			copyButton.setVisible(false);
			copyButton.addActionListener(this);
			
			Font font = noEc2InstWarnLabel.getFont();
			// One point smaller than the label's default font, but never below 8.
			int fsize = Math.max(8, font.getSize() - 1);
			Font newFont = font.deriveFont(font.getStyle(), fsize);
			noEc2InstWarnLabel.setFont(newFont);
			noEc2InstWarnLabel.setForeground(Color.red);
		}
		
		tbLayout.addSeparatorRow(null);
		editButton.setToolTipText(GUIResources.getText("tooltip", "Choose probe for these devices"));
		
		int colnWidth = 0;
		// When the EC2 panel exists, column 0 is sized jointly in both layouts so that "EC2
		// Instance:" lines up with "Probe Type:". colnWidth adds up the widths of columns 0 and 3.
		if (ec2PanelLayout != null)
			colnWidth = TabularLayout.synchColumnWidths(0, tbLayout, ec2PanelLayout, 5);
		else
			colnWidth = tbLayout.setColumnWidthFitText(0, 5);
		
		if (ec2PanelLayout != null)
		{
			colnWidth += TabularLayout.synchColumnWidths(3, tbLayout, 2, ec2PanelLayout, 5);
			ec2PanelLayout.setColumnTextHoriAlign(0, 4);
		}
		else
			colnWidth += tbLayout.setColumnWidthFitText(3, 5);
	
		tbLayout.setColumnTextHoriAlign(0, 4);
		// The middle column gets whatever remains. For example, with a target of 400, side columns
		// of 150 and a fitted width w of 120: max(250, 120) - 16 = 234. That differs from 120, so
		// 234 is set.
		int midColnWidth = MAX_TEXT_WIDTH - colnWidth;
		int w = tbLayout.setColumnWidthFitText(1,  0);
		midColnWidth = Math.max(midColnWidth, w) - 16;
		if (w != midColnWidth)
			tbLayout.setColumnWidth(1, midColnWidth);
		
		editButton.addActionListener(this);		// only AddDevicePane does listen to butnEdit 

	}
	
	/**
	 * Builds one row holding the label, the instance combo and the Insert Name button. It also
	 * stores ec2PanelLayout for the constructor's column synchronisation.
	 */
	JPanel createEC2CopyPanel()	{
		JPanel panel = new JPanel();
		int rowIndex = 0;
		ec2PanelLayout = new TabularLayout(panel, 4, 6, 3);
		panel.setLayout(ec2PanelLayout );
		ec2PanelLayout.setLeftMargin(0);
		ec2PanelLayout.setRightMargin(0);
		ec2PanelLayout.setTopMargin(0);
		ec2PanelLayout.setBottomMargin(0);
		ec2PanelLayout.addComponent(rowIndex, new JLabel("EC2 Instance:"));
		ec2PanelLayout.addComponent(rowIndex, combInstanceIDs);
		ec2PanelLayout.addComponent(rowIndex, copyButton);
		
		copyButton.addActionListener(this);
		return panel;
	}
	
	/**
	 * Saves the probe choice to the statics before detaching, then drops the map and empties the
	 * local instance list.
	 */
	@Override
	public void removeNotify()
	{
		if (probeEditAllowed)
		{
			lastSelection = lastProbeData;
			lastProbeName = selectedProbe;
		}
		super.removeNotify();
		map = null;
		if (instancesList != null)
			instancesList.clear();
	}
	
	/**
	 * Rebuilds the combo from the VM names in instancesList, which must be non-null. The
	 * previously selected name is reselected, or the first item is picked when nothing was
	 * selected. An empty list leaves the combo empty.
	 */
	void reloadEce2ComboBox()	{
		String seleced = combInstanceIDs.getItemCount() > 0? (String)combInstanceIDs.getSelectedItem(): "";
		combInstanceIDs.removeAllItems();
		for (int k = 0; k < instancesList.size(); ++k)
		{
			EC2Instance ec2 = instancesList.get(k);
			combInstanceIDs.addItem(ec2.getVMName());
		}
		if (!seleced.isEmpty())
			combInstanceIDs.setSelectedItem(seleced);
		else if (combInstanceIDs.getItemCount() > 0)
			combInstanceIDs.setSelectedIndex(0);
	}
	
	
	/*
	 * Ec2ListChangeListener
	 */
	@Override
	public void itemsAdded(List<EC2Instance> addedItems) 
	{
		// If any new item, add into my list and reload all items into combbox.
		if (addedItems != null && addedItems.size() > 0)
		{
			// Only instances that come from the server are merged, matched by object ID. A new one
			// is added, one whose essential fields differ replaces the old entry, and the combo is
			// rebuilt once at the end only if something changed.
			if (instancesList == null)
				instancesList = new ArrayList<EC2Instance>();
			
			boolean reloadCmbox = false;
			for (EC2Instance ec2: addedItems)
			{
				if (ec2 != null && ec2.isFromServer())
				{
					EC2Instance local = EC2Instance.findEc2Instance(instancesList, ec2.getObjectID());
					if (local == null)
					{
						instancesList.add(ec2);
						reloadCmbox = true;
					}		// if local == null
					else if (!local.essentiallyEquals(ec2))
					{
						instancesList.remove(local);
						instancesList.add(ec2);
						reloadCmbox = true;
					}
				}
			}
			
			if (reloadCmbox == true && combInstanceIDs != null)
				reloadEce2ComboBox();
		}
	}

	@Override
	public void itemChanged(EC2Instance ec2, String event) 
	{
		
		// Events for instances that do not come from the server are ignored entirely.
		if (ec2 != null && ec2.isFromServer())
		{
			if (instancesList == null)
				instancesList = new ArrayList<EC2Instance>();
			
			boolean reloadCmbox = false;
			EC2Instance local = EC2Instance.findEc2Instance(instancesList, ec2.getObjectID());
			// If the event carries the very object already in the list, it may have changed in
			// place. So every combo entry is checked against the list's names; a missing name, or
			// an empty combo, forces a rebuild.
			if (local == ec2 && combInstanceIDs != null)
			{
				// check if need reload for deleted items
				ListModel<String> model = combInstanceIDs.getModel();
				if (model != null && model.getSize() > 0)
				{
					for (int k = 0; k < model.getSize() && !reloadCmbox; ++k)
					{
						Object strObj = model.getElementAt(k);
						if (strObj != null )
						{
							int idx = EC2Instance.findEc2InstByName(instancesList, strObj.toString());
							if (idx < 0)
								reloadCmbox = true;
						}
					} // for k
				}
				else // combbox has no item
					reloadCmbox = true;
			}
			
			// An unknown instance is added on an ADDED or MODIFIED event; a REMOVED event for it
			// has nothing to remove.
			if (local == null)
			{
				if (event.equals(EC2Instance.EC2_ADDED) || event.equals(EC2Instance.EC2_MODIFIED) )
				{
					instancesList.add(ec2);
					reloadCmbox = true;
				}
			}
			else
			{
				if (!local.essentiallyEquals(ec2))
				{
					if (event.equals(EC2Instance.EC2_REMOVED))
					{
						instancesList.remove(local);
						reloadCmbox = true;
					}
					else if (event.equals(EC2Instance.EC2_MODIFIED))
					{
						// The name comparison must come before copyEssentialFields, which
						// overwrites the local name; only a name change matters because the combo
						// shows names.
						reloadCmbox = !local.getVMName().equals(ec2.getVMName());
						local.copyEssentialFields(ec2);	// update 
					}
				}
				else
				{	
					// When nothing essential differs, only a removal changes the list.
					if (event.equals(EC2Instance.EC2_REMOVED))
					{
						instancesList.remove(local);
						reloadCmbox = true;
					}
				}
			}
			
			if (reloadCmbox == true && combInstanceIDs != null)
				reloadEce2ComboBox();
		}
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		// The copy button and instance combo are not affected; only the probe button and address
		// area follow the pane's state.
		super.setEnabled(enabled);
		editButton.setEnabled(enabled);
		addressField.setEnabled(enabled);
	}

	public void setAllowProbeEdit(boolean allow)
	{
		// Also decides whether removeNotify saves the selection for the next pane.
		probeEditAllowed = allow;
		editButton.setVisible(probeEditAllowed);
	}

	public void addAddressListener(DocumentListener listener)
	{
		// The listener is attached to the text area's current document, so it sees every change to
		// the address text.
		addressField.getDocument().addDocumentListener(listener);
	}

	public void removeAddressListener(DocumentListener listener)
	{
		addressField.getDocument().removeDocumentListener(listener);
	}
	
	public final DeviceAddEdit getEdit()
	{
		// A count of 1 means the typed text is used as is.
		return getEdit(1);
	}
	/* (non-Javadoc)
	 * @see com.dalteren.intermapper.AddDeviceDialog.ADD_DEVICE_PANEL#getEdit(int)
	 */
	@Override
	public DeviceAddEdit  getEdit(int deviceCount)
	{
		String addressList;
		// Counts of 1 or less use the typed text. Larger counts generate that many addresses in a
		// /16 whose first two octets come from the text.
		if (deviceCount <= 1)
		{
			addressList = addressField.getText().trim();
		}
		else
		{
			// Format into the first 2 octets of the subnet.
			Integer first = 192;
			Integer second = 168;
			try
			{
				String text = addressField.getText().trim();
				String[] parts = text.split("\\.");
				first = Integer.parseInt(parts[0]);
				second = Integer.parseInt(parts[1]);
			}
			catch(Exception e)
			{
				//we're ok, because the text wasn't an IP address.
			}
			
			StringBuilder sb = new StringBuilder(1024 * 1024);
			String base = first + "." + second + ".";
			for (int i=1; deviceCount > 0 && i < 255; i++)
			{
				for (int j=1; deviceCount > 0 && j < 255; j++)
				{
					deviceCount--;
					sb.append(base + i + "." + j + " ");
				}
			}
			// Drops the trailing space; a count above 1 guarantees at least one entry was
			// appended.
			sb.setLength(sb.length() - 1);

			addressList = sb.toString();
			sb.setLength(0);
		}
		 
		// Blank text yields no edit at all (null) instead of an empty one.
		return (!addressList.isEmpty()) ? parseAddressList(addressList) : null;
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		Object source = evt.getSource();
		// Without a connected server the pane is disabled, an error is shown, and the whole
		// containing window is hidden.
		if (source == editButton)
		{
			IMConnection server = map.getServer();
			if (server == null || !server.isConnected())
			{
				CDebug.provideErrorFeedback(editButton);
				setEnabled(false);
				Window win = SwingUtilities.windowForComponent(this);
				if (win != null)
				{
					OptionDialogFactory.showMessageDialog(
										SwingUtilities.windowForComponent(this),
										GUIResources.getText("errors", "Cannot retrieve probe list."),
										GUIResources.getText("errors",
											"An error occurred and the server associated with this map cannot be determined."),
										GUIResources.getText("errors", "Add Device Error"),
										JOptionPane.ERROR_MESSAGE);
					win.setVisible(false);
				}
			}
			else
			{
				// If no dialog instance is returned, the click does nothing.
				EditProbeDialog dialog = EditProbeDialog.getInstance(this, map.getServer());
				if (dialog != null)
				{
					// The wait cursor and disabled state are undone only at the end of
					// showEditProbeDialog.
					Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
					setCursor(waitCursor);
					setEnabled(false);
					dialog.setMultipleEdits(false);
					// A dialog that is not ready gets the comma-split addresses and a displayer
					// that shows it once loading completes; a ready dialog is shown at once.
					if (!dialog.isReadyToShow())
					{
						String addressList = addressField.getText().trim();
						int addressLen = addressList.length();
						List<String> addresses = new LinkedList<String>();

						int index = 0;
						int comma = addressList.indexOf(',', index);
						// Splits at commas: "a, b," gives ["a", "b"], with the trailing empty
						// piece skipped. A comma at position 0 stops the loop, so ",a,b" is kept
						// as the single entry ",a,b".
						while (comma > 0 && index < addressLen)
						{
							addresses.add(addressList.substring(index, comma++).trim());
							index = comma;
							comma = addressList.indexOf(',', index);
						}

						if (index < addressLen)
							addresses.add(addressList.substring(index, addressLen).trim());

						dialog.waitUntilReadyToShow(
								new EditProbeDialogDisplayer(addresses, lastProbeData, this, dialog
																				, instancesList));
					}
					else
						showEditProbeDialog(dialog);
				}
			}
		}	//editButton click
		else if (source == copyButton)	{
			String text = addressField.getText();
			String selected = (String)combInstanceIDs.getSelectedItem();
			// Blank text is replaced by the chosen name. Otherwise the name is appended after a
			// comma unless it already appears anywhere as a substring, so a name contained in a
			// longer entry counts as present.
			if (text.isBlank()) //nothing
				addressField.setText(selected);
			else {
				int k = text.indexOf(selected);
				if (k < 0)	{ //new
					text = text.trim() + "," + selected;
					addressField.setText(text);
				}
			}
		}
	}

	/**
	 * True from scheduling a server request until handleKaliResponse runs; it blocks overlapping
	 * requests.
	 */
	private boolean callinhServerToUpdateList = false;
	private long lastCallServerTime = 0;
	
	/**
	 * Registers with the global per-connection list and copies it if it is recent. EC2 controls
	 * are shown when the copy is non-empty and its size differs from the combo. An empty copy
	 * triggers a server request. A non-empty copy with a matching count does nothing further.
	 */
	void onUpdateEc2List()
	{
		if (instancesList == null)
			instancesList = new ArrayList<EC2Instance>();
		
		// A request already pending will refresh the controls when its reply arrives.
		if (callinhServerToUpdateList)
		{
			return;
		}
		
		IMConnection connection = map.getServer();
		EC2Instance.GEc2InstanceList gEc2List = EC2Instance.getGlobalEc2InstList(connection);
		gEc2List.addChangeListener(this);
		gEc2List.copyToListIfRecent(instancesList, CALL_SERVER_GAP, this);
		
		if (combInstanceIDs.getItemCount() != instancesList.size())	{
			if (instancesList.size() > 0)
			{
				showEC2Controls();
				return;
			}
		}
		
		if (instancesList.size() == 0 && !callinhServerToUpdateList)
				callServerUpateEc2s();
	}
	
	private void callServerUpateEc2s()
	{
		if (!callinhServerToUpdateList && showNewVersion66  && AppInfo.isAWSSupported() )
		{
			// An empty list always asks the server. Otherwise at least 6 s must separate calls;
			// the absolute value makes the subtraction order irrelevant.
			boolean timeToCallServer = instancesList == null || instancesList.size() == 0;
			if (!timeToCallServer)
			{
				long deltaMS = lastCallServerTime - System.currentTimeMillis();
				timeToCallServer = Math.abs(deltaMS) >= CALL_SERVER_GAP/10; // compare to 6 seconds
			}
			if (timeToCallServer)	
			{
				// The flag is set before the request is posted, so repeated calls before it runs
				// are ignored.
				callinhServerToUpdateList = true;
				IMConnection connection = map.getServer();
				KaliEventResponder eventListener = this;
				// The request itself runs later on the event thread, which records the call time.
				SwingUtilities.invokeLater(new Runnable() { 
					
								@Override
								public void run()
								{
									lastCallServerTime = System.currentTimeMillis();
									// The parser must be registered before the request so that the
									// reply value arrives as a list of EC2Instance.
									connection.setTagParser(EC2_INSTANCES, new EC2ListParser("AddAWSDevicePane"));
									instancesList.clear();	// empty here, for temp use later
									connection.getProperty(EC2_INSTANCES, eventListener, false);
								}});
			}
		}
	}			
	
	/*
	 * (non-Javadoc)
	 * @see com.dalteren.kali.KaliEventResponder#handleKaliResponse(com.dalteren.kali.KaliResponse)
	 */
	@Override
	public void handleKaliResponse(KaliResponse evt)
	{
		// Every reply ends by refreshing the EC2 controls and clearing the pending flag, whatever
		// its code.
		int error = evt.getResponseCode();
		if (error == KaliResponse.OK)
		{
			Object retVal = evt.getValue();
			if (retVal != null && retVal instanceof List )
			{
				List<?> listObj = (List<?>)retVal;

				// A non-empty EC2 list becomes the local list object and is pushed into the global
				// list. The static selection is then cleared so that initSelection rebuilds
				// default probe data against these instances.
				if ( listObj.size() > 0 && listObj.get(0) instanceof EC2Instance)
				{
					instancesList = (List)retVal;
					if (map != null)	{
						IMConnection connection = map.getServer();
						EC2Instance.GEc2InstanceList gEc2List = EC2Instance.getGlobalEc2InstList(connection);
						gEc2List.syncFullUpdate(instancesList, this);
						
						// Requests are only made when AWS support applies, and in that case the
						// constructor has created this label.
						noEc2InstWarnLabel.setVisible(false);					
						lastSelection = null;
						initSelection();
					}
				}
				else if (instancesList != null )
				{
					if (instancesList.size() > 0)
						instancesList.clear();
					
					if (map != null)	{
						IMConnection connection = map.getServer();
						EC2Instance.GEc2InstanceList gEc2List = EC2Instance.getGlobalEc2InstList(connection);
						if (gEc2List.size() > 0)
							gEc2List.copyToListIfRecent(instancesList, 0, this);
					}
				}	// listObj
			}
		}
		else if (error == KaliResponse.UNDEFINED && instancesList != null)	{
			if (instancesList.size() > 0)
				instancesList.clear();
			
			if (map != null)	{
				IMConnection connection = map.getServer();
				EC2Instance.GEc2InstanceList gEc2List = EC2Instance.getGlobalEc2InstList(connection);
				if (gEc2List.size() > 0)
					gEc2List.copyToListIfRecent(instancesList, 0, this);
			}
		}
		
		showEC2Controls();
		
		// Cleared last, after the controls are refreshed, so a new request can be made.
		callinhServerToUpdateList = false;

	}

	@Override
	public void initSelection()
	{
		// A saved selection is reused together with any saved name. Otherwise both are reset and
		// the defaults, which may be AWS-EC2 when instances exist, are used.
		ProbeData selection = lastSelection;
		if (selection != null)
			lastProbeData = selection;
		else
		{
			lastProbeName = null;
			lastProbeData = getDefaultProbeData();
		}
		
		String probename = lastProbeName != null ? lastProbeName : getDefaultProbeName();
		setSelectedProbe(probename);
	}

	@Override
	public boolean validateTextNProbe(boolean OKExit)
	{
		boolean bReturn = true;
		IMConnection connection = map.getServer();
		// The label text is stored in the static name for both OK and cancel exits.
		lastProbeName = probeType.getText().trim();
		// The AWS checks below run only for an OK exit, because this if has no braces.
		if (OKExit)//validating for OK button, rather than cancel, etc.
		if (showNewVersion66 && AppInfo.isAWSSupported() )
		{
			String errorMessage = "";
			// Only the AWS-EC2 and Automatic names need instance checks.
			if (lastProbeName != null && (lastProbeName.equalsIgnoreCase(DEF_AWS_PROBENAME)
											|| lastProbeName.equalsIgnoreCase(AUTOMATIC_PROBENAME)))
			{
				isUsingAWSProbe = lastProbeName.equalsIgnoreCase(DEF_AWS_PROBENAME);
				if (instancesList == null)
					instancesList = new ArrayList<EC2Instance>();

				// An empty local list is first refilled from the global list; if it is still
				// empty, an error message is prepared.
				if (instancesList.size() == 0) {
					EC2Instance.GEc2InstanceList gEc2List = EC2Instance.getGlobalEc2InstList(connection);
					gEc2List.copyToListIfRecent(instancesList, 0, this);
					
					if (instancesList.size() == 0)
						errorMessage = GUIResources.getText("errors",
								"There is no AWS EC2 Instance defined in 'Server Settings'. You can add\n"
										+ "them in 'Server Setting->AWS EC2' panel.");
				}
				if (errorMessage.isEmpty())
				{
					// The probe data is replaced by fresh data for the matching probe ID, with
					// port "0", when it is missing or has a different ID (compared ignoring case).
					if (lastProbeData == null)
						lastProbeData = isUsingAWSProbe ? new ProbeData(AWS_EC2_PROBEID, "0")
																: new ProbeData(AUTOMATIC_PROBEID, "0");
					else
					{
						Object oldProbeId = lastProbeData.getProbeID();
						String newProbeId = isUsingAWSProbe? AWS_EC2_PROBEID : AUTOMATIC_PROBEID;
						if (oldProbeId == null || !newProbeId.equalsIgnoreCase(oldProbeId.toString()))
						{
							lastProbeData = new ProbeData(newProbeId, "0");
						}
					}
				}
				// Looks for the first parsed name that resolves to an instance with an instance
				// ID. Its probe data gets the poll/ID adjustments and the instance is marked not
				// deletable.
				if (instancesList.size() > 0 && errorMessage.isEmpty())
				{
					List<String> addressesOrNames = parseTextToNamesForAWS(addressField.getText(), null);
					boolean found = false;
					for (int k = 0; k < addressesOrNames.size() && !found; ++k)
					{
						String addr = addressesOrNames.get(k);
						EC2Instance ec2 = findEC2Instance(addr);
						if (ec2 != null)
						{
							String ec2InstID = ec2.getInstanceID();
							if (ec2InstID != null && !ec2InstID.isEmpty())
							{
								checkPollValue(lastProbeData);
								found = true;
								ec2.setDeletable(false);
							}
						}
					}
					
					// When AWS-EC2 finds no instance, Yes switches to Automatic and accepts and No
					// rejects. The message is cleared so the error dialog below does not also
					// appear.
					if (!found && isUsingAWSProbe)
					{
						String errorMsg = "Address text '" + addressField.getText() + "' contains no AWS EC2 instance, continue with 'Automatic' anyway?";
						String ADD_DEVICE_TITLE = GUIResources.getText("errors", "Add Device Error");
						int dialogResult = JOptionPane.showConfirmDialog(this, errorMsg, ADD_DEVICE_TITLE, JOptionPane.YES_NO_OPTION);
						if (dialogResult == JOptionPane.YES_OPTION)
							lastProbeData = new ProbeData(AUTOMATIC_PROBEID, "0");
						
						bReturn = dialogResult == JOptionPane.YES_OPTION;
						errorMessage = "";
					}
				}	
				// The error dialog applies only to AWS-EC2; Automatic with no instances passes
				// validation silently.
				if (isUsingAWSProbe && !errorMessage.isEmpty())
				{
					bReturn = false;
					OptionDialogFactory.showMessageDialog(SwingUtilities.windowForComponent(this),
							GUIResources.getText("errors", "No AWS EC2 Instances"),
							errorMessage, GUIResources.getText("errors", "Add Device Error"),
							JOptionPane.ERROR_MESSAGE);
				}
	
			}
		}
		
		// clear global ec2 list from 'this'
		if (showNewVersion66 && AppInfo.isAWSSupported() )
		{
			// Runs for every exit, OK or not, so this pane no longer receives global list updates.
			EC2Instance.GEc2InstanceList gEc2List = EC2Instance.getGlobalEc2InstList(connection);
			if (gEc2List != null)
				gEc2List.clearEc2ListFrom(this);
		}
		
		return bReturn;
	} 
	
	public void setSelectedProbe(ProbeData probe, String name)
	{
		// A null probe falls back to the default data; the name still goes through the overload
		// below, which may start an EC2 list update.
		if (probe == null)
			probe = getDefaultProbeData();

		lastProbeData = probe;	
		setSelectedProbe(name);
	}
	/**
	 * Returns true only when it called onUpdateEc2List, which lets showEditProbeDialog skip a
	 * second copy from the global list. A null name still clears isUsingAWSProbe but leaves the
	 * label unchanged.
	 */
	private boolean setSelectedProbe(String probe)
	{
		boolean updatedEC2List = false;
		isUsingAWSProbe = false;
		if (probe != null)
		{
			selectedProbe = probe;
			probeType.setText(probe);
			if (showNewVersion66 && AppInfo.isAWSSupported() && (probe.equalsIgnoreCase(DEF_AWS_PROBENAME)
																|| probe.equalsIgnoreCase(AUTOMATIC_PROBENAME)))	// if AWS selected, call server to get instances
			{
				isUsingAWSProbe = probe.equalsIgnoreCase(DEF_AWS_PROBENAME);
				if (!callinhServerToUpdateList)
				{
					onUpdateEc2List();
					updatedEC2List = true;
				}
			}
			else if (showNewVersion66 && AppInfo.isAWSSupported() )
				showEC2Controls();
		}
		return updatedEC2List;
	}
	
	private String getXML()
	{
			// Ensures every edit carries probe XML, even before any probe was chosen.
			if (lastProbeData == null)
				lastProbeData = getDefaultProbeData();
			return lastProbeData.toXML();
	}
	

	/**
	 * Case-insensitive match on VM name, instance ID or IP address; the first match in list order
	 * wins. A missing or empty list, or empty input, gives null. The argument must not be null.
	 */
	private final EC2Instance findEC2Instance(String instNameOrID)
	{
		if (instancesList != null && instancesList.size() > 0 && !instNameOrID.isEmpty())
		{
			for (int i = 0; i < instancesList.size(); ++i)	{
				EC2Instance ec2 = instancesList.get(i);
				if (instNameOrID.equalsIgnoreCase(ec2.getVMName())
						|| instNameOrID.equalsIgnoreCase(ec2.getInstanceID())
						|| instNameOrID.equalsIgnoreCase(ec2.getIPAddress()))
					return ec2;
			}	// for i
		}
		return null;
	}
	
	/**
	 * Finds subText in upperText only where it is bounded by space, newline, comma, semicolon,
	 * pipe or the text ends. For "WEB10,WEB1" and "WEB1": index 0 fails because '1' follows, the
	 * search resumes at 4 and finds 6, bounded by ',' and the end. Callers pass both strings
	 * uppercased.
	 */
	private static int containsAsWholeWord(String upperText, String subText)
	{
		if (subText != null && !subText.isEmpty())	
		{
			int k = upperText.indexOf(subText);
			while (k >= 0)	{
				int t = k + subText.length();
				final String cSeps = " \n,;|";
				char cLeft = k > 0? upperText.charAt(k - 1) : ',';
				char cRite = t < upperText.length()? upperText.charAt(t) : ',';
				if (cSeps.indexOf(cLeft) >= 0 && cSeps.indexOf(cRite) >= 0)
					return k;

				k = upperText.indexOf(subText, t);
			}	// while k
		}
		return -1;
	}
	
	/**
	 * Tries the VM name, then the instance ID, then the IP address, skipping values already
	 * recorded. The first whole-word hit is recorded and added, and that one occurrence is cut
	 * from the text, which is returned for the next instance.
	 */
	private String searchForEC2Element(DeviceAddEdit edit, EC2Instance ec2, String text, List<String> addressesOrNames)	{
		String value = ec2.getVMName();
		String upperText = text.toUpperCase();
		int k = -1;
		if (!value.isEmpty() && addressesOrNames.indexOf(value) < 0) 
			k = containsAsWholeWord(upperText, value.toUpperCase());	// ignore case
		if (k < 0)	{
			value = ec2.getInstanceID();
			if (!value.isEmpty() && addressesOrNames.indexOf(value) < 0) 
				k = containsAsWholeWord(upperText, value.toUpperCase());
		}
		if (k < 0)	{
			value = ec2.getIPAddress();
			if (!value.isEmpty() && addressesOrNames.indexOf(value) < 0) 
				k = containsAsWholeWord(upperText, value.toUpperCase());
		}
		
		if (k >= 0)	{
			parseAddrText(value, edit, addressesOrNames);
			// Only the matched characters are removed; leftover separators produce empty pieces
			// that later stages skip.
			return StringUtils.removeSubString(text, k, k + value.length());
		}
		else
			return text;
	}
	
	/*
	 * Parse text by spaces.
	 */
	private void parseTextBySpaces(String addressText, DeviceAddEdit edit, List<String> recordedStrings)
	{
		// Splits on single spaces. Known instances, loopback names and tokens with a dot after the
		// first character are added one by one and their slots nulled.
		String[] svalues = addressText.split(" ");
		boolean foundAddr = false;
		
		for (int k = 0; k < svalues.length; ++k)
		{
			String value = svalues[k].trim();
			if (value != null && !value.isEmpty() && recordedStrings.indexOf(value) < 0)
			{
				boolean added = false;
				if (findEC2Instance(value) != null)
				{
					addAddress(edit, value);
					recordedStrings.add(value);
					added = true;
				}
				else if (value.equalsIgnoreCase("localhost") || value.equals("127.0.0.1") || value.equals("::1") )
				{
					parseAddrText(value, edit, recordedStrings);	
					added = true;
				}
				else if (value.indexOf('.') >= 0 )	// the simplest IPv4
				{
					  int i = value.indexOf('.');
					  // The i > 0 test rejects a token that starts with a dot.
					  if (i > 0 && i < value.length())
					  {
						  parseAddrText(value, edit, recordedStrings);
						  added = true;
					  }
				}
				
				if (added)
				{
					svalues[k] = null;
					foundAddr = true;
				}
			}
		}
		
		// When nothing was recognised, the whole text becomes one address.
		if (!foundAddr)
		{
			recordedStrings.add(addressText);
			addAddress(edit, addressText);		// default
		}
		else
		{
			int k = 0;
			while (k < svalues.length)
			{
				while (k < svalues.length && svalues[k] == null)
					++k;
				if (k < svalues.length)
				{
					String newStr = svalues[k];
					++k;
	
					while (k < svalues.length && svalues[k] != null)
					{
						newStr += " " + svalues[k];
						++k;
					}
					if (!newStr.isEmpty() && recordedStrings.indexOf(newStr) < 0)
						parseAddrText(newStr, edit, recordedStrings);
				}
			}
		}
	}
	
	/**
	 * Maps trimmed text to the names parsed from it. Each findEmptyList call removes one entry
	 * before putting one, so the map never holds more than one entry. A list handed out earlier is
	 * cleared and refilled by the next parse.
	 */
	private java.util.Map<String, List<String>> parsedAddrMap = new HashMap<String, List<String>>();
	
	// reuse a cached list under the given text as key, clear it and return it for filling
	private List<String> findEmptyList(String addressText)
	{
		List<String> addressesOrNames;
		if (parsedAddrMap.size() > 0)
		{
			// An entry left under the empty key is reused first.
			if (parsedAddrMap.containsKey(""))	{// if old is "", reuse
				addressesOrNames = parsedAddrMap.get("");
				parsedAddrMap.remove("");
			}
			else
			{
				String shortestSubKey="", shorterKey="";
				for (String key: parsedAddrMap.keySet())
				{
					if (!key.isEmpty())
					{
						if (addressText.indexOf(key) >= 0)
						{
							if (shortestSubKey.isEmpty() || shortestSubKey.length() > key.length())
								shortestSubKey = key;
						}
						else if (shorterKey.isEmpty() || shorterKey.length() > key.length())
							shorterKey = key;
					}
				}
				if (!shortestSubKey.isEmpty())
				{
					addressesOrNames = parsedAddrMap.get(shortestSubKey);
					parsedAddrMap.remove(shortestSubKey);
				}
				else 
				{
					addressesOrNames = parsedAddrMap.get(shorterKey);
					parsedAddrMap.remove(shorterKey);
				}
			}
		}
		else
			addressesOrNames = new ArrayList<String>();
		
		// The recycled list is stored under the new text before being cleared, so the cache hit
		// above returns this same object.
		parsedAddrMap.put(addressText, addressesOrNames);
		addressesOrNames.clear();		// clear old stuff
		return addressesOrNames;
	}
	
	/*
	 *  Parse for AWS EC2 adress text. Also, parse for other addresses or names in any possible seperators. 
	 */
	private List<String> parseTextToNamesForAWS(String addressText, DeviceAddEdit edit)
	{
		if (addressText != null)
			addressText = addressText.trim();
		
		// For the same text as the cached parse, the stored list is returned instead of parsing
		// again when no edit is being built.
		if (edit == null && parsedAddrMap.containsKey(addressText))
			return parsedAddrMap.get(addressText);
		// With a null edit, as from validateTextNProbe and getDefaultProbeData, only the name list
		// is filled; with an edit, each piece is also added as a device.
		List<String> addressesOrNames = findEmptyList(addressText);
		// Text with no space, newline, comma, colon or pipe is handled as a single entry. The
		// colon test sends IPv6 text on to the later stages.
		if (!StringUtils.containsOneOfChars(addressText, 0, " \n,:|"))	
		{
			parseAddrText(addressText, edit, addressesOrNames);
			return addressesOrNames;
		}
		
		// parse for (AWS) Instance name
		if (instancesList != null && instancesList.size() >= 0)	
		{
			// First pass: each instance extracts at most one whole-word occurrence of itself,
			// stopping once no text remains.
			int i = 0;
			while (i < instancesList.size() && addressText.length() > 0)
			{
				EC2Instance ec2 = instancesList.get(i);
				addressText = searchForEC2Element(edit, ec2, addressText, addressesOrNames);
				i++;
			}
			

			if (addressText.length() == 0)	// empty
				return addressesOrNames;
		}
		
		// Deal with other named address
		if (addressText.indexOf("\n") > 0)	// >0 intentional
		{
			// Lines without separators are parsed directly. Lines with them are joined by commas
			// into remain for the next stage, and a line that is only a run of " ,:|" is dropped.
			String[] svalues = addressText.split("\n");
			String remain = "";
			int k = 0;
			for (k = 0; k < svalues.length; ++k)
			{
				String value = svalues[k].trim();
				if (!value.isEmpty() && !(StringUtils.containsOneOfChars(value, 0, " ,:|")))
				{
					if (addressesOrNames.indexOf(value) < 0)
						parseAddrText(value, edit, addressesOrNames);
				}
				else if (!value.isEmpty() && " ,:|".indexOf(value) < 0)
				{
					if (remain.isEmpty())
						remain = value;
					else
						remain += "," + value;
				}
			}
			if (remain.isEmpty())
				return addressesOrNames;
			else
				addressText = remain;
		}	// if 'return' char
		
		if (StringUtils.containsOneOfChars(addressText, 0, ",:|"))
		{
			// Splits on pipe, comma and semicolon. A piece that is a known instance, or any piece
			// when the whole text has no space, is parsed directly; otherwise it is split further
			// by spaces.
			String[] svalues = addressText.split("[|,;]");	// split by white spaces is handled later
			for (int k = 0; k < svalues.length; ++k)
			{
				String value = svalues[k];
				if (value != null && !value.isEmpty())
				{
					value = value.trim();
					if (findEC2Instance(value) != null)
						parseAddrText(value, edit, addressesOrNames);
					else if (!value.isEmpty())
					{
						if (addressText.indexOf(' ') < 0)
							parseAddrText(value, edit, addressesOrNames);
						else
							parseTextBySpaces(value, edit, addressesOrNames);
					}
				}
			}	//for k
		}			// if , : |
		
		else if (findEC2Instance(addressText) != null
				|| (addressText.indexOf(' ') < 0 ))
		{
			parseAddrText(addressText, edit, addressesOrNames);
		}
		else// addressText is not EC2 instance name or IP address
		{
			// Multi-word text is split by spaces only for AWS-EC2 or Automatic; other probes pass
			// it to parseAddrText, which keeps it whole unless it has quotes.
			String probeName = probeType.getText().trim(); 
			if (probeName.equalsIgnoreCase(DEF_AWS_PROBENAME)
					|| probeName.equalsIgnoreCase(AUTOMATIC_PROBENAME))	{
				parseTextBySpaces(addressText, edit, addressesOrNames);
				return addressesOrNames;
			}			
			else
				parseAddrText(addressText, edit, addressesOrNames);
		}	//else not IP address
		
		return addressesOrNames;
	}
	
	void showEC2Controls()	{
		// Only the exact AWS-EC2 label shows EC2 controls; Automatic and every other probe hide
		// them.
		String realPobeName = probeType.getText().trim();
		boolean reallyAWS = realPobeName.equalsIgnoreCase(DEF_AWS_PROBENAME);
		
		if (!reallyAWS) 		{
			if (noEc2InstWarnLabel != null)
				noEc2InstWarnLabel.setVisible(false);
			if (combInstanceIDs != null)
				combInstanceIDs.setVisible(false);
			if (copyButton != null)
				copyButton.setVisible(false);
			if (placeHlderRow != null)
				placeHlderRow.setVisible(false);
			if (ec2panel != null)
				ec2panel.setVisible(false);
			if (noEc2InstWarnLabel != null)
				noEc2InstWarnLabel.setVisible(false);
		}
		else {
			// With instances, the chooser card is shown, and the combo is rebuilt only when its
			// count differs from the list.
			if (instancesList != null && instancesList.size() > 0)
			{
				noEc2InstWarnLabel.setVisible(false);
				combInstanceIDs.setVisible(true);
				copyButton.setVisible(true);
				if (instancesList.size() != combInstanceIDs.getItemCount())
					reloadEce2ComboBox();
				if (cardkaLayout != null && placeHlderRow != null)	{
					placeHlderRow.setVisible(true);
					cardkaLayout.show(placeHlderRow, CARD_HASEC2);
				}
			}
			else 	{
				combInstanceIDs.setVisible(false);
				copyButton.setVisible(false);
				if (cardkaLayout != null && placeHlderRow != null)	{
					// The warning text is filled in on first use.
					String t = noEc2InstWarnLabel.getText();
					if (t == null || t.isEmpty())
						noEc2InstWarnLabel.setText(NO_AWSEC2_TEXT);
					placeHlderRow.setVisible(true);
					noEc2InstWarnLabel.setVisible(true);
					cardkaLayout.show(placeHlderRow, CARD_NOEC2);
				}	// if has cardkaLayout
			}
		}	// if reallyAWS
	}
	/*
	 * Finally, show 'choose probe' dialog.
	 */
	private void showEditProbeDialog(EditProbeDialog dialog)
	{
		WindowPositioner.placeNewWindow(dialog);
		WindowPositioner.setLocationRelativeTo(SwingUtilities.windowForComponent(this), dialog);
		dialog.setVisible(true);

		// The label's text from before the dialog's result is applied is kept to detect a probe
		// change.
		String lastProbe = probeType.getText().trim();
		
			// On cancel the last confirmed name is restored; before any confirmation that name is
			// null and the label stays as it was.
			if (dialog.wasCancelled())
				setSelectedProbe(previousProbe); // but parseText() can use probeType text later.
			else
			{
				lastProbeData = dialog.getProbeData();
				Probe newProbe = dialog.getProbe();
				boolean updatedEC2List = setSelectedProbe(newProbe.name); //because aws probe may be set before dialog, but not updated by setSelctedProbe
				
				previousProbe = newProbe.name;
				
				// Only a change to AWS-EC2 or Automatic triggers poll checks and an instance
				// refresh. An unchanged name, or another probe, just updates the controls.
				if (showNewVersion66 && AppInfo.isAWSSupported() &&	 !lastProbe.equalsIgnoreCase(previousProbe) && 
												(previousProbe.equalsIgnoreCase(DEF_AWS_PROBENAME)
												|| previousProbe.equalsIgnoreCase(AUTOMATIC_PROBENAME)))
				{
					if (instancesList == null)
						instancesList = new ArrayList<EC2Instance>();
					
					isUsingAWSProbe = previousProbe.equalsIgnoreCase(DEF_AWS_PROBENAME);
					checkPollValue(lastProbeData);
					// When setSelectedProbe already ran onUpdateEc2List, the global copy is not
					// repeated.
					if (!updatedEC2List) {
						IMConnection connection = map.getServer();
						EC2Instance.GEc2InstanceList gEc2List = EC2Instance.getGlobalEc2InstList(connection);
						gEc2List.addChangeListener(this);
						gEc2List.copyToListIfRecent(instancesList, CALL_SERVER_GAP, this);
					}
					
					if (instancesList.size() > 0)	{
						showEC2Controls();					
					}
					else
						callServerUpateEc2s();
				}
				else if (showNewVersion66  && AppInfo.isAWSSupported() )
					showEC2Controls();
			}

			// Undoes the wait cursor and disabled state set in actionPerformed.
			dialog.dispose();
			setCursor(null);
			setEnabled(true);
	}

	void parseAddrText(String text, DeviceAddEdit edit, List<String> recordedStrings)		{
		// Fast path: a known instance, or text with no quote or backslash, is added whole as one
		// address.
		if (findEC2Instance(text) != null || !StringUtils.containsOneOfChars(text, 0, "\"'\\"))	{
			addAddress(edit, text);
			if (recordedStrings != null && recordedStrings.indexOf(text) < 0)
				recordedStrings.add(text);
			return;
		}

		int len = text.length();
		char quote = '\0';
		int start = 0, index = 0;
		boolean isEscape = false;

		// Tokenises outside quotes on commas, whitespace and pipes. For "\"my host\", b" this
		// gives "my host" and "b".
		for (; index < len; ++index)
		{
			char ch = text.charAt(index);
			// The backslash stays in the token; the escape flag is cleared only after the next
			// non-backslash character.
			if (ch == '\\')
				isEscape = true;
			else
			{
				if ((ch == '"' || ch == '\'') && !isEscape)
				{
					if (quote == '\0')
					{
						// A quote opens a quoted token only at a token start; quote characters
						// inside a token are kept.
						if (start >= index)
						{
							quote = ch;
							start = index + 1;
						}
					}
					else if (quote == ch)
					{
						quote = '\0';
						// Quoted tokens are added to the edit but not recorded in recordedStrings.
						if (start < index)
							addAddress(edit, text.substring(start, index).trim());
						start = index + 1;
					}
				}
				else if (quote == '\0')
				{
					if (ch == ',' || Character.isWhitespace(ch) || ch == '|')
					{
						if (start < index)
						{
							String addedStr = text.substring(start, index).trim();
							if (!addedStr.isEmpty())	{
								if (recordedStrings != null && recordedStrings.indexOf(addedStr) < 0)
									recordedStrings.add(addedStr); // so that we will not get back same strings
								addAddress(edit, addedStr);
							}
						}
						start = index + 1;
					}
				}
				isEscape = false;
			}
		}

		// Adds the final token that follows the last separator.
		if (start < len)
		{
			String addedStr = text.substring(start).trim();
			if (!addedStr.isEmpty() )	{
				if (recordedStrings != null && recordedStrings.indexOf(addedStr) < 0)
					recordedStrings.add(addedStr);
				addAddress(edit, addedStr);
			}
		}
		
	}
	
	
	
		
	/**
	 * Created once and reset on later calls, so every getEdit on this pane returns the same
	 * object.
	 */
	DeviceAddEdit addDeviceEdit=null;
	/**
	 * These strings must match the parameter names in the probe data exactly.
	 */
	private final static String INSTANCEID_PARAM = "Instance ID";
	private final static String POLL_INTERVAL_PARAM = "Poll Interval (seconds)";
	private final static int POLL_INTERVAL_DEF = 300;
	private DeviceAddEdit parseAddressList(String addressList)
	{
		// The location and probe XML are applied before the addresses are parsed into the edit.
		Point loc = deviceLocation != null ? deviceLocation : map.getNextVertexLocation();
		if (addDeviceEdit == null)
			addDeviceEdit = new DeviceAddEdit(map, getXML(), loc.x, loc.y);
		else
			addDeviceEdit.resetEdit(getXML(), loc.x, loc.y);

		parseTextToNamesForAWS(addressList, addDeviceEdit);
		
		return addDeviceEdit;
	}
	
	private void addAddress(DeviceAddEdit edit, String address)
	{
		// A null edit means the caller only wants names collected; empty addresses are skipped.
		if (address != null && address.length() > 0 && edit != null)
			edit.addDevice(CUtils.escapeXML(address));
	}
	/*
	 * Check poll interval value for AWS-EC2 probe type. If invalid, use default value 300. 
	 */
	private static void checkPollValue(ProbeData data)
	{
		int poll = POLL_INTERVAL_DEF;
		Object paramObj = data.getParameter(POLL_INTERVAL_PARAM);
		// A missing or sub-300 value is written back as 300, and unparsable text falls back to 300
		// through strToInt32. For example, "120" becomes "300", while "600" is left as is. An
		// Instance ID parameter that is present is blanked.
		boolean modified = (paramObj == null);
		if (paramObj != null)
		{
			poll = StringUtils.strToInt32(paramObj.toString(), POLL_INTERVAL_DEF);
			if (poll < 300)	{
				poll = POLL_INTERVAL_DEF;
				modified = true;
			}
		}
		
		if (modified)
			data.setParameter(POLL_INTERVAL_PARAM, "" + poll);
		paramObj = data.getParameter(INSTANCEID_PARAM);
		if (paramObj != null)
			data.setParameter(INSTANCEID_PARAM, "");
	}

	private ProbeData getDefaultProbeData()
	{
		// The AWS-EC2 default applies only when that probe is in use and instances are known. Its
		// poll interval is set to 300 when any parsed name resolves to an instance with an ID.
		if (showNewVersion66 && AppInfo.isAWSSupported() && isUsingAWSProbe && instancesList != null && instancesList.size() > 0)
		{
			ProbeData data = new ProbeData(AWS_EC2_PROBEID, "0");
			List<String> addressesOrNames = parseTextToNamesForAWS(addressField.getText(), null);
			if (addressesOrNames.size() > 0)
			{
				
				boolean found = false;
				for (int k = 0; k < addressesOrNames.size() && !found; ++k)
				{
					String addr = addressesOrNames.get(k);
					EC2Instance ec2 = findEC2Instance(addr);
					if (ec2 != null)
					{
						String ec2InstID = ec2.getInstanceID();
						if (ec2InstID != null && !ec2InstID.isEmpty())
						{
							data.setParameter(POLL_INTERVAL_PARAM, "" + POLL_INTERVAL_DEF);
						}
					}
				}
			}
			return data;
		}
		else
		{
			// Otherwise the global default probe is used, with its port converted to text.
			Probe defaultProbe = Probe.getDefaultProbe();
			return new ProbeData(defaultProbe.ID, String.valueOf(defaultProbe.port));
		}
	}

	private String getDefaultProbeName()
	{
		// Uses the same conditions as getDefaultProbeData, so the name and data agree.
		if (showNewVersion66 && AppInfo.isAWSSupported() && isUsingAWSProbe && instancesList != null && instancesList.size() > 0)
			return DEF_AWS_PROBENAME;
		else
			return Probe.getDefaultProbe().name;
	}
	
	/**
	 * Document that keeps only the addresses out of inserted trace route output.
	 */
	private static class TraceRouteDocument extends PlainDocument
	{
		/**
		 * Keeps only lines that start with an integer hop number. Timing tokens, "*", "ms" and a
		 * leading '<' are skipped. For "2 <1 ms * routerA", "<1" becomes "1", which parses as a
		 * number and is skipped, so "routerA" is kept.
		 */
		public void insertString(int offset, String text, AttributeSet attributes)
				throws BadLocationException
		{
			StringBuilder addressList = new StringBuilder(text.length());
			StringTokenizer lines = new StringTokenizer(text, "\r\n", false);
			while (lines.hasMoreTokens())
			{
				StringTokenizer words =
						new StringTokenizer(lines.nextToken(), " \t\n\r\f|", false);
				if (!words.hasMoreTokens())
					continue;

				try
				{
					Integer.parseInt(words.nextToken());
				}
				catch (NumberFormatException err)
				{
					continue;
				}

				if (!words.hasMoreTokens())
					continue;

				String address = words.nextToken();
				for (boolean gotAddress = false; !gotAddress;)
				{
					try
					{
						Float.parseFloat(address);
						if (words.hasMoreTokens())
							address = words.nextToken();
						else
							gotAddress = true;
					}
					catch (NumberFormatException err)
					{
						gotAddress = true;
						if ("*".equalsIgnoreCase(address) || "ms".equalsIgnoreCase(address))
						{
							if (words.hasMoreTokens())
							{
								address = words.nextToken();
								gotAddress = false;
							}
						}
						else if (address.charAt(0) == '<')
						{
							address = address.substring(1);
							gotAddress = false;
						}
						else
						{
							// Tokens of three characters or fewer end the search for that line
							// without adding anything.
							if (address.length()>3)
							{
								addressList.append(address).append('\n');
							}
						}
					}
				}
			}

			// If nothing was extracted, the original text is inserted unchanged.
			if (addressList.length() > 0)
				text = new String(addressList);

			super.insertString(offset, text, attributes);
		}
	}



	/**
	 * Passed to waitUntilReadyToShow; it captures the pane's state at the click and shows the
	 * dialog once loading completes.
	 */
	private static class EditProbeDialogDisplayer implements Runnable
	{
		private final AddDevicePane addDevicePane;
		private final EditProbeDialog editProbeDialog;
		private final List<String> addressList;
		private final ProbeData probeData;
		/**
		 * Holds the pane's list reference as it was at the click, which may be null.
		 */
		private final List<EC2Instance> ec2List;
		
		EditProbeDialogDisplayer(List<String> addresses, ProbeData data,
				AddDevicePane add, EditProbeDialog edit, List<EC2Instance> ec2Instances)
		{
			addDevicePane = add;
			editProbeDialog = edit;
			addressList = addresses;
			probeData = data;
			ec2List = ec2Instances;
		}
		
		private String ec2ListToString()
		{
			// Produces "ID (name)," for each instance, leaving a trailing comma.
			StringBuilder b = new StringBuilder();
			
			for (int k = 0; k < ec2List.size(); ++k)
			{
				EC2Instance ec2 = ec2List.get(k);
				b.append(ec2.getInstanceID()).append(" (").append(ec2.getVMName()).append(")").append(",");
			}
			
			return b.toString();
		}
		public void run()
		{
			// When called from another thread, the runnable reposts itself so the dialog is
			// touched only on the event thread.
			if (SwingUtilities.isEventDispatchThread())
			{
				// A global parameter for the AWS-EC2 probe name is set before the dialog is
				// initialised with the captured data.
				ProbePane.putGlobalParameter(DEF_AWS_PROBENAME, INSTANCEID_PARAM + "[]", "#hide#");
				editProbeDialog.init(probeData.probeID, addressList, probeData);
				
				
				editProbeDialog.setTitle(GUIResources.getText("title", "Select Probe"));
				addDevicePane.showEditProbeDialog(editProbeDialog);
			}
			else
				SwingUtilities.invokeLater(this);
		}
	}

}
