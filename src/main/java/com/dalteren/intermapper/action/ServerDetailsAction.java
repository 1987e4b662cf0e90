/*
 * Opens a dialog for switching server-side detailed logging on and off. When the action fires it
 * builds a LogDetailsDialog, which asks each connected admin server for its log categories through
 * an asynchronous "details" property request. DetailsListParser turns each reply into DetailedLog
 * entries, and a DetailsListListener stores them as that server's checklist model. Choosing a
 * server in the combo box shows its checklist. OK sends one "details" debug command for each row
 * whose box differs from the state the server reported, then opens the Debug log.
 */
package com.dalteren.intermapper.action;

import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.JCheckList;
import com.dalteren.gui.swing.ListComboBoxModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.PassiveTextField;
import com.dalteren.intermapper.AdminConnectionList;
import com.dalteren.intermapper.ConnectionList;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.intermapper.net.LogIMConnection;
import com.dalteren.kali.KaliAttributes;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.kali.ParseException;
import com.dalteren.util.LocalizableString;
import com.dalteren.xml.XMLName;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

public class ServerDetailsAction
	extends javax.swing.AbstractAction
{
	/**
	 * Held weakly so this action does not keep its component alive; once the component is
	 * collected, the reference is dropped and the dialog gets no owner component.
	 */
	private java.lang.ref.Reference<Component> parent;
	
	public ServerDetailsAction(Component component)
	{
		super("server-details");
		parent = new java.lang.ref.WeakReference<Component>(component);
	}
	
	public void actionPerformed(java.awt.event.ActionEvent evt)
	{
		Component c = null;
		if (parent != null)  {
			c = parent.get();
			if (c == null)  {
				parent.clear();
				parent = null;
			}
		}
		
		// JOptionPane.getFrameForComponent falls back to the shared root frame when c is null; the
		// dialog constructor lays out and shows itself, so nothing is kept here.
		new LogDetailsDialog(JOptionPane.getFrameForComponent(c));
	}
	
	private static class LogDetailsDialog
		extends com.dalteren.gui.swing.CGenericDialog
		implements java.awt.event.ActionListener,
				   java.awt.event.ItemListener,
				   com.dalteren.kali.KaliEventListener
	{
		/**
		 * Fallback categories for servers whose details reply is not OK. No label ends in '*', so
		 * every default row starts unchecked, and each listener copies these rows into a fresh
		 * model rather than sharing this one.
		 */
		private final static JCheckList.CheckListModel DEFAULT_DETAILS_MODEL;
		
		static  {
			List<DetailedLog> items = new ArrayList<DetailedLog>(10);
			items.add(new DetailedLog("net", GUIResources.getText("label", "Network Events")));
			items.add(new DetailedLog("graph", GUIResources.getText("label", "Graph Events")));
			items.add(new DetailedLog("collaborator", GUIResources.getText("label", "Collaborator")));
			items.add(new DetailedLog("smtp", GUIResources.getText("label", "SMTP Connections")));
			items.add(new DetailedLog("probe", GUIResources.getText("label", "TCP Probe Connections")));
			items.add(new DetailedLog("paging", GUIResources.getText("label", "Modem Paging")));
			items.add(new DetailedLog("cmd-line", GUIResources.getText("label", "Command-Line Probes and Notifiers")));
			items.add(new DetailedLog("snmpv3", GUIResources.getText("label", "Dump SNMPv3 packets")));
			Collections.sort(items);
			DEFAULT_DETAILS_MODEL = new JCheckList.CheckListModel(new GenericListModel(items));
		}
		
		private final JComboBox serverChoice;
		private final JTextField filterString = new PassiveTextField(16);
		private final JCheckList detailList = new JCheckList();
		
		private final JButton ok = new JButton(GUIResources.getText("button", "OK")),
									 cancel = new JButton(GUIResources.getText("button", "Cancel"));
		/**
		 * One checklist model per connection, indexed like the AdminConnectionList behind the
		 * combo box; a slot stays null until that server's reply arrives, and for good if the
		 * server was not connected when the dialog opened.
		 */
		private final JCheckList.CheckListModel[] serverDetailsModels;
		
		private LogDetailsDialog(Frame owner)
		{
			super(owner, GUIResources.getText("title", "Detailed Logging"), true);
			setModality(DOCUMENT_MODAL, true); // unnecessary, but say so explicitly for clairity
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			JPanel contentPane = new CGenericPanel(null);
			contentPane.setLayout(new javax.swing.BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
			// allocate which log options each server has and what state (on/off) they are in..
			ConnectionList connectionListModel = new AdminConnectionList();
			serverDetailsModels = new JCheckList.CheckListModel[connectionListModel.getSize()];
			// query each server for its log options..
			for (int i=0; i<connectionListModel.getSize(); i++)  {
				IMConnection conn = connectionListModel.getConnection(i);
				if (conn.isConnected())  {
					// The parser is registered for the detailslist tag before the request so the
					// reply arrives as DetailedLog objects; the listener removes it once the reply
					// is handled.
					conn.setTagParser(DetailsListParser.DETAILS_LIST, new DetailsListParser());
					conn.getProperty("details",
								new DetailsListListener(serverDetailsModels, i, conn),
								false /*not waiting*/);
				}
			}
			
			Container panel = new Box(BoxLayout.LINE_AXIS);
			JLabel label = new JLabel(GUIResources.getText("label", "Detailed Logging for Server:"));
			serverChoice = new GenericComboBox(new ListComboBoxModel(connectionListModel));
			label.setLabelFor(serverChoice);
			panel.add(label);
			panel.add(Box.createHorizontalGlue());
			contentPane.add(panel);
			
			contentPane.add(Box.createVerticalStrut(8));
			
			panel = new Box(BoxLayout.LINE_AXIS);
			panel.add(Box.createHorizontalStrut(12));
			panel.add(serverChoice);
			panel.add(Box.createHorizontalGlue());
			contentPane.add(panel);
			
			// list of tags describing the various kind of debugging that will occur (filterable)..
			
			contentPane.add(Box.createVerticalStrut(16));
			
			panel = new Box(BoxLayout.LINE_AXIS);
			panel.add(Box.createHorizontalStrut(12));
			detailList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			panel.add(new GenericScrollPane(detailList,
									ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
									ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED));
			contentPane.add(panel);
			
			contentPane.add(Box.createVerticalStrut(16));
			
			
			// the filter string (for IP addr?)..
			
			panel = new Box(BoxLayout.LINE_AXIS);
			panel.add(Box.createHorizontalStrut(12));
			label = new JLabel(GUIResources.getText("label", "IP Address Filter:"));
			label.setLabelFor(filterString);
			panel.add(label);
			panel.add(Box.createHorizontalStrut(4));
			panel.add(filterString);
			contentPane.add(panel);
			
			contentPane.add(Box.createVerticalStrut(24));
			
			Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
			layoutConfirmationButtons(buttonPanel, ok, cancel);
			contentPane.add(buttonPanel);
			
			contentPane.setBorder(BorderFactory.createEmptyBorder(14, 18, 14, 18));
			setContentPane(contentPane);
			
			setResizable(false);
			
			// Listen for button presses and server selection changes.
			getRootPane().setDefaultButton(ok);
			ok.addActionListener(this);
			cancel.addActionListener(this);
			serverChoice.addItemListener(this);
			
			// No event exists yet, so the handler is called directly to load or disable the list
			// for the initially selected server.
			itemStateChanged(null);// manually tell ourself to fixup the list..
			pack();
			setSize(getWidth()+100, getHeight());
			WindowPositioner.setLocationRelativeTo(getOwner(), this);
			initCancelButton(cancel);
			setVisible(true);
		}
		
		public void dispose()
		{
			super.dispose();
			ok.removeActionListener(this);
			cancel.removeActionListener(this);
			serverChoice.removeItemListener(this);
		}
		
		/**
		 * OK and the Enter default button both reach here; only Cancel goes straight to closing. A
		 * missing or disconnected server beeps and leaves the dialog open.
		 */
		public void actionPerformed(java.awt.event.ActionEvent evt)
		{
			Object source = evt.getSource();
			if (source != cancel)  {
				IMConnection connection = getSelectedServer();
				if (connection == null || !connection.isConnected())  {
					getToolkit().beep();
					serverChoice.requestFocus();
					return;
				}
				
				// each server could essentially have a different log (or even non-log)
				// buttons...
				
				List<DetailedLog> selectedLogs = new LinkedList<DetailedLog>();
				// Only toggled rows are sent: a log reported as 'Graph Events*' starts checked
				// (state true), so unchecking it gives false != true and it is added, while an
				// untouched row is skipped.
				final int numRows = detailList.getRowCount();
				for (int i=0; i<numRows; i++)  {
					Boolean value = (Boolean)detailList.getValueAt(i, 0);
					DetailedLog log = ((DetailedLog)detailList.getValueAt(i, 1));
					if (value.booleanValue() != log.getState())  {
						selectedLogs.add(log);
					}
				}
				
				if (selectedLogs.size() > 0)  {
					// Convert to map of arguments for Kali commands.
					Map<String,String> args = new HashMap<String,String>(2, 1.0f);
					if (filterString.isShowing())  {
						args.put("address", filterString.getText());
					}
					for(DetailedLog dlog : selectedLogs)  {
						args.put("log", dlog.getValue());
						connection.doServerDebug("details", args, this);
					}
					if (connection instanceof LogIMConnection)  {
						((LogIMConnection)connection).getLogManager().openLog("Debug");
					}
				}
			}
			setVisible(false);
			dispose();
		}
		
		/**
		 * Combo and array indexes line up because the combo box wraps the same connection list
		 * that sized serverDetailsModels. A disconnected server only disables the controls and
		 * leaves the previous list showing.
		 */
		public void itemStateChanged(ItemEvent evt)
		{
			ListEntry connEntry = (ListEntry)serverChoice.getSelectedItem();
			IMConnection connection = (connEntry != null) ? IMConnectionFactory.getConnection(connEntry.getID()) : null;
			final boolean enabled = (connection != null && connection.isConnected());
			if (enabled)  {
				setChoiceModel(serverDetailsModels[serverChoice.getSelectedIndex()]);
			}
			enableControls(enabled);
		}
		
		/**
		 * A null model means the server's reply has not arrived or the server was offline at open,
		 * so an empty, disabled list is shown.
		 */
		private void setChoiceModel(JCheckList.CheckListModel model)
		{
			final boolean enabled;
			if (model == null)  {
				enabled = false;
				// make empty model
				model = new JCheckList.CheckListModel(new GenericListModel(Collections.emptyList()));
			} else  {
				enabled = true;
			}
			detailList.setModel(model);
			enableControls(enabled);
		}
		
		public void enableControls(boolean b)
		{
			detailList.setEnabled(b);
			ok.setEnabled(b);
		}
		
		public void handleKaliUpdate(com.dalteren.kali.KaliUpdate evt)
		{
		}
		/**
		 * Answers to the doServerDebug commands; each non-OK code shows its own error dialog with
		 * the response value as the detailed text.
		 */
		public void handleKaliResponse(com.dalteren.kali.KaliResponse evt)
		{
			final int returnCode = evt.getResponseCode();
			if (KaliResponse.OK != returnCode)  {
				OptionDialogFactory.showMessageDialog(getParent(),
									GUIResources.getText("errors", "Unable to setup log details for the chosen server."),
									(String)evt.getValue() /*long msg*/,
									GUIResources.getText("errors", "Log Details"),
									JOptionPane.ERROR_MESSAGE);
			}
		}
		
		private IMConnection getSelectedServer()
		{
			ListEntry entry = (ListEntry)serverChoice.getSelectedItem();
			IMConnection conn;
			if (entry != null)  {
				conn = IMConnectionFactory.getConnection(entry.getID());
			} else  {
				conn = null;
			}
			return conn;
		}
		
		/**
		 * Receives one server's details reply, fills that server's slot in the shared model array,
		 * then passes to the event thread to show it if that server is still chosen.
		 */
		private class DetailsListListener
			implements KaliEventListener,
					Runnable
		{
			private final IMConnection connection;
			private final JCheckList.CheckListModel[] models;
			private final int index;
			
			DetailsListListener(JCheckList.CheckListModel[] models, int index, IMConnection conn)
			{
				connection = conn;
				this.models = models;
				this.index = index;
			}
			
			public void handleKaliUpdate(KaliUpdate update)
			{
			}
			
			public void handleKaliResponse(KaliResponse response)
			{
				if (response.getResponseCode() == KaliResponse.OK)  {
					@SuppressWarnings("unchecked")
					List<LocalizableString> keys = (List<LocalizableString>)response.getValue();
					Collections.sort(keys);
					
					JCheckList.CheckListModel checklistModel = new JCheckList.CheckListModel(new GenericListModel(keys));
					models[index] = checklistModel;
					final int numRows = checklistModel.getRowCount();
					DetailedLog log;
					for (int i=0; i<numRows; i++)  {
						log = (DetailedLog)checklistModel.getValueAt(i, 1);
						checklistModel.setValueAt(Boolean.valueOf(log.getState()), i, 0);
					}
				} else  {
					// use default list, in a model of its own for this server
					final int numDefaults = DEFAULT_DETAILS_MODEL.getRowCount();
					// A new model per server keeps check marks set for one server from showing up
					// for another.
					List<Object> defaults = new ArrayList<Object>(numDefaults);
					for (int i=0; i<numDefaults; i++)  {
						defaults.add(DEFAULT_DETAILS_MODEL.getValueAt(i, 1));
					}
					JCheckList.CheckListModel defaultModel = new JCheckList.CheckListModel(new GenericListModel(defaults));
					for (int i=0; i<numDefaults; i++)  {
						DetailedLog log = (DetailedLog)defaultModel.getValueAt(i, 1);
						defaultModel.setValueAt(Boolean.valueOf(log.getState()), i, 0);
					}
					models[index] = defaultModel;
				}
				// The reply is handled, so this connection no longer routes detailslist to the
				// parser.
				connection.removeTagParser(DetailsListParser.DETAILS_LIST);
				// The model is built on whatever thread delivered the response; showing it is
				// deferred to the Swing event thread.
				javax.swing.SwingUtilities.invokeLater(this);
			}
			
			public void run()
			{
				// Skipped if the user has switched servers meanwhile; the model stays in the array
				// and itemStateChanged shows it when the server is chosen again.
				if (getSelectedServer() == connection)  {
					setChoiceModel(models[index]);
				}
			}
		}
		
		/**
		 * A log category whose label may end in '*' to mark it as on at the server: 'SMTP
		 * Connections*' becomes label 'SMTP Connections' with originalState true.
		 */
		private static class DetailedLog
					extends LocalizableString
		{
			private final boolean originalState;
			
			DetailedLog(String logID, String logName)
			{
				super(logID, logName.replaceAll("\\*$", ""));
				originalState = logName.endsWith("*");
			}
			public boolean getState()
			{
				return originalState;
			}
		}
		
		/**
		 * Read-only adapter that fires no change events, so the wrapped list must not change once
		 * the model exists.
		 */
		private static class GenericListModel
			extends AbstractListModel
		{
			private final List<?> listData;
			GenericListModel(List<?> listData)
			{
				this.listData = listData;
			}
			public int getSize()
			{
				return listData.size();
			}
			public Object getElementAt(int i)
			{
				return listData.get(i);
			}
		}
		
		/**
		 * Turns a detailslist reply into a list of DetailedLog entries, one per nested details
		 * element, taking the ID from its name attribute and the label from its trimmed text.
		 */
		private static class DetailsListParser
			extends KaliElementHandler
		{
			public static final String DETAILS_LIST = "detailslist";
			
			private static final int DETAIL = getNameID("details");
			
			private List<Object> details;
			private String value;
			private int tag;
			
			public DetailsListParser()
			{
			}
			
			public void parse(XMLName name, KaliAttributes attributes, Object obj)
				throws ParseException
			{
				details = new ArrayList<Object>(10);
				// The root element's ID tells endElement when the reply is complete.
				tag = name.uniqueID;
				value = null;
				
				super.parse(name, attributes, obj);
			}
			
			public void startElement(XMLName name, KaliAttributes attributes)
			{
				final int ID = name.uniqueID;
				if (ID == DETAIL)  {
					this.value = attributes.get("name");
					buffer.reset();
				}
			}
			
			public void endElement(XMLName name)
			{
				final int ID = name.uniqueID;
				if (ID == DETAIL)  {
					details.add(new LogDetailsDialog.DetailedLog(value, buffer.toString().trim()));
					value = null;
				}
				
				if (ID == tag)  {
					endParsing();
				}
			}
			
			public Object getValue()
			{
				return details;
			}
			
			/**
			 * details is dropped only after super.endParsing() has run; from then until the next
			 * parse, getValue returns null and tag -1 matches no element.
			 */
			protected void endParsing()
			{
				super.endParsing();
				details = null;
				tag = -1;
			}
		}
	}
}
