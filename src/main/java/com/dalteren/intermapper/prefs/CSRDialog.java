/*
 * Collects the subject fields and key options for a certificate signing request in a
 * document-modal dialog, sends them over an IMConnection, and saves the request text that comes
 * back to a file. init builds the form. When no CSRInfo is given, refresh asks the server for the
 * "csrinfo" property, and handleKaliResponse fills the fields and shows the dialog. Pressing OK
 * runs validateField over the fields, builds a CSRInfo with getCSRInfo and sends it with
 * setProperty. SetPropertyListener then merges the returned key data and, on the event thread,
 * asks for a file and writes the request. The csr field and the connection's tag parsers are
 * shared across these steps, and each parser is registered before its request is sent.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.BoundedPlainDocument;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.CheckBoxPane;
import com.dalteren.gui.swing.EnablePane;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericSeparator;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.gui.swing.WaterMark;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.CSRParser;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.Version;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class CSRDialog extends CGenericDialog implements ActionListener, KaliEventListener {
	/**
	 * These defaults serve as watermark hints in init. The name and organization defaults are also
	 * rejected by validateField as example text, so the user must replace them.
	 */
	public static final String DEFAULT_NAME         = "intermapper.example.com";
	public static final String DEFAULT_ORGANIZATION = GUIResources.getText ("label", "Example Company");
	public static final String DEFAULT_UNIT         = GUIResources.getText ("label", "Network Administration");
	public static final String DEFAULT_COUNTRY      = "US";
	public static final String DEFAULT_STATE        = "NH";
	/**
	 * Set in init to true when the server version is 5.9 or later. When false, the digest type
	 * combo offers only SHA1.
	 */
	private boolean useSHA2;
	private static final String CSR_SHA2_MIN_VERSION = "5.9";
	public static final String DEFAULT_CITY     = "Sometown";
	private static final String[] KEY_TYPES    = { "RSA" };
	/**
	 * Index 0 is the default for protocols older than 1.1 and index 1 is the default otherwise;
	 * see defaultKeySize.
	 */
	private static final String[] KEY_SIZES    = { "1024", "2048", };
	private static final String[] OLD_DIGEST_TYPES = { "SHA1" };
	private static final String[] DIGEST_TYPES = { "SHA1", "SHA2" };
	private static final String[] SHA1_DIGEST_SIZES = { "160" };
	private static final String[] SHA2_DIGEST_SIZES = { "256", "512"};
	private static final String DEFAULT_KEY_TYPE    = KEY_TYPES[0];
	private static final String DEFAULT_KEY_SIZE    = KEY_SIZES[1];
	private static final String DEFAULT_DIGEST_TYPE = DIGEST_TYPES[1];

	private final JTextField nameField       = new PassiveTextField ();
	private final JTextField organizationField = new PassiveTextField();
	private final JTextField unitField       = new PassiveTextField ();
	private final JTextField countryField    = new PassiveTextField (3);
	private final JTextField stateField      = new PassiveTextField ();
	private final JTextField cityField       = new PassiveTextField ();

	private final Container keyLabelPanel    = new Box(BoxLayout.PAGE_AXIS);
	private final JLabel keyLabel1           = new JLabel ();
	private final JLabel keyLabel2           = new JLabel ();
	private final JLabel keyPanelLabel       = new JLabel (
        GUIResources.getText("label", "Create a new private key:"));
	private final CheckBoxPane keyPanel      = new CheckBoxPane (
        GUIResources.getText ("label", "Make new private key"));

	private final JComboBox<String> keyType  = new GenericComboBox<>(KEY_TYPES);
	private final JLabel keyTypeLabel        = new JLabel (DEFAULT_KEY_TYPE);

	private final JComboBox<String> keySize  = new GenericComboBox<>(KEY_SIZES);

	/**
	 * The key type label's background is passed in, so a digest combo with a single choice takes
	 * on the same background as that label.
	 */
	private final JComboBox<String> digestType = new PossiblySingularComboxBoxString(DIGEST_TYPES, keyTypeLabel.getBackground());
	/**
	 * Starts with the single SHA1 size. The digest type listener swaps in the SHA2 sizes when
	 * anything other than SHA1 is selected.
	 */
	private final JComboBox<String> digestSize = new PossiblySingularComboxBoxString(SHA1_DIGEST_SIZES, keyTypeLabel.getBackground());

	private final JButton cancel             = new JButton (
        GUIResources.getText ("button", "Cancel"));

	private IMConnection connection;
	/**
	 * True after Cancel and also after a failed validation on OK, so wasCancelled reports true
	 * whenever a request was not sent.
	 */
	private boolean cancelled;
	/**
	 * Holds the last CSRInfo shown or built. getCSRInfo reads it to carry over an existing key,
	 * and SetPropertyListener replaces it with the completed request whose name and value the save
	 * step writes.
	 */
	private CSRInfo csr;

	// Combo box that switches to a different background while its model holds at most one option.
	private static class PossiblySingularComboxBoxString extends JComboBox<String> {
		final Color singleBackground;
		final Color standardBackground;

		/**
		 * standardBackground is captured after the super call, so it is the combo's own default
		 * colour. That colour is restored whenever a model with two or more entries is installed.
		 */
		private PossiblySingularComboxBoxString(String[] arrayValues, Color singleAlphaBackground) {
			super(arrayValues);
			singleBackground = singleAlphaBackground;
			standardBackground = this.getBackground();
			if (arrayValues.length <= 1 && singleBackground != null) {
				this.setBackground(singleAlphaBackground);
			}
		}

        /**
         * Recolours on every model swap. For example, installing the SHA1 sizes ({"160"}) gives
         * the single background, and installing the SHA2 sizes ({"256", "512"}) restores the
         * standard one.
         */
        @Override
        public final void setModel(ComboBoxModel<String> m) {
            super.setModel(m);
            if (m.getSize() <= 1) {
                this.setBackground(singleBackground);
            } else {
                this.setBackground(standardBackground);
            }
        }
	}

	/**
	 * The two constructors differ only in the owner type. Both pass modal true and leave all setup
	 * to init.
	 */
	CSRDialog (Frame f, CSRInfo csr, IMConnection conn) {
		super (f, GUIResources.getText ("title", "Certificate Signing Request"), true);

		init(csr, conn);
	}

	CSRDialog (Dialog d, CSRInfo csr, IMConnection conn) {
		super (d, GUIResources.getText ("title", "Certificate Signing Request"), true);

		init(csr, conn);
	}

	/**
	 * conn must not be null, since its server version is read immediately. csr may be null, in
	 * which case the dialog is shown only after the server replies. The csr field is assigned near
	 * the end, after all widgets exist, because setCSRInfo and refresh need the complete form.
	 */
	private void init(CSRInfo csr, IMConnection conn) {
		JLabel[] labels;
		JPanel contentPane;
		Container panel;
		Dimension size;
		LayoutManager labelLayout;
		Font boldFont;
		JLabel label;
		LabelPane longLabel;

		this.connection = conn;
		useSHA2 = ! connection.isServerVersionOlderThan(CSR_SHA2_MIN_VERSION);

		// Replaces the plain modality set by the super constructor, so only the owner's window
		// tree is blocked.
		setModality (DOCUMENT_MODAL);
		setDefaultCloseOperation (DISPOSE_ON_CLOSE);

		contentPane = new CGenericPanel (null);
		contentPane.setLayout (new BoxLayout (contentPane, BoxLayout.PAGE_AXIS));
		contentPane.setBorder (BorderFactory.createEmptyBorder (12, 18, 14, 18));

		labelLayout = GraphicsUtilities.DEFAULT_LEFT_FLOWLAYOUT;

		longLabel = new LabelPane (GUIResources.getText ("label",
		    "For the common name, enter the server's fully qualified domain name:"));
		boldFont = longLabel.getFont ().deriveFont (Font.BOLD);
		longLabel.setFont (boldFont);
		contentPane.add (longLabel);
		contentPane.add (Box.createVerticalStrut (6));

		panel = new Box (BoxLayout.LINE_AXIS);
		JLabel nameLabel = new JLabel (GUIResources.getText ("label", "Common Name:"));
		nameLabel.setLabelFor (nameField);
		nameLabel.setHorizontalAlignment (/* SwingConstants.TRAILING */ 11);
		panel.add (nameLabel);
		panel.add (Box.createHorizontalStrut (4));
		panel.add (nameField);
		contentPane.add (panel);

		contentPane.add (Box.createVerticalStrut (12));
		contentPane.add (new GenericSeparator (SwingConstants.HORIZONTAL));
		contentPane.add (Box.createVerticalStrut (8));

		longLabel = new LabelPane (GUIResources.getText ("label",
		    "Enter the name of your organization along with your department or division:"));
		longLabel.setFont (boldFont);
		contentPane.add (longLabel);
		contentPane.add (Box.createVerticalStrut (6));


		panel = new Box (BoxLayout.LINE_AXIS);
		JLabel organizationLabel = new JLabel (GUIResources.getText ("label", "Organization:"));
		organizationLabel.setLabelFor (organizationField);
		organizationLabel.setHorizontalAlignment (/* SwingConstants.TRAILING */ 11);
		panel.add (organizationLabel);
		panel.add (Box.createHorizontalStrut (4));
		panel.add (organizationField);
		contentPane.add (panel);
		contentPane.add (Box.createVerticalStrut (4));

		panel = new Box (BoxLayout.LINE_AXIS);
		JLabel unitLabel = new JLabel (GUIResources.getText ("label", "Organizational Unit:"));
		unitLabel.setLabelFor (unitField);
		unitLabel.setHorizontalAlignment (/* SwingConstants.TRAILING */ 11);
		panel.add (unitLabel);
		panel.add (Box.createHorizontalStrut (4));
		panel.add (unitField);
		contentPane.add (panel);
		contentPane.add (Box.createVerticalStrut (12));
		contentPane.add (new GenericSeparator (SwingConstants.HORIZONTAL));
		contentPane.add (Box.createVerticalStrut (8));


		panel = new CGenericPanel (labelLayout);
		label = new JLabel (GUIResources.getText ("label",
		    "Enter your geographical location:"));
		label.setFont (boldFont);
		panel.add (label);
		contentPane.add (panel);
		contentPane.add (Box.createVerticalStrut (6));


		panel = new Box (BoxLayout.LINE_AXIS);
		JLabel cityLabel = new JLabel (GUIResources.getText ("label", "City or Locality:"));
		cityLabel.setLabelFor (cityField);
		cityLabel.setHorizontalAlignment (/* SwingConstants.TRAILING */ 11);
		panel.add (cityLabel);
		panel.add (Box.createHorizontalStrut (4));
		panel.add (cityField);
		contentPane.add (panel);
		contentPane.add (Box.createVerticalStrut (4));


		panel = new Box (BoxLayout.LINE_AXIS);
		JLabel stateLabel = new JLabel (GUIResources.getText ("label", "State or Province:"));
		stateLabel.setLabelFor (stateField);
		stateLabel.setHorizontalAlignment (/* SwingConstants.TRAILING */ 11);
		panel.add (stateLabel);
		panel.add (Box.createHorizontalStrut (4));
		panel.add (stateField);
		contentPane.add (panel);
		contentPane.add (Box.createVerticalStrut (4));


		panel = new Box (BoxLayout.LINE_AXIS);
		JLabel countryLabel = new JLabel (GUIResources.getText ("label", "Country:"));
		countryLabel.setLabelFor (countryField);
		countryLabel.setHorizontalAlignment (/* SwingConstants.TRAILING */ 11);
		panel.add (countryLabel);
		panel.add (Box.createHorizontalStrut (4));
		// actionPerformed still rejects a trimmed country value longer than two characters,
		// whatever this document permits.
		countryField.setDocument (new BoundedPlainDocument (2));
		panel.add (countryField);
		panel.add (Box.createHorizontalStrut (6));
		panel.add (new JLabel (GUIResources.getText ("label", "(Two Letter Abbreviation)")));
		panel.add (Box.createHorizontalGlue ());
		contentPane.add (panel);

		contentPane.add (Box.createVerticalStrut (12));
		contentPane.add (new GenericSeparator (SwingConstants.HORIZONTAL));
		contentPane.add (Box.createVerticalStrut (8));


		// keyLabelPanel holds two lines describing the existing key. setKeyInfo fills them with
		// setKeyLabel and shows the panel only when the CSRInfo has a key date.
		panel = new CGenericPanel (labelLayout);
		panel.add (keyLabel1);
		keyLabelPanel.add (panel);
		keyLabelPanel.add (Box.createVerticalStrut (4));
		panel = new CGenericPanel (labelLayout);
		panel.add (keyLabel2);
		keyLabelPanel.add (panel);
		keyLabelPanel.add (Box.createVerticalStrut (4));
		contentPane.add (keyLabelPanel);


		panel = new CGenericPanel (labelLayout);
		keyPanelLabel.setFont (boldFont);
		// Stays hidden until setKeyInfo finds no existing key. In that case the check box is
		// hidden and this heading replaces it.
		keyPanelLabel.setVisible (false);
		panel.add (keyPanelLabel);
		contentPane.add (panel);

		keyPanel.setLayout (new BoxLayout (keyPanel, BoxLayout.PAGE_AXIS));
		keyPanel.add (Box.createVerticalStrut (4));

		panel = new EnablePane (null);
		((JComponent) panel).setOpaque (false);
		panel.setLayout (new BoxLayout (panel, BoxLayout.LINE_AXIS));
		JLabel typeLabel = new JLabel (GUIResources.getText ("label", "Key Type:"));
		typeLabel.setLabelFor (keyTypeLabel);
		typeLabel.setHorizontalAlignment (/* SwingConstants.TRAILING */ 11);
		panel.add (typeLabel);
		panel.add (Box.createHorizontalStrut (4));
		panel.add (keyTypeLabel);
		panel.add (Box.createHorizontalGlue ());
		keyPanel.add (panel);
		keyPanel.add (Box.createVerticalStrut (2));


		panel = new EnablePane (null);
		((JComponent) panel).setOpaque (false);
		panel.setLayout (new BoxLayout (panel, BoxLayout.LINE_AXIS));
		JLabel sizeLabel = new JLabel (GUIResources.getText ("label", "Key Size:"));
		sizeLabel.setLabelFor (keySize);
		sizeLabel.setHorizontalAlignment (/* SwingConstants.TRAILING */ 11);
		panel.add (sizeLabel);
		panel.add (Box.createHorizontalStrut (4));
		keySize.setSelectedItem (defaultKeySize ());
		Version protocolVersion = conn.getProtocolVersion();
		// A protocol counts as early only when its version is known and below 1.1, so a null
		// version is treated as current. For example, 1.0 selects the 1024-bit key size and locks
		// the combo.
		boolean earlyProtocol = protocolVersion != null && protocolVersion.compareTo(new Version ("1.1")) < 0;
		if (earlyProtocol) {
			keySize.setEnabled (false);
		}
		panel.add (keySize);
		panel.add (Box.createHorizontalStrut (4));
		panel.add (new JLabel ("bits"));
		panel.add (Box.createHorizontalGlue ());
		keyPanel.add (panel);
		keyPanel.add (Box.createVerticalStrut (6));

		panel = new EnablePane (null);
		((JComponent) panel).setOpaque (false);
		panel.setLayout (new BoxLayout (panel, BoxLayout.LINE_AXIS));
		JLabel dTypeLabel = new JLabel (GUIResources.getText ("label", "Digest Type:"));
		dTypeLabel.setLabelFor (digestType);
		dTypeLabel.setHorizontalAlignment (/* SwingConstants.TRAILING */ 11);
		panel.add (dTypeLabel);
		panel.add (Box.createHorizontalStrut (4));
		// The digest type is selected before the listener is added at the end of init, so that
		// listener does not fire here. The digest size model therefore has to be swapped by hand
		// to match a non-SHA1 choice.
		if (useSHA2) {
			// An early protocol on a SHA2-capable server still starts on SHA1 and keeps the single
			// "160" size. Otherwise SHA2 is selected and the sizes 256 and 512 are offered.
			String initialDigest = earlyProtocol ? DIGEST_TYPES[0] : DEFAULT_DIGEST_TYPE;
			digestType.setSelectedItem (initialDigest);
			if ( ! initialDigest.equals("SHA1")) {
				digestSize.setModel(new DefaultComboBoxModel<>(SHA2_DIGEST_SIZES));
			}
		} else  {
			// Servers older than 5.9 get a one-entry model, which also switches the combo to the
			// single-choice background.
			digestType.setModel(new DefaultComboBoxModel<>(OLD_DIGEST_TYPES));
		}
		if (earlyProtocol) {
			digestType.setEnabled(false);
		}
		panel.add (digestType);
		panel.add (Box.createHorizontalGlue ());
		keyPanel.add (panel);
		keyPanel.add (Box.createVerticalStrut (2));


		panel = new EnablePane (null);
		((JComponent) panel).setOpaque (false);
		panel.setLayout (new BoxLayout (panel, BoxLayout.LINE_AXIS));
		JLabel dSizeLabel = new JLabel (GUIResources.getText ("label", "Digest size:"));
		dSizeLabel.setLabelFor (digestSize);
		dSizeLabel.setHorizontalAlignment (/* SwingConstants.TRAILING */ 11);
		panel.add (dSizeLabel);
		panel.add (Box.createHorizontalStrut (4));
		if (earlyProtocol) {
			digestSize.setEnabled(false);
		}
		panel.add (digestSize);
		panel.add (Box.createHorizontalStrut (4));
		panel.add (new JLabel ("bits"));
		panel.add (Box.createHorizontalGlue ());
		keyPanel.add (panel);

		contentPane.add (keyPanel);
		contentPane.add (Box.createVerticalStrut (12));


		Box buttonPanel = new Box (BoxLayout.LINE_AXIS);
		JButton ok = new JButton (GUIResources.getText ("button", "OK"));
		layoutConfirmationButtons (buttonPanel, ok, cancel);
		contentPane.add (buttonPanel);

		setContentPane (contentPane);
		getRootPane ().setDefaultButton (ok);

		// These verifiers keep focus in the required fields. City and state are required only for
		// protocols below 1.1.
		nameField.setInputVerifier (GenericTextField.TRIMMED_NON_EMPTY_VERIFIER);
		organizationField.setInputVerifier (GenericTextField.TRIMMED_NON_EMPTY_VERIFIER);
		unitField.setInputVerifier (GenericTextField.TRIMMED_NON_EMPTY_VERIFIER);
		if (earlyProtocol) {
			// early protocol versions require city and state
			cityField.setInputVerifier (GenericTextField.TRIMMED_NON_EMPTY_VERIFIER);
			stateField.setInputVerifier (GenericTextField.TRIMMED_NON_EMPTY_VERIFIER);
		}
		// Capping the maximum at the preferred size stops BoxLayout from stretching the country
		// field, so the glue after the hint label takes the extra width.
		size = countryField.getPreferredSize ();
		countryField.setMaximumSize (size);

		// Rebuilds the size model on each digest type action. "SHA1" gives {"160"}, and any other
		// value gives {"256", "512"}. A new DefaultComboBoxModel selects its first entry, so
		// switching to SHA2 shows 256.
		digestType.addActionListener (new ActionListener() {
			@Override
            public void actionPerformed (ActionEvent e) {
				Object source = e.getSource();
				if (source instanceof JComboBox<?>) {
					@SuppressWarnings("unchecked")
					JComboBox<String> box = (JComboBox<String>) source;
					String selected = box.getSelectedItem().toString();
					ComboBoxModel<String> m;
					if ( ! selected.equals("SHA1")) {
						m = new DefaultComboBoxModel<String> (SHA2_DIGEST_SIZES);
					} else {
						m = new DefaultComboBoxModel<String> (SHA1_DIGEST_SIZES);
					}
					digestSize.setModel(m);
				}
			}});

		// Giving every left-hand label the unit label's preferred size lines up the text fields in
		// one column.
		size = unitLabel.getPreferredSize ();
		nameLabel.setPreferredSize (size);
		organizationLabel.setPreferredSize (size);
		countryLabel.setPreferredSize (size);
		stateLabel.setPreferredSize (size);
		cityLabel.setPreferredSize (size);

		Insets keyPanelInsets = keyPanel.getInsets ();

		labels = new JLabel[] { sizeLabel, typeLabel, dTypeLabel, dSizeLabel };
		for (JLabel l : labels) {
			l.setMaximumSize (size);
		}
		// A copy is needed because the labels above hold this same Dimension object as their
		// preferred size. Shrinking it in place would narrow them too.
		size = new Dimension(size);
		// The key rows sit inside keyPanel's border, so their labels are made narrower by its left
		// inset. This keeps their combos aligned with the text fields above.
		size.width -= keyPanelInsets.left;
		for (JLabel l : labels) {
			l.setPreferredSize (size);
		}

		// Packing happens before positioning so the window has its final size when it is placed
		// relative to the owner.
		setResizable (false);
		pack ();

		WindowPositioner.setLocationRelativeTo (getOwner (), this);

		ok.addActionListener (this);
		cancel.addActionListener (this);

		initCancelButton (cancel);

		// The hints use the same default strings that validateField rejects, so a field left
		// showing its example value is refused on OK.
		new WaterMark (nameField,         DEFAULT_NAME);
		new WaterMark (organizationField, DEFAULT_ORGANIZATION);
		new WaterMark (unitField,         DEFAULT_UNIT);
		new WaterMark (cityField,         DEFAULT_CITY);
		new WaterMark (stateField,        DEFAULT_STATE);
		new WaterMark (countryField,      DEFAULT_COUNTRY);

		nameField.setToolTipText (GUIResources.getText ("tooltip", "Enter domain name"));
		organizationField.setToolTipText (GUIResources.getText ("tooltip", "Enter organization name"));
		unitField.setToolTipText (GUIResources.getText ("tooltip", "Enter department, division, or other organizational unit"));
		cityField.setToolTipText (GUIResources.getText ("tooltip", "Enter city"));
		stateField.setToolTipText (GUIResources.getText ("tooltip", "Enter State or Province"));
		countryField.setToolTipText (GUIResources.getText ("tooltip", "Enter 2-character country code"));
		keySize.setToolTipText (GUIResources.getText ("tooltip", "Choose a key length"));

		this.csr = csr;

		if (csr == null) {
			// obtain an initial CSR info from the server
			refresh();
		} else {
			// initialize by the provided data
			setCSRInfo (csr);
			// The dialog is modal, so this setVisible call blocks until the dialog is hidden, and
			// construction completes only after the user has finished.
			pack ();
			nameField.requestFocusInWindow();
			setVisible (true);
		}
	}

	@Override
    public void actionPerformed (ActionEvent evt) {
		// Any source other than the cancel button is treated as OK, which includes the default
		// button pressed with Enter.
		cancelled = evt.getSource () == cancel;
		if ( ! cancelled) {
			// The checks run in field order and stop at the first failure, so only one field is
			// marked red at a time.
			String	errMsg = validateField (nameField, DEFAULT_NAME);
			if (errMsg == null) {
				errMsg = validateField (organizationField, DEFAULT_ORGANIZATION);
			}
			if (errMsg == null) {
				errMsg = validateField (unitField, null);
			}
			final boolean emptyAllowed;
			Version protocolVersion = connection.getProtocolVersion();
			// City and state may be left empty only when the protocol version is known and at
			// least 1.0. For example, 0.9 or a null version makes both fields required.
			emptyAllowed = protocolVersion != null && protocolVersion.compareTo(new Version ("1.0")) >= 0;
			if (errMsg == null) {
				errMsg = validateField (cityField, null, emptyAllowed);
			}
			if (errMsg == null) {
				errMsg = validateField (stateField, null, emptyAllowed);
			}
			if (errMsg == null) {
				// The country is compared with "example" rather than DEFAULT_COUNTRY, so the
				// hinted value "US" is accepted.
				errMsg = validateField (countryField, "example");
			}
			if (errMsg == null) {
				String s = countryField.getText ().trim ();
				if (s.length () > 2) {
					errMsg = GUIResources.getText ("errors",
					    "You cannot enter more than two characters in this field.");
					countryField.requestFocus ();
				}
			}

			// On failure the dialog stays open. The user's feedback is the red background and
			// error signal set by validateField.
			if (errMsg != null) {
				cancelled = true;
				return;
			}
			// The wait cursor is reset in SetPropertyListener.run after the save attempt.
			setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));

			CSRInfo csr = getCSRInfo();
			if (keyPanel.isSelected ()) {
				csr.create ();
			}
			// The reply is handled asynchronously by SetPropertyListener.
			connection.setTagParser ("csr", new CSRParser());
			connection.setProperty ("csrinfo", csr.toXML(), new SetPropertyListener ());
		} else {
			// must be cancel
			setVisible (false);
			dispose();
		}
	}

	/**
	 * Receives the reply to refresh's getProperty. UNDEFINED, BAD_PARAMETER and UNAUTHORIZED
	 * produce an error dialog, other failures go to KaliDebug, and OK loads the returned CSRInfo
	 * into the form.
	 */
	@Override
    public void handleKaliResponse (KaliResponse evt) {
		connection.removeTagParser ("certinfo");
		final boolean okresponse;

		int responseCode = evt.getResponseCode ();
		okresponse = responseCode == KaliResponse.OK;
		if ( ! okresponse) {
			switch (responseCode) {
				case KaliResponse.UNDEFINED :
				OptionDialogFactory.showMessageDialogLater (CSRDialog.this,
						GUIResources.getText ("errors", "Unable to get data for a Certificate Signing Request."),
						(String) evt.getValue (),
						GUIResources.getText ("errors", "Unimplemented Feature"),
						JOptionPane.ERROR_MESSAGE);
				break;
				case KaliResponse.BAD_PARAMETER :
				case KaliResponse.UNAUTHORIZED :
				OptionDialogFactory.showMessageDialogLater (CSRDialog.this,
						GUIResources.getText ("errors", "Unable to get data for a Certificate Signing Request."),
						(String) evt.getValue (),
						GUIResources.getText ("errors", "CSR Error"),
						JOptionPane.ERROR_MESSAGE);
				break;
				default :
				KaliDebug.handleError (evt);
				break;
			}

		} else {
			setCSRInfo ((CSRInfo)evt.getValue ());
		}

        // The enable and show steps are queued on the event thread. A failed reply leaves the
        // dialog disabled, and a successful one re-enables it.
        SwingUtilities.invokeLater (new Runnable () {
            @Override
            public void run () {
                setEnabled (okresponse);
                // The dialog is shown only the first time a reply succeeds. A later refresh of a
                // visible dialog just updates and re-enables it.
                if (okresponse && ! isVisible ()) {
                    pack ();
                    nameField.requestFocusInWindow();
                    setVisible (true);
                }
            }
        });
	}

	@Override
    public void handleKaliUpdate (KaliUpdate evt) {}

	/**
	 * Registers the parser before sending the request. The reply arrives at this dialog's
	 * handleKaliResponse because this is passed as the listener.
	 */
	public void refresh() {
		connection.setTagParser ("csrinfo", new CSRParser());
		connection.getProperty ("csrinfo", this, false);
	}

	/**
	 * This flag is reset on every button press, so it reflects only the last OK or Cancel.
	 */
	public boolean wasCancelled () {
		return cancelled;
	}

	/**
	 * Builds a fresh CSRInfo from the fields and leaves its key date null. Key type, size and
	 * digest are filled only when a new key is requested. Otherwise, if the previous CSRInfo had a
	 * key date, updateKey copies that key across so the existing key is kept.
	 */
	public CSRInfo getCSRInfo () {
		CSRInfo csr = this.csr;
		String type = null;
		String size = null;
		String dType = null;
		String dSize = null;
		if (keyPanel.isSelected ()) {
			type = keyTypeLabel.getText ();
			size = keySize.getSelectedItem().toString();
			dType = digestType.getSelectedItem().toString();
			dSize = digestSize.getSelectedItem().toString();
		}
		String keyDate = null;

		CSRInfo csrInfo = new CSRInfo (
		    nameField.getText (),
			organizationField.getText(),
		    unitField.getText (),
		    countryField.getText (),
		    stateField.getText (),
		    cityField.getText (),
		    type, size, keyDate, dType, dSize);

		if (
		    (! keyPanel.isSelected ()) &&
		    (csr != null) &&
		    (csr.getKeyDate () != null)
		) {
			// no change from previous key
			csrInfo.updateKey (csr);
		}

		return csrInfo;
	}

	/**
	 * A null csr is accepted and clears every field. setKeyInfo then treats the form as having no
	 * key.
	 */
	protected void setCSRInfo (CSRInfo csr) {
		this.csr = csr;

		String s = csr == null ? null : csr.getName ();
		nameField.setText (s);
		s = csr == null ? null : csr.getOrganization ();
		organizationField.setText (s);
		s = csr == null ? null : csr.getUnit ();
		unitField.setText (s);
		s = csr == null ? null : csr.getCountry ();
		countryField.setText (s);
		s = csr == null ? null : csr.getState ();
		stateField.setText (s);
		s = csr == null ? null : csr.getCity ();
		cityField.setText (s);

		setKeyInfo (csr);
	}

	/**
	 * Toggles the six text fields, the key check box and the key panel together.
	 */
	protected void setComponentsEnabled (boolean b) {
		nameField.setEnabled (b);
		organizationField.setEnabled (b);
		unitField.setEnabled (b);
		countryField.setEnabled (b);
		stateField.setEnabled (b);
		cityField.setEnabled (b);
		keyPanel.getCheckBox ().setEnabled (b);
		keyPanel.setEnabled (b);
	}

	/**
	 * The key date alone decides whether a key exists. With a key, its description is shown and a
	 * visible, enabled check box starts unchecked, so the existing key is kept. Without one, the
	 * panel is forced selected, its check box and border are removed, and the heading is shown. A
	 * null csr gives type RSA and size -1.
	 */
	protected void setKeyInfo (CSRInfo csr) {
		String s        = csr == null ? null : csr.getKeyDate ();
		String type     = csr == null ? null : csr.getKeyType ();
		if (type == null) {
			type = DEFAULT_KEY_TYPE;
		}
		// -1 marks an unknown size, which makes the key size combo fall back to defaultKeySize.
		int    size     = csr == null ? -1   : csr.getKeySize ();
		String dType     = csr != null ? csr.getDigestType() : null;
		// dSize is null only when csr is null. Any CSRInfo supplies some digest size, which is
		// then selected if the current model contains it.
		Integer dSize = csr != null ? Integer.valueOf (csr.getDigestSize()) : null;

		boolean hasKey  = s != null;
		String  keyPanelTooltip;

		if (hasKey) {
			setKeyLabel (size, type, s);
		}
		keyPanel.setSelected (! hasKey);
		keyPanel.getCheckBox ().setEnabled (hasKey);
		keyPanel.setCheckBoxVisible (hasKey);
		if (hasKey) {
			keyPanel.setDefaultBorder ();
			keyPanelTooltip = null;
		} else {
			keyPanel.setBorder (null);
			keyPanelLabel.setVisible (true);
			keyPanelTooltip = GUIResources.getText ("tooltip",
			    "Clear to keep existing private key");
		}
		keyPanel.getCheckBox ().setToolTipText (keyPanelTooltip);
		keyLabelPanel.setVisible (hasKey);

		// Show the key and digest settings of the CSRInfo object in the combo boxes.
		keySize.setSelectedItem (size < 0 ? defaultKeySize () : String.valueOf (size));
		keyType.setSelectedItem (type);
		// The digest type must be set before the digest size. Selecting it fires the listener that
		// installs the matching size model, and a non-editable combo ignores a value that is not
		// in its current model.
		if (dType != null) {
			digestType.setSelectedItem(dType);
		}
		if (dSize != null) {
			digestSize.setSelectedItem(dSize.toString());
		}

		pack ();
	}

	/**
	 * Uses the same early-protocol test as init. Version 1.0 gives "1024", while 1.1, later
	 * versions or a null version give "2048".
	 */
	private String defaultKeySize () {
		Version protocolVersion = connection.getProtocolVersion();
		boolean earlyProtocol = protocolVersion != null && protocolVersion.compareTo(new Version ("1.1")) < 0;
		return earlyProtocol ? KEY_SIZES[0] : DEFAULT_KEY_SIZE;
	}

	private void setKeyLabel (int size, String type, String date) {
		String txt = GUIResources.getText ("label", "{0,number,integer} bit {1} key was created on");
		// The integer format applies the locale's grouping. With the English pattern, size 2048
		// and type "rsa" give "2,048 bit RSA key was created on".
		keyLabel1.setText (MessageFormat.format (txt, size, type.toUpperCase ()));
		// The date goes on its own label, indented by four spaces, beneath the first line.
		keyLabel2.setText ("    " + date);
	}

	private static final String validateField (JTextField field, String defaultValue) {
		return validateField(field, defaultValue, false);
	}

	/**
	 * Works on the trimmed text. Empty text fails unless allowed. Text equal to defaultValue
	 * ignoring case, or starting with "e.g.", fails as example text. For example, "EXAMPLE" in the
	 * country field fails against "example". A failure paints the field red, and a pass restores
	 * the look-and-feel background. With a null default, only the "e.g." test applies.
	 */
	private static final String validateField (JTextField field, String defaultValue, boolean allowEmptyString) {
		String errMsg = null;
		String s = field.getText ().trim ();

		if ( ! allowEmptyString && s.length () == 0) {
			errMsg = GUIResources.getText ("errors", "This is a required field and cannot be left empty.");
			field.setBackground (Color.red);
			CDebug.provideErrorFeedback (field);
		} else if (s.equalsIgnoreCase (defaultValue) || s.startsWith ("e.g.")) {
			errMsg = GUIResources.getText ("errors", "The text \"{0}\" is just for example.");
			errMsg = MessageFormat.format (errMsg, defaultValue);
			if (s.startsWith ("e.g.")) {
				errMsg += "\n" + GUIResources.getText ("errors", "Your real value should not begin with \"e.g.\".");
			}
			field.setBackground (Color.red);
			CDebug.provideErrorFeedback (field);
		} else {
			field.setBackground (UIManager.getColor ("TextField.background"));
		}
		return errMsg;
	}

	/**
	 * Receives the reply to the setProperty sent from actionPerformed. It then acts as its own
	 * Runnable so the file save runs on the event thread.
	 */
	private class SetPropertyListener implements KaliEventListener, Runnable {

        @Override
        public void handleKaliResponse (KaliResponse evt) {
    		connection.removeTagParser ("csr");
    		final boolean okresponse;

    		int responseCode = evt.getResponseCode ();
    		okresponse = responseCode == KaliResponse.OK;
    		if ( ! okresponse) {
    			switch (responseCode) {
    				case KaliResponse.UNDEFINED :
    				OptionDialogFactory.showMessageDialogLater (CSRDialog.this,
    				    GUIResources.getText ("errors", "Unable to generate a Certificate Signing Request."),
    				    (String) evt.getValue (),
    				    GUIResources.getText ("errors", "Unimplemented Feature"),
    				    JOptionPane.ERROR_MESSAGE);
    				break;
    				case KaliResponse.BAD_PARAMETER :
    				case KaliResponse.UNAUTHORIZED :
    				// Unlike the reply to refresh, a server error here is reported in a dialog
    				// rather than passed to KaliDebug.
    				case KaliResponse.SERVER_ERROR :
    				OptionDialogFactory.showMessageDialogLater (CSRDialog.this,
    				    GUIResources.getText ("errors", "Unable to generate a Certificate Signing Request."),
    				    (String) evt.getValue (),
    				    GUIResources.getText ("errors", "CSR Error"),
    				    JOptionPane.ERROR_MESSAGE);
    				break;
    				default :
    				KaliDebug.handleError (evt);
    				break;
    			}

    		} else {
    		    // The returned key data is shown first, which unchecks the key panel when the data
    		    // has a key date. The form is then rebuilt and the returned key merged in, so the
    		    // csr field holds the fields plus the new key for saving.
    		    CSRInfo keyInfo = (CSRInfo) evt.getValue ();
    		    setKeyInfo(keyInfo);
    		    csr = getCSRInfo ();
    			csr.updateKey (keyInfo);
    			// have complete set of data, ready to write to a file.
    			SwingUtilities.invokeLater (this);
    		}
        }

        @Override
        public void handleKaliUpdate (KaliUpdate evt) {}

        // Runnable method
        @Override
        public void run () {

    	    // The suggested file name is the common name plus ".csr", for example
    	    // "intermapper.example.com.csr". If the chooser is dismissed, nothing is written but
    	    // the dialog still closes.
    	    Writer out = null;
    	    try {
    	        IMJFileDialog chooser = WindowManager.getFileDialog (CSRDialog.this);
    	        chooser.setTitle (GUIResources.getText ("title", "Save CSR"));
    	        chooser.setMode (/* save */ 1);
    	        chooser.setFile ( CSRDialog.this.csr.getName () + ".csr");
    	        chooser.setVisible (true);
    	        if (chooser.getFile () != null) {
            		// The writer buffers 1024 characters and receives the request text held in the
            		// completed CSRInfo.
            		out = new BufferedWriter (new FileWriter (new File (chooser.getDirectory (), chooser.getFile ())), 1024);
    	            out.write (CSRDialog.this.csr.getValue ());
    	            out.flush ();
    	        }
	            setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));

    	        // close the CSR dialog when done

    	        setVisible (false);
    	        dispose();

    	    } catch (IOException io) {
    	        // On a write failure the dialog only beeps. The close steps in the try block are
    	        // skipped, so the dialog stays open.
    	        getToolkit ().beep ();
    	    } finally {
    	    	// The finally block closes the writer whether or not the write succeeded, and it
    	    	// resets the cursor on every path, including after an IOException.
    	    	if (out != null) {
    	    		try {
    					out.close();
    				} catch (IOException closeErr) {
    					CDebug.handleError ("File I/O", closeErr);
    				}
    	    	}
	            setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
    	    }

        }

    }

}
