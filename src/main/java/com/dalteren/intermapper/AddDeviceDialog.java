/*
 * Builds a modal dialog that collects device addresses and, when Add is pressed, fires the
 * resulting edit on the map. The static addDevice overloads create the dialog and either run it
 * directly on the event dispatch thread or queue it with invokeLater. run() calls initSelection on
 * the current pane and then shows the dialog. Every document change in the address pane recomputes
 * whether Add is enabled by asking the current pane for an edit. actionPerformed validates and
 * probes through that same pane before firing, so currentPane is the shared state behind input
 * checks, validation and the edit.
 */
package com.dalteren.intermapper;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.intermapper.graph.graph2d.edit.DeviceAddEdit;
import com.dalteren.intermapper.vertexlist.DeviceListFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Displays a modal dialog used to add new devices to a map.
 */
public class AddDeviceDialog extends CGenericDialog
	implements ActionListener, Runnable, DocumentListener, ChangeListener {
	protected final JButton ok;
	protected final JButton cancel;
	protected Map map;

	/**
	 * Passed to every getEdit call; the public entry points and the four-argument constructor
	 * default it to 1.
	 */
	private final int deviceCount;
	
	/**
	 * Provide the ability for the GUI components to communicate with each other
	 *
	 */
	interface ADD_DEVICE_PANEL {
		abstract void initSelection();
		abstract DeviceAddEdit getEdit(int deviceCount);
		abstract void setEnabled(boolean enabled);
		/**
		 * Called with true on Add, where its result decides whether an edit is fired, and with
		 * false on Cancel.
		 */
		abstract boolean validateTextNProbe(boolean stopTesting);
	}

	protected final AddDevicePane addDevicePane;
	
	/**
	 * Plain tab titles indexed by tab position; stateChanged restores the plain title and wraps
	 * the selected one in bold HTML.
	 */
	private static final String tabbedTitles[] = {
			GUIResources.getText("label", "Regular Devices"),
			GUIResources.getText("label", "AWS Device")
	};

	private final AddAWSDevicePane addAwsDevicePane;
	private final JTabbedPane tabbedPane;
	/**
	 * Set to addDevicePane in the constructor and replaced only by stateChanged; getEdit,
	 * validation and enabling all go through it.
	 */
	private ADD_DEVICE_PANEL currentPane = null;
	/**
	 * -1 means no tab is highlighted yet, so the first selection has no previous title to restore.
	 */
	private int selectedTabIndex = -1;

	private AddDeviceDialog(Component c, Map map, String addresses, Point location, int deviceCount) {
		super(JOptionPane.getFrameForComponent(c), GUIResources.getText("title", "Add Devices"), true);
		this.map = map;
		this.deviceCount = deviceCount;
		this.ok = new JButton(GUIResources.getText("button", "Add"));
		this.cancel = new JButton(GUIResources.getText("button", "Cancel"));
		addDevicePane = new AddDevicePane(map, addresses, location);
		// Registers this dialog as the document listener, so each edit of the address text reaches
		// changedUpdate.
		addDevicePane.addAddressListener(this);
		currentPane = addDevicePane;
		
        if (GuiUtils.usingSmallScreen()) {
            GuiUtils.reduceInsets(ok);
            GuiUtils.reduceInsets(cancel);
        }
		setModality(DOCUMENT_MODAL, true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// make panes
		JPanel contentPane = new CGenericPanel(new BorderLayout(0, 10));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 14, 14));
		setContentPane(contentPane);

		tabbedPane = null;
		addAwsDevicePane = null;
		contentPane.add(addDevicePane, BorderLayout.CENTER);
		
		// make low bar
		Box lowBox = new Box(BoxLayout.LINE_AXIS);
		
		layoutConfirmationButtons(lowBox, ok, cancel);

		contentPane.add(lowBox, BorderLayout.PAGE_END);

		// provide feedback
		ok.setEnabled(isGoodInput());

		setResizable(false);
		// pack runs before positioning so the dialog's final size is known when it is placed
		// relative to its parent.
		pack();
		ok.addActionListener(this);
		cancel.addActionListener(this);
		WindowPositioner.setLocationRelativeTo(getParent(), this);
		initCancelButton(cancel);
		// Enter presses Add, which reaches actionPerformed like a click.
		getRootPane().setDefaultButton(ok);
	}
	
	protected AddDeviceDialog(Component c, Map map, String addresses, Point location) {
		this(c, map, addresses, location, 1);
	}
	
	/**
	 * Implements the listener for the AWS and IPAddress selections
	 */
	public void stateChanged(ChangeEvent e) {		
		/*
		 * Set the source of the events based on which tab is selected
		 */			
		if(tabbedPane != null && tabbedPane == e.getSource()) {
			int selIndex = tabbedPane.getSelectedIndex();
			// Index 1 selects the AWS pane only when AWS support is reported; any other index, or
			// no support, keeps the regular pane.
			ADD_DEVICE_PANEL newPane = ((selIndex == 1) && AppInfo.isAWSSupported().booleanValue()) ? addAwsDevicePane: addDevicePane;
			/*
			 * If the tab has been changed to AWS device then perform this ONCE after selection
			 */
			if((newPane == addAwsDevicePane) && (newPane != currentPane))
				addAwsDevicePane.getInstanceIDsFromServer();
			currentPane = newPane;
			// show the title of the selected tab in bold
			if ((selectedTabIndex != selIndex) && (selIndex >= 0)){
				if (selectedTabIndex >= 0){
					tabbedPane.setTitleAt(selectedTabIndex, tabbedTitles[selectedTabIndex]);
				}
				tabbedPane.setTitleAt(selIndex, "<html><b>" + tabbedTitles[selIndex] + "</b></html>");
				selectedTabIndex = selIndex;
			}
		}
	}

	/**
	 * Reached from both the Add and the Cancel paths; it drops the map reference and empties both
	 * panes and the content pane.
	 */
	public final void dispose() {
		super.dispose();
		map = null;
		addDevicePane.removeAll();
		if (addAwsDevicePane != null) addAwsDevicePane.removeAll();
		getContentPane().removeAll();
	}

	public final void actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();
		// Any source other than Cancel, including the default-button Enter, is treated as Add.
		if (source != cancel){
			// block out components
			setComponentsEnabled(false);
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// validate the input and wait for the probe
			if (currentPane.validateTextNProbe(true)) {
				// The edit is built only after validation and probing succeed.
				DeviceAddEdit edit = currentPane.getEdit(this.deviceCount);

				// cleanup
				setComponentsEnabled(true);
				setCursor(null);
				// Components are re-enabled first, so on a null or insignificant edit the dialog
				// stays open for correction and shows error feedback.
				if ((edit != null) && edit.isSignificant()) {
					map.fireEdit(edit);
					setVisible(false);
					dispose();
				} else {
					// no device added -- message user
					CDebug.provideErrorFeedback(addDevicePane);
				}
			}else {
				// validation failed - close the dialog
				setVisible(false);
				// A false validation result closes the dialog without firing any edit.
				dispose();		}
		} else {
		    // the cancel button
			this.currentPane.validateTextNProbe(false);
			setVisible(false);
			dispose();
		}
	}

	/** {@link DocumentListener} methods.  Any change to the input re-evaluates
	 * whether the Add button is enabled. */
	public final void insertUpdate(DocumentEvent e) { changedUpdate(e); }
	public final void removeUpdate(DocumentEvent e) { changedUpdate(e); }
	/**
	 * All three document events end here.
	 */
	public final void changedUpdate(DocumentEvent e) {
		ok.setEnabled(isGoodInput());
	}

	public final void setComponentsEnabled(boolean b) {
		// Re-enabling restores Add only if the current input still yields a significant edit.
		ok.setEnabled(b && isGoodInput());
		cancel.setEnabled(b);
		// A pane that is a JPanel is toggled through JPanel.setEnabled; otherwise the regular
		// pane's own setEnabled is used.
		if (this.currentPane != null && this.currentPane instanceof JPanel) {
			JPanel pane = (JPanel) this.currentPane;
			pane.setEnabled(b);
		}else {
			addDevicePane.setEnabled(b);
		}
	}

	public final void run() {
		// perform auto-select
		if (this.currentPane != null) {
			// Selection is prepared before setVisible, which blocks for this modal dialog until it
			// is hidden.
			this.currentPane.initSelection();
		} else {
			addDevicePane.initSelection();
		}
		setVisible(true);
	}

	/**
	 * Builds a complete edit on every call just to judge it; input is good only when that edit is
	 * non-null and significant.
	 */
	protected final boolean isGoodInput() {
		DeviceAddEdit edit = null;
		if (this.currentPane != null) {
			edit = this.currentPane.getEdit(this.deviceCount);
		}else {
			edit = addDevicePane.getEdit(this.deviceCount);
		}
		return (edit != null && edit.isSignificant());
	}

	private static void addDevice(Component c, Map m, String addresslist, Point p, boolean newMapFlag, int deviceCount) {
		// set up window
		AddDeviceDialog dialog = new AddDeviceDialog(c, m, addresslist, p, deviceCount);

		// perform
		if (SwingUtilities.isEventDispatchThread()) {
			// Returns only after the dialog closes, so the Mac focus step below runs after the
			// user is done.
			dialog.run();

			// hilight new map if necessary
			if (newMapFlag && CUtils.isMac) {
				Window mapWindow = m.getWindowAncestor();
				DeviceListFrame.forceFocusToNewMap (mapWindow);
			}
		} else {
			// On this path the dialog runs later and newMapFlag is not acted on.
			SwingUtilities.invokeLater(dialog);
		}
	}

	public static void addDevice(Component c, Map m, Point p) {
		addDevice(c, m, "", p, false, 1);
	}

	public static void addDevice(Component c, Map m, String addresslist) {
		addDevice(c, m, addresslist, null, false, 1);
	}
	
	public static void addDevice(Component c, Map m, boolean newMapFlag){
		addDevice(c, m, "", null, newMapFlag, 1);
	}
	/**
	 * The only public entry point that passes a device count other than 1.
	 */
	public static void addDevice(Component c, Map m, boolean newMapFlag, int deviceCount){
		addDevice(c, m, "", null, newMapFlag, deviceCount);
	}
}
