/*
 * Lets the user choose a built-in menu command as the double-click action of selected map
 * vertices, or just pick one and get its URL back. doAction finds an ActionMap from the component
 * tree and opens BuiltinActionDialog, which builds a tree of menu items from the menu resource
 * bundles, keeping only items whose action is present and enabled when an ActionMap is given. On
 * OK the chosen command becomes a URL of the form BUILTIN_ACTION_PREFIX plus command. In the
 * vertex case that URL is sent to the server as the vertices' "url" attribute through the map's
 * IMConnection. getActionName maps such a URL back to a menu title.
 */
package com.dalteren.intermapper.action;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.GenericScrollPane;
import com.dalteren.gui.swing.GenericTreeCellRenderer;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.WindowClosingKaliListener;
import com.dalteren.util.CGenericResourceBundle;
import com.dalteren.util.ChainedGenericResourceBundle;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class BuiltinDefaultAction extends SelectedVertexEditAction {

    public static final String BUILTIN_ACTION_PROTOCOL = "imremote_action";
    /**
     * Marks a URL as a built-in command: the stored value is this prefix followed by the menu
     * item's ".action" string, and the prefix is matched case-insensitively when stripped.
     */
    public static final String BUILTIN_ACTION_PREFIX = BUILTIN_ACTION_PROTOCOL + "://";

    public BuiltinDefaultAction (CIMDocPanel panel) {
        super("set-default-action-builtin", panel);
    }


    protected void doAction (Map intermapperMap, List<?> IDs) {
        ActionMap actions = null;

        // In icon view the action map is looked up from the map component, otherwise from the
        // document panel, so the offered commands are those enabled in that view.
        if (docPanel.isIconView()) {
            actions = getActionMap(intermapperMap);
        } else {
            actions = getActionMap(docPanel);
        }
        setDefaultAction(docPanel, intermapperMap, IDs, actions);
    }


    protected boolean isDocumentModal() {
        return true;
    }


    public static void setDefaultAction (Component c, Map m, List<?> IDs, ActionMap actions )
    {
        // A null or empty selection gives error feedback instead of a dialog; otherwise the dialog
        // is built, and its constructor itself shows it.
        if (IDs == null || IDs.isEmpty()) {
            CDebug.provideErrorFeedback(c);
        } else        
        new BuiltinActionDialog(c, m, IDs, actions);
    }

    /**
     * Returns true only when the command was handed to a connected server; the result of the
     * change is reported later through the listener, not by this return value.
     */
    public static boolean setDefaultAction (Component c, String url, Map map, List<?> vertices, KaliEventListener listener) {

        boolean sentCommand = false;
        IMConnection connection = map.getServer();

        if (connection != null && connection.isConnected()) {
            final Iterator<?> itr = vertices.iterator();
            // Capacity guess of about ten characters per ID plus the tags. IDs 7 and 12 produce
            // "<vertices>7,12,</vertices>", each ID written with toString and followed by a comma.
            StringBuilder xmlData = new StringBuilder(vertices.size() * 10 + 10);
            xmlData.append("<vertices>");
            while (itr.hasNext()) {
                xmlData.append(itr.next()).append(',');
            }
            xmlData.append("</vertices>");
            connection.setAttribute(map, new String(xmlData), "url", url, listener);
            sentCommand = true;
        } else {
            String txt = GUIResources.getText("errors", "The connection to {0} was lost.");
            OptionDialogFactory.showMessageDialog(c, GUIResources.getText("errors", "Can not change the Double-click Action."), MessageFormat.format(txt, connection), GUIResources.getText("errors", "Double-click Action Unchanged"),JOptionPane.WARNING_MESSAGE);
        }
        return sentCommand;
    }

    /**
     * Returns null when the dialog is cancelled and a prefixed URL when OK is pressed; this relies
     * on setVisible(true) in the dialog constructor blocking while the modal dialog is up.
     */
    public static String getDefaultAction (Component c, String defaultURL)
    {
        return getDialog(c, defaultURL).getURL();
    }

    /**
     * Passes a null ActionMap, so every menu item in the resources is offered, whether or not it
     * is currently enabled.
     */
    public static BuiltinActionDialog getDialog (Component c, String defaultURL)
    {
        return new BuiltinActionDialog(c, defaultURL, (ActionMap)null);
    }

    public static String getActionName (String actionURL)
    {
        String actionName = null;

        if (actionURL != null) {
            // Get a usable name for the menu item
            String helperProtocol = BUILTIN_ACTION_PREFIX;
            if (actionURL.regionMatches(true,  0, helperProtocol, 0, helperProtocol.length())) {
                actionURL = actionURL.substring(helperProtocol.length());
            }
            CGenericResourceBundle resources = ChainedGenericResourceBundle.getChainedBundle("com/dalteren/resource/menu", "com/dalteren/resource/menu_default");
            Enumeration<String> keys = resources.getAllKeys();
            Pattern regex = Pattern.compile("(menuitem/.+\\.)action");
            while (keys.hasMoreElements() && actionName == null) {
                String key = keys.nextElement();
                Matcher matcher = regex.matcher(key);
                if (matcher.matches()) {
                    String action = resources.getString(key, "");
                    if (actionURL.equalsIgnoreCase(action)) {
                        actionName = resources.getString(matcher.group(1) + "title", null);
                    }
                }
            }
        }
        return actionName;
    }

    /**
     * Walks up from c to its window and keeps the outermost JComponent or CGenericFrame it passes,
     * including the window itself when it is a CGenericFrame. If c is not a Container the walk
     * starts at its parent; if no ancestor qualifies, c itself is used, and null results when c is
     * neither type.
     */
    private static ActionMap getActionMap (Component c) {
        Component lastCompWithActionMap = c;
        Container parent = (c instanceof Container) ? (Container)c : (c == null ? null : c.getParent());

        while(parent != null && !(parent instanceof Window)) {
            parent = parent.getParent();
            if (parent instanceof JComponent || parent instanceof CGenericFrame) {
                lastCompWithActionMap = parent;
            }
        }
        ActionMap actions = null;
        if (lastCompWithActionMap instanceof JComponent) {
            actions = ((JComponent)lastCompWithActionMap).getActionMap();
        } else if (lastCompWithActionMap instanceof CGenericFrame) {
            actions = ((CGenericFrame)lastCompWithActionMap).getActionMap();
        }
        return actions;
    }

    /**
     * Modal dialog with the action tree and OK/Cancel buttons; it is shown from its own
     * constructor, and its result is read through getURL and getActionName once it closes.
     */
    public static class BuiltinActionDialog extends CGenericDialog implements ActionListener, TreeSelectionListener {

        /** The tree with all the available actions. */
        private final JTree actionTree = new JTree();
        private final JButton ok = new JButton(GUIResources.getText("button", "OK"));
        private final JButton cancel = new JButton(GUIResources.getText("button", "Cancel"));

        /**
         * Selected URL and title; both are reset on every button event and stay null after Cancel.
         */
        private String url;
        private String actionName;
        /**
         * Set only by the vertex-editing constructor; when both are non-null, OK sends the change
         * to the server instead of only recording the choice.
         */
        private Map map;
        private List<?> vertices;

        private BuiltinActionDialog (Component c, String defaultURL, ActionMap actions)
        {
            this(c, GUIResources.getText("title", "Select Double-click Action"), null, null, defaultURL, actions);
        }

        private BuiltinActionDialog (Component c, Map m, List<?> IDs, ActionMap actions)
        {
            this(c, GUIResources.getText("title", "Set Double-click Action"), m, IDs, null, actions);
        }

        private BuiltinActionDialog(Component c, String title, Map m, List<?> IDs, String defaultURL, ActionMap actions)
        {
            // Asks for a modal dialog owned by the frame of c, then switches it to document-modal.
            super(JOptionPane.getFrameForComponent(c), title, true);
            setModality(CGenericDialog.DOCUMENT_MODAL, true);
            setDefaultCloseOperation(CGenericDialog.DISPOSE_ON_CLOSE);
            this.map = m;
            this.vertices = IDs;
            // === Initialize ===============
            JPanel contentPane = new CGenericPanel(null);
            contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
            // --- MAIN COMPONENT ------------------------------
            CGenericPanel panel = new CGenericPanel();
            // Add a label describing the contents, and put it at the top
            final JLabel label = new JLabel(GUIResources.getText("label", "Action to perform when double-clicked:"));
            label.setLabelFor(this.actionTree);
            panel.add(label);
            contentPane.add(panel);
            // Put the tree directly below and increase its visible count
            this.actionTree.setEditable(false);
            this.actionTree.setRootVisible(false);
            this.actionTree.setShowsRootHandles(true);
            this.actionTree.setVisibleRowCount(10);
            this.actionTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            this.actionTree.setCellRenderer(new GenericTreeCellRenderer());
            GenericScrollPane scrollPane = new GenericScrollPane(this.actionTree);
            // Place directly beneath label
            contentPane.add(scrollPane);
            contentPane.add(Box.createVerticalStrut(10));
            // --- CONFIRMATION BUTTONS ------------------------------
            Box box = new Box(BoxLayout.LINE_AXIS);
            layoutConfirmationButtons(box, this.ok, this.cancel);
            // Place buttons directly beneath panel
            contentPane.add(box);
            // Give border around component panel
            contentPane.setBorder(BorderFactory.createEmptyBorder(10, 20, 14, 20));
            // --- FINALIZE ------------------------------------------------- 
            setContentPane(contentPane);
            setResizable(false);
            // Enter in the dialog triggers OK, which still does nothing while OK is disabled.
            getRootPane().setDefaultButton(this.ok);

            // === Add listeners ===============
            // Initially disable the OK button, as nothing is yet selected
            this.ok.setEnabled(false);
            // Hook up actions
            this.actionTree.addMouseListener(new TreeMouseListener(this.actionTree, this.ok));
            this.actionTree.addTreeSelectionListener(this);
            this.ok.addActionListener(this);
            this.cancel.addActionListener(this);
            // === Layout window ===============
            pack();
            // --- Position Window -----------------------------------------
            final Window win = SwingUtilities.windowForComponent(c);
            WindowPositioner.setLocationRelativeTo(win, this);
            // On the Mac the dialog is moved to the top of the owning window's content area while
            // keeping the x position chosen by WindowPositioner.
            if (CUtils.isMac) {
                setLocation(getX(), win.getY() + win.getInsets().top);
            }
            initCancelButton(this.cancel);
            initActionTree(actions);
            // Preselects the URL shared by all given vertices: if every vertex has URL A it is
            // used, while A, A, B makes vertexURL null and the loop stops. With no common URL, or
            // in the picker case where map and IDs are null, defaultURL is used.
            String vertexURL = null;
            if (this.vertices != null && this.map != null) {
                Iterator<?> itr = this.vertices.iterator();
                if (itr.hasNext()) {
                    Vertex2D vertex = this.map.getVertex2D(itr.next());
                    vertexURL = vertex.getURL();
                    while (vertexURL != null && itr.hasNext()) {
                        vertex = this.map.getVertex2D(itr.next());
                        if (!vertexURL.equals(vertex.getURL())) {
                            vertexURL = null;
                        }
                    }
                }
            }
            if (vertexURL == null) {
                vertexURL = defaultURL;
            }
            if (vertexURL != null) {
                // Check for a meaningful prefix to strip
                String helperProtocol = BUILTIN_ACTION_PREFIX;
                // Only URLs carrying the built-in prefix are preselected; any other URL leaves the
                // tree with no selection and OK disabled.
                if (vertexURL.regionMatches(true,  0, helperProtocol, 0, helperProtocol.length())) {
                    vertexURL = vertexURL.substring(helperProtocol.length());

                    // Select the first leaf in the tree matching the URL
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)this.actionTree.getModel().getRoot();
                    if (node != null) {
                        node = findURL(node, vertexURL);
                        if ( node != null ) {
                            TreePath path = new TreePath(node.getPath());
                            this.actionTree.setSelectionPath(path);
                            this.actionTree.scrollPathToVisible(path);
                        }
                    }
                }
            }
            this.actionTree.setToolTipText(GUIResources.getText("tooltip", "Select action to perform on double-click"));
            // Must stay last: showing the modal dialog blocks here, so all setup has to be done
            // before this call.
            setVisible(true);
        }

        /**
         * Listeners are removed after disposal so a disposed dialog holds no references from its
         * buttons or tree.
         */
        public void dispose ()
        {
            super.dispose();
            this.ok.removeActionListener(this);
            this.cancel.removeActionListener(this);
            this.actionTree.removeTreeSelectionListener(this);
        }

        /**
         * Called when dialog is to be displayed. Requests input focus to the
         * tree.
         */
        @Deprecated
        public void show ()
        {
            super.show();
            // The focus request is queued on the event thread instead of being made directly after
            // super.show().
            SwingUtilities.invokeLater(new Runnable() {
                public void run ()
                {
                    BuiltinActionDialog.this.actionTree.requestFocus();
                }
            });
        }

        /**
         * Returns the URL for the default action that was selected.
         */
        public String getURL()
        {
            return this.url;
        }

        /**
         * Returns the name for the default action that was selected.
         */
        public String getActionName() {
            return this.actionName;
        }

        //--- ActionListener Interface -------------------------------------------- 
        public void actionPerformed (ActionEvent evt)
        {
            Object source = evt.getSource();
            this.actionName = null;
            this.url = null;

            // Check which button was pressed
            if (source != this.cancel) {
                // They pressed OK.
                // Get the value for the default action and set the attribute on
                // the vertex(es). Get selected path and get the selected node.
                final TreePath path = this.actionTree.getSelectionPath();
                // Without a selection, or when the selection is a submenu, feedback is given and
                // the dialog stays open so the user can choose again.
                if (path == null) {
                    CDebug.provideErrorFeedback(this.actionTree);
                    return;
                }
                final DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
                if (node == null || !node.isLeaf() || node.getAllowsChildren()) {
                    CDebug.provideErrorFeedback(this.actionTree);
                    return;
                }
                // Starting from the empty string keeps an OK result distinct from Cancel's null
                // even when the node holds no ActionDuple.
                this.url = "";
                Object value = node.getUserObject();
                if (value instanceof ActionDuple) {
                    this.url = BUILTIN_ACTION_PREFIX + ((ActionDuple)value).action;
                    this.actionName = ((ActionDuple)value).name;
                }
            }

            // After a send the dialog is left open here and the WindowClosingKaliListener built
            // with it is handed the outcome. Clearing map and vertices means a further OK press
            // takes the else branch and just closes the dialog; if sending fails, the warning has
            // already been shown and the dialog closes.
            if (source != this.cancel && this.map != null && this.vertices != null) {
                // Set the default action for the vertices in the map.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                if ( !BuiltinDefaultAction.setDefaultAction(this, this.url, this.map, this.vertices, new WindowClosingKaliListener(this, GUIResources.getText("errors", "Double-click Action Unchanged"), GUIResources.getText("errors", "Unable to change the default action."))) ) {
                    setVisible(false);
                    dispose();
                }
                this.map = null;
                this.vertices = null;
            } else {
                setVisible(false);
                dispose();
            }
        }

        //--- TreeSelectionListener Interface -------------------------------------------- 
        /**
         * Enables the OK button when a leaf action is selected.
         */
        public void valueChanged (TreeSelectionEvent e)
        {
            boolean enabled = false;
            TreePath path = this.actionTree.getSelectionPath();
            if (path != null) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
                // Uses the same leaf test as actionPerformed, so OK is enabled only when pressing
                // it would be accepted.
                enabled = (node != null && node.isLeaf() && !node.getAllowsChildren());
            }
            this.ok.setEnabled(enabled);
        }


        /**
         * Builds one tree node per top-level menu listed in "menubar/imdoc.items". A menu is added
         * only if initMenu gave it at least one child, so menus with no usable item do not appear.
         */
        private void initActionTree(ActionMap actions)
        {
            DefaultMutableTreeNode root = new DefaultMutableTreeNode(null,true);

            CGenericResourceBundle resources = ChainedGenericResourceBundle.getChainedBundle("com/dalteren/resource/menu", "com/dalteren/resource/menu_default");
            // --- ADD IMDOC MENUBAR MENU COMPONENTS
            // --- Get the top level items in the menu
            String[] toplevel = resources.getStringList("menubar/imdoc.items");
            // --- Now build all the items of the menu
            for (String menuname : toplevel) {
                // --- Get the title for the menu
                String title = resources.getString("menu/"+menuname+".title");
                if (title != null) {
                    title = GUIResources.substituteVariables(title, null);
                }
                DefaultMutableTreeNode parent = new DefaultMutableTreeNode(title,true);
                initMenu(resources, parent, menuname, actions);
                if (!parent.isLeaf()) {
                    root.add(parent);
                }
            }

            this.actionTree.setModel(new DefaultTreeModel(root));
        }

        // Builds a tree representing the menu resources based on the menuname
        // and the resources provided.
        private void initMenu(CGenericResourceBundle resources, DefaultMutableTreeNode menu, String menuname, ActionMap actions)
        {
            // --- ADD PRIMARY IMDOC MENU
            // --- Does menuname have "menu/" prefix?, If not, add it
            if ( !menuname.startsWith("menu/", 0) ) {
                menuname = "menu/"+menuname;
            }
            // --- Get the items for menuname
            String[] children = resources.getStringList(menuname+".items");
            if (children != null) {
                // With no ActionMap every item is accepted; with one, goodAction is recomputed for
                // each item from that map.
                boolean goodAction = (actions == null);
                String title;
                // --- Now build all the items of the menu
                for (String childname : children) {
                    // --- Skip separator and '$' items
                    if ( "-".equals(childname) || childname.charAt(0) == '$' ) {
                        // --- Skip this item
                        continue;
                    }
                    // --- Add a sub menu
                    if (childname.startsWith("menu/", 0)) {
                        // Keep original childname with same case for following calls
                        title = resources.getString(childname+".title");
                        DefaultMutableTreeNode childTree = new DefaultMutableTreeNode(title, true);
                        if (title != null) {
                            title = GUIResources.substituteVariables(title, null);
                        }
                        initMenu(resources, childTree, childname, actions);
                        if (!childTree.isLeaf()) {
                            menu.add(childTree);
                        }
                    } else {
                        // --- Add menu item
                        title = resources.getString("menuitem/"+childname+".title");
                        if (title != null) {
                            title = GUIResources.substituteVariables(title, null);
                        }
                        // The ".action" string is both the key looked up in the ActionMap and the
                        // text later appended to the URL prefix.
                        String action = resources.getString("menuitem/"+childname+".action");
                        // Include only actions that are present and enabled
                        if (actions != null) {
                            // Items whose action is missing from the map or disabled are left out.
                            // For example, an item whose action maps to a disabled Action is
                            // omitted, and so is its submenu if nothing else remains in it.
                            Action menuAction = actions.get(action);
                            goodAction = (menuAction != null && menuAction.isEnabled());
                        } 
                        if (goodAction) {
                            // Command nodes are created with allowsChildren false; the OK checks
                            // rely on this to tell commands from empty submenus.
                            menu.add(new DefaultMutableTreeNode(new ActionDuple(title, action), false));
                        }
                    }
                }
            }
        }

        // Finds the first node in the tree whose action matches the given URL.
        private static DefaultMutableTreeNode findURL (DefaultMutableTreeNode parent, String url)
        {
            DefaultMutableTreeNode node = null;
            Enumeration<?> children = parent.children();
            while (children.hasMoreElements() && node == null) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode)children.nextElement();
                if (child != null) {
                    Object value = child.getUserObject();
                    if (value instanceof ActionDuple && url.equals(((ActionDuple)value).action)) {
                        node = child;
                    } else {
                        node = findURL(child, url);
                    }
                }
            }
            return node;
        }

        /**
         * Holds a menu item's title and action command as a tree node's user object.
         */
        private static class ActionDuple {
            final String name;
            final String action;
            ActionDuple (String title, String actioncmd) {
                this.name = title;
                this.action = actioncmd;
            }
            /**
             * JTree's default conversion of node values to text calls toString, so the title is
             * what each row shows.
             */
            public String toString() {
                return this.name;
            }
        }

        /**
         * Adds two behaviours to the tree: a plain click on empty space clears the selection, and
         * a left double-click on a selection presses the button.
         */
        private static class TreeMouseListener extends MouseAdapter {
            private final JTree tree;
            private final AbstractButton button;

            TreeMouseListener(JTree tree, AbstractButton button) {
                this.tree = tree;
                this.button = button;
            }

            public void mouseClicked(MouseEvent event) {
                // Only clicks without modifier keys that hit no row clear the selection, which in
                // turn disables OK through valueChanged.
                if (((event.getModifiers() & (InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK | InputEvent.META_MASK | InputEvent.ALT_MASK)) == 0) && tree.getRowForLocation(event.getX(), event.getY()) < 0) {
                    tree.clearSelection();
                    if (tree.isEditing()) {
                        tree.getCellEditor().stopCellEditing();
                    }
                }
                // doClick goes through the button model, which ignores presses while the button is
                // disabled, so double-clicking a submenu row does not fire actionPerformed.
                if (SwingUtilities.isLeftMouseButton(event) && tree.getSelectionCount() > 0 && event.getClickCount() == 2) {
                    event.consume();
                    button.doClick(0);
                }
            }
        }
    }

}
