/*
 * Settings pane that shows the server's current SSL certificate or pending signing request, and
 * lets the user create a request or upload a certificate. refresh asks the connection for
 * "security.cert.info", and handleKaliResponse renders the CertInfo it gets back; on UNDEFINED it
 * asks for "csrinfo" instead, and CSRInfoListener renders that reply through setCSRInfo. Each
 * request registers a CSRParser for its reply tag, and the matching responder removes it when the
 * reply arrives. CertificateDialog gathers certificate text, pasted or read from a file, and posts
 * it as "security.cert.data". On success it clears initialized and calls refresh so the pane
 * reloads.
 */
package com.dalteren.intermapper.prefs;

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
import com.dalteren.gui.swing.PassivePasswordField;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.CSRParser;
import com.dalteren.io.Base64Util;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.Version;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class CertificatePane extends ServerSettingsPane implements ActionListener, KaliEventResponder {

	/**
	 * These texts are concatenated rather than shown alone. NO_CERTIFICATE ends in a blank line so
	 * the text after it starts a new paragraph; NO_CSR or a CSR status sentence plus WITH_CSR
	 * follows it.
	 */
	private final static String
		NO_CERTIFICATE = GUIResources.getText ("label",
			"InterMapper is currently using a sample SSL certificate that will encrypt sessions"+
			" using a known private key. All versions of InterMapper ship with the exact same certificate"+
			" and private key. Although the data between the client and server are encrypted, this"+
			" configuration offers no security from spoofing or eavesdropping by a determined attacker"+
			" using the proper tools.\n\n"),
		NO_CSR = GUIResources.getText ("label",
				"To increase security, you should create your own certificate. To do this, create a new"+
				" \"Certificate Signing Request\", then sign it yourself (for example, using OpenSSL)"+
				" or use a commercial certificate authority. When you have the new SSL certificate, upload"+
				" it by clicking the button below. Please refer to the InterMapper documentation for more"+
				" details."),
		WITH_CSR = GUIResources.getText ("label",
				"To ensure proper security, this CSR should be signed locally or sent to a signing"+
				" authority to be signed. For more details, see the InterMapper documentation.");

	private final JTextPane infopane = new JTextPane ();
	private final JButton
		createcsr = new JButton (GUIResources.getText ("button", "Create CSR...")),
		uploadcert = new JButton (GUIResources.getText ("button", "Upload Certificate..."));

	/**
	 * Last CSR or certificate data received from the server or returned by the CSR dialog, handed
	 * to the next CSRDialog. It is null until a response has set it.
	 */
	private CSRInfo csrinfo;

	public CertificatePane (final IMConnection connection) {
		super (new BorderLayout (0,0), connection);
		final JTextPane p = infopane;

		// Label colours, font, transparency and a read-only state make the text pane look like a
		// multi-line wrapping label rather than an editor.
		p.setBackground (UIManager.getColor ("Label.background"));
		p.setForeground (UIManager.getColor ("Label.foreground"));
		p.setDisabledTextColor (UIManager.getColor ("Label.foreground"));
		p.setFont (UIManager.getFont ("Label.font"));
		p.setOpaque (false);
		p.setEditable (false);
		p.setCursor (null);
		p.setBorder (null);
		// Default text until the server replies; it matches the "no certificate, no CSR" text that
		// setCertificateInfo builds for null info.
		p.setText (NO_CERTIFICATE+NO_CSR);

		add (p, BorderLayout.CENTER);

		Container pane = new Box (BoxLayout.LINE_AXIS);
		pane.add (createcsr);
		pane.add (Box.createHorizontalStrut (8));
		pane.add (Box.createHorizontalGlue ());
		pane.add (uploadcert);

		add (pane, BorderLayout.PAGE_END);

		uploadcert.addActionListener (this);
		createcsr.addActionListener (this);

		createcsr.setToolTipText (GUIResources.getText ("tooltip", "Create Certificate Signing Request"));
		uploadcert.setToolTipText (GUIResources.getText ("tooltip", "Enter certificate text, or upload certificate from file"));
	}

	@Override
	public final boolean updateImmediately () {
		return true;
	}

	public String getName () {
		return "SSL Certificate";
	}

	/**
	 * Only runs while initialized is false, so repeated calls do not issue duplicate requests. The
	 * response handlers set the flag, and a successful upload clears it to force a reload.
	 */
	public void refresh () {
		if (!initialized) {
			final IMConnection connection = this.connection;
			// The parser must be registered before the request so the "certinfo" reply is turned
			// into an object; handleKaliResponse unregisters it.
			connection.setTagParser ("certinfo", new CSRParser ());
			connection.getProperty ("security.cert.info", this, false);
		}
	}

	public void actionPerformed (final ActionEvent e) {
		final Object src = e.getSource ();
		if (src==createcsr) {
			// The new dialog takes the enclosing Dialog as owner when the pane sits inside one,
			// otherwise the nearest Frame.
			final Window win = SwingUtilities.windowForComponent (this);
			final CSRDialog csrd;
			if (win instanceof Dialog) csrd = new CSRDialog ((Dialog)win, csrinfo, connection);
			else csrd = new CSRDialog (JOptionPane.getFrameForComponent (this), csrinfo, connection);
			// The pane's text and csrinfo are replaced only when the user confirms the CSR dialog.
			if (!csrd.wasCancelled ()) setCSRInfo (csrd.getCSRInfo());
		} else if (src==uploadcert) {
			final Window win = SwingUtilities.windowForComponent (this);
			if (win instanceof Dialog) new CertificateDialog ((Dialog)win, connection);
			else new CertificateDialog (JOptionPane.getFrameForComponent (this), connection);
		}
	}

	/**
	 * Response from "security.cert.info".
	 */
	public void handleKaliResponse (final KaliResponse evt) {
		final IMConnection connection = this.connection;
		// The reply has arrived, so the parser registered in refresh is no longer needed, whatever
		// the outcome.
		connection.removeTagParser ("certinfo");

		final int response = evt.getResponseCode ();
		final boolean okresponse = response==KaliResponse.OK;
		if (!okresponse) {
			String title = GUIResources.getText ("errors", "Certificate Error");
			switch (response) {
			case KaliResponse.UNDEFINED:
				// no current SSL certificate, see if we have a CSR
				connection.setTagParser ("csrinfo", new CSRParser ());
				connection.getProperty ("csrinfo", new CSRInfoListener (), false);
				// Upload stays disabled until setCSRInfo finds a named CSR, since a certificate is
				// meant to answer such a request.
				uploadcert.setEnabled (false);
				break;
			case KaliResponse.UNAUTHORIZED:
			case KaliResponse.BAD_PARAMETER:
				OptionDialogFactory.showMessageDialogLater (SwingUtilities.windowForComponent (this),
						GUIResources.getText ("errors", "Unable to get data for the SSL Certificate."),
						(String)evt.getValue (), title, JOptionPane.ERROR_MESSAGE);
				createcsr.setEnabled (false);
				break;
			case KaliResponse.UNIMPLEMENTED:
				title = GUIResources.getText ("errors", "Unimplemented Feature");
				OptionDialogFactory.showMessageDialogLater (SwingUtilities.windowForComponent (this),
						GUIResources.getText ("errors", "Unable to get data for the SSL Certificate."),
						(String)evt.getValue (), title, JOptionPane.ERROR_MESSAGE);
				createcsr.setEnabled (false);
				break;
			default:
				KaliDebug.handleError (evt);
			}
		} else {
			setCertificateInfo ((CertInfo)evt.getValue ());
		}
		// Set on every outcome, including errors, so refresh will not ask again until an upload
		// clears the flag.
		initialized = true;
	}

	/**
	 * Handles the fallback "csrinfo" reply. Every error code shows a dialog, apart from unknown
	 * ones, and disables Create CSR; an OK reply goes to setCSRInfo.
	 */
	private class CSRInfoListener implements KaliEventResponder {
		public void handleKaliResponse (final KaliResponse evt) {
			final IMConnection connection = CertificatePane.this.connection;
			connection.removeTagParser ("csrinfo");

			final int response = evt.getResponseCode ();
			final boolean okresponse = response==KaliResponse.OK;
			if (!okresponse) {
				String title = GUIResources.getText ("errors", "CSR Error");
				switch (response) {
				case KaliResponse.UNDEFINED:
					title = GUIResources.getText ("errors", "Unimplemented Feature");
					OptionDialogFactory.showMessageDialogLater (SwingUtilities.windowForComponent (CertificatePane.this),
							GUIResources.getText ("errors", "Unable to get data for a Certificate Signing Request."),
							(String)evt.getValue (), title, JOptionPane.ERROR_MESSAGE);
					createcsr.setEnabled (false);
					break;
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.BAD_PARAMETER:
					OptionDialogFactory.showMessageDialogLater (SwingUtilities.windowForComponent (CertificatePane.this),
							GUIResources.getText ("errors", "Unable to get data for a Certificate Signing Request."),
							(String)evt.getValue (), title, JOptionPane.ERROR_MESSAGE);
					createcsr.setEnabled (false);
					break;
				case KaliResponse.UNIMPLEMENTED:
					title = GUIResources.getText ("errors", "Unimplemented Feature");
					OptionDialogFactory.showMessageDialogLater (SwingUtilities.windowForComponent (CertificatePane.this),
							GUIResources.getText ("errors", "Unable to get data for a Certificate Signing Request."),
							(String)evt.getValue (), title, JOptionPane.ERROR_MESSAGE);
					createcsr.setEnabled (false);
					break;
				default:
					KaliDebug.handleError (evt);
				}
			} else {
				setCSRInfo ((CSRInfo)evt.getValue ());
			}
			// This is the same flag the outer handler sets, so the CSR reply also marks the pane
			// as loaded.
			initialized = true;
		}
	}

	private void setCSRInfo (final CSRInfo info) {
		this.csrinfo = info;
		// Create CSR is enabled only when CSR data came back; a null reply disables it.
		createcsr.setEnabled (info!=null);

		final StringBuilder txt = new StringBuilder (256);

		txt.append (NO_CERTIFICATE);

		// A CSR counts as present only if it has a name. Otherwise the default NO_CSR advice is
		// shown after the no-certificate text.
		if (info!=null && info.getName()!=null) {
			// The certificate signed for this CSR can now be uploaded.
			uploadcert.setEnabled (true);
			final String date = info.getKeyDate ();
			final String status;
			if (date!=null) {
				status = GUIResources.getText ("label", "A Certificate Signing Request (CSR) for {0} was created on {1}.");
			} else {
				status = GUIResources.getText ("label", "A Certificate Signing Request (CSR) for {0} has been created.");
			}
			// Both templates receive name and date; the second one ignores index 1, so a null date
			// never shows up in the text.
			txt.append (MessageFormat.format (status, new Object[] { info.getName(), date }));
			txt.append ("  ").append (WITH_CSR);
		} else {
			txt.append (NO_CSR);
		}

		infopane.setText (new String (txt));
	}

	private void setCertificateInfo (final CertInfo info) {
		// Storing the certificate here means the next CSR dialog receives the certificate's
		// subject fields.
		this.csrinfo = info; // CertInfo inherits CSRInfo

		final StringBuilder txt = new StringBuilder (256);

		// A null info, or one without a subject name, falls back to the same text the pane shows
		// at start-up.
		if (info!=null && info.getName()!=null) {
			txt.append (GUIResources.getText ("label", "InterMapper will encrypt sessions using the certificate that belongs to:"));

			String s = info.getName ();
			txt.append ("\n    ").append (s);
			s = info.getUnit ();
			if (s!=null) txt.append ("\n    ").append (s);
			s = info.getOrganization ();
			if (s!=null) txt.append ("\n    ").append (s);
			final String localcity = info.getCity ();
			s = info.getState ();
			final String localcountry = info.getCountry ();
			boolean wrote = false;
			if (localcity!=null || s!=null || localcountry!=null) txt.append ("\n    ");
			if (localcity!=null) {
				wrote = true;
				txt.append (localcity);
			}
			if (s!=null) {
				if (wrote) {
					txt.append (", ");
				} else {
					txt.append ("\n    ");
					wrote = true;
				}
				txt.append (s);
			}
			if (localcountry!=null) {
				if (wrote) {
					txt.append (", ");
				} else {
					txt.append ("\n    ");
					wrote = true;
				}
				txt.append (localcountry);
			}
			if (wrote) {
				txt.append ('\n');
			}

			txt.append ("\n").append (GUIResources.getText ("label", "This certificate was issued by:"));
			s = info.getIssuerName ();
			if (s!=null) txt.append ("\n    ").append (s);
			s = info.getIssuerUnit ();
			if (s!=null) txt.append ("\n    ").append (s);
			s = info.getIssuerOrganization ();
			if (s!=null) txt.append ("\n    ").append (s);
			final String city = info.getIssuerCity ();
			s = info.getIssuerState ();
			final String country = info.getIssuerCountry ();
			wrote = false; // reset and reuse
			// Same joining rule as for the subject location, applied to the issuer's city, state
			// and country.
			if (city!=null || s!=null || country!=null) txt.append ("\n    ");
			if (city!=null) {
				wrote = true;
				txt.append (city);
			}
			if (s!=null) {
				if (wrote) {
					txt.append (", ");
				} else {
					txt.append ("\n    ");
					wrote = true;
				}
				txt.append (s);
			}
			if (country!=null) {
				if (wrote) {
					txt.append (", ");
				} else {
					txt.append ("\n    ");
					wrote = true;
				}
				txt.append (country);
			}
			if (wrote) {
				txt.append ('\n');
			}

			// Validity text depends on which bounds exist. With both dates it reads "from {0} to
			// {1}", with only notBefore "after {0}", and with only notAfter "until {1}"; with
			// neither no sentence is added.
			s = info.getNotBeforeDate ();
			final String notAfter = info.getNotAfterDate ();
			String status = null;
			txt.append ('\n');
			if (s!=null) {
				if (notAfter!=null) {
					status = GUIResources.getText ("label", "This certificate is valid from {0} to {1}.");
				} else {
					status = GUIResources.getText ("label", "This certificate is valid after {0}.");
				}
			} else if (notAfter!=null) {
				// Uses index 1 because the argument array always places notBefore, here null, at
				// index 0 and notAfter at index 1.
				status = GUIResources.getText ("label", "This certificate is valid until {1}.");
			}
			if (status!=null) txt.append (MessageFormat.format (status, new Object[] { s, notAfter }));
		} else {
			txt.append (NO_CERTIFICATE);
			txt.append (NO_CSR);
		}

		infopane.setText (new String (txt));
	}

	/**
	 * Modal upload dialog. The constructor builds it and shows it at the end of init, so a single
	 * constructor call in the pane's actionPerformed is all that is needed to open it.
	 */
	private class CertificateDialog
	extends CGenericDialog
	implements ActionListener, KaliEventResponder {

		private final JTextArea certfield = new GenericTextArea (6,50);
		private final JButton
			importbutton = new JButton (GUIResources.getText ("button", "Browse...")),
			cancel = new JButton (GUIResources.getText ("button", "Cancel"));

		/**
		 * Connection used both for the protocol version check on file import and for posting the
		 * certificate data.
		 */
		private IMConnection conn;

		CertificateDialog (final Frame f, final IMConnection connection) {
			super (f, GUIResources.getText ("title", "Upload Certificate"), true);
			init (connection);
		}

		CertificateDialog (final Dialog d, final IMConnection connection) {
			super (d, GUIResources.getText ("title", "Upload Certificate"), true);
			init (connection);
		}

		private void init (final IMConnection imc) {
			conn = imc;

			setModality (DOCUMENT_MODAL);
			setDefaultCloseOperation (DISPOSE_ON_CLOSE);
			setResizable (false);

			final JPanel contentPane = new CGenericPanel (new BorderLayout (0,8));
			setContentPane (contentPane);

			contentPane.setBorder (BorderFactory.createEmptyBorder (12,18,12,18));

			final JLabel label = new JLabel (GUIResources.getText ("label", "Enter Certificate:"));

			label.setLabelFor (certfield);

			contentPane.add (label, BorderLayout.PAGE_START);

			JScrollPane scroller = new GenericScrollPane (certfield, 22, 30);
			contentPane.add (scroller, BorderLayout.CENTER);

			Box p = new Box (BoxLayout.LINE_AXIS);
			p.add (importbutton);
			p.add (Box.createHorizontalStrut (16));

			JButton ok = new JButton (GUIResources.getText ("button", "OK"));
			layoutConfirmationButtons (p, ok, cancel);

			contentPane.add (p, BorderLayout.PAGE_END);

			getRootPane ().setDefaultButton (ok);

			importbutton.addActionListener (this);
			ok.addActionListener (this);
			cancel.addActionListener (this);

			initCancelButton (cancel);
			pack ();
			// Focus goes to the text area so the user can paste a certificate straight away.
			certfield.requestFocusInWindow ();
			WindowPositioner.setLocationRelativeTo (getOwner (), this);

			certfield.setToolTipText (GUIResources.getText ("tooltip", "Paste certificate data here"));
			importbutton.setToolTipText (GUIResources.getText ("tooltip", "Import certificate from file"));

			setVisible (true);
		}

		public void actionPerformed (final ActionEvent evt) {
			final Object src = evt.getSource ();
			if (src==importbutton) {
				final IMJFileDialog fd = WindowManager.getFileDialog (this);
				fd.setTitle (GUIResources.getText ("title", "Import Certificate"));
				fd.setMode (0);
				fd.setVisible (true);
				final String file = fd.getFile ();
				// A null file name means the file chooser was dismissed without a selection.
				if (file==null) return; // was cancelled
				final StringBuilder certbuff = new StringBuilder (1024);
				String status = null, reason = null;
				Reader in = null;
				try {
					final File filepath = new File (fd.getDirectory (), file);
					final Version v = conn.getProtocolVersion ();
					// Files ending in .p12 or .pfx (any case, with at least one character before
					// the dot) take the binary path, but only when the server's protocol version
					// is at least 1.0. All other files are read as text.
					if (file.matches ("(?i).+\\.p(?:12|fx)$") && v!=null && v.compareTo ("1.0")>=0) {
						// binary PKCS#12 file: prepend the file name and password,
						// then base64-encode everything into a text block
						final PasswordDialog pd = new PasswordDialog (this, getContentPane (), file);
						pd.setVisible (true);
						// Cancelling the password prompt abandons the import and leaves the text
						// area untouched.
						if (pd.wasCancelled ()) return;
						final char[] pwdchars = pd.getPassword ();
						// The capacity is only a size hint for the header; the buffer grows if the
						// UTF-8 bytes are longer.
						final ByteArrayOutputStream baos = new ByteArrayOutputStream (file.length ()+pwdchars.length+2);

						OutputStreamWriter isr = null;
						try {
							// The header is the UTF-8 file name and password, each followed by a
							// newline. The SequenceInputStream below puts it in front of the raw
							// file bytes, so a single base64 stream carries "name\npassword\n"
							// followed by the file contents.
							isr = new OutputStreamWriter (baos, "UTF-8");
							isr.write (file);
							isr.write ('\n');
							isr.write (pwdchars);
							isr.write ('\n');
							isr.flush ();
							baos.flush ();
						} finally {
							if (isr!=null) isr.close ();
							baos.close ();
						}

						byte[] bytes = baos.toByteArray ();
						if (bytes==null || bytes.length==0) bytes = new byte[] { (byte)'\n', (byte)'\n' };

						InputStream combined = null;
						final String certdata;
						try {
							combined = new SequenceInputStream (new ByteArrayInputStream (bytes),
									new BufferedInputStream (new FileInputStream (filepath)));
							// The base64 encoder reads the combined stream to its end; the finally
							// block closes it on both success and failure.
							certdata = Base64Util.encode (combined);
						} finally {
							if (combined!=null) combined.close ();
						}

						certbuff.append ("-----BEGIN DALTEREN-----\n");

						final char[] buff = certdata.toCharArray ();
						final int len = buff.length;
						// The base64 text is split into 75-character lines. For 160 characters the
						// loop appends 0–74 and 75–149, each followed by a newline, then stops
						// because 225 is not below 160; the tail 150–159 is appended without a
						// newline. Because the end marker starts with "\n", an exact multiple such
						// as 150 does not leave an empty line.
						final int maxlen = 75;
						int readpos = 0;
						int writepos = readpos+maxlen;
						while (writepos<len) {
							certbuff.append (buff, readpos, maxlen);
							certbuff.append ('\n');
							readpos = writepos;
							writepos+=maxlen;
						}
						if (readpos<len) {
							certbuff.append (buff, readpos, len-readpos);
						}

						certbuff.append ("\n-----END DALTEREN-----\n");
					} else {
						in = new BufferedReader (new FileReader (filepath), 1024);
						final char[] buff = new char[1024];
						int len = in.read (buff, 0, 1024);
						while (len>=0) {
							certbuff.append (buff, 0, len);
							len = in.read (buff, 0, 1024);
						}
					}
					// Converts CRLF and lone CR line endings to LF, so both import paths put
					// uniform text into the field.
					final String certdata = new String (certbuff).replaceAll ("\r\n?", "\n");
					certfield.setText (certdata);
				} catch (IOException ioe) {
					status = GUIResources.getText ("errors", "Unable to read certificate file.");
					reason = GUIResources.getText ("errors", "An error occurred while trying to read {0}.");
					reason = MessageFormat.format (reason, new Object[] { file });
				} catch (Throwable th) {
					CDebug.printStackTrace (th);
					status = GUIResources.getText ("errors", "Unable to load certificate file.");
					reason = GUIResources.getText ("errors", "An error occurred while trying to read {0}.");
					reason = MessageFormat.format (reason, new Object[] { file });
					reason = reason+"\n"+GUIResources.getText ("errors", "More information about this error is available in the Client Debug Log.");
					CDebug.error ("File I/O", status, th);
					return;
				} finally {
					if (in!=null) {
						try {
							in.close ();
						} catch (final IOException ioe) {
							// A failed close replaces any earlier message, so the user sees the
							// close error.
							status = GUIResources.getText ("errors", "Unable to close certificate file.");
							reason = GUIResources.getText ("errors", "An error occurred while trying to close {0}.");
							reason = MessageFormat.format (reason, new Object[] { file });
						}
					}
					// Any read, load or close failure ends in a single beep and one error dialog.
					if (status!=null) {
						getToolkit ().beep ();
						OptionDialogFactory.showMessageDialog (status, reason,
								GUIResources.getText ("errors", "Certificate File Error"), JOptionPane.ERROR_MESSAGE);
					}
				}
			} else if (src==cancel) {
				setVisible (false);
				dispose ();
			} else {
				// Surrounding whitespace is trimmed. Whitespace-only input is refused with a beep,
				// and focus returns to the field instead of posting anything.
				final String data = certfield.getText().trim ();
				if (data.length()==0) {
					getToolkit ().beep ();
					certfield.requestFocus ();
				} else {
					// Wait cursor shows the upload is in progress; handleKaliResponse clears it
					// when the reply arrives.
					setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
					// The text is XML-escaped before it is posted, and this dialog's
					// handleKaliResponse receives the reply.
					conn.setProperty ("security.cert.data", CUtils.escapeXML (data), this);
				}
			}
		}

		/**
		 * Response from "security.cert.data".
		 */
		public void handleKaliResponse (final KaliResponse evt) {
			setCursor (null);

			final int response = evt.getResponseCode ();
			final boolean okresponse = response==KaliResponse.OK;
			if (!okresponse) {
				String title = GUIResources.getText ("errors", "Certificate Error");

				// UNDEFINED and UNIMPLEMENTED only change the title, and UNAUTHORIZED and
				// BAD_PARAMETER keep it. Any other code goes to KaliDebug and returns without the
				// dialog below.
				switch (response) {
				case KaliResponse.UNDEFINED:
				case KaliResponse.UNIMPLEMENTED:
					title = GUIResources.getText ("errors", "Unimplemented Feature");
					break;
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.BAD_PARAMETER:
					break;
				default:
					KaliDebug.handleError (evt);
					return;
				}

				OptionDialogFactory.showMessageDialogLater (this,
						GUIResources.getText ("errors", "Unable to upload certificate."),
						(String)evt.getValue (), title, JOptionPane.ERROR_MESSAGE);
			} else {
				// Clearing initialized lets refresh run again, so the pane requests the new
				// certificate info before this dialog closes.
				CertificatePane.this.initialized = false;
				CertificatePane.this.refresh ();
				setVisible (false);
				dispose ();
			}
		}
	}

	/**
	 * Modal prompt for a PKCS#12 file password. The caller checks wasCancelled and then reads
	 * getPassword once the dialog has closed.
	 */
	private static final class PasswordDialog
	extends CGenericDialog
	implements ActionListener {
		private final JPasswordField passfield = new PassivePasswordField (8);
		private final JButton cancel = new JButton (GUIResources.getText ("button", "Cancel"));
		/**
		 * Stays true unless OK was pressed, so closing the window counts as a cancel.
		 */
		private boolean cancelled;

		PasswordDialog (final Dialog d, final Component c, final String file) {
			super (d, GUIResources.getText ("title", "File Password"), true);

			setModality (DOCUMENT_MODAL, true);
			setDefaultCloseOperation (DISPOSE_ON_CLOSE);

			final JPanel cpane = new CGenericPanel (null);
			setContentPane (cpane);
			cpane.setLayout (new BoxLayout (cpane, BoxLayout.PAGE_AXIS));
			cpane.setBorder (BorderFactory.createEmptyBorder (12,18,14,18));

			Box p = new Box (BoxLayout.LINE_AXIS);
			String txt = GUIResources.getText ("errors", "{0} appears to be a PKCS#12 password-protected file.");
			JLabel l = new JLabel (MessageFormat.format (txt, new Object[] { file }));
			l.setHorizontalAlignment (JLabel.LEADING);
			p.add (l);
			p.add (Box.createHorizontalGlue ());
			cpane.add (p);
			cpane.add (Box.createVerticalStrut (4));
			p = new Box (BoxLayout.LINE_AXIS);
			l = new JLabel (GUIResources.getText ("label", "Please enter the password to decrypt the file."));
			l.setHorizontalAlignment (JLabel.LEADING);
			p.add (l);
			p.add (Box.createHorizontalGlue ());
			cpane.add (p);
			cpane.add (Box.createVerticalStrut (8));
			p = new Box (BoxLayout.LINE_AXIS);
			final JLabel passlabel = new JLabel (GUIResources.getText ("label", "Password:"));
			passlabel.setLabelFor (passfield);
			p.add (passlabel);
			p.add (Box.createHorizontalStrut (8));
			p.add (Box.createHorizontalGlue ());
			p.add (passfield);
			cpane.add (p);
			cpane.add (Box.createVerticalStrut (18));
			p = new Box (BoxLayout.LINE_AXIS);
			final JButton ok = new JButton (GUIResources.getText ("button", "OK"));
			layoutConfirmationButtons (p, ok, cancel);
			cpane.add (p);

			getRootPane ().setDefaultButton (ok);

			setResizable (false);
			pack ();
			// Positioned relative to the window holding the given component, not to the owner
			// passed to super.
			WindowPositioner.setLocationRelativeTo (SwingUtilities.windowForComponent (c), this);

			ok.addActionListener (this);
			cancel.addActionListener (this);

			initCancelButton (cancel);

			passfield.requestFocusInWindow ();
		}

		/**
		 * setVisible(true) reaches this override through AWT's show path, so cancelled is preset
		 * to true each time the dialog opens; only the OK button clears it.
		 */
		@Deprecated
		public void show () {
			cancelled = true;
			super.show ();
		}

		public void actionPerformed (final ActionEvent evt) {
			// Any button other than Cancel, in practice OK or the default button, counts as
			// confirmation before the dialog closes.
			cancelled = evt.getSource ()==cancel;

			setVisible (false);
			dispose ();
		}

		public boolean wasCancelled () {
			return cancelled;
		}

		public char[] getPassword () {
			return passfield.getPassword ();
		}
	}
}
