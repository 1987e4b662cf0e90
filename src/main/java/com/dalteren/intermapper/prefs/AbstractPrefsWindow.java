/*
 * Builds a modal dialog for server settings, with a source list of pane names on the left and the
 * selected pane shown in a container that a subclass supplies. The constructor loads the pane
 * class map from a subclass resource, minus keys chosen by server version, console mode and
 * platform, and then lays out the controls. initWindow loads each pane through loadPane, and
 * addPref registers it and routes its "valid" changes to checkInputValidity. OK and Apply apply
 * every loaded pane, Cancel and the close box revert them, and a lost connection closes the
 * dialog.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.AppInfo;
import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.WeakPropertyChangeDelegate;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericToggleButton;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.SourceList;
import com.dalteren.intermapper.UserStack;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

/**
 * Display a window with panes for working with server settings.
 *
 * This is a modal dialog.  Full range of standard command buttons are used.
 */
abstract public class AbstractPrefsWindow extends CGenericDialog
                                 implements ActionListener, PrefsSavable, PropertyChangeListener
{

	protected static final Icon WRITE_ICON_24      = CUtils.getImageIcon("/com/dalteren/resource/mode_write_24.png");
	protected static final Icon READ_ONLY_ICON_24  = CUtils.getImageIcon("/com/dalteren/resource/mode_read_only_24.png");
	/**
	 * The disabled icons are grayed copies of the enabled images; the cast needs the loaded icon
	 * to be an ImageIcon, or class initialization fails with ClassCastException.
	 */
	protected static final Icon DISABLED_WRITE_ICON_24 = new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon)WRITE_ICON_24).getImage()));
	protected static final Icon DISABLED_READ_ONLY_ICON_24 = new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon)READ_ONLY_ICON_24).getImage()));

	/**
	 * The toggle shows the read-only icon when unselected and the write icon when selected (see
	 * the constructor); it starts hidden.
	 */
	protected final 	AbstractButton lockButton = new GenericToggleButton(null, READ_ONLY_ICON_24, null);

    protected final 	JButton		apply  = new JButton(GUIResources.getText("button", "Apply"));
	protected final 	JButton		cancel = new JButton(GUIResources.getText("button", "Cancel"));
    protected final 	JButton		ok = new JButton(GUIResources.getText("button", "OK"));
	protected final 	JLabel		statusLabel = new JLabel(" ");
    /**
     * Keys are lowercase ("ok", "apply", "cancel"), and enableButton and showButton lowercase
     * their argument, so lookups ignore case.
     */
    protected final 	Map<String, JButton> mapOfButtons = new HashMap<>();
	/**
	 * One shared delegate is registered for every pane's "valid" property, which lets addPref
	 * remove it before adding it so a pane never holds it twice.
	 */
	protected final 	PropertyChangeListener	propertyChangeDelegate = new WeakPropertyChangeDelegate(this);

	/**
	 * Pane classes keyed by list name, built once in the constructor; initWindow walks these keys
	 * to load panes.
	 */
	protected final		Map<String, Class<? extends Component>>	paneClasses;
	/**
	 * Loaded panes keyed by their component name; filled by addPref(PreferencePane) and emptied in
	 * removeNotify.
	 */
	protected final		Map<String, PreferencePane>	panes;
	protected final		SourceList		prefNodes;
	protected final		JScrollPane		listScrollPane;
	private final		PrefPaneListModel		paneListModel;
	protected final		Container		mainPanel;
	private				ConnectionListener connectionListener;
    private				IMConnection 	connection;
	
    /**
     * Entry last passed to showPref; savePanes writes its name under "selection".
     */
    private				PrefPaneListEntry	selectedNode;
	/**
	 * Set by select to the requested name whenever a matching list entry exists.
	 */
	protected			String				externSelectedPref = null;
	protected			PREFS_PANECHANGE_LISTENER prefChangeListener = null;

	// PrefPaneListModel keys of pages to be hidden
	private static final String[] EXCLUDED_PREFS =
	{
		"performance.colorsfonts",

		// slots filled in by the constructor
		null,
		null,
		null,
		null,
		null,
	};
	
	/**
	 * Log tag is the runtime subclass's simple name, used when a pane fails to load.
	 */
	protected String getLog()
	{
		return getClass().getSimpleName();
	}

	/**
	 * Construct a preferences window and listen for user changes.
	 *
	 * @param	parent	The parent frame.
	 * @param	title	The title to be displayed in the dialog.
	 * @param	imconn	The connection to the server.
	 * @param	pref	The desired pane to be displayed.  If <code>null</code>,
	 *                  the default will be displayed.
	 */
    public AbstractPrefsWindow(Frame parent, String title, IMConnection imconn, String pref)
    {
        // The third argument makes the dialog modal.
        super(parent, title, true);
		getRootPane().putClientProperty("Window.zoomable", "false");
		getRootPane().setBackground(GuiUtils.getNormalBackground());
		mapOfButtons.put("ok", ok);
		mapOfButtons.put("apply", apply);
		mapOfButtons.put("cancel", cancel);

		paneListModel = new PrefPaneListModel();
		// A clone is filled so each window sets its own exclusions without altering the shared
		// array. Slot 0 is fixed; worst case is a pre-6.0 server (three keys), non-console mode
		// (one) and Mac (one), which fills slots 1 to 5 exactly; unused slots stay null.
		String[] excludedPrefs = EXCLUDED_PREFS.clone();
		int nIndex = 1;
		
		// exclude new device detection
		if (imconn != null && imconn.isServerVersionOlderThan("6.1"))
		{
			// For example, a 6.0 server excludes only this page, while a 5.x server also passes
			// the nested check and drops both threshold pages.
			excludedPrefs[nIndex++] = "serversettings.New Device Detection";
			
			// exclude interface thresholds
			if (imconn.isServerVersionOlderThan("6.0"))
			{
				excludedPrefs[nIndex++] = "pref.Interface Thresholds";
				excludedPrefs[nIndex++] = "thresh.alerting_threshold";
			}
		}
		
		// hide imcc service in non-console plugin
		if (!AppInfo.isConsole())
		{
			excludedPrefs[nIndex++] = "imcc.Service";
		}
		
		// hide update key for mac standard app
		if (CUtils.isMac)
		{
			// This is the last possible exclusion, so the index is not advanced.
			excludedPrefs[nIndex] = "behavior.updates";
		}
		
		// Subclass overrides of createClassMap, getPreferencePaneContainer and
		// initPreferencePaneContainer run from here, before the subclass constructor body has run.
		paneClasses = createClassMap(paneListModel, excludedPrefs);
		panes = new HashMap<>(paneClasses.size() + 2);

		prefNodes = new SourceList(paneListModel);
		// mainPanel must be assigned before setConnection and select, because select can trigger
		// showPref and pane loading.
		mainPanel = getPreferencePaneContainer();
		initPreferencePaneContainer(mainPanel);

		setConnection(imconn);

		if (GuiUtils.usingSmallScreen())
		{
			// Might need to reduce font size.
			Font	oldFont = prefNodes.getFont();
			Font	newFont = GuiUtils.reduceFontSize(oldFont, 1, 11);
			// The font is replaced only when reduceFontSize returns a different object.
			if (newFont != oldFont)
			{
				prefNodes.setFont(newFont);
			}

		}
		mainPanel.setBackground(GuiUtils.getNormalBackground());
		// The list model also tells the source list which entries are separators.
		prefNodes.setSeparatorIdentifier(paneListModel);

		statusLabel.setForeground(Color.red);


		// With these settings the enabled unselected state shows the read-only icon, the selected
		// state shows the write icon, and disabled states show the grayed versions.
		lockButton.setDisabledIcon(DISABLED_READ_ONLY_ICON_24);
		lockButton.setSelectedIcon(WRITE_ICON_24);
		lockButton.setDisabledSelectedIcon(DISABLED_WRITE_ICON_24);
		lockButton.setFocusable(false);
		lockButton.putClientProperty("hideActionText",Boolean.FALSE);
		lockButton.setHorizontalTextPosition(SwingConstants.LEADING);
		lockButton.setVerticalTextPosition(SwingConstants.CENTER);

		// Background, border, fill and margin are cleared so only the icon and its text are drawn.
		lockButton.setBackground(null);
		lockButton.setOpaque(false);
		lockButton.setBorder(null);
		lockButton.setBorderPainted(false);
		lockButton.setContentAreaFilled(false);
		lockButton.putClientProperty("visualPadding", new int[] { 0, 0, 0, 0});
		lockButton.setMargin(GraphicsUtilities.EMPTY_INSETS);

		// Put everything together.
		listScrollPane = new GenericScrollPane(prefNodes,
											   ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
											   ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		JComponent contentPane = new CGenericPanel(null);
		contentPane.setOpaque(true);
		contentPane.setBackground(GuiUtils.getNormalBackground());
		listScrollPane.setBackground(GuiUtils.getListBackground());

		// Mac gets an 11-pixel gap between list and pane and an "unrelated" gap above the button
		// row; other platforms get 6 and "related".
		int nDivider;
		String strRowGap;
		if (CUtils.isMac)
		{
			nDivider = 11;
			strRowGap = "unrelated";
		}
		else
		{
			nDivider = 6; 
			strRowGap = "related";
		}

		// Two columns: the list column neither grows nor shrinks, and the pane column takes the
		// rest. The second row is nogrid, so the tagged components are placed by MigLayout's
		// button-order rules; on Mac the column spec reads "[grow 0, shrink 0]11[]".
		MigLayout layout = new MigLayout(
				"insets dialog, hidemode 3, fill",
				"[grow 0, shrink 0]"+nDivider+"[]",
				"[]" + strRowGap + "[nogrid, grow 0]");
		contentPane.setLayout(layout);
		contentPane.add(listScrollPane, "wmin 100, growy");
		contentPane.add(mainPanel, "grow, wrap");
		contentPane.add(lockButton, "tag left, aligny center, wmax pref");
		contentPane.add(statusLabel, "tag left, alignx leading, hmin pref");
		// sizegroup 1 gives OK, Cancel and Apply the same width, at least MigLayout's button
		// minimum.
		contentPane.add(ok, "tag ok, wmin button, sizegroup 1");
		contentPane.add(cancel, "tag cancel, wmin button, sizegroup 1");
		contentPane.add(apply, "tag apply, wmin button, sizegroup 1");

		setContentPane(contentPane);
		
        ok.addActionListener(this);
        cancel.addActionListener(this);
		apply.addActionListener(this);

		// Every selection change in the list goes through PrefSelectionListener to showPref.
		prefNodes.addListSelectionListener(new PrefSelectionListener(this));
		initCancelButton(cancel);
		// The close box does nothing by itself; the close listener clicks Cancel, so closing
		// reverts changes and disposes like the button does.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(createCloseListener());

		// If no pane was requested or it is not in the list, the selection is cleared; an empty
		// selection makes init fall back to the stored selection.
		if (pref == null || !select(pref,null)) {
			prefNodes.clearSelection();
		}

		prefNodes.requestFocusInWindow();
		// Apply and the lock toggle start hidden; showButton("apply", true) can reveal Apply.
		apply.setVisible(false); // hide apply button
		lockButton.setVisible(false);//hide lock button

	}
	/**
	 * The root pane keeps the normal background while the content and pane area take the new
	 * color; the list keeps the list background.
	 */
	protected void setMainBkColor(Color newBkColor)
	{
		getRootPane().setBackground(GuiUtils.getNormalBackground());
		getContentPane().setBackground(newBkColor);
		mainPanel.setBackground(newBkColor);
		listScrollPane.setBackground(GuiUtils.getListBackground());
		prefNodes.setBackground(GuiUtils.getListBackground());
		getRootPane().revalidate();
	}

	/**
	 * Called by the system to indicate this peer is being removed from its
	 * parent.
	 */
	public void removeNotify()
	{
		// Once the peer is gone, the pane components are detached and the map is emptied, so
		// getPrefPanes returns nothing afterwards.
		super.removeNotify();

		// release the pane components and the panes
		mainPanel.removeAll();
		panes.clear();
	}

	/**
	 * Bounds are stored only if the window was visible and actually became hidden.
	 */
	public void hide()
	{
		if (isVisible()) {
			super.hide();
			if (!isVisible()) {
				// store the bounds once the window is hidden
				WindowPositioner.storeWindowBounds(getKey(), this);
			}

		}
	}

	/**
	 * Dispose of the window, its panes and the link to the connection.
	 */
	public void dispose()
	{
		// The snapshot is taken before super.dispose because disposing runs removeNotify, which
		// clears panes; taken afterwards, the loop would find nothing to dispose.
		PreferencePane[] panesArray = getPrefPanes();
		
		super.dispose();
		
		// dispose of all panes after the window
		for (PreferencePane p : panesArray)
		{
			p.dispose();
		}
		
		// remove link to connection
		setConnection(null);
	}

	/**
	 * Null, empty or unknown names are ignored; for example "OK" becomes "ok" and enables or
	 * disables the OK button.
	 */
	public final void enableButton(String strName,
									boolean bEnabled)
	{
		if ( (strName != null) && (!strName.isEmpty()) )
		{
			strName = strName.toLowerCase();
			if (mapOfButtons.containsKey(strName))
			{
				JButton btnTemp = mapOfButtons.get(strName);
				if (btnTemp != null)
				{
					btnTemp.setEnabled(bEnabled);
				}

			}
			
		}
			
	}
	
	/**
	 * Same lookup as enableButton, but it changes visibility instead.
	 */
	public final void showButton(String strName,
									boolean bVisible)
	{
		if ( (strName != null) && (!strName.isEmpty()) )
		{
			strName = strName.toLowerCase();
			if (mapOfButtons.containsKey(strName))
			{
				JButton btnTemp = mapOfButtons.get(strName);
				if (btnTemp != null)
				{
					btnTemp.setVisible(bVisible);
				}

			}
			
		}
			
	}
	
	/**
	 * Finds the root of compParent, else of comp, and if that root is a prefs window it toggles
	 * the named button; any exception is swallowed.
	 */
	private static void showFrameWindowButton(Container compParent, Component comp, String strName, boolean bVisible)
	{
		try
		{
			Component compWindow = null;
			
			if (compParent != null)
			{
				compWindow = SwingUtilities.getRoot(compParent);

			}

			if (compWindow == null)
			{
				compWindow = SwingUtilities.getRoot(comp);

			}

			if ( (compWindow != null) && (compWindow instanceof AbstractPrefsWindow) )
			{
				AbstractPrefsWindow frameWindow = (AbstractPrefsWindow)compWindow;
				frameWindow.showButton(strName, bVisible);

			}
			
		}
		catch (Exception e)
		{

		}
		
	}

	/**
	 * Loads every mapped pane. A name is dropped from the list only when loadPane returns false; a
	 * thrown exception is logged and addPref still returns true, so the entry stays.
	 */
	protected void initWindow()
	{
		for (String paneName : paneClasses.keySet())
		{
			if (!addPref(paneName))
			{
				paneListModel.remove(paneName);
			}
		}

		// remove trailing separators and empty entries from the list
		int index = paneListModel.getSize() - 1;

		if (index >= 0)
		{
			PrefPaneListEntry pfElement = paneListModel.getElementAt(index);
			
			while (index >= 0 &&  (pfElement == null || pfElement.isSeparator()))
			{
				paneListModel.removeAt(index);
				if (--index >= 0)
				{
					pfElement = paneListModel.getElementAt(index);
				}
								
			}
			
		}

		// pack sizes the pane area first, then each pane is invalidated so it lays out at its
		// final size, and the window is set to the preferred size that results.
		pack();
		
		// give all panes a chance to layout now that they know the size of the panel they have been given
		 
		for (PreferencePane p : getPrefPanes())
		{
			p.getComponent().invalidate();
		}

		// force size after this layout
		Dimension dmSize = getPreferredSize();
		setSize(dmSize);
		prefNodes.requestFocusInWindow();
		
	}

    protected final IMConnection getConnection() {
        return connection;
    }
	
    /**
     * Passing the current connection does nothing. The old user stack loses its listener, and a
     * new listener is attached only when the new connection has a user stack.
     */
    protected final void setConnection(IMConnection conn)
	{
        if (connection != conn)
		{
			if (connection != null && connectionListener != null)
			{
				connection.getUsers().removePropertyChangeListener(connectionListener);
				connectionListener = null;
			}
			
			connection = conn;
			
			if (connection != null)
			{
				UserStack users = connection.getUsers();
				if (users != null)
				{
					connectionListener = new ConnectionListener();
					users.addPropertyChangeListener(connectionListener);
				}
			}
			
		}
		
    }

	/**
	 * Listen for button actions.
	 * 
	 * @param	evt		The object describing the action performed.
	 */
	public void actionPerformed(ActionEvent evt)
	{
        // Cancel reverts; OK and Apply call saveChanges and stop there if it returns false. Apply
        // leaves the window open, while OK and Cancel hide and dispose it.
        Object source = evt.getSource();
        if (source == cancel) {
			cancelChanges();
		}
		else if (!saveChanges())
		{
			return;

		}
		
		if (source != apply)
		{
			setVisible(false);
			dispose();
			
		}
		
	}

	/**
	 * Listen for property changes.
	 * 
	 * @param	evt		The object describing the property change.
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Only a "valid" property change (any case) triggers revalidation.
		if ("valid".equalsIgnoreCase(evt.getPropertyName()))
		{
			checkInputValidity();
		}

	}

	/**
	 * Initialize this window.
	 *
	 * @param	prefs		The preferences in which to find the settings.
	 */
	public boolean init(Preferences prefs)
	{
		// The stored selection is restored only if the constructor selected nothing. Example: a
		// 1280-pixel screen gives width 845 and minimum 700, while a 1024-pixel screen gives 744
		// and 599. Height is the smaller of screen height minus 12 and 600, so a 768-pixel screen
		// gets 600.
		pack();
		if (prefNodes.isSelectionEmpty())
		{
			initPanes(prefs);
		}
		
		WindowPositioner.initWindowBounds(prefs,this);
		
		// fit the window size to the screen
		int nMaxWidth = 845;
		if ( GuiUtils.usingSmallScreen() )
			nMaxWidth = GuiUtils.getScreenWidth() - 32;
		else if ( GuiUtils.getScreenWidth() <= 1024 )
			nMaxWidth = GuiUtils.getScreenWidth() - 280;

		int nMinWidth = nMaxWidth - (144 + 1); 
		int nWantedHeight = Math.min(GuiUtils.getScreenHeight()-3*4,600);

		setSize(nMaxWidth,nWantedHeight);
		
		this.setMinimumSize(new Dimension(nMinWidth,nWantedHeight));
			
		WindowPositioner.setLocationRelativeTo(null, this);
		
		return true;
	}

	/**
	 * Save the prefs from the different components to the Preferences node.
	 *
	 * @param	prefs		The location where preferences will be written.
	 */
	public void save(Preferences prefs)
	{
		WindowPositioner.storeWindowBounds(prefs, this);
		savePanes(prefs);
	}

	/**
	 * Select the pane stored in the preferences, or the first pane.
	 *
	 * @param	prefs		The preferences in which to find the settings.
	 */
	protected void initPanes(Preferences prefs)
	{
		// Falls back to the first list entry when no selection is stored or it no longer matches
		// an entry.
		String pref = prefs.get("selection", null);
		if (pref == null || !select(pref,null)) {
			prefNodes.setSelectedIndex(0);
		}
	}
	
	/**
	 * Save the selected pane and loop through the preference panes and save them.
	 *
	 * @param	prefs		The location where preferences will be written.
	 */
	protected void savePanes(Preferences prefs)
	{
		// The key is removed when nothing is selected, so the next init selects the first entry.
		if (selectedNode != null) {
			prefs.put("selection", selectedNode.getName());
		}
		else
		{
			prefs.remove("selection");
		}

		for (PreferencePane p : getPrefPanes()) {
			// Only panes that implement PrefsSavable take part, and all of them write into the
			// same node.
			if (p instanceof PrefsSavable) {
				((PrefsSavable)p).save(prefs);
			}
		}
	}

	/**
	 * Initialize a pane
	 *
	 * @param	pane		The object to be initialized
	 */
	protected void initPane(Component pane)
	{
		if (pane instanceof PrefsSavable) {
			// Savable panes read from a user-root node named after this window's positioner key,
			// not from the Preferences passed to init.
			Preferences prefs = Preferences.userRoot().node("/com/dalteren/remote/" + WindowPositioner.getKey(this));
			((PrefsSavable)pane).init(prefs);
		}
	}

	/**
	 * Retrieve an array of all data-backed preference panes.
	 */
	protected final PreferencePane[] getPrefPanes()
	{
		// Snapshot of the loaded panes; their order follows the HashMap and is not fixed.
		return panes.values().toArray(new PreferencePane[panes.size()]);
	}
	
	/**
	 * Returns the map of pane classes loaded from the pane list resource.
	 */
	protected Map<String, Class<? extends Component>> createClassMap(PrefPaneListModel paneListModel)
	{
		return paneListModel.loadPrefPaneList(getPaneListResourcePath(),null);
	}

	/**
	 * Returns the map of pane classes loaded from the pane list resource,
	 * leaving out the given keys.  Called from the constructor.
	 */
	protected Map<String, Class<? extends Component>> createClassMap(PrefPaneListModel paneListModel,
																	 String[] strArrayExclude)
	{
		// The keys of the returned map are the names initWindow loads and, when loading is
		// refused, removes from this same model.
		return paneListModel.loadPrefPaneList(getPaneListResourcePath(),strArrayExclude);
	}


	/**
	 * Returns the container where preference panes are displayed.
	 */
	abstract protected Container getPreferencePaneContainer();

	/**
	 * Returns the resource path containing the panes to be created and displayed.
	 */
	abstract protected String getPaneListResourcePath();

	/**
	 * On Mac, if the look and feel defines InsetBorder.aquaVariant, the pane area gets that border
	 * and becomes non-opaque; elsewhere only its background is set.
	 */
	protected void initPreferencePaneContainer(Container mainPane)
	{
		if (CUtils.isMac)
		{
			if (mainPane instanceof JComponent)
			{
				Border boxBorder = UIManager.getBorder("InsetBorder.aquaVariant");
				if (boxBorder != null)
				{
					((JComponent)mainPanel).setBorder(boxBorder);
					((JComponent)mainPanel).setOpaque(false);
				}
			}
		}
		else
		{
			mainPane.setBackground(GuiUtils.getNormalBackground());
		}
	}

	/**
	 * Validate data
	 */
	protected void checkInputValidity()
	{
		// The first non-null message from validateData wins. Because pane order is not fixed,
		// which of several errors is shown may vary; while any error remains, OK, Apply and the
		// list stay disabled, so the user cannot switch panes.
		String errorMsg = null;

		for (PreferencePane prefPane : getPrefPanes())
		{
			errorMsg = prefPane.validateData();
			if (errorMsg != null) {
				break;
			}
		}

		ok.setEnabled(errorMsg == null);
		apply.setEnabled(errorMsg == null);
		prefNodes.setEnabled(errorMsg == null);

		// resize the status label when its text changes
		String text = statusLabel.getText();
		
		statusLabel.setText(errorMsg);
		
		// The comparison is null-safe: going from the initial " " to null counts as a change and
		// triggers a relayout, but a repeated null does not.
		if ((text == null) ? errorMsg != null : !text.equals(errorMsg))
		{
			statusLabel.setSize(statusLabel.getPreferredSize());
			statusLabel.getParent().invalidate();
			statusLabel.getParent().validate();
		}
		
	}

	/**
	 * Validate pane
	 */
	protected boolean isPaneDataValid(String paneName)
	{
		// Used by the list renderer to color entries whose pane reports an error.
		PreferencePane p = panes.get(paneName);
        
        return (p.validateData() == null);
	}

	/**
	 * Save the changes made to the pane components.
	 *
	 * @return	<code>true</code> if the changes were saved.
	 */
	protected boolean saveChanges()
	{
		// Applies every loaded pane; an override that returns false keeps the window open in
		// actionPerformed.
		for (PreferencePane prefPane : getPrefPanes())
		{
			prefPane.applyChanges();
		}

		return true;
	}

	/**
	 * Cancel any changes.
	 */
	protected void cancelChanges()
	{
		for (PreferencePane prefPane : getPrefPanes())
		{
			prefPane.cancelChanges();
		}

	}

	/**
	 * Load pane.
	 */
	protected abstract boolean loadPane(String paneName, Class<?> paneClass) throws Throwable;

	/**
	 * Display a pane.
	 */
	protected abstract void showPrefPane(Component pane, String paneName);

	/**
	 * Display a pane.
	 */
	protected abstract void showingPref(Component pane);


	protected PrefPaneListEntry getSelectedNode()
	{
		return (PrefPaneListEntry)prefNodes.getSelectedValue();
	}
	
	/**
	 * Returns false only when loadPane itself returns false; a null name, a missing class or a
	 * thrown exception all give true.
	 */
	protected boolean addPref(String paneName) {
        boolean enabled = true;
		if (paneName != null)
		{
			Class<?> paneClass = paneClasses.get(paneName);
			if (paneClass != null) {
				try
				{
					enabled = loadPane(paneName,paneClass);
				}
				catch (Throwable t)
				{
					handleError(getLog(),"Could not load "+paneName, t);
				}
			}
		}

        return enabled;
	}

	/**
	 * Registers a loaded pane under its component name and hides it until it is shown. If that
	 * name is the selected entry, it is shown at once, which completes the path showPref,
	 * addPref(name), loadPane, addPref(pane).
	 */
	protected void addPref(PreferencePane p)
	{
		Component c = p.getComponent();
		String name = c.getName();

		c.setVisible(false);

		c.removePropertyChangeListener("valid", propertyChangeDelegate);
		c.addPropertyChangeListener("valid", propertyChangeDelegate);
		
		panes.put(name, p);
		if (!GUIResources.ignoreComponentOrientation())
        {
		    c.applyComponentOrientation(mainPanel.getComponentOrientation());
        }

		PrefPaneListEntry node = getSelectedNode();
		if (name != null && node != null && name.equals(node.getName()))
		{
			showPref(name);
		}

	}

	/**
	 * A loaded pane is shown through the subclass hooks; an unloaded one is loaded first, which
	 * shows it through addPref(PreferencePane) if it is still selected. selectedNode is updated
	 * either way and is null if the name is not in the list.
	 */
	protected void showPref(String name)
	{
		PreferencePane p = panes.get(name);
		if (p != null)
		{
			Component c = p.getComponent();

			showPrefPane(c, name);

			showingPref(c);

		}
		else
		{
			addPref(name);
		}

		selectedNode = findPaneByName(name);

	}

	/**
	 * Selects and scrolls to the matching entry and reports success only if the list actually
	 * holds it afterwards. The change listener is replaced on every call, even when nothing
	 * matches.
	 */
	public boolean select(String name, PREFS_PANECHANGE_LISTENER changeListener)
	{
		PrefPaneListEntry node = findPaneByName(name);
		boolean selected;

		if (node != null) {
			prefNodes.setSelectedValue(node, true);
			selected = (prefNodes.getSelectedValue() == node);
			externSelectedPref = name;
		}
		else
		{
			selected = false;
		}

		prefChangeListener = changeListener;
		
		return selected;
	}

	/**
	 * Linear scan that stops at the first matching name. The check after the loop discards the
	 * last element when nothing matched: with [A, B] and name C, pane ends as B and is set to
	 * null. name must be non-null if the model has entries.
	 */
	protected PrefPaneListEntry findPaneByName(String name)
	{
		PrefPaneListEntry pane = null;
		ListModel model = prefNodes.getModel();

        for (int i = 0; i < model.getSize() && (pane == null || !name.equals(pane.getName())); i++) {
            pane = (PrefPaneListEntry)model.getElementAt(i);
		}

        if (pane != null && !name.equals(pane.getName())) {
            pane = null;
        }
        
        return pane;
	}

	/**
	 * Logs the throwable and then each cause down its chain.
	 */
	protected void handleError(String log, String msg, Throwable t) {
		CDebug.error(log, msg, t);
		Throwable cause = t.getCause();
		while (cause != null)
		{
			CDebug.error(log, "   Caused By " + cause, cause);
			cause = cause.getCause();
		}
	}

	/**
	 * Shows the pane for any selection change whose entry and label are non-null.
	 */
	protected static class PrefSelectionListener implements ListSelectionListener
	{
		private final AbstractPrefsWindow prefsWindow;

		public PrefSelectionListener(AbstractPrefsWindow win)
		{
			prefsWindow = win;
		}

		public void valueChanged(ListSelectionEvent e)
		{
			PrefPaneListEntry selectedPane = prefsWindow.getSelectedNode();
			if (selectedPane != null && selectedPane.toString() != null)
			{
				prefsWindow.showPref(selectedPane.getName());
			}
	    }

	}
	
	/**
	 * Callback stored by select; it receives a pane name.
	 */
	public interface PREFS_PANECHANGE_LISTENER
	{
		void paneChanged(String	paneSelected);
	}

	/**
	 * Any user-stack property change while the dialog is visible checks the connection. If it is
	 * null or disconnected, run executes on the event thread, and the listener removes itself from
	 * the event source, directly or by reflection, ignoring any reflection failure.
	 */
	protected class ConnectionListener implements PropertyChangeListener, Runnable {
		public void propertyChange(PropertyChangeEvent e) {
			if (isVisible()) {
				IMConnection localConnection = connection;

				if (localConnection == null || !localConnection.isConnected()) {
					if (SwingUtilities.isEventDispatchThread())
					{
						run();
					}
					else
					{
						SwingUtilities.invokeLater(this);
					}

					Object source = e.getSource();

					if (source instanceof BoundPropertyChanges)
					{
						((BoundPropertyChanges)source).removePropertyChangeListener(this); // don't trigger any other actions
					}
					else
					{
						try
						{
							Class sourceClass = source.getClass();
							Method m = sourceClass.getMethod("removePropertyChangeListener", new Class[]{PropertyChangeListener.class});
							m.invoke(source, new Object[]{this});
						}
						catch (Throwable bogusEx)
						{
							
						}

					}

				}

			}

		}

		/**
		 * Shows the closed-connection message only while visible, naming the connection through
		 * MessageFormat; it then disposes the dialog and drops the connection whether or not it
		 * was visible.
		 */
		public void run() {
			String status;


			if (isVisible()) {

				if (connection != null)
				{
					String format = GUIResources.getText("errors", "The connection to {0} has been closed.");
					status = MessageFormat.format(format, new Object[] { connection });
				}
				else
				{
					status = GUIResources.getText("errors", "The connection has been closed.");
				}
				
				OptionDialogFactory.showMessageDialog(	AbstractPrefsWindow.this,
														status,
														null,
														GUIResources.getText("errors", "Connection Lost"),
														JOptionPane.ERROR_MESSAGE);
			}

			dispose();
			connection = null;
		}

	}

	/**
	 * Wraps a default renderer and paints unselected entries red when their pane fails validation.
	 */
	protected static class PrefNodeSourceListRenderer implements ListCellRenderer
	{
		private final ListCellRenderer defaultRenderer;
		private final AbstractPrefsWindow prefsWindow;

		public PrefNodeSourceListRenderer(ListCellRenderer r, AbstractPrefsWindow win)
		{
			defaultRenderer = r;
			prefsWindow = win;
		}

		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus)
		{
			Component c = defaultRenderer.getListCellRendererComponent(list,
					value, index, isSelected, cellHasFocus);
			if ((c != null) &&
				!isSelected &&
				(value instanceof PrefPaneListEntry) &&
				(value.toString() != null) &&
				!prefsWindow.isPaneDataValid(((PrefPaneListEntry)value).getName()))
			{
				c.setForeground(Color.red);
			}
			return c;
		}
	}

	/**
	 * Overridable hook; the default listener turns closing into a Cancel click.
	 */
	protected WindowListener createCloseListener()
	{
		return new CancelOnCloseListener();
	}

	/**
	 * doClick sends the same event as pressing Cancel, so actionPerformed reverts the panes, then
	 * hides and disposes the window.
	 */
	protected class CancelOnCloseListener extends WindowAdapter
	{
		public void windowClosing(WindowEvent e)
		{
			// closing the window cancels the changes
			cancel.doClick();
		}
	}

}
