package com.dalteren.intermapper;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GenericTransferable;
import com.dalteren.gui.swing.SortedJTree;
import com.dalteren.gui.swing.treetable.JTreeTable;
import com.dalteren.gui.swing.treetable.ListTreeTableModel;
import com.dalteren.intermapper.action.GroupDevicesAction;
import com.dalteren.intermapper.graph.graph2d.edit.GroupDevicesEdit;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.intermapper.vertexlist.DeviceListTable;
import com.dalteren.intermapper.vertexlist.DeviceTreeTableModel;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.util.Version;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Document panel that lists the map's devices; the nested handler carries its drag and drop.
 */
public final class CIMDocPanel extends DeviceListPane implements ItemListener, KaliEventListener,
                                                                 PropertyChangeListener, ActionListener
{
    /**
     * Flavor for pasted vertex data; a drop offering it is pasted under the drop target's ID.
     */
    private static final DataFlavor PASTE_FLAVOR = new DataFlavor("application/x-dalteren-vertex; class=" +
                                                                  PasteProxyData.class.getName(),
                                                                  "Vertex Clipboard Data");

    /**
     * Drag source and drop target for the device list table. Per-drag state is set in
     * dragGestureRecognized and cleared in dragDropEnd. The handler also listens to its own
     * expansion timer.
     */
    protected static final class DeviceListDnDHandler
        extends IconViewDropListener
        implements DragGestureListener, DragSourceListener, ActionListener
    {
        /**
         * Expanded state of each node before the drag hovered over it, so nodes opened only for
         * the drag can be told apart. A node recorded TRUE is never collapsed again by expandNode.
         */
        private final java.util.Map<TreeNode, Boolean> pathExpansion = new HashMap<TreeNode, Boolean>(10);
        /**
         * Hovering for 1000 ms over a collapsed target fires actionPerformed, which expands it.
         */
        private final Timer expansionTimer = new Timer(1000, this);
        private DataFlavor internalFlavor;
        private DeviceListTable table;
        private DeviceTreeTableModel model;
        /**
         * Parallel to the dragged entries by index. drop compares originalParents[i] with the
         * target for entries[i], so the two arrays must keep the selection order.
         */
        private TreeNode[] originalParents;
        private TreePath[] selectionPaths;
        private TreeNode dropTarget;
        private Transferable transferable;

        @Override
        public void dragGestureRecognized(DragGestureEvent e)
        {
            // Reset first so that, if no drag starts, getTable and getModel fall back to the
            // current view.
            internalFlavor = null;
            table = null;
            model = null;

            InputEvent inputEvent = e.getTriggerEvent();
            // Only a drag with neither the middle nor the right button held starts a move. A
            // missing trigger event is allowed.
            if ((inputEvent == null) ||
                ((inputEvent.getModifiersEx() & (InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK)) == 0))
            {
                Component comp = e.getComponent();
                if (comp instanceof DeviceListTable)
                {
                    Map map = docPanel.getMap();
                    if ((map != null) && map.isEnabled())
                    {
                        // Listeners are notified before docPanel.copy(null) below takes the
                        // selection.
                        docPanel.fireSelectionChanged();

                        table = (DeviceListTable)comp;
                        model = (DeviceTreeTableModel)table.getTreeTableModel();
                        pathExpansion.clear();

                        // Ends any in-place edit so the isEditing checks below see a settled
                        // table.
                        table.removeEditor();

                        final JTree tree = table.getTree();
                        selectionPaths = null;

                        if (!table.isEditing() && (tree.getSelectionCount() > 0) && !tree.isEditing())
                        {
                            Point p = e.getDragOrigin();
                            int col = table.columnAtPoint(p);
                            // A drag starts only from the tree column, or from a cell that is not
                            // editable and whose model column is not 12.
                            if ((col >= 0) && ((col == table.getTreeColumn()) || (!table.isCellEditable(table.rowAtPoint(p), col) && (table.convertColumnIndexToModel(col) != 12))))
                            {
                                List<TreePath> selectedPaths = new ArrayList<TreePath>(tree.getSelectionCount());

                                TreePath[] paths = tree.getSelectionPaths();
                                if ((paths != null) && (paths.length > 0))
                                {
                                    selectionPaths = paths;

                                    final TreeListEntry[] nodes;
                                    final Version protocolVersion;
                                    final IMConnection server = docPanel.getServer();
                                    // Entries and their original parents go into the transfer only
                                    // when the server's protocol version is at least
                                    // COLLECTIONS_SUPPORTED_VERSION. Otherwise the internal flavor
                                    // carries null and a drop on this list moves nothing.
                                    if (((protocolVersion = server.getProtocolVersion()) != null) &&
                                        (protocolVersion.compareTo(GroupDevicesAction.COLLECTIONS_SUPPORTED_VERSION) >= 0))
                                    {
                                        nodes = new TreeListEntry[paths.length];
                                        originalParents = new TreeNode[paths.length];

                                        for (int i = 0; i < paths.length; i++)
                                        {
                                            selectedPaths.add(paths[i]);
                                            TreeListEntry draggedNode = (TreeListEntry)model.getListEntry((TreeNode)paths[i].getLastPathComponent());

                                            TreeNode parent;
                                            // A root path has no parent path, so its original
                                            // parent is null.
                                            TreePath parentPath = paths[i].getParentPath();
                                            if (parentPath != null)
                                                parent = (TreeNode)parentPath.getLastPathComponent();
                                            else
                                                parent = null;

                                            nodes[i] = draggedNode;
                                            originalParents[i] = parent;
                                        }
                                    }
                                    else
                                        nodes = null;

                                    transferable = createTransferable(docPanel.copy(null), nodes, getInternalDragFlavor());

                                    // The span runs from the lowest to the highest selected row,
                                    // unselected rows between them included. For example, rows 2
                                    // and 5 selected give 4 rows.
                                    int selBegin = tree.getSelectionModel().getMinSelectionRow();
                                    int selEnd   = tree.getSelectionModel().getMaxSelectionRow() + 1;
                                    int[] selectedRows = new int[selEnd - selBegin];
                                    int j = 0;

                                    for (int i = selBegin; i < selEnd; i++)
                                        selectedRows[j++] = table.convertRowIndexToModel(i);

                                    // Set the hotspot to the same actual hotspot as the mouse.
                                    Point hotspot = new Point(e.getDragOrigin());
                                    // The hotspot x is made relative to the tree column cell. For
                                    // example, a drag origin at x 130 with the column at x 100
                                    // gives 30.
                                    if (selBegin >= 0)
                                    {
                                        Rectangle bounds = table.getCellRect(selBegin, table.getTreeColumn(), true);
                                        hotspot.x -= bounds.x;
                                    }

                                    Image dragImage = SortedJTree.getDragImage(table, tree, selectedRows, selectedPaths, hotspot, false);

                                    // If the image could not be generated, don't bother about where the
                                    // hotspot is.
                                    if (dragImage == null)
                                        hotspot = null;

                                    try
                                    {
                                        e.getDragSource().startDrag(e, null, dragImage, hotspot, transferable, this);
                                    }
                                    catch (InvalidDnDOperationException e1)
                                    {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        /**
         * setDropTarget(null) must run before the fields are cleared. It needs the table and the
         * transferable to repaint the old target and stop the timer.
         */
        @Override
        public void dragDropEnd(DragSourceDropEvent dsde)
        {
            setDropTarget(null);
            transferable = null;
            originalParents = null;
            table = null;
            model = null;
            internalFlavor = null;
        }


        @Override
        public void dragEnter(DragSourceDragEvent dsde)
        {
            // The source side does the same on enter as on every move.
            dragOver(dsde);
        }


        @Override
        public void dragOver(DragSourceDragEvent dsde)
        {
            // Cancels any edit the drag may have started over the table, on every move.
            DeviceListTable table = getTable();
            if (table != null)
            {
                table.removeEditor();
                table.getTree().cancelEditing();
            }
        }


        @Override
        public void dropActionChanged(DragSourceDragEvent dsde)
        {
        }


        @Override
        public void dragExit(DragSourceEvent dsde)
        {
        }


        /**
         * Only an internal move gets a target in the list. Any other drag clears it. On the Mac
         * the move cursor is set by hand from whether a target remains.
         */
        @Override
        public void dragOver(DropTargetDragEvent e)
        {
            boolean supportedInternalDrop = e.isDataFlavorSupported(getInternalDragFlavor()) && isDropSupported();

            if (supportedInternalDrop && ((e.getDropAction() & DnDConstants.ACTION_MOVE) != 0))
            {
                setDropTarget(getDropTarget(getClosestPath(e.getLocation())));

                if (CUtils.isMac)
                {
                    final Component comp = e.getDropTargetContext().getComponent();
                    final Cursor cursor;

                    if (getDropTarget() != null)
                        cursor = DragSource.DefaultMoveDrop;
                    else
                        cursor = DragSource.DefaultMoveNoDrop;

                    comp.setCursor(cursor);
                }
            }
            else
                setDropTarget(null);
        }


        /**
         * For an internal move the panel's drop decorator is switched off and the drag is accepted
         * as a move. Other flavors go to the icon-view handling in super.
         */
        @Override
        public void dragEnter(DropTargetDragEvent e)
        {
            final boolean supportedInternalDrop = e.isDataFlavorSupported(getInternalDragFlavor()) && isDropSupported();
            if (supportedInternalDrop && ((e.getDropAction() & DnDConstants.ACTION_MOVE) != 0))
            {
                dragOver(e);
                docPanel.getDropDecorator().setDragOver(false);
                e.acceptDrag(DnDConstants.ACTION_MOVE);
            }
            else
                super.dragEnter(e);
        }


        /**
         * The drop either moves dragged entries under a group, pastes vertex data there, or hands
         * off to super. dropComplete is called once, here or in super.
         */
        @Override
        public void drop(DropTargetDropEvent e)
        {
            boolean success = false;

            // Remove any component overlaying the table (such as a rename 'edit box') so that the
            // dropped data does not end up in it.
            DeviceListTable table = getTable();
            if (table != null)
            {
                table.removeEditor();
                JTree tree = table.getTree();
                tree.cancelEditing();
            }

            boolean completedDrop = false;
            try
            {
                // Stops a pending hover expansion so it cannot fire after the drop.
                if (expansionTimer.isRunning())
                    expansionTimer.stop();

                if (isDataFlavorSupported(e))
                {
                    TreeNode newParent = getDropTarget(getClosestPath(e.getLocation()));

                    // A target that cannot hold children, or no target, is handled by super as an
                    // icon-view drop.
                    if ((newParent != null) && newParent.getAllowsChildren())
                    {
                        final DeviceTreeTableModel model = getModel();
                        final ListEntry parentEntry = model.getListEntry(newParent);
                        final Object newParentID = parentEntry.getID();

                        // success stays true unless no device ID survives the filtering below.
                        success = true;

                        final DataFlavor devicelistFlavor = getInternalDragFlavor();

                        if (e.isDataFlavorSupported(devicelistFlavor) && ((e.getDropAction() & DnDConstants.ACTION_MOVE) != 0))
                        {
                            e.acceptDrop(DnDConstants.ACTION_MOVE);
                            final Transferable tr = e.getTransferable();
                            // A null slot marks an entry left out of the move. The index i stays
                            // aligned with originalParents.
                            TreeListEntry[] entries = (TreeListEntry[])tr.getTransferData(devicelistFlavor);
                            final List<Object> deviceIDs = new LinkedList<Object>();

                            if ((entries != null) && (entries.length > 0))
                            {
                               final String targetAddress;

                               // When dropping onto a device entry, only entries whose address
                               // matches it, ignoring case, can move. Every other entry is left
                               // out.
                               if (parentEntry instanceof DeviceListEntry)
                                   targetAddress = ((DeviceListEntry)parentEntry).getAddress();
                               else
                                   targetAddress = null;

                                for (int i = 0; i < entries.length; i++)
                                {
                                    TreeListEntry movedEntry = entries[i];
                                    Object deviceID = movedEntry.getID();

                                    if ((targetAddress != null) && (movedEntry instanceof DeviceListEntry) &&
                                        !targetAddress.equalsIgnoreCase(((DeviceListEntry)movedEntry).getAddress()))
                                    {
                                        deviceID = null;
                                    }

                                    if (deviceID != null)
                                    {
                                        // An entry is left out when its parent is unchanged, when
                                        // it is the target itself, when its path is already a
                                        // moved ID, or when it is a duplicate.
                                        Object parentID = movedEntry.getPath();

                                        // If there is no change to the location or to normalized canonical path of the
                                        // moved node or if the parent of the moved node is the same as the newParent
                                        // of the other moved nodes, remove it from consideration.
                                        if (((originalParents != null) &&
                                             (newParent == originalParents[i])) ||
                                            (parentEntry == movedEntry) ||
                                            deviceIDs.contains(parentID) ||
                                            deviceIDs.contains(deviceID))
                                        {
                                            entries[i] = null;
                                        }
                                        else
                                        {
                                            deviceIDs.add(deviceID);

                                            // If movedEntry is pointing to itself.
                                            if (deviceID.equals(parentID))
                                            {
                                                entries[i] = null;

                                                // Drop the earlier entries whose path points to this one.
                                                for (int j = 0; j < i; j++)
                                                {
                                                    movedEntry = entries[j];

                                                    if ((movedEntry != null) && deviceID.equals(movedEntry.getPath()))
                                                        deviceIDs.remove(movedEntry.getID());
                                                }
                                            }
                                            else if (parentID == null)
                                                entries[i] = null;
                                        }
                                    }
                                    else
                                        entries[i] = null;
                                }
                            }

                            // With nothing left to move, the drop completes as failed.
                            if (deviceIDs.size() > 0)
                            {
                                Map map = docPanel.getMap();

                                // Moves require an enabled map in editing mode. Otherwise error
                                // feedback is given, but the drop still reports success.
                                if ((map != null) && map.isEnabled() && map.isEditing())
                                {
                                    // Dropping on any node but the root groups the devices. The
                                    // target ID goes first, giving [target, device...]. On the
                                    // root the list holds the devices alone.
                                    final boolean groupAction = model.getRoot() != newParent;

                                    if (groupAction)
                                        deviceIDs.add(0, newParentID);

                                    // For a group, at least one device besides the target is
                                    // required.
                                    if (deviceIDs.size() > (groupAction ? 1 : 0))
                                    {
                                        GroupDevicesAction.groupDevices(docPanel.getCurrentView(),
                                                                        deviceIDs, null, new GroupDevicesEdit(map,
                                                                                                              groupAction),
                                                                        map, docPanel.getServer());
                                    }
                                }
                                else
                                    CDebug.provideErrorFeedback(docPanel);
                            }
                            else
                                success = false;
                        }
                        else if (e.isDataFlavorSupported(PASTE_FLAVOR))
                        {
                            // Pasted data lands under the target's ID whether the drop is a copy
                            // or a move.
                            e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                            final Transferable tr = e.getTransferable();
                            final PasteProxyData pasteData = (PasteProxyData)tr.getTransferData(PASTE_FLAVOR);
                            pasteData.paste(newParentID, null, null, docPanel);
                        }
                        else
                        {
                            // super completes the drop itself. The return still runs the finally
                            // block, which clears the target but skips dropComplete.
                            super.drop(e);
                            completedDrop = true;

                            return;
                        }

                        // This may preserve some of the changes made at the position of the dropTarget.
                        pathExpansion.put(newParent, Boolean.TRUE);
                        originalParents = null;
                    }
                    else
                    {
                        super.drop(e);
                        completedDrop = true;
                    }
                }
                else
                    e.rejectDrop();
            }
            catch (final IOException ex) { e.rejectDrop(); }
            catch (final UnsupportedFlavorException ex) { e.rejectDrop(); }
            finally
            {
                // Always clears the highlight and stops the timer, whatever branch ran.
                setDropTarget(null);

                if (!completedDrop)
                {
                    e.dropComplete(success);
                    dragExit(e); // Remove any overflow spots...
                }
            }
        }


        /**
         * Timer tick: expand whatever is the target now.
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            expandNode(getDropTarget(), transferable);
        }


        /**
         * Expands the target when the transfer has a flavor this list supports. Nodes opened
         * earlier in the drag may be collapsed and forgotten first.
         */
        protected void expandNode(TreeNode targetNode, Transferable currentTransferable)
        {
            if ((targetNode != null) && isDataFlavorSupported(currentTransferable))
            {
                DeviceListTable table = getTable();

                if (table != null)
                {
                    DeviceTreeTableModel model = getModel();
                    JTree tree = table.getTree();
                    final TreePath dropTargetPath  = new TreePath(ListTreeTableModel.getPath(targetNode));
                    Iterator<java.util.Map.Entry<TreeNode, Boolean>> expandedPaths = pathExpansion.entrySet().iterator();

                    while (expandedPaths.hasNext())
                    {
                        final java.util.Map.Entry<TreeNode, Boolean> pathEntry = expandedPaths.next();

                        final boolean wasExpanded = pathEntry.getValue();

                        if (!wasExpanded)
                        {
                            TreeNode node = pathEntry.getKey();
                            if (node != null)
                            {
                                model.getListEntry(node);
                                TreePath path = new TreePath(ListTreeTableModel.getPath(node));

                                if (path.isDescendant(dropTargetPath))
                                {
                                   tree.collapsePath(path);
                                   expandedPaths.remove();
                                }
                            }
                        }
                    }

                    final TreePath path = new TreePath(ListTreeTableModel.getPath(targetNode));

                    // Only the first visit records the state, so later hovers keep the state from
                    // before the drag.
                    if (!pathExpansion.containsKey(targetNode))
                        pathExpansion.put(targetNode, tree.isExpanded(path));

                    tree.expandPath(path);

                    // Reapplies the selection captured when the drag started.
                    if (selectionPaths != null)
                        tree.setSelectionPaths(selectionPaths);
                }
            }
        }


        protected TreeNode getDropTarget()
        {
            return dropTarget;
        }


        /**
         * Works only when the target really changes, compared by identity. It may clear the target
         * again when the transfer data cannot be read or its flavor is unsupported. It may also
         * clear it when the single dragged entry is the target, or when no entry fits the target's
         * address. It then starts or stops the timer and repaints the old and new target cells.
         */
        protected void setDropTarget(TreeNode node)
        {
            TreeNode oldDropTarget = dropTarget;
            dropTarget = node;

            if (oldDropTarget != dropTarget)
            {
                DeviceListTable table = getTable();

                if (table != null)
                {
                    JTree tree = table.getTree();
                    boolean restartTimer = false;

                    DeviceTreeTableModel model = getModel();
                    TreeListEntry[] entries;
                    DataFlavor probeDragFlavor = getInternalDragFlavor();

                    if ((transferable != null) && transferable.isDataFlavorSupported(probeDragFlavor))
                    {
                        try
                        {
                            entries = (TreeListEntry[])transferable.getTransferData(probeDragFlavor);
                        }
                        catch (final Exception ignore)
                        {
                            entries = null;
                            dropTarget = null;
                        }
                    }
                    else
                    {
                        entries = null;

                        // A transferable of an unsupported flavor has no drop target in the list.
                        if (!isDataFlavorSupported(transferable))
                            dropTarget = null;
                    }

                    // With no entries, j stays 0 below, so any target with a list entry is
                    // cleared.
                    if (entries == null)
                        entries = new TreeListEntry[0];

                    if (dropTarget != null)
                    {
                        int numChildren = entries.length;
                        ListEntry dropTargetEntry = (ListEntry)model.getListEntry(dropTarget);

                        // Can't drop to the drag source.
                        if ((numChildren == 1) && (entries[0] == dropTargetEntry))
                            dropTarget = null;
                        else
                        {
                            boolean shouldExpand = true;

                            if (dropTargetEntry != null)
                            {
                                final Object dropTargetID = dropTargetEntry.getID();
                                final String targetAddress;
 
                                if (dropTargetEntry instanceof DeviceListEntry)
                                    targetAddress = ((DeviceListEntry)dropTargetEntry).getAddress();
                                else
                                    targetAddress = null;

                                TreeListEntry[] goodEntries = new TreeListEntry[numChildren];
                                int j = 0;

                                if (targetAddress != null)
                                {
                                    for (TreeListEntry entry : entries)
                                    {
                                        if ((entry instanceof DeviceListEntry) &&
                                            targetAddress.equalsIgnoreCase(((DeviceListEntry)entry).getAddress()))
                                        {
                                            goodEntries[j++] = entry;
                                        }
                                    }
                                }
                                else
                                {
                                    System.arraycopy(entries, 0, goodEntries, 0, numChildren);
                                    j = numChildren;
                                }

                                if (j > 0)
                                {
                                    // Why do this at all? It catches several cases which are visually illegal such as
                                    // 'drop B on A' when B is already a child of A, 'drop B on A' when A is a child of B
                                    // and B is the only thing selected, 'drop Path on A' when A is a child of Path, etc...
                                    // The last case maps A to All and if the root is passed through the instance of the
                                    // dropTarget it will be equal to 'All'.
                                    int i = 0;
                                    // Blocks the target when some entry's path equals the target
                                    // ID while the entry itself is not the target. For example, an
                                    // entry whose path is "A" dropped on A is blocked.
                                    do
                                    {
                                        final String path = goodEntries[i].getPath();

                                        // Allow the drop iff the normalized canonical path does not equal the dropTarget
                                        // (if it does, then the move will move it onto itself [since the normalized path
                                        // points to the drop target], but make sure the dropped ID is the intended
                                        // dropTargetID).
                                        shouldExpand = ((path == null) || !path.equals(dropTargetID) ||
                                                        dropTargetID.equals(goodEntries[i].getID()));
                                    } while (shouldExpand && (++i < j));

                                    if (shouldExpand)
                                    {
                                        // An already expanded target is handled at once. A
                                        // collapsed one waits for the timer.
                                        if (tree.isExpanded(new TreePath(ListTreeTableModel.getPath(dropTarget))))
                                            expandNode(dropTarget, transferable);
                                        else
                                            restartTimer = true;
                                    }
                                }
                                else
                                   dropTarget = null;
                            }
                        }

                        if (selectionPaths != null)
                            tree.setSelectionPaths(selectionPaths);
                    }

                    // dropTarget may have been cleared above, so it is compared with the old one
                    // again.
                    if (dropTarget != oldDropTarget)
                    {
                        if (restartTimer)
                            expansionTimer.restart();
                        else
                            expansionTimer.stop();

                        // Other code reads the target from this tree property.
                        tree.putClientProperty("DeviceListTable.dropTarget", dropTarget);

                        Rectangle bounds;

                        if (dropTarget != null)
                        {
                            bounds = table.getCellRect(tree.getRowForPath(new TreePath(ListTreeTableModel.getPath(dropTarget))), table.getTreeColumn(), true);
                            if (!bounds.isEmpty())
                                table.repaint(bounds);
                        }

                        if (oldDropTarget != null)
                        {
                            bounds = table.getCellRect(tree.getRowForPath(new TreePath(ListTreeTableModel.getPath(oldDropTarget))), table.getTreeColumn(), true);
                            if (!bounds.isEmpty())
                                table.repaint(bounds);
                        }
                    }
                }
                else
                    expansionTimer.stop();
            }
        }


        /**
         * Maps a table point to the tree path a drop there would go to. Returns null when the node
         * being edited lies at or below that path.
         */
        protected TreePath getClosestPath(Point p)
        {
            TreePath destinationPath = null;
            DeviceListTable table = getTable();

            if (table != null)
            {
                final JTree tree = table.getTree();

                int row = table.rowAtPoint(p);

                // If the point is in the top fifth of the first row or the bottom fifth of the last row,
                // use the root node.
                if (row == 0)
                {
                    // Row 0 starts at y 0, so y is compared with the row height directly. For
                    // example, with rows 20 high, y below 4 selects the root.
                    int rowHeight = table.getRowHeight(row);

                    if (p.y < (rowHeight * .2f))
                        row = -1;
                }
                else if (row == (table.getRowCount() - 1))
                {
                    int rowHeight = table.getRowHeight(row);

                    // For the last row the table height is used instead. For example, with a
                    // height of 200 and rows 20 high, y above 196 selects the root.
                    if (p.y > (table.getHeight() - (rowHeight * .2f)))
                        row = -1;
                }

                if (row >= 0)
                {
                    // The view row is converted to a model index and then used as a tree row.
                    int treeRow = table.convertRowIndexToModel(row);

                    TreePath path = tree.getPathForRow(treeRow);
                    final Rectangle bounds;

                    if (tree instanceof JTreeTable.TreeTableCellRenderer)
                        bounds = ((JTreeTable.TreeTableCellRenderer)tree).getCellBounds(path);
                    else
                        bounds = tree.getPathBounds(path);

                    if ((bounds != null) && !bounds.isEmpty())
                    {
                        int columnOffset = table.getCellRect(row, table.getTreeColumn(), true).x;

                        if (p.x < columnOffset)
                        {
                            int pathLevels = path.getPathCount() - 1;

                            if (pathLevels > 0)
                            {
                                int x = p.x - columnOffset;
                                // Average indent per level. For example, a node at x 60 three
                                // levels deep gives 20.
                                int levelOffset = bounds.x / pathLevels;

                                // Attempt to back up the path until the x value left and right of threshold, then return the path to the left.
                                do
                                {
                                    x += levelOffset;

                                    if (x >= bounds.x)
                                        break;
                                }
                                while ((path = path.getParentPath()) != null);

                                // Walking past the root leaves path null and falls back to the
                                // root.
                                if (path != null)
                                    destinationPath = path;
                                else
                                    row = -1;
                            }
                        }
                    }
                }

                if (destinationPath == null)
                {
                    // Otherwise use the path of the row, or the root when no row applies.
                    if (row >= 0)
                    {
                        row = table.convertRowIndexToModel(row);
                        destinationPath = tree.getPathForRow(row);
                    }
                    else
                    {
                        destinationPath = new TreePath(tree.getModel().getRoot());
                    }
                }

                if (destinationPath != null)
                {
                    // A path that holds the node being edited is never a target.
                    TreePath editingPath = tree.getEditingPath();
                    if ((editingPath != null) && destinationPath.isDescendant(editingPath))
                        destinationPath = null;
                }
            }

            return destinationPath;
        }


        protected DataFlavor getInternalDragFlavor()
        {
            if (internalFlavor == null)
            {
                // The map ID is part of the MIME type, so lists of different maps do not accept
                // each other's internal drags. getMap() must be non-null here. The flavor is
                // cached until the next gesture or drop end.
                internalFlavor = new DataFlavor("application/x-dalteren-device-list-entry-" + docPanel.getMap().getID() + "; class=java.lang.Object", "Device List Entry");
            }

            return internalFlavor;
        }


        /**
         * Falls back to the current view when no drag started here, as when the drag comes from
         * elsewhere.
         */
        protected DeviceListTable getTable()
        {
            DeviceListTable table = this.table;

            if (table == null)
            {
                final Component view = docPanel.getCurrentView();
                if (view instanceof DeviceListTable)
                    table = (DeviceListTable)view;
            }

            return table;
        }


        /**
         * Falls back to the table's model when no drag started here.
         */
        protected DeviceTreeTableModel getModel()
        {
            DeviceTreeTableModel model = this.model;

            if (model == null)
            {
                DeviceListTable table = getTable();

                if (table != null)
                    model = (DeviceTreeTableModel)table.getTreeTableModel();
            }

            return model;
        }


        /**
         * Reuses a GenericTransferable as given, or wraps any other transferable in one. The
         * nodes, which may be null, are then added under the flavor.
         */
        protected static Transferable createTransferable(Transferable t, TreeListEntry[] nodes, DataFlavor flavor)
        {
            final GenericTransferable transferable;

            if (t instanceof GenericTransferable)
                transferable = (GenericTransferable)t;
            else
            {
                transferable = new GenericTransferable();
                transferable.addTransferData(t);
            }

            transferable.addTransferData(flavor, nodes);

            return transferable;
        }
    }
}
