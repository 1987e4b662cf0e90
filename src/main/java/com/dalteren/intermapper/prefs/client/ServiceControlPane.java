package com.dalteren.intermapper.prefs.client;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.prefs.AbstractPreferencePane;
import com.dalteren.util.CGenericResourceBundle;
import com.dalteren.util.ThreadPool;

import java.awt.Cursor;
import java.awt.Font;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.MessageFormat;
import java.util.LinkedList;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class
ServiceControlPane extends ClientPreferencePane
{
	private static final String TITLE;
	private static final String DESCRIPTION;
	private static final String CHECKBOX_LABEL;
	private static final String EXECUTABLE_PATH;

	static {
		// The default for the path is null. A platform without that entry therefore gets "Not
		// supported" and a disabled checkbox.
		final CGenericResourceBundle resources =
			CGenericResourceBundle.getBundle("com/dalteren/resource/serverstatuswidget");
		TITLE = resources.getString("server_status_widget.title", "InterMapper Control Center");
		DESCRIPTION = resources.getString("server_status_widget.description", "The status widget will display the worst status of all devices on the server.  It will also allow you to start or stop the server.");
		CHECKBOX_LABEL = resources.getString("server_status_widget.label", "Toggle server status widget.");
		EXECUTABLE_PATH = resources.getString("server_status_widget.path", null);
	}
	private final LabelPane errorMsg = new LabelPane();
	/**
	 * The checkbox always starts unchecked. Only the --status query turns it on.
	 */
	private final JCheckBox power = new JCheckBox(CHECKBOX_LABEL, false); // Start or stop the server
	private String executableURL;

	public
	ServiceControlPane()
	{
		final JLabel label = AbstractPreferencePane.createHeader(TITLE);
		final LabelPane descriptiveText = new LabelPane(DESCRIPTION);

		errorMsg.setFont(errorMsg.getFont().deriveFont(Font.BOLD));

		setBorder(null);

		final int maxCols = 2;
		int rowIndex = 0;
		final TabularLayout layout = new TabularLayout(this, 4, 6, maxCols);
		setLayout(layout);
		layout.setLeftMargin(10);
		layout.setRightMargin(15);
		layout.setTopMargin(10);

		layout.addComponent(rowIndex, label, maxCols);
		++rowIndex;

		layout.addEmptyCellAt(rowIndex, 0);
		layout.addComponentAt(rowIndex, 1, descriptiveText, 1);
		++rowIndex;

		layout.addComponentAt(rowIndex, 1, power, 1);
		++rowIndex;

		layout.addComponentAt(rowIndex, 1, errorMsg, 1);
		++rowIndex;

		// errorMsg will get correct value during refresh
		errorMsg.setVisible(true);

		layout.setColumnWidthFitText(0, 0);

		power.setToolTipText(GUIResources.getText("tooltip", "Select to display, clear to disable"));

		// Initialize!
		refresh();
	}

	/**
	 * Get state and initialize the GUI appropriately.
	 * Find the IMCC executable, show any error and,
	 * if it was found, query its state for the checkbox.
	**/
	@Override
	public void
	refresh()
	{
		final String[] vars = findExecutable();
		final String error = vars[1];
		// vars[0] is the path and vars[1] is the error. The path can be non-null even when an
		// error is set.
		errorMsg.setText(error);
		power.setEnabled(error == null);
		errorMsg.setVisible(true);
		executableURL = vars[0];
		if (error == null) {
			initPowerState();
		}
	}

	/**
	 * Starts or stops the server according to the checkbox.
	**/
	@Override
	public void
	applyChanges()
	{
		// This returns before the child process finishes. The handler restores the cursor later.
		if (executableURL != null && power.isEnabled()) {
			if (power.isSelected()) {
				runExecutable("--start", new DefaultIMCCExitHandler(this));
			} else {
				runExecutable("--stop", new DefaultIMCCExitHandler(this));
			}
		}
	}

	@Override
	public String
	getName()
	{
		return "Service";
	}

	private void
	initPowerState()
	{
		if (executableURL != null) {
			runExecutable("--status", new IMCCStatusHandler(this));
		} else {
			//indicate off because we couldn't find executable
			power.setSelected(false);
		}
	}

	private interface IMCCExitStatusHandler
	{
		/**
		 * This is called on the runner's daemon thread, not the event thread.
		 */
		void setIMCCStatus(final int exitCode);
	}

	private static class
	DefaultIMCCExitHandler implements IMCCExitStatusHandler
	{
		protected final ServiceControlPane controlPane;

		public
		DefaultIMCCExitHandler(final ServiceControlPane pane) {
			controlPane = pane;
		}

		@Override
		public void
		setIMCCStatus(final int exitCode)
		{
			// Every handler passed to runExecutable must reach this method, or the wait cursor set
			// there stays on.
			controlPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}

	private static class
	IMCCStatusHandler extends DefaultIMCCExitHandler
	{
		public
		IMCCStatusHandler(final ServiceControlPane pane)
		{
			super(pane);
		}

		@Override
		public void
		setIMCCStatus(final int exitCode)
		{
			// The checkbox is checked only when --status exits with 0.
			controlPane.power.setSelected(controlPane.executableURL != null && exitCode == 0);
			super.setIMCCStatus(exitCode);
		}
	}

	private void
	runExecutable(final String parameter, final IMCCExitStatusHandler exitHandler)
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		ThreadPool.runDaemon(new ExecutableRunner(executableURL, parameter, exitHandler),
							 executableURL + " " + parameter);
	}

	private static class
	ExecutableRunner implements Runnable
	{
		private final String executableURL;
		private final String parameter;
		private final IMCCExitStatusHandler exitHandler;

		ExecutableRunner(final String executable, final String param, final IMCCExitStatusHandler exiter)
		{
			executableURL = executable;
			exitHandler = exiter;
			if (CUtils.isWindows) {
				if (param == null || param.isEmpty()) {
					parameter = "-verb RunAs";
				} else {
					// The prefix and the option travel as one array element, for example "-verb
					// RunAs --start".
					parameter = "-verb RunAs " + param;
				}
			} else {
				parameter = param;
			}
		}

		@Override
		public void
		run()
		{
			CDebug.info("IMCC", "Executing '" + executableURL + "' : '" + parameter + "'.");
			// The handler always runs. It gets -1 when the process could not start or the wait was
			// interrupted.
			int exitCode = -1;
			try {
				Process childProcess =
					Runtime.getRuntime().exec(new String[]{ executableURL, parameter });
				// This blocks the daemon thread until the child exits.
				childProcess.waitFor();
				// exitValue is only called after the process has terminated
				exitCode = childProcess.exitValue();

			} catch (final IOException ioerr) {
				CDebug.info("IMCC", "Unable to run '" + executableURL + "' : '" + parameter + "'.", ioerr);

			} catch (final InterruptedException e) {
				// return immediately and allow finally clause to run

			} catch (final IllegalThreadStateException e) {
				// ignored; the handler still gets the current exit code
			} finally {
				// A handler that raises a dialog might take
				// considerable time to return.
				if (exitHandler != null) {
					exitHandler.setIMCCStatus(exitCode);
				}
			}
		}
	}

	/**
	 * Find the IMCC executable.
	 * Returns its path and an error message; either may be null.
	**/

	public static String[]
	findExecutable()
	{
		File file = null;
		String error = null;
		// Search order: the configured path as given, then the macOS Helpers copy, then the
		// jar-relative location.
		String filename = EXECUTABLE_PATH;

		if (filename != null) {

			file = new File(filename);

			if (!file.exists()) {

				if (CUtils.isMac && EXECUTABLE_PATH.equalsIgnoreCase("InterMapperMenu.app/Contents/MacOS/InterMapperMenu")) {
					filename = "/Applications/InterMapper.app/Contents/Helpers/" + EXECUTABLE_PATH;
					file = new File(filename);
				}
				if (!file.exists()) {
					/*
					 * Now try the directory relative to this class's location...
					 */
					final Class<?> cls = ServiceControlPane.class;
					final String fragment = "ServiceControlPane.class";
					final URL url = cls.getResource(fragment);

					if (url != null) {
						String path = CUtils.unescapeURL(url.getFile());
						// For "file:/opt/im/lib/im.jar!/com/.../ServiceControlPane.class", this
						// finds the slash before "im.jar", which gives "/opt/im/lib/". Outside a
						// jar, both searches return -1 and the relative search is skipped.
						int index = path.lastIndexOf("!/");
						index = path.lastIndexOf("/", index);
						if (index >= 0) {
							file = null;
							int start = 0;
							if (path.startsWith("file:", 0)) start = "file:".length();

							if (CUtils.isMac) {
								// Look in ...Contents/Resources of the enclosing .app bundle
								int app = path.lastIndexOf("/Contents/Resources/Java/",
														   index);
								if (app >= 0) {
									// For "/A/X.app/Contents/Resources/Java/im.jar", this gives
									// "/A/X.app/Contents/Resources/" + filename.
									final int dir = app + "/Contents/Resources/".length();
									final StringBuilder OSXRsrcPath =
										new StringBuilder(dir + filename.length());
									OSXRsrcPath.append((path.substring(start, dir)))
										.append(filename);
									file = new File(new String(OSXRsrcPath));

									if (!file.exists()) {
										// Ask the application bundle for the resource
										final LinkedList<String> pathToExe = new LinkedList<>();

										file = new File(filename);
										while (file != null) {
											// This splits filename into its elements, outermost
											// first. Only the first element is passed to
											// getResource, and the rest are appended afterwards.
											pathToExe.addFirst(file.getName());
											file = file.getParentFile();
										}

										Object fileObj = null;
										// Call com.apple.eio.FileManager.getResource(String)
										// with the first path element
										try {
											// The class is reached by reflection, so a runtime
											// without it only logs a message and leaves file null.
											final Class<?> fileUtilClass = Class.forName("com.apple.eio.FileManager");
											final Method fileLookup =
												fileUtilClass.getMethod("getResource",
																	String.class);
											fileObj = fileLookup.invoke(null, pathToExe.removeFirst());
										} catch (final InvocationTargetException notThere) {
											// FileNotFoundException is expected when
											// the resource is not there.
											if (!(notThere.getTargetException() instanceof FileNotFoundException)) {
												CDebug.info("IMCC",
																"Cannot find IMCC executable.",
																notThere);
											}
										} catch (final Throwable t) {
											CDebug.info("IMCC",
															"Cannot find IMCC executable in .app bundle.",
															t);
										}
										if (fileObj instanceof File) {
											file = (File) fileObj;
										} else if (fileObj != null) {
											file = new File(fileObj.toString());
										}
										if (file != null) {
											// Append the remaining path elements
											while (!pathToExe.isEmpty()) {
												file = new File(file, pathToExe.removeFirst());
											}
										}

										if (file == null || !file.exists()) {
											// Fall back to the directory containing the bundle
											index = path.lastIndexOf("/", app - 1);
										}

									}
								}
							}

							// Only a null file gets the jar-relative path. A candidate built from
							// the bundle is kept as it is.
							if (file == null) {
								// Take part between "file" scheme and last slash and append our target
								path = path.substring(start, index + 1) + filename;
								file = new File(path);
							}
						}
					}
				}

				if (!file.exists()) {
					error = GUIResources.getText("errors", "{0} not found.");
					error = MessageFormat.format(error, filename);
				}
			}
		} else {
			error = GUIResources.getText("errors", "Not supported on this platform.");
		}

		String path;
		if (file != null) {
			path = file.getAbsolutePath();
			// Convert to a URL-style path with forward slashes
			if (File.separatorChar != '/') {
				path = path.replace(File.separatorChar, '/');
			}
			// For example, "C:\IM\imcc.exe" becomes "/C:/IM/imcc.exe", and a directory gets a
			// trailing slash.
			if (!path.startsWith("/")) // C: becomes /C:
			{
				path = "/" + path;
			}
			if (!path.endsWith("/") && file.isDirectory()) {
				path = path + "/";
			}
		} else {
			path = null;
		}
		return new String[]{ path, error };
	}
}
