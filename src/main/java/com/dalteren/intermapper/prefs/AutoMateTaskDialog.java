/*
 * Shows a modal dialog for editing one AutoMate task. It first fills its labels from the task it
 * is given, then asks the connection for the server's task list. When that response arrives, the
 * listener replaces the task with the list entry whose key matches and refreshes the controls on
 * the event thread. The user can pick another task through AutoMateTaskSelectionDialog, choose to
 * run by path or by ID, and enter a password. OK sends the shown values to connection.editTask
 * under the task's key; either button hides and disposes the dialog, which also drops the
 * connection reference.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.AutoMateConfTaskParser;
import com.dalteren.intermapper.xml.PrefListParser;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

/**
 * A dialog that configures an AutoMate task.
 *
 */
public class AutoMateTaskDialog extends CGenericDialog implements ActionListener {
	protected final JButton ok = new JButton(GUIResources.getText("button" , "OK"));
	protected final JButton cancel = new JButton(GUIResources.getText("button" , "Cancel"));
	protected final JButton selectTask = new JButton(GUIResources.getText("button" , "Select Task"));
	/**
	 * Index 0 means run by path and index 1 means run by ID; the rest of the class reads
	 * byButtons[1].isSelected() as the by-ID flag.
	 */
	protected final JRadioButton byButtons[] = {
		new JRadioButton(GUIResources.getText("button" , "Path")),
		new JRadioButton(GUIResources.getText("button" , "ID"))
	};
	protected final ButtonGroup group = new ButtonGroup();
	/**
	 * The same property name registers the task-list parser and requests the list, so both calls
	 * in refresh must use this string.
	 */
	private static final String AUTOMATE_TASKLIST_PROPERTY = "automateconftasklist";
	private final JLabel systemLabel = new JLabel(GUIResources.getText("label" , "AutoMate System:"));
	/**
	 * Path, ID and system are labels, not editable fields; they change only through the selection
	 * dialog or the server response.
	 */
	private final JLabel systemField = new JLabel();
	private final JLabel taskLabel = new JLabel(GUIResources.getText("label" , "Task Path:"));
	private final JLabel idLabel = new JLabel(GUIResources.getText("label" , "Task ID:"));
	private final JLabel pathField = new JLabel();
	private final JLabel idField = new JLabel();
	private final JLabel runByLabel = new JLabel(GUIResources.getText("label" , "Run By:"));
	private final JLabel passwordLabel = new JLabel(GUIResources.getText("label" , "Password:"));
	private final JTextField passwordField = new JPasswordField();

	/**
	 * Derives a new font from the label's current one, so only the weight changes and the family
	 * and size are kept.
	 */
	static void embolden(final JLabel l , final boolean setting) {
		if (setting) l.setFont(l.getFont().deriveFont(Font.BOLD));
		else l.setFont(l.getFont().deriveFont(Font.PLAIN));
	}

	/**
	 * Starts true, so closing the window or pressing Cancel reports cancellation; only the OK path
	 * in doEndDialog clears it.
	 */
	protected boolean cancelled = true;
	protected IMConnection connection;
	/**
	 * Kept so the fresh server list can be searched for the same task; the listener unboxes it
	 * with intValue, so the task passed in needs a non-null key.
	 */
	private final Integer selectedKey;
	/**
	 * The listener replaces this with the matching list entry, and doEndDialog reads its key and
	 * enabled flag.
	 */
	private IMAutoMateTask task;

	private static String TITLE = GUIResources.getText("title" , "AutoMate Task");

	/**
	 * The task's key is read before init, so task must not be null here.
	 */
	public AutoMateTaskDialog(final Frame f , IMAutoMateTask task , final IMConnection connection , String server , String defaultPassword) {
		super(f , TITLE , true);
		selectedKey = task.getKey();
		init(task , connection , server);
	}
	public AutoMateTaskDialog(final Dialog d , IMAutoMateTask task , final IMConnection connection , String server , String defaultPassword) {
		super(d , TITLE , true);
		selectedKey = task.getKey();
		init(task , connection , server);
	}

	/**
	 * Copies the task into the labels and lays out six MigLayout rows: system, path with Select
	 * Task, ID, run-by radio buttons, password, and OK/Cancel. It then wires the buttons to
	 * actionPerformed, starts the server request through refresh and packs.
	 */
	protected void init(IMAutoMateTask Task , final IMConnection conn , final String server) {
		task = Task;
		connection = conn;
		systemField.setText(server);
		pathField.setText(task.getPath());
		idField.setText(task.getId());
		passwordField.setColumns(16);

		// Document-modal blocks input only to windows in the same document tree as this dialog.
		setModality(DOCUMENT_MODAL , true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setResizable(false);

		final JPanel contentPane = new JPanel(new MigLayout());
		setContentPane(contentPane);
		contentPane.setBorder(BorderFactory.createEmptyBorder(7 , 10 , 7 , 10));

		int row;

		// Row 0
		row = 0;
		// "cell 0 row" puts the label in column 0; each add without constraints flows into the
		// next cell of the same row.
		add(systemLabel , "cell 0 " + row);
		add(systemField);
		// Row 1
		++row;
		add(taskLabel , "cell 0 " + row + ", gapy 10");
		add(pathField);
		add(selectTask , "gapx 15");
		// Row 2
		++row;
		add(idLabel , "cell 0 " + row);
		add(idField);
		// Row 3
		++row;
		add(runByLabel , "cell 0 " + row + ", gapy 10");
		// split 2 puts both radio buttons into the single column-1 cell of this row.
		add(byButtons[0] , "split 2");
		add(byButtons[1]);
		final boolean byId = task.isById();
		// Each button is selected directly from the task's flag, so the two calls must set
		// opposite values.
		group.add(byButtons[0]); // button group keeps the two run-by choices mutually exclusive
		group.add(byButtons[1]);
		byButtons[0].setSelected(!byId);
		byButtons[1].setSelected(byId);
		// Bolds the field that will be used to run the task, matching the selected radio button.
		embolden(byId);
		// Row 4
		++row;
		add(passwordLabel , "cell 0 " + row);
		add(passwordField);
		// Row 5
		++row;
		// The ok and cancel tags let MigLayout order the two buttons by platform convention.
		add(ok , "cell 1 " + row + ", gapy 20, tag ok");
		add(cancel , "tag cancel");

		getRootPane().setDefaultButton(ok);
		byButtons[0].addActionListener(this);
		byButtons[1].addActionListener(this);
		selectTask.addActionListener(this);
		ok.addActionListener(this);
		cancel.addActionListener(this);

		initCancelButton(cancel);

		// OK stays disabled until the task has data or doSelectTask records a choice.
		ok.setEnabled(Task != null && Task.isPopulated());
		// Only sends the asynchronous list request; the controls update later in FieldInitializer.
		refresh();

		pack();
	}

	@Override
	public final Dimension getMinimumSize() { return getPreferredSize(); }

	@Override
	public final void dispose() {
		// After this the connection is null, so refresh and doEndDialog must not run after
		// dispose.
		connection = null;
		super.dispose();
	}

	public boolean isCancelled() { return cancelled; }

	/**
	 * Shows the wait cursor, registers a parser for the task-list tag and requests that property.
	 * The listener clears the cursor whatever code comes back.
	 */
	public void refresh() {
		boolean useCache = false;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		connection.setTagParser( AUTOMATE_TASKLIST_PROPERTY , new AutoMateConfTaskParser() );
		connection.getProperty( AUTOMATE_TASKLIST_PROPERTY , new AutoMateTaskListener() , false );
	}

	/**
	 * Opens the selection dialog under whichever window holds the Select Task button, preselecting
	 * the current ID. Because that dialog is modal, setVisible returns only once it closes, and
	 * only then are its choices read.
	 */
	private void doSelectTask(final ActionEvent event) {
		AutoMateTaskSelectionDialog dialog;
		final JComponent target = (JComponent) event.getSource();
		final Window win = SwingUtilities.windowForComponent(target);
		final String idValue = idField.getText();
		if (win instanceof Dialog) dialog = new AutoMateTaskSelectionDialog((Dialog) win , connection , idValue);
		else dialog = new AutoMateTaskSelectionDialog(JOptionPane.getFrameForComponent(target) , connection , idValue);
		WindowPositioner.setLocationRelativeTo(target , dialog);
		dialog.setVisible(true);
		if (dialog.isCancelled()) return;
		final String newId = dialog.getSelectedId();
		final String newPath = dialog.getSelectedPath();
		// Either value is null when no row was selected, and then that label keeps its text.
		if (newId != null) idField.setText(newId);
		if (newPath != null) pathField.setText(newPath);
		// OK is enabled after any accepted selection, even one that changed neither field.
		ok.setEnabled(true);
	}

	/**
	 * Path is bold when running by path, and ID is bold when running by ID.
	 */
	private void embolden(boolean byId) {
		embolden(pathField , !byId);
		embolden(idField , byId);
	}

	/**
	 * Lays out again only on the event dispatch thread; called from any other thread it does
	 * nothing.
	 */
	protected final void repack() {
		if (SwingUtilities.isEventDispatchThread()) {
			final Container pane = getContentPane();
			pane.invalidate();
			pack();
			pane.repaint();
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final Object src = e.getSource();
		if (src == selectTask) {
			doSelectTask(e);
			repack();
		} else if (src == ok) {
			doEndDialog(true);
		} else if (src == cancel) {
			doEndDialog(false);
		} else if (src == byButtons[0] || src == byButtons[1]) {
			embolden(src == byButtons[1]);
			repack();
		}
	}

	/**
	 * True only when both the ID and path labels hold non-empty text.
	 */
	private boolean isPopulated() {
		return idField.getText() != null && idField.getText().length() > 0
			&& pathField.getText() != null && pathField.getText().length() > 0;
	}

	/**
	 * A null task counts as changed; otherwise any difference in ID, path, run-by choice or
	 * password counts.
	 */
	private boolean hasChanged(IMAutoMateTask t) {
		return t == null
			|| !idField.getText().equals(t.getId())
			|| !pathField.getText().equals(t.getPath())
			|| byButtons[1].isSelected() != t.isById()
			|| !passwordField.getText().equals(t.getPassword());
	}

	/**
	 * On success, the task is marked enabled if both fields are set and something differs.
	 * editTask is then sent with the task's key, its current enabled flag and the controls' values
	 * whether or not that held.
	 */
	private void doEndDialog(final boolean fSuccess) {
		if (fSuccess) {
			if (isPopulated()) {
				if (hasChanged(task)) {
					task.setEnabled(true);
				}
			}
			connection.editTask(task.getKey() , task.getEnabled() , byButtons[1].isSelected() ,
				passwordField.getText() , idField.getText() , pathField.getText());
			cancelled = false;
		}
		setVisible(false);
		dispose();
	}

	protected class AutoMateTaskListener implements KaliEventListener {

		/**
		 * Also registers a parser for the preflist tag on the shared connection.
		 */
		AutoMateTaskListener() { connection.setTagParser( "preflist" , new PrefListParser() ); }
	
		public void handleKaliResponse( KaliResponse evt ) {
			final int responseCode = evt.getResponseCode();
			final boolean okResponse = (responseCode == KaliResponse.OK);
			if (okResponse) {
				final Object obj = evt.getValue();
				// Only a non-empty list whose first element is an IMAutoMateTask is accepted; any
				// other value leaves the controls unchanged.
				if (obj instanceof List && ((List <?>) obj).size() > 0 && ((List <?>) obj).get(0) instanceof IMAutoMateTask) {
					@SuppressWarnings("unchecked")
					final List<IMAutoMateTask> list = (List<IMAutoMateTask>) obj;
					for (final IMAutoMateTask t : list) {
						// Example: with selectedKey 7 and list keys 3, 7 and 9, the entry with key
						// 7 becomes task. If no key matches, task keeps its old value and the
						// controls are refilled from it.
						if (t.getKey() == selectedKey.intValue()) {
							task = t;
							break;
						}
					}
					// Swing controls must be changed on the event dispatch thread, so the field
					// updates are queued there.
					SwingUtilities.invokeLater(new FieldInitializer());
				}
			}
			// Runs for every response code and ends the wait cursor that refresh set.
			setCursor(null);
		}

		public void handleKaliUpdate( KaliUpdate ku ) {
		}

	}

	private class FieldInitializer implements Runnable {
		/**
		 * Copies path, ID, run-by choice and password from the current task into the controls,
		 * then repacks because label widths may change. Here repack runs on the event thread, so
		 * it takes effect.
		 */
		public void run() {
			pathField.setText(task.getPath());
			idField.setText(task.getId());
			final boolean byId = task.isById();
			embolden(byId);
			byButtons[0].setSelected(!byId);
			byButtons[1].setSelected(byId);
			passwordField.setText(task.getPassword());
			repack();
		}
	}
}
