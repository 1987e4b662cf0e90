/*
 * Edits a server's settings in a modal dialog: the listening port, the secure flag, an ordered
 * list of allow/deny IP rules and the log that receives entries. The constructor builds the layout
 * from a ServerInfo, wires the listeners and then shows the dialog, so it returns only after the
 * dialog closes. OK validates the port and then writes the port, secure flag, rules and log back;
 * Cancel or closing the window calls none of the ServerInfo setters. The rules live in
 * AccessListModel, whose change events drive AccessEnabler to grey out rules shadowed by earlier
 * ones. DnDHandler reorders rules live while the mouse drags them.
 */
package com.dalteren.intermapper.prefs;

import com.dalteren.CUtils;
import com.dalteren.gui.MouseActionEvent;
import com.dalteren.gui.swing.CGenericTextField;
import com.dalteren.gui.swing.DefaultListCellSeparatorRenderer;
import com.dalteren.gui.swing.GenericComboBox;
import com.dalteren.gui.swing.GenericComboBoxModel;
import com.dalteren.gui.swing.GenericSeparator;
import com.dalteren.gui.swing.IntegerDocument;
import com.dalteren.intermapper.DefaultListEntry;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.LogListEntry;
import com.dalteren.intermapper.net.IMConnection;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;

/**
 * Acts as its own listener for OK, Cancel and Create CSR; the access-list buttons go to a separate
 * AccessListener.
 */
public class ServerDetailsDialog extends JDialog implements ActionListener {
    
    /**
     * Loaded once when the class initializes and shared by every AccessRenderer to mark allow and
     * deny rules.
     */
    public static final Icon ALLOW_ICON;
    public static final Icon DENY_ICON;
    static {
        Icon allowIcon = CUtils.getImageIcon("/com/dalteren/resource/allow.gif");
        ALLOW_ICON = allowIcon;
        Icon denyIcon = CUtils.getImageIcon("/com/dalteren/resource/deny.gif");
        DENY_ICON = denyIcon;
    }

    /**
     * Sentinel that is the first log choice; actionPerformed compares the selection to it with
     * equals and saves a null log for it.
     */
    private final static Object NO_LOG = "None";

    private final JTextField portField;
    private final JCheckBox secure = 
        new JCheckBox("Use a secure protocol (SSLv3/TLS)");
    private final JButton createCSR = new JButton("Create CSR...");

    final JList accessList = new JList();
    private final JButton addAccess = new JButton("Add...");
    private final JButton removeAccess = new JButton("Remove");
    private final JButton editAccess = new JButton("Edit...");

    private final JComboBox logChoice = new GenericComboBox();

    private final JButton cancel = new JButton("Cancel");

    private final ServerInfo serverInfo;
    private final AccessListModel accessListModel;
    /**
     * Used only to open the CSR dialog.
     */
    private IMConnection connection;
    
    /**
     * True until a button other than Cancel reaches actionPerformed, so a window close counts as a
     * cancel.
     */
    private boolean cancelled;
    
    /**
     * Because setVisible(true) runs last and the dialog is modal, construction blocks until the
     * user closes it; callers then check wasCancelled() and read serverInfo. When logList is null
     * the log row is not shown, and when supportCSR is false the secure row is not shown.
     */
    public ServerDetailsDialog(Component owner, String title, 
                               ServerInfo serverInfo, 
                               ListModel logList, boolean supportCSR, IMConnection connection) {
        // Parents the dialog on the frame that holds owner, and true makes it modal.
        super(JOptionPane.getFrameForComponent(owner), title, true);
        this.serverInfo = serverInfo;
        this.connection = connection;
        
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        
        JPanel panel = new JPanel(null);
        panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
        panel.setBorder
            (BorderFactory.createEmptyBorder(12,18,14,18));
        
        //
        // Create the port field
        //
        Container box = Box.createHorizontalBox();
        JLabel portFieldLabel = new JLabel("Listen for connections on TCP port:");
        // Six columns leave room for a five-digit port plus one; the same count sets the maximum
        // width further down.
        portField = new CGenericTextField(5+1);
        portFieldLabel.setLabelFor(portField);
        box.add(portFieldLabel);
        box.add(Box.createHorizontalStrut(4));
        box.add(Box.createHorizontalGlue());
        portField.setDocument
            (new IntegerDocument(1,65535));
        portField.setText(String.valueOf(serverInfo.getPort()));
        box.add(portField);
        
        panel.add(box);

        //
        // Add security flag checkbox
        //
        secure.setSelected(serverInfo.isSecure());
        // The secure checkbox and CSR button share one row that exists only when CSR creation is
        // supported.
        if (supportCSR) {
            panel.add(Box.createVerticalStrut(4));
            Box subbox = Box.createHorizontalBox();
            subbox.add(secure);
            subbox.add(Box.createHorizontalStrut(6));
            subbox.add(Box.createHorizontalGlue());
            subbox.add(createCSR);
            subbox.setVisible(supportCSR);
            panel.add(subbox);
        }

        //
        // Create the access list
        //
        panel.add(Box.createVerticalStrut(12));
        panel.add(new GenericSeparator(0));
        panel.add(Box.createVerticalStrut(12));

        // Initially add the top label stuff to simplify vertical
        // spacing and layout management
        JPanel subpanel = new JPanel(new BorderLayout(6,4));
        subpanel.setOpaque(false);
        JLabel accessListLabel = new JLabel("Firewall to "+title+" based on IP Address:");
        accessListLabel.setLabelFor(accessList);
        subpanel.add(accessListLabel, BorderLayout.NORTH);

        // The model holds its own list built from the ServerInfo entries, and ServerInfo gets that
        // list only when OK passes validation.
        accessListModel = new AccessListModel(this.serverInfo.getAccessList());
        // Attach a watcher to enable/disable the items based on whether
        // any preceeding rule enables/disables them
        new AccessEnabler(accessListModel);
        accessList.setModel(accessListModel);
        accessList.setCellRenderer(new AccessRenderer());
        // The widest dotted address sizes every row, so rows do not change width with their
        // contents.
        accessList.setPrototypeCellValue(new Access(true, "255.255.255.255", null, false));

        accessList.setVisibleRowCount(4);
        subpanel.add(new JScrollPane(accessList), BorderLayout.CENTER);

        box = Box.createVerticalBox();
        box.add(addAccess);
        box.add(Box.createVerticalStrut(10));
        removeAccess.setEnabled(false);  // initially nothing selected
        box.add(removeAccess);
        box.add(Box.createVerticalStrut(10));
        editAccess.setEnabled(false);  // initially nothing selected
        box.add(editAccess);
        box.add(Box.createVerticalGlue());
        subpanel.add(box, BorderLayout.EAST);

        panel.add(subpanel);

        //
        // Create the log file stuff
        //
        Object logID = this.serverInfo.getLog();
        // Without a log list the combo is never added to the panel, but it still holds the current
        // log, either NO_LOG or an entry whose ID is that log. OK then saves the same ID back
        // instead of clearing it.
        if (logList == null) {
            // Always add the current log so we can ensure we always
            // preserve that item
            logChoice.addItem(logID == null ? NO_LOG : new DefaultListEntry(logID, logID.toString()));
        } else {
            panel.add(Box.createVerticalStrut(12));
            panel.add(new GenericSeparator(0));
            panel.add(Box.createVerticalStrut(12));
            box = Box.createHorizontalBox();
            JLabel logLabel = new JLabel("Send log file entries to:");
            logLabel.setLabelFor(logChoice);
            box.add(logLabel);
            box.add(Box.createHorizontalStrut(4));
            box.add(Box.createHorizontalGlue());
            
            // Two extra slots are for NO_LOG and the separator placed ahead of the real logs.
            ArrayList logArray = new ArrayList(logList.getSize()+2);
            logArray.add(NO_LOG);
            
            logArray.add(GenericComboBoxModel.SEPARATOR);
            
            // Stays NO_LOG when the current log ID matches no listed entry, so pressing OK in that
            // case saves a null log.
            Object selection = NO_LOG;
            for (int inx = 0; inx < logList.getSize(); inx++) {
                LogListEntry entry = (LogListEntry)logList.getElementAt(inx);
                // Special entries are left out of the choices and can never be selected here.
                if (!entry.isSpecial()) {
                    logArray.add(entry);
                    if (entry.getID().equals(logID)) {
                        selection = entry;
                    }
                }
            }
            logChoice.setModel(new GenericComboBoxModel(logArray));
            logChoice.setRenderer(new DefaultListCellSeparatorRenderer(logChoice.getRenderer()));
            logChoice.setSelectedItem(selection);
            
            box.add(logChoice);
            panel.add(box);
        }

        panel.add(Box.createVerticalStrut(14));
        box = Box.createHorizontalBox();
        box.add(Box.createHorizontalGlue());
        box.add(cancel);
        box.add(Box.createHorizontalStrut(8));
        JButton ok = new JButton("OK");
        box.add(ok);
        panel.add(box);
        
        setContentPane(panel);
        this.getRootPane().setDefaultButton(ok);
        this.setResizable(false);

        // Unfortunate the layout managers use the prefSize instead of max size
        // so we have to resize the port box accordingly
        Dimension maxSize = portField.getMaximumSize();
        // The box layout would let the field stretch, so its maximum width is capped at the column
        // count times the width of '0', which is 6 digit widths.
        maxSize.width = portField.getColumns() * 
            portField.getFontMetrics(portField.getFont()).charWidth('0');
        portField.setMaximumSize(maxSize);

        // Give the access buttons the same size
        Dimension prefSize = removeAccess.getPreferredSize();
        addAccess.setPreferredSize(prefSize);
        addAccess.setMinimumSize(prefSize);
        editAccess.setPreferredSize(prefSize);
        editAccess.setMinimumSize(prefSize);

        pack();
        this.setLocationRelativeTo(SwingUtilities.windowForComponent(owner));

        ok.addActionListener(this);
        cancel.addActionListener(this);
        createCSR.addActionListener(this);
        
        // The handler registers itself on the list in its constructor, so no reference needs to be
        // kept.
        new DnDHandler(accessList);
        
        // One listener serves the three buttons, the double-click and selection changes, so button
        // enabling is handled in one place.
        final AccessListener listener = new AccessListener();
        accessList.getSelectionModel().addListSelectionListener(listener);
        // A double-click on the list edits the selected entry
        accessList.addMouseListener(new MouseAdapter() {
            // One event object, with the list as its source, is reused and filled from each
            // double-click by init. That source sends the click down the edit branch of
            // actionPerformed.
            final protected MouseActionEvent actionEvent =
                 new MouseActionEvent(accessList, 
                                      "double-click selection");
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() > 1) {
                    actionEvent.init(e);
                    listener.actionPerformed(actionEvent);
                }
            }
        });
        addAccess.addActionListener(listener);
        removeAccess.addActionListener(listener);
        editAccess.addActionListener(listener);
        
        // Blocks here until the dialog is hidden by actionPerformed or closed by the window.
        setVisible(true);
    }

    /**
     * Presets cancelled before the modal show blocks. Only actionPerformed clears it, so a dialog
     * closed from its title bar reports cancelled.
     */
    public void show() {
        cancelled = true;
        super.show();
    }
    
    /**
     * Edits the access model through AccessDialog; add, remove and edit change only the model, and
     * the model's events update shadowing.
     */
    class AccessListener implements ActionListener, ListSelectionListener {
        private AccessListener() {}

        /**
         * AccessList button handler
         */
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source == addAccess) {
                // A new rule starts as allow for any address and enters the model, at the top,
                // only if AccessDialog reports it was accepted.
                Access access = new Access(true, "*.*.*.*", null, false);
                if (AccessDialog.editAccess(ServerDetailsDialog.this, access)) {
                    accessListModel.addAccess(access);
                }
            } else {
                int inx[] = accessList.getSelectedIndices();
                if (inx.length > 0) {
                    if (source == removeAccess) {
                        // Remove last to first so we don't have
                        // to worry about how lower values
                        // indexes may change as we remove things
                        for (int j=inx.length-1; j >= 0; j--) {
                            accessListModel.removeAccess(inx[j]);
                        }
                    } else if (source == editAccess || source == accessList) {
                        // Only the first selected row is edited, even when a double-click lands
                        // while several rows are selected. changedAccess then fires a change event
                        // so the renderer and AccessEnabler see the edit.
                        int i = inx[0];
                        Access access = (Access)accessListModel.getElementAt(i);
                        if (AccessDialog.editAccess(ServerDetailsDialog.this, access)) {
                            accessListModel.changedAccess(i);
                        }
                    }
                }
            }
            // The selection listener will handle all the state changes
        }

        /**
         * AccessList "row selection" handler
         */
        public void valueChanged(ListSelectionEvent e) {
            // Multiple selection is allowed, so count every
            // selected row rather than relying on the event
            int selectionCount = 0;
            ListSelectionModel selectionModel = accessList.getSelectionModel();
            if (selectionModel != null) {
                // With nothing selected both bounds are -1, so the loop checks only index -1 and
                // the count stays 0. For rows 1 and 3 selected it checks 1 to 3 and counts 2,
                // which enables Remove but disables Edit.
                int minInx = selectionModel.getMinSelectionIndex();
                int maxInx = selectionModel.getMaxSelectionIndex();
                for (int i=minInx; i <= maxInx; i++) {
                    if (selectionModel.isSelectedIndex(i)) {
                        selectionCount += 1;
                    }
                }
            }
            
            removeAccess.setEnabled(selectionCount > 0);
            editAccess.setEnabled(selectionCount == 1);
        }
    }
    
    /**
     * Flags access list entries that are shadowed by earlier entries
     */
    private static class AccessEnabler implements ListDataListener {

        /**
         * Entry i is enabled exactly when no entry before it overshadows it, so a change at index
         * k can only affect k and the entries after it.
         */
        private ListModel list;
        
        /**
         * Registers before the first pass, and the pass from 0 marks shadowed rules before the
         * list is first painted.
         */
        AccessEnabler(AccessListModel model) {
            list = model;
            model.addListDataListener(this);
            applyShadowRule(list, 0);
        }

        public void intervalAdded(ListDataEvent e) {
            // Rechecks from the first index the event names. For an insert at 0, which is where
            // Add puts new rules, that is the whole list.
            applyShadowRule(list, Math.min(e.getIndex0(), e.getIndex1()));
        }

        public void intervalRemoved(ListDataEvent e) {
            // After a removal at index 1 of [A, B, C], index 1 now holds C, which is rechecked
            // against A alone.
            applyShadowRule(list, Math.min(e.getIndex0(), e.getIndex1()));
        }
        
        public void contentsChanged(ListDataEvent e) {
            applyShadowRule(list, Math.min(e.getIndex0(), e.getIndex1()));
        }
        
        /**
         * A start equal to the size, as after removing the last row, does nothing. Otherwise each
         * entry from start to the end is rechecked against all the entries before it.
         */
        public static void applyShadowRule(ListModel list, int start) {
            int listSize = list.getSize();
            if (listSize > start) {
                for (int inx = start; inx < listSize; inx++) {
                    Access currentEntry = 
                        (Access)list.getElementAt(inx);
                    currentEntry.setEnabled
                        (!isShadowed(currentEntry, list, inx));
                }
            }
        }
        
        public static boolean isShadowed
            (Access currentEntry, ListModel list, int inx) {
            
            // Walks backward and stops at the first earlier entry that overshadows this one; index
            // 0 has no earlier entries and is never shadowed.
            for (int prevInx=inx-1; prevInx >= 0; prevInx--) {
                Access prevEntry = 
                    (Access)list.getElementAt(prevInx);
                if (Access.overshadows(prevEntry, currentEntry)) {
                    return true;
                }
            }
            
            return false;
        }

    }

    /**
     * This ListModel is based on AbstractListModel
     * @see AbstractListModel
     */
    private static class AccessListModel extends AbstractListModel {
        /**
         * actionPerformed passes this list to ServerInfo on OK, so the model's order is the saved
         * rule order.
         */
        private final List list;
        public AccessListModel(List internalAccessList) {
            list = new ArrayList(internalAccessList.size());
            // Create new objects so we can track 
            // editing of the list in case we need
            // to cancel
            Iterator itr = internalAccessList.iterator();
            while (itr.hasNext()) {
                list.add(((Access)itr.next()).clone());
            }
        }
        public int getSize() {
            return list.size();
        }
        public Object getElementAt(int inx) {
            return list.get(inx);
        }
        public List getAccessList() {
            return list;
        }
        public void addAccess(Access access) {
            // Order matters so we always add to the top
            addAccess(0, access);
        }
        /**
         * Every insert fires a one-row added event, which AccessEnabler turns into a recheck from
         * inx down.
         */
        public void addAccess(int inx, Access access) {
            list.add(inx, access);
            fireIntervalAdded(this, inx, inx);
        }
        public void removeAccess(Access access) {
            // Finds the row with indexOf, which compares with equals; doDrag removes dragged rules
            // this way.
            removeAccess(list.indexOf(access));
        }
        public void removeAccess(int inx) {
            // The removed-interval event is fired only when the removed element is non-null.
            if (list.remove(inx) != null) {
                fireIntervalRemoved(this, inx, inx);
            }
        }
        /**
         * The list itself does not change here, because the edit has already been made to the
         * entry in place; the event only tells the view and AccessEnabler to recheck.
         */
        public void changedAccess(int inx) {
            fireContentsChanged(this, inx, inx);
        }
    }

    /**
     * Draws each rule as a label with an allow or deny icon, greyed when the rule is shadowed.
     */
    private static class AccessRenderer extends DefaultListCellRenderer {
        public boolean isFocusTraversable() {
            return false;
        }
        public Dimension getMinimumSize() {
            // Keep the minimum size matching the preferred size
            return getPreferredSize();
        }
        public Component getListCellRendererComponent
            (JList list, Object value, int index, 
             boolean isSelected, boolean cellHasFocus) {
            // DefaultListCellRenderer returns itself, so the icon set below and the enabled flag
            // set on cell apply to the same label.
            Component cell = super.getListCellRendererComponent
                (list, value, index, isSelected, cellHasFocus);
            Access access = (Access)value;
            if (access.isAllow()) {
                setIcon(ALLOW_ICON);
            } else {
                setIcon(DENY_ICON);
            }
            cell.setEnabled(access.isEnabled());
            return cell;
        }
    };

    /**
     * True after Cancel or a window close, false after an OK that passed port validation.
     */
    public boolean wasCancelled() {
        return cancelled;
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Create CSR also lands here and clears the flag, because it is not the Cancel button.
        cancelled = (source == cancel);
        if (!cancelled) {
            if (source == createCSR) {
                // Open the CSR dialog and leave this dialog open
                new CSRDialog(this, null, connection);
                return;
            }

            //
            // At this point we need to do error checking,
            // report the error and return without closing
            // the window
            //
            int portNum = -1;
            String tmpStr = portField.getText();
            if (tmpStr.length() > 0) {
                try {
                    portNum = Integer.parseInt(tmpStr);
                    if (portNum > 65535 || portNum == 0) {
                        portNum = -1;
                    }
                } catch (Exception ex) {
                    portNum = -1;
                }
            }
            if (portNum <= 0) {
                // A bad port beeps and keeps focus on the field; the method returns with the
                // dialog open and nothing saved.
                getToolkit().beep();
                portField.requestFocus();
                return;
            }
            
            //
            // Ok, we're done with the error checking, 
            // continue and return.
            //
            serverInfo.setPort(portNum);
            serverInfo.setSecure(secure.isSelected());
            serverInfo.setAccessList(accessListModel.getAccessList());
            Object logID = null;
            Object choice = logChoice.getSelectedItem();
            // Any choice other than NO_LOG is a ListEntry, either a log entry from the list or the
            // DefaultListEntry built for a hidden combo.
            if (!NO_LOG.equals(choice)) {
                logID = ((ListEntry)choice).getID();
            }
            serverInfo.setLog(logID);
        }
        
        // Reached after Cancel or a successful OK; hiding the modal dialog releases the blocked
        // constructor.
        setVisible(false);
        dispose();
    }

    /**
     * Carries the dragged Access objects during an in-list drag, offering only the Access flavor.
     */
    private static class AccessSelection implements Transferable {
        public static final DataFlavor ACCESS_FLAVOR = 
            new DataFlavor(Access.class, "Access Information");
        public final static DataFlavor[] flavors = {
            ACCESS_FLAVOR,
        };
        private Object[] accesses;

        AccessSelection(Object[] accesses) {
            this.accesses = accesses;
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor.equals(ACCESS_FLAVOR);
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (flavor.equals(ACCESS_FLAVOR)) {
                // Returns the same array captured when the drag started, not a copy of the current
                // selection.
                return accesses;
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        }

        public DataFlavor[] getTransferDataFlavors() {
            return flavors;
        }
    }
    
    /**
     * Drag and drop handler for the JList, reordering entries
     * while the mouse is dragged.
     */
    private static class DnDHandler extends MouseInputAdapter
        implements java.awt.dnd.DragGestureListener {

        // True on Windows with Java 1.3.x
        final private static boolean manualOveride
            = CUtils.isWindows && CUtils.is1_3 && !CUtils.is1_4;
        
        private final static Cursor DRAG_UP_CURSOR = 
            Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
        private final static Cursor DRAG_DOWN_CURSOR = 
            Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
        private final JList list;
        /**
         * Set only between a recognized drag gesture and the mouse release; it holds the rules
         * that move on each drag event.
         */
        private Transferable transferable;
        private boolean dragging;
        /**
         * The previous pointer Y, compared with the current one to choose the up or down cursor.
         */
        private int lastY;

        DnDHandler(JList list) {

            this.list = list;

            DragGestureRecognizer recognizer = 
                DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer
                    (list, DnDConstants.ACTION_COPY_OR_MOVE, this);
            // Drops the link action, leaving only copy or move for the gesture.
            recognizer.setSourceActions
                (recognizer.getSourceActions() & ~DnDConstants.ACTION_LINK);

            list.addMouseListener(this);
            list.addMouseMotionListener(this);
        
        }
        
        /**
         * An empty selection leaves dragging false, so later mouse events do nothing.
         */
        public void dragGestureRecognized(DragGestureEvent e) {
            Object[] values = list.getSelectedValues();
            if (values != null && values.length > 0) {
                transferable = createTransferable(values);
                dragging = true;

                // This is used to determine the drag direction
                lastY = (int)e.getDragOrigin().getY();
            }
        }
        
        /**
         * If we are no longer in drag mode, clear 
         * the dragging flag.
         */
        public void mouseReleased(MouseEvent e) {
            // A release outside a drag does nothing. A release during a drag moves the block to
            // the release row one last time, then clears the drag state, the selection and the
            // cursor.
            if (dragging) {
                // Do a final fake mouseDrag to move things
                // to the release location
                mouseDragged(e);
                dragging = false;
                transferable = null;
                list.clearSelection();
                list.setCursor(null);
            }
        }

        /**
         * mouseDragged checks dragging, so this fake drag acts only during a drag; when the
         * pointer re-enters the list, the block moves to the row under it.
         */
        public void mouseEntered(MouseEvent e) {
            // Do a fake mouseDrag if the mouse
            // cursor enters the list
            mouseDragged(e);
        }
        
        public void mouseExited(MouseEvent e) {
            // Reset the cursor when the mouse
            // cursor leaves the list during a drag
            if (dragging) {
                // Keeps the exit height so the next drag event compares against it when choosing
                // the cursor.
                lastY = e.getY();
                list.setCursor(null);
            }
        }

        /**
         * If we are currently in the middle of a drag,
         * we need to watch all drag items and determine
         * if that we should reset the drop location
         *
         */
        public void mouseDragged(MouseEvent e) {
            if (dragging) {
                Cursor c;
                // Equal heights pick the down cursor.
                if (e.getY() < lastY) {
                    c = DRAG_UP_CURSOR;
                } else {
                    c = DRAG_DOWN_CURSOR;
                }
                lastY = e.getY();
                
                list.setCursor(c);

                // Update the drop location
                if (transferable != null) {
                    try {
                        if (transferable.isDataFlavorSupported(getSupportedDataFlavor())) {
                            // locationToIndex gives -1 only when there is no row to map to, which
                            // is why the move is skipped below zero.
                            int inx = list.locationToIndex(e.getPoint());
                            if (inx >= 0) {
                                doDrag(inx, transferable.getTransferData(getSupportedDataFlavor()));
                            }
                        }
                    } catch (java.io.IOException ex) {
                        // Nothing to do
                    } catch (java.awt.datatransfer.UnsupportedFlavorException ex) {
                        // Nothing to do
                    }
                }
            }
        }

        protected Transferable createTransferable(Object[] selections) {
            return new AccessSelection(selections);
        }
        
        protected DataFlavor getSupportedDataFlavor() {
            return AccessSelection.ACCESS_FLAVOR;
        }

        /**
         * All entries are removed, then reinserted at dropIndex, last to first, so the block keeps its
         * order. For example, dragging [A, B] to index 2 inserts B at 2 and then A at 2, giving A,
         * B at indexes 2 and 3, which the selection interval then covers. Each event changes the
         * model, so AccessEnabler rechecks shadowing on every move.
         */
        protected void doDrag(int dropIndex, Object data) {
            Object[] dragIndexes = (Object[])data;
            AccessListModel model = (AccessListModel)list.getModel();
            // Clears the selection before rows shift, so no stale indexes stay selected while the
            // block is removed and reinserted.
            list.clearSelection();
            for (int inx=0; inx < dragIndexes.length; inx++) {
                model.removeAccess((Access)dragIndexes[inx]);
            }
            // The target is clamped to the list's size after removal. For example, with four
            // rules, two dragged and the pointer on row 3, only two remain, so the target becomes
            // 2 and the block is appended at the end.
            dropIndex = Math.min(dropIndex, model.getSize());
            // Process from bottom to top so we deal
            // with removing and adding issues
            for (int inx=dragIndexes.length-1; inx >= 0; inx--) {
                Access accessItem = (Access)dragIndexes[inx];
                model.addAccess(dropIndex, accessItem);
            }
            // Selects the moved block so it stays highlighted while the drag goes on.
            list.setSelectionInterval(dropIndex, dropIndex+dragIndexes.length-1);
        }
    }
    
 }
