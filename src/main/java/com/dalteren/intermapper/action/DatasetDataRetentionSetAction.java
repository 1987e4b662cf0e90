/*
 * Assigns a data retention policy to the data types selected in a dataset view, through a
 * document-modal dialog. actionPerformed sums the selected counts and works out whether they share
 * one policy ID, then builds DataRetentionDialog with both values. show registers an
 * ActionEventFirer, so closing the dialog calls PolicySetter, which reads getPolicy and applies it
 * to the same selection unless the dialog was cancelled. WarningDisplayer shows or hides the
 * performance warning row as the combo box selection changes and repacks the dialog.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.dataset.DataTypeInfo;
import com.dalteren.intermapper.dataset.ServerStorageType;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.reports.DataRetentionPolicyList;
import com.dalteren.intermapper.reports.RetentionPolicy;
import com.dalteren.intermapper.reports.RetentionPolicyPane;
import com.dalteren.intermapper.vertexlist.DataTypeListPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.ItemSelectable;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * The Action class for data retention policy assignment in dataset views.
 */
public class DatasetDataRetentionSetAction extends EditAction  {
	public DatasetDataRetentionSetAction(CIMDocPanel panel) {
		super("set-data-retention", panel);
	}

	@Override
	public boolean supportsIconView() {
		return false;
	}

	@Override
	public boolean supportsListView() {
		return true;
	}

	/**
	 * ConnectionAction.setEnabled uses this to disable the action while the map window, or the
	 * active frame, has a modal child, such as this dialog while it is open.
	 */
	@Override
	protected boolean isDocumentModal() {
		return true;
	}

	/**
	 * Final, and combined in ConnectionAction.setEnabled with the connection state, so the action
	 * is enabled only while the panel shows a dataset view.
	 */
	@Override
	protected final boolean supportsCurrentView() {
		return (docPanel != null) && docPanel.isDatasetView();
	}

	public void actionPerformed(ActionEvent e) {
		// Assumes docPanel is non-null and in dataset view, which supportsCurrentView requires
		// before the action is enabled.
		DataTypeListPane dataPanel = docPanel.getDatasetView();
		IMConnection connection = dataPanel.getServer();
		// When not connected nothing happens and no message is shown.
		if (connection != null && connection.isConnected()) {
			List<DataTypeInfo> dataTypes = dataPanel.getSelectedDataTypes();
			Iterator<DataTypeInfo> selectedTypes = dataTypes.iterator();
			Object policyID = null;
			DataTypeInfo info;
			int count = 0;
			// An empty selection skips this block and opens the dialog with count 0 and no
			// preselected policy.
			if (selectedTypes.hasNext()) {
				info = selectedTypes.next();
				if (info != null) {
					count += info.getCount();
					policyID = info.getRetentionPolicyID();
				}
				Object policy = policyID;
				// Count sums every non-null entry, while policyID keeps the first entry's ID only
				// while each later ID equals it; IDs A, A, B give null, and A, A gives A. A null
				// first entry leaves policyID null for the whole loop.
				while (selectedTypes.hasNext()) {
					info = selectedTypes.next();
					if (info != null) {
						count += info.getCount();
						if (policyID != null) {
							policy = info.getRetentionPolicyID();
							if (policy == null || !policyID.equals(policy)) {
								policyID = null;
							}
						}
					}
				}
			}
			DataRetentionDialog dialog = new DataRetentionDialog(
					dataPanel,
					connection,
					DataRetentionPolicyList.getInstance(connection),
					policyID,
					count);
			// PolicySetter receives the same list that was scanned, so the chosen policy goes to
			// exactly the types counted here.
			dialog.show(new PolicySetter(dialog, dataPanel, dataTypes));
		}
	}

	/**
	 * This class performs policy assignment for a set of data series elements.
	 */
	private static class PolicySetter implements ActionListener {
		private final DataRetentionDialog dialog;
		private final DataTypeListPane dataPanel;
		private final Collection<DataTypeInfo> dataTypes;

		PolicySetter(DataRetentionDialog drDialog, DataTypeListPane dataPane, Collection<DataTypeInfo> infos) {
			this.dialog = drDialog;
			this.dataPanel = dataPane;
			this.dataTypes = infos;
		}

		/**
		 * Runs from ActionEventFirer once the dialog window has closed; a null policy, as after
		 * Cancel, leaves the data types unchanged.
		 */
		public void actionPerformed(ActionEvent evt) {
			RetentionPolicy policy = dialog.getPolicy();
			if (policy != null) {
				dataPanel.setRetentionPolicy(policy, dataTypes.toArray(new DataTypeInfo[dataTypes.size()]));
			}
		}
	}

	/**
	 * This is a dialog that lets the user assign a data retention policy to a
	 * dataset element.
	 */
	private static class DataRetentionDialog extends CGenericDialog implements ActionListener  {

		protected static final String INSTRUCTIONS = GUIResources.getText("label", "Specify the data retention policy:");

		protected final RetentionPolicyPane policyPane = new RetentionPolicyPane();
		protected final LabelPane instructions = new LabelPane(INSTRUCTIONS);
		protected final LabelPane warning = new LabelPane();
		protected final JLabel warningIcon = new JLabel();
		protected final JButton ok = new JButton(GUIResources.getText("button", "OK"));
		protected final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));
		protected final IMConnection server;
		protected final DataRetentionPolicyList policyList;

		/**
		 * Starts true so that closing the window with its close button, without pressing either
		 * button, counts as a cancel.
		 */
		protected boolean cancelled = true;

		public DataRetentionDialog(Component c, IMConnection connection, DataRetentionPolicyList dataPolicyList, Object policy, int count) {
			super(JOptionPane.getFrameForComponent(c), GUIResources.getText("label", "Set Retention Policy"), true);
			this.server = connection;
			this.policyList = dataPolicyList;
			setModality(DOCUMENT_MODAL, true);
			// Disposing on close makes windowClosed fire, which ActionEventFirer needs to invoke
			// the policy setter.
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			JPanel contentPane = new CGenericPanel(null);
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
			contentPane.add(instructions);
			contentPane.add(Box.createVerticalStrut(4));
			contentPane.add(policyPane);
			JComponent row = new Box(BoxLayout.LINE_AXIS);
			row.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
			Icon defaultWarningIcon = UIManager.getIcon("OptionPane.warningIcon");
			// With a warning icon, the icon is followed by a 6 pixel gap; without one, a 12 pixel
			// rigid area keeps the text indented.
			if (defaultWarningIcon != null) {
				warningIcon.setIcon(defaultWarningIcon);
				row.add(warningIcon);
				row.add(new Box.Filler(new Dimension(0, 0), new Dimension(6, 0), new Dimension(6, 0)));
			} else {
				row.add(Box.createRigidArea(new Dimension(12, 0)));
			}
			warningIcon.setAlignmentY(0F);
			warning.setAlignmentY(0F);
			Font f = warning.getFont();
			if (f != null) {
				// The warning text is drawn 2 points smaller than the label's default font.
				warning.setFont(f.deriveFont(f.getSize2D() - 2F));
			}
			warning.setText(DataTypeListPane.PERFORMANCE_WARNING);
			row.add(warning);
			row.add(Box.createHorizontalGlue());
			contentPane.add(row);
			// The whole row is kept so that WarningDisplayer hides the icon and the text together;
			// the variable row is then reused for the buttons.
			Container warningContainer = row;
			contentPane.add(Box.createVerticalStrut(10));
			row = new Box(BoxLayout.LINE_AXIS);
			row.add(Box.createHorizontalGlue());
			row.add(Box.createHorizontalStrut(6));
			row.add(cancel);
			row.add(Box.createHorizontalStrut(6));
			row.add(ok);
			contentPane.add(row);
			contentPane.setBorder(BorderFactory.createEmptyBorder(12, 20, 14, 20));
			setContentPane(contentPane);
			setResizable(false);
			getRootPane().setDefaultButton(ok);
			ok.addActionListener(this);
			cancel.addActionListener(this);
			initCancelButton(cancel);
			cancel.setText(GUIResources.getText("button", "Cancel"));
			instructions.setFont(instructions.getFont().deriveFont(Font.PLAIN));
			instructions.setForeground(UIManager.getColor("Label.foreground"));
			instructions.setSize(250, 100);
			getRootPane().setDefaultButton(ok);
			JComboBox policyChoice = policyPane.getComboBox();
			// Needs a non-null connection, which actionPerformed has checked.
			WarningDisplayer warningDisplayer = new WarningDisplayer(warningContainer, count, connection.getDataStorageTypes());
			policyChoice.addActionListener(warningDisplayer);
			policyPane.refresh(server);
			policyPane.setSelectedPolicy(policy);
			// Called directly after refresh and preselection so the row's starting visibility
			// matches the preselected policy even if no action event fired.
			warningDisplayer.checkWarning(policyChoice);
			setResizable(false);
			pack();
			setLocationRelativeTo(c);
		}

		public void actionPerformed(ActionEvent e) {
			// Both buttons close the dialog; only Cancel sets cancelled, so OK clears it.
			cancelled = (e.getSource() == cancel);
			setVisible(false);
			dispose();
		}

		public void show(ActionListener listener) {
			addWindowListener(new ActionEventFirer(this, listener));
			setVisible(true);
		}

		public boolean wasCancelled() {
			return cancelled;
		}

		public RetentionPolicy getPolicy() {
			RetentionPolicy policy;
			// After a cancelled close this returns null; a null or empty selected ID maps to
			// DEFAULT, and any other ID is looked up in the policy list.
			if (!isVisible() && wasCancelled()) {
				policy = null;
			} else {
				Object policyID = policyPane.getSelectedPolicy();
				if (policyID == null || "".equals(policyID)) {
					policy = DataRetentionPolicyList.DEFAULT;
				} else {
					policy = policyList.findID(policyID);
				}
			}
			return policy;
		}

		private static class ActionEventFirer extends WindowAdapter {
			private final ActionListener listener;
			private final Object source;

			ActionEventFirer(Object eventSource, ActionListener actionListener) {
				this.listener = actionListener;
				this.source = eventSource;
			}

			/**
			 * Fires with the dialog as source and no command, after dispose has completed.
			 */
			public void windowClosed(WindowEvent e) {
				listener.actionPerformed(new ActionEvent(this.source, ActionEvent.ACTION_PERFORMED, null));
			}
		}

		/**
		 * This class displays the large-dataset warning label when it is
		 * appropriate to do so.
		 */
		private static class WarningDisplayer implements ActionListener {
			private final Container warningContainer;
			private final int targetCount;
			private final List<ServerStorageType> storageTypes;

			WarningDisplayer(Container warning, int count, List<ServerStorageType> storage) {
				this.warningContainer = warning;
				this.targetCount = count;
				this.storageTypes = storage;
			}

			public void actionPerformed(ActionEvent e) {
				checkWarning(e.getSource());
			}

			public void checkWarning(Object source) {
				boolean showWarning = false;
				// A warning is possible only above 250 items, so a count of exactly 250 never
				// shows it; a JComboBox source satisfies ItemSelectable.
				if (this.targetCount > 250 && source instanceof ItemSelectable) {
					Object[] selection = ((ItemSelectable)source).getSelectedObjects();
					if (selection != null && selection.length > 0) {
						RetentionPolicy firstPolicy = null;
						for (int i = 0; firstPolicy == null && i < selection.length; i++) {
							if (selection[i] instanceof RetentionPolicy) {
								firstPolicy = (RetentionPolicy)selection[i];
							}
						}
						// More than one selected object always warns; for a single policy the
						// warning shows when that policy is exportable, its storage type has no
						// match, or the matched type is exportable. With a count of 300 and a
						// non-exportable policy matching a non-exportable type, it stays hidden.
						if (selection.length - 1 > 0) {
							showWarning = true;
						} else if (firstPolicy != null) {
							ServerStorageType matchedType = DataTypeListPane.getServerStorageType(
									firstPolicy.getServerStorageValue(), storageTypes);
							showWarning = firstPolicy.isExportable() || matchedType == null || matchedType.isExportable();
						}
					}
				}
				// Visibility is reset on every check so switching away from a warning policy hides
				// the row again, and the window is repacked to grow or shrink to fit; the pack is
				// skipped if the row is not yet in a window.
				warningContainer.setVisible(showWarning);
				Window win = SwingUtilities.windowForComponent(warningContainer);
				if (win != null) {
					win.pack();
				}
			}
		}
	}
}
