/*
 * Lets an administrator set, over a server connection, which users and groups may see each map on
 * the web or change it remotely. Setup runs asynchronously. refreshImpl requests the
 * users-and-groups list, UsersGroupsListener sorts it and marks admins, and ImplementationTester
 * probes whether access can be queried per user. Only then is `initialized` set, so later
 * refreshes fetch the Web and Remote access lists for the target chosen in the combobox.
 * MapAccessTableModel shows those lists either as users for one map or as maps for one user, and
 * the pane swaps between two column models built from the same columns. Each cell or whole-column
 * edit fires a table update, which tableChanged turns into an access-list XML string and sends to
 * the server; a rejected change reloads everything through reset.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.DefaultTableListRenderer;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericPopupMenu;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTableCellRenderer;
import com.dalteren.gui.swing.GenericTableList;
import com.dalteren.gui.swing.HidableTableColumnModel;
import com.dalteren.gui.swing.ListComboBoxModel;
import com.dalteren.gui.swing.ListTableModel;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.TabularLayout;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.FilteredMapList;
import com.dalteren.intermapper.KaliList;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.MapList;
import com.dalteren.intermapper.MapListEntry;
import com.dalteren.intermapper.TreeListEntry;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.xml.ServerSettingsParser;
import com.dalteren.intermapper.xml.UsersGroupsParser;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.StringComparator;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.RowSorter;
import javax.swing.ScrollPaneConstants;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public final class MapsPane extends ServerSettingsPane implements
	ItemListener, TableModelListener, PrefsSavable
{
	/**
	 * Icons for read-only, read-write and no access, used in table cells and in the editor's
	 * drop-down list.
	 */
	private static final Icon READ_ONLY_ICON = CIMDocPanel.READ_ONLY_ICON;
	private static final Icon READ_WRITE_ICON = CIMDocPanel.WRITE_ICON;
	/**
	 * DENY_ICON also serves as the combobox value for No Access; setValueAt and setColumnValue
	 * treat it the same as null.
	 */
	private static final Icon DENY_ICON = CUtils.getImageIcon("/com/dalteren/resource/deny.gif");

	/**
	 * Header names indexed by the column constants below; the table model always reports exactly
	 * these five columns, so the constants are model indices, not view positions.
	 */
	private static final String[] COLUMNS = new String[5];
	private static final int USER_COL = 0;
	private static final int PATH_COL = 1;
	private static final int MAP_COL = 2;
	private static final int WEB_COL = 3;
	private static final int REMOTE_COL = 4;

	/**
	 * Starts with an empty per-map model so the column model gets all five columns once;
	 * MapAccessTable never rebuilds columns after that, so later model swaps keep the editors,
	 * renderers and widths set up in the constructor.
	 */
	private final GenericTableList accessTable = new MapAccessTable(new MapAccessTableModel((ListEntry) null, Collections.<UserInfo>emptyList()));
	/**
	 * Two column views built from the table's columns: per-user mode (rows are maps) drops Name,
	 * and per-map mode (rows are users and groups) drops Path and Map. initModel picks one and
	 * carries widths and order across.
	 */
	private final HidableTableColumnModel userColumnModel, mapColumnModel;
	private final JLabel targetLabel = new JLabel();
	private final GenericComboBox targetChoice = new GenericComboBox();
	private final JLabel accessLabel = new JLabel();
	private final JRadioButton perUser = new JRadioButton(GUIResources.getText("button", "User"), false);
	private final JRadioButton perMap = new JRadioButton(GUIResources.getText("button", "Map"), true);

	/**
	 * These two fill the Web and Remote columns from the server's reply to a get; accessListener
	 * handles the reply to a set.
	 */
	private final KaliEventListener webListener = new ColumnAccessListener(this, WEB_COL);
	private final KaliEventListener remoteListener = new ColumnAccessListener(this, REMOTE_COL);
	private final KaliEventListener accessListener = new AccessChangeListener(this);

	private MapList mapList;
	/**
	 * Sorted in place by setUsersList; per-map tables show it as rows, and per-user mode offers
	 * its non-admin entries as targets.
	 */
	private List<UserInfo> userList; // GroupInfo and UserInfo objects
	/**
	 * Table model last installed by setModel; it stays null until initModel first runs, and
	 * ImplementationTester checks this to decide whether to build one.
	 */
	private TableModel model;

	static
	{
		COLUMNS[USER_COL] = GUIResources.getText("column", "Name");
		COLUMNS[PATH_COL] = GUIResources.getText("column", "Path");
		COLUMNS[MAP_COL] = GUIResources.getText("column", "Map");
		COLUMNS[WEB_COL] = GUIResources.getText("column", "Web");
		COLUMNS[REMOTE_COL] = GUIResources.getText("column", "Remote");
	}

	/**
	 * Shows a wait cursor until the first users list arrives, when UsersGroupsListener.run clears
	 * it. Lays out the mode radios and target chooser above a scrolling access table and sets up
	 * editors and renderers; no server request is made here.
	 */
	public MapsPane(IMConnection connection)
	{
		super(null, connection);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		BorderLayout borderLayout = new BorderLayout(0, 8);
		setLayout(borderLayout);
		int row = 0;

		JComponent panel = new CGenericPanel((LayoutManager) null);
		TabularLayout tbLayout = new TabularLayout(panel, 4, 6, 4);
		panel.setLayout(tbLayout);
		panel.setBackground(null);
		panel.setOpaque(false);

		accessLabel.setText(GUIResources.getText("label", "Show Access by:"));
		accessLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		tbLayout.addComponent(row, accessLabel);
		tbLayout.addComponent(row, perUser);
		tbLayout.addComponent(row, perMap);

		++row;
		tbLayout.addComponent(row, targetLabel);
		tbLayout.addComponent(row, targetChoice, 3);
		tbLayout.setColumnWidthFitText(0, 4);
		tbLayout.setColumnWidthFitText(1, 4);
		tbLayout.setColumnWidthFitText(2, 4);
		tbLayout.setColumnTextHoriAlign(0, 4);

		// The mode radios stay hidden until ImplementationTester reports whether the server
		// answers per-user access queries.
		accessLabel.setVisible(false);
		perUser.setVisible(false);
		perMap.setVisible(false);

		targetLabel.setText(GUIResources.getText("label", "Show Map:"));
		targetLabel.setLabelFor(targetChoice);
		targetChoice.setValueDisplayMapping(new TargetListCellRenderer());
		targetChoice.setToolTipText(GUIResources.getText("tooltip", "Choose a map"));
		add(panel, BorderLayout.PAGE_START);

		// create the combobox cell editor and renderer
		List<Object> accessComboBoxValues = new LinkedList<Object>();
		// Editor choices: null means No Access (AccessComboBoxModel shows it as DENY_ICON), then a
		// separator, then read-only; read-write is appended later, for the Remote column's editor.
		accessComboBoxValues.add(null); // No Access
		accessComboBoxValues.add(GenericComboBoxModel.SEPARATOR);
		accessComboBoxValues.add(Boolean.FALSE); // Read-Only Access
		ListCellRenderer renderer = new AccessListCellRenderer();
		accessTable.setColumnEditAllowed(true);
		accessTable.setDefaultRenderer(UserInfo.class, new UserTableCellRenderer());

		TableColumnModel columnModel = accessTable.getColumnModel();
		// Icon width plus 8 leaves room for the drop-down triangle that AccessTableCellRenderer
		// paints just right of the centred icon.
		int minWidth = READ_WRITE_ICON.getIconWidth() + 8;

		// set the access for the Web column
		TableColumn column = columnModel.getColumn(WEB_COL);
		GenericComboBox roAccessComboBox = new GenericComboBox(new AccessComboBoxModel(accessComboBoxValues));
		roAccessComboBox.setUseSeparator(true);
		roAccessComboBox.setRenderer(renderer);
		roAccessComboBox.setUI(GenericComboBox.createPlacardUI(roAccessComboBox));
		column.setCellEditor(new DefaultCellEditor(roAccessComboBox));
		column.setCellRenderer(new PartialAccessTableCellRenderer());
		column.setMinWidth(minWidth);

		JTableHeader header = accessTable.getTableHeader();
		TableCellRenderer headerRenderer = column.getHeaderRenderer();

		// Without a column-specific header renderer, fall back to the header's default so the
		// header text can still be measured.
		if (headerRenderer == null)
		{
			headerRenderer = header.getDefaultRenderer();
		}

		if (headerRenderer != null)
		{
			Component headerRendererComponent = headerRenderer.
				getTableCellRendererComponent(accessTable,
					column.getHeaderValue(), false, false, -1,
					accessTable.convertColumnIndexToView(
						column.getModelIndex()));
			Dimension size = headerRendererComponent.getPreferredSize();
			// Header text width plus one and a half header heights, truncated: a 40 by 16 header
			// gives 40 + 24 = 64, which replaces the icon-based minimum set just above.
			int width = size.width + (int) (size.height * 1.5);
			column.setMinWidth(width);
			column.setPreferredWidth(width);
		}

		// set the access for the Remote column
		column = columnModel.getColumn(REMOTE_COL);
		// Appended after the Web editor's model was built from this list, for the Remote column's
		// editor.
		accessComboBoxValues.add(Boolean.TRUE); // Read-Write Access
		GenericComboBox fullAccessComboBox = new GenericComboBox(new AccessComboBoxModel(accessComboBoxValues));
		fullAccessComboBox.setUseSeparator(true);
		fullAccessComboBox.setRenderer(renderer);
		fullAccessComboBox.setUI(GenericComboBox.createPlacardUI(fullAccessComboBox));
		column.setCellEditor(new DefaultCellEditor(fullAccessComboBox));
		// Remote cells show all three states; the Web column uses PartialAccessTableCellRenderer,
		// which shows only no access or read-only.
		column.setCellRenderer(new AccessTableCellRenderer());
		column.setMinWidth(minWidth);
		headerRenderer = column.getHeaderRenderer();

		if (headerRenderer == null)
		{
			headerRenderer = header.getDefaultRenderer();
		}

		if (headerRenderer != null)
		{
			Component headerRendererComponent = headerRenderer.
				getTableCellRendererComponent(accessTable,
					column.getHeaderValue(), false, false, -1,
					accessTable.convertColumnIndexToView(
						column.getModelIndex()));
			Dimension size = headerRendererComponent.getPreferredSize();
			int width = size.width + (int) (size.height * 1.5);
			column.setMinWidth(width);
			column.setPreferredWidth(width);
		}

		// View index 0 here is the Name column.
		userColumnModel = new HidableTableColumnModel(columnModel);
		userColumnModel.removeColumn(userColumnModel.getColumn(0));

		mapColumnModel = new HidableTableColumnModel(columnModel);
		// Map (index 2) is removed before Path (index 1) so the second removal still finds Path at
		// its original position.
		mapColumnModel.removeColumn(mapColumnModel.getColumn(2));
		mapColumnModel.removeColumn(mapColumnModel.getColumn(1));
		Comparator<?> accessComparator = new AccessComparator();

		// Name uses UserComparator, which puts nulls last; both access columns rank no access
		// below read-only below read-write.
		accessTable.setColumnComparators(new Comparator[] // indexed by model, not view
		{
			new UserComparator(),
			StringComparator.INSTANCE,
			StringComparator.INSTANCE,
			accessComparator,
			accessComparator
		});

		// Fifty pixels wide and four rows tall.
		accessTable.setPreferredScrollableViewportSize(new Dimension(50, accessTable.getRowHeight() * 4));
		JScrollPane scrollPane = new GenericScrollPane(accessTable,
			ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		add(scrollPane);

		ButtonGroup radioGroup = new ButtonGroup();
		radioGroup.add(perUser);
		radioGroup.add(perMap);
		// Pins the preferred size computed from the current contents, so later changes to labels,
		// radios or rows don't change the size the pane asks for.
		setPreferredSize(getPreferredSize());

		perUser.setToolTipText(GUIResources.getText("tooltip", "List maps for selected user"));
		perMap.setToolTipText(GUIResources.getText("tooltip", "List users for selected map"));
	}

	/**
	 * Going from hidden to shown reloads the map list and refreshes, so a reopened pane reloads
	 * its data.
	 */
	@Override
	@Deprecated
	public void show()
	{
		if (!isVisible())
		{
			reset();
		}

		super.show();
	}

	/**
	 * An enabled pane loses its initialized flag when hidden, so the next refresh repeats the
	 * users-and-groups setup; a disabled pane keeps the flag.
	 */
	@Override
	@Deprecated
	public void hide()
	{
		super.hide();
		initialized = initialized && !isEnabled();
	}

	/**
	 * Also the base of the preferences node name, through getKey.
	 */
	@Override
	public String getName()
	{
		return "Map Access";
	}

	@Override
	public final boolean updateImmediately()
	{
		return true;
	}

	/**
	 * Drops the access-list parser and swaps in an empty combobox model; through
	 * setTargetListModel this hands the old ListComboBoxModel an empty list in place of the map
	 * list.
	 */
	@Override
	public void dispose()
	{
		connection.removeTagParser("accesslist");

		setTargetListModel(new DefaultComboBoxModel());
		super.dispose();
	}

	/**
	 * Does work only before setup completes; once initialized, data is reloaded by target changes,
	 * mode changes, show and failed saves instead.
	 */
	@Override
	public void refresh()
	{
		if (!initialized)
		{
			refreshImpl();
		}
	}

	/**
	 * Three connected paths: before setup it installs the XML parsers and requests users and
	 * groups; with a target it requests that target's Web and Remote lists, whose listeners later
	 * clear the wait cursor and set enablement; with no target it clears both access columns at
	 * once.
	 */
	protected void refreshImpl()
	{
		// show busy cursor
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		if (connection.isConnected())
		{
			// ID of the selected map or user; null when nothing is selected or the item has no ID.
			Object id = getTargetID();

			if (!initialized)
			{
				connection.setTagParser("accesslist", new ServerSettingsParser());
				connection.setTagParser("usersgroups", new UsersGroupsParser());
				// The reply goes to UsersGroupsListener, which drives the rest of setup.
				connection.getProperty("usersgroups", new UsersGroupsListener(this), false);
			}
			else if (id != null)
			{
				connection.getAttribute(id, null, "webaccess", webListener);
				connection.getAttribute(id, null, "remoteaccess", remoteListener);
			}
			else
			{
				// Setting a column's data to null marks it unloaded, so getValueAt falls back to
				// its defaults, such as TRUE for admin rows.
				MapAccessTableModel tableModel = (MapAccessTableModel) accessTable.getModel();

				if (tableModel != null)
				{
					tableModel.setColumnData(WEB_COL, null);
					tableModel.setColumnData(REMOTE_COL, null);
				}

				// hide busy cursor
				setCursor(null);
			}

			// With no target, the pane stays enabled only while the administrators group is
			// selected, and setEnabled also requires the combobox to have items.
			if (id == null)
			{
				// no Map target... disable if not administrators group
				setEnabled(GroupInfo.getAdminGroup().equals(targetChoice.getSelectedItem()));
			}
		}
		else
		{
			setEnabled(false);
		}
	}

	/**
	 * Disables the pane, reloads the map list and refreshes; AccessChangeListener calls this to
	 * discard local edits the server rejected.
	 */
	public void reset()
	{
		this.setEnabled(false);
		initMapList();
		refreshImpl();
	}

	@Override
	public void tableChanged(TableModelEvent evt)
	{
		int type = evt.getType();

		if (type == TableModelEvent.UPDATE)
		{
			// set Map Access for the column and selected user
			int column = evt.getColumn();

			// Skips events that cover all columns (column -1), such as the data-changed event from
			// setColumnData, so loaded data isn't sent straight back; Web and Remote edits arrive
			// as single-column updates from setValueAt or setColumnValue.
			if (column != -1 && column != MapsPane.USER_COL)
			{
				Iterator<Access> accessList = ((MapAccessTableModel) evt.getSource()).getColumnData(column);
				// Room for about 150 characters per row plus 25 for the tags: 10 rows give 1525.
				StringBuilder accessStr = new StringBuilder(150 * ((TableModel) evt.getSource()).getRowCount() + 25);
				accessStr.append("<accesslist>");

				// When the column hasn't loaded, nothing is appended and an empty access list is
				// sent.
				if (accessList != null)
				{
					while (accessList.hasNext())
					{
						accessStr.append(accessList.next().toXML());
					}
				}

				accessStr.append("</accesslist>");

				// The whole column is sent each time, not only the changed rows; the reply goes to
				// accessListener, which resets the pane only when the set fails.
				connection.setAttribute(getTargetID(), new String(accessStr),
					(column == WEB_COL ? "webaccess" : "remoteaccess"), null,
					accessListener);
			}
		}
	}

	/**
	 * Only perUser and targetChoice register this listener. perMap has none, but choosing either
	 * radio selects or deselects perUser, so each mode change arrives here once.
	 */
	@Override
	public void itemStateChanged(ItemEvent evt)
	{
		if (evt.getSource() == perUser) // toggle user / map
		{
			// refresh data
			initModel();
			// A mode change rebuilds the columns and table model, then reloads the access lists
			// for the new target.
			refreshImpl();
		}
		else // change selection
		{
			// The combobox fires DESELECTED for the old item and SELECTED for the new one; acting
			// only on SELECTED loads once per change.
			if (evt.getStateChange() == ItemEvent.SELECTED)
			{
				((MapAccessTableModel) accessTable.getModel()).setTarget(targetChoice.getSelectedItem());
				refreshImpl(); // refresh data
			}
		}
	}

	/**
	 * The pane can be enabled only with at least one target. The chooser is enabled whenever it
	 * has two or more items, even if the pane is disabled, and disabling clears the table
	 * selection.
	 */
	@Override
	public void setEnabled(boolean b)
	{
		super.setEnabled(b && (targetChoice.getItemCount() > 0));
		boolean enabled = isEnabled();
		targetChoice.setEnabled(targetChoice.getItemCount() > 1);
		accessTable.setEnabled(enabled);

		if (!enabled)
		{
			accessTable.clearSelection();
		}
	}

	@Override
	public String getKey()
	{
		return CUtils.escapePreferenceNode(getName());
	}

	/**
	 * Reads from the pane's own child node. If the given node isn't that child and the child
	 * doesn't exist, or the store fails, nothing is restored and false is returned; otherwise it
	 * restores the mode radio and the table's saved state and returns the table's result.
	 */
	@Override
	public boolean init(Preferences prefs)
	{
		boolean inited = true;
		String key = getKey();

		if (!key.equals(prefs.name()))
		{
			try
			{
				if (prefs.nodeExists(key))
				{
					prefs = prefs.node(key);
				}
				else
				{
					inited = false;
				}
			}
			catch (BackingStoreException err)
			{
				inited = false;
			}
		}

		if (inited && key.equals(prefs.name()))
		{
			perUser.setSelected(prefs.getBoolean("perUser", false));
			inited = accessTable.init(prefs);
		}

		return inited;
	}

	/**
	 * prefs.node creates the child if missing, unlike init, which only reads an existing one.
	 * Per-user mode is saved as true only while the perUser radio is enabled and selected.
	 */
	@Override
	public void save(Preferences prefs)
	{
		String key = getKey();

		if (!key.equals(prefs.name()))
		{
			prefs = prefs.node(key);
		}

		accessTable.save(prefs);
		prefs.putBoolean("perUser", perUser.isEnabled() && perUser.isSelected());
	}

	private Object getTargetID() // can return null
	{
		return getID(targetChoice.getSelectedItem());
	}

	/**
	 * Swaps the chooser's model without calling itemStateChanged: the listener is removed first
	 * and added back only once setup is done, while before then UsersGroupsListener.run registers
	 * it. The new model is offered the previous selection, and if nothing ends up selected the
	 * first item is picked.
	 */
	private void setTargetListModel(ComboBoxModel newModel)
	{
		targetChoice.removeItemListener(this);
		Object selectedItem = targetChoice.getSelectedItem();
		ComboBoxModel oldModel = targetChoice.getModel();

		// A replaced ListComboBoxModel is handed an empty list so it no longer holds the map list.
		if ((oldModel != newModel) && (oldModel instanceof ListComboBoxModel))
		{
			((ListComboBoxModel) oldModel).setListModel(new DefaultListModel());
		}

		targetChoice.setModel(newModel);

		if (selectedItem != null)
		{
			targetChoice.setSelectedItem(selectedItem);
		}

		// Makes sure a target is selected whenever the list has items, since refreshImpl and
		// getTargetID read the selection.
		if ((targetChoice.getSelectedItem() == null) && (targetChoice.getItemCount() > 0))
		{
			// enable selection
			targetChoice.setSelectedIndex(0);
		}

		if (initialized)
		{
			targetChoice.addItemListener(this);
		}
	}

	/**
	 * Keeps the list, sorted in place, as userList. Admin status comes from membership in the
	 * administrators group, matched by user name, and entries already flagged admin stay admin. It
	 * then either refreshes the per-user chooser or rebuilds the per-map table.
	 */
	private void setUsersList(List<UserInfo> usersgroups)
	{
		userList = usersgroups;
		Collections.sort(usersgroups);
		List<String> admins;

		// binarySearch depends on the sort just done; a negative result means the list has no
		// administrators group, and no entry is newly marked admin.
		int adminIndex = Collections.binarySearch(usersgroups, GroupInfo.getAdminGroup());

		if (adminIndex >= 0)
		{
			admins = ((GroupInfo) usersgroups.get(adminIndex)).getUsers();
		}
		else
		{
			admins = new LinkedList<String>();
		}

		// mark members of the admin group as admins
		for (UserInfo user : userList)
		{
			if (!(user.isAdmin()))
			{
				user.setAdmin(admins.contains(user.getName()));
			}
		}

		if (perUser.isSelected())
		{
			// Per-user targets leave out admins, whose access can't be changed.
			setTargetListModel(new GenericComboBoxModel(removeAdminUsers(userList)));
			((MapAccessTableModel) accessTable.getModel()).setTarget(targetChoice.getSelectedItem());
		}
		else
		{
			initModel();
		}
	}

	/**
	 * Switches the table between per-user and per-map form while keeping the column layout. The
	 * new key column (Map or Name) takes the width and position of the old one, other columns keep
	 * the visibility and order they had in the other column model, and Path is added in per-user
	 * mode. The chooser, label and table model are replaced to match, and setModel carries the
	 * sort over.
	 */
	private void initModel()
	{
		HidableTableColumnModel columnModel;
		Enumeration<TableColumn> visibleColumnEnum;
		TableColumn newColumn, oldColumn;
		TableModel tableModel;
		boolean addPathColumn;

		if (perUser.isSelected())
		{
			columnModel = userColumnModel;
			// Order and visibility are read from the other column model, the one on screen before
			// this switch.
			visibleColumnEnum = mapColumnModel.getColumns();
			newColumn = getColumn(userColumnModel, MAP_COL);
			// getColumn takes a model index, so this is the Name column (model index 0).
			oldColumn = getColumn(mapColumnModel, 0);
			setTargetListModel(new GenericComboBoxModel(removeAdminUsers(userList)));

			tableModel = new MapAccessTableModel((UserInfo) targetChoice.getSelectedItem(), mapList);
			targetLabel.setText(GUIResources.getText("label", "Show User:"));
			targetChoice.setToolTipText(GUIResources.getText("tooltip", "Choose a user"));
			addPathColumn = true;
		}
		else
		{
			columnModel = mapColumnModel;
			visibleColumnEnum = userColumnModel.getColumns();
			oldColumn = getColumn(userColumnModel, MAP_COL);
			newColumn = getColumn(mapColumnModel, 0);
			setTargetListModel(new ListComboBoxModel(mapList));

			tableModel = new MapAccessTableModel((ListEntry) targetChoice.getSelectedItem(), userList);
			targetLabel.setText(GUIResources.getText("label", "Show Map:"));
			targetChoice.setToolTipText(GUIResources.getText("tooltip", "Choose a map"));
			addPathColumn = false;
		}

		// The new key column gets the old one's width, minus Path's width when Path appears and
		// plus it when Path goes away: a Name column 200 wide with Path 80 gives a Map column 120
		// wide.
		if ((oldColumn != null) && (newColumn != null))
		{
			TableColumn pathColumn = getColumn(userColumnModel, PATH_COL);
			int width = oldColumn.getWidth();

			if (pathColumn != null)
			{
				if (addPathColumn)
				{
					width -= pathColumn.getWidth();
				}
				else
				{
					width += pathColumn.getWidth();
				}
			}

			newColumn.setWidth(width);
			newColumn.setPreferredWidth(width);
		}

		List<Integer> visibleColumns = new LinkedList<Integer>();

		while (visibleColumnEnum.hasMoreElements())
		{
			visibleColumns.add(visibleColumnEnum.nextElement().getModelIndex());
		}

		// Path goes in at the position it holds in the per-user column model; the per-map view has
		// no Path column to carry over.
		if (addPathColumn)
		{
			visibleColumns.add(getColumnViewIndex(userColumnModel, PATH_COL), PATH_COL);
		}

		TableColumn column;
		Iterator<TableColumn> itr = columnModel.getAllColumns();

		// Every column except the new key column is shown only if its model index was visible
		// before; the key column's visibility is left unchanged.
		while (itr.hasNext())
		{
			column = itr.next();

			if ((column != null) && (column != newColumn))
			{
				columnModel.setVisible(column, visibleColumns.contains(column.getModelIndex()));
			}
		}

		int oldColumnIndex, newColumnIndex;

		// With an old key column, its slot in the list goes to the new key column; with none, the
		// new key column's current position is remembered and restored after reordering.
		if (oldColumn != null)
		{
			oldColumnIndex = oldColumn.getModelIndex();
			newColumnIndex = -1;
		}
		else
		{
			if (newColumn != null)
			{
				newColumnIndex = getColumnViewIndex(columnModel, newColumn.getModelIndex());
			}
			else
			{
				newColumnIndex = -1;
			}

			oldColumnIndex = -1;
		}

		int i, index;
		i = 0;

		// Moves the listed columns, in order, to positions 0, 1, 2 and so on, skipping model
		// indices not present here. Example: per-map order Name, Remote, Web with Path at position
		// 0 gives the list Path, Name, Remote, Web; Name is replaced by Map, so the view becomes
		// Path, Map, Remote, Web.
		for (int modelIndex : visibleColumns)
		{
			if (modelIndex == oldColumnIndex)
			{
				if (newColumn != null)
				{
					modelIndex = newColumn.getModelIndex();
				}
				else
				{
					continue;
				}
			}

			// getColumnViewIndex returns the column count for a missing column, so such entries
			// use no position.
			if (i < columnModel.getColumnCount())
			{
				index = getColumnViewIndex(columnModel, modelIndex);

				if (index < columnModel.getColumnCount())
				{
					columnModel.moveColumn(index, i);
					++i;
				}
			}
		}

		if ((newColumn != null) && (newColumnIndex >= 0))
		{
			columnModel.moveColumn(
				getColumnViewIndex(columnModel, newColumn.getModelIndex()),
				newColumnIndex);
		}

		// set the preferred widths back to size when visible
		Enumeration<TableColumn> cols = columnModel.getColumns();

		// Preferred widths are set to the present widths so columns keep their size when they are
		// shown again.
		while (cols.hasMoreElements())
		{
			column = cols.nextElement();
			column.setPreferredWidth(column.getWidth());
		}

		// The column model goes in first; setModel keeps it because MapAccessTable creates columns
		// only when none exist.
		accessTable.setColumnModel(columnModel);
		setModel(tableModel);
	}

	/**
	 * Linear search by model index over the columns this model reports; null if none matches.
	 */
	private TableColumn getColumn(TableColumnModel columnModel, int modelIndex)
	{
		int index, numColumns = columnModel.getColumnCount();
		TableColumn tableColumn;

		for (index = 0; index < numColumns; ++index)
		{
			tableColumn = columnModel.getColumn(index);

			if ((tableColumn != null) && (tableColumn.getModelIndex() == modelIndex))
			{
				return tableColumn;
			}
		}

		return null;
	}

	/**
	 * View position of the column with that model index; when none matches it returns the column
	 * count, which callers test with index < count.
	 */
	private int getColumnViewIndex(TableColumnModel columnModel, int modelIndex)
	{
		int index, numColumns = columnModel.getColumnCount();
		TableColumn tableColumn;

		for (index = 0; index < numColumns; ++index)
		{
			tableColumn = columnModel.getColumn(index);

			if ((tableColumn != null) && (tableColumn.getModelIndex() == modelIndex))
			{
				break;
			}
		}

		return index;
	}

	/**
	 * Installs a table model and carries the sort across, but does so only when the table has a
	 * row sorter. The pane listens to the new model for edits and detaches the old one from both
	 * the pane and its backing list; a null model is replaced by an empty per-map placeholder.
	 */
	private void setModel(TableModel tm)
	{
		RowSorter<?> rowSorter = accessTable.getRowSorter();

		if (rowSorter != null)
		{
			TableModel oldModel = this.model;
			this.model = tm;
			RowSorter.SortKey savSort = null;
			List<? extends RowSorter.SortKey> skeys = rowSorter.getSortKeys();
			int newKeyCol = -1;

			if (tm instanceof MapAccessTableModel)
			{
				newKeyCol = ((MapAccessTableModel) tm).getKeyColumn();
			}

			if (oldModel instanceof MapAccessTableModel)
			{
				MapAccessTableModel mapAccessTableModel = (MapAccessTableModel) oldModel;
				int oldKeyCol = mapAccessTableModel.getKeyColumn();

				// When the key column changes, a primary sort on the old key column or on Path
				// moves to the new key column with the same order, so Name descending in per-map
				// mode becomes Map descending in per-user mode; a sort on Web or Remote is kept as
				// is.
				if ((oldKeyCol != newKeyCol) && !skeys.isEmpty())
				{
					savSort = skeys.get(0);
					int oldSortColumn = savSort.getColumn();

					if (oldSortColumn == oldKeyCol || oldSortColumn == MapsPane.PATH_COL)
					{
						savSort = new RowSorter.SortKey(newKeyCol, savSort.getSortOrder());
					}
				}

				mapAccessTableModel.removeTableModelListener(this);
				// setModel(null) removes the weak list delegate, so the backing list stops
				// notifying the discarded model.
				mapAccessTableModel.setModel(null);
			}

			if (tm != null)
			{
				accessTable.setModel(tm);
				tm.addTableModelListener(this);
			}
			else
			{
				accessTable.setModel(new MapAccessTableModel((ListEntry) null, Collections.<UserInfo>emptyList()));
			}

			List<RowSorter.SortKey> newSortKeys = new ArrayList<RowSorter.SortKey>();

			// With no sort carried over, including when the key column is unchanged, the table
			// sorts ascending by its key column.
			if (savSort == null)
			{
				savSort = new RowSorter.SortKey(newKeyCol, SortOrder.ASCENDING);
			}

			newSortKeys.add(savSort);
			rowSorter.setSortKeys(newSortKeys);
		}
	}

	/**
	 * Reloads the maps from the connection; in per-map mode the chooser is switched to the new
	 * list at once.
	 */
	private void initMapList()
	{
		MapList list = FilteredMapList.initMapList(connection);
		mapList = list;

		if (!perUser.isSelected())
		{
			setTargetListModel(new ListComboBoxModel(list));
		}
	}

	/**
	 * When available, the radios appear and perUser toggles reach itemStateChanged. When not, the
	 * listener is removed before per-map mode is forced, so the forced change doesn't rebuild the
	 * table, and the radios are hidden.
	 */
	private void setPerUserAccessAvailable(boolean b)
	{
		if (b)
		{
			perUser.addItemListener(this);
		}
		else
		{
			perUser.removeItemListener(this);
			perMap.setSelected(true);
		}

		perMap.setVisible(b);
		perUser.setVisible(b);
		accessLabel.setVisible(b);
	}

	/**
	 * Calls a public no-argument getID on the object's runtime class by reflection, so any type
	 * that has one works. If that throws, ListEntry and UserInfo fall back to their declared
	 * getID; null input or other types give null.
	 */
	private static Object getID(Object target) // can return null
	{
		Object targetID = null;

		if (target != null)
		{
			try
			{
				targetID = target.getClass().getMethod("getID", (Class[]) null).
					invoke(target, (Object[]) null);
			}
			catch (Throwable t)
			{
				if (target instanceof ListEntry)
				{
					targetID = ((ListEntry) target).getID();
				}
				else if (target instanceof UserInfo)
				{
					targetID = ((UserInfo) target).getID();
				}
			}
		}

		return targetID;
	}

	/**
	 * Returns a new list without admin entries. When every entry is an admin, the result holds
	 * only the administrators group so the chooser isn't empty; an empty input gives an empty
	 * list.
	 */
	private static List<UserInfo> removeAdminUsers(List<UserInfo> users)
	{
		List<UserInfo> newUserList = new ArrayList<UserInfo>(Math.max(users.size() - 1, 0));
		Iterator<UserInfo> itr = users.iterator();
		UserInfo user;

		while (itr.hasNext())
		{
			user = itr.next();

			if (!(user.isAdmin()))
			{
				newUserList.add(user);
			}
		}

		if (newUserList.isEmpty() && users.size() > 0)
		{
			newUserList.add(GroupInfo.getAdminGroup());
		}

		return newUserList;
	}

	private static class MapAccessTable extends GenericTableList
	{
		MapAccessTable(TableModel model)
		{
			super(model);
		}

		/**
		 * Columns are created only once; later model changes keep the column model with its
		 * editors, renderers, widths and hidden columns.
		 */
		@Override
		public void createDefaultColumnsFromModel()
		{
			TableModel m = getModel();

			if (m != null)
			{
				TableColumnModel cm = getColumnModel();

				// only create columns if there are none yet
				if (cm.getColumnCount() == 0)
				{
					super.createDefaultColumnsFromModel();
				}
			}
		}

		/**
		 * Outside the Name column, a cell that can't be edited shows a one-item italic popup at
		 * the cell instead of an editor; Name cells go straight to the normal handling.
		 */
		@Override
		public boolean editCellAt(int row, int column, EventObject e)
		{
			if ((column != MapsPane.USER_COL) &&
				!(isCellEditable(row, column)))
			{
				// alert user that admin access can't be set
				JMenuItem menuitem = new JMenuItem(
					GUIResources.getText("errors", "Admin access can not be changed."));
				JPopupMenu popup = new GenericPopupMenu();
				popup.add(menuitem);
				menuitem.setFont(menuitem.getFont().deriveFont(Font.ITALIC));

				Rectangle rect = getCellRect(row, column, true);
				popup.show(this, rect.x, rect.y);
				return false;
			}

			return super.editCellAt(row, column, e);
		}

		/**
		 * In column-edit mode the chosen value is applied to every row of that column through
		 * setColumnValue, using the model index; the superclass's single-cell path is skipped, so
		 * no setValueAt runs for the edited cell.
		 */
		@Override
		public void editingStopped(ChangeEvent e)
		{
			TableCellEditor editor = getCellEditor();
			int column = getEditingColumn();

			if ((editor != null) && isColumnEdit())
			{
				Object value = editor.getCellEditorValue();
				((MapAccessTableModel) getModel()).setColumnValue(value, convertColumnIndexToModel(column));
				isColumnEdit = false;
				removeEditor();
			}
			else
			{
				super.editingStopped(e);
			}
		}
	}

	/**
	 * Loads one access column from a get reply. handleKaliResponse copies the delivered list,
	 * empties the original and shows any error, then run on the event queue fills the column and
	 * enables the pane only if the get succeeded.
	 */
	private static class ColumnAccessListener implements
		KaliEventListener, Runnable
	{
		private final MapsPane pane;
		private final int column;
		private List<Access> accessListCopy;

		ColumnAccessListener(MapsPane pane, int column)
		{
			this.pane = pane;
			this.column = column;
		}

		@Override
		public void handleKaliResponse(KaliResponse evt)
		{
			// Cleared first so an error reply leaves run with nothing to load and the pane
			// disabled.
			accessListCopy = null;

			switch(evt.getResponseCode())
			{
				case KaliResponse.OK: // get OK
					Object value = evt.getValue();

					if (value instanceof List<?>)
					{
						List<Access> accessList = (List<Access>) value;
						accessListCopy = new ArrayList<Access>(accessList);
						accessList.clear();
					}

					break;

				case KaliResponse.UNDEFINED: // object doesn't support attribute
					OptionDialogFactory.showMessageDialogLater(
						SwingUtilities.windowForComponent(pane),
						GUIResources.getText("errors", "Unable to get Map access list for this InterMapper server."),
						GUIResources.getText("errors", "Server Settings are not implemented in this version of the InterMapper server."),
						GUIResources.getText("errors", "Unimplemented Feature"),
						JOptionPane.ERROR_MESSAGE);

					break;

				case KaliResponse.UNAUTHORIZED: // improper tag
				case KaliResponse.BAD_PARAMETER: // set of attribute values improper
					// For these codes the reply value is the server's message text, shown as the
					// dialog's detail.
					OptionDialogFactory.showMessageDialogLater(
						SwingUtilities.windowForComponent(pane),
						GUIResources.getText("errors", "Unable to get Map access list."),
						(String) evt.getValue(),
						GUIResources.getText("errors", "Invalid Settings"),
						JOptionPane.ERROR_MESSAGE);

					break;

				default:
					// Other codes go to the debug handler, and nothing loads.
					KaliDebug.handleError(evt);
					break;
			}

			// cause event to be sent thru the GUI queue
			EventQueue.invokeLater(this);
		}

		@Override
		public void handleKaliUpdate(KaliUpdate evt)
		{
		}

		@Override
		public void run() // executed on GUI queue
		{
			// hide busy cursor
			pane.setCursor(null);

			if (accessListCopy != null)
			{
				((MapAccessTableModel) pane.accessTable.getModel()).setColumnData(column, accessListCopy);
			}

			// Both access-column replies set enablement, so whichever arrives last decides it.
			pane.setEnabled(accessListCopy != null);
		}
	}

	/**
	 * Handles the reply to a set. Success leaves the local edit in place; every other reply shows
	 * or logs an error and schedules reset, which reloads the maps and fetches the access lists
	 * again so the table matches the server.
	 */
	private static class AccessChangeListener implements
		KaliEventListener, Runnable
	{
		private final MapsPane pane;

		AccessChangeListener(MapsPane pane)
		{
			this.pane = pane;
		}

		@Override
		public void handleKaliResponse(KaliResponse evt)
		{
			switch(evt.getResponseCode())
			{
				case KaliResponse.OK: // set OK
					break;

				case KaliResponse.UNDEFINED: // object doesn't support attribute
					OptionDialogFactory.showMessageDialogLater(
						SwingUtilities.windowForComponent(pane),
						GUIResources.getText("errors", "Unable to change Map access on this InterMapper server."),
						GUIResources.getText("errors", "Server Settings are not implemented in this version of the InterMapper server."),
						GUIResources.getText("errors", "Unimplemented Feature"),
						JOptionPane.ERROR_MESSAGE);

					// reset gui to previous state
					EventQueue.invokeLater(this);
					break;

				case KaliResponse.UNAUTHORIZED: // improper tag
				case KaliResponse.BAD_PARAMETER: // set of attribute values improper
					OptionDialogFactory.showMessageDialogLater(
					SwingUtilities.windowForComponent(pane),
						GUIResources.getText("errors", "Unable to change Map access list."),
						(String) evt.getValue(),
						GUIResources.getText("errors", "Invalid Settings"),
						JOptionPane.ERROR_MESSAGE);

					// reset gui to previous state
					EventQueue.invokeLater(this);
					break;

				default:
					KaliDebug.handleError(evt);

					// reset gui to previous state
					EventQueue.invokeLater(this);
					break;
			}
		}

		@Override
		public void handleKaliUpdate(KaliUpdate evt)
		{
		}

		@Override
		public void run() // executed on GUI queue
		{
			pane.reset();
		}
	}

	/**
	 * First step of setup: receives the users and groups, then starts the per-user probe.
	 */
	private static class UsersGroupsListener implements
		KaliEventListener, Runnable
	{
		private final MapsPane pane;
		private List<UserInfo> listCopy; // GroupInfo and UserInfo objects

		UsersGroupsListener(MapsPane pane)
		{
			this.pane = pane;
		}

		@Override
		public void handleKaliResponse(KaliResponse evt)
		{
			// Every reply removes the usersgroups parser, so it serves one request; refreshImpl
			// installs it again if setup repeats.
			pane.connection.removeTagParser("usersgroups");
			listCopy = null;

			switch(evt.getResponseCode())
			{
				case KaliResponse.OK: // get OK
					Object value = evt.getValue();

					if (value instanceof List<?>)
					{
						List<UserInfo> list = (List<UserInfo>) value;
						listCopy = new ArrayList<UserInfo>(list);
						list.clear();
					}

					break;

				case KaliResponse.UNDEFINED: // object doesn't support property
					OptionDialogFactory.showMessageDialogLater(
						SwingUtilities.windowForComponent(pane),
						GUIResources.getText("errors", "Unable to get User list for this InterMapper server."),
						GUIResources.getText("errors", "Server Settings are not implemented in this version of the InterMapper server."),
						GUIResources.getText("errors", "Unimplemented Feature"),
						JOptionPane.ERROR_MESSAGE);

					break;

				case KaliResponse.UNAUTHORIZED: // improper tag or checksum
				case KaliResponse.BAD_PARAMETER: // set of property values improper
					OptionDialogFactory.showMessageDialogLater(
						SwingUtilities.windowForComponent(pane),
						GUIResources.getText("errors", "Unable to get Users and Groups."),
						(String) evt.getValue(),
						GUIResources.getText("errors", "Invalid Settings"),
						JOptionPane.ERROR_MESSAGE);

					break;

				default:
					KaliDebug.handleError(evt);
					break;
			}

			// cause event to be sent thru the GUI queue
			EventQueue.invokeLater(this);
		}

		@Override
		public void handleKaliUpdate(KaliUpdate evt)
		{
		}

		@Override
		public void run() // executed on GUI queue
		{
			// hide busy cursor
			pane.setCursor(null);

			// On success it stores the list and registers the chooser listener, then probes
			// per-user support by asking for the web access of the first entry, with the reply
			// going to ImplementationTester. An empty list skips the probe and builds the table at
			// once.
			if (listCopy != null)
			{
				pane.setUsersList(listCopy);

				// make sure the item listener is registered exactly once
				pane.targetChoice.removeItemListener(pane);
				pane.targetChoice.addItemListener(pane);

				if (pane.connection.isConnected())
				{
					// listCopy is the list setUsersList kept and sorted, so this is the first
					// entry in sort order.
					UserInfo user = listCopy.isEmpty() ? null : listCopy.get(0);
					if (user != null) {
						pane.connection.getAttribute(user.getID(), null,
												"webaccess", new ImplementationTester(pane));
					}
					else
					{
						pane.initModel();
						pane.refreshImpl();
					}
				}
			}

			pane.setEnabled(listCopy != null);
		}
	}

	/**
	 * Decides from the probe's reply whether the per-user view is offered, then finishes setup on
	 * the event queue.
	 */
	private static class ImplementationTester implements
		KaliEventListener, Runnable
	{
		private final MapsPane pane;
		private boolean perUserAccessImplemented;

		ImplementationTester(MapsPane pane)
		{
			this.pane = pane;
		}

		@Override
		public void handleKaliResponse(KaliResponse evt)
		{
			// Any reply other than OK, including an error, counts as unsupported.
			perUserAccessImplemented = (evt.getResponseCode() == KaliResponse.OK);
			EventQueue.invokeLater(this);
		}

		@Override
		public void handleKaliUpdate(KaliUpdate evt)
		{
		}

		@Override
		public void run()
		{
			// Marks setup complete, so refreshImpl now fetches access lists instead of repeating
			// setup.
			pane.initialized = true;
			pane.setPerUserAccessAvailable(perUserAccessImplemented);

			// setUsersList already built a table in per-map mode; in per-user mode it only updated
			// the chooser, so the table is built here.
			if (pane.model == null)
			{
				pane.initModel();
			}

			// With initialized now set, this fetches the Web and Remote lists for the chosen
			// target.
			pane.refreshImpl();
		}
	}

	/**
	 * One row per list element and five columns. In per-map form (key column Name) rows are a copy
	 * of the users and groups and the target is a map; in per-user form (key column Map) rows are
	 * the map list and the target is a user. Web and Remote read from per-column maps of Access
	 * entries keyed by row ID.
	 */
	private static class MapAccessTableModel extends ListTableModel
	{
		/**
		 * Indexed by model column; only Web and Remote are filled, by setColumnData. Null means
		 * the column hasn't loaded, which differs from an empty map, where no row has access.
		 */
		private final Map<Object, Access>[] accesses = new Map[COLUMNS.length];
		private final int keyColumn;
		/**
		 * Created on first use and dropped when the backing list is set to null.
		 */
		private WeakListDataDelegate listenerDelegate;
		private Object target; // a ListEntry or UserInfo object

		MapAccessTableModel(ListEntry map, List<UserInfo> usersgroups)
		{
			// Elements are copied into a new DefaultListModel, so later additions or removals in
			// usersgroups don't change the rows.
			super(new DefaultListModel());

			keyColumn = MapsPane.USER_COL;
			DefaultListModel listModel = (DefaultListModel) getModel();
			Iterator<UserInfo> itr = usersgroups.iterator();

			while (itr.hasNext())
			{
				listModel.addElement(itr.next());
			}

			setTarget(map);
		}

		MapAccessTableModel(UserInfo user, MapList maplist)
		{
			// Backed by the map list itself rather than a copy.
			super(maplist);
			keyColumn = MapsPane.MAP_COL;
			setTarget(user);
		}

		/**
		 * Moves the weak listener from the old list to the new one; holding the model only weakly
		 * lets a discarded model be collected even while the list still holds the delegate. A null
		 * list drops the delegate, and a non-null list fires a structure change.
		 */
		@Override
		public final void setModel(ListModel list)
		{
			if (model != list)
			{
				if ((model != null) && (listenerDelegate != null))
				{
					model.removeListDataListener(listenerDelegate);
				}

				model = list;

				if (model != null)
				{
					if (listenerDelegate == null)
					{
						listenerDelegate = new WeakListDataDelegate(this);
					}

					model.addListDataListener(listenerDelegate);
				}
				else
				{
					listenerDelegate = null;
				}

				if (list != null)
				{
					fireTableStructureChanged();
				}
			}
		}

		@Override
		public String getColumnName(int column)
		{
			return COLUMNS[column];
		}

		/**
		 * Name uses UserInfo so the UserInfo renderer applies; Path is text only in per-user form;
		 * Web, Remote, and Path in per-map form (where that column isn't shown) are Boolean.
		 */
		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			if (columnIndex == MapsPane.USER_COL)
			{
				return UserInfo.class;
			}
			else if (columnIndex == MapsPane.MAP_COL)
			{
				return Object.class;
			}
			else
			{
				if ((keyColumn != MapsPane.USER_COL) && (columnIndex == MapsPane.PATH_COL))
				{
					return String.class;
				}

				return Boolean.class;
			}
		}

		/**
		 * Name and Map cells are never editable. Other cells are editable unless, in per-map form,
		 * the row is null or an admin, or, in per-user form, the target user is an admin; per-map
		 * with an admin row gives false.
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			if ((columnIndex == MapsPane.USER_COL) ||
				(columnIndex == MapsPane.MAP_COL))
			{
				return false;
			}
			else
			{
				Object rowVal = getValueAt(rowIndex);
				return (((keyColumn != MapsPane.USER_COL) || ((rowVal != null) &&
					!(((UserInfo) rowVal).isAdmin()))) &&
					((keyColumn != MapsPane.MAP_COL) ||
					!(target instanceof UserInfo) ||
					!(((UserInfo) target).isAdmin())));
			}
		}

		/**
		 * Map lists are searched with KaliList.indexOf, other lists with the superclass lookup.
		 */
		@Override
		public int getRowIndexOf(Object o)
		{
			int index;
			ListModel listModel = getModel();

			if (listModel instanceof KaliList)
			{
				KaliList<ListEntry> kalilist = (KaliList) listModel;
				index = kalilist.indexOf((ListEntry) o);
			}
			else
			{
				index = super.getRowIndexOf(o);
			}

			return index;
		}

		@Override
		public Object getValueAt(int rowIndex)
		{
		ListModel localModel = getModel();
		return localModel != null ? localModel.getElementAt(rowIndex) : null;
		}

		/**
		 * The key column returns the row object itself, and admin rows always read TRUE. A loaded
		 * access column gives TRUE for read-write, FALSE for read-only and null when there is no
		 * allow entry. Without loaded data, Path shows a tree entry's path, a non-key Name or Map
		 * column shows the target, and an admin target in per-user form reads TRUE.
		 */
		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			Object key = getValueAt(rowIndex);

			if ((columnIndex == keyColumn) || (key == null))
			{
				return key;
			}

			Object value = null;

			if ((key instanceof UserInfo) && ((UserInfo) key).isAdmin())
			{
				value = Boolean.TRUE;
			}
			else
			{
				Map<Object, Access> accessMap = accesses[columnIndex];

				if (accessMap != null)
				{
					Object id = getID(key);

					if (id != null)
					{
						Access access = accessMap.get(id);

						if ((access != null) && access.isAllow())
						{
							value = access.isEditable() ? Boolean.TRUE : Boolean.FALSE;
						}
					}
				}
				else if ((columnIndex == MapsPane.PATH_COL) && (key instanceof TreeListEntry))
				{
					value = ((TreeListEntry) key).getPath();
				}
				else if ((columnIndex == MapsPane.USER_COL) ||
					(columnIndex == MapsPane.MAP_COL))
				{
					value = target;
				}
				else if ((keyColumn == MapsPane.MAP_COL) &&
					(target instanceof UserInfo) && ((UserInfo) target).isAdmin())
				{
					value = Boolean.TRUE;
				}
			}

			return value;
		}

		/**
		 * Only Web and Remote change, and only after their data has loaded. Null or DENY_ICON
		 * removes the row's entry, while a Boolean adds an allow entry or updates the editable
		 * flag of an existing one. Each change fires a cell update, which tableChanged sends to
		 * the server.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			if (columnIndex > MapsPane.MAP_COL)
			{
				Object key, rowVal = getValueAt(rowIndex);

				if (rowVal != null)
				{
					key = getID(rowVal);
					Map<Object, Access> accessMap = accesses[columnIndex];

					if ((aValue == null) || (aValue == DENY_ICON))
					{
						if ((accessMap != null) && (accessMap.remove(key) != null))
						{
							fireTableCellUpdated(rowIndex, columnIndex);
						}
					}
					else
					{
						boolean editable = ((Boolean) aValue).booleanValue();

						if (accessMap != null)
						{
							Access access = accessMap.get(key);

							if ((access == null) || !access.isAllow())
							{
								Object uid = null, mid = null;

								// The row's ID goes in the map slot in per-user form and the user
								// slot in per-map form, matching the keys setColumnData uses.
								if (keyColumn == MapsPane.MAP_COL)
								{
									mid = key;
								}
								else
								{
									uid = key;
								}

								access = new Access(true, null, uid, mid, editable);
								accessMap.put(key, access);
							}
							else
							{
								// An existing allow entry only has its editable flag changed.
								access.setEditable(editable);
							}

							fireTableCellUpdated(rowIndex, columnIndex);
						}
					}
				}
			}
		}

		public int getKeyColumn()
		{
			return keyColumn;
		}

		/**
		 * Applies one value to every row of Web or Remote and fires one update per run of
		 * consecutive changed rows: if rows 0 to 2 change, row 3 stays and rows 4 to 5 change,
		 * updates go out for rows 0 to 2 and 4 to 5. Rows without an ID are skipped without ending
		 * a run.
		 */
		public void setColumnValue(Object aValue, int columnIndex)
		{
			if (columnIndex > MapsPane.MAP_COL)
			{
				Object key;
				Map<Object, Access> accessMap = accesses[columnIndex];
				int first, last, lastRow = getRowCount() - 1;
				boolean changed = false;

				// With no rows, there is nothing to change.
				if (lastRow < 0)
				{
					return;
				}

				LinkedList<TableModelEvent> events = new LinkedList<TableModelEvent>();
				Iterator<TableModelEvent> eventsItr;
				first = last = -1;

				for (int row = 0; row <= lastRow; ++row)
				{
					key = getID(getValueAt(row));

					if (key != null)
					{
						changed = false;

						// A row counts as changed only if an entry is actually removed, added or
						// given a different editable flag, so rows already holding the value don't
						// join a run.
						if ((aValue == null) || (aValue == DENY_ICON))
						{
							changed = ((accessMap != null) && (accessMap.remove(key) != null));
						}
						else
						{
							boolean editable = ((Boolean) aValue).booleanValue();
							Access access = null;

							if (accessMap != null)
							{
								access = accessMap.get(key);

								if ((access == null) || !access.isAllow())
								{
									Object uid = null, mid = null;

									if (keyColumn == MapsPane.MAP_COL)
									{
										mid = key;
									}
									else
									{
										uid = key;
									}

									access = new Access(true, null, uid, mid, editable);
									accessMap.put(key, access);
									changed = true;
								}
								else if (access.isEditable() != editable)
								{
									access.setEditable(editable);
									changed = true;
								}
							}
						}

						if (changed)
						{
							if (first < 0)
							{
								last = first = row;
							}
							else
							{
								last = row;
							}
						}
						else if (first >= 0)
						{
							// An unchanged row closes the open run.
							events.add(new TableModelEvent(this, first, last, columnIndex));
							last = first = -1;
						}
					}
				}

				// Closes a run that reaches the last row with an ID.
				if (changed && (first >= 0))
				{
					events.add(new TableModelEvent(this, first, last, columnIndex));
				}

				// Events fire after the loop; each one reaches tableChanged, which sends the whole
				// column.
				eventsItr = events.iterator();

				while (eventsItr.hasNext())
				{
					fireTableChanged(eventsItr.next());
				}
			}
		}

		@Override
		public int getColumnCount()
		{
			return COLUMNS.length;
		}

		public final void setTarget(Object t)
		{
			target = t;
		}

		/**
		 * Replaces one column's entries from a server list, keyed by map ID in per-user form and
		 * by the entry's own ID otherwise; null entries are skipped, and a later duplicate ID
		 * replaces an earlier one. Null data marks the column unloaded. The data-changed event
		 * covers all columns, so tableChanged ignores it.
		 */
		public void setColumnData(int column, List<Access> data)
		{
			Map<Object, Access> accessMap;

			if (data != null)
			{
				// Capacity size + 1 at load factor 1.0 holds every entry without rehashing.
				accessMap = new HashMap<Object, Access>(data.size() + 1, 1.0f);
				Iterator<Access> itr = data.iterator();
				Access access;

				while (itr.hasNext())
				{
					access = itr.next();

					if (access != null)
					{
						accessMap.put((keyColumn == MapsPane.MAP_COL) ? access.getMapID() : access.getID(), access);
					}
				}
			}
			else
			{
				accessMap = null;
			}

			accesses[column] = accessMap;
			fireTableDataChanged();
		}

		/**
		 * Values of the column's map in hash order, or null when the column hasn't loaded.
		 */
		public Iterator<Access> getColumnData(int column)
		{
			Iterator<Access> itr = null;
			Map<?, Access> accessMap = accesses[column];

			if (accessMap != null)
			{
				itr = accessMap.values().iterator();
			}

			return itr;
		}
	}

	private static class UserTableCellRenderer extends DefaultTableListRenderer
	{
		/**
		 * Groups are drawn in bold. A derived FontUIResource is rebuilt as a plain Font because
		 * look-and-feel updates replace fonts that are UIResources.
		 */
		@Override
		protected void setValue(Object value)
		{
			UserInfo user = (UserInfo) value;
			setText(user == null ? "" : user.toString());
			boolean isGroup = user instanceof GroupInfo;

			if (isGroup)
			{
				Font f = getFont().deriveFont(Font.BOLD);

				if (f instanceof FontUIResource)
				{
					f = new Font(f.getAttributes());
				}

				setFont(f);
			}

			setIcon(UsersPane.getIcon(user));
			setBorder(noFocusBorder);
		}
	}

	private static class AccessTableCellRenderer extends GenericTableCellRenderer
	{
		AccessTableCellRenderer()
		{
			super();
			super.setToolTipText(GUIResources.getText("tooltip", "Set access for this map or user"));
		}

		/**
		 * Focus is always passed as false; cells that can't be edited render disabled, and
		 * paintComponent then draws no triangle.
		 */
		@Override
		public Component getTableCellRendererComponent(
			JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column)
		{
			Component comp = super.getTableCellRendererComponent(table, value,
					isSelected, false, row, column);
			comp.setEnabled(table.isCellEditable(row, column));
			return comp;
		}

		/**
		 * Paints the background, centres the icon and, when enabled, draws a small translucent
		 * drop-down triangle just right of it. For a 60 by 20 cell with a 16 by 16 icon, the icon
		 * goes at (22, 2), the bounds shrink to 46 by 18, and the triangle's points are (40, 12),
		 * (43, 18) and (46, 12). Without an icon the triangle sits one pixel inside the
		 * bottom-right corner.
		 */
		@Override
		public void paintComponent(Graphics g)
		{
			int x = 0;
			int y = 0;
			int width = getWidth();
			int height = getHeight();
			int[] xPoints;
			int[] yPoints;
			Icon icon;
			Polygon polygon;

			if (isOpaque())
			{
				g.setColor(getBackground());
				g.fillRect(0, 0, width, height);
			}

			if ((icon = getIcon()) != null)
			{
				x = (width - icon.getIconWidth()) / 2;
				y = (height - icon.getIconHeight()) / 2;
				icon.paintIcon(this, g, x, y);
			}

			if (isEnabled())
			{
				if (icon != null)
				{
					height = y + icon.getIconHeight();
					width = Math.min(width, x + icon.getIconWidth() + 8);
				}
				else
				{
					--width;
					--height;
				}

				y = height - 6;
				g.setColor(new Color(0, 0, 0, 192));
				xPoints = new int[]{width - 6, width - 3, width};
				yPoints = new int[]{y, height, y};
				polygon = new Polygon(xPoints, yPoints, 3);
				g.fillPolygon(polygon);
			}
		}

		/**
		 * Null shows the deny icon, TRUE read-write and FALSE read-only, with no text.
		 */
		@Override
		protected void setValue(Object value)
		{
			setText(null);
			Boolean read_write = (Boolean) value;
			Icon icon;

			if (read_write == null)
			{
				icon = DENY_ICON;
			}
			else
			{
				icon = read_write.booleanValue() ? READ_WRITE_ICON : READ_ONLY_ICON;
			}

			setIcon(icon);
		}
	}

	private static class PartialAccessTableCellRenderer extends AccessTableCellRenderer
	{
		/**
		 * Web cells show only two states: any non-null value, including TRUE for admins, shows the
		 * read-only icon.
		 */
		@Override
		protected void setValue(Object value)
		{
			setText(null);
			Icon icon = (value == null) ? DENY_ICON : READ_ONLY_ICON;
			setIcon(icon);
		}
	}

	private static class AccessComboBoxModel extends GenericComboBoxModel
	{
		public AccessComboBoxModel(List<?> listData)
		{
			super(listData);
		}

		/**
		 * Null items, the No Access choice, come back as DENY_ICON so the combobox can select that
		 * choice and return it as a real object; setValueAt and setColumnValue read DENY_ICON as
		 * no access. A null items list also yields DENY_ICON.
		 */
		@Override
		public Object getElementAt(int index)
		{
			Object itm = (items != null) ? items.get(index) : null;
			return (itm != null) ? itm : DENY_ICON;
		}
	}

	private static class AccessListCellRenderer extends DefaultListCellRenderer
	{
		private final int defaultIconTextGap;

		AccessListCellRenderer()
		{
			defaultIconTextGap = getIconTextGap();
		}

		/**
		 * Separators are left as the superclass renders them. No Access gets a gap 4 pixels wider
		 * than the default between icon and text; the other choices reset the default gap, since
		 * the same label is reused for every row.
		 */
		@Override
		public Component getListCellRendererComponent(JList list,
			Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			Component renderer = super.getListCellRendererComponent(
				list, value, index, isSelected, cellHasFocus);

			if (value != GenericComboBoxModel.SEPARATOR)
			{
				JLabel label = (JLabel) renderer;
				Icon icon;
				String text;
				int gap;

				if ((value == DENY_ICON) || (value == null))
				{
					icon = DENY_ICON;
					text = GUIResources.getText("label", "No Access");
					gap = defaultIconTextGap + 4;
				}
				else
				{
					Boolean read_write = (Boolean) value;

					if (read_write.booleanValue())
					{
						icon = READ_WRITE_ICON;
						text = GUIResources.getText("label", "Read-Write Access");
					}
					else
					{
						icon = READ_ONLY_ICON;
						text = GUIResources.getText("label", "Read-Only Access");
					}

					gap = defaultIconTextGap;
				}

				label.setText(text);
				label.setIcon(icon);
				label.setIconTextGap(gap);
			}

			return renderer;
		}
	}

	private static class UserComparator implements Comparator<UserInfo>
	{
		/**
		 * Nulls sort after all entries; others follow UserInfo's natural order.
		 */
		public int compare(UserInfo obj1, UserInfo obj2)
		{
			if (obj1 == obj2)
			{
				return(0);
			}
			else if (obj1 == null)
			{
				return(1);
			}
			else if (obj2 == null)
			{
				return(-1);
			}

			return obj1.compareTo(obj2);
		}
	}

	private static class AccessComparator implements Comparator<Boolean>
	{
		/**
		 * Ranks null 0, FALSE 1 and TRUE 2 and subtracts, so ascending order is no access,
		 * read-only, read-write; ranks this small can't overflow.
		 */
		public int compare(Boolean obj1, Boolean obj2)
		{
			return getValue(obj1) - getValue(obj2);
		}

		private int getValue(Boolean o)
		{
			int val = 0;

			try
			{
				// Unboxing null throws, which lands here as rank 0.
				val = o.booleanValue() ? 2 : 1;
			}
			catch (Throwable t)
			{
				val = 0;
			}

			return val;
		}
	}

	/**
	 * Forwards list events to a weakly held listener; after that listener has been collected, each
	 * event is dropped.
	 */
	private static class WeakListDataDelegate implements ListDataListener
	{
		private final Reference<ListDataListener> listenerRef;

		WeakListDataDelegate(ListDataListener listener)
		{
			listenerRef = new WeakReference<ListDataListener>(listener);
		}

		@Override
		public void intervalAdded(ListDataEvent e)
		{
			ListDataListener listener = getListener(e.getSource());

			if (listener != null)
			{
				listener.intervalAdded(e);
			}
		}

		@Override
		public void intervalRemoved(ListDataEvent e)
		{
			ListDataListener listener = getListener(e.getSource());

			if (listener != null)
			{
				listener.intervalRemoved(e);
			}
		}

		@Override
		public void contentsChanged(ListDataEvent e)
		{
			ListDataListener listener = getListener(e.getSource());

			if (listener != null)
			{
				listener.contentsChanged(e);
			}
		}

		/**
		 * When the listener is gone, removes this delegate from the event's source by calling its
		 * removeListDataListener reflectively, ignoring any failure.
		 */
		protected ListDataListener getListener(Object source)
		{
			ListDataListener listener = listenerRef.get();

			if (listener == null)
			{
				try
				{
					source.getClass().getMethod("removeListDataListener",
						ListDataListener.class).invoke(source, this);
				}
				catch (Throwable e)
				{
				}
			}

			return listener;
		}
	}

	private static class TargetListCellRenderer implements GenericComboBox.ValueDisplayMapping
	{
		/**
		 * A map in a folder is shown as its path without the leading slash, then a slash and its
		 * name: path "/Lab" and name "Core" give "Lab/Core". Maps with no path, an empty path or
		 * just the separator, and all other values, are returned unchanged.
		 */
		public Object getDisplayValue(Object value)
		{
			if (value instanceof MapListEntry)
			{
				MapListEntry map = (MapListEntry) value;
				String path = map.getPath();

				if ((path != null) && (path.length() > 0) &&
					!(path.equals(MapListEntry.FILE_SEPARATOR_STR)))
				{
					if (path.charAt(0) == '/')
					{
						path = path.substring(1);
					}

					value = path + '/' + map.getName();
				}
			}

			return value;
		}
	}
}
