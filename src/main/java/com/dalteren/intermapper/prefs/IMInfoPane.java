/*
 * Shows a server's registration summary and its list of licenses, fetched over an IMConnection,
 * and lets the user add, delete, inspect and activate licenses. `refresh` installs tag parsers and
 * asks the server for every registration pref at once. The answer arrives in `handleKaliResponse`,
 * which fills the summary through `setInfo`. `setInfo` then hands the license list to
 * `Initializer`, which runs on the event thread and rebuilds the shared `tables` map and the table
 * model. Property-change listeners on the summary and license prefs re-fetch one part at a time.
 * The `initialized` and `refreshing` flags keep requests from overlapping.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.DefaultTableListRenderer;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.IconFactory;
import com.dalteren.gui.swing.JOptionPaneModalityChanger;
import com.dalteren.gui.swing.ListToolBar;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.action.TableSelectionAction;
import com.dalteren.intermapper.Chooser;
import com.dalteren.intermapper.ServerRegisterDialog2;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.text.IMDocument;
import com.dalteren.intermapper.text.IMEditorKit;
import com.dalteren.intermapper.xml.ClientTableParser;
import com.dalteren.intermapper.xml.LicenseInfoParser;
import com.dalteren.kali.KaliEventResponder;
import com.dalteren.kali.KaliResponse;
import com.dalteren.util.NumberComparator;
import com.dalteren.util.StringComparator;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledEditorKit;

/**
 * Implements PrefsSavable so the license table's layout can be saved under a preference node named
 * by `getKey`.
 */
@SuppressWarnings("DuplicateThrows")
public final class IMInfoPane extends InfoPane implements ActionListener, ListSelectionListener, PropertyChangeListener, KaliEventResponder, PrefsSavable
{
	private static final String SUMMARY_PREF = "pref.info.im.registration.summary";
	private static final String LICENSE_PREF = "pref.info.im.registration.licenses";
	/**
	 * Wildcard key that fetches the name, summary, expiry, device counts and license list in one
	 * request.
	 */
	private static final String REG_PREFS = "pref.info.im.registration.*";

	/**
	 * Builds the text for the purchase link once per class. The system property replaces the
	 * built-in address when it is set and non-empty. If reading it throws SecurityException, the
	 * default stays. MessageFormat puts the address into the {0} slot of the localized markup.
	 */
	static
	{
		String txt = GUIResources.getText("label",
									"\\Pg0\\You can purchase additional licenses or " +
									"add-on products, or update your maintenance contract from our " +
									"\\U2={0}\\ordering site\\P0\\.");
		String url = "";
		try
		{
			url = System.getProperty("imserver.order", url);
		}
		catch(SecurityException ignore) {}
		if(url == null || url.isEmpty())
		{
			url = "https://www.vendor.example/intermapper/";
		}
		BUY_TEXT = MessageFormat.format(txt,url);
	}

	/**
	 * Starts with a model over a null list, which shows zero rows; the first `Initializer` run
	 * replaces it with a model over the real list.
	 */
	private final GenericTableList licenseTable = new GenericTableList(new LicenseTableModel(null)); 
	private final JButton register, delete, info;
	private final JTextPane buyText;
	/**
	 * Maps each license's table reference to its client table data; null when there are no
	 * licenses.
	 */
	private Map<String, ClientTableData> tables;
	private String registeredName;
	/**
	 * False until the first `Initializer` installs the real model; later runs refill that model in
	 * place.
	 */
	private boolean registeredModel = false;
	private static final String BUY_TEXT;
	
	/**
	 * Stacks the license table, its toolbar, the summary text and the purchase text vertically. It
	 * ends with an empty `setInfo` so that placeholder text shows until the server answers.
	 */
	public IMInfoPane(IMConnection connection)
	{
		super(connection);
		Container centerPane = new Box(BoxLayout.PAGE_AXIS);
		licenseTable.setPreferredScrollableViewportSize(new Dimension(100, 80));
		centerPane.add(Box.createRigidArea(new Dimension(0, 6)));
		GenericScrollPane scrollPane = new GenericScrollPane(licenseTable);
		centerPane.add(scrollPane);
		ListToolBar toolbar = new ListToolBar(5);
		register = toolbar.addButton(IconFactory.getAddIcon());
		delete = toolbar.addButton(IconFactory.getRemoveIcon());
		info = toolbar.addButton(IconFactory.getInfoIcon());
		toolbar.addFiller();
		toolbar.useAttachedBorder(scrollPane);
		centerPane.add(toolbar);
		centerPane.add(Box.createRigidArea(new Dimension(0, 4)));
		
		// Renderers are chosen by the model's column class: column 0 uses the product renderer,
		// column 2 the count renderer and the rest the default renderer.
		licenseTable.setDefaultRenderer(String.class, new DefaultRenderer());
		licenseTable.setDefaultRenderer(LicenseInfo.class, new ProductRenderer());
		licenseTable.setDefaultRenderer(Integer.class, new CountRenderer());
		// The count column gets CountComparator so that zero counts sort last.
		licenseTable.setColumnComparators(new Comparator[] { StringComparator.INSTANCE,
											StringComparator.INSTANCE, new CountComparator(),
											StringComparator.INSTANCE });
        licenseTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The filler's minimum and preferred sizes are zero and its maximum width is unbounded, so
		// it takes the spare width and keeps the purchase text at the left.
		Dimension min = new Dimension(0, 0);
		Dimension max = new Dimension(Short.MAX_VALUE, 0);
		
		centerPane.add(Box.createRigidArea(new Dimension(0, 6)));
		centerPane.add(infoText);
		Container pane = new Box(BoxLayout.LINE_AXIS);
		buyText = new JTextPane();
		buyText.setOpaque(false);
		buyText.setEditable(false);
		// A null cursor makes the text pane use its parent's cursor.
		buyText.setCursor(null);
		buyText.setFocusable(false);
		buyText.setMargin(new Insets(5,5,5,5));
		pane.add(buyText);
		pane.add(new Box.Filler(min, min, max));
		centerPane.add(Box.createRigidArea(new Dimension(0, 4)));
		centerPane.add(pane);
		add(centerPane, BorderLayout.CENTER);
		
		register.addActionListener(this);
		delete.addActionListener(this);
		info.addActionListener(this);
		licenseTable.getSelectionModel().addListSelectionListener(this);
		licenseTable.addActionListener(this);
		
		// The editor kit turns the markup in BUY_TEXT into styled text with a link, and the pane
		// itself handles clicks on that link.
		buyText.setEditorKit(IMEditorKit.defaultKit);
		buyText.addHyperlinkListener(this);
		buyText.setText(BUY_TEXT);
		
		register.setToolTipText(GUIResources.getText("tooltip", "Add a license"));
		info.setToolTipText(GUIResources.getText("tooltip", "View info for selected license"));
		delete.setToolTipText(GUIResources.getText("tooltip", "Delete selected license"));
		setInfo(new HashMap<String, Object>(0));
	}
	
	/**
	 * Undoes what `refresh` and the constructor registered, so the pane no longer listens to the
	 * connection or to the link. The text pane also stops using the shared default kit.
	 */
	@Override
	public void dispose()
	{
		buyText.removeHyperlinkListener(this);
		buyText.setEditorKit(new StyledEditorKit());
		connection.removePropertyChangeListener(SUMMARY_PREF, this);
		connection.removePropertyChangeListener(LICENSE_PREF, this);
		super.dispose();
	}
	
	@Override
	public String getName()
	{
		return "Server Information";
	}
	
	@Override
	public final boolean updateImmediately()
	{
		return true;
	}
	
	/**
	 * Runs only while `initialized` is false, so after the first answer only `forceRefresh` can
	 * start a new request. Each listener is removed before it is added, so repeated refreshes
	 * leave exactly one registration. Passing false for the cache forces a fresh server request,
	 * and the answer comes back to `handleKaliResponse`.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void refresh()
	{
		if(!initialized)
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// The register button stays disabled until the response re-enables it.
			if(register.isVisible())
			{
				register.setEnabled(false);
			}
			connection.setTagParser("serialnumber", new LicenseInfoParser());
			connection.setTagParser("client", new ClientTableParser());
			connection.removePropertyChangeListener(SUMMARY_PREF, this);
			connection.addPropertyChangeListener(SUMMARY_PREF, this);
			connection.removePropertyChangeListener(LICENSE_PREF, this);
			connection.addPropertyChangeListener(LICENSE_PREF, this);
			boolean useCache = false;
			connection.getProperty(REG_PREFS, this, useCache);
		}
	}
	
	/**
	 * Clearing `refreshing` here lets `forceRefresh` start again. A non-200 code or a value that
	 * is not a Map becomes an empty map, so the placeholder summary and an empty table show and
	 * the pane is disabled. The tag parsers installed by `refresh` are removed once the answer has
	 * been parsed.
	 */
	public void handleKaliResponse(KaliResponse evt)
	{
		setCursor(null);
		register.setEnabled(true);
		initialized = true;
		refreshing = false;
		Map<String,Object> prefs;
		int responseCode = evt.getResponseCode();
		boolean okResponse = (responseCode == 200);
		if(okResponse)
		{
			Object value = evt.getValue();
			if(value instanceof Map)
			{
				@SuppressWarnings("unchecked")
				Map<String,Object> tmpMap = (Map<String,Object>)value;
				prefs = tmpMap;
			}
			else
			{
				prefs = new HashMap<String,Object>(0);
			}
		}
		else
		{
			prefs = new HashMap<String,Object>(0);
		}
		setInfo(prefs);
		setEnabled(okResponse);
		connection.removeTagParser("serialnumber");
		connection.removeTagParser("client");
	}
	
	/**
	 * Column -1 is a special index that the license model answers with the whole LicenseInfo for
	 * the row. A missing selection (row -1) is ignored. An action from the table itself opens the
	 * info dialog just like the info button does.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		Object source = evt.getSource();
		if(source == register)
		{
			doRegister();
		}
		else if(source == delete)
		{
			int row = licenseTable.getSelectedRow();
			if(row >= 0)
			{
				deleteLicense((LicenseInfo)licenseTable.getValueAt(row, -1));
			}
		}
		else if(source == info || source == licenseTable)
		{
			int row = licenseTable.getSelectedRow();
			if(row >= 0)
			{
				showInfo((LicenseInfo)licenseTable.getValueAt(row, -1));
			}
		}
	}
	
	public void valueChanged(ListSelectionEvent e)
	{
		enableButtons();
	}

	/**
	 * A summary change refetches only the summary text and then forces a full refresh. A license
	 * change installs the parsers again and refetches only the license list, and `ListUpdater`
	 * removes the parsers afterwards.
	 */
	public void propertyChange(PropertyChangeEvent e)
	{
		String property = e.getPropertyName();
		if(SUMMARY_PREF.equals(property))
		{
			connection.getProperty(property, new PropertyUpdater(property, infoText), false);
			forceRefresh();
		}
		else if(LICENSE_PREF.equals(property))
		{
			connection.setTagParser("serialnumber", new LicenseInfoParser());
			connection.setTagParser("client", new ClientTableParser());
			connection.getProperty(property, new ListUpdater(), false);
		}
	}
	
	/**
	 * Uses the enclosing window as parent when it is a Dialog, otherwise the frame. The one-shot
	 * listener removes itself on its first event and refreshes only when the dialog was not
	 * cancelled.
	 */
	public void doRegister()
	{
		Window w = SwingUtilities.windowForComponent(this);
		Window parent = (w instanceof Dialog) ? w : JOptionPane.getFrameForComponent(this);
		String title = GUIResources.getText("title","Add InterMapper Server License");
		final ServerRegisterDialog2 dialog = new ServerRegisterDialog2(parent, title, connection, registeredName, (byte)2);
		dialog.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.removeActionListener(this);
				if(!dialog.wasCancelled())
				{
					forceRefresh();
				}
			}
		});
		dialog.setVisible(true);
        dialog.toFront();
        dialog.setAlwaysOnTop(true);
		if(CUtils.isLinux)
		{
			Chooser.minimizeChooser();
		}
	}
	
	// PrefsSavable interface
	public String getKey()
	{
		return CUtils.escapePreferenceNode(getName());
	}
	
	/**
	 * Accepts either the pane's own node or a parent of it. If the given node is not named by
	 * `getKey`, it moves to the child of that name. A missing child or a backing-store failure
	 * returns false without touching the table. Example: `Initializer` passes the node at
	 * `getPreferenceKey()`, whose last part is the key, so the table initializes from it directly.
	 */
	public boolean init(Preferences prefs)
	{
		boolean inited = true;
		String key = getKey();
		if(!key.equals(prefs.name()))
		{
			try
			{
				if(prefs.nodeExists(key))
				{
					prefs = prefs.node(key);
				}
				else
				{
					inited = false;
				}
			}
			catch(BackingStoreException err)
			{
				inited = false;
			}
		}
		if(inited)
		{
			if(key.equals(prefs.name()))
			{
				inited = licenseTable.init(prefs);
			}
		}
		return inited;
	}
	
	/**
	 * Unlike `init`, this creates the child node when it is missing, because `Preferences.node`
	 * creates absent nodes.
	 */
	public void save(Preferences prefs)
	{
		String key = getKey();
		if(!key.equals(prefs.name()))
		{
			prefs = prefs.node(key);
		}
		licenseTable.save(prefs);
	}
	
	/**
	 * Adds two steps to the shared table updater: it stores each newly received table in the
	 * pane's map under its reference, and it hides the "license" column.
	 */
	private static class TableUpdater extends RemoteServerPane.TableUpdater
	{
		private final Map<String, ClientTableData> tableDataMap;
		
		TableUpdater(String tableID, Map<String, ClientTableData> tables,
					 ClientTableData data, GenericTableList t,
					 IMConnection conn, String prefsKey)
		{
			super(tableID, data, t, conn, prefsKey);
			tableDataMap = tables;
		}
		
		public void initTable(ClientTableData clientTableData)
		{
			if(clientTableData != null)
			{
				if(tableDataMap != null)
				{
					tableDataMap.put(tableRef, clientTableData);
				}
				// Drop the "license" column from the displayed columns.
				String[] columnNames = clientTableData.getColumns();
				int licenseColumn = -1;
				// The loop stops at the first case-insensitive match, so only one "license" column
				// is removed.
				for(int i=0; licenseColumn < 0 && i < columnNames.length; ++i)
				{
					if("license".equalsIgnoreCase(columnNames[i]))
					{
						licenseColumn = i;
					}
				}
				if(licenseColumn >= 0)
				{
					// Copies the columns before and after the match into an array one shorter.
					// Example: [name, License, addr] gives index 1, so one element is copied
					// before it and one after it, giving [name, addr]. When the match is the last
					// column, the second copy is skipped.
					String[] tmp = new String[columnNames.length-1];
					if(licenseColumn > 0)
					{
						System.arraycopy(columnNames, 0, tmp, 0, licenseColumn);
					}
					if(licenseColumn < tmp.length)
					{
						System.arraycopy(columnNames, licenseColumn+1,
										 tmp, licenseColumn,
										 tmp.length-licenseColumn);
					}
					columnNames = tmp;
				}
				clientTableData.setColumns(columnNames);
				super.initTable(clientTableData);
			}
		}
	}
	
	/**
	 * Shows the license text. When the license's table reference is in `tables`, a client table
	 * goes below it, capped at 80 pixels of viewport height. Client-type tables also get a
	 * Disconnect button.
	 */
	@SuppressWarnings("cs:InnerAssignment")
	private void showInfo(LicenseInfo license)
	{
		GenericTableList table = null;
		String tablePrefsKey = null;
		Object[] options;
		
		IMMLPane imml = new IMMLPane();
		imml.setText(license.getInfo());
		
		String tableRef = license.getTableRef();
		Container mainComponent = imml;
		if(tableRef != null)
		{
			ClientTableData tableData = tables.get(tableRef);
			if(tableData != null)
			{
				table = new GenericTableList();
				tablePrefsKey = getPreferenceKey() + "/" + CUtils.escapePreferenceNode(tableRef);
				TableUpdater tableUpdater = new TableUpdater(tableRef, tables, tableData, table, connection, tablePrefsKey);
				table.setEditable(false);
				Dimension size = table.getPreferredScrollableViewportSize();
				size.height = Math.min(size.height, 80);
				table.setPreferredScrollableViewportSize(size);
				JScrollPane scrollpane = new GenericScrollPane(table);
				mainComponent = new CGenericPanel(new BorderLayout(0,8));
				mainComponent.add(imml, BorderLayout.PAGE_START);
				mainComponent.add(scrollpane, BorderLayout.CENTER);
				// Loads the table's rows before the dialog is built, so the dialog can be sized to
				// its content.
				tableUpdater.refreshTable();
				if(tableData.getType().equals("client"))
				{
					Container row = new Box(BoxLayout.LINE_AXIS);
					row.add(Box.createHorizontalGlue());
					JButton disconnect = new JButton(new DisconnectAction(table, tableUpdater, connection));
					disconnect.setToolTipText(GUIResources.getText("tooltip","Disconnect the selected client"));
					disconnect.setText(GUIResources.getText("button","Disconnect"));
					row.add(disconnect);
					mainComponent.add(row, BorderLayout.PAGE_END);
				}
			}
			else
			{
				CDebug.warn("IMInfoPane", "Unable to find table: "+tableRef);
			}
		}
		
		options = null;
		Object okOption = null;
		Object activateOption;
		// Only licenses that need activation get custom buttons; otherwise `options` stays null
		// and JOptionPane shows its default button. On Mac the swap puts Activate last, giving
		// [OK, Activate Now].
		if(license.needsActivation())
		{
			okOption = GUIResources.getText("button", "OK");
			activateOption = GUIResources.getText("button", "Activate Now");
			options = new Object[] { activateOption, okOption };
			if(CUtils.isMac)
			{
				Object o = options[0];
				options[0] = options[1];
				options[1] = o;
			}
		}
		else
		{
			activateOption = null;
		}
		Window parentOfThis = SwingUtilities.windowForComponent(this);
		JOptionPane pane = new JOptionPane(mainComponent,
										   JOptionPane.PLAIN_MESSAGE,
										   JOptionPane.DEFAULT_OPTION,
										   null, options, okOption);
		// The hierarchy listener changes the dialog's modality when it is added to a window.
		pane.addHierarchyListener(new JOptionPaneModalityChanger(CGenericDialog.DOCUMENT_MODAL, true));
		JDialog dialog = pane.createDialog(this, GUIResources.getText("title", "License Info"));
		dialog.setResizable(false);
		WindowPositioner.setLocationRelativeTo(parentOfThis, dialog);
		// Fixing the minimum at the packed size keeps the non-resizable dialog from shrinking.
		dialog.setMinimumSize(dialog.getSize());
		// The dialog is modal, so this call returns only after the user closes it, and the lines
		// after it act on that answer.
		dialog.setVisible(true);
		if(table != null)
		{
			// Saves the table's layout under the same per-table key `TableUpdater` was given,
			// before the dialog is disposed.
			Preferences prefs = Preferences.userRoot().node(tablePrefsKey);
			table.save(prefs);
		}
		dialog.dispose();
		// `getValue` returns the chosen option object itself, so an identity check against the
		// Activate string detects that button.
		if(activateOption != null && pane.getValue() == activateOption)
		{
			activateLicense(license);
		}
	}
	
	/**
	 * The warning text depends on whether the license is in use. Index 0, the Delete button, is
	 * the only answer that sends the request. The license goes as a one-element XML list, and the
	 * result is handled by `DeleteListener`.
	 */
	private void deleteLicense(LicenseInfo license)
	{
		String reason;
		if(license.getStatus() == LicenseInfo.Status.USED)
		{
			reason = GUIResources.getText("errors", "This license is currently in use.");
		}
		else
		{
			reason = GUIResources.getText("errors", "This action cannot be undone.");
		}
		Object deleteText = GUIResources.getText("button", "Delete License");
		Object cancel = GUIResources.getText("button", "Cancel");
		Object[] options = { deleteText, cancel };
		int okOption = 0; // first button
		int action = OptionDialogFactory.getOptionNow(SwingUtilities.windowForComponent(this),
				GUIResources.getText("errors", "Are you sure you want to delete this license?"),
				reason,
				"", JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
				options, null, CGenericDialog.DOCUMENT_MODAL, true);
		if(action == okOption)
		{
			List<String> list = Collections.singletonList(license.toXML());
			connection.deleteServerLicense(list, new DeleteListener(license));
		}
	}
	
	/**
	 * Licenses with no activation status are skipped without any request.
	 */
	private void activateLicense(LicenseInfo license)
	{
		if(license.getActivationStatus() != null)
		{
			List<String> list = Collections.singletonList(license.toXML());
			connection.activateServerLicense(list, new ActivateListener());
		}
	}
	
	/**
	 * Delete and info act on the selected row, so both are enabled only while a row is selected.
	 */
	private void enableButtons()
	{
		boolean enabled = (licenseTable.getSelectedRowCount() > 0);
		delete.setEnabled(enabled);
		info.setEnabled(enabled);
	}
	
	/**
	 * Uses the server's summary text as-is when it exists. Otherwise it builds a summary in markup
	 * from the name, the expiry (left out if blank), and the device limit and monitored count.
	 * Each value is escaped before it goes into the markup. Example: a limit of " 250 " shows
	 * "250", "0" or "999999" shows "Unlimited", and "abc" or a missing value shows "<Unknown>".
	 */
	protected final void setInfo(Map<String,?> prefs)
	{
		String strValue;
		Object value;
		value = prefs.get("pref.info.im.registration.name");
		registeredName = (value == null) ? "" : value.toString().trim();
		value = prefs.get(SUMMARY_PREF);
		if(value != null)
		{
			strValue = (String)value;
		}
		else
		{
			StringBuilder s = new StringBuilder(384);
			s.append("\n\\+Bg\\")
				.append(GUIResources.getText("label", "Registered to:"))
				.append("\\p-\\    ")
				.append(IMDocument.escapeIMML(registeredName));
			value = prefs.get("pref.info.im.registration.expiry");
			if(value != null && value.toString().trim().length() > 0)
			{
				s.append("\n\\+B1\\")
					.append(IMDocument.escapeIMML(value.toString().trim()))
					.append("\\-p0\\");
			}
			value = prefs.get("pref.info.im.registration.device.limit");
			if(value == null)
			{
				strValue = GUIResources.getText("label", "<Unknown>");
			}
			else
			{
				try
				{
					strValue = value.toString().trim();
					if(Integer.parseInt(strValue) == 0 || Integer.parseInt(strValue) == 999999)
					{
						strValue = GUIResources.getText("label", "Unlimited");
					}
				}
				catch(NumberFormatException err)
				{
					strValue = GUIResources.getText("label", "<Unknown>");
				}
			}
			s.append("\n\n\\-\\")
				.append(GUIResources.getText("label", "Maximum number of monitored devices:"))
				.append("    ")
				.append(IMDocument.escapeIMML(strValue));
			value = prefs.get("pref.info.im.registration.device.monitored");
			if(value == null)
			{
				strValue = GUIResources.getText("label", "<Unknown>");
			}
			else
			{
				try
				{
					strValue = value.toString().trim();
					// Only checks that the count is numeric; the trimmed text itself is shown.
					Integer.parseInt(strValue);
				}
				catch(NumberFormatException err)
				{
					strValue = GUIResources.getText("label", "<Unknown>");
				}
			}
			s.append('\n').append(GUIResources.getText("label", "Current number of monitored devices:"))
				.append("       ").append(IMDocument.escapeIMML(strValue));
			strValue = new String(s);
		}
		infoText.setText(strValue);
		
		setLicenseInfo(prefs);
	}
	
	/**
	 * Only the first element is type-checked. An empty list, or one whose first element is a
	 * LicenseInfo, is returned as the same object and not copied. Anything else, including null,
	 * gives a new empty list, so the result is never null.
	 */
	@SuppressWarnings("unchecked")
	private List<LicenseInfo> getLicenseList(Object value)
	{
		List<LicenseInfo> result;
		if(value != null && value instanceof List)
		{
			List<?> l = (List<?>)value;
			if(!l.isEmpty() && !(l.get(0) instanceof LicenseInfo))
			{
				result = new LinkedList<LicenseInfo>();
			}
			else
			{
				result = (List<LicenseInfo>)l;
			}
		}
		else
		{
			result = new LinkedList<LicenseInfo>();
		}
		return result;
	}
	
	/**
	 * The table must be rebuilt on the event thread, so `Initializer` runs inline there and is
	 * queued from any other thread. `enableButtons` runs right away, without waiting for a queued
	 * `Initializer`.
	 */
	private void setLicenseInfo(Map<String,?> prefs)
	{
		Object value = prefs.get(LICENSE_PREF);
		List<LicenseInfo> list = getLicenseList(value);
		Runnable runner = new Initializer(list, prefs);
		if(SwingUtilities.isEventDispatchThread())
		{
			runner.run();
		}
		else
		{
			SwingUtilities.invokeLater(runner);
		}
		enableButtons();
	}
	
	/**
	 * Rebuilds the shared state that goes with a new license list. For each license with a table
	 * reference, the table data comes from the prefs map under that reference. Any other value
	 * becomes a blank table with the default columns, with a warning unless the value is null or
	 * empty. Example: refs "a" and "b", where only "a" has ClientTableData, give two entries, and
	 * "b" is blank.
	 */
	private class Initializer implements Runnable
	{
		private final List<LicenseInfo> list;
		private final Map<String, ?> prefs;
		
		@SuppressWarnings("AssignmentToCollectionOrArrayFieldFromParameter")
		private Initializer(final List<LicenseInfo> list, final Map<String, ?> prefsMap)
		{
			this.list = list;
			prefs = prefsMap;
		}
		
		public void run()
		{
			boolean showTable;
			showTable = list != null && !list.isEmpty();
			if(showTable)
			{
				Map<String, ClientTableData> tableMapping = new HashMap<>(list.size());
				String tableRef;
				ClientTableData tableData;
				Object value;
				for(LicenseInfo li : list)
				{
					tableRef = li.getTableRef();
					if(tableRef != null)
					{
						value = prefs.get(tableRef);
						if(value instanceof ClientTableData)
						{
							tableData = (ClientTableData)value;
						}
						else
						{
							if(value != null && !"".equals(value))
							{
								CDebug.warn("IMInfoPane", "Unexpected value for tableRef pref: "+value.getClass()+" : "+value);
							}
							tableData = new ClientTableData("");
							tableData.setColumns(ClientTableData.DEFAULT_COLUMNS);
						}
						tableMapping.put(tableRef, tableData);
					}
				}
				tables = tableMapping;
			}
			else
			{
				tables = null;
			}
			// With no licenses, the delete and info buttons and the table's scroll pane are
			// hidden, leaving only the register button.
			info.setVisible(showTable);
			delete.setVisible(showTable);
			boolean alwaysShowTable = false;
			
			if(!registeredModel)
			{
				licenseTable.setModel(new LicenseTableModel(list));
				registeredModel = true;
			}
			else
			{
				getLicenseModel().resetContent(list);
			}
			// Restores saved column layout after the model is set, because a new model can reset
			// the columns.
			init(Preferences.userRoot().node(getPreferenceKey()));
			// The table sits in a viewport inside a scroll pane, so two parent steps reach the
			// scroll pane to hide it.
			Container viewPort = licenseTable.getParent();
			Container scrollPane = viewPort.getParent();
			scrollPane.setVisible((alwaysShowTable || showTable));
		}
	}
	
	private String getPreferenceKey()
	{
		// The window part is read at call time, so the key changes once the pane is placed in a
		// PrefsSavable window.
		Window win = SwingUtilities.windowForComponent(this);
		String windowPrefKey;
		if(win instanceof PrefsSavable)
		{
			windowPrefKey = ((PrefsSavable)win).getKey() + "/";
		}
		else
		{
			windowPrefKey = "";
		}
		// For a PrefsSavable window, the path is /com/dalteren/remote/<window key>/<pane key>;
		// otherwise the window part is omitted.
		return "/com/dalteren/remote/"+windowPrefKey+getKey();
	}
	
	/**
	 * Set by `forceRefresh` and cleared by `handleKaliResponse`, so further force requests are
	 * dropped while one request is in flight.
	 */
	private boolean refreshing = false;
	
	/**
	 * Clearing `initialized` lets `refresh` get past its guard.
	 */
	private void forceRefresh()
	{
		if(!refreshing)
		{
			initialized = false;
			refreshing = true;
			refresh();
		}
	}
	
	/**
	 * On success, it removes the license from the current model at once, so the row disappears
	 * before the refreshed list arrives. On failure, it shows the response value as the error
	 * detail. The license reference is dropped after either answer.
	 */
	private class DeleteListener implements KaliEventResponder
	{
		private LicenseInfo license;
		
		private DeleteListener(final LicenseInfo info)
		{
			license = info;
		}
		
		public void handleKaliResponse(KaliResponse evt)
		{
			int error = evt.getResponseCode();
			if(error == 200)
			{
				forceRefresh();
				getLicenseModel().deleteLicense(license);
			}
			else
			{
				OptionDialogFactory.showMessageDialogLater(
						SwingUtilities.windowForComponent(IMInfoPane.this),
						GUIResources.getText("errors", "Unable to delete license."),
						(String)evt.getValue(),
						"", JOptionPane.ERROR_MESSAGE );
			}
			license = null;
		}
	}
	
	/**
	 * On success, it refreshes everything so the new activation status shows; on failure, it shows
	 * the response value as the error detail.
	 */
	private class ActivateListener implements KaliEventResponder
	{
		public void handleKaliResponse(KaliResponse evt)
		{
			int error = evt.getResponseCode();
			if(error == 200)
			{
				forceRefresh();
			}
			else
			{
				OptionDialogFactory.showMessageDialogLater(
						SwingUtilities.windowForComponent(IMInfoPane.this),
						GUIResources.getText("errors", "Unable to activate license."),
						(String)evt.getValue(),
						"", JOptionPane.ERROR_MESSAGE );
			}
		}
	}
	
	private LicenseTableModel getLicenseModel()
	{
		return (LicenseTableModel)(licenseTable.getModel());
	}
	
	/**
	 * Updates only the license table from its response. An error or a value that is not a Map
	 * clears the list. It then removes the parsers installed by `propertyChange`.
	 */
	private class ListUpdater implements KaliEventResponder
	{
		public void handleKaliResponse(KaliResponse evt)
		{
			Map<String,Object> prefs;
			int responseCode = evt.getResponseCode();
			boolean okResponse = (responseCode == 200);
			if(okResponse)
			{
				Object value = evt.getValue();
				if(value instanceof Map)
				{
					@SuppressWarnings("unchecked")
					Map<String,Object> tmpMap = (Map<String,Object>)value;
					prefs = tmpMap;
				}
				else
				{
					prefs = new HashMap<String,Object>(0);
				}
			}
			else
			{
				prefs = new HashMap<String,Object>(0);
			}
			setLicenseInfo(prefs);
			connection.removeTagParser("serialnumber");
			connection.removeTagParser("client");
		}
	}

	/**
	 * Copies one pref's value into a text component. An error, or an answer without that key,
	 * leaves the text unchanged.
	 */
	private static class PropertyUpdater implements KaliEventResponder
	{
		private final String preferenceKey;
		private final JTextComponent textComp;

		PropertyUpdater(String pref, JTextComponent tc)
		{
			preferenceKey = pref;
			textComp = tc;
		}

		public void handleKaliResponse(KaliResponse evt)
		{
			Map<String,Object> prefs;
			int responseCode = evt.getResponseCode();
			boolean okResponse = (responseCode == 200);
			if(okResponse)
			{
				Object value = evt.getValue();
				if(value instanceof Map)
				{
					@SuppressWarnings("unchecked")
					Map<String,Object> tmpMap = (Map<String,Object>)value;
					prefs = tmpMap;
				}
				else
				{
					prefs = new HashMap<String,Object>(0);
				}
			}
			else
			{
				prefs = new HashMap<String,Object>(0);
			}
			Object value = prefs.get(preferenceKey);
			if(value != null)
			{
				String txtValue = value.toString();
				textComp.setText(txtValue);
			}
		}
	}

	/**
	 * Columns are License, Type, Count, then Activation only when some license has an activation
	 * status, then Status. That gives four or five columns. Column -1 returns the row's
	 * LicenseInfo.
	 */
	private static final class LicenseTableModel extends AbstractTableModel
	{
		private static final String[] COLUMNS;
		private static final String ACTIVATION_COLUMN;
		private static final String STATUS_COLUMN;
		
		static
		{
			COLUMNS = new String[] { GUIResources.getText("column", "License"),
					GUIResources.getText("column", "Type"),
					GUIResources.getText("column", "Count") };
			ACTIVATION_COLUMN = GUIResources.getText("column", "Activation");
			STATUS_COLUMN = GUIResources.getText("column", "Status");
		}
		
		private final List<String> columns = new ArrayList<String>(6);
		private final List<LicenseInfo> content;
		private boolean hasActivationColumn = false;
		
		/**
		 * Null entries are skipped, and the scan stops at the first license that has an activation
		 * status.
		 */
		private static boolean checkForActivationColumn(List<LicenseInfo> list)
		{
			boolean result = false;
			if(list != null && !list.isEmpty())
			{
				for(LicenseInfo entry : list)
				{
					if(entry != null && entry.getActivationStatus() != null)
					{
						result = true;
						break;
					}
				}
			}
			return result;
		}
		
		private static void setColumns(List<String> cols, boolean includeActivationColumn)
		{
			cols.clear();
			cols.addAll(Arrays.asList(COLUMNS));
			if(includeActivationColumn)
			{
				cols.add(ACTIVATION_COLUMN);
			}
			cols.add(STATUS_COLUMN);
		}
		
		private LicenseTableModel(List<LicenseInfo> list)
		{
			content = list;
			hasActivationColumn = checkForActivationColumn(content);
			setColumns(columns, hasActivationColumn);
		}
		
		@Override
		public int getRowCount()
		{
			return content != null ? content.size() : 0;
		}
		
		@Override
		public int getColumnCount()
		{
			return columns.size();
		}
		
		@Override
		public String getColumnName(int column)
		{
			return columns.get(column);
		}

		@Override
		public Class<?> getColumnClass(int index)
		{
			Class<?> clazz;
			switch(index)
			{
				case 0:
					clazz = LicenseInfo.class;
					break;
				case 2:
					clazz = Integer.class;
					break;
				default:
					clazz = String.class;
					break;
			}
			return clazz;
		}
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return false;
		}

		/**
		 * Column 3 holds Activation when that column exists and otherwise Status. Column 4 is
		 * Status and exists only when the Activation column does. Example: with four columns,
		 * index 3 is Status.
		 */
		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			Object value;
			if(content != null)
			{
				LicenseInfo info = content.get(rowIndex);
				if(info != null)
				{
					switch(columnIndex)
					{
						case -1:
							value = info;
							break;
						case 0:
							value = info.getProductName();
							break;
						case 1:
							value = info.getType();
							break;
						case 2:
							value = info.getCount();
							break;
						case 3:
							if(hasActivationColumn)
							{
								value = info.getActivationStatus();
							}
							else
							{
								LicenseInfo.Status status = info.getStatus();
								value = status.getBetterDisplayStr();
							}
							break;
						case 4:
							LicenseInfo.Status status = info.getStatus();
							value = status.getBetterDisplayStr();
							break;
						default:
							value = "<unknown>";
							break;
					}
				}
				else
				{
					value = null;
				}
			}
			else
			{
				value = null;
			}
			return value;
		}
		
		/**
		 * The column list is rebuilt and the structure change fired only when the Activation flag
		 * flips. Both are queued on the event thread, so they run after the current row event.
		 */
		private void checkStructure(boolean hadActivationColumn)
		{
			if(hasActivationColumn != hadActivationColumn)
			{
				SwingUtilities.invokeLater(() -> {
					setColumns(columns, hasActivationColumn);
					fireTableStructureChanged();
				});
			}
		}
		
		/**
		 * Finds the row by list equality; if the license is not in the list, nothing happens.
		 */
		public void deleteLicense(LicenseInfo license)
		{
			int row = content.indexOf(license);
			if(row >= 0)
			{
				boolean hadActivationColumn = hasActivationColumn;
				content.remove(license);
				hasActivationColumn = checkForActivationColumn(content);
				fireTableRowsDeleted(row, row);
				checkStructure(hadActivationColumn);
			}
		}
		
		/**
		 * Needs a non-null `content`. That holds because only models built by `Initializer` reach
		 * here, and `getLicenseList` never returns null.
		 */
		@SuppressWarnings("cs:InnerAssignment")
		public void resetContent(List<LicenseInfo> licenseList)
		{
			boolean hadActivationColumn = hasActivationColumn;
			content.clear();
			content.addAll(licenseList);
			hasActivationColumn = checkForActivationColumn(content);
			fireTableDataChanged();
			checkStructure(hadActivationColumn);
		}
	}
	
	/**
	 * Bolds every cell of a license that is in use. Passing false for focus keeps cells from
	 * drawing a focus border.
	 */
	private static class DefaultRenderer extends DefaultTableListRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
													   boolean cellHasFocus, int row, int col)
		{
			Component c = super.getTableCellRendererComponent(table, value, isSelected, false, row, col);
			LicenseInfo info = (LicenseInfo)table.getValueAt(row, -1);
			if(info != null)
			{
				Font f = c.getFont();
				if(info.getStatus() == LicenseInfo.Status.USED)
				{
					c.setFont(f.deriveFont(Font.BOLD));
				}
			}
			return c;
		}
	}
	
	/**
	 * Shows the expired icon for expired licenses and the valid icon for every other status.
	 */
	private static class ProductRenderer extends DefaultRenderer
	{
		private static final Icon EXPIRED_ICON = CUtils.getImageIcon("/com/dalteren/resource/SNumExpired.gif");
		private static final Icon VALID_ICON = CUtils.getImageIcon("/com/dalteren/resource/SNumValid.gif");

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
													   boolean cellHasFocus, int row, int col)
		{
			Component c = super.getTableCellRendererComponent(table, value, isSelected, false, row, col);
			LicenseInfo info = (LicenseInfo)table.getValueAt(row, -1);
			if(info != null)
			{
				Icon icon;
				if(info.getStatus() == LicenseInfo.Status.EXPIRED)
				{
					icon = IMInfoPane.ProductRenderer.EXPIRED_ICON;
				}
				else
				{
					icon = IMInfoPane.ProductRenderer.VALID_ICON;
				}
				((JLabel)c).setIcon(icon);
			}
			return c;
		}
	}
	
	/**
	 * 0 and 999999 display as "Unlimited", positive counts as digits, and null or negative counts
	 * as blank. Example: 5 gives "5" and -1 gives "".
	 */
	private static class CountRenderer extends DefaultRenderer
	{
		@Override
		protected void setValue(Object value)
		{
			int count = value != null ? ((Number)value).intValue() : -1;
			String newText;
			if(count == 0 || count == 999999)
			{
				newText = GUIResources.getText("label", "Unlimited");
			}
			else if(count > 0)
			{
				newText = String.valueOf(count);
			}
			else
			{
				newText = "";
			}
			setText(newText);
		}
	}
	
	/**
	 * 999999 is not remapped and sorts by its own value. Example: [0, 5, 999999] sorts to 5,
	 * 999999, 0. Long.compare avoids the overflow a subtraction could hit.
	 */
	private static class CountComparator extends NumberComparator
	{
		@Override
		public int compare(Number num1, Number num2)
		{
			// A count of zero means unlimited and sorts after every other count
			long val1 = num1.longValue();
			if(val1 == 0)
			{
				val1 = Long.MAX_VALUE;
			}
			long val2 = num2.longValue();
			if(val2 == 0)
			{
				val2 = Long.MAX_VALUE;
			}
			return Long.compare(val1, val2);
		}
	}

	/**
	 * Enabled from the start. Each selected view row is converted to its model row, which indexes
	 * the updater's ID array. One disconnect request is sent per selected client, with no
	 * responder for the results.
	 */
	private static final class DisconnectAction extends TableSelectionAction
	{
		private final TableUpdater tableUpdater;
		private final IMConnection connection;

		DisconnectAction(JTable t, TableUpdater updater, IMConnection conn)
		{
			super("disconnect-client", t);
			tableUpdater = updater;
			connection = conn;
			setEnabled(true);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			Object[] ids = tableUpdater.getIDArray();
			int[] viewRows = table.getSelectedRows();
			if(viewRows != null && viewRows.length > 0)
			{
				KaliEventResponder ignore = null;
				for(int viewRow : viewRows)
				{
					int modelRow = table.convertRowIndexToModel(viewRow);
					connection.killClient(ids[modelRow], ignore);
				}
			}
		}
	}
}
