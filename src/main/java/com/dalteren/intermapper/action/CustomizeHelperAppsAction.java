/*
 * Opens a document-modal dialog that lists the helper applications held by the shared
 * HelperAppList. The user can add, edit, delete, reorder by dragging, import entries from XML
 * files by dropping or through the action menu, and edit the launcher string. The list model holds
 * each entry's clone() result. Add, Edit and Delete hand the whole model back to the shared list
 * and save it at once, while reordering, imports and launcher edits reach the shared list only
 * when the WindowCloser runs on close. Every dialog here calls setVisible(true) at the end of its
 * constructor and blocks there, so a caller reads a dialog's result right after constructing it.
 */
package com.dalteren.intermapper.action;

import com.dalteren.AppInfo;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericTransferable;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericPopupMenu;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTextArea;
import com.dalteren.gui.swing.GenericTextField;
import com.dalteren.gui.swing.IMJFileDialog;
import com.dalteren.gui.swing.IconFactory;
import com.dalteren.gui.swing.LabelPane;
import com.dalteren.gui.swing.ListToolBar;
import com.dalteren.gui.swing.MenuButton;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.HelperAppList;
import com.dalteren.intermapper.HelperAppList.HelperApp;
import com.dalteren.intermapper.Map;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;

/**
 * Action opening a dialog for editing and rearranging the list of helper applications.
 */
public class CustomizeHelperAppsAction extends MapAction {

    /**
     * Registers under the key customize-helper-apps; the docPanel field read by actionPerformed is
     * inherited from MapAction, which receives this panel.
     */
    public CustomizeHelperAppsAction(CIMDocPanel panel) {
        super("customize-helper-apps", panel);
    }

    /** Disable if detection Map. */
    public void setEnabled(boolean b) {
        // The requested flag is ANDed with two conditions: a map exists and it is not a detection
        // map. For example, setEnabled(true) with no map still leaves the action disabled.
        Map imMap = getMap();
        b = b && imMap != null && (!imMap.isDetectionMap());
        super.setEnabled(b);
    }

    public boolean supportsListView() { return true; }

    /**
     * Opens the dialog.
     */
    public void actionPerformed(ActionEvent evt) {
        // Returns only after the dialog has closed, because the dialog's constructor blocks in
        // setVisible(true).
        customizeHelpers(docPanel);
    }

    /**
     * The Helper Apps dialog is document-modal.
     */
    protected boolean isDocumentModal() {
        return true;
    }

    /**
     * Launches dialog for customizing helpers.
     *
     * @param c the component over which the dialog should be placed
     */
    public static void customizeHelpers(Component c) {
        // The owner is c itself when c is a Window, otherwise the window that contains c. The
        // owner type then picks the matching constructor: a Dialog owner uses the Dialog
        // constructor and any other owner uses the Frame constructor.
        Window win;
        if (c instanceof Window) {
            win = (Window)c;
        } else {
            win = SwingUtilities.windowForComponent(c);
        }
        if (win instanceof Dialog) {
            new CustomizeHelpersDialog((Dialog)win, c);
        } else {
            new CustomizeHelpersDialog((Frame)win, c);
        }
        // short-circuit from here, since constructor sets visible
    }

    /**
     * Dialog for customizing the list of helper apps.
     */
    private static class CustomizeHelpersDialog
        extends CGenericDialog
        implements ActionListener, ListSelectionListener {

        /** Flavor for sharing items within help list. */
        private static final DataFlavor HELPER_FLAVOR =
            new DataFlavor(Object.class, "Helper App");
        /** Appearance of Add button for creating a new helper app. */
        private JButton add;
        /** Appearance of Edit button for editing existing helper apps. */
        private JButton edit;
        /** Appearance of Delete button for removing helper apps. */
        private JButton remove;
        /** Internal shadow copy of launcher. */
        private String launcher;
        /** Internal shadow copy of default command. */
        private String defaultCmd;
        /** Listing of the helper applications. */
        private final JList helperList;
        /** Menu button offering helper app actions */
        private MenuButton menu;

        /**
         * Creates the Customize Helper Apps dialog using the specified dialog as an owner.
         */
        CustomizeHelpersDialog(Dialog d, Component c) {
            // Passes modal=true to the superclass; init later narrows this to document modality.
            super(d, GUIResources.getText("title", "Helper Apps"), true);
            // helperList is final, so each constructor assigns it before init, which installs the
            // model and listeners on it.
            helperList = new JList();
            init(c);
        }

        /**
         * Creates the Customize Helper Apps dialog using the specified frame as an owner.
         */
        CustomizeHelpersDialog(Frame f, Component c) {
            super(f, GUIResources.getText("title", "Helper Apps"), true);
            helperList = new JList();
            init(c);
        }

        /**
         * Appearance initialization, subroutine called upon construction.
         */
        private void init(Component c) {
            // Fills a model that the dialog owns with each shared entry's clone() result, so edits
            // in the dialog act on those values until saveHelperApps or the WindowCloser hands the
            // model back to the shared list.
            DefaultListModel listModel = new DefaultListModel();
            HelperAppList helpers = HelperAppList.getList();
            for (HelperApp happ : HelperAppList.getList()) {
                listModel.addElement(happ.clone());
            }
            helperList.setModel(listModel);
            // This command becomes the starting Command Line for helpers created through Add; a
            // null or empty stored value falls back to the built-in default.
            defaultCmd = helpers.getDefaultCommand();
            if (defaultCmd == null || defaultCmd.length() == 0) {
                defaultCmd = HelperAppList.getBuiltinDefaultCommand();
            }

            JPanel contentPane = new CGenericPanel(new BorderLayout(0, 0));

            contentPane.setBorder(null);

            // Installs help list.

            helperList.setCellRenderer(new IndentedListCellRenderer());

            // valueChanged drives the enabling of Edit and Delete, and single selection means at
            // most one entry is ever dragged or edited.
            helperList.addListSelectionListener(this);
            helperList.setVisibleRowCount(6);
            helperList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // The handler registers itself on the list as a mouse and drag-gesture listener, so no
            // reference to it needs to be kept.
            new ListDnDHandler(helperList);

            // The vertical scrollbar is always shown so the list width stays the same whether or
            // not the rows overflow.
            JScrollPane scrollPane = new GenericScrollPane(helperList,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            contentPane.add(scrollPane, BorderLayout.CENTER);

            // Buttons are added in the order Add, Delete, Edit, then the action menu, with a
            // filler taking the remaining width.
            ListToolBar buttonPane = new ListToolBar(SwingConstants.SOUTH);
            add = buttonPane.addButton(IconFactory.getAddIcon());
            remove = buttonPane.addButton(IconFactory.getRemoveIcon());
            edit = buttonPane.addButton(IconFactory.getEditIcon());
            menu = buttonPane.addMenu(IconFactory.getActionIcon());
            buttonPane.addFiller();

            contentPane.add(buttonPane, BorderLayout.PAGE_END);
            setContentPane(contentPane);

            // Overrides the plain modal flag given to the superclass constructor.
            setModality(DOCUMENT_MODAL);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            // Packs to the preferred size, grows it by 30 by 20 pixels, and makes that the
            // minimum, so the user can enlarge the dialog but not shrink it below its first size.
            pack();
            setSize(getWidth() + 30, getHeight() + 20);
            setMinimumSize(getSize());
            setResizable(true);

            // The dialog handles these three buttons itself in actionPerformed, which tells them
            // apart by event source; the menu button is not registered here.
            add.addActionListener(this);
            edit.addActionListener(this);
            remove.addActionListener(this);

            // The import action receives the same listModel the list shows, so imported entries
            // appear at once. The launcher action receives the dialog, whose launcher field it
            // updates. The menu button is then configured with this action map and a menu resource
            // name.
            ActionMap actionMap = getRootPane().getActionMap();
            CGenericFrame.addAction(new ImportHelperAppsAction(listModel), actionMap);
            CGenericFrame.addAction(new ExportHelperAppsAction(), actionMap);
            CGenericFrame.addAction(new EditLauncherAction(this), actionMap);
            menu.setMenuFactory("edit_helperapps", actionMap, "com/dalteren/resource/menu_default");
            GenericPopupMenu popupMenu = new GenericPopupMenu();
            popupMenu.setDisposeOnRemoval(false);
            menu.setPopupMenu(popupMenu);

            // doClick goes through the Edit button, so while that button is disabled (no
            // selection) a double-click has no effect.
            helperList.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        edit.doClick();
                    }
                }
            });

            // A null stored launcher falls back to the default; WindowCloser reverses this on
            // close by storing null when the value still equals the default.
            launcher = helpers.getLauncher();
            if (launcher == null) {
                launcher = HelperAppList.getDefaultLauncher();
            }

            // Starts with nothing selected, so Edit and Delete start disabled until valueChanged
            // sees a selection.
            helperList.clearSelection();
            remove.setEnabled(false);
            edit.setEnabled(false);
            WindowPositioner.setLocationRelativeTo(c, this);
            // With DISPOSE_ON_CLOSE, windowClosed fires after disposal, and WindowCloser then
            // writes the launcher and the list back and saves.
            addWindowListener(new WindowCloser());

            // This handler accepts only file drops, which it imports. Reordering within the list
            // goes through ListDnDHandler's mouse handling instead.
            helperList.setTransferHandler(new HelperAppTransferHandler());

            helperList.setToolTipText(GUIResources.getText("tooltip", "Select Helper App"));
            add.setToolTipText(GUIResources.getText("tooltip", "Add a Helper App"));
            edit.setToolTipText(GUIResources.getText("tooltip", "Configure selected Helper App"));
            remove.setToolTipText(GUIResources.getText("tooltip", "Delete selected Helper App"));

            // Modal, so construction does not return until the dialog is closed.
            setVisible(true); // this call blocks
        }

        /**
         * Makes container as wide as title on Mac, extending beyond padding.
         */
        public Dimension getPreferredSize() {
            // On Mac, the title width measured in the Label.font plus 96 pixels is compared with
            // the packed width. With a width of 200 and a 150-pixel title, the target is 246, and
            // because 210 is at most 246 the width becomes 246. With a 100-pixel title, the target
            // is 196, which is below 210, so 200 is kept. The height never changes.
            Dimension retVal = super.getPreferredSize();
            if (CUtils.isMac) {
                String title = getTitle();
                if (title != null) {
                    Font defaultFont = UIManager.getDefaults().getFont("Label.font");
                    int titleStringWidth = SwingUtilities.computeStringWidth(
                        new JLabel().getFontMetrics(defaultFont),
                        title);
                    titleStringWidth += 96;
                    // 10 points is minimum padding
                    if (retVal.getWidth() + 10.0 <= titleStringWidth) {
                        retVal = new Dimension(
                            titleStringWidth,
                            (int)retVal.getHeight()
                        );
                    }
                }
            }
            return retVal;
        }

        /**
         * Executes user actions on dialog.
         */
        public void actionPerformed(ActionEvent evt) {
            // Each branch that changes the list ends in saveHelperApps, so those edits reach the
            // shared list immediately rather than waiting for close.
            Object source = evt.getSource();
            if (source == add) {
                // A null argument asks the editor for a new entry; it returns null when the user
                // cancels, and then nothing is added.
                HelperApp helper = editHelperApp(null);
                if (helper != null) {
                    ((DefaultListModel)helperList.getModel()).addElement(helper);
                    saveHelperApps();
                }
            } else if (source == edit) {
                // Editing works on the selected object itself: the editor changes its fields on OK
                // and returns the same object, or null on Cancel.
                HelperApp helper = (HelperApp)helperList.getSelectedValue();
                if (helper != null) {
                    String oldTitle = helper.title;
                    helper = editHelperApp(helper);
                    if (helper != null) {
                        // The model fires no change event for an entry mutated in place, so the
                        // list is repainted by hand when the title it renders has changed; a null
                        // old title skips the repaint.
                        if (oldTitle != null && (!oldTitle.equals(helper.title))) {
                            // repaint to account for title change
                            helperList.repaint();
                        }
                        saveHelperApps();
                    }
                } else {
                    getToolkit().beep();
                }
            } else if (source == remove) {
                HelperApp helper = (HelperApp)helperList.getSelectedValue();
                if (helper != null) {
                    ((DefaultListModel)helperList.getModel()).removeElement(helper);
                    saveHelperApps();
                } else {
                    getToolkit().beep();
                }
            }
        }

        /**
         * Updates the window to respond to the user's list selection.
         */
        public void valueChanged(ListSelectionEvent e) {
            // The && keeps getSelectedValue from being dereferenced when the selection is empty.
            // Built-in entries can be edited but never deleted, so Delete stays disabled for them.
            boolean enabled = !helperList.isSelectionEmpty();
            remove.setEnabled(enabled && !((HelperApp)helperList.getSelectedValue()).isBuiltIn());
            edit.setEnabled(enabled);
        }

        /**
         * Utilizes auxiliary dialog to edit helper app.
         */
        protected HelperApp editHelperApp(HelperApp helper) {
            // The dialog itself serves as both owner and placement anchor. The constructor blocks
            // until the user answers, so getHelperApp already holds the result: the new or edited
            // entry, or null after Cancel.
            HelperAppDialog dialog = new HelperAppDialog(this, this, helper, defaultCmd);
            return dialog.getHelperApp();
        }

        /**
         * Indicates that a change to the helper app should be persisted.
         */
        protected void saveHelperApps() {
            // Hands the dialog's entire model to the shared list and writes it out; this runs
            // after every add, edit and delete.
            HelperAppList persistentHelpers = HelperAppList.getList();
            persistentHelpers.setHelperApps(helperList.getModel());
            HelperAppList.save();
        }

        /**
         * Inner class listening to close event to persist current data.
         */
        private static class WindowCloser extends WindowAdapter {
            /**
             * Only CustomizeHelpersDialog windows are handled. It saves the launcher and the
             * current model, including drag reorders and imports that no button press has saved
             * yet.
             */
            public void windowClosed(WindowEvent e) {
                Window win = e.getWindow();
                if (win instanceof CustomizeHelpersDialog) {
                    HelperAppList persistentHelpers = HelperAppList.getList();
                    String defaultLauncher = HelperAppList.getDefaultLauncher();
                    String launcher = ((CustomizeHelpersDialog)win).launcher;
                    // A launcher equal to the default is stored as null, matching init, which
                    // turns a null stored value back into the default.
                    if (defaultLauncher != null && defaultLauncher.equals(launcher)) {
                        launcher = null;
                    }
                    persistentHelpers.setLauncher(launcher);
                    persistentHelpers.setHelperApps(((CustomizeHelpersDialog)win).helperList.getModel());
                    HelperAppList.save();
                }
            }
        }

        /**
         * Subclass that supports drag and drop.
         */
        private static class HelperAppTransferHandler extends TransferHandler {

            /**
             * Indicates whether list will receive an import.
             */
            public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
                // only file lists are accepted
                boolean canImport = false;
                // Scans until a file-list flavor is found, skipping null entries; an empty flavor
                // array returns false. The internal flavor used for reordering is never accepted
                // here.
                int i = 0;
                while (!canImport && i < transferFlavors.length) {
                    DataFlavor flavor = transferFlavors[i];
                    canImport = flavor != null && DataFlavor.javaFileListFlavor.equals(flavor);
                    i++;
                }
                return canImport;
            }

            /**
             * Imports all helper apps carried by transferable.
             */
            public boolean importData(JComponent comp, Transferable tr) {
                // Fetching the file list can throw, and any Throwable is swallowed by treating the
                // drop as an empty list, which makes the method return false.
                boolean success = false;
                if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    Iterator<File> iterator;
                    List<File> fileList;
                    try {
                        fileList = (List<File>)tr.getTransferData(DataFlavor.javaFileListFlavor);
                        iterator = fileList.iterator();
                    } catch (Throwable t) {
                        iterator = Collections.<File>emptyList().iterator();
                    }
                    while (iterator.hasNext()) {
                        File file = iterator.next();
                        // Each dropped file is parsed separately, so one file that yields nothing
                        // does not stop the rest.
                        HelperAppList newList = HelperAppList.importXML(file);
                        // Succeeds when at least one file yields an entry. Entries are added to
                        // this dialog's list model, which is persisted to the shared list.
                        success |= (newList.getSize() > 0);
                        DefaultListModel model = (DefaultListModel)((JList)comp).getModel();
                        for (HelperApp newApp : newList) {
                            // indexOf matches by equals. An imported entry equal to an existing
                            // one replaces it at the same position, and any other entry is
                            // appended.
                            int index = model.indexOf(newApp);
                            if (index < 0) {
                                model.addElement(newApp);
                            } else {
                                model.set(index, newApp);
                            }
                        }
                    }
                }
                return success;
            }
        }

        /**
         * Indents list cells.
         */
        private static class IndentedListCellRenderer
            extends DefaultListCellRenderer {

            /**
             * Adds four pixels of left indent and one pixel on the other sides.
             */
            private static final Border DEFAULT_BORDER =
                BorderFactory.createEmptyBorder(1, 4, 1, 1);

            public Component getListCellRendererComponent(JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus) {

                // The superclass call sets its own border on every call, so the indent border must
                // be applied afterwards; it also takes the place of the focus border.
                Component c = super.getListCellRendererComponent(
                    list, value, index, isSelected, cellHasFocus);
                if (c instanceof JComponent) {
                    ((JComponent)c).setBorder(DEFAULT_BORDER);
                }
                return c;
            }
        }

        /**
         * Listener permitting drag-and-drop reordering within a list.
         */
        private static class ListDnDHandler
            extends MouseInputAdapter
            implements DragGestureListener {

            /** Cursor indicating transfer above a list item. */
            private static final Cursor DRAG_UP_CURSOR =
                Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
            /** Cursor indicating transfer below a list item. */
            private static final Cursor DRAG_DOWN_CURSOR =
                Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);

            /** Item currently being dragged by user. */
            private Transferable transferable;
            /** Whether the drag is in progress. */
            private boolean dragging;
            /** Where drag is currently taking place. */
            private int lastY;

            /**
             * Create a DnD handler for JLists.
             */
            ListDnDHandler(JList list) {
                // The recognizer only reports the start of a gesture. Because
                // dragGestureRecognized never calls startDrag, no system drag begins, ordinary
                // mouse events keep arriving, and the move is carried out by those.
                try {
                    DragSource dragSource = DragSource.getDefaultDragSource();
                    DragGestureRecognizer dgr =
                        dragSource.createDefaultDragGestureRecognizer(
                            list, DnDConstants.ACTION_MOVE, this);
                    dgr.setSourceActions(dgr.getSourceActions() & ~4);
                } catch (RuntimeException err) {
                    // If the recognizer cannot be created, the warning is logged and the mouse
                    // listeners are still registered, but dragging never becomes true, so no
                    // reordering happens.
                    CDebug.warn("CustomizeHelperAppsAction",
                        "Could not initialize HelperApp drag-and-drop handler.",
                        err);
                }
                list.addMouseListener(this);
                list.addMouseMotionListener(this);
            }

            /**
             * Creates the information that indicates which elements are actually being dragged.
             */
            public void dragGestureRecognized(DragGestureEvent e) {
                // With single selection, values holds at most one entry. lastY starts at the drag
                // origin so that the first move can pick the up or down cursor.
                JList list = (JList)e.getComponent();
                Object[] values = list.getSelectedValues();
                if (values != null && values.length > 0) {
                    transferable = createTransferable(values);
                    dragging = true;
                    lastY = (int)e.getDragOrigin().getY();
                }
            }

            /**
             * Ends the drag, no matter where this is executed.
             */
            public void mouseReleased(MouseEvent e) {
                // Runs one final mouseDragged at the release point so the entry lands there, then
                // clears the drag state, the selection left by doDrag, and the cursor.
                if (dragging) {
                    mouseDragged(e);
                    dragging = false;
                    transferable = null;
                    JList list = (JList)e.getSource();
                    list.clearSelection();
                    list.setCursor(null);
                }
            }

            /**
             * Continues the drag when the mouse enters the list.
             */
            public void mouseEntered(MouseEvent e) {
                // Calls mouseDragged, which does nothing unless a drag is in progress, so moving
                // back into the list during a drag updates the position.
                mouseDragged(e);
            }

            /**
             * Changes the appearance of the mouse cursor when it first leaves the list.
             */
            public void mouseExited(MouseEvent e) {
                // Records where the pointer left and restores the default cursor. The drag stays
                // active, so re-entering continues it.
                if (dragging) {
                    lastY = e.getY();
                    ((Component)e.getSource()).setCursor(null);
                }
            }

            /**
             * Performs the drag.
             */
            public void mouseDragged(MouseEvent e) {
                // The cursor points up when the pointer has moved above the last recorded y and
                // down otherwise, including when it has not moved.
                if (dragging) {
                    Cursor cursor;
                    if (e.getY() < lastY) {
                        cursor = DRAG_UP_CURSOR;
                    } else {
                        cursor = DRAG_DOWN_CURSOR;
                    }
                    lastY = e.getY();
                    JList list = (JList)e.getSource();
                    list.setCursor(cursor);
                    if (transferable != null) {
                        try {
                            if (transferable.isDataFlavorSupported(getSupportedDataFlavor())) {
                                // locationToIndex gives the nearest row, or -1 for an empty list.
                                // The entry is moved on every drag event, so the list reorders
                                // live under the pointer.
                                int destinationIndex = list.locationToIndex(e.getPoint());
                                if (destinationIndex >= 0) {
                                    doDrag(list,
                                        destinationIndex,
                                        transferable.getTransferData(getSupportedDataFlavor()));
                                }
                            }
                        } catch (IOException err) {
                            //cannot get transferable data.
                        } catch (UnsupportedFlavorException err) {
                            //not supported.
                        }
                    }
                }
            }

            /**
             * Creates a data transfer package from the list.
             */
            protected Transferable createTransferable(Object[] value) {
                // Wraps the selected values under HELPER_FLAVOR, the only flavor mouseDragged
                // later asks for.
                return GenericTransferable.createTransferable(getSupportedDataFlavor(), value);
            }

            /**
             * Returns the flavor that this DnD handler supports in JLists.
             *
             * @return One HELPER_FLAVOR.
             */
            protected DataFlavor getSupportedDataFlavor() {
                return HELPER_FLAVOR;
            }

            /**
             * Processes a drag by  moving the transferable object.
             *
             * @param list the component being dragged over
             * @param destinationIndex the index of the element at which to insert
             * @param value the object to insert at the indicated list position
             */
            static protected void doDrag(JList list, int destinationIndex, Object value) {
                // Each element is removed and then reinserted at the target index. For example,
                // dragging A onto index 2 of [A,B,C,D] removes it to give [B,C,D], then inserts it
                // at 2 to give [B,C,A,D], and row 2 is selected.
                Object[] listElements = (Object[])value;
                list.clearSelection();
                DefaultListModel model = (DefaultListModel)list.getModel();
                int index = destinationIndex;
                for (Object listElement : listElements) {
                    model.removeElement(listElement);
                    model.add(index, listElement);
                }
                // keep drag target selected
                list.setSelectionInterval(destinationIndex, destinationIndex + listElements.length - 1);
            }
        }

        /**
         * Menu action that imports helpers from a chosen XML file into the dialog's model, using
         * the same replace-or-append rule as file drops; the result is saved only when the dialog
         * closes.
         */
        private static class ImportHelperAppsAction extends AbstractAction {
            private final DefaultListModel listModel;

            public ImportHelperAppsAction(DefaultListModel model) {
                super("import-helperapps");
                this.listModel = model;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // The file dialog is shown with no parent component and opens in load mode with
                // helpers.xml proposed as the name.
                IMJFileDialog chooser = WindowManager.getFileDialog(null);
                chooser.setTitle(GUIResources.getText("title", "Import Helper Apps"));
                chooser.setMode(FileDialog.LOAD);
                String fileName = "helpers.xml";
                chooser.setFile(fileName);
                chooser.setVisible(true);

                // getFile returns null when the user cancels the chooser, and then nothing is
                // imported.
                fileName = chooser.getFile();
                if (fileName != null) {
                    // Combines the directory and name returned by the chooser into the file to
                    // parse.
                    File file = new File(chooser.getDirectory(), fileName);
                    HelperAppList importedApps = HelperAppList.importXML(file);
                    for (HelperAppList.HelperApp newApp : importedApps) {
                        int index = listModel.indexOf(newApp);
                        if (index < 0) {
                            listModel.addElement(newApp);
                        } else {
                            listModel.set(index, newApp);
                        }
                    }
                }
            }
        }
    }

    /**
     * Simple Action for opening modal dialog of {@link EditLauncherDialog}.
     */
    private static class EditLauncherAction extends AbstractAction {
        /**
         * Holds the dialog whose launcher field this action reads and writes.
         */
        private final CustomizeHelpersDialog customizeDialog;

        public EditLauncherAction(CustomizeHelpersDialog d) {
            super("edit-launcher");
            this.customizeDialog = d;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The dialog is both owner and anchor, and the constructor blocks until it closes. A
            // new launcher is kept only if the dialog was not cancelled, and it reaches the shared
            // list when WindowCloser runs.
            EditLauncherDialog dialog = new EditLauncherDialog(this.customizeDialog,
                this.customizeDialog,
                customizeDialog.launcher);
            if (!dialog.wasCancelled()) {
                this.customizeDialog.launcher = dialog.getLauncher();
            }
        }
    }

    /**
     * Modal dialog for editing the launcher string.
     */
    private static class EditLauncherDialog
        extends CGenericDialog
        implements ActionListener {

        /** Instructions strings. */
        private static final String LAUNCHER_INSTRUCTIONS;
        static {
            // In MessageFormat, the quoted '${' and '}' come out as literal text, so argument 1
            // renders as ${LAUNCHER} and argument 0 is the application name.
            String txt =
"{0} can use a \"launcher\" program to invoke the helper application.  " +
"The string below will be saved in the '${'{1}'}' variable, and can be used as part of the command line when invoking a helper application.";
            txt = MessageFormat.format(txt, AppInfo.getAppName(), "LAUNCHER");
            LAUNCHER_INSTRUCTIONS = txt;
        }
        /** Launcher string data field.  May contain variables of the form <code>${<i>var</i>}</code>=. */
        private final JTextArea launcherField;
        /** Appearance of Default button for resetting text fields to appropriate defaults. */
        private final JButton defaultBtn;
        /** Appearance of Cancel button for undoing changes to helper. */
        private final JButton cancel;
        /** Whether the dialog was cancelled. */
        private boolean cancelled;

        /**
         * Creates the Edit Launcher dialog using the specified dialog as an owner.
         *
         * @param d the Dialog which should be this Dialog's owner
         */
        EditLauncherDialog(Dialog d, Component c, String launcher) {
            // Created with an explicit dialog owner; c is used only for placement.
            super(d, GUIResources.getText("title", "Edit Launcher"), true);
            this.launcherField = new GenericTextArea(2, 16);
            this.defaultBtn = new JButton(GUIResources.getText("button", "Default"));
            this.cancel = new JButton(GUIResources.getText("button", "Cancel"));
            setModality(DOCUMENT_MODAL, true);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            // The layout is built top to bottom: instructions, a label row, the text area, then
            // the button row.
            JPanel contentPane = new CGenericPanel(null);
            contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
            contentPane.setBorder(BorderFactory.createEmptyBorder(12, 18, 14, 18));
            LabelPane instructions = new LabelPane(LAUNCHER_INSTRUCTIONS);
            instructions.setSize(350, 100);
            contentPane.add(instructions);
            contentPane.add(Box.createVerticalStrut(6));

            Box panel = new Box(BoxLayout.LINE_AXIS);
            String txt = GUIResources.getText("label", "Launcher ('${'{0}'}):");
            // The label is formatted with LAUNCHER as its only argument.
            JLabel label = new JLabel(MessageFormat.format(txt, "LAUNCHER"));
            panel.add(label);
            label.setLabelFor(launcherField);
            panel.add(Box.createHorizontalGlue());
            contentPane.add(panel);
            contentPane.add(Box.createVerticalStrut(4));
            launcherField.setText(launcher);
            contentPane.add(new GenericScrollPane(launcherField));
            contentPane.add(Box.createVerticalStrut(12));

            // Cancel, default and confirmation buttons.
            Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
            buttonPanel.add(this.defaultBtn);
            buttonPanel.add(Box.createHorizontalGlue());
            buttonPanel.add(Box.createHorizontalStrut(16));
            JButton ok = new JButton(GUIResources.getText("button", "OK"));
            layoutConfirmationButtons(buttonPanel, ok, this.cancel);
            contentPane.add(buttonPanel);

            setContentPane(contentPane);
            getRootPane().setDefaultButton(ok);

            setResizable(false);
            launcherField.setText(launcher);
            pack();
            // Placed relative to the window containing c rather than relative to c itself.
            WindowPositioner.setLocationRelativeTo(SwingUtilities.windowForComponent(c), this);

            ok.addActionListener(this);
            this.cancel.addActionListener(this);
            this.defaultBtn.addActionListener(this);

            launcherField.requestFocusInWindow();

            launcherField.setToolTipText(GUIResources.getText("tooltip", "Enter launcher string"));
            defaultBtn.setToolTipText(GUIResources.getText("tooltip", "Reset to defaults"));
            contentPane.revalidate();
            initCancelButton(cancel);
            // Blocks until the dialog is answered; wasCancelled and getLauncher are read by the
            // caller only after this returns.
            setVisible(true);
        }

        /**
         * Marks the dialog as cancelled until a button other than Cancel closes it.
         *
         * @deprecated replaced by <code>setVisible(boolean)</code>
         */
        @Deprecated
        public void show() {
            // setVisible(true) reaches this deprecated show() through Component.show(boolean), so
            // every showing starts out cancelled. Closing the window by its frame therefore counts
            // as a cancel, and only actionPerformed can clear the flag.
            cancelled = true;
            super.show();
        }

        /** Executes user action in modal dialog. */
        public void actionPerformed(ActionEvent evt) {
            Object source = evt.getSource();
            // Default only refills the text with the default launcher and leaves the dialog open.
            if (source == defaultBtn) {
                launcherField.setText(HelperAppList.getDefaultLauncher());
            } else {
                // Any other button closes the dialog; the result counts as cancelled only when the
                // source is the Cancel button.
                cancelled = (source == cancel);
                setVisible(false);
                dispose();
            }
        }

        /** Retrieves result of dialog. */
        public String getLauncher() {
            // Returns the field text whether or not the dialog was cancelled, so callers check
            // wasCancelled first.
            return launcherField.getText();
        }

        /** Returns whether the user cancelled the dialog. */
        public boolean wasCancelled() {
            return cancelled;
        }
    }

    /**
     * Modal dialog for editing {@link HelperApp}.
     *
     * @see HelperApp#cmd
     */
    private static class HelperAppDialog
        extends CGenericDialog
        implements ActionListener {

        /** Instructions strings. */
        private static final String TITLE_INSTRUCTIONS;
        /**
         * Built once per class load from resource text and MessageFormat arguments.
         */
        private static final String WINDOWS_WARNING;
        private static final String COMMAND_INSTRUCTIONS;
        private static final String VARIABLE_INSTRUCTIONS;
        static {
            // Argument 0 is filled with the application name.
            String txt = GUIResources.getText("label", "Please enter the title {0} should use for this helper application:");
            txt = MessageFormat.format(txt, AppInfo.getAppName());
            TITLE_INSTRUCTIONS = txt;
            WINDOWS_WARNING = GUIResources.getText("label", "The Command Line, Path, and Arguments will automatically have single backslashes (\\) escaped.");
            // The quoted '${...}' in the pattern comes out literally as ${...}; only {0} is
            // replaced, by the application name.
            String txt1 = GUIResources.getText("label", "{0} will run this helper application by issuing the following command.  The variables (in '${...}') will be substituted with the specified values.");
            txt1 = MessageFormat.format(txt1, AppInfo.getAppName()
            );
            COMMAND_INSTRUCTIONS = txt1;
            // Each quoted '${' and '}' pair wraps one argument, so the seven names render as
            // ${PATH}, ${ARGS}, ${TITLE}, ${LABEL}, ${DEVICENAME}, ${ADDRESS} and ${PORT}.
            String txt2 = GUIResources.getText("label", "Enter the Path and Arguments that should replace the '${'{0}'}' and '${'{1}'}' variables on the command line above.  " +
"Note that '${'{2}'}', '${'{3}'}', '${'{4}'}', '${'{5}'}', and '${'{6}'}' may also be used on the command line.");
            txt2 = MessageFormat.format(txt2, "PATH",
                "ARGS",
                "TITLE",
                "LABEL",
                "DEVICENAME",
                "ADDRESS",
                "PORT");
            VARIABLE_INSTRUCTIONS = txt2;
        }
        /** Title data field.  Need not be unique. */
        private final JTextField titleField;
        /** Command-line data field.  May contain variables of the form <code>${<i>var</i>}</code>=. */
        private final JTextField cmdField;
        /** Path data field. */
        private final JTextField pathField;
        /** Arguments data field.  May contain variables of the form <code>${<i>var</i>}</code>=. */
        private final JTextArea argsField;
        /** STDIN data field.  May contain variables of the form <code>${<i>var</i>}</code>=. */
        private final JTextArea stdinArea;
        /** Multiple-selection toggle switch. */
        private final JCheckBox selectionToggle;
        /** Appearance of Default button for resetting text fields to appropriate defaults. */
        private final JButton defaultBtn;
        /** Appearance of Cancel button for undoing changes to helper. */
        private final JButton cancel;
        /** Helper application result. */
        private HelperApp helper;

        /**
         * Creates the Edit Helper App dialog using the specified dialog as an owner.
         *
         * @param d the Dialog which should be this Dialog's owner
         */
        HelperAppDialog(Dialog d, Component c, HelperApp helper, String defaultCmd) {
            // Starts with no title; one is set below depending on whether an entry is being
            // created or edited.
            super(d, null, true);
            this.titleField = new GenericTextField(10);
            this.cmdField = new GenericTextField(10);
            this.pathField = new GenericTextField(10);
            this.argsField = new GenericTextArea(2, 10);
            this.stdinArea = new GenericTextArea(5, 10);
            this.selectionToggle = new JCheckBox(GUIResources.getText("button", "${ADDRESS} is a list of addresses"));
            this.defaultBtn = new JButton(GUIResources.getText("button", "Default"));
            this.cancel = new JButton(GUIResources.getText("button", "Cancel"));

            String txt;
            // A null helper means create mode. Otherwise the title shows the existing entry's
            // title in angle brackets.
            if (helper == null) {
                txt = GUIResources.getText("title", "Create Helper App");
            } else {
                txt = GUIResources.getText("title", "Edit <{0}>");
                txt = MessageFormat.format(txt, helper.title);
            }
            setTitle(txt);

            // values to use to set initial cell values
            String title;
            String cmd;
            String path;
            String args;
            String stdin;
            boolean multipleSelection;
            // In edit mode, the passed object is kept so that OK mutates it in place, and the
            // fields are pre-filled from it. In create mode, this.helper stays null until OK
            // validates and the fields start as Untitled plus the default command.
            if (helper != null) {
                this.helper = helper;
                title = helper.title;
                cmd = helper.cmd;
                path = helper.path;
                args = helper.args;
                stdin = helper.stdin;
                multipleSelection = helper.isMultipleSelection();
            } else {
                title = GUIResources.getText("title", "Untitled");
                cmd = defaultCmd;
                stdin = null;
                args = null;
                path = null;
                multipleSelection = false;
            }
            setModality(DOCUMENT_MODAL);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            JPanel contentPane = new CGenericPanel(null);

            contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
            contentPane.setBorder(BorderFactory.createEmptyBorder(12, 18, 14, 18));
            LabelPane instructions = new LabelPane(TITLE_INSTRUCTIONS);
            instructions.setSize(350, 100);
            contentPane.add(instructions);
            contentPane.add(Box.createVerticalStrut(6));

            // Dialog fields
            Box panel = new Box(BoxLayout.LINE_AXIS);
            // The label is formatted with TITLE, rendering as ${TITLE} through MessageFormat's
            // quoted braces.
            txt = GUIResources.getText("label", "Title ('${'{0}'}'):");
            JLabel titleLabel = new JLabel(MessageFormat.format(txt, "TITLE"));
            panel.add(titleLabel);
            titleLabel.setLabelFor(titleField);
            titleField.setText(title);
            panel.add(titleField);
            contentPane.add(panel);
            contentPane.add(Box.createVerticalStrut(6));

            // The warning is shown only on Windows, where OK escapes the command, path and
            // arguments.
            if (CUtils.isWindows) {
                // warn Win32 users that we automatically escape single backslashes
                LabelPane warningLabel = new LabelPane(WINDOWS_WARNING);
                warningLabel.setSize(350, 64);
                warningLabel.setForeground(Color.red);
                contentPane.add(warningLabel);
                contentPane.add(Box.createVerticalStrut(6));
            }
            instructions = new LabelPane(COMMAND_INSTRUCTIONS);
            instructions.setSize(350, 100);
            contentPane.add(instructions);
            contentPane.add(Box.createVerticalStrut(6));
            panel = new Box(BoxLayout.LINE_AXIS);
            JLabel cmdLabel = new JLabel(GUIResources.getText("label", "Command Line:"));
            panel.add(cmdLabel);
            cmdLabel.setLabelFor(cmdField);
            cmdField.setText(cmd);
            panel.add(cmdField);
            contentPane.add(panel);

            contentPane.add(Box.createVerticalStrut(10));

            instructions = new LabelPane(VARIABLE_INSTRUCTIONS);
            instructions.setSize(350, 100);
            contentPane.add(instructions);
            contentPane.add(Box.createVerticalStrut(6));
            panel = new Box(BoxLayout.LINE_AXIS);
            // The $ together with quoted braces around argument 0 renders the label as Path
            // (${PATH}):.
            txt = GUIResources.getText("label", "Path ($'{'{0}'}'):");
            JLabel pathLabel = new JLabel(MessageFormat.format(txt, "PATH"));
            panel.add(pathLabel);
            pathLabel.setLabelFor(pathField);
            pathField.setText(path);
            panel.add(pathField);
            contentPane.add(panel);
            contentPane.add(Box.createVerticalStrut(6));
            panel = new Box(BoxLayout.LINE_AXIS);
            txt = GUIResources.getText("label", "Arguments ($'{'{0}'}'):");
            JLabel label = new JLabel(MessageFormat.format(txt, "ARGS"));
            panel.add(label);
            label.setLabelFor(argsField);
            panel.add(Box.createHorizontalGlue());
            contentPane.add(panel);
            contentPane.add(Box.createVerticalStrut(4));
            argsField.setText(args);
            contentPane.add(new GenericScrollPane(argsField));
            contentPane.add(Box.createVerticalStrut(6));
            panel = new Box(BoxLayout.LINE_AXIS);
            // The checkbox mirrors the entry's multiple-selection flag and is copied back into the
            // entry on OK.
            selectionToggle.setSelected(multipleSelection);
            panel.add(selectionToggle);
            panel.add(Box.createHorizontalGlue());
            contentPane.add(panel);

            contentPane.add(Box.createVerticalStrut(10));

            panel = new Box(BoxLayout.LINE_AXIS);
            label = new JLabel(GUIResources.getText("label", "Input:"));
            panel.add(label);
            label.setLabelFor(stdinArea);
            panel.add(Box.createHorizontalGlue());
            contentPane.add(panel);
            contentPane.add(Box.createVerticalStrut(4));
            stdinArea.setText(stdin);
            contentPane.add(new GenericScrollPane(stdinArea));
            contentPane.add(Box.createVerticalStrut(12));

            // Cancel, default and confirmation buttons.
            Box buttonPanel = new Box(BoxLayout.LINE_AXIS);
            buttonPanel.add(this.defaultBtn);
            JButton ok = new JButton(GUIResources.getText("button", "OK"));
            layoutConfirmationButtons(buttonPanel, ok, this.cancel);
            contentPane.add(buttonPanel);

            setContentPane(contentPane);
            getRootPane().setDefaultButton(ok);

            setResizable(false);
            // Field verifiers are attached to the title and command. actionPerformed checks the
            // same conditions again on OK before anything is written.
            titleField.setInputVerifier(GenericTextField.TRIMMED_NON_EMPTY_VERIFIER);
            cmdField.setInputVerifier(GenericTextField.NON_EMPTY_VERIFIER);

            // Set consistent label widths
            Dimension titleSize = titleLabel.getPreferredSize();
            Dimension cmdSize = cmdLabel.getPreferredSize();
            Dimension pathSize = pathLabel.getPreferredSize();
            // All three labels get the width of the widest one. For example, widths of 70, 95 and
            // 60 all become 95, so the fields beside them line up. The maximum size is raised too,
            // because BoxLayout would otherwise clamp each label to its smaller natural maximum.
            int labelWidth = Math.max(titleSize.width, Math.max(cmdSize.width, pathSize.width));
            titleSize.width = labelWidth;
            cmdSize.width = labelWidth;
            pathSize.width = labelWidth;
            titleLabel.setPreferredSize(titleSize);
            titleLabel.setMaximumSize(titleSize);
            cmdLabel.setPreferredSize(cmdSize);
            cmdLabel.setMaximumSize(cmdSize);
            pathLabel.setPreferredSize(pathSize);
            pathLabel.setMaximumSize(pathSize);

            pack();
            // Positioned relative to the window containing c.
            WindowPositioner.setLocationRelativeTo(SwingUtilities.windowForComponent(c), this);

            ok.addActionListener(this);
            this.cancel.addActionListener(this);
            this.defaultBtn.addActionListener(this);

            titleField.requestFocusInWindow();
            contentPane.revalidate();
            // Default is offered only when an existing built-in entry is being edited, since only
            // built-in entries have defaults to look up by key.
            defaultBtn.setEnabled(helper != null && helper.isBuiltIn());
            initCancelButton(cancel);

            // set the tool tips
            titleField.setToolTipText(GUIResources.getText("tooltip", "Enter name of this Helper App"));
            cmdField.setToolTipText(GUIResources.getText("tooltip", "Configure command-line"));
            pathField.setToolTipText(GUIResources.getText("tooltip", "Enter path to executable command"));
            argsField.setToolTipText(GUIResources.getText("tooltip", "Enter arguments for executable command"));
            selectionToggle.setToolTipText(GUIResources.getText("tooltip", "Select to use multiple addresses"));
            stdinArea.setToolTipText(GUIResources.getText("tooltip", "Text to use as input for command"));
            defaultBtn.setToolTipText(GUIResources.getText("tooltip", "Reset to defaults"));

            // The constructor returns only after OK, Cancel or closing, when helper already holds
            // the result.
            setVisible(true); // blocks until the dialog is answered
        }

        /** Executes user action in modal dialog. */
        public void actionPerformed(ActionEvent evt) {
            if (evt.getSource() == defaultBtn) {
                if (helper != null && helper.isBuiltIn()) {
                    // Looks up the factory version of this entry by key and resets every field
                    // from it. The entry itself changes only if OK is then pressed.
                    HelperApp defaultHelper = HelperAppList.getDefaults().getHelperApp(helper.key);
                    if (defaultHelper != null) {
                        titleField.setText(defaultHelper.title);
                        String cmd = defaultHelper.cmd;
                        if (cmd == null) {
                            // A default entry without a command falls back to the built-in default
                            // command, as the Customize dialog does.
                            cmd = HelperAppList.getBuiltinDefaultCommand();
                        }
                        cmdField.setText(cmd);
                        pathField.setText(defaultHelper.path);
                        argsField.setText(defaultHelper.args);
                        stdinArea.setText(defaultHelper.stdin);
                        selectionToggle.setSelected(defaultHelper.isMultipleSelection());
                    } else {
                        // If no default exists for this key, the button signals an error and
                        // disables itself so it cannot be tried again.
                        CDebug.provideErrorFeedback(defaultBtn);
                        defaultBtn.setEnabled(false);
                    }
                } else {
                    CDebug.provideErrorFeedback(defaultBtn);
                    defaultBtn.setEnabled(false);
                }
            } else if (evt.getSource() == cancel) {
                // Cancel clears the result even in edit mode, so the caller gets null, and the
                // passed-in entry has not been touched.
                helper = null;
                setVisible(false);
                dispose();
            } else {
                // The title is trimmed before the check, so whitespace-only input is rejected.
                // Returning keeps the dialog open for correction.
                String title = titleField.getText().trim();
                if (title.length() == 0) {
                    getToolkit().beep();
                    titleField.requestFocus();
                    OptionDialogFactory.showMessageDialog(
                        this,
                        GUIResources.getText("errors", "Please choose a different title."),
                        GUIResources.getText("errors", "Titles must include at least one non-whitespace character."),
                        GUIResources.getText("errors", "Invalid Title"),
                        JOptionPane.WARNING_MESSAGE
                        );
                    return;
                }
                // The command is not trimmed, so a command of only spaces passes this check.
                String cmd = cmdField.getText();
                if (cmd == null || cmd.length() == 0) {
                    getToolkit().beep();
                    cmdField.requestFocus();
                    OptionDialogFactory.showMessageDialog(
                        this,
                        GUIResources.getText("errors", "Please enter a Command Line."),
                        GUIResources.getText("errors", "Helper application command lines cannot be empty."),
                        GUIResources.getText("errors", "Invalid Command Line"),
                        JOptionPane.WARNING_MESSAGE
                        );
                    return;
                }
                // A new entry is created only after both checks pass, so a cancelled create never
                // produces one.
                if (helper == null) {
                    helper = new HelperApp(title);
                }

                // dialogue satisfied; update each field
                helper.title = title;
                // Backslashes are escaped in the command, the path and the arguments on Windows;
                // standard input is stored exactly as typed.
                if (CUtils.isWindows) {
                    cmd = escapeForWindows(cmd);
                }
                helper.cmd = cmd;
                String txt = pathField.getText();
                if (CUtils.isWindows) {
                    txt = escapeForWindows(txt);
                }
                helper.path = txt;
                txt = argsField.getText();
                if (CUtils.isWindows) {
                    txt = escapeForWindows(txt);
                }
                helper.args = txt;
                helper.stdin = stdinArea.getText();
                helper.setMultipleSelection(selectionToggle.isSelected());

                setVisible(false);
                dispose();
            }
        }

        /** Retrieves result of dialog. */
        public HelperApp getHelperApp() {
            // Returns null after Cancel or in create mode without OK; otherwise it returns the
            // entry that OK filled.
            return this.helper;
        }

        /** Doubles single backslashes; already doubled backslashes are kept as they are. */
        private static String escapeForWindows(String txt) {
            // Each backslash is written doubled, and an immediately following second backslash is
            // consumed instead of copied. For example, C:\a\\b becomes C:\\a\\b, and three
            // backslashes in a row become four. Text that is already escaped therefore comes back
            // unchanged when an entry is edited again.
            final int len = txt.length();
            final StringBuilder str = new StringBuilder(len + 8);
            int i = 0;
            while (i < len) {
                char ch = txt.charAt(i++);
                str.append(ch);
                if (ch == '\\') {
                    if (i < len && txt.charAt(i) == '\\') {
                        i++;
                    }
                    str.append('\\');
                }
            }
            return str.toString();
        }
    } // end HelperAppDialog class

} // end CustomizeHelperAppsAction class
