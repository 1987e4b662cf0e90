/*
 * A non-modal settings window that shows info panes for one vertex of a map. The constructor binds
 * to the map panel and a MapState whose "enabled" and "editor" changes go to checkEditing; that
 * keeps the editing flag, the Apply and OK buttons and each pane's editability in step.
 * initAndShow resolves the vertex, sets the title, has the subclass load data through initFields,
 * wires the edit action and lock button, then sizes, places and shows the window. Subclasses pass
 * fetched data to setInfo, which refreshes every VertexInfoPane. createPane builds panes
 * reflectively from their (connection, map ID, vertex ID) constructor.
 */
package com.dalteren.intermapper.prefs.vertex;

import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GuiUtils;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.intermapper.CIMDocPanel;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.MapState;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.prefs.OnDemandSettingsWindow;
import com.dalteren.intermapper.prefs.PreferencePane;
import com.dalteren.intermapper.text.IMDocument;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.beans.PropertyChangeEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public abstract class VertexInfoWindow
    extends OnDemandSettingsWindow
{
    /**
     * Applied through setMinimumSize and again after pack in initAndShow.
     */
    protected static final int MINIMUM_WIDTH = 600;
    protected static final int MINIMUM_HEIGHT = 400;
    protected final Object mapID;
    protected final CIMDocPanel mapPanel;
    protected final MapState mapState;
    protected Object vertexID;
    protected boolean editing;
    protected ActionMap actionMap;

    public VertexInfoWindow(CIMDocPanel panel, String key)
    {
        super(JOptionPane.getFrameForComponent(panel), key,
            panel.getServer(), key);
        Map m = panel.getMap();
        setModal(false);
        mapPanel = panel;
        mapID = m != null ? m.getID() : null;
        // No MapState exists without a map ID; checkEditing then always reports not editing.
        mapState = mapID != null ? MapState.createMapState(
            getConnection().getHashString(), mapID, null, null) : null;
        if(mapState != null) {
            mapState.addPropertyChangeListener("enabled", this);
            mapState.addPropertyChangeListener("editor", this);
        }

        JRootPane rootPane = getRootPane();
        String s = "Window.style";
        rootPane.putClientProperty(s, "small");
    }

    @Override
    protected final int getMaximumPaneHeight()
    {
        // The lesser of 800 and screen height minus 100, floored at 0. A 1080-pixel screen gives
        // 800; a 768-pixel screen gives 668.
        final int localMax = 800;
        int screenH = GuiUtils.getScreenHeight();
        screenH = Math.max(0, screenH - 100);
        return Math.min(localMax, screenH);
    }

    public Object getVertexID()
    {
        return vertexID;
    }

    public Object getID()
    {
        return getVertexID();
    }

    @Override
    public String getKey()
    {
        // With a null key, the removeNode branches in save and init are skipped unless a subclass
        // returns a key.
        return null;
    }

    @Override
    public void save(Preferences p)
    {
        String key = getKey();
        // Instead of writing settings, save removes a node whose path ends with the key. A
        // BackingStoreException is ignored.
        if(key != null && p.absolutePath().endsWith(key)) {
            try {
                p.removeNode();
            } catch(BackingStoreException e) {
            }
        }
    }

    @Override
    public boolean init(Preferences p)
    {
        String key = getKey();
        if(key != null && p.absolutePath().endsWith(key)) {
            try {
                p.removeNode();
            } catch(BackingStoreException e) {
            }
        }
        // Makes sure some pane is selected.
        if(prefNodes.isSelectionEmpty()) {
            prefNodes.setSelectedIndex(0);
        }
        return true;
    }

    protected void initAndShow(Vertex2D v, Point p)
    {
        // With focus traversal keys off, Tab is not taken by focus traversal and can reach the
        // input-map binding made below.
        setFocusTraversalKeysEnabled(false);

        if(v != null) {
            vertexID = v.getID();
        } else {
            vertexID = null;
        }
        // The title is set first; fields load only while the server connection is up.
        if(setTitleFromVertex(v) != null) {
            IMConnection svr = getConnection();
            if(svr != null && svr.isConnected()) {
                initFields(getID(), mapID, svr);
            }
        }

        checkEditing();

        ActionMap am = getActionMap();
        if(am != null) {
            if(mapPanel != null) {
                ActionMap am2 = am, parent;
                // Walks up the parent chain to its root and hangs the map panel's action map
                // there. Map actions not covered by the disabled entries then resolve from the map
                // panel.
                do {
                    am2 = (parent = am2.getParent()) == null ? am2 : parent;
                } while(parent != null);
                am2.setParent(mapPanel.getActionMap());
            }

            String actionKey = "edit-map";
            Action editAction = am.get(actionKey);
            JComponent content = (JComponent)getContentPane();
            InputMap im = content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            CGenericFrame.addAction(editAction, content.getActionMap());
            // Despite its name, the keystroke is Tab with no modifiers, bound to the "edit-map"
            // action for the whole window.
            KeyStroke ctrlTab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
            im.put(ctrlTab, actionKey);

            // setAction replaces the button's icon and text with the action's, so the old icon is
            // put back and the text cleared.
            Icon oldIcon = lockButton.getIcon();
            lockButton.setAction(editAction);
            lockButton.setIcon(oldIcon);
            lockButton.setText(null);
            lockButton.setSelected(mapState == null ? false : mapState.isEditing());
            lockButton.setToolTipText(GUIResources.getText("tooltip", "Turn map editor on or off."));
            lockButton.setBorder(null);
            lockButton.setVisible(true);
        }

        apply.setVisible(true);

        setMinimumSize(new Dimension(MINIMUM_WIDTH, MINIMUM_HEIGHT));
        initWindow();
        // Calls the superclass pack directly, skipping this class's override.
        super.pack(); // Pack so that the pref panel sizes correctly.

        // Enforces the minimum after packing; a packed 520×450 becomes 600×450.
        Dimension size = getSize();
        if(size.width < MINIMUM_WIDTH) {
            size.width = MINIMUM_WIDTH;
        }
        if(size.height < MINIMUM_HEIGHT) {
            size.height = MINIMUM_HEIGHT;
        }
        setSize(size);
        if(prefNodes.isSelectionEmpty()) {
            prefNodes.setSelectedIndex(0);
        }

        if(p != null) {
            setLocation(p);
        } else {
            // With no point given, the window is placed relative to the map panel's window, or
            // with a null owner when there is no panel.
            Window w;
            w = mapPanel == null ? null : SwingUtilities.windowForComponent(mapPanel);
            WindowPositioner.setLocationRelativeTo(w, this);
        }
        keepWindowOnScreen();

        setResizable(true);
        // setEditing calls editingChanged only on a change, so when the flag is unchanged it is
        // called here. That pushes the state to buttons and panes created by initWindow.
        boolean wasEditing = editing;
        checkEditing();
        if(editing == wasEditing) {
            editingChanged(); // If we didn't call this via setEditing, do it now.
        }
        setVisible(true);
    }

    @Override
    public final void pack()
    {
        // Repositioning happens only once the window is visible.
        super.pack();
        if(isVisible()) {
            keepWindowOnScreen();
        }
    }

    @Override
    public void dispose()
    {
        // Removes the two listeners added in the constructor.
        if(mapState != null) {
            mapState.removePropertyChangeListener("editor", this);
            mapState.removePropertyChangeListener("enabled", this);
        }
        super.dispose();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Only MapState events re-read the editing state; every other event goes to the
        // superclass.
        if(evt.getSource() == mapState) {
            checkEditing();
        } else {
            super.propertyChange(evt);
        }
    }

    public void setEditing(boolean edit)
    {
        if(edit != editing) {
            editing = edit;
            editingChanged();
        }
    }

    protected final void setInfo(VertexInfo vi)
    {
        // A visible glass pane with a wait cursor and empty listeners catches mouse and key input
        // while the panes refresh; it is hidden again at the end.
        Component glass = getGlassPane();

        glass.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        MouseAdapter waitEvents = new MouseAdapter()
        {
        };
        glass.addMouseListener(waitEvents);
        glass.addMouseMotionListener(waitEvents);
        glass.addKeyListener(new KeyAdapter()
        {
        });
        glass.setVisible(true);

        // Attaches the current Vertex2D looked up by ID from the map panel; this may be null.
        vi.setVertex2D(getVertex2D(getVertexID()));
        PreferencePane[] panes = getPrefPanes();
        for(PreferencePane p : panes) {
            if(p instanceof VertexInfoPane) {
                ((VertexInfoPane)p).refresh(vi);
            }
        }

        // Each dimension becomes the larger of current and preferred, so the window grows but
        // never shrinks. For example, 700×400 current and 650×520 preferred gives 700×520.
        Dimension nvs = getSize(), ps = getPreferredSize();
        if(nvs.width > ps.width) {
            ps.width = nvs.width;
        }
        if(nvs.height > ps.height) {
            ps.height = nvs.height;
        }

        setSize(ps);

        glass.setVisible(false);
        glass.setCursor(null);
    }

    @Override
    protected Component createPane(String key, Class<?> paneClass)
        throws InstantiationException, IllegalAccessException, IllegalArgumentException,
        SecurityException, InvocationTargetException, NoSuchMethodException
    {
        // Every pane class needs a public (IMConnection, Object, Object) constructor, or
        // NoSuchMethodException is thrown. The instance must be a Component.
        Constructor<?> ctor = paneClass.getConstructor(IMConnection.class, Object.class,
                Object.class);
        return (Component)ctor.newInstance(getConnection(), mapID, getID());
    }

    @Override
    protected void showingPref(Component c)
    {
        // The shown pane takes the current editing flag, and its action map is parented to the
        // window's so the disabled map commands apply inside it.
        if(c instanceof VertexInfoPane) {
            ((VertexInfoPane)c).setEditable(editing);
            ActionMap am = ((JComponent)c).getActionMap();
            am.setParent(getActionMap());
        }
    }

    protected void checkEditing()
    {
        setEditing(mapState == null ? false : mapState.isEditing());
    }

    protected void editingChanged()
    {
        // Apply and OK work only while the map is being edited.
        apply.setEnabled(editing);
        ok.setEnabled(editing);
        for(PreferencePane p : getPrefPanes()) {
            if(p instanceof VertexInfoPane) {
                ((VertexInfoPane)p).setEditable(editing);
            }
        }
    }

    protected String getName(Vertex2D v)
    {
        String s;

        // Falls back to the vertex text when it has no name. If sanitizing changes the unescaped
        // name, the vertex's own name is replaced with the sanitized one.
        s = v.getName();
        if(s == null) {
            s = v.getText();
        }
        s = IMDocument.unescapeIMML(s);
        String newName = CUtils.sanitizeCSVString(s);
        if(!newName.equals(s)) {
            v.setName(newName);
        }
        return getName(newName);
    }

    protected String getName(String s)
    {
        // With MULTILINE, the leading \s* can skip blank lines, so the group is the first
        // non-blank line minus its leading whitespace. Trailing spaces stay because .+ is greedy:
        // "  Router A  \nx" gives "Router A  ".
        String regex = "^\\s*(.+)\\s*$";
        Pattern p = Pattern.compile(regex, Pattern.MULTILINE);
        Matcher m = p.matcher(s);
        if(m.find()) {
            s = m.group(1);
        }
        // Longer names keep 32 characters plus "...", 35 in all.
        if(s.length() > 32) {
            s = s.substring(0, 32) + "...";
        }
        return CUtils.sanitizeCSVString(s);
    }

    protected abstract void initFields(Object vertexID, Object mapID,
                                       IMConnection svr);

    protected ActionMap getActionMap()
    {
        // Built once. A single disabled no-op action covers the map commands listed, so their keys
        // do nothing in this window, and this map becomes the parent of each shown pane's action
        // map.
        ActionMap am = actionMap;
        if(actionMap == null) {
            am = actionMap = new ActionMap();
            Action dummy = new DisabledAction();

            dummy.setEnabled(false);

            am.put("select-all", dummy);
            am.put("select-adjacent", dummy);
            am.put("select-all-devices", dummy);
            am.put("select-down-devices", dummy);
            am.put("select-up-devices", dummy);
            am.put("select-all-networks", dummy);
            am.put("select-down-interfaces", dummy);
            am.put("select-network-by-size", dummy);
            am.put("select-unselected", dummy);
            am.put("find", dummy);
            am.put("find-again", dummy);
            am.put("add-device", dummy);
            am.put("add-network", dummy);
            am.put("add-text", dummy);
            am.put("add-icon", dummy);
            am.put("attach-to", dummy);
            am.put("layout-align", dummy);
            am.put("layout-rotate", dummy);
            am.put("layout-scale", dummy);
            am.put("layout-cycle", dummy);
            am.put("zoom-window", dummy);
        }

        return am;
    }

    /**
     * Returns null when the panel has no map or the ID is null.
     */
    protected Vertex2D getVertex2D(Object vid)
    {
        Map m = mapPanel.getMap();
        Vertex2D v;
        if(m != null && vid != null) {
            v = m.getVertex2D(vid);
        } else {
            v = null;
        }
        return v;
    }

    /**
     * The title changes only for a non-null vertex; the return value is the vertex name or the
     * placeholder label.
     */
    protected String setTitleFromVertex(Vertex2D v)
    {
        String name = null;

        if(v != null) {
            name = getName(v);
            String pattern = GUIResources.getText("title", "Info for {0}");
            setTitle(MessageFormat.format(pattern, name));
        }
        if(name == null) {
            name = GUIResources.getText("label", "<no vertex selected>");
        }
        return name;
    }

    private void keepWindowOnScreen()
    {
        // shift the window left/up so its right and bottom edges stay on screen
        final int margin = 10;
        // Acts only when the window is smaller than the screen bounds minus 20 in both dimensions.
        // It moves the window left or up so its right and bottom edges sit 10 pixels inside the
        // screen; left and top edges are not checked. For a 1920×1080 screen at the origin, a
        // 600-wide window at x=1500 moves to x=1310.
        Rectangle newBounds = getBounds();
        GraphicsConfiguration gc = WindowPositioner.getGraphicsConfiguration(this,
                newBounds);
        Rectangle sb = WindowPositioner.getScreenBounds(this, gc, null);
        final int right = sb.x + sb.width - margin;
        final int bottom = sb.y + sb.height - margin;

        if(newBounds.width < sb.width - margin * 2
            && newBounds.height < sb.height - margin * 2) {
            int px = newBounds.x, py = newBounds.y;
            boolean move = false;

            if(px + newBounds.width > right) {
                px = right - newBounds.width;
                move = true;
            }
            if(py + newBounds.height > bottom) {
                py = bottom - newBounds.height;
                move = true;
            }
            if(move) {
                setLocation(px, py);
            }
        }
    }

    /**
     * A no-op action; getActionMap disables it and uses it for commands this window blocks.
     */
    private static class DisabledAction
    extends AbstractAction
    {
        @Override
        public void actionPerformed(ActionEvent evt)
        {
        }
    }
}
