/*
 * Manages the strip chart windows for one map on one server, keeping a ChartList that the server
 * fills and updates, and tracking which chart windows are open. Requests to create, open, close,
 * delete and rename charts go out through IMConnection, and the replies come back asynchronously
 * to inner listener classes, which then open or close windows on the Swing event thread. The map
 * state's enabled, editor and connected properties drive setEnabled. Enabling attaches parsers and
 * an updater and asks for the chart list; disabling saves the open chart IDs to Preferences,
 * closes the windows and empties the list. Instances are cached per server and map ID and obtained
 * through getInstance, and chart counts, enablement and editability are reported to registered
 * property listeners.
 */
package com.dalteren.intermapper.chart;

import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.gui.GUIResources;
import com.dalteren.gui.StatusPaneBase;
import com.dalteren.gui.WindowPositioner;
import com.dalteren.gui.swing.OptionDialogFactory;
import com.dalteren.gui.swing.WindowManager;
import com.dalteren.intermapper.ListEntry;
import com.dalteren.intermapper.Map;
import com.dalteren.intermapper.MapState;
import com.dalteren.intermapper.PerMapInstanceCache;
import com.dalteren.intermapper.chart.edit.DataSetAddEdit;
import com.dalteren.intermapper.chart.edit.DataSetRenameEdit;
import com.dalteren.intermapper.net.IMConnection;
import com.dalteren.intermapper.net.IMConnectionFactory;
import com.dalteren.intermapper.vertexlist.DeviceSelector;
import com.dalteren.intermapper.xml.ChartListParser;
import com.dalteren.intermapper.xml.ChartParser;
import com.dalteren.kali.KaliDebug;
import com.dalteren.kali.KaliElementHandler;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.kali.KaliResponse;
import com.dalteren.kali.KaliUpdate;
import com.dalteren.util.prefs.PrefsSavable;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Listens to its own chart list so it can report the chart count and start the restore from
 * preferences, and listens to map-state properties so it can switch enablement.
 */
public class ChartManager implements ListDataListener,
                                    PropertyChangeListener,
                                    BoundPropertyChanges, PrefsSavable {
    /**
     * Fired with the old and new size of chartWindows each time a window is added to it or removed
     * from it on close.
     */
    public static final String VISIBLE_CHART_COUNT = "visible-chart-count";
    /**
     * Fired from the list data callbacks. The old value is derived from the current size rather
     * than stored.
     */
    public static final String CHART_COUNT         = "chart-count";
    /**
     * Fired from setEnabled with the previous and new enablement only when the effective value
     * actually flips.
     */
    public static final String ENABLED_PROPERTY
        = "enabled";
    /**
     * Fired when the map state's editor property changes; the new value comes from isEditable.
     */
    public static final String EDITABLE_PROPERTY
        = "editable";
    
    
    /**
     * Shared by every instance and keyed by server ID and map ID, so both getInstance overloads
     * return the same manager for one map.
     */
    private static final ChartManagerCache chartManagerCache
        = new ChartManagerCache();
    
    /**
     * Seeded from the map window's location each time charts are enabled; placeWindow uses it to
     * stagger each new chart window.
     */
    protected final WindowPositioner windowLocator = new WindowPositioner();
    /**
     * Holds windows that have fired windowOpened or were created but held back hidden. Entries
     * leave on windowClosed or on a local close, and getStripChartWindow, isVisible and save all
     * search this list.
     */
    protected final LinkedList<StripChartWindow> chartWindows
        = new LinkedList<StripChartWindow>();
    /**
     * A single listener instance is attached to every chart window this manager opens and removes
     * itself when that window closes.
     */
    protected final WindowListener windowListener
        = new StripChartWindowListener();
    
    private final Object serverID;
    private final Object mapID;
    private final MapState mapState;
    private final ChartList charts;
    private Map map;
    /**
     * Holds chart IDs that have an open request outstanding, so a second open for the same chart
     * is not sent. Every access takes this map's own lock, and it is cleared whenever enablement
     * flips and on dispose.
     */
    private final java.util.Map<Object, Boolean> loadingCharts
        = new Hashtable<Object, Boolean>(4);
    private DeviceSelector deviceSelector;
    /**
     * Created lazily by the add methods and set back to null by dispose, after which
     * firePropertyChange does nothing until a listener registers again.
     */
    private PropertyChangeSupport changeSupport;
    
    private boolean enabled;
    /**
     * True while saved chart windows still need restoring. setEnabled sets it when the list starts
     * empty, and intervalAdded or a hierarchy change retries the restore while it stays true.
     */
    private boolean initFromPrefs;
    /**
     * chartsShowing is the state last applied to the windows, and chartsShouldShow is the state
     * requested; propertyChange uses the pair to re-apply the request after a reconnect.
     */
    private boolean chartsShowing = true;
    private boolean chartsShouldShow = false;
    /**
     * Stops a second save in the same enable cycle; init resets it once windows have been
     * restored.
     */
    private boolean saved = false;
    
    
    /**
     * The map may be null here because the cache creates instances without one; getInstance
     * assigns it later. The map state is created for the same server and map IDs and observed for
     * three properties.
     */
    private ChartManager(Object srvrID, Object mID, Map m) {
        this.serverID  = srvrID;
        this.mapID     = mID;
        this.map       = m;
        this.charts    = new ChartList();
        
        this.mapState  = MapState.createMapState(this.serverID, this.mapID,
                                                 null, null);
        this.mapState.addPropertyChangeListener("enabled", this);
        this.mapState.addPropertyChangeListener("editor"
                                                , this);
        this.mapState.addPropertyChangeListener("connected",
                                                this);
    }
    
    
    /**
     * Disables first, so that open windows are saved and closed while the connection updater and
     * list listener are still attached. Only then are the listeners detached. setEnabled(false)
     * has no effect if the manager was not enabled.
     */
    public void dispose() {
        this.setEnabled(false);
        this.mapState.removePropertyChangeListener("enabled", this);
        this.mapState.removePropertyChangeListener("editor", this);
        this.mapState.removePropertyChangeListener("connected", this);
        this.charts.removeListDataListener(this);
        this.charts.dispose();
        this.chartWindows.clear();
        
        synchronized (this.loadingCharts) {
            this.loadingCharts.clear();
        }
        
        this.changeSupport = null;
    }
    
    
    /**
     * The support object is created on first registration, so firing costs nothing until a
     * listener exists.
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        if (this.changeSupport == null)
            this.changeSupport = new SwingPropertyChangeSupport(this);
        
        this.changeSupport.addPropertyChangeListener(l);
    }
    
    
    public void addPropertyChangeListener(String property,
                                          PropertyChangeListener l) {
        if (this.changeSupport == null)
            this.changeSupport = new SwingPropertyChangeSupport(this);
        
        this.changeSupport.addPropertyChangeListener(property, l);
    }
    
    
    public void removePropertyChangeListener(PropertyChangeListener l) {
        if (this.changeSupport != null)
            this.changeSupport.removePropertyChangeListener(l);
    }
    
    
    public void removePropertyChangeListener(String property,
                                             PropertyChangeListener l) {
        if (this.changeSupport != null)
            this.changeSupport.removePropertyChangeListener(property, l);
    }
    
    
    public void attachHyperlinkListener(Object target, MouseListener listener, StatusPaneBase pane) {
        LinkHandler.assign(this, target, listener, pane);
    }
    
    
    /**
     * The returned model is the live ChartList that the server fills, so its contents change as
     * chart-list updates arrive.
     */
    public ListModel<ChartListEntry> getModel() {
        return this.charts;
    }
    
    
    public Object getMapID() {
        return this.mapID;
    }
    
    
    /**
     * Editability is not stored here; it mirrors the map state's editing flag on each call.
     */
    public boolean isEditable() {
        return this.mapState.isEditing();
    }
    
    
    /**
     * The connection is looked up by server ID on every call instead of being kept in a field.
     */
    public IMConnection getConnection() {
        return IMConnectionFactory.getConnection(this.serverID);
    }
    
    
    public Map getMap() {
        return this.map;
    }
    
    
    public void setDeviceSelector(DeviceSelector sel) {
        this.deviceSelector = sel;
    }
    
    
    /**
     * Without a device selector, nothing is shown; only a warning with a stack trace is logged.
     */
    public void showDataSource(Object targetID, Object graphTargetID, boolean extendSelection) {
        if (this.deviceSelector != null)
            this.deviceSelector.showDevice(targetID, graphTargetID, extendSelection);
        else
            CDebug.warn("ChartManager",
                        "Cannot show device because deviceSelector is null.",
                        new Exception("Stack Trace"));
    }
    
    
    /**
     * Creates a chart from a single variable; the ID and data-type lists are passed as null.
     */
    public void addChart(Object variable) {
        this.createChart(variable, null, null);
    }
    
    
    /**
     * Creates a chart from parallel lists of source IDs and data types; the variable is passed as
     * null.
     */
    public void addChart(Iterable<?> ids, Iterable<?> dataTypes) {
        this.createChart(null, ids, dataTypes);
    }
    
    
    /**
     * A kill request is sent only for an ID that is in the list. The entry itself is removed later
     * by KillListener, after the server confirms the kill.
     */
    public void removeChart(Object chartID) {
        ListEntry chartInfo = this.charts.findID(chartID);
        
        if (chartInfo != null) {
            IMConnection connection = this.getConnection();
            connection.killChart(chartID, new KillListener(chartInfo));
        }
    }
    
    
    /**
     * The new name is only sent to the server. The local entry is left as it is, and
     * RenameListener only reports failures.
     */
    public void renameChart(Object chartID, String newName) {
        ListEntry chartInfo = this.charts.findID(chartID);
        
        if (chartInfo != null) {
            IMConnection connection = this.getConnection();
            connection.renameChart(chartID, newName,
                                   new RenameListener(chartInfo));
        }
    }
    
    
    /**
     * Each chart is opened in its own event-thread task through ChartDisplayer, so setVisible runs
     * on the event thread once per chart.
     */
    public void showAllCharts() {
        int numCharts = this.getNumCharts();
        
        for (int i = 0; i < numCharts; ++i) {
            ListEntry chart = this.charts.getElementAt(i);
            
            SwingUtilities.invokeLater(new ChartDisplayer(chart.getID()));
        }
    }
    
    
    /**
     * On the event thread each chart is closed at once, walking from the last index down. From any
     * other thread the IDs are captured now and closed later on the event thread by
     * IteratorCloser.
     */
    public void hideAllCharts() {
        int numCharts = this.getNumCharts();
        
        if (SwingUtilities.isEventDispatchThread()) {
            for (int i = numCharts - 1; i >= 0; --i) {
                ListEntry chart = this.charts.getElementAt(i);
                
                if (chart != null)
                    this.setVisible(chart.getID(), false);
            }
            
        } else {
            List<Object> winIDs = new LinkedList<Object>();
            
            for (int i = numCharts - 1; i >= 0; --i) {
                ListEntry chart = this.charts.getElementAt(i);
                
                if (chart != null)
                    winIDs.add(chart.getID());
            }
            
            SwingUtilities.invokeLater(new IteratorCloser(winIDs.iterator()));
        }
    }
    
    
    /**
     * The request is recorded even while disabled, so that propertyChange can show the windows
     * once a reconnect arrives. Only windows already in chartWindows are shown.
     */
    public void showCharts() {
        this.chartsShouldShow = true;
        if (this.isEnabled()) {
            this.chartsShowing = true;
            for (Window chartWin : this.chartWindows)
                chartWin.setVisible(this.chartsShowing);
        }
    }
    
    
    /**
     * Each tracked window is hidden, together with every window it owns, depth first.
     */
    public void hideCharts() {
        this.chartsShowing = this.chartsShouldShow = false;
        for (Window chartWin : this.chartWindows)
            hideDescendants(chartWin);
    }
    
    
    public int getNumCharts() {
        return this.charts.getSize();
    }
    
    
    /**
     * Counts tracked windows, which includes windows that were held back hidden, so the count can
     * exceed the number actually on screen.
     */
    public int getNumVisibleCharts() {
        return this.chartWindows.size();
    }
    
    
    public boolean isEnabled() {
        return this.enabled;
    }
    
    
    /**
     * Unknown IDs are ignored. When showing, a missing window triggers an open request and the
     * window appears when the reply arrives; a visible window is brought to front; a hidden one is
     * shown. When hiding, a server close is requested only if the window is enabled and the
     * connection still has this map open, and CloseListener then closes the window. Otherwise the
     * window is untracked and closed locally on the event thread.
     */
    public void setVisible(Object chartID, boolean b) {
        ChartListEntry chartInfo = this.charts.findID(chartID);
        
        if (chartInfo != null) {
            StripChartWindow chartWin = this.getStripChartWindow(chartID);
            IMConnection connection = this.getConnection();
            
            if (b) {
                if (chartWin == null) {
                    this.loadChart(chartInfo, connection, true);
                    
                } else if (chartWin.isVisible()) {
                    chartWin.toFront();
                    
                } else {
                    chartWin.setVisible(true);
                }
            
            } else {
                if (chartWin != null) {
                    if (chartWin.isEnabled() && connection != null &&
                        connection.isConnected() &&
                        connection.getOpenMapByID(this.getMapID()) != null) {
                        connection.closeChart(chartID, new CloseListener(chartInfo));
                        
                    } else {
                        this.chartWindows.remove(chartWin);
                        Runnable runner = new WindowCloser(chartWin);
                        
                        if (SwingUtilities.isEventDispatchThread())
                            runner.run();
                        else
                            SwingUtilities.invokeLater(runner);
                    }
                }
            }
        }
    }
    
    
    /**
     * A window counts as visible as soon as it is tracked, even if it is currently hidden.
     */
    public boolean isVisible(Object chartID) {
        return this.getStripChartWindow(chartID) != null;
    }
    
    
    /**
     * The first entry that arrives after enabling with an empty list starts the restore from
     * preferences. The old value assumes one entry per event: with a new size of 3 the event
     * reports 2 to 3.
     */
    public void intervalAdded(ListDataEvent e) {
        int size = this.getNumCharts();
        
        if (size > 0 && this.initFromPrefs) {
            this.initFromPrefs();
        }
        
        this.firePropertyChange(CHART_COUNT, size - 1, size);
    }
    
    
    /**
     * The old value assumes one entry was removed: with a new size of 2 the event reports 3 to 2.
     */
    public void intervalRemoved(ListDataEvent e) {
        int size = this.getNumCharts();
        
        this.firePropertyChange(CHART_COUNT, size + 1, size);
    }
    
    
    /**
     * An old value of 0 makes the event fire for any nonzero count, because equal non-null old and
     * new values are not delivered; a count of 0 fires nothing.
     */
    public void contentsChanged(ListDataEvent e) {
        this.firePropertyChange(CHART_COUNT, 0, this.getNumCharts());
    }
    
    
    /**
     * Works out the enabled and connected flags from the event when it carries them and from the
     * map otherwise. Nothing is done when the map is disconnected but still enabled. Example:
     * connected false while the map is enabled gives isConnected false and isEnabled true, so no
     * action follows.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        boolean isEnabled;
        boolean isConnected;
        String  type = evt.getPropertyName();
        
        if ("enabled".equalsIgnoreCase(type)) {
            isEnabled   = ((Boolean)evt.getNewValue()).booleanValue();
            isConnected = this.map.isConnected();
            
        } else if ("connected".equalsIgnoreCase(type)) {
            isConnected = ((Boolean)evt.getNewValue()).booleanValue();
            isEnabled   = this.map.isEnabled();
            
        } else if ("editor".equalsIgnoreCase(type)) {
            isConnected = this.map.isConnected();
            isEnabled   = this.map.isEnabled();
            
            boolean editing = this.isEditable();
            // The previous editability is not kept, so the old value is taken as the negation of
            // the new one.
            this.firePropertyChange(EDITABLE_PROPERTY, !editing, editing);
            
        } else {
            isConnected = this.map.isConnected();
            isEnabled   = true;
        }
        
        if (isConnected || !isEnabled) {
            // The enabler runs later on the event thread, and setEnabled there still requires a
            // connected connection and an enabled map state.
            SwingUtilities.invokeLater(new ChartManagerEnabler(isEnabled));
            
            // On reconnect, the last requested show or hide state is re-applied if it differs from
            // the state currently applied.
            if (type.equals("connected") && isConnected) {
                if (this.chartsShouldShow && !this.chartsShowing)
                    this.showCharts();
                else if (!this.chartsShouldShow && this.chartsShowing)
                    this.hideCharts();
            }
        }
    }
    
    
    /**
     * Used as the final node name under the per-map preferences path.
     */
    public String getKey() {
        return "charts";
    }
    
    
    /**
     * Each key in the node is a chart ID written by save. When child windows are being hidden,
     * each listed chart is loaded without being shown; otherwise setVisible opens it. Returns
     * false only if the keys cannot be read, and resets saved so that the next disable saves
     * again.
     */
    public boolean init(Preferences prefs) {
        IMConnection connection = this.getConnection();
        boolean inited = false;
        
        try {
            String[] keys = prefs.keys();
            
            for (String key : keys) {
                Object chartID = key;
                
                if (!WindowManager.isHidingChildWindows())
                    this.setVisible(chartID, true);
                else {
                    ChartListEntry chartInfo = this.charts.findID(chartID);
                    
                    if (chartInfo != null)
                        this.loadChart(chartInfo, connection, false);
                }
            }
            
            this.saved = false;
            inited = true;
            
        } catch (BackingStoreException bse) {
            CDebug.error("Preferences", "Unable to open saved chart windows.", bse);
        }
        
        return inited;
    }
    
    
    /**
     * The public form saves only while enabled; saveToPrefs uses the forced form.
     */
    public void save(Preferences prefs) {
        this.save(prefs, false);
    }
    
    
    /**
     * A null dataset or an unknown chart ID does nothing. Otherwise an add edit is built from the
     * chart's name and ID and fired.
     */
    public void addDataSet(Object chartID, Object datasetID) {
        if (datasetID != null) {
            ListEntry chartInfo = this.charts.findID(chartID);
            
            if (chartInfo != null)
                new DataSetAddEdit(this.getMap(),
                                   chartInfo.getName(), chartInfo.getID(),
                                   datasetID, true).fire();
        }
    }
    
    
    /**
     * Same as addDataSet, but the edit is built with false, marking a removal.
     */
    public void removeDataSet(Object chartID, Object datasetID) {
        if (datasetID != null) {
            ListEntry chartInfo = this.charts.findID(chartID);
            
            if (chartInfo != null)
                new DataSetAddEdit(this.getMap(),
                                   chartInfo.getName(), chartInfo.getID(),
                                   datasetID, false).fire();
        }
    }
    
    
    /**
     * Unlike add and remove, no lookup is done; the edit goes straight to the map with the IDs as
     * given.
     */
    public void renameDataSet(Object chartID, Object datasetID, String newName) {
        this.map.fireEdit(new DataSetRenameEdit(chartID, datasetID, newName));
    }
    
    
    /**
     * Searches a snapshot array, so closes that change chartWindows cannot disturb the loop. The
     * ID must be non-null, and the first window with an equal ID is returned.
     */
    public StripChartWindow getStripChartWindow(Object id) {
        StripChartWindow[] windows
            = this.chartWindows.toArray(new StripChartWindow[this.chartWindows.size()]);
        int numWindows = windows.length;
        
        for (int i = 0; i < numWindows; ++i) {
            StripChartWindow chartWin = windows[i];
            
            if (id.equals(chartWin.getID()))
                return chartWin;
        }
        
        return null;
    }
    
    
    /**
     * ChartList maps the dataset IDs to chart IDs; IDs that no longer resolve to an entry are
     * skipped.
     */
    public Set<ChartListEntry> getChartsWithDatasets(Object... datasetIDs) {
        Set<ChartListEntry> selectedCharts
            = new HashSet<ChartListEntry>(this.charts.getSize());
        Set<Object> chartIDs = this.charts.getChartsWithDataSets(datasetIDs);
        
        for (Object chartID : chartIDs) {
            ChartListEntry chartEntry = this.charts.findID(chartID);
            
            if (chartEntry != null)
                selectedCharts.add(chartEntry);
        }
        
        return selectedCharts;
    }
    
    
    /**
     * Resolves in two steps: source IDs to dataset IDs through the chart list, then dataset IDs to
     * chart entries.
     */
    public Set<ChartListEntry> getChartsForSources(Object... targetIDs) {
        Set<Object> datasets = this.charts.getDataSetsFor(targetIDs);
        
        return this.getChartsWithDatasets(datasets.toArray(new Object[datasets.size()]));
    }
    
    
    /**
     * Parsers and the updater are attached before the request is sent, so that the stripchart
     * reply and the new list entry can be handled. CreateListener waits for both before opening
     * the window.
     */
    protected void createChart(Object variable, Iterable<?> ids, Iterable<?> dataTypes) {
        IMConnection connection = this.getConnection();
        
        this.ensureAttachedConnection(connection, false);
        connection.createChart(this.getMapID(), variable, ids, dataTypes, new CreateListener());
    }
    
    
    /**
     * Runs at most once per enable cycle. forceSave bypasses the enabled check but not the saved
     * flag. The node is cleared, and each tracked window ID is written as a key with an empty
     * value, then that window is closed. The loop uses a snapshot because closing removes windows
     * from chartWindows. saved becomes true only if the clear succeeded.
     */
    private void save(Preferences prefs, boolean forceSave) {
        if ((this.isEnabled() || forceSave) && !this.saved) {
            prefs = prefs.node(this.getKey());
            
            try {
                prefs.clear();
                this.saved = true;
                
            } catch (BackingStoreException bse) {
                CDebug.error("Preferences", "Unable to clear old saved charts.", bse);
            }
            
            StripChartWindow[] windows
                = this.chartWindows.toArray(new StripChartWindow[this.chartWindows.size()]);
            
            for (StripChartWindow win : windows) {
                if (win != null) {
                    Object id = win.getID();
                    
                    if (id != null) {
                        prefs.put(String.valueOf(id), "");
                        this.setVisible(id, false);
                    }
                }
            }
        }
    }
    
    
    /**
     * Clears the flag before working. With no window yet, a hierarchy listener is added to retry
     * and the flag is set again. A missing node, or any throwable while checking for it, also
     * leaves the flag set, so the next added list entry retries.
     */
    private void initFromPrefs() {
        if (this.isEnabled() && this.map != null) {
            this.initFromPrefs = false;
            
            Preferences prefs = Preferences.userRoot();
            StringBuilder keyBuf = new StringBuilder(64);
            
            // The node path is /com/dalteren/remote/<window key>/<map key>/charts, for example
            // /com/dalteren/remote/W1/M2/charts. A window that is not PrefsSavable adds no window
            // segment.
            keyBuf.append("/com/dalteren/remote/");
            
            Window win = this.map.getWindowAncestor();
            
            if (win instanceof PrefsSavable) {
                keyBuf.append(((PrefsSavable)win).getKey()).append('/');
                
            } else if (win == null) {
                // Retry once the map has been placed in a window
                this.map.addHierarchyListener(new MapContainerListener());
                this.initFromPrefs = true;
                return;
            }
            
            // The map key and this manager's key complete the node path.
            keyBuf.append(this.map.getKey()).append('/').append(this.getKey());
            
            String key = new String(keyBuf);
            
            try {
                if (prefs.nodeExists(key))
                    prefs = prefs.node(key);
                else
                    prefs = null;
                
            } catch (Throwable t) {
                prefs = null;
            }
            
            if (prefs != null)
                this.init(prefs);
            else
                this.initFromPrefs = true;
        }
    }
    
    
    /**
     * Builds the path only down to the map node, because save itself descends into the charts
     * child. Nothing is saved unless the window is PrefsSavable and the map node already exists.
     * The forced save is needed because setEnabled clears the enabled flag before calling this.
     */
    void saveToPrefs() {
        if (this.map != null) {
            Window win = this.map.getWindowAncestor();
            
            if (win instanceof PrefsSavable) {
                StringBuilder keyBuf = new StringBuilder(64);
                
                keyBuf.append("/com/dalteren/remote/");
                keyBuf.append(((PrefsSavable)win).getKey()).append('/');
                keyBuf.append(this.map.getKey());
                
                Preferences prefs = Preferences.userRoot();
                
                try {
                    String key = keyBuf.toString();
                    
                    if (prefs.nodeExists(key))
                        this.save(prefs.node(key), true);
                    
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
    
    
    /**
     * Sets the next stagger location for chart windows once the map
     * has been shown inside a window, then removes itself.
     */  
    private class LocatorSetter extends ComponentAdapter {
        /**
         * The listener removes itself after the first show, even when no window ancestor was
         * found.
         */
        public void componentShown(ComponentEvent event) {
            Map m = (Map)event.getSource();
            Window win = m.getWindowAncestor();
            
            if (win != null) {
                ChartManager.this.windowLocator.setNextStaggerLocation(WindowPositioner.getGraphicsConfiguration(win), win.getLocation());
            }
            
            m.removeComponentListener(this);
        }
    }
    
    
    /**
     * The requested value is ANDed with connection present, map state enabled and connected.
     * Example: setEnabled(true) while disconnected becomes false, and if the manager is already
     * disabled nothing happens. Enabling seeds window staggering, attaches parsers and the
     * updater, and asks the server for the chart list. Disabling saves, closes windows, empties
     * the list and detaches the updater.
     */
    private void setEnabled(boolean b) {
        IMConnection connection = this.getConnection();
        b &= connection != null && this.mapState != null &&
             this.mapState.isEnabled() && connection.isConnected();
        
        if (b != this.enabled) {
            boolean wasEnabled = this.enabled;
            
            // The flag is set before the enable or disable work, so isEnabled already reports the
            // new value inside saveToPrefs and the other calls below.
            this.enabled = b;
            
            synchronized (this.loadingCharts) {
                this.loadingCharts.clear();
            }
            
            if (this.enabled) {
                Window win = this.map.getWindowAncestor();
                
                if (win != null)
                    this.windowLocator.setNextStaggerLocation(WindowPositioner.getGraphicsConfiguration(win), win.getLocation());
                
                else
                    this.map.addComponentListener(new LocatorSetter());
                
                this.ensureAttachedConnection(connection, true);
                
                // A restore is needed only when the list starts empty; the first intervalAdded
                // then performs it.
                this.initFromPrefs = this.charts.getSize() == 0;
                
                if (connection != null) {
                    // One ChartListParser instance handles all four chart-list tags; only the
                    // chartlist tag is checked to decide whether to install it.
                    if (connection.getTagParser("chartlist") == null) {
                        KaliElementHandler chartListParser = new ChartListParser();
                        
                        connection.setTagParser("chartlist", chartListParser);
                        connection.setTagParser("chartlistitem", chartListParser);
                        connection.setTagParser("chartdataset", chartListParser);
                        connection.setTagParser("chartdatasetlist", chartListParser);
                    }
                    
                    // Removing before adding keeps repeated enables from registering this listener
                    // twice.
                    this.charts.removeListDataListener(this);
                    this.charts.addListDataListener(this);
                    connection.openChartList(this.getMapID(), this.charts);
                }
                
            } else {
                // Saving comes first because it reads chartWindows to record which charts are
                // open.
                this.saveToPrefs();
                this.hideAllCharts();
                this.charts.removeAll();
                
                if (this.map != null)
                    this.detachConnection(connection);
            }
            
            this.firePropertyChange(ENABLED_PROPERTY,
                                    wasEnabled, this.isEnabled());
        }
    }
    
    
    /**
     * Events are delivered only if a listener has registered.
     */
    protected void firePropertyChange(String property, Object oldValue,
                                     Object newValue) {
        if (this.changeSupport != null)
            this.changeSupport.firePropertyChange(property, oldValue, newValue);
    }
    
    
    /**
     * A single ChartParser is shared by the stripchart and dataset tags whenever either tag lacks
     * a parser. The chart list is then registered as the map's updater, so server updates reach
     * it.
     */
    private void ensureAttachedConnection(IMConnection connection, boolean forceIncrement) {
        if (connection != null) {
            KaliElementHandler parser = null;
            
            if (connection.getTagParser("stripchart") == null) {
                parser = new ChartParser();
                connection.setTagParser("stripchart", parser);
            }
            if (connection.getTagParser("dataset") == null) {
                if (parser == null)
                    parser = new ChartParser();
                connection.setTagParser("dataset", parser);
            }
            
            Object gID = this.getMapID();
            
            if (gID != null)
                connection.registerUpdater(gID, ChartList.KALI_UPDATES, this.charts);
        }
    }
    
    /**
     * Only the updater is removed; the tag parsers stay installed on the connection.
     */
    private void detachConnection(IMConnection connection) {
        if (connection != null) {
            Object gID = this.getMapID();
            
            if (gID != null)
                connection.removeUpdater(gID, ChartList.KALI_UPDATES);
        }
    }
    
    
    /**
     * Returns the earlier state. Example: the first loadChart puts the ID and gets null, so false
     * is returned and the request is sent; a second call before the reply gets true and sends
     * nothing.
     */
    private boolean setChartLoading(Object chartID, boolean loading) {
        Boolean wasLoading;
            
        synchronized (this.loadingCharts) {
            if (loading)
                wasLoading = this.loadingCharts.put(chartID, loading);
            else
                wasLoading = this.loadingCharts.remove(chartID);
        }
        
        return wasLoading != null ? wasLoading.booleanValue() : false;
    }
    
    
    /**
     * Does nothing while disconnected. The loading flag set here is cleared by OpenListener on
     * every reply.
     */
    private void loadChart(ChartListEntry chartInfo, IMConnection connection, boolean showASAP) {
        if (connection != null && connection.isConnected()) {
            this.ensureAttachedConnection(connection, false);
            
            Object chartID = chartInfo.getID();
            
            if (!this.setChartLoading(chartID, true))
                connection.openChart(chartID, new OpenListener(chartInfo, showASAP));
        }
    }
    
    private void openStripChartWindow(ChartListEntry chartListEntry, StripChart chart) {
        this.openStripChartWindow(chartListEntry, chart, true);
    }
    
    /**
     * The window is owned by the map's window, and any ancestor that is not a Dialog is cast to
     * Frame. Placement and display happen later on the event thread. When showASAP is false and
     * charts are hidden, the window is tracked without being shown; otherwise it is shown and
     * tracked through windowOpened.
     */
    private void openStripChartWindow(ChartListEntry chartListEntry, StripChart chart, boolean showASAP) {
        Window win = this.map.getWindowAncestor();
        
        final StripChartWindow chartWin;
        
        if (win instanceof Dialog)
            chartWin = new StripChartWindow((Dialog)win,
                                            this.map, chartListEntry, chart);
        else
            chartWin = new StripChartWindow((Frame)win,
                                            this.map, chartListEntry, chart);
        chartWin.addWindowListener(this.windowListener);
        
        SwingUtilities.invokeLater(() -> {
            WindowPositioner.placeWindow(chartWin, windowLocator);
            
            if (!showASAP && !ChartManager.this.chartsShowing) {
                ChartManager.this.addChartWindow(chartWin);
            } else {
                chartWin.setVisible(true);
            }
            
        });
    }
    
    
    /**
     * Null windows and windows already tracked are ignored, so no duplicate count event is fired.
     */
    private void addChartWindow(StripChartWindow win) {
        if (win != null && !this.chartWindows.contains(win)) {
            int size = this.getNumVisibleCharts();
            
            this.chartWindows.add(win);
            
            this.firePropertyChange(VISIBLE_CHART_COUNT,
                                    size, this.getNumVisibleCharts());
        }
    }
    
    
    /**
     * Re-applies the current enabled flag through setEnabled, immediately on the event thread or
     * posted to it from any other thread.
     */
    private void initializeEnablement() {
        Runnable enabler = new ChartManagerEnabler(this.isEnabled());
        
        if (SwingUtilities.isEventDispatchThread())
            enabler.run();
        else
            SwingUtilities.invokeLater(enabler);
    }
    
    
    /**
     * Tracks windows as they open. User closes go through setVisible(false), so the server is
     * told; windows that are not tracked are closed locally.
     */
    private class StripChartWindowListener extends WindowAdapter {
        public void windowOpened(WindowEvent e) {
            ChartManager.this.addChartWindow((StripChartWindow)e.getSource());
        }
        
        public void windowClosing(WindowEvent e) {
            StripChartWindow chartWin = (StripChartWindow)e.getSource();
            
            if (ChartManager.this.getStripChartWindow(chartWin.getID()) != null)
                ChartManager.this.setVisible(chartWin.getID(), false);
            else
                closeWindow(chartWin);
        }
        
        /**
         * Untracks the window, reports the new count, and detaches this shared listener from the
         * closed window.
         */
        public void windowClosed(WindowEvent e) {
            int size = ChartManager.this.getNumVisibleCharts();
            
            ChartManager.this.chartWindows.remove(e.getSource());
            
            ChartManager.this.firePropertyChange(VISIBLE_CHART_COUNT,
                                                 size, ChartManager.this.getNumVisibleCharts());
            
            e.getWindow().removeWindowListener(this);
        }
        
        public void windowActivated(WindowEvent e) { }
    }
    
    
    /**
     * Opening a new chart waits for two events: the server's reply carrying the StripChart, and
     * the chart's entry appearing in the list. Whichever arrives second lets run find both and
     * open the window. The listener registers on the list in its constructor and unregisters in
     * dispose.
     */
    private class CreateListener implements KaliEventListener, ListDataListener, Runnable {
        CreateListener() {
            ChartManager.this.charts.addListDataListener(this);
        }
    
        
        public void handleKaliResponse(KaliResponse evt) {
            String title;
            int error = evt.getResponseCode();
            
            if (error == KaliResponse.OK) {
                this.setStripChart((StripChart)evt.getValue());
                
            } else {
                title = null;
                
                // SERVER_ERROR sets its title and falls into the access group, which shows the
                // dialog only if a title exists; that group then falls into the UNIMPLEMENTED
                // break. Other codes are passed to KaliDebug.
                switch (error) {
                case KaliResponse.SERVER_ERROR:
                    title = GUIResources.getText("errors", "Server Error");
                case KaliResponse.UNAUTHORIZED:
                case KaliResponse.NOT_FOUND:
                case KaliResponse.UNKNOWN_USER:
                case KaliResponse.BAD_PARAMETER:
                case 408:
                    if (title == null)
                        title = GUIResources.getText("errors", "Access Denied");
                    
                    OptionDialogFactory.showMessageDialogLater(ChartManager.this.map.getWindowAncestor(),
                                                               GUIResources.getText("errors", "Unable to create new chart."),
                                                               (String)evt.getValue(), title,
                                                               JOptionPane.ERROR_MESSAGE);
                case KaliResponse.UNIMPLEMENTED:
                    break;
                default:
                    KaliDebug.handleError(evt);
                    break;
                }
                
                // On every failure the listener leaves the chart list, so list events stop calling
                // run.
                this.dispose();
            }
        }
        
        public void handleKaliUpdate(KaliUpdate evt) {
        }
        
        
        private StripChart chart;
        
        
        /**
         * Re-posts itself when called off the event thread; on it, nothing happens until both the
         * chart and its list entry exist.
         */
        public void run() {
            if (!SwingUtilities.isEventDispatchThread())
                SwingUtilities.invokeLater(this);
            
            else if (this.chart != null) {
                ChartListEntry entry = ChartManager.this.charts.findID(this.chart.getID());
                
                if (entry != null) {
                    ChartManager.this.openStripChartWindow(entry, this.chart);
                    this.dispose();
                }
            }
        }
        
        
        /**
         * Every added interval retries, because the new chart's entry may be among the added
         * entries.
         */
        public void intervalAdded(ListDataEvent e) {
            this.run();
        }
        
        public void intervalRemoved(ListDataEvent e) { }
        
        public void contentsChanged(ListDataEvent e) { }
        
        
        private void setStripChart(StripChart chart) {
            this.chart = chart;
            this.run();
        }
        
        
        private void dispose() {
            ChartManager.this.charts.removeListDataListener(this);
            this.chart = null;
        }
    }  //  ChartManager.CreateListener
    
    
    /**
     * On OK the chart's entry is removed from the list on the event thread. Error codes share one
     * dialog path, after which the code falls into the UNIMPLEMENTED break.
     */
    private class KillListener implements KaliEventListener, Runnable {
        KillListener(final Object chart) {
            this.chart = chart;
        }
        
        
        public void handleKaliResponse(KaliResponse evt) {
            String title = null;
            int error = evt.getResponseCode();
            
            switch (error) {
            case KaliResponse.OK:
                SwingUtilities.invokeLater(this);
                break;
                
            case KaliResponse.SERVER_ERROR:
                title = GUIResources.getText("errors", "Server Error");
            case KaliResponse.UNAUTHORIZED:
            case KaliResponse.NOT_FOUND:
            case KaliResponse.UNKNOWN_USER:
            case KaliResponse.BAD_PARAMETER:
                if (title == null)
                    title = GUIResources.getText("errors", "Access Denied");
                
                String status = GUIResources.getText("errors", "Unable to delete {0}.");
                
                OptionDialogFactory.showMessageDialogLater(ChartManager.this.map.getWindowAncestor(),
                                                           MessageFormat.format(status, ((ListEntry)this.chart).getName()),
                                                           (String)evt.getValue(), title,
                                                           JOptionPane.ERROR_MESSAGE);
            case KaliResponse.UNIMPLEMENTED:
                break;
            default:
                KaliDebug.handleError(evt);
                break;
            }
        }
        
        public void handleKaliUpdate(KaliUpdate evt) {
        }
        
        
        /**
         * The entry is removed only after the server has confirmed the kill.
         */
        public void run() {
            ChartManager.this.charts.removeID(((ListEntry)this.chart).getID());
        }
        
        
        private final Object chart;
    }  //  ChartManager.KillListener
    
    
    /**
     * Opens the window once the server's open reply arrives. The loading flag for the chart is
     * cleared on every outcome, and on OK only after the window opening has been posted to the
     * event thread.
     */
    private class OpenListener implements KaliEventListener, Runnable {
        private final ChartListEntry chartListEntry;
        
        private final boolean showASAP;
        
        private StripChart openedChart;
        
        
        OpenListener(final ChartListEntry chartListEntry, final boolean showOnOpen) {
            this.chartListEntry = chartListEntry;
            
            this.showASAP = showOnOpen;
        }
        
        
        public void handleKaliResponse(KaliResponse evt) {
            String title;
            int error = evt.getResponseCode();
            
            if (error == KaliResponse.OK) {
                this.openedChart = (StripChart)evt.getValue();
                
                if (this.openedChart == null) {
                    String errMsg;
                    
                    if (ChartManager.this.isEnabled()) {
                        IMConnection connection = ChartManager.this.getConnection();
                        
                        if (connection.getTagParser("stripchart") == null)
                            errMsg = "Opened a chart without a ChartParser.";
                        else
                            errMsg = "Got a null StripChart in ChartManager$OpenListener.";
                    } else
                        errMsg = "Opened a chart, but the ChartManager is disabled.";
                    CDebug.warn("ChartManager", errMsg, new Exception("Stack Trace"));
                }
                
                SwingUtilities.invokeLater(this);
                
            } else {
                title = null;
                
                switch (error) {
                case KaliResponse.SERVER_ERROR:
                    title = GUIResources.getText("errors", "Server Error");
                // BAD_FILE keeps any title already set by SERVER_ERROR, then falls into the access
                // group's dialog and on to the VERIFY return.
                case KaliResponse.BAD_FILE:
                    if (title == null)
                        title = GUIResources.getText("errors", "File Error");
                case KaliResponse.UNAUTHORIZED:
                case KaliResponse.NOT_FOUND:
                case KaliResponse.UNKNOWN_USER:
                case KaliResponse.BAD_PARAMETER:
                case 408:
                    if (title == null)
                        title = GUIResources.getText("errors", "Access Denied");
                    
                    String reason = GUIResources.getText("errors", "Unable to open {0}.");
                    
                    OptionDialogFactory.showMessageDialogLater(ChartManager.this.map.getWindowAncestor(),
                                                               MessageFormat.format(reason, this.chartListEntry.getName()),
                                                               (String)evt.getValue(), title,
                                                               JOptionPane.ERROR_MESSAGE);
                case KaliResponse.VERIFY:
                case KaliResponse.UNIMPLEMENTED:
                    ChartManager.this.setChartLoading(this.chartListEntry.getID(), false);
                    return;
                    
                default:
                    KaliDebug.handleError(evt);
                    ChartManager.this.setChartLoading(this.chartListEntry.getID(), false);
                    return;
                }
            }
            
            ChartManager.this.setChartLoading(this.chartListEntry.getID(), false);
        }
        
        public void handleKaliUpdate(KaliUpdate evt) {
        }
        
        
        public void run() {
            ChartManager.this.openStripChartWindow(this.chartListEntry, this.openedChart, this.showASAP);
        }
    }  //  ChartManager.OpenListener
    
    
    /**
     * UNIMPLEMENTED and NOT_FOUND are treated as success, so the window still closes locally.
     * Closing disposes the window, and windowClosed then untracks it.
     */
    private class CloseListener implements KaliEventListener {
        private final ListEntry chart;
        
        
        private CloseListener(final ListEntry chart) {
            this.chart = chart;
        }
        
        
        public void handleKaliResponse(KaliResponse evt) {
            String title;
            int error = evt.getResponseCode();
            
            if (error == KaliResponse.UNIMPLEMENTED
                || error == KaliResponse.NOT_FOUND)
                error = KaliResponse.OK;
            if (error == KaliResponse.OK) {
                Window win = ChartManager.this.getStripChartWindow(this.chart.getID());
                
                if (win != null)
                    closeWindow(win);
            } else {
                title = null;
                
                switch (error) {
                case KaliResponse.SERVER_ERROR:
                    title = GUIResources.getText("errors", "Server Error");
                case KaliResponse.UNAUTHORIZED:
                case KaliResponse.UNKNOWN_USER:
                case KaliResponse.BAD_PARAMETER:
                case 408:
                    if (title == null)
                        title = GUIResources.getText("errors", "Access Denied");
                    
                    String reason = GUIResources.getText("errors", "Unable to close {0}.");
                    
                    OptionDialogFactory.showMessageDialogLater(ChartManager.this.map.getWindowAncestor(),
                                                               MessageFormat.format(reason, this.chart.getName()),
                                                               (String)evt.getValue(), title,
                                                               JOptionPane.ERROR_MESSAGE);
                case KaliResponse.VERIFY:
                case KaliResponse.NOT_FOUND:
                case KaliResponse.UNIMPLEMENTED:
                    break;
                default:
                    KaliDebug.handleError(evt);
                    break;
                }
            }
        }
        
        public void handleKaliUpdate(KaliUpdate evt) {
        }
    }
    
    
    /**
     * A successful rename changes nothing locally; only failures are reported, each with a dialog.
     */
    private class RenameListener implements KaliEventListener {
        private final ListEntry chart;
        
        
        private RenameListener(final ListEntry chart) {
            this.chart = chart;
        }
        
        
        public void handleKaliResponse(KaliResponse evt) {
            String title = null;
            int error = evt.getResponseCode();
            
            switch (error) {
            case KaliResponse.OK:
            case KaliResponse.UNIMPLEMENTED:
                break;
                
            case KaliResponse.SERVER_ERROR:
                title = GUIResources.getText("errors", "Server Error");
            case KaliResponse.UNAUTHORIZED:
            case KaliResponse.NOT_FOUND:
            case KaliResponse.UNKNOWN_USER:
            case KaliResponse.BAD_PARAMETER:
                if (title == null)
                    title = GUIResources.getText("errors", "Access Denied");
                
                String reason = GUIResources.getText("errors", "Unable to rename {0}.");
                
                OptionDialogFactory.showMessageDialogLater(ChartManager.this.map.getWindowAncestor(),
                                                           MessageFormat.format(reason, this.chart.getName()),
                                                           (String)evt.getValue(), title,
                                                           JOptionPane.ERROR_MESSAGE);
                break;
            default:
                KaliDebug.handleError(evt);
                break;
            }
        }
        
        public void handleKaliUpdate(KaliUpdate evt) {
        }
    }
    
    
    /**
     * The ID is cleared after the first run, so running the same task again does nothing.
     */
    private class ChartDisplayer implements Runnable {
        private Object id;
        
        
        private ChartDisplayer(final Object id) {
            this.id = id;
        }
        
        
        public void run() {
            if (this.id != null) {
                ChartManager.this.setVisible(this.id, true);
                
                this.id = null;
            }
        }
    }  //  ChartManager$ChartDisplayer
    
    
    /**
     * Drains the iterator, so a second run finds nothing to close.
     */
    private class IteratorCloser implements Runnable {
        private final Iterator<?> itr;
        
        
        private IteratorCloser(final Iterator<?> itr) {
            this.itr = itr;
        }
        
        
        public void run() {
            while (this.itr.hasNext())
                ChartManager.this.setVisible(this.itr.next(), false);
        }
    }
    
    
    /**
     * Static, because it needs only the static closeWindow.
     */
    private static class WindowCloser implements Runnable {
        private final Window window;
        
        private WindowCloser(Window win) {
            this.window = win;
        }
        
        public void run() {
            closeWindow(this.window);
        }
    }  //  ChartManager.WindowCloser
    
    
    /**
     * Carries a requested enablement so setEnabled can run later on the event thread.
     */
    private class ChartManagerEnabler implements Runnable {
        private final boolean enable;
        
        
        private ChartManagerEnabler(final boolean b) {
            this.enable = b;
        }
        
        
        public void run() {
            ChartManager.this.setEnabled(this.enable);
        }
    }
    
    
    /**
     * Removes itself on the first hierarchy change of any kind; initFromPrefs adds a new listener
     * if the map still has no window.
     */
    private class MapContainerListener implements HierarchyListener {
        public void hierarchyChanged(HierarchyEvent e) {
            ChartManager.this.map.removeHierarchyListener(this);
            if (ChartManager.this.initFromPrefs)
                ChartManager.this.initFromPrefs();
        }
    }
    //  ChartManager.MapContainerListener
    
    
    /**
     *  Cache holding one <code>ChartManager</code> per server and map.
     *  Instances are created without a <code>Map</code>; it is assigned
     *  later in <code>getInstance</code>.
     */
    private static class ChartManagerCache extends PerMapInstanceCache<ChartManager> {
        /**
         * Managers are built without a map; getInstance assigns one.
         */
        @Override
        protected ChartManager instantiate(Object serverID, Object mapID) {
            return new ChartManager(serverID, mapID, null);
        }
    }
    //  ChartManager.ChartManagerCache
    
    
    public static ChartManager getInstance(Object serverID, Object mapID,
                                           Map map) {
        // The cache returns an existing manager or creates one. When a different non-null map is
        // passed, it is stored and the map-state listeners are removed and re-added, so a manager
        // reused after dispose is notified again without duplicates. Enablement is then re-applied
        // if the map is connected. A null map leaves the manager as it is.
        ChartManager chartManager = chartManagerCache.createInstance(serverID, mapID);
        
        if (map != null && chartManager.map != map) {
            chartManager.map = map;
            
            // A manager reused after dispose listens to the map state again.
            for (String property : new String[] {"enabled", "editor", "connected"}) {
                chartManager.mapState.removePropertyChangeListener(property, chartManager);
                chartManager.mapState.addPropertyChangeListener(property, chartManager);
            }
            
            if (map.isConnected())
                chartManager.initializeEnablement();
        }
        
        return chartManager;
    }
    
    
    public static ChartManager getInstance(Object serverID, Object mapID) {
        return chartManagerCache.getInstance(serverID, mapID);
    }
    
    
    /**
     * Only drops the cache entry; dispose is not called here.
     */
    public static void removeInstance(Object serverID, Object mapID) {
        chartManagerCache.removeInstance(serverID, mapID);
    }
    
    
    /**
     * The bounds are stored while the window is hidden and before dispose releases it. Disposing
     * fires windowClosed, which untracks a chart window.
     */
    private static void closeWindow(Window win) {
        win.setVisible(false);
        WindowPositioner.storeWindowBounds(win);
        win.dispose();
    }
    
    
    /**
     * Owned windows are hidden before their owner, recursing through each level.
     */
    private static void hideDescendants(Window parent) {
        Window[] children = parent.getOwnedWindows();
        
        for (Window element : children) {
            Window child = element;
            
            if (child != null)
                hideDescendants(child);
        }
        
        parent.setVisible(false);
    }
}
