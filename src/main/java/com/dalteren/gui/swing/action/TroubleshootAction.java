/*
 * Runs a troubleshooting session in which the action opens a non-modal dialog whose constructor
 * creates a dated log directory, writes a system profile there, starts a file logger and points
 * System.out and System.err at files inside it. The dialog becomes visible only if that directory
 * was created, and its Insert Note button passes non-blank user notes to
 * AppendToDebugLogAction.append. Done restores the streams, zips the directory, shows where to
 * send the archive and deletes the directory once zipping succeeds, while Cancel restores the
 * streams and deletes it without zipping. The action keeps the dialog through a weak static
 * reference, so invoking it while a dialog is visible brings that dialog forward instead of
 * starting a second session.
 */
package com.dalteren.gui.swing.action;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.action.URLHandler;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.util.logging.FileLogger;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class TroubleshootAction extends AbstractAction
{
	/**
	 * Static, so it is shared by every instance of the action, and weak, so a disposed dialog can
	 * still be collected; null means no session is recorded.
	 */
	private static Reference<Window> dialog;

	public
	TroubleshootAction() {
		super("troubleshoot");
	}

	/**
	 * Invoked when an action occurs.
	 */
	public void
	actionPerformed(ActionEvent evt) {
		// A collected or hidden dialog means its session is over, so the reference is dropped and
		// a new session starts; a visible one is brought forward and the method returns without
		// redirecting the streams again.
		if(dialog != null) {
			Window w = dialog.get();
			if(w == null || !w.isVisible()) {
				dialog.clear();
				dialog = null;
			}
			else if(w.isVisible()) {
				w.toFront();
				return;
			}
		}
		Window w = new TroubleshootDialog();
		// The constructor shows the dialog only after a log directory was created, so when that
		// fails nothing is stored and the next invocation tries again.
		if(w.isShowing())
			dialog = new WeakReference<Window>(w);
	}

	private static class TroubleshootDialog extends CGenericDialog
		implements ActionListener, HyperlinkListener
	{
		private final JButton insertButton = new JButton(GUIResources.getText("button", "Insert Note..."));
		private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

		/**
		 * Captured when the dialog is built, before startDebugging replaces them, so stopDebugging
		 * can put back the streams that were current when the session began.
		 */
		private final PrintStream oldOut = System.out;
		private final PrintStream oldErr = System.err;

		/**
		 * Holds the created directory, or null when startDebugging threw; with null, stopDebugging
		 * does nothing and the dialog is never made visible.
		 */
		private final File bug_directory;
		private FileLogger logger;

		public
		TroubleshootDialog() {
			super((Frame)null, GUIResources.getText("title", "Troubleshooting Mode"), false);
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

			JPanel contentPane = new CGenericPanel(null);
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
			contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			Container pane = new Box(BoxLayout.LINE_AXIS);
			JLabel pathLabel = new JLabel();
			pathLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
			Font f = pathLabel.getFont();
			pathLabel.setFont(f.deriveFont(Font.BOLD));
			pane.add(pathLabel);
			pane.add(Box.createHorizontalGlue());
			contentPane.add(pane);
			contentPane.add(Box.createVerticalStrut(10));

			pane = new Box(BoxLayout.LINE_AXIS);
			pane.add(Box.createHorizontalGlue());
			pane.add(insertButton);
			contentPane.add(pane);
			contentPane.add(Box.createVerticalStrut(10));

			Box buttonPane = new Box(BoxLayout.LINE_AXIS);
			buttonPane.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));

			final JButton ok = new JButton(GUIResources.getText("button", "Done"));

			layoutConfirmationButtons(buttonPane, ok, cancel);

			contentPane.add(buttonPane);

			setContentPane(contentPane);

			getRootPane().setDefaultButton(ok);

			pack();

			ok.addActionListener(this);
			cancel.addActionListener(this);
			insertButton.addActionListener(this);

			initCancelButton(cancel);

			WindowPositioner.setLocationRelativeTo(getParent(), this);

			// The log directory is created only after layout and positioning; its path is known
			// only afterwards, so the dialog is packed again once the label text is set.
			setAlwaysOnTop(true);
			File dir = null;
			try {
				dir = startDebugging();
			}
			catch(IOException ioerr) {
				OptionDialogFactory.showMessageDialog(
					JOptionPane.getRootFrame(),
					GUIResources.getText("errors", "Unable to start troubleshooting."),
					GUIResources.getText("errors", "An error occured when attempting to log debugging information to disk."),
					GUIResources.getText("errors", "IO Error"),
					JOptionPane.ERROR_MESSAGE);
				CDebug.printStackTrace(ioerr);
			}
			finally {
				// Assigning in finally gives the final field exactly one value on both the success
				// path and the IOException path.
				bug_directory = dir;
			}
			if(bug_directory != null) {
				String txt = GUIResources.getText("label", "Logging to {0}.");
				pathLabel.setText(MessageFormat.format(txt, bug_directory.getPath()));
				pack();
				setVisible(true);
			}
		}

		/* ----------------------------------------------------- */
		/* ActionListener interface                              */
		/* ----------------------------------------------------- */

		/**
		 *  Invoked when an action event occurs.
		 */
		public void
		actionPerformed(ActionEvent evt) {
			Object source = evt.getSource();
			// The prompt is prefilled with a separator line holding a %DATE% token; cancelling
			// returns null and a blank entry is dropped, so only trimmed, non-empty text is
			// appended, tagged "Info".
			if(source == insertButton) {
				Object value = JOptionPane.showInputDialog(
							       this, GUIResources.getText("label", "Insert note:"),
							       GUIResources.getText("title", "User Note"),
							       JOptionPane.QUESTION_MESSAGE, null, null, "-------- %DATE% --------");
				if(value != null) {
					String text = value.toString().trim();
					if(text.length() > 0) {
						AppendToDebugLogAction.append(text, "Info");
					}
				}
			}
			else {

				// Every button other than Insert Note ends the session, and the streams are
				// restored and closed before zipping so the log files are complete when archived.
				stopDebugging();

				if(source != cancel) {
					try {
						// The directory's parent path is passed as the second argument; the
						// directory itself is deleted only after the thank-you message has been
						// closed.
						File f = CUtils.zipDirectory(bug_directory, bug_directory.getParent());
						// The imremote.support system property overrides the built-in support
						// address.
						String email = System.getProperty("imremote.support", "helpdesk@vendor.example");
						IMMLPane message = new IMMLPane(true);
						message.setOpaque(false);
						String line1 = GUIResources.getText("errors", "Please send {0} to {1}.");
						// The archive path is escaped for IMML so characters in it aren't read as
						// markup, and the address is wrapped as a mailto link.
						line1 = MessageFormat.format(line1, IMDocument.escapeIMML(f.toString()),
									     "\\PU2=mailto:" + email + "\\" + email + "\\PB0\\");
						message.setText("\\GB++\\" + line1 + "\\--P0\\\n" +
								GUIResources.getText("errors", "If applicable, please include the bug number at the beginning of the subject as [" +
										     "<bug#>] or reply to the email from Dalteren Support."));
						message.setSize(message.wrapToWidth(400));
						Border border = message.getBorder();
						Insets insets;
						// Keeps the existing border's insets and adds 4 pixels on the right,
						// replacing the border with an empty one; with no border only that 4-pixel
						// right margin is used.
						if (border != null) {
							insets = border.getBorderInsets(message);
							insets.right += 4;
						} else {
							insets = new Insets(0, 0, 0, 4);
						}
						message.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
						// The listener is attached only while the message dialog is open, so
						// clicks on the mailto link reach hyperlinkUpdate just during that time.
						message.addHyperlinkListener(this);
						OptionDialogFactory.showMessageDialog(
							this,
							message,
							GUIResources.getText("title", "Thank You"),
							JOptionPane.INFORMATION_MESSAGE);
						message.removeHyperlinkListener(this);
						// Reached only when zipping succeeded; if it throws, a warning is shown
						// and the directory stays on disk.
						delete(bug_directory);
					}
					catch(IOException ioerr) {
						OptionDialogFactory.showMessageDialog(
							this,
							GUIResources.getText("errors", "Unable to ZIP troubleshooting info."),
							GUIResources.getText("errors", "An error occured when attempting to archive the debugging info."),
							GUIResources.getText("errors", "IO Error"),
							JOptionPane.WARNING_MESSAGE);
					}
				}
				else {
					delete(bug_directory);
				}

				// Both Done and Cancel end here, including after a zip error; once the dialog is
				// hidden, the action's next invocation starts a fresh session.
				setVisible(false);
				dispose();
			}
		}

		/**
		 * Called whenever an event occurs of interest to hyperlink listeners.
		 */
		public void
		hyperlinkUpdate(HyperlinkEvent e) {
			// Entering and leaving a link only change the cursor on the message pane; every other
			// event type, such as activation, is handed to the shared URLHandler.
			HyperlinkEvent.EventType type = e.getEventType();
			Component message = (Component)e.getSource();
			if(type == HyperlinkEvent.EventType.ENTERED) {
				message.setCursor(GraphicsUtilities.LINK_CURSOR);
			}
			else if(type == HyperlinkEvent.EventType.EXITED) {
				message.setCursor(null);
			}
			else {
				URLHandler.getHandler().hyperlinkUpdate(e);
			}
		}

		/**
		 * Tries three base directories in order: user.dir, then user.home, then the directory this
		 * class was loaded from; in each, the name from getBugDirName gets a numeric suffix. It
		 * then writes system_env.txt, starts the logger on debug_log.txt, and redirects the
		 * standard streams to stdout.txt and stderr.txt.
		 */
		private File
		startDebugging() throws IOException {
			String bugfile = getBugDirName();
			int num = 0;
			File f = null;
			try
			{
				// While num is non-negative, num++ >= 0 holds, so the condition only skips names
				// that exist: if <name>0 and <name>1 exist, <name>2 is used; num is not reset, so
				// later bases continue from the last suffix tried.
				do {
					f = new File(System.getProperty("user.dir"), bugfile+num);
				} while(f.exists() && num++ >= 0);
				// A directory that can't be created or written is turned into a
				// FileNotFoundException, which the catch below treats as the signal to try the
				// next base.
				if(!f.mkdir() || !f.exists() || !f.canWrite()) {
					throw new FileNotFoundException("Unable to write "+f);
				}
			}
			catch(IOException err) {
				try
				{
					do {
						f = new File(System.getProperty("user.home"), bugfile+num);
					} while(f.exists() && num++ >= 0);
					if(!f.mkdir() || !f.exists() || !f.canWrite()) {
						throw new FileNotFoundException("Unable to write "+f);
					}
				}
				catch(IOException err2) {
					f = null;
					// For a class loaded from a jar the URL file looks like
					// file:/opt/app/lib/app.jar!/com/..., so index lands on the '/' before app.jar
					// and the base becomes /opt/app/lib/; outside a jar no "!/" is found, index is
					// negative and the second error is rethrown.
					URL url = getClass().getResource("TroubleshootAction.class");
					if(url == null)
						throw err2;
					String pwd = CUtils.unescapeURL(url.getFile());
					int index = pwd.lastIndexOf("!/");
					index = pwd.lastIndexOf("/", index);
					if(index < 0) {
						throw err2;
					}
					int start = 0;
					if(pwd.startsWith("file:", 0)) {
						start = "file:".length();
					}
					// Inside a bundle such as /Apps/X.app/Contents/Resources/Java/x.jar, index
					// moves to the '/' before X.app, so the directory is created beside the bundle
					// in /Apps/.
					if(CUtils.isMac) {
						int app = pwd.lastIndexOf("/Contents/Resources/Java/", index);
						if(app >= 0) {
							index = pwd.lastIndexOf("/", app - 1);
						}
					}
					pwd = pwd.substring(start, index+1)+bugfile;
					do {
						f = new File(pwd+num);
					} while(f.exists() && num++ >= 0);
					if(!f.mkdir() || !f.exists() || !f.canWrite()) {
						throw new FileNotFoundException("Unable to write "+f);
					}
				}
			}
			File logfile = new File(f, "system_env.txt");
			// createNewFile returns false for an existing file, so exists() accepts a reused one;
			// a file that can't be written is skipped without failing the start.
			if((logfile.createNewFile() || logfile.exists()) && logfile.canWrite()) {
				PrintWriter envWriter = new PrintWriter(new BufferedWriter(new FileWriter(logfile)));
				envWriter.println(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date()));
				CDebug.printSystemProfile(envWriter);
				envWriter.flush();
				envWriter.close();
			}
			logfile = new File(f, "debug_log.txt");
			if((logfile.createNewFile() || logfile.exists()) && logfile.canWrite()) {
				// The logger is created at most once per dialog and started on every call that
				// reaches this point.
				if(logger == null) {
					logger = CDebug.createFileLogger(logfile);
				}
				logger.start();
			}
			logfile = new File(f, "stdout.txt");
			if((logfile.createNewFile() || logfile.exists()) && logfile.canWrite()) {
				// Auto-flush sends each println to the file at once, and the replacement affects
				// the whole JVM until stopDebugging puts the saved stream back.
				PrintStream ps = new PrintStream(new FileOutputStream(logfile), true);
				System.setOut(ps);
			}
			logfile = new File(f, "stderr.txt");
			if((logfile.createNewFile() || logfile.exists()) && logfile.canWrite()) {
				PrintStream ps = new PrintStream(new FileOutputStream(logfile), true);
				System.setErr(ps);
			}
			return f;
		}

		private void
		stopDebugging() {
			// Restores the saved streams before closing the current ones, so nothing writes to a
			// closed stream; when out and err are the same object it is closed only once.
			if(bug_directory != null) {
				PrintStream out = System.out;
				PrintStream err = System.err;
				System.setErr(oldErr);
				System.setOut(oldOut);
				out.flush();
				out.close();
				if(out != err) {
					err.flush();
					err.close();
				}
				if(logger != null) {
					logger.stop();
				}
			}
		}

		/**
		 * Depth-first recursive delete: contents go first because File.delete removes only empty
		 * directories; listFiles returns null for a plain file, which is then deleted directly.
		 * Delete results are ignored.
		 */
		private static void
		delete(final File dir) {
			File[] files = dir.listFiles();
			if(files != null) {
				for(File f : files) {
					if(f.isDirectory())
						delete(f);
					else
						f.delete();
				}
			}
			dir.delete();
		}

		/**
		 * Builds "Bug_" followed by the year, a two-digit month and a two-digit day;
		 * Calendar.MONTH is zero-based, hence the +1, so month index 2 with day 5 gives "0305".
		 */
		private static String
		getBugDirName() {
			Calendar today = Calendar.getInstance();
			StringBuilder str = new StringBuilder(16);
			str.append("Bug_");
			str.append(today.get(Calendar.YEAR));
			int n = today.get(Calendar.MONTH)+1;
			if(n < 10) {
				str.append('0');
			}
			str.append(n);
			n = today.get(Calendar.DAY_OF_MONTH);
			if(n < 10) {
				str.append('0');
			}
			str.append(n);
			return new String(str);
		}
	}
}

// vim:noet:sw=4
