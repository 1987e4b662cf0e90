/*
 * Adapts the inherited modem-paging settings dialog for SMS: it retitles the two tabs, lays out
 * the modem and recipient panes with SMS wording (modem PIN, recipient phone number), and adds
 * faster baud rates to the speed popup. Each build method takes components the parent holds as
 * fields (lists, text fields, popups) and places them in a GroupLayout. The layout puts the list
 * with its add/remove toolbar on the left and labelled fields on the right, then starts the pane
 * disabled. Adding a modem first creates the entry in the shared settings under a name not yet
 * taken, then mirrors it into the list model at the same index.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.IconFactory;
import com.dalteren.gui.swing.ListToolBar;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Dialog for editing the SMS modem and recipient settings.
 */
public class SMSSettingsDialog
	extends ModemPageSettingsDialog
{

// ===== Static Variables =====

/**
 * Extra speeds supported only by the SMS page.
 */
protected static final String[] SMS_EXTRA_SPEEDS
	= {
	"14400 Baud",
	"19200 Baud",
	"28800 Baud",
	"38400 Baud",
	"57600 Baud",
	"115200 Baud",
	"230400 Baud"
	};


// ============================================================================
// INST METHOD : #SMSSettingsDialog(Frame,ModemPageSettings,IMConnection)
// ============================================================================
/**
 * The SMSSettingsDialog constructor method.
 *
 * @param frame The parent window.
 * @param settings The intial preferences set to display.
 * @param conn A connection to the server.
 */
public SMSSettingsDialog(Frame frame, ModemPageSettings settings,
	IMConnection conn)
//========================
	{
	// Only forwards to the parent; this class declares no instance state of its own, only a static
	// table of speeds.
	super(frame, settings, conn);
	}

/**
 * Same as the frame form, but the dialog is parented to another dialog.
 */
public SMSSettingsDialog(Dialog dialog, ModemPageSettings settings,
	IMConnection conn)
//========================
	{
	super(dialog, settings, conn);
	}


// ============================================================================
// INST METHOD : #init(ModemPageSettings,IMConnection)
// ============================================================================
/**
 * Initializes the dialog and renames the tabs for SMS use.
 */
protected void init(ModemPageSettings settings, IMConnection conn)
//=====================================================
	{
	String title = GUIResources.getText("title", "SMS Settings");
	setTitle(title);

	super.init(settings, conn);

	// Finds the tab by its exact localized title; indexOfTab returns -1 when no tab has that
	// title, and in that case the tab keeps its old name.
	int index = tabPane.indexOfTab(
		GUIResources.getText("label", "Paging Services"));
	if (index >= 0) {
		tabPane.setTitleAt(index, GUIResources.getText("label", "SMS Modems"));
	}

	// Same lookup for the subscriber tab, which is retitled for SMS recipients.
	index = tabPane.indexOfTab(
		GUIResources.getText("label", "Paging Subscribers"));
	if (index >= 0) {
		tabPane.setTitleAt(index,
			GUIResources.getText("label", "SMS Recipients"));
	}

	}


// ============================================================================
// INST METHOD : #buildServicePane()
// ============================================================================
/**
 * Builds the SMS modem preference pane.
 */
protected void buildServicePane()
//==============================
	{
	// Gaps between components and at the container edges come from the layout's automatic spacing,
	// so only the 16-pixel gap between the list column and the label column is set by hand below.
	GroupLayout layout = new GroupLayout(servicePane);
	servicePane.setLayout(layout);
	layout.setAutoCreateGaps(true);
	layout.setAutoCreateContainerGaps(true);

	// Set-up the list and holder.

	Dimension bs = new Dimension(120, 140);
	// The list always shows a vertical scrollbar and never a horizontal one. Its preferred and
	// minimum sizes are both 120 by 140, so GroupLayout will not shrink it below that.
	JScrollPane scroller = new GenericScrollPane(serviceList,
		JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
		JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	scroller.setPreferredSize(bs);
	scroller.setMinimumSize(bs);

	// A vertical Box stacks the scroller above the add/remove toolbar added further down, so the
	// layout treats both as one component.
	Box scrollerPane = new Box(BoxLayout.PAGE_AXIS);
	scrollerPane.add(scroller);

	// Set-up the service settings.

	serviceLabel.setText(GUIResources.getText("label", "Available Modems:"));

	// Each label is tied to its field with setLabelFor, so a label mnemonic and accessibility
	// tools point at that field.
	JLabel serviceNameLabel = new JLabel();
	serviceNameLabel.setText(GUIResources.getText("label", "Name:"));
	serviceNameLabel.setLabelFor(serviceName);

	JLabel servicePasswordLabel = new JLabel();
	servicePasswordLabel.setText(GUIResources.getText("label", "PIN:"));
	servicePasswordLabel.setLabelFor(servicePassword);

	JLabel serviceModemPortLabel = new JLabel();
	serviceModemPortLabel.setText(GUIResources.getText("label", "Modem Port:"));
	serviceModemPortLabel.setLabelFor(serviceModemPort);

	JLabel serviceModemLabel = new JLabel();
	serviceModemLabel.setText(GUIResources.getText("label", "Connection:"));
	serviceModemLabel.setLabelFor(serviceModemBits);

	JLabel serviceModemInitLabel = new JLabel();
	serviceModemInitLabel
		.setText(GUIResources.getText("label", "Init String:"));
	serviceModemInitLabel.setLabelFor(serviceModemInit);

	JLabel serviceRetriesLabel = new JLabel();
	serviceRetriesLabel.setText(GUIResources.getText("label", "Retries:"));
	serviceRetriesLabel.setLabelFor(modemRetries);

	JLabel serviceRetryIntervalLabel = new JLabel();
	serviceRetryIntervalLabel.setText(GUIResources.getText("label",
		"Retry Interval:"));
	serviceRetryIntervalLabel.setLabelFor(modemRetryInterval);

	// Set-up the list control buttons.

	ListToolBar listToolbar = new ListToolBar(5);
	serviceAdd = listToolbar.addButton(IconFactory.getAddIcon());
	serviceRemove = listToolbar.addButton(IconFactory.getDeleteIcon());
	listToolbar.addFiller();
	listToolbar.useAttachedBorder(scroller);
	scrollerPane.add(listToolbar);

	// These three labels start empty; the prefix and suffix are handed to RetryIntervalListener
	// below, and emptyLabel only fills a slot in the retry row.
	JLabel emptyLabel = new JLabel();
	JLabel retryIntervalPrefix = new JLabel();
	JLabel retryIntervalSuffix = new JLabel();

	// Lay out the list on the left and the labelled fields on the right.

	layout.setHorizontalGroup(layout.createSequentialGroup()
		.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
			.addComponent(serviceLabel)
			.addComponent(scrollerPane))
		.addGap(16)
		.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
			.addComponent(serviceNameLabel)
			.addComponent(servicePasswordLabel)
			.addComponent(serviceModemPortLabel)
			.addComponent(serviceModemLabel)
			.addComponent(serviceModemInitLabel)
			.addComponent(serviceRetriesLabel))
		.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, true)
			.addComponent(serviceName)
			.addComponent(servicePassword)
			.addComponent(serviceModemPort)
			.addGroup(layout.createSequentialGroup()
				.addComponent(serviceModemBits)
				.addComponent(serviceModemSpeed))
			.addComponent(serviceModemInit)
			.addGroup(layout.createSequentialGroup()
				.addComponent(modemRetries)
				.addComponent(emptyLabel)
				.addComponent(serviceRetryIntervalLabel)
				.addComponent(modemRetryInterval)
				.addGap(0)
				.addComponent(retryIntervalPrefix)
				.addGap(0)
				.addComponent(retryIntervalSuffix))));

	// The label column is trailing-aligned and not resizable, while the field column is resizable,
	// so extra width goes to the fields. Vertically, the field rows stack beside the list box,
	// each label baseline-aligned with its fields. The last row holds the retry count, the
	// interval and the interval's prefix and suffix labels, which sit with zero gaps between them
	// horizontally.
	layout.setVerticalGroup(layout.createSequentialGroup()
		.addComponent(serviceLabel)
		.addGroup(layout.createParallelGroup()
			.addComponent(scrollerPane)
			.addGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
					.addComponent(serviceNameLabel)
					.addComponent(serviceName))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
					.addComponent(servicePasswordLabel)
					.addComponent(servicePassword))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
					.addComponent(serviceModemPortLabel)
					.addComponent(serviceModemPort))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
					.addComponent(serviceModemLabel)
					.addComponent(serviceModemBits)
					.addComponent(serviceModemSpeed))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
					.addComponent(serviceModemInitLabel)
					.addComponent(serviceModemInit))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
					.addComponent(serviceRetriesLabel)
					.addComponent(modemRetries)
					.addComponent(emptyLabel)
					.addComponent(serviceRetryIntervalLabel)
					.addComponent(modemRetryInterval)
					.addComponent(retryIntervalPrefix)
					.addComponent(retryIntervalSuffix)))));

	// With honorsVisibility set, a hidden prefix or suffix label takes no space in the row, so
	// hiding one closes its gap instead of leaving a blank.
	layout.setHonorsVisibility(retryIntervalPrefix, Boolean.TRUE);
	layout.setHonorsVisibility(retryIntervalSuffix, Boolean.TRUE);

	// Forces the format and speed buttons to the same width and height, so the pair stays even
	// whatever text each shows.
	layout.linkSize(new Component[] {serviceModemBits, serviceModemSpeed});

	// The listener is notified each time the interval control's value changes and is handed both
	// affix labels.
	modemRetryInterval
		.addChangeListener(new RetryIntervalListener(modemRetryInterval,
			retryIntervalPrefix, retryIntervalSuffix));

	// Prepare the popups.

	((GenericComboBox) serviceModemPort).setUseSeparator(true);
	// Adds NONE to the port popup right after the cast above turned on its separator; that cast
	// throws ClassCastException if the field is not a GenericComboBox.
	serviceModemPort.addItem(NONE);
	// Gives the init string field a monospaced font of the same point size, so every character of
	// the string takes equal width.
	Font initFont = serviceModemInit.getFont();
	serviceModemInit.setFont(new Font("Monospaced", Font.PLAIN, initFont
		.getSize()));

	// Prepare list.

	servicePane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	// Only one modem can be selected at a time.
	serviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	serviceList.setCellRenderer(new IconListCellRenderer(ICON_SERVICE));

	// The fields start disabled through the parent's enableServicePane.
	enableServicePane(false);
	servicePane.setOpaque(false);
	serviceAdd.setOpaque(false);
	serviceRemove.setOpaque(false);
	
	// On the Mac only, the format and speed buttons get the look-and-feel's JButton.buttonType
	// client property, square on 10.5 and toolbar otherwise. Several controls are also made
	// non-opaque so the pane background shows through them.
	if (CUtils.isMac) {
		String type;
		if (CUtils.isMac_10_5) type = "square";
		else type = "toolbar";
		serviceModemBits.putClientProperty("JButton.buttonType", type);
		serviceModemSpeed.putClientProperty("JButton.buttonType", type);
		
		serviceModemBits.setOpaque(false);
		serviceModemSpeed.setOpaque(false);
		serviceModemPort.setOpaque(false);
		modemRetries.setOpaque(false);
		modemRetryInterval.setOpaque(false);
	}

	// Prepare tool tips.

	serviceAdd.setToolTipText(GUIResources.getText("tooltip",
		"Add new modem"));
	serviceRemove.setToolTipText(GUIResources.getText("tooltip",
		"Remove modem"));

	serviceName.setToolTipText(GUIResources.getText("tooltip",
		"Enter modem name"));
	servicePassword.setToolTipText(GUIResources.getText("tooltip",
		"Enter modem PIN"));

	serviceModemPort.setToolTipText(GUIResources.getText("tooltip",
		"Choose modem port"));
	serviceModemBits.setToolTipText(GUIResources.getText("tooltip",
		"Choose communication format"));
	serviceModemSpeed.setToolTipText(GUIResources.getText("tooltip",
		"Choose modem baud rate"));
	serviceModemInit.setToolTipText(GUIResources.getText("tooltip",
		"Enter modem initialization string"));

	modemRetries.setToolTipText(GUIResources.getText("tooltip",
		"Choose number of connection attempts"));
	modemRetryInterval.setToolTipText(GUIResources.getText("tooltip",
		"Choose time to wait between connection attempts"));

	}


// ============================================================================
// INST METHOD : #buildSubscriberPane()
// ============================================================================
/**
 * Builds the SMS recipient preference pane.
 */
protected void buildSubscriberPane()
//=================================
	{
	// Built the same way as the modem pane: automatic gaps, a fixed 120 by 140 list stacked with
	// its toolbar in a vertical Box, and a 16-pixel gap before the label column.
	GroupLayout layout = new GroupLayout(subscriberPane);
	subscriberPane.setLayout(layout);
	layout.setAutoCreateGaps(true);
	layout.setAutoCreateContainerGaps(true);

	// Set-up the list and holder.

	Dimension bs = new Dimension(120, 140);
	JScrollPane scroller = new GenericScrollPane(subscriberList,
		JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
		JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	scroller.setPreferredSize(bs);
	scroller.setMinimumSize(bs);

	Box scrollerPane = new Box(BoxLayout.PAGE_AXIS);
	scrollerPane.add(scroller);

	/*
	 * Set- up the subscriber settings.
	 */

	subscriberLabel.setText(GUIResources
		.getText("label", "Available Recipients:"));

	// The recipient has only three fields: a name, the modem used to send, and the phone number,
	// kept in the pager ID field.
	JLabel subscriberNameLabel = new JLabel();
	subscriberNameLabel.setText(GUIResources.getText("label", "Name:"));
	subscriberNameLabel.setLabelFor(subscriberName);

	JLabel subscriberServiceLabel = new JLabel();
	subscriberServiceLabel.setText(GUIResources.getText("label", "Modem:"));
	subscriberServiceLabel.setLabelFor(subscriberService);

	JLabel subscriberPagerIDLabel = new JLabel();
	subscriberPagerIDLabel.setText(GUIResources.getText("label", "Phone #:"));
	subscriberPagerIDLabel.setLabelFor(subscriberPagerID);

	// Set-up the list control buttons.

	ListToolBar listToolbar = new ListToolBar(5);
	subscriberAdd = listToolbar.addButton(IconFactory.getAddIcon());
	subscriberRemove = listToolbar.addButton(IconFactory.getDeleteIcon());
	listToolbar.addFiller();
	listToolbar.useAttachedBorder(scroller);
	scrollerPane.add(listToolbar);

	// Lay out the list on the left and the labelled fields on the right.

	layout.setHorizontalGroup(layout.createSequentialGroup()
		.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
			.addComponent(subscriberLabel)
			.addComponent(scrollerPane))
		.addGap(16)
		.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
			.addComponent(subscriberNameLabel)
			.addComponent(subscriberServiceLabel)
			.addComponent(subscriberPagerIDLabel))
		.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, true)
			.addComponent(subscriberName)
			.addComponent(subscriberService)
			.addComponent(subscriberPagerID)));

	// Each label is baseline-aligned with its field, and the rows stack beside the list box, as in
	// the modem pane.
	layout.setVerticalGroup(layout.createSequentialGroup()
		.addComponent(subscriberLabel)
		.addGroup(layout.createParallelGroup()
			.addComponent(scrollerPane)
			.addGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
					.addComponent(subscriberNameLabel)
					.addComponent(subscriberName))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
					.addComponent(subscriberServiceLabel)
					.addComponent(subscriberService))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE, false)
					.addComponent(subscriberPagerIDLabel)
					.addComponent(subscriberPagerID)))));

	subscriberPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	subscriberList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	subscriberList.setCellRenderer(new IconListCellRenderer(ICON_SUBSCRIBER));

	// Starts disabled like the modem pane; on the Mac only the modem popup is made non-opaque.
	enableSubscriberPane(false);
	subscriberPane.setOpaque(false);
	subscriberAdd.setOpaque(false);
	subscriberRemove.setOpaque(false);
	
	if (CUtils.isMac) {
		subscriberService.setOpaque(false);
	}

	subscriberAdd.setToolTipText(GUIResources.getText("tooltip",
		"Add new recipient"));
	subscriberRemove.setToolTipText(GUIResources.getText("tooltip",
		"Remove selected recipient"));

	subscriberName.setToolTipText(GUIResources.getText("tooltip",
		"Enter user name"));
	subscriberService.setToolTipText(GUIResources.getText("tooltip",
		"Choose modem"));
	subscriberPagerID.setToolTipText(GUIResources.getText("tooltip",
		"Enter recipient phone number"));

	}


// ============================================================================
// INST METHOD : #buildSpeedPopup()
// ============================================================================
/**
 * Builds the speed popup menu items, adding the SMS-only speeds.
 */
protected void buildSpeedPopup()
//==============================
	{
	// The parent's popup is built first, then the extra speeds are inserted into it rather than
	// appended at the end.
	super.buildSpeedPopup();
	// Assumes the popup items line up with MODEM_SPEEDS. Insertion starts two slots from the end
	// and the index advances after each add, so the seven rates keep ascending order and the last
	// two parent entries end up after them. For example, with 6 parent entries the new items take
	// slots 4 to 10, and the old slots 4 and 5 move to 11 and 12.
	int index = MODEM_SPEEDS.length - 2;
	for (String speed : SMS_EXTRA_SPEEDS) {
		// Each new item is a check box menu item that reports to this dialog as its action
		// listener.
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(speed);
		item.addActionListener(this);
		speedPopup.add(item, index++);
	}
	}
	

// ============================================================================
// INST METHOD : #doAddService()
// ============================================================================
/**
 * Adds a modem to the list.
 */
protected void doAddService()
//===========================
	{
	// The service is created in settings first under a free name, then given 8 data bits and no
	// parity as its starting line format.
	ModemPageSettings.Service svc = settings.addService(uniqueModemName());
	svc.setDataBits(8);
	svc.setParity("none");

	// The model index is read back from settings rather than taken as the end of the list. This
	// keeps the visible list in the same order as the settings even if addService places the new
	// entry in the middle.
	int idx = settings.indexOfService(svc);
	serviceListModel.insertElementAt(svc, idx);
	// The new row is selected before handleModemPort is called.
	serviceList.setSelectedIndex(idx);
	handleModemPort();
	}


// ============================================================================
// INST METHOD : #uniqueModemName()
// ============================================================================
/**
 * Create a default (unique) name for a new modem.
 */
private String uniqueModemName()
//=============================
	{
	// Tries the plain label first and only starts numbering when that name is already in use.
	String name = GUIResources.getText("label", "New Modem");
	if (settings.findServiceByName(name) != null) {
		// The #### number format prints the counter without grouping separators, so 1000 gives New
		// Modem 1000 rather than New Modem 1,000.
		String pattern = GUIResources.getText("label", "New Modem {0,number,####}");
		// Counting starts at 1 and each taken name moves on to the next. If New Modem and New
		// Modem 1 both exist, the loop returns New Modem 2; it ends only when findServiceByName
		// returns null.
		int i = 1;
		do {
			name = MessageFormat.format(pattern, i++);
		} while (settings.findServiceByName(name) != null);
	}
	return name;
	}

}
