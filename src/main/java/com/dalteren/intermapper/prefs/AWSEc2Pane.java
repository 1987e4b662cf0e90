/*
 * Builds a settings pane that lists EC2 instances in a table and edits one instance at a time in a
 * form with name, instance ID, access key, secret and region fields. The constructor lays out the
 * header, description, table, buttons and form, and queues a preferences request when the
 * connection qualifies; refresh() installs a tag parser and requests the instance list, and
 * handleKaliResponse turns that reply into a new EC2ListModel over the connection's global
 * instance list. Button, combo and selection events go through actionPerformed and valueChanged,
 * which copy form values into the current EC2Instance with saveToEC2Instance and keep the model's
 * changed list current. TextChangeListner compares edits with a cloned snapshot of that instance
 * to check length, emptiness and duplicates, and it controls the save button. getChanges
 * serializes the changed instances into one XML element keyed by the instance-list tag.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.AppInfo;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericMutableComboBoxModel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.PassivePasswordField;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.EC2Instance;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.EC2ListParser;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.StringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;

/**
 * The pane is its own listener for server replies, button and combo actions and table selection,
 * so all these callbacks share currentEC2Inst and the form fields.
 */
public class AWSEc2Pane extends ServerSettingsPane implements KaliEventResponder,
																			ActionListener, ListSelectionListener {

	/**
	 * One tag name serves four purposes: the server property requested in refresh, the tag parser
	 * registration, the root element of the generated XML and the key of the map returned by
	 * getChanges.
	 */
	private static String EC2_INSTANCES = "ec2instancelist";
	/**
	 * Static, so it is shared by every pane. The static block seeds it, and setRegion and
	 * updateRegions append to it, so regions learned on one connection stay in the combo of later
	 * panes.
	 */
	public static final List<String> REGIONS_List = new ArrayList<String>();

	private final GenericTableList ec2ListTable = new GenericTableList();
	/**
	 * Each text field is created one column wider than this.
	 */
	private static final int FILED_TEXT_COLUMNS = 71;
	/**
	 * Longest trimmed text accepted in each of the four checked fields; longer text shows a "too
	 * long" message and blocks saving.
	 */
	private static final int FILED_TEXT_MAXLEN = 127;
	private final GenericComboBox<String>	regionChoice = new GenericComboBox<String>();
	private final PassiveTextField vmNameField = new PassiveTextField(FILED_TEXT_COLUMNS + 1);
	private final PassiveTextField instanceIDField = new PassiveTextField(FILED_TEXT_COLUMNS + 1);
	private final PassiveTextField accessKeyIDField = new PassiveTextField(FILED_TEXT_COLUMNS + 1);
	private final JPasswordField secretAccessKeyField = new PassivePasswordField(FILED_TEXT_COLUMNS + 1);
	/**
	 * Invisible and disabled field that holds the object ID of the instance shown in the form.
	 * actionPerformed and the validators compare it with other instances' object IDs to tell the
	 * edited instance apart from a duplicate.
	 */
	private final JTextField hiddenObjectID = new JTextField();
	/**
	 * Red error labels placed beside each checked field, hidden until a check fails;
	 * sizeLimitedFields pairs each label with its field.
	 */
	private final JLabel errorMsgForID = new JLabel();
	private final JLabel errorMsgForName = new JLabel();
	private final JLabel errorMsgForKey = new JLabel();
	private final JLabel errorMsgForSecret = new JLabel();

	private final JButton newInstance = new JButton(GUIResources.getText("label", "New Instance"),
							CUtils.getButtonIcon("/com/dalteren/resource/add.png"));
	private final JButton saveInstance = new JButton(GUIResources.getText("label", "Save Instance"));
	private final JButton deleteInstance = new JButton(GUIResources.getText("label", "Delete Selected"),
							CUtils.getButtonIcon("/com/dalteren/resource/delete.png"));
	private final LabelPane describLabel;

	private static final String DUPLICATE_INSTANCEID_TITLE =
						GUIResources.getText("label", "Duplicate EC2 Instance ID");

	private static final
	String DESCRIPTION_TEXT =
				GUIResources.getText(
						"label",
						"Amazon Elastic Compute Cloud (Amazon EC2) is a web service that provides secure, resizable compute capacity in the cloud.\n" +
						"Every EC2 instance has associated metadata, which AWS makes available to all users " +
						"and applications inside the instance. You need to provide the Instance ID, Access Key, and Access Key Secret " +
						"to connect to an existing EC2 Instance."
						);

	private static final String AWS_EC2_PREFS = "pref.aws.ec2";
	/**
	 * Wildcard property requested by getPrefsFromServer; the reply arrives as a Map in
	 * handleKaliResponse.
	 */
	private static final String AWS_EC2_PREFS_ALL = "pref.aws.ec2.*";

	/**
	 * Copy of the first preference map received. It stays null until then, and while it is null or
	 * empty getChanges returns null.
	 */
	private Map<String, String>		initPrefs = null;
	/**
	 * Collects the values of OK replies that are neither a List nor a Map.
	 */
	private List<Object>			errors = null;
	/**
	 * Created in createInstancePanel, so it exists once the constructor returns; it watches the
	 * four text fields and switches saveInstance on or off.
	 */
	TextChangeListner				txtChangeListner = null;

	/**
	 * Set by refresh to the registered instance-list parser only when that parser was created
	 * under this pane's label; otherwise null.
	 */
	EC2ListParser					ownCreatedEc2Parser = null;
	/**
	 * Width the table columns were last fitted to. It starts at the description's first-line width
	 * plus 34 (24 + 10), and setBounds and onConfirmCommonWidth later overwrite it.
	 */
	int  							tableTotalWidth = 0;
	/**
	 * Half of the description's first-line width plus 24; setBounds ignores widths below it, and
	 * onConfirmCommonWidth can lower it.
	 */
	int								paneMinWidth = 0;
	JPanel							instancePane = null;
	private static final String TEXT_INSTANCE_NAME =
						GUIResources.getText("label", "Instance Name");

	private static final String TEXT_INSTANCE_ID =
						GUIResources.getText("label", "Instance ID");

	private static final String TEXT_INSTANCE_ACCKEY =
			GUIResources.getText("label", "Access Key ID");

	private static final String TEXT_INSTANCE_ACCSECRET =
			GUIResources.getText("label", "Access Key Secret");



	/**
	 * Preference key whose comma-separated value handleKaliResponse merges into REGIONS_List.
	 */
	public static final String REGION_LIST = "pref.aws.ec2.regionlist";
	/**
	 * Instance edited in the form, or null when the form is empty; it may be a new instance that
	 * is not yet in the table model.
	 */
	EC2Instance currentEC2Inst = null;
	/**
	 * Preferred viewport height of the table, set once in the constructor as row height times
	 * visible rows plus 5.
	 */
	final int initTableHeight;



	/**
	 * Both layouts are kept so setBounds and onConfirmCommonWidth can lay the main grid and the
	 * form out again.
	 */
	TabularLayout mainTbLayout = null;
	TabularLayout instPaneTbLayout = null;

	/**
	 * The prefs request is queued with invokeLater, so it runs on the event dispatch thread after
	 * the constructor finishes; it is skipped when isAppropriateToConnection is false.
	 */
	public AWSEc2Pane(IMConnection connection) {
		super(connection);

		float errFontSize;
		Font errFont;

		boolean smallScreen = false;

		describLabel = new LabelPane(DESCRIPTION_TEXT);
		Font labelFont = describLabel.getFont();


		// On small screens the error font is one point below the reduced label font but no smaller
		// than 8; otherwise it is two points below the label font but no smaller than 9. For
		// example, a 13-point label font gives 11-point error text.
		if (GuiUtils.usingSmallScreen()) {
			Font smaller = GuiUtils.reduceFontSize(labelFont, 1, 9);
			errFontSize = Math.max(8, smaller.getSize()-1);
			errFont = labelFont.deriveFont(errFontSize);
			smallScreen = true;
			GuiUtils.reduceInsets(newInstance);
			GuiUtils.reduceInsets(saveInstance);
			GuiUtils.reduceInsets(deleteInstance);

		}
		else {
			errFontSize = Math.max(9, labelFont.getSize()-2);
			errFont = labelFont.deriveFont(errFontSize);
		}

		boolean goodConn = isAppropriateToConnection();

		GenericMutableComboBoxModel model = new GenericMutableComboBoxModel(REGIONS_List);
		regionChoice.setModel(model);

		hiddenObjectID.setEnabled(false);
		hiddenObjectID.setVisible(false);

		errorMsgForID.setVisible(false);
		errorMsgForID.setForeground(Color.red);
		errorMsgForID.setFont(errFont);
		errorMsgForID.setText(SAMPLE_LONG_TEXT);

		errorMsgForName.setVisible(false);
		errorMsgForName.setForeground(Color.red);
		errorMsgForName.setFont(errFont);

		errorMsgForKey.setVisible(false);
		errorMsgForKey.setForeground(Color.red);
		errorMsgForKey.setFont(errFont);

		errorMsgForSecret.setVisible(false);
		errorMsgForSecret.setForeground(Color.red);
		errorMsgForSecret.setFont(errFont);
		errorMsgForSecret.setText(SAMPLE_CANTBE_EMPTY);


		TabularLayout tbLayout = new TabularLayout(this, 4, 6, 4);
		setLayout(tbLayout);

		JLabel topLabel = createHeader(GUIResources.getText("label", "AWS EC2 Instances"));
		boolean usingSmallScreen = GuiUtils.usingSmallScreen();
		int  topMargin = usingSmallScreen ? 6 : 10;
		int  bottomMargin = usingSmallScreen ? 6 : 10;
		tbLayout.setLayoutName("AWSEC2_Main");
		tbLayout.setLeftMargin(10);
		tbLayout.setRightMargin(2);
		tbLayout.setTopMargin(topMargin);
		tbLayout.setBottomMargin(bottomMargin);



		// rowIndex advances once for every row added, including space rows, so that each later
		// component lands in its intended row.
		int rowIndex = 0;

		tbLayout.addComponent(rowIndex, topLabel, 4);
		rowIndex++;

		mainTbLayout = tbLayout;

		// Small screens skip the spacer under the header and instead add a space row of -20 after
		// the description.
		if (!smallScreen) {
			tbLayout.addSpaceRow(4);

			rowIndex++;
		}

		tbLayout.addComponent(rowIndex, describLabel, 4);
		rowIndex++;

		if (usingSmallScreen) {
			tbLayout.addSpaceRow(-20);
			rowIndex++;
		}

		tbLayout.addComponentAt(rowIndex, 3, newInstance);
		rowIndex++;

		// Visible table rows are 12 by default, 11 when the screen is at most 1024 wide and 9 on
		// small screens, with one fewer on Linux; a small Linux screen shows 8.
		int initRows = 12;
		if (smallScreen) {
			initRows = 9;
		}
		else if (GuiUtils.getScreenWidth() <= 1024) {
			initRows = 11;
		}

		if (CUtils.isLinux) {
			initRows--;
		}

	    ec2ListTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// With a 16-pixel row height and 12 rows this gives 16 * 12 + 5 = 197 pixels.
		initTableHeight = ec2ListTable.getRowHeight() * initRows + 5;
		ec2ListTable.setPreferredScrollableViewportSize(new Dimension(50, initTableHeight));
		GenericScrollPane topScrollPane = new GenericScrollPane(
													ec2ListTable,  ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
													ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		tbLayout.addComponent(rowIndex, topScrollPane, 4);
		rowIndex++;

		tbLayout.addComponentAt(rowIndex, 2, saveInstance);
		tbLayout.addComponentAt(rowIndex, 3, deleteInstance);
		rowIndex++;

		instancePane = createInstancePanel();

		tbLayout.addComponent(rowIndex, instancePane, 4);
		rowIndex++;


		int w1 = tbLayout.setColumnWidthFitText(0, 10);
		w1 += tbLayout.setColumnWidthFitText(2, 10);
		w1 += tbLayout.setColumnWidthFitText(3, 0);

		// The form stays disabled until a row is selected or a new instance is started.
		enableEc2InstanceControls(false);

		// The first region is selected before the listener is attached, so this initial selection
		// does not reach actionPerformed.
		regionChoice.setSelectedIndex(0);
		regionChoice.addActionListener(this);

		ec2ListTable.addActionListener(this);
	    ec2ListTable.getSelectionModel().addListSelectionListener(this);

	    if (goodConn) {
		    SwingUtilities.invokeLater(new Runnable() {
		               		public void run() {
		               			getPrefsFromServer();
		               		}
		     			});
	    }

	}


	/**
	 * Returns null until handleKaliResponse installs an EC2ListModel; actionPerformed does nothing
	 * while this is null.
	 */
	EC2ListModel getEc2TableModel() {

		TableModel model = ec2ListTable.getModel();
		if (model != null && model instanceof EC2ListModel) {
			return (EC2ListModel)model;
		}
		return null;
	}


	/**
	 * Builds the bordered form: four labelled text fields, each followed by its error label, then
	 * a row with the region combo and the hidden object-ID field. It also derives the pane width
	 * limits from the description text and creates the text listener.
	 */
	private JPanel createInstancePanel() {
		JPanel panel = new JPanel();
		panel.setBackground(getBackground());
        panel.setBorder(BorderFactory.createLineBorder(Color.gray));
		TabularLayout tbLayout = new TabularLayout(panel, 2, 6, 4, "AwsInstPane");

		boolean usingSmallScreen = GuiUtils.usingSmallScreen();

		int topMargin = usingSmallScreen ? 6 : 16;
		int bottomMargin = usingSmallScreen ? 6 : 12;

		int rowIndex = 0;

		panel.setLayout(tbLayout);
		tbLayout.setLeftMargin(5);
		tbLayout.setTopMargin(topMargin);
		tbLayout.setBottomMargin(bottomMargin);

		JLabel label = new JLabel(TEXT_INSTANCE_NAME + ":");
		label.setLabelFor(vmNameField);
		tbLayout.addComponent(rowIndex, label);
		tbLayout.addComponent(rowIndex, vmNameField, 2);
		tbLayout.addComponent(rowIndex, errorMsgForName, 1);
		rowIndex++;


		label = new JLabel(TEXT_INSTANCE_ID + ":");
		label.setLabelFor(instanceIDField);
		tbLayout.addComponent(rowIndex, label);
		tbLayout.addComponent(rowIndex, instanceIDField, 2);
		tbLayout.addComponent(rowIndex, errorMsgForID, 1);
		rowIndex++;

		JLabel accessKeyIDLabel = new JLabel(TEXT_INSTANCE_ACCKEY + ":");
		accessKeyIDLabel.setLabelFor(accessKeyIDField);
		tbLayout.addComponent(rowIndex, accessKeyIDLabel);
		tbLayout.addComponent(rowIndex, accessKeyIDField, 2);
		tbLayout.addComponent(rowIndex, errorMsgForKey, 1);
		rowIndex++;


		JLabel secretAccessKeyLabel = new JLabel(TEXT_INSTANCE_ACCSECRET + ":");
		secretAccessKeyLabel.setLabelFor(secretAccessKeyField);
		tbLayout.addComponent(rowIndex, secretAccessKeyLabel);
		tbLayout.addComponent(rowIndex, secretAccessKeyField, 2);
		tbLayout.addComponent(rowIndex, errorMsgForSecret, 1);
		rowIndex++;


		JLabel regionLabel = new JLabel(GUIResources.getText("label", "Region") + ":");
		regionLabel.setLabelFor(regionChoice);
		tbLayout.addComponent(rowIndex, regionLabel);
		tbLayout.addComponent(rowIndex, regionChoice);
		tbLayout.addComponent(rowIndex, hiddenObjectID);

		// The three buttons are wired here; every click reaches actionPerformed.
		newInstance.addActionListener(this);
		saveInstance.addActionListener(this);
		deleteInstance.addActionListener(this);


			 // width of the description's first line decides the pane width
			 int  index = DESCRIPTION_TEXT.indexOf((char)10);
			 // Without a newline, the split falls at the first space at or after one third of the
			 // text, or at its end if there is no such space.
			 if (index < 0) {
				 index = DESCRIPTION_TEXT.length()/3;
				 while (index < DESCRIPTION_TEXT.length() && (DESCRIPTION_TEXT.charAt(index) != ' ')) {
					 index++;
				 }
			 }
			 String firstLine = DESCRIPTION_TEXT.substring(0, index);
			 // Adds 24 pixels to the measured width of the first line. The description may grow to
			 // this full width, and its minimum width is half of it.
			 int totalWidth =  24 + GraphicsUtilities.getTextWidth(firstLine, describLabel.getFont());
			 tbLayout.setColumnWidthFitText(0, 2);
			 tbLayout.setColumnWidthFitText(1, 5);
			 tbLayout.setColumnWidthFitText(3, 2);
			 tbLayout.setColumnTextHoriAlign(0, SwingConstants.RIGHT);
			 tbLayout.setColumnTextHoriAlign(3, SwingConstants.LEFT);

			 paneMinWidth = totalWidth / 2;

			 Dimension dmMin = new Dimension(paneMinWidth,  50);

			 describLabel.setMinimumSize(dmMin);
			 describLabel.setMaximumWidth(totalWidth);

			 txtChangeListner = new TextChangeListner(saveInstance);


			 tableTotalWidth = totalWidth + 10;

			 instPaneTbLayout = tbLayout;
		 return panel;
	}

	/**
	 * Widens the layout's preferred size to at least tableTotalWidth and never narrows it; until
	 * createInstancePanel has set tableTotalWidth, the size is returned unchanged.
	 */
	public Dimension getPreferredSize() {
		Dimension dmSize = super.getPreferredSize();
		if (tableTotalWidth > 0 && dmSize != null && dmSize.width < tableTotalWidth) {
			dmSize.width = tableTotalWidth;
		}
		return dmSize;
	}


	/**
	 * Field initializers run before the constructor body, so this starts at 0. setBounds and
	 * onConfirmCommonWidth return early when a new width is within 4 pixels of it.
	 */
	private int lastUsedWidth = tableTotalWidth;

	/**
	 * Applies a confirmed width after subtracting 4. For example, 804 becomes 800, and if
	 * lastUsedWidth is 798 the difference of 2 ends the call. Otherwise the description bounds are
	 * updated when the width moved 10 or more from tableTotalWidth, and then the form, the columns
	 * and the table size are refitted.
	 */
	public void onConfirmCommonWidth(int finalWidth) {
		finalWidth -= 4;
		if (Math.abs(lastUsedWidth-finalWidth) < 5) {
			return;
		}
		lastUsedWidth = finalWidth;

		if (Math.abs(tableTotalWidth-finalWidth) >= 10) {
			int localWidth = finalWidth - 20;
			// The description's minimum width only shrinks: it becomes width minus 20 only when
			// that is below paneMinWidth.
			if (localWidth < paneMinWidth) {
				Dimension msz = describLabel.getMinimumSize();
				Dimension dmMin = new Dimension(localWidth, msz.height);
				describLabel.setMinimumSize(dmMin);
				paneMinWidth = localWidth;
			}

			describLabel.setMaximumWidth(finalWidth);
		}

		if (instancePane != null) {
			int height = instancePane.getHeight();
			if (height > 0) {
				// The form's minimum width becomes a third of the confirmed width at its current
				// height, and only once it has been laid out with a positive height.
				Dimension dmMin = new Dimension(finalWidth/3, height);
				instancePane.setMinimumSize(dmMin);
			}
			if (instPaneTbLayout != null) {
				instPaneTbLayout.layoutContainer(instancePane);
			}
		}

		EC2ListModel ec2TableModel = getEc2TableModel();
		if (ec2TableModel != null) {
			ec2TableModel.resizeTableColumns(finalWidth);
		}

		tableTotalWidth = finalWidth;
		// The table gets an explicit size of the new width by the initial viewport height.
		if (initTableHeight > 0) {
			Dimension dmSize = new Dimension(tableTotalWidth,  initTableHeight);
			ec2ListTable.setPreferredSize(dmSize);
			ec2ListTable.setSize(dmSize);
		}
	}



	/**
	 * After the normal bounds change, reacts to the content width, which is the bounds width minus
	 * 4. It does nothing when that width moved less than 5 pixels or is below paneMinWidth;
	 * otherwise it updates the description limit, refits the columns and lays out the main grid
	 * and the form again.
	 */
	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		width = width - 4;
		if (Math.abs(lastUsedWidth-width) < 5 || width < paneMinWidth) {
				return;
		}
		lastUsedWidth = width;
		// The description's maximum width is reset when the width moved by 5 or more from the last
		// fit, or when the description currently allows more than the new width.
		if (Math.abs(tableTotalWidth-width) >= 5 || describLabel.getCurrentMaxWidth() > width) {
			describLabel.setMaximumWidth(width);
		}

		EC2ListModel ec2TableModel = getEc2TableModel();
		if (ec2TableModel != null) {
			ec2TableModel.resizeTableColumns(width);
		}

		if (mainTbLayout != null) {
			mainTbLayout.layoutContainer(this);
		}

		if (instancePane != null) {
			int localHeight = instancePane.getHeight();
			if (height > 0) {
				Dimension dmMin = instancePane.getMinimumSize();
				// The form's minimum width becomes a third of the width only when its stored
				// minimum height differs from its actual height.
				if (dmMin.height != localHeight) {
					dmMin.width = width/3;
					instancePane.setMinimumSize(dmMin);
				}
			}
			if (instPaneTbLayout != null) {
				instPaneTbLayout.layoutContainer(instancePane);
			}
		}

		tableTotalWidth = width;
	}




/**
 * Fills the form from an instance, or clears and disables it for null. Text listening stops first,
 * so the setText calls below are not counted as edits; for a non-null instance,
 * setCurrentEc2Instnace restores listening later through invokeLater, after these updates.
 */
private void populateEC2Panel(EC2Instance newInst) {
	if (txtChangeListner != null) txtChangeListner.disableTextChange();
	if (newInst == null) {
		vmNameField.setText("");
		instanceIDField.setText("");
		accessKeyIDField.setText("");
		secretAccessKeyField.setText("");
		hiddenObjectID.setText("");
		regionChoice.setSelectedIndex(0);
		currentEC2Inst = null;

		enableEc2InstanceControls(false);
		saveInstance.setEnabled(false);
		deleteInstance.setEnabled(false);
	}
	else {
			currentEC2Inst = newInst;
			vmNameField.setText(newInst.getVMName());

			instanceIDField.setText(newInst.getInstanceID());

			accessKeyIDField.setText(newInst.getAccessKey());
			secretAccessKeyField.setText(newInst.getAccessSecret());
			hiddenObjectID.setText(newInst.getObjectID());

			if (regionChoice.getItemCount() > 0) {
				String region = newInst.getRegion();
				// An instance without a region takes the first combo entry and stores it back.
				// Otherwise its region is merged into the list first so setSelectedItem can find
				// it. A null region would throw here.
				if (region.isEmpty()) {
					regionChoice.setSelectedIndex(0);
					newInst.setRegion((String)regionChoice.getSelectedItem());
				}
				else {
					updateRegions(region);
					regionChoice.setSelectedItem(region);
				}
			}


			// Save stays off until an edit differs from the snapshot. Delete is switched on, but
			// valueChanged may change it again according to deletability.
			saveInstance.setEnabled(false);
			deleteInstance.setEnabled(true);

			if (txtChangeListner != null) {
				SwingUtilities.invokeLater(new Runnable() {
													public void run() {
														txtChangeListner.setCurrentEc2Instnace(newInst);
													}
										});
			}
		}
	}

	/**
	 * Copies trimmed form values into the instance and ORs each setter's result, so it returns
	 * true when any field differed. Only then does the global list check the instance for
	 * modification against this model. The region is copied only when the combo has entries.
	 */
	private boolean saveToEC2Instance(EC2Instance ec2Inst) {
		boolean changed = ec2Inst.setVMName(vmNameField.getText().trim());

        changed |= ec2Inst.setInstanceID(instanceIDField.getText().trim());

        changed |= ec2Inst.setAccessKey(accessKeyIDField.getText().trim());

        changed |= ec2Inst.setAccessSecret(secretAccessKeyField.getText().trim());

        if (regionChoice.getItemCount() > 0) {
           changed |= ec2Inst.setRegion((String)regionChoice.getSelectedItem());
        }
        if (changed) {
			EC2ListModel ec2TableModel = getEc2TableModel();
			EC2Instance.GEc2InstanceList gEc2List = EC2Instance.getGlobalEc2InstList( connection);
			if (gEc2List != null) {
				gEc2List.checkModified(ec2Inst, ec2TableModel);
			}
		}
        return changed;
	}


	/**
	 * Enables or disables only the inputs; the three buttons are handled separately.
	 */
	private void enableEc2InstanceControls(boolean enable) {

		regionChoice.setEnabled(enable);
		vmNameField.setEnabled(enable);
		instanceIDField.setEnabled(enable);
		accessKeyIDField.setEnabled(enable);
		secretAccessKeyField.setEnabled(enable);
	}

	public void getPrefsFromServer() {
		if (connection != null) {
			connection.getProperty(AWS_EC2_PREFS_ALL, this, false);
		}
	}


	/**
	 * Selects region in the combo and appends it to REGIONS_List first when no match is found. An
	 * empty region changes nothing, and a null one throws.
	 */
	void setRegion(final String region) {
		int index;

		if (!region.isEmpty()) {
			index = StringUtils.findStringInList(REGIONS_List, region, false);
			if (index >= 0) {
				regionChoice.setSelectedIndex(index);
			}
			else {
				REGIONS_List.add(region);
				index = REGIONS_List.size()-1;
				regionChoice.setSelectedIndex(index);
			}
		}
	}

	/**
	 * Merges a comma-separated or single region string into REGIONS_List, skipping blanks and
	 * entries already found. It then rebuilds the combo model and restores the previous selection,
	 * or the first entry if that selection is gone. For example, " us-east-1, eu-west-1 ," adds
	 * only eu-west-1 to the seeded list. A selected item must exist beforehand, or the toString
	 * call throws.
	 */
	void updateRegions(String regionsStr) {
		int index;
		boolean listChanged = true;

		String oldSel = regionChoice.getSelectedItem().toString();


		if (regionsStr != null && !regionsStr.isEmpty()) {
			if (regionsStr.indexOf(",") >= 0) {					// split the list into words
				String[] regions = regionsStr.split(",");
				for (int k = 0; k < regions.length; k++) {
					regions[k] = regions[k].trim();
					if (regions[k].isEmpty()) {
						continue;
					}
					index = StringUtils.findStringInList(REGIONS_List, regions[k], false);
					if (index < 0) {
						REGIONS_List.add(regions[k]);
						listChanged = true;
					}
				}
			}
			else {
				regionsStr = regionsStr.trim();
				index = StringUtils.findStringInList(REGIONS_List, regionsStr, false);
				if (index < 0) {
					REGIONS_List.add(regionsStr);
					listChanged = true;
				}
			}
		}

		if (listChanged) {
			GenericMutableComboBoxModel model = new GenericMutableComboBoxModel(REGIONS_List);
			regionChoice.setModel(model);
		}

		index = StringUtils.findStringInList(REGIONS_List, oldSel, false);

		if (index < 0 && REGIONS_List.size() > 0) {
			index = 0;
		}

		if (index >= 0) {
			regionChoice.setSelectedIndex(index);
		}
	}

	/**
	 * Handles two kinds of reply. A List of EC2Instance becomes a new table model, which is also
	 * set as EC2Instance's uniqueness verifier. A Map of preferences updates the region list and,
	 * on the first reply only, is copied into initPrefs. Non-OK replies are ignored, and OK values
	 * of any other type go to errors.
	 */
	public void handleKaliResponse(KaliResponse evt) {
		int error = evt.getResponseCode();
		// The table width is read before the model is replaced, and the queued column sizing uses
		// this captured value.
		int actualWidth =  ec2ListTable.getWidth();
		if (error == KaliResponse.OK) {
			Object retVal = evt.getValue();
			int countFromServer = 0;
			if (retVal != null && retVal instanceof List<?>) {
				final List<?> listObj = (List<?>)retVal;

				// Only the first element's type is checked before the unchecked cast to a list of
				// instances.
				if (listObj.size() > 0 && listObj.get(0) instanceof EC2Instance) {
					@SuppressWarnings("unchecked")
					List<EC2Instance> newInstances = (List<EC2Instance>)retVal;

					final EC2ListModel model = new EC2ListModel( ec2ListTable, newInstances, connection);
					EC2Instance.setUniqueVerifier(model);
					ec2ListTable.setModel(model);

					if (model.getRowCount() > 0) {
						countFromServer = model.getRowCount();
						// Column sizing and the row-0 selection are queued until after the table
						// has taken the new model; selecting row 0 triggers valueChanged, which
						// fills the form. The width is the larger of tableTotalWidth and the
						// actual width plus 16, minus 16; for example, 600 and 500 give 584.
						SwingUtilities.invokeLater(new Runnable() {
											@Override
											public void run() {
												int tableColnWidth = Math.max(tableTotalWidth, actualWidth + 16) - 16;
												model.initializeColumnWidths(tableColnWidth);
												ec2ListTable.getSelectionModel().setSelectionInterval(0, 0);
											}
						});
					}
				}

				// An empty or unrecognised list still installs an empty model so later actions
				// find one, and it clears the form.
				if (countFromServer == 0) {
					List<EC2Instance> emptyList = new ArrayList<EC2Instance>();
					EC2ListModel model = new EC2ListModel( ec2ListTable, emptyList, connection);
					EC2Instance.setUniqueVerifier(model);
					ec2ListTable.setModel(model);
					populateEC2Panel(null);
					int tableColnWidth = Math.max(tableTotalWidth, actualWidth + 16) - 16;
					model.initializeColumnWidths(tableColnWidth);
				}
			}
			else if (retVal instanceof Map<?, ?>) {
				final Map<?, ?> prefs = (Map<?, ?>)retVal;
				if (prefs != null && !prefs.isEmpty()) {
					// isFirstTime is read before initPrefs is created, so later preference replies
					// update regions without touching the snapshot.
					boolean isFirstTime = (initPrefs == null);
					if (initPrefs == null) {
						initPrefs = new HashMap<String, String>();
					}
					final Set<?>    preferenceKeyset = prefs.keySet();
					final Iterator<?>          iter = preferenceKeyset.iterator();

					while (iter.hasNext()) {
						String preferenceKey = iter.next().toString();
						Object pref = (Object)prefs.get(preferenceKey);
						if (pref != null && pref instanceof String) {
							String str = (String)pref;
							// The region-list key is matched ignoring case.
							if (preferenceKey.equalsIgnoreCase(REGION_LIST)) {
								updateRegions(str);
							}
							if (isFirstTime && initPrefs != null) {
								initPrefs.put(preferenceKey, str);
							}
						}
					}
				}
			}
			else {
				if (errors == null) {
					errors = new ArrayList<Object>();
				}
				Object errorObj = evt.getValue();
				if (errorObj != null) {
					errors.add(errorObj);
				}
			}
		}
	}


	@Override
	public final String getName() {
		return "AWS EC2";
	}

	/**
	 * Runs once per pane. It reuses or installs the instance-list tag parser on the connection and
	 * then requests the list, whose reply goes to handleKaliResponse. A parser created under
	 * another label stays registered and is not recorded.
	 */
	@Override
	public final void refresh() {
		if (!initialized) {
			KaliElementHandler handler = connection.getTagParser(EC2_INSTANCES);
			if (handler == null) {
				ownCreatedEc2Parser = new EC2ListParser("AWSEc2Pane");
				connection.setTagParser(EC2_INSTANCES, ownCreatedEc2Parser);
			}
			else if (handler instanceof EC2ListParser) {
				EC2ListParser ec2Parser = (EC2ListParser)handler;
				if (ec2Parser.isCreatedBy("AWSEc2Pane")) {
					ownCreatedEc2Parser = ec2Parser;
				}
				else {
					ownCreatedEc2Parser = null;
				}
			}

			connection.getProperty(EC2_INSTANCES, this, false);
			initialized = true;
		}
	}

	@Override
	public final boolean updateImmediately() {
		return false;
	}

	/**
	 * AWS support must be on, and either the app runs as the console or the server reports version
	 * 6.6 or newer.
	 */
	public boolean isAppropriateToConnection() {
		return AppInfo.isAWSSupported() && (AppInfo.isConsole() ||
				connection.isServerVersionNewerOrEqualTo("6.6"));
	}


	/**
	 * Dispatches button and combo events, and does nothing until a table model exists.
	 */
	public void actionPerformed(ActionEvent e) {

			Object src = e.getSource();
			EC2ListModel ec2TableModel = getEc2TableModel();
			if (ec2TableModel == null) return;

			String   objectID = hiddenObjectID.getText().trim();


			// When the hidden object ID is set but does not match currentEC2Inst, the model's
			// instance with that ID replaces it, or null if there is none, so the action applies
			// to the instance the form shows.
			if (!objectID.isEmpty() &&
					(currentEC2Inst == null || !objectID.equals(currentEC2Inst.getObjectID()))) {
          		currentEC2Inst = ec2TableModel.ec2InstanceOfObjectID(objectID);
			}

			// Before starting a new instance, commits the one being edited if it has an instance
			// ID or came from the server. If no other instance holds that ID, its values are
			// saved, a server instance left empty is marked deleted, and a non-empty new one is
			// added to the model. If another instance holds the ID, the user can discard the
			// selected row or cancel.
			if (src == newInstance) {
				int selIndex;
				if (txtChangeListner != null) txtChangeListner.disableTextChange();
				if (currentEC2Inst != null) {
					String instanceID = instanceIDField.getText().trim();
					if (!instanceID.isEmpty() ||
										currentEC2Inst.isFromServer()) {
						EC2Instance ec2 = instanceID.isEmpty() ? null :
											ec2TableModel.findEc2ByInstanceID(instanceID);
						if (ec2 == null || (instanceID.isEmpty() && currentEC2Inst.isEmptyInstance()) ||
														objectID.equals(ec2.getObjectID())) {
							saveToEC2Instance(currentEC2Inst);

							if (currentEC2Inst.isFromServer() &&
															currentEC2Inst.isEmptyInstance()) {
								currentEC2Inst.markAsDeleted();
							}
							if (ec2 == null && currentEC2Inst != null && !currentEC2Inst.isEmptyInstance() &&
										!ec2TableModel.containsInstance(currentEC2Inst)) {
								ec2TableModel.add(currentEC2Inst);
							}
						}
						else if (!objectID.equals(ec2.getObjectID())) {
						// another instance in the list already uses this instance ID
							String message = MessageFormat.format
												(GUIResources.getText("label", "EC2 Instance '{0}' has the same Instance ID as '{1}', discard it?"),
														vmNameField.getText().trim(), ec2.getVMName());
							int dialogResult = JOptionPane.showConfirmDialog(ec2ListTable,
									message, DUPLICATE_INSTANCEID_TITLE,
									JOptionPane.YES_NO_OPTION);
							if (dialogResult == JOptionPane.YES_OPTION) {
								// Discards the row currently selected in the table; answering No
								// leaves everything unchanged and abandons the new instance.
								selIndex = ec2ListTable.getSelectedRow();
								ec2TableModel.discardRow(selIndex);
							}
							else {
								return;
							}
						}
					}
				}
				enableEc2InstanceControls(true);
				// The new name is the base name plus the next free number; for example, it is "EC2
				// Instance 3" when "EC2 Instance 2" is the highest. The instance joins the model
				// only when it is saved or committed.
				String newName = ec2TableModel.checkEC2InstName(EC2ListModel.EC2_VMNAME_DEF);
				currentEC2Inst = new EC2Instance(newName, false);
				populateEC2Panel(currentEC2Inst);
				saveInstance.setEnabled(false);
			}
			else if (src == saveInstance) {
				if (currentEC2Inst != null) {
					boolean changed = saveToEC2Instance(currentEC2Inst);
					if (!ec2TableModel.containsInstance(currentEC2Inst)) {
						ec2TableModel.add(currentEC2Inst);
					}
					if (changed) {
						ec2TableModel.onSelectEc2Instance(currentEC2Inst);
						txtChangeListner.setCurrentEc2Instnace(currentEC2Inst);
					}
					else {
						// With no field change, a pending region-only change is withdrawn by
						// calling onRegionChange with empty text.
						if (txtChangeListner != null && txtChangeListner.regionChanged()) {
							txtChangeListner.onRegionChange("");
						}
					}
					int actualWidth =  ec2ListTable.getWidth();
					ec2TableModel.calcColumnWidthsOnSave(currentEC2Inst, Math.max(tableTotalWidth, actualWidth));
				}
			}
			else if (src == deleteInstance) {
				if (ec2ListTable.getSelectedRowCount() > 0) {
					EC2Instance deletedInst = currentEC2Inst;
					int selIndex = ec2ListTable.getSelectedRow();
					ec2TableModel.removeRow(selIndex);
					// Text listening stops before the selection moves, so repopulating the form is
					// not counted as an edit.
					if (txtChangeListner != null) txtChangeListner.disableTextChange();
					if (selIndex > 0) {
						selIndex--;
					}
					else if (ec2TableModel.getRowCount() > 0) {
						selIndex = 0;
					}
					else {
						selIndex = -1;
					}

					if (selIndex >= 0) {
						currentEC2Inst = ec2TableModel.getEc2InstanceAt(selIndex);
						ec2TableModel.onSelectEc2Instance(currentEC2Inst);
					}

					if (ec2TableModel.getRowCount() == 0) {
						populateEC2Panel(null);
						saveInstance.setEnabled(false);
					}
					if (deletedInst != null) {
						int actualWidth =  ec2ListTable.getWidth();
						ec2TableModel.calcColumnWidthsOnRemove(deletedInst,
																Math.max(tableTotalWidth, actualWidth));
					}
				}
			}
			else if (src == regionChoice) {
				String value = (String)regionChoice.getSelectedItem();
				if (txtChangeListner != null) {
					txtChangeListner.onRegionChange(value);
				}
				if (currentEC2Inst != null) {
					currentEC2Inst.setRegion(value);
				}

			}

	}

	/**
	 * The instance ID field follows the same deletability as the delete button.
	 */
	void showEC2Deletable(boolean deletable) {
		deleteInstance.setEnabled(deletable);
		instanceIDField.setEnabled(deletable);

	}
 	/**
 	 * On a settled, non-empty selection, pending edits of the previously edited instance are saved
 	 * if the listener reports changed fields and that instance is not discarded. The form is then
 	 * filled with the newly selected instance. An empty selection disables delete.
 	 */
 	public void valueChanged(ListSelectionEvent e) {
 		if (e.getValueIsAdjusting()) {
 			return;
 		}
		if (ec2ListTable.getSelectedRowCount() > 0) {
			if (!vmNameField.isEnabled()) {
				enableEc2InstanceControls(true);
			}

			boolean deleteButtonSet = false;
			int selIndex = ec2ListTable.getSelectedRow();
			if (selIndex >= 0) {
				EC2ListModel ec2Model = getEc2TableModel();
				if (ec2Model != null) {
					int lastRowToUpdate = -1;
					EC2Instance ec2 = ec2Model.getEc2InstanceAt(selIndex);

					// Compared by identity, so reselecting the same instance skips the save.
					if (currentEC2Inst != null && currentEC2Inst != ec2 && !currentEC2Inst.isDiscarded()) {
						if (txtChangeListner.onSwitchingAway(currentEC2Inst)) {
							String oldName = currentEC2Inst.getVMName();
							String instID = currentEC2Inst.getInstanceID();
							if (saveToEC2Instance(currentEC2Inst)) {
								String newName = currentEC2Inst.getVMName();
								String newInstID = currentEC2Inst.getInstanceID();
								// A changed name or ID (case-insensitive) marks the old row
								// changed; this happens after repopulating so the table shows the
								// saved values.
								if (!oldName.equalsIgnoreCase(newName) || !instID.equalsIgnoreCase(newInstID)) {
									lastRowToUpdate = ec2Model.modelIndexOfEc2Instance(currentEC2Inst);
								}
							}
						}
					}



					if (ec2 != null) {
						populateEC2Panel(ec2);
						showEC2Deletable(ec2.isDeletable());
						deleteButtonSet = true;
					}
					if (lastRowToUpdate >= 0) {
						ec2Model.rowChanged(lastRowToUpdate);
					}
				}
			}
			// Without a model or an instance, delete falls back to enabled while a row is
			// selected.
			if (!deleteButtonSet) {
				deleteInstance.setEnabled(true);
			}
		}
		else {
			deleteInstance.setEnabled(false);
		}
	}


	/**
	 * Commits the edited instance, or discards it when another instance holds its instance ID, and
	 * then wraps the model's changed list in an EC2_INSTANCES element. It returns null when there
	 * is no model or nothing to send. Once a model exists, it is detached from the global list's
	 * change listeners whatever the outcome.
	 */
	private  String createXML() {
		EC2ListModel ec2Model = getEc2TableModel();
		String instanceID;
		if (ec2Model != null) {
		 	if (currentEC2Inst != null) {
				boolean isDiscarded = currentEC2Inst.isDiscarded();
		 		if (!isDiscarded)  {
					instanceID = instanceIDField.getText().trim();
		 			if ( !instanceID.isEmpty() || currentEC2Inst.isFromServer() ) {
		 				String objectID = hiddenObjectID.getText().trim();
						EC2Instance ec2 = ec2Model.findEc2ByInstanceID(instanceID);
						if (ec2 != null && !objectID.equals(ec2.getObjectID())) {
							currentEC2Inst.discardInstance();
							isDiscarded = true;
						}
						else {
							saveToEC2Instance(currentEC2Inst);
						}
					}
		 		}
	 			// A server instance emptied in the form becomes a deletion.
	 			if (currentEC2Inst.isFromServer() &&
				 													currentEC2Inst.isEmptyInstance()) {
					currentEC2Inst.markAsDeleted();
					isDiscarded = true;
				}

				if (!isDiscarded && !currentEC2Inst.isEmptyInstance() &&
								!ec2Model.containsInstance(currentEC2Inst)){
							ec2Model.add(currentEC2Inst);
				}
		 	}
			List<EC2Instance> changes = ec2Model.getChangedList();
			ec2Model.removeAsChangeListener();
			if (changes != null && !changes.isEmpty()) {
				 int tagLen = EC2_INSTANCES.length()+2;
	    		// The capacity allows 300 characters per instance plus both tags; two changes give
	    		// 2 * 17 + 1 + 600 = 635.
	    		StringBuilder xml = new StringBuilder(2*tagLen +1 + 300 * changes.size());
				xml.append('<').append(EC2_INSTANCES).append('>');
				for (EC2Instance ec2 : changes) {
					xml.append(ec2.toXML());
				}
				// The opening tag is exactly tagLen (17) characters, so the closing tag is added
				// only when at least one instance wrote XML.
				if (xml.length() > tagLen) {
					xml.append('<').append('/').append(EC2_INSTANCES).append('>');
					return xml.toString();
				}
			}
		}
		return null;
	}


	/**
	 * Returns a one-entry map from EC2_INSTANCES to the XML, or null when preferences never
	 * arrived or nothing changed. createXML may commit the form and mark instances as coming from
	 * the server.
	 */
	@Override
	public Map<String, Object> getChanges(boolean apply) {
		Map<String, Object> changes = null;
		if (initPrefs != null && initPrefs.size() > 0) {
			String xml = createXML();
			if (xml != null && xml.trim().length() > 0) {
				changes = new HashMap<String, Object>(1, 1.0F);
				changes.put(EC2_INSTANCES, xml);
			}
		}
		return changes;
	}



	@Override
	public void applyChanges() {
	}

	/**
	 * Resets every element of vals to zero; a null or empty array is left alone.
	 */
	private static void initIntValues(int[] vals, int defV) {
		if (vals != null && vals.length > 0) {
			for (int i = 0; i < vals.length; i++) {
				vals[i] = 0;
			}
		}
	}

	/**
	 * Table model whose rows are the entries of the connection's global EC2 instance list, in
	 * order. It tracks the instances first loaded and those changed since, for serialization, and
	 * sizes the table columns from the longest cell texts. It also acts as EC2Instance's
	 * uniqueness verifier and as a change listener of the global list.
	 */
	private static class EC2ListModel extends AbstractTableModel implements EC2Instance.UniquenessVerifier,
																				EC2Instance.Ec2ListChangeListener {

		/**
		 * Column indexes follow the order of COLUMNS.
		 */
		static int COL_VM_NAME = 0;

		static int COL_INSTANCE_ID = 1;

		static int COL_DATE_CREATED = 2;

		static int COL_IPADDRESS = 3;

		static int COL_USAGE = 4;

		private final static String[] COLUMNS = {
				TEXT_INSTANCE_NAME,
				TEXT_INSTANCE_ID,
				GUIResources.getText("column", "Date Created"),
				GUIResources.getText("column", "IP Address"),
				GUIResources.getText("column", "Usage"),
			};

		/**
		 * Base name for generated instance names, followed by a space and a number.
		 */
		public static final String EC2_VMNAME_DEF = "EC2 Instance";
		/**
		 * Instances received at construction. Deletions are queued as changes only for these or
		 * for server-origin instances.
		 */
		private final List<EC2Instance>  initialList = new ArrayList<EC2Instance>();
		private final EC2Instance.GEc2InstanceList	gEc2InstList;
		/**
		 * Instances to serialize; add, removeRow and rowChanged append to it, and getChangedList
		 * completes and prunes it.
		 */
		private final List<EC2Instance>  changedList = new ArrayList<EC2Instance>();

		/**
		 * Upper bound for generated name suffixes. It is static and rises by 10000 when numbering
		 * wraps a second time, so the raise carries over to every model.
		 */
		private static int MAX_NAME_INDEX = 999999;

		final GenericTableList theTable;

		/**
		 * With a non-empty list it syncs the global list to it, records it as initialList and
		 * marks each instance unmodified; with an empty list it only subscribes to changes in the
		 * global list.
		 */
		private EC2ListModel(GenericTableList forTable, List<EC2Instance> instList,
																IMConnection connection) {
			theTable =  forTable;
			gEc2InstList = EC2Instance.getGlobalEc2InstList(connection);
			if (instList != null && instList.size() > 0) {
				gEc2InstList.syncFullUpdate(instList, this);
				initialList.addAll(instList);
				int maxCount = 0;
				for (EC2Instance ec2 : instList) {
					ec2.setNotModified();
					int c = getEndCount(EC2_VMNAME_DEF, ec2.getVMName());
					if (c > maxCount) {
						maxCount = c;
					}
				}

			}
			else {
				gEc2InstList.addChangeListener(this);
			}
		}

		/**
		 * Called by createXML after the changes are gathered.
		 */
		public void removeAsChangeListener() {
			gEc2InstList.clearEc2ListFrom(this);
		}

		/**
		 * Returns the first instance whose name matches exactly, case-sensitive, or null.
		 */
		static EC2Instance getInstanceByName(String vmName,
				 								List<EC2Instance>  instancelist) {
			for (EC2Instance ec2 : instancelist) {
				if (ec2.getVMName().equals(vmName)) {
					return ec2;
				}
			}
			return null;
		}


		/**
		 * Returns the number made by the trailing digits of name. When baseName is shorter than
		 * name and present in it, the scan stops just past its first occurrence. For example,
		 * ("EC2 Instance", "EC2 Instance 12") returns 12, and a name ending in a non-digit returns
		 * 0.
		 */
		static int getEndCount(String baseName, String name) {
			if (name == null || name.isEmpty()) return 0;
			int k = name.length()-1;
			int stopIndex = 0;
			if (baseName != null && baseName.length() > 0 &&
										baseName.length() < name.length()) {
				stopIndex = name.indexOf(baseName);
				if (stopIndex >= 0) {
					stopIndex += baseName.length();
				}
			}
			while (k >= stopIndex && Character.isDigit(name.charAt(k))) k--;
			k++;
			if (k < name.length()) {
				String num = name.substring(k);
				return StringUtils.strToInt32(num, 0);
			}
			return 0;
		}



		/**
		 * Highest suffix among the list's names, never below 1. So once any instance exists, the
		 * first generated name ends in at least 2.
		 */
		static int getStartIndex(final String baseName, List<EC2Instance>  instancelist) {
			int maxCount = 1;

			for (EC2Instance ec2 : instancelist) {
				int endCount = getEndCount(baseName, ec2.getVMName());
				if (endCount > maxCount) {
					maxCount = endCount;
				}
			}
			return maxCount;
		}

		/**
		 * Returns the first free name "baseName N", starting after the largest suffix used by
		 * listed or pending instances; an empty global list starts at 1. Each candidate is checked
		 * against listed names and pending changes. Past MAX_NAME_INDEX the numbering wraps to 1,
		 * and a second wrap raises the limit. Returns "" if the loop ends without a free name.
		 */
		String checkEC2InstName(String baseName) {
			int index = 0;
			if (gEc2InstList.size() == 0) {
				index = 0;
			}
			else {
				int count0 = getStartIndex(baseName, gEc2InstList.nativeList());
				int count1 = getSavableCount(baseName, changedList);
				if (count0 < MAX_NAME_INDEX && count1 < MAX_NAME_INDEX) {
					index = Math.max(count0, count1);
				}
				else if (count0 < MAX_NAME_INDEX) {
					index = count0;
				}
				else if (count1 < MAX_NAME_INDEX) {
					index = count1;
				}
				else {
					index = 0;
				}
			}
			int startedBigCount = 0;
			index++;
			if (index > MAX_NAME_INDEX) {
				index = 1;
				startedBigCount = 1;
			}

			while (index < MAX_NAME_INDEX && startedBigCount <= 2) {
				String tryName = baseName + " " + index;
				EC2Instance ec2 = getInstanceByName(tryName, gEc2InstList.nativeList());
				if (ec2 == null && changedList.size() > 0) {
					ec2 = getSavableOfName(tryName, changedList);
				}
				if (ec2 == null) {
					return tryName;
				}
				else {
					index++;
					if (index > MAX_NAME_INDEX) {
						if (startedBigCount > 0) {
							MAX_NAME_INDEX+=10000;
						}
						startedBigCount++;
					}
				}
			}
			return "";
		}

		/**
		 * Returns true when an instance with this instance ID is present in the global list.
		 */
		@Override
		public boolean isUnique(String instanceID) {
			return findEc2ByInstanceID(instanceID) != null;
		}


		/**
		 * Returns the highest suffix among pending, non-deleted instances whose name contains
		 * baseName and that came from the server and are modified. It also removes deleted
		 * instances that never came from the server, walking backwards so that removals keep the
		 * remaining indexes valid.
		 */
		static int getSavableCount(final String baseName, List<EC2Instance> instList) {
			int maxCount = 0;
			for (int k = instList.size()-1; k >= 0; k--) {
				EC2Instance ec2 = instList.get(k);
				if (!ec2.isDeleted() && ec2.getVMName().indexOf (baseName) >= 0) {
					int endCount = 0;
					if (ec2.isFromServer()) {
						if (ec2.isModified()) {
							endCount = getEndCount(baseName, ec2.getVMName());
						}
					}
					else if (ec2.isDeleted()) {
						endCount = getEndCount(baseName, ec2.getVMName());
					}

					if (endCount > maxCount) {
						maxCount = endCount;
					}
				}
				else if (ec2.isDeleted() && !ec2.isFromServer()) {
					instList.remove(k);
				}
			}
			return maxCount;
		}

		/**
		 * Finds a pending, non-deleted instance with exactly this name that came from the server
		 * and is modified.
		 */
		static EC2Instance getSavableOfName(String name,
				 							List<EC2Instance> instList) {
			for (EC2Instance ec2 : instList) {
				if (!ec2.isDeleted() && ec2.getVMName().equals(name)) {
					if (ec2.isFromServer()) {
						if (ec2.isModified()) {
							return ec2;
						}
					}
					else if (ec2.isDeleted()) {
						return ec2;
					}
				}
			}
			return null;
		}

		/**
		 * Converts the table's selected view row to a model row; returns null when nothing is
		 * selected.
		 */
		public final EC2Instance getSelectedInstance() {
			int currentSel = theTable.getSelectedRow();
			if (currentSel >= 0) {
				return getEc2InstanceAt(currentSel);
			}
			return null;
		}


		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		/**
		 * Rows outside the global list give empty text, and rowIndex is a model index.
		 */
		public Object getValueAt(int rowIndex, int colIndex) {
			if (rowIndex < 0 || rowIndex >= gEc2InstList.size()) return "";

			EC2Instance inst = gEc2InstList.get(rowIndex);
			return getColumnText(inst, colIndex);

		}

		/**
		 * Usage shows "In Use" for instances that are not deletable; a null instance or an unknown
		 * column gives empty text.
		 */
		private static String getColumnText(EC2Instance ec2, int colIndex) {
			if (ec2 != null) {
				if (colIndex == COL_VM_NAME) {
					return ec2.getVMName();
				}
				if (colIndex == COL_INSTANCE_ID) {
					return ec2.getInstanceID();
				}
				if (colIndex == COL_DATE_CREATED) {
					return ec2.getCreationTime();
				}
				if (colIndex == COL_IPADDRESS) {
					return ec2.getIPAddress();
				}
				if (colIndex == COL_USAGE) {
					return ec2.isDeletable() ? "" : "In Use";
				}
			}
			return "";
		}

		public int getRowCount() {
			return gEc2InstList.size();
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		/**
		 * Takes a view row and converts it to a model row, so the lookup still holds when the view
		 * is sorted.
		 */
		public EC2Instance getEc2InstanceAt(final int viewRowIndex) {
			if (getRowCount() > viewRowIndex) {
				int rowInModel = theTable.convertRowIndexToModel(viewRowIndex);
				return gEc2InstList.get(rowInModel);
			}
			return null;
		}

		/**
		 * Removes the row from the global list and marks it deleted. The deletion is queued for
		 * sending only if the instance was among those first loaded and is not already queued.
		 */
		public void removeRow(final int viewRowIndex) {
			if (viewRowIndex < 0 || viewRowIndex >= gEc2InstList.size()) return;
			int rowInModel = theTable.convertRowIndexToModel(viewRowIndex);
			EC2Instance ec2Inst = gEc2InstList.remove(rowInModel, this);
			if (ec2Inst != null) {
				ec2Inst.markAsDeleted();
				if (initialList.contains(ec2Inst) && !changedList.contains(ec2Inst)) {
					changedList.add(ec2Inst);
				}
				fireTableRowsDeleted(rowInModel, rowInModel);
			}
		}


		/**
		 * Like removeRow, except the instance is dropped from the pending changes instead of being
		 * queued as a deletion.
		 */
		public void discardRow(final int viewRowIndex) {
			if (viewRowIndex < 0 || viewRowIndex >= gEc2InstList.size()) return;
			int rowInModel = theTable.convertRowIndexToModel(viewRowIndex);
			EC2Instance ec2Inst = gEc2InstList.remove(rowInModel, this);
			if (ec2Inst != null) {
				ec2Inst.markAsDeleted();
				if (changedList.contains(ec2Inst)) {
					changedList.remove(ec2Inst);
				}
				fireTableRowsDeleted(rowInModel, rowInModel);
			}
		}


		/**
		 * Moves the selection to the instance when it is not already selected, which fires
		 * valueChanged, and repaints its row.
		 */
		public void onSelectEc2Instance(EC2Instance ec2 ) {
			int modelIndex = modelIndexOfEc2Instance(ec2);
			if (modelIndex >= 0) {
				int currentSel = theTable.getSelectedRow();
				int viewIndex = theTable.convertRowIndexToView(modelIndex);
				if (viewIndex != currentSel)  {
					theTable.getSelectionModel().setSelectionInterval(viewIndex, viewIndex);
				}
				tableRowUpdated(modelIndex);
			}
		}






		public int indexOfEc2ByObjectID(String objectID) {
			return gEc2InstList.indexOfEc2ByObjectID(objectID);
		}

		public EC2Instance ec2InstanceOfObjectID(String objectID) {
			int index = gEc2InstList.indexOfEc2ByObjectID(objectID);
			return (index >= 0) ? gEc2InstList.get(index) : null;
		}

		public EC2Instance ec2InstanceOfName(String vmName) {
			int index = gEc2InstList.indexOfEc2ByName(vmName);
			return (index >= 0) ? gEc2InstList.get(index)  : null;
		}

		public EC2Instance findEc2ByInstanceID(String instanceID) {
			return gEc2InstList.findInstance(instanceID);
		}

		/**
		 * Identity check: an instance whose object ID maps to a different object in the list does
		 * not count as contained.
		 */
		public boolean containsInstance(EC2Instance ec2Inst) {
			return ec2Inst != null && ec2InstanceOfObjectID(ec2Inst.getObjectID()) == ec2Inst;
		}

		/**
		 * Adds an instance with a non-empty instance ID unless its object ID is already listed,
		 * queues it as changed and fires an insert. Returns the new or existing model index, or -1
		 * when the instance ID is null or empty.
		 */
		public int add (EC2Instance ec2Inst) {
			int modelidx;

			String instId = ec2Inst.getInstanceID();
			if (instId == null || instId.isEmpty()) return -1;


			modelidx = indexOfEc2ByObjectID(ec2Inst.getObjectID());
			if (modelidx < 0) {
				gEc2InstList.add(ec2Inst, this);
				if (!changedList.contains(ec2Inst)) {
					changedList.add(ec2Inst);
				}
				modelidx = indexOfEc2ByObjectID(ec2Inst.getObjectID());
				fireTableRowsInserted(modelidx, modelidx);
			}
			return modelidx;
		}



		/**
		 * Queues the row's instance as changed (a deleted one only if it was first loaded or came
		 * from the server) and repaints the row; rows outside the list are ignored.
		 */
		private void rowChanged(final int rowInModel) {

			if (rowInModel < 0 || rowInModel >= gEc2InstList.size()) return;

			EC2Instance inst = gEc2InstList.get(rowInModel);
			if (inst != null) {
				if (inst.isDeleted()) {
					if ((initialList.contains(inst) || inst.isFromServer()) && !changedList.contains(inst)) {
						changedList.add(inst);
					}
				}
				else {
					if (!changedList.contains(inst)) {
						changedList.add(inst);
					}
				}
				fireTableRowsUpdated(rowInModel, rowInModel);
			}
		}

		public int modelIndexOfEc2Instance(EC2Instance ec2Inst) {
			if (ec2Inst != null  && gEc2InstList != null && gEc2InstList.size() > 0) {
				return gEc2InstList.indexOfEc2(ec2Inst);
			}
			return -1;
		}

		public void	tableRowUpdated(int rowInModel) {
			if (rowInModel < 0  || rowInModel >= gEc2InstList.size()) return;

			fireTableRowsUpdated(rowInModel, rowInModel);
		}

		/**
		 * First queues modified or deleted instances not yet queued; deleted ones are queued only
		 * if they came from the server or were first loaded. It then prunes backwards: discarded
		 * and empty live instances drop out, and entries that are neither initial nor live and
		 * savable drop out too. Kept instances not yet from the server are marked as from the
		 * server and rechecked.
		 */
		private List<EC2Instance> getChangedList() {
			if (gEc2InstList != null && gEc2InstList.size() > 0) {
				for (EC2Instance ec2 : gEc2InstList.nativeList()) {
					if (ec2.isModified() || ec2.isDeleted()) {
						if (changedList.contains(ec2)) {
							continue;
						}
						if (!ec2.isDeleted()) {
							changedList.add(ec2);
						}
						else if (ec2.isFromServer() || initialList.contains(ec2)) {
							changedList.add(ec2);
						}
					}
				}
			}
			for (int k = changedList.size()-1; k >= 0; k--) {
				EC2Instance ec2 = changedList.get(k);
				if (ec2.isDiscarded()) {
					changedList.remove(k);
				}
				else if (initialList.contains(ec2) || (!ec2.isDeleted() && ec2.isInstanceSavable())) {
					if (ec2.isEmptyInstance() && !ec2.isDeleted()) {
						changedList.remove(k);
					}
					else if (!ec2.isFromServer()) {
						ec2.markFromServer();
						gEc2InstList.checkModified(ec2, this);
					}
				}
				else {
					changedList.remove(k);
				}
			}


			return changedList;
		}

		/**
		 * Listener callback from the global list. Unknown instances are appended straight to its
		 * native list with an insert event; for known ones an update fires only when the listed
		 * copy differs in essential fields.
		 */
		@Override
		public void itemsAdded(List<EC2Instance> addedItems) {
			if (addedItems != null && addedItems.size() > 0) {
				for (EC2Instance ec2 : addedItems) {
					 int row = gEc2InstList.indexOfEc2(ec2);
					 if (row < 0) {
						 gEc2InstList.nativeList().add(ec2);
						 row = gEc2InstList.nativeList().size()-1;
						 fireTableRowsInserted(row, row);
					 }
					 else {
						 EC2Instance local = gEc2InstList.get(row);
						 if (local != null && !local.essentiallyEquals(ec2)) {
							 fireTableRowsUpdated(row, row);
						 }
					 }
				}
			}
		}


		/**
		 * Reacts only to EC2_MODIFIED events, by queueing and repainting the instance's row.
		 */
		@Override
		public void itemChanged(EC2Instance ec2, String event) {
			int row;
			if (ec2 != null && event.equals(EC2Instance.EC2_MODIFIED)) {
				row = gEc2InstList.indexOfEc2(ec2);
				if (row >= 0) {
					rowChanged(row);
				}
			}
		}


		/**
		 * Per-column sample texts that set the minimum measured width; cell texts with fewer
		 * characters than the sample never replace it.
		 */
		static final String[] sampleColumns = {
			"EC2 Instance 99999",
			"i-0bf66b54b0e9bc694W",
			"12/04/2021 02:45:07.999I",
			"255.255.255.255I",
			"In UseW" };
		/**
		 * Pixels added after measured text; MAX caps the padding that updateLongestTexts spreads
		 * over columns.
		 */
		static final int PADDED_WIDTH_MIN = 4;
		static final int PADDED_WIDTH_MAX = 20;
		/**
		 * Static, so the longest texts found by one model persist into later models; they start as
		 * the samples.
		 */
		static final String[] longestColnTexts =
		{
			sampleColumns[0],
			sampleColumns[1],
			sampleColumns[2],
			sampleColumns[3],
			sampleColumns[4] };
		/**
		 * Measured pixel width of each column's longest text.
		 */
		final int[] longTextWidths = { 0, 0, 0, 0, 0 };

		/**
		 * Target widths from updateLongestTexts; an entry of zero or less leaves that column
		 * alone.
		 */
		final int[] changedColWidths = { -1, -1, -1, -1, -1 };

		/**
		 * Width the columns were last fitted to; initializeColumnWidths skips refits within 5
		 * pixels of it.
		 */
		int		lastUsedTableWidth = 0;






		/**
		 * Gives each column the width of its longest text plus an equal share of the leftover
		 * width, and the first remainder columns one extra pixel. For example, 600 against texts
		 * totalling 487 leaves 113: padding 22 and remain 3, so three columns get 23 and two get
		 * 22. A shortfall of 12 gives padding -3 and remain 3.
		 */
		public void initializeColumnWidths(int tableMinWidth) {

			if (Math.abs(lastUsedTableWidth - tableMinWidth) <= 5) return;
			lastUsedTableWidth = tableMinWidth;

			EC2Instance	ec2;
			initIntValues(longTextWidths, 0);
			initIntValues(changedColWidths, 0);
			int width;

			Font font = theTable.getFont();
			List<EC2Instance>   ec2List = gEc2InstList.nativeList();
			int totalUsedWidth = 0;
			for (int colIndex = 0; colIndex < sampleColumns.length; colIndex++) {

				String longestText = "";

				for (int k = 0; k < ec2List.size(); k++) {
					ec2 = ec2List.get(k);
					String text = getColumnText(ec2, colIndex);
					int textLen = (text != null) ? text.length() : 0;
					if (textLen >= sampleColumns[colIndex].length()) {
						if (textLen > longestText.length()) {
							longestText = text;
						}
					}
				}

				if ( longestText == null || longestText.isEmpty()) {
					longTextWidths[colIndex] = GraphicsUtilities.getTextWidth(
							sampleColumns[colIndex], font);
				}
				else {
					longestColnTexts[colIndex] = longestText;
					longTextWidths[colIndex] = GraphicsUtilities.getTextWidth(longestText, font);
				}
				changedColWidths[colIndex] = longTextWidths[colIndex];
				totalUsedWidth += longTextWidths[colIndex];
			}

			int widthDiff =  (tableMinWidth- totalUsedWidth);
			int padding = widthDiff / sampleColumns.length;
			int remain = (widthDiff > 0) ?  (widthDiff % sampleColumns.length) : 0;
			if (padding < 0) {
				int remModule = (-widthDiff) % sampleColumns.length;
				if (remModule != 0) {
					padding--;
				}
				int newUsed = totalUsedWidth + padding*sampleColumns.length;
				if (newUsed < tableMinWidth) {
					remain = tableMinWidth - newUsed;
				}
			}

			TableColumnModel colnModel = theTable.getColumnModel();

			for (int colIndex = 0; colIndex < sampleColumns.length; colIndex++) {
				TableColumn tcolumn = theTable.getColumnModel().getColumn(colIndex);
				if (tcolumn != null) {
					width = changedColWidths[colIndex] + padding;
					if (remain > 0) {
						width++;
						remain--;
					}
					// A column may range from a third of its width to four thirds; a width of 120
					// allows 40 to 160.
					int th3rdW = width/3;
					tcolumn.setMaxWidth(width+th3rdW);
					tcolumn.setMinWidth(th3rdW);
					tcolumn.setPreferredWidth(width);
					tcolumn.setWidth(width);
				}
			}

		}

		/**
		 * Spreads a new table width over the columns using the stored longest-text widths. Width
		 * changes smaller than the column count, measured against lastUsedTableWidth, are ignored.
		 * Padding is added only when the width exceeds the text total, so a narrower table keeps
		 * the bare text widths.
		 */
		public void resizeTableColumns(int tablInitWidth) {

			if (Math.abs(lastUsedTableWidth - tablInitWidth) < sampleColumns.length) return;



			int usedWidth, width, colIndex, columnCount, remain, padded, widthDiff;

			TableColumnModel colnModel = theTable.getColumnModel();
			if (colnModel == null) {
				return;
			}

			Font font = theTable.getFont();
			TableColumn tcolumn;
			columnCount = Math.min(colnModel.getColumnCount(), sampleColumns.length);
			if (columnCount <= 0) {
				return;
			}

			padded = 0;
			usedWidth = 0;
			remain = 0;
			for (colIndex = 0; colIndex < columnCount; colIndex++) {
				// When the first column has no stored width, every column is measured from its
				// sample.
				if (longTextWidths[0] == 0) {
					width = GraphicsUtilities.getTextWidth(sampleColumns[colIndex], font);
					longTextWidths[colIndex] = width;
				}
				usedWidth += longTextWidths[colIndex];
			}
			widthDiff = tablInitWidth - usedWidth;
			if (usedWidth < tablInitWidth) {
				padded = widthDiff / columnCount;
			}

			if (widthDiff > 0) {
				remain = widthDiff % columnCount;
			}

			for (colIndex = 0; colIndex < columnCount; colIndex++) {
				tcolumn = colnModel.getColumn(colIndex);
				if (tcolumn != null) {
					width = longTextWidths[colIndex] + padded;
					if (remain > 0) {
						width++;
						remain--;
					}
					int th3rdW = width/3;
					tcolumn.setMaxWidth(width+th3rdW);
					tcolumn.setMinWidth(th3rdW);
					tcolumn.setPreferredWidth(width);
					tcolumn.setWidth(width);
				}
			}

	}

		  /**
		   * For each column where ec2's text is at least as long as the current longest, a new
		   * longest is chosen. When adding, ec2's text becomes the new longest if it differs. When
		   * removing, the longest text among the other instances becomes the new longest, or the
		   * sample if there is none. A column whose width must grow (on add) or may shrink (on
		   * remove) gets a target in neededWidths. Returns whether any column got a target.
		   */
		  boolean updateLongestTexts(EC2Instance ec2, boolean addingEc2,
				 								int tableMinWidth, int[] neededWidths) {
			EC2Instance local;
			String newLongest = "";
			TableColumn tcolumn;
			String text;
			int totalUsedWidth = 0;

			int changedCount = 0;
			String currText;
			int addedWidth = 0;
			initIntValues(neededWidths, -1);
			List<EC2Instance>   ec2List = gEc2InstList.nativeList();
			Font font = theTable.getFont();
			for (int colIndex = 0; colIndex < sampleColumns.length; colIndex++) {
				tcolumn = theTable.getColumnModel().getColumn(colIndex);

				currText = getColumnText(ec2, colIndex);
				if (currText != null && currText.length() >= longestColnTexts[colIndex].length()) {
					newLongest = "";
					if (addingEc2 && !currText.equals(longestColnTexts[colIndex])) {
						newLongest = currText;
					}
					else if (!addingEc2) {
						for (int k = 0; k < ec2List.size(); k++) {
							local = ec2List.get(k);
							if (local != ec2) {
								text = getColumnText(local, colIndex);
								if (newLongest.length() < text.length()) {
									newLongest = text;
								}
							}
						}
						if (newLongest.isEmpty()) {
							newLongest = sampleColumns[colIndex];
						}
					}

					if ( !newLongest.isEmpty() && !newLongest.equals(longestColnTexts[colIndex])) {
						longestColnTexts[colIndex] = newLongest;
						// The stored width already includes PADDED_WIDTH_MIN and the target adds
						// it again, so a 100-pixel text targets 108.
						longTextWidths[colIndex] = GraphicsUtilities.getTextWidth(newLongest, font) + PADDED_WIDTH_MIN;
						if ( (addingEc2 && (tcolumn.getWidth() < longTextWidths[colIndex]))
								|| (!addingEc2 && (tcolumn.getWidth() > longTextWidths[colIndex]))
								) {
							neededWidths[colIndex] = longTextWidths[colIndex]+PADDED_WIDTH_MIN;
							addedWidth += neededWidths[colIndex] - tcolumn.getWidth();
							totalUsedWidth += neededWidths[colIndex];
							changedCount++;
						}
					}
				}
				// Columns without a target count at their current width.
				if (neededWidths[colIndex] <= 0) {
					if (tcolumn != null) {
						totalUsedWidth += tcolumn.getWidth();
					}
				}
			}

			// When the growth needed exceeds the free room, columns wider than their text plus
			// PADDED_WIDTH_MIN give up the excess until enough is freed.
			if (changedCount > 0) {
				if (addedWidth > 0 && (tableMinWidth - totalUsedWidth) < addedWidth) {
					int remain = Math.max(0, tableMinWidth - totalUsedWidth);
					int colWidth, width, reduced;
					for (int colIndex = 0; colIndex < sampleColumns.length && remain < addedWidth; colIndex++) {
						if (neededWidths[colIndex] <= 0) {
							tcolumn = theTable.getColumnModel().getColumn(colIndex);
							colWidth = tcolumn.getWidth();
							width = longTextWidths[colIndex] + PADDED_WIDTH_MIN;
							if (colWidth > width) {
								reduced = colWidth - width ;
								remain += reduced;
								neededWidths[colIndex] = width;
								totalUsedWidth -= reduced;
								changedCount++;
							}
							else {
								totalUsedWidth += colWidth;
							}
						}
					}
				}
				// Leftover width goes to the changed columns in equal shares of at most 20 pixels,
				// and on removal the untouched columns share the rest, also capped at 20. For
				// example, 50 pixels over 2 changed columns gives 20 each, and the remaining 10
				// over 3 others gives 3 each.
				if (totalUsedWidth + changedCount <= tableMinWidth) {
					int remain = tableMinWidth - totalUsedWidth;
					int paddingForChanged = Math.min(remain/changedCount, PADDED_WIDTH_MAX);

					int paddingForOther = 0;
					if (changedCount < sampleColumns.length && !addingEc2) {
						paddingForOther = Math.min((remain -
										(changedCount * paddingForChanged))/(sampleColumns.length - changedCount),
																				PADDED_WIDTH_MAX);
					}

					for (int colIndex = 0; colIndex < sampleColumns.length; colIndex++) {
						if (neededWidths[colIndex] > 0) {
							neededWidths[colIndex] += paddingForChanged;
						}
						else {
							if (!addingEc2) {
								if (paddingForOther > 0) {
									tcolumn = theTable.getColumnModel().getColumn(colIndex);
									neededWidths[colIndex] = tcolumn.getWidth() + paddingForOther;
								}
							}
						}
					}
				}
			}
			return  (changedCount > 0);

		}
		// if changed, save into changedColWidths[]
		public void calcColumnWidthsOnSave(EC2Instance ec2, int tableMinWidth) {
			boolean addingEC2Row = true;
			resizeColumnWidths(ec2, tableMinWidth, true);
		}

		public void calcColumnWidthsOnRemove(EC2Instance ec2, int tableMinWidth) {
			boolean addingEC2Row = false;
			resizeColumnWidths(ec2, tableMinWidth, false);
		}


		/**
		 * Applies the targets from updateLongestTexts: each column whose target differs from its
		 * width is fixed at that width as both preferred and maximum, with its text width as the
		 * minimum. Then all rows are repainted and the table is revalidated.
		 */
		private void resizeColumnWidths(EC2Instance ec2, int tableMinWidth,  boolean addingEC2Row) {


			if (ec2 == null) {
				return;
			}

			if (updateLongestTexts(ec2, addingEC2Row, tableMinWidth, changedColWidths)) {

				TableColumn tcolumn;
				boolean columnChanged = false;
				int newWidth;

				for (int colIndex = 0; colIndex < sampleColumns.length; colIndex++) {
					if (changedColWidths[colIndex] > 0) {
						tcolumn = theTable.getColumnModel().getColumn(colIndex);
						if (tcolumn != null) {
							if (changedColWidths[colIndex] != tcolumn.getWidth()) {
								newWidth = changedColWidths[colIndex];
								tcolumn.setPreferredWidth(newWidth);
								tcolumn.setMaxWidth(newWidth);
								tcolumn.setWidth(newWidth);
								tcolumn.setMinWidth(longTextWidths[colIndex]);
								columnChanged = true;
							}
						}
					}
				}
				if (columnChanged) {
					if (getRowCount() > 0) {
						fireTableRowsUpdated(0, getRowCount()-1);
					}
					theTable.revalidate();
				}
			}
		}
	}



	private static final String SAMPLE_LONG_TEXT;
	private static final String SAMPLE_CANTBE_EMPTY;

	static {

		// Static initializers run in textual order, so REGIONS_List and the label constants
		// already exist here.
		REGIONS_List.add("us-east-1");
        REGIONS_List.add("us-west-1");
        REGIONS_List.add("ap-southeast-2");
        REGIONS_List.add("ap-northeast-1");
        REGIONS_List.add("ca-central-1");

        // The sample messages use 999 as the length; the instance ID error label starts out
        // holding the too-long sample.
        SAMPLE_LONG_TEXT = MessageFormat.format(GUIResources.getText("label",
				"Text too long (need <={0}, got {1})."), FILED_TEXT_MAXLEN, 999);

        SAMPLE_CANTBE_EMPTY =  MessageFormat.format(GUIResources.getText("label",
				"{0} can't be empty."), TEXT_INSTANCE_ACCSECRET);
    }



	/**
	 * Groups of four: key, text field, error label, display name. The group index is 0 for
	 * instance ID, 1 for name, 2 for access key and 3 for secret, and only groups 0 and 1 are
	 * checked for duplicates. The referenced fields are declared earlier, so they are already set
	 * when this array is built.
	 */
	private final Object[] sizeLimitedFields = {
			"instid", instanceIDField, errorMsgForID, TEXT_INSTANCE_ID,
			"name", vmNameField, errorMsgForName, TEXT_INSTANCE_NAME,
			"key", accessKeyIDField, errorMsgForKey, TEXT_INSTANCE_ACCKEY,
			"secret", secretAccessKeyField, errorMsgForSecret, TEXT_INSTANCE_ACCSECRET,
			 };

	/**
	 * Returns the group index for a key; for example, "key" sits at position 8 and gives 2.
	 * Unknown keys such as "region" give -1.
	 */
	private int indexOfCheckedField(String fieldName) {
		for (int k = 0; k < sizeLimitedFields.length; k+=4) {
			if (fieldName.equals(sizeLimitedFields[k].toString()))  {
				return k/4;
			}
		}
		return -1;
	}

	/**
	 * Document listener on the four text fields. It keeps one cloned snapshot per edited instance
	 * and records which fields differ. Invalid fields get a red border and a message, and save is
	 * enabled only when every check passes. setCurrentEc2Instnace attaches it and
	 * disableTextChange detaches it.
	 */
	class TextChangeListner implements DocumentListener {

		private final JComponent notifiedComp;
		/**
		 * Border of the instance ID field at creation; it is restored on any field that passes its
		 * check.
		 */
		private final Border normalBorder;


		/**
		 * Snapshot compared with field text. Each differing edit is copied into it, so later
		 * comparisons are against the previous text rather than the loaded value.
		 */
		private  EC2Instance clonedEc2 = null;
		private  boolean   disableChange = true;
		/**
		 * Field keys ("name", "instid", "key", "secret", "region") whose latest check found a
		 * change.
		 */
		private  List<String> changedFileds = new ArrayList<String>();
		/**
		 * One snapshot per instance, reused and refreshed when that instance is selected again.
		 */
		private  Map<EC2Instance, EC2Instance> clonedMap = new HashMap<EC2Instance, EC2Instance>();
		private  Border redBorder = BorderFactory.createLineBorder(Color.RED);
		/**
		 * Result of each group's last check: 0 passes, 1 empty or too long, 2 duplicate.
		 */
		private  int[] changedFields = { 0, 0, 0, 0  };
		/**
		 * Key of the last edit checked by checkFieldChange; an identical field, old-text and
		 * new-text triple is skipped.
		 */
		private  String   last_action = "";

		TextChangeListner(JComponent _notifiedComp) {
			notifiedComp = _notifiedComp;
			normalBorder = instanceIDField.getBorder();
		}



		/**
		 * Detaches from all four documents and drops the current snapshot, so programmatic text
		 * changes are ignored.
		 */
		void disableTextChange() {
			disableChange = true;
			clonedEc2 = null;
			vmNameField.getDocument().removeDocumentListener(this);
			instanceIDField.getDocument().removeDocumentListener(this);
			accessKeyIDField.getDocument().removeDocumentListener(this);
			secretAccessKeyField.getDocument().removeDocumentListener(this);
		}

		/**
		 * Returns true when the instance's snapshot is the active one and fields changed; it
		 * clears the change list, so a second call returns false.
		 */
		boolean onSwitchingAway(EC2Instance ec2) {
			boolean changed = false;
			if (ec2 != null && clonedMap.containsKey(ec2)) {
				EC2Instance cloned = clonedMap.get(ec2);
				if (cloned == clonedEc2 && changedFileds.size() > 0) {
					changed = true;
					changedFileds.clear();
				}
			}
			return changed;
		}

		/**
		 * Adds this listener only if it is not already registered, so repeated
		 * setCurrentEc2Instnace calls do not multiply events; documents that are not an
		 * AbstractDocument get no listener.
		 */
		private void checkDocumentListener(Document doc) {
			if (doc != null && doc instanceof AbstractDocument) {
				AbstractDocument  absDoc = (AbstractDocument)doc;
				DocumentListener[] listenrers = absDoc.getDocumentListeners();
				if (listenrers == null || listenrers.length == 0) {
					doc.addDocumentListener(this);
				}
				else {
					boolean found = false;
					for (int k = 0; k < listenrers.length && !found; k++) {
						if (listenrers[k] == this) {
							found = true;
						}
					}
					if (!found) {
						doc.addDocumentListener(this);
					}
				}
			}
		}

		/**
		 * Makes ec2 the compared instance, cloning it on first sight or refreshing its stored
		 * clone from it. It then clears changes, disables save, enables the form, reattaches
		 * listening and runs an initial check that may enable New but never Save.
		 */
		void setCurrentEc2Instnace(EC2Instance ec2) {
			if (!clonedMap.containsKey(ec2)) {
				clonedEc2 = (EC2Instance)ec2.clone();
				clonedMap.put(ec2, clonedEc2);
			}
			else {
				clonedEc2 = clonedMap.get(ec2);
				clonedEc2.copyEssentialFields(ec2);
			}
			changedFileds.clear();
			notifiedComp.setEnabled(false);

			if (!vmNameField.isEnabled()) {
				enableEc2InstanceControls(true);
			}

			disableChange = false;
			checkDocumentListener(vmNameField.getDocument());
			checkDocumentListener(instanceIDField.getDocument());
			checkDocumentListener(accessKeyIDField.getDocument());
			checkDocumentListener(secretAccessKeyField.getDocument());
			boolean initialSetting = true;
			checkCanSave(sizeLimitedFields[0].toString(), initialSetting);

		}

		/**
		 * Empty text withdraws a pending region change; otherwise, while listening, the region is
		 * compared with the snapshot's.
		 */
		void onRegionChange(String newText) {

			if (newText == null || newText.isEmpty()) {
				if (changedFileds.size() > 0 && changedFileds.contains("region")) {
					changedFileds.remove("region");
				}
				updateNotifiedComp("region");
				return;
			}
			if (clonedEc2 != null && !disableChange) {
				String oldText = clonedEc2.getRegion();
				checkFieldChange(oldText, newText, "region");
				updateNotifiedComp("region");
			}
		}

		boolean regionChanged() {
			return (changedFileds.size() > 0 && changedFileds.contains("region"));
		}

		/**
		 * Maps the changed document to its field key and compares the trimmed text with the
		 * snapshot. When the text is empty or different it runs checkFieldChange, copies a
		 * differing text into the snapshot and returns the key; otherwise it returns "". Requires
		 * a non-null snapshot.
		 */
		private String checkFieldDoc(Document field) {
			String newText = "";
			String oldText = "";
			String fieldName = "";

			if (vmNameField != null && field == vmNameField.getDocument()) {
				newText = vmNameField.getText().trim();
				oldText = clonedEc2.getVMName();
				fieldName = "name";
			}
			else if (instanceIDField != null && field == instanceIDField.getDocument()) {
				newText = instanceIDField.getText().trim();
				oldText = clonedEc2.getInstanceID();
				fieldName = "instid";
			}
			else if (accessKeyIDField != null && field == accessKeyIDField.getDocument()) {
				newText = accessKeyIDField.getText().trim();
				oldText = clonedEc2.getAccessKey();
				fieldName = "key";
			}
			else if (secretAccessKeyField != null && field == secretAccessKeyField.getDocument()) {
				newText = secretAccessKeyField.getText().trim();
				oldText = clonedEc2.getAccessSecret();
				fieldName = "secret";
			}
			String   changedField = "";

			if ((!fieldName.isEmpty()) && (newText.isEmpty() || !newText.equals(oldText))) {
				checkFieldChange(oldText, newText, fieldName);
				if (!oldText.equals(newText)) {
					setClonedInstValue(fieldName, newText);
				}
				changedField = fieldName;
			}
			return changedField;
		}

		private void onDocChange(DocumentEvent e) {

			if (clonedEc2 != null && !disableChange) {
				String changingField = checkFieldDoc(e.getDocument());
				if (changingField != null && !changingField.isEmpty()) {
					updateNotifiedComp(changingField);
				}
			}
		}



		/**
		 * Only the four text fields are handled; region changes never touch the snapshot here.
		 */
		void setClonedInstValue(String fieldName, String newText) {
			if (fieldName.equals("name")) {
				clonedEc2.setVMName(newText);
			}
			else if (fieldName.equals("instid")) {
				clonedEc2.setInstanceID(newText);
			}
			else if (fieldName.equals("key")) {
				clonedEc2.setAccessKey(newText);
			}
			else if (fieldName.equals("secret")) {
				clonedEc2.setAccessSecret(newText);
			}
		}

		/**
		 * Instances this listener discarded because an edit made them invalid; a later passing
		 * edit restores them.
		 */
		private  List<EC2Instance> locallyDiscardedEc2s = new ArrayList<EC2Instance>();

		/**
		 * Checks one edit. An edit is invalid when it is empty, too long, or, for ID and name, a
		 * value already held by a different object ID. An invalid edit discards the current
		 * instance, drops its snapshot, disables Save and New, and shows a red border and a
		 * message. A valid edit restores a local discard and adds the field to changedFileds or
		 * removes it.
		 */
		private void checkFieldChange(String oldText,  String newText, String fieldName) {
		// called by onRegionChange() and checkFieldDoc()
			String action = fieldName + "_" + oldText + "#" + newText;
			if (action.equals(last_action)) return;

			int k;
			EC2Instance ec2 = null;
			// Empty and overlong texts always count as changed so they get checked; otherwise a
			// case-only difference counts as unchanged, as with "Web" and "web".
			boolean textChanged = (newText.isEmpty() || newText.length() > FILED_TEXT_MAXLEN || !oldText.equalsIgnoreCase(newText));
			if (textChanged && (k = indexOfCheckedField(fieldName)) >= 0 &&
					currentEC2Inst != null ) {
				EC2ListModel ec2TableModel = getEc2TableModel();
				String objectID = hiddenObjectID.getText();
				if (k <= 1) {
					ec2 = (k == 0) ? ec2TableModel.findEc2ByInstanceID(newText)
								: ec2TableModel.ec2InstanceOfName(newText);
				}
				last_action = action;
				if (newText.isEmpty() || newText.length() > FILED_TEXT_MAXLEN ||
						(ec2 != null && !ec2.getObjectID().equals(objectID))) {
					// Nothing is discarded when the duplicate found is the current instance
					// itself.
					if (currentEC2Inst == ec2 || currentEC2Inst == null)  {
					// do nothing
					}
					else {
						if (!currentEC2Inst.isDiscarded()) {
							currentEC2Inst.discardInstance();
							if (!locallyDiscardedEc2s.contains(currentEC2Inst)) {
								locallyDiscardedEc2s.add(currentEC2Inst);
							}
						}
						if (clonedMap.containsKey(currentEC2Inst)) {
							clonedMap.remove(currentEC2Inst);
						}
						saveInstance.setEnabled(false);
					if (ec2 != null) {
							if (deleteInstance.isEnabled() != ec2.isDeletable()) {
								deleteInstance.setEnabled(ec2.isDeletable());
							}
						}
					}
					// The error display uses the group's field and label, and the change list is
					// cleared.
					int fIndex = k*4;
					JTextField txtfield = (JTextField)sizeLimitedFields[fIndex+1];
					JLabel errMsgLabel = (JLabel)sizeLimitedFields[fIndex+2];
					changedFileds.clear();
					Border border = txtfield.getBorder();
    				if (border == null || border != redBorder) {
    					txtfield.setBorder(redBorder);
    				}

					String message = "";
					if (newText.length() > FILED_TEXT_MAXLEN) {
						message = MessageFormat.format(GUIResources.getText("label",
						"Text too long (need <={0}, got {1})."), FILED_TEXT_MAXLEN, newText.length());
					}
					else if (newText.length() > 0) {
						message = MessageFormat.format(GUIResources.getText("label", "Duplicate: {0}."), newText);
						if (!oldText.equalsIgnoreCase(newText)) {
							setClonedInstValue(fieldName, newText);
						}
					}
					else if (newText.isEmpty()) {
						message = MessageFormat.format(GUIResources.getText("label",
								"{0} can't be empty."), sizeLimitedFields[fIndex+3].toString());
						if (!oldText.equalsIgnoreCase(newText)) {
							setClonedInstValue(fieldName, newText);
						}
					}
					errMsgLabel.setVisible(true);
					errMsgLabel.setText(message);
					newInstance.setEnabled(false);
					return;
				}
			}

			if (locallyDiscardedEc2s.size() > 0 && locallyDiscardedEc2s.contains(currentEC2Inst)) {
				locallyDiscardedEc2s.remove(currentEC2Inst);
				currentEC2Inst.unDiscard();
			}

			if (textChanged) {
				if (changedFileds.indexOf(fieldName) < 0) {
					changedFileds.add(fieldName);
				}
			}
			else if (changedFileds.indexOf(fieldName) >= 0) {
				changedFileds.remove(fieldName);
			}

		}

		/**
		 * Checks group k's current trimmed text. Empty or too long scores 1, and an ID or name
		 * held by a different object ID scores 2. A passing field gets its normal border back and
		 * its message hidden; failing fields are marked by checkCanSave. The duplicate check needs
		 * currentEC2Inst to be non-null.
		 */
		private boolean checkFieldK(int k) {

			boolean fieldInError = false;
			if (k >= 0 && k < changedFields.length) {
				int fIndex = k * 4;
				JTextField txtfield = (JTextField) sizeLimitedFields[fIndex + 1];
				JLabel errMsgLabel = (JLabel) sizeLimitedFields[fIndex + 2];
				String newText = txtfield.getText().trim();
				changedFields[k] = 0;
				if (newText.isEmpty()) {
					changedFields[k] = 1;
					fieldInError = true;
				}
				else if (newText.length() > FILED_TEXT_MAXLEN) {
					changedFields[k] = 1;
					fieldInError = true;
				}
				else if (k <= 1) {
					EC2ListModel ec2TableModel = getEc2TableModel();
					EC2Instance ec2 = (k == 0) ? ec2TableModel.findEc2ByInstanceID(newText)
							: ec2TableModel.ec2InstanceOfName(newText);
					if (ec2 != null && !currentEC2Inst.getObjectID().equals(ec2.getObjectID())) {
						changedFields[k] = 2;
						fieldInError = true;
					}
				}

				if (changedFields[k] == 0) {
					Border currentBorder = txtfield.getBorder();
					if (currentBorder != normalBorder) {
						txtfield.setBorder(normalBorder);
					}
					if (errMsgLabel.isVisible()) {
						errMsgLabel.setVisible(false);
						errMsgLabel.setText("");
					}
				}
			}
			return fieldInError;
		}

		/**
		 * Runs the check on all four groups and returns true only when none fails.
		 */
		private boolean allCheckedFieldsOK(final String changingField) {
			int errorCount = 0;

			initIntValues(changedFields, 0);


			for (int k = 0; k < changedFields.length; k++) {
				if (checkFieldK(k)) {
					errorCount++;
				}
			}
			boolean canSave = (errorCount == 0);

			return canSave;
		}

		/**
		 * On success it enables New, and Save unless this is the initial check. On failure it
		 * disables both and, outside the initial check, marks the changing field with a too-long,
		 * empty or duplicate message, checked in that order. Finally it aligns Delete with the
		 * selected row's deletability, which requires a table model.
		 */
		private boolean checkCanSave(final String changingField, boolean initialSetting) {
			boolean canSave = allCheckedFieldsOK(changingField);
			if (canSave) {
				newInstance.setEnabled(true);
				saveInstance.setEnabled(!initialSetting);
			}
			else if (!canSave) {
				if (!initialSetting)  {
					int k =  indexOfCheckedField(changingField);
					if (k >= 0 && changedFields[k] > 0) {
						int fIndex = 4 * k;
						JTextField txtfield = (JTextField)sizeLimitedFields[fIndex+1];
						JLabel errMsgLabel = (JLabel)sizeLimitedFields[fIndex+2];
						Border curBorder = txtfield.getBorder();
						if (curBorder != redBorder) {
    						txtfield.setBorder(redBorder);
						}
						String newText = txtfield.getText().trim();
						String message= "";
						if (newText.length() > FILED_TEXT_MAXLEN) {
							message = MessageFormat.format(GUIResources.getText("label",
							"Text too long (need <={0}, got {1})."), FILED_TEXT_MAXLEN, newText.length());
						}
						else if (newText.isEmpty()) {
							message = MessageFormat.format(GUIResources.getText("label",
									"{0} can't be empty."), sizeLimitedFields[fIndex+3].toString());
						}
						else if (newText.length() > 0 && changedFields[k] >= 2) {
							message = MessageFormat.format(GUIResources.getText("label", "Duplicate: {0}."), newText);
						}

						errMsgLabel.setVisible(true);
						errMsgLabel.setText(message);

					}
				}
				newInstance.setEnabled(false);
				saveInstance.setEnabled(false);
			}


			EC2ListModel ec2TableModel = getEc2TableModel();
			EC2Instance seleced = ec2TableModel.getSelectedInstance();
			if (seleced != null) {
				if (deleteInstance.isEnabled() != seleced.isDeletable()) {
					deleteInstance.setEnabled(seleced.isDeletable());
				}
			}



			return canSave;
		}


		/**
		 * A disabled save button is turned on only when some field changed and all checks pass,
		 * and an enabled one is turned off when a check fails; checkCanSave also toggles
		 * saveInstance itself.
		 */
		private void updateNotifiedComp(String changingField ) {

			boolean enabled = notifiedComp.isEnabled();
			if (!enabled && changedFileds.size() > 0) {
				boolean enabledSave = checkCanSave(changingField, false);
        		notifiedComp.setEnabled(enabledSave);
			}
			else if (enabled) {
				if (!checkCanSave(changingField, false)) {
					notifiedComp.setEnabled(false);
				}
			}
		}


		/**
		 * All three document events go through onDocChange, which ignores them while listening is
		 * disabled or no snapshot exists.
		 */
		@Override
		public void changedUpdate(DocumentEvent e) {
			onDocChange(e);
		}
		@Override
		public void removeUpdate(DocumentEvent e) {
			onDocChange(e);
		}
		@Override
		public void insertUpdate(DocumentEvent e) {
			onDocChange(e);
		}
	}

}
