/*
 * Deletes the selected map items after asking the user, and records the deletion as one undoable
 * edit on the map. actionPerformed sorts the visible selection into devices and networks and
 * gathers the selected list entries that are member probes. It then passes them to the static
 * remove, which counts them, decides whether a confirmation dialog is needed, notifies the
 * document panel and builds a Vertex2DRemoveEdit through removeVertices. The static remove methods
 * can also be called with explicit lists. Most overrides only wrap the superclass call in
 * ENTER/EXIT trace lines, and setEnabled dumps enabling diagnostics, both at CONFIG level.
 */
package com.dalteren.intermapper.graph.graph2d.action;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.gui.swing.action.ContextualAction;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.action.SelectedEditAction;
import com.dalteren.intermapper.graph.graph2d.Graph2D;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.edit.Vertex2DRemoveEdit;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;

public class Vertex2DRemoveAction extends SelectedEditAction
{
	/**
	 * Shared by the trace helpers and the enabling diagnostics; its level starts at SEVERE, so the
	 * CONFIG and INFO output below appears only once the level is lowered.
	 */
	private static final Logger DEBUG_LOG = Logger.getLogger("Delete Devices Action");
	static {
		DEBUG_LOG.setLevel(Level.SEVERE);
		CDebug.getLevelFor(DEBUG_LOG.getName());
	}


	public Vertex2DRemoveAction(CIMDocPanel panel) {
		super("clear", panel);
	}

	@Override
	public boolean supportsListView() {
		return true;
	}

	/**
	 * Enabling itself is left to the superclass; the rest runs only when CONFIG logging is on, and
	 * recomputes each condition the enabled state depends on so they can be logged next to the
	 * requested and the resulting state.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		if (DEBUG_LOG.isLoggable(Level.CONFIG)) {
			boolean isEnabled = isEnabled();
			boolean editingMap = map != null && map.isEditing();
			boolean selected = supportsCollections() && ! docPanel.isSelectionEmpty();
			Map imMap = getMap();
			boolean enabledMap = imMap != null && imMap.isEnabled();
			boolean supportsView = supportsCurrentView();
			Window parentWindow = imMap != null ? imMap.getWindowAncestor() : null;
			// True when there is a map and either the action is not document modal or the map's
			// window has no modal child.
			boolean modalityOK = imMap != null && (!isDocumentModal() || ! WindowManager.hasModalChild(parentWindow));

			StringBuilder sb = new StringBuilder(1024);
			sb.append("isEnabled = ").append(isEnabled).append('\n');
			sb.append("b = ").append(enabled).append('\n');
			sb.append("enabledMap = ").append(enabledMap).append('\n');
			sb.append("editingMap = ").append(editingMap).append('\n');
			sb.append("selected = ").append(selected).append('\n');
			sb.append("supportsView = ").append(supportsView).append('\n');
			sb.append("modalityOK = ").append(modalityOK).append('\n');
			sb.append("view = ").append(docPanel.getCurrentViewName()).append('\n');
			sb.append("this = ").append(this).append('\n');
			sb.append("ContextualAction:\n");

			ContextualAction contextAction = ContextualAction.getInstance("clear");
			if (contextAction != null)
				sb.append(contextAction.dump()).append('\n')
					.append("\tCA.isEnabled() = ").append(contextAction.isEnabled());
			else
				sb.append("null\n");

			DEBUG_LOG.info(sb.toString());


			// Extra detail only when enabling was requested but refused, naming each condition
			// that failed.
			if (enabled && ! isEnabled) {
				if (!enabledMap && imMap == null)
					DEBUG_LOG.info("getMap() == null");

				if (!editingMap && map == null)
					DEBUG_LOG.info("map == null");

				if (! selected) {
					if (!supportsCollections())
						DEBUG_LOG.warning("supportsCollections() == FALSE");

					if (! docPanel.isSelectionEmpty()) {
						Map docPanelMap = docPanel.getMap();
						if (docPanelMap == null)
							DEBUG_LOG.info("docPanel.getMap() == null");
						else {
							if (docPanel.isIconView())
								DEBUG_LOG.info(docPanelMap.getSelectedVertexCount() + " icons selected.");

							sb.setLength(0);
							sb.append("isSelectionAdjusting() = ").append(docPanel.isSelectionAdjusting()).append('\n');
							sb.append("isStatusFiltered() = ").append(docPanel.isStatusFiltered()).append('\n');
							sb.append("getSelectedRowCount() = ").append(docPanel.getSelectedRowCount()).append('\n');
							sb.append("getSelectedVertexCount() = ").append(docPanel.getSelectedVertexCount()).append('\n');
							sb.append("getSelectedDeviceIDs() = ").append(docPanel.getSelectedDeviceIDs()).append('\n');
							sb.append("getSelectedIDs() = ").append(docPanel.getSelectedIDs()).append('\n');
						}
					}
				}

				if (! supportsView)
					DEBUG_LOG.warning("!supportsView( " + docPanel.getCurrentViewName() + " )");

				// Lists the modal child windows found under the map's window, to show which dialog
				// blocks the action.
				if (! modalityOK && imMap != null) {
					sb.setLength(0);
					sb.append("parentWindow = ").append(parentWindow).append('\n');
					Window[] modalWindows = findModalChildWindows(parentWindow);
					sb.append("modal children = ").append(Arrays.toString(modalWindows));

					DEBUG_LOG.info(sb.toString());
				}
			}
		}
	}

	/**
	 * A null vertex counts as hidden; in the device list view every non-null vertex counts as
	 * visible, and elsewhere the vertex's own visibility decides.
	 */
	private boolean isEffectivelyVisible(Vertex2D vertex) {
		boolean result = false;

		if (vertex != null) {
			if (! docPanel.isDeviceListView()) {
				result = vertex.isVisible();
			} else
				result = true; // Just assume that it's accessible
		}

		return result;
	}


	/**
	 * Hidden vertices are skipped, and any vertex whose type is not DEVICE is treated as a
	 * network. Confirmation for networks is asked only when at least one of them has an entering
	 * edge, so removing only unlinked networks needs no dialog. isDeleting is passed as true, so
	 * the dialog uses the Delete wording.
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		List<Vertex2D> devices = new LinkedList<Vertex2D>();
		List<Vertex2D> networks = new LinkedList<Vertex2D>();
		List<DeviceListEntry> entries = new LinkedList<DeviceListEntry>();
		Vertex2D vertex;
		DeviceListEntry entry;
		boolean linkedNetworks = false;

		Iterator<Vertex2D> itr = docPanel.getSelectedVertices();
		while (itr.hasNext()) {
			vertex = itr.next();

			if (isEffectivelyVisible(vertex)) {
				if (vertex.getType() == Vertex2D.DEVICE)
					devices.add(vertex);
				else {
					networks.add(vertex);
					linkedNetworks |= vertex.getEdgesEnteringCount() > 0;
				}
			}
		}

		// Only member-probe entries are kept from the list selection; their IDs go into the edit,
		// but they are not removed as vertices here.
		Iterator<DeviceListEntry> devicesItr = docPanel.getSelectedDevices();
		while (devicesItr.hasNext()) {
			entry = devicesItr.next();

			if (entry != null && entry.isMemberProbe())
				entries.add(entry);
		}


		// remove may append the networks to the devices list, so the lists are built fresh for
		// each call and cleared afterwards.
		remove(map, devices, entries, networks, linkedNetworks, docPanel, true);

		devices.clear();
		entries.clear();
		networks.clear();
	}

	/**
	 * This and the following overrides behave exactly as the superclass, adding CONFIG trace lines
	 * before and after the call.
	 */
	@Override
	public void setMap(Map graph) {
		entering("setMap", graph);
		super.setMap(graph);
		exiting("setMap", graph);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String propName = evt.getPropertyName();
		entering("propertyChange", propName, evt.getOldValue(), evt.getNewValue());
		super.propertyChange(evt);
		exiting("propertyChange", propName, evt.getOldValue(), evt.getNewValue());
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		entering("stateChanged", event);
		super.stateChanged(event);
		exiting("stateChanged", event);
	}

	@Override
	protected void viewChanged() {
		entering("viewChanged");
		super.viewChanged();
		exiting("viewChanged");
	}

	@Override
	protected void selectionChanged() {
		entering("selectionChanged");
		super.selectionChanged();
		exiting("selectionChanged");
	}

	@Override
	public void putValue(String key, Object newValue) {
		entering("putValue", key, newValue);
		super.putValue(key, newValue);
		exiting("putValue", key, newValue);
	}

	@Override
	protected void firePropertyChange(String propertyName,
			Object oldValue,
			Object newValue) {
		entering("firePropertyChange", propertyName, oldValue, newValue);
		super.firePropertyChange(propertyName, oldValue, newValue);
		exiting("firePropertyChange", propertyName, oldValue, newValue);
	}

	/**
	 * Same as the full form with suppressConfirmation false, so the dialog is shown whenever
	 * confirmation is needed.
	 */
	public static boolean remove(
			Map map,
			List<Vertex2D> devices,
			List<DeviceListEntry> entries,
			List<Vertex2D> networks,
			boolean confirmNetworks,
			Component docPane,
			boolean isDeleting)
	{
		boolean suppressConfirmation = false;

		return remove(map, devices, entries, networks, confirmNetworks, docPane, isDeleting, suppressConfirmation);
	}

	/**
	 * Returns true when something was removed, and false when all lists are empty or the user
	 * cancels. Example: 2 devices, 1 entry and 1 network give numDevices 3 and numNetworks 1. The
	 * network is appended to the devices list, and confirmation is needed because numDevices is
	 * positive. The dialog then asks about 4 items.
	 */
	public static boolean remove(
			Map map,
			List<Vertex2D> devices,
			List<DeviceListEntry> entries,
			List<Vertex2D> networks,
			boolean confirmNetworks,
			Component panel,
			boolean isDeleting,
			boolean suppressConfirmation)
	{
		List<Vertex2D> vertices = null;
		int numDevices = 0,
			numNetworks;

		if (devices != null)
			numDevices += devices.size();

		if (entries != null)
			numDevices += entries.size();

		if (networks != null)
			numNetworks = networks.size();
		else
			numNetworks = 0;

		// With any devices or entries, the caller's devices list becomes the combined list and the
		// networks are appended to it; otherwise, or when that list is null, the networks list
		// stands alone.
		if (numDevices > 0)
			vertices = devices;

		if (vertices != null) {
			if (numNetworks > 0)
				vertices.addAll(networks);
		}
		else if (numNetworks > 0)
			vertices = networks;


		boolean performed = false;
		if (vertices != null || (entries != null && entries.size() > 0)) {
			boolean confirmationNeeded;

			// && binds tighter than ||: devices or entries always need confirmation unless it is
			// suppressed, while networks alone need it only when confirmNetworks is set.
			confirmationNeeded =
				! suppressConfirmation && (numDevices > 0 || (numNetworks > 0) && confirmNetworks);
			if (!confirmationNeeded || confirmRemoval(numDevices, numNetworks, confirmNetworks, panel, isDeleting)) {
				// The panel is told before the vertices leave the map; any other component type
				// serves only as the dialog parent.
				if (panel instanceof CIMDocPanel) {
					CIMDocPanel docPane = (CIMDocPanel) panel;
					docPane.onRemovedVertices(vertices, networks, entries);
				}
				remove(map, vertices, entries);

				performed = true;
			}
		}
		else
			DEBUG_LOG.warning("No vertices selected.");

		return performed;
	}

	protected static void remove(Map map, List<Vertex2D> vertices, List<DeviceListEntry> deviceEntries) {
		remove(map, vertices, deviceEntries, false);
	}

	/**
	 * force is passed to the edit unchanged, and an edit that does not report itself significant
	 * is dropped without being posted to the map.
	 */
	protected static void remove(Map map, List<Vertex2D> vertices, List<DeviceListEntry> deviceEntries, boolean force) {
		Vertex2DRemoveEdit edit = new Vertex2DRemoveEdit(map, force);

		removeVertices(vertices, deviceEntries, edit);


		if (edit.isSignificant())
			map.postEdit(edit);
	}

	/**
	 * Returns true only when the Delete or Cut button was chosen; any other dialog result counts
	 * as cancel.
	 */
	private static boolean confirmRemoval(int numDevices, int numNetworks, boolean confirmNetworks, Component comp, boolean isDelete) {
		final String remove = isDelete ? GUIResources.getText("button", "Delete") : GUIResources.getText("button", "Cut");

		String cancel = GUIResources.getText("button", "Cancel");
		Object[] choices = {cancel, remove};
		int removeAction;
		String reason;

		// Reverse the option button order on Macs (Cancel <=> Remove)
		if (CUtils.isMac) {
			// Swaps the two choices, so on a Mac the remove button sits at index 0 and
			// removeAction follows it; elsewhere it is the last index, 1.
			for (int i = 0, half = choices.length /2, j = choices.length - 1;
					i < half; i++, j--)
			{
				Object temp = choices[i];
				choices[i] = choices[j];
				choices[j] = temp;
			}
			removeAction = 0;
		} else {
			removeAction = choices.length - 1;
		}

		// The interface note replaces the undo note whenever network confirmation was asked for,
		// even when devices are removed too.
		if (confirmNetworks && numNetworks > 0) {
			reason = GUIResources.getPlural("errors", numNetworks,
					"Information about the interface will still appear in the Interfaces Window.",
					"Information about the interfaces will still appear in the Interfaces Window.");
		}
		else if (isDelete)
			reason = GUIResources.getText("errors", "This action cannot be undone.");
		else
			reason = GUIResources.getText("errors", "This action can be undone with 'Paste'.");

		// Document modal, with the remove button as the initial choice; the question's wording
		// follows the total count of items.
		int action = OptionDialogFactory.getOptionNow(
				comp,
				GUIResources.getPlural("errors", numDevices + numNetworks,
						"Do you want to remove the selected item?",
						"Do you want to remove the selected items?"),
				reason,
				null,
				-1,
				JOptionPane.WARNING_MESSAGE,
				choices,
				remove,
				CGenericDialog.DOCUMENT_MODAL,
				true
				);

		return  action == removeAction;
	}

	/**
	 * Each distinct graph owning a removed vertex enters the selection-adjusting state once,
	 * before its first vertex goes, and is released after all vertices and entries are handled.
	 * Every non-null vertex and entry adds its ID to the edit, but only vertices are removed here.
	 */
	private static void removeVertices(List<Vertex2D> vertices, List<DeviceListEntry> deviceEntries, Vertex2DRemoveEdit edit) {
		List<String> vertextIds = null,
			deviceIds = null;
		Vertex2D vertex;
		Graph2D graph;
		DeviceListEntry entry;
		List<Graph2D> graphs = new LinkedList<Graph2D>();

		if (vertices != null) {
			for (Iterator<Vertex2D> itr = vertices.iterator(); itr.hasNext(); ) {
				vertex = itr.next();

				if (vertex != null) {
					graph = vertex.getGraph2D();
					if (graph != null && !graphs.contains(graph)) {
						graph.setSelectionIsAdjusting(true);
						graphs.add(graph);
					}

					edit.addID(vertex.getID());
					vertex.remove();
				}
			}
		}

		if (deviceEntries != null) {
			for (Iterator<DeviceListEntry> entryItr = deviceEntries.iterator(); entryItr.hasNext(); ) {
				entry = entryItr.next();
				if (entry != null) {
					edit.addID(entry.getID());
				}
			}
		}

		for (Iterator<Graph2D> itr = graphs.iterator(); itr.hasNext(); ) {
			graph = itr.next();
			graph.setSelectionIsAdjusting(false);
		}
		graphs.clear();
	}

	/**
	 * Used only by the enabling diagnostics in setEnabled.
	 */
	private static Window[] findModalChildWindows(Window owner) {
		List<Window> modalDialogs = new ArrayList<Window>(4);

		findModalChildWindows(owner, modalDialogs);

		return modalDialogs.toArray(new Window[modalDialogs.size()]);
	}

	/**
	 * Walks the window ownership tree depth first, children in reverse order. A visible modal
	 * dialog is collected and its own children are not searched; any other window is searched in
	 * turn.
	 */
	private static void findModalChildWindows(Window owner, List<Window> modalDialogs) {
		Window[] children = owner.getOwnedWindows();
		if (children != null) {
			for (int i = children.length - 1; i >= 0; i--) {
				Window child = children[i];
				if (child instanceof Dialog && child.isVisible() && ((Dialog)child).isModal())
					modalDialogs.add(child);
				else
					findModalChildWindows(child, modalDialogs);
			}
		}
	}

	/**
	 * Logs at CONFIG as ENTER Vertex2DRemoveAction.name followed by the bracketed parameters; with
	 * no parameters the list prints as [].
	 */
	private static final void entering(String sourceMethod, Object... params) {
		DEBUG_LOG.config(
				"ENTER Vertex2DRemoveAction." + sourceMethod
				+ (params != null ? Arrays.toString(params) : ""));
	}

	private static final void exiting(String sourceMethod, Object... params) {
		DEBUG_LOG.config(
				"EXIT Vertex2DRemoveAction." + sourceMethod
				+ (params != null ? Arrays.toString(params) : ""));
	}
}
