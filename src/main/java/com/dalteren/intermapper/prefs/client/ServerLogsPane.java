/*
 * Builds the preference pane that sets the line limit for log windows and turns the client debug
 * log on disk on or off, with a chosen directory. The constructor reads the saved limit from
 * CGenericLogFrame, the on/off flag from the user preferences node and the directory from CDebug.
 * It then lays the controls out in a five-column grid and wires the checkbox to the directory
 * button and field. The button opens a chooser that accepts only writable directories, and its
 * result is held in memory. Nothing is stored until applyChanges writes back the limit, the
 * directory and the flag.
 */
package com.dalteren.intermapper.prefs.client;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.CGenericLogFrame;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.prefs.AbstractPreferencePane;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.DefaultFormatter;

/**
 * Specify the number of lines in client log windows.
 * Also specify debugging logging to disk.
**/
public final class
ServerLogsPane extends ClientPreferencePane implements ActionListener
{
	/**
	 * The constructor reads the "logToFile" flag through this node and applyChanges writes it, so
	 * both must use the same path; the node is looked up again on every call.
	 */
	private static final Preferences
	preferencesNode()
	{
		final String path = "com/dalteren";
		return Preferences.userRoot().node(path);
	}

	private final JSpinner logLines;
	private final JCheckBox logToDiskOption;
	private final JButton logDirectoryOpenButton;
	private final JTextField directoryVerify;
	/**
	 * Holds the chosen directory whether or not the checkbox is ticked; the text field shows it
	 * only while ticked. It stays null until the preferences or the chooser supply a value, and
	 * applyChanges skips storing it while null.
	 */
	private String directory = null;

	private static final int MINIMUM_LOG_LINES = 10;
	/**
	 * The spinner has no practical upper bound; only the minimum of 10 lines is enforced.
	 */
	private static final int MAXIMUM_LOG_LINES = Integer.MAX_VALUE;


	/**
	 * Ensure horizontal scrollbar never appears.
	**/
	@Override
	public final boolean
	getScrollableTracksViewportWidth()
	{
		final Container parent = getParent();
		if (parent != null) {
			// The pane stretches to the viewport width only when the parent is wider than the
			// pane's minimum width; otherwise it keeps at least its minimum width.
			return parent.getWidth() > getMinimumSize().width;
		}
		return false;
	}

	/**
	 * Accepts only writable directories.
	 */
	private static class
	WritableDirectoryFilter extends FileFilter
	{
		/**
		 * Used as the chooser's only filter and again as the final check in approveSelection and
		 * actionPerformed, so a selection must pass it in all three places.
		 */
		@Override
		public boolean
		accept(final File f)
		{
			// Exclude "." and ".."
			return (!f.getName().equals(".") && !f.getName().equals(".."))
					&& f.isDirectory()
					&& f.canWrite();
		}

		@Override
		public String
		getDescription()
		{
			return GUIResources.getText("label", "Writable Directories");
		}
	}

	/**
	 * This is a subclass of JFileChooser which will only
	 * return writable directories.
	**/
	@SuppressWarnings("serial")
	private static final class
	WritableDirectoryChooser extends JFileChooser
	{
		private static final String RDONLY_KEY = "FileChooser.readOnly";
		/**
		 * Static and shared by all choosers: save sets it and restore reads it.
		 */
		static Boolean previous;

		/*
		 * Forces the read-only chooser setting while the chooser is
		 * constructed; restore() puts the previous value back.
		 */
		private static String
		save(final String dir)
		{
			previous = UIManager.getBoolean(RDONLY_KEY);
			if (previous != null) UIManager.put(RDONLY_KEY, Boolean.TRUE);
			return dir;
		}

		private void
		restore()
		{
			if (previous != null) UIManager.put(RDONLY_KEY, previous);
		}

		private
		WritableDirectoryChooser(final String title, final String directory)
		{
			// Calling save inside the super() argument is the only way to run code before the
			// JFileChooser constructor reads the UI defaults; restore runs immediately afterwards.
			super(save(directory));
			restore();

			// Windows - directories only
			// Others  - files and directories
			final int mode = (CUtils.isWindows
							  ? JFileChooser.DIRECTORIES_ONLY
							  : JFileChooser.FILES_AND_DIRECTORIES);
			setFileSelectionMode(mode);
			setApproveButtonText(GUIResources.getText("button", "Choose"));
			final String tooltip = GUIResources.getText("tooltip", "Choose selected directory");
			setApproveButtonToolTipText(tooltip);

			// A null or blank title leaves the chooser's default dialog title in place.
			if (!(  title == null || title.isBlank()))
			{
				setDialogTitle(title);
			}

			// Removing the accept-all filter leaves the writable-directory filter as the only
			// choice.
			setAcceptAllFileFilterUsed(false);
			addChoosableFileFilter(new WritableDirectoryFilter());
		}

		/**
		 * This rechecks the selection because the chooser, outside Windows, also lets files be
		 * picked; a failing choice beeps and keeps the dialog open.
		 */
		@Override
		public void
		approveSelection()
		{
			final File file = getSelectedFile();
			if (new WritableDirectoryFilter().accept(file)) {
				super.approveSelection();
			} else {
				Toolkit.getDefaultToolkit().beep();
			}
		}
	}

	public
	ServerLogsPane()
	{
		// The spinner starts at the minimum of 10 with a step of 10; the saved limit replaces that
		// value further down.
		logLines = new JSpinner(new SpinnerNumberModel(MINIMUM_LOG_LINES,
														MINIMUM_LOG_LINES,
														MAXIMUM_LOG_LINES,
														10));
		logToDiskOption = new JCheckBox(GUIResources.getText("button", "Store Client Debug Log on disk"));
		logDirectoryOpenButton = new JButton(GUIResources.getText("button", "Specify log directory..."));

		final JLabel subheading = AbstractPreferencePane.createHeader(GUIResources.getText("label", "Log Line Count"));
		final JLabel subheading2 = AbstractPreferencePane.createHeader(GUIResources.getText("title", "Client Debug Log"));

		final LabelPane descriptiveText = new LabelPane(GUIResources.getText("label", "To reduce memory overhead, a limit may be placed on the lines of text contained within log windows."));
		final JLabel label = new JLabel(GUIResources.getText("label", "Maximum number of lines in log windows:"));
		label.setLabelFor(logLines);

		final LabelPane descriptiveText2 = new LabelPane(GUIResources.getText("label", "The Client Debug Log may be saved to a file on disk."));
		// Show the directory only when logging to disk is enabled
		directory = CDebug.getLogDirectoryFromPrefs();
		// When the flag is false, the field starts empty even if a directory is stored.
		final boolean logToDiskValue = preferencesNode().getBoolean("logToFile", false);
		directoryVerify = new JTextField(logToDiskValue ? directory : "");
		directoryVerify.setEditable(false);
		// Ticking the box enables the button and field and shows the remembered directory;
		// unticking disables them and clears the text without forgetting the directory.
		logToDiskOption.addActionListener(
			e -> {
				logDirectoryOpenButton.setEnabled(logToDiskOption.isSelected());
				directoryVerify.setEnabled(logToDiskOption.isSelected());
				// Modify the text field to our virtual directory according to state ...
				updateDirectoryField(logToDiskOption.isSelected() ? directory : null);
			});

		setBorder(null);

		final int maxColn = 5;
		int rowIndex = 0;
		final TabularLayout tbLayout = new TabularLayout(this, 4, 6, maxColn);
		setLayout(tbLayout);
		tbLayout.setLeftMargin(10);
		tbLayout.setRightMargin(15);
		tbLayout.setTopMargin(10);

		// Headers span all five columns, while the body rows are indented by empty cells in
		// columns 0 and 1.
		tbLayout.addComponent(rowIndex, subheading, maxColn);
		++rowIndex;

		tbLayout.addEmptyCellAt(rowIndex, 0);
		tbLayout.addComponentAt(rowIndex, 1, descriptiveText, 4);
		++rowIndex;

		tbLayout.addEmptyCellAt(rowIndex, 1);
		tbLayout.addComponentAt(rowIndex, 2, label);
		tbLayout.addComponentAt(rowIndex, 3, logLines);
		++rowIndex;

		tbLayout.addSpaceRow(8);
		// The index is advanced for the spacer row so later rows keep their positions.
		++rowIndex;

		tbLayout.addComponent(rowIndex, subheading2, maxColn);
		++rowIndex;

		tbLayout.addEmptyCellAt(rowIndex, 0);
		tbLayout.addComponentAt(rowIndex, 1, descriptiveText2, 4);
		++rowIndex;

		tbLayout.addEmptyCellAt(rowIndex, 1);
		tbLayout.addComponentAt(rowIndex, 2, logToDiskOption);
		++rowIndex;
		tbLayout.addComponentAt(rowIndex, 2, logDirectoryOpenButton);
		tbLayout.addComponentAt(rowIndex, 3, directoryVerify, 2);

		// Column 3 is sized from this sample text measured in the spinner's font, so the spinner
		// has room for about six digits.
		final int spinerWidth = GraphicsUtilities.getTextWidth("999999WWW",
														       logLines.getFont());

		tbLayout.setColumnWidthFitText(0, 0);
		tbLayout.setColumnWidthFitText(1, 0);
		tbLayout.setColumnWidthFitText(2, 0);
		tbLayout.setColumnWidth(3, spinerWidth, true);

		logLines.setValue(Integer.valueOf(CGenericLogFrame.getGlobalLineLimit()));

		final JComponent editor = logLines.getEditor();
		// A four-column editor that rejects invalid edits keeps non-numeric text out of the
		// spinner field.
		if (editor instanceof JSpinner.DefaultEditor) {
			final JFormattedTextField textField = ((JSpinner.DefaultEditor) editor).getTextField();
			textField.setColumns(4);
			final JFormattedTextField.AbstractFormatter formatter = textField.getFormatter();
			if (formatter instanceof DefaultFormatter) {
				((DefaultFormatter) formatter).setAllowsInvalid(false);
			}
		}

		// setSelected fires no action event, so the checkbox listener does not run here; the
		// button's enabled state is therefore set by hand just below.
		logToDiskOption.setSelected(logToDiskValue);

		logLines.setToolTipText(GUIResources.getText("tooltip", "Set maximum number of lines"));
		logToDiskOption.setToolTipText(GUIResources.getText("tooltip", "Select to save the Client Debug Log to disk"));

		logDirectoryOpenButton.setEnabled(logToDiskOption.isSelected());
		logDirectoryOpenButton.addActionListener(this);
	}

	@Override
	public final void
	applyChanges()
	{
		// The spinner model yields a Number, which is narrowed to int for the global limit.
		CGenericLogFrame.setGlobalLineLimit(((Number) logLines.getValue()).intValue());

		final boolean nowLoggingToDisk = logToDiskOption.isSelected();
		// The directory is written before logging is switched, so it is already stored when
		// setLoggingToDisk runs.
		if (directory != null) CDebug.putLogDirectoryToPrefs(directory);
		CDebug.setLoggingToDisk(nowLoggingToDisk);
		// Store our on/off flag
		preferencesNode().putBoolean("logToFile", nowLoggingToDisk);
	}

	@Override
	public final String
	getName()
	{
		return "serverlogs";
	}

	/**
	 * Shows the path and sets the field's width to the path length, with a floor of 10 columns.
	 * For example, a 25-character path gives 25 columns, while null or empty text gives 10.
	 */
	private void
	updateDirectoryField(final String dir)
	{
		final int minimumWidth = 10;
		int newColumns;
		final int oldColumns = directoryVerify.getColumns();
		if ((dir == null || dir.isEmpty())) {
			directoryVerify.setText("");
			newColumns = minimumWidth;
		} else {
			final int len = dir.length();
			directoryVerify.setText(dir);
			newColumns = len > minimumWidth ? len : minimumWidth;
		}
		// The window is relaid out only when the column count changes; the repaint is queued so
		// that it runs after revalidation.
		if (oldColumns != newColumns) {
			final Window window = SwingUtilities.windowForComponent(directoryVerify);
			directoryVerify.setColumns(newColumns);
			window.revalidate();
			SwingUtilities.invokeLater(() -> window.repaint());
		}
	}

	/**
	 * Handles directory change button events.
	**/
	@Override
	public final void
	actionPerformed(final ActionEvent e)
	{
		final Object src = e.getSource();
		// Only the directory button is handled; other event sources are ignored.
		if (src == logDirectoryOpenButton) {
			if (logToDiskOption.isSelected()) { // Ignore if switch turned off
				final JFileChooser logDirectoryChooser =
					new WritableDirectoryChooser(GUIResources.getText("title", "Choose Log File Directory"),
												  directory);
				final int result = logDirectoryChooser.showOpenDialog(ServerLogsPane.this);
				if (result == JFileChooser.APPROVE_OPTION) {
					final File file = logDirectoryChooser.getSelectedFile();
					// The chosen file is filtered once more before it replaces the remembered
					// directory, so a rejected choice leaves the old directory and field
					// unchanged.
					if (new WritableDirectoryFilter().accept(file)) {
						directory = file.toString();
						updateDirectoryField(directory);
					}
				}
			}
		}
	}
}
