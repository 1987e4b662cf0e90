/*
 * Shows and edits a network vertex's subnets, its comment and whether it is the map's vantage
 * point, as one tab of an info window. refresh keeps the server's subnet list as an unmodifiable
 * snapshot and fills the check list with clones of it. The add and remove buttons and the lock
 * checkboxes then change only those clones. applyChanges compares the check list with the snapshot
 * and sends add, remove and lock edits over the connection, plus a reference edit for the vantage
 * toggle and a setAttribute call for a changed comment. Failure responses to the subnet edits
 * reach handleKaliResponse, which shows an error dialog.
 */
package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.GenericBooleanTableCellRenderer;
import com.dalteren.gui.swing.GenericTextArea;
import com.dalteren.gui.swing.IconFactory;
import com.dalteren.gui.swing.JCheckList;
import com.dalteren.gui.swing.ListToolBar;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.ScanFilterDialog;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.action.NetworkAddAction;
import com.dalteren.intermapper.graph.graph2d.edit.SubnetAddEdit;
import com.dalteren.intermapper.graph.graph2d.edit.SubnetLockEdit;
import com.dalteren.intermapper.graph.graph2d.edit.SubnetRemoveEdit;
import com.dalteren.intermapper.graph.graph2d.edit.SubnetScanEdit;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DReferenceEdit;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEdit;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

public class NetworkSubnetPane extends VertexInfoPane
                               implements ActionListener, ListSelectionListener, KaliEventListener, PropertyChangeListener
{
	private static final boolean STRETCH_TO_FILL_VIEWPORT = false;

	private final JButton addSubnet = new JButton();
	private final JButton removeSubnet = new JButton();
	private final JButton scanSubnet = new JButton();

	/**
	 * Its model is replaced in the constructor by a SubnetCheckListModel, whose checkbox column
	 * reads and writes each row's SubnetInfo locked flag.
	 */
	private final JCheckList<NetworkInfoWindow.NetworkInfo.SubnetInfo> subnetList =
												new JCheckList<NetworkInfoWindow.NetworkInfo.SubnetInfo>(STRETCH_TO_FILL_VIEWPORT);

	private final JTextArea commentField = new GenericTextArea(5, 40);
	private final JCheckBox vantageToggle = new JCheckBox(GUIResources.getText("button", "Use as Map's Vantage Point"));
	
	/**
	 * This is a copy of the subnet list originally refreshed from
	 * the model, before the user started to remove/add subnets.
	 * 
	 * We keep this list so we can compare it to their new set of
	 * subnets when they click Ok.
	 * 
	 * null until refreshed, or when the refreshed info has no subnets.
	 */
	private List<NetworkInfoWindow.NetworkInfo.SubnetInfo> originalSubnetList;
	
	/**
	 * Taken from the latest NetworkInfo and null until refresh finds one; this pane listens to its
	 * "reference" property until dispose.
	 */
	private Vertex2D vertex2d;
	
	/**
	 * Comment text last loaded by setComment or sent by applyChanges; the sanitized field text is
	 * compared against it to decide whether to send.
	 */
	private String originalComment;
	/**
	 * Vantage state at the last refresh, apply or reference change; applyChanges sends a reference
	 * edit only when the toggle differs from it.
	 */
	private boolean originalVantagePointState;

	public NetworkSubnetPane(IMConnection server, Object mID, Object vertexID)
	{
		super(server, mID, vertexID);

		JLabel subnetLabel = createHeader(GUIResources.getText("label", "Subnets"));
		subnetLabel.setLabelFor(subnetList);

		JLabel commentLabel = createHeader(GUIResources.getText("label", "Comment"));
		commentLabel.setLabelFor(commentField);

		JScrollPane commentScrollPane = new JScrollPane(commentField,
															JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
															JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		JScrollPane subnetScrollPane = new JScrollPane(subnetList,
															JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
															JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// With this model, setEditable can block cell editing, and checkbox clicks write straight
		// into each SubnetInfo.
		subnetList.setModel(new SubnetCheckListModel());
		subnetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		TableCellRenderer cellRenderer = GenericBooleanTableCellRenderer.INSTANCE;
		subnetList.setDefaultRenderer(Boolean.class, cellRenderer);

		TableCellEditor cellEditor = GenericBooleanTableCellRenderer.getEditor();
		subnetList.setDefaultEditor(Boolean.class, cellEditor);

		addSubnet.setToolTipText(GUIResources.getText("tooltip", "Add new subnet"));
		addSubnet.setIcon(IconFactory.getAddIcon());
		addSubnet.setEnabled(isEditable());

		removeSubnet.setToolTipText(GUIResources.getText("tooltip", "Remove selected subnet"));
		removeSubnet.setIcon(IconFactory.getRemoveIcon());
		// Remove and scan start disabled; valueChanged and setEditable enable them only when the
		// pane is editable and a row is selected.
		removeSubnet.setEnabled(false);

		scanSubnet.setToolTipText(GUIResources.getText("tooltip", "Scan selected subnet"));
		scanSubnet.setIcon(IconFactory.getRefreshIcon());
		scanSubnet.setEnabled(false);

		// Only setEditable enables the toggle.
		vantageToggle.setEnabled(false);

		// Six rows in order: vantage toggle, subnet label, subnet list, toolbar, comment label and
		// comment area. The zero gap keeps the toolbar flush under the list, and the growy 80 and
		// 20 constraints below split spare height about 80:20 between the list and the comment
		// area.
		MigLayout layout = new MigLayout(
							"insets panel, fill, hidemode 3",
							"[fill]",
							// Rows
							"[grow 0]" + "para" + "[grow 0]" +"unrelated!" +
							"[fill]" + "0" +
							"[nogrid, grow 0, align top]" + "para" + "[grow 0]" + "unrelated!" +
							"[fill]");

		setLayout(layout);
		setBorder(null);

		add(vantageToggle, "alignx leading, growy 0, wrap");
		
		add(subnetLabel, "alignx leading, growy 0, wrap");
		add(subnetScrollPane, "gapbefore para, growy 80, wrap");

		ListToolBar toolbar = new ListToolBar();

		toolbar.addButton(addSubnet);
		toolbar.addButton(removeSubnet);
		toolbar.addButton(scanSubnet);
		toolbar.addFiller();

		toolbar.useAttachedBorder(subnetScrollPane);

		add(toolbar, "gapbefore para, aligny top, growx, growy 0, wrap");

		add(commentLabel, "alignx leading, growy 0, wrap");
		add(commentScrollPane, "gapbefore para, growy 20");

		// Selection changes go to valueChanged, which keeps remove and scan enablement in step
		// with the selection.
		subnetList.getSelectionModel().addListSelectionListener(this);
		addSubnet.addActionListener(this);
		removeSubnet.addActionListener(this);
		scanSubnet.addActionListener(this);

		commentField.setEditable(isEditable());
		commentField.setToolTipText(GUIResources.getText("tooltip", "Edit comment"));
	}

	/**
	 * @return a constant identifying this tab.
	 */
	public String getName()
	{
		return "subnets";
	}

	/**
	 * Removes any references to this object that prevent it from
	 * becoming eligible for garbage collection.
	 * After disposing of a pane, it can no longer be used.
	 */
	public void dispose()
	{
		super.dispose();

		// vertex2d is set only by refresh, so a pane that was never refreshed with a vertex has no
		// listener to remove.
		if (vertex2d != null)
			vertex2d.removePropertyChangeListener("reference", this);

		// Dropping the UI delegate and caret lets them uninstall what they attached to the text
		// area.
		commentField.setUI(null);
		commentField.setCaret(null);
	}

	/**
	 * Saves changes made to this pane.
	 * This method is guaranteed to be called before dispose().
	 */
	public void applyChanges()
	{
		// A null snapshot means refresh has seen no subnets. In that case nothing is sent,
		// including vantage and comment changes.
		if (originalSubnetList == null)
			return;
			
		Object mapID = getMapID();
		Object target = getTargetID();
		List<KaliEdit> edits = new LinkedList<KaliEdit>();

		// Working copy, because the snapshot is unmodifiable and matched entries are removed from
		// this list below.
		List<NetworkInfoWindow.NetworkInfo.SubnetInfo> oldSubnetList =
									new LinkedList<NetworkInfoWindow.NetworkInfo.SubnetInfo>(originalSubnetList);

		List<NetworkInfoWindow.NetworkInfo.SubnetInfo> newSubnetList = 
									new LinkedList<NetworkInfoWindow.NetworkInfo.SubnetInfo>();

		// subnetList.getModel() returns a TableModel.
		JCheckList.CheckListModel<NetworkInfoWindow.NetworkInfo.SubnetInfo> checklistModel =
			(JCheckList.CheckListModel<NetworkInfoWindow.NetworkInfo.SubnetInfo>)subnetList.getModel();

		// checklistModel.getModel() returns a list model composed of the list of subnet objects.
		ListModel<NetworkInfoWindow.NetworkInfo.SubnetInfo> listModel = checklistModel.getModel();

		// checklistModel.getModel().getSize() reports the proper dimension of the subnet list
		for (int i = 0; i < listModel.getSize(); i++)
		{
			/* Retrieves elements by index from listModel, NOT from checklistModel. Counterintuitively,
			* the list access actually bypasses the boolean table column. */
			newSubnetList.add(listModel.getElementAt(i));
		}

		// Scan for removals and subnet locking added by the user
		Iterator<NetworkInfoWindow.NetworkInfo.SubnetInfo> newSubnets = newSubnetList.iterator();
		// Pairs each current row with a snapshot entry and drops matched pairs from both lists, so
		// removals and additions are what is left. Example: snapshot [A,B] and rows [B,C] leave
		// [A] to remove and [C] to add.
		while (newSubnets.hasNext())
		{
			NetworkInfoWindow.NetworkInfo.SubnetInfo subnetInfo = newSubnets.next();
			// Matching uses SubnetInfo.equals, since the rows are clones and not the snapshot
			// objects. indexOf takes the first match, so duplicates pair one for one.
			int origIndex = oldSubnetList.indexOf(subnetInfo);

			if (origIndex >= 0)
			{
				NetworkInfoWindow.NetworkInfo.SubnetInfo oldSubnetInfo = oldSubnetList.remove(origIndex);
				// Only a changed lock flag produces a lock edit, carrying the row's new value.
				if (oldSubnetInfo.locked != subnetInfo.locked)
				{
					SubnetLockEdit lockEdit = new SubnetLockEdit(mapID,
																	oldSubnetInfo.toString(),
																	subnetInfo.locked);
					lockEdit.addVertex(target);
					edits.add(lockEdit);
				}

				// Removing through the iterator is required; removing from the list during the
				// loop would make the next call to next() throw a ConcurrentModificationException.
				newSubnets.remove();
			}
		}

		// Any remaining "original" subnets...
		for (NetworkInfoWindow.NetworkInfo.SubnetInfo subnet : oldSubnetList)
		{
			// Each snapshot entry without a matching row is removed from this vertex.
			SubnetRemoveEdit removeEdit = new SubnetRemoveEdit(mapID, subnet.toString());
			removeEdit.addVertex(target);
			edits.add(removeEdit);
		}

		// Any "new" subnets created by the user...
		for (NetworkInfoWindow.NetworkInfo.SubnetInfo subnet : newSubnetList)
		{
			SubnetAddEdit addEdit = new SubnetAddEdit(mapID, subnet.toString());
			addEdit.addVertex(target);
			edits.add(addEdit);

			// Send an unlock for new subnets
			// that the user left unlocked.
			if (! subnet.locked)
			{
				// An unlock is sent only for added rows left unchecked; checked rows get the add
				// edit alone.
				SubnetLockEdit lockEdit = new SubnetLockEdit(mapID, subnet.toString(), subnet.locked);
				lockEdit.addVertex(target);
				edits.add(lockEdit);
			}
		}
		
		IMConnection conn = getConnection();
		// All edits are built first, but none is sent while disconnected; then the comment and
		// vantage changes are also skipped, and the baselines stay as they were.
		if (conn != null && conn.isConnected())
		{
			// Each edit's response is delivered to this pane's handleKaliResponse.
			for (KaliEdit edit : edits)
				conn.sendEdit(edit, this);
			
			// Make sure to only set the vantage point if this object is
			// a vertex2d...if it's null, then this is most likely the
			// table version of the net info.
			if (vertex2d != null && vantageToggle.isSelected() != originalVantagePointState)
			{
				// If the map is not open on this connection, nothing is sent and the baseline
				// stays, so the next apply tries again.
				Map map = conn.getOpenMapByID( getMapID() );
				
				if (map != null)
				{
					Vertex2DReferenceEdit vantagePtEdit = new Vertex2DReferenceEdit( getMapID() );
					
					Iterator<Vertex2D> itr = map.getReferencePoints();
					
					// Only one vertex can be set as a reference at a given time. So unset
					// the one that is currently set as a reference before proceeding.
					if (itr.hasNext())
					{
						Vertex2D ref = itr.next();					
						ref.setReference( ! ref.isReference() );
						vantagePtEdit.addVertex( ref );
					}
					
					vertex2d.setReference( vantageToggle.isSelected() );
					vantagePtEdit.addVertex( vertex2d );

					vantagePtEdit.end();
					map.postEdit( vantagePtEdit );
					vantagePtEdit.fireEdit();
					
					// Recording the applied state keeps the same toggle from being sent again on a
					// later apply.
					originalVantagePointState = vantageToggle.isSelected();
				}
			}

			String newComment =  CUtils.sanitizeCSVString(commentField.getText());

		
			if (newComment == null
					? originalComment == null : !newComment.equals(originalComment))
			{
				IMConnection connection = getConnection();

				// The target id is written into the payload, so no request is made without it.
				if (connection != null && connection.isConnected() && target != null)
				{
					// 36 is the fixed markup: "<vertices>" 10, "</vertices>" 11, "<value>" 7 and
					// "</value>" 8 characters. The builder grows if the target or the escaping
					// adds more.
					StringBuilder xmlData = new StringBuilder(36 + (newComment != null ? newComment.length() : 0));

					xmlData.append("<vertices>")
							.append(target)
							.append("</vertices>")
							.append("<value>")
							.append(CUtils.escapeXML(newComment))
							.append("</value>");

					// Responses go to a SetAttributeListener with comment-specific error text
					// instead of this pane's own handler.
					connection.setAttribute(getMapID(), new String(xmlData),
												"comment", null,
												new SetAttributeListener(this,
																			GUIResources.getText("errors", "Set Comment Failed"),
																			GUIResources.getText("errors", "Unable to set comment.")));
					// The baseline is updated when the request is sent, before any response, so a
					// failed set is not retried by the next apply.
					originalComment = newComment;
				}
			}
		}
	}

	/**
	 * Refresh this tab with new info.
	 */
	public void refresh(VertexInfo info)
	{
		// The target id is stored before the type check, so any VertexInfo updates it.
		Object target = info.getInfo("target");

		setTargetID(target);

		if (info instanceof NetworkInfoWindow.NetworkInfo)
		{
			NetworkInfoWindow.NetworkInfo netInfo = (NetworkInfoWindow.NetworkInfo)info;

			DefaultListModel<NetworkInfoWindow.NetworkInfo.SubnetInfo> listModel =
							new DefaultListModel<NetworkInfoWindow.NetworkInfo.SubnetInfo>();

			// subnetList.getModel() returns a TableModel.
			JCheckList.CheckListModel<NetworkInfoWindow.NetworkInfo.SubnetInfo> checklistModel =
				(JCheckList.CheckListModel<NetworkInfoWindow.NetworkInfo.SubnetInfo>)subnetList.getModel();

			Iterator<NetworkInfoWindow.NetworkInfo.SubnetInfo> subnets = netInfo.getSubnets();
			
			if (subnets != null)
			{
				List<NetworkInfoWindow.NetworkInfo.SubnetInfo> subnetListCopy =
							new LinkedList<NetworkInfoWindow.NetworkInfo.SubnetInfo>();
				// With no snapshot yet, the list always counts as changed. Otherwise the loop sets
				// changed as soon as an incoming subnet is missing from the snapshot or has a
				// different lock flag.
				boolean changed = (originalSubnetList == null);
	
				while (subnets.hasNext())
				{
					NetworkInfoWindow.NetworkInfo.SubnetInfo subnetInfo = subnets.next();
					subnetListCopy.add(subnetInfo);
					// Rows get clones, so checkbox edits do not alter the entries kept in
					// subnetListCopy, which becomes the snapshot.
					listModel.addElement(subnetInfo.clone());
	
					if (! changed)
					{
						int origIndex = originalSubnetList.indexOf(subnetInfo);
						if (origIndex < 0)
						{
							changed = true;
							continue;
						}
	
						NetworkInfoWindow.NetworkInfo.SubnetInfo origSubnetInfo = originalSubnetList.get(origIndex);
						changed = (origSubnetInfo.locked != subnetInfo.locked);
					}
				}
	
				// The model is swapped only when something differs; otherwise the user's unsaved
				// rows are kept. List.equals is order-sensitive, so snapshot [A,B] followed by
				// [B,A] with the same locks still rebuilds the list.
				if (changed || originalSubnetList == null || ! subnetListCopy.equals(originalSubnetList))
				{
					originalSubnetList = Collections.unmodifiableList(subnetListCopy);
					checklistModel.setModel(listModel);
	
					// Selecting the first row fires valueChanged, which can enable remove and
					// scan.
					if (subnetList.getRowCount() > 0)
						subnetList.setRowSelectionInterval(0, 0);
				}
			}
			else if (originalSubnetList != null && ! originalSubnetList.isEmpty())
			{
				// The server reports no subnets: the snapshot is cleared and the list emptied.
				// When the snapshot was already null or empty, the list is left as it is.
				originalSubnetList = null;
				checklistModel.setModel(listModel);

				if (subnetList.getRowCount() > 0)
					subnetList.setRowSelectionInterval(0, 0);
			}
			
			// Replaced on every refresh; the reference listener is added whenever a vertex is
			// present.
			vertex2d = netInfo.getVertex2D();
			boolean isVantagePoint = ( (vertex2d != null) && vertex2d.isReference() );
			
			if (vertex2d != null)
				vertex2d.addPropertyChangeListener("reference", this);
			
			vantageToggle.setSelected(isVantagePoint);
			originalVantagePointState = isVantagePoint;
			
			// setComment also resets originalComment, so a reload counts as unchanged.
			setComment(netInfo.getInfo("comment"));
		}
	}

	/**
	 * Sets whether this pane's fields can be modified.
	 */
	public void setEditable(boolean edit)
	{
		// Does nothing when the state is already as requested.
		if (edit != isEditable())
		{
			super.setEditable(edit);

			addSubnet.setEnabled(isEditable());

			// Remove and scan need both editability and a selected subnet.
			boolean selectionEnabled = isEditable() && subnetList.getSelectedRowCount() > 0;
			removeSubnet.setEnabled(selectionEnabled);
			scanSubnet.setEnabled(selectionEnabled);

			TableModel model = subnetList.getModel();
			// refresh replaces only the inner list model, so the table model is normally still a
			// SubnetCheckListModel; the check only guards the cast.
			if (model instanceof SubnetCheckListModel)
				((SubnetCheckListModel)model).setEditable(isEditable());
			
			vantageToggle.setEnabled(isEditable());
			commentField.setEditable( isEditable() );
			// Hides the caret while the comment is read-only.
			commentField.getCaret().setVisible( commentField.isEditable() );
		}
	}
	
	
	
	/**
	 * Returns the list of all selected subnet objects.
	 */
	private List<NetworkInfoWindow.NetworkInfo.SubnetInfo> getSelectedSubnets()
	{
		int[] selectedRows = subnetList.getSelectedRows();
		List<NetworkInfoWindow.NetworkInfo.SubnetInfo> result = new ArrayList<NetworkInfoWindow.NetworkInfo.SubnetInfo>(selectedRows.length);

		int[] rows = subnetList.getSelectedRows();
		// Model column 1 holds the SubnetInfo object and column 0 the lock flag. The index is
		// converted because getValueAt takes view coordinates, like the selected rows.
		int objectColumn = subnetList.convertColumnIndexToView(1);

		for (int i = 0; i < selectedRows.length; i++)
		{
			Object object = subnetList.getValueAt(rows[i], objectColumn);
			// Values of any other type are skipped, so the result may be shorter than the
			// selection.
			if (object instanceof NetworkInfoWindow.NetworkInfo.SubnetInfo)
				result.add((NetworkInfoWindow.NetworkInfo.SubnetInfo)object);
		}

		return result;
	}
	
	
	
	/**
	 * Invoked when an action occurs.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// When the pane is read-only, any button press only gives error feedback (else branch).
		if (isEditable())
		{
			Object source = e.getSource();
			if (source == addSubnet)
			{
				// A null result adds nothing.
				String subnet = NetworkAddAction.getSubnet(
										WindowManager.getActiveWindow(this),
										getConnection(),
										GUIResources.getText("title", "Add Subnet"));
				if (subnet != null)
				{
					// subnetList.getModel() returns a TableModel.
					JCheckList.CheckListModel<NetworkInfoWindow.NetworkInfo.SubnetInfo> checklistModel =
							(JCheckList.CheckListModel<NetworkInfoWindow.NetworkInfo.SubnetInfo>)subnetList.getModel();

					// checklistModel.getModel() returns a list model composed of the list of subnet objects.
					ListModel<NetworkInfoWindow.NetworkInfo.SubnetInfo> listModel = checklistModel.getModel();
					
					// Only the local list changes; applyChanges later treats any row missing from
					// the snapshot as an addition.
					if (listModel instanceof DefaultListModel)
					{
						((DefaultListModel)listModel).addElement(new NetworkInfoWindow.NetworkInfo.SubnetInfo(subnet, true));
					}
				}
			}
			else if (source == removeSubnet)
			{
				List<NetworkInfoWindow.NetworkInfo.SubnetInfo> selection = getSelectedSubnets();
				if (! selection.isEmpty())
				{
					// Single selection mode means this is the only selected entry.
					NetworkInfoWindow.NetworkInfo.SubnetInfo subnet = selection.get(0);
	
					// Ask for confirmation
					Object cancelSubnet = GUIResources.getText("button", "Cancel");
					Object remove = GUIResources.getText("button", "Remove Subnet");
					Object[] options = {cancelSubnet, remove};
					// Index of "Remove Subnet" in options; Cancel is the default choice.
					int okOption = 1;
					int choice = OptionDialogFactory.getOptionNow(this,
															GUIResources.getText("errors", "Are you sure you want to remove the selected subnet?"),
															MessageFormat.format(GUIResources.getText("errors", "{0} will no longer be represented by this Network object."), subnet),
															MessageFormat.format(GUIResources.getText("errors", "Remove {0}"), subnet),
															JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
															options, cancelSubnet,
															CGenericDialog.DOCUMENT_MODAL, true);
					if (choice == okOption)
					{
						// subnetList.getModel() returns a TableModel.
						JCheckList.CheckListModel<NetworkInfoWindow.NetworkInfo.SubnetInfo> checklistModel =
								(JCheckList.CheckListModel<NetworkInfoWindow.NetworkInfo.SubnetInfo>)subnetList.getModel();
	
						// checklistModel.getModel() returns a list model composed of the list of subnet objects.
						ListModel<NetworkInfoWindow.NetworkInfo.SubnetInfo> listModel = checklistModel.getModel();
					
						// removeElement drops the first entry equal to the selection; the server
						// learns of it at applyChanges.
						if (listModel instanceof DefaultListModel)
						{
							((DefaultListModel)listModel).removeElement(subnet);
						}
					}
				}
			}
			else if (source == scanSubnet)
			{
				Window win = SwingUtilities.windowForComponent(this);
				
				if (win == null)
					win = JOptionPane.getFrameForComponent(this);
				
				boolean includeRangeField = true;
				ScanFilterDialog dialog;
				
				// Both branches build the dialog the same way.
				if (win instanceof Dialog)
					dialog = new ScanFilterDialog(win, null, getConnection(), includeRangeField);
				else dialog = new ScanFilterDialog(win, null, getConnection(), includeRangeField);
				
				dialog.setVisible(true);
				
				// A cancelled dialog sends nothing.
				if (! dialog.wasCancelled())
				{
					String filters = dialog.getFilterList();

					String addressRange = dialog.getAddressRange();
					IMConnection conn = getConnection();
					
					// Don't send a scan when no subnet is selected.
					List<NetworkInfoWindow.NetworkInfo.SubnetInfo> selection = getSelectedSubnets();
					// The selection is checked after the dialog closes, so a scan with no selected
					// subnet is dropped.
					if (! selection.isEmpty())
					{
						NetworkInfoWindow.NetworkInfo.SubnetInfo subnet = selection.get(0);
						
						if (conn != null && conn.isConnected())
						{
							// Unlike add and remove, the scan is sent at once and not deferred to
							// applyChanges.
							SubnetScanEdit edit = new SubnetScanEdit(getMapID(),
																		(subnet == null ? "" : subnet.toString()),
																		filters, addressRange);
							edit.addVertex( getTargetID() );
							conn.sendEdit(edit, this);
						}
					}
				}
			}
		}
		else
		{
			Object source = e.getSource();
			Component comp;
			if (source instanceof Component)
				comp = (Component)source;
			else comp = this;
			CDebug.provideErrorFeedback(comp);
		}
		// Focus returns to the list after every button press, handled or not.
		subnetList.requestFocusInWindow();
	}
	
	
	
	/**
	 * Invoked when the selected row changes.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		// Same rule as setEditable: editable and at least one selected row.
		boolean enabled = isEditable() && subnetList.getSelectedRowCount() > 0;
		removeSubnet.setEnabled(enabled);
		scanSubnet.setEnabled(enabled);
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		// Only events from the current vertex count. Updating the baseline too keeps a reference
		// change made elsewhere from being sent back as a user change.
		if (evt.getSource() == vertex2d && vertex2d != null)
		{
			boolean isVantagePoint = ( (vertex2d != null) && vertex2d.isReference() );
			vantageToggle.setSelected(isVantagePoint);
			originalVantagePointState = isVantagePoint;
		}
	}
	
	/**
	 * Check list model that adds an editable switch and binds the checkbox column to each row's
	 * SubnetInfo locked flag.
	 */
	static private class SubnetCheckListModel
		extends JCheckList.CheckListModel<NetworkInfoWindow.NetworkInfo.SubnetInfo>
	{
		private boolean editable;

		SubnetCheckListModel()
		{
			super(new DefaultListModel<NetworkInfoWindow.NetworkInfo.SubnetInfo>());
		}

		public void setEditable(boolean b)
		{
			if (b != isEditable())
			{
				editable = b;
				// Fires a full table change, so every row's editability is re-evaluated.
				fireTableDataChanged();
			}
		}

		public boolean isEditable()
		{
			return editable;
		}

		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			// While read-only, no cell can be edited, whatever the base model allows.
			return isEditable() && super.isCellEditable(rowIndex, columnIndex);
		}

		public void setValueAt(Object value, int rowIndex, int columnIndex)
		{
			if (columnIndex == 0)
			{
				// The value is written into the row's entry before the base model stores it, so
				// applyChanges reads the new lock state from the entry itself. Boolean.TRUE.equals
				// maps null or non-Boolean values to unlocked.
				Object entry = getValueAt(rowIndex);
				if (entry instanceof NetworkInfoWindow.NetworkInfo.SubnetInfo)
					((NetworkInfoWindow.NetworkInfo.SubnetInfo)entry).setLocked(Boolean.TRUE.equals(value));
			}

			super.setValueAt(value, rowIndex, columnIndex);
		}

		protected boolean getBooleanFor(Object o)
		{
			// The cast assumes every row is a SubnetInfo.
			return ((NetworkInfoWindow.NetworkInfo.SubnetInfo)o).locked;
		}
	}
	
	/**
	 * Reports failed attribute-set requests with the title and status text given at construction.
	 */
	private static class SetAttributeListener implements KaliEventListener
	{
		private final String errorTitle;
		private final String errorStatus;

		private final Component component;
		
		public SetAttributeListener(Component pane, String errorTitle, String errorStatus)
		{
			this.component = pane;
			this.errorTitle = errorTitle;
			this.errorStatus = errorStatus;
		}

		public void handleKaliResponse(KaliResponse evt)
		{
			int error = evt.getResponseCode();

			String title = null;
			// Cases fall through. OK and UNIMPLEMENTED show nothing. Unlisted codes take
			// errorTitle, SERVER_ERROR takes "Server Error", and the last four cases take "Access
			// Denied"; every failure reaches the dialog. Example: NOT_FOUND arrives with title
			// null and gets "Access Denied".
			switch (error)
			{
				case KaliResponse.OK:
				case KaliResponse.UNIMPLEMENTED:
					break;

				default:
					title = errorTitle;

				case KaliResponse.SERVER_ERROR:
					if (title == null)
						title = GUIResources.getText("errors", "Server Error");

				case KaliResponse.UNAUTHORIZED:
				case KaliResponse.NOT_FOUND:
				case KaliResponse.UNKNOWN_USER:
				case KaliResponse.BAD_PARAMETER:
					if (title == null)
						title = GUIResources.getText("errors", "Access Denied");

					String status = errorStatus;
					// The response value is cast to String and shown as the detail text.
					OptionDialogFactory.showMessageDialogLater(	SwingUtilities.windowForComponent(component),
																				status,
																				(String)evt.getValue(),
																				title,
																				JOptionPane.ERROR_MESSAGE);
			}
		}

		/**
		 * Updates need no handling here.
		 */
		public void handleKaliUpdate(KaliUpdate evt)
		{
		}
	}
	
	/* (non-Javadoc)
	 * @see com.dalteren.kali.KaliEventListener#handleKaliResponse(com.dalteren.kali.KaliResponse)
	 */
	public void handleKaliResponse(KaliResponse evt)
	{
		int error = evt.getResponseCode();

		String title = null;
		// Same fall-through as SetAttributeListener, but unlisted codes get "Subnets Unchanged".
		// Each subnet edit reports here, so several failures can open several dialogs.
		switch (error)
		{
			case KaliResponse.OK:
				break;

			case KaliResponse.UNIMPLEMENTED:
				break;

			default:
				title = GUIResources.getText("errors", "Subnets Unchanged");

			case KaliResponse.SERVER_ERROR:
				if (title == null)
					title = GUIResources.getText("errors", "Server Error");

			case KaliResponse.UNAUTHORIZED:
			case KaliResponse.NOT_FOUND:
			case KaliResponse.UNKNOWN_USER:
			case KaliResponse.BAD_PARAMETER:
				if (title == null)
					title = GUIResources.getText("errors", "Access Denied");

				String status = GUIResources.getText("errors", "Unable to change subnets.");
				OptionDialogFactory.showMessageDialogLater(	SwingUtilities.windowForComponent(this),
																			status,
																			(String)evt.getValue(),
																			title,
																			JOptionPane.ERROR_MESSAGE);
		}
	}

	/* (non-Javadoc)
	 * @see com.dalteren.kali.KaliEventListener#handleKaliUpdate(com.dalteren.kali.KaliUpdate)
	 */
	public void handleKaliUpdate(KaliUpdate evt)
	{
	}

	protected void setComment(String commentStr)
	{
		// Keeps the caret where it was, clamped to the new text. Example: caret at 12 and a
		// 5-character comment leave it at 5.
		int caretPosition = commentField.getCaretPosition();
		commentField.setText(commentStr);

		if (caretPosition >= 0)
			commentField.setCaretPosition(Math.min(caretPosition, commentField.getText().length()));

		// Stores the unsanitized value as the baseline.
		originalComment = commentStr;		
	}
}
