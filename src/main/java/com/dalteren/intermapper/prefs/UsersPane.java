/*
 * Shows a server's users and groups in a Swing tree where an administrator can create, edit,
 * delete and group them, and edits the related auth-server and client password security prefs.
 * refresh() asks the connection for the users and groups property, and handleKaliResponse then
 * builds UsersTreeNode children of a hidden root on the event dispatch thread. Each node reports
 * its changes through the tree's DefaultTreeModel, and GroupListUpdater listens there to rebuild
 * the default-group combo box. Edits are sent as XML through connection.setProperty, and their
 * responders call reset() to refetch everything when the server refuses. The auth prefs come back
 * into the shared authPrefs map, which checkURL, the combo box logic and the auth dialogs all
 * read.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericTransferable;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.DoubleClickActionAdapter;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericMutableComboBoxModel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericSeparator;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.GenericTreeCellRenderer;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.IconFactory;
import com.dalteren.gui.swing.IntegerDocument;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.ListToolBar;
import com.dalteren.gui.swing.MenuButton;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.PassivePasswordField;
import com.dalteren.gui.swing.PasswordComboPane;
import com.dalteren.gui.swing.SortedJTree;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.action.ImportDataAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.UsersGroupsParser;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.IteratorEnumeration;
import com.dalteren.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.Autoscroll;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DropMode;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * One object handles four kinds of events: actions from its own buttons, radio buttons and combo
 * box; tree selection changes, which enable Remove and Edit; the first user list response; and
 * auth pref change notices that the connection forwards through propertyChangeDelegate.
 */
public class UsersPane extends ServerSettingsPane
	implements ActionListener, TreeSelectionListener, KaliEventResponder,
	PropertyChangeListener
{
	//-------------------------------------------------------------------
	//	Image icons
	//-------------------------------------------------------------------
	public static final Icon		USER_ICON = CUtils.getImageIcon("/com/dalteren/resource/user.png");

	/**
	 * getIcon picks one of these eight user and group icons from the kind of entry and its
	 * external and admin flags.
	 */
	public static final Icon		ADMIN_USER_ICON = CUtils.getImageIcon("/com/dalteren/resource/admin_user.png");

	public static final Icon		EXTERNAL_USER_ICON = CUtils.getImageIcon("/com/dalteren/resource/user-ext.png");

	public static final Icon		EXTERNAL_ADMIN_USER_ICON = CUtils.getImageIcon("/com/dalteren/resource/admin_user-ext.png");

	public static final Icon		GROUP_ICON = CUtils.getImageIcon("/com/dalteren/resource/group.png");

	public static final Icon		ADMIN_GROUP_ICON = CUtils.getImageIcon("/com/dalteren/resource/admin_group.png");

	public static final Icon		EXTERNAL_GROUP_ICON = CUtils.getImageIcon("/com/dalteren/resource/group-ext.png");

	public static final Icon		EXTERNAL_ADMIN_GROUP_ICON = CUtils.getImageIcon("/com/dalteren/resource/admin_group-ext.png");

	/**
	 * The renderer uses this icon for any leaf two levels below the root, meaning a user listed
	 * inside a group, in place of what getIcon returns.
	 */
	public static final Icon		GROUP_MEMBER_ICON = CUtils.getImageIcon("/com/dalteren/resource/group_member.png");

	//-------------------------------------------------------------------
	//	Constants
	//-------------------------------------------------------------------
	static final String AUTH_ENABLED_PREF = "pref.authserver.enabled";

	//	Wildcard key addressing all of the auth server prefs at once
	private static final String ALL_AUTH_PREFS = "pref.authserver.*";
	/**
	 * Holds the server's status text for the auth server. A change notice for this key makes
	 * propertyChange fetch it again into serverMessage.
	 */
	private static final String SERVER_STATUS_PREF = "pref.authserver.display";
	/**
	 * Its value is the ID of the default group for external users, kept as a string. An empty
	 * string means no group is selected.
	 */
	private static final String AUTH_GROUP_PREF = "pref.authserver.group";
	/**
	 * Its value is an index into clientPasswordSecurity: 0 is Low, 1 Medium and 2 High. The
	 * server's reply reselects the matching radio button, and a negative value disables all three.
	 */
	private static final String SAVE_PASSWORD_PREF = "pref.client.storecred";

	/**
	 * checkURL builds the Configure button's address from the server and port prefs.
	 * AuthPasswordDialog treats the password pref as a length, not as the password itself.
	 */
	private static final String AUTH_SERVER_PREF = "pref.authserver.server";
	private static final String AUTH_PORT_PREF = "pref.authserver.port";
	private static final String AUTH_USERNAME_PREF = "pref.authserver.username";
	private static final String AUTH_PASS_PREF = "pref.authserver.password";

	/**
	 * These version strings are compared with the server's version or shown in the upgrade message
	 * when a feature is refused.
	 */
	private static final String CLIENT_SECURITY_MIN_VERSION = "5.9";
	private static final String EMPTY_PASSWORD_MIN_VERSION = "6.3";

	/**
	 * The key used both to request the user and group list and as the wrapping element that
	 * createXML puts around every user edit.
	 */
	private static final String BASE_PROPERTY = "usersgroups";

	//-------------------------------------------------------------------
	//	Members
	//-------------------------------------------------------------------
	private final UsersTreeNode		root = new UsersTreeNode(null, null, new GroupInfo(null, "<root>"), true);
	/**
	 * The model is built with asksAllowsChildren set to true, so JTree treats each node as a leaf
	 * or not from getAllowsChildren, which UsersTreeNode ties to the entry being a GroupInfo.
	 */
	private final JTree				usersTree = new UsersTree(new DefaultTreeModel(root, true));

	/**
	 * Holds the auth server checkbox, the group choice, the buttons and the status text.
	 * AuthPrefListener shows it only when the server answered the auth prefs, and editUser reads
	 * its visibility to decide whether external users are allowed.
	 */
	private final Container			authPane;
	/**
	 * Receives the server status text from AuthPrefListener and ServerMessageListener, and each
	 * time it is rewrapped to the available width.
	 */
	private final IMMLPane			serverMessage = new IMMLPane(true);
	private final JCheckBox			authEnabled = new JCheckBox(GUIResources.getText("button", "Use IM Auth server"));
	private final JButton			authConfig = new JButton(GUIResources.getText("button", "Configure..."));
	private final JButton			remoteAuthConfig = new JButton(GUIResources.getText("button", "Use Remote Auth Server..."));
	/**
	 * Lists a "None" entry that is marked deleted, then a separator, then the top-level groups.
	 * GroupListUpdater rebuilds it on every tree model change.
	 */
	private final GenericComboBox<Object>		imAuthGroupChoice = new GenericComboBox<>();

	/**
	 * Both buttons come from the list toolbar in the constructor. valueChanged enables Remove only
	 * while at least one selected entry is something other than an admin group.
	 */
	private final JButton			remove, edit;
	private final JButton			addMenuButton;
	/**
	 * Shared by the Edit button, double-clicks in the tree and the action map. valueChanged
	 * enables it only when exactly one entry is selected and that entry can be removed.
	 */
	private final Action			editUserAction = new EditUserAction(this);
	/**
	 * Holds the last auth prefs the server sent, with values compared as strings. AuthPrefListener
	 * replaces the whole map, and AuthGroupChangeListener updates only the default group entry
	 * after the server accepts it.
	 */
	private final Map<String,Object>	authPrefs = new HashMap<>(6);

	/**
	 * This delegate wraps the pane and is what gets registered with the connection, so pref change
	 * notices reach propertyChange through it.
	 */
	private final PropertyChangeListener	propertyChangeDelegate = new WeakPropertyChangeDelegate(this);

    /**
     * Called from the constructor after the field initializers have run, so clientPasswordSecurity
     * already exists even though it is declared below. The ButtonGroup allows only one level to be
     * selected at a time. Each button reports to actionPerformed, which hands the click to
     * tryClientPasswordSecurity.
     */
    private JComponent              createRadioPane()
	{
		JComponent				radioPane = new Box(BoxLayout.LINE_AXIS);
		radioPane.add(new JLabel(GUIResources.getText("label", "Client password security")));
		ButtonGroup esg = new ButtonGroup();

		int i = 0;
		// Glue goes before the first button and this gap between the others. For example, a first
		// button 40 pixels wide gives 60-pixel struts.
		int strutWidth = (int)(clientPasswordSecurity[0].getPreferredSize().getWidth() * 1.5);
		String text;
		for (JRadioButton b : clientPasswordSecurity) {
			radioPane.add(i == 0 ? Box.createHorizontalGlue() : Box.createHorizontalStrut(strutWidth));
			radioPane.add(b);
			esg.add(b);
			b.addActionListener(this);
			// i is read before it is incremented, so the first button gets case 0. The default
			// case is reached only if more than three buttons are in the array.
			switch (i++) {
				case 0:
					text = GUIResources.getText("tooltip", "Clear text passwords may be stored on client machines"); break;
				case 1:
					text = GUIResources.getText("tooltip", "Password hashes may be stored on client machines"); break;
				case 2:
					text = GUIResources.getText("tooltip", "No credentials may be stored on client machines"); break;
				default:
					text = null;
					break;
			}
			if (text != null)
				b.setToolTipText(text);
		}
		return radioPane;
	};

	/**
	 * The position of each button in this array is the value sent for SAVE_PASSWORD_PREF, so their
	 * order must match the server's meaning of 0, 1 and 2.
	 */
	private final JRadioButton[] clientPasswordSecurity = {
		new JRadioButton(GUIResources.getText("button", "Low")),
		new JRadioButton(GUIResources.getText("button", "Medium")),
		new JRadioButton(GUIResources.getText("button", "High"))
	};

	//-------------------------------------------------------------------
	//	Constructor
	//-------------------------------------------------------------------
	/**
	 * Creates a new instance of UsersPane for the specified connection.
	 * Caller should invoke refresh() to fetch the specified
	 * property and populate the controls in this pane.
	 *
	 */
	public UsersPane(IMConnection connection)
	{
		// A null display name is passed to the ServerSettingsPane superclass.
		super(null, connection);		//	displayName -> null

		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		// Only the enabled and display auth prefs are watched. Other auth pref changes are seen
		// only when refreshAuthInfo runs.
		connection.addPropertyChangeListener(AUTH_ENABLED_PREF, propertyChangeDelegate);
		connection.addPropertyChangeListener(SERVER_STATUS_PREF, propertyChangeDelegate);

		//	Wait until the user list arrives
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		add(new LabelPane(GUIResources.getText("label", "This list shows the users and groups on the server.\nDrag a user to a group to add it.")));
		add(Box.createVerticalStrut(12));

		//	Set Tree params
		usersTree.setEditable(false);
		usersTree.setRootVisible(false);
		usersTree.setShowsRootHandles(true);
		// Three clicks are needed to expand or collapse a group, which leaves double-clicks free
		// for TreeMouseListener to open the editor.
		usersTree.setToggleClickCount(3);
		usersTree.setDragEnabled(true);
		// With DropMode.ON the drop location is always a row and never a gap between rows, which
		// UsersTransferHandler.getDropTarget relies on to find the group being dropped onto.
		usersTree.setDropMode(DropMode.ON);
		usersTree.setTransferHandler(new UsersTransferHandler());

		usersTree.setCellRenderer(new UsersTreeCellRenderer());

		//	The tree nodes report their changes through the DefaultTreeModel
		root.model = (DefaultTreeModel)usersTree.getModel();
		// root.model must be assigned before any child is created, because createChild copies the
		// parent's model into every new node.
		JScrollPane scrollPane = new GenericScrollPane(usersTree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		add(scrollPane);

		ListToolBar listToolbar = new ListToolBar(SwingConstants.SOUTH);
		// Remove starts disabled until valueChanged sees a selection. The add button is a menu
		// button whose menu is filled later from this pane's action map.
		addMenuButton = listToolbar.addMenu(IconFactory.getAddIcon());
		remove = listToolbar.addButton(IconFactory.getRemoveIcon());
		remove.setEnabled(false);
		edit = listToolbar.addButton(IconFactory.getEditIcon());
		listToolbar.addFiller();
		add(listToolbar);
		listToolbar.useAttachedBorder(scrollPane);

		add(Box.createVerticalStrut(6));

        // Adds the Low, Medium and High client password security row below the tree toolbar.
        add(createRadioPane());

		//---------------------------------------------------------------
		//	Auth Server panel
		//---------------------------------------------------------------
		authPane = new Box(BoxLayout.PAGE_AXIS);

		//	Keep the panel flush left, with the glue taking up the rest
		Container row = new Box(BoxLayout.LINE_AXIS);

		//	Create and add the lower panel
		JPanel lowerPanel = createLowerPanel();
		// The lower panel takes the pane's background so it blends with the rest of the pane.
		lowerPanel.setBackground(this.getBackground());
		row.add(lowerPanel);
		row.add(Box.createHorizontalGlue());
		authPane.add(row);

		authPane.add(Box.createVerticalStrut(6));

		authPane.setVisible(true);
		// The auth pane starts visible. AuthPrefListener.run later hides it when the server does
		// not answer the auth prefs request.
		add(authPane, BorderLayout.PAGE_END);

		//	Put this last to ensure correctness of IMMLPane layout.
		serverMessage.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
		serverMessage.setBackground(UIManager.getColor("Label.background"));
		serverMessage.setForeground(UIManager.getColor("Label.foreground"));
		serverMessage.setOpaque(false);
		serverMessage.setCursor(null);
		serverMessage.setText("\\i3\\" + GUIResources.getText("label", "Waiting for status from server..."));

		// The status message sits below the lower panel inside authPane, so it is shown or hidden
		// along with the auth controls.
		authPane.add(serverMessage);
		serverMessage.setVisible(true);

		//	Set default state
		setURL("");

		//-------------------------------------------------------------------
		//	Set Tree events
		//-------------------------------------------------------------------
		usersTree.setVisibleRowCount(8);
		usersTree.addTreeSelectionListener(this);
		// The mouse listener shares editUserAction, so a double-click on a selection edits it just
		// like the Edit button does.
		usersTree.addMouseListener(new TreeMouseListener(editUserAction));

		//	We put this as the last step since several of the above calls
		//	can cause fake events to be fired to our listener...
		usersTree.getModel().addTreeModelListener(new GroupListUpdater());

		//	Hook it all up
		remove.addActionListener(this);

		//	Use the action without a label and with the specified icon
		Icon editIcon = edit.getIcon();
		// setAction replaces the button's text and icon with the action's, so the label is cleared
		// and the toolbar icon saved just above is put back.
		edit.setAction(editUserAction);
		edit.setText(null);
		edit.setIcon(editIcon);

		authEnabled.addActionListener(this);
		authConfig.addActionListener(this);
		remoteAuthConfig.addActionListener(this);

		ActionMap actionMap = getActionMap();
		editUserAction.setEnabled(false);
		// editUserAction starts disabled until valueChanged finds exactly one removable entry
		// selected.
		CGenericFrame.addAction(editUserAction, actionMap);
		// The add menu is built from this action map, so its entries find the AddUserAction,
		// AddGroupAction and ImportUsersAction registered here.
		CGenericFrame.addAction(new AddUserAction(this), actionMap);
		CGenericFrame.addAction(new AddGroupAction(this), actionMap);
		CGenericFrame.addAction(new ImportUsersAction(this), actionMap);

	    ((MenuButton)addMenuButton).setMenuFactory("add_users_and_groups", actionMap, "com/dalteren/resource/menu", "com/dalteren/resource/menu_default");
		addMenuButton.setToolTipText(GUIResources.getText("tooltip", "Create new user or group or Import from a data file"));
		edit.setToolTipText(GUIResources.getText("tooltip", "Configure selected user or group"));
		remove.setToolTipText(GUIResources.getText("tooltip", "Delete selected user or group"));
		authEnabled.setToolTipText(GUIResources.getText("tooltip", "Authenticate users via an InterMapper Authentication Server"));
		authConfig.setToolTipText(GUIResources.getText("tooltip", "Click to configure the InterMapper Authentication Server"));
		remoteAuthConfig.setToolTipText(GUIResources.getText("tooltip", "Specify InterMapper Authentication Server connection info"));
		imAuthGroupChoice.setToolTipText(GUIResources.getText("tooltip", "Add new external users to this group"));

		//	Must go last!!
		GuiUtils.changeNonEditableComponents(this);
	}

	/**
	 * Lays out the auth controls on a seven-column grid. Row 0 is the enable checkbox, row 1 is an
	 * indenting blank label with the default-group label and combo, and row 2 holds the two
	 * configuration buttons.
	 */
	private JPanel createLowerPanel()
	{
		final int maxCols = 7;

		JPanel lowerPanel = new CGenericPanel();
		TabularLayout tbLayout = new TabularLayout(lowerPanel, 4, 5, maxCols);
		lowerPanel.setLayout(tbLayout);

		//	Overall vertical layout of panel
		int rowIndex = 0;

		//	Basic layout:
		//	Row 0: auth enabled checkbox
		//	Row 1: default group label and combo box
		//	Row 2: Configure... and Use Remote Auth Server... buttons

		tbLayout.addComponent(rowIndex, authEnabled, maxCols);
		rowIndex++;

		String deaultGroupTxt = GUIResources.getText("label", "Default group for externally authenticated users:");
		JLabel groupLabel = new JLabel(deaultGroupTxt);
		JLabel dummyLabel = new JLabel("   ");
		// The group label spans columns 1 and 2, so its width plus 5 pixels later decides how wide
		// column 2 must be.
		int col1Width = 5 + GraphicsUtilities.getTextWidth(deaultGroupTxt, groupLabel.getFont());
		groupLabel.setLabelFor(imAuthGroupChoice);

		// The three-space label fills column 0, which indents the rest of the row under the
		// checkbox.
		tbLayout.addComponent(rowIndex, dummyLabel);
		tbLayout.addComponent(rowIndex, groupLabel, 2);
		tbLayout.addComponent(rowIndex, imAuthGroupChoice);
		// The combo box column is sized to fit this sample text rather than the current group
		// names.
		tbLayout.setCompSampleText(rowIndex, imAuthGroupChoice, "Administrators ");

		//	Row 2
		rowIndex++;
		imAuthGroupChoice.setUseSeparator(true);

		// The two buttons go in columns 1 and 3, below the label and the combo box.
		tbLayout.addComponentAt(rowIndex, 1, authConfig);
		tbLayout.addComponentAt(rowIndex, 3, remoteAuthConfig);

		//	Row 3
		rowIndex++;

		//	Col1 -> 0 extra space
		tbLayout.setColumnWidthFitText(0, 0);

		//	Col2 -> 3 extra space
		int w2 = tbLayout.setColumnWidthFitText(1, 3);

		//	Now fit the other columns
		if (w2 < col1Width)
			tbLayout.setColumnWidth(2, col1Width - w2, true);
		else
			tbLayout.setColumnWidthFitText(2, 5);	//	Col3 -> 5 extra space

		//	Col4 -> 20 extra space to make Configure button look more symmetrical
		tbLayout.setColumnWidthFitText(3, 20);

		return lowerPanel;
	}

	/**
	 * setProperty checks this before sending an empty password, and on older servers the password
	 * is left out instead.
	 */
	private boolean serverSupportsEmptyPasswords()
	{
		return connection.isServerVersionNewerOrEqualTo(EMPTY_PASSWORD_MIN_VERSION);
	}

	//-------------------------------------------------------------------
	//	KaliClient methods
	//-------------------------------------------------------------------

	/**
	* Returns the name of this pane.
	*
	* @return a non-null String object.
	*/
	@Override
	final public String getName()
	{
		// Also used as the title of the removal confirmation dialog.
		return "Users";
	}

	/**
	* Indicates whether this pane is capable of updating its controls when it
	* receives a dataUpdated notification.  If this methods returns true, then
	* the PreferencesFrame will invoke this pane's refresh method each time it
	* receives a dataUpdated notification after a user selection change.
	* <p>Although it can incur extra overhead to update all of its controls when
	* the frame receives a dataUpdated notification for ANY pane, this flexibility
	* might be needed in case the GUI of this type of pane is dependent on the
	* structure of the data model.
	*
	* @return a boolean value.  	<b>true</b> if an attempt should be made to
	*								fill in the pane as soon as a mouse selection
	*								is made on its associated row.
	*								The default for this method is false.
	*/
	@Override
	final public boolean updateImmediately()
	{
		// Returning true makes the preferences frame call refresh whenever this pane's row is
		// selected. refresh itself does nothing while the pane is initialized.
		return true;
	}

	/**
	* Requests the users and groups, the auth server prefs and the client
	* password security pref from the server.
	* <p><i>Description for interface Kaliclient</i></p>
	*/
	@Override
	final public void refresh()
	{
		// initialized is set true by handleKaliResponse and false by reset, so once the list has
		// arrived, later refresh calls do nothing until reset runs.
		if (!initialized)
		{
			//	Tell server we want to start receiving updates for groups...
			//	Cached values are not used.
			boolean useCache = false;
			// The tag parser must be installed before the request so the reply is parsed into a
			// List of UserInfo. handleKaliResponse removes it again.
			connection.setTagParser(BASE_PROPERTY, new UsersGroupsParser());
			connection.getProperty(BASE_PROPERTY, this, useCache);

			// The auth prefs and the client password security pref are fetched separately, each
			// with its own responder, and they do not depend on the user list.
			refreshAuthInfo();

			refreshClientPasswordSecurity();

		}
	}

	/**
	 * The wildcard key fetches every auth server pref in one request. AuthPrefListener copies the
	 * reply into authPrefs and updates the auth controls.
	 */
	private void refreshAuthInfo()
	{
		String property = ALL_AUTH_PREFS;
		KaliEventResponder responder = new AuthPrefListener();

		//	Cached values are not used.
		boolean useCache = false;
		connection.getProperty(property, responder, useCache);
	}

	/**
	 * The reply goes to ClientPasswordSecurityChangeListener, which selects the matching radio
	 * button or disables all three.
	 */
	private void refreshClientPasswordSecurity()
	{
		String property = SAVE_PASSWORD_PREF;
		KaliEventResponder responder = new ClientPasswordSecurityChangeListener();

		//	Cached values are not used.
		boolean useCache = false;
		connection.getProperty(property, responder, useCache);
	}

	/**
	 * Convenience method to reset the parsed values of this panel.
	 */
	private void reset()
	{
		// Controls are disabled and the tree is emptied before refetching. Removing the root's
		// children disposes each node, which marks every top-level UserInfo as deleted. The model
		// removal events also make GroupListUpdater rebuild the combo box.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		addMenuButton.setEnabled(false);
		editUserAction.setEnabled(false);
		usersTree.setEnabled(false);

		usersTree.clearSelection();
		root.removeAllChildren();
		initialized = false;

		//	Fetch everything again from the server
		refresh();
	}

	/**
	 * This method resets the combo box selection to the group whose id is
	 * stored in the pref.authserver.group pref.
	 */
	public void resetDefaultIMAuthGroup()
	{
		// Walks the combo box model for the group whose ID equals the stored default. The
		// separator and other non-UserInfo entries are skipped. When nothing matches, including an
		// empty pref or the "None" entry whose ID is null, the selection becomes null.
		if(authPrefs != null)
		{
			Object id = authPrefs.get(AUTH_GROUP_PREF);
			if (id == null)
				id = "";

			ListModel groups = imAuthGroupChoice.getModel();
			int numGroups = groups.getSize();
			UserInfo selectedGroup = null;
			for (int i = 0; i < numGroups && selectedGroup == null; ++i)
			{
				Object object = groups.getElementAt(i);
				if (object instanceof UserInfo)
				{
					UserInfo group = (UserInfo)object;
					if (id.equals(group.getID()))
						selectedGroup = group;
				}
			}

			//	Don't think we really need to worry about updating the
			//	change listeners...
			imAuthGroupChoice.setSelectedItem(selectedGroup);
		}
	}

	//-------------------------------------------------------------------
	//	PropertyChangeListener interface methods.
	//-------------------------------------------------------------------
	@Override
    final public void propertyChange(PropertyChangeEvent e)
	{
		// The names are compared case-insensitively with literals equal to AUTH_ENABLED_PREF and
		// SERVER_STATUS_PREF. An enabled change refetches all auth prefs, and a display change
		// refetches only the status text.
		String property = e.getPropertyName();

		//	Fetch the changed property again from the server
		if ("pref.authserver.enabled".equalsIgnoreCase(property))
			refreshAuthInfo();
		else if ("pref.authserver.display".equalsIgnoreCase(property))
			connection.getProperty(SERVER_STATUS_PREF, new ServerMessageListener(serverMessage), false);
	}

	//-------------------------------------------------------------------
	//	ActionListener Methods
	//-------------------------------------------------------------------

	private boolean tryClientPasswordSecurity(Object source) {
		// The index of the clicked button becomes the pref value. Clicking Medium sends the value
		// 1 for SAVE_PASSWORD_PREF inside a preflist element. The server's reply then reselects
		// the buttons. Returns false when the source is not one of the three buttons.
		int i = 0;
		for (JRadioButton b : clientPasswordSecurity) {
			Integer value = i++;
			if (b == source) {
				String tag = SAVE_PASSWORD_PREF;
				StringBuilder xml = new StringBuilder(tag.length() + 50);
				xml.append("<preflist><pref key='").append(tag).append("'>").append(value).append("</pref></preflist>");
				connection.setProperty(SAVE_PASSWORD_PREF, new String(xml), new ClientPasswordSecurityChangeListener());
				return true;
			}
		}
		return false;
	}

	/**
	 * Method from the ActionListener interface, receives component events from
	 * this class's components.
	 *
	 * @param evt Event belonging to one of the components in this event
	 */
	@Override
	final public void actionPerformed(ActionEvent evt)
	{
		//	Is this for us ?
		Object source = evt.getSource();
		// Password security radio buttons are handled first. Every other source is matched in the
		// branches below.
		if (tryClientPasswordSecurity(source))
			return;

		if (source == remove)
		{
			// getSelectionPaths returns null when nothing is selected, and then Remove does
			// nothing.
			TreePath[] selections = usersTree.getSelectionPaths();
			if (selections != null)
			{
				//	Ask for confirmation
				StringBuilder status = new StringBuilder(128);
				LinkedList<UsersTreeNode> selectedNodes = new LinkedList<>();

				int usersToDelete = 0;
				int groupsToDelete = 0;
				status.append(GUIResources.getText("errors", "This action cannot be undone."));

				//	Precheck to see if any admin groups are selected as
				//	admin group cannot be removed...
				//	That one is just dropped from the list...
				for (TreePath path : selections)
				{
					// Admin groups are never removed and are only named in the dialog text. Every
					// other node is queued, but only top-level entries are counted. A user listed
					// inside a group is just taken out of that group, so selecting only group
					// members skips the confirmation dialog.
					UsersTreeNode node = (UsersTreeNode)path.getLastPathComponent();
					if (node != null)
					{
						if (node.getAllowsChildren() && node.user.isAdmin())
						{
							String txt = GUIResources.getText("errors", "The ''{0}'' group will not be removed.");
							status.append('\n').append(MessageFormat.format(txt, node.toString()));
						}
						else
						{
							selectedNodes.add(node);

							//	A group member is only removed from its group, so it isn't counted
							if ((node.getParent() != null) && (node.getParent().getParent() != null))
								continue;

							// For a queued node that is not a group, isLeaf is always true, so
							// every top-level user is counted here.
							if (node.getAllowsChildren())
								groupsToDelete++;
							else if (node.isLeaf())
								usersToDelete++;
						}
					}
				}

				if (usersToDelete > 0 || groupsToDelete > 0)
				{
					String removeText = GUIResources.getText("button", "Remove");
					String reason = GUIResources.getText("errors", "Are you sure you want to remove the selected users and groups?");

					// The text follows the counts. For example, 2 users and 1 group give "selected
					// users and group", while 3 users and no groups give the plural "Remove Users"
					// button.
					if (usersToDelete > 0)
					{
						//	More than one group to remove!
						if (groupsToDelete > 1)
						{
							removeText = GUIResources.getText("button", "Remove");
							if (usersToDelete > 1)
								reason = GUIResources.getText("errors", "Are you sure you want to remove the selected users and groups?");
							else
								reason = GUIResources.getText("errors", "Are you sure you want to remove the selected user and groups?");
						}
						else if (groupsToDelete > 0)
						{
							removeText = GUIResources.getText("button", "Remove");
							if (usersToDelete > 1)
								reason = GUIResources.getText("errors", "Are you sure you want to remove the selected users and group?");
							else
								reason = GUIResources.getText("errors", "Are you sure you want to remove the selected user and group?");
						}
						else
						{
							//	No groups...
							removeText = GUIResources.getPlural("button", usersToDelete, "Remove User", "Remove Users");
							reason = GUIResources.getPlural("errors", usersToDelete, "Are you sure you want to remove the selected user?", "Are you sure you want to remove the selected users?");
						}
					}
					else
					{
						removeText = GUIResources.getPlural("button", groupsToDelete, "Remove Group", "Remove Groups");
						reason = GUIResources.getPlural("errors", groupsToDelete, "Are you sure you want to remove the selected group?", "Are you sure you want to remove the selected groups?");
					}

					Object cancel = GUIResources.getText("button", "Cancel");
					Object[] options;
					final int okOption;
					// The Remove button comes first on the Mac and last elsewhere, and okOption
					// records its index so only that choice goes on.
					if (CUtils.isMac)
					{
						options = new Object[] { removeText, cancel };
						okOption = 0;
					}
					else
					{
						options = new Object[] { cancel, removeText };
						okOption = 1;
					}

					// The dialog waits for an answer. Cancel, closing the window or any index
					// other than okOption ends the removal without changing anything.
					int action =
						OptionDialogFactory.getOptionNow
							(SwingUtilities.windowForComponent(this),
							reason, new String(status), getName(),
							JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
							options, cancel, CGenericDialog.DOCUMENT_MODAL, true);

					if (action != okOption)
						return;
				}

				for (UsersTreeNode node : selectedNodes)
				{
					if (node != null)
					{
						// The node is taken out of the tree before the server replies. If the
						// server refuses, EditListener resets the pane and refetches the true
						// list.
						UsersTreeNode parent = (UsersTreeNode)node.getParent();
						if (parent !=null)
						{
							parent.remove(node);
							final char action;
							final UserInfo user;
							final boolean sendEmptyPassword;
							// remove() disposes the node, and dispose marks the UserInfo deleted
							// only when the node was top-level. So a top-level entry is removed on
							// the server, while a member makes the parent group, now without that
							// name, be sent as an edit.
							if (node.user.deleted())		//	Remove Group
							{
								action = AddListener.REMOVE_ACTION;
								user = node.user;
							}
							else							//	Edit parent Group (Remove User)
							{
								action = AddListener.EDIT_ACTION;
								user = parent.user;
							}
							sendEmptyPassword = false;

							setProperty(user, sendEmptyPassword, new EditListener(this, user, action));
						}
					}
				}
			}
		}
		else if ((source == authEnabled) && authEnabled.isShowing())
		{
			// The isShowing checks skip clicks made while the control is off screen. The reply
			// goes to AuthEnabledChangeListener, which can open the configuration dialogs when the
			// server reports a config or password problem.
			String tag = AUTH_ENABLED_PREF;
			boolean enable = authEnabled.isSelected();

			StringBuilder xml = new StringBuilder(tag.length()+47);
			xml.append("<preflist><pref key='").append(tag).append("'>").append(CUtils.escapeXML(Boolean.toString(enable))).append("</pref></preflist>");
			connection.setProperty(AUTH_ENABLED_PREF, new String(xml), new AuthEnabledChangeListener());
		}
		else if ((source == authConfig) && authConfig.isShowing())
		{
			// checkURL stores the auth server's web address in the action command. An empty
			// command gives error feedback instead of opening anything.
			String url = authConfig.getActionCommand();
			if ((url != null) && (url.length() > 0))
			{
				try
				{
					CUtils.openURL(url);
				}
				catch (IOException | URISyntaxException e)
				{
					CDebug.handleError("UsersPane", e);
				}
			}
			else
				CDebug.provideErrorFeedback(authConfig);
		}
		else if ((source == remoteAuthConfig) && remoteAuthConfig.isShowing())
		{
			// Opens the server settings dialog with no extra message. If the user saves,
			// configureAuthServer resets the whole pane.
			configureAuthServer((Component)null);
		}
		else if (source == imAuthGroupChoice)
		{
			// The "None" entry is marked deleted, so choosing it gives a null ID and an empty
			// value that clears the default group. A pref is sent only when the new value differs
			// from authPrefs. For example, with "3" stored, choosing the group with ID "7" sends
			// "7".
			Object value = imAuthGroupChoice.getSelectedItem();
			UserInfo group = (value instanceof UserInfo) ? (UserInfo)value : null;

			Object gid = (group != null && !group.deleted()) ? group.getID() : null;
			if ((gid != null) || (imAuthGroupChoice.getItemCount() > 0))
			{
				String strValue = (gid != null) ? gid.toString() : "";
				if ((authPrefs == null) || !strValue.equals(authPrefs.get(AUTH_GROUP_PREF)))
				{
					String tag = AUTH_GROUP_PREF;
					StringBuilder xml = new StringBuilder(64);
					xml.append("<preflist><pref key='").append(tag).append("'>").append(CUtils.escapeXML(strValue)).append("</pref></preflist>");
					connection.setProperty(AUTH_GROUP_PREF, xml.toString(), new AuthGroupChangeListener(strValue));
				}
			}
		}
	}

	//-------------------------------------------------------------------
	//	TreeSelectionListener Methods
	//-------------------------------------------------------------------

	/**
	 * Method from the TreeSelectionListener interface, receives events from the
	 * groups tree when the user changes the selections.
	 *
	 * @param e TreeSelectionEvent representing the change
	 */
	@Override
	final public void valueChanged(TreeSelectionEvent e)
	{
		// Admin groups are counted so they are not treated as removable.
		TreePath[] selections = usersTree.getSelectionPaths();

		int adminGroupsSelected = 0;
		if (selections != null)
		{
			for (TreePath path : selections)
			{
				UsersTreeNode node = (UsersTreeNode)path.getLastPathComponent();
				if (node.getAllowsChildren() && node.user.isAdmin())
					adminGroupsSelected++;
			}
		}

		//	If there are non-admin selections, then we CAN remove. Otherwise we cannot
		boolean enabled = (selections != null && selections.length > adminGroupsSelected);

		//	However, if we disable the button, we need to transfer the focus or else
		//	we get stuck if the button is abruptly disabled...
		if (!enabled)
			remove.transferFocus();

		// editUserAction requires a single selection, because EditUserAction works on
		// getSelectionPath alone.
		remove.setEnabled(enabled);
		//	Only enable Edit when selection is one node!
		editUserAction.setEnabled(enabled && (selections != null) && (selections.length == 1));
	}

	//-------------------------------------------------------------------
	//	KaliEventResponder Methods
	//-------------------------------------------------------------------

	/**
	 * This is API REQUIRED by the KaliEventResponder interface.
	 * This method contructs the UI when the Kali server has responded with the
	 * (initial) user list.
	 *
	 * @param  evt KaliResponse from the server
	 */
	@Override
	final public void handleKaliResponse(final KaliResponse evt)
	{
		// This responder receives only the users and groups property, so its parser is no longer
		// needed. initialized becomes true even on failure, which stops refresh from asking again
		// until reset.
		connection.removeTagParser(BASE_PROPERTY);

		setCursor(null);
		initialized = true;

		int responseCode = evt.getResponseCode();
		// On failure the add menu and the tree stay disabled and the error is shown later. On
		// success the list is passed to TreeUpdater.
		boolean okResponse = (responseCode == KaliResponse.OK);
		addMenuButton.setEnabled(okResponse);
		usersTree.setEnabled(okResponse);
		usersTree.clearSelection();

		if (!okResponse)
		{
			switch (responseCode)
			{
			case KaliResponse.UNDEFINED:
				OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(this),
								GUIResources.getText("errors", "Unable to get User list for this InterMapper server."),
								GUIResources.getText("errors", "Server Settings are not implemented in this version of the InterMapper server."),
								GUIResources.getText("errors", "Unimplemented Feature"), JOptionPane.ERROR_MESSAGE);
				break;

			case KaliResponse.UNAUTHORIZED:
			case KaliResponse.BAD_PARAMETER:
				OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(this),
									GUIResources.getText("errors", "Unable to get Users and Groups."),
									(String)evt.getValue(),
									GUIResources.getText("errors", "Invalid Settings"), JOptionPane.ERROR_MESSAGE);
				break;

			default:
				KaliDebug.handleError(evt);
				break;
			}
		}
		else
		{
			Object value = evt.getValue();
			if (value instanceof List)
			{
				// The tree is filled by TreeUpdater through invokeLater, so the nodes and their
				// model events are handled on the event dispatch thread.
				List<UserInfo> userList = (List<UserInfo>)value;

				//	Now we construct the initial tree on the event dispatch thread.
				SwingUtilities.invokeLater(new TreeUpdater(root, userList));
			}
		}
	}

	//-------------------------------------------------------------------
	//	"Action Methods"
	//-------------------------------------------------------------------
	private String createXML(final UserInfo user, final boolean sendEmptyPassword, final boolean isServer661)
	{
		// Wraps the user's XML in usersgroups tags, so the server receives one element named after
		// BASE_PROPERTY with the user or group inside it.
		String tag = BASE_PROPERTY;

		String xml = user.toXML(sendEmptyPassword, isServer661);
		StringBuilder result = new StringBuilder(xml.length() + (tag.length() * 2) + 6);
		result.append('<').append(tag).append('>').append(xml).append('<').append('/').append(tag).append('>');
		return result.toString();
	}

	/**
	 * A null user sends nothing. The 6.6.1 version check is passed on to UserInfo.toXML along with
	 * the empty-password flag.
	 */
	private void setProperty(UserInfo user, boolean sendEmptyPassword, KaliEventResponder responder)
	{
		if (user != null)
		{
			//	For older servers, just not send empty passwords. Note groups don't use this.
			if (sendEmptyPassword && !serverSupportsEmptyPasswords() && !(user instanceof GroupInfo) && (user.getPassword() != null) && user.getPassword().isEmpty())
			{
				CDebug.warn("UsersPane", "Saving of empty passwords not implemented by target server");
				sendEmptyPassword = false;
			}
			final boolean isServer661 = connection.isServerVersionNewerOrEqualTo("6.6.1");
			String xml = createXML(user, sendEmptyPassword, isServer661);
			connection.setProperty(BASE_PROPERTY, xml, responder);
		}
	}

	/**
	 * Starts the depth-first search at the hidden root.
	 */
	protected UsersTreeNode getNodeForUser(UserInfo user)
	{
		return getNodeForUser(user, root);
	}

	/**
	 * Returns the first node, in preorder, whose user equals the given one, or null. A user can
	 * sit at the top level and inside groups, so sort order decides which of those nodes is found
	 * first.
	 */
	protected UsersTreeNode getNodeForUser(UserInfo user, UsersTreeNode node)
	{
		if (!user.equals(node.user))
		{
			Enumeration<UsersTreeNode> children = node.children();
			for (node = null; (node == null) && children.hasMoreElements(); )
				node = getNodeForUser(user, children.nextElement());
		}
		return node;
	}

	/**
	 * createChild returns null for a duplicate, and then nothing is sent. Adding to a group sends
	 * the whole group as an edit. Adding to the root creates the entry on the server through
	 * AddListener, which later stores the new ID.
	 */
	private UsersTreeNode addUser(UsersTreeNode parent, UserInfo user, int editCode)
	{
		UsersTreeNode node = parent.createChild(user);
		if (node != null)
		{
			final boolean sendEmptyPassword;
			KaliEventResponder responder;
			if (parent.getParent() != null)
			{
				sendEmptyPassword = false;
				user = parent.user;
				responder = new EditListener(this, user);
			}
			else
			{
				// editCode 2 from editUser means an empty password was chosen on purpose, so it is
				// sent. Groups never send one.
				sendEmptyPassword = !(user instanceof GroupInfo) && (editCode > 1);
				responder = new AddListener(this, user);
			}
			setProperty(user, sendEmptyPassword, responder);
		}
		return node;
	}

	/**
	 * An editCode of 1 never asks for an empty password, which is what group creation and drag and
	 * drop want.
	 */
	private UsersTreeNode addUser(UsersTreeNode parent, UserInfo user)
	{
		return addUser(parent, user, 1);
	}

	/**
	 * The dialog is owned by the enclosing dialog if there is one, and otherwise by the frame.
	 * GroupDialog is modal, and its name stays null when cancelled. Returns 1 whenever OK was
	 * accepted, even if the name did not change.
	 */
	private int editGroupName(GroupInfo group, boolean create)
	{
		Window w = SwingUtilities.windowForComponent(this);
		Window parent = (w instanceof Dialog) ? (Dialog)w : JOptionPane.getFrameForComponent(UsersPane.this);

		GroupDialog dialog = new GroupDialog(parent, root, group.getName(), create);
		dialog.setVisible(true);

		String name = dialog.name;
		boolean ok = (name != null);
		if (ok)
			group.setName(name);

		return ok ? 1 : 0;
	}

	// A temporary UserInfo to save previously used password or authenticate server password
	// for external user, the save UserInfo id as the key.
	static class UserInfoSaved
	{
		/**
		 * The passwords that an external user had before its passwords were cleared, kept so they
		 * can be put back later.
		 */
		String password = "";
		String oldPassword = "";

		UserInfoSaved(UserInfo user)
		{
			password = user.getPassword();
			oldPassword = user.getPassword();
		}

		/**
		 * Entries are keyed by the user's ID in a static map shared by every pane. After the if
		 * and else, a new entry built from the user's current password always replaces any
		 * existing one.
		 */
		static synchronized void saveUserInfo(UserInfo user)
		{
			if(externAuthenMap == null || externAuthenMap.size() <= 0 || !externAuthenMap.containsKey(user.getID()))
				; // do nothing
			else
			{
				UserInfoSaved saved = externAuthenMap.get(user.getID());
				// update passwords
				saved.password = user.getPassword();
				saved.oldPassword = user.getOldPassword();
			}
			UserInfoSaved saved = new UserInfoSaved(user);
			externAuthenMap.put(user.getID(), saved);
		}
		/**
		 * Copies a saved pair back into the user. Returns false when nothing is stored under its
		 * ID. Called by EditListener after the server accepts a user whose passwords are both
		 * null.
		 */
		static synchronized boolean restoreIfSaved(UserInfo user)
		{
			if(externAuthenMap == null || externAuthenMap.size() <= 0 || !externAuthenMap.containsKey(user.getID()))
				return false;
			UserInfoSaved saved = externAuthenMap.get(user.getID());
			user.setPassword(saved.password);
			user.setOldPassword(saved.oldPassword);
			return true;
		}
		/**
		 * HashMap allows a null ID key, so a user not yet given a server ID shares one entry.
		 */
		static final Map<Object,UserInfoSaved> externAuthenMap = new HashMap<>();
	}

	/**
	 * Shows UserDialog and copies any changes into user. Returns 0 for no change, 1 for a change,
	 * and 2 when the password was left empty on creation or changed to empty. Callers turn 2 into
	 * sendEmptyPassword.
	 */
	private int editUser(UserInfo user, boolean create)
	{
		String oldPassword = user.getPassword();
		String oldAccess = user.getGuestAccess();

		Window w = SwingUtilities.windowForComponent(this);
		Window parent = (w instanceof Dialog) ? (Dialog)w : JOptionPane.getFrameForComponent(UsersPane.this);

		// External users may be chosen only when the auth pane is showing, meaning the server
		// answered the auth prefs.
		final boolean allowEmptyUsers = authPane.isVisible();
		final boolean isServer661 = connection.isServerVersionNewerOrEqualTo("6.6.1");

		//	On older servers the old password is only tracked when a saved
		//	password can be found for the user.
		boolean showingOldPassword = isServer661;
		UserInfo shadowInfo = null;
		// On servers before 6.6.1, outside the console, a user whose password reports
		// passwordIsSpace is looked up in the current realm. A stored copy found there turns on
		// old password tracking.
		if (!isServer661 && !AppInfo.isConsole() && user.passwordIsSpace())
		{
			String realstr = connection.getCurrentRealm();
			shadowInfo = UserInfo.checkUserPassword(realstr, user);
			showingOldPassword = (shadowInfo != null);
		}
		UserDialog dialog = new UserDialog(parent, root, user, create, allowEmptyUsers, isServer661);
		dialog.setVisible(true);

		boolean ok = !dialog.wasCancelled();

		if (ok)
		{
			String value = dialog.getName();
			// Names are compared ignoring case, so renaming "bob" to "Bob" is not applied and does
			// not count as a change.
			ok = !value.equalsIgnoreCase(user.getName());
			if (ok)
				user.setName(value);

			boolean isExt = dialog.isExternal();
			if (isExt != user.isExternal())
			{
				user.setExternal(isExt);
				ok = true;
			}

			// Switching to external saves the passwords into UserInfoSaved and sends null
			// passwords. EditListener puts them back when the server accepts the edit.
			if (isExt)
			{
				//	If is external, save the previous passwords and
				//	then clear them.
				UserInfoSaved.saveUserInfo(user);
				user.setPassword(null);
				user.setOldPassword(null);
			}
			else if (dialog.isChangingPass())
			{
				String password = dialog.getPassword();
				// An empty new password is not stored here. That case is reported by the return
				// value of 2 instead.
				if (!password.isEmpty())
				{
					user.setPassword(password);
					if (shadowInfo != null)
					{
						//	Keep the saved password in step as well
						shadowInfo.setPassword(password);
					}
					ok = true;
				}

				//	Check to see if the old password was changed ...
				if (showingOldPassword && !create)
				{
					password = user.getOldPassword();
					if (!StringUtils.equalString(password, oldPassword, true))
					{
						user.setOldPassword(oldPassword);
					}
				}
			}
			else if (showingOldPassword && !create)
			{
				//	Not changing password, use the same one...
				String password = user.getPassword();
				String localpassword = user.getOldPassword();
				if (!StringUtils.equalString(password, localpassword, true))
					user.setOldPassword(password);
			}

			// A blank address clears guest access. The null checks treat a change from null to a
			// value, or back, as a change.
			value = dialog.getAddress();
			if (value.length() == 0)
				value = null;

			if ((oldAccess != value) && ((value == null) || !value.equals(oldAccess)))
			{
				user.setGuestAccess(value);
				ok = true;
			}
		}
		if (!ok)
			return 0;	//	no changes

		if (dialog.isPasswordEmpty() && (create || dialog.isPasswordChanged()))
			return 2;

		return 1;
	}

	/**
	 * Checks only top-level names, with exact case. For example, with "Unnamed" and "Unnamed 1"
	 * taken, the loop returns "Unnamed 2". The #### pattern prints the number without grouping
	 * separators.
	 */
	protected String newName()
	{
		int nextUser = 1;
		String name = GUIResources.getText("title", "Unnamed");

		//	Loop through the existing users until we find a name that isn't in use
		final String pattern = GUIResources.getText("title", "Unnamed {0,number,####}");
		boolean common = true;

		while (common)
		{
			//	Enumerate our first generation above the root
			//	These represent all our users and groups
			Enumeration<UsersTreeNode> users = root.children();
			for (common = false; users.hasMoreElements() && !common; )
			{
				UsersTreeNode node = users.nextElement();
				UserInfo user = node.user;
				common = name.equals(user.getName());
			}
			if (common)
				name = MessageFormat.format(pattern, Integer.valueOf(nextUser++));
		}

		return name;
	}

	/**
	 * The Configure button gets an address only when the enabled pref is "true", ignoring case,
	 * and a server is set. The address is the trimmed server name after the https scheme, followed
	 * by a colon and the port when there is one.
	 */
	protected void checkURL()
	{
		Object value = authPrefs.get(AUTH_ENABLED_PREF);
		boolean selected = (value != null) && "true".equalsIgnoreCase(value.toString());
		String urlStr = "";

		if (selected)
		{
			value = authPrefs.get(AUTH_SERVER_PREF);
			if (value != null)
			{
				StringBuilder url = new StringBuilder(128);

				url.append("https://").append(value.toString().trim());
				value = authPrefs.get(AUTH_PORT_PREF);
				if (value != null)
					url.append(':').append(value);

				urlStr = new String(url);
			}
		}
		setURL(urlStr);

		//	Now do our own group pref...
		value = authPrefs.get(AUTH_GROUP_PREF);
		for (UserInfo group : getGroups())
		{
			if (group != null)
				group.setExternal((value != null) && value.equals(group.getID()));
		}
	}

	/**
	 * The address is kept as the button's action command, and an empty or null address disables
	 * the button.
	 */
	protected void setURL(String URLStr)
	{
		authConfig.setActionCommand(URLStr);
		authConfig.setEnabled((URLStr != null) && !URLStr.isEmpty());
	}

	/**
	 * Returns a new list of the top-level groups in tree order, so callers such as
	 * GroupListUpdater can add to it freely.
	 */
	protected List<GroupInfo> getGroups()
	{
		List<GroupInfo> groups = new LinkedList<>();
		int numFirstGeneration = root.getChildCount();
		for (int i = 0; i < numFirstGeneration; ++i)
		{
			TreeNode node = root.getChildAt(i);
			if (node.getAllowsChildren())
			{
				UserInfo user = ((UsersTreeNode)node).user;
				if (user instanceof GroupInfo)
					groups.add((GroupInfo)user);
			}
		}

		return groups;
	}

	/**
	 * Falls back to the pane's frame when the active window is neither a Frame nor a Dialog.
	 */
	private Window getAuthParent()
	{
		Window window = WindowManager.getActiveWindow(this);

		if (!(window instanceof Frame) && !(window instanceof Dialog))
			window = JOptionPane.getFrameForComponent(UsersPane.this);

		return window;
	}

	/**
	 * The dialog shows itself from its constructor and is modal, so it is already closed when
	 * wasCancelled is read. Any confirmed change resets and refetches the whole pane.
	 */
	private boolean configureAuthPassword(Component msg)
	{
		Window w = getAuthParent();
		AuthPasswordDialog dialog = new AuthPasswordDialog(w, msg);
		boolean changed = !dialog.wasCancelled();
		if (changed)
			reset();

		return changed;
	}

	/**
	 * Works like configureAuthPassword, but the dialog also edits the server, port and user name.
	 */
	private boolean configureAuthServer(Component msg)
	{
		Window w = getAuthParent();
		AuthConfigureDialog dialog = new AuthConfigureDialog(w, msg);
		boolean changed = !dialog.wasCancelled();
		if (changed)
			reset();

		return changed;
	}

	/**
	 * A null user gets the plain user icon. Otherwise group, external and admin pick the icon. For
	 * example, an external admin group gets EXTERNAL_ADMIN_GROUP_ICON.
	 */
	static Icon getIcon(UserInfo user)
	{
		Icon icon;

		if (user == null)
			icon = UsersPane.USER_ICON;
		else
		{
			boolean group = user instanceof GroupInfo;
			boolean external = user.isExternal();
			boolean admin = user.isAdmin();

			if (group)
			{
				if (external)
					icon = admin ? UsersPane.EXTERNAL_ADMIN_GROUP_ICON : UsersPane.EXTERNAL_GROUP_ICON;
				else
					icon = admin ? UsersPane.ADMIN_GROUP_ICON : UsersPane.GROUP_ICON;
			}
			else if (external)
				icon = admin ? UsersPane.EXTERNAL_ADMIN_USER_ICON : UsersPane.EXTERNAL_USER_ICON;
			else
				icon = admin ? UsersPane.ADMIN_USER_ICON : UsersPane.USER_ICON;
		}
		return icon;
	}

	//-------------------------------------------------------------------
	//	Inner classes
	//-------------------------------------------------------------------

	//-------
	//	The AuthGroupChangeListener class gets the reply from the server
	//	to update our prefs and the group combo box selection.
	private class AuthGroupChangeListener implements KaliEventResponder
	{
		/**
		 * The group ID string this responder sent, stored in authPrefs only if the server accepts
		 * it.
		 */
		private final Object newValue;

		private AuthGroupChangeListener(Object newValue)
		{
			this.newValue = newValue;
		}

		/**
		 * The combo box is reset even when the change failed, so a refused choice goes back to the
		 * stored group.
		 */
		@Override
		public void handleKaliResponse(KaliResponse evt)
		{
			if (evt.isOk())
				authPrefs.put(AUTH_GROUP_PREF, newValue);

			SwingUtilities.invokeLater(() -> { resetDefaultIMAuthGroup(); });
		}
	}

	/**
	 * Clicking empty space without modifiers clears the selection and ends any cell edit. Clicks
	 * while something is selected go to a DoubleClickActionAdapter that runs the edit action.
	 */
	private class TreeMouseListener extends MouseAdapter
	{
		private final MouseListener doubleClickListener;

		TreeMouseListener(Action editAction)
		{
			doubleClickListener = new DoubleClickActionAdapter(usersTree, editAction);
		}

		@Override
		public void mouseClicked(MouseEvent event)
		{
			//	0xf: none of shift, ctrl, meta or alt held down
			if (((event.getModifiers() & 0xf) == 0) && (usersTree.getRowForLocation(event.getX(), event.getY()) < 0))
			{
				usersTree.clearSelection();
				if (usersTree.isEditing())
					usersTree.getCellEditor().stopCellEditing();
			}

			if (usersTree.getSelectionCount() > 0)
			{
				//	Double-click edits the selection.
				event.consume();
				// The event is consumed before being forwarded, so the edit is handled here and
				// nowhere else.
				doubleClickListener.mouseClicked(event);
			}
		}
	}

	//-------
	//
	private class GroupListUpdater implements TreeModelListener
	{
		/**
		 * Any model event, including changes to members inside a group, rebuilds the combo box,
		 * because a group could have been added, renamed or removed.
		 */
		@Override
		public void treeNodesChanged(TreeModelEvent e)
		{
			updateComboBoxModel();
		}

		@Override
		public void treeNodesInserted(TreeModelEvent e)
		{
			updateComboBoxModel();
		}

		@Override
		public void treeNodesRemoved(TreeModelEvent e)
		{
			updateComboBoxModel();
		}

		@Override
		public void treeStructureChanged(TreeModelEvent e)
		{
			updateComboBoxModel();
		}

		/**
		 * Rebuilds the combo list as "None", a separator and then the groups. "None" is marked
		 * deleted so actionPerformed turns it into an empty group ID.
		 */
		private void updateComboBoxModel()
		{
			List<GroupInfo> groups = getGroups();
			GroupInfo none = new GroupInfo(null, GUIResources.getText("label", "None"));
			none.delete();
			groups.add(0, none);

			GenericMutableComboBoxModel model = new GenericMutableComboBoxModel(groups);
			// The separator goes in only when at least one group follows "None".
			if (groups.size() > 1)
				model.insertElementAt(GenericComboBoxModel.SEPARATOR, 1);

			//	Stop listening while the model is replaced so no action
			//	events get processed.
			imAuthGroupChoice.removeActionListener(UsersPane.this);
			// The pane stops listening while the model is swapped and the stored group is
			// reselected, so neither step sends a pref.
			imAuthGroupChoice.setModel(model);

			resetDefaultIMAuthGroup();
			imAuthGroupChoice.addActionListener(UsersPane.this);
			imAuthGroupChoice.ensureMinimumTextWidth(0);
		}
	}

	//-------
	//
	private static class TreeUpdater implements Runnable
	{
		/**
		 * Fills the root from the parsed list and then clears the list and its own map.
		 */
		private final UsersTreeNode root;
		private final List<UserInfo> usersgroups;

		TreeUpdater(UsersTreeNode root, List<UserInfo> usersgroups)
		{
			this.root = root;
			this.usersgroups = usersgroups;
		}

		@Override
		public void run()
		{
			// Maps each name to its entry as the list is walked, so a group's member names only
			// find users and groups that came earlier in the list or the group itself.
			Map<String,UserInfo> children = new HashMap<>(usersgroups.size(), 1.0f);
			for (UserInfo user : usersgroups)
			{
				String name = user.getName();
				children.put(name, user);

				//	Have a TreeNode for the user or group
				UsersTreeNode node = root.createChild(user);

				//	If we actually create this group, then add its members
				if ((node != null) && (user instanceof GroupInfo))
				{
					// createChild returns null for a duplicate group, so a duplicate's members are
					// not added a second time. Member names that match nothing seen yet are
					// skipped.
					List<String> leaves = ((GroupInfo)user).getUsers();
					if ((leaves != null) && !leaves.isEmpty())
					{
						for (String leaf : leaves)
						{
							UserInfo member = children.get(leaf);
							if (member != null)
								node.createChild(member);
						}
					}
				}
			}
			usersgroups.clear();
			children.clear();
		}
	}

	private static class UsersTreeCellRenderer extends GenericTreeCellRenderer
	{
		/**
		 * Applied to a row's icon to grey it while that row is the current drop target.
		 */
		private static final RGBImageFilter dropFilter = new GrayFilter(true, 20);

		private boolean isDropTarget;
		private boolean isSelected;

		//	No-arg constructor
		UsersTreeCellRenderer()
		{
			setLeafIcon(UsersPane.USER_ICON);
			setOpenIcon(UsersPane.GROUP_ICON);
			setClosedIcon(UsersPane.GROUP_ICON);
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean focused)
		{
			JTree.DropLocation dropLocation = tree.getDropLocation();
			final TransferHandler handler = tree.getTransferHandler();
			// The row is the drop target when the transfer handler maps the tree's drop location
			// to this very node. A drop target is drawn unselected so its drop highlight shows
			// instead.
			isDropTarget = (handler instanceof UsersTransferHandler) && (((UsersTransferHandler)handler).getDropTarget(dropLocation) == value);
			isSelected = sel && !isDropTarget;
			Component comp = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focused);

			if (comp instanceof JLabel)
			{
				JLabel label = (JLabel)comp;

				// Leaf rows below a group get the member icon. The drop target gets a greyed copy,
				// made by filtering the icon's image.
				Icon icon = UsersPane.getIcon(((UsersTreeNode)value).user);

				//	Group members get their own icon
				if (leaf)
				{
					TreeNode parent = ((TreeNode)value).getParent();
					if (parent != null && parent.getParent() != null)
						icon = UsersPane.GROUP_MEMBER_ICON;
				}

				if (isDropTarget)
				{
					ImageProducer prod = new FilteredImageSource(((ImageIcon)icon).getImage().getSource(), dropFilter);
					Image grayImage = Toolkit.getDefaultToolkit().createImage(prod);
					icon = new ImageIcon(grayImage);
				}

				// A disabled tree draws the disabled icon, so the chosen icon is set there as
				// well.
				if (comp.isEnabled())
					label.setIcon(icon);
				else
					label.setDisabledIcon(icon);
			}

			return comp;
		}

		//-------------------------------------------------------------------
		//	Overridden Swing methods
		//-------------------------------------------------------------------

		@Override
		protected void paintComponent(Graphics g)
		{
			//	Unselected cells use the non-selection colors; a drop target
			//	gets the drop highlight.
			if (!isSelected)
			{
				// Non-selected cells paint their own background and text colour before the
				// superclass paints. A drop target then paints the drop highlight on top.
				setForeground(getTextNonSelectionColor());

				Color bg = getBackgroundNonSelectionColor();
				if (bg != null)
				{
					g.setColor(bg);
					g.fillRect(0, 0, getWidth(), getHeight());
				}
			}
			if (isDropTarget)
			{
				paintDropTargetBackground(0, 0, getWidth(), getHeight(), getBackground(), g);
				Color fg = UIManager.getColor("Tree.dropCellForeground");
				setForeground((fg != null) ? fg : getTextSelectionColor());
			}
			super.paintComponent(g);
		}
	}

	/**
	 * A tree node that mirrors one UserInfo and listens to its property changes. Children are kept
	 * in a sorted ArrayList that stays null until the first child. Adding or removing a child also
	 * adds or removes the child's name in this node's GroupInfo and fires the DefaultTreeModel
	 * event. Admin groups push their admin flag down to their members.
	 */
	private static class UsersTreeNode implements MutableTreeNode, Comparable<UsersTreeNode>, PropertyChangeListener
	{
		private final UserInfo user;
		//	The MutableTreeNode stuff ...
		private TreeNode parent;
		/**
		 * Set to null by dispose. Every child copies its parent's model when createChild builds
		 * it.
		 */
		private DefaultTreeModel model;
		private ArrayList<UsersTreeNode> children;
		/**
		 * Fixed at construction to whether the entry is a GroupInfo, and set to false by dispose.
		 */
		private boolean allowChildren;
		/**
		 * Cached from checkAdmin and true only for admin groups, so members and leaves always hold
		 * false.
		 */
		private boolean isAdmin;

		/**
		 * Creates a node for the given user in the given tree model.
		 *
		 * @param model TreeModel against which this TreeNode will get its changes
		 * @param parent Parent node of this node
		 * @param user User represented by this node in the tree
		 * @param isParent Whether or not this node can have children (determines isLeaf)
		 */
		UsersTreeNode(DefaultTreeModel model, MutableTreeNode parent, UserInfo user, boolean isParent)
		{
			// The node listens to its UserInfo from the start. dispose stops the listening when
			// the node leaves the tree.
			this.model = model;
			setParent(parent);
			this.user = user;
			this.allowChildren = isParent;
			user.addPropertyChangeListener(this);
			checkAdmin();
		}

		UsersTreeNode(DefaultTreeModel model, MutableTreeNode parent, UserInfo user)
		{
			// Only GroupInfo entries can have children. Every other UserInfo becomes a leaf.
			this(model, parent, user, user instanceof GroupInfo);
		}

		//-------------------------------------------------------------------
		//	TreeNode implementation methods.
		//-------------------------------------------------------------------

		/**
		 * Returns the child TreeNode at index childIndex.
		 *
		 * @param childIndex
		 * @return TreeNode
		 */
		@Override
		public TreeNode getChildAt(int childIndex)
		{
			// A node with no child list throws with a message instead of a NullPointerException.
			// Otherwise the list's own bounds checks apply.
			if (getChildCount() ==  0)
				throw new ArrayIndexOutOfBoundsException(this + " has no children");
			return children.get(childIndex);
		}

		/**
		 *	Returns the number of children TreeNodes the receiver contains.
		 *
		 * @return int
		 */
		@Override
		public int getChildCount()
		{
			// A null list means no children.
			return children == null ? 0 : children.size();
		}

		/**
		 *	Returns the parent TreeNode of the receiver.
		 *
		 * @return TreeNode
		 */
		@Override
		public TreeNode getParent()
		{
			return parent;
		}

		/**
		 *	Returns the index of node in the receivers children.
		 *
		 * @param node
		 * @return int
		 */
		@Override
		public int getIndex(TreeNode node)
		{
			// Returns -1 both when there are no children and when the node is not among them.
			if (node == null)
				throw new IllegalArgumentException("argument is null");

			return getChildCount() > 0 ? children.indexOf(node) : -1;
		}

		/**
		 * Returns true if the receiver allows children.
		 *
		 * @return boolean
		 */
		@Override
		public boolean getAllowsChildren()
		{
			return allowChildren;
		}

		/**
		 * Returns true if the receiver is a leaf.
		 *
		 * @return boolean
		 */
		@Override
		public boolean isLeaf()
		{
			return !getAllowsChildren();
		}

		/**
		 * Returns the children of the receiver as an Enumeration.
		 *
		 * @return Enumeration
		 */
		@Override
		public Enumeration<UsersTreeNode> children()
		{
			// Returns an empty enumeration when there is no child list.
			return children == null ? CUtils.emptyEnumeration() : new IteratorEnumeration<>(children.iterator());
		}

		//-------------------------------------------------------------------
		//	MutableTreeNode implementation methods.
		//-------------------------------------------------------------------

		/**
		 * Inserts child at position index in the receiver's children.
		 *
		 * @param child
		 * @param index
		 */
		@Override
		public void insert(MutableTreeNode child, int index)
		{
			// This node's user is cast to GroupInfo, which holds for groups and for the root's own
			// GroupInfo. The model event must follow the list change so listeners see the new
			// child at its index. A member added to an admin group becomes admin.
			children.add(index, (UsersTreeNode)child);
			UserInfo usrInfo = ((UsersTreeNode)child).user;
			String name = usrInfo.getName();
			GroupInfo group = (GroupInfo)user;
			group.addUser(name);

			model.nodesWereInserted(this, new int[]{index});

			if (isAdmin)
				usrInfo.setAdmin(true);
		}

		/**
		 * Removes the child at index from the receiver's children.
		 *
		 * @param index
		 */
		@Override
		public void remove(int index)
		{
			// Resolves the index to the child and uses the same removal path.
			remove((MutableTreeNode)getChildAt(index));
		}

		/**
		 * Removes node from the receiver's children.
		 *
		 * @param child
		 */
		@Override
		public void remove(MutableTreeNode child)
		{
			// The index is taken before the child leaves the list, because the removal event must
			// report where it was. The child's own children go first, then the child is disposed,
			// its name is taken out of this group, and a member leaving an admin group loses
			// admin.
			int index = getIndex(child);
			if (index >= 0)
			{
				UsersTreeNode childNode = (UsersTreeNode)child;
				childNode.removeAllChildren();

				children.remove(child);
				childNode.dispose();

				UserInfo usrInfo = childNode.user;
				String name = usrInfo.getName();
				GroupInfo group = (GroupInfo)user;
				group.removeUser(name);

				model.nodesWereRemoved(this, new int[]{index}, new Object[]{child});

				if (isAdmin)
					usrInfo.setAdmin(false);
			}
		}

		/**
		 * Ignored; the user object is fixed.
		 *
		 * @param object Object
		 */
		@Override
		final public void setUserObject(Object object)
		{
		}

		/**
		 * Does nothing for a node with no parent.
		 */
		@Override
		public void removeFromParent()
		{
			MutableTreeNode parentNode = (MutableTreeNode)getParent();
			if (parentNode != null)
				parentNode.remove(this);
		}

		//-------------------------------------------------------------------
		//	Other methods
		//-------------------------------------------------------------------
		public void setParent(MutableTreeNode newParent)
		{
			// Only the pointer changes. The parent's child list is left as it is.
			parent = newParent;
		}

		/**
		 * The public form never carries children over, so the new node starts empty.
		 */
		public UsersTreeNode createChild(UserInfo usrInfo)
		{
			return createChild(usrInfo, null);
		}

		public void removeAllChildren()
		{
			// Each child is removed through remove(), so names, model events and disposal happen
			// one by one. The list is then dropped to null.
			if (children != null)
			{
				while (!children.isEmpty())
					remove(children.get(0));
				children.clear();
				children = null;
			}
		}

		@Override
		public int compareTo(UsersTreeNode o)
		{
			// Sibling order and duplicate detection both come from UserInfo.compareTo.
			return user.compareTo(o.user);
		}

		@Override
		public String toString()
		{
			// Tree rows and the remove dialog text show the entry's toString.
			return user.toString();
		}

		/**
		 * This method gets called when a bound property is changed.
		 *
 		 * @param e A PropertyChangeEvent object describing the event source and the property that has changed.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			// A "label" change means a rename. The node removes itself and its parent makes a
			// fresh node at the sorted position. The children are detached first so removal does
			// not dispose them, and the parent pointer is cleared so dispose does not mark the
			// user deleted.
			String propertyName = e.getPropertyName();
			if (propertyName.equals("label"))
			{
				UsersTreeNode parentNode = (UsersTreeNode)getParent();
				if (parentNode != null)
				{
					//	The name changed, so the sort position may have changed too:
					//	remove this node and create a new one at the correct position,
					//	carrying the children over.
					ArrayList<UsersTreeNode> childList = children;
					children = null;
					UserInfo info = user;

					//	Reset our parent pointer so that we don't get dropped
					//	in the clearing of the parent...
					setParent(null);

					parentNode.remove(this);
					parentNode.createChild(info, childList);
				}
			}
			else if (propertyName.equals("admin"))
			{
				// The admin flag is recomputed, which may cascade to members, and the row is
				// repainted for its icon.
				checkAdmin();
				model.nodeChanged(this);
			}
			else if (propertyName.equals("external"))
				model.nodeChanged(this);
			else if (propertyName.equals("delete"))
				((UsersTreeNode)getParent()).remove(this);
		}

		/**
		 * Inserts a node in sorted order. The loop stops after the first existing child that
		 * compares greater, and previous() steps back before it. For example, inserting C into [B,
		 * D] lands at index 1. Inserting E runs off the end and is appended. An empty list gives
		 * index 0. An equal entry gets the new node disposed and returns null.
		 */
		private UsersTreeNode createChild(UserInfo usrInfo, ArrayList<UsersTreeNode> grandchildren)
		{
			if (!getAllowsChildren())
				throw new IllegalStateException("Leaf UsersTreeNodes are not allowed to have children!");

			if (children == null)
				children = new ArrayList<>(10);

			//	We always create this node, BUT
			//	we must dispose() of it if we're putting in a duplicate!!!
			UsersTreeNode child = new UsersTreeNode(model, this, usrInfo);

			//	We use a "sorted set" (for this parent level only) by using
			//	ListIterators of the ArrayList.
			ListIterator<UsersTreeNode> itr = children.listIterator();
			int comp = 0;
			while (itr.hasNext() && (comp >= 0))
			{
				//	If they're equal, then return null after disposing from the recent
				//	construction...
				comp = child.compareTo(itr.next());
				if (comp == 0)
				{
					child.dispose();
					return null;
				}
			}

			if (comp < 0)
				itr.previous();

			//	Before we add it in, we must remember to do the groups...
			if (child.getAllowsChildren() && (grandchildren != null))
			{
				// A renamed group keeps its existing members. They are set to point at the new
				// node before it is inserted.
				child.children = grandchildren;
				for (UsersTreeNode grandkid : grandchildren)
					grandkid.setParent(child);
			}

			insert(child, itr.nextIndex());
			return child;
		}

		private void checkAdmin()
		{
			// Members are updated only when the flag actually changes. Their setAdmin calls fire
			// "admin" on their own nodes, which then recompute to false because they are leaves.
			final boolean wasAdmin = isAdmin;
			isAdmin = getAllowsChildren() && user.isAdmin();
			if (wasAdmin != isAdmin)
			{
				//	Cascade down through children!!
				Enumeration<UsersTreeNode> childNodes = children();
				while (childNodes.hasMoreElements())
				{
					UsersTreeNode node = childNodes.nextElement();
					node.user.setAdmin(isAdmin);
				}
			}
		}

		private void dispose()
		{
			// Only a top-level node, whose parent is the root, marks its UserInfo deleted. Nodes
			// inside groups just stop listening. Nulling the model and allowChildren leaves the
			// node unusable afterwards.
			user.removePropertyChangeListener(this);

			if (getParent() != null)
			{
				if (getParent().getParent() == null)
					user.delete();

				setParent(null);
			}

			removeAllChildren();
			model = null;
			allowChildren = false;
			isAdmin = false;
		}
	}

	//
	private class GroupDialog extends CGenericDialog implements ActionListener
	{
		/**
		 * Modal dialog for naming a group. name stays null unless OK is accepted, and
		 * editGroupName reads it after the dialog closes.
		 */
		private final JTextField nameField = new GenericTextField(12);
		private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
		private final TreeNode treeNode;
		private final String originalName;
		private String name;

		private GroupDialog(final Window w, final TreeNode root, final String groupName, final boolean create)
		{
			// A modal dialog with no title. The title is set on the next line from whether the
			// group is being created or edited.
			super(w, null, true);
			String title = create ? GUIResources.getText("title", "Create Group") : GUIResources.getText("title", "Edit Group");
			setTitle(title);

			treeNode = root;
			originalName = groupName;

			setModality(DOCUMENT_MODAL, true);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);

			JPanel contentPane = new CGenericPanel(null);
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
			contentPane.setBorder(BorderFactory.createEmptyBorder(12, 18, 14, 18));

			//	Name controls
			Container panel = new Box(BoxLayout.LINE_AXIS);
			JLabel label = new JLabel(GUIResources.getText("label", "Name:"), GROUP_ICON, SwingConstants.LEADING);
			label.setLabelFor(nameField);
			panel.add(label);
			panel.add(Box.createHorizontalStrut(4));

			nameField.setText(groupName);
			panel.add(nameField);
			contentPane.add(panel);

			//	Error label
			JLabel errorLabel = new JLabel();
			contentPane.add(layoutErrorLabel(nameField, errorLabel));

			//	Button controls
			Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
			JButton ok = new JButton(GUIResources.getText("button", "OK"));
			layoutConfirmationButtons(buttonPanel, ok, cancel);
			contentPane.add(buttonPanel);
			setContentPane(contentPane);

			getRootPane().setDefaultButton(ok);
			setResizable(false);
			pack();

			// The verifier checks names against top-level entries with a 255-character limit.
			// NameChecker reads it to show live error text while OK is pressed.
			nameField.setInputVerifier(new NameVerifier(originalName, treeNode, 255));

			//	Position window before creating dependencies
			WindowPositioner.setLocationRelativeTo(SwingUtilities.windowForComponent(UsersPane.this), this);

			createDependencies(nameField, ok, errorLabel, new NameChecker());

			nameField.addActionListener(this);
			ok.addActionListener(this);
			cancel.addActionListener(this);
			initCancelButton(cancel);

			nameField.requestFocusInWindow();

			nameField.setToolTipText(GUIResources.getText("tooltip", "Enter group name"));
		}

		//-------------------------------------------------------------------
		//	ActionListener methods.
		//-------------------------------------------------------------------
		@Override
		public void actionPerformed(ActionEvent evt)
		{
			Object source = evt.getSource();
			// Both Enter in the name field and the OK button validate here. Only Cancel skips it.
			if (source != cancel)
			{
				String n = nameField.getText().trim();
				// The trimmed name must be non-empty and at most 255 characters. Each failure
				// beeps, returns focus to the field and leaves the dialog open.
				if (n.length() == 0)
				{
					getToolkit().beep();

					//	Optimize for usability
					nameField.requestFocus();

					//	Describe the problem to the client
					OptionDialogFactory.showMessageDialog(this,
												GUIResources.getText("errors", "Please choose a different name"),
												GUIResources.getText("errors", "Empty names are not allowed"),
												GUIResources.getText("errors", "Invalid Name"), JOptionPane.WARNING_MESSAGE);
					return;
				}
				if (n.length() > 255)
				{
					getToolkit().beep();

					//	Optimize for usability
					nameField.requestFocus();

					//	Describe the problem to the client
					OptionDialogFactory.showMessageDialog(this,
												GUIResources.getText("errors", "Please choose a different name"),
												GUIResources.getText("errors", "The entered name should be no longer than 255 characters"),
												GUIResources.getText("errors", "Invalid Name"), JOptionPane.WARNING_MESSAGE);
					return;
				}

				//	Skip the check when the name is unchanged.
				if (!n.equalsIgnoreCase(originalName))
				{
					//	Names of users and groups must be unique, ignoring case
					Enumeration<? extends TreeNode> nodes = treeNode.children();
					while (nodes.hasMoreElements())
					{
						UsersTreeNode node = (UsersTreeNode)nodes.nextElement();
						if (n.equalsIgnoreCase(node.user.getName()))
						{
							getToolkit().beep();

							//	Optimize for usability
							nameField.requestFocus();

							//	Describe the problem to the client
							String status = GUIResources.getText("errors", "A user or group named \"{0}\" already exists.");
							OptionDialogFactory.showMessageDialog(this,
										GUIResources.getText("errors", "Please choose a different name."),
										MessageFormat.format(status, n),
										GUIResources.getText("errors", "Invalid Name"), JOptionPane.WARNING_MESSAGE);
							return;
						}
					}
				}
				name = n;
			}
			// The dialog closes on OK and on Cancel. Only OK sets name.
			setVisible(false);
			dispose();
		}
	}

	//	This class checks that a name is non-empty, unique among the users
	//	and groups and not longer than maxLen.
	//	Note we assume trimmed strings in the runtime state!!
	private static class NameVerifier extends GenericTextField.TrimmedNonEmptyInputVerifier
	{
		/**
		 * Extends the trimmed non-empty check with uniqueness among the root's children and a
		 * length limit. The flags read by NameChecker are reset on every verify call.
		 */
		private final TreeNode rootNode;
		private final String originalName;
		private final int maxLen;
		private boolean toolong = false;
		private boolean nameUnique = true;

		private NameVerifier(String name, TreeNode root, int maxLen)
		{
			super();
			originalName = name;
			rootNode = root;
			this.maxLen = maxLen;
			toolong = false;
		}

		@Override
		public boolean verify(JComponent input)
		{
			// nameUnique starts false and stays false when the name is unchanged, so the flags
			// only explain a verify call that returned false.
			nameUnique = false;
			toolong = false;
			boolean validInput = super.verify(input);
			if (validInput)
			{
				JTextComponent textField = (JTextComponent)input;

				String text = textField.getText().trim();

				if (!text.equalsIgnoreCase(originalName))
				{
					validInput = isUniqueName(rootNode, text);
					nameUnique = validInput;
				}

				//	Turn off if maxLen <= 0
				if ((maxLen > 0) && (text.length() > maxLen))
				{
					validInput = false;
					toolong = true;
				}
			}
			return validInput;
		}

		/**
		 * True after the last verify found the text longer than maxLen.
		 */
		public boolean isNameTooLong()
		{
			return toolong;
		}

		public int getMaxLen()
		{
			return maxLen;
		}

		public boolean isNameUnique()
		{
			return nameUnique;
		}

		/**
		 * Compares case-insensitively with each top-level entry's name and stops at the first
		 * match.
		 */
		public static boolean isUniqueName(TreeNode rootNode, String text)
		{
			boolean uniqueName = true;

			Enumeration<? extends TreeNode> nodes = rootNode.children();
			while(uniqueName && nodes.hasMoreElements())
			{
				UsersTreeNode node = (UsersTreeNode)nodes.nextElement();
				if (text.equalsIgnoreCase(node.user.getName()))
					uniqueName = false;
			}
			return uniqueName;
		}

		/**
		 * Focus may leave the field even while it holds an invalid name.
		 */
		@Override
		public final boolean shouldYieldFocus(JComponent input)
		{
			//	Focus may always leave the field.
			return true;
		}
	}

	// This class is REQUIRED by the createDependencies method on the JTextField
	// subclass.  It only reports the error text, it should never try to "do"
	// anything like change focus or twiddle the controls.
	private static class NameChecker implements CGenericDialog.InputChecker
	{
		/**
		 * Re-runs the field's verifier and turns its result into error text, returning null when
		 * the input passes. For example, a 300-character name gives "Name too long (>255)".
		 */
		@Override
		public String checkInput(JTextComponent textField)
		{
			String name = textField.getText();
			InputVerifier inputVerifier = textField.getInputVerifier();
			String errorText = null;

			if ((inputVerifier != null) && !inputVerifier.verify(textField))
			{
				//	Explain why it failed
				String trimedName = (name != null) ? name.trim() : "";
				if (trimedName.isEmpty())
					errorText = GUIResources.getText("errors", "Empty name");
				else if (inputVerifier instanceof NameVerifier)
				{
					NameVerifier nameVerifier = (NameVerifier)inputVerifier;
					if (nameVerifier.isNameTooLong())
					{
						int maxLen = nameVerifier.getMaxLen();
						errorText = GUIResources.getText("errors", "Name too long (>{0})");
						errorText = MessageFormat.format(errorText, Integer.valueOf(maxLen));
					}
					else if (!nameVerifier.isNameUnique())
						errorText = GUIResources.getText("errors", "Duplicate name, choose a different one");
				}
				else
					errorText = GUIResources.getText("errors", "Invalid user name");
			}
			return errorText;
		}
	}


	//
	private static final String PASSWORD_OR_AUTO_LOGIN_REQUIRED =
					GUIResources.getText("errors", "Password or auto-login address required");

	private static final String TEXT_PASSWORD = GUIResources.getText("label", "Password:");
	private static final String TEXT_NEW_PASSWORD = GUIResources.getText("label", "New Password:");
	private static final String TEXT_ENTER_PASSWORD = GUIResources.getText("tooltip", "Enter password");
	private static final String TEXT_ENTER_NEWPASS = GUIResources.getText("tooltip", "Enter new password");
	private static final String TEXT_ENTER_CURRENTPASS = GUIResources.getText("tooltip", "Enter current password");

	//
	private class UserDialog extends CGenericDialog implements ActionListener
	{
		/**
		 * Fields for editing a user. changePassword exists only when editing. oldPasswordField
		 * exists only when editing a user whose current password is set.
		 */
		private final JTextField nameField = new GenericTextField(8);

		private final JPasswordField passwordField = new PassivePasswordField(8);

		private final JTextField addressField = new GenericTextField(12);

		private final JCheckBox userIsExternal = new JCheckBox(GUIResources.getText("button", "Use External Authentication"),false);
		private final JLabel nameLabel = new JLabel(GUIResources.getText("label", "Name:"), USER_ICON, SwingConstants.CENTER);
		private final JLabel passwordLabel = new JLabel(GUIResources.getText("label", TEXT_PASSWORD));
		/**
		 * Stays null when creating. Code that reads it treats null as "the password is always
		 * being set".
		 */
		private JCheckBox changePassword = null;
		private JPasswordField oldPasswordField = null;
		private JLabel oldPasswordLabel = null;

		private final JButton cancelButton = new JButton(GUIResources.getText("button", "Cancel"));
		/**
		 * A ConditionalButton whose enabled state comes from isVerified, so OK reflects every
		 * field together.
		 */
		final JButton okButton;

		/**
		 * True when creating, or when the auth pane is showing. It decides whether the external
		 * checkbox shows and counts.
		 */
		private final boolean emptyUserAllowed;
		private final TreeNode treeNode;
		private final String originalName;
		private final String originalPass;

		private final JLabel addressErrorLabel = new JLabel();
		private boolean cancelled;
		private final Font smallFont;
		private PasswordComboPane newPassCombo = null;
		private PasswordComboPane oldPassCombo = null;
		/**
		 * Kept as a field so togglePasswordControls can tell it whether the password is being
		 * changed.
		 */
		private final NonNullAddressVerifier addrNonNullVerifier;

		//
		private UserDialog(final Window f, final TreeNode root, final UserInfo user, final boolean create, final boolean allowEmptyUsers, final boolean isServer661)
		{
			// The verifiers are created before the layout, because layoutPanelAndSetControls wires
			// them to the OK button. pack runs only after the layout has added every row.
			super(f, null, true);

			nameLabel.setVerticalTextPosition(SwingConstants.CENTER);
			passwordLabel.setVerticalTextPosition(SwingConstants.CENTER);
			nameLabel.setHorizontalTextPosition(SwingConstants.RIGHT);

			Font lableFont = passwordLabel.getFont();
			smallFont = lableFont.deriveFont(lableFont.getSize2D() - 2.0f);

			String title = create ? GUIResources.getText("title", "Create User") : GUIResources.getText("title", "Edit User");
			setTitle(title);

			//	Create changePassword and oldPasswordField later in
			//	layoutPanelAndSetControls()
			oldPasswordField = null;

			// External users are allowed when creating, or when the auth pane is showing.
			emptyUserAllowed = create || allowEmptyUsers;
			treeNode = root;

			originalName = user.getName();

			originalPass = user.getPassword();

			setModality(DOCUMENT_MODAL, true);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);

			//	Create the verifiers
			addrNonNullVerifier = new NonNullAddressVerifier(create);
			nameField.setInputVerifier(new NameVerifier(originalName, treeNode, 255));
			addressField.setInputVerifier(addrNonNullVerifier);

			//	Create the layout and check state
			JPanel contentPane = new CGenericPanel(null);

			//	Button controls
			okButton = new CGenericDialog.ConditionalButton(() -> isVerified());

			//	Do it
			layoutPanelAndSetControls(contentPane, user, create, isServer661);

			setContentPane(contentPane);
			getRootPane().setDefaultButton(okButton);
			setResizable(false);

			//	This must be done after layoutPanelAndSetControls() so any
			//	extra components added into the dialog are included!
			pack();

			WindowPositioner.setLocationRelativeTo(SwingUtilities.windowForComponent(UsersPane.this), this);

			//	Make all the listeners talk to us
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			userIsExternal.addActionListener(this);
			if (changePassword != null)
				changePassword.addActionListener(this);

			initCancelButton(cancelButton);

			//	Don't let the password field grow vertically
			passwordField.setMaximumSize(new Dimension(Integer.MAX_VALUE, passwordField.getPreferredSize().height));

			nameField.requestFocusInWindow();

			//	Description of the field!
			nameField.setToolTipText(GUIResources.getText("tooltip", "Enter user name"));

			if (create)
				passwordField.setToolTipText(TEXT_ENTER_PASSWORD);
			else
				passwordField.setToolTipText(TEXT_ENTER_NEWPASS);

			addressField.setToolTipText(GUIResources.getText("tooltip", "Enter addresses to log users in automatically"));
			userIsExternal.setToolTipText(GUIResources.getText("tooltip", "Select if this user should be authenticated via InterMapper Authentication Server"));

			setErrorLabels();

			//
			boolean isExternal = user.isExternal();
			// Change password starts checked but disabled for external users.
			// togglePasswordControls then applies the matching enabled states and OK status.
			if (changePassword != null)
			{
				changePassword.setEnabled(isExternal == false);
				changePassword.setSelected(true);
			}
			userIsExternal.setSelected(isExternal);

			togglePasswordControls(isExternal);
		}

		private void setErrorLabels()
		{
			addressErrorLabel.setFont(smallFont);
			addressErrorLabel.setForeground(Color.red);
			addressErrorLabel.setHorizontalTextPosition(SwingConstants.LEFT);
			addressErrorLabel.setVerticalTextPosition(SwingConstants.TOP);
		}

		/**
		 * True when the user had a non-empty password before the dialog opened.
		 */
		private boolean verifyOriginalPass()
		{
			return (originalPass != null) && (originalPass.length() > 0);
		}

		private boolean isVerified()
		{
			return isVerifiedLocal(null);
		}

		/**
		 * Fills reason.x with 1 when the result depends on the check that keeps the old password
		 * without an address. togglePasswordControls then re-touches the address field to show
		 * why.
		 */
		private boolean isVerifiedLocal(Point reason)
		{
			if (reason != null)
			{
				reason.x = -1;
				reason.y = -1;
			}

			boolean isExtern = isExternal();
			boolean nameVerified = isVerified(nameField);
			boolean addrVerified = isVerified(addressField);
			boolean passwordVerified = true;

			boolean oldpassVerified = true;
			// The password fields are verified only for non-external users who are setting a
			// password.
			if ( (!isExtern) && ((changePassword == null) || changePassword.isSelected()))
			{
				passwordVerified = isVerified(passwordField);
				if (oldPasswordField != null)
					oldpassVerified = isVerified(oldPasswordField);
			}

			//	Without an address and without changing the password, the
			//	original password must exist.
			if ((!isExtern) && (addressField.getText().trim().length() == 0) &&
				(changePassword != null) && !changePassword.isSelected())
			{
				oldpassVerified = verifyOriginalPass();
				if (reason != null)
					reason.x = 1;
			}
			return nameVerified && addrVerified && passwordVerified && oldpassVerified;
		}

		/**
		 * True for a trimmed address that is not blank.
		 */
		private boolean haveAddress()
		{
				String a = getAddress();
				return ((a != null) && !a.isBlank());
		}

		/**
		 * Builds a three-column grid: name, the optional change-password checkbox, new password,
		 * the optional current password, the external checkbox, a separator, the automatic-login
		 * text and address field, the address error label, and the buttons. The password and
		 * address verifiers are linked as codependents.
		 */
		void layoutPanelAndSetControls(JPanel contentPane, UserInfo user, boolean create, boolean isServer661)
		{
			boolean hide = true;
			boolean initialCheck = false;
			// The address field's checker is created first because the password checkers are
			// linked to its verifier below.
			CGenericDialog.TextInputVerifier addressVerifier = createDependencies(addressField, okButton, addressErrorLabel, new AddressChecker(), initialCheck, true);

			final int maxCols = 3;
			TabularLayout layout = new TabularLayout(contentPane, 4, 6, maxCols);
			contentPane.setLayout(layout);
			layout.setLeftMargin(12);
			layout.setRightMargin(12);
			layout.setTopMargin(12);
			layout.setBottomMargin(12);

			//	Name
			nameLabel.setLabelFor(nameField);
			nameField.setText(originalName);

			int rowIndex = 0;
			layout.addComponent(rowIndex, nameLabel);
			layout.setCellVertAlign(rowIndex, 0, 1);

			PasswordComboPane newFieldCombo = new PasswordComboPane(nameField);

			layout.addComponent(rowIndex, newFieldCombo, 2);

			newFieldCombo.createDependencies(okButton, new NameChecker(), false, true);

			//	Now add in the password controls...
			final boolean showingOldPass;
			if (create)
			{
				showingOldPass = false;
			}
			else
			{

				String legend;
				// The current password row is shown only for an existing non-empty password that
				// does not report passwordIsSpace.
				if ((originalPass != null) && !originalPass.isEmpty() && !user.passwordIsSpace())
				{
					showingOldPass = true;
					legend = GUIResources.getText("button", "Change password (current password required)");
				}
				else
				{
					showingOldPass = false;
					legend = GUIResources.getText("button", "Change password");
				}

				changePassword = new JCheckBox(legend, true);

				rowIndex++;
				layout.addComponent(rowIndex, changePassword, 3);
			}

			rowIndex++;
			passwordLabel.setText(create ? TEXT_PASSWORD : TEXT_NEW_PASSWORD);
			passwordLabel.setLabelFor(passwordField);
			layout.addComponent(rowIndex, passwordLabel);
			layout.setCellVertAlign(rowIndex, 0, 1);

			newPassCombo = new PasswordComboPane(passwordField, "", PasswordComboPane.SHOW_CONCEALED_TEXT);
			layout.addComponent(rowIndex, newPassCombo, 2);

			InputChecker passwordChecker = newPassCombo.createStdPasswordChecker(false, originalPass, create ? TEXT_ENTER_PASSWORD : TEXT_ENTER_NEWPASS);

			//	The password and address fields depend on each other
			TextInputVerifier tv1 = newPassCombo.createDependencies(okButton, passwordChecker, false, false);
			addCodependent(tv1, addressVerifier);

			//	Maybe show the OLD password controls...
			if (!create && showingOldPass)
			{
				oldPasswordField = new PassivePasswordField(8);
				oldPasswordLabel = new JLabel(GUIResources.getText("label", "Current Password:"));
				oldPasswordLabel.setVerticalTextPosition(SwingConstants.CENTER);

				oldPasswordField.setToolTipText(TEXT_ENTER_CURRENTPASS);

				rowIndex++;
				oldPasswordLabel.setLabelFor(oldPasswordField);
				layout.addComponent(rowIndex, oldPasswordLabel);
				layout.setCellVertAlign(rowIndex, 0, 1);

				oldPassCombo = new PasswordComboPane(oldPasswordField, "", PasswordComboPane.SHOW_CONCEALED_TEXT);
				layout.addComponent(rowIndex, oldPassCombo, 2);

				//	An empty current password is allowed only if there was none before
				boolean localAllowEmpty = (originalPass != null) ? originalPass.isEmpty() : true;

				InputChecker oldpassChecker = oldPassCombo.createOldPasswordChecker(originalPass, TEXT_ENTER_CURRENTPASS);
				TextInputVerifier tv2 = oldPassCombo.createDependencies(okButton, oldpassChecker, false, localAllowEmpty);
				addCodependent(tv2, addressVerifier);
			}
			else
			{
				oldPasswordField = null;
				oldPasswordLabel = null;
			}

			//	External users
			if (!emptyUserAllowed && !create)
			{
				userIsExternal.setVisible(false);
			}
			else
			{
				rowIndex++;
				userIsExternal.setVisible(true);
				layout.addComponent(rowIndex, userIsExternal, 3);
			}

			//	Automatic login
			rowIndex++;
			layout.addComponent(rowIndex, new GenericSeparator(SwingConstants.HORIZONTAL), 3);

			rowIndex++;
			JLabel addressLabel = new JLabel(GUIResources.getText("label", "Automatic Login:"));
			layout.addComponent(rowIndex, addressLabel, 3);
			addressLabel.setLabelFor(addressField);

			rowIndex++;
			LabelPane longLabel = new LabelPane(GUIResources.getText("label", "Clients from this IP address range will be automatically identified as this user without checking their password:"));
			longLabel.setFont(smallFont);
			layout.addComponent(rowIndex, longLabel, 3);
			layout.setCellVertAlign(rowIndex, 0, 0);

			rowIndex++;
			layout.addSpaceRow(3);

			rowIndex++;
			addressField.setText(user.getGuestAccess());
			layout.addComponent(rowIndex, addressField, 3);

			rowIndex++;
			layout.addComponentAt(rowIndex, 0, addressErrorLabel, 3);
			// The error label's row sits 8 pixels closer to the address field above it.
			layout.setRowGapAdjustment(rowIndex - 1, -8);

			rowIndex++;
			Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
			layoutConfirmationButtons(buttonPanel, okButton, cancelButton);

			rowIndex++;
			layout.addComponent(rowIndex, buttonPanel, 3);

			layout.setColumnTextHoriAlign(0, SwingConstants.RIGHT);
			layout.setColumnTextHoriAlign(1, SwingConstants.LEFT);
			layout.setColumnTextHoriAlign(2, SwingConstants.LEFT);
			int coln1Width = layout.setColumnWidthFitText(0, 0);

			// Column 1 fits sixteen W characters plus 10 pixels. For example, 10-pixel W's give
			// 170, and columns 2 and 3 together get at least 235 or the password combo's minimum
			// width, whichever is larger.
			int coln2Width =
				10 +	// A little padding
				GraphicsUtilities.getTextWidth(
					"WWWWWWWWWWWWWWWW",	// 16 W's
					passwordField.getFont());

			Dimension dmSize = newPassCombo.getMinimumSize();
			int col2_col3_Width = Math.max(coln2Width + 65, dmSize.width);

			layout.setColumnWidth(1, coln2Width);

			// The long explanation wraps within the label column plus the field columns.
			longLabel.setMaximumWidth(coln1Width + col2_col3_Width);
		}

		/**
		 * Address verifier that also decides whether an empty address is acceptable. It shows its
		 * errors directly in addressErrorLabel and remembers the last one for AddressChecker.
		 */
		private class NonNullAddressVerifier extends AccessDialog.AddressVerifier
		{
			private final boolean isCreating;
			private boolean isChangePassEnabled = true;
			private String lastErrorText = null;

			NonNullAddressVerifier(final boolean create)
			{
				super();
				isCreating = create;
			}
			//
			@Override
			protected final boolean isNullable()
			{
				//	The address may be empty for external users or when there
				//	is a non-empty password.
				boolean nullable =
					//	Creating: external or a password is given
					(isCreating ? (isExternal() || !isPasswordStrEmpty()) :
					//	Editing: the password is also kept when it isn't being changed
					(isExternal() ||
					(!isChangePassEnabled) ||
					(isChangePassEnabled && !isPasswordStrEmpty())));

				// An empty address is allowed for external users, when a password is typed, or
				// when editing without changing the password. For example, creating a non-external
				// user with a blank password is not nullable, so an empty address fails.
				return nullable;
			}

			/**
			 * togglePasswordControls calls this each time the external or change-password state
			 * changes.
			 */
			void setChangePasswordEnabled(boolean enable)
			{
				isChangePassEnabled = enable;
			}

			//	Saves us from actually calling upon the parsing machinery again...
			String getLastErrorText()
			{
				// Returns the text from the last failed verify, or null after a passing one.
				return lastErrorText;
			}

			/**
			 * Focus is never held in the address field.
			 */
			@Override
			public final boolean shouldYieldFocus(JComponent input)
			{
				//	Focus may always leave the field.
				return true;
			}

			/**
			 * Shows or hides the label, and sets new text only when it differs from what is
			 * already shown.
			 */
			void checkAddrError(String result)
			{
				if (addressErrorLabel != null)
				{
					boolean showError = (result != null);
					if (addressErrorLabel.isVisible() != showError)
						addressErrorLabel.setVisible(showError);

					String curText = addressErrorLabel.getText();
					if ((result != curText) && (((result == null) && (curText.length() > 0)) ||
						((result != null) && !result.equals(curText))))
					{
						addressErrorLabel.setText(result);
					}
				}
			}

			//
			@Override
			public boolean verify(JComponent input)
			{
				// Checks each trimmed, non-empty comma-separated entry with
				// Access.isValidAddressFilter and stops at the first bad one. Empty entries such
				// as the gap in "a,,b" are skipped. With no valid entry at all, the address is
				// required unless isNullable allows it.
				boolean addrVerified = true;
				int goodCount = 0;
				JTextComponent textField = (JTextComponent)input;
				String content = textField.getText().trim();
				if ( (content != null) && (!content.isBlank()) )
				{
					String[] addresses = content.split(",");
					if ((addresses != null) && (addresses.length > 0))
					{
						for (int k = 0; (k < addresses.length) && addrVerified; k++)
						{
							if (addresses[k] != null && (addresses[k].length() > 0))
							{
								String trimedFilter = addresses[k].trim();
								if (trimedFilter.length() > 0)
								{
									if (!Access.isValidAddressFilter(trimedFilter))
									{
										String errorText = GUIResources.getText("errors", "Invalid address: ");
										lastErrorText = errorText + trimedFilter;
										//	Just "put it up"
										checkAddrError(errorText + trimedFilter);
										addrVerified = false;
									}
									else
										goodCount++;
								}
							}
						}
					}
				}

				//	No address, and one is required
				if (addrVerified && (goodCount == 0) && (!isNullable()))
				{
					addrVerified = false;
					checkAddrError(PASSWORD_OR_AUTO_LOGIN_REQUIRED);
					lastErrorText = PASSWORD_OR_AUTO_LOGIN_REQUIRED;
				}

				if (addrVerified)
				{
					//	Just "take it down"
					checkAddrError(null);
					lastErrorText = null;
				}

				return addrVerified;
			}
		}

		private class AddressChecker implements CGenericDialog.InputChecker
		{
			/**
			 * Uses the last error from NonNullAddressVerifier when that is the field's verifier.
			 * It then adds one more rule: a user who keeps a password that does not exist, with no
			 * address, gets the required message.
			 */
			@Override
			public String checkInput(JTextComponent textField)
			{
				//	Null is a good result ...
				String errorText = null;
				InputVerifier addressVerifier = textField.getInputVerifier();
				if ((addressVerifier != null) && (addressVerifier instanceof NonNullAddressVerifier))
				{
					NonNullAddressVerifier nullableVerifier = (NonNullAddressVerifier)addressVerifier;
					if (!nullableVerifier.verify(textField))
						errorText = nullableVerifier.getLastErrorText();
				}
				else	//	Supplied verifier cannot tell us the exact error (reverify)
				{
					String address = textField.getText();

					if ( (address == null || address.isEmpty()) && !isPasswordStrEmpty())
					{
						//	If explicitly no address specified and there IS a non-null password,
						//	the address is NOT required ...
						return null;
					}
					else if ((addressVerifier != null) && !addressVerifier.verify(textField))
					{
						if (address != null && !address.trim().isEmpty())
							errorText = GUIResources.getText("errors", "Invalid address range.");
						else
						{
							if (!isExternal() && isPasswordEmpty())
								errorText = PASSWORD_OR_AUTO_LOGIN_REQUIRED;
						}
					}
				}
				if ((errorText == null || errorText.isEmpty()) && !isExternal() &&
					(addressField.getText().trim().length() == 0) &&
					(changePassword != null) && !changePassword.isSelected() && !verifyOriginalPass())
				{
					//	The password isn't being changed, there is no original password
					//	and there is no address...
					errorText = PASSWORD_OR_AUTO_LOGIN_REQUIRED;
				}
				return errorText;
			}
		}

		@Override
		@Deprecated
		public void show()
		{
			//	Closing the dialog any other way than OK counts as cancelled
			cancelled = true;
			// The OK path sets cancelled back to false, so any other way of closing counts as
			// cancelled.
			super.show();
		}

		/**
		 * Disables Change password for external users and reapplies the password controls.
		 */
		private void toggleExternal()
		{
			boolean isExternal = isExternal();
			if (changePassword != null)
				changePassword.setEnabled( ! isExternal);

			togglePasswordControls(isExternal);
		}
		/**
		 * Reused for every isVerifiedLocal call made from togglePasswordControls.
		 */
		private Point ptxReason = new Point(-1, -1);
		/**
		 * The password controls are enabled only for non-external users who are setting a
		 * password. The OK button is updated only when its verified state changes.
		 */
		private void togglePasswordControls(boolean isExternal)
		{
			boolean okSatatus = okButton.isEnabled();

			//	Toggles whether the password controls are enabled based on
			//	both the isExternal state and the changePassword checkBox state!
			boolean enablePass = !isExternal & ((changePassword == null) || changePassword.isSelected());
			addrNonNullVerifier.setChangePasswordEnabled(enablePass);

			//	New password controls
			passwordLabel.setEnabled(enablePass);
			if (oldPasswordLabel != null)
				oldPasswordLabel.setEnabled(enablePass);
			if (newPassCombo != null)
				newPassCombo.setEnabled(enablePass);
			else if (!enablePass && (newPassCombo == null))
				passwordField.setText("");
			//	Old password controls, might be null...
			if (oldPassCombo != null)
				oldPassCombo.setEnabled(enablePass);

			// Touching the address field makes it re-verify, because whether an empty address is
			// allowed has just changed.
			if (enablePass)
			{
				//	Re-dirty the address field since it may
				//	be unverified now
				touch(addressField);
			}

			boolean verified = isVerifiedLocal(ptxReason);

			if ((verified == false) && (ptxReason.x > 0))
				touch(addressField);
			if (verified != okSatatus)
			{
				okButton.setEnabled(verified);
			}
		}

		/**
		 * cancelled is set after dispose, and wasCancelled is read only once the modal dialog has
		 * closed.
		 */
		private void doCancel()
		{
			setVisible(false);
			dispose();
			cancelled = true;
		}
		/**
		 * Final check when OK is pressed. Returns true only when the name, password and address
		 * rules all hold, and shows a message for the first rule that fails. A name unchanged
		 * ignoring case is accepted without re-verifying.
		 */
		private boolean doOkay()
		{
			String name = getName();

			InputVerifier nameVerifier = nameField.getInputVerifier();
			if (((nameVerifier != null) && ((name.equalsIgnoreCase(originalName) || nameVerifier.verify(nameField))) ||
				((nameVerifier == null) && (name != null && name.trim().length() != 0)))
				)
			{
				//	A password is required unless external, an address is given or the password is kept
				if ( (!emptyUserAllowed || !isExternal()) &&
					!haveAddress() && isPasswordEmpty() && isPasswordChanged())
				{
					CDebug.provideErrorFeedback(passwordField);
					String status = GUIResources.getText("errors", "Please enter a password containing a non-space character.");
					String reason = GUIResources.getText("errors", "A password is required unless external authentication is in use.");
					OptionDialogFactory.showMessageDialog(this, status, reason,
							GUIResources.getText("errors", "Information Required"), JOptionPane.WARNING_MESSAGE);
					return false;
				}
				else	//
				{
					//	From addressField
					String addressList = getAddress();
					// Entries are split on commas and trimmed one by one. The first entry that
					// cannot be read as a filter gets a dialog, and is selected once the field
					// regains focus.
					String[] addresses = ((addressList == null) || (addressList.isEmpty())) ? new String[0] : addressList.split(",");
					boolean haveAddresses = (addresses.length != 0);
					if (haveAddresses)
					{
						for (String a : addresses)
						{
							String address = a.trim();
							if (!Access.isValidAddressFilter(address))
							{
								CDebug.provideErrorFeedback(addressField);

								//	Describe the problem to the client
								String reason = GUIResources.getText("errors", "Unable to interpret ''{0}''.");
								OptionDialogFactory.showMessageDialog(this,
											GUIResources.getPlural("errors", addresses.length, "Please re-enter the IP address filter.", "Please re-enter the IP address filters."),
											MessageFormat.format(reason, address),
											GUIResources.getText("errors", "Invalid IP Filter"), JOptionPane.WARNING_MESSAGE);

								// The bad entry is located by indexOf in the whole list, so the
								// selection lands on its first occurrence.
								int startSel = (addressList == null) ? 0 : addressList.indexOf(address);
								int endSel = startSel + address.length();

								//	Add a focus listener to reselect the offending text once the field
								//	gets the focus back. The selection is done later on the event
								//	dispatch thread.
								addressField.addFocusListener(new FocusAdapter()
									{
										@Override
										public void focusGained(FocusEvent e)
										{
											// The one-shot listener selects the text later on the
											// event dispatch thread and then removes itself.
											SwingUtilities.invokeLater(() -> { addressField.select(startSel, endSel); });

											addressField.removeFocusListener(this);
										}
									}
								);
								return false;
							}
						}
					}

					boolean okay = true;
					// Without external users, either an address or any typed password is enough,
					// even one of spaces. Otherwise a password longer than 128 characters, or an
					// empty new password with no address for a non-external user, is refused.
					if (!emptyUserAllowed)
					{
						if (!haveAddresses && (passwordField.getDocument().getLength() == 0))
						{
							CDebug.provideErrorFeedback(passwordField);
							String status = GUIResources.getText("errors", "Please enter a password and/or IP address.");
							String reason = GUIResources.getText("errors", "You must supply either a password, an\nAutomatic Login address, or both.");
							OptionDialogFactory.showMessageDialog(this, status, reason,
										GUIResources.getText("errors", "Information Required"), JOptionPane.WARNING_MESSAGE);
							okay = false;
						}
					}
					else
					{
						boolean tooLong = isPasswordTooLong();
						if (tooLong || (!isExternal() && !haveAddresses && isPasswordEmpty() && isPasswordChanged()))
						{
							String status = GUIResources.getText("errors", "Please enter a valid password and/or IP address.");
							String reason;
							if (tooLong)
								reason = GUIResources.getText("errors", "A valid password must be no longer than 255 characters.");
							else if (haveAddresses == false)
								reason = GUIResources.getText("errors", "Must supply at least one IP address filter with an empty password.");
							else
								reason = GUIResources.getText("errors", "A valid password must contain at least one non-whitespace character.");

							CDebug.provideErrorFeedback(passwordField);
							OptionDialogFactory.showMessageDialog(this, status, reason,
									GUIResources.getText("errors", "Information Required"), JOptionPane.WARNING_MESSAGE);
							okay = false;
						}
					}
					return okay;
				}
			}
			CDebug.provideErrorFeedback(nameField);
			return false;
		}

		//	Catch all "control" events via this
		@Override
		final public void actionPerformed(ActionEvent evt)
		{
			// Enter in a field and OK both reach doOkay, and the dialog closes only when it
			// returns true.
			Object source = evt.getSource();
			if (source == userIsExternal)
			{
				toggleExternal();
			}
			else if (source == changePassword)
			{
				boolean isExternal = isExternal();
				togglePasswordControls(isExternal);
			}
			else if (source == cancelButton)
			{
				doCancel();
			}
			else if (doOkay())
			{
				//	Only if the data is consistent
				cancelled = false;
				setVisible(false);
				dispose();
			}
		}

		/**
		 * Read after the modal dialog closes. True unless OK passed doOkay.
		 */
		public boolean wasCancelled()
		{
			return cancelled;
		}

		/**
		 * Trimmed only when the text contains a space character, so a name ending only in a tab
		 * comes back untrimmed.
		 */
		@Override
		public String getName()
		{
			String localName = nameField.getText();
			if ((localName != null) && (localName.indexOf(' ') >= 0))
				localName = localName.trim();
			return localName;
		}

		/**
		 * Returns "" for an empty field. A password containing a space is passed through
		 * StringUtils.combineWhiteSpaces before being returned.
		 */
		public String getPassword()
		{
			char[] pass = passwordField.getPassword();
			if ((pass != null) && (pass.length > 0))
			{
				String password = new String(pass);
				if (password.indexOf(' ') >= 0)
					password = StringUtils.combineWhiteSpaces(password);

				return password;
			}
			else
				return "";
		}

		/**
		 * The external flag counts only while the checkbox is visible, matching isExternal for the
		 * hidden case.
		 */
		public boolean isChangingPass()
		{
			boolean isExternal = userIsExternal.isVisible() && userIsExternal.isSelected();
			return ((!isExternal) & ((changePassword == null) || changePassword.isSelected()));
		}

		public String getAddress()
		{
			return addressField.getText().trim();
		}

		/**
		 * True only if external users are allowed and the visible checkbox is checked.
		 */
		public boolean isExternal()
		{
			return emptyUserAllowed &&
				userIsExternal.isVisible() &&
				userIsExternal.isSelected();
		}

		/**
		 * Only the space character counts as blank here, so a field of tabs is not empty.
		 */
		public final boolean isPasswordStrEmpty()
		{
			char[] pass = passwordField.getPassword();
			if ((pass != null) && (pass.length > 0))
			{
				for (int k = 0; k < pass.length; k++)
				{
					if (pass[k] != ' ')
						return false;
				}
			}
			//	Only spaces, or nothing at all
			return true;
		}

		//
		public final boolean isPasswordEmpty()
		{
			// True for an empty password, or for whitespace typed over a different non-empty
			// original. For example, an original "abc" and a typed "   " gives true.
			String p = getPassword();
			boolean result = (
				(p == null) ||
				(p.isEmpty()) ||
				((p.trim().isEmpty() && (originalPass != null) && (!originalPass.isEmpty()) && !originalPass.equals(p)))
				);
			p = null;
			return result;
		}

		/**
		 * With a non-empty original this returns whether the typed password equals that original.
		 * Without one it returns isPasswordEmpty.
		 */
		public final boolean isPasswordChanged()
		{
			boolean result;
			if ((originalPass != null) && !originalPass.isEmpty())
			{
				String p = getPassword();
				result = (originalPass.equals(p));
				p = null;
			}
			else
			{
				result = isPasswordEmpty();
			}

			return result;
		}

		/**
		 * Limits the password returned by getPassword to 128 characters.
		 */
		private boolean isPasswordTooLong()
		{
			String p = getPassword();
			boolean result = (p.length() > 128);
			p = null;
			return result;
		}
	}

	/**
	 * Tree that scrolls itself while a drag hovers within margin pixels of an edge of its visible
	 * area.
	 */
	private static class UsersTree extends JTree implements Autoscroll
	{
		private static final int margin = 10;

		//
		UsersTree(TreeModel model)
		{
			// Autoscrolls is turned on in the JTree base class as well as through the Autoscroll
			// interface.
			super(model);
			setAutoscrolls(true);
		}

		/**
		 * Every path is reported as already expanded.
		 */
		@Override
		public boolean hasBeenExpanded(TreePath path)
		{
			return true;
		}

		/**
		 * Near the top the tree scrolls up one row, and near the bottom down one row. Near the
		 * left or right edge it scrolls a margin-wide strip into view. For example, a point 5
		 * pixels below the top of the visible rect scrolls to the row above.
		 */
		@Override
		public void autoscroll(Point p)
		{
			int row = getClosestRowForLocation(p.x, p.y);
			if (row >= 0)
			{
				//	Only scroll when the point is within the margin of an edge
				//	of the visible area.
				Rectangle rect = getVisibleRect();
				int y = (p.y - rect.y);
				if (y <= margin)
				{
				    // We're scrolling up!!!!
					if (row > 0)
						row--;
				}
				else if (rect.height - y > margin)
				{
					int x = (p.x - rect.x);
					if (x <= margin)
					{
						// We're scrolling left!!!!
						x = Math.max(0, rect.x - margin);
					}
					else if (rect.width - x > margin)
						// We're not scrolling!!!
						return;
					else
						// We're scrolling right!!!!
						x = Math.min(getWidth(), rect.x + rect.width);

					rect.setBounds(x, rect.y, margin, rect.height);
					scrollRectToVisible(rect);
					return;
				}
				else if (row < getRowCount() - 1)
				{
					//	We are scrolling DOWN!!!
					row++;
				}
				scrollRowToVisible(row);
			}
		}

		/**
		 * Insets are measured from the component's full bounds to margin pixels inside the visible
		 * rect. For example, a visible rect starting at y 100 gives a top inset of 110.
		 */
		@Override
		public Insets getAutoscrollInsets()
		{
			Rectangle bounds = getVisibleRect();
			return new Insets(bounds.y + margin, bounds.x + margin, getHeight() - bounds.y - bounds.height + margin, getWidth() - bounds.x - bounds.width + margin);
		}
	}

	//	Handles server responses after editing users and groups
	private static class EditListener implements KaliEventResponder
	{
		/**
		 * Handles the server's answer to an edit. On success it keeps the old password equal to
		 * the current one. On failure it resets the pane and shows an error message built from the
		 * action character.
		 */
		private final UserInfo user;
		private final String errorMessage;
		protected UsersPane pane;

		/**
		 * Upper and lower case action letters map to the same format. Any other character throws.
		 */
		private static String getMessage(char action)
		{
			switch (action)
			{
			case AddListener.ADD_ACTION:
			case AddListener.ADD_ACTION_L:
				return GUIResources.getText("errors", "Unable to add {0}.");
			case AddListener.EDIT_ACTION:
			case AddListener.EDIT_ACTION_L:
				return GUIResources.getText("errors", "Unable to edit {0}.");
			case AddListener.REMOVE_ACTION:
			case AddListener.REMOVE_ACTION_L:
				return GUIResources.getText("errors", "Unable to remove {0}.");
			}
			throw new IllegalArgumentException("Action (key for error message) must be 'A', 'C' or 'R'");
		}

		/**
		 * The plain form reports failures as edits.
		 */
		private EditListener(UsersPane pane, UserInfo user)
		{
			this(pane, user, AddListener.EDIT_ACTION);
		}
		protected EditListener(UsersPane pane, UserInfo _user, char action)
		{
			this.pane = pane;
			this.user = _user;
			errorMessage = getMessage(action);
		}

		/**
		 * After a successful edit the old password is made equal to the current one, or both are
		 * restored from UserInfoSaved when both are null, as happens for external users.
		 */
		@Override
		public void handleKaliResponse(KaliResponse evt)
		{
			int responseCode = evt.getResponseCode();

			if (responseCode == KaliResponse.OK)
			{
				{
					String curPassword = user.getPassword();
					String oldPassword = user.getOldPassword();
					if ((curPassword == null) && (oldPassword == null))
					{
						// Restore in case it's a remote authenication user.
						UserInfoSaved.restoreIfSaved(user);
					}
					else if (!StringUtils.equalString(curPassword, oldPassword, true))
					{
						user.setOldPassword(curPassword);
					}
				}
			}
			else
			{
				//	Reload everything and put the error into an alert panel
				UsersPane userspane = pane;
				// The pane reference is copied first, because the field is nulled before the
				// posted reset runs.
				SwingUtilities.invokeLater(() -> { userspane.reset(); });

				switch (responseCode)
				{
				case KaliResponse.UNDEFINED:
					OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(pane),
										MessageFormat.format(errorMessage, user.getName()),
										(String)evt.getValue(),
										GUIResources.getText("errors", "Unimplemented Feature"), JOptionPane.ERROR_MESSAGE);
					break;

				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.BAD_PARAMETER:
					OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(pane),
										MessageFormat.format(errorMessage, user.getName()),
										(String)evt.getValue(),
										GUIResources.getText("errors", "Invalid Settings"), JOptionPane.ERROR_MESSAGE);
					break;

				default:
					KaliDebug.handleError(evt);
					break;
				}
				pane = null;
			}
		}
	}

	//
	private static final class AddListener extends EditListener
	{
		/**
		 * Action letters chosen by callers and by EditListener.getMessage. The remove branch in
		 * actionPerformed uses EDIT_ACTION or REMOVE_ACTION.
		 */
		private static final char EDIT_ACTION = 'C';
		private static final char REMOVE_ACTION = 'R';
		private static final char ADD_ACTION = 'A';

		private static final char EDIT_ACTION_L = 'c';
		private static final char REMOVE_ACTION_L = 'r';
		private static final char ADD_ACTION_L = 'a';

		private UserInfo user;

		//
		private AddListener(UsersPane pane, UserInfo user)
		{
			// Failures are reported with the ADD message through EditListener.
			super(pane, user, ADD_ACTION);
			this.user = user;
		}

		//
		@Override
		public final void handleKaliResponse(KaliResponse evt)
		{
			// On success the first comma-separated value in the response becomes the new entry's
			// ID. For example, "17,18" sets "17", and an empty first value leaves the ID
			// unchanged.
			if (evt.getResponseCode() == KaliResponse.OK)
			{
				//	We no longer need our UsersPane pane reference...
				pane = null;

				//	Pull back the ID from the response
				if (user != null)
				{
					String ids = evt.getValue().toString();
					int index = ids.indexOf(',');
					String firstId = (index >= 0) ? ids.substring(0, index) : ids;
					if (!firstId.isEmpty())
						user.setID(firstId);
				}
			}
			else
				super.handleKaliResponse(evt);

			// The user reference is dropped after the first response.
			user = null;
		}
	}

	/**
	 * Handles the reply to switching the auth server on or off. A configuration or password error
	 * opens the matching dialog on the event dispatch thread. Success refetches the auth prefs.
	 */
	private class AuthEnabledChangeListener implements KaliEventResponder, Runnable
	{
		private Object msg;
		private boolean enabled;
		private boolean configurePasswordOnly = false;

		/**
		 * enabled follows the response, so the checkbox is unchecked again when the server
		 * refuses.
		 */
		@Override
		public void handleKaliResponse(KaliResponse evt)
		{
			int responseCode = evt.getResponseCode();
			enabled = evt.isOk();

			if (responseCode == KaliResponse.CONFIG_ERROR)
			{
				//	The server configuration needs adjusting
				Object value = evt.getValue();
				if (value == null)
					value = "";

				msg = OptionDialogFactory.constructMessage(value.toString(), GUIResources.getText("errors", "Please adjust the IM Auth server configuration and try again."));
				if (SwingUtilities.isEventDispatchThread())
					run();
				else
					SwingUtilities.invokeLater(this);
			}
			else if (responseCode == KaliResponse.INVALID_PASS)
			{
				//	Prompt for a password...
				Object value = evt.getValue();
				if (value == null)
					value = "";

				msg = OptionDialogFactory.constructMessage(value.toString(), GUIResources.getText("errors", "Please configure a password for the IM Auth server and try again."));
				configurePasswordOnly = true;

				if (SwingUtilities.isEventDispatchThread())
					run();
				else
					SwingUtilities.invokeLater(this);
			}
			else if (responseCode != KaliResponse.OK)
			{
				Window win = SwingUtilities.windowForComponent(UsersPane.this);
				switch (responseCode)
				{
				case KaliResponse.UNDEFINED:
					unimplemented(win, "4.6");
					break;

				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.BAD_PARAMETER:
					OptionDialogFactory.showMessageDialogLater(win, GUIResources.getText("errors", "Unable to change the IM Auth setting."),
										(String)evt.getValue(),
										GUIResources.getText("errors", "Invalid Settings"), JOptionPane.ERROR_MESSAGE);
					break;

				default:
					KaliDebug.handleError(evt);
					break;
				}
			}
			else
				refreshAuthInfo();
		}

		//
		@Override
		public void run()
		{
			//	This MUST go first!!
			authEnabled.setSelected(enabled);
			// The checkbox shows the result first. If the user saves new settings in the dialog,
			// doClick sends the enable request again through actionPerformed.
			Component msgComp = (msg != null) ? OptionDialogFactory.createMessageComponent(msg.toString()) : null;

			//	If the configuration was changed, try enabling again.
			if (configurePasswordOnly ? configureAuthPassword(msgComp) : configureAuthServer(msgComp))
			{
				authEnabled.setEnabled(true);
				authEnabled.doClick();
			}
		}
	}

	/**
	 * Copies the auth prefs reply into authPrefs and updates the auth controls on the event
	 * dispatch thread.
	 */
	private class AuthPrefListener implements KaliEventResponder, Runnable
	{
		private boolean selected;
		private boolean visible;

		/**
		 * On any failure the auth pane is hidden and the checkbox cleared, while authPrefs keeps
		 * its previous contents.
		 */
		@Override
		public void handleKaliResponse(KaliResponse kr)
		{
			int responseCode = kr.getResponseCode();

			visible = false;
			selected = false;
			if (responseCode == KaliResponse.OK)
			{
				visible = true;

				@SuppressWarnings("unchecked")
				Map<String,Object> valueMap = (Map<String,Object>)kr.getValue();

				if (valueMap != null)
				{
					authPrefs.clear();
					authPrefs.putAll(valueMap);

					Object value = valueMap.get(AUTH_ENABLED_PREF);
					selected = (value != null) && "true".equalsIgnoreCase(value.toString());
				}
			}

			//	Controls are updated on the event dispatch thread
			if (SwingUtilities.isEventDispatchThread())
				run();
			else
				SwingUtilities.invokeLater(this);
		}

		/**
		 * checkURL runs first so the Configure button and the external flags match the new prefs.
		 * An empty status is shown as a single space.
		 */
		@Override
		public void run()
		{
			checkURL();

			//	Update all controls to reflect changes
			Object value = authPrefs.get(SERVER_STATUS_PREF);
			String status = (value != null) ? value.toString() : "";
			serverMessage.setText(status.isEmpty() ? " " : status);
			serverMessage.setSize(serverMessage.wrapToWidth(getWidth()));

			//	The auth panel is only shown when the server answered
			authPane.setVisible(visible);

			authEnabled.setSelected(selected);
		}
	}

	private class ClientPasswordSecurityChangeListener implements KaliEventResponder
	{
		/**
		 * A value of 0 or more selects the matching button, so 3 or more selects none. A negative
		 * value disables all three. Null does nothing.
		 */
		private void updateButtons(Integer preferenceValue)
    	{
    		if (preferenceValue != null)
	    	{
	    		if (preferenceValue >= 0)
	    		{
	    			int i = 0;
	    			for (JRadioButton b : clientPasswordSecurity)
	    				b.setSelected(preferenceValue == i++);
	    		}
	    		else
	    		{
	    			for (JRadioButton b : clientPasswordSecurity)
    					b.setEnabled(false);
	    		}
	    	}
    	}

		/**
		 * Integer.valueOf parses the pref value from the reply map. An UNDEFINED reply shows the
		 * upgrade message and disables the buttons by passing -1.
		 */
		public void handleKaliResponse(KaliResponse evt)
		{
			if (evt.getResponseCode() == KaliResponse.OK)
			{
				Object result = evt.getValue();
				if (result instanceof Map)
				{
					Map<?,?> map = (Map<?,?>)result;
					Object value = map.get(SAVE_PASSWORD_PREF);
					final Integer preferenceValue = Integer.valueOf(value.toString());
					SwingUtilities.invokeLater(() -> { updateButtons(preferenceValue); });

				}
			}
    		else if (evt.getResponseCode() == KaliResponse.UNDEFINED)
    		{
    			String functionality = GUIResources.getText("errors",
    					"Client password security configuration is not implemented in this version of the InterMapper server software.");
    			unimplemented(SwingUtilities.windowForComponent(UsersPane.this), functionality, CLIENT_SECURITY_MIN_VERSION);
    			Integer preferenceValue = -1;
    			SwingUtilities.invokeLater(() -> { updateButtons(preferenceValue); });
    		}
    	}
	}

	/**
	 * Modal dialog that edits the auth server password. The constructor shows it through init, so
	 * it returns only after the dialog closes.
	 */
	private class AuthPasswordDialog extends CGenericDialog implements ActionListener
	{
		protected final JTextField passField = new PassivePasswordField(12);
		protected final JLabel passLabel = new JLabel(GUIResources.getText("label", "Password:"));
		protected final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

		protected final JButton ok = new JButton(GUIResources.getText("button", "OK"));
		/**
		 * Set false only when OK is pressed.
		 */
		protected boolean cancelled = true;

		//
		protected AuthPasswordDialog(final Window w, final Component msg)
		{
			// init ends with setVisible(true), so everything after this call runs once the dialog
			// has closed.
			super(w, GUIResources.getText("title", "IM Auth Password"), true);
			init(msg);
		}

		/**
		 * OK builds the XML. A null result means nothing to send and closes the dialog. Otherwise
		 * the controls are disabled while AuthServerChangeListener waits to close the window on
		 * success.
		 */
		@Override
		final public void actionPerformed(ActionEvent evt)
		{
			boolean closeWindow = true;
			Object source = evt.getSource();
			if (source == ok)
			{
				//	Attempt configuration...
				cancelled = false;

				//	Make it!
				String xml = createXML();

				//	Must be sure to do the createXML() before setting these to false!!!
				if (xml != null)
				{
					closeWindow = false;
					passField.setEnabled(false);
					ok.setEnabled(false);
					cancel.setEnabled(false);
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					connection.setProperty(ALL_AUTH_PREFS, xml, new AuthServerChangeListener(this));
				}
			}
			if (closeWindow)
			{
				setVisible(false);
				dispose();
			}
		}

		protected final boolean wasCancelled()
		{
			return cancelled;
		}

		/**
		 * Returns the label's preferred size in both cases.
		 */
		protected Dimension getPreferredSizeOfLabel(JLabel label)
		{
    		Dimension s = label.getPreferredSize();

    		if (s.height < 200)
    			return s;
    		else
    			return label.getPreferredSize();
		}

		/**
		 * Lays out the optional message, the password row and the buttons, then packs and shows
		 * the dialog. The password row is skipped when passField already has a parent, which is
		 * the case once AuthConfigureDialog has placed it.
		 */
		protected void init(Component msg)
		{
			setModality(DOCUMENT_MODAL, true);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			Container contentPane = getContentPane();
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
			((JComponent)contentPane).setBorder(BorderFactory.createEmptyBorder(10, 20, 12, 20));

			if (msg != null)
			{
				contentPane.add(msg);
				contentPane.add(Box.createVerticalStrut(4));
			}

			if (passField.getParent() == null)
			{
				//	Password controls
				Container panel = new Box(BoxLayout.LINE_AXIS);
				passLabel.setLabelFor(passField);
				passLabel.setHorizontalAlignment(SwingUtilities.TRAILING);

				panel.add(passLabel);
				panel.add(Box.createHorizontalStrut(4));
				panel.add(passField);
				contentPane.add(panel);

				Dimension size = getPreferredSizeOfLabel(passLabel);
				passLabel.setPreferredSize(size);
				passLabel.setMinimumSize(size);
				passLabel.setSize(size);

				//	Don't let the password field grow vertically
				passField.setMaximumSize(new Dimension(Integer.MAX_VALUE, passField.getPreferredSize().height));
			}

			//	Button controls
			contentPane.add(Box.createVerticalStrut(14));

			Box panel = new Box(BoxLayout.LINE_AXIS);
			layoutConfirmationButtons(panel, ok, cancel);
			contentPane.add(panel);
			setContentPane(contentPane);

			setResizable(false);
			getRootPane().setDefaultButton(ok);
			ok.addActionListener(this);
			cancel.addActionListener(this);

			initCancelButton(cancel);

			initFields();
			pack();
			passField.setToolTipText(TEXT_ENTER_PASSWORD);

			WindowPositioner.setLocationRelativeTo(getOwner(), this);

			setVisible(true);
		}

		/**
		 * Returns the trimmed pref value, or "" when the key is missing.
		 */
		protected final String textFromPref(String key)
		{
			Object value = authPrefs.get(key);
			return (value != null) ? value.toString().trim() : "";
		}

		/**
		 * The password pref holds a length, so that many spaces are shown. For example, "8" fills
		 * eight spaces. A value that is not a number leaves the field empty.
		 */
		protected void initFields()
		{
			if ((authPrefs != null) && !authPrefs.isEmpty())
			{
				//	The server only reports the password length; show that many spaces
				String strValue = textFromPref(AUTH_PASS_PREF);
				if (strValue != null)
				{
					try
					{
						int passLen = Integer.parseInt(strValue);
						StringBuilder pass = new StringBuilder(passLen);
						for (int i = 0; i < passLen; i++)
							pass.append(' ');

						passField.setText(new String(pass));
					}
					catch (Throwable e)
					{
					}
				}
			}
		}

		/**
		 * Returns null when no password pref was appended, so nothing is sent.
		 */
		protected String createXML()
		{
			//	Accumulate the preferences into an xml string
			String open = "<preflist>";
			String close = "</preflist>";
			StringBuilder xml = new StringBuilder(open.length() + 30 + 20 + close.length() + 14);
			xml.append(open);

			appendFieldXML(passField, AUTH_PASS_PREF, xml);

			return (xml.length() > open.length()) ? xml.append(close).toString() : null;
		}

		/**
		 * An emptied field is sent as an empty value, and real text is sent as typed. The
		 * untouched row of spaces trims to nothing and is not sent.
		 */
		protected void appendFieldXML(JTextField field, String pref, StringBuilder xml)
		{
			String strValue = field.getText();
			String trimmedValue = strValue.trim();
			if ((strValue.length() == 0) || (trimmedValue.length() > 0))
			{
				//	Either we just lost the value or we kept a valid one...
				xml.append("<pref key='").append(pref).append("'>").append(CUtils.escapeXML(strValue)).append("</pref>");
			}
		}
	}

	//
	private final class AuthConfigureDialog extends AuthPasswordDialog
	{
		/**
		 * Adds server, port and user name fields above the base class's password field.
		 */
		private final JTextField serverField = new GenericTextField(12);
		private final JTextField	portField = new GenericTextField(12);
		private final JTextField	userField = new GenericTextField(12);

		//
		protected AuthConfigureDialog(final Window w, final Component msg)
		{
			super(w, msg);
			initImpl(msg);
		}

		//	The super constructor calls init() before our fields exist; that
		//	call is skipped and initImpl() calls super.init() afterwards.
		protected void init(Component msg)
		{
			// The base constructor calls init before these fields exist, and this check skips that
			// call.
			if (serverField != null)
				super.init(msg);
		}

		//
		private void sizeLabels(JLabel[] labels, Dimension size)
		{
			// Gives every label the same size so the fields line up.
			for (JLabel l : labels)
			{
				l.setMinimumSize(size);
				l.setPreferredSize(size);
				l.setSize(size);
			}
		}

		//
		private void initImpl(Component msg)
		{
			// Adds the message and the rows, then sizes all four labels to the widest one.
			// super.init gets null because the message is already in place here.
			setTitle(GUIResources.getText("title", "IM Auth Server Settings"));
			final Container contentPane = getContentPane();

			if (msg != null)
			{
				contentPane.add(msg);
				contentPane.add(Box.createVerticalStrut(4));
			}

			//	Server
			Container serverPanel = new Box(BoxLayout.LINE_AXIS);
			final JLabel serverLabel = new JLabel(GUIResources.getText("label", "Server:"));

			serverLabel.setLabelFor(serverField);
			serverLabel.setHorizontalAlignment(SwingUtilities.TRAILING);
			serverPanel.add(serverLabel);
			serverPanel.add(Box.createHorizontalStrut(4));
			serverPanel.add(serverField);
			contentPane.add(serverPanel);
			contentPane.add(Box.createVerticalStrut(4));

			//	Port
			Container portPanel = new Box(BoxLayout.LINE_AXIS);

			final JLabel portLabel = new JLabel(GUIResources.getText("label", "Port:"));
			portLabel.setLabelFor(portField);
			portLabel.setHorizontalAlignment(SwingUtilities.TRAILING);

			portPanel.add(portLabel);
			portPanel.add(Box.createHorizontalStrut(4));
			portPanel.add(portField);
			contentPane.add(portPanel);
			// The port field accepts only integers from 1 to 65535.
			portField.setDocument(new IntegerDocument(1, 65535));

			//	User
			contentPane.add(Box.createVerticalStrut(10));
			Container namePanel = new Box(BoxLayout.LINE_AXIS);
			final JLabel nameLabel = new JLabel(GUIResources.getText("label", "Name:"));

			nameLabel.setLabelFor(userField);
			nameLabel.setHorizontalAlignment(SwingUtilities.TRAILING);
			namePanel.add(nameLabel);
			namePanel.add(Box.createHorizontalStrut(4));
			namePanel.add(userField);
			contentPane.add(namePanel);
			contentPane.add(Box.createVerticalStrut(4));

			//	Password
			Container passwordPanel = new Box(BoxLayout.LINE_AXIS);
			passLabel.setLabelFor(passField);
			passLabel.setHorizontalAlignment(SwingUtilities.TRAILING);
			passwordPanel.add(passLabel);
			passwordPanel.add(Box.createHorizontalStrut(4));
			passwordPanel.add(passField);

			contentPane.add(passwordPanel);
			Dimension size = getPreferredSizeOfLabel(nameLabel);
			int width = passLabel.getPreferredSize().width;
			if (size.width < width)
				size.width = width;

			width = serverLabel.getPreferredSize().width;
			if (size.width < width)
				size.width = width;

			width = portLabel.getPreferredSize().width;
			if (size.width < width)
				size.width = width;

			sizeLabels(new JLabel[] { nameLabel, passLabel, serverLabel, portLabel }, size);

			//	All same font from here on out...
			Font f = userField.getFont();
			passField.setFont(f);
			serverField.setFont(f);
			portField.setFont(f);

			//	Don't let the password field grow vertically
			passField.setMaximumSize(new Dimension(Integer.MAX_VALUE,
				passField.getPreferredSize().height));

			//	Description of the fields!
			userField.setToolTipText(GUIResources.getText("tooltip", "Enter user name"));
			serverField.setToolTipText(GUIResources.getText("tooltip", "Enter address of Reports server"));
			portField.setToolTipText(GUIResources.getText("tooltip", "Enter port of Reports server"));

			super.init(null);
		}

		/**
		 * The text fields are filled from the stored prefs first, then the base class sets the
		 * password spaces.
		 */
		@Override
		protected final void initFields()
		{
			if (!authPrefs.isEmpty())
			{
				//	Configure any existing values
				serverField.setText(textFromPref(AUTH_SERVER_PREF));
				portField.setText(textFromPref(AUTH_PORT_PREF));
				userField.setText(textFromPref(AUTH_USERNAME_PREF));
			}
			super.initFields();
		}

		/**
		 * Server, port and user name go through the override below and are sent only when changed.
		 * The password goes through the base class's rule. For example, changing only the port
		 * sends one pref.
		 */
		@Override
		protected final String createXML()
		{
			//	Accumulate the preferences into an xml string
			String open = "<preflist>";
			String close = "</preflist>";
			StringBuilder xml = new StringBuilder(open.length() + 30 + 20 + close.length() + 14);
			xml.append(open);

			appendFieldXML(serverField, AUTH_SERVER_PREF, xml);
			appendFieldXML(portField, AUTH_PORT_PREF, xml);
			appendFieldXML(userField, AUTH_USERNAME_PREF, xml);
			super.appendFieldXML(passField, AUTH_PASS_PREF, xml);

			return (xml.length() > open.length()) ? xml.append(close).toString() : null;
		}

		/**
		 * The trimmed text is compared with the stored string, so a value unchanged from the last
		 * reply is not sent.
		 */
		@Override
		protected final void appendFieldXML(JTextField field, String pref, StringBuilder xml)
		{
			String strValue = field.getText().trim();
			if ((authPrefs == null) || !strValue.equals(authPrefs.get(pref)))
			{
				//	Only values that differ from the last ones received are sent
				xml.append("<pref key='").append(pref).append("'>").append(CUtils.escapeXML(strValue)).append("</pref>");
			}
		}
	}

	//
	protected static void unimplemented(Component window, String detail, String targetServerVersion)
	{
		// A null detail falls back to a generic message. The version is put into the upgrade text.
		String reason = GUIResources.getText("errors", "Please upgrade the server to {0} or later.");

		if (detail == null)
		{
			detail = GUIResources.getText("errors",
				"This feature is not implemented in this version of the InterMapper server software.");
		}
		OptionDialogFactory.showMessageDialogLater(window, detail, MessageFormat.format(reason, targetServerVersion),
			GUIResources.getText("errors", "Unimplemented Feature"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The generic message is used, with only the version given.
	 */
	protected static void unimplemented(Component window, String targetServerVersion)
	{
		unimplemented(window, null, targetServerVersion);
	}

	private static class AuthServerChangeListener implements KaliEventResponder
	{
		/**
		 * Closes the configuration dialog only when the server accepts the new settings. Errors
		 * leave it open and show a message.
		 */
		private final Window window;

		private AuthServerChangeListener(Window window)
		{
			this.window = window;
		}

		@Override
		public void handleKaliResponse(KaliResponse evt)
		{
			int responseCode = evt.getResponseCode();

			if (responseCode != KaliResponse.OK)
			{
				//	Something went wrong...
				switch (responseCode)
				{
				case KaliResponse.UNDEFINED:
					unimplemented(window, "4.6");
					break;

				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.BAD_PARAMETER:
					OptionDialogFactory.showMessageDialogLater(window, GUIResources.getText("errors", "Unable to change the IM Auth setting."),
										(String)evt.getValue(),
										GUIResources.getText("errors", "Invalid Settings"), JOptionPane.ERROR_MESSAGE);
					break;

				default:
					KaliDebug.handleError(evt);
					break;
				}
			}
			else
			{
				window.setVisible(false);
				window.dispose();
			}
		}
	}

	//	Displays the latest server message in an IMMLPane
	private static class ServerMessageListener implements KaliEventResponder
	{
		/**
		 * Writes a status value into the message pane and rewraps it to the parent's width.
		 */
		private final IMMLPane msgPane;

		//
		private ServerMessageListener(IMMLPane pane)
		{
			msgPane = pane;
		}

		@Override
		public final void handleKaliResponse(KaliResponse evt)
		{
			// The reply may be the status itself or a map holding it under SERVER_STATUS_PREF. An
			// empty result is shown as a single space.
			Object status = evt.getValue();
			if (status instanceof Map)
				status = ((Map<?,?>)status).get(SERVER_STATUS_PREF);

			msgPane.setText((status != null) ? status.toString() : "");
			if (msgPane.getText().length() == 0)
				msgPane.setText(" ");

			Container parent = msgPane.getParent();
			if (parent != null)
				msgPane.setSize(msgPane.wrapToWidth(parent.getWidth()));
		}
	}

	//	Action holding only a weak reference to its target
	private abstract static class DetachableAction<C> extends AbstractAction
	{
		/**
		 * Through the WeakReference the action does not keep the pane reachable. Once the pane has
		 * been collected, the action does nothing.
		 */
		private final Reference<C> reference;

		protected DetachableAction(String name, C referent)
		{
			super(name);
			reference = new WeakReference<>(referent);
		}

		/**
		 * Subclasses receive the pane only while it is still reachable.
		 */
		protected abstract void actionPerformed(ActionEvent e, C referent);

		@Override
		public final void actionPerformed(ActionEvent e)
		{
			C referent = reference.get();
			if (referent != null)
				actionPerformed(e, referent);
		}
	}

	//
	private static final class AddUserAction extends DetachableAction<UsersPane>
	{
		/**
		 * Registered under "addUser" in the pane's action map.
		 */
		private AddUserAction(UsersPane pane)
		{
			super("addUser", pane);
		}

		/**
		 * Opens UserDialog for a new user with a free name. The new user is added at the top level
		 * only when editUser returns 1 or 2, and that code is passed on for the empty-password
		 * rule.
		 */
		@Override
		public void actionPerformed(ActionEvent e, UsersPane pane)
		{
			final boolean create = true;
			UserInfo user = new UserInfo(null, pane.newName(), null);
			int editCode = pane.editUser(user, create);
			if (editCode > 0)
				pane.addUser(pane.root, user, editCode);
		}
	}

	private static final class AddGroupAction extends DetachableAction<UsersPane>
	{
		/**
		 * Registered under "addGroup" in the pane's action map.
		 */
		private AddGroupAction(UsersPane pane)
		{
			super("addGroup", pane);
		}

		/**
		 * Names a new group with GroupDialog and adds it at the top level when OK is pressed.
		 */
		@Override
		public void actionPerformed(ActionEvent e, UsersPane pane)
		{
			final boolean create = true;
			GroupInfo group = new GroupInfo(null, pane.newName());
			if (pane.editGroupName(group, create) > 0)
				pane.addUser(pane.root, group);
		}
	}

	private static final class EditUserAction extends DetachableAction<UsersPane>
	{
		/**
		 * Registered under "editUser". The pane enables it only when exactly one entry is
		 * selected, which getSelectionPath below relies on.
		 */
		private EditUserAction(UsersPane pane)
		{
			super("editUser", pane);
		}

		@Override
		public final void actionPerformed(ActionEvent e, UsersPane pane)
		{
			final boolean create = false;

			// A group only gets its name edited, and any other entry opens the full user dialog.
			JTree usersTree = pane.usersTree;
			TreePath selectedPath = usersTree.getSelectionPath();
			boolean wasExpanded = usersTree.isExpanded(selectedPath);
			UsersTreeNode node = (UsersTreeNode)selectedPath.getLastPathComponent();

			UserInfo user = node.user;
			int edited = node.getAllowsChildren() ?
				pane.editGroupName((GroupInfo)user, create) :
				pane.editUser(user, create);

			if (edited > 0)
			{
				//	Put the path back exactly as we found it...
				if (wasExpanded)
				{
					LinkedList<TreeNode> pathList = new LinkedList<>();
					for (TreeNode treeNode = pane.getNodeForUser(user); treeNode != null; treeNode = treeNode.getParent())
						pathList.addFirst(treeNode);

					usersTree.expandPath(new TreePath(pathList.toArray()));
				}

				// An edit result of 2 means the password was set empty on purpose.
				final boolean sendEmptyPassword = !(user instanceof GroupInfo) && (edited > 1);
				pane.setProperty(user, sendEmptyPassword, new EditListener(pane, user));
			}
		}
	}

	private static final class ImportUsersAction extends DetachableAction<UsersPane>
	{
		/**
		 * Registered under "import" and enabled from the start.
		 */
		private ImportUsersAction(UsersPane pane)
		{
			super("import", pane);
			setEnabled(true);
		}

		/**
		 * A successful import resets the pane so the new users are fetched.
		 */
		@Override
		public final void actionPerformed(ActionEvent e, UsersPane pane)
		{
			final String title = GUIResources.getText("title", "Import Users");
			if (ImportDataAction.importData(pane, title, pane.connection))
				pane.reset();
		}
	}

	/**
	 * Flavor that carries an array of UserInfo between tree rows.
	 */
	private final static DataFlavor USER_FLAVOR = new DataFlavor(UserInfo.class, "User Information");

	//	Drags users from the top level of the tree onto groups
	private class UsersTransferHandler extends TransferHandler
	{
		/**
		 * Drags plain top-level users onto groups, where each dropped user becomes a group member.
		 * The drag image is built before the transfer starts and cleared when it ends.
		 */
		private Image dragImage;
		private Point dragImageOffset;

		/**
		 * The image is built from the selection without the rows that cannot be dragged, because
		 * the superclass reads it when the drag starts.
		 */
		@Override
		public void exportAsDrag(JComponent comp, InputEvent e, int action)
		{
			//	Construct drag image before call to super which hits createTransferable!
			Image dragImg;
			JTree tree = usersTree;
			TreePath[] selectedPaths = tree.getSelectionPaths();
			Point hotspot = new Point();

			if ((selectedPaths != null) && (selectedPaths.length > 0))
			{
				List<TreePath> selectedPathList = new ArrayList<>(selectedPaths.length);
				for (TreePath path : selectedPaths)
					selectedPathList.add(path);

				//	Drops the paths that cannot be dragged from the list
				getDraggableUsers(selectedPathList);

				if (selectedPathList.size() > 0)
				{
					if ((e instanceof MouseEvent) && (e.getComponent() == tree))
						hotspot.setLocation(((MouseEvent)e).getPoint());

					dragImg = SortedJTree.getDragImage(null, tree, tree.getSelectionRows(), selectedPathList, hotspot, true);
				}
				else
				{
					dragImg = null;
				}
			}
			else
			{
				dragImg = null;
			}

			dragImage = dragImg;
			dragImageOffset = hotspot;

			super.exportAsDrag(comp, e, action);
		}

		/**
		 * Each dropped user is added to the target group through addUser, which sends the group as
		 * an edit. Users already in the group are skipped by createChild.
		 */
		@Override
		public boolean importData(TransferSupport support)
		{
			boolean success = false;
			//	if we can accept, then do it!
			if (support.isDataFlavorSupported(USER_FLAVOR))
			{
				//	Find out where the drop came into our tree...
				UsersTreeNode newParent = getDropTarget((JTree.DropLocation)support.getDropLocation());

				if ((newParent != null) && newParent.getAllowsChildren())
				{
					Transferable tr = support.getTransferable();
					if (support.isDrop())
					{
						try
						{
							UserInfo[] users = (UserInfo[])tr.getTransferData(USER_FLAVOR);
							for (UserInfo user : users)
								addUser(newParent, user);

							success = true;
						}
						catch (UnsupportedFlavorException badFlavor)
						{
							//	Won't be thrown because of check at start of routine
							CDebug.error("UsersPane", "UnsupportedFlavorException while dropping user.", badFlavor);
						}
						catch (IOException ioErr)
						{
							CDebug.error("UsersPane", "IOException while dropping user.", ioErr);
						}
					}
				}
			}
			return success;
		}

		/**
		 * A drop is accepted only with the user flavor on a tree, over a location that resolves to
		 * a group.
		 */
		@Override
		public boolean canImport(TransferSupport support)
		{
			return support.isDrop() &&
					support.isDataFlavorSupported(USER_FLAVOR) &&
					(support.getComponent() instanceof JTree) &&
					(getDropTarget((JTree.DropLocation)support.getDropLocation()) != null);
		}

		/**
		 * LINK is the only action offered, so dragging never moves or copies entries.
		 */
		@Override
		public int getSourceActions(JComponent c)
		{
			//	Dropping a user on a group links it into the group.
			return TransferHandler.LINK;
		}

		/**
		 * The drag image doubles as the visual representation of the transfer.
		 */
		@Override
		public Icon getVisualRepresentation(Transferable t)
		{
			Image dragImg = getDragImage();
			return (dragImg != null) ? new ImageIcon(dragImg) : null;
		}

		@Override
		public Image getDragImage()
		{
			return dragImage;
		}

		@Override
		public Point getDragImageOffset()
		{
			return dragImageOffset;
		}

		/**
		 * The image is dropped after each drag so the next drag builds its own.
		 */
		@Override
		protected void exportDone(JComponent source, Transferable t, int action)
		{
			super.exportDone(source, t, action);

			dragImage = null;
			dragImageOffset = null;
		}

		/**
		 * Returns null unless at least one selected row is a top-level user.
		 */
		@Override
		protected Transferable createTransferable(JComponent c)
		{
			Transferable transferable = null;
			if ((c instanceof JTree) && (((JTree)c).getSelectionCount() > 0))
			{
				JTree jtree = (JTree)c;

				//	Start out hoping all selected objects are valid for stuffing into the
				//	clipboard.
				List<TreePath> selectedPaths = new ArrayList<>(jtree.getSelectionCount());
				TreePath[] selPaths = jtree.getSelectionPaths();

				if (selPaths != null)
					for (TreePath path : selPaths)
						selectedPaths.add(path);

				//	Filter for the valid set, leaf users
				UserInfo[] paths = getDraggableUsers(selectedPaths);
				//	Validate
				if (paths != null)
					transferable = GenericTransferable.createTransferable(USER_FLAVOR, paths);
			}
			return transferable;
		}

		//	The group a drop at the given location goes to, or null
		private UsersTreeNode getDropTarget(JTree.DropLocation location)
		{
			// Dropping on a group targets that group. Dropping on a member row targets the group
			// that holds it. A top-level user is not a target, because its parent is the root.
			UsersTreeNode node = null;
			if (location != null)
			{
				TreePath destinationPath = location.getPath();
				if (destinationPath != null)
				{
					TreeNode child = (TreeNode)destinationPath.getLastPathComponent();
					TreeNode parent = child.getParent();

					if (child.getAllowsChildren())
						node = (UsersTreeNode)child;
					else if ((parent != null) && parent.getAllowsChildren() && (parent.getParent() != null))
						node = (UsersTreeNode)parent;
				}
			}
			return node;
		}

		//	Removes the paths that cannot be dragged and returns the users of the rest
		private UserInfo[] getDraggableUsers(List<TreePath> paths)
		{
			// Removes from the given list every path that is not root then user, and every group.
			// Returns the remaining users, or null when none are left.
			List<UserInfo> validUsers = new LinkedList<>();
			for (Iterator<TreePath> itr = paths.iterator(); itr.hasNext(); )
			{
				TreePath drag = itr.next();

				//	Only root->user paths can be dragged
				if (drag.getPathCount() != 2)
				{
					//	Remove the object!  Not relevant.
					itr.remove();
				}
				else
				{
					TreeNode node = (TreeNode)drag.getLastPathComponent();
					if (!node.getAllowsChildren())  //	DO NOT ALLOW GROUPS
					{
						validUsers.add(((UsersTreeNode)node).user);
					}
					else //	Remove the object!  Not relevant.
					{
						itr.remove();
					}
				}
			}
			//	Null if there are no draggable users
			return validUsers.isEmpty() ? null : validUsers.toArray(
				new UserInfo[validUsers.size()]);
		}
	}
}
