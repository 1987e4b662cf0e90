/*
 * Builds a server-settings pane for managing data retention policies: a selector for the default
 * policy applied to new chart data, and a sortable table of all policies with add, remove and edit
 * buttons. When the connection reports no per-dataset policy support, a linked message replaces
 * these controls, and clicking its link opens the Reports Server settings. refresh() has to run
 * before getChanges() can report anything. It asks the server for the default-policy property,
 * whose asynchronous answer fills the shared prefs map through PolicyPaneIntializer, and it
 * installs the connection's policy list in the table model. Add, edit and remove go through
 * RetentionPolicyDialog or a confirmation dialog and are sent to the server with listener objects
 * that report failures in warning dialogs.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GraphicsUtilities;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.DefaultTableListRenderer;
import com.dalteren.gui.swing.DoubleClickActionAdapter;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.IconFactory;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.ListTableModel;
import com.dalteren.gui.swing.ListToolBar;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.action.EditServerSettingsAction;
import com.dalteren.intermapper.dataset.ServerStorageType;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.reports.DataRetentionPolicyList;
import com.dalteren.intermapper.reports.RetentionPolicy;
import com.dalteren.intermapper.reports.RetentionPolicyDialog;
import com.dalteren.intermapper.reports.RetentionPolicyPane;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.NumberComparator;
import com.dalteren.util.StringComparator;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This panel holds the options for the data retention in the Reports Server
 * of the IntermapperServer.
 */
public class DataRetentionPane extends ServerSettingsPane
					implements ActionListener,
						   ListSelectionListener,
						   HyperlinkListener,
						   PrefsSavable
{
	/**
	 * The key used in this panel for Data Retention preferences.
	 */
	protected static final String RETENTION_POLICY_PREF =
					"pref.reportsserver.retention.policy";
	
	/**
	 * Starts with no backing list; refresh() installs the connection's DataRetentionPolicyList or
	 * an empty list, and dispose() swaps a live list out again.
	 */
	private final ListTableModel<RetentionPolicy> policyTableModel = new PolicyListTableModel(null);
	private final GenericTableList retentionPolicyList = new GenericTableList(policyTableModel);
	
	/**
	 * The three toolbar buttons are created and wired in both constructor branches, but the
	 * toolbar is added to the pane only when policies are supported; actionPerformed checks
	 * isShowing() so hidden buttons do nothing.
	 */
	private final JButton addPolicy;
	private final JButton removePolicy;
	private final JButton editPolicy;
	/**
	 * Holds the default-policy property as last returned by the server; PolicyPaneIntializer
	 * clears and refills it asynchronously, and getChanges() compares the pane's selection against
	 * it.
	 */
	protected final Map<String,Object> prefs = new HashMap<String,Object>(10);
	/**
	 * Selector for the server-wide default policy; marked global in the constructor, closed and
	 * reopened by refresh(), and closed by dispose() when it was initialized.
	 */
	protected final RetentionPolicyPane policyPane = new RetentionPolicyPane();
	
	public DataRetentionPane(IMConnection connection)
	{
		super(connection);
		
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		ListToolBar toolbar = new ListToolBar(5);
		addPolicy = toolbar.addButton(IconFactory.getAddIcon());
		removePolicy = toolbar.addButton(IconFactory.getRemoveIcon());
		editPolicy = toolbar.addButton(IconFactory.getEditIcon());
		toolbar.addFiller();
		
		// Remove and edit stay disabled until valueChanged sees a selection.
		editPolicy.setEnabled(false);
		removePolicy.setEnabled(false);
		
		// Only version 5.5 and later support per dataset retention policies
		if (connection.isPerDatasetRetentionPolicySupported())
		{
			LabelPane instructions = new LabelPane(
			GUIResources.getText("label", "Data Retention Policies affect how much data is stored for charts and reports."));
			add(instructions);
			add(Box.createVerticalStrut(16));
			
			String labelText = GUIResources.getText("label",
					"Unless otherwise specified, InterMapper will apply this Data Retention Policy to data when first added to a chart.");
			LabelPane labelPane = new LabelPane(labelText);
			add(labelPane);
			add(Box.createVerticalStrut(8));
			policyPane.setGlobal(true);
			policyPane.setEnabled(true);
			policyPane.add(Box.createHorizontalGlue(), 0);
			add(policyPane);
			add(Box.createVerticalStrut(12));
			
			// The Long renderer catches the four expiration columns and the Object renderer the
			// Chart Data column, because PolicyListTableModel.getColumnClass reports those classes
			// for them.
			retentionPolicyList.setDefaultRenderer(Long.class, new PolicyExpirationRenderer());
			retentionPolicyList.setDefaultRenderer(Object.class, new ServerStorageRenderer(connection.getDataStorageTypes()));
			
			PolicyExpirationComparator expirationComparator = new PolicyExpirationComparator();
			// One comparator per column, in Column enum order: name, then four expiration columns
			// ranked so negative values sit above every non-negative one, then the storage type
			// resolved from its ID before comparison.
			retentionPolicyList.setColumnComparators(new Comparator[] { StringComparator.INSTANCE,
					expirationComparator, expirationComparator, expirationComparator, expirationComparator,
					new ServerStorageComparator(connection.getDataStorageTypes()) });
			
			JScrollPane scrollPane = new GenericScrollPane(retentionPolicyList);
			add(scrollPane);
			toolbar.useAttachedBorder(scrollPane);
			add(toolbar);
		}
		else
		{
			// For servers without support, an IMML message explains the upgrade and links to the
			// Reports Server pane; the wording of its last sentence depends on whether a database
			// is configured.
			IMMLPane immlPane = new IMMLPane(true);
			String line1 = GUIResources.getText("errors",
					"This feature is not implemented in this version of the InterMapper server software.");
			String line2 = GUIResources.getText("errors", "Please upgrade the server to {0} or later.");
			StringBuilder instructions = new StringBuilder(1024);
			instructions.append(line1);
			instructions.append('\n');
			instructions.append(MessageFormat.format(line2, "5.5"));
			instructions.append('\n');
			instructions.append('\n');
			
			if (connection.isDatabaseConfigured())
			{
				instructions.append(GUIResources.getText("label", "The default Data Retention Policy can be set in the" +
						" \\U2=#SRVR\\Reports Server\\!U0\\ pane."));
			}
			else
			{
				instructions.append(GUIResources.getText("label", "The Reports Server can be configured in the" +
						" \\U2=#SRVR\\Reports Server\\!U0\\ pane."));
			}
			
			// Gives the message the standard label font, then wrapToWidth(300) sizes the pane for
			// that text width.
			immlPane.setText(IMDocument.applyFont(instructions.toString(), new JLabel().getFont()));
			
			immlPane.setSize(immlPane.wrapToWidth(300));
			// hyperlinkUpdate handles cursor changes and link clicks on this message.
			immlPane.addHyperlinkListener(this);
			
			add(immlPane);
		}
		
		addPolicy.addActionListener(this);
		removePolicy.addActionListener(this);
		editPolicy.addActionListener(this);
		
		// A double click on a row fires actionPerformed with the table as source, which opens the
		// edit dialog for the selected row.
		retentionPolicyList.addMouseListener(new DoubleClickActionAdapter(retentionPolicyList, this));
		// Listening to the selection model lets valueChanged keep the remove and edit buttons in
		// step with the selection.
		retentionPolicyList.getSelectionModel().addListSelectionListener(this);
		
		addPolicy.setToolTipText(GUIResources.getText("tooltip", "Add database retention policy"));
		removePolicy.setToolTipText(GUIResources.getText("tooltip", "Remove database retention policy"));
		editPolicy.setToolTipText(GUIResources.getText("tooltip", "Configure database retention policy"));
	}
	
	public void dispose()
	{
		super.dispose();
		
		// The live list is closed and replaced by an empty model so the table never keeps a closed
		// list; the policy pane is closed only if refresh() initialized it.
		ListModel<RetentionPolicy> policyListModel = policyTableModel.getModel();
		if (policyListModel instanceof DataRetentionPolicyList)
		{
			((DataRetentionPolicyList) policyListModel).close();
			policyTableModel.setModel(new DefaultListModel<RetentionPolicy>());
		}
		
		if (policyPane.isInitialized())
		{
			policyPane.close(connection);
		}
	}
	
	@Override
	public String getName()
	{
		return "Data Retention";
	}
	
	/**
	 * Returns any changes to the preferences on this pane.
	 */
	public Map<String,Object> getChanges(boolean apply)
	{
		Map<String,Object> changes = new HashMap<String,Object>(1, 1.0f);
		
		// Nothing is reported unless the server supports policies and the selector is both enabled
		// and initialized by refresh().
		if (connection.isPerDatasetRetentionPolicySupported() && policyPane.isEnabled() && policyPane.isInitialized())
		{
			String pref = RETENTION_POLICY_PREF;
			Object policy = policyPane.getSelectedPolicy();
			// A change is recorded only once the server's value is known. prefs must hold the key,
			// which happens only after PolicyPaneIntializer got an OK reply, and the selection
			// must differ from that value. Example: stored A with B selected gives one entry under
			// RETENTION_POLICY_PREF holding createXML's result for B's string form; with A
			// selected nothing is recorded.
			if (policy != null
					&& !prefs.isEmpty()
					&& prefs.containsKey(pref)
					&& !policy.equals(prefs.get(pref)))
			{
				changes.put(pref, createXML(pref, policy.toString()));
			}
		}
		
		// Callers get null, not an empty map, when nothing changed.
		if (changes.isEmpty())
		{
			changes = null;
		}
		
		return changes;
	}
	
	/**
	 * This sets the values displayed on the panel using the connection
	 * to the server.
	 */
	public void refresh()
	{
		// Closes the selector first so each refresh starts from a closed pane; refresh(connection)
		// below reopens it.
		policyPane.close(connection);
		
		// Only version 5.5 and later send back this information
		if (connection.isPerDatasetRetentionPolicySupported())
		{
			policyPane.refresh(connection);
			// The reply arrives later through PolicyPaneIntializer, which replaces the prefs entry
			// and then selects the stored default on the event thread.
			connection.getProperty(RETENTION_POLICY_PREF,
					new PolicyPaneIntializer(prefs, policyPane),
					false);
			
			ListModel<RetentionPolicy> oldList = policyTableModel.getModel();
			DataRetentionPolicyList policyList = DataRetentionPolicyList.getInstance(connection);
			// A previous list is closed only when it is not the instance the connection now hands
			// back, so reusing the same list does not close it before init() runs again.
			if (oldList instanceof DataRetentionPolicyList && !oldList.equals(policyList))
			{
				((DataRetentionPolicyList) oldList).close();
			}
			policyList.init();
			policyTableModel.setModel(policyList);
		}
		else
		{
			// Servers without support get an empty model so the table shows no rows.
			policyTableModel.setModel(new DefaultListModel<RetentionPolicy>());
		}
	}
	
	/**
	 * Makes the pane fill the height of a JScrollPane.
	 */
	public boolean getScrollableTracksViewportHeight()
	{
		return true;
	}
	
	public String getKey()
	{
		// The node name comes from the display name passed through CUtils.escapePreferenceNode, so
		// changing getName() moves the stored table settings.
		return CUtils.escapePreferenceNode(getName());
	}

	public boolean init(Preferences preferences)
	{
		// Make it easier to call from code
		String key = getKey();
		// Callers may pass either the parent node or this pane's own node. A child node is entered
		// only if it already exists, so reading never creates one; on a BackingStoreException the
		// given node is used as is.
		if (!key.equals(preferences.name()))
		{
			try
			{
				if (preferences.nodeExists(key))
				{
					preferences = preferences.node(key);
				}
			}
			catch (BackingStoreException e)
			{
				// It has to be a node...
			}
		}
		
		return retentionPolicyList.init(preferences);
	}
	
	public void save(Preferences preferences)
	{
		String key = getKey();
		// Unlike init, saving creates the child node when it is missing.
		if (!key.equals(preferences.name()))
		{
			preferences = preferences.node(key);
		}
		
		retentionPolicyList.save(preferences);
	}
	
	/**
	 * Called when the selection in the list changes.  Manages
	 * enabling/disabling the various buttons.
	 * 
	 * @param e	The ListSelectionEvent for the JList.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		// Counts the selected indexes between the minimum and maximum selection. With nothing
		// selected both bounds are -1, the loop checks only -1, which is not selected, and the
		// count stays 0. Example: rows 1 and 3 selected give a count of 2, enabling remove but
		// disabling edit, which needs exactly one row.
		int selectedRows = 0;
		ListSelectionModel selectionModel = retentionPolicyList.getSelectionModel();
		if (selectionModel != null)
		{
			int iMin = selectionModel.getMinSelectionIndex();
			int iMax = selectionModel.getMaxSelectionIndex();
			for (int i = iMin; i <= iMax; ++i)
			{
				if (selectionModel.isSelectedIndex(i))
				{
					++selectedRows;
				}
			}
		}
		
		removePolicy.setEnabled(selectedRows > 0);
		editPolicy.setEnabled(selectedRows == 1);
	}
	
	/**
	 * Called when an action event occurs on one of the buttons.  Manages
	 * adding, removing and editing of the data retention policies.
	 * 
	 * @param e	The ActionEvent received.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if (source == addPolicy && addPolicy.isShowing())
		{
			// Names of all existing policies go to the dialog; ListEntry rows contribute
			// getName(), other rows their toString().
			List<String> policyList = new LinkedList<String>();
			ListModel<RetentionPolicy> policyListModel = policyTableModel.getModel();
			for (int i = 0; i < policyListModel.getSize(); ++i)
			{
				Object o = policyListModel.getElementAt(i);
				String name;
				if (o instanceof ListEntry)
				{
					name = ((ListEntry) o).getName();
				}
				else
				{
					name = o.toString();
				}
				policyList.add(name);
			}
			
			List<ServerStorageType> serverStorageTypes = connection.getDataStorageTypes();
			// The dialog is owned by this pane's window, or by the frame JOptionPane finds when
			// the pane has no window.
			Window w = SwingUtilities.windowForComponent(this);
			ActionListener addListener = new AddPolicyListener(connection, w);
			RetentionPolicyDialog dialog;
			if (w != null)
			{
				// A null policy opens the dialog for a new policy; when the dialog fires,
				// AddPolicyListener sends the result to the server.
				dialog = new RetentionPolicyDialog(w, null, policyList, serverStorageTypes, addListener);
			}
			else
			{
				dialog = new RetentionPolicyDialog(JOptionPane.getFrameForComponent(this), null, policyList,
						serverStorageTypes, addListener);
			}
			
			dialog.setVisible(true);
		}
		else if (source == retentionPolicyList || (source == editPolicy && editPolicy.isShowing()))
		{
			int selectedRow = retentionPolicyList.getSelectedRow();
			
			if (selectedRow >= 0)
			{
				// Column 0 of PolicyListTableModel returns the RetentionPolicy object itself
				// rather than a string.
				Object selectedValue = retentionPolicyList.getValueAt(selectedRow, 0);
				if (selectedValue instanceof RetentionPolicy)
				{
					RetentionPolicy selectedPolicy = (RetentionPolicy) selectedValue;
					
					// Collect the names of all other policies
					List<String> policyList = new LinkedList<String>();
					ListModel<RetentionPolicy> policyListModel = policyTableModel.getModel();
					for (int i = 0; i < policyListModel.getSize(); ++i)
					{
						Object o = policyListModel.getElementAt(i);
						String name;
						if (o instanceof ListEntry)
						{
							name = ((ListEntry) o).getName();
						}
						else
						{
							name = o.toString();
						}
						// The policy's own name is left out, compared without case, so the list
						// handed to the dialog holds only the other policies' names.
						if (!selectedPolicy.getName().equalsIgnoreCase(name))
						{
							policyList.add(name);
						}
					}
					
					List<ServerStorageType> serverStorageTypes = connection.getDataStorageTypes();
					Window w = SwingUtilities.windowForComponent(this);
					ActionListener editListener = new EditPolicyListener(connection, w);
					RetentionPolicyDialog dialog;
					if (w != null)
					{
						dialog = new RetentionPolicyDialog(w, selectedPolicy, policyList, serverStorageTypes, editListener);
					}
					else
					{
						dialog = new RetentionPolicyDialog(JOptionPane.getFrameForComponent(this), selectedPolicy,
								policyList, serverStorageTypes, editListener);
					}
					
					dialog.setVisible(true);
				}
			}
		}
		else if (source == removePolicy && removePolicy.isShowing())
		{
			int[] selectedRows = retentionPolicyList.getSelectedRows();
			if (selectedRows.length > 0)
			{
				// Collect the selected rows and format an information message
				List<Object> policiesToRemove = new LinkedList<Object>();
				String policyName = "";
				
				// In order to detect if we've deleted the policy that is serving
				// as the default policy we need to do some special handling
				Object defaultPolicyID = policyPane.getSelectedPolicy();
				boolean isDefaultPolicy = false;
				
				for (int row : selectedRows)
				{
					Object value = retentionPolicyList.getValueAt(row, 0);
					if (value instanceof RetentionPolicy)
					{
						RetentionPolicy policy = (RetentionPolicy) value;
						// For a single removal policyName is that policy's name; with several it
						// ends as the last selected row's name, which only the singular texts use
						// since the plural texts have no placeholder.
						policyName = policy.getName();
						value = policy.getID();
						policiesToRemove.add(value);
						
						if (defaultPolicyID != null && defaultPolicyID.equals(value))
						{
							isDefaultPolicy = true;
							defaultPolicyID = null;
						}
					}
				}
				
				int numPolicies = policiesToRemove.size();
				Object cancel = GUIResources.getText("button", "Cancel");
				Object remove = GUIResources.getText("button", "Remove");
				
				Object[] options;
				int okOption;
				// Remove leads on Mac and trails elsewhere; okOption follows its index so the
				// later comparison matches whichever order was used.
				if (CUtils.isMac)
				{
					options = new Object[] { remove, cancel };
					okOption = 0;
				}
				else
				{
					options = new Object[] { cancel, remove };
					okOption = 1;
				}
				
					String status = GUIResources.getPlural("errors", numPolicies,
							"Data Retention Policy ''{0}'' will be deleted.",
							"The selected policies will be deleted.");
					String reason;
					if (isDefaultPolicy)
					{
						reason = GUIResources.getText("errors",
								"The Data Retention Policy for new Charts will revert to the original default.");
						// The newline separates the revert note from the following sentence only
						// when several policies are removed.
						if (policiesToRemove.size() > 1)
						{
							reason = reason + "\n";
						}
					}
					else
					{
						reason = "";
					}
					reason = reason + MessageFormat.format(GUIResources.getText("errors",
							"Any maps, devices, interfaces, or datasets that are currently using this policy will be changed to ''{0}''."),
							DataRetentionPolicyList.DEFAULT.getName());
					String title = GUIResources.getPlural("errors", numPolicies, "Delete ''{0}''", "Delete Policies");
					
					// The dialog is shown modal...
					Window window = SwingUtilities.windowForComponent(this);
					// getOptionNow returns the chosen option only after the modal dialog closes;
					// policyName is IMML-escaped before it goes into the status text.
					int option = OptionDialogFactory.getOptionNow(window, MessageFormat.format(status,
							IMDocument.escapeIMML(policyName)), reason, MessageFormat.format(title,
							policyName), -1, JOptionPane.WARNING_MESSAGE, options, cancel,
							CGenericDialog.DOCUMENT_MODAL, true);
					
					if (option == okOption)
					{
						// Only do this if "OK" was pressed
						connection.removeRetentionPolicy(policiesToRemove, new RemovePolicyListener(connection, window));
					}
				}
			}
	}
	
	public void hyperlinkUpdate(HyperlinkEvent e)
	{
		HyperlinkEvent.EventType type = e.getEventType();
		// The source is the IMML message pane this listener was added to.
		Component message = (Component) e.getSource();
		
		if (type == HyperlinkEvent.EventType.ENTERED)
		{
			message.setCursor(GraphicsUtilities.LINK_CURSOR);
		}
		else if (type == HyperlinkEvent.EventType.EXITED)
		{
			// A null cursor makes the component use its parent's cursor again.
			message.setCursor(null);
		}
		else if (isShowing())
		{
			// Any other event type, such as a click, opens the server settings at the Reports
			// Server pane, but only while this pane is showing.
			EditServerSettingsAction.editServerSettings(
				SwingUtilities.windowForComponent(this), connection, "Reports Server");
		}
	}
	
	private static class PolicyListTableModel extends ListTableModel<RetentionPolicy>
	{
		/**
		 * The constant order fixes the column indexes: getColumnName, getColumnClass and
		 * getValueAt index values() by column number, and the comparator array in the constructor
		 * follows the same order.
		 */
		public enum Column
		{
			NAME(GUIResources.getText("column", "Name")),
			RAW(GUIResources.getText("column", "Original")),
			FIVE_MIN(GUIResources.getText("column", "5 Min.")),
			HOURLY(GUIResources.getText("column", "Hourly")),
			DAILY(GUIResources.getText("column", "Daily")),
			SERVER(GUIResources.getText("column", "Chart Data"));
			
			private String label;
			
			private Column(String s)
			{
				label = s;
			}
			
			public String toString()
			{
				return label;
			}
		}
		
		PolicyListTableModel(DataRetentionPolicyList policyList)
		{
			super(policyList);
		}
		
		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		public int getColumnCount()
		{
			return Column.values().length;
		}
		
		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnName(int)
		 */
		public String getColumnName(int column)
		{
			return Column.values()[column].toString();
		}
		
		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnClass(int)
		 */
		public Class<?> getColumnClass(int columnIndex)
		{
			// The class chosen here steers renderer lookup: Long columns use
			// PolicyExpirationRenderer, the SERVER column ServerStorageRenderer, and NAME falls to
			// the default.
			Class<?> clazz;
			
			switch(Column.values()[columnIndex])
			{
			case RAW:
			case FIVE_MIN:
			case HOURLY:
			case DAILY:
				clazz = Long.class;
				break;
			case SERVER:
				clazz = Object.class;
				break;
			default:
				clazz = String.class;
				break;
			}
			
			return clazz;
		}
		
		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			// super.getValueAt is cast to RetentionPolicy, so every row element must be one.
			// Column 0 keeps that object unchanged; other columns extract an expiration number or
			// the storage value.
			Object value = super.getValueAt(rowIndex, columnIndex);
			RetentionPolicy policy = (RetentionPolicy) value;
			
			if (columnIndex > 0)
			{
				switch(Column.values()[columnIndex])
				{
				case RAW:
					value = Long.valueOf(policy.getRawExpiration());
					break;
				case FIVE_MIN:
					value = Long.valueOf(policy.getFiveExpiration());
					break;
				case HOURLY:
					value = Long.valueOf(policy.getHourlyExpiration());
					break;
				case DAILY:
					value = Long.valueOf(policy.getDailyExpiration());
					break;
				case SERVER:
					value = policy.getServerStorageValue();
					break;
				default:
					value = policy.toString();
					break;
				}
			}
			
			return value;
		}
	}
	
	private static class PolicyExpirationRenderer extends DefaultTableListRenderer
	{
		private static final int DAYS_IN_YEAR = 365;
		private static final int DAYS_IN_MONTH = 30;
		private static final int DAYS_IN_WEEK = 7;
		
		/* (non-Javadoc)
		 * @see com.dalteren.gui.swing.DefaultTableListRenderer#setValue(java.lang.Object)
		 */
		protected void setValue(Object value)
		{
			// Numbers are days: negative shows "Forever" and zero "None". Otherwise the largest of
			// year, 30-day month and week that divides evenly is used. Example: 730 gives 2 Years,
			// 60 gives 2 Months, 14 gives 2 Weeks and 45 gives 45 Days; 360 gives 12 Months
			// because it is not a multiple of 365.
			if (value instanceof Number)
			{
				int days = ((Number) value).intValue();
				if (days < 0)
				{
					value = GUIResources.getText("label", "Forever");
				}
				else if (days == 0)
				{
					value = GUIResources.getText("label", "None");
				}
				else if (days / DAYS_IN_YEAR > 0 && days % DAYS_IN_YEAR == 0)
				{
					days = days / DAYS_IN_YEAR;
					value = GUIResources.getPlural("label", days, "{0,number,integer} Year", "{0,number,integer} Years", true);
				}
				else if (days / DAYS_IN_MONTH > 0 && days % DAYS_IN_MONTH == 0)
				{
					days = days / DAYS_IN_MONTH;
					value = GUIResources.getPlural("label", days, "{0,number,integer} Month", "{0,number,integer} Months", true);
				}
				else if (days / DAYS_IN_WEEK > 0 && days % DAYS_IN_WEEK == 0)
				{
					days = days / DAYS_IN_WEEK;
					value = GUIResources.getPlural("label", days, "{0,number,integer} Week", "{0,number,integer} Weeks", true);
				}
				else
				{
					value = GUIResources.getPlural("label", days, "{0,number,integer} Day", "{0,number,integer} Days", true);
				} 
			}
			
			super.setValue(value);
		}
	}
	
	private static class PolicyExpirationComparator extends NumberComparator
	{
		/* (non-Javadoc)
		 * @see com.dalteren.util.NumberComparator#compare(java.lang.Number, java.lang.Number)
		 */
		public int compare(Number num1, Number num2)
		{
			// Negative expirations rank above every non-negative value and equal to each other;
			// two non-negative values go to NumberComparator. Example: (-1, 30) gives 1, (10, -1)
			// gives -1 and (-1, -5) gives 0.
			long exp1 = num1.longValue();
			long exp2 = num2.longValue();
			
			int cmp;
			if (exp1 < 0 && exp2 >= 0)
			{
				cmp = 1;
			}
			else if (exp2 < 0)
			{
				cmp = exp1 < 0 ? 0 : -1;
			}
			else
			{
				cmp = super.compare(Long.valueOf(exp1), Long.valueOf(exp2));
			}
			
			return cmp;
		}
	}
	
	private static class ServerStorageRenderer extends DefaultTableListRenderer
	{
		private final List<ServerStorageType> serverStorageTypes;
		
		public ServerStorageRenderer(List<ServerStorageType> dataStorageTypes)
		{
			serverStorageTypes = dataStorageTypes;
		}
		
		/* (non-Javadoc)
		 * @see com.dalteren.gui.swing.DefaultTableListRenderer#setValue(java.lang.Object)
		 */
		protected void setValue(Object value)
		{
			// Replaces a storage ID with the toString() of the first type whose getID() equals it;
			// unmatched and null values render unchanged.
			if (value != null)
			{
				for (ServerStorageType type : serverStorageTypes)
				{
					if (value.equals(type.getID()))
					{
						value = type.toString();
						break;
					}
				}
			}
			super.setValue(value);
		}
	}
	
	private static class ServerStorageComparator extends StringComparator
	{
		private final List<ServerStorageType> serverStorageTypes;
		
		public ServerStorageComparator(List<ServerStorageType> dataStorageTypes)
		{
			serverStorageTypes = dataStorageTypes;
		}
		
		/* (non-Javadoc)
		 * @see com.dalteren.util.StringComparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(Object obj1, Object obj2)
		{
			// Both sides are resolved to their ServerStorageType before StringComparator compares
			// them, so rows sort by type rather than by raw ID.
			return super.compare(getStorageType(obj1), getStorageType(obj2));
		}
		
		private Object getStorageType(Object id)
		{
			// Stops at the first type with an equal ID; a null or unknown ID is returned itself,
			// so the comparison still has a value.
			Object value = null;
			if (id != null)
			{
				Iterator<ServerStorageType> typeItr = serverStorageTypes.iterator();
				while (value == null && typeItr.hasNext())
				{
					ServerStorageType type = typeItr.next();
					if (id.equals(type.getID()))
					{
						value = type;
					}
				}
			}
			
			if (value == null)
			{
				value = id;
			}
			return value;
		}
	}
	
	private static class AddPolicyListener implements ActionListener, KaliEventResponder
	{
		private final IMConnection connection;
		private final Window window;
		
		public AddPolicyListener(IMConnection conn, Window w)
		{
			connection = conn;
			window = w;
		}
		
		/* (non-Javadoc)
		 * @see com.dalteren.kali.KaliEventResponder#handleKaliResponse(com.dalteren.kali.KaliResponse)
		 */
		public void handleKaliResponse(KaliResponse evt)
		{
			// Only non-OK responses lead to a message. A SERVER_ERROR whose text is "Unknown
			// command." is handled like UNDEFINED and UNIMPLEMENTED and gets upgrade text. Other
			// server errors, UNAUTHORIZED and BAD_PARAMETER keep the server's text as the reason,
			// and remaining codes also go to KaliDebug.handleError. A dialog appears only when a
			// reason exists, so a failure without a value outside the upgrade cases shows nothing.
			int responseCode = evt.getResponseCode();
			if (responseCode != KaliResponse.OK)
			{
				Object value = evt.getValue();
				String title = GUIResources.getText("errors", "Add Policy Failed");
				String status = GUIResources.getText("errors", "Unable to add a new Retention Policy.");
				String reason = value != null ? value.toString() : null;
				switch (responseCode)
				{
					case KaliResponse.SERVER_ERROR:
						if (!"Unknown command.".equals(reason))
						{
							break;
						}
						// An unknown command means the server is too old; fall through
					case KaliResponse.UNDEFINED:
					case KaliResponse.UNIMPLEMENTED:
						status = GUIResources.getText("errors", "This feature is not implemented in this version of the InterMapper server software.");
						reason = GUIResources.getText("errors", "Please upgrade the server to {0} or later.");
						reason = MessageFormat.format(reason, "5.5");
						title = GUIResources.getText("errors", "Unimplemented Feature");
						break;
					case KaliResponse.UNAUTHORIZED:
					case KaliResponse.BAD_PARAMETER:
						break;
					default:
						KaliDebug.handleError(evt);
						break;
				}
				
				if (reason != null)
				{
					OptionDialogFactory.showMessageDialogLater(window, status, reason, title,
							JOptionPane.WARNING_MESSAGE);
				}
			}
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// RetentionPolicyDialog fires this with itself as source; a null policy from
			// getPolicy() sends nothing, otherwise this object receives the server's reply.
			Object source = e.getSource();
			if (source instanceof RetentionPolicyDialog)
			{
				RetentionPolicy newPolicy = ((RetentionPolicyDialog) source).getPolicy();
				if (newPolicy != null)
				{
					connection.addRetentionPolicy(newPolicy, this);
				}
			}
		}
	}

	private static class EditPolicyListener implements ActionListener, KaliEventResponder
	{
		private final IMConnection connection;
		private final Window window;
		
		public EditPolicyListener(IMConnection conn, Window w)
		{
			connection = conn;
			window = w;
		}
		
		/* (non-Javadoc)
		 * @see com.dalteren.kali.KaliEventResponder#handleKaliResponse(com.dalteren.kali.KaliResponse)
		 */
		public void handleKaliResponse(KaliResponse evt)
		{
			// Same response handling as AddPolicyListener, with edit-specific title and status
			// texts.
			int responseCode = evt.getResponseCode();
			if (responseCode != KaliResponse.OK)
			{
				Object value = evt.getValue();
				String title = GUIResources.getText("errors", "Edit Policy Failed");
				String status = GUIResources.getText("errors", "Unable to edit the Retention Policy.");
				String reason = value != null ? value.toString() : null;
				switch (responseCode)
				{
					case KaliResponse.SERVER_ERROR:
						if (!"Unknown command.".equals(reason))
						{
							break;
						}
						// An unknown command means the server is too old; fall through
					case KaliResponse.UNDEFINED:
					case KaliResponse.UNIMPLEMENTED:
						status = GUIResources.getText("errors", "This feature is not implemented in this version of the InterMapper server software.");
						reason = GUIResources.getText("errors", "Please upgrade the server to {0} or later.");
						reason = MessageFormat.format(reason, "5.5");
						title = GUIResources.getText("errors", "Unimplemented Feature");
						break;
					case KaliResponse.UNAUTHORIZED:
					case KaliResponse.BAD_PARAMETER:
						break;
					default:
						KaliDebug.handleError(evt);
						break;
				}
				
				if (reason != null)
				{
					OptionDialogFactory.showMessageDialogLater(window, status, reason, title,
							JOptionPane.WARNING_MESSAGE);
				}
			}
		}
		
		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();
			if (source instanceof RetentionPolicyDialog)
			{
				RetentionPolicy changedPolicy = ((RetentionPolicyDialog) source).getPolicy();
				if (changedPolicy != null)
				{
					// This listener is passed as the responder, so the server's reply comes back
					// to handleKaliResponse above.
					connection.editRetentionPolicy(changedPolicy, this);
				}
			}
		}
	}
	
	private static class RemovePolicyListener implements ActionListener, KaliEventResponder
	{
		private final IMConnection connection;
		private final Window window;
		
		public RemovePolicyListener(IMConnection conn, Window w)
		{
			connection = conn;
			window = w;
		}
		
		/* (non-Javadoc)
		 * @see com.dalteren.kali.KaliEventResponder#handleKaliResponse(com.dalteren.kali.KaliResponse)
		 */
		public void handleKaliResponse(KaliResponse evt)
		{
			// Same response handling as the other listeners, with removal-specific title and
			// status texts.
			int responseCode = evt.getResponseCode();
			if (responseCode != KaliResponse.OK)
			{
				Object value = evt.getValue();
				String title = GUIResources.getText("errors", "Remove Policy Failed");
				String status = GUIResources.getText("errors", "Unable to remove the Retention Policy.");
				String reason = value != null ? value.toString() : null;
				switch (responseCode)
				{
					case KaliResponse.SERVER_ERROR:
						if (!"Unknown command.".equals(reason))
						{
							break;
						}
						// An unknown command means the server is too old; fall through
					case KaliResponse.UNDEFINED:
					case KaliResponse.UNIMPLEMENTED:
						status = GUIResources.getText("errors", "This feature is not implemented in this version of the InterMapper server software.");
						reason = GUIResources.getText("errors", "Please upgrade the server to {0} or later.");
						reason = MessageFormat.format(reason, "5.5");
						title = GUIResources.getText("errors", "Unimplemented Feature");
						break;
					case KaliResponse.UNAUTHORIZED:
					case KaliResponse.BAD_PARAMETER:
						break;
					default:
						KaliDebug.handleError(evt);
						break;
				}
				
				if (reason != null)
				{
					OptionDialogFactory.showMessageDialogLater(window, status, reason, title,
							JOptionPane.WARNING_MESSAGE);
				}
			}
		}
		
		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();
			if (source instanceof RetentionPolicyDialog)
			{
				RetentionPolicy changedPolicy = ((RetentionPolicyDialog) source).getPolicy();
				if (changedPolicy != null)
				{
					connection.editRetentionPolicy(changedPolicy, this);
				}
			}
		}
	}
	
	/**
	 * Loads the default-policy property into the shared prefs map, then selects it in the pane.
	 */
	private static class PolicyPaneIntializer implements KaliEventResponder, Runnable
	{
		private final RetentionPolicyPane policyPane;
		private final Map<String,Object> prefs;
		
		PolicyPaneIntializer(Map<String,Object> prefMap, RetentionPolicyPane pane)
		{
			prefs = prefMap;
			policyPane = pane;
		}
		
		public void run()
		{
			// Runs on the event thread after a successful reply; the pane gets whatever value the
			// reply held for the key, which is null if the reply map lacked it.
			Object defaultPolicy = prefs.get(RETENTION_POLICY_PREF);
			policyPane.setSelectedPolicy(defaultPolicy);
		}
		
		public void handleKaliResponse(KaliResponse evt)
		{
			// The old value is dropped first, so after any failure prefs lacks the key and
			// getChanges reports nothing.
			prefs.remove(RETENTION_POLICY_PREF);
			int responseCode = evt.getResponseCode();
			boolean okResponse = responseCode == KaliResponse.OK;
			
			if (!okResponse)
			{
				switch (responseCode)
				{
					// These three codes show the server's message in an error dialog; the value is
					// cast to String, so it must be text or null.
					case KaliResponse.UNDEFINED:
					case KaliResponse.UNAUTHORIZED:
					case KaliResponse.BAD_PARAMETER:
						String status = GUIResources.getText("errors", "Unable to get {0} settings.");
						OptionDialogFactory.showMessageDialogLater(SwingUtilities.windowForComponent(policyPane),
								MessageFormat.format(status, "Data Retention"), (String) evt.getValue(),
								GUIResources.getText("errors", "Invalid Preferences"), JOptionPane.ERROR_MESSAGE);
						break;
					default:
						KaliDebug.handleError(evt);
						break;
				}
			}
			else
			{
				Object value = evt.getValue();
				// Only a Map reply is merged, and putAll keeps every key it holds. An empty map
				// schedules nothing; otherwise invokeLater runs the selection on the event thread.
				if (value instanceof Map)
				{
					@SuppressWarnings("unchecked")
					Map<String,Object> tmpMap = (Map<String,Object>) value;
					prefs.putAll(tmpMap);
					if (prefs.size() > 0)
					{
						EventQueue.invokeLater(this);
					}
				}
			}
		}
	}
}
