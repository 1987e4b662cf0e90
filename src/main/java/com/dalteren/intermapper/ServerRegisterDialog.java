package com.dalteren.intermapper;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTextArea;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.gui.swing.WaterMark;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.trialkey.WebTrialLicenseDialog;
import com.dalteren.intermapper.trialkey.WebTrialLicenseInfo;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.NonBlockingSemaphore;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Modal dialog that collects one registration form (license key, name and serial, or license
 * certificate) and sends it to the server as a preflist. It only appears once show() has been
 * called and the current registered name is known.
 */
public class ServerRegisterDialog extends CGenericDialog
    implements ActionListener, ItemListener, DocumentListener, KaliEventListener,
	       IServerRegisterUI
{
    private final JRadioButton licenseKeyRadio =
	new JRadioButton (GUIResources.getText ("button", "License Key:"));
    private final JTextField licenseKeyField = new PassiveTextField(48);

    private final JButton getNewKeyButton =
			new JButton (GUIResources.getText ("button", "Get Trial License ..."));

    private final JRadioButton nameSerialRadio =
	new JRadioButton (GUIResources.getText ("button", "Name and Serial Number:"));

    private final JTextField nameField = new PassiveTextField (16);
    private final JTextField serialField = new PassiveTextField (35);

    private final JRadioButton licenseCertRadio =
	new JRadioButton (GUIResources.getText ("button", "License Certificate:"));

    private final JTextArea licenseCertArea = new GenericTextArea (13, 30);

    private final JButton importButton =
	new JButton (GUIResources.getText ("button", "Import License Certificate ..."));

    private final JButton registerButton =
	new JButton (GUIResources.getText ("button", "Register"));

    private final JButton cancelButton =
	new JButton (GUIResources.getText ("button", "Cancel"));

		/**
		 * Counts the conditions still pending before the dialog may show. init adds two: show()
		 * clears one and setRegisteredName() clears the other. cancel() clears whatever remains.
		 */
		private final NonBlockingSemaphore semaphore= new NonBlockingSemaphore();

    private final List<ActionListener> listeners = new LinkedList<> ();
    private IMConnection connection = null;
    /**
     * Set to true by show() and cancel(). It only becomes false when the server accepts the
     * registration (response 200 or 202).
     */
    private boolean cancelled = false;

    /**
     * Static, so all instances share it. It guards creation of webTrialDialog.
     */
    protected static final Object lock = new Object ();
    protected WebTrialLicenseDialog webTrialDialog = null;
    protected WebTrialLicenseInfo webTrialInfo = null;

    protected ButtonGroup radioButtonGroup = null;

    private Component[] webTrialCtrls = { licenseKeyField, getNewKeyButton };

    private Component[] nameSerialCtrls = { nameField, serialField };

    private Component[] liceneCertCtrls = { licenseCertArea, importButton };

    /**
     * Create a modal register dialog.  The server may be online at this time;
     * the connection to it is not yet fully initialized.  This method should be
     * followed by an <code>addActionListener()</code> call.
     * <p>
     * The dialog may not be showing when this method returns.  Prefs are fetched
     * in a background thread.  The <code>setVisible(boolean)</code> method is
     * called asynchronously when the current Real Name is retrieved.
     *
     * @param frame the parent window.
     * @param conn the server connection.
     * @param name the current Real Name registration, or null to fetch it.
     */
    public ServerRegisterDialog (final Frame frame, final IMConnection conn,
				 final String name)
    {
	this (frame, GUIResources.getText ("title", "Register InterMapper"),
	      conn, name);
    }	// public ServerRegisterDialog()

    /**
     * Create a modal register dialog.  The server may be online at this time;
     * the connection to it is not yet fully initialized.  This method should be
     * followed by an <code>addActionListener()</code> call.
     * <p>
     * The dialog may not be showing when this method returns.  Prefs are fetched
     * in a background thread.  The <code>setVisible(boolean)</code> method is
     * called asynchronously when the current Real Name is retrieved.
     *
     * @param frame the parent window.
     * @param title the dialog window title.
     * @param conn the server connection.
     * @param name the current Real Name registration, or null to fetch it.
     */
    public ServerRegisterDialog (final Frame frame, final String title,
	    			 final IMConnection conn, final String name)
    {
	// true makes the dialog modal.
	super (frame, title, true);
	init (frame, conn, name);
    }	// public ServerRegisterDialog()

    /**
     * Create a modal register dialog.  The server may be online at this time;
     * the connection to it is not yet fully initialized.  This method should be
     * followed by an <code>addActionListener()</code> call.
     * <p>
     * The dialog may not be showing when this method returns.  Prefs are fetched
     * in a background thread.  The <code>setVisible(boolean)</code> method is
     * called asynchronously when the current Real Name is retrieved.
     *
     * @param dlg the parent dialog.
     * @param conn the server connection.
     * @param name the current Real Name registration, or null to fetch it.
     */
    public ServerRegisterDialog (final Dialog dlg, final IMConnection conn,
				 final String name)
    {
	this (dlg, GUIResources.getText ("title", "Register InterMapper"),
	      conn, name);
    }	// public ServerRegisterDialog()

    /**
     * Create a modal register dialog.  The server may be online at this time;
     * the connection to it is not yet fully initialized.  This method should be
     * followed by an <code>addActionListener()</code> call.
     * <p>
     * The dialog may not be showing when this method returns.  Prefs are fetched
     * in a background thread.  The <code>setVisible(boolean)</code> method is
     * called asynchronously when the current Real Name is retrieved.
     *
     * @param dlg the parent dialog.
     * @param title the dialog window title.
     * @param conn the server connection.
     * @param name  the current Real Name registration, or null to fetch it.
     */
    public ServerRegisterDialog(final Dialog dlg, final String title,
				final IMConnection conn, final String name)
    {
	super (dlg, title, true);
	init (dlg, conn, name);
    }	// public ServerRegisterDialog()


    /**
     * Returns a <code>Component</code> of the IServerRegisterUI class for
     * inclusion in the UI hierarchy.
     */
    public Component getUIComponent ()
    {
	return this;
    }	// public Component getUIComponent()

    private void init (final Window w, final IMConnection conn, final String name)
    {
	connection = conn;
	// Closing from the title bar disposes without sending anything, so cancelled stays true.
	setDefaultCloseOperation (WindowConstants.DISPOSE_ON_CLOSE);

	final JPanel contentPane = new CGenericPanel (null);
	setContentPane (contentPane);

	final TabularLayout tbLayout = new TabularLayout (contentPane, 6, 4);
	contentPane.setLayout (tbLayout);
	contentPane.setBorder (BorderFactory.createEmptyBorder (12, 18, 14, 0));

	int rowIndex = 0;
	// Columns: 0 is the indent, 1 holds labels, fields start at 2 and span totalCols - 2 = 5, and
	// Register/Cancel sit in columns 5 and 6.
	final int totalCols = 7;

	tbLayout.addComponent (rowIndex, licenseKeyRadio, 3);
	rowIndex++;

	final JLabel licenseKeyLabel =
			new JLabel(GUIResources.getText ("label", "Enter Licese Key:"));
	tbLayout.addComponentAt (rowIndex, 1, licenseKeyLabel);

	tbLayout.addComponentAt (rowIndex, 2, licenseKeyField, totalCols - 2);

	final WaterMark w1 =
		new WaterMark(licenseKeyField, "K8GRLJ3RCF6MTU0CVDPQXAG127HXQEFV1UWZVXBGHCG0ZD+1BG6G3XM");
	rowIndex++;

	tbLayout.addComponentAt (rowIndex, totalCols - 2, getNewKeyButton, 2);
	getNewKeyButton.addActionListener(this);
	rowIndex++;

	tbLayout.addComponent (rowIndex, nameSerialRadio, 3);
	rowIndex++;

	JLabel label = new JLabel (GUIResources.getText ("label", "Registered Name:"));

	label.setHorizontalAlignment (SwingConstants.TRAILING);
	label.setLabelFor (nameField);
	tbLayout.addComponentAt (rowIndex, 1, label);
	tbLayout.addComponentAt (rowIndex, 2, nameField, totalCols - 2);
	nameField.addMouseListener (new RadioComponentMouseAdapter (nameField,
								    nameSerialRadio));
	nameField.setToolTipText (GUIResources.getText ("tooltip",
							"Enter registered User name"));

	final WaterMark w2 =
		 new WaterMark(nameField, GUIResources.getText ("label", "e.g. Example Company, Inc."));
	rowIndex++;

	label = new JLabel (GUIResources.getText ("label", "Serial Number:"));
	label.setHorizontalAlignment (SwingConstants.TRAILING);
	label.setLabelFor (serialField);
	tbLayout.addComponentAt (rowIndex, 1, label);
	tbLayout.addComponentAt (rowIndex, 2, serialField, totalCols - 2);
	serialField.addMouseListener (new RadioComponentMouseAdapter (serialField,
								      nameSerialRadio));
	serialField.setToolTipText (GUIResources.getText ("tooltip",
							  "Enter or paste registered serial number"));
	final WaterMark w3 = new WaterMark(serialField, "Product-TYPE-AAAA-BBBB-CCCC-DDDD-EEEE");
	rowIndex++;

	licenseCertRadio.setToolTipText (GUIResources.getText ("tooltip",
							       "Register using License Certificate"));
	tbLayout.addComponent (rowIndex, licenseCertRadio, 3);

	licenseCertArea.addMouseListener (new RadioComponentMouseAdapter (licenseCertArea,
									  licenseCertRadio));
	Font font = licenseCertArea.getFont ();

	// Certificate text is shown at 9 points at most. With no font, Dialog 9 plain is used.
	if (font == null)
	{
	    font = new Font ("Dialog", Font.PLAIN, 9);
	}
	else if (font.getSize () > 9)
	{
	    font = font.deriveFont (9f);
	}

	licenseCertArea.setFont (font);
	licenseCertArea.setToolTipText (GUIResources.getText ("tooltip",
							      "Paste or type License Certificate text here"));
	rowIndex++;

	final JScrollPane scrollPane =
		new GenericScrollPane (licenseCertArea,
							   ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
							   ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED)
	{
	    // Forwards the enabled state to the text area, so disabling the pane also stops editing.
	    public void setEnabled (final boolean b)
	    {
		super.setEnabled (b);
		licenseCertArea.setEnabled (isEnabled ());
	    }
	};
	tbLayout.addComponentAt (rowIndex, 1, scrollPane, totalCols - 1);
	rowIndex++;

	tbLayout.addComponentAt (rowIndex, 1, importButton, 2);
	rowIndex++;

	tbLayout.addSpaceRow (10);
	rowIndex++;

	tbLayout.addComponentAt (rowIndex, totalCols - 2, registerButton);
	tbLayout.addComponentAt (rowIndex, totalCols - 1, cancelButton);

	final Dimension dmBtn = registerButton.getPreferredSize ();
	tbLayout.setColumnWidth (0, 17);
	tbLayout.setColumnWidthFitText (1, 20);
	tbLayout.setColumnWidth (totalCols - 2, dmBtn.width + 4);
	tbLayout.setColumnWidth (totalCols - 1, dmBtn.width + 4);
	tbLayout.setColumnTextHoriAlign (1, 4);
	tbLayout.setLeftMargin (10, 10, 10);
	tbLayout.setTopMargin (15, 15, 15);

	radioButtonGroup = new ButtonGroup ();
	radioButtonGroup.add(licenseKeyRadio);
	radioButtonGroup.add(nameSerialRadio);
	radioButtonGroup.add(licenseCertRadio);

	licenseKeyRadio.setActionCommand("licenseKeyRadio");
	nameSerialRadio.setActionCommand("nameRadio");
	licenseCertRadio.setActionCommand("licenseRadio");

	nameSerialRadio.addItemListener (this);
	licenseCertRadio.addItemListener (this);

	getRootPane ().setDefaultButton (registerButton);
	importButton.addActionListener (this);
	registerButton.addActionListener (this);
	initCancelButton (cancelButton);
	cancelButton.addActionListener (this);

	Document doc = nameField.getDocument ();
	// Text fields normally turn pasted newlines into spaces. Keeping them lets TextRedirector
	// detect multi-line pastes and reduce the field to its first line.
	doc.putProperty ("filterNewlines", Boolean.FALSE);
	doc.addDocumentListener (this);

	doc = serialField.getDocument ();
	doc.putProperty ("filterNewlines", Boolean.FALSE);
	doc.addDocumentListener (this);

	doc = licenseCertArea.getDocument ();
	doc.putProperty ("filterNewlines", Boolean.FALSE);
	doc.addDocumentListener (this);

	licenseKeyRadio.setSelected(true);

	final Dimension dmSize1 = licenseKeyField.getPreferredSize();
	// Width is the key field's preferred width plus the label column plus 40. Height is at least
	// the layout's preferred height, plus 15.
	dmSize1.width += tbLayout.getFixedColumnWidth (1) + 40;

	final Dimension dmSize2 = tbLayout.preferredLayoutSize (contentPane);
	if (dmSize1.height < dmSize2.height)
	{
	    dmSize1.height = dmSize2.height;
	}
	dmSize1.height += 15;

	setPreferredSize (dmSize1);

	setResizable (false);
	pack();
	WindowPositioner.setLocationRelativeTo(w, this);

	nameField.requestFocusInWindow ();

	// The dialog is shown only after both the registered name is known
	// and show() has been called.
	semaphore.increment ();
	semaphore.increment ();

	// With a name already known, this clears one gating count at once. Otherwise the controls stay
	// disabled until NameListener delivers the name.
	if (name != null)
	{
	    setRegisteredName (name);
	}
	else
	{
	    setEnabledControls (false);
	    conn.getProperty ("pref.info.im.registration.name", new NameListener (this),
			      false);
	}
    }	// private void init()


    /**
     * Don't show the dialog until the user's Real Name registration is fetched
     * from the server.
     *
     * @deprecated REMOVE THIS METHOD.
     */
    @Deprecated
    public void show ()
    {
		boolean showNow;
	// Every showing starts out cancelled; only an accepted server response clears the flag.
	cancelled = true;

	// Decrements only while counts remain, so repeated show() calls cannot take the semaphore
	// below clear. The dialog appears only when the name is also known.
	synchronized (semaphore)
	{
	    if (!semaphore.isClear ())
	    {
		semaphore.decrement ();
	    }

	    showNow = semaphore.isClear ();
	}

	if (showNow)
	{
	    super.show ();
	}
    }	// public void show()


    /**
     * Hide the dialog and fire an <code>ActionEvent</code> at registered
     * <code>ActionListeners</code> when complete.
     *
     * @deprecated  REMOVE THIS METHOD.
     */
    @Deprecated
    public void hide ()
    {
	// Listeners are notified on every hide, including Cancel. They use wasCancelled() to tell the
	// outcomes apart. AWT routes setVisible(false) through this method too.
	super.hide ();
	fireActionPerformed1 ();
    }	// public void hide()


    /**
     * Return true if the registration was cancelled.
     *
     * @return true if the registration was cancelled.
     */
    public boolean wasCancelled ()
    {
	return cancelled;
    }	// public boolean wasCancelled()


    /**
     * Add the specified <code>ActionListener</code> to this dialog's list of
     * listeners.  If this dialog is ready and hidden at the time of the
     * <code>addActionListener()</code> call, a register event is fired at this
     * new listener immediately.
     *
     * @param listener an <code>ActionListener</code> to respond to the actions
     *	      of this dialog.
     */
    public void addActionListener (final ActionListener listener)
    {
	// Null listeners are ignored.
	if (listener != null)
	{
	    listeners.add(listener);

	    // A listener added after the dialog has already been shown and closed would otherwise miss
	    // the result, so it is notified immediately.
	    if (semaphore.isClear () &&
		!isShowing ())
	    {
		listener.actionPerformed (new ActionEvent (this, ActionEvent.ACTION_PERFORMED,
							   "register", System.currentTimeMillis (), 0));
	    }
	}
    }	// public void addActionListener()


    /**
     * Remove the specified <code>ActionListener</code> from this dialog's list of
     * listeners.
     *
     * @param listener an <code>ActionListener</code> to remove.
     */
    public void removeActionListener (final ActionListener listener)
    {
	listeners.remove(listener);
    }	// public void removeActionListener()

    private void showWebTrialLicenseInfoDlg()
    {
	// Captured for the Runnable, which uses it as the parent lookup component and as the trial
	// dialog's listener.
	final Object savedThis = this;

	if (webTrialInfo == null)
	{
	    // Created once and reused. actionPerformed reads the key or error message back from it.
	    webTrialInfo = new WebTrialLicenseInfo(1, false);
	}

	Runnable runner = null;

	synchronized (lock)
	{
	    // Checked here and again inside run(). The runner is queued, and another request may
	    // create the trial dialog before it runs. The second check decides whether to create the
	    // dialog or just raise it.
	    if (webTrialDialog == null)
	    {
		runner =
		    new Runnable ()
		    {
			public void run ()
			{
			    boolean alreadyOpen = false;
			    final WebTrialLicenseDialog trialInfoDialog;

			    synchronized (lock)
			    {
				alreadyOpen = (webTrialDialog != null);

				if (!alreadyOpen)
				{
					// The trial dialog is parented to whichever dialog or frame is active, or to
					// no frame if neither is.
					final Window win = WindowManager.getActiveWindow ((Component)savedThis);

				    if (win instanceof Dialog)
				    {
				        webTrialDialog = new WebTrialLicenseDialog((Dialog)win, connection, webTrialInfo, false);
                    }
                    else if (win instanceof Frame)
				    {
                        webTrialDialog = new WebTrialLicenseDialog((Frame)win, connection, webTrialInfo, false);
                    }
                    else
				    {
                        webTrialDialog = new WebTrialLicenseDialog((Frame)null, connection, webTrialInfo, false);
                    }

				    webTrialDialog.addActionListener ((ActionListener)savedThis);
				    webTrialDialog.setFont (getNewKeyButton.getFont());
				}

				trialInfoDialog = webTrialDialog;
			    }

			    if (alreadyOpen)
			    {
				trialInfoDialog.toFront();
				trialInfoDialog.setAlwaysOnTop(true);
			    }
			    else
			    {
				// The free variant submits its request directly without showing its form.
				if (webTrialDialog.isFreeVersion())
				{
				    //send request for free version
				    webTrialDialog.pressSubmitButton();
				}
				else
				{
				    //launch normal dialog
				    webTrialDialog.setVisible(true);
				}

				webTrialDialog.toFront();
				trialInfoDialog.setAlwaysOnTop(true);
			    }
			}
		    };
	    }
	}

	if (runner != null)
	{
	    EventQueue.invokeLater(runner);
	}
    }

    public void actionPerformed (ActionEvent evt)
    {
	final Object source = evt.getSource ();

	// Any terminal trial command disposes the trial dialog and re-enables the button disabled when
	// the request began. Success copies the new key into the field; failure puts the error text
	// there and disables Register.
	if (webTrialDialog != null && source == webTrialDialog)
	{
	    String command = evt.getActionCommand();

	    if (command != null && !command.isEmpty())
	    {
	        if ((command.equals("webtrial_request_cancel")) ||
		    (command.equals("webtrial_request_success")) ||
		    (command.equals("webtrial_request_failed")))
	        {
		   	webTrialDialog.setVisible(false);
		    webTrialDialog.dispose();
		    webTrialDialog = null;
		    getNewKeyButton.setEnabled(true);
	        }

	        if (command.equals("webtrial_request_success"))
	        {
	        	//set key field to new value
		        licenseKeyField.setText(webTrialInfo.getLicenseKey());
		        //enable register button
				registerButton.setEnabled(true);
	        }
	        else if (command.equals("webtrial_request_failed"))
	        {
	        	//set key field to the error message of the failed request
		        licenseKeyField.setText(webTrialInfo.getErrorMessage());
		        //disable register button
		        registerButton.setEnabled(false);
	        }
	    }
	}
	else if (source == getNewKeyButton)
	{
		// Stays disabled until the trial dialog reports cancel, success or failure, so only one
		// request runs at a time.
		getNewKeyButton.setEnabled(false);

		showWebTrialLicenseInfoDlg();
	}
	else if (source == importButton)
	{
	    final IMJFileDialog chooser = WindowManager.getFileDialog(this);

	    chooser.setTitle (GUIResources.getText ("title", "Import License"));
	    chooser.setMode (FileDialog.LOAD);
	    chooser.setVisible (true);

	    // null means the user closed the chooser without picking a file.
	    final String file = chooser.getFile ();

	    if (file != null)
	    {
		String status = null;
		String reason = null;
		Reader in = null;

		try
		{
		    in = new BufferedReader (new FileReader (new File (chooser.getDirectory (),
								       file)), 1024);
		    final StringBuilder str = new StringBuilder (1024);
		    final char[] buff = new char[1024];

		    // Reads in 1024-character chunks until read() returns -1.
		    int charsRead = in.read (buff, 0, 1024);

		    while (charsRead >= 0)
		    {
			str.append (buff, 0, charsRead);
			charsRead = in.read (buff, 0, 1024);
		    }

		    // Strip extra CRs
		    licenseCertArea.setText (new String(str).replaceAll ("\r\n?", "\n"));
		}
		catch (final IOException e)
		{
		    status = GUIResources.getText ("errors", "Unable to read license certificate.");
		    reason = GUIResources.getText ("errors",
						   "An error occurred while trying to read {0}.");
		    reason = MessageFormat.format (reason, file);
		}
		catch (final Throwable t)
		{
		    CDebug.printStackTrace (t);
		    status = GUIResources.getText ("errors", "Unable to load license certificate.");
		    reason = GUIResources.getText ("errors",
						   "An error occurred while trying to read {0}.");
		    reason = MessageFormat.format (reason, file);
			reason += "\n" + GUIResources.getText ("errors",
					"More information about this error is available in the Client Debug Log.");

		    CDebug.error ("File I/O", status, t);
		}
		finally
		{
		    if (in != null)
		    {
			try
			{
			    in.close ();
			}
			catch (final IOException ioerr)
			{
			    // A close failure replaces any earlier status and reason, so at most one error
			    // dialog appears.
			    status = GUIResources.getText ("errors", "Unable to close license certificate.");
			    reason = GUIResources.getText ("errors",
							   "An error occurred while trying to close {0}.");
			    reason = MessageFormat.format (reason, file);
			}
		    }

		    if (status != null)
		    {
			getToolkit ().beep ();
			OptionDialogFactory.showMessageDialog (status, reason,
							GUIResources.getText ("errors",
									  "License Certificate Error"),
							JOptionPane.ERROR_MESSAGE);
		    }
		}
	    }
	}
	else if (source == cancelButton)
	{
	    setVisible (false);
	    dispose ();
	}
	else
	{
	    // Register, and Enter through the default button, arrive here. In name-and-serial mode the
	    // name may be blank, but the serial may not.
	    final boolean nameSelected = nameSerialRadio.isSelected ();
	    String errMsg = null;

	    if (nameSelected)
	    {
		if (serialField.getText ().trim ().length () == 0)
		{
		    errMsg = GUIResources.getText ("errors",
						   "The Serial Number field cannot be left empty.");
		    serialField.requestFocus ();
		}
		else
		{
		    // A non-blank serial is checked for the RemoteAccess form first. errMsg stays null, so
		    // the request below is still sent.
		    checkForClientSerial ();
		}
	    }
	    else
	    {
		final String license = licenseCertArea.getText ().trim ();

		if (license.length () == 0)
		{
		    // In MessageFormat, '' produces one quote, so the radio's label appears in single
		    // quotes.
		    errMsg = GUIResources.getText ("errors",
						   "Enter License data or choose ''{0}''.");
		    errMsg = MessageFormat.format (errMsg, nameSerialRadio.getText ());
		}
		else
		{
		  			boolean certificateFound = true;

		   	if (!certificateFound)
		    {
			errMsg = GUIResources.getText ("errors", "No Dalteren Software Certificate found.");
		    }
		}

		if (errMsg != null)
		{
		    licenseCertArea.requestFocus ();
		}
	    }

	    if (errMsg != null)
	    {
		getToolkit ().beep ();
		OptionDialogFactory.showMessageDialog (this,
						GUIResources.getText ("errors",
								  "Registration information is invalid."),
						errMsg,
						GUIResources.getText ("errors", "Invalid Input"),
						JOptionPane.ERROR_MESSAGE);
	    }
	    else
	    {
		// The controls stay disabled until handleKaliResponse re-enables them, which happens for
		// every response.
		setEnabledControls (false);
		connection.setProperty ("pref.license.base.*", createXML (), this);
	    }
	}
    }	// public void actionPerformed()


    public void itemStateChanged (final ItemEvent evt)
    {
	enableFields ();
    }	// public void itemStateChanged()


    /**
     * Inserts longer than 4 characters are treated as pastes. The text is copied now and examined
     * later on the event queue, because Swing forbids changing a document from inside its own
     * change notification.
     */
    public void insertUpdate (final DocumentEvent e)
    {
	final int len = e.getLength ();

	// Larger insertions (e.g. pastes) are examined for serial numbers or certificates
	if (len > 4)
	{
	    final Document doc = e.getDocument ();

	    try
	    {
		EventQueue.invokeLater (new TextRedirector (doc.getText (e.getOffset (), len),
							    len, doc));
	    }

	    catch (final BadLocationException e1) {}
	}

	checkEnabled ();
    }	// public void insertUpdate()


    public void removeUpdate (final DocumentEvent e)
    {
	checkEnabled ();
    }	// public void removeUpdate()


    public void changedUpdate (final DocumentEvent e)
    {
    }	// public void changedUpdate()


    public void handleKaliResponse (final KaliResponse evt)
    {
	int responseCode = evt.getResponseCode ();
	Runnable msgDisplayer = null;
	Runnable closer = null;

	// 202 means accepted with a warning. The server text is shown and the response is then handled
	// as a 200. Mac uses the information icon, other platforms a plain message.
	if (responseCode == 202)
	{
	    msgDisplayer = new MessageDisplayer (this, (String) evt.getValue(), "",
				     GUIResources.getText ("errors", "Server Warning"),
				     (CUtils.isMac) ? JOptionPane.INFORMATION_MESSAGE
						    : JOptionPane.PLAIN_MESSAGE);
	    responseCode = 200;
	}

	final boolean okresponse = (responseCode == 200);

	if (!okresponse)
	{
	    String status = null;
	    String title = null;
	    String msg = null;
	    final int type = JOptionPane.ERROR_MESSAGE;

	    // Only 300, 401 and 406 produce a dialog here. Other codes go to KaliDebug and msg stays
	    // null.
	    switch (responseCode)
	    {
	      case 300:
		title = GUIResources.getText ("errors", "Unimplemented Feature");
		status = GUIResources.getText ("errors", "Unable to register InterMapper.");
		msg = (String)evt.getValue ();
		break;

	      case 401:
	      case 406:
		title = GUIResources.getText ("errors", "Registration Error");
		status = GUIResources.getText ("errors", "Unable to register InterMapper.");
		msg = (String) evt.getValue();

		if (nameSerialRadio.isSelected ())
		{
		    final String serial = serialField.getText ().trim ();

		    // Matches serials starting with "IMRemoteAccess", ignoring case and allowing leading
		    // whitespace. The server text is then replaced with a clearer message.
		    if (serial.matches ("(?i)\\s*IMRemoteAccess.*"))
		    {
			msg = GUIResources.getText ("errors",
						    "''{0}'' appears to be an InterMapper RemoteAccess " +
						    "serial number.");
			msg = MessageFormat.format (msg, serial);
			status = GUIResources.getText ("errors", "Unable to register InterMapper server.");
		    }
		}
		break;

	      default:
		KaliDebug.handleError (evt);
		break;
	    }

	    // The first line becomes the status and the rest the reason: "Bad key\nExpired" gives "Bad
	    // key" and "Expired". With a leading newline the status is kept and the reason starts
	    // after it. With no newline the whole text is the reason.
	    if (msg != null)
	    {
		int eol = msg.indexOf ('\n', 0);

		if (eol > 0)
		{
		    status = msg.substring (0, eol++);
		}
		else if (eol == 0)
		{
		    eol++;
		}
		else
		{
		    eol = 0;
		}

		final String reason = msg.substring (eol);

		msgDisplayer = new MessageDisplayer (this, status, reason, title, type);
	    }
	}
	else
	{
	    // Only an accepted response clears cancelled. Closer hides the dialog, which notifies the
	    // listeners.
	    cancelled = false;
	    closer = new Closer (this);
	}

	// Each runnable runs directly on the event thread or is queued in this order. The event queue
	// is FIFO, so the message, close and re-enable always happen in that sequence.
	if (msgDisplayer != null)
	{
	    if (EventQueue.isDispatchThread ())
	    {
		msgDisplayer.run ();
	    }
	    else
	    {
		EventQueue.invokeLater (msgDisplayer);
	    }
	}

	if (closer != null)
	{
	    if (EventQueue.isDispatchThread ())
	    {
		closer.run ();
	    }
	    else
	    {
		EventQueue.invokeLater (closer);
	    }
	}

	final Runnable enabler =
	    new Runnable ()
	    {
		public void run ()
		{
		    setEnabledControls (true);
		}
	    };

	if (EventQueue.isDispatchThread ())
	{
	    enabler.run ();
	}
	else
	{
	    EventQueue.invokeLater (enabler);
	}

    }	// public void handleKaliResponse()


    public void handleKaliUpdate (final KaliUpdate evt)
    {
    }	// public void handleKaliUpdate()


    /**
     * Cancels the register dialog.
     */
    public void cancel ()
    {
	// Clearing every pending count means addActionListener treats the dialog as finished and
	// notifies late listeners at once.
	cancelled = true;

	synchronized (semaphore)
	{
	    semaphore.decrement (semaphore.getCount ());
	}

	setVisible (false);
    }	// public void cancel()


    /**
     * Sets whether or not the controls in this dialog are enabled.
     *
     * @param b true to enable the controls in this dialog.
     */
    public void setEnabledControls (final boolean b)
    {
	// Only Cancel and two of the radios are toggled here. The wait cursor shows while disabled,
	// and a null cursor restores the inherited one.
	final boolean enabled = b;

	cancelButton.setEnabled (enabled);
	nameSerialRadio.setEnabled (enabled);
	licenseCertRadio.setEnabled (enabled);
	enableFields ();

	final Cursor cursor = enabled ? null : Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR);
	setCursor (cursor);
    }	// public void setEnabledControls()


    /**
     * Returns whether or not the controls in this dialog are enabled.  Note that
     * none of the controls in this dialog can be available if the cancel button
     * is not.  Thus, this method and <code>isEnabled()</code> are similar.
     *
     * @return true if controls in this dialog are enabled.
     * @see #isEnabled()
     */
    protected boolean isEnabledControls ()
    {
	// The Cancel button's state doubles as the dialog-wide enabled flag.
	return cancelButton.isEnabled ();
    }	// protected boolean isEnabledControls()


    /**
     * Determines whether the <var>registerButton</var> should be enabled: it is
     * enabled if there are characters in the <var>serialField</var> (when the
     * name and serial option is selected) or otherwise in the
     * <var>licenseCertArea</var>, and also if the entire dialog is active (as
     * indicated by <code>isEnabledControls()</code>).
     *
     * @see #isEnabledControls()
     */
    protected void checkEnabled ()
    {
		final boolean nameSelected = nameSerialRadio.isSelected ();
	String input;

	if (nameSelected)
	{
	    input = serialField.getText ();
	}
	else
	{
	    input = licenseCertArea.getText ();
	}

	// Register is enabled only while the controls are enabled and the chosen input has non-blank
	// text.
	registerButton.setEnabled (isEnabledControls ()
				   && (input != null)
				   && (input.trim ().length () > 0));
    }	// protected void checkEnabled()


    protected void enableFields ()
    {
    	// Requires a selected radio. init selects licenseKeyRadio before anything can call this.
    	final ButtonModel selectedModel = radioButtonGroup.getSelection();
		final String command = selectedModel.getActionCommand();
		int selected = 0;

		if (command.equals("nameRadio"))
		{
			selected = 1;
		}
		else if (command.equals("licenseRadio"))
		{
			selected = 2;
		}

		final boolean nameSelected = nameSerialRadio.isSelected ();

		// Focus moves only while the dialog accepts input.
		if (isEnabledControls())
		{
			if (nameSelected)
			{
			nameField.requestFocusInWindow ();
			}
			else
			{
			licenseCertArea.requestFocusInWindow ();
			}
		}

		checkEnabled ();
    }	// protected void enableFields()


    public void setRegisteredName (final String name)
    {
	if (name != null)
	{
	    nameField.setText (name);
	}

	checkEnabled ();
	boolean showNow;

	synchronized (semaphore)
	{
	    // Releases the name condition. The dialog shows only if show() has already released the
	    // other one.
	    semaphore.decrement ();
	    showNow = semaphore.isClear ();
	}

	if (showNow)
	{
	    setVisible(true);
	}
    }	// public void setRegisteredName()


    protected void fireActionPerformed1 ()
    {
	ActionEvent e = null;
	// A copy is iterated, so listeners may add or remove listeners during dispatch. A single event
	// is created, and only if there is a listener.
	final ActionListener[] listenerArray = listeners.toArray (new ActionListener[listeners.size ()]);

	for (final ActionListener l: listenerArray)
	{
	    if (e == null)
	    {
		e =
		    new ActionEvent (this, ActionEvent.ACTION_PERFORMED, "register",
				     EventQueue.getMostRecentEventTime(), 0);
	    }

	    l.actionPerformed (e);
	}
    }	// protected void fireActionPerformed1()


    protected String createXML ()
    {
	final StringBuilder xml = new StringBuilder (186);
	String xmlStr = null;
	xml.append ("<preflist>");

	if (nameSerialRadio.isSelected ())
	{
	    xml.append ("<pref key='pref.license.base.name'>").
		append (CUtils.escapeXML(nameField.getText ())).append ("</pref>");

	    final String serial = serialField.getText ().trim ();
	    // 42 covers "<pref key='pref.license.base.code'>" (35) plus "</pref>" (7), and 11 covers
	    // "</preflist>". Escaping may make the text longer, so this only sizes the buffer.
	    xml.ensureCapacity (xml.length () + 11 + 42 + serial.length ());
	    xml.append ("<pref key='pref.license.base.code'>").
		append (CUtils.escapeXML(serial)).append ("</pref>");
	}
	else
	{
	    final String license = licenseCertArea.getText ().trim ();
	    xml.ensureCapacity (xml.length () + 11 + 42 + license.length ());
	    xml.append ("<pref key='pref.license.base.file'>").
		append (CUtils.escapeXML(license)).append ("</pref>");
	}

	// Always true here: "<preflist>" alone is 10 characters and one pref element is always
	// appended, so the result is never null.
	if (xml.length () > 10)
	{
	    xml.append ("</preflist>");
	    xmlStr = new String (xml);
	}

	return xmlStr;
    }	// protected String createXML()


    protected void checkForClientSerial ()
    {
	// A serial counts as a client serial when it is a valid client license, or when it starts with
	// the seed ignoring case. SN errors 2 or 3 rule it out.
	boolean isClientSN = true;
	final SerialNumber sn = new SerialNumber ();
	final String name = nameField.getText ();
	final String number = serialField.getText ();
	sn.registerTo (name, number);

	if (sn.isValidClientLicense ())
	{
	    isClientSN = true;
	}
	else if ((sn.getSNError () == 2) ||
		 (sn.getSNError () == 3))
	{
	    isClientSN = false;
	}
	else
	{
	    final String seed = sn.getSeed ();
	    isClientSN = number.trim ().regionMatches (true, 0, seed, 0, seed.length ());
	}

	if (isClientSN)
	{
	    final Object cancelChoice = GUIResources.getText ("button", "Continue");
	    final Object registerChoice = GUIResources.getText ("button", "Register Client");
	    final SerialNumber currentSerialNumber = SerialNumber.getCurrentSerialNumber ();
	    final Object[] options;
	    String status;
	    final int okOption, option;

	    // When the current serial is not upgradable, only Continue is offered. 999 is not an index
	    // in that one-element array, so that choice never registers the client.
	    if ((currentSerialNumber != null) && !currentSerialNumber.isUpgradable ())
	    {
		options = new Object[] { cancelChoice };
		okOption = 999;
		status = GUIResources.getText ("errors", "Please enter an InterMapper serial number.");
	    }
	    else
	    {
		// Button order differs by platform. okOption is the index of Register Client: 0
		// (YES_OPTION) on Mac and 1 (NO_OPTION) elsewhere.
		if (CUtils.isMac)
		{
		    options = new Object[] { registerChoice, cancelChoice };
		    okOption = JOptionPane.YES_OPTION;
		}
		else
		{
		    options = new Object[] { cancelChoice, registerChoice };
		    okOption = JOptionPane.NO_OPTION;
		}

		status = GUIResources.getText
		    ("errors", "Would you like to register InterMapper RemoteAccess?");
	    }

	    option = OptionDialogFactory.getOptionNow (this,
				      status,
				      GUIResources.getText ("errors",
		    "This looks like an InterMapper RemoteAccess serial number."),
				    GUIResources.getText ("errors", "Invalid Server Serial Number"),
				    JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
				    options, registerChoice,
				    CGenericDialog.DOCUMENT_MODAL, true);

	    // On acceptance this dialog closes first, which notifies its listeners. The client serial
	    // is then installed directly or through SNDialog.
	    if (option == okOption)
	    {
		setVisible (false);
		dispose ();

		if (sn.isValidClientLicense ())
		{
		    SNUtilities.setCurrentSerialNumber (sn);
		}
		else
		{
		    final SerialNumber newSN = SNDialog.getSerialNumber (this, name, number);

		    if (newSN != null)
		    {
			SNUtilities.setCurrentSerialNumber (newSN);
		    }
		}
	    }
	    else
	    {
		serialField.requestFocusInWindow ();
		serialField.selectAll ();
	    }
	}	// if (isClientSN)

    }	// protected void checkForClientSerial()


    /**
     * Removes the first occurrence of text from the document. Does nothing if it is not found or
     * the document cannot be read.
     */
    private static void removeText (final String text, final Document oldDoc)
    {
	String txt;

	try
	{
	    txt = oldDoc.getText (0, oldDoc.getLength ());
	}
	catch (final BadLocationException e)
	{
	    txt = null;
	}

	if ((txt != null) && (txt.length () >= text.length ()))
	{
	    int index = txt.indexOf (text, 0);

	    if (index >= 0)
	    {
		try
		{
		    oldDoc.remove (index, text.length ());
		}
		catch (BadLocationException e)
		{
		}
	    }
	}	// if ( (txt != null) && (txt.length() >= text.length()) )
    }	// private static void removeText()


    /**
     * Runs on the event queue after a large insert. Checked in order: a recognised name and
     * serial, long text pasted into a single-line field, other single-line pastes, then
     * certificate-area pastes.
     */
    private class TextRedirector implements Runnable
    {
	private final String text;
	private final int updateLen;
	private final Document oldDoc;

	TextRedirector(final String txt, final int len, final Document doc)
	{
	    text = txt;
	    updateLen = len;
	    oldDoc = doc;
	}	// TextRedirector()


	public void run ()
	{
	    if (text != null)
	    {
		// When filterText accepts the paste, the raw text is removed from where it landed and
		// name-and-serial mode is selected.
		if (SNDialog.filterText (text, nameField, serialField))
		{
		    removeText (text, oldDoc);
		    nameSerialRadio.setSelected (true);
		    checkForClientSerial ();
		}
		else if ((oldDoc != licenseCertArea.getDocument ())
			 && (updateLen > 128)
			 && (text.trim ().length () > 128))
		{
		    (new TextMover(text, oldDoc, licenseCertArea,
				   licenseCertRadio)).run ();
		}
		else if (oldDoc != licenseCertArea.getDocument ())
		{
		    // Remove multiline stuff
		    try
		    {
			final String s = oldDoc.getText (0, oldDoc.getLength ());
			String singleLine = s.trim ();
			int eol = singleLine.indexOf ('\n');

			if (eol >= 0)
			{
			    singleLine = singleLine.substring (0, eol);
			}

			eol = singleLine.indexOf ('\r');

			if (eol >= 0)
			{
			    singleLine = singleLine.substring (0, eol);
			}

			singleLine = singleLine.trim ();

			// Removes the dropped characters from the end: "abc\ndef" (7) becomes "abc" (3), so
			// the last 4 characters are removed.
			final int oldLen = s.length ();
			eol = oldLen - singleLine.length ();

			if (eol > 0)
			{
			    oldDoc.remove (oldDoc.getLength () - eol, eol);
			}
		    }

		    catch (final BadLocationException e) {}
		}
		else
		{
		    // Remove trailing
		    try
		    {
			String s = oldDoc.getText (0, oldDoc.getLength ());
			final int oldLen = s.length ();
			// Drops one final CR or LF, so "text\n" becomes "text".
			s = s.replaceAll ("[\r\n]$", "");

			final int extraLines = oldLen - s.length ();

			if (extraLines > 0)
			{
			    oldDoc.remove (oldDoc.getLength () - extraLines, extraLines);
			}
		    }

		    catch (final BadLocationException e) {}
		}

	    }	// if (text != null)

	}	// public void run()

    }	// private class TextRedirector


    /**
     * Moves a long paste into the certificate area and selects its radio.
     */
    private static class TextMover implements Runnable
    {
	private final String text;
	private final Document oldDoc;
	private final JTextArea newField;
	private final AbstractButton stateButton;


	TextMover(final String txt, final Document doc, final JTextArea field,
		  final AbstractButton radio)
	{
	    text = txt;
	    oldDoc = doc;
	    newField = field;
	    stateButton = radio;
	}	// TextMover()


	public void run ()
	{
	    removeText (text, oldDoc);
	    newField.append (text);
	    newField.getToolkit ().beep ();	// Simple way of getting attention
	    stateButton.setSelected (true);
	}	// public void run()

    }	// private static class TextMover


    /**
     * Receives the registered-name fetch. Each path clears the dialog reference, so it acts at
     * most once and does not keep the dialog alive.
     */
    private static class NameListener implements KaliEventListener, Runnable
    {
	private ServerRegisterDialog dialog;
	private String name;


	NameListener (final ServerRegisterDialog dialog)
	{
	    this.dialog = dialog;
	}	// NameListener()



	public void handleKaliResponse (final KaliResponse evt)
	{
	    // Undoes the disabling done in init, whatever the response.
	    dialog.setEnabledControls (true);

	    final int responseCode = evt.getResponseCode ();
	    final boolean okresponse = (responseCode == 200);

	    if (!okresponse)
	    {
		switch (responseCode)
		{
		  case 300:
		    OptionDialogFactory.showMessageDialogLater (dialog,
				   GUIResources.getText ("errors", "Unable to register InterMapper."),
				   (String)evt.getValue (),
				   GUIResources.getText ("errors", "Unimplemented Feature"),
				   JOptionPane.ERROR_MESSAGE);
		    break;

		  case 401:
		  case 406:
		    OptionDialogFactory.showMessageDialogLater (dialog,
				     GUIResources.getText ("errors", "Unable to register InterMapper."),
				     (String) evt.getValue(),
				     GUIResources.getText ("errors", "Registration Error"),
				     JOptionPane.ERROR_MESSAGE);
		    break;

		  default:
		    KaliDebug.handleError (evt);
		    break;
		}

		// On failure the dialog is cancelled instead of shown.
		dialog.cancel ();
		dialog = null;
	    }
	    else
	    {
		final Map<?,?> values = (Map<?,?>) evt.getValue ();
		name = (values != null) ?
			(String) values.get ("pref.info.im.registration.name") :
			null;
		// The name is applied on the event thread through run().
		WindowManager.showModalDialogLater (this);
	    }

	}	// public void handleKaliResponse()


	public void handleKaliUpdate (final KaliUpdate evt)
	{
	}	// public void handleKaliUpdate()


	public void run ()
	{
	    if ((dialog != null) && (name != null))
	    {
		dialog.setRegisteredName (name);
		dialog.setEnabledControls (true);
		dialog = null;
	    }
	}	// public void run()

    }	// private static class NameListener


    private static class RadioComponentMouseAdapter extends MouseAdapter
    {
	private final Component comp;
	private final AbstractButton button;

	RadioComponentMouseAdapter (final Component c, final AbstractButton b)
	{
	    comp = c;
	    button = b;
	}	// RadioComponentMouseAdapter()


	/**
	 * Clicking a disabled field selects its radio and focuses the field.
	 */
	public void mouseClicked (final MouseEvent evt)
	{
	    if (!comp.isEnabled ())
	    {
		button.setSelected (true);
		comp.requestFocus ();
	    }
	}	// public void mouseClicked()

    }	// private static class RadioComponentMouseAdapter


    private static class Closer implements Runnable
    {
	private final Window window;

	Closer (final Window win)
	{
	    window = win;
	}	// Closer()


	/**
	 * setVisible(false) goes through hide(), which notifies the dialog's listeners.
	 */
	public void run ()
	{
	    window.setVisible (false);
	    window.dispose ();
	}	// public void run()

    }	// private static class Closer implements Runnable


    private static class MessageDisplayer implements Runnable
    {
	private final Component component;
	private final String title;
	private final String status;
	private final String reason;
	private final int type;


	/**
	 * Arguments run component, status, reason, title, type, so the title comes fourth.
	 */
	MessageDisplayer (final Component c, final String s, final String r,
			  final String t, final int kind)
	{
	    component = c;
	    title = t;
	    status = s;
	    reason = r;
	    type = kind;
	}	// MessageDisplayer()


	public void run ()
	{
	    OptionDialogFactory.showMessageDialog (component, status, reason, title, type);
	}	// public void run()

    }	// private static class MessageDisplayer implements Runnable

}	// public class ServerRegisterDialog extends CGenericDialog implements ActionListener,\
				// ItemListener, KaliEventListener, DocumentListener, IServerRegisterUI
