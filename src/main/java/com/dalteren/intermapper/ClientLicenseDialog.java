/*
 * Shows a modal, single-instance dialog with the current license status, the registered hardware
 * ID and the client's local hardware IDs, with buttons to replace or remove the serial number and
 * copy the IDs to the clipboard. showLicenseDialog either hands a built-in serial straight to
 * registration or creates and reuses one shared instance under INSTANCE_LOCK, which dispose
 * clears. init builds the layout, resolves the hardware ID through several fallbacks and calls
 * updateStatus, which renders getLicenseIMML into the status pane and sizes it. Preference
 * changes, hardware-ID change callbacks and a one-shot demo timer all reach updateStatus through
 * the dialog's run method, and the preference listener and the timer hold the dialog only weakly.
 */
package com.dalteren.intermapper;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.BoundedTextField;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericTextPane;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.gui.swing.action.CloseWindowAction;
import com.dalteren.gui.swing.action.SubmitScreenshotAction;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.intermapper.text.IMEditorKit;
import com.dalteren.intermapper.trialkey.WebTrialLicensePane;
import com.dalteren.util.NonBlockingSemaphore;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.List;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Implements Runnable so that queued refreshes call updateStatus, and receives hardware-ID change
 * notifications as a SerialNumber listener.
 */
public class ClientLicenseDialog extends JDialog implements ActionListener, Runnable, SerialNumber.HARDWARDID_CHANGE_LISTENER
{
	/**
	 * Guards instance: showLicenseDialog and dispose read and write it only under this lock, so at
	 * most one dialog exists at a time.
	 */
	private static final Object INSTANCE_LOCK = new Object();
	private static ClientLicenseDialog instance;
	/**
	 * Prefixed hardware ID currently shown; registeredHardwareIDChanged compares against it,
	 * ignoring case, to decide whether to refresh the status.
	 */
	private String currentHardwareId="";
	/**
	 * Placeholder item put in the client combo box when no local hardware IDs were found.
	 */
	private final String HWID_NOT_AVAILABLE =GUIResources.getText("errors", "Not Available (device might be off)");

	public static void showLicenseDialog(Component component)
	{
		SerialNumber sn=SerialNumber.getCurrentSerialNumber();
		ClientLicenseDialog frame=null;
		// A built-in serial skips this dialog entirely; frame stays null, so nothing is shown.
		if (SNUtilities.isBuiltinSerial(sn)) {
			SNUtilities.register(component, null,null,false,null); //the built-in serial goes straight to registration
		} else {
			// Creation happens inside the lock so two concurrent calls cannot build two dialogs;
			// the dialog is shown outside it because setVisible on a modal dialog blocks until it
			// closes.
			synchronized (INSTANCE_LOCK) {
				if (instance == null) {
					instance = createDialog(component);
				}
				frame = instance;
			}
		}
		if (frame != null) {
			frame.setVisible(true);
		}
	}

	/**
	 * Picks an owner for the new dialog: the nearest Dialog or Frame enclosing the component's
	 * window, else the window manager's active window, else no owner at all.
	 */
	private static ClientLicenseDialog createDialog(Component component)
	{
		Window window = (component != null) ? SwingUtilities.windowForComponent(component)
			: null;

		// Walks up the parent chain until a Dialog or Frame is found; a window that is neither is
		// replaced by that ancestor.
		Container parent = window;
		while ((parent != null) && !(parent instanceof Dialog)
			&& !(parent instanceof Frame)) {
			parent = parent.getParent();
		}
		if ((parent != window) && (parent != null)) {
			window = (Window)parent;
		}

		// Reached when component is null or is not inside any window.
		if (window == null) {
			window = WindowManager.getActiveWindow(component);
		}

		ClientLicenseDialog snDialog;
		if (window instanceof Dialog) {
			snDialog = new ClientLicenseDialog((Dialog)window);
		} else if (window instanceof Frame) {
			snDialog = new ClientLicenseDialog((Frame)window);
		} else {
			// Neither a Dialog nor a Frame, so the dialog is created without an owner.
			snDialog = new ClientLicenseDialog((Frame)null);
		}
		return snDialog;
	}

	/**
	 * Read-only pane that shows the license IMML written by updateStatus.
	 */
	private final JTextPane statusText = new GenericTextPane();

	private final JButton replaceButton = new JButton(GUIResources.getText("button", "Replace"));
	private final JButton deleteButton = new JButton(GUIResources.getText("button", "Remove"));
	private final JButton getHwIdButton = new JButton(" " + GUIResources.getText("button", "Copy Hardware IDs"));
	private final JButton coloseButton = new JButton(" " + GUIResources.getText("button", "Close") + " ");
	private final JTextField hardwareIDField = new BoundedTextField(32,255);
 	private final GenericComboBox clientHwIdComb = new GenericComboBox();
	/**
	 * Holds this dialog weakly; attached in init and detached in dispose.
	 */
	private final SNPrefListener prefListener = new SNPrefListener(this);
	/**
	 * Sample texts used only for measuring, so the status pane is at least as wide and as tall as
	 * these typical status lines.
	 */
	static final String sampleStatus1 = "Registered to: ABCDEFD\nFull License, maintenance contract expires on December 23, 2020";
	static final String sampleStatus2 = "Permanent license, maintenance contract expires on December 31, 2023.";

	/**
	 * Modal dialog titled from the resources; frame may be null.
	 */
	private ClientLicenseDialog(Frame frame)
	{
		super(frame, getLocalizedTitle(), true);

		init();
	}

	private ClientLicenseDialog(Dialog dialog)
	{
		super(dialog, getLocalizedTitle(), true);

		init();
	}

	/**
	 * Builds the layout row by row, resolves the hardware ID to display, binds key actions, and
	 * finally sizes and centres the window. It runs once from each constructor because it also
	 * attaches the preference listener.
	 */
	private void init() {
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		CGenericFrame.setDefaultIconImages(this);
		getRootPane().putClientProperty("Window.minimizable", "false");

		final int ROW_GAP = 8;
		final int TOP_BOTTOM_MARGIN = 5;

		// Get the content pane and set its layout.
		final Container contentPane = getContentPane();
		TabularLayout tbLayout = new TabularLayout(contentPane, 6, ROW_GAP, TOP_BOTTOM_MARGIN);
		int rowIndex = 0;
		tbLayout.setLeftMargin(10);
		tbLayout.setRightMargin(2);
		tbLayout.setTopMargin(5);
		tbLayout.setBottomMargin(5);
		contentPane.setLayout(tbLayout);
		((JComponent)contentPane).setBorder(BorderFactory.createEmptyBorder(10, 10, 3, 5));
		// the "status_text" row.
		statusText.setEditorKit(IMEditorKit.defaultKit);
		statusText.setOpaque(false);
		statusText.setEditable(false);
		// A null cursor makes the pane inherit the dialog's cursor instead of a text cursor.
		statusText.setCursor(null);
		tbLayout.addComponent(rowIndex, statusText, 5);
		rowIndex++;

		// the "reg_hw_id" row.
		JLabel hwIdLabel = new JLabel(GUIResources.getText("label", "Registered Hardware ID:"));
		hardwareIDField.setEditable(false);
		hwIdLabel.setLabelFor(hardwareIDField);
		tbLayout.addComponent(rowIndex, hwIdLabel);
		tbLayout.addComponent(rowIndex, hardwareIDField, 4);
		rowIndex++;

		StringBuilder failedReason=new StringBuilder();
		String savedReadon="";
		// Fallback chain for the registered ID: the stored ID first, then the ID the web trial
		// registered, then, for licenses valid on any hardware, the first local MAC address.
		// failedReason collects the reason text used in the "Not Available" message.
		this.currentHardwareId = SerialNumber.getStoredHardwareId(failedReason);
		savedReadon=failedReason.toString();
		if (this.currentHardwareId == null || this.currentHardwareId.isEmpty()) { //couldn't retrieve an hardware id. See what hw id the webtrial showed
			this.currentHardwareId = WebTrialLicensePane.getRegisteredHardwareID(failedReason);
			if (failedReason.length() < 0) {
				savedReadon=failedReason.toString();
			}
		}
		List<String> macAddresses=null;
		if (this.currentHardwareId == null || this.currentHardwareId.isEmpty()) { //couldn't get hw id from webtrial. See if webtrial can give us the local ones!
			SerialNumber sn=SerialNumber.getCurrentSerialNumber();
			if (sn != null && sn.isForAnyHardwareID()) { //a license for any hardware ID shows the first local one
				boolean bExcludeWirelessIds=true;
				macAddresses=WebTrialLicensePane.getLocalMacAddresses(true);
				if (macAddresses != null && macAddresses.size() > 0) {
					this.currentHardwareId =  macAddresses.get(0);
					// A local ID was found, so the earlier failure reason no longer applies.
					savedReadon="";
				}
			}
		}
		// Each shown ID gets the prefix once; an ID that already starts with it is left alone, so
		// with prefix P the ID "P00AA" stays "P00AA" rather than becoming "PP00AA".
		String idPrefix= CUtils.getHardwareIdPrefix("");
		// With no ID at all, the field shows the captured reason inside the "Not Available" text.
		if (this.currentHardwareId == null || this.currentHardwareId.isEmpty()) {
			this.currentHardwareId ="Not Available ("+savedReadon+")";
		} else {
			if (! this.currentHardwareId.startsWith(idPrefix)) {
				this.currentHardwareId = idPrefix+this.currentHardwareId;
			}
		}
		hardwareIDField.setText(this.currentHardwareId);
		// Widens the field's minimum size so the whole ID fits in the dialog font; the preferred
		// height is 2 pixels more than the minimum.
		int width=GraphicsUtilities.getTextWidth(this.currentHardwareId,this.getFont());
		int height=GraphicsUtilities.getTextHeight(this.currentHardwareId,this.getFont());
		java.awt.Dimension dmMin=hardwareIDField.getMinimumSize();
		if (dmMin == null) {
			dmMin=new java.awt.Dimension(width,height);
		} else {
			if (dmMin.width<width) dmMin.width=width;
			if (dmMin.height<height) dmMin.height=height;
		}
		hardwareIDField.setMinimumSize(dmMin);
		java.awt.Dimension dmPref=new java.awt.Dimension(dmMin.width,dmMin.height+2);
		hardwareIDField.setPreferredSize(dmPref);

		// the "client_hwis_id" row.
		JLabel label = new JLabel(GUIResources.getText("label", "Client Hardware IDs:"));
		label.setLabelFor(clientHwIdComb);
		tbLayout.addComponent(rowIndex, label);
		tbLayout.addComponent(rowIndex, clientHwIdComb, 2);
		tbLayout.addComponent(rowIndex, getHwIdButton, 2);
		rowIndex++;
		// Fetches the MAC list again only when none was obtained above, so the lookup is not
		// repeated for any-hardware licenses.
		if (macAddresses == null ) {
			macAddresses=WebTrialLicensePane.getLocalMacAddresses(true);
		}
		fillHardwareIDsWithLocal(clientHwIdComb,macAddresses,this.currentHardwareId,getHwIdButton);

		// the button row
		TabularLayout.PlaceHolderPane panel=tbLayout.createPlaceHolderRow(rowIndex, 6, 1, -1);
		panel.setBackground(this.getBackground());
		panel.setLayoutStyle(2);
		panel.addComponentRight(coloseButton);
		panel.addComponentRight(replaceButton);
		panel.addComponentRight(deleteButton);
		rowIndex++;


		//align the text to the right side so the upper labels look right
		tbLayout.setColumnWidthFitText(0,5);
		tbLayout.setColumnTextHoriAlign(0, SwingConstants.RIGHT);
		replaceButton.addActionListener(this);
		deleteButton.addActionListener(this);
		getHwIdButton.addActionListener(this);
		coloseButton.addActionListener(this);

		this.clientHwIdComb.ensureMinimumTextWidth(15);

		// From here on, changes to the expiration or serial-name preferences post run, which
		// refreshes the status.
		prefListener.attach();

		final JRootPane rootPanel = getRootPane();
		final InputMap inputMap = rootPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		final ActionMap actionMap = rootPanel.getActionMap();
		CGenericFrame.addAction(CGenericFrame.TOGGLE_DEBUG_WINDOW, actionMap);
		CGenericFrame.addAction(CGenericFrame.SUBMIT_BUG_ACTION, actionMap);
		CGenericFrame.addAction(Chooser.getWindowAction(), actionMap);
		CGenericFrame.addAction(new CloseWindowAction(this), actionMap);
		CGenericFrame.addDefaultContextualActions(actionMap);
		// Escape is bound to the "close-window" command on every platform.
		Object cmd = "close-window";
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cmd);
		// On the Mac, the Chooser window's default actions are copied into this dialog's action
		// map, but only if that window already exists, since the non-blocking getter may return
		// null. Elsewhere the debug and bug-report actions get explicit keystrokes bound by their
		// action names.
		if (CUtils.isMac) {
			Chooser mapListWin = Chooser.getInstanceNonBlocking();
			if (mapListWin != null) {
				ActionMap defaultActions = mapListWin.getDefaultActions(this);
				for (Object key : defaultActions.allKeys()) {
					actionMap.put(key, defaultActions.get(key));
				}
			}
			Action action = SubmitScreenshotAction.createInstance(this);
			if (action != null) {
				CGenericFrame.addAction(action, actionMap);
			}
		} else {
			{
				Action action = CGenericFrame.TOGGLE_DEBUG_WINDOW;
				cmd = action.getValue(Action.NAME);
				inputMap.put(CGenericFrame.DEBUG_KEYSTROKE_1, cmd);
				inputMap.put(CGenericFrame.DEBUG_KEYSTROKE_2, cmd);
				inputMap.put(CGenericFrame.DEBUG_KEYSTROKE_3, cmd);
			}
			{
				Action action = CGenericFrame.SUBMIT_BUG_ACTION;
				cmd = action.getValue(Action.NAME);
				inputMap.put(CGenericFrame.BUG_REPORT_KEYSTROKE_1, cmd);
				inputMap.put(CGenericFrame.BUG_REPORT_KEYSTROKE_2, cmd);
				inputMap.put(CGenericFrame.BUG_REPORT_KEYSTROKE_3, cmd);
			}
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, MenuBuilder.META_KEY), "close-window");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, MenuBuilder.META_KEY), "select-all");
		}

		// The status is filled before pack so the preferred size includes the license text; the
		// window is not visible yet, so updateStatus skips its resize step.
		updateStatus();
		final Rectangle screenBounds = WindowPositioner.getScreenBounds(this);
		setLocation((screenBounds.width - getWidth()) / 2 + screenBounds.x,
								(screenBounds.height - getHeight()) / 2 + screenBounds.y);

		pack();
		// Deferred to the event queue so the repaint and the size lock run after the current
		// layout work.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
					contentPane.repaint();
				setResizable(false);
			}
		});
	}

	/**
	 * Rebuilds the combo box from the MAC list, with each entry upper-cased and prefixed, and
	 * selects selectedItem, or the first entry when that is null or empty. If nothing was added,
	 * it shows one placeholder entry and disables both the box and the copy button.
	 */
	private void fillHardwareIDsWithLocal(JComboBox<String> combBox, List<String>macAddresses, String selectedItem, JButton  copyBtn)
	{
		if (combBox.getItemCount() > 0) {
			combBox.removeAllItems();
		}
		if (macAddresses != null && macAddresses.size() > 0) {
			for (int index=0;index< macAddresses.size();index++ ) {
				String hardwareId =macAddresses.get(index);
				String idPrefix= CUtils.getHardwareIdPrefix("");
				hardwareId = idPrefix + hardwareId.toUpperCase();
				combBox.addItem(hardwareId);
			}
			if (selectedItem != null && ! selectedItem.isEmpty()) {
				combBox.setSelectedItem(selectedItem);
			} else {
				combBox.setSelectedIndex(0);
			}
		}
		boolean hasItem=combBox.getItemCount() > 0;
		if (!hasItem) {
			combBox.addItem(HWID_NOT_AVAILABLE);
			combBox.setSelectedIndex(0);
		}
		combBox.setEnabled(hasItem);
		if (copyBtn != null) {
			copyBtn.setEnabled(hasItem);
		}
	}

	/**
	 * Formats the new ID the same way init does: the prefix is added once, or "Not available" is
	 * shown with the reason. The field is always updated, but run is queued only when the ID
	 * differs ignoring case, so "P00aa" replacing "P00AA" updates the field and skips the status
	 * refresh.
	 */
	@Override
	public void registeredHardwareIDChanged(String newHardwareId,String oldid,String failedReason)
	{
		String idPrefix= CUtils.getHardwareIdPrefix("");
		if (newHardwareId == null || newHardwareId.isEmpty()) {
			newHardwareId="Not available";
			if (failedReason != null && ! failedReason.isEmpty()) {
				newHardwareId+=" ("+failedReason+")";
			}
		} else {
			if (! newHardwareId.startsWith(idPrefix)) {
				newHardwareId = idPrefix+newHardwareId;
			}
		}
		hardwareIDField.setText(newHardwareId);
		if (!currentHardwareId.equalsIgnoreCase(newHardwareId)) {
			currentHardwareId=newHardwareId;
			SwingUtilities.invokeLater(this);
		}
	}

	/**
	 * Clears the shared instance only if it is this dialog, so the next showLicenseDialog builds a
	 * new one; it then detaches the preference listener.
	 */
	@Override
	public void dispose()
	{
		super.dispose();

		synchronized (INSTANCE_LOCK)
		{
			if (instance == this) instance = null;
		}

		if (prefListener != null) prefListener.detach();
	}

	/**
	 * Replace opens registration prefilled with the current name and code, or with nulls when
	 * there is no serial or it is built in. Remove sets the current serial number to null. The
	 * copy button copies the IDs under a header naming the host. Any other source, that is Close,
	 * hides and disposes the dialog.
	 */
	@Override
	public void actionPerformed(final ActionEvent e)
	{
		if (e.getSource() == this.replaceButton) {
			SerialNumber sn = SerialNumber.getCurrentSerialNumber();
			String name;
			String number;
			if (sn == null || SNUtilities.isBuiltinSerial(sn)) {
				name = null;
				number = null;
			} else {
				name = sn.getRegisteredName();
				number = sn.getCodeString();
			}
			SNUtilities.register(this, name, number, false, this);
		} else if (e.getSource() == this.deleteButton) {
			SNUtilities.setCurrentSerialNumber(null);
			this.hardwareIDField.setText("no hardware ID (unregistered)");
		} else if (e.getSource() == this.getHwIdButton) {
			// The button is disabled during the copy. A failed host-name lookup just drops the
			// name from the header, so "Hardware ID(s) for client pc1:" becomes "Hardware ID(s)
			// for client:".
			this.getHwIdButton.setEnabled(false);
			final Clipboard clipboard = this.getToolkit().getSystemClipboard();
			String computerName="";
			try {
				computerName= InetAddress.getLocalHost().getHostName();
			}
			catch (Exception e2) {
				computerName="";
			}
			String headText="Hardware ID(s) for client";
			if (! computerName.isEmpty()) {
				headText=headText+" "+computerName;
			}
			headText=headText+":\n";
			WebTrialLicensePane.copyHardwareIDsToClipboard(
				clipboard,
				this.hardwareIDField.getText(),
				headText );
			this.getHwIdButton.setEnabled(true);
		} else {
			setVisible(false);
			dispose();
		}
	}

	/**
	 * Entry point for refreshes posted by the preference listener and the hardware-ID callback,
	 * and for refreshes fired by the demo timer.
	 */
	@Override
	public void run()
	{
		updateStatus();
	}

	/**
	 * Measures both sample texts and the given IMML in a bold form of the font. It stores the
	 * largest width plus 10 in textSize.x and the largest height in textSize.y, then returns the
	 * width. Only sampleStatus1 and the IMML contribute heights. With widths 300, 280 and 320, the
	 * result is 330.
	 */
	private static int getSampleTextWidthHeight(Font statusFont,String imml,Point textSize)
	{
		// Measure the sample texts and the given IMML in bold font.
		final Font font = statusFont.isBold() ? statusFont
			: statusFont.deriveFont(statusFont.getStyle() | Font.BOLD, statusFont.getSize());

		int registeredWidth=GraphicsUtilities.getTextWidthHeight(sampleStatus1,font,textSize);
		int maxW=registeredWidth;
		int maxH=textSize.y;
		int permanentWidth=GraphicsUtilities.getTextWidth(sampleStatus2,font);
		maxW=Math.max(registeredWidth,permanentWidth);
		if (imml != null && ! imml.isEmpty()) {
			int imlmWidth=GraphicsUtilities.getTextWidthHeight(imml,font,textSize);
			maxW=Math.max(maxW,imlmWidth);
			maxH=Math.max(maxH,textSize.y);
		}
		maxW+=10; // The min width has a fudge factor added to it.
		textSize.x=maxW;
		textSize.y=maxH;

		return textSize.x;
	}

	/**
	 * Renders the license IMML, then enlarges the pane's preferred size where it falls short of
	 * the measured text: the height becomes text height plus 10 and the width becomes text width
	 * plus 5. Remove is enabled only for a serial that is not built in.
	 */
	private int updateStatus()
	 {
		final String imml = getLicenseIMML(this);
		Point ptx=new Point(-1,-1);
		statusText.setText(imml);
		final int textWidth = getSampleTextWidthHeight(statusText.getFont(), imml, ptx);
		final int textHeight = ptx.y;
		Dimension dmNew=statusText.getPreferredSize();
		// With a preferred height of 40 and a measured height of 60, the new height is 70.
		if (dmNew != null && textHeight > 0 && dmNew.height < textHeight) {
			dmNew.height=textHeight+10;
		}
		if (dmNew != null && textWidth > 0 && dmNew.width < textWidth) {
			dmNew.width=textWidth+5;
		}
		statusText.setMinimumSize(dmNew);
		statusText.setPreferredSize(dmNew);

		deleteButton.setEnabled(!SNUtilities.isBuiltinSerial(SerialNumber.getCurrentSerialNumber()));


		// Resize the window, if required, to reflect the new state.
		if (isVisible()) {
			// While visible, the window is enlarged only when the preferred size exceeds it. The
			// width uses a floor of 400, so a 350-wide window with a preferred width of 380
			// becomes max(388, 400) = 400 wide.
			int width = getWidth();
			int height = getHeight();

			final Dimension size = getPreferredSize();
			final Insets insets = statusText.getInsets();
			int maxHeight = height;
			int maxWidth = width;
			if ((size.width + 8) > width) {
				maxWidth = Math.max(size.width + 8, 400);
			}
			if (size.height > height) {
				maxHeight = Math.max(size.height - (insets.top + insets.bottom + 10), 100);
			}
			if ((maxWidth > width) || (maxHeight > height)) {
				// The window has grown.
				width = maxWidth;
				height = maxHeight;
				setSize(width, height);
			}
		}
		return dmNew.width;
	}

	/**
	 * Return a string containing the basic license information (name and type)
	 * formatted as IMML.  If any of the variables needed to create the string
	 * are not available, the string will not include them.  An empty string is
	 * returned if the serial number is null.
	 *
	 * @param expirationWatcher  If expirationWatcher is not null and demo time
	 *                           is left, it is run once by a timer so the
	 *                           remaining demo time can be refreshed.
	 *
	 * @return the IMML text for the current license, never null.
	 */
	public static String getLicenseIMML(Runnable expirationWatcher)
	{
		StringBuilder builder = new StringBuilder(64);
		SerialNumber currentSerialNumber = SerialNumber.getCurrentSerialNumber();
		if (currentSerialNumber != null)
		{
			String registeredName =(currentSerialNumber.getSNState() ==  11 ?
			 null : currentSerialNumber.getRegisteredName()); //state 11 does not show who the license is registered to
			// The label depends on whether a license key exists: "Registered to:" without one and
			// "License:" with one. A blank name adds no line.
			if (currentSerialNumber.getLicenseKey() == null) {
				if ((registeredName != null) && (registeredName.trim().length() > 0))
				{
					builder.append("\\+B\\").append(GUIResources.getText("label", "Registered to:")).append("\\p-\\    ").append(IMDocument.escapeIMML(registeredName)).append("\n");
				}
			} else {
				if ((registeredName != null) && (registeredName.trim().length() > 0)) {
					builder.append("\\+B\\").append(GUIResources.getText("label", "License:")).append("\\p-\\    ").append(IMDocument.escapeIMML(registeredName)).append("\n");
				}
			}

			// With an expiration string, the state picks a message pattern, which is formatted
			// with the escaped expiration as {0}; states 11 and 19 add nothing.
			String exp = currentSerialNumber.getExpirationString();
			if (exp != null) {
				int state = currentSerialNumber.getSNState();

				if (state == 11 || state == 19) {
					// Nothing is displayed for these states.
				} else {
					builder.append("\\+B\\");
					String pattern = "";
					// States not listed leave pattern empty, so only the markup appended just
					// above is added.
					switch (state) {
						case 3:
						case 13:
							if (SNUtilities.isBuiltinSerial(currentSerialNumber)) {
								pattern = GUIResources.getText("label", "Unregistered client.");
							} else {
								// Demo time drives a one-shot timer: 15 seconds when one minute or
								// less is left, otherwise 60 seconds, so with 5 minutes left the
								// refresh comes after 60000 ms. Each refresh calls back into this
								// method, which starts the next timer while minutes remain.
								final int demoTimeLeft = SNUtilities.getDemoExpirationMinutes();
								if (demoTimeLeft > 0) {
									pattern = "\\1\\" + MessageFormat.format(GUIResources.getText("label",
											"{0,number,integer} minutes of Demo time left."), demoTimeLeft);
									if (expirationWatcher != null) {
										final Timer updateTimer = new Timer((demoTimeLeft <= 1 ? 15 : 60) * 1000,
												new DemoExpirationUpdater(expirationWatcher));
										updateTimer.setRepeats(false);
										updateTimer.start();
									}
								} else {
									pattern = "\\1\\" + GUIResources.getText("label", "Demo license expired.");
								}
							}
							break;
						case 17:
						case 18:
							pattern = "\\1\\" + GUIResources.getText("label", "Not For Resale license expires on {0}.");
							break;

						case 16:
							pattern = "\\1\\" + GUIResources.getText("label", "Test license expires on {0}.");
							break;

						case 15:
							pattern = "\\1\\" + GUIResources.getText("label", "Eval license expires on {0}.");
							break;

						case 14:
							pattern = "\\1\\" + GUIResources.getText("label", "Beta license expires on {0}.");
							break;

						case 12:
							pattern = GUIResources.getText("label", "Full license, maintenance contract expires on {0}.");
							break;

						case 21:
							// Bit 1 of the license key's flags selects the NFR wording in states
							// 21 to 24.
							if ((currentSerialNumber.getLicenseKey().getFlags() & 1) > 0) {
								pattern = "\\1\\" + GUIResources.getText("label", "Trial (NFR) license expires on {0}.");
							} else {
								pattern = "\\1\\" + GUIResources.getText("label", "Trial license expires on {0}.");
							}
							break;

						case 22:
							if ((currentSerialNumber.getLicenseKey().getFlags() & 1) > 0) {
								pattern = GUIResources.getText("label", "Permanent (NFR) license, maintenance contract expires on {0}.");
							} else {
								pattern = GUIResources.getText("label", "Permanent license, maintenance contract expires on {0}.");
							}
							break;
						case 23:
							if ((currentSerialNumber.getLicenseKey().getFlags() & 1) > 0) {
								pattern = GUIResources.getText("label", "Enterprise (NFR) license, maintenance contract expires on {0}.");
							} else {
								pattern = GUIResources.getText("label", "Enterprise license, maintenance contract expires on {0}.");
							}
							break;
						case 24:
							if ((currentSerialNumber.getLicenseKey().getFlags() & 1) > 0) {
								pattern = "\\1\\" + GUIResources.getText("label", "Subscription (NFR) license expires on {0}.");
							} else {
								pattern = "\\0\\" + GUIResources.getText("label", "Subscription license expires on {0}.");
							}
							break;
					}

					// Patterns without {0} ignore the argument.
					builder.append(MessageFormat.format(pattern, IMDocument.escapeIMML(exp)));
				}
			}
			else { // there is no expiration
				builder.append("\n\n");//add spaces for another line
			}
		}
		return builder.toString();
	}

	/**
	 * Title text with ${imremote.name} substituted.
	 */
	private static String getLocalizedTitle() {
		return GUIResources.substituteVariables(GUIResources.getText("title", "${imremote.name} Registration"),null);
	}

	/**
	 * A weak reference preference change listener so the dialog can go away if
	 * it needs to.
	 */
	private static class SNPrefListener
		implements PreferenceChangeListener, Runnable
	{
		/**
		 * Tracks whether the listener is registered, so attach and detach each act only once in
		 * turn.
		 */
		private final NonBlockingSemaphore semaphore = new NonBlockingSemaphore();
		private final Reference<Runnable> runnable;

		SNPrefListener(Runnable runner)
		{
			runnable = new WeakReference<Runnable>(runner);
		}

		/**
		 * Only changes to the expiration or serial-name keys refresh the dialog. Once the weakly
		 * held dialog has been collected, any change queues this listener's own run, which
		 * detaches it.
		 */
		public void preferenceChange(PreferenceChangeEvent evt) {
			Runnable runner = null;
			if (runnable != null) runner = runnable.get();
			final String key = evt.getKey();
			if (runner != null)
			{
				if (key.equals("imremote.expiration") || key.equals("imremote.serial.name"))
				{
					EventQueue.invokeLater(runner);
				}
			} else {
				EventQueue.invokeLater(this); // The dialog is gone, so detach this listener.
			}
		}

		// Detaches the listener when posted to the event queue.
		public void run() { detach(); }

		/**
		 * Registers the listener only while the semaphore is clear, so a repeated attach does not
		 * add it twice.
		 */
		public void attach()
		{
			synchronized (semaphore)
			{
				if (semaphore.isClear())
				{
					semaphore.increment();
					SerialNumber.getWritablePreferences().addPreferenceChangeListener(this);
				}
			}
		}

		/**
		 * Unregisters only if attached; a RuntimeException from the preferences during removal is
		 * ignored so that dispose still completes.
		 */
		public void detach()
		{
			synchronized (semaphore)
			{
				if (!semaphore.isClear())
				{
					semaphore.decrement();
					try
					{
						SerialNumber.getWritablePreferences().removePreferenceChangeListener(this);
					}
					catch (RuntimeException ignored) {}
				}
			}
		}
	}

	/**
	 * Timer callback that holds the watcher weakly and does nothing once the watcher has been
	 * collected.
	 */
	private static class DemoExpirationUpdater implements ActionListener
	{
		private final Reference<Runnable> runnerRef;

		DemoExpirationUpdater(Runnable runner) { runnerRef = new WeakReference<Runnable>(runner); }

		public void actionPerformed(ActionEvent e)
		{
			final Runnable runner = runnerRef.get();
			if (runner != null) runner.run();
		}
	}
}
