/*
 * Provides a preferences pane whose checkbox starts, stops and shows the state of a server through
 * an external executable named by a resource bundle. refresh calls findExecutable, which returns a
 * path and an error message as a pair. It then either shows the error and disables the checkbox,
 * or sets the checkbox from a "--status" run. Toggling the checkbox runs "--start" or "--stop" and
 * then reads the status again. findExecutable tries the configured path as given, then next to the
 * jar that holds this class, with extra lookups inside a Mac application bundle.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.util.CGenericResourceBundle;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;

public class ServiceControlPane extends AbstractPreferencePane implements ActionListener {

	private boolean initialized;
	private final LabelPane errorMsg = new LabelPane();
	private final JCheckBox power = new JCheckBox(CHECKBOX_LABEL, false);

	/**
	 * Stays null until refresh finds an executable; actionPerformed and initPowerState check it
	 * before running anything.
	 */
	private String executableURL;

	private static final String DESCRIPTION;
	private static final String CHECKBOX_LABEL;
	private static final String EXECUTABLE_PATH;
	

	static {
		// Each string has a fallback default; the path defaults to null, which findExecutable
		// reports as an unsupported platform.
		CGenericResourceBundle resBundle = CGenericResourceBundle.getBundle("com/dalteren/resource/serverstatuswidget");
		DESCRIPTION     = resBundle.getString("server_status_widget.description",            "The status widget will display the worst status of all devices on the server.  It will also allow you to start or stop the server.");
		CHECKBOX_LABEL  = resBundle.getString("server_status_widget.label",
			"Toggle server status widget.");
		EXECUTABLE_PATH = resBundle.getString("server_status_widget.path",                   null);

	}

	public ServiceControlPane(IMConnection imc) {
		super(null);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(new LabelPane(DESCRIPTION));
		add(Box.createVerticalStrut(12));

		power.setAlignmentX(0.5f);
		add(power);
		add(Box.createVerticalStrut(12));

		errorMsg.setFont(errorMsg.getFont().deriveFont(Font.BOLD));
		add(errorMsg);


		add(Box.createVerticalGlue());


		power.addActionListener(this);

	}

	// <PreferencePane>
	public String getName() {
		return "Service";
	}

	/**
	 * Returns no changes, because every toggle takes effect when it happens.
	 */
	public Map getChanges(boolean errorCheck) {
		return null;
	}
	// </PreferencePane>


	public void refresh() {
		if (!initialized) {
			// info[0] is the executable path (null when none was built) and info[1] the error
			// text, null on success.
			String[] info = findExecutable();
			String errMsg = info[1];

			errorMsg.setText(errMsg);

			// With an error the checkbox is greyed out and the message shown; without one the
			// message is hidden and the real state is read.
			power.setEnabled(errMsg == null);
			errorMsg.setVisible(errMsg != null);
			executableURL = info[0];
			if (errMsg == null) initPowerState();
		}
	}

	public boolean updateImmediately() {
		return true;
	}

	/** Nothing to apply: the checkbox runs the executable at once. */
	public void applyChanges() {
	}


	// <ActionListener>
	public void actionPerformed(ActionEvent evt) {
		if (executableURL != null && evt.getSource() == power) {
			if (power.isSelected())	runExecutable("--start");
			else runExecutable("--stop");
			// Reads the status again rather than trusting the click, so a failed start leaves the
			// box unchecked once "--status" exits non-zero.
			initPowerState();
		}
	}
	// </ActionListener>


	private void initPowerState() {
		power.setSelected(executableURL != null && runExecutable("--status"));
	}

	/**
	 * Blocks the caller, here the event thread, until the process exits, with a wait cursor
	 * meanwhile. It returns true only for exit code 0; an exception leaves it false, and finally
	 * always restores the cursor.
	 */
	private boolean runExecutable(String commandline) {
		boolean result = false;
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			Process process = Runtime.getRuntime().exec(new String[] {
				executableURL,
				commandline,
			});
			process.waitFor();
			result = process.exitValue() == 0;
		} catch (IOException e) {
			CDebug.printStackTrace(e);
		} catch (InterruptedException e) {
		} catch (IllegalThreadStateException e) {
		
		} finally {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		   
		return result;
	}


	public static String[] findExecutable() {
		File executableFile = null;
		String errMsg = null;
		String executablePath = EXECUTABLE_PATH;
		if (executablePath != null) {
			executableFile = new File(executablePath);
			// When the configured path does not exist as given, it is resolved against the
			// location of this class file.
			if (!executableFile.exists()) {
				URL url = ServiceControlPane.class.getResource("ServiceControlPane.class");
				if (url != null) {
					String file = CUtils.unescapeURL(url.getFile());
					// Finds the last '/' before the "!/" jar separator, so slash marks the
					// directory holding the jar; without "!/" the search starts at -1 and slash is
					// -1.
					int slash = file.lastIndexOf("/", file.lastIndexOf("!/"));
					if (slash >= 0) {
						executableFile = null;
						int offset = 0;
						if (file.startsWith("file:", offset)) offset += "file:".length();
						if (CUtils.isMac) {
							int macSlash = file.lastIndexOf("/Contents/Resources/Java/", slash);
							if (macSlash >= 0) {
								// For ".../X.app/Contents/Resources/Java/im.jar!/...", slash moves
								// to just after "Resources/", and the candidate becomes
								// ".../X.app/Contents/Resources/" plus the configured path.
								slash = macSlash + "/Contents/Resources/".length();
								StringBuffer buffer = new StringBuffer(slash + executablePath.length());
								buffer.append(file.substring(offset, slash)).append(executablePath);
								executableFile = new File(new String(buffer));
								if (!executableFile.exists()) {
									// executablePath not in Resources folder.
									LinkedList pathElements = new LinkedList();
									File aFile = new File(executablePath);
									while (aFile != null) {
										pathElements.addFirst(aFile.getName());
										aFile = aFile.getParentFile();
									}
									executableFile = null;
									Object object = null;
									try {
										// The class is picked by CUtils.is1_4 and reached through
										// reflection; its static getResource resolves the first
										// name, and the remaining names are appended below.
										Method method = Class.forName(CUtils.is1_4 ? "com.apple.eio.FileManager" : "com.apple.mrj.MRJFileUtils").getMethod("getResource", new Class[] { String.class });
										object = method.invoke(null, new Object[] { pathElements.removeFirst() });
									} catch (InvocationTargetException e) {
										if (!(e.getTargetException() instanceof FileNotFoundException)) {
											CDebug.printStackTrace(e);
										}
									} catch (Throwable t) {
										CDebug.printStackTrace(t);
									}

									if (object instanceof File)	executableFile = (File)object;
									else if (object != null) executableFile = new File(object.toString());

									if (executableFile != null) {
										while (!pathElements.isEmpty()) {
											executableFile = new File(executableFile, (String)pathElements.removeFirst());
										}
									}

									if (executableFile == null || !executableFile.exists()) {
										// When the lookup gave nothing usable, slash moves back to
										// the '/' before the bundle directory, so the fallback
										// below looks beside the bundle.
										slash = file.lastIndexOf("/", macSlash - 1);
									}
								}
							}
						}

						if (executableFile == null) {
							// Fallback: the directory chosen by slash plus the configured path,
							// e.g. the jar's folder when no bundle layout was found.
							executableFile = new File(new StringBuffer().append(file.substring(offset, slash+1)).append(executablePath).toString());
						}
					}
				}

				if (!executableFile.exists()) errMsg = new StringBuffer().append(executablePath).append(" not found.").toString();
			}

		} else {
			errMsg = "Not supported on this platform.";
		}

		String executableURL = null;
		if (executableFile != null) {
			// Normalises to '/' separators with a leading '/', and adds a trailing '/' for
			// directories, so "C:\x\tool" becomes "/C:/x/tool".
			executableURL = executableFile.getAbsolutePath();
			if (File.separatorChar != '/') executableURL = executableURL.replace(File.separatorChar, '/');
			if (!executableURL.startsWith("/")) executableURL = new StringBuffer().append("/").append(executableURL).toString();
			if (!executableURL.endsWith("/") && executableFile.isDirectory()) executableURL = new StringBuffer().append(executableURL).append("/").toString();
		}
		return new String[] { executableURL, errMsg };
	}
	
	
}
