/*
 * Shows a modal table of AutoMate tasks from the server so the user can pick one by path and ID.
 * init builds the table and buttons, then calls refresh, which registers a parser and asks the
 * connection for the task list. The listener fills the table model, preselects the row whose ID
 * matches the one passed in, and makes the dialog visible, or shows an error and closes. The owner
 * checks isCancelled and then reads getSelectedId and getSelectedPath, both of which look up the
 * currently selected row.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.ListTableModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.AutoMateConfTaskParser;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

/**
 * A dialog that lets the user select an AutoMate task.
 *
 */
public class AutoMateTaskSelectionDialog extends CGenericDialog implements ActionListener {
	protected final JButton ok = new JButton(GUIResources.getText("button" , "OK"));
	protected final JButton cancel = new JButton(GUIResources.getText("button" , "Cancel"));

	/**
	 * When true, an UNIMPLEMENTED response from a server whose OS is not Windows fills the table
	 * with three sample tasks.
	 */
	private static boolean DUMMY_DATA = false;

	/* Table model support */

	private TaskListTableModel taskTableModel;
	private TaskTable taskTable;

	private static final String TITLE = GUIResources.getText("title" , "Task List");
	/**
	 * ID to preselect once the list arrives; it may match no row, and then nothing is selected.
	 */
	private final String selectedId;
	protected boolean cancelled = true;
	protected IMConnection connection;

	public AutoMateTaskSelectionDialog(final Frame f , final IMConnection connection , String selectedId) {
		super(f , TITLE , true);
		this.selectedId = selectedId;
		this.connection = connection;
		init();
	}

	public AutoMateTaskSelectionDialog(final Dialog d , final IMConnection connection , String selectedId) {
		super(d , TITLE , true);
		this.selectedId = selectedId;
		this.connection = connection;
		init();
	}

	/**
	 * Returns the selected row's ID when f is 0 and its path for any other value, or null when no
	 * row is selected. The view index is converted to a model index so the lookup stays correct if
	 * the view is sorted.
	 */
	private String fieldHelper(final int f) {
		String result;
		final int viewRowIndex = taskTable.getSelectedRow();
		if (viewRowIndex >= 0) {
			final int modelRowIndex = taskTable.convertRowIndexToModel(viewRowIndex);
			final IMAutoMateTask task = taskTableModel.getElementAt(modelRowIndex);
			result = f == 0 ? task.getId() : task.getPath();
		} else result = null;
		return result;
	}

	public final String getSelectedId() {
		return fieldHelper(0);
	}

	public final String getSelectedPath() {
		return fieldHelper(1);
	}

	protected void init() {
		setModality(DOCUMENT_MODAL , true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setResizable(false);

		final JPanel contentPane = new JPanel(new MigLayout());
		setContentPane(contentPane);
		contentPane.setBorder(BorderFactory.createEmptyBorder(7 , 10 , 7 , 10));

		int row;

		// Row 0
		row = 0;
		// The model must exist before the table, whose constructor sets widths on its two columns.
		taskTableModel = new TaskListTableModel();
		taskTable = new TaskTable(taskTableModel);
		final JScrollPane scrollPane = new GenericScrollPane(taskTable, 22, 30);
		add(scrollPane , "cell 0 " + row);
		// Row 1
		++row;
		// OK and Cancel share one cell through split 2, and their tags let MigLayout order them by
		// platform convention.
		add(ok , "cell 0 " + row + ", gapy 20, tag ok, split 2");
		add(cancel , "tag cancel");

		getRootPane().setDefaultButton(ok);
		ok.addActionListener(this);
		cancel.addActionListener(this);

		// OK stays disabled until a click selects a row or repopulate matches selectedId.
		ok.setEnabled(false);
		initCancelButton(cancel);

		final WorkFlowListener mouseListener = new WorkFlowListener();
		taskTable.addMouseListener(mouseListener);

		// refresh only sends the request; the response handler later shows the dialog or closes
		// it.
		refresh();

		pack();
	}

	/* Double-click on a row accepts it; a single click enables OK. */
	private class WorkFlowListener extends MouseAdapter {
		/**
		 * A click that leaves no row selected changes nothing.
		 */
		public void mouseClicked(final MouseEvent event) {
			final int row = taskTable.getSelectedRow();
			if (row >= 0) {
				if (event.getClickCount() == 2) {
					doEndDialog(true);
				} else {
					ok.setEnabled(true);
				}
			}
		}
	}

	@Override
	public final Dimension getMinimumSize() { return getPreferredSize(); }

	@Override
	public final void dispose() {
		// After this the connection is null, so refresh must not run on a disposed dialog.
		connection = null;
		super.dispose();
	}

	public boolean isCancelled() { return cancelled; }

	/**
	 * listAutoMateTasks returns its result through the listener, which clears the wait cursor.
	 */
	public void refresh() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		connection.setTagParser("automateconftasklist" , new AutoMateConfTaskParser());
		connection.listAutoMateTasks(new AutoMateTaskListener());
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final Object src = e.getSource();
		if (src == ok) doEndDialog(true);
		else if (src == cancel) doEndDialog(false);
	}

	/**
	 * Only OK or a double-click clears cancelled; every path hides and disposes the dialog.
	 */
	private void doEndDialog(final boolean fSuccess) {
		if (fSuccess) cancelled = false;
		setVisible(false);
		dispose();
	}

	private List<IMAutoMateTask> dummyResult() {
		return Arrays.asList(
			new IMAutoMateTask[] {
				new IMAutoMateTask("{id-1}" , "/path/1") ,
				new IMAutoMateTask("{id-2}" , "/path/2") ,
				new IMAutoMateTask("{stupidly-long-long-long-long-long-long-id-3}" , "/stupidly/long/long/long/long/long/long/path/3")
			}
		);
	}

	/**
	 * Replaces the rows, then selects the row whose ID equals selectedId. OK is enabled only when
	 * that match succeeded and a row is selected.
	 */
	private void repopulate(List<IMAutoMateTask> l) {
		taskTableModel.repopulate(l);
		if (!taskTable.setSelectedRow(selectedId)) ok.setEnabled(false);
		else ok.setEnabled(taskTable.getSelectedRow() >= 0);
	}

	protected class AutoMateTaskListener implements KaliEventListener {

		public void handleKaliResponse( KaliResponse evt ) {
			// When the response arrives while the dialog isn't showing, the dialog closes as
			// cancelled without reading the response.
			if (!isVisible()) {
				setCursor(null);
				doEndDialog(false);
				return;
			}

			final int responseCode = evt.getResponseCode();
			final boolean okResponse = (responseCode == KaliResponse.OK);
			if (DUMMY_DATA && responseCode == KaliResponse.UNIMPLEMENTED && !"Windows".equalsIgnoreCase(connection.getServerOS())) {
				final List<IMAutoMateTask> l = dummyResult();
				repopulate(l);
			} else if (okResponse) {
				final Object obj = evt.getValue();
				// An OK response with an empty list skips repopulate, so the table stays empty and
				// OK stays disabled.
				if (obj instanceof List && ((List <?>) obj).size() > 0 && ((List <?>) obj).get(0) instanceof IMAutoMateTask) {
					@SuppressWarnings("unchecked")
					final List<IMAutoMateTask> l = (List<IMAutoMateTask>) obj;
					repopulate(l);
				}
			} else switch (responseCode) {
				case KaliResponse.UNDEFINED:
				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.SERVER_ERROR:
				case KaliResponse.UNIMPLEMENTED:
					final String title = GUIResources.getText(
						"title" , "AutoMate Task List");
					final String status = GUIResources.getText(
						"title" , "Server query for AutoMate tasks failed");
					final String reason = evt.getValue().toString();
					final int type = JOptionPane.ERROR_MESSAGE;
					final Component component = SwingUtilities.windowForComponent(AutoMateTaskSelectionDialog.this);
					OptionDialogFactory.showMessageDialog(component, status, reason, title, JOptionPane.ERROR_MESSAGE);
					doEndDialog(false);
					return;
				default:
					KaliDebug.handleError(evt);
			}
			// Reached after an OK response, the sample-data case or an unlisted error code.
			setVisible(true);
			setCursor(null);
		}

		public void handleKaliUpdate( KaliUpdate ku ) {
		}

	}

	/**
	 * Declaration order sets the column order, with PATH in column 0 and ID in column 1; toString
	 * supplies the header text.
	 */
	public enum Column {
		PATH(GUIResources.getText("column" , "Path")) ,
		ID(GUIResources.getText("column" , "ID"));

		final String label;

		Column(final String s) {
			label = s;
		}

		@Override
		public String toString() { return label; }
	}

	private class TaskListTableModel extends ListTableModel {

		/**
		 * The same DefaultListModel the superclass holds, kept with its element type so rows read
		 * back as IMAutoMateTask.
		 */
		private final DefaultListModel <IMAutoMateTask> concreteStore;

		private IMAutoMateTask getElementAt(final int rowIndex) {
			return concreteStore.getElementAt(rowIndex);
		}

		void clear() {
			concreteStore.clear();
		}

		/**
		 * Clears first, so the rows always match the latest response in its order.
		 */
		private void repopulate(final Collection <IMAutoMateTask> content) {
			clear();
			final Iterator <IMAutoMateTask> itr = content.iterator();
			while (itr.hasNext()) {
				concreteStore.addElement(itr.next());
			}
		}

		/**
		 * Returns the model index of the first task whose ID equals id, or -1. For IDs a, b, b it
		 * gives 1 for b. Each task needs a non-null ID, since getId().equals is called on it.
		 */
		public int findRowById(String id) {
			int i = 0;
			Enumeration <IMAutoMateTask> l = concreteStore.elements();
			while (l.hasMoreElements()) {
				if (l.nextElement().getId().equals(id)) {
					return i;
				}
				++i;
			}
			return -1;
		}

		public TaskListTableModel() {
			super(new DefaultListModel <IMAutoMateTask>());
			// The store is read back through getModel because a field can't be set before the
			// super call.
			concreteStore = (DefaultListModel <IMAutoMateTask>) getModel();
		}

		@Override
		public int getColumnCount() {
			return Column.values().length;
		}

		@Override
		public String getColumnName(final int column) {
			return Column.values()[column].toString();
		}

		@Override
		public Class <?> getColumnClass(final int columnIndex) {
			return String.class;
		}

		@Override
		public Object getValueAt(final int rowIndex , final int columnIndex) {
			Object value = null;
			final IMAutoMateTask task = getElementAt(rowIndex);
			if (columnIndex >= 0) {
				switch (Column.values()[columnIndex]) {
					case PATH:
						value = task.getPath();
						break;
					default:
						value = task.getId();
						break;
				}
			}
			return value;
		}
	}

	/* GUI elements */

	private class TaskTable extends GenericTableList {
		public final void setSelectedRow(final int rowIndex) {
			// Selects exactly one view row; the table's SINGLE_SELECTION mode also enforces this.
			getSelectionModel().setSelectionInterval(rowIndex , rowIndex);
		}
		/**
		 * Maps the ID to a model row, converts it to a view index and selects it. If no task has
		 * that ID, it returns false and leaves the selection unchanged.
		 */
		public final boolean setSelectedRow(String id) {
			final TaskListTableModel m = (TaskListTableModel) getModel();
			boolean result;
			final int modelRowIndex = m.findRowById(id);
			if (modelRowIndex >= 0) {
				final int viewRowIndex = convertRowIndexToView(modelRowIndex);
				setSelectedRow(viewRowIndex);
				result = true;
			} else result = false;
			return result;
		}
		TaskTable(final TaskListTableModel m) {
			super(m);
			final int hardWiredMaximum = 450;
			final int columnWidth = 225;
			// With auto-resize off, each of the two columns keeps a preferred width of 225 pixels,
			// and the scroll pane handles overflow.
			setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			getColumnModel().getColumn(0).setPreferredWidth(225);
			getColumnModel().getColumn(1).setPreferredWidth(225);
		}
	}

}
