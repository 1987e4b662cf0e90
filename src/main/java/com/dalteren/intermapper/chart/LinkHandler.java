/*
 * Connects a status pane's hyperlinks to chart, map-edit and table actions, and lets a hovered
 * link be dragged out as a chart variable. assign builds a handler on the event dispatch thread
 * and attaches an Initializer, which calls initialize once per handler when the pane is showing
 * inside a JWindow, JDialog or JFrame; initialize then registers hyperlink, mouse and drag-gesture
 * listeners. ENTERED and EXITED events record or clear the current link and set its tooltip.
 * ACTIVATED events dispatch on the link description to URL opening, link-speed and anchor edits,
 * table windows or a chart popup. While a link is hovered, the pane's mouse events are withheld
 * from the wrapped listener, and a drag gesture packages the link as a ChartVariable tied to the
 * map ID.
 */
package com.dalteren.intermapper.chart;

import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericCheckboxMenuItem;
import com.dalteren.gui.GenericListMenu;
import com.dalteren.gui.GenericMenu;
import com.dalteren.gui.GenericMenuFactory;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.gui.StatusPaneBase;
import com.dalteren.gui.swing.CGenericDialog;
import com.dalteren.gui.swing.IMMLPane;
import com.dalteren.gui.swing.IMMLToTablePane;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.intermapper.EditableMap;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.TableWindow;
import com.dalteren.intermapper.action.URLHandler;
import com.dalteren.intermapper.chart.action.LinkChartListAction;
import com.dalteren.intermapper.chart.edit.AnchorClickEdit;
import com.dalteren.intermapper.graph.graph2d.action.LinkSpeedSetAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.text.ImmlToHtmlTableConverter;
import com.dalteren.util.Version;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.dnd.MouseDragGestureRecognizer;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class LinkHandler implements HyperlinkListener, PropertyChangeListener,
        MouseListener, DragGestureListener {
    /**
     * Anchors that trigger map actions rather than charts; each is '#' plus four characters,
     * optionally followed by ':' and extra text as ANCHOR_REGEX allows.
     */
    private static final String SET_LINK_SPEED_LINK = "#Band";
    private static final String RESET_LINK = "#Rset";
    private static final String RESET_OUTAGES_LINK = "#RstO";
    private static final String ALARM_PT_CLEAR_LINK = "#APCl";
    private static final String ALARM_PT_RESET = "#APRs";
    /**
     * Descriptions starting with this prefix open a table window named by the text after the
     * prefix.
     */
    private static final String TABLE_PREFIX = "#table:";

    // anchor whose (prefix) var-name is followed by an optional :extraInfo
    private static final String ANCHOR_REGEX;
    static {
        // The capacity is only a sizing hint: besides the five anchors, the fixed text '^(', four
        // '|' and ')(:.+)?' adds 13 characters, which fits within the extra 24.
        StringBuilder regex = new StringBuilder(SET_LINK_SPEED_LINK.length()
                + RESET_LINK.length() + RESET_OUTAGES_LINK.length()
                + ALARM_PT_CLEAR_LINK.length() + ALARM_PT_RESET.length()
                + 24);
        regex.append("^(");
        regex.append(SET_LINK_SPEED_LINK);
        regex.append('|').append(RESET_LINK);
        regex.append('|').append(RESET_OUTAGES_LINK);
        regex.append('|').append(ALARM_PT_CLEAR_LINK);
        regex.append('|').append(ALARM_PT_RESET);
        // Group 1 captures the anchor, and the optional group needs ':' plus at least one more
        // character, so under matches() '#Rset:x' matches while '#Rset:' and '#Rsetx' do not.
        regex.append(")(:.+)?");
        ANCHOR_REGEX = regex.toString();
    }

    private final ChartManager chartManager;
    /**
     * Optional listener that receives the pane's button events only while no link is hovered; if
     * it also handles motion, it is registered for motion directly and is not filtered.
     */
    private final MouseListener mouseListener;
    private final StatusPaneBase pane;
    /**
     * One object serves for every initializer registration, so initialize can detach exactly what
     * assign attached.
     */
    private final Initializer initializer = new Initializer();

    /**
     * Keeps the recognizer created in initialize referenced by this handler.
     */
    private MouseDragGestureRecognizer recognizer;

    /**
     * Object the links belong to; it is prefixed to link descriptions to form chart dataset
     * identifiers and table targets, and is replaced by non-null 'target' property changes from
     * any thread.
     */
    private volatile Object target;
    /**
     * Event of the link currently under the mouse, set on ENTERED and cleared on EXITED; it gates
     * mouse forwarding and drag gestures.
     */
    private HyperlinkEvent link;

    // server version from which tables are always readable
    public static final String ALWAYS_READABLE_TABLE_SERVER_VERSION = "6.3.1";

    /**
     * Schemes accepted case-insensitively by isExternURLLink when they stand before '://'.
     */
    private static final String[] externUrlStarts = new String[] { "http",
            "https", "ftp", "file" };

    /**
     * Defers initialize until the pane sits in a Swing window and is showing; hierarchy, ancestor
     * and component-shown events all funnel into request, and run performs the check later on the
     * event dispatch thread.
     */
    private class Initializer extends ComponentAdapter implements
            AncestorListener, HierarchyListener, Runnable {
        /**
         * requested coalesces a burst of events into one queued run; initialized keeps initialize
         * from running a second time.
         */
        private volatile boolean requested = false;
        private volatile boolean initialized = false;

        /**
         * Returns a root pane only for JWindow, JDialog or JFrame ancestors, and null for any
         * other window or for no window at all, which keeps run waiting for a later event.
         */
        private JRootPane rootPaneFor(JComponent c) {
            Window w = SwingUtilities.getWindowAncestor(c);
            JRootPane result;
            if (w instanceof JWindow) {
                result = ((JWindow) w).getRootPane();
            } else if (w instanceof JDialog) {
                result = ((JDialog) w).getRootPane();
            } else if (w instanceof JFrame) {
                result = ((JFrame) w).getRootPane();
            } else {
                result = null;
            }
            return (result);
        }

        /**
         * Flushes any pending initialization events.
         */
        @SuppressWarnings("deprecation")
        public final void run() {
            // Cleared first, so events that arrive after this point can queue a fresh check if
            // initialization is still pending.
            requested = false;
            JComponent c = pane.getComponent();
            // If the pane is not yet showing or not in a supported window, nothing happens and a
            // later event retries.
            if (!initialized && (rootPaneFor(c) != null) && c.isShowing()) {
                initialized = true;
                initialize();
            }
        }

        /**
         * Makes a request to intialize the handler.
         */
        private void request() {
            // Only the first request since the last run queues this Initializer; three hierarchy
            // events in one burst, for example, produce a single run.
            boolean wasRequested = requested;
            requested = true;
            if (!wasRequested) {
                SwingUtilities.invokeLater(this);
            }
        }

        public void hierarchyChanged(HierarchyEvent event) {
            request();
        }

        public void ancestorAdded(AncestorEvent event) {
            request();
        }

        public void componentShown(ComponentEvent event) {
            request();
        }

        public void ancestorRemoved(AncestorEvent event) {
        }

        public void ancestorMoved(AncestorEvent event) {
        }
    }

    /**
     * Registers for 'target' changes at once, so the target stays current even before initialize
     * runs.
     */
    private LinkHandler(ChartManager chartManager, Object target,
            MouseListener mouseListener, StatusPaneBase pane) {
        this.chartManager = chartManager;
        this.pane = pane;
        this.mouseListener = mouseListener;
        this.target = target;
        pane.addPropertyChangeListener("target", this);
    }

    /**
     * Finishes intialization of the handler.
     */
    private void initialize() {
        // The handler itself becomes the pane's mouse listener so each event can be filtered
        // through isPaneMouseListenerEnabled before reaching the wrapped listener.
        pane.addHyperlinkListener(this);
        if (mouseListener != null) {
            pane.addMouseListener(this);
            if (mouseListener instanceof MouseMotionListener) {
                pane.addMouseMotionListener((MouseMotionListener) mouseListener);
            }
        }
        // 'ancestor' changes let propertyChange detach the listeners once the pane is removed from
        // its parent.
        pane.addPropertyChangeListener("ancestor", this);
        try {
            // Both recognizers permit only ACTION_LINK; when CUtils.isMac holds, the custom
            // recognizer below is used, otherwise the DragSource's default mouse recognizer.
            DragSource dragSource = DragSource.getDefaultDragSource();
            @SuppressWarnings("rawtypes")
            Class clazz = MouseDragGestureRecognizer.class;
            JComponent c = pane.getComponent();
            if (CUtils.isMac) {
                recognizer = new MacMouseDragGestureRecognizer(dragSource, c,
                        DnDConstants.ACTION_LINK, this);
            } else {
                recognizer = (MouseDragGestureRecognizer) dragSource
                        .createDragGestureRecognizer(clazz, c,
                                DnDConstants.ACTION_LINK, this);
            }
        } catch (RuntimeException e) {
            // A failed recognizer setup is logged and the method returns, yet the finally block
            // still detaches the initializer.
            CDebug.warn("LinkHandler",
                    "Could not initialize link drag-and-drop handler.", e);
            return;
        } finally {
            // Runs on success and failure alike, so the initializer stops receiving events and
            // initialization is attempted only once.
            JComponent c = pane.getComponent();
            c.removeComponentListener(initializer);
            c.removeHierarchyListener(initializer);
            c.removeAncestorListener(initializer);
        }
    }

    /**
     * Assigns a link handler to a status pane. The handler finishes its
     * initialization once the pane is showing.
     */
    public static void assign(final ChartManager chartManager,
            final Object target, final MouseListener mouseListener,
            final StatusPaneBase pane) {
        // Off the event dispatch thread the same call is reposted, so the handler and its
        // listeners are always created on that thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> // Do all initialization on EDT.
            assign(chartManager, target, mouseListener, pane));
        } else {
            JComponent c = pane.getComponent();
            LinkHandler instance = new LinkHandler(chartManager, target,
                    mouseListener, pane);
            // Ancestor and hierarchy events catch the pane being added to, or made visible in, a
            // window.
            c.addAncestorListener(instance.initializer);
            c.addHierarchyListener(instance.initializer);
            // Even if the component is already showing when
            // this method returns, it may not have been
            // laid out, yet, so wait until the component is
            // shown again and invoke the intializer which will
            // verify that we are both visible and laid out.
            c.addComponentListener(instance.initializer);
        }
    }

    /**
     * Checks whether this link is internal to this client.
     * 
     * @param url
     *            the string version of the URL
     * 
     * @return true, if this link is internal to this client
     */
    private static boolean isInternalLink(String url) {
        int index = url.lastIndexOf("/#");
        if (index >= 0) { // the url has a default anchor
            // the url may have a port, should not be confused with anchor
            int comaEnd = url.indexOf(':', index);
            int diff = comaEnd - index;
            return (diff >= 4) && (diff <= 8);
        }
        return false;
    }

    /**
     * Checks whether this link is an external link
     * 
     * @param url
     *            the string version of the URL
     * 
     * @return true, if this link is not internal
     */
    private static boolean isExternURLLink(String url) {
        // Internal anchors are excluded first, so a URL carrying one of the client's anchors is
        // never treated as external; null and empty strings are not external either.
        if ((url == null) || url.isEmpty() || isInternalLink(url))
            return false;
        // MM extension , might not start with a protocol string
        // example '=HTTP.HTTP_VERSION;'
        if (url.charAt(0) == '=')
            return true;

        int index = url.indexOf("://");
        if (index <= 0)
            return false;
        String tag = url.substring(0, index);
        for (int i = 0; i < externUrlStarts.length; i++) {
            if (externUrlStarts[i].equalsIgnoreCase(tag))
                return true;
        }
        return false;
    }

    /**
     * Gets the tool tip text for a link.
     * 
     * @param hyperLink
     *            the link description
     * @param editable
     *            whether or not the map is editable
     * @param readable
     *            whether the server's tables are always readable
     * 
     * @return the tool tip text, or null for none
     */
    private static String getTipText(String hyperLink, boolean editable,
            boolean readable) {
        // A null result stands for the default chart tip and an empty one for no tip. The cases
        // are tried in order: action anchors, table links, external URLs, then '#name:value'
        // anchors such as show and hide.
        String result = null;
        if (hyperLink.length() > 0) {
            // <i>name</i>:<i>extra info</i>
            Pattern regex1 = Pattern.compile(ANCHOR_REGEX);

            Matcher m1 = regex1.matcher(hyperLink);
            // Each anchor accepted by ANCHOR_REGEX gets its own tip text from the 'tooltip'
            // resources.
            if (m1.matches()) {
                String action = m1.group(1);
                if (SET_LINK_SPEED_LINK.equals(action)) {
                    result = GUIResources.getText("tooltip",
                            "Set Link Speed");
                } else if (RESET_LINK.equals(action)) {
                    // statistic variable
                    result = GUIResources.getText("tooltip", "Reset statistic");
                } else if (RESET_OUTAGES_LINK.equals(action)) {
                    result = GUIResources.getText("tooltip", "Reset Outages");
                } else if (ALARM_PT_CLEAR_LINK.equals(action)) {
                    result = GUIResources.getText("tooltip",
                            "Clear Alarm Points");
                } else if (ALARM_PT_RESET.equals(action)) {
                    result = GUIResources.getText("tooltip",
                            "Reset Alarm Points");
                } else {
                    result = "";
                }
            } else if (hyperLink.startsWith(TABLE_PREFIX)) {
                // On an editable map the table tip is always shown; otherwise its text depends on
                // whether the server's tables are always readable.
                if (editable) {
                    result = GUIResources.getText("tooltip",
                            "Open table window");
                } else {
                    // message depends on table permisssion
                    if (readable) {
                        result = GUIResources.getText("tooltip",
                                "Open table window");
                    } else {
                        result = GUIResources.getText("tooltip",
                                "Upgrade IM server to support table window here");
                    }
                    editable = true; // keep the tooltip visible
                }
            } else if (isExternURLLink(hyperLink)) {
                result = GUIResources.getText("tooltip",
                        "Open URL in browser");
            } else {
                // Group 2 excludes ':' and backslash, so the split falls at the last colon:
                // '#show:ab' gives action 'show' and the 'Expand' tip, while '#Hide:a:b' gives
                // action 'Hide:a', matches neither word and falls back to the chart tip.
                Pattern regex2 = Pattern
                        .compile("^#(.+):([^:\\\\]+)$");
                Matcher m2 = regex2.matcher(hyperLink);
                if (m2.matches()) {
                    String action = m2.group(1);
                    if ("show".equalsIgnoreCase(action)) {
                        result = GUIResources.getText("tooltip", "Expand");
                    } else if ("hide".equalsIgnoreCase(action)) {
                        result = GUIResources.getText("tooltip", "Collapse");
                    }
                }
            }
        }
        // Null becomes the default chart tip and a blank result becomes null; then any tip is
        // hidden on a non-editable map unless the table branch set editable to true. A plain
        // '#ifIn' link on a read-only map, for example, shows no tooltip.
        if (result == null) {
            result = GUIResources.getText("tooltip",
                    "Click to list existing charts or create a new chart, drag to add to chart");
        } else if (result.trim().length() == 0) {
            result = null;
        }
        if (!editable) {
            result = null; // hide tooltip
        }
        return result;
    }

    /**
     * Keys the action by its NAME value, which is how the popup's ActionMap refers to it.
     */
    private void putActionByName(ActionMap map, Action action) {
        map.put(action.getValue(Action.NAME), action);
    }

    /**
     * False when there is no connection; otherwise true when the server version is at least
     * ALWAYS_READABLE_TABLE_SERVER_VERSION, which lets read-only maps open table links.
     */
    private boolean serverTablesAlwaysReadable() {
        IMConnection connection = chartManager.getConnection();
        return ((connection != null) && connection
                .isServerVersionNewerOrEqualTo(ALWAYS_READABLE_TABLE_SERVER_VERSION));
    }

    /**
     * Called whenever the link state changes.
     * 
     * @param e
     *            hyperlink event
     * 
     * @see javax.swing.event.HyperlinkListener
     */
    public final void hyperlinkUpdate(HyperlinkEvent e) {
        // Editability and table readability are computed for every event type; a map counts as
        // editable only when it exists, is enabled and is editable.
        HyperlinkEvent.EventType type = e.getEventType();
        Map map = chartManager.getMap();
        boolean mapEditable = (map != null) && map.isEnabled()
                && map.isEditable();
        boolean readable = serverTablesAlwaysReadable();
        if (type == HyperlinkEvent.EventType.ENTERED) {
            // Remembered for drag gestures and for withholding mouse events from the wrapped
            // listener while over the link.
            link = e;
            String linkDescription = e.getDescription();
            String tooltipText;
            if (linkDescription != null && !linkDescription.isEmpty()) {
                tooltipText = getTipText(e.getDescription(), mapEditable,
                        readable);
            } else {
                tooltipText = null;
            }
            pane.getComponent().setToolTipText(tooltipText);
        } else if (type == HyperlinkEvent.EventType.EXITED) {
            link = null;
            // Cursor and tooltip are reset whenever the mouse leaves a link.
            pane.getComponent().setCursor(null);
            pane.getComponent().setToolTipText(null);
        } else if (type == HyperlinkEvent.EventType.ACTIVATED) {
            // Catch hyperlink request for external opening BEFORE internal
            // processing, but keep existing internal funcionality.
            URL srcUrl = e.getURL();
            // A URL that resolved and is not one of the client's anchors goes straight to
            // URLHandler; every other activation is handled by its description below.
            if ((srcUrl != null)
                    && !isInternalLink(srcUrl.toExternalForm()))
                URLHandler.getHandler().hyperlinkUpdate(e);
            else {
                String hyperlink = e.getDescription();
                if (hyperlink != null && (pane instanceof IMMLToTablePane)
                        && ImmlToHtmlTableConverter
                                .isMemberProbeHtmlId(hyperlink)) {
                    // clicked on the show ping table id link
                    ((IMMLToTablePane) pane).showHideProbeButton(hyperlink);
                } else if (SET_LINK_SPEED_LINK.equals(hyperlink)) {
                    // The link-speed action runs only on an editable map that is already in edit
                    // mode or whose edit lock the user agrees to take now; the target is passed as
                    // a one-element list.
                    if (mapEditable && (map != null)
                            && (map.isEditing() || getEditLockNow(
                                    e.getSource(), map))) {
                        List<Object> list = new ArrayList<Object>(2);
                        list.add(target);
                        LinkSpeedSetAction
                                .setLinkSpeed(map, list, null);
                    }
                } else if ((hyperlink != null)
                        && hyperlink.matches(ANCHOR_REGEX)) {
                    // clicked reset or reset link.
                    if (mapEditable && (map != null)
                            && (map.isEditing() || getEditLockNow(
                                    e.getSource(), map))) {
                        // Other ANCHOR_REGEX anchors become an AnchorClickEdit on the target,
                        // under the same edit-mode rule.
                        map.fireEdit(new AnchorClickEdit(map, target,
                                hyperlink));
                    }
                } else if ((hyperlink != null)
                        && hyperlink.startsWith(TABLE_PREFIX)) {
                    // Tables open for editable maps, or for read-only maps on servers where tables
                    // are always readable, and only over a connected server link. Target 'T' with
                    // '#table:foo' opens 'T#foo'; a null target gives '#foo'.
                    if (map != null) {
                        if (mapEditable || readable) {
                            IMConnection connection = map.getServer();
                            if ((connection != null)
                                    && connection.isConnected()) {
                                String trgt = (target != null ? target
                                        .toString() : "")
                                        + "#"
                                        + hyperlink.substring(TABLE_PREFIX
                                                .length());
                                TableWindow.showTableWindow(map, connection,
                                        trgt);
                            }
                        }
                    }
                } else if (isExternURLLink(hyperlink))
                    URLHandler.getHandler().hyperlinkUpdate(e);
                else {
                    // Any remaining link is a chart variable. Protocol 1.4 or newer shows a popup
                    // menu; with an older or unknown version a chart is added directly, but only
                    // on an editable map with a connection, otherwise nothing happens.
                    IMConnection connection = chartManager.getConnection();
                    Version protocolVersion = (connection != null ? connection
                            .getProtocolVersion() : null);
                    if ((protocolVersion != null)
                            && (protocolVersion.compareTo("1.4") >= 0)) {
                        if (hyperlink != null) {
                            ActionMap actionMap = new ActionMap();
                            // ChartListAction receives the raw description, while
                            // LinkChartListAction and the bare identifier use it with one leading
                            // '#' removed.
                            String datasetID = hyperlink;
                            if (hyperlink.startsWith("#")) {
                                datasetID = hyperlink.substring(1);
                            }
                            putActionByName(actionMap, new ChartListAction(
                                    chartManager, hyperlink));
                            putActionByName(actionMap, new LinkChartListAction(
                                    chartManager, Collections.singleton(datasetID)));
                            // Only editable maps get a create-chart action in the action map.
                            if (mapEditable) {
                                String dsIdentifier1 = target + hyperlink;
                                String dsIdentifier2 = datasetID;
                                int sIndex = dsIdentifier2.indexOf(':');
                                int index = dsIdentifier2.lastIndexOf('-');
                                int length = dsIdentifier2.length();
                                String dsIdentifier;
                                // link variables use the bare dataset id,
                                // everything else is qualified with the target
                                if (target == null
                                        || (0 < sIndex
                                                && sIndex < index
                                                && index < length - 2
                                                && !isNonDraggableVariable(hyperlink)
                                                && protocolVersion
                                                        .compareTo("2.5") >= 0 && (dsIdentifier2
                                                .charAt(index + 1) == 'L'))) {
                                    dsIdentifier = dsIdentifier2;
                                } else {
                                    dsIdentifier = dsIdentifier1;
                                }
                                putActionByName(actionMap,
                                        new CreateChartAction(chartManager,
                                                dsIdentifier));
                            }
                            // The menu layout comes from the 'chart_menu' resource bundle and is
                            // resolved against this action map.
                            JPopupMenu popupMenu = new MenuBuilder(actionMap,
                                    "chart_menu", "com/dalteren/resource/menu",
                                    "com/dalteren/resource/menu_default")
                                    .getJPopupMenu();
                            // The menu is shown at the pointer only if it has items and the
                            // pointer is still over the pane, since getMousePosition returns null
                            // otherwise.
                            if (popupMenu.getComponentCount() > 0) {
                                Point mouseLocation = pane
                                        .getComponent().getMousePosition();
                                if (mouseLocation != null) {
                                    popupMenu.show(pane.getComponent(),
                                            mouseLocation.x, mouseLocation.y);
                                }
                            }
                        }
                    } else if (mapEditable && (connection != null)) {
                        // On the older protocol the chart is created straight from target plus
                        // description, with no menu.
                        chartManager.addChart(target + hyperlink);
                    }
                }
            }
        }
    }

    /**
     * Forwarding needs a wrapped listener and no hovered link, so presses and clicks on a link are
     * not passed to the wrapped listener.
     */
    private boolean isPaneMouseListenerEnabled() {
        boolean result;
        if (mouseListener == null) {
            result = false;
        } else {
            result = (link == null);
        }
        return (result);
    }

    /**
     * This method is called when a mouse press occurs.
     */
    public final void mousePressed(MouseEvent e) {
        // Each forwarding method below applies the same gate before delegating to the wrapped
        // listener.
        if (isPaneMouseListenerEnabled()) {
            mouseListener.mousePressed(e);
        }
    }

    /**
     * This method is called when a mouse release occurs.
     */
    public final void mouseReleased(MouseEvent e) {
        if (isPaneMouseListenerEnabled()) {
            mouseListener.mouseReleased(e);
        }
    }

    /**
     * This method is called when a mouse clicked occurs.
     */
    public final void mouseClicked(MouseEvent e) {
        if (isPaneMouseListenerEnabled()) {
            mouseListener.mouseClicked(e);
        }
    }

    /**
     * This method is called when a mouse entered occurs.
     */
    public final void mouseEntered(MouseEvent e) {
        if (isPaneMouseListenerEnabled()) {
            mouseListener.mouseEntered(e);
        }
    }

    /**
     * This method is called when a mouse exited occurs.
     */
    public final void mouseExited(MouseEvent e) {
        if (isPaneMouseListenerEnabled()) {
            mouseListener.mouseExited(e);
        }
    }

    /**
     * Removes the listeners once the pane loses its ancestor and tracks
     * changes of the target.
     * 
     * @param event
     *            the property change event
     */
    public final void propertyChange(PropertyChangeEvent event) {
        // When the pane loses its ancestor, the mouse, motion and property listeners are detached,
        // after which target changes are no longer tracked.
        if (("ancestor".equalsIgnoreCase(event.getPropertyName()))
                && (event.getNewValue() == null)) {
            pane.getComponent().removeMouseListener(this);
            if (mouseListener instanceof MouseMotionListener) {
                pane.getComponent().removeMouseMotionListener(
                        (MouseMotionListener) mouseListener);
            }
            pane.removePropertyChangeListener("ancestor", this);
            pane.removePropertyChangeListener("target", this);
        } else if (("target".equalsIgnoreCase(event.getPropertyName()))
                && (event.getNewValue() != null)) {
            // Null targets are ignored, so the previous target is kept.
            target = event.getNewValue();
        }
    }

    /**
     * Prefers the resolved URL text and falls back to the raw description when no URL could be
     * formed.
     */
    private String eventToVariable(HyperlinkEvent event) {
        URL url = event.getURL();
        return (url != null ? url.toString() : event.getDescription());
    }

    /**
     * Expects a non-empty string. The text before the first ':' must equal one of the five action
     * anchors: '#Rset:x' yields '#Rset' and cannot be dragged, while 'Rset' lacks the '#' and can.
     */
    private boolean isNonDraggableVariable(String variable) {
        boolean result = false;
        if (variable.charAt(0) == '#') {
            int i = variable.indexOf(':');
            String prefix = (i >= 0 ? variable.substring(0, i) : variable);
            String[] prefixes = new String[] {
                    SET_LINK_SPEED_LINK,
                    RESET_LINK,
                    RESET_OUTAGES_LINK,
                    ALARM_PT_CLEAR_LINK,
                    ALARM_PT_RESET
            };
            for (String p : prefixes) {
                if (p.equals(prefix)) {
                    result = true;
                    break;
                }
            }
        }
        return (result);
    }

    /**
     * Compares the five characters after '#' ignoring case, so '#Show:x' and '#hide:' match while
     * '#hides' does not; the string must be non-empty.
     */
    private boolean isHideOrShow(String variable) {
        boolean result = false;
        if (variable.charAt(0) == '#') {
            final boolean ignoreCase = true;
            result = variable.regionMatches(ignoreCase, 1, "hide:", 0,
                    "hide".length() + 1)
                    || variable.regionMatches(ignoreCase, 1, "show:", 0,
                            "show".length() + 1);
        }
        return (result);
    }

    /**
     * Drags only while a link is hovered and neither the middle nor the right button is down; a
     * missing trigger event counts as a plain drag.
     */
    public final void dragGestureRecognized(DragGestureEvent e) {
        Transferable transferable = null;
        InputEvent inputEvent = e.getTriggerEvent();
        boolean dragging = (link != null)
                && ((inputEvent == null) || ((inputEvent.getModifiersEx() & (InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK)) == 0));
        if (dragging) {
            dragging = false;
            // Action anchors and show/hide anchors cannot be dragged, and neither can an empty
            // variable.
            String variable = eventToVariable(link);
            if ((variable != null) && !variable.isEmpty()) {
                dragging = !isNonDraggableVariable(variable)
                        && !isHideOrShow(variable);
            }
        }
        if (dragging) {
            // The map ID travels in the flavor's MIME parameters.
            transferable = createTransferable(chartManager.getMapID(),
                    link);
        }
        if (transferable != null) {
            Image dragImage = null;
            Point hotspot = null;
            // Without drag-image support the drag starts with no image and no hotspot.
            if (DragSource.isDragImageSupported()) {
                Component c = e.getComponent();
                if (c instanceof IMMLPane) {
                    IMMLPane pane = (IMMLPane) c;
                    Point loc = e.getDragOrigin();
                    Rectangle bounds = pane.getLinkBounds(loc.x, loc.y);
                    if (bounds != null) {
                        // The image is sized to the link bounds and first cleared to fully
                        // transparent with SRC, so it starts with no stray pixels; the pane is
                        // then painted over it at half opacity with SRC_OVER.
                        dragImage = pane
                                .getGraphicsConfiguration()
                                .createCompatibleImage(
                                        bounds.width,
                                        bounds.height,
                                        Transparency.TRANSLUCENT);
                        Graphics g = dragImage.getGraphics();
                        Color transparent = new Color(255, 255, 255, 0);
                        Graphics2D g2 = (Graphics2D) g;
                        final float alpha = 0;
                        g2.setComposite(AlphaComposite.getInstance(
                                AlphaComposite.SRC, alpha));
                        g.setColor(transparent);
                        g.fillRect(0, 0, bounds.width, bounds.height);
                        g2.setComposite(AlphaComposite.getInstance(
                                AlphaComposite.SRC_OVER, 0.5f));
                        // Translating by the bounds origin puts the link's top-left at the image's
                        // 0,0, and the clip limits painting to the link; the rectangle drawn
                        // afterwards outlines it in black.
                        g.translate(-bounds.x, -bounds.y);
                        g.clipRect(bounds.x, bounds.y, bounds.width,
                                bounds.height);
                        pane.paint(g);
                        g.setColor(Color.black);
                        g.drawRect(bounds.x, bounds.y, bounds.width - 1,
                                bounds.height - 1);
                        g.dispose();
                        // The hotspot is the offset from the drag origin to the link's corner:
                        // bounds at (10,20) and origin (15,23) give (-5,-3). An origin outside the
                        // bounds gives (-4,-4) for links at least 4 pixels each way. When
                        // CUtils.is1_7 holds, both signs are flipped.
                        hotspot = new Point(loc);
                        if (bounds.contains(hotspot)) {
                            hotspot.x = bounds.x - hotspot.x;
                            hotspot.y = bounds.y - hotspot.y;
                        } else {
                            hotspot.x = -Math.min(bounds.width, 4);
                            hotspot.y = -Math.min(bounds.height, 4);
                        }
                        if (CUtils.is1_7) {
                            hotspot.x = -hotspot.x;
                            hotspot.y = -hotspot.y;
                        }
                    }
                }
            }
            try {
                // No drag cursor is passed, so DragSource chooses one; an invalid DnD state is
                // only logged.
                e.getDragSource().startDrag(e, null, dragImage, hotspot,
                        transferable, null);
            } catch (InvalidDnDOperationException err) {
                CDebug.printStackTrace(err);
            }
        } else {
            // With no drag, the cursor is cleared so the component inherits its parent's cursor.
            e.getComponent().setCursor(null);
        }
    }

    /**
     * A hyperlink event becomes target plus its variable, so target 'T' with '#ifIn' gives
     * 'T#ifIn'; any other object passes through. The result is wrapped as a one-entry map with a
     * null key and a one-element list.
     */
    private Transferable createTransferable(Object context, Object hyperlink) {
        if (hyperlink instanceof HyperlinkEvent) {
            String variable = eventToVariable((HyperlinkEvent) hyperlink);
            hyperlink = target + variable;
        }
        return (createChartVariableTransferable(context,
                Collections.singletonMap(null, Collections
                        .singletonList(hyperlink))));
    }

    /**
     * Builds a ChartVariable from a ready-made map, so callers can offer several dataset lists
     * grouped by key.
     */
    public static Transferable createChartVariableTransferable(Object mapContext, java.util.Map<Object,List<Object>> map) {
        return (new ChartVariable(mapContext, map));
    }

    /**
     * Asks the user in a modal dialog whether to start editing. A map that is not editable gets
     * error feedback and false, without a dialog. The dialog's owner is found from the source
     * component, or from the map when the source is not a Component.
     */
    private static boolean getEditLockNow(Object source, Map map) {
        Component c = (source instanceof Component ? ((Component) source)
                : map);
        if (!map.isEditable()) {
            CDebug.provideErrorFeedback(c);
            return (false);
        }
        Window win = SwingUtilities.windowForComponent(c);
        Dialog dialog;
        Frame frame;
        // A Dialog window owns the prompt directly; otherwise a Frame is used, taken from the
        // window or found through JOptionPane.
        if (win instanceof Dialog) {
            dialog = (Dialog) win;
            frame = null;
        } else {
            dialog = null;
            frame = (win instanceof Frame ? (Frame) win : JOptionPane
                    .getFrameForComponent(win));
        }
        String reason = GUIResources.getText("errors",
                "This action requires that ''{0}'' be editable.");
        Object cancelButton = GUIResources
                .getText("button", "Cancel");
        Object editButton = GUIResources.getText("button", "Edit");
        // Buttons are Cancel then Edit when CUtils.isMac holds, and Edit then Cancel otherwise,
        // with Cancel as the default, so Edit is at index 1 or 0 respectively.
        int response = OptionDialogFactory.getOptionNow(
                (dialog != null ? dialog : frame),
                GUIResources.getText("errors",
                        "Would you like to edit the map?"),
                MessageFormat.format(reason, map.getName()), null, -1,
                2,
                (CUtils.isMac ? new Object[] { cancelButton, editButton }
                        : new Object[] { editButton, cancelButton }),
                cancelButton, CGenericDialog.DOCUMENT_MODAL, true);
        // Any other response returns false without taking the edit lock.
        boolean getEditLock = (response == (CUtils.isMac ? 1 : 0));
        if (getEditLock) {
            ((EditableMap) map).acquireEditLock();
        }
        return (getEditLock);
    }

    /**
     * Transferable object which stores all of the available type info for a
     * set of datasets.
     */
    public static final class ChartVariable implements Transferable {
        /**
         * Carries dataset lists grouped by key as transfer data, in a link flavor whose MIME type
         * also names the map, and as text.
         */
        private static final String LINK_FLAVOR_MIME_TYPE = "application/x-dalteren-chart-dataset-id"
                + "; class=java.lang.Object";
        public static final DataFlavor LINK_FLAVOR = new DataFlavor(
                LINK_FLAVOR_MIME_TYPE, "Strip Chart Variables");
        private final DataFlavor[] flavors = new DataFlavor[2];
        private final DataFlavor linkFlavor;
        private final java.util.Map<Object,List<Object>> datasetMap;

        /**
         * The flavor built here appends the map parameter, so map ID 'M' gives the base type
         * followed by '; map=M'; plain text is listed as the second flavor.
         */
        ChartVariable(Object mapID, java.util.Map<Object,List<Object>> map) {
            datasetMap = map;
            StringBuilder mimeType = new StringBuilder(128);
            mimeType.append(LINK_FLAVOR_MIME_TYPE).append("; map=")
                    .append(mapID);
            this.flavors[0] = linkFlavor = new DataFlavor(
                    mimeType.toString(), "Strip Chart Variables");
            this.flavors[1] = DataFlavor.stringFlavor;
        }

        /**
         * Returns whether the specified data flavor is supported for this
         * object.
         * 
         * @param df
         *            the requested flavor for the data
         * 
         */
        public boolean isDataFlavorSupported(DataFlavor df) {
            // Only the map-specific link flavor is reported as supported.
            return (df.equals(linkFlavor));
        }

        /**
         * Returns the Transferable's data.
         * 
         * @param df
         *            the requested flavor for the data
         */
        public Object getTransferData(DataFlavor df)
                throws UnsupportedFlavorException, IOException {
            // The link flavor returns the map itself; text returns the string form of its lists,
            // such as '[[T#ifIn]]' for one variable.
            if (df.equals(linkFlavor)) {
                return (datasetMap);
            } else if (df.equals(DataFlavor.stringFlavor)) {
                return (datasetMap == null ? null : datasetMap.values()
                        .toString());
            } else {
                throw new UnsupportedFlavorException(df);
            }
        }

        /**
         * Returns an array of flavors in which this Transferable can provide
         * the data.
         */
        public DataFlavor[] getTransferDataFlavors() {
            return (flavors);
        }
    }

    /**
     * Adds a chart for a single dataset identifier when the 'create-chart' action is chosen.
     */
    private static class CreateChartAction extends AbstractAction {
        private final ChartManager chartManager;
        private final Object datasetID;

        private CreateChartAction(ChartManager chartMgr, Object dataset) {
            super("create-chart");
            chartManager = chartMgr;
            datasetID = dataset;
        }

        public final void actionPerformed(ActionEvent e) {
            chartManager.addChart(datasetID);
        }
    }

    /**
     * Names the 'chart_menu' entry and fills it with one checkbox item per chart that already
     * holds the dataset, sorted in ChartListEntry order.
     */
    private static class ChartListAction extends AbstractAction implements
            GenericMenuPopulator {
        private final ChartManager chartManager;
        private final Object datasetID;

        private ChartListAction(ChartManager chartMgr, Object dataset) {
            super("chart_menu");
            chartManager = chartMgr;
            datasetID = dataset;
        }

        @SuppressWarnings({ "deprecation" })
        public final void actionPerformed(ActionEvent e) {
            // The action command is passed to setVisible as the chart to show; without a chart
            // manager the toolkit beeps instead.
            if (chartManager != null) {
                chartManager.setVisible(e.getActionCommand(), true);
            } else {
                Toolkit tk = Toolkit.getDefaultToolkit();
                tk.beep();
            }
        }

        public final void initMenu(GenericMenu menu,
                GenericMenuFactory menuFactory) {
            Set<ChartListEntry> selectedCharts = chartManager
                    .getChartsWithDatasets(datasetID);
            List<ChartListEntry> sortedCharts = new ArrayList<ChartListEntry>(
                    selectedCharts.size());
            sortedCharts.addAll(selectedCharts);
            Collections.sort(sortedCharts);
            for (ChartListEntry entry : sortedCharts) {
                Action action = new ShowChartAction(chartManager, entry);
                GenericCheckboxMenuItem item = menuFactory
                        .createCheckboxMenuItem();
                item.setAction(action);
                item.setLabel(getName(entry));
                menu.add(item);
            }
        }

        /**
         * Null or blank names fall back to GenericListMenu.EMPTY_NAME, so no item gets an empty
         * label.
         */
        private static String getName(ListEntry entry) {
            String name = entry.getName();
            if ((name == null) || (name.trim().length() == 0)) {
                name = GenericListMenu.EMPTY_NAME;
            }
            return (name);
        }
    }

    /**
     * Fires a drag gesture once the pointer moves far enough from the press, and keeps a pending
     * gesture when the pointer leaves the component and re-enters within 4 screen pixels of where
     * it left.
     */
    private static final class MacMouseDragGestureRecognizer
            extends
                MouseDragGestureRecognizer {

        private static final int fMotionThreshold;

        static {
            // The threshold comes from the desktop property; when the property is absent or not an
            // Integer, the cast or unboxing throws and 3 is used.
            final int kDefaultMotionThreshold = 3;
            int value;
            try {
                value = ((Integer) Toolkit.getDefaultToolkit()
                        .getDesktopProperty("DnD.gestureMotionThreshold"))
                        .intValue();
            } catch (final Exception e) {
                value = kDefaultMotionThreshold;
            }
            fMotionThreshold = value;
        }

        /**
         * Screen point where the pointer left with a gesture pending; cleared on every re-entry.
         */
        private Point spuriousLocation = null;

        /**
         * Constructs a {@code MacMouseDragGestureRecognizer}.
         *
         * @param ds
         *            The {@code DragSource} for the {@code Transferable} objects
         *            which may be dragged
         * @param c
         *            The {@code Component} to observe
         * @param act
         *            The actions permitted for the gesture
         * @param dgl
         *            The listener for drag gesture events from this recognizer
         */
        private MacMouseDragGestureRecognizer(final DragSource ds,
                final Component c,
                final int act,
                final DragGestureListener dgl) {
            super(ds, c, act, dgl);
        }

        /**
         * Return the <code>DnDConstants.ACTION_MOVE</code>,
         * <code>DnDConstants.ACTION_COPY</code> or
         * <code>DnDConstants.ACTION_LINK</code> operation
         * based on the modifiers specified.
         *
         * @param modifiers a bitmask of the modifiers
         * @param supportedActions the permissible source actions
         * @return the action based on the modifiers or
         *         <code>DnDConstants.ACTION_NONE</code>
         */
        private static int convertModifiersToDropActionJDK8(
            final int modifiers, final int supportedActions) {

            // Shift alone asks for MOVE, Ctrl alone for COPY and both for LINK; otherwise the
            // first supported of MOVE, COPY and LINK. Masking by the supported actions means that
            // with only ACTION_LINK a plain drag or Shift+Ctrl gives LINK, while Shift or Ctrl
            // alone gives NONE.
            final int MASK = (InputEvent.SHIFT_DOWN_MASK |
                InputEvent.CTRL_DOWN_MASK);

            int dropAction;
            switch (modifiers & MASK) {
                case InputEvent.SHIFT_DOWN_MASK:
                    dropAction = DnDConstants.ACTION_MOVE;
                    break;
                case InputEvent.CTRL_DOWN_MASK:
                    dropAction = DnDConstants.ACTION_COPY;
                    break;
                case MASK:
                    dropAction = DnDConstants.ACTION_LINK;
                    break;
                default:  // if modifiers are neither SHIFT nor CTRL (or no modifiers)
                    //  use the default recommended action based on supported actions
                    if ((supportedActions & DnDConstants.ACTION_MOVE) != 0) {
                        dropAction = DnDConstants.ACTION_MOVE;
                    } else if ((supportedActions & DnDConstants.ACTION_COPY) != 0) {
                        dropAction = DnDConstants.ACTION_COPY;
                    } else if ((supportedActions & DnDConstants.ACTION_LINK) != 0) {
                        dropAction = DnDConstants.ACTION_LINK;
                    } else {
                        dropAction = DnDConstants.ACTION_NONE;
                    }
            }

            return (dropAction & supportedActions);
        }

        /**
         * Calculates the drag action from the event's modifiers and the
         * supported source actions.
         *
         * @param e  the event for which to calculate the drag operation
         * @return <code>int</code> representing the drag action type
         */
        private int mapDragOperationFromModifiers(final MouseEvent e) {
            // Uses the extended modifiers of the current event, so changing keys mid-drag can turn
            // the action to NONE.
            final int modifiers = e.getModifiersEx();
            final int dropAction = convertModifiersToDropActionJDK8(
                modifiers, getSourceActions());
            return dropAction;
        }

        @Override
        protected final void registerListeners() {
            // Observes both button and motion events on the component; unregisterListeners removes
            // the same pair.
            component.addMouseListener(this);
            component.addMouseMotionListener(this);
        }

        /**
         * unregister this DragGestureRecognizer's Listeners with the Component
         */
        @Override
        protected final void unregisterListeners() {
            component.removeMouseListener(this);
            component.removeMouseMotionListener(this);
        }

        private boolean isGesturePending() {
            // A gesture is pending while the inherited event list holds at least the press that
            // started it.
            return !events.isEmpty();
        }

        /**
         * Invoked when the mouse has been clicked on a component.
         */
        public final void mouseClicked(final MouseEvent e) {
        }

        /**
         * Invoked when a mouse button has been pressed on a component.
         */
        public final void mousePressed(final MouseEvent e) {
            // Each press starts a fresh gesture, recorded only when its modifiers map to an
            // allowed action.
            events.clear();

            if (mapDragOperationFromModifiers(e) != DnDConstants.ACTION_NONE) {
                appendEvent(e);
            }
        }

        /**
         * Invoked when a mouse button has been released on a component.
         */
        public final void mouseReleased(final MouseEvent e) {
            // Release ends any pending gesture without firing.
            events.clear();
        }

        private boolean atSpuriousLocation(final Point eventLocation) {
            // A point within 4 screen pixels of the recorded exit point counts as the same spot.
            return spuriousLocation != null
                    && spuriousLocation.distance(eventLocation) < 4.0;
        }

        /**
         * Invoked when the mouse enters a component.
         */
        public final void mouseEntered(final MouseEvent e) {
            // On re-entry a pending gesture survives only if its action is still allowed and the
            // pointer returns near where it left; the exit point is cleared either way.
            if (isGesturePending()) {
                final int dragAction = mapDragOperationFromModifiers(e);
                if (dragAction == DnDConstants.ACTION_NONE
                        || !atSpuriousLocation(
                                new Point(e.getXOnScreen(), e.getYOnScreen()))) {
                    events.clear();
                }
            }
            spuriousLocation = null;
        }

        /**
         * Invoked when the mouse exits a component.
         */
        public final void mouseExited(final MouseEvent e) {
            // Leaving with an allowed action records the exit point instead of dropping the
            // gesture.
            if (isGesturePending()) {
                final int dragAction = mapDragOperationFromModifiers(e);
                if (dragAction == DnDConstants.ACTION_NONE) {
                    events.clear();
                } else {
                    spuriousLocation = new Point(e.getXOnScreen(),
                            e.getYOnScreen());
                }
            }
        }

        /**
         * Invoked when a mouse anchored over the source component is dragged.
         */
        public final void mouseDragged(final MouseEvent e) {
            // Moves below the threshold on both axes are buffered; once either axis reaches it,
            // the gesture fires from the press point. With threshold 3 and a press at (10,10), a
            // move to (12,11) is appended and one to (13,10) fires.
            if (isGesturePending()) {
                final int dop = mapDragOperationFromModifiers(e);
                if (dop == DnDConstants.ACTION_NONE) {
                    // Do not append the event if the drag action is NONE
                    return;
                }

                final MouseEvent trigger = (MouseEvent) events.get(0);
                final Point origin = trigger.getPoint();
                final Point current = e.getPoint();

                final int dx = Math.abs(origin.x - current.x);
                final int dy = Math.abs(origin.y - current.y);

                if (dx < fMotionThreshold && dy < fMotionThreshold) {
                    appendEvent(e);
                } else {
                    fireDragGestureRecognized(dop, ((MouseEvent) getTriggerEvent()).getPoint());
                }
            }
        }

        /**
         * Invoked when the mouse is moved with no buttons down.
         */
        public final void mouseMoved(final MouseEvent e) {
        }
    }
}
