package com.dalteren.intermapper;
import com.dalteren.CUtils;
import com.dalteren.gui.swing.CGenericFrame;
import com.dalteren.gui.swing.MenuBuilder;
import com.dalteren.intermapper.action.ToggleShowInvisibleEdges;
import com.dalteren.intermapper.graph.graph2d.GraphViewport;
import com.dalteren.intermapper.graph.graph2d.Vertex2D;
import com.dalteren.intermapper.graph.graph2d.action.ServerShowAdjacentAction;
import com.dalteren.intermapper.graph.graph2d.action.Vertex2DFixedTranslateAction;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.vertexlist.DeviceListPane;
import com.dalteren.intermapper.vertexlist.DeviceNotifierListTable;
import com.dalteren.intermapper.vertexlist.NotifierListViewer;
import com.dalteren.intermapper.vertexlist.action.ChangeViewAction;
import com.dalteren.intermapper.vertexlist.action.DatasetViewAction;
import com.dalteren.kali.KaliEventListener;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

public final class CIMDocPanel extends DeviceListPane implements ItemListener, KaliEventListener, PropertyChangeListener, ActionListener {
    private final ZoomListComboBox zoomList = new ZoomListComboBox(new ZoomListComboBoxModel(CIMDocPanel.ZOOM_LEVELS));
    private final PollListComboBox pollList = new PollListComboBox(PollInterval.POLL_INTERVALS);
    protected final JViewport graphViewport = new GraphViewport();
    protected final JViewport chartViewport = new JViewport();
    private final InfoWindowFactory infoWindows;
    private final InterfaceListWindowFactory interfaceWindows;
    private final ChartListPane chartListPane;
    private ActionMap scrollingEditActionMap;
    private DeviceListPane.ListSummaryLabeller chartsTotalListener = null;
    private DiscoverStatus discoverStatus;
    private short MAPVIEW_ICON_INDEX = 2;  // Toolbar button index of the map view.
    /**
     * Panels keyed by mapID.toString(); dispose removes this panel's entry.
     */
    private static final java.util.Map<String,CIMDocPanel> docPaneInstMap = new HashMap<String,CIMDocPanel>();
    
    public void onResetNotifyListToDefault(String tabType){
    	// Ignores a null or empty tabType, or a missing mapID. "link" and "device" match
    	// case-insensitively; any other value does nothing. The device list is reset only when it
    	// is a DeviceNotifierListTable.
    	if (tabType!=null && !tabType.isEmpty() && mapID != null){ 
    		if (tabType.equalsIgnoreCase("link")){
    			if (notifierlist_link != null) notifierlist_link.onResetNotifyListToDefault();
    		}else if (tabType.equalsIgnoreCase("device")){
    			if (notifierlist_device!= null){
    				if (notifierlist_device instanceof DeviceNotifierListTable){
    					DeviceNotifierListTable devTab = (DeviceNotifierListTable)notifierlist_device;
    					devTab.onResetNotifyListToDefault();
    				}
    			}
    		}	
    	}
    }

    /** Map that this CIMDocPanel displays within the scrollPane. */
    private Map mMap;

    /** Map state saved before auto discovery, or -1 if none. */
    private int mapSateBeforeAutoDiscover = -1;

    /**
     * When true, setEnabled(false) does not close the device list.
     */
    private boolean poking = false;

    /**
     * Bound to Meta+Shift+Alt+R; does nothing while no map is shown.
     */
    private static final class RepaintAction extends AbstractAction {
    	private final CIMDocPanel	mapPanel;
    
    	RepaintAction(CIMDocPanel pane) {
    		super("repaint");
    
    		this.mapPanel = pane;
    		this.setEnabled(true);
    	}
    
    	@Override
        public final void actionPerformed(ActionEvent e) {
            Map m = mapPanel.getMap();
            if (m != null) {
            	m.repaint();
            }
    	}
    }

    @Override
    public final void addNotify() {
		// Paired with the removals in dispose, which every removeNotify runs.
		this.zoomList.addItemListener(this);
        this.pollList.addItemListener(this);
        super.addNotify();

        // Toggle invisible edges key command.
        InputMap inputMap = this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = this.getActionMap();
        Action action = new ToggleShowInvisibleEdges(this);
        // The action's NAME is the shared key in both the input map and the action map, so the two
        // must agree.
        Object command = action.getValue(Action.NAME);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_E, MenuBuilder.META_KEY | KeyEvent.SHIFT_MASK | KeyEvent.ALT_MASK), command);
        actionMap.put(command, action);
        
        // Show adjacent nodes and edges for the selected node.
        action = new ServerShowAdjacentAction(this);
        command = action.getValue(Action.NAME);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_J, MenuBuilder.META_KEY | KeyEvent.SHIFT_MASK | KeyEvent.ALT_MASK), command);
        actionMap.put(command, action);
        
		// Only on Mac OS X before 10.7, and only in a resizable Frame or Dialog, the lower-right
		// corner is reserved for the grow box. The width comes from ScrollBar.width, falling back
		// to the vertical scroll bar's preferred width when the look and feel reports 0. For
		// example, with width 15 a window minimum of 400x300 becomes 415x300, and the corner gets
		// a 15x15 filler.
		if (CUtils.isMac && !CUtils.isMac_10_7) {
			// On Mac OS X, resizable windows come automatically with a grow box in the lower-right corner.
			final Window win = SwingUtilities.windowForComponent(this);
			boolean resizable = false;
			if (win instanceof Frame) {
				resizable = ((Frame) win).isResizable();
			} else if (win instanceof Dialog) {
				resizable = ((Dialog) win).isResizable();
			}
			if (resizable) {
				int growboxWidth;
				growboxWidth = UIManager.getInt("ScrollBar.width");
				if (growboxWidth == 0) {
					growboxWidth = this.scrollPane.getVerticalScrollBar().getPreferredSize().width;
				}

				// The window's minimum size is widened first; the panel's is widened only if the
				// window has none set. This runs on every addNotify, adding the width again each
				// time.
				if (win.isMinimumSizeSet()) {
					Dimension minSize = win.getMinimumSize();
					minSize.width += growboxWidth;
					win.setMinimumSize(minSize);
				} else if (this.isMinimumSizeSet()) {
					Dimension minSize = this.getMinimumSize();
					minSize.width += growboxWidth;
					this.setMinimumSize(minSize);
				}

				this.scrollPane.setCorner(JScrollPane.LOWER_RIGHT_CORNER, Box.createRigidArea(new Dimension(growboxWidth, growboxWidth)));
			}
		}

        action = new RepaintAction(this);
        command = action.getValue(Action.NAME);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, MenuBuilder.META_KEY
                | KeyEvent.SHIFT_MASK | KeyEvent.ALT_MASK), command);
        actionMap.put(command, action);

        // Bind the 'clear' action to the Delete and Backspace keys.
        action = this.getActionMap().get("clear");
        if (action != null) {
            command = action.getValue(Action.NAME);
            actionMap.put(command, action);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), command);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), command);
        }

        // Only the keystroke is bound here; it acts only if the action map holds an entry under
        // the action's NAME.
        action = this.getActionMap().get("reload-probes");
        if (action != null) {
            command = action.getValue(Action.NAME);
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, MenuBuilder.META_KEY | KeyEvent.SHIFT_MASK), command);
        }

        // Zoom-in and zoom-out key bindings.
        command = "zoom-in";
        action = actionMap.get(command);
        if (action == null) {
            action = new ZoomInAction(this, this.zoomList);
            actionMap.put(command, action);
        }
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0), command);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), command);

        // Minus and the keypad subtract both zoom out.
        command = "zoom-out";
        action = actionMap.get(command);
        if (action == null) {
            action = new ZoomOutAction(this, this.zoomList);
            actionMap.put(command, action);
        }
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0), command);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), command);
        
        // Binds only the keystroke; it acts only if the action map holds an entry named
        // "stop-current-action".
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, MenuBuilder.META_KEY), "stop-current-action");
        
        // From here actionMap is the scroll pane's map, not this panel's.
        actionMap = this.scrollPane.getActionMap();
        // While editable maps exist, the plain arrow keys move the selected vertices by one unit,
        // up being (0,-1). The scroll pane's original command for each arrow is rebound to "alt-"
        // plus that command under Alt+arrow. It is rebound only when Alt+arrow is still free, so
        // an existing Alt binding is kept.
        if (MapFactory.hasEditableMaps()) {
            // The arrow keys move selected vertices while editing; the original scrolling
            // actions of the JScrollPane stay reachable under Alt + arrow key.
            inputMap = this.scrollPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
            KeyStroke keyStroke;
            Object cmd = inputMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
            scrollingEditActionMap.put(cmd, new Vertex2DFixedTranslateAction(this, 0, -1));

            action = actionMap.get(cmd);
            if (action != null) {
                cmd = "alt-" + cmd;
                keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_MASK);
                if (inputMap.get(keyStroke) == null) {
                    inputMap.put(keyStroke, cmd);
                    actionMap.put(cmd, action);
                }
            }
            cmd = inputMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
            scrollingEditActionMap.put(cmd, new Vertex2DFixedTranslateAction(this, -1, 0));
            action = actionMap.get(cmd);
            if (action != null) {
                cmd = "alt-" + cmd;
                keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_MASK);
                if (inputMap.get(keyStroke) == null) {
                    inputMap.put(keyStroke, cmd);
                    actionMap.put(cmd, action);
                }
            }
            cmd = inputMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
            scrollingEditActionMap.put(cmd, new Vertex2DFixedTranslateAction(this, 0, 1));
            action = actionMap.get(cmd);
            if (action != null) {
                cmd = "alt-" + cmd;
                keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_MASK);
                if (inputMap.get(keyStroke) == null) {
                    inputMap.put(keyStroke, cmd);
                    actionMap.put(cmd, action);
                }
            }
            cmd = inputMap.get(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
            scrollingEditActionMap.put(cmd, new Vertex2DFixedTranslateAction(this, 1, 0));
            action = actionMap.get(cmd);
            if (action != null) {
                cmd = "alt-" + cmd;
                keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.ALT_MASK);
                if (inputMap.get(keyStroke) == null) {
                    inputMap.put(keyStroke, cmd);
                    actionMap.put(cmd, action);
                }
            }
        }

        this.installScrollingActions();
        this.requestFocus();
    }
    
    @Override
    public final void removeNotify() {
        // Every removal from the hierarchy disposes the panel; addNotify registers the combo
        // listeners and key bindings again.
        this.dispose();
        super.removeNotify();
    }
    
    @Override
    public void dispose() {
    	if (mapID != null && docPaneInstMap.containsKey(mapID.toString())){
    		docPaneInstMap.remove(mapID.toString());
    	}
        // With a connection and discover status, only the detection listener is removed. Otherwise
        // the map state saved before auto discovery is restored, but only when one was saved (>=
        // 0). Resetting it to -1 keeps a second dispose from restoring it again.
        if (this.connection != null && this.discoverStatus != null) {
            this.connection.removeDetectionListenerInOpenWin(this.discoverStatus);
        } else if (mMap != null && mapSateBeforeAutoDiscover >= 0) {
        	//Restore the previous state.
        	mMap.changeMapState(Vertex2D.getStatusStr(mapSateBeforeAutoDiscover)); 
        	mapSateBeforeAutoDiscover = -1;	
        }
        this.closeDeviceList();
        this.setMap(null);
        super.dispose();
		Component comp = this.scrollPane.getCorner(JScrollPane.LOWER_RIGHT_CORNER);
		if (comp != null) {
			this.scrollPane.remove(comp);
		}
		this.zoomList.removeItemListener(this);
        this.pollList.removeItemListener(this);

        this.getActionMap().clear();

        // Each table's action map is replaced by its parent, and the old map is unlinked from that
        // parent. For example, table -> own map -> shared map becomes table -> shared map, with
        // the own map detached.
        ActionMap actionMap = this.devicelist.getActionMap();
        if (actionMap != null) {
            this.devicelist.setActionMap(actionMap.getParent());
            actionMap.setParent(null);
        }

        if (notifierlist_device != null){
        	actionMap = notifierlist_device.getActionMap();
        }
        if (actionMap!=null){
        	if (notifierlist_device != null)notifierlist_device.setActionMap(actionMap.getParent());
        	actionMap.setParent(null);
        }
 
        if(notifierlist_link != null){
            actionMap = notifierlist_link.getActionMap();
            if (actionMap != null) {
            	notifierlist_link.setActionMap(actionMap.getParent());
                actionMap.setParent(null);
            }
        }
        
		if (this.chartListPane != null) {
			actionMap = this.chartListPane.getListTreeTable().getActionMap();
			if (actionMap != null) {
				this.chartListPane.getListTreeTable().setActionMap(actionMap.getParent());
				actionMap.setParent(null);
			}
		}

        this.installScrollingActions();
        this.infoWindows.dispose();
        this.interfaceWindows.dispose();
    }

    @Override
    public void setEnabled(boolean enable) {
        // A request to enable is honoured only with a map, this panel connected, and a connected
        // server. Disabling always passes through.
        if (enable) {
            Map map = this.getMap();
            enable = false;
            if (map != null && this.isConnected()) {
                IMConnection server = this.getServer();
                enable = server != null && server.isConnected();
            }
        }
        super.setEnabled(enable);
        //get the current icon component
        Component view = this.getIconView(); 
        // Reads back the state super actually applied, so the views below follow it rather than
        // the request.
        enable = this.isEnabled();
        if (view != null) {
        	view.setEnabled(enable);
        }
		
        view = this.getChartsView(); 
        if (view != null) {
        	view.setEnabled(enable);
        }

        // Editing requires the panel to be enabled, a map, and the map in edit mode. The poll list
        // and drop target follow this flag, not plain enablement.
        boolean editing = enable && this.mMap != null && this.mMap.isEditing();
        if (this.pollList != null) {
            this.pollList.setEnabled(editing);
        }

        if (this.graphViewport != null) {
            if (this.isEnabled()) {
                this.graphViewport.setScrollMode(JViewport.BLIT_SCROLL_MODE);
            } else {
                this.graphViewport.setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
            }
        }

        // This runs whenever a discover status exists, on enabling as well as disabling.
        if (this.discoverStatus != null) {
            this.setDiscoverStatus("Map disabled.", -1, -1, -1, -1);
        }

        Component viewport = this.getCurrentViewport();
        if (viewport != null) {
            this.setDropTargetActivity(viewport.getDropTarget(), editing);
        } 
        this.checkEditable();

        // While poking is true, disabling leaves the device list open.
        if (!enable && !this.poking) {
            this.closeDeviceList();
        }
    }

    /**
     * Does nothing unless the panel sits in a CIMDocFrame.
     */
    public final void hidePopupsOnScreenModeChange() {
        Window w = SwingUtilities.windowForComponent(this);
        if (w instanceof CIMDocFrame) {
            // Hides the combo box popups on the event dispatch thread.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (SwingUtilities.isEventDispatchThread()) {
                        CIMDocPanel.this.zoomList.hidePopup();
                        CIMDocPanel.this.pollList.hidePopup();
                    } else {
                        SwingUtilities.invokeLater(this);
                    }
                }
            };
            ((CIMDocFrame) w).onFullScreenModeChange(r);
        }
    }

    /**
     * Every list view present gets the same editing flag as the map; absent ones are skipped.
     */
    protected void checkEditable() {
        Map map = this.getMap();
        boolean editing = this.isEnabled() && map != null && map.isEditing();

        if (this.devicelist != null) {
            this.devicelist.setEditable(editing);
        }

		if (notifierlist_device != null){ 
			notifierlist_device.setEditable(editing);
		}
		
		if (notifierlist_link != null){ 	
			notifierlist_link.setEditable(editing);
		}
		
        if (this.datasetPane != null) {
            this.datasetPane.setEditable(editing);
        }
        
    	if (this.chartListPane != null) {
    		this.chartListPane.setEditable(editing);
    	}
    }

    /**
     * Existing entries are kept. "datasets" and "charts" are never added for a detection map,
     * while "map" always is.
     */
    @Override
	protected void initActions() {
    	super.initActions();

        ActionMap actions = this.getActionMap();
        this.installMapActions(actions);
        if (!this.isForDetectionMap && actions.get("datasets") == null) {
            actions.put("datasets", new DatasetViewAction(this));
        }
        if (actions.get("map") == null) {
            CGenericFrame.addAction(new ChangeViewAction(this, "map"), actions);
        }  
        if (!this.isForDetectionMap && actions.get("charts") == null) {
            CGenericFrame.addAction(new ChangeViewAction(this, "charts"), actions);
        }
    }

    public Map getMap() {
        return this.mMap;
    }

    /**
     * The map view takes precedence over charts, and anything else is left to the superclass.
     */
    @Override
	public final Component getCurrentView() {
        Component view;
        if (this.isIconView()) {
            view = this.getIconView();
        } else if (this.isChartsView()) {
            view = this.getChartsView();
        } else {
            view = super.getCurrentView();
        }
        return view;
    }

    /**
     * The names "map" and "charts" match those accepted by setCurrentView.
     */
    @Override
	public final String getCurrentViewName() {
        String view;
        if (this.isIconView()) {
            view = "map";
        } else if (this.isChartsView()) {
            view = "charts";
        } else {
            view = super.getCurrentViewName();
        }
        return view;
    }

    @Override
	public void setCurrentView(String newView) {
        if ("map".equalsIgnoreCase(newView)) {
            this.showIconView();
        } else if ("charts".equalsIgnoreCase(newView)) {
            this.showChartsView();
        } else {
            super.setCurrentView(newView);
        }
    }

    public final Map getIconView() {
        return this.getMap();
    }

    // Returns true if the icon view is currently in front.
    public final boolean isIconView() {
        // Compares the viewport instance in front with the map's own viewport.
        return this.getCurrentViewport() == this.graphViewport;
    }

    public final boolean isDeviceListView() {
        return this.getCurrentViewport() == this.listViewport;
    }

    public final boolean isLinkNotifierView() {
        return (this.notifierlist_link != null && this.getCurrentView() == this.notifierlist_link);
    }

    public void showIconView() {
        // initializingInMapView forces one full switch even when the map viewport is already in
        // front; it is cleared so this happens only once.
        if (this.initializingInMapView || !this.isIconView()) {
            // Save the scroll border so it can be restored after the viewport switch.
            Border border = this.scrollPane.getBorder();

            this.initializingInMapView = false;

            Component oldView = this.getCurrentView();

            // Before switching, the selection of whichever list view is in front is copied to the
            // map. With no map, nothing is copied.
            Map map = this.getMap();
            if (map != null) {
            	if (this.isDevicesView()) {
            		this.copySelection(this.devicelist, map);
            	} else if (this.isNotifiersView_Device()) {
    				if (notifierlist_device instanceof DeviceNotifierListTable){
    					DeviceNotifierListTable table = (DeviceNotifierListTable)notifierlist_device;
    					this.copySelection(table, map);
    				}
                } else if (this.datasetPane != null && this.isDatasetView()) {
                    this.copySelection(this.datasetPane.getFilterTree(), this.datasetPane.getTreeTableModel(), map);
                }
            }
            this.setDropTargetActivity(this.graphViewport.getDropTarget(), map);
            this.scrollPane.setViewport(this.graphViewport);
            // The map view always shows both scroll bars.
            this.scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            this.scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
            // Remove any table header left in the column header.
            JViewport header = this.scrollPane.getColumnHeader();
            if (header != null) {
                header.setView(null);
            }
            this.closeDeviceList(this);
            this.zoomList.setEnabled(true);
            if (this.notificationListChoice != null) {
                this.notificationListChoice.setVisible(false);
            }
            this.totalListener.setVisible(true);
            if (this.chartsTotalListener != null) {
                this.chartsTotalListener.setVisible(false);
            }

            if (this.notifierlist_device != null){
                this.notifierlist_device_setNotifier(null);
            	if (notifierlist_device instanceof NotifierListViewer){
            		NotifierListViewer viewer = (NotifierListViewer)notifierlist_device;
                	viewer.onHidingView();
            	}
            }
            
            if (this.notifierlist_link != null){
                this.notifierlist_link.setNotifier(null);
            }

            if (this.switchesTotalLabel != null) {
                this.switchesTotalLabel.setVisible(false);
            }

            if (this.datasetTotalLabel != null) {
                this.datasetTotalLabel.setVisible(false);
            }
            
            this.scrollPane.setBorder(border);

            if (map != null) {
                this.requestFocusInWindow();
            }
            Component newView = this.getCurrentView();
            // "view" is fired only when a non-null view differs from the one in front before.
            if (newView != null && newView != oldView) {
                this.firePropertyChange("view", oldView, newView);
            }
            this.toolbar.setButtonSelected(MAPVIEW_ICON_INDEX); 
        }
        // The view type is set even when no switch happened; 0 marks the map view.
        this.toolbar.setCurrentViewType(0);
    }

	public ChartListPane getChartsView() {
		return this.chartListPane;
	}

    public boolean isChartsView() {
        return this.chartListPane != null && this.getCurrentViewport() == this.chartViewport;
    }

    public void showChartsView() {
        // Does nothing without a charts pane or when charts are already in front.
        if (this.chartListPane != null && !this.isChartsView()) {
            this.openDeviceList(this);
            Border border = this.scrollPane.getBorder();
            Component oldView = this.getCurrentView();
            this.scrollPane.setViewport(this.chartViewport);
            this.scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            this.scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
            this.zoomList.setEnabled(false);

            if (this.notificationListChoice != null) {
                this.notificationListChoice.setVisible(false);
            }

            this.totalListener.setVisible(false);
            
            if (this.chartsTotalListener != null) {
                this.chartsTotalListener.setVisible(true);
            }
            
            if (this.notifierlist_device != null){
            	this.notifierlist_device_setNotifier(null);
            }

            if (this.notifierlist_link != null){
            	this.notifierlist_link.setNotifier(null);
            }
            
            if (this.switchesTotalLabel != null) {
                this.switchesTotalLabel.setVisible(false);
            }

            if (this.datasetTotalLabel != null) {
                this.datasetTotalLabel.setVisible(false);
            }

            this.scrollPane.setBorder(border);

            if (this.chartListPane != null) {
                this.chartListPane.requestFocusInWindow();
            }

            this.firePropertyChange("view", oldView, this.getCurrentView());
        }
    
        // -3 marks the charts view and is set even when no switch happened.
        this.toolbar.setCurrentViewType(-3);
    }

    // Returns true if this CIMDocPanel is attached to a detection map instead of a regular map file.
    public final boolean isDetectionMap() {
        Window w = SwingUtilities.windowForComponent(this);
        return w instanceof CIMDocFrame ? ((CIMDocFrame) w).isDetectionMap() : false;
    }

    /**
     * Drop targets are never active on a detection map; a null target is ignored.
     */
    private void setDropTargetActivity(DropTarget dropTarget, boolean active) {
        if (dropTarget != null) {
            dropTarget.setActive(active && !this.isDetectionMap());
        }
    }

    /**
     * Active only with a map that is both enabled and editing.
     */
    private void setDropTargetActivity(DropTarget dropTarget, Map map) {
        if (dropTarget != null) {
            this.setDropTargetActivity(dropTarget, map != null && map.isEnabled() && map.isEditing());
        }
    }

    @Override
	public void showDevicesView() {
        Map map = this.getMap();
        this.openDeviceList(this);
        // The selection is carried over only when leaving the map view.
        if (this.isIconView()) {
            this.copySelection(map, this.devicelist);
        }

        if (this.chartsTotalListener != null) {
            this.chartsTotalListener.setVisible(false);
        }
     
        this.setDropTargetActivity(this.listViewport.getDropTarget(), map);
        super.showDevicesView();
        this.zoomList.setEnabled(this.isIconView());
    }

@Override
    public void showNotifiersView_Device() {
        Map map = this.getMap();
        this.openDeviceList(this);
        if (this.isIconView()) {
                if (notifierlist_device != null){
        			if (notifierlist_device instanceof DeviceNotifierListTable){
        				DeviceNotifierListTable devTable = (DeviceNotifierListTable)notifierlist_device;
        				this.copySelection(map, devTable);
        			}
                }
            }

        if (this.chartsTotalListener != null) {
            this.chartsTotalListener.setVisible(false);
        }

        // Without a device notifier list, the view is not switched and only the zoom list is
        // updated.
        if (this.notifierlist_device != null) {
            this.setDropTargetActivity(this.respViewport.getDropTarget(), map);
            super.showNotifiersView_Device();
        }

        this.zoomList.setEnabled(this.isIconView());
    }

    
    
    @Override
    public void showNotifiersView_Link() {
        Map map = this.getMap();
        this.openDeviceList(this);
        
        if (this.chartsTotalListener != null) {
            this.chartsTotalListener.setVisible(false);
        }

        this.setDropTargetActivity(this.linkNotifyViewport.getDropTarget(), map);
        super.showNotifiersView_Link();
        

        this.zoomList.setEnabled(this.isIconView());
    }

    @Override
	public void showSwitchesView() {
        if (this.chartsTotalListener != null) {
            this.chartsTotalListener.setVisible(false);
        }
        super.showSwitchesView();

        this.closeDeviceList(this);
        this.zoomList.setEnabled(true);
		if (this.chartsTotalListener != null) {
            this.chartsTotalListener.setVisible(false);
		}
    }

    @Override
	public void showDatasetView() {
        this.openDeviceList(this);
        if (this.isIconView()) {
            if (this.datasetPane != null) {
                Map map = this.getMap();
                this.copySelection(map, this.datasetPane.getFilterTree(), this.datasetPane.getTreeTableModel());
            }
        }
        if (this.chartsTotalListener != null) {
            this.chartsTotalListener.setVisible(false);
        }
        super.showDatasetView();
        this.zoomList.setEnabled(this.isIconView());
    }

    /**
     * This panel never offers the switches view.
     */
    @Override
	public boolean isSwitchesSupported() {
        return false;
    }

    /**
     * In the map view this selects all vertices, and does nothing without a map; other views use
     * the superclass.
     */
    @Override
	public final void selectAll() {
        if (this.isIconView()) {
            Map map = this.getMap();
            if (map != null) {
                map.selectAll();
            }
        } else {
        	super.selectAll();
        }
    }
}
