package com.dalteren.intermapper;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.GenericMenuPopulator;
import com.dalteren.gui.swing.AutoscrollViewport;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.CGenericPanel;
import com.dalteren.gui.swing.DualParentActionMap;
import com.dalteren.gui.swing.JTableList;
import com.dalteren.intermapper.action.DatasetDataRetentionSetAction;
import com.dalteren.intermapper.graph.graph2d.GraphScrollPaneUI;
import com.dalteren.intermapper.graph.graph2d.GraphViewport;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DetectionMapNotifierTable;
import com.dalteren.intermapper.vertexlist.DeviceListEntry;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.util.Percent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public final class CIMDocPanel extends DeviceListPane implements ItemListener, KaliEventListener,
        PropertyChangeListener, ActionListener {

    private final KaliUndoManager mUndoManager = new KaliUndoManager();

    public Object getID() {
        return (mapID);
    }

    /** Registry of CIMDocPanel instances in this JRE, keyed by map ID. */
    private static final java.util.Map<String, CIMDocPanel> docPaneInstMap = new HashMap<>();

    /**
     * Returns null for an unknown ID. Keys are mapID.toString(), so callers must pass the same
     * string form.
     */
    public static synchronized CIMDocPanel getDocInst(String mapId) {
        if (docPaneInstMap.containsKey(mapId)) {
            return docPaneInstMap.get(mapId);
        }
        return null;
    }

    private final ZoomListComboBox zoomList = new ZoomListComboBox(new ZoomListComboBoxModel(ZOOM_LEVELS));
    private final PollListComboBox pollList = new PollListComboBox(PollInterval.POLL_INTERVALS);
    private final JPanel contentPane = new CGenericPanel(null);

    protected final JViewport graphViewport = new GraphViewport();
    protected final JViewport chartViewport = new JViewport();

    private final StatusDecorator statusDecorator = new StatusDecorator(this);

    private final InfoWindowFactory infoWindows;

    private final InterfaceListWindowFactory interfaceWindows;

    private final ChartListPane chartListPane;

    private ListSummaryLabeller chartsTotalListener = null;

    /**
     * Re-fires Boolean property changes of this panel on the current map. It does nothing while no
     * map is set.
     */
    private class MapBooleanPropertyPassthrough implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            Map map = getMap();
            if (map != null) {
                Object oldValue = evt.getOldValue();
                Object newValue = evt.getNewValue();
                // Passes the change on only when both values are null or Boolean, with null
                // treated as false. For example, old null and new TRUE is re-fired on the map as
                // false to true. Non-Boolean values are dropped.
                if ((oldValue == null || oldValue instanceof Boolean) && (newValue == null || newValue instanceof Boolean)) {
                    boolean oldBool = (oldValue != null && ((Boolean) oldValue).booleanValue());
                    boolean newBool = (newValue != null && ((Boolean) newValue).booleanValue());
                    map.firePropertyChange(evt.getPropertyName(), oldBool, newBool);
                }
            }
        }
    }

    /**
     * Rebuilds the switches view when "switchesEnabled" changes, but only if that view is
     * currently shown.
     */
    private static class SwitchesPaneRefresher implements PropertyChangeListener {
        private final CIMDocPanel pane;

        SwitchesPaneRefresher(CIMDocPanel dlp) {
            super();
            pane = dlp;
        }

        public void propertyChange(PropertyChangeEvent evt) {
            if (pane.isSwitchesView()) {
                pane.showSwitchesView();
            }
        }
    }

    /**
     * A test supplied to the poll list; see the use at the poll interval setup.
     */
    private interface Conditional {
        boolean evaluate();
    }

    private static class Zoom100Action extends ZoomAction {
        public static final String ACTION_NAME = "zoom-actual";

        Zoom100Action(CIMDocPanel pane, JComboBox choice) {
            super(ACTION_NAME, pane, choice);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The request is ignored while the zoom choice is disabled.
            if (zoomChoice.isEnabled()) {
                zoomChoice.setSelectedItem(Percent.ONE_HUNDRED);
            }
        }

        @Override
        protected boolean isEnabledForScale(float scale) {
            // Enabled only for a positive scale that is at least 0.02 away from
            // Percent.ONE_HUNDRED. Tiny float drift therefore does not enable "actual size", and a
            // zero or negative scale disables it.
            return (scale > 0.0f && Math.abs(scale - Percent.ONE_HUNDRED.floatValue()) >= 0.02);
        }
    }

    protected CIMDocPanel(Object mapID, IMConnection conn) {
        super(conn, mapID);

        // A null map ID is never registered, so getDocInst cannot find such a panel.
        if (mapID != null) {
            docPaneInstMap.put(mapID.toString(), this);
        }

        infoWindows = InfoWindowFactory.createInstance(this);
        interfaceWindows = InterfaceListWindowFactory.createInstance(this);

        // Detection maps get no chart list pane and no chart total label. Both branches must
        // assign chartListPane because it is final.
        if (!isForDetectionMap) {
            chartListPane = new ChartListPane(getDatasetView().getTreeTableModel());

            datasetPane.setMapID(this.getID());

            if (this.chartsTotalListener == null) {
                this.chartsTotalListener = createChartTotalLabeller();
            }

            if (this.chartsTotalListener != null) {
                chartsTotalListener.setBackground(getBackground());
                chartsTotalListener.setHorizontalAlignment(SwingConstants.LEADING);
                chartsTotalListener.setVerticalAlignment(SwingConstants.CENTER);
                chartsTotalListener.setMinimumSize(new Dimension(0, chartsTotalListener.getPreferredSize().height));
            }

            if (chartViewport != null) {
                chartViewport.setView(chartListPane.getListTreeTable());
            }
        } else {
            chartListPane = null;

            chartsTotalListener = null;
        } // END if (! isForDetectionMap)

        contentPane.setLayout(new BorderLayout(0, 0));

        contentPane.add(scrollPane, BorderLayout.CENTER);

        // Index 1 places the content pane after the first child already added to this panel.
        add(contentPane, BorderLayout.CENTER, 1);

        // One row more than the item count lets the whole zoom list show without a scroll bar.
        zoomList.setMaximumRowCount(zoomList.getItemCount() + 1);
        zoomList.setSelectedItem(Percent.ONE_HUNDRED);
        Font labelFont = totalListener.getFont();

        if (chartsTotalListener != null) {
            chartsTotalListener.setFont(labelFont);
        }

        // Only an editable zoom list has a text editor to size. Five columns keep the field
        // narrow.
        if (zoomList.isEditable()) {
            Component comp = zoomList.getEditor().getEditorComponent();
            if (comp instanceof JTextField) {
                ((JTextField) comp).setColumns(5);
            }
        }
        Font f = zoomList.getFont();
        // The combo font is reduced to the label font only when it is larger, and never when
        // CUtils.isMac_10_5 is set.
        if (f.getSize() > labelFont.getSize() && !CUtils.isMac_10_5) {
            zoomList.setFont(labelFont);
        }
        zoomList.setUseSeparator(true);

        //-------------------------------------------
        // Set up the scroll pane
        //-------------------------------------------
        scrollPane.setUI(new GraphScrollPaneUI());

        Container controlPane;

        Component zoomListContainer;
        // An editable zoom list is wrapped before being placed in the scroll area; a non-editable
        // one is placed directly.
        if (zoomList.isEditable()) {
            zoomListContainer = new ZoomListContainer(zoomList);
        } else {
            zoomListContainer = zoomList;
        }

        scrollPane.setScrollArea("SCROLL_AREA_RIGHT", zoomListContainer);

        // The left scroll area may already hold components. In that case a 2px gap is inserted
        // before them and a 10px gap after them before the poll controls are appended. Otherwise a
        // new box starts with a 2px gap.
        controlPane = (Container) scrollPane.getScrollArea("SCROLL_AREA_LEFT");
        if (controlPane == null) {
            controlPane = new Box(BoxLayout.LINE_AXIS);
            scrollPane.setScrollArea("SCROLL_AREA_LEFT", controlPane);
            controlPane.add(new Box.Filler(new Dimension(0, 0), new Dimension(2, 0), new Dimension(2, 0)));
        } else {
            controlPane.add(new Box.Filler(new Dimension(0, 0), new Dimension(2, 0), new Dimension(2, 0)), 0);
            controlPane.add(new Box.Filler(new Dimension(0, 0), new Dimension(10, 0), new Dimension(10, 0)));
        }

        JLabel label = new JLabel(GUIResources.getText("label", "Poll Interval:"));
        label.setLabelFor(pollList);
        // A zero minimum lets the label shrink. Capping the maximum at the preferred size stops
        // BoxLayout from stretching it.
        label.setMinimumSize(new Dimension(0, 0));
        label.setMaximumSize(label.getPreferredSize());
        controlPane.add(label);
        controlPane.add(new Box.Filler(new Dimension(0, 0), new Dimension(2, 0), new Dimension(2, 0)));

        // The poll list starts disabled. Its conditional allows it only while a map exists and is
        // being edited.
        pollList.setEnabled(false);
        pollList.setEditable(false);

        pollList.setConditional(new Conditional() {
            @Override
            public boolean evaluate() {
                Map map = getMap();
                return (map != null && map.isEditing());
            }
        });

        Component comp = pollList.getEditor().getEditorComponent();
        if (comp instanceof JTextField) {
            JTextField editor = (JTextField) comp;
            editor.setColumns(5);
        }
        f = pollList.getFont();
        if (f.getSize() > labelFont.getSize() && !CUtils.isMac_10_5) {
            pollList.setFont(labelFont);
        }
        pollList.setUseSeparator(true);
        label.setFont(labelFont);
        controlPane.add(pollList);

        scrollPane.getHorizontalScrollBar().setUnitIncrement(10);
        scrollPane.getVerticalScrollBar().setUnitIncrement(10);

        // Swing components are built above, so this constructor must run on the event dispatch
        // thread.
        CDebug.ASSERT("CIMDocPanel", SwingUtilities.isEventDispatchThread(), "Created CIMDocPanel outside of the GUI EDT.");

        showIconView();

        // Tab and Shift-Tab are delivered as key events instead of moving focus, matching the
        // removal of those keys from the chart table.
        setFocusTraversalKeysEnabled(false);

        devicelist.setContextMenuResourceFiles(new String[] { "com/dalteren/resource/vertexmenu", "com/dalteren/resource/menu", "com/dalteren/resource/menu_default" });

        devicelist.setContextMenuResourcePrefix("vertex_listview");

        if (notifierlist_device != null) {
            notifierlist_device.setContextMenuResourceFiles(new String[] { "com/dalteren/resource/vertexmenu", "com/dalteren/resource/menu", "com/dalteren/resource/menu_default" });
            if (notifierlist_device instanceof DetectionMapNotifierTable) {
                final DetectionMapNotifierTable detectTable = (DetectionMapNotifierTable) notifierlist_device;
                // Detection-map notifier tables use their own menu prefix and install
                // panel-specific actions.
                notifierlist_device.setContextMenuResourcePrefix("vertex_listview_ndd");
                detectTable.installLocalActions(this);
            } else {
                notifierlist_device.setContextMenuResourcePrefix("vertex_listview");
            }
        }

        if (notifierlist_link != null) {
            notifierlist_link.setContextMenuResourceFiles(new String[] { "com/dalteren/resource/edgemenu", "com/dalteren/resource/menu", "com/dalteren/resource/menu_default" });
            notifierlist_link.setContextMenuResourcePrefix("interfaces_notify");
            notifierlist_link.installLocalActions(this);
        }

        ActionMap dataTypeActions = null;

        if (datasetPane != null) {
            JTableList list = datasetPane.getFilterTree();
            list.setContextMenuResourceFiles(new String[] { "com/dalteren/resource/vertexmenu", "com/dalteren/resource/menu", "com/dalteren/resource/menu_default" });
            list.setContextMenuResourcePrefix("vertex_listview");

            list = datasetPane.getTable();
            list.setContextMenuResourceFiles(new String[] { "com/dalteren/resource/datatypeviewmenu", "com/dalteren/resource/listmenu", "com/dalteren/resource/menu", "com/dalteren/resource/menu_default" });
            list.setContextMenuResourcePrefix("chartablelist");

            // Kept so the dataset actions below go into the dataset table's map.
            dataTypeActions = list.getActionMap();
        }

        ActionMap actionMap = getActionMap();
        Action action;

        // Undo actions are bound in the panel's map, so child tables reach them through it.
        Action[] undoActions = mUndoManager.getActions();
        for (Action undoAction : undoActions) {
            CGenericFrame.addAction(undoAction, actionMap);
        }

        devicelist.addActionListener(this);
        if (notifierlist_device != null) {
            notifierlist_device.addActionListener(this);
        }
        if (notifierlist_link != null) {
            notifierlist_link.addActionListener(this);
        }

        //----------------------------
        // Column actions
        //----------------------------
        ColumnAction columnAction;
        // An existing ColumnAction already reachable in the action map is reused. Otherwise one is
        // built over the device, device-notifier and link-notifier lists. In either case the
        // charts view is added below.
        action = actionMap.get("sort-list-action");
        if (action instanceof ColumnAction) {
            columnAction = (ColumnAction) action;
        } else {
            columnAction = new ColumnAction("sort-list-action", this);

            ActionMap deviceActions = devicelist.getActionMap();
            if (deviceActions != null) {
                action = deviceActions.get("sort-list-action");
                if (action instanceof GenericMenuPopulator) {
                    columnAction.addView(getDevicesView(), action, (GenericMenuPopulator) action);
                }
            }

            ActionMap notifierActions = (notifierlist_device != null) ? notifierlist_device.getActionMap() : null;
            if (notifierActions != null) {
                action = notifierActions.get("sort-list-action");
                if (action instanceof GenericMenuPopulator) {
                    columnAction.addView(getNotifiersView(), action, (GenericMenuPopulator) action);
                }
            }

            if (notifierlist_link != null) {
                notifierActions = notifierlist_link.getActionMap();
                if (notifierActions != null) {
                    action = notifierActions.get("sort-list-action");
                    if (action instanceof GenericMenuPopulator) {
                        columnAction.addView(getNotifiersView_Link(), action, (GenericMenuPopulator) action);
                    }
                }
            }

            CGenericFrame.addAction(columnAction, actionMap);
        }

        ActionMap chartActions;

        if (chartListPane != null) {
            chartActions = chartListPane.getListTreeTable().getActionMap();
            if (chartActions != null) {
                action = chartActions.get("sort-list-action");
                if (action instanceof GenericMenuPopulator) {
                    columnAction.addView(getChartsView(), action, (GenericMenuPopulator) action);
                }
            }
        } else {
            chartActions = null;
        }

        // Same reuse-or-build rule as the sort action, here for column visibility.
        action = actionMap.get("toggle-table-columns");
        if (action instanceof ColumnAction) {
            columnAction = (ColumnAction) action;
        } else {
            columnAction = new ColumnAction("toggle-table-columns", this);

            ActionMap deviceActions = devicelist.getActionMap();
            if (deviceActions != null) {
                action = deviceActions.get("toggle-table-columns");
                if (action instanceof GenericMenuPopulator) {
                    columnAction.addView(getDevicesView(), action, (GenericMenuPopulator) action);
                }
            }

            ActionMap notifierActions = (notifierlist_device != null) ? notifierlist_device.getActionMap() : null;
            if (notifierActions != null) {
                action = notifierActions.get("toggle-table-columns");
                if (action instanceof GenericMenuPopulator) {
                    columnAction.addView(getNotifiersView(), action, (GenericMenuPopulator) action);
                }
            }

            notifierActions = (notifierlist_link != null) ? notifierlist_link.getActionMap() : null;
            if (notifierActions != null) {
                action = notifierActions.get("toggle-table-columns");
                if (action instanceof GenericMenuPopulator) {
                    columnAction.addView(getNotifiersView_Link(), action, (GenericMenuPopulator) action);
                }
            }

            CGenericFrame.addAction(columnAction, actionMap);
        }

        // The chart table looks up actions in its own map first and then in the panel's map, so
        // panel actions such as undo and the column actions also reach it.
        if (chartListPane != null && chartActions != null) {
            action = chartActions.get("toggle-table-columns");
            if (action instanceof GenericMenuPopulator) {
                columnAction.addView(getChartsView(), action, (GenericMenuPopulator) action);
            }

            DualParentActionMap newMap = new DualParentActionMap();
            newMap.setParent(chartActions);
            newMap.setOtherParent(actionMap);
            chartListPane.getListTreeTable().setActionMap(newMap);
        }

        // Chart-list, create-chart and data-retention actions are added to the dataset table's own
        // map, not the panel's map.
        if (dataTypeActions != null && datasetPane != null) {
            action = new ChartableChartListAction(this, datasetPane);
            CGenericFrame.addAction(action, dataTypeActions);

            action = new ChartableCreateChartAction(this, datasetPane);
            CGenericFrame.addAction(action, dataTypeActions);

            action = new DatasetDataRetentionSetAction(this);

            CGenericFrame.addAction(action, dataTypeActions);
        }

        if (chartListPane != null) {
            InputMap im = chartListPane.getListTreeTable().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

            KeyStroke tabKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
            KeyStroke shiftTabKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK);

            // Tab and Shift-Tab are removed from the chart table's map and every parent map,
            // because a binding left in any parent would still capture the keys. This leaves focus
            // traversal to the panel, which is a focus cycle root.
            while (im != null) {
                im.remove(tabKeyStroke);
                im.remove(shiftTabKeyStroke);

                im = im.getParent();
            } // END while (im != null)
        } // END if (chartListPane != null)

        // Copies the scroll pane's ancestor-of-focus bindings into its in-focused-window map, so
        // scrolling keys work while focus is in any component of the window. Keys already bound
        // there are overwritten.
        InputMap oldMap = scrollPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        InputMap newMap = scrollPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        if (oldMap != null && newMap != null) {
            KeyStroke[] keys = oldMap.allKeys();
            if (keys != null) {
                for (KeyStroke key : keys) {
                    newMap.put(key, oldMap.get(key));
                }
            }
        }

        // Plain Home and End get the same action as their Ctrl variants, or
        // "scrollHome"/"scrollEnd" if those are unbound. A plain binding that already exists is
        // kept.
        if (newMap != null) {
            KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0);
            if (newMap.get(key) == null) {
                Object actionID = newMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_MASK));
                if (actionID == null) {
                    actionID = "scrollHome";
                }
                newMap.put(key, actionID);
            }

            key = KeyStroke.getKeyStroke(KeyEvent.VK_END, 0);
            if (newMap.get(key) == null) {
                Object actionID = newMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.CTRL_MASK));
                if (actionID == null) {
                    actionID = "scrollEnd";
                }
                newMap.put(key, actionID);
            }
        }

        pollList.setToolTipText(GUIResources.getText("tooltip", "Set Poll Interval"));

        //-------------------------------------------
        // Set up static decorator painting.
        //-------------------------------------------

        if (listViewport instanceof AutoscrollViewport) {
            ((AutoscrollViewport) listViewport).setDecorator(statusDecorator);
        }
        if (respViewport != null && respViewport instanceof AutoscrollViewport) {
            ((AutoscrollViewport) respViewport).setDecorator(statusDecorator);
        }
        if (graphViewport instanceof AutoscrollViewport) {
            ((AutoscrollViewport) graphViewport).setDecorator(statusDecorator);
        }

        //-------------------------------------------
        // Set up drag-and-drop support.
        //-------------------------------------------

        DeviceListDnDHandler listDnDHandler = new DeviceListDnDHandler(this);

        // A failure to create drag recognizers is only logged. Drop targets and transfer handlers
        // below are still installed.
        try {
            DragSource dragSource = DragSource.getDefaultDragSource();
            dragSource.createDefaultDragGestureRecognizer(getDevicesView(), DnDConstants.ACTION_COPY_OR_MOVE, listDnDHandler);
            dragSource.createDefaultDragGestureRecognizer(getNotifiersView(), DnDConstants.ACTION_COPY_OR_MOVE, listDnDHandler);
            dragSource.createDefaultDragGestureRecognizer(getNotifiersView_Link(), DnDConstants.ACTION_COPY_OR_MOVE, listDnDHandler);
        } catch (RuntimeException err) {
            CDebug.warn("CIMDocPanel", "Could not initialize Device drag-and-drop handler.", err);
        }

        devicelist.setDropTarget(new DropTarget(devicelist, listDnDHandler));
        if (notifierlist_device != null) {
            notifierlist_device.setDropTarget(new DropTarget(notifierlist_device, listDnDHandler));
        }
        if (notifierlist_link != null) {
            notifierlist_link.setDropTarget(new DropTarget(notifierlist_link, listDnDHandler));
        }

        TransferHandler vertexTransferHandler = new MapTransferHandler(this);

        setTransferHandler(vertexTransferHandler);
        // setTransferHandler installs a drop target on the panel, and clearing it here means the
        // panel accepts no drops while still using the handler for cut, copy and paste. This must
        // stay after setTransferHandler, or the drop target would be reinstalled.
        setDropTarget(null);

        devicelist.setTransferHandler(vertexTransferHandler);
        if (notifierlist_device != null) {
            notifierlist_device.setTransferHandler(vertexTransferHandler);
        }

        if (notifierlist_link != null) {
            notifierlist_link.setTransferHandler(vertexTransferHandler);
        }

        //----------------------------
        // Zoom actions
        //----------------------------
        CGenericFrame.addAction(new ZoomInAction(this, zoomList), actionMap);
        CGenericFrame.addAction(new ZoomOutAction(this, zoomList), actionMap);
        CGenericFrame.addAction(new Zoom100Action(this, zoomList), actionMap);

        // Wheel zooming uses the zoom-in and zoom-out actions, so it must come after they are
        // added to the action map.
        scrollPane.addMouseWheelFilter(new ScalingMouseWheelFilter(actionMap.get("zoom-in"), actionMap.get("zoom-out")));

        //--------------------------------
        // Compute minimum desired size
        //--------------------------------
        Dimension toolbarSize = toolbar.getPreferredSize();
        Dimension header1Size = devicelist.getTableHeader().getPreferredSize();
        Dimension header2Size = ((notifierlist_device != null) ? notifierlist_device.getTableHeader().getPreferredSize() : new Dimension(0, 0));
        Dimension bottomSize = scrollPane.getHorizontalScrollBar().getPreferredSize();

        // The bottom strip is as tall as the tallest of the poll list, the zoom list and the
        // horizontal scroll bar.
        int height = pollList.getPreferredSize().height;
        int h2 = zoomList.getPreferredSize().height;
        if (height < h2) {
            height = h2;
        }

        if (height > bottomSize.height) {
            bottomSize.height = height;
        }

        Dimension minSize = new Dimension();
        // The width allows 50 pixels beyond the two combo boxes for labels and gaps.
        minSize.width = zoomList.getPreferredSize().width + pollList.getPreferredSize().width + 50;
        // Example: a toolbar of 30, headers of 20 and 18, and a bottom strip of 24 give a minimum
        // height of 30 + 20 + 24 = 74.
        minSize.height = toolbarSize.height + Math.max(header1Size.height, header2Size.height) + bottomSize.height;
        setMinimumSize(minSize);

        // Listeners for "switchesEnabled" are added only when a switches pane exists.
        if (this.switchesPane != null) {
            addPropertyChangeListener("switchesEnabled", new SwitchesPaneRefresher(this));
            addPropertyChangeListener("switchesEnabled", new MapBooleanPropertyPassthrough());
        }

        addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent e) {
                Object source = e.getSource();

                // The listener removes itself, so popups are hidden only the first time the panel
                // gains an ancestor, not on later re-parenting.
                hidePopupsOnScreenModeChange();

                ((JComponent) source).removeAncestorListener(this);
            }

            public void ancestorMoved(AncestorEvent e) {}

            public void ancestorRemoved(AncestorEvent e) {}
        });

        // The toolbar update is deferred to a later event so it runs after construction has
        // finished.
        if (isIconView() || isDevicesView()) {
            SwingUtilities.invokeLater(() -> autoDiscoverUpdateToolbar());
        }
    } // END protected CIMDocPanel(Object mapID, IMConnection conn)

    @Override
    public boolean isFocusCycleRoot() {
        // Keeps keyboard focus traversal within this panel.
        return (true);
    }

    /**
     * This only forwards to the link notifier list, and does nothing when that list is absent.
     */
    public final void onRemovedVertices(List<Vertex2D> vertices, List<Vertex2D> networks, List<DeviceListEntry> deviceEntries) {
        if (notifierlist_link != null) {
            notifierlist_link.onRemovedVertices(vertices, networks, deviceEntries);
        }
    }

    /**
     * This is a no-op when there is no link notifier list.
     */
    public void onShowInterfaces(List<Object> links) {
        if (this.notifierlist_link != null) {
            notifierlist_link.onShowInterfaces(links);
        }
    }

    /**
     * This is a no-op when there is no link notifier list.
     */
    public void onHideInterfaces(List<Object> links) {
        if (this.notifierlist_link != null) {
            notifierlist_link.onHideInterfaces(links);
        }
    }
}
